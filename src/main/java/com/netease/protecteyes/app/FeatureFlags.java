/*
 * Compile-time switch read by ProtectEyesApp and StatHelper to turn crash reporting and statistics
 * on or off.
 */
package com.netease.protecteyes.app;

public class FeatureFlags {
    public static final boolean ENABLED = true;
}
