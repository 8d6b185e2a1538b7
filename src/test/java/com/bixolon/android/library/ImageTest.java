package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

		// a full-width image of 3000 rows in one-dot stripes: each byte 0xAA goes out as it is, in 13 blocks
		Bitmap stripes = Bitmap.createBitmap(512, 3000, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(stripes);
		canvas.drawColor(Color.WHITE);
		for (int x = 0; x < 512; x += 2) {
			canvas.drawRect(x, 0, x + 1, 3000, new Paint());
		}
		File tall = File.createTempFile("stripes", ".png");
		tall.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(tall)) {
			stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		data = new ImageProcessor().printImage(tall.getPath(), -2, 0, 0, 3100);
		assertEquals(64 * 3000 + 13 * (12 + 5), data.length);
		assertEquals((byte) 0xaa, data[12]);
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

		// error diffusion: 7/16 of 100 to the right keeps 80 below the middle
		byte[] pair = gray(100, 80);
		BxlBitmap.makeDiffusionImageData(pair, 2, 1, 1);
		assertEquals(0, pair[4]);
		// the second column passes 3/16 of its error down to the first
		byte[] square = gray(255, 100, 120, 0);
		BxlBitmap.makeDiffusionImageData(square, 2, 2, 1);
		assertEquals(f, square[8]);
	}

	private static byte[] gray(int... values) {
		byte[] rgba = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			Arrays.fill(rgba, i * 4, i * 4 + 3, (byte) values[i]);
			rgba[i * 4 + 3] = (byte) 0xff;
		}
		return rgba;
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
