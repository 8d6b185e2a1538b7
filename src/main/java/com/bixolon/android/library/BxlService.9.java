package com.bixolon.android.library;
import android.os.SystemClock;
import java.nio.ByteBuffer;

public class BxlService {
    static boolean recievedState = true;

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private int MsgType;
    private boolean connectState = false;
    private byte[] recvBuffer = new byte[3074];
    private int recvBytes;
    private String reAddr = new String();
    private int m_lState = 600;
    private int Com_Mode = 0;
    private int StatusCheck = 0;
    private static final byte[] ESC_AlignNormal = {0x1b, 0x61, 0x00};
    private static final byte[] ESC_AlignCenter = {};
    private static final byte[] ESC_AlignRight = {};
    private static final byte[] GS_B_Enabled = {};
    private static final byte[] GS_B_Disabled = {0x1D, 0x42, 0x00};
    private static byte[] GS_FontSize = {0x1D, 0x21, 0x00};
    private static byte[] ESC_FontChar = {0x1B, 0x21, 0x00};
    private static final byte[] Label_Mode = {};
    private static final byte[] Receipt_Mode = {};
    private static final byte[] Auto_Calibration = {};
    private boolean bTerminate = false;
    private boolean mIsPageMode;

    public int SetPrintArea(int horizontalStartingPosition, int verticalStartingPosition, int horizontalWidth, int verticalWidth) {

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SetPrintArea status fail : ");
            return StatusCheck;
        }

        if (!mIsPageMode) {
            return 103;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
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
        int returnValue = 0;
        try {
            ByteBuffer out_msg = ByteBuffer.allocate(10);
            out_msg.put((byte) 0x1b);
            out_msg.put((byte) 0x57);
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }

    public int SelectPrintDirection(int printDirection) {

        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "SelectPrintDirection_Printer status fail : ");
            return StatusCheck;
        }

