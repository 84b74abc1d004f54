/*
 * Four static final int constants, whose values are compiled into each class that reads them.
 */
package com.netease.protecteyes;

public final class BoolIds {

    public static final int resId01 = 0x7F080000;

    public static final int resId02 = 0x7F080001;

    public static final int resId03 = 0x7F080003;

    public static final int resId04 = 0x7F080002;

}
