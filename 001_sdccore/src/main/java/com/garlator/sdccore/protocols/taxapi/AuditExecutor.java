package com.garlator.sdccore.protocols.taxapi;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.protocols.taxapi.model.ApiResponse;
import com.garlator.sdccore.protocols.taxapi.model.ProofOfAuditRequest;
import com.garlator.sdccore.protocols.taxapi.model.SubmitAuditPackageResponse;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardResponse;
import com.garlator.sdccore.utils.FsUtil;
import com.google.gson.Gson;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides when the next remote audit is due and runs the remote and the local audit, one at a
 * time. The audit ends later, when the card runs TaxCore's EndProofOfAudit command.
 */
public class AuditExecutor {

	private static final Logger logger = LogManager.getLogger(AuditExecutor.class);

	private static final AuditExecutor instance = new AuditExecutor();

	// A remote audit is due this long after the last one, sooner once the card amount reached 75 %.
	private static final long REMOTE_AUDIT_INTERVAL_SECONDS = 24 * 60 * 60;
	private static final long REMOTE_AUDIT_INTERVAL_75_SECONDS = 60 * 60;

	private AuditExecutor() {
	}

	public static AuditExecutor getInstance() {
		return instance;
	}

	/**
	 * Asks for a remote audit when the card requires one, or when the interval since the last
	 * remote audit has passed and there is something to audit. With no remote audit recorded yet,
	 * the interval starts now.
	 */
	public void adjustAuditInterval(final AppState appState) throws Exception {
		final String uid = appState.getTaxCardCertificate().getSubject().getSerialNumber();
		final long now = ZonedDateTime.now().toEpochSecond();

		long lastRemoteAuditTime = FsUtil.readLastRemoteAuditTimeFromFs();
		if (lastRemoteAuditTime == 0) {
			lastRemoteAuditTime = now;
			FsUtil.writeFile(FsUtil.FN_LAST_REMOTE_AUDIT_TIME, String.valueOf(now));
		}

		final long interval = appState.isCardAmountPercentsMoreThen75() ? REMOTE_AUDIT_INTERVAL_75_SECONDS : REMOTE_AUDIT_INTERVAL_SECONDS;
		final File[] auditPackages = FsUtil.getAuditPackagesForSubmittingByUid(uid);
		final boolean somethingToAudit = appState.getCardCurrentAmount() > 0 || (auditPackages != null && auditPackages.length > 0);

		if (appState.isAuditRequired() || (somethingToAudit && now - lastRemoteAuditTime >= interval)) {
			logger.info("Remote audit is due");
			appState.setShouldStartRemoteAuditNow(true);
		}
	}

	/**
	 * Submits the card's audit packages (each one backed up once accepted), then the card's proof
	 * of audit request. Stops at the first package TaxCore does not accept. True when the request
	 * was accepted.
	 */
	public synchronized boolean startRemoteAudit(final AppState appState, final String taxApiToken) {
		logger.info("Remote audit started");
		appState.setAuditInProgress(true);
		EventManager.getInstance().postUpdateUIEvent();

		try {
			final String uid = appState.getTaxCardCertificate().getSubject().getSerialNumber();

			final File[] auditPackages = FsUtil.getAuditPackagesForSubmittingByUid(uid);
			if (auditPackages != null) {
				for (final File auditPackage : auditPackages) {
					final SubmitAuditPackageResponse response = TaxApiClient.getInstance().submitAuditPackage(auditPackage, taxApiToken, appState);
					if (200 != response.getResponseHttpStatusCode()) {
						logger.warn("Audit package {} not accepted (HTTP {}), remote audit stopped", auditPackage.getName(),
								response.getResponseHttpStatusCode());
						return false;
					}
					FsUtil.backUpAuditPackage(auditPackage, uid);
					// The end of the audit deletes the backed-up packages up to this one.
					FsUtil.writeFile(FsUtil.FN_REMOTE_AUDIT_LATEST_INVOICE + "_" + uid, auditPackage.getName());
				}
			}

			final ProofOfAuditRequest proofOfAuditRequest = createProofOfAuditRequest(appState);
			if (proofOfAuditRequest == null) {
				return false;
			}

			final ApiResponse response = TaxApiClient.getInstance().submitAuditRequestPayload(proofOfAuditRequest, taxApiToken, appState);
			if (200 != response.getCode()) {
				logger.warn("Proof of audit request not accepted (HTTP {})", response.getCode());
				return false;
			}

			FsUtil.writeFile(FsUtil.FN_LAST_REMOTE_AUDIT_TIME, String.valueOf(ZonedDateTime.now().toEpochSecond()));
			logger.info("Remote audit: proof of audit request sent");
			return true;

		} catch (final Exception exception) {
			logger.error("Remote audit error", exception);
			return false;
		} finally {
			appState.setAuditInProgress(false);
			EventManager.getInstance().postUpdateUIEvent();
		}
	}

