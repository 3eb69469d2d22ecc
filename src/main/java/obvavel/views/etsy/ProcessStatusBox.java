/*
 * Shows one listing's progress as a row: the first listing image as a 50-pixel-high thumbnail when
 * there are images, a growing spacer, and a right-aligned status label that starts as "...".
 */
package obvavel.views.etsy;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import obvavel.data_types.etsy.EtsyListing;

public class ProcessStatusBox extends HBox {

    Label status;
    
    public ProcessStatusBox(EtsyListing el) {

        super(5);

        this.setPrefWidth(230);
        HBox.setHgrow(this, Priority.ALWAYS);
        
        if (el.images.size() > 0) {
            Image img = el.images.firstElement().getImageIcon();
            ImageView view = new ImageView(img);
            view.setFitHeight(50);
            view.setPreserveRatio(true);
            Label label = new Label();
            label.setGraphic(view);
            HBox.setHgrow(label, Priority.NEVER);
            this.getChildren().add(label);
        }
        Region r = new Region();
        HBox.setHgrow(r,Priority.ALWAYS);
        this.getChildren().add(r);
        
        status = new Label("...");
        status.setMinHeight(50);
        status.setAlignment(Pos.CENTER_RIGHT);
        this.getChildren().add(status);
       
    }
    
    /**
     * Colors the known states "failed" red, "done" green and "partly done" orange; any other text
     * keeps the previous color, so text set after "failed" still shows red.
     */
    public void setStatus(String s) {
        
        status.setText(s);
        
        if (s.equals("failed")) {
            status.setStyle("-fx-text-fill: red");
        } else if (s.equals("done")) {
            status.setStyle("-fx-text-fill: green");
        } else if (s.equals("partly done")) {
            status.setStyle("-fx-text-fill: orange");
        }
        
    }
    
}
