package com.bixolon.android.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import java.nio.ByteBuffer;

/**
 * Sends printer commands over a connection held in mConnectThread and mConnectedThread. The public
 * methods return 0 or a write() result on success. They return 401 when reconnecting fails, 402
 * when a write failed, 103 for an unsupported model or MSR mode, and 201 for a bad image argument.
 */
public class BxlService
{
	
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;	
	private int MsgType;	
	static boolean recievedState = true;
	private boolean connectState = false;
	private byte[] recvBuffer = new byte[3074];
	private byte[] recvBuffer2 = new byte[1024];
	private int recvBytes;	
	private int m_lState = 600;
	private int Com_Mode = 0; 
	private int StatusCheck = 0;
	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];
	private int MsrTrack1_Status = 0;
	private int MsrTrack2_Status = 0;
	private int MsrTrack3_Status = 0;
	private static final byte[]  MSR_TRACK123_READERMODE_COMMAND = {(byte)0x1B, (byte)0x4D, (byte)0x42}; // ESC M B
	private static final byte[] ESC_LF = {0x0a};
	private static final byte[] ESC_FF = {0x0c};
	private static final byte[] Label_Mode;
	private static final byte[] Receipt_Mode;
	private static final byte[] Auto_Calibration;
	private boolean bTerminate = false;
	
	/**
	 * Decodes an image file and hands it to printImage(). Returns 201 if the arguments are out of
	 * range or the file cannot be decoded, and 401 if there is no connection and reconnecting
	 * fails.
	 */
	public int printImage2 (String fileName, int width, int alignment, int level) {
		int ret = 0;
				
		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}
		TextLog.log.o ("BXLSERVICE", "* printImage: " + fileName + ", width = " + width + ", alignment = " + alignment + ", level = " + level);
		TextLog.log.o ("BXLSERVICE", "PrintImage_ExternalStorageDirectory " + Environment.getExternalStorageDirectory().getAbsolutePath());
		TextLog.log.o ("BXLSERVICE", "PrintImage_ExternalStorageState " + Environment.getExternalStorageState());
		
		try {
			// Width must be -1, -2 or at least 1, and alignment must be 0, 1 or 2. Level is not
			// checked here.
			if ((-1 != width && -2 != width && 1 > width) ||
				 alignment < 0 || alignment > 2) {
				TextLog.log.o ("BXLSERVICE", "PrintImage_Width(or Alignment or Level)' value Error");
				ret = 201;
				throw new Exception ();
			}
			
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Decodes at full resolution (sample size 1) in RGB_565.
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inSampleSize = 1;
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	
			Bitmap currentImage = BitmapFactory.decodeFile(fileName, bitmapOptions);
			
			if(currentImage == null) {
				TextLog.log.o("BXLSERVICE", "error: can not decode " + fileName);
				ret = 201;
				throw new Exception();
			}
			
			TextLog.log.o ("BXLSERVICE", "currentImage " + currentImage.getConfig());

			ret = printImage (currentImage, width, alignment, level);
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o ("BXLSERVICE", e.toString());
		}
		return ret;
	}

	/**
	 * Prints a bitmap using the raster command, or run-length encoded data on models 3100, 3120,
	 * 3500 and 3520. The bitmap is recycled partway through, so callers must not use it after this
	 * call.
	 */
	public int printImage (Bitmap bitmap, int width, int alignment, int level) {
		byte[] alignCommand = null;
		int ret = 0;
		try {
			// Dot width for any model not listed below.
			int printerWidth = 384;
			int printerModel = GetPrinterModel();
			
			if (3000 == printerModel) {
				printerWidth = 576;
			} else if (3100 == printerModel) {
				printerWidth = 512;
			} else if (3120 == printerModel) {
				printerWidth = 576;
			} else if (3500 == printerModel) {
				printerWidth = 512;
			} else if (3520 == printerModel) {
				printerWidth = 576;
			} else if (4000 == printerModel) {
				printerWidth = 832;
			}

			int imageWidth = bitmap.getWidth ();
			int imageHeight = bitmap.getHeight ();

			TextLog.log.o ("BXLSERVICE", "IMAGE: " + imageWidth + " " + imageHeight);
			TextLog.log.o ("BXLSERVICE", "LEVEL: " + level);
			// A width of -1 or one wider than the printer becomes the printer width. A width of -2
			// uses the image width capped at the printer width. For example, a 600-dot image with
			// -2 on a 512-dot model prints at 512, while a 300-dot image prints at 300.
			if (-1 == width || width > printerWidth) {
				width = printerWidth;
			}
			if (-2 == width && imageWidth >= printerWidth) {
				width = printerWidth;
			}
			if (-2 == width && imageWidth <= printerWidth) {
				width = imageWidth;
			}

			
			byte[] printData = BxlBitmap.bitmap2printerData(bitmap, width, level);

			int printingheight = BxlBitmap.getBitmapHeight(bitmap, width);
						
			// Recycled only after the print data and height have been derived from it.
			bitmap.recycle ();
			bitmap = null;
			
			// These models take run-length encoded image data
			if ((3500 == printerModel) || 
				(3520 == printerModel) || 
				(3100 == printerModel) || 
				(3120 == printerModel)) {
				// The encoder writes into this fixed 172032-byte buffer, and only the first
				// prevSize bytes are sent.
				byte[] prevBuffer = new byte[4096 * 42];
				int prevSize = prevBuffer.length;
				
				int bytesOfWidth = 0;
				// Rounds up to whole bytes, so a width of 500 dots gives 63 bytes per row.
				if( width % 8 == 0 ) {
					bytesOfWidth = width / 8;
				} else {
					bytesOfWidth = width / 8 + 1;
				}
				
				prevSize = ImageProcessor.runLengthEncoding( printData, bytesOfWidth, printingheight, prevBuffer );				

				byte[] frontBuffer = new byte[prevSize];
				
				for( int n = 0; n < prevSize; n++ ) {
					frontBuffer[n] = prevBuffer[n];
				}
				
				// If the encoder produced nothing, nothing is sent and ret stays 0.
				if( prevSize > 0 ) {
					ret = write( new byte[] {0x1B, 0x61, (byte) alignment} ); // Align
					ret = write( frontBuffer );

					if (402 == ret) {
						connectState = false;
						TextLog.log.o ("BXLBITMAP", "PrintImage_write_ERROR");
						if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
						// The connected thread gets 100 ms after bTerminate is set before cancel()
						// is called.
						if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			         }
				}
				
				// Jumps to the catch below so the raster path is skipped. The Com_Mode 2
				// disconnect still runs afterwards.
				throw new Exception();
			}

			alignCommand = new byte[3];

			alignCommand[0] = 0x1B;
			alignCommand[1] = 0x61;

			int widthBytes = 0;

			byte[] frontBuffer2 = new byte[8];

			// This is the ESC/POS "GS v 0" raster header. Byte 3 (the mode) stays 0 from array
			// initialisation.
			frontBuffer2[0] = 0x1D;
			frontBuffer2[1] = 0x76;
			frontBuffer2[2] = 0x30;

			
			// Data Setting for Printing
			switch (alignment) {
				case 0:
					alignCommand[2] = 0;
					break;
				case 1:
					alignCommand[2] = 1;
					break;
				case 2:
					alignCommand[2] = 2;
					break;
				default:
					ret = 201;
					throw new Exception();
			}

			widthBytes = BxlBitmap.bytesOfWidth(width);
			// Width in bytes and height in dots, each low byte first. For example, 72 bytes and
			// 300 dots give 0x48 0x00 0x2C 0x01.
			frontBuffer2[4] = (byte) (widthBytes % 0x100);
			frontBuffer2[5] = (byte) (widthBytes / 0x100);
			frontBuffer2[6] = (byte) (printingheight % 0x100);
			frontBuffer2[7] = (byte) (printingheight / 0x100);

			try {
				
				// Sends align, then size header, then data, in that order. A 402 stops the
				// remaining steps.
				for (int step = 0; step < 3; step++) {
					switch (step) {
						case 0:
							ret = write (alignCommand); // Align
							break;
						case 1:
							ret = write (frontBuffer2); // Size
							break;
						case 2:
							ret = write (printData); // Data
							break;
						default:
							break;

					}

					if (402 == ret) {
						connectState = false;
						TextLog.log.o ("BXLBITMAP", "PrintImage_write_ERROR");
						if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
						if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
						TextLog.log.o ("BXLBITMAP", "PrintImage_Unable to write; closed the socket and get out");
						break;
					}
				}

				// 604 is the state MsrReady() enters. Setting recievedState to false and MsgType
				// to 2 again keeps that MSR wait state after a print.
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
			} finally {

				printData = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// In Com_Mode 2 the link is closed after each command unless MsrReady() set
		// mKeepConnection.
		if (2 == Com_Mode) {
			if (!mKeepConnection) {
				Disconnect (0);
			}
		}
		return ret;
	}

	public int AutoCalibration () {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "AutoCalibration");

		// A nonzero StatusCheck is returned as-is, before any connection attempt.
		if (0 != StatusCheck) {
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_Printer status fail : ");
			return StatusCheck;
		}
		
		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}

		int type = GetPrinterModel();
		// Only models 2000, 2002, 3000 and 4000 accept this command. Others get 103.
		if ((2000 != type) && (3000 != type) && (2002 != type)
				&& (4000 != type)) {
			if (2 == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		returnValue[0] = 0;
		
		ByteBuffer send = ByteBuffer.allocate (Auto_Calibration.length);
		byte[] SendBuffer = send.array ();

		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = Auto_Calibration[i];
		}
				
		returnValue[0] = 0;
		
		// recievedState is set to true for this write and reset below if the MSR state 604 is
		// active.
		recievedState = true;
		recvBytes = 0;

		returnValue[0] = write (send.array ());
		
		send.clear ();
		send = null;
		
		if (402 == returnValue[0]) {
			
			connectState = false;
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_write_ERROR");
			if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_Unable to write; closed the socket and get out");
		}
				
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		if (2 == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	
	public int ChangeMode (boolean printMode) {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "AutoCalibration");

		if (0 != StatusCheck) {
			TextLog.log.o ("BXLSERVICE", "ChangeMode_Printer status fail : ");
			return StatusCheck;
		}
		if (true != connectState) {
			if(0 != ReConnect()) {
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

		int type = GetPrinterModel();
		if ((2000 != type) && (3000 != type) && (2002 != type)
				&& (4000 != type)) {
			if (2 == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		returnValue[0] = 0;
		
		// The buffer is sized from Receipt_Mode, so Label_Mode is copied only up to that length
		// and must be at least that long.
		ByteBuffer send = ByteBuffer.allocate (Receipt_Mode.length);
		byte[] SendBuffer = send.array ();

		// True selects receipt mode and false selects label mode.
		if (printMode) {
			for (int i = 0; i < SendBuffer.length; i++) {
				SendBuffer[i] = Receipt_Mode[i];
			}															
		} else {
			for (int i = 0; i < SendBuffer.length; i++) {
				SendBuffer[i] = Label_Mode[i];
			}															
		}	
		
		returnValue[0] = 0;
		
		recievedState = true;
		recvBytes = 0;

		returnValue[0] = write (send.array ());
		
		send.clear ();
		send = null;
		
		if (402 == returnValue[0]) {
			
			connectState = false;
			TextLog.log.o ("BXLSERVICE", "ChangeMode_write_ERROR");
			if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			
			TextLog.log.o ("BXLSERVICE", "ChangeMode_Unable to write; closed the socket and get out");
		}
				
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		if (2 == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	
	public int LineFeed (int Value) {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "LineFeed");

		if (0 != StatusCheck) {
			TextLog.log.o ("BXLSERVICE", "LineFeed_Printer status fail : ");
			return StatusCheck;
		}
		if (true != connectState) {
			if(0 != ReConnect()) {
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

		returnValue[0] = 0;
		
		// Sends Value line-feed bytes. A Value of 0 sends an empty write. A negative Value makes
		// allocate() throw, and that exception is not caught here.
		ByteBuffer send = ByteBuffer.allocate (ESC_LF.length * Value);
		byte[] SendBuffer = send.array ();

		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = (byte) 0x00;
		}
		
		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = ESC_LF[0];
		}
		
		returnValue[0] = 0;
		
		recievedState = true;
		recvBytes = 0;

		returnValue[0] = write (send.array ());
		
		send.clear ();
		send = null;
		
		if (402 == returnValue[0]) {
			
			connectState = false;
			TextLog.log.o ("BXLSERVICE", "LineFeed_write_ERROR");
			if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			
			TextLog.log.o ("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}

		if (2 == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}

	public int LineFeed (int Value, boolean PartialCut) {
		int returnValue = 0;
		TextLog.log.o ("BXLSERVICE", "LineFeed");

		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		try {
			// In this overload StatusCheck is checked after reconnecting. A negative Value is
			// caught below and returns 0.
			if (0 != StatusCheck) {
				TextLog.log.o ("BXLSERVICE", "LineFeed_Printer status fail : ");
				returnValue = StatusCheck;
				throw new Exception();
			}

			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}

			ByteBuffer send = ByteBuffer.allocate(ESC_LF.length * Value);
			for (int i=0; i<send.capacity(); i++) {
				send.put(ESC_LF[0]);
			}

			recievedState = true;
			recvBytes = 0;
			returnValue = write(send.array());

			send.clear();
			send = null;

			int printerModelID = GetPrinterModel();
			// Only these models get the partial cut, and only if the feed write returned 0. For
			// them any nonzero result, not just 402, tears down the connection. Other models skip
			// both.
			if (3500 == printerModelID || 3520 == printerModelID ||
				3100 == printerModelID || 3120 == printerModelID ) {
				// Partial cut (ESC i) after the feed
				if ( 0 == returnValue && PartialCut ) {
					recvBytes = 0;
					byte cutCommand[] = {(byte)0x1B, (byte)0x69};
					returnValue = write( cutCommand );
				}

				if (0 != returnValue) {
					connectState = false;
					TextLog.log.o ("BXLSERVICE", "LineFeed_write_ERROR");
					if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
					if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}

					TextLog.log.o ("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
				}

				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o ("BXLSERVICE", e.toString());
		}

		if (2 == Com_Mode) {
			if (!mKeepConnection) {
				Disconnect (0);
			}
		}
		return returnValue;
	}

	public int FormFeed (int Value)
	{
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "LineFeed");

		if (0 != StatusCheck) {
			TextLog.log.o ("BXLSERVICE", "FormFeed_Printer status fail : " + returnValue[0]);
			return StatusCheck;
		}
		
		if (true != connectState) {
			if(0 != ReConnect()) {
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

		returnValue[0] = 0;
		
		// Sends Value form-feed bytes, with the same zero and negative behaviour as LineFeed(int).
		ByteBuffer send = ByteBuffer.allocate (ESC_FF.length * Value);
		byte[] SendBuffer = send.array ();

		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = (byte) 0x00;
		}
		
		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = ESC_FF[0];
		}
		
		returnValue[0] = 0;
		
		recievedState = true;
		recvBytes = 0;

		returnValue[0] = write (send.array ());
		
		send.clear ();
		send = null;
		
		if (402 == returnValue[0]) {
			
			connectState = false;
			TextLog.log.o ("BXLSERVICE", "FormFeed_write_ERROR");
			if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			
			TextLog.log.o ("BXLSERVICE", "FormFeed_Unable to write; closed the socket and get out");
		}

		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}

		if (2 == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	
	/**
	 * Static, so the read mode is shared by every BxlService instance.
	 */
	public static int iMsrReadMode = 1;

	private final boolean FOR_SMARTRO = false;
	private final boolean FOR_AMERICAN_AIRLINES = false;
	private final boolean FOR_KIS = false;
	private int mTrack2Length = 0;
	private int mKeyIndex;
	
	public int MsrReady(boolean status) {
		TextLog.log.o ("BXLSERVICE", "MsrReady(" + status + ")");
		return MsrReady();
	}

	private boolean mKeepConnection = false;

	public int MsrReady() { 
		TextLog.log.o ("BXLSERVICE", "MsrReady");
		// Once set, later commands in Com_Mode 2 skip the disconnect, keeping the link open for
		// card reads.
		mKeepConnection = true;
		if (true != connectState) {
			if(0 != ReConnect()) {
				TextLog.log.o ("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
			// Pause of 50 ms after a successful reconnect before any command is sent.
			SystemClock.sleep(50);
		}

		int type = GetPrinterModel();
		if ((2000 != type) && (3000 != type) && (2002 != type)
				&& (4000 != type)) {
			if (2 == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}
		
		// Returns 103 in read mode 8, when m_lState is already 605, or for any mode outside 1 to
		// 7.
		if ((iMsrReadMode != 8) && (m_lState != 605)) {

			if ((iMsrReadMode != 1) && (iMsrReadMode != 2) && (iMsrReadMode != 3) && (iMsrReadMode != 4) 
				&& (iMsrReadMode != 5) && (iMsrReadMode != 6) && (iMsrReadMode != 7)) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 103;
			}

			// Enters state 604 and clears the receive buffers and track data, so the next read
			// starts empty.
			m_lState = 604;
			MsgType = 2;
			recievedState = false;
			recvBytes = 0;
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				TextLog.log.o ("BXLSERVICE", e.toString());
			}
			
			for (int i = 0; i < recvBuffer.length; i++){
				recvBuffer[i]= 0;
	 		}
	 		
	 		for (int i = 0; i < recvBuffer2.length; i++){
	 			recvBuffer2[i]= 0;
	 		}
	 		
	 		for (int i = 0; i < MsrTrack1.length; i++){
	 			MsrTrack1[i]= 0;
	 		}
	 		
	 		for (int i = 0; i < MsrTrack2.length; i++){
	 			MsrTrack2[i]= 0;
	 		}
	 		
	 		for (int i = 0; i < MsrTrack3.length; i++){
	 			MsrTrack3[i]= 0;
	 		}
	 		
	 		MsrTrack1_Status = 0;
	 		MsrTrack2_Status = 0;
	 		MsrTrack3_Status = 0;
			
			return 0;
		}
		return 103;
	}

	public int MsrGetData() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "msrGetData");

		if (true != connectState) {
			if(0 != ReConnect()) {
				TextLog.log.o ("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
			SystemClock.sleep(50);
		}
		if (m_lState == 604) {
			recievedState = false;
			MsgType = 2;	    
		}

		int type = GetPrinterModel();
		if ((2000 != type) && (3000 != type) && (2002 != type)
				&& (4000 != type)) {
			if (2 == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		try {
			TextLog.log.o ("BXLSERVICE", "msrGetData");
			
			// Read mode 1 requires MsrReady() to have set state 604 first. Otherwise this returns
			// 103 without sending anything.
			if (iMsrReadMode == 1 && (m_lState != 604)) {
				return 103;
			}
			
			returnValue[0] = 0;

			returnValue[0] = write (MSR_TRACK123_READERMODE_COMMAND);

			if (402 == returnValue[0]) {
				
				connectState = false;
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;	    
				}
				TextLog.log.o ("BXLSERVICE", "MsrReady_write_ERROR");
				if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
				if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
				
				TextLog.log.o ("BXLSERVICE", "MsrReady_Unable to write; closed the socket and get out");
			}

		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o ("BXLSERVICE", e.toString());
		}

		if (2 == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
}
