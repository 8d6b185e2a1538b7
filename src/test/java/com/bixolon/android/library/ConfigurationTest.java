package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ConfigurationTest extends PrinterTestBase {

	@Test
	public void getAndSetConfigurationOverPort3318() throws Exception {
		printer.listenConfiguration(3318);
		assertEquals(0, connect());
		String[] values = new String[2];
		assertEquals(0, service.GetConfiguration(values));
		assertArrayEquals(new String[] { "StandInPrinter", "standin" }, values);
		// the request ends in its checksum, low byte first
		assertReceived(new byte[] { '_', '_', '[', 'I', '_', 'F', ']', '_', '_', '[', 'I', 'F', '_', '_', 'G', 'E', 'T', ']',
				(byte) 0xe5, 0x0d });

		assertEquals(0, service.SetConfiguration(new String[] { "Kitchen", "cafe-wifi" }));
		assertEquals(0, service.GetConfiguration(values));
		assertArrayEquals(new String[] { "Kitchen", "cafe-wifi" }, values);
		assertEquals(201, service.SetConfiguration(new String[] { "only a name" }));
	}

	@Test
	public void lateOrCutShortRepliesAreReadErrors() throws Exception {
		assertEquals(0, connect());
		try (ServerSocket configuration = new ServerSocket(3318, 50, InetAddress.getLoopbackAddress())) {
			// a whole reply that comes after the one-second wait
			answer(configuration, 1500, 18 + 1024);
			assertEquals(403, service.GetConfiguration(new String[2]));
			// a reply that ends after its header
			answer(configuration, 0, 18);
			assertEquals(403, service.GetConfiguration(new String[2]));
		}
	}

	/** Answers the next request on the socket, after the delay, with the first bytes of a current-settings reply. */
	private static void answer(ServerSocket server, long delay, int length) {
		Thread peer = new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[20]);
				sleep(delay);
				byte[] reply = Arrays.copyOf("__[I_F]__[IF__CUR]".getBytes(), length);
				socket.getOutputStream().write(reply);
			} catch (IOException e) {
				// the library closed the link first
			}
		});
		peer.setDaemon(true);
		peer.start();
	}

	@Test
	public void thermalModelsHaveNoNetworkSettings() {
		printer.model = "SRP-350";
		assertEquals(0, connect());
		assertEquals(103, service.GetConfiguration(new String[2]));
		assertEquals(103, service.SetConfiguration(new String[] { "a", "b" }));
	}
}
