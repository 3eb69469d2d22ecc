/*
 * A data-free JavaFX event that signals a photo click.
 */
package util;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * 
 * @description Photo Clicked Event model
 *
 */
public class PhotoClickedEvent  extends Event {

	/**
	 * Subtype of Event.ANY, so handlers for ANY also receive it.
	 */
	public static final EventType<PhotoClickedEvent> PHOTO_CLICKED = new EventType<PhotoClickedEvent>(Event.ANY, "PHOTO_CLICKED");

	public PhotoClickedEvent() {
		super(PHOTO_CLICKED);
	}

}
