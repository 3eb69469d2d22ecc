/*
 * Stand-in for Etsy's Open API v3 (https://openapi.etsy.com/v3/application): answers exactly the requests
 * obvavel.connect.EtsyConnect sends, with the fields its parsers read. Public: /seller-taxonomy/...,
 * /shipping-carriers. Everything else needs "Authorization: Bearer <token>" from EtsyOAuth and may only
 * touch the token user's own shop. The state and the rules are in EtsyStore.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stub.EtsyStore.Inventory;
import stub.EtsyStore.Listing;
import stub.EtsyStore.ListingFile;
import stub.EtsyStore.Offering;
import stub.EtsyStore.Product;
import stub.EtsyStore.PropertyValue;
import stub.EtsyStore.ShippingProfile;
import stub.EtsyStore.Shop;
import stub.EtsyStore.User;
import stub.EtsyStore.VariationImage;
import stub.EtsyStubs.Part;
import stub.EtsyStubs.Reply;
import stub.EtsyStubs.Request;

/**
 * Routes each path under the application root to the shared EtsyStore, with one lock on the store
 * held for the whole request; unlike Etsy's Open API v3, which rejects any request that lacks an
 * x-api-key header, nothing in this class reads such a header, so the taxonomy and carrier paths
 * answer without a key and the other paths check only the bearer token.
 */
public class EtsyApi {
	private final EtsyStore store;
	private final EtsyOAuth oauth;

	public EtsyApi(EtsyStore store, EtsyOAuth oauth) {
		this.store = store;
		this.oauth = oauth;
	}

	/** rest: the path after /v3/application/ */
	public Reply handle(Request r, String rest) {
		String[] s = rest.split("/", -1);
		for (int i = 0; i < s.length; i++) {
			s[i] = EtsyStubs.decode(s[i]);
		}
		synchronized (store) {
			return dispatch(r, s);
		}
	}

