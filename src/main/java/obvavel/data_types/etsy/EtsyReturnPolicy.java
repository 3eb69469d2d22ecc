/*
 * Describes a shop's return policy and builds a readable label from its flags. The label, and so
 * toString, stays empty until setLabel runs after the flags and deadline are filled in.
 */
package obvavel.data_types.etsy;

public class EtsyReturnPolicy {
	public long return_policy_id = -1;
	
	public boolean accepts_returns = false;
	public boolean accepts_exchanges = false;
	public int return_deadline = -1;
	
	public String label = "";
	
	public EtsyReturnPolicy() {
		
	}
	
	/**
	 * For example, accepts_returns true, accepts_exchanges false and return_deadline 30 give
	 * "returns only, 30 days". When both flags are false, the deadline is not shown.
	 */
	public void setLabel() {
		if (accepts_returns && !accepts_exchanges) {
			label = "returns only, " + return_deadline + " days";
		}
		else if (!accepts_returns && accepts_exchanges) {
			label = "exchanges only, " + return_deadline + " days";
		}
		else if (accepts_returns && accepts_exchanges) {
			label = "returns and exchanges, " + return_deadline + " days";
		}
		else {
			label = "No returns or exchanges";
		}
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyReturnPolicy) {
			EtsyReturnPolicy erp = (EtsyReturnPolicy)o;
			
			// Only the id is compared, so two policies never given an id (both -1) count as equal.
			if (erp.return_policy_id == return_policy_id) {
				return true;
			}
		}
		
		return false;
	}
}
