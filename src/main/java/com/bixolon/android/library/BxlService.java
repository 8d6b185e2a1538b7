/*
 * Drives a printer over Bluetooth RFCOMM, a TCP socket or a USB launcher by turning calls such as
 * PrintText, PrintBarcode, printImage and the NV-image methods into command byte arrays, which are
 * sent through the synchronized write(). The Connect variants open the link. A ConnectThread
 * creates or connects the socket, then a ConnectedThread reads replies into recvBuffer and uses
 * MsgType to decide when a reply is complete. Query methods clear recvBytes and the static
 * recievedState, write a command, and poll those fields in sleep loops. On a write or read failure
 * they cancel both threads and clear connectState, so the next call goes through ReConnect. In MSR
 * mode (m_lState 604) most methods restore MsgType 2 after their own exchange, so swiped-card
 * frames keep reaching ptrmsrGetDataReceiveData.
 */
package com.bixolon.android.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Sends printer commands over a connection held in mConnectThread and mConnectedThread. The public
 * methods return 0 or a write() result on success. They return 401 when reconnecting fails, 402
 * when a write failed, 103 for an unsupported model or MSR mode, and 201 for a bad image argument.
 *
 * Each query clears the receive fields, writes a command, then sleeps in a loop until
 * recievedState, recvBuffer and recvBytes show a reply. These fields have no locking, so one call
 * at a time is assumed.
 */
public class BxlService {		
	/**
	 * TCP connect timeout in milliseconds, read by the ConnectThread(String,int) constructor.
	 * Connect(Addr, Port, timeout) overwrites it before building that thread, and ReConnect passes
	 * the stored value back in, so the last timeout given is the one reused.
	 */
	private int mTimeout = 3000;
	/**
	 * Result codes shared by the public methods, where 0 means success. Several methods return
	 * other data on the same int channel: GetPrinterModel returns model IDs such as 2000, and
	 * IcOn, IcOff and IcApdu return a reply byte. A caller therefore has to know which method it
	 * called before reading a value as an error code.
	 */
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
	 * Printer status codes. GetStatus combines 601, 602, 603 and 606 with bitwise OR rather than
	 * returning a single one, and transmitLastStatusBack posts 601 and 606 to 612 as Handler
	 * message codes. A normal printer makes GetStatus return 0, not 600.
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
	 * Battery levels that GetPowerStatus returns for reply bytes 0x30 to 0x34. GetStatus turns 704
	 * into the 603 flag when the link is Bluetooth.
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
	/**
	 * Alignment values 0, 1 and 2 are copied directly into the third byte of the alignment command
	 * by prnAlignMode, PrintBarcode, bcMake1st and printImage. Any other value makes those methods
	 * return 201 before anything is sent.
	 */
	public static final int BXL_ALIGNMENT_CENTER = 0x1; // 정렬(가운데)
	public static final int BXL_ALIGNMENT_RIGHT = 0x2; // 정렬(오른쪽)

	/* ====================font_attribute==================== */
	public static final int BXL_FT_DEFAULT = 0x0; // 글씨체(font A)
	/**
	 * Attribute bits combine by OR and must total 0 to 15. prnBaseMode turns bit 0x1 into 0x01,
	 * bit 0x2 into 0x08 and bit 0x4 into 0x80 of the font-mode byte, and bit 0x8 selects
	 * GS_B_Enabled. For example, BOLD|UNDERLINE = 6 gives the byte 0x88.
	 */
	public static final int BXL_FT_FONTB = 0x1; // 글씨체(font B)
	public static final int BXL_FT_BOLD = 0x2; // 강조(Bold) 설정
	public static final int BXL_FT_UNDERLINE = 0x4; // 밑줄(Underline) 설정
	public static final int BXL_FT_REVERSE = 0x8; // 문자열색상반전

	/* ====================text_size==================== */
	public static final int BXL_TS_0WIDTH = (0x0 << 4);
	/**
	 * A size is one WIDTH constant ORed with one HEIGHT constant: the width multiple sits in the
	 * high nibble and the height in the low nibble. For example, 1WIDTH|2HEIGHT = 0x12, which
	 * prnTextSizeMode accepts because both nibbles are in 0 to 7. A value such as 0x18 has a low
	 * nibble of 8 and is rejected with 201.
	 */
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
	/**
	 * printImage treats -1 as the printer's maximum dot width. It treats -2 as the image's own
	 * width, capped at that maximum. printImage2 rejects any other value below 1 with 201.
	 */
	public static final int BXL_WIDTH_NONE = -2; // None

	/* ====================Barcode_type==================== */
	public static final int BXL_BCS_UPCA = 101;
	/**
	 * PrintBarcode sends the one-dimensional types 101 to 111 to bcMake1st. bcMake1st handles
	 * 103/104 alike and 105/106 alike, so each JAN constant produces the same command as its EAN
	 * twin.
	 */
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
	
	/**
	 * PrintBarcode routes the two-dimensional types 200 and 202 to 207 to bcMake2st. Both methods
	 * return 103 for any other value, so 201 is rejected as a symbology.
	 */
	public static final int BXL_BCS_PDF417 = 200;
	public static final int BXL_BCS_QRCODE_MODEL2 = 202;
	public static final int BXL_BCS_QRCODE_MODEL1 = 203;
	public static final int BXL_BCS_DATAMATRIX = 204;
	public static final int BXL_BCS_MAXICODE_MODE2 = 205;
	public static final int BXL_BCS_MAXICODE_MODE3 = 206;
	public static final int BXL_BCS_MAXICODE_MODE4 = 207;

	/*====================Barcode_text==================== */
	public static final int BXL_BC_TEXT_NONE = 00;
	/**
	 * Text position becomes the byte after 0x1D 0x48 in bcMake1st's settings block. Only 0, 1 and
	 * 2 are accepted, and anything else returns 201.
	 */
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
	/**
	 * SetCharacterSet accepts exactly 0 to 5, 16 to 19, 21 to 31, 33 to 41 and 255, so 0x14 and
	 * 0x20 are rejected. The accepted value is sent as the code-page byte by prnBaseMode and
	 * ptrPrintEscText, and it also chooses the charset that PrintText uses to encode the string.
	 */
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
	/**
	 * SetInterCharacterSet accepts the whole range 0 to 13, so 8, which has no constant, is also
	 * accepted. prnBaseMode sends the value as the third byte of its IChrSet command.
	 */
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
	/**
	 * Values for the static iMsrReadMode. MsrReady accepts 1 to 7, while 8 makes MsrReady,
	 * MsrCancel and the IC methods take their "not used" paths. The value 0 falls outside every
	 * accepted list.
	 */
	public static final int MSR_TRACK123_COMMAND = 1;
	public static final int MSR_TRACK1_AUTO = 2;
	public static final int MSR_TRACK2_AUTO =3;
	public static final int MSR_TRACK3_AUTO =4;
	public static final int MSR_TRACK12_AUTO =5;
	public static final int MSR_TRACK23_AUTO =6;
	public static final int MSR_TRACK123_AUTO =7;
	public static final int MSR_NOTUSED =8;

	/* =========== connectMode =========== */  
	private static final int Com_Initial = 0;
	/**
	 * Stored in Com_Mode. write() picks the transport from it, ReConnect repeats the matching
	 * Connect, and Disconnect sets it back to 0 for every transport except TCP.
	 */
	private static final int Com_BlueTooth = 1;
	private static final int Com_WiFi_TCP = 2;
	private static final int Com_USB = 3;

	/* =========== DeviceMoldel =========== */
	private static final int Samsung_GalaxyA = 0;
	/**
	 * Handset categories that the constructor picks from Build.MODEL. They choose the size of
	 * PackagectsendBuffer and the pauses write() inserts between packages.
	 */
	private static final int Samsung_GalaxyS = 1;
	private static final int HTC_Desire = 2;
	private static final int VEGA = 3;
	private static final int OPTIMUS_VU = 4;      // LG-F200, LG-F100
	private static final int OPTIMUS_G_PRO = 5;   // LG-F240
	private static final int GALAXY_S4 = 6;		  // SHV-E3
	private static final int GALAXY_NOTE3 = 7;    // SM-N900
	private static final int VEGA_LTE_A = 8;      // IM-A880S
	/**
	 * Static, so the read mode is shared by every BxlService instance.
	 */
	// MSR function
	public static int iMsrReadMode = MSR_TRACK123_COMMAND;			  // MSR read mode
	
	public static final String TAG = "BXLSERVICE";
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord or its insecure variant when the
	 * Bluetooth socket is created.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private BluetoothAdapter mAdapter = null;
	private BluetoothDevice mDevice = null;
	/**
	 * Bluetooth socket shared with ConnectThread. ConnectThread.run closes it and sets it to null
	 * when the connect fails, so "thread finished and mSocket non-null" is the test the Connect
	 * loops use for success.
	 */
	private BluetoothSocket mSocket = null;
	/**
	 * Streams shared by the reader thread and write(). ConnectedThread.cancel closes them and sets
	 * them to null, and the reader loop treats the resulting NullPointerException as a signal to
	 * stop.
	 */
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	/**
	 * Every failure path cancels and nulls both threads. write() returns 402 as soon as
	 * mConnectedThread is null, so a torn-down link makes later writes fail fast until a
	 * reconnect.
	 */
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	/**
	 * TCP socket, connected synchronously inside the ConnectThread(String,int) constructor and
	 * handed to the ConnectedThread for Wi-Fi.
	 */
	private Socket wSocket = null;

	/**
	 * Tells ConnectedThread.run how many bytes complete a reply. 0 needs at least 1 byte, 1 needs
	 * at least 4, 2 parses MSR frames, 3 needs at least 5, and 11 needs at least 11 and then
	 * switches to 1. Every query sets it before its write so the reply is judged by the right
	 * rule.
	 */
	private int MsgType = 0;

	/* bxl printer status */
	/**
	 * Static, so one flag is shared by every BxlService instance, unlike connectState. Each
	 * request clears it before waiting, and the polling loops only read recvBuffer once it turns
	 * true.
	 */
	static boolean recievedState = true;
	/**
	 * A true if it's connected to the printer. A false if it's disconnected to
	 * the printer
	 */
	private boolean connectState = false;

	/* recvBuffer size define */
	/**
	 * Thread receive buffer. The USB transport is built on this same array, so USB replies land
	 * in this buffer too.
	 */
	private byte recvBuffer[] = new byte[3074];
	/**
	 * Raw buffer for each read of up to 1024 bytes. The reader copies each chunk into recvBuffer,
	 * so this array holds only the most recent chunk. GetUnusedNVImageCapacity parses this buffer
	 * directly.
	 */
	private byte recvBuffer2[] = new byte[1024];
	/**
	 * number of bytes received
	 */
	private int recvBytes;
	/**
	 * Package size for write(): 1024 bytes for four DeviceMoldel values and 4096 for the rest. The
	 * same array is refilled for each package of each call, and write() is synchronized.
	 */
	private byte PackagectsendBuffer[];
	/**
	 * 256-byte package buffer used only when DeviceMoldel is HTC_Desire, with a fixed 60 ms pause
	 * between packages.
	 */
	private byte PackagectsendBuffer1[] = new byte[256];

	/* =====wifi===== */
	private String reAddr = new String();
	private int rePort = 0;

	/* msr common value */
	private int m_lState = BXL_STS_NORMAL;
	/**
	 * Last code page accepted by SetCharacterSet. A rejected value resets it to 0 but leaves
	 * mstrEncoding as it was.
	 */
	private int m_cCodePage = 0x00;

	/**
	 * Last value accepted by SetInterCharacterSet. It is reset to 0 when a value outside 0 to 13
	 * is rejected.
	 */
	private int m_cInterCharSet = 0;

	/**
	 * Controls the per-byte hex dumps in the reader thread and PrintOutput, plus some extra log
	 * lines. Those dumps log every assembled byte on every chunk.
	 */
	private boolean logenable = true; // text log enable

	/**
	 * ReConnect reads this to decide which Connect to repeat, so its value after Disconnect
	 * determines whether an automatic reconnect happens at all.
	 */
	private int Com_Mode = Com_Initial;			//0=not connected, 1=bluetooth, 2=wifi, 3=usb
	/**
	 * Default used when Build.MODEL matches none of the constructor's tests.
	 */
	private int DeviceMoldel = Samsung_GalaxyS;
	/**
	 * When nonzero, most public print and query methods return this value immediately, without
	 * touching the link.
	 */
	private int StatusCheck = 0;

	private static final int Data_Stor = 1;
	private static final int Data_Load = 0;

	/**
	 * 200-byte track buffers that ptrmsrGetDataReceiveData fills from a swiped-card frame. Unused
	 * tail bytes stay zero, so a caller finds the end of the data at the first zero byte.
	 */
	private byte[] MsrTrack1 = new byte[200];
	private byte[] MsrTrack2 = new byte[200];
	private byte[] MsrTrack3 = new byte[200];

	/**
	 * Set to 1 when ptrmsrGetDataReceiveData stores data for that track. MsrTrack1, MsrTrack2 and
	 * MsrTrack3 reset it to 0 after copying, so each swipe's data is returned once and later calls
	 * return null.
	 */
	private int MsrTrack1_Status = 0;
	private int MsrTrack2_Status = 0;
	private int MsrTrack3_Status = 0;

	// Protocol command
	private static final byte[] DLE_EOT_02 = { 0x10, 0x04, 0x02 };
	/**
	 * GetStatus sends DLE_EOT_02 first and DLE_EOT_04 second, and reads a one-byte reply (MsgType
	 * 0) for each.
	 */
	private static final byte[] DLE_EOT_04 = { 0x10, 0x04, 0x04 };

	/**
	 * Power query that GetPowerStatus sends. GetPowerStatus accepts only a reply of exactly 4
	 * bytes.
	 */
	private static final byte[] GetCmdPower = { 0x1D, 0x49, 0x62 };

	/**
	 * MsrGetData sends the reader-mode command. MsrCancel sends the cancel command, and only while
	 * m_lState is 604.
	 */
	private static final byte[] MSR_TRACK123_READERMODE_COMMAND = { 0x1B, 0x4D,
		0x42 };
	private static final byte[] MSR_CANCEL_READERMODE_COMMAND = { 0x1B, 0x4D,
		0x63 };
	/**
	 * IcOn, IcOff and IcGetStatus send these, and only when GetPrinterModel returns 2000.
	 */
	private static final byte[] IC_PowerON = { 0x1F, 0x53, 0x12 };
	private static final byte[] IC_PowerOFF = { 0x1F, 0x53, 0x11 };
	private static final byte[] IC_StatusGet = { 0x1F, 0x53, 0x17 };
	/**
	 * Connect(String) sends this right after the Bluetooth link opens. A 4-byte reply is how that
	 * method confirms the printer answers.
	 */
	private static final byte[] MSR_SETTING_VALUE_COMMAND = { 0x1B, 0x4D, 0x49 };
	/**
	 * Single control bytes used by ptrPrintEscText, LineFeed and FormFeed. LineFeed and FormFeed
	 * repeat their byte Value times.
	 */
	private static final byte[] ESC_CR = { 0x0D };
	private static final byte[] ESC_LF = { 0x0A };
	private static final byte[] ESC_FF = { 0x0C };
	/**
	 * The last three bytes every MSR frame must end with, both in the reader's MsgType 2 check and
	 * in ptrmsrGetDataReceiveData.
	 */
	private static final byte[] msr_track_tail = { 0x03, 0x0d, 0x0a };

	/**
	 * Prefix for IcApdu's command. IcApdu follows it with one length byte and then the APDU bytes.
	 */
	private static final byte[] IC_ApduHeader = { 0x1f, 0x53, 0x15 }; 
	
	/**
	 * Three-byte alignment commands whose third byte is 0, 1 or 2. prnAlignMode and
	 * ptrPrintEscText copy them unchanged.
	 */
	private static final byte[] ESC_AlignNormal = {0x1b, 0x61, 0x00};
	private static final byte[] ESC_AlignCenter = {0x1b, 0x61, 0x01};
	private static final byte[] ESC_AlignRight = {0x1b, 0x61, 0x02};
	/**
	 * Reverse-colour on and off. prnBaseMode emits exactly one of the two, and ptrPrintEscText
	 * always ends its output with the off form.
	 */
	private static final byte[] GS_B_Enabled = {0x1D, 0x42, 0x01};
	private static final byte[] GS_B_Disabled = {0x1D, 0x42, 0x00};
	/**
	 * Static and not final. prnTextSizeMode and ptrPrintEscText overwrite its third byte, so the
	 * last size set stays in this array for every later call and every instance.
	 */
	private static byte[] GS_FontSize = {0x1D, 0x21, 0x00};
	/**
	 * Static and not final, like GS_FontSize. prnBaseMode and ptrPrintEscText store the current
	 * font-mode byte in element 2 before copying the array out.
	 */
	private static byte[] ESC_FontChar = {0x1B, 0x21, 0x00};
	private static final byte[] Label_Mode = {};
	private static final byte[] Receipt_Mode = {};
	private static final byte[] Auto_Calibration = {};
	/**
	 * Image data that ptrPrintEscText splices in for the markup with number 1 or 2 and letter B,
	 * but only when the array is non-null.
	 */
	private byte[] iImage1 = null;
	private byte[] iImage2 = null;
	private int iImage1Size = 0;
	private int iImage2Size = 0;
	/**
	 * Growable output buffer that ptrPrintEscText fills through inputOutBuffer. PrintEscText
	 * replaces it with a fresh 999-byte buffer before each conversion and sends only the first
	 * globaliOutBuffer_Size bytes.
	 */
	private byte[] globaliOutBuffer_iOutBuffer = null;
	private int globaliOutBuffer_MaxLength = 0;
	private int globaliOutBuffer_Size = 0;
	private ByteBuffer globaliOutBuffer_ByteBuffer = null;

	/**
	 * Passed by Disconnect() to Disconnect(int), which sleeps this long before closing, but only
	 * when the link is Bluetooth.
	 */
	private int nWaitTimeforDisconnect = 3000;
	/**
	 * Signals the connected thread to stop its read loop.
	 */
	private boolean bTerminate = false;
	
	/**
	 * Charset name used by the four-argument PrintText. It starts from getEncoding() at
	 * construction and is replaced by SetCharacterSet.
	 */
	private String mstrEncoding;
	/* Connection variables */
	/**
	 * Private variable to keep connection for connection oriented devices 
	 */
	private boolean mKeepConnection = false;
	/**
	 * USB transport, built over recvBuffer so USB replies land in the same array the pollers read.
	 * write() disconnects it and sets it to null after a short send.
	 */
	private  UsbLauncher mUsbLauncher;
	/**
	 * Two-byte image keys parsed by GetNVImageAddressList. PrintAllNVImage copies them into its
	 * print command, and DownloadNVImage checks new keys against them.
	 */
	private ArrayList<java.nio.ByteBuffer> NVImageAddressList = null;
	
	/* ============ Printer model ID =================== */
	static final int SPP_R200 = 2000;
	/**
	 * Model IDs that GetPrinterModel caches in PrinterModelID. The reply strings for this model
	 * are matched to 2000, so GetPrinterModel never returns 2200 itself.
	 */
	static final int EM_220 = 2200;
	static final int SPP_R200II = 2002;
	static final int SPP_R300 = 3000;
	static final int SRP_F310 = 3100;
	static final int SRP_F312 = 3120;
	static final int SRP_350 = 3500;
	static final int SRP_352 = 3520;
	static final int SPP_R400 = 4000;
	
	/**
	 * 0 means the model has not been identified yet. GetPrinterModel queries the printer only
	 * while the value is 0.
	 */
	private int PrinterModelID = 0;
	
	/* =========== Printer max width in dots =========== */
	static final int SPP_R200_MAX_WIDTH = 384;
	/**
	 * Maximum image widths in dots. printImage and DownloadNVImage start from 384 and switch to
	 * another value only for the model IDs they test, so models 2000 and 2002 use 384.
	 */
	static final int SPP_R300_MAX_WIDTH = 576;
	static final int SRP_F310_MAX_WIDTH = 512;
	static final int SRP_F312_MAX_WIDTH = 576;
	static final int SRP_350_MAX_WIDTH = 512;
	static final int SRP_352_MAX_WIDTH = 576;
	static final int SPP_R400_MAX_WIDTH = 832;
	
	private static final String SDK_VERSION = "1.6.0";
	
	/* Cached start/end sentinels per track */
	private String mTrack1Start;
	/**
	 * Cached by GetStartSentinel and GetEndSentinel after each call. null is stored when the query
	 * fails.
	 */
	private String mTrack2Start;
	private String mTrack3Start;
	private String mTrack1End;
	private String mTrack2End;
	private String mTrack3End; 
	
	/**
	 * KickOutDrawer changes its command only when the pin is 5. Any other value, including
	 * PULSE_PIN2, produces the pin-2 form.
	 */
	public static final int PULSE_PIN2 = 2;
	public static final int PULSE_PIN5 = 5;

	private Handler mHandler;
	private Activity mActivity;

	/**
	 * Picks the DeviceMoldel category from Build.MODEL, sizes PackagectsendBuffer from it, and
	 * reads the default charset from the locale. Nothing is connected until one of the Connect
	 * methods is called.
	 */
	public BxlService() {
		TextLog.log.o(TAG, "ON Contructor_BxlService");

		String model = Build.MODEL;

		TextLog.log.o(TAG, Build.MODEL + " " + model);

		// The exact-match test must come before the "IM-" prefix test, because that prefix would
		// also match this model and put it in the VEGA category.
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
			// With the 1024-byte buffer, write() sends data longer than 1 KiB in 1024-byte
			// packages instead of 4096-byte ones.
			PackagectsendBuffer = new byte[1024];
		}
		else
		{
			PackagectsendBuffer = new byte[4096];
		}
		
