/*
 * Forty-eight static final int constants, distinct and together filling one unbroken run of
 * consecutive integers in no field order. Several serve as handler message codes: UpdateHandler
 * switches on them alongside the literal codes -1 to 5, and Java rejects duplicate case labels, so
 * none may share a value with another label there.
 */
package com.netease.protecteyes;

public final class SizeIds {

    public static final int resId01 = 0x7F07002F;

    public static final int resId02 = 0x7F07001F;

    /**
     * Posted when an existing package already passes the MD5 check; handled the same as resId09.
     */
    public static final int resId03 = 0x7F07000D;

    public static final int resId04 = 0x7F070022;

    public static final int resId05 = 0x7F07002C;

    public static final int resId06 = 0x7F070016;

    public static final int resId07 = 0x7F07000B;

    /**
     * General download failure; arg1 above 0 makes UpdateHandler delete the package first.
     */
    public static final int resId08 = 0x7F070007;

    /**
     * Posted after a saved package passes the MD5 check; UpdateHandler shows it as a toast and
     * then installs.
     */
    public static final int resId09 = 0x7F070006;

    public static final int resId10 = 0x7F07002A;

    public static final int resId11 = 0x7F07002B;

    public static final int resId12 = 0x7F070029;

    public static final int resId13 = 0x7F07001C;

    public static final int resId14 = 0x7F070014;

    public static final int resId15 = 0x7F070019;

    public static final int resId16 = 0x7F07000F;

    public static final int resId17 = 0x7F070017;

    public static final int resId18 = 0x7F070021;

    public static final int resId19 = 0x7F07001A;

    public static final int resId20 = 0x7F070020;

    public static final int resId21 = 0x7F070004;

    public static final int resId22 = 0x7F07001B;

    public static final int resId23 = 0x7F070001;

    public static final int resId24 = 0x7F070000;

    public static final int resId25 = 0x7F070025;

    public static final int resId26 = 0x7F07001E;

    public static final int resId27 = 0x7F070026;

    public static final int resId28 = 0x7F070011;

    public static final int resId29 = 0x7F070028;

    /**
     * Posted when no package stream could be opened.
     */
    public static final int resId30 = 0x7F07000C;

    public static final int resId31 = 0x7F07002E;

    public static final int resId32 = 0x7F07002D;

    public static final int resId33 = 0x7F07001D;

    public static final int resId34 = 0x7F070027;

    public static final int resId35 = 0x7F070023;

    public static final int resId36 = 0x7F070010;

    public static final int resId37 = 0x7F070024;

    public static final int resId38 = 0x7F070013;

    public static final int resId39 = 0x7F070009;

    public static final int resId40 = 0x7F070002;

    public static final int resId41 = 0x7F070003;

    /**
     * Posted on connect or read timeouts and when no HTTP response arrives.
     */
    public static final int resId42 = 0x7F070008;

    public static final int resId43 = 0x7F07000A;

    /**
     * Posted just before the copy starts; UpdateHandler passes it to updateDialogMessage.
     */
    public static final int resId44 = 0x7F07000E;

    public static final int resId45 = 0x7F070005;

    public static final int resId46 = 0x7F070018;

    public static final int resId47 = 0x7F070012;

    public static final int resId48 = 0x7F070015;

}
