/*
 * Reads or writes a printer's network settings in one TCP exchange on port 3318. start stores the
 * system name and SSID for a write, starts a ConfigurationThread and waits up to a second for its
 * result code. The worker sends either a 20-byte get request or a 624-byte record built from the
 * outer fields. It then reads the reply (the full record for a get, 20 bytes for a set) and judges
 * it by its first 18 bytes. A successful get overwrites every field and a set sends them all, so
 * values other than name and SSID come from the last successful get, or zeros if none.
 */
package com.bixolon.android.library;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sends one configuration request to a printer over TCP, waits up to a second and reports a code:
 * 0 on success, 201 missing values, 401 connect failed, 402 send failed, 403 bad, unreadable or
 * late reply.
 */
public class ConfigurationTool {

	private String TAG = "BXLSERVICE";
	private ConfigurationThread mConfigurationThread;
	
	/**
	 * Holds the 18-byte header of the last get reply; its length also sets how many reply bytes
	 * run compares with the expected header strings.
	 */
	private byte[] mConfigurationCurrentValue = new byte[18];
	/**
	 * The fields from here on mirror, in declaration order, the record that getConfiguration reads
	 * and setConfiguration writes; each array length is a fixed field width, so changing one
	 * changes getConfigurationSize and the bytes on the wire.
	 */
	private byte[] mSystemName = new byte[64];
	private byte mRegion;
	private byte mNetworkMode;
	private byte mIpConfigMode;
	private byte[] mIpAddress = new byte[4];
	private byte[] mSubNetMask = new byte[4];
	private byte[] mGateway = new byte[4];
	private byte[] mSsid = new byte[32];
	private byte mAuthMode;
	private byte mCryptoMode;
	private byte[] mWepKey0 = new byte[26];
	private byte[] mWepKey1 = new byte[26];
	private byte[] mWepKey2 = new byte[26];
	private byte[] mWepKey3 = new byte[26];
	private byte[] mPskKey = new byte[64];
	private byte mAdhocChannel;
	private byte mEapMode;
	private byte[] mEapId = new byte[32];
	private byte[] mEapPassword = new byte[32];
	private byte[] mUserName = new byte[32];
	private byte[] mUserPassword = new byte[32];
	private byte[] mPrinterPort = new byte[2];
	private byte mDummy1;
	private byte[] mSysContact = new byte[64];
	private byte[] mSysLocation = new byte[64];
	private byte mIpDefaultTtl;
	private byte mDummy2;
	private byte mIsWebSsl;
	private byte mIsTelnet;
	private byte mIsFtp;
	private byte mIsSnmp;
	private byte mIsSnmpTrap;
	private byte[] mSnmpSetCommunity = new byte[16];
	private byte[] mSnmpGetCommunity = new byte[16];
	private byte[] mSnmpTrapCommunity = new byte[16];
	private byte[] mTrapIp = new byte[4];
	private byte[] mInactivityTime = new byte[3];
	/**
	 * Only its length is used: it reserves the two checksum bytes at the end of the record in
	 * getConfigurationSize.
	 */
	private byte[] mCheckSum = new byte[2];
	
	private class ConfigurationThread extends Thread {

		private final int PRINTER_PORT = 3318;
		/**
		 * Each header string is 18 bytes, the length run compares against; a get request is this
		 * header plus a two-byte checksum.
		 */
		private final String GET_CONFIGURATION = "__[I_F]__[IF__GET]";
		private final String CURRENT_CONFIGURATION = "__[I_F]__[IF__CUR]";
		private final String SET_CONFIGURATION = "__[I_F]__[IF__SET]";
		private final String SUCCESS_MESSAGE = "__[I_F]__[IF__SUC]";
		
		private String mConnectIpAddress;
		/**
		 * Chooses in run between reading the record and writing it; setAttribute sets it before
		 * the thread starts.
		 */
		private boolean mIsGetConfiguration = false;
		// Each worker keeps its own result, so a late or dropped worker can't answer for a later call;
		// it stays 403 until a whole reply is read.
		private volatile int mConfigurationResult = 403;
		/**
		 * Written by the worker and closed from the calling thread through interrupt, hence
		 * volatile; stays null unless the connect succeeds, which closeSocket checks.
		 */
		private volatile Socket socket;
		
		/**
		 * These widen signed values to their unsigned value, e.g. byte -1 (0xFF) becomes 255.
		 */
		private short toUnsigned(byte b) {
			return (short) (b & 0x0ff);
		}

		private int toUnsigned(short s) {
			return s & 0x0ffff;
		}

