/*
 * Shows a grid of listing photos from which at most one can be picked as a variation image. Each
 * photo gets a MyDeselectableRadioButton in one ToggleGroup whose id is the photo's
 * local_image_id. The button is preselected when it matches the property value's
 * variation_image_id. Disabled placeholders pad the grid up to ETSY_PHOTO_LIMIT slots.
 */
package obvavel.views.etsy;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;

import util.MyDeselectableRadioButton;

public class EtsyVariationPhotoSelectionViewController implements Initializable{

	@FXML FlowPane flowpane_photos;

	ToggleGroup toggle_photos = new ToggleGroup();				    	
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
	}

	public void setData(Vector<EtsyImage> photos, EtsyTaxonomyPropertyValue etpv){

    	for (int i=0; i < photos.size(); i++){
    		MyDeselectableRadioButton rb = new MyDeselectableRadioButton();
    		
    		// getSelectedPhotoIndex parses this id back.
    		rb.setId(""+photos.get(i).local_image_id);
    		
			rb.setToggleGroup(toggle_photos);

			//preselection
			if(etpv.variation_image_id!=-1 
					&& etpv.variation_image_id==photos.get(i).local_image_id){
				rb.setSelected(true);
			}
			
			VBox vb = new VBox(3);
			vb.setAlignment(Pos.CENTER);
			vb.getChildren().add(new ImageView(photos.get(i).getImageIcon()));
			vb.getChildren().add(rb);
			
			flowpane_photos.getChildren().add(vb);
    		
    	}

    	// The icon path is resolved against the process's working directory.
    	String basePath = new File("").getAbsolutePath();
    	File f = new File (basePath + "/src/resources/empty_icon.png");
    	EtsyImage empty_image = new EtsyImage(f);
    	
    	//fill up the remaining slots with disabled placeholders
    	for(int i=flowpane_photos.getChildren().size(); i<EtsyConnect.ETSY_PHOTO_LIMIT; i++){
    		
			VBox vb = new VBox(3);
			vb.setAlignment(Pos.CENTER);
			vb.getChildren().add(new ImageView(empty_image.getImageIcon()));
			// Placeholders have no id and no toggle group, so they can never become the selection;
			// when the photos already fill the limit, this loop does not run.
			MyDeselectableRadioButton rb = new MyDeselectableRadioButton();
			rb.setDisable(true);
			vb.getChildren().add(rb);
			
			flowpane_photos.getChildren().add(vb);
			
    	}
    	

    	
    }
	
	/**
	 * Returns the selected photo's local_image_id, not its position in the grid, or -1 when
	 * nothing is selected.
	 */
	public long getSelectedPhotoIndex(){
		
		if(toggle_photos.getSelectedToggle()!=null){
			MyDeselectableRadioButton selected = (MyDeselectableRadioButton) toggle_photos.getSelectedToggle();
		    return Long.parseLong(selected.getId());
		}
		else
			return -1;
	}
	
}
