/*
 * A property that a category offers, with its scales, its possible values and the values chosen.
 * Possible values can be filtered down to one scale.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyTaxonomyProperty {
	public long property_id = -1;
	
	public String name = "";
	public String display_name = "";
	
	public Vector<EtsyTaxonomyPropertyScale> scales = new Vector<>();
	
	public boolean is_required = false;
	public boolean supports_attributes = false;
	public boolean supports_variations = false;
	public boolean is_multivalued = false;
	
	public Vector<EtsyTaxonomyPropertyValue> possible_values = new Vector<>();
	public Vector<EtsyTaxonomyPropertyValue> selected_values = new Vector<>();
	
	public EtsyTaxonomyProperty() {
		
	}
	
	public EtsyTaxonomyProperty(long i, String s) {
		property_id = i;
		display_name = s;
	}
	
	public EtsyTaxonomyProperty(String s) {
		display_name = s;
	}
	
	public EtsyTaxonomyProperty(long i) {
		property_id = i;
	}
	
	public String toString() {
		return display_name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomyProperty) {
			EtsyTaxonomyProperty ep = (EtsyTaxonomyProperty)o;
			
			// Only property_id is compared; names, scales and values are ignored.
			if (ep.property_id == property_id) {
				return true;
			}

		}
		
		return false;
	}
	
	/**
	 * Returns a new Vector, so adding to or removing from the result leaves possible_values
	 * unchanged. A sid of -1 returns the values that have no scale set.
	 */
	public Vector<EtsyTaxonomyPropertyValue> getPossibleValuesForScale(long sid) {
		Vector<EtsyTaxonomyPropertyValue> r = new Vector<>();
		
		for (EtsyTaxonomyPropertyValue v : possible_values) {
			if (v.scale_id == sid) {
				r.add(v);
			}
		}
		
		return r;
	}
}
