/*
 * Opens LicenseUI's dialogs for real on the default SWT Display, against the repository stub
 * serving an empty module list. A Show filter records each shell's title and label texts in shown,
 * then hands that shell the next queued action, which runs later from the event loop. A test must
 * therefore queue one action per expected shell, in opening order, before calling the code that
 * opens them. Each test then checks the return value and the recorded texts.
 */
package it.smi.palmax.license.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import it.smi.palmax.license.Labels;
import it.smi.palmax.license.RepositoryTest;

/** I dialoghi girano davvero (sotto Xvfb senza schermo); ogni dialogo si chiude col suo pulsante. */
class LicenseUITest {

	/**
	 * Two environments, so an update that installs nothing returns both keys.
	 */
	static final Map<String, String> ENV_TO_VAT = Map.of("AMB1", "01234567890", "AMB2", "09876543210");

	@TempDir
	Path dir;

	Display display;

	Shell shell;

	HttpServer repository;

	/** Testo di ogni shell aperta, con le sue etichette. */
	final List<String> shown = new ArrayList<>();

	/** Un'azione per ogni shell che si apre, eseguita dal ciclo degli eventi. */
	final Deque<Consumer<Shell>> actions = new ArrayDeque<>();

	/**
	 * The filter sees Show events of every widget on the display, but only shells are recorded.
	 */
	final Listener onShow = e -> {
		if (e.widget instanceof Shell) {
			Shell opened = (Shell) e.widget;
			shown.add(opened.getText() + ": " + texts(opened));
			// Actions are taken in queue order, one per shell; a shell that opens with the queue
			// empty gets none and must close by itself.
			Consumer<Shell> action = actions.poll();
			if (action != null) {
				// asyncExec runs the action from the event loop after this Show event has been
				// handled, not inside it.
				display.asyncExec(() -> action.accept(opened));
			}
		}
	};

	@BeforeEach
	void open() throws Exception {
		display = Display.getDefault();
		// The filter is removed again in close, so the shared default Display does not pile up
		// filters across tests.
		display.addFilter(SWT.Show, onShow);
		shell = new Shell(display);
		// An empty modules file makes the stub answer the module list with 204.
		repository = RepositoryTest.startRepository(Files.writeString(dir.resolve("modules.csv"), ""));
	}

	@AfterEach
	void close() {
		repository.stop(0);
		display.removeFilter(SWT.Show, onShow);
		shell.dispose();
	}

