/*
 * Tests of the statistics log cache. LogCacheManager gathers appended events into a JSON payload
 * per queue, and LogBuffer saves lists of items as numbered .stfile files and reads them back item
 * by item. Before each test the upload worker and statistics service are stopped, both in-memory
 * queues are drained and the cache directory is emptied, so the files and payloads a test sees are
 * its own.
 */
package com.netease.stat.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.netease.stat.StatisticService;
import com.netease.stat.UserAccount;
import com.netease.stat.upload.StatUploadTask;
import com.netease.storage.FilePaths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCacheRulesTest {
    private final File dir = new File(FilePaths.getStorageDir(), LogCacheManager.CACHE_DIR_NAME);

    @Before
    public void emptyCache() {
        // The worker and service are stopped first so that nothing writes to the cache while it is
        // being cleared; draining true and false empties both queues.
        StatUploadTask.stopWorker();
        StatisticService.shutdown();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogCacheManager.stopUploading();
        LogCacheManager.drain(true);
        LogCacheManager.drain(false);
        // The directory is created before listing, because listFiles returns null for a directory
        // that does not exist.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
        // A null comparator sorts in natural string order. With names of equal digit count, as
        // here, that is numeric order, so the last entry is the highest-numbered file.
        names.sort(null);
        return names;
    }

    private static List<String> read(File file) {
        LogBuffer buffer = new LogBuffer(file);
        List<String> items = new ArrayList<>();
        while (buffer.hasNext()) {
            items.add(buffer.next());
        }
        buffer.close();
        return items;
    }

    @Test
    public void payloadCarriesCommonFieldsEscapedAccountAndEvents() throws Exception {
        // The account holds a single quote, double quote, backslash and newline, all of which must
        // survive as valid JSON; two appends to the real-time queue come out as one payload with y
        // as the second event.
        UserAccount user = new UserAccount("o'a\"b\\c\n", null, 2);
        LogCacheManager.append(user, "{\"method\":\"x\"}", true);
        LogCacheManager.append(user, "{\"method\":\"y\"}", true);
        LogBuffer buffer = LogCacheManager.drain(true);
        assertTrue(buffer.hasNext());
        String json = buffer.next();
        assertFalse(json, json.contains("\\'")); // JSON has no \' escape
        JSONObject payload = new JSONObject(json);
        assertFalse(buffer.hasNext());

        assertEquals("o'a\"b\\c\n", payload.getString("firstEventAccount"));
        // The null second argument leaves out firstUserId, while the account type 2 and realTime 1
        // are written for the real-time queue.
        assertFalse(payload.has("firstUserId"));
        assertEquals(2, payload.getInt("firstAccountType"));
        assertEquals(1, payload.getInt("realTime"));
        assertEquals("y", payload.getJSONArray("events").getJSONObject(1).getString("method"));
        assertTrue(payload.has("protocolVersion") && payload.has("os"));

        // The other queue, given no user, yields a payload without account or realTime fields, and
        // once drained it returns null rather than an empty buffer.
        LogCacheManager.append(null, "{\"method\":\"z\"}", false);
        buffer = LogCacheManager.drain(false);
        assertTrue(buffer.hasNext());
        payload = new JSONObject(buffer.next());
        assertFalse(payload.has("firstEventAccount") || payload.has("realTime"));
        assertEquals(null, LogCacheManager.drain(false));
    }

    @Test
    public void itemsRoundTripEncryptedThroughTheCacheFile() throws Exception {
        new LogBuffer(Arrays.asList("first", "zweite \u00fc\u20ac")).save();
        assertEquals(1, names().size());
        File file = new File(dir, names().get(0));
        assertTrue(file.getName().matches("\\d+\\.stfile"));
        // ISO-8859-1 maps each byte to one char, so a plain copy of "first" would show up. Its
        // absence means the items are not stored as plain text, yet they read back intact,
        // including ü and €.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("first"));
        assertEquals(Arrays.asList("first", "zweite \u00fc\u20ac"), read(file));

        // a small newest file is appended to
        new LogBuffer(Arrays.asList("third")).save();
        assertEquals(Arrays.asList("first", "zweite \u00fc\u20ac", "third"), read(file));

        // a record of 32 KB or more, such as a large batch, reads back whole and in step
        String batch = "e".repeat(40 * 1024);
        new LogBuffer(Arrays.asList(batch, "fourth")).save();
        List<String> items = read(file);
        // 40 * 1024 = 40,960 characters, over 32,768; five items in all shows the large record was
        // neither split nor merged with the item after it.
        assertEquals(5, items.size());
        assertTrue(batch.equals(items.get(3)) && "fourth".equals(items.get(4)));
    }

    @Test
    public void saveDropsStrayFilesAndTheOldestPastTwelveAndStartsANewFileWhenFull() throws Exception {
        // Thirteen numbered files from 1000 to 1012, one .stfile with a non-numeric name and a
        // file without the extension set up the pruning case.
        for (int i = 0; i < 13; i++) {
            new File(dir, (1000 + i) + ".stfile").createNewFile();
        }
        new File(dir, "junk.stfile").createNewFile();
        new File(dir, ".keep").createNewFile();

        new LogBuffer(Arrays.asList("item")).save();
        // One save keeps the newest twelve by deleting 1000, removes junk.stfile, leaves .keep
        // alone and appends to the empty file 1012.
        assertFalse(new File(dir, "1000.stfile").exists());
        assertFalse(new File(dir, "junk.stfile").exists());
        assertTrue(new File(dir, ".keep").exists());
        assertEquals(Arrays.asList("item"), read(new File(dir, "1012.stfile")));

        try (RandomAccessFile full = new RandomAccessFile(new File(dir, "1012.stfile"), "rw")) {
            // 32 * 1024 = 32,768 bytes makes file 1012 count as full, so the next save must open a
            // file numbered above 1012 that holds only the new item.
            full.setLength(32 * 1024);
        }
        new LogBuffer(Arrays.asList("next")).save();
        List<String> names = names();
        String newest = names.get(names.size() - 1);
        assertTrue(Long.parseLong(newest.replace(".stfile", "")) > 1012);
        assertArrayEquals(new Object[] {"next"}, read(new File(dir, newest)).toArray());
    }
}
