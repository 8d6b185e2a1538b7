/*
 * A stand-in for the receipt printer (with its card reader and IC-card slot) that the library
 * drives. It is not the device: it reads the bytes the library sends, keeps a readable log of them
 * (text as text, each command by its bytes) and answers the requests whose replies the library
 * waits for, in the form the library parses. Its public fields are its settings.
 *
 * Standalone: java stubs/PrinterStandIn.java [port]   (-Dmodel=SRP-350 picks another model)
 * listens on 127.0.0.1:port (9100 by default) for the library's TCP Connect and on 127.0.0.1:3318
 * for ConfigurationTool. In-process, serve(in, out) answers on any pair of streams.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PrinterStandIn {
	/** The model name that GS I C answers. */
	public volatile String model = "SPP-R200II";
	public volatile String serialNumber = "SN0123456789";
	public volatile String printerName = "StandInPrinter";
	/** Bits of the DLE EOT 2 answer: 0x04 cover open, 0x40 error. */
	public volatile int offlineStatus = 0;
	/** Bits of the DLE EOT 4 answer: 0x60 paper out. */
	public volatile int paperStatus = 0;
	/** Power level '0' (high) to '4' (none) that GS I b answers. */
	public volatile char powerLevel = '0';
	/** The card reader's mode, 'A' to 'G', that ESC M I answers. */
	public volatile char msrMode = 'A';
	/** The card that ESC M B reads: tracks 1 to 3, null where the card has none. */
	public volatile String[] card = { "%B4000123412341234^STAND/IN^2812?", ";4000123412341234=2812?", null };
	/** The IC card: status byte of every answer, its answer to reset and its answer to an APDU. */
	public volatile int icStatus = 0;
	public volatile byte[] icAtr = { 0x3B, 0x02, 0x14, 0x50 };
	public volatile byte[] icResponse = { (byte) 0x90, 0x00 };
	/** False: the IC slot reads its commands but never answers. */
	public volatile boolean icSlot = true;
	/** How long the device takes before it answers, in milliseconds. */
	public volatile long latency = 150;
	/** The network settings that port 3318 serves: system name 64 bytes, ..., SSID 32 bytes, .... */
	public final byte[] configuration = new byte[CONFIGURATION_SIZE];

	private static final int[] CONFIGURATION_FIELDS = { 64, 1, 1, 1, 4, 4, 4, 32, 1, 1, 26, 26, 26, 26,
			64, 1, 1, 32, 32, 32, 32, 2, 1, 64, 64, 1, 1, 1, 1, 1, 1, 1, 16, 16, 16, 4, 3 };
	private static final int CONFIGURATION_SIZE = Arrays.stream(CONFIGURATION_FIELDS).sum();
	public static final int SSID_OFFSET = 64 + 1 + 1 + 1 + 4 + 4 + 4;

	private final List<String> log = new ArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final Set<String> nvKeys = new LinkedHashSet<>();
	private final String[][] sentinels = { { "%", "?" }, { ";", "?" }, { ";", "?" } };
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Socket> clients = new ArrayList<>();

	public PrinterStandIn() {
		put(configuration, 0, 64, "StandInPrinter");
		put(configuration, SSID_OFFSET, 32, "standin");
	}

	public static void main(String[] args) throws Exception {
		PrinterStandIn printer = new PrinterStandIn() {
			@Override
			protected void logged(String line) {
				System.out.println(line);
			}
		};
		printer.model = System.getProperty("model", printer.model);
		int port = printer.listen(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
		printer.listenConfiguration(3318);
		System.out.println("printer stand-in (" + printer.model + ") on 127.0.0.1:" + port + " and :3318");
		Thread.currentThread().join();
	}

	/** Listens on 127.0.0.1; each connection is served on its own thread. Returns the port. */
	public int listen(int port) throws IOException {
		return accept(port, socket -> serve(socket.getInputStream(), socket.getOutputStream()));
	}

	public void listenConfiguration(int port) throws IOException {
		accept(port, socket -> configure(socket.getInputStream(), socket.getOutputStream()));
	}

	/** Serves a pair of streams on a daemon thread. */
	public Thread start(InputStream in, OutputStream out) {
		Thread thread = new Thread(() -> {
			try {
				serve(in, out);
			} catch (IOException e) {
				logLine("closed: " + e.getMessage());
			}
		}, "printer-stand-in");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public synchronized void close() throws IOException {
		for (ServerSocket server : servers) {
			server.close();
		}
		servers.clear();
	}

	/** Closes every open connection, as a printer that is switched off and on. */
	public synchronized void drop() throws IOException {
		for (Socket client : clients) {
			client.close();
		}
		clients.clear();
	}

	public synchronized String log() {
		return String.join("\n", log);
	}

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	public synchronized Set<String> nvKeys() {
		return new LinkedHashSet<>(nvKeys);
	}

	protected void logged(String line) {
	}

	private interface Session {
		void run(Socket socket) throws IOException;
	}

	private int accept(int port, Session session) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		synchronized (this) {
			servers.add(server);
		}
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					synchronized (this) {
						clients.add(socket);
					}
					Thread worker = new Thread(() -> {
						try (Socket s = socket) {
							session.run(s);
						} catch (IOException e) {
							logLine("closed: " + e.getMessage());
						} finally {
							synchronized (this) {
								clients.remove(socket);
							}
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "printer-stand-in-accept");
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private synchronized void logLine(String line) {
		log.add(line);
		logged(line);
	}

	/** Reads commands until the stream ends. */
	public void serve(InputStream input, OutputStream out) throws IOException {
		Reader in = new Reader(input);
		StringBuilder text = new StringBuilder();
		try {
			while (true) {
				int b = in.peek();
				if (b >= 0x20) {
					text.append((char) in.next());
					in.command.reset();
					continue;
				}
				if (text.length() > 0) {
					logLine("text: " + text);
					text.setLength(0);
				}
				command(in, out);
			}
		} catch (EOFException e) {
			if (text.length() > 0) {
				logLine("text: " + text);
			}
		}
	}

	private void command(Reader in, OutputStream out) throws IOException {
		int first = in.next();
		switch (first) {
		case 0x10: // DLE
			if (in.next() == 0x04) { // DLE EOT n: real-time status
				int n = in.next();
				in.logged("status " + n);
				reply(out, new byte[] { (byte) (0x12 | (n == 2 ? offlineStatus : n == 4 ? paperStatus : 0)) });
			} else { // DLE DC4 fn m t: drawer pulse
				in.take(3);
				in.logged("drawer pulse");
			}
			return;
		case 0x1B: // ESC
			escape(in, out);
			return;
		case 0x1D: // GS
			group(in, out);
			return;
		case 0x1C: // FS
			if (in.next() == 'p') { // FS p n m: print NV image n
				in.take(2);
			}
			in.logged(null);
			return;
		case 0x1F:
			unit(in, out);
			return;
		case 0x08:
			backspace(in, out);
			return;
		default: // LF, CR, FF, ACK and any other single byte
			in.logged(null);
		}
	}

	private void escape(Reader in, OutputStream out) throws IOException {
		int c = in.next();
		switch (c) {
		case 'W': // print area in page mode
			in.take(8);
			break;
		case '$':
			in.take(2);
			break;
		case 0x1D: { // the security code that leads each job: ESC GS m FS z n and k more bytes
			int m = in.next();
			in.take(2);
			int n = in.next();
			int t = n == 0 ? 0 : m % n;
			int k = t / 5 + t % 5;
			in.take(k < 10 ? 20 - k : k);
			in.logged("security code");
			return;
		}
		case 'M': { // card reader
			int fn = in.next();
			in.logged(null);
			if (fn == 'I') {
				reply(out, new byte[] { 0x37, (byte) 0x80, (byte) msrMode, 0 });
			} else if (fn == 'B') {
				reply(out, swipe());
			}
			return;
		}
		case '@': case 'i': case 'L': case 'S':
			break;
		default: // ESC a, !, t, R, =, -, J, T ...: one parameter byte
			in.take(1);
		}
		in.logged(null);
	}

	private void group(Reader in, OutputStream out) throws IOException {
		int c = in.next();
		switch (c) {
		case 'I': {
			int n = in.next();
			in.logged(null);
			if (n == 'C') {
				reply(out, zeroEnded(model.getBytes(StandardCharsets.US_ASCII)));
			} else if (n == 'D') {
				reply(out, zeroEnded(serialNumber.getBytes(StandardCharsets.US_ASCII)));
			} else if (n == 'b') {
				reply(out, new byte[] { 0x37, 0x45, (byte) powerLevel, 0 });
			}
			return;
		}
		case 'a': { // automatic status back
			int n = in.next();
			in.logged(null);
			if (n != 0) {
				reply(out, new byte[] { (byte) (0x10 | ((offlineStatus & 0x04) != 0 ? 0x20 : 0)),
						(byte) ((offlineStatus & 0x40) != 0 ? 0x20 : 0), (byte) ((paperStatus & 0x60) != 0 ? 0x0C : 0), 0x0F });
			}
			return;
		}
		case 'v': { // GS v 0 m xL xH yL yH: raster image
			byte[] h = in.take(6);
			int bytes = word(h, 2) * word(h, 4);
			in.take(bytes);
			in.logged("raster image " + word(h, 2) * 8 + "x" + word(h, 4) + " dots");
			return;
		}
		case 'k': { // GS k m n data: 1D barcode
			int m = in.next();
			int n = in.next();
			byte[] data = in.take(n);
			in.logged("barcode " + m + " " + new String(data, StandardCharsets.ISO_8859_1));
			return;
		}
		case '(':
			function(in, out);
			return;
		case '$':
			in.take(2);
			break;
		default: // GS !, B, H, f, h, w ...: one parameter byte
			in.take(1);
		}
		in.logged(null);
	}

	private void function(Reader in, OutputStream out) throws IOException {
		int kind = in.next();
		byte[] p = in.take(2);
		int length = word(p, 0);
		if (kind != 'L') { // GS ( k: 2D symbols and others
			byte[] body = in.take(length);
			if (body.length > 2 && body[1] == 'P') {
				in.logged("2D symbol " + (char) body[0] + " " + new String(body, 3, body.length - 3, StandardCharsets.ISO_8859_1));
			} else {
				in.logged(null);
			}
			return;
		}
		in.take(1); // m
		int fn = in.next();
		if (fn == 'C') { // define NV image: a kc1 kc2 b xL xH yL yH c, then the raster by its size
			byte[] h = in.take(9);
			in.take(((word(h, 4) + 7) / 8) * word(h, 6));
			String key = new String(h, 1, 2, StandardCharsets.ISO_8859_1);
			synchronized (this) {
				nvKeys.add(key);
			}
			in.logged("NV image " + key + " stored");
			return;
		}
		byte[] rest = in.take(length - 2);
		in.logged(null);
		if (fn == '@') { // the key list
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			list.write(new byte[] { '7', 'r', '@' });
			for (String key : nvKeys()) {
				list.write(key.getBytes(StandardCharsets.ISO_8859_1));
			}
			list.write(0);
			reply(out, list.toByteArray());
		} else if (fn == 'A') {
			synchronized (this) {
				nvKeys.clear();
			}
		} else if (fn == 'B') {
			synchronized (this) {
				nvKeys.remove(new String(rest, 0, 2, StandardCharsets.ISO_8859_1));
			}
		}
	}

	private void unit(Reader in, OutputStream out) throws IOException {
		int c = in.next();
		if (c == 0x1F) {
			if (in.next() == 'i') { // printer name
				in.take(1);
				in.logged(null);
				byte[] name = printerName.getBytes(StandardCharsets.ISO_8859_1);
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				answer.write(new byte[] { 0x37, 0x42, 0x64 });
				answer.write(name);
				answer.write(0);
				reply(out, answer.toByteArray());
			} else { // Bluetooth interface: authentication, mode, PIN CR, name CR
				in.take(2);
				in.until('\r');
				printerName = new String(in.until('\r'), StandardCharsets.ISO_8859_1).trim();
				in.logged("Bluetooth interface set, name " + printerName);
			}
			return;
		}
		int fn = in.next(); // 0x1F S fn: IC card
		if (fn == 0x15) {
			in.take(in.next());
			in.logged("APDU");
		} else {
			in.logged(null);
		}
		if (icSlot) {
			reply(out, fn == 0x15 ? ic(icResponse, true) : fn == 0x12 ? ic(icAtr, false) : fn == 0x17 ? ic(new byte[6], false) : ic(new byte[0], false));
		}
	}

	private void backspace(Reader in, OutputStream out) throws IOException {
		int c = in.next();
		if (c == 'C') { // 08 C R 00 0 0 0 0 wL wH hL hH, run-length rows, 08 C R FF 00
			byte[] h = in.take(10);
			int bytes = word(h, 6) / 8 * word(h, 8);
			for (int done = 0; done < bytes;) {
				int b = in.next();
				done += (b == 0 || b == 0xFF) ? in.next() : 1;
			}
			in.take(5);
			in.logged("run-length image " + word(h, 6) + "x" + word(h, 8) + " dots");
			return;
		}
		int d = in.next();
		if (c == 0x5E && d == '7') { // NV download of the first models: size, 'C', count, images
			byte[] h = in.take(6);
			for (int i = 0; i < (h[5] & 0xFF); i++) {
				byte[] image = in.take(6);
				in.take(((word(image, 1) + 7) / 8) * word(image, 3));
			}
			in.logged("NV images " + (h[5] & 0xFF) + " stored");
			return;
		}
		byte[] body = in.take(word(in.take(2), 0));
		in.logged(null);
		if (c == 'M' && body.length >= 2) { // MSR sentinels: '2' start, '3' end, '4' read; track
			int track = body[1] - '1';
			if (track < 0 || track > 2) {
				return;
			}
			String value = new String(body, 2, body.length - 2, StandardCharsets.ISO_8859_1);
			if (body[0] == '2' || body[0] == '3') {
				sentinels[track][body[0] - '2'] = value;
			} else if (body[0] == '4') {
				byte[] answer = Arrays.copyOf((new String(new char[] { 0x37, 0x81, (char) body[1] })
						+ sentinels[track][0] + '\u001f' + sentinels[track][1]).getBytes(StandardCharsets.ISO_8859_1), 16);
				reply(out, answer);
			}
		}
	}

	/** One swipe: STX, track option, '1', a header the library skips, the tracks, ETX CR LF. */
	private byte[] swipe() {
		String[] tracks = card;
		int which = (tracks[0] != null ? 1 : 0) | (tracks[1] != null ? 2 : 0) | (tracks[2] != null ? 4 : 0);
		char option = "?ABCDEF".charAt(new int[] { 0, 1, 2, 3, 4, 0, 5, 6 }[which]);
		StringBuilder frame = new StringBuilder().append('\u0002').append(option).append('1');
		frame.append(Integer.bitCount(which) == 1 ? "00" : "000");
		for (int i = 0, n = 0; i < 3; i++) {
			if (tracks[i] != null) {
				frame.append(n++ > 0 ? "\u001c" : "").append(tracks[i]);
			}
		}
		return frame.append("\u0003\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An IC answer: 0x02 0x80, the length (status and data), the status, the data. */
	private byte[] ic(byte[] data, boolean trailer) {
		byte[] answer = new byte[4 + data.length + (trailer ? 1 : 0)];
		answer[0] = 0x02;
		answer[1] = (byte) 0x80;
		answer[2] = (byte) (data.length + 1);
		answer[3] = (byte) icStatus;
		System.arraycopy(data, 0, answer, 4, data.length);
		if (trailer) {
			answer[answer.length - 1] = 0x03;
		}
		return answer;
	}

	/** Port 3318: a get request is answered with the settings, a set request stores them. */
	private void configure(InputStream in, OutputStream out) throws IOException {
		Reader reader = new Reader(in);
		String request = new String(reader.take(18), StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		if (request.equals("__[I_F]__[IF__GET]")) {
			reader.take(2);
			answer.write("__[I_F]__[IF__CUR]".getBytes(StandardCharsets.ISO_8859_1));
			synchronized (this) {
				answer.write(configuration);
			}
		} else if (request.equals("__[I_F]__[IF__SET]")) {
			byte[] values = reader.take(CONFIGURATION_SIZE);
			reader.take(2);
			synchronized (this) {
				System.arraycopy(values, 0, configuration, 0, values.length);
			}
			answer.write("__[I_F]__[IF__SUC]".getBytes(StandardCharsets.ISO_8859_1));
		} else {
			return;
		}
		logLine("configuration: " + request);
		int sum = checksum(answer.toByteArray());
		answer.write(sum & 0xFF);
		answer.write(sum >> 8);
		out.write(answer.toByteArray());
		out.flush();
	}

	/** One's complement of the 16-bit big-endian word sum, with its bytes swapped. */
	static int checksum(byte[] data) {
		long sum = 0;
		for (int i = 0; i < data.length; i += 2) {
			sum += ((data[i] & 0xFF) << 8) | (i + 1 < data.length ? data[i + 1] & 0xFF : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		int swapped = (int) (((sum & 0xFF) << 8) | (sum >> 8));
		return ~swapped & 0xFFFF;
	}

	private void reply(OutputStream out, byte[] answer) throws IOException {
		try {
			Thread.sleep(latency);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (out) {
			out.write(answer);
			out.flush();
		}
	}

	private static byte[] zeroEnded(byte[] bytes) {
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	private static int word(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	private static void put(byte[] to, int at, int size, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, to, at, Math.min(size, bytes.length));
	}

	/** Reads the stream byte by byte, keeping the bytes of the command being read. */
	private class Reader {
		private final InputStream in;
		private final ByteArrayOutputStream command = new ByteArrayOutputStream();
		private int peeked = -1;

		Reader(InputStream in) {
			this.in = in;
		}

		int peek() throws IOException {
			if (peeked < 0) {
				peeked = in.read();
				if (peeked < 0) {
					throw new EOFException();
				}
			}
			return peeked;
		}

		int next() throws IOException {
			int b = peek();
			peeked = -1;
			command.write(b);
			synchronized (PrinterStandIn.this) {
				received.write(b);
			}
			return b;
		}

		byte[] take(int n) throws IOException {
			byte[] bytes = new byte[Math.max(n, 0)];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) next();
			}
			return bytes;
		}

		byte[] until(char end) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = next(); b != end; b = next()) {
				bytes.write(b);
			}
			return bytes.toByteArray();
		}

		/** Logs the command read so far by its bytes (long ones by their first 16), with a note. */
		void logged(String note) {
			byte[] bytes = command.toByteArray();
			command.reset();
			StringBuilder line = new StringBuilder("command:");
			for (int i = 0; i < Math.min(bytes.length, 16); i++) {
				line.append(String.format(" %02x", bytes[i] & 0xFF));
			}
			if (bytes.length > 16) {
				line.append(" ... (").append(bytes.length).append(" bytes)");
			}
			logLine(note == null ? line.toString() : line + " [" + note + "]");
		}
	}
}
