/*
 * Covers connecting shops and the listing overview of the main window. Each test opens a new main
 * window, which acts as a restart, so whatever is kept in the /shopster preferences node carries
 * over between windows and from earlier tests. Shops are connected with an authorization code
 * taken from the stub connect page. The main frame's shop lists, listing lists and panels are then
 * compared with the preferences and with what the stub store holds.
 */
package obvavel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import obvavel.Main;
import obvavel.ProgramBase;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyShop;
import stub.EtsyStore;

class ShopsTest extends ProgramBase {

	/**
	 * The main window's shop with this id, or null when that window did not load it.
	 */
	private static EtsyShop shopOf(MainFrameController main_frame, String shop_id) {
		return main_frame.shops.stream().filter(s -> s.shop_id.equals(shop_id)).findFirst().orElse(null);
	}

	@Test
	void aConnectedShopKeepsItsTokensAndComesBackAtTheNextStart() throws Exception {
		EtsyShop es = connectShop(openMainWindow(), "StitchAndSpool");
		assertEquals("200001", es.shop_id);
		// locked is true here because the stub licence server refuses every answer.
		assertTrue(es.locked, "the stand-in's licence server refuses");
		// Tokens and their expiry are stored under a child node named after the shop; the expiry
		// is kept in LocalDateTime's toString form.
		Preferences p = Preferences.userRoot().node("/shopster").node("StitchAndSpool");
		assertEquals(es.getAccessToken(), p.get("access_token", ""));
		assertEquals(es.getRefreshToken(), p.get("refresh_token", ""));
		assertEquals(es.getTokenExpiresOn().toString(), p.get("expires_on", ""));

		// A new window rebuilds the shop from those preferences, with its name, its three sections
		// and the same access token.
		EtsyShop again = shopOf(openMainWindow(), "200001");
		assertEquals("StitchAndSpool", again.shop_name);
		assertEquals(3, again.sections.size());
		assertEquals(es.getAccessToken(), again.getAccessToken());

		//an expired token is refreshed, a stored token without refresh token is migrated
		p.put("expires_on", LocalDateTime.now().minusHours(1).toString());
		// With the expiry set an hour in the past, opening a window must store a different access
		// token.
		again = shopOf(openMainWindow(), "200001");
		assertNotNull(again);
		assertNotEquals(es.getAccessToken(), p.get("access_token", ""));
		// With the refresh token removed, the next opening must store a non-empty one again.
		p.remove("refresh_token");
		again = shopOf(openMainWindow(), "200001");
		assertNotNull(again);
		assertNotEquals("", p.get("refresh_token", ""));
	}

	@Test
	void aWrongOrEmptyAuthorizationCodeAddsNoShop() throws Exception {
		MainFrameController main_frame = openMainWindow();
		int shops = main_frame.shops.size();
		// An empty code and a malformed one must both take the failure path.
		for (String code : new String[] {"", "not-a-code"}) {
			// connectShop shows a dialog and waits for it. fx would block here until its
			// 120-second timeout, so the call is started with fxLater and the dialog is answered
			// from the test thread.
			FutureTask<EtsyShop> connect = fxLater(() -> main_frame.connectShop(code));
			assertTrue(closeDialog().contains("could not be connected"));
			// Once the dialog is closed, a failed connect returns null.
			assertNull(connect.get());
		}
		assertEquals(shops, main_frame.shops.size());
		// The shop combo box must be left as it was too, not just the list.
		assertEquals(shops, main_frame.cb_shops.getItems().size());
	}

	private static List<Long> ids(List<EtsyListing> listings) {
		return listings.stream().map(l -> l.listing_id).collect(Collectors.toList());
	}

