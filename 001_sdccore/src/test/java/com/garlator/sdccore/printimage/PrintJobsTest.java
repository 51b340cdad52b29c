/*
 * Tests the receipt and report printing in two ways: by capturing the text the printer classes
 * build, and by reading the job files the printer stub writes. receipt() and the anonymous
 * subclasses override printFiscalBill, so fiscalBillContent or printReport hands over its finished
 * text without printing; the expected rows come from row() and quantityValue(), so the padding is
 * computed rather than copied. The job tests call SdcPrintersControler, wait with newJob() for
 * exactly one new job-N.bin file, cut the GS v 0 raster images out of it with rasters(), then
 * decode QR codes and barcodes with ZXing or compare heights with lineHeight(). The customer
 * display test starts display.sh on port 3 and searches the output file it fills for the expected
 * byte runs.
 */
package com.garlator.sdccore.printimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlator.sdccore.LocalApiServer;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.endpoints.v3.SdcPrintersControler;
import com.garlator.sdccore.api.model.invoice.PrinterResponse;
import com.garlator.sdccore.api.model.lcd.CustomerDisplay;
import com.garlator.sdccore.api.model.printer.PrintInvoice;
import com.garlator.sdccore.api.model.printer.StateReport;
import com.garlator.sdccore.api.model.report.Report;
import com.garlator.sdccore.api.model.report.ReportSettings;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Print jobs through SdcPrintersControler with the printer stand-in (job files in
 * sdcstub.printer.dir) and the display stand-in (stubs/display.sh on COM3), and the layout rules of
 * the receipt text NarrowPosPrintFiscalReceipt builds, taken where it hands the text to the public
 * printFiscalBill.
 */
class PrintJobsTest {

	/**
	 * The same mapper the local API uses; the test JSON is written with single quotes that are
	 * turned into double quotes before parsing, so no value here may contain an apostrophe.
	 */
	private static final ObjectMapper JSON = new LocalApiServer.ObjectMapperResolver().getContext(null);
	/**
	 * Directory the printer stub writes its job files into.
	 */
	private static final Path PRINTER = Paths.get(System.getProperty("sdcstub.printer.dir"));
	/**
	 * Every invoice carries this URL, and the receipt image's QR code must decode back to it.
	 */
	private static final String URL = "https://localhost/v/?vl=A1B2C3";
	private final SdcPrintersControler controller = new SdcPrintersControler();

	/** A POS print request; extra goes into the top level, extraResult into invoiceResult (later keys win). */
	private static PrintInvoice invoice(int width, String type, String transaction, String extra, String extraResult) throws Exception {
		// Totals are consistent: 2*150 + 550 = 850, paid with 1000 in cash, giving 150 change, and
		// tax 850*20/120 = 141.67.
		return JSON.readValue(("{'numOfCharacters':" + width + ",'serverName':'POS80','invoiceType':'" + type
				+ "','invoiceTransactionType':'" + transaction + "','userId':'Kasir 1','invoiceHeader':'FISKALNI RAČUN',"
				+ "'headLine':'PROMET','invoiceFooter':'KRAJ FISKALNOG RAČUNA','esirInvoiceNumber':'7/15'," + extra
				+ "'invoiceResult':{'verificationUrl':'" + URL + "','tin':'100000001','businessName':'Prodavnica',"
				+ "'locationName':'Radnja','address':'Knez Mihailova 12','district':'Beograd','sdcDateTime':'2024-03-01T10:15:30+01:00',"
				+ "'invoiceNumber':'ABCD1234-ABCD1234-42','invoiceCounter':'40/42ПП','totalAmount':850,"
				+ "'taxItems':[{'label':'Ђ','categoryName':'ECAL','rate':20,'amount':141.67}],"
				+ "'invoicePayments':[{'amount':1000,'paymentType':'Cash'}],'resultItems':["
				+ "{'vatCode':'Ђ','productName':'Kafa','unitName':'kom','quantity':2,'price':150,'value':300},"
				+ "{'vatCode':'Ђ','productName':'Sok od narandze sveze cedjen 0.33l','unitName':'kom','quantity':1,'price':550,'value':550}]"
				+ extraResult + "}}").replace('\'', '"'), PrintInvoice.class);
	}

