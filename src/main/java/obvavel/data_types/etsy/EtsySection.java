/*
 * A shop section that lists show by its name. Two sections are equal when their ids match,
 * whatever their names; the no-argument form keeps id -1.
 */
package obvavel.data_types.etsy;

public class EtsySection {
	public long id = -1;
	public String name = "";

	public EtsySection() {

	}

	public EtsySection(long id) {
		this.id = id;
	}

	public EtsySection(long id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsySection) {
			EtsySection s = (EtsySection)o;
			return s.id == id;
		}
		return false;
	}
}
