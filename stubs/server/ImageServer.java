/*
 * Stand-in for the chat client's image and page server (images, object views, texts).
 * It serves the files of a folder by request path ("path?query" names a file as it stands,
 * else the path alone), answers 404 for what it lacks, and takes multipart/form-data POSTs,
 * keeping each part as the file "<POST path>/<part name>" so that a later GET serves it (the client
 * posts a page's form to the page's own URL: where the path is a file, the folder is "<path>.parts").
 *
 *   java stubs/server/ImageServer.java [port] [folder]      (defaults: 8080 stubs/images)
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ImageServer {

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if ("POST".equals(exchange.getRequestMethod())) {
					post(exchange, new File(root, exchange.getRequestURI().getPath()));
				} else {
					get(exchange, root);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void get(HttpExchange exchange, File root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		File file = new File(root, query == null ? path : path + "?" + query);
		if (!file.isFile()) {
			file = new File(root, path);
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	// Keeps each part of a multipart/form-data body under the folder of the POST's path.
	private static void post(HttpExchange exchange, File folder) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes("ISO-8859-1");
		if (folder.isFile()) {
			folder = new File(folder.getPath() + ".parts");
		}
		folder.mkdirs();
		int count = 0;
		for (int start = indexOf(body, delimiter, 0); start >= 0;) {
			int next = indexOf(body, delimiter, start + delimiter.length);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, "ISO-8859-1");
				int name = headers.toLowerCase().indexOf("name=\"");
				if (name >= 0) {
					String partName = headers.substring(name + 6, headers.indexOf('"', name + 6));
					int end = next - 2 >= headersEnd + 4 ? next - 2 : next;
					OutputStream out = new FileOutputStream(new File(folder, new File(partName).getName()));
					out.write(body, headersEnd + 4, end - headersEnd - 4);
					out.close();
					count++;
				}
			}
			start = next;
		}
		byte[] answer = ("stored " + count + "\r\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File root = new File(args.length > 1 ? args[1] : "stubs/images");
		start(port, root);
		System.out.println("image server on 127.0.0.1:" + port + ", serving " + root);
	}
}
