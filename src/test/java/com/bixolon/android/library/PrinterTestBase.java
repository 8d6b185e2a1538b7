package com.bixolon.android.library;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/** Waits until the stand-in has received these bytes in a row. */
	protected void assertReceived(byte... bytes) {
		long end = System.currentTimeMillis() + 5000;
		while (Collections.indexOfSubList(list(printer.received()), list(bytes)) < 0) {
			if (System.currentTimeMillis() > end) {
				fail("stand-in did not receive " + list(bytes) + ":\n" + printer.log());
			}
			sleep(20);
		}
	}

	private static List<Byte> list(byte[] bytes) {
		List<Byte> list = new ArrayList<>();
		for (byte b : bytes) {
			list.add(b);
		}
		return list;
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
