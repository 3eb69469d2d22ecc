package obvavel;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.views.MainFrameController;
import stub.EtsyStubs;

/**
 * Starts the Etsy stand-ins in-process and the program against them (once per test run), and offers what the tests
 * need to drive its windows.
 */
public abstract class ProgramBase {
	protected static EtsyStubs stubs;
	protected static Stage program_stage;

	@BeforeAll
	static void startProgram() throws Exception {
		// The base is shared by every test class and @BeforeAll runs once per class, but
		// Platform.startup throws if called twice, so a set stubs field means everything is
		// already running.
		if (stubs != null) {
			return;
		}
		// Port 0 lets the stubs take any free port. Their address goes into the system property
		// before Main starts.
		stubs = EtsyStubs.start(0);
		System.setProperty("shopshaper.host", stubs.address());
		// Drops every shop saved under this node by earlier runs, so a run starts with no
		// connected shop.
		Preferences.userRoot().node("/shopster").removeNode();
		Platform.startup(() -> {});
		// Without this, closing the last window ends the FX runtime, and every later fx call would
		// hang until its timeout.
		Platform.setImplicitExit(false);
		program_stage = fx(() -> {
			Stage s = new Stage();
			new Main().start(s);
			return s;
		});
	}

	/** runs c on the FX thread and waits for it */
	protected static <T> T fx(Callable<T> c) throws Exception {
		// The 120-second cap makes a stuck FX call fail the test instead of blocking the run. An
		// exception thrown by c arrives wrapped in an ExecutionException.
		return fxLater(c).get(120, TimeUnit.SECONDS);
	}

	/** runs c on the FX thread; for calls that open a dialog and wait for it */
	protected static <T> FutureTask<T> fxLater(Callable<T> c) {
		// Returns at once, so the test thread can close a dialog that keeps c waiting. Call get
		// only after the dialog is closed.
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task;
	}

	/** the main window, as Main shows it: a new one is a restart of the window (saved shops come back) */
	protected static MainFrameController openMainWindow() throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(MainFrameController.class.getResource("MainFrame.fxml"));
			Parent root = loader.load();
			MainFrameController controller = loader.getController();
			Stage s = new Stage();
			controller.setStage(s);
			s.setScene(new Scene(root));
			s.show();
			return controller;
		});
	}

	/** what a user copies from Etsy's connect page for the shop after following the program's link */
	protected static String authorizationCode(String shop_name) throws Exception {
		String link = Main.etsy_connect.getAuthenticationLink();
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The shop name is taken literally, then the first code element after it. "." does not
		// cross line ends, so the name and its code must share a line.
		Matcher m = Pattern.compile(Pattern.quote(shop_name) + " \\(shop .*?<code[^>]*>([^<]+)</code>").matcher(page);
		// The whole page is the failure message.
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/** a connected shop of the stand-in, with "when was it made" filled behind the licence check */
	protected static EtsyShop connectShop(MainFrameController main_frame, String shop_name) throws Exception {
		String code = authorizationCode(shop_name);
		fillWhens();
		return fx(() -> main_frame.connectShop(code));
	}

	/** what an accepted licence answer hands out; the stand-in's licence server never does */
	protected static void fillWhens() {
		// Filled only while empty, so connecting several times in one run adds no duplicates. The
		// order matters: BatchEditTest expects "made_to_order" to be the first era.
		if (Main.etsy_connect.whens.isEmpty()) {
			Main.etsy_connect.whens.add(new EtsyWhen("made_to_order", "made to order"));
			Main.etsy_connect.whens.add(new EtsyWhen("2020_2025", "2020 - 2025"));
			Main.etsy_connect.whens.add(new EtsyWhen("2010_2019", "2010 - 2019"));
		}
	}

	/** picks the entry with that text as a user does: the box's action runs */
	protected static <T> void pick(ComboBox<T> cb, String text) {
		cb.applyCss();
		for (T item : cb.getItems()) {
			// Items are matched by their toString text, and the first match is taken.
			if (String.valueOf(item).equals(text)) {
				cb.getSelectionModel().select(item);
				return;
			}
		}
		throw new AssertionError(text + " is not in " + cb.getItems());
	}

	/** the dialog the program shows, once it is up */
	protected static DialogPane dialog() throws Exception {
		// Polls 200 times, 50 ms apart, which gives a dialog about 10 seconds to appear.
		for (int i = 0; i < 200; i++) {
			// The window list is read on the FX thread. With several dialogs up, the first one in
			// Window.getWindows is taken.
			DialogPane pane = fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
			if (pane != null) return pane;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog was shown");
	}

	/** waits for an open dialog, closes it with its default button and returns its text */
	protected static String closeDialog() throws Exception {
		DialogPane pane = dialog();
		return fx(() -> {
			for (ButtonType bt : pane.getButtonTypes()) {
				// A YES button counts as well, for dialogs whose affirmative button is not the
				// default one.
				if (bt.getButtonData().isDefaultButton() || bt.getButtonData() == ButtonBar.ButtonData.YES) {
					((Button) pane.lookupButton(bt)).fire();
					return pane.getContentText();
				}
			}
			// fail always throws; the return only gives the lambda its type.
			return fail("the dialog has no default button");
		});
	}

	/** the open window with that title */
	protected static Stage window(String title) throws Exception {
		// Does not wait, so the window must already be showing. Gives null when no showing stage
		// has that title.
		return fx(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
					return (Stage) w;
				}
			}
			return null;
		});
	}
}
