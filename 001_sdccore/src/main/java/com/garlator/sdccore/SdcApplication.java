/*
 * Boots the desktop SDC. startServices prepares settings, local folders, the event listener and
 * the local API. start then builds the window, wires the menu actions, sets up tray or close
 * handling, and finally starts the card reader and the online notifier. Events from EventManager
 * arrive on the posting thread, so UI work is moved onto the JavaFX thread with Platform.runLater.
 * The drive actions share onDrive for choosing a drive and reporting the outcome, and exit stops
 * the background services before ending the process.
 */
package com.garlator.sdccore;

import com.dustinredmond.fxtrayicon.FXTrayIcon;
import com.garlator.sdccore.api.model.TaxCoreCommandResponse;
import com.garlator.sdccore.events.NotificationSeverity;
import com.garlator.sdccore.events.SystemEvent;
import com.garlator.sdccore.events.SystemEventType;
import com.garlator.sdccore.protocols.taxapi.AuditExecutor;
import com.garlator.sdccore.protocols.taxapi.TaxApiClient;
import com.garlator.sdccore.protocols.taxcard.CardReader;
import com.garlator.sdccore.ui.EnterPinCodeDialog;
import com.garlator.sdccore.ui.MainPanel;
import com.garlator.sdccore.ui.SdcTrayIcon;
import com.garlator.sdccore.ui.SelectDriveChooser;
import com.garlator.sdccore.ui.SettingsDialog;
import com.garlator.sdccore.ui.UiUtil;
import com.garlator.sdccore.utils.FsUtil;
import com.garlator.sdccore.utils.helpers.FileDrive;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The desktop program: starts the services, shows MainPanel and the tray icon, and turns
 * EventManager events into UI refreshes, notices and API server restarts.
 */
public class SdcApplication extends Application implements EventManager.EventListener {

	private static final Logger logger = LogManager.getLogger(SdcApplication.class);

	public static final String LOG_DIRECTORY = "../logs";

	private MainPanel mainPanel;

	/**
	 * The part of the start that needs no window: settings, local storage, the local API and the
	 * event listener.
	 */
	public void startServices() {
		// Loaded first so the port setting exists before the local API starts.
		AppSettings.getInstance();
		FsUtil.createLocalFileStorage();
		FsUtil.createAuditDirectory();
		// Registered before mainPanel exists, which is why the event handlers check mainPanel for
		// null.
		EventManager.getInstance().addListener(this);
		LocalApiServer.getInstance().start();
	}

	@Override
	public void start(Stage stage) {
		startServices();

		mainPanel = new MainPanel();
		mainPanel.getMainMenuBar().setShowSettingsAction(e -> new SettingsDialog(AppSettings.getInstance().getProperties()).showAndWait());
		mainPanel.getMainMenuBar().setEnterPinAction(e -> new EnterPinCodeDialog().showAndWait());
		mainPanel.getMainMenuBar().setStartAuditAction(e -> onDrive(this::localAudit));
		mainPanel.getMainMenuBar().setLoadCommandsAction(e -> onDrive(this::loadCommands));
		mainPanel.getMainMenuBar().setExportLogFileAction(e -> onDrive(this::exportLogs));
		mainPanel.getMainMenuBar().setEnterrestartAction(e -> LocalApiServer.getInstance().restart());

		URL logo = getClass().getResource("/com/garlator/sdccore/logo.png");
		Scene scene = new Scene(mainPanel, 900, 560);
		scene.getStylesheets().add(getClass().getResource("/styles/application.css").toExternalForm());
		stage.setScene(scene);
		stage.setTitle("L-PFR");
		stage.getIcons().add(new Image(logo.toString()));

		if (FXTrayIcon.isSupported()) {
			// With a tray, closing the window only hides it; the tray's exit ends the program.
			Platform.setImplicitExit(false);
			SdcTrayIcon trayIcon = new SdcTrayIcon(stage, logo);
			trayIcon.setShowScreenAction(e -> stage.show());
			trayIcon.setExitAppAction(e -> exit());
			trayIcon.show();
		} else {
			stage.setOnCloseRequest(e -> exit());
		}
		stage.show();
		// Filled from the current state once the window is shown; later refreshes come through
		// UpdateUI events and notifications.
		mainPanel.update(AppState.getInstance());

		// Started only after mainPanel is set, so card events can already update the window.
		CardReader.getInstance().start();
		TaxApiClient.getInstance().startOnlineNotifier(mainPanel.getStatusTabPanel());
	}

