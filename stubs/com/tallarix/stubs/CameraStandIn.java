// Stand-in for the camera the plug-in drives: a small HTTP control interface under /-wvhttp-01-/
// with digest login, info, control and menu requests and an event stream, answering from its own
// table of settings. It is no camera: actions are only printed, and values are not checked.
package com.tallarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {

	private static final String PATH_PREFIX = "/-wvhttp-01-/";
	private static final String REALM = "Operator";
	private static final int HEARTBEAT_MILLIS = 500;
	private static final Pattern DIGEST_FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	/** Settings that are carried out, not held: they are only printed. */
	private static final Set<String> ACTIONS = Set.of("c.1.wb.action", "c.1.focus.action");
	/** The menu.cgi requests that set a setting, and the setting each sets. */
	private static final Map<String, String> MENU_SETTINGS = Map.of("onscreen", "m.onscreen", "type", "m.menu.type");

	/** The settings a new camera starts with, in the camera's own forms (iris and ND x100, gain x10). */
	private static final String[][] SEED = {
			{"s.firmware", "1.0.3.1"}, {"s.protocol", "1.3"}, {"c.1.name.utf8", "Stand-in camera"},
			{"c.1.wb", "auto"}, {"c.1.wb.list", "auto,manual,kelvin,daylight,tungsten,wb_a,wb_b"},
			{"c.1.wb.kelvin", "5600"}, {"c.1.wb.kelvin.list", "2000,2500,3200,4300,5600,6500,10000,15000"},
			{"c.1.me.gain", "0"}, {"c.1.me.gain.min", "-60"}, {"c.1.me.gain.max", "540"},
			{"c.1.me.gain.extended", "off"},
			{"c.1.me.shutter.mode", "speed"}, {"c.1.me.shutter.mode.list", "off,speed,slow,clearscan,angle"},
			{"c.1.me.shutter", "100"}, {"c.1.me.shutter.list", "24,25,30,50,60,100,120,250,500,1000,2000"},
			{"c.1.me.angle", "18000"}, {"c.1.me.clearscan", "5994"}, {"c.1.me.clearscan.min", "2398"},
			{"c.1.me.clearscan.max", "25000"}, {"c.1.me.shutter.increment", "1"},
			{"c.1.nd.filter", "0"}, {"c.1.nd.filter.list", "0,400,1600,6400"}, {"c.1.nd.filter.extended", "off"},
			{"c.1.me.diaphragm", "560"}, {"c.1.me.diaphragm.list", "65535,2200,1600,1100,800,560,400,280"},
			{"c.1.me.diaphragm.mode", "manual"}, {"c.1.me.diaphragm.increment", "1"},
			{"c.1.blacklevel", "0"}, {"c.1.blacklevel.red", "0"}, {"c.1.blacklevel.blue", "0"},
			{"c.1.wb.shift.rgain", "0"}, {"c.1.wb.shift.bgain", "0"},
			{"c.1.focus", "manual"}, {"c.1.focus.auto", "continuous"}, {"c.1.focus.detect", "off"},
			{"m.onscreen", "off"}, {"m.menu.type", "0"},
	};

	private final String username;
	private final String password;
	private final Map<String, String> settings = new TreeMap<String, String>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<BlockingQueue<String>>();
	private final List<String> requestLog = new CopyOnWriteArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread t = new Thread(task, "Stand-in camera request");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean stopped;

	/**
	 * Starts a camera on 127.0.0.1.
	 * @param port the port to listen on, 0 for a free one
	 * @param model the model it reports as s.hardware
	 */
	public CameraStandIn(int port, String username, String password, String model) throws IOException {
		this.username = username;
		this.password = password;
		for (String[] setting : SEED) {
			settings.put(setting[0], setting[1]);
		}
		settings.put("s.hardware", model);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH_PREFIX, this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Usage: CameraStandIn <port> <username> <password> [<model>]");
			return;
		}
		String model = args.length > 3 ? args[3] : "EOS C500 Mark II";
		CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2], model);
		System.out.println("Stand-in camera " + model + " listening on 127.0.0.1:" + camera.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** @return the setting's value, or null when the camera does not hold it */
	public String getSetting(String name) {
		synchronized (settings) {
			return settings.get(name);
		}
	}

	/** Changes a setting as the camera's own controls would, and streams the change. */
	public void setSetting(String name, String value) {
		synchronized (settings) {
			settings.put(name, value);
		}
		for (BlockingQueue<String> stream : streams) {
			stream.add(name + ":=" + value);
		}
	}

	/** @return one line per request handled so far: the request and its outcome */
	public List<String> getRequestLog() {
		return new ArrayList<String>(requestLog);
	}

	/** Stops at once, cutting open event streams off as a camera that goes away would. */
	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	private void log(HttpExchange exchange, String outcome) {
		String line = exchange.getRequestURI() + " -> " + outcome;
		requestLog.add(line);
		System.out.println(line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!isAuthorised(exchange)) {
				byte[] nonceBytes = new byte[16];
				random.nextBytes(nonceBytes);
				String nonce = HexFormat.of().formatHex(nonceBytes);
				nonces.add(nonce);
				exchange.getResponseHeaders().add("WWW-Authenticate",
						"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
				reply(exchange, 401, "login needed", "");
				return;
			}
			String cgi = exchange.getRequestURI().getRawPath().substring(PATH_PREFIX.length());
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			switch (cgi) {
			case "info.cgi":
				info(exchange, query);
				break;
			case "control.cgi":
				change(exchange, query, true);
				break;
			case "menu.cgi":
				change(exchange, query, false);
				break;
			default:
				reply(exchange, 404, "unknown request", "");
			}
		} finally {
			if (!stopped) {
				exchange.close();
			}
		}
	}

	private boolean isAuthorised(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> fields = new TreeMap<String, String>();
		Matcher m = DIGEST_FIELD.matcher(header);
		while (m.find()) {
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		String uri = exchange.getRequestURI().toString();
		if (!username.equals(fields.get("username")) || !REALM.equals(fields.get("realm"))
				|| !nonces.contains(fields.get("nonce")) || !uri.equals(fields.get("uri"))) {
			return false;
		}
		String ha1 = md5(username + ":" + REALM + ":" + password);
		String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
		String expected = md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce")
				+ ":" + fields.get("qop") + ":" + ha2);
		return expected.equals(fields.get("response"));
	}

	private static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new TreeMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return result;
	}

	/** @return whether the setting is one of the items or lies under one */
	private static boolean isAsked(String setting, String[] items) {
		for (String item : items) {
			if (setting.equals(item) || setting.startsWith(item + ".")) {
				return true;
			}
		}
		return false;
	}

	/** The lines of the settings asked for. */
	private String lines(String[] items) {
		StringBuilder sb = new StringBuilder();
		synchronized (settings) {
			for (Map.Entry<String, String> setting : settings.entrySet()) {
				if (isAsked(setting.getKey(), items)) {
					sb.append(setting.getKey()).append(":=").append(setting.getValue()).append('\n');
				}
			}
		}
		return sb.toString();
	}

	private void info(HttpExchange exchange, Map<String, String> query) throws IOException {
		String[] items = query.getOrDefault("item", "").split(",");
		if (!"stream".equals(query.get("type"))) {
			reply(exchange, 200, "", lines(items));
			return;
		}
		log(exchange, "200 stream open");
		BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		streams.add(changes);
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(lines(items).getBytes(StandardCharsets.UTF_8));
			out.flush();
			long lastWrite = System.currentTimeMillis();
			while (!stopped) {
				// Each block holds the changes waiting at that moment, flushed together.
				StringBuilder block = new StringBuilder();
				for (String change = changes.poll(200, TimeUnit.MILLISECONDS); change != null; change = changes.poll()) {
					if (isAsked(change.substring(0, change.indexOf(":=")), items)) {
						block.append(change).append('\n');
					}
				}
				// Like a camera, the stream carries its time now and then even when nothing changes.
				long now = System.currentTimeMillis();
				if (block.length() > 0 || now - lastWrite >= HEARTBEAT_MILLIS) {
					block.append("timestamp:=").append(now).append('\n');
					out.write(block.toString().getBytes(StandardCharsets.UTF_8));
					out.flush();
					lastWrite = now;
				}
			}
		} catch (IOException | InterruptedException e) {
			// The client went away, or the camera stopped.
		} finally {
			streams.remove(changes);
		}
	}

	/** A control.cgi or menu.cgi request: one setting=value pair. */
	private void change(HttpExchange exchange, Map<String, String> query, boolean isControl) throws IOException {
		if (query.size() != 1) {
			reply(exchange, 400, "one setting expected", "");
			return;
		}
		Map.Entry<String, String> request = query.entrySet().iterator().next();
		String name = request.getKey();
		String value = request.getValue();
		if (isControl ? ACTIONS.contains(name) : "cmd".equals(name)) {
			reply(exchange, 200, "carried out " + name + " " + value, "");
			return;
		}
		String setting = isControl ? name : MENU_SETTINGS.get(name);
		if (setting == null || (isControl && !setting.startsWith("c.1.")) || getSetting(setting) == null) {
			reply(exchange, 400, "no such setting", "");
			return;
		}
		setSetting(setting, value);
		reply(exchange, 200, setting + " set to " + value, "");
	}

	/** Logs the request with its status and outcome, and answers it. */
	private void reply(HttpExchange exchange, int status, String outcome, String body) throws IOException {
		log(exchange, (status + " " + outcome).trim());
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}
}
