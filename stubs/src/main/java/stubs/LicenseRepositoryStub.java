package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in del repository delle licenze (un server che qui non c'è). Serve l'elenco dei moduli da un
 * file nel formato code<,>commercialCode<,>description<,>area<,>withdrawn e rifiuta sempre le
 * licenze con 404: non crea licenze né chiavi. Stampa ogni richiesta servita.
 *
 * Uso: LicenseRepositoryStub porta file-moduli
 */
public final class LicenseRepositoryStub {

	private LicenseRepositoryStub() {
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Repository delle licenze (stand-in) su http://localhost:" + args[0]);
	}

	public static HttpServer start(int port, Path modulesFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, modulesFile);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, Path modulesFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 404;
		byte[] body = null;

		// GET {addr}/supply/modules/{product}/{version}
		if (path.startsWith("/supply/modules/")) {
			List<Map<String, Object>> modules = new ArrayList<>();
			for (String line : Files.readAllLines(modulesFile, StandardCharsets.UTF_8)) {
				String[] parts = line.split("<,>");
				if (parts.length == 5) {
					Map<String, Object> module = new LinkedHashMap<>();
					module.put("code", parts[0]);
					module.put("description", parts[2]);
					module.put("withdrawn", "1".equals(parts[4]));
					modules.add(module);
				}
			}
			if (modules.isEmpty()) {
				status = 204;
			} else {
				status = 200;
				body = new ObjectMapper().writeValueAsBytes(Map.of("ModuleList", Map.of("list", modules)));
			}
		}

		System.out.println(String.format("%s %s -> %d", exchange.getRequestMethod(), exchange.getRequestURI(), status));
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
