/*
 * Turns a DER-encoded X.509 certificate into a TaxCardCertificate. toTaxCardCertificate parses the
 * bytes and then fills the model from the subject and issuer names, serial number, validity dates,
 * RSA public key and two custom extension values. The API base URL comes from an extension OID
 * ending in ".5", and the taxpayer TIN OID is built from parts of the first extended key usage
 * OID. serialToUID and toUuidString render identifiers as dash-separated hex. All methods are
 * static.
 */
package com.garlator.sdccore.utils;

import com.garlator.sdccore.model.TaxCardCertificate;
import com.garlator.sdccore.model.TaxCardCertificateIssuer;
import com.garlator.sdccore.model.TaxCardCertificateSubject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;


public class CertificateUtil {

	private static final Logger logger = Logger.getLogger(CertificateUtil.class.getName());
	
	private CertificateUtil() { }
	
	public static TaxCardCertificate toTaxCardCertificate(byte[] derFormatBytes) throws CertificateException {						
		
		X509Certificate x509Cert = parseCertificateFromDER(derFormatBytes);
				
		TaxCardCertificate taxCardCertificate = new TaxCardCertificate();
		taxCardCertificate.setX509Certificate(x509Cert);
		taxCardCertificate.setSubject(parseCertificateSubject(x509Cert));
		taxCardCertificate.setIssuer(parseCertificateIssuer(x509Cert));
		
		taxCardCertificate.setSerialNumber(serialToUID(x509Cert.getSerialNumber()));
		taxCardCertificate.setAlgorithm(x509Cert.getSigAlgName());
		taxCardCertificate.setVersion(String.valueOf(x509Cert.getVersion()));
		taxCardCertificate.setValidFrom(DateTimeUtil.dateToLocalDateTime(x509Cert.getNotBefore()));
		taxCardCertificate.setValidTo(DateTimeUtil.dateToLocalDateTime(x509Cert.getNotAfter()));
		// The cast throws ClassCastException when the certificate carries a non-RSA key.
		taxCardCertificate.setRsaPublicKey((RSAPublicKey) x509Cert.getPublicKey());
		
		Set<String> allOids = x509Cert.getCriticalExtensionOIDs();
		// The critical OID set is extended in place with the non-critical ones, so both kinds are
		// searched together.
		allOids.addAll(x509Cert.getNonCriticalExtensionOIDs());
		
		// If several OIDs end in ".5", the set's iteration order decides which one is used. If
		// none matches, the OID is null.
		String apiUrlOid = allOids.stream().filter(oid -> oid.endsWith(".5")).findFirst().orElse(null);
		String taxApiServerBaseUrl = getExtensionValueByOID(x509Cert, apiUrlOid);
		taxCardCertificate.setTaxApiServerBaseUrl(taxApiServerBaseUrl);
		
		// The first extended key usage OID needs at least four dot-separated parts. Its
		// fourth-last and third-last parts become two middle components, so
		// "1.3.6.1.4.1.49952.1.2.3.4" yields "1.3.6.1.4.1.49952.1.2.6".
		String environmentOid = x509Cert.getExtendedKeyUsage().get(0);		
		String[] fields = environmentOid.split("\\.");
		String taxpayerTinOid = String.format("1.3.6.1.4.1.49952.%s.%s.6", 
				fields[fields.length - 4],  
				fields[fields.length - 3]);
		String taxpayerTin = getExtensionValueByOID(x509Cert, taxpayerTinOid);
		taxCardCertificate.setTaxpayerTin(taxpayerTin);
		
		return taxCardCertificate;
	}
	
	
	public static X509Certificate parseCertificateFromDER(byte[] derFormatBytes) throws CertificateException {
		InputStream in = new ByteArrayInputStream(derFormatBytes);
		// Reads one certificate from the bytes; malformed input throws CertificateException.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate)cf.generateCertificate(in);
	}
	
