/*
 * Signs invoices on the tax smart card and returns the result of an earlier signing by POS request
 * id. A POST first runs signInvoice's gate checks on AppState. signLicensedInvoice then validates
 * the request, picks a tax rate group, calculates totals, encodes them as an APDU and has
 * CardCommand sign it. A signed result becomes an audit package saved through FsUtil, and the last
 * invoice number and SDC timestamp are written to AppState and to files. When the POS sends a
 * RequestId header, the result is also stored so a later GET /{requestId} can return it.
 */
package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.Constants;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.api.model.AuditPackage;
import com.garlator.sdccore.api.model.ModelError;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.Invoice;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceResult;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.api.model.invoice.LatestInvoice;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;
import com.garlator.sdccore.model.invoice.SignInvoiceResponse;
import com.garlator.sdccore.protocols.taxapi.AuditExecutor;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardResponse;
import com.garlator.sdccore.utils.ApduUtil;
import com.garlator.sdccore.utils.DateTimeUtil;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.HttpUtil;
import com.garlator.sdccore.utils.TaxReceiptUtil;
import com.garlator.sdccore.utils.TaxUtil;
import com.garlator.sdccore.utils.ValidationUtil;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("v3/invoices")
public class SdcInvoicesController {

	private static final Logger logger = LogManager.getLogger(SdcInvoicesController.class);
	
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response signInvoice(
    		InvoiceRequest invoiceRequest, 
    		@Context HttpHeaders httpHeaders
    		) {
    	logger.info("Local API-Signing Invoice");
    	MultivaluedMap<String, String> headers = httpHeaders.getRequestHeaders();
    	
    	// The language check runs only when Accept-Language is present. Each non-blank returned
    	// value is compared as a whole string against SDC_SUPPORTED_LANGUAGES, and one match is
    	// enough. With no match the request ends as 406 before any card state is looked at.
    	List<String> acceptLanguageHttpHeaders = HttpUtil.getHttpHeaders(headers, "Accept-Language");
    	if (acceptLanguageHttpHeaders != null && !acceptLanguageHttpHeaders.isEmpty()) {
    		
    		boolean requestedLanguageFound = false;
    		for (String acceptLanguageHttpHeader : acceptLanguageHttpHeaders) {
				if (StringUtils.isNotBlank(acceptLanguageHttpHeader)) {
					if (Constants.SDC_SUPPORTED_LANGUAGES.contains(acceptLanguageHttpHeader)) {
						requestedLanguageFound = true;
					}
				}
			}
    		
    		if (!requestedLanguageFound) {
				return Response.status(Response.Status.NOT_ACCEPTABLE)
						.entity(new ModelError("Not acceptable"))
						.build();
    		}
    	}
    	
    	// The POS request id is only used after a successful signing, to store the result and echo
    	// the header back.
    	String httpHeaderPosRequestId = HttpUtil.getHttpHeader(headers, "RequestId");
    	
    	AppState appState = AppState.getInstance();
    	
    	// Gate checks run in a fixed order and the first failure decides the error: card present,
    	// card info read, PIN entered, device configured, no pending audit, plausible clock, valid
    	// licence. The first two checks both report SmartCardNotPresent.
    	if (!appState.isCardInserted()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SmartCardNotPresent))
    				.build();
    	}
    			
    	if (!appState.isTaxCardInfoRead()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SmartCardNotPresent))
    				.build();   	
    	}
    	
    	if (! appState.isCardPinCodeEntered()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.PinCodeRequired))
    				.build();    			
    	}
    	
    	if (! appState.isSdcInitialized()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.DeviceNotConfigured))
    				.build();     			
    	}
    	
    	if (AppState.getInstance().isAuditRequired()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SecureElementLocked))
    				.build();   			
    	}
    	
    	// Compares the SDC timestamp stored by the previous successful signing with the current
    	// time in epoch seconds.
    	if (DateTimeUtil.isSdcDatetimeMessedUp(appState.getLastSdcTimestamp(), ZonedDateTime.now().toEpochSecond())) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SdcDateTimeNotValid))
    				.build();   			
    	}
    	
    	if (! appState.isSdcLicenceValid()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SdcLicenseNotValid))
    				.build();			
    	}
    	return signLicensedInvoice(invoiceRequest, httpHeaderPosRequestId, appState);
    }

    /** The steps of signInvoice after its licence check. */
    Response signLicensedInvoice(InvoiceRequest invoiceRequest, String httpHeaderPosRequestId, AppState appState) {
    	
    	// Called by signInvoice after its gate checks, so the card, PIN, audit, clock and licence
    	// states are taken as already checked here.
    	if (! appState.isSdcSerialNumberDefined()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SdcSerialNumberNotDefined))
    				.build();
    	}
    	
    	// Validation happens in three stages, each answering 400 with the collected ModelError:
    	// the raw request against the card certificate's serial number, then the items against the
    	// chosen tax rates, then the calculated totals. Here the message comes from
    	// Status.toString(), the reason phrase, not from name() as in the other errors.
    	ModelError modelError = ValidationUtil.validateInvoiceRequest(invoiceRequest, 
    			AppState.getInstance().getTaxCardCertificate().getSubject().getSerialNumber());
    	
    	if (modelError.hasErrors()) {
    		modelError.setMessage(Response.Status.BAD_REQUEST.toString());
    		return Response
    				.status(Response.Status.BAD_REQUEST)
    				.entity(modelError)
    				.build();    		
    	}
    	TaxRateGroup taxRateGroup;
    	if(InvoiceTransactionType.Refund.equals(invoiceRequest.getTransactionType()) || InvoiceType.Copy.equals(invoiceRequest.getInvoiceType())) {
    		// refunds and copies use the tax rates valid at the referent document's time
    		ZonedDateTime refDocDateTime = DateTimeUtil.stringToZonedDateTime(invoiceRequest.getReferentDocumentDT(), ZoneId.systemDefault());
    		taxRateGroup = TaxUtil.getTaxRateGroup(AppState.getInstance().getAllTaxRateGroups(), refDocDateTime);
    	} else {
    		// All other documents use the group valid now, taken from the same list of all groups.
    		taxRateGroup = TaxUtil.getCurrentTaxRateGroup(AppState.getInstance().getAllTaxRateGroups());
    	}
    	
    	modelError = ValidationUtil.validateInvoiceRequestItemsAndTaxRates(invoiceRequest, taxRateGroup);
    	
    	if (modelError.hasErrors()) {
    		modelError.setMessage(Response.Status.BAD_REQUEST.toString());
    		return Response
    				.status(Response.Status.BAD_REQUEST)
    				.entity(modelError)
    				.build();    		
    	}
    	
    	// The calculated invoice also carries the group it was computed with.
    	CalculatedInvoice calculatedInvoice = TaxUtil.calculateInvoice(invoiceRequest, taxRateGroup);
    	calculatedInvoice.setTaxRateGroup(taxRateGroup);
    	
    	modelError = ValidationUtil.validateCalculatedInvoice(calculatedInvoice);
    	if (modelError.hasErrors()) {
    		modelError.setMessage(Response.Status.BAD_REQUEST.toString());
    		return Response
    				.status(Response.Status.BAD_REQUEST)
    				.entity(modelError)
    				.build();    		
    	}    	
    	
    	// The APDU embeds the taxpayer TIN from the card certificate and the host time taken at
    	// this moment.
    	byte[] apduInvoiceRequest = ApduUtil.convertInvoiceRequestToApduBytes(invoiceRequest, 
    			calculatedInvoice,
    			AppState.getInstance().getTaxCardCertificate().getTaxpayerTin(),
    			ZonedDateTime.now());
    	
		CardResponse cardResponse = CardCommand.getInstance().signInvoice(apduInvoiceRequest);
		
		// These three replies mean the applet session or PIN state was lost. The applet is
		// reselected, the PIN kept in AppState is verified again, and signing is retried once.
		// Only the reply to the second signInvoice is inspected after that.
		if (CardOpCode.CardAppletNotSelected == cardResponse.getOpCode() || 
				CardOpCode.CardSwClaNotSelected == cardResponse.getOpCode() ||
				CardOpCode.PinVerificationRequired == cardResponse.getOpCode()) {
			
			CardCommand.getInstance().selectApplet();
			CardCommand.getInstance().verifyPin(AppState.getInstance().getPinCode());
			cardResponse = CardCommand.getInstance().signInvoice(apduInvoiceRequest);
		}
		
		if (CardOpCode.OK == cardResponse.getOpCode()) {
			 try {
					// Any exception from here on is logged and answered as 400 UndefinedError,
					// even one thrown after the audit package has been written.
					SignInvoiceResponse signInvoiceResponse = TaxUtil.parseSignInvoiceCardResponse(cardResponse.getData());
					InvoiceResult invoiceResult = TaxUtil.createInvoiceResult(
							AppState.getInstance(), 
							invoiceRequest, 
							calculatedInvoice,
							signInvoiceResponse);
					invoiceResult.setMessages("SUCCESS");
					
					Invoice invoice = new Invoice(invoiceRequest, invoiceResult);
					
					// The first journal uses a fixed width of 40 characters and is built before
					// the audit package, so the package holds that version.
					if (!invoiceRequest.shouldOmitTextualRepresentation()) {
						String journal = TaxReceiptUtil
								.createReceiptPrintout(invoice, 40);
						invoice.getResult().setJournal(journal);					
					}					
					
					// The audit package file is keyed by the card serial number and the invoice's
					// total counter.
					AuditPackage auditPackage = TaxUtil.createAuditPackage(
							invoice, appState.getAuditPublicKey());
					FsUtil.saveAuditPackage(auditPackage, 
							appState.getTaxCardCertificate().getSubject().getSerialNumber(),
							invoiceResult.getTotalCounter().intValue());
					logger.info("Saved: {}", invoiceResult.getInvoiceNumber());
					// After saving, the journal is rebuilt at the configured printer line width,
					// parsed from a settings string. For example, "48" gives 48-character lines,
					// and this journal replaces the 40-character one in the response.
					if (!invoiceRequest.shouldOmitTextualRepresentation()) {
						String journal = TaxReceiptUtil
								.createReceiptPrintout(invoice, Integer.parseInt(AppSettings.getInstance().getPosPrinterLineWidthChars()));
						invoice.getResult().setJournal(journal);					
					}					
			 		TaxUtil.addQRCodeToResultIfNeeded(invoice);
					
					
					// The UI is told to refresh only when the card amount percentage changed, for
					// example from 41 before the call to 42 after.
					int previousPercents = appState.getCardAmountPercents();
					CardCommand.getInstance().getCardAmountStatus(appState);
					if (previousPercents != appState.getCardAmountPercents()) {
						EventManager.getInstance().postUpdateUIEvent();
					}
					
					// The audit interval is adjusted before isAuditRequired is read. When an audit
					// is required, a remote audit is requested, and later POSTs get
					// SecureElementLocked from the gate check.
					AuditExecutor.getInstance().adjustAuditInterval(appState);
					
					if (appState.isAuditRequired()) {
						appState.setShouldStartRemoteAuditNow(true);
					}
					AppState.getInstance().setLastInvoiceNumber(invoiceResult.getInvoiceNumber());
					//cuva zadnji broj racuna u fajlu
					FsUtil.saveLastInvoiceNumber(invoiceResult.getSignedBy(), invoiceResult.getInvoiceNumber());
					
					// The SDC time comes from the card's reply, not the host clock. It is written
					// to file and to AppState, where signInvoice's clock check reads it on the
					// next request.
					long sdcTimestampSeconds = signInvoiceResponse.getSdcDateTime().toEpochSecond();
					FsUtil.writeFile(FsUtil.FN_LAST_SDC_TIMESTAMP, String.valueOf(sdcTimestampSeconds));
					AppState.getInstance().setLastSdcTimestamp(sdcTimestampSeconds);
					
					logger.info("Sent to POS: {}", invoiceResult.getInvoiceNumber());
					
					
					// With a RequestId, the result is saved as a LatestInvoice together with the
					// signer and the id, so that getLastSignedInvoice can find it. The header is
					// also echoed on the 200.
					if (StringUtils.isNotBlank(httpHeaderPosRequestId)) {
						FsUtil.saveLatestInvoice(new LatestInvoice(
								invoiceResult.getSignedBy(), httpHeaderPosRequestId, invoiceResult
						));
						
						return Response.ok(invoiceResult)
								.header("RequestId", httpHeaderPosRequestId)
								.build();
					} else {
						return Response.ok(invoiceResult)
								.build();						
					}
				} catch (Exception e) {
					logger.error("Sign invoice error", e);
			 		return Response.status(Response.Status.BAD_REQUEST)
						.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
								ApiErrCode.UndefinedError))
						.build(); 				 	
				}
		}
		// A reply of AllowedPinEntriesExceeded maps to CardLocked, a PIN still required after the
		// retry maps to PinCodeRequired, and any other op code maps to UndefinedError.
		if (CardOpCode.AllowedPinEntriesExceeded == cardResponse.getOpCode()) {
	    	return Response.status(Response.Status.BAD_REQUEST)
					.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
							ApiErrCode.CardLocked))
					.build();			
		}
		if (CardOpCode.PinVerificationRequired == cardResponse.getOpCode()) {
	    	return Response.status(Response.Status.BAD_REQUEST)
			.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
					ApiErrCode.PinCodeRequired))
			.build();  			
		}
 		return Response.status(Response.Status.BAD_REQUEST)
			.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
					ApiErrCode.UndefinedError))
			.build(); 
    }
    
    @GET
    @Path("/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLastSignedInvoice(@PathParam("requestId") String requestId) throws IOException {
    	// Unlike the POST, a missing PIN here gives 200 with the bare error code. When the card
    	// info is not read, or nothing is stored for this id under the card's serial number, the
    	// answer is 404.
    	AppState appState = AppState.getInstance();
    	if (!appState.isCardInserted()) {
    		return Response.status(Response.Status.BAD_REQUEST)
    				.entity(new ModelError(Response.Status.BAD_REQUEST.name(), 
    						ApiErrCode.SmartCardNotPresent))
    				.build();    		
    	}
    	if (! appState.isCardPinCodeEntered()) {
    		return Response.status(Response.Status.OK)
    				.entity(ApiErrCode.PinCodeRequired.getCode())
    				.build(); 
    	}
    	if (appState.isTaxCardInfoRead()) {
    		LatestInvoice latestInvoice = FsUtil.getLatestInvoice(requestId, 
    				appState.getTaxCardCertificate().getSubject().getSerialNumber());
    		if (latestInvoice != null) {
        		return Response.ok()
        				.entity(latestInvoice.getInvoiceResult())
        				.build();
    		}
    	} 
    	return Response.status(Response.Status.NOT_FOUND)
				.entity(new ModelError("Not found"))
				.build();    	
    }
}
