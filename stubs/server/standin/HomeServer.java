/*
 * Stand-in for the home-automation platform's REST API (<base>/v5), for running the app on this machine.
 * The real server commands the devices in people's homes and is not rebuilt here: this plain stand-in
 * answers each request the app makes, in the shapes its parsers read, from the state in home-server.json,
 * and keeps the changes it is sent (PUT/POST) for the next GET. Plain http on localhost only.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=standin.HomeServer -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's REST calls over loopback HTTP from one JSON state tree, read once at
 * construction and edited in place by the handlers, so a PUT or POST shows in later GETs and in
 * what tests read through hub() and user(). Each exchange has its query and form body merged into
 * one map, is logged for requests(), and is decided under the object's lock: login opens a session
 * keyed by the ApiSession cookie, and other /v5/users/:name paths pass through route to per-widget
 * handlers. An Integer answer becomes a bare status and null a 404. start must run before stop or
 * any camera request, which use its server.
 */
public class HomeServer {
	private static final Pattern USERS = Pattern.compile("/v5/users/([^/]+)(/.*)?");
	private static final int RECORDINGS_PAGE = 10;

	private final JsonObject state;
	private final Map<String, String[]> sessions = new HashMap<String, String[]>(); // token -> {user, hubId}
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	/** Only test code sets this: the stand-in answers every user as not paid otherwise. */
	public volatile boolean premium;
	/** When set, the platform reports its shutdown: sessions end and logins are refused with IRIS_SHUTDOWN. */
	public volatile boolean shutdown;
	/** Seconds that an alarm mode asked without now waits before it is set (the arming countdown); the run may change it. */
	public volatile int grace = 10;

	public HomeServer() {
		InputStream in = HomeServer.class.getResourceAsStream("home-server.json");
		state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public static void main(String[] args) throws IOException {
		HomeServer homeServer = new HomeServer();
		System.out.println("Home server stand-in at " + homeServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090));
	}

	/** Starts listening on localhost; returns the base URL to give the app (the system property alertme.server). */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** "METHOD path" of each request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The live state of a hub, e.g. hub("1001").get("locks"); tests read and change it. */
	public synchronized JsonObject hub(String hubId) {
		return state.getAsJsonObject("hubs").getAsJsonObject(hubId);
	}

