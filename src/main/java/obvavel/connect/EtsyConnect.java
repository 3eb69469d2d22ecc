/*
 * Connects the program to the Etsy v3 Open API and turns its JSON replies into the program's Etsy
 * data objects. Sign-in uses OAuth with PKCE: getAuthenticationLink makes a verifier and challenge
 * pair, and authenticate then trades the returned code for tokens using that same verifier. After
 * sign-in, getUserAndShopID and getShopsBasicInfo fill an EtsyShop, and the paging methods load
 * listings by state. Every signed call goes through issuePrivateRequest, which refreshes an
 * expired token first and stores the status and body in the inherited response fields; most
 * callers then read response_code instead of the returned object. Lookups need setEtsyConstants
 * and the return-policy load to run before listings are parsed, and uploads build multipart bodies
 * by hand.
 */
package obvavel.connect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyListingVideo;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyReturnPolicy;
import obvavel.data_types.etsy.EtsySection;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingCarrierMailClass;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomy;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyScale;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;
import obvavel.data_types.etsy.EtsyWhat;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.data_types.etsy.EtsyWho;

/**
 * One instance keeps the taxonomy tree, the country and region lookups, the carrier cache and the
 * who/what/when lists. It also keeps the PKCE pair, so the authentication steps must all run on
 * the same object.
 */
public class EtsyConnect extends Connect {
	/**
	 * Prefix for every API path in this class; private requests, public requests and the three
	 * upload methods append paths that begin with "/" to it.
	 */
	String etsy_prefix = local("https://openapi.etsy.com/v3/application");
	/**
	 * Form encoding for name=value pairs joined by "&"; almost every private call here sends it,
	 * even GET and DELETE calls that have no body.
	 */
	private final String formdata = "application/x-www-form-urlencoded";
	/**
	 * Used only where a JSON document is the request body: the inventory upload and the
	 * variation-image update.
	 */
	private final String jsondata = "application/json";

	//root of the taxonomy tree, the actual nodes are below it
	public EtsyTaxonomy taxonomy = new EtsyTaxonomy();
	//additionally, we need a map with all taxonomies
	public HashMap<String, EtsyTaxonomy> taxonomy_map = new HashMap<String, EtsyTaxonomy>();

	//start and target markets for international delivery
	public static Vector<Location> countries = new Vector<Location>();
	/**
	 * This list and the countries list above are static, so every instance shares them, while the
	 * maps below belong to each instance; setEtsyConstants appends to the lists and puts into the
	 * maps on every call.
	 */
	public static Vector<Location> regions = new Vector<Location>();
	/**
	 * Keyed by the two-letter ISO code from Locale.getISOCountries, for example "DE"; shipping
	 * profile parsing uses it to turn origin and destination codes into Location objects, and
	 * codes it does not contain are left unset.
	 */
	public HashMap<String, Location> countries_map = new HashMap<String, Location>();
	public HashMap<String, Location> regions_map = new HashMap<String, Location>();

	/**
	 * Cache of carrier lists by origin country code, filled by getEtsyShippingCarriers only when
	 * its public request returned a body; a failed lookup is not stored, so the next call for that
	 * country asks again.
	 */
	public HashMap<String, Vector<EtsyShippingCarrier>> carriers_map = new HashMap<String, Vector<EtsyShippingCarrier>>();

	//mapping of readable labels to their Etsy counterparts
	public HashMap<String, String> occasion_map = new HashMap<String, String>();
	public Vector<String> occasions = new Vector<String>(0);

	public HashMap<String, String> recipient_map = new HashMap<String, String>();
	public Vector<String> recipients = new Vector<String>(0);

	/**
	 * Filled by setEtsyConstants with three code and label pairs; getWhos finds entries with
	 * indexOf, so matching depends on EtsyWho.equals.
	 */
	public Vector<EtsyWho> whos = new Vector<EtsyWho>(0);

	public Vector<EtsyWhat> whats = new Vector<EtsyWhat>(0);

	/**
	 * Empty until checkAccessRight succeeds, which clears it and refills it from the "etsy_whens"
	 * pairs in its reply; until then getWhens returns null for every code.
	 */
	public Vector<EtsyWhen> whens = new Vector<EtsyWhen>(0);

	/**
	 * The PKCE verifier, sent in plain form by authenticate; only getAuthenticationLink sets it,
	 * so authenticate must run on the object that produced the most recent link.
	 */
	private String verifier = "";
	/**
	 * The SHA-256 form of the verifier that goes into the sign-in link; a later call to
	 * getAuthenticationLink replaces both values and makes any earlier link unusable with this
	 * object.
	 */
	private String challenge = "";

	//etsy constants
	public static final int ETSY_TAGS_LIMIT = 13;
	public static final int ETSY_TAGS_CHARACTER_LIMIT = 20; //per tag

	/**
	 * Counts and character limits for listing fields; no method in this class checks them itself.
	 */
	public static final int ETSY_MATERIALS_LIMIT = 13;
	public static final int ETSY_MATERIALS_CHARACTER_LIMIT = 45; //per material

	public static final int ETSY_VARIATION_OPTION_CHARACTER_LIMIT = 20; //per variation option

	public static final int ETSY_TITLE_CHARACTER_LIMIT = 140; //per listing title

	public static final int ETSY_SECTIONS_LIMIT = 10;

	public static final int ETSY_VARIATIONS_LIMIT = 2;

	public static final int ETSY_PHOTO_LIMIT = 20;
	public static final int ETSY_VIDEO_LIMIT = 1;
	public static final int ETSY_FILE_LIMIT = 5;
	/**
	 * The price bounds are floats, like the prices read back from amount and divisor pairs in the
	 * parsing methods.
	 */
	public static final float ETSY_MIN_PRICE = 0.20f;

	public static final float ETSY_MAX_PRICE = 50000f;

	public static final int ETSY_MIN_QUANTITY = 1;

	public static final int ETSY_MAX_QUANTITY = 999;

	public static final int ETSY_SKU_CHARACTER_LIMIT = 32;

	public static final String ETSY_PROCESSING_TIME_UNIT_DAYS = "business_days";
	public static final String ETSY_PROCESSING_TIME_UNIT_WEEKS = "weeks";

	/**
	 * Bounds for quantities inside inventory products; the lower bound is 0, while
	 * ETSY_MIN_QUANTITY for a listing is 1.
	 */
	public static final int ETSY_PRODUCT_QUANTITY_UPPER_LIMIT = 999;
	public static final int ETSY_PRODUCT_QUANTITY_LOWER_LIMIT = 0;

	//process authentication
	public String getAuthenticationLink() {
		// The method returns the empty string if anything below throws, for example when SHA-256
		// or US-ASCII is not available on the JVM.
		String url = "";

		try {
			// Both are cleared first, so a failure partway through does not leave a challenge from
			// an earlier link paired with a new verifier.
			verifier = "";
			challenge = "";
			SecureRandom sr = new SecureRandom();
			// 32 random bytes give a verifier of 43 URL-safe base64 characters, because the
			// codec's URL-safe form drops padding; 43 is the shortest length PKCE allows.
			byte[] code = new byte[32];
			sr.nextBytes(code);
			verifier = Base64.encodeBase64URLSafeString(code);
			// The challenge is the URL-safe base64 text of the SHA-256 digest of the verifier's
			// ASCII bytes; this is the S256 method named in the link, and the 32-byte digest again
			// gives 43 characters.
			byte[] bytes = verifier.getBytes("US-ASCII");
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bytes, 0, bytes.length);
			byte[] digest = md.digest();
			challenge = Base64.encodeBase64URLSafeString(digest);

			// The redirect URI here must match the one that authenticate sends, because the token
			// endpoint compares the two; the scopes ask for read and write on shops and listings,
			// plus listing delete.
			url = local("https://www.etsy.com/oauth/connect?response_type=code")
					+ "&redirect_uri=https://www.appsite.example/oauth.php"
					+ "&scope=shops_r%20shops_w%20listings_r%20listings_w%20listings_d"
					+ "&client_id=YOUR_ETSY_KEYSTRING"
					+ "&state=superstate"
					+ "&code_challenge=" + challenge
					+ "&code_challenge_method=S256";
		} catch (Exception e) {
			System.out.println("Exception in EtsyConnect:getAuthenticationLink");
		}

