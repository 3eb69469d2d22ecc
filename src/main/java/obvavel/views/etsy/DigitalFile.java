/*
 * Builds one row for a digital file: a delete button, a vertical separator, an empty styled label
 * used as a drag handle, and the file name. Pressing the button fires a RemoveOptionClickedEvent
 * from the row itself, so a handler on any parent node can find out which row to remove. The
 * wrapped EtsyListingFile stays available for the code that owns the rows.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;

import obvavel.data_types.etsy.EtsyListingFile;

import util.RemoveOptionClickedEvent;

public class DigitalFile extends HBox 
{
	private EtsyListingFile etsy_listing_file;
	private Label drag_label;

    public DigitalFile(int index, EtsyListingFile file)
    {
    	// 5 is the spacing between the child nodes.
    	super(5);
        this.etsy_listing_file = file;
        getStyleClass().add("file_hbox");
        
        Button delete_button = new Button("X");
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e)
            {
            	// fireEvent is the HBox's own method, so the event targets this row and bubbles up
            	// through its parents.
            	fireEvent(new RemoveOptionClickedEvent());
            }
        });	
        getChildren().add(delete_button);
        
        getChildren().add(new Separator(Orientation.VERTICAL));

        drag_label = new Label("");
        drag_label.getStyleClass().add("drag_drop_label");
        getChildren().add(drag_label);
        
        getChildren().add(new Label(etsy_listing_file.filename));
    }
    
    public void removeDragDropLabel()
    {
    	// drag_label is always created in the constructor, so this removes the handle from the
    	// row.
    	if (drag_label != null)
    		getChildren().remove(drag_label);
    }
    
    public EtsyListingFile getEtsyListingFile()
    {
    	return etsy_listing_file;
    }
}
