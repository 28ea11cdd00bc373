/* Part of the stand-in for the app's own server (see StubServer): the outside services the app
 * names get routes here, each behind its setting: the URL shortener (quasatec.shortener), whose
 * short links lead back to the long URL, and the static map (quasatec.staticmap, on a listener of
 * its own), a plain image of the requested size, since a map renderer is not rebuilt. Also the
 * missions' badge images. */
package com.quasatec.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

class Web {

	static final List<String> longUrls = new ArrayList<String>();

	/** A PNG of one solid colour. */
	static byte[] png(int width, int height, int rgb) throws Exception {
		byte[] raw = new byte[height * (1 + 3 * width)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0;
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		while (!deflater.finished()) {
			data.write(b, 0, deflater.deflate(b));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** The static map on a listener of its own, since the app's map URLs hold a raw "|", which the
	 * HTTP server's request parsing refuses: answers GET ...?size=WxH&... with the image. Returns
	 * its URL. */
	static String startStaticMap() throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					Matcher size = Pattern.compile("[?&]size=(\\d+)x(\\d+)").matcher(String.valueOf(in.readLine()));
					for (String header = ""; header != null && !header.isEmpty();) {
						header = in.readLine();
					}
					byte[] body = size.find() ? png(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), 0xDDE8D0)
							: new byte[0];
					OutputStream out = s.getOutputStream();
					out.write(((body.length > 0 ? "HTTP/1.0 200 OK" : "HTTP/1.0 400 Bad Request")
							+ "\r\nContent-Type: image/png\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "stub-staticmap");
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/staticmap";
	}

	static void register() {
		// POST {"longUrl": ...} answers {"id": short URL}
		StubServer.routes.put("shortener", (ex, world) -> {
			JSONObject req = new JSONObject(new String(Accounts.readAll(ex.getRequestBody()), "UTF-8"));
			longUrls.add(req.getString("longUrl"));
			String base = System.getProperty("quasatec.shortener").replace("shortener", "");
			JSONObject reply = new JSONObject().put("kind", "urlshortener#url")
					.put("id", base + "s/" + Integer.toString(longUrls.size(), 36)).put("longUrl", req.getString("longUrl"));
			StubServer.send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
		});

		StubServer.routes.put("s", (ex, world) -> {
			String code = ex.getRequestURI().getPath().replaceAll(".*/", "");
			int n = Integer.parseInt(code, 36);
			if (n < 1 || n > longUrls.size()) {
				StubServer.send(ex, 404, "text/plain", "no such link".getBytes("UTF-8"));
				return;
			}
			ex.getResponseHeaders().set("Location", longUrls.get(n - 1));
			StubServer.send(ex, 302, "text/plain", new byte[0]);
		});

		// images/mission/<id>.png: a badge of its own colour; NullMission grey
		StubServer.routes.put("images", (ex, world) -> {
			String name = ex.getRequestURI().getPath().replaceAll(".*/", "");
			int rgb = name.startsWith("NullMission") ? 0xBBBBBB : 0x3060C0 + Math.floorMod(name.hashCode(), 0x40) * 0x30000;
			StubServer.send(ex, 200, "image/png", png(48, 48, rgb & 0xFFFFFF));
		});
	}
}
