/*
 * Keeps a list of listeners and calls each of them, in registration order, for every system event
 * or notification posted. Delivery runs synchronously on the posting thread, so a slow listener
 * delays the poster and every listener after it.
 */
package com.garlator.sdccore;

import com.garlator.sdccore.events.NotificationSeverity;
import com.garlator.sdccore.events.SystemEvent;
import com.garlator.sdccore.events.SystemEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delivers system events and user notifications to the registered listeners, on the caller's
 * thread. A failing listener is logged and the others still get the event.
 */
public class EventManager {

	private static final Logger logger = LogManager.getLogger(EventManager.class);

	private static final EventManager instance = new EventManager();

	public interface EventListener {
		void onSystemEvent(SystemEvent event);

		void onNotification(NotificationSeverity severity, String message);
	}

	/**
	 * Copy-on-write: each post iterates over a snapshot, so listeners added or removed during
	 * delivery take effect from the next post on.
	 */
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

	private EventManager() {
	}

	public static EventManager getInstance() {
		return instance;
	}

	public void addListener(EventListener listener) {
		// There is no duplicate check: adding the same listener twice makes it receive each event
		// twice.
		listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public void postUpdateUIEvent() {
		postSystemEvent(SystemEventType.UpdateUI);
	}

	public void postSystemEvent(SystemEventType systemEventType) {
		// A single event object is created per post and shared by all listeners.
		SystemEvent event = new SystemEvent(systemEventType);
		for (EventListener listener : listeners) {
			try {
				listener.onSystemEvent(event);
			} catch (Exception e) {
				logger.error("Event listener failed on {}", systemEventType, e);
			}
		}
	}

	public void postInfoNotification(String message) {
		postNotification(NotificationSeverity.Info, message);
	}

	public void postWarningNotification(String message) {
		postNotification(NotificationSeverity.Warning, message);
	}

	public void postErrorNotification(String message) {
		postNotification(NotificationSeverity.Error, message);
	}

	private void postNotification(NotificationSeverity severity, String message) {
		for (EventListener listener : listeners) {
			try {
				listener.onNotification(severity, message);
			} catch (Exception e) {
				logger.error("Event listener failed on {} notification", severity, e);
			}
		}
	}
}
