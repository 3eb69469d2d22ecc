/*
 * A data-free JavaFX event that signals the remove option was clicked.
 */
package util;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * 
 * @description Remove Option Clicked Event model
 *
 */
public class RemoveOptionClickedEvent extends Event {

	/**
	 * Handlers register against this one shared type constant.
	 */
	public static final EventType<RemoveOptionClickedEvent> REMOVE_OPTION = new EventType<RemoveOptionClickedEvent>(Event.ANY, "REMOVE_OPTION");

	public RemoveOptionClickedEvent() {
		super(REMOVE_OPTION);
	}

}