	/** Body, closing text and advance block of the receipt, as fiscalBillContent passes them to printFiscalBill. */
	private static String[] receipt(PrintInvoice invoice) {
		// Body, closing text and advance block, filled in by the overriding printFiscalBill.
		String[] parts = new String[3];
		// The override captures the three pieces and answers "Ok", so no printer is needed.
		PrinterResponse response = new NarrowPosPrintFiscalReceipt() {
			@Override
			public PrinterResponse printFiscalBill(PrintInvoice printInvoice, StringBuilder body, String endBillAndCode, StringBuilder avans) {
				parts[0] = body.toString();
				parts[1] = endBillAndCode;
				parts[2] = avans.toString();
				PrinterResponse ok = new PrinterResponse();
				ok.setResponse("Ok");
				return ok;
			}
		}.fiscalBillContent(invoice);
		assertEquals("Ok", response.getResponse());
		return parts;
	}

	/** A row of label and value, width-1 characters: a space, the label, the value right-aligned. */
	private static String row(String label, String value, int width) {
		// For example, label "Gotovina:" (9) and value "1000.00" (7) at width 32 get 32-2-9-7 = 14
		// spaces, making 31 characters before the newline.
		return " " + label + " ".repeat(width - 2 - label.length() - value.length()) + value + "\n";
	}

	/** End of an item's price row: the quantity, then the value right-aligned in 13 columns. */
	private static String quantityValue(String quantity, String value) {
		// For example, "-300.00" has 7 characters, so 6 spaces go in front of it.
		return " " + quantity + " ".repeat(13 - value.length()) + value + "\n";
	}

	@Test
	void saleReceiptSplitsAtWidthMinusOneAndShowsTotalsAndChange() throws Exception {
		String body = receipt(invoice(32, "Normal", "Sale", "", ""))[0];
		// " Sok od narandze sveze cedjen 0.33l(Ђ)/kom" and the PFR number row are cut after 31 characters
		assertTrue(body.contains("\n Sok od narandze sveze cedjen 0\n.33l(Ђ)/kom\n"), body);
		// The PFR number row is cut at 31 characters like any long line, so the invoice number
		// continues on the next line.
		assertTrue(body.contains("\n PFR broj računa:ABCD1234-ABCD1\n234-42\n"), body);
		// the total is padded to width-10, the change is paid minus total
		assertTrue(body.contains("\n" + row("Ukupan iznos:", "850.00", 22) + "-"), body);
		// The change is 1000 paid minus the 850 total, which gives 150.00.
		assertTrue(body.contains("\n" + row("Gotovina:", "1000.00", 32) + row("Povraćaj:", "150.00", 32) + "="), body);
		assertTrue(body.contains("\n" + row("Ukupan iznos poreza:", "141.67", 32)), body);
		// The invoiceFooter is set in every request, yet a normal sale does not print it.
		assertFalse(body.contains("KRAJ FISKALNOG RAČUNA"), "no non-fiscal banner on a sale");
	}

	@Test
	void refundNegatesItemsAndAddsSignatureLineUnlessAdvance() throws Exception {
		// Paid exactly 850 by card, so the change row shows 0.00.
		String[] refund = receipt(invoice(40, "Normal", "Refund", "", ",'invoicePayments':[{'amount':850,'paymentType':'Card'}]"));
		assertTrue(refund[0].contains(quantityValue("2.000", "-300.00")) && refund[0].contains(quantityValue("1.000", "-550.00")), refund[0]);
		assertTrue(refund[0].contains("-\n" + row("Ukupna refundacija:", "850.00", 40) + row("Platna Kartica:", "850.00", 40)
				+ row("Povraćaj:", "0.00", 40) + "="), refund[0]);
		// A refund prints "Ukupna refundacija" instead of the plain total row.
		assertFalse(refund[0].contains("Ukupan iznos:"), refund[0]);
		// The closing text starts with the URL, then a customer signature line of 26 underscores
		// and two blank lines.
		assertTrue(refund[1].startsWith(URL + "\nPotpis kupca:" + "_".repeat(26) + "\n\n\n==="), refund[1]);

		// An advance refund takes its item from resultItemsAdvance and has no signature line.
		String[] advanceRefund = receipt(invoice(40, "Advance", "Refund", "",
				",'resultItemsAdvance':[{'vatCode':'Ђ','productName':'Avans','quantity':1,'price':300,'value':300}]"));
		assertTrue(advanceRefund[0].contains(quantityValue("1.000", "-300.00")), advanceRefund[0]);
		assertFalse(advanceRefund[1].contains("Potpis kupca:"), advanceRefund[1]);
	}

