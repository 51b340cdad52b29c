/*
 * Turns receipt text and report entries into raster images and writes them to an ESC/POS stream
 * with the escpos-coffee library. printImage draws either the whole receipt, through the inherited
 * convert, or the body alone, through drawText, and then writes it centred after a threshold
 * conversion to black and white. printImageReport walks the report entries in order, printing text
 * as printer text and codes and pictures as images, with the size, scale and justification
 * helpers. The EscPos given to the constructor is used only by printBlankLines; every other method
 * writes to the EscPos passed in as an argument.
 */
package com.garlator.sdccore.printimage;

import com.garlator.sdccore.api.model.invoice.PrinterResponse;
import com.garlator.sdccore.api.model.printer.PrintInvoice;
import com.garlator.sdccore.api.model.report.PrintPosition;
import com.garlator.sdccore.api.model.report.ReportSettings;
import com.garlator.sdccore.api.model.report.ReportText;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalOrderedDither;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prints receipts and reports on an ESC/POS printer as raster images.
 */
public class EscPosPrinterStandard extends EsPosPrinterStandardOldPrint {

	private static final Logger logger = LogManager.getLogger(EscPosPrinterStandard.class);

	private final EscPos escPos;

	public EscPosPrinterStandard(EscPos escPos) {
		this.escPos = escPos;
	}

	/**
	 * Draws the body (with QR code and closing text when endBillAndCode is given, else the body
	 * alone) and prints it as one image. "NOk" when the picture cannot be drawn. For an invoice
	 * printed as image (getIsImage) this also feeds, cuts and closes, since that caller does not.
	 */
	public PrinterResponse printImage(PrintInvoice printInvoice, StringBuilder body, String endBillAndCode,
			Integer numOfCharacters, EscPos escPos, String invoiceNumber, StringBuilder footer) throws IOException {
		// Stays null when drawing fails; that null skips the write and turns the response into
		// "NOk".
		BufferedImage image = null;
		try {
			image = endBillAndCode != null
					? convert(body.toString(), endBillAndCode, numOfCharacters, escPos, invoiceNumber, footer)
					: drawText(body.toString());
		} catch (Exception e) {
			// A drawing error is logged instead of thrown, while errors from writing to the
			// printer below still propagate.
			logger.error("Greska pri crtanju slike racuna: " + e.getMessage(), e);
		}
		if (image != null) {
			writeImage(escPos, image, EscPosConst.Justification.Center, new BitonalThreshold());
		}
		// Boolean.TRUE.equals treats a null getIsImage as false. Blank lines go to the
		// constructor's EscPos while cut and close use the argument, so feed and cut reach the
		// same printer only when both are the same object; after close nothing more can be
		// written.
		if (printInvoice != null && Boolean.TRUE.equals(printInvoice.getIsImage())) {
			printBlankLines(5);
			escPos.cut(EscPos.CutMode.FULL);
			escPos.close();
		}
		PrinterResponse printerResponse = new PrinterResponse();
		printerResponse.setResponse(image != null ? "Ok" : "NOk");
		return printerResponse;
	}

	public void printBlankLines(int lineCount) throws IOException {
		BixolonPrintUtil.printBlankLines(escPos, lineCount);
	}

