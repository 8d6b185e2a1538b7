/*
 * Turns an image file into run-length encoded raster data for a printer. printImage decodes the
 * file as RGB_565, scales it to fit the printer width with its aspect ratio kept, and turns each
 * pixel into one bit (1 prints), with rows padded to whole bytes. runLengthEncoding then splits
 * those rows into blocks of at most 246 rows, each with a header, an encoded body and an end
 * marker, using getCodeCount to measure runs of 0x00 and 0xFF bytes.
 */
package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import java.nio.ByteBuffer;

public class ImageProcessor {
	
    /**
     * Counts bytes from currPos that equal code, stopping at the first other byte, at dataLength
     * or at 255 so the count fits one byte; e.g. 00 00 00 05 with code 0 from position 0 gives 3,
     * and a differing first byte gives 0.
     */
    static int getCodeCount(byte[] data, byte code, int currPos, int dataLength) {
    	
    	int countCode = 0;
		
		for (int i = currPos; i < dataLength; i++) {
			if (data[i] == code) {
				countCode++;
				if (countCode == 255) {
					break;
				}
			} else {
				break;
			}
		}
		
		return countCode;
    }

	// data는 monochrome data (byteWidth x dataHeight).
	// Each block of at most 246 rows gets a header with width and height,
	// the run-length encoded rows (runs of 0x00 and 0xFF) and an end marker.
	 static int runLengthEncoding(byte[] data, int byteWidth, int dataHeight, byte[] encodedData) {
    	
    	// Returns how many bytes were written to encodedData, which the caller sizes for the worst
    	// case. Example: byteWidth 2 and one row 00 00 give a 12-byte header (width 16 as 10 00,
    	// height 1 as 01 00), the body 00 02 and the 5-byte end marker, 19 bytes in all.
    	int encodeDataStartPos = 0;
    	int colorCount = 0;
		final byte zeroColorCode = 0;
		final byte oneColorCode = -1; // 0xFF
		int currPos = 0;
		int processedSize = 0;
		
		// Block height in rows; a 500-row image becomes blocks of 246, 246 and 8 rows.
		int writeDataBlockOffset = 246;
		
		while (dataHeight > 0) {
			
			if (dataHeight > writeDataBlockOffset) {
				
				encodedData[encodeDataStartPos++] = 0x8;
				encodedData[encodeDataStartPos++] = 0x43;
				encodedData[encodeDataStartPos++] = 0x52;
				encodedData[encodeDataStartPos++] = zeroColorCode;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = (byte) ((byteWidth * 8) % 256);
				encodedData[encodeDataStartPos++] = (byte) ((byteWidth * 8) / 256);
				encodedData[encodeDataStartPos++] = (byte) (writeDataBlockOffset % 256);
				encodedData[encodeDataStartPos++] = (byte) (writeDataBlockOffset / 256);
				
				// currPos marks the end of this block in data, so getCodeCount never lets a run
				// cross into the next block.
				currPos += byteWidth * writeDataBlockOffset;
				int i;
				for (i = 0; i < (byteWidth * writeDataBlockOffset); i++) {
					// A 0x00 or 0xFF byte becomes a code and count pair and the loop skips the
					// rest of its run; other bytes are copied as they are, so in the body a 0x00
					// or 0xFF always starts a pair.
					if (data[i + processedSize] == 0) {
						colorCount = getCodeCount(data, zeroColorCode, i + processedSize, currPos);
						
						encodedData[encodeDataStartPos++] = zeroColorCode;
						encodedData[encodeDataStartPos++] = (byte) colorCount;
						
						i += (colorCount - 1);
					} else if ((data[i + processedSize] & 0xFF) == 255) {
						colorCount = getCodeCount(data, oneColorCode, i + processedSize, currPos);
						
						encodedData[encodeDataStartPos++] = oneColorCode;
						encodedData[encodeDataStartPos++] = (byte) colorCount;
						
						i += (colorCount - 1);
					} else {
						encodedData[encodeDataStartPos++] = data[i + processedSize];
					}
				}
				// Runs stop at currPos, so i here equals the block's byte count and processedSize
				// moves to the next block's first byte.
				processedSize += i;
				
				encodedData[encodeDataStartPos++] = 0x8;
				encodedData[encodeDataStartPos++] = 0x43;
				encodedData[encodeDataStartPos++] = 0x52;
				encodedData[encodeDataStartPos++] = oneColorCode;
				encodedData[encodeDataStartPos++] = zeroColorCode;
				
				dataHeight -= writeDataBlockOffset;
			} else {
				encodedData[encodeDataStartPos++] = 0x8;
				encodedData[encodeDataStartPos++] = 0x43;
				encodedData[encodeDataStartPos++] = 0x52;
				encodedData[encodeDataStartPos++] = zeroColorCode;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = 0;
				encodedData[encodeDataStartPos++] = (byte) ((byteWidth * 8) % 256);
				encodedData[encodeDataStartPos++] = (byte) ((byteWidth * 8) / 256);
				encodedData[encodeDataStartPos++] = (byte) (dataHeight % 256);
				encodedData[encodeDataStartPos++] = (byte) (dataHeight / 256);
				
				// Last block: same layout with the remaining height.
				currPos += byteWidth * dataHeight;
				int i;
				for (i = 0; i < (byteWidth * dataHeight); i++) {
					if (data[i + processedSize] == 0) {
						
						colorCount = getCodeCount(data, zeroColorCode, i + processedSize, currPos);
						encodedData[encodeDataStartPos++] = zeroColorCode;
						encodedData[encodeDataStartPos++] = (byte) colorCount;
						
						i += (colorCount - 1);
					} else if ((data[i + processedSize] & 0xFF) == 255) {
						
						colorCount = getCodeCount(data, oneColorCode, i + processedSize, currPos);
						
						encodedData[encodeDataStartPos++] = oneColorCode;
						encodedData[encodeDataStartPos++] = (byte) colorCount;
						
						i +=  (colorCount - 1);
					} else {
						encodedData[encodeDataStartPos++] = data[i + processedSize];
					}
				}
				processedSize += i;
				
				encodedData[encodeDataStartPos++] = 0x8;
				encodedData[encodeDataStartPos++] = 0x43;
				encodedData[encodeDataStartPos++] = 0x52;
				encodedData[encodeDataStartPos++] = oneColorCode;
				encodedData[encodeDataStartPos++] = zeroColorCode;
				
				// Ends the loop after the last block.
				dataHeight -= dataHeight;
			}
		}
		
		return encodeDataStartPos;
    }
	
