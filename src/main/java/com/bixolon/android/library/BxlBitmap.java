/*
 * Converts an Android Bitmap into 1-bit printer raster bytes, with bitmap2printerData driving the
 * whole path. The image is scaled to the requested width keeping its aspect ratio, flattened onto
 * white as RGB565, and expanded to four bytes per pixel (red, green, blue, 0xff). It is then
 * turned to gray in place, error-diffused in place, and packed row by row into bits where 1 marks
 * a printed dot. Every intermediate step shares that row-major four-byte layout, indexed 4*(x +
 * width*y), so the steps must run in this order with the same width and height. makeMonoImageData
 * is a separate packer that emits 24-dot column bands with their own command bytes instead of
 * plain rows.
 */
package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class BxlBitmap {
	private static final String TAG = "BXLBITMAP";

	// RGB565 word: RRRRR GGGGGG BBBBB
	private static int extractRed(int word) {
		// Masks the top five bits (11-15) but shifts right by only 8, which leaves them already
		// multiplied by 8; adding 4 centres the result, so 0xF800 gives 248 + 4 = 252 and red 0
		// gives 4.
		int CONVERT_BITS = 8;
		int COMPENSATE_BITS = 4;
		int BIT_MASK = (1 << 5) - 1;
		int BIT_SHIFT = 11;
		BIT_MASK <<= BIT_SHIFT;
		word = (word & BIT_MASK) >> CONVERT_BITS;
		word += COMPENSATE_BITS;
		return word;
	}

	private static int extractGreen(int word) {
		// The six green bits (5-10) shifted right by 3 come out multiplied by 4; adding 2 gives a
		// range of 2 to 63*4+2 = 254.
		int CONVERT_BITS = 3;
		int COMPENSATE_BITS = 2;
		int BIT_MASK = (1 << 6) - 1;
		int BIT_SHIFT = 5;
		BIT_MASK <<= BIT_SHIFT;
		word = (word & BIT_MASK) >> CONVERT_BITS;
		word += COMPENSATE_BITS;
		return word;
	}

	private static int extractBlue(int word) {
		// Blue is the low five bits shifted left by 3 plus 4, giving 4 to 252.
		int CONVERT_BITS = 3;
		int COMPENSATE_BITS = 4;
		int BIT_MASK = (1 << 5) - 1;
		BIT_MASK <<= 0;
		word = (word & BIT_MASK) << CONVERT_BITS;
		word += COMPENSATE_BITS;
		return word;
	}

	private static int word(byte high, byte low) {
		// Masking each byte with 0xFF stops sign extension, so a negative byte cannot set bits
		// above the 16-bit word.
		return (high & 0xFF) << Byte.SIZE | (low & 0xFF);
	}

	/**
	 * Returns the height the bitmap gets when scaled to the given width,
	 * keeping its aspect ratio.
	 * */
	public static int getBitmapHeight(Bitmap bitmap, int width) {
		int widthOfImage = bitmap.getWidth();
		int heightOfImage = bitmap.getHeight();
		double scale = 1;

		scale = (double)width / (double)widthOfImage;

		// The fraction is truncated; an 800x600 bitmap at width 384 has scale 0.48 and height 288.
		return (int)(scale * heightOfImage);
	}
	
	public static byte[] bitmap2printerData(Bitmap bitmap,int width,int level){
		
		int height = getBitmapHeight(bitmap, width);
		// A level of 10000 or more acts as a flag: it is subtracted, and the image is diffused to
		// two levels after histogram equalisation, so 10050 means threshold 50 with
		// auto-levelling; otherwise it is diffused to four gray levels before thresholding.
		boolean doAutoLevel = false;
		int depth = 2;
		if(level >= 10000){
			level -= 10000;
			depth = 1;
			doAutoLevel = true;
		}
		byte[] prnData = bitmap2Bytes(bitmap, width, height);		
		
		convertToGray(prnData, width, height, doAutoLevel);

		makeDiffusionImageData(prnData, width, height, depth);

		// Passing false leaves out the command header, so the result is only the packed rows.
		prnData = makeMonoGsvData(prnData, width, height, level, false);
		
		return prnData;
		
	}

	private static byte[] bitmap2Bytes(Bitmap bitmap,int width, int height){
		// Drawing the scaled copy onto a white-filled RGB565 bitmap makes transparent areas white
		// and each pixel exactly two bytes, matching the buffer sized at width*height*2 below.
		Bitmap scaledImage1 = Bitmap.createScaledBitmap(bitmap, width, height, true);
		Bitmap scaledImage = Bitmap.createBitmap(scaledImage1.getWidth(), scaledImage1.getHeight(), Bitmap.Config.RGB_565);
		Paint ditherPaint = new Paint();
		ditherPaint.setDither(false);
		Paint whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		Canvas canvas = new Canvas();
		canvas.setBitmap(scaledImage);
		canvas.drawRect(0.0F, 0.0F, width, height, whitePaint);
		canvas.drawBitmap(scaledImage1, 0.0F, 0.0F, ditherPaint);
		// Comparing hash codes keeps the caller's bitmap from being recycled when scaling hands
		// back the same object.
		if (scaledImage1.hashCode() != bitmap.hashCode()) {
			scaledImage1.recycle();
			scaledImage1 = null;
		}
		TextLog.log.o("Support", "source image has alpha channel. ( converted to RGB565: 16bit )");

		ByteBuffer dataRgb = ByteBuffer.allocate(width * height * 2);
		scaledImage.copyPixelsToBuffer(dataRgb);
		TextLog.log.o(TAG, "scaledImage " + scaledImage.getConfig());
		if (bitmap.hashCode() != scaledImage.hashCode()) {
			scaledImage.recycle();
			scaledImage = null;
		}
		dataRgb.position(0);
		int dsize = dataRgb.remaining();
		byte[] prnData = byteBuffer2Bytes(dataRgb, dsize, width, height);
		dataRgb.clear();
		dataRgb = null;
		TextLog.log.o(TAG, "prnDataSize " + prnData.length + "["
				+ (width * height * 4) + "]");
		return prnData;
	}
	
	public static byte[] byteBuffer2Bytes(ByteBuffer src, int size, int width,
			int height) {
		int idx = 0;
		byte[] bytes = new byte[width * height * 4];// RGBA
		int red, green, blue;
		// Each pass reads two bytes with absolute indices, taking the byte at the odd offset as
		// the high half, and writes four, so the result has twice as many bytes as size.
		for (int i = 0; i < size; i += 2) {

			int wd = word(src.get(i + 1), src.get(i));

			red = extractRed(wd);
			green = extractGreen(wd);
			blue = extractBlue(wd);

			bytes[idx++] = (byte) red;
			bytes[idx++] = (byte) green;
			bytes[idx++] = (byte) blue;
			bytes[idx++] = (byte) 0xff;
		}
		return bytes;

	}


	
	public static void convertToGray(byte[] ptr, int width, int height, boolean doAutoLevel) {

		int[] colorHistogram = new int[256];

		TextLog.log.o(TAG, "start to make GRAY SCALE with Auto Leveling");
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < width; w++) {
				int idx = 4 * (w + width * h);

				int red = byte2Int(ptr[idx]);
				int green = byte2Int(ptr[idx + 1]);
				int blue = byte2Int(ptr[idx + 2]);
				// These luminance weights sum to 1.0, so the result stays within 0..255; only the
				// three colour bytes are overwritten and alpha is kept.
				int leveled = (int)(0.2125 * red + 0.7154 * green + 0.0721 * blue);
				ptr[idx] = (byte) leveled;
				ptr[idx + 1] = ptr[idx];
				ptr[idx + 2] = ptr[idx];

				colorHistogram[leveled & 0xff]++;
			}
		}

		if (doAutoLevel) {
			float coefficient = (float)(255.0 / (width * height));
			// The running sum makes each entry count the pixels at or below that gray, and scaling
			// by 255/(width*height) spreads the grays over the full range: if 40 of 100 pixels are
			// at or below 90, gray 90 becomes round(40*2.55) = 102.
			for (int i = 1; i < 256; i++) {
				colorHistogram[i] += colorHistogram[i - 1];
			}

			for (int h = 0; h < height; h++) {
				for (int w = 0; w < width; w++) {
					int idx = 4 * (w + width * h);

					int gray_level = ptr[idx] & 0xff;
					int gray_auto= (byte) Math.round(colorHistogram[gray_level] * coefficient);
					ptr[idx] = gray_auto > 255 ? (byte) 255 : (byte) gray_auto;
					ptr[idx + 1] = ptr[idx];
					ptr[idx + 2] = ptr[idx];
				}
			}
		}
	}

	public static int getNearest(int val, int depth) {
		int revVal = 0;
		switch (depth) {
		case 1: // 2 divide
			// For depth 2, 100/64 = 1 gives 96 and 255 gives 3*64+32 = 224; unknown depths fall
			// back to the two-level rule.
			revVal = (val < 128 ? 0 : 255);
			break;
		case 2: // 4 divide
			revVal = ((byte) (val / 64)) * 64 + 32;
			break;
		case 3: // 8 divide
			revVal = ((byte) (val / 32)) * 32 + 16;
			break;
		default:
			revVal = (val < 128 ? 0 : 255);
			break;
		}
		return revVal;
	}

	/**
	 * ptr - gray scaled image depth - 1 : 2 levels ( only 0 or 255 ), 2 :
	 * 4 levels ( 32, 96, 160, 224 ), 3 : 8 levels ( 32 * i + 16 )
	 * */
	public static void makeDiffusionImageData(byte[] ptr, int width, int height, int depth) {
		int nearest = 0, quant = 0;
		// With z fixed at 0, diffusion reads and spreads error on the red byte only, which works
		// because convertToGray made all three colour bytes equal.
		int z = 0;
		TextLog.log.o(TAG, "make_diffusion_image_data: " + depth);
		for (int h = 0; h < height; h++) {
			for (int w = 0; w < width; w++) {
				int idx = 4 * (w + width * h) + z;
				int val = byte2Int(ptr[idx]);

				nearest = getNearest(val, depth);

				// The error is signed: at depth 1, 100 maps to 0 with error 100 and the right
				// neighbour gains 43.75, while 200 maps to 255 with error -55 and darkens its
				// neighbours; only pixels not yet visited receive error.
				quant = val - nearest;
				// new color
				ptr[idx] = ((byte) nearest);

				// next pixel ====================
				if (w + 1 < width) { // right
					// Error weights are 0.4375 right, 0.1875 bottom-left, 0.3125 below and 0.0625
					// bottom-right; each neighbour is clamped to 0..255 before it is stored back
					// as a byte.
					double temp = byte2Int(ptr[4 * (w + 1 + width * h) + z])
							+ (0.4375 * quant);

					if (temp < 0.0) {
						ptr[4 * (w + 1 + width * h) + z] = 0;
					} else if (temp >= 0.0 && temp < 255.0) {
						ptr[4 * (w + 1 + width * h) + z] = (byte) Math
								.round(temp);
					} else {
						ptr[4 * (w + 1 + width * h) + z] = (byte) 0xff;
					}

				}
				if (h + 1 < height && w - 1 >= 0) { // bottom left
					double temp = byte2Int(ptr[4 * (w - 1 + width * (h + 1)) + z])
							+ (0.1875 * quant);

					if (temp < 0.0) {
						ptr[4 * (w - 1 + width * (h + 1)) + z] = 0;
					} else if (temp >= 0.0 && temp < 255.0) {
						ptr[4 * (w - 1 + width * (h + 1)) + z] = (byte) Math
								.round(temp);
					} else {
						ptr[4 * (w - 1 + width * (h + 1)) + z] = (byte) 0xff;
					}

				}
				if (h + 1 < height) { // bottom
					double temp = byte2Int(ptr[4 * (w + width * (h + 1)) + z])
							+ (0.3125 * quant);

					if (temp < 0.0) {
						ptr[4 * (w + width * (h + 1)) + z] = 0;
					} else if (temp >= 0.0 && temp < 255.0) {
						ptr[4 * (w + width * (h + 1)) + z] = (byte) Math.round(temp);
					} else {
						ptr[4 * (w + width * (h + 1)) + z] = (byte) 0xff;
					}

				}
				if (h + 1 < height && w + 1 < width) { // bottom right
					double temp = byte2Int(ptr[4 * (w + 1 + width * (h + 1)) + z])
							+ (0.0625 * quant);

					if (temp < 0.0) {
						ptr[4 * (w + 1 + width * (h + 1)) + z] = 0;
					} else if (temp >= 0.0 && temp < 255.0) {
						ptr[4 * (w + 1 + width * (h + 1)) + z] = (byte) Math
								.round(temp);
					} else {
						ptr[4 * (w + 1 + width * (h + 1)) + z] = (byte) 0xff;
					}

				}

				// After the neighbours are updated, the chosen level is copied to all three colour
				// bytes so later packing sees matching values.
				ptr[4 * (w + width * h) + z] = (byte) nearest;
				ptr[4 * (w + width * h) + 1] = (byte) nearest;
				ptr[4 * (w + width * h) + 2] = (byte) nearest;
			}
		}

	}

	private static byte getMonoDot(byte red, byte green, byte blue, int level) {
		// The cutoff is an integer percent of 255, and a dot stays blank only when all three
		// channels exceed it; at level 50 the cutoff is 127, so gray 127 prints.
		int value = (255 * level) / 100;

		if (byte2Int(red) > value && byte2Int(green) > value && byte2Int(blue) > value) {
			return 0;
		}
		return 1;

	}

	public static byte[] makeMonoImageData(byte[] ptr, int width,int height, int level) {
		int h, w;
		// Rows go in bands of 24 and a partial last band still costs a full band; each band has 5
		// header bytes, 3 bytes per column and 3 feed bytes, so width 384 and height 50 give 3 *
		// (5 + 1152 + 3) = 3480 bytes.
		int heightH = height / 24;
		int heightL = (height % 24 != 0 ? 1 : 0);

		int size = (5 + (width * 3) + 3) * (heightH + heightL);

		byte[] data = new byte[size];

		int idx = 0;
		byte[] cols = new byte[24];
		for (h = 0; h < height; h += 24) {
			data[idx++] = 0x1B; // esc
			data[idx++] = 0x2A; // ! m=33 : 24 dot double density
			data[idx++] = 33;

			// The width is written low byte first.
			data[idx++] = (byte) (width % 256);
			data[idx++] = (byte) (width / 256);

			for (w = 0; w < width; w++) {

				// 24 dots
				for (int i = 0; i < 24; i++) {
					if (h + i < height) {
						int ptrIdx = width * 4 * (h + i) + w * 4;

						// make 24-bit. 0 or 1
						cols[i] = getMonoDot(ptr[ptrIdx], ptr[ptrIdx + 1], ptr[ptrIdx + 2], level);
					} else {
						// Rows past the bottom of the image are left unprinted.
						cols[i] = 0x00;
					}
				}

				// Each column's 24 dots go into three bytes, with the topmost dot of each group of
				// eight in the most significant bit.
				for (int i = 0; i < (24 / 8); i++) {
					int val = 0;
					if (cols[0 + i * 8] == 1) {
						val |= 0x1 << 7;
					}
					if (cols[1 + i * 8] == 1) {
						val |= 0x1 << 6;
					}
					if (cols[2 + i * 8] == 1) {
						val |= 0x1 << 5;
					}
					if (cols[3 + i * 8] == 1) {
						val |= 0x1 << 4;
					}
					if (cols[4 + i * 8] == 1) {
						val |= 0x1 << 3;
					}
					if (cols[5 + i * 8] == 1) {
						val |= 0x1 << 2;
					}
					if (cols[6 + i * 8] == 1) {
						val |= 0x1 << 1;
					}
					if (cols[7 + i * 8] == 1) {
						val |= 0x1;
					}
					data[idx++] = (byte) val;
				}
			}
			data[idx++] = 0x1B; // ESC
			data[idx++] = 0x4A; // J n=24
			data[idx++] = 24;
		}

		cols = null;
		return data;
	}

	public static String log(int n) {
		String s = "", s2 = "";
		// Pads the binary text with zeros to 32 digits and splits it into eight 4-digit groups,
		// each followed by a space; 5 gives seven groups of 0000 and then 0101. For 0 the padded
		// text has 33 digits and the last one is dropped.
		for (int i = 0; i < Integer.numberOfLeadingZeros(n); i++) {
			s += "0";
		}
		s += Integer.toBinaryString(n);
		for (int i = 0; i < 32; i += 4) {
			s2 += s.substring(i, i + 4) + " ";
		}
		return s2;
	}

	static int byte2Int(byte n) {
		return n & 0xFF;
	}

	public static int bytesOfWidth(int width) {
		// Rounds up to whole bytes: width 10 needs 2 bytes and 384 needs 48.
		int widthH = width / 8;
		int widthL = (width % 8 != 0 ? 1 : 0);

		return widthH + widthL;
	}

	public static byte[] makeMonoGsvData(byte[] ptr, int width, int height, int level, boolean hasCmd) {
		int STYLE_BIT_SIZE = 1;

		byte[] data = null;

		int widthByteSize = bytesOfWidth(width);

		int size = widthByteSize * height;

		// The header takes eight bytes, the last four holding the bytes per row and the height,
		// each low byte first; row data then starts at index 8.
		if (hasCmd) {
			size += 4 * 2;
		}

		TextLog.log.o(TAG, "makeMonoGsvData[" + ptr.length + "]:" + size);

		data = new byte[size];

		int idx = 0;

		int bufIndex = idx;

		if (hasCmd) {
			data[0] = 29;
			data[1] = 118;
			data[2] = 48;
			data[3] = 0;
			data[4] = (byte) (widthByteSize % 256);
			data[5] = (byte) (widthByteSize / 256);
			data[6] = (byte) (height % 256);
			data[7] = (byte) (height / 256);

			bufIndex = 8;
		}

		for (int h = 0; h < height; h++) {

			int offset = 0;

			for (int w = 0; w < width; w++) {
				int ptrLoc = 4 * (w + width * h);

				int red = byte2Int(ptr[ptrLoc]);
				int green = byte2Int(ptr[ptrLoc + 1]);
				int blue = byte2Int(ptr[ptrLoc + 2]);

				int bin = 0;

				// A pixel prints when any channel is below this percent of 255, and every pixel
				// prints at level 0; at level 50 the cutoff is 127, so diffused grays 32 and 96
				// print while 160 and 224 do not.
				int temp = (int)(255 * level / 100.0);
				if (level == 0 || (red < temp || green < temp || blue < temp)) {
					bin = 1;
				}

				// The leftmost pixel of each group of eight takes bit 7, so with width 10 pixel 9
				// lands in bit 6 of the row's second byte.
				bin = bin << STYLE_BIT_SIZE * (7 - w % 8);

				// The array starts zeroed and each bit is set at most once, so the addition acts
				// as a bitwise OR.
				data[bufIndex] = (byte) ((byte2Int(data[bufIndex])) + bin);

				// adjust buf index
				if (offset == 7) {
					bufIndex++;
					offset = 0;
				} else {
					offset++;
				}
			}
			// a row ending in a partly filled byte still takes the whole byte
			if (offset != 0) {
				bufIndex++;
			}
		}

		return data;
	}
}
