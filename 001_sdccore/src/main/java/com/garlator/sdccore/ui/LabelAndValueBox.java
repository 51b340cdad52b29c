/*
 * Vertical box with a bold label above a normal value text, centered and spaced three pixels
 * apart. Only the value can be changed after construction.
 */
package com.garlator.sdccore.ui;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class LabelAndValueBox extends VBox {
    Text label;
    Text value;

    public LabelAndValueBox(String labelText, String valueText) {
        super(3);
        createComponents(labelText, valueText);
    }

    private void createComponents(String labelText, String valueText) {

        label = UiUtil.createLabelBold(labelText);
        value = UiUtil.createValueNormal(valueText);
        getChildren().addAll(label, value);
        setAlignment(Pos.CENTER);

    }

    /**
     * Only the value text changes; the label stays as given to the constructor.
     */
    public void updateValue(String valueText) {
        value.setText(valueText);
    }
}
