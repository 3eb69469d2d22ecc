package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;

import util.RemoveOptionClickedEvent;

/**
 * Batch edit of shipping profiles: each row adds, edits or removes one destination.
 */
public class ShippingEditViewController implements Initializable {

    @FXML ComboBox cb_destination;
    @FXML VBox destinations_panel;
    Vector<ShippingEditEntryHBox> entries = new Vector<>();
    EtsyShop shop = null;
    String error_message = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cb_destination.getItems().addAll(Main.etsy_connect.regions);
        cb_destination.getItems().addAll(Main.etsy_connect.countries);
    }

    public void setData(EtsyShop es) {
        shop = es;
    }

    @FXML
    public void onDestinationActionPerformed(ActionEvent event) {
        Location selected = (Location) cb_destination.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        EtsyShippingDestination destination = new EtsyShippingDestination(selected);
        for (ShippingEditEntryHBox entry : entries) {
            // A destination that already has a row is ignored, compared by equals.
            if (entry.destination.equals(destination)) return;
        }
        // setData must have been called before a destination is picked, since the row needs the
        // shop's currency.
        ShippingEditEntryHBox entry = new ShippingEditEntryHBox(destination, shop.currency_code);
        entry.addEventFilter(RemoveOptionClickedEvent.REMOVE_OPTION, e -> {
            entries.remove(entry);
            destinations_panel.getChildren().remove(entry);
        });
        entries.add(entry);
        destinations_panel.getChildren().add(entry);
    }

    public boolean isDataCorrect() {
        error_message = "";
        for (ShippingEditEntryHBox entry : entries) {
            String name = entry.destination.name;
            if (entry.isAddSelected()) {
                // A negative cost or a delivery time of -1 counts as not entered.
                if (entry.getPrimaryCost() < 0 || entry.getSecondaryCost() < 0) error_message += "- Enter both costs for " + name + ".\n";
                if (entry.getDeliveryTimeMin() == -1 || entry.getDeliveryTimeMax() == -1) error_message += "- Select the delivery time for " + name + ".\n";
            } else if (entry.isEditSelected()) {
                // An amount is needed only when set, increase or reduce is chosen; removing needs
                // no input.
                if ((entry.isPrimarySetSelected() || entry.isPrimaryIncreaseSelected() || entry.isPrimaryReduceSelected()) && entry.getEditCostPrimary() < 0)
                    error_message += "- Enter the amount for the cost for one item to " + name + ".\n";
                if ((entry.isSecondarySetSelected() || entry.isSecondaryIncreaseSelected() || entry.isSecondaryReduceSelected()) && entry.getEditCostSecondary() < 0)
                    error_message += "- Enter the amount for the cost for additional items to " + name + ".\n";
            } else if (!entry.isRemoveSelected()) {
                error_message += "- Select an action for " + name + ".\n";
            }
        }
        return error_message.equals("");
    }

    private float getEditedCost(float cost, boolean set, boolean increase, boolean reduce, float value) {
        if (set) return value;
        if (increase) return cost + value;
        // Reducing never goes below 0. A cost of 3.50 reduced by 5 gives 0, and increased by 1.25
        // gives 4.75.
        if (reduce) return Math.max(0, cost - value);
        return cost;
    }

    /**
     * Applies every row to the (copied) shipping profile est. Edited destinations are replaced by edited clones,
     * so that the destinations of the original profile stay as they are.
     */
    public EtsyShippingProfile getUpdatedShippingTemplate(EtsyShippingProfile est) {
        for (ShippingEditEntryHBox entry : entries) {
            // The index is looked up again for every row, so an earlier removal cannot leave a
            // stale index.
            int i = est.destinations.indexOf(entry.destination);
            try {
                // Add applies only to a missing destination, edit and remove only to a present
                // one. Any other row is skipped.
                if (entry.isAddSelected() && i == -1) {
                    est.destinations.add((EtsyShippingDestination) entry.getEtsyShippingDestination().clone());
                } else if (entry.isEditSelected() && i != -1) {
                    EtsyShippingDestination d = (EtsyShippingDestination) est.destinations.get(i).clone();
                    d.setCosts(getEditedCost(d.getPrimaryCost(), entry.isPrimarySetSelected(), entry.isPrimaryIncreaseSelected(), entry.isPrimaryReduceSelected(), entry.getEditCostPrimary()),
                            getEditedCost(d.getSecondaryCost(), entry.isSecondarySetSelected(), entry.isSecondaryIncreaseSelected(), entry.isSecondaryReduceSelected(), entry.getEditCostSecondary()));
                    // The delivery time changes only when both ends were chosen.
                    if (entry.getDeliveryTimeMin() != -1 && entry.getDeliveryTimeMax() != -1) {
                        d.min_delivery_days = entry.getDeliveryTimeMin();
                        d.max_delivery_days = entry.getDeliveryTimeMax();
                    }
                    est.destinations.set(i, d);
                } else if (entry.isRemoveSelected() && i != -1) {
                    est.destinations.remove(i);
                }
            } catch (CloneNotSupportedException ex) {
                // A row whose clone fails is skipped; the other rows are still applied.
                System.out.println("Exception in ShippingEditViewController:getUpdatedShippingTemplate: " + ex);
            }
        }
        return est;
    }
}
