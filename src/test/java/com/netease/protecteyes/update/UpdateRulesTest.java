/*
 * Robolectric tests of the update and utility rules: numeric version comparison, when an update is
 * required, parsing of the XML update description and the bundle built from it, MD5 comparison
 * after stripping leading zeros, the device id fallback and file size formatting. Most checks call
 * static helpers with fixed inputs, and parse() feeds an XML string to UpdateDesc as UTF-8 bytes.
 */
package com.netease.protecteyes.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @Test
    public void versionsCompareByNumberNotByText() {
        // Parts compare as numbers, so 3 < 10 gives -1 where a text compare would rank "3" above
        // "10". Trailing text after a version and a non-numeric version both compare as equal (0).
        assertEquals(-1, Util.compareVersion("1.2.3", "1.2.10"));
        assertEquals(1, Util.compareVersion("2.0.0", "1.9.9"));
        assertEquals(0, Util.compareVersion("1.2.3 beta", "1.2.3"));
        assertEquals(0, Util.compareVersion("none", "1.2.3"));
    }

    @Test
    public void updateIsRequiredForANewerNameOrTheSameNameWithAHigherExpv() {
        // the installed build is 1.0.0 with app_update_ver 1
        assertTrue(Util.isUpdateRequired("1.0.1", 0));
        // Same name, so it depends on expv against the installed 1: 2 needs an update and 1 does
        // not. An older name never does, even with expv 5.
        assertTrue(Util.isUpdateRequired("1.0.0", 2));
        assertFalse(Util.isUpdateRequired("1.0.0", 1));
        assertFalse(Util.isUpdateRequired("0.9.9", 5));
    }

    private static UpdateDesc parse(String xml) {
        UpdateDesc desc = new UpdateDesc();
        desc.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return desc;
    }

    @Test
    public void descriptionFillsFieldsAndBriefListsByLocalName() {
        // Elements carry a namespace prefix, so matching is by local name. Each brief goes to the
        // list of its enclosing function, bugfix or others element, and with every field present
        // isValid holds.
        UpdateDesc desc = parse("<u:update xmlns:u=\"urn:update\"><u:version>1.1.0</u:version><u:expv>3</u:expv>"
                + "<u:location>http://h/p/app-1.1.apk</u:location><u:size>42</u:size><u:md5>00ab</u:md5>"
                + "<u:function><u:brief>f1</u:brief><u:brief>f2</u:brief></u:function>"
                + "<u:bugfix><u:brief>b1</u:brief></u:bugfix><u:others><u:brief>o1</u:brief></u:others></u:update>");
        assertEquals("1.1.0", desc.getVersion());
        assertEquals(3, desc.getExpv());
        assertEquals("42", desc.getSize());
        assertEquals(Arrays.asList("f1", "f2"), desc.getFunctions());
        assertEquals(Arrays.asList("b1"), desc.getBugfixes());
        assertEquals(Arrays.asList("o1"), desc.getOthers());
        assertTrue(desc.isValid());
    }

    @Test
    public void textTheParserDeliversInChunksIsKeptWhole() {
        // the parser hands over text before and after an entity in separate calls
        UpdateDesc desc = parse("<update><location>http://h/get?f=app.apk&amp;v=1.1</location>"
                + "<function><brief>Faster &amp; smaller</brief></function></update>");
        // Each &amp; must be decoded and joined to the text around it, or only a fragment such as
        // "&v=1.1" or " smaller" would remain.
        assertEquals("http://h/get?f=app.apk&v=1.1", desc.getLocation());
        assertEquals(Arrays.asList("Faster & smaller"), desc.getFunctions());
    }

    @Test
    public void deviceIdFallsBackToTheMacWhenTheImeiCannotBeRead() {
        Application app = RuntimeEnvironment.getApplication();
        // Without READ_PHONE_STATE the IMEI cannot be read, so the identifier falls back to the
        // stored MAC address unchanged.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        PreferenceHelper.setMacAddress(app, "02:00:00:aa:bb:cc");
        assertEquals("02:00:00:aa:bb:cc", NetworkUtil.getDeviceIdentifier(app));
    }

    @Test
    public void unparsableExpvKeepsTheLastValueAndEarlyBriefsAreDropped() {
        UpdateDesc desc = parse("<update><brief>lost</brief><version>1.0.0</version><expv> 3</expv>"
                + "<function/></update>");
        // The leading space makes " 3" unparsable, so expv keeps its previous value of 0. The
        // brief that comes before any function, bugfix or others element is dropped, and the empty
        // function element yields an empty list.
        assertEquals(0, desc.getExpv());
        assertTrue(desc.getFunctions().isEmpty());
        assertFalse(desc.isValid());
    }

    @Test
    public void bundleNamesThePackageAfterItsFileAndStripsMd5Zeros() {
        UpdateDesc desc = parse("<update><name>ignored</name><version>1.1.0</version><expv>3</expv>"
                + "<location>http://h/p/app-1.1.apk</location><size>42</size><md5>00ab</md5></update>");
        Bundle bundle = UpdateChecker.buildBundle(desc);
        // The name comes from the location's file name without .apk, so "app-1.1.apk" becomes
        // "app-1.1" and the name element is ignored; the md5 "00ab" loses its leading zeros and
        // becomes "ab".
        assertEquals("app-1.1", bundle.getString("name"));
        assertEquals("ab", bundle.getString("md5"));
        assertEquals(3, bundle.getInt("expv"));
        assertEquals("42", bundle.getString("size"));
    }

    @Test
    public void md5WithLeadingZerosMatchesAfterStripping() throws Exception {
        byte[] data = null;
        String hex = null;
        // Tries "package 0", "package 1" and so on until the hex MD5 starts with 0. hex starts as
        // null, so the body always runs at least once.
        for (int i = 0; hex == null || !hex.startsWith("0"); i++) {
            data = ("package " + i).getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            hex = sb.toString();
        }
        String computed = UpdateChecker.computeMd5(new ByteArrayInputStream(data));
        // Both sides are stripped, so the match holds whether or not computeMd5 keeps leading
        // zeros; the next line confirms the stripping removed them.
        assertEquals(UpdateChecker.stripLeadingZeros(hex), UpdateChecker.stripLeadingZeros(computed));
        assertFalse(UpdateChecker.stripLeadingZeros(hex).startsWith("0"));
    }

    @Test
    public void fileSizesKeepOneTruncatedDecimal() {
        // Sizes are divided by 1024 per unit and truncated to one decimal, dropping a .0. So 1536
        // is 1.5KB, 1100 is 1.07 and shows as 1KB, 5,857,280 is 5.58 and shows as 5.5MB, and an
        // exact 3 GiB is 3GB. Below 1024 the byte count is shown as an integer, except 0, which is
        // shown as 0.0B.
        assertEquals("0.0B", Util.formatFileSize(0));
        assertEquals("512B", Util.formatFileSize(512));
        assertEquals("1.5KB", Util.formatFileSize(1536));
        assertEquals("1KB", Util.formatFileSize(1100));
        assertEquals("5.5MB", Util.formatFileSize(5 * 1024 * 1024 + 600 * 1024));
        assertEquals("3GB", Util.formatFileSize(3L * 1024 * 1024 * 1024));
    }
}
