/*
 * Holds up to four printable parts for one entry: a Text, a QrCode, a BarCode and an Image.
 */
package com.garlator.sdccore.api.model.report;

public class ReportText {
    private Text printText;
    private QrCode qrCode;
    private BarCode barCode;
    private Image image;

    /**
     * Stores all four as given. Nothing requires exactly one of them to be set, so readers must
     * check each getter for null.
     */
    public ReportText(Text printText, QrCode qrCode, BarCode barCode, Image image) {
        this.printText = printText;
        this.qrCode = qrCode;
        this.barCode = barCode;
        this.image = image;
    }

    public ReportText() {
    }

    public Text getPrintText() {
        return printText;
    }

    /**
     * Writes printText; the parameter is named differently from the field.
     */
    public void setPrintText(Text text) {
        this.printText = text;
    }

    public QrCode getQrCode() {
        return qrCode;
    }

    public void setQrCode(QrCode qrCode) {
        this.qrCode = qrCode;
    }

    public BarCode getBarCode() {
        return barCode;
    }

    public void setBarCode(BarCode barCode) {
        this.barCode = barCode;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
