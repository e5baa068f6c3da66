package com.sylano.unityandroidbluetoothlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Does Unity's part under Robolectric: the game's activity, the radio with two paired
 * devices, and one thread of its own, the Unity thread, that calls the plug-in.
 */
public abstract class UnityHost {

	static final String DONGLE = "00:11:22:33:44:55";
	static final String HEADSET = "66:77:88:99:AA:BB";

	protected Activity activity;
	protected BluetoothAdapter adapter;
	protected SCUnityBluetooth plugin;
	private ExecutorService unityThread;

	@Before
	public void startUnity() throws Exception {
		// Cleared so getInstance makes a new plug-in for this test's activity and adapter instead
		// of returning an earlier one.
		SCUnityBluetooth._instance = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before getInstance below, which runs with this activity in place.
		UnityPlayer.currentActivity = activity;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Keeps DONGLE ahead of HEADSET, so the listing order is fixed.
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		paired.add(device(DONGLE, "Sylano SC1"));
		paired.add(device(HEADSET, "Headset"));
		shadowOf(adapter).setBondedDevices(paired);
		// A single thread, so every plug-in call runs on one thread, as under Unity.
		unityThread = Executors.newSingleThreadExecutor();
		unity(() -> plugin = SCUnityBluetooth.getInstance());
	}

	@After
	public void stopUnity() throws Exception {
		// Ends any session and its threads before the next test.
		unity(() -> plugin.androidBluetoothDisconnect());
		unityThread.shutdown();
	}

	protected BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Runs a call on the Unity thread and waits for it. */
	protected void unity(Runnable call) throws Exception {
		// A failure in the call comes back wrapped in ExecutionException, and a call longer than
		// 30 s throws TimeoutException.
		unityThread.submit(call).get(30, TimeUnit.SECONDS);
	}

	/** The device's end of the socket that the plug-in holds. */
	protected ShadowBluetoothSocket deviceEnd() {
		// Reads the private field by name; renaming it breaks every test that uses the socket.
		return shadowOf((BluetoothSocket) ReflectionHelpers.getField(plugin, "mBTSocket"));
	}

	/** What the game's objects got, in order. */
	protected static List<String> messages() {
		List<String> messages = new ArrayList<>();
		// Only entries under the tag Unity, which UnitySendMessage writes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Waits up to 10 s for a message that starts so. */
	protected static String awaitMessage(String start) throws InterruptedException {
		Predicate<String> match = message -> message.startsWith(start);
		awaitUntil(() -> messages().stream().anyMatch(match));
		// Returns the first match in the whole log, not the newest.
		return messages().stream().filter(match).findFirst()
				.orElseThrow(() -> new AssertionError("No message " + start + " in " + messages()));
	}

	/** Waits up to 10 s for the condition to hold. */
	protected static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms and returns quietly at the deadline; callers check the outcome
		// themselves.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}
}
