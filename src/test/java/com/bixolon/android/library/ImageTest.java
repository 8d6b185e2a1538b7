package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
	private static final String LOGO = new File("src/test/resources/logo.png").getAbsolutePath();
	private static final byte[] BLOCK_END = { 0x08, 0x43, 0x52, (byte) 0xff, 0x00 };

	@Test
	public void imageProcessorRunLengthEncodesAFile() throws Exception {
		byte[] data = new ImageProcessor().printImage(LOGO, -2, 0, 50, 3100);
		// one block: 64 dots wide, 32 rows, then its end marker
		assertArrayEquals(new byte[] { 0x08, 0x43, 0x52, 0, 0, 0, 0, 0, 64, 0, 32, 0 }, Arrays.copyOf(data, 12));
		assertArrayEquals(BLOCK_END, Arrays.copyOfRange(data, data.length - 5, data.length));
		// the eight white rows above the box and the white start of the next row make one run
		assertArrayEquals(new byte[] { 0x00, 65 }, Arrays.copyOfRange(data, 12, 14));

		// the same box on a transparent ground, saved with its alpha channel, prints the same: transparent is white
		Bitmap alpha = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		new Canvas(alpha).drawRect(8, 8, 56, 24, new Paint());
		File file = File.createTempFile("alpha", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			alpha.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertArrayEquals(data, new ImageProcessor().printImage(file.getPath(), -2, 0, 50, 3100));
	}

	@Test
	public void bxlBitmapConvertsToOneBitRows() {
		Bitmap logo = BitmapFactory.decodeFile(LOGO);
		assertEquals(16, BxlBitmap.getBitmapHeight(logo, 32));
		byte[] rows = BxlBitmap.bitmap2printerData(logo, 64, 50);
		assertEquals(8 * 32, rows.length);
		assertArrayEquals(new byte[8], Arrays.copyOfRange(rows, 0, 8));
		byte f = (byte) 0xff;
		assertArrayEquals(new byte[] { 0, f, f, f, f, f, f, 0 }, Arrays.copyOfRange(rows, 16 * 8, 17 * 8));
	}

	@Test
	public void runLengthEncodingCapsRunsAt255AndSplitsAt246Rows() {
		byte[] out = new byte[4096];
		assertEquals(21, ImageProcessor.runLengthEncoding(new byte[300], 300, 1, out));
		assertArrayEquals(new byte[] { 0x00, (byte) 255, 0x00, 45 }, Arrays.copyOfRange(out, 12, 16));

		assertEquals(38, ImageProcessor.runLengthEncoding(new byte[300], 1, 300, out));
		assertEquals((byte) 246, out[10]);
		assertArrayEquals(new byte[] { 0x00, (byte) 246 }, Arrays.copyOfRange(out, 12, 14));
		assertArrayEquals(BLOCK_END, Arrays.copyOfRange(out, 14, 19));
		assertEquals(54, out[29]);
		assertArrayEquals(new byte[] { 0x00, 54 }, Arrays.copyOfRange(out, 31, 33));
	}
}
