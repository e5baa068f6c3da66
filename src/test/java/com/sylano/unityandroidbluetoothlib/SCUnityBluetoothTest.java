/*
 * Runs the plug-in under Robolectric through the host in UnityHost, making each call on its single
 * Unity thread with unity() and judging the result by what the game got. The checks cover the
 * "object.method: text" lines that UnitySendMessage logs under the tag Unity, the bytes in the
 * shadow socket, and the notifications and dialogs Robolectric records. Replies can come from
 * threads the test does not control, so checks poll with awaitMessage or awaitUntil for up to 10
 * s. Tests that need the socket call connect first, since deviceEnd reads the plug-in's socket
 * field.
 */
package com.sylano.unityandroidbluetoothlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SCUnityBluetoothTest extends UnityHost {

	/**
	 * Game object and method joined as the stub logs them, so a whole message reads, for example,
	 * "BluetoothReceiver.OnBluetoothMessage: Initialized".
	 */
	static final String MESSAGE = "BluetoothReceiver.OnBluetoothMessage: ";
	static final String DATA = "BluetoothReceiver.OnBluetoothData: ";

	/**
	 * Initialize must come before OpenSession, and waiting for "Device Connected~" makes sure the
	 * socket exists before any deviceEnd call.
	 */
	private void connect() throws Exception {
		unity(() -> plugin.androidBluetoothInitialize());
		unity(() -> plugin.androidBluetoothOpenSession(DONGLE));
		awaitMessage(MESSAGE + "Device Connected~");
	}

	@Test
	public void initializeRegistersAndDeInitializeUnregisters() throws Exception {
		unity(() -> plugin.androidBluetoothInitialize());
		// The log starts empty for each test, so Initialize must be the only message so far.
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), messages());
		assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

		unity(() -> plugin.androidBluetoothDeInitialize());
		assertEquals(MESSAGE + "DeInitialized", messages().get(messages().size() - 1));
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

		// Again on the same thread, as Unity calls it
		unity(() -> plugin.androidBluetoothInitialize());
		assertEquals(MESSAGE + "Initialized", messages().get(messages().size() - 1));
	}

	@Test
	public void listingSendsOnlyPairedDevicesThatMatchTheFilter() throws Exception {
		unity(() -> plugin.androidBluetoothInitialize());
		unity(() -> plugin.androidBluetoothSetDeviceFilterString("Sylano"));
		// Of the two paired devices, only "Sylano SC1" contains the filter, so the headset must
		// not appear, and completion must come last.
		unity(() -> plugin.androidStartBluetoothDiscoverWithConnect(""));
		assertEquals(Arrays.asList(MESSAGE + "Initialized",
				MESSAGE + "Device Available~Sylano SC1~" + DONGLE,
				MESSAGE + "Device Discovery Complete"), messages());
	}

	@Test
	public void sessionSendsDeviceBytesInBase64AndTestMessagesAsText() throws Exception {
		connect();
		// The connected message carries the paired name and then the address, split by "~".
		assertEquals(MESSAGE + "Device Connected~Sylano SC1~" + DONGLE, awaitMessage(MESSAGE + "Device Connected~"));

		// Fewer than 9 bytes are data even when they begin "Tes"
		deviceEnd().getInputStreamFeeder().write("Tes".getBytes("US-ASCII"));
		// The three bytes 0x54 0x65 0x73 encode to "VGVz", and Base64.DEFAULT adds the trailing
		// newline.
		assertEquals(DATA + "VGVz\n", awaitMessage(DATA));

		// Nine bytes starting "Test" come back as a test message stamped yyyy-mm-dd~hh:mm:ss
		// rather than as data.
		deviceEnd().getInputStreamFeeder().write("Test 1234".getBytes("US-ASCII"));
		assertTrue(awaitMessage(MESSAGE + "Test Msg~").matches(".*Test Msg~\\d{4}-\\d\\d-\\d\\d~\\d\\d:\\d\\d:\\d\\d"));
		// Only the earlier "Tes" counts as data, so the nine bytes made no data message.
		assertEquals(1, messages().stream().filter(m -> m.startsWith(DATA)).count());
	}

	@Test
	public void continuousConnectStartsAgainAfterThirtyFailedAttempts() throws Exception {
		unity(() -> plugin.androidBluetoothInitialize());
		// A name is no address: all 30 attempts fail
		unity(() -> plugin.androidBluetoothOpenSession("Sylano SC1"));
		// That log tag appearing marks a new round of attempts, after which a real address must
		// still connect.
		awaitUntil(() -> !ShadowLog.getLogsForTag("TIME FOR CONNECTION").isEmpty());
		unity(() -> plugin.androidBluetoothOpenSession(DONGLE));
		awaitMessage(MESSAGE + "Device Connected~Sylano SC1~" + DONGLE);
	}

	@Test
	public void sendDataReachesTheDeviceExceptInDemoModeOrNull() throws Exception {
		connect();
		InputStream sink = deviceEnd().getOutputStreamSink();
		unity(() -> plugin.androidBluetoothSendData(new byte[] { 0x01, 0x02, 0x03 }));
		// The buffer is sized to whatever the socket holds now, so only bytes already written are
		// compared.
		byte[] received = new byte[sink.available()];
		sink.read(received);
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x03 }, received);

		unity(() -> plugin.androidBluetoothSendData(null));
		unity(() -> plugin.setDemoMode(true));
		unity(() -> plugin.androidBluetoothSendData(new byte[] { 0x04 }));
		// Neither the null send nor the send in demo mode may leave any byte for the device.
		assertEquals(0, sink.available());
	}

	@Test
	public void pausedGameIsNotifiedOnceAnInterval() throws Exception {
		connect();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		unity(() -> plugin.androidBluetoothNotificationInterval(60000));
		// Each byte's message follows the notification check of the byte before
		deviceSends(1);
		deviceSends(2);
		// While the game is not paused, no data byte raises a notification.
		assertEquals(0, notifications.size());

		unity(() -> plugin.androidBluetoothPause(true));
		deviceSends(3);
		deviceSends(4);
		unity(() -> plugin.androidBluetoothPause(false));
		deviceSends(5);
		// Bytes 3 and 4 arrived while paused, 60 s apart at most, yet only one notification is
		// expected.
		assertEquals(1, notifications.size());
		assertEquals("LifeCycleTest needs to be launched.",
				notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * Writes a single byte and waits for its own data message, so bytes are handled one at a time;
	 * value 1 waits for "AQ==\n".
	 */
	private void deviceSends(int value) throws Exception {
		deviceEnd().getInputStreamFeeder().write(value);
		awaitMessage(DATA + Base64.encodeToString(new byte[] { (byte) value }, Base64.DEFAULT));
	}

	@Test
	public void disconnectSendsDeviceDisconnected() throws Exception {
		connect();
		long start = System.currentTimeMillis();
		unity(() -> plugin.androidBluetoothDisconnect());
		// The IO thread ends on the interrupt, before join's 5 s limit
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(MESSAGE + "Device Disconnected~Sylano SC1~" + DONGLE, awaitMessage(MESSAGE + "Device Disconnected"));
	}

	@Test
	public void disconnectStopsAnAttemptThatWaitsForTheRadio() throws Exception {
		// With the radio off, the connect attempt has nothing to connect to and keeps waiting.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		unity(() -> plugin.androidBluetoothInitialize());
		unity(() -> plugin.androidBluetoothOpenSession(DONGLE));
		// A device being set shows the attempt thread has started before its reference is taken.
		awaitUntil(() -> ReflectionHelpers.getField(plugin, "mBtDevice") != null);
		Thread attempt = ReflectionHelpers.getField(plugin, "mThreadConnect");
		unity(() -> plugin.androidBluetoothDisconnect());
		// Disconnect returns only after the waiting attempt thread has ended.
		assertFalse(attempt.isAlive());
	}

	@Test
	public void aclDisconnectedDisconnectsOnlyTheConnectedDevice() throws Exception {
		connect();
		aclDisconnected(HEADSET);
		// An ACL drop from another paired device must leave the session reporting nothing.
		assertTrue(messages().stream().noneMatch(m -> m.startsWith(MESSAGE + "Device Disconnected")));

		aclDisconnected(DONGLE);
		assertEquals(MESSAGE + "Device Disconnected~Sylano SC1~" + DONGLE, awaitMessage(MESSAGE + "Device Disconnected"));
	}

	/**
	 * Sends the broadcast for the given address, then idles the main looper so registered
	 * receivers run before the caller checks messages.
	 */
	private void aclDisconnected(String address) {
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void userBluetoothSettingsShowsThePairingDialog() throws Exception {
		unity(() -> plugin.androidBluetoothInitiateUserBluetoothSettings());
		// Idling runs anything the call posted to the main looper before the latest dialog is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Pair with Device", shadowOf(dialog).getTitle().toString());
		assertEquals("Please use the Android Bluetooth settings to pair with your Sylano device.",
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void resourceIdByNameFindsAndroidResources() {
		assertEquals(android.R.drawable.ic_dialog_alert, plugin.getResourseIdByName("android", "drawable", "ic_dialog_alert"));
		// An unknown name gives 0 rather than an exception.
		assertEquals(0, plugin.getResourseIdByName("android", "drawable", "no_such_drawable"));
	}
}
