/*
 * Before each test, starts the repository stub on the port of the configured repository address
 * and serves a fresh two-line modules.csv from a temporary folder; the stub is stopped after each
 * test. Each test therefore sees either the stub or nothing listening. Through LicenseManager the
 * tests check refused searches, module lists, an empty list, an unreachable repository and an
 * authenticating proxy.
 */
package it.smi.palmax.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import it.smi.palmax.license.entities.RepoModule;
import it.smi.palmax.restutils.ProxyData;
import stubs.LicenseRepositoryStub;

public class RepositoryTest {

	@TempDir
	Path dir;

	Path modules;

	HttpServer repository;

	/** Avvia lo stand-in del repository sulla porta di config.properties. */
	public static HttpServer startRepository(Path modules) throws Exception {
		// The address must carry an explicit port; without one getPort returns -1, which
		// InetSocketAddress rejects.
		int port = URI.create(LicenseManager.getInstance().getLicenseRepoAddress()).getPort();
		return LicenseRepositoryStub.start(port, modules);
	}

	@BeforeEach
	void start() throws Exception {
		modules = dir.resolve("modules.csv");
		// Each line has five fields split by <,>, and the last field is 1 for withdrawn, so FY is
		// active and XX is withdrawn.
		Files.writeString(modules, "FY<,>C-FY<,>Modulo FY<,>Base<,>0\nXX<,>C-XX<,>Ritirato<,>Base<,>1\n");
		repository = startRepository(modules);
	}

	@AfterEach
	void stop() {
		repository.stop(0);
	}

	@Test
	void searchIsRefused() {
		RuntimeException ex = assertThrows(RuntimeException.class, () -> LicenseManager.getInstance()
				.searchLicenseUpdatesForEnvironment("SER1", "1.0", "AMB1", "01234567890", null));
		// The stub answers any path outside /supply/modules/ with 404 and no body, and the search
		// surfaces this as a RuntimeException whose message is the status line.
		assertEquals("404: Not Found", ex.getMessage());

		repository.stop(0);
		// With nothing listening, the connection failure escapes as Jersey's ProcessingException
		// instead.
		assertThrows(ProcessingException.class, () -> LicenseManager.getInstance()
				.searchLicenseUpdatesForEnvironment("SER1", "1.0", "AMB1", "01234567890", null));
	}

	@Test
	void availableModules() throws Exception {
		List<RepoModule> list = LicenseManager.getInstance().getAvailableModules("1.0", null);
		// Modules keep the line order of the file.
		assertEquals(2, list.size());
		assertEquals("FY", list.get(0).getCode());
		assertEquals("Modulo FY", list.get(0).getDescription());
		assertFalse(list.get(0).isWithdrawn());
		assertTrue(list.get(1).isWithdrawn());

		Files.writeString(modules, "");
		// An empty file makes the stub answer 204 with no body, which must give an empty list
		// rather than the bundled one.
		assertTrue(LicenseManager.getInstance().getAvailableModules("1.0", null).isEmpty());

		// nessuno in ascolto: il modules.csv fornito col plug-in
		repository.stop(0);
		list = LicenseManager.getInstance().getAvailableModules("1.0", null);
		// The bundled file is expected to hold just FY.
		assertEquals(1, list.size());
		assertEquals("FY", list.get(0).getCode());
	}

	@Test
	void availableModulesThroughProxy() throws Exception {
		List<String> proxied = new ArrayList<>();
		// Port 0 lets the system pick a free port for the forwarding proxy.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			// A client going through an HTTP proxy puts the absolute URL in the request line, so
			// this URI is the full repository address, which the proxy can open again.
			proxied.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			// NO_PROXY keeps the forwarded request out of any system proxy settings.
			HttpURLConnection conn = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			byte[] body;
			try (InputStream in = conn.getInputStream()) {
				body = in.readAllBytes();
			}
			// Copying the content type lets Jersey choose the JSON reader for the forwarded body.
			exchange.getResponseHeaders().set("Content-Type", conn.getContentType());
			exchange.sendResponseHeaders(conn.getResponseCode(), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		proxy.start();
		try {
			List<RepoModule> list = LicenseManager.getInstance().getAvailableModules("1.0",
					new ProxyData("localhost", proxy.getAddress().getPort(), "utente", "segreto"));
			assertEquals(2, list.size());
			// There is exactly one request, so the credentials went with the first request; this
			// proxy never answers 407.
			assertEquals(1, proxied.size());
			// Version 1.0 maps to {address}/supply/modules/F/1.0, and the recorded
			// Proxy-Authorization header must start with Basic.
			assertTrue(proxied.get(0).startsWith(LicenseManager.getInstance().getLicenseRepoAddress() + "/supply/modules/F/1.0 Basic "),
					proxied.get(0));
		} finally {
			proxy.stop(0);
		}
	}
}
