/*
 * Connect and disconnect callbacks that do nothing until a subclass overrides them.
 */
package com.galvitro.lib.event;

import java.util.EventListener;

public class BleStateUpdateListener implements EventListener {
    public void onConnect(){}
    public void onDisconnect(){}
}
