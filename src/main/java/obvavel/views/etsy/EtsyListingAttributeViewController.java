/*
 * Builds the input controls for one Etsy taxonomy property and reads the user's choice back.
 * setData picks a layout by property kind: check boxes for multi-valued properties, a scale combo
 * box followed by a value control when scales exist, otherwise a single combo box or text field.
 * It pre-fills the controls from the listing's matching attribute. getData depends on that layout,
 * reading children of attribute_values_panel by position, so setData must run before getData,
 * isRequired or the enable methods.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyScale;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;

public class EtsyListingAttributeViewController implements Initializable {

    @FXML
    private HBox attribute_values_panel;
    @FXML
    private Label label_name;
    @FXML
    private Label label_description;

    /**
     * The property passed to the latest setData; getData and isRequired read it.
     */
    EtsyTaxonomyProperty prop;
    /**
     * Stays true until the first setData finishes. The scale listener reads it so that it
     * pre-fills values from the listing only during that first setup, not when the user picks
     * another scale later.
     */
    boolean first_time = true;

    /**
     * Holds the check boxes of a multi-valued property; the five-item limit and getData both read
     * from it.
     */
    CheckBoxGroup cbg = new CheckBoxGroup();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {   	

    }

    public void setData(EtsyTaxonomyProperty p, EtsyListing l, boolean with_empty_option)
    {
        this.prop = p;

        // Gucken, ob diese Property in der Liste der von diesem Artikel verwendeten Attribute vorhanden ist
        int i = -1;
        if (l != null)
            i = l.attributes.indexOf(new EtsyPropertyValue(p.property_id));

        // Required properties get a trailing asterisk, and optional ones get the "Optional"
        // description.
        if (!p.is_required)
        {
            label_name.setText(this.prop.display_name);
            label_description.setText("Optional");
        }
        else
            label_name.setText(this.prop.display_name + "*");

        // Mehrfachauswahl
        if (p.is_multivalued)
        {
            attribute_values_panel.getChildren().clear();
            VBox vb = new VBox(10);
            
            for(EtsyTaxonomyPropertyValue s : p.possible_values)
            {
                CheckBox cb = new CheckBox(s.name);
                // The value id is kept in the node id so that getData can parse it back with
                // Long.parseLong.
                cb.setId(s.value_id + "");
                vb.getChildren().add(cb);

                // A box is pre-checked when the listing's attribute contains its name. Values in
                // selected_values are also checked but disabled, so the user cannot clear them,
                // and they still count toward the limit.
                if (i >= 0 && l.attributes.get(i).values.contains(s.name))
                    cb.setSelected(true);
                if (p.selected_values.contains(s))
                {
                    cb.setSelected(true);
                    cb.setDisable(true);
                }
                
                // The listener is attached after the initial selection, so pre-checked boxes are
                // never undone by the limit.
                cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue ov,Boolean old_val, Boolean new_val) {
                        // The count already includes the box that was just checked. With 5
                        // checked, a sixth makes the count 6, which is more than 5, so the box
                        // unchecks itself.
                        if (new_val)
                        {
                            if (cbg.numberOfSelectedCheckboxesInGroup() > 5)
                            cb.setSelected(false);
                        }
                    }   
                });
                
                cbg.group.add(cb);
            }

            if (p.possible_values.size() > 5) // Wenn es mehr als 5 Optionen gibt, muss gescrollt werden
            {            
                // The hint label goes into the VBox but not into cbg, so it does not affect the
                // count or getData.
                vb.getChildren().add(0, new Label("Select up to 5"));
                ScrollPane sp = new ScrollPane();
                sp.setStyle("-fx-padding:10px");
                sp.setMinHeight(150.0);
                sp.setPrefWidth(450.0);
                sp.setContent(vb);

                attribute_values_panel.getChildren().add(sp);
            }
            else
                attribute_values_panel.getChildren().add(vb);
        }
        else if (p.scales.size() > 0)
        {                  
            // This inserts an empty scale at index 0 of the property's own list, and a new one on
            // every call. getData treats selected index 0 as "no scale".
            p.scales.add(0, new EtsyTaxonomyPropertyScale("")); // Leere Auswahl ergänzen

            ComboBox<EtsyTaxonomyPropertyScale> scales = new ComboBox<EtsyTaxonomyPropertyScale>();
            scales.getItems().setAll(p.scales);
            
            // The listener fires whenever the scale selection changes, including the programmatic
            // select below. It rebuilds the value control that sits after the scale combo at child
            // index 1.
            scales.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue ov, Object t, Object t1)
                {
                    EtsyTaxonomyPropertyScale ss = scales.getSelectionModel().getSelectedItem();

                    // Removing from index 1 keeps the scale combo at index 0. With only the combo
                    // present, remove(1, 1) removes nothing.
                    if (attribute_values_panel.getChildren().size() > 0)
                        attribute_values_panel.getChildren().remove(1, attribute_values_panel.getChildren().size()); // Alles entfernen, bis auf die Skalierung
                    
                    // The empty scale leaves only the scale combo, so getData finds no value
                    // control.
                    if (!ss.display_name.equals(""))
                    {
                        ObservableList list = FXCollections.observableList(p.getPossibleValuesForScale(ss.scale_id));

                        // A scale with no predefined values gets a free text field instead of a
                        // list.
                        if (list.size() == 0) // Keine Auswahl, sondern freie Eingabe
                        {
                            TextField tf = new TextField();

                            if (first_time && l != null)
                            {
                                // Gucken, ob diese Property in der Liste der von diesem Artikel verwendeten Attribute vorhanden ist
                                int i = l.attributes.indexOf(new EtsyPropertyValue(p.property_id));
                                if (i >= 0)
                                {
                                    if (l.attributes.get(i).values.size() > 0)
                                        tf.setText(l.attributes.get(i).values.firstElement());
                                }
                            }

                            attribute_values_panel.getChildren().add(tf);
                        }
                        else // Feste Werte zur Auswahl
                        {
                            ComboBox<EtsyTaxonomyPropertyValue> values = new ComboBox<EtsyTaxonomyPropertyValue>(list);
                            attribute_values_panel.getChildren().add(values);

                            if (first_time && l != null)
                            {
                                // Gucken, ob diese Property in der Liste der von diesem Artikel verwendeten Attribute vorhanden ist
                                int i = l.attributes.indexOf(new EtsyPropertyValue(p.property_id));
                                if (i >= 0)
                                {
                                    if (l.attributes.get(i).values.size() > 0)
                                        values.getSelectionModel().select(new EtsyTaxonomyPropertyValue(l.attributes.get(i).property_id, l.attributes.get(i).value_ids.firstElement()));
                                }
                            }

                        }
                    }
                }    
            });
            
            // The scale combo is added before any selection is made, so it is child 0 by the time
            // the listener adds child 1.
            attribute_values_panel.getChildren().add(scales);                
            
            if (i >= 0)
            {
                if (l.attributes.get(i).values.size() > 0)
                {
                    // Selecting the scale runs the listener synchronously, and the listener
                    // creates child 1. The code after this line therefore fills a control that
                    // already exists.
                    scales.getSelectionModel().select(new EtsyTaxonomyPropertyScale(l.attributes.get(i).property_id, l.attributes.get(i).scale_id));
                    
                    if (attribute_values_panel.getChildren().size() > 1)
                    {
                        // The listing's first value is written again here, whichever kind of
                        // control the listener created for the scale.
                        if (attribute_values_panel.getChildren().get(1) instanceof TextField)
                        {
                            TextField tf = (TextField) attribute_values_panel.getChildren().get(1);
                            tf.setText(l.attributes.get(i).values.firstElement());
                        }
                        else if (attribute_values_panel.getChildren().get(1) instanceof ComboBox)
                        {
                            ComboBox<EtsyTaxonomyPropertyValue> values = (ComboBox<EtsyTaxonomyPropertyValue>) attribute_values_panel.getChildren().get(1);
                            values.getSelectionModel().select(new EtsyTaxonomyPropertyValue(l.attributes.get(i).values.firstElement()));
                        }
                    }
                }
            }
        }
        else if (p.scales.size() == 0)
        {
            // Without scales and without predefined values, the user types the value freely.
            if (p.possible_values.size() == 0)
            {
                TextField tf = new TextField();

                if (first_time && l != null)
                {
                    // Gucken, ob diese Property in der Liste der von diesem Artikel verwendeten Attribute vorhanden ist
                    int in = l.attributes.indexOf(new EtsyPropertyValue(p.property_id));
                    if (in >= 0)
                    {
                        if (l.attributes.get(in).values.size() > 0)
                            tf.setText(l.attributes.get(in).values.firstElement());
                    }
                }

                attribute_values_panel.getChildren().add(tf);
            }
            else
            {
                if (with_empty_option)
                {
                    // This inserts the empty entry into the property's own list. getData skips any
                    // entry whose value_id is -1, which the existing comment there marks as the
                    // empty choice.
                    p.possible_values.add(0, new EtsyTaxonomyPropertyValue(""));
                }

                ComboBox<EtsyTaxonomyPropertyValue> cb_values = new ComboBox<EtsyTaxonomyPropertyValue>(); // Feste Werte zur Auswahl
                cb_values.getItems().addAll(p.possible_values);

                if (i >= 0 && l.attributes.get(i).values.size() > 0)
                    cb_values.getSelectionModel().select(new EtsyTaxonomyPropertyValue(l.attributes.get(i).property_id, l.attributes.get(i).value_ids.firstElement(), l.attributes.get(i).values.firstElement()));

                attribute_values_panel.getChildren().add(cb_values);
            }
       
        }

        // From here on, scale changes no longer pre-fill values from the listing.
        first_time = false;
    }

    public boolean isRequired()
    {
        return this.prop.is_required;
    }

    /**
     * Returns an EtsyPropertyValue with this property's id and display name. Its value lists stay
     * empty when nothing valid was chosen, so callers can test for an empty choice without
     * handling null.
     */
    public EtsyPropertyValue getData()
    {
        EtsyPropertyValue e = new EtsyPropertyValue(this.prop.property_id);
        e.property_name = prop.display_name;

        if (prop.is_multivalued)
        {
            // Every checked box is included, also the disabled ones preselected from
            // selected_values.
            for (CheckBox cb : cbg.group)
            {
                if (cb.isSelected())
                {
                    e.value_ids.add(Long.parseLong(cb.getId()));
                    e.values.add(cb.getText());
                }
            }
        }
        else if (prop.scales.size() > 0)
        {
            // In the scale layout, child 0 is always the scale combo, because setData added it
            // before any value control.
            ComboBox<EtsyTaxonomyPropertyScale> scales = (ComboBox<EtsyTaxonomyPropertyScale>) attribute_values_panel.getChildren().get(0);

            if (attribute_values_panel.getChildren().size() > 1)
            {
                if (attribute_values_panel.getChildren().get(1) instanceof TextField)
                {
                     TextField tf = (TextField) attribute_values_panel.getChildren().get(1);
                     // Index 0 is the empty scale, so both a real scale and non-empty text are
                     // needed. The text is not trimmed here, unlike the plain text field below.
                     if (scales.getSelectionModel().getSelectedIndex() > 0 && !tf.getText().equals(""))
                     {
                         e.scale_id = scales.getSelectionModel().getSelectedItem().scale_id;
                         e.values.add(tf.getText());
                     }
                }
                else if (attribute_values_panel.getChildren().get(1) instanceof ComboBox)
                {
                     ComboBox<EtsyTaxonomyPropertyValue> values = (ComboBox<EtsyTaxonomyPropertyValue>) attribute_values_panel.getChildren().get(1);
                     // A value is reported only with a real scale (index above 0) and a selected
                     // list entry.
                     if (scales.getSelectionModel().getSelectedIndex() > 0 && values.getSelectionModel().getSelectedIndex() >= 0)
                     {
                         e.scale_id = scales.getSelectionModel().getSelectedItem().scale_id;
                         e.value_ids.add(values.getSelectionModel().getSelectedItem().value_id);
                         e.values.add(values.getSelectionModel().getSelectedItem().name);
                     }
                }
            }
        }
        else if (prop.scales.size() == 0)
        {
            if (prop.possible_values.size() > 0)
            {
                ComboBox<EtsyTaxonomyPropertyValue> values = (ComboBox<EtsyTaxonomyPropertyValue>) attribute_values_panel.getChildren().get(0);
                if (values.getSelectionModel().getSelectedIndex() >= 0)
                {
                    EtsyTaxonomyPropertyValue v = values.getSelectionModel().getSelectedItem();
                    if (v.value_id != -1) // -1=Leerauswahl
                    {
                        e.value_ids.add(v.value_id);
                        e.values.add(v.name);
                    }
                }
            }
            else
            {
                // Without scales or predefined values, child 0 is the text field. Text that is
                // blank after trimming yields no value.
                TextField tf = (TextField) attribute_values_panel.getChildren().get(0);
                if (!tf.getText().trim().equals(""))
                    e.values.add(tf.getText().trim());
            }
        }
        
        return e;
    }

    public void disableAttribute() {
        // Disabling the panel disables every control inside it, and getData still reads their
        // current state.
        attribute_values_panel.setDisable(true);
    }

    public void enableAttribute() {
        attribute_values_panel.setDisable(false);
    }

    public boolean isAttributeDisabled() {
        return attribute_values_panel.isDisabled();
    }


}
