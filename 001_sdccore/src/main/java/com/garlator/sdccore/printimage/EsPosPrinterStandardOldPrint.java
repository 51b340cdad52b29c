/*
 * Renders a receipt as one image: the text lines, a QR code encoding the first line of endBill,
 * the other endBill lines, an optional footer from stringBuilder, and an image from
 * SliceImage.getCompanyUs at the bottom. convert first draws on a 1x1 scratch image to get font
 * metrics and the widest line's width, then allocates the real image and draws onto it from top to
 * bottom. drawingText returns the last text baseline, and each later element is placed from that y
 * and the QR height. Widths at or below NUMBER_CHAR_SET switch x offsets here and the column
 * constants in ContentProporties.
 */
package com.garlator.sdccore.printimage;

import com.github.anastaciocintra.escpos.EscPos;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class EsPosPrinterStandardOldPrint {


	protected static final int FONT_SIZE = 24;
	protected static final int NUMBER_CHAR_SET = 30;
	public static final String FISKLANI_RACUN="FISKALNI RAČUN";
	public static final String NE_FISKLANI_RACUN ="OVO NIJE FISKALNI RAČUN";
	protected static final String REFUNDACIJA ="REFUNDACIJA";
	
	public BufferedImage convert(String text, String endBill, int numberCharSet, EscPos escPos, String invoice,
			StringBuilder stringBuilder)
			throws Exception {

		// endBill must hold at least two lines, since index 0 feeds the QR code and index 1 is
		// drawn below it without a check.
		String[] endBillLines = endBill.split("\n");
		// text_array and getLineCount(text) come from the same split, so lines equals the array
		// length and drawingText's index stays in range.
		String[] text_array = text.split("[\n]");

		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = img.createGraphics();

		int fontSize = FONT_SIZE;
		if (numberCharSet <= NUMBER_CHAR_SET)
			fontSize = FONT_SIZE;
		Font font = new Font("Consolas", Font.PLAIN, fontSize);
		graphics.setFont(font);

		FontMetrics fontMetrics = graphics.getFontMetrics();

		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		// The width follows the longest line in the base font only. Lines drawn later in a larger
		// bold font are not measured.
		int width = (int) font.getStringBounds(getLongestLine(text_array), frc).getWidth();

		int lines = getLineCount(text);

		// Printers below 35 characters get a 444 px QR code and the rest get 450 px. The encoder
		// scales the matrix, margin included, into that square.
		BufferedImage qrImage = numberCharSet < 35 ? generateQRCodeImage57(endBillLines[0], 444, 444)
				: generateQRCodeImage(endBillLines[0], 450, 450);

		int qrHeight = qrImage.getHeight();

		// Height is the line heights plus the QR height. It grows by the 30 px rows drawEndBillLines
		// draws when endBill has more than three lines (70 for the refund signature) and by 100 when
		// a footer is present.
		int height = fontMetrics.getHeight() * lines + qrHeight;
		// For example, four endBill lines add 30 * 1 + 10 = 40 px.
		if (endBillLines.length > 3) {
			height = height + 30 * (endBillLines.length - 3) + 10;
		}
		if (stringBuilder != null && !stringBuilder.toString().isEmpty()) {
			height = height + 100;
		}

		graphics.dispose();
		// Text lines are drawn an ascent apart (drawingText), so height minus ascent is taken off per
		// line. clearRect below uses the larger height, which is clipped to the image.
		img = new BufferedImage(width, height - lines * (fontMetrics.getHeight() - fontMetrics.getAscent()), BufferedImage.TYPE_INT_ARGB);
		
		graphics = img.createGraphics();
		graphics.setFont(font);
		fontMetrics = graphics.getFontMetrics();

		graphics.setColor(Color.BLACK);
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, width, height);

		// The 1 passed as y is overwritten on the first pass, and y comes back as the last line's
		// baseline, ascent * lines. The graphics keeps the last text line's font, which the
		// endBill strings below are then drawn in.
		int y = drawingText(graphics, numberCharSet, text_array, lines, font, fontMetrics, 1);
		System.out.println("Vrednost 1.y je "+ y);
		
			int xValue = 50;
			// On narrow printers the QR code starts 30 px left of the image edge, so its leftmost
			// 30 px fall outside the image.
			if (numberCharSet <= NUMBER_CHAR_SET)
				xValue = -30;
			graphics.drawImage(qrImage, xValue, y - 5, null);
			graphics.drawString(endBillLines[1], 0, y + qrHeight - 10);

			drawEndBillLines(graphics, y, qrHeight, xValue, endBillLines);
		System.out.println("Vrednost 2.y je "+ y);
		
		// avans takes y by value, so the footer leaves y unchanged here. When a footer exists, the
		// image below is instead pushed down by a fixed 80 px.
		avans(lines, y, qrHeight, font, text_array, graphics, stringBuilder, text, fontMetrics);
		System.out.println("Vrednost 3.y je "+ y + qrHeight);

		System.out.println("Stampa u toku");
		int imageX = 85;
		if (numberCharSet <= NUMBER_CHAR_SET)
			imageX = 7; 

		// Both branches load the same image, and only its top differs: y + qrHeight + 80 with a
		// footer, y + qrHeight without.
		if (stringBuilder != null && !stringBuilder.toString().isEmpty()) {
			BufferedImage image = SliceImage.getCompanyUs();
			graphics.drawImage(image, imageX, y + qrHeight + 80, null);
		} else {
			BufferedImage image = SliceImage.getCompanyUs();
			graphics.drawImage(image, imageX, y + qrHeight, null);
		}

		graphics.dispose();
		return img;
	}
	/**
	 * Returns the part after the first colon, up to any second colon, of the first line that
	 * contains "PFR broj" or is contained in it. Returns "prazan" when no line matches.
	 */
	private String findPfrNumber(String[] text_array){
		for(int i = 0; i < text_array.length; i++) {
			if("PFR broj".contains(text_array[i]) || text_array[i].contains("PFR broj"))
			{
				String red = text_array[i];
				String[] newRed = red.split(":");
				return newRed[1];
			}
		}
		return "prazan";
	}
	public BufferedImage generateQRCodeImage(String barcodeText, int width, int height, int margin)
			throws WriterException {
		QRCodeWriter barcodeWriter = new QRCodeWriter();
		Map<EncodeHintType, Object> hints = new HashMap<>();
		// MARGIN sets the quiet zone in modules. The other QR methods leave it at the encoder's
		// default.
		hints.put(EncodeHintType.MARGIN, margin);
		BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height, hints);
		return MatrixToImageWriter.toBufferedImage(bitMatrix);
	}

	private int drawingText(Graphics2D graphics, int numberCharSet, String[] text_array, int lines, Font font,
			FontMetrics fontMetrics, int y) {
		// i runs from 1, so text_array[i - 1] covers each line, and the baseline ascent * i puts
		// the first line one ascent below the top.
		for (int i = 1; i <= lines; i++) {
			y = fontMetrics.getAscent() * i;
			
			if (text_array[i - 1].contains("Ukupan iznos:")) {
					if (numberCharSet >= 40)
						graphics.setFont(new Font("Consolas", Font.BOLD, 30));
					else
						graphics.setFont(new Font("Consolas", Font.BOLD, 25));
					graphics.drawString(text_array[i - 1], 0, y);
			} else {
					// The i >= 2 test keeps this bold style off the first line even when that line
					// carries the text.
					if (text_array[i - 1].contains("OVO NIJE FISKALNI RAČUN") && i >= 2 ) {
						if (numberCharSet <= NUMBER_CHAR_SET)
							graphics.setFont(new Font("Consolas", Font.BOLD, 26));
						else
							graphics.setFont(new Font("Consolas", Font.BOLD, 27));
						graphics.drawString(text_array[i - 1], 0, y);
					
					} else {
							// Every branch sets its own font, so a bold line never carries over to
							// the next ordinary line.
							graphics.setFont(font);
							graphics.drawString(text_array[i - 1], 0, y);
					}
			}

		}
		return y;
	}


	/**
	 * With exactly three lines, the third is drawn at x 0, as the second, 20 px above the QR bottom.
	 * With more lines, each line from index 2 is drawn 30 px apart, starting at the same height.
	 */
	private void drawEndBillLines(Graphics2D graphics, int y, int qrHeight, int xValue, String[] endBillLines) {
		if (endBillLines.length == 3) {
			System.out.println("Vrednost niza je 3"+ endBillLines[2]);
			graphics.drawString(endBillLines[2], 0, y + qrHeight - 20);
		}
		if (endBillLines.length > 3) {
			y = y + qrHeight -20;
			for (int i = 2; i < endBillLines.length; i++) {
				graphics.drawString(endBillLines[i], xValue, y );
				
				y = y + 30;
			}
		}

	}

	/**
	 * Runs only for a non-empty footer when text lacks REFUNDACIJA. Footer lines start below the
	 * QR code at ascent * i + y + qrHeight. "Ukupan iznos:" is drawn at the current y without
	 * advancing it.
	 */
	private void avans(int lines, int y, int qrHeight, Font font, String[] text_array, Graphics2D graphics,
			StringBuilder stringBuilder, String text, FontMetrics fontMetrics) {
		if (stringBuilder != null && !stringBuilder.toString().isEmpty() && text !=null && !text.contains(REFUNDACIJA)) {
			int footerTop;
			// footerTop stays fixed, so each ordinary footer line's baseline is ascent * i below
			// it regardless of earlier increments to y.
			footerTop = y + qrHeight;
			
			lines = getLineCount(stringBuilder.toString());
			text_array = stringBuilder.toString().split("[\n]");
			
			for (int i = 1; i <= lines; i++) {
				
				if (text_array[i - 1].contains("Ukupan iznos:")) {
						graphics.setFont(new Font("Consolas", Font.BOLD, 25));
						// A total line that comes first lands on the last text baseline passed in
						// as y. A later one lands 30 px under the previous ordinary line and
						// leaves the bold font set until the next ordinary line.
						graphics.drawString(text_array[i - 1], 0, y); 
				} else {
						y = fontMetrics.getAscent() * i + footerTop;
						graphics.setFont(font);
						graphics.drawString(text_array[i - 1], 0, y); 
						// The next ordinary line overwrites this y, so the 30 px only offsets a
						// following "Ukupan iznos:" line.
						y = y+ 30;
				}
			}
			System.out.println("Usao u deo za kreiranje footera "+ y);
		}
	}
	
	public static String getLongestLine(String[] arr) {
		// arr must be non-empty. On ties the earliest line wins, since only a strictly longer line
		// replaces max.
		String max = arr[0];
		for (int i = 1; i < arr.length; i++)
			if (max.length() < arr[i].length())
				max = arr[i];
		return max;
	}


	public BufferedImage generateQRCodeImage(String barcodeText, int width, int height) throws Exception {
		// Uses the encoder's default margin. generateQRCodeImage55 and generateQRCodeImage57
		// encode the same way, and the latter also logs to stdout.
		QRCodeWriter barcodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
		return MatrixToImageWriter.toBufferedImage(bitMatrix);
	}

	/**
	 * Encodes CODE_93.
	 */
	public static BufferedImage generateEAN13BarcodeImage(String barcodeText, int width, int height)
			throws Exception {
		BitMatrix bitMatrix = new MultiFormatWriter().encode(barcodeText, BarcodeFormat.CODE_93, width,
				height);
		return MatrixToImageWriter.toBufferedImage(bitMatrix);
	}

	public BufferedImage generateQRCodeImage55(String barcodeText, int width, int height) throws WriterException {
		QRCodeWriter barcodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
		return MatrixToImageWriter.toBufferedImage(bitMatrix);
	}

	public BufferedImage generateQRCodeImage57(String barcodeText, int width, int height) throws WriterException {
		System.out.println("Qr code 57");
		QRCodeWriter barcodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
		return MatrixToImageWriter.toBufferedImage(bitMatrix);
	}

	public static int getLineCount(String text) {
		// split drops trailing empty strings, so "a\nb\n\n" counts 2 lines while blank lines in
		// the middle still count.
		return text.split("[\n]").length;
	}

}
