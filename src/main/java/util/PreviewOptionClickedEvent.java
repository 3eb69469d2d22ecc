/*
 * A data-free JavaFX event that signals the preview option was clicked.
 */
package util;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * 
 * @description Preview Option Clicked Event model
 *
 */
public class PreviewOptionClickedEvent extends Event {

	public static final EventType<PreviewOptionClickedEvent> PREVIEW_OPTION = new EventType<PreviewOptionClickedEvent>(Event.ANY, "PREVIEW_OPTION");

	public PreviewOptionClickedEvent() {
		// Only the event type is set, and handlers filter on PREVIEW_OPTION.
		super(PREVIEW_OPTION);
	}

}
