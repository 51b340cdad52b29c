/*
 * Two event kinds a SystemEvent can carry: UpdateUI and RestartApiServer.
 */
package com.garlator.sdccore.events;

public enum SystemEventType {
    UpdateUI,
    RestartApiServer,
}
