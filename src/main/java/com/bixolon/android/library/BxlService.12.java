package com.bixolon.android.library;
import java.nio.ByteBuffer;

public class BxlService {

	private boolean logenable = true;

	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private java.nio.ByteBuffer globaliOutBuffer_ByteBuffer = null;

	/**
	 * Builds a 1D barcode job into pParsedData as a 17-byte settings header followed by the
	 * barcode command. It returns 0 on success, 301 for bad data, 103 for an unknown symbology and
	 * 201 for a bad layout value. pParsedData is written only at the end, so any error leaves it
	 * untouched.
	 */
	private int bcMake1st(byte[] Data, int DataSize, int Symbology, int Height,
			int Width, int Alignment, int TextPosition, byte[] pParsedData,
			int[] uiParsedData) {

		byte BarWidth = 0, BarHeight = 0;
		// The worst case fits in 300 bytes. For 111 that is 2 command bytes, 1 type, 1 length, 2
		// prepended and 255 data bytes, 261 in all.
		byte[] RData = new byte[300];
		int rDataIndex = 0;
		int BarDataSize = 0;
		int i = 0;
		byte[] pBData = Data;
		int validCount = 0;
		byte[] pData = new byte[17];

		for (i = 0; i < RData.length; i++)
			RData[i] = 0;

		BarDataSize = DataSize;

		RData[rDataIndex++] = 29;
		RData[rDataIndex++] = 107;

		switch (Symbology) {
		case 101:
			RData[rDataIndex++] = 65;
			// Only 11 or 12 digits are accepted, and each must be '0' to '9'.
			if ((BarDataSize > 12) || (BarDataSize < 11)) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 102:
			RData[rDataIndex++] = 66;
			if ((BarDataSize > 12) || (BarDataSize < 11)) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {

				if (i == 0) {// numbersystem
					// For this symbology the first digit must be '0'.
					if (pBData[i] != 0x30) {
						return 301;
					}
				}
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 103:
		case 104:
			RData[rDataIndex++] = 67;
			if ((BarDataSize > 13) || (BarDataSize < 12)) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 105:
		case 106:
			RData[rDataIndex++] = 68;
			if ((BarDataSize > 8) || (BarDataSize < 7)) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 107:

			RData[rDataIndex++] = 69;
			if (BarDataSize > 255) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				// Only space, $ % + - . /, A to Z and 0 to 9 are accepted.
				if ((pBData[i] != 0x20) && (pBData[i] != 0x24)
						&& (pBData[i] != 0x25) && (pBData[i] != 0x2B)
						&& (pBData[i] != 0x2D) && (pBData[i] != 0x2E)
						&& (pBData[i] != 0x2F)
						&& ((pBData[i] < 0x41) || (pBData[i] > 0x5A))
						&& ((pBData[i] < 0x30) || (pBData[i] > 0x39))) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 108:
			RData[rDataIndex++] = 70;
			// An odd length is rejected, so the digits always come in pairs.
			if ((BarDataSize > 255) || ((BarDataSize % 2) != 0)) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 109:
			validCount = 0;
			RData[rDataIndex++] = 71;
			if (BarDataSize > 255) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {

				if (i == 0) {
					// The first byte must be a letter that also passes the check below, so only A,
					// B, C or D can start the data.
					if ((pBData[i] < 0x41) || ((pBData[i] > 0x5A))) {
						return 301;
					}
				}

				if ((pBData[i] >= 0x30) && (pBData[i] <= 0x39)
						|| pBData[i] == 0x41 || pBData[i] == 0x42
						|| pBData[i] == 0x43 || pBData[i] == 0x44
						|| pBData[i] == 0x24 || pBData[i] == 0x2D) {
					validCount++;
				} else if ((pBData[i] != 0x2B) && (pBData[i] != 0x2E)
						&& (pBData[i] != 0x2F) && (pBData[i] != 0x3A)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 110:
			RData[rDataIndex++] = 72;
			if (BarDataSize > 255) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < -128) && (pBData[i] < 0)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		case 111:
			RData[rDataIndex++] = 73;
			if ((BarDataSize > 255) || (BarDataSize < 2)) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if (i == 0) {
					// The length byte written just above is raised by 2 to count the inserted
					// "{A". For example, 10 data bytes become a length of 12.
					if (pBData[i] != 0x7B) {// no code set given: prepend {A
						RData[rDataIndex - 1] = (byte) ((BarDataSize + 2) & 0xFF);
						RData[rDataIndex++] = 0x7B;
						RData[rDataIndex++] = 0x41;
					}
				}
				if ((pBData[i] < -128) && (pBData[i] < 0)) {
					return 301;
				}

				RData[rDataIndex++] = pBData[i];
			}
			break;
		default:
			return 103;
		}

		// Width and Height are truncated here but range-checked before use. A value outside the
		// range returns 201 before the header is copied.
		BarWidth = (byte) (Width & 0xFF);
		BarHeight = (byte) (Height & 0xFF);

		for (i = 0; i < pData.length; i++)
			pData[i] = 0;

		// The header runs ESC a alignment, GS H text position, GS f 1, GS h height, then GS w
		// width. Bytes 0 and 1 stay zero.
		pData[0] = 0x00;
		pData[1] = 0x00;
		pData[2] = 0x1B;
		pData[3] = 0x61;

		switch (Alignment) {
		case 0:
			pData[4] = 0x00;
			break;
		case 1:
			pData[4] = 0x01;
			break;
		case 2:
			pData[4] = 0x02;
			break;
		default:
			return 201;
		}

		pData[5] = 0x1D;
		pData[6] = 0x48;

		switch (TextPosition) {
		case 0:
			pData[7] = 0x00;
			break;
		case 1:
			pData[7] = 0x01;
			break;
		case 2:
			pData[7] = 0x02;
			break;
		default:
			return 201;
		}

		pData[8] = 0x1D;
		pData[9] = 0x66; // HRI font
		pData[10] = (byte) 0x01;

		if ((Height < 1 || Height > 255))
			return 201;

		pData[11] = 0x1D;
		pData[12] = 0x68; // Height
		pData[13] = BarHeight;

		if ((Width < 1 || Width > 6))
			return 201;

		pData[14] = 0x1D;
		pData[15] = 0x77; // Width
		pData[16] = BarWidth;
		for (i = 0; i < pData.length; i++) {
			pParsedData[i] = pData[i];
		}

		for (i = 0; i < rDataIndex; i++) {
			pParsedData[i + 17] = RData[i];
		}
		// This is the total length the caller must send. pParsedData needs room for up to 17 + 261
		// bytes.
		uiParsedData[0] = 17 + rDataIndex;
		return 0;
	}

	/**
	 * Builds a 2D symbol job: setup commands, a store command with the data, then a print command.
	 * uiParsedData[0] tracks the write offset. pParsedData must be large enough for all of it,
	 * because DataSize is not checked here.
	 */
	private int bcMake2st(byte[] Data, // QRCode,PDF417
			int DataSize, int Symbology, int Height, int Width, int Alignment,
			int TextPosition, byte[] pParsedData, int[] uiParsedData) {

		int k = 0, i = 0;
		byte pdf417Cmd_Set_columnrow[] = { 0x1D, 0x28, 0x6B, 0x03, 0x00,
				0x30/* pL pH fn cn */, 0x41, 0x00, 0x1D, 0x28, 0x6B, 0x03, 0x00,
				0x30/* pL pH fn cn */, 0x42, 0x00 };

		byte pdf417Cmd_Set_width_mod[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x30/* fn=cn */, 0x43, 0x03 /* Module value */};

		byte pdf417Cmd_Set_high_mod[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x30/* fn=cn */, 0x44, 0x03 /* Module value */};

		byte pdf417Cmd_Set_store[] = { 0x1D, 0x28, 0x6B, 0x00,
				0x00/* pL pH */, 0x30/* fn=cn */, 0x50, 0x30 };

		byte pdf417Cmd_Set_print[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x30/* fn=cn */, 0x51, 0x30 };

		byte QrCodeCmd_Set_model[] = { 0x1D, 0x28, 0x6B, 0x04,
				0x00/* pL pH */, 0x31/* fn=cn */, 0x41, 0x32, 0x00 };
		byte QrCodeCmd_Set_mod[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x31/* fn=cn */, 0x43, 0x03 /* Module value */};

		byte QrCodeCmd_Set_store[] = { 0x1D, 0x28, 0x6B, 0x00,
				0x00/* pL pH */, 0x31/* fn=cn */, 0x50, 0x30 };

		byte QrCodeCmd_Set_print[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x31/* fn=cn */, 0x51, 0x30 };

		byte DataMatrix_Set_mod[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x33/* fn=cn */, 0x43, 0x03 /* Module value */};

		byte DataMatrix_Set_store[] = { 0x1D, 0x28, 0x6B, 0x00,
				0x00/* pL pH */, 0x33/* fn=cn */, 0x50, 0x30 };

		byte DataMatrix_Set_print[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x33/* fn=cn */, 0x51, 0x30 };

		byte MaxiCodeCmd_SetMode[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x32/* fn=cn */, 0x41, 0x32 };

		byte MaxiCodeCmd_Set_store[] = { 0x1D, 0x28, 0x6B, 0x00,
				0x00/* pL pH */, 0x32/* fn=cn */, 0x50, 0x30 };

		byte MaxiCodeCmd_Set_print[] = { 0x1D, 0x28, 0x6B, 0x03,
				0x00/* pL pH */, 0x32/* fn=cn */, 0x51, 0x30 };

		switch (Symbology) {
		case 200:
			for (i = 0; i < pdf417Cmd_Set_columnrow.length; i++) {
				pParsedData[i] = pdf417Cmd_Set_columnrow[i];
			}
			uiParsedData[0] = pdf417Cmd_Set_columnrow.length;

			// Any width of 3 or more becomes 3. Anything else becomes 2.
			if (Width > 2)
				Width = 3;
			else
				Width = 2;

			pdf417Cmd_Set_width_mod[7] = (byte) (Width & 0xFF);

			for (i = 0; i < pdf417Cmd_Set_width_mod.length; i++)
				pParsedData[i + uiParsedData[0]] = pdf417Cmd_Set_width_mod[i];
			uiParsedData[0] += pdf417Cmd_Set_width_mod.length;

			// High mod

			for (i = 0; i < pdf417Cmd_Set_high_mod.length; i++)
				pParsedData[i + uiParsedData[0]] = pdf417Cmd_Set_high_mod[i];
			uiParsedData[0] += pdf417Cmd_Set_high_mod.length;

			// Data store
			k = DataSize + 3;
			// pL and pH count the data plus the 3 bytes after pH (cn, fn, m). For example,
			// DataSize 300 gives k = 303, so pL = 47 and pH = 1. The largest DataSize that fits in
			// two bytes is 65532.
			pdf417Cmd_Set_store[3] = (byte) ((k % 256) & 0xFF);
			pdf417Cmd_Set_store[4] = (byte) ((k / 256) & 0xFF);
			for (i = 0; i < pdf417Cmd_Set_store.length; i++) {
				pParsedData[i + uiParsedData[0]] = pdf417Cmd_Set_store[i];
			}
			uiParsedData[0] += pdf417Cmd_Set_store.length;

			for (i = 0; i < DataSize; i++) {
				pParsedData[i + uiParsedData[0]] = Data[i];
			}

			uiParsedData[0] += DataSize;

			// Data print
			for (i = 0; i < pdf417Cmd_Set_print.length; i++) {
				pParsedData[i + uiParsedData[0]] = pdf417Cmd_Set_print[i];
			}

			uiParsedData[0] += pdf417Cmd_Set_print.length;

			break;

		case 202:
		case 203:

			// Symbology 203 selects model byte 0x31, and 202 selects 0x32.
			if (Symbology == 203) {
				QrCodeCmd_Set_model[7] = 0x31;
			} else {
				QrCodeCmd_Set_model[7] = 0x32;
			}

			for (i = 0; i < QrCodeCmd_Set_model.length; i++) {
				pParsedData[i] = QrCodeCmd_Set_model[i];
			}
			uiParsedData[0] = QrCodeCmd_Set_model.length;

			// The QR module size is clamped to the range 1 to 8.
			if (Width > 8)
				Width = 8;

			if (Width < 1)
				Width = 1;

			QrCodeCmd_Set_mod[7] = (byte) (Width & 0xFF);

			for (i = 0; i < QrCodeCmd_Set_mod.length; i++) {
				pParsedData[i + uiParsedData[0]] = QrCodeCmd_Set_mod[i];
			}
			uiParsedData[0] += QrCodeCmd_Set_mod.length;

			// Data store
			k = DataSize + 3;
			QrCodeCmd_Set_store[3] = (byte) ((k % 256) & 0xFF);
			QrCodeCmd_Set_store[4] = (byte) ((k / 256) & 0xFF);
			for (i = 0; i < QrCodeCmd_Set_store.length; i++) {
				pParsedData[i + uiParsedData[0]] = QrCodeCmd_Set_store[i];
			}
			uiParsedData[0] += QrCodeCmd_Set_store.length;

			for (i = 0; i < DataSize; i++) {
				pParsedData[i + uiParsedData[0]] = Data[i];
			}

			uiParsedData[0] += DataSize;

			// Data print
			for (i = 0; i < QrCodeCmd_Set_print.length; i++) {
				pParsedData[i + uiParsedData[0]] = QrCodeCmd_Set_print[i];
			}

			uiParsedData[0] += QrCodeCmd_Set_print.length;

			break;

		case 204:

			if (Width > 8) {
				Width = 7;
			}
			if (Width < 2) {
				Width = 2;
			}

			DataMatrix_Set_mod[7] = (byte) (Width & 0xFF);

			for (i = 0; i < DataMatrix_Set_mod.length; i++) {
				pParsedData[i] = DataMatrix_Set_mod[i];
			}
			uiParsedData[0] = DataMatrix_Set_mod.length;

			// Data store
			k = DataSize + 3;
			DataMatrix_Set_store[3] = (byte) ((k % 256) & 0xFF);
			DataMatrix_Set_store[4] = (byte) ((k / 256) & 0xFF);
			for (i = 0; i < DataMatrix_Set_store.length; i++) {
				pParsedData[i + uiParsedData[0]] = DataMatrix_Set_store[i];
			}
			uiParsedData[0] += DataMatrix_Set_store.length;

			for (i = 0; i < DataSize; i++) {
				pParsedData[i + uiParsedData[0]] = Data[i];
			}

			uiParsedData[0] += DataSize;

			// Data print
			for (i = 0; i < DataMatrix_Set_print.length; i++) {
				pParsedData[i + uiParsedData[0]] = DataMatrix_Set_print[i];
			}

			uiParsedData[0] += DataMatrix_Set_print.length;

			break;

		case 205:
		case 206:
		case 207:

			// Symbologies 205, 206 and 207 select mode bytes 0x32, 0x33 and 0x34.
			if (Symbology == 205) {
				MaxiCodeCmd_SetMode[7] = 0x32;
			} else if (Symbology == 206) {
				MaxiCodeCmd_SetMode[7] = 0x33;
			} else {
				MaxiCodeCmd_SetMode[7] = 0x34;
			}

			for (i = 0; i < MaxiCodeCmd_SetMode.length; i++) {
				pParsedData[i] = MaxiCodeCmd_SetMode[i];
			}
			uiParsedData[0] = MaxiCodeCmd_SetMode.length;

			// Data store
			k = DataSize + 3;
			MaxiCodeCmd_Set_store[3] = (byte) ((k % 256) & 0xFF);
			MaxiCodeCmd_Set_store[4] = (byte) ((k / 256) & 0xFF);
			for (i = 0; i < MaxiCodeCmd_Set_store.length; i++) {
				pParsedData[i + uiParsedData[0]] = MaxiCodeCmd_Set_store[i];
			}
			uiParsedData[0] += MaxiCodeCmd_Set_store.length;

			for (i = 0; i < DataSize; i++) {
				pParsedData[i + uiParsedData[0]] = Data[i];
			}
			uiParsedData[0] += DataSize;

			// Data print
			for (i = 0; i < MaxiCodeCmd_Set_print.length; i++) {
				pParsedData[i + uiParsedData[0]] = MaxiCodeCmd_Set_print[i];
			}

			uiParsedData[0] += MaxiCodeCmd_Set_print.length;
			break;

		default:
			return 103;
		}

		return 0;
	}

	/**
	 * Appends the same bytes uiCount times and stops at the first nonzero result. A uiCount of
	 * zero or less appends nothing and returns 0.
	 */
	private int inputOutBuffer_uiCount(byte[] Buff, int uiLength, int uiCount) {
		int returnvalue = 0;
		for (int Count = 0; Count < uiCount; Count++) {
			returnvalue = inputOutBuffer(Buff, uiLength);
			if (returnvalue != 0)
				break;
		}
		return returnvalue;
	}

	/**
	 * Appends the first uiLength bytes of Buff to the output buffer and always returns 0.
	 * globaliOutBuffer_Size never exceeds globaliOutBuffer_MaxLength.
	 */
	private int inputOutBuffer(byte[] Buff, int uiLength) {
		byte[] tem_point_buffer = null;
		java.nio.ByteBuffer TemglobaliOutBuffer_ByteBuffer = null;

		int i = 0;
		if ((globaliOutBuffer_Size + uiLength) > globaliOutBuffer_MaxLength) {
			// 以前のデータをコピーして、メモリを再割り当て
			TemglobaliOutBuffer_ByteBuffer = java.nio.ByteBuffer
					.allocate(globaliOutBuffer_Size);
			// The old contents are copied aside first because the array is replaced by the new
			// allocation below.
			tem_point_buffer = TemglobaliOutBuffer_ByteBuffer.array();

			for (i = 0; i < globaliOutBuffer_Size; i++) {
				tem_point_buffer[i] = globaliOutBuffer_iOutBuffer[i];
			}

			int tem_current_size = globaliOutBuffer_Size;
			// An extra 999 bytes is reserved so that small appends that follow do not reallocate.
			// For example, size 10 plus length 20 gives 1029.
			int needBytes = globaliOutBuffer_Size + uiLength + 999;
			// 再割り当て
			globaliOutBuffer_ByteBuffer.clear();
			globaliOutBuffer_ByteBuffer = null;
			globaliOutBuffer_ByteBuffer = java.nio.ByteBuffer
					.allocate(needBytes);
			globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
			globaliOutBuffer_MaxLength = needBytes;
			globaliOutBuffer_Size = 0;
			// 以前のデータをコピー
			for (i = 0; i < tem_current_size; i++) {
				globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size + i] = tem_point_buffer[i];
			}
			globaliOutBuffer_Size = tem_current_size;

			// 微小メモリ、すぐ解放
			tem_point_buffer = null;
			TemglobaliOutBuffer_ByteBuffer.clear();
			TemglobaliOutBuffer_ByteBuffer = null;
		}

		// バッファの後ろに追加
		for (i = 0; i < uiLength; i++) {
			globaliOutBuffer_iOutBuffer[globaliOutBuffer_Size + i] = Buff[i];
		}

		globaliOutBuffer_Size += uiLength;

		return 0;
	}