   /*
	*  filePath의 이미지를 rgb565로 읽어 크기를 맞추고 monochrome data로 변환한 뒤
	*  run length encoding된 데이터를 리턴한다.
	*  width(-2 이면 original size, -1이면 default값(printer의 최대 너비))
	*/
	public byte[] printImage(String filePath, int width, int align, int level, int printerGeneration) {
		
		TextLog.log.o("ProcessImage.printImage(" + filePath + ", " + width + ", " + align + ", " + level + ")");
		
		// Bitmap으로 로딩
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// Null if the file is missing or can't be decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);

		if (bitmap == null) {
			
			TextLog.log.o("BXLSERVICE", filePath + " does not exist");
	    	return null;
		}
		
		int srcHeight = bitmap.getHeight();
		int srcWidth = bitmap.getWidth();
		
		// width를 지정해 준 경우 printer의 size를 고려해야 한다.
		int maxWidth = 512;
		// Widest output in pixels: 512, or the SRP_F312 limit.
		if (printerGeneration == BxlService.SRP_F312) maxWidth = BxlService.SRP_F312_MAX_WIDTH;
		
		if (width == -1) {
			width = maxWidth;
		} else if (width == -2) {
			width = srcWidth;
		}
		
		int tgtWidth, tgtHeight;
		// Scales to the requested width with the aspect ratio kept, capped at maxWidth; e.g. a
		// 1024x600 image with width -2 becomes 512x300, and a 300x200 image with width 150 becomes
		// 150x100.
		if (srcWidth == width) {
			
			if (width > maxWidth) {
				tgtWidth = maxWidth;
				tgtHeight = (srcHeight * tgtWidth) / width;
			} else {
				tgtWidth = srcWidth;
				tgtHeight = srcHeight;
			}
		} else {
			if (width > maxWidth) {
				
				tgtHeight = (srcHeight * maxWidth) / srcWidth;
				tgtWidth = maxWidth;
			} else {
				tgtHeight = (srcHeight * width) / srcWidth;
				tgtWidth = width;
			}
		}
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, tgtWidth, tgtHeight, true);
		// An image with alpha decodes as ARGB_8888 whatever inPreferredConfig asks: draw it on white into RGB_565.
		if (scaledBitmap.getConfig() != Bitmap.Config.RGB_565) {
			Bitmap rgb565Bitmap = Bitmap.createBitmap(tgtWidth, tgtHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(rgb565Bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(scaledBitmap, 0.0F, 0.0F, null);
			if (scaledBitmap != bitmap) {
				scaledBitmap.recycle();
			}
			scaledBitmap = rgb565Bitmap;
		}
		// At the source size createScaledBitmap returns the source itself, which is still needed.
		if (scaledBitmap != bitmap) {
			bitmap.recycle();
		}
		bitmap = null;
		
		// Two bytes per RGB_565 pixel.
		ByteBuffer byteBuffer = ByteBuffer.allocate(tgtWidth * tgtHeight * 2);
		scaledBitmap.copyPixelsToBuffer(byteBuffer);
		scaledBitmap.recycle();
		scaledBitmap = null;
		
		// 이미지를 byte array에 담아둔다.
		// monochrome data를 모두 redBuffer에 담아둔다.
		
		int byteWidth = tgtWidth / 8;
		// Rounds up so each row fills whole bytes, e.g. 10 pixels need 2 bytes.
		if (tgtWidth % 8 != 0) byteWidth++;
		int redBufferLength = byteWidth * tgtHeight;
		
		byte[] redBuffer = new byte[redBufferLength];
		int pixelNumber = 0;
		byte index = 0;
		
		/***********  Processing Start ****************/
		
		// Level
		byte color = 0;
		
		// Maps level to 0..9, e.g. 45 gives 4, 150 gives 9 and -5 gives 0.
		level = level / 10;
		if (level > 9) {
			level = 9;
		} else if (level < 0) {
			level = 0;
		}
	    
		// 3x3
		final byte[] matrix3x3 = new byte[] {
	    		1, 5, 8,
	    		7, 9, 3,
	    		4, 2, 6
		};
	    
		// Convert start
		long start = SystemClock.currentThreadTimeMillis();
	    for (int i = 0; i < tgtHeight; i++) {
	    	int numberPixel = 0;
	    	for (int j = 0; j < tgtWidth; j++) {
			
	    		int lineBoundary = tgtWidth * i * 2;
	    		// Joins the pixel's two bytes, the first as the high byte, and splits them into 5
	    		// red, 6 green and 5 blue bits.
	    		int fullPixel = ((byteBuffer.get((j * 2) + lineBoundary) & 0xFF) << 8) + (byteBuffer.get((j * 2) + lineBoundary + 1) & 0xFF);
				byte[] targetMatrix = new byte[3];
				targetMatrix[0] = (byte) (((fullPixel & 0xF800) >> 11) & 0xFF);
				targetMatrix[1] = (byte)	(((fullPixel & 0x07E0) >> 5) & 0xFF);
				targetMatrix[2] = (byte) (fullPixel & 0x001F);
				
	    		// 3x3 dithering, white pixels stay blank
	    		if (matrix3x3[j%3+i%3*3] <= level) {
	    			// The matrix holds 1 to 9, so at level 4 the cells holding 1 to 4 in each 3x3
	    			// tile stay blank, level 0 blanks none and level 9 blanks all; elsewhere every
	    			// pixel that isn't pure white (31, 63, 31) prints.
	    			color = 0;
	    		} else if (targetMatrix[0] == 31 && targetMatrix[1] == 63 && targetMatrix[2] == 31) {
	    			color = 0;
	    		} else {
	    			color = 1;
	    		}
	    		
	    		// 이미지를 흑백으로 변환
	    		index = (byte)(7-(j%8));
	    		// Bits fill from the most significant, pixel j at bit 7 - j%8; each bit of the
	    		// zeroed byte is set at most once, so the addition acts as an OR.
	    		redBuffer[pixelNumber] = (byte) (redBuffer[pixelNumber] + (color<<index));
				
				if (numberPixel == 7) {
					pixelNumber++;
					numberPixel = 0;
				} else {
					numberPixel++;
				}
	    	}
	    	
	    	// A partly filled last byte still ends the row, so every row takes byteWidth bytes, as
	    	// runLengthEncoding expects.
	    	if (numberPixel != 0) {
	    		pixelNumber++;
	    	}
	    }
	  
	    // Convert end
		long end = SystemClock.currentThreadTimeMillis();
		TextLog.log.o("spent on monochrome data: " + (end - start));
		
		// At most two bytes for each data byte, and a header and end marker for each block of 246 rows.
		byte[] encodingData = new byte[redBufferLength * 2 + (tgtHeight / 246 + 1) * 17];
		start = SystemClock.currentThreadTimeMillis();
		int encodeSize = runLengthEncoding(redBuffer, byteWidth, tgtHeight, encodingData);
		end = SystemClock.currentThreadTimeMillis();
		TextLog.log.o("spent on run length encoding: " + (end - start));
		
		// Keeps only the bytes the encoder wrote.
		byte[] retVal = new byte[encodeSize];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = encodingData[i];
		}
		
		return retVal;
	}
}
