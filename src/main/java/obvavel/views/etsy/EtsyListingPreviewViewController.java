/*
 * Builds a read-only style preview of an Etsy listing from FXML-injected controls. initialize
 * prepares the file placeholder, the optional empty image and the who/what/when choices; setData
 * then copies a listing and its shop into the controls: photo tiles, variation-image links,
 * digital files, section and shipping choices, tags, materials, category boxes, and either
 * per-offering inventory rows or a single price and quantity. photos and verlinkungen are shared
 * state filled in that order, and updateInventoryPanel reads both to find each offering's image.
 * Translation, attribute, offering and shipping sub-views are loaded from their own FXML files,
 * and load errors are printed to standard output instead of being thrown.
 */
package obvavel.views.etsy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import obvavel.connect.EtsyConnect;
import obvavel.Main;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingFile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsySection;
import obvavel.data_types.etsy.EtsyShippingProfile;
import obvavel.data_types.etsy.EtsyShop;
import obvavel.data_types.etsy.EtsyTaxonomy;
import obvavel.data_types.etsy.EtsyTaxonomyProperty;
import obvavel.data_types.etsy.EtsyVariationImageVerlinkung;

public class EtsyListingPreviewViewController implements Initializable {
    
    @FXML protected Label lb_title;
    @FXML protected VBox content_pane;
    
    @FXML protected VBox attributes_panel;
    @FXML protected VBox files_panel;
    @FXML protected VBox variations_panel;
    @FXML protected VBox inventory_panel;
    @FXML protected VBox vb_shipping_info_panel;
    @FXML protected VBox destination_panel;
    @FXML protected VBox vb_translations_panel;
    @FXML protected VBox inventory_header;
    @FXML HBox inventory_header_panel;
    @FXML HBox hb_materials;
    
    @FXML protected FlowPane flowpane_categories;
    @FXML protected FlowPane flowpane_photos;
    @FXML protected FlowPane flowpane_videos;
    @FXML protected FlowPane flowpane_tags;
    @FXML protected FlowPane flowpane_materials;
    
    @FXML protected TextField tf_title;
    @FXML protected TextField tf_Tag;
    @FXML protected TextField tf_Material;
    @FXML protected TextField tf_addCustomVariation;
    @FXML protected TextField tf_price;
    @FXML protected TextField tf_quantity;
    @FXML protected TextField tf_sku;
    
    @FXML protected TextArea description;
    
    @FXML protected ComboBox cb_languages;
    @FXML protected ComboBox cb_who;
    @FXML protected ComboBox cb_what;
    @FXML protected ComboBox cb_when;
    @FXML protected ComboBox cb_sections;
    @FXML protected ComboBox cb_shipping_templates;
    
    @FXML protected RadioButton rb_automatic;
    @FXML protected RadioButton rb_manual;
    @FXML protected RadioButton rb_physical;
    @FXML protected RadioButton rb_digital;
    
    @FXML protected Label label_TagsLeft;
    @FXML protected Label label_MaterialsLeft;
    @FXML protected Label label_property1;
    @FXML protected Label label_property2;
    @FXML protected Label label_price;
    @FXML protected Label label_quantity;
    @FXML protected Label label_sku;
    @FXML protected Label variation_image_label;
    
    @FXML protected ToggleGroup listing_type_rb_group;
    
    public EtsyShop etsy_shop = null;
    public EtsyListing etsy_listing = null;
    public Stage primary_stage;
    
    public ToggleGroup toggle_variation = new ToggleGroup();
    
    public Vector<Photo> photos = new Vector<Photo>();
    public Vector<VideoView> videos = new Vector<VideoView>();
    public Vector<EtsyListingFile> files = new Vector<EtsyListingFile>();
    public Photo empty_image;
    public VideoView empty_video;
    public HBox empty_file_box;
    
    /**
     * Variation-image links whose Etsy image_id matched a loaded photo; filled in setData and
     * searched by getVariationImageForOffering.
     */
    public Vector<EtsyVariationImageVerlinkung> verlinkungen = new Vector<EtsyVariationImageVerlinkung>();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //create placeholder box for the files panel
        empty_file_box = new HBox(10);
        empty_file_box.getStyleClass().add("file_hbox");
        empty_file_box.getChildren().add(new Label("   "));
        empty_file_box.setBackground(new Background(new BackgroundFill(Color.rgb(240,249,255), null, null)));
        // The files panel stays hidden unless setData finds a digital listing.
        files_panel.setVisible(false);
        
