/*
 * Horizontal status row that shows an icon followed by a value text. The icon switches between a
 * "true" glyph and a "false" glyph, or shows any glyph a caller gives. itemCode lets callers
 * identify the row.
 */
package com.garlator.sdccore.ui;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.controlsfx.glyphfont.Glyph;

public class BoolStatusUiItem extends HBox {
    private final Text label;
    private final Text value;
    private final Glyph iconTrue;
    private final Glyph iconFalse;
    /**
     * A single holder whose graphic is swapped, so the row's layout never changes when the status
     * does.
     */
    private final Glyph icon = new Glyph();
    String itemCode;

    public BoolStatusUiItem(String labelText, String valueText, String itemCode) {
        super();
        label = UiUtil.createLabelBold(labelText + " -> ");
        value = UiUtil.createValueNormal(valueText);
        iconTrue = UiUtil.createBooleanIcon(true);
        iconFalse = UiUtil.createBooleanIcon(false);
        // Every row starts in the false state until updateStatus is called.
        icon.setGraphic(iconFalse);
        this.itemCode = itemCode;
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(icon, value);

    }

    /**
     * Same as the first constructor, but the caller supplies the two state glyphs instead of the
     * defaults from UiUtil.
     */
    public BoolStatusUiItem(String labelText, String valueText, String itemCode, Glyph iconTrue, Glyph iconFalse) {
        super();
        label = UiUtil.createLabelBold(labelText + " -> ");
        value = UiUtil.createValueNormal(valueText);
        this.iconTrue = iconTrue;
        this.iconFalse = iconFalse;
        icon.setGraphic(iconFalse);
        this.itemCode = itemCode;
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(icon, value);

    }

    public void updateStatus(boolean condition, String valueText) {
        value.setText(valueText);
        icon.setGraphic(condition ? iconTrue : iconFalse);
    }

    /**
     * Behaves exactly like updateStatus(boolean, String).
     */
    public void updateStatus1(boolean condition, String valueText) {
        value.setText(valueText);
        icon.setGraphic(condition ? iconTrue : iconFalse);
    }

    /**
     * Shows an arbitrary glyph. The stored true and false glyphs are unchanged, so a later boolean
     * update restores one of them.
     */
    public void updateStatus(Glyph glyph, String valueText) {
        value.setText(valueText);
        icon.setGraphic(glyph);
    }

    public void updateStatus(boolean condition) {
        icon.setGraphic(condition ? iconTrue : iconFalse);
    }

    public String getItemCode() {
        return itemCode;
    }
}
