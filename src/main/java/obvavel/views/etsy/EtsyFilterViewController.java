/*
 * Backs an Etsy listing filter dialog: it fills choice lists from a shop and from shared Etsy
 * data, collects text, category, shipping, price, quantity and variation criteria, and keeps the
 * listings that pass all active criteria. setData must run first; it supplies the listings, the
 * shop and the owning stage. The Apply button copies matches from original_listings into filtered
 * on a background Task while a blurred progress overlay covers the form. When the search is not
 * empty, the owning stage is then asked to close, so the caller can read the matches through
 * getResults. The Clear button resets every control and empties filtered.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.effect.BoxBlur;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obvavel.Main;
import obvavel.data_types.Location;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsySection;
import obvavel.data_types.etsy.EtsyShippingDestination;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomy;
import obvavel.data_types.etsy.EtsyWhat;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.data_types.etsy.EtsyWho;

/**
 * Each combo box except cb_processing_profiles gets a blank placeholder at index 0, so a selected
 * index above zero means that filter is active. The variation panel keeps its "add more" button as
 * its last child.
 */
public class EtsyFilterViewController implements Initializable {

    /**
     * Each text pane holds one StringBox per search term. flowpane_categories holds only the
     * sub-category combo boxes below cb_taxonomy, one for each taxonomy level chosen so far.
     */
    @FXML
    FlowPane flowpane_title, flowpane_description, flowpane_tags, flowpane_materials, flowpane_categories, flowpane_skus;

    @FXML
    TextField tf_Title, tf_Description, tf_Tag, tf_Material, tf_SKU, tf_price_min, tf_price_max, tf_quantity_min, tf_quantity_max,
            tf_var_quantity_min, tf_var_quantity_max;

    /**
     * The boxes are raw ComboBox types, so selected items are cast to the type that setData put
     * into each one.
     */
    @FXML
    ComboBox cb_sections, cb_shipping_templates, cb_origin, cb_destination, cb_who, cb_what, cb_when, cb_taxonomy, cb_processing_profiles;

    @FXML
    RadioButton rb_physical, rb_digital, rb_automatic, rb_manual;

    @FXML
    VBox variation_options_panel, mainFilterPane;

    @FXML
    ScrollPane filter_scrollpane;

    @FXML
    StackPane mainStackPane;

    /**
     * The shop that supplies sections, shipping templates and processing profiles. It is set once
     * in setData.
     */
    EtsyShop etsy_shop;

    /**
     * The full set of listings to search. onApplyClicked reads it and never changes it.
     */
    Vector<EtsyListing> original_listings;

    /**
     * The stage that receives a close request after a non-empty search succeeds.
     */
    Stage parent_stage;

    /**
     * Holds the result of the last Apply. The same Vector is cleared and refilled on each Apply or
     * Clear, so a reference from getResults sees later changes.
     */
    Vector<EtsyListing> filtered = new Vector<>();

