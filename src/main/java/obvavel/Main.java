/*
 * Starts the JavaFX program. The static block runs first and sends standard output both to the
 * console and to the log file. start() then creates the image cache folder, has the shared
 * EtsyConnect load its constants, builds the main window from MainFrame.fxml and passes the stage
 * to its controller before showing it.
 */
package obvavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import obvavel.connect.EtsyConnect;
import obvavel.views.MainFrameController;

public class Main extends Application {
	public static EtsyConnect etsy_connect = new EtsyConnect();
	//EtsyConnect caches thumbnails, images and videos here
	public static File image_cache = new File("image_cache");
	public static File log_file = new File("shopshaper.log");

	//what the program prints goes to the console and to the log file
	static {
		try {
			PrintStream console = System.out;
			// Opening the stream empties the log file on each run, since it is not opened for
			// appending; autoflush keeps the file current.
			PrintStream log = new PrintStream(new FileOutputStream(log_file), true);
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					console.write(b);
					log.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					console.write(b, off, len);
					log.write(b, off, len);
				}
			}, true));
		} catch (IOException ex) {
			System.out.println("Exception in Main: the log file can't be written: " + ex);
		}
	}

	@Override
	public void start(Stage stage) throws Exception {
		image_cache.mkdirs();
		etsy_connect.setEtsyConstants();

		FXMLLoader loader = new FXMLLoader(MainFrameController.class.getResource("MainFrame.fxml"));
		Parent root = loader.load();
		// The controller exists only after load() has run, so setStage must come after it.
		MainFrameController controller = loader.getController();
		controller.setStage(stage);

		stage.setTitle("ShopShaper");
		stage.setScene(new Scene(root));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
