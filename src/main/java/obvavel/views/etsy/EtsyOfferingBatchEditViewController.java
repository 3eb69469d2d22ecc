/*
 * Drives an FXML-loaded batch edit panel that describes changes to apply to inventory items
 * matching up to two variation name/option pairs. initialize fills the price, quantity and SKU
 * action combo boxes, and the handlers switch fields on and off by the selected index, so every
 * handler and getter depends on the index order of those item lists. setData must be called after
 * loading to supply the shop's currency and processing profiles and the parent controller. The
 * caller then passes each item's current values to getNewPrice, getNewQuantity and getNewSKU.
 * These apply the chosen action and return the result, or the old value when no action is chosen.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyShop;

public class EtsyOfferingBatchEditViewController implements Initializable
{
    @FXML private TextField             tf_price, tf_quantity, tf_sku1, tf_sku2;
    @FXML private TextField             tf_variation1, tf_variation2, tf_option1, tf_option2;
    @FXML private Label                 lb_text, lb_sku1, lb_sku2;
    @FXML private CheckBox              cb_visible, checkbox_round;
    @FXML private ComboBox              cb_price_absolute_percent, cb_price, cb_quantity, cb_sku, cb_add_sku_options;
    @FXML private ComboBox              cb_processing_profiles;
    @FXML private HBox                  hb_option1, hb_option2, hb_sku_2;
    @FXML private VBox                  vb_settings;
    
    // Data maintained:
    private EtsyProduct                 product;
    private int                         selected_photo = -1;
    private EtsyImage                   variation_image;
    private EtsyShop                    etsy_shop;
    /**
     * Owning batch edit controller, set by setData and asked to remove this panel when its delete
     * action fires.
     */
    private EtsyBatchEditViewController parent;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // The listener acts only on focus loss (new value false), so the summary label is rebuilt
        // once the user leaves a variation field rather than on every keystroke.
        ChangeListener cl = new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
            {
                if (!newPropertyValue)
                    updateLabelText();
            }
        };
        tf_variation1.focusedProperty().addListener(cl);
        tf_variation2.focusedProperty().addListener(cl);
        tf_option1.focusedProperty().addListener(cl);
        tf_option2.focusedProperty().addListener(cl);
        
        // The second pair starts disabled until updateLabelText sees a complete first pair.
        tf_variation2.setDisable(true);
        tf_option2.setDisable(true);
        
        // Index positions matter here: 0 is no change, 1 set, 2 increase, 3 reduce and 4 revert a
        // percent decrease. onPriceActionClicked and getNewPrice both switch on these numbers.
        cb_price.getItems().add("");
        cb_price.getItems().add("Set price to");
        cb_price.getItems().add("Increase price by");
        cb_price.getItems().add("Reduce price by");
        cb_price.getItems().add("Revert previous decrease of");
        // Rounding is offered only for increase, reduce and revert, so it starts disabled until
        // one of those is chosen.
        checkbox_round.setDisable(true);
        
        
        // Index 0 is no change, 1 set, 2 increase and 3 reduce; getNewQuantity uses the same
        // indices.
        cb_quantity.getItems().add("");
        cb_quantity.getItems().add("Set quantity to");
        cb_quantity.getItems().add("Increase quantity by");
        cb_quantity.getItems().add("Reduce quantity by");
        tf_quantity.setDisable(true);
        
        // Indices 1 to 4 select add, delete, reset and find-and-replace in both onSKUActionClicked
        // and getNewSKU.
        cb_sku.getItems().add("");
        cb_sku.getItems().add("Add to");
        cb_sku.getItems().add("Delete from SKU");
        cb_sku.getItems().add("Reset SKU");
        cb_sku.getItems().add("Find and replace");
        
        // Index 0 is blank. Indices 1 and 2 insert at the start or end, while 3 and 4 insert next
        // to matched text and need the second SKU field.
        cb_add_sku_options.getItems().add("");
        cb_add_sku_options.getItems().add("beginning of SKU");
        cb_add_sku_options.getItems().add("end of SKU");
        cb_add_sku_options.getItems().add("SKU before some text");
        cb_add_sku_options.getItems().add("SKU after some text");
        hb_sku_2.setVisible(false);
        cb_add_sku_options.setVisible(false);
    }
    
    public void setData(EtsyShop es, EtsyBatchEditViewController parent)
    {
        etsy_shop = es;
        this.parent = parent;
        
        // Index 0 is the shop's currency (an absolute amount) and index 1 is percent. getNewPrice
        // treats index 0 as absolute and any other index as percent. The empty-string prefix turns
        // the currency code into a String item.
        cb_price_absolute_percent.getItems().add("" + etsy_shop.currency_code);
        cb_price_absolute_percent.getItems().add("percent");
        cb_price_absolute_percent.getSelectionModel().selectFirst();
        cb_price_absolute_percent.setDisable(true);
        
        // Selecting the first profile up front gives getProcessingProfileId a selection whenever
        // the shop has profiles.
        cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
        cb_processing_profiles.getSelectionModel().selectFirst();
    }
    
    /**
     * Checks the first SKU field's untrimmed length against ETSY_SKU_CHARACTER_LIMIT, so spaces
     * count.
     */
    public boolean checkSKU()
    {
        if (tf_sku1.getText().length() > EtsyConnect.ETSY_SKU_CHARACTER_LIMIT)
            return false;
        
        return true;
    }
    
    public String getSKU()
    {
        return tf_sku1.getText();
    }
    
    public Long getProcessingProfileId()
    {
        EtsyProcessingProfile epp = (EtsyProcessingProfile)cb_processing_profiles.getSelectionModel().getSelectedItem();
        return epp.readiness_state_id;
    }
    
    /**
     * The error setters replace the field's whole inline style with a red border, and nothing in
     * this class resets it.
     */
    public void setSKUError()
    {
        tf_sku1.setStyle("-fx-border-color: red;");
    }
    
    public void setPriceError()
    {
        tf_price.setStyle("-fx-border-color: red;");
    }
    
    public void setQuantityError()
    {
        tf_quantity.setStyle("-fx-border-color: red;");
    }
    
    /**
     * Sets the visible checkbox, not the visibility of any node.
     */
    public void setVisible(boolean b)
    {
        cb_visible.setSelected(b);
    }
    
    public boolean isVisible()
    {
        return cb_visible.isSelected();
    }

    @FXML
    public void onPriceActionClicked()
    {
        // Any real action (index 1 or more) unlocks the amount field; the blank entry or no
        // selection (-1) locks it.
        if (cb_price.getSelectionModel().getSelectedIndex() >= 1)
            tf_price.setDisable(false);
        else
            tf_price.setDisable(true);
        
        if (cb_price.getSelectionModel().getSelectedIndex() == 1) // Absolute price
        {
            cb_price_absolute_percent.getSelectionModel().selectFirst();
            cb_price_absolute_percent.setDisable(true);
            checkbox_round.setDisable(true);
            checkbox_round.setSelected(false);
        }
        else if (cb_price.getSelectionModel().getSelectedIndex() == 2 || cb_price.getSelectionModel().getSelectedIndex() == 3)
        {
            cb_price_absolute_percent.setDisable(false);
            checkbox_round.setDisable(false);
        }
        else if (cb_price.getSelectionModel().getSelectedIndex() == 4)
        {
            cb_price_absolute_percent.getSelectionModel().selectLast();
            cb_price_absolute_percent.setDisable(true);
            checkbox_round.setDisable(false);
        }
        else
        {
            cb_price_absolute_percent.setDisable(true);
            checkbox_round.setDisable(true);
        }
    }
    
    @FXML
    public void onQuantityActionClicked()
    {
        if (cb_quantity.getSelectionModel().getSelectedIndex() >= 1)
            tf_quantity.setDisable(false);
        else
            tf_quantity.setDisable(true);
    }
    
    @FXML
    public void onSKUActionClicked()
    {
        int i = cb_sku.getSelectionModel().getSelectedIndex();
        // For Add, the SKU text field stays disabled until onSKUAddOptionsActionClicked sees an
        // insert position chosen.
        if (i == 1) // Add to SKU
        {
            cb_add_sku_options.setVisible(true);
            cb_add_sku_options.getSelectionModel().selectFirst();
            tf_sku1.setDisable(true);
            hb_sku_2.getChildren().clear();
            hb_sku_2.setVisible(false);
            lb_sku1.setText("");
        }
        else if (i == 2) // Delete from SKU
        {
            cb_add_sku_options.setVisible(false);
            tf_sku1.setDisable(false);
            hb_sku_2.getChildren().clear();
            hb_sku_2.setVisible(false);
            lb_sku1.setText("");
        }
        else if (i == 3) // Reset SKU
        {
            cb_add_sku_options.setVisible(false);
            tf_sku1.setDisable(false);
            hb_sku_2.getChildren().clear();
            hb_sku_2.setVisible(false);
            lb_sku1.setText("");
        }
        else if (i == 4) // Find and replace
        {
            cb_add_sku_options.setVisible(false);
            tf_sku1.setDisable(false);
            makeSKU2FieldVisible();
            lb_sku1.setText("replace this text");
        }
        else // Nothing selected
        {
            lb_sku1.setText("");
            cb_add_sku_options.setVisible(false);
            hb_sku_2.getChildren().clear();
            hb_sku_2.setVisible(false);
            tf_sku1.setDisable(true);
        }
    }
    
    /**
     * Rebuilds the second SKU row from scratch. The row is cleared first, because adding nodes it
     * already holds would make JavaFX throw. The label and field are created only if FXML did not
     * inject them, and the field is emptied so old text does not carry into a new action. Callers
     * that need a different second label must set it after this call, since this method resets it
     * to "with this text".
     */
    private void makeSKU2FieldVisible()
    {
        hb_sku_2.getChildren().clear();
        if (lb_sku2 == null)
        {
            lb_sku2 = new Label("");
            lb_sku2.getStyleClass().add("note");
            lb_sku2.setAlignment(Pos.CENTER_RIGHT);
            lb_sku2.setMinWidth(60);
            lb_sku2.setMinHeight(27);
            HBox.setHgrow(lb_sku2, Priority.ALWAYS);
        }
        lb_sku2.setText("with this text");
        if (tf_sku2 == null)
        {
            tf_sku2 = new TextField("");
            tf_sku2.setPrefWidth(150);
        }
        else
            tf_sku2.setText("");
        hb_sku_2.getChildren().add(lb_sku2);
        hb_sku_2.getChildren().add(tf_sku2);
        hb_sku_2.setVisible(true);
    }
    
    @FXML
    private void onSKUAddOptionsActionClicked()
    {
        int i = cb_add_sku_options.getSelectionModel().getSelectedIndex();
        if (i > 0) // Actual option selected
            tf_sku1.setDisable(false);
        else
            tf_sku1.setDisable(true);
        
        if (i == 3) // SKU before some text
        {
            makeSKU2FieldVisible();
            lb_sku1.setText("before this text");
            // Must come after makeSKU2FieldVisible, which would otherwise overwrite this label.
            lb_sku2.setText("add this");
        }
        else if (i == 4) // SKU after some text
        {
            makeSKU2FieldVisible();
            lb_sku1.setText("after this text");
            lb_sku2.setText("add this");
        }
        else
        {
            lb_sku1.setText("");
            hb_sku_2.getChildren().clear();
            hb_sku_2.setVisible(false);
        }
    }
    
    @FXML
    private void onKeyPressed(KeyEvent event)
    {
        // Enter and Tab refresh the summary label without waiting for a focus change.
        if(event.getCode().equals(KeyCode.ENTER) || event.getCode() == KeyCode.TAB)
            updateLabelText();
    }
    
    @FXML
    public void onVariationDelete()
    {
        // Hands this controller to the parent, which owns the set of variation panels.
        parent.removeVariationController(this);
    }
    
    public String getFirstVariation()
    {
        return tf_variation1.getText().trim();
    }
    
    public String getFirstVariationOption()
    {
        return tf_option1.getText().trim();
    }
    
    public String getSecondVariation()
    {
        return tf_variation2.getText().trim();
    }
    
    public String getSecondVariationOption()
    {
        return tf_option2.getText().trim();
    }
    
    /**
     * Builds the explanatory label and toggles the second pair at the same time. With a complete
     * first pair it enables the second pair and names the lowercased variations, so "Color"/"Blue"
     * plus "Size"/"L" gives "color:blue and size:l". Without a complete first pair it disables the
     * second pair and shows the generic text. The second pair is named only when the first is
     * complete.
     */
    private void updateLabelText()
    {
        String message = "The changes you specify below will only affect your inventory items that have the variation ";
        String add = "";
        String tfv1 = tf_variation1.getText().trim();
        String tfo1 = tf_option1.getText().trim();
        String tfv2 = tf_variation2.getText().trim();
        String tfo2 = tf_option2.getText().trim();
        
        if (!tfv1.equals("") && !tfo1.equals(""))
        {
            tf_variation2.setDisable(false);
            tf_option2.setDisable(false);
            add = tfv1.toLowerCase() + ":" + tfo1.toLowerCase();
            if (!tfv2.equals("") && !tfo2.equals(""))
            {
                if (add.length() == 0)
                    add = tfv2 + ":" + tfo2;
                else
                    add += " and " + tfv2.toLowerCase() + ":" + tfo2.toLowerCase();
            }
        }
        else
        {
            tf_variation2.setDisable(true);
            tf_option2.setDisable(true);
        }
        
        if (add.length() > 0)
            lb_text.setText(message + add);
        else
            lb_text.setText("The changes you specify below will only affect your inventory items that have the options you entered above.");
        
    }
    
    public boolean getNewEnabled()
    {
        return cb_visible.isSelected();
    }
    
    /**
     * With an old price of 40, "Increase price by" 10 percent gives 44, and 10 in currency gives
     * 50. "Reduce price by" 20 percent gives 32. "Revert previous decrease of" 20 computes 40 *
     * 100 / 80 = 50, which undoes a 20 percent cut that turned 50 into 40. Rounding uses
     * Math.round, so 44.5 becomes 45. For index 0 or -1 the old price comes back unchanged, except
     * that rounding still applies when the box is ticked.
     */
    public float getNewPrice(float old)
    {
        float price = old;
        
        try
        {
            int i = cb_price.getSelectionModel().getSelectedIndex();
            if (i == 1)
                price = Float.parseFloat(tf_price.getText().trim());
            else if (i == 2)
            {
                int j = cb_price_absolute_percent.getSelectionModel().getSelectedIndex();
                if (j == 0)
                    price += Float.parseFloat(tf_price.getText().trim());
                else
                    price += (price * Float.parseFloat(tf_price.getText().trim()) / 100.0f);
            }
            else if (i == 3)
            {
                int j = cb_price_absolute_percent.getSelectionModel().getSelectedIndex();
                if (j == 0)
                    price -= Float.parseFloat(tf_price.getText().trim());
                else
                    price -= (price * Float.parseFloat(tf_price.getText().trim()) / 100.0f);
            }
            else if (i == 4)
                price = price * 100.0f / (100.0f - Float.parseFloat(tf_price.getText().trim()));
            if (checkbox_round.isSelected())
                price = Math.round(price);
        }
        catch(Exception e) { return price; } // Invalid input leaves the price unchanged
        
        return price;
    }
    
    /**
     * Applies the quantity action to old: with old 10 and input 3, set gives 3, increase gives 13
     * and reduce gives 7. Index 0 and unparseable text both return old.
     */
    public int getNewQuantity(int old)
    {
        int q = old;
        int i = cb_quantity.getSelectionModel().getSelectedIndex();
        
        try
        {
            if (i == 1)
                q = Integer.parseInt(tf_quantity.getText().trim());
            else if (i == 2)
                q += Integer.parseInt(tf_quantity.getText().trim());
            else if (i == 3)
                q -= Integer.parseInt(tf_quantity.getText().trim());
        }
        catch(Exception e) { return q; }
        
        return q;
    }
    
    /**
     * Edits old according to the SKU action, with the first field as the text to insert, delete,
     * replace or reset to.
     */
    public String getNewSKU(String old)
    {
        String sku = old;
        int i = cb_sku.getSelectionModel().getSelectedIndex();
        String temp = tf_sku1.getText(); // The first sku box is used in all workflow options
        
        if (i == 1) // Add to SKU
        {
            int j = cb_add_sku_options.getSelectionModel().getSelectedIndex();
            if (j == 1) // Beginning of SKU
                sku = temp + sku;
            else if (j == 2) // End of SKU
                sku = sku + temp;
            else if (j == 3) // SKU before some text
            {
                // Only the first occurrence of temp is used. With old "AB-12", temp "-" and second
                // field "X", the insertion lands before the match and gives "ABX-12". If temp is
                // absent, the SKU is unchanged.
                int pos = sku.indexOf(temp);
                if (pos != -1)
                {
                    String before = sku.substring(0, pos);
                    String after = sku.substring(pos, sku.length());
                    sku = before + tf_sku2.getText() + after;
                }
            }
            else if (j == 4) // SKU after some text
            {
                int pos = sku.indexOf(temp);
                if (pos != -1)
                {
                    // Cutting at pos + temp.length() places the insertion after the match, so the
                    // same "AB-12", "-" and "X" give "AB-X12".
                    String before = sku.substring(0, pos + temp.length());
                    String after = sku.substring(pos + temp.length(), sku.length());
                    sku = before + tf_sku2.getText() + after;
                }
            }
        }
        else if (i == 2) // Delete from SKU
            sku = sku.replace(temp, "");
        else if (i == 3) // Reset SKU
            sku = temp;
        else if (i == 4) // Find and replace
        {
            // Replaces every occurrence with the second field's text; "A-B" with "-" and "_" gives
            // "A_B".
            sku = sku.replace(temp, tf_sku2.getText());
        }
        return sku;
    }
}
