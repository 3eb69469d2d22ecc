/*
 * Stand-in for the ShopShaper licence server (https://www.appsite.example/shopshaper/access.php,
 * EtsyConnect.checkAccessRight). It always refuses: {"code":"100","text":"access refused"} and never "300",
 * so the program's refusal path runs and no "whens" are handed out. There is no way to make it accept.
 */
package stub;

import com.google.gson.JsonObject;

import java.util.Map;

import stub.EtsyStubs.Reply;
import stub.EtsyStubs.Request;

public class LicenceServer {
	public Reply handle(Request r) {
		if (!r.method.equals("POST")) {
			return Reply.error(405, "method " + r.method + " is not allowed here");
		}
		Map<String, String> p = r.form();
		System.out.println("stub: licence check task=" + p.get("task") + " shopname=" + p.get("shopname") + " version=" + p.get("version")
				+ " os=" + p.get("os") + ": refused");
		JsonObject o = new JsonObject();
		o.addProperty("code", "100");
		o.addProperty("text", "access refused");
		return Reply.json(200, o);
	}
}
