/*
 * Drives the main window: shops saved in the user preferences are reconnected at start, the
 * listings of the chosen shop and state are fetched into the overview, and the editor, batch edit,
 * filter and contact windows open from it as window-modal stages that blur the main panel while
 * shown. Saving from the editor or from batch edit builds one ListingUpdate per listing. Its run
 * method sends the changes section by section on a background Task and posts each section's
 * outcome to the update view through Platform.runLater. When a task ends, finishUpdate reloads the
 * listings, so the overview follows every save. The loading, filter and tick handlers share the
 * vectors listings, shown_listings and selected_listings.
 */
package obvavel.views;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obvavel.Main;
import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyListingVideo;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;
import obvavel.views.etsy.EtsyBatchEditProcessViewController;
import obvavel.views.etsy.EtsyBatchEditViewController;
import obvavel.views.etsy.EtsyFilterViewController;
import obvavel.views.etsy.EtsyListingOverviewViewController;
import obvavel.views.etsy.EtsyListingUpdateViewController;
import obvavel.views.etsy.EtsyListingViewController;
import obvavel.views.etsy.UpdateProcessViewController;

/**
 * The main window: connected shops, the listings of a shop, and the windows opened from there.
 */
public class MainFrameController implements Initializable {

	/**
	 * Injected by FXMLLoader from the main view, so methods that touch these controls only work
	 * once loading has run initialize.
	 */
	@FXML BorderPane main_content_panel;
	@FXML ComboBox<EtsyShop> cb_shops;
	@FXML ComboBox<String> cb_state;
	@FXML TextField tf_from;
	@FXML TextField tf_to;
	@FXML Label lb_count;
	@FXML VBox listings_panel;

	/**
	 * Sent with every access check in addShop.
	 */
	public static final String VERSION = "1.0";

