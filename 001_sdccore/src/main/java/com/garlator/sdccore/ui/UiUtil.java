/*
 * Static factory helpers that build styled JavaFX nodes: bold or normal text shapes, label-value
 * pairs, FontAwesome glyph icons, tooltips and Alert dialogs. Every dialog variant delegates to
 * createAlertDialog; where not given, the variants supply a localized title from I18N and a null
 * content text. The warning, info and boolean icons all go through createIcon at
 * DEFAULT_ICON_SIZE.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.I18N;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class UiUtil {

    /**
     * Public and non-final, so changing it alters the size of every icon the create*Icon helpers
     * build afterwards.
     */
    public static int DEFAULT_ICON_SIZE = 16;

    /**
     * Puts a bold "label: " and a normal-weight value in one flow, e.g. ("TIN", "123") renders as
     * TIN: 123 with only "TIN: " in bold.
     */
    public static TextFlow createLabelAndValue(String label, String value) {
        TextFlow textFlow = new TextFlow();
        Text labelText = new Text(label + ": ");
        labelText.setStyle("-fx-font-weight: bold;");
        Text valueText = new Text(value);
        valueText.setStyle("-fx-font-weight: normal;");
        textFlow.getChildren().addAll(labelText, valueText);
        return  textFlow;
    }

    /**
     * Stacks the bold label above the value with 3 px spacing, centred, instead of placing them
     * inline.
     */
    public static VBox createLabelAndValueVer2(String labelText, String valueText) {
        VBox vBox = new VBox(3);
        Text label = UiUtil.createLabelBold(labelText);
        Text value = UiUtil.createValueNormal(valueText);
        vBox.getChildren().addAll(label, value);
        vBox.setAlignment(Pos.CENTER);
        return vBox;
    }

    public static Glyph createIcon(FontAwesome.Glyph fontAwesomeGlyph, Color color, int fontSize) {
        Glyph glyph = new FontAwesome().create(fontAwesomeGlyph);
        glyph.setColor(color);
        glyph.setFontSize(fontSize);
        return glyph;
    }

    public static Glyph createWarningIcon() {
        return createIcon(FontAwesome.Glyph.WARNING, Color.ORANGERED, DEFAULT_ICON_SIZE);
    }

    public static Glyph createInfoIcon() {
        return createIcon(FontAwesome.Glyph.INFO_CIRCLE, Color.BLUE, DEFAULT_ICON_SIZE);
    }

    public static Glyph createBooleanIcon(boolean isTrue) {
        // true gives a green check, false a red cross.
        FontAwesome.Glyph fontAwesomeGlyph = isTrue ? FontAwesome.Glyph.CHECK : FontAwesome.Glyph.TIMES;
        Color color = isTrue ? Color.GREEN : Color.RED;
        return createIcon(fontAwesomeGlyph, color, DEFAULT_ICON_SIZE);
    }

    public static Text createLabelBold(String text){
        return createTextShape(text, "-fx-font-weight: bold;");
    }

    public static Text createValueNormal(String text){
        return createTextShape(text, "-fx-font-weight: normal;");
    }

    public static Text createTextShape(String value, String fxStyle) {
        Text textShape = new Text(value);
        textShape.setStyle(fxStyle);
        return textShape;
    }

    public static Alert createAlertDialog(Alert.AlertType type, String title, String headerText, String contentText) {
        // Starts as INFORMATION, so a null type still yields a working dialog; any other type
        // replaces it.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if(type != null){
            alert.setAlertType(type);
        }
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(UiUtil.class.getResource("/com/garlator/sdccore/logo.png").toString()));
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);

        // The "root" style class lets the application stylesheet's root rules style the dialog
        // pane too. getResource returns null for a missing path, so both the stylesheet and the
        // window logo loaded above must be on the classpath.
        alert.getDialogPane().getStyleClass().add("root");
        alert.getDialogPane().getStylesheets().add(UiUtil.class.getResource("/styles/application.css").toExternalForm());

        return alert;
    }

    public static Alert createAlertInfoDialog(String title, String headerText) {
        return createAlertDialog(Alert.AlertType.INFORMATION, title, headerText, null);
    }

    public static Alert createAlertInfoDialog(String headerText) {
        return createAlertDialog(Alert.AlertType.INFORMATION, I18N.text("text.title.info"), headerText, null);
    }

    public static Alert createAlertWarnDialog(String headerText) {
        return createAlertDialog(Alert.AlertType.WARNING, I18N.text("text.title.warning"), headerText, null);
    }

    public static Alert createAlertErrorDialog(String headerText) {
        return createAlertDialog(Alert.AlertType.ERROR, I18N.text("text.title.error"), headerText, null);
    }

    public static Alert createAlertInfoDialog(String title, String headerText, String contentText) {
        return createAlertDialog(Alert.AlertType.INFORMATION, title, headerText, contentText);
    }

    public static Tooltip createToolTip(String text) {
        Tooltip tooltip = new Tooltip(text);
        // A fixed 200 px width with wrapping, so long texts break into several lines instead of
        // one wide tooltip.
        tooltip.setWidth(200);
        tooltip.setWrapText(true);
        return tooltip;
    }

    public static Alert createConfirmationDialog(String title, String headerText, String contentText) {
        return createAlertDialog(Alert.AlertType.CONFIRMATION, title, headerText, contentText);
    }

    /**
     * Uses the localized confirmation title and no content text, like the single-argument info,
     * warning and error variants.
     */
    public static Alert createConfirmationDialog(String headerText) {
        return createConfirmationDialog(I18N.text("text.title.confirmation"), headerText, null);
    }
}
