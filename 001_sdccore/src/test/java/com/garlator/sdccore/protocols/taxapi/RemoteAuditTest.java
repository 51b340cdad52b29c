/*
 * Checks remote audit against the TaxCore server from StubEnvironment: invoices signed through the
 * licensed endpoint leave audit packages under FsUtil.DIR_AUDIT, and then the online loop or
 * AuditExecutor submits them. Before each test, sdcReady restores the card-and-PIN state, deletes
 * this card's audit and audit-backup folders so package counts start at zero, and initializes the
 * SDC online. The tests cover a complete audit with its proof and card reset, the rules that set
 * the shouldStartRemoteAuditNow flag from the last audit time and the card state, and a rejected
 * submission. AppState is a shared singleton, so tests reset the flags they change.
 */
package com.garlator.sdccore.protocols.taxapi;

import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.cardWithPin;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.count;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.signInvoice;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.taxCoreLog;
import static com.garlator.sdccore.protocols.taxapi.OnlineTestSupport.taxCoreLogLength;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.api.endpoints.v3.EnvParamsController;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.utils.FsUtil;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Remote audit with TaxCore (stand-in) and the audit interval; environment parameters answered afterwards. */
class RemoteAuditTest {

	/**
	 * Set again by sdcReady before every test.
	 */
	private AppState appState;
	private String uid;

	@AfterAll
	static void taxCoreDown() throws Exception {
		StubEnvironment.stopTaxCore();
	}

	@BeforeEach
	void sdcReady() throws Exception {
		appState = cardWithPin();
		uid = StubEnvironment.uid();
		FileUtils.deleteDirectory(new File(FsUtil.DIR_AUDIT, uid));
		FileUtils.deleteDirectory(new File(FsUtil.DIR_AUDIT, uid + "-" + FsUtil.DIR_NAME_AUDIT_BACKUP));
		// Fails the test at once if the server or the token is not available.
		assertTrue(OnlineStatusNotifier.initializeSDC(appState));
	}

	@Test
	void remoteAuditEndsOnCardAndDeletesPackages() throws Exception {
		// Two sales leave two packages, which is why two audit POSTs with status 4 are expected
		// below.
		signInvoice();
		signInvoice();
		assertTrue(appState.getCardCurrentAmount() > 0);
		// The online loop starts the audit on its next round only when this flag is set.
		appState.setShouldStartRemoteAuditNow(true);
		int from = taxCoreLogLength();

		OnlineTestSupport.runOnlineLoop(from, "type 5 success=");
		// Stopping the loop sends online=false, so waiting for it ensures the loop's last requests
		// are already in the log.
		String log = taxCoreLog(from, "online=false");

		assertEquals(2, count(log, "POST /api/v3/sdc/audit -> 200 uid " + uid + " status 4"), log);
		assertEquals(1, count(log, "POST /api/v3/sdc/audit-proof -> 200"), log);
		assertEquals(1, count(log, "type 5 success=true"), log); // EndProofOfAudit from the status answer, acknowledged
		// Reads the amount status from the card again, so the zero checked next is the card's
		// value and not a stale one.
		assertEquals(CardOpCode.OK, CardCommand.getInstance().getCardAmountStatus(appState).getOpCode());
		assertEquals(0, appState.getCardCurrentAmount());
		assertEquals(0, FsUtil.getAuditPackagesForSubmittingByUid(uid).length);
		assertEquals(0, FsUtil.getCandidateAuditPackagesForDeletingByUid(uid).length);
		// The last audit time must have been written within the last minute.
		assertTrue(ZonedDateTime.now().toEpochSecond() - FsUtil.readLastRemoteAuditTimeFromFs() < 60);
		assertFalse(appState.isAuditInProgress());

		// Environment parameters, behind their gates: the TaxCore configuration
		assertSame(appState.getTaxCoreConfiguration(), new EnvParamsController().getEnvParams().getEntity());
	}

	@Test
	void auditIntervalAdjustedAfterInvoice() throws Exception {
		long now = ZonedDateTime.now().toEpochSecond();
		// With no last audit time on disk, signing starts the interval from now instead of
		// starting an audit.
		FileUtils.deleteQuietly(new File(FsUtil.FN_LAST_REMOTE_AUDIT_TIME));
		appState.setShouldStartRemoteAuditNow(false);
		signInvoice(); // no audit recorded yet: the interval starts now
		assertFalse(appState.isShouldStartRemoteAuditNow());
		assertTrue(FsUtil.readLastRemoteAuditTimeFromFs() - now < 60);

		// Two hours ago is within the daily interval but past the hourly one.
		FsUtil.writeFile(FsUtil.FN_LAST_REMOTE_AUDIT_TIME, String.valueOf(now - 2 * 3600));
		signInvoice();
		assertFalse(appState.isShouldStartRemoteAuditNow()); // daily interval not passed
		appState.setCardAmountPercentsMoreThen75(true);
		AuditExecutor.getInstance().adjustAuditInterval(appState);
		assertTrue(appState.isShouldStartRemoteAuditNow()); // hourly from 75 %

		appState.setShouldStartRemoteAuditNow(false);
		appState.setCardAmountPercentsMoreThen75(false);
		// 25 hours ago is past the daily 24-hour interval.
		FsUtil.writeFile(FsUtil.FN_LAST_REMOTE_AUDIT_TIME, String.valueOf(now - 25 * 3600));
		signInvoice();
		assertTrue(appState.isShouldStartRemoteAuditNow()); // daily interval passed

		appState.setShouldStartRemoteAuditNow(false);
		// With no packages left and a card amount of 0, there is nothing to audit.
		FileUtils.deleteDirectory(new File(FsUtil.DIR_AUDIT, uid));
		appState.setCardCurrentAmount(0);
		AuditExecutor.getInstance().adjustAuditInterval(appState);
		assertFalse(appState.isShouldStartRemoteAuditNow()); // nothing to audit
		appState.setAuditRequired(true);
		AuditExecutor.getInstance().adjustAuditInterval(appState);
		assertTrue(appState.isShouldStartRemoteAuditNow()); // card full: at once
		// Clears the flags on the shared AppState so later tests start clean.
		appState.setShouldStartRemoteAuditNow(false);
		appState.setAuditRequired(false);
	}

	@Test
	void rejectedPackageStopsTheAudit() throws Exception {
		signInvoice();
		int from = taxCoreLogLength();

		// The server rejects this token with 401, so startRemoteAudit returns false.
		assertFalse(AuditExecutor.getInstance().startRemoteAudit(appState, "token-not-accepted"));
		String log = taxCoreLog(from, "POST /api/v3/sdc/audit -> 401");

		assertTrue(log.contains("POST /api/v3/sdc/audit -> 401"), log);
		// After the rejection no proof of audit is requested.
		assertFalse(log.contains("audit-proof"), log);
		assertEquals(1, FsUtil.getAuditPackagesForSubmittingByUid(uid).length); // kept for the next audit
		assertFalse(appState.isAuditInProgress());
	}
}
