package com.cyverel;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Class of Events that will be fired to indicate progress and status of
 * tasks running in the application.
 */
public class AppEvent extends Event {
	/**
	 * Root type: handlers registered for ANY receive DONE, ERROR, SUCCESS and CANCELED, since each
	 * of those names ANY as its supertype.
	 */
	public static final EventType<AppEvent> ANY = new EventType<>(Event.ANY, "APP_EVENT");
	public static final EventType<AppEvent> DONE = new EventType<>(ANY, "DONE");
	public static final EventType<AppEvent> ERROR = new EventType<>(ANY, "ERROR");
	public static final EventType<AppEvent> SUCCESS = new EventType<>(ANY, "SUCCESS");
	public static final EventType<AppEvent> CANCELED = new EventType<>(ANY, "CANCELED");
	
    private final String message;

    /**
     * The message is stored as given, so it may be null.
     */
    public AppEvent(EventType<? extends AppEvent> eventType, String message) {
        super(eventType);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
