package com.bixolon.android.library;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	/** Polls the condition every 20 ms for up to timeout ms; true once it holds. */
	protected static boolean waitFor(long timeout, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
		}
		return true;
	}

	/** Waits until the stand-in has logged the fragment, and returns its log. */
	protected String await(String fragment) {
		if (!waitFor(5000, () -> printer.log().contains(fragment))) {
			fail("stand-in log lacks <" + fragment + ">:\n" + printer.log());
		}
		return printer.log();
	}

	/** Waits until the stand-in has received these bytes in a row. */
	protected void assertReceived(byte... bytes) {
		if (!waitFor(5000, () -> Collections.indexOfSubList(list(printer.received()), list(bytes)) >= 0)) {
			fail("stand-in did not receive " + list(bytes) + ":\n" + printer.log());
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
