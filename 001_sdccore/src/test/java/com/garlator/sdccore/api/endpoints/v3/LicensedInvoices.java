package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;

import javax.ws.rs.core.Response;

/** For tests of other packages: SdcInvoicesController.signInvoice from behind its licence check. */
public final class LicensedInvoices {

	private LicensedInvoices() {
	}

	public static Response sign(InvoiceRequest request) {
		return new SdcInvoicesController().signLicensedInvoice(request, null, AppState.getInstance());
	}
}
