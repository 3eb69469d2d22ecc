/*
 * Draws one variation option as a tag row of name, separator and delete button, and reports clicks
 * by firing RemoveOptionClickedEvent or PhotoClickedEvent from the box itself, leaving the
 * handling to listeners on it. The optional photo label and its separator are inserted at the
 * front, so removePhotoButton can drop the first two children.
 */
package obvavel.views.etsy;

import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;

import util.PhotoClickedEvent;
import util.RemoveOptionClickedEvent;

class OptionBox extends HBox {
    
    /**
     * The option shown; listeners read it to know which option to remove.
     */
    EtsyTaxonomyPropertyValue value;
    Button delete_button;
    Label photo_button;
    
    public OptionBox(int spacing, EtsyTaxonomyPropertyValue value) {
        super(spacing);
        this.getStyleClass().add("tag_hbox");
        this.value = value;
        
        this.getChildren().add(new Label(value.name));
        
        this.getChildren().add(new Separator(Orientation.VERTICAL));
        
        delete_button = new Button("X");
        delete_button.setId(value.name);
        delete_button.setOnAction(e->{
                            fireEvent(new RemoveOptionClickedEvent());
                        });
        this.getChildren().add(delete_button);
    }
    
    public void addPhotoButton() {
        //addPhotoButton should only be called if it's not already present
            
            photo_button = new Label("");
            photo_button.getStyleClass().add("photo-icon");
            photo_button.setPickOnBounds(true);
            photo_button.setOnMouseClicked(e->{
                                fireEvent(new PhotoClickedEvent());
                            }
            );

            this.getChildren().add(0,photo_button);
            this.getChildren().add(1,new Separator(Orientation.VERTICAL));
    }
    
    /**
     * Swaps the icon styling for a thumbnail; addPhotoButton must have run first, since
     * photo_button is null until then.
     */
    public void setPhotoButton(Image i) {
        photo_button.getStyleClass().clear();
        photo_button.setGraphic(new ImageView(i));
    }
    
    /**
     * Undoes setPhotoButton by dropping the thumbnail and restoring only the photo-icon style
     * class.
     */
    public void resetPhotoButton() {
        photo_button.setGraphic(null);
        photo_button.getStyleClass().clear();
        photo_button.getStyleClass().add("photo-icon");
    }
    
    public void removePhotoButton() {
        if (this.getChildren().contains(photo_button)) {
            this.getChildren().remove(0);
            this.getChildren().remove(0);
        }
    }
    
}
