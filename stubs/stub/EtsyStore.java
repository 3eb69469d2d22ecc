/*
 * Stand-in for what lies behind Etsy's Open API v3 (https://openapi.etsy.com/v3/application):
 * the users, their shops (sections, return policies, readiness state definitions, shipping profiles),
 * the listings (images, videos, files, inventory, properties, variation images, translations),
 * the seller taxonomy and the shipping carriers.
 * Kept in memory, seeded from stubs/etsy_seed.json. Holds the rules (what Etsy refuses) and the JSON
 * shapes of the answers; EtsyApi is the HTTP side. Tests may read the state through the public
 * fields and getters (read only).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EtsyStore {
	public static final BigDecimal MIN_PRICE = new BigDecimal("0.20");
	public static final BigDecimal MAX_PRICE = new BigDecimal("50000");
	public static final int MIN_QUANTITY = 0;
	public static final int MAX_QUANTITY = 999;
	public static final int TITLE_LIMIT = 140;
	public static final int TAGS_LIMIT = 13;
	public static final int TAG_LENGTH = 20;
	public static final int MATERIALS_LIMIT = 13;
	public static final int MATERIAL_LENGTH = 45;
	public static final int SKU_LENGTH = 32;
	public static final int VARIATION_VALUE_LENGTH = 20;
	public static final int IMAGES_LIMIT = 20;
	public static final int VIDEOS_LIMIT = 1;
	public static final int FILES_LIMIT = 5;
	public static final long LISTING_DURATION = 120L * 24 * 3600; // about four months, in seconds

	public static final List<String> STATES = List.of("active", "inactive", "sold_out", "draft", "expired");
	public static final List<String> WHO_MADE = List.of("i_did", "collective", "someone_else");
	public static final List<String> WHEN_MADE = List.of("made_to_order", "2020_2025", "2020_2026", "2010_2019", "2006_2009",
			"2007_2009", "before_2006", "before_2007", "2000_2005", "2000_2006", "1990s", "1980s", "1970s", "1960s", "1950s",
			"1940s", "1930s", "1920s", "1910s", "1900s", "1800s", "1700s", "before_1700");
	public static final List<String> LISTING_TYPES = List.of("physical", "download", "both");
	public static final List<String> REGIONS = List.of("eu", "non_eu", "none");
	public static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

	// Etsy's rules for the characters of titles, tags and materials
	private static final Pattern TITLE_CHARACTERS = Pattern.compile("[\\p{L}\\p{Nd}\\p{P}\\p{Sm}\\p{Zs}™©®]+");
	private static final Pattern TAG_CHARACTERS = Pattern.compile("[\\p{L}\\p{Nd}\\p{Zs}\\-'™©®]+");
	private static final Pattern MATERIAL_CHARACTERS = Pattern.compile("[\\p{L}\\p{Nd}\\p{Zs}]+");

	// ids of new objects: never the same across runs (the program caches images on disk by id)
	private static final AtomicLong id_counter = new AtomicLong(System.currentTimeMillis() * 1000);

	/** what Etsy refuses: answered as {"error": message} with the status */
	public static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;

		public ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static ApiError bad(String message) {
		return new ApiError(400, message);
	}

	static ApiError notFound(String message) {
		return new ApiError(404, message);
	}

	// ---------------------------------------------------------------- model

	public static class User {
		public long user_id;
		public String login_name = "";
		public long shop_id;
	}

	public static class Section {
		public long shop_section_id;
		public String title = "";
		public int rank;
	}

	public static class ReturnPolicy {
		public long return_policy_id;
		public boolean accepts_returns;
		public boolean accepts_exchanges;
		public Integer return_deadline;
	}

	public static class ReadinessState {
		public long readiness_state_id;
		public String readiness_state = "";
		public int min_processing_days;
		public int max_processing_days;
		public String processing_days_display_label = "";
	}

	public static class Destination {
		public long shipping_profile_destination_id;
		public String destination_country_iso;
		public String destination_region;
		public BigDecimal primary_cost = BigDecimal.ZERO;
		public BigDecimal secondary_cost = BigDecimal.ZERO;
		public Integer shipping_carrier_id;
		public String mail_class;
		public Integer min_delivery_days;
		public Integer max_delivery_days;
	}

	public static class Upgrade {
		public long upgrade_id;
		public String upgrade_name = "";
		public int type;
		public BigDecimal price = BigDecimal.ZERO;
		public BigDecimal secondary_price = BigDecimal.ZERO;
		public Integer shipping_carrier_id;
		public String mail_class;
		public Integer min_delivery_days;
		public Integer max_delivery_days;
	}

	public static class ShippingProfile {
		public long shipping_profile_id;
		public long shop_id;
		public String title = "";
		public String origin_country_iso = "";
		public String origin_postal_code;
		public List<Destination> destinations = new ArrayList<>();
		public List<Upgrade> upgrades = new ArrayList<>();
	}

	public static class Image {
		public long listing_image_id;
		public long shop_id;
		public String color;
		public String alt_text;
		public int full_width;
		public int full_height;
		public long created_timestamp;
		public transient byte[] full_jpeg;
		public transient byte[] small_jpeg;
	}

	public static class Video {
		public long video_id;
		public long shop_id;
		public String name = "";
		public long created_timestamp;
		public transient byte[] data;
		public transient byte[] thumbnail_jpeg;
	}

	public static class ListingFile {
		public long listing_file_id;
		public long shop_id;
		public String filename = "";
		public String text;
		public long create_timestamp;
		public transient byte[] data;
	}

	public static class PropertyValue {
		public long property_id;
		public String property_name;
		public Long scale_id;
		public String scale_name;
		public List<Long> value_ids = new ArrayList<>();
		public List<String> values = new ArrayList<>();
	}

	public static class Offering {
		public long offering_id;
		public BigDecimal price;
		public int quantity;
		public boolean is_enabled = true;
		public Long readiness_state_id;
	}

	public static class Product {
		public long product_id;
		public String sku = "";
		public List<PropertyValue> property_values = new ArrayList<>();
		public List<Offering> offerings = new ArrayList<>();
	}

	public static class Inventory {
		public List<Product> products = new ArrayList<>();
		public List<Long> price_on_property = new ArrayList<>();
		public List<Long> quantity_on_property = new ArrayList<>();
		public List<Long> sku_on_property = new ArrayList<>();
		public List<Long> readiness_state_on_property = new ArrayList<>();
	}

	public static class VariationImage {
		public long property_id;
		public long value_id;
		public long image_id;
	}

	public static class Translation {
		public String language;
		public String title = "";
		public String description = "";
		public List<String> tags = new ArrayList<>();
	}

	public static class Listing {
		public long listing_id;
		public long shop_id;
		public long user_id;
		public String state = "draft";
		public String title = "";
		public String description = "";
		public Long taxonomy_id;
		public Long shop_section_id;
		public long created_timestamp;
		public long ending_timestamp;
		public long updated_timestamp;
		public long state_timestamp;
		public BigDecimal price;
		public int quantity;
		public String sku; // seed only: the sku of the one product
		public List<String> tags = new ArrayList<>();
		public List<String> materials = new ArrayList<>();
		public String who_made;
		public String when_made;
		public boolean is_supply;
		public String listing_type = "physical";
		public boolean should_auto_renew;
		public Long shipping_profile_id;
		public Long return_policy_id;
		public Long readiness_state_id;
		public List<Long> image_ids = new ArrayList<>();
		public List<Long> video_ids = new ArrayList<>();
		public List<Long> file_ids = new ArrayList<>();
		public Inventory inventory;
		public List<PropertyValue> properties = new ArrayList<>();
		public List<VariationImage> variation_images = new ArrayList<>();
		public Map<String, Translation> translations = new LinkedHashMap<>();
		// ids of custom (free text) values: "property_id|value in lower case" -> value id
		public Map<String, Long> custom_value_ids = new HashMap<>();
		// and back: "property_id|value id" -> value
		public Map<String, String> custom_value_names = new HashMap<>();
	}

	public static class Shop {
		public long shop_id;
		public long user_id;
		public String shop_name = "";
		public String title = "";
		public String currency_code = "USD";
		public List<String> languages = new ArrayList<>();
		public String shipping_from_country_iso;
		public String shop_location_country_iso;
		public List<Section> sections = new ArrayList<>();
		public List<ReturnPolicy> return_policies = new ArrayList<>();
		public List<ReadinessState> readiness_state_definitions = new ArrayList<>();
		public List<ShippingProfile> shipping_profiles = new ArrayList<>();
		// seed only, moved to the store's maps when loaded
		List<Image> images;
		List<ListingFile> files;
		List<Listing> listings;
	}

	public static class TaxonomyScale {
		public long scale_id;
		public String display_name = "";
		public String description = "";
	}

	public static class TaxonomyValue {
		public long value_id;
		public String name = "";
		public Long scale_id;
	}

	public static class TaxonomyProperty {
		public long property_id;
		public String name = "";
		public String display_name = "";
		public boolean is_required;
		public boolean supports_attributes;
		public boolean supports_variations;
		public boolean is_multivalued;
		public Integer max_values_allowed;
		public List<TaxonomyScale> scales = new ArrayList<>();
		public List<TaxonomyValue> possible_values = new ArrayList<>();
	}

	public static class TaxonomyNode {
		public long id;
		public String name = "";
		public int level;
		public Long parent_id;
		public List<Long> full_path_taxonomy_ids = new ArrayList<>();
		public List<Long> property_ids = new ArrayList<>();
		public List<TaxonomyNode> children = new ArrayList<>();
	}

	public static class MailClass {
		public String mail_class_key = "";
		public String name = "";
	}

	public static class Carrier {
		public int shipping_carrier_id;
		public String name = "";
		public List<MailClass> domestic_classes = new ArrayList<>();
		public List<MailClass> international_classes = new ArrayList<>();
	}

	// ---------------------------------------------------------------- state

	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<Long, Shop> shops = new LinkedHashMap<>();
	public final Map<Long, Listing> listings = new LinkedHashMap<>();
	public final Map<Long, Image> images = new HashMap<>();
	public final Map<Long, Video> videos = new HashMap<>();
	public final Map<Long, ListingFile> files = new HashMap<>();
	public final List<TaxonomyNode> taxonomy = new ArrayList<>();
	public final Map<Long, TaxonomyNode> taxonomy_map = new HashMap<>();
	public final Map<Long, TaxonomyProperty> taxonomy_properties = new LinkedHashMap<>();
	public final Map<String, List<Carrier>> carriers = new LinkedHashMap<>();

	/** http://127.0.0.1:PORT, for the urls of images and videos */
	public volatile String base_url = "http://127.0.0.1:8910";

	private final Gson gson = new Gson();

	public EtsyStore(JsonObject seed) {
		loadSeed(seed);
	}

	public static long newId() {
		return id_counter.incrementAndGet();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** the seed: -Dshopshaper.stub.seed=FILE, else stubs/etsy_seed.json in the working folder or one above it, else the class path */
	public static JsonObject readSeed() throws IOException {
		String configured = System.getProperty("shopshaper.stub.seed", "");
		List<File> candidates = new ArrayList<>();
		if (!configured.isEmpty()) {
			candidates.add(new File(configured));
		}
		File dir = new File("").getAbsoluteFile();
		while (dir != null) {
			candidates.add(new File(dir, "stubs" + File.separator + "etsy_seed.json"));
			dir = dir.getParentFile();
		}
		for (File f : candidates) {
			if (f.isFile()) {
				System.out.println("stub: seed " + f.getPath());
				return JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		}
		try (InputStream in = EtsyStore.class.getResourceAsStream("/etsy_seed.json")) {
			if (in != null) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		}
		throw new IOException("stubs/etsy_seed.json not found (working folder " + new File("").getAbsolutePath() + ")");
	}

	// ---------------------------------------------------------------- seed

	private void loadSeed(JsonObject seed) {
		for (TaxonomyProperty tp : gson.fromJson(seed.get("taxonomy_properties"), TaxonomyProperty[].class)) {
			taxonomy_properties.put(tp.property_id, tp);
		}
		taxonomy.addAll(Arrays.asList(gson.fromJson(seed.get("taxonomy"), TaxonomyNode[].class)));
		indexTaxonomy(taxonomy, 0, null, new ArrayList<>());

		Map<String, List<Carrier>> c = gson.fromJson(seed.get("shipping_carriers"), new TypeToken<LinkedHashMap<String, List<Carrier>>>() {}.getType());
		carriers.putAll(c);

		for (User u : gson.fromJson(seed.get("users"), User[].class)) {
			users.put(u.user_id, u);
		}
		for (Shop s : gson.fromJson(seed.get("shops"), Shop[].class)) {
			shops.put(s.shop_id, s);
			for (ShippingProfile sp : s.shipping_profiles) {
				sp.shop_id = s.shop_id;
				for (Destination d : sp.destinations) {
					if (d.destination_country_iso != null) {
						d.destination_region = "none";
					}
				}
			}
			for (Image i : s.images) {
				i.shop_id = s.shop_id;
				i.created_timestamp = 1767225600L;
				BufferedImage bi = colouredSquare(Color.decode(i.color), 300);
				setImageData(i, bi);
				images.put(i.listing_image_id, i);
			}
			for (ListingFile f : s.files) {
				f.shop_id = s.shop_id;
				f.create_timestamp = 1767225600L;
				f.data = f.text.getBytes(StandardCharsets.UTF_8);
				files.put(f.listing_file_id, f);
			}
			for (Listing l : s.listings) {
				seedListing(s, l);
			}
			s.images = null;
			s.files = null;
			s.listings = null;
		}
		System.out.println("stub: seeded " + users.size() + " users, " + shops.size() + " shops, " + listings.size() + " listings, "
				+ images.size() + " images, " + taxonomy_map.size() + " taxonomy nodes");
	}

	private void indexTaxonomy(List<TaxonomyNode> nodes, int level, Long parent_id, List<Long> path) {
		for (TaxonomyNode n : nodes) {
			n.level = level;
			n.parent_id = parent_id;
			n.full_path_taxonomy_ids = new ArrayList<>(path);
			n.full_path_taxonomy_ids.add(n.id);
			for (Long p : n.property_ids) {
				if (!taxonomy_properties.containsKey(p)) {
					throw new IllegalStateException("seed: taxonomy " + n.id + " names unknown property " + p);
				}
			}
			taxonomy_map.put(n.id, n);
			indexTaxonomy(n.children, level + 1, n.id, n.full_path_taxonomy_ids);
		}
	}

	private void seedListing(Shop s, Listing l) {
		l.shop_id = s.shop_id;
		l.user_id = s.user_id;
		l.updated_timestamp = l.created_timestamp;
		l.state_timestamp = l.created_timestamp;
		l.ending_timestamp = l.state.equals("expired") ? l.created_timestamp + LISTING_DURATION : Math.max(now(), l.created_timestamp) + LISTING_DURATION;
		for (Long id : l.image_ids) {
			requireSeed(images.containsKey(id) && images.get(id).shop_id == s.shop_id, "image " + id + " of listing " + l.listing_id);
		}
		for (Long id : l.file_ids) {
			requireSeed(files.containsKey(id) && files.get(id).shop_id == s.shop_id, "file " + id + " of listing " + l.listing_id);
		}
		if (l.inventory == null) {
			Inventory inv = new Inventory();
			Product p = new Product();
			p.product_id = l.listing_id * 100 + 1;
			p.sku = l.sku == null ? "" : l.sku;
			Offering o = new Offering();
			o.offering_id = l.listing_id * 100 + 2;
			o.price = l.price;
			o.quantity = l.quantity;
			o.is_enabled = true;
			o.readiness_state_id = l.readiness_state_id;
			p.offerings.add(o);
			inv.products.add(p);
			l.inventory = inv;
		}
		for (Map.Entry<String, Translation> e : l.translations.entrySet()) {
			e.getValue().language = e.getKey();
		}
		listings.put(l.listing_id, l);
		checkInventory(s, l, l.inventory, false);
		applyInventory(l, l.inventory);
		List<PropertyValue> props = new ArrayList<>(l.properties);
		l.properties.clear();
		for (PropertyValue pv : props) {
			l.properties.add(checkProperty(l, pv));
		}
		l.updated_timestamp = l.created_timestamp;
	}

	private static void requireSeed(boolean ok, String what) {
		if (!ok) {
			throw new IllegalStateException("seed: unknown " + what);
		}
	}

	// ---------------------------------------------------------------- images

	static BufferedImage colouredSquare(Color c, int size) {
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		g.setColor(c.darker());
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		return bi;
	}

	static byte[] jpeg(BufferedImage bi) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "jpg", out);
			return out.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static BufferedImage scaled(BufferedImage src, int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return bi;
	}

	static void setImageData(Image i, BufferedImage src) {
		BufferedImage rgb = scaled(src, src.getWidth(), src.getHeight());
		i.full_width = rgb.getWidth();
		i.full_height = rgb.getHeight();
		i.full_jpeg = jpeg(rgb);
		i.small_jpeg = jpeg(scaled(rgb, 75, 75));
	}

	// ---------------------------------------------------------------- look-ups (also for tests)

	public synchronized User user(long user_id) {
		return users.get(user_id);
	}

	public synchronized Shop shop(long shop_id) {
		return shops.get(shop_id);
	}

	public synchronized Shop shopOfUser(long user_id) {
		User u = users.get(user_id);
		return u == null ? null : shops.get(u.shop_id);
	}

	public synchronized Listing listing(long listing_id) {
		return listings.get(listing_id);
	}

	/** the listings of a shop, newest first; state null = all states */
	public synchronized List<Listing> listingsOfShop(long shop_id, String state) {
		List<Listing> result = new ArrayList<>();
		for (Listing l : listings.values()) {
			if (l.shop_id == shop_id && (state == null || l.state.equals(state))) {
				result.add(l);
			}
		}
		result.sort(Comparator.comparingLong((Listing l) -> l.created_timestamp).thenComparingLong(l -> l.listing_id).reversed());
		return result;
	}

	public synchronized List<Listing> listingsOfShop(long shop_id) {
		return listingsOfShop(shop_id, null);
	}

	public synchronized ShippingProfile shippingProfile(long shipping_profile_id) {
		for (Shop s : shops.values()) {
			for (ShippingProfile sp : s.shipping_profiles) {
				if (sp.shipping_profile_id == shipping_profile_id) {
					return sp;
				}
			}
		}
		return null;
	}

	public synchronized Image image(long listing_image_id) {
		return images.get(listing_image_id);
	}

	public synchronized Video video(long video_id) {
		return videos.get(video_id);
	}

	public synchronized ListingFile file(long listing_file_id) {
		return files.get(listing_file_id);
	}

	Section section(Shop s, long id) {
		for (Section x : s.sections) {
			if (x.shop_section_id == id) {
				return x;
			}
		}
		return null;
	}

	ShippingProfile profile(Shop s, long id) {
		for (ShippingProfile x : s.shipping_profiles) {
			if (x.shipping_profile_id == id) {
				return x;
			}
		}
		return null;
	}

	// return policies and readiness states are taken from any shop: a listing copied to another shop keeps those it had
	ReturnPolicy returnPolicy(Shop s, long id) {
		for (Shop o : shops.values()) {
			for (ReturnPolicy x : o.return_policies) {
				if (x.return_policy_id == id) {
					return x;
				}
			}
		}
		return null;
	}

	ReadinessState readiness(Shop s, long id) {
		for (Shop o : shops.values()) {
			for (ReadinessState x : o.readiness_state_definitions) {
				if (x.readiness_state_id == id) {
					return x;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- parameter helpers

	static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null) {
			throw bad(name + " is required");
		}
		return v;
	}

	static long parseLong(String v, String name) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException ex) {
			throw bad(name + " must be an integer, not '" + v + "'");
		}
	}

	static int parseInt(String v, String name) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			throw bad(name + " must be an integer, not '" + v + "'");
		}
	}

	static BigDecimal parseMoney(String v, String name) {
		try {
			return new BigDecimal(v.trim());
		} catch (NumberFormatException ex) {
			throw bad(name + " must be a number, not '" + v + "'");
		}
	}

	static boolean parseBool(String v, String name) {
		String t = v.trim().toLowerCase(Locale.ROOT);
		if (t.equals("true") || t.equals("1")) {
			return true;
		}
		if (t.equals("false") || t.equals("0")) {
			return false;
		}
		throw bad(name + " must be true or false, not '" + v + "'");
	}

	/** comma-separated text -> trimmed, non-empty parts */
	static List<String> parseList(String v) {
		List<String> result = new ArrayList<>();
		if (v != null) {
			for (String s : v.split(",")) {
				if (!s.trim().isEmpty()) {
					result.add(s.trim());
				}
			}
		}
		return result;
	}

	static List<Long> parseLongList(String v, String name) {
		List<Long> result = new ArrayList<>();
		for (String s : parseList(v)) {
			result.add(parseLong(s, name));
		}
		return result;
	}

	static String checkTitle(String title) {
		String t = title.trim();
		if (t.isEmpty()) {
			throw bad("title must not be empty");
		}
		if (t.length() > TITLE_LIMIT) {
			throw bad("title must be at most " + TITLE_LIMIT + " characters (has " + t.length() + ")");
		}
		if (!TITLE_CHARACTERS.matcher(t).matches() || t.contains("\\") || t.contains("`") || t.contains("^") || t.contains("$")) {
			throw bad("title may only contain letters, numbers, punctuation, mathematical symbols, spaces, ™, © and ®: '" + t + "'");
		}
		for (String once : List.of("%", ":", "&", "+")) {
			if (t.indexOf(once) != t.lastIndexOf(once)) {
				throw bad("title may contain " + once + " only once: '" + t + "'");
			}
		}
		return t;
	}

	static BigDecimal checkPrice(BigDecimal price, String name) {
		if (price.compareTo(MIN_PRICE) < 0 || price.compareTo(MAX_PRICE) > 0) {
			throw bad(name + " must be between " + MIN_PRICE + " and " + MAX_PRICE + ", not " + price.toPlainString());
		}
		return price.setScale(2, RoundingMode.HALF_UP);
	}

	static int checkQuantity(int quantity, String name) {
		if (quantity < MIN_QUANTITY || quantity > MAX_QUANTITY) {
			throw bad(name + " must be between " + MIN_QUANTITY + " and " + MAX_QUANTITY + ", not " + quantity);
		}
		return quantity;
	}

	static List<String> checkTags(List<String> tags) {
		if (tags.size() > TAGS_LIMIT) {
			throw bad("at most " + TAGS_LIMIT + " tags are allowed (got " + tags.size() + ")");
		}
		for (String t : tags) {
			if (t.length() > TAG_LENGTH) {
				throw bad("tag '" + t + "' is longer than " + TAG_LENGTH + " characters");
			}
			if (!TAG_CHARACTERS.matcher(t).matches()) {
				throw bad("tag '" + t + "' may only contain letters, numbers, spaces, -, ', ™, © and ®");
			}
		}
		return tags;
	}

	static List<String> checkMaterials(List<String> materials) {
		if (materials.size() > MATERIALS_LIMIT) {
			throw bad("at most " + MATERIALS_LIMIT + " materials are allowed (got " + materials.size() + ")");
		}
		for (String m : materials) {
			if (m.length() > MATERIAL_LENGTH) {
				throw bad("material '" + m + "' is longer than " + MATERIAL_LENGTH + " characters");
			}
			if (!MATERIAL_CHARACTERS.matcher(m).matches()) {
				throw bad("material '" + m + "' may only contain letters, numbers and spaces");
			}
		}
		return materials;
	}

	static String checkSku(String sku) {
		if (sku.length() > SKU_LENGTH) {
			throw bad("sku '" + sku + "' is longer than " + SKU_LENGTH + " characters");
		}
		return sku;
	}

	static String checkOneOf(String v, List<String> allowed, String name) {
		if (!allowed.contains(v)) {
			throw bad(name + " must be one of " + allowed + ", not '" + v + "'");
		}
		return v;
	}

	// ---------------------------------------------------------------- listings

	/** the listing fields a create (POST) or update (PATCH) names, checked before anything changes */
	private class ListingChange {
		Map<String, String> p;
		Shop s;

		ListingChange(Shop s, Map<String, String> p) {
			this.s = s;
			this.p = p;
		}

		boolean has(String name) {
			return p.containsKey(name);
		}

		String title() {
			return checkTitle(p.get("title"));
		}

		Long taxonomy() {
			long id = parseLong(p.get("taxonomy_id"), "taxonomy_id");
			if (!taxonomy_map.containsKey(id)) {
				throw bad("taxonomy_id " + id + " is not a taxonomy node");
			}
			return id;
		}

		Long section() {
			long id = parseLong(p.get("shop_section_id"), "shop_section_id");
			if (id <= 0) {
				return null;
			}
			if (EtsyStore.this.section(s, id) == null) {
				throw bad("shop_section_id " + id + " is not a section of shop " + s.shop_id);
			}
			return id;
		}

		Long profile() {
			long id = parseLong(p.get("shipping_profile_id"), "shipping_profile_id");
			if (EtsyStore.this.profile(s, id) == null) {
				throw bad("shipping_profile_id " + id + " is not a shipping profile of shop " + s.shop_id);
			}
			return id;
		}

		Long returnPolicy() {
			long id = parseLong(p.get("return_policy_id"), "return_policy_id");
			if (EtsyStore.this.returnPolicy(s, id) == null) {
				throw bad("return_policy_id " + id + " is not a return policy");
			}
			return id;
		}

		Long readiness() {
			long id = parseLong(p.get("readiness_state_id"), "readiness_state_id");
			if (EtsyStore.this.readiness(s, id) == null) {
				throw bad("readiness_state_id " + id + " is not a readiness state definition");
			}
			return id;
		}
	}

	static boolean isPhysical(String listing_type) {
		return listing_type.equals("physical") || listing_type.equals("both");
	}

	public synchronized Listing createListing(Shop s, Map<String, String> p) {
		ListingChange c = new ListingChange(s, p);
		String title = checkTitle(required(p, "title"));
		String description = required(p, "description");
		BigDecimal price = checkPrice(parseMoney(required(p, "price"), "price"), "price");
		int quantity = checkQuantity(parseInt(required(p, "quantity"), "quantity"), "quantity");
		String who = checkOneOf(required(p, "who_made"), WHO_MADE, "who_made");
		String when = checkOneOf(required(p, "when_made"), WHEN_MADE, "when_made");
		required(p, "taxonomy_id");
		Long taxonomy_id = c.taxonomy();
		boolean is_supply = c.has("is_supply") && parseBool(p.get("is_supply"), "is_supply");
		boolean auto_renew = c.has("should_auto_renew") && parseBool(p.get("should_auto_renew"), "should_auto_renew");
		String type = c.has("type") ? checkOneOf(p.get("type"), LISTING_TYPES, "type") : "physical";
		List<String> tags = checkTags(parseList(p.get("tags")));
		List<String> materials = checkMaterials(parseList(p.get("materials")));
		Long section = c.has("shop_section_id") ? c.section() : null;
		Long profile = c.has("shipping_profile_id") ? c.profile() : null;
		Long policy = c.has("return_policy_id") ? c.returnPolicy() : null;
		Long readiness = c.has("readiness_state_id") ? c.readiness() : null;
		String sku = c.has("sku") ? checkSku(p.get("sku").trim()) : "";
		if (isPhysical(type) && profile == null) {
			throw bad("shipping_profile_id is required for a physical listing");
		}

		Listing l = new Listing();
		l.listing_id = newId();
		l.shop_id = s.shop_id;
		l.user_id = s.user_id;
		l.state = "draft";
		l.title = title;
		l.description = description;
		l.taxonomy_id = taxonomy_id;
		l.shop_section_id = section;
		l.created_timestamp = now();
		l.updated_timestamp = l.created_timestamp;
		l.state_timestamp = l.created_timestamp;
		l.ending_timestamp = l.created_timestamp + LISTING_DURATION;
		l.tags = tags;
		l.materials = materials;
		l.who_made = who;
		l.when_made = when;
		l.is_supply = is_supply;
		l.listing_type = type;
		l.should_auto_renew = auto_renew;
		l.shipping_profile_id = profile;
		l.return_policy_id = policy;
		l.readiness_state_id = readiness;

		Inventory inv = new Inventory();
		Product pr = new Product();
		pr.product_id = newId();
		pr.sku = sku;
		Offering o = new Offering();
		o.offering_id = newId();
		o.price = price;
		o.quantity = quantity;
		o.is_enabled = true;
		o.readiness_state_id = readiness;
		pr.offerings.add(o);
		inv.products.add(pr);
		applyInventory(l, inv);

		listings.put(l.listing_id, l);
		System.out.println("stub: created draft listing " + l.listing_id + " '" + l.title + "' in shop " + s.shop_id);
		return l;
	}

	public synchronized Listing updateListing(Shop s, Listing l, Map<String, String> p) {
		ListingChange c = new ListingChange(s, p);
		String title = c.has("title") ? c.title() : null;
		Long taxonomy_id = c.has("taxonomy_id") ? c.taxonomy() : null;
		List<String> tags = c.has("tags") ? checkTags(parseList(p.get("tags"))) : null;
		List<String> materials = c.has("materials") ? checkMaterials(parseList(p.get("materials"))) : null;
		String who = c.has("who_made") ? checkOneOf(p.get("who_made"), WHO_MADE, "who_made") : null;
		String when = c.has("when_made") ? checkOneOf(p.get("when_made"), WHEN_MADE, "when_made") : null;
		Boolean is_supply = c.has("is_supply") ? parseBool(p.get("is_supply"), "is_supply") : null;
		Boolean auto_renew = c.has("should_auto_renew") ? parseBool(p.get("should_auto_renew"), "should_auto_renew") : null;
		String type = c.has("type") ? checkOneOf(p.get("type"), LISTING_TYPES, "type") : null;
		Long section = c.has("shop_section_id") ? c.section() : null;
		Long profile = c.has("shipping_profile_id") ? c.profile() : null;
		Long policy = c.has("return_policy_id") ? c.returnPolicy() : null;
		Long readiness = c.has("readiness_state_id") ? c.readiness() : null;
		String state = null;
		if (c.has("state")) {
			state = p.get("state").trim();
			if (!state.equals(l.state) && !state.equals("active") && !state.equals("inactive")) {
				throw bad("state can be set to active or inactive, not '" + state + "' (listing " + l.listing_id + " is " + l.state + ")");
			}
		}
		String new_type = type != null ? type : l.listing_type;
		if (isPhysical(new_type) && profile == null && l.shipping_profile_id == null) {
			throw bad("shipping_profile_id is required for a physical listing");
		}
		if ("active".equals(state) && isPhysical(new_type) && readiness == null && l.readiness_state_id == null) {
			throw bad("readiness_state_id is required to activate a physical listing");
		}
		// Activation here checks quantity, shipping profile and readiness state but not images,
		// while Etsy refuses to activate a listing that has no image.
		if ("active".equals(state) && !l.state.equals("active") && l.quantity <= 0) {
			throw bad("listing " + l.listing_id + " has no quantity and cannot be activated");
		}

		if (title != null) {
			l.title = title;
		}
		if (c.has("description")) {
			l.description = p.get("description");
		}
		if (taxonomy_id != null) {
			l.taxonomy_id = taxonomy_id;
		}
		if (tags != null) {
			l.tags = tags;
		}
		if (materials != null) {
			l.materials = materials;
		}
		if (who != null) {
			l.who_made = who;
		}
		if (when != null) {
			l.when_made = when;
		}
		if (is_supply != null) {
			l.is_supply = is_supply;
		}
		if (auto_renew != null) {
			l.should_auto_renew = auto_renew;
		}
		if (type != null) {
			l.listing_type = type;
		}
		if (c.has("shop_section_id")) {
			l.shop_section_id = section;
		}
		if (profile != null) {
			l.shipping_profile_id = profile;
		}
		if (policy != null) {
			l.return_policy_id = policy;
		}
		if (readiness != null) {
			l.readiness_state_id = readiness;
		}
		if (state != null && !state.equals(l.state)) {
			System.out.println("stub: listing " + l.listing_id + " " + l.state + " -> " + state);
			l.state = state;
			l.state_timestamp = now();
			if (state.equals("active")) {
				l.ending_timestamp = now() + LISTING_DURATION;
			}
		}
		l.updated_timestamp = now();
		return l;
	}

	// ---------------------------------------------------------------- images, videos, files

	private static int insertAt(List<Long> ids, long id, Integer rank) {
		ids.remove(id);
		int index = rank == null ? ids.size() : Math.max(0, Math.min(rank - 1, ids.size()));
		ids.add(index, id);
		return index + 1;
	}

	public synchronized Image uploadImage(Shop s, Listing l, byte[] data, Integer rank, String alt_text) {
		if (l.image_ids.size() >= IMAGES_LIMIT) {
			throw bad("listing " + l.listing_id + " already has " + IMAGES_LIMIT + " images");
		}
		BufferedImage bi;
		try {
			bi = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException ex) {
			bi = null;
		}
		if (bi == null) {
			throw bad("the image could not be read (" + data.length + " bytes)");
		}
		Image i = new Image();
		i.listing_image_id = newId();
		i.shop_id = s.shop_id;
		i.alt_text = alt_text;
		i.created_timestamp = now();
		setImageData(i, bi);
		images.put(i.listing_image_id, i);
		insertAt(l.image_ids, i.listing_image_id, rank);
		System.out.println("stub: image " + i.listing_image_id + " (" + i.full_width + "x" + i.full_height + ") added to listing " + l.listing_id);
		return i;
	}

	public synchronized Image linkImage(Shop s, Listing l, long image_id, Integer rank) {
		Image i = images.get(image_id);
		if (i == null || i.shop_id != s.shop_id) {
			throw notFound("image " + image_id + " is not an image of shop " + s.shop_id);
		}
		if (!l.image_ids.contains(image_id) && l.image_ids.size() >= IMAGES_LIMIT) {
			throw bad("listing " + l.listing_id + " already has " + IMAGES_LIMIT + " images");
		}
		insertAt(l.image_ids, image_id, rank);
		return i;
	}

	public synchronized void deleteImage(Listing l, long image_id) {
		if (!l.image_ids.remove(image_id)) {
			throw notFound("image " + image_id + " is not an image of listing " + l.listing_id);
		}
		l.variation_images.removeIf(v -> v.image_id == image_id);
	}

	static BufferedImage videoThumbnail(long video_id) {
		BufferedImage bi = colouredSquare(new Color(40, 40, 40), 300);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((video_id % 360) / 360f, 0.6f, 0.9f)));
		g.fillPolygon(new int[] { 120, 120, 200 }, new int[] { 100, 200, 150 }, 3);
		g.dispose();
		return bi;
	}

	public synchronized Video uploadVideo(Shop s, Listing l, byte[] data, String name) {
		if (l.video_ids.size() >= VIDEOS_LIMIT) {
			throw bad("listing " + l.listing_id + " already has a video");
		}
		if (data.length == 0) {
			throw bad("the video is empty");
		}
		Video v = new Video();
		v.video_id = newId();
		v.shop_id = s.shop_id;
		v.name = name == null ? "" : name;
		v.created_timestamp = now();
		v.data = data;
		v.thumbnail_jpeg = jpeg(videoThumbnail(v.video_id));
		videos.put(v.video_id, v);
		l.video_ids.add(v.video_id);
		System.out.println("stub: video " + v.video_id + " (" + data.length + " bytes) added to listing " + l.listing_id);
		return v;
	}

	public synchronized Video linkVideo(Shop s, Listing l, long video_id) {
		Video v = videos.get(video_id);
		if (v == null || v.shop_id != s.shop_id) {
			throw notFound("video " + video_id + " is not a video of shop " + s.shop_id);
		}
		if (!l.video_ids.contains(video_id)) {
			if (l.video_ids.size() >= VIDEOS_LIMIT) {
				throw bad("listing " + l.listing_id + " already has a video");
			}
			l.video_ids.add(video_id);
		}
		return v;
	}

	public synchronized void deleteVideo(Listing l, long video_id) {
		if (!l.video_ids.remove(video_id)) {
			throw notFound("video " + video_id + " is not a video of listing " + l.listing_id);
		}
	}

	public synchronized ListingFile uploadFile(Shop s, Listing l, byte[] data, String name, Integer rank) {
		if (l.file_ids.size() >= FILES_LIMIT) {
			throw bad("listing " + l.listing_id + " already has " + FILES_LIMIT + " files");
		}
		if (name == null || name.trim().isEmpty()) {
			throw bad("name is required");
		}
		ListingFile f = new ListingFile();
		f.listing_file_id = newId();
		f.shop_id = s.shop_id;
		f.filename = name.trim();
		f.create_timestamp = now();
		f.data = data;
		files.put(f.listing_file_id, f);
		insertAt(l.file_ids, f.listing_file_id, rank);
		System.out.println("stub: file " + f.listing_file_id + " '" + f.filename + "' added to listing " + l.listing_id);
		return f;
	}

	public synchronized ListingFile linkFile(Shop s, Listing l, long file_id, Integer rank) {
		ListingFile f = files.get(file_id);
		if (f == null || f.shop_id != s.shop_id) {
			throw notFound("file " + file_id + " is not a file of shop " + s.shop_id);
		}
		if (!l.file_ids.contains(file_id) && l.file_ids.size() >= FILES_LIMIT) {
			throw bad("listing " + l.listing_id + " already has " + FILES_LIMIT + " files");
		}
		insertAt(l.file_ids, file_id, rank);
		return f;
	}

	public synchronized void deleteFile(Listing l, long file_id) {
		if (!l.file_ids.remove(file_id)) {
			throw notFound("file " + file_id + " is not a file of listing " + l.listing_id);
		}
	}

	// ---------------------------------------------------------------- properties, inventory

	TaxonomyProperty propertyOfListing(Listing l, long property_id) {
		if (l.taxonomy_id == null) {
			throw bad("listing " + l.listing_id + " has no taxonomy_id");
		}
		TaxonomyNode node = taxonomy_map.get(l.taxonomy_id);
		TaxonomyProperty tp = taxonomy_properties.get(property_id);
		if (tp == null || node == null || !node.property_ids.contains(property_id)) {
			throw bad("property " + property_id + " is not a property of taxonomy " + l.taxonomy_id);
		}
		return tp;
	}

	private static TaxonomyValue possibleValue(TaxonomyProperty tp, Long value_id, String name, Long scale_id) {
		for (TaxonomyValue tv : tp.possible_values) {
			boolean scale_fits = scale_id == null || tv.scale_id == null || tv.scale_id.equals(scale_id);
			if (scale_fits && value_id != null && tv.value_id == value_id) {
				return tv;
			}
		}
		for (TaxonomyValue tv : tp.possible_values) {
			boolean scale_fits = scale_id == null || tv.scale_id == null || tv.scale_id.equals(scale_id);
			if (scale_fits && name != null && tv.name.equalsIgnoreCase(name)) {
				return tv;
			}
		}
		return null;
	}

	/**
	 * fills value_ids and values of pv pairwise: named values take the id of the taxonomy's possible value,
	 * free text values (only where allow_custom) get an id of their own, kept per listing
	 */
	private void resolveValues(Listing l, TaxonomyProperty tp, PropertyValue pv, boolean allow_custom, int max_length) {
		if (pv.scale_id != null && pv.scale_id <= 0) {
			pv.scale_id = null;
		}
		if (pv.scale_id != null) {
			boolean known = false;
			for (TaxonomyScale sc : tp.scales) {
				known = known || sc.scale_id == pv.scale_id;
			}
			if (!known) {
				throw bad("scale_id " + pv.scale_id + " is not a scale of property " + tp.property_id);
			}
		}
		int n = Math.max(pv.values.size(), pv.value_ids.size());
		if (n == 0) {
			throw bad("property " + tp.property_id + ": values or value_ids are required");
		}
		List<Long> ids = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Long id = i < pv.value_ids.size() ? pv.value_ids.get(i) : null;
			String name = i < pv.values.size() ? pv.values.get(i).trim() : null;
			if (name != null && name.isEmpty()) {
				name = null;
			}
			TaxonomyValue tv = possibleValue(tp, id, name, pv.scale_id);
			if (tv != null) {
				if (pv.scale_id == null && tv.scale_id != null) {
					pv.scale_id = tv.scale_id;
				}
				ids.add(tv.value_id);
				names.add(tv.name);
				continue;
			}
			if (name == null) {
				// a custom value given by its id alone: the value it was given before in this listing
				String known = id == null ? null : l.custom_value_names.get(tp.property_id + "|" + id);
				if (known == null || !allow_custom) {
					throw bad("value_id " + id + " is not a value of property " + tp.property_id);
				}
				ids.add(id);
				names.add(known);
				continue;
			}
			if (!allow_custom) {
				throw bad("'" + name + "' is not a possible value of property " + tp.property_id + " (" + tp.display_name + ")");
			}
			if (name.length() > max_length) {
				throw bad("value '" + name + "' is longer than " + max_length + " characters");
			}
			String key = tp.property_id + "|" + name.toLowerCase(Locale.ROOT);
			Long custom_id = l.custom_value_ids.get(key);
			if (custom_id == null) {
				custom_id = (id != null && id > 0 && !l.custom_value_ids.containsValue(id)) ? id : newId();
				l.custom_value_ids.put(key, custom_id);
				l.custom_value_names.put(tp.property_id + "|" + custom_id, name);
			}
			ids.add(custom_id);
			names.add(name);
		}
		pv.value_ids = ids;
		pv.values = names;
		pv.scale_name = null;
		for (TaxonomyScale sc : tp.scales) {
			if (pv.scale_id != null && sc.scale_id == pv.scale_id) {
				pv.scale_name = sc.display_name;
			}
		}
	}

	/** a listing property (attribute), checked against the listing's taxonomy; returns the stored form */
	private PropertyValue checkProperty(Listing l, PropertyValue in) {
		TaxonomyProperty tp = propertyOfListing(l, in.property_id);
		if (!tp.supports_attributes) {
			throw bad("property " + tp.property_id + " (" + tp.display_name + ") cannot be set as an attribute");
		}
		PropertyValue pv = new PropertyValue();
		pv.property_id = tp.property_id;
		pv.property_name = tp.display_name;
		pv.scale_id = in.scale_id;
		pv.value_ids = new ArrayList<>(in.value_ids);
		pv.values = new ArrayList<>(in.values);
		resolveValues(l, tp, pv, tp.possible_values.isEmpty(), MATERIAL_LENGTH);
		if (!tp.is_multivalued && pv.values.size() > 1) {
			throw bad("property " + tp.property_id + " (" + tp.display_name + ") takes one value, not " + pv.values.size());
		}
		if (tp.max_values_allowed != null && pv.values.size() > tp.max_values_allowed) {
			throw bad("property " + tp.property_id + " takes at most " + tp.max_values_allowed + " values");
		}
		return pv;
	}

	public synchronized PropertyValue updateProperty(Listing l, long property_id, Map<String, String> p) {
		PropertyValue in = new PropertyValue();
		in.property_id = property_id;
		in.values = parseList(p.get("values"));
		in.value_ids = parseLongList(p.get("value_ids"), "value_ids");
		in.scale_id = p.containsKey("scale_id") && !p.get("scale_id").trim().isEmpty() ? parseLong(p.get("scale_id"), "scale_id") : null;
		PropertyValue pv = checkProperty(l, in);
		l.properties.removeIf(x -> x.property_id == property_id);
		l.properties.add(pv);
		l.updated_timestamp = now();
		return pv;
	}

	public synchronized void deleteProperty(Listing l, long property_id) {
		if (!l.properties.removeIf(x -> x.property_id == property_id)) {
			throw notFound("listing " + l.listing_id + " has no property " + property_id);
		}
		l.updated_timestamp = now();
	}

	/** checks (and completes) an inventory for the listing; assign_ids gives products and offerings new ids */
	private void checkInventory(Shop s, Listing l, Inventory inv, boolean assign_ids) {
		if (inv.products.isEmpty()) {
			throw bad("products must not be empty");
		}
		Set<Long> used = null;
		Set<String> combinations = new HashSet<>();
		for (Product pr : inv.products) {
			pr.sku = checkSku(pr.sku == null ? "" : pr.sku.trim());
			if (pr.offerings.size() != 1) {
				throw bad("each product needs exactly one offering (got " + pr.offerings.size() + ")");
			}
			for (Offering o : pr.offerings) {
				if (o.price == null) {
					throw bad("offering price is required");
				}
				o.price = checkPrice(o.price, "offering price");
				checkQuantity(o.quantity, "offering quantity");
				if (o.readiness_state_id == null || o.readiness_state_id <= 0) {
					o.readiness_state_id = l.readiness_state_id;
				} else if (readiness(s, o.readiness_state_id) == null) {
					throw bad("readiness_state_id " + o.readiness_state_id + " is not a readiness state definition");
				}
				if (assign_ids) {
					o.offering_id = newId();
				}
			}
			Set<Long> ids = new LinkedHashSet<>();
			StringBuilder combination = new StringBuilder();
			for (PropertyValue pv : pr.property_values) {
				if (!ids.add(pv.property_id)) {
					throw bad("property " + pv.property_id + " appears twice in one product");
				}
				boolean custom = pv.property_id == 513 || pv.property_id == 514;
				TaxonomyProperty tp = custom ? taxonomy_properties.get(pv.property_id) : propertyOfListing(l, pv.property_id);
				if (tp == null || !tp.supports_variations) {
					throw bad("property " + pv.property_id + " cannot be used for variations");
				}
				String custom_name = pv.property_name;
				resolveValues(l, tp, pv, true, VARIATION_VALUE_LENGTH);
				if (pv.values.size() != 1) {
					throw bad("property " + pv.property_id + " needs exactly one value per product, not " + pv.values);
				}
				pv.property_name = custom && custom_name != null && !custom_name.trim().isEmpty() ? custom_name.trim() : tp.display_name;
				combination.append(pv.property_id).append('=').append(pv.value_ids.get(0)).append(';');
			}
			if (ids.size() > 2) {
				throw bad("at most 2 variation properties are allowed (got " + ids.size() + ")");
			}
			if (used == null) {
				used = ids;
			} else if (!used.equals(ids)) {
				throw bad("all products need the same properties (" + used + " and " + ids + ")");
			}
			if (!combinations.add(combination.toString())) {
				throw bad("two products have the same property values (" + combination + ")");
			}
			if (assign_ids) {
				pr.product_id = newId();
			}
		}
		for (List<Long> on : List.of(inv.price_on_property, inv.quantity_on_property, inv.sku_on_property, inv.readiness_state_on_property)) {
			for (Long id : on) {
				if (!used.contains(id)) {
					throw bad("property " + id + " in *_on_property is not a property of the products");
				}
			}
		}
	}

	/** the listing follows its inventory: price = lowest enabled offering, quantity = sum of enabled offerings */
	private void applyInventory(Listing l, Inventory inv) {
		BigDecimal lowest = null;
		BigDecimal lowest_any = null;
		int quantity = 0;
		boolean has_variations = false;
		for (Product pr : inv.products) {
			has_variations = has_variations || !pr.property_values.isEmpty();
			for (Offering o : pr.offerings) {
				if (lowest_any == null || o.price.compareTo(lowest_any) < 0) {
					lowest_any = o.price;
				}
				if (o.is_enabled) {
					quantity += o.quantity;
					if (lowest == null || o.price.compareTo(lowest) < 0) {
						lowest = o.price;
					}
				}
			}
		}
		l.inventory = inv;
		l.price = lowest != null ? lowest : lowest_any;
		l.quantity = quantity;
		l.updated_timestamp = now();
		// variation images of values no longer offered are dropped
		l.variation_images.removeIf(v -> !hasVariationValue(l, v.property_id, v.value_id));
	}

	boolean hasVariationValue(Listing l, long property_id, long value_id) {
		for (Product pr : l.inventory.products) {
			for (PropertyValue pv : pr.property_values) {
				if (pv.property_id == property_id && pv.value_ids.contains(value_id)) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized Inventory updateInventory(Shop s, Listing l, Inventory inv) {
		Map<String, Long> ids_before = new HashMap<>(l.custom_value_ids);
		Map<String, String> names_before = new HashMap<>(l.custom_value_names);
		try {
			checkInventory(s, l, inv, true);
		} catch (ApiError ex) {
			l.custom_value_ids.clear();
			l.custom_value_ids.putAll(ids_before);
			l.custom_value_names.clear();
			l.custom_value_names.putAll(names_before);
			throw ex;
		}
		applyInventory(l, inv);
		System.out.println("stub: inventory of listing " + l.listing_id + ": " + inv.products.size() + " products, price " + l.price + ", quantity " + l.quantity);
		return inv;
	}

	public synchronized List<VariationImage> updateVariationImages(Listing l, List<VariationImage> list) {
		Set<String> seen = new HashSet<>();
		for (VariationImage v : list) {
			if (!l.image_ids.contains(v.image_id)) {
				throw bad("image " + v.image_id + " is not an image of listing " + l.listing_id);
			}
			if (!hasVariationValue(l, v.property_id, v.value_id)) {
				throw bad("value " + v.value_id + " of property " + v.property_id + " is not offered by listing " + l.listing_id);
			}
			if (!seen.add(v.property_id + "|" + v.value_id)) {
				throw bad("value " + v.value_id + " of property " + v.property_id + " appears twice");
			}
		}
		l.variation_images = new ArrayList<>(list);
		return l.variation_images;
	}

	// ---------------------------------------------------------------- translations

	public synchronized Translation putTranslation(Shop s, Listing l, String language, Map<String, String> p, boolean create) {
		if (!s.languages.contains(language)) {
			throw bad("language '" + language + "' is not a language of shop " + s.shop_id + " " + s.languages);
		}
		Translation old = l.translations.get(language);
		if (!create && old == null) {
			throw notFound("listing " + l.listing_id + " has no translation '" + language + "'");
		}
		String title = create || p.containsKey("title") ? checkTitle(required(p, "title")) : old.title;
		String description = create ? required(p, "description") : p.getOrDefault("description", old.description);
		List<String> tags = p.containsKey("tags") ? checkTags(parseList(p.get("tags"))) : (old != null ? old.tags : new ArrayList<>());
		Translation t = new Translation();
		t.language = language;
		t.title = title;
		t.description = description;
		t.tags = tags;
		l.translations.put(language, t);
		return t;
	}

	public synchronized void deleteTranslation(Listing l, String language) {
		if (l.translations.remove(language) == null) {
			throw notFound("listing " + l.listing_id + " has no translation '" + language + "'");
		}
	}

	// ---------------------------------------------------------------- shipping profiles

	private Carrier carrier(String origin, int carrier_id) {
		for (Carrier c : carriers.getOrDefault(origin, List.of())) {
			if (c.shipping_carrier_id == carrier_id) {
				return c;
			}
		}
		return null;
	}

	/** carrier + mail class, or delivery days: one of the two is required */
	private void deliveryOf(String origin, boolean domestic, Map<String, String> p, Destination d, Upgrade u) {
		String carrier_text = p.getOrDefault("shipping_carrier_id", "").trim();
		String mail_class = p.getOrDefault("mail_class", "").trim();
		Integer carrier_id = carrier_text.isEmpty() ? null : parseInt(carrier_text, "shipping_carrier_id");
		Integer min = null;
		Integer max = null;
		if ((carrier_id != null && carrier_id != 0) || !mail_class.isEmpty()) {
			if (carrier_id == null || carrier_id <= 0 || mail_class.isEmpty()) {
				throw bad("shipping_carrier_id and mail_class go together (got '" + carrier_text + "' and '" + mail_class + "')");
			}
			Carrier c = carrier(origin, carrier_id);
			if (c == null) {
				throw bad("shipping_carrier_id " + carrier_id + " is not a carrier for origin " + origin);
			}
			boolean found = false;
			for (MailClass mc : domestic ? c.domestic_classes : c.international_classes) {
				found = found || mc.mail_class_key.equals(mail_class);
			}
			if (!found) {
				throw bad("mail_class '" + mail_class + "' is not " + (domestic ? "a domestic" : "an international") + " class of " + c.name);
			}
		} else {
			if (!p.containsKey("min_delivery_days") || !p.containsKey("max_delivery_days")) {
				throw bad("either shipping_carrier_id and mail_class or min_delivery_days and max_delivery_days are required");
			}
			min = parseInt(p.get("min_delivery_days"), "min_delivery_days");
			max = parseInt(p.get("max_delivery_days"), "max_delivery_days");
			if (min < 1 || max > 45 || min > max) {
				throw bad("delivery days must be 1 <= min_delivery_days <= max_delivery_days <= 45 (got " + min + ", " + max + ")");
			}
			carrier_id = null;
			mail_class = null;
		}
		if (d != null) {
			d.shipping_carrier_id = carrier_id;
			d.mail_class = mail_class;
			d.min_delivery_days = min;
			d.max_delivery_days = max;
		}
		if (u != null) {
			u.shipping_carrier_id = carrier_id;
			u.mail_class = mail_class;
			u.min_delivery_days = min;
			u.max_delivery_days = max;
		}
	}

	private static BigDecimal cost(Map<String, String> p, String name) {
		BigDecimal c = parseMoney(required(p, name), name);
		if (c.signum() < 0 || c.compareTo(MAX_PRICE) > 0) {
			throw bad(name + " must be between 0 and " + MAX_PRICE);
		}
		return c.setScale(2, RoundingMode.HALF_UP);
	}

	private Destination destinationOf(String origin, Map<String, String> p) {
		Destination d = new Destination();
		String country = p.getOrDefault("destination_country_iso", "").trim();
		String region = p.getOrDefault("destination_region", "").trim();
		if (!country.isEmpty()) {
			if (!COUNTRIES.contains(country)) {
				throw bad("destination_country_iso '" + country + "' is not a country");
			}
			d.destination_country_iso = country;
			d.destination_region = "none";
		} else if (!region.isEmpty()) {
			checkOneOf(region, REGIONS, "destination_region");
			d.destination_country_iso = null;
			d.destination_region = region;
		} else {
			throw bad("destination_country_iso or destination_region is required");
		}
		d.primary_cost = cost(p, "primary_cost");
		d.secondary_cost = cost(p, "secondary_cost");
		deliveryOf(origin, origin.equals(d.destination_country_iso), p, d, null);
		return d;
	}

	public synchronized ShippingProfile createShippingProfile(Shop s, Map<String, String> p) {
		String title = required(p, "title").trim();
		if (title.isEmpty()) {
			throw bad("title must not be empty");
		}
		String origin = required(p, "origin_country_iso").trim();
		if (!COUNTRIES.contains(origin)) {
			throw bad("origin_country_iso '" + origin + "' is not a country");
		}
		Destination d = destinationOf(origin, p);
		ShippingProfile sp = new ShippingProfile();
		sp.shipping_profile_id = newId();
		sp.shop_id = s.shop_id;
		sp.title = title;
		sp.origin_country_iso = origin;
		String postal = p.getOrDefault("origin_postal_code", "").trim();
		sp.origin_postal_code = postal.isEmpty() ? null : postal;
		d.shipping_profile_destination_id = newId();
		sp.destinations.add(d);
		s.shipping_profiles.add(sp);
		System.out.println("stub: shipping profile " + sp.shipping_profile_id + " '" + sp.title + "' created in shop " + s.shop_id);
		return sp;
	}

	public synchronized Destination addDestination(ShippingProfile sp, Map<String, String> p) {
		Destination d = destinationOf(sp.origin_country_iso, p);
		for (int i = 0; i < sp.destinations.size(); i++) {
			Destination old = sp.destinations.get(i);
			boolean same = d.destination_country_iso != null ? d.destination_country_iso.equals(old.destination_country_iso)
					: old.destination_country_iso == null && d.destination_region.equals(old.destination_region);
			if (same) {
				d.shipping_profile_destination_id = old.shipping_profile_destination_id;
				sp.destinations.set(i, d);
				return d;
			}
		}
		d.shipping_profile_destination_id = newId();
		sp.destinations.add(d);
		return d;
	}

	public synchronized Upgrade addUpgrade(ShippingProfile sp, Map<String, String> p) {
		Upgrade u = new Upgrade();
		u.type = parseInt(required(p, "type"), "type");
		if (u.type != 0 && u.type != 1) {
			throw bad("type must be 0 (domestic) or 1 (international)");
		}
		u.upgrade_name = required(p, "upgrade_name").trim();
		if (u.upgrade_name.isEmpty()) {
			throw bad("upgrade_name must not be empty");
		}
		u.price = cost(p, "price");
		u.secondary_price = cost(p, "secondary_price");
		deliveryOf(sp.origin_country_iso, u.type == 0, p, null, u);
		for (int i = 0; i < sp.upgrades.size(); i++) {
			Upgrade old = sp.upgrades.get(i);
			if (old.upgrade_name.equals(u.upgrade_name) && old.type == u.type) {
				u.upgrade_id = old.upgrade_id;
				sp.upgrades.set(i, u);
				return u;
			}
		}
		u.upgrade_id = newId();
		sp.upgrades.add(u);
		return u;
	}

	public synchronized void deleteShippingProfile(Shop s, ShippingProfile sp) {
		for (Listing l : listings.values()) {
			if (l.shop_id == s.shop_id && l.shipping_profile_id != null && l.shipping_profile_id == sp.shipping_profile_id) {
				throw bad("shipping profile " + sp.shipping_profile_id + " is used by listing " + l.listing_id);
			}
		}
		s.shipping_profiles.remove(sp);
		System.out.println("stub: shipping profile " + sp.shipping_profile_id + " deleted");
	}

	// ---------------------------------------------------------------- JSON

	static JsonArray strings(List<String> list) {
		JsonArray a = new JsonArray();
		for (String s : list) {
			a.add(s);
		}
		return a;
	}

	static JsonArray longs(List<Long> list) {
		JsonArray a = new JsonArray();
		for (Long l : list) {
			a.add(l);
		}
		return a;
	}

	static JsonObject money(BigDecimal value, String currency) {
		JsonObject o = new JsonObject();
		if (value == null) {
			return null;
		}
		o.addProperty("amount", value.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact());
		o.addProperty("divisor", 100);
		o.addProperty("currency_code", currency);
		return o;
	}

	static void put(JsonObject o, String key, JsonElement value) {
		o.add(key, value == null ? JsonNull.INSTANCE : value);
	}

	static JsonObject results(JsonArray a) {
		JsonObject o = new JsonObject();
		o.addProperty("count", a.size());
		o.add("results", a);
		return o;
	}

	public JsonObject taxonomyNodeJson(TaxonomyNode n) {
		JsonObject o = new JsonObject();
		o.addProperty("id", n.id);
		o.addProperty("level", n.level);
		o.addProperty("name", n.name);
		o.addProperty("parent_id", n.parent_id);
		JsonArray child_ids = new JsonArray();
		JsonArray children = new JsonArray();
		for (TaxonomyNode c : n.children) {
			child_ids.add(c.id);
			children.add(taxonomyNodeJson(c));
		}
		o.add("child_ids", child_ids);
		o.add("full_path_taxonomy_ids", longs(n.full_path_taxonomy_ids));
		o.add("children", children);
		return o;
	}

	public JsonObject taxonomyPropertyJson(TaxonomyProperty tp) {
		JsonObject o = new JsonObject();
		o.addProperty("property_id", tp.property_id);
		o.addProperty("name", tp.name);
		o.addProperty("display_name", tp.display_name);
		JsonArray scales = new JsonArray();
		for (TaxonomyScale sc : tp.scales) {
			JsonObject x = new JsonObject();
			x.addProperty("scale_id", sc.scale_id);
			x.addProperty("display_name", sc.display_name);
			x.addProperty("description", sc.description);
			scales.add(x);
		}
		o.add("scales", scales);
		o.addProperty("is_required", tp.is_required);
		o.addProperty("supports_attributes", tp.supports_attributes);
		o.addProperty("supports_variations", tp.supports_variations);
		o.addProperty("is_multivalued", tp.is_multivalued);
		o.addProperty("max_values_allowed", tp.max_values_allowed);
		JsonArray values = new JsonArray();
		for (TaxonomyValue tv : tp.possible_values) {
			JsonObject x = new JsonObject();
			x.addProperty("value_id", tv.value_id);
			x.addProperty("name", tv.name);
			x.addProperty("scale_id", tv.scale_id);
			x.add("equal_to", new JsonArray());
			values.add(x);
		}
		o.add("possible_values", values);
		o.add("selected_values", new JsonArray());
		return o;
	}

	public JsonObject carrierJson(Carrier c) {
		JsonObject o = new JsonObject();
		o.addProperty("shipping_carrier_id", c.shipping_carrier_id);
		o.addProperty("name", c.name);
		o.add("domestic_classes", mailClassesJson(c.domestic_classes));
		o.add("international_classes", mailClassesJson(c.international_classes));
		return o;
	}

	private static JsonArray mailClassesJson(List<MailClass> list) {
		JsonArray a = new JsonArray();
		for (MailClass mc : list) {
			JsonObject x = new JsonObject();
			x.addProperty("mail_class_key", mc.mail_class_key);
			x.addProperty("name", mc.name);
			a.add(x);
		}
		return a;
	}

	public JsonObject shopJson(Shop s) {
		JsonObject o = new JsonObject();
		o.addProperty("shop_id", s.shop_id);
		o.addProperty("user_id", s.user_id);
		o.addProperty("shop_name", s.shop_name);
		o.addProperty("title", s.title);
		o.addProperty("currency_code", s.currency_code);
		// is_vacation is always false here, while Etsy reports whether the shop is in vacation
		// mode.
		o.addProperty("is_vacation", false);
		o.add("languages", strings(s.languages));
		o.addProperty("shipping_from_country_iso", s.shipping_from_country_iso);
		o.addProperty("shop_location_country_iso", s.shop_location_country_iso);
		o.addProperty("listing_active_count", listingsOfShop(s.shop_id, "active").size());
		o.addProperty("digital_listing_count", (int) listingsOfShop(s.shop_id, "active").stream().filter(l -> !isPhysical(l.listing_type)).count());
		return o;
	}

	public JsonObject sectionJson(Shop s, Section x) {
		JsonObject o = new JsonObject();
		o.addProperty("shop_section_id", x.shop_section_id);
		o.addProperty("title", x.title);
		o.addProperty("rank", x.rank);
		o.addProperty("user_id", s.user_id);
		int count = 0;
		for (Listing l : listingsOfShop(s.shop_id, "active")) {
			if (l.shop_section_id != null && l.shop_section_id == x.shop_section_id) {
				count++;
			}
		}
		o.addProperty("active_listing_count", count);
		return o;
	}

	public JsonObject returnPolicyJson(Shop s, ReturnPolicy x) {
		JsonObject o = new JsonObject();
		o.addProperty("return_policy_id", x.return_policy_id);
		o.addProperty("shop_id", s.shop_id);
		o.addProperty("accepts_returns", x.accepts_returns);
		o.addProperty("accepts_exchanges", x.accepts_exchanges);
		o.addProperty("return_deadline", x.return_deadline);
		return o;
	}

	public JsonObject readinessJson(Shop s, ReadinessState x) {
		JsonObject o = new JsonObject();
		o.addProperty("shop_id", s.shop_id);
		o.addProperty("readiness_state_id", x.readiness_state_id);
		o.addProperty("readiness_state", x.readiness_state);
		o.addProperty("min_processing_days", x.min_processing_days);
		o.addProperty("max_processing_days", x.max_processing_days);
		o.addProperty("processing_days_display_label", x.processing_days_display_label);
		return o;
	}

	public JsonObject destinationJson(ShippingProfile sp, Destination d) {
		String currency = shops.get(sp.shop_id).currency_code;
		JsonObject o = new JsonObject();
		o.addProperty("shipping_profile_destination_id", d.shipping_profile_destination_id);
		o.addProperty("shipping_profile_id", sp.shipping_profile_id);
		o.addProperty("origin_country_iso", sp.origin_country_iso);
		o.addProperty("destination_country_iso", d.destination_country_iso);
		o.addProperty("destination_region", d.destination_region);
		put(o, "primary_cost", money(d.primary_cost, currency));
		put(o, "secondary_cost", money(d.secondary_cost, currency));
		o.addProperty("shipping_carrier_id", d.shipping_carrier_id);
		o.addProperty("mail_class", d.mail_class);
		o.addProperty("min_delivery_days", d.min_delivery_days);
		o.addProperty("max_delivery_days", d.max_delivery_days);
		return o;
	}

	public JsonObject upgradeJson(ShippingProfile sp, Upgrade u) {
		String currency = shops.get(sp.shop_id).currency_code;
		JsonObject o = new JsonObject();
		o.addProperty("shipping_profile_id", sp.shipping_profile_id);
		o.addProperty("upgrade_id", u.upgrade_id);
		o.addProperty("upgrade_name", u.upgrade_name);
		o.addProperty("type", u.type);
		o.addProperty("rank", sp.upgrades.indexOf(u) + 1);
		o.addProperty("language", shops.get(sp.shop_id).languages.isEmpty() ? "en-US" : shops.get(sp.shop_id).languages.get(0));
		put(o, "price", money(u.price, currency));
		put(o, "secondary_price", money(u.secondary_price, currency));
		o.addProperty("shipping_carrier_id", u.shipping_carrier_id);
		o.addProperty("mail_class", u.mail_class);
		o.addProperty("min_delivery_days", u.min_delivery_days);
		o.addProperty("max_delivery_days", u.max_delivery_days);
		return o;
	}

	public JsonObject shippingProfileJson(ShippingProfile sp) {
		JsonObject o = new JsonObject();
		o.addProperty("shipping_profile_id", sp.shipping_profile_id);
		o.addProperty("title", sp.title);
		o.addProperty("user_id", shops.get(sp.shop_id).user_id);
		o.addProperty("origin_country_iso", sp.origin_country_iso);
		o.addProperty("origin_postal_code", sp.origin_postal_code);
		o.addProperty("is_deleted", false);
		// profile_type is always manual and both handling fees are always 0 here, whatever the
		// profile holds, while Etsy reports each profile's own type and fees.
		o.addProperty("profile_type", "manual");
		o.addProperty("domestic_handling_fee", 0);
		o.addProperty("international_handling_fee", 0);
		JsonArray destinations = new JsonArray();
		for (Destination d : sp.destinations) {
			destinations.add(destinationJson(sp, d));
		}
		o.add("shipping_profile_destinations", destinations);
		JsonArray upgrades = new JsonArray();
		for (Upgrade u : sp.upgrades) {
			upgrades.add(upgradeJson(sp, u));
		}
		o.add("shipping_profile_upgrades", upgrades);
		return o;
	}

	public JsonObject imageJson(Listing l, Image i) {
		JsonObject o = new JsonObject();
		o.addProperty("listing_id", l.listing_id);
		o.addProperty("listing_image_id", i.listing_image_id);
		o.addProperty("created_timestamp", i.created_timestamp);
		o.addProperty("creation_tsz", i.created_timestamp);
		o.addProperty("rank", l.image_ids.indexOf(i.listing_image_id) + 1);
		o.addProperty("url_75x75", base_url + "/files/il_75x75_" + i.listing_image_id + ".jpg");
		// url_170x135 and url_570xN point at the full-size JPEG here, while Etsy serves pictures
		// scaled to those sizes; only url_75x75 gives a smaller picture.
		o.addProperty("url_170x135", base_url + "/files/il_fullxfull_" + i.listing_image_id + ".jpg");
		o.addProperty("url_570xN", base_url + "/files/il_fullxfull_" + i.listing_image_id + ".jpg");
		o.addProperty("url_fullxfull", base_url + "/files/il_fullxfull_" + i.listing_image_id + ".jpg");
		o.addProperty("full_height", i.full_height);
		o.addProperty("full_width", i.full_width);
		o.addProperty("alt_text", i.alt_text);
		return o;
	}

	public JsonObject videoJson(Video v) {
		JsonObject o = new JsonObject();
		o.addProperty("video_id", v.video_id);
		// height and width are always 300 and video_state is always active here, whatever was
		// uploaded, while Etsy reports the video's own size and state.
		o.addProperty("height", 300);
		o.addProperty("width", 300);
		o.addProperty("thumbnail_url", base_url + "/files/video_thumb_" + v.video_id + ".jpg");
		o.addProperty("video_url", base_url + "/files/video_" + v.video_id + ".mp4");
		o.addProperty("video_state", "active");
		return o;
	}

	public JsonObject fileJson(Listing l, ListingFile f) {
		JsonObject o = new JsonObject();
		o.addProperty("listing_file_id", f.listing_file_id);
		o.addProperty("listing_id", l.listing_id);
		o.addProperty("rank", l.file_ids.indexOf(f.listing_file_id) + 1);
		o.addProperty("filename", f.filename);
		o.addProperty("filesize", (f.data.length + 1023) / 1024 + " KB");
		o.addProperty("size_bytes", f.data.length);
		o.addProperty("filetype", f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.') + 1) : "");
		o.addProperty("create_timestamp", f.create_timestamp);
		o.addProperty("created_timestamp", f.create_timestamp);
		return o;
	}

	public JsonObject propertyValueJson(PropertyValue pv) {
		JsonObject o = new JsonObject();
		o.addProperty("property_id", pv.property_id);
		o.addProperty("property_name", pv.property_name);
		o.addProperty("scale_id", pv.scale_id);
		o.addProperty("scale_name", pv.scale_name);
		o.add("value_ids", longs(pv.value_ids));
		o.add("values", strings(pv.values));
		return o;
	}

	public JsonObject inventoryJson(Listing l) {
		String currency = shops.get(l.shop_id).currency_code;
		Inventory inv = l.inventory;
		JsonObject o = new JsonObject();
		JsonArray products = new JsonArray();
		for (Product pr : inv.products) {
			JsonObject p = new JsonObject();
			p.addProperty("product_id", pr.product_id);
			p.addProperty("sku", pr.sku);
			p.addProperty("is_deleted", false);
			JsonArray offerings = new JsonArray();
			for (Offering of : pr.offerings) {
				JsonObject x = new JsonObject();
				x.addProperty("offering_id", of.offering_id);
				x.addProperty("quantity", of.quantity);
				x.addProperty("is_enabled", of.is_enabled);
				x.addProperty("is_deleted", false);
				put(x, "price", money(of.price, currency));
				x.addProperty("readiness_state_id", of.readiness_state_id);
				offerings.add(x);
			}
			p.add("offerings", offerings);
			JsonArray values = new JsonArray();
			for (PropertyValue pv : pr.property_values) {
				values.add(propertyValueJson(pv));
			}
			p.add("property_values", values);
			products.add(p);
		}
		o.add("products", products);
		o.add("price_on_property", longs(inv.price_on_property));
		o.add("quantity_on_property", longs(inv.quantity_on_property));
		o.add("sku_on_property", longs(inv.sku_on_property));
		o.add("readiness_state_on_property", longs(inv.readiness_state_on_property));
		return o;
	}

	public JsonObject variationImageJson(Listing l, VariationImage v) {
		JsonObject o = new JsonObject();
		o.addProperty("property_id", v.property_id);
		o.addProperty("value_id", v.value_id);
		String value = null;
		for (Product pr : l.inventory.products) {
			for (PropertyValue pv : pr.property_values) {
				int i = pv.value_ids.indexOf(v.value_id);
				if (pv.property_id == v.property_id && i >= 0) {
					value = pv.values.get(i);
				}
			}
		}
		o.addProperty("value", value);
		o.addProperty("image_id", v.image_id);
		return o;
	}

	public JsonObject translationJson(Listing l, Translation t) {
		JsonObject o = new JsonObject();
		o.addProperty("listing_id", l.listing_id);
		o.addProperty("language", t.language);
		o.addProperty("title", t.title);
		o.addProperty("description", t.description);
		o.add("tags", strings(t.tags));
		return o;
	}

	/** includes: lower case names out of images, videos, shipping, inventory, translations */
	public JsonObject listingJson(Listing l, Set<String> includes) {
		Shop s = shops.get(l.shop_id);
		JsonObject o = new JsonObject();
		// The answer has fewer fields than Etsy's listing; for instance, there is no url, views or
		// num_favorers.
		o.addProperty("listing_id", l.listing_id);
		o.addProperty("user_id", l.user_id);
		o.addProperty("shop_id", l.shop_id);
		o.addProperty("title", l.title);
		o.addProperty("description", l.description);
		o.addProperty("state", l.state);
		o.addProperty("creation_timestamp", l.created_timestamp);
		o.addProperty("created_timestamp", l.created_timestamp);
		o.addProperty("original_creation_timestamp", l.created_timestamp);
		o.addProperty("ending_timestamp", l.ending_timestamp);
		o.addProperty("last_modified_timestamp", l.updated_timestamp);
		o.addProperty("updated_timestamp", l.updated_timestamp);
		o.addProperty("state_timestamp", l.state_timestamp);
		o.addProperty("quantity", l.quantity);
		o.addProperty("shop_section_id", l.shop_section_id);
		o.addProperty("listing_type", l.listing_type);
		o.add("tags", strings(l.tags));
		o.add("materials", strings(l.materials));
		o.addProperty("shipping_profile_id", l.shipping_profile_id);
		o.addProperty("return_policy_id", l.return_policy_id);
		o.addProperty("readiness_state_id", l.readiness_state_id);
		o.addProperty("who_made", l.who_made);
		o.addProperty("when_made", l.when_made);
		o.addProperty("is_supply", l.is_supply);
		o.addProperty("should_auto_renew", l.should_auto_renew);
		o.addProperty("is_digital", !isPhysical(l.listing_type) || l.listing_type.equals("both"));
		o.addProperty("language", s.languages.isEmpty() ? "en-US" : s.languages.get(0));
		put(o, "price", money(l.price, s.currency_code));
		o.addProperty("taxonomy_id", l.taxonomy_id);
		List<String> skus = new ArrayList<>();
		for (Product pr : l.inventory.products) {
			if (!pr.sku.isEmpty() && !skus.contains(pr.sku)) {
				skus.add(pr.sku);
			}
		}
		o.add("skus", strings(skus));
		boolean has_variations = false;
		for (Product pr : l.inventory.products) {
			has_variations = has_variations || !pr.property_values.isEmpty();
		}
		o.addProperty("has_variations", has_variations);
		if (includes.contains("shipping")) {
			ShippingProfile sp = l.shipping_profile_id == null ? null : profile(s, l.shipping_profile_id);
			put(o, "shipping_profile", sp == null ? null : shippingProfileJson(sp));
		}
		if (includes.contains("images")) {
			JsonArray a = new JsonArray();
			for (Long id : l.image_ids) {
				a.add(imageJson(l, images.get(id)));
			}
			o.add("images", a);
		}
		if (includes.contains("videos")) {
			JsonArray a = new JsonArray();
			for (Long id : l.video_ids) {
				a.add(videoJson(videos.get(id)));
			}
			o.add("videos", a);
		}
		if (includes.contains("inventory")) {
			o.add("inventory", inventoryJson(l));
		}
		if (includes.contains("translations")) {
			JsonObject t = new JsonObject();
			for (Translation x : l.translations.values()) {
				t.add(x.language, translationJson(l, x));
			}
			o.add("translations", t);
		}
		return o;
	}
}
