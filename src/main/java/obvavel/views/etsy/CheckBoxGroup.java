/*
 * Keeps a list of check boxes and counts how many are selected, scanning the whole list on each
 * call.
 */
package obvavel.views.etsy;

import java.util.Vector;

import javafx.scene.control.CheckBox;

class CheckBoxGroup
{
	Vector<CheckBox> group = new Vector<CheckBox>();
		
	public int numberOfSelectedCheckboxesInGroup()
	{
		int c = 0;
		for (CheckBox cb : group)
			if (cb.isSelected())
				c++;
		return c;
	}
}
