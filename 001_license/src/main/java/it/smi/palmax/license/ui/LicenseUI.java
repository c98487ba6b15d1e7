/*
 * Runs license updates for an installation from the UI. getLicenseUpdates asks LicenseManager for
 * a license for each environment that has a non-empty VAT value. installEnvLicenseInIsolation
 * installs each returned license separately and gathers the failures, and updateCheckDate records
 * the check when nothing is found. update runs this inside a cancellable progress dialog and
 * returns the environments left without a license. silentUpdate searches on a worker thread for up
 * to two seconds with no UI, and shows a progress dialog only if the search takes longer.
 */
package it.smi.palmax.license.ui;

import it.smi.palmax.license.Consts;
import it.smi.palmax.license.Labels;
import it.smi.palmax.license.LicenseManager;
import it.smi.palmax.restutils.ProxyData;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUI {

	/**
	 * Thrown inside the runnable when the search finds nothing, so the outer handler shows the
	 * no-update message instead of an error.
	 */
	private static class NoLicenseFoundException extends Exception {

		private static final long serialVersionUID = 7284849654655521107L;
	}

	/**
	 * Thrown when the user cancels after the search; the outer handler neither logs it nor shows a
	 * dialog for it.
	 */
	private static class JobCanceledException extends Exception {

		private static final long serialVersionUID = -1203491724699537189L;
	}

	/**
	 * Collects install failures keyed by environment name; a second failure for the same name
	 * replaces the earlier cause.
	 */
	private static class InstallException extends Exception {

		private static final long serialVersionUID = 6122963144286882038L;
		private Map<String, Throwable> failedEnvironments = new HashMap<String, Throwable>();

		public InstallException() {
		}

		public void addFailedEnvironment(String envName, Throwable cause) {
			failedEnvironments.put(envName, cause);
		}

		public Map<String, Throwable> getFailedEnvironments() {
			return Collections.unmodifiableMap(failedEnvironments);
		}
	}

	/**
	 * Wraps any search failure other than a 400/404 reply, with a message naming the environment
	 * and its VAT value.
	 */
	private static class ServerCommunicationException extends Exception {

		private static final long serialVersionUID = -805393784609939570L;

		public ServerCommunicationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(LicenseUI.class);

	/**
	 * 
	 * @param shell
	 * @param serial
	 * @param version
	 * @param envToVatMap
	 *            : Map<EnvID,EnvVat> dell'installazione
	 * @param proxyData
	 *            : parametri utilizzati nel caso ci sia un proxy da utilizzare
	 *            per la connessione
	 * @return gli ambienti per cui l'installazione non è andata a buon fine
	 */
	public static Set<String> update(final Shell shell, final String serial, final String version,
			final Map<String, String> envToVatMap, final ProxyData proxyData) {

		try {
			// With fork set to false the runnable runs on the calling thread, which must be the UI
			// thread; cancelable set to true shows a Cancel button that only sets
			// monitor.isCanceled().
			new ProgressMonitorDialog(null).run(false, true, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					monitor.beginTask(Labels.LicenseUpdateCheck, IProgressMonitor.UNKNOWN);
					monitor.subTask(Labels.SearchingRepositoryForLicenses);

					try {
						Map<String, String> repoEnvToLicense = getLicenseUpdates(serial, version, envToVatMap,
								proxyData);

						// Nessuna licenza trovata: si aggiorna solo la data
						// dell'ultimo controllo
						if (repoEnvToLicense.isEmpty()) {
							updateCheckDate(serial, version, envToVatMap);
							throw new NoLicenseFoundException();
						}

						// Cancellation is checked only once, between search and install: a cancel
						// pressed during the search takes effect here, and once installation
						// starts it runs to the end.
						if (monitor.isCanceled()) {
							throw new JobCanceledException();
						}

						monitor.subTask(Labels.InstallingDownloadedLicense);

						installEnvLicenseInIsolation(serial, version, repoEnvToLicense);
					}

					catch (SQLException | NoLicenseFoundException | InstallException | ServerCommunicationException
							| JobCanceledException ex) {

						// JFace lets only InvocationTargetException and InterruptedException leave
						// run, so every checked outcome is wrapped here and unwrapped in the outer
						// catch.
						throw new InvocationTargetException(ex);
					}

					finally {
						monitor.done();
					}

				}

			});

		}

		catch (InvocationTargetException ex) {
			// The wrapped cause picks the message to show. Every branch except InstallException
			// falls through to report all requested environments as not installed.
			final Throwable targetEx = ex.getTargetException();
			if (targetEx instanceof NoLicenseFoundException) {
				// syncExec runs the dialog on the UI thread and waits for it to close before
				// returning.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog.openInformation(shell, "", Labels.MsgNoUpdateFound);
					}

				});
			} else if (targetEx instanceof InstallException) {
				log.error(Labels.MsgErrorInstallingLicense, ex);
				final InstallException installEx = (InstallException) targetEx;
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						displayInstallExceptionErrors(shell, installEx);
					}

				});
				// Only environments whose install threw are returned; environments that installed,
				// or for which no license was found, are not in this set.
				return installEx.getFailedEnvironments().keySet();
			} else if (targetEx instanceof ServerCommunicationException) {
				log.error(targetEx.getMessage(), ex);

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.Error, String.format(
								"%s%n%n%s", Labels.MsgErrorContactingServer, targetEx.getMessage()));
					}

				});
			} else if (!(ex.getTargetException() instanceof JobCanceledException)) {
				// Anything else that reaches here, such as a wrapped SQLException, is logged with
				// an empty message; a cancel is neither logged nor shown.
				log.error("", ex);
			}

			// The whole key set is returned, including environments that were skipped because they
			// have no VAT value.
			return envToVatMap.keySet();
		} catch (InterruptedException ex) {
			log.error("", ex);
			return envToVatMap.keySet();
		}

		// Reached only when the runnable ended normally, meaning at least one license was found
		// and every install succeeded.
		MessageDialog.openInformation(shell, "", Labels.MsgSuccessfulInstallation);
		return Collections.emptySet();
	}

	/**
	 * 
	 * @param shell
	 * @param serial
	 * @param version
	 * @param envToVatMap
	 *            : Map<EnvName,EnvVat> dell'installazione
	 * @param proxyData
	 *            : parametri utilizzati nel caso ci sia un proxy da utilizzare
	 *            per la connessione
	 * @param signalNoLicense
	 *            : indica se informare l'utente che non è stata trovata nessuna
	 *            licenza per l'installazione (o se è solo uno dei suoi
	 *            ambienti)
	 * @return <code>true</code> se l'installazione ha avuto successo e l'utente
	 *         dovrebbe poter continuare le operazioni, <code>false</code>
	 *         altrimenti
	 */
	public static boolean silentUpdate(final Shell shell, final String serial, final String version,
			final Map<String, String> envToVatMap, final ProxyData proxyData, boolean signalNoLicense) {

		// The single-thread executor starts the search off the UI thread, so the caller can wait a
		// bounded time before deciding whether to show any progress UI.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		final Future<Map<String, String>> future = executor.submit(new Callable<Map<String, String>>() {

			@Override
			public Map<String, String> call() throws Exception {
				return getLicenseUpdates(serial, version, envToVatMap, proxyData);
			}

		});
		// il thread termina dopo la ricerca
		executor.shutdown();

		// Shared with the later progress runnable, so the final return sees whatever that runnable
		// fetched.
		final Map<String, String> repoEnvToLicense = new HashMap<String, String>();
		try {
			// Waits at most two seconds. A search exception arrives as ExecutionException, and a
			// slow search goes to the TimeoutException branch while it keeps running in the
			// background.
			repoEnvToLicense.putAll(future.get(2l, TimeUnit.SECONDS));

			if (repoEnvToLicense.isEmpty()) {
				updateCheckDate(serial, version, envToVatMap);
				// With nothing found, signalNoLicense false returns true so the caller can
				// proceed, and signalNoLicense true returns false.
				return !signalNoLicense;
			}
			
			installEnvLicenseInIsolation(serial, version, repoEnvToLicense);

			return true;
		} catch (InterruptedException | ExecutionException | SQLException | InstallException e) {
			// Search, database or install failures in this fast path return false with no logging
			// and no dialog.
			return false;
		} catch (TimeoutException e) {
			try {
				// Here fork and cancelable are both false, so the dialog has no Cancel button and
				// holds the UI thread until the search and install finish.
				new ProgressMonitorDialog(shell).run(false, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

						monitor.beginTask(Labels.LicenseUpdateCheck, IProgressMonitor.UNKNOWN);
						monitor.subTask(Labels.SearchingRepositoryForLicenses);

						try {
							// Blocks with no timeout on the same future, so the search already
							// under way is awaited rather than started again.
							repoEnvToLicense.putAll(future.get());

							if (repoEnvToLicense.isEmpty()) {
								updateCheckDate(serial, version, envToVatMap);
								// Returning normally leaves the map empty, so the final expression
								// applies the signalNoLicense rule.
								return;
							}

							monitor.subTask(Labels.InstallingDownloadedLicense);

							try {
								installEnvLicenseInIsolation(serial, version, repoEnvToLicense);
							} catch (InstallException ex) {
								throw new InvocationTargetException(ex);
							}
						} catch (ExecutionException ex) {
							// Only server errors are rethrown. Other search failures leave the map
							// empty, so the method ends with the no-license rule.
							if (ex.getCause() instanceof ServerCommunicationException) {
								throw new InvocationTargetException(ex.getCause());
							}
						} catch (SQLException ex) {
							throw new InvocationTargetException(ex);
						} finally {
							monitor.done();
						}

					}

				});
			} catch (InvocationTargetException ex) {
				final Throwable targetEx = ex.getTargetException();
				// A server error gets an error dialog, while install or database failures are only
				// logged; both return false.
				if (targetEx instanceof ServerCommunicationException) {
					log.error(targetEx.getMessage(), ex);

					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), Labels.Error, String.format(
									"%s%n%n%s", Labels.MsgErrorContactingServer, targetEx.getMessage()));
						}

					});
					return false;
				} else {
					log.error("Errore in silentUpdate", ex);
					return false;
				}
			} catch (InterruptedException ex) {
				// An interrupt is logged, then execution continues to the final return, whose
				// result depends on what the map already holds.
				log.error("Errore in silentUpdate", ex);
			}
		}

		// After the dialog: true if the downloaded licenses were installed, otherwise the same
		// no-license rule as above.
		return (repoEnvToLicense.isEmpty() ? !signalNoLicense : true);
	}

	/**
	 * Installs one license per call, so a failure in one environment does not stop the others;
	 * failures are gathered and thrown together at the end. For example, with entries A, B and C
	 * where B throws, A and C get installed and the InstallException holds only B.
	 */
	private static void installEnvLicenseInIsolation(String serial, String version,
			Map<String, String> repoEnvToLicense) throws InstallException {

		InstallException instEx = null;

		for (Entry<String, String> envLic : repoEnvToLicense.entrySet()) {
			try {
				LicenseManager.getInstance().installLicenses(serial, version, Arrays.asList(envLic.getValue()));
			} catch (Exception ex) {
				// Created only on the first failure, so nothing is thrown when every install
				// succeeds.
				if (instEx == null) {
					instEx = new InstallException();
				}
				instEx.addFailedEnvironment(envLic.getKey(), ex);
			}
		}

		if (instEx != null) {
			throw instEx;
		}

	}

	/**
	 * Builds one ERROR child status per failed environment, using the environment name as the
	 * message with its cause attached, and shows them under one MultiStatus in an ErrorDialog. It
	 * must run on the UI thread, which update ensures through syncExec.
	 */
	public static void displayInstallExceptionErrors(Shell shell, InstallException ex) {
		List<Status> childStatuses = new ArrayList<>();

		for (Entry<String, Throwable> entry : ex.getFailedEnvironments().entrySet()) {
			Status status = new Status(IStatus.ERROR, Consts.PLUGIN_ID, entry.getKey(), entry.getValue());
			childStatuses.add(status);
		}

		MultiStatus multiStatus = new MultiStatus(Consts.PLUGIN_ID, IStatus.ERROR,
				childStatuses.toArray(new Status[] {}), Labels.MsgErrorInstallingLicense, ex);

		ErrorDialog.openError(shell, Labels.Error, Labels.MsgErrorInstallingLicense, multiStatus);
	}

	/**
	 * Queries the repository once per environment and maps each environment name to the license
	 * string found. Environments with a null or empty VAT value are skipped, and a null reply
	 * means that environment has no license.
	 */
	private static Map<String, String> getLicenseUpdates(String serial, String version,
			Map<String, String> envToVatMap, ProxyData proxyData) throws ServerCommunicationException, SQLException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		Map<String, String> repoEnvToLicense = new HashMap<String, String>();

		for (Entry<String, String> entry : envToVatMap.entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				try {
					String foundRepoEnvs = licenseManager.searchLicenseUpdatesForEnvironment(serial, version,
							entry.getKey(), entry.getValue(), proxyData);

					if (foundRepoEnvs != null) {
						repoEnvToLicense.put(entry.getKey(), foundRepoEnvs);
					}
				} catch (Exception ex) {
					// A message containing 404 or 400 is treated as an unknown environment and
					// skipped. Any other failure aborts the whole search, so environments later in
					// iteration order are never queried.
					if (ex.getMessage().contains("404") || ex.getMessage().contains("400")) {
						// ambiente non trovato, non fare nulla.
					} else {
						// When LicenseManager reports that a check is needed, the forced check for
						// this environment is postponed before the error is raised.
						if (licenseManager.isUpdateCheckNeeded()) {
							licenseManager.postponeForcedCheck(serial, version, entry.getKey(), entry.getValue());
						}

						// For example, environment ENV1 with value 123 gives the server-error
						// label followed by " Env = ENV1, Piva = 123 ".
						throw new ServerCommunicationException(String.format("%s Env = %s, Piva = %s ",
								Labels.MsgErrorContactingServer, entry.getKey(), entry.getValue()), ex);
					}
				}
			}

		}
		return repoEnvToLicense;
	}

	/**
	 * Records the check date for each environment with a non-empty VAT value, the same filter
	 * getLicenseUpdates uses, so the same environments are touched.
	 */
	private static void updateCheckDate(String serial, String version, Map<String, String> envToVatMap)
			throws SQLException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		for (Entry<String, String> entry : envToVatMap.entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				licenseManager.updateCheckDate(serial, version, entry.getKey(), entry.getValue());
			}
		}
	}
}
