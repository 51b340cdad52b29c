/*
 * Builds a two-column status panel: the left column lists status rows, each a BoolStatusUiItem
 * keyed by an item-code prefix, and the right column shows details read from the tax card
 * certificate. The constructor creates all rows once, hides most of them, and fills the card
 * column from the AppState singleton. Later calls to update(AppState) refresh both columns from
 * the given state. Rows are never added or removed after construction: updateStatuses finds each
 * one by its code through findItem and changes its state, text and visibility, while the card
 * column is cleared and rebuilt on every refresh.
 */
package com.garlator.sdccore.ui;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class StatusTabPanel extends HBox {

    /**
     * Rows in display order; the constructor adds them to statusBox in this order, and findItem
     * searches this same list.
     */
    List<BoolStatusUiItem> statusUiItems = new ArrayList<>();
    VBox statusBox;
    VBox cardInfoBox;

    public StatusTabPanel() {
        super();
        statusBox = new VBox();
        cardInfoBox = new VBox();
        this.getStyleClass().add("roundedPanelBorder");
        this.setAlignment(Pos.TOP_CENTER);
        this.setStyle("-fx-padding: 10;");
        this.setSpacing(20);
        HBox.setHgrow(statusBox, Priority.SOMETIMES);
        HBox.setHgrow(cardInfoBox, Priority.SOMETIMES);

        // Each row gets a label, an initial text, and the code prefix that updateStatuses later
        // passes to findItem; in the two-icon rows below, the first icon matches what a true
        // condition means for that row (e.g. a warning for audit required).
        BoolStatusUiItem licenseValidItem = new BoolStatusUiItem("License valid", I18N.text("text.license.valid.true"), "text.license.valid.", UiUtil.createBooleanIcon(true), UiUtil.createBooleanIcon(false));
        // Hidden until updateStatuses runs; from then on it is shown only once tax card info has
        // been read.
        licenseValidItem.setVisible(false);
        statusUiItems.add(licenseValidItem);

        BoolStatusUiItem sdcConfigured = new BoolStatusUiItem("SDC configured", I18N.text("text.sdc.configured.false"), "text.sdc.configured.");
        // Only this row is set from the live AppState at construction; the others keep their
        // initial text until update is called.
        sdcConfigured.updateStatus(AppState.getInstance().isSdcInitialized());
        statusUiItems.add(sdcConfigured);

        BoolStatusUiItem terminalConnected = new BoolStatusUiItem("Terminal", I18N.text("text.card.terminal.connected.false"), "text.card.terminal.connected.");
        terminalConnected.setVisible(false);
        statusUiItems.add(terminalConnected);

        BoolStatusUiItem cardConnected = new BoolStatusUiItem("Card", I18N.text("text.card.connected.false"), "text.card.connected.");
        cardConnected.setVisible(false);
        statusUiItems.add(cardConnected);

        // Like the SDC row, this row is never hidden; updateStatuses changes only its state and
        // text.
        statusUiItems.add(new BoolStatusUiItem("Pin code", I18N.text("text.pin.code.entered.false"), "text.pin.code.entered.", UiUtil.createBooleanIcon(true), UiUtil.createWarningIcon()));

        // Initial text is a fixed literal rather than a localized key; updateStatuses replaces it
        // but keeps the row hidden.
        BoolStatusUiItem file = new BoolStatusUiItem("File number", "Broj neposlatih filova je : 0", "text.file.number.contect.");
        file.setVisible(false);
        statusUiItems.add(file);

        BoolStatusUiItem cardLimit75Item = new BoolStatusUiItem("Card limit > 75%", I18N.text("text.card.limit.warning.75.false"), "text.card.limit.warning.75.", UiUtil.createWarningIcon(), UiUtil.createBooleanIcon(true));
        cardLimit75Item.setVisible(false);
        statusUiItems.add(cardLimit75Item);

        BoolStatusUiItem auditRequiredItem = new BoolStatusUiItem("Audit required", I18N.text("text.audit.required.true"), "text.audit.required.", UiUtil.createWarningIcon(), UiUtil.createBooleanIcon(true));
        auditRequiredItem.setVisible(false);
        statusUiItems.add(auditRequiredItem);

        BoolStatusUiItem auditInProgressItem = new BoolStatusUiItem("Audit in progress", I18N.text("text.audit.in.progress.true"), "text.audit.in.progress.", UiUtil.createInfoIcon(), UiUtil.createBooleanIcon(true));
        auditInProgressItem.setVisible(false);
        statusUiItems.add(auditInProgressItem);

        BoolStatusUiItem serialNumberNotDefinedItem = new BoolStatusUiItem("SDC number not defined", I18N.text("text.sdc.serial.number.defined.false"), "text.sdc.serial.number.defined.", UiUtil.createBooleanIcon(false), UiUtil.createBooleanIcon(true));
        serialNumberNotDefinedItem.setVisible(false);
        statusUiItems.add(serialNumberNotDefinedItem);

        BoolStatusUiItem internetNotAvailableItem = new BoolStatusUiItem("Internet not available", I18N.text("text.internet.available.false"), "text.internet.available.", UiUtil.createBooleanIcon(false), UiUtil.createBooleanIcon(true));
        internetNotAvailableItem.setVisible(false);
        statusUiItems.add(internetNotAvailableItem);

        BoolStatusUiItem externalDiskPresentItem = new BoolStatusUiItem("External disk present", I18N.text("text.external.drive.present.true"), "text.external.drive.present.", UiUtil.createBooleanIcon(true), UiUtil.createBooleanIcon(false));
        externalDiskPresentItem.setVisible(false);
        statusUiItems.add(externalDiskPresentItem);

        statusBox.getChildren().add(UiUtil.createLabelBold(I18N.text("text.sdc.status")));
        statusBox.getChildren().add(new Separator());
        statusUiItems.forEach(s -> statusBox.getChildren().add(s));
        // Both columns get the same 300 x 300 minimum and preferred size, and with
        // Priority.SOMETIMES set above both may take extra width when the HBox has room.
        double panelWidth = 300;
        double panelHeight = 300;
        cardInfoBox.setMinWidth(panelWidth);
        cardInfoBox.setPrefWidth(panelWidth);
        cardInfoBox.setMinHeight(panelHeight);
        cardInfoBox.setPrefHeight(panelHeight);

        statusBox.setMinWidth(panelWidth);
        statusBox.setPrefWidth(panelWidth);
        statusBox.setMinHeight(panelHeight);
        statusBox.setPrefHeight(panelHeight);

        // Fills the card column right away, so it shows either card data or the "not available"
        // text before the first update call.
        updateCardInfo(AppState.getInstance());

        getChildren().addAll(statusBox, cardInfoBox);
    }

    private void updateStatuses(AppState appState) {
        String itemCode;
        boolean condition;
        BoolStatusUiItem item;
        // Each block below follows one pattern: pick the code prefix, read a condition, find the
        // row, then build the text key by appending the boolean, e.g. "text.sdc.configured." +
        // true gives "text.sdc.configured.true". findItem returns null for an unknown code, so
        // every prefix used here must match one given to the constructor.
        itemCode = "text.sdc.configured.";
        condition = appState.isSdcInitialized();
        item = findItem(itemCode);
        item.updateStatus(condition, I18N.text(itemCode + condition));
        itemCode = "text.file.number.contect.";
        condition = appState.isMessageFile();
        BoolStatusUiItem fileItem = findItem(itemCode);
        // The state is fixed to true; only the text follows isMessageFile, and the row stays
        // hidden.
        fileItem.updateStatus(true, I18N.text(itemCode + condition));
        fileItem.setVisible(false);
        itemCode = "text.card.terminal.connected.";
        condition = appState.isTerminalConnected();
        item = findItem(itemCode);
        item.updateStatus(condition, I18N.text(itemCode + condition));
        // The terminal and card rows, hidden at construction, become visible from the first update
        // onward.
        item.setVisible(true);
        itemCode = "text.card.connected.";
        condition = appState.isCardInserted();
        item = findItem(itemCode);
        item.updateStatus(condition, I18N.text(itemCode + condition));
        item.setVisible(true);
        itemCode = "text.pin.code.entered.";
        condition = appState.isCardPinCodeEntered();
        findItem(itemCode).updateStatus(condition, I18N.text(itemCode + condition));
        itemCode = "text.card.limit.warning.75.";
        condition = appState.isCardAmountPercentsMoreThen75();
        item = findItem(itemCode);
        // When an audit is required, the row shows a red cross and the 100% text key instead of
        // the percentage. Otherwise the localized text is used as a format string and filled with
        // getCardAmountPercents.
        if(!appState.isAuditRequired()) {
            item.updateStatus(condition, String.format(I18N.text(itemCode + condition), appState.getCardAmountPercents()));
        }else{
            item.updateStatus(UiUtil.createBooleanIcon(false), I18N.text("text.card.limit.warning.100"));
        }
        // Shown only when card info has been read and the percentage is above zero, so a card at
        // 0% hides the row whichever branch ran.
        item.setVisible((appState.isTaxCardInfoRead() && (appState.getCardAmountPercents() > 0)));
        itemCode = "text.audit.required.";
        condition = appState.isAuditRequired();
        item = findItem(itemCode);
        item.updateStatus(condition);
        item.setVisible(condition);
        itemCode = "text.audit.in.progress.";
        condition = appState.isAuditInProgress();
        item = findItem(itemCode);
        item.updateStatus(condition);
        item.setVisible(condition);
        itemCode = "text.sdc.serial.number.defined.";
        // Negated so the row appears only when the serial number is missing; the internet row
        // below works the same way.
        condition = !appState.isSdcSerialNumberDefined();
        item = findItem(itemCode);
        item.updateStatus(condition);
        item.setVisible(condition);
        itemCode = "text.license.valid.";
        condition = appState.isSdcLicenceValid();
        item = findItem(itemCode);
        item.updateStatus(condition, I18N.text(itemCode + condition));
        // Visibility depends on card info having been read, not on whether the license is valid.
        item.setVisible(appState.isTaxCardInfoRead());
        itemCode = "text.internet.available.";
        condition = !appState.isInternetAvailable();
        item = findItem(itemCode);
        item.updateStatus(condition);
        item.setVisible(condition);
        itemCode = "text.external.drive.present.";
        condition = appState.isExternalDiskPresent();
        item = findItem(itemCode);
        item.updateStatus(condition, I18N.text(itemCode + condition));
        // The external disk row is visible only while a disk is present.
        item.setVisible(condition);
    }

    /**
     * Clears and rebuilds the column on each call, so repeated refreshes never stack content. When
     * isTaxCardInfoRead is true, getTaxCardCertificate and its subject must be non-null, because
     * their fields are read directly.
     */
    private void updateCardInfo(AppState appState) {
        cardInfoBox.getChildren().clear();
        cardInfoBox.getChildren().add(UiUtil.createLabelBold(I18N.text("text.card.info")));
        cardInfoBox.getChildren().add(new Separator());
        if(appState.isTaxCardInfoRead()) {
            TaxCardCertificate taxCardCertificate = appState.getTaxCardCertificate();
            cardInfoBox.getChildren().add(new Text(taxCardCertificate.getSubject().getO()));
            cardInfoBox.getChildren().add(new Text(taxCardCertificate.getSubject().getOu()));
            cardInfoBox.getChildren().add(new Text(taxCardCertificate.getSubject().getStreet()));
            cardInfoBox.getChildren().add(new Text(taxCardCertificate.getSubject().getL()));
            cardInfoBox.getChildren().add(UiUtil.createLabelAndValue(I18N.text("text.tin"), taxCardCertificate.getTaxpayerTin()));
            cardInfoBox.getChildren().add(UiUtil.createLabelAndValue(I18N.text("text.card.uid"), taxCardCertificate.getSubject().getSerialNumber()));
            cardInfoBox.getChildren().add(UiUtil.createLabelBold(I18N.text("text.card.valid")));
            // Validity dates go through the receipt date-time formatter; the three-space prefix
            // indents From/To under the bold validity heading.
            cardInfoBox.getChildren().add(UiUtil.createLabelAndValue("   " + I18N.text("text.from"), DateTimeUtil.toReceiptDateTimeString(taxCardCertificate.getValidFrom())));
            cardInfoBox.getChildren().add(UiUtil.createLabelAndValue("   " + I18N.text("text.to"), DateTimeUtil.toReceiptDateTimeString(taxCardCertificate.getValidTo())));
        }else{
            cardInfoBox.getChildren().add(new Text(I18N.text("text.card.info.not.available")));
        }
    }

    /**
     * Statuses are refreshed first, then card info. Both edit scene nodes, so once the panel is
     * shown this must run on the JavaFX application thread.
     */
    public void update(AppState appState) {
        updateStatuses(appState);
        updateCardInfo(appState);
    }

    /**
     * Linear scan that returns the first row whose getItemCode equals the given code, or null when
     * none does.
     */
    public BoolStatusUiItem findItem(String itemCode) {
        return statusUiItems.stream().filter(s -> s.getItemCode().equals(itemCode)).findFirst().orElse(null);
    }
}