        // The icon path is resolved against the working directory; if the file is absent,
        // empty_image stays null.
        String basePath = new File("").getAbsolutePath();
        File f = new File(basePath + "/src/resources/empty_icon.png");
        if(f.exists()) {
            empty_image = new Photo(new EtsyImage(f));
        }
        
        cb_who.getItems().addAll("I did");
        cb_who.getItems().addAll("A member of my shop");
        cb_who.getItems().addAll("Another company or person");
        
        cb_what.getItems().add("A finished product");
        cb_what.getItems().add("A supply or tool to make things");
        
        // The when choices come from the shared EtsyConnect instance, which must already be set up
        // when this view loads.
        cb_when.getItems().addAll(Main.etsy_connect.whens);
    }  
    
    public void setData(EtsyShop es, EtsyListing l) {
        etsy_shop = es;
        etsy_listing = l;
        
        //init images
        for(EtsyImage im:l.images) addImage(im);
        
        //add variation images
        for(Photo p:photos) {
            // Each photo is compared with every variation link by Etsy image_id, and a match gets
            // the photo's local id copied into it. This must follow the addImage loop, because
            // photos is filled there, and images dropped by the photo limit never gain links.
            EtsyImage ei = p.getEtsyImage();
            for(EtsyVariationImageVerlinkung eviv:l.variation_images) {
                if(eviv.image_id == ei.image_id) {
                    eviv.local_image_id = ei.local_image_id;
                    verlinkungen.add(eviv);
                }
            }
        }
        
        //init files
        if(l.isDigital()) {
            // Physical listings leave the panel hidden and add no file rows.
            files_panel.setVisible(true);
            for(EtsyListingFile elf:l.files) {
                addFile(elf);
            }
        }
        
        //set data
        description.setText(l.description);
        lb_title.setText(l.title);
        // A null who, what or when leaves that box with no selection.
        if(l.who!=null) cb_who.getSelectionModel().select(l.who);
        if(l.what!=null) cb_what.getSelectionModel().select(l.what);
        if(l.when!=null) cb_when.getSelectionModel().select(l.when);
        
        if(l.should_auto_renew) rb_automatic.setSelected(true);
        else rb_manual.setSelected(true);
        
        if(l.isDigital()) {
            rb_digital.setSelected(true);
            // Digital listings disable the shipping choice, and the shipping block below is
            // skipped for them.
            cb_shipping_templates.setDisable(true);
        } else rb_physical.setSelected(true);
        
        // A blank section sits at position 0 as the "no section" entry, so every shop section is
        // shifted down by one in the box.
        cb_sections.getItems().add(new EtsySection());
        cb_sections.getItems().addAll(etsy_shop.sections);
        // The lookup uses a new EtsySection built from the listing's section id, so a match
        // depends on EtsySection equality. A section at position 2 in the shop list is selected as
        // item 3.
        int i = etsy_shop.sections.indexOf(new EtsySection(l.shop_section_id));
        if(i!=-1) {
            cb_sections.getSelectionModel().select(i+1);
        }
        
        for(String s:l.tags) addTag(s);
        for(String s:l.materials) addMaterial(s);
        showTaxonomyPathOfListing(Main.etsy_connect.taxonomy, etsy_listing);
        
        if(etsy_listing.isPhysical()) {
            cb_shipping_templates.getItems().addAll(etsy_shop.shipping_templates);
            // "Custom shipping options" is appended last and is selected whenever the listing's
            // profile is not among the shop's templates.
            cb_shipping_templates.getItems().add(new EtsyShippingProfile("Custom shipping options"));
            if(etsy_shop.shipping_templates.contains(etsy_listing.shipping_profile))
                cb_shipping_templates.getSelectionModel().select(etsy_listing.shipping_profile);
            else cb_shipping_templates.getSelectionModel().selectLast();
            // Destinations are shown from the listing's own profile, whichever entry the box ends
            // up selecting.
            showShippingDestinations(vb_shipping_info_panel, etsy_listing.shipping_profile);
        }
        
        // The header starts hidden; updateInventoryPanel shows it only when an offering has one or
        // two property values.
        inventory_header.setVisible(false);
        // More than one product gives one row per offering; zero or one product uses the plain
        // price and quantity fields.
        if(l.products.size()>1)
            updateInventoryPanel(l);
        else {
            // The pattern "#.00" always prints two decimals and no leading zero, so 12.5 becomes
            // "12.50" and 0.5 becomes ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            tf_price.setText(df.format(l.price));
            tf_quantity.setText(l.quantity+"");
        }
    }
    protected boolean addTag(String s) {        
        HBox hb = new HBox(3);
        // The tag text doubles as the node id, so equal tags produce equal ids.
        hb.setId(s);
        hb.getStyleClass().add("tag_hbox");
        hb.getChildren().add(new Label(s));
        flowpane_tags.getChildren().add(hb);
        return true;
    }
    
    protected boolean addMaterial(String s) {        
        HBox hb = new HBox(3);
        hb.setId(s);
        hb.getStyleClass().add("tag_hbox");
        hb.getChildren().add(new Label(s));
        flowpane_materials.getChildren().add(hb);
        return true;
    }
    
    /**
     * Walks down the taxonomy tree one level per path entry, adding a box for the current node's
     * children and then moving into the child chosen in that box. One is subtracted from the
     * chosen index because of the blank first item. For a path ["A","B"], the root box selects A,
     * then A's box selects B. Once a node without children is reached, no further boxes are added.
     */
    protected void showTaxonomyPathOfListing(EtsyTaxonomy et, EtsyListing l) {
        flowpane_categories.getChildren().clear();
        for(String t:l.taxonomy_path) {
            ComboBox cb = addCategoryComboboxAndSelect(et, t);
            if(cb!=null) {
                flowpane_categories.getChildren().add(cb);
                et = et.children.elementAt(cb.getSelectionModel().getSelectedIndex()-1);
            }
        }
    }
    
    protected ComboBox addCategoryComboboxAndSelect(EtsyTaxonomy et, String t) {
        if(et.children.size()>0) {
            ComboBox<EtsyTaxonomy> cb = new ComboBox();
            cb.getItems().add(new EtsyTaxonomy());
            cb.getItems().addAll(et.children);
            // The name is resolved to a node through taxonomy_map, and that node's position among
            // the children is found; a miss leaves the box with nothing selected.
            int i = et.children.indexOf(Main.etsy_connect.taxonomy_map.get(t));
            if(i!=-1) {
                cb.getSelectionModel().select(i+1);
            }
            return cb;
        }
        return null;
    }
    
    Vector<EtsyTranslationViewController> translation_views = new Vector<EtsyTranslationViewController>();
    Vector<Locale> translations = new Vector<Locale>();
    /**
     * Each locale is loaded at most once, and translations and translation_views grow together so
     * their indices stay aligned. On a load failure neither vector changes.
     */
    public void addTranslation(Locale loc) {
        try {
            if(!translations.contains(loc)) {
                FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyTranslationView.fxml"));
                VBox vb = fxmlLoader.load();
                EtsyTranslationViewController controller = fxmlLoader.getController();
                controller.setData(etsy_listing, loc);
                vb_translations_panel.getChildren().add(vb);
                translation_views.add(controller);
                translations.add(loc);
            }
        } catch(IOException ex) {
            System.out.println("Exception in EtsyListingViewController:onAddLanguage: "+ex);
        }
    }
    
    Vector<EtsyListingAttributeViewController> attribute_controllers = new Vector<EtsyListingAttributeViewController>();
    /**
     * Rebuilds the panel from scratch. Material entry is re-enabled first and then disabled again
     * only if an attribute-capable property is named exactly "Material", so materials come from
     * just one place. Only properties with supports_attributes get a row, and an exception on one
     * property skips just that row.
     */
    protected void updateAttributesPanel(Vector<EtsyTaxonomyProperty> props, EtsyListing l, boolean with_empty_option) {
        flowpane_materials.setDisable(false);
        hb_materials.setDisable(false);
        attribute_controllers.removeAllElements();
        attributes_panel.getChildren().clear();
        attributes_panel.setDisable(false);
        for(EtsyTaxonomyProperty p:props) {
            if(p.supports_attributes) {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyListingAttributeView.fxml"));
                    HBox h = fxmlLoader.load();
                    EtsyListingAttributeViewController controller = fxmlLoader.getController();
                    controller.setData(p, l, with_empty_option);
                    attributes_panel.getChildren().add(h);
                    attribute_controllers.add(controller);
                    if(p.display_name.equals("Material")) {
                        flowpane_materials.setDisable(true);
                        hb_materials.setDisable(true);
                    }
                } catch(Exception ex) {
                    System.out.println("Exception in EtsyListingViewController:updateAttributesPanel: "+ex);
                }
            }
        }
    }
    
    
    Vector<EtsyOfferingViewController> product_controllers = new Vector<EtsyOfferingViewController>();
    protected void updateInventoryPanel(EtsyListing l) {
        // c and the names are taken from the last product that has one or two property values,
        // which then label the header columns. Products without property values get no row.
        int c = 0;
        String first = "";
        String second = "";
        if(l.products.size()>0) {
            for(EtsyProduct p:l.products) {
                if(p.property_values.size()>0) {
                    if(p.property_values.size()==1) {
                        c = 1;
                        first = p.property_values.get(0).property_name;
                    } else if(p.property_values.size()==2) {
                        c = 2;
                        first = p.property_values.get(0).property_name;
                        second = p.property_values.get(1).property_name;
                    }

                    try {
                        FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyOfferingView.fxml"));
                        VBox v = fxmlLoader.load();
                        EtsyOfferingViewController controller = fxmlLoader.getController();
                        // The offering's image is found in two steps: the property and value link
                        // gives an image id, and that id gives a photo. A missing link or photo
                        // passes null.
                        controller.setData(etsy_shop, p, getEtsyImageFor(getVariationImageForOffering(p)));
                        inventory_panel.getChildren().add(v);
                    } catch(IOException ex) {
                        System.out.println("Exception in EtsyListingPreviewController:updateInventoryPanel(el) "+ex);
                    }
                }
            }
        }
        // With one property, the second header label is removed from the panel; with no
        // properties, the header stays hidden.
        if(c==1) {
            inventory_header.setVisible(true);
            label_property1.setText(first);
            inventory_header_panel.getChildren().remove(label_property2);
        } else if(c==2) {
            inventory_header.setVisible(true);
            label_property1.setText(first);
            label_property2.setText(second);
        }
    }
    
    /**
     * Photos are scanned in order and the first whose local or Etsy id equals i is returned, so
     * both kinds of id are accepted. -1 means no image and returns null.
     */
    protected EtsyImage getEtsyImageFor(long i) {
        if(i!=-1l) {
            for(int j=0; j<photos.size(); j++) {
                Photo p = photos.get(j);
                EtsyImage ei = p.getEtsyImage();
                if(ei.local_image_id == i) return ei;
                if(ei.image_id == i) return ei;
            }
        }
        return null;
    }
    
    /**
     * A link matches when its property id equals one of the offering's property ids and the first
     * value id of that property equals the link's value id. Only that first value id is compared,
     * and the link's Etsy image_id is returned, or -1 when nothing matches.
     */
    protected long getVariationImageForOffering(EtsyProduct p) {
        for(EtsyVariationImageVerlinkung e:verlinkungen) {
            for(EtsyPropertyValue epv:p.property_values) {
                if(e.property_id == epv.property_id) {
                    if(epv.value_ids.size()>0 && epv.value_ids.get(0).longValue() == e.value_id) {
                        return e.image_id;
                    }
                }
            }
        }
        return -1l;
    }
    
    
    /**
     * The sub-view is loaded before the box is cleared, so a load failure keeps the old content in
     * place.
     */
    protected void showShippingDestinations(VBox sp, EtsyShippingProfile est) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingPreviewViewController.class.getResource("ShippingView.fxml"));
            VBox vb = fxmlLoader.load();
            ShippingViewController shipping_controller = fxmlLoader.getController();
            shipping_controller.setData(est);
            sp.getChildren().clear();
            sp.getChildren().add(vb);
        } catch(Exception ex) {
            System.out.println("Exception in EtsyListingViewController:showShippingDestinations: "+ex);
        }
    }
    
    protected void addImage(EtsyImage img) {
        // The child count is checked before the tile is added. Images past the limit are dropped
        // silently and are also left out of photos.
        if(flowpane_photos.getChildren().size()<=EtsyConnect.ETSY_PHOTO_LIMIT) {
            Photo p = new Photo(img);
            photos.add(p);
            flowpane_photos.getChildren().add(p);
        }
    }
    
    protected void addFile(EtsyListingFile f) {
        if(files_panel.getChildren().size()<=EtsyConnect.ETSY_FILE_LIMIT && !files.contains(f)) {
            // The row index passed is the child count before adding minus one; e.g. with one
            // existing child the first file gets index 0. Files already in files are skipped, and
            // the row is appended at the end.
            DigitalFile df = new DigitalFile(files_panel.getChildren().size()-1, f);
            files.add(f);
            files_panel.getChildren().add(files_panel.getChildren().size(), df);
        }
    }
}
