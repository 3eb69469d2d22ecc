/*
 * Wraps one EtsyImage as a photo tile that reports its delete button, and in the small version a
 * preview icon, by firing RemoveOptionClickedEvent or PreviewOptionClickedEvent from the tile. The
 * constructor builds the draggable form, with a drag label stacked over the image and a delete
 * button below. makeNonDraggableSmallVersionWithPreviewIcon discards all children and rebuilds the
 * tile as a 70-pixel-wide image above a row holding the delete button, a spacer and the preview
 * icon.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import obvavel.data_types.etsy.EtsyImage;

import util.PreviewOptionClickedEvent;
import util.RemoveOptionClickedEvent;

public class Photo extends VBox {
    
    public EtsyImage etsy_image;
    Button delete_button;
    
    public void makeNonDraggableSmallVersionWithPreviewIcon() {
        
        this.getChildren().clear(); //don't display StackPane
        
        this.getStyleClass().add("photo_vbox");
        
        ImageView imv = new ImageView(etsy_image.getImageIcon());
        imv.getStyleClass().add("photo");
        imv.setFitWidth(70);
        imv.setPreserveRatio(true);
        imv.setSmooth(true);
        imv.setCache(true);
        this.getChildren().add(imv);
        
        HBox hb = new HBox();
        // Replaces the constructor's delete button, so a later removeDeleteButton removes this new
        // one.
        delete_button = new Button("X");
        this.delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle (ActionEvent e) {
                fireEvent(new RemoveOptionClickedEvent());
            }
        });

        hb.getChildren().add(delete_button);
        
        // The spacer takes all free width, pushing the preview icon to the right edge.
        Region r = new Region();
        HBox.setHgrow(r,Priority.ALWAYS);
        hb.getChildren().add(r);
        
        Label preview_button = new Label("");
        preview_button.getStyleClass().add("preview-icon");
        preview_button.setPrefWidth(25);
        preview_button.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle (MouseEvent e) {
                fireEvent(new PreviewOptionClickedEvent());
            }
        });
        hb.getChildren().add(preview_button);
        
        this.getChildren().add(hb);
    }
    
    
    public Photo(EtsyImage img) {
        super(3);
        
        etsy_image = img;
        
        ImageView imv = new ImageView(etsy_image.getImageIcon());
        
        //StackPane puts the drag & drop label on top of the ImageView
        StackPane stack = new StackPane();
        // Added first, the image lies under the drag_drop label, which covers it.
        stack.getChildren().add(imv);
        Label label = new Label("");
        label.getStyleClass().add("drag_drop");
        stack.getChildren().add(label);
        
        this.getChildren().add(stack);
        
        this.getStyleClass().add("photo_vbox");
        
        delete_button = new Button("X");
        this.delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override 
            public void handle (ActionEvent e) {
                fireEvent(new RemoveOptionClickedEvent());
            }
        });
        this.getChildren().add(delete_button);
    }
    
    /**
     * Removes the current delete button; the tile then has no way to fire the removal event.
     */
    public void removeDeleteButton() {
        this.getChildren().remove(delete_button);
    }
    
    public Image getImage() {
        return etsy_image.getImageIcon();
    }
    
    public EtsyImage getEtsyImage() {
        return etsy_image;
    }

}
