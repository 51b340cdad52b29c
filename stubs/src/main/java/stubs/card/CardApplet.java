// Stand-in for the tax smart card's secure element applet: answers the APDUs the product's CardCommand
// sends, from the card's own keys (CardSetup) and state (card-state/state.properties, kept across
// restarts). Applet selection and PIN verification last for one card session (until a reset,
// a new select, or the card leaving the reader). Not part of the product.
package stubs.card;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class CardApplet {

    static final byte[] AID = HexFormat.of().parseHex("A000000748464A492D546178436F7265");
    static final int PIN_TRIES = 5;
    static final long DEFAULT_MAX_AMOUNT = 100_000_000_000L; // 10,000,000.0000 in units of 1/10000

    // status words (names as in the product's CardOpCode where it has one)
    static final int OK = 0x9000;
    static final int PIN_VERIFICATION_REQUIRED = 0x6301;
    static final int WRONG_PIN = 0x6302;
    static final int WRONG_PIN_SIZE = 0x6303;
    static final int MAX_AMOUNT_EXCEEDED = 0x6305;
    static final int AUDIT_NOT_STARTED = 0x6306;
    static final int PIN_ENTRIES_EXCEEDED = 0x6310;
    static final int WRONG_LENGTH = 0x6700;
    static final int AUDIT_ID_NOT_VALID = 0x6A80;
    static final int APPLET_NOT_FOUND = 0x6A82;
    static final int APPLET_NOT_SELECTED = 0x6882;
    static final int INS_NOT_SUPPORTED = 0x6D00;
    static final int CLA_NOT_SUPPORTED = 0x6E00;
    static final int NO_DIAGNOSIS = 0x6F00;

    private static final CardApplet INSTANCE = new CardApplet();

    private final SecureRandom random = new SecureRandom();
    private String session;
    private boolean selected;
    private boolean pinVerified;

    private CardApplet() {
    }

    static CardApplet getInstance() {
        return INSTANCE;
    }

    /** A new insertion starts with no applet selected and no PIN verified. */
    synchronized void connect(String sessionKey) {
        if (!sessionKey.equals(session)) {
            session = sessionKey;
            reset();
        }
    }

    synchronized void reset() {
        selected = false;
        pinVerified = false;
    }

    synchronized ResponseAPDU process(CommandAPDU c) {
        try {
            if (c.getCLA() == 0x00) {
                return c.getINS() == 0xA4 ? select(c) : sw(INS_NOT_SUPPORTED);
            }
            if (c.getCLA() != 0x88) {
                return sw(CLA_NOT_SUPPORTED);
            }
            if (!selected) {
                return sw(APPLET_NOT_SELECTED);
            }
            switch (c.getINS()) {
                case 0x04: return ok(CardFiles.read("card-cert.der"));
                case 0x07: return ok(taxCorePublicKey());
                case 0x09: return ok(version(3, 0, 1));
                case 0x0A: return ok(version(3, 0, 0));
                case 0x11: return verifyPin(c.getData());
                case 0x12: return ok(internalData(CardFiles.state(), System.currentTimeMillis()));
                case 0x13: return signInvoice(c.getData());
                case 0x14: return amountStatus();
                case 0x20: return endAudit(c.getData());
                case 0x21: return startAudit();
                case 0x40: return directive(c.getData());
                default: return sw(INS_NOT_SUPPORTED);
            }
        } catch (Exception e) {
            System.err.println("Stand-in card error: " + e);
            return sw(NO_DIAGNOSIS);
        }
    }

    private ResponseAPDU select(CommandAPDU c) {
        // any select ends the previous applet session, and with it the verified PIN
        pinVerified = false;
        selected = Arrays.equals(AID, c.getData());
        return sw(selected ? OK : APPLET_NOT_FOUND);
    }

    // ApduUtil.getApduPin: one decimal digit per byte
    private ResponseAPDU verifyPin(byte[] data) {
        Properties state = CardFiles.state();
        int tries = Integer.parseInt(state.getProperty("pinTriesLeft", String.valueOf(PIN_TRIES)));
        if (tries <= 0) {
            return sw(PIN_ENTRIES_EXCEEDED);
        }
        byte[] pin = CardFiles.settings().getProperty("pin").getBytes(StandardCharsets.US_ASCII);
        if (data.length != pin.length) {
            return sw(WRONG_PIN_SIZE);
        }
        for (int i = 0; i < pin.length; i++) {
            pin[i] -= '0';
        }
        pinVerified = Arrays.equals(pin, data);
        tries = pinVerified ? PIN_TRIES : tries - 1;
        state.setProperty("pinTriesLeft", String.valueOf(tries));
        CardFiles.saveState(state);
        return sw(pinVerified ? OK : tries > 0 ? WRONG_PIN : PIN_ENTRIES_EXCEEDED);
    }

    /*
     * Request (ApduUtil.convertInvoiceRequestToApduBytes): time 8 | TIN 20 | buyer id 20 | invoice type 1 |
     * transaction type 1 | amount 7 | n tax categories 1 | n x (category 1 + tax amount 7).
     * Answer (TaxUtil.parseSignInvoiceCardResponse, 577 bytes): card time ms 8 | TIN 20 | buyer id 20 |
     * invoice type 1 | transaction type 1 | amount 7 | counter of this invoice+transaction type 4 |
     * total counter 4 | internal data 256 (RSA, TaxCore key) | signature 256 (SHA256withRSA, card key,
     * over the 321 bytes before it).
     */
    private ResponseAPDU signInvoice(byte[] d) throws Exception {
        if (!pinVerified) {
            return sw(PIN_VERIFICATION_REQUIRED);
        }
        if (d.length < 58 || d.length != 58 + 8 * d[57]) {
            return sw(WRONG_LENGTH);
        }
        Properties state = CardFiles.state();
        long current = Long.parseLong(state.getProperty("currentAmount", "0"));
        if (current >= maxAmount()) {
            return sw(MAX_AMOUNT_EXCEEDED);
        }
        // sales and refunds alike: the amount counts turnover signed since the last audit
        long amount = new BigInteger(1, Arrays.copyOfRange(d, 50, 57)).longValue();
        state.setProperty("currentAmount", String.valueOf(current + amount));
        String typeCounterKey = "counter." + d[48] + "." + d[49];
        int typeCounter = Integer.parseInt(state.getProperty(typeCounterKey, "0")) + 1;
        int totalCounter = Integer.parseInt(state.getProperty("totalCounter", "0")) + 1;
        state.setProperty(typeCounterKey, String.valueOf(typeCounter));
        state.setProperty("totalCounter", String.valueOf(totalCounter));

        long now = System.currentTimeMillis();
        ByteBuffer out = ByteBuffer.allocate(577);
        out.putLong(now).put(d, 8, 20).put(d, 28, 20).put(d[48]).put(d[49]).put(d, 50, 7)
                .putInt(typeCounter).putInt(totalCounter).put(internalData(state, now));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(CardFiles.privateKey("card-key.pk8.pem"));
        signature.update(out.array(), 0, 321);
        out.put(signature.sign());
        CardFiles.saveState(state);
        return ok(out.array());
    }

    // plain: uid 8 | total counter 4 | current amount 7 | max amount 7 | time ms 8, RSA/PKCS#1 with the TaxCore key
    private byte[] internalData(Properties state, long time) throws Exception {
        ByteBuffer plain = ByteBuffer.allocate(34);
        plain.put(uid()).putInt(Integer.parseInt(state.getProperty("totalCounter", "0")))
                .put(amount7(Long.parseLong(state.getProperty("currentAmount", "0"))))
                .put(amount7(maxAmount())).putLong(time);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, CardFiles.publicKey("taxcore-pub.der"));
        return cipher.doFinal(plain.array());
    }

    private ResponseAPDU amountStatus() {
        long current = Long.parseLong(CardFiles.state().getProperty("currentAmount", "0"));
        return ok(ByteBuffer.allocate(14).put(amount7(current)).put(amount7(maxAmount())).array());
    }

    // answer: uid 8 (ASCII) | nonce 16; the nonce stays pending until an end audit uses it
    private ResponseAPDU startAudit() {
        Properties state = CardFiles.state();
        String nonce = state.getProperty("auditNonce");
        if (nonce == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            nonce = HexFormat.of().formatHex(bytes);
            state.setProperty("auditNonce", nonce);
            CardFiles.saveState(state);
        }
        return ok(ByteBuffer.allocate(24).put(uid()).put(HexFormat.of().parseHex(nonce)).array());
    }

    // data: nonce 16 | TaxCore signature 256 over uid || nonce
    private ResponseAPDU endAudit(byte[] d) throws Exception {
        Properties state = CardFiles.state();
        String nonce = state.getProperty("auditNonce");
        if (nonce == null) {
            return sw(AUDIT_NOT_STARTED);
        }
        if (d.length != 16 + 256) {
            return sw(WRONG_LENGTH);
        }
        byte[] pending = HexFormat.of().parseHex(nonce);
        if (!Arrays.equals(pending, Arrays.copyOf(d, 16)) || !taxCoreSigned(pending, Arrays.copyOfRange(d, 16, d.length))) {
            return sw(AUDIT_ID_NOT_VALID);
        }
        state.setProperty("currentAmount", "0");
        state.remove("auditNonce");
        CardFiles.saveState(state);
        return sw(OK);
    }

    // data: uid 8 | TaxCore signature 256 over uid
    private ResponseAPDU directive(byte[] d) throws Exception {
        if (d.length != 8 + 256) {
            return sw(WRONG_LENGTH);
        }
        boolean valid = Arrays.equals(uid(), Arrays.copyOf(d, 8)) && taxCoreSigned(new byte[0], Arrays.copyOfRange(d, 8, d.length));
        return sw(valid ? OK : AUDIT_ID_NOT_VALID);
    }

    // signature by the TaxCore key over uid || suffix
    private boolean taxCoreSigned(byte[] suffix, byte[] sig) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CardFiles.publicKey("taxcore-pub.der"));
        verifier.update(uid());
        verifier.update(suffix);
        return verifier.verify(sig);
    }

    // modulus 256 B unsigned | exponent 3 B
    private byte[] taxCorePublicKey() throws Exception {
        RSAPublicKey key = (RSAPublicKey) CardFiles.publicKey("taxcore-pub.der");
        return ByteBuffer.allocate(259).put(unsigned(key.getModulus(), 256)).put(unsigned(key.getPublicExponent(), 3)).array();
    }

    private static byte[] version(int major, int minor, int patch) {
        return ByteBuffer.allocate(12).putInt(major).putInt(minor).putInt(patch).array();
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    private static byte[] amount7(long value) {
        return unsigned(BigInteger.valueOf(value), 7);
    }

    private static byte[] uid() {
        return CardFiles.settings().getProperty("uid").getBytes(StandardCharsets.US_ASCII);
    }

    private static long maxAmount() {
        return Long.parseLong(CardFiles.settings().getProperty("maxAmount", String.valueOf(DEFAULT_MAX_AMOUNT)));
    }

    private static ResponseAPDU ok(byte[] data) {
        return new ResponseAPDU(ByteBuffer.allocate(data.length + 2).put(data).putShort((short) OK).array());
    }

    private static ResponseAPDU sw(int sw) {
        return new ResponseAPDU(new byte[] {(byte) (sw >> 8), (byte) sw});
    }
}
