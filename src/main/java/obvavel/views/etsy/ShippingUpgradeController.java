/*
 * Drives one editable shipping upgrade row: setData loads an EtsyShippingUpgrade into the fields,
 * and getShippingUpgradeFromView rebuilds one from them. The carrier list always ends with an
 * "Other" entry. A real carrier enables the mail class box and disables the delivery time box, and
 * "Other" does the reverse. Every edit calls isChanged, which compares the view with the loaded
 * upgrade and tells the parent ShippingViewController once anything differs. Validation runs
 * through checkShippingUpgradeData, which adds or removes error style classes on the controls as
 * it checks them. setData must run after FXML initialization and before any handler fires, because
 * the handlers use parent and original_upgrade.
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import obvavel.Main;
import obvavel.data_types.etsy.EtsyShippingCarrier;
import obvavel.data_types.etsy.EtsyShippingCarrierMailClass;
import obvavel.data_types.etsy.EtsyShippingUpgrade;

public class ShippingUpgradeController  implements  Initializable {

    @FXML
    Label label_domestic;

    @FXML
    ComboBox cb_mail_classes;

    @FXML
    ComboBox cb_carriers;

    @FXML ComboBox cb_from;

    @FXML ComboBox cb_to;

    @FXML HBox hb_mail_class;

    @FXML HBox hb_delivery_time;

    @FXML TextField tf_upgrade;

    @FXML TextField tf_primary_cost;

    @FXML TextField tf_secondary_cost;


    /**
     * Baseline for isChanged, source of the domestic flag for rebuilt upgrades, and the key passed
     * to the parent on removal.
     */
    EtsyShippingUpgrade original_upgrade = null;

    /**
     * Receives change notifications and remove requests.
     */
    ShippingViewController parent = null;
    String origin_country_code = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both lists hold the days 1 to 45, so a day value d sits at index d-1.
        // onCbFromActionPerfomed relies on this.
        for (int i=1; i<=45; i++) {
            deliverytime_from_list.add(i);
            deliverytime_to_list.add(i);
        }
        cb_from.getItems().setAll(deliverytime_from_list);
        cb_to.getItems().setAll(deliverytime_from_list);

        // Reports a change on any key press in the three text fields, in addition to the text
        // listeners added in setData.
        EventHandler eh = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent k) {
                if (isChanged()) {
                    parent.triggerCustomShippingProfileAfterChanges();
                }
            }
        };
        tf_primary_cost.setOnKeyPressed(eh);
        tf_secondary_cost.setOnKeyPressed(eh);
        tf_upgrade.setOnKeyPressed(eh);

        // Typing into a field clears its error mark until the next validation.
        tf_primary_cost.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_primary_cost.getStyleClass().remove("textfield_error");
            }
        });
        tf_secondary_cost.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_secondary_cost.getStyleClass().remove("textfield_error");
            }
        });
        tf_upgrade.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_upgrade.getStyleClass().remove("textfield_error");
            }
        });
    }

    public void setData(ShippingViewController parent, String origin_country_code, EtsyShippingUpgrade upgrade){
        this.parent = parent;

        original_upgrade = upgrade;
        // Only the international case sets the label text; a domestic upgrade keeps the label's
        // existing text.
        if (!upgrade.domestic) label_domestic.setText("International");

        this.origin_country_code = origin_country_code;

        tf_upgrade.setText(upgrade.name);
        tf_primary_cost.setText(""+upgrade.getPrimaryCost());
        tf_secondary_cost.setText(""+upgrade.getSecondaryCost());

        // Day values below 1 leave the box unselected, which later counts as missing when "Other"
        // is the carrier.
        if (upgrade.min_delivery_days>=1) {
            cb_from.getSelectionModel().select(Integer.valueOf(upgrade.min_delivery_days));
        }
        if (upgrade.max_delivery_days>=1) {
            cb_to.getSelectionModel().select(Integer.valueOf(upgrade.max_delivery_days));
        }

        if (Main.etsy_connect.carriers_map.containsKey(origin_country_code)) {
            cb_carriers.getItems().setAll(Main.etsy_connect.carriers_map.get(origin_country_code));
        }

        // "Other" is appended after the country's carriers, so it is always the last item;
        // updateShippingCarrierInfo and checkShippingUpgradeData depend on that position.
        cb_carriers.getItems().add(new EtsyShippingCarrier("Other"));
        // indexOf matches through EtsyShippingCarrier.equals. A result of -1 means the upgrade's
        // carrier id is not in this country's list, and the row falls back to "Other".
        int i = cb_carriers.getItems().indexOf(new EtsyShippingCarrier(upgrade.shipping_carrier_id));
        if (i!=-1) {
            cb_carriers.getSelectionModel().select(i);
            EtsyShippingCarrier esc = (EtsyShippingCarrier) cb_carriers.getSelectionModel().getSelectedItem();

            // The mail class list is filled from whichever carrier list contains the saved key,
            // domestic first. An empty key leaves the box empty.
            if (!upgrade.mail_class.equals("")) {
                EtsyShippingCarrierMailClass escmc = new EtsyShippingCarrierMailClass(upgrade.mail_class);
                if (esc.domestic_classes.contains(escmc)) {
                    cb_mail_classes.getItems().setAll(esc.domestic_classes);
                    cb_mail_classes.getSelectionModel().select(escmc);
                }
                else if (esc.international_classes.contains(escmc)) {
                    cb_mail_classes.getItems().setAll(esc.international_classes);
                    cb_mail_classes.getSelectionModel().select(escmc);
                }
            }

            hb_mail_class.setDisable(false);
            hb_delivery_time.setDisable(true);
        }
        else{

            // No matching carrier: select "Other" and switch to entering delivery days by hand.
            cb_carriers.getSelectionModel().selectLast();
            hb_mail_class.setDisable(true);
            hb_delivery_time.setDisable(false);

        }
        // These listeners act only when the text really differs, then report to the parent once
        // isChanged turns true.
        tf_upgrade.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_upgrade.getStyleClass().remove("textfield_error");
                if (!oldValue.equals(newValue)) {
                    if (isChanged()) {
                        parent.triggerCustomShippingProfileAfterChanges();
                    }
                }
            }
        });

        tf_primary_cost.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_primary_cost.getStyleClass().remove("textfield_error");
                if (!oldValue.equals(newValue)) {
                    if (isChanged()) {
                        parent.triggerCustomShippingProfileAfterChanges();
                    }
                }
            }
        });
        tf_secondary_cost.textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_secondary_cost.getStyleClass().remove("textfield_error");
                if (!oldValue.equals(newValue)) {
                    if (isChanged()) {
                        parent.triggerCustomShippingProfileAfterChanges();
                    }
                }
            }
        });


    }

    /**
     * Sticky flag: once set, it stays true even if the fields are edited back to their original
     * values.
     */
    boolean changed = false;

    /**
     * Builds an upgrade from the current view and compares it with the original through isSameAs.
     * Building runs validation, so this call also updates error styles.
     */
    public boolean isChanged() {
        EtsyShippingUpgrade current = getShippingUpgradeFromView();

        if (changed==false && !current.isSameAs(original_upgrade)) changed = true;

        return changed;
    }

    /**
     * Swaps in the carriers for a new origin country and keeps the trailing "Other". Any mail
     * class list and selection is cleared, because it belonged to the old carrier.
     */
    public void updateShippingCarrierInfo(String origin_country_code) {
        this.origin_country_code = origin_country_code;

        Vector<EtsyShippingCarrier> carriers = Main.etsy_connect.carriers_map.get(origin_country_code);

        // remove all carriers but keep the trailing "Other" entry
        int old_carriers_size = cb_carriers.getItems().size();
        // Removes the half-open range [0, size-1). For example, with three carriers plus "Other"
        // (size 4), remove(0,3) leaves only "Other".
        cb_carriers.getItems().remove(0, old_carriers_size-1);

        cb_mail_classes.getItems().clear();
        cb_mail_classes.getSelectionModel().clearSelection();
        if (carriers != null && carriers.size()>0) {
            cb_carriers.getItems().addAll(0,carriers);
        }

        // With no carriers for the country, "Other" is the only option, so it is selected.
        if ( cb_carriers.getItems().size()==1 ) // means it only has only "other" option
                cb_carriers.getSelectionModel().selectLast();
    }
    /**
     * Copies just the name and domestic flag; no validation runs.
     */
    public EtsyShippingUpgrade getShippingUpgradeBasicInfoFromView(){
        EtsyShippingUpgrade u = new EtsyShippingUpgrade();
        u.domestic = original_upgrade.domestic;
        u.name = tf_upgrade.getText();

        return u;
    }

    /**
     * Returns true only if the name is non-empty, the section for the chosen carrier mode is
     * filled in, and both costs parse with primary >= secondary. Each check sets or clears its
     * control's error style.
     */
    public boolean checkShippingUpgradeData(){

        boolean flag = true;
        //checking name
        if (!tf_upgrade.getText().equals("")) tf_upgrade.getStyleClass().remove("textfield_error");
        else {flag = false; tf_upgrade.getStyleClass().add("textfield_error");}

        //checking carriers
        if (cb_carriers.getSelectionModel().getSelectedIndex()==-1){
            cb_carriers.getStyleClass().add("combobox_error");
        }
        int size = cb_carriers.getItems().size();

        // Any index below size-1 is a real carrier. For example, with size 4, indexes 0-2 need a
        // mail class, while index 3 ("Other") needs from and to days.
        if (size>1 && cb_carriers.getSelectionModel().getSelectedIndex() <size-1) {
            //if not "Other" selected
            if(cb_mail_classes.getSelectionModel().getSelectedIndex()!=-1) cb_mail_classes.getStyleClass().remove("combobox_error");
            else {cb_mail_classes.getStyleClass().add("combobox_error");flag=false;}
        }
        else if (cb_carriers.getSelectionModel().getSelectedIndex() == size-1){
            //if "Other" selected
            if(cb_from.getSelectionModel().getSelectedIndex()!=-1) cb_from.getStyleClass().remove("combobox_error");
            else {cb_from.getStyleClass().add("combobox_error");flag=false;}

            if(cb_to.getSelectionModel().getSelectedIndex()!=-1) cb_to.getStyleClass().remove("combobox_error");
            else {cb_to.getStyleClass().add("combobox_error");flag=false;}
        }

        // -1 marks a cost that failed to parse. It is used by the comparison and the cleanup
        // below.
        float pc = -1;
        try {
            pc = Float.valueOf(tf_primary_cost.getText());
            tf_primary_cost.getStyleClass().remove("textfield_error");
        }
        catch (Exception e){
            tf_primary_cost.getStyleClass().add("textfield_error");
            flag = false;
        }
        float sc = -1;
        try {
            sc = Float.valueOf(tf_secondary_cost.getText());
            tf_secondary_cost.getStyleClass().remove("textfield_error");
        }
        catch (Exception e){
            tf_secondary_cost.getStyleClass().add("textfield_error");
            flag = false;
        }
        // For example, primary 2.0 and secondary 5.0 marks both fields. An unparsable primary
        // stays -1, so any secondary of 0 or more also fails this test.
        if (pc<sc){
            tf_primary_cost.getStyleClass().add("textfield_error");
            tf_secondary_cost.getStyleClass().add("textfield_error");
            flag = false;
        }
        else if (pc != -1 && sc != -1) { //a cost that is no number keeps its mark
            tf_primary_cost.getStyleClass().remove("textfield_error");
            tf_secondary_cost.getStyleClass().remove("textfield_error");
        }

        return flag;
    }
    /**
     * When validation fails, this returns a fresh EtsyShippingUpgrade with its default fields, and
     * isChanged compares that object with the original.
     */
    public EtsyShippingUpgrade getShippingUpgradeFromView(){
        EtsyShippingUpgrade u = new EtsyShippingUpgrade();

        if(checkShippingUpgradeData()) {

            u.domestic = original_upgrade.domestic;
            u.name = tf_upgrade.getText();
            //i.e. shipping_carrier_id, mail_class -> combo boxes
            if (cb_carriers.getSelectionModel().getSelectedIndex() != -1) {
                EtsyShippingCarrier esc = (EtsyShippingCarrier) cb_carriers
                        .getSelectionModel().getSelectedItem();
                u.shipping_carrier_id = esc.id;
            }
            if (cb_mail_classes.getSelectionModel().getSelectedIndex() != -1) {
                EtsyShippingCarrierMailClass escmc = (EtsyShippingCarrierMailClass) cb_mail_classes
                        .getSelectionModel().getSelectedItem();
                u.mail_class = escmc.key;
            }
            // Validation above already parsed both costs, so this catch is only reached in cases
            // validation did not cover.
            try {
                float value = Float.valueOf(tf_primary_cost.getText());
                u.setPrimaryCost(value);
                value = Float.valueOf(tf_secondary_cost.getText());
                u.setSecondaryCost(value);
            } catch (Exception e) {
            }

            // min//max delivery dates;
            if (cb_from.getSelectionModel().getSelectedIndex() != -1)
                u.min_delivery_days = (int) cb_from.getSelectionModel().getSelectedItem();
            // Day values come from the combo boxes as Integer and are unboxed by the cast.
            if (cb_to.getSelectionModel().getSelectedIndex() != -1)
                u.max_delivery_days = (int) cb_to.getSelectionModel().getSelectedItem();
        }


        return u;
    }

    /**
     * Reports a change and clears the mail class error on any selection action.
     */
    @FXML
    private void onCbMailClassActionPerfomed(ActionEvent event){
        if (isChanged()) {
            parent.triggerCustomShippingProfileAfterChanges();
        }

        cb_mail_classes.getStyleClass().removeAll("combobox_error");
    }


    /**
     * Checks for a change first, then switches the enabled sections according to the carrier that
     * is now selected.
     */
    @FXML
    private void onCbCarriersActionPerfomed(ActionEvent event){

        if (isChanged()) {
            parent.triggerCustomShippingProfileAfterChanges();
        }

        if (cb_carriers.getSelectionModel().getSelectedIndex()>=0){
            cb_carriers.getStyleClass().removeAll("combobox_error");
            cb_mail_classes.getStyleClass().removeAll("combobox_error");

            EtsyShippingCarrier esc = (EtsyShippingCarrier)cb_carriers.getSelectionModel().getSelectedItem();

            // "Other" is recognized by its name, not by its position.
            if (esc.name.equals("Other")){
                cb_mail_classes.getItems().clear();

                //enable for delivery date hbox/disable for carrier hbox
                hb_mail_class.setDisable(true);
                hb_delivery_time.setDisable(false);
            }
            else{

                //disabled for delivery date hbox/enable for carrier hbox
                hb_mail_class.setDisable(false);
                hb_delivery_time.setDisable(true);
                // Delivery days are cleared for a real carrier, so the rebuilt upgrade carries no
                // day values in carrier mode.
                cb_from.getSelectionModel().clearSelection();
                cb_to.getSelectionModel().clearSelection();

                // The mail classes follow the original upgrade's domestic flag, not the carrier's
                // own lists.
                if (original_upgrade.isDomestic())
                    cb_mail_classes.getItems().setAll(esc.domestic_classes);
                else
                    cb_mail_classes.getItems().setAll(esc.international_classes);
            }

        }
    }

    /**
     * Day source lists, filled in initialize. The "to" list is sliced to match the chosen "from"
     * day.
     */
    ObservableList<Integer> deliverytime_from_list = FXCollections.observableArrayList();
    ObservableList<Integer> deliverytime_to_list = FXCollections.observableArrayList();


    @FXML
    private void onCbFromActionPerfomed(ActionEvent event){
        if (isChanged()) {
            parent.triggerCustomShippingProfileAfterChanges();
        }

        cb_from.getStyleClass().remove("combobox_error");

        if (cb_from.getSelectionModel().getSelectedItem() != null){
            int i = (int)cb_from.getSelectionModel().getSelectedItem();
            // Limits "to" to days no earlier than "from". For example, from = 5 gives subList(4,
            // 45), which holds the days 5 to 45.
            cb_to.getItems().setAll(deliverytime_to_list.subList(i-1,deliverytime_to_list.size()));
        }
    }
    /**
     * Debug dump to standard output. It validates twice, once here and once inside
     * getShippingUpgradeFromView.
     */
    public void printInfo(){
        if (checkShippingUpgradeData()) {
            EtsyShippingUpgrade u = getShippingUpgradeFromView();
            System.out.println("upgrade");
            System.out.println("  " + u.name);
            System.out.println("  " + u.min_delivery_days + " - " + u.max_delivery_days);
            System.out.println("  " + u.domestic);
            System.out.println("  " + u.shipping_carrier_id + ":" + u.mail_class);
            System.out.println("  " + u.getPrimaryCost() + " and " + u.getSecondaryCost());
        }
    }

    @FXML
    private void onCbToActionPerfomed(ActionEvent event){
        if (isChanged()) {
            parent.triggerCustomShippingProfileAfterChanges();
        }

        if (cb_to.getSelectionModel().getSelectedIndex()!=-1)
            cb_to.getStyleClass().remove("combobox_error");
    }


    @FXML
    private void onRemoveButtonClicked(ActionEvent event){
        // Hands the originally loaded upgrade to the parent, which does the removal.
        parent.removeUpgrade(original_upgrade);
    }

}
