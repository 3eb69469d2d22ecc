/*
 * Drives the batch edit window on two active listings of StitchAndSpool, the ring 700002 and the
 * candle 700003, and checks the stub store after applying. The main frame and shop are set up once
 * per class. batchEdit reloads the active listings, ticks the given ids and opens the batch
 * window. Each test then makes its choices on the FX thread and calls applyBatchEdit, whose
 * returned future is awaited on the test thread for up to 60 seconds. statuses reads each
 * listing's result from the process window and closes it, so a later test finds only its own
 * window. The last two tests call the shipping editor and the listing copy and compare helpers
 * directly.
 */
package obvavel.views.etsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvavel.Main;
import obvavel.ProgramBase;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.views.MainFrameController;
import stub.EtsyStore;
import util.RemoveOptionClickedEvent;

class BatchEditTest extends ProgramBase {
	/**
	 * Shared by all tests of the class; connect fills it once per class.
	 */
	static MainFrameController main_frame;
	static EtsyShop shop;

	@BeforeAll
	static void connect() throws Exception {
		main_frame = openMainWindow();
		// Connecting returns the shop object that the batch calls are made on.
		shop = connectShop(main_frame, "StitchAndSpool");
	}

	/**
	 * Picks an entry in the combo box with this fx:id in the scene, the way a user would.
	 */
	private static void pick(Scene scene, String id, String text) {
		pick((ComboBox<Object>) scene.lookup("#" + id), text);
	}

	/** the batch window on the listings with these ids, ticked in the overview */
	private static EtsyBatchEditViewController batchEdit(long... listing_ids) throws Exception {
		return fx(() -> {
			// Reloads the first 25 active listings so the overview matches the stub store as
			// earlier tests left it.
			main_frame.loadListings(shop, "active", 1, 25);
			main_frame.showListings(main_frame.listings);
			for (long id : listing_ids) {
				for (int i = 0; i < main_frame.shown_listings.size(); i++) {
					// Rows are ticked by their index in shown_listings, found by matching the
					// listing id.
					if (main_frame.shown_listings.get(i).listing_id == id) main_frame.fireCheckBoxClicked(i, true);
				}
			}
			// Opens the batch window on the ticked listings and returns its controller for the
			// test to fill.
			return main_frame.openBatchEditView(shop);
		});
	}

	private static List<String> statuses() throws Exception {
		// Every caller batches exactly two listings, which gives this title. window() would return
		// null for any other title.
		Stage process = window("Batch edit of 2 listings");
		return fx(() -> {
			List<String> result = new ArrayList<>();
			// Each titled pane's graphic is a ProcessStatusBox; the statuses come back in pane
			// order, one per listing.
			for (Node n : process.getScene().getRoot().lookupAll(".titled-pane")) {
				result.add(((ProcessStatusBox) ((TitledPane) n).getGraphic()).status.getText());
			}
			process.close();
			return result;
		});
	}

	/**
	 * The first offering's price of each product, in inventory order.
	 */
	private static List<BigDecimal> prices(EtsyStore.Listing l) {
		List<BigDecimal> prices = new ArrayList<>();
		l.inventory.products.forEach(p -> prices.add(p.offerings.get(0).price));
		return prices;
	}