	private void exit() {
		logger.info("Exiting");
		CardReader.getInstance().stop();
		TaxApiClient.getInstance().stop();
		LocalApiServer.getInstance().stop();
		Platform.exit();
		// Ends the JVM even if non-daemon threads remain, which matters when implicit exit has
		// been turned off for the tray.
		System.exit(0);
	}

	/** Writes the card's audit packages and proof of audit request to {drive}/{uid}/. */
	String localAudit(FileDrive drive) throws Exception {
		AuditExecutor.getInstance().startLocalAudit(AppState.getInstance(), drive.getRootPath());
		return "Lokalna revizija je zapisana na " + drive.getRootPath();
	}

	/** Runs TaxCore's commands file for this card, {drive}/{uid}-commands.json, offline. */
	String loadCommands(FileDrive drive) throws Exception {
		// Example: a UID of ABC123 reads ABC123-commands.json from the drive root. With no
		// certificate loaded, this throws, and onDrive reports the exception.
		String uid = AppState.getInstance().getTaxCardCertificate().getSubject().getSerialNumber();
		String json = FsUtil.readFileToString(new File(drive.getRootPath(), uid + "-commands.json"));
		List<TaxCoreCommandResponse> responses = TaxApiClient.getInstance().executeTaxCoreCommands(json, null, AppState.getInstance(), false);
		// Example: 4 responses of which 3 succeeded give "Uspešno izvršeno komandi: 3 od 4".
		return "Uspešno izvršeno komandi: " + responses.stream().filter(TaxCoreCommandResponse::getSuccess).count() + " od " + responses.size();
	}

	/** Zips the log folder onto the drive. */
	String exportLogs(FileDrive drive) throws Exception {
		// Named from local time down to the second, so two exports within the same second get the
		// same name.
		String zipName = "sdc-logs-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip";
		FsUtil.zipFolder(new File(LOG_DIRECTORY).getAbsolutePath(), new File(drive.getRootPath(), zipName).getPath());
		return "Log fajlovi su izvezeni u " + zipName;
	}

	private interface DriveAction {
		String run(FileDrive drive) throws Exception;
	}

	/**
	 * Lets the user choose a removable drive, runs the action on it and shows its outcome.
	 */
	private void onDrive(DriveAction action) {
		Optional<FileDrive> drive = new SelectDriveChooser(FsUtil.getAvailableDrives(true)).showAndWait();
		// An empty result from the chooser skips the action.
		if (drive.isPresent()) {
			try {
				// The action runs on the FX thread, so the window waits until it returns; the text
				// it returns becomes the info message.
				UiUtil.createAlertInfoDialog(action.run(drive.get())).showAndWait();
			} catch (Exception exception) {
				logger.error("Drive action failed", exception);
				// String.valueOf shows "null" for an exception without a message instead of
				// failing.
				UiUtil.createAlertErrorDialog(String.valueOf(exception.getMessage())).showAndWait();
			}
		}
	}

	@Override
	public void onSystemEvent(SystemEvent event) {
		if (SystemEventType.RestartApiServer == event.getSystemEventType()) {
			// Runs on the posting thread, because EventManager delivers synchronously;
			// LocalApiServer's restart is synchronized.
			LocalApiServer.getInstance().restart();
		} else if (SystemEventType.UpdateUI == event.getSystemEventType() && mainPanel != null) {
			// Moved to the FX thread because events can be posted from the card, online and API
			// threads.
			Platform.runLater(() -> mainPanel.update(AppState.getInstance()));
		}
	}

	@Override
	public void onNotification(NotificationSeverity severity, String message) {
		// Logged even before the window exists.
		logger.info("Notification {}: {}", severity, message);
		if (mainPanel == null) {
			return;
		}
		Platform.runLater(() -> {
			mainPanel.update(AppState.getInstance());
			if (NotificationSeverity.Error == severity) {
				// show returns at once, so each notification opens its own alert without waiting
				// for earlier ones to close.
				UiUtil.createAlertErrorDialog(message).show();
			} else if (NotificationSeverity.Warning == severity) {
				UiUtil.createAlertWarnDialog(message).show();
			} else {
				UiUtil.createAlertInfoDialog(message).show();
			}
		});
	}
}
