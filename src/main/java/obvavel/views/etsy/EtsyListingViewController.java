package obvavel.views.etsy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import obvavel.connect.EtsyConnect;
import obvavel.Main;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyListingTranslation;
import obvavel.data_types.etsy.EtsyListingVideo;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyReturnPolicy;
import obvavel.data_types.etsy.EtsySection;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomy;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyTaxonomyPropertyValue;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;
import obvavel.data_types.etsy.EtsyWhat;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.data_types.etsy.EtsyWho;
import obvavel.views.MainFrameController;

import util.RemoveOptionClickedEvent;

/**
 * The listing view controller, responsible for listing creation and editing.
 */
public class EtsyListingViewController implements Initializable {
    // The primary stage of this controller.
    public Stage primary_stage;
    // The shop this listing should go under (in case this is a new listing, or the shop where it already is).
    public EtsyShop etsy_shop = null;
    // The listing being edited or created.
    public EtsyListing etsy_listing = null;

    // App buttons
    @FXML
    protected Button btn_addPhoto;
    @FXML
    protected Button btn_addFile;
    @FXML
    protected Button btn_addTag;
    @FXML
    protected Button btn_addMaterial;
    @FXML
    protected Button btn_addCustomVariation;
    @FXML
    protected Button btn_price_edit;
    @FXML
    protected Button btn_quantity_edit;
    @FXML
    protected Button btn_sku_edit;
    @FXML
    protected Button btn_processing_profile_edit;
    @FXML
    protected Button btn_addVideo;

    // Textfields
    @FXML
    protected TextField tf_title;
    @FXML
    protected TextField tf_Tag;
    @FXML
    protected TextField tf_Material;
    @FXML
    protected TextField tf_addCustomVariation;
    @FXML
    protected TextField tf_price;
    @FXML
    protected TextField tf_quantity;
    @FXML
    protected TextField tf_sku;

    // View panels. VBox panels contain loaded views whose controllers are kept in matching lists,
    // FlowPanes contain lists of simple javafx components.
    @FXML
    protected VBox content_pane;
    @FXML
    protected VBox attributes_panel;
    @FXML
    protected FlowPane flowpane_photos;
    @FXML
    protected FlowPane flowpane_videos;
    @FXML
    protected VBox files_panel;
    @FXML
    protected FlowPane flowpane_tags;
    @FXML
    protected FlowPane flowpane_materials;
    @FXML
    protected FlowPane flowpane_categories;
    @FXML
    protected VBox variations_panel;
    @FXML
    protected VBox inventory_panel;
    @FXML
    protected VBox vb_shipping_info_panel;
    @FXML
    protected VBox destination_panel;
    @FXML
    protected VBox vb_translations_panel;

    // Headers
    @FXML
    protected VBox inventory_header;
    @FXML
    HBox inventory_header_panel;
    @FXML
    HBox hb_materials;

    // Text areas
    @FXML
    protected TextArea description;

    // Comboboxes
    @FXML
    protected ComboBox cb_languages;
    @FXML
    protected ComboBox cb_who;
    @FXML
    protected ComboBox cb_what;
    @FXML
    protected ComboBox cb_when;
    @FXML
    protected ComboBox cb_sections;
    @FXML
    protected ComboBox cb_VariationSupportedAttributes;
    @FXML
    protected ComboBox cb_shipping_templates;
    @FXML
    protected ComboBox cb_processing_profiles;
    @FXML
    protected ComboBox cb_return_policies;

    // Radiobuttons
    @FXML
    protected RadioButton rb_automatic;
    @FXML
    protected RadioButton rb_manual;
    @FXML
    protected RadioButton rb_physical;
    @FXML
    protected RadioButton rb_digital;
    @FXML
    protected CheckBox cb_select_all;
    @FXML
    protected ToggleGroup listing_type_rb_group;

    // Labels
    @FXML
    protected Label label_TagsLeft;
    @FXML
    protected Label label_MaterialsLeft;
    @FXML
    protected Label label_property1;
    @FXML
    protected Label label_property2;
    @FXML
    protected Label label_price;
    @FXML
    protected Label label_quantity;
    @FXML
    protected Label label_sku;
    @FXML
    protected Label variation_image_label;

    // Misc different things a controller needs to have depending on the situation.
    public ToggleGroup toggle_variation = new ToggleGroup();
    public Vector<Photo> photos = new Vector<>();
    public Vector<VideoView> videos = new Vector<>();
    public Vector<EtsyListingFile> files = new Vector<>();
    public Photo empty_image;
    public VideoView empty_video;
    public HBox empty_file_box;
    public Vector<EtsyVariationImageVerlinkung> verlinkungen = new Vector<>();
    ProgressIndicator img_pi = new ProgressIndicator();
    ProgressIndicator files_pi = new ProgressIndicator();
    ProgressIndicator videos_pi = new ProgressIndicator();
    Photo temp_photo;
    int photo_id = 1;
    VideoView temp_video;
    DigitalFile temp_file;
    Vector<EtsyListingAttributeViewController> attribute_controllers = new Vector<>();
    Vector<EtsyVariationViewController> variation_controllers = new Vector<>();
    public int toggle_photo = 0;
    boolean first_variation_change = true;
    Vector<EtsyOfferingViewController> product_controllers = new Vector<>();
    ShippingViewController shipping_controller = null;
    Vector<EtsyTranslationViewController> translation_views = new Vector<>();
    Vector<Locale> translations = new Vector<>();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Create stuff needed throughout the class.
        empty_file_box = new HBox(10);
        empty_file_box.getStyleClass().add("file_hbox");
        // The blank label gives the placeholder a visible height.
        empty_file_box.getChildren().add(new Label("   "));
        empty_file_box.setBackground(new Background(new BackgroundFill(Color.rgb(240, 249, 255), null, null)));

        // Set invisible stuff.
        files_panel.setVisible(false);
        btn_addFile.setVisible(false);
        // The path is resolved against the working directory. If the icon is missing, empty_image
        // stays null.
        String basePath = new File("").getAbsolutePath();
        File f = new File(basePath + "/src/resources/empty_icon.png");
        if (f.exists()) {
            empty_image = new Photo(new EtsyImage(f));
        }
        inventory_header.setVisible(false);
        tf_addCustomVariation.setVisible(false);
        btn_addCustomVariation.setVisible(false);

        // Populate the who, what, when and category comboboxes.
        cb_who.getItems().addAll(Main.etsy_connect.whos);
        cb_what.getItems().addAll(Main.etsy_connect.whats);
        cb_when.getItems().addAll(Main.etsy_connect.whens);
        ComboBox<EtsyTaxonomy> cb = addCategoryCombobox(Main.etsy_connect.taxonomy);
        if (cb != null) {
            flowpane_categories.getChildren().add(cb);
        }

        // Add tooltips btn_price_edit, btn_quantity_edit, btn_processing_profile_edit, btn_sku_edit
        btn_price_edit.setTooltip(new Tooltip("Select the products and click to\nchange their price in one go.\nPrices must be between 0.2 and 50000.0."));
        btn_quantity_edit.setTooltip(new Tooltip("Select the products and click to\nchange their quantity in one go.\nQuantities must be between 1 and 999."));
        btn_processing_profile_edit.setTooltip(new Tooltip("Select the products and click to\nchange their processing profiles in one go."));
        btn_sku_edit.setTooltip(new Tooltip("Select the products and click to\nchange their SKU in one go. SKUs cannot\nbe more than 32 characters long."));

