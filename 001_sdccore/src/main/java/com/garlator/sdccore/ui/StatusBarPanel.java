/*
 * Shows a bottom row of four label-and-value boxes, spaced 20 pixels apart: manufacturer, model,
 * device serial number and software version. Only the serial number box is kept as a field. update
 * reads the serial number from AppSettings again and then calls autosize, so the panel resizes to
 * fit a value of a different length. The other three values are fixed when the panel is built.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.I18N;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class StatusBarPanel extends HBox {

	private LabelAndValueBox serialNumberBox;

	public StatusBarPanel() {
		super(20);
		addComponents();
	}

	private void addComponents() {
		setAlignment(Pos.BOTTOM_LEFT);
		getStyleClass().add("roundedPanelBorder");

		// Manufacturer
		VBox manufacturerText = UiUtil.createLabelAndValueVer2(I18N.text("text.manufacturer"), "Example Vendor Ltd");
		// Each box is given SOMETIMES growth, so the four boxes can share any spare width in the
		// row.
		HBox.setHgrow(manufacturerText, Priority.SOMETIMES);

		// Model Name
		VBox modelText = UiUtil.createLabelAndValueVer2(I18N.text("text.model.name"), "Master LPFR");
		HBox.setHgrow(modelText, Priority.SOMETIMES);

		// SERIJSKI BROJ
		serialNumberBox = new LabelAndValueBox(I18N.text("text.serial.number"),
				AppSettings.getInstance().getDeviceSerialNumberMrc());
		HBox.setHgrow(serialNumberBox, Priority.SOMETIMES);

		// Software Version
		VBox softwareVersionText = UiUtil.createLabelAndValueVer2(I18N.text("text.software.version"), "1.1");
		HBox.setHgrow(softwareVersionText, Priority.SOMETIMES);

		getChildren().addAll(manufacturerText, modelText, serialNumberBox, softwareVersionText);
	}

	public void update() {
		serialNumberBox.updateValue(AppSettings.getInstance().getDeviceSerialNumberMrc());
		autosize();
	}
}