	@Test
	void aPercentPriceRaiseANewTagAndReplacedShippingChangeBothListingsAndNothingElse() throws Exception {
		// The stub listings are live objects that the edit changes, so their values are copied
		// before the batch runs.
		EtsyStore.Listing ring = stubs.store().listing(700002), candle = stubs.store().listing(700003);
		List<BigDecimal> ring_prices = prices(ring), candle_prices = prices(candle);
		List<String> ring_tags = new ArrayList<>(ring.tags);
		List<Long> ring_images = new ArrayList<>(ring.image_ids);
		String candle_title = candle.title;
		EtsyBatchEditViewController batch = batchEdit(700002, 700003);
		fx(() -> {
			Scene scene = batch.getStage().getScene();
			// A 10 percent raise: for example, 20.00 should become 22.00.
			pick(scene, "cb_price", "Increase price by");
			pick(scene, "cb_price_absolute_percent", "percent");
			((TextField) scene.lookup("#tf_price")).setText("10");
			// Tags are added from the list until a listing has 13. addTag puts "sale" on that
			// list.
			pick(scene, "cb_tags_action", "Add tags from this list until there are 13 tags in total");
			batch.addTag("sale");
			((RadioButton) scene.lookup("#rb_replace_shipping")).fire();
			batch.shipping_controller.cb_origin.applyCss();
			// US is chosen as the origin so that the destinations panel offers the fields filled
			// next.
			batch.shipping_controller.cb_origin.getSelectionModel().select(Main.etsy_connect.countries_map.get("US"));
			VBox us = batch.shipping_controller.destinations_panel;
			((TextField) us.lookup("#tf_primary_cost")).setText("4.5");
			((TextField) us.lookup("#tf_secondary_cost")).setText("1");
			((ComboBox<Integer>) us.lookup("#cb_from")).getSelectionModel().select(Integer.valueOf(5));
			((ComboBox<Integer>) us.lookup("#cb_to")).getSelectionModel().select(Integer.valueOf(11));
			// applyBatchEdit returns a future; it is awaited outside the FX thread, so the FX
			// thread stays free for the edit.
			return main_frame.applyBatchEdit(shop, batch);
		}).get(60, TimeUnit.SECONDS);

		for (int i = 0; i < ring_prices.size(); i++) {
			// Every product price of the ring rises by 10 percent; the 0.01 tolerance allows for
			// rounding to cents.
			assertEquals(ring_prices.get(i).doubleValue() * 1.1, prices(ring).get(i).doubleValue(), 0.01);
		}
		assertEquals(candle_prices.get(0).doubleValue() * 1.1, prices(candle).get(0).doubleValue(), 0.01);
		ring_tags.add("sale");
		// The ring's old tags stay in order, with "sale" added at the end.
		assertEquals(ring_tags, ring.tags);
		assertTrue(candle.tags.contains("sale"));
		// Images and titles were not chosen in the batch, so they must be unchanged.
		assertEquals(ring_images, ring.image_ids);
		assertEquals(candle_title, candle.title);
		// Both listings report done in the process window.
		assertEquals(List.of("done", "done"), statuses());
		// Both listings point at the same id: one replacement profile is made and shared.
		assertEquals(ring.shipping_profile_id, candle.shipping_profile_id, "one replaced profile for both");
		EtsyStore.ShippingProfile replaced = stubs.store().shippingProfile(candle.shipping_profile_id);
		// The replacement profile is stored under this title with the chosen origin.
		assertEquals("Custom shipping options", replaced.title);
		assertEquals("US", replaced.origin_country_iso);
	}

	@Test
	void aListingWhoseUpdateIsRefusedFailsWhileTheOtherIsDone() throws Exception {
		//the ring's title grows past 140 characters, the candle's does not
		String ending = " handmade gift for her".repeat(5) + " today";
		// Titles are saved first, to compare after the batch.
		EtsyStore.Listing ring = stubs.store().listing(700002), candle = stubs.store().listing(700003);
		String ring_title = ring.title, candle_title = candle.title;
		EtsyBatchEditViewController batch = batchEdit(700002, 700003);
		fx(() -> {
			Scene scene = batch.getStage().getScene();
			// Appends the text at the end of each title.
			pick(scene, "cb_title", "Add to");
			pick(scene, "cb_add_title_options", "end of the title");
			((TextField) scene.lookup("#tf_title1")).setText(ending);
			return main_frame.applyBatchEdit(shop, batch);
		}).get(60, TimeUnit.SECONDS);
		// The refused update leaves the ring's title in the store. The candle's title becomes the
		// old title plus the ending, trimmed.
		assertEquals(ring_title, ring.title);
		assertEquals((candle_title + ending).trim(), candle.title);
		// Statuses follow the ticked order: the ring first, failed, and the candle done.
		assertEquals(List.of("failed", "done"), statuses());
	}

	@Test
	void theFirstEraIsSetAfterTheMakerChangedAndABlankLanguageLeavesTranslationsAlone() throws Exception {
		// The candle's translation languages are saved to show the blank language choice leaves
		// them alone.
		EtsyStore.Listing ring = stubs.store().listing(700002), candle = stubs.store().listing(700003);
		Set<String> candle_languages = new HashSet<>(candle.translations.keySet());
		EtsyBatchEditViewController batch = batchEdit(700002, 700003);
		fx(() -> {
			Scene scene = batch.getStage().getScene();
			// The maker is chosen before the era. The check below expects made_to_order as the
			// ring's when_made.
			pick(scene, "cb_who", "I did");
			pick(scene, "cb_when", "made to order");
			pick(scene, "cb_languages", "German");
			pick(scene, "cb_language_options", "Set translation to be as below");
			// The language is set back to blank after an option was chosen for German.
			// Translations must then be left as they were.
			pick(scene, "cb_languages", "");
			return main_frame.applyBatchEdit(shop, batch);
		}).get(60, TimeUnit.SECONDS);
		assertEquals(List.of("done", "done"), statuses());
		assertEquals("made_to_order", ring.when_made, "the first era, below the blank entry");
		// The candle's translation languages are the same set as before.
		assertEquals(candle_languages, candle.translations.keySet());
	}

