package com.bixolon.android.library;

import android.os.SystemClock;
import java.nio.ByteBuffer;

public class BxlService {
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	/**
	 * Tags the pending request: 0 for Directio, 1 for IC power and status and MSR cancel, 2 when
	 * MSR track reading is re-armed, 3 for APDU.
	 */
	private int MsgType;

	/**
	 * Static, so every BxlService instance shares it. Each request clears it before waiting, and
	 * the polling loops only read recvBuffer once it turns true.
	 */
	static boolean recievedState = true;
	private boolean connectState = false;
	private byte[] recvBuffer = new byte[3074];
	private int recvBytes;

	/**
	 * Starts at 600. IcOn sets 605 when power-on status is 0, and IcOff or MsrCancel put it back
	 * to 600. While it is 604, every IC command returns 103 unless iMsrReadMode is 8; Directio
	 * refuses both 604 and 605.
	 */
	private int m_lState = 600;

	/**
	 * In mode 2 the MSR and Directio calls drop the link before returning unless mKeepConnection
	 * is set; the IC calls never do.
	 */
	private int Com_Mode = 0;

	// MSR function
	public static int iMsrReadMode = 1;
	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];

	private int MsrTrack1_Status = 0;
	private int MsrTrack2_Status = 0;
	private int MsrTrack3_Status = 0;

	// Protocol command
	private static final byte[] MSR_CANCEL_READERMODE_COMMAND = new byte[] {
			(byte) 0x1B, (byte) 0x4D, (byte) 0x63 };

	private static final byte[] IC_PowerON = new byte[] { (byte) 0x1F, (byte) 0x53, (byte) 0x12 };

	private static final byte[] IC_PowerOFF = new byte[] { (byte) 0x1F, (byte) 0x53, (byte) 0x11 };

	private static final byte[] IC_StatusGet = new byte[] { (byte) 0x1F, (byte) 0x53, (byte) 0x17 };

	private static final byte[] IC_ApduHeader = new byte[] { (byte) 0x1F, (byte) 0x53, (byte) 0x15 };

	private boolean bTerminate = false;

	private boolean mKeepConnection = false;

	public int MsrCancel() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

				TextLog.log.o("BXLSERVICE","MsrCancel");
		mKeepConnection = false;
		
		if ((iMsrReadMode == 8) || (m_lState == 605)) {
			return 103; // printer you using is not yet set commands
		}
		
		MsgType = 1;

		if (connectState == false) {
			// returnValue[0] is still 0 here, so any nonzero ReConnect result returns 401.
			if ((ReConnect() != 0) && (returnValue[0] != 604) && (returnValue[0] != 603)) {
				TextLog.log.o("BXLSERVICE","MsrCancel_Bluetooth reconnect fail");
				return 401;
			}
			SystemClock.sleep(50);
		}

		returnValue[0] = GetPrinterModel();
		if ((returnValue[0] == 2000) || (returnValue[0] == 3000)
				|| (returnValue[0] == 2002) || (returnValue[0] == 4000)) {
			try {
				if ((iMsrReadMode == 1) || (iMsrReadMode == 2)
						|| (iMsrReadMode == 3) || (iMsrReadMode == 4)
						|| (iMsrReadMode == 5) || (iMsrReadMode == 6)
						|| (iMsrReadMode == 7)) {
					// Send Message
					if (m_lState == 604) {
						returnValue[0] = 0;
						recievedState = true;
						recvBytes = 0;
						returnValue[0] = this.write(MSR_CANCEL_READERMODE_COMMAND);
						if (returnValue[0] == 402) {
							connectState = false;
							TextLog.log.o("BXLSERVICE","MsrReady_write_ERROR");
							if (mConnectThread != null) {
								mConnectThread.cancel();
								mConnectThread = null;
							}

							// The thread is interrupted and flagged before the 100 ms pause and
							// cancel; the reference is cleared last so later calls start without a
							// connected thread.
							if (mConnectedThread != null) {
								mConnectedThread.interrupt();
								bTerminate = true;
								SystemClock.sleep(100);
								mConnectedThread.cancel();
								mConnectedThread = null;
							}

							TextLog.log.o("BXLSERVICE","MsrReady_Unable to write; closed the socket and get out");
						}
						// Runs whether or not the write failed, so the state always leaves 604.
						m_lState = 600;
					} else {
						// Outside state 604 nothing is sent and the call reports 0.
						returnValue[0] = 0;
						// leaves the try block; the catch only logs it
						throw new Exception();
					}
				} else {
					returnValue[0] = 103;
				}
			} catch (Exception e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE",e.toString());
			}

		} else {
			returnValue[0] = 103;
		}

		// MsrCancel cleared mKeepConnection on entry, so in mode 2 it always disconnects here.
		if ((Com_Mode == 2) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return returnValue[0];
	}

	public byte[] MsrTrack1() {
				TextLog.log.o("BXLSERVICE","Msrtrack1");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}

				TextLog.log.o("BXLSERVICE","MsrTrack1_Bluetooth reconnect fail");
				return null;
			}
		}

		int Status = GetPrinterModel();
		if ((Status == 2000) || (Status == 3000) || (Status == 2002)
				|| (Status == 4000)) {
			// In state 604 the receive flag is re-armed with MsgType 2 before the buffered track
			// is handed out.
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == 2) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}
		byte[] Track1 = null;

		// Null when no track is buffered. Otherwise all 200 bytes are copied, unused tail
		// included, and the status is cleared so each swipe is returned once.
		if (MsrTrack1_Status != 0) {
			Track1 = new byte[MsrTrack1.length];
			for (int counter = 0; counter < MsrTrack1.length; counter++) {

				Track1[counter] = MsrTrack1[counter];
			}
			MsrTrack1_Status = 0;
		}

		if ((Com_Mode == 2) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return Track1;
	}

	public byte[] MsrTrack2() {
				TextLog.log.o("BXLSERVICE","Msrtrack2");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				
				TextLog.log.o("BXLSERVICE","MsrTrack2_Bluetooth reconnect fail");
				return null;
			}
		}

		int Status = GetPrinterModel();
		if ((Status == 2000) || (Status == 3000) || (Status == 2002)
				|| (Status == 4000)) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == 2) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}

		byte[] Track2 = null;

		if (MsrTrack2_Status != 0) {
			Track2 = new byte[MsrTrack2.length];
			for (int counter = 0; counter < MsrTrack2.length; counter++) {
				Track2[counter] = MsrTrack2[counter];
			}
			MsrTrack2_Status = 0;
		}

		if ((Com_Mode == 2) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return Track2;
	}

	public byte[] MsrTrack3() {
				TextLog.log.o("BXLSERVICE","Msrtrack3");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE","MsrTrack3_Bluetooth reconnect fail");
				return null;
			}
		}

		int Status = GetPrinterModel();
		if ((Status == 2000) || (Status == 3000) || (Status == 2002)
				|| (Status == 4000)) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == 2) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}

		byte[] Track3 = null;

		if (MsrTrack3_Status != 0) {
			Track3 = new byte[MsrTrack3.length];
			for (int counter = 0; counter < MsrTrack3.length; counter++) {
				Track3[counter] = MsrTrack3[counter];
			}
			MsrTrack3_Status = 0;
		}

		if ((Com_Mode == 2) && (mKeepConnection == false)) {
			Disconnect(0);
		}
		return Track3;
	}

	public int IcOn(byte[] IcData, int[] DataLength) {
				TextLog.log.o("BXLSERVICE","icOn");
		// Proceeds only in reader mode 8 or when the state is not 604.
		if ((iMsrReadMode == 8) || (m_lState != 604)) {
			int returnValue = GetStatus();
			if ((returnValue == 0) || (returnValue == 604)
					|| (returnValue == 605) || (returnValue == 603)) {
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcOn_Printer status fail : " + returnValue);
				return returnValue;
			}

			returnValue = GetPrinterModel();
			if (returnValue == 2000) {
				returnValue = this.write(IC_PowerON);
				if (returnValue == 402) {
					connectState = false;
					TextLog.log.o("BXLSERVICE","IcOn_write_ERROR");
					recievedState = true;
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
					TextLog.log.o("BXLSERVICE","IcOn_Unable to write; closed the socket and get out");
					return returnValue;
				}

				MsgType = 1;
				recievedState = false;
				recvBytes = 0;

				// Waits at most 101 polls of 100 ms, about 10.1 seconds.
				for (int i = 0; i <= 100; i++) {
					if (recievedState == false) {
						SystemClock.sleep(100);
						continue;
					}

					// Reply frame: 0x02, 0x80, a length byte counting the status, the status, then
					// data.
					if ((recvBuffer[0] == 0x02)
							&& ((recvBuffer[1] & 0xFF) == 0x80)) {
						if (recvBuffer[3] == (byte) 0x00) {
							m_lState = 605;
						}

						recvBytes = 0;
						returnValue = recvBuffer[3] & 0xFF;
					} else {
						recvBytes = 0;

						connectState = false;
						recievedState = true;
						recvBytes = 0;
						TextLog.log.o("BXLSERVICE","IcOn_Unable to read; close the socket and get out");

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

						TextLog.log.o("BXLSERVICE","IcOn_Unable to read; closed the socket and get out");
						return 403;
					}
					break;
				}

				try {
					// The length byte includes the status byte. A length of 9 copies 8 bytes from
					// recvBuffer[4..11]; an IcData array too small for them ends in 102.
					DataLength[0] = recvBuffer[2] - 1;
					for (int counter = 0; counter < DataLength[0]; counter++) {
						IcData[counter] = recvBuffer[counter + 4];
					}

				} catch (Exception e) {
					TextLog.log.o("BXLSERVICE",e.toString());
					return 102;
				}
				return returnValue;
			} else {
				return 103; // printer you using is not yet set commands
			}

		} else { // m_lState == 604
			return 103;
		}
	}

	public int IcOff() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
				TextLog.log.o("BXLSERVICE","icOff");
		if ((iMsrReadMode == 8) || (m_lState != 604)) {
			returnValue[0] = GetStatus();
			if ((returnValue[0] == 0) || (returnValue[0] == 604)
					|| (returnValue[0] == 605) || (returnValue[0] == 603)) {
				returnValue[0] = 0;
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcOff_Printer status fail : " + returnValue[0]);
				return returnValue[0];
			}

			returnValue[0] = GetPrinterModel();
			if (returnValue[0] == 2000) {

				returnValue[0] = 0;
				returnValue[0] = this.write(IC_PowerOFF);
				if (returnValue[0] == 402) {
					connectState = false;
					TextLog.log.o("BXLSERVICE","IcOff_write_ERROR");
					recievedState = true;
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
					TextLog.log.o("BXLSERVICE","IcOff_Unable to write; closed the socket and get out");
					return returnValue[0];
				}
				returnValue[0] = 0;
				MsgType = 1;
				recievedState = false;
				recvBytes = 0;

				for (int i = 0; i <= 100; i++) {
					if ((recievedState == false) || (recvBytes == 0)) {
						SystemClock.sleep(100);
						continue;
					}

					// A reply under 4 bytes has no status byte, so it is rejected before indexing.
					if (recvBytes < 4) {
						recvBytes = 0;
						return 403;
					}

					if ((recvBuffer[0] == 0x02) && (recvBuffer[1] == (byte) 0x80)) {
						if (recvBuffer[3] == (byte) 0x00) {
							m_lState = 600;
						}

						recvBytes = 0;
						// Returned as a signed byte, so a status of 0x80 or above comes back
						// negative; 0x90 gives -112.
						return recvBuffer[3];
					}
					recvBytes = 0;
					return 403;
				}

				// Reached only when 101 polls pass with no reply; the link is torn down and 403
				// returned.
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.o("BXLSERVICE","IcOff_Unable to read; close the socket and get out");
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
				TextLog.log.o("BXLSERVICE","IcOff_Unable to read; close the socket and get out");
				return 403;
			} else {
				return 103; // printer you using is not yet set commands
			}

		} else { // m_lState == 604
			return 103;
		}
	}

	public int IcGetStatus(byte[] IcData) {
				TextLog.log.o("BXLSERVICE","IcGetStatus");
		if ((iMsrReadMode == 8) || (m_lState != 604)) {
			if (connectState == false) {
				if (ReConnect() != 0) {
					if (m_lState == 604) {
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.o("BXLSERVICE","MsrTrack3_Bluetooth reconnect fail");
					return 401;
				}

			}

			int Status = GetPrinterModel();
			if (Status == 2000) {
				Status = this.write(IC_StatusGet);
				if (Status == 402) {
					connectState = false;
					TextLog.log.o("BXLSERVICE","IcGetStatus_write_ERROR");
					recievedState = true;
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
					TextLog.log.o("BXLSERVICE","IcGetStatus_Unable to write; closed the socket and get out");
					return Status;
				}
				MsgType = 1;
				recievedState = false;
				recvBytes = 0;

				for (int i = 0; i <= 100; i++) {
					if (recievedState == false) {
						SystemClock.sleep(100);
						continue;
					}

					// A status reply must carry length byte 7: one status byte plus 6 data bytes
					// copied from recvBuffer[4..9], so IcData needs at least 6 bytes.
					if ((recvBuffer[0] == 0x02)
							&& ((recvBuffer[1] & 0xFF) == 0x80)
							&& (recvBuffer[2] == 7)) {
						recvBytes = 0;
						try {
							for (int counter = 0; counter < (recvBuffer[2] - 1); counter++) {
								IcData[counter] = recvBuffer[counter + 4];
							}
						} catch (Exception e) {
							TextLog.log.o("BXLSERVICE",e.toString());
							return 102;
						}
						// Masked, so the status is returned in the range 0..255.
						return recvBuffer[3] & 0xFF;
					}

					recvBytes = 0;
					Status = 403;
					break;
				}

				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.o("BXLSERVICE","IcGetStatus_Unable to read; close the socket and get out");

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
				TextLog.log.o("BXLSERVICE","IcGetStatus_Unable to read; close the socket and get out");

				return Status;
			} else {
				return 103; // printer you using is not yet set commands
			}
		} else { // m_lState == 604
			return 103;
		}
	}

	public int Directio(byte[] pSend, int uiLength, byte[] pReceive,
			int[] uiReceiveLength) {
		int[] Status = new int[1];
		Status[0] = 0;
				TextLog.log.o("BXLSERVICE","Directio");
		if ((m_lState == 605) || (m_lState == 604)) {
			return 103; // printer you using is not yet set commands
		}
		
		// uiReceiveLength[0] is the capacity of pReceive on entry and the received count on
		// success.
		if ((pSend == null) || (uiLength == 0) || (pReceive == null)
				|| (uiReceiveLength[0] == 0)) {
			return 201;
		}

		if (connectState == false) {
			Status[0] = ReConnect();
			if (Status[0] != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				
				TextLog.log.o("BXLSERVICE","GetPrinterName_Bluetooth reconnect fail");
				return 401;
			}
		}

		Status[0] = 0;
		MsgType = 0;
		recvBytes = 0;
		recievedState = false;

		// The whole pSend array is written; uiLength is only checked for zero.
		Status[0] = this.write(pSend);

		try {
			if (Status[0] == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE","DirectioSendData_write_ERROR");
				recievedState = true;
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
				TextLog.log.o("BXLSERVICE","DirectioSendData_Unable to write; closed the socket and get out");
				throw new Exception();
			}

			for (int i = 0; i <= 100; i++) {
				if (recievedState == true) {

					// A reply longer than the capacity copies nothing and returns 102.
					if (recvBytes <= uiReceiveLength[0]) {
						for (int counter = 0; counter < recvBytes; counter++) {
							pReceive[counter] = recvBuffer[counter];
						}

						uiReceiveLength[0] = recvBytes;
						Status[0] = 0;
					} else {
						recvBytes = 0;
						recievedState = true;
						Status[0] = 102;
					}
					// leaves the try block with the result already set
					throw new Exception();
				} else {
					SystemClock.sleep(100);
				}
			}

			{
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				TextLog.log.o("BXLSERVICE","Directio_Unable to read; close the socket and get out");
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
				TextLog.log.o("BXLSERVICE","Directio_Unable to read; closed the socket and get out");
				Status[0] = 403;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Status[0] = 402;
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}

		if ((Com_Mode == 2) && (mKeepConnection == false)) {
			Disconnect(0);
		}
		return Status[0];
	}

	public int IcApdu(byte[] pApdu, int uiLength, byte[] pReceive,
			int[] uiReceiveLength) {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
				TextLog.log.o("BXLSERVICE","IcApdu");
		if ((iMsrReadMode == 8) || (m_lState != 604)) {
			// On every failure return uiReceiveLength[0] is set to 0.
			if ((pApdu == null) || (uiLength == 0) || (pReceive == null)
					|| (uiReceiveLength[0] == 0)) {
				uiReceiveLength[0] = 0;
				return 201;
			}

			returnValue[0] = GetStatus();
			if ((returnValue[0] == 0) || (returnValue[0] == 604)
					|| (returnValue[0] == 605) || (returnValue[0] == 603)) {
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcApdu_Printer status fail : " + returnValue[0]);
				uiReceiveLength[0] = 0;
				return returnValue[0];
			}

			returnValue[0] = GetPrinterModel();
			if (returnValue[0] == 2000) {
				// header, APDU length byte, APDU
				ByteBuffer buffer = ByteBuffer.allocate(IC_ApduHeader.length
						+ uiLength + 1);
				for (int counter = 0; counter < IC_ApduHeader.length; counter++) {
					buffer.array()[counter] = IC_ApduHeader[counter];
				}
				// Only the low 8 bits of uiLength go into the length byte, so APDUs must stay
				// within 255 bytes. A 5-byte APDU gives a 9-byte frame.
				buffer.array()[IC_ApduHeader.length] = (byte) uiLength;

				for (int counter = 0; counter < uiLength; counter++) {
					buffer.array()[IC_ApduHeader.length + 1 + counter] = pApdu[counter];
				}

				// Set before the write here, where the other commands set it afterwards.
				MsgType = 3;
				returnValue[0] = 0;
				returnValue[0] = this.write(buffer.array());
				buffer.clear();
				buffer = null;
				if (returnValue[0] == 402) {
					connectState = false;
					TextLog.log.o("BXLSERVICE","IcApduSendData_write_ERROR");
					recievedState = true;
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
					TextLog.log.o("BXLSERVICE","IcApduSendData_Unable to write; closed the socket and get out");
					uiReceiveLength[0] = 0;
					return returnValue[0];
				}
				recievedState = false;
				recvBytes = 0;

				for (int i = 0; i <= 100; i++) {
					if ((recievedState == false) || (recvBytes == 0)) {
						SystemClock.sleep(100);
						continue;
					}

					// The capacity is compared with the whole reply, framing included, not just
					// the payload.
					if (recvBytes <= uiReceiveLength[0]) {
						if ((recvBuffer[0] == 0x02)
								&& (recvBuffer[1] == (byte) 0x80)) {
							// The payload excludes the 4 header bytes and one trailing byte:
							// recvBytes 12 copies 7 bytes from recvBuffer[4..10].
							for (int counter = 0; counter < (recvBytes - 5); counter++) {
								pReceive[counter] = recvBuffer[counter + 4];
							}

							uiReceiveLength[0] = recvBytes - 5;
							// Signed, as in IcOff, so statuses of 0x80 and above are negative.
							return recvBuffer[3];
						} else {
							uiReceiveLength[0] = 0;
							return 403;
						}
					} else {
						recvBytes = 0;
						recievedState = true;
						uiReceiveLength[0] = 0;
						return 102;
					}
				}

				{
					// Reached after about 10 seconds with no reply; the link is torn down and 403
					// returned.
					connectState = false;
					recievedState = true;
					recvBytes = 0;
					TextLog.log.o("BXLSERVICE","IcApdu_Unable to read; close the socket and get out");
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
					TextLog.log.o("BXLSERVICE","IcApdu_Unable to read; close the socket and get out");
					return 403;
				}

			} else {
				return 103; // printer you using is not yet set commands
			}

		} else { // m_lState == 604
			uiReceiveLength[0] = 0;
			return 103;
		}
	}

}
