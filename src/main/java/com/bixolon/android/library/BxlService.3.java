package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import com.bixolon.android.library.charset.Cp437;
import com.bixolon.android.library.charset.Cp737;
import com.bixolon.android.library.charset.Cp775;
import com.bixolon.android.library.charset.Cp850;
import com.bixolon.android.library.charset.Cp852;
import com.bixolon.android.library.charset.Cp855;
import com.bixolon.android.library.charset.Cp857;
import com.bixolon.android.library.charset.Cp858;
import com.bixolon.android.library.charset.Cp860;
import com.bixolon.android.library.charset.Cp862;
import com.bixolon.android.library.charset.Cp863;
import com.bixolon.android.library.charset.Cp864;
import com.bixolon.android.library.charset.Cp865;
import com.bixolon.android.library.charset.Cp866;
import com.bixolon.android.library.charset.Cp928;
import com.bixolon.android.library.charset.Farsi;
import com.bixolon.android.library.charset.Katakana;
import com.bixolon.android.library.charset.Thai11;
import com.bixolon.android.library.charset.Thai14;
import com.bixolon.android.library.charset.Thai16;
import com.bixolon.android.library.charset.Thai18;
import com.bixolon.android.library.charset.Thai42;
import com.bixolon.android.library.charset.Windows1250;
import com.bixolon.android.library.charset.Windows1251;
import com.bixolon.android.library.charset.Windows1252;
import com.bixolon.android.library.charset.Windows1253;
import com.bixolon.android.library.charset.Windows1254;
import com.bixolon.android.library.charset.Windows1255;
import com.bixolon.android.library.charset.Windows1256;
import com.bixolon.android.library.charset.Windows1257;
import com.bixolon.android.library.charset.Windows1258;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Locale;

public class BxlService {

	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;	
	private ConnectThread mConnectThread = null;	
	private ConnectedThread mConnectedThread = null;
	private Socket wSocket = null;
	private int MsgType;
	static boolean recievedState = true;
	private boolean connectState = false;	
	/**
	 * The USB transport is built on this same array, so USB replies land in this buffer.
	 */
	private byte[] recvBuffer = new byte[3074];
	private int recvBytes;
	private String reAddr = new String();
	private int rePort = 0;
	private int m_lState = 600;
	private int Com_Mode = 0;			//0=not connected, 1=bluetooth, 2=wifi, 3=usb
	private int StatusCheck = 0;
	/**
	 * Milliseconds of extra wait Disconnect() applies on Bluetooth.
	 */
	private int nWaitTimeforDisconnect = 3000;
	private boolean bTerminate = false;	
	private String mstrEncoding;
	private boolean mKeepConnection = false;

