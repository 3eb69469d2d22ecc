/*
 * A carrier's mail class that lists show by name. Equality goes by key alone, so an instance built
 * from a key equals the fully filled one.
 */
package obvavel.data_types.etsy;

public class EtsyShippingCarrierMailClass {
	public String key = "";
	public String name = "";

	public EtsyShippingCarrierMailClass() {

	}

	public EtsyShippingCarrierMailClass(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingCarrierMailClass) {
			EtsyShippingCarrierMailClass c = (EtsyShippingCarrierMailClass)o;
			return c.key.equals(key);
		}
		return false;
	}
}
