/*
 * Stand-in for the prayer web service that the app calls (ajaxservice.asmx), which can't be had
 * here. A small SOAP 1.1 server on 127.0.0.1:80 that keeps prayers and quotes in memory, starting
 * from stubs/prayers.txt and stubs/quotes.txt, and answers the three methods the app calls:
 * Getprayertn, submitprayertn and Getquotes. Run it with: java stubs/PrayerService.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrayerService {

	private static final DateTimeFormatter QUOTE_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final Pattern METHOD = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(\\w+)");

	/** Each prayer: pid, content, name. */
	private static final List<String[]> prayers = new ArrayList<>();
	/** Each quote: bid, quotes, verse, qdate. */
	private static final List<String[]> quotes = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path folder = Path.of("stubs");
		for (String line : Files.readAllLines(folder.resolve("prayers.txt"))) {
			String[] parts = line.split("\t");
			prayers.add(new String[] { String.valueOf(prayers.size() + 1), parts[1], parts[0] });
		}
		List<String> lines = Files.readAllLines(folder.resolve("quotes.txt"));
		LocalDate first = LocalDate.now().minusDays(lines.size() - 1);
		for (String line : lines) {
			String[] parts = line.split("\t");
			quotes.add(new String[] { String.valueOf(quotes.size() + 1), parts[0], parts[1],
					first.plusDays(quotes.size()).format(QUOTE_DATE) });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", PrayerService::handle);
		server.start();
		System.out.println("PrayerService listening on 127.0.0.1:80");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher matcher = METHOD.matcher(request);
		String method = matcher.find() ? matcher.group(1) : "";
		String result;
		switch (method) {
		case "Getprayertn":
			result = rows(prayers, parseInt(param(request, "pid")), "pid", "content", "name");
			break;
		case "submitprayertn":
			result = "<out>" + submit(param(request, "name"), param(request, "email"),
					param(request, "content")) + "</out>";
			break;
		case "Getquotes":
			result = rows(quotes, parseInt(param(request, "bid")), "bid", "quotes", "verse", "qdate");
			break;
		default:
			reply(exchange, 500, "Unknown method " + method);
			return;
		}
		// The result travels as text: its markup escaped, its values escaped once more inside.
		String escaped = result.replace("<", "&lt;").replace(">", "&gt;");
		reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escaped
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
	}

	/** The rows after the given id, each value under its name. */
	private static synchronized String rows(List<String[]> table, int afterId, String... names) {
		StringBuilder xml = new StringBuilder();
		for (String[] row : table) {
			if (Integer.parseInt(row[0]) <= afterId)
				continue;
			xml.append("<row>");
			for (int i = 0; i < names.length; i++)
				xml.append('<').append(names[i]).append('>').append(escape(row[i])).append("</")
						.append(names[i]).append('>');
			xml.append("</row>");
		}
		return xml.toString();
	}

	/** Stores the prayer and answers 1, or answers 0 when a field is empty. */
	private static synchronized int submit(String name, String email, String content) {
		if (name.isBlank() || email.isBlank() || content.isBlank())
			return 0;
		prayers.add(new String[] { String.valueOf(prayers.size() + 1), content, name });
		return 1;
	}

	private static String param(String request, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(request);
		if (!matcher.find())
			return "";
		return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&#60;").replace(">", "&#62;");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
