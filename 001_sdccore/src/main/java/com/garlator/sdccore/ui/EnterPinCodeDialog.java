/*
 * PIN entry dialog. It accepts only non-blank numeric input, and on confirm it checks the PIN
 * through VerifyPinController before returning the typed text. The check's result code is shown in
 * an info alert. Cancel or closing returns null and sends nothing.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.endpoints.v3.VerifyPinController;
import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.utils.helpers.OrderedProperties;

import java.io.IOException;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;

public class EnterPinCodeDialog extends Dialog<String> {

    PasswordField txtPinCode;
    ButtonType buttonTypeConfirm;

    public EnterPinCodeDialog() {
        initStyle(StageStyle.DECORATED);
        try {
            ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(new Image(this.getClass().getResource("/com/garlator/sdccore/logo.png").toString()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        getDialogPane().getStylesheets().add(this.getClass().getResource("/styles/application.css").toExternalForm());
        setContentText(null);

        setHeaderText(null);
        setTitle(I18N.text("text.menu.item.enter.pin.code"));
        createComponents();
    }

    private void createComponents() {
        Label lblEnterPinCode = new Label(I18N.text("text.label.enter.pin"));
        txtPinCode = new PasswordField();
        txtPinCode.setPrefWidth(50);
        // The confirm button stays enabled only for non-blank all-digit text: "1234" enables it,
        // "12a" or "" disables it. StringUtils.isNumeric also accepts Unicode digits.
        txtPinCode.textProperty().addListener((observable, oldValue, newValue) ->
                getDialogPane().lookupButton(buttonTypeConfirm).setDisable(StringUtils.isBlank(newValue) || !StringUtils.isNumeric(newValue)));
        VBox vBox = new VBox(10);

        vBox.getChildren().addAll(lblEnterPinCode, txtPinCode);
        getDialogPane().setContent(vBox);

        buttonTypeConfirm = new ButtonType(I18N.text("text.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        ButtonType buttonTypeCancel = new ButtonType(I18N.text("text.button.close"), ButtonBar.ButtonData.CANCEL_CLOSE);

        getDialogPane().getButtonTypes().setAll(buttonTypeConfirm, buttonTypeCancel);
        // The text listener fires only on changes, so the initially empty field needs confirm
        // disabled explicitly.
        getDialogPane().lookupButton(buttonTypeConfirm).setDisable(true);

        setResultConverter((ButtonType buttonType) -> {
            if (buttonType.equals(buttonTypeConfirm)) {
                // Verification runs synchronously on the UI thread while the dialog closes. The
                // typed text is returned whatever the verification result.
                sendPinCodeToSdc();
                return txtPinCode.getText();
            }
            return null;
        });
    }

    /**
     * Sends the PIN the way POST v3/pin does and shows the answer. This, the program's own login,
     * makes the card's PIN guard file, with the sentinel pin "1" while the card has none yet.
     */
    private void sendPinCodeToSdc() {
        VerifyPinController verifyPinController = new VerifyPinController();
        OrderedProperties properties = verifyPinController.loadProperties();
        // Changes the properties only when the card info has been read and no "pin" key exists
        // yet. The existing "atomic" value is kept, or set to "0" when absent.
        if (AppState.getInstance().isTaxCardInfoRead() && properties.getProperty("pin") == null) {
            properties.setProperty("atomic", properties.getProperty("atomic", "0"));
            properties.setProperty("pin", "1");
            try {
                // A save failure is printed, and verification still proceeds.
                verifyPinController.saveProperties(properties);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Object answer = verifyPinController.verifyPin(txtPinCode.getText()).getEntity();
        // The entity may be an ApiErrCode or a value looked up by its string form. When no code
        // matches, the raw value is shown instead of "code name".
        ApiErrCode errCode = answer instanceof ApiErrCode ? (ApiErrCode) answer : ApiErrCode.getByValue(String.valueOf(answer));
        UiUtil.createAlertInfoDialog(errCode != null ? errCode.getCode() + " " + errCode.name() : String.valueOf(answer)).show();
    }
}
