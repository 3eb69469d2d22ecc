/*
 * Models one product variant of a listing: a SKU, the property values that select the variant, and
 * its offerings. equals compares two variants by SKU, property values and offerings, and relies on
 * EtsyPropertyValue.equals for the property lookup. The static helpers scan a list of variants for
 * an option combination by reading the first value of each property.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyProduct {
	/**
	 * -1 means no id has been assigned.
	 */
	public long product_id = -1;
	
	public String sku = "";
	public Vector<EtsyPropertyValue> property_values = new Vector<>();
	public Vector<EtsyOffering> offerings = new Vector<>();
	
	public boolean is_deleted = false;
	
	@Override
	public String toString() {
		String s = "";
		
		s += "sku: " + sku + "\n";
		
		for (EtsyPropertyValue e : property_values) {
			// Only the first value of each property is printed, and an empty value list prints
			// nothing in its place.
			s += e.property_name + " " + e.scale_name + " " + (e.values.isEmpty() ? "" : e.values.firstElement()) + "\n";
		}
		
		for (EtsyOffering eo : offerings) {
			s += "offering: " + eo.price + " " + eo.quantity + " " + eo.is_enabled + "\n";
		}
		
		return s;
	}
	
	@Override
	public boolean equals(Object o) {
		EtsyProduct ep = (EtsyProduct)o;
		
		// Differing counts settle the answer before any element lookup is done.
		if (offerings.size() != ep.offerings.size() || property_values.size() != ep.property_values.size()) {
			return false;
		}
			
		if (!sku.equals(ep.sku)) {
			return false;
		}
		
		// Each property of the other product is found in this one through
		// EtsyPropertyValue.equals, which matches by property id or by name, scale name and
		// values. The scale id is then checked separately because that equals ignores it.
		for (EtsyPropertyValue epv : ep.property_values) {
			int i = property_values.indexOf(epv);
			if (i == -1) {
				return false;
			}
			
			EtsyPropertyValue t_epv = property_values.get(i);
				
			if (epv.scale_id != t_epv.scale_id) {
				return false;
			}
		}
		
		// Offerings are matched through EtsyOffering.equals, checking this product's offerings
		// against the other's, the opposite direction to the property loop.
		for (EtsyOffering eo : offerings) {
			if (ep.offerings.contains(eo) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Matches options by position: options.get(0) against the first value of the first property,
	 * and options.get(1) against the first value of the second. Each property must hold at least
	 * one value, or Vector.get throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean containsOption(Vector<EtsyProduct> products, Vector<String> options) {
		for (EtsyProduct ep : products) {
			if (ep.property_values.size() == 1 && options.size() == 1) {
				if (ep.property_values.get(0).values.get(0).equals(options.get(0))) {
					return true;
				}
			}
			else if (ep.property_values.size() == 2 && options.size() == 2) {
				if (ep.property_values.get(0).values.get(0).equals(options.get(0)) && ep.property_values.get(1).values.get(0).equals(options.get(1))) {
					return true;
				}
			}
			else return false;
		}
		
		return false;
	}
	
	/**
	 * Compares option with the first value of each product's first property.
	 */
	public static boolean containsFirstVariationOption(Vector<EtsyProduct> products, String option) {
		for (EtsyProduct ep : products) {
			if (ep.property_values.size() > 0) {
				if (ep.property_values.get(0).values.get(0).equals(option)) {
					return true;
				}
			}
			else return false;
		}
		
		return false;
	}
	
	/**
	 * Compares option with the first value of each product's second property, so only products
	 * with at least two properties can match.
	 */
	public static boolean containsSecondVariationOption(Vector<EtsyProduct> products, String option) {
		for (EtsyProduct ep : products) {
			if (ep.property_values.size() > 1) {
				if (ep.property_values.get(1).values.get(0).equals(option)) {
					return true;
				}
			}
			else return false;
		}
		
		return false;
	}
}
