/*
 * Drives one variation panel of the listing editor: the user may pick a scale, then adds options
 * from the property's predefined values, all of them at once, or as typed text. Each accepted
 * option becomes an OptionBox in the flow pane and an entry in options, and the two are kept in
 * the same order. setData fills the panel; when the property has scales, choosing values waits for
 * a scale, which reaches showPredefinedOptions through the scale listener or action handler.
 * Option changes, photo linking and deletion call back into the parent controller, whose
 * toggle_photo flag lets only one variation link listing photos.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyScale;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;
import obvavel.views.MainFrameController;

import util.PhotoClickedEvent;
import util.RemoveOptionClickedEvent;

public class EtsyVariationViewController implements Initializable {

    @FXML
    private Label label_variationname;
    @FXML
    private Label label_option_error;
    @FXML
    private VBox main_container;
    @FXML
    private HBox hbox_variation_setting_header;
    @FXML
    private FlowPane flowpane_variation_setting_options;
    @FXML
    private ComboBox combobox_values;
    @FXML
    private ComboBox combobox_scales;
    @FXML
    private TextField tf_ownoption;
    @FXML
    private Button btn_addownoption;
    @FXML
    private CheckBox cb_photo;
    
    /**
     * The taxonomy property this panel edits; its scales list must stay in the same order as the
     * scale combo box items, because getScaleId, getScaleName and addOption index it with the
     * combo box selection index.
     */
    public  EtsyTaxonomyProperty property;

    private EtsyListingViewController parent_controller;
    private EtsyListing             listing;
        
    /**
     * Accepted options in the order they were added; index i matches the i-th OptionBox in the
     * flow pane, since addOption appends to both and the remove handler removes from both.
     */
    private Vector<EtsyTaxonomyPropertyValue> options = new Vector<>();
    
    private Stage primary_stage;
    
    private String property_name;
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Value choice, scale choice and free-text entry stay hidden until setData decides which
        // of them apply.
        combobox_values.setVisible(false);
        combobox_scales.setVisible(false);
        tf_ownoption.setVisible(false);
        btn_addownoption.setVisible(false);
    
        // Programmatic selection, as in setData, also goes through this listener, so a preselected
        // scale fills the values combo box at once.
        combobox_scales.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> comboboxScalesValueChanged());
    }
    
    /**
     * This overload takes the listing directly and leaves parent_controller and primary_stage
     * unset; paths that call back into the parent or open dialogs need the other overload.
     */
    public void setData(EtsyListing el, EtsyTaxonomyProperty p, String property_name, long scale) {
        
        property           = p;
        this.property_name = property_name;
        listing            = el;
        
        label_variationname.setText(property_name);

        if (p.scales.size() > 0) {
            
            combobox_scales.setVisible(true);
            combobox_scales.getItems().setAll(p.scales);
            
            // A scale of -1 means none is preselected, and the values combo box stays hidden until
            // the user picks one. The lookup builds a scale from the property id and scale id and
            // relies on indexOf's equality; an id that is not found is ignored the same way.
            if (scale != -1) {
                int i = p.scales.indexOf(new EtsyTaxonomyPropertyScale(p.property_id,scale));
                if (i != -1) {
                    combobox_scales.getSelectionModel().select(i);
                }
            }
            
        } else {
            // Without scales the scale combo box leaves the header and all possible values are
            // offered right away.
            hbox_variation_setting_header.getChildren().remove(combobox_scales);
            showPredefinedOptions(-1);
        }
    }
    
    /**
     * Same as the other overload, but keeps the parent controller, from which the listing is
     * taken, and the stage that owns the confirmation and message dialogs.
     */
    public void setData(EtsyListingViewController elvc, EtsyTaxonomyProperty p, String property_name, long scale, Stage ps) {
        
        property = p;
        this.property_name = property_name;
        
        parent_controller = elvc;
        listing           = elvc.etsy_listing;
        
        primary_stage = ps;
        
        label_variationname.setText(property_name);

        if (p.scales.size() > 0) {
            
            combobox_scales.setVisible(true);
            combobox_scales.getItems().setAll(p.scales);
            
            if (scale != -1) {
                int i = p.scales.indexOf(new EtsyTaxonomyPropertyScale(p.property_id,scale));
                if (i != -1) {
                    combobox_scales.getSelectionModel().select(i);
                }
            }
            
        } else {
            hbox_variation_setting_header.getChildren().remove(combobox_scales);
            showPredefinedOptions(-1);
        }
    }
    
    public String getPropertyName() {
        return property_name;
    }
    
    /**
     * Rejected input is dropped silently with no message, and refreshing the inventory panel is
     * left to the caller.
     */
    public void addOption(EtsyTaxonomyPropertyValue etpv) {

        OptionBox ob = new OptionBox(3,etpv);
        
        boolean check_ok = true;
        
        int i = combobox_scales.getSelectionModel().getSelectedIndex();
        if (i >= 0) {
            String n = property.scales.get(i).display_name;
            
            //measurement scales only accept numeric options
            if (n.equals("Kilograms") || n.equals("Grams") || n.equals("Ounces") || n.equals("Pounds") || n.equals("Inches") || n.equals("Centimeters") || n.equals("Feet") || n.equals("Yards") ||  n.equals("Fluid ounces") || n.equals("Fluid Ounces") || n.equals("Milliliters") || n.equals("Meters") || n.equals("Mililitres") || n.equals("Litres") || n.equals("Liters")) {
                // Accepted forms are decimals like "1.5" or ".5", integers like "-3", fractions
                // like "3/4" and mixed numbers like "1 1/2" with one space; "10 cm" matches none
                // and is refused.
                if (!etpv.name.matches("[+-]?([0-9]*[.])?[0-9]+") && !etpv.name.matches("[+-]?[0-9]+") && !etpv.name.matches("[+-]?[0-9]+[/][0-9]+") && !etpv.name.matches("[+-]?[0-9]+[ ][0-9]+[/][0-9]+")) {
                    check_ok = false;
                }
                
            }
        }
        
        // Skips empty names, options already present according to contains, and non-numeric values
        // on a measurement scale.
        if (!etpv.name.equals("") && (!options.contains(etpv)) && check_ok) {
            
            options.add(etpv);
            
            // The filter catches the custom events the OptionBox fires from its delete button and
            // photo label; other event types pass through unchanged.
            EventHandler eventHandler = new EventHandler() {
                @Override
                public void handle(Event t) {
                    if (t instanceof PhotoClickedEvent) {
                        // Stores the chosen photo index on the option itself; cancelling the
                        // dialog keeps the previous value.
                        etpv.variation_image_id = showPhotoSelectionDialog(etpv);
                        parent_controller.updateInventoryPanel();
                    } else if (t instanceof RemoveOptionClickedEvent) {
                        // The filter is registered on the OptionBox, so the source is that box and
                        // its value is the option to drop from both lists.
                        OptionBox b = (OptionBox)t.getSource();
                        options.remove(b.value);
                        flowpane_variation_setting_options.getChildren().remove(b);
                        parent_controller.updateInventoryPanel();
                    }
                }
            };

            ob.addEventFilter(Event.ANY,eventHandler);
            
            if (cb_photo.isSelected()) {
                ob.addPhotoButton();
            }
            
            flowpane_variation_setting_options.getChildren().add(ob);
        }
    }
    
    /**
     * Opens a modal dialog over the parent's Etsy images and returns the chosen photo index.
     * Cancel or closing gives an empty result and returns the option's current variation_image_id;
     * any exception while loading or showing prints a message and returns -1.
     */
    public long showPhotoSelectionDialog(EtsyTaxonomyPropertyValue etpv) {
        
        try {
        
            Dialog<Integer> dialog = new Dialog<Integer>();
            dialog.setHeaderText("Choose a photo to link with this variation option:");
            dialog.setResizable(true);

            FXMLLoader fxmlLoader = new FXMLLoader(EtsyVariationViewController.class.getResource("EtsyVariationPhotoSelectionView.fxml"));            

            AnchorPane ap = (AnchorPane)fxmlLoader.load();

            EtsyVariationPhotoSelectionViewController controller = (EtsyVariationPhotoSelectionViewController)fxmlLoader.getController();

            controller.setData(parent_controller.getEtsyImages(),etpv);

            dialog.getDialogPane().setContent(ap);

            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeCancel);
            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            // OK maps to the selected index and any other button to null, which showAndWait
            // reports as an empty Optional.
            dialog.setResultConverter(b -> b == buttonTypeOk ? (int) controller.getSelectedPhotoIndex() : null);

            Optional<Integer> result = dialog.showAndWait();

            if (!result.isPresent()) return etpv.variation_image_id;
            
            return controller.getSelectedPhotoIndex();

        } catch (Exception ex) {
            System.out.println("Exception in EtsyVariationViewController:showPhotoSelectionDialog: " + ex);
            return -1;
        }
    }
    
    @FXML
    public void onVariationDelete(ActionEvent e) {
        
        // askQuestion waits for the answer; nothing changes unless it returns true.
        boolean response = MainFrameController.askQuestion("Are you sure you want to delete this variation type along with its options?",primary_stage);
        
        if (response) {
            // Frees the parent's photo-link slot so another variation can be linked once this one
            // is gone.
            if (cb_photo.isSelected()) {
                parent_controller.toggle_photo=0;
            }
            parent_controller.updateInventoryPanel();
            parent_controller.removeVariationController(this);
        }
    }

    @FXML
    public void onComboboxScalesAction(ActionEvent e) {
                
        comboboxScalesValueChanged();
    }
    
    /**
     * Reached from both the selection listener and the action handler, so it may run twice for one
     * choice; repeating is harmless because it hides the inputs and showPredefinedOptions clears
     * and refills the list each time.
     */
    private void comboboxScalesValueChanged() {
        
        //when a new scale is selected -> make sure that the right
        //options will be displayed
        
        combobox_values.setVisible(false);
        tf_ownoption.setVisible(false);
        btn_addownoption.setVisible(false);

        if (combobox_scales.getSelectionModel().getSelectedIndex() >= 0) {

            EtsyTaxonomyPropertyScale s = (EtsyTaxonomyPropertyScale)combobox_scales.getSelectionModel().getSelectedItem();
            showPredefinedOptions(s.scale_id);
        }

    }

    @FXML
    public void onComboboxValuesAction(ActionEvent e) {

        tf_ownoption.setVisible(false);
        btn_addownoption.setVisible(false);

        if (combobox_values.getSelectionModel().getSelectedIndex() >= 0) {

            EtsyTaxonomyPropertyValue v = (EtsyTaxonomyPropertyValue)combobox_values.getSelectionModel().getSelectedItem();

            //value_id -2 means "add all", -3 means "add your own option"
            if (v.value_id == -2) {
                // addOption skips values already present, so choosing this entry again adds
                // nothing new; the inventory panel is refreshed once after the loop rather than
                // per value.
                property.possible_values.forEach((etpv) -> {
                    if (combobox_values.getItems().contains(etpv)) { //only the values shown for the selected scale
                        addOption(etpv);
                    }
                });
                parent_controller.updateInventoryPanel();
            } else if (v.value_id == -3) {
                tf_ownoption.setVisible(true);
                btn_addownoption.setVisible(true);
            } else {
                addOption(v);
                parent_controller.updateInventoryPanel();
            }

        }
    }

    private boolean checkOptionValidity(String s) {

        // The caller trims first, so "  ab  " counts as 2 characters and blank input fails.
        if (s.length()>=1 && s.length()<=EtsyConnect.ETSY_VARIATION_OPTION_CHARACTER_LIMIT) {
            return true;
        }

        return false;

    }

    /**
     * Shared by the add button and the Enter key. A valid entry becomes a new value with the
     * property's id and the field is cleared; an invalid one keeps the text and shows the error in
     * red. A valid entry can still be dropped by addOption, as a duplicate or a non-numeric value
     * on a measurement scale.
     */
    private void addOwnOptionClicked() {
        
        label_option_error.setTextFill(Color.GREY);
        label_option_error.setText("");
        
        if (checkOptionValidity(tf_ownoption.getText().trim())) {
            addOption(new EtsyTaxonomyPropertyValue(tf_ownoption.getText().trim(),property.property_id));
            parent_controller.updateInventoryPanel();
            tf_ownoption.setText("");
        } else {
            label_option_error.setTextFill(Color.RED);
            label_option_error.setText("Options have to have between 1 and 20 characters");
        }
    }
    
    @FXML
    public void onAddOwnOptionAction(ActionEvent e) {
        addOwnOptionClicked();
    }

    @FXML
    public void onAddOwnOptionKeyPressedAction(KeyEvent e) {
        
        if (e.getCode().equals(KeyCode.ENTER)) {
            addOwnOptionClicked();
        }
    }
    
    /**
     * Rebuilds the values list for one scale id, or for all values when given -1. Sentinel entries
     * with value_id -2 and -3 go after the real values and are handled in onComboboxValuesAction.
     */
    private void showPredefinedOptions(long scale_id) {
            
        tf_ownoption.setVisible(false);
        btn_addownoption.setVisible(false);

        combobox_values.getItems().clear();
        combobox_values.setVisible(true);
        
        if (scale_id != -1) {
            for (EtsyTaxonomyPropertyValue etpv : property.possible_values) {
                if (etpv.scale_id == scale_id) {
                    combobox_values.getItems().add(etpv);
                }
            }
        } else {
            combobox_values.getItems().setAll(property.possible_values);
        }

        // "add all" is offered only when at least one real value is listed.
        if (combobox_values.getItems().size() > 0) {
            combobox_values.getItems().add(new EtsyTaxonomyPropertyValue(-1,-2,"- add all of the above"));
        }
        combobox_values.getItems().add(new EtsyTaxonomyPropertyValue(-1,-3,"- add your own option"));
        
        // Only the own-option entry is left, so it is selected and the text field shown directly;
        // a scale with no predefined values opens straight to free-text entry.
        if (combobox_values.getItems().size() == 1) {
            combobox_values.getSelectionModel().select(0);
            tf_ownoption.setVisible(true);
            btn_addownoption.setVisible(true);
        }
       
    }
    
    /**
     * Marks this variation as photo-linked without asking and takes the parent's slot; boxes
     * already shown get no photo button, but options added later get one in addOption.
     */
    public void checkPhotoCheckbox() {
        cb_photo.setSelected(true);
        parent_controller.toggle_photo=1;
        
        old_value = true;
    }
    
    /**
     * Releases the parent's slot only if it is taken; the flag is one value on the parent, so this
     * clears it whichever panel set it.
     */
    public void uncheckPhotoCheckbox() {
        cb_photo.setSelected(false);
        if (parent_controller.toggle_photo == 1) {
            parent_controller.toggle_photo = 0;
        }
        
        old_value = false;
    }
    
    public boolean isLinkedToPhotos() {
        return cb_photo.isSelected();
    }
    
    /**
     * Checkbox state after the last click handler run or set by checkPhotoCheckbox and
     * uncheckPhotoCheckbox; comparing it with the current state tells whether the click checked or
     * unchecked the box.
     */
    boolean old_value = false;
    
    @FXML 
    public void onLinkListingPhotosClicked() {
        
        if (!cb_photo.isSelected() && old_value) {
            
            // Kept checked while the question is open, so the box only goes off once the user
            // confirms.
            cb_photo.setSelected(true);

            boolean response = MainFrameController.askQuestion("Are you sure you want to disassociate the photos you previously linked with this variation type?",primary_stage);
            
            if (response) {

                cb_photo.setSelected(false);

                int n = flowpane_variation_setting_options.getChildren().size();

                // Index i of the flow pane and of options is the same option; each loses its photo
                // button and its image link, -1 meaning none.
                for(int i=0; i<n; i++) {
                    OptionBox ob = (OptionBox)flowpane_variation_setting_options.getChildren().get(i);
                    ob.removePhotoButton();
                    options.get(i).variation_image_id = -1;
                }
                
                parent_controller.toggle_photo=0;
                parent_controller.updateInventoryPanel();
            
            } else {
                
                cb_photo.setSelected(true);
            }
            
        } else if (cb_photo.isSelected() && !old_value) {
            // 0 means no variation of the parent currently holds the photo link.
            if (parent_controller.toggle_photo == 0) {
                //only allow photo option for one variation type

                int n = flowpane_variation_setting_options.getChildren().size();

                for(int i=0; i<n; i++) {
                    OptionBox ob = (OptionBox)flowpane_variation_setting_options.getChildren().get(i);
                    ob.addPhotoButton();
                }
                
                parent_controller.toggle_photo=1;
            
            } else {
                cb_photo.setSelected(false); //was true before this
                MainFrameController.showMessage("You can link your listing photos to one variation property only.", primary_stage);
            }
            
            
        }
        
        //update old_value -> next time
        old_value = cb_photo.isSelected();
    }
    
    public EtsyTaxonomyProperty getProperty() {
        return property;
    }
    
    public String getDisplayName() {
        return label_variationname.getText();
    }

    /**
     * Returns -1 when no scale is selected or the property has no scales, since the combo box then
     * has no selection.
     */
    public long getScaleId() {
    
        int i = combobox_scales.getSelectionModel().getSelectedIndex();
        if (i >= 0) {
            return property.scales.get(i).scale_id;
        }
        
        return -1;
    }
    
    public String getScaleName() {
        
        int i = combobox_scales.getSelectionModel().getSelectedIndex();
        if (i >= 0) {
            return property.scales.get(i).display_name;
        }
        return "";
    }
    
    /**
     * Returns the field itself, not a copy; changes made through it bypass the flow pane and break
     * the index match with the option boxes.
     */
    public Vector<EtsyTaxonomyPropertyValue> getOptions() {
        return options;
    }
}
