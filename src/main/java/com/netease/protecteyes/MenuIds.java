/*
 * Single static final int constant, inlined into the classes that read it.
 */
package com.netease.protecteyes;

public final class MenuIds {

    public static final int resId = 0x7F040000;

}
