/*
 * Builds a tile for one listing video, showing its thumbnail image when a thumbnail file is set
 * and otherwise its filename. The "X" button does not remove the tile; it fires a
 * RemoveOptionClickedEvent from this view so an ancestor's handler decides what to do.
 * removeDeleteButton drops the button.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import obvavel.data_types.etsy.EtsyListingVideo;

import util.RemoveOptionClickedEvent;

public class VideoView extends VBox {
    public EtsyListingVideo video;
    Button delete_button;
    
    public VideoView(EtsyListingVideo ev) {
        super(3);
        video = ev;
        // Without a thumbnail file, the filename label with the video style stands in for the
        // image.
        if (video.thumbnail_file == null) {
            Label label = new Label(video.filename);
            label.getStyleClass().add("video");
            getChildren().add(label);
        } else {
            ImageView thumbnail = new ImageView(video.getThumbnailImage());
            getChildren().add(thumbnail);            
        }
        getStyleClass().add("video_vbox");
        delete_button = new Button("X");        
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The event is fired on the VideoView itself rather than on the button, so
                // handlers receive this tile as the event target.
                VideoView.this.fireEvent(new RemoveOptionClickedEvent());
            }
        });
        getChildren().add(delete_button);        
    }
    
    public void removeDeleteButton() {
        getChildren().remove(delete_button);
    }
    
    public EtsyListingVideo getEtsyVideo() {
        return video;
    }
}