		private long toUnsigned(int i) {
			return i & 0x0ffffffffl;
		}
	    
	    /**
	     * Returns the byte-swapped one's complement of the data's sum taken as big-endian 16-bit
	     * words; callers swap it back with Short.reverseBytes and putShort writes it high byte
	     * first. They pass the whole buffer while its last two bytes are still zero, so the
	     * checksum slot adds nothing. Example: bytes 12 34 56 78 sum to 0x68AC, swapped to 0xAC68,
	     * returned as 0x5397, and the buffer gets 97 53.
	     */
	    private short Checksum(byte[] Data, int DataLength) {
	    	
	    	long Sum = 0;
			try {
				
				short [] UnsignedData = new short[DataLength];
				for(int i = 0; i < DataLength; i++) { 
			        UnsignedData[i] = toUnsigned(Data[i]);
				}
		        
				if (DataLength%2 == 1) DataLength++;
				
				int Wcount = 0;
				
				for (Sum=0, Wcount=0; DataLength>1; DataLength-=2) { 
			        // The cast to short and the unsigned mask make a high byte of 0xAB add 0xAB00
			        // rather than a negative value.
			        Sum += toUnsigned((short) (UnsignedData[Wcount++] << 8));
			        Sum += UnsignedData[Wcount++];
			    }
			    
			    if (DataLength>0) Sum += toUnsigned((short) (UnsignedData[Wcount] << 8));
			    
				// Folds carries above bit 15 back into the low word, e.g. 0x12345 becomes 0x2345 +
				// 0x1 = 0x2346; the second fold covers a carry made by the first.
				Sum	= toUnsigned((int) ((Sum >> 16) + (Sum & 0xFFFF)));
				if ((Sum & ~0xFFFFL) != 0) Sum = toUnsigned((int) ((Sum >> 16) + (Sum & 0xFFFF)));
				Sum = ((Sum & 0xFF00) >> 8) | ((Sum & 0xFF) << 8);
				
		    	while(Sum >> 16 != 0 ) {
		    		Sum = (Sum & 0x0000FFFFL) + (Sum >> 16);
		    	}
		    	
			} catch(Exception e) {
				e.printStackTrace();
				TextLog.log.o(TAG, e.toString());
				// Any exception yields a checksum of 0 instead of propagating.
				return 0;
			}
	        
	        return (short)(~Sum & 0x0000FFFF);
	    }
		
		private void setAttribute(String ipAddress, boolean isGetConfiguration) {
			mConnectIpAddress = ipAddress;
			mIsGetConfiguration = isGetConfiguration;
		}

		private void closeSocket() {
			try {
				if (socket != null) socket.close();
			} catch(IOException e) {
				TextLog.log.o(TAG, e.toString());
			}
		}

		// Closing the socket ends a read or write that an interrupt alone would leave blocked.
		@Override
		public void interrupt() {
			super.interrupt();
			closeSocket();
		}

