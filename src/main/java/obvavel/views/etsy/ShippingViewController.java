/*
 * Drives the shipping section of a listing editor: initialize fills the origin and destination
 * combo boxes with locations from Main.etsy_connect, and setData loads a shipping profile by
 * creating one ShippingDestination.fxml or ShippingUpgrade.fxml sub-view per destination and
 * upgrade. The lists destination_controllers and destinations, and upgrade_controllers and
 * upgrades, stay index-aligned with the children of destinations_panel and upgrades_panel, so
 * every add and remove touches all three at the same position. User edits such as a new origin, an
 * added or removed destination or upgrade, or a changed postal code tell the parent to select a
 * custom profile and set shipping_profile_id to -1. getData validates through checkShippingData
 * and builds a new profile from the sub-views, or returns null. The two-argument setData must run
 * before any edit, because the handlers call parent.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.layout.VBox;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShippingUpgrade;
import obvavel.data_types.etsy.EtsyShop;

public class ShippingViewController implements Initializable {

    /**
     * cb_origin and cb_destination hold Location items and cb_upgrade and cb_upgrade_name hold
     * Strings; the casts in the handlers rely on this.
     */
    @FXML ComboBox cb_origin, cb_destination, cb_upgrade, cb_upgrade_name;
    @FXML Label label_from, label_to;
    @FXML TextField tf_postal_code;
    @FXML VBox destinations_panel, upgrades_panel;
    /**
     * Entry i here belongs to destinations entry i and to child i of destinations_panel.
     */
    Vector<ShippingDestinationController> destination_controllers = new Vector<>();
    Vector<EtsyShippingDestination> destinations = new Vector<>();
    /**
     * Entry i here belongs to upgrades entry i and to child i of upgrades_panel.
     */
    Vector<ShippingUpgradeController> upgrade_controllers = new Vector<>();
    Vector<EtsyShippingUpgrade> upgrades = new Vector<>();
    EtsyShop shop = null;
    EtsyShippingProfile template = null;
    long shipping_profile_id = -1; // -1 marks a custom (changed) shipping profile
    String error_message = "";
    EtsyListingViewController parent = null;
    /**
     * The postal code listener compares against this value, so typing the original code back does
     * not count as a change.
     */
    private String original_postal_code = "";
    /**
     * Once this is true, postal code edits no longer call the parent, but other edits still do.
     */
    boolean triggered_once = false;
    
    /**
     * Scans linearly and returns the first index whose lowercased name starts with prefix, or -1.
     * The prefix is a key code name, so pressing G gives "g" and matches a name such as "Germany";
     * a longer code such as "digit1" only matches names that begin with that text.
     */
    private int findPositionOfLetterInEtsyLocationCombobox(ComboBox combo_box, String prefix) {
        for(int i=0; i < combo_box.getItems().size(); i++) {
            // The cast holds for the destination combo too, because its separators are Location
            // objects as well.
            Location location = (Location) combo_box.getItems().get(i);
            if(location.name.toLowerCase().startsWith(prefix)) return i;
        }
        return -1;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cb_origin.getItems().setAll(Main.etsy_connect.countries);

        // Typing a letter scrolls the open popup to the first country starting with that letter;
        // the selection itself is not changed.
        cb_origin.setOnKeyPressed(e -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_origin, e.getCode().toString().toLowerCase());
            if(i!=-1) {
                // The popup content is cast to ListView, which relies on the default ComboBox
                // skin.
                ComboBoxListViewSkin skin = (ComboBoxListViewSkin) cb_origin.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });
        
        // Separator rows split regions from countries; onDestinationActionPerformed recognizes
        // them by their "-----" prefix and clears the selection.
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.regions);
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.countries);
        cb_destination.setOnKeyPressed(e -> {
            int i = findPositionOfLetterInEtsyLocationCombobox(cb_destination, e.getCode().toString().toLowerCase());
            if(i!=-1) {
                ComboBoxListViewSkin skin = (ComboBoxListViewSkin) cb_destination.getSkin();
                ((ListView) skin.getPopupContent()).scrollTo(i);
            }
        });
        
        // onUpgradeNameActionPerformed treats only "International" as non-domestic, so every other
        // type counts as domestic.
        cb_upgrade.getItems().add("Domestic");
        cb_upgrade.getItems().add("International");
        // predefined upgrade names
        cb_upgrade_name.getItems().add("Express");
        cb_upgrade_name.getItems().add("1 Day");
        cb_upgrade_name.getItems().add("Economy");
        cb_upgrade_name.getItems().add("Custom");

    }    
    
    /**
     * Takes the shop from the parent before loading the template, so parent is set before any
     * handler can use it.
     */
    public void setData(EtsyListingViewController parent, EtsyShippingProfile template) {
        this.parent = parent;
        shop = this.parent.etsy_shop;
        setData(template);
    }
    
    /**
     * The text field is filled and original_postal_code is stored before the listener is attached,
     * so loading the template's own code never switches to a custom profile.
     */
    public void setData(EtsyShippingProfile template) {
        this.template = template;
        shipping_profile_id = template.id;
        tf_postal_code.setText(template.postal_code);
        
        original_postal_code = template.postal_code; // save original postal code to check for changes

        // The listener triggers only for a real change to a value other than the original; for
        // example, with original "10115", deleting the last digit to get "1011" triggers it.
        tf_postal_code.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                if (oldValue.equals(newValue)) {return;} //nothing changed
                if (newValue.equals(original_postal_code)) {return;} //same as the original postal code
                triggerCustomShippingProfileAfterChanges();
            }
        });
        try{
            // The lookup relies on Location equality; if the country is not found, the origin
            // stays unselected and checkShippingData will flag it.
            int i = cb_origin.getItems().indexOf(template.origin_country);
            if (i != -1) cb_origin.getSelectionModel().select(i);
            // The origin is selected first, so each destination and upgrade sub-view receives the
            // origin country code; duplicates are skipped by the add methods.
            for(EtsyShippingDestination esd : template.destinations) addShippingDestination(esd);
            for(EtsyShippingUpgrade esu : template.upgrades) addShippingUpgrade(esu);
        } catch (Exception e) {
            // Failures are only printed, which can leave the view partly filled.
            System.out.println("Exception in EtsyListingShippingViewController:setData " + e);
        }
    }

    
    
    @FXML
    private void onCbOriginCountryActionPerfomed(ActionEvent event) throws CloneNotSupportedException {
        // Clears the error style set by checkShippingData on any new selection.
        cb_origin.getStyleClass().removeAll("combobox_error");
        if (cb_origin.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        Location selected = (Location) cb_origin.getSelectionModel().getSelectedItem();
        // The origin country is itself added as a destination, unless it is already present, and
        // removeDestination refuses to delete it.
        addShippingDestination(new EtsyShippingDestination(selected, 0, 0));
        // The old postal code belongs to the previous origin, so it is cleared.
        tf_postal_code.setText("");
        
        // after a change a custom shipping profile is used
        parent.selectCustomShippingProfileAfterChanges();        
        shipping_profile_id = -1;
        
        // get new carriers based on new origin country from Etsy
        Main.etsy_connect.getEtsyShippingCarriers(selected.code);
        
        // update shipping to each destination view its carrier information based on origin country
        updateShippingCarrierInformationInDestinationAndUpgradeViews(selected.code);
        
    }
    
    
    // shipping carriers depend on the origin country
    private void updateShippingCarrierInformationInDestinationAndUpgradeViews(String origin_country_code) {
        // Pushes the new origin code into every existing upgrade and destination sub-view, because
        // the available carriers depend on it.
        for (ShippingUpgradeController upgrade_controller : upgrade_controllers) {
            upgrade_controller.updateShippingCarrierInfo(origin_country_code);
        }
        
        for (ShippingDestinationController dest_controller : destination_controllers) {
            dest_controller.updateShippingCarrierInfo(origin_country_code);
        }
    }

    /**
     * A selected index of -1 is ignored. Clearing a separator selection is posted with
     * Platform.runLater, so it runs after this handler returns rather than during the selection
     * change that fired it.
     */
    @FXML
    public void onDestinationActionPerformed(ActionEvent event) {
        // if index is -1 then user has cleared selection
        if (cb_destination.getSelectionModel().getSelectedIndex() >= 0) {
            Location selected = (Location) cb_destination.getSelectionModel().getSelectedItem();
            if (!selected.name.startsWith("-----")) {
                // This returns false for a destination that is already shown, and then the profile
                // is not switched to custom.
                boolean added = addShippingDestination(new EtsyShippingDestination(selected, 0, 0));

                // if new, add to screen
                if (added) {
                    // after a change a custom shipping profile is used
                    parent.selectCustomShippingProfileAfterChanges();
                    shipping_profile_id = -1;
                }
            }
            else {  // separator selected, clear selection
                Platform.runLater(() -> {
                    cb_destination.getSelectionModel().clearSelection();
                });
            }
        }      
    }
    
    /**
     * Both combos need a selection. For example, "International" with "Express" builds a
     * non-domestic Express upgrade, and a pair already shown is not added again.
     */
    @FXML
    public void onUpgradeNameActionPerformed(ActionEvent event) {
        if (cb_upgrade.getSelectionModel().getSelectedIndex() >= 0 && cb_upgrade_name.getSelectionModel().getSelectedIndex() >= 0) {
            boolean domestic = true;
            String upgrade_type = (String) cb_upgrade.getSelectionModel().getSelectedItem();
            if (upgrade_type.equals("International")) {
                domestic = false;
            }
            
            boolean added = addShippingUpgrade(new EtsyShippingUpgrade((String) cb_upgrade_name.getSelectionModel().getSelectedItem(), domestic));
            
            // if new, add to screen
            if (added) {
                // after a change a custom shipping profile is used
                parent.selectCustomShippingProfileAfterChanges();        
                shipping_profile_id = -1;
            }
        }
    }
    
    /**
     * Choosing a new type clears the name, so the user must pick a name again to add an upgrade of
     * that type.
     */
    @FXML
    public void onUpgradeActionPerformed(ActionEvent event) {
        if (cb_upgrade.getSelectionModel().getSelectedIndex() >= 0) {
            cb_upgrade_name.getSelectionModel().clearSelection();
        }
    }
    
    /**
     * The destination equal to the selected origin country cannot be removed; any other
     * destination is removed at the same index from the controllers, the panel and the list.
     */
    public void removeDestination(EtsyShippingDestination destination) {
        // the destination matching the origin country is never removed
        boolean deletable = true;
        if (destination.destination_country!=null     &&
            cb_origin.getSelectionModel().getSelectedItem() != null &&
            destination.destination_country.equals(cb_origin.getSelectionModel().getSelectedItem())) {
                deletable = false;
        }
        
        if (deletable) {
            // The lookup uses EtsyShippingDestination equality; -1 means the destination is not
            // shown, and nothing changes.
            int i = destinations.indexOf(destination);
            if (i != -1) {
                destination_controllers.remove(i);
                destinations_panel.getChildren().remove(i);
                destinations.remove(destination);
                parent.selectCustomShippingProfileAfterChanges();
                shipping_profile_id = -1;
            }
        }
    }
    
    /**
     * Removes from the panel, the upgrades list and the controllers at the same index, keeping all
     * three aligned.
     */
    public void removeUpgrade(EtsyShippingUpgrade upgrade) {
        int i = indexOfUpgrade(upgrade);
        if (i >= 0) {
            upgrades_panel.getChildren().remove(i);
            upgrades.remove(i);
            upgrade_controllers.remove(i);
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
        }        
    }
    
    // compares against the basic info shown in each upgrade view
    private int indexOfUpgrade(EtsyShippingUpgrade upgrade) {
        // Compares against each sub-view's current basic info rather than the upgrades list, so an
        // upgrade edited in its view is found by its edited values.
        int i =0;
        for (ShippingUpgradeController controller : upgrade_controllers) {
            if (upgrade.equals(controller.getShippingUpgradeBasicInfoFromView())) {
                return i;
            }
            i++;
        }
        
        return -1;
    }
    
    /**
     * Skips destinations already shown. Otherwise it loads the sub-view, hands it this controller
     * and the origin code, and appends to all three collections in the same order. It returns true
     * only when all of that succeeds; load errors are printed and give false.
     */
    private boolean addShippingDestination(EtsyShippingDestination destination) {
        if (!destinations.contains(destination)) {
            try {
                // The FXML is resolved relative to this class's package.
                FXMLLoader fxmlLoader = new FXMLLoader(ShippingViewController.class.getResource("ShippingDestination.fxml"));
                VBox vb = (VBox) fxmlLoader.load();
                ShippingDestinationController controller = (ShippingDestinationController) fxmlLoader.getController();
                
                // get selected root country code
                String code = "";
                // The sub-view gets an empty code when no origin is selected yet.
                if (cb_origin.getSelectionModel().getSelectedIndex() != -1) {
                    Location origin = (Location) cb_origin.getSelectionModel().getSelectedItem();
                    code = origin.code;
                }
                
                controller.setData(this, code, destination);
                destination_controllers.add(controller);
                destinations_panel.getChildren().add(vb);            
                destinations.add(destination);
                return true;
            } catch (Exception ex) {
                System.out.println("Exception in EtsyListingShippingViewController:showShippingDestinations: " + ex);
            }
        }
        return false;
    }
    
    /**
     * Only the first call notifies the parent; later calls do nothing until triggered_once is
     * reset.
     */
    public void triggerCustomShippingProfileAfterChanges() {
        // switch to a custom shipping profile only once
        if (!triggered_once) {
            parent.selectCustomShippingProfileAfterChanges();
            shipping_profile_id = -1;
            triggered_once = true;
        }
    }
    
    /**
     * Mirrors addShippingDestination, but detects duplicates through indexOfUpgrade, which reads
     * the upgrade views.
     */
    private boolean addShippingUpgrade(EtsyShippingUpgrade upgrade) {
        if (indexOfUpgrade(upgrade) == -1) {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(ShippingViewController.class.getResource("ShippingUpgrade.fxml"));
                VBox vb = (VBox) fxmlLoader.load();
                ShippingUpgradeController controller = (ShippingUpgradeController) fxmlLoader.getController();
                                
                // get selected root country code
                String code = "";
                if (cb_origin.getSelectionModel().getSelectedIndex() != -1) {
                    Location origin = (Location) cb_origin.getSelectionModel().getSelectedItem();
                    code = origin.code;
                }
                
                controller.setData(this, code, upgrade);
                
                upgrade_controllers.add(controller);
                upgrades_panel.getChildren().add(vb);
                upgrades.add(upgrade);
                return true;
            } catch (Exception ex) {
                System.out.println("Exception in EtsyListingShippingViewController:addShippingUpgrades: " + ex);
            }
        }
        return false;
    }
    
    /**
     * The title comes from the template and the id from shipping_profile_id, so the id is -1 after
     * any edit. It returns null when validation fails, and template must already be set.
     */
    public EtsyShippingProfile getData() {
        EtsyShippingProfile temp = new EtsyShippingProfile(template.title, shipping_profile_id);
        if (checkShippingData()) {
            temp.origin_country = (Location) cb_origin.getSelectionModel().getSelectedItem();
            // Destinations and upgrades are collected in panel order, from the values currently
            // shown in each sub-view.
            for(ShippingDestinationController controller : destination_controllers) temp.destinations.add(controller.getShippingDestinationFromView());
            for(ShippingUpgradeController controller : upgrade_controllers) {
                temp.upgrades.add(controller.getShippingUpgradeFromView());
                controller.getShippingUpgradeFromView().printInfo();
            }
            temp.postal_code = tf_postal_code.getText();
            return temp;
        }
        return null;
    }

    /**
     * Runs every check without stopping early, so each sub-view marks its own errors. A failure
     * sets error_message to a generic text.
     */
    public boolean checkShippingData() {
        boolean clean = true;
        // An origin country is required.
        if (cb_origin.getSelectionModel().getSelectedIndex() == -1) {
            cb_origin.getStyleClass().add("combobox_error");
            clean = false;
        } else {
            cb_origin.getStyleClass().remove("combobox_error");
        }
        for(ShippingDestinationController controller : destination_controllers)
            if (!controller.checkShippingDestinationData()) clean=false;
        for(ShippingUpgradeController controller : upgrade_controllers)
            if(!controller.checkShippingUpgradeData()) clean=false;
        if (!clean) error_message = "Incorrect shipping information.";
        return clean;
    }

    
    
}
