/*
 * Collects log strings in memory per UserAccount, in separate online and offline pools, and turns
 * them into LogBuffer objects. drain empties a pool and wraps each user's logs into one JSON
 * payload string. findCachedBuffer prefers the oldest cache file on disk and falls back to drain.
 * A shared uploading flag is set and cleared by the upload task. While it is set, drainIfIdle and
 * findCachedBuffer return null, so two uploads never take buffers at once.
 */
package com.netease.stat.cache;

import com.netease.stat.StatisticService;
import com.netease.stat.UserAccount;
import com.netease.storage.FilePaths;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 日志数据会先添加到 内存内，可以调用flush先写入文件缓存， 可以调用drain 获得所有日志的打包队列
 *
 */
public class LogCacheManager {
	
    protected static final String CACHE_DIR_NAME = ".db_sf2";
    protected static final String CACHE_FILE_SUFFIX = ".stfile";
    /**
     * Once a folder listing holds more than 12 names, LogBuffer deletes the oldest cache file
     * before writing.
     */
    protected static final long MAX_CACHE_COUNT = 12;
    
    private static AtomicBoolean uploading = new AtomicBoolean(false);
	
	/**
	 * Each pool maps a UserAccount to a list of log strings; append and drain lock the map itself.
	 */
	private static Map onlineLogs = new HashMap();
	private static Map offlineLogs = new HashMap();
	
	public static LogBuffer collect(UserAccount user, String log) {
		return collect(user, log, true);
	}
	
	/**
	 * The returned buffer may be an older cache file rather than the log just appended.
	 */
	public static LogBuffer collect(UserAccount user, String log, boolean online) {
		append(user, log, online);
		return findCachedBuffer(online);
	}

	private static String escapeJson(String json) {
		// Backslashes are escaped first, so the backslashes added for quotes and control
		// characters are not doubled; a"b becomes a\"b.
		return json.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\t", "\\t").replace("\b", "\\b").replace("\r", "\\r").replace("\f", "\\f"); 
	}

	
	/**
	 * Splices fields into firstObject's text just before its last closing brace. For {"a":1}, no
	 * user and logs X and Y, the result is {"a":1,"events":[X,Y]}. Logs go in as raw text, so each
	 * must already be JSON.
	 */
	private static String buildPayload(JSONObject firstObject, UserAccount firstUser, List logs) {
		StringBuilder sb = new StringBuilder();

		String json = firstObject.toString();
		int position = json.lastIndexOf('}');
		if (logs == null || position <= 0) {
			return json;
		}

		sb.append(json.substring(0, position)).append(',');

		if (firstUser != null) {
			sb.append('"').append("firstEventAccount").append("\":\"")
					.append(escapeJson(firstUser.getAccount())).append("\",");

			if (firstUser.getUserId() != null) {
				sb.append('"').append("firstUserId").append("\":\"")
						.append(escapeJson(firstUser.getUserId())).append("\",");
			}
			// The account type is written without quotes.
			sb.append('"').append("firstAccountType").append("\":").append(firstUser.getAccountType()).append(",");
		}

		sb.append('\"').append("events").append('"');
		sb.append(":[");
		for (Object log : logs) {
			sb.append(log).append(',');
		}

		if (logs.size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		sb.append(']');
		sb.append('}');

		return sb.toString();
	}

	public static void flush(boolean online) {
		LogBuffer logBuffer = drainIfIdle(online);
		if (logBuffer != null) {
			logBuffer.save();
		}
	}
    
    public static boolean isUploading() {
        return uploading.get();
    }
    
	public static int append(UserAccount user, String log) {
		return append(user, log, true);
	}
	
	public static int append(UserAccount user, String log, boolean online) {
		Map logPool = online ? onlineLogs : offlineLogs;
		synchronized (logPool) {
			// The list is created even for a null log, so a null log still returns the user's
			// current count.
			List logs = (List) logPool.get(user);
			if (logs == null) {
				logs = new LinkedList();
				logPool.put(user, logs);
			}
			if (log != null) {
				logs.add(log);
			}
			return logs.size();
		}
	}
	
	public static LogBuffer drainIfIdle(boolean online) {
		return !isUploading() ? drain(online) : null;
	}
	
    public static void startUploading() {
    	uploading.set(true);
    }
	
	public static LogBuffer findCachedBuffer(boolean online) {
		LogBuffer logBuffer = null;
		
		if (!isUploading()) {
			File folder = new File(FilePaths.getStorageDir(), LogCacheManager.CACHE_DIR_NAME);
			if (folder.exists()) {
				boolean found = false;
				long minNumber = Long.MAX_VALUE;
				// Unlike LogBuffer, names that fail to parse are left in place. Files are not
				// split by online, so either flag can pick up any cache file.
				String fileNames[] = folder.list();
				if (fileNames != null) {
					for (String fileName : fileNames) {
						if (fileName.startsWith(".")) {
							continue;
						}
						if (fileName.length() <= LogCacheManager.CACHE_FILE_SUFFIX.length()) {
							continue;
						}
						try {
							long number = Long.parseLong(fileName.substring(0, fileName.length() - LogCacheManager.CACHE_FILE_SUFFIX.length()));
							if (number < minNumber) {
								minNumber = number;
								found = true;
							}
						} catch (NumberFormatException e) {

						}
					}
				}
				if (found) {
					logBuffer = new LogBuffer(new File(folder, minNumber + LogCacheManager.CACHE_FILE_SUFFIX));
				}
			}
			if (logBuffer == null) {
				logBuffer = drain(online);
			}
		}
		
		return logBuffer;
	}
	
    public static void stopUploading() {
        uploading.set(false);
    }
    
    public static LogBuffer drain(boolean online) {
    	Map pool = null;
    	if (online) {
    		pool = onlineLogs;
    	} else {
    		pool = offlineLogs;
    	}
    	
    	Map logs = new HashMap();
    	synchronized (pool) {
    		// Copying and then clearing under the lock lets new appends go into the emptied pool
    		// while payloads are built.
    		logs.putAll(pool);
    		pool.clear();
    	}
    	
    	if (logs.size() > 0) {
    		List queue = new LinkedList();

			for (Object item : logs.entrySet()) {
				Map.Entry entry = (Map.Entry) item;
				List securedLogs = (List) entry.getValue();
				if (securedLogs == null || securedLogs.size() <= 0) {
					continue;
				}
				// A fresh header object is built for each user.
				JSONObject firstObject = StatisticService.getInstance().buildPayload(null, online);
				queue.add(buildPayload(firstObject, (UserAccount) entry.getKey(), securedLogs));
			}
			
			if (queue.size() > 0) {
				return new LogBuffer(queue);
			}
    	}
    	
		return null;
    }
	
}
