package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class BxlService {		
	/**
	 * This is in milliseconds and is the connect timeout for the TCP constructor: 3000 ms is 3
	 * seconds.
	 */
	private int mTimeout = 3000;
	public static final int BXL_SUCCESS = 0;
	public static final int BXL_ERR_INITIALIZE = 101;
	public static final int BXL_ERR_OVERFLOW = 102;
	public static final int BXL_ERR_NOTSUPPORT = 103;
	public static final int BXL_ERR_INVALID_MODE = 104;
	public static final int BXL_ERR_BUFFER_FULL = 107;
	public static final int BXL_ERR_ARGUMENT = 201;
	public static final int BXL_ERR_INVALIDDATA = 202;
	public static final int BXL_ERR_BARCODEDATA = 301;
	public static final int BXL_ERR_OPEN = 401;
	public static final int BXL_ERR_WRITE = 402;
	public static final int BXL_ERR_READ = 403;
	public static final int BXL_ERR_IMAGEOPEN = 501;

	/**
	 * Status codes start at 600, above every BXL_ERR value (the highest is 501), so one int can
	 * carry either kind without overlap.
	 */
	public static final int BXL_STS_NORMAL = 600;
	public static final int BXL_STS_COVEROPEN = 601;
	public static final int BXL_STS_EMPTYPAPER = 602;
	public static final int BXL_STS_POWEROVER = 603;
	public static final int BXL_STS_MSRMODE = 604;
	public static final int BXL_STS_ICMODE = 605;
	public static final int BXL_STS_ERROR = 606;
	public static final int BXL_STS_DRAWER_LOW = 607;
	public static final int BXL_STS_DRAWER_HIGH = 608;
	public static final int BXL_STS_MECHANICAL_ERROR = 609;
	public static final int BXL_STS_AUTO_CUTTER_ERROR = 610;
	public static final int BXL_STS_PAPER_NEAR_END = 611;
	public static final int BXL_STS_NO_PAPER = 612;

	/**
	 * Power levels use 700 and up, so they do not overlap the error or status ranges.
	 */
	public static final int BXL_PWR_HIGH = 700;
	public static final int BXL_PWR_MIDDLE = 701;
	public static final int BXL_PWR_LOW = 702;
	public static final int BXL_PWR_SMALL = 703;
	public static final int BXL_PWR_NOT = 704;
	/* ====================define==================== */
	public static final int BXL_INIT_BLUETOOTH_MODE = 0x01;

	/* ====================align==================== */
	public static final int BXL_ALIGNMENT_LEFT = 0x0; // 정렬(왼쪽)
	public static final int BXL_ALIGNMENT_CENTER = 0x1; // 정렬(가운데)
	public static final int BXL_ALIGNMENT_RIGHT = 0x2; // 정렬(오른쪽)

	/* ====================font_attribute==================== */
	public static final int BXL_FT_DEFAULT = 0x0; // 글씨체(font A)
	public static final int BXL_FT_FONTB = 0x1; // 글씨체(font B)
	public static final int BXL_FT_BOLD = 0x2; // 강조(Bold) 설정
	public static final int BXL_FT_UNDERLINE = 0x4; // 밑줄(Underline) 설정
	public static final int BXL_FT_REVERSE = 0x8; // 문자열색상반전

	/* ====================text_size==================== */
	public static final int BXL_TS_0WIDTH = (0x0 << 4);
	public static final int BXL_TS_1WIDTH = (0x1 << 4);
	public static final int BXL_TS_2WIDTH = (0x2 << 4);
	public static final int BXL_TS_3WIDTH = (0x3 << 4);
	public static final int BXL_TS_4WIDTH = (0x4 << 4);
	public static final int BXL_TS_5WIDTH = (0x5 << 4);
	public static final int BXL_TS_6WIDTH = (0x6 << 4);
	public static final int BXL_TS_7WIDTH = (0x7 << 4);
	public static final int BXL_TS_0HEIGHT = 0x0;
	public static final int BXL_TS_1HEIGHT = 0x1;
	public static final int BXL_TS_2HEIGHT = 0x2;
	public static final int BXL_TS_3HEIGHT = 0x3;
	public static final int BXL_TS_4HEIGHT = 0x4;
	public static final int BXL_TS_5HEIGHT = 0x5;
	public static final int BXL_TS_6HEIGHT = 0x6;
	public static final int BXL_TS_7HEIGHT = 0x7;

	/* ====================variable_value==================== */
	public static final int BXL_WIDTH_FULL = -1; // 이미지(Image) 전체 출력
	public static final int BXL_WIDTH_NONE = -2; // None

	/* ====================Barcode_type==================== */
	public static final int BXL_BCS_UPCA = 101;
	public static final int BXL_BCS_UPCE = 102;
	public static final int BXL_BCS_EAN13 = 103;
	public static final int BXL_BCS_JAN13 = 104;
	public static final int BXL_BCS_EAN8 = 105;
	public static final int BXL_BCS_JAN8 = 106;
	public static final int BXL_BCS_Code39 = 107;
	public static final int BXL_BCS_ITF = 108;
	public static final int BXL_BCS_Codabar = 109;
	public static final int BXL_BCS_Code93 = 110;
	public static final int BXL_BCS_Code128 = 111;
	
	public static final int BXL_BCS_PDF417 = 200;
	public static final int BXL_BCS_QRCODE_MODEL2 = 202;
	public static final int BXL_BCS_QRCODE_MODEL1 = 203;
	public static final int BXL_BCS_DATAMATRIX = 204;
	public static final int BXL_BCS_MAXICODE_MODE2 = 205;
	public static final int BXL_BCS_MAXICODE_MODE3 = 206;
	public static final int BXL_BCS_MAXICODE_MODE4 = 207;

	/*====================Barcode_text==================== */
	public static final int BXL_BC_TEXT_NONE = 00;
	public static final int BXL_BC_TEXT_ABOVE = 01;
	public static final int BXL_BC_TEXT_BELOW = 02;

	/*====================MSR_status==================== */
	public static final int BXL_MSR_TRACK123 = 00;
	public static final int BXL_MSR_TRACK1 = 01;
	public static final int BXL_MSR_TRACK2 = 02;
	public static final int BXL_MSR_TRACK3 = 03;
	public static final int BXL_MSR_TRACK12 = 04;
	public static final int BXL_MSR_TRACK23 = 05;

	/*====================CodePage==================== */
	public static final int BXL_CS_PC437 = 0x000;
	public static final int BXL_CS_Katakana = 0x001;
	public static final int BXL_CS_PC850 = 0x002;
	public static final int BXL_CS_PC860 = 0x003;
	public static final int BXL_CS_PC863 = 0x004;
	public static final int BXL_CS_PC865 = 0x005;
	public static final int BXL_CS_WPC1252 = 0x010;
	public static final int BXL_CS_PC866 = 0x011;
	public static final int BXL_CS_PC852 = 0x012;
	public static final int BXL_CS_PC858 = 0x013;
	public static final int BXL_CS_PC862 = 0x015;
	public static final int BXL_CS_PC864 = 0x016;
	public static final int BXL_CS_THAI42 = 0x017;
	public static final int BXL_CS_WPC1253 = 0x018;
	public static final int BXL_CS_WPC1254 = 0x019;
	public static final int BXL_CS_WPC1257 = 0x01A;
	public static final int BXL_CS_FARSI = 0x01B;
	public static final int BXL_CS_WPC1251 = 0x01C;
	public static final int BXL_CS_PC737 = 0x01D;
	public static final int BXL_CS_PC775 = 0x01E;
	public static final int BXL_CS_THAI14 = 0x01F;
	public static final int BXL_CS_WPC1255 = 0x021;
	public static final int BXL_CS_THAI11 = 0x022;
	public static final int BXL_CS_THAI18 = 0x023;
	public static final int BXL_CS_PC855 = 0x024;
	public static final int BXL_CS_PC857 = 0x025;
	public static final int BXL_CS_PC928 = 0x026;
	public static final int BXL_CS_THAI16 = 0x027;
	public static final int BXL_CS_WPC1256 = 0x028;
	public static final int BXL_CS_WPC1258 = 0x029;
	public static final int BXL_CS_USER = 0x0FF;

	/*====================IntarnationalSet==================== */
	public static final int BXL_ICS_USA = 0;
	public static final int BXL_ICS_FRANCE = 1;
	public static final int BXL_ICS_GERMANY = 2;
	public static final int BXL_ICS_UK = 3;
	public static final int BXL_ICS_DENMARK1 = 4;
	public static final int BXL_ICS_SWEDEN = 5;
	public static final int BXL_ICS_ITALY = 6;
	public static final int BXL_ICS_SPAIN1 = 7;
	public static final int BXL_ICS_NORWAY = 9;
	public static final int BXL_ICS_DENMARK2 = 10;
	public static final int BXL_ICS_SPAIN2 = 11;
	public static final int BXL_ICS_LATINAMERICA = 12;
	public static final int BXL_ICS_KOREA = 13;

	//MSR Interface state
	public static final int MSR_ERR_CONNECT = 0;
	public static final int MSR_TRACK123_COMMAND = 1;
	public static final int MSR_TRACK1_AUTO = 2;
	public static final int MSR_TRACK2_AUTO =3;
	public static final int MSR_TRACK3_AUTO =4;
	public static final int MSR_TRACK12_AUTO =5;
	public static final int MSR_TRACK23_AUTO =6;
	public static final int MSR_TRACK123_AUTO =7;
	public static final int MSR_NOTUSED =8;;

	/* =========== connectMode =========== */  
	private static final int Com_Initial = 0;
	private static final int Com_BlueTooth = 1;
	private static final int Com_WiFi_TCP = 2;
	private static final int Com_USB = 3;

	/* =========== DeviceMoldel =========== */
	private static final int Samsung_GalaxyA = 0;
	private static final int Samsung_GalaxyS = 1;
	private static final int HTC_Desire = 2;
	private static final int VEGA = 3;
	private static final int OPTIMUS_VU = 4;      // LG-F200, LG-F100
	private static final int OPTIMUS_G_PRO = 5;   // LG-F240
	private static final int GALAXY_S4 = 6;		  // SHV-E3
	private static final int GALAXY_NOTE3 = 7;    // SM-N900
	private static final int VEGA_LTE_A = 8;      // IM-A880S
	/**
	 * This field is static, so a change here applies to every BxlService instance.
	 */
	public static int iMsrReadMode = 1;			  // MSR read mode
	
	public static final String TAG = "BXLSERVICE";
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	private Socket wSocket = null;

	private int MsgType;

	/**
	 * This field is static and shared by all instances, unlike connectState.
	 */
	static boolean recievedState = true;
	private boolean connectState = false;

	private byte recvBuffer[] = new byte[3074];
	private byte recvBuffer2[] = new byte[1024];
	private int recvBytes;
	private byte PackagectsendBuffer[];
	private byte PackagectsendBuffer1[] = new byte[256];

	/* =====wifi===== */
	private String reAddr = new String();
	private int rePort = 0;

	private int m_lState = BXL_STS_NORMAL;
	private int m_cCodePage = 0x00;

	private int m_cInterCharSet = 0;

	private boolean logenable = true; // text log enable

	private int Com_Mode = Com_Initial;
	/**
	 * This default stays in place when Build.MODEL matches none of the constructor's tests.
	 */
	private int DeviceMoldel = Samsung_GalaxyS;
	private int StatusCheck = 0;

	private static final int Data_Stor = 1;
	private static final int Data_Load = 0;

	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];

	private int MsrTrack1_Status = 0;
	private int MsrTrack2_Status = 0;
	private int MsrTrack3_Status = 0;

	private static final byte[] czESC02 = { 0x10, 0x04, 0x02 };
	private static final byte[] czESC04 = { 0x10, 0x04, 0x04 };

	private static final byte[] GetCmdPower = { 0x1D, 0x49, 0x62 };

	private static final byte[] MSR_TRACK123_READERMODE_COMMAND = { 0x1B, 0x4D,
		0x42 };
	private static final byte[] MSR_CANCEL_READERMODE_COMMAND = { 0x1B, 0x4D,
		0x63 };
	private static final byte[] IC_PowerON = { 0x1F, 0x53, 0x12 };
	private static final byte[] IC_PowerOFF = { 0x1F, 0x53, 0x11 };
	private static final byte[] IC_StatusGet = { 0x1F, 0x53, 0x17 };
	private static final byte[] MSR_SETTING_VALUE_COMMAND = { 0x1B, 0x4D, 0x49 };
	private static final byte[] ESC_CR = { 0x0D };
	private static final byte[] ESC_LF = { 0x0A };
	private static final byte[] ESC_FF = { 0x0C };
	private static final byte[] msr_track_tail = { 0x03, 0x0d, 0x0a };

	private static final byte[] IC_ApduHeader = { 0x1f, 0x53, 0x15 }; 
	
	private static final byte[] ESC_AlignNormal;
	private static final byte[] ESC_AlignCenter;
	private static final byte[] ESC_AlignRight;
	private static final byte[] GS_B_Enabled;
	private static final byte[] GS_B_Disabled;
	private static byte[] GS_FontSize;
	private static byte[] ESC_FontChar;
	private static final byte[] Label_Mode;
	private static final byte[] Receipt_Mode;
	private static final byte[] Auto_Calibration;
	private byte[] iImage1 = null;
	private byte[] iImage2 = null;
	private int iImage1Size = 0;
	private int iImage2Size = 0;
	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private ByteBuffer globaliOutBuffer_ByteBuffer = null;

	private int nWaitTimeforDisconnect = 3000;
	private boolean bTerminate = false;
	
	private String mstrEncoding;
	private ArrayList<java.nio.ByteBuffer> NVImageAddressList;
	
	/* ============ Printer model ID =================== */
	static final int SPP_R200 = 2000;
	static final int EM_220 = 2200;
	static final int SPP_R200II = 2002;
	static final int SPP_R300 = 3000;
	static final int SRP_F310 = 3100;
	static final int SRP_F312 = 3120;
	static final int SRP_350 = 3500;
	static final int SRP_352 = 3520;
	static final int SPP_R400 = 4000;
	
	private int PrinterModelID = 0;
	
	/* =========== Printer max width in dots =========== */
	static final int SPP_R200_MAX_WIDTH = 384;
	static final int SPP_R300_MAX_WIDTH = 576;
	static final int SRP_F310_MAX_WIDTH = 512;
	static final int SRP_F312_MAX_WIDTH = 576;
	static final int SRP_350_MAX_WIDTH = 512;
	static final int SRP_352_MAX_WIDTH = 576;
	static final int SPP_R400_MAX_WIDTH = 832;
	
	private static final String SDK_VERSION = "1.6.0";
	
	private String mTrack1Start;
	private String mTrack2Start;
	private String mTrack3Start;
	private String mTrack1End;
	private String mTrack2End;
	private String mTrack3End; 
	
	public static final int PULSE_PIN2 = 2;
	public static final int PULSE_PIN5 = 5;

	private Handler mHandler;
	private Activity mActivity;

	/**
	 * The constructor maps Build.MODEL to a device constant and sizes the send buffer from it. The
	 * exact "IM-A880S" test must stay ahead of the "IM-" prefix test. If the order were swapped,
	 * VEGA_LTE_A would never be chosen and that model would get the 4096-byte buffer.
	 */
	public BxlService() {
		TextLog.log.o(TAG, "ON Contructor_BxlService");

		String model = Build.MODEL;

		TextLog.log.o(TAG, Build.MODEL + " " + model);

		if (model.equals("IM-A880S"))
		{
			DeviceMoldel = VEGA_LTE_A;
		}
		else if (model.startsWith("IM-"))
		{
			DeviceMoldel = VEGA;
		}
		else if (model.startsWith("LG-F200") || model.startsWith("LG-F100")) {
			DeviceMoldel = OPTIMUS_VU;
		}
		else if (model.startsWith("LG-F240")) {
			DeviceMoldel = OPTIMUS_G_PRO;
		}
		else if (model.startsWith("SHV-E3"))
		{
			DeviceMoldel  = GALAXY_S4;
		}
		else if (model.startsWith("SM-N900"))
		{ // sm-n9005 SM-N9006
			DeviceMoldel  = GALAXY_NOTE3;
		}
		else if (model.equals("HTC Desire"))
		{
			DeviceMoldel = HTC_Desire;
		}
		
		// these devices get a smaller send buffer
		if(DeviceMoldel == OPTIMUS_G_PRO || DeviceMoldel == GALAXY_S4 || DeviceMoldel == GALAXY_NOTE3 || DeviceMoldel == VEGA_LTE_A)
		{
			PackagectsendBuffer = new byte[1024];
		}
		else
		{
			// Every other model lands here, including any model that matched none of the tests
			// above, and gets 4096 bytes instead of 1024.
			PackagectsendBuffer = new byte[4096];
		}
		
		mstrEncoding =  getEncoding(); 
	}
	
	/**
	 * The two constructors differ in timing. The Bluetooth one only creates a socket. The TCP one
	 * connects right away and blocks the caller for up to mTimeout. run() works only on mAdapter
	 * and mSocket.
	 */
	private class ConnectThread extends Thread {

		public ConnectThread(BluetoothDevice device) {
			TextLog.log.o(TAG, "Bluetooth ConnectThread ..");

			BluetoothSocket tmp = null;
			// This writes the service's own mDevice and mSocket, so building a thread replaces the
			// socket the service refers to.
			mDevice = device;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice

			try {
				// The secure socket call is used up to API 10 and the insecure one from API 11 on.
				// Both use MY_UUID.
				if (android.os.Build.VERSION.SDK_INT <= 10) {
					tmp = mDevice
							.createRfcommSocketToServiceRecord(MY_UUID);
				} else {
					tmp = mDevice
							.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				}
			} catch (IOException e) {
				TextLog.log.o(TAG, "ConnectThread createRfcommSocketToServiceRecord "
						+ e.toString());
				connectState = false;
			}

			// mSocket ends up null if socket creation threw above.
			mSocket = tmp;
		}

		public ConnectThread(String Addr, int Port) {

			// wSocket is cleared first, so after an unknown-host return it is null rather than a
			// socket from an earlier connection.
			wSocket = null;

			InetAddress address = null;

			try {
				// The argument may be a host name or a literal address. A name can trigger a DNS
				// lookup, which blocks.
				address = InetAddress.getByName(Addr);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();

				connectState = false;

				return;
			}

			InetSocketAddress remoteAddr = new InetSocketAddress(address, Port);

			wSocket = new Socket();

			try {
				// This blocks for up to mTimeout milliseconds. If it fails, wSocket is still set
				// but holds an unconnected Socket, and connectState becomes false.
				wSocket.connect(remoteAddr, mTimeout);
			} catch (IOException e) {
				e.printStackTrace();

				connectState = false;
			}
		}

		@Override
		public void run() {

			// Cancel discovery because it will slow down the connection
			if (mAdapter.isDiscovering()) {
				boolean isCanceled = mAdapter.cancelDiscovery();
				TextLog.log.o(TAG, ".BluetoothAdapter.cancelDiscovery(): " + isCanceled);
			}

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				TextLog.log.o(TAG, "BXLSERVICE connect thread try connect bluetooth socket");
				mSocket.connect();
			} catch (IOException connectException) {
				TextLog.log.o(TAG, "ConnectThread.run() connect exception: "
						+ connectException.toString());
				TextLog.log.o(TAG, "BluetoothDevice.getBondState(): "
						+ mDevice.getBondState());
				connectState = false;
				// Unable to connect; close the socket and get out
				try {
					// The socket is closed and nulled so that a later cancel() finds nothing left
					// to close.
					if (mSocket != null) {
						mSocket.close();
						mSocket = null;
					}
				} catch (IOException closeException) {
					TextLog.log.o(TAG, "ConnectThread.run() close exception: "
							+ closeException.toString());
				}
				TextLog.log.o(TAG, "BXLSERVICE connection errors");
				return;
			}// connect exception

			catch (NullPointerException e) {
				e.printStackTrace();
				TextLog.log.o(TAG, e.toString());
			}

			TextLog.log.o(TAG, "BXLSERVICE connection : mConnectThread connection complete..");
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				TextLog.log.o(TAG, "ConnectThread close socket");
				connectState = false;
				if (Com_Mode == Com_BlueTooth) {

					if (mSocket != null) {
						mSocket.close();
						mSocket = null;
					}
				} else {
					if (wSocket != null) {
						wSocket.close();
						wSocket = null;
					}
				}
			} catch (IOException e) {
				TextLog.log.o(TAG, "ConnectThread.cancel() " + e.toString());
			}
		}
	}
	
}