        // Add listeners to the title, price and quantity textfields, so error highlighting is cleared on change.
        tf_title.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_title.getStyleClass().remove("textfield_error");
            }
        });
        tf_price.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_price.getStyleClass().remove("textfield_error");
            }
        });
        tf_quantity.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                tf_quantity.getStyleClass().remove("textfield_error");
            }
        });


    }

    /**
     * Sets the stage of this controller.
     *
     * @param ps the stage to use
     */
    public void setStage(Stage ps) {
        primary_stage = ps;
    }

    /**
     * This method is used in case we're creating a new listing. Fills in the comboboxes, and sets a new EtsyListing object
     * to the listing of this controller.
     *
     * @param es the EtsyShop where to put this new listing
     */
    public void setData(EtsyShop es) {
        etsy_shop = es;
        etsy_listing = new EtsyListing();

        // The blank first section stands for "no section". makeEtsyListingWithDataOnScreen only
        // reads selections from index 1 up.
        cb_sections.getItems().add(new EtsySection());
        cb_sections.getItems().addAll(etsy_shop.sections);
        cb_shipping_templates.getItems().setAll(etsy_shop.shipping_templates);
        // The custom entry is always the last item. selectCustomShippingProfileAfterChanges and
        // updateSectionsFilesAndShippingInfoWithDestinationShop both rely on that position.
        cb_shipping_templates.getItems().add(new EtsyShippingProfile("Custom shipping options"));
        cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
        // The entries of cb_languages are added in the same order as etsy_shop.languages.
        // onLanguageClicked maps the selected index straight back to that list.
        for (Locale loc : etsy_shop.languages) {
            cb_languages.getItems().add(loc.getDisplayName());
        }

        // On confirmation, variations are removed one at a time through removeVariationController,
        // so their attributes and the materials field are restored in step. Declining selects
        // rb_physical, which runs this listener again through its physical branch.
        listing_type_rb_group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (rb_digital.isSelected()) {
                    boolean response = MainFrameController.askQuestion("Marking a listing as digital will remove previously added variation data. Do you want to continue?", primary_stage);
                    if (response) {
                        updateFilesPanel();
                        while (variation_controllers.size() > 0) {
                            removeVariationController(variation_controllers.firstElement());
                        }
                        cb_VariationSupportedAttributes.setDisable(true);
                        vb_shipping_info_panel.getChildren().clear();
                        cb_shipping_templates.setDisable(true);
                        // The selection is cleared on a later pulse, after the current toggle
                        // change has been handled.
                        Platform.runLater(() -> cb_shipping_templates.getSelectionModel().clearSelection());
                    } else {
                        rb_physical.setSelected(true);
                    }
                } else {
                    // Leaving digital drops every file added so far; files are not kept for a
                    // physical listing.
                    btn_addFile.setVisible(false);
                    files_panel.setVisible(false);
                    files_panel.getChildren().clear();
                    files.removeAllElements();
                    cb_VariationSupportedAttributes.setDisable(false);
                    cb_shipping_templates.setDisable(false);
                }
            }
        });

        cb_return_policies.getItems().setAll(etsy_shop.return_policies);
        if (cb_return_policies.getItems().contains(etsy_listing.return_policy)) {
            cb_return_policies.getSelectionModel().select(etsy_listing.return_policy);
        }
    }

    /**
     * This method is used in case we're editing an existing listing. It fills in all comboboxes and the textfields of
     * this controller. It also loads all photos included into the listing, and checks for possible existence of variation
     * images.
     *
     * @param es the EtsyShop containing the listing to edit
     * @param el the listing to edit
     */
    public void setData(EtsyShop es, EtsyListing el) {
        etsy_shop = es;
        etsy_listing = el;
        loadVideos();

        if (etsy_listing.isDigital()) {
            loadFiles();
        }

        tf_title.setText(etsy_listing.title);
        description.setText(etsy_listing.description);
        // who
        cb_who.getSelectionModel().select(etsy_listing.who);
        // onWhoChanged replaces the "when" items, so it has to run before "when" is selected
        // below. Otherwise the selection would be lost when the items are swapped.
        onWhoChanged();
        // what
        cb_what.getSelectionModel().select(etsy_listing.what);
        // when
        cb_when.getSelectionModel().select(etsy_listing.when);

        if (etsy_listing.should_auto_renew) {
            rb_automatic.setSelected(true);
        } else {
            rb_manual.setSelected(true);
        }
        if (etsy_listing.isDigital()) {
            rb_digital.setSelected(true);
            cb_VariationSupportedAttributes.setDisable(true);
            cb_shipping_templates.setDisable(true);
        } else {
            rb_physical.setSelected(true);
        }
        // The listener is added only after the radio buttons show the loaded listing's state.
        // Selecting rb_digital above therefore neither asks the question nor strips the variations
        // of a listing that is already digital.
        listing_type_rb_group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (rb_digital.isSelected()) {
                    boolean response = MainFrameController.askQuestion("Marking a listing as digital will remove previously added variation and shipping data. Do you want to proceed?", primary_stage);
                    if (response) {
                        updateFilesPanel();
                        while (variation_controllers.size() > 0) {
                            removeVariationController(variation_controllers.firstElement());
                        }
                        cb_VariationSupportedAttributes.setDisable(true);
                        vb_shipping_info_panel.getChildren().clear();
                        cb_shipping_templates.setDisable(true);
                        Platform.runLater(() -> cb_shipping_templates.getSelectionModel().clearSelection());
                    } else {
                        rb_physical.setSelected(true);
                    }
                } else {
                    btn_addFile.setVisible(false);
                    files_panel.setVisible(false);
                    files_panel.getChildren().clear();
                    files.removeAllElements();
                    cb_VariationSupportedAttributes.setDisable(false);
                    cb_shipping_templates.setDisable(false);
                    // Rebuilds the shipping view that switching to digital cleared, using the
                    // profile stored on the listing.
                    showShippingDestinations(vb_shipping_info_panel, etsy_listing.shipping_profile);
                }
            }
        });

        cb_sections.getItems().add(new EtsySection());
        cb_sections.getItems().addAll(etsy_shop.sections);
        // The first item of cb_sections is a blank EtsySection, so shop section i sits at combobox
        // index i + 1. The lookup relies on a section built from the id alone being equal to the
        // shop's section.
        int i = etsy_shop.sections.indexOf(new EtsySection(etsy_listing.shop_section_id));
        if (i != -1) {
            cb_sections.getSelectionModel().select(i + 1);
        }
        for (String s : etsy_listing.tags) {
            addTag(s);
        }
        for (String s : etsy_listing.materials) {
            addMaterial(s);
        }
        Main.etsy_connect.getEtsyListingProperties(etsy_shop, etsy_listing);
        showTaxonomyPathOfListing(Main.etsy_connect.taxonomy, etsy_listing);
        Vector<EtsyTaxonomyProperty> props = Main.etsy_connect.getTaxonomyNodeProperties(etsy_listing.taxonomy_id);
        // props is passed along so the variation panel can be rebuilt once the photo links have
        // loaded.
        loadImages(props);
        updateAttributesPanel(props, etsy_listing, true);
        tf_price.setText(""+etsy_listing.price);
        tf_quantity.setText(""+etsy_listing.quantity);
        if (etsy_listing.skus.size() > 0) {
            tf_sku.setText(etsy_listing.skus.get(0));
        }
        updateVariationsPanelWithListingInfo(props, etsy_listing);
        updateInventoryPanel(etsy_listing.products);
        cb_shipping_templates.getItems().addAll(etsy_shop.shipping_templates);
        cb_shipping_templates.getItems().add(new EtsyShippingProfile("Custom shipping options"));
        if (etsy_shop.shipping_templates.contains(etsy_listing.shipping_profile)) {
            cb_shipping_templates.getSelectionModel().select(etsy_listing.shipping_profile);
        } else {
            // A profile that is not among the shop's templates is shown as the custom entry.
            cb_shipping_templates.getSelectionModel().selectLast();
        }
        if (etsy_listing.isPhysical()) {
            showShippingDestinations(vb_shipping_info_panel, etsy_listing.shipping_profile);
        }
        cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
        EtsyProcessingProfile temp_pp = new EtsyProcessingProfile(etsy_listing.readiness_state_id);
        int temp_pp_pos = etsy_shop.processing_profiles.indexOf(temp_pp);
        if (temp_pp_pos != -1) {
            cb_processing_profiles.getSelectionModel().select(temp_pp);
        }
        cb_return_policies.getItems().setAll(etsy_shop.return_policies);
        if (cb_return_policies.getItems().contains(etsy_listing.return_policy)) {
            cb_return_policies.getSelectionModel().select(etsy_listing.return_policy);
        }
        for (Locale loc : etsy_shop.languages) {
            cb_languages.getItems().add(loc.getDisplayName());
        }
        // Translations in languages the shop does not offer are skipped here, so they are not
        // carried into the listing that is built from the screen.
        for (EtsyListingTranslation elt : etsy_listing.translations) {
            Locale loc = new Locale(elt.language_code);
            if (etsy_shop.languages.contains(loc)) {
                addTranslation(loc);
            }
        }
    }

    /**
     * Loads all images for the current listing (etsy_listing). The operation is run on a different thread, and the
     * flowpane_photos is disabled until the process is complete.
     * During the process an indicator appears at the front of the flowpane signifying the process is on.
     *
     * @param props the taxonomy node properties of the listing, to rebuild the variation panel with its photo links
     */
    private void loadImages(Vector<EtsyTaxonomyProperty> props) {
        img_pi.setMaxHeight(25.0);
        flowpane_photos.setDisable(true);
        flowpane_photos.getChildren().add(0, img_pi);
        // call() runs on a worker thread and only fills etsy_listing. All changes to nodes wait
        // for setOnSucceeded or setOnFailed, which run on the JavaFX application thread.
        Task<Void> image_task = new Task() {
            @Override
            protected Void call() throws Exception {
                Main.etsy_connect.loadAllListingImages(etsy_listing);
                Main.etsy_connect.getEtsyListingVariationImages(etsy_listing, etsy_shop);
                return null;
            }
        };

        image_task.setOnSucceeded(wse -> {
            flowpane_photos.getChildren().remove(img_pi);
            flowpane_photos.setDisable(false);
            for (EtsyImage im : etsy_listing.images) {
                addImage(im);
            }
            for (Photo p : photos) {
                EtsyImage ei = p.getEtsyImage();
                for (EtsyVariationImageVerlinkung eviv : etsy_listing.variation_images) {
                    // Variation links arrive with server image ids, but variation options refer to
                    // photos by local_image_id. Each link is given the local id of its loaded
                    // photo, and links without a loaded photo are left out of verlinkungen.
                    if (eviv.image_id == ei.image_id) {
                        eviv.local_image_id = ei.local_image_id;
                        verlinkungen.add(eviv);
                    }
                }
            }
            // the variation panel was built before the links had loaded: now its options carry their linked photos
            if (!verlinkungen.isEmpty()) {
                variations_panel.getChildren().clear();
                updateVariationsPanelWithListingInfo(props, etsy_listing);
                updateInventoryPanel(etsy_listing.products);
            }
        });

        // Either outcome removes the indicator and re-enables the pane, so a failed load leaves an
        // empty but usable pane.
        image_task.setOnFailed(wse -> {
            flowpane_photos.getChildren().remove(img_pi);
            flowpane_photos.setDisable(false);
            MainFrameController.showMessage("Failed to load listing images", primary_stage);
            System.out.println("Loading listing images failed");
            System.out.println("Exception in EtsyListingViewController:loadImages:setOnFailed: " + image_task.getException());
        });

        new Thread(image_task).start();
    }

    /**
     * Loads all files for the current listing (etsy_listing). The operation is run on a different thread, and the
     * files_panel is disabled until the process is complete.
     * During the process an indicator appears at the front of the panel signifying the process is on.
     */
    private void loadFiles() {
        files_pi.setMaxHeight(25.0);
        files_panel.setDisable(true);
        files_panel.getChildren().add(0, files_pi);
        Task<Void> files_task = new Task() {
            @Override
            protected Void call() throws Exception {
                if (etsy_listing.isDigital()) {
                    Main.etsy_connect.getAllListingFiles(etsy_listing, etsy_shop);
                }
                return null;
            }
        };

        files_task.setOnSucceeded(wse -> {
            files_panel.getChildren().remove(files_pi);
            files_panel.setDisable(false);
            for (EtsyListingFile elf : etsy_listing.files) {
                addFile(elf);
            }
        });

        files_task.setOnFailed(wse -> {
            files_panel.getChildren().remove(files_pi);
            files_panel.setDisable(false);
            MainFrameController.showMessage("Failed to load listing files", primary_stage);
            System.out.println("Loading listing files failed");
            System.out.println("Exception in Exception in EtsyListingViewController:loadFiles:setOnFailed: " + files_task.getException());
        });

        new Thread(files_task).start();
    }

    /**
     * Loads all videos for the current listing (etsy_listing). The operation is run on a different thread, and the
     * flowpane_videos is disabled until the process is complete.
     * During the process an indicator appears at the front of the flowpane signifying the process is on.
     */
    private void loadVideos() {
        videos_pi.setMaxHeight(25.0);
        flowpane_videos.setDisable(true);
        flowpane_videos.getChildren().add(0, videos_pi);
        Task<Void> task = new Task() {
            @Override
            protected Void call() throws Exception {
                Main.etsy_connect.loadAllListingVideos(etsy_listing);
                return null;
            }
        };

        task.setOnSucceeded(wse -> {
            flowpane_videos.getChildren().remove(videos_pi);
            flowpane_videos.setDisable(false);
            for (EtsyListingVideo elv : etsy_listing.videos) {
                System.out.println("vid " + elv.thumbnail_filename + " " + elv.thumbnail_file.getPath());
                addVideo(elv);
            }
        });

        task.setOnFailed(wse -> {
            flowpane_videos.getChildren().remove(videos_pi);
            flowpane_videos.setDisable(false);
            MainFrameController.showMessage("Failed to load listing videos", primary_stage);
            System.out.println("Loading listing videos failed");
            System.out.println("Exception in Exception in EtsyListingViewController:loadVideos:setOnFailed: " + task.getException());
        });

        new Thread(task).start();
    }

    ///////////////////// OBLIGATORY(WHO, WHAT, WHEN) COMBOBOX HANDLERS //////////////////////

    /**
     * Event handler.
     * Removes error styling. Restricts possible "when" options based on the selection of "who" item.
     */
    @FXML
    protected void onWhoChanged() {
        cb_who.getStyleClass().remove("combobox_error");
        Vector<EtsyWhen> temp = (Vector) Main.etsy_connect.whens.clone();
        EtsyWho who = (EtsyWho) cb_who.getSelectionModel().getSelectedItem();
        // For "i_did" and "collective", the three oldest periods are dropped from a clone. The
        // shared list in Main.etsy_connect stays untouched.
        if (who.getOriginal().equals("i_did") || who.getOriginal().equals("collective")) {
            temp.remove(new EtsyWhen("1800s", "1800s"));
            temp.remove(new EtsyWhen("1700s", "1700s"));
            temp.remove(new EtsyWhen("before_1700", "before 1700"));
            cb_when.getItems().addAll(temp);
        }
        cb_when.getItems().setAll(temp);
    }

    /**
     * Event handler, removes error styling.
     */
    @FXML
    protected void onWhatChanged() {
        cb_what.getStyleClass().remove("combobox_error");
    }

    /**
     * Event handler, removes error styling.
     */
    @FXML
    protected void onWhenChanged() {
        cb_when.getStyleClass().remove("combobox_error");
    }

    /////////////////// IMAGE HANDLERS /////////////

    /**
     * Returns all photos contained in the listing currently edited.
     *
     * @return all photos included in this listing
     */
    public Vector<EtsyImage> getEtsyImages() {
        Vector<EtsyImage> imgs = new Vector<>();
        for (Photo p : photos) {
            imgs.add(p.getEtsyImage());
        }
        return imgs;
    }

    /**
     * Event handler. Opens a FileChooser dialog, lets the user browse to find one or more photos. The photos then get added on the
     * flowpane of this controller, as long as the flowpane has room for them.
     *
     * @param event the triggering event
     */
    @FXML
    protected void onAddPhotoClicked(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.jpg", "*.jpeg", "*.png"));
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(primary_stage);
        if (selectedFiles != null) {
            for (File selectedFile : selectedFiles) {
                addImage(new EtsyImage(selectedFile));
            }
        }
        if (flowpane_photos.getChildren().size() <= EtsyConnect.ETSY_PHOTO_LIMIT) {
            btn_addPhoto.setVisible(true);
        } else {
            btn_addPhoto.setVisible(false);
        }
    }

    /**
     * Event handler. Shows a dialog for selecting a video. Adds selected video to flowpane_videos.
     *
     * @param event the triggering event
     */
    @FXML
    protected void onAddVideoClicked(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Video Files", "*.mp4", "*.mov", "*.wmv", "*.avi"));
        File selectedFile = fileChooser.showOpenDialog(primary_stage);
        if (selectedFile != null) {
            addVideo(new EtsyListingVideo(selectedFile));
        }
    }

    /**
     * Event Handler. Provides drag over feedback for photos.
     *
     * @param event the event that triggers drag
     */
    @FXML
    protected void handleDragOver(DragEvent event) {
        event.acceptTransferModes(TransferMode.MOVE);
        int i = getNearestPhotoPosition(event.getSceneX(), event.getSceneY());
        // empty_image is the drop placeholder. It is moved rather than added again, so the pane
        // holds at most one.
        int p = flowpane_photos.getChildren().indexOf(empty_image);
        // If not already added, add empty image at nearest photo position.
        if (p == -1) {
            flowpane_photos.getChildren().add(i, empty_image);
        } else {
            // If empty image already exists somewhere, remove and re-add at new position.
            flowpane_photos.getChildren().remove(p);
            flowpane_photos.getChildren().add(i, empty_image);
        }
    }

    /**
     * Returns the euclidean distance between two points (x1,y1) and (x2,y2).
     *
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     * @return the euclidean distance between the two points
     */
    protected double pointDistance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
    }

    /**
     * Checks if point (x,y) is inside a rectangle whose top left corner is (top_left_x, top_left_y),
     * and whose bottom right corner is (bottom_right_x, bottom_right_y).
     *
     * @param x              the x coordinate of the point
     * @param y              the y coordinate of the point
     * @param top_left_x     the x coordinate of the rectangle's top left corner
     * @param top_left_y     the y coordinate of the rectangle's top left corner
     * @param bottom_right_x the x coordinate of the rectangle's bottom right corner
     * @param bottom_right_y the y coordinate of the rectangle's bottom right corner
     * @return true if point (x, y) is inside the rectangle, false otherwise
     */
    protected boolean insideRectangle(double x, double y, double top_left_x, double top_left_y, double bottom_right_x, double bottom_right_y) {
        if (x >= top_left_x && x <= bottom_right_x && y >= top_left_y && y <= bottom_right_y) {
            return true;
        }
        return false;
    }

    /**
     * Finds the position of the photo that is closest to point (x, y), ignoring the last photo in the flowpane,
     * as this should be the "add photo" button. Returns -1 if it doesn't find a photo nearby.
     *
     * @param x the x coordinate of point
     * @param y the y coordinate of point
     * @return the position of the photo that is nearest to (x, y)
     */
    protected int getNearestPhotoPosition(double x, double y) {
        int nearest_pos = -1;
        double min_distance = -1.0;
        // For all photos except for the last one (the "add photo" button).
        for (int i = 0; i < (flowpane_photos.getChildren().size() - 1); i++) {
            Node n = flowpane_photos.getChildren().get(i);
            Bounds b = n.localToScene(n.getBoundsInLocal());
            // Distance is measured to each node's top-left corner, and a point inside a node's
            // bounds wins at once. The result is -1 when the pane holds only the button.
            double d1 = pointDistance(b.getMinX(), b.getMinY(), x, y);
            if (insideRectangle(x, y, b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY())) {
                return i;
            }
            // If no photo is yet nearest or the nearest is actually further away than this photo,
            // set nearest to this photo and get its distance.
            if (min_distance == -1.0 || min_distance > d1) {
                min_distance = d1;
                nearest_pos = i;
            }
        }
        return nearest_pos;
    }

    /**
     * Adds a photo to the listing.
     * The photo gets a local_image_id that is unique for this controller's lifetime.
     *
     * @param img the photo to add
     */
    protected void addImage(EtsyImage img) {
        // The "add photo" button is itself a child of the pane, so "children <= limit" means there
        // is room for one more photo. With a limit of 10, nine photos plus the button make 10
        // children and a tenth photo is accepted; an eleventh is refused without a message.
        if (flowpane_photos.getChildren().size() <= EtsyConnect.ETSY_PHOTO_LIMIT) {
            // Local ids start at 1 and only grow, so every photo added in this controller gets a
            // distinct id, even after removals. Variation options link to a photo by this id
            // before it has a server image_id.
            img.local_image_id = photo_id;
            photo_id++;
            Photo p = new Photo(img);
            p.setOnDragDetected(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    // A lone photo cannot be dragged. While dragging, the photo is out of both the
                    // pane and photos. It comes back in onDragDone at the position of the
                    // placeholder.
                    if (photos.size() > 1) {
                        Dragboard db = p.startDragAndDrop(TransferMode.ANY);
                        temp_photo = p;
                        flowpane_photos.getChildren().remove(p);
                        photos.remove(p);
                        ClipboardContent content = new ClipboardContent();
                        content.putImage(p.getImage());
                        db.setContent(content);
                    }
                    e.consume();
                }
            });
            p.setOnDragDone(new EventHandler<DragEvent>() {
                @Override
                public void handle(final DragEvent e) {
                    e.acceptTransferModes(TransferMode.MOVE);
                    e.consume();
                    int pos = flowpane_photos.getChildren().indexOf(empty_image);
                    if (pos != -1) {
                        flowpane_photos.getChildren().remove(pos);
                        flowpane_photos.getChildren().add(pos, p);
                        // photos keeps the same order as the photo children of flowpane_photos, so
                        // the placeholder's pane index also serves as the list index.
                        photos.add(pos, p);
                    }
                }
            });
            EventHandler eventHandler = new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    if (t instanceof RemoveOptionClickedEvent) {
                        Photo b = (Photo) t.getSource();
                        // The photo leaves photos before updateVariationImagesAfterPhotoRemoval
                        // runs. getEtsyImageFor then no longer finds it, and the options linked to
                        // it are reset.
                        photos.remove(b);
                        // Check if any changes need to be made to the variation panel.
                        EtsyListingViewController.this.updateVariationImagesAfterPhotoRemoval(p);
                        flowpane_photos.getChildren().remove(b);
                        updateFlowpanePhotos();
                    }
                }
            };
            // A filter on Event.ANY catches the RemoveOptionClickedEvent raised inside the Photo.
            // Every other event type passes through untouched.
            p.addEventFilter(Event.ANY, eventHandler);
            photos.add(p);
            // Put the new photo just before the "add photo" button.
            flowpane_photos.getChildren().add(flowpane_photos.getChildren().size() - 1, p);
        }
        updateFlowpanePhotos();
    }

    /**
     * Updates the flowpannel that contains photos depending on its photo count.
     */
    protected void updateFlowpanePhotos() {
        if (flowpane_photos.getChildren().size() <= EtsyConnect.ETSY_PHOTO_LIMIT) {
            btn_addPhoto.setVisible(true);
        } else {
            btn_addPhoto.setVisible(false);
        }
    }

    /**
     * Updates the flowpannel that contains videos depending on its video count.
     */
    protected void updateFlowpaneVideos() {
        if (flowpane_videos.getChildren().size() <= EtsyConnect.ETSY_VIDEO_LIMIT) {
            btn_addVideo.setVisible(true);
        } else {
            btn_addVideo.setVisible(false);
        }
    }

    /**
     * Add a VideoView to the flowpane containing existing videos. Also add event handling for when the remove button is pressed.
     *
     * @param elv the EtsyListingVideo to use for the added VideoView
     */
    protected void addVideo(EtsyListingVideo elv) {
        if (flowpane_videos.getChildren().size() <= EtsyConnect.ETSY_VIDEO_LIMIT) {
            VideoView vv = new VideoView(elv);
            EventHandler eventHandler = new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    if (t instanceof RemoveOptionClickedEvent) {
                        VideoView b = (VideoView) t.getSource();
                        videos.remove(b);
                        flowpane_videos.getChildren().remove(b);
                        updateFlowpaneVideos();
                    }
                }
            };
            vv.addEventFilter(Event.ANY, eventHandler);
            videos.add(vv);
            // Put the new video just before the "add video" button.
            flowpane_videos.getChildren().add(flowpane_videos.getChildren().size() - 1, vv);
        }
        updateFlowpaneVideos();
    }

    /**
     * Add a file to the panel containing existing digital files.
     *
     * @param f the existing file to use for the added DigitalFile object
     */
    protected void addFile(EtsyListingFile f) {
        // The panel holds no add button, so its size is compared with <. The same file is never
        // added twice.
        if (files_panel.getChildren().size() < EtsyConnect.ETSY_FILE_LIMIT && !files.contains(f)) {
            DigitalFile df = new DigitalFile(files_panel.getChildren().size() - 1, f);
            df.setOnDragDetected(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    if (files.size() > 1) {
                        Dragboard db = df.startDragAndDrop(TransferMode.ANY);
                        temp_file = df;
                        files_panel.getChildren().remove(df);
                        files.remove(df.getEtsyListingFile());
                        ClipboardContent content = new ClipboardContent();
                        // Construct a text image for the drag and drop snapshot.
                        SnapshotParameters parameters = new SnapshotParameters();
                        parameters.setFill(Color.TRANSPARENT);
                        Text text = new Text(df.getEtsyListingFile().filename);
                        content.putImage(text.snapshot(parameters, null));
                        db.setContent(content);
                    }
                    e.consume();
                }
            });
            df.setOnDragDone(new EventHandler<DragEvent>() {
                @Override
                public void handle(final DragEvent e) {
                    e.acceptTransferModes(TransferMode.MOVE);
                    e.consume();
                    int pos = files_panel.getChildren().indexOf(empty_file_box);
                    if (pos != -1) {
                        files_panel.getChildren().remove(pos);
                        files_panel.getChildren().add(pos, df);
                        files.add(pos, df.getEtsyListingFile());
                    }
                }
            });
            EventHandler eventHandler = new EventHandler<Event>() {
                @Override
                public void handle(Event t) {
                    if (t instanceof RemoveOptionClickedEvent) {
                        DigitalFile b = (DigitalFile) t.getSource();
                        files.remove(b.getEtsyListingFile());
                        files_panel.getChildren().remove(b);
                        updateFilesPanel();
                    }
                }
            };
            df.addEventFilter(Event.ANY, eventHandler);
            files.add(f);
            files_panel.getChildren().add(files_panel.getChildren().size(), df);
        }
        updateFilesPanel();
    }

    /**
     * Event handler. Opens a FileChooser dialog, lets the user browse to find one or more files. Each file then gets added on the
     * panel of this controller, provided its name is between 3 and 70 characters long, contains only allowed characters,
     * and the file is not larger than 20048000 bytes.
     *
     * @param event the triggering event
     */
    @FXML
    protected void onAddFileClicked(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(primary_stage);
        if (selectedFiles != null) {
            for (File selectedFile : selectedFiles) {
                if (selectedFile.getName().length() >= 3 && selectedFile.getName().length() <= 70) {
                    // Accepted names are 3 to 70 characters of ASCII letters, digits, '-', '.',
                    // '_' and '^'. The '^' is literal here because it is not first in the class.
                    // Each rejected file shows its own message, and the rest of the selection is
                    // still processed.
                    if (selectedFile.getName().matches("[-.A-Za-z0-9^_]+")) {
                        // The cap is 20048000 bytes; the message rounds it to 20 MB.
                        if (selectedFile.length() <= 20048000) {
                            addFile(new EtsyListingFile(selectedFile));
                        } else {
                            MainFrameController.showMessage("The file size should be less than 20 MBs.", primary_stage);
                        }
                    } else {
                        MainFrameController.showMessage("The file name should only contain letters, numbers, hyphens, underscores, and periods.", primary_stage);
                    }
                } else {
                    MainFrameController.showMessage("The file name should be between 3 and 70 characters long.", primary_stage);
                }
            }
        }
    }

    /**
     * Event Handler. Provides drag over feedback for files.
     *
     * @param event the event that triggers drag
     */
    @FXML
    protected void handleDragOverFiles(DragEvent event) {
        event.acceptTransferModes(TransferMode.MOVE);
        int i = getNearestFilePosition(event.getSceneX(), event.getSceneY());
        int p = files_panel.getChildren().indexOf(empty_file_box);
        // If not already added, add empty file box at nearest file position.
        if (p == -1) {
            files_panel.getChildren().add(i, empty_file_box);
        } else {
            // If empty file box already exists somewhere, remove and re-add at new position.
            files_panel.getChildren().remove(p);
            files_panel.getChildren().add(i, empty_file_box);
        }
    }

    /**
     * Finds the position of the file that is closest to point (x, y). Returns -1 if it doesn't find a file nearby.
     *
     * @param x the x coordinate of point
     * @param y the y coordinate of point
     * @return the position of the file that is nearest to (x, y)
     */
    protected int getNearestFilePosition(double x, double y) {
        int nearest_pos = -1;
        double min_distance = -1.0;
        // For all files.
        for (int i = 0; i < files_panel.getChildren().size(); i++) {
            Node n = files_panel.getChildren().get(i);
            Bounds b = n.localToScene(n.getBoundsInLocal());
            double d1 = pointDistance(b.getMinX(), b.getMinY(), x, y);
            if (insideRectangle(x, y, b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY())) {
                return i;
            }
            // If no file is yet nearest or the nearest is actually further away than this file,
            // set nearest to this file and get its distance.
            if (min_distance == -1.0 || min_distance > d1) {
                min_distance = d1;
                nearest_pos = i;
            }
        }
        return nearest_pos;
    }

    /**
     * Updates the panel that contains digital files depending on its file count.
     */
    public void updateFilesPanel() {
        if (files.size() < EtsyConnect.ETSY_FILE_LIMIT) {
            btn_addFile.setVisible(true);
        } else {
            btn_addFile.setVisible(false);
        }
        // With no files the panel is emptied and hidden, which also drops a leftover drag
        // placeholder.
        if (files.size() < 1) {
            files_panel.getChildren().clear();
            files_panel.setVisible(false);
        } else {
            files_panel.setVisible(true);
        }
    }

    //////////////////////// TAGS & MATERIALS HANDLERS  //////////////////////////////

    /**
     * Event handler. Adds the tag entered in tf_Tag.
     *
     * @param event the triggering event
     */
    @FXML
    protected void onAddTagClicked(ActionEvent event) {
        if (addTag(tf_Tag.getText())) {
            tf_Tag.setText("");
        }
    }

    /**
     * Event handler. Adds the material entered in tf_Material.
     *
     * @param event the triggering event
     */
    @FXML
    protected void onAddMaterialClicked(ActionEvent event) {
        if (addMaterial(tf_Material.getText())) {
            tf_Material.setText("");
        }
    }

    /**
     * Adds tag to the list and the screen, updates panel. Returns true if addition was successful.
     */
    protected boolean addTag(String s) {
        HBox hb = new HBox(3);
        if (s.length() > 0 && s.length() <= EtsyConnect.ETSY_TAGS_CHARACTER_LIMIT) {
            if (!tagExists(s)) {
                // The HBox id holds the exact tag text. tagExists and
                // makeEtsyListingWithDataOnScreen read tags back from these ids, and matching is
                // case-sensitive.
                hb.setId(s);
                label_TagsLeft.setTextFill(Color.GREY);
                hb.getStyleClass().add("tag_hbox");
                hb.getChildren().add(new Label(s));
                Button delete_button = new Button("X");
                delete_button.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        Button b = (Button) e.getSource();
                        flowpane_tags.getChildren().remove(b.getParent());
                        updateTagsPanel();
                    }
                });
                hb.getChildren().add(new Separator(Orientation.VERTICAL));
                hb.getChildren().add(delete_button);
                flowpane_tags.getChildren().add(hb);
                updateTagsPanel();
                return true;
            } else {
                label_TagsLeft.setTextFill(Color.RED);
                label_TagsLeft.setText("You already added this tag.");
            }
        } else {
            label_TagsLeft.setTextFill(Color.RED);
            label_TagsLeft.setText("You cannot add tags with less than 1 and more than 20 characters.");
        }
        return false;
    }

    /**
     * Updates the tags panel according to the amount of entered tags.
     */
    protected void updateTagsPanel() {
        int i = flowpane_tags.getChildren().size();
        // addTag does not count tags. Disabling the field and button exactly at the limit is what
        // keeps the count from going past it. With a limit of 13 and 5 tags shown, the label reads
        // "8 left".
        if (i == EtsyConnect.ETSY_TAGS_LIMIT) {
            tf_Tag.setDisable(true);
            btn_addTag.setDisable(true);
            label_TagsLeft.setText("All 13 used!");
        } else {
            tf_Tag.setDisable(false);
            btn_addTag.setDisable(false);
            label_TagsLeft.setText(EtsyConnect.ETSY_TAGS_LIMIT - i + " left");
        }
    }

    /**
     * Adds material to the list and the screen, updates panel. Returns true if addition was successful, false otherwise.
     */
    protected boolean addMaterial(String s) {
        if (s.length() > 0 && s.length() <= EtsyConnect.ETSY_MATERIALS_CHARACTER_LIMIT) {
            HBox hb = new HBox(3);
            if (!materialExists(s)) {
                hb.setId(s);
                label_MaterialsLeft.setTextFill(Color.GREY);
                hb.getStyleClass().add("tag_hbox");
                hb.getChildren().add(new Label(s));
                Button delete_button = new Button("X");
                delete_button.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        Button b = (Button) e.getSource();
                        flowpane_materials.getChildren().remove(b.getParent());
                        updateMaterialsPanel();
                    }
                });
                hb.getChildren().add(new Separator(Orientation.VERTICAL));
                hb.getChildren().add(delete_button);
                flowpane_materials.getChildren().add(hb);
                updateMaterialsPanel();
                return true;
            } else {
                label_MaterialsLeft.setTextFill(Color.RED);
                label_MaterialsLeft.setText("You already added this material.");
            }
        } else {
            label_MaterialsLeft.setTextFill(Color.RED);
            label_MaterialsLeft.setText("You cannot add materials with less than 1 and more than 45 characters.");
        }
        return false;
    }

    /**
     * Updates the material panel according to the amount of entered materials.
     */
    protected void updateMaterialsPanel() {
        int i = flowpane_materials.getChildren().size();
        // addMaterial does not count materials. Disabling input exactly at the limit is what keeps
        // the count from going past it.
        if (i == EtsyConnect.ETSY_MATERIALS_LIMIT) {
            tf_Material.setDisable(true);
            btn_addMaterial.setDisable(true);
            label_MaterialsLeft.setText("All 13 used!");
        } else {
            tf_Material.setDisable(false);
            btn_addMaterial.setDisable(false);
            label_MaterialsLeft.setText(EtsyConnect.ETSY_MATERIALS_LIMIT - i + " left");
        }
    }

    /**
     * Event Handler. Intercepts ENTER key event in the tf_Tag textfield.
     * If ENTER is pressed, try to add tag and clear the textfield.
     *
     * @param event the ENTER KEY event object
     */
    @FXML
    public void onAddTagKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            if (addTag(tf_Tag.getText())) {
                tf_Tag.setText("");
            }
        }
    }

    /**
     * Event Handler. Intercepts ENTER key event in the tf_Material textfield.
     * If ENTER is pressed, try to add material and clear the textfield.
     * @param event the ENTER KEY event object
     */
    @FXML
    public void onAddMaterialKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            if (addMaterial(tf_Material.getText())) {
                tf_Material.setText("");
            }
        }
    }

    /**
     * Returns true if a tag already exists in the currently edited listing.
     *
     * @param s the name of the tag to look for
     * @return true if the tag exists in this listing, false otherwise
     */
    protected boolean tagExists(String s) {
        for (int i = 0; i < (flowpane_tags.getChildren().size()); i++) {
            HBox h = (HBox) flowpane_tags.getChildren().get(i);
            if (s.equals(h.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if a material already exists in the currently edited listing.
     *
     * @param s the name of the material to look for
     * @return true if the material exists in this listing, false otherwise
     */
    protected boolean materialExists(String s) {
        for (int i = 0; i < (flowpane_materials.getChildren().size()); i++) {
            HBox h = (HBox) flowpane_materials.getChildren().get(i);
            if (s.equals(h.getId())) {
                return true;
            }
        }
        return false;
    }

    ///////////////////////////// CATEGORIES & ATTRIBUTES HANDLERS ///////////////////////////

    /**
     * Checks if there is any possibility to create a drop-down menu containing categories.
     *
     * @param et the Etsy taxonomy tree to use for building drop-down menus
     * @return the drop-down menu containing categories, if category has some subcategories to choose from.
     * Otherwise returns null.
     */
    public ComboBox addCategoryCombobox(EtsyTaxonomy et) {
        if (et.children.size() > 0) {
            ComboBox<EtsyTaxonomy> cb = new ComboBox<EtsyTaxonomy>();
            // Item 0 is a blank EtsyTaxonomy meaning nothing chosen. Choosing it reaches
            // handleCategoryCombobox with id -1, which clears attributes, variations and
            // inventory.
            cb.getItems().add(new EtsyTaxonomy());
            cb.getItems().addAll(et.children);
            EventHandler<ActionEvent> event = e -> {
                // The box's position is looked up when the event fires, because deeper boxes are
                // added and removed after this one is created.
                handleCategoryCombobox(cb.getSelectionModel().getSelectedItem(), flowpane_categories.getChildren().indexOf(cb));
                cb.getStyleClass().remove("combobox_error");
            };
            cb.setOnAction(event);
            return cb;
        }
        return null;
    }

    /**
     * Handles a category combo-box selection by (1) removing any combo-boxes that exist after position j,
     * (2) creating a new combo-box containing all children of et and appending it if the node has some sub-nodes.
     * This way we create the category path that the user needs in order to traverse the Etsy Taxonomy Tree.
     *
     * @param et the taxonomy node to use for creating a new combo-box with subcategories
     * @param j  the position of the combo-box whose selection action triggered this event
     */
    protected void handleCategoryCombobox(EtsyTaxonomy et, int j) {
        if (j < flowpane_categories.getChildren().size()) {
            // Every box after position j goes before the children of the new choice are appended.
            // The row thus always shows a single path from the root.
            flowpane_categories.getChildren().remove(j + 1, flowpane_categories.getChildren().size());
        }
        ComboBox<EtsyTaxonomy> temp = addCategoryCombobox(et);
        if (temp != null) {
            flowpane_categories.getChildren().add(temp);
        }
        if (et.id != -1) {
            Vector<EtsyTaxonomyProperty> rs = Main.etsy_connect.getTaxonomyNodeProperties(et.id);
            updateAttributesPanel(rs, null, true);
            updateVariationsPanel(rs);
            updateInventoryPanel();
        } else {
            cb_VariationSupportedAttributes.getItems().clear();
            attributes_panel.getChildren().clear();
            attribute_controllers.removeAllElements();
            variations_panel.getChildren().clear();
            variation_controllers.removeAllElements();
            updateInventoryPanel();
        }
    }

    /**
     * Updates the attribute panel, adding to screen all attributes supported by current taxonomy node properties.
     * Taxonomy node properties can be found by using
     * <code>
     * Vector rs = Main.etsy_connect.getTaxonomyNodeProperties(el.taxonomy_id);
     * </code>
     *
     * @param props           a vector of EtsyTaxonomyProperty objects containing drop-down menu choices for the attributes of the taxonomy property of a category
     * @param l               the listing to use for the creation of this view's attributes
     * @param with_empty_option indicates whether we should include the default "empty" value in the combo box of attributes
     */
    protected void updateAttributesPanel(Vector<EtsyTaxonomyProperty> props, EtsyListing l, boolean with_empty_option) {
        flowpane_materials.setDisable(false);
        hb_materials.setDisable(false);
        attribute_controllers.removeAllElements();
        attributes_panel.getChildren().clear();
        attributes_panel.setDisable(false);
        for (EtsyTaxonomyProperty p : props) {
            // Construct a property based on prop and add it.
            if (p.supports_attributes) {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyListingAttributeView.fxml"));
                    HBox h = (HBox) fxmlLoader.load();
                    EtsyListingAttributeViewController controller = (EtsyListingAttributeViewController) fxmlLoader.getController();
                    controller.setData(p, l, with_empty_option);
                    attributes_panel.getChildren().add(h);
                    attribute_controllers.add(controller);
                    // While a "Material" attribute is active, the free-text materials list is
                    // disabled. Turning the property into a variation re-enables the list, and
                    // removing that variation disables it again.
                    if (p.display_name.equals("Material")) {
                        flowpane_materials.setDisable(true);
                        hb_materials.setDisable(true);
                    }
                } catch (Exception ex) {
                    System.out.println("Exception in EtsyListingViewController:updateAttributesPanel: " + ex);
                }
            }
        }
    }

    /**
     * Checks if there is any possibility to create a drop-down menu containing categories.
     * In the end, automatically selects the specified category.
     *
     * @param et the Etsy taxonomy tree to use to build drop-down menus
     * @param t  name of category to preselect
     * @return the drop-down menu containing categories, if category has some subcategories to choose from.
     * Otherwise returns null.
     */
    protected ComboBox addCategoryComboboxAndSelect(EtsyTaxonomy et, String t) {
        if (et.children.size() > 0) {
            ComboBox<EtsyTaxonomy> cb = new ComboBox<EtsyTaxonomy>();
            cb.getItems().add(new EtsyTaxonomy());
            cb.getItems().addAll(et.children);
            // Categories are matched by name through taxonomy_map, and the + 1 below skips the
            // blank first item.
            int i = et.children.indexOf(Main.etsy_connect.taxonomy_map.get(t));
            EventHandler<ActionEvent> event = e -> {
                handleCategoryCombobox(cb.getSelectionModel().getSelectedItem(), flowpane_categories.getChildren().indexOf(cb));
            };
            cb.setOnAction(event);
            if (i != -1) {
                cb.getSelectionModel().select(i + 1);
            }
            return cb;
        }
        return null;
    }

    /**
     * Displays the full taxonomy path of a listing el (parents as well as the node), by using comboboxes.
     *
     * @param et the etsy_taxonomy used for creating the comboboxes
     * @param el the listing to use for taxonomy data
     */
    protected void showTaxonomyPathOfListing(EtsyTaxonomy et, EtsyListing el) {
        flowpane_categories.getChildren().clear();
        for (String t : el.taxonomy_path) {
            ComboBox cb = addCategoryComboboxAndSelect(et, t);
            if (cb != null) {
                flowpane_categories.getChildren().add(cb);
                // Steps one level down: the selected index minus the blank item gives the child's
                // position.
                et = et.children.elementAt(cb.getSelectionModel().getSelectedIndex() - 1);
            }
        }
        // Replays the deepest level as if it had been chosen. This appends its subcategory box and
        // loads its attributes and variations.
        handleCategoryCombobox(et, flowpane_categories.getChildren().size() - 1);
    }

    ///////////////// VARIATION HANDLERS ///////////////////////

    /**
     * Updates the variation panel using data from the listing currently edited.
     *
     * @param props the taxonomy node property vector to use
     * @param l     the listing whose data will be extracted to fill in the panel
     */
    protected void updateVariationsPanelWithListingInfo(Vector<EtsyTaxonomyProperty> props, EtsyListing l) {
        try {
            // variations_panel is not cleared here. Callers clear it first so that views and
            // variation_controllers stay in matching order.
            variation_controllers.clear();
            cb_VariationSupportedAttributes.getItems().clear();
            cb_VariationSupportedAttributes.getItems().add(new EtsyTaxonomyProperty());
            // Add all variation supported attributes from the node to the corresponding combobox.
            for (EtsyTaxonomyProperty p : props) {
                if (p.supports_variations) {
                    cb_VariationSupportedAttributes.getItems().add(p);
                }
            }
            for (EtsyProduct p : l.products) {
                for (EtsyPropertyValue epv : p.property_values) {
                    // Values of one property that are spread over several products merge into a
                    // single view.
                    int i = indexOfVariationViewControllerInVariationPanel(epv.property_name, epv.property_id);
                    // Create a variation view if not already exists in this view.
                    if (i == -1) {
                        // Create a custom property if not found in node properties.
                        EtsyTaxonomyProperty etnp;
                        // A property missing from the node's list becomes a custom property under
                        // the name the listing uses for it.
                        if (props.indexOf(new EtsyTaxonomyProperty(epv.property_id)) == -1) {
                            etnp = new EtsyTaxonomyProperty(epv.property_id, epv.property_name);
                        } else {
                            etnp = props.get(props.indexOf(new EtsyTaxonomyProperty(epv.property_id)));
                        }
                        FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyVariationView.fxml"));
                        VBox v = (VBox) fxmlLoader.load();
                        EtsyVariationViewController controller = (EtsyVariationViewController) fxmlLoader.getController();
                        controller.setData(this, etnp, epv.property_name, epv.scale_id, primary_stage);
                        variations_panel.getChildren().add(v);
                        variation_controllers.add(controller);
                        for (EtsyListingAttributeViewController elavc : attribute_controllers) {
                            if (elavc.prop.property_id == epv.property_id) {
                                elavc.disableAttribute();
                                // Material has become a variation and its attribute is disabled,
                                // so the free-text materials list is opened again.
                                if (elavc.prop.display_name.equals("Material")) {
                                    flowpane_materials.setDisable(false);
                                    hb_materials.setDisable(false);
                                }
                            }
                        }
                        boolean linked_variation_images_exist_for_property = false;
                        for (int j = 0; j < epv.values.size(); j++) {
                            // The photo checkbox is ticked when any option of the property links
                            // to a photo.
                            if (getVariationImageForPropertyValue(new EtsyTaxonomyPropertyValue(epv.property_id, epv.value_ids.get(j), epv.values.get(j))) != -1) {
                                linked_variation_images_exist_for_property = true;
                            }
                        }
                        if (linked_variation_images_exist_for_property) {
                            controller.checkPhotoCheckbox();
                        }
                        for (int j = 0; j < epv.values.size(); j++) {
                            EtsyTaxonomyPropertyValue etpv = new EtsyTaxonomyPropertyValue(epv.property_id, epv.value_ids.get(j), epv.values.get(j));
                            // Each option carries the local id of its linked photo, or -1.
                            etpv.variation_image_id = getVariationImageForPropertyValue(etpv);
                            controller.addOption(etpv);
                        }
                    } else {
                        // Else update the corresponding variation view with more possibilities.
                        EtsyVariationViewController evvc = variation_controllers.get(i);
                        boolean linked_variation_images_exist_for_property = false;
                        for (int j = 0; j < epv.values.size(); j++) {
                            if (getVariationImageForPropertyValue(new EtsyTaxonomyPropertyValue(epv.property_id, epv.value_ids.get(j), epv.values.get(j))) != -1) {
                                linked_variation_images_exist_for_property = true;
                            }
                        }
                        if (linked_variation_images_exist_for_property) {
                            evvc.checkPhotoCheckbox();
                        }
                        for (int j = 0; j < epv.values.size(); j++) {
                            EtsyTaxonomyPropertyValue etpv = new EtsyTaxonomyPropertyValue(epv.property_id, epv.value_ids.get(j), epv.values.get(j));
                            etpv.variation_image_id = getVariationImageForPropertyValue(etpv);
                            evvc.addOption(etpv);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception in EtsyListingViewController:updateVariationsPanelWithListingInfo " + ex);
        }
    }

    /**
     * Updates the etsy variation combobox using the property vector of variation supported attributes.
     *
     * @param props a list of properties of the selected taxonomy node
     */
    protected void updateVariationsPanel(Vector<EtsyTaxonomyProperty> props) {
        cb_VariationSupportedAttributes.getItems().clear();
        for (EtsyTaxonomyProperty p : props) {
            if (p.supports_variations) {
                cb_VariationSupportedAttributes.getItems().add(p);
            }
        }
    }

    /**
     * Event handler.  Calls whenever btn_addCustomVariation is clicked.
     * Adds custom variation to screen if it hasn't already been added and if there are less than two.
     */
    @FXML
    public void onCustomVariationButtonAction() {
        if (!tf_addCustomVariation.getText().trim().equals("")
                && variations_panel.getChildren().size() < EtsyConnect.ETSY_VARIATIONS_LIMIT
                && cb_VariationSupportedAttributes.getSelectionModel().getSelectedIndex() >= 0) {
            EtsyTaxonomyProperty sp = (EtsyTaxonomyProperty) cb_VariationSupportedAttributes.getSelectionModel().getSelectedItem();
            if (!variationExistsInVariationPanel(tf_addCustomVariation.getText(), sp.property_id)) {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyVariationView.fxml"));
                    VBox v = (VBox) fxmlLoader.load();
                    EtsyVariationViewController controller = (EtsyVariationViewController) fxmlLoader.getController();
                    controller.setData(this, sp, tf_addCustomVariation.getText().trim(), -1, primary_stage);
                    variations_panel.getChildren().add(v);
                    variation_controllers.add(controller);
                } catch (IOException ex) {
                    System.out.println("Exception in EtsyListingViewController:onCustomVariationButtonAction " + ex);
                }
            }
        }
    }

    /**
     * Event Handler. Intercepts ENTER key event in the tf_addCustomVariation textfield.
     * If ENTER is pressed, try to add the variation (similar logic btn_addCustomVariation click).
     *
     * @param event the ENTER KEY event object
     */
    @FXML
    public void onCustomVariationTextFieldKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.ENTER)) {
            onCustomVariationButtonAction();
        }
    }

    /**
     * Event handler, adds variation fields to screen if it hasn't already been added and if there are less than two.
     * For properties 513 and 514 the custom variation textfield is shown instead.
     */
    @FXML
    public void onVariationComboboxAction() {
        if (cb_VariationSupportedAttributes.getSelectionModel().getSelectedIndex() >= 0) {
            EtsyTaxonomyProperty sp = (EtsyTaxonomyProperty) cb_VariationSupportedAttributes.getSelectionModel().getSelectedItem();
            // For property ids 513 and 514 the user supplies the name, and
            // onCustomVariationButtonAction creates the view.
            if (sp.property_id == 513 || sp.property_id == 514) {
                tf_addCustomVariation.setText("");
                tf_addCustomVariation.setVisible(true);
                btn_addCustomVariation.setVisible(true);
            } else {
                tf_addCustomVariation.setVisible(false);
                btn_addCustomVariation.setVisible(false);
                // A variation counts as present when either its name or its property id matches,
                // so each property appears at most once.
                if (!variationExistsInVariationPanel(sp.display_name, sp.property_id) && variations_panel.getChildren().size() < EtsyConnect.ETSY_VARIATIONS_LIMIT) {
                    try {
                        FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyVariationView.fxml"));
                        VBox v = (VBox) fxmlLoader.load();
                        EtsyVariationViewController controller = (EtsyVariationViewController) fxmlLoader.getController();
                        controller.setData(this, sp, sp.display_name, -1, primary_stage);
                        variation_controllers.add(controller);
                        variations_panel.getChildren().add(v);
                        for (EtsyListingAttributeViewController elavc : attribute_controllers) {
                            if (elavc.prop.property_id == sp.property_id) {
                                elavc.disableAttribute();
                                if (elavc.prop.display_name.equals("Material")) {
                                    flowpane_materials.setDisable(false);
                                    hb_materials.setDisable(false);
                                }
                            }
                        }
                        updateInventoryPanel();
                    } catch (Exception ex) {
                        System.out.println("Exception in EtsyListingViewController:onVariationComboboxAction: " + ex);
                    }
                }
            }
		}
	}

    /**
     * Returns true if a variation defined by name s already exists in this controller's variation view.
     *
     * @param s  a name of a variation to look for
     * @param id an ID of a property to look for
     * @return true if variation exists
     */
    protected boolean variationExistsInVariationPanel(String s, long id) {
        for (EtsyVariationViewController evvc : this.variation_controllers) {
            if (s.equals(evvc.getDisplayName()) || id == evvc.getProperty().property_id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of a variation defined by name s inside the variation view of this controller.
     *
     * @param s  a name of a variation to look for
     * @param id an ID of a property to look for
     * @return the position of the variation, -1 if not found
     */
    protected int indexOfVariationViewControllerInVariationPanel(String s, long id) {
        for (int i = 0; i < variation_controllers.size(); i++) {
            EtsyVariationViewController evvc = variation_controllers.get(i);
            if (s.equals(evvc.getDisplayName()) || id == evvc.getProperty().property_id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the corresponding variation view from the variations_panel and from variation_controllers.
     */
    public void removeVariationController(EtsyVariationViewController evvc) {
        int i = variation_controllers.indexOf(evvc);
        if (i >= 0) {
            // variation_controllers and the children of variations_panel share one order, so one
            // index removes both.
            variation_controllers.remove(i);
            variations_panel.getChildren().remove(i);
            if (evvc.isLinkedToPhotos()) {
                evvc.uncheckPhotoCheckbox();
                for (EtsyTaxonomyPropertyValue etpv : evvc.getOptions()) {
                    // Links to photos are dropped together with the view.
                    if (etpv.variation_image_id != -1) {
                        etpv.variation_image_id = -1;
                    }
                }
            }
            for (EtsyListingAttributeViewController elavc : attribute_controllers) {
                if (elavc.prop.property_id == evvc.property.property_id) {
                    elavc.enableAttribute();
                    // Material is back in the attributes panel, so the free-text list is closed
                    // again.
                    if (elavc.prop.display_name.equals("Material")) {
                        flowpane_materials.setDisable(true);
                        hb_materials.setDisable(true);
                    }
                }
            }
            updateInventoryPanel();
        }
    }


    /////////////////////////// INVENTORY HANDLERS ///////////////////////////////////////////

    /**
     * Updates the inventory panel with a view for every given product that has property values,
     * and sets the inventory header according to the current variations.
     *
     * @param products a list of products whose data will be extracted to display in this panel
     */
    protected void updateInventoryPanel(Vector<EtsyProduct> products) {
        inventory_panel.getChildren().clear();
        product_controllers.clear();
        if (products.size() > 0) {
            for (EtsyProduct p : products) {
                // Products without property values get no view. A listing without variations uses
                // the single price, quantity and SKU fields instead.
                if (p.property_values.size() > 0) {
                    try {
                        FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyOfferingView.fxml"));
                        VBox v = (VBox) fxmlLoader.load();
                        EtsyOfferingViewController controller = (EtsyOfferingViewController) fxmlLoader.getController();
                        controller.setData(etsy_shop, p, getEtsyImageFor(getVariationImageForOffering(p)));

                        product_controllers.add(controller);
                        inventory_panel.getChildren().add(v);
                    } catch (IOException ex) {
                        System.out.println("Exception in EtsyListingViewController:updateInventoryPanel(el) " + ex);
                    }
                }
            }
        }
        if (variation_controllers.size() == 1) {
            inventory_header.setVisible(true);
            EtsyVariationViewController first_variation = variation_controllers.get(0);
            label_property1.setText(first_variation.getPropertyName());
            inventory_header_panel.getChildren().remove(label_property2);
            toggleSingleVariationOptionsDisabled(true);
        } else if (variation_controllers.size() == 2) {
            inventory_header.setVisible(true);
            EtsyVariationViewController first_variation = variation_controllers.get(0);
            EtsyVariationViewController second_variation = variation_controllers.get(1);
            label_property1.setText(first_variation.getPropertyName());
            label_property2.setText(second_variation.getPropertyName());
            toggleSingleVariationOptionsDisabled(true);
        } else {
            toggleSingleVariationOptionsDisabled(false);
        }
    }

    /**
     * Returns an EtsyImage with the given local_image_id or image_id, if it exists in photos, null otherwise.
     *
     * @param i the local_image_id/image_id to look for
     * @return the EtsyImage corresponding to the local_image_id/image_id, null if not found
     */
    protected EtsyImage getEtsyImageFor(long i) {
        // The id is tried first as a local_image_id and then as a server image_id, so callers may
        // pass either kind.
        if (i != -1) {
            for (int j = 0; j < photos.size(); j++) {
                Photo p = photos.get(j);
                EtsyImage ei = p.getEtsyImage();
                if (ei.local_image_id == i) {
                    return ei;
                } else {
                    if (ei.image_id == i) {
                        return ei;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Updates the inventory panel, adding to screen all information needed for the creation of an inventory, given the current screen variations.
     */
    public void updateInventoryPanel() {
        label_property1.setText("");
        label_property2.setText("");
        inventory_panel.getChildren().clear();
        // Old offering views are kept aside. Price, quantity, SKU and selection then carry over to
        // rebuilt views whose property text matches.
        Vector<EtsyOfferingViewController> temp = (Vector) product_controllers.clone();
        product_controllers.clear();
        EtsyVariationViewController first_variation = null;
        EtsyVariationViewController second_variation = null;
        Vector<EtsyTaxonomyPropertyValue> first_options = new Vector<EtsyTaxonomyPropertyValue>();
        Vector<EtsyTaxonomyPropertyValue> second_options = new Vector<EtsyTaxonomyPropertyValue>();

        if (variation_controllers.size() == 1) {
            inventory_header.setVisible(true);
            first_variation = variation_controllers.get(0);
            first_options = first_variation.getOptions();
        } else if (variation_controllers.size() == 2) {
            inventory_header.setVisible(true);
            first_variation = variation_controllers.get(0);
            first_options = first_variation.getOptions();
            second_variation = variation_controllers.get(1);
            second_options = second_variation.getOptions();
        }
        // When only one variation has options, each option becomes one offering, and the single
        // header label names that variation.
        if (first_options.size() > 0 && second_options.size() == 0) {
            label_property1.setText(first_variation.getPropertyName());
            long fid = first_variation.getScaleId();
            for (EtsyTaxonomyPropertyValue etpv : first_options) {
                EtsyProduct p = new EtsyProduct();
                EtsyPropertyValue v = new EtsyPropertyValue(first_variation.getProperty().property_id, first_variation.getPropertyName(), fid);
                v.values.add(etpv.name);
                p.property_values.add(v);
                addOfferingView(temp, p, getEtsyImageFor(etpv.variation_image_id));
                variation_image_label.setVisible(true);
            }
            inventory_header_panel.getChildren().remove(label_property2);
            toggleSingleVariationOptionsDisabled(true);
        } else if (first_options.size() == 0 && second_options.size() > 0) {
            label_property1.setText(second_variation.getPropertyName());
            long sid = second_variation.getScaleId();
            for (EtsyTaxonomyPropertyValue etpv : second_options) {
                EtsyProduct p = new EtsyProduct();
                EtsyPropertyValue v = new EtsyPropertyValue(second_variation.getProperty().property_id, second_variation.getPropertyName(), sid);
                v.values.add(etpv.name);
                p.property_values.add(v);
                addOfferingView(temp, p, getEtsyImageFor(etpv.variation_image_id));
                variation_image_label.setVisible(true);
            }
            inventory_header_panel.getChildren().remove(label_property2);
            toggleSingleVariationOptionsDisabled(true);
        } else if (first_options.size() > 0 && second_options.size() > 0) {
            // Put label_property2 (i.e., label_property for 2nd variation) back in place.
            if (!inventory_header_panel.getChildren().contains(label_property2)) {
                // Index 3 is label_property2's place in the header. The label is taken out while
                // only one variation has options.
                inventory_header_panel.getChildren().add(3, label_property2);
            }
            label_property1.setText(first_variation.getPropertyName());
            label_property2.setText(second_variation.getPropertyName());
            long fid = first_variation.getScaleId();
            long sid = second_variation.getScaleId();
            // Two variations produce every combination: 3 colours and 2 sizes make 6 offerings.
            for (EtsyTaxonomyPropertyValue etpv1 : first_options) {
                for (EtsyTaxonomyPropertyValue etpv2 : second_variation.getOptions()) {
                    EtsyProduct p = new EtsyProduct();
                    EtsyPropertyValue v = new EtsyPropertyValue(first_variation.getProperty().property_id, first_variation.getPropertyName(), fid);
                    v.values.add(etpv1.name);
                    p.property_values.add(v);
                    EtsyPropertyValue v2 = new EtsyPropertyValue(second_variation.getProperty().property_id, second_variation.getPropertyName(), sid);
                    v2.values.add(etpv2.name);
                    p.property_values.add(v2);
                    // A combination shows the photo of its first-variation option if it has one,
                    // otherwise the photo of its second-variation option.
                    if (etpv1.variation_image_id != -1) {
                        addOfferingView(temp, p, getEtsyImageFor(etpv1.variation_image_id));
                    } else {
                        addOfferingView(temp, p, getEtsyImageFor(etpv2.variation_image_id));
                    }
                }
            }
            toggleSingleVariationOptionsDisabled(true);
        } else {
            inventory_header.setVisible(false);
            toggleSingleVariationOptionsDisabled(false);
        }
    }

    /**
     * Changes every option that is currently linked to the removed Photo p by removing the link.
     *
     * @param p the Photo that has been removed
     */
    private void updateVariationImagesAfterPhotoRemoval(Photo p) {
        for (EtsyVariationViewController evvc : variation_controllers) {
            for (EtsyTaxonomyPropertyValue etpv : evvc.getOptions()) {
                if (etpv.variation_image_id != -1) {
                    EtsyImage temp_ei = getEtsyImageFor(etpv.variation_image_id);
                    if (temp_ei == null) {
                        etpv.variation_image_id = -1;
                    }
                }
            }
        }
        updateInventoryPanel();
    }

    /**
     * Looks in the variation image links for a photo corresponding to p.
     *
     * @param p the product offering to look for a corresponding image
     * @return the image_id of the photo that corresponds to the product offering p, -1 if not found
     */
    protected long getVariationImageForOffering(EtsyProduct p) {
        for (EtsyVariationImageVerlinkung e : verlinkungen) {
            for (EtsyPropertyValue epv : p.property_values) {
                if (e.property_id == epv.property_id
                        && epv.value_ids.size() > 0 && epv.value_ids.get(0) == e.value_id) {
                    // Returns the server image_id, which getEtsyImageFor also accepts. Only the
                    // first value id of each property value is compared.
                    return e.image_id;
                }
            }
        }
        return -1;
    }

    /**
     * Looks for a photo corresponding with etpv.
     *
     * @param etpv an EtsyTaxonomyPropertyValue to look for
     * @return the local_image_id of the photo that corresponds to the property id and value id of etpv, -1 if not found
     */
    protected long getVariationImageForPropertyValue(EtsyTaxonomyPropertyValue etpv) {
        for (EtsyVariationImageVerlinkung e : verlinkungen) {
            if (e.property_id == etpv.property_id && etpv.value_id == e.value_id) {
                // Returns the local_image_id, matched on both property id and value id.
                return e.local_image_id;
            }
        }
        return -1;
    }

    /**
     * If param is true then this method disables the system of determining the price, quantity and SKU
     * for the whole listing, as these are then set per offering.
     *
     * @param b if true, disables price, quantity and SKU textfields
     */
    protected void toggleSingleVariationOptionsDisabled(boolean b) {
        tf_price.setDisable(b);
        tf_quantity.setDisable(b);
        tf_sku.setDisable(b);
    }

    /**
     * Checks if there is a product with the same properties (i.e., text) as p in list.
     *
     * @param list the list of OfferingViewControllers against which we'll check p
     * @param p    the product that we want to look for in list
     * @return the position of the product in list that has all properties in common with p, -1 otherwise
     */
    protected int indexOfProductInfo(Vector<EtsyOfferingViewController> list, EtsyProduct p) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).containsProductinfo(p)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an offering view to the screen and to the list.
     *
     * @param list a list of the views previously residing on screen
     * @param p    the product we want to add (or update on the list and send to screen
     * @param ei   the EtsyImage to use to construct a new OfferingView
     */
    protected void addOfferingView(Vector<EtsyOfferingViewController> list, EtsyProduct p, EtsyImage ei) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyOfferingView.fxml"));
            VBox vb = (VBox) fxmlLoader.load();
            EtsyOfferingViewController controller = (EtsyOfferingViewController) fxmlLoader.getController();
            int i = indexOfProductInfo(list, p);
            if (i != -1) {
                // If this product has no offering yet, then create a default offering.
                if (p.offerings.size() == 0) {
                    p.offerings.add(new EtsyOffering());
                }
                // Make sure any changes are recorded at the product that will get added to the list.
                EtsyOfferingViewController temp = list.get(i);
                if (temp.getPrice() != -1) {
                    p.offerings.get(0).price = temp.getPrice();
                }
                if (temp.getQuantity() != -1) {
                    p.offerings.get(0).quantity = temp.getQuantity();
                }
                if (temp.getReadinessStateId() != -1) {
                    p.offerings.get(0).readiness_state_id = temp.getReadinessStateId();
                }
                p.sku = temp.getSKU();
                p.offerings.get(0).is_enabled = temp.isVisible();
                controller.setSelected(temp.isSelected());
            }
            controller.setData(etsy_shop, p, ei);
            product_controllers.add(controller);
            inventory_panel.getChildren().add(vb);
        } catch (Exception ex) {
            System.out.println("Exception in EtsyListingViewController:addOfferingView: " + ex);
        }
    }


    /**
     * Event handler. Sets selected to every offering in product_controllers.
     *
     * @param event the event to handle
     */
    @FXML
    public void onSelectAllCheckboxAction(ActionEvent event) {
        for (EtsyOfferingViewController c : product_controllers) {
            c.setSelected(cb_select_all.isSelected());
        }
    }

    /**
     * @return the number of selected offering views.
     */
    protected int getSelectedOfferingsCount() {
        int counter = 0;
        for (EtsyOfferingViewController c : product_controllers) {
            if (c.isSelected()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Event handler action.
     * Apply price editing to all checked offering panels.
     *
     * @param event the triggering event
     */
    @FXML
    public void onPriceEditClicked(ActionEvent event) {
        int n = getSelectedOfferingsCount();
        if (n > 0) {

            Dialog<EditContentNumeric> dialog = new Dialog<>();
            dialog.setHeaderText("Choose what you want to do and enter an amount to update the price");
            dialog.setResizable(true);

            String[] options1 = {"Set price to", "Increase price by", "Decrease price by", "Revert previous decrease of", "Revert previous increase of"};
            ComboBox cb1 = new ComboBox(FXCollections.observableArrayList(options1));
            cb1.getSelectionModel().select(0);

            String[] options2 = {etsy_shop.currency_code, "percent"};
            ComboBox cb2 = new ComboBox(FXCollections.observableArrayList(options2));
            cb2.getSelectionModel().select(0);
            cb2.setDisable(true);

            // In cb2, index 0 is the shop currency and index 1 is percent. "Set price to" is
            // always an absolute amount and the two revert choices are always percent, so only
            // increase and decrease leave the unit free.
            cb1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if (cb1.getSelectionModel().getSelectedIndex() == 0) {
                    cb2.getSelectionModel().select(0);
                    cb2.setDisable(true);
                } else if (cb1.getSelectionModel().getSelectedIndex() == 3 || cb1.getSelectionModel().getSelectedIndex() == 4) {
                    cb2.getSelectionModel().select(1);
                    cb2.setDisable(true);
                } else {
                    cb2.setDisable(false);
                }
            });

            TextField tf_value = new TextField();

            HBox hb = new HBox(10);
            hb.getChildren().add(cb1);
            hb.getChildren().add(tf_value);
            hb.getChildren().add(cb2);
            dialog.getDialogPane().setContent(hb);

            // Add a custom button for 'Cancel'
            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeCancel);
            // Add a custom button for 'Ok'
            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            Button btOk = (Button) dialog.getDialogPane().lookupButton(buttonTypeOk);
            if (btOk != null) {
                // Consuming the OK action keeps the dialog open while the text does not parse. The
                // result converter's Float.parseFloat therefore only ever sees valid text.
                btOk.addEventFilter(ActionEvent.ACTION, ok_event -> {
                    try {
                        float f = Float.parseFloat(tf_value.getText());
                    } catch (NumberFormatException ex) {
                        tf_value.setStyle("-fx-border-color: red;");
                        ok_event.consume();
                    }
                });
            }

            dialog.setResultConverter(b -> {
                if (b == buttonTypeOk) {
                    return new EditContentNumeric(cb1.getSelectionModel().getSelectedIndex(), Float.parseFloat(tf_value.getText()), cb2.getSelectionModel().getSelectedIndex());
                }
                return null;
            });

            Optional<EditContentNumeric> result = dialog.showAndWait();
            if (result.isPresent()) {
                EditContentNumeric r = result.get();
                for (EtsyOfferingViewController c : product_controllers) {
                    try {
                        if (c.isSelected()) {
                            if (r.choice_what_to_do == 0) {
                                c.setPrice(r.value);
                            } else if (r.choice_what_to_do == 1 && c.getPrice() != -1) {
                                float t = c.getPrice();
                                if (t != -1) {
                                    if (r.choice_value_or_percent == 0) {
                                        float v = t + r.value;
                                        // The result is rounded to two decimals and parsed again.
                                        // Locale.ROOT keeps the decimal separator a '.', so
                                        // Float.parseFloat can read the text whatever the default
                                        // locale is. For example, 19.99 raised by 10 percent is
                                        // 21.989, which is formatted as "21.99".
                                        v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                        c.setPrice(v);
                                    } else if (r.choice_value_or_percent == 1) {
                                        // Percent increase: 20 raised by 15 percent is 20 + 20 *
                                        // 15 / 100 = 23.
                                        float v = t + (t * r.value) / 100.0f;
                                        v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                        c.setPrice(v);
                                    }
                                }
                            } else if (r.choice_what_to_do == 2 && c.getPrice() != -1) {
                                float t = c.getPrice();
                                if (t != -1) {
                                    if (r.choice_value_or_percent == 0) {
                                        float v = t - r.value;
                                        v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                        c.setPrice(v);
                                    } else if (r.choice_value_or_percent == 1) {
                                        float v = t - (t * r.value) / 100.0f;
                                        v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                        c.setPrice(v);
                                    }
                                }
                            } else if (r.choice_what_to_do == 3 && c.getPrice() != -1) {
                                float t = c.getPrice();
                                // "Revert previous decrease" undoes a percent cut by dividing by
                                // the share that was left. A price of 100 cut by 20 percent is 80,
                                // and 80 * 100 / (100 - 20) gives back 100. Only a percent makes
                                // sense here, which is why cb2 is forced to percent for choices 3
                                // and 4.
                                float v = (t * 100) / (100 - r.value);
                                v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                c.setPrice(v);
                            } else if (r.choice_what_to_do == 4 && c.getPrice() != -1) {
                                float t = c.getPrice();
                                // Reverting an increase divides by the raised share. A price of
                                // 100 raised by 20 percent is 120, and 120 * 100 / (100 + 20)
                                // gives back 100.
                                float v = (t * 100) / (100 + r.value);
                                v = Float.parseFloat(new DecimalFormat("#####.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v));
                                c.setPrice(v);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Exception in EtsyListingViewController:onPriceEditClicked: " + e);
                    }
                }
            }
        } else {
            Point2D point2D = btn_price_edit.localToScene(0.0, 0.0);
            btn_price_edit.getTooltip().setAutoHide(true);
            btn_price_edit.getTooltip().show(primary_stage, primary_stage.getX() + point2D.getX(), primary_stage.getY() + point2D.getY());
        }
    }


    /**
     * Event handler.
     * Apply quantity editing to all checked offering panels.
     *
     * @param event the triggering event
     */
    @FXML
    public void onQuantityEditClicked(ActionEvent event) {
        int n = getSelectedOfferingsCount();
        if (n > 0) {

            Dialog<EditContentNumeric> dialog = new Dialog<>();
            dialog.setHeaderText("Choose what you want to do and enter an amount to update the quantity");
            dialog.setResizable(true);

            String[] options1 = {"Set quantity to", "Increase quantity by", "Decrease quantity by"};
            ComboBox cb1 = new ComboBox(FXCollections.observableArrayList(options1));
            cb1.getSelectionModel().select(0);

            TextField tf_value = new TextField();

            HBox hb = new HBox(10);
            hb.getChildren().add(cb1);
            hb.getChildren().add(tf_value);
            dialog.getDialogPane().setContent(hb);

            // Add a custom button for 'Cancel'
            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeCancel);
            // Add a custom button for 'Ok'
            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            Button btOk = (Button) dialog.getDialogPane().lookupButton(buttonTypeOk);
            if (btOk != null) {
                // The OK button only accepts whole numbers. The converter still reads the text
                // with parseFloat, and each apply step casts the result back to int.
                btOk.addEventFilter(ActionEvent.ACTION, ok_event -> {
                    try {
                        int f = Integer.parseInt(tf_value.getText());
                    } catch (NumberFormatException ex) {
                        tf_value.setStyle("-fx-border-color: red;");
                        ok_event.consume();
                    }
                });
            }

            dialog.setResultConverter(b -> {
                if (b == buttonTypeOk) {
                    return new EditContentNumeric(cb1.getSelectionModel().getSelectedIndex(), Float.parseFloat(tf_value.getText()), -1);
                }
                return null;
            });

            Optional<EditContentNumeric> result = dialog.showAndWait();
            if (result.isPresent()) {
                EditContentNumeric r = result.get();
                for (EtsyOfferingViewController c : product_controllers) {
                    // A quantity of -1 means unset, and increase and decrease skip it. Results are
                    // truncated to int, so 5 increased by 2 gives 7.
                    float t = c.getQuantity();
                    if (c.isSelected()) {
                        if (r.choice_what_to_do == 0) {
                            c.setQuantity((int) r.value);
                        } else if (r.choice_what_to_do == 1) {
                            if (t != -1) {
                                c.setQuantity((int) (t + r.value));
                            }
                        } else if (r.choice_what_to_do == 2) {
                            if (t != -1) {
                                c.setQuantity((int) (t - r.value));
                            }
                        }
                    }
                }
            }
        } else {
            Point2D point2D = btn_quantity_edit.localToScene(0.0, 0.0);
            btn_quantity_edit.getTooltip().setAutoHide(true);
            btn_quantity_edit.getTooltip().show(primary_stage, primary_stage.getX() + point2D.getX(), primary_stage.getY() + point2D.getY());
        }
    }


    /**
     * Event handler action.
     * Apply processing profile selection to all checked offering panels.
     *
     * @param event the triggering event
     */
    @FXML
    public void onProcessingProfileEditClicked(ActionEvent event) {
        int n = getSelectedOfferingsCount();
        if (n > 0) {

            Dialog<Long> dialog = new Dialog<>();
            dialog.setHeaderText("Choose the processing profile you want to apply to the selected offerings");
            dialog.setResizable(true);

            ComboBox cb1 = new ComboBox();
            cb1.getItems().setAll(etsy_shop.processing_profiles);
            cb1.getSelectionModel().select(0);

            HBox hb = new HBox(10);
            hb.getChildren().add(cb1);
            dialog.getDialogPane().setContent(hb);

            // Add a custom button for 'Cancel'
            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeCancel);
            // Add a custom button for 'Ok'
            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            dialog.setResultConverter(b -> {
                if (b == buttonTypeOk) {
                    EtsyProcessingProfile epp = (EtsyProcessingProfile) cb1.getSelectionModel().getSelectedItem();
                    // With no profile selected the converter yields null, so showAndWait returns
                    // an empty Optional and no offering is changed.
                    if (epp != null) {
                        return epp.readiness_state_id;
                    }
                }
                return null;
            });

            Optional<Long> result = dialog.showAndWait();
            if (result.isPresent()) {
                for (EtsyOfferingViewController c : product_controllers) {
                    if (c.isSelected()) {
                        c.setProcessingProfile(result.get());
                    }
                }
            }
        } else {
            Point2D point2D = btn_processing_profile_edit.localToScene(0.0, 0.0);
            btn_processing_profile_edit.getTooltip().setAutoHide(true);
            btn_processing_profile_edit.getTooltip().show(primary_stage, primary_stage.getX() + point2D.getX(), primary_stage.getY() + point2D.getY());
        }
    }


    /**
     * Event handler. Apply SKU editing to all checked offering panels.
     *
     * @param event the triggering event
     */
    @FXML
    public void onSKUEditClicked(ActionEvent event) {
        int n = getSelectedOfferingsCount();
        if (n > 0) {

            Dialog<EditContentString> dialog = new Dialog<>();
            dialog.setHeaderText("Choose what you want to do and enter a text to update the SKU");
            dialog.setResizable(true);

            String[] options1 = {"Set SKU to", "Add text to the front of the existing SKU", "Add text to the back of the existing SKU", "Remove text from the existing SKU"};
            ComboBox cb1 = new ComboBox(FXCollections.observableArrayList(options1));
            cb1.getSelectionModel().select(0);

            TextField tf_value = new TextField();

            HBox hb = new HBox(10);
            hb.getChildren().add(cb1);
            hb.getChildren().add(tf_value);
            dialog.getDialogPane().setContent(hb);

            // Add a custom button for 'Cancel'
            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeCancel);
            // Add a custom button for 'Ok'
            ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(buttonTypeOk);

            Button btOk = (Button) dialog.getDialogPane().lookupButton(buttonTypeOk);

            dialog.setResultConverter(b -> {
                if (b == buttonTypeOk) {
                    return new EditContentString(cb1.getSelectionModel().getSelectedIndex(), tf_value.getText());
                }
                return null;
            });

            Optional<EditContentString> result = dialog.showAndWait();
            if (result.isPresent()) {
                EditContentString r = result.get();
                for (EtsyOfferingViewController c : product_controllers) {
                    if (c.isSelected()) {
                        if (r.choice_what_to_do == 0) {
                            c.setSKU(r.value);
                        } else if (r.choice_what_to_do == 1) {

                            c.setSKU(r.value + c.getSKU());
                        } else if (r.choice_what_to_do == 2) {
                            c.setSKU(c.getSKU() + r.value);
                        } else if (r.choice_what_to_do == 3) {
                            // replace removes every occurrence of the text. For example, removing
                            // "AB" from "AB-AB" leaves "-".
                            c.setSKU(c.getSKU().replace(r.value, ""));
                        }
                    }
                }
            }
        } else {
            Point2D point2D = btn_sku_edit.localToScene(0.0, 0.0);
            btn_sku_edit.getTooltip().setAutoHide(true);
            btn_sku_edit.getTooltip().show(primary_stage, primary_stage.getX() + point2D.getX(), primary_stage.getY() + point2D.getY());
        }
    }

///////////////////// SHIPPING HANDLERS //////////////////////////////////////

    /**
     * Event handler.
     * Adds shipping information editing in the designated panel.
     */
    @FXML
    public void onShippingTemplateChanged() {
        vb_shipping_info_panel.getChildren().clear();
        // Reset so that, with no profile selected, checkListingData reports the shipping data as
        // missing.
        shipping_controller = null;
        if (cb_shipping_templates.getSelectionModel().getSelectedIndex() >= 0) {
            cb_shipping_templates.getStyleClass().remove("combobox_error");
            EtsyShippingProfile est = (EtsyShippingProfile) cb_shipping_templates.getSelectionModel().getSelectedItem();
            showShippingDestinations(vb_shipping_info_panel, est);
        }
    }

    /**
     * Selects the custom shipping profile entry without triggering the combobox's action handler.
     */
    public void selectCustomShippingProfileAfterChanges() {
        // Temporarily disable the combobox's on_action event.
        EventHandler eh = cb_shipping_templates.getOnAction();
        // Without detaching the handler, selectLast would fire onShippingTemplateChanged. That
        // would rebuild the shipping view and discard the edits that led here.
        cb_shipping_templates.setOnAction(null);
        // Select the last item (i.e., "Custom shipping profile").
        cb_shipping_templates.getSelectionModel().selectLast();
        // Set the event handler back again.
        cb_shipping_templates.setOnAction(eh);
    }

    /**
     * Clears sp's children and fills it with a shipping view for est.
     *
     * @param sp the panel that will contain all shipping views
     * @param est the shipping profile to use to fill the panel
     */
    protected void showShippingDestinations(VBox sp, EtsyShippingProfile est) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("ShippingView.fxml"));
            VBox vb = (VBox) fxmlLoader.load();
            shipping_controller = (ShippingViewController) fxmlLoader.getController();
            shipping_controller.setData(this, est);

            // The panel is cleared only after loading succeeds; if loading fails, the previous
            // view stays.
            sp.getChildren().clear();
            sp.getChildren().add(vb);
        } catch (Exception ex) {
            System.out.println("Exception in EtsyListingViewController:showShippingDestinations: " + ex);
        }
    }

////////////////// TRANSLATION HANDLERS //////////////////////

    /**
     * Removes a translation panel and its controller, so the language can be added again.
     *
     * @param view       the translation view to remove
     * @param controller the controller of the translation view
     */
    public void removeTranslation(VBox view, EtsyTranslationViewController controller) {
        vb_translations_panel.getChildren().remove(view);
        translation_views.remove(controller);
        translations.remove(controller.language);
    }

    /**
     * Event handler.
     * Check the selected language index and add a translation fxml view if the language is valid.
     */
    @FXML
    public void onLanguageClicked() {
        int i = cb_languages.getSelectionModel().getSelectedIndex();
        // The index is checked against etsy_shop.languages, relying on cb_languages being filled
        // in the same order.
        if (i >= 0 && i < etsy_shop.languages.size()) {
            addTranslation(etsy_shop.languages.get(i));
            // Cleared on a later pulse so the current action finishes first and the same language
            // can be picked again.
            Platform.runLater(() -> cb_languages.getSelectionModel().clearSelection());
        }
    }

    /**
     * If no translation for loc exists yet, a view for editing the translation is added.
     *
     * @param loc the locale to be added
     */
    public void addTranslation(Locale loc) {
        try {
            // There is one view per locale; removeTranslation frees the locale again.
            if (!translations.contains(loc)) {
                FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyTranslationView.fxml"));
                VBox vb = (VBox) fxmlLoader.load();
                EtsyTranslationViewController controller = (EtsyTranslationViewController) fxmlLoader.getController();
                controller.setData(this, etsy_listing, loc);

                vb_translations_panel.getChildren().add(vb);
                translation_views.add(controller);
                translations.add(loc);
            }
        } catch (IOException ex) {
            System.out.println("Exception in EtsyListingViewController:onAddLanguage: " + ex);
        }
    }

    //////////////////// LISTING DATA /////////////////////////////////////////////////////

    /**
     * Checks all fields for data errors. If errors are found then the fields are appropriately highlighted.
     *
     * @return true if there are no errors, false otherwise
     */
    public boolean checkListingData() {
        String msg = "";
        boolean flag = true;
        String title = tf_title.getText().trim();
        // Titles may use only letters, decimal digits, punctuation, math symbols, space
        // separators, ™, © and ®. Each of %, & and : may appear at most once: "A&B&C" fails
        // because indexOf gives 1 and lastIndexOf gives 3.
        if (title.equals("") || title.matches(".*[^\\p{L}\\p{Nd}\\p{P}\\p{Sm}\\p{Zs}\u2122\u00A9\u00AE].*")
                || title.indexOf("%") != title.lastIndexOf("%") || title.indexOf("&") != title.lastIndexOf("&") || title.indexOf(":") != title.lastIndexOf(":") || title.length() > EtsyConnect.ETSY_TITLE_CHARACTER_LIMIT) {
            msg = msg + "- The title cannot be empty or longer than 140 characters, cannot contain the characters %, &, or : more than once, and may only contain letters, numbers, punctuation, math symbols, spaces, \u2122, \u00A9 and \u00AE.\n";
            tf_title.getStyleClass().add("textfield_error");
            flag = false;
        } else {
            tf_title.getStyleClass().remove("textfield_error");
        }
        if (cb_who.getSelectionModel().getSelectedIndex() == -1) {
            msg = msg + "- Please specify who made this listing.\n";
            flag = false;
            cb_who.getStyleClass().add("combobox_error");
        } else {
            cb_who.getStyleClass().remove("combobox_error");
        }
        if (cb_what.getSelectionModel().getSelectedIndex() == -1) {
            msg = msg + "- Please specify what the listing is.\n";
            flag = false;
            cb_what.getStyleClass().add("combobox_error");
        } else {
            cb_what.getStyleClass().remove("combobox_error");
        }

        if (cb_when.getSelectionModel().getSelectedIndex() == -1) {
            msg = msg + "- Please specify when this listing was made.\n";
            flag = false;
            cb_when.getStyleClass().add("combobox_error");
        } else {
            cb_when.getStyleClass().remove("combobox_error");
        }

        // A disabled price field means the offerings carry their own prices, so the field is not
        // checked.
        if (!tf_price.isDisabled()) {
            try {
                float f = Float.parseFloat(tf_price.getText().trim());
                if (f < EtsyConnect.ETSY_MIN_PRICE || f > EtsyConnect.ETSY_MAX_PRICE) {
                    msg = msg + "- The price must be between 0.2 and 50000.0.\n";
                    flag = false;
                    tf_price.getStyleClass().add("textfield_error");
                } else {
                    tf_price.getStyleClass().remove("textfield_error");
                }
            } catch (Exception e) {
                msg = msg + "- Please enter a valid price.\n";
                flag = false;
                tf_price.getStyleClass().add("textfield_error");
            }
        } else {
            tf_price.getStyleClass().remove("textfield_error");
        }

        if (!tf_quantity.isDisabled()) {
            try {
                int quantity = Integer.parseInt(tf_quantity.getText().trim());
                if (quantity < EtsyConnect.ETSY_MIN_QUANTITY || quantity > EtsyConnect.ETSY_MAX_QUANTITY) {
                    msg = msg + "- The quantity must be between 1 and 999.\n";
                    flag = false;
                    tf_quantity.getStyleClass().add("textfield_error");
                } else {
                    tf_quantity.getStyleClass().remove("textfield_error");
                }
            } catch (Exception e) {
                msg = msg + "- Please enter a valid quantity.\n";
                flag = false;
                tf_quantity.getStyleClass().add("textfield_error");
            }
        } else {
            tf_quantity.getStyleClass().remove("textfield_error");
        }

        int temp = flowpane_categories.getChildren().size();
        long taxonomy_id = -1;
        if (temp > 0) {
            ComboBox<EtsyTaxonomy> first = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(0);
            ComboBox<EtsyTaxonomy> last = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(temp - 1);
            // The last box may be a freshly appended subcategory box with nothing chosen yet; then
            // the box before it names the category. Choosing a blank entry gives id -1, which
            // counts as no category.
            if (last.getSelectionModel().getSelectedIndex() >= 0) {
                taxonomy_id = last.getSelectionModel().getSelectedItem().id;
            } else if ((temp - 2) >= 0) {
                ComboBox<EtsyTaxonomy> one_before_last = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(temp - 2);
                if (one_before_last.getSelectionModel().getSelectedIndex() >= 0) {
                    taxonomy_id = one_before_last.getSelectionModel().getSelectedItem().id;
                }
            }
            if (taxonomy_id == -1) {
                msg = msg + "- Please select a category.\n";
                flag = false;
                first.getStyleClass().add("combobox_error");
            } else {
                first.getStyleClass().remove("combobox_error");
            }
        }

        if (taxonomy_id != -1) {
            Vector<EtsyTaxonomyProperty> props = Main.etsy_connect.getTaxonomyNodeProperties(taxonomy_id);
            for (EtsyVariationViewController evvc : variation_controllers) {
                // A variation whose property is not in the chosen node's list fails, including
                // custom properties made for unknown ids. Only the first such variation is
                // reported.
                if (props.indexOf(evvc.property) == -1) {
                    msg = msg + "- Variation " + evvc.getDisplayName() + " is not compatible with listing category. Remove variation and try again.\n";
                    flag = false;
                    break;
                }
            }
        }

        for (EtsyListingAttributeViewController c : attribute_controllers) {
            EtsyPropertyValue property_data = c.getData();
            // A required attribute needs at least one value id or one value.
            if (c.isRequired() && property_data.value_ids.size() == 0 && property_data.values.size() == 0) {
                msg = msg + "- Please specify " + property_data.property_name + ".\n";
                flag = false;
            }
        }

        if (rb_physical.isSelected()) {
            if (cb_shipping_templates.getSelectionModel().getSelectedIndex() == -1) {
                msg = msg + "- Either choose a shipping profile or enter your custom shipping information.\n";
                flag = false;
                cb_shipping_templates.getStyleClass().add("combobox_error");
            } else {
                cb_shipping_templates.getStyleClass().remove("combobox_error");
                if (shipping_controller == null || !shipping_controller.checkShippingData()) {
                    msg = msg + "- Please check your shipping information: " + (shipping_controller != null ? shipping_controller.error_message : "") + "\n";
                    flag = false;
                }
            }
            if (cb_processing_profiles.getSelectionModel().getSelectedIndex() == -1) {
                msg = msg + "- Choose a processing profile.\n";
                flag = false;
                cb_processing_profiles.getStyleClass().add("combobox_error");
            } else {
                cb_processing_profiles.getStyleClass().remove("combobox_error");
            }
        }

        // A digital listing needs at least one file unless "when" is made to order.
        if (rb_digital.isSelected() && files.size() == 0 && (cb_when.getSelectionModel().getSelectedItem() == null || !cb_when.getSelectionModel().getSelectedItem().equals(new EtsyWhen("made_to_order", "made to order")))) {
            msg = msg + "- Add at least one file.\n";
            flag = false;
        }
        for (EtsyTranslationViewController etvc : translation_views) {
            EtsyListingTranslation elt = etvc.getTranslation();
            // A translation that has a description or tags must also have a title. One with only a
            // title, or empty, passes.
            if (!elt.description.equals("") || elt.tags.size() > 0) {
                if (elt.title.equals("")) {
                    msg = msg + "- Please enter the title of the translation.\n";
                    flag = false;
                }
            }
        }

        Vector<EtsyProduct> products = collectProductInfo();
        // A null list means at least one offering returned no valid offering.
        if (products == null) {
            msg = msg + "- Make sure to enter a valid price and quantity for each visible product and select the processing profile/s.\n";
            flag = false;
        }

        if (!msg.equals("")) {
            MainFrameController.showMessage(msg, primary_stage);
        }
        return flag;
    }

    /**
     * On creation or update, make a new listing from the selected data in the view.
     *
     * @return the new listing that resulted from editing data on screen for current view.
     */
    public EtsyListing makeEtsyListingWithDataOnScreen() {
        // Call this only after checkListingData has returned true. The parses below and
        // collectProductInfo assume valid input and would throw otherwise.
        EtsyListing el = new EtsyListing();
        el.state = etsy_listing.state;
        el.readiness_state_id = etsy_listing.readiness_state_id;
        for (Photo p : photos) {
            el.images.add(p.getEtsyImage());
        }
        for (VideoView v : videos) {
            el.videos.add(v.getEtsyVideo());
        }
        el.title = tf_title.getText().trim();
        el.description = description.getText().trim();
        el.who = (EtsyWho) cb_who.getSelectionModel().getSelectedItem();
        el.what = (EtsyWhat) cb_what.getSelectionModel().getSelectedItem();
        el.when = (EtsyWhen) cb_when.getSelectionModel().getSelectedItem();
        if (rb_automatic.isSelected()) {
            el.should_auto_renew = true;
        } else {
            el.should_auto_renew = false;
        }
        if (rb_digital.isSelected()) {
            el.setDigital();
            el.files.addAll(files);
        } else {
            el.setPhysical();
        }
        if (cb_sections.getSelectionModel().getSelectedIndex() >= 1) {
            EtsySection section = (EtsySection) cb_sections.getSelectionModel().getSelectedItem();
            el.shop_section_id = section.id;
        }

        // When offerings carry their own values, the listing-level price and quantity default to
        // 1.
        el.price = 1;
        if (!tf_price.isDisabled()) {
            el.price = Float.parseFloat(tf_price.getText().trim());
        }
        el.quantity = 1;
        if (!tf_quantity.isDisabled()) {
            el.quantity = Integer.parseInt(tf_quantity.getText().trim());
        }
        if (!tf_sku.isDisabled() && !tf_sku.getText().trim().equals("")) {
            el.skus.add(tf_sku.getText().trim());
        }

        for (int i = 0; i < (flowpane_tags.getChildren().size()); i++) {
            HBox h = (HBox) flowpane_tags.getChildren().get(i);
            el.tags.add(h.getId());
        }
        for (int i = 0; i < (flowpane_materials.getChildren().size()); i++) {
            HBox h = (HBox) flowpane_materials.getChildren().get(i);
            el.materials.add(h.getId());
        }
        int temp = flowpane_categories.getChildren().size();
        if (temp > 0) {
            ComboBox<EtsyTaxonomy> last = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(temp - 1);
            if (last.getSelectionModel().getSelectedIndex() >= 0) {
                EtsyTaxonomy et = last.getSelectionModel().getSelectedItem();
                el.taxonomy_id = et.id;
            } else {
                if ((temp - 2) >= 0) {
                    ComboBox<EtsyTaxonomy> one_before_last = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(temp - 2);
                    if (one_before_last.getSelectionModel().getSelectedIndex() >= 0) {
                        EtsyTaxonomy et = one_before_last.getSelectionModel().getSelectedItem();
                        el.taxonomy_id = et.id;
                    }
                }
            }
        }

        for (EtsyListingAttributeViewController c : attribute_controllers) {
            EtsyPropertyValue property_data = c.getData();
            // Attributes that a variation has taken over are left out, and so are attributes
            // without values.
            if (!c.isAttributeDisabled() && property_data.values.size() > 0) {
                el.attributes.add(property_data);
            }
        }

        if (!el.isDigital()) {
            el.products.addAll(collectProductInfo());
            collectVariationImagesDataForListing(el);
        }
        if (el.isPhysical()) {
            el.shipping_profile = (EtsyShippingProfile) cb_shipping_templates.getSelectionModel().getSelectedItem();
            // The custom entry has id -1, so its data come from the shipping view.
            if (el.shipping_profile.id == -1 && shipping_controller != null) {
                el.shipping_profile = shipping_controller.getData();
            }
        }
        // A selected processing profile overrides the readiness_state_id copied from the old
        // listing.
        if (cb_processing_profiles.getSelectionModel().getSelectedIndex() >= 0) {
            EtsyProcessingProfile epp = (EtsyProcessingProfile) cb_processing_profiles.getSelectionModel().getSelectedItem();
            el.readiness_state_id = epp.readiness_state_id;
        }

        if (cb_return_policies.getSelectionModel().getSelectedIndex() >= 0) {
            el.return_policy = (EtsyReturnPolicy) cb_return_policies.getSelectionModel().getSelectedItem();
        }

        for (EtsyTranslationViewController etvc : translation_views) {
            el.translations.add(etvc.getTranslation());
        }

        return el;
    }

    /**
     * Collects the taxonomy tree path of the current listing, i.e., its parents and itself.
     *
     * @return the taxonomy tree path of the current listing, i.e., its parents and itself.
     */
    public Vector<String> getTaxonomyPath() {
        Vector<String> result = new Vector<>();
        int temp = flowpane_categories.getChildren().size();
        for (int i = 0; i < temp; i++) {
            ComboBox<EtsyTaxonomy> current = (ComboBox<EtsyTaxonomy>) flowpane_categories.getChildren().get(i);
            EtsyTaxonomy et = current.getSelectionModel().getSelectedItem();
            // Stops at the first box with nothing or the blank entry chosen, so the path holds
            // only chosen levels.
            if (et != null && et.id != -1) {
                result.add(et.name);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Collects the offering information visible on screen.
     *
     * @return a list with all product info, null if an offering is invalid
     */
    public Vector<EtsyProduct> collectProductInfo() {
        Vector<EtsyProduct> products = new Vector<>();
        for (EtsyOfferingViewController eovc : product_controllers) {
            EtsyProduct ep = new EtsyProduct();
            ep.sku = eovc.getSKU();
            ep.property_values = eovc.getPropertyValues();
            // The first offering view without a valid offering makes the whole result null.
            if(eovc.getProductOffering() != null){
                ep.offerings.add(eovc.getProductOffering());
                products.add(ep);
            }else{
                return null;
            }
        }
        return products;
    }

    /**
     * Checks all variation controllers for variation image data.
     *
     * @param el the listing whose variation_images attribute vector will be filled with image link data
     */
    public void collectVariationImagesDataForListing(EtsyListing el) {
        el.variation_images.clear();
        // For all variation controllers.
        for (EtsyVariationViewController evvc : variation_controllers) {
            // Check for existing variation images in all options.
            for (EtsyTaxonomyPropertyValue etpv : evvc.getOptions()) {
                // If there's a variation image for this option.
                if (etpv.variation_image_id != -1) {
                    EtsyImage temp_ei = getEtsyImageFor(etpv.variation_image_id);
                    // If this is an already existing image.
                    if (temp_ei != null && temp_ei.image_id != -1) {
                        EtsyVariationImageVerlinkung temp_eviv = new EtsyVariationImageVerlinkung(etpv.property_id, etpv.value_id, etpv.name, temp_ei.image_id, -1);
                        if (!el.variation_images.contains(temp_eviv)) {
                            el.variation_images.add(temp_eviv);
                        }
                        // Else if this is a new image.
                    } else {
                        if (temp_ei != null && temp_ei.local_image_id != -1) {
                            EtsyVariationImageVerlinkung temp_eviv = new EtsyVariationImageVerlinkung(etpv.property_id, etpv.value_id, etpv.name, -1, temp_ei.local_image_id);
                            if (!el.variation_images.contains(temp_eviv)) {
                                el.variation_images.add(temp_eviv);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the stage of this controller
     */
    public Stage getStage() {
        return primary_stage;
    }

    /**
     * Updates shipping, sections and files panels of this controller with data from the selected destination shop es.
     *
     * @param es the shop containing the updated shipping, sections and files information that we should use.
     */
    public void updateSectionsFilesAndShippingInfoWithDestinationShop(EtsyShop es) {
        // Handle files.
        files_panel.getChildren().clear();
        Vector<EtsyListingFile> temp = (Vector) files.clone();
        files.clear();
        for (int i = 0; i < temp.size(); i++) {
            EtsyListingFile f = temp.get(i);
            // Only files whose listing_file_id is -1 are kept; all others are dropped.
            if(f.listing_file_id == -1){
                addFile(f);
            }
        }
        updateFilesPanel();
        // Handle sections.
        cb_sections.getItems().clear();
        cb_sections.getItems().add(new EtsySection());
        cb_sections.getItems().addAll(es.sections);
        cb_sections.getSelectionModel().selectFirst();
        // Handle shipping.
        boolean clear = false;
        // Tracks whether a template of the old shop, rather than the last custom entry, was
        // selected.
        if (cb_shipping_templates.getSelectionModel().getSelectedIndex() != (cb_shipping_templates.getItems().size() - 1)) {
            clear = true;
        }
        // Removes every item except the last, custom one, then puts the new shop's templates in
        // front of it.
        cb_shipping_templates.getItems().remove(0, (cb_shipping_templates.getItems().size() - 1));
        cb_shipping_templates.getItems().addAll(0, es.shipping_templates);
        if (clear) {
            // The chosen template came from the old shop's list, so the choice is cleared.
            Platform.runLater(() -> cb_shipping_templates.getSelectionModel().clearSelection());
        } else if (shipping_controller != null) {
            shipping_controller.shipping_profile_id = -1; // the shown custom options are created in the destination shop
        }
    }
}
