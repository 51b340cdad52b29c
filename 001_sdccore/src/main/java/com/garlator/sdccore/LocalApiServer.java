/*
 * Owns the single Grizzly HTTP server behind the local API and handles its start, stop and
 * restart. start reads the port from AppSettings each time, so restart picks up a changed
 * sdcTcpPort. All three methods are synchronized, so they do not interleave on the server field.
 * JSON for the controllers goes through the Jackson mapper supplied by ObjectMapperResolver.
 */
package com.garlator.sdccore;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.garlator.sdccore.api.endpoints.v3.EnvParamsController;
import com.garlator.sdccore.api.endpoints.v3.SdcAttentionController;
import com.garlator.sdccore.api.endpoints.v3.SdcInvoicesController;
import com.garlator.sdccore.api.endpoints.v3.SdcPrintersControler;
import com.garlator.sdccore.api.endpoints.v3.SdcStatusController;
import com.garlator.sdccore.api.endpoints.v3.VerifyPinController;

import java.net.URI;

import javax.ws.rs.ext.ContextResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The local API the POS calls: the v3 controllers served by Jersey on Grizzly at
 * http://0.0.0.0:{sdcTcpPort}/api/.
 */
public final class LocalApiServer {

	private static final Logger logger = LogManager.getLogger(LocalApiServer.class);
	private static final LocalApiServer INSTANCE = new LocalApiServer();

	private HttpServer server;

	private LocalApiServer() {
	}

	public static LocalApiServer getInstance() {
		return INSTANCE;
	}

	public synchronized void start() {
		int port = AppSettings.getInstance().getSdcTcpPort();
		ResourceConfig resourceConfig = new ResourceConfig(SdcAttentionController.class, SdcStatusController.class,
				EnvParamsController.class, VerifyPinController.class, SdcInvoicesController.class, SdcPrintersControler.class)
				.register(JacksonFeature.class).register(ObjectMapperResolver.class);
		// The factory starts the server right away. If the port cannot be bound, the exception
		// reaches the caller and server is not assigned.
		server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + port + "/api/"), resourceConfig);
		logger.info("Local API started on port {}", port);
	}

	public synchronized void stop() {
		if (server != null) {
			// shutdownNow stops the server at once, without waiting for requests still in
			// progress.
			server.shutdownNow();
			// Cleared so that a second stop does nothing.
			server = null;
			logger.info("Local API stopped");
		}
	}

	public synchronized void restart() {
		// Stopping first frees the port before the new server binds it.
		stop();
		start();
	}

	/**
	 * POS requests may carry properties the models do not know; they are ignored instead of
	 * failing with 400.
	 */
	public static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
		/**
		 * JavaTimeModule handles java.time values such as the status date-time. With
		 * WRITE_DATES_AS_TIMESTAMPS off, they are written as ISO-8601 text rather than numbers.
		 */
		private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule())
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

		@Override
		public ObjectMapper getContext(Class<?> type) {
			return objectMapper;
		}
	}
}
