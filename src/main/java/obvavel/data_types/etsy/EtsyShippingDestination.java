/*
 * One destination entry of a shipping profile: where it ships to (a country or a region), plus
 * carrier, mail class, delivery window and two costs. equals decides whether two entries refer to
 * the same place, and isSameAs then compares their shipping terms.
 * EtsyShippingProfile.isShippingProfileSame uses the two in that order.
 */
package obvavel.data_types.etsy;

import obvavel.data_types.Location;

public class EtsyShippingDestination implements Cloneable {
	public String name = "";
	public long destination_id = -1;
	public long shipping_profile_id = -1;
	
	public Location origin_country;
	
	public Location destination_country = null;
	public Location destination_region = null;
	
	public int shipping_carrier_id = 0;
	public String mail_class = "";
	
	public int min_delivery_days = 0;
	public int max_delivery_days = 0;
	
	/**
	 * The costs are private and are read and written only through the getters and setters below.
	 */
	private float primary_cost = 0;
	private float secondary_cost = 0;
	
	public EtsyShippingDestination() {
		
	}
	
	/**
	 * The Location's is_country flag decides which of the two destination fields is filled. The
	 * other stays null, and isCountry tests exactly that.
	 */
	public EtsyShippingDestination(Location destination) {
		name = destination.name;
		
		if (destination.is_country) {
			destination_country = destination;
		}
		else {
			destination_region = destination;
		}
	}
	
	public EtsyShippingDestination(Location destination, float primary_cost, float secondary_cost) {
		name = destination.name;
		
		if (destination.is_country) {
			destination_country = destination;
		}
		else {
			destination_region = destination;
		}
		
		this.primary_cost = primary_cost;
		this.secondary_cost = secondary_cost;
	}
	
	public boolean isCountry() {
		if (destination_country != null) {
			return true;
		}
		
		return false;
	}
	
	public String toString() {
		return name + " " + destination_region + " " + destination_country;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingDestination) {
			EtsyShippingDestination ec = (EtsyShippingDestination)o;
			
			// Checked in order: the stored id when set, then the country, then the region. A
			// country entry and a region entry never match each other unless their ids match.
			if (destination_id != -1 && destination_id == ec.destination_id) {
				return true;
			}
			else if (destination_country != null && ec.destination_country != null && ec.destination_country.equals(destination_country)) {
				return true;
			}
			else if (destination_region != null && ec.destination_region != null && ec.destination_region.equals(destination_region)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSameAs(EtsyShippingDestination d) {
		// Ignores the name and the destination itself, so it only makes sense on entries that
		// equals has already paired.
		if (primary_cost == d.getPrimaryCost()
			&&
			secondary_cost == d.getSecondaryCost()
			&&
			min_delivery_days == d.min_delivery_days
			&&
			max_delivery_days == d.max_delivery_days
			&&
			shipping_carrier_id == d.shipping_carrier_id 
			&&
			mail_class.equals(d.mail_class)) {
			return true;
		}
		
		return false;
	}
	
	public float getPrimaryCost() {
		return primary_cost;
	}
	
	public float getSecondaryCost() {
		return secondary_cost;
	}
	
	public void setPrimaryCost(float p) {
		primary_cost = p;
	}
	
	public void setSecondaryCost(float s) {
		secondary_cost = s;
	}
	
	public void setCosts(float p, float s) {
		primary_cost = p;
		secondary_cost = s;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void printInfo() {
		if (destination_country != null) {
			System.out.println("to country " + destination_country.code);
		}
		
		if (destination_region != null) {
			System.out.println("to region " + destination_region.code);
		}
		
		System.out.println("  " + min_delivery_days + " - " + max_delivery_days);
		System.out.println("  " + shipping_carrier_id + ":" + mail_class);
		System.out.println("  "+primary_cost+" and "+secondary_cost);
	}
}
