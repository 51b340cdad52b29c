/*
 * Client for the tax API over HTTPS. It keeps two OkHttp clients: a mutual-TLS one keyed by the
 * PKCS11 card keystore, used only to fetch the API token, and a server-authenticated one used for
 * every other call, which sends that token as a header. Every request goes through
 * getTaxApiResponse, which turns transport failures into an empty ApiResponse and keeps the shared
 * AppState internet flag up to date. Server-issued commands, whether fetched, returned by a status
 * ping or included in an audit result, all pass through executeTaxCoreCommands, which applies them
 * to AppState, config files or the card and can report each outcome back. The matching initialize
 * method must run before any request, because it sets the base URL and builds the client that
 * request uses.
 */
package com.garlator.sdccore.protocols.taxapi;

import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.api.model.AuditDataStatus;
import com.garlator.sdccore.api.model.AuditDataStatusType;
import com.garlator.sdccore.api.model.TaxCoreApiToken;
import com.garlator.sdccore.api.model.TaxCoreCommand;
import com.garlator.sdccore.api.model.TaxCoreCommandResponse;
import com.garlator.sdccore.api.model.TaxCoreCommandType;
import com.garlator.sdccore.api.model.TaxCoreConfiguration;
import com.garlator.sdccore.api.model.TaxRateGroup;
import com.garlator.sdccore.protocols.taxapi.model.ApiResponse;
import com.garlator.sdccore.protocols.taxapi.model.ProofOfAuditRequest;
import com.garlator.sdccore.protocols.taxapi.model.SubmitAuditPackageResponse;
import com.garlator.sdccore.protocols.taxapi.model.TaxRates;
import com.garlator.sdccore.protocols.taxcard.CardCommand;
import com.garlator.sdccore.protocols.taxcard.CardOpCode;
import com.garlator.sdccore.protocols.taxcard.CardResponse;
import com.garlator.sdccore.ui.StatusTabPanel;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide singleton; the URL and both HTTP clients are mutable instance state shared by every
 * caller of getInstance.
 */
public class TaxApiClient {

	private static final Logger logger = LogManager.getLogger(TaxApiClient.class);

	/**
	 * Created eagerly at class load; the private constructor leaves every field null until an
	 * initialize method runs.
	 */
	private static TaxApiClient instance = new TaxApiClient();

	/**
	 * Set by both initialize methods from the tax card certificate, and by setTaxApiBaseUrl; every
	 * endpoint URL is this value with a fixed path appended.
	 */
	private String taxApiBaseUrl;
	/**
	 * Mutual-TLS client built by initializeCardProtectedSsl; only getTaxCoreApiToken uses it.
	 */
	private OkHttpClient cardProtectedClient;
	/**
	 * Server-authenticated client built by initializeSsl; every request other than the token fetch
	 * goes through it.
	 */
	private OkHttpClient client;

	/**
	 * Created and started by startOnlineNotifier; stop dereferences it, so it must exist by then.
	 */
	OnlineStatusNotifier onlineStatusNotifier;

	private TaxApiClient() {
	}

	public static TaxApiClient getInstance() {
		return instance;
	}

	/**
	 * OkHttp pools taking (max idle connections, keep-alive, unit): the card client keeps at most
	 * 2 idle sockets and the general client 4, each for up to 10 minutes. Both pools are static,
	 * so every client these methods rebuild reuses the same pool.
	 */
	private static final ConnectionPool cardProtectedConnectionPool = new ConnectionPool(2, 10, TimeUnit.MINUTES);
	private static final ConnectionPool globalConnectionPool = new ConnectionPool(4, 10, TimeUnit.MINUTES);