		@Override
		public void run(){ 
			
	        InetAddress printerAddress = null;

			// 연결
			try {
				// A lookup or connect failure gives 401, as long as it happens within start's
				// one-second wait.
				printerAddress = InetAddress.getByName(mConnectIpAddress);
	        	socket = new Socket(printerAddress, PRINTER_PORT);
	        } catch(IOException e) {
	        	mConfigurationResult = 401;
				TextLog.log.o(TAG, e.toString());
	        	return;
	        }
			
			// 데이터 전송 
			try {
				
				DataOutputStream dataOutputStream;
				ByteBuffer sendBuffer = null;
				
				if(mIsGetConfiguration) {
					// The 18-byte get header and two checksum bytes, still zero when Checksum
					// reads the whole array.
					sendBuffer = ByteBuffer.allocate(20);
					sendBuffer.put(GET_CONFIGURATION.getBytes());
					sendBuffer.putShort(Short.reverseBytes(Checksum(sendBuffer.array(),sendBuffer.capacity())));
				} else {
					// 624 bytes, the same size as a get reply; setConfiguration fills it and
					// appends the checksum.
					sendBuffer = ByteBuffer.allocate(getConfigurationSize());
					setConfiguration(sendBuffer);
				}
				
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataOutputStream.write(sendBuffer.array());
				
	        } catch(IOException e2) {
				mConfigurationResult = 402;
				TextLog.log.o(TAG, e2.toString());
				closeSocket();
	        	return;
	        }
	        
	    	// 데이터 수신 
		    try {
		    	
		    	DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
		    	// Sized for the largest reply; a set needs only 20 bytes, though a read may fill
		    	// past them.
		    	byte[] receiveBuffer = new byte[getConfigurationSize()];
	    		
		    	int readBytes = 0;
		    	int maxReadBytes = getConfigurationSize();
		    	if(!mIsGetConfiguration) maxReadBytes = 20;
		    	// Reading stops once enough bytes arrive or the stream ends; if interrupt closes
		    	// the socket the read throws and the result becomes 403.
		    	while(readBytes < maxReadBytes) {
		    		int count = dataInputStream.read(receiveBuffer, readBytes, receiveBuffer.length - readBytes);
		    		// the printer closed the connection before the whole response arrived
		    		if (count < 0) {
		    			break;
		    		}
		    		readBytes += count;
		    	}
	    		socket.close();   
	    		
	    		// Only these first 18 bytes, the reply header, decide the outcome.
	    		String receiveMessage = new String(receiveBuffer, 0, mConfigurationCurrentValue.length);
	    		if(readBytes < maxReadBytes) {
	    			// the printer closed the connection before the whole reply arrived
	    			mConfigurationResult = 403;
	    		} else if(mIsGetConfiguration && receiveMessage.equals(CURRENT_CONFIGURATION)) {
	    			
	    			// 현재 설정값을 멤버변수에 설정 
	    			ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer);
	    			// Overwrites every configuration field with the printer's values, which
	    			// getSystemName and getSsid then return and a later set sends back.
	    			getConfiguration(buffer);
	    			mConfigurationResult = 0;
	    		} else if(!mIsGetConfiguration && receiveMessage.equals(SUCCESS_MESSAGE)) {
	    			mConfigurationResult = 0;
	    		} else {
	    			mConfigurationResult = 403;
	    		}
	    		
		    } catch(IOException e) {
		    	mConfigurationResult = 403;
				TextLog.log.o(TAG, e.toString());
				closeSocket();
		    }
		} 
		
		/**
		 * Reads the fields in the record's order and widths, starting with the 18-byte header and
		 * stopping before the two trailing checksum bytes.
		 */
		private void getConfiguration(ByteBuffer buffer) {
			
			buffer.get(mConfigurationCurrentValue);
			buffer.get(mSystemName);
			mRegion = buffer.get();
			mNetworkMode = buffer.get();
			mIpConfigMode = buffer.get();
			buffer.get(mIpAddress);
			buffer.get(mSubNetMask);
			buffer.get(mGateway);
			buffer.get(mSsid);
			mAuthMode = buffer.get();
			mCryptoMode = buffer.get();
			buffer.get(mWepKey0);
			buffer.get(mWepKey1);
			buffer.get(mWepKey2);
			buffer.get(mWepKey3);
			buffer.get(mPskKey);
			mAdhocChannel = buffer.get();
			mEapMode = buffer.get();
			buffer.get(mEapId);
			buffer.get(mEapPassword);
			buffer.get(mUserName);
			buffer.get(mUserPassword);
			buffer.get(mPrinterPort);
			mDummy1 = buffer.get();
			buffer.get(mSysContact);
			buffer.get(mSysLocation);
			mIpDefaultTtl = buffer.get();
			mDummy2 = buffer.get();
			mIsWebSsl = buffer.get();
			mIsTelnet = buffer.get();
			mIsFtp = buffer.get();
			mIsSnmp = buffer.get();
			mIsSnmpTrap = buffer.get();
			buffer.get(mSnmpSetCommunity);
			buffer.get(mSnmpGetCommunity);
			buffer.get(mSnmpTrapCommunity);
			buffer.get(mTrapIp);
			buffer.get(mInactivityTime);
		}

