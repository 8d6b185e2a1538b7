package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class CardTest extends PrinterTestBase {
	private static final String T1 = "%B4000123412341234^STAND/IN^2812?";
	private static final String T2 = ";4000123412341234=2812?";
	private static final String T3 = ";011234567890123445=724724100000000000030300?";

	/**
	 * Any n other than 1 or 2 reads track 3; trim() drops whitespace around the bytes, and null
	 * means the service holds nothing for that track.
	 */
	private String track(int n) {
		byte[] data = n == 1 ? service.MsrTrack1() : n == 2 ? service.MsrTrack2() : service.MsrTrack3();
		return data == null ? null : new String(data).trim();
	}

	/** Swipes the card and waits for the first of its tracks to arrive, or the time out. */
	private void swipe(String[] card, int firstTrack, long timeout) {
		// One entry per track, null for a track the card lacks.
		printer.card = card;
		assertEquals(0, service.MsrGetData());
		String[] data = new String[1];
		// The lambda writes each read into data[0], since it can only capture an effectively final
		// local; if the timeout passes with no track, nothing is asserted, which the overlong-card
		// case below relies on.
		if (waitFor(timeout, () -> (data[0] = track(firstTrack)) != null)) {
			assertEquals(card[firstTrack - 1], data[0]);
		}
	}

	@Test
	public void msrReadsASwipeAndCancels() {
		assertEquals(0, connect());
		// Arms the reader before the swipe; both stripe tests do this first.
		assertEquals(0, service.MsrReady());
		swipe(new String[] { T1, T2, null }, 1, 5000);
		// Track 2 of the same swipe is still there after track 1 was taken by swipe().
		assertEquals(T2, track(2));
		assertNull(track(3));
		assertNull(track(1)); // each swipe is handed out once
		// Cancelling must reach the printer as exactly these three bytes.
		assertEquals(0, service.MsrCancel());
		assertReceived(new byte[] { 0x1b, 0x4d, 0x63 });
	}

	@Test
	public void swipeOptionsAToFAndAnOverlongTrack() {
		assertEquals(0, connect());
		assertEquals(0, service.MsrReady());
		// Six cards covering which of the three tracks are present.
		String[][] cards = { { T1, null, null }, { null, T2, null }, { T1, T2, null }, { null, null, T3 },
				{ null, T2, T3 }, { T1, T2, T3 } };
		for (String[] card : cards) {
			// The first present track decides what swipe() waits for: { null, T2, T3 } gives 2.
			int first = card[0] != null ? 1 : card[1] != null ? 2 : 3;
			swipe(card, first, 5000);
			// Every later track must match too, including null for an absent one.
			for (int n = first + 1; n <= 3; n++) {
				assertEquals(card[n - 1], track(n));
			}
		}
		// A 201-character track 2 between two valid tracks.
		char[] tooLong = new char[201];
		Arrays.fill(tooLong, '7');
		// A shorter timeout, as no track is expected to arrive.
		swipe(new String[] { T1, new String(tooLong), T3 }, 1, 1500);
		// The whole swipe is dropped, not only the overlong track.
		assertNull(track(1));
		assertNull(track(2));
		assertNull(track(3));
	}

	@Test
	public void readerSecurityCommands() {
		assertEquals(0, connect());
		// The PIN digits go out as their ASCII bytes; a two-digit PIN is refused with 201.
		assertEquals(0, service.RegisterPin("1234"));
		assertReceived("1234".getBytes());
		assertEquals(201, service.RegisterPin("12"));
		// Key and second string are sent one after the other as ASCII text; a four-character key
		// is refused with 201.
		assertEquals(0, service.InitializeDukptKey("0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000"));
		assertReceived("0123456789ABCDEFFEDCBA9876543210FFFF9876543210E00000".getBytes());
		assertEquals(201, service.InitializeDukptKey("0123", "FFFF9876543210E00000"));

		// Setting a sentinel sends this frame, and the getter then returns the stored value.
		assertEquals(0, service.SetStartSentinel(2, "#"));
		assertReceived(new byte[] { 8, 0x4d, 0x53, 3, 0, 0x32, 0x32, '#' });
		assertEquals("#", service.GetStartSentinel(2));
		assertEquals(0, service.SetEndSentinel(2, "!"));
		assertEquals("!", service.GetEndSentinel(2));
		// Track 4 is refused, as is an 11-character end sentinel.
		assertEquals(201, service.SetStartSentinel(4, "#"));
		assertEquals(201, service.SetEndSentinel(1, "12345678901"));
	}

	@Test
	public void icCardPowersOnExchangesApduAndPowersOff() {
		printer.model = "SPP-R200";
		// answers that come while write() pauses still count
		printer.latency = 0;
		assertEquals(0, connect());
		// Keeps the link open across calls, since the IC exchange spans several.
		service.SetConnection(true);
		byte[] atr = new byte[16];
		int[] atrLength = new int[1];
		// IcOn fills atr and writes its length into atrLength[0], so the copy trims the unused
		// tail of the 16-byte buffer.
		assertEquals(0, service.IcOn(atr, atrLength));
		assertArrayEquals(printer.icAtr, Arrays.copyOf(atr, atrLength[0]));
		assertEquals(0, service.IcGetStatus(new byte[6]));

		byte[] apdu = { 0x00, (byte) 0xa4, 0x04, 0x00, 0x00 };
		byte[] answer = new byte[32];
		// Holds the capacity on the way in and the answer length on the way out.
		int[] answerLength = { answer.length };
		assertEquals(0, service.IcApdu(apdu, apdu.length, answer, answerLength));
		assertArrayEquals(printer.icResponse, Arrays.copyOf(answer, answerLength[0]));
		// The APDU follows a four-byte header whose last byte is its length, 5 here.
		assertReceived(new byte[] { 0x1f, 0x53, 0x15, 5, 0x00, (byte) 0xa4, 0x04, 0x00, 0x00 });
		// the capacity is checked against the whole framed answer
		int[] tooSmall = { 3 };
		// Too small a capacity returns 102 and sets the length to 0.
		assertEquals(102, service.IcApdu(apdu, apdu.length, answer, tooSmall));
		assertEquals(0, tooSmall[0]);
		assertEquals(0, service.IcOff());
		assertReceived(new byte[] { 0x1f, 0x53, 0x11 });

		// no answer within the polling window is a read error
		printer.icSlot = false;
		assertEquals(403, service.IcOn(atr, atrLength));
		assertEquals(403, service.IcGetStatus(new byte[6]));
	}

	@Test
	public void directioSendsRawBytesAndChecksCapacity() {
		assertEquals(0, connect());
		byte[] answer = new byte[8];
		int[] length = { answer.length };
		assertEquals(0, service.Directio(new byte[] { 0x10, 0x04, 0x02 }, 3, answer, length));
		assertEquals(1, length[0]);
		assertEquals(0x12, answer[0]);
		// For this request a capacity of 4 is refused with 102.
		int[] tooSmall = { 4 };
		assertEquals(102, service.Directio(new byte[] { 0x1d, 0x49, 0x43 }, 3, answer, tooSmall));
		// A null request is refused with 201.
		assertEquals(201, service.Directio(null, 3, answer, new int[] { 8 }));
	}

	@Test
	public void cardReaderAndIcSlotRefuseEachOther() {
		printer.model = "SPP-R200";
		assertEquals(0, connect());
		byte[] buffer = new byte[16];
		int[] length = { 16 };
		assertEquals(0, service.MsrReady()); // 604
		// While the reader is armed, every IC call and Directio return 103, and IcApdu zeroes the
		// length it was given.
		assertEquals(103, service.IcOn(buffer, new int[1]));
		assertEquals(103, service.IcGetStatus(buffer));
		assertEquals(103, service.IcApdu(buffer, 5, buffer, length));
		assertEquals(0, length[0]);
		assertEquals(103, service.Directio(buffer, 3, buffer, new int[] { 16 }));
		// MsrCancel frees the link for the IC slot.
		assertEquals(0, service.MsrCancel());

		service.SetConnection(true);
		// With the IC card powered, the stripe calls and Directio return 103 in turn.
		assertEquals(0, service.IcOn(buffer, new int[1])); // 605
		assertEquals(103, service.MsrReady());
		assertEquals(103, service.MsrCancel());
		assertEquals(103, service.Directio(buffer, 3, buffer, new int[] { 16 }));
		service.SetConnection(true); // MsrCancel let go of the link, and IcOff checks the status first
		assertEquals(0, service.IcOff());
		// After IcOff, Directio works again.
		assertEquals(0, service.Directio(new byte[] { 0x10, 0x04, 0x04 }, 3, buffer, new int[] { 16 }));
	}
}
