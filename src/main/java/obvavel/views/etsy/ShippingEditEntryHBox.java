/*
 * Builds one row of a bulk shipping editor for a single destination: a delete button that fires
 * RemoveOptionClickedEvent, the destination name, and a right-side VBox whose content is rebuilt
 * whenever the action box changes between add, edit and remove. Callers read the chosen action and
 * price mode through the is...Selected methods, which test fixed item indices, and read the
 * numbers through getters that return -1 when a value is unselected or does not parse.
 * getEtsyShippingDestination writes the add-mode costs and day range into the destination given to
 * the constructor and returns that same object.
 */
package obvavel.views.etsy;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import obvavel.data_types.etsy.EtsyShippingDestination;

import util.RemoveOptionClickedEvent;

class ShippingEditEntryHBox extends HBox {
    VBox right_side = new VBox(5);
    HBox delivery_hb = new HBox(5);
    /**
     * Items by index: 0 is add, 1 is edit, 2 is remove; isAddSelected, isEditSelected and
     * isRemoveSelected test these indices.
     */
    ComboBox cb_options = new ComboBox();
    /**
     * Items by index: 0 is blank, 1 is set, 2 is increase, 3 is reduce; the primary and secondary
     * is...Selected methods test these indices.
     */
    ComboBox cb_price_primary = new ComboBox();
    ComboBox cb_price_secondary = new ComboBox();
    
    ObservableList<Integer> deliverytime_from_list = FXCollections.observableArrayList(); 
    ObservableList<Integer> deliverytime_to_list = FXCollections.observableArrayList(); 
    ComboBox cb_from = new ComboBox();
    ComboBox cb_to = new ComboBox();
    
    TextField tf_primary_cost = new TextField();
    TextField tf_secondary_cost = new TextField();
    TextField tf_edit_price_primary = new TextField();
    TextField tf_edit_price_secondary = new TextField();
    
    EtsyShippingDestination destination;
    /**
     * Text of the label shown after each cost field.
     */
    String currency;
    String error_message;
    
