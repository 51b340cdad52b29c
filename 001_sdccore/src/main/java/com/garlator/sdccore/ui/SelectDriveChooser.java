/*
 * Shows a dialog that lists the given drives in a table with name and root-path columns. When the
 * confirm button closes it, the dialog returns the selected drive; any other way of closing
 * returns null. The constructor first sets the window icon, stylesheet and title, then builds the
 * table and buttons. The result converter reads the table's selection at the moment the dialog
 * closes, not at the moment it opens.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.I18N;
import com.garlator.sdccore.utils.helpers.FileDrive;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SelectDriveChooser extends Dialog<FileDrive>{

	private final List<FileDrive> drives;

	public SelectDriveChooser(List<FileDrive> drives) {
		this.drives = drives;

		initStyle(StageStyle.DECORATED);
		// If loading the icon fails, for example because the resource is missing and getResource
		// returns null, the error is printed and the dialog still opens without an icon.
		try {
			((Stage) this.getDialogPane().getScene().getWindow()).getIcons()
			.add(new Image(this.getClass().getResource("/com/garlator/sdccore/logo.png").toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.getDialogPane().getStylesheets().add(getClass().getResource("/styles/application.css").toExternalForm());

		setContentText(null);
		setHeaderText(null);
		setTitle(I18N.text("text.drive.chooser.title"));
		createComponents();
	}

	private void createComponents() {
		// TEXT
		Label label = new Label(I18N.text("text.drive.chooser.label"));

		// TABLICA
		ObservableList<FileDrive> drivesList = FXCollections.observableArrayList();
		drivesList.addAll(drives);

		final TableView<FileDrive> tableView = new TableView<>(drivesList);

		TableColumn<FileDrive, String> column1 = new TableColumn<>(I18N.text("text.drive.name"));
		// PropertyValueFactory looks up a name property or getName on each FileDrive by
		// reflection, and the cell stays empty if neither exists.
		column1.setCellValueFactory(new PropertyValueFactory<>("name"));
		column1.setPrefWidth(150);

		TableColumn<FileDrive, String> column2 = new TableColumn<>(I18N.text("text.drive.path"));
		column2.setCellValueFactory(new PropertyValueFactory<>("rootPath"));
		column2.setPrefWidth(150);
		column2.setStyle("-fx-alignment: CENTER;");

		tableView.getColumns().addAll(column1, column2);
		// The height allows 24 pixels per row plus two extra rows for the header and a margin; for
		// 3 drives that gives (3 + 2) * 24 = 120 pixels.
		tableView.setPrefHeight((drivesList.size() + 2) * 24);
		// The first row is preselected, so confirming without a click still returns a drive. With
		// an empty list nothing is selected, and confirming returns null.
		tableView.getSelectionModel().selectFirst();

		getDialogPane().setContent(new VBox(10, label, tableView));

		// DUGMAD
		// Set the button types.
		ButtonType buttonTypeSelect = new ButtonType(I18N.text("text.button.confirm"));
		// Because this button is marked CANCEL_CLOSE, closing the window from its title bar is
		// handled like pressing cancel and also yields null.
		ButtonType buttonTypeCancel = new ButtonType(I18N.text("text.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
		getDialogPane().getButtonTypes().setAll(buttonTypeSelect, buttonTypeCancel);

		// Return the selected drive when the confirm button is clicked.
		setResultConverter(dialogButton -> {
			// An identity check is enough here because the same ButtonType instance was registered
			// with the dialog pane.
			if (dialogButton == buttonTypeSelect) {
				return tableView.getSelectionModel().getSelectedItem();
			}
			return null;
		});
	}
	
}
