/*
 * Builds a horizontal action bar with five buttons on the left and a gear-icon menu holding one
 * settings item on the right. Callers attach behaviour through the set...Action methods, which the
 * code allows only after the constructor has built the controls. Until a handler is set, pressing
 * a control runs nothing, because the bar itself holds no action logic. Each setter calls
 * setOnAction, so calling it again replaces the previous handler rather than adding a second one.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.I18N;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class MainMenuBar extends HBox {

	/**
	 * The controls are kept as fields so that the setters below can reach them after
	 * createComponents has run.
	 */
	MenuItem menuItemServiceSettings;
	Button buttonStartLocalAudit;
	Button buttonLoadCommands;
	Button buttonExportLogFile;
	Button buttonEnterPin;

	Button buttonRestart;

	public MainMenuBar() {
		// The padding is 5 pixels on every side, and setSpacing puts 10 pixels between
		// neighbouring children.
		this.setStyle("-fx-padding: 5 5 5 5;");
		this.setSpacing(10);
		createComponents();
	}

	private void createComponents() {
		//Services Menu
		Menu menuService = new Menu("");
		// The menu's text is empty, so only the 20-pixel gear icon shows.
		menuService.setGraphic(UiUtil.createIcon(FontAwesome.Glyph.GEAR, Color.DARKGREY, 20));
		menuItemServiceSettings = new MenuItem(I18N.text("text.menu.item.settings"));
		menuService.getItems().add(menuItemServiceSettings);

		MenuBar menubarRight = new MenuBar();
		// The menu sits in its own MenuBar with no background and only 1 pixel of padding, so it
		// blends into the HBox beside the buttons.
		menubarRight.setStyle("-fx-padding: 1; -fx-background-color: none ;");
		menubarRight.getMenus().add(menuService);

		Region spacer = new Region();
		// The spacer takes up spare width, which pushes the gear menu to the right edge while the
		// buttons stay at the left.
		HBox.setHgrow(spacer, Priority.SOMETIMES);
		
		buttonStartLocalAudit = new Button(I18N.text("text.button.local.audit"));
		buttonStartLocalAudit.setTooltip(new Tooltip(I18N.text("text.tooltip.local.audit")));

		buttonLoadCommands = new Button(I18N.text("text.button.load.commands"));
		buttonLoadCommands.setTooltip(new Tooltip(I18N.text("text.tooltip.load.commands")));
		
		buttonExportLogFile = new Button(I18N.text("text.button.log.history"));
		buttonExportLogFile.setTooltip(new Tooltip(I18N.text("text.tooltip.log.history")));

		buttonEnterPin = new Button(I18N.text("text.button.enter.pin"));
		buttonEnterPin.setTooltip(new Tooltip(I18N.text("text.tooltip.enter.pin")));

		buttonRestart = new Button("Restart");
		buttonRestart.setTooltip(new Tooltip("Restart"));
		
		// The order of this list fixes the left-to-right layout, so the spacer must stay between
		// the last button and the menu bar.
		getChildren().addAll(buttonStartLocalAudit, buttonLoadCommands, buttonExportLogFile, buttonEnterPin, buttonRestart, spacer, menubarRight);
	}

	public void setShowSettingsAction(EventHandler<ActionEvent> value) {
		menuItemServiceSettings.setOnAction(value);
	}
	
	public void setStartAuditAction(EventHandler<ActionEvent> actionHandler) {
		buttonStartLocalAudit.setOnAction(actionHandler);
	}
	
	public void setLoadCommandsAction(EventHandler<ActionEvent> actionHandler) {
		buttonLoadCommands.setOnAction(actionHandler);
	}
	
	public void setExportLogFileAction(EventHandler<ActionEvent> actionHandler) {
		buttonExportLogFile.setOnAction(actionHandler);
	}

	public void setEnterPinAction(EventHandler<ActionEvent> actionHandler) {
		buttonEnterPin.setOnAction(actionHandler);
	}

	public void setEnterrestartAction(EventHandler<ActionEvent> actionHandler) {
		buttonRestart.setOnAction(actionHandler);
	}
}
