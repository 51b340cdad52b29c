/*
 * Four severity levels, ordered None, Info, Warning, Error by ordinals 0 to 3.
 */
package com.garlator.sdccore.events;

public enum NotificationSeverity {
    None,
    Info,
    Warning,
    Error,
}
