/*
 * An Etsy shop built on the shared Shop type: its listings grouped by state, sections, shipping
 * profiles, return and processing policies, and the access and refresh tokens for API calls.
 * hasTokenExpired and getTokenExpiresOn read the expiry set through either setTokenExpiresOn
 * overload. equals and hashCode both rely on shop_id, so they stay consistent in hash collections.
 */
package obvavel.data_types.etsy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Vector;

import obvavel.data_types.Shop;

public class EtsyShop extends Shop {
	public String shipping_from_country_iso = "";
	public String shop_location_country_iso = "";
		
	public Vector<EtsyShippingCarrier> shipping_carriers = new Vector<>(0);
	public Vector<EtsyListing> section_listings = new Vector<>(0);
	public Vector<EtsyListing> active_listings = new Vector<>(0);
	public Vector<EtsyListing> inactive_listings = new Vector<>(0);
	public Vector<EtsyListing> expired_listings = new Vector<>(0);
	public Vector<EtsyListing> draft_listings = new Vector<>(0);
	public Vector<EtsyListing> soldout_listings = new Vector<>(0);
	public Vector<Locale> languages = new Vector<>(0);
	public boolean has_tax_preferences = false;
	
	public Vector<EtsySection> sections = new Vector<>();
	
	public Vector<EtsyShippingProfile> shipping_templates = new Vector<>();
	
	public Vector<EtsyReturnPolicy> return_policies = new Vector<>();
	
	public Vector<EtsyProcessingProfile> processing_profiles = new Vector<>();
	
	//auth and tracking stuff
	private String access_token = "";
	private String refresh_token = "";
	private LocalDateTime token_expires_on = null;
	
	public EtsyShop() {
		// type is inherited from Shop, and both constructors set it to "Etsy".
		type = "Etsy";
	}
	
	public EtsyShop(String at, String ts) {
		type = "Etsy";
		access_token = at;
	}
	
	/**
	 * Uses an exact, case-sensitive match against each section's name.
	 */
	public boolean hasSection(String s) {
		for (int i=0; i<sections.size(); i++) {
			EtsySection e = sections.elementAt(i);
			
			if (e.name.equals(s)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void setAccessToken(String at) {
		access_token = at;
	}
	
	public String getAccessToken() {
		return access_token;
	}
	
	public String getTokenSecret() {
		return "";
	}
	
	public void setRefreshToken(String rt) {
		refresh_token = rt;
	}
	
	public String getRefreshToken() {
		return refresh_token;
	}
	
	/**
	 * For example, expires_in 3600 sets the expiry one hour after the moment of the call.
	 */
	public void setTokenExpiresOn(int expires_in) {
		//expires_in is returned in seconds
		token_expires_on = LocalDateTime.now().plus(Duration.ofSeconds(expires_in));
	}
	
	public void setTokenExpiresOn(String expires_on) {
		try {
			// Expects the format that LocalDateTime.toString produces. Any unparseable or null
			// string is caught and leaves the expiry unset.
			token_expires_on = LocalDateTime.parse(expires_on);
		}
		catch (Exception e) {
			token_expires_on = null;
		}
	}
	
	public LocalDateTime getTokenExpiresOn() {
		if (token_expires_on != null) {
			return token_expires_on;
		}

		// With no expiry stored, the current time is returned in its place.
		return LocalDateTime.now();
	}
	
	public boolean hasTokenExpired() {
		if (token_expires_on != null) {
			return LocalDateTime.now().isAfter(token_expires_on);
		}
		else {
			// An unset expiry counts as expired, so a shop loaded without one is treated as
			// needing a new token.
			return true;
		}
	}
	
	@Override
	public String toString() {
		return shop_name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof EtsyShop) {
			EtsyShop t = (EtsyShop)o;
			// shop_id comes from Shop and must be non-null for both this and hashCode, since both
			// call methods on it.
			return (t.shop_id.equals(shop_id));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return shop_id.hashCode();
	}
}
