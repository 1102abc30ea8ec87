/*
 * Declares connection start and stop, an int status with getter and setter, a connected check, the
 * so2 socket, and boolean-returning sendMessage for a String or jf.
 */
package com.alravo.core.utils.WsManager;

import a.jf;
import a.so2;

public interface IWsManager {
    int getCurrentStatus();

    so2 getWebSocket();

    boolean isWsConnected();

    boolean sendMessage(jf bytes);

    boolean sendMessage(String text);

    void setCurrentStatus(int status);

    void startConnect();

    void stopConnect();
}
