/*
 * Dialog that lists the system card terminals in a two-column table: reader name and
 * card-connected text. Confirm returns the selected SystemCardTerminal, and cancel or closing
 * returns null. The caller supplies the list; the dialog only displays it and never changes it.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.I18N;
import com.garlator.sdccore.utils.helpers.SystemCardTerminal;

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

public class CardReaderChooser extends Dialog<SystemCardTerminal> {

    List<SystemCardTerminal> systemCardTerminals;

    public CardReaderChooser(List<SystemCardTerminal> systemCardTerminals) {

        this.systemCardTerminals = systemCardTerminals;

        initStyle(StageStyle.DECORATED);
        // A missing logo or window is printed and ignored, so the dialog still opens without an
        // icon.
        try {
            ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(new Image(this.getClass().getResource("/com/garlator/sdccore/logo.png").toString()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Unlike the logo, a missing stylesheet resource is not caught and stops construction.
        getDialogPane().getStylesheets().add(this.getClass().getResource("/styles/application.css").toExternalForm());
        setContentText(null);

        setHeaderText(null);
        setTitle(I18N.text("text.cardreader.chooser.title"));
        createComponents();
    }

    private void createComponents() {

        Label label = new Label(I18N.text("text.cardreader.chooser.label"));

        ObservableList<SystemCardTerminal> terminalList = FXCollections.observableArrayList();

        terminalList.addAll(systemCardTerminals);

        TableView<SystemCardTerminal> tableView = new TableView<>(terminalList);

        TableColumn<SystemCardTerminal, String> column1 = new TableColumn<>(I18N.text("text.cardreader.name"));
        // PropertyValueFactory finds the value through SystemCardTerminal's nameProperty() or
        // getName(), and in the same way for cardConnectedText.
        column1.setCellValueFactory(new PropertyValueFactory<>("name"));
        column1.setPrefWidth(350);

        TableColumn<SystemCardTerminal, String> column2 = new TableColumn<>(I18N.text("text.cardreader.card.connected"));
        column2.setCellValueFactory(new PropertyValueFactory<>("cardConnectedText"));
        column2.setPrefWidth(250);
        column2.setStyle("-fx-alignment: CENTER;");

        tableView.getColumns().addAll(column1, column2);
        // Height allows two extra rows for the header and padding: three terminals give (3 + 2) *
        // 24 = 120 pixels.
        tableView.setPrefHeight((terminalList.size() + 2) * 24);

        // Preselecting the first row means confirm returns a terminal unless the list is empty, in
        // which case it returns null.
        tableView.getSelectionModel().selectFirst();

        getDialogPane().setContent(new VBox(10, label, tableView));

        ButtonType buttonTypeSelect = new ButtonType(I18N.text("text.button.confirm"));
        ButtonType buttonTypeCancel = new ButtonType(I18N.text("text.button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        getDialogPane().getButtonTypes().setAll(buttonTypeSelect, buttonTypeCancel);

        setResultConverter((ButtonType buttonType) -> {
            // Button types are compared by identity with the instance created above.
            if (buttonType == buttonTypeSelect) {
                return tableView.getSelectionModel().getSelectedItem();
            }
            return null;

        });
    }
}