		return url;
	}

	/**
	 * Needed tokens: access token and refresh token
	 * new Etsy API: access token may expire and needs to be refreshed
	 **/
	public EtsyShop authenticate(String authorization_code) {
		// Returns null when the call throws or the status is neither 200 nor 201, so callers must
		// check for null. If a token field is missing after the shop object exists, the exception
		// is caught and a partly filled shop is returned.
		EtsyShop es = null;

		try {
			System.out.println("authenticate");
			String path = local("https://api.etsy.com/v3/public/oauth/token");
			// Each value is URL-encoded form data; code_verifier must be the verifier that belongs
			// to the challenge in the link the user followed, or the exchange is refused.
			String data = "grant_type=" + URLEncoder.encode("authorization_code", StandardCharsets.UTF_8)
							+ "&client_id=" + URLEncoder.encode("YOUR_ETSY_KEYSTRING", StandardCharsets.UTF_8)
							+ "&redirect_uri=" + URLEncoder.encode("https://www.appsite.example/oauth.php", StandardCharsets.UTF_8)
							+ "&code=" + URLEncoder.encode(authorization_code, StandardCharsets.UTF_8)
							+ "&code_verifier=" + URLEncoder.encode(verifier, StandardCharsets.UTF_8); //verifier is set in getAuthenticationLink

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(data))
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// The body is parsed before the status is checked, so error replies are printed as
			// JSON too; a body that is not a JSON object throws here and ends up in the catch.
			JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();

			if (response.statusCode() == 200 || response.statusCode() == 201) {
				System.out.println("Access token received");
				es = new EtsyShop();
				// All three fields are read without has() checks, so a successful reply must carry
				// access_token, refresh_token and expires_in.
				es.setAccessToken(obj.get("access_token").getAsString());
				es.setRefreshToken(obj.get("refresh_token").getAsString());
				es.setTokenExpiresOn(obj.get("expires_in").getAsInt());
			} else {
				System.out.println("Error: " + response.statusCode());
				System.out.println(obj.toString());
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect::authenticate:" + ex);
		}

		return es;
	}

	/**
	 * Trades the access token currently held in es for a new access and refresh pair, using
	 * grant_type token_exchange with the old value as legacy_token. Only a 200 or 201 reply
	 * changes es and writes the Preferences node; other replies are only printed.
	 */
	public void migrate(EtsyShop es, Preferences p) {
		try {
			System.out.println("migrate");

			String path = local("https://api.etsy.com/v3/public/oauth/token");
			// es.getAccessToken() must not be null, because URLEncoder.encode would throw, and the
			// catch below would turn that into a printed message with nothing changed.
			String data = "grant_type=" + URLEncoder.encode("token_exchange", StandardCharsets.UTF_8)
					+ "&client_id=" + URLEncoder.encode("YOUR_ETSY_KEYSTRING", StandardCharsets.UTF_8)
					+ "&legacy_token=" + URLEncoder.encode(es.getAccessToken(), StandardCharsets.UTF_8);

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(data))
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();

			if (response.statusCode() == 200 || response.statusCode() == 201) {
				es.setAccessToken(obj.get("access_token").getAsString());
				es.setRefreshToken(obj.get("refresh_token").getAsString());
				es.setTokenExpiresOn(obj.get("expires_in").getAsInt());
				// save to Preferences
				p.put("access_token", es.getAccessToken());
				p.put("refresh_token", es.getRefreshToken());
				p.put("expires_on", es.getTokenExpiresOn().toString());
				System.out.println("Token migration successful!");
			} else {
				System.out.println("Token migration failed: " + response.statusCode());
				System.out.println(obj.toString());
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect::migrate:" + ex);
		}
	}

	/**
	 * Called by issuePrivateRequest whenever the shop reports an expired token. A success replaces
	 * both tokens, because the reply carries a new refresh token too, and saves them. A failure
	 * only prints, and the request that follows goes out with the old access token.
	 */
	public void refreshTokenForShop(EtsyShop es, Preferences p) {
		try {
			System.out.println("refresh token for " + es.shop_name);

			// endpoint for refreshing token
			String path = local("https://api.etsy.com/v3/public/oauth/token");

			// the refresh request uses grant_type=refresh_token
			String data = "grant_type=" + URLEncoder.encode("refresh_token", StandardCharsets.UTF_8)
					+ "&client_id=" + URLEncoder.encode("YOUR_ETSY_KEYSTRING", StandardCharsets.UTF_8)
					+ "&refresh_token=" + URLEncoder.encode(es.getRefreshToken(), StandardCharsets.UTF_8);

			// send POST request
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(data))
					.build();

			// The body is parsed as a JSON object whatever the status, so a non-JSON error body
			// lands in the catch rather than in the error branch.
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();

			// handle response
			if (response.statusCode() == 200 || response.statusCode() == 201) {
				// update shop object with new tokens
				es.setAccessToken(obj.get("access_token").getAsString());
				// The old refresh token is replaced as well, so saving it to Preferences below is
				// what lets a later program start refresh again.
				es.setRefreshToken(obj.get("refresh_token").getAsString());
				es.setTokenExpiresOn(obj.get("expires_in").getAsInt());

				// save to preferences
				p.put("access_token", es.getAccessToken());
				p.put("refresh_token", es.getRefreshToken());
				p.put("expires_on", es.getTokenExpiresOn().toString());
				System.out.println("access token refreshed successfully!");
			} else {
				System.out.println("failed to refresh token: " + response.statusCode());
				System.out.println(obj.toString());
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect::refreshTokenForShop:" + ex);
		}
	}

	/**
	 * Reads the inherited response_code, so it reports only the most recent request made through
	 * this object; 204 counts as success here, while updateListingState and updateListing accept
	 * only 200 and 201.
	 */
	public boolean checkResponse() {
		if (response_code == 200 || response_code == 201 || response_code == 204) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the parsed reply, or null when the body is empty, is not a JSON object, or the call
	 * throws. The status and body text go through setResponse, so callers that need to know about
	 * success test response_code. parameters must not be null, and path must begin with "/",
	 * because it is appended to etsy_prefix as is.
	 */
	public JsonObject issuePrivateRequest(EtsyShop es, String path, String method, String parameters, String content_type) {
		JsonObject obj = null;

		try {

			// The refresh happens before the request is built, so the Authorization header below
			// takes the new token; the Preferences node is a child named after es.shop_name under
			// a fixed root node.
			if (es.hasTokenExpired()) {
				// refresh is needed
				refreshTokenForShop(es, Preferences.userRoot().node("/shopster").node(es.shop_name));
			}

			// Runs before the send, so if the send throws, the response fields hold what
			// resetResponse left and not the previous request's outcome.
			resetResponse();
			// The builder below sends the key string and shared secret joined by a colon as
			// x-api-key, plus the shop's bearer token; the public request and the uploads build
			// the same key header themselves.
			HttpClient client = HttpClient.newHttpClient();

			// build the request
			HttpRequest.Builder builder = HttpRequest.newBuilder()
					.uri(URI.create(etsy_prefix + path))
					.header("Content-Type", content_type)
					.header("x-api-key", "YOUR_ETSY_KEYSTRING:YOUR_ETSY_SHARED_SECRET")
					.header("Authorization", "Bearer " + es.getAccessToken());

			// Non-empty parameters become the body for any method, GET included, and content_type
			// tells the server whether they are form pairs or JSON.
			if (!parameters.isEmpty()) {
				builder.method(method.toUpperCase(),
						HttpRequest.BodyPublishers.ofString(parameters));
			} else {
				// With no parameters, GET and DELETE are sent with no body, while PUT, PATCH and
				// POST get an empty string body of length zero.
				if ((method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("DELETE"))) {
					builder.method(method.toUpperCase(), HttpRequest.BodyPublishers.noBody());
				} else {
					// no parameters but not GET/DELETE - send an empty body
					builder.method(method.toUpperCase(), HttpRequest.BodyPublishers.ofString(""));
				}
			}

			HttpRequest request = builder.build();
			System.out.println("\n--------");
			System.out.println(request.toString());
			System.out.println("params: " + parameters);

			// send the request
			HttpResponse<String> response = client.send(
					request, HttpResponse.BodyHandlers.ofString()
			);

			System.out.println("response code: " + response.statusCode());

			String body = response.body();
			// An empty reply, such as a 204, makes this method return null even on success. A
			// reply that is a JSON array or not JSON at all throws in getAsJsonObject, so
			// setResponse is skipped and the catch returns null.
			if (body != null && !body.isBlank()) {
				// parse JSON if body is not empty
				obj = JsonParser.parseString(response.body()).getAsJsonObject();
				System.out.println("response body: " + obj);
				setResponse(response.statusCode(), obj.toString());
			} else {
				// empty body
				obj = null;
				setResponse(response.statusCode(), "");
			}

			System.out.println("--------\n");

		} catch (Exception ex) {
			System.out.println("  EtsyConnect: private request exception: " + ex + "\n--------\n");
		}

		return obj;
	}

	/**
	 * An unsigned GET: only the API key header is sent, with no token, so it needs no shop.
	 * current_request carries its own query string, for example
	 * "/shipping-carriers?origin_country_iso=DE".
	 */
	public JsonObject issuePublicRequest(String current_request) {
		JsonObject obj = null;

		try {
			resetResponse();
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(etsy_prefix + current_request))
					.header("x-api-key", "YOUR_ETSY_KEYSTRING:YOUR_ETSY_SHARED_SECRET")
					.GET()
					.build();

			System.out.println("\n--------");
			System.out.println(request.toString());

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Unlike the private request, this sets the inherited fields directly; the message
			// holds only "HTTP " and the code, for example "HTTP 404", not the body.
			response_code = response.statusCode();
			response_message = "HTTP " + response.statusCode();
			// The body is parsed whatever the status, so an error object is returned to callers
			// just like a normal result.
			obj = JsonParser.parseString(response.body()).getAsJsonObject();

			System.out.println("response code: " + response_code);
			System.out.println("response body: " + obj);
			System.out.println("--------\n");

		} catch (Exception ex) {
			System.out.println("  EtsyConnect: public request exception: " + ex + "\n--------\n");
		}

		return obj;
	}

	/**
	 * Loads the whole tree in one request, once: a root with children counts as already loaded, so
	 * later calls send nothing. A failed request leaves the root empty, so the next call tries
	 * again.
	 */
	public void loadTaxonomy() {
		if (taxonomy.children.isEmpty()) {
			// The nodes endpoint returns nested "children" arrays, so one reply holds the full
			// tree, and the recursive fill walks it without more requests.
			JsonObject obj = issuePublicRequest("/seller-taxonomy/nodes");
			if (obj != null) {
				fillEtsyTaxonomyRecursively(taxonomy, obj.get("results").getAsJsonArray());
			}
		}
	}

	/**
	 * Property ids that getTaxonomyNodeProperties leaves out of its result. Set.of rejects
	 * duplicate elements when the class loads, so an id listed twice here would make the class
	 * fail to initialize.
	 */
	private static final Set<Long> DEPRECATED_PROPERTY_IDS = Set.of(
		175269961L, 6L, 100L, 500L, 501L, 502L, 503L, 504L, 505L,
		506L, 507L, 508L, 509L, 510L, 511L, 512L, 515L, 175264397L,
		174746014L, 175271657L, 175271659L, 345442291L, 445512291L,
		1L, 786712878L, 786712880L, 2L, 46L, 598273500L, 700L, 2000L,
		598273501L, 69488881L, 900L, 901L, 902L, 903L, 904L, 905L, 50L, 52L,
		420L, 53L, 54L, 175271658L, 175271660L, 266817057L, 300L, 301L, 302L,
		303L, 304L, 305L, 306L
	);

	/**
	 * Returns an empty vector without a request when taxonomy_id is -1, and also when the request
	 * fails. Every other property in the reply becomes one EtsyTaxonomyProperty, along with its
	 * scales, possible values and selected values, except ids in DEPRECATED_PROPERTY_IDS. The
	 * fields are read with get() before isJsonNull(), so each key must be present in every entry.
	 */
	public Vector<EtsyTaxonomyProperty> getTaxonomyNodeProperties(long taxonomy_id) {
		Vector<EtsyTaxonomyProperty> ps = new Vector<EtsyTaxonomyProperty>();

		//search for valid taxonomies
		if (taxonomy_id != -1) {
			JsonObject obj = issuePublicRequest("/seller-taxonomy/nodes/" + taxonomy_id + "/properties");

			if (obj != null) {
				JsonArray entry_objects;
				JsonObject current_entry;

				entry_objects = obj.getAsJsonArray("results");

				Iterator i = entry_objects.iterator();
				while (i.hasNext()) {
					current_entry = (JsonObject) i.next();
					EtsyTaxonomyProperty ep = new EtsyTaxonomyProperty();

					if (!current_entry.get("property_id").isJsonNull()) {
						ep.property_id = current_entry.get("property_id").getAsLong();

						//check whether the property is deprecated
						 if (DEPRECATED_PROPERTY_IDS.contains(ep.property_id)) {
							 // The continue comes before ps.add at the end of the loop, so a
							 // listed property is dropped completely, scales and values included.
							 // A property whose id is JSON null skips this check and keeps the
							 // default id.
							 continue; // Skip deprecated properties
						 }
					}

					if (!current_entry.get("name").isJsonNull()) {
						ep.name = current_entry.get("name").getAsString();
					}
					if (!current_entry.get("display_name").isJsonNull()) {
						ep.display_name = current_entry.get("display_name").getAsString();
					}
					if (!current_entry.get("is_required").isJsonNull()) {
						// Read as a string and passed to the helper, so both "true" and "1" become
						// true; supports_attributes and supports_variations below are read as JSON
						// booleans instead.
						ep.is_required = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_required").getAsString());
					}
					if (!current_entry.get("supports_attributes").isJsonNull()) {
						ep.supports_attributes = current_entry.get("supports_attributes").getAsBoolean();
					}
					if (!current_entry.get("supports_variations").isJsonNull()) {
						ep.supports_variations = current_entry.get("supports_variations").getAsBoolean();
					}
					if (!current_entry.get("is_multivalued").isJsonNull()) {
						ep.is_multivalued = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_multivalued").getAsString());
					}
					if (current_entry.has("scales") && !current_entry.get("scales").isJsonNull()) {
						// Reusing entry_objects does not disturb the outer loop, because iterator
						// i was taken from the results array before this assignment.
						entry_objects = current_entry.getAsJsonArray("scales");

						Iterator j = entry_objects.iterator();
						while (j.hasNext()) {
							JsonObject current_entry2 = (JsonObject) j.next();

							EtsyTaxonomyPropertyScale eps = new EtsyTaxonomyPropertyScale();

							if (!current_entry2.get("scale_id").isJsonNull()) {
								eps.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							if (!current_entry2.get("display_name").isJsonNull()) {
								eps.display_name = current_entry2.get("display_name").getAsString();
							}
							if (!current_entry2.get("description").isJsonNull()) {
								eps.description = current_entry2.get("description").getAsString();
							}
							// Each scale and value copies its parent's property id, so it can be
							// matched later without a reference back to the property.
							eps.property_id = ep.property_id;
							ep.scales.add(eps);
						}
					}

					if (current_entry.has("possible_values") && !current_entry.get("possible_values").isJsonNull()) {
						entry_objects = current_entry.getAsJsonArray("possible_values");

						Iterator j = entry_objects.iterator();
						while (j.hasNext()) {
							JsonObject current_entry2 = (JsonObject) j.next();

							EtsyTaxonomyPropertyValue epv = new EtsyTaxonomyPropertyValue();

							if (!current_entry2.get("value_id").isJsonNull()) {
								epv.value_id = current_entry2.get("value_id").getAsLong();
							}
							if (!current_entry2.get("name").isJsonNull()) {
								epv.name = current_entry2.get("name").getAsString();
							}
							if (!current_entry2.get("scale_id").isJsonNull()) {
								epv.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							epv.property_id = ep.property_id;
							ep.possible_values.add(epv);
						}
					}

					if (current_entry.has("selected_values") && !current_entry.get("selected_values").isJsonNull()) {
						entry_objects = current_entry.getAsJsonArray("selected_values");

						Iterator j = entry_objects.iterator();
						while (j.hasNext()) {
							JsonObject current_entry2 = (JsonObject) j.next();

							EtsyTaxonomyPropertyValue epv = new EtsyTaxonomyPropertyValue();

							if (!current_entry2.get("value_id").isJsonNull()) {
								epv.value_id = current_entry2.get("value_id").getAsLong();
							}
							if (!current_entry2.get("name").isJsonNull()) {
								epv.name = current_entry2.get("name").getAsString();
							}
							if (!current_entry2.get("scale_id").isJsonNull()) {
								epv.scale_id = current_entry2.get("scale_id").getAsLong();
							}
							epv.property_id = ep.property_id;
							ep.selected_values.add(epv);
						}
					}
					// Properties keep the order of the reply; nothing is sorted or merged.
					ps.add(ep);
				}
			}
		}
		return ps;
	}

	/**
	 * Builds a probe whose code and label are both the given string, so a match depends on how
	 * EtsyWho.equals compares, and indexOf returns the first match. It returns null for an unknown
	 * code or before setEtsyConstants has run.
	 */
	public EtsyWho getWhos(String who) {
		int i = whos.indexOf(new EtsyWho(who, who));
		if (i >= 0) {
			return whos.elementAt(i);
		}
		return null;
	}

	public EtsyWhat getWhats(String what) {
		int i = whats.indexOf(new EtsyWhat(what, what));
		if (i >= 0) {
			return whats.elementAt(i);
		}
		return null;
	}

	/**
	 * Matches against whens, which only checkAccessRight fills; the lookup works the same way as
	 * getWhos.
	 */
	public EtsyWhen getWhens(String when) {
		int i = whens.indexOf(new EtsyWhen(when, when));
		if (i >= 0) {
			return whens.elementAt(i);
		}
		return null;
	}

	/**
	 * The who and what lists are filled only while they are empty, but the country and region part
	 * below runs on every call, adding to the shared lists again and overwriting the same map
	 * keys. The taxonomy load at the end is the only network call here.
	 */
	public void setEtsyConstants() {
		if (whos.size() == 0) {
			whos.add(new EtsyWho("i_did", "I did"));
			whos.add(new EtsyWho("collective", "A member of my shop"));
			whos.add(new EtsyWho("someone_else", "Another company or person"));
		}

		if (whats.size() == 0) {
			// The is_supply codes are the strings "false" and "true". Listing parsing calls
			// getAsString on the JSON boolean, which gives exactly these strings, so getWhats
			// finds them.
			whats.add(new EtsyWhat("false", "A finished product"));
			whats.add(new EtsyWhat("true", "A supply or tool to make things"));
		}

		// getISOCountries returns about two hundred and fifty two-letter codes, and each becomes
		// one entry in the list and one in the map.
		String[] countryCodes = Locale.getISOCountries();
		for (String countryCode : countryCodes) {
			// The display name follows the JVM's default locale, so "DE" becomes "Germany" under
			// an English locale and "Deutschland" under a German one; the sort order below changes
			// with the locale too.
			Locale locale = new Locale("", countryCode);
			countries.add(new Location(locale.getDisplayCountry(), countryCode, true));
			countries_map.put(countryCode, new Location(locale.getDisplayCountry(), countryCode, true));
		}
		// Collections.sort needs Location to be Comparable. The map is filled with separate
		// Location objects, so the list and map entries for a country are never the same instance.
		Collections.sort(countries);

		// The codes none, eu and non_eu are the values that shipping profiles send back as
		// destination_region; parsing resolves them through regions_map.
		regions.add(new Location("Everywhere", "none", false));
		regions_map.put("none", new Location("Everywhere", "none", false));
		regions.add(new Location("European Union", "eu", false));
		regions_map.put("eu", new Location("European Union", "eu", false));
		regions.add(new Location("Europe non-EU", "non_eu", false));
		regions_map.put("non_eu", new Location("Europe non-EU", "non_eu", false));

		//load the taxonomy
		loadTaxonomy();
	}

	/**
	 * Needs a valid token on es; user_id and shop_id are stored as strings and stay unchanged if
	 * the request fails. Any later "/shops/" path relies on shop_id being set here first.
	 */
	public void getUserAndShopID(EtsyShop es) {
		JsonObject obj = issuePrivateRequest(es, "/users/me", "GET", "", formdata);
		if (obj != null) {
			if (obj.has("user_id")) {
				es.user_id = obj.get("user_id").getAsString();
			}
			if (obj.has("shop_id")) {
				es.shop_id = obj.get("shop_id").getAsString();
			}
		}
	}

	/**
	 * Fills the shop's name, languages, currency, tax flag and country codes from one request,
	 * then runs four more requests. Those four run even when the first request returned null.
	 */
	public void getShopsBasicInfo(EtsyShop es) {
		//get basic shop info
		JsonObject obj = issuePrivateRequest(es, "/shops/" + es.shop_id, "GET", "", formdata);

		if (obj != null) {
			if (obj.has("shop_name")) {
				es.shop_name = obj.get("shop_name").getAsString();
			}

			//retrieve the supported languages
			if (obj.has("languages") && !obj.get("languages").isJsonNull()) {
				// jsonArrayToStringArray keeps JSON quoting, so an entry arrives as "\"de\"", and
				// the quote removal below turns it into de.
				String[] languages = jsonArrayToStringArray(obj.get("languages").getAsJsonArray());
				for (int i = 0; i < languages.length; i++) {
					String current_language = languages[i];
					//remove quotes
					current_language = current_language.replaceAll("\"", "");
					System.out.println(current_language);
					//languages starting with "en-" are skipped
					if (!current_language.startsWith("en-")) {
						// Entries starting with "en-" are skipped, but a plain "en" is kept,
						// because "en".startsWith("en-") is false. es.languages is not cleared
						// first, so each call adds to what is already there.
						Locale l = new Locale(current_language);
						es.languages.add(l);
					}
				}
			}

			if (obj.has("currency_code") && !obj.get("currency_code").isJsonNull()) {
				es.currency_code = obj.get("currency_code").getAsString();
			}
			if (obj.has("has_tax_preferences") && !obj.get("has_tax_preferences").isJsonNull()) {
				es.has_tax_preferences = obj.get("has_tax_preferences").getAsBoolean();
			}
			if (obj.has("shipping_from_country_iso") && !obj.get("shipping_from_country_iso").isJsonNull()) {
				es.shipping_from_country_iso = obj.get("shipping_from_country_iso").getAsString();
			}
			if (obj.has("shop_location_country_iso") && !obj.get("shop_location_country_iso").isJsonNull()) {
				es.shop_location_country_iso = obj.get("shop_location_country_iso").getAsString();
			}
		}

		// Return policies have to be loaded before any listing is parsed, because
		// getEtsyListingFromJsonObject resolves each listing's return_policy_id against
		// es.return_policies. Loading shipping profiles also fills carriers_map for each origin
		// country.
		getShopShippingProfiles(es);
		getShopSections(es);
		getShopReturnPolicies(es);
		getShopProcessingProfiles(es);
	}

	/**
	 * Replaces es.return_policies only when the request returned a body, so a failed call keeps
	 * the previous list. Missing or null fields keep the defaults of EtsyReturnPolicy.
	 */
	public void getShopReturnPolicies(EtsyShop es) {
		String path = "/shops/" + es.shop_id + "/policies/return";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			es.return_policies.removeAllElements();
			JsonArray results = obj.get("results").getAsJsonArray();

			Iterator i = results.iterator();
			while (i.hasNext()) {
				JsonObject current = (JsonObject) i.next();

				EtsyReturnPolicy erp = new EtsyReturnPolicy();

				if (current.has("return_policy_id") && !current.get("return_policy_id").isJsonNull()) {
					erp.return_policy_id = current.get("return_policy_id").getAsLong();
					System.out.println("return policy " + erp.return_policy_id);
				}
				if (current.has("accepts_returns") && !current.get("accepts_returns").isJsonNull()) {
					erp.accepts_returns = current.get("accepts_returns").getAsBoolean();
				}
				if (current.has("accepts_exchanges") && !current.get("accepts_exchanges").isJsonNull()) {
					erp.accepts_exchanges = current.get("accepts_exchanges").getAsBoolean();
				}
				if (current.has("return_deadline") && !current.get("return_deadline").isJsonNull()) {
					erp.return_deadline = current.get("return_deadline").getAsInt();
				}

				// Called after all fields are read, so the label can use every one of them.
				erp.setLabel();
				es.return_policies.add(erp);
			}
		}
	}

	/**
	 * Replaces es.sections only on a non-null reply.
	 */
	public void getShopSections(EtsyShop es) {
		String path = "/shops/" + es.shop_id + "/sections";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			es.sections.removeAllElements();
			JsonArray results = obj.get("results").getAsJsonArray();

			Iterator i = results.iterator();
			while (i.hasNext()) {
				JsonObject current = (JsonObject) i.next();

				// Both fields are read without has() checks, so a section entry lacking either one
				// makes this method throw to its caller.
				long section_id = current.get("shop_section_id").getAsLong();
				String section_title = current.get("title").getAsString();

				es.sections.add(new EtsySection(section_id, section_title));
			}
		}
	}

	/**
	 * Unlike the other shop loaders, this one clears its list before the request, so a failed
	 * request leaves es.shipping_templates empty.
	 */
	public void getShopShippingProfiles(EtsyShop es) {
		es.shipping_templates.removeAllElements();
		String path = "/shops/" + es.shop_id + "/shipping-profiles";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			JsonArray results = obj.get("results").getAsJsonArray();

			Iterator i = results.iterator();
			while (i.hasNext()) {
				JsonObject current = (JsonObject) i.next();
				// Uses the same parser as the profile embedded in a listing; parsing each profile
				// also looks up carriers for its origin country, which is cached after the first
				// successful lookup.
				es.shipping_templates.add(getListingShippingInformationFromJsonObject(current));
			}
		}
	}

	/**
	 * Returns the vector stored in the cache itself, not a copy, so callers that change it change
	 * what later callers get. A failed request returns an empty vector that is not cached.
	 */
	public Vector<EtsyShippingCarrier> getEtsyShippingCarriers(String origin_country_iso) {
		if (carriers_map.containsKey(origin_country_iso)) {
			return carriers_map.get(origin_country_iso);
		}

		Vector<EtsyShippingCarrier> carriers = new Vector<EtsyShippingCarrier>();
		JsonObject obj = issuePublicRequest("/shipping-carriers?origin_country_iso=" + origin_country_iso);
		if (obj != null) {
			JsonArray results = obj.get("results").getAsJsonArray();

			Iterator i = results.iterator();
			while (i.hasNext()) {
				JsonObject current = (JsonObject) i.next();
				EtsyShippingCarrier esc = new EtsyShippingCarrier();

				if (current.has("shipping_carrier_id") && !current.get("shipping_carrier_id").isJsonNull()) {
					esc.id = current.get("shipping_carrier_id").getAsInt();
				}
				if (current.has("name") && !current.get("name").isJsonNull()) {
					esc.name = current.get("name").getAsString();
				}
				if (current.has("domestic_classes") && !current.get("domestic_classes").isJsonNull()) {
					esc.domestic_classes.addAll(getEtsyShippingCarrierMailClassInformationFromJsonArray(current.get("domestic_classes").getAsJsonArray()));
				}
				if (current.has("international_classes") && !current.get("international_classes").isJsonNull()) {
					esc.international_classes.addAll(getEtsyShippingCarrierMailClassInformationFromJsonArray(current.get("international_classes").getAsJsonArray()));
				}
				carriers.add(esc);
			}
			carriers_map.put(origin_country_iso, carriers);
		}
		return carriers;
	}

	/**
	 * Converts one carrier's domestic or international mail classes, keeping their order; entries
	 * without a key or name keep the defaults of EtsyShippingCarrierMailClass.
	 */
	public Vector<EtsyShippingCarrierMailClass> getEtsyShippingCarrierMailClassInformationFromJsonArray(JsonArray mail_classes) {
		Vector<EtsyShippingCarrierMailClass> classes = new Vector<EtsyShippingCarrierMailClass>();

		Iterator i = mail_classes.iterator();
		while (i.hasNext()) {
			EtsyShippingCarrierMailClass escmc = new EtsyShippingCarrierMailClass();
			JsonObject obj = (JsonObject) i.next();
			if (obj.has("mail_class_key") && !obj.get("mail_class_key").isJsonNull()) {
				escmc.key = obj.get("mail_class_key").getAsString();
			}
			if (obj.has("name") && !obj.get("name").isJsonNull()) {
				escmc.name = obj.get("name").getAsString();
			}
			classes.add(escmc);
		}
		return classes;
	}

	/**
	 * retrieve the processing profiles of the shop
	 */
	public void getShopProcessingProfiles(EtsyShop es) {
		// The readiness-state definitions become processing profiles; their readiness_state_id is
		// what listings and inventory offerings refer to.
		String path = "/shops/" + es.shop_id + "/readiness-state-definitions";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if (obj != null) {
			es.processing_profiles.removeAllElements();
			JsonArray results = obj.get("results").getAsJsonArray();

			Iterator i = results.iterator();
			while (i.hasNext()) {
				JsonObject current = (JsonObject) i.next();

				EtsyProcessingProfile epp = getListingProcessingProfileInformationFromJsonObject(current);
				es.processing_profiles.add(epp);
			}
		}
	}

	/**
	 * property_id, property_name, scale_id and scale_name are read with get() first, so those keys
	 * must be present in obj. values and value_ids are paired by position: values ["Red","Blue"]
	 * with value_ids [11,22] gives value_ids [11,22] and values [Red,Blue].
	 */
	public EtsyPropertyValue getEtsyPropertyValueFromJson(JsonObject obj) {
		EtsyPropertyValue ep = new EtsyPropertyValue();

		if (!obj.get("property_id").isJsonNull()) {
			ep.property_id = obj.get("property_id").getAsLong();
		}
		if (!obj.get("property_name").isJsonNull()) {
			ep.property_name = obj.get("property_name").getAsString();
		}
		if (!obj.get("scale_id").isJsonNull()) {
			ep.scale_id = obj.get("scale_id").getAsLong();
		}
		if (!obj.get("scale_name").isJsonNull()) {
			ep.scale_name = obj.get("scale_name").getAsString();
		}
		// The pairs are only read when both arrays are present, so a property with names but no
		// ids keeps empty lists.
		if (obj.has("values") && !obj.get("values").isJsonNull()
				&& obj.has("value_ids") && !obj.get("value_ids").isJsonNull()) {
			JsonArray entry_objects = obj.getAsJsonArray("values");
			Iterator j = entry_objects.iterator();
			entry_objects = obj.getAsJsonArray("value_ids");
			Iterator k = entry_objects.iterator();
			// The loop follows values and takes one id per name, so value_ids must have at least
			// as many entries as values, or k.next() throws NoSuchElementException.
			while (j.hasNext()) {
				JsonElement current_entry = (JsonElement) k.next();
				ep.value_ids.add(current_entry.getAsLong());
				current_entry = (JsonElement) j.next();
				ep.values.add(current_entry.getAsString());
			}
		}

		return ep;
	}

	/**
	 * Adds to el.variation_images without clearing it first, so calling this twice for a listing
	 * duplicates the entries. Entries missing any of the three ids are skipped.
	 */
	public void getEtsyListingVariationImages(EtsyListing el, EtsyShop es) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/variation-images";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			JsonArray results = obj.getAsJsonArray("results");
			if (results != null) {
				Iterator i = results.iterator();
				while (i.hasNext()) {
					JsonObject current_entry = (JsonObject) i.next();

					if (current_entry.has("property_id") && !current_entry.get("property_id").isJsonNull()
							&& current_entry.has("value_id") && !current_entry.get("value_id").isJsonNull()
							&& current_entry.has("image_id") && !current_entry.get("image_id").isJsonNull()) {
						// The reply carries only the three ids, so the other two constructor slots
						// get "" and -1.
						el.variation_images.add(new EtsyVariationImageVerlinkung(current_entry.get("property_id").getAsLong(),
								current_entry.get("value_id").getAsLong(), "", current_entry.get("image_id").getAsLong(), -1));
					}
				}
			}
		}
	}

	/**
	 * Appends each property value to el.attributes without clearing it first.
	 */
	public void getEtsyListingProperties(EtsyShop es, EtsyListing el) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/properties";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			JsonArray entry_objects = obj.getAsJsonArray("results");
			Iterator i = entry_objects.iterator();
			while (i.hasNext()) {
				JsonObject current_entry = (JsonObject) i.next();
				// Each result goes through getEtsyPropertyValueFromJson, so the key and pairing
				// rules of that method apply here.
				el.attributes.add(getEtsyPropertyValueFromJson(current_entry));
			}
		}
	}

	/**
	 * This path has no shop id; the reply is parsed by the same method as the inventory embedded
	 * in a listing, which replaces el.products.
	 */
	public void getListingInventory(EtsyShop es, EtsyListing el) {
		String path = "/listings/" + el.listing_id + "/inventory";

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null) {
			getListingInventoryFromJsonObject(obj, el);
		}
	}

	/**
	 * Fetches one page: es.active_listings is replaced by that page, and the return value is the
	 * reply's count, the total number of active listings rather than the page size, or -1 on
	 * failure. The includes parameter puts images, videos, shipping, inventory and translations in
	 * the same reply, so no request per listing is needed.
	 */
	private int getActiveItems(EtsyShop es, int offset, int limit) {
		String path = "/shops/" + es.shop_id
				+ "/listings?state=active&includes=Images,Videos,Shipping,Inventory,Translations&offset=" + offset + "&limit=" + limit;
		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);
		if (obj != null && obj.has("results")) {
			es.active_listings.removeAllElements();
			es.active_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
			// count is read without a has() check, so a reply that has results but no count throws
			// to the caller.
			return obj.get("count").getAsInt();
		}
		return -1;
	}

	/**
	 * from and to are 1-based inclusive positions. For from=1 and to=250, offset starts at 0 and
	 * limit at 250, so pages (0,100), (100,100) and then (200,50) are requested. The return value
	 * is the count from the last page, -1 if that page failed, or 0 when to is less than from.
	 */
	public int getActiveItemsFromTo(EtsyShop es, int from, int to) {
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		int total_item_count = 0;
		int offset = from - 1;
		int limit = to - offset;

		// Pages are capped at 100 listings each; the remainder is fetched by the single request
		// after the loop.
		while (limit > 100) {
			total_item_count = getActiveItems(es, offset, 100);
			// The page helper replaces es.active_listings on every call, so each page is copied
			// into items straight away, before the next call overwrites it.
			items.addAll(es.active_listings);
			offset = offset + 100;
			limit = limit - 100;
		}

		if (limit > 0) {
			total_item_count = getActiveItems(es, offset, limit);
			items.addAll(es.active_listings);
		}

		//copy all
		es.active_listings.removeAllElements();
		// Only now does es.active_listings hold the whole range, in page order.
		es.active_listings.addAll(items);

		return total_item_count;
	}

	/**
	 * Same paging helper as for active listings, with state=inactive and es.inactive_listings.
	 */
	private int getInactiveItems(EtsyShop es, int offset, int limit) {
		String path = "/shops/" + es.shop_id
				+ "/listings?state=inactive&includes=Images,Videos,Shipping,Inventory,Translations&offset=" + offset + "&limit=" + limit;

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null && obj.has("results")) {
			es.inactive_listings.removeAllElements();
			es.inactive_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
			return obj.get("count").getAsInt();
		}
		return -1;
	}

	/**
	 * Same paging as getActiveItemsFromTo: 1-based inclusive range, pages of at most 100, and the
	 * last page's count returned.
	 */
	public int getInactiveItemsFromTo(EtsyShop es, int from, int to) {
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		int total_item_count = 0;
		int offset = from - 1;
		int limit = to - offset;

		while (limit > 100) {
			total_item_count = getInactiveItems(es, offset, 100);
			items.addAll(es.inactive_listings);
			offset = offset + 100;
			limit = limit - 100;
		}

		if (limit > 0) {
			total_item_count = getInactiveItems(es, offset, limit);
			items.addAll(es.inactive_listings);
		}

		//copy all
		es.inactive_listings.removeAllElements();
		es.inactive_listings.addAll(items);

		return total_item_count;
	}

	/**
	 * Same paging helper, for state=draft, replacing es.draft_listings with one page.
	 */
	private int getDraftItems(EtsyShop es, int offset, int limit) {
		String path = "/shops/" + es.shop_id
				+ "/listings?state=draft&includes=Images,Videos,Shipping,Inventory,Translations&offset=" + offset + "&limit=" + limit;

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null && obj.has("results")) {
			es.draft_listings.removeAllElements();
			es.draft_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
			return obj.get("count").getAsInt();
		}
		return -1;
	}

	/**
	 * Same range handling as the other FromTo methods; for example, from=101 and to=150 gives a
	 * single request with offset 100 and limit 50.
	 */
	public int getDraftItemsFromTo(EtsyShop es, int from, int to) {
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		int total_item_count = 0;
		int offset = from - 1;
		int limit = to - offset;

		while (limit > 100) {
			total_item_count = getDraftItems(es, offset, 100);
			items.addAll(es.draft_listings);
			offset = offset + 100;
			limit = limit - 100;
		}

		if (limit > 0) {
			total_item_count = getDraftItems(es, offset, limit);
			items.addAll(es.draft_listings);
		}

		//copy all
		es.draft_listings.removeAllElements();
		es.draft_listings.addAll(items);

		return total_item_count;
	}

	/**
	 * Same paging helper, for state=expired, replacing es.expired_listings with one page.
	 */
	private int getExpiredItems(EtsyShop es, int offset, int limit) {
		String path = "/shops/" + es.shop_id
				+ "/listings?state=expired&includes=Images,Videos,Shipping,Inventory,Translations&offset=" + offset + "&limit=" + limit;

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null && obj.has("results")) {
			es.expired_listings.removeAllElements();
			es.expired_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
			return obj.get("count").getAsInt();
		}
		return -1;
	}

	/**
	 * Same range handling as the other FromTo methods, collecting pages into es.expired_listings.
	 */
	public int getExpiredItemsFromTo(EtsyShop es, int from, int to) {
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		int total_item_count = 0;
		int offset = from - 1;
		int limit = to - offset;

		while (limit > 100) {
			total_item_count = getExpiredItems(es, offset, 100);
			items.addAll(es.expired_listings);
			offset = offset + 100;
			limit = limit - 100;
		}

		if (limit > 0) {
			total_item_count = getExpiredItems(es, offset, limit);
			items.addAll(es.expired_listings);
		}

		//copy all
		es.expired_listings.removeAllElements();
		es.expired_listings.addAll(items);

		return total_item_count;
	}

	/**
	 * Same paging helper, for state=sold_out, replacing es.soldout_listings with one page.
	 */
	private int getSoldoutItems(EtsyShop es, int offset, int limit) {
		String path = "/shops/" + es.shop_id
				+ "/listings?state=sold_out&includes=Images,Videos,Shipping,Inventory,Translations&offset=" + offset + "&limit=" + limit;

		JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

		if (obj != null && obj.has("results")) {
			es.soldout_listings.removeAllElements();
			es.soldout_listings.addAll(getEtsyListingsFromJsonArray(es, obj.get("results").getAsJsonArray()));
			return obj.get("count").getAsInt();
		}
		return -1;
	}

	/**
	 * Same range handling as the other FromTo methods, collecting pages into es.soldout_listings.
	 */
	public int getSoldoutItemsFromTo(EtsyShop es, int from, int to) {
		Vector<EtsyListing> items = new Vector<EtsyListing>();
		int total_item_count = 0;
		int offset = from - 1;
		int limit = to - offset;

		while (limit > 100) {
			total_item_count = getSoldoutItems(es, offset, 100);
			items.addAll(es.soldout_listings);
			offset = offset + 100;
			limit = limit - 100;
		}

		if (limit > 0) {
			total_item_count = getSoldoutItems(es, offset, limit);
			items.addAll(es.soldout_listings);
		}

		//copy all
		es.soldout_listings.removeAllElements();
		es.soldout_listings.addAll(items);

		return total_item_count;
	}

	/**
	 * retrieve all files belonging to this particular listing
	 */
	public int getAllListingFiles(EtsyListing e, EtsyShop es) {
		int count = 0;
		try {
			String path = "/shops/" + es.shop_id + "/listings/" + e.listing_id + "/files";

			JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

			if (obj != null) {
				JsonArray file_array = obj.get("results").getAsJsonArray();
				JsonObject current_file;

				Iterator j = file_array.iterator();

				// Cleared only after a reply arrived, so a failed request keeps the previous list;
				// an exception partway through leaves the entries added so far, with count equal
				// to their number.
				e.files.removeAllElements();
				while (j.hasNext()) {
					current_file = (JsonObject) j.next();

					EtsyListingFile elf = new EtsyListingFile();

					if (current_file.has("listing_file_id") && !current_file.get("listing_file_id").isJsonNull()) {
						elf.listing_file_id = current_file.get("listing_file_id").getAsLong();
					}

					if (current_file.has("filename") && !current_file.get("filename").isJsonNull()) {
						elf.filename = current_file.get("filename").getAsString();
					}

					e.files.add(elf);
					count++;
				}
			}
		} catch (Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingFiles:");
			System.out.println(ex);
		}

		return count;
	}

	/**
	 * retrieve all images belonging to this particular listing
	 */
	public int getAllListingImages(EtsyListing e, EtsyShop es) {
		int count = 0;
		try {
			String path = "/listings/" + e.listing_id + "/images";

			JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

			if (obj != null) {
				JsonArray images = obj.get("results").getAsJsonArray();
				JsonObject current_img;

				Iterator j = images.iterator();

				e.images.removeAllElements();
				while (j.hasNext()) {
					current_img = (JsonObject) j.next();

					// The rank is not read here, unlike in listing parsing, so these images keep
					// the default rank of EtsyImage.
					EtsyImage ei = new EtsyImage(
							current_img.get("listing_image_id").getAsLong(),
							current_img.get("url_75x75").getAsString(),
							current_img.get("url_fullxfull").getAsString());
					e.images.add(ei);

					count++;
				}

				// Runs after the list is complete, so every image found is also downloaded at full
				// size, or found already in the cache.
				loadAllListingImages(e);
			}
		} catch (Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingImages:");
			System.out.println(ex);
		}

		return count;
	}

	/**
	 * Counts and keeps only videos whose state is "active"; the count matches e.videos afterwards.
	 */
	public int getAllListingVideos(EtsyShop es, EtsyListing e) {
		int count = 0;
		try {
			String path = "/listings/" + e.listing_id + "/videos";

			JsonObject obj = issuePrivateRequest(es, path, "GET", "", formdata);

			if (obj != null) {
				JsonArray videos = obj.get("results").getAsJsonArray();
				JsonObject current_video;

				Iterator j = videos.iterator();

				e.videos.removeAllElements();
				while (j.hasNext()) {
					current_video = (JsonObject) j.next();

					EtsyListingVideo elv = new EtsyListingVideo();
					if (current_video.has("video_id") && !current_video.get("video_id").isJsonNull()) {
						elv.video_id = current_video.get("video_id").getAsLong();
					}
					if (current_video.has("video_url") && !current_video.get("video_url").isJsonNull()) {
						elv.setVideoUrl(current_video.get("video_url").getAsString());
					}
					if (current_video.has("thumbnail_url") && !current_video.get("thumbnail_url").isJsonNull()) {
						elv.setThumbnailUrl(current_video.get("thumbnail_url").getAsString());
					}
					if (current_video.has("video_state") && !current_video.get("video_state").isJsonNull()) {
						elv.video_state = current_video.get("video_state").getAsString();
					}

					// Inactive videos are parsed but dropped, so they are neither returned nor
					// downloaded.
					if (elv.video_state.equals("active")) {
						e.videos.add(elv);
						count++;
					}
				}

				// Downloads each kept video and its thumbnail into the cache.
				loadAllListingVideos(e);
			}
		} catch (Exception ex) {
			System.out.println("----- Exception in EtsyConnect:getAllListingVideos:");
			System.out.println(ex);
		}

		return count;
	}

	//a JPEG holds no alpha channel: a converted image that has one is drawn on white first
	private static BufferedImage withoutAlpha(BufferedImage b) {
		// Images without alpha are returned unchanged, so opaque images are not copied.
		if (!b.getColorModel().hasAlpha()) return b;
		BufferedImage rgb = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Drawing with a white background colour fills transparent pixels: a fully transparent
		// pixel becomes white, and a half-transparent red one becomes pink.
		rgb.createGraphics().drawImage(b, 0, 0, java.awt.Color.WHITE, null);
		return rgb;
	}

	/**
	 * Caches the small image as il_75x75_<id>.jpg in Main.image_cache and attaches the file to ei.
	 * An existing file is used as it is, without being downloaded again. Only IOException is
	 * caught here, so runtime exceptions go to the caller.
	 */
	public void loadImageThumbnail(EtsyImage ei) {
		try {
			File f = new File(Main.image_cache.getPath() + File.separator + "il_75x75_" + ei.image_id + ".jpg");
			if (!f.exists()) {
				System.out.println("load " + ei.url_75x75);
				// The JavaFX Image built from a URL loads in the foreground, so the download
				// happens before the conversion on the next line.
				Image i = new Image(ei.url_75x75);
				BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
				ImageIO.write(withoutAlpha(bImage), "jpg", f);
			}
			ei.setImageIconFile(f);
		} catch (IOException ex) {
			System.out.println("----- Exception in EtsyConnect:loadFirstThumbnail:");
			System.out.println(ex);
		}
	}

	/**
	 * Same caching as loadImageThumbnail, but the file name comes from elv.getThumbnailFilename(),
	 * and the file is attached with setThumbnailFile.
	 */
	public void loadVideoThumbnail(EtsyListingVideo elv) {
		try {
			File f = new File(Main.image_cache.getPath() + File.separator + elv.getThumbnailFilename());
			if (!f.exists()) {
				Image i = new Image(elv.getThumbnailURL());
				BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
				ImageIO.write(withoutAlpha(bImage), "jpg", f);
			}
			elv.setThumbnailFile(f);
		} catch (IOException ex) {
			System.out.println("----- Exception in EtsyConnect:loadVideoThumbnail:");
			System.out.println(ex);
		}
	}

	/**
	 * Downloads each image at full size into il_fullxfull_<id>.jpg unless it is already cached.
	 * The try surrounds the whole loop, so one failure stops the images after it.
	 */
	public void loadAllListingImages(EtsyListing e) {
		try {
			for (EtsyImage ei : e.images) {
				// The id in the file name keeps the cache unique per image, and it keeps full-size
				// files apart from the il_75x75_ thumbnails.
				File f = new File(Main.image_cache.getPath() + File.separator + "il_fullxfull_" + ei.image_id + ".jpg");
				if (!f.exists()) {
					Image i = new Image(ei.url_fullxfull);
					BufferedImage bImage = SwingFXUtils.fromFXImage(i, null);
					ImageIO.write(withoutAlpha(bImage), "jpg", f);
				}
				ei.setFullImageFile(f);
			}
		} catch (Exception ex) {
			System.out.println("----- Exception in EtsyConnect:loadAllListingImages:");
			System.out.println(ex);
		}
	}

	/**
	 * Copies each video byte for byte into the cache, then loads its thumbnail. One failure stops
	 * the remaining videos, because the try surrounds the loop.
	 */
	public void loadAllListingVideos(EtsyListing e) {
		try {
			for (EtsyListingVideo elv : e.videos) {
				File f = new File(Main.image_cache.getPath() + File.separator + elv.getVideoFilename());
				System.out.println(f.getAbsolutePath());
				// A cached file is reused without any size or content check.
				if (!f.exists()) {
					URL url = new URL(elv.getVideoURL());
					try (BufferedInputStream bis = new BufferedInputStream(url.openStream());
							FileOutputStream fos = new FileOutputStream(f)) {
						// Copies in 1024-byte chunks until read returns -1; try-with-resources
						// closes both streams on success and on failure.
						byte[] buffer = new byte[1024];
						int count = 0;
						while ((count = bis.read(buffer, 0, 1024)) != -1) {
							fos.write(buffer, 0, count);
						}
					}
				}
				// setVideoFile runs whether or not a download happened, so cached videos are
				// attached as well.
				elv.setVideoFile(f);
				loadVideoThumbnail(elv);
			}
		} catch (Exception ex) {
			System.out.println("----- Exception in EtsyConnect:loadAllListingVideos:");
			System.out.println(ex);
		}
	}

	/**
	 * The outcome is visible only in the inherited response fields; nothing is returned.
	 */
	public void deleteImage(EtsyShop es, EtsyListing el, long listing_image_id) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/images/" + listing_image_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}

	/**
	 * If the image already exists in the same shop, it is re-linked by its id with the given rank.
	 * Otherwise the full image file is uploaded as multipart form data.
	 *
	 * @return the id of the uploaded image, or -1
	 */
	public long uploadImage(EtsyShop es, boolean same_shop, long listing_id, EtsyImage ei, int rank) {
		// Stays -1 when the image is re-linked, so that branch returns -1 whatever the outcome and
		// shows success only in response_code.
		long image_id = -1;
		try {
			// Reset here as well, because the upload branch does not go through
			// issuePrivateRequest.
			resetResponse();

			String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/images";

			// Re-linking needs both a known image id and the same shop; any other image is
			// uploaded from its cached full-size file, so loadAllListingImages must have set that
			// file.
			if (ei.image_id != -1 && same_shop) {
				// The leading "&" makes an empty first pair in the form body.
				String parameters = "&rank=" + rank + "&listing_image_id=" + ei.image_id;
				issuePrivateRequest(es, path, "POST", parameters, formdata);
			} else {
				// A random UUID in the boundary makes it very unlikely that the boundary text
				// appears inside the image bytes.
				String boundary = "----ShopShaperBoundary" + UUID.randomUUID();

				String LINE_FEED = "\r\n";

				// write metadata
				StringBuilder sb = new StringBuilder();
				// The rank goes first as a plain text part: a boundary line, a header, an empty
				// line, then the value.
				sb.append("--").append(boundary).append(LINE_FEED);
				sb.append("Content-Disposition: form-data; name=\"rank\"").append(LINE_FEED).append(LINE_FEED);
				sb.append(rank).append(LINE_FEED);

				// start image part
				sb.append("--").append(boundary).append(LINE_FEED);

				// extract filename
				String fileName = ei.getFullImageFile().getName();

				// detect content type (or default to application/octet-stream)
				Path imagePath = ei.getFullImageFile().toPath();
				// probeContentType depends on the platform's file type detectors and may return
				// null, which the fallback below handles.
				String mimeType = Files.probeContentType(imagePath);
				if (mimeType == null) {
					mimeType = "application/octet-stream";
				}

				// multipart part header: Content-Disposition must be on its own line
				sb.append("Content-Disposition: form-data; name=\"image\"; filename=\"")
						.append(fileName).append("\"").append(LINE_FEED);
				// The header ends with an empty line; the image bytes start right after it.
				sb.append("Content-Type: ").append(mimeType).append(LINE_FEED).append(LINE_FEED);

				// convert metadata to bytes
				byte[] prefixBytes = sb.toString().getBytes(StandardCharsets.UTF_8);

				// read image bytes
				byte[] fileBytes = Files.readAllBytes(imagePath);

				// closing boundary
				String closing = LINE_FEED + "--" + boundary + "--" + LINE_FEED;
				// The closing text begins with CRLF, which ends the image part before the final
				// boundary, "--" plus the boundary plus "--".
				byte[] closingBytes = closing.getBytes(StandardCharsets.UTF_8);

				// combine all parts
				byte[] body = new byte[prefixBytes.length + fileBytes.length + closingBytes.length];
				// The body is header, file and closing in that order; a 300-byte header, a
				// 50,000-byte file and a 60-byte closing give a 50,360-byte body.
				System.arraycopy(prefixBytes, 0, body, 0, prefixBytes.length);
				System.arraycopy(fileBytes, 0, body, prefixBytes.length, fileBytes.length);
				System.arraycopy(closingBytes, 0, body, prefixBytes.length + fileBytes.length, closingBytes.length);

				// build request
				HttpClient client = HttpClient.newHttpClient();
				// This request is built directly, so the token expiry check in issuePrivateRequest
				// is not made here, and the token in es must still be valid.
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(etsy_prefix + path))
						.header("x-api-key", "YOUR_ETSY_KEYSTRING:YOUR_ETSY_SHARED_SECRET")
						.header("Authorization", "Bearer " + es.getAccessToken())
						.header("Content-Type", "multipart/form-data; boundary=" + boundary)
						.POST(HttpRequest.BodyPublishers.ofByteArray(body))
						.build();

				// send and parse response
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				// The reply is parsed before setResponse, so a body that is not a JSON object
				// throws, skips setResponse and returns -1.
				JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
				setResponse(response.statusCode(), obj.toString());

				if (response.statusCode() == 200 || response.statusCode() == 201) {
					if (obj.has("listing_image_id") && !obj.get("listing_image_id").isJsonNull()) {
						image_id = obj.get("listing_image_id").getAsLong();
					}
					System.out.println(response.statusCode() + " " + response.body());
				} else {
					System.out.println("Upload failed: " + response.statusCode());
					System.out.println(response.body());
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadImage:\n" + ex);
		}
		return image_id;
	}

	/**
	 * Like deleteImage, the result shows only in the response fields.
	 */
	public void deleteFile(EtsyShop es, EtsyListing el, long listing_file_id) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/files/" + listing_file_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}

	/**
	 * Adds up the part lengths, then copies the parts in list order; parts of 3, 5 and 2 bytes
	 * give 10 bytes, placed at offsets 0, 3 and 8.
	 */
	private static byte[] combine(List<byte[]> parts) throws IOException {
		int total = parts.stream().mapToInt(p -> p.length).sum();
		byte[] all = new byte[total];

		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, offset, part.length);
			offset += part.length;
		}
		return all;
	}

	/**
	 * An existing file is re-linked by its id with the given rank, so no data needs to be re-transmitted.
	 * A new file is uploaded as multipart form data.
	 *
	 * @return the id of the uploaded file, or -1
	 */
	public long uploadFile(EtsyShop es, long listing_id, EtsyListingFile elf, int rank) {
		// Unlike uploadImage there is no same-shop flag: any file that has an id is re-linked, and
		// that branch returns -1.
		resetResponse();
		long file_id = -1;

		try {
			String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/files";

			if (elf.listing_file_id != -1) {
				// file already exists - recycle existing file id
				String parameters = "&rank=" + rank + "&listing_file_id=" + elf.listing_file_id;
				issuePrivateRequest(es, path, "POST", parameters, formdata);
			} else {
				// file is new so we need to upload it
				String boundary = "----ShopShaperBoundary" + UUID.randomUUID();
				// Parts are collected as byte arrays in the order they go into the body, and
				// combine joins them at the end.
				ArrayList<byte[]> byteArrays = new ArrayList<>();

				// Each text field becomes one part. getBytes() with no argument uses the platform
				// default charset, while uploadImage encodes its header as UTF-8.
				BiConsumer<String, String> addField = (name, value) -> {
					String part = "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
							+ value + "\r\n";
					// The name field holds elf.filename, the same value as the filename in the
					// file part.
					byteArrays.add(part.getBytes());
				};

				// Add form fields
				addField.accept("rank", String.valueOf(rank));
				addField.accept("name", elf.filename);

				// Add file part
				byteArrays.add(("--" + boundary + "\r\n").getBytes());
				byteArrays.add(("Content-Disposition: form-data; name=\"file\"; filename=\"" + elf.filename + "\"\r\n").getBytes());
				byteArrays.add("Content-Type: application/octet-stream\r\n\r\n".getBytes());
				// elf.file must point to a readable local file, because its whole content is read
				// into memory.
				byteArrays.add(Files.readAllBytes(elf.file.toPath()));
				byteArrays.add("\r\n".getBytes());
				byteArrays.add(("--" + boundary + "--\r\n").getBytes());

				// Combine all parts into body
				byte[] body = combine(byteArrays);

				// Create request
				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(etsy_prefix + path))
						.header("Content-Type", "multipart/form-data; boundary=" + boundary)
						.header("x-api-key", "YOUR_ETSY_KEYSTRING:YOUR_ETSY_SHARED_SECRET")
						.header("Authorization", "Bearer " + es.getAccessToken())
						.POST(HttpRequest.BodyPublishers.ofByteArray(body))
						.build();

				// debug: print outgoing request
				System.out.println("POST " + request.uri());
				System.out.println("rank=" + rank + " filename=" + elf.filename);

				// Send request
				HttpClient client = HttpClient.newHttpClient();
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

				// setResponse gets the raw body before any parsing, so response_message holds the
				// reply even when it is not JSON.
				int code = response.statusCode();
				setResponse(code, response.body());
				if (code == 200 || code == 201) {
					System.out.println("Response " + code + ": " + response.body());
					// A reply that is not an object leaves file_id at -1 even with a 200 or 201
					// status.
					JsonElement element = JsonParser.parseString(response.body());
					if (element.isJsonObject()) {
						JsonObject obj = element.getAsJsonObject();
						if (obj.has("listing_file_id") && !obj.get("listing_file_id").isJsonNull()) {
							file_id = obj.get("listing_file_id").getAsLong();
						}
					}
				} else {
					System.out.println("EtsyConnect::uploadFile: " + code);
					System.out.println("Error body: " + response.body());
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadFile:\n" + ex);
		}

		return file_id;
	}

	/**
	 * Result only in the response fields, like the other delete helpers.
	 */
	public void deleteVideo(EtsyShop es, EtsyListing el, long listing_video_id) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id + "/videos/" + listing_video_id;
		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}

	public long uploadVideo(EtsyShop es, boolean same_shop, long listing_id, EtsyListingVideo elv) {
		// Starts as the video's own id, so the re-link branch returns that id. A failed upload
		// returns the old id, or -1 for a video that had none.
		long video_id = elv.video_id;

		try {
			resetResponse();
			String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/videos";

			// Like images, a video is re-linked only within the same shop; otherwise its local
			// file is uploaded.
			if (elv.video_id != -1 && same_shop) {
				// Reuse existing video by ID
				String parameters = "&video_id=" + elv.video_id;
				issuePrivateRequest(es, path, "POST", parameters, formdata);
			} else {
				// Same boundary scheme as the image and file uploads.
				String boundary = "----ShopShaperBoundary" + UUID.randomUUID();
				String url = etsy_prefix + path;
				System.out.println("Uploading video to: " + url);

				// Build multipart body manually
				StringBuilder bodyBuilder = new StringBuilder();
				bodyBuilder.append("--").append(boundary).append("\r\n");
				bodyBuilder.append("Content-Disposition: form-data; name=\"name\"\r\n\r\n");
				bodyBuilder.append(elv.filename).append("\r\n");
				bodyBuilder.append("--").append(boundary).append("\r\n");
				bodyBuilder.append("Content-Disposition: form-data; name=\"video\"; filename=\"").append(elv.filename).append("\"\r\n");
				// The part is always labelled video/mp4, whatever the file holds.
				bodyBuilder.append("Content-Type: video/mp4\r\n\r\n");

				// getBytes() with no argument uses the platform charset for the file name in the
				// header.
				byte[] metadataBytes = bodyBuilder.toString().getBytes();
				byte[] videoBytes = Files.readAllBytes(elv.file.toPath());
				// As in uploadImage, the leading CRLF ends the video part.
				byte[] closingBoundary = ("\r\n--" + boundary + "--\r\n").getBytes();

				byte[] fullBody = new byte[metadataBytes.length + videoBytes.length + closingBoundary.length];
				System.arraycopy(metadataBytes, 0, fullBody, 0, metadataBytes.length);
				System.arraycopy(videoBytes, 0, fullBody, metadataBytes.length, videoBytes.length);
				System.arraycopy(closingBoundary, 0, fullBody, metadataBytes.length + videoBytes.length, closingBoundary.length);

				HttpRequest request = HttpRequest.newBuilder()
						.uri(URI.create(url))
						.header("Content-Type", "multipart/form-data; boundary=" + boundary)
						.header("x-api-key", "YOUR_ETSY_KEYSTRING:YOUR_ETSY_SHARED_SECRET")
						.header("Authorization", "Bearer " + es.getAccessToken())
						.POST(HttpRequest.BodyPublishers.ofByteArray(fullBody))
						.build();

				HttpClient client = HttpClient.newHttpClient();
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

				// The fields are set directly and then again by setResponse, so both end up with
				// the status and the raw body.
				this.response_code = response.statusCode();
				this.response_message = response.body();
				setResponse(this.response_code, response.body());

				// Only a 200 or 201 reply that is a JSON object with a non-null video_id changes
				// the returned id.
				if (response.statusCode() == 200 || response.statusCode() == 201) {
					System.out.println("Video upload success: " + response.statusCode());
					JsonElement jsonElement = JsonParser.parseString(response.body());
					if (jsonElement.isJsonObject()) {
						JsonObject obj = jsonElement.getAsJsonObject();
						if (obj.has("video_id") && !obj.get("video_id").isJsonNull()) {
							video_id = obj.get("video_id").getAsLong();
						}
					} else {
						System.out.println("Response is not JSON object: " + jsonElement);
					}
				} else {
					System.out.println("Upload failed (" + response.statusCode() + "): " + response.body());
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:uploadVideo:\n" + ex);
		}
		return video_id;
	}

	/**
	 * Always creates a draft first, because the new-listing parameters begin with state=draft.
	 * Unless is_draft is set, it then switches the listing to active. Only a 201 reply counts; the
	 * new id is returned even when activation fails, because that result is not checked.
	 */
	public long listItem(EtsyShop es, EtsyListing el, boolean is_draft) {
		String path = "/shops/" + es.shop_id + "/listings";

		//we first need to create this listing as a draft
		JsonObject obj = issuePrivateRequest(es, path, "POST", getParametersForNewEtsyListing(el), formdata);
		// The parsed reply from the creation request is reused, so a 201 with an empty body would
		// leave obj null and produce a default listing.
		if (response_code == 201) {
			EtsyListing el2 = getEtsyListingFromJsonObject(es, obj);
			//the draft was created. If it can be processed directly, we generate the listing
			if (!is_draft) {
				//only if we are not saving it without listing
				updateListingState(es, el2, "active");
			}
			// The id comes from the parsed reply, not from el, which is never changed here.
			return el2.listing_id;
		}
		return -1;
	}

	/**
	 * Only the state pair is sent in a PATCH; a 204 reply counts as failure here.
	 */
	public boolean updateListingState(EtsyShop es, EtsyListing el, String state) {
		String path = "/shops/" + es.shop_id + "/listings/" + el.listing_id;

		String parameters = "state=" + state;
		issuePrivateRequest(es, path, "PATCH", parameters, formdata);

		// Reads the inherited status that issuePrivateRequest just set.
		if (response_code == 200 || response_code == 201) {
			return true;
		}
		return false;
	}

	/**
	 * Sends only the fields that differ between old_listing and new_listing, against the old
	 * listing's id. With nothing changed the PATCH goes out with an empty body, and the result
	 * follows the status alone.
	 */
	public boolean updateListing(EtsyShop es, EtsyListing new_listing, EtsyListing old_listing) {
		String path = "/shops/" + es.shop_id + "/listings/" + old_listing.listing_id;

		String parameters = getParametersForUpdateEtsyListing(old_listing, new_listing);

		// The parameter string may already include a state pair, added by
		// getParametersForUpdateEtsyListing whenever anything changed.
		issuePrivateRequest(es, path, "PATCH", parameters, formdata);
		if (response_code == 200 || response_code == 201) {
			return true;
		}
		return false;
	}

	/**
	 * Sends every image and variation link in one JSON request; an empty vector sends an empty
	 * variation_images array.
	 */
	public void executeVariationImageUpdateRequest(EtsyShop es, long listing_id, Vector<EtsyVariationImageVerlinkung> variation_images) {
		try {
			JsonObject p_item;
			JsonArray pa = new JsonArray();
			for (EtsyVariationImageVerlinkung eviv : variation_images) {
				p_item = new JsonObject();
				p_item.addProperty("property_id", eviv.property_id);
				p_item.addProperty("value_id", eviv.value_id);
				p_item.addProperty("image_id", eviv.image_id);

				pa.add(p_item);
			}
			// The body has the form
			// {"variation_images":[{"property_id":..,"value_id":..,"image_id":..}]}.
			JsonObject all = new JsonObject();
			all.add("variation_images", pa);

			String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/variation-images";
			String parameters = all.toString();

			// Exceptions inside issuePrivateRequest are handled there; this catch only guards
			// building the JSON.
			issuePrivateRequest(es, path, "POST", parameters, jsondata);
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:executeVariationImageUpdateRequest: " + ex);
		}
	}

	/**
	 * The profile is created with the origin country as its first destination, then every entry in
	 * est.destinations and est.upgrades is posted in requests of its own. Returns the new profile
	 * id, or -1 when the reply lacks one; in that case no destinations or upgrades are sent.
	 */
	public long createShippingProfile(EtsyShippingProfile est, EtsyShop es) {
		String path = "/shops/" + es.shop_id + "/shipping-profiles";

		//prepare the shipping profile
		String parameters = "&title=" + URLEncoder.encode(est.title, StandardCharsets.UTF_8)
				+ "&origin_country_iso=" + est.origin_country.code
				+ "&destination_country_iso=" + est.origin_country.code;
		// est.postal_code must not be null; an empty code leaves the pair out.
		if (!est.postal_code.equals("")) {
			parameters = parameters + "&origin_postal_code=" + est.postal_code;
		}

		//then add the primary country
		for (EtsyShippingDestination esd : est.destinations) {
			//find the domestic destination
			if (esd.destination_country != null
					&& esd.destination_country.equals(est.origin_country)) {
				// The costs come from each destination whose country equals the origin; if several
				// match, their pairs are all appended, and if none match, no cost pairs are sent.
				parameters = parameters + "&primary_cost=" + esd.getPrimaryCost()
						+ "&secondary_cost=" + esd.getSecondaryCost();

				// Here a carrier counts as set when its id is not -1 and its mail class is not
				// empty. The destination and upgrade methods test for id 0 and an empty class
				// instead. So carrier 5 with an empty class sends delivery days here but carrier
				// pairs there.
				if (esd.shipping_carrier_id != -1 && !esd.mail_class.equals("")) {
					parameters = parameters + "&shipping_carrier_id=" + esd.shipping_carrier_id
							+ "&mail_class=" + esd.mail_class;
				} else {
					parameters = parameters + "&min_delivery_days=" + esd.min_delivery_days +
							"&max_delivery_days=" + esd.max_delivery_days;
				}
			}
		}

		// Success is judged by the shipping_profile_id in the reply, not by the status.
		JsonObject obj = issuePrivateRequest(es, path, "POST", parameters, formdata);
		if (obj != null && obj.has("shipping_profile_id") && !obj.get("shipping_profile_id").isJsonNull()) {
			long shipping_profile_id = obj.get("shipping_profile_id").getAsLong();

			// Every destination is posted, the domestic one included, followed by all upgrades.
			createShippingProfileDestinations(es, shipping_profile_id, est.destinations);
			createShippingProfileUpgrades(es, shipping_profile_id, est.upgrades);
			return shipping_profile_id;
		}
		return -1;
	}

	/**
	 * Sends one POST per destination. The parameters are rebuilt from scratch for each one, so
	 * nothing carries over between requests.
	 */
	public void createShippingProfileDestinations(EtsyShop es, long shipping_profile_id, Vector<EtsyShippingDestination> destinations) {
		String path = "/shops/" + es.shop_id + "/shipping-profiles/" + shipping_profile_id + "/destinations";
		String parameters = "";

		//submitting individual destinations (or regions)
		for (int i = 0; i < destinations.size(); i++) {
			EtsyShippingDestination este = destinations.elementAt(i);
			// Country entries send destination_country_iso; all others send destination_region, so
			// a non-country entry must have destination_region set.
			if (este.isCountry()) {
				parameters = "&destination_country_iso=" + este.destination_country.code
						+ "&primary_cost=" + este.getPrimaryCost()
						+ "&secondary_cost=" + este.getSecondaryCost();
			} else {
				parameters = "&destination_region=" + este.destination_region.code
						+ "&primary_cost=" + este.getPrimaryCost()
						+ "&secondary_cost=" + este.getSecondaryCost();
			}

			// Delivery days are sent only when the carrier id is 0 and the mail class is empty;
			// any other pair sends the carrier id and mail class, so -1 with an empty class sends
			// shipping_carrier_id=-1.
			if (este.shipping_carrier_id == 0 && este.mail_class.equals("")) {
				//no carrier information available
				parameters = parameters + "&min_delivery_days=" + este.min_delivery_days;
				parameters = parameters + "&max_delivery_days=" + este.max_delivery_days;

			} else {
				parameters = parameters + "&shipping_carrier_id=" + este.shipping_carrier_id;
				parameters = parameters + "&mail_class=" + este.mail_class;
			}

			// Replies are not checked here; each outcome only replaces the response fields, so
			// after the loop they describe the last destination.
			issuePrivateRequest(es, path, "POST", parameters, formdata);
		}
	}

	/**
	 * One POST per upgrade, with the same carrier rule as the destinations: delivery days only for
	 * id 0 with an empty mail class.
	 */
	public void createShippingProfileUpgrades(EtsyShop es, long shipping_profile_id, Vector<EtsyShippingUpgrade> upgrades) {
		String path = "/shops/" + es.shop_id + "/shipping-profiles/" + shipping_profile_id + "/upgrades";
		String parameters = "";

		for (int i = 0; i < upgrades.size(); i++) {
			EtsyShippingUpgrade esu = upgrades.elementAt(i);
			//each upgrade is submitted in its own request
			parameters = "";
			// The type comes from getUpgradeType(); only the upgrade name is URL-encoded.
			parameters = parameters + "&type=" + esu.getUpgradeType();
			parameters = parameters + "&upgrade_name=" + URLEncoder.encode(esu.name, StandardCharsets.UTF_8);
			parameters = parameters + "&price=" + esu.getPrimaryCost();
			parameters = parameters + "&secondary_price=" + esu.getSecondaryCost();

			// Same test as for destinations, which differs from the -1 test in
			// createShippingProfile.
			if (esu.shipping_carrier_id == 0 && esu.mail_class.equals("")) {
				//no carrier information available
				parameters = parameters + "&min_delivery_days=" + esu.min_delivery_days;
				parameters = parameters + "&max_delivery_days=" + esu.max_delivery_days;

			} else {
				parameters = parameters + "&shipping_carrier_id=" + esu.shipping_carrier_id;
				parameters = parameters + "&mail_class=" + esu.mail_class;
			}

			issuePrivateRequest(es, path, "POST", parameters, formdata);
		}
	}

	public void deleteShippingProfile(EtsyShop es, long shipping_profile_id) {
		// -1 marks an unset profile, and then no request is sent.
		if (shipping_profile_id != -1) {
			String path = "/shops/" + es.shop_id + "/shipping-profiles/" + shipping_profile_id;
			issuePrivateRequest(es, path, "DELETE", "", formdata);
		}
	}

	/**
	 * Creates the translation for elt.language_code with a POST. Tags are joined with encoded
	 * commas: ["red","blue sky"] becomes tags=red%2Cblue+sky, because URLEncoder turns "," into
	 * %2C and a space into "+".
	 */
	public void createListingTranslation(EtsyShop es, long id, EtsyListingTranslation elt) {
		String path = "/shops/" + es.shop_id + "/listings/" + id + "/translations/" + elt.language_code;

		String parameters = "&title=" + URLEncoder.encode(elt.title, StandardCharsets.UTF_8)
				+ "&description=" + URLEncoder.encode(elt.description, StandardCharsets.UTF_8)
				+ "&tags=";
		// With no tags, "tags=" is sent empty.
		if (elt.tags.size() > 0) {
			parameters = parameters + URLEncoder.encode(elt.tags.elementAt(0), StandardCharsets.UTF_8);
			for (int j = 1; j < elt.tags.size(); j++) {
				parameters = parameters + URLEncoder.encode("," + elt.tags.elementAt(j), StandardCharsets.UTF_8);
			}
		}

		issuePrivateRequest(es, path, "POST", parameters, formdata);
	}

	/**
	 * Same body as createListingTranslation, sent with PUT to the same path.
	 */
	public void updateListingTranslation(EtsyShop es, long id, EtsyListingTranslation elt) {
		String path = "/shops/" + es.shop_id + "/listings/" + id + "/translations/" + elt.language_code;

		String parameters = "&title=" + URLEncoder.encode(elt.title, StandardCharsets.UTF_8)
				+ "&description=" + URLEncoder.encode(elt.description, StandardCharsets.UTF_8)
				+ "&tags=";
		if (elt.tags.size() > 0) {
			parameters = parameters + URLEncoder.encode(elt.tags.elementAt(0), StandardCharsets.UTF_8);
			for (int j = 1; j < elt.tags.size(); j++) {
				parameters = parameters + URLEncoder.encode("," + elt.tags.elementAt(j), StandardCharsets.UTF_8);
			}
		}

		issuePrivateRequest(es, path, "PUT", parameters, formdata);
	}

	/**
	 * The deletion is sent as a PUT whose form body carries method=DELETE, not as an HTTP DELETE.
	 */
	public void deleteListingTranslation(EtsyShop es, long id, String language_code) {
		String path = "/shops/" + es.shop_id + "/listings/" + id + "/translations/" + language_code;

		String parameters = "method=DELETE";
		issuePrivateRequest(es, path, "PUT", parameters, formdata);
	}

	/**
	 * epv is the "final" property value, which includes the new value. The old value already has been deleted
	 */
	public void updateListingProperty(long listing_id, EtsyShop es, EtsyPropertyValue epv) {
		// The path takes the property id from epv, so each call replaces the values of one
		// property.
		String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/properties/" + epv.property_id;

		String parameters = "";
		// A scale is sent only when set; -1 means none.
		if (epv.scale_id != -1) {
			parameters += "&scale_id=" + epv.scale_id;
		}

		try {
			// Names are joined with encoded commas, like tags: ["S","M"] becomes &values=S%2CM.
			if (epv.values.size() > 0) {
				parameters += "&values=" + URLEncoder.encode(epv.values.elementAt(0), "UTF-8");
				for (int i = 1; i < epv.values.size(); i++) {
					parameters += URLEncoder.encode("," + epv.values.elementAt(i), "UTF-8");
				}
			}

			// The first id is added as it is and each later id gets an encoded comma: [11,22,33]
			// becomes &value_ids=11%2C22%2C33.
			if (epv.value_ids.size() > 0) {
				parameters += "&value_ids=" + String.valueOf(epv.value_ids.elementAt(0));
				for (int i = 1; i < epv.value_ids.size(); i++) {
					parameters += URLEncoder.encode("," + String.valueOf(epv.value_ids.elementAt(i)), "UTF-8");
				}
			}

			// The "UTF-8" string overload of URLEncoder.encode declares
			// UnsupportedEncodingException, which is why this block is wrapped in a try.
			issuePrivateRequest(es, path, "PUT", parameters, formdata);
		} catch (Exception ex) {
			System.out.println("Exception in EtsyConnect:updateListingAttribute: " + ex);
		}
	}

	/**
	 * Removes every value of the property from the listing in one DELETE.
	 */
	public void deleteListingProperty(EtsyShop es, long listing_id, EtsyPropertyValue epv) {
		String path = "/shops/" + es.shop_id + "/listings/" + listing_id + "/properties/" + epv.property_id;

		issuePrivateRequest(es, path, "DELETE", "", formdata);
	}

	/**
	 * Builds one JSON document with all products and their property values and offerings, sends it
	 * with PUT, and returns checkResponse(), so 200, 201 or 204 count as success. The same list of
	 * property ids is put under all four *_on_property keys.
	 */
	public boolean uploadListingInventory(long listing_id, EtsyShop es, Vector<EtsyProduct> products) {
		//we still have to upload the inventory
		String path = "/listings/" + listing_id + "/inventory";

		// These strings persist across loop passes, but each one is assigned afresh whenever its
		// list is non-empty and is only written into the JSON in that case, so an earlier
		// product's values never leak into a later one.
		String values = "";
		String value_ids = "";
		String temp_ids = "";

		JsonObject p_item; // product item
		JsonObject all;
		// Holds each distinct property id once, in order of first appearance; products that all
		// use properties 200 and 513 give [200,513].
		JsonArray ids = new JsonArray();
		JsonArray pa; // product array
		JsonArray pp; // property array
		JsonArray off; // offering array
		all = new JsonObject();
		pa = new JsonArray();
		// Products keep their order, and each keeps its own sku, property values and offerings.
		for (EtsyProduct p : products) {
			p_item = new JsonObject();
			p_item.addProperty("sku", p.sku);
			pp = new JsonArray();
			for (EtsyPropertyValue pv : p.property_values) {
				JsonObject p_item2 = new JsonObject();
				p_item2.addProperty("property_id", pv.property_id);
				// JsonArray.contains compares with equals, and Gson treats integer primitives as
				// equal by their long value, so a probe built from a Long matches an id added as a
				// long.
				if (!ids.contains(new JsonPrimitive(Long.valueOf(pv.property_id)))) {
					ids.add(pv.property_id);
				}

				if (!temp_ids.contains("" + pv.property_id)) {
					if (temp_ids.length() == 0) {
						temp_ids += pv.property_id;
					} else {
						temp_ids += "," + pv.property_id;
					}
				}

				// The ids go out as one comma-separated string rather than a JSON array: [5,7]
				// becomes "5,7".
				if (pv.value_ids.size() > 0) {
					value_ids = "" + String.valueOf(pv.value_ids.get(0));
					for (int i = 1; i < pv.value_ids.size(); i++) {
						value_ids += "," + String.valueOf(pv.value_ids.get(i));
					}
					p_item2.addProperty("value_ids", value_ids);
				}

				// A scale is included only for positive ids, so 0 and -1 both leave it out.
				if (pv.scale_id >= 1) {
					p_item2.addProperty("scale_id", pv.scale_id);
				}

				p_item2.addProperty("property_name", pv.property_name);
				// Names are joined the same way as ids, so ["S","M"] becomes "S,M".
				if (pv.values.size() > 0) {
					values = pv.values.get(0);
					for (int i = 1; i < pv.values.size(); i++) {
						values += "," + pv.values.get(i);
					}
					p_item2.addProperty("values", values);
				}
				pp.add(p_item2);
			}
			p_item.add("property_values", pp);
			off = new JsonArray();
			for (EtsyOffering e : p.offerings) {
				JsonObject off_item = new JsonObject();
				off_item.addProperty("price", e.price);
				off_item.addProperty("quantity", e.quantity);
				// is_enabled is always written explicitly, as true or false.
				if (e.is_enabled) {
					off_item.addProperty("is_enabled", true);
				} else {
					off_item.addProperty("is_enabled", false);
				}
				off_item.addProperty("readiness_state_id", e.readiness_state_id);
				off.add(off_item);
			}
			p_item.add("offerings", off);
			pa.add(p_item);
		}

		// The JSON object takes the array's elements at serialization time, so the products must
		// be complete before toString runs.
		all.add("products", pa);
		// The same ids array goes under price, quantity, sku and readiness state, so all four vary
		// by every property found in the products.
		all.add("price_on_property", ids);
		all.add("quantity_on_property", ids);
		all.add("sku_on_property", ids);
		all.add("readiness_state_on_property", ids);

		String parameters = all.toString();

		issuePrivateRequest(es, path, "PUT", parameters, jsondata);
		// Depends on response_code, which issuePrivateRequest has just updated.
		return checkResponse();
	}

	/**
	 * Walks the nested nodes depth first. Each node's children are filled before the node is
	 * attached to et, and every node is put into taxonomy_map under its id as a string; a repeated
	 * id replaces the earlier map entry.
	 */
	private void fillEtsyTaxonomyRecursively(EtsyTaxonomy et, JsonArray results) {
		Iterator i = results.iterator();
		while (i.hasNext()) {
			JsonObject current = (JsonObject) i.next();
			EtsyTaxonomy temp_et = new EtsyTaxonomy();

			// A node without an id keeps the default id of EtsyTaxonomy, and it is mapped under
			// that default.
			if (current.has("id") && !current.get("id").isJsonNull()) {
				temp_et.id = current.get("id").getAsLong();
			}
			if (current.has("level") && !current.get("level").isJsonNull()) {
				temp_et.level = current.get("level").getAsInt();
			}
			if (current.has("name") && !current.get("name").isJsonNull()) {
				temp_et.name = current.get("name").getAsString();
			}
			if (current.has("parent_id") && !current.get("parent_id").isJsonNull()) {
				temp_et.parent_id = current.get("parent_id").getAsLong();
			}
			// getAsString on JSON numbers gives their text, so [1,66,67] becomes the path
			// ["1","66","67"].
			if (current.has("full_path_taxonomy_ids") && !current.get("full_path_taxonomy_ids").isJsonNull()) {
				Iterator it = current.get("full_path_taxonomy_ids").getAsJsonArray().iterator();
				while (it.hasNext()) {
					temp_et.path.add(((JsonElement) it.next()).getAsString());
				}
			}

			// The recursion depth equals the depth of the tree in the reply.
			if (current.has("children") && !current.get("children").isJsonNull()) {
				fillEtsyTaxonomyRecursively(temp_et, current.get("children").getAsJsonArray());
			}

			// The parent link makes it possible to walk upward from any node found through the
			// map.
			temp_et.parent = et;
			et.children.add(temp_et);
			// Listing parsing uses this map to copy a node's path, so it must be filled before
			// listings are parsed.
			taxonomy_map.put("" + temp_et.id, temp_et);
		}
	}

	/**
	 * Prints the tree in pre-order, each node indented by one space per level: a level 2 node gets
	 * two spaces.
	 */
	public void printTaxonomy(EtsyTaxonomy et) {
		for (int i = 0; i < et.children.size(); i++) {
			EtsyTaxonomy temp = et.children.get(i);
			// level comes from the reply, not from the recursion depth.
			for (int j = 0; j < temp.level; j++) {
				System.out.print(" ");
			}
			System.out.println(temp.toString());
			printTaxonomy(temp);
		}
	}

	/**
	 * Distinct property types gathered by getPropertiesRecursively; contains relies on
	 * EtsyVariationType.equals to avoid duplicates.
	 */
	Vector<EtsyVariationType> variation_types = new Vector<EtsyVariationType>();
	Vector<EtsyVariationType> attribute_types = new Vector<EtsyVariationType>();

	/**
	 * Builds a second tree like fillEtsyTaxonomyRecursively, without paths or map entries. For
	 * each node whose "children" array is present but empty, it fetches that node's properties
	 * with one public request and collects the variation and attribute types. A node with no
	 * "children" key at all is not treated as a leaf.
	 */
	private void getPropertiesRecursively(EtsyTaxonomy et, JsonArray results) {
		Iterator i = results.iterator();

		while (i.hasNext()) {
			JsonObject current = (JsonObject) i.next();
			System.out.println(current);
			EtsyTaxonomy temp_et = new EtsyTaxonomy();

			if (current.has("id") && !current.get("id").isJsonNull()) {
				temp_et.id = current.get("id").getAsLong();
			}
			if (current.has("level") && !current.get("level").isJsonNull()) {
				temp_et.level = current.get("level").getAsInt();
			}
			if (current.has("name") && !current.get("name").isJsonNull()) {
				temp_et.name = current.get("name").getAsString();
			}
			if (current.has("parent_id") && !current.get("parent_id").isJsonNull()) {
				temp_et.parent_id = current.get("parent_id").getAsLong();
			}
			// Children are handled first, so the properties of leaves deeper down are collected
			// before the node's own check.
			if (current.has("children") && !current.get("children").isJsonNull()) {
				JsonArray current_array = current.get("children").getAsJsonArray();
				getPropertiesRecursively(temp_et, current_array);
				// Only an empty children array marks a leaf here, so one request goes out per
				// leaf.
				if (current_array.size() == 0) {
					Vector<EtsyTaxonomyProperty> v = getTaxonomyNodeProperties(temp_et.id);
					for (EtsyTaxonomyProperty etnp : v) {
						EtsyVariationType temp = new EtsyVariationType(etnp.property_id, etnp.name, etnp.display_name);
						// A property can land in both lists when it supports variations and
						// attributes.
						if (etnp.supports_variations && !variation_types.contains(temp)) {
							variation_types.add(temp);
						}
						if (etnp.supports_attributes && !attribute_types.contains(temp)) {
							attribute_types.add(temp);
						}
					}
				}
			}

			temp_et.parent = et;
			et.children.add(temp_et);
		}
	}

	/**
	 * Only the exact strings "1" and "true" give true, so "TRUE", "yes", "0" and "false" all give
	 * false; s must not be null.
	 */
	private boolean methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(String s) {
		if (s.equals("1") || s.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the order of the reply, and every element must be a JSON object.
	 */
	public Vector<EtsyListing> getEtsyListingsFromJsonArray(EtsyShop es, JsonArray results) {
		Vector<EtsyListing> listings = new Vector<EtsyListing>();
		JsonObject current;

		Iterator i = results.iterator();
		while (i.hasNext()) {
			current = (JsonObject) i.next();
			listings.add(getEtsyListingFromJsonObject(es, current));
		}
		return listings;
	}

	/**
	 * Never returns null: a null obj gives a default listing, and an exception stops parsing at
	 * that field but still returns what was filled so far. The parsing also reads shared state,
	 * namely taxonomy_map, the who/what/when lists and es.return_policies, and it downloads the
	 * first image thumbnail and the first active video's thumbnail.
	 */
	public EtsyListing getEtsyListingFromJsonObject(EtsyShop es, JsonObject obj) {
		EtsyListing e = new EtsyListing();

		if (obj != null) {
			try {
				// Every field is guarded by has() and isJsonNull(), so a missing field keeps the
				// default of EtsyListing.
				if (obj.has("listing_id") && !obj.get("listing_id").isJsonNull()) {
					e.listing_id = obj.get("listing_id").getAsLong();
				}
				if (obj.has("state") && !obj.get("state").isJsonNull()) {
					e.state = obj.get("state").getAsString();
				}
				if (obj.has("title") && !obj.get("title").isJsonNull()) {
					// unescapeHtml handles numeric entities already; the replaceAll catches
					// double-escaped text, as "&amp;#39;" becomes "&#39;" after one pass and then
					// "'".
					e.title = StringEscapeUtils.unescapeHtml(obj.get("title").getAsString());
					e.title = e.title.replaceAll("&#39;", "'");
				}
				if (obj.has("description") && !obj.get("description").isJsonNull()) {
					e.description = StringEscapeUtils.unescapeHtml(obj.get("description").getAsString());
					// Removing CR turns CRLF line ends into LF.
					e.description = e.description.replaceAll("\r", "").replaceAll("&#39;", "'");
				}
				if (obj.has("taxonomy_id") && !obj.get("taxonomy_id").isJsonNull()) {
					e.taxonomy_id = obj.get("taxonomy_id").getAsLong();

					//retrieve the full taxonomy path
					if (taxonomy_map.containsKey("" + e.taxonomy_id)) {
						// The listing gets the map node's own path vector, not a copy, so a change
						// to one shows in the other.
						e.taxonomy_path = taxonomy_map.get("" + e.taxonomy_id).path;
					}
				}
				if (obj.has("shop_section_id") && !obj.get("shop_section_id").isJsonNull()) {
					e.shop_section_id = obj.get("shop_section_id").getAsLong();
				}
				if (obj.has("created_timestamp") && !obj.get("created_timestamp").isJsonNull()) {
					// Parsing the string form accepts both JSON numbers and quoted numbers.
					e.listed = Long.parseLong(obj.get("created_timestamp").getAsString());
				}
				if (obj.has("ending_timestamp") && !obj.get("ending_timestamp").isJsonNull()) {
					e.expires = Long.parseLong(obj.get("ending_timestamp").getAsString());
				}
				if (obj.has("price") && !obj.get("price").isJsonNull()) {
					JsonObject p = obj.get("price").getAsJsonObject();
					if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
						// Prices come as an integer amount with a divisor: amount 1999 with
						// divisor 100 gives 19.99, held as a float.
						e.price = Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString());
					}
					if (p.has("currency_code") && !p.get("currency_code").isJsonNull()) {
						e.currency_code = p.get("currency_code").getAsString();
					}
				}
				if (obj.has("quantity") && !obj.get("quantity").isJsonNull()) {
					e.quantity = obj.get("quantity").getAsInt();
				}

				String[] current_skus = new String[1];
				String current_sku;
				current_sku = "";
				if (obj.has("skus") && !obj.get("skus").isJsonNull()) {
					// The strings keep their JSON quotes from jsonArrayToStringArray, so
					// "\"ABC-1\"" becomes ABC-1 after the replaceAll.
					current_skus = jsonArrayToStringArray(obj.get("skus").getAsJsonArray());
					for (int i = 0; i < current_skus.length; i++) {
						current_sku = current_skus[i];
						current_sku = current_sku.replaceAll("\"", "");
						e.skus.add(StringEscapeUtils.unescapeHtml(current_sku));
					}
				}

				String[] current_tags = new String[1];
				String current_tag;
				current_tag = "";
				if (obj.has("tags") && !obj.get("tags").isJsonNull()) {
					current_tags = jsonArrayToStringArray(obj.get("tags").getAsJsonArray());
					for (int i = 0; i < current_tags.length; i++) {
						current_tag = current_tags[i];
						current_tag = current_tag.replaceAll("\"", "");
						// Underscores become spaces, so "hand_made" is stored as "hand made";
						// materials below get the same treatment.
						current_tag = current_tag.replaceAll("_", " ");
						current_tag = current_tag.replaceAll("&#39;", "'");
						e.tags.add(StringEscapeUtils.unescapeHtml(current_tag));
					}
				}

				String[] current_materials = new String[1];
				String current_material;
				current_material = "";
				if (obj.has("materials") && !obj.get("materials").isJsonNull()) {
					current_materials = jsonArrayToStringArray(obj.get("materials").getAsJsonArray());
					for (int i = 0; i < current_materials.length; i++) {
						current_material = current_materials[i];
						current_material = current_material.replaceAll("\"", "");
						current_material = current_material.replaceAll("_", " ");
						current_material = current_material.replaceAll("&#39;", "'");
						e.materials.add(StringEscapeUtils.unescapeHtml(current_material));
					}
				}

				// who, what and when are resolved through the lookup lists and become null for
				// codes those lists do not hold.
				if (obj.has("who_made") && !obj.get("who_made").isJsonNull()) {
					e.who = getWhos(obj.get("who_made").getAsString());
				}
				// is_supply is a JSON boolean, and getAsString turns it into "true" or "false",
				// the codes stored in whats.
				if (obj.has("is_supply") && !obj.get("is_supply").isJsonNull()) {
					e.what = getWhats(obj.get("is_supply").getAsString());
				}
				if (obj.has("when_made") && !obj.get("when_made").isJsonNull()) {
					e.when = getWhens(obj.get("when_made").getAsString());
				}

				if (obj.has("listing_type") && !obj.get("listing_type").isJsonNull()) {
					e.listing_type = obj.get("listing_type").getAsString();
				}

				//the following data is only returned when includes are used
				if (obj.has("has_variations") && !obj.get("has_variations").isJsonNull()) {
					e.has_variations = obj.get("has_variations").getAsBoolean();
				}
				if (obj.has("should_auto_renew") && !obj.get("should_auto_renew").isJsonNull()) {
					e.should_auto_renew = obj.get("should_auto_renew").getAsBoolean();
				}
				if (obj.has("shipping_profile_id") && !obj.get("shipping_profile_id").isJsonNull()) {
					// Only the id is set here; a full shipping_profile object further down
					// replaces the whole profile.
					e.shipping_profile.id = obj.get("shipping_profile_id").getAsLong();
				}

				//extract the processing profile
				if (obj.has("readiness_state_id") && !obj.get("readiness_state_id").isJsonNull()) {
					e.readiness_state_id = obj.get("readiness_state_id").getAsLong();
				}

				//extract the return policy
				if (obj.has("return_policy_id") && !obj.get("return_policy_id").isJsonNull()) {
					// The probe carries only the id, so the match relies on
					// EtsyReturnPolicy.equals; without loaded policies, e.return_policy keeps its
					// default.
					EtsyReturnPolicy erp = new EtsyReturnPolicy();
					erp.return_policy_id = obj.get("return_policy_id").getAsLong();
					int i = es.return_policies.indexOf(erp);
					if (i >= 0) {
						e.return_policy = es.return_policies.get(i);
					}
				}

				if (obj.has("images") && !obj.get("images").isJsonNull()) {
					JsonArray images = obj.getAsJsonArray("images");
					JsonObject current_img;

					Iterator j = images.iterator();
					e.images.removeAllElements();
					while (j.hasNext()) {
						current_img = (JsonObject) j.next();

						EtsyImage ei = new EtsyImage(
								current_img.get("listing_image_id").getAsLong(),
								current_img.get("url_75x75").getAsString(),
								current_img.get("url_fullxfull").getAsString());
						// A missing rank keeps the default of EtsyImage.
						if (current_img.has("rank") && !current_img.get("rank").isJsonNull()) {
							ei.rank = current_img.get("rank").getAsInt();
						}

						//load first image thumbnail
						if (e.images.size() == 0) {
							// Only the first image's thumbnail is downloaded during parsing; the
							// full-size files come later through loadAllListingImages.
							loadImageThumbnail(ei);
						}

						e.images.add(ei);
					}
				}

				if (obj.has("videos") && !obj.get("videos").isJsonNull()) {
					JsonArray videos = obj.getAsJsonArray("videos");
					JsonObject current_video;

					Iterator j = videos.iterator();
					e.videos.removeAllElements();
					while (j.hasNext()) {
						current_video = (JsonObject) j.next();

						EtsyListingVideo elv = new EtsyListingVideo();
						if (current_video.has("video_id") && !current_video.get("video_id").isJsonNull()) {
							elv.video_id = current_video.get("video_id").getAsLong();
						}
						if (current_video.has("video_url") && !current_video.get("video_url").isJsonNull()) {
							elv.setVideoUrl(current_video.get("video_url").getAsString());
						}
						if (current_video.has("thumbnail_url") && !current_video.get("thumbnail_url").isJsonNull()) {
							elv.setThumbnailUrl(current_video.get("thumbnail_url").getAsString());

							//load first video thumbnail
							if (e.videos.size() == 0) {
								// e.videos holds only the active videos kept so far, so a
								// thumbnail is loaded for every video up to and including the
								// first active one.
								loadVideoThumbnail(elv);
							}
						}
						if (current_video.has("video_state") && !current_video.get("video_state").isJsonNull()) {
							elv.video_state = current_video.get("video_state").getAsString();
						}
						// Inactive videos are left out, just as in getAllListingVideos.
						if (elv.video_state.equals("active")) {
							e.videos.add(elv);
						}
					}
				}

				if (obj.has("shipping_profile") && !obj.get("shipping_profile").isJsonNull()) {
					// Parsing this profile also asks for the origin country's carriers, which is a
					// network call the first time for each country.
					e.shipping_profile = getListingShippingInformationFromJsonObject(obj.get("shipping_profile").getAsJsonObject());
				}

				if (obj.has("inventory") && !obj.get("inventory").isJsonNull()) {
					// Replaces e.products if the inventory lists products, and replaces each
					// *_on_property list that is present.
					getListingInventoryFromJsonObject(obj.getAsJsonObject("inventory"), e);
				}
				// The object form of translations is used here, and its keys are ignored.
				if (obj.has("translations") && !obj.get("translations").isJsonNull()) {
					getListingTranslationsFromJsonObject(obj.getAsJsonObject("translations"), e);
				}
			} catch (Exception ex) {
				System.out.println("Exception in EtsyListing:getEtsyListingFromJsonObject:" + ex);
			}
		}

		// Also reached after a caught exception, with the fields parsed before the failure.
		return e;
	}

	/**
	 * Turns one profile object, from the shop's list or embedded in a listing, into an
	 * EtsyShippingProfile with its destinations and upgrades. Country and region codes are
	 * resolved through the maps that setEtsyConstants fills, and unknown codes leave those fields
	 * unset.
	 */
	public EtsyShippingProfile getListingShippingInformationFromJsonObject(JsonObject sp) {
		EtsyShippingProfile esp = new EtsyShippingProfile();

		if (sp.has("shipping_profile_id") && !sp.get("shipping_profile_id").isJsonNull()) {
			esp.id = sp.get("shipping_profile_id").getAsLong();
		}
		if (sp.has("title") && !sp.get("title").isJsonNull()) {
			esp.title = sp.get("title").getAsString();
		}
		if (sp.has("origin_country_iso") && !sp.get("origin_country_iso").isJsonNull()) {
			if (countries_map.containsKey(sp.get("origin_country_iso").getAsString())) {
				// The code only resolves when countries_map is filled, so before setEtsyConstants
				// runs the origin stays unset and no carrier lookup happens.
				esp.origin_country = countries_map.get(sp.get("origin_country_iso").getAsString());

				//since we managed to extract the origin country, update mail class map
				getEtsyShippingCarriers(esp.origin_country.code);
			}
		}
		if (sp.has("origin_postal_code") && !sp.get("origin_postal_code").isJsonNull()) {
			esp.postal_code = sp.get("origin_postal_code").getAsString();
		}

		//load all shipping destinations
		if (sp.has("shipping_profile_destinations") && !sp.get("shipping_profile_destinations").isJsonNull()) {
			JsonArray destinations = sp.getAsJsonArray("shipping_profile_destinations");
			JsonObject current_d;

			Iterator j = destinations.iterator();
			while (j.hasNext()) {
				EtsyShippingDestination esd = new EtsyShippingDestination();
				current_d = (JsonObject) j.next();
				if (current_d.has("shipping_profile_destination_id") && !current_d.get("shipping_profile_destination_id").isJsonNull()) {
					esd.destination_id = current_d.get("shipping_profile_destination_id").getAsLong();
				}
				if (current_d.has("shipping_profile_id") && !current_d.get("shipping_profile_id").isJsonNull()) {
					esd.shipping_profile_id = current_d.get("shipping_profile_id").getAsLong();
				}

				//two possible pathways: country or region. The countries have precedence
				if (current_d.has("destination_country_iso") && !current_d.get("destination_country_iso").isJsonNull()
						&& !current_d.get("destination_country_iso").getAsString().equals("")) {
					// A non-empty country code wins; the region is read only when the country is
					// missing, null or empty, and an unknown code leaves both fields and the name
					// unset.
					if (countries_map.containsKey(current_d.get("destination_country_iso").getAsString())) {
						esd.destination_country = countries_map.get(current_d.get("destination_country_iso").getAsString());
						esd.name = esd.destination_country.name;
					}
				} else {
					if (current_d.has("destination_region") && !current_d.get("destination_region").isJsonNull()) {
						if (regions_map.containsKey(current_d.get("destination_region").getAsString())) {
							esd.destination_region = regions_map.get(current_d.get("destination_region").getAsString());
							esd.name = esd.destination_region.name;
						}
					}
				}

				if (current_d.has("primary_cost") && !current_d.get("primary_cost").isJsonNull()) {
					JsonObject p = current_d.get("primary_cost").getAsJsonObject();
					if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
						// Same amount and divisor rule as listing prices: 450 divided by 100 gives
						// a primary cost of 4.5.
						esd.setPrimaryCost(Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString()));
					}
				}
				if (current_d.has("secondary_cost") && !current_d.get("secondary_cost").isJsonNull()) {
					JsonObject p = current_d.get("secondary_cost").getAsJsonObject();
					if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
						esd.setSecondaryCost(Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString()));
					}
				}

				if (current_d.has("shipping_carrier_id") && !current_d.get("shipping_carrier_id").isJsonNull()) {
					esd.shipping_carrier_id = current_d.get("shipping_carrier_id").getAsInt();
				}
				if (current_d.has("mail_class") && !current_d.get("mail_class").isJsonNull()) {
					esd.mail_class = current_d.get("mail_class").getAsString();
				}

				if (current_d.has("min_delivery_days") && !current_d.get("min_delivery_days").isJsonNull()) {
					esd.min_delivery_days = current_d.get("min_delivery_days").getAsInt();
				}
				if (current_d.has("max_delivery_days") && !current_d.get("max_delivery_days").isJsonNull()) {
					esd.max_delivery_days = current_d.get("max_delivery_days").getAsInt();
				}
				// Every destination is added, even one whose country or region could not be
				// resolved.
				esp.destinations.add(esd);
			}
		}

		//load all shipping upgrades
		if (sp.has("shipping_profile_upgrades") && !sp.get("shipping_profile_upgrades").isJsonNull()) {
			JsonArray upgrades = sp.getAsJsonArray("shipping_profile_upgrades");
			JsonObject current_d;

			Iterator j = upgrades.iterator();
			while (j.hasNext()) {
				current_d = (JsonObject) j.next();

				// Upgrades are parsed like destinations but have a single price pair, price and
				// secondary_price, and a numeric type.
				EtsyShippingUpgrade esu = new EtsyShippingUpgrade();

				if (current_d.has("shipping_profile_id") && !current_d.get("shipping_profile_id").isJsonNull()) {
					esu.shipping_profile_id = current_d.get("shipping_profile_id").getAsLong();
				}
				if (current_d.has("upgrade_id") && !current_d.get("upgrade_id").isJsonNull()) {
					esu.id = current_d.get("upgrade_id").getAsLong();
				}

				if (current_d.has("shipping_carrier_id") && !current_d.get("shipping_carrier_id").isJsonNull()) {
					esu.shipping_carrier_id = current_d.get("shipping_carrier_id").getAsInt();
				}
				if (current_d.has("mail_class") && !current_d.get("mail_class").isJsonNull()) {
					esu.mail_class = current_d.get("mail_class").getAsString();
				}

				if (current_d.has("upgrade_name") && !current_d.get("upgrade_name").isJsonNull()) {
					esu.name = current_d.get("upgrade_name").getAsString();
				}
				if (current_d.has("price") && !current_d.get("price").isJsonNull()) {
					JsonObject p = current_d.get("price").getAsJsonObject();
					if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
						// The upgrade's primary cost comes from "price"; unlike in a destination,
						// there is no primary_cost key.
						esu.setPrimaryCost(Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString()));
					}
				}
				if (current_d.has("secondary_price") && !current_d.get("secondary_price").isJsonNull()) {
					JsonObject p = current_d.get("secondary_price").getAsJsonObject();
					if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
						esu.setSecondaryCost(Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString()));
					}
				}
				if (current_d.has("type") && !current_d.get("type").isJsonNull()) {
					esu.type = current_d.get("type").getAsInt();
				}

				if (current_d.has("min_delivery_days") && !current_d.get("min_delivery_days").isJsonNull()) {
					esu.min_delivery_days = current_d.get("min_delivery_days").getAsInt();
				}
				if (current_d.has("max_delivery_days") && !current_d.get("max_delivery_days").isJsonNull()) {
					esu.max_delivery_days = current_d.get("max_delivery_days").getAsInt();
				}

				esp.upgrades.add(esu);
			}
		}
		// Destinations and upgrades keep the order of the reply.
		return esp;
	}

	/**
	 * Copies the readiness-state fields one to one; missing fields keep the defaults of
	 * EtsyProcessingProfile.
	 */
	public EtsyProcessingProfile getListingProcessingProfileInformationFromJsonObject(JsonObject obj) {
		EtsyProcessingProfile epp = new EtsyProcessingProfile();

		if (obj.has("readiness_state_id") && !obj.get("readiness_state_id").isJsonNull()) {
			epp.readiness_state_id = obj.get("readiness_state_id").getAsLong();
		}
		if (obj.has("readiness_state") && !obj.get("readiness_state").isJsonNull()) {
			epp.readiness_state = obj.get("readiness_state").getAsString();
		}
		if (obj.has("min_processing_days") && !obj.get("min_processing_days").isJsonNull()) {
			epp.min_processing_days = obj.get("min_processing_days").getAsInt();
		}
		if (obj.has("max_processing_days") && !obj.get("max_processing_days").isJsonNull()) {
			epp.max_processing_days = obj.get("max_processing_days").getAsInt();
		}
		if (obj.has("processing_days_display_label") && !obj.get("processing_days_display_label").isJsonNull()) {
			epp.processing_days_display_label = obj.get("processing_days_display_label").getAsString();
		}

		return epp;
	}

	/**
	 * Adds translations from an array to el.translations without clearing it first. Entries whose
	 * language starts with "en-" or "MACHINE" are skipped, so "de" is kept and "en-US" is not.
	 */
	public void getListingTranslationsFromJsonArray(JsonArray translations, EtsyListing el) {
		Iterator j = translations.iterator();
		JsonObject current_entry;
		String tag;

		String[] tags = new String[1];
		while (j.hasNext()) {
			// The language defaults to "", and an entry without a language keeps that value and is
			// kept.
			EtsyListingTranslation elt = new EtsyListingTranslation("");
			current_entry = (JsonObject) j.next();
			if (current_entry.has("language") && !current_entry.get("language").isJsonNull()) {
				elt.language_code = current_entry.get("language").getAsString();
			}
			if (current_entry.has("title") && !current_entry.get("title").isJsonNull()) {
				elt.title = current_entry.get("title").getAsString();
			}
			if (current_entry.has("description") && !current_entry.get("description").isJsonNull()) {
				elt.description = current_entry.get("description").getAsString();
			}
			if (current_entry.has("compliance_summary") && !current_entry.get("compliance_summary").isJsonNull()) {
				elt.compliance_summary = current_entry.get("compliance_summary").getAsString();
			}

			// Tags get the same cleaning as listing tags: quotes removed, underscores turned into
			// spaces, and entities unescaped.
			if (current_entry.has("tags")) {
				tag = "";
				if (current_entry.has("tags") && !current_entry.get("tags").isJsonNull()) {
					tags = jsonArrayToStringArray(current_entry.get("tags").getAsJsonArray());
					for (int i = 0; i < tags.length; i++) {
						tag = tags[i];
						tag = tag.replaceAll("\"", "");
						tag = tag.replaceAll("_", " ");
						tag = tag.replaceAll("&#39;", "'");
						elt.tags.add(StringEscapeUtils.unescapeHtml(tag));
					}
				}
			}
			// startsWith is case-sensitive, so "machine" in lower case would be kept.
			if (!elt.language_code.startsWith("en-") && !elt.language_code.startsWith("MACHINE")) {
				el.translations.add(elt);
			}
		}
	}

	/**
	 * Same filtering as the array form, for translations given as an object. The keys are ignored
	 * and the language is read from each value; compliance_summary is not read here.
	 */
	public void getListingTranslationsFromJsonObject(JsonObject translations, EtsyListing el) {
		Iterator j = translations.keySet().iterator();
		JsonObject current_entry;
		String tag;

		String[] tags = new String[1];
		while (j.hasNext()) {
			EtsyListingTranslation elt = new EtsyListingTranslation("");
			// keySet iterates in the object's own member order, so translations keep the order of
			// the reply.
			String key = (String) j.next();
			JsonElement element = translations.get(key);

			// Values that are not objects, such as null, are skipped.
			if (element != null && element.isJsonObject()) {
				current_entry = element.getAsJsonObject();
				if (current_entry.has("language") && !current_entry.get("language").isJsonNull()) {
					elt.language_code = current_entry.get("language").getAsString();
				}
				if (current_entry.has("title") && !current_entry.get("title").isJsonNull()) {
					elt.title = current_entry.get("title").getAsString();
				}
				if (current_entry.has("description") && !current_entry.get("description").isJsonNull()) {
					elt.description = current_entry.get("description").getAsString();
				}

				if (current_entry.has("tags")) {
					tag = "";
					if (current_entry.has("tags") && !current_entry.get("tags").isJsonNull()) {
						tags = jsonArrayToStringArray(current_entry.get("tags").getAsJsonArray());
						for (int i = 0; i < tags.length; i++) {
							tag = tags[i];
							tag = tag.replaceAll("\"", "");
							tag = tag.replaceAll("_", " ");
							tag = tag.replaceAll("&#39;", "'");
							elt.tags.add(StringEscapeUtils.unescapeHtml(tag));
						}
					}
				}
				// Same language filter as the array variant.
				if (!elt.language_code.startsWith("en-") && !elt.language_code.startsWith("MACHINE")) {
					el.translations.add(elt);
				}
			}
		}
	}

	/**
	 * Fills el from an inventory object: products are replaced only when the products key is
	 * present, and each *_on_property list is replaced only when its own key is present.
	 */
	public void getListingInventoryFromJsonObject(JsonObject obj, EtsyListing el) {
		if (obj.has("products") && !obj.get("products").isJsonNull()) {
			JsonArray products = obj.getAsJsonArray("products");
			JsonObject current_entry;

			Iterator i = products.iterator();
			// Cleared only inside the branch, so an inventory without products keeps the earlier
			// product list.
			el.products.removeAllElements();

			while (i.hasNext()) {
				current_entry = (JsonObject) i.next();

				EtsyProduct ep = new EtsyProduct();
				if (current_entry.has("product_id") && !current_entry.get("product_id").isJsonNull()) {
					ep.product_id = current_entry.get("product_id").getAsLong();
				}
				if (current_entry.has("sku") && !current_entry.get("sku").isJsonNull()) {
					ep.sku = current_entry.get("sku").getAsString();
				}
				if (current_entry.has("is_deleted") && !current_entry.get("is_deleted").isJsonNull()) {
					ep.is_deleted = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry.get("is_deleted").getAsString());
				}

				if (current_entry.has("property_values") && !current_entry.get("property_values").isJsonNull()) {
					JsonArray entry_objects = current_entry.getAsJsonArray("property_values");

					Iterator j = entry_objects.iterator();
					while (j.hasNext()) {
						// Property values use getEtsyPropertyValueFromJson, so its key and pairing
						// rules apply.
						ep.property_values.add(getEtsyPropertyValueFromJson((JsonObject) j.next()));
					}
				}
				if (current_entry.has("offerings") && !current_entry.get("offerings").isJsonNull()) {
					JsonArray entry_objects = current_entry.getAsJsonArray("offerings");

					Iterator j = entry_objects.iterator();
					while (j.hasNext()) {
						JsonObject current_entry2 = (JsonObject) j.next();

						EtsyOffering ef = new EtsyOffering();
						// offering_id, quantity, is_enabled and readiness_state_id are read with
						// get() first, so each offering must contain all four keys.
						if (!current_entry2.get("offering_id").isJsonNull()) {
							ef.offering_id = current_entry2.get("offering_id").getAsLong();
						}
						if (!current_entry2.get("quantity").isJsonNull()) {
							ef.quantity = current_entry2.get("quantity").getAsInt();
						}
						if (!current_entry2.get("is_enabled").isJsonNull()) {
							// is_enabled goes through the string check, so a JSON true and "1"
							// both give true.
							ef.is_enabled = methodToCheckWhetherVariableTrueOrFalseBecauseEtsyUsesDifferentNotations(current_entry2.get("is_enabled").getAsString());
						}

						if (current_entry2.has("price") && !current_entry2.get("price").isJsonNull()) {
							JsonObject p = current_entry2.get("price").getAsJsonObject();
							if (p.has("amount") && !p.get("amount").isJsonNull() && p.has("divisor") && !p.get("divisor").isJsonNull()) {
								ef.price = Float.parseFloat(p.get("amount").getAsString()) / Float.parseFloat(p.get("divisor").getAsString());
							}
							if (p.has("currency_code") && !p.get("currency_code").isJsonNull()) {
								ef.currency_code = p.get("currency_code").getAsString();
							}
						}

						if (!current_entry2.get("readiness_state_id").isJsonNull()) {
							ef.readiness_state_id = current_entry2.get("readiness_state_id").getAsLong();
						}
						ep.offerings.add(ef);
					}
				}
				// Products marked is_deleted are still added; the flag is only recorded.
				el.products.add(ep);
			}
		}

		// The four lists hold property ids as longs, taken in order from the reply.
		if (obj.has("price_on_property") && !obj.get("price_on_property").isJsonNull()) {
			JsonArray pop = obj.getAsJsonArray("price_on_property");
			Iterator<JsonElement> i = pop.iterator();

			// Cleared only when the key is present, so a reply without it keeps the earlier
			// values.
			el.price_on_property.removeAllElements();
			while (i.hasNext()) {
				JsonElement current_entry = i.next();
				el.price_on_property.add(current_entry.getAsLong());
			}
		}

		if (obj.has("quantity_on_property") && !obj.get("quantity_on_property").isJsonNull()) {
			JsonArray qop = obj.getAsJsonArray("quantity_on_property");
			Iterator<JsonElement> i = qop.iterator();

			el.quantity_on_property.removeAllElements();
			while (i.hasNext()) {
				JsonElement current_entry = i.next();
				el.quantity_on_property.add(current_entry.getAsLong());
			}
		}

		if (obj.has("sku_on_property") && !obj.get("sku_on_property").isJsonNull()) {
			JsonArray sop = obj.getAsJsonArray("sku_on_property");
			Iterator<JsonElement> i = sop.iterator();

			el.sku_on_property.removeAllElements();
			while (i.hasNext()) {
				JsonElement current_entry = i.next();
				el.sku_on_property.add(current_entry.getAsLong());
			}
		}

		if (obj.has("readiness_state_on_property") && !obj.get("readiness_state_on_property").isJsonNull()) {
			JsonArray rsop = obj.getAsJsonArray("readiness_state_on_property");
			Iterator<JsonElement> i = rsop.iterator();

			el.readiness_state_on_property.removeAllElements();
			while (i.hasNext()) {
				JsonElement current_entry = i.next();
				el.readiness_state_on_property.add(current_entry.getAsLong());
			}
		}
	}

	/**
	 * Each element's JSON text is stored, so strings keep their quotes: ["de",5] becomes "\"de\""
	 * and "5". Callers strip the quotes themselves.
	 */
	public String[] jsonArrayToStringArray(JsonArray ja) {
		Iterator i = ja.iterator();
		String[] s = new String[ja.size()];

		int j = 0;
		while (i.hasNext()) {
			// The array is sized from ja.size(), so j never passes its end.
			s[j] = i.next().toString();
			j++;
		}
		return s;
	}

	/**
	 * Builds the form body for a new listing, always starting with state=draft. If anything
	 * throws, the part built so far is returned, and issuePrivateRequest sends it as it is.
	 */
	private String getParametersForNewEtsyListing(EtsyListing el) {
		String request = "";

		try {
			// No leading "&" here, because this is the first pair.
			request += "state=draft";

			request += "&title=" + URLEncoder.encode(el.title, "UTF-8")
					+ "&description=" + URLEncoder.encode(el.description, "UTF-8");

			// The check calls EtsyWho.equals with a String, so whether who_made is sent depends on
			// that method.
			if (!el.who.equals("")) {
				request += "&who_made=" + el.who.getOriginal();
			}
			if (!el.when.equals("")) {
				request += "&when_made=" + el.when.getOriginal();
			}
			// el.what must not be null, because getOriginal() is called on it without a check.
			request += "&is_supply=" + el.what.getOriginal()
					+ "&should_auto_renew=" + el.should_auto_renew;

			if (!el.listing_type.equals("")) {
				request += "&type=" + el.listing_type;
			}

			if (el.shop_section_id != -1) {
				request += "&shop_section_id=" + el.shop_section_id;
			}

			if (el.tags.size() > 0) {
				request += "&tags=" + URLEncoder.encode(el.tags.elementAt(0), "UTF-8");
				for (int j = 1; j < el.tags.size(); j++) {
					request += URLEncoder.encode("," + el.tags.elementAt(j), "UTF-8");
				}
			}
			if (el.materials.size() > 0) {
				request += "&materials=" + URLEncoder.encode(el.materials.elementAt(0), "UTF-8");
				for (int j = 1; j < el.materials.size(); j++) {
					request += URLEncoder.encode("," + el.materials.elementAt(j), "UTF-8");
				}
			}

			if (el.taxonomy_id != -1) {
				request += "&taxonomy_id=" + el.taxonomy_id;
			}

			// The price is sent in float text form, so 19.99f gives "19.99"; the quantity is sent
			// as is.
			request += "&price=" + el.price
					+ "&quantity=" + el.quantity;

			// Only the first sku is sent, even when the listing holds several.
			if (el.skus.size() > 0) {
				request += "&sku=" + URLEncoder.encode(el.skus.elementAt(0), "UTF-8");
			}

			//shipping and processing profiles only apply to physical listings
			if (el.isPhysical()) {
				// Both ids are sent even when they are -1, because only isPhysical() is checked.
				request += "&shipping_profile_id=" + el.shipping_profile.id;
				request += "&readiness_state_id=" + el.readiness_state_id;
			}

			// el.return_policy must not be null; an id of -1 means no return policy and leaves the
			// pair out.
			if (el.return_policy.return_policy_id != -1) {
				request += "&return_policy_id=" + el.return_policy.return_policy_id;
			}

		} catch (Exception e) {
			// A failed encoding call ends up here, with the parameters gathered so far.
			System.out.println("Exception in EtsyConnect:getParametersForNewEtsyListing:\n" + e);
		}

		return request;
	}

	/**
	 * Returns form pairs only for the fields that differ between old and el, led by a state pair;
	 * with no differences it returns "". If old.state is "active" and the title changed, the
	 * result is "&state=active&title=...".
	 */
	public String getParametersForUpdateEtsyListing(EtsyListing old, EtsyListing el) {
		String request = "";
		try {
			// The comparisons live in static EtsyListing methods, so what counts as changed is
			// decided there.
			if (!EtsyListing.isTitleSame(old, el)) {
				request += "&title=" + URLEncoder.encode(el.title, "UTF-8");
			}
			if (!EtsyListing.isDescriptionSame(old, el)) {
				request += "&description=" + URLEncoder.encode(el.description, "UTF-8");
			}
			if (!EtsyListing.isCategorySame(old, el)) {
				request += "&taxonomy_id=" + el.taxonomy_id;
			}

			// With el having no tags, "&tags=" is sent with nothing after it, which clears the
			// listing's tags.
			if (!EtsyListing.areTagsSame(old, el)) {
				if (el.tags.size() > 0) {
					request += "&tags=" + URLEncoder.encode(el.tags.elementAt(0), "UTF-8");
					for (int j = 1; j < el.tags.size(); j++) {
						request += URLEncoder.encode("," + el.tags.elementAt(j), "UTF-8");
					}
				} else {
					//submit the empty string and delete the current tags
					request += "&tags=";
				}
			}
			// Same rule as tags, with materials clearing the same way.
			if (!EtsyListing.areMaterialsSame(old, el)) {
				if (el.materials.size() > 0) {
					request += "&materials=" + URLEncoder.encode(el.materials.elementAt(0), "UTF-8");
					for (int j = 1; j < el.materials.size(); j++) {
						request += URLEncoder.encode("," + el.materials.elementAt(j), "UTF-8");
					}
				} else {
					//submit the empty string and delete the current materials
					request += "&materials=";
				}
			}

			//always update the entire section
			if (!EtsyListing.isWhoSame(old, el) || !EtsyListing.isWhenSame(old, el) || !EtsyListing.isWhatSame(old, el)) {
				// All three values are sent together when any one of them differs, so who, when
				// and what must all be non-null on el.
				request += "&who_made=" + el.who.getOriginal();
				request += "&when_made=" + el.when.getOriginal();
				request += "&is_supply=" + el.what.getOriginal();
			}

			if (!EtsyListing.isShopSectionSame(old, el)) {
				// When el has no section (-1), the value 0 is sent instead.
				if (el.shop_section_id != -1) {
					request += "&shop_section_id=" + el.shop_section_id;
				} else {
					//indicates that the section is not set
					request += "&shop_section_id=0";
				}
			}

			if (!EtsyListing.isRenewSame(old, el)) {
				request += "&should_auto_renew=" + el.should_auto_renew;
			}

			// listing_type must not be null on el; the comparison is plain string equality.
			if (!el.listing_type.equals(old.listing_type)) {
				request += "&type=" + el.listing_type;
			}

			// A profile is sent only when it changed and el has one, so clearing the profile by
			// setting -1 sends nothing.
			if (old.shipping_profile.id != el.shipping_profile.id && el.shipping_profile.id != -1) {
				request += "&shipping_profile_id=" + el.shipping_profile.id;
			}

			// Same rule as the shipping profile: only a set id that changed is sent.
			if (el.return_policy.return_policy_id != -1 && el.return_policy.return_policy_id != old.return_policy.return_policy_id) {
				request += "&return_policy_id=" + el.return_policy.return_policy_id;
			}

			if (el.readiness_state_id != -1 && old.readiness_state_id != el.readiness_state_id) {
				request += "&readiness_state_id=" + el.readiness_state_id;
			}

			//if something changed at all...
			if (!request.equals("")) {
				// The state pair goes at the front, so the result starts with "&state=..."
				// followed by the changed fields.
				if (old.state.equals("edit")) {
					//...an edited listing is set to inactive
					request = "&state=inactive" + request;
				} else {
					//...otherwise the current state is kept
					request = "&state=" + old.state + request;
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in EtsyConnect:getParametersForUpdateEtsyListing:\n" + e);
		}
		return request;
	}

	@Override
	public boolean checkAccessRight(String name, String key, String version, String os) {
		try {
			// build URL-encoded query
			resetResponse();
			// Each value is URL-encoded; the time is formatted with %d as a plain long.
			String query = String.format(
					"task=check&shopname=%s&shopkey=%s&version=%s&os=%s&date=%d",
					URLEncoder.encode(name, StandardCharsets.UTF_8),
					URLEncoder.encode(key, StandardCharsets.UTF_8),
					URLEncoder.encode(version, StandardCharsets.UTF_8),
					URLEncoder.encode(os, StandardCharsets.UTF_8),
					System.currentTimeMillis()
			);

			System.out.println("Check access right");

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(shopshaper_prefix))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(query))
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// A reply without "code" makes get return null, and calling getAsString on it throws,
			// so the catch returns false.
			JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();

			// check the code-in-body
			if (!"300".equals(obj.get("code").getAsString())) {
				return false;
			}
			// Stores 300 as response_code, so a checkResponse call right after this returns false.
			setResponse(300, obj.get("text").getAsString());

			// ---- populate "whens" from the JSON array ----
			whens.clear();
			// Cleared only after the code check passed, so the old entries stay when access is
			// refused.
			if (obj.has("etsy_whens")) {
				JsonArray whensArray = obj.getAsJsonArray("etsy_whens");

				for (int i = 0; i < whensArray.size(); i++) {
					JsonArray pair = whensArray.get(i).getAsJsonArray();
					// Each pair is [code, label]; entries of any other length are skipped, so
					// ["made_to_order","Made to order"] becomes one EtsyWhen.
					if (pair.size() == 2) {
						whens.add(new EtsyWhen(
								pair.get(0).getAsString(), // first element
								pair.get(1).getAsString()  // second element
						));
					}
				}
			}

			return true;

		} catch (Exception ex) {
			System.out.println("EtsyConnect:checkAccessRight:\n" + ex);
			// Parse errors, network errors and missing fields all end here as false, with the
			// exception printed.
			return false;
		}
	}
}
