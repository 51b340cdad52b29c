/*
 * Answers GET v3/environment-parameters with the TaxCore configuration held in AppState as JSON.
 * It does so only once the card is inserted, the PIN is entered and the device is initialized.
 */
package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.api.model.TaxCoreConfiguration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("v3/environment-parameters")
public class EnvParamsController {

	private static final Logger logger = LogManager.getLogger(EnvParamsController.class);
	
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEnvParams() {
    	logger.info("Local API-Get env params");
    	AppState appState = AppState.getInstance();
    	// Each failed precondition still returns HTTP 200, with only the ApiErrCode's code as the
    	// body. Callers must therefore tell an error from a configuration by the body alone.
    	if (!appState.isCardInserted()) {
    		return Response.status(Response.Status.OK)
    		.entity(ApiErrCode.SmartCardNotPresent.getCode())
    		.build();
    	}
    	if(!appState.isCardPinCodeEntered()) {
    		return Response.status(Response.Status.OK)
    		.entity(ApiErrCode.PinCodeRequired.getCode())
    		.build();
    	}
    	if (!appState.isSdcInitialized()) {
    		return Response.status(Response.Status.OK)
    		.entity(ApiErrCode.DeviceNotConfigured.getCode())
    		.build();
    	}
    	TaxCoreConfiguration environment = AppState.getInstance().getTaxCoreConfiguration();
    	// A missing configuration is answered with a newly constructed TaxCoreConfiguration, not
    	// with null or an error status.
    	if (environment == null) {
    		environment = new TaxCoreConfiguration();
    	}
        return Response.ok()
        		.entity(environment)
        		.build();
    }
}
