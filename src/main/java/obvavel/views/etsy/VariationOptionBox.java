/*
 * Builds a row for one variation property and its option value: two text fields with example
 * prompts, a separator and a red "X" button that removes the row from the VBox passed in. The
 * getters return trimmed text, and isEmpty reports a row with both fields blank.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class VariationOptionBox extends HBox {
    TextField tf_property = new TextField();
    TextField tf_value = new TextField();
    
    public VariationOptionBox(VBox parent) {
        super(10);
        tf_property.setPromptText("Ex: Clothing size");
        getChildren().add(tf_property);
        tf_value.setPromptText("Ex: M");
        getChildren().add(tf_value);
        getChildren().add(new Separator(Orientation.VERTICAL));
        Button delete_button = new Button("X");
        delete_button.getStyleClass().add("red_delete_button");
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Button b = (Button) e.getSource();
                // The button is a direct child of the row, so its parent is the row being removed.
                parent.getChildren().remove(b.getParent());
            }
        });
        getChildren().add(delete_button);        
    }
    
    public String getVariation() {
        return tf_property.getText().trim();
    }
    public String getOption() {
        return tf_value.getText().trim();
    }
    /**
     * The row is empty only when both trimmed fields are empty. For example, "  " and "" is empty,
     * but "Size" and "" is not.
     */
    public boolean isEmpty(){
        if (getVariation().equals("") && getOption().equals("")) {return true;}
        return false;
    }
}
