/*
 * Records an Android app's usage events and posts them as JSON to a report server. The events
 * include activity and session durations, timed and key-value events, app start-to-exit intervals
 * and crash notices. A single instance, built lazily by ensureInit, opens the preferences and
 * installs a main-thread crash handler. It then starts a loader thread that prepares device info
 * and reloads cached events; every background writer or uploader blocks in waitInit until that
 * thread sets sInited. Finished events go into sKVEventList, and each addition rewrites the
 * private cache file on a new thread. uploadEvent and sendHeartbeat snapshot the list under the
 * class lock and post it; on a reply starting with "success" they clear the file and drop only the
 * snapshotted events.
 */
package com.pelrorel.statistics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.pelrorel.statistics.json.JsonReader;
import com.pelrorel.statistics.json.JsonWriter;
import com.pelrorel.statistics.json.StatisticUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineAgent {

	public static final String TAG = "MineAgent";
	public static final boolean DBG = false;
	/**
	 * Sent in the upload header as the "ver" field.
	 */
	public static final int VERSION = 1;
	/**
	 * 默认session持续时长(当退出应用后，再次创建该session的时长) 
	 */
	private static final long DEFAULT_SESSION_CONTINUE_MILLIS = 30 * 1000;
	/**
	 * 心跳过期时长(毫秒)
	 */
	private static final long HEARTBEAT_EXPIRED_DURATION = 24 * 60 * 60 * 1000;
	/**
	 * Passed with the IMSI to StatisticUtils.getDESEncryptString to build the header's "reqid"
	 * value.
	 */
	private static final long DES_KEY = 194307358;
	/**
	 * 文件保存名称前缀
	 */
	private static final String NAME_PREFIX = "mine_";

	/**
	 * Keys in the agent's SharedPreferences file. KEY_DEVICE_INFO holds the device JSON so it is
	 * built only on first run, and KEY_STATUS holds sStatusArray as JSON text.
	 */
	public static final String KEY_DEVICE_INFO = "d_i";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_SESSION_CONTINUE_MILLIS = "session_continue_millis";
	public static final String KEY_LAST_HEARTBEAT_TIMESTAMP = "last_heartbeat_timestamp";
	public static final String KEY_APPLICATION_LAUNCHER_TIME = "application_launcher_time";
	public static final String KEY_LAST_ACTIVITY_PAUSE_TIME = "last_activity_pause_time";
	/**
	 * Start and exit times form a pair; -1 marks a value as unset, and an interval event is
	 * emitted only when both are set.
	 */
	public static final String KEY_APP_START_TIME = "app_start_time";
	public static final String KEY_APP_EXIT_TIME = "app_exit_time";
	public static final String KEY_STATUS = "status";

	private static final String HEAD_FIELD_NAME = "head";

	private Context mContext;

	/**
	 * Created once by ensureInit; its constructor fills in the static state below.
	 */
	private static MineAgent sInstance;

	private static String sPrefName;
	private static SharedPreferences sPref;

	/**
	 * Holds a JSON object {"evt":[...]} with the pending events, rewritten whole on every change
	 * so a restart can reload them.
	 */
	static File sCachedFile;
	/**
	 * Finished events waiting for upload. Reads and writes lock MineAgent.class, the same monitor
	 * that the static synchronized methods hold.
	 */
	private static ArrayList<MineKVEvent> sKVEventList = new ArrayList<MineKVEvent>();
	/**
	 * Events that are begun but not yet ended, matched later by id (and label) in the onEventEnd
	 * methods.
	 */
	private static ArrayList<MineKVEvent> tKVEventList = new ArrayList<MineKVEvent>();
	/**
	 * Status objects, each keyed by its "id" field; they are persisted under KEY_STATUS and sent
	 * in "state" only when ntype is 1.
	 */
	private static JSONArray sStatusArray = new JSONArray();
	/**
	 * Class name of the resumed activity, or null when none is in front; isSessionExpired reads
	 * it.
	 */
	public static String sCurrentActivity;
	private static long sCurrentResumeTime;
	/**
	 * -1 means no launch time is recorded for the current session; the first onResume sets it and
	 * onSessionExpired resets it.
	 */
	private static long sApplicationLauncherTime = -1;
	private static long sSessionContinueMillis;
	private static JSONObject sHeader = new JSONObject();
	private static JSONObject sDeviceInfo;
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	/**
	 * sInited flips once, at the end of the loader thread; sLock is the monitor that waitInit
	 * sleeps on.
	 */
	private static boolean sInited = false;
	private static Object sLock = new Object();

	private MineAgent(Context context) {
		this.mContext = context;
		// Only the main thread gets the handler. The previous handler is kept so handleException
		// can pass the crash on after saving data.
		Thread thread = Looper.getMainLooper().getThread();
		mDefaultUncaughtExceptionHandler = thread.getUncaughtExceptionHandler();
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable t) {
				handleException(thread, t);
			}
		});

		String packageName = context.getPackageName();
		// Cache path is <filesDir>/mine_<package>; createNewFile leaves an existing file as it is.
		sCachedFile = new File(context.getFilesDir().getAbsolutePath() + "/" + NAME_PREFIX + packageName);
		try {
			sCachedFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (sPrefName == null) {
			sPrefName = NAME_PREFIX + packageName;
		}
		sPref = context.getSharedPreferences(sPrefName, Context.MODE_PRIVATE);

		// Falls back to 30,000 ms when setSessionContinueMillis has never stored a value.
		sSessionContinueMillis = sPref.getLong(KEY_SESSION_CONTINUE_MILLIS, DEFAULT_SESSION_CONTINUE_MILLIS);
		// Restores statuses saved by updateStatus; unparsable text leaves the empty array in
		// place.
		String status = sPref.getString(KEY_STATUS, null);
		if (status != null) {
			try {
				synchronized (MineAgent.class) {
					sStatusArray = new JSONArray(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Device info lookups and file parsing run off the caller's thread; later work waits for
		// this thread through waitInit.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String deviceInfo = sPref.getString(KEY_DEVICE_INFO, null);
				// First run builds and stores the full device JSON. Later runs parse the stored
				// copy and refresh only the fields that can change; the refresh stays in memory.
				if (deviceInfo == null) {
					deviceInfo = getDeviceInfo(context);
					sPref.edit().putString(KEY_DEVICE_INFO, deviceInfo).commit();
					initHeadInfo();
				} else {
					try {
						sDeviceInfo = new JSONObject(deviceInfo);
						updateDeviceInfo(context);
						initHeadInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Expects an object whose first name is "evt". Any read or parse failure ends in
				// the last catch, which closes the streams and keeps whatever events were already
				// added.
				if (sCachedFile.exists()) {
					FileInputStream fi = null;
					JsonReader reader = null;
					try {
						fi = new FileInputStream(sCachedFile);
						reader = new JsonReader(new InputStreamReader(fi, "UTF-8"));
						reader.beginObject();
						String name = reader.nextName();
						if ("evt".equals(name)) {
							reader.beginArray();
							while (reader.hasNext()) {
								// Placeholder id and map are overwritten by readFrom; the
								// constructor copies app fields from sDeviceInfo, which this same
								// thread set above.
								MineKVEvent event = new MineKVEvent("", new HashMap<String, String>());
								event.readFrom(reader);
								// Each restored event is placed in both lists under the class
								// lock.
								synchronized (MineAgent.class) {
									sKVEventList.add(event);
									tKVEventList.add(event);
								}
							}
							reader.endArray();
						}
						reader.endObject();
						reader.close();
						fi.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						Log.d(TAG, "不支持此编码格式:" + e);
						e.printStackTrace();
					} catch (IOException | RuntimeException e) {
						Log.d(TAG, "IO异常未关闭流:" + e);
						e.printStackTrace();
						try {
							if (fi != null) {
								fi.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							if (reader != null)
								reader.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				// Set even when loading failed, since every catch above falls through here.
				// Waiters test the flag in a loop, so one that arrives after notifyAll does not
				// block.
				sInited = true;
				synchronized (sLock) {
					sLock.notifyAll();
				}
			}
		}).start();

	}
	
	/**
	 * Blocks the calling thread until the loader thread has finished; an interrupt is logged and
	 * the wait goes on.
	 */
	private static void waitInit() {
		synchronized (sLock) {
			while (!sInited) {
				try {
					sLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Records an "apperror" event holding the package, app version and t.toString(), which is the
	 * throwable's class and message, not its frames.
	 */
	private void handleException(Thread thread, Throwable t) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (sDeviceInfo != null) {
			try {
				map.put("packageName", sDeviceInfo.getString("pkg"));
				map.put("appver", sDeviceInfo.getString("appver"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		map.put("stack", t.toString());
		// onEvent also starts its own asynchronous file write; the writer below is joined, so at
		// least one complete write finishes before the process ends.
		onEvent(mContext, "apperror", map);
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				synchronized (MineAgent.class) {
					try {
						RandomAccessFile file = new RandomAccessFile(sCachedFile, "rw");
						file.setLength(0);
						file.close();
						Log.d("AlarmService", "程序异常退出,清除数据");
						FileOutputStream fo = new FileOutputStream(sCachedFile);
						writeStatToStream(fo);
						fo.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		writer.start();
		try {
			writer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Chains to the handler that was installed before this agent, so normal crash handling
		// still runs.
		mDefaultUncaughtExceptionHandler.uncaughtException(thread, t);
	}

	/**
	 * 上传当前数据
	 */
	public static void uploadEvent(final Context context) {
		// A Service caller is stopped when there is no network, when nothing is pending, and after
		// a post attempt; it is not stopped when an IOException is caught.
		if (!StatisticUtils.isNetworkConnected(context)) {
			if (context instanceof Service) {
				((Service) context).stopSelf();
			}
			return;
		}
		ensureInit(context);
		long start_time = sPref.getLong(KEY_APP_START_TIME, -1);
		long exit_time = sPref.getLong(KEY_APP_EXIT_TIME, -1);
		// Flushes an unreported start/exit pair as "app_interval". For example, start 1,000,000
		// and exit 1,090,000 give 90,000 ms, sent as 90 seconds.
		if (start_time != -1 && exit_time != -1) {
			Log.d(TAG,"upload............");
			onEventDuration(context, "app_interval", (exit_time - start_time));
			sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
			sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				// With no pending events nothing is posted, so device state is not sent either.
				if (sKVEventList.size() == 0) {
					if (context instanceof Service) {
						((Service) context).stopSelf();
					}
					return;
				}
				ByteArrayOutputStream os;
				try {
					os = new ByteArrayOutputStream();
					// Decided before the post so that the heartbeat time is stamped after success
					// only when this upload carried the state.
					boolean heartbeatExpired = isHeartbeatExpired(context);
					ArrayList<MineKVEvent> sent;
					synchronized (MineAgent.class) {
						// The snapshot and the serialization share one lock, so exactly the posted
						// events are removed later. Events added during the post stay pending.
						sent = new ArrayList<MineKVEvent>(sKVEventList);
						sInstance.writeStatToStream(os, true, false);
					}
					String result = HttpCaller.doPost("http://stats.example:28472/mine-server/report", os.toByteArray());
					os.close();
					// Any reply that does not start with "success", including null or empty,
					// leaves the file and both lists untouched for the next attempt.
					if (!TextUtils.isEmpty(result) && result.startsWith("success")) {
						if (heartbeatExpired) {
							sPref.edit().putLong(KEY_LAST_HEARTBEAT_TIMESTAMP, System.currentTimeMillis()).commit();
						}
						synchronized (MineAgent.class) {
							// Truncates first; removeReportedEvents then rewrites the file if
							// events were added during the post.
							RandomAccessFile file = new RandomAccessFile(sCachedFile, "rw");
							file.setLength(0);
							file.close();
							Log.d("AlarmService", "上传数据成功,清除数据");
							removeReportedEvents(context, sent);
						}
					}
					if (context instanceof Service) {
						((Service) context).stopSelf();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 上报成功后清除已发送的事件, 上报期间新增的事件重新写入缓存
	 */
	private static synchronized void removeReportedEvents(Context context, ArrayList<MineKVEvent> sent) {
		// removeAll matches by identity, because MineEvent does not override equals. An event with
		// identical fields that arrived during the post is kept.
		tKVEventList.removeAll(sent);
		sKVEventList.removeAll(sent);
		if (sKVEventList.size() > 0) {
			writeEventToStream(context);
		}
	}

	/**
	 * Same flow as uploadEvent, but it posts even with no events, always includes the state array,
	 * and always stamps the heartbeat time on success.
	 */
	public static void sendHeartbeat(final Context context) {
		if (!StatisticUtils.isNetworkConnected(context)) {
			if (context instanceof Service) {
				((Service) context).stopSelf();
			}
			return;
		}
		ensureInit(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					ArrayList<MineKVEvent> sent;
					synchronized (MineAgent.class) {
						// Snapshot taken under the serialization lock so removal later matches
						// what was sent.
						sent = new ArrayList<MineKVEvent>(sKVEventList);
						sInstance.writeStatToStream(os, true, true);
					}
					String result = HttpCaller.doPost("http://stats.example:28472/mine-server/report", os.toByteArray());
					os.close();
					if (!TextUtils.isEmpty(result) && result.startsWith("success")) {
						sPref.edit().putLong(KEY_LAST_HEARTBEAT_TIMESTAMP, System.currentTimeMillis()).commit();
						synchronized (MineAgent.class) {
							RandomAccessFile file = new RandomAccessFile(sCachedFile, "rw");
							file.setLength(0);
							file.close();
							Log.d("AlarmService", "心跳提交数据,清除数据");
							removeReportedEvents(context, sent);
						}
					}
					if (context instanceof Service) {
						((Service) context).stopSelf();
					}
				} catch (IOException e) {
					System.out.println("erro:" + e.toString());
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Builds the device JSON only once per process. A JSONException or a missing package stops the
	 * filling part-way, and the partial object is still returned and stored.
	 */
	private String getDeviceInfo(Context context) {
		if (sDeviceInfo == null) {
			sDeviceInfo = new JSONObject();
			try {
				sDeviceInfo.put("id", "devinfo");
				sDeviceInfo.put("devid", StatisticUtils.getDeviceId(context));
				sDeviceInfo.put("imei", StatisticUtils.getIMEI(context));
				sDeviceInfo.put("imsi", StatisticUtils.getSubscriberId(context, 0));
				sDeviceInfo.put("imsi1", StatisticUtils.getSubscriberId(context, 1));
				String packageName = context.getPackageName();
				sDeviceInfo.put("pkg", packageName);
				// Channel comes from preferences, so a setChannel call made before the device info
				// existed still reaches it.
				sDeviceInfo.put(KEY_CHANNEL, sPref.getString(KEY_CHANNEL, ""));
				sDeviceInfo.put("manufacturer", Build.MANUFACTURER);
				sDeviceInfo.put("model", Build.MODEL);
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				sDeviceInfo.put("width", dm.widthPixels);// 手机屏幕宽度
				sDeviceInfo.put("height", dm.heightPixels);// 手机屏幕高度
				sDeviceInfo.put("osver", Build.VERSION.RELEASE);
				PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
				sDeviceInfo.put("appver", info.versionName);
				sDeviceInfo.put("appvercode", info.versionCode);
				sDeviceInfo.put("smscenter", StatisticUtils.getSmsCenter(context));
				sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
				String applicationName =context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
				System.out.println("label..................."+applicationName);
				sDeviceInfo.put("appName", applicationName);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sDeviceInfo.toString();
	}

	/**
	 * Refreshes fields that can differ between runs, such as SIM, OS version, app version, network
	 * type and channel, in the in-memory object only.
	 */
	private void updateDeviceInfo(Context context) {
		try {
			sDeviceInfo.put("imsi", StatisticUtils.getSubscriberId(context, 0));
			sDeviceInfo.put("imsi1", StatisticUtils.getSubscriberId(context, 1));
			sDeviceInfo.put("osver", Build.VERSION.RELEASE);
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sDeviceInfo.put("appver", info.versionName);
			sDeviceInfo.put("appvercode", info.versionCode);
			sDeviceInfo.put("ntype", StatisticUtils.getNetworkType(context));
			sDeviceInfo.put(KEY_CHANNEL, sPref.getString(KEY_CHANNEL, ""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the header sent with every post. A missing device field raises JSONException, which
	 * leaves the header with only the fields put before it.
	 */
	private void initHeadInfo() {
		try {
			sHeader.put("pkg", sDeviceInfo.getString("pkg"));
			String imsi = sDeviceInfo.getString("imsi");
			sHeader.put("reqid", StatisticUtils.getDESEncryptString(imsi, DES_KEY));
			sHeader.put("imsi", imsi);
			sHeader.put("devid", sDeviceInfo.getString("devid"));
			sHeader.put("ntype", sDeviceInfo.getInt("ntype"));
			sHeader.put("ver", VERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any use of sPref or sCachedFile. The application context is stored, so the
	 * instance holds no Activity.
	 */
	static void ensureInit(Context context) {
		if (sInstance == null) {
			sInstance = new MineAgent(context.getApplicationContext());
		}
	}

	public static synchronized void onResume(Context context) {
		ensureInit(context);
		if (context instanceof Activity) {
			// Cancels the expiry alarm set by the last onPause, so moving between activities
			// within sSessionContinueMillis keeps one session.
			AlarmService.cancelAlarm(context, AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);
			if (sApplicationLauncherTime == -1) {
				sApplicationLauncherTime = System.currentTimeMillis();
				// Saved to preferences so onSessionExpired can recover it if the process was
				// restarted in between.
				sPref.edit().putLong(KEY_APPLICATION_LAUNCHER_TIME, System.currentTimeMillis()).commit();
			}
			
			sCurrentActivity = context.getClass().getName();
			sCurrentResumeTime = System.currentTimeMillis();
		} else {
			Log.e(TAG, "invalidate argument, context must be an instance of Activity");
		}
	}

	/**
	 * Only the activity that was last resumed emits an "activity" event. For example, resume at
	 * 10,000 and pause at 25,500 give a duration of 15,500 ms.
	 */
	public static synchronized void onPause(Context context) {
		ensureInit(context);
		if (context instanceof Activity) {
			String className = context.getClass().getName();
			if (className.equals(sCurrentActivity)) {
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("class", className);
				m.put("title", ((Activity) context).getTitle().toString());
				long duration = System.currentTimeMillis() - sCurrentResumeTime;
				onEventDuration(context, "activity", m, duration);
				sPref.edit().putLong(KEY_LAST_ACTIVITY_PAUSE_TIME, System.currentTimeMillis()).commit();
			} else {
				Log.e(TAG, "onPause() called with a context different from onResume()");
			}
			sCurrentActivity = null;
			// Schedules session expiry after sSessionContinueMillis; a later onResume cancels it.
			AlarmService.scheduleAlarm(context, sSessionContinueMillis, AlarmService.ACTION_APPLICATION_SESSION_EXPIRED);
		} else {
			Log.e(TAG, "Invalidate argument, context must be an instance of Activity");
		}
	}

	/**
	 * Cache-file form: no header and no state, with raw millisecond timestamps.
	 */
	private void writeStatToStream(OutputStream out) {
		writeStatToStream(out, false, false);
	}

	/**
	 * Each call starts its own thread. The writes are serialized by the class lock and each writes
	 * the list as it is at that moment, so the last write holds the newest content.
	 */
	private static void writeEventToStream(Context context) {
		ensureInit(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitInit();
				synchronized (MineAgent.class) {
					try {
						RandomAccessFile file = new RandomAccessFile(sCachedFile, "rw");
						file.setLength(0);
						file.close();
						FileOutputStream fo = new FileOutputStream(sCachedFile);
						sInstance.writeStatToStream(fo);
						fo.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Output is {"head":{...},"evt":[...],"state":[device, statuses...]}. head is written only for
	 * posts, evt only when events are pending, and state for a heartbeat or for an upload whose
	 * heartbeat has expired.
	 */
	private void writeStatToStream(OutputStream out, boolean isUpload, boolean isHeartbeat) {
		try {
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.beginObject();

			if (isHeartbeat || isUpload) {
				writeJSONObjectTo(writer, sHeader, HEAD_FIELD_NAME);
			}
			synchronized (MineAgent.class) {
				if (sKVEventList.size() > 0) {
					writer.name("evt");
					writer.beginArray();
					for (MineKVEvent event : sKVEventList) {
						Log.d(TAG,"writetostream event id: " + event.id );
						// isUpload switches the time encoding: ages and durations in seconds for
						// posts, raw milliseconds for the cache.
						event.writeTo(writer, isUpload);
					}
					writer.endArray();
					Log.d(TAG, "写入完成......");
				}
			}

			if (isHeartbeat || (isUpload && isHeartbeatExpired(mContext))) {
				writer.name("state");
				writer.beginArray();
				writeJSONObjectTo(writer, sDeviceInfo, null);
				// Status objects go out only when the recorded network type is 1.
				if (sDeviceInfo.getInt("ntype") == 1) {
					synchronized (MineAgent.class) {
						int N = sStatusArray.length();
						for (int i = 0; i < N; i++) {
							JSONObject status = sStatusArray.getJSONObject(i);
							writeJSONObjectTo(writer, status, null);
						}
					}
				}
				writer.endArray();
			}
			writer.endObject();
			Log.d(TAG, "写入数据完成...........!");
			writer.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies a flat JSONObject into the stream. Long values stay numbers, and all other values go
	 * through toString, so an Integer width of 1080 is written as "1080".
	 */
	private static void writeJSONObjectTo(JsonWriter writer, JSONObject o, String fieldName) throws IOException,
																							JSONException {
		if (fieldName != null) {
			writer.name(fieldName);
		}
		writer.beginObject();
		Iterator<String> ite = o.keys();
		while (ite.hasNext()) {
			String key = ite.next();
			Object value = o.get(key);
			writer.name(key);
			if (value instanceof Long) {
				writer.value((Long) value);
			} else {
				writer.value(value.toString());
			}
		}
		writer.endObject();
	}

	/**
	 * True when no heartbeat was ever stamped or at least 86,400,000 ms have passed. With the last
	 * stamp at 1,000,000 and now at 87,400,000, it is expired.
	 */
	static boolean isHeartbeatExpired(Context context) {
		ensureInit(context);
		long lastHeartbeatTime = sPref.getLong(KEY_LAST_HEARTBEAT_TIMESTAMP, -1);
		if (lastHeartbeatTime == -1 || System.currentTimeMillis() - lastHeartbeatTime >= HEARTBEAT_EXPIRED_DURATION) {
			return true;
		}
		return false;
	}

	/**
	 * Instant events take the current time and join the ready list at once; each one triggers a
	 * full cache rewrite.
	 */
	public static synchronized void onEvent(Context context, String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * The caller's map becomes the event's extra fields and is stored by reference.
	 */
	public static synchronized void onEvent(Context context, String event_id, HashMap<String, String> map) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.timestamp = System.currentTimeMillis();
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public static synchronized void onEvent(Context context, String event_id, String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.label = label;
		event.packageName = context.getPackageName();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * Only starts a timer in the pending list; nothing reaches the cache file until the matching
	 * end call.
	 */
	public static synchronized void onEventBegin(Context context, String event_id) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}

	/**
	 * Completes every pending event with this id. For example, begin at 5,000 and end at 12,000
	 * give 7,000 ms, uploaded as 7. packageName is not set here; MineKVEvent.writeTo reads it from
	 * sDeviceInfo.
	 */
	public static synchronized void onEventEnd(Context context, String event_id) {
		ensureInit(context);
		for (MineKVEvent event : tKVEventList) {
			if (event.id.equals(event_id)) {
				event.duration = System.currentTimeMillis() - event.timestamp;
				sKVEventList.add(event);
			}
		}
		// Drops from the pending list whatever now sits in the ready list; with no match nothing
		// moves, but the file is still rewritten.
		tKVEventList.removeAll(sKVEventList);
		writeEventToStream(context);
	}

	public static synchronized void onEventBegin(Context context, String event_id, String label) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}

	public static synchronized void onEventEnd(Context context, String event_id, String label) {
		ensureInit(context);
		for (MineKVEvent event : tKVEventList) {
			// TextUtils.equals treats two null labels as equal, so an unlabeled begin matches an
			// unlabeled end.
			if (event.id.equals(event_id) && TextUtils.equals(event.label, label)) {
				event.duration = System.currentTimeMillis() - event.timestamp;
				sKVEventList.add(event);
			}
		}
		tKVEventList.removeAll(sKVEventList);
		writeEventToStream(context);
	}

	/**
	 * ekvFlag is only stored here; onKVEventEnd matches by id alone.
	 */
	public static synchronized void onKVEventBegin(Context context, String event_id, HashMap<String, String> map, String ekvFlag) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.ekvFlag = ekvFlag;
		event.timestamp = System.currentTimeMillis();
		tKVEventList.add(event);
	}

	public static synchronized void onKVEventEnd(Context context, String event_id, String ekvFlag) {
		ensureInit(context);
		for (MineKVEvent event : tKVEventList) {
			if (event.id.equals(event_id)) {
				event.duration = System.currentTimeMillis() - event.timestamp;
				// The map's "result" entry is replaced by ekvFlag only when a non-null "result"
				// already exists; otherwise the map is left as it is.
				if (event.mMap.get("result") != null) {
					event.mMap.put("result", ekvFlag);
				}
				sKVEventList.add(event);
			}
		}
		tKVEventList.removeAll(sKVEventList);
		writeEventToStream(context);
	}

	/**
	 * Duration is given in milliseconds by the caller; a zero duration is left out of the written
	 * event.
	 */
	public static synchronized void onEventDuration(Context context, String event_id, long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.timestamp = System.currentTimeMillis();
		event.duration = duration;
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public static synchronized void onEventDuration(Context context, String event_id, String label, long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, null);
		event.label = label;
		event.timestamp = System.currentTimeMillis();
		event.duration = duration;
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	public static synchronized void onEventDuration(Context context, String event_id, HashMap<String, String> map, long duration) {
		ensureInit(context);
		MineKVEvent event = new MineKVEvent(event_id, map);
		event.duration = duration;
		event.timestamp = System.currentTimeMillis();
		sKVEventList.add(event);
		writeEventToStream(context);
	}

	/**
	 * Inserts or merges a status by its "id". For example, existing {"id":"s1","a":"1"} plus map
	 * {a:"2",b:"3"} gives {"id":"s1","a":"2","b":"3"}; the whole array is then saved to
	 * preferences.
	 */
	public static synchronized void reportStatus(Context context, String status_id, HashMap<String, String> map) {
		if (map == null) {
			Log.e(TAG, "Invalid argument map should not be null.");
			return;
		}
		ensureInit(context);
		synchronized (MineAgent.class) {
			int N = sStatusArray.length();
			boolean hasUpdated = false;
			try {
				for (int i = 0; i < N; i++) {
					JSONObject status = sStatusArray.getJSONObject(i);
					if (status.getString("id").equals(status_id)) {
						hasUpdated = true;
						for (String k : map.keySet()) {
							status.put(k, map.get(k));
						}
						sStatusArray.put(i, status);
						break;
					}
				}
				if (!hasUpdated) {
					JSONObject status = new JSONObject();
					status.put("id", status_id);
					for (String k : map.keySet()) {
						status.put(k, map.get(k));
					}
					sStatusArray.put(status);
				}

				updateStatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void updateStatus() {
		synchronized (MineAgent.class) {
			sPref.edit().putString(KEY_STATUS, sStatusArray.toString()).commit();
		}
	}

	/**
	 * Used by the next onPause when scheduling expiry, and persisted so the constructor restores
	 * it in later processes.
	 */
	public static void setSessionContinueMillis(Context context, long interval) {
		ensureInit(context);
		sSessionContinueMillis = interval;
		sPref.edit().putLong(KEY_SESSION_CONTINUE_MILLIS, sSessionContinueMillis).commit();
	}

	public static void setChannel(Context context, String channelName) {
		ensureInit(context);
		// An empty or null name is ignored. If device info is not built yet, only the preference
		// is written, and getDeviceInfo or updateDeviceInfo picks it up.
		if (!TextUtils.isEmpty(channelName)) {
			try {
				if (sDeviceInfo != null) {
					sDeviceInfo.put(KEY_CHANNEL, channelName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sPref.edit().putString(KEY_CHANNEL, channelName).commit();
		}
	}

	/**
	 * Emits the "application" duration from launch to the last pause. For example, launch 100,000
	 * and pause 400,000 give 300,000 ms. Missing stored times default to now, which can give a
	 * zero duration that is not written.
	 */
	static void onSessionExpired(Context context) {
		ensureInit(context);
		long now = System.currentTimeMillis();
		if (sApplicationLauncherTime == -1) {
			sApplicationLauncherTime = sPref.getLong(KEY_APPLICATION_LAUNCHER_TIME, now);
		}
		long lastActivityPauseTime = sPref.getLong(KEY_LAST_ACTIVITY_PAUSE_TIME, now);
		onEventDuration(context, "application", lastActivityPauseTime - sApplicationLauncherTime);
		sApplicationLauncherTime = -1;
		sPref.edit().remove(KEY_APPLICATION_LAUNCHER_TIME).commit();
		// Clears the launch time before uploading, so the next onResume starts a new session;
		// afterwards a heartbeat check is scheduled.
		uploadEvent(context);
		AlarmService.scheduleAlarm(context, AlarmService.HEARTBEAT_CHECK_PERIOD, AlarmService.ACTION_HEARTBEAT);
	}

	public static void onAppStartEvent(Context context) {
		ensureInit(context);
		long start_time = sPref.getLong(KEY_APP_START_TIME, -1);
		long exit_time = sPref.getLong(KEY_APP_EXIT_TIME, -1);
		Log.d(TAG,"appStartTime:");
		// Reports the previous run's start/exit pair before recording this run's start time.
		if (start_time != -1 && exit_time != -1) {
			Log.d(TAG, "onAppDtart.............app_interval." + exit_time );
			onEventDuration(context, "app_interval", (exit_time - start_time));
			sPref.edit().putLong(KEY_APP_START_TIME, -1).commit();
			sPref.edit().putLong(KEY_APP_EXIT_TIME, -1).commit();
		}
		sPref.edit().putLong(KEY_APP_START_TIME, System.currentTimeMillis()).commit();
	}

	public static void onAppExitEvent() {

		// Does not call ensureInit, so sPref must already exist from an earlier call in this
		// process.
		sPref.edit().putLong(KEY_APP_EXIT_TIME, System.currentTimeMillis()).commit();
	}

	static boolean isSessionExpired(Context context) {
		System.out.println("sCurrentActivity:"+sCurrentActivity);
		Log.d("AlarmService","sCurrentActivity:"+sCurrentActivity);
		// A session counts as expired whenever no activity is between onResume and onPause.
		if (sCurrentActivity == null ) {
			return true;
		}
		return false;
	}

	/**
	 * Base event record; writeTo and readFrom use the same key names, so cached events read back
	 * into the same fields.
	 */
	private static class MineEvent {
		String id;
		String label;
		long duration;
		long timestamp;
		String packageName;
		String appName;
		String appver;
		String channel;

		public MineEvent(String id) {
			this.id = id;
		}

		public void writeTo(JsonWriter writer, boolean isUpload) throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			// On upload ts is the event's age in seconds: a timestamp of 1,000,000 read at
			// 61,000,000 gives 60,000. Durations are floored, so 1,999 ms becomes 1.
			long ts = isUpload ? (System.currentTimeMillis() - timestamp) / 1000 : timestamp;
			writer.name("ts").value(ts);
			writer.name("packageName").value(packageName);
			if (duration != 0) {
				long dura = isUpload ? duration / 1000 : duration;
				writer.name("duration").value(dura);
			}
			writer.name("appName").value(appName);
			writer.name("appver").value(appver);
			writer.name("channel").value(channel);	
			writer.endObject();
		}

		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("id")) {
					id = reader.nextString(); 
				} else if (key.equals("label")) {
					label = reader.nextString();
				} else if (key.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (key.equals("duration")) {
					duration = reader.nextLong();
				} else if (key.equals("packageName")) {
					packageName = reader.nextString();
				} else if (key.equals("appName")) {
					appName = reader.nextString();
				} else if(key.equals("appver")) {
					appver = reader.nextString();
				}  else if (key.equals("channel")) {
					channel = reader.nextString();
				}
			}
			reader.endObject();
		}
	}

	/**
	 * Adds free-form string fields that are flattened into the event's JSON object next to the
	 * fixed keys.
	 */
	private static class MineKVEvent extends MineEvent {

		HashMap<String, String> mMap = new HashMap<String, String>();
		String ekvFlag;

		public MineKVEvent(String id, HashMap<String, String> map) {
			super(id);
			// App name, version and channel are copied only if device info is loaded; a missing
			// key leaves the rest unset.
			if (sDeviceInfo != null) {
				try {
					appName = sDeviceInfo.getString("appName");
					appver = sDeviceInfo.getString("appver");
					channel = sDeviceInfo.getString("channel");
					System.out.println("appName:"+appName+"...appver:"+appver);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (map != null) {
				this.mMap = map;
			}
		}

		@Override
		public void writeTo(JsonWriter writer, boolean isUpload) throws IOException {
			writer.beginObject();
			writer.name("id").value(id);
			if (!TextUtils.isEmpty(label)) {
				writer.name("label").value(label);
			}
			long ts = isUpload ? (System.currentTimeMillis() - timestamp) / 1000 : timestamp;
			writer.name("ts").value(ts);
			try {
				writer.name("packageName").value(sDeviceInfo.getString("pkg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (duration != 0) {
				long dura = isUpload ? duration / 1000 : duration;
				writer.name("duration").value(dura);
			}
			try {
				writer.name("appName").value(sDeviceInfo.getString("appName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				writer.name("appver").value(sDeviceInfo.getString("appver"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				writer.name("channel").value(sDeviceInfo.getString("channel"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (String k : mMap.keySet()) {
				String v = mMap.get(k);
				if (!TextUtils.isEmpty(v)) {
					writer.name(k).value(v);
				}
			}
			writer.endObject();
		}

		@Override
		public void readFrom(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals("id")) {
					id = reader.nextString();
				} else if (key.equals("label")) {
					label = reader.nextString();
				} else if (key.equals("ts")) {
					timestamp = reader.nextLong();
				} else if (key.equals("duration")) {
					duration = reader.nextLong();
				} else if (key.equals("packageName")) {
					packageName = reader.nextString();
				} else if (key.equals("appName")) {
					appName = reader.nextString();
				} else if (key.equals("appver")) {
					appver = reader.nextString();
				} else if (key.equals("channel")) {
					channel = reader.nextString();
				} else {
					mMap.put(key, reader.nextString());
				}
			}
			reader.endObject();
		}
	}
}
