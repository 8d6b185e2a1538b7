/*
 * Runs a receipt through the public BxlService calls in the order an app would, printing each
 * return code instead of asserting it, so every call runs even when Connect fails.
 */
package com.bixolon.android.library.example;

import com.bixolon.android.library.BxlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Prints a short receipt as an app would, over TCP to the printer at -Dprinter.host and
 * -Dprinter.port (127.0.0.1:9100 by default), then reads its status and model.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintExample {
	@Test
	public void printReceipt() {
		String host = System.getProperty("printer.host", "127.0.0.1");
		// Integer.getInteger falls back to 9100 when the property is absent or not a number.
		int port = Integer.getInteger("printer.port", 9100);
		BxlService printer = new BxlService();

		report("Connect", printer.Connect(host, port, 3000));
		report("PrintText title", printer.PrintText("RECEIPT\n", BxlService.BXL_ALIGNMENT_CENTER,
				BxlService.BXL_FT_BOLD, BxlService.BXL_TS_1WIDTH | BxlService.BXL_TS_1HEIGHT));
		report("PrintText line", printer.PrintText("Coffee           2.50\n", BxlService.BXL_ALIGNMENT_LEFT,
				BxlService.BXL_FT_DEFAULT, BxlService.BXL_TS_0WIDTH | BxlService.BXL_TS_0HEIGHT));
		byte[] code = "4006381333931".getBytes();
		// Thirteen digits are passed for EAN-13, with height 60, module width 2 and the text
		// placed below.
		report("PrintBarcode EAN13", printer.PrintBarcode(code, code.length, BxlService.BXL_BCS_EAN13, 60, 2,
				BxlService.BXL_ALIGNMENT_CENTER, BxlService.BXL_BC_TEXT_BELOW));
		byte[] url = "https://example.com/receipt/42".getBytes();
		report("PrintBarcode QR", printer.PrintBarcode(url, url.length, BxlService.BXL_BCS_QRCODE_MODEL2, 0, 4,
				BxlService.BXL_ALIGNMENT_CENTER, BxlService.BXL_BC_TEXT_NONE));
		// The relative path resolves against the working directory, so the run must start where
		// src/test/resources exists; NATIVE graphics mode gives Robolectric real bitmaps for
		// decoding the PNG.
		report("PrintImage", printer.PrintImage(new File("src/test/resources/logo.png").getAbsolutePath(),
				BxlService.BXL_WIDTH_NONE, BxlService.BXL_ALIGNMENT_CENTER, 50));
		report("LineFeed", printer.LineFeed(3));
		report("GetStatus", printer.GetStatus());
		report("GetPrinterModel", printer.GetPrinterModel());
		printer.Disconnect();
	}

	private static void report(String call, int result) {
		System.out.println(call + " -> " + result);
	}
}