	public static TaxCardCertificateSubject parseCertificateSubject(X509Certificate x509Cert) throws CertificateEncodingException {
		TaxCardCertificateSubject subject = new TaxCardCertificateSubject();
		X500Name x500name = new JcaX509CertificateHolder(x509Cert).getSubject();

		subject.setCn(getASN1ObjectValue(x500name, BCStyle.CN));
		subject.setSerialNumber(getASN1ObjectValue(x500name, BCStyle.SERIALNUMBER));
		subject.setOu(getASN1ObjectValue(x500name, BCStyle.OU));
		subject.setO(getASN1ObjectValue(x500name, BCStyle.O));
		subject.setStreet(getASN1ObjectValue(x500name, BCStyle.STREET));
		subject.setL(getASN1ObjectValue(x500name, BCStyle.L));
		subject.setSt(getASN1ObjectValue(x500name, BCStyle.ST));
		subject.setC(getASN1ObjectValue(x500name, BCStyle.C));

		return subject;
	}

	public static TaxCardCertificateIssuer parseCertificateIssuer(X509Certificate x509Cert) throws CertificateEncodingException {
		TaxCardCertificateIssuer issuer = new TaxCardCertificateIssuer();
		X500Name x500name = new JcaX509CertificateHolder(x509Cert).getIssuer();

		issuer.setCn(getASN1ObjectValue(x500name, BCStyle.CN));
		issuer.setO(getASN1ObjectValue(x500name, BCStyle.O));
		issuer.setC(getASN1ObjectValue(x500name, BCStyle.C));
	
		return issuer;
	}
	
	public static String getExtensionValueByOID(X509Certificate x509Cert, String oid) {
		// getExtensionValue returns the DER OCTET STRING that wraps the extension, or null if the
		// certificate lacks it. The wrapper is removed and the inner bytes are decoded as UTF-8 as
		// they stand.
		return new String(ASN1OctetString.getInstance(x509Cert.getExtensionValue(oid)).getOctets(), StandardCharsets.UTF_8);
	}
	
	public static String getASN1ObjectValue(X500Name x500name, ASN1ObjectIdentifier asn1ObjectIdentifier) {
		RDN[] rdns = x500name.getRDNs(asn1ObjectIdentifier);
		// Only the first RDN of the requested type and its first attribute are used. An absent
		// type returns null.
		if (rdns.length > 0) {
			RDN rdn = rdns[0];
			if (rdn != null) {
				// valueToString renders the attribute value as text, escaping special characters.
				// unescapeJava then resolves backslash escape sequences in that text.
				return StringEscapeUtils.unescapeJava(IETFUtils.valueToString(rdn.getFirst().getValue()));				
			}
		}
		return null;
	}
	
	public static String toUuidString(byte[] bytes) {
		try {
		    // Arrays shorter than 16 bytes get leading zeros, so {0x01} gives
		    // "00000000-0000-0000-0000-000000000001". More than 16 bytes overflow the buffer; the
		    // exception is printed and null is returned.
		    ByteBuffer bb = ByteBuffer.allocate(16);
		    int zeroesToAdd = 16 - bytes.length;
		    while (zeroesToAdd > 0) {
		    	bb.put((byte)0);
		    	zeroesToAdd--;
		    }	    
		    bb.put(bytes);
		    // The position is reset to the start so that the two big-endian reads cover all 16
		    // bytes.
		    bb.position(0);		    
		    long high = bb.getLong();
		    long low = bb.getLong();
		    UUID uuid = new UUID(high, low);		    
		    return uuid.toString();		    
		    
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}				
	}

	public static String serialToUID(BigInteger serial) {
		String hex = serial.toString(16);
		StringBuilder builder = new StringBuilder(hex.length() * 2);
		// Padding to an even length keeps every two-character chunk a whole byte: serial 0x1ab
		// becomes "01ab".
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}

		int index = 0;
		while (index < hex.length()) {
			builder.append(hex.substring(index, index+2));
			index += 2;
			// A dash follows every 8 hex characters (4 bytes), except at the end and where the
			// count is a multiple of 64. Hex "0102030405060708090a" becomes
			// "01020304-05060708-090a".
			if (index == hex.length() || index % 64 == 0 || index % 8 != 0) {
				continue;
			}
			builder.append("-");
		}
		return builder.toString();
	}
}
