/*
 * Holds one shared, eagerly created instance of the SDC's runtime state: terminal and card flags,
 * card amounts and audit flags, the configuration loaded for the card, TaxCore connection data,
 * and the last invoice number and SDC time. Other threads change fields through plain setters.
 * getSdcStatus and getGeneralStatusCodes read those fields to answer the POS.
 * clearDataOnCardRemoval resets the card-bound part when the card leaves, and isSdcInitialized
 * decides from the loaded configuration whether the device counts as configured. Fields change one
 * at a time, so a reader can see a mix of old and new values during a reset.
 */
package com.garlator.sdccore;

import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.api.model.SdcStatus;
import com.garlator.sdccore.api.model.TaxCoreApiToken;
import com.garlator.sdccore.api.model.TaxCoreCommand;
import com.garlator.sdccore.api.model.TaxCoreConfiguration;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.TaxUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State of the SDC shared by the API request threads, the card and online threads and the UI.
 * Fields are volatile; each is read and written on its own.
 */
public class AppState {

	private static final Logger logger = LogManager.getLogger(AppState.class);

	/**
	 * Created when the class is first used, which also runs the constructor's file reads exactly
	 * once.
	 */
	private static final AppState instance = new AppState();

	// card terminal and card
	private volatile boolean terminalConnected;
	private volatile boolean cardInserted;
	private volatile boolean taxCardInfoRead;
	private volatile TaxCardCertificate taxCardCertificate;
	private volatile String pinCode;
	private volatile boolean cardPinCodeEntered;
	private volatile RSAPublicKey auditPublicKey;
	private volatile String cardApiVersion;
	private volatile String cardAuditVersion;
	/**
	 * volatile covers only the array reference; changes made to the bytes inside it are not
	 * published by it.
	 */
	private volatile byte[] secureKeyStoreByteArray;
	private volatile ByteArrayOutputStream secureKeyStoreOutputStream;

	// card amount status and audit
	private volatile int cardAmountPercents;
	private volatile boolean cardAmountPercentsMoreThen75;
	/**
	 * These long fields are volatile, which also makes each of their reads and writes atomic, not
	 * split into two halves.
	 */
	private volatile long cardCurrentAmount;
	private volatile long cardMaxAmount;
	private volatile boolean auditRequired;
	private volatile boolean auditInProgress;
	private volatile boolean shouldStartRemoteAuditNow;

	// SDC configuration of the inserted card (from TaxCore or from ../fs)
	private volatile List<TaxRateGroup> allTaxRateGroups;
	private volatile TaxCoreConfiguration taxCoreConfiguration;
	private volatile String taxCoreVerificationUrl;
	private volatile String ntpServerUrl;

	// TaxCore connection
	// Assumed until a TaxCore call fails, so the first PIN tries TaxCore before the files in ../fs.
	private volatile boolean internetAvailable = true;
	private volatile boolean taxApiSslInitialized;
	private volatile TaxCoreApiToken taxCoreApiToken;
	private volatile List<TaxCoreCommand> latestTaxCoreCommands;

	// device
	private volatile String lastInvoiceNumber;
	/**
	 * Loaded from local storage at construction; if that read fails it stays 0.
	 */
	private volatile long lastSdcTimestamp;
	private volatile boolean externalDiskPresent;
	private volatile boolean messageFile;
	// Nothing sets the licence: it stays invalid.
	private boolean sdcLicenceValid;

	private AppState() {
		try {
			// Read first: if this throws, the invoice number below is not read and stays null.
			lastSdcTimestamp = FsUtil.readLastSdcTimestampFromFs();
			// If only this read throws, the timestamp already read above is kept.
			lastInvoiceNumber = FsUtil.readLastInvoiceNumberFromFs();
		} catch (IOException e) {
			logger.error("Last SDC timestamp / invoice number could not be read", e);
		}
	}

	public static AppState getInstance() {
		return instance;
	}

