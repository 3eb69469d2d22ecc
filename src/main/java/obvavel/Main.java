package obvavel;

import java.io.File;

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

	@Override
	public void start(Stage stage) throws Exception {
		image_cache.mkdirs();
		etsy_connect.setEtsyConstants();

		FXMLLoader loader = new FXMLLoader(MainFrameController.class.getResource("MainFrame.fxml"));
		Parent root = loader.load();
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
