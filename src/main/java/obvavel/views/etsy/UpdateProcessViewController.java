/*
 * Shows the per-section outcome of a listing update for nine sections: shipping, general,
 * attributes, images, video, inventory, variation images, files and translations, each with a
 * status label and a VBox for details. The set*NoChange methods write "no change" on a section
 * label. The add*Message methods delegate to addLabelMessage, which marks the section "done" or
 * "failed" and, on failure, appends a detail line. error_free and no_change summarize all calls
 * made so far; the set*NoChange methods leave both flags unchanged.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class UpdateProcessViewController implements Initializable {

    @FXML private VBox vb_process_view,
            vb_shipping,
            vb_general,
            vb_attributes,
            vb_images,
            vb_video,
            vb_inventory,
            vb_variationimages,
            vb_files,
            vb_translations;
    @FXML private Label lb_shipping,
            lb_general,
            lb_attributes,
            lb_images,
            lb_video,
            lb_inventory,
            lb_variationimages,
            lb_files,
            lb_translations;
    /**
     * This starts true, becomes false at the first failed message and is never set back here.
     */
    public boolean error_free = true;
    /**
     * Any add*Message call clears this, whether it reports success or failure; the set*NoChange
     * methods do not.
     */
    public boolean no_change = true;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }  
    
    /**
     * This is the root container that callers embed in their own layout.
     */
    public VBox getProcessView() {
        return vb_process_view;
    }
    
    public void setShippingNoChange() {
        lb_shipping.setText("no change");
    }
    
    public void setGeneralNoChange() {
        lb_general.setText("no change");
    }
    
    public void setAttributesNoChange() {
        lb_attributes.setText("no change");
    }
    
    public void setImagesNoChange() {
        lb_images.setText("no change");
    }
    
    public void setVideoNoChange() {
        lb_video.setText("no change");
    }
    
    public void setFilesNoChange() {
        lb_files.setText("no change");
    }
    
    public void setInventoryNoChange() {
        lb_inventory.setText("no change");
    }
    
    public void setVariationimagesNoChange() {
        lb_variationimages.setText("no change");
    }
    
    public void setTranslationsNoChange() {
        lb_translations.setText("no change");
    }
    
    public void addShippingMessage(boolean no_error, String s) {
        addLabelMessage(lb_shipping, vb_shipping, no_error, s);
    }
    
    public void addGeneralMessage(boolean no_error, String s) {
        addLabelMessage(lb_general, vb_general, no_error, s);
    }
    
    public void addAttributesMessage(boolean no_error, String s) {
        addLabelMessage(lb_attributes, vb_attributes, no_error, s);
    }
    
    public void addImagesMessage(boolean no_error, String s) {
        addLabelMessage(lb_images, vb_images, no_error, s);
    }
    
    public void addVideoMessage(boolean no_error, String s) {
        addLabelMessage(lb_video, vb_video, no_error, s);
    }
    
    public void addInventoryMessage(boolean no_error, String s) {
        addLabelMessage(lb_inventory, vb_inventory, no_error, s);
    }
    
    public void addVariationimagesMessage(boolean no_error, String s) {
        addLabelMessage(lb_variationimages, vb_variationimages, no_error, s);
    }
    
    public void addFilesMessage(boolean no_error, String s) {
        addLabelMessage(lb_files, vb_files, no_error, s);
    }
    
    public void addTranslationsMessage(boolean no_error, String s) {
        addLabelMessage(lb_translations, vb_translations, no_error, s);
    } 
    
    /**
     * For example, addImagesMessage(false, "timeout") sets lb_images to "failed" with the
     * error_note style and adds a wrapped " > timeout" note under vb_images. A success only
     * restyles the label and sets its text to "done".
     */
    private void addLabelMessage(Label l, VBox parent, boolean no_error, String s) {
        if (!no_error) {
            l.getStyleClass().add("error_note");
            l.setText("failed");
            Label ll = new Label(" > " + s);
            ll.setWrapText(true);
            ll.getStyleClass().add("note");
            parent.getChildren().add(ll);
            error_free = false;
        } else {
            l.getStyleClass().add("success_note");
            l.setText("done");
        }
        no_change = false;
    }
    
}
