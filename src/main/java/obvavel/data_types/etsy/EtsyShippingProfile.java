/*
 * A shipping profile: origin, postal code, handling fees and lists of destinations and upgrades.
 * isShippingProfileSame compares an old and a new profile entry by entry, pairing destinations and
 * upgrades through their equals and then checking terms with isSameAs. copyShippingProfile makes a
 * copy whose lists can change independently but whose entries are shared.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

import obvavel.data_types.Location;

public class EtsyShippingProfile {
	public long id = -1;
	public String title = "";
	
	public Location origin_country;
	
	public String postal_code = "";
	
	public float domestic_handling_fee = 0.0f;
	public float international_handling_fee = 0.0f;
	
	public String profile_type = "";
	
	public Vector<EtsyShippingDestination> destinations = new Vector<>();
	public Vector<EtsyShippingUpgrade> upgrades = new Vector<>();
	
	public boolean valuesChanged = false;
	
	public EtsyShippingProfile() {
		
	}
	
	public EtsyShippingProfile(long id) {
		this.id = id;
	}
	
	public EtsyShippingProfile(String title) {
		this.title = title;
	}
	
	public EtsyShippingProfile(String title, long id) {
		this.title = title;
		this.id = id;
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	/**
	 * Returns true only when the counts, origin, postal code and every paired destination and
	 * upgrade agree. Because the counts must be equal, each entry of o must find a partner in n.
	 */
	public static boolean isShippingProfileSame(EtsyShippingProfile o, EtsyShippingProfile n) {
		if (o.destinations.size() != n.destinations.size()) {
			return false;
		}
		
		if (o.upgrades.size() != n.upgrades.size()) {
			return false;
		}
		
		// Origins are compared only when both are set, so a null origin on either side passes this
		// step.
		if (o.origin_country != null && n.origin_country != null) {
			if (!o.origin_country.equals(n.origin_country)) {
				return false;
			}
		}
		
		if (!o.postal_code.equals(n.postal_code)) {
			return false;
		}
		
		for (EtsyShippingDestination esd : o.destinations) {
			// indexOf uses EtsyShippingDestination.equals, which pairs by id, country or region
			// rather than by cost. isSameAs then checks the costs, days, carrier and mail class.
			int i = n.destinations.indexOf(esd);
			
			if (i != -1) {
				EtsyShippingDestination temp_d = n.destinations.get(i);
				
				if (!temp_d.isSameAs(esd)) {
					return false;
				}
			}
			else {
				return false;
			}
		}
		
		for (EtsyShippingUpgrade eu : o.upgrades) {
			// Upgrades are paired by name and the domestic flag, then compared in full with
			// isSameAs.
			int i = n.upgrades.indexOf(eu);
			
			if (i != -1) {
				EtsyShippingUpgrade temp_u = n.upgrades.get(i);
				
				if (!temp_u.isSameAs(eu)) {
					return false;
				}
			}
			else {
				return false;
			}
		}
	
		return true;
	}
	
	public void print() {
		if (origin_country != null) {
			System.out.println("origin: " + origin_country.name);
		}
		else {
			System.out.println("origin: null");
		}
		
		System.out.println("postal code: " + postal_code);
		
		for (EtsyShippingDestination esd : destinations) {
			if (esd.destination_country != null) {
				System.out.print(" c: " + esd.destination_country.name);
			}
			
			if (esd.destination_region != null) {
				System.out.print(" r: " + esd.destination_region.name);
			}
			
			System.out.println("");
		}
	}
	
	/**
	 * Only title, id, origin and postal code are carried over, along with the lists. The
	 * destination and upgrade objects are the same instances as in o, so editing one through the
	 * copy also changes the original.
	 */
	public static EtsyShippingProfile copyShippingProfile(EtsyShippingProfile o) {
		EtsyShippingProfile est = new EtsyShippingProfile();
		est.title = o.title;
		est.id = o.id;
		
		est.origin_country = o.origin_country;
		
		est.postal_code = o.postal_code;
		
		est.destinations.addAll(o.destinations);
		est.upgrades.addAll(o.upgrades);
		
		return est;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingProfile) {
			EtsyShippingProfile ec = (EtsyShippingProfile)o;
			
			// Only the id is compared, so two profiles left at -1 count as equal.
			if (ec.id == id) {
				return true;
			}
		}
		
		return false;
	}
}