	/**
	 * Status for v3/status, built from the current state and settings.
	 */
	public static SdcStatus getSdcStatus() {
		// Each shared value is read once into a local, so uid, TaxCore API address and both rate
		// values come from one snapshot even if the card is cleared during the call.
		AppState appState = getInstance();
		TaxCardCertificate certificate = appState.getTaxCardCertificate();
		List<TaxRateGroup> allTaxRates = appState.getAllTaxRateGroups();

		SdcStatus sdcStatus = new SdcStatus();
		// The inverse of the entered flag, so it is also true when no card is present at all.
		sdcStatus.setIsPinRequired(!appState.isCardPinCodeEntered());
		sdcStatus.setAuditRequired(appState.isAuditRequired());
		sdcStatus.setSdcDateTime(ZonedDateTime.now());
		sdcStatus.setLastInvoiceNumber(appState.getLastInvoiceNumber());
		sdcStatus.setProtocolVersion(Constants.SDC_PROTOCOL_VERSION);
		sdcStatus.setSecureElementVersion(appState.getCardApiVersion());
		sdcStatus.setHardwareVersion(Constants.SDC_HARDWARE_VERSION);
		sdcStatus.setSoftwareVersion(Constants.SDC_SOFTWARE_VERSION);
		sdcStatus.setDeviceSerialNumber(AppSettings.getInstance().getDeviceSerialNumberMrc());
		sdcStatus.setMake(Constants.SDC_MAKE);
		sdcStatus.setModel(Constants.SDC_MODEL);
		// Mssc is always an empty list here.
		sdcStatus.setMssc(new ArrayList<>());
		// Never empty: getGeneralStatusCodes adds the OK code when no other code applies.
		sdcStatus.setGsc(appState.getGeneralStatusCodes());
		sdcStatus.setSupportedLanguages(Constants.SDC_SUPPORTED_LANGUAGES);
		// Without a certificate, uid and the TaxCore API address keep whatever SdcStatus starts
		// with.
		if (certificate != null) {
			sdcStatus.setUid(certificate.getSubject() != null ? certificate.getSubject().getSerialNumber() : null);
			sdcStatus.setTaxCoreApi(certificate.getTaxApiServerBaseUrl());
		}
		// After card removal allTaxRates is null, and it is passed on as null to TaxUtil and to
		// the status.
		sdcStatus.setCurrentTaxRates(TaxUtil.getCurrentTaxRateGroup(allTaxRates));
		sdcStatus.setAllTaxRates(allTaxRates);
		return sdcStatus;
	}

	/**
	 * The codes of the checks that currently stop invoice signing, in the order the invoice
	 * endpoint checks them; "0000" when none does.
	 */
	private List<String> getGeneralStatusCodes() {
		List<String> gsc = new ArrayList<>();
		// A missing card or unread card info hides the PIN check: only SmartCardNotPresent is
		// added then, never PinCodeRequired.
		if (!isCardInserted() || !isTaxCardInfoRead()) {
			gsc.add(ApiErrCode.SmartCardNotPresent.getCode());
		} else if (!isCardPinCodeEntered()) {
			gsc.add(ApiErrCode.PinCodeRequired.getCode());
		}
		// Example: card in, info read, PIN not entered and no configuration gives the
		// PinCodeRequired and DeviceNotConfigured codes, in that order.
		if (!isSdcInitialized()) {
			gsc.add(ApiErrCode.DeviceNotConfigured.getCode());
		}
		if (isAuditRequired()) {
			gsc.add(ApiErrCode.SecureElementLocked.getCode());
		}
		// OK is added only when no other code was, so it never appears next to an error code.
		if (gsc.isEmpty()) {
			gsc.add(ApiErrCode.OK.getCode());
		}
		return gsc;
	}

