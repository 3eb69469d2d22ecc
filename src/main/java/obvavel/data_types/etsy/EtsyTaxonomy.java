/*
 * A node in the category tree, linked through parent and children and ordered by name through its
 * own Comparator implementation.
 */
package obvavel.data_types.etsy;

import java.util.Comparator;
import java.util.Vector;

/**
 * Any instance can serve as the comparator, because compare uses only its two arguments and never
 * the instance's own fields.
 */
public class EtsyTaxonomy implements Comparator<EtsyTaxonomy> {
	public long id = -1;
	public int level = -1;
	public long parent_id = -1;
	
	public EtsyTaxonomy parent = null;
	
	public String name = "";
	
	public Vector<String> path = new Vector<>();
	
	public Vector<EtsyTaxonomy> children = new Vector<>();
	
	public EtsyTaxonomy() {
		
	}
	
	public EtsyTaxonomy(String s) {
		name = s;
	}
	
	public String toString() {
		return name;
	}
	
	public String toStringFull() {
		return id + " " + level + " " + name + " " + parent_id + " " + children.size() + " " + path;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomy) {
			EtsyTaxonomy ec = (EtsyTaxonomy)o;
			
			// Either a matching id or a matching name makes two nodes equal, so same-named
			// categories under different parents compare equal.
			if (ec.id == id) {
				return true;
			}
			
			if (ec.name.equals(name)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int compare(EtsyTaxonomy t, EtsyTaxonomy t1) {
		// String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
		return t.name.compareTo(t1.name);
	}
}