	public synchronized JsonObject user(String name) {
		return state.getAsJsonObject("users").getAsJsonObject(name);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> form = parseForm(exchange.getRequestURI().getRawQuery());
		form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		Object reply;
		int status = 200;
		synchronized (this) {
			requests.add(method + " " + path);
			if (path.startsWith("/thumbnails/")) {
				send(exchange, 200, "image/png", PNG);
				return;
			}
			if (path.startsWith("/streams/")) {
				// Every camera's live video and every recording is the clip the test drive plays.
				send(exchange, 200, "video/mp4", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/raw/front.mp4")));
				return;
			}
			if (path.equals("/v5/login")) {
				reply = login(exchange, str(form, "username"), str(form, "password"), null);
			} else {
				Matcher m = USERS.matcher(path);
				String[] session = sessions.get(cookie(exchange));
				if (!m.matches()) {
					status = 404;
					reply = error("NOT_FOUND");
				} else if (session == null || shutdown) {
					status = 401;
					reply = error("SESSION_EXPIRED");
				} else if ("/loginto".equals(m.group(2))) {
					reply = login(exchange, session[0], null, str(form, "userId"));
				} else {
					Object answer = route(method, m.group(2) == null ? "" : m.group(2), form, session);
					if (answer instanceof Integer) {
						status = (Integer) answer;
						reply = new JsonObject();
					} else if (answer == null) {
						status = 404;
						reply = error("NOT_FOUND");
					} else {
						reply = answer;
					}
				}
			}
		}
		String body = reply instanceof String ? (String) reply : new Gson().toJson((JsonElement) reply);
		send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/** POST /login (password given) or /users/:name/loginto (userId of the hub's owner given). */
	private JsonObject login(HttpExchange exchange, String username, String password, String ownerId) {
		JsonObject user = username == null ? null : state.getAsJsonObject("users").getAsJsonObject(username);
		if (shutdown) {
			return error("IRIS_SHUTDOWN");
		} else if (user == null) {
			return error("NO_SUCH_USER");
		} else if (password != null && !password.equals(user.get("password").getAsString())) {
			return error("WRONG_PASSWORD");
		}
		String hubId = user.get("hubId").getAsString();
		if (ownerId != null && !ownerId.equals(user.get("userId").getAsString())) {
			JsonObject owner = userById(ownerId);
			if (owner == null || !user.has("secondaryOf") || !ownerId.equals(user.get("secondaryOf").getAsString())) {
				return error("INVALID_PARAMETER");
			}
			hubId = owner.get("hubId").getAsString();
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, new String[] {username, hubId});
		exchange.getResponseHeaders().add("Set-Cookie", "ApiSession=" + token + "; Path=/");

		JsonObject hub = hub(hubId);
		JsonObject result = new JsonObject();
		JsonArray hubIds = new JsonArray();
		hubIds.add(hubId);
		result.add("hubIds", hubIds);
		result.addProperty("ApiSession", token);
		result.add("userId", user.get("userId"));
		result.addProperty("userName", username);
		result.addProperty("accessLevel", user.has("accessLevel") ? user.get("accessLevel").getAsString() : "FULL");
		result.addProperty("allowAlarmControl", true);
		result.addProperty("userUtcOffset", 0);
		JsonObject detail = new JsonObject();
		detail.addProperty("isPremium", premium);
		detail.add("widgets", hub.get("widgets"));
		result.add("detail", detail);
		result.add("termsAndConditions", state.get("terms"));
		boolean secondary = user.has("secondaryOf");
		result.addProperty("isSecondary", secondary);
		result.addProperty("standalone", false);
		if (secondary) {
			JsonObject owner = userById(user.get("secondaryOf").getAsString());
			JsonArray primaryUsers = new JsonArray();
			primaryUsers.add(owner.get("userId"));
			result.add("primaryUsers", primaryUsers);
			JsonObject ownerDetails = new JsonObject();
			ownerDetails.add("id", owner.get("userId"));
			ownerDetails.add("firstName", owner.get("firstName"));
			JsonArray details = new JsonArray();
			details.add(ownerDetails);
			result.add("primaryUsersDetails", details);
		}
		return result;
	}

	/** Answers a request under /users/:name; an Integer is a bare status, null is not found. */
	private Object route(String method, String path, Map<String, List<String>> form, String[] session) {
		JsonObject user = user(session[0]);
		JsonObject hub = hub(session[1]);
		String[] p = path.split("/");
		JsonObject alarm = hub.getAsJsonObject("alarm");
		if (alarm != null && "ARM_GRACE".equals(alarm.get("state").getAsString()) && System.currentTimeMillis() >= alarm.get("graceEnds").getAsLong()) {
			// The grace period is over: the first request after it finds the mode set.
			setAlarm(alarm, alarm.get("targetBehavior").getAsString());
		}
		boolean get = "GET".equals(method);

		if (get && path.equals("/subscription/widgets/status")) {
			JsonObject widgets = new JsonObject();
			for (JsonElement name : hub.getAsJsonArray("widgets")) {
				JsonObject visible = new JsonObject();
				visible.addProperty("visible", true);
				widgets.add(name.getAsString(), visible);
			}
			return widgets;
		} else if (get && path.equals("/primary")) {
			JsonArray owners = new JsonArray();
			if (user.has("secondaryOf")) {
				JsonObject owner = userById(user.get("secondaryOf").getAsString());
				JsonObject entry = new JsonObject();
				entry.add("id", owner.get("userId"));
				entry.add("firstName", owner.get("firstName"));
				entry.add("lastName", owner.get("lastName"));
				JsonArray hubNames = new JsonArray();
				hubNames.add(hub(owner.get("hubId").getAsString()).getAsJsonObject("hub").get("name"));
				entry.add("hubNames", hubNames);
				owners.add(entry);
			}
			return owners;
		} else if (get && path.startsWith("/subscription/trap")) {
			JsonObject trap = new JsonObject();
			JsonArray web3 = new JsonArray();
			web3.add(premium ? "MAGIC_UI_PREMIUM" : "BASIC");
			trap.add("web3", web3);
			return trap;
		} else if (get && path.equals("/settings")) {
			JsonObject settings = new JsonObject();
			settings.add("pin", user.get("pin"));
			settings.addProperty("language", "en");
			settings.add("pinsAllowed", new JsonObject());
			return settings;
		} else if (get && path.equals("/termsstate")) {
			return state.get("terms");
		} else if ("PUT".equals(method) && path.equals("/confirmTandc")) {
			JsonObject terms = state.getAsJsonObject("terms");
			terms.addProperty("latestAcceptedVersion", Float.parseFloat(str(form, "version")));
			terms.addProperty("shouldShow", false);
			return new JsonObject();
		} else if ("POST".equals(method) && path.equals("/sendterms")) {
			JsonObject sent = new JsonObject();
			sent.add("email", user.get("email"));
			return sent;
		} else if (p.length >= 3 && p[1].equals("hubs")) {
			return routeHub(method, p, form, hub);
		} else if (p.length >= 2 && p[1].equals("widgets")) {
			return routeWidget(method, path.substring("/widgets".length()), form, hub);
		}
		return null;
	}

	/** /users/:name/hubs/:hub[/...]: p is {"", "hubs", hub, ...} */
	private Object routeHub(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		String rest = p.length > 3 ? p[3] : "";
		if (p.length == 3 && "GET".equals(method)) {
			return hub.get("hub");
		} else if (rest.equals("profile")) {
			hub.addProperty("profile", str(form, "profile"));
			JsonObject result = new JsonObject();
			result.addProperty("result", "PROFILE_EXECUTED");
			return result;
		} else if (rest.equals("voiceControl")) {
			JsonObject source = new JsonObject();
			JsonArray devices = new JsonArray();
			for (JsonElement device : hub.getAsJsonArray("devices")) {
				JsonObject entry = device.getAsJsonObject().deepCopy();
				entry.remove("channels");
				devices.add(entry);
			}
			source.add("devices", devices);
			return source;
		} else if (rest.equals("devices")) {
			return hub.get("devices");
		} else if (rest.equals("platforms")) {
			return state.get("versions");
		} else if (rest.equals("version") && "PUT".equals(method)) {
			JsonObject hubInfo = hub.getAsJsonObject("hub");
			if (!"ELIGIBLE".equals(hubInfo.get("upgradeStatus").getAsString())) {
				return 409;
			}
			// The hub takes the upgrade: the next dashboard shows it downloading, the one after at its latest version.
			hubInfo.addProperty("upgradeAvailable", false);
			hubInfo.addProperty("upgradeStatus", "DOWNLOADING");
			return 202;
		}
		return null;
	}

	/** /users/:name/widgets/... */
	private Object routeWidget(String method, String path, Map<String, List<String>> form, JsonObject hub) {
		String[] p = path.split("/");
		String widget = p.length > 1 ? p[1] : "";
		boolean get = "GET".equals(method);
		if (get && widget.equals("dashboard")) {
			return dashboard(hub);
		} else if (get && widget.equals("homeStatus")) {
			JsonObject homeStatus = hub.getAsJsonObject("homeStatus").deepCopy();
			homeStatus.add("hub", hub.get("hub"));
			return homeStatus;
		} else if (widget.equals("alarm")) {
			return alarm(method, p, form, hub);
		} else if (widget.equals("smartplugs")) {
			if (get) {
				JsonObject plugs = new JsonObject();
				plugs.add("smartplugs", hub.get("smartplugs"));
				return plugs;
			}
			JsonObject plug = byId(hub.getAsJsonArray("smartplugs"), p[2]);
			if (plug == null) {
				return null;
			}
			if (form.containsKey("onOffState")) {
				plug.addProperty("onOffState", str(form, "onOffState"));
			} else if (form.containsKey("isLocked")) {
				plug.addProperty("isLocked", Boolean.parseBoolean(str(form, "isLocked")));
				plug.addProperty("state", Boolean.parseBoolean(str(form, "isLocked")) ? "LOCKED" : "UNLOCKED");
			} else if (form.containsKey("blindState")) {
				plug.addProperty("state", str(form, "blindState").toUpperCase());
			} else if (form.containsKey("speed")) {
				plug.addProperty("speed", str(form, "speed"));
			} else if (form.containsKey("intensity")) {
				// A signed value (voice control's "+20", "-15") steps the level, within 0-100; a plain one sets it.
				String intensity = str(form, "intensity");
				int step = Integer.parseInt(intensity);
				boolean signed = intensity.startsWith("+") || intensity.startsWith("-");
				plug.addProperty("intensity", signed ? Math.max(0, Math.min(100, plug.get("intensity").getAsInt() + step)) : step);
			}
			countGroups(hub);
			return 200;
		} else if (widget.equals("groups")) {
			if (get) {
				return hub.get("groups");
			}
			JsonObject group = byId(hub.getAsJsonArray("groups"), p[2]);
			if (group == null) {
				return null;
			}
			for (JsonElement member : group.getAsJsonArray("members")) {
				JsonObject plug = byId(hub.getAsJsonArray("smartplugs"), member.getAsString());
				if (p[3].equals("onOffState")) {
					plug.addProperty("onOffState", str(form, "onOffState"));
				} else if (plug.has("intensity")) {
					int step = p[3].equals("dimmerlevelup") ? 10 : -10;
					plug.addProperty("intensity", Math.max(0, Math.min(100, plug.get("intensity").getAsInt() + step)));
				}
			}
			countGroups(hub);
			return 200;
		} else if (widget.equals("locks")) {
			if (get) {
				JsonObject locks = hub.getAsJsonObject("locks").deepCopy();
				JsonObject glance = new JsonObject();
				int locked = 0;
				for (JsonElement lock : locks.getAsJsonArray("locks")) {
					locked += "LOCKED".equals(lock.getAsJsonObject().get("lockState").getAsString()) ? 1 : 0;
				}
				glance.addProperty("locked", locked);
				glance.addProperty("unlocked", locks.getAsJsonArray("locks").size() - locked);
				locks.add("atAGlance", glance);
				return locks;
			}
			JsonObject lock = byId(hub.getAsJsonObject("locks").getAsJsonArray("locks"), p[2]);
			if (lock == null) {
				return null;
			}
			lock.addProperty("lockState", str(form, "lockState"));
			JsonObject timeout = new JsonObject();
			timeout.addProperty("timeout", 30);
			return timeout;
		} else if (widget.equals("petdoors")) {
			if (get) {
				return hub.get("petdoors");
			}
			JsonObject door = byId(hub.getAsJsonObject("petdoors").getAsJsonArray("petdoors"), p[2]);
			if (door == null) {
				return null;
			}
			door.addProperty("mode", str(form, "mode"));
			return 200;
		} else if (widget.equals("climate")) {
			return climate(method, p, form, hub);
		} else if (widget.equals("cameras")) {
			return cameras(method, p, form, hub);
		} else if (widget.equals("care")) {
			if (get) {
				return hub.get("care");
			}
			hub.getAsJsonObject("care").addProperty("alertsEnabled", Boolean.parseBoolean(str(form, "enabled")));
			return new JsonObject();
		} else if (widget.equals("irrigation")) {
			return irrigation(method, p, form, hub);
		} else if (widget.equals("water")) {
			return water(method, p, form, hub);
		} else if (get && widget.equals("history")) {
			return history(hub, form);
		} else if (get && widget.equals("presence")) {
			return hub.get("presence");
		} else if (get && widget.equals("temperature")) {
			return hub.get("temperature");
		} else if (get && widget.equals("usage")) {
			return p.length == 3 && p[2].equals("energy") ? hub.get("energy") : hub.get("cost");
		}
		return null;
	}

	private Object alarm(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		JsonObject alarm = hub.getAsJsonObject("alarm");
		String rest = p.length > 2 ? p[2] : "";
		if ("GET".equals(method)) {
			if (rest.equals("devices")) {
				return hub.get("alarmDevices");
			} else if (rest.equals("overview")) {
				JsonObject overview = new JsonObject();
				JsonObject triggered = new JsonObject();
				JsonArray alarms = alarm.getAsJsonArray("alarms");
				for (int i = 0; i < alarms.size(); i++) {
					JsonObject device = new JsonObject();
					device.add("alarm", alarms.get(i));
					device.add("name", alarm.getAsJsonObject("status").get("deviceName"));
					device.add("type", alarm.getAsJsonObject("status").get("deviceType"));
					triggered.add(String.valueOf(i), device);
				}
				overview.add("triggeredDevices", triggered);
				return overview;
			}
			return alarm;
		} else if (rest.equals("mode")) {
			String mode = str(form, "mode");
			boolean now = "true".equals(str(form, "now"));
			JsonArray open = alarm.getAsJsonArray("open");
			JsonElement refused = alarm.remove("refused");
			boolean asked = "CONTACT_SENSOR_OPEN".equals(alarm.get("state").getAsString()) && mode.equals(alarm.get("targetBehavior").getAsString())
					|| refused != null && mode.equals(refused.getAsString());
			int wait = 0;
			if (open.size() > 0 && !"HOME".equals(mode) && !now && "1".equals(str(form, "rollbackOnError"))) {
				// Asked to roll back on error (voice control): an open contact sensor refuses the change, and
				// the same mode asked next without rollback is set.
				alarm.addProperty("refused", mode);
				return error("CONTACT_SENSOR_OPEN");
			} else if (open.size() > 0 && !"HOME".equals(mode) && !asked) {
				// A contact sensor is open: the alarm is not set, now or not, until the user asks for it again.
				alarm.addProperty("targetBehavior", mode);
				alarm.addProperty("state", "CONTACT_SENSOR_OPEN");
			} else if (!now && !"HOME".equals(mode) && grace > 0) {
				// Setting waits out the grace period, unless the same mode is asked with now=true.
				alarm.addProperty("targetBehavior", mode);
				alarm.addProperty("state", "ARM_GRACE");
				alarm.addProperty("graceEnds", System.currentTimeMillis() + grace * 1000L);
				wait = grace;
			} else {
				setAlarm(alarm, mode);
			}
			// The answer names the change under way and how long it waits.
			JsonObject result = new JsonObject();
			result.addProperty("state", "HOME".equals(mode) ? "DISARMING" : "NIGHT".equals(mode) ? "NIGHTARMING" : "ARMING");
			result.addProperty("grace", wait);
			return result;
		} else if (rest.equals("clear") && "Care".equals(str(form, "alarms[]"))) {
			// A care alarm is cleared on its own; the intruder alarm stays as it is.
			hub.getAsJsonObject("care").addProperty("alarmed", false);
			JsonObject result = new JsonObject();
			result.add("state", alarm.get("state"));
			result.addProperty("result", "OK");
			return result;
		} else if (rest.equals("clear")) {
			alarm.addProperty("state", "HOME".equals(alarm.get("behavior").getAsString()) ? "DISARMED" : "ARMED");
			alarm.add("alarms", new JsonArray());
			alarm.add("status", JsonParser.parseString("{\"message\":\"\",\"time\":" + System.currentTimeMillis() / 1000 + "}"));
			alarm.addProperty("showSlider", true);
			alarm.addProperty("showCancel", false);
			JsonObject result = new JsonObject();
			result.add("state", alarm.get("state"));
			result.addProperty("grace", 0);
			result.addProperty("result", "OK");
			return result;
		}
		return null;
	}

	private static void setAlarm(JsonObject alarm, String mode) {
		alarm.addProperty("behavior", mode);
		alarm.addProperty("targetBehavior", mode);
		alarm.addProperty("state", "HOME".equals(mode) ? "DISARMED" : "NIGHT".equals(mode) ? "NIGHT" : "ARMED");
		alarm.getAsJsonObject("status").addProperty("time", System.currentTimeMillis() / 1000);
	}

	private Object climate(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		JsonObject climate = hub.getAsJsonObject("climate");
		String thermostatId = hub.getAsJsonArray("devices").size() > 3 ? hub.getAsJsonArray("devices").get(3).getAsJsonObject().get("id").getAsString() : "";
		// Any further thermostats of the hub are kept by id under "thermostats".
		JsonObject thermostats = new JsonObject();
		thermostats.add(thermostatId, climate);
		if (hub.has("thermostats")) {
			for (Map.Entry<String, JsonElement> other : hub.getAsJsonObject("thermostats").entrySet()) {
				thermostats.add(other.getKey(), other.getValue());
			}
		}
		if ("GET".equals(method)) {
			if (p.length > 2) {
				return thermostats.get(p[2]);
			}
			JsonObject answer = climate.deepCopy();
			JsonObject devices = new JsonObject();
			for (Map.Entry<String, JsonElement> thermostat : thermostats.entrySet()) {
				JsonObject device = new JsonObject();
				device.add("name", thermostat.getValue().getAsJsonObject().get("name"));
				device.add("humidity", thermostat.getValue().getAsJsonObject().get("humidity"));
				devices.add(thermostat.getKey(), device);
			}
			answer.add("devices", devices);
			return answer;
		}
		String what = p[p.length - 1];
		if (p.length > 3 && thermostats.has(p[2])) {
			climate = thermostats.getAsJsonObject(p[2]);
		}
		if (what.equals("control")) {
			climate.addProperty("control", str(form, "control"));
		} else if (what.equals("mode")) {
			climate.addProperty("mode", str(form, "mode"));
		} else if (what.equals("fanMode")) {
			climate.addProperty("fanMode", str(form, "mode"));
		} else if (what.equals("onOffState")) {
			climate.addProperty("on", "on".equalsIgnoreCase(str(form, "onOffState")));
		} else if (what.equals("targetTemperature")) {
			for (String[] key : new String[][] {{"temperature", "targetTemperature"}, {"heat", "heatTargetTemperature"}, {"cool", "coolTargetTemperature"}}) {
				if (form.containsKey(key[0])) {
					climate.addProperty(key[1], Math.round(Float.parseFloat(str(form, key[0]))));
				}
			}
		} else if (what.equals("filterdate")) {
			climate.getAsJsonObject("filter").addProperty("days", 0);
			climate.getAsJsonObject("filter").addProperty("state", "OK");
		}
		return 200;
	}

	private Object cameras(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		JsonObject cameras = hub.getAsJsonObject("cameras");
		if ("GET".equals(method)) {
			if (p.length == 2) {
				return cameras;
			} else if (p[2].equals("all")) {
				// paged/{order}/{cameraId}/{recordingId}: the newest page, or with "older" the page
				// before the given recording; each page oldest first.
				JsonArray all = hub.getAsJsonArray("recordings");
				int from = 0;
				if (p.length > 7 && p[5].equals("older")) {
					while (from < all.size() && !all.get(from).getAsJsonObject().get("recordingId").getAsString().equals(p[7])) {
						from++;
					}
					from++;
				}
				JsonArray page = new JsonArray();
				for (int i = Math.min(all.size(), from + RECORDINGS_PAGE) - 1; i >= from; i--) {
					page.add(all.get(i));
				}
				return page;
			}
			JsonObject playback = new JsonObject();
			playback.addProperty("playbackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/streams/" + p[p.length - 1] + ".mp4");
			return playback;
		}
		JsonObject camera = byId(cameras.getAsJsonArray("cameras"), p[2]);
		if (camera == null) {
			return null;
		}
		camera.addProperty("recordingState", str(form, "streamingState"));
		JsonObject playback = new JsonObject();
		playback.addProperty("playbackUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/streams/" + p[2] + ".mp4");
		return playback;
	}

	private Object irrigation(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		JsonObject irrigation = hub.getAsJsonObject("irrigation");
		JsonObject active = irrigation.getAsJsonObject("active");
		if ("GET".equals(method)) {
			JsonObject answer = new JsonObject();
			answer.add("irrigation", irrigation.deepCopy());
			answer.getAsJsonObject("irrigation").remove("controllers");
			return answer;
		}
		String what = p[p.length - 1];
		if (what.equals("selectedDevice")) {
			// The chosen controller becomes the active one; the one it replaces waits among the others.
			JsonObject chosen = (JsonObject) irrigation.getAsJsonObject("controllers").remove(str(form, "deviceId"));
			if (chosen != null) {
				irrigation.getAsJsonObject("controllers").add(active.get("id").getAsString(), active);
				irrigation.add("active", chosen);
			}
		} else if (what.equals("onOffState")) {
			active.addProperty("onOffState", str(form, "onOffState").toLowerCase());
		} else if (what.equals("control")) {
			active.addProperty("control", str(form, "control"));
		} else if (what.equals("saver")) {
			active.addProperty("waterSaver", Integer.parseInt(str(form, "saverValue")));
		} else if (what.equals("delay")) {
			int hours = Integer.parseInt(str(form, "delay"));
			JsonObject current = new JsonObject();
			current.addProperty("delay", hours * 3600);
			active.add("current", current);
			active.addProperty("state", hours > 0 ? "DELAY" : "IDLE");
		} else if (what.equals("state")) {
			JsonObject current = new JsonObject();
			for (JsonElement zone : active.getAsJsonArray("zones")) {
				if (zone.getAsJsonObject().get("id").getAsString().equals(str(form, "zoneId"))) {
					current.add("zone", zone);
				}
			}
			active.add("current", current);
			active.addProperty("state", "WATERING");
		} else if (what.equals("stop")) {
			active.remove("current");
			active.addProperty("state", "IDLE");
		}
		return 200;
	}

	private Object water(String method, String[] p, Map<String, List<String>> form, JsonObject hub) {
		JsonObject water = hub.getAsJsonObject("water");
		if ("GET".equals(method)) {
			return water;
		} else if (p[2].equals("selectedDevice")) {
			water.addProperty("selectedDevice", str(form, "deviceId"));
			return 200;
		}
		JsonObject device = water.getAsJsonObject("devices").getAsJsonObject(p[2]);
		if (device == null) {
			return null;
		}
		if (p[3].equals("mode")) {
			device.addProperty("mode", str(form, "mode"));
		} else if (p[3].equals("targetTemperature")) {
			device.addProperty("targetTemperature", Integer.parseInt(str(form, "temperature")));
		} else if (p[3].equals("onOffState")) {
			device.addProperty("deviceState", "ON".equals(str(form, "onOffState")) ? "OK" : "OFF");
		}
		return 200;
	}

	/** GET /history: newest first, limit and offsetId (load more) as the app sends them. */
	private JsonObject history(JsonObject hub, Map<String, List<String>> form) {
		int limit = form.containsKey("limit") ? Integer.parseInt(str(form, "limit")) : 25;
		long offsetId = form.containsKey("offsetId") ? Long.parseLong(str(form, "offsetId")) : Long.MAX_VALUE;
		JsonArray activities = new JsonArray();
		for (JsonElement activity : hub.getAsJsonArray("history")) {
			if (activity.getAsJsonObject().get("id").getAsLong() < offsetId && activities.size() < limit) {
				activities.add(activity);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("activities", activities);
		return answer;
	}

	/** The dashboard's summary of each widget, worked out from the hub's current state. */
	private JsonObject dashboard(JsonObject hub) {
		JsonObject dashboard = new JsonObject();
		for (JsonElement name : hub.getAsJsonArray("widgets")) {
			JsonObject tile = new JsonObject();
			tile.addProperty("status", "OK");
			tile.addProperty("visible", true);
			dashboard.add(name.getAsString(), tile);
		}
		JsonObject hubInfo = hub.getAsJsonObject("hub");
		JsonObject homeStatus = tile(dashboard, "HOME_STATUS", true);
		JsonObject systemStatus = new JsonObject();
		JsonObject hubStatus = new JsonObject();
		hubStatus.add("upgradeAvailable", hubInfo.get("upgradeAvailable"));
		hubStatus.add("upgradeStatus", hubInfo.get("upgradeStatus"));
		hubStatus.add("upgradeStatusReason", hubInfo.get("upgradeStatusReason"));
		if ("DOWNLOADING".equals(hubInfo.get("upgradeStatus").getAsString())) {
			hubInfo.addProperty("upgradeStatus", "INELIGIBLE");
			hubInfo.addProperty("upgradeStatusReason", "ALREADY_AT_LATEST_VERSION");
		}
		systemStatus.add("hub", hubStatus);
		homeStatus.add("systemStatus", systemStatus);
		homeStatus.add("visible", new com.google.gson.JsonPrimitive(false));
		if (hub.has("messages")) {
			homeStatus.add("messages", hub.get("messages"));
		}
		JsonObject homeMode = tile(dashboard, "HOME_MODE", true);
		homeMode.addProperty("visible", false);
		homeMode.addProperty("enabled", "true");
		homeMode.add("currentMode", hub.get("profile"));

		JsonObject t;
		if ((t = tile(dashboard, "ALARM", false)) != null) {
			JsonObject alarm = hub.getAsJsonObject("alarm");
			t.add("behavior", alarm.get("behavior"));
			t.add("state", alarm.get("state"));
			if (alarm.getAsJsonArray("alarms").size() > 0) {
				JsonObject details = new JsonObject();
				details.add("alarm", alarm.getAsJsonArray("alarms").get(0));
				t.add("details", details);
			}
		}
		if ((t = tile(dashboard, "CONTROL", false)) != null) {
			int on = 0;
			for (JsonElement plug : hub.getAsJsonArray("smartplugs")) {
				on += "on".equals(plug.getAsJsonObject().get("onOffState").getAsString()) ? 1 : 0;
			}
			t.addProperty("on", on);
			t.addProperty("off", hub.getAsJsonArray("smartplugs").size() - on);
		}
		if ((t = tile(dashboard, "LOCKS", false)) != null) {
			JsonArray locks = hub.getAsJsonObject("locks").getAsJsonArray("locks");
			int locked = 0;
			for (JsonElement lock : locks) {
				locked += "LOCKED".equals(lock.getAsJsonObject().get("lockState").getAsString()) ? 1 : 0;
			}
			t.addProperty("total", locks.size());
			t.addProperty("locked", locked);
			t.addProperty("unlocked", locks.size() - locked);
			t.add("name", locks.get(0).getAsJsonObject().get("name"));
		}
		if ((t = tile(dashboard, "THERMOSTAT", false)) != null) {
			JsonObject climate = hub.getAsJsonObject("climate");
			for (String key : new String[] {"currentTemperature", "heatTargetTemperature", "coolTargetTemperature", "mode"}) {
				t.add(key, climate.get(key));
			}
		}
		if ((t = tile(dashboard, "CAMERA", false)) != null) {
			t.addProperty("activeCameras", hub.getAsJsonObject("cameras").getAsJsonArray("cameras").size());
		}
		if ((t = tile(dashboard, "CARE", false)) != null) {
			t.add("alarmed", hub.getAsJsonObject("care").get("alarmed"));
			t.add("alertsEnabled", hub.getAsJsonObject("care").get("alertsEnabled"));
		}
		if ((t = tile(dashboard, "COST", false)) != null) {
			t.add("todaySoFar", hub.getAsJsonObject("cost").get("todaySoFar"));
			t.add("el.currency", hub.getAsJsonObject("cost").get("currency"));
		}
		if ((t = tile(dashboard, "USAGE", false)) != null) {
			JsonObject rightNow = new JsonObject();
			rightNow.addProperty("value", String.valueOf(hub.getAsJsonObject("energy").getAsJsonObject("electricity").get("rightNow").getAsDouble() / 1000));
			rightNow.addProperty("units", "kW");
			t.add("rightNow", rightNow);
		}
		if ((t = tile(dashboard, "LOG", false)) != null) {
			JsonArray log = new JsonArray();
			for (JsonElement activity : hub.getAsJsonArray("history")) {
				if (log.size() < 3) {
					log.add(activity);
				}
			}
			t.add("activityLog", log);
		}
		if ((t = tile(dashboard, "TEMPERATURE", false)) != null) {
			JsonObject temperature = hub.getAsJsonObject("temperature");
			t.addProperty("inside", temperature.getAsJsonObject("inside").get("now").getAsInt());
			t.addProperty("outside", temperature.getAsJsonObject("outside").get("now").getAsInt());
			t.add("weatherIcon", temperature.getAsJsonObject("outside").getAsJsonObject("weather").get("now"));
		}
		if ((t = tile(dashboard, "PRESENCE", false)) != null) {
			int atHome = 0;
			for (JsonElement fob : hub.getAsJsonObject("presence").getAsJsonArray("keyfobs")) {
				atHome += "HOME".equals(fob.getAsJsonObject().get("location").getAsString()) ? 1 : 0;
			}
			t.addProperty("keyfobsAtHome", atHome);
		}
		if ((t = tile(dashboard, "PET_DOORS", false)) != null) {
			t.add("petdoors", hub.getAsJsonObject("petdoors").get("petdoors"));
		}
		if ((t = tile(dashboard, "IRRIGATION", false)) != null) {
			JsonObject irrigation = hub.getAsJsonObject("irrigation").getAsJsonObject("active").deepCopy();
			irrigation.remove("weather");
			t.add("irrigation", irrigation);
		}
		if ((t = tile(dashboard, "WATER", false)) != null) {
			for (Map.Entry<String, JsonElement> device : hub.getAsJsonObject("water").getAsJsonObject("devices").entrySet()) {
				boolean heater = device.getValue().getAsJsonObject().get("type").getAsString().contains("heater");
				t.add(heater ? "WATER_HEATER" : "WATER_SOFTENER", device.getValue());
			}
		}
		return dashboard;
	}

	private static JsonObject tile(JsonObject dashboard, String name, boolean create) {
		if (!dashboard.has(name) && create) {
			JsonObject tile = new JsonObject();
			tile.addProperty("status", "OK");
			dashboard.add(name, tile);
		}
		return dashboard.getAsJsonObject(name);
	}

	private static void countGroups(JsonObject hub) {
		for (JsonElement element : hub.getAsJsonArray("groups")) {
			JsonObject group = element.getAsJsonObject();
			int on = 0;
			for (JsonElement member : group.getAsJsonArray("members")) {
				on += "on".equals(byId(hub.getAsJsonArray("smartplugs"), member.getAsString()).get("onOffState").getAsString()) ? 1 : 0;
			}
			group.addProperty("devicesOn", on);
			group.addProperty("devicesOff", group.getAsJsonArray("members").size() - on);
		}
	}

	private JsonObject userById(String id) {
		for (Map.Entry<String, JsonElement> entry : state.getAsJsonObject("users").entrySet()) {
			if (entry.getValue().getAsJsonObject().get("userId").getAsString().equals(id)) {
				return entry.getValue().getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject byId(JsonArray items, String id) {
		for (JsonElement item : items) {
			if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject error(String reason) {
		JsonObject error = new JsonObject();
		JsonObject body = new JsonObject();
		body.addProperty("reason", reason);
		error.add("error", body);
		return error;
	}

	private static String cookie(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String part : header.split(";")) {
					String[] pair = part.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("ApiSession")) {
						return pair[1];
					}
				}
			}
		}
		return null;
	}

	private static String str(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? null : values.get(0);
	}

	private static Map<String, List<String>> parseForm(String encoded) {
		Map<String, List<String>> form = new HashMap<String, List<String>>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
				form.computeIfAbsent(key, k -> new ArrayList<String>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A 1x1 grey PNG: the thumbnail of every recording. */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
}
