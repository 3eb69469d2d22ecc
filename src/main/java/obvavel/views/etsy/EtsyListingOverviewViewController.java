/*
 * Shows one Etsy listing as a row in an overview list, filling its labels, tooltip, price, expiry
 * date and thumbnail from the listing in setData. Clicks on the checkbox or title are passed to
 * the owning MainFrameController together with the row index given to setData. setData must
 * therefore run before either click handler, because parent stays null until then.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import obvavel.data_types.MyDate;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.views.MainFrameController;

public class EtsyListingOverviewViewController implements Initializable {
    
    @FXML private Label title;
    @FXML private Label quantity;
    @FXML private Label price;
    @FXML private Label expires;
    @FXML private Label lb_digital;
    @FXML private ImageView thumbnail;
    @FXML private CheckBox checkbox;
    @FXML private BorderPane bp_title;
    
    public EtsyListing listing = null;
    MainFrameController parent;
    /**
     * Row position supplied by the parent; used as the title's node id and as the key sent back in
     * both click callbacks.
     */
    int index;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    public EtsyListing getEtsyListing() {
        return listing;
    }
    
    public void setData(MainFrameController p, EtsyListing l, int i) {
        // The digital marker is removed from the title pane only for physical listings, so other
        // listings keep showing it.
        if(l.isPhysical()) {
            bp_title.getChildren().remove(lb_digital);
        }
        parent = p;
        listing = l;
        index = i;
        
        // The index becomes the title's id as text, e.g. index 3 gives id "3".
        title.setId(""+index);
        Tooltip tooltip_title = new Tooltip(l.title);
        tooltip_title.setWrapText(true);
        tooltip_title.setPrefWidth(250);
        title.setTooltip(tooltip_title);
        
        title.setText(l.title);
        // Listings with variations put "starting from" on its own line above the price, since the
        // shown price is only the lowest option.
        if(l.has_variations)
            price.setText("starting from\n"+l.price+" "+l.currency_code);
        else
            price.setText(l.price+" "+l.currency_code);
        quantity.setText(""+l.quantity);
        
        // expires is treated as seconds and turned into milliseconds for MyDate; the 1000L literal
        // keeps the multiplication in long arithmetic.
        MyDate d = new MyDate(l.expires*1000L);
        expires.setText(d.toString());
        
        // Only the first image becomes the thumbnail; a listing without images leaves the
        // ImageView untouched.
        if(l.images.size()>0) {
            thumbnail.setImage(l.images.get(0).getImageIcon());
            thumbnail.setFitWidth(84);
        }
    }
    
    public void setSelected(boolean b) {
        checkbox.setSelected(b);
    }
    
    public boolean getSelected() {
        return checkbox.isSelected();
    }
    
    public void onCheckboxClicked() {
        parent.fireCheckBoxClicked(index, checkbox.isSelected());
    }
    
    public void onTitleClicked() {
        parent.fireOpenEditEtsyListingView(index);
    }
}
