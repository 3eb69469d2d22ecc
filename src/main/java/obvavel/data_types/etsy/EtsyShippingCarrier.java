/*
 * A shipping carrier with its domestic and international mail classes. Equality goes by id when
 * one is set, and otherwise by name.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyShippingCarrier {
	public int id = 0;
	public String name = "";
	
	public Vector<EtsyShippingCarrierMailClass> domestic_classes = new Vector<>();
	public Vector<EtsyShippingCarrierMailClass> international_classes = new Vector<>();
	
	public EtsyShippingCarrier() {
		
	}
	
	public EtsyShippingCarrier(int id) {
		this.id = id;
	}
	
	public EtsyShippingCarrier(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingCarrier) {
			EtsyShippingCarrier esc = (EtsyShippingCarrier)o;
			
			// id 0 and an empty name both mean unset, so a carrier with neither an id nor a name
			// matches no carrier.
			if (id != 0 && id == esc.id) {
				return true;
			}
			else if (!name.equals("") && name.equals(esc.name)) {
				return true;
			}
		}
		
		return false;
	}
}
