/*
 * A paid shipping upgrade of a profile, domestic or international, with its carrier, mail class,
 * delivery window and two costs. equals pairs upgrades by name and scope, and isSameAs compares
 * the full terms, which is how EtsyShippingProfile.isShippingProfileSame uses them.
 */
package obvavel.data_types.etsy;

public class EtsyShippingUpgrade implements Cloneable {
	public long id = -1;
	public long shop_id = -1;
	
	public long shipping_profile_id = -1;
	
	public int type = -1;
	
	public boolean domestic = true;
	public String name = "";
	
	public int shipping_carrier_id = 0;
	public String mail_class = "";
	
	public int min_delivery_days = 0;
	public int max_delivery_days = 0;
	
	private float primary_cost = 0;
	private float secondary_cost = 0;
	
	public EtsyShippingUpgrade(String name, boolean domestic) {
		this.name = name;
		this.domestic = domestic;
	}
	
	public EtsyShippingUpgrade() {
		
	}
	
	public EtsyShippingUpgrade(String name, boolean domestic, float primary_cost, float secondary_cost) {
		this.name = name;
		this.domestic = domestic;
		this.primary_cost = primary_cost;
		this.secondary_cost = secondary_cost;
	}
	
	/**
	 * Returns 0 for domestic and 1 for international, derived from the domestic flag and not from
	 * the type field.
	 */
	public int getUpgradeType() {
		if (domestic) {
			return 0;
		}
		
		return 1;
	}
	
	public boolean isDomestic() {
		return domestic;
	}

	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingUpgrade) {
			EtsyShippingUpgrade ec = (EtsyShippingUpgrade)o;
			
			// Costs and carrier are not part of equality, so an upgrade with a changed price still
			// pairs with its old version.
			if (ec.name.equals(name) && ec.domestic == domestic) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Also checks the name, unlike EtsyShippingDestination.isSameAs, and compares costs with exact
	 * float equality.
	 */
	public boolean isSameAs(EtsyShippingUpgrade d) {
		if (name.equals(d.name)
			&&
			primary_cost == d.getPrimaryCost()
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
		System.out.println("  " + name);
		System.out.println("  " + min_delivery_days + " - " + max_delivery_days);
		System.out.println("  " + domestic);
		System.out.println("  " + shipping_carrier_id + ":" + mail_class);
		System.out.println("  "+primary_cost+" and "+secondary_cost);
	}
}
