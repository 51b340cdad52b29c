/*
 * Drives the desktop program through its own start on the JavaFX thread and checks what its
 * windows show. Each test calls start to build the main window, acts on controls through
 * Platform.runLater, and waits on window state with awaitFx, which keeps running a probe through
 * fx until it gives a non-null, non-false answer. The AppState, AppSettings, CardReader,
 * TaxApiClient, LocalApiServer and EventManager instances keep state from one test to the next.
 * For that reason stop closes the open windows and ends the reader, online-status and local API
 * work after each test, and tests that change files or settings restore them in finally blocks.
 */
package com.garlator.sdccore.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlator.sdccore.AppSettings;
import com.garlator.sdccore.AppState;
import com.garlator.sdccore.EventManager;
import com.garlator.sdccore.I18N;
import com.garlator.sdccore.LocalApiServer;
import com.garlator.sdccore.SdcApplication;
import com.garlator.sdccore.StubEnvironment;
import com.garlator.sdccore.protocols.taxapi.TaxApiClient;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.utils.FsUtil;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop jobs through the program's own start (SdcApplication.start) with the stand-in card:
 * main window, settings, enter PIN and the external disk noticed by the card reader's thread.
 * Needs an X display.
 */
class DesktopJobsTest {

	/**
	 * The settings test saves this TCP port and then sends an HTTP request to it, so the port must
	 * be free on the test machine.
	 */
	private static final int PORT = 9386;
	/**
	 * The same name is passed to the drive script for both plug and unplug, so the unplug in
	 * finally removes the drive this test plugged.
	 */
	private static final String DRIVE = "UITEST_DRIVE";

	/**
	 * Set by start. stop uses it to unregister the program's listener, and when it is non-null
	 * also stops the card, online and local API services.
	 */
	private SdcApplication application;

