/*
 * Builds one block for entering a batch-added inventory offering: two variation name/option pairs,
 * then visibility, price, quantity, processing profile and SKU. All four variation fields share
 * one text listener that calls update(), which keeps the second pair disabled until the first pair
 * is filled. Callers read the entered values through the getters and use isCompatible to match
 * this block against a product's property values. getProductOffering builds an EtsyOffering, or
 * returns null when price, quantity or readiness state fail its checks. The X button fires a
 * RemoveOptionClickedEvent from this node so that an enclosing handler can remove the block.
 */
package obvavel.views.etsy;

import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyShop;

import util.RemoveOptionClickedEvent;

class EtsyOfferingBatchAddView extends VBox
{
    /**
     * The variation and option getters trim their text, while getSKU and checkSKU use the SKU text
     * exactly as typed.
     */
    TextField tf_variation1, tf_variation2, tf_option1, tf_option2,
              tf_price, tf_quantity, tf_sku;
    CheckBox cb_visible;
    /**
     * Raw ComboBox holding the shop's EtsyProcessingProfile objects, so getProcessingProfileId has
     * to cast the selected item.
     */
    ComboBox cb_processing_profiles;
    
    public EtsyOfferingBatchAddView(EtsyShop es)
    {
        super(10);
        setPadding(new Insets(10, 5, 0.0f, 5));
        setBackground(new Background(new BackgroundFill(Color.WHITESMOKE, null, null)));
        
        // Define top two rows for defining for first and second level variations
        HBox first = new HBox(10);
        first.setPadding(new Insets(0.0f, 10, 10, 10));
        first.getChildren().add(new Label("Variation type:"));
        tf_variation1 = new TextField();
        tf_variation1.setPrefWidth(160.0f);
        tf_variation1.setPromptText("Primary color");
        first.getChildren().add(tf_variation1);
        first.getChildren().add(new Label("Option:"));
        tf_option1 = new TextField();
        tf_option1.setPrefWidth(160.0f);
        tf_option1.setPromptText("Blue");
        first.getChildren().add(tf_option1);
        Region r = new Region();
        // The growing empty region pushes the delete button to the right edge of the first row.
        HBox.setHgrow(r, Priority.ALWAYS);
        first.getChildren().add(r);
        Button delete_button = new Button("X");
        // The event is fired on this view itself, so it travels up the scene graph to whatever
        // container handles RemoveOptionClickedEvent.
        delete_button.setOnAction(e -> fireEvent(new RemoveOptionClickedEvent()));
        delete_button.getStyleClass().add("red_delete_button");
        // Keeping the button out of the focus order lets Tab move straight from the first option
        // field to the next input.
        delete_button.setFocusTraversable(false);
        first.getChildren().add(delete_button);
        getChildren().add(first);
        
        HBox second = new HBox(10);
        second.setPadding(new Insets(0.0f, 10, 10, 10));
        second.getChildren().add(new Label("Variation type:"));
        tf_variation2 = new TextField();
        tf_variation2.setPrefWidth(160.0f);
        second.getChildren().add(tf_variation2);
        second.getChildren().add(new Label("Option:"));
        tf_option2 = new TextField();
        tf_option2.setPrefWidth(160.0f);
        second.getChildren().add(tf_option2);
        getChildren().add(second);
        
        Separator separator = new Separator(Orientation.HORIZONTAL);
        // The negative top inset pulls the separator up into the gap left by the second row's
        // bottom padding.
        separator.setPadding(new Insets(-5.0f, 10, 0, 10));
        getChildren().add(separator);
        
        // Define second row boxes
        VBox third = new VBox(10);
        third.setPadding(new Insets(5.0f, 10, 10, 20));
        
        HBox v = new HBox(10);
        Label lv = new Label("Visible");
        lv.setMinWidth(60.0f);
        lv.setMaxWidth(60.0f);
        v.getChildren().add(lv);
        cb_visible = new CheckBox();
        // New offerings start visible unless the user unticks the box.
        cb_visible.setSelected(true);
        v.getChildren().add(cb_visible);
        third.getChildren().add(v);
        
        HBox p = new HBox(10);
        Label lp = new Label("Price");
        lp.setMinWidth(60.0f);
        lp.setMaxWidth(60.0f);
        p.getChildren().add(lp);
        tf_price = new TextField();
        tf_price.setPrefWidth(100.0f);
        p.getChildren().add(tf_price);
        third.getChildren().add(p);
        
        HBox q = new HBox(10);
        Label lq = new Label("Quantity");
        lq.setMinWidth(60.0f);
        lq.setMaxWidth(60.0f);
        q.getChildren().add(lq);
        tf_quantity = new TextField();
        tf_quantity.setPrefWidth(100.0f);
        q.getChildren().add(tf_quantity);
        third.getChildren().add(q);
        
        // Processing Profiles
        HBox pp = new HBox(10);
        Label lpp = new Label("Processing Profile");
        lpp.setMinWidth(120.0f);
        lpp.setMaxWidth(120.0f);
        pp.getChildren().add(lpp);
        cb_processing_profiles = new ComboBox();
        cb_processing_profiles.getItems().setAll(es.processing_profiles);
        // Preselecting the first profile gives getProcessingProfileId a selection whenever the
        // shop has at least one profile.
        cb_processing_profiles.getSelectionModel().selectFirst();
        pp.getChildren().add(cb_processing_profiles);
        third.getChildren().add(pp);
        
        // SKU
        HBox s = new HBox(10);
        Label ls = new Label("SKU");
        ls.setMinWidth(60.0f);
        ls.setMaxWidth(60.0f);
        s.getChildren().add(ls);
        tf_sku = new TextField();
        tf_sku.setPrefWidth(100.0f);
        s.getChildren().add(tf_sku);
        third.getChildren().add(s);
        
        getChildren().add(third);
        
        
        // Handle variation 1 & 2 name and option value text field changes
        ChangeListener cl = new ChangeListener<String>()
        {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                update();
            }
        };
        tf_variation1.textProperty().addListener(cl);
        tf_variation2. textProperty().addListener(cl);
        tf_option1.   textProperty().addListener(cl);
        tf_option2.   textProperty().addListener(cl);
        
