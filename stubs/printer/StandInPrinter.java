/*
 * Stand-in for an ESC/POS receipt printer (a device, which this project does not rebuild). It
 * listens on 127.0.0.1, appends every byte it receives to a printout file except the real-time
 * status requests DLE EOT n, which it answers from its state (no answer while its power is off),
 * and opens its drawer on ESC p. Lines on its standard input change the state: cover open,
 * cover close, paper end, paper near, paper ok, offline, online, power off, power on,
 * drawer close.
 *
 *     java stubs/printer/StandInPrinter.java <port> <printout file>
 *
 * Serial, USB and parallel ports reach it through a pseudo-terminal bridged to its TCP port:
 *     socat pty,raw,echo=0,link=<path> tcp:127.0.0.1:<port>
 */
package printer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter {

	private final ServerSocket server;
	private final FileOutputStream printout;
	private final Thread acceptor;
	private boolean coverOpen, paperEnd, paperNear, offline, powerOff, drawerOpen;

	public static void main(String[] args) throws IOException, InterruptedException {
		StandInPrinter printer = new StandInPrinter(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in printer on 127.0.0.1:" + printer.getPort() + ", printout in " + args[1]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			printer.command(line.trim());
		}
		// Without standard input it goes on serving until it is stopped.
		Thread.sleep(Long.MAX_VALUE);
	}

	public StandInPrinter(int port, File printoutFile) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		printout = new FileOutputStream(printoutFile, true);
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						Thread connection = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
						connection.setDaemon(true);
						connection.start();
					}
				} catch (IOException closed) {
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Returns once the port is free again: the accepting thread does the final close. */
	public void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
		printout.close();
	}

	/** Changes the state as one line of standard input says. */
	public synchronized void command(String line) {
		if (line.equals("cover open")) {
			coverOpen = true;
		} else if (line.equals("cover close")) {
			coverOpen = false;
		} else if (line.equals("paper end")) {
			paperEnd = true;
		} else if (line.equals("paper near")) {
			paperNear = true;
		} else if (line.equals("paper ok")) {
			paperEnd = paperNear = false;
		} else if (line.equals("offline")) {
			offline = true;
		} else if (line.equals("online")) {
			offline = false;
		} else if (line.equals("power off")) {
			powerOff = true;
		} else if (line.equals("power on")) {
			powerOff = false;
		} else if (line.equals("drawer close")) {
			drawerOpen = false;
		} else if (line.length() > 0) {
			System.out.println("Unknown command: " + line);
		}
	}

	public synchronized boolean isDrawerOpen() {
		return drawerOpen;
	}

	/** The one-byte answer to DLE EOT n, or -1 for none. Bits 1 and 4 are always set. */
	private synchronized int status(int n) {
		if (powerOff) {
			return -1;
		}
		switch (n) {
		case 1:
			return 0x12 | (drawerOpen ? 0x04 : 0) | (offline ? 0x08 : 0);
		case 2:
			return 0x12 | (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0);
		case 4:
			return 0x12 | (paperNear ? 0x0c : 0) | (paperEnd ? 0x60 : 0);
		default:
			return 0x12;
		}
	}

	private void serve(Socket socket) {
		// matched counts the bytes of DLE EOT seen so far; last is the last byte printed.
		int matched = 0, last = -1;
		byte[] buffer = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int count;
			while ((count = in.read(buffer)) > 0) {
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				for (int i = 0; i < count; i++) {
					int b = buffer[i] & 0xff;
					if (matched == 2) {
						matched = 0;
						int answer = status(b);
						if (answer >= 0) {
							out.write(answer);
							out.flush();
						}
						continue;
					}
					if (matched == 1 && b != 0x04) {
						printed.write(0x10);
						last = 0x10;
						matched = 0;
					}
					if ((matched == 0 && b == 0x10) || (matched == 1 && b == 0x04)) {
						matched++;
						continue;
					}
					if (last == 0x1b && b == 'p') {
						synchronized (this) {
							drawerOpen = true;
						}
					}
					printed.write(b);
					last = b;
				}
				synchronized (printout) {
					printed.writeTo(printout);
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
