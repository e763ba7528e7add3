/*
 * Stands in for the NF server: a small working server on localhost, for the plug-in and its tests.
 * Run: java stubs/NFServer.java <port> <store folder>
 * GET /typeslist      <package>.<Class> for each .java file of each stored package
 * GET /functionslist  the store's functionslist file (empty when there is none)
 * GET /packages/<p>   the stored zip of package p, 404 when there is none
 * POST /packages/<p>  multipart/form-data, part "file": the zip to store as package p
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NFServer {
	public static void main(String[] args) throws IOException {
		Path store = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/typeslist", exchange -> reply(exchange, 200, typesList(store)));
		server.createContext("/functionslist", exchange -> {
			Path functions = store.resolve("functionslist");
			reply(exchange, 200, Files.exists(functions) ? Files.readAllBytes(functions) : new byte[0]);
		});
		server.createContext("/packages/", exchange -> {
			String pack = exchange.getRequestURI().getPath().substring("/packages/".length());
			Path zip = store.resolve(pack + ".zip");
			if ("POST".equals(exchange.getRequestMethod())) {
				Files.write(zip, filePart(exchange));
				reply(exchange, 200, ("stored " + pack).getBytes(StandardCharsets.UTF_8));
			} else if (Files.exists(zip)) {
				reply(exchange, 200, Files.readAllBytes(zip));
			} else {
				reply(exchange, 404, ("no package " + pack).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("NF server on localhost:" + args[0] + ", store " + store.toAbsolutePath());
	}

	static byte[] typesList(Path store) throws IOException {
		StringBuilder list = new StringBuilder();
		try (DirectoryStream<Path> zips = Files.newDirectoryStream(store, "*.zip")) {
			for (Path zip : zips) {
				String fileName = zip.getFileName().toString();
				String pack = fileName.substring(0, fileName.length() - 4);
				try (ZipFile zipFile = new ZipFile(zip.toFile())) {
					for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
						String name = e.nextElement().getName();
						if (name.endsWith(".java"))
							list.append(pack).append('.').append(name, 0, name.length() - 5).append('\n');
					}
				}
			}
		}
		return list.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The body of the multipart part named "file". */
	static byte[] filePart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, headersEnd);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\""))
				return java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			start = next;
		}
		throw new IOException("no part named file");
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
