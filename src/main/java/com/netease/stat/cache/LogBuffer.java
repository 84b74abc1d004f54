/*
 * Holds a batch of log strings either in memory or in one cache file, and reads them back one at a
 * time through hasNext and next. In memory mode, save passes the collection to writeItems.
 * writeItems appends each string to a numbered file in the cache folder as a length-prefixed
 * record of the bytes from PDEEngine.encrypt. File mode reads the same records and passes each
 * through PDEEngine.decrypt. hasNext opens the iterator or file stream lazily, so it must run
 * before next.
 */
package com.netease.stat.cache;

import android.content.Context;
import android.text.TextUtils;

import com.netease.protecteyes.util.AppContextHolder;
import com.netease.protecteyes.util.DeviceUtil;
import com.netease.storage.FilePaths;
import com.netease.util.PDEEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public class LogBuffer {
	/**
	 * Size in bytes (32768) below which the newest cache file is reused. A whole batch is appended
	 * once a file is chosen, so a file can grow past this.
	 */
	private static final int MAX_FILE_SIZE = 32*1024;
	private Collection items;
	private Iterator iterator;
	private DataInputStream input;
	private boolean fileMode;
	
	/**
	 * Set only in file mode; it stays null for a memory buffer.
	 */
	String filePath;
	
	public LogBuffer(Collection items) {
		this.items = items;
	}
	
	public LogBuffer(File ref) {
		fileMode = true;
		filePath = ref.getPath();
	}
	
	/**
	 * Picks the cache file to append to and opens it. Returns null when storage is unreadable or
	 * any step throws.
	 */
	private OutputStream openOutputStream() {
		try {
    		if (DeviceUtil.isStorageReadable()) {
        		
    			File folder = new File(FilePaths.getStorageDir(), LogCacheManager.CACHE_DIR_NAME);
        		
        		if (!folder.exists()) {
        			folder.mkdirs();
        		}
        		
        		long minNumber = Long.MAX_VALUE;
        		long maxNumber = -1;
        		String fileNames[] = folder.list();
        		
        		if (fileNames != null) {
        			for (String fileName : fileNames) {
        				// Dot names are neither counted as numbers nor deleted.
        				if (fileName.startsWith(".")) {
        					continue;
        				}
        				
        				if (fileName.length() <= LogCacheManager.CACHE_FILE_SUFFIX.length()) {
        					new File(folder, fileName).delete();
        					continue;
        				}
        				
        				try {
        					// The part before the suffix must parse as a long; any other name is
        					// deleted.
        					long number = Long.parseLong(fileName.substring(0, fileName.length() - LogCacheManager.CACHE_FILE_SUFFIX.length()));
        					if (number > maxNumber) {
        						maxNumber = number;
        					}
        					
        					if (number < minNumber) {
        						minNumber = number;
        					}
        					
        				} catch (NumberFormatException e) {
        					new File(folder, fileName).delete();
        				}
        			}
        		}
        		
        		// The count covers every listed name, including dot entries and names deleted
        		// above. At most one file, the one with the smallest number, is removed per call.
        		if (fileNames.length > LogCacheManager.MAX_CACHE_COUNT && minNumber < Long.MAX_VALUE) {
        			File file = new File(folder, minNumber + LogCacheManager.CACHE_FILE_SUFFIX);
        			file.delete();
        		}
        		
        		// append to the newest cache file while it is still small enough
        		do {
        			// maxNumber stays -1 when no numbered file was found, so a new file is
        			// started.
        			if (maxNumber <= 0) {
        				break;
        			}
        			
        			File file = new File(folder, maxNumber + LogCacheManager.CACHE_FILE_SUFFIX);
        			if (!file.exists() || file.length() >= MAX_FILE_SIZE) {
        				break;
        			}
        			
        			return new BufferedOutputStream(new FileOutputStream(file, true));
        			
        		} while (false);
        		
        		// New names come from the current time in milliseconds, so a larger number is a
        		// newer file.
        		return new BufferedOutputStream(new FileOutputStream(new File(folder, System.currentTimeMillis() + LogCacheManager.CACHE_FILE_SUFFIX), true));
    		}
    	} catch (Exception e) {
    		
    	}
    	
    	return null;
	}
	
	public void writeItems(Collection items) {
		if (items == null || items.size() <= 0) {
			return;
		}
		
		OutputStream output = openOutputStream();
    	if (output == null) {
    		return;
    	}
    	
    	DataOutputStream dataOutput = new DataOutputStream(output);
    	Context context = AppContextHolder.getContext();
    	
		for (Object item : items) {
			if (item == null) {
				continue;
			}
			byte[] encrypted = PDEEngine.encrypt(context, ((String) item).getBytes());
			if (encrypted != null) {
				try {
					// Each record is a four-byte big-endian length followed by that many bytes;
					// next reads them back in this order.
					dataOutput.writeInt(encrypted.length);
					dataOutput.write(encrypted);
				} catch (IOException e) {
					break; // a full disk: stop before more records follow a partial one
				}
			}
		}
		
		try {
			dataOutput.close();
		} catch (IOException e) { }
	}
	
	public boolean isFileMode() {
		return fileMode;
	}
	
	public Collection getItems() {
		return items;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Dropping the iterator makes the next hasNext start again from the first item.
	 */
	public void close() {
		if (input != null) {
			try {
				input.close();
				input = null;
			} catch (IOException e) {
				
			}
		} else if (iterator != null) {
			iterator = null;
		}
	}

	public void delete() {
		if (isFileMode() && !TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			file.delete();
		}
	}

	public boolean hasNext() {
		boolean hasNext = false;
		if (items != null) {
			if (iterator == null) {
				iterator = items.iterator();
			}
			hasNext = iterator.hasNext();
		} else if (filePath != null) {
			if (input == null) {
				try {
					input = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath), 8*1024));
				} catch (Exception e) {
					
				}
			}
			if (input != null) {
				try {
					// The end is detected by available bytes, so an empty file, or one that failed
					// to open, reports false.
					hasNext = input.available() > 0;
				} catch (IOException e) {
					
				}
			}
		}
		return hasNext;
	}
	
	public String next() {
		String ret = null;
		// Uses whichever source hasNext opened. If hasNext was never called, both are null and
		// null is returned.
		if (iterator != null) {
			ret = (String) iterator.next();
		} else if (input != null) {
			try {
				int length = input.readInt();
				// Records of any size are written; the length is bounded by what the file still holds.
				if (length > 0 && length <= input.available()) {
					byte[] buffer = new byte[length];
					int progres = 0;
					do {
						// A read may return fewer bytes than asked, so the loop repeats until the
						// record is complete or the stream ends.
						int len = input.read(buffer, progres, length - progres);
						if (len >= 0) {
							progres += len;
						}
						if (len < 0 || progres == length) {
							break;
						}
					} while (true);
					// Any failure, a decrypt error included, leaves ret null; the uploader treats
					// a null log as the end of the buffer.
					ret = new String(PDEEngine.decrypt(AppContextHolder.getContext(), buffer));
				}
			} catch (Exception e) {
				
			}
		}
		return ret;
	}

	public void save() {
		// A file buffer is already on disk, so only a memory buffer is written out.
		if (!isFileMode()) {
			writeItems(items);
		}
	}
	
}
