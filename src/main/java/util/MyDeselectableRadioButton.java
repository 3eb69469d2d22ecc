package util;

import javafx.event.ActionEvent;
import javafx.scene.control.RadioButton;

/**
 * A radio button that a second click deselects, so that a toggle group may have no selection.
 */
public class MyDeselectableRadioButton extends RadioButton {

	@Override
	public void fire() {
		if (!isDisabled()) {
			setSelected(!isSelected());
			fireEvent(new ActionEvent());
		}
	}
}
