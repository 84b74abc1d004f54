/*
 * Thirty-six static final int constants, distinct and together filling one unbroken run of
 * consecutive integers in no field order. MenuClickListener compares view ids against several of
 * them in a switch, where duplicate values would not compile.
 */
package com.netease.protecteyes;

public final class ViewIds {

    public static final int resId01 = 0x7F0A0013;

    public static final int resId02 = 0x7F0A0017;

    public static final int resId03 = 0x7F0A0019;

    public static final int resId04 = 0x7F0A0020;

    public static final int resId05 = 0x7F0A0022;

    public static final int resId06 = 0x7F0A0021;

    public static final int resId07 = 0x7F0A001E;

    public static final int resId08 = 0x7F0A001F;

    public static final int resId09 = 0x7F0A001D;

    public static final int resId10 = 0x7F0A0010;

    public static final int resId11 = 0x7F0A0023;

    public static final int resId12 = 0x7F0A001C;

    public static final int resId13 = 0x7F0A0015;

    public static final int resId14 = 0x7F0A0018;

    public static final int resId15 = 0x7F0A0016;

    public static final int resId16 = 0x7F0A0007;

    public static final int resId17 = 0x7F0A0005;

    public static final int resId18 = 0x7F0A0006;

    public static final int resId19 = 0x7F0A0004;

    public static final int resId20 = 0x7F0A000C;

    public static final int resId21 = 0x7F0A000A;

    public static final int resId22 = 0x7F0A0003;

    public static final int resId23 = 0x7F0A000E;

    public static final int resId24 = 0x7F0A0014;

    /**
     * Menu item that toggles start at boot.
     */
    public static final int resId25 = 0x7F0A000B;

    /**
     * Menu item that starts a version check.
     */
    public static final int resId26 = 0x7F0A000D;

    /**
     * Menu item that shuts the app down.
     */
    public static final int resId27 = 0x7F0A0012;

    /**
     * Menu item that opens a fixed web page.
     */
    public static final int resId28 = 0x7F0A0011;

    public static final int resId29 = 0x7F0A0001;

    public static final int resId30 = 0x7F0A0008;

    /**
     * Menu item that opens the other fixed web page.
     */
    public static final int resId31 = 0x7F0A000F;

    public static final int resId32 = 0x7F0A001A;

    public static final int resId33 = 0x7F0A001B;

    public static final int resId34 = 0x7F0A0000;

    public static final int resId35 = 0x7F0A0002;

    public static final int resId36 = 0x7F0A0009;

}
