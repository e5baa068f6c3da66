/*
 * Goes once through the steps a game takes, from setup and filtered listing to connect, data both
 * ways, disconnect and teardown, and prints what the game and the device got. Apart from
 * awaitMessage failing after 10 s, it asserts nothing.
 */
package com.sylano.unityandroidbluetoothlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;

/**
 * The start: every step that a Unity game takes, with Robolectric as the phone and its
 * Bluetooth shadows as the radio and the device. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends UnityHost {

	@Test
	public void run() throws Exception {
		unity(() -> plugin.androidBluetoothInitialize());
		unity(() -> plugin.androidBluetoothSetDeviceFilterString("Sylano"));
		unity(() -> plugin.androidStartBluetoothDiscoverWithConnect(""));
		// A listing reads "Device Available~name~address", so field 2 is the address to open.
		String address = awaitMessage("BluetoothReceiver.OnBluetoothMessage: Device Available~").split("~")[2];
		unity(() -> plugin.androidBluetoothOpenSession(address));
		awaitMessage("BluetoothReceiver.OnBluetoothMessage: Device Connected~");

		deviceEnd().getInputStreamFeeder().write(new byte[] { 'S', 'C', '1' });
		awaitMessage("BluetoothReceiver.OnBluetoothData: ");
		unity(() -> plugin.androidBluetoothSendData(new byte[] { 0x01, 0x02, 0x03 }));
		// The sink is read only after the send returns, taking whatever bytes are present.
		InputStream sink = deviceEnd().getOutputStreamSink();
		byte[] received = new byte[sink.available()];
		sink.read(received);

		// Disconnect comes before DeInitialize, the reverse of the order of setup.
		unity(() -> plugin.androidBluetoothDisconnect());
		unity(() -> plugin.androidBluetoothDeInitialize());

		System.out.println("Messages that the game got:");
		for (String message : messages()) {
			System.out.println("  " + message.trim());
		}
		System.out.println("Bytes that the device got: " + Arrays.toString(received));
	}
}