	/**
	 * Prints the report entries in order: text as printer text (Latin 2 or Cyrillic code page), QR
	 * code, bar code and Base64 image as images, each aligned by its position. An entry that cannot
	 * be drawn is logged and skipped; printer stream errors are thrown.
	 */
	public void printImageReport(ReportSettings reportSettings, EscPos escPos) throws IOException {
		for (ReportText reportText : reportSettings.getReport()) {
			if (reportText.getPrintText() != null) {
				String text = reportText.getPrintText().getText();
				Style style = new Style().setJustification(justification(reportText.getPrintText().getPosition()));
				// The whole line uses Latin 2 when the CP852 encoder can encode every character in
				// it, and Cyrillic otherwise: "Račun" stays Latin 2, but a single "Ж" switches the
				// line to 1251. This call sits outside the try, so its errors end the report.
				BixolonPrintUtil.printLineWithStyle(escPos, text,
						Charset.forName(BixolonPrintUtil.CodePage.CP852_Latin2.charsetName).newEncoder().canEncode(text)
								? BixolonPrintUtil.CodePage.CP852_Latin2 : BixolonPrintUtil.CodePage.WCP1251_Cyrillic, style);
			}
			// An entry's QR code, bar code and image are tried in that order. A failure other than
			// I/O skips the rest of that entry but not the later entries.
			try {
				if (reportText.getQrCode() != null) {
					// Missing sizes default to 300 by 300 for the QR code, and to 400 by 100 for
					// the EAN-13 bar code below.
					writeImage(escPos, generateQRCodeImage(reportText.getQrCode().getBase64(),
							size(reportText.getQrCode().getWight(), 300), size(reportText.getQrCode().getHeight(), 300)),
							justification(reportText.getQrCode().getPosition()), new BitonalThreshold());
				}
				if (reportText.getBarCode() != null) {
					writeImage(escPos, generateEAN13BarcodeImage(reportText.getBarCode().getText(),
							size(reportText.getBarCode().getWight(), 400), size(reportText.getBarCode().getHeight(), 100)),
							justification(reportText.getBarCode().getPosition()), new BitonalThreshold());
				}
				if (reportText.getImage() != null) {
					// The MIME decoder skips line breaks in the Base64 text; malformed Base64
					// throws IllegalArgumentException, which the generic catch logs.
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(reportText.getImage().getBase64())));
					// Ordered dithering renders the shading of pictures as dots, while codes use a
					// plain threshold to keep their edges sharp.
					writeImage(escPos, scale(image, reportText.getImage().getWight(), reportText.getImage().getHeight()),
							justification(reportText.getImage().getPosition()), new BitonalOrderedDither());
				}
			} catch (IOException e) {
				// An IOException means the printer stream failed, so it ends the report instead of
				// being logged.
				throw e;
			} catch (Exception e) {
				logger.error("Greska pri stampi elementa izvestaja: " + e.getMessage(), e);
			}
		}
	}

	private void writeImage(EscPos escPos, BufferedImage image, EscPosConst.Justification justification, Bitonal bitonal)
			throws IOException {
		RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
		imageWrapper.setJustification(justification);
		escPos.write(imageWrapper, new EscPosImage(new CoffeeImageImpl(image), bitonal));
	}

	/**
	 * Draws the text lines black on white, line after line, in a monospaced font of FONT_SIZE.
	 */
	private BufferedImage drawText(String text) {
		// String.split drops trailing empty strings, so "a\nbb\n\n" gives two lines; a "\r" stays
		// inside its line.
		String[] lines = text.split("[\n]");
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, FONT_SIZE);
		Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fontMetrics = graphics.getFontMetrics(font);
		// BufferedImage needs a positive width, and text with no visible characters measures 0,
		// hence the floor of 1.
		int width = Math.max(1, fontMetrics.stringWidth(getLongestLine(lines)));
		graphics.dispose();

		BufferedImage img = new BufferedImage(width, fontMetrics.getHeight() * lines.length, BufferedImage.TYPE_INT_RGB);
		graphics = img.createGraphics();
		// A new TYPE_INT_RGB image starts black, so it is cleared to white before drawing.
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, img.getWidth(), img.getHeight());
		graphics.setColor(Color.BLACK);
		graphics.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], 0, fontMetrics.getHeight() * i + fontMetrics.getAscent());
		}
		graphics.dispose();
		return img;
	}

	// Image with its own size unless both sizes are given.
	private BufferedImage scale(BufferedImage image, Integer width, Integer height) {
		// With both sizes given, the image is stretched to them without keeping its aspect ratio;
		// 400x200 to 200x200 squeezes it to half its width.
		if (width == null || height == null) {
			return image;
		}
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scaled.createGraphics();
		// The white background replaces transparent pixels, which the alpha-free target would
		// otherwise leave black.
		graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
		graphics.dispose();
		return scaled;
	}

	private static int size(Integer value, int defaultValue) {
		return value != null ? value : defaultValue;
	}

	private static EscPosConst.Justification justification(PrintPosition position) {
		if (position == PrintPosition.CENTER) {
			return EscPosConst.Justification.Center;
		}
		if (position == PrintPosition.RIGHT) {
			return EscPosConst.Justification.Right;
		}
		// null, LEFT and any other value fall back to left alignment.
		return EscPosConst.Justification.Left_Default;
	}
}
