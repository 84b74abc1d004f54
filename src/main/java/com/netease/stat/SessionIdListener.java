package com.netease.stat;

/**
 * The listener for session id
 */
public interface SessionIdListener {

    /**
     * This method is called when the session id changed
     *
     * @param sessionId
     */
    public void onSessionIdChanged(String sessionId);

    /**
     * This method is called to get the session id
     *
     * @return session id
     */
    public String getSessionId();

}
