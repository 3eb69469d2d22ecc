/*
 * Shows the progress of pushing a listing update. initialize loads an UpdateProcessView into the
 * scroll pane, and nearly every other method forwards a per-section status to that view's
 * controller, either "no change" or a message flagged as success or error. The caller wires up the
 * cancel button and progress bar through the getters, and exception text is stacked as wrapping
 * labels in the error box. All forwarding methods need initialize to have loaded the process view
 * first.
 */
package obvavel.views.etsy;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public class EtsyListingUpdateViewController implements Initializable {
    
    @FXML Button btn_cancel;
    @FXML ProgressBar progressbar;
    @FXML VBox vb_error;
    @FXML ScrollPane mainScrollPane;
    
    /**
     * Set only when the FXML load in initialize succeeds; every set...NoChange and add...Message
     * call goes through it.
     */
    UpdateProcessViewController process_view = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingUpdateViewController.class.getResource("UpdateProcessView.fxml"));
            VBox upv = fxmlLoader.load();
            // The loaded view becomes the scroll pane's content, so long message lists scroll
            // there rather than growing the window.
            mainScrollPane.setContent(upv);
            process_view = fxmlLoader.getController();
        } catch(IOException ex) {System.out.println("Exception in EtsyListingUpdateViewController:initialize "+ex);}
    }
    
    /**
     * The button is exposed without a handler, so the code running the update decides what
     * cancelling does.
     */
    public Button getCancelButton() {
        return btn_cancel;
    }
    
    public ProgressBar getProgressBar() {
        return progressbar;
    }
    
    public void setShippingNoChange() {
        process_view.setShippingNoChange();
    }
    
    public void setGeneralNoChange() {
        process_view.setGeneralNoChange();
    }
    
    public void setAttributesNoChange() {
        process_view.setAttributesNoChange();
    }
    
    public void setImagesNoChange() {
        process_view.setImagesNoChange();
    }
    
    /**
     * The naming differs here: this class says Videos, while the process view's method says Video.
     */
    public void setVideosNoChange() {
        process_view.setVideoNoChange();
    }
    
    public void setFilesNoChange() {
        process_view.setFilesNoChange();
    }
    
    public void setInventoryNoChange() {
        process_view.setInventoryNoChange();
    }
    
    public void setVariationimagesNoChange() {
        process_view.setVariationimagesNoChange();
    }
    
    public void setTranslationsNoChange() {
        process_view.setTranslationsNoChange();
    }
    
    /**
     * no_error selects whether the process view treats the text as a success or an error line; the
     * other add methods pass it through the same way for their own sections.
     */
    public void addShippingMessage(boolean no_error, String s) {
        process_view.addShippingMessage(no_error, s);
    }
    
    public void addGeneralMessage(boolean no_error, String s) {
        process_view.addGeneralMessage(no_error, s);
    }
    
    public void addAttributesMessage(boolean no_error, String s) {
        process_view.addAttributesMessage(no_error, s);
    }
    
    public void addImagesMessage(boolean no_error, String s) {
        process_view.addImagesMessage(no_error, s);
    }
    
    public void addVideosMessage(boolean no_error, String s) {
        process_view.addVideoMessage(no_error, s);
    }
    
    public void addInventoryMessage(boolean no_error, String s) {
        process_view.addInventoryMessage(no_error, s);
    }
    
    public void addVariationimagesMessage(boolean no_error, String s) {
        process_view.addVariationimagesMessage(no_error, s);
    }
    
    public void addFilesMessage(boolean no_error, String s) {
        process_view.addFilesMessage(no_error, s);
    }
    
    public void addTranslationsMessage(boolean no_error, String s) {
        process_view.addTranslationsMessage(no_error, s);
    }
    
    /**
     * Exception text bypasses the process view and is appended as a wrapping label in the error
     * box, one label per call, in call order.
     */
    public void addExceptionMessage(String s) {
        Label l = new Label(s);
        l.setWrapText(true);
        vb_error.getChildren().add(l);
    }
}
