package com.garlator.sdccore;

import javafx.application.Application;

/**
 * Program entry. JavaFX loaded from the classpath needs a main class that is not itself an
 * Application, so this one only launches SdcApplication.
 */
public class Main {

	public static void main(String[] args) {
		Application.launch(SdcApplication.class, args);
	}
}
