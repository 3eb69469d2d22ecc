package obvavel.connect;

public abstract class Connect {
	public int response_code = -1;
	public String response_message = "";

	//address of the licence server
	String shopshaper_prefix = local("https://www.appsite.example/shopshaper/access.php");

	/**
	 * The setting "shopshaper.host" (e.g. http://127.0.0.1:8910) points every address the code names at this machine:
	 * scheme and host of the real address are replaced by it, the path stays. Without the setting the real address is used.
	 */
	public static String local(String address) {
		String host = System.getProperty("shopshaper.host", "");
		if (host.isEmpty()) {
			return address;
		}
		int i = address.indexOf('/', address.indexOf("//") + 2);
		return host + address.substring(i);
	}

	public void resetResponse() {
		response_code = -1;
		response_message = "";
	}

	public void setResponse(int code, String message) {
		response_code = code;
		response_message = message;
	}

	public abstract boolean checkAccessRight(String name, String key, String version, String os);
}
