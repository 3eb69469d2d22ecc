/*
 * Drives the listing editor on StitchAndSpool: creating, editing, validating, copying to another
 * shop, variation photos, threading and number formats. Each test opens the editor through
 * main_frame.openEtsyListingView and fills its controls on the FX thread. It then calls
 * saveListing, which returns a Task that is awaited for up to 60 seconds, or null when validation
 * stops the save. Results are checked against the stub store's listings and the per-section status
 * labels of the "Saving <title>" window. Calls that show a dialog and wait are started with
 * fxLater, and the dialog is answered from the test thread. Where photos load later, a poll waits
 * until the expected count is there.
 */
package obvavel.views.etsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obvavel.Main;
import obvavel.ProgramBase;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.views.MainFrameController;
import stub.EtsyStore;
import util.PhotoClickedEvent;
import util.RemoveOptionClickedEvent;

class ListingEditorTest extends ProgramBase {
	/**
	 * Shared by all tests; connect fills it once per class.
	 */
	static MainFrameController main_frame;
	static EtsyShop shop;

	@BeforeAll
	static void connect() throws Exception {
		main_frame = openMainWindow();
		shop = connectShop(main_frame, "StitchAndSpool");
	}

	/**
	 * Writes a 120×120 JPEG of a single colour under target/, named after the colour, for use as a
	 * local photo file.
	 */
	private static File photo(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, rgb);
		File f = new File("target/" + name + ".jpg");
		ImageIO.write(image, "jpg", f);
		return f;
	}


	/**
	 * The text of the label lb_<section> in a saving window, such as "done" or "no change".
	 */
	private static String section(Stage update_window, String label) {
		return ((Label) update_window.getScene().lookup("#lb_" + label)).getText();
	}

	/**
	 * The first stored listing of the shop with exactly this title, or null.
	 */
	private static EtsyStore.Listing storedListing(long shop_id, String title) {
		return stubs.store().listingsOfShop(shop_id).stream().filter(l -> l.title.equals(title)).findFirst().orElse(null);
	}

	@Test
	void aNewListingIsSentWithItsPhotosTagsAttributeAndShippingThenAnEditSendsJustWhatChanged() throws Exception {
		// Two different colours, so that the two photos differ.
		File red = photo("red", 0xcc2222), blue = photo("blue", 0x2222cc);
		// A null listing opens the editor for a new listing.
		EtsyListingViewController c = fx(() -> main_frame.openEtsyListingView(shop, null));
		Task<Void> save = fx(() -> {
			c.tf_title.setText("Blue wool hat & scarf");
			c.description.setText("A warm hat: 100% wool & 2+ colours.");
			pick(c.cb_who, "I did");
			pick(c.cb_what, "A finished product");
			pick(c.cb_when, "made to order");
			c.addImage(new EtsyImage(red));
			c.addImage(new EtsyImage(blue));
			c.addTag("hat");
			c.addTag("wool");
			// Picking each level fills the next box. The third pick, Beanies & Winter Hats, is
			// node 101, whose attributes then appear.
			pick((ComboBox) c.flowpane_categories.getChildren().get(0), "Accessories");
			pick((ComboBox) c.flowpane_categories.getChildren().get(1), "Hats & Caps");
			pick((ComboBox) c.flowpane_categories.getChildren().get(2), "Beanies & Winter Hats");
			HBox color = (HBox) c.attributes_panel.getChildren().get(0);
			// The first attribute offered for this category is Primary color.
			assertEquals("Primary color", c.attribute_controllers.get(0).prop.display_name);
			pick((ComboBox) color.lookup(".combo-box"), "Blue");
			pick(c.cb_shipping_templates, "US standard");
			c.cb_processing_profiles.getSelectionModel().select(0);
			c.tf_price.setText("12.50");
			c.tf_quantity.setText("3");
			// The same shop is both the source and the destination, and there is no existing
			// listing.
			return main_frame.saveListing(c, shop, null, shop, true);
		});
		// Waits for the saving task on the test thread.
		save.get(60, TimeUnit.SECONDS);
		// After the save, the shipping editor shows usps_priority as the first destination's mail
		// class.
		assertEquals("usps_priority", fx(() -> c.shipping_controller.getData().destinations.get(0).mail_class), "the mail class is shown chosen");
		EtsyStore.Listing stored = storedListing(200001, "Blue wool hat & scarf");
		assertEquals("A warm hat: 100% wool & 2+ colours.", stored.description);
		// A new listing is stored as a draft.
		assertEquals("draft", stored.state);
		assertEquals(2, stored.image_ids.size());
		assertEquals(List.of("hat", "wool"), stored.tags);
		// The stored taxonomy id is that of the third-level category picked.
		assertEquals(101L, stored.taxonomy_id);
		assertEquals("Blue", stored.properties.get(0).values.get(0));
		// Choosing "US standard" unchanged keeps that profile, 600001.
		assertEquals(600001L, stored.shipping_profile_id);
		assertEquals(0, stored.price.compareTo(new java.math.BigDecimal("12.50")));

		//the same listing opened from the overview: a new title, one photo less and a dearer domestic shipping
		EtsyListing el = fx(() -> {
			// The new listing is a draft, so drafts are loaded to find it.
			main_frame.loadListings(shop, "draft", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == stored.listing_id).findFirst().get();
		});
		EtsyListingViewController e = fx(() -> main_frame.openEtsyListingView(shop, el));
		// Photos come in after the editor opens; this waits up to about 10 seconds for both.
		for (int i = 0; i < 200 && fx(() -> e.photos.size()) < 2; i++) Thread.sleep(50);
		// The first image stays; the second is removed below.
		long kept = stored.image_ids.get(0);
		fx(() -> {
			e.tf_title.setText("Blue wool beanie");
			e.photos.get(1).fireEvent(new RemoveOptionClickedEvent());
			((TextField) e.vb_shipping_info_panel.lookup("#tf_primary_cost")).setText("6.0");
			// Saving an existing listing: the loaded listing is passed as the one being edited.
			return main_frame.saveListing(e, shop, el, shop, false);
		}).get(60, TimeUnit.SECONDS);
		assertEquals("Blue wool beanie", stored.title);
		// A changed domestic cost gives a different profile id, still titled "US standard".
		assertNotEquals(600001L, stored.shipping_profile_id);
		assertEquals("US standard", stubs.store().shippingProfile(stored.shipping_profile_id).title);
		// Only the kept image is left on the listing.
		assertEquals(List.of(kept), stored.image_ids);
		assertEquals(List.of("hat", "wool"), stored.tags);
		Stage update_window = window("Saving Blue wool beanie");
		assertEquals("done", fx(() -> section(update_window, "general")));
		assertEquals("done", fx(() -> section(update_window, "images")));
		assertEquals("done", fx(() -> section(update_window, "shipping")));
		// Sections that were not touched report "no change".
		for (String unchanged : new String[] {"attributes", "video", "files", "inventory", "variationimages", "translations"}) {
			assertEquals("no change", fx(() -> section(update_window, unchanged)), unchanged);
		}
	}

	@Test
	void nothingIsSentWithoutATitleOrWithoutWhenMadeWhileTheLicenceIsRefused() throws Exception {
		// The count of stored listings, to show nothing is added.
		int listings = stubs.store().listings.size();
		EtsyListingViewController c = fx(() -> main_frame.openEtsyListingView(shop, null));
		// Validation shows a dialog and waits, so the save is started with fxLater.
		FutureTask<Task<Void>> save = fxLater(() -> main_frame.saveListing(c, shop, null, shop, true));
		assertTrue(closeDialog().contains("The title cannot be empty"));
		// A save stopped by validation returns null.
		assertNull(save.get());

		//the licence server refused: no "when made" can be chosen
		Vector<EtsyWhen> whens = new Vector<>(Main.etsy_connect.whens);
		// An empty list is what a refused licence leaves. The list is restored in finally so later
		// tests can pick an era again.
		Main.etsy_connect.whens.clear();
		try {
			EtsyListingViewController d = fx(() -> main_frame.openEtsyListingView(shop, null));
			fx(() -> {
				// A title is set so that the missing when-made is the only reason to refuse.
				d.tf_title.setText("Anything");
				return d.cb_when.getItems().size();
			});
			// With no eras, the when box is empty.
			assertEquals(0, (int) fx(() -> d.cb_when.getItems().size()));
			save = fxLater(() -> main_frame.saveListing(d, shop, null, shop, true));
			assertTrue(closeDialog().contains("Please specify when this listing was made"));
			assertNull(save.get());
		} finally {
			Main.etsy_connect.whens.addAll(whens);
		}
		// Neither refused save added a listing to the store.
		assertEquals(listings, stubs.store().listings.size());
	}

	@Test
	void aRingsSizesAndPricesAndShippingCostsAreTakenAsShownAndChosen() throws Exception {
		//a new band: the chosen ring size keeps its value id; shipping costs that are no numbers stay marked
		EtsyListingViewController c = fx(() -> main_frame.openEtsyListingView(shop, null));
		// Opens a new band, fills its ring size and shipping, and types non-numeric shipping
		// costs.
		fx(() -> {
			pick((ComboBox) c.flowpane_categories.getChildren().get(0), "Jewelry");
			pick((ComboBox) c.flowpane_categories.getChildren().get(1), "Rings");
			pick((ComboBox) c.flowpane_categories.getChildren().get(2), "Bands");
			// The second attribute's values panel holds the scale box first and the size box
			// second.
			HBox size = (HBox) c.attributes_panel.getChildren().get(1).lookup("#attribute_values_panel");
			pick((ComboBox) size.getChildren().get(0), "UK/Ireland");
			pick((ComboBox) size.getChildren().get(1), "N");
			pick(c.cb_shipping_templates, "US standard");
			((TextField) c.vb_shipping_info_panel.lookup("#tf_primary_cost")).setText("five");
			((TextField) c.vb_shipping_info_panel.lookup("#tf_secondary_cost")).setText("one");
			return null;
		});
		// The chosen size N is kept with its value id, as one id in the list.
		assertEquals(List.of(3282L), fx(() -> c.attribute_controllers.get(1).getData().value_ids));
		FutureTask<Task<Void>> save = fxLater(() -> main_frame.saveListing(c, shop, null, shop, true));
		// Costs that are not numbers stop the save with this message.
		assertTrue(closeDialog().contains("Please check your shipping information"));
		assertNull(save.get());
		// Both cost fields carry the textfield_error style class.
		for (String cost : new String[] {"#tf_primary_cost", "#tf_secondary_cost"}) {
			assertTrue(fx(() -> c.vb_shipping_info_panel.lookup(cost).getStyleClass().contains("textfield_error")), cost);
		}

		//the ring opened where prices are written with a decimal comma: its prices are read back; "add all" adds the shown scale's sizes
		EtsyListing ring = fx(() -> {
			main_frame.loadListings(shop, "active", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == 700002).findFirst().get();
		});
		// The default locale is German only while the editor opens and fills in prices. It is
		// restored in finally, so the rest of the run keeps its own format.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		EtsyListingViewController e;
		try {
			e = fx(() -> main_frame.openEtsyListingView(shop, ring));
		} finally {
			Locale.setDefault(locale);
		}
		// collectProductInfo returns null when an offering is invalid. Non-null means the
		// comma-formatted prices were read back.
		Vector<EtsyProduct> products = fx(() -> e.collectProductInfo());
		assertNotNull(products, "every offering is valid");
		// The read price equals the ring's first offering price within 0.001.
		assertEquals(ring.products.get(0).offerings.get(0).price, products.get(0).offerings.get(0).price, 0.001f);
		fx(() -> {
			// The "add all" entry adds every size of the shown scale.
			pick((ComboBox) e.variations_panel.lookup("#combobox_values"), "- add all of the above");
			return null;
		});
		// The four sizes of the shown scale, 6 to 9, become the variation's options in order.
		assertEquals(List.of("6", "7", "8", "9"), fx(() -> e.variation_controllers.get(0).getOptions().stream().map(o -> o.name).toList()));
	}

	@Test
	void aListingCopiedToAnotherShopArrivesThereAsANewListing() throws Exception {
		// A second stub shop, 200002, as the copy's destination.
		EtsyShop other = connectShop(main_frame, "WerkstattBruno");
		//the candle's shipping was once edited: a profile of its own, shown as custom options
		EtsyStore.ShippingProfile own = stubs.store().createShippingProfile(stubs.store().shop(200001), Map.of("title", "Candle", "origin_country_iso", "AL",
				"destination_country_iso", "AL", "primary_cost", "3.5", "secondary_cost", "1", "min_delivery_days", "2", "max_delivery_days", "4"));
		stubs.store().addDestination(own, Map.of("destination_region", "none", "primary_cost", "9", "secondary_cost", "2", "min_delivery_days", "5", "max_delivery_days", "20"));
		stubs.store().listing(700003).shipping_profile_id = own.shipping_profile_id;
		EtsyListing candle = fx(() -> {
			main_frame.loadListings(shop, "active", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == 700003).findFirst().get();
		});
		EtsyListingViewController c = fx(() -> main_frame.openEtsyListingView(shop, candle));
		// Waits for the candle's two photos before saving, so they are copied too.
		for (int i = 0; i < 200 && fx(() -> c.photos.size()) < 2; i++) Thread.sleep(50);
		// The section box shows the candle's section, found from its id.
		assertEquals("Candles", fx(() -> c.cb_sections.getValue().toString()), "the listing's section is found by its id");
		fx(() -> {
			// The second child of the bottom button bar is the destination shop box.
			HBox buttons = (HBox) ((BorderPane) c.getStage().getScene().getRoot()).getBottom();
			ComboBox<EtsyShop> destination = (ComboBox<EtsyShop>) buttons.getChildren().get(1);
			destination.applyCss();
			destination.getSelectionModel().select(other);
			// Source shop and listing as loaded; the other shop as the destination, for a copy.
			return main_frame.saveListing(c, shop, candle, other, true);
		}).get(60, TimeUnit.SECONDS);
		// The copy is found in shop 200002 by the candle's title.
		EtsyStore.Listing copy = storedListing(200002, candle.title);
		EtsyStore.Listing original = stubs.store().listing(700003);
		// The copy is stored as a draft with its own listing id.
		assertEquals("draft", copy.state);
		assertNotEquals(original.listing_id, copy.listing_id);
		assertEquals(original.image_ids.size(), copy.image_ids.size());
		// Each image is uploaded again into the destination shop.
		assertEquals(200002L, stubs.store().image(copy.image_ids.get(0)).shop_id);
		assertEquals(original.tags, copy.tags);
		EtsyStore.ShippingProfile copied = stubs.store().shippingProfile(copy.shipping_profile_id);
		// The copy's profile belongs to shop 200002.
		assertEquals(200002L, copied.shop_id, "the shown custom options are created in the destination shop");
		// The destinations keep their order and costs: AL at 3.5 first, the region at 9 second.
		assertEquals("9", copied.destinations.get(1).primary_cost.stripTrailingZeros().toPlainString());
		assertEquals("3.5", copied.destinations.get(0).primary_cost.stripTrailingZeros().toPlainString());
		// The candle's attribute value is carried over.
		assertEquals("Soy", copy.properties.get(0).values.get(0));
	}

	@Test
	void aVariationOptionsPhotoIsChosenASecondClickLeavesItWithoutAndSavedLinksStayAsTheyWere() throws Exception {
		// The photos get local ids 1 and 2, and the option starts linked to 2.
		EtsyImage first = new EtsyImage(photo("first", 0x22cc22)), second = new EtsyImage(photo("second", 0x222222));
		first.local_image_id = 1;
		second.local_image_id = 2;
		EtsyTaxonomyPropertyValue option = new EtsyTaxonomyPropertyValue(200, 1, "Green");
		option.variation_image_id = 2;
		// The photo selection view is loaded on its own, without a stage, and given the two photos
		// and the option.
		EtsyVariationPhotoSelectionViewController c = fx(() -> {
			FXMLLoader loader = new FXMLLoader(EtsyVariationPhotoSelectionViewController.class.getResource("EtsyVariationPhotoSelectionView.fxml"));
			loader.load();
			EtsyVariationPhotoSelectionViewController controller = loader.getController();
			controller.setData(new Vector<>(List.of(first, second)), option);
			return controller;
		});
		// The selected index is the photo's local id: 2 at the start, 1 after the first photo is
		// clicked, and -1 for none.
		assertEquals(2, (long) fx(() -> c.getSelectedPhotoIndex()));
		// Each photo's box holds the image first and its radio button second.
		RadioButton rb_first = (RadioButton) ((VBox) c.flowpane_photos.getChildren().get(0)).getChildren().get(1);
		assertEquals(1, (long) fx(() -> {
			rb_first.fire();
			return c.getSelectedPhotoIndex();
		}));
		// A second click on the same button clears the choice, so no photo is selected.
		assertEquals(-1, (long) fx(() -> {
			rb_first.fire();
			return c.getSelectedPhotoIndex();
		}));

		//the beanie's Red and Blue are linked to photos: they come with it into the editor and stay after a new tag is saved
		EtsyStore.Listing beanie = stubs.store().listing(700001);
		// The links as sorted "value:image" strings, so that they can be compared regardless of
		// order.
		String links = beanie.variation_images.stream().map(v -> v.value_id + ":" + v.image_id).sorted().toList().toString();
		assertEquals(2, beanie.variation_images.size());
		EtsyListing el = fx(() -> {
			main_frame.loadListings(shop, "active", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == 700001).findFirst().get();
		});
		EtsyListingViewController e = fx(() -> main_frame.openEtsyListingView(shop, el));
		// The beanie's three photos load after the editor opens.
		for (int i = 0; i < 200 && fx(() -> e.photos.size()) < 3; i++) Thread.sleep(50);
		// The editor shows the beanie's variation as linked to photos.
		assertTrue(fx(() -> e.variation_controllers.get(0).isLinkedToPhotos()));
		// Red and Blue each carry a photo; -1 means no photo.
		assertEquals(2, (long) fx(() -> e.variation_controllers.get(0).getOptions().stream().filter(o -> o.variation_image_id != -1).count()));
		//Red's photo dialog: another photo chosen, then Cancel
		OptionBox red = fx(() -> (OptionBox) ((FlowPane) e.variations_panel.lookup("#flowpane_variation_setting_options")).getChildren().get(0));
		assertEquals("Red", red.value.name);
		long red_photo = red.value.variation_image_id;
		// The photo click opens a dialog and waits for it, so it is started with fxLater.
		FutureTask<Object> choose = fxLater(() -> {
			red.fireEvent(new PhotoClickedEvent());
			return null;
		});
		DialogPane photos = dialog();
		// Picks the third photo and then presses Cancel.
		fx(() -> {
			((RadioButton) ((VBox) ((FlowPane) photos.lookup("#flowpane_photos")).getChildren().get(2)).getChildren().get(1)).fire();
			((Button) photos.lookupButton(photos.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE).findFirst().get())).fire();
			return null;
		});
		choose.get(10, TimeUnit.SECONDS);
		// Cancel leaves Red linked to the photo it had.
		assertEquals(red_photo, red.value.variation_image_id, "a cancelled choice leaves Red's photo");
		// Adds one tag and saves, to check that the links survive an unrelated save.
		fx(() -> {
			e.addTag("cosy");
			return main_frame.saveListing(e, shop, el, shop, false);
		}).get(60, TimeUnit.SECONDS);
		assertTrue(beanie.tags.contains("cosy"));
		// The store's links are the same as before the save.
		assertEquals(links, beanie.variation_images.stream().map(v -> v.value_id + ":" + v.image_id).sorted().toList().toString());
		Stage update_window = window("Saving " + el.title);
		// The variation images section reports no change.
		assertEquals("no change", fx(() -> section(update_window, "variationimages")));
	}


	@Test
	void anOpenedListingLoadsOnTheApplicationThreadAndItsOfferingPricesRiseWhereTheDecimalSeparatorIsAComma() throws Exception {
		// The beanie as the overview loads it.
		EtsyListing el = fx(() -> {
			main_frame.loadListings(shop, "active", 1, 25);
			return main_frame.listings.stream().filter(l -> l.listing_id == 700001).findFirst().get();
		});
		// A Vector is used because the listener may add to it from other threads.
		Vector<String> other_threads = new Vector<>();
		// The editor is loaded directly, so the listeners are attached before setData starts
		// filling the panels.
		EtsyListingViewController e = fx(() -> {
			FXMLLoader loader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyListingView.fxml"));
			loader.load();
			EtsyListingViewController c = loader.getController();
			// Records the name of any thread other than the FX thread that changes the photo or
			// video panels.
			ListChangeListener<Node> changed = ch -> {
				if (!Platform.isFxApplicationThread()) other_threads.add(Thread.currentThread().getName());
			};
			c.flowpane_photos.getChildren().addListener(changed);
			c.flowpane_videos.getChildren().addListener(changed);
			c.setData(shop, el);
			return c;
		});
		// Waits for all three photos before checking the recorded threads.
		for (int i = 0; i < 200 && fx(() -> e.photos.size()) < 3; i++) Thread.sleep(50);
		assertEquals(List.of(), other_threads, "the photo and video panels are changed on the application thread alone");

		//all offerings ticked, one typed as 20, "Increase price by" 2.5 on a system writing 22,5
		TextField price = fx(() -> (TextField) e.inventory_panel.lookup("#tf_price"));
		// All offerings are ticked, and the price field is set to 20.
		fx(() -> {
			e.cb_select_all.fire();
			price.setText("20");
			return null;
		});
		Locale locale = Locale.getDefault();
		// The price dialog runs with the German default locale, restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The price edit button shows a dialog and waits, so it is started with fxLater.
			FutureTask<Void> edit = fxLater(() -> {
				e.btn_price_edit.fire();
				return null;
			});
			DialogPane pane = dialog();
			fx(() -> {
				// The dialog content holds the action box first and the amount field second.
				HBox content = (HBox) pane.getContent();
				((ComboBox<String>) content.getChildren().get(0)).getSelectionModel().select("Increase price by");
				((TextField) content.getChildren().get(1)).setText("2.5");
				// The OK button is found by its text.
				pane.getButtonTypes().stream().filter(b -> b.getText().equals("OK")).forEach(b -> ((Button) pane.lookupButton(b)).fire());
				return null;
			});
			edit.get(10, TimeUnit.SECONDS);
		} finally {
			Locale.setDefault(locale);
		}
		// 20 plus 2.5 gives 22.50, written with a point even though the locale uses a comma.
		assertEquals("22.50", fx(() -> price.getText()), "the ticked offering's new price");
	}

	@Test
	void aNewListingStaysPhysicalWhenTheUserDeclinesMakingItDigital() throws Exception {
		EtsyListingViewController c = fx(() -> main_frame.openEtsyListingView(shop, null));
		// Choosing digital asks a question and waits, so it is started with fxLater.
		FutureTask<Void> choice = fxLater(() -> {
			c.rb_digital.fire();
			return null;
		});
		DialogPane question = dialog();
		// The user answers No.
		fx(() -> {
			((Button) question.lookupButton(ButtonType.NO)).fire();
			return null;
		});
		choice.get(10, TimeUnit.SECONDS);
		// After No, physical stays selected and digital does not.
		assertTrue(fx(() -> c.rb_physical.isSelected() && !c.rb_digital.isSelected()));
		// Closes the editor, so its window does not stay open for later tests.
		fx(() -> {
			c.getStage().close();
			return null;
		});
	}
}