	/**
	 * Drops everything read from or derived for the card (it may be another card next time),
	 * including the SDC configuration held for its UID; a re-inserted card gets it again after
	 * the PIN. Terminal flag, internet and disk flags, last invoice number and SDC time stay.
	 */
	public void clearDataOnCardRemoval() {
		// Each write is separate, so a thread reading during the reset may see some fields cleared
		// and others not yet. auditInProgress, messageFile and sdcLicenceValid are not touched
		// here.
		cardInserted = false;
		taxCardInfoRead = false;
		taxCardCertificate = null;
		pinCode = null;
		cardPinCodeEntered = false;
		auditPublicKey = null;
		cardApiVersion = null;
		cardAuditVersion = null;
		secureKeyStoreByteArray = null;
		secureKeyStoreOutputStream = null;
		cardAmountPercents = 0;
		cardAmountPercentsMoreThen75 = false;
		cardCurrentAmount = 0L;
		cardMaxAmount = 0L;
		auditRequired = false;
		shouldStartRemoteAuditNow = false;
		allTaxRateGroups = null;
		taxCoreConfiguration = null;
		taxCoreVerificationUrl = null;
		ntpServerUrl = null;
		// Cleared together with the token, so TaxCore access has to be set up again for the next
		// card.
		taxApiSslInitialized = false;
		taxCoreApiToken = null;
		latestTaxCoreCommands = null;
	}

	public boolean isSdcInitialized() {
		// Reads the list once so that the null check and the isEmpty check see the same list.
		List<TaxRateGroup> taxRateGroups = allTaxRateGroups;
		// All three parts are needed: for example, a non-empty rate list and a configuration
		// without a verification URL still count as not initialized.
		return taxRateGroups != null && !taxRateGroups.isEmpty()
				&& taxCoreConfiguration != null && taxCoreVerificationUrl != null;
	}

	public boolean isSdcLicenceValid() {
		return sdcLicenceValid;
	}

	public boolean isSdcSerialNumberDefined() {
		// A blank value, including the empty default for a missing key, counts as not defined.
		return StringUtils.isNotBlank(AppSettings.getInstance().getDeviceSerialNumberMrc());
	}

	public boolean isMessageFile() {
		return messageFile;
	}

	public boolean isTerminalConnected() {
		return terminalConnected;
	}

	public void setTerminalConnected(boolean terminalConnected) {
		this.terminalConnected = terminalConnected;
	}

	public boolean isCardInserted() {
		return cardInserted;
	}

	public void setCardInserted(boolean cardInserted) {
		this.cardInserted = cardInserted;
	}

	public boolean isTaxCardInfoRead() {
		return taxCardInfoRead;
	}

	public void setTaxCardInfoRead(boolean taxCardInfoRead) {
		this.taxCardInfoRead = taxCardInfoRead;
	}

	public TaxCardCertificate getTaxCardCertificate() {
		return taxCardCertificate;
	}