	@Test
	void proformaAndCopyCarryNonFiscalBanner() throws Exception {
		String notFiscal = "'invoiceFooter':'OVO NIJE FISKALNI RAČUN',";
		// A rule of 39 signs is width - 1 for width 40.
		String rule = "=".repeat(39) + "\n";
		// The banner comes straight before " Oznaka", the start of the tax table.
		String banner = rule + " ".repeat(7) + "OVO NIJE FISKALNI RAČUN\n" + rule + " Oznaka";
		String proforma = receipt(invoice(40, "Proforma", "Sale", notFiscal, ""))[0];
		// item values print as zero, the banner sits between the payments and the tax table
		assertTrue(proforma.contains(quantityValue("2.000", "0.0")) && proforma.contains(quantityValue("1.000", "0.0")), proforma);
		assertTrue(proforma.contains(row("Povraćaj:", "150.00", 40) + banner), proforma);

		String copy = receipt(invoice(40, "Copy", "Sale", notFiscal, ""))[0];
		assertTrue(copy.contains(quantityValue("2.000", "300.00")), copy);
		assertTrue(copy.contains(row("Gotovina:", "1000.00", 40) + banner), "a copy lists payments without change\n" + copy);

		// the second part's receipt prints a copy's reference lines once
		StringBuilder copy2 = new StringBuilder();
		// A different NarrowPosPrintFiscalReceipt class, whose printFiscalBill takes no advance
		// block and returns nothing; only the body is kept.
		new com.garlator.sdccore.api.model.printer.NarrowPosPrintFiscalReceipt() {
			@Override
			public void printFiscalBill(PrintInvoice printInvoice, StringBuilder body, String endBillAndCode) {
				copy2.append(body);
			}
		}.fiscalBillContent(invoice(40, "Copy", "Sale", notFiscal + "'refNumber':'ABCD1234-ABCD1234-41','refDateAndTime':'2024-02-28 09:00:00',", ""));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one is exactly the
		// number of times the text occurs.
		assertEquals(1, copy2.toString().split("Ref. broj:", -1).length - 1, copy2.toString());
		assertEquals(1, copy2.toString().split("Ref. vreme:", -1).length - 1, copy2.toString());
	}

	@Test
	void advanceSaleListsProductsAndFinalBillSubtractsAdvance() throws Exception {
		String[] advance = receipt(invoice(40, "Advance", "Sale", "", ",'totalAmount':300,'resultItemsAdvance':[{'vatCode':'Ђ',"
				+ "'productName':'Avans','quantity':1,'price':300,'value':300}],'resultItems':[{'productName':'Avans','price':300},"
				+ "{'productName':'Torta','price':850}],'invoicePayments':[{'amount':300,'paymentType':'Card'}]"));
		// The advance item prints as "Avans(Ђ)/" with no unit, since its JSON has no unitName.
		assertTrue(advance[0].contains(" Avans(Ђ)/\n") && advance[0].contains(quantityValue("1.000", "300.00")), advance[0]);
		assertTrue(advance[0].contains(row("Platna Kartica:", "300.00", 40) + row("Povraćaj:", "0.00", 40)), advance[0]);
		// The advance block holds only the Torta line, although resultItems also lists Avans.
		assertEquals("Torta 850.0\n", advance[2]);

		String[] last = receipt(invoice(40, "Normal", "Sale", "", ",'invoicePayments':[{'amount':500,'paymentType':'Cash'}],"
				+ "'paidFinishdBill':300,'taxFinishTotal':50,'refLastAvansNumber':'ABCD1234-ABCD1234-41'"));
		// Remaining is 850 - 300 paid by advance - 500 in cash = 50.00.
		assertTrue(last[0].contains(row("Plaćeno avansom:", "300.00", 40) + row("Pdv na avans:", "50.00", 40)
				+ row("Gotovina:", "500.00", 40) + row("Preostalo za plaćanje:", "50.00", 40)), last[0]);
		assertTrue(last[2].startsWith("*Poslednji avansni račun \nABCD1234-ABCD1234-41\n "), last[2]);
	}

