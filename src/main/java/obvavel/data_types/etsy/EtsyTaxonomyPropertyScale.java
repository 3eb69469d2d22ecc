/*
 * A measurement scale of a category property, matched by scale id or else by display name.
 */
package obvavel.data_types.etsy;

public class EtsyTaxonomyPropertyScale {
	public long property_id = -1;
	public long scale_id = -1;
	
	public String display_name = "";
	public String description = "";
	
	public EtsyTaxonomyPropertyScale() {
		
	}
	
	public EtsyTaxonomyPropertyScale(String n) {
		display_name = n;
	}
	
	public EtsyTaxonomyPropertyScale(long p, long i, String n) {
		property_id = p;
		scale_id = i;
		display_name = n;
	}
	
	public EtsyTaxonomyPropertyScale(long p, long i) {
		property_id = p;
		scale_id = i;
	}
	
	public String toString() {
		return display_name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyPropertyScale) {
			EtsyTaxonomyPropertyScale ep = (EtsyTaxonomyPropertyScale)o;
			
			// Matching ids win even when both are -1, so two scales never given ids compare equal.
			if (ep.scale_id == scale_id) {
				return true;
			}
			else if (!ep.display_name.equals("") && ep.display_name.equals(display_name)) {
				return true;
			}
		}
		
		return false;
	}
}
