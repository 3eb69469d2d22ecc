/*
 * Drives two windows of the main frame as a user would: the Filter window and the Contact window.
 * The filter helper opens the Filter window, types a tag and a price range, and runs any further
 * choices on its scene. It then presses apply, waits for the window to close and returns the ids
 * of the listings the main frame now shows. The filter test connects the stub shop and loads its
 * listings first, because a filter narrows what is already loaded. The contact test checks that
 * earlier standard output reaches the window's log.
 */
package obvavel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import obvavel.ProgramBase;

class FilterAndContactTest extends ProgramBase {

	/**
	 * Same filter with no further choices in the window.
	 */
	private static List<Long> filter(MainFrameController main_frame, String tag, String price_min, String price_max) throws Exception {
		return filter(main_frame, tag, price_min, price_max, scene -> {});
	}

	/** a filter with these text entries and the further choices made in its window */
	private static List<Long> filter(MainFrameController main_frame, String tag, String price_min, String price_max, Consumer<Scene> choices) throws Exception {
		// window() returns null for a window that is not showing yet, so the click runs to its end
		// on the FX thread before the Filter window is looked up.
		fx(() -> {
			main_frame.onFilterClicked();
			return null;
		});
		Stage filter = window("Filter");
		fx(() -> {
			Scene scene = filter.getScene();
			TextField tf_Tag = (TextField) scene.lookup("#tf_Tag");
			// The typed tag is taken in by firing the button that is the second child of the
			// field's HBox.
			tf_Tag.setText(tag);
			((Button) ((HBox) tf_Tag.getParent()).getChildren().get(1)).fire();
			((TextField) scene.lookup("#tf_price_min")).setText(price_min);
			((TextField) scene.lookup("#tf_price_max")).setText(price_max);
			// Runs the caller's extra picks after the text entries and before apply, so they
			// become part of the same filter.
			choices.accept(scene);
			// The second row of the main filter pane holds clear and apply; its second child is
			// taken as apply.
			HBox clear_and_apply = (HBox) ((VBox) scene.lookup("#mainFilterPane")).getChildren().get(1);
			((Button) clear_and_apply.getChildren().get(1)).fire();
			return null;
		});
		// Polls up to 200 times at 50 ms, about 10 seconds, for the Filter window to close. The
		// result is read afterwards even if the window is still open.
		for (int i = 0; i < 200 && filter.isShowing(); i++) Thread.sleep(50);
		// Ids come in shown_listings order, and the assertions compare them as ordered lists.
		return fx(() -> main_frame.shown_listings.stream().map(l -> l.listing_id).collect(Collectors.toList()));
	}

	@Test
	void aFilterShowsJustTheMatchingListingsAndShowAllBringsThemBack() throws Exception {
		MainFrameController main_frame = openMainWindow();
		connectShop(main_frame, "StitchAndSpool");
		fx(() -> {
			main_frame.onLoadClicked();
			return null;
		});
		//"knit" is in the tags of the beanie and of the knitting pattern; only the beanie costs 20 to 30
		assertEquals(List.of(700001L), filter(main_frame, "knit", "20", "30"));
		// The tag still matches, but no listing is priced between 1000 and 2000, so nothing is
		// shown.
		assertEquals(List.of(), filter(main_frame, "knit", "1000", "2000"));
		//the pattern is in Accessories but not in Hats & Caps, whose third level is left blank
		assertEquals(List.of(700001L), filter(main_frame, "knit", "", "", scene -> {
			pick((ComboBox<Object>) scene.lookup("#cb_taxonomy"), "Accessories");
			pick((ComboBox<Object>) ((FlowPane) scene.lookup("#flowpane_categories")).getChildren().get(0), "Hats & Caps");
		}));
		// Picking Accessories and then the blank entry clears the category again. Both knit
		// listings come back, with 700004 shown before 700001.
		assertEquals(List.of(700004L, 700001L), filter(main_frame, "knit", "", "", scene -> {
			pick((ComboBox<Object>) scene.lookup("#cb_taxonomy"), "Accessories");
			pick((ComboBox<Object>) scene.lookup("#cb_taxonomy"), "");
		}));
		//the first processing profile alone: the beanie is made to order, the ring ready to ship
		List<Long> ready_to_ship = filter(main_frame, "", "", "", scene -> ((ComboBox<Object>) scene.lookup("#cb_processing_profiles")).getSelectionModel().selectFirst());
		assertTrue(ready_to_ship.contains(700002L) && !ready_to_ship.contains(700001L), "" + ready_to_ship);
		fx(() -> {
			main_frame.onShowAllClicked();
			return null;
		});
		// After show all, both the model list and the row panel hold one entry per loaded listing.
		assertEquals(main_frame.listings.size(), main_frame.shown_listings.size());
		assertEquals(main_frame.listings.size(), main_frame.listings_panel.getChildren().size());
	}

	@Test
	void theContactWindowShowsWhatTheProgramPrinted() throws Exception {
		MainFrameController main_frame = openMainWindow();
		// Printed on the test thread before the window opens, so the log must also hold output
		// from before it was opened.
		System.out.println("printed before the contact window opened");
		fx(() -> {
			main_frame.onContactClicked();
			return null;
		});
		TextArea ta_log = (TextArea) window("Contact").getScene().lookup("#ta_log");
		assertTrue(ta_log.getText().contains("printed before the contact window opened"));
	}
}
