/*
 * Bundles one numeric edit: a float value, an action code and a code choosing between an absolute
 * value and a percentage. toString prints all three, separated by spaces.
 */
package obvavel.views.etsy;

class EditContentNumeric
{
	public float value;
	public int choice_what_to_do;
	public int choice_value_or_percent;
	
	public EditContentNumeric(int choice_what_to_do, float value, int choice_value_or_percent)
	{
		this.choice_what_to_do = choice_what_to_do;
		this.value = value;
		this.choice_value_or_percent = choice_value_or_percent;
	}
	
	@Override
	public String toString(){ return this.value + " " + choice_what_to_do + " " + choice_value_or_percent; }
	
}
