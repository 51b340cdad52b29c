/*
 * Answers GET v3/status with the SdcStatus from the static AppState.getSdcStatus(), serialized as
 * JSON. Unlike the other endpoints, it runs no card, PIN or configuration check first.
 */
package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.api.model.SdcStatus;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("v3/status")
public class SdcStatusController {

	private static final Logger logger = LogManager.getLogger(SdcStatusController.class);
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response status() {
    	logger.info("Local API-get status");
        SdcStatus sdcStatus = AppState.getSdcStatus();
        return Response.ok()
                .entity(sdcStatus)
                .build();
    }
}
