/*
 * Runs the plug-in from the command line, taking serial, version and environment names as
 * arguments. Each environment with a VAT number has its license status checked. A missing license
 * leads to a confirmation dialog and an interactive update; otherwise a silent update runs when
 * the manager asks for one. Afterwards it prints active modules and expirations for every named
 * environment and the repository's module list, and it disposes the Display in any case.
 */
package example;

import it.smi.palmax.license.Labels;
import it.smi.palmax.license.LicenseManager;
import it.smi.palmax.license.LicenseManager.LicenseStatus;
import it.smi.palmax.license.entities.RepoModule;
import it.smi.palmax.license.ui.LicenseUI;
import it.smi.palmax.license.ui.WantContactServiceDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Fa la parte dell'applicazione ospite: HostExample seriale versione ambiente...
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		String serial = args[0];
		String version = args[1];
		// Needs at least two arguments; with exactly two, the environment list is empty.
		List<String> environments = Arrays.asList(args).subList(2, args.length);

		Display display = new Display();
		Shell shell = new Shell(display);
		try {
			LicenseManager manager = LicenseManager.getInstance();
			// Going by LicenseManagerTest, environments without a VAT row are left out of the map,
			// so the loop below skips them while the module printout still lists them.
			Map<String, String> envToVat = LicenseManager.getEnvironmentToVatMap(environments);
			System.out.println("Partite IVA: " + envToVat);

			for (Entry<String, String> env : envToVat.entrySet()) {
				LicenseStatus status = manager.getEnvironmentsAndStatuses(serial, version, env.getKey(), env.getValue());
				System.out.println(String.format("Stato della licenza di %s: %s", env.getKey(), status));
				if (status == null) {
					WantContactServiceDialog dialog = new WantContactServiceDialog(shell, Labels.Attention,
							String.format(Labels.MsgWantToContactDeployService, serial, env.getKey(), env.getValue()));
					// A return of 0 is the Si choice.
					if (dialog.open() == 0) {
						// update receives the whole map, so each environment found without a
						// license starts an update of all of them.
						System.out.println("Ambienti non installati: " + LicenseUI.update(shell, serial, version, envToVat, null));
					}
				} else if (manager.isUpdateCheckNeeded()) {
					// The check-needed condition takes no environment argument.
					System.out.println("silentUpdate: " + LicenseUI.silentUpdate(shell, serial, version, envToVat, null, false));
				}
			}

			for (String env : environments) {
				System.out.println(String.format("Moduli attivi di %s: %s", env,
						LicenseManager.retrieveActiveModules(serial, version, env)));
				System.out.println(String.format("Scadenze dei moduli di %s: %s", env,
						LicenseManager.getModuleExpirations(serial, version, env)));
			}

			for (RepoModule module : manager.getAvailableModules(version, null)) {
				System.out.println(String.format("Modulo disponibile: %s %s%s", module.getCode(), module.getDescription(),
						module.isWithdrawn() ? " (ritirato)" : ""));
			}
		} finally {
			// Disposing the Display also disposes the shell.
			display.dispose();
		}
	}
}
