/*
 * Connects a Unity game to a Bluetooth Classic serial device. Unity calls the android* methods on
 * a shared instance. Those methods either list bonded devices whose names start with a filter
 * prefix, or start a ContinuousConnectThread. That thread keeps starting ConnectThread attempts
 * until an IOThread owns a connected socket. The IOThread polls the socket, sends each chunk it
 * reads to the Unity object "BluetoothReceiver" and writes outgoing bytes. The threads share the
 * outer fields mBTSocket, mBtDevice, mThreadConnect and mThreadIO, and a new attempt starts only
 * while both thread fields are null. androidBluetoothInitialize must run first, because it sets
 * mBtAdapter and registers the receiver that onDestroy unregisters.
 */
package com.sylano.unityandroidbluetoothlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SCUnityBluetooth {

	/**
	 * Created lazily by getInstance; the static UnitySend(byte[], int) reaches the instance
	 * through it to post notifications.
	 */
	public static SCUnityBluetooth _instance;

	public static SCUnityBluetooth getInstance() {
		if (_instance == null) {
			_instance = new SCUnityBluetooth();
		}
		return _instance;
	}
	
	/**
	 * Status strings use "~" between fields, for example "Device Connected~name~address", which
	 * the Unity side splits.
	 */
	public static void UnitySend(String text) {
		UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothMessage", text);
	}

	public static void UnitySend(byte value[], int size) {
		// Only the first three bytes are checked, and only for reads of 9 or more bytes. A 12-byte
		// read starting "Tes" is replaced by "Test Msg~date~time". A 5-byte read goes out as
		// Base64: 8 characters plus the trailing newline that Base64.DEFAULT adds.
		if (size >= 9 && value[0] == 'T' && value[1] == 'e' && value[2] == 's') {
			// Check for Test Message
			UnitySend("Test Msg~" + DateFormat.format("yyyy-MM-dd", new Date()) + "~" 
					+ DateFormat.format("hh:mm:ss", new Date()));
		} else {
			UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothData", Base64.encodeToString(Arrays.copyOfRange(value, 0, size), Base64.DEFAULT));
		}
		// This runs for every chunk received, but androidNotifyUser posts nothing unless the app
		// is paused and the notification interval has passed.
		SCUnityBluetooth.getInstance().androidNotifyUser("LifeCycleTest needs to be launched.");
	}
	
	public static final String TAG = "SCUnityBluetooth";

	private static final String MessageDelimeter = "~";

	// Static UUID for SPP
	private static final UUID mUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket mBTSocket;
	private BluetoothAdapter mBtAdapter;
	private BluetoothDevice mBtDevice;
	private ContinuousConnectThread mThreadContinuousConnect;
	private ConnectThread mThreadConnect;
	private IOThread mThreadIO;
	/**
	 * Milliseconds, compared in alreadyNotified against the time since the last notification; it
	 * defaults to 0 until Unity sets it.
	 */
	private int _notificationInterval;
	private Date _notificationTime;
	/**
	 * A prefix matched with startsWith against device names; the empty default matches every name.
	 */
	private String deviceFilterString;
	private boolean mShutdownBt;
	/**
	 * When true, WriteToIOThread drops all output and the IOThread cleanup also reports a
	 * disconnect.
	 */
	private AtomicBoolean mDemoMode;
	public AtomicBoolean mRunning;
	private boolean _isPaused;
	/**
	 * Trimmed address of the connected device, matched against ACL disconnect events; it is empty
	 * whenever no IOThread owns a connection.
	 */
	private String _currentAddress;
	private boolean _alreadyNotified;
	
	public SCUnityBluetooth() {
		super();
		deviceFilterString = "";
		mDemoMode = new AtomicBoolean(false);
		mRunning = new AtomicBoolean();
		this.mShutdownBt = false;
		_isPaused = false;
		_alreadyNotified = false;
		_currentAddress = "";
	}
	
	// Broadcast receiver for ACL connect / disconnect events
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getName().startsWith(deviceFilterString)) {
					
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d(TAG, "ACTION_ACL_DISCONNECTED");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// Only a disconnect of the device this object is connected to triggers a full
				// disconnect; events for other devices are ignored, and exceptions from the
				// teardown are swallowed.
				if (_currentAddress.compareTo(device.getAddress().trim()) == 0)
					try {
						Log.d(TAG, "ACTION_ACL_DISCONNECTED with good address");
						androidBluetoothDisconnect();
					} catch (Exception e) {
					
					}
			}
		}
	};
	
	/**
	 * Makes up to 30 connect attempts for one address; on success it hands the socket to a new
	 * IOThread. Its own mRunning hides the outer field of the same name.
	 */
	protected class ConnectThread extends Thread {
		
		private String address;
		private AtomicBoolean mRunning = new AtomicBoolean(false);

		public ConnectThread(String address, String deviceName) {
			this.address = address;
			this.setName("ConnectThread");
		}

		public synchronized String getAddress() {
			return address;
		}

		public void cancel() {
			mRunning.set(false);
		}

		/**
		 * A socket left over from an earlier session is closed before any attempt, and the close
		 * is logged as a disconnect.
		 */
		public void run() {

			mRunning.set(true);

			try {
				if (mBTSocket != null) {
					try {
						mBTSocket.getInputStream().close();
						mBTSocket.getOutputStream().close();
					} catch (Exception e){
						
					}
					mBTSocket.close();
					onThreadDisconnect(new Exception());
				}
			} catch (Exception e) {
				Log.e(TAG,
						"Attempting to close socket before connect failed.", e);
			}

			long startTime = System.currentTimeMillis();

			// Each attempt ends in continue, meaning retry, or break, meaning stop. A cancel()
			// call or an interrupt stops the loop early; with an invalid address all 30 iterations
			// return at once.
			for (int x = 1; x <= 30 && mRunning.get(); x++) {

				try {
					if (Thread.interrupted())
						throw new InterruptedException();
					if (!BluetoothAdapter.checkBluetoothAddress(address))
						continue;

					// The cached device is reused only if its trimmed address equals the requested
					// one; otherwise the adapter resolves it again.
					if (mBtDevice == null
							|| !mBtDevice.getAddress().trim()
							.equals(address.trim())) {
						mBtDevice = mBtAdapter.getRemoteDevice(address);
					}

					if (mBtDevice == null)
						continue;

					if (Thread.interrupted())
						throw new InterruptedException();

					// Wait for the adapter to be on; an interrupt ends the attempts
					try {
						// Busy-waits without sleeping until the adapter reports STATE_ON. An
						// interrupt ends all attempts, and any other exception only skips to the
						// next attempt.
						while (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
							if (Thread.interrupted())
								throw new InterruptedException();
						}
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						continue;
					}

					// Every new attempt first closes and clears the previous socket, so at most
					// one socket is held at a time.
					if (mBTSocket != null) {
						try {
							mBTSocket.getInputStream().close();
						} catch (Exception e) {

						}
						try {
							mBTSocket.getOutputStream().close();
						} catch (Exception e) {

						}
						if (mBTSocket != null) {
							mBTSocket.close();
						}
						mBTSocket = null;

					}

					// Discovery is cancelled here and checked again just before connect(), so that
					// no scan is running while the socket connects.
					mBtAdapter.cancelDiscovery();
					try {
						
						// Tries the insecure RFCOMM socket on channel 1 through reflection. Any
						// failure leaves mBTSocket null, so the secure socket for the SPP UUID is
						// used instead.
						Method m = mBtDevice.getClass().getMethod(
								"createInsecureRfcommSocket",
								new Class[] { int.class });
						mBTSocket = (BluetoothSocket) m.invoke(mBtDevice, 1);
						
					} catch (Exception ex) {
						mBTSocket = null;
					}

					if (mBTSocket == null)
						mBTSocket = mBtDevice
								.createRfcommSocketToServiceRecord(mUUID);

					if (mBTSocket == null)
						continue;

					if (mBtAdapter.isDiscovering())
						mBtAdapter.cancelDiscovery();
					if (Thread.interrupted())
						throw new InterruptedException();

					if (mRunning.get()) {
						try {
							// connect() blocks. On failure the socket is closed and nulled, which
							// turns the next check into a retry.
							mBTSocket.connect();
						} catch (Exception e) {
							if (mBTSocket != null) {
								mBTSocket.close();
							}
							mBTSocket = null;
						}
						// Bail/reset if problem with socket
						if (mBTSocket == null)
							continue;
						// Retry while an IO thread is still running
						if (mThreadIO != null && mThreadIO.isAlive())
							continue;

						// The field is cleared before the IOThread starts, so once the IOThread
						// ends the supervisor sees both fields null and can start another attempt.
						synchronized (this) {
							mThreadConnect = null;
						}

						// The constructor fetches the socket streams; an IOException here is
						// caught below and counts as a failed attempt.
						mThreadIO = new IOThread(mBTSocket);
						mThreadIO.setPriority(Thread.MAX_PRIORITY);
						mThreadIO.start();

						// Recorded so the broadcast receiver can tell a disconnect of this device
						// from a disconnect of other devices.
						_currentAddress = mBtDevice.getAddress().trim();
						UnitySend("Device Connected~" + mBtDevice.getName().trim() + "~"
								+ mBtDevice.getAddress().trim());
						break;					
					}
				} catch (InterruptedException e) {
					break;
				}

				catch (IOException ioEx) {
					Log.e(TAG,
							"Attempt " + x + " to connect to " + address
									+ " failed. ", ioEx);
					continue;
				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}
			}

			long endTime = System.currentTimeMillis();
			// Converts milliseconds to seconds; 4500 ms logs as 4.5.
			float elapsedTime = (endTime - startTime) / 1000f;
			Log.d("TIME FOR CONNECTION", Float.toString(elapsedTime));

			mRunning.set(false);
			// Cleared only if no newer ConnectThread has replaced this one; the success path has
			// already cleared it.
			if (mThreadConnect == this)
				mThreadConnect = null;
		}
	}

	/**
	 * Supervisor that keeps a connection alive. It starts a ConnectThread whenever no connect or
	 * IO thread exists, and otherwise waits. An interrupt during its sleep leaves the loop through
	 * the catch-all.
	 */
	protected class ContinuousConnectThread extends Thread {
		
		private AtomicBoolean mRunning = new AtomicBoolean(false);
		private String address;

		public ContinuousConnectThread(String address, String deviceName) {
			this.address = address;
			setName("ContinuousConnectThread");
		}

		public synchronized String getAddress() {
			return address;
		}

		public synchronized void setAddress(String address) {
			this.address = address;
		}

		public void cancel() {
			mRunning.set(false);
		}

		public void run() {
			mRunning.set(true);
			try {
				while (mRunning.get()) {
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					// After a start the loop repeats without sleeping. The new mThreadConnect is
					// then non-null, so the next pass takes a wait branch.
					if (mThreadConnect == null && mThreadIO == null) {
						Log.d(TAG, "ContinuousConnectThread starting ConnectThread.");
						// The address is read only when the attempt starts, so setAddress affects
						// the next ConnectThread, not a running one.
						mThreadConnect = new ConnectThread(address,
								deviceFilterString);
						mThreadConnect.start();
					} else if (_isPaused || mThreadIO != null) {
						Log.d(TAG, "ContinuousConnectThread long wait.");
						Thread.sleep(5000);
					} else {
						Log.d(TAG, "ContinuousConnectThread short wait.");
						Thread.sleep(1000);
					}
				}
			} catch (Exception e) {
			}
			mRunning.set(false);
		}
	}

	/**
	 * Owns one connected socket: it sends incoming data to Unity and writes outgoing data to the
	 * device. When it ends, it closes the socket and clears mThreadIO.
	 */
	public class IOThread extends Thread {
		public static final String IOTAG = "IOThread";
		private BluetoothSocket socket;
		private InputStream streamIn;
		private OutputStream streamOut;
		private AtomicBoolean mRunning = new AtomicBoolean();
		private BlockingQueue<byte[]> ioQueue = null;
		private AtomicBoolean timeOutFlag;

		public IOThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			this.streamIn = this.socket.getInputStream();
			this.streamOut = this.socket.getOutputStream();
			this.setName("ListenerThread");
			mRunning.set(true);
		}

		public void run() {

			// No single read returns more than 5160 bytes; any extra data stays in the stream for
			// the next pass.
			final int buffer_size = 5160;

			byte[] buffer = new byte[buffer_size];
			byte[] iobuffer = null;
			int bytes = 0;
			int processCount = 0;

			try {
				// Each pass writes queued output, if any, and then waits for input; leaving the
				// inner wait without data ends the thread.
				while (true) {
					// Handle Output

					if (ioQueue != null)
						iobuffer = ioQueue.peek();
					if (iobuffer != null)
						try {
							WriteToIOThread(iobuffer);
						} catch (Exception e) {
							e.printStackTrace();
						}

					// Handle input
					boolean dataReady = false;

					// Polls available() every 20 ms. An interrupt during the sleep exits with
					// dataReady false, and that is how androidBluetoothDisconnect stops this
					// thread.
					while (true)
					{
						// Stop waiting once the socket is gone
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							if (!this.socket.isConnected())
								break;
						}
						if (streamIn == null)
							break;

						bytes = this.streamIn.available();
						if (bytes > 0) {
							dataReady = true;
							break;
						} else {
							try {
								Thread.sleep(20);
								bytes = 0;
							} catch (Exception e) {
								bytes = 0;
								break;
							}
						}
					}

					if (dataReady) {
						// Reads at most the smaller of available bytes and buffer size. For
						// example, 8000 available bytes give a 5160-byte read now and 2840 bytes
						// on a later pass.
						bytes = this.streamIn.read(
								buffer,
								0,
								Math.min(
										bytes,
										buffer_size));
						if (bytes > 0) {
							// Periodically trigger garbage collection
							processCount++;
							// Runs a garbage collection after every 2000 non-empty reads, then
							// resets the counter.
							if (processCount >= 2000) {
								System.gc();
								processCount = 0;
							}
							UnitySend(buffer, bytes);
						}
					} else {
						break;
					}
				}

			} catch (IOException e) {
				mRunning.set(false);
				Log.e(IOTAG, "IOException occurred, closing thread", e);
			} catch (IndexOutOfBoundsException inde) {
				Log.e(IOTAG, "IndexOutOfBounds Exception.  Continuing.", inde);
			} catch (Exception e) {
				Log.e(IOTAG, "Exception occurred", e);
			}

			// Clean up
			synchronized (this) {
				// The finally block clears mThreadIO even if the close fails; that null is what
				// lets the supervisor reconnect. In demo mode the end is also reported as a
				// disconnect.
				try {
					mRunning.set(false);
					this.socket.close();
				} catch (Exception e) {
					Log.e(IOTAG, "Exception in cleanup", e);
					onClose(e);
				} finally {
					mThreadIO = null;
					if (mDemoMode.get()){
						onClose(new Exception());						
					}
				}
			}
			// The address is cleared only if no other thread has set mThreadIO since the finally
			// block.
			if (mThreadIO == null) {
				_currentAddress = "";
			}
		}

		private void onClose(Exception e) {
			onThreadDisconnect(e);
		}

		/**
		 * Writes the whole buffer. An IOException is logged with the bytes read as text and
		 * reported through onThreadDisconnect; other exceptions are dropped.
		 */
		public void write(byte[] buffer) {
			try {
				this.streamOut.write(buffer);
			} catch (IOException e) {
				Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer),e);
				onThreadDisconnect(new NullPointerException());
			} catch (Exception ex) {
			}
		}

		public void cancel() {
			mRunning.set(false);
		}

		public AtomicBoolean getTimeOutFlag() {
			return timeOutFlag;
		}

		public void setTimeOutFlag(AtomicBoolean timeOutFlag) {
			this.timeOutFlag = timeOutFlag;
		}
	}

	/**
	 * Prepares a Looper only if the calling thread has none. The adapter set here is needed by
	 * every connect and listing method, so this must be called first.
	 */
	public void androidBluetoothInitialize() {
		Log.d(TAG, "androidBluetoothInitialize");

		if (Looper.myLooper() == null)
			Looper.prepare();
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Register broadcast
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
		UnitySend("Initialized");
	}
	
	/**
	 * Returns the notified flag, but first clears it when more than _notificationInterval ms have
	 * passed. With 60000: at +30 s it stays true, at +61 s it resets to false. Math.abs also lets
	 * a clock moved backwards expire it.
	 */
	private boolean alreadyNotified() {
		if (_alreadyNotified && _notificationTime != null) {
			if (Math.abs((new Date()).getTime() - _notificationTime.getTime()) > _notificationInterval) {
				_alreadyNotified = false;
			}
		}
		return _alreadyNotified;
	}
	
	/**
	 * Only setting the flag to true updates the timestamp, which starts a new interval.
	 */
	private void alreadyNotified(boolean value) {
		if (value) {
			_notificationTime = new Date();
		}
		_alreadyNotified = value;
	}
	
	/**
	 * Scans the nested classes of packagename.R for the one whose name after '$' equals className,
	 * then reads its static int field. It returns 0 if no class matches or if a lookup fails.
	 */
	public int getResourseIdByName(String packagename, String className,
			 String resourceseIdName) {
		int resourceId = 0;
		try {
			for(int i=0; i<Class.forName(packagename+".R").getClasses().length;i++){
				if (Class.forName(packagename + ".R").getClasses()[i].getName().split("\\$")[1].equals(className)) {
					if (Class.forName(packagename + ".R").getClasses()[i]!=null){
						resourceId = Class.forName(packagename + ".R").getClasses()[i].getField(resourceseIdName).getInt(Class.forName(packagename + ".R").getClasses()[i]);
					}
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return resourceId;
	}

	/**
	 * Posts only while paused and outside the notification interval. On Android O and later a
	 * channel named TAG is created first. Id 1 makes each notification replace the last one.
	 */
	public void androidNotifyUser(String text) {
		if (isPaused() && !alreadyNotified()) {
			alreadyNotified(true);
			Activity activity = UnityPlayer.currentActivity;
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(activity, TAG);
			} else {
				builder = new Notification.Builder(activity);
			}
			builder.setSmallIcon(activity.getApplicationInfo().icon)
					.setContentTitle(activity.getTitle())
					.setContentText(text);
			manager.notify(1, builder.build());
		}
	}
	
	/**
	 * True on API level 14 and above; the same level gates the isConnected() check in IOThread.
	 */
	public boolean androidCanPause() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public void androidLog(String message) {
		Log.i(TAG, message);
	}

	/**
	 * Disconnects, unregisters the receiver and then sends "DeInitialized" to Unity.
	 */
	public void androidBluetoothDeInitialize() {
		Log.d(TAG, "androidBluetoothDeInitialize");
		onDestroy();
		UnitySend("DeInitialized");
	}
		
	/**
	 * An existing IOThread is torn down first. A non-empty address starts the connect cycle. A
	 * null or empty address only lists bonded devices, with no radio scan: each name matching the
	 * filter is sent as "Device Available~name~address", followed by one completion message.
	 */
	public void androidStartBluetoothDiscoverWithConnect(String address) {
		Log.d(TAG, address != null ? "androidStartBluetoothDiscoverWithConnect " + address : "androidStartBluetoothDiscoverWithConnect" );

		if (mThreadIO != null)
			androidBluetoothDisconnect();

		if (address != null && address.length() > 0) {
			androidBluetoothContinuousConnect(address);
		} else {
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) { 
				for (BluetoothDevice d : pairedDevices) {
					Log.d(TAG, "Device Found" + MessageDelimeter + d.getName() + MessageDelimeter + d.getAddress()
							+ " device filter string: " + deviceFilterString);
					
					if (d.getName().startsWith(deviceFilterString)) {
						Log.d(TAG, "Device Available" + MessageDelimeter + d.getName() + MessageDelimeter + d.getAddress());
						UnitySend("Device Available" + MessageDelimeter + d.getName() + MessageDelimeter + d.getAddress());
					}
				}
			}
			Log.d(TAG, "Device Discovery Complete");
			UnitySend("Device Discovery Complete");
		}
	}

	/**
	 * Returns true whatever happens; the result of the connect arrives later as a "Device
	 * Connected" message.
	 */
	public boolean androidBluetoothOpenSession(String address) {
		androidStartBluetoothDiscoverWithConnect(address);
		return true;
	}
	
	/**
	 * Starts the supervisor only once. Later calls just change the address used for the next
	 * ConnectThread. After a disconnect clears the field, the next call starts a new supervisor.
	 */
	public void androidBluetoothContinuousConnect(String address) {
		Log.d(TAG, address != null ? "androidBluetoothContinuousConnect " + address : "androidBluetoothContinuousConnect" );

		try {
			if (mThreadContinuousConnect == null) {
				mThreadContinuousConnect = new ContinuousConnectThread(address, deviceFilterString);
				mThreadContinuousConnect.start();
			} else {
				mThreadContinuousConnect.setAddress(address);
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception closing Connect Thread", e);
		}
		
	}

	/**
	 * Tears down in order: the supervisor first, so it cannot start a new attempt, then the
	 * ConnectThread, then the IOThread, then the socket streams. The joins wait up to 3 s, 3 s and
	 * 5 s.
	 */
	public void androidBluetoothDisconnect() {
		
		try {
			if (mThreadContinuousConnect != null) {
				if (mThreadContinuousConnect.isAlive()) {
					mThreadContinuousConnect.interrupt();
					mThreadContinuousConnect.join(3000);
					if (mThreadContinuousConnect.isAlive()) {
						mThreadContinuousConnect.interrupt();
					}
					// The field is cleared only if the thread was still alive when checked.
					this.mThreadContinuousConnect = null;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception closing Connect Thread", e);
		}
		
		// With no device ever resolved, it returns here, and no "Device Disconnected" message is
		// sent.
		if (mBtDevice == null) return;
		
		try {
			if (mThreadConnect != null) {
				if (mThreadConnect.isAlive()) {
					mThreadConnect.interrupt();
					mThreadConnect.join(3000);
					if (mThreadConnect.isAlive()) {
						mThreadConnect.interrupt();
					}
					this.mThreadConnect = null;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception closing Connect Thread", e);
		}
		
		mRunning.set(false);
		
		
		if (mThreadIO != null) {
			mThreadIO.interrupt();
			try {
				mThreadIO.join(5000);
			} catch (Exception e) {			}
		}

		if (mBTSocket != null) {
			try {
				mBTSocket.getInputStream().close();
			} catch (Exception e) {
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);				
			}
			
			try {
				mBTSocket.getOutputStream().close();
			} catch (Exception e) {
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);				
			}
			
			try {
				mBTSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);				
			}
		}

		try {
			onThreadDisconnect(new Exception());
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		// The address is cleared before Unity is told, so an ACL event arriving afterwards no
		// longer matches.
		_currentAddress = "";
		Log.d(TAG, "Device Disconnected" + MessageDelimeter + mBtDevice.getName() + MessageDelimeter + mBtDevice.getAddress());
		UnitySend("Device Disconnected" + MessageDelimeter + mBtDevice.getName() + MessageDelimeter + mBtDevice.getAddress());
	}

	/**
	 * Used both by bonded-device listing and by the ACL receiver; an empty string matches every
	 * device.
	 */
	public void androidBluetoothSetDeviceFilterString(String unityString) {
		Log.d(TAG, "androidBluetoothSetDeviceFilterString " + unityString);
		deviceFilterString = unityString;
	}
	
	/**
	 * Shows a dialog that cannot be cancelled, on the UI thread; OK only dismisses it and does not
	 * open the Bluetooth settings.
	 */
	public void androidBluetoothInitiateUserBluetoothSettings() {
		Log.d(TAG, "androidBluetoothInitiateUserBluetoothSettings");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setTitle("Pair with Device")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								"Please use the Android Bluetooth settings to pair with your Sylano device.")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).setCancelable(false).show();
			}
		});
	}
		
	/**
	 * Null data is ignored, and a RemoteException from the write is printed rather than passed to
	 * Unity.
	 */
	public void androidBluetoothSendData(byte[] data) {
		if (data == null) return;
		try {
			WriteToIOThread(data);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Affects both notifications and how long the supervisor sleeps between checks.
	 */
	public void androidBluetoothPause(boolean value) {
		_isPaused = value;
	}
	
	private boolean isPaused() {
		return _isPaused;
	}

	public void androidBluetoothNotificationInterval(int value) {
		_notificationInterval = value;
	}
	
	public AtomicBoolean getDemoMode() {
		return mDemoMode;
	}

	/**
	 * Replaces the AtomicBoolean object, so a caller still holding the object from getDemoMode
	 * will not see the new value.
	 */
	public void setDemoMode(boolean demoMode) {
		this.mDemoMode = new AtomicBoolean(demoMode);
	}
	
	/**
	 * Only logs the exception; it closes nothing.
	 */
	public synchronized void onThreadDisconnect(Exception e) {
	    try {
	      Log.e(TAG, "OnThreadDisconnect:: ", e);
	    } catch (Exception ex) {
	      Log.e(TAG, "Error in OnThreadDisconnect:: ",
	          ex);
	    }
	  }
	/**
	 * The adapter is disabled only when mShutdownBt is set, and the constructor sets it to false.
	 */
	public void onDestroy() {

		androidBluetoothDisconnect();
		
		if (mBtAdapter != null && mShutdownBt)
			mBtAdapter.disable();
		UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
			
	}

	/**
	 * Synchronized, so writes from Unity and from IOThread do not interleave. A write attempted
	 * while mThreadIO is null fails with an exception. If that message contains
	 * "NullPointerException", a new IOThread wrapping mBTSocket is assigned but not started. If
	 * the message is null, contains() throws, and the error is raised as a RemoteException.
	 */
	private synchronized void WriteToIOThread(byte[] output) throws RemoteException {
		
		if (getDemoMode().get()) {
			return;
		}
		
		try {
			mThreadIO.write(output);
			String str = bytesToHex(output);
			Log.d("Log for Halvard", str);
		} catch (Exception e) {
			try {
				if (e.getMessage().contains("NullPointerException")) {
					mThreadIO = new IOThread(mBTSocket);
				}
			} catch (Exception e2) {
				Log.e(TAG, "Error starting new thread with open socket", e2);
				throw (RemoteException) new RemoteException(e.getMessage()).initCause(e);
			}
			Log.w(TAG, "Error writing to IOThread", e);
		}
	}
	
	/**
	 * Gives two uppercase hex digits per byte, high nibble first. For example {0x0A, (byte)0xFF}
	 * becomes "0AFF". Masking with 0xFF keeps negative bytes from giving a negative index.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
    
  }