	/**
	 * Copies the card's audit packages to {drive}/{uid}/ and writes the card's proof of audit
	 * request as {drive}/{uid}/{uid}.arp.json. The last packed package is recorded, so that the
	 * end of the audit (commands loaded from {drive}/{uid}-commands.json) backs up the packages up
	 * to it.
	 */
	public synchronized void startLocalAudit(final AppState appState, final String driveRootPath) throws Exception {
		final String uid = appState.getTaxCardCertificate().getSubject().getSerialNumber();
		logger.info("Local audit to {}", driveRootPath);
		appState.setAuditInProgress(true);
		EventManager.getInstance().postUpdateUIEvent();

		try {
			final File auditDirectory = new File(driveRootPath, uid);

			final File[] auditPackages = FsUtil.getAuditPackagesForSubmittingByUid(uid);
			if (auditPackages != null) {
				for (final File auditPackage : auditPackages) {
					FsUtil.copyFile(auditPackage, auditDirectory);
				}
			}

			final ProofOfAuditRequest proofOfAuditRequest = createProofOfAuditRequest(appState);
			if (proofOfAuditRequest == null) {
				throw new Exception("Card start audit failed");
			}
			FsUtil.writeFile(new File(auditDirectory, uid + ".arp.json").getPath(), new Gson().toJson(proofOfAuditRequest));

			final String lastAuditPackage = FsUtil.getLastInvoiceNumber(auditPackages);
			if (lastAuditPackage != null) {
				FsUtil.writeFile(FsUtil.FN_LOCAL_AUDIT_LATEST_INVOICE + "_" + uid, lastAuditPackage);
			}
			logger.info("Local audit written: {} audit packages", auditPackages == null ? 0 : auditPackages.length);

		} finally {
			appState.setAuditInProgress(false);
			EventManager.getInstance().postUpdateUIEvent();
		}
	}

	/**
	 * The card's audit request with the card's current amount and limit; null when the card
	 * refuses it.
	 */
	private ProofOfAuditRequest createProofOfAuditRequest(final AppState appState) {
		CardResponse cardResponse = CardCommand.getInstance().startAudit();
		if (CardOpCode.OK != cardResponse.getOpCode()) {
			// The card may have been reset (API token read): select the applet, verify the PIN, retry once.
			CardCommand.getInstance().selectApplet();
			if (appState.getPinCode() != null) {
				CardCommand.getInstance().verifyPin(appState.getPinCode());
			}
			cardResponse = CardCommand.getInstance().startAudit();
		}
		if (CardOpCode.OK != cardResponse.getOpCode()) {
			logger.warn("Card start audit failed: {}", cardResponse.getOpCode());
			return null;
		}

		CardCommand.getInstance().getCardAmountStatus(appState);

		return new ProofOfAuditRequest(Base64.getEncoder().encodeToString(cardResponse.getData()),
				appState.getCardCurrentAmount(), appState.getCardMaxAmount());
	}
}
