package com.bixolon.android.library;

import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Each query clears the receive fields, writes a command, then sleeps in a loop until
 * recievedState, recvBuffer and recvBytes show a reply. These fields have no locking, so one call
 * at a time is assumed.
 */
public class BxlService {
	// Member fields
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	private int MsgType = 0;
	/**
	 * This is static, so it is one flag shared by every BxlService instance, not one per
	 * connection.
	 */
	static boolean recievedState = true;
	private boolean connectState = false;
	private byte[] recvBuffer = new byte[3074];
	private int recvBytes = 0;
	private int m_lState = 600;
	
	private boolean mKeepConnection = false;

	
	private int Com_Mode = 0;
	private int StatusCheck = 0;
	private boolean bTerminate = false;	
	private ArrayList<ByteBuffer> NVImageAddressList = null;
	private int PrinterModelID = 0;

	private UsbLauncher mUsbLauncher = null;

	public String GetPrinterName() {
		String strPrinterName = null;
		TextLog.log.o("BXLSERVICE", "GetBluetoothPrinterName");
		// When m_lState is 604, recievedState is cleared and MsgType set to 2. Each method repeats
		// this before and after its exchange.
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}

		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
				return strPrinterName;
			}
		}

		// Printer name request
		byte[] pCmdBuf = new byte[4];
		pCmdBuf[0] = (byte) 0x1F;
		pCmdBuf[1] = (byte) 0x1F;
		pCmdBuf[2] = (byte) 0x69;
		pCmdBuf[3] = (byte) 0x64;
		// The receive state is cleared before the write so the poll loop only sees the reply to
		// this command.
		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		int lCom_Status = write(pCmdBuf);
		if (lCom_Status == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE","GetBluetoothPrinterName_write_ERROR");
			// This teardown repeats in every method. It cancels the connect thread, then
			// interrupts the connected thread, raises bTerminate and waits 100 ms before cancel.
			// Both references are nulled, and with connectState false the next call goes through
			// ReConnect.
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
			TextLog.log.o("BXLSERVICE",
					"GetBluetoothPrinterName_Unable to write; closed the socket and get out");
		}

		// The status is forced to 403 whatever write returned, so only a matching reply in the
		// loop below clears it to 0.
		lCom_Status = 403;
		int ResponseWaitTimes = 0;
		// Polls up to 100 times at 100 ms, about 10 s in total, before giving up.
		while (ResponseWaitTimes < 100) {
			// The reply starts with 37 42 64 and ends with 00
			if ((recievedState == true) && (recvBytes != 0)
					&& (recvBuffer[0] == 0x37) && (recvBuffer[1] == 0x42)
					&& (recvBuffer[2] == 0x64)
					&& (recvBuffer[recvBytes - 1] == 0x00)) {
				try {
					// The name is the payload between the 3-byte header and the trailing 0x00. For
					// recvBytes = 10, that is 6 bytes at offsets 3 to 8.
					strPrinterName = new String(recvBuffer, 3,
							recvBytes - 4);
					strPrinterName = strPrinterName.trim();
					lCom_Status = 0;
				} catch (Exception e) {
					e.printStackTrace();
					TextLog.log.o("BXLSERVICE",e.toString());
					lCom_Status = 403;
				}
				break;
			}
			TextLog.log.o("BXLSERVICE",
					"GetBluetoothPrinterName_readBuffer check repeat :" + ResponseWaitTimes);
			SystemClock.sleep(100);
			ResponseWaitTimes++;
		}

		// With no valid reply, the receive state is reset and both threads are torn down as on a
		// write failure.
		if (lCom_Status == 403) {
			TextLog.log.o("BXLSERVICE",
					"GetBluetoothPrinterName_Unable to read; close the socket and get out");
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

		return strPrinterName;
	}
	
	public int SetBluetoothInterface(boolean IsAuthentication, int ConnectionMode,
			byte[] PINCode, String PrinterName) {
		byte [] pCmdBuf = { 0x1f, 0x1f, 0x70 };
		int lCom_Status = 0;

		TextLog.log.o("BXLSERVICE","SetBluetoothInterface");
		// This interface can only be set in Com_Mode 1; every other mode gets 103.
		if (Com_Mode != 1) {
			return 103;
		}
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","SetBluetoothInterface fail : ");
			return StatusCheck;
		}

		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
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

		// Size is 3 command bytes + 2 flag bytes + PIN + CR + name + CR. With a 4-byte PIN and a
		// 5-char name that is 3+2+4+1+5+1 = 16, so buf.array() below is filled exactly.
		ByteBuffer buf = ByteBuffer.allocate(pCmdBuf.length + 2
				+ PINCode.length + 1 + PrinterName.length() + 1);
		try {
			buf.put(pCmdBuf);
			if (IsAuthentication) {
				buf.put((byte) 0x31);
			} else
				buf.put((byte) 0x30);

			// Modes 1 to 3 are sent as ASCII '1' to '3'. Any other value throws and returns 201
			// from the final return.
			if (ConnectionMode == 1) {
				buf.put((byte) 0x31);
			} else if (ConnectionMode == 2) {
				buf.put((byte) 0x32);
			} else if (ConnectionMode == 3) {
				buf.put((byte) 0x33);
			} else {
				TextLog.log.o("BXLSERVICE","SetBluetoothInterface_argument_ERROR");
				lCom_Status = 201;
				throw new Exception();
			}
			buf.put(PINCode);
			buf.put((byte) '\r');
			for (int i = 0; i < PrinterName.length(); ++i) {
				// The cast keeps only the low 8 bits of each char, so one byte is sent per
				// character.
				buf.put((byte) PrinterName.charAt(i));
			}
			buf.put((byte) '\r');

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			lCom_Status = write(buf.array());
			if (lCom_Status == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","SetBluetoothInterface_write_ERROR");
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
				TextLog.log.o("BXLSERVICE","SetBluetoothInterface_Unable to write; closed the socket and get out");
			}
			return lCom_Status;

		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}

		return lCom_Status;
	}
	
	
	private final boolean FOR_LIVING_PLAZA = false;
	private boolean mIsPageMode;
	
	/**
	 * Returns a cached model ID (2000, 2002, 3000, 3100, 3120, 3500, 3520 or 4000). StatusCheck
	 * and error codes come back through the same int.
	 */
	public int GetPrinterModel() {
		TextLog.log.o("BXLSERVICE","GetPrinterModel");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","GetPrinterModel fail : ");
			return StatusCheck;
		}

		// The model is queried only once and then cached
		if (PrinterModelID == 0) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			byte[] pCmdBuf = { 0x1d, 0x49, 0x43 };
			String strModelName = null;
			MsgType = 3;
			recvBytes = 0;
			recievedState = false;
			
			if (Com_Mode == 3) {
				// The USB response wait is raised for this query and set back to 0 after the poll
				// loop.
				mUsbLauncher.setResponseWaitTime(100);
			} 

			int lCom_Status = write(pCmdBuf);
			if (lCom_Status != 0) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","GetPrinterModel_write_ERROR");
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
				TextLog.log.o("BXLSERVICE","GetPrinterModel_Unable to write; closed the socket and get out");
				return lCom_Status;
			}

			int ResponseWaitTimes = 0;
			// Polls up to 100 times at 30 ms, about 3 s. A reply is accepted only once it contains
			// "SPP-" or "SRP-"; anything else keeps the loop waiting.
			while (ResponseWaitTimes < 100) {

				TextLog.log.o("jdoe : ","recievedState : "+recievedState+"   msgtype : "+MsgType+"  recvbyte : "+recvBytes);					
				if (recievedState == true) {
					try {
						strModelName = new String(recvBuffer);
						TextLog.log.o("BXLSERVICE","recvBuffer: "+ strModelName);
						if( (strModelName.indexOf("SPP-") >= 0) ||(strModelName.indexOf("SRP-") >= 0)) {
							TextLog.log.o("BXLSERVICE","GetPrinterModel: " + strModelName);
							lCom_Status = 0;
							break;
						}
					} catch (NullPointerException npe) {
						TextLog.log.o("BXLSERVICE", npe.toString());
						lCom_Status = 403;
					}
				}
				TextLog.log.o("BXLSERVICE","GetPrinterModel_readBuffer check repeat :" + ResponseWaitTimes);
				SystemClock.sleep(30);
				ResponseWaitTimes++;
			}

			// This restores the wait time raised before the write.
			if(Com_Mode == 3){
				mUsbLauncher.setResponseWaitTime(0);
			}
			
			if (lCom_Status != 0) {
				TextLog.log.o("BXLSERVICE","GetPrinterModel_Unable to read; close the socket and get out");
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
				return lCom_Status;
			}

			try {
				// Order matters here: indexOf matches substrings, so "SPP-R200II" must be tested
				// before "SPP-R200", or an R200II reply would be cached as 2000.
				if (strModelName.indexOf("SPP-R200II") >= 0) {
					PrinterModelID = 2002;
				} else if (strModelName.indexOf("SPP-R200") >= 0
						|| strModelName.indexOf("EM 220") >= 0) {
					PrinterModelID = 2000;
				} else if (strModelName.indexOf("SPP-R300") >= 0) {
					PrinterModelID = 3000;
				} else if (strModelName.indexOf("SRP-F310") >= 0) {
					PrinterModelID = 3100;
				} else if (strModelName.indexOf("SRP-F312") >= 0) {
					PrinterModelID = 3120;
				} else if (strModelName.indexOf("SRP-350") >= 0
						|| strModelName.indexOf("T-3") >= 0
						|| strModelName.indexOf("SRP-330") >= 0) {
					PrinterModelID = 3500;
				} else if (strModelName.indexOf("SRP-352") >= 0) {
					PrinterModelID = 3520;
				} else if (strModelName.indexOf("SPP-R400") >= 0) { 
					PrinterModelID = 4000;
				} else {
					// An unknown model is not cached; each later call sends the query again.
					return 103;
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				TextLog.log.o("BXLSERVICE",npe.toString());
				// A failure here leaves the ID at 0 and returns 0, so the next call queries the
				// printer again instead of using the cache.
				PrinterModelID = 0;
			}
		}

		return PrinterModelID;
	}
	
	public String GetModelName() {
		TextLog.log.o("BXLSERVICE","GetModelName");
		String strModelName = null;
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","GetModelName fail : ");
			return strModelName;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return strModelName;
			}
		}
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}
		byte[] pCmdBuf = { 0x1d, 0x49, 0x43 };
		int lCom_Status = -1;
		int ResponseWaitTimes = 0;

		MsgType = 3;
		recvBytes = 0;
		recievedState = false;
		
		if (Com_Mode == 3) {
			mUsbLauncher.setResponseWaitTime(100);
		} 

		lCom_Status = write(pCmdBuf);
		if (lCom_Status != 0) {
			connectState = false;
			TextLog.log.o("BXLSERVICE","GetModelName_write_ERROR");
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
			TextLog.log.o("BXLSERVICE","GetModelName_Unable to write; closed the socket and get out");
			return strModelName;
		}

		// Same 3 s budget, but the first reply is taken as is, with no content check.
		while (ResponseWaitTimes < 100) {

			if (recievedState == true) {
				try {
					// The whole 3074-byte buffer is decoded; trim() drops the trailing zero bytes
					// along with blanks.
					strModelName = new String(recvBuffer).trim();
				} catch (NullPointerException npe) {
					TextLog.log.o("BXLSERVICE", npe.toString());
					lCom_Status = 403;
				}
				TextLog.log.o("BXLSERVICE","recvBuffer: "+strModelName);
				break;

			}
			TextLog.log.o("BXLSERVICE","GetModelName_readBuffer check repeat :" + ResponseWaitTimes);
			SystemClock.sleep(30);
			ResponseWaitTimes++;
		}

		
		if(Com_Mode == 3){
			mUsbLauncher.setResponseWaitTime(0);
		}
		
		if (lCom_Status != 0) {
			TextLog.log.o("BXLSERVICE","GetModelName_Unable to read; close the socket and get out");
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
			return null;
		}

		return strModelName;
	}

	public static final int BXL_PD_LEFT_TO_RIGHT = 0;
	public static final int BXL_PD_BOTTOM_TO_TOP = 1;
	public static final int BXL_PD_RIGHT_TO_LEFT = 2;
	public static final int BXL_PD_TOP_TO_BOTTM = 3;

	public int PrintFsNvImage(int ImageIndex) {
		TextLog.log.o("BXLSERVICE","PrintFsNvImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintFsNvImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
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
		int lCom_Status = 0;

		try {
			// Only 1 to 255 is accepted; anything else returns 201 through the catch below.
			if ((ImageIndex) < 1 || (ImageIndex) > 255) {
				lCom_Status = 201;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			byte[] pCmdBuf = new byte[4];
			pCmdBuf[0] = 0x1C;
			pCmdBuf[1] = 0x70;
			// The fourth byte stays 0 from allocation.
			pCmdBuf[2] = (byte) (ImageIndex);

			int result = write(pCmdBuf);
			if (result == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","PrintFsNvImage_write_ERROR");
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
				TextLog.log.o("BXLSERVICE","PrintFsNvImage_Unable to write; closed the socket and get out");
												
				throw new Exception();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// In Com_Mode 2 without mKeepConnection, the link is dropped after every print call.
		if(Com_Mode == 2 && !mKeepConnection){
			Disconnect(0);
		}

		return lCom_Status;

	}
	
	public int PrintNVImage(int ImageIndex) {
		TextLog.log.o("BXLSERVICE","PrintNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintNVImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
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
		byte[] pCmdBuf = null;
		int nCmdBufLen = 0;
		int lCom_Status = 0;

		try {
			// A StatusCheck or error code from GetPrinterModel matches no case and ends in 103.
			switch (GetPrinterModel()) {
			case 2000:
				nCmdBufLen = 9;
				pCmdBuf = new byte[nCmdBufLen];
				pCmdBuf[0] = 0x08;
				pCmdBuf[1] = 0x5E;
				pCmdBuf[2] = 0x4C;
				pCmdBuf[3] = 0x04;
				pCmdBuf[4] = 0x00;
				pCmdBuf[5] = 0x45;

				// Model 2000 takes the index as one raw byte; the other models below take two
				// ASCII digits.
				pCmdBuf[6] = (byte) (ImageIndex);

				pCmdBuf[7] = (byte) 1;
				pCmdBuf[8] = (byte) 1;

				break;
			case 3000:
			case 3100:
			case 3120:
			case 2002:
			case 3500:
			case 3520:
			case 4000:
				nCmdBufLen = 11;
				pCmdBuf = new byte[nCmdBufLen];
				pCmdBuf[0] = 0x1D;
				pCmdBuf[1] = 0x28;
				pCmdBuf[2] = 0x4C;
				pCmdBuf[3] = 0x06;
				pCmdBuf[4] = 0x00;
				pCmdBuf[5] = 0x30;
				pCmdBuf[6] = 0x45;
				// Image index as two ASCII digits
				pCmdBuf[7] = (byte) ((byte) (ImageIndex / 10) + 0x30);
				pCmdBuf[8] = (byte) ((byte) (ImageIndex % 10) + 0x30);
				pCmdBuf[9] = 1;
				pCmdBuf[10] = 1;
				break;
			default:
				lCom_Status = 103;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			int result = write(pCmdBuf);
			if (result == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","PrintNVImage_write_ERROR");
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
				TextLog.log.o("BXLSERVICE","PrintNVImage_Unable to write; closed the socket and get out");
				throw new Exception();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		
		if(Com_Mode == 2 && !mKeepConnection){
			Disconnect(0);
		}

		return lCom_Status;
	}

	public int PrintAllNVImage() {
		TextLog.log.o("BXLSERVICE","PrintAllNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintAllNVImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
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
		byte[] pCmdBuf = null;
		int nCmdBufLen = 0;
		int lCom_Status = 0;
		int nImageNumber = 0;

		try {
			int printerModel = GetPrinterModel();
			switch (printerModel) {
			case 2000:
				nCmdBufLen = 9;
				pCmdBuf = new byte[nCmdBufLen];
				pCmdBuf[0] = 0x08;
				pCmdBuf[1] = 0x5E;
				pCmdBuf[2] = 0x4C;
				pCmdBuf[3] = 0x04;
				pCmdBuf[4] = 0x00;
				pCmdBuf[5] = 0x45;
				pCmdBuf[6] = 0x00;
				pCmdBuf[7] = (byte) 1;
				pCmdBuf[8] = (byte) 1;
				// Model 2000 walks a fixed 78 indices, 0 to 77. The other models walk the list
				// from GetNVImageAddressList.
				nImageNumber = 78;
				break;
			case 3000:
			case 3100:
			case 3120:
			case 2002:
			case 3500:
			case 4000:
				nCmdBufLen = 11;
				pCmdBuf = new byte[nCmdBufLen];
				pCmdBuf[0] = 0x1D;
				pCmdBuf[1] = 0x28;
				pCmdBuf[2] = 0x4C;
				pCmdBuf[3] = 0x06;
				pCmdBuf[4] = 0x00;
				pCmdBuf[5] = 0x30;
				pCmdBuf[6] = 0x45;
				pCmdBuf[7] = (byte) 0x00;
				pCmdBuf[8] = (byte) 0x00;
				pCmdBuf[9] = 1;
				pCmdBuf[10] = 1;
				lCom_Status = GetNVImageAddressList();
				if (lCom_Status != 0) {
					throw new Exception();
				}
				nImageNumber = NVImageAddressList.size();
				break;
			default:
				lCom_Status = 103;
				throw new Exception();
			}

			// The receive state is reset once for the whole batch, not before each image.
			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			for (int nImageCount = 0; nImageCount < nImageNumber; ++nImageCount) {
				switch (printerModel) {
				case 2000:
					pCmdBuf[6] = (byte) nImageCount;
					break;
				case 3000:
				case 3100:
				case 3120:
				case 2002:
				case 3500:
				case 3520:
				case 4000:
					// Each list entry supplies the two index bytes at positions 7 and 8.
					pCmdBuf[7] = NVImageAddressList.get(nImageCount)
							.get(0);
					pCmdBuf[8] = NVImageAddressList.get(nImageCount)
							.get(1);
					break;
				}
				
				lCom_Status = write(pCmdBuf);
				if (lCom_Status == 402) {
					connectState = false;
					TextLog.log.o("BXLSERVICE","PrintAllNVImage_write_ERROR");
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
					TextLog.log.o("BXLSERVICE","PrintAllNVImage_Unable to write; closed the socket and get out");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if(Com_Mode == 2 && !mKeepConnection){
			Disconnect(0);
		}
		return lCom_Status;
	}

	public int RemoveNVImage(int Index) {
		TextLog.log.o("BXLSERVICE","RemoveNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","RemoveNVImage fail : ");
			return StatusCheck;
		}
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}
		byte[] pCmdBuf = null;
		int nCmdBufLen = 0;
		int lCom_Status = 0;

		try {

			// Model 2000 is refused with 103 before anything is sent.
			if (GetPrinterModel() == 2000) {
				lCom_Status = 103;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			nCmdBufLen = 9;
			pCmdBuf = new byte[nCmdBufLen];
			pCmdBuf[0] = 0x1D;
			pCmdBuf[1] = 0x28;
			pCmdBuf[2] = 0x4C;
			pCmdBuf[3] = 0x04;
			pCmdBuf[4] = 0x00;
			pCmdBuf[5] = 0x30;
			pCmdBuf[6] = 0x42;
			// Image index as two ASCII digits
			pCmdBuf[7] = (byte) ((byte) (Index / 10) + 0x30);
			pCmdBuf[8] = (byte) ((byte) (Index % 10) + 0x30);

			lCom_Status = write(pCmdBuf);
			if (lCom_Status != 0) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","RemoveNVImage_write_ERROR");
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
				TextLog.log.o("BXLSERVICE","RemoveNVImage_Unable to write; closed the socket and get out");
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		if(Com_Mode == 2 && !mKeepConnection){
			Disconnect(0);
		}
		return lCom_Status;

	}
}