    public ShippingEditEntryHBox(EtsyShippingDestination esd, String c){
        getStyleClass().add("shipping_entry_hbox");
        this.destination = esd;
        this.currency = c;
        for (int i = 1; i <= 45; i++) {
            deliverytime_from_list.add(i);
            deliverytime_to_list.add(i);
        }
        
        Button delete_button = new Button("X");
        delete_button.getStyleClass().add("shipping_entry_delete_button");
        delete_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The event is fired on the row itself, so handlers on the row or on its ancestors
                // decide what removal does.
                fireEvent(new RemoveOptionClickedEvent());
            }
        });
        getChildren().add(delete_button);   
        
        Label name = new Label(esd.name);
        name.setMinWidth(150);
        name.setMaxWidth(150);
        getChildren().add(name);

        ObservableList<String> entries = FXCollections.observableArrayList("add destination", "edit destination", "remove destination"); 
        cb_options.setPromptText("select an action");
        cb_options.getItems().addAll(entries);
        // Any change of action rebuilds the right side through onOptionChanged.
        cb_options.getSelectionModel().selectedItemProperty().addListener( (options, oldValue, newValue) -> onOptionChanged() );
        right_side.getChildren().add(cb_options);
           
        tf_primary_cost.setMinWidth(50); tf_primary_cost.setMaxWidth(50);
        tf_secondary_cost.setMinWidth(50); tf_secondary_cost.setMaxWidth(50);
        
        // The blank first entry keeps index 0 free, so the set, increase and reduce modes sit at 1
        // to 3.
        cb_price_primary.getItems().add("");
        cb_price_primary.getItems().add("Set price to");
        cb_price_primary.getItems().add("Increase price by");   
        cb_price_primary.getItems().add("Reduce price by");   
        tf_edit_price_primary.setMinWidth(50); tf_edit_price_primary.setMaxWidth(50);
        
        cb_price_secondary.getItems().add("");
        cb_price_secondary.getItems().add("Set price to");
        cb_price_secondary.getItems().add("Increase price by");   
        cb_price_secondary.getItems().add("Reduce price by");   
        tf_edit_price_secondary.setMinWidth(50); tf_edit_price_secondary.setMaxWidth(50);
        
        Label dt = new Label("Delivery time");
        dt.setMinWidth(100);
        delivery_hb.getChildren().add(dt);
        // Both day boxes start with 1 to 45; cb_to is narrowed once a "from" day is chosen.
        cb_from.getItems().setAll(deliverytime_from_list);
        cb_to.getItems().setAll(deliverytime_from_list);
        cb_from.setPromptText("select");
        cb_to.setPromptText("select"); 
        
        // The listener reacts to any change of the selected item, including a clearSelection, and
        // onCbFromActionPerfomed ignores the unselected case.
        cb_from.getSelectionModel().selectedItemProperty().addListener( (options, oldValue, newValue) -> onCbFromActionPerfomed() );

        delivery_hb.getChildren().add(cb_from);
        delivery_hb.getChildren().add(new Label(" - "));
        delivery_hb.getChildren().add(cb_to);
        delivery_hb.getChildren().add(new Label(" business days"));
        
        getChildren().add(right_side);
    }
      
    private void onCbFromActionPerfomed() {
        if(cb_from.getSelectionModel().getSelectedIndex() != -1) {
            
            int i = (int)cb_from.getSelectionModel().getSelectedItem();
            // The "to" days start at the chosen "from" day. For example, 10 gives subList(9, 45),
            // which is the days 10 to 45.
            cb_to.getItems().setAll(deliverytime_to_list.subList(i-1, deliverytime_to_list.size()));
        }
    }
    
    /**
     * With nothing chosen the index is -1, so all three action checks return false.
     */
    public boolean isAddSelected() {
        if(cb_options.getSelectionModel().getSelectedIndex() == 0) return true;
        else return false;
    }
    
    public boolean isEditSelected() {
        if(cb_options.getSelectionModel().getSelectedIndex() == 1) return true;
        else return false;
    }
    
    public boolean isRemoveSelected() {
        if(cb_options.getSelectionModel().getSelectedIndex() == 2) return true;
        else return false;
    }
    
    public boolean isPrimarySetSelected() {
        if(cb_price_primary.getSelectionModel().getSelectedIndex() == 1) return true;
        else return false;
    }
    
    public boolean isPrimaryIncreaseSelected() {
        if(cb_price_primary.getSelectionModel().getSelectedIndex() == 2) return true;
        else return false;
    }
    
    public boolean isPrimaryReduceSelected() {
        if(cb_price_primary.getSelectionModel().getSelectedIndex() == 3) return true;
        else return false;
    }
    
    public boolean isSecondarySetSelected() {
        if(cb_price_secondary.getSelectionModel().getSelectedIndex() == 1) return true;
        else return false;
    }
    
    public boolean isSecondaryIncreaseSelected() {
        if(cb_price_secondary.getSelectionModel().getSelectedIndex() == 2) return true;
        else return false;
    }
    
    public boolean isSecondaryReduceSelected() {
        if(cb_price_secondary.getSelectionModel().getSelectedIndex() == 3) return true;
        else return false;
    }

    private void onOptionChanged() {
        // Keeps only cb_options at index 0 and clears both day selections, so every switch of
        // action starts without days.
        right_side.getChildren().remove(1, right_side.getChildren().size());
        cb_from.getSelectionModel().clearSelection();
        cb_to.getSelectionModel().clearSelection();
        // The same text fields and day boxes are reused in each layout, so typed values carry over
        // when the action changes. Remove (index 2) adds nothing below the action box.
        if(cb_options.getSelectionModel().getSelectedIndex() == 0) { 
            
            HBox hbp = new HBox(5); 
            Label lp = new Label(" Cost for one item"); lp.setPrefWidth(170);
            hbp.getChildren().add(lp); 
            hbp.getChildren().add(tf_primary_cost); 
            hbp.getChildren().add(new Label(currency));
            right_side.getChildren().add(hbp);
            HBox hbs = new HBox(5); 
            Label ls = new Label(" Cost for additional item"); ls.setPrefWidth(170); 
            hbs.getChildren().add(ls); 
            hbs.getChildren().add(tf_secondary_cost); 
            hbs.getChildren().add(new Label(currency));
            right_side.getChildren().add(hbs);
            right_side.getChildren().add(delivery_hb);
        } else if(cb_options.getSelectionModel().getSelectedIndex() == 1) {
            
            HBox hbp = new HBox(5); 
            Label lp = new Label("Edit cost for one item:"); lp.setPrefWidth(170); 
            hbp.getChildren().add(lp); 
            hbp.getChildren().add(cb_price_primary); 
            hbp.getChildren().add(tf_edit_price_primary); 
            hbp.getChildren().add(new Label(currency));
            right_side.getChildren().add(hbp);
            
            HBox hbs = new HBox(5); 
            Label ls = new Label("Edit cost for additional items:"); ls.setPrefWidth(170); 
            hbs.getChildren().add(ls); 
            hbs.getChildren().add(cb_price_secondary); 
            hbs.getChildren().add(tf_edit_price_secondary); 
            hbs.getChildren().add(new Label(currency));
            right_side.getChildren().add(hbs);
            
            right_side.getChildren().add(delivery_hb);
            
        } else if(cb_options.getSelectionModel().getSelectedIndex() == 2) {

        }
    }
    
    /**
     * Changes and returns the destination passed to the constructor rather than a copy; values
     * that are unset or do not parse are stored as -1.
     */
    public EtsyShippingDestination getEtsyShippingDestination() {
        destination.setPrimaryCost(getPrimaryCost());
        destination.setSecondaryCost(getSecondaryCost());
        destination.min_delivery_days = getDeliveryTimeMin();
        destination.max_delivery_days = getDeliveryTimeMax();
        return destination;
    }
    
    public int getDeliveryTimeMin() {
        if(cb_from.getSelectionModel().getSelectedIndex() != -1) return (int)cb_from.getSelectionModel().getSelectedItem();
        else return -1;
    }
    
    public int getDeliveryTimeMax() {
        if(cb_to.getSelectionModel().getSelectedIndex() != -1) return (int)cb_to.getSelectionModel().getSelectedItem();
        else return -1;
    }
    
    /**
     * Surrounding spaces are trimmed before parsing; empty or non-numeric text gives -1.
     */
    public float getPrimaryCost() {
        try { return Float.parseFloat(tf_primary_cost.getText().trim()); }
        catch(Exception e) { return -1; }
    }
    
    public float getSecondaryCost() {
        try { return Float.parseFloat(tf_secondary_cost.getText().trim()); }
        catch(Exception e) { return -1; }
    }
    
    /**
     * Reads the edit-mode amount that goes with the price mode chosen in cb_price_primary; the
     * result is -1 when the text does not parse.
     */
    public float getEditCostPrimary() {
        try { return Float.parseFloat(tf_edit_price_primary.getText().trim()); }
        catch(Exception e) { return -1; }
    }
    
    public float getEditCostSecondary() {
        try { return Float.parseFloat(tf_edit_price_secondary.getText().trim()); }
        catch(Exception e) { return -1; }
    }
    
}
