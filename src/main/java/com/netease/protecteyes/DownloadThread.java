/*
 * Downloads an update package on its own thread into a file, resuming from a byte offset, and
 * reports each stage to PRISActivityUpdate by posting codes to its handler. run opens the stream
 * through UpdateChecker, restarts from byte zero when resuming is refused, and lets saveStream
 * append and report progress. It then verifies the MD5 and deletes other files in the download
 * directory. The volatile cancelled flag, set by interrupt, stops the copy loop from outside, and
 * the static PRISActivityUpdate.updating flag picks notification or percentage progress
 * throughout.
 */
package com.netease.protecteyes;

import android.os.Message;
import android.text.TextUtils;

import com.netease.log.Logger;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.update.UpdateChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

class DownloadThread extends Thread {

    private String url;
    private String savePath;
    private long offset;
    private long totalSize;
    private String md5;
    /**
     * Written by interrupt on the caller's thread and read by the copy loop, hence volatile so the
     * loop sees the change without locking.
     */
    private volatile boolean cancelled;
    private static final int bufferSize = 1024;

    final PRISActivityUpdate activity;

    DownloadThread(PRISActivityUpdate activity, String url, String downloadPath, String md5, long offset, long totalSize) {
        this.activity = activity;
        this.url = url;
        savePath = downloadPath;
        this.offset = offset;
        this.totalSize = totalSize;
        this.md5 = md5;
        cancelled = false;
    }

    /**
     * Sends offset as a percentage of totalSize: 500,000 of 2,000,000 bytes gives 25. Negative
     * input is only logged, and a totalSize of 0 makes the long division throw
     * ArithmeticException.
     */
    private void updateProgress(long totalSize, long totalReadBytes) {
        if (totalSize < 0 || totalReadBytes < 0) {
            Logger.error(PRISActivityUpdate.LOG_TAG, "initializeProgressDialog: invalid input");
        } else {
            this.activity.sendDownloadCount((int) (100L * totalReadBytes / totalSize));
        }
    }