    /**
     * Setup that needs data happens in setData, because the listings and the shop are not
     * available when FXML loading calls this method.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Must be called once, before the dialog is shown. It stores the three references and fills
     * every combo box. Calling it again would append a second copy of each list.
     */
    public void setData(Vector<EtsyListing> l, EtsyShop es, Stage s) {

        parent_stage = s;
        etsy_shop = es;
        original_listings = l;

        // The default EtsyTaxonomy at index 0 acts as the "any category" entry. Choosing it passes
        // that node to handleCategoryCombobox with j = -1, which clears every sub-level combo.
        cb_taxonomy.getItems().add(new EtsyTaxonomy());
        cb_taxonomy.getItems().addAll(Main.etsy_connect.taxonomy.children);

        EventHandler<ActionEvent> event = new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                handleCategoryCombobox((EtsyTaxonomy) cb_taxonomy.getSelectionModel().getSelectedItem(), -1);
            }
        };

        cb_taxonomy.setOnAction(event);

        // The id -2 placeholder marks "no section filter". The id -1 entry is added last, so
        // choosing it keeps only listings whose shop_section_id is -1.
        cb_sections.getItems().add(new EtsySection(-2, ""));
        cb_sections.getItems().addAll(etsy_shop.sections);
        cb_sections.getItems().add(new EtsySection(-1, "-- has no section"));

        // The id -1 profile is the blank "any template" entry at index 0.
        cb_shipping_templates.getItems().add(new EtsyShippingProfile(-1));
        cb_shipping_templates.getItems().addAll(etsy_shop.shipping_templates);

        cb_origin.getItems().add(new Location("", "", false));
        cb_origin.getItems().addAll(Main.etsy_connect.countries);

        // Destination lists regions first, then a dashed separator entry, then countries, all in
        // one combo box.
        cb_destination.getItems().add(new Location("", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.regions);
        cb_destination.getItems().add(new Location("----------", "", false));
        cb_destination.getItems().addAll(Main.etsy_connect.countries);

        cb_who.getItems().add(new EtsyWho("", ""));
        cb_who.getItems().addAll(Main.etsy_connect.whos);

        cb_what.getItems().add(new EtsyWhat("", ""));
        cb_what.getItems().addAll(Main.etsy_connect.whats);

        cb_when.getItems().add(new EtsyWhen("", ""));
        cb_when.getItems().addAll(Main.etsy_connect.whens);

        // setAll adds no blank entry here, so index 0 is a real profile and "no filter" means no
        // selection (index -1). isEmptySearch and onApplyClicked therefore test this box with >=
        // 0.
        cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);

        // Starts the variation panel with one empty option box followed by the "add more" button.
        initVariationOptionsPanel();
    }

    /**
     * Returns the live filtered Vector, not a copy. It is empty if Apply has not produced any
     * matches.
     */
    public Vector<EtsyListing> getResults() {
        return filtered;
    }

    /**
     * Builds the combo box for the next taxonomy level under et, with a blank default first. It
     * returns null for a null node or a leaf node, so callers add nothing in that case.
     */
    public ComboBox addCategoryCombobox(EtsyTaxonomy et) {
        if (et != null && et.children.size() > 0) {
            ComboBox<EtsyTaxonomy> cb = new ComboBox();
            cb.getItems().add(new EtsyTaxonomy());
            cb.getItems().addAll(et.children);

            EventHandler<ActionEvent> event = new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    // The combo box finds its own level at event time with indexOf. Its position
                    // can change as deeper levels are removed, so the level is not fixed when the
                    // box is built.
                    handleCategoryCombobox(
                            cb.getSelectionModel().getSelectedItem(),
                            flowpane_categories.getChildren().indexOf(cb)
                    );
                }
            };
            cb.setOnAction(event);
            return cb;
        }
        return null;
    }

    /**
     * j is the position of the combo box that changed inside flowpane_categories, or -1 for the
     * top-level cb_taxonomy. Every level deeper than j is removed, then a child level is added
     * when et has children. Example: with three sub-levels shown, changing the one at j = 0
     * removes the children from 1 to 3 and appends a single new box for the new choice.
     */
    protected void handleCategoryCombobox(EtsyTaxonomy et, int j) {
        if (j < flowpane_categories.getChildren().size()) {
            // With j = -1 this removes from index 0, which clears all sub-levels. The j < size
            // guard also holds for any index returned for a box inside the pane.
            flowpane_categories.getChildren().remove(j + 1, flowpane_categories.getChildren().size());
        }

        ComboBox<EtsyTaxonomy> temp = addCategoryCombobox(et);
        if (temp != null) {
            flowpane_categories.getChildren().add(temp);
        }

        // For a leaf node, meaning no children and an id other than -1, the node's properties are
        // requested from the shared connection.
        if (et != null && et.children.size() == 0 && et.id != -1) {
            Main.etsy_connect.getTaxonomyNodeProperties(et.id);
        }
    }

    /**
     * Blank input is ignored, so an empty StringBox never enters a pane. Callers pass trimmed
     * text.
     */
    protected void addText(FlowPane fp, String s) {
        if (s.length() > 0) {
            StringBox sb = new StringBox(s, fp, 3);
            fp.getChildren().add(sb);
        }
    }

    /**
     * After a click the button holds focus, so focus goes back to the field. Selecting all its
     * text lets the next entry replace the last one.
     */
    @FXML
    protected void onAddTitleClicked(ActionEvent event) {
        addText(flowpane_title, tf_Title.getText().trim());
        tf_Title.requestFocus();
        tf_Title.selectAll();

    }

    /**
     * Enter adds the term just as the button does. Focus is already in the field, so only the
     * select-all step is needed.
     */
    @FXML
    public void onAddTitleKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            addText(flowpane_title, tf_Title.getText().trim());
            tf_Title.selectAll();
        }
    }

    @FXML
    protected void onAddDescriptionClicked(ActionEvent event) {
        addText(flowpane_description, tf_Description.getText().trim());
        tf_Description.requestFocus();
        tf_Description.selectAll();
    }

    @FXML
    public void onAddDescriptionKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            addText(flowpane_description, tf_Description.getText().trim());
            tf_Description.selectAll();
        }
    }

    /**
     * Tag, material and SKU terms are later tested against each string in the listing's list, not
     * against one text.
     */
    @FXML
    protected void onAddTagClicked(ActionEvent event) {
        addText(flowpane_tags, tf_Tag.getText().trim());
        tf_Tag.requestFocus();
        tf_Tag.selectAll();
    }

    @FXML
    public void onAddTagKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            addText(flowpane_tags, tf_Tag.getText().trim());
            tf_Tag.selectAll();
        }
    }

    @FXML
    protected void onAddMaterialClicked(ActionEvent event) {
        addText(flowpane_materials, tf_Material.getText().trim());
        tf_Material.requestFocus();
        tf_Material.selectAll();
    }

    @FXML
    public void onAddMaterialKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            addText(flowpane_materials, tf_Material.getText().trim());
            tf_Material.selectAll();
        }
    }

    @FXML
    protected void onAddSKUClicked(ActionEvent event) {

        addText(flowpane_skus, tf_SKU.getText().trim());
        tf_SKU.requestFocus();
        tf_SKU.selectAll();
    }

    @FXML
    public void onAddSKUKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            addText(flowpane_skus, tf_SKU.getText().trim());
            tf_SKU.selectAll();
        }
    }

    /**
     * A new option box is put just before the last child, so the "add more" button stays at the
     * end of the panel.
     */
    @FXML
    public void onVariationOptionAddClicked() {
        VariationOptionBox vb = new VariationOptionBox(variation_options_panel);
        variation_options_panel.getChildren().add(variation_options_panel.getChildren().size() - 1, vb);
    }

    /**
     * Rebuilds the panel to a single empty option box plus the button. Both setData and
     * onClearClicked use it.
     */
    private void initVariationOptionsPanel() {
        variation_options_panel.getChildren().clear();
        VariationOptionBox vb = new VariationOptionBox(variation_options_panel);
        variation_options_panel.getChildren().add(vb);

        Button b = new Button("add more");
        b.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                onVariationOptionAddClicked();
            }
        });
        variation_options_panel.getChildren().add(b);
    }

    /**
     * Returns the form to a state in which isEmptySearch is true. It also empties any earlier
     * results and removes all sub-category combo boxes.
     */
    @FXML
    public void onClearClicked() {

        filtered.clear();

        //initialize basic text fields
        tf_Title.setText("");
        tf_Description.setText("");
        tf_Tag.setText("");
        tf_Material.setText("");
        tf_SKU.setText("");
        tf_price_min.setText("");
        tf_price_max.setText("");
        tf_quantity_min.setText("");
        tf_quantity_max.setText("");
        tf_var_quantity_min.setText("");
        tf_var_quantity_max.setText("");

        //clear text-based filters
        flowpane_title.getChildren().clear();
        flowpane_description.getChildren().clear();
        flowpane_tags.getChildren().clear();
        flowpane_materials.getChildren().clear();
        flowpane_categories.getChildren().clear();
        flowpane_skus.getChildren().clear();
        // Throws away every added option box, not just its text, and leaves one empty box.
        initVariationOptionsPanel();

        //clear combobox filters
        cb_taxonomy.getSelectionModel().clearSelection();
        cb_sections.getSelectionModel().clearSelection();
        cb_shipping_templates.getSelectionModel().clearSelection();
        cb_origin.getSelectionModel().clearSelection();
        cb_destination.getSelectionModel().clearSelection();
        cb_processing_profiles.getSelectionModel().clearSelection();
        cb_who.getSelectionModel().clearSelection();
        cb_what.getSelectionModel().clearSelection();
        cb_when.getSelectionModel().clearSelection();
        cb_taxonomy.getSelectionModel().clearSelection();

        rb_physical.setSelected(false);
        rb_digital.setSelected(false);
        rb_automatic.setSelected(false);
        rb_manual.setSelected(false);
    }

    /**
     * Returns true only when no criterion is set. It checks the same controls that onApplyClicked
     * filters on, using index 0 (or -1 for processing profiles) as "unset". Sub-category combo
     * boxes are not checked one by one; they exist only after a top-level category choice.
     */
    public boolean isEmptySearch() {

        if (flowpane_title.getChildren().size() > 0) {
            return false;
        }
        if (flowpane_description.getChildren().size() > 0) {
            return false;
        }
        if (flowpane_tags.getChildren().size() > 0) {
            return false;
        }
        if (flowpane_materials.getChildren().size() > 0) {
            return false;
        }
        if (flowpane_skus.getChildren().size() > 0) {
            return false;
        }

        if (cb_taxonomy.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        if (cb_sections.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        if (cb_shipping_templates.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        // Processing profiles have no blank entry, so any selection, even index 0, counts as a
        // criterion.
        if (cb_processing_profiles.getSelectionModel().getSelectedIndex() >= 0) {
            return false;
        }
        if (cb_origin.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        if (cb_destination.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }

        if (rb_physical.isSelected() || rb_digital.isSelected()) {
            return false;
        }
        if (rb_automatic.isSelected() || rb_manual.isSelected()) {
            return false;
        }

        if (cb_who.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        if (cb_when.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }
        if (cb_what.getSelectionModel().getSelectedIndex() > 0) {
            return false;
        }

        if (!tf_quantity_min.getText().trim().equals("")) {
            return false;
        }
        if (!tf_quantity_max.getText().trim().equals("")) {
            return false;
        }
        if (!tf_price_min.getText().trim().equals("")) {
            return false;
        }
        if (!tf_price_max.getText().trim().equals("")) {
            return false;
        }
        if (!tf_var_quantity_min.getText().trim().equals("")) {
            return false;
        }
        if (!tf_var_quantity_max.getText().trim().equals("")) {
            return false;
        }

        // The last child is the button, so only the children before it are option boxes to test.
        if (variation_options_panel.getChildren().size() > 1) {
            for (int j = 0; j < variation_options_panel.getChildren().size() - 1; j++) {
                VariationOptionBox vob = (VariationOptionBox) variation_options_panel.getChildren().get(j);
                if (!vob.isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs the filter off the JavaFX thread while a blurred overlay with a spinner blocks the
     * form. The stage closes only after success and only for a non-empty search. With no criteria
     * set, every listing is copied into filtered, but the window stays open.
     */
    @FXML
    public void onApplyClicked() {

        filtered.clear();

        // set a vbox with progress indicator to pop up
        final VBox box = new VBox();
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        box.setAlignment(Pos.CENTER);
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefHeight(25);
        box.getChildren().add(pi);

        BoxBlur boxBlur = new BoxBlur();
        boxBlur.setWidth(5);
        boxBlur.setHeight(5);
        mainFilterPane.setEffect(boxBlur);
        mainStackPane.getChildren().add(box);

        // Each listing goes through the active criteria in turn, and the first failing criterion
        // skips to the next listing with continue. Only listings that pass everything reach
        // filtered.add.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                // A text filter is active only when its pane has terms. A listing passes if any
                // one term matches.
                for (EtsyListing l : original_listings) {

                    if ((flowpane_title.getChildren().size() > 0) && !(textMatch(flowpane_title, l.title))) {
                        continue;
                    }
                    if ((flowpane_description.getChildren().size() > 0) && !(textMatch(flowpane_description, l.description))) {
                        continue;
                    }
                    if ((flowpane_tags.getChildren().size() > 0) && !(textMatchMultiple(flowpane_tags, l.tags))) {
                        continue;
                    }
                    if ((flowpane_materials.getChildren().size() > 0) && !(textMatchMultiple(flowpane_materials, l.materials))) {
                        continue;
                    }
                    if ((flowpane_skus.getChildren().size() > 0) && !(textMatchMultiple(flowpane_skus, l.skus))) {
                        continue;
                    }

                    // The category id comes from the deepest choice made. That is the top-level
                    // box, then the last sub-level box if it has a real selection. If the last
                    // sub-level is still blank or unselected, the level before it is used.
                    String category = "";
                    EtsyTaxonomy et = (EtsyTaxonomy) cb_taxonomy.getSelectionModel().getSelectedItem();
                    if (cb_taxonomy.getSelectionModel().getSelectedIndex() > 0) {
                        category = "" + et.id;
                    }
                    if (flowpane_categories.getChildren().size() > 0) {
                        ComboBox cb = (ComboBox) flowpane_categories.getChildren().get(flowpane_categories.getChildren().size() - 1);
                        if (cb.getSelectionModel().getSelectedIndex() > 0) {
                            et = (EtsyTaxonomy) cb.getSelectionModel().getSelectedItem();
                            category = "" + et.id;
                        }

                        // A freshly added sub-level box starts unselected or blank, so the parent
                        // level one step up is the deepest real choice.
                        if (cb.getSelectionModel().getSelectedIndex() <= 0) {
                            if (flowpane_categories.getChildren().size() > 1) {
                                cb = (ComboBox) flowpane_categories.getChildren().get(flowpane_categories.getChildren().size() - 2);
                                if (cb.getSelectionModel().getSelectedIndex() > 0) {
                                    et = (EtsyTaxonomy) cb.getSelectionModel().getSelectedItem();
                                    category = "" + et.id;
                                }
                            }
                        }
                    }

                    // The id is compared as text against taxonomy_path. Example: choosing a node
                    // with id 1234 keeps listings whose taxonomy_path contains "1234".
                    if (!category.equals("") && !l.taxonomy_path.contains(category)) {
                        continue;
                    }

                    // This compares by id, so the "-- has no section" entry (id -1) keeps listings
                    // with shop_section_id -1.
                    if (cb_sections.getSelectionModel().getSelectedIndex() > 0) {
                        EtsySection es = (EtsySection) cb_sections.getSelectionModel().getSelectedItem();
                        if (l.shop_section_id != es.id) {
                            continue;
                        }
                    }
                    if (cb_shipping_templates.getSelectionModel().getSelectedIndex() > 0) {
                        EtsyShippingProfile est = (EtsyShippingProfile) cb_shipping_templates.getSelectionModel().getSelectedItem();
                        if (l.shipping_profile.id != est.id) {
                            continue;
                        }
                    }
                    if (cb_origin.getSelectionModel().getSelectedIndex() > 0) {
                        Location loc = (Location) cb_origin.getSelectionModel().getSelectedItem();
                        if (!l.shipping_profile.origin_country.equals(loc)) {
                            continue;
                        }
                    }
                    // The match depends on the equals method of EtsyShippingDestination, because a
                    // new instance is built from the chosen Location.
                    if (cb_destination.getSelectionModel().getSelectedIndex() > 0) {
                        Location loc = (Location) cb_destination.getSelectionModel().getSelectedItem();
                        if (!l.shipping_profile.destinations.contains(new EtsyShippingDestination(loc))) {
                            continue;
                        }
                    }
                    // A listing passes if any one of its products has a first offering whose
                    // readiness_state_id equals the chosen profile's.
                    if (cb_processing_profiles.getSelectionModel().getSelectedIndex() >= 0) {
                        EtsyProcessingProfile epp = (EtsyProcessingProfile) cb_processing_profiles.getSelectionModel().getSelectedItem();
                        boolean found = false;
                        for (EtsyProduct ep : l.products) {
                            if (ep.offerings.get(0).readiness_state_id == epp.readiness_state_id) {

                                found = true;
                            }
                        }
                        if (!found) { continue; }
                    }
                    // The two radio pairs each pick one side. With neither button of a pair
                    // selected, that pair does not filter.
                    if (rb_physical.isSelected() && l.isDigital()) {
                        continue;
                    }
                    if (rb_digital.isSelected() && !l.isDigital()) {
                        continue;
                    }
                    if (rb_automatic.isSelected() && !l.should_auto_renew) {
                        continue;
                    }
                    if (rb_manual.isSelected() && l.should_auto_renew) {
                        continue;
                    }
                    if (cb_who.getSelectionModel().getSelectedIndex() > 0 && (!l.who.equals(cb_who.getSelectionModel().getSelectedItem()))) {
                        continue;
                    }
                    if (cb_when.getSelectionModel().getSelectedIndex() > 0 && (!l.when.equals(cb_when.getSelectionModel().getSelectedItem()))) {
                        continue;
                    }
                    if (cb_what.getSelectionModel().getSelectedIndex() > 0 && (!l.what.equals(cb_what.getSelectionModel().getSelectedItem()))) {
                        continue;
                    }

                    // Text that is blank or fails to parse counts as 0, which means that side has
                    // no bound. Example: min "5" with an empty max gives qi1 = 5 and qi2 = 0, so
                    // only listings with quantity at or above 5 remain.
                    if (!tf_quantity_min.getText().trim().equals("") || !tf_quantity_max.getText().trim().equals("")) {

                        int qi1 = 0;
                        int qi2 = 0;

                        try {
                            qi1 = Integer.parseInt(tf_quantity_min.getText().trim());
                        } catch (Exception e) {
                        }
                        try {
                            qi2 = Integer.parseInt(tf_quantity_max.getText().trim());
                        } catch (Exception e) {
                        }

                        // The three branches cover min only, max only and both. The case where
                        // both are 0 filters nothing here.
                        if (qi1 != 0 && qi2 == 0) {
                            if (qi1 > l.quantity) {
                                continue;
                            }
                        } else if (qi1 == 0 && qi2 != 0) {
                            if (qi2 < l.quantity) {
                                continue;
                            }
                        } else if ((qi1 != 0 && qi2 != 0)) {
                            if ((qi1 > l.quantity) || (qi2 < l.quantity)) {
                                continue;
                            }
                        }
                    }
                    // Bad or blank price text becomes 0. If both fields end up 0, priceMatch
                    // returns false and the listing is skipped.
                    if (!tf_price_min.getText().trim().equals("") || !tf_price_max.getText().trim().equals("")) {

                        float pd1 = 0;
                        float pd2 = 0;

                        try {
                            pd1 = Float.parseFloat(tf_price_min.getText().trim());
                        } catch (Exception e) {
                        }

                        try {
                            pd2 = Float.parseFloat(tf_price_max.getText().trim());
                        } catch (Exception e) {
                        }

                        if (!priceMatch(l.products, pd1, pd2)) {
                            continue;
                        }
                    }
                    // The variation quantity is tested against each product's first offering and
                    // not against the listing total. As with price, if both sides parse to 0 every
                    // listing is rejected.
                    if (!tf_var_quantity_min.getText().trim().equals("") || !tf_var_quantity_max.getText().trim().equals("")) {

                        int vqi1 = 0;
                        int vqi2 = 0;

                        try {
                            vqi1 = Integer.parseInt(tf_var_quantity_min.getText().trim());
                        } catch (Exception e) {
                        }
                        try {
                            vqi2 = Integer.parseInt(tf_var_quantity_max.getText().trim());
                        } catch (Exception e) {
                        }

                        if (!varQuantityMatch(l.products, vqi1, vqi2)) {
                            continue;
                        }
                    }

                    // Only option boxes with some input count. variationOptionMatch must satisfy
                    // exactly that many boxes.
                    int variation_filter_options = 0;
                    if (variation_options_panel.getChildren().size() > 1) {

                        for (int j = 0; j < variation_options_panel.getChildren().size() - 1; j++) {
                            VariationOptionBox vob = (VariationOptionBox) variation_options_panel.getChildren().get(j);
                            if (!vob.isEmpty()) {
                                variation_filter_options++;
                            }
                        }

                        if (variation_filter_options > 0) {
                            if (!variationOptionMatch(l.products, variation_filter_options)) {
                                continue;
                            }
                        }
                    }

                    // Reached only after every active criterion has passed.
                    filtered.add(l);

                }
                return null;
            }
        };

        // The handlers run on the JavaFX thread, so the overlay can be removed and the blur
        // cleared here.
        task.setOnSucceeded(wse -> {
            mainFilterPane.setEffect(null);
            mainStackPane.getChildren().remove(box);

            // A close request is fired rather than hiding the stage directly, so the stage's close
            // handling can collect the results.
            if (!isEmptySearch()) {
                parent_stage.fireEvent(new WindowEvent(parent_stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
        });

        // On failure or cancellation the overlay is removed and the form stays open. filtered
        // keeps whatever was added before the stop.
        task.setOnFailed(wse -> {
            System.out.println("Filter failed: " + task.getException());
            mainFilterPane.setEffect(null);
            mainStackPane.getChildren().remove(box);
        });

        task.setOnCancelled(wse -> {
            System.out.println("Filter cancelled");
            mainFilterPane.setEffect(null);
            mainStackPane.getChildren().remove(box);
        });

        // A plain thread runs the Task, and nothing else keeps a reference to it.
        new Thread(task).start();

    }

    /**
     * Sets the scroll pane's preferred viewport height to the value the caller passes in.
     */
    public void setWindowHeight(double h) {
        filter_scrollpane.setPrefViewportHeight(h);
    }

    /**
     * Terms in the pane are OR-ed together. Within one term, comma-separated parts are AND-ed as
     * case-insensitive substrings. Example: the term "red, wool" matches "Red Wool Scarf" because
     * "red" and "wool" both occur.
     */
    private boolean textMatch(FlowPane fp, String s) {
        for (int i = 0; i < fp.getChildren().size(); i++) {
            StringBox sb = (StringBox) fp.getChildren().get(i);
            // The parts are trimmed after splitting, so spaces around commas do not matter. The
            // listing text is lower-cased at each comparison.
            String[] arr = sb.label.toLowerCase().split(",");
            boolean current = true;
            for (String t : arr) {
                if (!s.toLowerCase().contains(t.trim())) {
                    current = false;
                }
            }
            if (current) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same rule as textMatch, but across a list. A term succeeds if any single string
     * contains all of its comma parts, and the listing passes if any term succeeds. An empty list
     * never matches.
     */
    private boolean textMatchMultiple(FlowPane fp, Vector<String> strings) {
        for (int i = 0; i < fp.getChildren().size(); i++) {
            StringBox sb = (StringBox) fp.getChildren().get(i);

            for (String s : strings) {
                String[] arr = sb.label.toLowerCase().split(",");
                boolean current = true;
                for (String t : arr) {
                    if (!s.toLowerCase().contains(t.trim())) {
                        current = false;
                    }
                }
                if (current) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-sensitive exact match against any product's sku. An empty sku gives false without
     * looking at the products.
     */
    private boolean skuMatch(Vector<EtsyProduct> products, String sku) {

        if (sku.equals("")) {
            return false;
        }
        for (EtsyProduct p : products) {
            if (p.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each non-empty option box counts once if some product has a matching property value. The
     * result is true only if the count equals the number of non-empty boxes. Different boxes may
     * be satisfied by different products. Example: boxes "Color/Red" and "Size/" pass when one
     * product has Color = Red and any product has a Size property.
     */
    private boolean variationOptionMatch(Vector<EtsyProduct> products, int variation_filter_options) {

        int match_counter = 0;
        for (int j = 0; j < variation_options_panel.getChildren().size() - 1; j++) {

            VariationOptionBox vob = (VariationOptionBox) variation_options_panel.getChildren().get(j);
            if (!vob.isEmpty()) {
                for (EtsyProduct p : products) {
                    boolean found = false;
                    for (EtsyPropertyValue epv : p.property_values) {
                        // When both variation and option are filled, name and first value must
                        // both match the same property value, ignoring case. Otherwise a match on
                        // either the name or the first value is enough.
                        if (!vob.getVariation().equals("") && !vob.getOption().equals("")) {
                            if (epv.property_name.toLowerCase().equals(vob.getVariation().toLowerCase())
                                    && epv.values.get(0).toLowerCase().equals(vob.getOption().toLowerCase())) {
                                match_counter++;
                                found = true;
                                break;
                            }

                        } else {
                            if (epv.property_name.toLowerCase().equals(vob.getVariation().toLowerCase())
                                    || epv.values.get(0).toLowerCase().equals(vob.getOption().toLowerCase())) {
                                match_counter++;
                                found = true;
                                break;
                            }
                        }
                    }
                    // Stops at the first product that satisfies this box, so one box never adds
                    // more than one to match_counter.
                    if (found) {
                        break;
                    }
                }
            }
        }
        return match_counter == variation_filter_options;
    }

    /**
     * Passes when any product's first offering price lies within the bounds, where 0 on one side
     * means open. Example: min 10 and max 0 accept a product priced 12. Products with no offerings
     * are skipped.
     */
    private boolean priceMatch(Vector<EtsyProduct> products, float min, float max) {

        // Both bounds at 0 give false, so an unparseable or zero-only price entry filters out
        // every listing.
        if (min == 0 && max == 0) {
            return false;
        }

        for (EtsyProduct p : products) {
            if (p.offerings.size() > 0) {
                float price = p.offerings.get(0).price;
                if ((min != 0) && (max == 0)) {
                    if (min <= price) return true;
                } else if ((min == 0) && (max != 0)) {
                    if (max >= price) return true;
                } else if ((min != 0) && (max != 0)) {
                    if ((min <= price) && (max >= price)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same bound rules as priceMatch, applied to each product's first-offering quantity.
     * Example: min 0 and max 3 accept a product with quantity 2.
     */
    private boolean varQuantityMatch(Vector<EtsyProduct> products, int min, int max) {

        if (min == 0 && max == 0) {
            return false;
        }

        for (EtsyProduct p : products) {
            if (p.offerings.size() > 0) {
                int quantity = p.offerings.get(0).quantity;
                if ((min != 0) && (max == 0)) {
                    if (min <= quantity) return true;
                } else if ((min == 0) && (max != 0)) {
                    if (max >= quantity) return true;
                } else if ((min != 0) && (max != 0)) {
                    if ((min <= quantity) && (max >= quantity)) return true;
                }
            }
        }
        return false;
    }

}
