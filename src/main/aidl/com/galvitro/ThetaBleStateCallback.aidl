package com.galvitro;

/**
 * Listener that service/ThetaService keeps for the Bluetooth LE state; the service calls nothing
 * on it yet.
 */
interface ThetaBleStateCallback {
}