        // set defaults
        tf_variation2.setDisable(true);
        tf_option2.setDisable(true);
    }
    
    /**
     * Enables the second variation/option pair only when both first-row fields hold non-blank text
     * after trimming. For example, "Color"/"Blue" unlocks it, while "Color" with a blank option
     * disables it again. Disabling does not clear the text already in the second pair.
     */
    private void update()
    {
        String tfv1 = tf_variation1.getText().trim();
        String tfo1 = tf_option1.getText().trim();
        String tfv2 = tf_variation2.getText().trim();
        String tfo2 = tf_option2.getText().trim();
        
        if (!tfv1.equals("") && !tfo1.equals(""))
        {
            tf_variation2.setDisable(false);
            tf_option2.setDisable(false);
            if (!tfv2.equals("") && !tfo2.equals(""))
                return;
        }
        else
        {
            tf_variation2.setDisable(true);
            tf_option2.setDisable(true);
        }
    }
    
    /**
     * Checks whether this block has the same variation shape as a product's property values. The
     * number of values must equal the number of filled pairs (one or two), and each variation name
     * must equal the matching property_name in order. Option values are not compared. With
     * "Color"/"Blue" filled and the second pair empty, [Color] matches but [Size] and [Color,
     * Size] do not; an empty vector never matches.
     */
    public boolean isCompatible(Vector<EtsyPropertyValue> values)
    {
        if (values.size() == 0)
            return false;
        else if (values.size() == 1 && isFirstVariationSet() && !isSecondVariationSet())
        {
            if (tf_variation1.getText().trim().equals(values.get(0).property_name))
                return true;
        }
        else if (values.size() == 2 && isFirstVariationSet() && isSecondVariationSet())
        {
            if (tf_variation1.getText().trim().equals(values.get(0).property_name) &&
                tf_variation2.getText().trim().equals(values.get(1).property_name))
                return true;
        }
        
        return false;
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
     * A pair counts as set only when both its type and its option are non-blank after trimming.
     */
    public boolean isFirstVariationSet()
    {
        if (tf_variation1.getText().trim().equals("") || tf_option1.getText().trim().equals(""))
            return false;
        
        return true;
    }
    
    public boolean isSecondVariationSet()
    {
        if (tf_variation2.getText().trim().equals("") || tf_option2.getText().trim().equals(""))
            return false;
        
        return true;
    }
    
    /**
     * Only the first pair is checked here.
     */
    public boolean actionTakenRelatedToInventory()
    {
        if (isFirstVariationSet())
            return true;
        
        return false;
    }
    
    /**
     * Builds an offering from the visibility box, price and quantity. It returns null if price or
     * quantity falls outside the EtsyConnect limits, or if the offering's readiness_state_id is
     * -1. An unparseable price or quantity reaches these checks as -1, and the catch turns any
     * exception during the checks into a null result as well.
     */
    public EtsyOffering getProductOffering()
    {
        EtsyOffering eo = new EtsyOffering();
        
        eo.is_enabled = cb_visible.isSelected();
        
        eo.price = getPrice();
        eo.quantity = getQuantity();
        
        try
        {
            if (eo.price < EtsyConnect.ETSY_MIN_PRICE || eo.price > EtsyConnect.ETSY_MAX_PRICE)
                return null;
            if (eo.quantity < EtsyConnect.ETSY_MIN_QUANTITY || eo.quantity > EtsyConnect.ETSY_MAX_QUANTITY)
                return null;    // TODO: Write a message here
            if (eo.readiness_state_id == -1)
            {
                System.out.println("Processing profile not defined for this product.");
                return null;
            }
        }
        catch(Exception e)
        {
            return null;
        }
        return eo;
    }

    /**
     * Returns -1 for blank or non-numeric text, since Float.parseFloat throws on it; "12.50" gives
     * 12.5.
     */
    public float getPrice()
    {
        try
        {
            return Float.parseFloat(tf_price.getText().trim());
        }
        catch(Exception e)
        {
            return -1;
        }
    }
    
    public boolean getVisible()
    {
        return cb_visible.isSelected();
    }
    
    /**
     * Uses the same -1 fallback for any text Integer.parseInt rejects, including decimals such as
     * "3.0".
     */
    public int getQuantity()
    {
        try
        {
            return Integer.parseInt(tf_quantity.getText().trim());
        }
        catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Returns the readiness_state_id of the profile chosen in the combo box.
     */
    public Long getProcessingProfileId()
    {
        EtsyProcessingProfile epp = (EtsyProcessingProfile)cb_processing_profiles.getSelectionModel().getSelectedItem();
        return epp.readiness_state_id;
    }
    
    /**
     * Checks the untrimmed length, so surrounding spaces count toward ETSY_SKU_CHARACTER_LIMIT.
     */
    public boolean checkSKU()
    {
        if (tf_sku.getText().length() > EtsyConnect.ETSY_SKU_CHARACTER_LIMIT)
            return false;
        
        return true;
    }
    
    public String getSKU()
    {
        return tf_sku.getText();
    }
}
