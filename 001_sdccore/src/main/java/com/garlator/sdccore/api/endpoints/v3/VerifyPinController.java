/*
 * Checks a tax card PIN first against a properties file kept for each card, then against the card
 * itself. The file holds a stored "pin" value and an "atomic" count of failed attempts.
 * loadProperties resolves the file name into a static field that saveProperties writes back to, so
 * every save must follow a load. When the file checks pass and AppState reports the card, card
 * data, licence and serial number as ready, the card applet is selected and the PIN verified.
 * Success stores the PIN, tries to initialize an uninitialized SDC and resets the count; a card
 * rejection raises the count and maps the op code to an ApiErrCode.
 */
package com.garlator.sdccore.api.endpoints.v3;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.protocols.taxapi.OnlineStatusNotifier;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardResponse;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.helpers.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verifies the tax card PIN.
 */
@Path("v3/pin")
public class VerifyPinController {

    private final static Logger logger = LogManager.getLogger(VerifyPinController.class);
    /**
     * Path of the per-card properties file. It is empty until loadProperties sets it, and it is
     * static, so it is shared by all instances: saveProperties writes whichever file the most
     * recent load resolved.
     */
    private static String propertiesFileName = "";


    /**
     * Writes the properties, with a fixed header comment, to the file last resolved by
     * loadProperties and replaces its contents. IO errors pass to the caller.
     */
    public void saveProperties(OrderedProperties properties) throws IOException {
        File file = new File(propertiesFileName);
        logger.info("Stigao u save");
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, "SDC properties");
        }
    }

    /**
     * Builds the name from the parent directory and the certificate's subject serial number, so
     * serial 123 gives "../123.properties", and loads the file when it exists. A missing file
     * gives empty properties, and so does any exception, including one raised while reading the
     * certificate, so callers never receive null. If the exception comes before the name is
     * assigned, the static name keeps its previous value.
     */
    public OrderedProperties loadProperties() {
        try {
            AppState appState = AppState.getInstance();
            propertiesFileName = "../" + appState.getTaxCardCertificate().getSubject().getSerialNumber() + ".properties";
            File file = new File(propertiesFileName);
            OrderedProperties properties = new OrderedProperties();
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
            return properties;
        } catch (Exception e) {
            logger.error("Dogodila se greska na citanju fajla");
            return new OrderedProperties();
        }
    }

    /**
     * Takes the raw request body as the PIN string. The method is synchronized, so calls on this
     * instance cannot interleave the read, increment and write of the attempt count. Every outcome
     * returns HTTP 200 with an ApiErrCode code as the body, except an exception during the file
     * checks, which returns 400.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response verifyPin(String taxCardPinCode) {
        logger.info("Local API-Verifying pin");

        AppState appState = AppState.getInstance();
        try {
            OrderedProperties properties = loadProperties();

            logger.info("Prosledjen pogresan treci request verify atomic ");
            // A stored count of 2 or more rejects the request before the card is used. If "atomic"
            // is absent, Integer.valueOf(null) throws NumberFormatException, which the catch below
            // turns into a 400 response.
            if (Integer.valueOf(properties.getProperty("atomic")) >= 2) {
                logger.error("Prosledjen pogresan treci request verify");
                EventManager.getInstance().postUpdateUIEvent();
                return Response.status(Response.Status.OK)
                        .entity(ApiErrCode.PinNotOk.getCode()).build();
            }

            logger.info("Properties loaded");
            // cita i verifikuje prvi request
            if (properties != null && properties.getProperty("pin") == null) {
                logger.error("verify - Verovatno je prosledjen request iz aplikacije a treba prvo logovanje da bude sa lprfa");
                // With no stored pin, the count is raised and saved and the request is rejected.
                // For example, atomic 1 becomes 2, and the next request is then refused by the
                // check above.
                int failedAttempts = Integer.valueOf(properties.getProperty("atomic")) + 1;
                properties.setProperty("atomic", String.valueOf(failedAttempts));
                saveProperties(properties);
                EventManager.getInstance().postUpdateUIEvent();
                return Response.status(Response.Status.OK)
                        .entity(ApiErrCode.PinNotOk.getCode()).build();
            } else if (properties != null && properties.getProperty("pin") != null && !"1".equals(properties.getProperty("pin"))
                    && !taxCardPinCode.equals(properties.getProperty("pin"))
                    && !DigestUtils.sha256Hex(taxCardPinCode).equals(properties.getProperty("pin"))) {
                // Reached when a stored pin exists, is not the "1" marker, and matches neither the
                // submitted PIN as plain text nor its SHA-256 hex digest. This rejection leaves
                // the count unchanged.
                logger.error("verify - !taxCardPinCode.equals(properties.getProperty(\"pin\")");
                EventManager.getInstance().postUpdateUIEvent();
                return Response.status(Response.Status.OK)
                        .entity(ApiErrCode.PinNotOk.getCode()).build();
            }
        } catch (Exception e) {
            // Catches any exception in the file checks, including a missing count or a failed
            // save.
            logger.error("Puklo je citanje fajla");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiErrCode.PinNotOk.getCode()).build();
        }
        // Card and device preconditions are checked in this order, and each returns its own code.
        // These early returns do not touch the attempt count.
        if (!appState.isCardInserted()) {
            return Response.status(Response.Status.OK)
                    .entity(ApiErrCode.SmartCardNotPresent.getCode()).build();
        }

        if (!appState.isTaxCardInfoRead()) {
            return Response.status(Response.Status.OK)
                    .entity(ApiErrCode.CardCommFailed.getCode()).build();
        }

        if (!appState.isSdcLicenceValid()) {
            return Response.status(Response.Status.OK)
                    .entity(ApiErrCode.SdcLicenseNotValid.getCode()).build();
        }

        if (!appState.isSdcSerialNumberDefined()) {
            return Response.status(Response.Status.OK)
                    .entity(ApiErrCode.SdcSerialNumberNotDefined.getCode()).build();
        }

        // The applet is selected before verification. If selection fails, a communication error is
        // reported and no attempt is counted.
        CardResponse cardResponse = CardCommand.getInstance().selectApplet();
        if (CardOpCode.OK != cardResponse.getOpCode()) {
            return Response.status(Response.Status.OK)
                    .entity(ApiErrCode.CardCommFailed.getCode()).build();
        }

        // If the card reports that no applet is selected, selection and verification are retried
        // once, and the second response is used whatever its op code.
        cardResponse = CardCommand.getInstance().verifyPin(taxCardPinCode);
        if (CardOpCode.CardAppletNotSelected == cardResponse.getOpCode()) {
            CardCommand.getInstance().selectApplet();
            cardResponse = CardCommand.getInstance().verifyPin(taxCardPinCode);
        }

        if (CardOpCode.OK == cardResponse.getOpCode()) {
            logger.info("Pin OK");
            appState.setPinCode(taxCardPinCode);
            // An SDC that is already initialized only needs the ready notification, the audit flag
            // and the PIN-entered flag. Otherwise initialization is attempted first.
            if (appState.isSdcInitialized()) {
                EventManager.getInstance().postInfoNotification(
                        I18N.text("message.sdc.ready.to.sign.invoices")
                );
                if (appState.isAuditRequired()) {
                    // audit can be started in different thread
                    appState.setShouldStartRemoteAuditNow(true);
                }

                appState.setCardPinCodeEntered(true);
                EventManager.getInstance().postUpdateUIEvent();

            } else {
                // try to initialize before sending to taxcore
                if (appState.isInternetAvailable()) {
                    // With internet available, online initialization is tried first, and
                    // initialization from the file system is tried only when it returns false or
                    // throws. Exceptions from either are logged and not passed on.
                    boolean initSuccess = false;
                    try {
                        initSuccess = OnlineStatusNotifier.initializeSDC(appState);
                    } catch (Exception e) {
                        logger.warn("SDC init failed", e);
                    }

                    if (!initSuccess) {
                        try {
                            initSuccess = FsUtil.initializeSdcFromFs(appState);
                        } catch (Exception e) {
                            logger.warn("SDC init from fs failed", e);
                        }
                    }
                    // The PIN-entered flag is set whether or not initialization succeeded; only
                    // the notification differs.
                    appState.setCardPinCodeEntered(true);
                    if (initSuccess) {
                        EventManager.getInstance().postInfoNotification(
                                I18N.text("message.sdc.init.success")
                        );
                    } else {
                        logger.error("PIN is valid but SDC initialization failed.");
                        EventManager.getInstance().postErrorNotification(
                                I18N.text("message.sdc.init.failed")
                        );
                    }
                } else {
                    // Without internet, only initialization from the file system is attempted.
                    boolean initSuccess = false;
                    try {
                        initSuccess = FsUtil.initializeSdcFromFs(appState);
                    } catch (Exception e) {
                        logger.warn("SDC init from fs failed", e);
                    }
                    appState.setCardPinCodeEntered(true);
                    if (initSuccess) {
                        EventManager.getInstance().postInfoNotification(
                                I18N.text("message.sdc.init.success")
                        );
                    } else {
                        logger.error("PIN is valid but SDC initialization failed.");
                        EventManager.getInstance().postErrorNotification(
                                I18N.text("message.sdc.init.failed")
                        );
                    }
                }

            }

            // The file is loaded again instead of reusing the earlier copy. A stored "1" marker is
            // replaced by the SHA-256 hex of the verified PIN, so later file checks compare
            // against the digest. The count is reset to 0, and a failed save is only logged, so
            // the response is still PinOk.
            OrderedProperties properties = loadProperties();
            logger.info("Ucitani podaci");
            if (properties != null && "1".equals(properties.getProperty("pin"))) {
                properties.setProperty("pin", DigestUtils.sha256Hex(taxCardPinCode));
            }
            properties.setProperty("atomic", "0");
            try {
                saveProperties(properties);
            } catch (IOException e) {
                logger.error("Dogodila se greska pri cuvanju ");
            }

            return Response.ok(ApiErrCode.PinOk.getCode()).build();
        } else {
            // A card rejection raises the saved count, for example from 1 to 2, so the next
            // request fails the file check before it reaches the card. A missing count here throws
            // NumberFormatException, which this branch does not catch.
            OrderedProperties properties = loadProperties();
            int failedAttempts = Integer.valueOf(properties.getProperty("atomic")) + 1;
            properties.setProperty("atomic", String.valueOf(failedAttempts));
            try {
                saveProperties(properties);
            } catch (IOException e) {
                logger.error("Dogodila se greska pri cuvanju ");
            }

            // Clears the PIN-entered flag and the stored PIN so that AppState holds no rejected
            // PIN.
            appState.setCardPinCodeEntered(false);
            appState.setPinCode(null);

            ApiErrCode errCode;
            // A wrong PIN value or size maps to PinNotOk, exhausted entries map to CardLocked, and
            // any other op code maps to UndefinedError.
            if (CardOpCode.WrongPinCode == cardResponse.getOpCode()
                    || CardOpCode.WrongPinSize == cardResponse.getOpCode()) {
                errCode = ApiErrCode.PinNotOk;
            } else if (CardOpCode.AllowedPinEntriesExceeded == cardResponse.getOpCode()) {
                errCode = ApiErrCode.CardLocked;
            } else {
                errCode = ApiErrCode.UndefinedError;
            }
            logger.warn("Verify pin error: {}", errCode);
            EventManager.getInstance().postUpdateUIEvent();
            return Response.status(Response.Status.OK)
                    .entity(errCode.getCode()).build();
        }
    }

}
