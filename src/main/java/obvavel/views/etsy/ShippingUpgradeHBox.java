/*
 * Builds one row of a shipping profile for a single destination: a delete button, the destination
 * name, and primary and secondary cost fields, each followed by a currency label. When a cost
 * field loses focus, its text is parsed and written into the EtsyShippingDestination. Bad input
 * gets a red border, and empty input is ignored. The delete button fires a
 * RemoveOptionClickedEvent from the row, so an ancestor handler can remove it. The getters parse
 * the field text again and return -1 when it is not a number.
 */
package obvavel.views.etsy;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import obvavel.data_types.etsy.EtsyShippingDestination;

import util.RemoveOptionClickedEvent;

class ShippingUpgradeHBox extends HBox{
    EtsyShippingDestination destination;

    TextField tf_primary_cost = new TextField();
    TextField tf_secondary_cost = new TextField();
    ComboBox carrier_mail_class = new ComboBox();

    public ShippingUpgradeHBox (EtsyShippingDestination esd,String currency){

        // Commits only when focus leaves the field (newV false), not on every keystroke.
        tf_primary_cost.focusedProperty().addListener((ov,oldV,newV)->{
            if (!newV) setPrimaryCost(tf_primary_cost.getText());
        });
        tf_secondary_cost.focusedProperty().addListener((ov,oldV,newV)->{
            if (!newV) setSecondaryCost(tf_secondary_cost.getText());
        });

        destination = esd;
        getStyleClass().add("shipping_entry_hbox");


        Button delete_button = new Button("X");
        //Adding action to button
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                fireEvent(new RemoveOptionClickedEvent());
            }
        });
        getChildren().add(delete_button);

        String destination_name ;
        // A destination is shown by its country name when it is a country, otherwise by its region
        // name.
        if (esd.isCountry()) destination_name=esd.destination_country.name;
        else destination_name=esd.destination_region.name;
        Label name = new Label(destination_name);
        // Fixed widths keep the columns lined up across rows.
        name.setMinWidth(200);name.setMaxWidth(200);

        getChildren().add(name);

        Label currency_label = new Label(currency);

        HBox p_cost = new HBox(3);
        p_cost.setMinWidth(150);p_cost.setMaxWidth(150);
        p_cost.setAlignment(Pos.CENTER);
        tf_primary_cost.setMinWidth(75);tf_primary_cost.setMaxWidth(75);
        tf_primary_cost.setText(""+esd.getPrimaryCost());

        p_cost.getChildren().add(tf_primary_cost);
        p_cost.getChildren().add(currency_label);
        getChildren().add(p_cost);

        Label currency_label2 = new Label(currency);

        HBox s_cost = new HBox(3);
        s_cost.setMinWidth(150);s_cost.setMaxWidth(150);
        s_cost.setAlignment(Pos.CENTER);
        tf_secondary_cost.setMinWidth(75);tf_secondary_cost.setMaxWidth(75);
        tf_secondary_cost.setText(""+esd.getSecondaryCost());
        s_cost.getChildren().add(tf_secondary_cost);
        s_cost.getChildren().add(currency_label2);
        getChildren().add(s_cost);
    }
    public void setPrimaryCost(String s){
        // The error border is reset before each attempt, so a later valid entry clears it.
        tf_primary_cost.setStyle("");
        // Blank or whitespace-only input leaves the destination unchanged and the field unstyled.
        if (!s.trim().equals("")) {
            try {
                destination.setPrimaryCost(Float.parseFloat(s.trim()));
                // Redisplays the value as the destination stores it, so the field shows what was
                // actually kept.
                tf_primary_cost.setText(""+destination.getPrimaryCost());
            }
            catch (Exception e){
                tf_primary_cost.setStyle("-fx-border-color: red;");
            }
        }
    }
    public void setSecondaryCost(String s){
        // Same commit rules as setPrimaryCost, applied to the secondary cost.
        tf_secondary_cost.setStyle("");
        if (!s.trim().equals("")) {
            try {
                destination.setSecondaryCost(Float.parseFloat(s.trim()));
                tf_secondary_cost.setText(""+destination.getSecondaryCost());
            }
            catch (Exception e){
                tf_secondary_cost.setStyle("-fx-border-color: red;");
            }
        }
    }
    /**
     * Reads the field, not the destination, so uncommitted text counts. Empty or non-numeric text
     * gives -1.
     */
    public float getPrimaryCost(){
        try{
            return Float.parseFloat(tf_primary_cost.getText().trim());
        }catch(Exception e){}
        return -1;
    }
    public float getSecondaryCost(){
        try{
            return Float.parseFloat(tf_secondary_cost.getText().trim());
        }catch(Exception e){}
        return -1;
    }

    /**
     * Returns the same destination object that the cost setters modify.
     */
    public EtsyShippingDestination getEtsyShippingDestination(){
        return destination;
    }
    public boolean isCountry(){
        return destination.isCountry();
    }
}
