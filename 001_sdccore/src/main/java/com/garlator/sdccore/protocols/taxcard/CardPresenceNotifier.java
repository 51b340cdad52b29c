/*
 * Background polling thread that keeps AppState in step with the card terminal, the tax card and
 * an external disk, and posts user notifications through EventManager. Each pass compares the
 * stored flags with the presence it actually detects, so notifications are sent only when
 * something changes. A pass first handles terminal connect or disconnect, then card removal or
 * insertion. On insertion it reads the card info with retries, sets up TLS for the tax API, and
 * reports the certificate and configuration state. It then sends the startup-only warnings on the
 * first pass, checks the external disk periodically, and sleeps about 2 seconds before the next
 * pass.
 */
package com.garlator.sdccore.protocols.taxcard;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.protocols.taxapi.TaxApiClient;
import com.garlator.sdccore.utils.FsUtil;

import javax.smartcardio.CardTerminal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CardPresenceNotifier extends Thread {
    private static final Logger logger = LogManager.getLogger(CardPresenceNotifier.class);

    /**
     * Volatile, so a setRunning(false) call from another thread is seen. The loop still ends only
     * after the current pass, including any sleeps and retries, has finished.
     */
    volatile boolean running = true;
    boolean firstPass = true;
    long iteration = 0L;

    @Override
    public void run() {
        while (running) {
            AppState appState = AppState.getInstance();
            CardReader cardReader = CardReader.getInstance();

            boolean cardTerminalExists = CardReader.cardTerminalExists(AppSettings.getInstance().getDefaultSmartCardReaderName());

            // Losing the terminal clears the terminal reference and the card data, so the card
            // branch below is skipped until the terminal returns.
            if (appState.isTerminalConnected() && !cardTerminalExists) {
                CardReader.getInstance().setCardTerminal(null);
                appState.setTerminalConnected(false);
                appState.clearDataOnCardRemoval();
                logger.warn("Card terminal disconnected");
                EventManager.getInstance().postErrorNotification(I18N.text("message.card.terminal.disconnected"));
            } else if (!appState.isTerminalConnected() && cardTerminalExists) {
                CardTerminal cardTerminal = CardReader.getCardTerminalByName(AppSettings.getInstance().getDefaultSmartCardReaderName());
                CardReader.getInstance().setCardTerminal(cardTerminal);
                appState.setTerminalConnected(true);
                if (!firstPass) { // Do not send 'Terminal is connected' notification when app is started
                    EventManager.getInstance().postInfoNotification(I18N.text("message.card.terminal.connected"));
                }
            }

            if (appState.isTerminalConnected()) {
                // Insertion is also handled when the card is present but its info has not been
                // read. A card whose reading failed is therefore retried on every later pass for
                // as long as it stays inserted.
                if (appState.isCardInserted() && !cardReader.isCardPresent()) {
                    // On card is disconnected
                    appState.clearDataOnCardRemoval();
                    logger.warn("Tax card removed");
                    EventManager.getInstance().postWarningNotification(I18N.text("message.card.disconnected"));
                } else if (cardReader.isCardPresent() && (!appState.isCardInserted() || !appState.isTaxCardInfoRead())) {
                    // We are here when card is just connected to terminal
                    appState.setCardInserted(true);
                    try {
                        // Waits 1 second after the card is detected before the first read attempt.
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    int retry = 0;
                    // Makes up to 3 read attempts and stops early if the card is pulled out. Each
                    // failure waits 2 seconds, and the warning is posted on the third failure, so
                    // a card that keeps failing raises it once per pass.
                    while (cardReader.isCardPresent() && retry < 3) {
                        boolean isTaxCardInfoRead = CardReader.getInstance().readTaxCardInfo(appState);
                        appState.setTaxCardInfoRead(isTaxCardInfoRead);
                        if (isTaxCardInfoRead) {
                            try {
                                // Init TLS context to communicate with tax core API
                                TaxApiClient.getInstance().initializeSsl(appState);
                                appState.setTaxApiSslInitialized(true);
                                logger.info("Tax core API initialized");
                            } catch (Exception e) {
                                logger.error("Tax API initialization error", e);
                                appState.setTaxApiSslInitialized(false);
                            }

                            if (appState.getTaxCardCertificate().isCardCertificateExpired()) {
                                logger.warn("Card certificate is expired");
                                EventManager.getInstance().postInfoNotification(I18N.text("message.card.certificate.expired"));
                            } else {
                                if (appState.isSdcInitialized()) {
                                    logger.warn("Tax card is ready. PIN required");
                                    EventManager.getInstance().postInfoNotification(I18N.text("message.card.connected.pin.required"));
                                } else {
                                    logger.warn("Tax card is ready. SDC not configured. PIN required.");
                                    EventManager.getInstance().postInfoNotification(I18N.text("message.card.connected.sdc.not.init"));
                                }
                            }
                            break; // card info is read - stop retrying
                        } else {
                            logger.error("Tax card is not initialized. Retrying ...");
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException ignored) {
                            }
                            // Send warning notification after 3 unsuccessful attempts to read card.
                            if (++retry == 3) {
                                EventManager.getInstance().postWarningNotification(I18N.text("message.card.init.failed.retrying"));
                            }
                        }
                    }
                }
            }

            // The startup warnings depend on the state reached after this first pass, so they
            // reflect the terminal and card as detected at launch.
            if (firstPass) {
                // App is started. First pass through app is completed.
                // Send notification that SDC is not configured with SN yet.
                // This method of sending notification also guaranties that this notification
                // will be sent only ones. On app start
                if (!appState.isSdcSerialNumberDefined()) {
                    logger.warn("SDC serial number is not defined.");
                    EventManager.getInstance().postErrorNotification(I18N.text("message.sdc.serial.number.not.defined"));
                } else { // SDC is configured with SN
                    if (!appState.isTerminalConnected()) {
                        logger.warn("Card terminal is missing");
                        EventManager.getInstance().postErrorNotification(I18N.text("message.card.terminal.not.present"));
                    } else if (!appState.isCardInserted()) {
                        logger.warn("Tax card is missing");
                        EventManager.getInstance().postErrorNotification(I18N.text("message.card.not.present"));
                    }
                }
                firstPass = false;
            }

            // check external disk every third iteration after the fifth
            if (iteration > 5 && iteration % 3 == 0) {
                boolean isExternalDiskPresent = FsUtil.isExternalDiskPresent();
                if (!appState.isExternalDiskPresent() && isExternalDiskPresent) {
                    appState.setExternalDiskPresent(true);
                    EventManager.getInstance().postInfoNotification(I18N.text("text.external.drive.present.true"));
                } else if (appState.isExternalDiskPresent() && !isExternalDiskPresent) {
                    appState.setExternalDiskPresent(false);
                    EventManager.getInstance().postWarningNotification(I18N.text("text.external.drive.present.false"));
                }
            }

            // Time to sleep before new iteration
            try {
                // An interrupt is swallowed here and in the other sleeps, so interrupting the
                // thread does not stop it; only clearing running does.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }

            ++iteration;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isFirstPass() {
        return firstPass;
    }

    public void setFirstPass(boolean firstPass) {
        this.firstPass = firstPass;
    }
}
