/*
 * Eight static final int constants whose values run consecutively in field order; as compile-time
 * constants they are inlined into the classes that read them.
 */
package com.netease.protecteyes;

public final class LayoutIds {

    public static final int resId01 = 0x7F030000;

    public static final int resId02 = 0x7F030001;

    public static final int resId03 = 0x7F030002;

    public static final int resId04 = 0x7F030003;

    public static final int resId05 = 0x7F030004;

    public static final int resId06 = 0x7F030005;

    public static final int resId07 = 0x7F030006;

    public static final int resId08 = 0x7F030007;

}
