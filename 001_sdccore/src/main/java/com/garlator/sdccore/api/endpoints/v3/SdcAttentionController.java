/*
 * Answers GET v3/attention with an empty 200 and a log line, checking no card or device state, so
 * callers can see that the local API answers.
 */
package com.garlator.sdccore.api.endpoints.v3;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("v3/attention")
public class SdcAttentionController {

	private static final Logger logger = LogManager.getLogger(SdcAttentionController.class);
	
	@GET
	public Response status() {
    	logger.info("Local API-Attention ping");
		return Response.ok().build();
	}
}