		// Locale-based default, such as EUC_KR for Korean. It stays in effect until
		// SetCharacterSet chooses a code page.
		mstrEncoding =  getEncoding(); 
	}
	
	/**
	 * Has two roles. The Bluetooth constructor only creates the socket, and run() does the
	 * blocking connect. The TCP constructor connects inside the constructor, so Connect(Addr,
	 * Port, timeout) checks wSocket right after construction without starting the thread.
	 */
	private class ConnectThread extends Thread {

		/**
		 * Stores the device in mDevice and the created socket in mSocket. Nothing connects until
		 * start() runs run() on the new thread.
		 */
		public ConnectThread(BluetoothDevice device) {
			TextLog.log.o(TAG, "Bluetooth ConnectThread ..");

			BluetoothSocket tmp = null;
			mDevice = device;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice

			try {
				// API levels up to 10 get the secure service-record socket, and later levels get
				// the insecure variant, which does not require an authenticated link.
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
				// mSocket then stays null. run() hits the null socket, catches the
				// NullPointerException and ends, and the Connect loops read "thread finished with
				// mSocket null" as a failure.
				connectState = false;
			}

			mSocket = tmp;
		}

		/**
		 * Resolves the address and connects within mTimeout milliseconds. Success is shown only by
		 * wSocket being non-null and connected afterwards.
		 */
		public ConnectThread(String Addr, int Port) {

			// Cleared first so that a failed host lookup leaves null behind, which the caller's
			// check reads as a failure.
			wSocket = null;

			InetAddress address = null;

			try {
				address = InetAddress.getByName(Addr);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();

				connectState = false;

				return;
			}

			InetSocketAddress remoteAddr = new InetSocketAddress(address, Port);

			wSocket = new Socket();

			try {
				// Blocks the calling thread for up to mTimeout milliseconds, so Connect(Addr,
				// Port, timeout) can take that long.
				wSocket.connect(remoteAddr, mTimeout);
			} catch (IOException e) {
				e.printStackTrace();

				connectState = false;
			}
		}

		/**
		 * Bluetooth only: it reads mAdapter and mSocket, which only the Bluetooth constructor and
		 * Connect methods prepare.
		 */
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
				// Blocks until the RFCOMM link is up or fails. On success the thread simply ends
				// with mSocket set, and the caller's polling loop notices.
				mSocket.connect();
			} catch (IOException connectException) {
				TextLog.log.o(TAG, "ConnectThread.run() connect exception: "
						+ connectException.toString());
				TextLog.log.o(TAG, "BluetoothDevice.getBondState(): "
						+ mDevice.getBondState());
				// The socket is closed and set to null, so the caller's poll sees a finished
				// thread with no socket and returns 401 without waiting out its timeout.
				connectState = false;
				// Unable to connect; close the socket and get out
				try {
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
				// Reached when the constructor could not create the socket. No close is needed,
				// and mSocket is already null.
				e.printStackTrace();
				TextLog.log.o(TAG, e.toString());
			}

			TextLog.log.o(TAG, "BXLSERVICE connection : mConnectThread connection complete..");
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			// Any cancel marks the link as down. Com_Mode is still 0 during a first Bluetooth
			// connect, which is why the existing test also checks mSocket.
			try {
				TextLog.log.o(TAG, "ConnectThread close socket");
				connectState = false;
				// Com_Mode is still 0 while the first Bluetooth connect is under way.
				if (Com_Mode == Com_BlueTooth || mSocket != null) {

					if (mSocket != null) {
						mSocket.close();
						mSocket = null;
					}
				} else {
					// TCP branch: closing wSocket here leaves nothing for a later ReConnect except
					// the stored reAddr and rePort.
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
	
	
	
	/**
	 * Reader thread. Its constructors publish the socket streams into mInStream and mOutStream,
	 * which write() also uses. run() assembles reply chunks into recvBuffer until bTerminate is
	 * set, the stream ends, or the stream is closed.
	 */
	private class ConnectedThread extends Thread {
		
		/**
		 * Scratch pair for DexToHex while logging received bytes.
		 */
		char[] HexValue = new char[2];
		
		/**
		 * A failure to get the streams leaves them null and clears connectState. The run loop then
		 * ends at the first read through the NullPointerException catch.
		 */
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
			// Stored in the outer fields rather than the thread, so write() and cancel() work on
			// the same streams that this thread reads.
			mInStream = tmpIn;
			mOutStream = tmpOut;
		}
		
		/**
		 * TCP form, used with wSocket. A failure leaves whatever streams were already assigned and
		 * clears connectState.
		 */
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
		
		/**
		 * A completed reply is left at the start of recvBuffer with recvBytes set to its length.
		 * totalRecvBytes goes back to 0, so the next reply overwrites from index 0.
		 */
		public void run() {
			
			int totalRecvBytes = 0;
			
			TextLog.log.o("BXLSERVICE","ConnectedThread Run Starated");
			
			try {
				// Besides bTerminate, the loop ends on end of stream, on a NullPointerException
				// from a stream nulled by cancel(), or on an IOException, which a read usually
				// throws once the stream is closed underneath it.
				while(bTerminate != true) {
					TextLog.log.o("BXLSERVICE","ConnectedThread(StandBYGet_message)");

					try{
						// recvBytes is the field the callers poll. Here it briefly holds the chunk
						// size, and it is replaced with the assembled total only when a reply
						// completes.
						recvBytes = mInStream.read(recvBuffer2,0,1024);
					}catch (NullPointerException e) {
						break;
					}
					// the printer closed the connection
					if(recvBytes < 0) {
						// A negative count means the printer closed the connection. Clearing
						// connectState makes the next public call try ReConnect.
						connectState = false;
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
						// With the 3074-byte recvBuffer, for example, 3000 bytes already assembled
						// plus a 100-byte chunk would overflow. The partial reply is dropped, and
						// the new chunk is stored from index 0.
						TextLog.log.o("BXLSERVICE","drop incomplete message : " + totalRecvBytes);
						totalRecvBytes = 0;
					}
					// Appends the chunk after the bytes already assembled for the current reply.
					for(int i=0;i< recvBytes;i++)
					{
						recvBuffer[totalRecvBytes+i]=recvBuffer2[i];				
					}
					totalRecvBytes+=recvBytes;
					
					if(logenable==true){
						TextLog.log.o("BXLSERVICE","Recv Ok : " + recvBytes + " " + totalRecvBytes);
						// Dumps the whole assembled prefix, not just the new chunk, on every read
						// while logging is on.
						for(int i=0;i< totalRecvBytes;i++)
						{
							DexToHex(recvBuffer[i],HexValue);
							TextLog.log.o("BXLSERVICE"," recvBuffer[" + i + "] = Dec: " + recvBuffer[i] + " ,Hex :0x" +HexValue[0] + HexValue[1]);
						}
					}
					// MsgType decides how much data makes a complete reply
					if(MsgType == 0) {
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 0");
						// MsgType 0 completes on the first byte. GetStatus and Directio use it
						// because their replies are short.
						if(totalRecvBytes >= 1) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType == 1) {
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 1");
						// MsgType 1 waits for at least 4 bytes. A larger chunk completes with
						// recvBytes above 4, which GetPowerStatus and Connect(String) then treat
						// as a mismatch.
						if(totalRecvBytes >= 4) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType ==2 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 2");
						// MSR frames never set recievedState. A complete frame goes straight to
						// ptrmsrGetDataReceiveData, and recvBytes is reset. A chunk that does not
						// end the frame keeps accumulating, until the overflow check above drops
						// it if it grows too long.
						if(totalRecvBytes >= 3) {
							// MSR data frame: STX, track id, '1' ... ETX CR LF
							if( 	recvBuffer[totalRecvBytes-3] == 0x03 && 
									recvBuffer[totalRecvBytes-2] == 0x0D && 
									recvBuffer[totalRecvBytes-1] == 0x0A &&
									
									recvBuffer[0] == 0x02 &&
									recvBuffer[2] == 0x31	&&
									
									 
									(recvBuffer[1] == 0x41 || recvBuffer[1] == 0x42 || recvBuffer[1] == 0x43 || recvBuffer[1] == 0x44 || recvBuffer[1] == 0x45 || recvBuffer[1] == 0x46 || recvBuffer[1] == 0x47)	) {
								
								// For example, 02 41 31 ... 03 0D 0A passes this test with the
								// option byte 'A'. A frame whose first bytes do not match waits
								// for more data instead of being discarded.
								recvBytes = totalRecvBytes;
								totalRecvBytes = 0;

								// Parsed on this reader thread. The MsrTrack fields it fills are
								// read later by MsrTrack1, MsrTrack2 and MsrTrack3 on the caller's
								// thread.
								ptrmsrGetDataReceiveData(recvBuffer, recvBytes);
								
								recvBytes = 0;
							}
						}
					}
					
					if(MsgType ==3 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 3");
						// MsgType 3 waits for 5 bytes. GetPrinterModel, GetModelName and IcApdu
						// use it.
						if(totalRecvBytes >= 5) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
						}
					}
					
					if(MsgType ==11 ){
						if(logenable==true) TextLog.log.o("BXLSERVICE","MsgType == 11");
						// MsgType 11 waits for 11 bytes. GetSerialNumber and the sentinel getters
						// use it.
						if(totalRecvBytes >= 11) {
							TextLog.log.o("BXLSERVICE","asembly message ok");
							recvBytes = totalRecvBytes;
							totalRecvBytes = 0;
							recievedState = true;
							// After an 11-byte reply, later chunks are completed at 4 bytes until
							// a caller sets MsgType again.
							MsgType =1;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE","ConnectedThread IOException.." + e.toString());

				// Any read failure ends the thread and clears connectState, so the next public
				// call tries ReConnect.
				connectState = false;	
			}	
		}

		
		
		/**
		 * Returns 0 or 402. On API levels below Honeycomb, and for one DeviceMoldel value, data
		 * over 1024 bytes is sent in 1024-byte pieces with a 100 ms pause after each. For example,
		 * 2500 bytes go out as 1024, 1024 and 452, which adds about 300 ms.
		 */
		public int write(byte[] bytes) {
			try {
				// The outer write(byte[]) uses a single call for these cases, so this inner split
				// is the only packetising they get.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || DeviceMoldel == GALAXY_NOTE3){
					if(bytes.length > 1024) {
						// older stacks: send in 1024-byte pieces with a pause between them
						int MAX_PACKET_SIZE = 1024;
						int time = 100;
						for (int ii = 0; ii < bytes.length; ii += MAX_PACKET_SIZE) {
							int len = MAX_PACKET_SIZE;
							if (ii + MAX_PACKET_SIZE > bytes.length) {
								len = bytes.length - ii;
							}
							
							// Sends bytes ii to ii+len-1 of the caller's array directly, without
							// copying.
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

				// A failed write clears connectState. The callers then tear both threads down and
				// return 402.
				return 402;
			}
			return 0;
		}
		
		/**
		 * Closes the streams before the socket. The reader blocked in read() then fails and leaves
		 * its loop.
		 */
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
					mOutStream = null;
				}
				
				// Com_Mode picks which socket to close. For USB neither socket is set, so only the
				// streams are closed.
				if(Com_Mode == Com_BlueTooth){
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
	 * Posts one Handler message per condition found in a three-byte status reply. For example,
	 * buffer[0] = 0x24 posts both 608 and 601. It returns true if anything was posted, and also
	 * when the buffer or handler is null, which ends in the NullPointerException catch.
	 */
	static boolean transmitLastStatusBack(byte[] buffer, Handler handler,
			Activity activity) {
		boolean returnValue = false;
		try {
			// This is a bit test, while the 607 test below compares the whole byte with 0x10.
			if((buffer[0] & 0x4) == 0x4) {
				Message msg = Message.obtain(handler, BXL_STS_DRAWER_HIGH, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			// An exact comparison, so 607 is posted only when buffer[0] is exactly 0x10 and no
			// other bit is set.
			if(buffer[0] == 0x10) {
				Message msg = Message.obtain(handler, BXL_STS_DRAWER_LOW, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[0] & 0x20) == 0x20) {
				Message msg = Message.obtain(handler, BXL_STS_COVEROPEN, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			// The second byte carries the mechanical, cutter and error bits. The third byte is
			// tested below with two-bit masks.
			if((buffer[1] & 0x4) == 0x4) {
				Message msg = Message.obtain(handler, BXL_STS_MECHANICAL_ERROR, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[1] & 0x8) == 0x8) {
				Message msg = Message.obtain(handler, BXL_STS_AUTO_CUTTER_ERROR, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			if((buffer[1] & 0x20) == 0x20) {
				Message msg = Message.obtain(handler, BXL_STS_ERROR, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}

			// Both bits of each mask must be set. A third byte of 0x0F therefore posts both 611
			// and 612.
			if((buffer[2] & 0x3) == 0x3) {	
				Message msg = Message.obtain(handler, BXL_STS_PAPER_NEAR_END, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}
			
			if((buffer[2] & 0xc) == 0xc) {	
				Message msg = Message.obtain(handler, BXL_STS_NO_PAPER, activity);
				handler.sendMessage(msg);
				returnValue = true;
			}
			
		} catch(NullPointerException e) {
			TextLog.log.o("BXLSERVICE","transmitLastStatusBack: " + e.toString());
			// A null buffer or handler counts as "status reported", so a caller checking the
			// result will not retry.
			returnValue = true;
		}
		
		return returnValue;
	}


	/**
	 * Formats bytes as two-digit lowercase hex separated by spaces, for example {0x1B, 0x40}
	 * becomes "1b 40". Returns null for a null array, which then appears as "null" in the log
	 * call.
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
	 * Single exit point for command bytes. Returns 0 or 402, or for Bluetooth and TCP the result
	 * of the last package sent. Large Bluetooth and TCP payloads are split into
	 * PackagectsendBuffer-sized packages with a pause after each, and synchronized keeps two
	 * callers from sharing the package buffer at once.
	 */
	public synchronized int write(byte[] out) {
		TextLog.log.o("BXLSERVICE", toHexString(out));
		// Without a reader thread there are no output streams, so Bluetooth and TCP writes fail
		// with 402 until a reconnect.
		if(Com_Mode != Com_USB) {
			if(mConnectedThread==null) {
				return 402;
			}
		} 
		
		// USB sends the whole array in one call. A short send disconnects the launcher and sets it
		// to null, so later USB writes return 402 until Connect(UsbManager, ...) runs again.
		if(Com_Mode == Com_USB) {
			// a failed send below dropped the launcher
			if (mUsbLauncher == null) {
				return 402;
			}
			int sizeSend=-1;
			sizeSend = mUsbLauncher.sendCommand(out);
			// Success needs every byte sent. A partial count counts as a failure, just like -1.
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
		if(DeviceMoldel != HTC_Desire) {
			// For example, with the 4096-byte buffer, 10000 bytes make 2 full packages (8192
			// bytes) and a remainder of 1808. With the 1024-byte buffer, 3000 bytes make 2
			// packages and a remainder of 952.
			int TheNumberOfPackage = out.length / PackagectsendBuffer.length;
			int TheRemainderOfPackage = out.length % PackagectsendBuffer.length;
			// One write is enough if the data fits, or on older API levels and the Galaxy Note 3,
			// because ConnectedThread.write splits those into 1024-byte pieces itself.
			if(out.length <= PackagectsendBuffer.length || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || DeviceMoldel == GALAXY_NOTE3) {
				TextLog.log.o("BXLSERVICE","write(outSize<=PackagectsendBufferSize):" + out.length);
				returnvalue = mConnectedThread.write(out);	
				SystemClock.sleep(20);
				return returnvalue;
			} else {
				// pause between packages depends on the device model
				int sleepTime =20;
				// The pause after each package depends on DeviceMoldel: 20 ms by default, 400, 40
				// or 60 ms for three values, and for two others 400 or 100 ms when the printer
				// model is 2000, otherwise 0. GetPrinterModel may itself send a query through
				// write() here. Java monitors are reentrant, so that nested call on the same
				// thread does not deadlock.
				if(DeviceMoldel==VEGA) sleepTime =400; else if(DeviceMoldel==VEGA_LTE_A) sleepTime=40; else if(DeviceMoldel==OPTIMUS_VU) 
					{ if(GetPrinterModel()==SPP_R200) sleepTime =400; else sleepTime =0;} 
				else if (DeviceMoldel==OPTIMUS_G_PRO) {
					if(GetPrinterModel()==SPP_R200) sleepTime =100; else sleepTime =0;} 
				else if (DeviceMoldel==GALAXY_S4) sleepTime = 60;
			
				// Copies package counter0 into the shared buffer. For example, package 1 of a
				// 4096-byte split takes out[4096] to out[8191].
				for(int counter0 = 0; counter0 < TheNumberOfPackage; counter0++) {
					for(int counter1 = 0; counter1 < PackagectsendBuffer.length; counter1++) {
						PackagectsendBuffer[counter1] = out[counter0*PackagectsendBuffer.length+counter1];
					}
					returnvalue = mConnectedThread.write(PackagectsendBuffer);	
					TextLog.log.o("BXLSERVICE","write(outSize>PackagectsendBufferSize):" + PackagectsendBuffer.length);
					if(returnvalue!=0) return returnvalue;
					SystemClock.sleep(sleepTime);
				}
				// The remainder goes in a new array of exactly that length, because writing the
				// whole shared buffer would resend stale bytes after the data.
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
			// 256-byte packages with a fixed 60 ms pause, and 50 ms after a single short write.
			// For example, 600 bytes go out as 256, 256 and 88.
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
	
	/**
	 * Opens Bluetooth to the first bonded device whose address starts with one of three prefixes,
	 * and tries only that device. It returns 0 with the reader thread running, or 401 if Bluetooth
	 * is missing or off, no device matches, the connect fails, or about 5 seconds pass.
	 */
	public synchronized int Connect() {
		TextLog.init(null, 4);		
		TextLog.log.o("BXLSERVICE","Bluetooth connect");
		// A TCP link has to be closed first. Disconnect keeps Com_Mode at 2, so Connect() keeps
		// refusing after a plain Disconnect of a Wi-Fi link.
		if(Com_Mode == Com_WiFi_TCP) {
			TextLog.log.o("BXLSERVICE","fail : Opened Connection of the WiFi_TCP ");
			return 401;
		}

		
		// Any earlier attempt or live link is torn down first, so only one reader thread owns the
		// streams at a time.
		if(mConnectThread!=null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mConnectedThread != null) {
			// bTerminate is set and 100 ms pass before cancel() closes the streams, so the reader
			// can leave its loop before its stream is closed.
			mConnectedThread.interrupt();
			bTerminate = true;
			SystemClock.sleep(100);
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		// Returns null on hardware without Bluetooth, which is answered with 401 below.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mAdapter == null) {
			TextLog.log.o("BXLSERVICE","Device does not support Bluetooth");
			Com_Mode = Com_Initial;
			return 401;
		}
		if(!mAdapter.isEnabled()){
			TextLog.log.o("BXLSERVICE","Bluetooth is disable...trun on bluetooth.");
			Com_Mode = Com_Initial;
			return 401;
		}
		
		// Only bonded devices are considered, so the printer must be paired at the system level
		// beforehand.
		Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
		if(pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
				// only devices with these address prefixes are tried
				if(	device.getAddress().startsWith("00:06") 
						|| device.getAddress().startsWith("00:19") 
							|| device.getAddress().startsWith("74:F0")) {
					TextLog.log.o("BXLSERVICE","Bluetooth ConnectThread new ConnectThread(device)...");
					// The constructor creates the socket synchronously, and the blocking connect
					// then runs on the daemon thread, so this method can poll and time out.
					mConnectThread = new ConnectThread(device);					
					mConnectThread.setDaemon(true);
					mConnectThread.start();
					
					// wait up to about 5 seconds for the connect thread to finish
					for(int i=1;i<500;i++) {
						SystemClock.sleep(10);
						// Polls every 10 ms for up to 499 rounds, about 5 s. A finished thread
						// with a socket means success, and a finished thread without one means
						// failure.
						if(!mConnectThread.isAlive() && mSocket !=null) {
							TextLog.log.o("BXLSERVICE","Bluetooth connect success");
							recvBytes = 0;
							bTerminate = false;
							// The reader starts before connectState is set. Replies that arrive
							// immediately are assembled under whatever MsgType is current.
							mConnectedThread = new ConnectedThread(mSocket);
							mConnectedThread.setDaemon(true);
							mConnectedThread.start();
							connectState = true;
							Com_Mode = Com_BlueTooth;								
							
							return 0;
						} else if(!mConnectThread.isAlive() && mSocket ==null){
							TextLog.log.o("BXLSERVICE","Bluetooth connect exception");
							return 401;
						} else {
							if(logenable==true) TextLog.log.o("BXLSERVICE","Bluetooth connect waiting...." + (i*10) + "msec");
						}
					}

					// The blocking connect is still running. cancel() closes the socket, which
					// aborts it.
					TextLog.log.o("BXLSERVICE","Bluetooth connect timeout");
					if(mConnectThread != null) {
						mConnectThread.cancel();
						mConnectThread = null;
					}
				
					return 401;
				}
			}
		}
		// Also reached when the bonded set is empty or no address has a matching prefix.
		TextLog.log.o("BXLSERVICE","Bluetooth does not exist");
		return 401;
	}
	
	/**
	 * Connects to one Bluetooth address through _Connect, then confirms the printer answers by
	 * sending MSR_SETTING_VALUE_COMMAND and waiting up to about 1.1 s. It returns 0 for any 4-byte
	 * reply framed 37 80 ?? 00, and 403 for another reply while leaving the link open. With no
	 * reply it tears the link down and returns 403.
	 */
	public synchronized int Connect(String BtAddr) {
		TextLog.init(null, 4);		
		int returnValue[] = new int[1];
		returnValue[0] = 0;

		if(Com_Mode == Com_WiFi_TCP) {
			TextLog.log.o("BXLSERVICE","fail : Opened Connection of the WiFi_TCP ");
			return 401;
		}
		
		// Returns 401 on any connect failure. The MSR query below runs only over a live link.
		returnValue[0] = _Connect(BtAddr);
		
		if(returnValue[0] != 0) return returnValue[0]; 
		
		// MsgType 1 completes at 4 bytes, which is the size of the expected reply.
		MsgType = 1;
		recvBytes = 0;
		// Cleared before the write, so a reply that comes while write() pauses still counts. The
		// poll below waits for the reader thread to set this flag back to true.
		recievedState = false;
		returnValue[0] = write(MSR_SETTING_VALUE_COMMAND);
		
		// Only 402 ends the method here, and write() returns nothing else on failure.
		if(returnValue[0]	== 402) {
			TextLog.log.o("BXLSERVICE","GetStatus_write_ERROR");
			return returnValue[0];
		}
		// wait for the 4-byte reply to the MSR setting query
		for(int i=0;i<=10;i++) {
			// The reply must be exactly 4 bytes. A chunk of 5 or more bytes fails this test and
			// gives 403 below.
			if(recievedState==true && recvBytes != 0) {
				if(recvBytes == 4) {
					// Every value of the third byte leads to the same result, 0, in the branches
					// below. The byte is not stored anywhere.
					if( recvBuffer[0] == 0x37	&& 
							recvBuffer[1] == (byte) 0x80 && 
							recvBuffer[3] == 0) {
						if ( (recvBuffer[2] == 0x41) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x42) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x43) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x44) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x45) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x46) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else if ( (recvBuffer[2] == 0x47) ) {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						} else {
							recvBytes = 0;
							Com_Mode = Com_BlueTooth;	
							return 0;
						}
					} else {
						// A 4-byte reply with a different frame returns 403 but keeps the link
						// open and sets Com_Mode to Bluetooth.
						recvBytes = 0;
						Com_Mode = Com_BlueTooth;	
						return 403;
					}
				}else {
					// A reply of another length is handled the same way: 403 with the link kept.
					recvBytes = 0;
					Com_Mode = Com_BlueTooth;	
					return 403;
				}
			} else {
				SystemClock.sleep(100);
			}
		}
		// No reply within 11 polls of 100 ms: both threads are torn down, and recievedState is
		// left true so later pollers don't wait on a stale false.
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

    /**
     * Opens Bluetooth to one address. Returns 0 once the connect thread has finished with a socket
     * and the reader thread is running, otherwise 401 after at most five one-second checks.
     */
    public synchronized int _Connect(String BtAddr) {
        int returnValue =401;

        TextLog.log.o("BXLSERVICE","Bluetooth connect");
        // Bluetooth connect.
        TextLog.log.o("dbg", ".....01.....mConnectThread   :  "+mConnectThread );
        // Tears down any previous attempt or link before reusing the shared fields mSocket and
        // mInStream.
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null; TextLog.log.o("dbg", ".....02.....mConnectThread   :  "+mConnectThread );}
        if (mConnectedThread != null) {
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
        // Uses the address as given, with no bonded-device or prefix filtering, unlike Connect().
        mDevice = mAdapter.getRemoteDevice(BtAddr);
        if (mDevice == null) {
            TextLog.log.o("BXLSERVICE", "Device does not support Bluetooth");
            returnValue = 401;
            return returnValue;
        }
        // The constructor overwrites mDevice with the same device and creates mSocket for it.
        mConnectThread = new ConnectThread(mDevice);
        mConnectThread.setDaemon(true);
        mConnectThread.start();
        TextLog.log.o("dbg", ".....03.....mConnectThread  :   "+mConnectThread);
        // The state is checked only once per second, so a connect that finishes quickly is still
        // noticed up to a second later, and the whole wait is at most about 5 s.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TextLog.log.o("dbg", "mConnectThread :  "+ mConnectThread.isAlive()  +"    mSocket : " + mSocket);
            // The same success rule as Connect(). A failure that ends the thread early still waits
            // for the remaining checks, because there is no early exit for a null mSocket.
            if (mConnectThread.isAlive() == false && mSocket != null) {
                TextLog.log.o("BXLSERVICE", "Bluetooth connect success");
                recvBytes = 0;
                bTerminate = false;
                mConnectedThread = new ConnectedThread(mSocket);
                mConnectedThread.setDaemon(true);
                mConnectedThread.start();    //getting Bluetooth incoming event
                connectState = true;
                Com_Mode = Com_BlueTooth;
                returnValue = 0;
                break;
            }
            TextLog.log.o("dbg", "timeout........... fail "+i);
        }
        // The connect is still blocked, or failed. cancel() closes the socket, and 401 is
        // returned.
        if (returnValue != 0) {
            TextLog.log.o("BXLSERVICE","Bluetooth connect timeout");
            returnValue = 401;
            if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null;}
        }
        return returnValue;
    }
	
     /**
      * Arguments of the last USB Connect, stored so that ReConnect can call it again with the same
      * objects.
      */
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
    	 // The flag stops the Wi-Fi methods from calling Disconnect(0) after each command.
    	 // Disconnect(int) clears it again.
    	 mKeepConnection = true;
    	 int returnValue = Connect(Addr, Port,timeout);
    	 return returnValue;
     }
    	 
    	 
     /**
      * Opens a TCP link synchronously. Returns 401 while Com_Mode is Bluetooth or when the socket
      * does not connect within timeout ms. On success it starts the reader on wSocket and stores
      * the address for ReConnect.
      */
     public synchronized int Connect(String Addr, int Port,int timeout){
    	 
    	 TextLog.init(null, 4);
    	 int returnValue = 401;
    	 
    	 TextLog.log.o("BXLSERVICE", "Wifi connect");
         // Wi-Fi is refused while a Bluetooth link holds Com_Mode 1, before that link is touched.
         // Disconnect resets Bluetooth to 0, so call it first.
         if(Com_Mode == Com_BlueTooth)
         {
        	 TextLog.log.o("BXLSERVICE","fail : Opened Connection of the BlueTooth ");
        	 returnValue = 401;
        	 return returnValue;
         }
         // Unlike the Bluetooth paths, there is no 100 ms pause between setting bTerminate and
         // closing the streams here.
         if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
         if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true; mConnectedThread.cancel(); mConnectedThread = null;}	
         
         // Must be set before the constructor runs, because the constructor reads mTimeout for its
         // connect call.
         mTimeout = timeout;
         // The connect happens inside this constructor. The thread object is never started; it
         // only carries the constructor's result in wSocket.
         mConnectThread = new ConnectThread(Addr, Port);
         mConnectThread.setDaemon(true);
         
         // wSocket is null after a failed host lookup, and unconnected after a failed or timed-out
         // connect.
         if (wSocket==null || wSocket.isConnected() == false) {
        	 TextLog.log.o("BXLSERVICE","WiFi Connetion Error_Connect(String BtAddr)");
             returnValue = 401;
             return returnValue;
         }

        TextLog.log.o("BXLSERVICE","WiFi connect success");
        recvBytes = 0;
        bTerminate = false;
        // The reader thread reads wSocket's streams and publishes them into mInStream and
        // mOutStream for write().
        mConnectedThread = new ConnectedThread(wSocket);
        mConnectedThread.setDaemon(true);
        bTerminate = false;
        mConnectedThread.start();  //getting wifi incoming event
        // Calling setDaemon on a thread that has already started throws
        // IllegalThreadStateException. The catch only logs the thread state, and the thread
        // remains a daemon from the earlier call.
        try{
            mConnectedThread.setDaemon(true);
        }catch(IllegalThreadStateException e){
            Thread.State ts = mConnectedThread.getState();
            TextLog.log.o("BXLSERVICE",ts.toString());
        }
        connectState = true;
        Com_Mode = Com_WiFi_TCP;
        returnValue = 0;
        
        // Stored only after success. ReConnect and GetConfiguration use these values later.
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
         // Not synchronized, unlike the other Connect variants. Returns 0 when the launcher
         // connects, and otherwise drops the launcher and returns 401.
         int returnValue = 401;
         TextLog.init(activity, 5);
         mUsbManager = usbManager;
         mUsbActivity = activity;
         mUsbHandler = handler;
         // recvBuffer is shared, so USB replies land where the polling methods look.
         mUsbLauncher = new UsbLauncher(usbManager, activity, handler, recvBuffer);
         // USB starts no reader thread. write() sends through the launcher instead of
         // mConnectedThread.
         if (mUsbLauncher.connect()) {
             Com_Mode = Com_USB;
             connectState = true;
             returnValue = 0;
         }
         else {
         	// With the launcher set to null, write() returns 402 for USB until a later connect
         	// succeeds.
         	mUsbLauncher = null;
             returnValue = 401;
             return returnValue;
         }
         
         return returnValue;
     }
     
	/**
	 * Repeats the Connect for the current Com_Mode. Bluetooth uses Connect(), which scans bonded
	 * devices, not the address once given to Connect(String). Wi-Fi reuses reAddr, rePort and
	 * mTimeout. With Com_Mode 0 no branch runs and 0 is returned.
	 */
	public synchronized int ReConnect() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
		TextLog.log.o("BXLSERVICE","ReConnect");
		// For example, after Disconnect() on a Bluetooth link Com_Mode is 0, so a later call
		// returns 0 here without connecting, and the caller's write then returns 402.
		if (Com_Mode == Com_BlueTooth)
		{
			returnValue[0] = Connect();
		}
		else if (Com_Mode == Com_WiFi_TCP)
		{
			returnValue[0] = Connect(reAddr, rePort, mTimeout);
		}
		else if (Com_Mode == Com_USB)
		{
			returnValue[0] = Connect(mUsbManager, mUsbActivity, mUsbHandler);
		}
		return returnValue[0];
	}	

    /**
     * Close the communication port to the connected printer.
     */
    public synchronized int Disconnect() {
        // Returns 0, or 103 from Disconnect(int) when Com_Mode is USB. The USB branch below
        // prevents that case from being reached through this method.
        int returnValue = 0;
        // USB only closes the launcher. Com_Mode stays 3 and connectState is not cleared, so the
        // next call may try to write through the missing launcher and get 402.
        if (Com_Mode == Com_USB) {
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
    
    /**
     * Milliseconds that Disconnect() waits before closing a Bluetooth link.
     */
    public int getnWaitTimeforDisconnect() {
    	return nWaitTimeforDisconnect;
    }
    
    /**
     * Applies to later calls of Disconnect(). 0 or a negative value skips the pause.
     */
    public void setnWaitTimeforDisconnect(int nWaitTimeforDisconnect) {
    	this.nWaitTimeforDisconnect = nWaitTimeforDisconnect;
    }

    
    /**
     * Closes the link. Bluetooth pauses for 100 ms plus waitTimeforDisconnect and then 100 ms
     * between each step, while TCP closes immediately. It always clears mKeepConnection, so a
     * keep-connection setting must be made again after reconnecting.
     */
    public int Disconnect(int waitTimeforDisconnect){
    	TextLog.log.o("BXLSERVICE","Bluetooth disconnect");
    	// Set before the pause, so the reader exits at its next loop test if data arrives during
    	// the wait.
    	bTerminate = true;
        mKeepConnection = false;
        
        // Returns 103 for USB without touching the launcher. Disconnect() handles USB itself and
        // never reaches this point.
        if (Com_Mode == Com_USB) {
    		return 103;
    	}
        
        TextLog.log.o("BXLSERVICE","Bluetooth disconnect : sleep= " +waitTimeforDisconnect );
        
        // mywait is a timed monitor wait of about 100 ms, used here as a pause.
        if(Com_Mode == Com_BlueTooth) mywait(100);
        // The caller's wait time applies only to Bluetooth. The per-command Disconnect(0) calls
        // made for TCP therefore close at once.
        if( waitTimeforDisconnect > 0 && Com_Mode == Com_BlueTooth ) {
            try {
                Thread.sleep(waitTimeforDisconnect);
            }catch (InterruptedException e)
            {
            	e.printStackTrace();
            	TextLog.log.o("BXLSERVICE",e.getMessage());
            }
        }
        
        // The reader is stopped first, because its cancel() closes the streams that the connect
        // thread's socket owns.
        if (mConnectedThread != null) {
        	mConnectedThread.interrupt();
        	bTerminate = true;
        	if(Com_Mode == Com_BlueTooth) mywait(100);
        	mConnectedThread.cancel(); 
        	mConnectedThread = null;
        }
        // Also closes whichever socket the connect thread still holds. cancel() picks the socket
        // by Com_Mode.
        if (mConnectThread != null){
        	mConnectThread.interrupt();
        	if(Com_Mode == Com_BlueTooth) mywait(100);
        	mConnectThread.cancel(); 
        	mConnectThread = null;
        }    
        
        if(Com_Mode == Com_BlueTooth) mywait(100);
        // Wi-Fi keeps its mode so that ReConnect can reopen the socket.
        if( Com_Mode != Com_WiFi_TCP ) {
        	Com_Mode = Com_Initial;
        }
        return 0;
    }
    
	/**
	 * Maps the default locale's language to a charset name, with Cp437 as the default. Chinese is
	 * split by country: zh-CN gives EUC_CN and any other zh country gives BIG5. PrintText passes
	 * the chosen name to String.getBytes.
	 */
	public String getEncoding(){
		
		String strEncoding = "Cp437";
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		TextLog.log.o("BXLSERVICE", "Current language :"+lang+", country :"+country);
		// Comparing against a Locale-built language code instead of a literal string matches the
		// platform's normalised form of "ko".
		if ( lang.equals(new Locale("ko","","").getLanguage()) ) {
			strEncoding = "EUC_KR";
		}
		else if ( lang.equals(new Locale("ja","","").getLanguage()) ) {
			strEncoding = "SHIFT_JIS";
		}
		else if ( lang.equals(new Locale("zh","","").getLanguage()) ) {
			// Only the country matters for Chinese. For example, zh with an empty country also
			// gets BIG5.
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
    	// Reconnects if needed, sends the text with mstrEncoding through the five-argument
    	// overload, and closes a TCP link afterwards unless keep-connection is set. Returns 401,
    	// 201, 402, a StatusCheck value, or 0.
    	int returnValue = 201;

    	// connectState is false after any earlier failure or Disconnect, so this is where the
    	// automatic reconnect happens.
    	if (connectState == false) {
			if (ReConnect() != 0) {
				// Even after a failed reconnect, MSR mode gets MsgType 2 back so that a later
				// frame can still be parsed.
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				returnValue = 401;
				return returnValue;
			}
		}

    	// The five-argument form does not disconnect on its own. Only this wrapper applies the TCP
    	// per-command Disconnect.
    	returnValue = PrintText(Data, Alignment, Attribute, TextSize, mstrEncoding);   
    	
    	if (Com_Mode == Com_WiFi_TCP && mKeepConnection == false) {
    		Disconnect(0);
    	}	
    	return returnValue;
    }

    /**
     * Builds one buffer: the MakeSecurityCode bytes, 14 bytes of font, reverse, code-page and
     * international settings, 3 alignment bytes, 3 size bytes, the encoded text, and a trailing 0.
     * For example, "Hi" in Cp437 after a 20-byte prefix gives 20+14+3+3+2+1 = 43 bytes. Returns
     * 201 for a bad argument, otherwise write()'s result.
     */
    public int PrintText(String Data, int Alignment, int Attribute, int TextSize, String encoding) {
        TextLog.log.o("BxlService", "PrintText(" + Data + ")");
        // 128 bytes are enough for MakeSecurityCode, which writes at most 25.
        byte[] Buff = new byte[128];
        int len = 0;
        int Totallen = 0;
        byte[] SendBuffer; 
		byte[] pszAlignMode = new byte[3]; 
		// prnBaseMode writes exactly 14 bytes: 2 zeros, then four 3-byte commands.
		byte[] pszBaseMode = new byte[14];
		byte[] pszTsMode = new byte[3];
		byte[] SendData;
        int[] returnValue = new int[1];
        returnValue[0] = 0;

        TextLog.log.o("BXLSERVICE","PrintText");
        
        // Checked before any argument validation, so a nonzero StatusCheck is returned even for
        // invalid arguments.
        if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintText_Printer status fail : ");
			return StatusCheck;
		}

        returnValue[0] = 0;
        // Set at the start as well as at the end, so an early return still leaves MSR listening
        // active.
        if (m_lState == BXL_STS_MSRMODE) {
        	recievedState = false;
			MsgType = 2;
		}
        
        // Returns 0 bytes in page mode, so in page mode the buffer starts directly with the
        // settings.
        len = MakeSecurityCode(Buff);
        
        // All three validators run before anything is written, so an invalid argument sends
        // nothing and returns 201.
        returnValue[0] = prnAlignMode(Alignment, pszAlignMode);
		if (returnValue[0] == 201) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		
		// Fills pszBaseMode, and also rewrites the static ESC_FontChar byte that ptrPrintEscText
		// later reads.
		returnValue[0] = prnBaseMode(Attribute, pszBaseMode);
		if (returnValue[0] == 201) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		
		// Also stores the size byte in the static GS_FontSize.
		returnValue[0] = prnTextSizeMode(TextSize, pszTsMode);
		if (returnValue[0] == 201) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
			return 201;
		}
		

		// Only used for the log line that shows how the encoded bytes decode again. Characters the
		// charset cannot map typically show up there as replacements.
		String strSendBuffer = null;
		try {
			// Names from SetCharacterSet that match a class in the charset package get that class.
			// Any other name, such as the EUC_KR or SHIFT_JIS from getEncoding, goes to the JVM's
			// charset lookup at the last branch.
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
				strSendBuffer = new String(SendData, new Cp850());
			} else if(encoding.equals("Cp852")) {
				SendData = Data.getBytes(new Cp852());
				strSendBuffer = new String(SendData, new Cp852());
			} else if(encoding.equals("Cp855")) {
				SendData = Data.getBytes(new Cp855());
				strSendBuffer = new String(SendData, new Cp855());
			} else if(encoding.equals("Cp857")) {
				SendData = Data.getBytes(new Cp857());
				strSendBuffer = new String(SendData, new Cp857());
			} else if(encoding.equals("Cp858")) {
				SendData = Data.getBytes(new Cp858());
				strSendBuffer = new String(SendData, new Cp858());
			} else if(encoding.equals("Cp860")) {
				SendData = Data.getBytes(new Cp860());
				strSendBuffer = new String(SendData, new Cp860());
			} else if(encoding.equals("Cp862")) {
				SendData = Data.getBytes(new Cp862());
				strSendBuffer = new String(SendData, new Cp862());
			} else if(encoding.equals("Cp863")) {
				SendData = Data.getBytes(new Cp863());
				strSendBuffer = new String(SendData, new Cp863());
			} else if(encoding.equals("Cp864")) {
				SendData = Data.getBytes(new Cp864());
				strSendBuffer = new String(SendData, new Cp864());
			} else if(encoding.equals("Cp865")) {
				SendData = Data.getBytes(new Cp865());
				strSendBuffer = new String(SendData, new Cp865());
			} else if(encoding.equals("Cp866")) {
				SendData = Data.getBytes(new Cp866());
				strSendBuffer = new String(SendData, new Cp866());
			} else if(encoding.equals("Cp928")) {
				SendData = Data.getBytes(new Cp928());
				strSendBuffer = new String(SendData, new Cp928());
			} else if(encoding.equals("Farsi")) {
				SendData = Data.getBytes(new Farsi());
				strSendBuffer = new String(SendData, new Farsi());
			} else if(encoding.equals("Katakana")) {
				SendData = Data.getBytes(new Katakana());
				strSendBuffer = new String(SendData, new Katakana());
			} else if(encoding.equals("Thai11")) {
				SendData = Data.getBytes(new Thai11());
				strSendBuffer = new String(SendData, new Thai11());
			} else if(encoding.equals("Thai14")) {
				SendData = Data.getBytes(new Thai14());
				strSendBuffer = new String(SendData, new Thai14());
			} else if(encoding.equals("Thai16")) {
				SendData = Data.getBytes(new Thai16());
				strSendBuffer = new String(SendData, new Thai16());
			} else if(encoding.equals("Thai18")) {
				SendData = Data.getBytes(new Thai18());
				strSendBuffer = new String(SendData, new Thai18());
			} else if(encoding.equals("Thai42")) {
				SendData = Data.getBytes(new Thai42());
				strSendBuffer = new String(SendData, new Thai42());
			} else if(encoding.equals("windows-1250")) {
				SendData = Data.getBytes(new Windows1250());
				strSendBuffer = new String(SendData, new Windows1250());
			} else if(encoding.equals("windows-1251")) {
				SendData = Data.getBytes(new Windows1251());
				strSendBuffer = new String(SendData, new Windows1251());
			} else if(encoding.equals("windows-1252")) {
				SendData = Data.getBytes(new Windows1252());
				strSendBuffer = new String(SendData, new Windows1252());
			} else if(encoding.equals("windows-1253")) {
				SendData = Data.getBytes(new Windows1253());
				strSendBuffer = new String(SendData, new Windows1253());
			} else if(encoding.equals("windows-1254")) {
				SendData = Data.getBytes(new Windows1254());
				strSendBuffer = new String(SendData, new Windows1254());
			} else if(encoding.equals("windows-1255")) {
				SendData = Data.getBytes(new Windows1255());
				strSendBuffer = new String(SendData, new Windows1255());
			} else if(encoding.equals("windows-1256")) {
				SendData = Data.getBytes(new Windows1256());
				strSendBuffer = new String(SendData, new Windows1256());
			} else if(encoding.equals("windows-1257")) {
				SendData = Data.getBytes(new Windows1257());
				strSendBuffer = new String(SendData, new Windows1257());
			} else if(encoding.equals("windows-1258")) {
				SendData = Data.getBytes(new Windows1258());
				strSendBuffer = new String(SendData, new Windows1258());
			} else {
				// An unknown name makes getBytes throw UnsupportedEncodingException, which falls
				// back to the platform default charset below.
				SendData = Data.getBytes(encoding);
				strSendBuffer = new String(SendData, encoding);
			}
			
			TextLog.log.o("BXLSERVICE", "encodedString: "+ strSendBuffer);
		}catch(NullPointerException nE){
			// A null encoding fails at the first equals() call and lands here, which also falls
			// back to the default charset.
			nE.printStackTrace();
			SendData = Data.getBytes();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Same fallback as for a null encoding. The text is still sent, just not in the
			// requested encoding.
			SendData = Data.getBytes();
		}

		// Buffer sized to hold the control codes, the text and a trailing zero.
		Totallen = len+pszAlignMode.length+pszBaseMode.length+pszTsMode.length+SendData.length+1; 
		// ByteBuffer.allocate returns a zero-filled array, which the loop below fills with zeros
		// again.
		ByteBuffer sendBuffer = ByteBuffer.allocate(Totallen);
		SendBuffer = sendBuffer.array();

        for(int i=0; i<SendBuffer.length; i++)
        	SendBuffer[i] = 0;

        // Order in the buffer: prefix, base mode, alignment, size, text. Base mode comes before
        // alignment even though the parameters list alignment first.
        for(int i=0; i<len; i++)
        	SendBuffer[i] = Buff[i];
        
        // Offsets add up from the fixed array lengths. For example, with len 20 the alignment
        // bytes start at index 34 and the size bytes at 37.
        for(int i=0; i<pszBaseMode.length; i++)
        	SendBuffer[len+i] = pszBaseMode[i];
        
        // Alignment follows the 14 base-mode bytes.
        for(int i=0; i<pszAlignMode.length; i++)
        	SendBuffer[len+pszBaseMode.length+i] = pszAlignMode[i];
        
        for(int i=0; i<pszTsMode.length; i++)
        	SendBuffer[len+pszBaseMode.length+pszAlignMode.length+i] = pszTsMode[i];
       
        for(int i=0; i<SendData.length; i++)
        	SendBuffer[len+pszBaseMode.length+pszAlignMode.length+pszTsMode.length+i] = SendData[i];
        
        // The trailing zero is already there from allocation. This line states it explicitly.
        SendBuffer[SendBuffer.length-1] = (byte) 0;
        
        // No reply is awaited for printing, so the flag is set to true. Bytes that arrive are
        // still assembled by the reader, but no caller polls for them.
        recievedState = true;
        recvBytes = 0;
        returnValue[0] = write(sendBuffer.array());
		sendBuffer.clear();
		sendBuffer = null;
		// On a failed write both threads are torn down, so the next call reconnects. 402 is
		// returned unchanged.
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
        // Restores MSR listening after the print, because the lines above set recievedState to
        // true.
        if (m_lState == BXL_STS_MSRMODE) {
        	recievedState = false;
			MsgType = 2;				
		}
        return returnValue[0];
    }

    /**
     * Sends two one-byte status queries and, on Bluetooth, a power query, and merges the results
     * by OR. For example, 0x04 in the first reply and 0x60 in the second give 601|602 = 603. It
     * returns 0 when nothing is flagged, 401 when reconnecting fails, or 402 or 403 from the
     * failure paths, which end in the catch.
     */
    public int GetStatus() {
        int i = 0;
        // Starts at 0, so a healthy printer returns 0, not BXL_STS_NORMAL.
        int state = 0x00;

        TextLog.log.o("BXLSERVICE", "GetStatus");

        // The 50 ms after a successful reconnect gives the new reader thread time to start before
        // the first query.
        if (!connectState) {
            i = ReConnect();
            if (i != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                TextLog.log.o("BXLSERVICE", "GetStatus_Bluetooth reconnect fail");
                return 401; // Bluetooth Can't Connect
            }
            // Applies only after a reconnect. An existing link sends immediately.
            android.os.SystemClock.sleep(50);
        }

        // DLE EOT 02. Real Time Status Transmission
        try {
            // The three fields are reset together before the write. A late byte from an earlier
            // exchange would otherwise complete this query.
            MsgType = 0; recvBytes = 0; recievedState = false;
            if (logenable == true){TextLog.log.o("BXLSERVICE", "GetStatus_receivedState to false......: current vlaue"+recievedState);}
            TextLog.log.o("BXLSERVICE", "GetStatus_write_DLE_02");
            // Returns 402 if the link is down. i then carries that code to the catch block.
            i = write(DLE_EOT_02);
            if (i == 402) {
                TextLog.log.o("BXLSERVICE", "GetStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
                // The exception is only a jump to the catch, which returns the code held in i.
                throw new Exception();
            }
            // 403 stays set unless a reply arrives, so a timeout makes the catch
            // below return it.
            i = 403;

            // 31 checks 100 ms apart, about 3.1 s, before a missing reply counts as a read
            // failure.
            for (int j = 0; j <= 30; j++)
            {
                if (logenable == true) TextLog.log.o("BXLSERVICE", "GetStatus :  recvBuffer[0]:" + recvBuffer[0] + "length :" + recvBytes + "receivedStatus "+recievedState);

                if (recievedState == false) {
                    TextLog.log.o("BXLSERVICE", "GetStatus_readBuffer check repeat :" + j);
                    android.os.SystemClock.sleep(100);
                } else {
                    // Bit 0x04 is tested first. When both 0x04 and 0x40 are set, 601 wins
                    // and the 0x40 condition is not reported.
                    if ((recvBuffer[0] & 0x04) == 0x04) {
                        state = BXL_STS_COVEROPEN;
                    } else if ((recvBuffer[0] & 0x40) == 0x40) {
                        state = BXL_STS_ERROR;
                    } else TextLog.log.o("BXLSERVICE", "GetStatus_paper sensor ok");
                    // Any reply counts as success. Only the two bits above are examined.
                    i = 0;
                    break;
                }
            }
            // MSR listening is restored here, before the result check, so it also happens when the
            // reply timed out.
            if (m_lState==BXL_STS_MSRMODE) {
                recievedState = false; MsgType = 2;
            }
            // A timeout tears the link down and returns 403 through the catch.
            if (i != 0) { // Cannot read status data
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; close the socket and get out");
                connectState = false;
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate = true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; closed the socket and get out");
                throw new Exception();
            }

            // DLE EOT 04. Real Time Status Transmission
            MsgType = 0; recvBytes = 0;recievedState = false;
            // The second query repeats the same reset sequence so its one-byte reply isn't
            // confused with the first.
            TextLog.log.o("BXLSERVICE", "GetStatus_write_DLE_04");
            i = write(DLE_EOT_04);

            // Here any nonzero write result counts as a failure, not only 402.
            if (i != 0) {		// DLE EOT 04
                TextLog.log.o("BXLSERVICE", "GetStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
            i = 403;
            // Another 31 checks of 100 ms each. Here 0x60 must be fully set in the reply to flag
            // paper.
            for (int j = 0; j <= 30; j++)
            {
                if (recievedState != false){
                    // Both bits 0x20 and 0x40 must be set. 0x20 alone does not flag paper.
                    if ((recvBuffer[0] & 0x60) == 0x60) {
                        if (m_lState==BXL_STS_MSRMODE) {
                            recievedState = false; MsgType = 2;
                        }
                        // Codes merge by bitwise OR, not by addition. 601|602 gives 603,
                        // while 606|602 stays 606.
                        state = state|BXL_STS_EMPTYPAPER;
                    }
                    i = 0;
                    break;
                } else {
                    android.os.SystemClock.sleep(100);
                    TextLog.log.o("BXLSERVICE", "GetStatus_readBuffer check repeat :" + j);
                }
            }
            // The same teardown and 403 as for the first query.
            if (i != 0) { // Cannot read status data
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; close the socket and get out");
                connectState = false;
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; closed the socket and get out");
                throw new Exception();
            }

            // power status check
            if (Com_Mode == Com_BlueTooth) {

                // GetPowerStatus may itself reconnect, or return 103 for an unsupported model.
                // Only 704 changes the result here.
                i = GetPowerStatus();
                if (i == BXL_PWR_NOT) {
                    if (m_lState==BXL_STS_MSRMODE) {
                        recievedState = false; MsgType = 2;
                    }
                    // This is ORed into state the same way, so 603 can come either from
                    // the paper checks or from this power check.
                    state = state|BXL_STS_POWEROVER;
                }
            }

        } catch (Exception e) {
            TextLog.log.o("BXLSERVICE", e.toString());
            // Returns the code held in i, which replaces any status already gathered in state.
            return i;
        }
        // Only a successful status read closes a TCP link. The failure paths through the catch
        // leave it open.
        if(Com_Mode == Com_WiFi_TCP && mKeepConnection==false) Disconnect(0);
        return state;
    }

    /**
     * Sends the power query and maps a 4-byte reply 37 45 xx 00 to 700 to 704 (606 for an unknown
     * xx). Returns 103 for models other than 2000, 3000, 2002 and 4000, 401 when reconnecting
     * fails, 402 when the write fails, and 403 when the reply is missing or malformed.
     */
    public int GetPowerStatus() {

        int i = 0;

        TextLog.log.o("BXLSERVICE", "GetPowerStatus");
        if (!connectState)
        {
            // A reconnect here can nest inside GetStatus, which calls this method on Bluetooth
            // links.
            i = ReConnect();
            if (i != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_Bluetooth reconnect fail");
                return 401; // Bluetooth Can't Connect
            }
            android.os.SystemClock.sleep(50);
        }

        // only some printer models report the power status
        int printerModel = GetPrinterModel();
        // The model query runs first, and on the first call it sends a command of its own. An
        // unsupported model also closes a non-kept TCP link before returning 103.
        if ((printerModel != SPP_R200) && (printerModel != SPP_R300) && (printerModel != SPP_R200II) && (printerModel != SPP_R400)) {
            if(Com_Mode == Com_WiFi_TCP && mKeepConnection==false) Disconnect(0);
            return 103;
        }

        try {

            // MsgType 1 completes at 4 bytes, the size this method accepts.
            MsgType = 1;
            recvBytes = 0;
            recievedState = false;
            i = write(GetCmdPower);

            if (i == 402) {
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
            // no reply within the wait is a read error
            i = 403;
            // Up to 101 checks of 100 ms each, about 10 s. A reply longer than 4 bytes never
            // satisfies the recvBytes test, so it too ends in the 403 timeout.
            for (int j = 0; j <= 100; j++) {
                if ((recievedState != false) && (recvBytes == 0x04)) {
                    // For a reply framed 0x37 0x45 ? 0x00, the third byte 0x30..0x34 maps to
                    // 700..704. Any other third byte gives 606, and a different
                    // frame gives 403.
                    if ((recvBuffer[0] == 0x37) && (recvBuffer[1] == 0x45) && (recvBuffer[3] == 0x00)){
                        switch (recvBuffer[2])
                        {
                            case 0x30 : i = BXL_PWR_HIGH;	break;
                            case 0x31 : i = BXL_PWR_MIDDLE;	break;
                            case 0x32 : i = BXL_PWR_LOW;	break;
                            case 0x33 : i = BXL_PWR_SMALL;	break;
                            case 0x34 : i = BXL_PWR_NOT;	break;
                            default : i = BXL_STS_ERROR;		break;
                        }

                    } else i = 403;
                    break;
                }
                android.os.SystemClock.sleep(100);
            }
            // Cleared so that a later poller does not take this 4-byte reply for its own.
            recvBytes = 0;
            if (m_lState==BXL_STS_MSRMODE) {
                recievedState = false; MsgType = 2;
            }
            // A badly framed reply, or none, tears the link down.
            if (i == 403) {
                connectState = false; recievedState = true;
                TextLog.log.o("BXLSERVICE", "GetPowerStatusUnable to read; close the socket and get out");
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetPowerStatusUnable to read; closed the socket and get out");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if(Com_Mode == Com_WiFi_TCP && mKeepConnection==false) Disconnect(0);
        return i;
    }

    /******************************************************************************/
    /* Function Set CharacterSet                                                  */
    /******************************************************************************/
    public int SetCharacterSet(int Value) {
        // Check ranged value
        TextLog.log.o("BXLSERVICE", "SetCharacterSet");

        // Accepts 0 to 5, 16 to 19, 21 to 31, 33 to 41 and 255. For example, 20 (0x14) is rejected
        // with 201, and m_cCodePage drops to 0 while mstrEncoding keeps its previous name.
        if ( (Value >= 0   && Value <= 5)
                || (Value >= 16  && Value <= 19)
                || (Value >= 21  && Value <= 31)
                || (Value >= 33  && Value <= 41)
                || Value == 255) {
            m_cCodePage = Value;

            // Sets the charset name that PrintText's lookup chain resolves. The chain and these
            // cases use the same spellings, such as "windows-1252" and "Thai42".
            switch (m_cCodePage) {
                case 0x00:
                    mstrEncoding = "Cp437";
                    break;
                case 0x01:	// katakana
                    mstrEncoding = "Katakana";
                    break;
                case 0x02:	// multilingual
                    mstrEncoding = "Cp850";
                    break;
                case 0x03:	// portuguese
                    mstrEncoding = "Cp860";
                    break;
                case 0x04:	// french canadian
                    mstrEncoding = "Cp863";
                    break;
                case 0x05:	// nordic
                    mstrEncoding = "Cp865";
                    break;
                case 0x10:	// western europe windows
                    mstrEncoding = "windows-1252";
                    break;
                case 0x11:	// russian
                    mstrEncoding = "Cp866";
                    break;
                case 0x12:	// eastern europe(cp852)
                    mstrEncoding = "Cp852";
                    break;
                case 0x13:	// western europe dos
                    mstrEncoding = "Cp858";
                    break;
                case 0x15:	// israel
                    mstrEncoding = "Cp862";
                    break;
                case 0x16:	// arabic
                    mstrEncoding = "Cp864";
                    break;
                case 0x17:
                    mstrEncoding = "Thai42";
                    break;
                case 0x18:	// greece windows
                    mstrEncoding = "windows-1253";
                    break;
                case 0x19:	// turkey windows
                    mstrEncoding = "windows-1254";
                    break;
                case 0x1A:	// baltic windows
                    mstrEncoding = "windows-1257";
                    break;
                case 0x1B:
                    mstrEncoding = "Farsi";
                    break;
                case 0x1C:	// russian windows
                    mstrEncoding = "windows-1251";
                    break;
                case 0x1D:	// greece dos
                    mstrEncoding = "Cp737";
                    break;
                case 0x1E:	// baltic dos
                    mstrEncoding = "Cp775";
                    break;
                case 0x1F:	// Thailand 14
                    mstrEncoding = "Thai14";
                    break;
                case 0x21:	// israel windows
                    mstrEncoding = "windows-1255";
                    break;
                case 0x22:	// Thailand 11
                    mstrEncoding = "Thai11";
                    break;
                case 0x23:	// Thailand 18
                    mstrEncoding = "Thai18";
                    break;
                case 0x24:	// cyrillic dos cp855
                    mstrEncoding = "Cp855";
                    break;
                case 0x25:	// turkey dos cp857
                    mstrEncoding = "Cp857";
                    break;
                case 0x26:	// greece
                    mstrEncoding = "Cp928";
                    break;
                case 0x27:	// Thailand 16
                    mstrEncoding = "Thai16";
                    break;
                case 0x28:	// arabic windows
                    mstrEncoding = "windows-1256";
                    break;
                case 0x29:	// Vietnam
                    mstrEncoding = "windows-1258";
                    break;
                // Reached only for 255, the single accepted value without its own case, which
                // therefore encodes as Cp437.
                default:
                    mstrEncoding = "Cp437";
                    break;
            }
        } else {
            // A rejected value also resets the stored code page, so later text goes out with
            // code-page byte 0.
            m_cCodePage = 0;
            return 201;
        }

        return 0;
    }

    /**
     * Returns the last accepted value, or 0 after a rejection. It never queries the printer.
     */
    public int CheckSetCharacterSet() {
        TextLog.log.o("BXLSERVICE", "CheckSetCharacterSet");
        return m_cCodePage;
    }

    /**
     * Returns 0 or 201. A rejected value resets the stored set to 0.
     */
    public int SetInterCharacterSet(int Value) {
        TextLog.log.o("BXLSERVICE", "SetInterCharacterSet");
        // Every value from 0 to 13 passes, including 8, which has no BXL_ICS constant.
        if (Value >= 0 && Value <=13) {
            m_cInterCharSet = Value;
        } else {
            m_cInterCharSet = 0;
            return 201;
        }
        return 0;
    }

    /**
     * Returns only the stored value and sends nothing.
     */
    public int CheckSetInterCharacterSet() {
        TextLog.log.o("BXLSERVICE", "CheckSetCharacterSet");
        return m_cInterCharSet;
    }

    /**
     * Turns markup in Data (ESC '|' [digits] letter(s)) into printer commands with
     * ptrPrintEscText, then sends the result in one write. Returns StatusCheck, 401, write()'s
     * result, or 0.
     */
    public int PrintEscText(byte[] Data)
    {
        int i;
        int[] returnValue = new int[1];
        returnValue[0] = 0;

        TextLog.log.o("BXLSERVICE", "PrintEscText");

        // Checked before reconnecting, so a nonzero StatusCheck never triggers a reconnect.
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "PrintEscText_Printer status fail : ");
            return StatusCheck;
        }

        if (!connectState)
        {
            i = ReConnect();
            if (i != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                return 401; // Bluetooth Can't Connect
            }
        }

        // Restored before the write as well as after it.
        if (m_lState==BXL_STS_MSRMODE) {
            recievedState = false; MsgType = 2;
        }

        returnValue[0] = 0;
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step0 : ");
        // The previous conversion's buffer is dropped, so each call starts from an empty 999-byte
        // buffer.
        if (globaliOutBuffer_ByteBuffer != null) {
            globaliOutBuffer_ByteBuffer.clear();
            globaliOutBuffer_ByteBuffer = null;
        }

        if (globaliOutBuffer_iOutBuffer != null) {
            globaliOutBuffer_iOutBuffer = null;
            globaliOutBuffer_MaxLength = 0;
            globaliOutBuffer_Size = 0;
        }

        // 999 is only the starting capacity. inputOutBuffer enlarges it by the needed size plus
        // 999 whenever an append would overflow.
        globaliOutBuffer_ByteBuffer = ByteBuffer.allocate(999);
        globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
        globaliOutBuffer_MaxLength = 999;
        globaliOutBuffer_Size = 0;

        for (i = 0 ; i < globaliOutBuffer_iOutBuffer.length ; i++) {
            globaliOutBuffer_iOutBuffer[i] = 0;
        }
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step1 : ");
        // Data.length is passed as the size. The conversion also stops at the first zero byte
        // inside Data.
        returnValue[0] = ptrPrintEscText(Data, Data.length);
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step2 : ");
        try {
            // A nonzero result skips the send. The catch below only logs, and 0 is returned.
            if (returnValue[0] != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                throw new Exception();
            }

            // Copies exactly the used part. The buffer's spare capacity is not sent.
            ByteBuffer sendBuffer = ByteBuffer.allocate(globaliOutBuffer_Size);
            byte[] SendBuffer = sendBuffer.array();
            for (i = 0 ; i < SendBuffer.length ; i++) {
                SendBuffer[i] = globaliOutBuffer_iOutBuffer[i];
            }
            // No reply is expected, so the flag is set to true before the write.
            returnValue[0] = 0; recievedState = true;

            recvBytes = 0;
            returnValue[0] = write(SendBuffer);
            if (returnValue[0] == 402) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "PrintEscText_write_ERROR");
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
            }
            // Set to true again after a write failure, and then overridden for MSR mode just
            // below.
            recievedState = true;

            if (m_lState==BXL_STS_MSRMODE) {
                recievedState = false; MsgType = 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        // The TCP per-command disconnect runs even when the conversion failed.
        if(Com_Mode == Com_WiFi_TCP && mKeepConnection==false) Disconnect(0);
        return returnValue[0];
    }

    /**
     * Builds one barcode command: the MakeSecurityCode prefix, a 3-byte alignment command, and the
     * bytes from bcMake1st or bcMake2st. Returns 301 for bad data, 103 for an unknown symbology,
     * 201 for a bad argument, or write()'s result. For example, 13 EAN-13 digits give 17 settings
     * bytes plus 17 barcode bytes, so the buffer is len+3+34 bytes.
     */
    public int PrintBarcode(byte[] Data, int DataSize, int Symbology, int Height, int Width, int Alignment, int TextPosition)
    {
        int i;
        byte[] Buff = new byte[128];
        int len = 0;
        int Totallen = 0;
        // 1024 bytes is the capacity for the parsed command. For two-dimensional symbols, DataSize
        // plus about 30 bytes of framing must fit in it.
        byte[]	pParsedData = new byte[1024];
        int[] uiParsedData = new int[1];
        // bcMake2st has no alignment of its own, so this prefix is what aligns two-dimensional
        // symbols. bcMake1st adds a second alignment inside its block.
        byte[] pData = new byte[]{0x1B,0x61,0x00};
        int[] returnValue = new int[1];
        returnValue[0] = 0;

        TextLog.log.o("BXLSERVICE", "PrintBarcode");

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "PrintBarcode_Printer status fail : ");
            return StatusCheck;
        }

        if (!connectState){
            i = ReConnect();
            if (i != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                return 401; // Bluetooth Can't Connect
            }
        }

        if (m_lState==BXL_STS_MSRMODE) {
            recievedState = false; MsgType = 2;
        }

        for (i = 0 ; i < Buff.length ; i++) {
            Buff[i] = 0;
        }
        for (i = 0 ; i < pParsedData.length ; i++) {
            pParsedData[i] = 0;
        }

        // Returns 0 in page mode, in which case the command starts with the alignment bytes.
        len = MakeSecurityCode(Buff);
        uiParsedData[0] = 0 ;

        // 201 is not listed, so it goes to bcMake1st, which returns 103 for it.
        switch (Symbology) {
            case 200:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
                returnValue[0] = bcMake2st(Data, DataSize, Symbology, Height, Width, Alignment, TextPosition, pParsedData, uiParsedData);
                break;

            // The one-dimensional builder also checks Alignment, TextPosition, Height and Width,
            // and returns 201 for bad values.
            default:
                returnValue[0] = bcMake1st(Data, DataSize, Symbology, Height, Width, Alignment, TextPosition, pParsedData, uiParsedData);
                break;
        }

        try {
            // A builder error skips the send. The catch below only logs, and returnValue keeps the
            // builder's code.
            if (returnValue[0] != 0) {
                if (m_lState==BXL_STS_MSRMODE) {
                    recievedState = false; MsgType = 2;
                }
                throw new Exception();
            }

            // Two-dimensional paths reach this check without any earlier alignment validation. A
            // value outside 0 to 2 gives 201 here.
            switch (Alignment) {
                case 0:
                    pData[2] = 0x00;	// left alignment
                    break;
                case 1:	// center alignment
                    pData[2] = 0x01;
                    break;
                case 2:	// right alignment
                    pData[2] = 0x02;
                    break;
                default:
                    if (m_lState==BXL_STS_MSRMODE) {
                        recievedState = false; MsgType = 2;
                    }
                    returnValue[0] = 201;
                    throw new Exception();
            }

            // Total size is the prefix, 3 alignment bytes and the parsed bytes, in the order they
            // are copied below.
            Totallen = len+ uiParsedData[0] + pData.length;
            ByteBuffer sendBuffer = ByteBuffer.allocate(Totallen);
            byte[] SendBuffer = sendBuffer.array();

            for (i = 0 ; i < len ; i++) {
                SendBuffer[i] = Buff[i];
            }

            // The alignment bytes go directly after the prefix, at offset len.
            for (i = 0 ; i < pData.length ; i++) {
                SendBuffer[i+len] = pData[i];
            }

            for (i = 0 ; i < uiParsedData[0] ; i++) {
                SendBuffer[i+len+pData.length] = pParsedData[i];
            }

            // The flag is set to true because no reply is expected for printing.
            recievedState = true; recvBytes = 0;
            returnValue[0] = write(sendBuffer.array());
            sendBuffer.clear();
            sendBuffer = null;

            // Any nonzero write result tears the link down, not only 402.
            if (returnValue[0] != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "PrintBarcode_write_ERROR");
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "PrintBarcode_Unable to write; closed the socket and get out");
            }

            if (m_lState==BXL_STS_MSRMODE) {
                recievedState = false; MsgType = 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        // Runs on every path, including argument errors, so a non-kept TCP link closes after each
        // barcode.
        if(Com_Mode == Com_WiFi_TCP && mKeepConnection==false) Disconnect(0);
        return returnValue[0];
    }

    /**
     * Downloads FileURL over HTTP into WorkingDirectory, replacing a file with the same name, and
     * prints it with PrintImage. Returns 501 if creating the file or downloading fails, otherwise
     * PrintImage's result.
     */
    public int PrintDownloadedImage(String FileURL, String WorkingDirectory, int Width, int Alignment, int Level) {
        int i = 0;

        // The file name is everything after the last '/'. A URL ending in "/logo.png" saves as
        // "logo.png".
        String imageName = FileURL.substring(FileURL.lastIndexOf('/') + 1);
        String localImagePath = null;

        // A slash is added only when missing. For example, "dir" and "dir/" both give
        // "dir/logo.png". An empty WorkingDirectory makes both indexes -1, so no slash is added.
        if (WorkingDirectory.lastIndexOf('/') != WorkingDirectory.length() - 1) {
            localImagePath = WorkingDirectory + "/" + imageName;
        } else {
            localImagePath = WorkingDirectory + imageName;
        }
        File localImage = new File(localImagePath);

        // Any earlier file with this name is deleted, so a failed download does not leave old
        // content to be printed.
        if (localImage.exists()) {
            localImage.delete();
        }

        try {
            // Throws IOException if the directory does not exist. That is caught below and returns
            // 501.
            localImage.createNewFile();

            URL imageURL = new URL(FileURL);

            // A plain URL connection. HTTP status codes are not checked. An error status typically
            // makes getInputStream throw, which ends in the 501 catch.
            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();

            byte[] raster = new byte[4096];

            for(i = 0 ; i < raster.length ;i++) raster[i] = 0;

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fos = new FileOutputStream(localImagePath);
            int readCount = 0;
            // Copies in chunks of up to 4096 bytes until read() reports end of stream.
            while( (readCount = bis.read(raster)) > 0){
                fos.write(raster, 0, readCount);
            }
            bis.close();
            fos.close();
            conn.disconnect();
        } catch(Exception e) {
            // Any failure returns 501 before printing, so a partially written file is never
            // printed.
            e.printStackTrace();
            TextLog.log.o("TAG", "Create Image file fail");
            return 501;
        }
        // The downloaded file stays on disk after printing.
        return  PrintImage(localImagePath, Width, Alignment, Level);
    }

    /**
     * Forwards unchanged to printImage2.
     */
    public int PrintImage(String fileName, int width, int alignment, int level) {

        int returnValue = 0;

        returnValue = printImage2(fileName, width, alignment, level);

        return returnValue;
    }

	
	/**
	 * Checks the arguments, decodes the file as RGB_565 and hands the bitmap to printImage.
	 * Returns 401 when reconnecting fails, 201 for a bad width or alignment or an undecodable
	 * file, otherwise printImage's result. level is passed through unchecked.
	 */
	public int printImage2 (String fileName, int width, int alignment, int level) {
		int ret = 0;
				
		// A failed reconnect returns before any argument check, so bad arguments still give 401 on
		// a dead link.
		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == BXL_STS_MSRMODE) {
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
			// Width must be -1, -2 or at least 1. For example, 0 and -3 both give 201. Alignment
			// must be 0 to 2.
			if ((-1 != width && -2 != width && 1 > width) ||
				 alignment < 0 || alignment > 2) {
				TextLog.log.o ("BXLSERVICE", "PrintImage_Width(or Alignment or Level)' value Error");
				ret = 201;
				throw new Exception ();
			}
			
			// Decodes at full size (sample size 1) in 16-bit colour. A large image therefore needs
			// width×height×2 bytes of memory.
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inSampleSize = 1;
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	
			// Returns null for a missing or undecodable file, which is answered with 201 below.
			Bitmap currentImage = BitmapFactory.decodeFile(fileName, bitmapOptions);
			
			if(currentImage == null) {
				TextLog.log.o("BXLSERVICE", "error: can not decode " + fileName);
				ret = 201;
				throw new Exception();
			}
			
			TextLog.log.o ("BXLSERVICE", "currentImage " + currentImage.getConfig());

			// printImage handles the TCP disconnect itself, so the catch below does it only for
			// paths that never reached this call.
			ret = printImage (currentImage, width, alignment, level);
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o ("BXLSERVICE", e.toString());
			// printImage(Bitmap) was not reached, so its per-command disconnect did not run
			if (Com_WiFi_TCP == Com_Mode && !mKeepConnection) Disconnect (0);
		}
		return ret;
	}

	/**
	 * Converts a bitmap to printer data at a chosen dot width. Models 3500, 3520, 3100 and 3120
	 * get run-length encoded data after an alignment command. The others get an alignment command,
	 * an 8-byte size header and the raster data. The bitmap is always recycled. Returns the last
	 * write() result, 0 when nothing was sent, or 201 for a bad alignment.
	 */
	public int printImage (Bitmap bitmap, int width, int alignment, int level) {
		byte[] alignCommand = null;
		int ret = 0;
		try {
			// 384 applies to models 2000 and 2002 and to any unmatched ID, including an error code
			// returned by GetPrinterModel.
			int printerWidth = SPP_R200_MAX_WIDTH;
			int printerModel = GetPrinterModel();
			
			if (SPP_R300 == printerModel) {
				printerWidth = SPP_R300_MAX_WIDTH;
			} else if (SRP_F310 == printerModel) {
				printerWidth = SRP_F310_MAX_WIDTH;
			} else if (SRP_F312 == printerModel) {
				printerWidth = SRP_F312_MAX_WIDTH;
			} else if (SRP_350 == printerModel) {
				printerWidth = SRP_350_MAX_WIDTH;
			} else if (SRP_352 == printerModel) {
				printerWidth = SRP_352_MAX_WIDTH;
			} else if (SPP_R400 == printerModel) {
				printerWidth = SPP_R400_MAX_WIDTH;
			}

			// The bitmap's own width is used only for the -2 choice below. Explicit widths are
			// scaled by BxlBitmap.
			int imageWidth = bitmap.getWidth ();
			int imageHeight = bitmap.getHeight ();

			TextLog.log.o ("BXLSERVICE", "IMAGE: " + imageWidth + " " + imageHeight);
			TextLog.log.o ("BXLSERVICE", "LEVEL: " + level);
			// -1 and any width above the maximum both become the maximum. For example, 1000
			// becomes 384 on a 384-dot model.
			if (-1 == width || width > printerWidth) {
				width = printerWidth;
			}
			// For -2, an image at least as wide as the printer is capped at the printer width.
			if (-2 == width && imageWidth >= printerWidth) {
				width = printerWidth;
			}
			// For example, -2 with a 300-pixel image on a 384-dot printer prints 300 dots wide.
			// When both widths are equal, the two -2 tests agree.
			if (-2 == width && imageWidth <= printerWidth) {
				width = imageWidth;
			}

			
			// level goes to the converter unchanged. printImage2 does not range-check it.
			byte[] printData = BxlBitmap.bitmap2printerData(bitmap, width, level);

			// The printed height in rows after scaling to width. It is used in the size header and
			// the encoder's block count.
			int printingheight = BxlBitmap.getBitmapHeight(bitmap, width);
						
			// Recycled before sending. A Bitmap passed in by the caller can't be drawn or reused
			// after this call.
			bitmap.recycle ();
			bitmap = null;
			
			// These models take run-length encoded image data
			if ((SRP_350 == printerModel) || 
				(SRP_352 == printerModel) || 
				(SRP_F310 == printerModel) || 
				(SRP_F312 == printerModel)) {
				// The encoder writes at most two bytes for each data byte, and a header and end
				// marker for each block of 246 rows; only the first prevSize bytes are sent.
				byte[] prevBuffer = new byte[printData.length * 2 + (printingheight / 246 + 1) * 17];
				// For example, 48000 data bytes and a height of 1000 allocate 96000 +
				// (1000/246+1)*17 = 96085 bytes.
				int prevSize = prevBuffer.length;
				
				int bytesOfWidth = 0;
				// Rows are padded to whole bytes. For example, a width of 300 gives 38 bytes per
				// row.
				if( width % 8 == 0 ) {
					bytesOfWidth = width / 8;
				} else {
					bytesOfWidth = width / 8 + 1;
				}
				
				// The encoder returns how many bytes of prevBuffer it actually used, and only
				// those are copied and sent.
				prevSize = ImageProcessor.runLengthEncoding( printData, bytesOfWidth, printingheight, prevBuffer );				

				// A copy of exactly prevSize bytes, because write() sends whole arrays.
				byte[] frontBuffer = new byte[prevSize];
				
				for( int n = 0; n < prevSize; n++ ) {
					frontBuffer[n] = prevBuffer[n];
				}
				
				// An empty encoding sends nothing, and ret stays 0.
				if( prevSize > 0 ) {
					// The alignment result is overwritten by the data write. Only the data write
					// is checked for 402.
					ret = write( new byte[] {0x1B, 0x61, (byte) alignment} ); // Align
					ret = write( frontBuffer );

					// Tears the link down after a failed data write. ret still holds 402 when the
					// method returns.
					if (402 == ret) {
						connectState = false;
						TextLog.log.o ("BXLBITMAP", "PrintImage_write_ERROR");
						if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
						if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			         }
				}
				
				// Used as a jump past the raster path. The catch only prints, and ret keeps the
				// last write result.
				throw new Exception();
			}

			// Raster path, used by all models not listed in the encoding test above.
			alignCommand = new byte[3];

			alignCommand[0] = 0x1B;
			alignCommand[1] = 0x61;

			int widthBytes = 0;

			// Bytes 0 to 2 are fixed and byte 3 stays 0. Bytes 4 to 7 are filled below with the
			// width in bytes and the height in rows, each split into low and high bytes.
			byte[] frontBuffer2 = new byte[8];

			frontBuffer2[0] = 0x1D;
			frontBuffer2[1] = 0x76;
			frontBuffer2[2] = 0x30;

			
			// Data Setting for Printing
			switch (alignment) {
				// Alignment was already checked by printImage2, but a direct caller of this public
				// method can still get 201 here.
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

			// Bytes per row as BxlBitmap computes it for this width.
			widthBytes = BxlBitmap.bytesOfWidth(width);
			// Little-endian split. For example, a width of 600 bytes would give 0x58 and 0x02.
			frontBuffer2[4] = (byte) (widthBytes % 0x100);
			frontBuffer2[5] = (byte) (widthBytes / 0x100);
			// A height of 600 rows gives 88 (600 - 512) as the low byte and 2 as the high byte.
			frontBuffer2[6] = (byte) (printingheight % 0x100);
			frontBuffer2[7] = (byte) (printingheight / 0x100);

			try {
				
				// The three writes go in order: alignment, size header, raster data. The loop
				// stops at the first 402, so the printer never gets a header without the preceding
				// alignment.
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

					// Only 402 stops the loop. It is the only failure code write() returns.
					if (402 == ret) {
						connectState = false;
						TextLog.log.o ("BXLBITMAP", "PrintImage_write_ERROR");
						if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
						if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
						TextLog.log.o ("BXLBITMAP", "PrintImage_Unable to write; closed the socket and get out");
						break;
					}
				}

				// MSR listening is restored after the raster path. The encoded path jumps past
				// this line.
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
			} finally {

				// Drops the reference to the converted data, which can be large.
				printData = null;
			}
		} catch (Exception e) {
			// Also catches the jump from the encoded path, so that path reaches the TCP disconnect
			// below.
			e.printStackTrace();
		}
		// Runs on every path. Argument errors and write failures close a non-kept TCP link too.
		if (Com_WiFi_TCP == Com_Mode) {
			if (!mKeepConnection) {
				Disconnect (0);
			}
		}
		return ret;
	}

	/**
	 * Sends the Auto_Calibration bytes to models 2000, 3000, 2002 and 4000, and returns 103 for
	 * other models. Returns StatusCheck, 401, 103 or write()'s result.
	 */
	public int AutoCalibration () {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "AutoCalibration");

		if (0 != StatusCheck) {
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_Printer status fail : ");
			return StatusCheck;
		}
		
		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}

		// The model check comes after the reconnect, because the first GetPrinterModel call
		// queries the printer.
		int type = GetPrinterModel();
		if ((SPP_R200 != type) && (SPP_R300 != type) && (SPP_R200II != type)
				&& (SPP_R400 != type)) {
			if (Com_WiFi_TCP == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		returnValue[0] = 0;
		
		// Copied into a new array, so the static command array is never handed to write().
		ByteBuffer send = ByteBuffer.allocate (Auto_Calibration.length);
		byte[] SendBuffer = send.array ();

		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = Auto_Calibration[i];
		}
				
		returnValue[0] = 0;
		
		// No reply is expected, so the flag is set to true before the write.
		recievedState = true;
		recvBytes = 0;

		returnValue[0] = write (send.array ());
		
		send.clear ();
		send = null;
		
		// A 402 tears the link down. The code is still returned, after the MSR flags are restored.
		if (402 == returnValue[0]) {
			
			connectState = false;
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_write_ERROR");
			if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
			if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;} 
			
			TextLog.log.o ("BXLSERVICE", "AutoCalibration_Unable to write; closed the socket and get out");
		}
				
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		if (Com_WiFi_TCP == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	
	/**
	 * Sends Receipt_Mode when printMode is true and Label_Mode when it is false, for models 2000,
	 * 3000, 2002 and 4000, and returns 103 for others. Otherwise it follows the same flow as
	 * AutoCalibration.
	 */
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
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		// The MSR flags are set before the model check here. For an unsupported model they are
		// therefore changed even though nothing is sent.
		int type = GetPrinterModel();
		if ((SPP_R200 != type) && (SPP_R300 != type) && (SPP_R200II != type)
				&& (SPP_R400 != type)) {
			if (Com_WiFi_TCP == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		returnValue[0] = 0;
		
		ByteBuffer send = ByteBuffer.allocate (Receipt_Mode.length);
		byte[] SendBuffer = send.array ();

		// The buffer length comes from Receipt_Mode even on the false branch, so both arrays need
		// the same length.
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
				
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}
		
		if (Com_WiFi_TCP == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	
	/**
	 * Sends Value line-feed bytes in one write. Value 0 sends an empty array. A negative Value
	 * makes ByteBuffer.allocate throw IllegalArgumentException, which nothing here catches.
	 */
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
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		returnValue[0] = 0;
		
		// For example, Value 3 gives a 3-byte buffer.
		ByteBuffer send = ByteBuffer.allocate (ESC_LF.length * Value);
		byte[] SendBuffer = send.array ();

		for (int i = 0; i < SendBuffer.length; i++) {
			SendBuffer[i] = (byte) 0x00;
		}
		
		// Overwrites the zeros just written. The result is Value copies of the line-feed byte.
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

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		if (Com_WiFi_TCP == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}

	/**
	 * Like LineFeed(int), but afterwards sends a two-byte cut command when PartialCut is true, the
	 * feed succeeded, and the model is 3500, 3520, 3100 or 3120. The argument checks run inside
	 * the try, so a negative Value is caught and logged and the method returns 0.
	 */
	public int LineFeed (int Value, boolean PartialCut) {
		int returnValue = 0;
		TextLog.log.o ("BXLSERVICE", "LineFeed");

		if (true != connectState) {
			if(0 != ReConnect()) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		// StatusCheck is checked after the reconnect here, the opposite order from LineFeed(int).
		try {
			if (0 != StatusCheck) {
				TextLog.log.o ("BXLSERVICE", "LineFeed_Printer status fail : ");
				returnValue = StatusCheck;
				throw new Exception();
			}

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}

			// send.put() advances the position until the buffer is full, and array() still returns
			// the whole backing array.
			ByteBuffer send = ByteBuffer.allocate(ESC_LF.length * Value);
			for (int i=0; i<send.capacity(); i++) {
				send.put(ESC_LF[0]);
			}

			recievedState = true;
			recvBytes = 0;
			returnValue = write(send.array());

			send.clear();
			send = null;

			// The model lookup happens after the feed, so on the first call a model query is sent
			// right after the feed bytes.
			int printerModelID = GetPrinterModel();
			if (SRP_350 == printerModelID || SRP_352 == printerModelID ||
				SRP_F310 == printerModelID || SRP_F312 == printerModelID ) {
				// Partial cut (ESC i) after the feed
				if ( 0 == returnValue && PartialCut ) {
					recvBytes = 0;
					byte cutCommand[] = {(byte)0x1B, (byte)0x69};
					returnValue = write( cutCommand );
				}

				// Teardown happens only inside this model branch. For other models a failed feed
				// is returned as it is.
				if (0 != returnValue) {
					connectState = false;
					TextLog.log.o ("BXLSERVICE", "LineFeed_write_ERROR");
					if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
					if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}

					TextLog.log.o ("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
				}

				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o ("BXLSERVICE", e.toString());
		}

		// Runs after every path except the early 401 return.
		if (Com_WiFi_TCP == Com_Mode) {
			if (!mKeepConnection) {
				Disconnect (0);
			}
		}
		return returnValue;
	}

	/**
	 * Like LineFeed(int), but repeats the form-feed byte Value times. A negative Value throws from
	 * allocate without being caught.
	 */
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
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		returnValue[0] = 0;
		
		// Value 0 produces an empty write, which still goes through the full connection and MSR
		// handling.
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

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		if (Com_WiFi_TCP == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}
	

	private final boolean FOR_SMARTRO = false;
	private final boolean FOR_AMERICAN_AIRLINES = false;
	private final boolean FOR_KIS = false;
	private int mTrack2Length = 0;
	private int mKeyIndex;
	
	/**
	 * The argument is logged and otherwise ignored.
	 */
	public int MsrReady(boolean status) {
		TextLog.log.o ("BXLSERVICE", "MsrReady(" + status + ")");
		return MsrReady();
	}


	/**
	 * Arms magnetic-card reading. It sets mKeepConnection, checks the model and iMsrReadMode,
	 * switches m_lState to 604 and MsgType to 2, waits 1 s, then clears the receive buffers and
	 * track data. Returns 0, 401, or 103 for an unsupported model, an unsupported read mode, or IC
	 * mode.
	 */
	public int MsrReady() { 
		TextLog.log.o ("BXLSERVICE", "MsrReady");
		// Set first, so a TCP link stays open afterwards, which lets swipe frames keep arriving
		// through the reader thread.
		mKeepConnection = true;
		if (true != connectState) {
			if(0 != ReConnect()) {
				TextLog.log.o ("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
			SystemClock.sleep(50);
		}

		// mKeepConnection was just set, so the TCP disconnect below never runs from this method.
		int type = GetPrinterModel();
		if ((SPP_R200 != type) && (SPP_R300 != type) && (SPP_R200II != type)
				&& (SPP_R400 != type)) {
			if (Com_WiFi_TCP == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}
		
		// Read mode 8 and IC mode both skip the body and fall through to the final 103.
		if ((iMsrReadMode != MSR_NOTUSED) && (m_lState != BXL_STS_ICMODE)) {

			if ((iMsrReadMode != MSR_TRACK123_COMMAND) && (iMsrReadMode != MSR_TRACK1_AUTO)
				&& (iMsrReadMode != MSR_TRACK2_AUTO) && (iMsrReadMode != MSR_TRACK3_AUTO)
				&& (iMsrReadMode != MSR_TRACK12_AUTO) && (iMsrReadMode != MSR_TRACK23_AUTO)
				&& (iMsrReadMode != MSR_TRACK123_AUTO)) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 103;
			}

			// MsgType 2 takes effect before the pause. The reader parses frames from now on and
			// does not set recievedState for them.
			m_lState = BXL_STS_MSRMODE;
			MsgType = 2;
			recievedState = false;
			recvBytes = 0;
			
			try {
				// The buffers and track data are cleared after this pause, so track data parsed
				// during the pause is cleared as well.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				TextLog.log.o ("BXLSERVICE", e.toString());
			}
			
			// The reader may write into recvBuffer at the same time. No lock orders these two
			// threads.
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
	 		
	 		// The flags are cleared too, so MsrTrack1, MsrTrack2 and MsrTrack3 return null until a
	 		// frame arrives after this point.
	 		MsrTrack1_Status = 0;
	 		MsrTrack2_Status = 0;
	 		MsrTrack3_Status = 0;
			
			return 0;
		}
		return 103;
	}

	/**
	 * Sends the MSR reader-mode command. Track data arrives later on the reader thread and is
	 * collected with MsrTrack1, MsrTrack2 and MsrTrack3. Returns 0, 401, 402, or 103 when the
	 * model is unsupported or when command mode is selected without MsrReady having run.
	 */
	public int MsrGetData() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

		TextLog.log.o ("BXLSERVICE", "msrGetData");

		if (true != connectState) {
			if(0 != ReConnect()) {
				TextLog.log.o ("BXLSERVICE", "MsrGetData_Bluetooth reconnect fail");
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;	    
				}
				return 401;
			}
			SystemClock.sleep(50);
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;	    
		}

		// Only models 2000, 3000, 2002 and 4000 accept MSR commands. For others, a non-kept TCP
		// link is closed and 103 returned.
		int type = GetPrinterModel();
		if ((SPP_R200 != type) && (SPP_R300 != type) && (SPP_R200II != type)
				&& (SPP_R400 != type)) {
			if (Com_WiFi_TCP == Com_Mode) {
				if (!mKeepConnection) {
					Disconnect (0);
				}
			}
			return 103;
		}

		try {
			TextLog.log.o ("BXLSERVICE", "msrGetData");
			
			// In command mode, MsrReady must have set m_lState to 604 first.
			if (iMsrReadMode == MSR_TRACK123_COMMAND && (m_lState != BXL_STS_MSRMODE)) {
				if (Com_WiFi_TCP == Com_Mode && !mKeepConnection) Disconnect (0);
				return 103;
			}
			
			returnValue[0] = 0;

			// The write result is returned as is. A 402 also clears the MSR flags and tears down
			// the link.
			returnValue[0] = write (MSR_TRACK123_READERMODE_COMMAND);

			if (402 == returnValue[0]) {
				
				connectState = false;
				if (m_lState == BXL_STS_MSRMODE) {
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

		if (Com_WiFi_TCP == Com_Mode) {
		 	if (!mKeepConnection) {
		 		Disconnect (0);
		 	}
		}	
		return returnValue[0];
	}

	/**
	 * Leaves MSR mode. It clears mKeepConnection and, for models 2000, 3000, 2002 and 4000 in a
	 * supported read mode, sends the cancel command and sets m_lState back to 600 when MSR mode
	 * was active. Returns 0, 401, 402, or 103.
	 */
	public int MsrCancel() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;

				TextLog.log.o("BXLSERVICE","MsrCancel");
		// Cleared first, so the TCP link closes at the end of this method.
		mKeepConnection = false;
		
		// Read mode 8 or IC mode returns 103 before any reconnect.
		if ((iMsrReadMode == MSR_NOTUSED) || (m_lState == BXL_STS_ICMODE)) {
			return 103; // printer you using is not yet set commands
		}
		
		// MsgType 1 means no later MSR frames are parsed, whether or not the cancel command
		// reaches the printer.
		MsgType = 1;

		if (connectState == false) {
			// returnValue[0] is still 0 at this point, so the two extra conditions always hold and
			// a failed ReConnect always returns 401.
			if ((ReConnect() != 0) && (returnValue[0] != BXL_STS_MSRMODE) && (returnValue[0] != BXL_STS_POWEROVER)) {
				TextLog.log.o("BXLSERVICE","MsrCancel_Bluetooth reconnect fail");
				return 401;
			}
			SystemClock.sleep(50);
		}

		// The model ID is stored in returnValue here and then replaced by the write result or by
		// 103.
		returnValue[0] = GetPrinterModel();
		if ((returnValue[0] == SPP_R200) || (returnValue[0] == SPP_R300)
				|| (returnValue[0] == SPP_R200II) || (returnValue[0] == SPP_R400)) {
			try {
				// The same seven read modes MsrReady accepts. Any other value gives 103.
				if ((iMsrReadMode == MSR_TRACK123_COMMAND) || (iMsrReadMode == MSR_TRACK1_AUTO)
						|| (iMsrReadMode == MSR_TRACK2_AUTO) || (iMsrReadMode == MSR_TRACK3_AUTO)
						|| (iMsrReadMode == MSR_TRACK12_AUTO) || (iMsrReadMode == MSR_TRACK23_AUTO)
						|| (iMsrReadMode == MSR_TRACK123_AUTO)) {
					// Send Message
					if (m_lState == BXL_STS_MSRMODE) {
						// No reply is expected, so the flag is set to true.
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

							if (mConnectedThread != null) {
								mConnectedThread.interrupt();
								bTerminate = true;
								SystemClock.sleep(100);
								mConnectedThread.cancel();
								mConnectedThread = null;
							}

							TextLog.log.o("BXLSERVICE","MsrReady_Unable to write; closed the socket and get out");
						}
						// Set even when the write failed, so the code leaves MSR mode regardless
						// of whether the printer did.
						m_lState = BXL_STS_NORMAL;
					} else {
						returnValue[0] = 0;
						// leaves the try block; the catch only logs it
						throw new Exception();
					}
				} else {
					// Unsupported read mode: 103 and no command sent.
					returnValue[0] = 103;
				}
			} catch (Exception e) {
				e.printStackTrace();
				TextLog.log.o("BXLSERVICE",e.toString());
			}

		} else {
			returnValue[0] = 103;
		}

		if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return returnValue[0];
	}

	/**
	 * Returns a copy of the 200-byte track-1 buffer once per parsed swipe, zero-padded after the
	 * data, or null when there is no new data, the reconnect fails, or the model is unsupported.
	 * This method sends a command only if the model is not yet known.
	 */
	public byte[] MsrTrack1() {
				TextLog.log.o("BXLSERVICE","Msrtrack1");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}

				TextLog.log.o("BXLSERVICE","MsrTrack1_Bluetooth reconnect fail");
				return null;
			}
		}

		// Only the same four models as MsrGetData return data. For others, null is returned and a
		// non-kept TCP link closed.
		int Status = GetPrinterModel();
		if ((Status == SPP_R200) || (Status == SPP_R300) || (Status == SPP_R200II)
				|| (Status == SPP_R400)) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}
		// Stays null unless a frame has been parsed since the last call.
		byte[] Track1 = null;

		// Set to 1 by ptrmsrGetDataReceiveData on the reader thread, and read here without
		// locking.
		if (MsrTrack1_Status != 0) {
			Track1 = new byte[MsrTrack1.length];
			for (int counter = 0; counter < MsrTrack1.length; counter++) {

				Track1[counter] = MsrTrack1[counter];
			}
			// Clearing the flag makes a second call return null until the next swipe.
			MsrTrack1_Status = 0;
		}

		if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return Track1;
	}

	/**
	 * Same as MsrTrack1, but for the track-2 buffer and its flag.
	 */
	public byte[] MsrTrack2() {
				TextLog.log.o("BXLSERVICE","Msrtrack2");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				
				TextLog.log.o("BXLSERVICE","MsrTrack2_Bluetooth reconnect fail");
				return null;
			}
		}

		int Status = GetPrinterModel();
		if ((Status == SPP_R200) || (Status == SPP_R300) || (Status == SPP_R200II)
				|| (Status == SPP_R400)) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}

		byte[] Track2 = null;

		// The copy is always the full 200 bytes. The caller finds the data's end at the first
		// zero.
		if (MsrTrack2_Status != 0) {
			Track2 = new byte[MsrTrack2.length];
			for (int counter = 0; counter < MsrTrack2.length; counter++) {
				Track2[counter] = MsrTrack2[counter];
			}
			MsrTrack2_Status = 0;
		}

		if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
			Disconnect(0);
		}

		return Track2;
	}

	/**
	 * Same as MsrTrack1, but for the track-3 buffer and its flag.
	 */
	public byte[] MsrTrack3() {
				TextLog.log.o("BXLSERVICE","Msrtrack3");
		if (connectState == false) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE","MsrTrack3_Bluetooth reconnect fail");
				return null;
			}
		}

		int Status = GetPrinterModel();
		if ((Status == SPP_R200) || (Status == SPP_R300) || (Status == SPP_R200II)
				|| (Status == SPP_R400)) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
		} else {
			if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
				Disconnect(0);
			}

			return null;
		}

		byte[] Track3 = null;

		// Copying the whole array detaches the result from later frames, which overwrite MsrTrack3
		// in place.
		if (MsrTrack3_Status != 0) {
			Track3 = new byte[MsrTrack3.length];
			for (int counter = 0; counter < MsrTrack3.length; counter++) {
				Track3[counter] = MsrTrack3[counter];
			}
			MsrTrack3_Status = 0;
		}

		if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
			Disconnect(0);
		}
		return Track3;
	}

	/**
	 * Powers on the IC card reader, only for model 2000 and only when MSR mode is not active. The
	 * reply 02 80 len status data... sets IC mode when status is 0, copies len-1 data bytes into
	 * IcData and stores that count in DataLength[0]. Returns the status byte, or 403, 402, 102,
	 * 103, or a failing GetStatus code.
	 */
	public int IcOn(byte[] IcData, int[] DataLength) {
				TextLog.log.o("BXLSERVICE","icOn");
		// The method is refused only when MSR reading is both in use and active. Read mode 8 lets
		// it run even if m_lState is 604.
		if ((iMsrReadMode == MSR_NOTUSED) || (m_lState != BXL_STS_MSRMODE)) {
			// Statuses 0, 604, 605 and 603 count as usable. Anything else, including 601 or 602,
			// is returned as is.
			int returnValue = GetStatus();
			if ((returnValue == 0) || (returnValue == BXL_STS_MSRMODE)
					|| (returnValue == BXL_STS_ICMODE) || (returnValue == BXL_STS_POWEROVER)) {
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcOn_Printer status fail : " + returnValue);
				return returnValue;
			}

			// The model ID is stored in returnValue and is overwritten below by the write result.
			returnValue = GetPrinterModel();
			if (returnValue == SPP_R200) {
				// MsgType 1 marks the reply complete at 4 bytes. A reply longer than the first
				// chunk may be cut short at that point.
				MsgType = 1;
				recievedState = false;
				recvBytes = 0;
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

				// Up to 101 checks of 100 ms each. The loop body ends after the first completed
				// reply, whether it matched or not.
				for (int i = 0; i <= 100; i++) {
					if (recievedState == false) {
						SystemClock.sleep(100);
						continue;
					}

					// The second byte is compared unsigned, because 0x80 is negative as a Java
					// byte.
					if ((recvBuffer[0] == 0x02)
							&& ((recvBuffer[1] & 0xFF) == 0x80)) {
						// Only a zero status switches to IC mode. A nonzero status is still
						// returned, but the state is unchanged.
						if (recvBuffer[3] == (byte) 0x00) {
							m_lState = BXL_STS_ICMODE;
						}

						recvBytes = 0;
						// Returned unsigned. For example, a status byte of 0xFF gives 255.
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

				// no reply within the polling window: the link is torn down as for a bad reply
				if (recievedState == false) {
					connectState = false;
					recievedState = true;
					TextLog.log.o("BXLSERVICE","IcOn_Unable to read; close the socket and get out");
					if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
					if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate = true;SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
					return 403;
				}

				try {
					// The data count is the third reply byte minus 1. For example, 02 80 05 00
					// followed by four data bytes gives DataLength 4. A third byte of 0x80 or more
					// is negative as a Java byte, which makes DataLength negative and copies
					// nothing.
					DataLength[0] = recvBuffer[2] - 1;
					for (int counter = 0; counter < DataLength[0]; counter++) {
						IcData[counter] = recvBuffer[counter + 4];
					}

				} catch (Exception e) {
					TextLog.log.o("BXLSERVICE",e.toString());
					return 102;
				}
				// The status byte read above, not a BXL code.
				return returnValue;
			} else {
				return 103; // printer you using is not yet set commands
			}

		} else { // m_lState == BXL_STS_MSRMODE
			return 103;
		}
	}

	/**
	 * Powers off the IC card reader, only for model 2000 and only when MSR mode is not active. A
	 * 02 80 ?? status reply returns the status and, when it is 0, sets m_lState back to 600.
	 * Returns 403 for a short or malformed reply, and tears the link down only on timeout.
	 */
	public int IcOff() {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
				TextLog.log.o("BXLSERVICE","icOff");
		// The same gate as IcOn.
		if ((iMsrReadMode == MSR_NOTUSED) || (m_lState != BXL_STS_MSRMODE)) {
			returnValue[0] = GetStatus();
			if ((returnValue[0] == 0) || (returnValue[0] == BXL_STS_MSRMODE)
					|| (returnValue[0] == BXL_STS_ICMODE) || (returnValue[0] == BXL_STS_POWEROVER)) {
				returnValue[0] = 0;
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcOff_Printer status fail : " + returnValue[0]);
				return returnValue[0];
			}

			returnValue[0] = GetPrinterModel();
			if (returnValue[0] == SPP_R200) {

				returnValue[0] = 0;
				// MsgType 1 marks the reply complete at 4 bytes, the minimum accepted below.
				MsgType = 1;
				recievedState = false;
				recvBytes = 0;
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

				for (int i = 0; i <= 100; i++) {
					// recvBytes is checked as well, so a stale true flag with no bytes keeps the
					// loop waiting.
					if ((recievedState == false) || (recvBytes == 0)) {
						SystemClock.sleep(100);
						continue;
					}

					// A reply shorter than 4 bytes returns 403 without tearing down the link.
					if (recvBytes < 4) {
						recvBytes = 0;
						return 403;
					}

					// Both bytes are compared signed, so the second must be written as (byte)
					// 0x80.
					if ((recvBuffer[0] == 0x02) && (recvBuffer[1] == (byte) 0x80)) {
						if (recvBuffer[3] == (byte) 0x00) {
							m_lState = BXL_STS_NORMAL;
						}

						recvBytes = 0;
						// Returned signed, unlike IcOn. For example, a status byte of 0xFF comes
						// back as -1.
						return recvBuffer[3];
					}
					// A reply with the wrong frame returns 403 and leaves the link open.
					recvBytes = 0;
					return 403;
				}

				// Reached only after 101 polls without a reply. Only this path tears the link
				// down.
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

		} else { // m_lState == BXL_STS_MSRMODE
			return 103;
		}
	}

	/**
	 * Queries IC card status, only for model 2000 and only when MSR mode is not active. A reply 02
	 * 80 07 status followed by six data bytes copies those six bytes into IcData and returns the
	 * status byte unsigned. Any other reply, or none, tears the link down and returns 403.
	 */
	public int IcGetStatus(byte[] IcData) {
				TextLog.log.o("BXLSERVICE","IcGetStatus");
		// The same gate as IcOn, but without the GetStatus check: only a reconnect is attempted.
		if ((iMsrReadMode == MSR_NOTUSED) || (m_lState != BXL_STS_MSRMODE)) {
			if (connectState == false) {
				if (ReConnect() != 0) {
					if (m_lState == BXL_STS_MSRMODE) {
						recievedState = false;
						MsgType = 2;
					}
					TextLog.log.o("BXLSERVICE","MsrTrack3_Bluetooth reconnect fail");
					return 401;
				}

			}

			int Status = GetPrinterModel();
			if (Status == SPP_R200) {
				// MsgType 1 can mark the reply complete at 4 bytes, before the six data bytes that
				// are copied below have arrived.
				MsgType = 1;
				recievedState = false;
				recvBytes = 0;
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

				for (int i = 0; i <= 100; i++) {
					if (recievedState == false) {
						SystemClock.sleep(100);
						continue;
					}

					// The length byte must be exactly 7, which means a status byte plus 6 data
					// bytes.
					if ((recvBuffer[0] == 0x02)
							&& ((recvBuffer[1] & 0xFF) == 0x80)
							&& (recvBuffer[2] == 7)) {
						recvBytes = 0;
						try {
							// Copies recvBuffer[4] to recvBuffer[9]. IcData must hold at least 6
							// bytes, or the catch returns 102.
							for (int counter = 0; counter < (recvBuffer[2] - 1); counter++) {
								IcData[counter] = recvBuffer[counter + 4];
							}
						} catch (Exception e) {
							TextLog.log.o("BXLSERVICE",e.toString());
							return 102;
						}
						// Returned unsigned, as in IcOn.
						return recvBuffer[3] & 0xFF;
					}

					// A completed reply that doesn't match leaves the loop and gets the same
					// teardown as a timeout.
					recvBytes = 0;
					Status = 403;
					break;
				}

				// Both a bad reply and a timeout end here, so every failure in this method closes
				// the link.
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

				// a bad reply or none within the polling window
				return 403;
			} else {
				return 103; // printer you using is not yet set commands
			}
		} else { // m_lState == BXL_STS_MSRMODE
			return 103;
		}
	}

	/**
	 * Sends pSend unchanged and copies the first completed reply into pReceive. On input
	 * uiReceiveLength[0] is pReceive's capacity, and on output it is the reply length. Returns 0,
	 * 102 when the reply is larger than the capacity, 402, 403 after about 10 s without a reply,
	 * 201 for bad arguments, or 103 in MSR or IC mode.
	 */
	public int Directio(byte[] pSend, int uiLength, byte[] pReceive,
			int[] uiReceiveLength) {
		int[] Status = new int[1];
		Status[0] = 0;
				TextLog.log.o("BXLSERVICE","Directio");
		// Refused in both MSR and IC mode, because those modes reinterpret incoming bytes.
		if ((m_lState == BXL_STS_ICMODE) || (m_lState == BXL_STS_MSRMODE)) {
			return 103; // printer you using is not yet set commands
		}
		
		// uiLength is checked only for being nonzero. The whole pSend array is written regardless
		// of its value.
		if ((pSend == null) || (uiLength == 0) || (pReceive == null)
				|| (uiReceiveLength[0] == 0)) {
			return 201;
		}

		if (connectState == false) {
			Status[0] = ReConnect();
			if (Status[0] != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				
				TextLog.log.o("BXLSERVICE","GetPrinterName_Bluetooth reconnect fail");
				return 401;
			}
		}

		Status[0] = 0;
		// MsgType 0 marks the reply complete at its first chunk, so only the bytes that arrived
		// together are returned.
		MsgType = 0;
		recvBytes = 0;
		recievedState = false;

		// A null pSend has already been rejected, so write() sees a non-null array.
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

			// 101 checks of 100 ms each. A completed reply leaves the loop through the throw
			// below.
			for (int i = 0; i <= 100; i++) {
				if (recievedState == true) {

					// For example, a 3-byte reply with capacity 16 copies 3 bytes and sets
					// uiReceiveLength[0] to 3.
					if (recvBytes <= uiReceiveLength[0]) {
						for (int counter = 0; counter < recvBytes; counter++) {
							pReceive[counter] = recvBuffer[counter];
						}

						uiReceiveLength[0] = recvBytes;
						Status[0] = 0;
					} else {
						// A reply larger than the capacity returns 102 and copies nothing.
						// uiReceiveLength[0] keeps the caller's capacity.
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
				// Reached only when the loop runs out without a reply.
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
			// A NullPointerException anywhere in the exchange is reported as a write failure.
			e.printStackTrace();
			Status[0] = 402;
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}

		if ((Com_Mode == Com_WiFi_TCP) && (mKeepConnection == false)) {
			Disconnect(0);
		}
		return Status[0];
	}

	/**
	 * Sends an APDU to the IC card, only for model 2000 and only when MSR mode is not active. The
	 * command is IC_ApduHeader, a length byte, then the APDU. A reply starting 02 80 has its bytes
	 * from index 4 up to, but not including, the last byte copied into pReceive, and its fourth
	 * byte returned signed. Returns 201, 102, 103, 402, 403, or a failing GetStatus code.
	 */
	public int IcApdu(byte[] pApdu, int uiLength, byte[] pReceive,
			int[] uiReceiveLength) {
		int[] returnValue = new int[1];
		returnValue[0] = 0;
				TextLog.log.o("BXLSERVICE","IcApdu");
		// The same gate as IcOn.
		if ((iMsrReadMode == MSR_NOTUSED) || (m_lState != BXL_STS_MSRMODE)) {
			// Any invalid argument also sets the output length to 0, so the caller never reads a
			// stale count.
			if ((pApdu == null) || (uiLength == 0) || (pReceive == null)
					|| (uiReceiveLength[0] == 0)) {
				uiReceiveLength[0] = 0;
				return 201;
			}

			// The same usable statuses as IcOn: 0, 604, 605 and 603.
			returnValue[0] = GetStatus();
			if ((returnValue[0] == 0) || (returnValue[0] == BXL_STS_MSRMODE)
					|| (returnValue[0] == BXL_STS_ICMODE) || (returnValue[0] == BXL_STS_POWEROVER)) {
			} else {
				TextLog.log.o("BXLSERVICE",
						"IcApdu_Printer status fail : " + returnValue[0]);
				uiReceiveLength[0] = 0;
				return returnValue[0];
			}

			returnValue[0] = GetPrinterModel();
			if (returnValue[0] == SPP_R200) {
				// header, APDU length byte, APDU
				ByteBuffer buffer = ByteBuffer.allocate(IC_ApduHeader.length
						+ uiLength + 1);
				for (int counter = 0; counter < IC_ApduHeader.length; counter++) {
					buffer.array()[counter] = IC_ApduHeader[counter];
				}
				// The length is cast to a byte. For example, a 5-byte APDU gives 5, while 256
				// would wrap to 0.
				buffer.array()[IC_ApduHeader.length] = (byte) uiLength;

				// For example, a 5-byte APDU makes a 3+1+5 = 9-byte command.
				for (int counter = 0; counter < uiLength; counter++) {
					buffer.array()[IC_ApduHeader.length + 1 + counter] = pApdu[counter];
				}

				// Set before the write, so a reply that comes while write() pauses still counts.
				MsgType = 3;
				recievedState = false;
				recvBytes = 0;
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

				// Up to 101 checks of 100 ms each. Only a completed, non-empty reply is examined.
				for (int i = 0; i <= 100; i++) {
					if ((recievedState == false) || (recvBytes == 0)) {
						SystemClock.sleep(100);
						continue;
					}

					// The capacity is compared with the whole reply, header included, not with the
					// data count.
					if (recvBytes <= uiReceiveLength[0]) {
						if ((recvBuffer[0] == 0x02)
								&& (recvBuffer[1] == (byte) 0x80)) {
							// recvBytes-5 data bytes are copied, skipping the 4 header bytes and
							// the last byte. For example, a 9-byte reply yields 4 data bytes.
							for (int counter = 0; counter < (recvBytes - 5); counter++) {
								pReceive[counter] = recvBuffer[counter + 4];
							}

							uiReceiveLength[0] = recvBytes - 5;
							// Returned signed, like IcOff.
							return recvBuffer[3];
						} else {
							uiReceiveLength[0] = 0;
							return 403;
						}
					} else {
						// An oversized reply gives 102 and an output length of 0, and the link
						// stays open.
						recvBytes = 0;
						recievedState = true;
						uiReceiveLength[0] = 0;
						return 102;
					}
				}

				{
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

		} else { // m_lState == BXL_STS_MSRMODE
			uiReceiveLength[0] = 0;
			return 103;
		}
	}


	/**
	 * Sends a 4-byte name request and waits up to about 10 s for a reply framed 37 42 64 ... 00.
	 * The name is the bytes between the 3-byte header and the final zero, trimmed, so 37 42 64 'A'
	 * 'B' 00 gives "AB". Returns null on failure, and the link is torn down on a read failure.
	 */
	public String GetPrinterName() {
		String strPrinterName = null;
		TextLog.log.o("BXLSERVICE", "GetBluetoothPrinterName");
		// Set before the reconnect test, so even a failed call leaves MSR listening active.
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
				return strPrinterName;
			}
		}

		// Printer name request
		byte[] pCmdBuf = new byte[4];
		// The request bytes are built inline rather than taken from a static field.
		pCmdBuf[0] = (byte) 0x1F;
		pCmdBuf[1] = (byte) 0x1F;
		pCmdBuf[2] = (byte) 0x69;
		pCmdBuf[3] = (byte) 0x64;
		// MsgType 1 marks the reply complete at 4 bytes or more. The trailing-zero test below
		// decides whether that reply is usable.
		MsgType = 1;
		recvBytes = 0;
		recievedState = false;

		int lCom_Status = write(pCmdBuf);
		// A failed write does not return. The poll below then waits out its 100 rounds and repeats
		// the teardown.
		if (lCom_Status == 402) {
			connectState = false;
			TextLog.log.o("BXLSERVICE","GetBluetoothPrinterName_write_ERROR");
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

		// Stays 403 unless the loop finds a well-formed reply.
		lCom_Status = 403;
		int ResponseWaitTimes = 0;
		while (ResponseWaitTimes < 100) {
			// The reply starts with 37 42 64 and ends with 00
			if ((recievedState == true) && (recvBytes != 0)
					&& (recvBuffer[0] == 0x37) && (recvBuffer[1] == 0x42)
					&& (recvBuffer[2] == 0x64)
					&& (recvBuffer[recvBytes - 1] == 0x00)) {
				try {
					// new String(bytes, offset, length) decodes with the platform default charset.
					// The length recvBytes-4 drops the header and the final zero.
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

		// Also covers a reply that arrived but never ended with a zero byte.
		if (lCom_Status == 403) {
			TextLog.log.o("BXLSERVICE",
					"GetBluetoothPrinterName_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == BXL_STS_MSRMODE) {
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
	
	/**
	 * Configures the printer's Bluetooth settings, only while connected over Bluetooth. The
	 * command is the 3-byte prefix, '1' or '0' for authentication, '1' to '3' for ConnectionMode,
	 * the PIN bytes, CR, the name, CR. Returns 103 on other transports, 201 for a bad mode, 401,
	 * or write()'s result. No reply is awaited.
	 */
	public int SetBluetoothInterface(boolean IsAuthentication, int ConnectionMode,
			byte[] PINCode, String PrinterName) {
		byte [] pCmdBuf = { 0x1f, 0x1f, 0x70 };
		int lCom_Status = 0;

		TextLog.log.o("BXLSERVICE","SetBluetoothInterface");
		// A Bluetooth-only command. TCP and USB return 103 before the status check.
		if (Com_Mode != Com_BlueTooth) {
			return 103;
		}
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","SetBluetoothInterface fail : ");
			return StatusCheck;
		}

		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		// The size matches the bytes put below exactly. For example, PIN "1234" and name "P1" give
		// 3+2+4+1+2+1 = 13 bytes.
		ByteBuffer buf = ByteBuffer.allocate(pCmdBuf.length + 2
				+ PINCode.length + 1 + PrinterName.length() + 1);
		try {
			buf.put(pCmdBuf);
			// The two flag bytes are ASCII digits, not raw values.
			if (IsAuthentication) {
				buf.put((byte) 0x31);
			} else
				buf.put((byte) 0x30);

			// Only 1, 2 and 3 are accepted. Any other value throws to the catch, which returns
			// 201.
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
			// The PIN goes in as raw bytes. Its length is unchecked, because the buffer was sized
			// from it.
			buf.put(PINCode);
			buf.put((byte) '\r');
			// Each char is cast to a byte, keeping only its low 8 bits, so non-Latin-1 names are
			// altered.
			for (int i = 0; i < PrinterName.length(); ++i) {
				buf.put((byte) PrinterName.charAt(i));
			}
			buf.put((byte) '\r');

			// MsgType and the flag are set as for a query, but the method returns right after the
			// write without reading a reply.
			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			// The first return in the try returns this result. The one after the catch returns the
			// 201 for a bad mode.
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
	 * Identifies the printer once and caches the ID in PrinterModelID. The first call sends a
	 * model query (MsgType 3) and polls 100 times at 30 ms for a reply containing "SPP-" or
	 * "SRP-". It returns the ID, 103 for an unrecognised name (not cached, so the query repeats),
	 * StatusCheck, or a write or read error code.
	 */
	public int GetPrinterModel() {
		TextLog.log.o("BXLSERVICE","GetPrinterModel");
		// Many callers compare the result only against model IDs, so an error code from here
		// reaches them as "unsupported model".
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","GetPrinterModel fail : ");
			return StatusCheck;
		}

		// The model is queried only once and then cached
		if (PrinterModelID == 0) {
			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
			// The query bytes; GetModelName sends the same three bytes.
			byte[] pCmdBuf = { 0x1d, 0x49, 0x43 };
			String strModelName = null;
			// MsgType 3 marks a reply complete at 5 bytes. A longer name arriving in later chunks
			// is appended only if the first part had fewer than 5 bytes.
			MsgType = 3;
			recvBytes = 0;
			recievedState = false;
			
			// USB waits up to 100 for its response during this query and is set back to 0
			// afterwards.
			if (Com_Mode == Com_USB) {
				mUsbLauncher.setResponseWaitTime(100);
			} 

			// Any nonzero result counts as a failure here, and the error code is returned in place
			// of a model ID.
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
			// 100 polls of 30 ms each, about 3 s.
			while (ResponseWaitTimes < 100) {

				TextLog.log.o("jdoe : ","recievedState : "+recievedState+"   msgtype : "+MsgType+"  recvbyte : "+recvBytes);					
				// A completed reply without a model prefix does not end the loop, so it keeps
				// polling until the limit.
				if (recievedState == true) {
					try {
						// Decodes the whole 3074-byte buffer with the default charset, stale bytes
						// included. The newest reply always starts at index 0.
						strModelName = new String(recvBuffer);
						TextLog.log.o("BXLSERVICE","recvBuffer: "+ strModelName);
						// The prefixes may appear anywhere in the buffer, not only at the start of
						// the reply.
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
			// no reply at all within the polling window
			if (strModelName == null) lCom_Status = 403;

			// Restored on both success and failure, before the result is examined.
			if(Com_Mode == Com_USB){
				mUsbLauncher.setResponseWaitTime(0);
			}
			
			// A read failure clears the cache path's state and tears the link down, and the error
			// code is returned.
			if (lCom_Status != 0) {
				TextLog.log.o("BXLSERVICE","GetPrinterModel_Unable to read; close the socket and get out");
				connectState = false;
				recievedState = true;
				recvBytes = 0;
				if (m_lState == BXL_STS_MSRMODE) {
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
				// Order matters: the name ending in "II" is tested before its shorter prefix,
				// which would also match it.
				if (strModelName.indexOf("SPP-R200II") >= 0) {
					PrinterModelID = SPP_R200II;
				} else if (strModelName.indexOf("SPP-R200") >= 0
						|| strModelName.indexOf("EM 220") >= 0) {
					PrinterModelID = SPP_R200;
				} else if (strModelName.indexOf("SPP-R300") >= 0) {
					PrinterModelID = SPP_R300;
				} else if (strModelName.indexOf("SRP-F310") >= 0) {
					PrinterModelID = SRP_F310;
				} else if (strModelName.indexOf("SRP-F312") >= 0) {
					PrinterModelID = SRP_F312;
				} else if (strModelName.indexOf("SRP-350") >= 0
						|| strModelName.indexOf("T-3") >= 0
						|| strModelName.indexOf("SRP-330") >= 0) {
					PrinterModelID = SRP_350;
				} else if (strModelName.indexOf("SRP-352") >= 0) {
					PrinterModelID = SRP_352;
				} else if (strModelName.indexOf("SPP-R400") >= 0) { 
					PrinterModelID = SPP_R400;
				} else {
					// An unrecognised name returns 103 and leaves PrinterModelID at 0, so every
					// later call sends the query again.
					return 103;
				}
			} catch (NullPointerException npe) {
				// Reachable only if strModelName were null. The cache stays 0 and 0 is returned.
				npe.printStackTrace();
				TextLog.log.o("BXLSERVICE",npe.toString());
				PrinterModelID = 0;
			}
		}

		return PrinterModelID;
	}
	
	/**
	 * Sends the model query and returns the whole receive buffer as a trimmed string as soon as
	 * any reply completes, without checking its content. Returns null when StatusCheck is set,
	 * when reconnecting fails, or when the write or read fails.
	 */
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
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return strModelName;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		// The same query bytes as GetPrinterModel. The cached PrinterModelID is neither read nor
		// updated here.
		byte[] pCmdBuf = { 0x1d, 0x49, 0x43 };
		int lCom_Status = -1;
		int ResponseWaitTimes = 0;

		MsgType = 3;
		recvBytes = 0;
		recievedState = false;
		
		if (Com_Mode == Com_USB) {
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

		// Unlike GetPrinterModel, the first completed reply ends the loop, whatever its content.
		while (ResponseWaitTimes < 100) {

			if (recievedState == true) {
				try {
					// trim() removes every char up to U+0020 at both ends, including the zero
					// bytes left in the unused tail of recvBuffer.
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
		// no reply at all within the polling window
		if (strModelName == null) lCom_Status = 403;

		
		if(Com_Mode == Com_USB){
			mUsbLauncher.setResponseWaitTime(0);
		}
		
		// A write failure has already returned, so only the null-name case reaches this block.
		if (lCom_Status != 0) {
			TextLog.log.o("BXLSERVICE","GetModelName_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == BXL_STS_MSRMODE) {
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
			// Returns null rather than the partial string.
			return null;
		}

		return strModelName;
	}

	/**
	 * Direction values that SelectPrintDirection sends as its third byte. That method does not
	 * range-check them.
	 */
	public static final int BXL_PD_LEFT_TO_RIGHT = 0;
	public static final int BXL_PD_BOTTOM_TO_TOP = 1;
	public static final int BXL_PD_RIGHT_TO_LEFT = 2;
	public static final int BXL_PD_TOP_TO_BOTTM = 3;

	/**
	 * Prints a stored image by index 1 to 255 with a 4-byte command whose last byte stays 0.
	 * Returns StatusCheck, 401, 201 for an index outside 1 to 255, 402, or 0. No reply is awaited,
	 * although MsgType and the flag are set as for a query.
	 */
	public int PrintFsNvImage(int ImageIndex) {
		TextLog.log.o("BXLSERVICE","PrintFsNvImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintFsNvImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		int lCom_Status = 0;

		try {
			// Invalid indexes throw to the catch with 201 set, and the TCP disconnect still runs.
			if ((ImageIndex) < 1 || (ImageIndex) > 255) {
				lCom_Status = 201;
				throw new Exception();
			}

			// These query settings are left in place, so a later unrelated byte would be assembled
			// under MsgType 1.
			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			// The fourth byte stays 0 from allocation.
			byte[] pCmdBuf = new byte[4];
			pCmdBuf[0] = 0x1C;
			pCmdBuf[1] = 0x70;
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
				lCom_Status = result;
				throw new Exception();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			Disconnect(0);
		}

		return lCom_Status;

	}
	
	/**
	 * Prints one stored image. Model 2000 gets a 9-byte command with the raw index byte. Models
	 * 3000, 3100, 3120, 2002, 3500, 3520 and 4000 get an 11-byte command with the index as two
	 * ASCII digits. Returns 103 for other models, 402, or 0.
	 */
	public int PrintNVImage(int ImageIndex) {
		TextLog.log.o("BXLSERVICE","PrintNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintNVImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		byte[] pCmdBuf = null;
		int nCmdBufLen = 0;
		int lCom_Status = 0;

		try {
			// The model is fetched inside the try, so an error code from GetPrinterModel lands in
			// the default case as 103.
			switch (GetPrinterModel()) {
			// Model 2000 takes the index as one raw byte.
			case SPP_R200:
				nCmdBufLen = 9;
				pCmdBuf = new byte[nCmdBufLen];
				pCmdBuf[0] = 0x08;
				pCmdBuf[1] = 0x5E;
				pCmdBuf[2] = 0x4C;
				pCmdBuf[3] = 0x04;
				pCmdBuf[4] = 0x00;
				pCmdBuf[5] = 0x45;

				// The byte cast keeps the low 8 bits. For example, an index of 300 is sent as 44.
				pCmdBuf[6] = (byte) (ImageIndex);

				pCmdBuf[7] = (byte) 1;
				pCmdBuf[8] = (byte) 1;

				break;
			// These models take the index as two ASCII digits. For example, 7 becomes '0','7' and
			// 42 becomes '4','2'. An index of 100 or more makes the first byte pass '9', so 123
			// becomes 0x3C,'3'.
			case SPP_R300:
			case SRP_F310:
			case SRP_F312:
			case SPP_R200II:
			case SRP_350:
			case SRP_352:
			case SPP_R400:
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
			// Unknown models return 103 and send nothing.
			default:
				lCom_Status = 103;
				throw new Exception();
			}

			// Query state is set even though no reply is awaited.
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
				lCom_Status = result;
				throw new Exception();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE",e.toString());
		}
		
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			Disconnect(0);
		}

		return lCom_Status;
	}

	/**
	 * Prints every stored image. Model 2000 gets 78 commands with indexes 0 to 77. The other
	 * supported models first fetch the stored keys with GetNVImageAddressList and get one command
	 * per key. Returns 103, a list-fetch error, or the last write result.
	 */
	public int PrintAllNVImage() {
		TextLog.log.o("BXLSERVICE","PrintAllNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","PrintAllNVImage fail : ");
			return StatusCheck;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		byte[] pCmdBuf = null;
		int nCmdBufLen = 0;
		int lCom_Status = 0;
		int nImageNumber = 0;

		try {
			// Fetched once and reused in the per-image switch below.
			int printerModel = GetPrinterModel();
			switch (printerModel) {
			case SPP_R200:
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
				// A fixed count: indexes 0 to 77 are requested whether or not an image is stored
				// under them.
				nImageNumber = 78;
				break;
			case SPP_R300:
			case SRP_F310:
			case SRP_F312:
			case SPP_R200II:
			case SRP_350:
			case SRP_352:
			case SPP_R400:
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
				// Refreshes NVImageAddressList from the printer. A nonzero result ends the method
				// with that code.
				lCom_Status = GetNVImageAddressList();
				if (lCom_Status != 0) {
					throw new Exception();
				}
				// An empty list sends no print commands and returns 0.
				nImageNumber = NVImageAddressList.size();
				break;
			default:
				lCom_Status = 103;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			// The same command array is reused, and only the index bytes change between
			// iterations.
			for (int nImageCount = 0; nImageCount < nImageNumber; ++nImageCount) {
				switch (printerModel) {
				case SPP_R200:
					pCmdBuf[6] = (byte) nImageCount;
					break;
				case SPP_R300:
				case SRP_F310:
				case SRP_F312:
				case SPP_R200II:
				case SRP_350:
				case SRP_352:
				case SPP_R400:
					// Each key's two bytes are copied directly into the command.
					pCmdBuf[7] = NVImageAddressList.get(nImageCount)
							.get(0);
					pCmdBuf[8] = NVImageAddressList.get(nImageCount)
							.get(1);
					break;
				}
				
				// A failed write tears the link down, but the loop goes on. Later writes then
				// return 402 at once, and the last result is returned.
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
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			Disconnect(0);
		}
		// The last write's result, 0 when the list was empty, or the error code set before a
		// throw.
		return lCom_Status;
	}

	/**
	 * Deletes one stored image by index on models other than 2000, sending the index as two ASCII
	 * digits (Index 5 becomes '0','5'). Returns StatusCheck, 401, 103 for model 2000, or the write
	 * result.
	 */
	public int RemoveNVImage(int Index) {
		TextLog.log.o("BXLSERVICE","RemoveNVImage");
		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE","RemoveNVImage fail : ");
			return StatusCheck;
		}
		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		if (connectState == false) {
			int ret = ReConnect();
			if (ret != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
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

			// Only model 2000 is excluded. Unrecognised models, and the error codes
			// GetPrinterModel can return, go ahead and send the command.
			if (GetPrinterModel() == SPP_R200) {
				lCom_Status = 103;
				throw new Exception();
			}

			MsgType = 1;
			recvBytes = 0;
			recievedState = false;

			// A 9-byte command. The length field (4, 0) counts the four bytes after it.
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

			// Any nonzero result tears down the link.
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
		if(Com_Mode == Com_WiFi_TCP && !mKeepConnection){
			Disconnect(0);
		}
		return lCom_Status;

	}

	/**
	 * Returns StatusCheck when it is nonzero and 401 when reconnecting fails. Past those checks it
	 * returns 0, 103 for an unsupported model or the write's error.
	 */
	public int RemoveAllNVImage() {

		// The command differs between model 2000 and the seven other IDs. No reply is awaited.
		TextLog.log.o("BXLSERVICE", "RemoveAllNVImage");

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"RemoveAllNVImage fail : ");
			return StatusCheck;
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		int nResult = 0;

		try {
			// Looked up inside the try. An error code from it becomes 103 through the else branch.
			int nPrinterModel = GetPrinterModel();

			byte[] buffer = null;
			// The two command forms for the same operation, one per model family.
			if (nPrinterModel == SPP_R200) {
				buffer = new byte[] { (byte) 0x08, (byte) 0x5e, (byte) 0x4c,
						(byte) 0x01, (byte) 0x00, (byte) 0x41 };
			} else if (nPrinterModel == SPP_R300
					|| nPrinterModel == SRP_F310
					|| nPrinterModel == SRP_F312
					|| nPrinterModel == SPP_R200II
					|| nPrinterModel == SRP_350
					|| nPrinterModel == SRP_352
					|| nPrinterModel == SPP_R400) {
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
			// Query state is set even though the method returns right after the write.
			nResult = this.write(buffer);

			if (nResult == 402) {
				connectState = false;
				TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_write_ERROR");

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
				TextLog.log.o("BXLSERVICE", "RemoveAllNVImage_Unable to write; closed the socket and get out");
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == Com_WiFi_TCP) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

	/**
	 * Private query for free image memory, only for models 3000, 2002 and 4000 (null for others).
	 * It parses a reply starting '7','1' and ending in a zero byte, appending each digit byte
	 * minus '0' as a number. For example, 37 31 '1' '2' '8' 00 gives "128". On a read failure it
	 * tears down the link and returns an empty string.
	 */
	private String GetUnusedNVImageCapacity() {

		TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity");

		// The model is fetched before the StatusCheck test here, the opposite order from most
		// methods.
		int nPrinterModel = GetPrinterModel();

		// Other models return null before anything is sent.
		if (!((nPrinterModel == SPP_R300) || (nPrinterModel == SPP_R200II) || (nPrinterModel == SPP_R400))) {
			return null;
		}

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"GetUnusedNVImageCapacity fail : ");
			return null;
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		// MsgType 1 marks the reply complete at 4 bytes, but the parser below also needs the
		// trailing zero.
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

		// Stays 403 unless a well-formed reply arrives.
		nResult = 403;
		StringBuffer nvFlashSize = new StringBuffer();

		// 100 checks of 100 ms each.
		for (int i = 0; i < 100; i++) {
			if (recievedState) {
				// Reads recvBuffer2, the raw buffer of the last chunk, so the whole reply must
				// arrive in one read.
				if ((recvBytes != 0) && (recvBuffer2[0] == '7') && (recvBuffer2[1] == '1')) {
					// The last byte must be zero. Bytes 2 to recvBytes-2 are the digits.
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

		// On failure the StringBuffer is still empty, and "" is returned.
		if (nResult != 0) {
			TextLog.log.o("BXLSERVICE", "GetUnusedNVImageCapacity_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == BXL_STS_MSRMODE) {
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

		// Returns a string even on failure. A caller can tell failure only by its being empty.
		return nvFlashSize.toString();

	}

	/**
	 * Private query that fills NVImageAddressList with the printer's stored image keys. A reply 37
	 * 72 40 followed by byte pairs up to a zero byte becomes one two-byte ByteBuffer per pair. For
	 * example, 37 72 40 '0' '1' '0' '5' 00 gives the keys "01" and "05". The reply is then
	 * acknowledged with 0x06. Returns 0, StatusCheck, the write error, or 403.
	 */
	private int GetNVImageAddressList() {

		TextLog.log.o("BXLSERVICE", "GetNVImageAddressList");

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE",
					"GetNVImageAddressList fail : ");
			return StatusCheck;
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		// MsgType 1 marks the reply complete at 4 bytes, so the list may be parsed from the first
		// chunk only.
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

		// Stays 403 unless the reply header is found.
		nResult = 403;
		try {
			// Created once and reused. clear() below empties it before each parse.
			if (NVImageAddressList == null) {
				NVImageAddressList = new ArrayList<ByteBuffer>();
			}

			// 100 checks of 100 ms each.
			for (int i = 0; i < 100; i++) {
				if (recievedState) {
					// Compared as ASCII characters: '7', 'r', '@'.
					if ((recvBuffer[0] == '7') && (recvBuffer[1] == 'r')
							&& (recvBuffer[2] == '@')) {
						NVImageAddressList.clear();
						// Pairs are read until a zero byte at a pair's start. A zero as the second
						// byte of a pair is kept inside a key.
						int cnt = 3;
						while (recvBuffer[cnt] != 0) {
							byte[] key = new byte[] { recvBuffer[cnt++],
									recvBuffer[cnt++] };
							NVImageAddressList.add(ByteBuffer.wrap(key));
						}

						// Single acknowledgement byte sent after parsing.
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

						// The list parsed above is kept, and 0 is returned from here.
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

		// A timeout or an exception during parsing tears down the link.
		if (nResult != 0) {
			TextLog.log.o("BXLSERVICE", "GetNVImageAddressList_Unable to read; close the socket and get out");
			connectState = false;
			recievedState = true;
			recvBytes = 0;
			if (m_lState == BXL_STS_MSRMODE) {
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
	 * Converts each image file and writes it to the printer. Returns 0, a status code, the code set
	 * where the job stopped, or, for an unexpected exception, the code chosen by the catch blocks at
	 * the end.
	 */
	public int DownloadNVImage(String[] sPaths, byte[] keyCodes) {

		// Stores bitmaps in printer memory. It checks status, connection and model, converts every
		// file before sending anything, then writes each image in packets with a 3 s pause after
		// each. Model 2000 gets one size-prefixed batch. Other models get one command per image,
		// keyed by keyCodes. Returns 0 or the code set where it stopped, as the javadoc lists.
		for (int i = 0; i < sPaths.length; i++) {
			TextLog.log.o("BXLSERVICE", "DownloadNVImage " + sPaths[i]);
		}
		TextLog.log.o("BXLSERVICE", "DownloadNVImage_ExternalStorageDirectory "
						+ Environment.getExternalStorageDirectory().getAbsolutePath());

		TextLog.log.o("BXLSERVICE", "DownloadNVImage_ExternalStorageState "
						+ Environment.getExternalStorageState());

		int nResult = 0;

		try {

			// GetStatus runs before the StatusCheck test. Its failure code is carried to the
			// return value through the catch.
			nResult = GetStatus();

			// The same usable statuses as the IC methods: 0, 604, 605 and 603.
			if ((nResult != 0) && (nResult != BXL_STS_MSRMODE)
					&& (nResult != BXL_STS_ICMODE)
					&& (nResult != BXL_STS_POWEROVER)) {

				TextLog.log.o("BXLSERVICE",
						"DownloadNVImage_Printer status fail : " + nResult);

				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				throw new Exception();
			}

			// Returns directly and skips the TCP disconnect at the end of the method.
			if (StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE", "Printer status fail : ");

				return StatusCheck;
			}

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}

			// The reconnect comes after GetStatus, which has already reconnected if needed.
			if (!connectState) {
				if (ReConnect() != 0) {
					if (m_lState == BXL_STS_MSRMODE) {
						recievedState = false;
						MsgType = 2;
					}

					TextLog.log.o("BXLSERVICE", "GetPrinterName_Bluetooth reconnect fail");
					nResult = 401;
					throw new Exception();
				}
			}

			ByteBuffer[] bitmapBuffer = null;

			// Model 2000 gets one buffer per path. The other models get one buffer per key.
			int nPrinterModel = GetPrinterModel();
			// For model 2000 keyCodes is not read, so it may be null.
			if (nPrinterModel == SPP_R200) {
				bitmapBuffer = new ByteBuffer[sPaths.length];
			} else if ((nPrinterModel == SPP_R300) || (nPrinterModel == SRP_F310)
					|| (nPrinterModel == SRP_F312) || (nPrinterModel == SPP_R200II)
					|| (nPrinterModel == SRP_350) || (nPrinterModel == SRP_352)
					|| (nPrinterModel == SPP_R400)) {
				// The loop below runs keyCodes.length times and reads sPaths[i], so sPaths needs
				// at least as many entries as keyCodes.
				bitmapBuffer = new ByteBuffer[keyCodes.length];

				// A fetch failure throws with its code already in nResult.
				nResult = GetNVImageAddressList();
				if (nResult != 0) {
					throw new Exception();
				} else {
					if (NVImageAddressList.size() > 0) {
						for (int i = 0; i < keyCodes.length; i++) {
							// Each key is compared with every stored entry, in the same two-digit
							// form the header uses.
							for (ByteBuffer buff : NVImageAddressList) {
								if ((buff.get(0) == (keyCodes[i] / 10 + '0'))
										&& (buff.get(1) == (keyCodes[i] % 10 + '0'))) {
									nResult = 201;
									throw new Exception();
								}
							}
						}
					}
				}
			} else {
				nResult = 103;
				throw new Exception();
			}

			// Running total of converted bytes across all images, used for the 262144-byte cap
			// below.
			int nSizeIndex = 0;
			// Every image is converted before any data is sent, so a bad file stops the job before
			// the printer is touched.
			for (int i = 0; i < bitmapBuffer.length; i++) {
				BitmapFactory.Options option = new BitmapFactory.Options();

				option.inJustDecodeBounds = false;
				option.inSampleSize = 1;
				option.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bitmap = null;

				// Decoded at full size in 16-bit colour. A null result means the file is missing
				// or can't be decoded, and gives 201.
				bitmap = BitmapFactory.decodeFile(sPaths[i], option);

				if (bitmap == null) {
					TextLog.log.o("BXLSERVICE", sPaths[i] + " does not exist_DownloadNVImage");
					nResult = 201;
					throw new Exception();
				}

				// Wider images are scaled down to the model's maximum. Narrower ones keep their
				// own width.
				int nWidth = bitmap.getWidth();
				int tempWidth = SPP_R200_MAX_WIDTH;

				if (nPrinterModel == SPP_R300) {
					tempWidth = SPP_R300_MAX_WIDTH;
				} else if (nPrinterModel == SRP_F310) {
					tempWidth = SRP_F310_MAX_WIDTH;
				} else if (nPrinterModel == SRP_F312) {
					tempWidth = SRP_F312_MAX_WIDTH;
				} else if (nPrinterModel == SRP_350) {
					tempWidth = SRP_350_MAX_WIDTH;
				} else if (nPrinterModel == SRP_352) {
					tempWidth = SRP_352_MAX_WIDTH;
				} else if (nPrinterModel == SPP_R400) {
					tempWidth = SPP_R400_MAX_WIDTH;
				}

				// For example, an 800-pixel image on a 576-dot model is converted at 576 dots.
				if (nWidth > tempWidth) {
					nWidth = tempWidth;
				}

				// The conversion level is fixed at 50 for downloads.
				byte[] temp = BxlBitmap.bitmap2printerData(bitmap, nWidth,
						50);

				// Rows after scaling. It goes into the image header as two bytes.
				int nHeight = BxlBitmap.getBitmapHeight(bitmap, nWidth);
				bitmap.recycle();
				bitmap = null;

				// The converted data size. It goes into the length fields and the running total.
				int t_BitmapBufferSize = temp.length;
				nSizeIndex += t_BitmapBufferSize;

				// 262144 bytes (256 KiB) of converted data across all images. Going over gives 107
				// before anything is sent.
				if (nSizeIndex > 262144) {
					nResult = 107;
					throw new Exception();
				}

				int index = 0;
				byte[] bitmapBuffer2 = null;

				// The header layout depends on the model family. Only the header lengths (6 and
				// 16) differ in the buffer size.
				if (nPrinterModel == SPP_R200) {

					// Header: 0x01, width low and high, height low and high, '1', followed by the
					// data. Width is in dots.
					bitmapBuffer[i] = ByteBuffer.allocate(temp.length + 6);
					bitmapBuffer2 = bitmapBuffer[i].array();

					bitmapBuffer2[index++] = (byte) 0x01;
					bitmapBuffer2[index++] = (byte) (nWidth % 256);
					bitmapBuffer2[index++] = (byte) (nWidth / 256);
					bitmapBuffer2[index++] = (byte) (nHeight % 256);
					bitmapBuffer2[index++] = (byte) (nHeight / 256);
					bitmapBuffer2[index++] = (byte) ('1');

				} else if ((nPrinterModel == SPP_R300)
							|| (nPrinterModel == SRP_F310)
							|| (nPrinterModel == SRP_F312)
							|| (nPrinterModel == SPP_R200II)
							|| (nPrinterModel == SRP_350)
							|| (nPrinterModel == SRP_352)
							|| (nPrinterModel == SPP_R400)) {

					// A 16-byte header: command bytes, a length field, '0' 'C' '0', two ASCII key
					// digits, then the same 6-byte image header as model 2000.
					bitmapBuffer[i] = ByteBuffer.allocate(temp.length + 16);
					bitmapBuffer2 = bitmapBuffer[i].array();

					bitmapBuffer2[index++] = (byte) 0x1d;
					bitmapBuffer2[index++] = (byte) 0x28;
					bitmapBuffer2[index++] = (byte) 0x4c;
					// The length field is the data size minus 5. For example, 4800 bytes give
					// 4795, sent as 0xBB and 0x12.
					bitmapBuffer2[index++] = (byte) ((t_BitmapBufferSize - 5) % 256);
					bitmapBuffer2[index++] = (byte) ((t_BitmapBufferSize - 5) / 256);
					bitmapBuffer2[index++] = (byte) '0';
					bitmapBuffer2[index++] = (byte) 'C';
					bitmapBuffer2[index++] = (byte) '0';
					// The key goes in as two ASCII digits. For example, key 7 becomes '0','7', the
					// same form the duplicate check above compares against.
					bitmapBuffer2[index++] = (byte) (keyCodes[i] / 10 + '0');
					bitmapBuffer2[index++] = (byte) (keyCodes[i] % 10 + '0');
					bitmapBuffer2[index++] = (byte) 0x01;
					bitmapBuffer2[index++] = (byte) (nWidth % 256);
					bitmapBuffer2[index++] = (byte) (nWidth / 256);
					bitmapBuffer2[index++] = (byte) (nHeight % 256);
					bitmapBuffer2[index++] = (byte) (nHeight / 256);
					bitmapBuffer2[index++] = (byte) '1';
				}

				// The data follows the header at offset index, which is 6 or 16.
				for (int j = 0; j < t_BitmapBufferSize; j++) {
					bitmapBuffer2[index + j] = temp[j];
				}
			}

			// Model 2000 gets a single 9-byte prefix, with the total size and image count, before
			// the image buffers.
			if (nPrinterModel == SPP_R200) {
				byte[] buffer = new byte[9];
				buffer[0] = (byte) 0x08;
				buffer[1] = (byte) 0x5e;
				buffer[2] = (byte) 0x37;

				buffer[7] = (byte) 0x43;
				buffer[8] = (byte) bitmapBuffer.length;

				// The total sent in the prefix includes 2 extra bytes on top of the converted
				// data.
				nSizeIndex += 2;

				// Splits the size into bytes 3 to 6. For example, 70000 gives byte 5 = 1 (70000 /
				// 65536), byte 6 = 0, and 4464 for the rest, sent as byte 3 = 112 and byte 4 = 17.
				int temp = nSizeIndex % 0x1000000;
				buffer[5] = (byte) (temp / 0x10000);
				buffer[6] = (byte) (nSizeIndex / 0x1000000);
				temp = temp % 0x10000;
				buffer[3] = (byte) (temp % 256);
				buffer[4] = (byte) (temp / 256);

				// A failed prefix write tears down the link and throws. nResult holds the error
				// code for the return.
				nResult = this.write(buffer);
				if (nResult != 0) {
					recievedState = true;
					if (m_lState == BXL_STS_MSRMODE) {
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

			// Images are sent in array order. Each ByteBuffer's position moves forward as packets
			// are read from it.
			for (int i = 0; i < bitmapBuffer.length; i++) {
				int nReadIndex = 0;

				// Packet size is 16384 bytes for USB and 4096 for the other transports. write()
				// may split each packet again.
				final int MAX_PACKET_SIZE = (Com_Mode == Com_USB) ? 16384 : 4096;
				int nBufferSize = 0;
				byte[] temp = null;

				// The full buffer size includes the header.
				int totalLength = bitmapBuffer[i].capacity();
				while ((nResult == 0) && (nReadIndex < totalLength)) {

					// For example, a 10000-byte image over Bluetooth goes out as 4096, 4096 and
					// 1808 bytes.
					if ((totalLength - nReadIndex) > MAX_PACKET_SIZE) {
						nBufferSize = MAX_PACKET_SIZE;
						temp = new byte[nBufferSize];
					} else {
						nBufferSize = (totalLength - nReadIndex);
						temp = new byte[nBufferSize];
					}

					// get() reads from the current position and advances it, so each packet
					// continues where the last one ended.
					bitmapBuffer[i].get(temp, 0, temp.length);

					nReadIndex += temp.length;

					// The while condition stops this image at the first nonzero result. Later
					// images then skip their loop, but each still pauses 3 s.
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

				// A fixed 3 s pause after every image, including the last one and images skipped
				// after a failure.
				SystemClock.sleep(3000);
			}

		} catch (IllegalArgumentException e) {
			// Exception types map to codes. For example, a negative size passed to allocate gives
			// 201.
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
			// Explicit throws keep the code already set in nResult. An unexpected exception with
			// nResult still 0 becomes 501.
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
			// nResult may still hold 0 from a successful GetStatus when the throw is unexpected,
			// which is why this case becomes 501.
			if (nResult == 0) {
				nResult = 501;
			}

		}

		// Not reached for the early StatusCheck return, which exits from inside the try.
		if (Com_Mode == Com_WiFi_TCP) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

	/**
	 * Sends the page-mode command and, on success, sets mIsPageMode. That flag makes
	 * MakeSecurityCode emit nothing, and allows SetPrintArea, SelectPrintDirection and
	 * SetAbsoluteVirticalPrintPosition. Returns StatusCheck, 401, or the write result.
	 */
	public int SelectPageMode() {

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE", "SelectPageMode status fail : ");
			return StatusCheck;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}

		int nResult = 0;

		try {
			// A two-byte command. No reply is awaited.
			byte[] buffer = new byte[] { 0x1b, 0x4c };

			nResult = this.write(buffer);
			// The flag changes only on a successful write, so a failed send leaves the previous
			// mode recorded.
			if (nResult == 0) {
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

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == Com_WiFi_TCP) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}

	/**
	 * Sends the standard-mode command and clears mIsPageMode on success, which turns the page-mode
	 * setters back into 103 and makes MakeSecurityCode produce bytes again.
	 */
	public int SelectStandardMode() {

		if (StatusCheck != 0) {
			TextLog.log.o("BXLSERVICE", "SelectStandardMode status fail : ");
			return StatusCheck;
		}

		if (!connectState) {
			if (ReConnect() != 0) {
				if (m_lState == BXL_STS_MSRMODE) {
					recievedState = false;
					MsgType = 2;
				}
				return 401;
			}
		}

		if (m_lState == BXL_STS_MSRMODE) {
			recievedState = false;
			MsgType = 2;
		}
		
		int nResult = 0;

		try {
			// A two-byte command. No reply is awaited.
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

			if (m_lState == BXL_STS_MSRMODE) {
				recievedState = false;
				MsgType = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			TextLog.log.o("BXLSERVICE", e.toString());
		}

		if (Com_Mode == Com_WiFi_TCP) {
			if (mKeepConnection == false) {
				Disconnect(0);
			}
		}

		return nResult;
	}


    /**
     * Page mode only (103 otherwise). Sends a 10-byte command with four 16-bit values, each split
     * into low then high byte. For example, a width of 384 is sent as 0x80, 0x01. Values above
     * 65535 lose their upper bits in the byte casts.
     */
    public int SetPrintArea(int horizontalStartingPosition, int verticalStartingPosition, int horizontalWidth, int verticalWidth) {

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SetPrintArea status fail : ");
            return StatusCheck;
        }

        // The flag only records a successful SelectPageMode or SelectStandardMode call. The
        // printer's actual mode is not queried.
        if (!mIsPageMode) {
            return 103;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType = 2;
        }
        int returnValue = 0;
        try {
            // Exactly 10 bytes: two command bytes and four 2-byte values.
            ByteBuffer out_msg = ByteBuffer.allocate(10);
            out_msg.put((byte) 0x1b);
            out_msg.put((byte) 0x57);
            // Low byte first, then high byte, for each value.
            out_msg.put((byte) (horizontalStartingPosition % 256));
            out_msg.put((byte) (horizontalStartingPosition / 256));
            out_msg.put((byte) (verticalStartingPosition % 256));
            out_msg.put((byte) (verticalStartingPosition / 256));
            out_msg.put((byte) (horizontalWidth % 256));
            out_msg.put((byte) (horizontalWidth / 256));
            out_msg.put((byte) (verticalWidth % 256));
            out_msg.put((byte) (verticalWidth / 256));
            returnValue = write(out_msg.array());
            if (returnValue == 402) {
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
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }

    /**
     * Page mode only (103 otherwise). Sends printDirection as the third byte without a range
     * check. BXL_PD_* values 0 to 3 are the named choices.
     */
    public int SelectPrintDirection(int printDirection) {

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SelectPrintDirection_Printer status fail : ");
            return StatusCheck;
        }

        // Checked before the reconnect, so outside page mode no connection is attempted.
        if (!mIsPageMode) {
            return 103;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType = 2;
        }
        int returnValue = 0;
        try {
            ByteBuffer out_msg = ByteBuffer.allocate(3);
            out_msg.put((byte) 0x1b);
            out_msg.put((byte) 0x54);
            // The byte cast keeps the low 8 bits of any value passed.
            out_msg.put((byte) printDirection);
            returnValue = write(out_msg.array());
            if (returnValue == 402) {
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
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    /**
     * Page mode only (103 otherwise). Sends a 4-byte command with position as a 16-bit
     * little-endian value. For example, 300 is sent as 0x2C, 0x01.
     */
    public int SetAbsoluteVirticalPrintPosition(int position) {

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SetAbsoluteVirticalPrintPosition_Printer status fail : ");
            return StatusCheck;
        }

        if (!mIsPageMode) {
            return 103;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType = 2;
        }

        int returnValue = 0;
        try {
            ByteBuffer out_msg = ByteBuffer.allocate(4);
            out_msg.put((byte) 0x1d);
            out_msg.put((byte) 0x24);
            // Low byte then high byte. A negative position produces negative low and high bytes
            // after the remainder and division.
            out_msg.put((byte) (position % 256));
            out_msg.put((byte) (position / 256));
            returnValue = write(out_msg.array());
            if (returnValue == 402) {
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
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    /**
     * Helper that reads and writes printer configuration through the address in reAddr.
     */
    private ConfigurationTool mConfigurationTool = new ConfigurationTool();

    /**
     * For models 3000, 3100, 3120, 2002 and 4000, runs the configuration tool against reAddr in
     * read mode, waits 1 s, and stores the system name and SSID in Configurations[0] and
     * Configurations[1]. Returns the tool's result, 403 when its getters fail, or 103 for other
     * models.
     */
    public int GetConfiguration(String[] Configurations) {
        int printerModelID = GetPrinterModel();
        // Uses the cached model, so the printer is queried only if the model is not yet known.
        if (printerModelID == SPP_R300 || printerModelID == SRP_F310 || printerModelID == SRP_F312 || printerModelID == SPP_R200II || printerModelID == SPP_R400) {
            // reAddr is the TCP address from the last successful Wi-Fi connect, and it is passed
            // even when the current link is Bluetooth.
            int returnValue = mConfigurationTool.start(reAddr, true, null);
            try {
                // The getters are read after this fixed 1 s pause.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            try {
                // Configurations must hold at least two entries.
                Configurations[0] = mConfigurationTool.getSystemName();
                Configurations[1] = mConfigurationTool.getSsid();
            } catch (NullPointerException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
                return 403;
            }
            return returnValue;
        } else
            return 103;
    }

    /**
     * For the same five models, runs the configuration tool against reAddr in write mode with the
     * caller's array and returns its result after a 1 s pause. Returns 103 for other models.
     */
    public int SetConfiguration(String[] Configurations) {
        int printerModelID = GetPrinterModel();

        if (printerModelID == SPP_R300 || printerModelID == SRP_F310 || printerModelID == SRP_F312 || printerModelID == SPP_R200II || printerModelID == SPP_R400) {
            // The array is handed to the tool as is, and its expected layout is decided by
            // ConfigurationTool.
            int returnValue = mConfigurationTool.start(reAddr, false, Configurations);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            return returnValue;
        } else
            return 103;
    }

    /**
     * Returns the literal version string, the same text as SDK_VERSION.
     */
    public String GetSDKVersion() {
        return "1.6.0";
    }

    /**
     * Sends a two-byte command with no reply awaited. Returns StatusCheck, 401, or the write
     * result, and tears down the link on 402.
     */
    public int InitializePrinter() {
        TextLog.log.o("BXLSERVICE", "InitializePrinter");
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "InitializePrinter status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        if (m_lState == BXL_STS_MSRMODE) {
            recievedState = false;
            MsgType = 2;
        }
        int returnValue = 0;
        try {
            recvBytes = 0;
            byte[] msg = new byte[2];
            msg[0] = 0x1b;
            msg[1] = 0x40;
            // recvBytes is cleared before the write, but recievedState is left as it was.
            returnValue = write(msg);
            if (returnValue == 402) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "InitializePrinter write error");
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
                TextLog.log.o("BXLSERVICE", "InitializePrinter unable to write; closed the socket and get out");
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    /**
     * Sends the two-byte cut command for models 3100, 3120, 3500 and 3520, and returns 103 for
     * others. Any nonzero write result tears down the link.
     */
    public int CutPartially() {
        int returnValue = 0;
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "CutPartially status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        try {
            int printerModelID = GetPrinterModel();
            // The same four models as the cut in LineFeed(int, boolean).
            if (printerModelID == SRP_F310 || printerModelID == SRP_F312 || printerModelID == SRP_350 || printerModelID == SRP_352) {
                TextLog.log.o("BXLSERVICE", "CutPartially");
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                recvBytes = 0;
                byte[] msg = new byte[2];
                msg[0] = 0x1b;
                msg[1] = 0x69;
                returnValue = write(msg);
                // Here any nonzero result triggers teardown, not only 402.
                if (returnValue != 0) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "CutPartially write error");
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
                    TextLog.log.o("BXLSERVICE", "CutPartially unable to write; closed the socket and get out");
                }
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
            } else
                returnValue = 103;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    /**
     * The count is passed as a pin number, so 5 produces the pin-5 command and any other count the
     * pin-2 form.
     */
    public int RingMelodyBox(int count) {
        return KickOutDrawer(count);

    }

    /**
     * Sends a 5-byte drawer-pulse command for models 3100, 3120, 3500 and 3520, and returns 103
     * for others. Only pin == 5 changes the fourth byte to 1.
     */
    public int KickOutDrawer(int pin) {
        int returnValue = 0;
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "KickOutDrawer status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        try {
            int printerModelID = GetPrinterModel();
            // The same model list as CutPartially.
            if ((printerModelID == SRP_F310 || printerModelID == SRP_F312 || printerModelID == SRP_350 || printerModelID == SRP_352)) {
                TextLog.log.o("BXLSERVICE", "KickOutDrawer");
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                recvBytes = 0;
                byte[] msg = new byte[5];
                msg[0] = 0x10;
                msg[1] = 0x14;
                msg[2] = 0x01;
                msg[3] = 0x00;
                msg[4] = 0x38;
                // Any pin other than 5, for example 2 or 0, leaves byte 3 at 0.
                if (pin == 5) {
                    msg[3] = 0x01;
                }
                returnValue = write(msg);
                if (returnValue == 402) {
                    connectState = false;
                    TextLog.log.o("BXLSERVICE", "KickOutDrawer write error");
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
                    TextLog.log.o("BXLSERVICE", "KickOutDrawer unable to write; closed the socket and get out");
                }
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
            } else
                returnValue = 103;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }


    /**
     * Controls whether the TCP methods call Disconnect(0) after each command. Disconnect(int) and
     * MsrCancel clear it, and MsrReady and the keep-connection Connect set it.
     */
    public void SetConnection(boolean isKeep) {

        mKeepConnection = isKeep;
    }

    /**
     * Clears recvBuffer, sends a 3-byte query with MsgType 11, and returns the first recvBytes
     * bytes of the completed reply, trimmed, or null if none arrives within about 10 s. A failed
     * write falls through to the same poll, which then times out.
     */
    public String GetSerialNumber() {
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "GetSerialNumber status fail : ");
            return null;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return null;
            }
        }
        // The buffer is cleared first, so a reply shorter than earlier ones leaves no stale bytes
        // after it.
        for (int i = 0; i < recvBuffer.length; i++) {
            recvBuffer[i] = 0;
        }
        // MsgType 11 marks the reply complete at 11 bytes. The reader then switches itself back to
        // MsgType 1.
        MsgType = 11;
        byte[] msg = { 0x1d, 0x49, 0x44 };
        recievedState = false;
        // recvBytes is not cleared before this write. The poll below relies on the reader setting
        // it when the reply completes.
        int returnValue = write(msg);
        if (returnValue == 402) {
            connectState = false;
            TextLog.log.o("BXLSERVICE", "GetSerialNumber write error");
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
            TextLog.log.o("BXLSERVICE", "GetSerialNumber unable to write; closed the socket and get out");
        }
        // Stays null when the loop times out, which is what the caller receives.
        String serialNumber = null;
        // Poll for the reply: 100 rounds of 100 ms
        for (int i = 0; i < 100; i++) {
            TextLog.log.o("tracer : ", "recievedState : " + recievedState + "" + MsgType + "  recvbyte : " + recvBytes);
            // Any completed reply ends the loop. Its content is not checked.
            if (recievedState) {
                // Decodes with the platform default charset, and trim() removes surrounding spaces
                // and control bytes.
                serialNumber = new String(recvBuffer, 0, recvBytes).trim();
                break;
            }
            TextLog.log.o("BXLSERVICE", "GetSerialNumber_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        TextLog.log.o("serialNumber: " + serialNumber);

        return serialNumber;
    }

    /**
     * Validates that the PIN encodes to exactly 4 bytes in the platform default charset (otherwise
     * 201) and writes a 7-byte buffer with those bytes at its start. Returns 401, StatusCheck,
     * 201, or the write result.
     */
    public int RegisterPin(String StringofPin) {
        TextLog.log.o("BXLSERVICE", "RegisterPin");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        int returnValue = 0;
        try {
            // The status check runs after the reconnect and inside the try, so its code is
            // returned through the catch.
            if (StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "RegisterPin_Printer status fail : ");
                returnValue = StatusCheck;
                throw new Exception();
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
            if (StringofPin == null) {
                returnValue = 201;
                throw new Exception();
            }
            // The length is checked in bytes, not characters. A 4-character PIN with multi-byte
            // characters is rejected.
            byte[] messagePrefix = StringofPin.getBytes();
            if (messagePrefix.length != 4) {
                returnValue = 201;
                throw new Exception();
            }
            // The buffer is 3 bytes longer than the PIN. The bytes not filled by the puts below
            // stay zero.
            ByteBuffer out_msg = ByteBuffer.allocate(3 + messagePrefix.length);
            byte[] messagePrefix2 = {};
            out_msg.put(messagePrefix2);
            out_msg.put(messagePrefix);
            // Query state is set, but the method returns without reading a reply.
            recievedState = false;
            recvBytes = 0;
            returnValue = write(out_msg.array());
            if (returnValue != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "RegisterPin_write_ERROR");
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
                TextLog.log.o("BXLSERVICE", "RegisterPin_Unable to write; closed the socket and get out");
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    /**
     * Validates the key text (32 bytes) and key serial number (20 bytes) in the default charset
     * and writes a 55-byte buffer starting with them. Returns 401, StatusCheck, 201, or the write
     * result.
     */
    public int InitializeDukptKey(final String keyData, String KeySerialNumber) {
        TextLog.log.o("BXLSERVICE", "InitializeDukptKey");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        int returnValue = 0;
        try {
            if (StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "InitializeDukptKey_Printer status fail : ");
                returnValue = StatusCheck;
                throw new Exception();
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
            if (keyData == null || KeySerialNumber == null) {
                returnValue = 201;
                throw new Exception();
            }
            // getBytes() uses the platform default charset, so the length checks apply to the
            // encoded bytes.
            byte[] messagePrefix_keyData = keyData.getBytes();
            byte[] messagePrefix2_KeySerialNumber = KeySerialNumber.getBytes();
            // Both lengths must match exactly. For example, a 31-byte key or a 21-byte serial
            // gives 201.
            if (messagePrefix_keyData.length != 32 || messagePrefix2_KeySerialNumber.length != 20) {
                returnValue = 201;
                throw new Exception();
            }
            // 3 + 32 + 20 = 55 bytes. The unfilled bytes at the end stay zero.
            ByteBuffer out_msg = ByteBuffer.allocate(3 + messagePrefix_keyData.length + messagePrefix2_KeySerialNumber.length);
            byte[] messagePrefix1 = {};
            out_msg.put(messagePrefix1);
            out_msg.put(messagePrefix_keyData);
            out_msg.put(messagePrefix2_KeySerialNumber);
            recievedState = false;
            recvBytes = 0;
            returnValue = write(out_msg.array());
            if (returnValue != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "InitializeDukptKey_write_ERROR");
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
                TextLog.log.o("BXLSERVICE", "InitializeDukptKey_Unable to write; closed the socket and get out");
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }

    /**
     * Sends the start sentinel for track 1 to 3 (201 otherwise, or when it is over 10 bytes). The
     * command is 08 4D 53, a 2-byte length of sentinel+2, 0x32, the track as an ASCII digit, then
     * the sentinel. For example, "%" for track 1 gives 08 4D 53 03 00 32 31 25.
     */
    public int SetStartSentinel(int trackNumber, String sentinel) {
        TextLog.log.o("BXLSERVICE", "SetStartSentinel");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == BXL_STS_MSRMODE) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        int returnValue = 0;
        try {
            if (StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "SetStartSentinel_Printer status fail : ");
                returnValue = StatusCheck;
                throw new Exception();
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
            // A null sentinel or a track outside 1 to 3 gives 201 before any bytes are built.
            if (sentinel == null || trackNumber < 1 || trackNumber > 3) {
                returnValue = 201;
                throw new Exception();
            }
            // The limit is checked in bytes of the platform default charset.
            byte[] messagePrefix_sentinel = sentinel.getBytes();
            if (messagePrefix_sentinel.length > 10) {
                returnValue = 201;
                throw new Exception();
            }
            // 7 command bytes plus the sentinel, filled exactly by the puts below.
            ByteBuffer out_msg = ByteBuffer.allocate(7 + messagePrefix_sentinel.length);
            out_msg.put(new byte[]{8, 0x4d, 0x53});
            // The length field counts the sentinel plus the two bytes after the length field.
            out_msg.put((byte) ((messagePrefix_sentinel.length + 2) % 256));
            out_msg.put((byte) ((messagePrefix_sentinel.length + 2) / 256));
            out_msg.put((byte) (0x32));
            // The track is sent as an ASCII digit. For example, 2 becomes 0x32.
            out_msg.put((byte) (trackNumber + 0x30));
            out_msg.put(messagePrefix_sentinel);
            recievedState = false;
            recvBytes = 0;
            returnValue = write(out_msg.array());
            if (returnValue != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "SetStartSentinel_write_ERROR");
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
                TextLog.log.o("BXLSERVICE", "SetStartSentinel_Unable to write; closed the socket and get out");
            }
            if (m_lState == BXL_STS_MSRMODE) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == Com_WiFi_TCP && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }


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
		// Same framing as SetStartSentinel, but the sixth byte is 0x33 instead of 0x32. For
		// example, "?" for track 2 gives 08 4D 53 03 00 33 32 3F.
		TextLog.log.o("BXLSERVICE", "SetEndSentinel");
		int result = 0;
		
		// The reconnect comes before the status check, which runs inside the try.
		if(!connectState)
		{
			result = ReConnect();
			if( result != 0 ) 
			{
				if(m_lState == BXL_STS_MSRMODE)
				{
					recievedState = false;
						
					MsgType = 2;
					
				}
				return 401;
			}	
		}
		
		// Every error path throws to the catch, with result already holding its code.
		try {
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","SetEndSentinel_Printer status fail : ");
				result = StatusCheck;
				throw new Exception();
			}
			
			if(m_lState == BXL_STS_MSRMODE)
			{
				recievedState = false;
					
				MsgType = 2;
				
			}
			
			// Both conditions have to hold. A null sentinel or a bad track falls to the else
			// branch with 201.
			if( sentinel != null && (track >= 1 && track <=3) ) {
				/*
					send command:
						8, 77, 83, len0, len1, 51, 48 + track, sentinel
				 */
				byte[] sentinelByte = sentinel.getBytes();
				// At most 10 bytes in the default charset. 11 or more gives 201.
				if(sentinelByte.length > 10) {
					result = 201;
					throw new Exception();
				}
				else {
					// Bytes 3, 4 and 6 are placeholders, overwritten below with the length and the
					// track digit.
					byte[] command = { 8, (byte)0x4d, (byte)0x53, 0, 0, (byte)0x33, 0x30 };
					ByteBuffer buffer = ByteBuffer.allocate(7 + sentinelByte.length);
					
					// The length counts the sentinel plus 2, as in SetStartSentinel.
					command[3] = (byte)((sentinelByte.length+2)%0x100);
					command[4] = (byte)((sentinelByte.length+2)/0x100);
					command[6] = (byte)(0x30 + track);
					
					buffer.put(command);
					buffer.put(sentinelByte);
					
					/* change printer status */
					recievedState = false;
					recvBytes = 0;
					
					result = write( buffer.array() );	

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
					
					if(m_lState == BXL_STS_MSRMODE)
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
		
		if ((Com_Mode == Com_WiFi_TCP) && !mKeepConnection)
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
		// Queries track 1 to 3's sentinels with MsgType 11 and returns the start sentinel: the
		// bytes after the 37 81 track-digit header, up to the 0x1F separator, at most 10. The
		// result, including null on failure, is also cached in mTrackNStart. A bad track or a
		// nonzero StatusCheck gives null.
		TextLog.log.o("BXLSERVICE", "GetStartSentinel");
        if(!connectState)
        {
            int ret = ReConnect();
            if( ret != 0 )
            {

                if(m_lState == BXL_STS_MSRMODE)
                {
                    recievedState = false;

                    MsgType = 2;

                }

                return null;
            }
        }

		// Stays null on every failure path and is cached as null below.
		String result = null;

		// A StatusCheck failure or a bad track throws to the catch, so null is returned.
		try {
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","GetStartSentinel_Printer status fail : ");
				throw new Exception();
			}


			if(m_lState == BXL_STS_MSRMODE)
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
				// Exactly the 7 command bytes. array() returns them all after the put.
				ByteBuffer buffer = ByteBuffer.allocate(7);
				ByteBuffer tmpbuf = null;
				boolean state = false;

				command[6] = (byte)(0x30 + track);
				buffer.put(command);
				
				/* change printer status */
				recievedState = false;
				recvBytes = 0;
				// MsgType 11 marks the reply complete at 11 bytes, enough for the header, a
				// sentinel and the separator.
				MsgType = 11;
				
				// A failed write does not return. The poll below then waits its 100 rounds.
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
				// Reused as a 10-byte collection buffer for the sentinel bytes.
				buffer = ByteBuffer.allocate(10);
				// 100 checks of 100 ms each, ending at the first completed reply.
				for( int i = 0; i < 100; i++ ) {
					TextLog.log.o("jdoe : ", "recievedState" + " : " + recievedState + "   " +
							"msgtype : " + MsgType + "  " + "recvbyte : " + recvBytes);

            
		            // Any completed reply ends the loop. A wrong header just leaves state false,
		            // and null is returned.
		            if ( recievedState == true){
		            	int index = 0;
		            	// The third byte must be the ASCII track digit. The second is compared
		            	// unsigned as 129.
		            	if( recvBuffer[index++] == 0x37 && (recvBuffer[index++]&0xff) == 129 && recvBuffer[index++] == (0x30 + track) ) {
		            		state = true;
		            		// Copies from index 3 until 0x1F or index 13, at most 10 bytes. For
		            		// example, 37 81 31 '%' 1F gives one byte, "%".
		            		while( recvBuffer[index] != 0x1F && index < 13 ) {
		            			buffer.put( recvBuffer[index++] );
		            		}
		            		// index-3 is the number of bytes copied, so tmpbuf holds exactly the
		            		// sentinel.
		            		tmpbuf = ByteBuffer.allocate( index-3 );
		            		tmpbuf.put( buffer.array(), 0, index-3 );
		            	}
		                
		                // A matching reply and a non-matching one both end the loop.
		                break;
		            }
		            else {
		            	TextLog.log.o("BXLSERVICE","GetStartSentinel_readBuffer check repeat :"+i);
		            	SystemClock.sleep(100);
		            }
				}
				// Decoded with the platform default charset and not trimmed, unlike the end
				// sentinel.
				if( state )
					result = new String( tmpbuf.array() );
				
				if(m_lState == BXL_STS_MSRMODE)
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

		if ((Com_Mode == Com_WiFi_TCP) && !mKeepConnection)
            Disconnect(0);
		
		/* save sentinel */
		switch(track) {
		// The track was validated earlier, but this switch runs even after a failure. A valid
		// track's cache is then set to null.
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
		// Same query and wait as GetStartSentinel, but it returns the end sentinel. It skips to
		// the 0x1F separator, then copies up to 10 bytes after it until a zero byte, trims the
		// result, and caches it in mTrackNEnd. For example, 37 81 32 ';' 1F '?' 00 gives "?".
		TextLog.log.o("BXLSERVICE", "GetEndSentinel");
		if(!connectState)
		{
			int ret = ReConnect();
			if( ret != 0 )
			{

				if(m_lState == BXL_STS_MSRMODE)
				{
					recievedState = false;

					MsgType = 2;

				}

				return null;
			}
		}

		// null is returned and cached for every failure, including a StatusCheck failure or a bad
		// track.
		String result = null;

		try {
			if( StatusCheck != 0) {
				TextLog.log.o("BXLSERVICE","GetStartSentinel_Printer status fail : ");
				throw new Exception();
			}


			if(m_lState == BXL_STS_MSRMODE)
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
				
				// The same 11-byte completion rule as the start-sentinel query.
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
				// 10 bytes, matching the copy limit below.
				buffer = ByteBuffer.allocate(10);
				for( int i = 0; i < 100; i++ ) {
					TextLog.log.o("jdoe : ", "recievedState" + " : " + recievedState + "   " +
							"msgtype : " + MsgType + "  " + "recvbyte : " + recvBytes);
					if ( recievedState == true) {
						int index = 0;
						// The header check is the same as in GetStartSentinel: 37, 129 unsigned,
						// then the track digit.
						if( recvBuffer[index++] == 0x37 && (recvBuffer[index++]&0xff) == 129 && recvBuffer[index++] == (0x30 + track) ) {
							state = true;
							// Only advances index to the separator. A start sentinel of up to 10
							// bytes is skipped without being copied.
							while( recvBuffer[index] != 0x1F && index < 13 ) {
								index++;
							}
							// Copying starts right after the 0x1F separator.
							int dindex = index + 1;
							// Copying starts after the 0x1F separator and reads at most 10 bytes
							// or up to a zero byte. The trim() below strips the unused zero bytes
							// at the end.
							while( recvBuffer[dindex] != 0x00 && dindex < index+11 ) {
								buffer.put( recvBuffer[dindex++] );
							}
						}
						// The loop ends on the first completed reply, whether or not it matched.
						break;
					}
		            else {
		            	TextLog.log.o("BXLSERVICE","GetEndSentinel_readBuffer check repeat :"+i);
		            	SystemClock.sleep(100);
		            }
				}
				// state is true only when the header matched. A matched reply with no bytes after
				// the separator gives "".
				if( state ) {
					result = new String( buffer.array() );
					result = result.trim();
				}
				
				if(m_lState == BXL_STS_MSRMODE)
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

		if ((Com_Mode == Com_WiFi_TCP) && !mKeepConnection)
            Disconnect(0);
		
		/* save sentinel */
		switch(track) {
		// Caches the result for the track, null included, as GetStartSentinel does.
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
	 * Runs on the reader thread. It clears all three track buffers and flags, validates the frame
	 * (02, option 'A' to 'F', 0x31 at index 2, 03 0D 0A at the end), then copies each track
	 * present into its buffer and sets its flag. Tracks that are present together are separated by
	 * 0x1C.
	 */
	private void ptrmsrGetDataReceiveData(byte[] Data, int DataSize) {
		// The frame is parsed in place in recvBuffer. No copy is made.
		int iTrackBuffer_Size = 0;
		byte[] iTrackBuffer = null;
		int at_1, sz_1, at_2, sz_2, at_3, sz_3, i;

		// Sizes start at 0. A multi-track frame without a 0x1C separator keeps them at 0.
		at_1 = sz_1 = at_2 = sz_2 = at_3 = sz_3 = 0;

		// Initialize the data fields.
		for (i = 0; i < MsrTrack1.length; i++)
			MsrTrack1[i] = 0;
		MsrTrack1_Status = 0;

		for (i = 0; i < MsrTrack2.length; i++)
			MsrTrack2[i] = 0;
		MsrTrack2_Status = 0;

		for (i = 0; i < MsrTrack3.length; i++)
			MsrTrack3[i] = 0;
		MsrTrack3_Status = 0;

		// Get the received data.
		iTrackBuffer_Size = DataSize;
		// The reader also accepts 'G' as an option byte, but the test below stops at 'F', so a 'G'
		// frame leaves every flag at 0.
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
				// A single track starts at index 5. For example, a 20-byte 'A' frame gives 20-3-5
				// = 12 bytes, from index 5 to 16.
				sz_1 = iTrackBuffer_Size - 3 - at_1; // Eliminate the <STX>,
														// <AO>, <TRACK_OPT>,
														// <CR>, <LF>.

				if (sz_1 <= MsrTrack1.length) {
					// Lengths up to 200 are copied. A longer track is dropped and its flag stays
					// 0.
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
				// Two tracks start at index 6. For example, a 30-byte 'C' frame with 0x1C at index
				// 15 gives track 1 as indexes 6 to 14 (9 bytes) and track 2 as 16 to 26 (11
				// bytes).
				for (i = at_1; i < iTrackBuffer_Size; i++) {
					if (iTrackBuffer[i] == 0x1C) {
						// The separator itself belongs to neither track. The second track starts
						// one byte after it.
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

				// Each track is checked alone, so one oversized track does not stop the other from
				// being stored.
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
				// The same layout as case 'C', but for tracks 2 and 3.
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
				// Three tracks need two separators. The first search also gives the start of the
				// second.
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

				// Unlike the two-track cases, all three tracks are stored together or not at all.
				try {
					// One oversized track raises the exception, and the catch clears every flag,
					// so partly copied data is never reported.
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
					// The buffers keep whatever was copied before the throw, but with the flags at
					// 0 the MsrTrack methods return null.
					TextLog.log.o("BXLSERVICE",e.toString());
					MsrTrack1_Status = 0;
					MsrTrack2_Status = 0;
					MsrTrack3_Status = 0;
				}

			}
		}
	}

    /**
     * prnBaseMode - Printer BaseMode set
     *
     * @param Attribute - Printer Attribute
     * @param pBaseMode - Printer Escape Code
     */
    private int prnBaseMode(int Attribute, byte[] pBaseMode) {
        // Writes exactly 14 bytes into pBaseMode: 2 zeros, font mode (ESC_FontChar), reverse on or
        // off, the code page from m_cCodePage, and the international set from m_cInterCharSet. For
        // example, Attribute 7 gives a font byte of 0x01|0x08|0x80 = 0x89 and reverse off. Returns
        // 201 for an Attribute outside 0 to 15.
        int nPos = 0;
        byte cMode = 0x00;

        byte[] ESC_Init = {0x00, 0x00};
        byte[] ChrSet = {0x1b, 0x74, 0x00};
        byte[] IChrSet = {0x1b, 0x52, 0x00};

        // 0 to 15 covers every combination of the four BXL_FT bits. 16 and above are rejected, not
        // masked.
        if ((0 <= Attribute) && (15 >= Attribute)) {
            for (int i = 0; i < ESC_Init.length; i++) {
                pBaseMode[i] = ESC_Init[i];
            }
            nPos += ESC_Init.length;

            // The attribute bits are remapped, not copied. Font B stays 0x01, but bold becomes
            // 0x08 and underline 0x80.
            if ((Attribute & 0x01) == 0x01) {
                cMode |= 0x01; //Font-B
            }

            if ((Attribute & 0x02) == 0x02) {
                cMode |= 0x08; //Fnt Double Striking
            }

            if ((Attribute & 0x04) == 0x04) {
                cMode |= 0x80;
            }

            // Writes the shared static array, which ptrPrintEscText also modifies, before copying
            // it out.
            ESC_FontChar[2] = cMode;

            for (int i = 0; i < ESC_FontChar.length; i++) {
                pBaseMode[nPos + i] = ESC_FontChar[i];
            }
            nPos += ESC_FontChar.length;

            // Exactly one of the two reverse commands is emitted, so every PrintText call sets
            // reverse explicitly.
            if ((Attribute & 0x08) == 0x08) {//Reverse-color
                for (int i = 0; i < GS_B_Enabled.length; i++) {
                    pBaseMode[nPos + i] = GS_B_Enabled[i];
                }
                nPos += GS_B_Enabled.length;
            } else {
                for (int i = 0; i < GS_B_Disabled.length; i++) {
                    pBaseMode[nPos + i] = GS_B_Disabled[i];
                }
                nPos += GS_B_Disabled.length;
            }

            //CodePAge & InterChar Set
            ChrSet[2] = (byte) (m_cCodePage & 0xFF);
            // Both settings are sent with every PrintText call, so a SetCharacterSet or
            // SetInterCharacterSet change takes effect on the next print.
            IChrSet[2] = (byte) (m_cInterCharSet & 0xFF);

            for (int i = 0; i < ChrSet.length; i++) {
                pBaseMode[nPos + i] = ChrSet[i];
            }
            nPos += ChrSet.length;

            for (int i = 0; i < IChrSet.length; i++) {
                pBaseMode[nPos + i] = IChrSet[i];
            }
            nPos += IChrSet.length;

            // nPos ends at 14, the exact length PrintText allocated.
            return 0;
        } else {
            return 201;
        }
    }

    /**
     * prnTextSizeMode - Character size multiple set
     *
     * @param TextSize - Character size multiple factor
     * @param pTsMode  - Printer Escape Code
     */
    private int prnTextSizeMode(int TextSize, byte[] pTsMode) {
        // Copies GS_FontSize, with TextSize as its third byte, into pTsMode. Returns 201 unless
        // both nibbles of TextSize are 0 to 7.
        int nPos = 0;
        byte cMode = 0x00;

        // The eight ranges are 0x00 to 0x07, 0x10 to 0x17, and so on up to 0x70 to 0x77. For
        // example, 0x23 passes and 0x28 is rejected.
        if (( ((TextSize >= 0) && (TextSize <= 7)) || ((16 <= TextSize) && (TextSize <= 23)) || ((32 <= TextSize) && (TextSize <= 39))
                || ((48 <= TextSize) && (TextSize <= 55)) || ((64 <= TextSize) && (TextSize <= 71)) || ((80 <= TextSize) && (TextSize <= 87))
                || ((96 <= TextSize) && (TextSize <= 103)) || ((112 <= TextSize) && (TextSize <= 119)) )) {
            cMode = (byte) (TextSize & 0xFF);

            // Updates the shared static array, so ptrPrintEscText later starts from this size.
            GS_FontSize[2] = cMode;

            for (int i = 0; i < GS_FontSize.length; i++) {
                pTsMode[nPos + i] = GS_FontSize[i];
            }
            nPos += GS_FontSize.length;

        } else {
            return 201;

        }
        return 0;
    }

    /**
     * prnAlignMode - Printer Alignment set
     *
     * @param Alignment  - Printer Attribute
     * @param pAlignMode - Printer Escape Code
     */

    private int prnAlignMode(int Alignment, byte[] pAlignMode) {

        // Copies the matching 3-byte alignment command. Returns 201 for anything other than 0, 1
        // or 2, leaving pAlignMode untouched.
        switch (Alignment) {
            case 0:
                for (int i = 0; i < ESC_AlignNormal.length; i++) {
                    pAlignMode[i] = ESC_AlignNormal[i];
                }
                break;

            case 1:
                for (int i = 0; i < ESC_AlignCenter.length; i++) {
                    pAlignMode[i] = ESC_AlignCenter[i];
                }
                break;

            case 2:
                for (int i = 0; i < ESC_AlignRight.length; i++) {
                    pAlignMode[i] = ESC_AlignRight[i];
                }
                break;

            default:
                return 201;
        }

        return 0;
    }

    /**
     * MakeSecurityCode - Security Code (Make Escape)
     *
     * @param Buff - Printer Escape Code
     */

    private int MakeSecurityCode(byte[] Buff) {
        // Fills Buff with a prefix of k+6 bytes, where k = 20-(X+Y), and returns its length. In
        // page mode it returns 0 and writes nothing. The layout is SECURITY_COMMAND with m and n
        // inserted, Y+2 bytes from SECURITY_DATA, one 3-byte command chosen by Y, then k-Y-5 more
        // SECURITY_DATA bytes.
        int k;

        int m, n, T, X, Y, kCount, Dbc;

        kCount = Dbc = 0;

        // Page mode gets no prefix, so PrintText and PrintBarcode send their commands bare.
        if (mIsPageMode) {
            return Dbc;
        }

        byte[] SECURITY_COMMAND = {0x1b, 0x1d, 0x00, 0x1c, 0x7a, 0x00}; //Security command
        byte[] PRINTMODE_COMMAND = {0x1b, 0x21, 0x10}; //Double-High Character
        byte[] JUSTIFICATION_COMMAND = {0x1b, 0x61, 0x02}; //Right-justification
        byte[] CHARACTERSIZE_COMMAND = {0x1d, 0x21, 0x10}; //Character size multiply
        byte[] CUTTING_COMMAND = {0x1d, 0x56, 0x42}; //Feed after print and cutting
        byte[] NVDOWNLOAD_COMMAND = {0x1c, 0x71, 0x01}; //NV image download
        byte[] SECURITY_DATA = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // Repeats until m is in 81 to 99. RandomFun(0, 300) gives 0 to 300, and the remainder
        // modulo 100 is tested.
        do {
            m = RandomFun(0, 300);
            m = m % 100;
        } while (!(m >= 81 && m < 100));

        // Repeats until n is in 1 to 29 and does not divide m, so m % n is never 0.
        do {
            n = RandomFun(0, 300);
            n = n % 30;
        } while (!((n > 0 && n < 30) && ((m % n) != 0)));

        // For example, m = 85 and n = 12 give T = 1, X = 0, Y = 1. Because T < n ≤ 29, X+Y is at
        // most 8.
        T = m % n;
        X = T / 5;
        Y = T % 5;

        // X+Y is 1 to 8, since T is never 0, so the test below always holds and k ends up in 12 to
        // 19.
        k = (X + Y);

        // With the example k = 1, this gives k = 19.
        if (k < 10) {
            k = 20 - k;
        }

        // m and n are sent as single bytes in fixed positions of the command.
        SECURITY_COMMAND[2] = (byte) (m & 0xFF);
        SECURITY_COMMAND[5] = (byte) (n & 0xFF);

        for (int i = 0; i < SECURITY_COMMAND.length; i++) {
            Buff[Dbc++] = SECURITY_COMMAND[i];
        }

        // Y+2 data bytes, 2 to 6 depending on Y.
        for (int i = 0; i < Y + 2; i++) {
            Buff[Dbc++] = SECURITY_DATA[kCount++];
        }

        // Y is T % 5, so only cases 0 to 4 can occur and the default is never taken.
        switch (Y) {
            case 0: //Double-High Character PrintMode
                for (int i = 0; i < PRINTMODE_COMMAND.length; i++) {
                    Buff[Dbc++] = PRINTMODE_COMMAND[i];
                }
                break;

            case 1: //Right-Justification
                for (int i = 0; i < JUSTIFICATION_COMMAND.length; i++) {
                    Buff[Dbc++] = JUSTIFICATION_COMMAND[i];
                }
                break;

            case 2: //Character Size multiply
                for (int i = 0; i < CHARACTERSIZE_COMMAND.length; i++) {
                    Buff[Dbc++] = CHARACTERSIZE_COMMAND[i];
                }
                break;

            case 3: //Feed and cutting
                for (int i = 0; i < CUTTING_COMMAND.length; i++) {
                    Buff[Dbc++] = CUTTING_COMMAND[i];
                }
                break;

            case 4: //NV image download
                for (int i = 0; i < NVDOWNLOAD_COMMAND.length; i++) {
                    Buff[Dbc++] = NVDOWNLOAD_COMMAND[i];
                }
                break;

            default: //Double-High Character PrintMode
                for (int i = 0; i < PRINTMODE_COMMAND.length; i++) {
                    Buff[Dbc++] = PRINTMODE_COMMAND[i];
                }
                break;

        }

        // The loop starts at kCount+3 = Y+5 and stops at k, adding k-Y-5 bytes. In the example 13
        // bytes are added, for a total of 6+3+3+13 = 25 = k+6.
        for (int i = kCount + 3; i < k; i++) {
            Buff[Dbc++] = SECURITY_DATA[kCount++];
        }

        // At most 25, because k ≤ 19, which fits the 128-byte buffers the callers pass.
        return Dbc;
    }

    /**
     * ptrPrintEscText - Printer Escape-Sequence data convert
     *
     * @param Data     - Printer Data
     * @param DataSize - Printer Data size
     */

    private int ptrPrintEscText(byte[] Data, int DataSize) {
        // Appends to the global output buffer: a MakeSecurityCode prefix, base settings, then Data
        // with its markup expanded, then the base settings again and reverse off. Markup is ESC
        // '|', optional decimal digits, then a lowercase letter plus a letter, or one uppercase
        // letter. For example, ESC|cA centres, ESC|bC selects bold, ESC|3lF feeds 3 lines, and
        // ESC|N resets. Always returns 0.
        int lResultCode = 0;
        byte[] Buff = new byte[128];
        int len = 0;

        byte[] szBuf = null;
        byte cPrintMode = 0x00;
        byte cOldPrintMode = 0x00;
        byte cIntialMode = 0x00;
        int nNumber = 0;
        byte lowchar = 0x00;
        byte highchar = 0x00;

        byte[] strBasePrinterSet = null;
        int strBasePrinterSetSize = 0;

        byte[] ESC_UnderLinethick = {0x1b, 0x2d, 0x00};

        boolean bChrSizeChange = false;
        byte[] strChrSizeCmd = new byte[3];

        int num = 0;
        byte[] aBuf = new byte[1];
        int cnt = 0;

        // 12 bytes hold the 6 default bytes, 3 code-page bytes and 3 print-mode bytes.
        byte[] iPrinterSettings = new byte[12];
        int iPrinterSettingsSize = 0;

        // Cleared when markup can't be parsed. The ESC byte is then copied as text, and the flag
        // is set again for the next byte.
        boolean ProcessCharacter = true;

        // The default settings sent first, after the code page and print-mode bytes are appended
        // to them below.
        byte[] s_Defaults = {0x1b, 0x3d, 0x01, 0x1b, 0x61, 0x00};
        byte TChar;
        byte[] s_PrintMode = {0x1b, 0x21, TChar = 0}; //Normal-Character PrintMode

        for (int i = 0; i < Buff.length; i++) {
            Buff[i] = 0x00;
        }

        // Page mode gives 0 bytes here, as in PrintText.
        len = MakeSecurityCode(Buff);
        inputOutBuffer(Buff, len);

        // One extra zero byte marks the end. The scan loop stops at the first zero, so a zero
        // inside Data also ends the conversion.
        ByteBuffer TemData_ByteBuffer = ByteBuffer.allocate(Data.length + 1);
        szBuf = TemData_ByteBuffer.array();

        for (int i = 0; i < Data.length; i++)
            szBuf[i] = Data[i];

        // Terminates the scan. Bytes of Data after an embedded zero are never sent.
        szBuf[Data.length] = 0; // last padding data.

        // Builds the base settings once. They are emitted at the start, at every ESC|N, and at the
        // end.
        for (int i = 0; i < s_Defaults.length; i++) {
            iPrinterSettings[i] = s_Defaults[i];
        }

        // Starts at 6; the code page and print mode bring it to 12.
        iPrinterSettingsSize = s_Defaults.length;

        if (m_cCodePage >= 0) {
            iPrinterSettings[iPrinterSettingsSize] = 0x1b;
            iPrinterSettingsSize += 1;

            iPrinterSettings[iPrinterSettingsSize] = 0x74;
            iPrinterSettingsSize += 1;

            TChar = (byte) (m_cCodePage & 0xFF);

            iPrinterSettings[iPrinterSettingsSize] = TChar;
            iPrinterSettingsSize += 1;
        }

        for (int i = 0; i < s_PrintMode.length; i++) {
            iPrinterSettings[i + iPrinterSettingsSize] = s_PrintMode[i];
        }

        iPrinterSettingsSize += s_PrintMode.length;

        // Kept for the ESC|N reset and the final trailer.
        strBasePrinterSet = iPrinterSettings;
        strBasePrinterSetSize = iPrinterSettingsSize;

        // Emitted before any text, so every conversion starts from known settings.
        inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

        // Each iteration either consumes a markup sequence (continue) or copies one byte of text
        // after any pending mode change.
        while (szBuf[num] != 0) {
            switch (szBuf[num]) {
                // Pending font-mode and size changes are flushed before a line feed, so they apply
                // to the line being ended.
                case 0x0A:
                    if (cOldPrintMode != cPrintMode) {
                        cOldPrintMode = cPrintMode;

                        ESC_FontChar[2] = cPrintMode;
                        inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    }

                    if (bChrSizeChange) {
                        bChrSizeChange = false;
                        inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
                    }

                    // The line feed is emitted and its byte consumed. The generic copy below is
                    // skipped.
                    inputOutBuffer(ESC_LF, ESC_LF.length);
                    num++;
                    continue;
                // Carriage return gets the same flush as line feed.
                case 0x0D:
                    if (cOldPrintMode != cPrintMode) {
                        cOldPrintMode = cPrintMode;

                        cPrintMode = (byte) cOldPrintMode;

                        ESC_FontChar[2] = cPrintMode;
                        inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    }

                    if (bChrSizeChange) {
                        bChrSizeChange = false;
                        inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
                    }

                    inputOutBuffer(ESC_CR, ESC_CR.length);
                    num++;
                    continue;
                // Only ESC followed by '|' is markup. Any other ESC goes through as an ordinary
                // byte.
                case 0x1b: // printer command
                    // For example, ESC '@' goes out unchanged: ESC here, '@' on the next
                    // iteration.
                    if (szBuf[num + 1] != '|') {
                        ProcessCharacter = false;
                        break;
                    }

                    // Reads an optional decimal number after "ESC|". For example, "ESC|12lF" gives
                    // nNumber 12.
                    if (ProcessCharacter) {
                        nNumber = 0;
                        lowchar = '-';
                        highchar = '-';
                        cnt = 0;
                        // Digits are accumulated as nNumber*10 + digit.
                        if (szBuf[num + 2 + cnt] >= '0' && szBuf[num + 2 + cnt] <= '9') {
                            nNumber = 0;
                            do {
                                nNumber = nNumber * 10 + (szBuf[num + 2 + cnt] - 48);
                                cnt++;
                            } while (szBuf[num + 2 + cnt] >= '0' && szBuf[num + 2 + cnt] <= '9');
                        }
                    }

                    // The letters decide the command. A lowercase letter must be followed by a
                    // letter, otherwise the sequence is invalid and copied as text.
                    if (ProcessCharacter) {
                        // A lowercase letter is a sub-code. The letter after it becomes highchar,
                        // the command.
                        if (szBuf[num + 2 + cnt] >= 'a' && szBuf[num + 2 + cnt] <= 'z') {
                            lowchar = szBuf[num + 2 + cnt];
                            cnt++;

                            if ((szBuf[num + 2 + cnt] >= 'A' && szBuf[num + 2 + cnt] <= 'Z') || (szBuf[num + 2 + cnt] >= 'a' && szBuf[num + 2 + cnt] <= 'z')) {
                                highchar = szBuf[num + 2 + cnt];
                                cnt++;
                            } else {
                                lResultCode = 202;
                                ProcessCharacter = false;
                            }
                        } else if (szBuf[num + 2 + cnt] >= 'A' && szBuf[num + 2 + cnt] <= 'Z') {
                            // A single uppercase letter is a command with no sub-code, such as N,
                            // or B with a number.
                            highchar = szBuf[num + 2 + cnt];
                            cnt++;
                        } else if (szBuf[num + 2 + cnt] != 'v') {
                            lResultCode = 202;
                            ProcessCharacter = false;
                        }
                    }

                    // Past this point the sequence is consumed even when its command turns out
                    // invalid (lResultCode 202), so unknown markup is dropped silently.
                    if (ProcessCharacter) {
                        // Moves past ESC, '|', the digits and the letters.
                        num = num + 2 + cnt;

                        // highchar picks the command family, lowchar the variant, and nNumber the
                        // argument.
                        switch (highchar) {
                            case 'A':
                                if (nNumber != 0) {
                                    lResultCode = 202;
                                }

                                switch (lowchar) {
                                    case 'l':
                                        inputOutBuffer(ESC_AlignNormal, ESC_AlignNormal.length);
                                        break;

                                    case 'c':
                                        inputOutBuffer(ESC_AlignCenter, ESC_AlignCenter.length);
                                        break;

                                    case 'r':
                                        inputOutBuffer(ESC_AlignRight, ESC_AlignRight.length);
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            // Image markup: ESC|1B and ESC|2B insert iImage1 and iImage2 when they
                            // are set. Other numbers do nothing.
                            case 'B':
                                switch (nNumber) {
                                    case 1:
                                        if (iImage1 != null) {
                                            inputOutBuffer(iImage1, iImage1Size);
                                        }
                                        break;

                                    case 2:
                                        if (iImage2 != null) {
                                            inputOutBuffer(iImage2, iImage2Size);
                                        }
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            // Character-style markup. b and u set font-mode bits (u with 1 or 2
                            // sends an underline-thickness command instead), r enables reverse,
                            // '-' selects the double sizes, and h and v set the size nibbles.
                            case 'C':
                                switch (lowchar) {
                                    case 'b':
                                        if (nNumber == 0) {
                                            cPrintMode |= 0x08; //Fnt Double Striking
                                        } else {
                                            lResultCode = 202;
                                        }

                                        break;

                                    // ESC|uC sets the underline bit. ESC|1uC and ESC|2uC send a
                                    // thickness command right away.
                                    case 'u':
                                        if (nNumber == 0) {
                                            cPrintMode |= 0x80;
                                        } else if (nNumber == 1) {
                                            ESC_UnderLinethick[2] = 0x01;
                                            inputOutBuffer(ESC_UnderLinethick, ESC_UnderLinethick.length);
                                        } else if (nNumber == 2) {
                                            ESC_UnderLinethick[2] = 0x02;
                                            inputOutBuffer(ESC_UnderLinethick, ESC_UnderLinethick.length);
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    case 'r': //Reverse-Color
                                        if (nNumber == 0) {
                                            inputOutBuffer(GS_B_Enabled, GS_B_Enabled.length);
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    // '-' is also the default lowchar, so ESC|2C (number,
                                    // uppercase only) arrives here with nNumber 2.
                                    case '-':
                                        // Clears bits 0x30 and then sets them from nNumber: 1 sets
                                        // neither, 2 sets 0x20, 3 sets 0x10, 4 sets both.
                                        if ((1 <= nNumber) && (nNumber <= 4)) {
                                            cPrintMode &= 0xCF;

                                            if ((nNumber == 2) || (nNumber == 4)) {
                                                cPrintMode |= 0x20;
                                            }

                                            if (nNumber >= 3) {
                                                cPrintMode |= 0x10; //Double-Hi
                                            }
                                        }
                                        break;

                                    // Horizontal multiple: the high nibble becomes nNumber-1. For
                                    // example, ESC|3hC sets it to 2, which gives 0x20 when the low
                                    // nibble is 0.
                                    case 'h':
                                        if ((nNumber >= 1) && (nNumber <= 8)) {
                                            // Masks off the old high nibble of the shared
                                            // GS_FontSize first, so the vertical setting survives.
                                            GS_FontSize[2] &= 0x0F;
                                            GS_FontSize[2] += ((byte) (((nNumber - 1) * 16) & 0xFF));

                                            bChrSizeChange = true;
                                            for (int i = 0; i < GS_FontSize.length; i++) {
                                                strChrSizeCmd[i] = GS_FontSize[i];
                                            }
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    // Vertical multiple: the low nibble becomes nNumber-1, and the
                                    // horizontal nibble is kept.
                                    case 'v':
                                        if ((nNumber >= 1) && (nNumber <= 8)) {
                                            GS_FontSize[2] &= 0xF0;
                                            GS_FontSize[2] += ((byte) ((nNumber - 1) & 0xFF));

                                            bChrSizeChange = true;
                                            for (int i = 0; i < GS_FontSize.length; i++) {
                                                strChrSizeCmd[i] = GS_FontSize[i];
                                            }
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            // Resets to the base settings, size 0 and reverse off, and clears the
                            // pending print mode.
                            case 'N':
                                inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

                                GS_FontSize[2] = 0x00;
                                inputOutBuffer(GS_FontSize, GS_FontSize.length);
                                bChrSizeChange = false;

                                cPrintMode = cIntialMode;
                                inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);

                                break;

                            // Feed markup: ESC|lF feeds one line and ESC|nlF feeds n lines.
                            case 'F':
                                if (nNumber < 1)
                                    nNumber = 1;

                                if (nNumber != 0) {
                                    switch (lowchar) {
                                        case 'l':
                                            inputOutBuffer_uiCount(ESC_LF, ESC_LF.length, nNumber);
                                            break;

                                        default:
                                            lResultCode = 202;
                                            break;
                                    }
                                }

                                break;

                            default:
                                lResultCode = 202;
                                break;
                        }

                        // ProcessCharacter is still true here, so the sequence has been consumed
                        // and the next byte is examined.
                        if (ProcessCharacter) {
                            continue;
                        }
                    }

                    // Reached when the sequence could not be parsed. The ESC byte falls to the
                    // generic copy below.
                    break;

                default:
                    break;
            }

            // Resets the flag before copying, so parsing resumes at the byte after ESC.
            if (!ProcessCharacter) {
                ProcessCharacter = true;
            }

            // Pending mode changes are flushed before each text byte, so several markup codes in a
            // row produce one font-mode command.
            if (cOldPrintMode != cPrintMode) {
                cOldPrintMode = cPrintMode;

                ESC_FontChar[2] = cPrintMode;
                inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
            }

            if (bChrSizeChange) {
                bChrSizeChange = false;
                inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
            }

            // Copies one byte of text, or the ESC of an unparsed sequence, to the output.
            aBuf[0] = szBuf[num];
            num++;

            inputOutBuffer(aBuf, 1);
        }

        // Restores the base settings after the text, so later output starts from defaults.
        inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

        //Reverse color cancel.
        inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);

        // Always 0. The lResultCode values set for invalid markup are not passed to the caller.
        return 0;
    }

    /**
     * Returns a value from startNum to endNum, both included. nextInt(0x7FFF) gives 0 to 32766,
     * and the remainder modulo (endNum-startNum+1) is offset by startNum. For example, (0, 300)
     * gives 0 to 300.
     */
    private int RandomFun(int startNum, int endNum) {

        Random rand = new Random();
        // nextInt with a bound never returns a negative number.
        int ranNum = rand.nextInt(0x7FFF);
        if (ranNum < 0) {
            ranNum *= (-1);
        }
        // The sum stays in range, because the remainder is less than endNum-startNum+1.
        int v = (ranNum) % (endNum - startNum + 1) + startNum;

        return v;
    }

	/**
	 * Builds a one-dimensional barcode into pParsedData: a 17-byte settings block (2 zeros,
	 * alignment, text position, text font, height, width), then 29 107, the type byte, the length
	 * and the data. uiParsedData[0] gets 17 plus the command length. Returns 301 for bad data, 201
	 * for a bad setting, 103 for an unknown type, or 0.
	 */
	private int bcMake1st(byte[] Data, int DataSize, int Symbology, int Height,
			int Width, int Alignment, int TextPosition, byte[] pParsedData,
			int[] uiParsedData) {

		byte BarWidth = 0, BarHeight = 0;
		// 300 bytes hold the 4-byte header, up to 255 data bytes and the 2 bytes inserted for
		// Code128.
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

		// The two command bytes shared by every one-dimensional type.
		RData[rDataIndex++] = 29;
		RData[rDataIndex++] = 107;

		switch (Symbology) {
		// UPC-A: 11 or 12 ASCII digits.
		case 101:
			RData[rDataIndex++] = 65;
			if ((BarDataSize > 12) || (BarDataSize < 11)) {
				return 301;
			}
			// The length byte equals the data count here. Code128 below may raise it by 2.
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if ((pBData[i] < 0x30) || (pBData[i] > 0x39)) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		// UPC-E: 11 or 12 digits, and the first must be '0'.
		case 102:
			RData[rDataIndex++] = 66;
			if ((BarDataSize > 12) || (BarDataSize < 11)) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {

				// Only the first character is checked for '0'. All characters must still be
				// digits.
				if (i == 0) {// numbersystem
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
		// EAN-13 and JAN-13 share this case: 12 or 13 digits.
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
		// EAN-8 and JAN-8: 7 or 8 digits.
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
		// Code39: up to 255 characters from space, $, %, +, -, ., /, A to Z and 0 to 9. Lowercase
		// letters give 301.
		case 107:

			RData[rDataIndex++] = 69;
			if (BarDataSize > 255) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				// A byte is rejected only if it matches none of the allowed characters or ranges.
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
		// ITF: an even number of digits, up to 254.
		case 108:
			RData[rDataIndex++] = 70;
			// For example, "12345" has 5 characters and is rejected with 301.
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
		// Codabar: the first character must be A to Z. Later characters may be digits, A to D, $,
		// -, +, ., / or :.
		case 109:
			validCount = 0;
			RData[rDataIndex++] = 71;
			if (BarDataSize > 255) {
				return 301;
			}
			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {

				// The first byte must be an uppercase letter, and it must also pass the general
				// check below, so only A to D are accepted.
				if (i == 0) {
					if ((pBData[i] < 0x41) || ((pBData[i] > 0x5A))) {
						return 301;
					}
				}

				// Characters in this group and the four punctuation characters in the else branch
				// are equally accepted.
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
		// Code93: up to 255 bytes, each 0 to 127. Negative Java bytes are the only ones rejected.
		case 110:
			RData[rDataIndex++] = 72;
			if (BarDataSize > 255) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				// Bytes of 0x80 or more are negative as Java bytes and rejected.
				if (pBData[i] < 0) {
					return 301;
				}
				RData[rDataIndex++] = pBData[i];
			}
			break;
		// Code128: 2 to 255 bytes of 0 to 127. Data that doesn't start with '{' gets "{A" put in
		// front.
		case 111:
			RData[rDataIndex++] = 73;
			// At least 2 bytes are required, even when a code set will be prepended.
			if ((BarDataSize > 255) || (BarDataSize < 2)) {
				return 301;
			}

			RData[rDataIndex++] = (byte) (BarDataSize & 0xFF);
			for (i = 0; i < BarDataSize; i++) {
				if (i == 0) {
					if (pBData[i] != 0x7B) {// no code set given: prepend {A
						// the raised length must still fit its byte
						if (BarDataSize > 253) {
							return 301;
						}
						// Raises the length byte already written. For example, "12345" becomes
						// length 7 with data "{A12345".
						RData[rDataIndex - 1] = (byte) ((BarDataSize + 2) & 0xFF);
						RData[rDataIndex++] = 0x7B;
						RData[rDataIndex++] = 0x41;
					}
				}
				if (pBData[i] < 0) {
					return 301;
				}

				RData[rDataIndex++] = pBData[i];
			}
			break;
		// Any other type, including the two-dimensional ones, returns 103.
		default:
			return 103;
		}

		// Both values are taken as their low 8 bits. They are range-checked later, after the
		// alignment and text position.
		BarWidth = (byte) (Width & 0xFF);
		BarHeight = (byte) (Height & 0xFF);

		for (i = 0; i < pData.length; i++)
			pData[i] = 0;

		// Two leading zero bytes, then the settings commands.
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

		// The text position is sent as given: 0, 1 or 2.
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

		// The text font is fixed at 0x01.
		pData[8] = 0x1D;
		pData[9] = 0x66; // HRI font
		pData[10] = (byte) 0x01;

		// Height 1 to 255. Checked after alignment and position, so the earliest invalid setting
		// decides which 201 path is taken.
		if ((Height < 1 || Height > 255))
			return 201;

		pData[11] = 0x1D;
		pData[12] = 0x68; // Height
		pData[13] = BarHeight;

		// Width 1 to 6.
		if ((Width < 1 || Width > 6))
			return 201;

		pData[14] = 0x1D;
		pData[15] = 0x77; // Width
		pData[16] = BarWidth;
		// The 17 settings bytes go first.
		for (i = 0; i < pData.length; i++) {
			pParsedData[i] = pData[i];
		}

		// The barcode command follows the settings, starting at offset 17.
		for (i = 0; i < rDataIndex; i++) {
			pParsedData[i + 17] = RData[i];
		}
		// For example, a 12-digit UPC-A gives 4+12 = 16 command bytes, so uiParsedData[0] = 33.
		uiParsedData[0] = 17 + rDataIndex;
		return 0;
	}

	/**
	 * Builds a two-dimensional symbol as setup commands, a store command with a 2-byte length of
	 * DataSize+3, the raw data, and a print command. Height, Alignment and TextPosition are
	 * ignored here. Width becomes the module size: 2 or 3 for PDF417, 1 to 8 for QR, 2 to 8 for
	 * DataMatrix, and unused for MaxiCode. Returns 0, or 103 for an unknown type.
	 */
	private int bcMake2st(byte[] Data, // QRCode,PDF417
			int DataSize, int Symbology, int Height, int Width, int Alignment,
			int TextPosition, byte[] pParsedData, int[] uiParsedData) {

		int k = 0, i = 0;
		// Two 8-byte setup commands, with a value byte of 0 at indexes 7 and 15.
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

		// Each case writes its setup commands from index 0 and sets uiParsedData[0], then appends
		// the rest.
		switch (Symbology) {
		case 200:
			for (i = 0; i < pdf417Cmd_Set_columnrow.length; i++) {
				pParsedData[i] = pdf417Cmd_Set_columnrow[i];
			}
			uiParsedData[0] = pdf417Cmd_Set_columnrow.length;

			// PDF417 module width is 3 for any Width above 2, otherwise 2. For example, 1 gives 2
			// and 6 gives 3.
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
			// The store length counts the data plus 3 bytes. For example, 100 data bytes give 103,
			// sent as 0x67, 0x00.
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

		// QR model 1 and model 2 share this path. Only the model byte differs.
		case 202:
		case 203:

			// The model byte is ASCII '1' or '2'.
			if (Symbology == 203) {
				QrCodeCmd_Set_model[7] = 0x31;
			} else {
				QrCodeCmd_Set_model[7] = 0x32;
			}

			for (i = 0; i < QrCodeCmd_Set_model.length; i++) {
				pParsedData[i] = QrCodeCmd_Set_model[i];
			}
			uiParsedData[0] = QrCodeCmd_Set_model.length;

			// QR module size is clamped to 1 to 8. For example, 12 becomes 8 and 0 becomes 1.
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

		// DataMatrix has a single setup command: the module size.
		case 204:

			// Clamped to 2 to 8. For example, 1 becomes 2.
			if (Width > 8) {
				Width = 8;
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

		// MaxiCode modes 2, 3 and 4 share this path. Only the mode byte differs.
		case 205:
		case 206:
		case 207:

			// The mode byte is the ASCII digit of the mode: 205 sends '2', 206 sends '3', 207
			// sends '4'.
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
	 * Appends Buff uiCount times. It returns the first nonzero result, and inputOutBuffer always
	 * returns 0.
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
	 * Appends uiLength bytes of Buff to the global output buffer. When they don't fit, it
	 * allocates size+uiLength+999 bytes and copies the old content over through a temporary array.
	 * For example, 990 used of 999 plus a 20-byte append gives a new capacity of 2009.
	 */
	private int inputOutBuffer(byte[] Buff, int uiLength) {
		byte[] tem_point_buffer = null;
		java.nio.ByteBuffer TemglobaliOutBuffer_ByteBuffer = null;

		int i = 0;
		// Growth is checked against the recorded maximum, which is kept equal to the array's
		// capacity.
		if ((globaliOutBuffer_Size + uiLength) > globaliOutBuffer_MaxLength) {
			// 以前のデータをコピーして、メモリを再割り当て
			TemglobaliOutBuffer_ByteBuffer = java.nio.ByteBuffer
					.allocate(globaliOutBuffer_Size);
			tem_point_buffer = TemglobaliOutBuffer_ByteBuffer.array();

			for (i = 0; i < globaliOutBuffer_Size; i++) {
				tem_point_buffer[i] = globaliOutBuffer_iOutBuffer[i];
			}

			// The old size is kept so the copied content can be put back before the append.
			int tem_current_size = globaliOutBuffer_Size;
			// 999 bytes of headroom on top of what is needed, so a run of small appends does not
			// reallocate each time.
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
			// The copied content is restored. The append below then continues from the old end.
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

		// Only the used size grows. The spare capacity is not sent by PrintEscText.
		globaliOutBuffer_Size += uiLength;

		return 0;
	}

	/**
	 * Logs every byte of Data as decimal and hex when logenable is set. A null Data throws
	 * NullPointerException when logging is on.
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
	 * Writes the two lowercase hex digits of Data into CharData[0] and CharData[1]. For example,
	 * 0xAF gives 'a','f', and -1 gives 'f','f'.
	 */
	public void DexToHex(byte Data, char[] CharData) {
		// & 0xFF reads the byte unsigned, so negative bytes give their 0x80 to 0xFF digits.
		byte temData0 = (byte) (((Data & 0xFF) / 16));
		byte temData1 = (byte) (((Data & 0xFF) % 16));

		// Digits below 10 map to '0' to '9' (0x30 and up), and the rest to 'a' to 'f' (0x61 and
		// up).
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
	 * Pauses for up to waitTime ms by waiting on the Runtime object's monitor. An interrupt ends
	 * the wait early and is ignored. The pause is also cut short if other code notifies that same
	 * monitor.
	 */
	private static void mywait(int waitTime) {
		Runtime runtimein = Runtime.getRuntime();
		// wait() may only be called while holding the monitor, which is why it is synchronized on
		// the same Runtime object.
		synchronized (runtimein) {
			try {
				runtimein.wait(waitTime);
			} catch (InterruptedException e) {
			}
		}
	}
}
