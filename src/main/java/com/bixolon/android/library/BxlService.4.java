package com.bixolon.android.library;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class BxlService {

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private int MsgType;

    /**
     * Static, so one flag is shared by every BxlService instance. Callers clear it before a
     * request and poll until it turns true.
     */
    static boolean recievedState = true;
    private boolean connectState = false;
    private byte[] recvBuffer = new byte[3074];
    private int recvBytes;
    private int m_lState = 600;
    private int m_cCodePage = 0;
    private int m_cInterCharSet = 0;
    private boolean logenable = true;
    private int Com_Mode = 0;
    private int StatusCheck = 0;
    private static final byte[] czESC02 = { 0x10, 0x04, 0x02 };
    private static final byte[] czESC04 = { 0x10, 0x04, 0x04 };
    private static final byte[] GetCmdPower = { 0x1d, 0x49, 0x62 };
    private byte[] globaliOutBuffer_iOutBuffer = null;
    private int globaliOutBuffer_MaxLength = 0;
    private int globaliOutBuffer_Size = 0;
    private ByteBuffer globaliOutBuffer_ByteBuffer = null;
    private boolean bTerminate = false;
    private String mstrEncoding;
    private boolean mKeepConnection = false;


    public int GetStatus() {
        int i = 0;
        // 0 means no condition was found. Nonzero codes are ORed in below.
        int state = 0x00;

        TextLog.log.o("BXLSERVICE", "GetStatus");

        if (!connectState) {
            i = ReConnect();
            if (i != 0) {
                // Most exits repeat this reset when m_lState is 604. It leaves recievedState false
                // and MsgType 2 for whatever reads next.
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                TextLog.log.o("BXLSERVICE", "GetStatus_Bluetooth reconnect fail");
                return 401; // Bluetooth Can't Connect
            }
            // A short pause after a reconnect, before the first status request is written.
            android.os.SystemClock.sleep(50);
        }

        // DLE EOT 02. Real Time Status Transmission
        try {
            // The flag is cleared before writing so the poll below waits for it to turn true again
            // rather than acting on an older true.
            MsgType = 0; recvBytes = 0; recievedState = false;
            if (logenable == true){TextLog.log.o("BXLSERVICE", "GetStatus_receivedState to false......: current vlaue"+recievedState);}
            TextLog.log.o("BXLSERVICE", "GetStatus_write_DLE_02");
            i = write(czESC02);
            if (i == 402) {
                TextLog.log.o("BXLSERVICE", "GetStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                // This teardown repeats on every failure path: interrupt, raise bTerminate, wait
                // 100 ms, then cancel. connectState is cleared first, so the next call goes
                // through ReConnect.
                if (mConnectedThread != null) {mConnectedThread.interrupt(); bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
            // 0x193 is 403. It stays set unless a reply arrives, so a timeout makes the catch
            // below return 403.
            i = 0x193;

            // Polls up to 31 times, about 100 ms apart, so the printer gets roughly 3.1 s to
            // answer DLE EOT 2 before the call gives up.
            for (int j = 0; j <= 30; j++)
            {
                if (logenable == true) TextLog.log.o("BXLSERVICE", "GetStatus :  recvBuffer[0]:" + recvBuffer[0] + "length :" + recvBytes + "receivedStatus "+recievedState);

                if (recievedState == false) {
                    TextLog.log.o("BXLSERVICE", "GetStatus_readBuffer check repeat :" + j);
                    android.os.SystemClock.sleep(100);
                } else {
                    // Bit 0x04 is tested first. When both 0x04 and 0x40 are set, 0x259 (601) wins
                    // and the 0x40 condition is not reported.
                    if ((recvBuffer[0] & (int) 0x04) == (int) 0x04) {
                        state = 0x259;
                    } else if ((recvBuffer[0] & (int) 0x40) == (int) 0x40) {
                        state = 0x25e;
                    } else TextLog.log.o("BXLSERVICE", "GetStatus_paper sensor ok");
                    i = 0;
                    break;
                }
            }
            if (m_lState==604) {
                recievedState = false; MsgType = 2;
            }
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
            TextLog.log.o("BXLSERVICE", "GetStatus_write_DLE_04");
            i = write(czESC04);

            if (i != 0) {		// DLE EOT 04
                TextLog.log.o("BXLSERVICE", "GetStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
            i = 0x193;
            for (int j = 0; j <= 30; j++)
            {
                if (recievedState != false){
                    // Both bits of the 0x60 mask must be set. Either bit alone is treated as no
                    // condition.
                    if ((recvBuffer[0] & (int) 0x60) == (int) 0x60) {
                        if (m_lState==604) {
                            recievedState = false; MsgType = 2;
                        }
                        // Codes merge by bitwise OR, not by addition. 601|602 gives 0x25b (603),
                        // while 606|602 stays 0x25e (606).
                        state = state|0x25a;
                    }
                    i = 0;
                    break;
                } else {
                    android.os.SystemClock.sleep(100);
                    TextLog.log.o("BXLSERVICE", "GetStatus_readBuffer check repeat :" + j);
                }
            }
            if (i != 0) { // Cannot read status data
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; close the socket and get out");
                connectState = false;
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to read; closed the socket and get out");
                throw new Exception();
            }

            // power status check
            if (Com_Mode == 1) {

                i = GetPowerStatus();
                if (i == 704) {
                    if (m_lState==604) {
                        recievedState = false; MsgType = 2;
                    }
                    // This is ORed into state the same way, so 603 (0x25b) can come either from
                    // the paper checks or from this power check.
                    state = state|0x25b;
                }
            }

        } catch (Exception e) {
            // Returns i. That is 402 after a failed first write, the write result after a failed
            // second write, or 403 after a read timeout.
            TextLog.log.o("BXLSERVICE", e.toString());
            return i;
        }
        // In Com_Mode 2 the link is dropped after each call unless mKeepConnection is set. The
        // print methods end the same way.
        if(Com_Mode == 2 && mKeepConnection==false) Disconnect(0);
        return state;
    }

    public int GetPowerStatus() {

        int i = 0;

        TextLog.log.o("BXLSERVICE", "GetPowerStatus");
        if (!connectState)
        {
            i = ReConnect();
            if (i != 0) {
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_Bluetooth reconnect fail");
                return 401; // Bluetooth Can't Connect
            }
            android.os.SystemClock.sleep(50);
        }

        // only some printer models report the power status
        int printerModel = GetPrinterModel();
        // Only models 2000, 2002, 3000 and 4000 are queried. Any other model returns 103 without
        // writing anything.
        if ((printerModel != 2000) && (printerModel != 3000) && (printerModel != 2002) && (printerModel != 4000)) {
            if(Com_Mode == 2 && mKeepConnection==false) Disconnect(0);
            return 103;
        }

        try {

            MsgType = 1;
            recvBytes = 0;
            i = write(GetCmdPower);

            if (i == 402) {
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_write_ERROR");
                connectState = false; recievedState = true;
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetPowerStatus_Unable to write; closed the socket and get out");
                throw new Exception();
            }
            recievedState = false;
            // Waits up to 101 checks about 100 ms apart, roughly 10 s. Only a reply of exactly 4
            // bytes ends the wait.
            for (int j = 0; j <= 100; j++) {
                if ((recievedState != false) && (recvBytes == 0x04)) {
                    // For a reply framed 0x37 0x45 ? 0x00, the third byte 0x30..0x34 maps to
                    // 700..704 (0x2bc..0x2c0). Any other third byte gives 606, and a different
                    // frame gives 403.
                    if ((recvBuffer[0] == 0x37) && (recvBuffer[1] == 0x45) && (recvBuffer[3] == 0x00)){
                        switch (recvBuffer[2])
                        {
                            case 0x30 : i = 0x2bc;	break;
                            case 0x31 : i = 0x2bd;	break;
                            case 0x32 : i = 0x2be;	break;
                            case 0x33 : i = 0x2bf;	break;
                            case 0x34 : i = 0x2c0;	break;
                            default : i = 0x25e;		break;
                        }

                    } else i = 403;
                    break;
                }
                android.os.SystemClock.sleep(100);
            }
            recvBytes = 0;
            if (m_lState==604) {
                recievedState = false; MsgType = 2;
            }
            // Only a badly framed reply tears the link down. A timeout leaves the connection as it
            // is.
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
        if(Com_Mode == 2 && mKeepConnection==false) Disconnect(0);
        return i;
    }

    /******************************************************************************/
    /* Function Set CharacterSet                                                  */
    /******************************************************************************/
    public int SetCharacterSet(int Value) {
        // Check ranged value
        TextLog.log.o("BXLSERVICE", "SetCharacterSet");

        // Accepted values are 0-5, 16-19, 21-31, 33-41 and 255, so 20 and 32 are rejected. 255
        // reaches the default case and encodes as Cp437.
        if ( (Value >= 0   && Value <= 5)
                || (Value >= 16  && Value <= 19)
                || (Value >= 21  && Value <= 31)
                || (Value >= 33  && Value <= 41)
                || Value == 255) {
            m_cCodePage = Value;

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
                default:
                    mstrEncoding = "Cp437";
                    break;
            }
        } else {
            // A rejected value resets m_cCodePage to 0 and returns 201, but mstrEncoding keeps its
            // previous value.
            m_cCodePage = 0;
            return 201;
        }

        return 0;
    }

    public int CheckSetCharacterSet() {
        TextLog.log.o("BXLSERVICE", "CheckSetCharacterSet");
        return m_cCodePage;
    }

    public int SetInterCharacterSet(int Value) {
        TextLog.log.o("BXLSERVICE", "SetInterCharacterSet");
        // The valid range is 0..13. Anything outside it resets the set to 0 and returns 201.
        if (Value >= 0 && Value <=13) {
            m_cInterCharSet = Value;
        } else {
            m_cInterCharSet = 0;
            return 201;
        }
        return 0;
    }

    public int CheckSetInterCharacterSet() {
        TextLog.log.o("BXLSERVICE", "CheckSetCharacterSet");
        return m_cInterCharSet;
    }

    public int PrintEscText(byte[] Data)
    {
        int i;
        int[] returnValue = new int[1];
        returnValue[0] = 0;

        TextLog.log.o("BXLSERVICE", "PrintEscText");

        // A nonzero StatusCheck is returned as-is, before any connection attempt is made.
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "PrintEscText_Printer status fail : ");
            return StatusCheck;
        }

        if (!connectState)
        {
            i = ReConnect();
            if (i != 0) {
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                return 401; // Bluetooth Can't Connect
            }
        }

        if (m_lState==604) {
            recievedState = false; MsgType = 2;
        }

        returnValue[0] = 0;
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step0 : ");
        if (globaliOutBuffer_ByteBuffer != null) {
            globaliOutBuffer_ByteBuffer.clear();
            globaliOutBuffer_ByteBuffer = null;
        }

        if (globaliOutBuffer_iOutBuffer != null) {
            globaliOutBuffer_iOutBuffer = null;
            globaliOutBuffer_MaxLength = 0;
            globaliOutBuffer_Size = 0;
        }

        // ptrPrintEscText writes into this 999-byte buffer. Only the first globaliOutBuffer_Size
        // bytes are copied out and sent.
        globaliOutBuffer_ByteBuffer = ByteBuffer.allocate(999);
        globaliOutBuffer_iOutBuffer = globaliOutBuffer_ByteBuffer.array();
        globaliOutBuffer_MaxLength = 999;
        globaliOutBuffer_Size = 0;

        for (i = 0 ; i < globaliOutBuffer_iOutBuffer.length ; i++) {
            globaliOutBuffer_iOutBuffer[i] = 0;
        }
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step1 : ");
        // Data must be non-null, because Data.length is read outside the try block.
        returnValue[0] = ptrPrintEscText(Data, Data.length);
        TextLog.log.o("BXLSERVICE", "PrintEscText_Step2 : ");
        try {
            if (returnValue[0] != 0) {
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                throw new Exception();
            }

            ByteBuffer sendBuffer = ByteBuffer.allocate(globaliOutBuffer_Size);
            byte[] SendBuffer = sendBuffer.array();
            for (i = 0 ; i < SendBuffer.length ; i++) {
                SendBuffer[i] = globaliOutBuffer_iOutBuffer[i];
            }
            returnValue[0] = 0; recievedState = true;

            recvBytes = 0;
            returnValue[0] = write(SendBuffer);
            // A 402 from write tears the link down and is returned to the caller.
            if (returnValue[0] == 402) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "PrintEscText_write_ERROR");
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "GetStatus_Unable to write; closed the socket and get out");
            }
            recievedState = true;

            if (m_lState==604) {
                recievedState = false; MsgType = 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }

        if(Com_Mode == 2 && mKeepConnection==false) Disconnect(0);
        return returnValue[0];
    }

    public int PrintBarcode(byte[] Data, int DataSize, int Symbology, int Height, int Width, int Alignment, int TextPosition)
    {
        int i;
        byte[] Buff = new byte[128];
        int len = 0;
        int Totallen = 0;
        // The barcode builder fills this 1024-byte array and leaves the used length in
        // uiParsedData[0].
        byte[]	pParsedData = new byte[1024];
        int[] uiParsedData = new int[1];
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
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                return 401; // Bluetooth Can't Connect
            }
        }

        if (m_lState==604) {
            recievedState = false; MsgType = 2;
        }

        for (i = 0 ; i < Buff.length ; i++) {
            Buff[i] = 0;
        }
        for (i = 0 ; i < pParsedData.length ; i++) {
            pParsedData[i] = 0;
        }

        // The frame sent is the MakeSecurityCode bytes, then ESC a n for alignment, then the
        // barcode bytes. For example, len 10 and 20 parsed bytes give Totallen 10 + 20 + 3 = 33.
        len = MakeSecurityCode(Buff);
        uiParsedData[0] = 0 ;

        // Symbologies 200 and 202..207 are built by bcMake2st. Every other value, including 201,
        // goes to bcMake1st.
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

            default:
                returnValue[0] = bcMake1st(Data, DataSize, Symbology, Height, Width, Alignment, TextPosition, pParsedData, uiParsedData);
                break;
        }

        try {
            if (returnValue[0] != 0) {
                if (m_lState==604) {
                    recievedState = false; MsgType = 2;
                }
                throw new Exception();
            }

            // Alignment is checked only after the barcode is built. A value outside 0..2 returns
            // 201 and nothing is sent.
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
                    if (m_lState==604) {
                        recievedState = false; MsgType = 2;
                    }
                    returnValue[0] = 201;
                    throw new Exception();
            }

            Totallen = len+ uiParsedData[0] + pData.length;
            ByteBuffer sendBuffer = ByteBuffer.allocate(Totallen);
            byte[] SendBuffer = sendBuffer.array();

            for (i = 0 ; i < len ; i++) {
                SendBuffer[i] = Buff[i];
            }

            for (i = 0 ; i < pData.length ; i++) {
                SendBuffer[i+len] = pData[i];
            }

            for (i = 0 ; i < uiParsedData[0] ; i++) {
                SendBuffer[i+len+pData.length] = pParsedData[i];
            }

            recievedState = true; recvBytes = 0;
            returnValue[0] = write(sendBuffer.array());
            sendBuffer.clear();
            sendBuffer = null;

            if (returnValue[0] != 0) {
                connectState = false;
                TextLog.log.o("BXLSERVICE", "PrintBarcode_write_ERROR");
                if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
                if (mConnectedThread != null) {mConnectedThread.interrupt();bTerminate =true;android.os.SystemClock.sleep(100);mConnectedThread.cancel();mConnectedThread = null;}
                TextLog.log.o("BXLSERVICE", "PrintBarcode_Unable to write; closed the socket and get out");
            }

            if (m_lState==604) {
                recievedState = false; MsgType = 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if(Com_Mode == 2 && mKeepConnection==false) Disconnect(0);
        return returnValue[0];
    }

    public int PrintDownloadedImage(String FileURL, String WorkingDirectory, int Width, int Alignment, int Level) {
        int i = 0;

        // The local file name is the part of FileURL after its last '/'.
        String imageName = FileURL.substring(FileURL.lastIndexOf('/') + 1);
        String localImagePath = null;

        if (WorkingDirectory.lastIndexOf('/') != WorkingDirectory.length()) {
            localImagePath = WorkingDirectory + "/" + imageName;
        } else {
            localImagePath = WorkingDirectory + imageName;
        }
        File localImage = new File(localImagePath);

        // Any existing file with that name is deleted and replaced by the download.
        if (localImage.exists()) {
            localImage.delete();
        }

        try {
            localImage.createNewFile();

            URL imageURL = new URL(FileURL);

            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();

            byte[] raster = new byte[4096];

            for(i = 0 ; i < raster.length ;i++) raster[i] = 0;

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fos = new FileOutputStream(localImagePath);
            int readCount = 0;
            // Copies the response in chunks of up to 4096 bytes until read stops returning a
            // positive count.
            while( (readCount = bis.read(raster)) > 0){
                fos.write(raster, 0, readCount);
            }
            bis.close();
            fos.close();
            conn.disconnect();
        } catch(Exception e) {
            e.printStackTrace();
            TextLog.log.o("TAG", "Create Image file fail");
            // Any failure while creating, downloading or writing the file returns 501, and nothing
            // is printed.
            return 501;
        }
        return  PrintImage(localImagePath, Width, Alignment, Level);
    }

    public int PrintImage(String fileName, int width, int alignment, int level) {

        int returnValue = 0;

        // The printImage2 result is returned unchanged.
        returnValue = printImage2(fileName, width, alignment, level);

        return returnValue;
    }

}
