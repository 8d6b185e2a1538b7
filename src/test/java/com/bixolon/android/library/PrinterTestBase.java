package com.bixolon.android.library;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.PrinterStandIn;

/** A BxlService and the printer stand-in it talks to over TCP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
	protected PrinterStandIn printer;
	protected BxlService service;
	protected int port;

	@Before
	public void startPrinter() throws IOException {
		printer = new PrinterStandIn();
		port = printer.listen(0);
		service = new BxlService();
		service.setnWaitTimeforDisconnect(0);
	}

	@After
	public void stopPrinter() throws IOException {
		service.Disconnect();
		printer.close();
		BxlService.iMsrReadMode = 1;
	}

	protected int connect() {
		return service.Connect("127.0.0.1", port, 3000);
	}

	/** Waits until the stand-in has logged the fragment, and returns its log. */
	protected String await(String fragment) {
		long end = System.currentTimeMillis() + 5000;
		while (!printer.log().contains(fragment) && System.currentTimeMillis() < end) {
			sleep(20);
		}
		String log = printer.log();
		assertTrue("stand-in log lacks <" + fragment + ">:\n" + log, log.contains(fragment));
		return log;
	}

	/** True when the stand-in received these bytes in a row. */
	protected boolean received(byte... bytes) {
		byte[] all = printer.received();
		for (int i = 0; i + bytes.length <= all.length; i++) {
			int j = 0;
			while (j < bytes.length && all[i + j] == bytes[j]) {
				j++;
			}
			if (j == bytes.length) {
				return true;
			}
		}
		return false;
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