	/**
	 * Logs one line per byte when logenable is set. Data.length is read, so Data must not be null
	 * while logging is on.
	 */
	public void PrintOutput(String FunctionName, byte[] Data) {

		char HexData[] = new char[2];

		if (logenable) {
			for (int i = 0; i < Data.length; i++) {
				DexToHex(Data[i], HexData);
				TextLog.log.o("BXLSERVICE", FunctionName + "Data[" + i
						+ "]= Dec:" + Data[i] + ", Hex:0x" + HexData[0]
						+ HexData[1]);
			}
		}
	}

	/**
	 * Writes the two lowercase hex digits of the unsigned byte into CharData[0] and CharData[1].
	 * For example, byte -1 (0xFF) gives "ff".
	 */
	public void DexToHex(byte Data, char[] CharData) {
		byte temData0 = (byte) (((Data & 0xFF) / 16));
		byte temData1 = (byte) (((Data & 0xFF) % 16));

		if (temData0 < 10) {
			CharData[0] = (char) (0x30 + temData0);
		} else {
			CharData[0] = (char) (0x61 + (temData0 - 10));
		}

		if (temData1 < 10) {
			CharData[1] = (char) (0x30 + temData1);
		} else {
			CharData[1] = (char) (0x61 + (temData1 - 10));
		}
	}

	/**
	 * Waits on the Runtime monitor for up to waitTime ms. A value of 0 waits until notified, and a
	 * negative value throws. An interrupt ends the wait early with no error reported.
	 */
	private static void mywait(int waitTime) {
		Runtime runtimein = Runtime.getRuntime();
		synchronized (runtimein) {
			try {
				runtimein.wait(waitTime);
			} catch (InterruptedException e) {
			}
		}
	}

}
