/*
 * Controls one shipping destination row in a JavaFX form. setData fills the cost fields, the
 * delivery-day boxes and the carrier and mail-class boxes from an EtsyShippingDestination and from
 * the carriers cached in Main.etsy_connect for the origin country. The combo handlers and the cost
 * listeners call isChanged, which rebuilds a destination from the view with
 * getShippingDestinationFromView and compares it with the original; once they differ, the parent
 * ShippingViewController is notified. The carrier list ends with an "Other" entry, which switches
 * the row from choosing a mail class to choosing delivery days by hand, and
 * checkShippingDestinationData checks whichever of the two is active.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import obvavel.Main;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingCarrierMailClass;
import obvavel.data_types.etsy.EtsyShippingDestination;

public class ShippingDestinationController implements Initializable {
    @FXML private Label label_destination;
    @FXML private ComboBox cb_mail_classes;
    @FXML private ComboBox cb_carriers;
    @FXML private ComboBox cb_from;
    @FXML private ComboBox cb_to;
    @FXML private HBox hb_mail_class;
    @FXML private HBox hb_delivery_time;
    @FXML private TextField tf_primary_cost;
    @FXML private TextField tf_secondary_cost;
    
    /**
     * Destination passed to setData. getShippingDestinationFromView copies its id, country, region
     * and name, and isChanged compares against it, so setData must run before any handler fires.
     */
    EtsyShippingDestination original_destination = null;
    ShippingViewController parent = null;
    String origin_country_code = "";
    
    /**
     * Both lists hold the days 1 to 45; the "to" list is the source that cb_to is narrowed from
     * once a "from" day is picked.
     */
    ObservableList<Integer> deliverytime_from_list = FXCollections.observableArrayList(); 
    ObservableList<Integer> deliverytime_to_list = FXCollections.observableArrayList(); 
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        for (int i = 1; i <= 45; i++) {
            deliverytime_from_list.add(i);
            deliverytime_to_list.add(i);
        }
        cb_from.getItems().setAll(deliverytime_from_list);
        cb_to.getItems().setAll(deliverytime_from_list);
    }
    
    public void setData(ShippingViewController parent, String origin_country_code, EtsyShippingDestination destination) {
        this.parent = parent;
        this.original_destination = destination;
        this.origin_country_code = origin_country_code;
        label_destination.setText(destination.name);
        tf_primary_cost.setText(destination.getPrimaryCost()+"");
        tf_secondary_cost.setText(destination.getSecondaryCost()+"");
        
        if(destination.min_delivery_days >= 1) cb_from.getSelectionModel().select(Integer.valueOf(destination.min_delivery_days));
        if(destination.max_delivery_days >= 1) cb_to.getSelectionModel().select(Integer.valueOf(destination.max_delivery_days));
        
        // Carriers known for the origin country come first, and "Other" is appended in every case,
        // so "Other" is always the last index; updateShippingCarrierInfo and
        // checkShippingDestinationData depend on that position.
        if(Main.etsy_connect.carriers_map.containsKey(origin_country_code)) cb_carriers.getItems().setAll(Main.etsy_connect.carriers_map.get(origin_country_code));
        cb_carriers.getItems().add(new EtsyShippingCarrier("Other"));
        // The lookup depends on EtsyShippingCarrier.equals matching a carrier built from the
        // stored id alone. With no match (-1), the row falls back to "Other".
        int i = cb_carriers.getItems().indexOf(new EtsyShippingCarrier(destination.shipping_carrier_id));
        if(i != -1) {
            cb_carriers.getSelectionModel().select(i);
            
            EtsyShippingCarrier esc = (EtsyShippingCarrier)cb_carriers.getSelectionModel().getSelectedItem();
            // The stored mail class is searched in the carrier's domestic classes first, then its
            // international ones, and the list that holds it becomes the choices. If neither list
            // holds it, the mail-class box stays empty.
            if(!destination.mail_class.equals("")) {
                EtsyShippingCarrierMailClass escmc = new EtsyShippingCarrierMailClass(destination.mail_class);
                if(esc.domestic_classes.contains(escmc)) { cb_mail_classes.getItems().setAll(esc.domestic_classes); cb_mail_classes.getSelectionModel().select(escmc);}
                else if(esc.international_classes.contains(escmc)) { cb_mail_classes.getItems().setAll(esc.international_classes); cb_mail_classes.getSelectionModel().select(escmc);}
            }
            // A known carrier enables the mail-class row and disables the delivery-time row; the
            // else branch does the reverse.
            hb_mail_class.setDisable(false);
            hb_delivery_time.setDisable(true);
        } else {
            cb_carriers.getSelectionModel().selectLast();
            hb_mail_class.setDisable(true);
            hb_delivery_time.setDisable(false);
        }
        
        // The listeners are added only after the fields are filled, so the setText calls above do
        // not notify the parent.
        tf_primary_cost.textProperty().addListener(new ChangeListener<String>() { //notifies the parent when the cost edit changes the destination
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_primary_cost.getStyleClass().removeAll("textfield_error");
                if(!oldValue.equals(newValue) && isChanged()) parent.triggerCustomShippingProfileAfterChanges();
            }
        });
        tf_secondary_cost.textProperty().addListener(new ChangeListener<String>() { //notifies the parent when the cost edit changes the destination
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_secondary_cost.getStyleClass().removeAll("textfield_error");
                if(!oldValue.equals(newValue) && isChanged()) parent.triggerCustomShippingProfileAfterChanges();
            }
        });
    }
    
    /**
     * The flag latches: once a difference has been seen it stays true, even if the user restores
     * the original values, so every later edit notifies the parent again.
     */
    boolean changed = false;
    public boolean isChanged() {
        EtsyShippingDestination current = getShippingDestinationFromView();
        if(!changed && !current.isSameAs(original_destination)) changed = true;
        return changed;
    }
    
    public void updateShippingCarrierInfo(String origin_country_code) {
        this.origin_country_code = origin_country_code;
        Vector<EtsyShippingCarrier> carriers = Main.etsy_connect.carriers_map.get(origin_country_code);
        
        int old_carriers_size = cb_carriers.getItems().size();
        // remove(0, size - 1) drops every item before the last one. For example, 3 carriers plus
        // "Other" makes remove(0, 3), which leaves only "Other".
        cb_carriers.getItems().remove(0, old_carriers_size - 1); //keeps only the trailing "Other" carrier
        cb_mail_classes.getItems().clear();
        cb_mail_classes.getSelectionModel().clearSelection();
        if(carriers != null && carriers.size() > 0) {
            // New carriers go in at index 0, ahead of the kept "Other" entry.
            cb_carriers.getItems().addAll(0, carriers);
        } 
        
        // With no carriers for this origin, "Other" is selected and the mail-class row is
        // disabled.
        if(cb_carriers.getItems().size() == 1) { //if only the "other" item remains selecting an other will lead to not sending an mail class
            cb_carriers.getSelectionModel().selectLast();
            hb_mail_class.setDisable(true);
        }
    }
    
    /**
     * Builds a new object: the identity fields come from the original, and the remaining fields
     * come from the controls. A box with nothing selected leaves that field at its
     * EtsyShippingDestination default.
     */
    public EtsyShippingDestination getShippingDestinationFromView() {
        EtsyShippingDestination d = new EtsyShippingDestination();
        d.destination_id = original_destination.destination_id;
        d.destination_country = original_destination.destination_country;
        d.destination_region = original_destination.destination_region;
        d.name = original_destination.name;
    
        if(cb_from.getSelectionModel().getSelectedIndex() != -1) d.min_delivery_days = (int)cb_from.getSelectionModel().getSelectedItem();
        if(cb_to.getSelectionModel().getSelectedIndex() != -1) d.max_delivery_days = (int)cb_to.getSelectionModel().getSelectedItem();
        if(cb_carriers.getSelectionModel().getSelectedIndex() != -1) {
            EtsyShippingCarrier esc = (EtsyShippingCarrier)cb_carriers.getSelectionModel().getSelectedItem();
            d.shipping_carrier_id = esc.id;
        }
        if(cb_mail_classes.getSelectionModel().getSelectedIndex() != -1) {
            EtsyShippingCarrierMailClass escmc = (EtsyShippingCarrierMailClass)cb_mail_classes.getSelectionModel().getSelectedItem();
            d.mail_class = escmc.key;
        }
        // Both costs share one try block. If the primary text does not parse, neither cost is set;
        // if only the secondary fails, the primary is already set.
        try {
            d.setPrimaryCost(Float.valueOf(tf_primary_cost.getText()));
            d.setSecondaryCost(Float.valueOf(tf_secondary_cost.getText()));
        } catch(Exception e) { }
        
        return d;
    }
    
    /**
     * Adds or removes error style classes on each input and returns false if any required value is
     * missing or invalid.
     */
    public boolean checkShippingDestinationData() {
        boolean flag = true;
        int size = cb_carriers.getItems().size();
        if(cb_carriers.getSelectionModel().getSelectedIndex() == -1) cb_carriers.getStyleClass().add("combobox_error");
        // Indices below size - 1 are real carriers and need a mail class; the last index is
        // "Other" and needs both day boxes. With 3 items, indices 0 and 1 take the first branch
        // and index 2 takes the second. With only "Other" left (size 1), index 0 equals size - 1
        // and goes to the second branch.
        if(size > 1 && cb_carriers.getSelectionModel().getSelectedIndex() < size - 1) { //size > 1 to check if only the carrier "other" is possible, size-1 to check if an "other" carrier is selected
            if(cb_mail_classes.getSelectionModel().getSelectedIndex() != -1) cb_mail_classes.getStyleClass().remove("combobox_error");
            else { cb_mail_classes.getStyleClass().add("combobox_error"); flag = false; }
        } else if(cb_carriers.getSelectionModel().getSelectedIndex() == size - 1) {
            if(cb_from.getSelectionModel().getSelectedIndex() != -1) cb_from.getStyleClass().remove("combobox_error");
            else { cb_from.getStyleClass().add("combobox_error"); flag = false; }
            if(cb_to.getSelectionModel().getSelectedIndex() != -1) cb_to.getStyleClass().remove("combobox_error");
            else { cb_to.getStyleClass().add("combobox_error"); flag = false; }
        }
        // A cost that does not parse is marked and stays at -1.
        float pc = -1; try { pc = Float.valueOf(tf_primary_cost.getText()); tf_primary_cost.getStyleClass().remove("textfield_error"); } catch(Exception e) { tf_primary_cost.getStyleClass().add("textfield_error"); flag = false; }
        float sc = -1; try { sc = Float.valueOf(tf_secondary_cost.getText()); tf_secondary_cost.getStyleClass().remove("textfield_error"); } catch(Exception e) { tf_secondary_cost.getStyleClass().add("textfield_error"); flag = false; }
        
        // The cost for one item may not be below the cost for an additional item: 5 and 8 fails
        // with both fields marked, while 8 and 5 passes.
        if(pc < sc) {
            tf_primary_cost.getStyleClass().add("textfield_error");
            tf_secondary_cost.getStyleClass().add("textfield_error");
            flag = false;
        } else if(pc != -1 && sc != -1) { //a cost that is no number keeps its mark
            tf_primary_cost.getStyleClass().remove("textfield_error");
            tf_secondary_cost.getStyleClass().remove("textfield_error");
        }
        return flag;
    }
    
    @FXML
    private void onCbMailClassActionPerfomed(ActionEvent event) {
        if(isChanged()) parent.triggerCustomShippingProfileAfterChanges();
        cb_mail_classes.getStyleClass().remove("combobox_error");
    }
    
    @FXML
    private void onCbCarriersActionPerfomed(ActionEvent event) {
        // The parent is notified first, then the row is switched to match the new carrier.
        if(isChanged()) parent.triggerCustomShippingProfileAfterChanges();
        if(cb_carriers.getSelectionModel().getSelectedIndex() >= 0) {
            cb_carriers.getStyleClass().remove("combobox_error");
            cb_mail_classes.getStyleClass().remove("combobox_error");
            EtsyShippingCarrier esc = (EtsyShippingCarrier)cb_carriers.getSelectionModel().getSelectedItem();
            if(esc.name.equals("Other")) {
                cb_mail_classes.getItems().clear();
                hb_mail_class.setDisable(true);
                hb_delivery_time.setDisable(false);
            } else {
                // Domestic classes are offered only when the destination is a country equal to the
                // origin country; regions and other countries get the international classes.
                if(original_destination.isCountry() && original_destination.destination_country.code.equals(origin_country_code)) cb_mail_classes.getItems().setAll(esc.domestic_classes);
                else cb_mail_classes.getItems().setAll(esc.international_classes);
                hb_mail_class.setDisable(false);
                hb_delivery_time.setDisable(true);
                
                // Picking a real carrier clears both day selections, so
                // getShippingDestinationFromView then leaves the day fields at their defaults.
                cb_from.getSelectionModel().clearSelection();
                cb_to.getSelectionModel().clearSelection();
                cb_from.getStyleClass().remove("combobox_error");
                cb_to.getStyleClass().remove("combobox_error");
            }
        }
    }
    
    /**
     * Prints the destination built from the view, and only when checkShippingDestinationData
     * passes.
     */
    public void printInfo() {
        if(checkShippingDestinationData()) {
            EtsyShippingDestination d = getShippingDestinationFromView();
            System.out.println("destination");
            System.out.println("  "+d.name+" from "+origin_country_code);
            if(d.destination_country != null) System.out.println("to country"+d.destination_country.code);
            if(d.destination_region != null) System.out.println("to region"+d.destination_region.code);
            System.out.println("  "+d.min_delivery_days+" - "+d.max_delivery_days);
            System.out.println("  "+d.shipping_carrier_id+":"+d.mail_class);
            System.out.println("  "+d.getPrimaryCost()+" and "+d.getSecondaryCost());
        }
    }
    
    @FXML
    private void onCbFromActionPerfomed(ActionEvent event) {
        if(isChanged()) parent.triggerCustomShippingProfileAfterChanges();
        if(cb_from.getSelectionModel().getSelectedIndex() != -1) {
            cb_from.getStyleClass().remove("combobox_error");
            int i = (int)cb_from.getSelectionModel().getSelectedItem();
            // cb_to is narrowed to days from the chosen "from" day upward, so the maximum cannot
            // fall below the minimum. For example, "from" 5 gives subList(4, 45), which is the
            // days 5 to 45.
            cb_to.getItems().setAll(deliverytime_to_list.subList(i-1, deliverytime_to_list.size()));
        }
    }
    
    @FXML
    private void onCbToActionPerfomed(ActionEvent event) {
        if(isChanged()) parent.triggerCustomShippingProfileAfterChanges();
        if(cb_to.getSelectionModel().getSelectedIndex() != -1) cb_to.getStyleClass().remove("combobox_error");
    }
    
    @FXML
    private void onRemoveButtonClicked(ActionEvent event) {
        // The original object is handed to the parent, which owns the removal.
        parent.removeDestination(original_destination);
    }
    
}
