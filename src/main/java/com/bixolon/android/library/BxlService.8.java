package com.bixolon.android.library;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BxlService {

	private ConnectThread mConnectThread = null;

	private ConnectedThread mConnectedThread = null;

	private int MsgType;

	static boolean recievedState = true;

	/**
	 * A true if it's connected to the printer. A false if it's disconnected to
	 * the printer
	 */
	private boolean connectState = false;

	/**
	 * Thread receive buffer
	 */
	private byte[] recvBuffer = new byte[3074];

	private byte[] recvBuffer2 = new byte[1024];

	/**
	 * number of bytes received
	 */
	private int recvBytes;

	private int m_lState = 600;

	private int Com_Mode = 0;

	private int StatusCheck = 0;

	private boolean bTerminate = false;

	private ArrayList<ByteBuffer> NVImageAddressList;

	private boolean mIsPageMode;

	private boolean mKeepConnection = false;

	/**
	 * Returns StatusCheck when it is nonzero and 401 when reconnecting fails. Past those checks it
	 * returns 0; unsupported models and write failures show only in the log.
	 */
	public int RemoveAllNVImage() {

		TextLog.log.o("BXLSERVICE", "RemoveAllNVImage");

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"RemoveAllNVImage fail : ");
			return StatusCheck;
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		int nResult = 0;

		try {
			int nPrinterModel = GetPrinterModel();

			byte[] buffer = null;
			if (nPrinterModel == 2000) {
				buffer = new byte[] { (byte) 0x08, (byte) 0x5e, (byte) 0x4c,
						(byte) 0x01, (byte) 0x00, (byte) 0x41 };
			} else if (nPrinterModel == 3000
					|| nPrinterModel == 3100
					|| nPrinterModel == 3120
					|| nPrinterModel == 2002
					|| nPrinterModel == 3500
					|| nPrinterModel == 3520
					|| nPrinterModel == 4000) {
				buffer = new byte[] { (byte) 0x1d, (byte) 0x28, (byte) 0x4c,
						(byte) 0x05, (byte) 0x00, (byte) 0x30, (byte) 0x41,
						(byte) 0x43, (byte) 0x4c, (byte) 0x52 };
			} else {
				nResult = 103;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;
			nResult = this.write(buffer);

			if (nResult == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_write_ERROR");

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}

				if (mConnectedThread != null) {
					// The receive thread is interrupted and bTerminate is raised before cancel,
					// with a 100 ms pause between.
					mConnectedThread.interrupt();

					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
				TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_Unable to write; closed the socket and get out");
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		// In Com_Mode 2 the connection is closed after each call unless mKeepConnection is set.
		if (Com_Mode == 2) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return 0;
	}

	private String GetUnusedNVImageCapacity() {

		TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity");

		int nPrinterModel = GetPrinterModel();

		// Only models 3000, 2002 and 4000 are queried; any other model gets null.
		if (!((nPrinterModel == 3000) || (nPrinterModel == 2002) || (nPrinterModel == 4000))) {
			return null;
		}

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"GetUnusedNVImageCapacity fail : ");
			return null;
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		// These are reset before the write so the polling loop only sees state set after this
		// request.
		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		byte[] buffer = null;

		buffer = new byte[] { (byte) 0x1d, (byte) 0x28, (byte) 0x4c,
				(byte) 0x02, (byte) 0x00, (byte) 0x30, (byte) 0x33 };

		int nResult = this.write(buffer);
		if (nResult != 0) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_write_ERROR");

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_Unable to write; closed the socket and get out");
			return null;
		}

		// Starts as 403 so that running out of polls is reported as a failure.
		nResult = 403;
		StringBuffer nvFlashSize = new StringBuffer();

		// Polls up to 100 times, 100 ms apart, about 10 seconds in all.
		for (int i = 0; i < 100; i++) {
			if (recievedState) {
				// A reply counts only if it starts with '7','1' and its last byte is 0. The bytes
				// in between become decimal digits, so '7','1','1','2','8',0 with recvBytes 6
				// gives "128".
				if ((recvBytes != 0) && (recvBuffer2[0] == '7') && (recvBuffer2[1] == '1')) {
					if (recvBuffer2[recvBytes - 1] == 0) {
						for (int j = 0; j < recvBytes - 3; j++) {
							nvFlashSize.append(recvBuffer2[j + 2] - '0');
						}
						nResult = 0;
						break;
					}
				}
			}

			TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_readBuffer check repeat :"
							+ i);

			SystemClock.sleep(100);
		}

		if (nResult != 0) {
			TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}

		// After a timeout nothing has been appended, so the caller gets an empty string, not null.
		return nvFlashSize.toString();

	}

	/**
	 * Refills NVImageAddressList from the printer reply. Returns 0, StatusCheck, a failed write
	 * result, or 403 when no valid reply arrives.
	 */
	private int GetNVImageAddressList() {

		TextLog.log.o("BXLSERVICE", "GetNVImageAddressList");

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"GetNVImageAddressList fail : ");
			return StatusCheck;
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		byte[] buffer = null;
		buffer = new byte[] { (byte) 0x1d, (byte) 0x28, (byte) 0x4c,
				(byte) 0x04, (byte) 0x00, (byte) 0x30, (byte) 0x40, (byte) 0x4b,
				(byte) 0x43 };

		int nResult = this.write(buffer);
		if (nResult != 0) {
			connectState = false;
			TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_write_ERROR");

			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_Unable to write; closed the socket and get out");
			return nResult;
		}

		nResult = 403;
		try {
			if (NVImageAddressList == null) {
				NVImageAddressList = new ArrayList<ByteBuffer>();
			}

			for (int i = 0; i < 100; i++) {
				if (recievedState) {
					if ((recvBuffer[0] == '7') && (recvBuffer[1] == 'r')
							&& (recvBuffer[2] == '@')) {
						NVImageAddressList.clear();
						int cnt = 3;
						// Entries are two-byte pairs read from index 3 until a zero byte. The two
						// cnt++ run left to right, so a pair is recvBuffer[cnt] and
						// recvBuffer[cnt+1]. A reply with no zero byte runs past the buffer, and
						// the catch turns that into 403.
						while (recvBuffer[cnt] != 0) {
							byte[] key = new byte[] { recvBuffer[cnt++],
									recvBuffer[cnt++] };
							NVImageAddressList.add(ByteBuffer.wrap(key));
						}

						// A single 0x06 byte is sent once the list has been parsed.
						buffer = new byte[] { (byte) 0x06 };
						nResult = this.write(buffer);
						if (nResult != 0) {
							connectState = false;
							TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_write_ERROR");

							if (mConnectThread != null) {
								mConnectThread.cancel();
								mConnectThread = null;
							}

							if (mConnectedThread != null) {
								mConnectedThread.interrupt();

								bTerminate = true;
								SystemClock.sleep(100);
								mConnectedThread.cancel();
								mConnectedThread = null;
							}
							TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_Unable to write; closed the socket and get out");
						}

						nResult = 0;
						break;
					}
				}

				TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_readBuffer check repeat :"
								+ i);

				SystemClock.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 403;
		}

		if (nResult != 0) {
			TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectedThread != null) {
				mConnectedThread.interrupt();

				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}

		return nResult;
	}

	/**
	 * Converts each image file and writes it to the printer. Returns 0, a status code, or the code
	 * chosen by the catch blocks at the end.
	 */
	public int DownloadNVImage(String[] sPaths, byte[] keyCodes) {

		for (int i = 0; i < sPaths.length; i++) {
			TextLog.log.o("BXLSERVICE", "DownloadNVImage " + sPaths[i]);
		}
		TextLog.log.o("BXLSERVICE", "DownloadNVImage_ExternalStorageDirectory "
						+ Environment.getExternalStorageDirectory().getAbsolutePath());

		TextLog.log.o("BXLSERVICE", "DownloadNVImage_ExternalStorageState "
						+ Environment.getExternalStorageState());

		int nResult = 0;

		try {

			nResult = GetStatus();

			// Statuses 603, 604 and 605 are let through along with 0.
			if ((nResult != 0) && (nResult != 604)
					&& (nResult != 605)
					&& (nResult != 603)) {

				TextLog.log.o("BXLSERVICE",
						"DownloadNVImage_Printer status fail : " + nResult);

				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				throw new Exception();
			}

			// Returning here skips the Com_Mode 2 disconnect at the end of the method.
			if (StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE", "Printer status fail : ");

				return StatusCheck;
			}

			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}

			if (!connectState) {
				if (ReConnect() != 0) {
					if (m_lState == 604) {
						recievedState = false;
						MsgType = 2;
					}

					TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
					nResult = 401;
					throw new Exception();
				}
			}

			ByteBuffer[] bitmapBuffer = null;

			int nPrinterModel = GetPrinterModel();
			if (nPrinterModel == 2000) {
				// For model 2000 the image count comes from sPaths. For the other models it comes
				// from keyCodes, and sPaths must then hold at least that many paths.
				bitmapBuffer = new ByteBuffer[sPaths.length];
			} else if ((nPrinterModel == 3000) || (nPrinterModel == 3100)
					|| (nPrinterModel == 3120) || (nPrinterModel == 2002)
					|| (nPrinterModel == 3500) || (nPrinterModel == 3520)
					|| (nPrinterModel == 4000)) {
				bitmapBuffer = new ByteBuffer[keyCodes.length];

				nResult = GetNVImageAddressList();
				if (nResult != 0) {
					throw new Exception();
				} else {
					// If the list is empty, the duplicate-key check is skipped.
					if (NVImageAddressList.size() > 0) {
						for (int i = 0; i < keyCodes.length; i++) {
							ByteBuffer buff = NVImageAddressList.get(i);

							// Each key is compared only with the stored entry at the same index,
							// in the same two-digit form the header uses. If the list holds fewer
							// entries than keyCodes, get throws and the call ends with 402.
							if ((buff.get(0) == (keyCodes[i] / 10 + '0'))
									&& (buff.get(1) == (keyCodes[i] % 10 + '0'))) {
								nResult = 201;
								throw new Exception();
							}
						}
					}
				}
			} else {
				nResult = 103;
				throw new Exception();
			}

			int nSizeIndex = 0;
			for (int i = 0; i < bitmapBuffer.length; i++) {
				BitmapFactory.Options option = new BitmapFactory.Options();

				option.inJustDecodeBounds = false;
				option.inSampleSize = 1;
				option.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bitmap = null;

				bitmap = BitmapFactory.decodeFile(sPaths[i], option);

				if (bitmap == null) {
					TextLog.log.o("BXLSERVICE", sPaths[i] + " does not exist_DownloadNVImage");
					nResult = 201;
					throw new Exception();
				}

				int nWidth = bitmap.getWidth();
				// This is the widest image per model in dots. Models not listed, including 2000
				// and 2002, keep 384, and wider images are cut to this width.
				int tempWidth = 384;

				if (nPrinterModel == 3000) {
					tempWidth = 576;
				} else if (nPrinterModel == 3100) {
					tempWidth = 512;
				} else if (nPrinterModel == 3120) {
					tempWidth = 576;
				} else if (nPrinterModel == 3500) {
					tempWidth = 512;
				} else if (nPrinterModel == 3520) {
					tempWidth = 576;
				} else if (nPrinterModel == 4000) {
					tempWidth = 832;
				}

				if (nWidth > tempWidth) {
					nWidth = tempWidth;
				}

				byte[] temp = BxlBitmap.bitmap2printerData(bitmap, nWidth,
						50);

				int nHeight = BxlBitmap.getBitmapHeight(bitmap, nWidth);
				bitmap.recycle();
				bitmap = null;

				int t_BitmapBufferSize = temp.length;
				nSizeIndex += t_BitmapBufferSize;

				// The 262144-byte limit applies to the running total of all converted images, not
				// to each one.
				if (nSizeIndex > 262144) {
					nResult = 107;
					throw new Exception();
				}

				int index = 0;
				byte[] bitmapBuffer2 = null;

				if (nPrinterModel == 2000) {

					// Model 2000 buffers get a 6-byte header ahead of the image data.
					bitmapBuffer[i] = ByteBuffer.allocate(temp.length + 6);
					bitmapBuffer2 = bitmapBuffer[i].array();

					bitmapBuffer2[index++] = (byte) 0x01;
					// Width and height go out low byte first. For example, width 576 is sent as
					// 64, 2.
					bitmapBuffer2[index++] = (byte) (nWidth % 256);
					bitmapBuffer2[index++] = (byte) (nWidth / 256);
					bitmapBuffer2[index++] = (byte) (nHeight % 256);
					bitmapBuffer2[index++] = (byte) (nHeight / 256);
					bitmapBuffer2[index++] = (byte) ('1');

				} else if ((nPrinterModel == 3000)
							|| (nPrinterModel == 3100)
							|| (nPrinterModel == 3120)
							|| (nPrinterModel == 2002)
							|| (nPrinterModel == 3500)
							|| (nPrinterModel == 3520)) {

					// These models get a 16-byte header carrying the key code ahead of the image
					// data.
					bitmapBuffer[i] = ByteBuffer.allocate(temp.length + 16);
					bitmapBuffer2 = bitmapBuffer[i].array();

					bitmapBuffer2[index++] = (byte) 0x1d;
					bitmapBuffer2[index++] = (byte) 0x28;
					bitmapBuffer2[index++] = (byte) 0x4c;
					// The length field is the image data length minus 5, low byte first. For
					// example, 1000 bytes of data gives 995, sent as 227 then 3.
					bitmapBuffer2[index++] = (byte) ((t_BitmapBufferSize - 5) % 256);
					bitmapBuffer2[index++] = (byte) ((t_BitmapBufferSize - 5) / 256);
					bitmapBuffer2[index++] = (byte) '0';
					bitmapBuffer2[index++] = (byte) 'C';
					bitmapBuffer2[index++] = (byte) '0';
					// The key code is sent as two ASCII decimal digits, so 7 becomes '0','7' and
					// 42 becomes '4','2'. Only 0 to 99 fit this form.
					bitmapBuffer2[index++] = (byte) (keyCodes[i] / 10 + '0');
					bitmapBuffer2[index++] = (byte) (keyCodes[i] % 10 + '0');
					bitmapBuffer2[index++] = (byte) 0x01;
					bitmapBuffer2[index++] = (byte) (nWidth % 256);
					bitmapBuffer2[index++] = (byte) (nWidth / 256);
					bitmapBuffer2[index++] = (byte) (nHeight % 256);
					bitmapBuffer2[index++] = (byte) (nHeight / 256);
					bitmapBuffer2[index++] = (byte) '1';
				}

				for (int j = 0; j < t_BitmapBufferSize; j++) {
					bitmapBuffer2[index + j] = temp[j];
				}
			}

			if (nPrinterModel == 2000) {
				byte[] buffer = new byte[9];
				buffer[0] = (byte) 0x08;
				buffer[1] = (byte) 0x5e;
				buffer[2] = (byte) 0x37;

				buffer[7] = (byte) 0x43;
				// The last byte holds the number of images in this download.
				buffer[8] = (byte) bitmapBuffer.length;

				// The size sent to model 2000 is the sum of all converted image lengths plus 2.
				nSizeIndex += 2;

				// Splits nSizeIndex into four little-endian bytes at buffer[3..6]. For example,
				// 70002 is sent as 114, 17, 1, 0.
				int temp = nSizeIndex % 0x1000000;
				buffer[5] = (byte) (temp / 0x10000);
				buffer[6] = (byte) (nSizeIndex / 0x1000000);
				temp = temp % 0x10000;
				buffer[3] = (byte) (temp % 256);
				buffer[4] = (byte) (temp / 256);

				nResult = this.write(buffer);
				if (nResult != 0) {
					recievedState = true;
					if (m_lState == 604) {
						recievedState = false;
						MsgType = 2;
					}
					connectState = false;

					if (mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}

					if (mConnectedThread != null) {
						mConnectedThread.interrupt();

						bTerminate = true;
						SystemClock.sleep(100);
						mConnectedThread.cancel();
						mConnectedThread = null;
					}
					TextLog.log.o("BXLSERVICE", "DownloadNVImage_Unable to write; closed the socket and get out");
					throw new Exception();
				}
			}

			for (int i = 0; i < bitmapBuffer.length; i++) {
				int nReadIndex = 0;

				// Data goes out in chunks. For example, 10000 bytes at 4096 per packet are sent as
				// 4096, 4096 and 1808.
				final int MAX_PACKET_SIZE = (Com_Mode == 3) ? 16384 : 4096;
				int nBufferSize = 0;
				byte[] temp = null;

				int totalLength = bitmapBuffer[i].capacity();
				// Any nonzero write result ends this loop, and later images send nothing because
				// nResult stays nonzero. Only 402 tears down the connection.
				while ((nResult == 0) && (nReadIndex < totalLength)) {

					if ((totalLength - nReadIndex) > MAX_PACKET_SIZE) {
						nBufferSize = MAX_PACKET_SIZE;
						temp = new byte[nBufferSize];
					} else {
						nBufferSize = (totalLength - nReadIndex);
						temp = new byte[nBufferSize];
					}

					// The buffer was filled through array(), so its position is still 0. Each get
					// reads from there and advances by temp.length.
					bitmapBuffer[i].get(temp, 0, temp.length);

					nReadIndex += temp.length;

					nResult = this.write(temp);

					if (nResult == 402) {
						connectState = false;
						TextLog.log.o("BXLSERVICE", "DownloadNVImage_write_ERROR");

						if (mConnectThread != null) {
							mConnectThread.cancel();
							mConnectThread = null;
						}

						if (mConnectedThread != null) {
							mConnectedThread.interrupt();

							bTerminate = true;
							SystemClock.sleep(100);
							mConnectedThread.cancel();
							mConnectedThread = null;
						}
						TextLog.log.o("BXLSERVICE", "DownloadNVImage_Unable to write; closed the socket and get out");
					}
				}

				// Waits 3 seconds after each image before sending the next.
				SystemClock.sleep(3000);
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 201;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 402;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 402;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 102;
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			nResult = 501;

		}

		if (Com_Mode == 2) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

	public int SelectPageMode() {

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE", "SelectPageMode status fail : ");
			return StatusCheck;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		int nResult = 0;

		try {
			byte[] buffer = new byte[] { 0x1b, 0x4c };

			nResult = this.write(buffer);
			if (nResult == 0) {
				// mIsPageMode changes only when the mode command is written; a failed write leaves
				// it as it was.
				mIsPageMode = true;
			} else {

				connectState = false;

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}

				if (mConnectedThread != null) {
					mConnectedThread.interrupt();

					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}

			}

			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == 2) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

	public int SelectStandardMode() {

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE", "SelectStandardMode status fail : ");
			return StatusCheck;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}
		
		int nResult = 0;

		try {
			byte[] buffer = new byte[] { 0x1b, 0x53 };

			nResult = this.write(buffer);
			if (nResult == 0) {
				mIsPageMode = false;
			} else {
				connectState = false;

				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}

				if (mConnectedThread != null) {
					mConnectedThread.interrupt();

					bTerminate = true;
					SystemClock.sleep(100);
					mConnectedThread.cancel();
					mConnectedThread = null;
				}
			}

			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == 2) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

}
