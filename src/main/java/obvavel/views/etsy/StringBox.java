/*
 * Builds a removable tag chip: a label with the given text, a vertical separator and an "X"
 * button. Clicking the button removes this box from the FlowPane passed in, and label keeps the
 * text for callers reading the tags.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

class StringBox extends HBox {
    public String label = "";
    public StringBox(String text, FlowPane fp, int spacing) {
        super(spacing);
        label = text;
        getStyleClass().add("tag_hbox");
        getChildren().add(new Label(label));
        Button delete_button = new Button("X");
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Button b = (Button) e.getSource();
                // The button is a direct child of this box, so its parent is the chip being
                // removed.
                fp.getChildren().remove(b.getParent());
            }
        });
        getChildren().add(new Separator(Orientation.VERTICAL));
        getChildren().add(delete_button);        
    }    
}
