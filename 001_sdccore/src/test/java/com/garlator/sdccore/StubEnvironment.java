package com.garlator.sdccore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import stubs.card.StubCardProvider;

/**
 * Joins the tests to the stand-ins of stubs/ the way the start script joins the program: the
 * simulated tax card and its reader, the SoftHSM2 token behind PKCS#11, the TaxCore stand-in
 * server (as its own process) and the settings file. The tests run in target/sdc/bin.
 */
public final class StubEnvironment {

	public static final int TAX_CORE_PORT = 18443;
	public static final Path ROOT = Paths.get(System.getProperty("project.root", "."));
	public static final Path PKI = Paths.get(System.getProperty("sdcstub.dir"));
	public static final Path DATA = Paths.get("..").toAbsolutePath().normalize();

	private static Process taxCore;

	private StubEnvironment() {
	}

	/**
	 * Card keys, certificate, token and trust store made once per build, the card put in its
	 * reader, and the settings of a configured device.
	 */
	public static synchronized void card() throws Exception {
		if (!Files.exists(PKI.resolve("card.properties"))) {
			run("bash", ROOT.resolve("stubs/setup.sh").toString(), PKI.toString(), "https://localhost:" + TAX_CORE_PORT);
		}
		if (Security.getProvider("SdcStubCard") == null) {
			Security.addProvider(new StubCardProvider());
		}
		System.setProperty("javax.net.ssl.trustStore", PKI.resolve("truststore.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		Path pkcs11Link = Paths.get(System.getProperty("user.dir") + "\\resources\\opensc-pkcs11.dll");
		if (!Files.exists(pkcs11Link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			Files.createSymbolicLink(pkcs11Link, Paths.get("/usr/lib/softhsm/libsofthsm2.so"));
		}
		Files.writeString(DATA.resolve("config.properties"), "sdcSerialNumber=" + uid()
				+ "\nposPrinterLineWidthChars=40\nsmartCardReaderName=SDC Stub Reader 0\nsdcTcpPort=18085\nsdcLcdPort=3\n");
		AppSettings.getInstance().loadProperties();
		cardAction("plug");
		cardAction("insert");
	}

	public static String uid() throws IOException {
		return property("uid");
	}

	public static String pin() throws IOException {
		return property("pin");
	}

	private static String property(String key) throws IOException {
		java.util.Properties properties = new java.util.Properties();
		try (java.io.Reader reader = Files.newBufferedReader(PKI.resolve("card.properties"))) {
			properties.load(reader);
		}
		return properties.getProperty(key);
	}

	/** insert, remove, plug or unplug, as stubs/card.sh does. */
	public static void cardAction(String action) throws Exception {
		run("bash", ROOT.resolve("stubs/card.sh").toString(), action, PKI.toString());
	}

	public static synchronized void startTaxCore() throws Exception {
		if (taxCore != null && taxCore.isAlive()) {
			return;
		}
		String classPath = ROOT.resolve("stubs/target/sdccore-stubs-1.0.0.jar") + File.pathSeparator + ROOT.resolve("stubs/target/lib/*");
		taxCore = new ProcessBuilder("java", "-cp", classPath, "stubs.taxcore.TaxCoreServer", PKI.toString(),
				String.valueOf(TAX_CORE_PORT), ROOT.resolve("stubs/taxcore-data.json").toString())
				.redirectErrorStream(true).redirectOutput(DATA.resolve("taxcore.log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(taxCore::destroy));
		for (int i = 0; i < 100 && !Files.readString(DATA.resolve("taxcore.log")).contains("listening"); i++) {
			Thread.sleep(100);
		}
	}

	public static synchronized void stopTaxCore() throws Exception {
		if (taxCore != null) {
			taxCore.destroy();
			taxCore.waitFor(10, TimeUnit.SECONDS);
			taxCore = null;
		}
	}

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("failed: " + String.join(" ", command));
		}
	}
}
