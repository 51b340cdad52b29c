/*
 * Lays out the main window: a titled pane containing the action bar at the top, a single
 * information tab in the centre and the status bar at the bottom. update passes the application
 * state to the status tab and refreshes the status bar's serial number. The getters give callers
 * the child panels, for example so they can attach handlers to the action bar.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.I18N;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

public class MainPanel extends BorderPane {

	StatusTabPanel statusTabPanel;
	StatusBarPanel statusBarPanel;
	MainMenuBar mainMenuBar;

	public MainPanel() {
		createComponents();
	}

	private void createComponents() {
		statusTabPanel = new StatusTabPanel();
		statusBarPanel = new StatusBarPanel();
		mainMenuBar = new MainMenuBar();

		TabPane mainTabPane = new TabPane();
		// Statusna informacija
		Tab informationTab = new Tab(I18N.text("text.information"), statusTabPanel);
		// The information tab cannot be closed, so the centre pane never ends up empty.
		informationTab.setClosable(false);
		mainTabPane.getTabs().addAll(informationTab);

		TitledPane mainMenuBarPanel = new TitledPane();
		mainMenuBarPanel.setText(I18N.text("text.menu.actions"));
		mainMenuBarPanel.setContent(mainMenuBar);
		// The pane starts collapsed, so the action buttons stay hidden until the user expands it.
		mainMenuBarPanel.setExpanded(false);

		setTop(mainMenuBarPanel);
		setCenter(mainTabPane);
		setBottom(statusBarPanel);
	}

	public void update(AppState appState) {
		statusTabPanel.update(appState);
		statusBarPanel.update();
	}

	public StatusTabPanel getStatusTabPanel() {
		return statusTabPanel;
	}
	
	public StatusBarPanel getStatusBarPanel() {
		return statusBarPanel;
	}
	
	public MainMenuBar getMainMenuBar() {
		return mainMenuBar;
	}
}
