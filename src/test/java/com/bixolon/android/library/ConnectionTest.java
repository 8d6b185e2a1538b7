package com.bixolon.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConnectionTest extends PrinterTestBase {

	@Test
	public void tcpConnectPrintsAndReconnects() throws IOException {
		assertEquals(0, connect());
		assertEquals(0, service.PrintText("over tcp\n", 0, 0, 0));
		await("text: over tcp");
		// without keep-connection the print dropped the link, so a query that does not reconnect
		// finds no connection
		assertEquals(402, service.GetPrinterModel());
		assertEquals(0, service.ReConnect());
		// The Bluetooth settings call is refused with 103 over a TCP link.
		assertEquals(103, service.SetBluetoothInterface(true, 1, "0000".getBytes(), "Kitchen"));
		assertEquals(0, service.Disconnect());

		// Through this overload the link stays open after a print, so the model query that got 402
		// above now returns 2002.
		assertEquals(0, service.Connect("127.0.0.1", port, null, null, 3000));
		assertEquals(0, service.PrintText("kept\n", 0, 0, 0));
		assertEquals(2002, service.GetPrinterModel());
		// a link the printer closed is opened again by the next call
		printer.drop();
		// Polls the private connectState field until the service sees the link is gone; the result
		// is ignored, and the next call is what must succeed.
		waitFor(5000, () -> !ReflectionHelpers.<Boolean>getField(service, "connectState"));
		assertEquals(0, service.GetStatus());

		// Binds a free port and closes it, so nothing listens there and a fresh service's Connect
		// fails with 401 within its 1000 ms timeout.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(401, new BxlService().Connect("127.0.0.1", closed.getLocalPort(), 1000));
	}

	@Test
	public void bluetoothConnectsToBondedPrinterAndChecksReaderSettings() throws Exception {
		// Connect() with no arguments finds the printer among the adapter's bonded devices, so
		// exactly one is bonded here.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:19:01:02:03:04")));

		assertEquals(0, service.Connect());
		attach(ReflectionHelpers.getField(service, "mSocket"));
		assertEquals(0, service.PrintText("over bluetooth\n", 0, 0, 0));
		await("text: over bluetooth");
		// Mode 2 is accepted and the name can be read back; mode 4 is refused with 201.
		assertEquals(0, service.SetBluetoothInterface(true, 2, "0000".getBytes(), "Kitchen"));
		assertEquals("Kitchen", service.GetPrinterName());
		assertEquals(201, service.SetBluetoothInterface(true, 4, "0000".getBytes(), "Kitchen"));

		BluetoothSocket first = ReflectionHelpers.getField(service, "mSocket");
		Thread attacher = new Thread(() -> {
			BluetoothSocket socket;
			while ((socket = ReflectionHelpers.getField(service, "mSocket")) == first || socket == null) {
				sleep(10);
			}
			attach(socket);
		});
		attacher.start();
		// a reply that comes while write() pauses still counts
		printer.latency = 0;
		assertEquals(0, service.Connect("00:19:01:02:03:04"));
		// The library sent this query over the new socket.
		await("1b 4d 49");
		attacher.join();
		assertNotSame(first, ReflectionHelpers.getField(service, "mSocket"));
	}

	private void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		printer.start(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
	}

	@Test
	public void usbConnectsAndStatusBackReachesHandler() throws Exception {
		printer.offlineStatus = 0x04; // cover open
		// The device is registered with permission already granted, so Connect needs no permission
		// prompt.
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(printerDevice(), true);
		List<Integer> messages = new ArrayList<>();
		// Records the what code of each message the library posts.
		Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));
		Activity activity = Robolectric.buildActivity(Activity.class).get();

		assertEquals(0, service.Connect(manager, activity, handler));
		// The connection object is private to the service's USB launcher, so it is reached by
		// reflection.
		UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mUsbLauncher"), "mConnection");
		ShadowUsbDeviceConnection usb = shadowOf(connection);
		printer.start(usb.getOutgoingDataStream(), new OutputStream() {
			@Override
			public void write(int b) {
				// Single bytes take the same path as arrays.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				// the library queues its whole receive buffer; the transfer ends with the answer
				byte[] transfer = Arrays.copyOf(Arrays.copyOfRange(b, off, off + len), 3074);
				// writeIncomingData throws until the library has queued a read, so it is retried
				// every 10 ms; past 200 tries, about 2 s, the exception is rethrown.
				for (int tries = 0;; tries++) {
					try {
						usb.writeIncomingData(transfer);
						return;
					} catch (IllegalStateException notQueuedYet) {
						if (tries > 200) {
							throw notQueuedYet;
						}
						sleep(10);
					}
				}
			}
		});
		// Waits for the command the library sends after connecting, before looking for its
		// message.
		await("1d 61 0f");
		waitFor(5000, () -> {
			// Under Robolectric the main looper runs posted messages only when idled, so it is
			// idled on every poll.
			ShadowLooper.idleMainLooper();
			return messages.contains(BxlService.BXL_STS_COVEROPEN);
		});
		assertEquals(Collections.singletonList(BxlService.BXL_STS_COVEROPEN), messages);

		assertEquals(0, service.PrintText("over usb\n", 0, 0, 0));
		await("text: over usb");

		// a failed transfer is a failed call, and the next write finds no link
		assertEquals(2002, service.GetPrinterModel());
		// After the OUT pipe is closed the print fails with 402, and so does the raw write that
		// follows.
		unplug(usb);
		assertEquals(402, service.PrintNVImage(1));
		assertEquals(402, service.write(new byte[] { 0x0a }));
		// ReConnect builds a new connection object, so the field is read again before that one is
		// unplugged.
		assertEquals(0, service.ReConnect());
		connection = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mUsbLauncher"), "mConnection");
		unplug(shadowOf(connection));
		assertEquals(402, service.PrintFsNvImage(1));
	}

	/** Closes the pipe behind the connection's bulk OUT endpoint, so that each transfer fails. */
	private static void unplug(ShadowUsbDeviceConnection usb) throws IOException {
		((InputStream) ReflectionHelpers.getField(usb, "outgoingDataPipedInputStream")).close();
	}

	/**
	 * One interface of class 7, the USB printer class, with a bulk IN endpoint at 0x81 and a bulk
	 * OUT one at 0x01, each of 64 bytes.
	 */
	private static UsbDevice printerDevice() {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
		configuration.setInterfaces(new Parcelable[] { printerInterface });
		// The vendor and product IDs given here are the ones the USB Connect is expected to look
		// for.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1504, 0x0006, 0, 0, 0, "stand-in", "printer", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}
}
