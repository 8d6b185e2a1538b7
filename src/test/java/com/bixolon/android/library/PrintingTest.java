package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Native graphics lets Bitmap, Canvas and PNG decoding work on real pixels, which the raster and
 * run-length checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest extends PrinterTestBase {
	/**
	 * Resolved from the working directory, so tests must run from the module root.
	 */
	private static final String LOGO = new File("src/test/resources/logo.png").getAbsolutePath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printTextSendsModesThenEncodedText() {
		assertEquals(0, connect());
		assertEquals(0, service.PrintText("Café\n", 0, 0, 0));
		// Cp437 by default: é is 0x82
		assertReceived(new byte[] { 'C', 'a', 'f', (byte) 0x82, 0x0a });

		assertEquals(0, service.SetCharacterSet(BxlService.BXL_CS_PC866));
		assertEquals(0, service.SetInterCharacterSet(BxlService.BXL_ICS_UK));
		assertEquals(0, service.PrintText("Да\n", BxlService.BXL_ALIGNMENT_RIGHT,
				BxlService.BXL_FT_BOLD | BxlService.BXL_FT_UNDERLINE | BxlService.BXL_FT_REVERSE,
				BxlService.BXL_TS_1WIDTH | BxlService.BXL_TS_1HEIGHT));
		// ESC ! bold+underline, GS B on, ESC t 0x11, ESC R 3, ESC a 2, GS ! 0x11, then "Да" in Cp866
		assertReceived(new byte[] { 0x1b, 0x21, (byte) 0x88, 0x1d, 0x42, 0x01, 0x1b, 0x74, 0x11, 0x1b, 0x52, 0x03,
				0x1b, 0x61, 0x02, 0x1d, 0x21, 0x11, (byte) 0x84, (byte) 0xa0, 0x0a });
		await("security code");
	}

	@Test
	public void printEscTextTurnsEscapeSequencesIntoCommands() {
		assertEquals(0, connect());
		assertEquals(0, service.PrintEscText("\u001b|cA\u001b|bCBold\u001b|3lF".getBytes()));
		// centre, bold before the first letter, three line feeds, then the base settings again
		assertReceived(new byte[] { 0x1b, 0x61, 0x01, 0x1b, 0x21, 0x08, 'B', 'o', 'l', 'd', 0x0a, 0x0a, 0x0a,
				0x1b, 0x3d, 0x01 });
		// a malformed sequence goes out as plain bytes
		assertEquals(0, service.PrintEscText("\u001b|5!".getBytes()));
		assertReceived("\u001b|5!".getBytes());
		// an unknown feed at the very end is dropped
		assertEquals(0, service.PrintEscText("end\u001b|2aF".getBytes()));
		await("text: end");
	}

	@Test
	public void printBarcodeSends1DAnd2DSymbols() {
		assertEquals(0, connect());
		byte[] code39 = "ABC-123".getBytes();
		// Height 80 and width 3 come back as the last bytes of their commands, and the symbol
		// command carries the data length 7 before the data.
		assertEquals(0, service.PrintBarcode(code39, code39.length, BxlService.BXL_BCS_Code39, 80, 3,
				BxlService.BXL_ALIGNMENT_CENTER, BxlService.BXL_BC_TEXT_BELOW));
		assertReceived(new byte[] { 0x1b, 0x61, 0x01, 0x1d, 0x48, 0x02, 0x1d, 0x66, 0x01, 0x1d, 0x68, 80,
				0x1d, 0x77, 3, 0x1d, 0x6b, 69, 7, 'A', 'B', 'C', '-', '1', '2', '3' });

		// Code128 without a code set gets "{A" and a length raised by 2; with one it is sent as is
		byte[] plain = "AB12".getBytes();
		assertEquals(0, service.PrintBarcode(plain, plain.length, BxlService.BXL_BCS_Code128, 50, 2, 0, 0));
		assertReceived(new byte[] { 0x1d, 0x6b, 73, 6, '{', 'A', 'A', 'B', '1', '2' });
		byte[] withSet = "{B12".getBytes();
		assertEquals(0, service.PrintBarcode(withSet, withSet.length, BxlService.BXL_BCS_Code128, 50, 2, 0, 0));
		assertReceived(new byte[] { 0x1d, 0x6b, 73, 4, '{', 'B', '1', '2' });

		// the store length counts the data and cn, fn, m: 300 bytes give pL 0x2f, pH 0x01
		byte[] qr = new byte[300];
		Arrays.fill(qr, (byte) 'q');
		// Worked out: 300 data bytes plus 3 give 303, that is 0x012f, sent low byte first; the
		// module size given as 12 goes out as 0x08.
		assertEquals(0, service.PrintBarcode(qr, qr.length, BxlService.BXL_BCS_QRCODE_MODEL2, 0, 12, 0, 0));
		assertReceived(new byte[] { 0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
				0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08, 0x1d, 0x28, 0x6b, 0x2f, 0x01, 0x31, 0x50, 0x30, 'q' });
		byte[] pdf = "PDF".getBytes();
		// PDF417 stores 3 data bytes plus 3 as length 6, and the sequence ends with the
		// print-symbol command.
		assertEquals(0, service.PrintBarcode(pdf, pdf.length, BxlService.BXL_BCS_PDF417, 0, 5, 0, 0));
		assertReceived(new byte[] { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x43, 0x03, 0x1d, 0x28, 0x6b, 0x03, 0x00,
				0x30, 0x44, 0x03, 0x1d, 0x28, 0x6b, 0x06, 0x00, 0x30, 0x50, 0x30, 'P', 'D', 'F',
				0x1d, 0x28, 0x6b, 0x03, 0x00, 0x30, 0x51, 0x30 });
		await("2D symbol 0 PDF");
	}

	@Test
	public void printImageFromFileSendsRasterRows() {
		assertEquals(0, connect());
		// BXL_WIDTH_NONE keeps the logo at its own 64x32 dots.
		assertEquals(0, service.PrintImage(LOGO, BxlService.BXL_WIDTH_NONE, BxlService.BXL_ALIGNMENT_CENTER, 50));
		await("raster image 64x32 dots");
		// a row through the black box: 8 white dots, 48 black, 8 white
		assertReceived(new byte[] { 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00 });
		// A width of 0 is refused with 201, as is a file that does not exist.
		assertEquals(201, service.PrintImage(LOGO, 0, 0, 50));
		assertEquals(201, service.PrintImage(folder.getRoot() + "/missing.png", -1, 0, 50));
	}

	@Test
	public void printBitmapRunLengthEncodesOnThermalModels() {
		printer.model = "SRP-350";
		assertEquals(0, connect());
		// Keeps the link open across the image calls that follow.
		service.SetConnection(true);
		Bitmap bitmap = Bitmap.createBitmap(48, 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		// A black band over rows 10 to 19; at 48 dots each row is 6 bytes.
		canvas.drawRect(0, 10, 48, 20, black);
		assertEquals(0, service.printImage(bitmap, -2, 0, 50));
		await("run-length image 48x30 dots");
		// ten white rows (60 bytes) as one run, then ten black rows as one run
		assertReceived(new byte[] { 0x00, 60, (byte) 0xff, 60 });

		// 3000 full-width rows in one-dot stripes, whose bytes are neither 0x00 nor 0xff, go out in blocks of 246 rows
		Bitmap stripes = Bitmap.createBitmap(512, 3000, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(stripes);
		canvas.drawColor(Color.WHITE);
		for (int x = 0; x < 512; x += 2) {
			canvas.drawRect(x, 0, x + 1, 3000, black);
		}
		// 3000 rows make 12 blocks of 246, which is 2952, and a last block of 48, whose log line
		// is the one awaited.
		assertEquals(0, service.printImage(stripes, -2, 0, 50));
		await("run-length image 512x48 dots");
	}

	@Test
	public void printDownloadedImageFetchesThenPrints() throws Exception {
		// Loopback only, on a free port chosen by the system.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] png = Files.readAllBytes(new File(LOGO).toPath());
		server.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png);
			}
		});
		server.start();
		try {
			assertEquals(0, connect());
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// The file is saved in the folder under the name from the URL, then printed.
			assertEquals(0, service.PrintDownloadedImage(url + "/logo.png", folder.getRoot().getPath(), -2, 0, 50));
			await("raster image 64x32 dots");
			assertTrue(new File(folder.getRoot(), "logo.png").exists());
			// No handler serves /none.png, so the server answers with an error status and the call
			// returns 501.
			assertEquals(501, service.PrintDownloadedImage(url + "/none.png", folder.getRoot().getPath(), -2, 0, 50));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void paperAndDrawerCommands() {
		// A thermal model, on which the cutter and the drawer are accepted.
		printer.model = "SRP-350";
		assertEquals(0, connect());
		service.SetConnection(true);
		assertEquals(0, service.LineFeed(2));
		assertEquals(0, service.LineFeed(1, true));
		assertEquals(0, service.FormFeed(1));
		assertEquals(0, service.CutPartially());
		assertEquals(0, service.InitializePrinter());
		assertEquals(0, service.KickOutDrawer(BxlService.PULSE_PIN5));
		// the partial cut follows the feed once the model is known
		assertReceived(new byte[] { 0x0a, 0x0a, 0x0a, 0x1d, 0x49, 0x43, 0x1b, 0x69, 0x0c, 0x1b, 0x69, 0x1b, 0x40,
				0x10, 0x14, 0x01, 0x01, 0x38 });
		await("drawer pulse");

		// the cutter and the drawer belong to the thermal models only
		printer.model = "SPP-R200II";
		BxlService mobile = new BxlService();
		assertEquals(0, mobile.Connect("127.0.0.1", port, 3000));
		assertEquals(103, mobile.CutPartially());
		assertEquals(103, mobile.KickOutDrawer(BxlService.PULSE_PIN2));
	}

	@Test
	public void pageModeCommands() {
		assertEquals(0, connect());
		service.SetConnection(true);
		// The print area is refused with 103 until page mode is selected, and the direction is
		// refused again once standard mode is back.
		assertEquals(103, service.SetPrintArea(0, 0, 384, 200));
		assertEquals(0, service.SelectPageMode());
		assertEquals(0, service.SetPrintArea(0, 0, 384, 200));
		assertEquals(0, service.SelectPrintDirection(BxlService.BXL_PD_BOTTOM_TO_TOP));
		assertEquals(0, service.SetAbsoluteVirticalPrintPosition(300));
		assertEquals(0, service.SelectStandardMode());
		assertEquals(103, service.SelectPrintDirection(BxlService.BXL_PD_LEFT_TO_RIGHT));
		// Sizes go low byte first: 384 is 0x0180, 200 is 0x00c8, and the position 300 is 0x012c.
		assertReceived(new byte[] { 0x1b, 0x4c, 0x1b, 0x57, 0, 0, 0, 0, (byte) 0x80, 0x01, (byte) 0xc8, 0x00,
				0x1b, 0x54, 0x01, 0x1d, 0x24, 0x2c, 0x01, 0x1b, 0x53 });
	}

	@Test
	public void nvImagesAreStoredPrintedAndRemoved() {
		printer.model = "SPP-R400";
		assertEquals(0, connect());
		// Key 7 is stored, so storing it again is refused with 201.
		assertEquals(0, service.DownloadNVImage(new String[] { LOGO }, new byte[] { 7 }));
		await("NV image 07 stored");
		assertEquals(201, service.DownloadNVImage(new String[] { LOGO }, new byte[] { 7 }));
		// each key is checked against every stored one, however many there are
		assertEquals(201, service.DownloadNVImage(new String[] { LOGO, LOGO }, new byte[] { 9, 7 }));
		// Two new keys in one call are accepted.
		assertEquals(0, service.DownloadNVImage(new String[] { LOGO, LOGO }, new byte[] { 5, 6 }));
		await("NV image 06 stored");
		assertEquals(0, service.PrintNVImage(7));
		assertEquals(0, service.PrintFsNvImage(1));
		// PrintFsNvImage refuses 0 with 201.
		assertEquals(201, service.PrintFsNvImage(0));
		// Key 7 travels as the two characters '0' and '7'.
		assertReceived(new byte[] { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, '0', '7', 1, 1, 0x1c, 0x70, 1, 0 });

		printer.model = "SRP-352";
		// A thermal model prints every stored image in one call; key 06 appears in the log.
		BxlService thermal = new BxlService();
		assertEquals(0, thermal.Connect("127.0.0.1", port, 3000));
		assertEquals(0, thermal.PrintAllNVImage());
		await("06");
		assertEquals(0, service.RemoveNVImage(7));
		assertFalse(printer.nvKeys().contains("07"));
		assertEquals(0, service.DownloadNVImage(new String[] { LOGO }, new byte[] { 8 }));
		assertEquals(0, service.RemoveAllNVImage());
		await("1d 28 4c 05 00 30 41 43 4c 52");
		assertTrue(printer.nvKeys().isEmpty());

		// A model the library does not list is refused with 103.
		printer.model = "SRP-999";
		BxlService unlisted = new BxlService();
		assertEquals(0, unlisted.Connect("127.0.0.1", port, 3000));
		assertEquals(103, unlisted.RemoveAllNVImage());
	}
}
