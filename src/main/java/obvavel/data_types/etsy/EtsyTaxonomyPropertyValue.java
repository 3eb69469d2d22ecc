/*
 * A possible value of a category property, identified by value id and name, and optionally tied to
 * a scale and a variation image.
 */
package obvavel.data_types.etsy;

public class EtsyTaxonomyPropertyValue {
	public long property_id = -1;
	public long value_id = -1;
	
	public String name = "";
	public long scale_id = -1;
	
	public long variation_image_id = -1;
	
	public EtsyTaxonomyPropertyValue() {
		
	}
	
	public EtsyTaxonomyPropertyValue(String n) {
		name = n;
	}
	
	public EtsyTaxonomyPropertyValue(String n, long pid) {
		name = n;
		property_id = pid;
	}
	
	public EtsyTaxonomyPropertyValue(long p, long i, String n) {
		property_id = p;
		value_id = i;
		name = n;
	}
	
	public EtsyTaxonomyPropertyValue(long p, long i) {
		property_id = p;
		value_id = i;
	}
	
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyPropertyValue) {
			EtsyTaxonomyPropertyValue ep = (EtsyTaxonomyPropertyValue)o;
			
			// A set value id decides first, then a non-empty name. The last branch can only
			// succeed when both names are empty and both ids are -1, so two blank values compare
			// equal.
			if (value_id != -1 && ep.value_id == value_id) {
				return true;
			}
			else if (!name.equals("") && name.equals(ep.name)) {
				return true;
			}
			else if (ep.name.equals(name) && ep.value_id == value_id) {
				return true;
			}
		}
		
		return false;
	}
}
