package com.bixolon.android.library;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Opens a USB printer-class interface through Android's USB host APIs, sends
 * commands over its bulk OUT endpoint and polls its bulk IN endpoint for status.
 */

public class UsbLauncher implements Runnable {
    private static final String TAG = "BXLSERVICE";
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
    private Handler mHandler;
    private Thread mThread;
    private byte[] mBuffer;
    private UsbDeviceConnection mConnection;


    // printer commands switching line status back on and off
    private final byte[] ENABLE_LSB = new byte[]{0x1D, 0x61, '\u000F'};

    private final byte[] DISABLE_LSB = new byte[]{0x1D, 0x61, 0x00};

    static final int MAX_TRANSFER_LENGTH = 16384;

    private static final int STATE_DONE = 0;
    private static final int STATE_RUNNING = 1;

    private int mState;
    private Activity mActivity;
    private int mResponseWaitTime;

    byte[] storebuffer = new byte[]{0x14, 0x00, 0x00, 0x0F};


    public UsbLauncher(UsbManager manager, Activity activity, Handler handler, byte[] buffer) {
        mUsbManager = manager;
        mActivity = activity;
        mHandler = handler;
        mBuffer = buffer;
    }

    /**
     * Opens the first attached device offering a usable printer interface and
     * starts the status polling thread.
     *
     * @return True if a device was opened.
     **/
    public boolean connect() {
        UsbInterface intf = null;

        boolean result = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            intf = findUsbInterface(device);
            if (setUsbInterface(device, intf)) {
                result = true;
                break;
            }
        }
        if (result) {
            sendCommand(ENABLE_LSB);
            mThread = new Thread(this);
            mThread.start();
        }
        return result;
    }

    /**
     * Disables status back, releases the interface and stops polling.
     */
    public void disconnect() {
        sendCommand(DISABLE_LSB);
        // release interface.
        setUsbInterface(null, null);
        mState = STATE_DONE;
        mThread = null;
    }


    /**
     * Releases any interface currently held, then tries to open the given
     * device and claim the given interface.
     *
     * @return True if the interface was claimed.
     */
    private boolean setUsbInterface(UsbDevice device, UsbInterface intf) {

        if (mConnection != null) {
            if (mInterface != null) {
                mConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mConnection.close();
            mDevice = null;
            mConnection = null;
        }

        if (device != null && intf != null) {
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection != null) {
                TextLog.log.o(TAG, "open succeeded");
                if (connection.claimInterface(intf, true)) {
                    TextLog.log.o(TAG, "claim interface succeeded");
                    mDevice = device;
                    mConnection = connection;
                    mInterface = intf;
                    setDevice(mDevice);
                    TextLog.log.o(TAG, "call start");
                    return true;
                } else {
                    TextLog.log.o(TAG, "claim interface failed");
                    connection.close();
                }
            } else {
                TextLog.log.o(TAG, "open failed");
            }
        }
        return false;
    }

    /**
     * Gets the first bidirectional printer-class interface (class 7, subclass 1,
     * protocol 2) from a usb device.
     *
     * @param device The USB device to find an interface in.
     * @return The interface, or null if none available.
     */
    private static UsbInterface findUsbInterface(UsbDevice device) {
        TextLog.log.o(TAG, "findUsbInterface " + device);

        int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            TextLog.log.o("intf.getInterfaceClass(): " + intf.getInterfaceClass() +
                    "\nintf.getInterfaceSubclass(): " + intf.getInterfaceSubclass() +
                    "\nintf.getInterfaceProtocol(): " + intf.getInterfaceProtocol());

            if (intf.getInterfaceClass() == 7 && intf.getInterfaceSubclass() == 1 && intf.getInterfaceProtocol() == 2) {
                return intf;
            }
        }
        return null;
    }

    /**
     * Picks the bulk IN and bulk OUT endpoints of the claimed interface.
     *
     * @param device actual device
     */
    private void setDevice(UsbDevice device) {
        TextLog.log.o(TAG, "setDevice " + device);

        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;

        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                } else {
                    epIn = ep;
                }
            }
        }
        if (epOut == null || epIn == null) {
            throw new IllegalArgumentException("not all endpoints found");
        }
        mEndpointOut = epOut;
        mEndpointIn = epIn;
    }

    public int sendCommand(byte[] buf) {
        int count = 0;
        try {
            TextLog.log.o("sendCommand(" + buf.length + ")");
            synchronized (UsbLauncher.this) {
                if (mConnection != null) {
                    int offset = 0;
                    int length;
                    while (count >= 0 && offset < buf.length) {
                        length = buf.length - offset;
                        if (length > MAX_TRANSFER_LENGTH) {
                            length = MAX_TRANSFER_LENGTH;
                        }
                        byte[] buffer = new byte[length];
                        for (int i = 0; i < buffer.length; i++) {
                            buffer[i] = buf[i + offset];
                        }
                        TextLog.log.o(TAG, "start bulkTransfer");
                        count = mConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, 0);
                        TextLog.log.o("BxlService", "data transferred (" + count + ") [" + toHexString(buffer) + "]");

                        offset += count;
                        TextLog.log.o(TAG, "bulkTransfer(mEndpointOut): " + count + "(total: " + offset + ")");
                    }
                    // a failed transfer (-1) is returned as it is
                    if (count >= 0) count = offset;
                }
            }
        } catch (Exception ex) {
            TextLog.log.o(TAG, ex.toString());
            return 0;
        }
        return count;
    }

    private String toHexString(byte[] data) {
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                String hex = Integer.toHexString((int) data[i] & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
                if (i < data.length - 1)
                    sb.append(' ');
            }
            return sb.toString();
        }
        return null;
    }

    void setResponseWaitTime(int responseWaitTime) {
        mResponseWaitTime = responseWaitTime;
    }

    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.wrap(mBuffer);
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mEndpointIn);
        mState = STATE_RUNNING;
        while (mState == STATE_RUNNING) {
            request.queue(buffer, buffer.capacity());
            // disconnect() may clear mConnection at any time
            UsbDeviceConnection connection = mConnection;
            if (connection != null && connection.requestWait() == request) {
                TextLog.log.o(TAG, "got status " + toHexString(buffer.array()));
                TextLog.log.o(TAG, "test storebuffer " + toHexString(storebuffer));
                TextLog.log.o(TAG, "length" + storebuffer.length);

                if ((buffer.get(0) & (0x10)) == 0x10 && (buffer.get(3) == 0x0F)) {
                    if (storebuffer[0] == buffer.get(0) && storebuffer[1] == buffer.get(1)
                            && storebuffer[2] == buffer.get(2)) {
                        // unchanged status: poll again right away
                        continue;
                    } else {
                        storebuffer[0] = buffer.get(0);
                        storebuffer[1] = buffer.get(1);
                        storebuffer[2] = buffer.get(2);
                        storebuffer[3] = buffer.get(3);
                        BxlService.transmitLastStatusBack(storebuffer, mHandler, mActivity);
                        buffer.clear();
                    }
                } else {
                    BxlService.recievedState = true;
                }


                TextLog.log.o(TAG, "mResponseWaitTime: " + mResponseWaitTime);
                try {
                    Thread.sleep(mResponseWaitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //clear buffer
                TextLog.log.o(TAG, "UsbLauncher: clear buffer");
                for (int i = 0; i < buffer.capacity(); i++) {
                    buffer.put(i, (byte) 0x00);
                }

                // wait 100 ms.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    TextLog.log.o(TAG, e.toString());
                }


            } else {
                // if requestWait() fails, stop polling
                TextLog.log.o(TAG, "requestWait failed, exiting");
                break;
            }
        }
        request.close();
    }
}
