/*
 * Checks an invoice request and reports every problem found, not just the first, as property
 * errors in a ModelError. Each error is keyed by a path such as "payment[0].amount" or
 * "items[2].labels[1]" and carries one ApiErrCode. The three static checks are independent of each
 * other: header fields and payments, then items and tax labels against a tax rate group, then the
 * computed invoice total. Each check builds and returns its own ModelError, so nothing is shared
 * between calls except the two constant limits.
 */
package com.garlator.sdccore.utils;

import com.garlator.sdccore.api.model.ApiErrCode;
import com.garlator.sdccore.api.model.ModelError;
import com.garlator.sdccore.api.model.PropertyError;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.api.model.invoice.InvoiceItem;
import com.garlator.sdccore.api.model.invoice.InvoicePayment;
import com.garlator.sdccore.api.model.invoice.InvoiceRequest;
import com.garlator.sdccore.api.model.invoice.InvoiceTransactionType;
import com.garlator.sdccore.api.model.invoice.InvoiceType;
import com.garlator.sdccore.model.invoice.CalculatedInvoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation util
 *
 */
public class ValidationUtil {
	
	/**
	 * Inclusive upper bound for a single item's totalAmount: the check uses compareTo > 0, so a
	 * value exactly equal to this passes and anything larger is out of range.
	 */
	public static final BigDecimal MAX_INVOICE_ITEM_TOTAL_AMOUNT = new BigDecimal("7205759403792.7935");
	/**
	 * Same limit as the item bound, applied to the whole calculated invoice amount in
	 * validateCalculatedInvoice rather than to any single item.
	 */
	public static final BigDecimal MAX_INVOICE_TOTAL_AMOUNT = new BigDecimal("7205759403792.7935");
	
	
	/**
	 * Walks the header fields in a fixed order and appends an error for each rule broken. A
	 * missing invoiceType or transactionType is reported as InvalidFieldValue, not
	 * FieldValueMissing. One case, an empty buyerId, stops the checks early, so the result may not
	 * list every fault.
	 */
	public static ModelError validateInvoiceRequest(InvoiceRequest invoiceRequest, String taxCardUid) {
		ModelError modelError = new ModelError();

		if (invoiceRequest.getInvoiceType() == null) {
			modelError.addPropertyError(new PropertyError("invoiceType",
					Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
		}
		
		if (invoiceRequest.getTransactionType() == null) {
			modelError.addPropertyError(new PropertyError("transactionType",
					Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
		}
		
		// A null or empty payment list gives one "payment" error, and no per-entry checks run.
		// Otherwise each entry is checked, and its position appears in the error path.
		List<InvoicePayment> payments = invoiceRequest.getPayment();
		if (payments == null || payments.isEmpty()) {
			modelError.addPropertyError(new PropertyError("payment",
					Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
		} else {
			int index = 0;
			for (InvoicePayment invoicePayment : payments) {
				if (invoicePayment.getPaymentType() == null) {
					modelError.addPropertyError(new PropertyError(
							String.format("payment[%d].paymentType", index),
							Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
				}

				// A null amount is missing and a negative amount is out of range. Zero passes,
				// because only signum() < 0 is rejected.
				if (invoicePayment.getAmount() == null) {
					modelError.addPropertyError(new PropertyError(
							String.format("payment[%d].amount", index),
							Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
				} else if (invoicePayment.getAmount().signum() < 0) {
					modelError.addPropertyError(new PropertyError(
							String.format("payment[%d].amount", index),
							Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
				}

				index++;
			}
		}
		
		// Refund transactions and Copy invoices both need a referent number and date. The rule
		// runs only when both types are non-null, so a missing type does not also produce referent
		// errors.
		if (invoiceRequest.getTransactionType() != null && invoiceRequest.getInvoiceType() != null && 
				(InvoiceTransactionType.Refund.equals(invoiceRequest.getTransactionType())
						|| InvoiceType.Copy.equals(invoiceRequest.getInvoiceType()))) {
			String refDocNumber = invoiceRequest.getReferentDocumentNumber();
			if (StringUtils.isBlank(refDocNumber)) {
				modelError.addPropertyError(new PropertyError("referentDocumentNumber",
						Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
			}
			
			if (StringUtils.isBlank(invoiceRequest.getReferentDocumentDT())) {
				modelError.addPropertyError(new PropertyError("referentDocumentDT",
						Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
			}
		}
		
		if (invoiceRequest.getInvoiceType() != null && InvoiceType.Proforma.equals(invoiceRequest.getInvoiceType())) {
		}

		// This format rule applies to any non-blank referent number, whatever the invoice type.
		// Over 50 characters gives FieldValueOutOfRange and skips the format check. Otherwise the
		// number needs three dash-separated parts: two of exactly 8 characters, then one that
		// StringUtil.isNumeric accepts. For example, "AB-CD-1" fails on the part lengths.
		// "ABCDEFGH-IJKLMNOP-" also fails, because String.split drops the trailing empty part and
		// leaves only 2 fields.
		if (StringUtils.isNotBlank(invoiceRequest.getReferentDocumentNumber())) {
			String refDocNumber = invoiceRequest.getReferentDocumentNumber();
			if (refDocNumber.length() > 50) {
				modelError.addPropertyError(new PropertyError("referentDocumentNumber",
						Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
			} else {
				String[] fields = refDocNumber.split("-");
				if (fields.length != 3 || fields[0].length() != 8 || fields[1].length() != 8 || !StringUtil.isNumeric(fields[2])) {
					modelError.addPropertyError(new PropertyError("referentDocumentNumber",
						Collections.singletonList(ApiErrCode.InvalidDataFormat.getCode())));
				}
			}
		}
		
		// A date string is accepted if it parses as either a local or a zoned date-time. It is
		// rejected only when both DateTimeUtil checks fail.
		if (StringUtils.isNotBlank(invoiceRequest.getReferentDocumentDT())) {
			if (!DateTimeUtil.isValidLocalDateTime(invoiceRequest.getReferentDocumentDT())
					&& !DateTimeUtil.isValidZonedDateTime(invoiceRequest.getReferentDocumentDT())) {
				modelError.addPropertyError(new PropertyError("referentDocumentDT",
						Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
			}
		}
		
		if (StringUtils.isNotBlank(invoiceRequest.getDateAndTimeOfIssue())) {
			if (!DateTimeUtil.isValidLocalDateTime(invoiceRequest.getDateAndTimeOfIssue())
					&& !DateTimeUtil.isValidZonedDateTime(invoiceRequest.getDateAndTimeOfIssue())) {
				modelError.addPropertyError(new PropertyError("dateAndTimeOfIssue",
						Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
			}
		}
		
		// A blank or null cashier passes. Only a length over 50 is an error.
		if (StringUtils.isNotBlank(invoiceRequest.getCashier())) {
			if (invoiceRequest.getCashier().length() > 50) {
				modelError.addPropertyError(new PropertyError("cashier",
						Collections.singletonList(ApiErrCode.InvalidFieldValueLength.getCode())));
			}
		}

		// Three outcomes: longer than 50 gives FieldValueTooLong, and the exact empty string ""
		// gives FieldValueMissing. A null or whitespace-only value passes this block, because it
		// is neither non-blank nor empty.
		if (StringUtils.isNotBlank(invoiceRequest.getBuyerCostCenterId())) {
			if (invoiceRequest.getBuyerCostCenterId().length() > 50) {
				modelError.addPropertyError(new PropertyError("buyerCostCenterId",
						Collections.singletonList(ApiErrCode.FieldValueTooLong.getCode())));
			}
		} else if (invoiceRequest.getBuyerCostCenterId() != null && invoiceRequest.getBuyerCostCenterId().isEmpty()) {
			modelError.addPropertyError(new PropertyError("buyerCostCenterId",
					Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
		}
		
		// A buyerId over 20 characters is a length error. An exact empty string is
		// InvalidFieldValue and triggers the early return below.
		if (StringUtils.isNotBlank(invoiceRequest.getBuyerId())) {
			if (invoiceRequest.getBuyerId().length() > 20) {
				modelError.addPropertyError(new PropertyError("buyerId",
						Collections.singletonList(ApiErrCode.InvalidFieldValueLength.getCode())));
			}
		} else if (invoiceRequest.getBuyerId() != null && invoiceRequest.getBuyerId().isEmpty()) {
			modelError.addPropertyError(new PropertyError("buyerId",
					Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
			
			// Returning here skips the cost-center pairing, invoiceNumber and options checks.
			// Errors already collected are kept.
			return modelError;
		}

		// A cost center is only valid together with a buyer. Because an empty buyerId has already
		// returned, the buyerId reaching here is null or whitespace-only.
		if (StringUtils.isNotBlank(invoiceRequest.getBuyerCostCenterId())
				&& StringUtils.isBlank(invoiceRequest.getBuyerId())) {
			modelError.addPropertyError(new PropertyError("buyerId",
					Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
		}
		
		// Same pattern as buyerId, but the limit is 60 characters: too long gives
		// InvalidFieldValueLength, and an exact empty string gives InvalidFieldValue.
		if (StringUtils.isNotBlank(invoiceRequest.getInvoiceNumber())) {
			if (invoiceRequest.getInvoiceNumber().length() > 60) {
				modelError.addPropertyError(new PropertyError("invoiceNumber",
						Collections.singletonList(ApiErrCode.InvalidFieldValueLength.getCode())));
			}
		} else if (invoiceRequest.getInvoiceNumber() != null && invoiceRequest.getInvoiceNumber().isEmpty()) {
			modelError.addPropertyError(new PropertyError("invoiceNumber",
					Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
		}
		
		// Every option value must be a numeric string that parses to 0 or 1. For example, "1"
		// passes, while "2", "yes" or null each add an error at "options.<key>".
		Map<String, String> options = invoiceRequest.getOptions();
		List<Integer> supportedValues = Arrays.asList(0, 1);
		if (options != null && !options.isEmpty()) {
			Set<String> optionsKeySet = options.keySet();
			for (String optionKey : optionsKeySet) {
				String optionValue = options.get(optionKey);
				if (optionValue == null || !StringUtil.isNumeric(optionValue)
								|| !supportedValues.contains(Integer.parseInt(optionValue))) {
					modelError.addPropertyError(new PropertyError("options." + optionKey,
							Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
				}
			}
		}
		
		return modelError;
	}

	/**
	 * Checks the items only when a tax rate group was found. A null group gives a single
	 * referentDocumentDT error and no item checks at all. Each item field runs its own chain of
	 * rules, and only the first broken rule in a chain is reported for that field.
	 */
	public static ModelError validateInvoiceRequestItemsAndTaxRates(InvoiceRequest invoiceRequest, TaxRateGroup taxRateGroup) {
		ModelError modelError = new ModelError();
		
		if (taxRateGroup != null) {
			List<InvoiceItem> items = invoiceRequest.getItems();
			// A null or empty item list gives one "items" error, and no per-item paths are
			// produced.
			if (items == null || items.isEmpty()) {
				modelError.addPropertyError(new PropertyError("items", Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
			} else {
				int index = 0;
				for (InvoiceItem invoiceItem : items) {
					// A blank name is missing. A name over 2048 characters is a length error.
					if (StringUtils.isBlank(invoiceItem.getName())) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].name", index),
								Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
					} else if (invoiceItem.getName().length() > 2048) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].name", index),
								Collections.singletonList(ApiErrCode.InvalidFieldValueLength.getCode())));
					}
					
					// validate item unit price
					if (invoiceItem.getUnitPrice() == null) {
						// When the parsed price is null, the raw text decides the code. Blank text
						// means nothing was sent (FieldValueMissing). Non-blank text was sent but
						// produced no number (InvalidFieldValue).
						if (StringUtils.isBlank(invoiceItem.getUnitPriceStr())) {
							modelError.addPropertyError(new PropertyError(String.format("items[%d].unitPrice", index),
									Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
						} else {
							modelError.addPropertyError(new PropertyError(String.format("items[%d].unitPrice", index),
									Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
						}
					} else if (invoiceItem.getUnitPrice().signum() < 0) {
						// The out-of-range checks run in order: negative, then more than two
						// decimal places per NumberUtil, then above 999999999999.99. For example,
						// a negative price with three decimals stops at the sign check and yields
						// a single error.
						modelError.addPropertyError(new PropertyError(String.format("items[%d].unitPrice", index),
								Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (!NumberUtil.has2DecimalPlaces(invoiceItem.getUnitPrice())) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].unitPrice", index),
										Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (invoiceItem.getUnitPrice().compareTo(new BigDecimal("999999999999.99")) > 0) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].unitPrice", index),
								Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					}

					// validate item quantity
					if (invoiceItem.getQuantity() == null) {
						// Same raw-text rule as unit price: blank text is FieldValueMissing,
						// otherwise InvalidFieldValue.
						if (StringUtils.isBlank(invoiceItem.getQuantityStr())) {
							modelError.addPropertyError(new PropertyError(String.format("items[%d].quantity", index),
									Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
						} else {
							modelError.addPropertyError(new PropertyError(String.format("items[%d].quantity", index),
									Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
						}
					} else if (invoiceItem.getQuantity().signum() <= 0) {
						// Unlike price, zero is rejected too, since signum() <= 0 covers both zero
						// and negative values.
						modelError.addPropertyError(new PropertyError(String.format("items[%d].quantity", index),
								Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (!NumberUtil.has3DecimalPlaces(invoiceItem.getQuantity())) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].quantity", index),
										Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (invoiceItem.getQuantity().compareTo(new BigDecimal("99999999999.999")) > 0) {
						// The quantity cap is 99999999999.999. It is reached only after the
						// three-decimal check has passed.
						modelError.addPropertyError(new PropertyError(String.format("items[%d].quantity", index),
										Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					}
					
					// validate total amount
					if (invoiceItem.getTotalAmount() == null) {
						// totalAmount has no raw-text fallback, so null is always reported as
						// missing.
						modelError.addPropertyError(new PropertyError(String.format("items[%d].totalAmount", index),
								Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
					} else if (invoiceItem.getTotalAmount().signum() < 0) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].totalAmount", index),
								Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (!NumberUtil.has2DecimalPlaces(invoiceItem.getTotalAmount())) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].totalAmount", index),
										Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					} else if (invoiceItem.getTotalAmount().compareTo(MAX_INVOICE_ITEM_TOTAL_AMOUNT) > 0) {
						// The item total is only range-checked here. It is not compared against
						// unitPrice times quantity.
						modelError.addPropertyError(new PropertyError(String.format("items[%d].totalAmount", index),
								Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
					}

					// Each item needs at least one label. Every label must be non-blank, exactly
					// one character long, and resolvable by TaxUtil within the given tax rate
					// group.
					List<String> itemLabels = invoiceItem.getLabels();
					if (itemLabels == null || itemLabels.isEmpty()) {
						modelError.addPropertyError(new PropertyError(String.format("items[%d].labels", index),
								Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
					} else {
						int labelIndex = 0;
						for (String label : itemLabels) {
							if (StringUtils.isBlank(label)) {
								modelError.addPropertyError(new PropertyError(String.format("items[%d].labels[%d]", index, labelIndex),
										Collections.singletonList(ApiErrCode.FieldValueMissing.getCode())));
							} else if (label.length() != 1) {
								modelError.addPropertyError(new PropertyError(String.format("items[%d].labels[%d]", index, labelIndex),
										Collections.singletonList(ApiErrCode.InvalidFieldValue.getCode())));
							} else if (TaxUtil.getTaxRateByLabel(label, taxRateGroup) == null) {
								// A well-formed label that matches no rate in the group gets
								// InvalidTaxLabels rather than InvalidFieldValue.
								modelError.addPropertyError(new PropertyError(String.format("items[%d].labels[%d]", index, labelIndex),
										Collections.singletonList(ApiErrCode.InvalidTaxLabels.getCode())));
							}
							labelIndex++;
						}
					}
					
					// GTIN is optional. When present, an empty string (length 0) or more than 14
					// characters fails, and its content is not otherwise checked.
					if (invoiceItem.getGtin() != null) {
						if (invoiceItem.getGtin().length() < 1 || invoiceItem.getGtin().length() > 14) {
							modelError.addPropertyError(new PropertyError(String.format("items[%d].gtin", index),
								Collections.singletonList(ApiErrCode.InvalidFieldValueLength.getCode())));
						}
					}
					
					// Incremented once per item, so error paths match the item's position in the
					// request list.
					index++;
				}
			}
		} else {
			// no tax rate group applies to the referent date
			modelError.addPropertyError(new PropertyError("referentDocumentDT",
					Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
		}

		return modelError;
	}

	
	/**
	 * Checks only the calculated invoice amount against MAX_INVOICE_TOTAL_AMOUNT. The amount must
	 * be non-null, because compareTo is called on it directly.
	 */
	public static ModelError validateCalculatedInvoice(CalculatedInvoice calculatedInvoice) {
		ModelError modelError = new ModelError();
		// The error path is "invoice.totalAmount" even though the value comes from
		// getInvoiceAmount.
		if (calculatedInvoice.getInvoiceAmount().compareTo(MAX_INVOICE_TOTAL_AMOUNT) > 0) {
			modelError.addPropertyError(new PropertyError("invoice.totalAmount",
					Collections.singletonList(ApiErrCode.FieldValueOutOfRange.getCode())));
		}
		
		return modelError;
	}
}
