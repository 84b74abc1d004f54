/*
 * Thirty-five static final int constants under numbered names. Their values are all distinct and
 * together fill one unbroken run of consecutive integers, but field numbers do not follow value
 * order, so look a value up by its field name rather than by position. As compile-time constants
 * they are copied into each class that reads them, so changing one means rebuilding those classes.
 */
package com.netease.protecteyes;

public final class DimenIds {

    public static final int resId01 = 0x7F06001B;

    public static final int resId02 = 0x7F06001E;

    public static final int resId03 = 0x7F06001C;

    public static final int resId04 = 0x7F060019;

    public static final int resId05 = 0x7F060020;

    public static final int resId06 = 0x7F060022;

    public static final int resId07 = 0x7F060021;

    public static final int resId08 = 0x7F06001F;

    public static final int resId09 = 0x7F060002;

    public static final int resId10 = 0x7F060000;

    public static final int resId11 = 0x7F060001;

    public static final int resId12 = 0x7F060009;

    public static final int resId13 = 0x7F060004;

    public static final int resId14 = 0x7F060006;

    public static final int resId15 = 0x7F060003;

    public static final int resId16 = 0x7F060005;

    public static final int resId17 = 0x7F060007;

    public static final int resId18 = 0x7F060008;

    public static final int resId19 = 0x7F06000A;

    public static final int resId20 = 0x7F06000B;

    public static final int resId21 = 0x7F06000C;

    public static final int resId22 = 0x7F06000D;

    public static final int resId23 = 0x7F060015;

    public static final int resId24 = 0x7F060017;

    public static final int resId25 = 0x7F060013;

    public static final int resId26 = 0x7F060014;

    public static final int resId27 = 0x7F060012;

    public static final int resId28 = 0x7F060016;

    public static final int resId29 = 0x7F06000F;

    public static final int resId30 = 0x7F060011;

    public static final int resId31 = 0x7F060010;

    public static final int resId32 = 0x7F060018;

    public static final int resId33 = 0x7F06000E;

    public static final int resId34 = 0x7F06001D;

    public static final int resId35 = 0x7F06001A;

}