	/**
	 * Returns the first X509TrustManager that the JVM's default trust factory offers. The custom
	 * trust managers below delegate server-chain checks to it.
	 */
	private static X509TrustManager platformTrustManager() throws Exception {
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM's default trusted CA store.
		trustManagerFactory.init((KeyStore) null);
		for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return (X509TrustManager) trustManager;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Rebuilds the mutual-TLS client. The PKCS11 keystore bytes and PIN from AppState must already
	 * be set, since both the keystore load and the key manager init use them.
	 */
	public void initializeCardProtectedSsl(final AppState appState) throws Exception {
		logger.info("Init card protected SSL");

		// Closes the previous client's idle connections before replacing it, so the shared static
		// pool holds no sockets from the old TLS setup.
		if (cardProtectedClient != null) {
			cardProtectedClient.connectionPool().evictAll();
			cardProtectedClient = null;
		}

		this.taxApiBaseUrl = appState.getTaxCardCertificate().getTaxApiServerBaseUrl();

		final SSLContext sslContextCardProtected = SSLContext.getInstance("TLS");

		// The keystore is loaded and the key manager initialized with the same PIN. The key
		// manager then presents the card's client certificate during the TLS handshake.
		KeyStore pkcs11KeyStore = KeyStore.getInstance("PKCS11");
		pkcs11KeyStore.load(new ByteArrayInputStream(appState.getSecureKeyStoreByteArray()),
				appState.getPinCode().toCharArray());

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(pkcs11KeyStore, appState.getPinCode().toCharArray());

		final X509TrustManager platformTrustManager = platformTrustManager();

		// Server chains are checked by the platform trust manager. The card certificate is the
		// only issuer this trust manager reports as accepted.
		final X509TrustManager[] trustManagers = new X509TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] { appState.getTaxCardCertificate().getX509Certificate() };
			}