        if (!mIsPageMode) {
            return 103;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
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
        int returnValue = 0;
        try {
            ByteBuffer out_msg = ByteBuffer.allocate(3);
            out_msg.put((byte) 0x1b);
            out_msg.put((byte) 0x54);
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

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

        int returnValue = 0;
        try {
            ByteBuffer out_msg = ByteBuffer.allocate(4);
            out_msg.put((byte) 0x1d);
            out_msg.put((byte) 0x24);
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    private ConfigurationTool mConfigurationTool = new ConfigurationTool();

    public int GetConfiguration(String[] Configurations) {
        int printerModelID = GetPrinterModel();
        if (printerModelID == 3000 || printerModelID == 3100 || printerModelID == 3120 || printerModelID == 2002 || printerModelID == 4000) {
            int returnValue = mConfigurationTool.start(reAddr, true, null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TextLog.log.o("BXLSERVICE", e.toString());
            }
            try {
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

    public int SetConfiguration(String[] Configurations) {
        int printerModelID = GetPrinterModel();

        if (printerModelID == 3000 || printerModelID == 3100 || printerModelID == 3120 || printerModelID == 2002 || printerModelID == 4000) {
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

    public String GetSDKVersion() {
        return "1.6.0";
    }

    public int InitializePrinter() {
        TextLog.log.o("BXLSERVICE", "InitializePrinter");
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "InitializePrinter status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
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
        int returnValue = 0;
        try {
            recvBytes = 0;
            byte[] msg = new byte[2];
            msg[0] = 0x1b;
            msg[1] = 0x40;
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    public int CutPartially() {
        int returnValue = 0;
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "CutPartially status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        try {
            int printerModelID = GetPrinterModel();
            if (printerModelID == 3100 || printerModelID == 3120 || printerModelID == 3500 || printerModelID == 3520) {
                TextLog.log.o("BXLSERVICE", "CutPartially");
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                recvBytes = 0;
                byte[] msg = new byte[2];
                msg[0] = 0x1b;
                msg[1] = 0x69;
                returnValue = write(msg);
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
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
            } else
                returnValue = 103;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    public int RingMelodyBox(int count) {
        return KickOutDrawer(count);

    }

    public int KickOutDrawer(int pin) {
        int returnValue = 0;
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "KickOutDrawer status fail : ");
            return StatusCheck;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        try {
            int printerModelID = GetPrinterModel();
            if ((printerModelID == 3100 || printerModelID == 3120 || printerModelID == 3500 || printerModelID == 3520)) {
                TextLog.log.o("BXLSERVICE", "KickOutDrawer");
                if (m_lState == 604) {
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
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
            } else
                returnValue = 103;
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    private boolean mKeepConnection = false;

    public void SetConnection(boolean isKeep) {

        mKeepConnection = isKeep;
    }

    public String GetSerialNumber() {
        if (StatusCheck != 0) {
            TextLog.log.o("BXLSERVICE", "GetSerialNumber status fail : ");
            return null;
        }
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return null;
            }
        }
        for (int i = 0; i < recvBuffer.length; i++) {
            recvBuffer[i] = 0;
        }
        MsgType = 11;
        byte[] msg = null;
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
        String serialNumber = null;
        // Poll for the reply: 100 rounds of 100 ms
        for (int i = 0; i < 100; i++) {
            TextLog.log.o("tracer : ", "recievedState : " + recievedState + "" + MsgType + "  recvbyte : " + recvBytes);
            TextLog.log.o("BXLSERVICE", "GetSerialNumber_readBuffer check repeat :" + i);
            SystemClock.sleep(100);
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        TextLog.log.o("serialNumber: " + serialNumber);

        return serialNumber;
    }

    public int RegisterPin(String StringofPin) {
        TextLog.log.o("BXLSERVICE", "RegisterPin");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
                    recievedState = false;
                    MsgType = 2;
                }
                return 401;
            }
        }
        int returnValue = 0;
        try {
            if (StatusCheck != 0) {
                TextLog.log.o("BXLSERVICE", "RegisterPin_Printer status fail : ");
                returnValue = StatusCheck;
                throw new Exception();
            }
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
            if (StringofPin == null) {
                returnValue = 201;
                throw new Exception();
            }
            byte[] messagePrefix = StringofPin.getBytes();
            if (messagePrefix.length != 4) {
                returnValue = 201;
                throw new Exception();
            }
            ByteBuffer out_msg = ByteBuffer.allocate(3 + messagePrefix.length);
            byte[] messagePrefix2 = {};
            out_msg.put(messagePrefix2);
            out_msg.put(messagePrefix);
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }
        return returnValue;
    }

    public int InitializeDukptKey(final String keyData, String KeySerialNumber) {
        TextLog.log.o("BXLSERVICE", "InitializeDukptKey");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
            if (keyData == null || KeySerialNumber == null) {
                returnValue = 201;
                throw new Exception();
            }
            byte[] messagePrefix_keyData = keyData.getBytes();
            byte[] messagePrefix2_KeySerialNumber = KeySerialNumber.getBytes();
            if (messagePrefix_keyData.length != 32 || messagePrefix2_KeySerialNumber.length != 20) {
                returnValue = 201;
                throw new Exception();
            }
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }

    public int SetStartSentinel(int trackNumber, String sentinel) {
        TextLog.log.o("BXLSERVICE", "SetStartSentinel");
        if (!connectState) {
            if (ReConnect() != 0) {
                if (m_lState == 604) {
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
            if (sentinel == null || trackNumber < 1 || trackNumber > 3) {
                returnValue = 201;
                throw new Exception();
            }
            byte[] messagePrefix_sentinel = sentinel.getBytes();
            if (messagePrefix_sentinel.length > 10) {
                returnValue = 201;
                throw new Exception();
            }
            ByteBuffer out_msg = ByteBuffer.allocate(7 + messagePrefix_sentinel.length);
            out_msg.put(new byte[]{});
            out_msg.put((byte) ((messagePrefix_sentinel.length + 2) % 256));
            out_msg.put((byte) ((messagePrefix_sentinel.length + 2) / 256));
            out_msg.put((byte) (0x32));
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
            if (m_lState == 604) {
                recievedState = false;
                MsgType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextLog.log.o("BXLSERVICE", e.toString());
        }
        if (Com_Mode == 2 && !mKeepConnection) {
            Disconnect(0);
        }

        return returnValue;
    }

}
