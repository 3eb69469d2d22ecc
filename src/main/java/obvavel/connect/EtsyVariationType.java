/*
 * Holds one variation property, which lists show by display_name. Two instances are equal when
 * their property_id matches, even if their names differ.
 */
package obvavel.connect;

public class EtsyVariationType {
	public long property_id = -1;
	public String name = "";
	public String display_name = "";

	public EtsyVariationType(long property_id, String name, String display_name) {
		this.property_id = property_id;
		this.name = name;
		this.display_name = display_name;
	}

	@Override
	public String toString() {
		return display_name;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyVariationType) {
			EtsyVariationType t = (EtsyVariationType)o;
			return t.property_id == property_id;
		}
		return false;
	}
}