	/**
	 * Walks the controls depth first, appending each Label or Link text followed by |; other
	 * controls add nothing. For example, a message label and a link give message|link text|.
	 */
	static String texts(Composite parent) {
		StringBuilder sb = new StringBuilder();
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				sb.append(((Label) child).getText()).append('|');
			} else if (child instanceof Link) {
				sb.append(((Link) child).getText()).append('|');
			} else if (child instanceof Composite) {
				sb.append(texts((Composite) child));
			}
		}
		return sb.toString();
	}

	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// A non-null text is read through a Button cast, so matching by text works only for
			// Button types; with a null text, the first control of the type wins.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null when nothing matches, which makes press fail with a NullPointerException
		// inside the event loop.
		return null;
	}

	static Consumer<Shell> press(String button) {
		return s -> {
			// Skips a shell that is already disposed, such as one that closed itself before the
			// action ran.
			if (!s.isDisposed()) {
				find(s, Button.class, button).notifyListeners(SWT.Selection, new Event());
			}
		};
	}

	@Test
	void updateWithTheRepositoryRefusing() {
		actions.add(s -> { }); // il dialogo di avanzamento si chiude da sé
		actions.add(press("OK"));

		// The stub refuses every license with 404, and update is expected to return every
		// environment name it was given.
		assertEquals(ENV_TO_VAT.keySet(), LicenseUI.update(shell, "SER1", "1.0", ENV_TO_VAT, null));

		// Only two shells open: the progress dialog and one message.
		assertEquals(2, shown.size(), shown.toString());
		assertTrue(shown.get(0).startsWith("Progress Information"), shown.get(0));
		// A refusal reads as no update found; a connection failure, in the next test, gives an
		// error title and MsgErrorContactingServer instead.
		assertTrue(shown.get(1).contains(Labels.MsgNoUpdateFound), shown.get(1));
	}

	@Test
	void updateWithNothingListening() {
		repository.stop(0);
		actions.add(s -> { });
		actions.add(press("OK"));

		assertEquals(ENV_TO_VAT.keySet(), LicenseUI.update(shell, "SER1", "1.0", ENV_TO_VAT, null));

		// The recorded text starts with the shell title, so this line checks the error title.
		assertTrue(shown.get(1).startsWith(Labels.Error + ": "), shown.get(1));
		assertTrue(shown.get(1).contains(Labels.MsgErrorContactingServer), shown.get(1));
	}

	@Test
	void silentUpdate() throws Exception {
		// Takes a snapshot of live threads, to tell new executor threads from existing ones.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Repository reachable and license refused: the call is expected to return true without
		// opening a dialog.
		assertTrue(LicenseUI.silentUpdate(shell, "SER1", "1.0", ENV_TO_VAT, null, false));
		// il thread della ricerca non resta in vita
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Executors' default thread factory names threads pool-N-thread-M; each new one gets 5
			// s to end, so the search leaves no worker running.
			if (!before.contains(t) && t.getName().startsWith("pool-")) {
				t.join(5000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
		// The same call with the last flag set to true is expected to return false.
		assertFalse(LicenseUI.silentUpdate(shell, "SER1", "1.0", ENV_TO_VAT, null, true));

		repository.stop(0);
		// With nothing listening, the call returns false as well.
		assertFalse(LicenseUI.silentUpdate(shell, "SER1", "1.0", ENV_TO_VAT, null, false));
		// None of the three silent calls may open a shell.
		assertTrue(shown.isEmpty(), shown.toString());
	}

	@Test
	void slowSilentUpdateThatCannotInstall() throws Exception {
		// oltre i 2 s si apre il dialogo di avanzamento; la licenza ricevuta non si installa
		repository.stop(0);
		// Rebinds the port freed by the stopped stub, so LicenseManager still finds a server at
		// its configured address.
		repository = HttpServer.create(new InetSocketAddress("localhost", repository.getAddress().getPort()), 0);
		repository.createContext("/", exchange -> {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Length 2 matches the two bytes of {}, an empty JSON object, which is returned for
			// any path.
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("{}".getBytes());
			}
		});
		repository.start();

		// No action is queued, so the progress dialog has to close on its own once the slow answer
		// arrives.
		assertFalse(LicenseUI.silentUpdate(shell, "SER1", "1.0", Map.of("AMB1", "01234567890"), null, false));
		assertTrue(shown.get(0).startsWith("Progress Information"), shown.toString());
	}

	@Test
	void wantContactServiceDialog() {
		// Si closes the dialog with return code 0, and No with 1.
		actions.add(press("Si"));
		assertEquals(0, new WantContactServiceDialog(shell, Labels.Attention, "Contattare?").open());
		// The dialog shows the title, the message, then the proxy settings link text.
		assertTrue(shown.get(0).startsWith(Labels.Attention + ": Contattare?|" + Labels.PROXY_SETTINGS_LINK_MSG + "|"), shown.get(0));

		actions.add(s -> {
			// The link is expected to open a third shell holding the proxy preference page, which
			// the Cancel queued next closes; No then closes the dialog itself.
			find(s, Link.class, null).notifyListeners(SWT.Selection, new Event());
			press("No").accept(s);
		});
		actions.add(press("Cancel"));
		assertEquals(1, new WantContactServiceDialog(shell, Labels.Attention, "Contattare?").open());
		// Index 2 is that preference shell, and its text comes from the proxy page registered in
		// PlatformUI's preference manager.
		assertTrue(shown.get(2).contains("Impostazioni del proxy di rete"), shown.get(2));
	}
}
