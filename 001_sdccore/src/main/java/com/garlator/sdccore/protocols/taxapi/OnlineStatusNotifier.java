package com.garlator.sdccore.protocols.taxapi;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.model.TaxCoreApiToken;
import com.garlator.sdccore.protocols.taxapi.model.ApiResponse;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.ui.StatusTabPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Online mode thread. While the card info is read and the PIN entered, it reports the SDC status
 * to TaxCore every 60 s (the first time right away), which answers with pending commands, and
 * starts a remote audit when one is asked for (looked at every 5 s). Interrupts only cut a sleep
 * short; the loop ends only when running is false.
 */
public class OnlineStatusNotifier extends Thread {

	private static final Logger logger = LogManager.getLogger(OnlineStatusNotifier.class);

	private static final long TICK_MILLIS = 5000L;
	private static final long STATUS_INTERVAL_MILLIS = 60000L;

	// Kept for the caller; the UI is refreshed through EventManager.
	private final StatusTabPanel statusTabPanel;

	private volatile boolean running = true;
	private volatile boolean sdcOnline = true;
	private long lastStatusMillis = 0L;

	public OnlineStatusNotifier(final StatusTabPanel statusTabPanel) {
		super("OnlineStatusNotifier");
		this.statusTabPanel = statusTabPanel;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(TICK_MILLIS);
			} catch (final InterruptedException ignored) {
			}
			if (!running) {
				break;
			}

			final AppState appState = AppState.getInstance();
			final boolean statusDue = System.currentTimeMillis() - lastStatusMillis >= STATUS_INTERVAL_MILLIS;

			if (!appState.isTaxCardInfoRead() || !appState.isCardPinCodeEntered()
					|| (!statusDue && !appState.isShouldStartRemoteAuditNow())) {
				continue;
			}

			try {
				if (statusDue) {
					lastStatusMillis = System.currentTimeMillis();
				}

				final String apiToken = getValidApiToken(appState);
				if (apiToken == null) {
					continue;
				}

				if (!appState.isSdcInitialized() && initializeSDC(appState)) {
					EventManager.getInstance().postInfoNotification(I18N.text("message.sdc.init.success"));
					EventManager.getInstance().postUpdateUIEvent();
				}

				if (statusDue) {
					AuditExecutor.getInstance().adjustAuditInterval(appState);
				}

				boolean auditRequestSent = false;
				if (appState.isShouldStartRemoteAuditNow()) {
					appState.setShouldStartRemoteAuditNow(false);
					auditRequestSent = AuditExecutor.getInstance().startRemoteAudit(appState, apiToken);
				}

				// After an audit request TaxCore answers the status with the end-of-audit command.
				if (statusDue || auditRequestSent) {
					TaxApiClient.getInstance().notifyOnlineStatus(sdcOnline, apiToken, appState);
				}
			} catch (final Exception exception) {
				logger.error("Online status error", exception);
			}
		}

		// stop() marks the SDC offline first: TaxCore is told so while a valid token is held.
		final AppState appState = AppState.getInstance();
		final TaxCoreApiToken apiToken = appState.getTaxCoreApiToken();
		if (!sdcOnline && apiToken != null && !apiToken.isExpired()) {
			try {
				TaxApiClient.getInstance().notifyOnlineStatus(false, apiToken.getToken(), appState);
			} catch (final Exception exception) {
				logger.error("Offline status error", exception);
			}
		}
		logger.info("Online status notifier stopped");
	}

	/**
	 * Gets the API token through the card's PKI applet, then the TaxCore environment, tax rates and
	 * configuration, and runs (and acknowledges) the initialization commands, which also write the
	 * ../fs/params/config/{uid} files.
	 */
	public static boolean initializeSDC(final AppState appState) throws Exception {
		logger.info("Initializing SDC via TaxCore");

		final String apiToken = getValidApiToken(appState);
		if (apiToken == null) {
			return false;
		}

		TaxApiClient.getInstance().initializeSdcViaTaxCoreApi(appState);
		TaxApiClient.getInstance().getInitializationCommands(apiToken, appState);

		return appState.isSdcInitialized();
	}

	/**
	 * The held token while it has not expired, else a new one read over the card's PKI applet;
	 * null when TaxCore gives none.
	 */
	static String getValidApiToken(final AppState appState) throws Exception {
		TaxCoreApiToken apiToken = appState.getTaxCoreApiToken();
		if (apiToken == null || apiToken.isExpired()) {
			final ApiResponse response = CardReader.getInstance().readTaxCardPkiAppletAndGetApiToken(appState);
			// The token read reset the card: select the tax applet and verify the PIN again.
			CardCommand.getInstance().selectApplet();
			CardCommand.getInstance().verifyPin(appState.getPinCode());
			if (response == null || 200 != response.getCode()) {
				logger.warn("Tax API token not received (HTTP {})", response == null ? "-" : response.getCode());
				return null;
			}
			apiToken = appState.getTaxCoreApiToken();
		}
		return apiToken.getToken();
	}

	public void setSdcOnline(final boolean sdcOnline) {
		this.sdcOnline = sdcOnline;
	}

	public void setRunning(final boolean running) {
		this.running = running;
	}
}
