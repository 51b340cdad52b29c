/*
 * Wraps javax.smartcardio for one chosen card terminal, kept in a singleton. tryToSetCardReader
 * saves a default reader name, and setCardTerminal supplies the terminal that every later call
 * uses. Each command turns hex or bytes into a CommandAPDU, then opens a connection, transmits and
 * disconnects. It does this under both the instance monitor and syncObject, so single APDUs cannot
 * interleave with the full card login. readTaxCardInfo and readTaxCardPkiApplet fill AppState from
 * the card, and start launches the CardPresenceNotifier background watcher. Until a terminal is
 * set, isCardPresent is false and sendCommand returns null.
 */
package com.garlator.sdccore.protocols.taxcard;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.protocols.taxapi.TaxApiClient;
import com.garlator.sdccore.protocols.taxapi.model.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CardReader {
    private static final Logger logger = LogManager.getLogger(CardReader.class);

    /**
     * One factory serves the whole class lifetime. After a failed listing, closeCardTerminals
     * resets its internal PC/SC state instead of replacing it.
     */
    private static final TerminalFactory terminalFactory = TerminalFactory.getDefault();
    private static final CardReader INSTANCE = new CardReader();

    private CardTerminal cardTerminal;
    private CardPresenceNotifier cardPresenceNotifier;
    /**
     * Second lock, held by sendCommand and by the whole login sequence. Because it is
     * package-private, other code in this package can lock it too.
     */
    final Object syncObject = new Object();

    private CardReader() {
    }

    public static CardReader getInstance() {
        return INSTANCE;
    }

    /**
     * Acts only when no default reader is configured. It prefers the first reader that holds a
     * card, else the first one listed. With readers A (empty) and B (card), B is saved; with both
     * empty, A is saved. With no readers, nothing is saved. Any exception is logged and swallowed.
     */
    public static void tryToSetCardReader() {
        try {

            if (StringUtils.isBlank(AppSettings.getInstance().getDefaultSmartCardReaderName())) {

                List<CardTerminal> terminals = getCardTerminals();

                if (!terminals.isEmpty()) {

                    String cardReaderName = null;

                    for (final CardTerminal terminal : terminals) {
                        if (terminal.isCardPresent()) {
                            cardReaderName = terminal.getName();
                            break;
                        }
                    }

                    if (cardReaderName == null) {
                        cardReaderName = terminals.get(0).getName();
                    }

                    AppSettings.getInstance().setPropertyAndSave("smartCardReaderName", cardReaderName);
                }
            }
        } catch (Exception exception) {
            logger.error("Setting card reader failed", exception);
        }
    }

    /**
     * "00A4040000" decodes to five bytes. Odd length or non-hex characters raise DecoderException,
     * which is logged here and rethrown unchecked.
     */
    public synchronized ResponseAPDU sendCommand(String commandHexString) {
        try {
            return sendCommand(Hex.decodeHex(commandHexString));
        } catch (DecoderException e) {
            logger.error("Smart card command hex format error: ", e);
            throw new RuntimeException("Smart card command hex format error");
        }
    }

    public synchronized ResponseAPDU sendCommand(byte[] commandBytes) {
        // The CommandAPDU constructor rejects byte arrays that do not form a valid command APDU
        // with IllegalArgumentException.
        return sendCommand(new CommandAPDU(commandBytes));
    }


    /**
     * Opens a fresh connection for each command with any protocol ("*") and uses the basic
     * channel. It disconnects with reset false, so the card is not reset between commands.
     */
    private synchronized ResponseAPDU sendCommand(CommandAPDU command) {
        synchronized (syncObject) {
            Card card = null;
            try {
                // Callers must handle null: it means no terminal was set or no card is inserted.
                if (!isCardPresent()) {
                    return null;
                }

                card = cardTerminal.connect("*");
                final CardChannel channel = card.getBasicChannel();

                ResponseAPDU response = channel.transmit(command);

                // 0x9000 is the success status word. Any other word is only logged, and the
                // response is still returned, so callers must check getSW themselves.
                if (response.getSW() != 0x9000) {
                    logger.error("Card error-> APDU command: {}, response: {}", Hex.encodeHexString(command.getBytes()), Hex.encodeHexString(response.getBytes()));
                }

                card.disconnect(false);

                return response;
            } catch (javax.smartcardio.CardException e) {
                logger.error("Send APDU command error: ", e);
                try {
                    if (card != null) card.disconnect(false);
                } catch (javax.smartcardio.CardException ignored) {
                }
                return null;
            }
        }
    }

    public void resetCard() {
        try {
            if (isCardPresent()) {
                final Card card = cardTerminal.connect("*");
                // Disconnecting with reset true resets the card, clearing card-side state before
                // the PKI login.
                card.disconnect(true);
            }
        } catch (javax.smartcardio.CardException e) {
            logger.error("Reset card error: ", e);
        }
    }

    public synchronized ApiResponse readTaxCardPkiAppletAndGetApiToken(AppState appState) throws Exception {
        // The order matters: reset, load the card keystore into appState, build the card-backed
        // SSL, then request the token. Holding syncObject throughout keeps other APDUs out.
        // Exceptions from any step propagate.
        synchronized (syncObject) {
            getInstance().resetCard();
            getInstance().readTaxCardPkiApplet(appState);
            TaxApiClient.getInstance().initializeCardProtectedSsl(appState);
            return TaxApiClient.getInstance().getTaxCoreApiToken(appState);
        }
    }


    /**
     * False when no terminal is set or when the presence query fails; the failure is logged.
     */
    public synchronized boolean isCardPresent() {
        boolean cardPresent = false;
        if (cardTerminal != null) {
            try {
                cardPresent = cardTerminal.isCardPresent();
            } catch (javax.smartcardio.CardException e) {
                logger.error("isCardPresent()", e);
            }

        }
        return cardPresent;
    }

    public static List<CardTerminal> getCardTerminals() {
        List<CardTerminal> terminals = Collections.emptyList();
        try {
            // On failure the list stays empty, so callers never get null.
            terminals = terminalFactory.terminals().list();
        } catch (javax.smartcardio.CardException e) {

            Throwable cause = e.getCause();

            // A missing-reader error is expected when nothing is plugged in, so it is not logged.
            // Any other cause is logged.
            if (cause == null || !"SCARD_E_NO_READERS_AVAILABLE".equals(cause.getMessage())) {
                logger.error("getCardTerminals()", e);
            }
            // Force destruction of current CardTerminals object
            try {
                // Any listing failure resets the PC/SC context, so the next call starts from a new
                // one.
                closeCardTerminals();
            } catch (Exception ex) {

                logger.error("Error while closing terminals", ex);
            }
        }
        return terminals;
    }

    public static CardTerminal getCardTerminalByName(String systemName) {
        final List<CardTerminal> terminals = getCardTerminals();
        // Case-insensitive name match. Returns null when no reader matches; with duplicate names
        // any match may come back.
        return terminals.stream().filter(t -> t.getName().equalsIgnoreCase(systemName)).findAny().orElse(null);
    }

    public static boolean cardTerminalExists(String systemName) {
        final List<CardTerminal> terminals = getCardTerminals();
        // Same case-insensitive match as getCardTerminalByName; each call lists the terminals
        // again.
        return terminals.stream().anyMatch(t -> t.getName().equalsIgnoreCase(systemName));
    }

    /**
     * Force destruction of current CardTerminals object by establishing new and unique context
     */
    public static void closeCardTerminals() throws Exception {

        // Reaches JDK-internal classes by reflection, so the JVM must allow access to
        // sun.security.smartcardio (for example through --add-opens on newer JDKs). Otherwise
        // setAccessible throws, and getCardTerminals logs the error.
        final Class<?> pcscTerminalsClass = Class.forName("sun.security.smartcardio.PCSCTerminals");
        final Field contextId = pcscTerminalsClass.getDeclaredField("contextId");
        contextId.setAccessible(true);
        // contextId is static, so the object passed to getLong is ignored. Zero means no context
        // was ever established.
        if (contextId.getLong(pcscTerminalsClass) == 0L) {
            // card terminals were not used, no need for forced release
            return;
        }

        final Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
        final Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class<?>[]{int.class});
        SCardEstablishContext.setAccessible(true);

        final Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
        SCARD_SCOPE_USER.setAccessible(true);

        // Calls the static native-backed method with the user scope and unboxes the new context
        // id, which then replaces the old one.
        final long newId = (Long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));

        contextId.setLong(pcscTerminalsClass, newId);

        final TerminalFactory factory = TerminalFactory.getDefault();
        final CardTerminals terminals = factory.terminals();

        final Field fieldTerminals = pcscTerminalsClass.getDeclaredField("terminals");
        fieldTerminals.setAccessible(true);

        // Clears the cached CardTerminal objects held by the default factory's terminals object,
        // so they are built again on the new context.
        final Class<?> classMap = Class.forName("java.util.Map");
        final Method clearMap = classMap.getDeclaredMethod("clear");

        // clear Internal map of CardTerminal objects
        clearMap.invoke(fieldTerminals.get(terminals));

    }

    public void start() {
        // The reader name is settled before the notifier starts. stop needs start to have run
        // first, because the notifier is only created here.
        tryToSetCardReader();
        cardPresenceNotifier = new CardPresenceNotifier();
        cardPresenceNotifier.start();
    }

    public void stop() {
        cardPresenceNotifier.setRunning(false);
    }

    public CardTerminal getCardTerminal() {
        return cardTerminal;
    }

    public void setCardTerminal(CardTerminal cardTerminal) {
        this.cardTerminal = cardTerminal;
    }

    public CardPresenceNotifier getCardPresenceNotifier() {
        return cardPresenceNotifier;
    }

    /**
     * Runs five card steps in order. The first one that does not return OK makes the method return
     * false, and so does any exception. An expired certificate is only warned about, and true is
     * still returned. The expiry check reads appState after the export steps were given it.
     */
    public synchronized boolean readTaxCardInfo(AppState appState) {
        logger.info("Reading card info");
        try {
            CardResponse cardResponse = CardCommand.getInstance().selectApplet();
            if (CardOpCode.OK != cardResponse.getOpCode()) {
                return false;
            }
            cardResponse = CardCommand.getInstance().exportCertificate(appState);
            if (CardOpCode.OK != cardResponse.getOpCode()) {
                return false;
            }
            cardResponse = CardCommand.getInstance().exportTaxCorePublicKey(appState);
            if (CardOpCode.OK != cardResponse.getOpCode()) {
                return false;
            }

            cardResponse = CardCommand.getInstance().getCardSecureElementVersion(appState);
            if (CardOpCode.OK != cardResponse.getOpCode()) {
                return false;
            }

            cardResponse = CardCommand.getInstance().getCardAmountStatus(appState);

            if (CardOpCode.OK != cardResponse.getOpCode()) {
                return false;
            }

            if (appState.getTaxCardCertificate().isCardCertificateExpired()) {
                logger.warn("Card certificate expired: validFrom: {}, validTo: {}", appState.getTaxCardCertificate().getValidFrom(), appState.getTaxCardCertificate().getValidTo());
            }

        } catch (Exception exc) {
            logger.error("Reading card info error", exc);
            return false;
        }

        logger.info("Reading card info success");
        return true;
    }

    public synchronized void readTaxCardPkiApplet(AppState appState) throws Exception {

        // Returns silently, leaving appState untouched, when there is no state, no inserted card
        // or no PIN.
        if (appState == null) {
            return;
        }

        if (!appState.isCardInserted() || appState.getPinCode() == null) {
            return;
        }

        logger.info("Reading PKI applet");

        // Load PKCS#11 provider
        if (null != Security.getProvider("SunPKCS11-SrTaxSmartCard")) {
            // The provider is removed and then added again, so every read uses a newly configured
            // provider instance.
            Security.removeProvider("SunPKCS11-SrTaxSmartCard");
        }

        if (null == Security.getProvider("SunPKCS11-SrTaxSmartCard")) {
            addPkcs11Provider();
        }

        Provider pkcs11Provider = Security.getProvider("SunPKCS11-SrTaxSmartCard");

        // Supplies the PIN from the AppState singleton, not from the appState argument, to every
        // callback. Each callback is cast to PasswordCallback, so any other callback kind throws
        // ClassCastException.
        KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(callbacks -> {
            for (Callback cb : callbacks) {
                PasswordCallback pcb = (PasswordCallback) cb;

                pcb.setPassword(AppState.getInstance().getPinCode().toCharArray());
                logger.info("PIN used in password callback");
            }
        });

        KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", pkcs11Provider, chp);
        // Building the keystore logs into the token, which triggers the PIN callback above.
        final KeyStore keyStore = builder.getKeyStore();


        ByteArrayOutputStream secureKeyStoreOutputStream = new ByteArrayOutputStream();

        // Both the written bytes and the stream itself are kept in appState. Closing a
        // ByteArrayOutputStream has no effect, so the kept stream stays usable.
        keyStore.store(secureKeyStoreOutputStream, appState.getPinCode().toCharArray());
        appState.setSecureKeyStoreByteArray(secureKeyStoreOutputStream.toByteArray());
        appState.setSecureKeyStoreOutputStream(secureKeyStoreOutputStream);

        secureKeyStoreOutputStream.close();

        logger.info("Secure key stored (type={})", keyStore.getType());
    }

    /**
     * The config name SrTaxSmartCard yields the provider name "SunPKCS11-SrTaxSmartCard" looked up
     * above. The library path depends on the working directory and uses a Windows separator. The
     * config is given inline: a leading "--" makes configure() read the string itself, not a file.
     */
    private static void addPkcs11Provider() {

        final String pkcs11nativeLibrary = System.getProperty("user.dir") + "\\resources\\opensc-pkcs11.dll";
        final String pkcs11ConfigSettings = "name = SrTaxSmartCard\n" + "library = " + pkcs11nativeLibrary;

        // configure returns a new provider and leaves the base "SunPKCS11" provider as it was.
        // Only the returned instance is registered.
        Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

        Security.addProvider(pkcs11Provider);
    }

}
