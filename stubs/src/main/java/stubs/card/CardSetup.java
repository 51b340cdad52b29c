// Stand-in setup for the tax smart card and the TaxCore server's keys: writes into <dir> the card's RSA key
// and X.509 certificate (the certificate the real card carries), the TaxCore RSA key pair, the TaxCore
// stand-in's TLS key store and the program's trust store, card.properties and a fresh card-state/ with
// reader and card present. Usage: CardSetup <dir> <taxCoreBaseUrl> [uid] [tin] [pin]. Not part of the product.
package stubs.card;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CardSetup {

    // CertificateUtil takes the TIN extension OID from the first extended key usage a.b...W.X.Y.Z:
    // 1.3.6.1.4.1.49952.W.X.6; the API URL is the extension whose OID ends in .5.
    static final String ENVIRONMENT_EKU = "1.3.6.1.4.1.49952.1.1.1.1";
    static final String TIN_OID = "1.3.6.1.4.1.49952.1.1.6";
    static final String API_URL_OID = "1.3.6.1.4.1.49952.1.1.5";
    static final char[] PASSWORD = "changeit".toCharArray();

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CardSetup <dir> <taxCoreBaseUrl> [uid] [tin] [pin]");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        String url = args[1];
        String uid = args.length > 2 ? args[2] : "AB12CD34";
        String tin = args.length > 3 ? args[3] : "101234567";
        String pin = args.length > 4 ? args[4] : "1234";
        if (!uid.matches("[A-Z0-9]{8}") || !pin.matches("[0-9]{4,8}") || tin.length() > 20) {
            throw new IllegalArgumentException("uid: 8 of A-Z0-9, pin: 4-8 digits, tin: up to 20 characters");
        }
        Files.createDirectories(dir);

        KeyPair card = rsa();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.C, "RS")
                .addRDN(BCStyle.ST, "Grad Beograd")
                .addRDN(BCStyle.L, "Beograd")
                .addRDN(BCStyle.STREET, "Knez Mihailova 12")
                .addRDN(BCStyle.O, "Primer Trgovina doo")
                .addRDN(BCStyle.OU, "Prodavnica Centar")
                .addRDN(BCStyle.SERIALNUMBER, uid)
                .addRDN(BCStyle.CN, uid + " Prodavnica Centar")
                .build();
        // self-signed, so the issuer the TaxCore stand-in names in its certificate request is the card itself
        X509v3CertificateBuilder cardCert = builder(subject, card)
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {
                        KeyPurposeId.getInstance(new ASN1ObjectIdentifier(ENVIRONMENT_EKU)), KeyPurposeId.id_kp_clientAuth}))
                .addExtension(new ASN1ObjectIdentifier(TIN_OID), false, tin.getBytes(StandardCharsets.UTF_8))
                .addExtension(new ASN1ObjectIdentifier(API_URL_OID), false, url.getBytes(StandardCharsets.UTF_8));
        X509Certificate cardX509 = sign(cardCert, card.getPrivate());
        writePem(dir.resolve("card-key.pk8.pem"), "PRIVATE KEY", card.getPrivate().getEncoded());
        Files.write(dir.resolve("card-cert.der"), cardX509.getEncoded());
        writePem(dir.resolve("card-cert.pem"), "CERTIFICATE", cardX509.getEncoded());

        KeyPair taxCore = rsa();
        writePem(dir.resolve("taxcore-key.pk8.pem"), "PRIVATE KEY", taxCore.getPrivate().getEncoded());
        Files.write(dir.resolve("taxcore-pub.der"), taxCore.getPublic().getEncoded());

        KeyPair server = rsa();
        X509v3CertificateBuilder serverCert = builder(new X500Name("CN=localhost, O=TaxCore stand-in"), server)
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        X509Certificate serverX509 = sign(serverCert, server.getPrivate());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", server.getPrivate(), PASSWORD, new X509Certificate[] {serverX509});
        store(keyStore, dir.resolve("server.p12"));
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", serverX509);
        store(trustStore, dir.resolve("truststore.p12"));

        Files.writeString(dir.resolve("card.properties"), "# stand-in tax card settings (amounts in 1/10000)\n"
                + "uid=" + uid + "\ntin=" + tin + "\npin=" + pin + "\ntaxCoreUrl=" + url
                + "\nmaxAmount=" + CardApplet.DEFAULT_MAX_AMOUNT + "\n");

        // fresh card: counters 0, PIN tries full, reader plugged and card inserted
        Path state = dir.resolve("card-state");
        Files.createDirectories(state);
        Files.deleteIfExists(state.resolve(CardFiles.STATE));
        Properties initial = new Properties();
        initial.setProperty("pinTriesLeft", String.valueOf(CardApplet.PIN_TRIES));
        initial.setProperty("totalCounter", "0");
        initial.setProperty("currentAmount", "0");
        CardFiles.save(state.resolve(CardFiles.STATE), initial);
        Files.writeString(state.resolve(CardFiles.READER_PRESENT), System.nanoTime() + "\n");
        Files.writeString(state.resolve(CardFiles.CARD_PRESENT), System.nanoTime() + "\n");

        System.out.println("Card " + uid + " (TIN " + tin + ", PIN " + pin + ", TaxCore " + url + ") written to " + dir);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static X509v3CertificateBuilder builder(X500Name subject, KeyPair keyPair) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(subject, new BigInteger(127, RANDOM).add(BigInteger.ONE),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(5 * 365))),
                subject, keyPair.getPublic());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static void writePem(Path file, String type, byte[] der) throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        Files.writeString(file, "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
    }

    private static void store(KeyStore keyStore, Path file) throws Exception {
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
    }
}
