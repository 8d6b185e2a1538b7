/*
 * Checks BxlService's argument rules and its static status-back decoder, asserting only return
 * codes and the Handler messages they post. JUnit builds a new instance for each test, so each
 * test works on its own unconnected service.
 */
package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Checks that refuse a call before anything is sent, so no printer is needed. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final BxlService service = new BxlService();

	/**
	 * Passes the byte count as the length; for these ASCII inputs it equals the string length.
	 */
	private int barcode(String data, int symbology, int height, int width, int alignment, int textPosition) {
		return service.PrintBarcode(data.getBytes(), data.length(), symbology, height, width, alignment, textPosition);
	}

	@Test
	public void oneDimensionalBarcodesCheckLengthAndCharacters() {
		// Each pair is a symbology and data it must reject with 301, by length or by character,
		// e.g. 101 with ten digits or with a trailing letter.
		String[][] refused = { { "101", "1234567890" }, { "101", "1234567890A" }, { "102", "12345678901" },
				{ "103", "12345678901" }, { "105", "123456" }, { "107", "abc" }, { "108", "123" },
				{ "109", "1234" }, { "111", "A" } };
		for (String[] c : refused) {
			assertEquals(c[0] + " " + c[1], 301, barcode(c[1], Integer.parseInt(c[0]), 50, 2, 0, 0));
		}
		// Symbology 112 is answered with 103, not the data-rule code 301.
		assertEquals(103, barcode("123", 112, 50, 2, 0, 0));
	}

	@Test
	public void barcodeLayoutIsChecked() {
		// Each call breaks one argument and keeps the rest valid: height 0 and 256, width 7 and 0,
		// alignment 3, text position 3.
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 0, 2, 0, 0));
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 256, 2, 0, 0));
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 50, 7, 0, 0));
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 50, 0, 0, 0));
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 50, 2, 3, 0));
		assertEquals(201, barcode("ABC", BxlService.BXL_BCS_Code39, 50, 2, 0, 3));
	}

	@Test
	public void textLayoutRanges() {
		assertEquals(201, service.PrintText("x", 3, 0, 0));
		assertEquals(201, service.PrintText("x", 0, 16, 0));
		assertEquals(201, service.PrintText("x", 0, 0, 8));
		assertEquals(201, service.PrintText("x", 0, 0, 0x78));
	}

	@Test
	public void characterSetRanges() {
		// 19 is accepted and 20 refused; CheckSetCharacterSet is then expected to give 0, and
		// BXL_CS_USER once that set is chosen.
		assertEquals(0, service.SetCharacterSet(19));
		assertEquals(201, service.SetCharacterSet(20));
		assertEquals(0, service.CheckSetCharacterSet());
		assertEquals(201, service.SetCharacterSet(32));
		assertEquals(201, service.SetCharacterSet(42));
		assertEquals(0, service.SetCharacterSet(BxlService.BXL_CS_USER));
		assertEquals(BxlService.BXL_CS_USER, service.CheckSetCharacterSet());
		assertEquals(0, service.SetInterCharacterSet(BxlService.BXL_ICS_KOREA));
		assertEquals(201, service.SetInterCharacterSet(14));
		assertEquals(0, service.CheckSetInterCharacterSet());
	}

	@Test
	public void writeWithoutALinkIs402() {
		assertEquals(402, service.write(new byte[] { 0x0a }));
	}

	@Test
	public void statusBackBitsBecomeHandlerMessages() {
		List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
		// The three bytes post seven messages in this order, delivered only when the main looper
		// is idled.
		assertTrue(BxlService.transmitLastStatusBack(new byte[] { 0x24, 0x2c, 0x0f }, handler, null));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(608, 601, 609, 610, 606, 611, 612), messages);

		messages.clear();
		assertTrue(BxlService.transmitLastStatusBack(new byte[] { 0x10, 0x00, 0x00 }, handler, null));
		// This frame makes the call return false; together with the previous frame it posts only
		// 607, and a null frame returns true.
		assertFalse(BxlService.transmitLastStatusBack(new byte[] { 0x11, 0x10, 0x01 }, handler, null));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(607), messages);
		assertTrue(BxlService.transmitLastStatusBack(null, handler, null));
	}
}
