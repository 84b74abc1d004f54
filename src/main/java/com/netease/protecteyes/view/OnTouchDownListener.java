/*
 * Callback that HelpForClickCloseView invokes on each ACTION_DOWN touch it receives.
 */
package com.netease.protecteyes.view;

public interface OnTouchDownListener {
    void onTouchDown();
}
