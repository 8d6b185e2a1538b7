package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;

public class BxlService {
	
	private BluetoothAdapter mAdapter = null;
	private BluetoothSocket mSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	
	private Socket wSocket = null;
	
	private int MsgType;
	
	static boolean recievedState = true;
	private boolean connectState = false;
	
	private byte[] recvBuffer = new byte[3074];
	private byte[] recvBuffer2 = new byte[1024];
	private int recvBytes;
	
	private byte[] PackagectsendBuffer;
	private byte[] PackagectsendBuffer1=new byte[256];
	private boolean logenable=true;
	private int Com_Mode=0;
	
	private int DeviceMoldel=1;
	
	private static final byte[] MSR_SETTING_VALUE_COMMAND = {27, 77, 73};
	
	private boolean bTerminate = false;
	
	private  UsbLauncher mUsbLauncher;

	
	
	private class ConnectedThread extends Thread {
		
		char[] HexValue = new char[2];
		
		public ConnectedThread(BluetoothSocket socket) {
			TextLog.log.o("BXLSERVICE", "ConnectedThread_Start");
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				connectState = false;
			}
			mInStream = tmpIn;
			mOutStream = tmpOut;
		}
		
		public ConnectedThread(Socket socket) {
			TextLog.log.o("BXLSERVICE", "ConnectedThread_Start");
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				TextLog.log.o("BXLSERVICE", "ConnectedThread exception: " + e.toString());
				connectState = false;
			}
		}
		
		public void run() {
			
			int totalRecvBytes = 0;
			
			TextLog.log.o("BXLSERVICE","ConnectedThread Run Starated");
			
			try {
				while(bTerminate != true) {
					TextLog.log.o("BXLSERVICE","ConnectedThread(StandBYGet_message)");

					try{
						// The read blocks until data arrives. cancel() sets mInStream to null, so
						// a NullPointerException here means the stream was closed and the thread
						// should end.
						recvBytes = mInStream.read(recvBuffer2,0,1024);
					}catch (NullPointerException e) {
						break;
					}
					
					TextLog.log.o("BXLSERVICE","ConnectedThread(Get_throw away message)");

					TextLog.log.o("BXLSERVICE","[" + recvBytes + "] " + "read(" + new String(recvBuffer2) + ")");
					
					if(recievedState) {
						TextLog.log.o("BXLSERVICE","throw away message");
					}
											
					// append the new chunk to the reply assembled so far;
					// an incomplete reply that would not fit is dropped
					if(totalRecvBytes + recvBytes > recvBuffer.length) {
						TextLog.log.o("BXLSERVICE","drop incomplete message : " + totalRecvBytes);
						totalRecvBytes = 0;
					}
					// A single read is at most 1024 bytes, so after the reset above the copy
					// always fits in the 3074-byte recvBuffer.
					for(int i=0;i< recvBytes;i++)
					{
						recvBuffer[totalRecvBytes+i]=recvBuffer2[i];				
					}
					totalRecvBytes+=recvBytes;
					
					if(logenable==true){
						TextLog.log.o("BXLSERVICE","Recv Ok : " + recvBytes + " " + totalRecvBytes);
						for(int i=0;i< totalRecvBytes;i++)
						{
							DexToHex(recvBuffer[i],HexValue);
							TextLog.log.o("BXLSERVICE"," recvBuffer[" + i + "] = Dec: " + recvBuffer[i] + " ,Hex :0x" +HexValue[0] + HexValue[1]);
						}
					}
					// MsgType decides how much data makes a complete reply
					if(MsgType == 0) {
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 0");
						if(totalRecvBytes >= 1) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							// recvBytes is reused as the length of the complete reply. Callers
							// such as Connect(String) poll it together with the static
							// recievedState, which every instance shares.
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType == 1) {
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 1");
						if(totalRecvBytes >= 4) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType ==2 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 2");
						if(totalRecvBytes >= 3) {
							// MSR data frame: STX, track id, '1' ... ETX CR LF
							if( 	recvBuffer[totalRecvBytes-3] == 0x03 && 
									recvBuffer[totalRecvBytes-2] == 0x0D && 
									recvBuffer[totalRecvBytes-1] == 0x0A &&
									
									recvBuffer[0] == 0x02 &&
									recvBuffer[2] == 0x31	&&
									
									 
									(recvBuffer[1] == 0x41 || recvBuffer[1] == 0x42 || recvBuffer[1] == 0x43 || recvBuffer[1] == 0x44 || recvBuffer[1] == 0x45 || recvBuffer[1] == 0x46 || recvBuffer[1] == 0x47)	) {
								
								// MSR frames go to ptrmsrGetDataReceiveData instead of a waiting
								// caller. recvBytes is cleared afterwards and recievedState is
								// left alone, so a poller never treats the frame as a reply.
								recvBytes = totalRecvBytes;
								totalRecvBytes = 0;

								ptrmsrGetDataReceiveData(recvBuffer, recvBytes);
								
								recvBytes = 0;
							}
						}
					}
					
					if(MsgType ==3 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 3");
						if(totalRecvBytes >= 5) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType ==11 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 11");
						if(totalRecvBytes >= 11) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
							// After one 11-byte reply, later replies complete at 4 bytes.
							MsgType =1;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE","ConnectedThread IOException.." + e.toString());

				connectState = false;	
			}	
		}

		
		
		public int write(byte[] bytes) {
			try {
				// With 2500 bytes this path writes 1024, 1024 and 452 bytes, sleeping 100 ms after
				// each piece, so the call takes at least about 300 ms.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || DeviceMoldel == 7){
					if(bytes.length > 1024) {
						// older stacks: send in 1024-byte pieces with a pause between them
						int MAX_PACKET_SIZE = 1024;
						int time = 100;
						for (int ii = 0; ii < bytes.length; ii += MAX_PACKET_SIZE) {
							int len = MAX_PACKET_SIZE;
							if (ii + MAX_PACKET_SIZE > bytes.length) {
								len = bytes.length - ii;
							}
							
							mOutStream.write(bytes, ii, len);
							try {
								Thread.sleep(time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						mOutStream.write(bytes);
						mOutStream.flush();
					}
				} else {
					mOutStream.write(bytes);
					mOutStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				connectState = false;
				TextLog.log.o("BXLSERVICE","Data Write IOException..");

				// 402 reaches the caller through BxlService.write, which stops sending further
				// packages on any non-zero result.
				return 402;
			}
			return 0;
		}
		
		public void cancel() {
			try {
				TextLog.log.o("BXLSERVICE","ConnectedThread close socket");
				connectState = false;
				
				if(mInStream!=null){
					mInStream.close();
					mInStream = null;
				}
				if(mOutStream!=null){
					mOutStream.close();
					mInStream = null;
				}
				
				if(Com_Mode == 1){
					if(mSocket!=null){
						TextLog.log.o("BXLSERVICE","BluetoothSocket close");
						mSocket.close();
						mSocket = null;
					}
				}else{
					if(wSocket!=null){
						wSocket.close();
						wSocket = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE","ConnectedThread.cancel(): close exception: " + e.toString());
			}
		}
	}

	/**
	 * Turns status bits in buffer[0..2] into handler messages. Several messages can be sent for
	 * one buffer, and the result is true if any was sent. A null buffer or handler is caught and
	 * also returns true. A buffer shorter than 3 bytes is not caught.
	 */
	static boolean transmitLastStatusBack(byte[] buffer, Handler handler,
			Activity activity) {
		boolean returnValue = false;
		try {
			if((buffer[0] & 0x4) == 0x4) {
				Message msg = Message.obtain(handler, 608, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			// This checks for an exact value of the whole byte, not a single bit.
			if(buffer[0] == 0x10) {
				Message msg = Message.obtain(handler, 607, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[0] & 0x20) == 0x20) {
				Message msg = Message.obtain(handler, 601, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[1] & 0x4) == 0x4) {
				Message msg = Message.obtain(handler, 609, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[1] & 0x8) == 0x8) {
				Message msg = Message.obtain(handler, 610, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[1] & 0x20) == 0x20) {
				Message msg = Message.obtain(handler, 606, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			// Both bits of the mask must be set. A value of 0x1 alone does not match.
			if((buffer[2] & 0x3) == 0x3) {	
				Message msg = Message.obtain(handler, 611, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}
			
			if((buffer[2] & 0xc) == 0xc) {	
				Message msg = Message.obtain(handler, 612, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}
			
		} catch(NullPointerException e) {
			TextLog.log.o("BXLSERVICE","transmitLastStatusBack: " + e.toString());
			returnValue = true;
		}
		
		return returnValue;
	}


	/**
	 * Example: {0x1B, 0x4D, 0x05} becomes "1b 4d 05". A null array gives null.
	 */
	private String toHexString(byte[] byteArray) {
        if (byteArray != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteArray.length; i++) {
                String append = Integer.toHexString(byteArray[i] & 0xff);
                if (append.length() == 1) {
                    sb.append('0');
                }
                
                sb.append(append);
                
                if (i < byteArray.length - 1) {
                    sb.append(' ');
                }
            }

            return sb.toString();
        }

        return null;
    }
	
	/**
	 * Synchronized, so only one command is being split and sent at a time.
	 */
	public synchronized int write(byte[] out) {
		TextLog.log.o("BXLSERVICE", toHexString(out));
		if(Com_Mode	== 1 || Com_Mode == 2) {
			if(mConnectedThread==null) {
				return 402;
			}
		} 
		
		if(Com_Mode == 3) {
			int sizeSend=-1;
			sizeSend = mUsbLauncher.sendCommand(out);
			// Any partial send counts as failure. The USB link is dropped and 402 is returned.
			if (sizeSend == out.length) {
				return 0;
			}  else {
				mUsbLauncher.disconnect();
				mUsbLauncher = null;
				return 402;
			}
		}
		
		TextLog.log.o("BXLSERVICE","write out.length " + out.length);
		int returnvalue = 0;
		if(DeviceMoldel !=2 ) {
			// PackagectsendBuffer must already be allocated before this branch runs. Its length
			// sets the package size.
			int TheNumberOfPackage = out.length / PackagectsendBuffer.length;
			int TheRemainderOfPackage = out.length % PackagectsendBuffer.length;
			// One write is enough if the data fits, or on older API levels and model 7, because
			// ConnectedThread.write splits those into 1024-byte pieces itself.
			if(out.length <= PackagectsendBuffer.length || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || DeviceMoldel == 7) {
				TextLog.log.o("BXLSERVICE","write(outSize<=PackagectsendBufferSize):" + out.length);
				returnvalue = mConnectedThread.write(out);	
				SystemClock.sleep(20);
				return returnvalue;
			} else {
				// pause between packages depends on the device model
				int sleepTime =20;
				if(DeviceMoldel==3) sleepTime =400; else if(DeviceMoldel==8) sleepTime=40; else if(DeviceMoldel==4) 
					{ if(GetPrinterModel()==2000) sleepTime =400; else sleepTime =0;} 
				else if (DeviceMoldel==5) {
					if(GetPrinterModel()==2000) sleepTime =100; else sleepTime =0;} 
				else if (DeviceMoldel==6) sleepTime = 60;
			
				for(int counter0 = 0; counter0 < TheNumberOfPackage; counter0++) {
					for(int counter1 = 0; counter1 < PackagectsendBuffer.length; counter1++) {
						PackagectsendBuffer[counter1] = out[counter0*PackagectsendBuffer.length+counter1];
					}
					returnvalue = mConnectedThread.write(PackagectsendBuffer);	
					TextLog.log.o("BXLSERVICE","write(outSize>PackagectsendBufferSize):" + PackagectsendBuffer.length);
					// Stops at the first failed package. The result of the remainder write is
					// returned at the end.
					if(returnvalue!=0) return returnvalue;
					SystemClock.sleep(sleepTime);
				}
				if(TheRemainderOfPackage!=0) {
					byte[] temp =new byte[TheRemainderOfPackage];
					for(int counter1 = 0; counter1 < TheRemainderOfPackage; counter1++) {
						temp[counter1] = out[TheNumberOfPackage*PackagectsendBuffer.length+counter1];
					}
					returnvalue = mConnectedThread.write(temp);
					TextLog.log.o("BXLSERVICE","remind : " + TheRemainderOfPackage + " write(RemainderOfPackage):" + temp.length);
					SystemClock.sleep(sleepTime);
				}
			}
		} else {
			// Example: 600 bytes gives 2 packages of 256 bytes and a remainder of 88, with 60 ms
			// after each write.
			int TheNumberOfPackage = out.length / PackagectsendBuffer1.length;
			int TheRemainderOfPackage = out.length % PackagectsendBuffer1.length;
			if(out.length <= PackagectsendBuffer1.length) {
				TextLog.log.o("BXLSERVICE","write(outSize<=PackagectsendBuffer1Size)");
				returnvalue = mConnectedThread.write(out);	
				SystemClock.sleep(50);
				return returnvalue;
			} else {
				TextLog.log.o("BXLSERVICE","write(outSize>PackagectsendBuffer1Size)");
				for(int counter0 = 0; counter0 < TheNumberOfPackage; counter0++) {
					for(int counter1 = 0; counter1 < PackagectsendBuffer1.length; counter1++) {
						PackagectsendBuffer1[counter1] = out[counter0*PackagectsendBuffer1.length+counter1];
					}
					TextLog.log.o("BXLSERVICE","write(outSize<=PackagectsendBuffer1Size) :" + counter0  + " " + TheNumberOfPackage);
					returnvalue = mConnectedThread.write(PackagectsendBuffer1);	
					if(returnvalue!=0) return returnvalue;
					SystemClock.sleep(60);
				}
				if(TheRemainderOfPackage!=0) {
					byte[] temp =new byte[TheRemainderOfPackage];
					TextLog.log.o("BXLSERVICE","write(outSize<=PackagectsendBuffer1Size) :" + TheRemainderOfPackage);
					for(int counter1 = 0; counter1 < TheRemainderOfPackage; counter1++) {
						temp[counter1] = out[TheNumberOfPackage*PackagectsendBuffer1.length+counter1];
					}
					TextLog.log.o("BXLSERVICE","remind : " + TheRemainderOfPackage + " write(RemainderOfPackage1):" + temp.length);
					returnvalue = mConnectedThread.write(temp);
					SystemClock.sleep(60);
				}
			}
		}
		if(logenable==true) TextLog.log.o("BXLSERVICE","write out.length  " + out.length + "ended..................");
				
		return returnvalue;
	}
	
	public synchronized int Connect() {
		TextLog.init(null, 4);		
		TextLog.log.o("BXLSERVICE","Bluetooth connect");
		if(Com_Mode == 2) {
			TextLog.log.o("BXLSERVICE","fail : Opened Connection of the WiFi_TCP ");
			return 401;
		}

		
		// Earlier threads are stopped first, so a reconnect never leaves two readers on one
		// stream.
		if(mConnectThread!=null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mConnectedThread != null) {
			// bTerminate is set and the thread gets 100 ms to see it. Only then does cancel()
			// close the streams, which also unblocks a pending read.
			mConnectedThread.interrupt();
			bTerminate = true;
			SystemClock.sleep(100);
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mAdapter == null) {
			TextLog.log.o("BXLSERVICE","Device does not support Bluetooth");
			Com_Mode = 0;
			return 401;
		}
		if(!mAdapter.isEnabled()){
			TextLog.log.o("BXLSERVICE","Bluetooth is disable...trun on bluetooth.");
			Com_Mode = 0;
			return 401;
		}
		
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
		// Only the first paired device with a matching prefix is tried. Whatever its outcome, the
		// method returns without trying other devices.
		if(pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
				// only devices with these address prefixes are tried
				if(	device.getAddress().startsWith("00:06") 
						|| device.getAddress().startsWith("00:19") 
							|| device.getAddress().startsWith("74:F0")) {
					TextLog.log.o("BXLSERVICE","Bluetooth ConnectThread new ConnectThread(device)...");
					mConnectThread = new ConnectThread(device);					
					mConnectThread.setDaemon(true);
					mConnectThread.start();
					
					// wait up to about 5 seconds for the connect thread to finish
					for(int i=1;i<500;i++) {
						SystemClock.sleep(10);
						// Success needs both conditions: the connect thread has ended and it left
						// mSocket set.
						if(!mConnectThread.isAlive() && mSocket !=null) {
							TextLog.log.o("BXLSERVICE","Bluetooth connect success");
							recvBytes = 0;
							// bTerminate must be reset before the new reader starts. Otherwise its
							// loop would exit at once because of the earlier teardown.
							bTerminate = false;
							mConnectedThread = new ConnectedThread(mSocket);
							mConnectedThread.setDaemon(true);
							mConnectedThread.start();
							connectState = true;
							Com_Mode = 1;								
							
							return 0;
						} else if(!mConnectThread.isAlive() && mSocket ==null){
							TextLog.log.o("BXLSERVICE","Bluetooth connect exception");
							return 401;
						} else {
							if(logenable==true) TextLog.log.o("BXLSERVICE","Bluetooth connect waiting...." + (i*10) + "msec");
						}
					}

					TextLog.log.o("BXLSERVICE","Bluetooth connect timeout");
					if(mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
				
					return 401;
				}
			}
		}
		TextLog.log.o("BXLSERVICE","Bluetooth does not exist");
		return 401;
	}
	
	/**
	 * Connects, then sends MSR_SETTING_VALUE_COMMAND and expects a 4-byte reply before reporting
	 * success.
	 */
	public synchronized int Connect(String BtAddr) {
		TextLog.init(null, 4);		
		int returnValue[] = new int[1];
		returnValue[0] = 0;

		if(Com_Mode == 2) {
			TextLog.log.o("BXLSERVICE","fail : Opened Connection of the WiFi_TCP ");
			return 401;
		}
		
		returnValue[0] = _Connect(BtAddr);
		
		if(returnValue[0] != 0) return returnValue[0]; 
		
		// MsgType 1 makes the reader complete a reply at 4 bytes. recvBytes is cleared so a stale
		// count is not taken as the reply.
		MsgType = 1;
		recvBytes = 0;
		returnValue[0] = write(MSR_SETTING_VALUE_COMMAND);
		
		if(returnValue[0]	== 402) {
			TextLog.log.o("BXLSERVICE","GetStatus_write_ERROR");
			return returnValue[0];
		}
		// The poll below waits for the reader thread to set this flag back to true.
		recievedState = false;
		// wait for the 4-byte reply to the MSR setting query
		for(int i=0;i<=10;i++) {
			if(recievedState==true && recvBytes != 0) {
				if(recvBytes == 4) {
					// Only bytes 0, 1 and 3 are checked. Every value of byte 2 leads to success.
					if( recvBuffer[0] == 0x37	&& 
							recvBuffer[1] == (byte) 0x80 && 
							recvBuffer[3] == 0) {
						if ( (recvBuffer[2] == 0x41) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x42) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x43) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x44) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x45) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x46) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else if ( (recvBuffer[2] == 0x47) ) {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						} else {
							recvBytes = 0;
							Com_Mode = 1;	
							return 0;
						}
					} else {
						// A malformed or wrongly sized reply returns 403 but keeps the connection
						// open with Com_Mode 1.
						recvBytes = 0;
						Com_Mode = 1;	
						return 403;
					}
				}else {
					recvBytes = 0;
					Com_Mode = 1;	
					return 403;
				}
			} else {
				SystemClock.sleep(100);
			}
		}
		// No reply arrived in time, so both threads and the socket are torn down before 403 is
		// returned.
		connectState = false;
		recievedState = true;
		
		recvBytes = 0;
		if(mConnectThread != null) {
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
			
		TextLog.log.o("BXLSERVICE","Unable to read; close the socket and get out");

		return 403;
	}

}
