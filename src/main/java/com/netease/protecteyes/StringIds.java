/*
 * One static final int constant, compiled into each class that reads it.
 */
package com.netease.protecteyes;

public final class StringIds {

    public static final int resId = 0x7F090000;

}
