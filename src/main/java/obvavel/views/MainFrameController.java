package obvavel.views;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class MainFrameController implements Initializable {

	@FXML BorderPane main_content_panel;

	Stage stage;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

	}

	public void setStage(Stage s) {
		stage = s;
	}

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

	public void fireCheckBoxClicked(int index, boolean selected) {

	}

	public void fireOpenEditEtsyListingView(int index) {

	}
}
