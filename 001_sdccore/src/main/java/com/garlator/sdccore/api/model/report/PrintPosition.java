/*
 * Three constants, LEFT, RIGHT and CENTER, with ordinals 0, 1 and 2 in declared order.
 */
package com.garlator.sdccore.api.model.report;

public enum PrintPosition {
    LEFT,
    RIGHT,
    CENTER;
}