    /**
     * Appends the stream to filepath until end of stream or cancellation and returns true if the
     * copy ran. It returns false without reading if an argument is empty, null or negative, if the
     * directory cannot be created, or on FileNotFoundException. fileSize and offset only drive
     * progress; where bytes land is set by the file's current length.
     */
    boolean saveStream(String filepath, BufferedInputStream inputStream, long fileSize, long offset) throws IOException {
        boolean ok = false;

        if (!TextUtils.isEmpty(filepath) && (inputStream != null) && fileSize >= 0 && offset >= 0) {
            String path = filepath.substring(0, filepath.lastIndexOf("/") + 1);
            File dir = new File(path);
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (SecurityException se) {
                    Logger.error(PRISActivityUpdate.LOG_TAG, "unable to create directory required to save file: " + filepath);
                    se.printStackTrace();
                    return false;
                }
            }
            ok = true;
            File originalFile = new File(filepath);
            long fileLength = originalFile.length();
            // Opened before the try, so a failure here reaches the caller as an IOException rather
            // than the handlers below.
            RandomAccessFile tmpFile = new RandomAccessFile(filepath, "rw");
            // Writes start at the current end of the file, so a partial file from an earlier
            // attempt is extended, not overwritten.
            tmpFile.seek(fileLength);
            int totalReadBytes = 0;
            int alreadyReadBytes = 0;
            // Progress is posted about every 2% of the total: for 5,000,000 bytes, after each
            // further 100,000 bytes; below 50 bytes the step is 0 and every read reports.
            long updateMax = fileSize / 50;
            byte[] buf = new byte[bufferSize];
            try {
                while (!cancelled) {
                    int readBytes = inputStream.read(buf, 0, bufferSize);
                    if (readBytes > 0) {
                        tmpFile.write(buf, 0, readBytes);
                        totalReadBytes += readBytes;
                        if (totalReadBytes - alreadyReadBytes >= updateMax) {
                            if (PRISActivityUpdate.updating) {
                                activity.sendProgressMessage((int) (totalReadBytes + offset), (int) fileSize);
                            } else {
                                // Counts bytes already on disk: offset 1,000,000 plus 250,000 new
                                // bytes of 5,000,000 gives 1,250,000 × 100 / 5,000,000 = 25.
                                activity.sendDownloadCount((int) ((totalReadBytes + offset) * 100 / fileSize));
                            }
                            alreadyReadBytes = totalReadBytes;
                        } else if (totalReadBytes + offset == fileSize) {
                            if (PRISActivityUpdate.updating) {
                                activity.sendProgressMessage((int) (totalReadBytes + offset), (int) fileSize);
                            } else {
                                activity.sendDownloadCount((int) ((totalReadBytes + offset) * 100 / fileSize));
                            }
                        }
                        // If the app's started flag is cleared, the activity is told to stop and
                        // finish; the loop itself ends only on cancellation or end of stream.
                        if (!ProtectEyesApp.getInstance().isStarted()) {
                            activity.stopDownload();
                            activity.finish();
                        }
                    } else {
                        break; // EOF, i.e. the whole file has been read.
                    }
                }
                if (PRISActivityUpdate.DEBUG) {
                    Logger.debug(PRISActivityUpdate.LOG_TAG, "Totally download bytes: " + totalReadBytes);
                }
            } catch (FileNotFoundException ioE) {
                Logger.error(PRISActivityUpdate.LOG_TAG, "could not open file: " + filepath);
                ok = false;
            } catch (IOException e) {
                Logger.error(PRISActivityUpdate.LOG_TAG, "saveData: IOException thrown" + e.getMessage());
                throw e;
            } finally {
                if (tmpFile != null) {
                    try {
                        tmpFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Sets the flag before interrupting so the loop stops at its next check even if a blocked read
     * ignores the interrupt.
     */
    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    @Override
    public void run() {
        // Code 5 creates a fresh ProgressInfo for notification progress; code 1 shows the download
        // view.
        if (PRISActivityUpdate.updating) {
            activity.handler.sendEmptyMessage(5);
        } else {
            activity.handler.sendEmptyMessage(1);
        }

        BufferedInputStream inputStream = null;
        // Read back as a numeric status when openPackageStream returns null; left empty, the
        // status counts as 0.
        StringBuilder resumeUnsupported = new StringBuilder();

        try {

            inputStream = UpdateChecker.openPackageStream(url, offset, activity, resumeUnsupported);
            if (inputStream == null) {
                // A non-numeric status throws NumberFormatException, which the generic handler
                // reports as a failure.
                int status = resumeUnsupported.length() == 0 ? 0 : Integer.valueOf(resumeUnsupported.toString()).intValue();
                // The partial file is deleted and the request repeated from byte zero, so the
                // saved file and the progress offset agree.
                if (status == UpdateChecker.RESUME_UNSUPPORTED_CODE) {
                    File tmpFile = new File(savePath);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    offset = 0;

                    inputStream = UpdateChecker.openPackageStream(url, offset, activity, resumeUnsupported);
                }
            }

            if (inputStream == null) {
                activity.handler.sendEmptyMessage(3);
                activity.handler.sendEmptyMessage(SizeIds.resId30);
                return;
            }

            Message msg = activity.handler.obtainMessage(SizeIds.resId44);
            activity.handler.sendMessage(msg);
            updateProgress(totalSize, offset);
            boolean saved = saveStream(savePath, inputStream, totalSize, offset);

            // A cancelled download posts no result, but the directory cleanup below still runs.
            if (!cancelled) {
                activity.handler.sendEmptyMessage(3);

                // Checked even when saving failed, so both causes get logged.
                boolean validMd5 = activity.checkMd5(savePath, md5);
                if (PRISActivityUpdate.DEBUG) {
                    Logger.debug(PRISActivityUpdate.LOG_TAG, "_md5 ==" + md5);
                }
                if (saved && validMd5) {
                    activity.handler.sendEmptyMessage(SizeIds.resId09);
                } else {
                    if (saved == false) {
                        Logger.error(PRISActivityUpdate.LOG_TAG, "save data failed when download package from net.");
                    }
                    if (validMd5 == false) {
                        Logger.error(PRISActivityUpdate.LOG_TAG, "md5 check failed.");
                    }
                    // arg1 carries the starting offset; UpdateHandler deletes the package only
                    // when it is positive.
                    msg = activity.handler.obtainMessage(SizeIds.resId08, (int) offset, -1);
                    activity.handler.sendMessage(msg);
                }
            }

            // Keeps only the file named by savePath in its directory. If savePath has no parent,
            // getParentFile returns null and the NullPointerException lands in the generic
            // handler.
            File file = new File(savePath);
            String filename = file.getName();
            File pathFile = file.getParentFile();
            String[] fileList = pathFile.list();
            if (fileList != null) {
                for (String f : fileList) {
                    if (!filename.equals(f)) {
                        File temp = new File(pathFile, f);
                        temp.delete();
                    }
                }
            }

        } catch (IOException e) {
            activity.handler.sendEmptyMessage(3);
            // SocketTimeoutException and ConnectTimeoutException are subclasses of
            // InterruptedIOException, so this test must stay ahead of the next one or timeouts
            // would be treated as interrupts.
            if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException || e instanceof NoHttpResponseException) {
                activity.handler.sendEmptyMessage(SizeIds.resId42);
            } else if (e instanceof InterruptedIOException) {
                Logger.warn(PRISActivityUpdate.LOG_TAG, "A blocking I/O operation has been interrupted. Ignore this exception." );
            } else {
                Logger.error(PRISActivityUpdate.LOG_TAG, "Unknown IOException: " + e.toString());
                Message msg = activity.handler.obtainMessage(SizeIds.resId08, -1, -1);
                activity.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // e.g. a zero package size; the screen shows the failure as for an unknown IO error
            activity.handler.sendEmptyMessage(3);
            activity.handler.sendMessage(activity.handler.obtainMessage(SizeIds.resId08, -1, -1));
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clears the started flag that saveStream polls on each chunk.
        ProtectEyesApp.getInstance().setStarted(false);
    }
}
