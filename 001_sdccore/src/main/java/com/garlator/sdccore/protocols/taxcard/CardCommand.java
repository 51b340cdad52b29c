/*
 * Singleton that turns each tax-card operation into a hex-encoded command APDU and sends it
 * through CardReader, wrapping the status word and data in a CardResponse. Fixed commands are hex
 * literals, while PIN, invoice, directive and end-audit commands wrap caller bytes with CLA 0x88
 * and the instruction byte of that operation. Several export and status methods also parse a
 * successful reply into the shared AppState, and they do so only when the op code is OK and
 * appState is non-null. Every call funnels through one synchronized sender, so commands from
 * different threads reach the card one at a time.
 */
package com.garlator.sdccore.protocols.taxcard;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.utils.ApduUtil;
import com.garlator.sdccore.utils.CertificateUtil;
import com.garlator.sdccore.utils.CryptoUtil;
import com.garlator.sdccore.utils.StringUtil;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CardCommand {
	private static final Logger logger = LogManager.getLogger(CardCommand.class);
	private static final CardCommand INSTANCE = new CardCommand();

	private CardCommand() {
	}

	public static CardCommand getInstance() {
		return INSTANCE;
	}

	public CardResponse selectApplet() {
		return sendCardCommand("00A4040010A000000748464A492D546178436F726500");
	}

	public CardResponse getCardSecureElementVersion(AppState appState) {
		CardResponse cardResponse = sendCardCommand("8809040000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
			appState.setCardApiVersion(ApduUtil.parseApiVersion(cardResponse.getData()));
		}
		return cardResponse;
	}

	public CardResponse forwardCardSecureElementDirective(byte[] directive) {
		// Case 3 APDU (CLA 0x88, INS 0x40, P1 0x04, P2 0x00): the directive bytes become the data
		// field and the Lc byte is derived from their length.
		CommandAPDU commandAPDU = new CommandAPDU(0x88, 0x40, 0x04, 0x00, directive);
		String command = Hex.encodeHexString(commandAPDU.getBytes());
		return sendCardCommand(command);
	}

	@Deprecated
	public CardResponse getCardAuditVersion(AppState appState) {
		CardResponse cardResponse = sendCardCommand("880A040000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
			appState.setCardAuditVersion(ApduUtil.parseApiVersion(cardResponse.getData()));
		}
		return cardResponse;
	}

	public CardResponse exportCertificate(AppState appState) throws CertificateException {
		CardResponse cardResponse = sendCardCommand("88040400000000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
			TaxCardCertificate taxCardCertificate = CertificateUtil.toTaxCardCertificate(cardResponse.getData());
			appState.setTaxCardCertificate(taxCardCertificate);
		}
		return cardResponse;
	}

	public CardResponse exportTaxCorePublicKey(AppState appState) throws Exception {
		CardResponse cardResponse = sendCardCommand("88070400000000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
			// The reply is read as a 256-byte big-endian modulus followed by a 3-byte exponent.
			// Both are converted to hex and parsed with radix 16, so each is treated as a positive
			// unsigned number whatever its top bit is.
			byte[] modulusBytes = ApduUtil.copyOfRange(cardResponse.getData(), 0, 256);
			byte[] exponentBytes = ApduUtil.copyOfRange(cardResponse.getData(), 256, 259);
			RSAPublicKey publicKey = (RSAPublicKey) CryptoUtil.parseRsaPublicKey(new BigInteger(Hex.encodeHexString(modulusBytes),16),
					new BigInteger(Hex.encodeHexString(exponentBytes),16));
			appState.setAuditPublicKey(publicKey);
		}
		return cardResponse;
	}

	public CardResponse exportInternalData(AppState appState) {
		CardResponse cardResponse = sendCardCommand("88120400000000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
		}
		return cardResponse;
	}

	public CardResponse startAudit() {
		logger.info("Start audit APDU command");
		return sendCardCommand("88210400000000");
	}

	public CardResponse endAudit(final byte[] endAuditApdu) {
		logger.info("End audit APDU command");
		CommandAPDU commandAPDU = new CommandAPDU(0x88, 0x20, 0x04, 0x00, endAuditApdu);
		final String commandHex = Hex.encodeHexString(commandAPDU.getBytes());
		logger.info("End audit APDU command: {}", commandHex);
		return sendCardCommand(commandHex);
	}

	public CardResponse getCardAmountStatus(AppState appState) {
		CardResponse cardResponse = sendCardCommand("8814040000");
		if (CardOpCode.OK == cardResponse.opCode && appState != null) {
			// Two 7-byte big-endian fields are read back to back: the current amount from offsets
			// 0 to 6 and the maximum from offsets 7 to 13.
			long currentAmountLong = ApduUtil.bytesBEToLong(ApduUtil.copyOfRange(cardResponse.getData(), 0, 7), true);
			long maxAmountLong = ApduUtil.bytesBEToLong(ApduUtil.copyOfRange(cardResponse.getData(), 7, 14), true);

			// The ratio is computed in double arithmetic. For example, current 750 and max 1000
			// give 0.75, so the percent is 75, the 75-percent flag is true and no audit is
			// required. A max of 0 gives Infinity, which marks the audit as required and casts to
			// Integer.MAX_VALUE, or NaN when both amounts are 0, which casts to 0 and leaves both
			// flags false.
			double ratio =  (double)currentAmountLong / maxAmountLong;
			boolean isAuditRequired = ratio >= 1.0;
			int cardAmountPercents = (int) (ratio * 100.0);
			appState.setCardAmountPercents(cardAmountPercents);
			appState.setCardAmountPercentsMoreThen75(cardAmountPercents >= 75);
			appState.setAuditRequired(isAuditRequired);

			appState.setCardCurrentAmount(currentAmountLong);
			appState.setCardMaxAmount(maxAmountLong);
		}
		return cardResponse;
	}

	public CardResponse verifyPin(String cardPinCode) {
		// Check PIN
		if (!StringUtil.isNumeric(cardPinCode)) {
			return new CardResponse(CardOpCode.WrongPinSize, null);
		}
		byte[] pinCodeBytes = ApduUtil.getApduPin(cardPinCode);
		CommandAPDU commandAPDU = new CommandAPDU(0x88, 0x11, 0x04, 0x00, pinCodeBytes);
		String command = Hex.encodeHexString(commandAPDU.getBytes());
		return sendCardCommand(command);
	}

	public CardResponse signInvoice(byte[] invoiceRequestApdu) {
		CommandAPDU commandAPDU = new CommandAPDU(0x88, 0x13, 0x04, 0x00, invoiceRequestApdu);
		String command = Hex.encodeHexString(commandAPDU.getBytes());
		return sendCardCommand(command);
	}

	/////////////////////////// HELPERS /////////////////////////////////

	private synchronized CardResponse sendCardCommand(String commandHex) {
		CardResponse cardResponse = null;
		if (CardReader.getInstance().isCardPresent()) {
			ResponseAPDU responseAPDU = CardReader.getInstance().sendCommand(commandHex);
			if (responseAPDU != null) {
				cardResponse = new CardResponse(CardOpCode.getByCode(responseAPDU.getSW()), responseAPDU.getData());
			} else {
				cardResponse = new CardResponse(CardOpCode.NoReply, null);
			}
		} else {
			cardResponse = new CardResponse(CardOpCode.CardNotPresent, null);
		}
		// If results is not OK do logging - call debug method
		if (CardOpCode.OK != cardResponse.opCode) {
			debug(cardResponse);
		}
		return cardResponse;
	}

	/**
	 * Logs the op code name, the data length and the hex data; when there is no data, the length
	 * and data print as empty strings.
	 */
	private static void debug(CardResponse cardResponse) {
		logger.error("APDU response -> Op Code: {}, len: {}, data: {}\n",
				cardResponse.getOpCode().name(),
				cardResponse.getData() != null ? String.valueOf(cardResponse.getData().length) : "",
				cardResponse.getData() != null ? Hex.encodeHexString(cardResponse.getData()) : "");
	}
}