	@BeforeAll
	static void toolkit() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running in
			// this JVM, so that case is swallowed and the running toolkit is reused.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		// The toolkit outlives the windows each test closes.
		Platform.setImplicitExit(false);
	}

	/** The program's start; gives the main window's panel. */
	private MainPanel start() throws Exception {
		// The environment is set before the program starts. The AppState flags are reset because
		// the instance keeps values from an earlier test.
		StubEnvironment.card();
		AppState.getInstance().setTerminalConnected(false);
		AppState.getInstance().clearDataOnCardRemoval();
		// The application object is created here, but start runs inside fx because it builds a
		// Stage, which has to happen on the FX thread.
		application = new SdcApplication();
		return fx(() -> {
			Stage stage = new Stage();
			application.start(stage);
			// The cast relies on the program's start putting a MainPanel at the scene root, and it
			// fails the test otherwise.
			return (MainPanel) stage.getScene().getRoot();
		});
	}

	@AfterEach
	void stop() throws Exception {
		// The program stops listening first, so events posted while its services shut down do not
		// reach windows that are being closed.
		EventManager.getInstance().removeListener(application);
		fx(() -> {
			// The window list is copied because closing a window removes it from Window.getWindows
			// during the loop. A dialog is closed by firing its last button, so a showAndWait that
			// opened it returns rather than staying blocked.
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window.getScene().getRoot() instanceof DialogPane pane) {
					((Button) pane.lookupButton(pane.getButtonTypes().get(pane.getButtonTypes().size() - 1))).fire();
				} else {
					((Stage) window).close();
				}
			}
			return null;
		});
		// The reader thread exists only once the program has started it. join waits at most 20 s
		// after stop for the thread to end.
		if (CardReader.getInstance().getCardPresenceNotifier() != null) {
			CardReader.getInstance().stop();
			CardReader.getInstance().getCardPresenceNotifier().join(20000);
		}
		if (application != null) {
			TaxApiClient.getInstance().stop();
			// The online status thread is found by name among all live threads and joined for up
			// to 20 s, so the next test does not start while it is still running.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if ("OnlineStatusNotifier".equals(thread.getName())) {
					thread.join(20000);
				}
			}
			// Stopping the local API frees its port for the LocalApiServer that the next test's
			// start brings up.
			LocalApiServer.getInstance().stop();
		}
	}

	@Test
	void mainWindowShowsTheCardTheStateAndNotices() throws Exception {
		MainPanel panel = start();
		StatusTabPanel status = panel.getStatusTabPanel();
		String uid = StubEnvironment.uid();
		// The card reader finds the card and reads it; its notice refreshes the window.
		awaitFx(() -> texts(status.cardInfoBox).contains(uid));
		fx(() -> {
			assertEquals(I18N.text("text.card.connected.true"), shown(status, "text.card.connected."));
			assertEquals(I18N.text("text.license.valid.false"), shown(status, "text.license.valid."));
			assertTrue(texts(panel.getStatusBarPanel()).contains(uid));
			// The top TitledPane is expected to start collapsed.
			assertFalse(((TitledPane) panel.getTop()).isExpanded());
			return null;
		});
		// Both flags are set before a single UI update event is posted. finally clears them so
		// later tests see no audit state.
		AppState.getInstance().setAuditInProgress(true);
		AppState.getInstance().setAuditRequired(true);
		try {
			EventManager.getInstance().postUpdateUIEvent();
			// shown returns null while the status item is hidden, so this waits until the item is
			// visible and has a value text.
			awaitFx(() -> shown(status, "text.audit.in.progress."));
			// shown while an audit is required, whatever the card's usage
			awaitFx(() -> shown(status, "text.audit.required."));
		} finally {
			AppState.getInstance().setAuditInProgress(false);
			AppState.getInstance().setAuditRequired(false);
		}
		// The notice has no known title, so dialog finds it through the prefix of its header text.
		EventManager.getInstance().postWarningNotification("Papir je pri kraju");
		DialogPane notice = awaitFx(() -> dialog("Papir je pri kraju"));
		assertEquals(I18N.text("text.title.warning"), title(notice));
	}

	@Test
	@SuppressWarnings("unchecked")
	void settingsSaveWritesThePortAndRestartsTheLocalApiOnIt() throws Exception {
		MainPanel panel = start();
		// The file's bytes are kept so that finally can write them back exactly and reload the
		// settings, whatever the save changed.
		Path config = StubEnvironment.DATA.resolve("config.properties");
		byte[] saved = Files.readAllBytes(config);
		try {
			// The dialog shows the settings in force: what is not edited is saved as it was.
			AppSettings.getInstance().setPropertyAndSave("sdcLcdPort", "7");
			// runLater is used instead of fx because the menu action may block in showAndWait. fx
			// would wait on that action and time out after 30 s.
			Platform.runLater(() -> panel.getMainMenuBar().menuItemServiceSettings.fire());
			DialogPane settings = awaitFx(() -> dialog(I18N.text("text.menu.item.settings")));
			Button save = fx(() -> {
				// The first spinner is the TCP port.
				((Spinner<Integer>) settings.lookup(".spinner")).getValueFactory().setValue(PORT);
				return (Button) settings.lookupAll(".button").stream()
						.filter(button -> I18N.text("text.button.save.all").equals(((Button) button).getText())).findFirst().orElseThrow();
			});
			// Save ends with a confirmation shown with showAndWait.
			Platform.runLater(save::fire);
			awaitFx(() -> dialog(I18N.text("message.settings.saved")));
			// The confirmation is shown once the save has finished, so the file is read only after
			// it appears.
			Properties properties = load(config);
			assertEquals(String.valueOf(PORT), properties.getProperty("sdcTcpPort"));
			assertEquals("7", properties.getProperty("sdcLcdPort"));
			// A 200 answer on the new port shows that the local API was restarted there. HTTP/1.1
			// is forced on the client.
			HttpRequest attention = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/api/v3/attention")).build();
			assertEquals(200, HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
					.send(attention, HttpResponse.BodyHandlers.discarding()).statusCode());
		} finally {
			// The original config is restored and reloaded, so later tests see the settings from
			// before this test.
			Files.write(config, saved);
			AppSettings.getInstance().loadProperties();
		}
	}

	@Test
	void enterPinMakesTheGuardFileAndShowsTheLicenceAnswer() throws Exception {
		MainPanel panel = start();
		// The file is named after the card uid in the data directory. It is deleted first, so the
		// file read later has been written by this PIN entry.
		Path guard = StubEnvironment.DATA.resolve(StubEnvironment.uid() + ".properties");
		Files.deleteIfExists(guard);
		String pin = StubEnvironment.pin();
		try {
			// The PIN dialog is opened only after the card info has been read.
			awaitFx(() -> AppState.getInstance().isTaxCardInfoRead());
			Platform.runLater(() -> panel.getMainMenuBar().buttonEnterPin.fire());
			DialogPane dialog = awaitFx(() -> dialog(I18N.text("text.menu.item.enter.pin.code")));
			fx(() -> {
				((PasswordField) dialog.lookup(".password-field")).setText(pin);
				((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
				return null;
			});
			// The answer dialog is found by the start of its header text. Finding it means the
			// guard file can be read.
			awaitFx(() -> dialog("3202 "));
			Properties properties = load(guard);
			assertEquals("0", properties.getProperty("atomic"));
			assertEquals("1", properties.getProperty("pin"));
		} finally {
			Files.deleteIfExists(guard);
		}
	}

	@Test
	void cardReaderNoticesAPluggedAndARemovedDrive() throws Exception {
		// Drives left by others are set aside, so that plugging ours is a change.
		Path media = Paths.get("/media", System.getProperty("user.name"));
		Path aside = media.resolveSibling(media.getFileName() + ".uitest");
		boolean setAside = FsUtil.isExternalDiskPresent() && Files.isDirectory(media);
		if (setAside) {
			Files.move(media, aside);
		}
		try {
			// The flag is cleared so the program sees plugging the drive as a change from absent.
			AppState.getInstance().setExternalDiskPresent(false);
			start();
			drive("plug");
			// The plug notice is expected with the info title and the removal notice with the
			// warning title. The AppState flag is checked after each.
			DialogPane plugged = awaitFx(() -> dialog(I18N.text("text.external.drive.present.true")));
			assertEquals(I18N.text("text.title.info"), title(plugged));
			assertTrue(AppState.getInstance().isExternalDiskPresent());
			drive("unplug");
			DialogPane removed = awaitFx(() -> dialog(I18N.text("text.external.drive.present.false")));
			assertEquals(I18N.text("text.title.warning"), title(removed));
			assertFalse(AppState.getInstance().isExternalDiskPresent());
		} finally {
			// The drive is unplugged again so a failed assertion leaves no drive behind. After
			// that, the directory the script may have created is removed and the set-aside one is
			// moved back.
			drive("unplug");
			if (setAside) {
				Files.deleteIfExists(media);
				Files.move(aside, media);
			}
		}
	}

	private static void drive(String action) throws Exception {
		// Runs the drive script with bash and discards its output. A non-zero exit code fails the
		// test.
		Process process = new ProcessBuilder("bash", StubEnvironment.ROOT.resolve("stubs/drive.sh").toString(), action, DRIVE).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, process.waitFor());
	}

	private static Properties load(Path path) throws Exception {
		Properties properties = new Properties();
		// Files.newBufferedReader decodes UTF-8, unlike Properties.load(InputStream), which reads
		// ISO-8859-1.
		try (Reader reader = Files.newBufferedReader(path)) {
			properties.load(reader);
		}
		return properties;
	}

	/** The showing dialog with this title, or the alert whose header starts with this text. */
	private static DialogPane dialog(String text) {
		// Returns the first matching dialog in window order, or null when none matches yet.
		// awaitFx treats null as "keep waiting".
		for (Window window : Window.getWindows()) {
			if (window.getScene().getRoot() instanceof DialogPane pane && (text.equals(((Stage) window).getTitle())
					|| pane.getHeaderText() != null && pane.getHeaderText().startsWith(text))) {
				return pane;
			}
		}
		return null;
	}

	private static String title(DialogPane pane) {
		return ((Stage) pane.getScene().getWindow()).getTitle();
	}

	private static String texts(Node node) {
		return node.lookupAll("Text").stream().map(text -> ((Text) text).getText()).collect(Collectors.joining("|"));
	}

	/** The value text of a status item, null while it is hidden. */
	private static String shown(StatusTabPanel status, String code) {
		BoolStatusUiItem item = status.findItem(code);
		// The value text is taken from the item's second child. The cast fails if that child is
		// not a Text.
		return item.isVisible() ? ((Text) item.getChildren().get(1)).getText() : null;
	}

	/**
	 * Runs the task on the FX thread and waits up to 30 s. A failure inside the task, including an
	 * AssertionError, comes back wrapped in an ExecutionException, and a timeout throws
	 * TimeoutException.
	 */
	private static <T> T fx(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable throwable) {
				result.completeExceptionally(throwable);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Asks on the FX thread until the answer is neither null nor false (at most 40 s). */
	private static <T> T awaitFx(Callable<T> probe) throws Exception {
		// 400 tries with a 100 ms sleep between them give about 40 s, plus the time each fx call
		// takes.
		for (int i = 0; i < 400; i++) {
			T answer = fx(probe);
			// Checking Boolean.FALSE lets boolean probes and object probes share the loop:
			// Boolean.TRUE or any non-null object ends the wait.
			if (answer != null && !Boolean.FALSE.equals(answer)) {
				return answer;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}
}