			@Override
			public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				platformTrustManager.checkServerTrusted(chain, authType);
			}
		} };

		// The keystore-backed key managers go in the first argument; this is the only difference
		// from the SSL context that initializeSsl builds.
		sslContextCardProtected.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

		// HTTP/1.1 only, and connection failures are not retried, so a failed call surfaces at
		// once to getTaxApiResponse. No timeouts are set here, so OkHttp's defaults apply.
		this.cardProtectedClient = new OkHttpClient.Builder().protocols(Util.immutableListOf(Protocol.HTTP_1_1))
				.sslSocketFactory(sslContextCardProtected.getSocketFactory(), trustManagers[0]).retryOnConnectionFailure(false)
				.connectionPool(cardProtectedConnectionPool).build();
	}

	/**
	 * Rebuilds the general client. It uses the same trust setup as the card client but presents no
	 * client certificate; authorization comes from the token header that createHeaders(token)
	 * adds.
	 */
	public void initializeSsl(final AppState appState) throws Exception {
		logger.info("Init SSL");

		// Same eviction as the card client, applied here to the shared global pool.
		if (client != null) {
			client.connectionPool().evictAll();
			client = null;
		}

		this.taxApiBaseUrl = appState.getTaxCardCertificate().getTaxApiServerBaseUrl();

		final SSLContext sslContext = SSLContext.getInstance("TLS");

		final X509TrustManager platformTrustManager = platformTrustManager();

		final X509TrustManager[] trustManagers = new X509TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] { appState.getTaxCardCertificate().getX509Certificate() };
			}

			@Override
			public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				platformTrustManager.checkServerTrusted(chain, authType);
			}
		} };

		// A null key manager array means the client never presents a certificate in the handshake.
		sslContext.init(null, trustManagers, null);

		// Connect and read timeouts of 15 seconds. A timeout raises SocketTimeoutException, which
		// getTaxApiResponse treats as loss of connectivity.
		this.client = new OkHttpClient.Builder().protocols(Util.immutableListOf(Protocol.HTTP_1_1))
				.sslSocketFactory(sslContext.getSocketFactory(), trustManagers[0])
				.readTimeout(15, TimeUnit.SECONDS)
				.retryOnConnectionFailure(false)
				.connectTimeout(15, TimeUnit.SECONDS)
				.connectionPool(globalConnectionPool).build();
	}

	/**
	 * Runs the request and returns a non-null ApiResponse. On success it holds the HTTP status and
	 * the full body string; on any exception it is a default-constructed ApiResponse. It also
	 * updates the AppState internet flag, which other methods such as initializeSdcViaTaxCoreApi
	 * read afterwards.
	 */
	private ApiResponse getTaxApiResponse(final OkHttpClient httpClient, final Request request, final AppState appState,
			final boolean logErrors) {
		ApiResponse response = null;

		Response serverResponse = null;

		try {
			serverResponse = httpClient.newCall(request).execute();
			// Non-200 statuses are only logged here; callers decide what each status means.
			// notifyOnlineStatus passes false to silence these warnings.
			if (logErrors) {
				if (200 != serverResponse.code()) {
					logger.warn("Api response not OK {}", serverResponse.toString());
				}
			}

			// The body is read fully into a String before the response is closed, because the body
			// can no longer be read once the response is closed.
			response = new ApiResponse(serverResponse.code(), (serverResponse.body() != null) ? serverResponse.body().string() : null);

			// Closes the response so its connection can return to the pool for reuse.
			serverResponse.close();

			// A UI update is posted only when the flag goes from false to true, so repeated
			// successful calls don't flood the UI.
			if (!appState.isInternetAvailable()) {
				logger.warn("Internet became available");
				EventManager.getInstance().postUpdateUIEvent();
			}
			appState.setInternetAvailable(true);

		} catch (final Exception exception) {
			response = new ApiResponse();

			// Only these three exceptions count as lost connectivity. Each first failure after a
			// success logs and posts one UI update, and later failures only keep the flag false.
			if (exception instanceof UnknownHostException || exception instanceof NoRouteToHostException
					|| exception instanceof SocketTimeoutException) {
				if (appState.isInternetAvailable()) {
					logger.warn("Internet (or API server) is not available");
					logger.error("Tax API request failed: {}, error: {}", request.toString(),
							exception.getClass().getCanonicalName());
					EventManager.getInstance().postUpdateUIEvent();
				}
				appState.setInternetAvailable(false);
			} else {
				// Any other failure is logged with its stack trace and leaves the internet flag
				// unchanged.
				logger.error("Tax API request failed: " + request.toString(), exception);
			}

			// Covers failures after execute returned, such as a failed body read, so the response
			// is still closed. Exceptions during cleanup are ignored so that the fallback response
			// is still returned.
			try {
				if (serverResponse != null) {
					logger.info("Closing connection");
					serverResponse.close();
					serverResponse = null;
				}
			} catch (final Exception ignored) {
				// ignore
			}

			// Logs pool counts for diagnosing exhausted or stale connections after a failure.
			try {
				if (httpClient != null) {
					logger.info("Conn pool count: {}, idle: {}", httpClient.connectionPool().connectionCount(),
							httpClient.connectionPool().idleConnectionCount());
				}
			} catch (final Exception ignored) {
				// ignore
			}
		}

		return response;
	}

	/**
	 * Convenience overload that logs non-200 responses.
	 */
	private ApiResponse getTaxApiResponse(final OkHttpClient httpClient, final Request request, final AppState appState) {
		return getTaxApiResponse(httpClient, request, appState, true);
	}

	/**
	 * Fetches a token over the mutual-TLS client; the card certificate itself authenticates the
	 * call, so no token header is sent. On 200, the parsed token with its expiry date is stored in
	 * AppState for later calls to pass as taxApiToken.
	 */
	public ApiResponse getTaxCoreApiToken(final AppState appState) throws Exception {
		logger.info("Get tax API token");

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/token");

		Request request = new Request.Builder().url(url).build();

		// Requires initializeCardProtectedSsl to have run, since it uses cardProtectedClient.
		final ApiResponse response = getTaxApiResponse(this.cardProtectedClient, request, appState);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			final String responseBody = response.getResponseBody();
			final TaxCoreApiToken taxCoreApiToken = new Gson().fromJson(responseBody, TaxCoreApiToken.class);
			String tokenDate = taxCoreApiToken.getExpiresAt();
			logger.info("Token expires at " + tokenDate);
			// Expiry strings that separate date and time with a space are rewritten with "T",
			// since ZonedDateTime.parse accepts only the ISO form, which also needs an offset or
			// zone.
			if (tokenDate.contains(" ")) {
				tokenDate = tokenDate.replace(" ", "T");
			}

			taxCoreApiToken.setExpiresAtDate(ZonedDateTime.parse(tokenDate));

			appState.setTaxCoreApiToken(taxCoreApiToken);
		}

		return response;
	}

	/**
	 * Fetches tax rate groups without a token. On 200, AppState's rate groups are replaced with
	 * every rate the response lists.
	 */
	public ApiResponse getTaxRates(final AppState appState) throws Exception {
		logger.info("Get tax API tax rates");

		final String url = this.taxApiBaseUrl.concat("/api/v3/tax-rates");

		final Request request = new Request.Builder().url(url).headers(createHeaders()).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			final String responseBody = response.getResponseBody();

			// Uses the shared Gson builder with a ZonedDateTime deserializer, as the rate payload
			// carries zoned date-time fields.
			final TaxRates taxRates = JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(responseBody, TaxRates.class);

			appState.setAllTaxRateGroups(taxRates.getAllTaxRates());
		}

		return response;
	}

	/**
	 * Fetches the TaxCore configuration without a token. On 200 it stores the configuration
	 * object, the NTP server and the verification URL in AppState.
	 */
	public ApiResponse getConfiguration(final AppState appState) throws Exception {
		logger.info("Get tax API configuration");

		final String url = this.taxApiBaseUrl.concat("/api/v3/configuration");

		final Request request = new Request.Builder().url(url).headers(createHeaders()).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			final String responseBody = response.getResponseBody();

			final TaxCoreConfiguration coreConfiguration = new Gson().fromJson(responseBody, TaxCoreConfiguration.class);

			appState.setTaxCoreConfiguration(coreConfiguration);

			appState.setNtpServerUrl(coreConfiguration.getNtpServer());
			// The verification URL is the "root" entry of the configuration's endpoint map; if
			// that key is absent, null is stored.
			appState.setTaxCoreVerificationUrl(coreConfiguration.getEndpoints().get("root"));
		}

		return response;
	}

	/**
	 * Startup sequence. The environments call comes first because its outcome sets the internet
	 * flag, and the remaining two fetches run only if that flag is true afterwards.
	 */
	public void initializeSdcViaTaxCoreApi(final AppState appState) {
		try {

			getInstance().getEnvironments(appState);

			if (appState.isInternetAvailable()) {
				getInstance().getTaxRates(appState);
				getInstance().getConfiguration(appState);
			}

		} catch (final Exception exception) {
			// Exceptions, such as a parse failure, stop the sequence and are only printed; callers
			// get no signal.
			exception.printStackTrace();
		}
	}

	/**
	 * Requests the environments endpoint without a token and returns the raw response. AppState is
	 * changed only through the internet flag that getTaxApiResponse maintains.
	 */
	public ApiResponse getEnvironments(final AppState appState) throws Exception {
		logger.info("Get tax API environments");

		final String url = this.taxApiBaseUrl.concat("/api/v3/environments");

		final Request request = new Request.Builder().url(url).headers(createHeaders()).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			response.getResponseBody();
		}

		return response;
	}

	/**
	 * Fetches pending server commands with the token. On 200, the body is parsed as a JSON command
	 * list and executed in online mode, so each result is reported back.
	 */
	public ApiResponse getInitializationCommands(final String taxApiToken, final AppState appState) throws Exception {
		logger.info("Get tax API init commands");

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/commands");

		final Request request = new Request.Builder().url(url).headers(createHeaders(taxApiToken)).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			logger.info("SDC init OK");

			final String responseBody = response.getResponseBody();

			executeTaxCoreCommands(responseBody, taxApiToken, appState);
		}

		return response;
	}

	/**
	 * Reports online state with a PUT whose body is "true" or "false". Non-200 replies are not
	 * logged, and on 200 the reply is run as a command list in online mode.
	 */
	public ApiResponse notifyOnlineStatus(final boolean isOnline, final String taxApiToken, final AppState appState) throws Exception {

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/status");

		final RequestBody requestBody = RequestBody.create(String.valueOf(isOnline).getBytes(StandardCharsets.UTF_8));

		final Request request = new Request.Builder().url(url).headers(createHeaders(taxApiToken)).put(requestBody).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState, false);

		if (response == null) {
			return null;
		}

		if (200 == response.getCode()) {
			final String responseBody = response.getResponseBody();
			executeTaxCoreCommands(responseBody, taxApiToken, appState);
		}

		return response;
	}

	/**
	 * Tells the server whether one command succeeded: a PUT to the command's own path, with "true"
	 * or "false" as the body. executeTaxCoreCommands calls this once per handled command in online
	 * mode.
	 */
	public ApiResponse notifyCommandProcessed(final TaxCoreCommandResponse commandResponse, final String taxApiToken,
			final AppState appState) {

		logger.info("Tax API notify command processed");

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/commands/".concat(commandResponse.getCommandId()));

		// String.valueOf turns the success flag into the literal text "true" or "false".
		final RequestBody requestBody = RequestBody.create(String.valueOf(commandResponse.getSuccess()).getBytes(StandardCharsets.UTF_8));

		final Request request = new Request.Builder().url(url).headers(createHeaders(taxApiToken)).put(requestBody).build();

		return getTaxApiResponse(this.client, request, appState);
	}

	/**
	 * Posts the proof-of-audit request as JSON. The raw response is returned without being
	 * interpreted here.
	 */
	public ApiResponse submitAuditRequestPayload(final ProofOfAuditRequest proofOfAuditRequest, final String taxApiToken,
			final AppState appState) throws Exception {

		logger.info("Tax API submitAuditRequestPayload");

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/audit-proof");

		final String proofOfAuditRequestJson = new Gson().toJson(proofOfAuditRequest);

		final RequestBody requestBody = RequestBody.create(proofOfAuditRequestJson, MediaType.parse("application/json"));

		final Request request = new Request.Builder().url(url).headers(createHeaders(taxApiToken)).post(requestBody).build();

		return getTaxApiResponse(this.client, request, appState);
	}

	/**
	 * Uploads an audit package file as the raw POST body. On 200 it parses the audit status, logs
	 * any status other than verified and runs any commands it carries in online mode. The returned
	 * response holds the HTTP code and, only on 200, the parsed status.
	 */
	public SubmitAuditPackageResponse submitAuditPackage(final File auditPackageFile, final String taxApiToken, final AppState appState)
			throws Exception {

		logger.info("Tax API submit audit package " + auditPackageFile.getName());

		final String url = this.taxApiBaseUrl.concat("/api/v3/sdc/audit");

		// The whole file is read into memory before upload.
		final byte[] fileBytes = FileUtils.readFileToByteArray(auditPackageFile);

		final RequestBody requestBody = RequestBody.create(fileBytes);

		final Request request = new Request.Builder().url(url).headers(createHeaders(taxApiToken)).post(requestBody).build();

		final ApiResponse response = getTaxApiResponse(this.client, request, appState);

		if (200 == response.getCode()) {

			final String responseBody = response.getResponseBody();

			final AuditDataStatus auditDataStatus = JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(responseBody, AuditDataStatus.class);

			if (auditDataStatus != null) {
				// A status that doesn't match any known type is logged as "unknown" instead of by
				// name.
				if (AuditDataStatusType.InvoiceIsVerified.getValue() != auditDataStatus.getStatus()) {

					final AuditDataStatusType auditDataStatusType = AuditDataStatusType.getByValue(auditDataStatus.getStatus());

					if (auditDataStatusType == null) {
						logger.warn("Submit audit package error status: {} ({}) ", auditDataStatus.getStatus(), "unknown");
					} else {
						logger.warn("Submit audit package error status: {} ({}) ", auditDataStatus.getStatus(), auditDataStatusType.name());
					}
				}
			}

			// Commands that come with an audit result run in online mode, so each one is reported
			// to the server.
			if (auditDataStatus != null && !auditDataStatus.getCommands().isEmpty()) {
				executeTaxCoreCommands(auditDataStatus.getCommands(), taxApiToken, appState, true);
			}

			return new SubmitAuditPackageResponse(response.getCode(), auditDataStatus);

		}

		// On any non-200 status, including the fallback response after a transport failure, the
		// status part is null.
		return new SubmitAuditPackageResponse(response.getCode(), null);
	}

	/**
	 * Parses a JSON array of commands with the zoned-date Gson builder and runs them. onlineMode
	 * controls whether each result is sent to the server.
	 */
	public List<TaxCoreCommandResponse> executeTaxCoreCommands(final String responseBody, final String taxApiToken, final AppState appState,
			final boolean onlineMode) {
		final List<TaxCoreCommand> taxCoreCommands = JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(responseBody,
				new TypeToken<List<TaxCoreCommand>>() {
				}.getType());

		return executeTaxCoreCommands(taxCoreCommands, taxApiToken, appState, onlineMode);
	}

	/**
	 * Shorthand for online mode, where every result is reported.
	 */
	public List<TaxCoreCommandResponse> executeTaxCoreCommands(final String responseBody, final String taxApiToken, final AppState appState) {
		return executeTaxCoreCommands(responseBody, taxApiToken, appState, true);
	}

	/**
	 * Runs the commands in list order. Each recognized type yields one response whose success flag
	 * stays false unless every step of its handler finishes; unknown types are logged and yield no
	 * response. For example, three commands with one of unknown type give a list of two.
	 */
	public List<TaxCoreCommandResponse> executeTaxCoreCommands(final List<TaxCoreCommand> taxCoreCommands, final String taxApiToken,
			final AppState appState, final boolean onlineMode) {

		// An empty list returns early, before AppState's latest commands are overwritten.
		if (taxCoreCommands.isEmpty()) {
			return new ArrayList<>();
		}

		logger.info("Executing tax core commands");

		final List<TaxCoreCommandResponse> commandResponses = new ArrayList<>();

		// The list is recorded before any command runs, so it is stored even if a handler later
		// fails.
		appState.setLatestTaxCoreCommands(taxCoreCommands);

		for (final TaxCoreCommand taxCoreCommand : taxCoreCommands) {
			if (TaxCoreCommandType.AllTaxRates.getValue() == taxCoreCommand.getType()) {

				boolean commandSuccess = false;
				try {
					final List<TaxRateGroup> allTaxRateGroups = JsonUtil.gsonBuilderWithZonedDtDeser.create().fromJson(taxCoreCommand.getPayload(),
							new TypeToken<List<TaxRateGroup>>() {
							}.getType());

					appState.setAllTaxRateGroups(allTaxRateGroups);

					// Each configuration command persists its payload under the command's uid and
					// a fixed name. If the write throws, the command is reported as failed even
					// though AppState was already updated.
					FsUtil.writeConfigFile(taxCoreCommand.getUid(), "tc_tax_groups", taxCoreCommand.getPayload());

					commandSuccess = true;

				} catch (final Exception exception) {
					logger.error("Save tax rate groups error", exception);
				}

				// The response is added to the list in both modes; only the server notification
				// depends on onlineMode.
				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				// In online mode each result is sent right away, so the server sees results one by
				// one instead of as a batch.
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}
			} else if (TaxCoreCommandType.TaxCoreConfiguration.getValue() == taxCoreCommand.getType()) {

				boolean commandSuccess = false;
				try {
					final TaxCoreConfiguration taxCoreConfiguration = new Gson().fromJson(taxCoreCommand.getPayload(), TaxCoreConfiguration.class);

					appState.setTaxCoreConfiguration(taxCoreConfiguration);

					FsUtil.writeConfigFile(taxCoreCommand.getUid(), "tc_environment", taxCoreCommand.getPayload());

					commandSuccess = true;

				} catch (final Exception exception) {
					logger.error("Save tax core config error", exception);
				}

				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}
			} else if (TaxCoreCommandType.UpdateVerificationURL.getValue() == taxCoreCommand.getType()) {

				boolean commandSuccess = false;
				try {
					// The payload is taken as the URL text as it stands, with no parsing.
					appState.setTaxCoreVerificationUrl(taxCoreCommand.getPayload());

					FsUtil.writeConfigFile(taxCoreCommand.getUid(), "tc_verification_url", taxCoreCommand.getPayload());

					commandSuccess = true;

				} catch (final Exception exception) {
					logger.error("save verification url error", exception);
				}

				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}
			} else if (TaxCoreCommandType.UpdateNTPServiceUrl.getValue() == taxCoreCommand.getType()) {

				boolean commandSuccess = false;
				try {
					appState.setNtpServerUrl(taxCoreCommand.getPayload());

					FsUtil.writeConfigFile(taxCoreCommand.getUid(), "ntp_server_url", taxCoreCommand.getPayload());

					commandSuccess = true;

				} catch (final Exception exception) {
					logger.error("Save NTP server URL error", exception);
				}

				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}

			} else if (TaxCoreCommandType.SecureElementCommand.getValue() == taxCoreCommand.getType()) {
				logger.info("Executing secure element command");

				boolean commandSuccess = false;

				try {
					// The payload is Base64 text; the decoded bytes go to the card unchanged, and
					// only an OK opcode counts as success.
					final byte[] directive = Base64.getDecoder().decode(taxCoreCommand.getPayload());
					final CardResponse cardResponse = CardCommand.getInstance().forwardCardSecureElementDirective(directive);
					if (CardOpCode.OK == cardResponse.getOpCode()) {
						commandSuccess = true;
					} else {
						logger.warn("Secure element command failed");
					}
				} catch (final Exception exception) {
					logger.error("Secure element command error", exception);
				}

				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}
			} else if (TaxCoreCommandType.EndProofOfAudit.getValue() == taxCoreCommand.getType()) {

				logger.info("Executing end proof of audit command");

				boolean commandSuccess = false;

				// Ends an audit on the card. After a first failure the applet is reselected and
				// the call is retried once, and success runs the follow-up steps below.
				try {
					final byte[] directive = Base64.getDecoder().decode(taxCoreCommand.getPayload());
					CardResponse cardResponse = CardCommand.getInstance().endAudit(directive);
					if (CardOpCode.OK != cardResponse.getOpCode()) {
						// reselect the applet and retry once
						CardCommand.getInstance().selectApplet();
						cardResponse = CardCommand.getInstance().endAudit(directive);
					}
					// On success it refreshes the card amount status into AppState and updates the
					// UI before touching audit files.
					if (CardOpCode.OK == cardResponse.getOpCode()) {
						commandSuccess = true;

						logger.info("End proof of audit command executed successfully");

						CardCommand.getInstance().getCardAmountStatus(appState);
						EventManager.getInstance().postUpdateUIEvent();

						// Local (offline) audits back up the packages for this uid, while remote
						// audits delete them. A failure here is only logged and does not change
						// the reported result.
						try {
							if (!onlineMode) {
								FsUtil.backUpAuditPackagesAfterSuccessfulLocalAudit(taxCoreCommand.getUid());
							} else {
								FsUtil.deleteAuditPackagesAfterSuccessfulRemoteAudit(taxCoreCommand.getUid());
							}
						} catch (final Exception exception) {
							logger.error("Backup/delete audit package error", exception);
						}
					} else {
						logger.warn("End audit command failed");
						// After the retry also fails, the applet is selected once more so that
						// later card commands start from a selected applet.
						CardCommand.getInstance().selectApplet();
					}
				} catch (final Exception exception) {
					logger.error("End audit command error", exception);
					// Only an exception, such as bad Base64 or a card I/O error, shows the user an
					// error notification; a plain non-OK opcode is only logged.
					EventManager.getInstance().postErrorNotification(I18N.text("message.audit.end.proof.of.audit.command.failed"));
				}

				final TaxCoreCommandResponse commandResponse = new TaxCoreCommandResponse(taxCoreCommand.getCommandId(), commandSuccess);
				commandResponses.add(commandResponse);
				if (onlineMode) {
					// send response
					getInstance().notifyCommandProcessed(commandResponse, taxApiToken, appState);
				}

			} else {
				logger.error("Unknown tax core command: {}", taxCoreCommand.toString());
			}
		}

		// Contains one entry for each handled command, in input order.
		return commandResponses;
	}

	/**
	 * Always sends JSON Accept and Content-type headers. The token header is added only when a
	 * token is given, so calls without a token go out without authentication.
	 */
	private Headers createHeaders(final String apiToken) {
		final Map<String, String> headersMap = new HashMap<>();
		headersMap.put("Accept", "application/json");
		headersMap.put("Content-type", "application/json");

		if (apiToken != null) {
			headersMap.put("TaxCoreAuthenticationToken", apiToken);
		}

		return Headers.of(headersMap);
	}

	private Headers createHeaders() {
		return createHeaders(null);
	}

	/**
	 * Creates a new notifier bound to the status panel and starts it. Calling it again replaces
	 * the field, and stop only reaches the latest notifier.
	 */
	public void startOnlineNotifier(final StatusTabPanel statusTabPanel) {
		this.onlineStatusNotifier = new OnlineStatusNotifier(statusTabPanel);
		this.onlineStatusNotifier.start();
	}

	/**
	 * Needs startOnlineNotifier to have run first, since it dereferences the notifier that method
	 * creates.
	 */
	public void stop() {
		this.onlineStatusNotifier.setSdcOnline(false);
		this.onlineStatusNotifier.setRunning(false);
	}

	public String getTaxApiBaseUrl() {
		return taxApiBaseUrl;
	}

	public void setTaxApiBaseUrl(final String taxApiBaseUrl) {
		this.taxApiBaseUrl = taxApiBaseUrl;
	}

	public OkHttpClient getCardProtectedClient() {
		return cardProtectedClient;
	}

	/**
	 * Lets callers replace the mutual-TLS client; getTaxCoreApiToken will then use whatever client
	 * is set here.
	 */
	public void setCardProtectedClient(final OkHttpClient cardProtectedClient) {
		this.cardProtectedClient = cardProtectedClient;
	}

}
