/*
 * Stores the URL, key and secret for a shop whose inherited type field both constructors set to
 * "Woo". Key and secret can be replaced later through setters, the URL only through the
 * constructor.
 */
package obvavel.data_types.woo;

import obvavel.data_types.Shop;

public class WooShop extends Shop {

	private String woo_url;
	private String key;
	private String secret;

	public WooShop() {
		this.type = "Woo";
	}

	public WooShop(String woo_url, String key, String secret) {
		this.type = "Woo";
		this.woo_url = woo_url;
		this.key = key;
		this.secret = secret;
	}


	public void setKey(String key) { this.key = key; }
	public void setSecret(String secret) { this.secret = secret; }

	public String getWooUrl() { return this.woo_url; }
	public String getKey() { return this.key; }
	public String getSecret() { return this.secret; }
}