	@Test
	void printInvoiceJobPrintsReceiptImageWithQrAndLastLinesOrNOk() throws Exception {
		// A snapshot of the job files, so newJob can pick out the one this call adds.
		List<Path> before = jobs();
		Response response = controller.printInvoice(invoice(48, "Normal", "Sale", "'bayerId':'10:100000002','person':{'name':'Kupac doo',"
				+ "'address':'Bulevar 1','PIB':'100000002','MB':'12345678'},", ""));
		assertEquals("Ok", ((PrinterResponse) response.getEntity()).getResponse());
		// The whole receipt arrives as a single raster image.
		List<BufferedImage> rasters = rasters(newJob(before));
		assertEquals(1, rasters.size());
		BufferedImage receipt = rasters.get(0);
		assertEquals(URL, decode(receipt));
		// under the QR code (the first band taller than 100 rows from the bottom) the closing line and the
		// 7 rows of buyer data are drawn inside the image: at least one ink band a row
		int bands = 0;
		// Walks up from the bottom; run counts consecutive rows with ink, a new band starts each
		// time run becomes 1, and the scan stops inside the first band 100 rows tall, taken to be
		// the QR code.
		for (int y = receipt.getHeight() - 1, run = 0; run < 100; y--) {
			run = ink(receipt, y) ? run + 1 : 0;
			bands += run == 1 ? 1 : 0;
		}
		// The QR code's own band is taken off; the 8 expected bands are the closing line and the 7
		// buyer rows.
		assertTrue(bands - 1 >= 8, (bands - 1) + " text bands under the QR code");

		PrintInvoice unknown = invoice(48, "Normal", "Sale", "", "");
		unknown.setServerName("NoSuchPrinter");
		// An unknown printer answers "NOk" and writes no job, so only one file has been added
		// since the start.
		assertEquals("NOk", ((PrinterResponse) controller.printInvoice(unknown).getEntity()).getResponse());
		assertEquals(before.size() + 1, jobs().size());
	}

	@Test
	void stateReportJobPrintsEveryLine() throws Exception {
		StateReport state = JSON.readValue(("{'numOfCharacters':40,'serverName':'POS80','invoiceReusultItem':[{'vatCode':'Ђ',"
				+ "'productName':'Kafa','unitName':'kom','quantity':12,'price':150,'value':1800}]}").replace('\'', '"'), StateReport.class);
		// Built directly, so the expected text can be compared with the printed image height
		// below.
		String text = new NarrowPosPrintCurrentSales().makeContentState(state).toString();
		// For example, the price row's label "       150.00" (13) and "12.000      1800.00" (19)
		// leave 40-2-13-19 = 6 spaces between them.
		assertTrue(text.endsWith("\n Kafa\n" + row("       150.00", quantityValue("12.000", "1800.00").trim(), 40)), text);
		List<Path> before = jobs();
		Response response = controller.printProducts(state);
		assertEquals("Success", response.getEntity());
		// Every text line is drawn at exactly one line height, so the image height equals line
		// count times lineHeight().
		assertEquals(text.split("\n").length * lineHeight(), rasters(newJob(before)).get(0).getHeight());

		state.setServerName("NoSuchPrinter");
		// For reports an unknown printer answers HTTP 400, unlike printInvoice, which answers
		// "NOk".
		assertEquals(400, controller.printProducts(state).getStatus());
	}

	@Test
	void periodReportJobPrintsPaymentsAndRatesOr400() throws Exception {
		Report report = JSON.readValue(("{'pib':'100000001','numOfCharacters':40,'serverName':'POS80','dateFrom':'01.03.2024',"
				+ "'dateTo':'31.03.2024','companyName':'Prodavnica','cityName':'Beograd','address':'Knez Mihailova 12','reportHeader':'PERIOD',"
				+ "'reportPayment':{'Gotovina':1200,'Platna Kartica':0,'Ček':0,'Faktura':150,'Vaučer':0,'Instant plaćanje':0,'Ostalo':0,"
				+ "'Ukupno':1350,'Avans':300,'Predracun':0,'Refundacija':85},'basic':{'Ђ':1125},'pdv':{'Ђ':225}}").replace('\'', '"'), Report.class);
		StringBuilder text = new StringBuilder();
		// The override captures the report text instead of printing it.
		new NarrowPosPrintCurrentSales() {
			@Override
			public void printFiscalBill(Report r, StringBuilder sales) {
				text.append(sales);
			}
		}.printReport(report);
		// amounts in the default locale's grouping; "Faktura" stands in for a missing "Prenos na račun"
		java.text.DecimalFormat amount = new java.text.DecimalFormat("###,##0.00");
		String rule = "=".repeat(39) + "\n";
		assertTrue(text.toString().contains("PERIOD 01.03.2024-31.03.2024\n"), text.toString());
		// The label and padding fill 39 characters: " Faktura:" (9) plus 30 minus the amount's
		// length in spaces, plus the amount.
		assertTrue(text.toString().contains(" Faktura:" + " ".repeat(30 - amount.format(150).length()) + amount.format(150) + "\n"), text.toString());
		// Rate rows also end at column 39: " Po stopi Đ:" (12), then 27 minus the amount's length
		// in spaces, then the amount.
		assertTrue(text.toString().contains("Pdv po stopama \n" + rule + " Po stopi Đ:" + " ".repeat(27 - amount.format(225).length())
				+ amount.format(225) + "\n"), text.toString());

		List<Path> before = jobs();
		assertEquals("Success", controller.printReport(report).getEntity());
		assertEquals(text.toString().split("\n").length * lineHeight(), rasters(newJob(before)).get(0).getHeight());

		// Without the "Ostalo" entry the report is refused with 400 and no job is written, as the
		// count below shows.
		report.getReportPayment().remove("Ostalo");
		assertEquals(400, controller.printReport(report).getStatus());
		assertEquals(before.size() + 1, jobs().size());
	}