	@Test
	void shippingEditAddsEditsAndRemovesDestinationsOnACopyOfTheProfile() throws Exception {
		// The shop's first profile and its first destination, kept to show that the edit works on
		// a copy.
		EtsyShippingProfile profile = shop.shipping_templates.get(0);
		EtsyShippingDestination us = profile.destinations.get(0);
		ShippingEditViewController edit = fx(() -> {
			// The shipping editor is loaded on its own stage, without the main frame, and fed the
			// shop's data.
			FXMLLoader loader = new FXMLLoader(ShippingEditViewController.class.getResource("ShippingEditView.fxml"));
			Stage s = new Stage();
			s.setScene(new Scene(loader.load()));
			s.show();
			ShippingEditViewController c = loader.getController();
			c.setData(shop);
			HashMap<String, Location> countries = Main.etsy_connect.countries_map;
			// Four destinations are added by selecting each one and calling the action with a null
			// event; the entries follow in that order.
			for (Location destination : List.of(countries.get("US"), countries.get("DE"), Main.etsy_connect.regions_map.get("eu"), countries.get("FR"))) {
				c.cb_destination.getSelectionModel().select(destination);
				c.onDestinationActionPerformed(null);
			}
			ShippingEditEntryHBox edit_us = c.entries.get(0), add_de = c.entries.get(1), remove_eu = c.entries.get(2);
			edit_us.cb_options.getSelectionModel().select("edit destination");
			edit_us.cb_price_primary.getSelectionModel().select("Increase price by");
			edit_us.tf_edit_price_primary.setText("1.5");
			edit_us.cb_price_secondary.getSelectionModel().select("Set price to");
			edit_us.tf_edit_price_secondary.setText("0.5");
			add_de.cb_options.getSelectionModel().select("add destination");
			add_de.tf_primary_cost.setText("8");
			add_de.tf_secondary_cost.setText("3");
			// France, the fourth entry, is left with no action.
			remove_eu.cb_options.getSelectionModel().select("remove destination");
			//France: no action chosen, then removed from the edit
			assertFalse(c.isDataCorrect());
			assertTrue(c.error_message.contains("France"));
			assertTrue(c.error_message.contains("Germany"), "the delivery time of an added destination is missing");
			// The remove event on France's entry takes it out of the edit, leaving three entries
			// in the panel.
			c.entries.get(3).fireEvent(new RemoveOptionClickedEvent());
			// Delivery days 3 to 8 complete the Germany entry, so the check passes.
			add_de.cb_from.getSelectionModel().select(Integer.valueOf(3));
			add_de.cb_to.getSelectionModel().select(Integer.valueOf(8));
			return c;
		});
		assertEquals(3, (int) fx(() -> edit.destinations_panel.getChildren().size()));
		assertTrue(fx(() -> edit.isDataCorrect()));

		// The changes are applied to a copy of the profile. The shop's profile keeps its costs,
		// for example a primary cost of 5.0.
		EtsyShippingProfile updated = fx(() -> edit.getUpdatedShippingTemplate(EtsyShippingProfile.copyShippingProfile(profile)));
		EtsyShippingDestination updated_us = updated.destinations.get(0);
		assertNotSame(us, updated_us);
		// The primary cost is raised by 1.5, so 5.0 becomes 6.5. The secondary cost is set to 0.5.
		assertEquals(us.getPrimaryCost() + 1.5f, updated_us.getPrimaryCost(), 0.001);
		assertEquals(0.5f, updated_us.getSecondaryCost(), 0.001);
		assertEquals(5.0f, us.getPrimaryCost(), 0.001, "the shop's profile stays as it is");
		// The EU region destination is gone.
		assertTrue(updated.destinations.stream().noneMatch(d -> d.destination_region != null && d.destination_region.code.equals("eu")));
		// The added Germany destination comes last, with the typed cost and days.
		EtsyShippingDestination de = updated.destinations.lastElement();
		assertEquals("DE", de.destination_country.code);
		assertEquals(8f, de.getPrimaryCost(), 0.001);
		assertEquals(3, de.min_delivery_days);
		assertEquals(8, de.max_delivery_days);
		// The comparison finds the copy changed.
		assertFalse(EtsyShippingProfile.isShippingProfileSame(profile, updated));
	}

	@Test
	void aListingCopiedForTheBatchKeepsItsSKUsAndComparingTranslationsLeavesTheOldListingWhole() throws Exception {
		// The ring as the overview loads it.
		EtsyListing ring = fx(() -> {
			main_frame.loadListings(shop, "active", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == 700002).findFirst().get();
		});
		// The copy keeps the SKUs in order, and the comparison finds them equal.
		EtsyListing copy = EtsyListing.copyEtsyListing(ring);
		assertEquals(List.of("RING-6", "RING-7", "RING-8"), copy.skus);
		assertTrue(EtsyListing.areSKUsSame(ring, copy));
		//an English translation of the old listing is left out of the comparison, not out of the listing
		ring.translations.add(new EtsyListingTranslation("en-US", ring.title, ring.description, ring.tags));
		// An en-US translation of the old listing is ignored when comparing. The size of 1 shows
		// it is still on the ring, which had no translation before.
		assertTrue(EtsyListing.areTranslationsSame(ring, copy));
		assertEquals(1, ring.translations.size());
	}
}
