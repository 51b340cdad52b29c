/*
 * Edits the application settings in a dialog. It works on a copy of the given properties and fills
 * the controls from that copy, using fallback defaults. On Save it writes the controls back into
 * the copy and hands it to the shared AppSettings, which saves and reloads it. It then resets the
 * card reader state and posts an event to restart the API server. The dialog's own result is
 * always null, and its only dialog button is a close button, so every effect comes from the Save
 * button inside the content. A nested chooser lists the operating system's card terminals and
 * fills in the reader name field.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.events.SystemEventType;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.helpers.OrderedProperties;
import com.garlator.sdccore.utils.helpers.SystemCardTerminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class SettingsDialog extends Dialog<OrderedProperties> {

	private static final Logger logger = LogManager.getLogger(SettingsDialog.class);
	
	/**
	 * currentProperties holds the object passed in, while properties is the working copy that the
	 * controls read from and Save writes into.
	 */
	OrderedProperties currentProperties;
	OrderedProperties properties;

	TextField txtSdcSerial;
	TextField txtDefaultSmartCardReaderName;
	Spinner<Integer> spinnerPosPrinterWidthChars;
	Spinner<Integer> spinnerSdcTcpPort;
	Spinner<Integer> spinnerSdcLcdPort;
	TextField txtSdcLicense;

	public SettingsDialog(OrderedProperties currentProperties) {
		this.currentProperties = currentProperties;
		// The copy must exist before createComponents runs, because every control is initialised
		// from it.
		properties = copyProperties(this.currentProperties);
		initStyle(StageStyle.DECORATED);
		// If loading the icon fails, the error is printed and the dialog opens without an icon.
		try {
			((Stage) this.getDialogPane().getScene().getWindow()).getIcons()
			.add(new Image(this.getClass().getResource("/com/garlator/sdccore/logo.png").toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.getDialogPane().getStylesheets().add(getClass().getResource("/styles/application.css").toExternalForm());

		setContentText(null);
		setHeaderText(null);
		setTitle(I18N.text("text.menu.item.settings"));

		// A failure while building is printed and shown. Controls after the failing step are then
		// missing from the dialog.
		try {
			createComponents();
		} catch (IOException e) {
			e.printStackTrace();
			UiUtil.createAlertErrorDialog(e.getMessage()).showAndWait();
		}
	}
	
	private void createComponents() throws IOException {

		// Sdc Serial Number
		Label lblSdcSerial = new Label(I18N.text("text.label.sdcserialnumber"));
		// This may be null when the key is absent, and the text field then starts empty.
		String propertyValue = properties.getProperty("sdcSerialNumber");
		Glyph iconSdcSerialInfo = UiUtil.createIcon(FontAwesome.Glyph.INFO_CIRCLE, Color.ORANGERED, 20);
		iconSdcSerialInfo.setTooltip(new Tooltip(I18N.text("message.sdcserialnumber.not.editable")));
		iconSdcSerialInfo.setVisible(false);
		txtSdcSerial = new TextField(propertyValue);
		txtSdcSerial.setMaxWidth(150);

		// Once a non-blank last invoice number can be read from the file system, the serial field
		// becomes read-only and the info icon with its explanation tooltip appears.
		if (StringUtils.isNotBlank(FsUtil.readLastInvoiceNumberFromFs())) {
			txtSdcSerial.setEditable(false);
			iconSdcSerialInfo.setVisible(true);
		}

		HBox panelSdcSerial = new HBox(5);
		panelSdcSerial.getChildren().addAll(txtSdcSerial, iconSdcSerialInfo);
	
		// Maksimalna sirina tampa u karaktere
		Label lblPosPrinterWidthChars = new Label(I18N.text("text.label.posprinterlinewidthchars"));
		propertyValue = properties.getProperty("posPrinterLineWidthChars");
		// A missing or non-numeric value falls back to 57. isNumeric accepts digits only, so
		// values such as "-5" or "5.0" also fall back.
		if (StringUtils.isBlank(propertyValue) || !StringUtils.isNumeric(propertyValue)) {
			propertyValue = "57";
		}
		spinnerPosPrinterWidthChars = new Spinner<>(1, 999, Integer.parseInt(propertyValue));
		spinnerPosPrinterWidthChars.setPrefWidth(75);
		
		//Naziv citaca pametnih kartica
		Label lblSmartCardReaderName = new Label(I18N.text("text.label.smartcardreadername"));
		propertyValue = properties.getProperty("smartCardReaderName");
		txtDefaultSmartCardReaderName = new TextField(propertyValue);
		txtDefaultSmartCardReaderName.setPrefWidth(300);
		txtDefaultSmartCardReaderName.setMinWidth(300);

		Button btnChooseCardReader = new Button(I18N.text("text.button.choose"));
		btnChooseCardReader.setTooltip(new Tooltip(I18N.text("message.cardreader.choose")));
		// The chooser only writes into the text field; nothing is stored until Save is pressed.
		btnChooseCardReader.setOnAction(event -> chooseCardReader());

		HBox panelCardReader = new HBox(5);
		panelCardReader.getChildren().addAll(txtDefaultSmartCardReaderName, btnChooseCardReader);

		//TCP port
		Label lblSdcTcpPort = new Label(I18N.text("text.label.sdctcpport"));
		Label lblSdcLcdPort = new Label("Порт лцд");

		propertyValue = properties.getProperty("sdcTcpPort");
		// A missing or non-numeric TCP port falls back to 8085, which lies inside the spinner's
		// range of 8080 to 9999.
		if (StringUtils.isBlank(propertyValue) || !StringUtils.isNumeric(propertyValue)) {
			propertyValue = "8085";
		}
		// The LCD spinner that follows this one falls back to 3 whenever sdcLcdPort is absent or
		// not all digits (isNumeric is false for null), and its range is 1 to 100.
		spinnerSdcTcpPort = new Spinner<Integer>(8080, 9999, Integer.parseInt(propertyValue));
		spinnerSdcTcpPort.setPrefWidth(75);
		//LCD port
		spinnerSdcLcdPort = new Spinner<Integer>(1, 100, StringUtils.isNumeric(properties.getProperty("sdcLcdPort")) ? Integer.parseInt(properties.getProperty("sdcLcdPort")) : 3);
		spinnerSdcLcdPort.setPrefWidth(75);

		// Dugme za snimanje postavki
		Button btnSave = new Button(I18N.text("text.button.save.all"));
		btnSave.setTooltip(new Tooltip(I18N.text("text.tooltip.settings.save")));
		// The whole save, including the alerts it shows, runs in this handler, and the dialog
		// stays open afterwards.
		btnSave.setOnAction(event -> saveProperties());
		
		GridPane gridPane = new GridPane();
		gridPane.setHgap(10);
		gridPane.setVgap(5);

		int rowIndex = 0;
		gridPane.addRow(rowIndex++, lblSdcSerial, panelSdcSerial);
		gridPane.addRow(rowIndex++, lblSmartCardReaderName, panelCardReader);
		gridPane.addRow(rowIndex++, lblSdcTcpPort, spinnerSdcTcpPort);
		gridPane.addRow(rowIndex++, lblSdcLcdPort, spinnerSdcLcdPort);
		gridPane.addRow(rowIndex++, lblPosPrinterWidthChars, spinnerPosPrinterWidthChars);
		// This empty row acts as a vertical gap above the save row.
		gridPane.addRow(rowIndex++, new HBox(), new HBox());
		// A node can have only one parent, so adding btnSave to vBox below takes it out of this
		// grid row, and the button ends up under the separator.
		gridPane.addRow(rowIndex++, btnSave, new HBox());

		VBox vBox = new VBox(10);
		vBox.getChildren().addAll(gridPane, new Separator(), btnSave);
		getDialogPane().setContent(vBox);

		// DUGMAD
		// Set the button types.
		ButtonType buttonTypeCancel = new ButtonType(I18N.text("text.button.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
		// The only dialog button is of the cancel type, so the window's close control works and
		// closing never saves anything.
		getDialogPane().getButtonTypes().setAll(buttonTypeCancel);

		// The result is always null, so showAndWait returns an empty Optional to the caller.
		setResultConverter(dialogButton -> null);
	}

	private void saveProperties() {
		if (arePropertiesValid()) {
			// The controls are copied into the working copy first, because that copy is what gets
			// handed to AppSettings.
			fillPropertiesFromInputs();

			try {
				// The steps run in order: set, save, then reload. The running settings are
				// therefore read back from what was just written before the card state is reset.
				AppSettings.getInstance().setProperties(properties);
				AppSettings.getInstance().saveProperties();
				logger.info("Settings saved");
			
				AppSettings.getInstance().loadProperties(); 
				logger.info("Settings reloaded");
				
				AppState appState = AppState.getInstance();

				// These steps drop the current terminal, mark it disconnected, clear the card data
				// and set the presence notifier's first-pass flag. They run only if saving and
				// reloading succeeded.
				CardReader.getInstance().setCardTerminal(null);
				appState.setTerminalConnected(false);
				appState.clearDataOnCardRemoval();
				CardReader.getInstance().getCardPresenceNotifier().setFirstPass(true);
				// The restart is requested through the event manager rather than being carried out
				// here.
				EventManager.getInstance().postSystemEvent(SystemEventType.RestartApiServer);
				
				UiUtil.createAlertInfoDialog(I18N.text("text.title.info"), I18N.text("message.settings.saved")).showAndWait();   
			} catch (IOException e) {
				// Printed and shown; the card state is not reset.
				e.printStackTrace();
				UiUtil.createAlertErrorDialog(e.getMessage()).showAndWait();
			}
		} else {
			UiUtil.createAlertWarnDialog(I18N.text("message.settings.not.valid")).showAndWait();
		}
	}

	private boolean arePropertiesValid() {
		return true;
	}

	private void fillPropertiesFromInputs() {	
		String value = txtSdcSerial.getText();
		properties.setProperty("sdcSerialNumber", value);

		// Spinner values are stored as decimal strings, so a width of 57 is saved as "57".
		value = String.valueOf(spinnerPosPrinterWidthChars.getValue());
		properties.setProperty("posPrinterLineWidthChars", value);

		value = txtDefaultSmartCardReaderName.getText();
		properties.setProperty("smartCardReaderName", value);

		value = String.valueOf(spinnerSdcTcpPort.getValue());
		properties.setProperty("sdcTcpPort", value);
		properties.setProperty("sdcLicense", value);

		value = String.valueOf(spinnerSdcLcdPort.getValue());
		properties.setProperty("sdcLcdPort", value);
	}
	
	/**
	 * Kopira postavke
	 * @param source kopiraj iz   
	 * @return kopirani skup postavki
	 */
	private OrderedProperties copyProperties(OrderedProperties source) {
		// The copy is made key by key, and each key is cast to String, so the source must hold
		// only String keys.
		OrderedProperties destination = new OrderedProperties();
		Enumeration<Object> keys = source.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			destination.setProperty(key, source.getProperty(key));
		}
		return destination;
	}

	/**
	 * Jednokratni prikaz i izbor citaca pametnih kartica koje su dostupne operativnom sistemu au cilju popunjavanja
	 * imena citaca u postavkama
	 */
	private void chooseCardReader() {
		try {
			List<SystemCardTerminal> terminals = new ArrayList<>();
			// Listing the terminals can throw CardException, which the catch below turns into an
			// error alert.
			List<CardTerminal> cardTerminals = CardReader.getCardTerminals();
			if (!cardTerminals.isEmpty()) {
				for (CardTerminal cardTerminal : cardTerminals) {
					// Each entry records the terminal's name and whether a card is present at this
					// moment; the list is not refreshed while the chooser is open.
					terminals.add(new SystemCardTerminal(cardTerminal.getName(), cardTerminal.isCardPresent()));
				}
				// If the chooser is cancelled it returns an empty Optional, and the reader name
				// field stays unchanged.
				Optional<SystemCardTerminal> optSystemCardTerminal = new CardReaderChooser(terminals).showAndWait();
				optSystemCardTerminal.ifPresent(systemCardTerminal -> txtDefaultSmartCardReaderName.setText(systemCardTerminal.getName()));
			} else {
				// When there are no terminals, only a warning is shown and the chooser never
				// opens.
				UiUtil.createAlertWarnDialog(I18N.text("message.card.terminal.not.present")).showAndWait();
			}
		} catch (CardException e) {
			UiUtil.createAlertErrorDialog(I18N.text("message.card.terminal.list.error")).showAndWait(); 
		}
	}
	
}
