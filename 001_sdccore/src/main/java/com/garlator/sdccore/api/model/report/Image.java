/*
 * Adds nothing to QrCode and declares no constructor, so only the no-argument one exists.
 */
package com.garlator.sdccore.api.model.report;

public class Image extends QrCode {
}
