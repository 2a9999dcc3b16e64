/*
 * Stand-in for the speech server the voice SDK (com.cytezo.sdk) talks to, for running the app on this machine.
 * Speech recognition can't be had here: the stand-in takes each audio upload as the SDK sends it (chunked, gzip'd
 * WAV of 16 kHz mu-law), checks it, and answers with the structured reply the run has queued (queueReply /
 * queueError); text-to-speech answers a plain tone whose length follows the text. Login, training and categories
 * keep real state. It is a small HTTP/1.1 server on a plain socket, because com.sun.net.httpserver refuses
 * (400) the raw {}[]" the SDK leaves in the grammar parameter of the recognize request. Plain http on localhost only.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=standin.SpeechServer -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class SpeechServer {
	/** The training set "home": {index, prompt}. */
	private static final String[][] TRAINING_ITEMS = {{"1", "Turn on the kitchen lights"}, {"2", "Set the thermostat to seventy two degrees"},
			{"3", "Lock the front door"}, {"4", "Set the alarm to away"}, {"5", "Who is at home"}};

	private final Map<String, Date> sessions = new HashMap<String, Date>(); // session -> created
	private final Queue<JsonObject> replies = new ArrayDeque<JsonObject>();
	private final Set<String> pending = new HashSet<String>(); // "set:index" recorded, not yet committed
	private final Set<String> trained = new HashSet<String>();
	private final List<String> requests = new ArrayList<String>();
	private final List<String> spokenTexts = new ArrayList<String>();
	private final List<String> corrections = new ArrayList<String>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private int audioBytes = -1;
	private String grammar;
	private ServerSocket server;

	public static void main(String[] args) throws IOException {
		System.out.println("Speech server stand-in at " + new SpeechServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8091));
	}

	/** Starts listening on localhost; returns the base URL to give the SDK (me3_server and me3_tts_server). */
	public String start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					open.add(client);
					Thread connection = new Thread(() -> serve(client));
					connection.setDaemon(true);
					connection.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
		accept.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Socket client : open) {
			client.close();
		}
	}

	/** The reply to the next recognition: {"success":true,"commandType":..,"attribute":..,"value":..,"targets":[one target]}. */
	public synchronized void queueReply(String commandType, String attribute, String value, String targetClass, String targetType, String targetId) {
		JsonObject target = new JsonObject();
		target.addProperty("targetClass", targetClass);
		target.addProperty("targetType", targetType);
		target.addProperty("targetId", targetId);
		JsonArray targets = new JsonArray();
		targets.add(target);
		JsonObject reply = new JsonObject();
		reply.addProperty("success", true);
		reply.addProperty("commandType", commandType);
		reply.addProperty("attribute", attribute);
		reply.addProperty("value", value);
		reply.add("targets", targets);
		replies.add(reply);
	}

	/** An error as the reply to the next recognition, e.g. code INVALID_TEMPERATURE_SPECIFIED. */
	public synchronized void queueError(String code, String description) {
		replies.add(error(code, description));
	}

	/** Number of mu-law bytes (after the 44-byte WAV header) in the last good upload (recognize or train); -1 if none. */
	public synchronized int audioBytes() {
		return audioBytes;
	}

	/** The decoded grammar.additional.items of the last recognize request (null if it had none). */
	public synchronized String grammar() {
		return grammar;
	}

	/** The texts asked for by text-to-speech, in order. */
	public synchronized List<String> spokenTexts() {
		return new ArrayList<String>(spokenTexts);
	}

	/** The texts sent by "train last transcription", in order. */
	public synchronized List<String> corrections() {
		return new ArrayList<String>(corrections);
	}

	/** "METHOD path" of each request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void serve(Socket client) {
		try (Socket connection = client) {
			InputStream in = new BufferedInputStream(connection.getInputStream());
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header; !(header = line(in)).isEmpty(); ) {
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			byte[] body = body(in, headers);
			int q = request[1].indexOf('?');
			String path = q < 0 ? request[1] : request[1].substring(0, q);
			Map<String, String> query = new HashMap<String, String>(); // raw values: each is decoded as the SDK encoded it
			for (String pair : (q < 0 ? "" : request[1].substring(q + 1)).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			Object[] reply; // {status, content type, body}
			synchronized (this) {
				requests.add(request[0] + " " + path);
				try {
					reply = route(request[0] + " " + path, query, body);
				} catch (RuntimeException e) {
					reply = text(400, "Bad request: " + e);
				}
			}
			byte[] content = reply[2] instanceof String ? ((String) reply[2]).getBytes(StandardCharsets.UTF_8) : (byte[]) reply[2];
			OutputStream out = connection.getOutputStream();
			out.write(("HTTP/1.1 " + reply[0] + (((Integer) reply[0]) < 400 ? " OK" : " Error") + "\r\nContent-Type: " + reply[1]
					+ "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		} catch (IOException e) {
			// The SDK drops prepared uploads it does not use, mid-body or before it: nothing to answer.
		} finally {
			open.remove(client);
		}
	}

	private Object[] route(String request, Map<String, String> query, byte[] body) {
		if (request.equals("GET /system/PingServer")) {
			return text(200, "OK");
		} else if (request.equals("GET /speechserver/login")) {
			if (query.getOrDefault("value", "").isEmpty()) {
				return text(403, "No credential given");
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, new Date());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			return text(200, "session=" + session + "&status=OK&training=" + trained.size() + "/" + TRAINING_ITEMS.length
					+ "&trainingSwitchThreshold=" + TRAINING_ITEMS.length + "&created=" + format.format(sessions.get(session))
					+ "&lastActivity=" + format.format(new Date()) + "\r\n");
		}
		if (!request.contains(" /speechserver/")) {
			return text(404, "Not found");
		}
		String session = query.get("account_session");
		if (session == null || !sessions.containsKey(session)) {
			return text(403, "Not logged in");
		}
		String name = query.containsKey("name") ? decode(query.get("name"), StandardCharsets.UTF_8) : null;
		switch (request) {
		case "GET /speechserver/logout":
			sessions.remove(session);
			return text(200, "OK");
		case "POST /speechserver/recognize":
			String items = query.get("grammar.additional.items");
			grammar = items == null ? null : decode(items, StandardCharsets.ISO_8859_1); // EncodeURLParm escapes Latin-1 bytes
			String problem = checkAudio(body);
			JsonObject reply = problem != null ? error("BAD_AUDIO", problem)
					: replies.isEmpty() ? error("NOT_RECOGNIZED", "No reply is queued on the stand-in") : replies.poll();
			return new Object[] {200, "application/json", new Gson().toJson(reply)};
		case "GET /speechserver/textsearch":
			// Like recognize, from typed text: the stand-in can't understand it either, so the queued reply answers.
			reply = replies.isEmpty() ? error("NOT_RECOGNIZED", "No reply is queued on the stand-in") : replies.poll();
			return new Object[] {200, "application/json", new Gson().toJson(reply)};
		case "GET /speechserver/texttospeech":
			if (!"PCM_SIGNED".equals(query.get("audioFormat"))) {
				return text(400, "Only audioFormat=PCM_SIGNED is served");
			}
			String text = decode(query.get("text"), StandardCharsets.UTF_8);
			spokenTexts.add(text);
			return new Object[] {200, "audio/wav", tone(text.length())};
		case "GET /speechserver/gettrainingdata":
			StringBuilder lines = new StringBuilder();
			for (String[] item : name == null || name.equals("home") ? TRAINING_ITEMS : new String[0][]) {
				lines.append(item[0]).append(':').append(item[1]).append('\n');
			}
			return text(200, lines.toString());
		case "POST /speechserver/train":
			String item = query.get("item");
			if (!"home".equals(name) || Arrays.stream(TRAINING_ITEMS).noneMatch(known -> known[0].equals(item))) {
				return text(400, "No training item " + item + " in " + name);
			}
			problem = checkAudio(body);
			if (problem != null) {
				return text(400, problem);
			}
			pending.add(name + ":" + item);
			return text(200, "OK");
		case "GET /speechserver/commitoutstanding":
			trained.addAll(pending);
			pending.clear();
			return text(200, "trainingcompletecount=" + trained.size());
		case "GET /speechserver/trainreset":
			trained.removeIf(key -> name == null || key.startsWith(name + ":"));
			pending.removeIf(key -> name == null || key.startsWith(name + ":"));
			return text(200, "trainingcompletecount=" + trained.size());
		case "GET /speechserver/traincommit":
			corrections.add(decode(query.get("text"), StandardCharsets.UTF_8));
			return text(200, "OK");
		case "GET /speechserver/categories.json":
			return categories("category", "{\"id\":\"home\",\"display_name\":\"Home control\",\"vendor\":\"iris_vendor\",\"icon_url\":\"\"}");
		case "GET /speechserver/training.json":
			return categories("training_set", "{\"id\":\"1\",\"name\":\"Home control\",\"setname\":\"home\",\"labelprefix\":\"home\",\"icon_url\":\"\"}");
		default:
			return text(404, "Not found");
		}
	}

	/** Gunzips an upload and checks it is the SDK's WAV of 16 kHz mono mu-law with some audio; returns what is wrong, or null. */
	private String checkAudio(byte[] body) {
		byte[] wav;
		try {
			wav = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		} catch (IOException e) {
			return "The upload is not gzip: " + e.getMessage();
		}
		// The SDK writes fixed placeholder sizes (10,000,032 and 10,000,000): the audio runs to the end of the body.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		String tags = new String(wav, 0, Math.min(wav.length, 44), StandardCharsets.ISO_8859_1);
		if (wav.length < 44 || !tags.startsWith("RIFF") || !tags.startsWith("WAVEfmt ", 8) || !tags.startsWith("data", 36)
				|| header.getShort(20) != 7 || header.getShort(22) != 1 || header.getInt(24) != 16000 || header.getShort(34) != 8) {
			return "The upload is not a WAV of 16 kHz mono mu-law";
		} else if (wav.length == 44) {
			return "The upload holds no audio";
		}
		audioBytes = wav.length - 44;
		return null;
	}

	/** A RIFF/WAVE, 16 kHz mono 16-bit PCM, 440 Hz tone: 0.2 s plus 60 ms a character. */
	private static byte[] tone(int characters) {
		int samples = 16 * (200 + 60 * characters);
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(2 * samples);
		for (int i = 0; i < samples; i++) {
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
		}
		return wav.array();
	}

	private static Object[] categories(String arrayKey, String element) {
		return new Object[] {200, "application/json",
				"{\"returnObject\":{\"date_updated\":\"2013-05-01\",\"" + arrayKey + "\":[" + element + "]}}"};
	}

	private static JsonObject error(String code, String description) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("description", description);
		JsonObject reply = new JsonObject();
		reply.addProperty("success", false);
		reply.add("error", error);
		return reply;
	}

	private static Object[] text(int status, String body) {
		return new Object[] {status, "text/plain; charset=utf-8", body};
	}

	private static String decode(String raw, Charset charset) {
		return URLDecoder.decode(raw, charset);
	}

	/** A request body: chunked, as the SDK sends its uploads, or sized by Content-Length. */
	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
				body.write(bytes(in, size));
			}
			while (!line(in).isEmpty()) {
				// trailers
			}
		} else if (headers.containsKey("content-length")) {
			body.write(bytes(in, Integer.parseInt(headers.get("content-length"))));
		}
		return body.toByteArray();
	}

	private static byte[] bytes(InputStream in, int count) throws IOException {
		byte[] bytes = in.readNBytes(count);
		if (bytes.length < count) {
			throw new EOFException();
		}
		return bytes;
	}

	/** A line of the request head, without its CR LF. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) {
				throw new EOFException();
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}
}
