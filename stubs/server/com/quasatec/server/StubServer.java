/* Stand-in for the app's own server, which can't be had here: a small working replacement on
 * 127.0.0.1 (an ephemeral port, started once per JVM). start() points the quasatec.endpoint,
 * quasatec.shortener and quasatec.staticmap settings at it. Services answer
 * GET /api/<service>?json=<request>, in the envelope the app reads: success, msg (a refusal's
 * text) and TIMESTAMP, plus the blocks the request's extraResponse bits ask for. The session is a
 * cookie. Every answer is computed from transit.json and from what the app sent (World). */
package com.quasatec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StubServer {

	/** A refusal: the reply says success false, with this message. */
	static class Refusal extends Exception {
		Refusal(String msg) {
			super(msg);
		}
	}

	/** One request to a service. */
	static class Call {
		final World world;
		final JSONObject req;
		final JSONObject reply = new JSONObject();
		World.Session session;
		/* the extraResponse blocks the service adds whatever the request asks */
		int blocks;

		Call(World world, JSONObject req, World.Session session) {
			this.world = world;
			this.req = req;
			this.session = session;
		}

		/** The logged-in session, or the refusal the app reads as "session expired". */
		World.Session session() throws Refusal {
			if (session == null) {
				throw new Refusal("session expired");
			}
			return session;
		}
	}

	interface Service {
		void serve(Call c) throws Exception;
	}

	/** A plain HTTP route beside the services: avatars, images, links. */
	interface Route {
		void serve(HttpExchange ex, World world) throws Exception;
	}

	static final Map<String, Service> services = new HashMap<String, Service>();
	static final Map<String, Route> routes = new HashMap<String, Route>();

	static {
		Accounts.register();
		Locating.register();
		Reporting.register();
		Boards.register();
		Web.register();
	}

	private static World world;

	/** Starts the server once and returns the endpoint the app's setting now names. */
	public static synchronized String start() throws Exception {
		String endPoint = System.getProperty("quasatec.endpoint");
		if (endPoint != null) {
			return endPoint;
		}
		world = World.load();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", StubServer::handle);
		http.setExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		System.setProperty("quasatec.shortener", base + "shortener");
		System.setProperty("quasatec.staticmap", Web.startStaticMap());
		System.setProperty("quasatec.endpoint", base + "api/");
		return base + "api/";
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			// as sent: a path that starts with "//" would parse as an authority
			String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
			String[] parts = path.split("/");
			String name = path.startsWith("/api/") ? path.substring(5) : (parts.length > 1 ? parts[1] : "");
			synchronized (world) {
				if (path.startsWith("/api/") && services.containsKey(name)) {
					serveService(ex, name);
				} else if (routes.containsKey(name)) {
					routes.get(name).serve(ex, world);
				} else {
					send(ex, 404, "text/plain", "no such service".getBytes("UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	static String query(HttpExchange ex, String name) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	static World.Session sessionOf(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("SID") && world.sessions.containsKey(kv[1])) {
						return world.sessions.get(kv[1]);
					}
				}
			}
		}
		return null;
	}

	/** Opens a session for the user and sets its cookie on the reply. */
	static World.Session openSession(HttpExchange ex, World.User user, World.City city) {
		World.Session s = new World.Session();
		s.id = UUID.randomUUID().toString();
		s.user = user;
		s.city = city;
		world.sessions.put(s.id, s);
		ex.getResponseHeaders().add("Set-Cookie", "SID=" + s.id + "; Path=/");
		return s;
	}

	private static void serveService(HttpExchange ex, String name) throws Exception {
		String json = query(ex, "json");
		Call c = new Call(world, json == null ? new JSONObject() : new JSONObject(json), sessionOf(ex));
		c.reply.put("success", true);
		try {
			current.set(ex);
			services.get(name).serve(c);
			int bits = c.req.optInt("extraResponse") | c.blocks;
			if (c.session != null) {
				if ((bits & 1) != 0) {
					world.status(c.session, c.reply);
				}
				if ((bits & 1024) != 0) {
					world.happening(c.session, c.reply);
				}
				if ((bits & 64) != 0) {
					world.footPrints(c.session, c.reply);
				}
				if ((bits & 256) != 0) {
					world.lineMessage(c.session, c.reply);
				}
				if ((bits & 512) != 0) {
					world.stopCondition(c.session, c.reply);
				}
			}
		} catch (Refusal r) {
			c.reply.put("success", false);
			c.reply.put("msg", r.getMessage());
		} finally {
			current.remove();
		}
		c.reply.put("TIMESTAMP", System.currentTimeMillis());
		send(ex, 200, "application/json; charset=UTF-8", c.reply.toString().getBytes("UTF-8"));
	}

	/* the exchange a service is answering, for those that set a cookie */
	static final ThreadLocal<HttpExchange> current = new ThreadLocal<HttpExchange>();

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
