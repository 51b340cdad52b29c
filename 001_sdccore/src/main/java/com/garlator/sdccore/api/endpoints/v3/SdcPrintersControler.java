/*
 * Exposes printing for the POS: each POST takes a JSON body and hands it to a
 * NarrowPosPrintFiscalReceipt or NarrowPosPrintCurrentSales object created for that request. The
 * receipt endpoint returns what fiscalBillContent produces. The state, report, text and customer
 * display endpoints print and return the string "Success". Any exception becomes a 400, and only
 * the customer display endpoint puts the exception message in the body.
 */
package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.api.model.lcd.CustomerDisplay;
import com.garlator.sdccore.api.model.printer.PrintInvoice;
import com.garlator.sdccore.api.model.printer.StateReport;
import com.garlator.sdccore.api.model.report.Report;
import com.garlator.sdccore.api.model.report.ReportSettings;
import com.garlator.sdccore.printimage.NarrowPosPrintCurrentSales;
import com.garlator.sdccore.printimage.NarrowPosPrintFiscalReceipt;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("v3/printers")
public class SdcPrintersControler {

	private static final Logger logger = LogManager.getLogger(SdcPrintersControler.class);
	
	/**
	 * Bound to the bare v3/printers path. The response body is whatever fiscalBillContent returns,
	 * serialized as JSON.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response printInvoice(PrintInvoice invoice) {
		logger.info("Local API-print start idemo");
		try {
			NarrowPosPrintFiscalReceipt narrowPosPrintFiscalReceipt = new NarrowPosPrintFiscalReceipt();
			return Response.ok(narrowPosPrintFiscalReceipt.fiscalBillContent(invoice)).build();
		} catch (Exception e) {
			// This endpoint and the state endpoint also print the stack trace to standard error,
			// besides logging the message.
			e.printStackTrace();
			logger.error("Greska prilikom stampe "+e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	@POST
	@Path("/state")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response printProducts(StateReport state) {

		logger.info("Local API-print start idemo");
		try {
			NarrowPosPrintCurrentSales narrowPosPrintCurrentSales = new NarrowPosPrintCurrentSales();
			narrowPosPrintCurrentSales.printState(state);
			return Response.ok("Success").build();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Greska prilikom stampe "+e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/**
	 * The success response is built after the try block, so it is sent only when printReport
	 * returned without throwing. The text and display endpoints follow the same pattern.
	 */
	@POST
	@Path("/report")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response printReport(Report report) {
		logger.info("Local API-print start");
		try {
			NarrowPosPrintCurrentSales narrowPosPrintCurrentSales = new NarrowPosPrintCurrentSales();
			narrowPosPrintCurrentSales.printReport(report);
		} catch (Exception e) {
			logger.error("Greska prilikom stampe "+e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok("Success").build();
	}
	
	@POST
	@Path("/text")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@Consumes(MediaType.APPLICATION_JSON)
	public Response printImageReport(ReportSettings report) {
		logger.info("Local API-print start");
		try {
			NarrowPosPrintCurrentSales narrowPosPrintCurrentSales = new NarrowPosPrintCurrentSales();
			narrowPosPrintCurrentSales.printImageReport( report);
		} catch (Exception e) {
			logger.error("Greska prilikom stampe "+e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok("Success").build();
	}
	
	@POST
	@Path("/lcd")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
	@Consumes(MediaType.APPLICATION_JSON)
	public Response printCustomerDispaly(CustomerDisplay customerDisplay) {
		// A missing body is logged as null and fails inside the try, giving 400.
		logger.info("lcd print start"+customerDisplay);
		try {
			NarrowPosPrintCurrentSales narrowPosPrintCurrentSales = new NarrowPosPrintCurrentSales();
			narrowPosPrintCurrentSales.printCustomerDispaly(customerDisplay);
		}catch (Exception e) {
			logger.error("Greska prilikom stampe "+e.getMessage());
			// Response.ok sets the exception message as the entity, and status() then replaces 200
			// with 400, so the caller gets the message text.
			return Response.ok(e.getMessage()).status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok("Success").build();
	}

}
