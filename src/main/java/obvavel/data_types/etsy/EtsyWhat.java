/*
 * Holds a pair of labels, an original value and a display value. Two instances count as equal when
 * either label matches, and toString yields the display label.
 */
package obvavel.data_types.etsy;

public class EtsyWhat 
{
	private String original_mode = "";
	private String view_mode = "";
	
	public EtsyWhat(String original, String view)
	{
		this.original_mode = original;
		this.view_mode = view;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof EtsyWhat)
		{
			EtsyWhat t = (EtsyWhat) o;
			
			if (t.original_mode.equals(this.original_mode))
				return true;
			else if (t.view_mode.equals(this.view_mode))
				return true;
		}
		return false;
	}
	
	@Override
	public String toString() { return view_mode;	}
	public String getOriginal() { return original_mode; }
}
