/*
 * Describes one unit of upload work, run through submit on a single shared UploadWorker thread.
 * TYPE_RESET writes both in-memory pools to disk. TYPE_LOCATE posts a gzipped payload to baseUrl
 * plus /locate and, on a 200 reply, stores the returned log server URL through
 * StatisticService.setSessionId. TYPE_LOG appends a record and decides whether to save or upload.
 * TYPE_REPORT sends a LogBuffer as one gzipped archive to the session URL. A successful report
 * deletes its buffer and submits the next cached one, so uploads run as a chain; a failed one puts
 * the logs back on disk.
 */
package com.netease.stat.upload;

import android.text.TextUtils;

import com.netease.protecteyes.app.StatHelper;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.AppContextHolder;
import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.Util;
import com.netease.protecteyes.util.NetworkType;
import com.netease.stat.StatisticService;
import com.netease.stat.UserAccount;
import com.netease.stat.cache.LogBuffer;
import com.netease.stat.cache.LogCacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StatUploadTask {

	protected final static int TYPE_LOCATE = 0x10001;
	protected final static int TYPE_REPORT = 0x10002;
	protected final static int TYPE_LOG = 0x10003;
	protected static final int TYPE_RESET = 0x10004;
	private static final boolean DEBUG = false;
	private static final String TAG = "StatTranscation";
	private static String baseUrl = "http://analytics.example:8084";
	/**
	 * Shared by all tasks; a non-persistent log upload is allowed once this is more than 30 hours
	 * old.
	 */
	private static long lastUploadTime = 0;
	
	// written between two logs in the uploaded archive
	private static byte[] separator = "-------848c2a30-8ff6-4e4a-8e77-a2e8a99d3ce2-dfc1a2a6-d7f4-41a4-aec5-e7ec4fc37508".getBytes();

	UserAccount user;
	int type;
	

	LogBuffer buffer;
	boolean persistent;
	/**
	 * When set, a successful report records the heartbeat time; chained follow-up reports are
	 * created with it false.
	 */
	boolean markSent;
	boolean internal;
	
	
	JSONObject record;

	/**
	 * Created on the first submit and cleared by stopWorker, both under lock.
	 */
	static UploadWorker worker;
	
	private StatUploadTask(int pType, UserAccount pUserAccount, boolean pInternal) {
		type = pType;
		user = pUserAccount;
		internal = pInternal;
	}

	private StatUploadTask(UserAccount pUserAccount, LogBuffer pBuffer,
			final boolean pPersistent, final boolean pInternal, final boolean pMarkedSent) {
		type = TYPE_REPORT;
		buffer = pBuffer;
		user = pUserAccount;
		persistent = pPersistent;
		markSent = pMarkedSent;
		internal = pInternal;
		// A persistent task is never treated as internal.
		if (pPersistent) {
			internal = false;
		}
	}

	private StatUploadTask(UserAccount pUserAccount, JSONObject record, final boolean pPersistent, final boolean pInternal, final boolean pMarkedSent) {
		type = TYPE_LOG;
		this.record = record;
		user = pUserAccount;
		persistent = pPersistent;
		markSent = pMarkedSent;
		internal = pInternal;
		if (pPersistent) {
			internal = false;
		}
	}

	public static StatUploadTask createReset() {
		return new StatUploadTask(TYPE_RESET, null, false);
	}

	protected static StatUploadTask createBuffered(UserAccount pUserAccount, LogBuffer pBuffer, boolean pPersistent, final boolean pInternal, final boolean pMarkedSent) {
		return new StatUploadTask(pUserAccount, pBuffer, pPersistent, pInternal, pMarkedSent);
	}
	
	public static StatUploadTask createRecord(UserAccount pUserAccount, JSONObject record, final boolean pInternal, final boolean pMarkedSent) {
		return new StatUploadTask(pUserAccount, record, false, pInternal, pMarkedSent);
	}

	public static StatUploadTask createPersistentRecord(UserAccount pUserAccount, JSONObject record, final boolean pInternal, final boolean pMarkedSent) {
		return new StatUploadTask(pUserAccount, record, true, pInternal, pMarkedSent);
	}

	public static StatUploadTask createLocate(UserAccount pUserAccount, final boolean pInternal) {
		return new StatUploadTask(TYPE_LOCATE, pUserAccount, pInternal);
	}

	/**
	 * A new client is made per call; null is returned on any exception.
	 */
	private HttpResponse post(String url, byte[] data) {
		try {
			HttpPost request = new HttpPost(url);
			
			request.setEntity(new ByteArrayEntity(data));
			
			HttpClient client = new DefaultHttpClient();
			return client.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void uploadBuffer(String pUrl, LogBuffer pBuffer) {
		// Only one buffer is uploaded at a time; a second caller returns and leaves its buffer
		// untouched.
		if (pBuffer == null || LogCacheManager.isUploading()) {
			return;
		}

		LogCacheManager.startUploading();

		ByteArrayOutputStream bufferOutput;
		try {
			bufferOutput = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutput = new GZIPOutputStream(bufferOutput);
			String name = "st_log_" + System.currentTimeMillis() + ".txt";
			// Stays true until the first log is written, so the separator goes only between logs.
			boolean skip = true;
			while (pBuffer.hasNext()) {
				String log = pBuffer.next();
				if (TextUtils.isEmpty(log)) {
					// A null or empty log ends the archive, since next returns null for an
					// unreadable record.
					break;
				}

				if (skip) {
					skip = false;
				} else {
					gzipOutput.write(separator);
				}
				gzipOutput.write(log.getBytes());
			}
			gzipOutput.close();
			bufferOutput.close();
			byte[] data = bufferOutput.toByteArray();

			if (data == null || data.length == 0) {
				pBuffer.delete();
				LogCacheManager.stopUploading();
				return;
			}

			xorHeader(data);
			// If skip is still true, no log was written, and the buffer is deleted rather than
			// sent.
			if (!skip) {
				HttpResponse response = post(pUrl, data);
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					onSuccess(0, EntityUtils.toString(response.getEntity()));
				} else {
					onFailure(-1, null);
				}
				// The uploading flag stays set here; onSuccess or onFailure clears it.
				return;
			}
			
			pBuffer.delete();
			LogCacheManager.stopUploading();

		} catch (Exception e) {
			// After an exception the buffer is neither deleted nor saved, so a file buffer stays
			// on disk.
			LogCacheManager.stopUploading();
		}
	}

	// scrambles at most the first 30 bytes
	private static void xorHeader(byte[] data) {
		if (data == null) {
			return;
		}

		// For example, a 12-byte array has all 12 bytes changed. Applying the same XOR again
		// restores them.
		int end = data.length > 30 ? 30 : data.length;
		for (int i = 0; i < end; i++) {
			data[i] = (byte) (data[i] ^ 0xd2);
		}
	}

	/**
	 * Uses the platform default charset. Returns null on failure, in which case execute posts
	 * nothing.
	 */
	private static byte[] gzip(String pText) {
		try {
			ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutput = new GZIPOutputStream(bufferOutput);
			gzipOutput.write(pText.getBytes());
			gzipOutput.close();
			bufferOutput.close();
			byte[] result = bufferOutput.toByteArray();
			xorHeader(result);
			return result;
		} catch (IOException e) {
		}

		return null;
	}
	
	private static Object lock = new Object();

	private void onResult(int code, Object result) {
	}
	
	/**
	 * A later submit starts a new worker.
	 */
	public static void stopWorker() {
		synchronized (lock) {
			if (worker != null) {
				worker.shutdown();
				worker = null;
			}
		}
	}
	
	private void onComplete(int code, Object result) {
	}

	private int getType() {
		return type;
	}

	protected void onFailure(int code, Object result) {
		if (getType() == TYPE_REPORT) {
			LogCacheManager.stopUploading();
			// save writes a memory buffer to disk and leaves a file buffer as it is, so either way
			// the logs remain for a later try.
			buffer.save();
		}
		onResult(code, result);
	}

	protected void onSuccess(int code, Object result) {
		switch (getType()) {
		case TYPE_REPORT:
			if (markSent) {
				// save heartbeat last upload time
				PreferenceHelper.setHeartbeatLastTime(AppContextHolder.getContext(), System.currentTimeMillis());
			}
			
			// delete sent buffer
			buffer.delete();
			
			// continue with the next cached buffer, which can only be found once this upload is over
			LogCacheManager.stopUploading();
			// persistent is passed as the online flag, so the next buffer comes from the same
			// pool.
			LogBuffer nextBuffer = LogCacheManager.findCachedBuffer(persistent);
			if (nextBuffer != null) {
				StatUploadTask task = createBuffered(user, nextBuffer, persistent, internal, false);
				task.submit();
			}
			break;
		case TYPE_LOCATE:
			if (result != null && result instanceof String) {
				try {
					JSONObject response = new JSONObject((String) result);
					int respCode = response.optInt("code");
					if (200 == respCode) {
						String logServer = response.optString("logserver");
						if (logServer != null && logServer.length() > 0) {
							if (!logServer.startsWith("http://") && !logServer.startsWith("https://")) {
								// For example, a logserver of host:80 gains the http scheme
								// prefix, then a slash and log.
								logServer = "http://" + logServer;
							}
							if (!logServer.endsWith("/")) {
								logServer += "/";
							}
							logServer += "log";
							StatisticService.setSessionId(logServer);
							
							// Once a log server is known, cached files or the offline pool are
							// sent.
							LogBuffer cachedBuffer = LogCacheManager.findCachedBuffer(false);
							if (cachedBuffer != null) {
								StatUploadTask task = createBuffered(user, cachedBuffer, false, internal, false);
								task.submit();
							}
							
							if (!Util.isSameDay(AppContextHolder.getContext())) {
								StatHelper.sendHeartbeat();
							}
						}
					}
					
				} catch (JSONException e) {
				}
			}
			break;
		default:
			break;
		}
		onComplete(code, null);
	}

	public void submit() {
		synchronized (lock) {
			// The worker is started before the first offer, which then wakes it.
			if (worker == null) {
				worker = new UploadWorker(this);
				worker.start();
			}
			worker.offer(this);
		}
	}

	public void execute() {
		byte[] data = null;
		String url = null;

		switch (getType()) {
		case TYPE_RESET:
			// flush all
			LogCacheManager.flush(false);
			LogCacheManager.flush(true);
			return;
		case TYPE_LOCATE:
			String json = StatisticService.getInstance().buildPayload(user, false).toString();
			data = gzip(json);
			url = baseUrl + "/locate";
			break;
		case TYPE_REPORT:
			if (!NetworkUtil.isNetworkConnected(AppContextHolder.getContext())
					|| !StatisticService.isNetworkAllowed(internal)
					|| StatisticService.getSessionId() == null) {
	
				// A file buffer is already on disk, so only the pools are flushed. A memory buffer
				// is saved so its logs are kept.
				if (buffer.isFileMode()) {
					LogCacheManager.flush(false);
					LogCacheManager.flush(true);
					return;
				} else {
					buffer.save();
				}
				
				return;
			}
			
			uploadBuffer(StatisticService.getSessionId(), buffer);
			return;
		case TYPE_LOG:
			// Without a record, this count passes both thresholds below.
			int count = 32767;
			if (record != null) {
				
				try {
					JSONObject content = record.getJSONObject("record");
					NetworkType networkType = NetworkUtil.getWirelessType(AppContextHolder.getContext());
					// A failure, such as no nested record object, is ignored and the log is still
					// appended.
					content.put("netStatus", networkType == NetworkType.EWirelessWIFI ? "wifi" : "non-wifi");
				} catch (Exception e) { 
					// ignore
				}
				
				count = LogCacheManager.append(user, record.toString(), persistent);
			}
			
			if (!NetworkUtil.isNetworkConnected(AppContextHolder.getContext())
					|| !StatisticService.isNetworkAllowed(internal)
					|| StatisticService.getSessionId() == null) {
				
				// While offline, logs go to disk only once a user has more than three pending and
				// no upload is running.
				if (count <= 3 || LogCacheManager.isUploading()) {
					return;
				}
				
				LogBuffer pendingBuffer = LogCacheManager.drainIfIdle(persistent);
				if (pendingBuffer != null) {
					pendingBuffer.save();
				}
				
				return;
			}
			
			// 1 * 1000 * 60 * 60 * 30 ms is 108,000,000 ms, or 30 hours. Persistent logs, or more
			// than 16 pending for this user, upload at once.
			if (!LogCacheManager.isUploading() && (persistent || count > 16 || System.currentTimeMillis() - lastUploadTime > 1 * 1000 * 60 * 60 * 30)) {
				// Persistent uploads do not reset the shared timer.
				if (!persistent) {
					lastUploadTime = System.currentTimeMillis();
				}
				LogBuffer cachedBuffer = LogCacheManager.findCachedBuffer(persistent);
				if (cachedBuffer != null) {
					StatUploadTask task = createBuffered(user, cachedBuffer, persistent, internal, markSent);
					task.submit();
				}
			}
			
			return;
		default:
			break;
		}

		// Only TYPE_LOCATE reaches this point with data and a URL; a failed gzip falls to
		// onResult.
		if (data != null && url != null) {
			HttpResponse response = post(url, data);
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				String body = null;
				try {
					body = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				onSuccess(0, body);
			} else {
				onFailure(-1, null);
			}
		} else {
			onResult(0, null);
		}
	}
}