    /**
     * Bluetooth connect. It stops any previous connect and receive threads, starts a new
     * ConnectThread, then polls once a second. It returns 0 once the socket is up, and 401 if
     * there is no adapter, no device or no socket within about 5 s.
     */
    public synchronized int _Connect(String BtAddr) {
        int returnValue =401;

        TextLog.log.o("BXLSERVICE","Bluetooth connect");
        // Bluetooth connect.
        TextLog.log.o("dbg", ".....01.....mConnectThread   :  "+mConnectThread );
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null; TextLog.log.o("dbg", ".....02.....mConnectThread   :  "+mConnectThread );}
        if (mConnectedThread != null) {
            // Interrupt and raise bTerminate first, then pause 100 ms, then cancel. This signals
            // the receive thread before its socket is closed.
            mConnectedThread.interrupt();
            bTerminate = true;
            SystemClock.sleep(100);
            mConnectedThread.cancel(); mConnectedThread = null;
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            TextLog.log.o("BXLSERVICE","Device does not support Bluetooth");
            returnValue = 401;
            return returnValue;
        }
        mDevice = mAdapter.getRemoteDevice(BtAddr);
        if (mDevice == null) {
            TextLog.log.o("BXLSERVICE", "Device does not support Bluetooth");
            returnValue = 401;
            return returnValue;
        }
        mConnectThread = new ConnectThread(mDevice);
        mConnectThread.setDaemon(true);
        mConnectThread.start();
        TextLog.log.o("dbg", ".....03.....mConnectThread  :   "+mConnectThread);
        // Five one-second sleeps, so a failed attempt holds this synchronized method for about 5
        // s.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TextLog.log.o("dbg", "mConnectThread :  "+ mConnectThread.isAlive()  +"    mSocket : " + mSocket);
            // Success needs both conditions. A ConnectThread that has ended while mSocket is still
            // null is not a connection, and the loop keeps waiting until it runs out.
            if (mConnectThread.isAlive() == false && mSocket != null) {
                TextLog.log.o("BXLSERVICE", "Bluetooth connect success");
                recvBytes = 0;
                bTerminate = false;
                mConnectedThread = new ConnectedThread(mSocket);
                mConnectedThread.setDaemon(true);
                mConnectedThread.start();    //getting Bluetooth incoming event
                connectState = true;
                Com_Mode = 1;
                returnValue = 0;
                break;
            }
            TextLog.log.o("dbg", "timeout........... fail "+i);
        }
        if (returnValue != 0) {
            TextLog.log.o("BXLSERVICE","Bluetooth connect timeout");
            returnValue = 401;
            // Cancel the pending attempt so the next call starts without a leftover connect
            // thread.
            if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null;}
        }
        return returnValue;
    }
	
	 private int mTimeout = 3000;
     private UsbLauncher mUsbLauncher;
     private UsbManager mUsbManager;
     private Activity mUsbActivity;
     private Handler mUsbHandler;
     /**
      * Open the TCP/IP communication port to the printer and keep the
      * connection open after printing.
      * @param Addr IP address of the printer.
      * @param Port Port number for sockets.
      * @param timeout Connection timeout.
      * @return Value that represent the error. Returns 0 if is successful.
      */
     public synchronized int Connect(String Addr, int Port, Activity activity, Handler handler,int timeout){
    	 // Set before delegating, so the four-argument PrintText leaves a Wi-Fi connection open
    	 // after printing.
    	 mKeepConnection = true;
    	 int returnValue = Connect(Addr, Port,timeout);
    	 return returnValue;
     }
    	 
    	 
     public synchronized int Connect(String Addr, int Port,int timeout){
    	 
    	 TextLog.init(null, 4);
    	 int returnValue = 401;
    	 
    	 TextLog.log.o("BXLSERVICE", "Wifi connect");
         if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
         if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true; mConnectedThread.cancel(); mConnectedThread = null;}	
         
         // Wi-Fi is refused while a Bluetooth link holds Com_Mode 1. Disconnect resets Bluetooth
         // to 0, so call it first.
         if(Com_Mode == 1)
         {
        	 TextLog.log.o("BXLSERVICE","fail : Opened Connection of the BlueTooth ");
        	 returnValue = 401;
        	 return returnValue;
         }
         
         mTimeout = timeout;
         mConnectThread = new ConnectThread(Addr, Port);
         mConnectThread.setDaemon(true);
         
         if (wSocket==null || wSocket.isConnected() == false) {
        	 TextLog.log.o("BXLSERVICE","WiFi Connetion Error_Connect(String BtAddr)");
             returnValue = 401;
             return returnValue;
         }

        TextLog.log.o("BXLSERVICE","WiFi connect success");
        recvBytes = 0;
        bTerminate = false;
        mConnectedThread = new ConnectedThread(wSocket);
        mConnectedThread.setDaemon(true);
        bTerminate = false;
        mConnectedThread.start();  //getting wifi incoming event
        try{
            mConnectedThread.setDaemon(true);
        }catch(IllegalThreadStateException e){
            Thread.State ts = mConnectedThread.getState();
            TextLog.log.o("BXLSERVICE",ts.toString());
        }
        connectState = true;
        Com_Mode = 2;
        returnValue = 0;
        
        // Address and port are stored only after a successful open. ReConnect reuses them with
        // mTimeout.
        reAddr = Addr;
        rePort = Port;	
    	 
    	return returnValue;
     }
     
     
     
     /**
      * Open the communication port to the connected printer.
      * @param usbManager USBManager object declered in the main activity.
      * @param activity Current main activity.
      */
     public int Connect(UsbManager usbManager, Activity activity, Handler handler) {
         int returnValue = 401;
         TextLog.init(activity, 5);
         mUsbManager = usbManager;
         mUsbActivity = activity;
         mUsbHandler = handler;
         mUsbLauncher = new UsbLauncher(usbManager, activity, handler, recvBuffer);
         if (mUsbLauncher.connect()) {
             Com_Mode = 3;
             connectState = true;
             returnValue = 0;
         }
         else {
         	mUsbLauncher = null;
             returnValue = 401;
             return returnValue;
         }
         
         return returnValue;
     }
     
	/**
	 * Reopens whatever transport was last used. With Com_Mode 0 nothing is opened and 0 is
	 * returned.
	 */
	public synchronized int ReConnect() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
		TextLog.log.o("BXLSERVICE","ReConnect");
		if (Com_Mode == 1)
		{
			returnValue[0] = Connect();
		}
		else if (Com_Mode == 2)
		{
			returnValue[0] = Connect(reAddr, rePort, mTimeout);
		}
		else if (Com_Mode == 3)
		{
			returnValue[0] = Connect(mUsbManager, mUsbActivity, mUsbHandler);
		}
		return returnValue[0];
	}	

    /**
     * Close the communication port to the connected printer.
     */
    public synchronized int Disconnect() {
        // USB closes through UsbLauncher and always returns 0. Bluetooth and Wi-Fi use the stored
        // wait, 3000 ms by default.
        int returnValue = 0;
        if (Com_Mode == 3) {
        	if (mUsbLauncher != null) {
        		mUsbLauncher.disconnect();
        		mUsbLauncher = null;
        	}
        }
        else {
        	returnValue = Disconnect(nWaitTimeforDisconnect);
        }
        
        return returnValue;
    }
    
    public int getnWaitTimeforDisconnect() {
    	return nWaitTimeforDisconnect;
    }
    
    public void setnWaitTimeforDisconnect(int nWaitTimeforDisconnect) {
    	this.nWaitTimeforDisconnect = nWaitTimeforDisconnect;
    }

    
    /**
     * USB returns 103 at once without closing anything; Disconnect() handles USB itself. Bluetooth
     * waits 100 ms, then waitTimeforDisconnect, then up to three more 100 ms pauses. With the
     * default 3000 ms that is about 3.4 s. Wi-Fi has no waits.
     */
    public int Disconnect(int waitTimeforDisconnect){
    	TextLog.log.o("BXLSERVICE","Bluetooth disconnect");
    	bTerminate = true;
        // Clearing this makes every later Wi-Fi PrintText close the socket after its job, until
        // the activity overload of Connect is used again.
        mKeepConnection = false;
        
        if (Com_Mode == 3) {
    		return 103;
    	}
        
        TextLog.log.o("BXLSERVICE","Bluetooth disconnect : sleep= " +waitTimeforDisconnect );
        
        if(Com_Mode == 1) mywait(100);
        if( waitTimeforDisconnect > 0 && Com_Mode == 1 ) {
            try {
                Thread.sleep(waitTimeforDisconnect);
            }catch (InterruptedException e)
            {
            	e.printStackTrace();
            	TextLog.log.o("BXLSERVICE",e.getMessage());
            }
        }
        
        if (mConnectedThread != null) {
        	mConnectedThread.interrupt();
        	bTerminate = true;
        	if(Com_Mode == 1) mywait(100);
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }
        if (mConnectThread != null){
        	mConnectThread.interrupt();
        	if(Com_Mode == 1) mywait(100);
        	mConnectThread.cancel(); 
        	mConnectThread = null;
        }    
        
        if(Com_Mode == 1) mywait(100);
        // Wi-Fi keeps its mode so that ReConnect can reopen the socket.
        if( Com_Mode != 2 ) {
        	Com_Mode = 0;
        }
        return 0;
    }
    
	/**
	 * Falls back to Cp437. Korean gives EUC_KR and Japanese SHIFT_JIS. Chinese gives EUC_CN for
	 * country CN and BIG5 for any other country, including an empty one. Thai gives ISO-8859-11.
	 */
	public String getEncoding(){
		
		String strEncoding = "Cp437";
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		TextLog.log.o("BXLSERVICE", "Current language :"+lang+", country :"+country);
		if ( lang.equals(new Locale("ko","","").getLanguage()) ) {
			strEncoding = "EUC_KR";
		}
		else if ( lang.equals(new Locale("ja","","").getLanguage()) ) {
			strEncoding = "SHIFT_JIS";
		}
		else if ( lang.equals(new Locale("zh","","").getLanguage()) ) {
			if (country.equals("CN"))
				strEncoding = "EUC_CN";
			else
				strEncoding = "BIG5";
		}
		else if ( lang.equals(new Locale("th","","").getLanguage()) ) {
			strEncoding = "ISO-8859-11";
		}
		return strEncoding;
	}
	
    /**
     * Print text using the text printing mode.
     * @param Data Text to be printed.
     * @param Alignment Alignment of the text.
     * @param Attribute Font of the text.
     * @param TextSize Size of the text.
     */
    public int PrintText(String Data, int Alignment, int Attribute, int TextSize) {
    	int returnValue = 201;

    	// When not connected, one ReConnect is attempted. If that fails, 401 is returned and
    	// nothing is printed.
    	if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == 604) {
					recievedState = false;
					MsgType = 2;
				}
				returnValue = 401;
				return returnValue;
			}
		}

    	// A null mstrEncoding throws NullPointerException in the encoding chain. That is caught
    	// there, and the text goes out in the platform default charset.
    	returnValue = PrintText(Data, Alignment, Attribute, TextSize, mstrEncoding);   
    	
    	// Wi-Fi without keep-connection drops the socket after every print. Disconnect(0) keeps
    	// Com_Mode at 2.
    	if (Com_Mode == 2 && mKeepConnection == false) {
    		Disconnect(0);
    	}	
    	return returnValue;
    }

    public int PrintText(String Data, int Alignment, int Attribute, int TextSize, String encoding) {
        TextLog.log.o("BxlService", "PrintText(" + Data + ")");
        byte[] Buff = new byte[128];
        int len = 0;
        int Totallen = 0;
        byte[] SendBuffer; 
		byte[] pszAlignMode = new byte[3]; 
		byte[] pszBaseMode = new byte[14];
		byte[] pszTsMode = new byte[3];
		byte[] SendData;
        int[] returnValue = new int[1];
        returnValue[0] = 0;

        TextLog.log.o("BXLSERVICE","PrintText");
        
        // A nonzero StatusCheck is returned as the result, and nothing is sent.
        if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintText_Printer status fail : ");
			return StatusCheck;
		}

        returnValue[0] = 0;
        if (m_lState == 604) {
        	recievedState = false;
			MsgType = 2;
		}
        
        // Only the first len bytes of Buff are copied, and Buff holds 128.
        len = MakeSecurityCode(Buff);
        
        // Each mode builder returning 201 aborts the job with 201 before any byte is written.
        returnValue[0] = prnAlignMode(Alignment, pszAlignMode);
		if (returnValue[0] == 201) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		
		returnValue[0] = prnBaseMode(Attribute, pszBaseMode);
		if (returnValue[0] == 201) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		
		returnValue[0] = prnTextSizeMode(TextSize, pszTsMode);
		if (returnValue[0] == 201) {
			if (m_lState == 604) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		

		String strSendBuffer = null;
		try {
			// Names are matched case-sensitively. Anything else goes to String.getBytes(encoding).
			// An unknown name throws UnsupportedEncodingException, which falls back to the default
			// charset. strSendBuffer is used only for the log line.
			if(encoding.equals("Cp437")) {
				SendData = Data.getBytes(new Cp437());
				strSendBuffer = new String(SendData, new Cp437());
			} else if(encoding.equals("Cp737")) {
				SendData = Data.getBytes(new Cp737());
				strSendBuffer = new String(SendData, new Cp737());
			} else if(encoding.equals("Cp775")) {
				SendData = Data.getBytes(new Cp775());
				strSendBuffer = new String(SendData, new Cp775());
			} else if(encoding.equals("Cp850")) {
				SendData = Data.getBytes(new Cp850());
				strSendBuffer = new String(SendData, new Cp850());;
			} else if(encoding.equals("Cp852")) {
				SendData = Data.getBytes(new Cp852());
				strSendBuffer = new String(SendData, new Cp852());;
			} else if(encoding.equals("Cp855")) {
				SendData = Data.getBytes(new Cp855());
				strSendBuffer = new String(SendData, new Cp855());;
			} else if(encoding.equals("Cp857")) {
				SendData = Data.getBytes(new Cp857());
				strSendBuffer = new String(SendData, new Cp857());;
			} else if(encoding.equals("Cp858")) {
				SendData = Data.getBytes(new Cp858());
				strSendBuffer = new String(SendData, new Cp858());;
			} else if(encoding.equals("Cp860")) {
				SendData = Data.getBytes(new Cp860());
				strSendBuffer = new String(SendData, new Cp860());;
			} else if(encoding.equals("Cp862")) {
				SendData = Data.getBytes(new Cp862());
				strSendBuffer = new String(SendData, new Cp862());;
			} else if(encoding.equals("Cp863")) {
				SendData = Data.getBytes(new Cp863());
				strSendBuffer = new String(SendData, new Cp863());;
			} else if(encoding.equals("Cp864")) {
				SendData = Data.getBytes(new Cp864());
				strSendBuffer = new String(SendData, new Cp864());;
			} else if(encoding.equals("Cp865")) {
				SendData = Data.getBytes(new Cp865());
				strSendBuffer = new String(SendData, new Cp865());;
			} else if(encoding.equals("Cp866")) {
				SendData = Data.getBytes(new Cp866());
				strSendBuffer = new String(SendData, new Cp866());;
			} else if(encoding.equals("Cp928")) {
				SendData = Data.getBytes(new Cp928());
				strSendBuffer = new String(SendData, new Cp928());;
			} else if(encoding.equals("Farsi")) {
				SendData = Data.getBytes(new Farsi());
				strSendBuffer = new String(SendData, new Farsi());;
			} else if(encoding.equals("Katakana")) {
				SendData = Data.getBytes(new Katakana());
				strSendBuffer = new String(SendData, new Katakana());;
			} else if(encoding.equals("Thai11")) {
				SendData = Data.getBytes(new Thai11());
				strSendBuffer = new String(SendData, new Thai11());;
			} else if(encoding.equals("Thai14")) {
				SendData = Data.getBytes(new Thai14());
				strSendBuffer = new String(SendData, new Thai14());;
			} else if(encoding.equals("Thai16")) {
				SendData = Data.getBytes(new Thai16());
				strSendBuffer = new String(SendData, new Thai16());;
			} else if(encoding.equals("Thai18")) {
				SendData = Data.getBytes(new Thai18());
				strSendBuffer = new String(SendData, new Thai18());;
			} else if(encoding.equals("Thai42")) {
				SendData = Data.getBytes(new Thai42());
				strSendBuffer = new String(SendData, new Thai42());;
			} else if(encoding.equals("windows-1250")) {
				SendData = Data.getBytes(new Windows1250());
				strSendBuffer = new String(SendData, new Windows1250());;
			} else if(encoding.equals("windows-1251")) {
				SendData = Data.getBytes(new Windows1251());
				strSendBuffer = new String(SendData, new Windows1251());;
			} else if(encoding.equals("windows-1252")) {
				SendData = Data.getBytes(new Windows1252());
				strSendBuffer = new String(SendData, new Windows1252());;
			} else if(encoding.equals("windows-1253")) {
				SendData = Data.getBytes(new Windows1253());
				strSendBuffer = new String(SendData, new Windows1253());;
			} else if(encoding.equals("windows-1254")) {
				SendData = Data.getBytes(new Windows1254());
				strSendBuffer = new String(SendData, new Windows1254());;
			} else if(encoding.equals("windows-1255")) {
				SendData = Data.getBytes(new Windows1255());
				strSendBuffer = new String(SendData, new Windows1255());;
			} else if(encoding.equals("windows-1256")) {
				SendData = Data.getBytes(new Windows1256());
				strSendBuffer = new String(SendData, new Windows1256());;
			} else if(encoding.equals("windows-1257")) {
				SendData = Data.getBytes(new Windows1257());
				strSendBuffer = new String(SendData, new Windows1257());;
			} else if(encoding.equals("windows-1258")) {
				SendData = Data.getBytes(new Windows1258());
				strSendBuffer = new String(SendData, new Windows1258());;
			} else {
				SendData = Data.getBytes(encoding);
				strSendBuffer = new String(SendData, encoding);;
			}
			
			TextLog.log.o("BXLSERVICE", "encodedString: "+ strSendBuffer);
		}catch(NullPointerException nE){
			nE.printStackTrace();
			SendData = Data.getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			SendData = Data.getBytes();
		}

		// Buffer sized to hold the control codes, the text and a trailing zero.
		Totallen = len+pszAlignMode.length+pszBaseMode.length+pszTsMode.length+SendData.length+1; 
		// Worked size: len 6, align 3, base 14, size 3 and 10 text bytes give 6+3+14+3+10+1 = 37.
		ByteBuffer sendBuffer = ByteBuffer.allocate(Totallen);
		SendBuffer = sendBuffer.array();

        for(int i=0; i<SendBuffer.length; i++)
        	SendBuffer[i] = 0;

        // Byte order is security code, base mode (14), align mode (3), text size (3), text, and a
        // trailing zero. The offsets below follow this order, not the order of the length sum.
        for(int i=0; i<len; i++)
        	SendBuffer[i] = Buff[i];
        
        for(int i=0; i<pszBaseMode.length; i++)
        	SendBuffer[len+i] = pszBaseMode[i];
        
        for(int i=0; i<pszAlignMode.length; i++)
        	SendBuffer[len+pszBaseMode.length+i] = pszAlignMode[i];
        
        for(int i=0; i<pszTsMode.length; i++)
        	SendBuffer[len+pszBaseMode.length+pszAlignMode.length+i] = pszTsMode[i];
       
        for(int i=0; i<SendData.length; i++)
        	SendBuffer[len+pszBaseMode.length+pszAlignMode.length+pszTsMode.length+i] = SendData[i];
        
        // The last byte stays zero even though the fill above already zeroed it.
        SendBuffer[SendBuffer.length-1] = (byte) 0;
        
        // recievedState is static, so every BxlService instance shares it. Both receive fields are
        // reset before writing so any reply is counted from this job.
        recievedState = true;
        recvBytes = 0;
        returnValue[0] = write(sendBuffer.array());
		sendBuffer.clear();
		sendBuffer = null;
		// 402 from write is taken as a lost link. connectState goes false and both threads are
		// torn down, so the next four-argument PrintText calls ReConnect.
		if (returnValue[0] == 402) {
			TextLog.log.o("BXLSERVICE","PrintText_write_ERROR");
			connectState = false;
			if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) { 
				mConnectedThread.interrupt(); 
				bTerminate = true;
				SystemClock.sleep(100);
				mConnectedThread.cancel(); 
				mConnectedThread = null; 
			}
			TextLog.log.o("BXLSERVICE","PrintText_Unable to write; closed the socket and get out");
		}
        if (m_lState == 604) {
        	recievedState = false;
			MsgType = 2;				
		}
        return returnValue[0];
    }
}