	@Test
	void loadingAStateListsJustThatStatesListingsInTheRange() throws Exception {
		MainFrameController main_frame = openMainWindow();
		connectShop(main_frame, "StitchAndSpool");
		// The expected drafts, in the stub store's order for that shop.
		List<Long> drafts = stubs.store().listingsOfShop(200001, "draft").stream().map(l -> l.listing_id).collect(Collectors.toList());
		fx(() -> {
			main_frame.cb_state.getSelectionModel().select("draft");
			main_frame.onLoadClicked();
			return null;
		});
		assertEquals(drafts, ids(main_frame.shown_listings));
		// The count label reads "<n> listings in all", where n is the total in that state.
		assertEquals(drafts.size() + " listings in all", main_frame.lb_count.getText());
		assertEquals(drafts.size(), main_frame.listings_panel.getChildren().size());

		List<Long> active = stubs.store().listingsOfShop(200001, "active").stream().map(l -> l.listing_id).collect(Collectors.toList());
		//a black and white photo: its thumbnail comes as a grey JPEG
		EtsyStore.Image grey = stubs.store().image(stubs.store().listing(active.get(1)).image_ids.get(0));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 75×75 grey JPEG replaces that image's small version in the stub store.
		ImageIO.write(new BufferedImage(75, 75, BufferedImage.TYPE_BYTE_GRAY), "jpg", jpeg);
		grey.small_jpeg = jpeg.toByteArray();
		File thumbnail = new File(Main.image_cache, "il_75x75_" + grey.listing_image_id + ".jpg");
		// Deleting the cached file makes the load fetch it again, so the test can check that the
		// file is written back.
		thumbnail.delete();
		fx(() -> {
			main_frame.cb_state.getSelectionModel().select("active");
			// From and to are 1-based and inclusive. For example, 2 to 3 gives active.subList(1,
			// 3), the second and third listings, while the count label still gives the total of
			// active listings.
			main_frame.tf_from.setText("2");
			main_frame.tf_to.setText("3");
			main_frame.onLoadClicked();
			return null;
		});
		assertEquals(active.subList(1, 3), ids(main_frame.shown_listings));
		assertEquals(active.size() + " listings in all", main_frame.lb_count.getText());
		// Row layout as used here: 0 is the check box, 1 the thumbnail, 2 the title pane.
		HBox row = (HBox) main_frame.listings_panel.getChildren().get(0);
		assertNotNull(((ImageView) row.getChildren().get(1)).getImage(), "thumbnail");
		assertTrue(thumbnail.exists(), "the grey thumbnail is kept in the image cache");
	}

	@Test
	void tickedListingsAreSelectedAndATitleOpensTheListing() throws Exception {
		MainFrameController main_frame = openMainWindow();
		connectShop(main_frame, "StitchAndSpool");
		fx(() -> {
			main_frame.onLoadClicked();
			// Ticking rows 0, 1 and 2 and then unticking row 1 should leave rows 0 and 2 selected,
			// in the order they were ticked.
			for (int i = 0; i < 3; i++) {
				((CheckBox) ((HBox) main_frame.listings_panel.getChildren().get(i)).getChildren().get(0)).fire();
			}
			((CheckBox) ((HBox) main_frame.listings_panel.getChildren().get(1)).getChildren().get(0)).fire();
			return null;
		});
		// Two rows selected: 0 and 2, since row 1 was ticked and then unticked.
		assertEquals(2, main_frame.selected_listings.size());
		assertSame(main_frame.shown_listings.get(0), main_frame.selected_listings.get(0));
		assertSame(main_frame.shown_listings.get(2), main_frame.selected_listings.get(1));

		EtsyListing third = main_frame.shown_listings.get(2);
		fx(() -> {
			// The title label's click handler is called directly with a null event. It must open
			// an editor window titled after the listing.
			BorderPane bp_title = (BorderPane) ((HBox) main_frame.listings_panel.getChildren().get(2)).getChildren().get(2);
			((Label) bp_title.getCenter()).getOnMouseClicked().handle(null);
			return null;
		});
		assertNotNull(window(third.title), "the editor of the listing");
	}
}
