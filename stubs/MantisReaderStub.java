/*
 * MantisReaderStub - a stand-in for a Mantis II reader device, for trying and testing the server
 * (com.telrelia.drivers.readers.mantis2). It is NOT a reader implementation: it only gives the
 * replies the server's init, keep-alive, STARTTLS and firmware-upgrade code expects (see
 * MantisIIReaderSession / MantisIIReader), and once the server has initialised it, it passes
 * tag, GPS and "=,sdata," lines from stdin (or --input) to the server verbatim.
 *
 * Run (Java 17, JDK only):
 *   java stubs/MantisReaderStub.java [--port N] [--mode N] [--model S] [--version S]
 *       [--keystore FILE --storepass PW] [--input FILE]
 *       [--dial HOST:PORT --upconnid ID --upconnpwd PWD [--mac MAC]]
 *
 * Listen mode (default) accepts one connection at a time on loopback and prints "listening <port>".
 * Dial mode connects to the server's up-connection port, answers the session key with
 * "<upconnid>,<mac>,<response>", then behaves as in listen mode; it redials after a close.
 * Every received line is printed to stdout as "recv <line>".
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MantisReaderStub {
	private static final String[] OPTIONS = { "port", "mode", "model", "version", "keystore", "storepass",
			"input", "dial", "upconnid", "upconnpwd", "mac" };
	private static final long REDIAL_DELAY = 5000;
	private static Map<String,String> opts = new HashMap<String,String>();
	private static SSLContext ssl;	// null unless --keystore given
	private static long startupSecs = System.currentTimeMillis() / 1000;

	// Shared between the connection thread and the input thread; guarded by lock
	private static final Object lock = new Object();
	private static final ArrayDeque<String> pending = new ArrayDeque<String>();	// Input lines not sent yet
	private static OutputStream out;	// Current connection output, null while none (or during TLS switch)
	private static boolean ready;	// True once the server has finished init on this connection

	public static void main(String[] args) throws Exception {
		opts.put("port", "6500");
		opts.put("mode", "433");
		opts.put("model", "M200");
		opts.put("version", "2.46R");
		opts.put("mac", "00:00:00:00:00:00");
		for (int i = 0; i < args.length; i++) {
			String name = args[i].startsWith("--") ? args[i].substring(2) : "";
			if (!Arrays.asList(OPTIONS).contains(name) || (i + 1 >= args.length))
				usage("bad option: " + args[i]);
			opts.put(name, args[++i]);
		}
		if (opts.containsKey("keystore")) {
			if (!opts.containsKey("storepass"))
				usage("--keystore needs --storepass");
			char[] pw = opts.get("storepass").toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(opts.get("keystore")), pw);	// JKS or PKCS12
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		Thread t = new Thread(MantisReaderStub::readInput, "input");
		t.setDaemon(true);
		t.start();
		if (opts.containsKey("dial")) {
			if (!opts.containsKey("upconnid") || !opts.containsKey("upconnpwd"))
				usage("--dial needs --upconnid and --upconnpwd");
			dialLoop();
		}
		else {
			ServerSocket ss = new ServerSocket(Integer.parseInt(opts.get("port")), 1, InetAddress.getLoopbackAddress());
			System.out.println("listening " + ss.getLocalPort());
			while (true) {
				Socket s = ss.accept();
				serve(s, s.getInputStream());
			}
		}
	}

	private static void usage(String msg) {
		System.err.println(msg);
		System.err.println("usage: java stubs/MantisReaderStub.java [--port N] [--mode N] [--model S] [--version S]\n"
				+ "    [--keystore FILE --storepass PW] [--input FILE]\n"
				+ "    [--dial HOST:PORT --upconnid ID --upconnpwd PWD [--mac MAC]]");
		System.exit(2);
	}

	/**
	 * Up-connection: dial the server, answer its session key, then serve; redial after a close.
	 */
	private static void dialLoop() throws InterruptedException {
		String hp = opts.get("dial");
		int idx = hp.lastIndexOf(':');
		if (idx < 0)
			usage("--dial needs HOST:PORT");
		String host = hp.substring(0, idx);
		int port = Integer.parseInt(hp.substring(idx + 1));
		while (true) {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port));
				System.out.println("dialed " + hp);
				InputStream in = s.getInputStream();
				String key = readLine(in);
				while ((key != null) && key.isEmpty())
					key = readLine(in);
				if (key == null) {
					s.close();
				}
				else {
					System.out.println("recv " + key);
					int sesskey = (int)Long.parseLong(key.trim(), 16);
					String rsp = opts.get("upconnid") + "," + opts.get("mac") + "," + authResponse(sesskey, opts.get("upconnpwd"));
					s.getOutputStream().write((rsp + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					System.out.println("sent " + rsp);
					serve(s, in);
				}
			} catch (IOException | NumberFormatException x) {
				System.out.println("dial failed: " + x);
			}
			Thread.sleep(REDIAL_DELAY);
		}
	}

	/**
	 * Response to the session key, as MantisIIReader.checkUpConnectionAuth checks it.
	 */
	static String authResponse(int sesskey, String pwd) {
		int h = sesskey;
		for (int i = 0; i < pwd.length(); i++) {
			h = Integer.rotateRight(h, 3) ^ pwd.charAt(i);
		}
		return Long.toHexString(h & 0xFFFFFFFFL);
	}

	/**
	 * Serve one connection until it closes.
	 */
	private static void serve(Socket s, InputStream in) {
		boolean modeSet = false;	// Saw "M,<mode>" (mode != 0); the next "M" ends init
		System.out.println("connected " + s.getRemoteSocketAddress());
		try {
			synchronized (lock) {
				out = s.getOutputStream();
				ready = false;
			}
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty())
					continue;
				System.out.println("recv " + (line.length() > 100 ? line.substring(0, 80) + "... (" + line.length() + " chars)" : line));
				if (line.equals("M")) {
					send("=,M," + opts.get("mode"));
					if (modeSet) {
						modeSet = false;
						synchronized (lock) {
							ready = true;
						}
						System.out.println("initialised");
						flushPending();
					}
				}
				else if (line.startsWith("M,")) {	// Mode set: no reply
					modeSet = !line.equals("M,0");
					if (!modeSet) {
						synchronized (lock) {
							ready = false;
						}
					}
				}
				else if (line.equals("V")) {
					send("V," + opts.get("model") + "," + opts.get("version") + ",1");
				}
				else if (line.equals(":ver")) {
					send(verLine());
				}
				else if (line.equals("!rdrstatus")) {
					send("readerstatus:startuptime=" + startupSecs);
				}
				else if (line.equals("DD")) {
					send("DD,95,95,0,0,10,5000");
				}
				else if (line.startsWith("STARTTLS")) {
					if (ssl == null) {
						send("E,2");
					}
					else {
						synchronized (lock) {
							write("=,STARTTLS,READY");
							out = null;	// Nothing else goes out in clear text
						}
						SSLSocket t = (SSLSocket)ssl.getSocketFactory().createSocket(s, s.getInetAddress().getHostAddress(), s.getPort(), true);
						t.setUseClientMode(false);
						t.startHandshake();
						System.out.println("tls started " + t.getSession().getProtocol());
						s = t;
						in = t.getInputStream();
						synchronized (lock) {
							out = t.getOutputStream();
						}
					}
				}
				else if (line.equals(":fw,done")) {
					send("=,fw,done");
				}
				else if (line.startsWith(":fw,")) {
					send("=,fw,ok");
				}
				// Everything else (":login", "G,...", ":ser", ":toser", "!softwareupgrade", "!<base64>", "!", ...): no reply
			}
		} catch (IOException x) {
			System.out.println("connection error: " + x);
		} finally {
			synchronized (lock) {
				out = null;
				ready = false;
			}
			try {
				s.close();
			} catch (IOException x) {
			}
			System.out.println("disconnected");
		}
	}

	/**
	 * ":ver" reply: field 3 = family (version suffix, "R" if none), field 5 = full version.
	 */
	private static String verLine() {
		String v = opts.get("version");
		int i = 0;
		while ((i < v.length()) && ("0123456789.".indexOf(v.charAt(i)) >= 0))
			i++;
		String num = v.substring(0, i);
		String fam = (i < v.length()) ? v.substring(i) : "R";
		if (num.indexOf('.') == num.lastIndexOf('.'))	// Fewer than two dots: add a third part
			num = num + ".0";
		return "VER," + opts.get("model") + "," + v + "," + fam + ",0," + num;
	}

	/**
	 * Read one line ended by \r or \n; null at end of stream. Unbuffered so that no bytes are
	 * taken from the stream before a switch to TLS.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if ((c == '\r') || (c == '\n'))
				return sb.toString();
			sb.append((char)c);
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	private static void send(String line) throws IOException {
		synchronized (lock) {
			write(line);
		}
	}

	// Caller holds lock
	private static void write(String line) throws IOException {
		if (out != null) {
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	/**
	 * Send queued input lines if the connection is initialised; lines stay queued otherwise.
	 */
	private static void flushPending() {
		synchronized (lock) {
			while (ready && (out != null) && !pending.isEmpty()) {
				try {
					write(pending.peek());
				} catch (IOException x) {
					return;	// Connection thread will notice the close
				}
				System.out.println("sent " + pending.poll());
			}
		}
	}

	/**
	 * Input thread: queue each line of stdin (or --input file) and send it when possible.
	 */
	private static void readInput() {
		try {
			BufferedReader br = opts.containsKey("input") ? new BufferedReader(new FileReader(opts.get("input")))
					: new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				synchronized (lock) {
					pending.add(line);
				}
				flushPending();
			}
		} catch (IOException x) {
			System.out.println("input error: " + x);
		}
	}
}
