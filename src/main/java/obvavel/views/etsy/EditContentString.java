/*
 * Pairs a string value with an action code, stored as a long though the constructor takes an int.
 */
package obvavel.views.etsy;

class EditContentString
{
   String value;
   long choice_what_to_do;
   
   public EditContentString(int choice_what_to_do, String value)
   {
	   this.choice_what_to_do = choice_what_to_do;
	   this.value = value;
   }
}