	private static boolean at(String[] s, String... pattern) {
		if (s.length != pattern.length) {
			return false;
		}
		for (int i = 0; i < s.length; i++) {
			if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) {
				return false;
			}
		}
		return true;
	}

	private static String[] after(String[] s, int n) {
		return Arrays.copyOfRange(s, n, s.length);
	}

	private static Reply notAllowed(Request r) {
		return Reply.error(405, "method " + r.method + " is not allowed here");
	}

	private static long id(String text, String name) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException ex) {
			throw EtsyStore.bad(name + " must be an integer, not '" + text + "'");
		}
	}

	private static Reply ok(JsonObject o) {
		return Reply.json(200, o);
	}

	private Reply dispatch(Request r, String[] s) {
		// public requests (API key only)
		if (at(s, "seller-taxonomy", "nodes")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (EtsyStore.TaxonomyNode n : store.taxonomy) {
				a.add(store.taxonomyNodeJson(n));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(s, "seller-taxonomy", "nodes", "*", "properties")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			EtsyStore.TaxonomyNode n = store.taxonomy_map.get(id(s[2], "taxonomy_id"));
			if (n == null) {
				return Reply.error(404, "taxonomy node " + s[2] + " not found");
			}
			JsonArray a = new JsonArray();
			for (Long p : n.property_ids) {
				a.add(store.taxonomyPropertyJson(store.taxonomy_properties.get(p)));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(s, "shipping-carriers")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			String origin = r.query.get("origin_country_iso");
			if (origin == null || !EtsyStore.COUNTRIES.contains(origin)) {
				return Reply.error(400, "origin_country_iso must be a country code, not '" + origin + "'");
			}
			JsonArray a = new JsonArray();
			for (EtsyStore.Carrier c : store.carriers.getOrDefault(origin, List.of())) {
				a.add(store.carrierJson(c));
			}
			return ok(EtsyStore.results(a));
		}

		// private requests: a valid token of a user
		Long user_id = oauth.userOfToken(bearer(r));
		if (user_id == null) {
			JsonObject o = new JsonObject();
			o.addProperty("error", "invalid_token");
			o.addProperty("error_description", "access token missing, unknown or expired");
			return Reply.json(401, o);
		}
		User u = store.users.get(user_id);

		if (at(s, "users", "me")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonObject o = new JsonObject();
			o.addProperty("user_id", u.user_id);
			o.addProperty("shop_id", u.shop_id);
			return ok(o);
		}
		if (s.length >= 2 && s[0].equals("shops")) {
			Shop shop = store.shops.get(id(s[1], "shop_id"));
			if (shop == null) {
				return Reply.error(404, "shop " + s[1] + " not found");
			}
			if (shop.user_id != u.user_id) {
				return Reply.error(403, "shop " + shop.shop_id + " does not belong to user " + u.user_id);
			}
			return shopRequest(r, shop, after(s, 2));
		}
		if (s.length >= 2 && s[0].equals("listings")) {
			Listing l = store.listings.get(id(s[1], "listing_id"));
			if (l == null) {
				return Reply.error(404, "listing " + s[1] + " not found");
			}
			if (l.user_id != u.user_id) {
				return Reply.error(403, "listing " + l.listing_id + " does not belong to user " + u.user_id);
			}
			return listingRequest(r, store.shops.get(l.shop_id), l, after(s, 2));
		}
		return Reply.error(404, "no such resource /v3/application/" + String.join("/", s));
	}

	private static String bearer(Request r) {
		if (r.authorization == null) {
			return null;
		}
		String a = r.authorization.trim();
		if (a.regionMatches(true, 0, "Bearer ", 0, 7)) {
			return a.substring(7).trim();
		}
		return null;
	}

	// ---------------------------------------------------------------- /shops/{shop_id}/...

	private Reply shopRequest(Request r, Shop shop, String[] t) {
		if (t.length == 0) {
			return r.method.equals("GET") ? ok(store.shopJson(shop)) : notAllowed(r);
		}
		if (at(t, "sections")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (EtsyStore.Section x : shop.sections) {
				a.add(store.sectionJson(shop, x));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(t, "policies", "return")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (EtsyStore.ReturnPolicy x : shop.return_policies) {
				a.add(store.returnPolicyJson(shop, x));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(t, "readiness-state-definitions")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (EtsyStore.ReadinessState x : shop.readiness_state_definitions) {
				a.add(store.readinessJson(shop, x));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(t, "shipping-profiles")) {
			if (r.method.equals("GET")) {
				JsonArray a = new JsonArray();
				for (ShippingProfile sp : shop.shipping_profiles) {
					a.add(store.shippingProfileJson(sp));
				}
				return ok(EtsyStore.results(a));
			}
			if (r.method.equals("POST")) {
				return ok(store.shippingProfileJson(store.createShippingProfile(shop, r.form())));
			}
			return notAllowed(r);
		}
		if (t.length >= 2 && t[0].equals("shipping-profiles")) {
			ShippingProfile sp = store.profile(shop, id(t[1], "shipping_profile_id"));
			if (sp == null) {
				return Reply.error(404, "shipping profile " + t[1] + " not found in shop " + shop.shop_id);
			}
			if (t.length == 2) {
				if (r.method.equals("GET")) {
					return ok(store.shippingProfileJson(sp));
				}
				if (r.method.equals("DELETE")) {
					store.deleteShippingProfile(shop, sp);
					return Reply.noContent();
				}
				return notAllowed(r);
			}
			if (at(t, "*", "*", "destinations")) {
				return r.method.equals("POST") ? ok(store.destinationJson(sp, store.addDestination(sp, r.form()))) : notAllowed(r);
			}
			if (at(t, "*", "*", "upgrades")) {
				return r.method.equals("POST") ? ok(store.upgradeJson(sp, store.addUpgrade(sp, r.form()))) : notAllowed(r);
			}
		}
		if (at(t, "listings")) {
			if (r.method.equals("GET")) {
				return listings(r, shop);
			}
			if (r.method.equals("POST")) {
				Listing l = store.createListing(shop, r.form());
				return Reply.json(201, store.listingJson(l, Set.of()));
			}
			return notAllowed(r);
		}
		if (t.length >= 2 && t[0].equals("listings")) {
			Listing l = store.listings.get(id(t[1], "listing_id"));
			if (l == null || l.shop_id != shop.shop_id) {
				return Reply.error(404, "listing " + t[1] + " not found in shop " + shop.shop_id);
			}
			return shopListingRequest(r, shop, l, after(t, 2));
		}
		return Reply.error(404, "no such resource under shop " + shop.shop_id + ": " + String.join("/", t));
	}

	private Reply listings(Request r, Shop shop) {
		String state = r.query.getOrDefault("state", "active");
		EtsyStore.checkOneOf(state, EtsyStore.STATES, "state");
		int limit = r.query.containsKey("limit") ? EtsyStore.parseInt(r.query.get("limit"), "limit") : 25;
		int offset = r.query.containsKey("offset") ? EtsyStore.parseInt(r.query.get("offset"), "offset") : 0;
		if (limit < 1 || limit > 100) {
			return Reply.error(400, "limit must be between 1 and 100, not " + limit);
		}
		if (offset < 0) {
			return Reply.error(400, "offset must not be negative");
		}
		Set<String> includes = new HashSet<>();
		for (String inc : EtsyStore.parseList(r.query.get("includes"))) {
			includes.add(inc.toLowerCase(Locale.ROOT));
		}
		List<Listing> all = store.listingsOfShop(shop.shop_id, state);
		JsonArray a = new JsonArray();
		for (int i = offset; i < all.size() && i < offset + limit; i++) {
			a.add(store.listingJson(all.get(i), includes));
		}
		JsonObject o = new JsonObject();
		o.addProperty("count", all.size());
		o.add("results", a);
		return ok(o);
	}

	// ---------------------------------------------------------------- /shops/{shop_id}/listings/{listing_id}/...

	private Reply shopListingRequest(Request r, Shop shop, Listing l, String[] v) {
		if (v.length == 0) {
			if (r.method.equals("PATCH")) {
				return ok(store.listingJson(store.updateListing(shop, l, r.form()), Set.of()));
			}
			return notAllowed(r);
		}
		if (at(v, "images")) {
			return r.method.equals("POST") ? postImage(r, shop, l) : notAllowed(r);
		}
		if (at(v, "images", "*")) {
			if (!r.method.equals("DELETE")) {
				return notAllowed(r);
			}
			store.deleteImage(l, id(v[1], "listing_image_id"));
			return Reply.noContent();
		}
		if (at(v, "videos")) {
			return r.method.equals("POST") ? postVideo(r, shop, l) : notAllowed(r);
		}
		if (at(v, "videos", "*")) {
			if (!r.method.equals("DELETE")) {
				return notAllowed(r);
			}
			store.deleteVideo(l, id(v[1], "video_id"));
			return Reply.noContent();
		}
		if (at(v, "files")) {
			if (r.method.equals("GET")) {
				JsonArray a = new JsonArray();
				for (Long f : l.file_ids) {
					a.add(store.fileJson(l, store.files.get(f)));
				}
				return ok(EtsyStore.results(a));
			}
			return r.method.equals("POST") ? postFile(r, shop, l) : notAllowed(r);
		}
		if (at(v, "files", "*")) {
			if (!r.method.equals("DELETE")) {
				return notAllowed(r);
			}
			store.deleteFile(l, id(v[1], "listing_file_id"));
			return Reply.noContent();
		}
		if (at(v, "variation-images")) {
			if (r.method.equals("POST")) {
				store.updateVariationImages(l, variationImages(r.json()));
			} else if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (VariationImage x : l.variation_images) {
				a.add(store.variationImageJson(l, x));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(v, "properties")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (PropertyValue pv : l.properties) {
				a.add(store.propertyValueJson(pv));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(v, "properties", "*")) {
			long property_id = id(v[1], "property_id");
			if (r.method.equals("PUT")) {
				return ok(store.propertyValueJson(store.updateProperty(l, property_id, r.form())));
			}
			if (r.method.equals("DELETE")) {
				store.deleteProperty(l, property_id);
				return Reply.noContent();
			}
			return notAllowed(r);
		}
		if (at(v, "translations", "*")) {
			String language = v[1];
			if (!r.method.equals("POST") && !r.method.equals("PUT")) {
				return notAllowed(r);
			}
			Map<String, String> p = r.form();
			if ("DELETE".equalsIgnoreCase(p.getOrDefault("method", ""))) {
				store.deleteTranslation(l, language);
				return Reply.noContent();
			}
			return ok(store.translationJson(l, store.putTranslation(shop, l, language, p, r.method.equals("POST"))));
		}
		return Reply.error(404, "no such resource under listing " + l.listing_id + ": " + String.join("/", v));
	}

	private static Integer rank(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return EtsyStore.parseInt(text, "rank");
	}

	private static Part part(List<Part> parts, String name) {
		for (Part p : parts) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	private static String partText(List<Part> parts, String name) {
		Part p = part(parts, name);
		return p == null ? null : p.text().trim();
	}

	private Reply postImage(Request r, Shop shop, Listing l) {
		if (r.isMultipart()) {
			List<Part> parts = r.parts();
			Part image = part(parts, "image");
			Integer rank = rank(partText(parts, "rank"));
			if (image != null && image.data.length > 0) {
				return Reply.json(201, store.imageJson(l, store.uploadImage(shop, l, image.data, rank, partText(parts, "alt_text"))));
			}
			String id = partText(parts, "listing_image_id");
			if (id == null) {
				throw EtsyStore.bad("image or listing_image_id is required");
			}
			return Reply.json(201, store.imageJson(l, store.linkImage(shop, l, id(id, "listing_image_id"), rank)));
		}
		Map<String, String> p = r.form();
		if (!p.containsKey("listing_image_id")) {
			throw EtsyStore.bad("image or listing_image_id is required");
		}
		return Reply.json(201, store.imageJson(l, store.linkImage(shop, l, id(p.get("listing_image_id").trim(), "listing_image_id"), rank(p.get("rank")))));
	}

	private Reply postVideo(Request r, Shop shop, Listing l) {
		if (r.isMultipart()) {
			List<Part> parts = r.parts();
			Part video = part(parts, "video");
			if (video != null && video.data.length > 0) {
				String name = partText(parts, "name");
				return Reply.json(201, store.videoJson(store.uploadVideo(shop, l, video.data, name != null ? name : video.filename)));
			}
			String id = partText(parts, "video_id");
			if (id == null) {
				throw EtsyStore.bad("video or video_id is required");
			}
			return Reply.json(201, store.videoJson(store.linkVideo(shop, l, id(id, "video_id"))));
		}
		Map<String, String> p = r.form();
		if (!p.containsKey("video_id")) {
			throw EtsyStore.bad("video or video_id is required");
		}
		return Reply.json(201, store.videoJson(store.linkVideo(shop, l, id(p.get("video_id").trim(), "video_id"))));
	}

	private Reply postFile(Request r, Shop shop, Listing l) {
		if (r.isMultipart()) {
			List<Part> parts = r.parts();
			Part file = part(parts, "file");
			Integer rank = rank(partText(parts, "rank"));
			if (file != null) {
				String name = partText(parts, "name");
				ListingFile f = store.uploadFile(shop, l, file.data, name != null ? name : file.filename, rank);
				return Reply.json(201, store.fileJson(l, f));
			}
			String id = partText(parts, "listing_file_id");
			if (id == null) {
				throw EtsyStore.bad("file or listing_file_id is required");
			}
			return Reply.json(201, store.fileJson(l, store.linkFile(shop, l, id(id, "listing_file_id"), rank)));
		}
		Map<String, String> p = r.form();
		if (!p.containsKey("listing_file_id")) {
			throw EtsyStore.bad("file or listing_file_id is required");
		}
		return Reply.json(201, store.fileJson(l, store.linkFile(shop, l, id(p.get("listing_file_id").trim(), "listing_file_id"), rank(p.get("rank")))));
	}

	// ---------------------------------------------------------------- /listings/{listing_id}/...

	private Reply listingRequest(Request r, Shop shop, Listing l, String[] v) {
		if (at(v, "inventory")) {
			if (r.method.equals("PUT")) {
				store.updateInventory(shop, l, inventory(r.json()));
			} else if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			return ok(store.inventoryJson(l));
		}
		if (at(v, "images")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (Long id : l.image_ids) {
				a.add(store.imageJson(l, store.images.get(id)));
			}
			return ok(EtsyStore.results(a));
		}
		if (at(v, "videos")) {
			if (!r.method.equals("GET")) {
				return notAllowed(r);
			}
			JsonArray a = new JsonArray();
			for (Long id : l.video_ids) {
				a.add(store.videoJson(store.videos.get(id)));
			}
			return ok(EtsyStore.results(a));
		}
		return Reply.error(404, "no such resource under listing " + l.listing_id + ": " + String.join("/", v));
	}

	// ---------------------------------------------------------------- JSON bodies (lenient: arrays or comma-separated strings)

	private static JsonObject object(JsonElement e, String what) {
		if (e == null || !e.isJsonObject()) {
			throw EtsyStore.bad(what + " must be a JSON object");
		}
		return e.getAsJsonObject();
	}

	private static JsonArray array(JsonObject o, String name, boolean required) {
		JsonElement e = o.get(name);
		if (e == null || e.isJsonNull()) {
			if (required) {
				throw EtsyStore.bad(name + " is required");
			}
			return new JsonArray();
		}
		if (!e.isJsonArray()) {
			throw EtsyStore.bad(name + " must be an array");
		}
		return e.getAsJsonArray();
	}

	private static boolean present(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull();
	}

	private static long jsonLong(JsonObject o, String name) {
		if (!present(o, name)) {
			throw EtsyStore.bad(name + " is required");
		}
		try {
			return o.get(name).getAsLong();
		} catch (RuntimeException ex) {
			throw EtsyStore.bad(name + " must be an integer, not " + o.get(name));
		}
	}

	private static List<Long> longList(JsonElement e, String name) {
		List<Long> result = new ArrayList<>();
		if (e == null || e.isJsonNull()) {
			return result;
		}
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				result.addAll(longList(x, name));
			}
			return result;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isNumber()) {
			result.add(p.getAsLong());
			return result;
		}
		return EtsyStore.parseLongList(p.getAsString(), name);
	}

	private static List<String> stringList(JsonElement e) {
		List<String> result = new ArrayList<>();
		if (e == null || e.isJsonNull()) {
			return result;
		}
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				if (!x.isJsonNull()) {
					result.add(x.getAsString());
				}
			}
			return result;
		}
		return EtsyStore.parseList(e.getAsString());
	}

	private static BigDecimal money(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			return new BigDecimal(jsonLong(o, "amount")).divide(new BigDecimal(jsonLong(o, "divisor")), 2, RoundingMode.HALF_UP);
		}
		return EtsyStore.parseMoney(e.getAsString(), "price");
	}

	private static boolean bool(JsonElement e, String name) {
		JsonPrimitive p = e.getAsJsonPrimitive();
		return p.isBoolean() ? p.getAsBoolean() : EtsyStore.parseBool(p.getAsString(), name);
	}

	static Inventory inventory(JsonElement body) {
		JsonObject all = object(body, "the inventory");
		Inventory inv = new Inventory();
		for (JsonElement pe : array(all, "products", true)) {
			JsonObject po = object(pe, "a product");
			Product pr = new Product();
			pr.sku = present(po, "sku") ? po.get("sku").getAsString() : "";
			for (JsonElement ve : array(po, "property_values", false)) {
				JsonObject vo = object(ve, "a property value");
				PropertyValue pv = new PropertyValue();
				pv.property_id = jsonLong(vo, "property_id");
				pv.property_name = present(vo, "property_name") ? vo.get("property_name").getAsString() : null;
				pv.scale_id = present(vo, "scale_id") ? jsonLong(vo, "scale_id") : null;
				pv.value_ids = longList(vo.get("value_ids"), "value_ids");
				pv.values = stringList(vo.get("values"));
				pr.property_values.add(pv);
			}
			for (JsonElement oe : array(po, "offerings", true)) {
				JsonObject oo = object(oe, "an offering");
				Offering of = new Offering();
				if (!present(oo, "price")) {
					throw EtsyStore.bad("offering price is required");
				}
				of.price = money(oo.get("price"));
				if (!present(oo, "quantity")) {
					throw EtsyStore.bad("offering quantity is required");
				}
				of.quantity = (int) jsonLong(oo, "quantity");
				of.is_enabled = !present(oo, "is_enabled") || bool(oo.get("is_enabled"), "is_enabled");
				of.readiness_state_id = present(oo, "readiness_state_id") ? jsonLong(oo, "readiness_state_id") : null;
				pr.offerings.add(of);
			}
			inv.products.add(pr);
		}
		inv.price_on_property = longList(all.get("price_on_property"), "price_on_property");
		inv.quantity_on_property = longList(all.get("quantity_on_property"), "quantity_on_property");
		inv.sku_on_property = longList(all.get("sku_on_property"), "sku_on_property");
		inv.readiness_state_on_property = longList(all.get("readiness_state_on_property"), "readiness_state_on_property");
		return inv;
	}

	static List<VariationImage> variationImages(JsonElement body) {
		List<VariationImage> list = new ArrayList<>();
		for (JsonElement e : array(object(body, "the body"), "variation_images", true)) {
			JsonObject o = object(e, "a variation image");
			VariationImage v = new VariationImage();
			v.property_id = jsonLong(o, "property_id");
			v.value_id = jsonLong(o, "value_id");
			v.image_id = jsonLong(o, "image_id");
			list.add(v);
		}
		return list;
	}
}
