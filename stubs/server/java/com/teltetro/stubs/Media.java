// Stand-in for the radio platform's backend (the Teltetro web services): its media and pages —
// live stream, podcast and videocast files (generated silent bytes, Range supported), images
// under /attachments/images (solid-colour PNGs made here, uploaded avatars), shared documents,
// and the HTML pages (terms of use, freemium form, share links, mail links).
package com.teltetro.stubs;

import com.teltetro.stubs.StubServer.Call;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
	/** One silent MPEG-1 Layer III frame: 32 kbit/s, 44.1 kHz, mono, 1152 samples (26 ms). */
	private static final byte[] FRAME = new byte[104];
	private static final double FRAME_MS = 1152 * 1000.0 / 44100;
	private static final byte[] VIDEO = mp4();

	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x10;
		FRAME[3] = (byte) 0xC0;
	}

	private static final Pattern PODCAST = Pattern.compile("/media/podcast-(\\d+)\\.mp3");
	private static final Pattern VIDEOCAST = Pattern.compile("/media/videocast-(\\d+)\\.mp4");
	private static final Pattern STREAM = Pattern.compile("/stream/([^/]+)\\.mp3");
	private static final Pattern IMAGE = Pattern.compile("/attachments/images/(\\w+)/(\\d+)/(\\w+)\\.png");
	private static final Pattern DOC = Pattern.compile("/docs/(\\d+)/[^/]+");
	private static final Pattern SHARE = Pattern.compile("/(broadcast|channel)/(\\d+)(-[^/]*)?");
	private static final Pattern PASSWORD = Pattern.compile("/[^/]+/passwordChange/([^/]+)");

	static boolean handle(Backend b, Call c) throws Exception {
		if ("POST".equals(c.method))
			return false;
		String p = c.path;
		Matcher m;
		if ((m = PODCAST.matcher(p)).matches()) {
			JSONObject e = find(b, "pId", Long.parseLong(m.group(1)));
			if (e == null)
				c.text(404, "No podcast");
			else
				ranged(c, "audio/mpeg", (long) (e.getLong("dur") / FRAME_MS) * FRAME.length, FRAME);
		} else if ((m = VIDEOCAST.matcher(p)).matches()) {
			if (find(b, "vId", Long.parseLong(m.group(1))) == null)
				c.text(404, "No videocast");
			else
				ranged(c, "video/mp4", VIDEO.length, VIDEO);
		} else if ((m = STREAM.matcher(p)).matches())
			stream(b, c, m.group(1));
		else if ((m = IMAGE.matcher(p)).matches())
			image(b, c, m.group(1), Long.parseLong(m.group(2)), m.group(3));
		else if ((m = DOC.matcher(p)).matches()) {
			JSONObject d;
			synchronized (b) {
				d = b.documents.get(Long.parseLong(m.group(1)));
			}
			if (d == null)
				c.text(404, "No document");
			else
				c.text(200, d.getString("text"));
		} else if (p.equals("/plugins/cgu/cgu_ext.php"))
			c.html("Terms of use", "<p>By creating an account you agree that the radio stores your name and e-mail address to run your account, "
					+ "and that the comments you post are shown to all listeners. You can ask for your account to be removed at any time.</p>");
		else if (p.equals("/wrap/channel/1/freemium_form/mobile=true"))
			c.html("No more free plays", "<p>You have used all the free podcast plays of this device. Subscribe to listen without limit.</p>");
		else if ((m = SHARE.matcher(p)).matches())
			share(b, c, m.group(1), Long.parseLong(m.group(2)));
		else if ((m = PASSWORD.matcher(p)).matches())
			c.html("New password", "<p>Open this link on your phone, with the radio's app, to choose a new password (code "
					+ Call.esc(m.group(1)) + ").</p>");
		else
			return false;
		return true;
	}

	private static JSONObject find(Backend b, String key, long id) {
		synchronized (b) {
			for (JSONObject e : b.elements.values())
				if (id > 0 && e.optLong(key, -1) == id)
					return e;
		}
		return null;
	}

	/** A file of the given length made of the repeated pattern, answering Range requests. */
	private static void ranged(Call c, String type, long length, byte[] pattern) throws IOException {
		long from = 0, to = length - 1;
		String range = c.header("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
		boolean partial = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
		c.x.getResponseHeaders().set("Accept-Ranges", "bytes");
		c.x.getResponseHeaders().set("Content-Type", type);
		if (partial) {
			if (m.group(1).isEmpty())
				from = Math.max(0, length - Long.parseLong(m.group(2)));
			else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				c.x.getResponseHeaders().set("Content-Range", "bytes */" + length);
				c.x.sendResponseHeaders(416, -1);
				return;
			}
			c.x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		boolean head = "HEAD".equals(c.method);
		c.x.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
		if (head)
			return;
		OutputStream out = c.x.getResponseBody();
		byte[] buf = new byte[64 * 1024];
		for (long pos = from; pos <= to; ) {
			int len = (int) Math.min(buf.length, to - pos + 1);
			for (int i = 0; i < len; i++)
				buf[i] = pattern[(int) ((pos + i) % pattern.length)];
			out.write(buf, 0, len);
			pos += len;
		}
	}

	/** The live stream: silent frames in real time, until the listener leaves or the server stops. */
	private static void stream(Backend b, Call c, String mount) throws Exception {
		boolean known = false;
		synchronized (b) {
			for (JSONObject ch : b.channels.values())
				known |= ch.getString("mount").equals(mount);
		}
		if (!known) {
			c.text(404, "No mount " + mount);
			return;
		}
		c.x.getResponseHeaders().set("Content-Type", "audio/mpeg");
		c.x.getResponseHeaders().set("Cache-Control", "no-cache");
		if ("HEAD".equals(c.method)) {
			c.x.sendResponseHeaders(200, -1);
			return;
		}
		c.x.sendResponseHeaders(200, 0);
		OutputStream out = c.x.getResponseBody();
		long start = System.currentTimeMillis();
		try {
			for (long sent = 0; ; sent++) {
				out.write(FRAME);
				if (sent % 20 == 0)
					out.flush();
				// The stream is paced to real time and kept about two seconds ahead of the clock.
				// It ends only when a write fails or the thread is interrupted.
				long due = start + (long) (sent * FRAME_MS) - 2000; // two seconds ahead
				if (due > System.currentTimeMillis())
					Thread.sleep(due - System.currentTimeMillis());
			}
		} catch (IOException | InterruptedException gone) {
			// listener left, or the server stops
		}
	}

	private static void image(Backend b, Call c, String kind, long id, String type) throws IOException {
		byte[] avatar;
		boolean known;
		synchronized (b) {
			avatar = kind.equals("user") ? b.avatars.get(id) : null;
			known = (kind.equals("broadcast") ? b.elements : kind.equals("channel") ? b.channels : kind.equals("emission") ? b.emissions
					: kind.equals("user") ? b.users : kind.equals("guest") ? b.guests : kind.equals("sharedDoc") ? b.documents : java.util.Map.of()).containsKey(id);
		}
		if (avatar != null)
			c.send(200, "image/png", avatar);
		else if (!known)
			c.text(404, "No image");
		else {
			int size = type.equals("medium") ? 96 : 192;
			// Each image is one solid colour taken from the hash of kind and id, with every
			// channel between 0x40 and 0x7F. It is 96 pixels square for the medium type and 192
			// for any other type.
			c.send(200, "image/png", png(size, size, (kind + id).hashCode() & 0x7F7F7F | 0x404040));
		}
	}

	private static void share(Backend b, Call c, String kind, long id) throws Exception {
		String title, text;
		synchronized (b) {
			JSONObject o = (kind.equals("broadcast") ? b.elements : b.channels).get(id);
			if (o == null) {
				c.text(404, "No " + kind);
				return;
			}
			title = kind.equals("broadcast") ? o.getString("title") : o.getString("name");
			text = kind.equals("broadcast") ? o.optString("bDesc") : o.optString("description");
		}
		c.html(title, "<p>" + Call.esc(text) + "</p><p>Listen with the radio's app.</p>");
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			byte[] row = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++) {
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			for (int y = 0; y < h; y++)
				z.write(row);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 2, 0, 0, 0});
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(png);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A small MP4: an ftyp box and an mdat box of zeros. */
	private static byte[] mp4() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		try {
			d.writeInt(24);
			d.writeBytes("ftypisom");
			d.writeInt(512);
			d.writeBytes("isommp41");
			d.writeInt(8 + 32 * 1024);
			d.writeBytes("mdat");
			d.write(new byte[32 * 1024]);
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible);
		}
		return o.toByteArray();
	}
}
