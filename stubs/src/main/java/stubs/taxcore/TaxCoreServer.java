package stubs.taxcore;

// Stand-in for the tax authority's TaxCore API server (it cannot be had here): a small HTTPS
// server on localhost that does the work of every endpoint TaxApiClient calls. Not part of the product.
//
// Usage: java stubs.taxcore.TaxCoreServer <sdcstub.dir> [port=8443] [dataFile=stubs/taxcore-data.json]
// Reads from <sdcstub.dir>: server.p12 (TLS key, password changeit, alias server), card-cert.der
// (the only client certificate accepted), taxcore-key.pk8.pem (decrypts audit packages, signs
// end-of-audit directives). Token lifetime: -Dtaxcore.tokenMinutes (default 480).
// State (tokens, pending commands, verified invoices) lives in memory; stop the process to
// simulate an unreachable server.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TaxCoreServer {

    // TaxCoreCommandType values
    static final int ALL_TAX_RATES = 0, UPDATE_NTP_URL = 1, UPDATE_VERIFICATION_URL = 2, END_PROOF_OF_AUDIT = 5, TAXCORE_CONFIGURATION = 7;
    // AuditDataStatusType values
    static final int SIGNATURE_IS_INVALID = 2, ENCRYPTED_IN_WRONG_WAY = 3, INVOICE_IS_VERIFIED = 4;

    static final String TOKEN_HEADER = "TaxCoreAuthenticationToken";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final PrivateKey taxCoreKey;
    private final long tokenMinutes = Long.getLong("taxcore.tokenMinutes", 480);

    private final Map<String, String> tokenUid = new ConcurrentHashMap<>();
    private final Map<String, Instant> tokenExpiry = new ConcurrentHashMap<>();
    // uid -> commandId -> command, in the order queued; removed when acknowledged
    private final Map<String, Map<String, JsonObject>> pending = new ConcurrentHashMap<>();
    private final Map<String, Boolean> onlineStatus = new ConcurrentHashMap<>();
    private final Set<String> verifiedInvoices = ConcurrentHashMap.newKeySet();

    TaxCoreServer(JsonObject data, PrivateKey taxCoreKey) {
        this.data = data;
        this.taxCoreKey = taxCoreKey;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TaxCoreServer <sdcstub.dir> [port=8443] [dataFile=stubs/taxcore-data.json]");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path dataFile = Path.of(args.length > 2 ? args[2] : "stubs/taxcore-data.json");

        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        TaxCoreServer taxCore = new TaxCoreServer(data, readPkcs8Pem(dir.resolve("taxcore-key.pk8.pem")));

        // Keep idle connections longer than the client's pool (10 min), so the client never reuses
        // one the server has already closed (it does not retry).
        if (System.getProperty("sun.net.httpserver.idleInterval") == null) {
            System.setProperty("sun.net.httpserver.idleInterval", "900");
        }
        SSLContext sslContext = createSslContext(dir);
        // It listens on the loopback address only, so unlike the tax authority's server it can be
        // reached from this machine alone.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                sslParameters.setWantClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext("/", taxCore::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("TaxCore stand-in listening on https://localhost:" + port + " (data " + dataFile + ", pki " + dir + ")");
    }

    static SSLContext createSslContext(Path dir) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            serverStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, password);

        // Client certificates: only the card certificate is trusted.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        // With one trusted certificate only one card can get tokens, where the real service issues
        // them to many cards.
        trustStore.setCertificateEntry("card", readCertificate(dir.resolve("card-cert.der")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        X509TrustManager cardTrust = (X509TrustManager) tmf.getTrustManagers()[0];

        // No certificate authorities are named in the request, so the client offers its card
        // certificate whoever issued it; the check below then accepts only that certificate.
        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                cardTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("server certificates are not checked here");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), new TrustManager[] { trustManager }, null);
        return sslContext;
    }

    static X509Certificate readCertificate(Path file) throws Exception {
        try (InputStream in = new FileInputStream(file.toFile())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static PrivateKey readPkcs8Pem(Path file) throws Exception {
        String base64 = Files.readString(file, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** The card uid: SERIALNUMBER of the client certificate subject. */
    static String uidOf(X509Certificate certificate) {
        RDN[] rdns = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.SERIALNUMBER);
        return rdns.length > 0 ? IETFUtils.valueToString(rdns[0].getFirst().getValue()) : null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            reply = route(exchange, method, path, body);
        } catch (Exception exception) {
            reply = new Reply(500, null, exception.toString());
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
        System.out.println(Instant.now() + " " + method + " " + path + " -> " + reply.code + (reply.note == null ? "" : " " + reply.note.replaceAll("\\s+", " ")));
    }

    static class Reply {
        final int code;
        final String body;
        final String note;

        Reply(int code, String body, String note) {
            this.code = code;
            this.body = body;
            this.note = note;
        }
    }

    private Reply route(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        // Calls the client sends without a token.
        if ("GET".equals(method) && path.equals("/api/v3/environments")) {
            return new Reply(200, gson.toJson(data.get("environments")), null);
        }
        if ("GET".equals(method) && path.equals("/api/v3/tax-rates")) {
            return new Reply(200, gson.toJson(taxRates()), null);
        }
        if ("GET".equals(method) && path.equals("/api/v3/configuration")) {
            return new Reply(200, gson.toJson(data.get("configuration")), null);
        }
        if ("GET".equals(method) && path.equals("/api/v3/sdc/token")) {
            return issueToken(exchange);
        }
        if (!path.startsWith("/api/v3/sdc/")) {
            return new Reply(404, null, null);
        }

        String uid = uidForToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (uid == null) {
            return new Reply(401, null, "no valid token");
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();

        if ("GET".equals(method) && path.equals("/api/v3/sdc/commands")) {
            return new Reply(200, gson.toJson(initializationCommands(uid)), "uid " + uid);
        }
        if ("PUT".equals(method) && path.equals("/api/v3/sdc/status")) {
            onlineStatus.put(uid, parseBoolean(text));
            JsonArray commands = pendingCommands(uid);
            return new Reply(200, gson.toJson(commands), "uid " + uid + " online=" + parseBoolean(text) + " pending=" + commands.size());
        }
        if ("PUT".equals(method) && path.startsWith("/api/v3/sdc/commands/")) {
            String commandId = path.substring("/api/v3/sdc/commands/".length());
            Map<String, JsonObject> commands = commandsOf(uid);
            JsonObject command;
            synchronized (commands) {
                command = commands.remove(commandId);
            }
            if (command == null) {
                return new Reply(404, null, "uid " + uid + " unknown command " + commandId);
            }
            return new Reply(200, null, "uid " + uid + " command " + commandId + " type " + command.get("type") + " success=" + parseBoolean(text));
        }
        if ("POST".equals(method) && path.equals("/api/v3/sdc/audit")) {
            return auditPackage(uid, body);
        }
        if ("POST".equals(method) && path.equals("/api/v3/sdc/audit-proof")) {
            return proofOfAudit(uid, text);
        }
        return new Reply(404, null, null);
    }

    static boolean parseBoolean(String text) {
        return Boolean.parseBoolean(text.replace("\"", ""));
    }

    // ---- token ----

    private Reply issueToken(HttpExchange exchange) {
        X509Certificate clientCertificate;
        try {
            Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            clientCertificate = (X509Certificate) peer[0];
        } catch (Exception exception) {
            return new Reply(401, null, "no client certificate");
        }
        String uid = uidOf(clientCertificate);
        if (uid == null) {
            return new Reply(401, null, "client certificate without SERIALNUMBER");
        }
        String token = UUID.randomUUID().toString();
        OffsetDateTime expiresAt = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(tokenMinutes).withNano(0);
        tokenUid.put(token, uid);
        tokenExpiry.put(token, expiresAt.toInstant());
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("expiresAt", expiresAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        return new Reply(200, gson.toJson(json), "uid " + uid + " expires " + expiresAt);
    }

    private String uidForToken(String token) {
        if (token == null) {
            return null;
        }
        Instant expiry = tokenExpiry.get(token);
        if (expiry == null || Instant.now().isAfter(expiry)) {
            return null;
        }
        return tokenUid.get(token);
    }

    // ---- tax rates and commands ----

    private JsonObject taxRates() {
        JsonArray groups = data.getAsJsonArray("taxRateGroups");
        JsonElement current = null;
        OffsetDateTime currentFrom = null;
        OffsetDateTime now = OffsetDateTime.now();
        for (JsonElement group : groups) {
            OffsetDateTime validFrom = OffsetDateTime.parse(group.getAsJsonObject().get("validFrom").getAsString());
            if (!validFrom.isAfter(now) && (currentFrom == null || validFrom.isAfter(currentFrom))) {
                current = group;
                currentFrom = validFrom;
            }
        }
        JsonObject json = new JsonObject();
        json.add("currentTaxRates", current);
        json.add("allTaxRates", groups);
        return json;
    }

    private Map<String, JsonObject> commandsOf(String uid) {
        return pending.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    private JsonObject queue(String uid, int type, String payload) {
        JsonObject command = new JsonObject();
        command.addProperty("commandId", UUID.randomUUID().toString());
        command.addProperty("type", type);
        command.addProperty("payload", payload);
        command.addProperty("uid", uid);
        Map<String, JsonObject> commands = commandsOf(uid);
        synchronized (commands) {
            commands.put(command.get("commandId").getAsString(), command);
        }
        return command;
    }

    /** Fresh initialisation commands; those of an earlier call not yet acknowledged are replaced. */
    private JsonArray initializationCommands(String uid) {
        Map<String, JsonObject> pendingCommands = commandsOf(uid);
        synchronized (pendingCommands) {
            pendingCommands.values().removeIf(command -> command.get("type").getAsInt() != END_PROOF_OF_AUDIT);
        }
        JsonObject configuration = data.getAsJsonObject("configuration");
        JsonArray commands = new JsonArray();
        commands.add(queue(uid, ALL_TAX_RATES, gson.toJson(data.get("taxRateGroups"))));
        commands.add(queue(uid, TAXCORE_CONFIGURATION, gson.toJson(configuration)));
        commands.add(queue(uid, UPDATE_VERIFICATION_URL, configuration.getAsJsonObject("endpoints").get("root").getAsString()));
        commands.add(queue(uid, UPDATE_NTP_URL, configuration.get("ntpServer").getAsString()));
        return commands;
    }

    private JsonArray pendingCommands(String uid) {
        JsonArray result = new JsonArray();
        Map<String, JsonObject> commands = commandsOf(uid);
        synchronized (commands) {
            commands.values().forEach(result::add);
        }
        return result;
    }

    // ---- audit ----

    /** Decrypts an audit package (key, iv, payload) and checks that the invoice is this card's. */
    private Reply auditPackage(String uid, byte[] body) {
        int status;
        String note;
        try {
            JsonObject auditPackage = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, taxCoreKey);
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(auditPackage.get("key").getAsString()));
            byte[] iv = rsa.doFinal(Base64.getDecoder().decode(auditPackage.get("iv").getAsString()));
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            String invoiceJson = new String(aes.doFinal(Base64.getDecoder().decode(auditPackage.get("payload").getAsString())), StandardCharsets.UTF_8);
            JsonObject result = JsonParser.parseString(invoiceJson).getAsJsonObject().getAsJsonObject("result");
            String invoiceNumber = result.get("invoiceNumber").getAsString();
            String signedBy = result.has("signedBy") ? result.get("signedBy").getAsString() : null;
            // The status rests on the signedBy field and the number prefix alone; the invoice
            // signature is not verified here, though the service's status values include
            // SIGNATURE_IS_INVALID for that check.
            if (uid.equals(signedBy) && invoiceNumber.startsWith(uid + "-")) {
                verifiedInvoices.add(invoiceNumber);
                status = INVOICE_IS_VERIFIED;
                note = "verified " + invoiceNumber + " (" + verifiedInvoices.size() + " verified in total)";
            } else {
                status = SIGNATURE_IS_INVALID;
                note = "invoice " + invoiceNumber + " signed by " + signedBy + ", not by this card";
            }
        } catch (Exception exception) {
            status = ENCRYPTED_IN_WRONG_WAY;
            note = "cannot decrypt/parse: " + exception;
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.add("commands", pendingCommands(uid));
        return new Reply(200, gson.toJson(json), "uid " + uid + " status " + status + " " + note);
    }

    /** auditRequestPayload = uid(8) || nonce(16); queues EndProofOfAudit with nonce || signature(uid || nonce). */
    private Reply proofOfAudit(String uid, String text) throws Exception {
        JsonObject request;
        byte[] payload;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
            payload = Base64.getDecoder().decode(request.get("auditRequestPayload").getAsString());
        } catch (Exception exception) {
            return new Reply(400, null, "uid " + uid + " bad request: " + exception);
        }
        if (payload.length != 24 || !uid.equals(new String(payload, 0, 8, StandardCharsets.US_ASCII))) {
            return new Reply(400, null, "uid " + uid + " audit request payload is not uid(8)||nonce(16)");
        }
        JsonObject command = queue(uid, END_PROOF_OF_AUDIT, Base64.getEncoder().encodeToString(endOfAuditDirective(taxCoreKey, payload)));
        return new Reply(200, null, "uid " + uid + " sum=" + request.get("sum") + " limit=" + request.get("limit")
                + " queued EndProofOfAudit " + command.get("commandId").getAsString());
    }

    /** The EndProofOfAudit payload for an audit request payload uid(8) || nonce(16): nonce || signature(uid || nonce). */
    static byte[] endOfAuditDirective(PrivateKey taxCoreKey, byte[] payload) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(taxCoreKey);
        signature.update(payload);
        byte[] signatureBytes = signature.sign();
        byte[] directive = new byte[16 + signatureBytes.length];
        System.arraycopy(payload, 8, directive, 0, 16);
        System.arraycopy(signatureBytes, 0, directive, 16, signatureBytes.length);
        return directive;
    }
}
