package com.bixolon.android.library;
import android.os.SystemClock;
import java.nio.ByteBuffer;

public class BxlService {

	// Member threads... private
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
    private int MsgType;
	private int recvBytes;
	
	/* recvBuffer size define */
	private byte[] recvBuffer = new byte[3074];


	

	/* msr common value */
	private int m_lState = 600;

	private int Com_Mode = 0;
	private int StatusCheck = 0;

	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];
	private int MsrTrack1_Status = 0;
	private int MsrTrack2_Status = 0;
	private int MsrTrack3_Status = 0;
	
	private final static byte msr_track_tail[] = { 3, 13, 10 };
	
	
	/**
	 * Signals the connected thread to stop its read loop.
	 */
	private boolean bTerminate = false;

	/* Cached start/end sentinels per track */
	private String mTrack1Start;
	private String mTrack2Start;
	private String mTrack3Start;
	private String mTrack1End;
	private String mTrack2End;
	private String mTrack3End;
	
	/* bxl printer status */
	static boolean recievedState = true;
	
	
	/* Connection variables */
	private boolean connectState = false;
	/**
	 * Private variable to keep connection for connection oriented devices 
	 */
	private boolean mKeepConnection = false;


	/* msr device functions */
	  
	/**
	 * Sets the end sentinel of the track that exists
	 * 
	 * @param track
	 *            track number
	 * @param sentinel
	 *            sentinel data
	 * @return result code<br>
	 *         0 ..... Success<br>
	 *         201 ... Illegal input parameters<br>
	 *         401 ... Cannot open the port<br>
	 *         otherwise the printer status or write error code
	 */
	public int SetEndSentinel(int track, String sentinel) {
		TextLog.log.o("BXLSERVICE", "SetEndSentinel");
		int result = 0;
		
		if(!connectState)
		{
			result = ReConnect();
			if( result != 0 ) 
			{
				if(m_lState == 604)
				{
					recievedState = false;
						
					MsgType = 2;
					
				}
				// Any reconnect failure is reported as 401, whatever code ReConnect returned.
				return 401;
			}	
		}
		
		try {
			// A nonzero printer status is returned to the caller as the result code.
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","SetEndSentinel_Printer status fail : ");
				result = StatusCheck;
				throw new Exception();
			}
			
			if(m_lState == 604)
			{
				recievedState = false;
					
				MsgType = 2;
				
			}
			
			if( sentinel != null && (track >= 1 && track <=3) ) {
				/*
					send command:
						8, 77, 83, len0, len1, 51, 48 + track, sentinel
				 */
				byte[] sentinelByte = sentinel.getBytes();
				// Sentinels longer than 10 bytes are rejected with 201 and nothing is sent.
				if(sentinelByte.length > 10) {
					result = 201;
					throw new Exception();
				}
				else {
					byte[] command = { 8, (byte)0x4d, (byte)0x53, 0, 0, (byte)0x33, 0x30 };
					ByteBuffer buffer = ByteBuffer.allocate(7 + sentinelByte.length);
					
					// The length counts the two bytes after it (0x33 and the track digit) plus the
					// sentinel, low byte first. Example: a 3-byte sentinel gives len0 = 5, len1 =
					// 0.
					command[3] = (byte)((sentinelByte.length+2)%0x100);
					command[4] = (byte)((sentinelByte.length+2)/0x100);
					command[6] = (byte)(0x30 + track);
					
					buffer.put(command);
					buffer.put(sentinelByte);
					
					/* change printer status */
					recievedState = false;
					// recvBytes and recievedState are cleared before the write, so the reply is
					// not confused with earlier data.
					recvBytes = 0;
					
					result = write( buffer.array() );	

					// On a write error the result keeps the write code and both threads are torn
					// down. bTerminate and the 100 ms sleep give the read loop a chance to leave
					// before cancel().
					if (result != 0) {
						connectState=false;
						TextLog.log.o("BXLSERVICE","SetEndSentinel_write_ERROR");
						if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
						if (mConnectedThread != null) 
						{
							mConnectedThread.interrupt(); 
							bTerminate=true;
							SystemClock.sleep(100);
							mConnectedThread.cancel(); mConnectedThread = null;
						}
						TextLog.log.o("BXLSERVICE","SetEndSentinel_Unable to write; closed the socket and get out");
					}
					
					if(m_lState == 604)
					{
						recievedState = false;
						
						MsgType = 2;
						
					}

					
				}
			}
			else {
				result = 201;
				throw new Exception();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}
		
		// In Com_Mode 2 the link is dropped after each call unless mKeepConnection is set.
		if ((Com_Mode == 2) && !mKeepConnection)
            Disconnect(0);
		
		return result;
	}

	/**
	 * Gets the start sentinel of the corresponding track.
	 * 
	 * @param track
	 *            track number
	 * @return String: Start sentinel value<br>
	 *         null: Fail
	 */
	public String GetStartSentinel( int track ) {
		TextLog.log.o("BXLSERVICE", "GetStartSentinel");
        if(!connectState)
        {
            int ret = ReConnect();
            if( ret != 0 )
            {

                if(m_lState == 604)
                {
                    recievedState = false;

                    MsgType = 2;

                }

                return null;
            }
        }

		String result = null;

		try {
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","GetStartSentinel_Printer status fail : ");
				throw new Exception();
			}


			if(m_lState == 604)
			{
				recievedState = false;

				MsgType = 2;

			}
			
			if( track >= 1 && track <=3 ) {
				/*
					send command:
						8, 77, 83, 2, 0, 52, 48 + track
					receive response:
						55, 129, 48 + track, start sentinel
				 */
				byte[] command = { 8, (byte)0x4d, (byte)0x53, 2, 0, 0x34, 0x30 };
				ByteBuffer buffer = ByteBuffer.allocate(7);
				ByteBuffer tmpbuf = null;
				boolean state = false;

				command[6] = (byte)(0x30 + track);
				buffer.put(command);
				
				/* change printer status */
				recievedState = false;
				recvBytes = 0;
				// MsgType is set before the write so it is already in place when the reply comes
				// in.
				MsgType = 11;
				
				int iresult = write( buffer.array() );						

				if (iresult != 0) {
					connectState=false;
					TextLog.log.o("BXLSERVICE","GetEndSentinel_write_ERROR");
					if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
					if (mConnectedThread != null) 
					{
						mConnectedThread.interrupt(); 
						bTerminate=true;
						SystemClock.sleep(100);
						mConnectedThread.cancel(); mConnectedThread = null;
					}
					TextLog.log.o("BXLSERVICE","GetStartSentinel_Unable to write; closed the socket and get out");
				}
				buffer = ByteBuffer.allocate(10);
				// Polls at most 100 times with a 100 ms sleep, so a missing reply gives up after
				// about 10 seconds.
				for( int i = 0; i < 100; i++ ) {
					TextLog.log.o("jdoe : ", "recievedState" + " : " + recievedState + "   " +
							"msgtype : " + MsgType + "  " + "recvbyte : " + recvBytes);

            
		            if ( recievedState == true){
		            	int index = 0;
		            	// The reply must start with 0x37, 129 and the ASCII track digit. The mask
		            	// is needed because 129 does not fit a signed byte, so a raw compare would
		            	// never match.
		            	if( recvBuffer[index++] == 0x37 && (recvBuffer[index++]&0xff) == 129 && recvBuffer[index++] == (0x30 + track) ) {
		            		state = true;
		            		// Copies the start sentinel up to the 0x1F separator, stopping at
		            		// index 13. That is at most 10 bytes (indices 3 to 12), which is
		            		// exactly what the 10-byte buffer holds.
		            		while( recvBuffer[index] != 0x1F && index < 13 ) {
		            			buffer.put( recvBuffer[index++] );
		            		}
		            		// index-3 is the number of bytes copied after the three header bytes,
		            		// so the String carries no zero padding.
		            		tmpbuf = ByteBuffer.allocate( index-3 );
		            		tmpbuf.put( buffer.array(), 0, index-3 );
		            	}
		                
		                break;
		            }
		            else {
		            	TextLog.log.o("BXLSERVICE","GetStartSentinel_readBuffer check repeat :"+i);
		            	SystemClock.sleep(100);
		            }
				}
				if( state )
					result = new String( tmpbuf.array() );
				
				if(m_lState == 604)
				{
					recievedState = false;
					
					MsgType = 2;
					
				}
			}
			else {
				throw new Exception();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if ((Com_Mode == 2) && !mKeepConnection)
            Disconnect(0);
		
		/* save sentinel */
		switch(track) {
		case 1:
			mTrack1Start = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " start sentinel: "+mTrack1Start);
			break;
		case 2:
			mTrack2Start = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " start sentinel: "+mTrack2Start);
			break;
		case 3:
			mTrack3Start = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " start sentinel: "+mTrack3Start);
			break;
		}

		return result;
	}

	/**
	 * Gets the end sentinel of the corresponding track.
	 * 
	 * @param track
	 *            track number.
	 * @return String: end sentinel value<br>
	 *         null: Fail
	 */
	public String GetEndSentinel( int track ) {
		TextLog.log.o("BXLSERVICE", "GetEndSentinel");
		if(!connectState)
		{
			int ret = ReConnect();
			if( ret != 0 )
			{

				if(m_lState == 604)
				{
					recievedState = false;

					MsgType = 2;

				}

				return null;
			}
		}

		String result = null;

		try {
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","GetStartSentinel_Printer status fail : ");
				throw new Exception();
			}


			if(m_lState == 604)
			{
				recievedState = false;

				MsgType = 2;

			}

			if( track >= 1 && track <=3 ) {
				/*
					send command:
						8, 77, 83, 2, 0, 52, 48 + track
					receive response:
						55, 129, 48 + track, start sentinel, 0x1F, end sentinel
				 */
				byte[] command = { 8, (byte)0x4d, (byte)0x53, 2, 0, 0x34, 0x30 };
				ByteBuffer buffer = ByteBuffer.allocate(7);
				boolean state = false;

				command[6] = (byte)(0x30 + track);
				buffer.put(command);
				
				/* change printer status */
				recievedState = false;
				recvBytes = 0;
				
				MsgType = 11;

				int iresult = write( buffer.array() );						

				if (iresult != 0) {
					connectState=false;
					TextLog.log.o("BXLSERVICE","GetEndSentinel_write_ERROR");
					if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
					if (mConnectedThread != null) 
					{
						mConnectedThread.interrupt(); 
						bTerminate=true;
						SystemClock.sleep(100);
						mConnectedThread.cancel(); mConnectedThread = null;
					}
					TextLog.log.o("BXLSERVICE","GetEndSentinel_Unable to write; closed the socket and get out");
				}
				buffer = ByteBuffer.allocate(10);
				for( int i = 0; i < 100; i++ ) {
					TextLog.log.o("jdoe : ", "recievedState" + " : " + recievedState + "   " +
							"msgtype : " + MsgType + "  " + "recvbyte : " + recvBytes);
					// The loop ends on the first received reply even if its header does not match.
					// In that case state stays false and null is returned.
					if ( recievedState == true) {
						int index = 0;
						if( recvBuffer[index++] == 0x37 && (recvBuffer[index++]&0xff) == 129 && recvBuffer[index++] == (0x30 + track) ) {
							state = true;
							while( recvBuffer[index] != 0x1F && index < 13 ) {
								index++;
							}
							int dindex = index;
							// Copying starts on the 0x1F separator itself and reads at most 10
							// bytes or up to a zero byte. The trim() below strips that leading
							// 0x1F and the unused zero bytes at the end.
							while( recvBuffer[dindex] != 0x00 && dindex < index+10 ) {
								buffer.put( recvBuffer[dindex++] );
							}
						}
						break;
					}
		            else {
		            	TextLog.log.o("BXLSERVICE","GetEndSentinel_readBuffer check repeat :"+i);
		            	SystemClock.sleep(100);
		            }
				}
				if( state ) {
					result = new String( buffer.array() );
					result = result.trim();
				}
				
				if(m_lState == 604)
				{
					recievedState = false;

					MsgType = 2;

				}
			}
			else {
				throw new Exception();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if ((Com_Mode == 2) && !mKeepConnection)
            Disconnect(0);
		
		/* save sentinel */
		switch(track) {
		case 1:
			mTrack1End = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " end sentinel: "+mTrack1End);
			break;
		case 2:
			mTrack2End = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " end sentinel: "+mTrack2End);
			break;
		case 3:
			mTrack3End = result;
			TextLog.log.o("BXLSERVICE","Track" + track + " end sentinel: "+mTrack3End);
			break;
		}

		return result;
	}

	/**
	 * Parses one MSR frame: 0x02, a track option 'A' to 'F', 0x31, track data, then 3, 13, 10.
	 * Option A is track 1, B track 2, C tracks 1+2, D track 3, E tracks 2+3, F all three.
	 * Single-track data starts at 5, multi-track data at 6, and tracks are split by 0x1C.
	 */
	private void ptrmsrGetDataReceiveData(byte[] Data, int DataSize) {
		int iTrackBuffer_Size = 0;
		byte[] iTrackBuffer = null;
		int at_1, sz_1, at_2, sz_2, at_3, sz_3, i;

		at_1 = sz_1 = at_2 = sz_2 = at_3 = sz_3 = 0;

		// Initialize the data fields.
		for (i = 0; i < MsrTrack1.length; i++)
			MsrTrack1[i] = 0;
		// Every track is cleared first, so a frame that fails the header or tail check leaves all
		// statuses at 0.
		MsrTrack1_Status = 0;

		for (i = 0; i < MsrTrack2.length; i++)
			MsrTrack2[i] = 0;
		MsrTrack2_Status = 0;

		for (i = 0; i < MsrTrack3.length; i++)
			MsrTrack3[i] = 0;
		MsrTrack3_Status = 0;

		// Get the received data.
		iTrackBuffer_Size = DataSize;
		iTrackBuffer = Data;

		// Now, parse the input array to extract the track data.
		if (iTrackBuffer_Size >= 3
				&& ('A' <= iTrackBuffer[1] && iTrackBuffer[1] <= 'F')
				&& iTrackBuffer[0] == 0x02

				&& iTrackBuffer[2] == 0x31
				&& iTrackBuffer[iTrackBuffer_Size - 3] == msr_track_tail[0]
				&& iTrackBuffer[iTrackBuffer_Size - 2] == msr_track_tail[1]
				&& iTrackBuffer[iTrackBuffer_Size - 1] == msr_track_tail[2]) {

			// Parse the track data according to the track option byte...
			if (iTrackBuffer[1] <= 'A') {

				// Case 1: 1st track exists only; Get the first track data
				// without count format.
				at_1 = 5;
				// Example: a 20-byte frame with option 'A' gives at_1 = 5 and sz_1 = 12, i.e.
				// bytes 5 to 16, ending before the 3-byte tail.
				sz_1 = iTrackBuffer_Size - 3 - at_1; // Eliminate the <STX>,
														// <AO>, <TRACK_OPT>,
														// <CR>, <LF>.

				if (sz_1 <= MsrTrack1.length) {
					for (i = 0; i < sz_1; i++)
						MsrTrack1[i] = iTrackBuffer[at_1 + i];
					MsrTrack1_Status = 1; // Track1
				}
				// Return...
			} else if (iTrackBuffer[1] <= 'B') {
				// Case 2: 2nd track exists only; Get the second track data
				// without count format.
				at_2 = 5;
				sz_2 = iTrackBuffer_Size - 3 - at_2; // Eliminate the <STX>,
														// <AO>, <TRACK_OPT>,
														// <CR>, <LF>.

				if (sz_2 <= MsrTrack2.length) {
					for (i = 0; i < sz_2; i++)
						MsrTrack2[i] = iTrackBuffer[at_2 + i];
					MsrTrack2_Status = 1; // Track2
				}
				// Return...
			} else if (iTrackBuffer[1] <= 'C') {
				// Case 3: Both 1st and 2nd track exist; Get the first track
				// data first with index.
				at_1 = 6;
				// If no 0x1C is found, both sizes stay 0 and both tracks are still marked present
				// with empty data.
				for (i = at_1; i < iTrackBuffer_Size; i++) {
					if (iTrackBuffer[i] == 0x1C) {
						sz_1 = i - at_1;
						at_2 = i + 1;
						sz_2 = iTrackBuffer_Size - 3 - at_2; // Eliminate the
																// <STX>, <AO>,
																// <CNT>,
																// <TRACK_OPT>,
																// <CR>, <LF>.
						break;
					}
				}

				if (sz_1 <= MsrTrack1.length) {
					for (i = 0; i < sz_1; i++)
						MsrTrack1[i] = iTrackBuffer[at_1 + i];
					MsrTrack1_Status = 1; // Track1
				}

				if (sz_2 <= MsrTrack2.length) {
					for (i = 0; i < sz_2; i++)
						MsrTrack2[i] = iTrackBuffer[at_2 + i];
					MsrTrack2_Status = 1; // Track2
				}

				// Return...
			} else if (iTrackBuffer[1] <= 'D') {
				// Case 4: 3rd track exists only; Get the third track data
				// without count format.
				at_3 = 5;
				sz_3 = iTrackBuffer_Size - 3 - at_3; // Eliminate the <STX>,
														// <AO>, <TRACK_OPT>,
														// <CR>, <LF>.
				if (sz_3 <= MsrTrack3.length) {
					for (i = 0; i < sz_3; i++)
						MsrTrack3[i] = iTrackBuffer[at_3 + i];
					MsrTrack3_Status = 1; // Track3
				}
				// Return...
			} else if (iTrackBuffer[1] <= 'E') {

				// Case 5: Both 2nd and 3rd track exist; Get the second track
				// data first with count format.
				at_2 = 6;
				for (i = at_2; i < iTrackBuffer_Size; i++) {
					if (iTrackBuffer[i] == 0x1C) {
						sz_2 = i - at_2;
						at_3 = i + 1;
						sz_3 = iTrackBuffer_Size - 3 - at_3;
						break;
					}
				}

				if (sz_2 <= MsrTrack2.length) {
					for (i = 0; i < sz_2; i++)
						MsrTrack2[i] = iTrackBuffer[at_2 + i];
					MsrTrack2_Status = 1; // Track2
				}

				if (sz_3 <= MsrTrack3.length) {
					for (i = 0; i < sz_3; i++)
						MsrTrack3[i] = iTrackBuffer[at_3 + i];
					MsrTrack3_Status = 1; // Track3
				}
				// Return...
			} else if (iTrackBuffer[1] <= 'F') {
				// Case 6: All the tracks exist; Get the first track with
				// index.
				at_1 = 6;
				for (i = at_1; i < iTrackBuffer_Size; i++) {
					if (iTrackBuffer[i] == 0x1C) {
						sz_1 = i - at_1;
						at_2 = i + 1;
						break;
					}
				}

				// Get the second track with index.
				for (i = at_2; i < iTrackBuffer_Size; i++) {
					if (iTrackBuffer[i] == 0x1C) {
						sz_2 = i - at_2;
						at_3 = i + 1;
						sz_3 = iTrackBuffer_Size - 3 - at_3; // Eliminate the
																// <STX>, <AO>,
																// <CNT>,
																// <TRACK_OPT>,
																// <CR>, <LF>.
						break;
					}
				}

				// Unlike the other cases, option F is all or nothing: one overlong track clears
				// the status of all three.
				try {
					if (sz_1 > MsrTrack1.length || sz_2 > MsrTrack2.length
							|| sz_3 > MsrTrack3.length)
						throw new ArrayIndexOutOfBoundsException("track data too long");

					for (i = 0; i < sz_1; i++)
						MsrTrack1[i] = iTrackBuffer[at_1 + i];
					MsrTrack1_Status = 1; // Track1

					for (i = 0; i < sz_2; i++)
						MsrTrack2[i] = iTrackBuffer[at_2 + i];
					MsrTrack2_Status = 1; // Track2

					for (i = 0; i < sz_3; i++)
						MsrTrack3[i] = iTrackBuffer[at_3 + i];
					MsrTrack3_Status = 1; // Track3
	
					// Return...
				} catch (ArrayIndexOutOfBoundsException e) {
					TextLog.log.o("BXLSERVICE",e.toString());
					MsrTrack1_Status = 0;
					MsrTrack2_Status = 0;
					MsrTrack3_Status = 0;
				}

			}
		}
	}
}