	public void setTaxCardCertificate(TaxCardCertificate taxCardCertificate) {
		this.taxCardCertificate = taxCardCertificate;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public boolean isCardPinCodeEntered() {
		return cardPinCodeEntered;
	}

	public void setCardPinCodeEntered(boolean cardPinCodeEntered) {
		this.cardPinCodeEntered = cardPinCodeEntered;
	}

	public RSAPublicKey getAuditPublicKey() {
		return auditPublicKey;
	}

	public void setAuditPublicKey(RSAPublicKey auditPublicKey) {
		this.auditPublicKey = auditPublicKey;
	}

	public String getCardApiVersion() {
		return cardApiVersion;
	}

	public void setCardApiVersion(String cardApiVersion) {
		this.cardApiVersion = cardApiVersion;
	}

	public void setCardAuditVersion(String cardAuditVersion) {
		this.cardAuditVersion = cardAuditVersion;
	}

	public byte[] getSecureKeyStoreByteArray() {
		return secureKeyStoreByteArray;
	}

	public void setSecureKeyStoreByteArray(byte[] secureKeyStoreByteArray) {
		this.secureKeyStoreByteArray = secureKeyStoreByteArray;
	}

	public void setSecureKeyStoreOutputStream(ByteArrayOutputStream secureKeyStoreOutputStream) {
		this.secureKeyStoreOutputStream = secureKeyStoreOutputStream;
	}

	public int getCardAmountPercents() {
		return cardAmountPercents;
	}

	public void setCardAmountPercents(int cardAmountPercents) {
		this.cardAmountPercents = cardAmountPercents;
	}

	public boolean isCardAmountPercentsMoreThen75() {
		return cardAmountPercentsMoreThen75;
	}

	public void setCardAmountPercentsMoreThen75(boolean cardAmountPercentsMoreThen75) {
		this.cardAmountPercentsMoreThen75 = cardAmountPercentsMoreThen75;
	}

	public long getCardCurrentAmount() {
		return cardCurrentAmount;
	}

	public void setCardCurrentAmount(long cardCurrentAmount) {
		this.cardCurrentAmount = cardCurrentAmount;
	}

	public long getCardMaxAmount() {
		return cardMaxAmount;
	}

	public void setCardMaxAmount(long cardMaxAmount) {
		this.cardMaxAmount = cardMaxAmount;
	}

	public boolean isAuditRequired() {
		return auditRequired;
	}

	public void setAuditRequired(boolean auditRequired) {
		this.auditRequired = auditRequired;
	}

	public boolean isAuditInProgress() {
		return auditInProgress;
	}

	public void setAuditInProgress(boolean auditInProgress) {
		this.auditInProgress = auditInProgress;
	}

	public boolean isShouldStartRemoteAuditNow() {
		return shouldStartRemoteAuditNow;
	}

	public void setShouldStartRemoteAuditNow(boolean shouldStartRemoteAuditNow) {
		this.shouldStartRemoteAuditNow = shouldStartRemoteAuditNow;
	}

	public List<TaxRateGroup> getAllTaxRateGroups() {
		return allTaxRateGroups;
	}

	public void setAllTaxRateGroups(List<TaxRateGroup> allTaxRateGroups) {
		this.allTaxRateGroups = allTaxRateGroups;
	}

	public TaxCoreConfiguration getTaxCoreConfiguration() {
		return taxCoreConfiguration;
	}

	public void setTaxCoreConfiguration(TaxCoreConfiguration taxCoreConfiguration) {
		this.taxCoreConfiguration = taxCoreConfiguration;
	}

	public String getTaxCoreVerificationUrl() {
		return taxCoreVerificationUrl;
	}

	public void setTaxCoreVerificationUrl(String taxCoreVerificationUrl) {
		this.taxCoreVerificationUrl = taxCoreVerificationUrl;
	}

	public String getNtpServerUrl() {
		return ntpServerUrl;
	}

	public void setNtpServerUrl(String ntpServerUrl) {
		this.ntpServerUrl = ntpServerUrl;
	}

	public boolean isInternetAvailable() {
		return internetAvailable;
	}

	public void setInternetAvailable(boolean internetAvailable) {
		this.internetAvailable = internetAvailable;
	}

	public void setTaxApiSslInitialized(boolean taxApiSslInitialized) {
		this.taxApiSslInitialized = taxApiSslInitialized;
	}

	public TaxCoreApiToken getTaxCoreApiToken() {
		return taxCoreApiToken;
	}

	public void setTaxCoreApiToken(TaxCoreApiToken taxCoreApiToken) {
		this.taxCoreApiToken = taxCoreApiToken;
	}

	public void setLatestTaxCoreCommands(List<TaxCoreCommand> latestTaxCoreCommands) {
		this.latestTaxCoreCommands = latestTaxCoreCommands;
	}

	public String getLastInvoiceNumber() {
		return lastInvoiceNumber;
	}

	public void setLastInvoiceNumber(String lastInvoiceNumber) {
		this.lastInvoiceNumber = lastInvoiceNumber;
	}

	public long getLastSdcTimestamp() {
		return lastSdcTimestamp;
	}

	public void setLastSdcTimestamp(long lastSdcTimestamp) {
		this.lastSdcTimestamp = lastSdcTimestamp;
	}

	public boolean isExternalDiskPresent() {
		return externalDiskPresent;
	}

	public void setExternalDiskPresent(boolean externalDiskPresent) {
		this.externalDiskPresent = externalDiskPresent;
	}
}
