/*
 * Listener base with one no-op callback for subclasses to override.
 */
package com.galvitro.lib.event;

import java.util.EventListener;

public class ShootingStateListener implements EventListener {
    public void getCapturedPictures(){}
}
