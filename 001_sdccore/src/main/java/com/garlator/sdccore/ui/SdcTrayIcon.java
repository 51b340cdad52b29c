/*
 * Adds a system tray icon for the given stage, with a tooltip and a two-item menu split by a
 * separator. Callers attach behaviour to the two items through setShowScreenAction and
 * setExitAppAction after construction. Without those handlers, choosing an item runs nothing from
 * this class.
 */
package com.garlator.sdccore.ui;

import com.dustinredmond.fxtrayicon.FXTrayIcon;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

public class SdcTrayIcon extends FXTrayIcon {

	MenuItem menuItemOpenApp;
	MenuItem menuItemExit;

	public SdcTrayIcon(Stage parentStage, URL iconImagePath) {
		super(parentStage, iconImagePath);
		createComponents();
	}

	private void createComponents() {
		setTrayIconTooltip("Master LPFR ver 1.1");
		menuItemOpenApp = new MenuItem("Prikazi LPFR ekran");
		addMenuItem(menuItemOpenApp);
		addSeparator();
		menuItemExit = new MenuItem("Izlaz");
		addMenuItem(menuItemExit);
	}

	public void setShowScreenAction(EventHandler<ActionEvent> value) {
		menuItemOpenApp.setOnAction(value);
	}

	public void setExitAppAction(EventHandler<ActionEvent> value) {
		menuItemExit.setOnAction(value);
	}
}
