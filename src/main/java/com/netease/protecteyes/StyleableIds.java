package com.netease.protecteyes;

public final class StyleableIds {

    /** Index 0 background colour, 1 border colour, 2 radius: declared in res/values/attrs.xml. */
    public static final int[] CircularTextView = R.styleable.CircularTextView;

}