	/**
	 * Owner of the alerts and child windows; it is set by setStage after the view is loaded.
	 */
	Stage stage;
	/**
	 * Connected shops in the order they were added, mirrored by the items of cb_shops; addShop
	 * keeps both free of entries that are equal by EtsyShop.equals.
	 */
	public Vector<EtsyShop> shops = new Vector<>();
	//the listings loaded last, those shown (all or filtered) and those ticked
	public Vector<EtsyListing> listings = new Vector<>();
	/**
	 * The rows in listings_panel are built from this copy, and each row's index into it is what
	 * fireCheckBoxClicked and fireOpenEditEtsyListingView receive, so it is only replaced together
	 * with the rows in showListings.
	 */
	public Vector<EtsyListing> shown_listings = new Vector<>();
	/**
	 * Cleared whenever the rows are rebuilt, so ticks never outlive the rows they were made on.
	 */
	public Vector<EtsyListing> selected_listings = new Vector<>();

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// These strings are the cases switched on in loadListings; any other text falls through to
		// the active listings.
		cb_state.getItems().addAll("active", "inactive", "draft", "expired", "sold out");
		cb_state.getSelectionModel().selectFirst();
		loadSavedShops();
	}

	public void setStage(Stage s) {
		stage = s;
	}

	/**
	 * Blocks until the alert closes; closing it without pressing a button gives an empty answer,
	 * which counts as no.
	 */
	public static boolean askQuestion(String question, Stage owner) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ButtonType.YES, ButtonType.NO);
		alert.initOwner(owner);
		Optional<ButtonType> answer = alert.showAndWait();
		return answer.isPresent() && answer.get() == ButtonType.YES;
	}

	public static void showMessage(String message, Stage owner) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
		alert.initOwner(owner);
		alert.showAndWait();
	}

	public void blurMainContentPanel() {
		main_content_panel.setEffect(new GaussianBlur());
	}

	public void unblurMainContentPanel() {
		main_content_panel.setEffect(null);
	}

	/**
	 * Builds the stage but does not show it: window-modal, owned by the main stage, with the
	 * shared stylesheet, and blurring the main panel from shown to hidden. Callers add their own
	 * WINDOW_HIDDEN handlers afterwards, which run alongside the unblur.
	 */
	private Stage showWindow(String title, Parent root) {
		Stage s = new Stage();
		s.setTitle(title);
		s.setScene(new Scene(root));
		// The stylesheet must lie beside this class on the classpath, since getResource returns
		// null otherwise and toExternalForm then throws a NullPointerException.
		s.getScene().getStylesheets().add(MainFrameController.class.getResource("shopshaper.css").toExternalForm());
		s.initOwner(stage);
		s.initModality(Modality.WINDOW_MODAL);
		s.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> blurMainContentPanel());
		s.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> unblurMainContentPanel());
		return s;
	}

	/**
	 * Null while no shop is selected in the box.
	 */
	public EtsyShop getSelectedShop() {
		return cb_shops.getSelectionModel().getSelectedItem();
	}

	////////////////////////// SHOPS //////////////////////////

	private static Preferences getShopPreferences(String shop_name) {
		// Each shop has its own child node under /shopster, named after the shop, that holds
		// access_token, refresh_token and expires_on; loadSavedShops enumerates these children to
		// restore the shops.
		return Preferences.userRoot().node("/shopster").node(shop_name);
	}

	/**
	 * Every shop saved under /shopster comes back, its token migrated when it has no refresh token
	 * (an expired token is refreshed by the first request).
	 */
	private void loadSavedShops() {
		try {
			for (String name : Preferences.userRoot().node("/shopster").childrenNames()) {
				Preferences p = getShopPreferences(name);
				EtsyShop es = new EtsyShop();
				es.shop_name = name;
				es.setAccessToken(p.get("access_token", ""));
				es.setRefreshToken(p.get("refresh_token", ""));
				es.setTokenExpiresOn(p.get("expires_on", ""));
				// Only shops stored without a refresh token go through migrate, which also
				// receives the shop's preferences node.
				if (es.getRefreshToken().equals("")) {
					Main.etsy_connect.migrate(es, p);
				}
				// A shop whose shop_id is still empty after this call is not added, but its node
				// stays in the preferences and is tried again at the next start.
				Main.etsy_connect.getUserAndShopID(es);
				if (!es.shop_id.equals("")) {
					Main.etsy_connect.getShopsBasicInfo(es);
					addShop(es);
				}
			}
		} catch (BackingStoreException ex) {
			// A failing preferences store only ends the loop; shops added before the failure stay
			// connected.
			System.out.println("Exception in MainFrameController:loadSavedShops: " + ex);
		}
	}

	private void addShop(EtsyShop es) {
		// The access check runs on every call, also for a shop already listed, and its negation is
		// stored in locked.
		es.locked = !Main.etsy_connect.checkAccessRight(es.shop_name, es.activation_key, VERSION, System.getProperty("os.name"));
		// contains uses EtsyShop.equals, so reconnecting a shop equal to one already present only
		// selects it again.
		if (!shops.contains(es)) {
			shops.add(es);
			cb_shops.getItems().add(es);
		}
		cb_shops.getSelectionModel().select(es);
	}

	@FXML
	public void onConnectShopClicked() {
		// The link is also shown in a read-only field, so the user can copy it when no browser
		// could be opened; a failed browse is only logged.
		String link = Main.etsy_connect.getAuthenticationLink();
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(link));
			}
		} catch (Exception ex) {
			System.out.println("Exception in MainFrameController:onConnectShopClicked: " + ex);
		}
		TextField tf_link = new TextField(link);
		tf_link.setEditable(false);
		TextInputDialog dialog = new TextInputDialog();
		dialog.initOwner(stage);
		dialog.setTitle("Connect a shop");
		VBox header = new VBox(5, new Label("Open this link, allow access and enter the authorization code below."), tf_link);
		header.setStyle("-fx-padding: 10");
		dialog.getDialogPane().setHeader(header);
		// Cancelling the dialog gives an empty Optional and nothing happens; surrounding spaces
		// are removed from the code before it is used.
		dialog.showAndWait().ifPresent(code -> connectShop(code.trim()));
	}

	/**
	 * Signs the shop in with the authorization code and keeps its tokens.
	 *
	 * @return the connected shop, or null (the user is told)
	 */
	public EtsyShop connectShop(String authorization_code) {
		// Both a null from authenticate and an empty shop_name after the info requests count as
		// failure, and nothing is stored in either case.
		EtsyShop es = Main.etsy_connect.authenticate(authorization_code);
		if (es != null) {
			Main.etsy_connect.getUserAndShopID(es);
			Main.etsy_connect.getShopsBasicInfo(es);
		}
		if (es == null || es.shop_name.equals("")) {
			showMessage("The shop could not be connected. Please check the authorization code and try again.", stage);
			return null;
		}
		// Tokens are stored under the shop name, so connecting the same shop again overwrites its
		// node instead of adding a new one.
		Preferences p = getShopPreferences(es.shop_name);
		p.put("access_token", es.getAccessToken());
		p.put("refresh_token", es.getRefreshToken());
		// loadSavedShops later passes this text back to setTokenExpiresOn, so toString and that
		// setter must agree on the format.
		p.put("expires_on", es.getTokenExpiresOn().toString());
		addShop(es);
		return es;
	}

	////////////////////////// LISTINGS //////////////////////////

	@FXML
	public void onLoadClicked() {
		EtsyShop es = getSelectedShop();
		if (es == null) {
			showMessage("Please connect a shop first.", stage);
			return;
		}
		try {
			// Both range fields must parse as integers. Anything else, empty text included, lands
			// in the NumberFormatException branch, and the listings already loaded stay untouched.
			int count = loadListings(es, cb_state.getValue(), Integer.parseInt(tf_from.getText().trim()), Integer.parseInt(tf_to.getText().trim()));
			// On -1 the listings are cleared so no partial result is shown. Otherwise count is the
			// total in that state, as loadListings documents, which can exceed the number of rows
			// built.
			if (count == -1) {
				listings.clear();
				lb_count.setText("The listings could not be loaded.");
			} else {
				lb_count.setText(count + " listings in all");
			}
			// Rebuilding the rows also clears all ticks.
			showListings(listings);
		} catch (NumberFormatException ex) {
			showMessage("Please enter the range of listings as numbers, e.g. from 1 to 25.", stage);
		}
	}

	/**
	 * Loads the listings of a state, from and to counting from 1.
	 *
	 * @return the number of listings in that state, -1 on failure
	 */
	public int loadListings(EtsyShop es, String state, int from, int to) {
		EtsyConnect ec = Main.etsy_connect;
		int count;
		// A fresh vector replaces the old one, so a list handed out earlier, as to the filter, is
		// not altered by this load.
		listings = new Vector<>();
		// After each request the shop's vector for that state is copied into listings; the default
		// case covers "active" and any unknown state.
		switch (state) {
			case "inactive":
				count = ec.getInactiveItemsFromTo(es, from, to);
				listings.addAll(es.inactive_listings);
				break;
			case "draft":
				count = ec.getDraftItemsFromTo(es, from, to);
				listings.addAll(es.draft_listings);
				break;
			case "expired":
				count = ec.getExpiredItemsFromTo(es, from, to);
				listings.addAll(es.expired_listings);
				break;
			case "sold out":
				count = ec.getSoldoutItemsFromTo(es, from, to);
				listings.addAll(es.soldout_listings);
				break;
			default:
				count = ec.getActiveItemsFromTo(es, from, to);
				listings.addAll(es.active_listings);
		}
		return count;
	}

	public void showListings(Vector<EtsyListing> v) {
		// The argument is copied, so a later change to v, such as a new load, cannot shift the
		// indices the rows hold.
		shown_listings = new Vector<>(v);
		selected_listings.clear();
		listings_panel.getChildren().clear();
		// A row whose FXML fails to load is skipped but still uses up its index, so the rows that
		// follow keep indices that match shown_listings.
		for (int i = 0; i < shown_listings.size(); i++) {
			try {
				FXMLLoader loader = new FXMLLoader(EtsyListingOverviewViewController.class.getResource("EtsyListingOverviewView.fxml"));
				Parent row = loader.load();
				EtsyListingOverviewViewController controller = loader.getController();
				controller.setData(this, shown_listings.get(i), i);
				listings_panel.getChildren().add(row);
			} catch (IOException ex) {
				System.out.println("Exception in MainFrameController:showListings: " + ex);
			}
		}
	}

	@FXML
	public void onShowAllClicked() {
		// Undoes a filter by showing the last loaded listings again; ticks are cleared with it.
		showListings(listings);
	}

	public void fireCheckBoxClicked(int index, boolean selected) {
		EtsyListing el = shown_listings.get(index);
		// Removal by identity rather than equals keeps two equal listings apart and makes a
		// repeated tick harmless: ticking index 2 twice leaves that listing in selected_listings
		// once.
		selected_listings.removeIf(l -> l == el);
		if (selected) {
			selected_listings.add(el);
		}
	}

	public void fireOpenEditEtsyListingView(int index) {
		// The currently selected shop becomes the source shop of the editor.
		openEtsyListingView(getSelectedShop(), shown_listings.get(index));
	}

	////////////////////////// LISTING EDITOR //////////////////////////

	@FXML
	public void onNewListingClicked() {
		EtsyShop es = getSelectedShop();
		if (es == null) {
			showMessage("Please connect a shop first.", stage);
			return;
		}
		// A null listing makes the editor start empty and offer only draft and publish.
		openEtsyListingView(es, null);
	}

	/**
	 * Opens the editor for a new listing (el == null) or for el. An existing listing may be copied to another shop.
	 */
	public EtsyListingViewController openEtsyListingView(EtsyShop es, EtsyListing el) {
		try {
			FXMLLoader loader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyListingView.fxml"));
			Parent view = loader.load();
			EtsyListingViewController controller = loader.getController();
			HBox buttons = new HBox(5);
			buttons.setStyle("-fx-padding: 5");
			// The button bar sits at the bottom of a BorderPane around the loaded view, and its
			// content decides which save action is offered.
			Stage s = showWindow(el == null ? "New listing" : el.title, new BorderPane(view, null, null, buttons, null));
			controller.setStage(s);

			Button btn_save = new Button("Save");
			Button btn_draft = new Button("Save as draft");
			Button btn_publish = new Button("Publish");
			ComboBox<EtsyShop> cb_destination = new ComboBox<>();
			// The destination box lists every shop and starts at es; only choosing another shop
			// turns saving into a copy.
			cb_destination.getItems().setAll(shops);
			cb_destination.getSelectionModel().select(es);
			if (el == null) {
				controller.setData(es);
				buttons.getChildren().addAll(btn_draft, btn_publish);
			} else {
				controller.setData(es, el);
				buttons.getChildren().addAll(new Label("Shop"), cb_destination, btn_save);
			}
			// Choosing a destination lets the editor refresh its shop-dependent data, then swaps
			// the buttons: the source shop gets Save (an update of el), any other shop gets Save
			// as draft and Publish (a new listing there).
			cb_destination.setOnAction(e -> {
				EtsyShop destination = cb_destination.getValue();
				controller.updateSectionsFilesAndShippingInfoWithDestinationShop(destination);
				buttons.getChildren().removeAll(btn_save, btn_draft, btn_publish);
				if (destination.equals(es)) {
					buttons.getChildren().add(btn_save);
				} else {
					buttons.getChildren().addAll(btn_draft, btn_publish);
				}
			});
			// Save always targets es and ignores the box, because it is only on the bar while the
			// box shows es.
			btn_save.setOnAction(e -> saveListing(controller, es, el, es, false));
			btn_draft.setOnAction(e -> saveListing(controller, es, el, cb_destination.getValue(), true));
			btn_publish.setOnAction(e -> saveListing(controller, es, el, cb_destination.getValue(), false));
			s.show();
			return controller;
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:openEtsyListingView: " + ex);
		}
		return null;
	}

	/**
	 * Saves what the editor shows: an update of el in its shop, or a new listing (el == null, or a copy to another shop).
	 *
	 * @return the running update process, or null when the input was refused (its message is shown)
	 */
	public Task<Void> saveListing(EtsyListingViewController controller, EtsyShop es, EtsyListing el, EtsyShop destination, boolean is_draft) {
		// On refused input the editor stays open; otherwise it is closed before the update starts.
		if (!controller.checkListingData()) {
			return null;
		}
		EtsyListing new_listing = controller.makeEtsyListingWithDataOnScreen();
		controller.getStage().close();
		// Only an existing listing saved to its own shop is an update. A copy becomes a new
		// listing: Publish into shop B from a listing of shop A builds ListingUpdate(B, null,
		// data, false, false).
		if (el != null && destination.equals(es)) {
			return runListingUpdate(new ListingUpdate(es, el, new_listing, false, true));
		}
		return runListingUpdate(new ListingUpdate(destination, null, new_listing, is_draft, destination.equals(es)));
	}

	private Task<Void> runListingUpdate(ListingUpdate u) {
		try {
			FXMLLoader loader = new FXMLLoader(EtsyListingUpdateViewController.class.getResource("EtsyListingUpdateView.fxml"));
			Parent root = loader.load();
			EtsyListingUpdateViewController view = loader.getController();
			// Each Section wires one part of the update view: no_change marks the part unchanged
			// and message reports its outcome. ListingUpdate calls both through Platform.runLater.
			u.general = new Section(view::setGeneralNoChange, view::addGeneralMessage);
			u.shipping = new Section(view::setShippingNoChange, view::addShippingMessage);
			u.attributes = new Section(view::setAttributesNoChange, view::addAttributesMessage);
			u.images = new Section(view::setImagesNoChange, view::addImagesMessage);
			u.videos = new Section(view::setVideosNoChange, view::addVideosMessage);
			u.files = new Section(view::setFilesNoChange, view::addFilesMessage);
			u.inventory = new Section(view::setInventoryNoChange, view::addInventoryMessage);
			u.variation_images = new Section(view::setVariationimagesNoChange, view::addVariationimagesMessage);
			u.translations = new Section(view::setTranslationsNoChange, view::addTranslationsMessage);
			// Only this path sets progressbar, so step moves it section by section; in batch edit
			// the bar moves per listing instead.
			u.progressbar = view.getProgressBar();

			// u.el is the listing built from the editor, so the title shown is the edited one.
			Stage s = showWindow("Saving " + u.el.title, root);
			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					u.run();
					return null;
				}
			};
			// Cancel only sets a flag that run checks between sections, so the section in progress
			// completes. Once the task is done, the same button, relabelled Close by finishUpdate,
			// closes the window.
			view.getCancelButton().setOnAction(e -> {
				if (task.isDone()) {
					s.close();
				} else {
					u.cancelled = true;
				}
			});
			// Both handlers run on the FX thread and reload the listings, so the overview is
			// refreshed after a failed update as well.
			task.setOnSucceeded(e -> finishUpdate(view.getCancelButton(), view.getProgressBar()));
			task.setOnFailed(e -> {
				view.addExceptionMessage("" + task.getException());
				finishUpdate(view.getCancelButton(), view.getProgressBar());
			});
			s.show();
			new Thread(task).start();
			return task;
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:runListingUpdate: " + ex);
		}
		return null;
	}

	//after an update process the overview shows the shop's listings anew
	private void finishUpdate(Button btn_cancel, ProgressBar progressbar) {
		// onLoadClicked reads the shop, state and range the main window shows now, which may
		// differ from those shown when the update began.
		progressbar.setProgress(1);
		btn_cancel.setText("Close");
		onLoadClicked();
	}

	////////////////////////// BATCH EDIT //////////////////////////

	@FXML
	public void onBatchEditClicked() {
		EtsyShop es = getSelectedShop();
		// Batch edit needs a selected shop and at least one ticked listing.
		if (es == null || selected_listings.isEmpty()) {
			showMessage("Please tick the listings you want to edit.", stage);
			return;
		}
		openBatchEditView(es);
	}

	public EtsyBatchEditViewController openBatchEditView(EtsyShop es) {
		try {
			FXMLLoader loader = new FXMLLoader(EtsyBatchEditViewController.class.getResource("EtsyBatchEditView.fxml"));
			Parent view = loader.load();
			EtsyBatchEditViewController controller = loader.getController();
			Button btn_apply = new Button("Apply");
			HBox buttons = new HBox(5, btn_apply);
			buttons.setStyle("-fx-padding: 5");
			Stage s = showWindow("Batch edit", new BorderPane(view, null, null, buttons, null));
			controller.setStage(s);
			controller.setParent(this);
			// The batch view gets a copy of the ticks, so rebuilding rows in the main window does
			// not change which listings it edits.
			controller.setData(es, new Vector<>(selected_listings));
			// The window closes only once the batch has started; after refused input it stays open
			// for correction.
			btn_apply.setOnAction(e -> {
				if (applyBatchEdit(es, controller) != null) {
					s.close();
				}
			});
			s.show();
			return controller;
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:openBatchEditView: " + ex);
		}
		return null;
	}

	/**
	 * Applies the batch edit to its listings, one by one, each through the update process.
	 *
	 * @return the running process, or null when the input was refused (the user was told, nothing is sent)
	 */
	public Task<Void> applyBatchEdit(EtsyShop es, EtsyBatchEditViewController batch) {
		Vector<ListingUpdate> updates = new Vector<>();
		for (EtsyListing old : batch.selected_listings) {
			EtsyListing el = batch.getEditedListing(old);
			// All edited listings are built before any request, and the first null ends the whole
			// batch before anything is sent.
			if (el == null) {
				return null;
			}
			//attributes left alone in the batch stay as they are
			if (el.attributes.isEmpty()) {
				el.attributes.addAll(old.attributes);
			}
			// Each batch update compares its old listing with the edited one in the same shop and
			// is never sent as a draft.
			ListingUpdate u = new ListingUpdate(es, old, el, false, true);
			if (batch.actionTakenRelatedToImages()) {
				// The lists are copied right after the call because to_delete and to_add are
				// fields of the batch that the next listing's call works on again. A non-null
				// images_to_add makes run use these lists instead of comparing images itself.
				batch.getNewImages(old);
				u.images_to_delete = new Vector<>(batch.to_delete);
				u.images_to_add = new Vector<>(batch.to_add);
			}
			if (batch.actionTakenRelatedToVideos()) {
				batch.getNewVideos(old);
				u.videos_to_delete = new Vector<>(batch.videos_to_delete);
				u.videos_to_add = new Vector<>(batch.videos_to_add);
			}
			updates.add(u);
		}
		//a replaced shipping profile is created once and used by all listings
		boolean share_shipping_profile = batch.isReplaceShippingSelected();
		try {
			FXMLLoader loader = new FXMLLoader(EtsyBatchEditProcessViewController.class.getResource("EtsyBatchEditProcessView.fxml"));
			Parent root = loader.load();
			EtsyBatchEditProcessViewController process = loader.getController();
			// Rows are added in the order of updates, so index i names the same listing in the
			// process view and in updates.
			for (int i = 0; i < updates.size(); i++) {
				ListingUpdate u = updates.get(i);
				process.addListing(u.old);
				UpdateProcessViewController view = process.getProcessViewController(i);
				u.general = new Section(view::setGeneralNoChange, view::addGeneralMessage);
				u.shipping = new Section(view::setShippingNoChange, view::addShippingMessage);
				u.attributes = new Section(view::setAttributesNoChange, view::addAttributesMessage);
				u.images = new Section(view::setImagesNoChange, view::addImagesMessage);
				u.videos = new Section(view::setVideoNoChange, view::addVideoMessage);
				u.files = new Section(view::setFilesNoChange, view::addFilesMessage);
				u.inventory = new Section(view::setInventoryNoChange, view::addInventoryMessage);
				u.variation_images = new Section(view::setVariationimagesNoChange, view::addVariationimagesMessage);
				u.translations = new Section(view::setTranslationsNoChange, view::addTranslationsMessage);
			}
			Stage s = showWindow("Batch edit of " + updates.size() + " listings", root);
			// A one-element array lets the anonymous Task and the cancel handler share a flag that
			// changes after capture. It is checked before each listing, so the listing in progress
			// still runs all its sections.
			boolean[] cancelled = {false};
			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					// With replace selected, the first listing that creates a profile hands the
					// new id on, and later listings whose profile id is still -1 reuse it instead
					// of creating another. For example, three listings at -1, with the first
					// creation returning 77, give 77 to the second and third.
					long shipping_profile_id = -1;
					for (int i = 0; i < updates.size() && !cancelled[0]; i++) {
						ListingUpdate u = updates.get(i);
						if (share_shipping_profile && shipping_profile_id != -1 && u.el.shipping_profile.id == -1) {
							u.el.shipping_profile.id = shipping_profile_id;
						}
						u.run();
						shipping_profile_id = u.el.shipping_profile.id;
						// No failed section gives done, no successful section gives failed,
						// anything else partly done; a listing whose sections were all unchanged
						// has both counts at 0 and shows done.
						String status = u.fail_count == 0 ? "done" : (u.ok_count == 0 ? "failed" : "partly done");
						// j is a fixed copy of i for the runLater lambda; the bar moves per
						// listing, so the second of four sets 0.5.
						int j = i;
						Platform.runLater(() -> {
							process.setOverviewStatus(process.getProcessStatusBox(j), status);
							process.getProgressBar().setProgress((j + 1.0) / updates.size());
						});
					}
					return null;
				}
			};
			process.getCancelButton().setOnAction(e -> {
				if (task.isDone()) {
					s.close();
				} else {
					cancelled[0] = true;
				}
			});
			task.setOnSucceeded(e -> finishUpdate(process.getCancelButton(), process.getProgressBar()));
			task.setOnFailed(e -> {
				process.addExceptionMessage("" + task.getException());
				finishUpdate(process.getCancelButton(), process.getProgressBar());
			});
			s.show();
			new Thread(task).start();
			return task;
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:applyBatchEdit: " + ex);
		}
		return null;
	}

	////////////////////////// FILTER AND CONTACT //////////////////////////

	@FXML
	public void onFilterClicked() {
		EtsyShop es = getSelectedShop();
		if (es == null) {
			showMessage("Please connect a shop first.", stage);
			return;
		}
		try {
			FXMLLoader loader = new FXMLLoader(EtsyFilterViewController.class.getResource("EtsyFilterView.fxml"));
			Parent root = loader.load();
			EtsyFilterViewController controller = loader.getController();
			Stage s = showWindow("Filter", root);
			// The filter receives the listings as loaded, not the subset shown, so filters do not
			// stack on each other.
			controller.setData(listings, es, s);
			// The filter window is sized to 80% of the main window's height.
			controller.setWindowHeight(stage.getHeight() * 0.8);
			//the filter closes itself after it was applied
			s.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
				// An empty search leaves the rows, ticks included, as they were.
				if (!controller.isEmptySearch()) {
					showListings(controller.getResults());
				}
			});
			s.show();
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:onFilterClicked: " + ex);
		}
	}

	@FXML
	public void onContactClicked() {
		try {
			FXMLLoader loader = new FXMLLoader(ShopShaperContactViewController.class.getResource("ShopShaperContactView.fxml"));
			Parent root = loader.load();
			ShopShaperContactViewController controller = loader.getController();
			EtsyShop es = getSelectedShop();
			// The whole log file is read into one string using the platform's default charset, and
			// the shop name is empty when none is selected; a read failure is only logged and the
			// window does not open.
			controller.setData(es == null ? "" : es.shop_name, new String(Files.readAllBytes(Main.log_file.toPath())));
			showWindow("Contact", root).show();
		} catch (IOException ex) {
			System.out.println("Exception in MainFrameController:onContactClicked: " + ex);
		}
	}

	////////////////////////// UPDATE PROCESS //////////////////////////

	/**
	 * Where the update process reports a section: for the editor in EtsyListingUpdateView, for batch edit in the
	 * listing's UpdateProcessView.
	 */
	static class Section {
		Runnable no_change;
		/**
		 * Receives whether the section succeeded and the collected error text.
		 */
		BiConsumer<Boolean, String> message;

		Section(Runnable no_change, BiConsumer<Boolean, String> message) {
			this.no_change = no_change;
			this.message = message;
		}
	}

	/**
	 * The update process of one listing: sends a new listing (old == null) or what changed in an edited one, section by
	 * section, and reports each section. Runs off the FX thread.
	 */
	static class ListingUpdate {
		EtsyShop es;
		EtsyListing old;
		EtsyListing el;
		boolean is_draft;
		/**
		 * Passed on to the image and video uploads.
		 */
		boolean same_shop;
		//set by batch edit; otherwise images and videos are compared between old and el
		Vector<EtsyImage> images_to_delete = null;
		Vector<EtsyImage> images_to_add = null;
		Vector<EtsyListingVideo> videos_to_delete = null;
		Vector<EtsyListingVideo> videos_to_add = null;
		Section general, shipping, attributes, images, videos, files, inventory, variation_images, translations;
		ProgressBar progressbar = null;
		/**
		 * Volatile because the FX thread sets it while run reads it on the worker thread.
		 */
		volatile boolean cancelled = false;
		/**
		 * Count reported sections only; a section found unchanged adds to neither.
		 */
		int ok_count = 0;
		int fail_count = 0;
		private int steps = 0;

		ListingUpdate(EtsyShop es, EtsyListing old, EtsyListing el, boolean is_draft, boolean same_shop) {
			this.es = es;
			this.old = old;
			this.el = el;
			this.is_draft = is_draft;
			this.same_shop = same_shop;
		}

		/**
		 * Each of the nine sections calls step exactly once when run reaches it, so progress goes
		 * 1/9, 2/9 up to 9/9. After an early return the bar stops short until finishUpdate sets it
		 * to 1. p is a local copy because steps keeps changing.
		 */
		private void step() {
			double p = ++steps / 9.0;
			if (progressbar != null) {
				Platform.runLater(() -> progressbar.setProgress(p));
			}
		}

		private void noChange(Section s) {
			Platform.runLater(s.no_change);
			step();
		}

		//reports a section after its requests; errors holds the answers of the failed ones
		private void report(Section s, String errors) {
			// errors holds one line of code and message per failed request, so only an empty
			// string counts as success.
			boolean ok = errors.equals("");
			Platform.runLater(() -> s.message.accept(ok, errors));
			if (ok) {
				ok_count++;
			} else {
				fail_count++;
			}
			step();
		}

		private String check(EtsyConnect ec) {
			// Reads the response of ec's last request, so it must follow that request directly,
			// before the next one.
			return ec.checkResponse() ? "" : ec.response_code + " " + ec.response_message + "\n";
		}

		void run() {
			// Sections run in a fixed order. The profile id is set on el before the listing is
			// sent; the listing comes before its images, videos, files, attributes and inventory,
			// which all need listing_id; and the inventory comes before the variation images,
			// which read back the value ids it produced.
			EtsyConnect ec = Main.etsy_connect;
			String errors;

			//a custom shipping profile is created first
			if (el.isPhysical() && el.shipping_profile.id == -1) {
				el.shipping_profile.id = ec.createShippingProfile(el.shipping_profile, es);
				// A failed creation is reported but does not end run.
				report(shipping, el.shipping_profile.id == -1 ? "The shipping profile could not be created: " + check(ec) : check(ec));
			} else {
				noChange(shipping);
			}
			if (cancelled) return;

			long listing_id;
			if (old == null) {
				listing_id = ec.listItem(es, el, is_draft);
				report(general, listing_id == -1 ? "The listing could not be created: " + check(ec) : check(ec));
				// Without a listing id nothing else can be sent, so a failed creation ends run
				// right after its report.
				if (listing_id == -1) return;
			} else {
				listing_id = old.listing_id;
				// An empty parameter string means the general fields are unchanged, and no update
				// request is sent.
				if (ec.getParametersForUpdateEtsyListing(old, el).equals("")) {
					noChange(general);
				} else {
					ec.updateListing(es, el, old);
					report(general, check(ec));
				}
			}
			if (cancelled) return;

			//images: deleted ones first, then new ones uploaded and kept ones ranked in their order
			IdentityHashMap<EtsyImage, Long> image_ids = new IdentityHashMap<>();
			Vector<EtsyImage> to_delete = images_to_delete;
			Vector<EtsyImage> to_add = images_to_add;
			// Without batch lists, any difference re-uploads all of el's images in order and
			// deletes the old images el no longer contains.
			if (to_add == null) {
				to_delete = new Vector<>();
				to_add = new Vector<>();
				if (old == null || !EtsyListing.areImagesSame(old, el)) {
					to_add.addAll(el.images);
					if (old != null) {
						for (EtsyImage ei : old.images) {
							if (!el.images.contains(ei)) to_delete.add(ei);
						}
					}
				}
				// Ranks follow position among the uploads, so three images get 1, 2 and 3.
				for (int i = 0; i < to_add.size(); i++) to_add.get(i).rank = i + 1;
			}
			for (EtsyImage ei : el.images) image_ids.put(ei, ei.image_id);
			if (to_delete.isEmpty() && to_add.isEmpty()) {
				noChange(images);
			} else {
				errors = "";
				for (EtsyImage ei : to_delete) {
					ec.deleteImage(es, old, ei.image_id);
					errors += check(ec);
				}
				for (int i = 0; i < to_add.size(); i++) {
					EtsyImage ei = to_add.get(i);
					// A rank of -1 falls back to the position, so the second upload then gets 2.
					long id = ec.uploadImage(es, same_shop, listing_id, ei, ei.rank != -1 ? ei.rank : i + 1);
					errors += check(ec);
					// A failed upload (-1) leaves the image's previous id in image_ids.
					if (id != -1) image_ids.put(ei, id);
				}
				report(images, errors);
			}
			if (cancelled) return;

			Vector<EtsyListingVideo> video_deletes = videos_to_delete;
			Vector<EtsyListingVideo> video_adds = videos_to_add;
			if (video_adds == null) {
				video_deletes = new Vector<>();
				video_adds = new Vector<>();
				// Unlike images, only videos that old does not already contain are uploaded.
				if (old == null || !EtsyListing.areVideosSame(old, el)) {
					for (EtsyListingVideo elv : el.videos) {
						if (old == null || !old.videos.contains(elv)) video_adds.add(elv);
					}
					if (old != null) {
						for (EtsyListingVideo elv : old.videos) {
							if (!el.videos.contains(elv)) video_deletes.add(elv);
						}
					}
				}
			}
			if (video_deletes.isEmpty() && video_adds.isEmpty()) {
				noChange(videos);
			} else {
				errors = "";
				for (EtsyListingVideo elv : video_deletes) {
					ec.deleteVideo(es, old, elv.video_id);
					errors += check(ec);
				}
				for (EtsyListingVideo elv : video_adds) {
					ec.uploadVideo(es, same_shop, listing_id, elv);
					errors += check(ec);
				}
				report(videos, errors);
			}
			if (cancelled) return;

			// When an existing listing's files differ, old files missing from el are deleted
			// first; then every file of el is uploaded with ranks 1, 2 and so on.
			if ((old == null && el.files.isEmpty()) || (old != null && EtsyListing.areFilesSame(old, el))) {
				noChange(files);
			} else {
				errors = "";
				if (old != null) {
					for (EtsyListingFile elf : old.files) {
						if (!el.files.contains(elf)) {
							ec.deleteFile(es, old, elf.listing_file_id);
							errors += check(ec);
						}
					}
				}
				for (int i = 0; i < el.files.size(); i++) {
					ec.uploadFile(es, listing_id, el.files.get(i), i + 1);
					errors += check(ec);
				}
				report(files, errors);
			}
			if (cancelled) return;

			// Removed attributes are deleted, then every attribute of el is sent again, whether it
			// changed or not.
			if ((old == null && el.attributes.isEmpty()) || (old != null && EtsyListing.areAttributesSame(old, el))) {
				noChange(attributes);
			} else {
				errors = "";
				if (old != null) {
					for (EtsyPropertyValue epv : old.attributes) {
						if (!el.attributes.contains(epv)) {
							ec.deleteListingProperty(es, listing_id, epv);
							errors += check(ec);
						}
					}
				}
				for (EtsyPropertyValue epv : el.attributes) {
					ec.updateListingProperty(listing_id, es, epv);
					errors += check(ec);
				}
				report(attributes, errors);
			}
			if (cancelled) return;

			//without variations the listing's price, quantity and SKU make its one product
			if (old != null && el.products.isEmpty()) {
				EtsyProduct ep = new EtsyProduct();
				// The first SKU, if there is one, becomes the product's SKU, and its single
				// offering carries price, quantity and readiness.
				ep.sku = el.skus.size() > 0 ? el.skus.get(0) : "";
				ep.offerings.add(new EtsyOffering(el.price, el.quantity, true, el.readiness_state_id));
				el.products.add(ep);
			}
			// A new listing sends an inventory only when some product has property values.
			boolean has_variations = false;
			for (EtsyProduct ep : el.products) {
				if (ep.property_values.size() > 0) has_variations = true;
			}
			if ((old == null && !has_variations) || (old != null && EtsyListing.isInventorySame(old, el))) {
				noChange(inventory);
			} else {
				ec.uploadListingInventory(listing_id, es, el.products);
				report(inventory, check(ec));
			}
			if (cancelled) return;

			if (old == null ? el.variation_images.isEmpty() : EtsyListing.areVariationImagesSame(old, el)) {
				noChange(variation_images);
			} else {
				//the images are linked by their ids after the upload, the options by the value ids Etsy gave them
				EtsyListing uploaded = new EtsyListing(listing_id);
				// The inventory is read back into a fresh listing that holds only the id, so the
				// value ids are those the shop assigned.
				ec.getListingInventory(es, uploaded);
				Vector<EtsyVariationImageVerlinkung> links = new Vector<>();
				for (EtsyVariationImageVerlinkung eviv : el.variation_images) {
					// A link that already has a value id keeps it. Otherwise the first matching
					// property id and value text supplies the id at the same position: values [S,
					// M] with value_ids [11, 12] give 12 for M. If nothing matches, the id stays
					// -1.
					long value_id = eviv.value_id;
					for (EtsyProduct ep : uploaded.products) {
						for (EtsyPropertyValue epv : ep.property_values) {
							if (value_id == -1 && epv.property_id == eviv.property_id && epv.values.contains(eviv.value) && epv.value_ids.size() > 0) {
								value_id = epv.value_ids.get(epv.values.indexOf(eviv.value));
							}
						}
					}
					// The image is matched by its server id when the link has one, or else by its
					// local id; the linked id is taken from image_ids.
					for (EtsyImage ei : el.images) {
						if ((eviv.image_id != -1 && ei.image_id == eviv.image_id) || (eviv.image_id == -1 && eviv.local_image_id == ei.local_image_id)) {
							links.add(new EtsyVariationImageVerlinkung(eviv.property_id, value_id, eviv.value, image_ids.get(ei), -1));
						}
					}
				}
				// All links go out in a single request.
				ec.executeVariationImageUpdateRequest(es, listing_id, links);
				report(variation_images, check(ec));
			}
			if (cancelled) return;

			if (old == null ? el.translations.isEmpty() : EtsyListing.areTranslationsSame(old, el)) {
				noChange(translations);
			} else {
				errors = "";
				// A translation that old contains is updated and any other is created; then old
				// translations missing from el are deleted by language code.
				for (EtsyListingTranslation elt : el.translations) {
					if (old != null && old.translations.contains(elt)) {
						ec.updateListingTranslation(es, listing_id, elt);
					} else {
						ec.createListingTranslation(es, listing_id, elt);
					}
					errors += check(ec);
				}
				if (old != null) {
					for (EtsyListingTranslation elt : old.translations) {
						if (!el.translations.contains(elt)) {
							ec.deleteListingTranslation(es, listing_id, elt.language_code);
							errors += check(ec);
						}
					}
				}
				report(translations, errors);
			}
		}
	}
}