	@Test
	void freeReportJobPrintsTextQrBarcodeAndImage() throws Exception {
		// A new image starts all black; filling the right half white gives a left/right split that
		// must survive scaling.
		BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(32, 0, 32, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		ReportSettings settings = JSON.readValue(("{'serverName':'POS80','report':[{'printText':{'text':'Latinica šđčćž','position':'CENTER'}},"
				+ "{'printText':{'text':'Ћирилица','position':'LEFT'}},{'qrCode':{'base64':'QR-42','position':'CENTER'}},"
				+ "{'barCode':{'text':'ABC-12345','position':'RIGHT','wight':300,'height':80}},{'image':{'base64':'"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "','wight':128,'height':128}}]}").replace('\'', '"'), ReportSettings.class);
		List<Path> before = jobs();
		assertEquals("Success", controller.printImageReport(settings).getEntity());
		byte[] job = newJob(before);
		// ISO-8859-1 maps each byte to one char, so raw byte runs can be searched as strings.
		String bytes = new String(job, StandardCharsets.ISO_8859_1);
		// ESC t switches the code page before each text, and the text bytes follow in that code
		// page, cp852 here and cp1251 in the next line.
		assertTrue(bytes.contains("\u001bt\u0012" + new String("Latinica šđčćž".getBytes(Charset.forName("cp852")), StandardCharsets.ISO_8859_1)));
		assertTrue(bytes.contains("\u001bt\u001c" + new String("Ћирилица".getBytes(Charset.forName("cp1251")), StandardCharsets.ISO_8859_1)));
		// The text goes out as characters, so only the QR code, the barcode and the image come out
		// as rasters, in that order.
		List<BufferedImage> rasters = rasters(job);
		assertEquals(3, rasters.size());
		assertEquals("QR-42", decode(rasters.get(0)));
		assertEquals("ABC-12345", decode(rasters.get(1)));
		BufferedImage image = rasters.get(2);
		assertEquals(128, image.getHeight());
		// Scaled from 64 to 128 pixels, the left half stays black and the right half white.
		assertTrue(image.getRGB(10, 64) == Color.BLACK.getRGB() && image.getRGB(118, 64) == Color.WHITE.getRGB());
	}

	@Test
	void customerDisplayWritesNameThenPricesOrChangeToComPort() throws Exception {
		Path config = StubEnvironment.DATA.resolve("config.properties");
		// The original config is saved, because the test overwrites it, and restored in finally,
		// or deleted if there was none.
		byte[] original = Files.exists(config) ? Files.readAllBytes(config) : null;
		Path out = Files.createTempFile("display", ".out");
		Process standIn = new ProcessBuilder("bash", StubEnvironment.ROOT.resolve("stubs/display.sh").toString(), "3", out.toString())
				.inheritIO().start();
		try {
			Files.writeString(config, "sdcLcdPort=3\n");
			// Waits up to 5 s for display.sh to create /dev/COM3.
			for (int i = 0; i < 50 && !Files.exists(Paths.get("/dev/COM3")); i++) {
				Thread.sleep(100);
			}
			CustomerDisplay price = display("Kafa", "150.00", "300.00", null);
			CustomerDisplay change = display("UKUPNO 850.00", null, null, "Kusur: 150.00");
			// jSerialComm flushes the port when closing it; on the pseudo-terminal that drops bytes socat
			// has not read yet, so the requests are repeated until every part has arrived
			String[] expected = { "\fKafa", "\u001bD 150.00      300.00", "\fUKUPNO 850.00", "\u001bD Kusur: 150.00     " };
			for (int i = 0; i < 30 && !containsAll(out, expected); i++) {
				assertEquals("Success", controller.printCustomerDispaly(price).getEntity());
				assertEquals("Success", controller.printCustomerDispaly(change).getEntity());
				Thread.sleep(100);
			}
			assertTrue(containsAll(out, expected), Files.readString(out));

			// With a port that has no device, the call answers 400 with a message naming COM99.
			Files.writeString(config, "sdcLcdPort=99\n");
			Response missing = controller.printCustomerDispaly(price);
			assertEquals(400, missing.getStatus());
			assertTrue(missing.getEntity().toString().contains("COM99"), missing.getEntity().toString());
		} finally {
			standIn.destroy();
			// The display process is stopped and waited for before its output file is deleted.
			standIn.waitFor();
			Files.delete(out);
			if (original != null) {
				Files.write(config, original);
			} else {
				Files.delete(config);
			}
		}
	}

	private static CustomerDisplay display(String name, String unitPrice, String price, String change) {
		CustomerDisplay display = new CustomerDisplay();
		display.setName(name);
		display.setUnitPrice(unitPrice);
		display.setPrice(price);
		display.setChange(change);
		return display;
	}

	private static boolean containsAll(Path file, String... parts) throws Exception {
		String text = Files.readString(file, StandardCharsets.UTF_8);
		return Stream.of(parts).allMatch(text::contains);
	}

	/**
	 * The directory is created so the listing works before the first job; only names of the form
	 * job-<digits>.bin count.
	 */
	private static List<Path> jobs() throws Exception {
		Files.createDirectories(PRINTER);
		try (Stream<Path> files = Files.list(PRINTER)) {
			return files.filter(f -> f.getFileName().toString().matches("job-\\d+\\.bin")).toList();
		}
	}

	/** The job file the stand-in finished after the given listing (it renames it once the stream has ended). */
	private static byte[] newJob(List<Path> before) throws Exception {
		// Polls for up to 10 s; exactly one new job may appear, since the jobs list only grows by
		// the call under test.
		for (int i = 0; i < 100; i++) {
			List<Path> added = new ArrayList<>(jobs());
			added.removeAll(before);
			if (!added.isEmpty()) {
				assertEquals(1, added.size());
				return Files.readAllBytes(added.get(0));
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no print job in " + PRINTER);
	}

	/** The GS v 0 raster images of a job, set bits black. */
	private static List<BufferedImage> rasters(byte[] job) {
		List<BufferedImage> images = new ArrayList<>();
		// Layout: 0x1D 'v' '0', one mode byte (ignored), width in bytes and height in rows as
		// little-endian pairs, then the data; p + 8 <= length keeps the header inside the job.
		for (int p = 0; p + 8 <= job.length; p++) {
			if (job[p] == 0x1D && job[p + 1] == 'v' && job[p + 2] == '0') {
				int bytesPerRow = (job[p + 4] & 0xFF) | (job[p + 5] & 0xFF) << 8;
				int rows = (job[p + 6] & 0xFF) | (job[p + 7] & 0xFF) << 8;
				BufferedImage image = new BufferedImage(bytesPerRow * 8, rows, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < bytesPerRow * 8; x++) {
						// Each row is bytesPerRow bytes, with the most significant bit the
						// leftmost pixel.
						boolean black = (job[p + 8 + y * bytesPerRow + x / 8] & (0x80 >> (x % 8))) != 0;
						image.setRGB(x, y, black ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
					}
				}
				images.add(image);
				// Adding 7 here plus the loop's p++ skips the 8 header bytes and all the image
				// data, so the scan goes on after the image.
				p += 7 + bytesPerRow * rows;
			}
		}
		return images;
	}

	/**
	 * A row counts as ink if any pixel in it is black.
	 */
	private static boolean ink(BufferedImage image, int y) {
		for (int x = 0; x < image.getWidth(); x++) {
			if (image.getRGB(x, y) == Color.BLACK.getRGB()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * TRY_HARDER lets ZXing search the whole receipt image for the code.
	 */
	private static String decode(BufferedImage image) throws Exception {
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
				Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}

	// Text reports are drawn in the monospaced font of EsPosPrinterStandardOldPrint.FONT_SIZE, one line height a line.
	private static int lineHeight() {
		// A 1×1 image is enough to get a Graphics2D whose font metrics give the line height.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		int height = g.getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, EsPosPrinterStandardOldPrint.FONT_SIZE)).getHeight();
		g.dispose();
		return height;
	}
}