		/**
		 * Puts the 18-byte set header where getConfiguration reads mConfigurationCurrentValue,
		 * then every field in the same order, leaving exactly two bytes; the checksum is computed
		 * over all 624 bytes while those two are zero.
		 */
		private void setConfiguration(ByteBuffer buffer) {			

			buffer.put(SET_CONFIGURATION.getBytes());
			buffer.put(mSystemName);
			buffer.put(mRegion);
			buffer.put(mNetworkMode);
			buffer.put(mIpConfigMode);
			buffer.put(mIpAddress);
			buffer.put(mSubNetMask);
			buffer.put(mGateway);
			buffer.put(mSsid);
			buffer.put(mAuthMode);
			buffer.put(mCryptoMode);
			buffer.put(mWepKey0);
			buffer.put(mWepKey1);
			buffer.put(mWepKey2);
			buffer.put(mWepKey3);
			buffer.put(mPskKey);
			buffer.put(mAdhocChannel);
			buffer.put(mEapMode);
			buffer.put(mEapId);
			buffer.put(mEapPassword);
			buffer.put(mUserName);
			buffer.put(mUserPassword);
			buffer.put(mPrinterPort);
			buffer.put(mDummy1);
			buffer.put(mSysContact);
			buffer.put(mSysLocation);
			buffer.put(mIpDefaultTtl);
			buffer.put(mDummy2);
			buffer.put(mIsWebSsl);
			buffer.put(mIsTelnet);
			buffer.put(mIsFtp);
			buffer.put(mIsSnmp);
			buffer.put(mIsSnmpTrap);
			buffer.put(mSnmpSetCommunity);
			buffer.put(mSnmpGetCommunity);
			buffer.put(mSnmpTrapCommunity);
			buffer.put(mTrapIp);
			buffer.put(mInactivityTime);
			short Check = Checksum(buffer.array(),buffer.capacity());
			Check = Short.reverseBytes(Check);
			buffer.putShort(Check);
		}
	}
	
	/**
	 * Synchronized so one caller at a time replaces the worker; a worker still running is
	 * interrupted, which closes its socket, and its result is no longer read. A set with fewer
	 * than two values returns 201 before any thread starts.
	 */
	public synchronized int start(String connectIpAddress, boolean isGetConfiguration, String[] values) {
		
		if(mConfigurationThread != null && mConfigurationThread.isAlive() == true) {
			mConfigurationThread.interrupt();
			mConfigurationThread = null;
		}

		mConfigurationThread = new ConfigurationThread();
		mConfigurationThread.setAttribute(connectIpAddress, isGetConfiguration);
		if(!isGetConfiguration) {
			
			if(values == null || values.length < 2) {
				return 201;
			}
			
			int i;
			
			// system name을 설정
			byte[] systemName = values[0].getBytes();
			for(i = 0; i < systemName.length && i < mSystemName.length; ++i) {
				mSystemName[i] = systemName[i];
			}
			
			for(; i < mSystemName.length; ++i) {
				mSystemName[i] = 0x00;
			}
			
			// ssid를 설정
			byte[] ssid = values[1].getBytes();
			for(i = 0; i < ssid.length && i < mSsid.length; ++i) {
				mSsid[i] = ssid[i];
			}
			
			for(; i < mSsid.length; ++i) {
				mSsid[i] = 0x00;
			}
		}

		mConfigurationThread.start();
		
		try {
			// give the worker thread up to a second to finish before reading its result
			mConfigurationThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			TextLog.log.o(TAG, e.toString());
		}
		
		// The result this worker has stored by then; a reply slower than that gives 403.
		return mConfigurationThread.mConfigurationResult;
	}
	
	/**
	 * String.trim drops the zero padding because it removes every char at or below U+0020 at both
	 * ends, so leading or trailing spaces go too.
	 */
	public String getSystemName() {
		return (new String(mSystemName)).trim();
	}
	
	public String getSsid() {
		return (new String(mSsid)).trim();
	}
	
	/**
	 * Totals 624 bytes: the 18-byte header, the fields in record order and the 2-byte checksum; it
	 * must match getConfiguration and setConfiguration field by field.
	 */
	private int getConfigurationSize() {
		return 
				mConfigurationCurrentValue.length +
				mSystemName.length +
				1 + // mRegion
				1 + // mNetworkMode
				1 + // mIpConfigMode
				mIpAddress.length +
				mSubNetMask.length +
				mGateway.length + 
				mSsid.length +
				1 + // mAuthMode
				1 + // mCryptoMode
				mWepKey0.length +
				mWepKey1.length +
				mWepKey2.length +
				mWepKey3.length +
				mPskKey.length +
				1 + // mAdhocChannel
				1 + // mEapMode
				mEapId.length +
				mEapPassword.length + 
				mUserName.length +
				mUserPassword.length + 
				mPrinterPort.length +
				1 + // mDummy1
				mSysContact.length +
				mSysLocation.length +
				1 + // mIpDefaultTtl
				1 + // mDummy2
				1 + // mIsWebSsl
				1 + // mIsTelnet
				1 + // mIsFtp
				1 + // mIsSnmp
				1 + // mIsSnmpTrap
				mSnmpSetCommunity.length +
				mSnmpGetCommunity.length + 
				mSnmpTrapCommunity.length + 
				mTrapIp.length +
				mInactivityTime.length +
				mCheckSum.length;
	}
}
