/*
 * Builds a batch-edit form for a group of Etsy listings and turns its choices into edited copies
 * of those listings. Each control records one kind of change: text fields, price, quantity, tags,
 * materials, media, files, category, attributes, shipping, variations and translations.
 * getEditedListing later applies those choices to a copy of each listing. setData must run after
 * initialize, because it adds the shop's own choices and one thumbnail per listing; the thumbnail
 * list, hb_selected_photos children and selected_listings stay index-aligned. Most getters read
 * combo-box indices, so the item order set up in initialize defines each action. getNewImages
 * fills to_add/to_delete for the caller, while the preview path rewrites a copy's image list
 * directly.
 */
package obvavel.views.etsy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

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
import obvavel.data_types.etsy.EtsyWhat;
import obvavel.data_types.etsy.EtsyWhen;
import obvavel.data_types.etsy.EtsyWho;
import obvavel.views.MainFrameController;

import util.PreviewOptionClickedEvent;
import util.RemoveOptionClickedEvent;

/**
 * Many members used here are not declared in this class and come from EtsyListingViewController,
 * including photos, videos, files, attribute_controllers, variation_controllers,
 * translation_views, primary_stage, etsy_shop, shipping_controller and addCategoryCombobox.
 */
public class EtsyBatchEditViewController extends EtsyListingViewController implements Initializable
{
    	@FXML private VBox content_pane;
	@FXML private VBox attributes_panel;			
	@FXML private VBox vb_files;		
	@FXML private VBox files_panel;
	@FXML private VBox variations_edit_panel;
	@FXML private VBox variations_panel;
	@FXML private VBox variations_add_panel;
	@FXML private VBox vb_replace_shipping_info_panel;
	@FXML private VBox vb_edit_shipping_info_panel;
	@FXML private VBox destination_panel;
	@FXML private VBox vb_translations_panel;
	@FXML private VBox vb_edit_variations;
	@FXML private VBox vb_set_variations;
	@FXML private VBox vb_add_variations;
	@FXML private VBox vb_shipping;
	@FXML private HBox hb_selected_photos;
	@FXML private HBox hb_title_2;
	@FXML private HBox hb_description_2;
	@FXML private HBox hb_sku_2;
	@FXML private HBox hb_files;
	@FXML private HBox hb_shipping;
	@FXML private HBox hb_set_inventory;
	@FXML private HBox hb_edit_inventory;
	@FXML private HBox hb_add_inventory;
	@FXML private FlowPane flowpane_photos;
	@FXML private FlowPane flowpane_videos;
	@FXML private FlowPane flowpane_tags;
	@FXML private FlowPane flowpane_materials;
	@FXML private FlowPane flowpane_categories;
	@FXML private FlowPane flowpane_categories_set_inventory;
	@FXML private Button btn_addPhoto;
	@FXML private Button btn_addVideo;
	@FXML private Button btn_AddFile;
	@FXML private TextField tf_title1;
	@FXML private TextField tf_title2;
	@FXML private TextField tf_Tag;
	@FXML private TextField tf_Material;
	@FXML private TextField tf_price;
	@FXML private TextField tf_quantity;
	@FXML private TextField tf_tag_replace_this;
	@FXML private TextField tf_tag_replace_with;
	@FXML private TextField tf_material_replace_this;
	@FXML private TextField tf_material_replace_with;
	@FXML private TextField tf_file;
	@FXML private TextField tf_sku;	
	@FXML private TextField tf_sku2;	
	@FXML private TextArea ta_description1;
	@FXML private TextArea ta_description2;
    	@FXML private ComboBox cb_languages;
   	@FXML private ComboBox cb_language_options;  
    	@FXML private ComboBox cb_who;
    	@FXML private ComboBox cb_what;
    	@FXML private ComboBox cb_when;
    	@FXML private ComboBox cb_sections;  
    	@FXML private ComboBox cb_VariationSupportedAttributes;
    	@FXML private ComboBox cb_shipping_templates;  
    	@FXML private ComboBox cb_title;
    	@FXML private ComboBox cb_add_title_options;
    	@FXML private ComboBox cb_description;
    	@FXML private ComboBox cb_description_options;
	@FXML private ComboBox cb_file_options;
    	@FXML private ComboBox cb_price;
        @FXML private ComboBox cb_price_absolute_percent;
    	@FXML private ComboBox cb_quantity;
    	@FXML private ComboBox cb_sku;
    	@FXML private ComboBox cb_processing_profiles;
    	@FXML private ComboBox cb_add_sku_options;
    	@FXML private ComboBox cb_photo_action;
    	@FXML private ComboBox cb_video_action;
    	@FXML private ComboBox cb_tags_action;
    	@FXML private ComboBox cb_materials_action;
	@FXML private ComboBox cb_VariationSupportedAttributesSetInventory;
    	@FXML private RadioButton rb_automatic;
    	@FXML private RadioButton rb_manual;
    	@FXML private RadioButton rb_physical;
	@FXML private RadioButton rb_digital;
    	@FXML private RadioButton rb_set_shipping;
    	@FXML private RadioButton rb_replace_shipping;
    	@FXML private RadioButton rb_edit_shipping;    	
    	@FXML public RadioButton rb_set_variations;
    	@FXML public RadioButton rb_edit_variations;
    	@FXML public RadioButton rb_add_variations;
    	@FXML private CheckBox checkbox_round;    	
    	@FXML private Label label_TagsLeft;
      	@FXML private Label label_MaterialsLeft;
      	@FXML private Label label_property1;
     	@FXML private Label label_property2;
    	@FXML private Label label_price;
    	@FXML private Label label_quantity;
  	@FXML private Label label_sku;
    	@FXML private Label lb_title1;
    	@FXML private Label lb_description1;
	@FXML private Label lb_sku1;
    	@FXML private Label lb_title2;
    	@FXML private Label lb_description2;
	@FXML private Label lb_sku2;
    	@FXML private Label lb_physical_message;
    
    	
   	/**
   	 * One thumbnail per selected listing, at the same index as that listing in selected_listings
   	 * and as its node in hb_selected_photos; the remove handler in setData deletes that index from
   	 * all three together.
   	 */
   	public Vector<Photo> selected_photos = new Vector<Photo>();
   	/**
   	 * Holds the very vector passed to setData, not a copy, so removing a thumbnail also removes
   	 * the listing from the caller's vector.
   	 */
   	public Vector<EtsyListing> selected_listings;
  	/**
  	 * Optional; when set, the preview dialog blurs its main content while open, and a null value
  	 * simply skips the blur.
  	 */
  	MainFrameController parent = null;
   	/**
   	 * Images to delete from one listing; cleared and refilled by every getNewImages call, so it
   	 * only describes the last listing processed.
   	 */
   	public Vector<EtsyImage> to_delete = new Vector<EtsyImage>(); 
   	/**
   	 * Images to upload for the last listing passed to getNewImages, with ranks set for the
   	 * back-insertion actions.
   	 */
   	public Vector<EtsyImage> to_add = new Vector<EtsyImage>();   
   	/**
   	 * Video changes for the last listing passed to getNewVideos, rebuilt on each call like the
   	 * image vectors.
   	 */
   	public Vector<EtsyListingVideo> videos_to_delete = new Vector<EtsyListingVideo>();
   	public Vector<EtsyListingVideo> videos_to_add = new Vector<EtsyListingVideo>(); 
   	/**
   	 * One controller per "edit variations" row, kept at the same index as its node in
   	 * variations_edit_panel; removeVariationController depends on that pairing.
   	 */
   	Vector<EtsyOfferingBatchEditViewController> variation_edit_controllers = new Vector<EtsyOfferingBatchEditViewController>();
   	
   	/**
   	 * Remember whether each shipping radio was selected before the current click, so clicking an
   	 * already selected radio turns it off instead of leaving it on.
   	 */
   	boolean old_rb_set_shipping_value = false;
   	boolean old_rb_replace_shipping_value = false;
   	boolean old_rb_edit_shipping_value = false;
   	/**
   	 * Created only when the edit-shipping panel is opened; while null, isShippingInfoCorrect and
   	 * getEditedListing skip the edit-shipping path.
   	 */
   	ShippingEditViewController shipping_edit_controller = null;
   
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {     	
    	// In every action combo box here, index 0 is a blank entry meaning "leave unchanged". The
    	// getters below test indices from 1 upward, so inserting or reordering items shifts the
    	// meaning of every action. For photos, indices 1–6 use uploaded photos and 7–8 use none.
    	cb_photo_action.getItems().add(""); 
    	cb_photo_action.getItems().add("Add photos to the front as long as the listing has at most 20 photos");    
    	cb_photo_action.getItems().add("Add all photos to the front, deleting existing photos from the back if necessary");
    	cb_photo_action.getItems().add("Add photos to the back as long as the listing has at most 20 photos");    
    	cb_photo_action.getItems().add("Add all photos to the back, deleting existing photos from the back if necessary");
    	cb_photo_action.getItems().add("Replace photos at the front with the photos below");        
    	cb_photo_action.getItems().add("Replace photos at the back with the photos below");
        cb_photo_action.getItems().add("Delete first photo");
        cb_photo_action.getItems().add("Delete last photo");            
    	// The photo and video pickers stay hidden until onImageActionClicked or
    	// onVideoActionClicked selects an action that needs them.
    	flowpane_photos.setVisible(false);
		flowpane_videos.setVisible(false);		
    	cb_video_action.getItems().add(""); 
    	cb_video_action.getItems().add("Add video only if listing has no video");    
    	cb_video_action.getItems().add("Add video and replace old video if there is one");    	
        cb_video_action.getItems().add("Delete video");            
    	hb_title_2.setVisible(false);
    	cb_add_title_options.setVisible(false);
    	cb_description_options.setVisible(false);
    	cb_title.getItems().add(""); 
    	cb_title.getItems().add("Add to"); 
    	cb_title.getItems().add("Delete from title"); 
    	cb_title.getItems().add("Reset title"); 
    	cb_title.getItems().add("Find and replace");    	
    	cb_add_title_options.getItems().add("");
  	cb_add_title_options.getItems().add("beginning of the title");
  	cb_add_title_options.getItems().add("end of the title");
  	cb_add_title_options.getItems().add("title before some text");
  	cb_add_title_options.getItems().add("title after some text");
    	hb_description_2.setVisible(false);
    	cb_description.getItems().add(""); 
    	cb_description.getItems().add("Add to"); 
    	cb_description.getItems().add("Delete from description"); 
    	cb_description.getItems().add("Reset description"); 
    	cb_description.getItems().add("Find and replace");    	
    	cb_description_options.getItems().add("");
  	cb_description_options.getItems().add("beginning of the description");
  	cb_description_options.getItems().add("end of the description");
  	cb_description_options.getItems().add("description before some text");
  	cb_description_options.getItems().add("description after some text");  	
    	// Builds the inherited placeholder row for the files panel, with a fixed background colour
    	// and a blank label as its content.
    	empty_file_box = new HBox(10);
        empty_file_box.getStyleClass().add("file_hbox");        
        empty_file_box.getChildren().add(new Label("   "));
        empty_file_box.setBackground(new Background(new BackgroundFill(Color.rgb(240, 249, 255), null, null)));
    	tf_file.setVisible(false);
    	btn_AddFile.setVisible(true);
    	cb_file_options.getItems().add(""); 
    	// The labels embed ETSY_FILE_LIMIT, so the text follows the constant; getNewFiles and
    	// actionTakenRelatedToFiles read indices 1–6 in exactly this order.
    	cb_file_options.getItems().add("Add files below only if listing has less than "+ EtsyConnect.ETSY_FILE_LIMIT +" files"); 
    	cb_file_options.getItems().add("Add files below even if listing already has "+ EtsyConnect.ETSY_FILE_LIMIT +" files replacing the last ones");    	
        cb_file_options.getItems().add("Replace a certain file with the file below"); 
        cb_file_options.getItems().add("Delete a certain file"); 
        cb_file_options.getItems().add("Delete first file");    
        cb_file_options.getItems().add("Delete last file");    
       	// The icon path is resolved against the working directory; if the file is absent,
       	// empty_image keeps whatever value it already had.
       	String basePath = new File("").getAbsolutePath();
        File f = new File(basePath + "/src/resources/empty_icon.png");	        
        if(f.exists())
        	empty_image = new Photo(new EtsyImage(f));
    	// A blank who/what/when is placed first so index 0 means "keep"; the
    	// getNewWho/getNewWhat/getNewWhen getters return null for it and getEditedListing then
    	// leaves the old value.
    	cb_who.getItems().add(new EtsyWho("", ""));
    	cb_who.getItems().addAll(Main.etsy_connect.whos);
    	cb_what.getItems().add(new EtsyWhat("", ""));	
    	cb_what.getItems().addAll(Main.etsy_connect.whats);
    	cb_when.getItems().add(new EtsyWhen("", ""));
    	cb_when.getItems().addAll(Main.etsy_connect.whens);
    	// The add-file button ends hidden here; onFileActionClicked shows it for the add options
    	// and the replace option.
    	btn_AddFile.setVisible(false);
    	// Index 4 reverses an earlier percentage reduction, as worked through in getNewPrice.
    	cb_price.getItems().add(""); 
    	cb_price.getItems().add("Set price to"); 
    	cb_price.getItems().add("Increase price by"); 
    	cb_price.getItems().add("Reduce price by"); 
    	cb_price.getItems().add("Revert previous decrease of");   
    	// Rounding is only offered for relative changes; onPriceActionClicked enables it for
    	// increase, reduce and revert.
    	checkbox_round.setDisable(true);
    	cb_quantity.getItems().add(""); 
    	cb_quantity.getItems().add("Set quantity to"); 
    	cb_quantity.getItems().add("Increase quantity by"); 
    	cb_quantity.getItems().add("Reduce quantity by");  
    	cb_sku.getItems().add(""); 
    	cb_sku.getItems().add("Add to"); 
    	cb_sku.getItems().add("Delete from SKU"); 
    	cb_sku.getItems().add("Reset SKU"); 
    	cb_sku.getItems().add("Find and replace");    	
    	tf_sku.setVisible(false);
    	cb_add_sku_options.getItems().add("");
  	cb_add_sku_options.getItems().add("beginning of SKU");
  	cb_add_sku_options.getItems().add("end of SKU");
  	cb_add_sku_options.getItems().add("SKU before some text");
  	cb_add_sku_options.getItems().add("SKU after some text");
  	hb_sku_2.setVisible(false);
    	cb_add_sku_options.setVisible(false);    	    
     	// Seeds the category chooser with the first level under the root taxonomy; a null result
     	// adds nothing.
     	ComboBox<EtsyTaxonomy> cb = addCategoryCombobox(Main.etsy_connect.taxonomy);    
        if(cb!=null) {
        	flowpane_categories.getChildren().add(cb);
        }
        cb_tags_action.getItems().add(""); 
    	cb_tags_action.getItems().add("Add tags from this list until there are 13 tags in total"); 
    	cb_tags_action.getItems().add("Add whole list by replacing last tags if necessary"); 
    	cb_tags_action.getItems().add("Delete these tags"); 	
    	cb_tags_action.getItems().add("Replace old tags with these");  
    	cb_materials_action.getItems().add(""); 
    	cb_materials_action.getItems().add("Add materials from this list until there are 13 tags in total"); 
    	cb_materials_action.getItems().add("Add whole list by replacing last materials if necessary"); 
    	cb_materials_action.getItems().add("Delete these materials"); 	
    	cb_materials_action.getItems().add("Replace old materials with these"); 
    	// The three variation sections stay disabled until onSetVariationsClicked,
    	// onEditVariationsClicked or onAddVariationsClicked enables one of them.
    	vb_set_variations.setDisable(true);
    	vb_edit_variations.setDisable(true);
    	vb_add_variations.setDisable(true);
    	inventory_header.setVisible(false);
    	// Tooltips are attached to buttons inherited from the base controller and describe the
    	// accepted ranges to the user.
    	btn_price_edit.setTooltip(new Tooltip("Select the products and click to\nchange their price in one go.\nPrices must be between 0.2 and 50000.0."));
    	btn_quantity_edit.setTooltip(new Tooltip("Select the products and click to\nchange their quantity in one go.\nQuantities must be between 1 and 999."));
    	btn_sku_edit.setTooltip(new Tooltip("Select sthe products and click to\nchange their SKU in one go. SKUs cannot\nbe more than 32 characters long."));
    	btn_processing_profile_edit.setTooltip(new Tooltip("Select the products and click to\nchange their processing profiles in one go."));
    }    
    
    /**
     * Stores the main frame so showPreview can blur and unblur its content around the dialog.
     */
    public void setParent(MainFrameController mf)
    {
    	parent = mf;
    }
    
    /**
     * Must run after initialize, because it appends shop-specific items behind the blanks added
     * there. It also creates one clickable thumbnail per listing, using the listing's first image
     * or the empty icon.
     */
    public void setData(EtsyShop es, Vector<EtsyListing> listings) 
    {
    	etsy_shop = es;
    	selected_listings = listings;
        for(EtsyListing c: selected_listings) 
        {      	
        	Photo p;
        	if(c.images.size()>0)
            	p = new Photo(c.images.firstElement());    
            else {
            	// A listing without images gets the empty icon, and empty_image is refreshed from
            	// the same file.
            	String basePath = new File("").getAbsolutePath();
                File f = new File(basePath + "/src/resources/empty_icon.png");                
              	empty_image = new Photo(new EtsyImage(f));         	
              	p = new Photo(new EtsyImage(f));
            }
         	// Thumbnails are made non-draggable and given a preview icon; clicks on their options
         	// come back as the custom events handled below.
         	p.makeNonDraggableSmallVersionWithPreviewIcon();      	
			selected_photos.add(p);
            // The handler finds the thumbnail's position with indexOf when the event fires, not
            // when it is built, so it stays correct after earlier removals. Example: with three
            // listings, removing the second deletes index 1 from all three vectors, and the third
            // thumbnail then sits at index 1 beside its listing.
            EventHandler eventHandler = new EventHandler() 
            { 
                @Override
                public void handle(Event t) 
                {
                	if (t instanceof RemoveOptionClickedEvent)
                	{
                		Photo b = (Photo)t.getSource();
                		int i = selected_photos.indexOf(b);
                		if(i!=-1)
                		{
                			selected_photos.remove(i);
                			hb_selected_photos.getChildren().remove(i);
                			selected_listings.remove(i);
                		}
                	}
                	else if (t instanceof PreviewOptionClickedEvent)
                	{
                		Photo b = (Photo)t.getSource();
                		int j = selected_photos.indexOf(b);
                		if(j!=-1)
                		{
                			showPreview(selected_listings.get(j));
                		}
                	}
                }
            }; 
            // An Event.ANY filter lets the custom remove and preview events reach the handler; the
            // handler consumes nothing, so other events continue normally.
            p.addEventFilter(Event.ANY, eventHandler);
            hb_selected_photos.getChildren().add(p);
            
        }     
        // Section choices: index 0 is a blank section ("keep") and index 1 has id -1 ("remove
        // section"). getNewSection returns any item above index 0, so removal reaches the listing
        // as shop_section_id -1.
        cb_sections.getItems().add(new EtsySection());
        cb_sections.getItems().add(new EtsySection(-1, "- remove section"));
        cb_sections.getItems().addAll(etsy_shop.sections);
        // Index 0 is the shop currency (absolute amount) and index 1 is percent; getNewPrice
        // treats j == 0 as absolute and anything else as percent.
        cb_price_absolute_percent.getItems().add(""+etsy_shop.currency_code);
        cb_price_absolute_percent.getItems().add("percent");
        cb_price_absolute_percent.getSelectionModel().selectFirst();     
        cb_price_absolute_percent.setDisable(true); 
        cb_shipping_templates.getItems().addAll(etsy_shop.shipping_templates);
        // A blank return policy is listed first; getEditedListing applies any selection at index 0
        // or above, including that blank one.
        cb_return_policies.getItems().add(new EtsyReturnPolicy());
        cb_return_policies.getItems().addAll(etsy_shop.return_policies);
		// No blank entry here; when nothing is selected, each product keeps its own readiness
		// state in getEditedListing.
		cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
       	// The blank entry offsets the languages by one, so combo index k refers to
       	// etsy_shop.languages.get(k - 1) everywhere below.
       	cb_languages.getItems().add("");	
    	for(Locale loc : etsy_shop.languages)
   		{
   			cb_languages.getItems().add(loc.getDisplayName());
   		}    		
    	// Index 0 removes the chosen language's translation and index 1 sets it from the
    	// translation editor, as read by getNewTranslations.
    	cb_language_options.getItems().add("Remove translation from listing");
    	cb_language_options.getItems().add("Set translation to be as below");
    	cb_language_options.setVisible(false);
    }  
    
	private void showPreview(EtsyListing old)
	{
		// Runs the same edit that the batch would apply; a null result means validation failed and
		// a message has already been shown, so no preview opens.
		EtsyListing new_listing = getEditedListing(old);	
		if(new_listing != null)
		{
			// Loads the original's full image set, then applies the selected photo action to the
			// copy's image list for display.
			Main.etsy_connect.loadAllListingImages(old);
			getNewImagesForPreview(new_listing);
			// The stored category path is reused when the category is unchanged; otherwise it is
			// rebuilt from the current chooser.
			if(new_listing.taxonomy_id == old.taxonomy_id)
				new_listing.taxonomy_path = old.taxonomy_path;
			else
				new_listing.taxonomy_path = getTaxonomyPath();
			try 
			{
				FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingPreviewViewController.class.getResource("EtsyListingPreviewView.fxml"));
		        BorderPane ap = fxmlLoader.load();        
		        EtsyListingPreviewViewController controller = fxmlLoader.getController();
		        controller.setData(etsy_shop, new_listing);        	  
	            Stage dialogStage = new Stage();        	
	            // The dialog follows the main stage's width and height, shifted 10 pixels right,
	            // with a fixed top of 295 and a height 300 pixels shorter.
	            dialogStage.setWidth(primary_stage.getWidth() - 10);
	            dialogStage.setX(primary_stage.getX() + 10);
	            dialogStage.setY(295);
	            dialogStage.setHeight(primary_stage.getHeight() - 300);   	
	            dialogStage.setTitle("Preview");
	            // The dialog is application-modal and owned by the main stage; the shown and
	            // hidden hooks blur and unblur the parent's content when a parent is set.
	            dialogStage.initModality(Modality.APPLICATION_MODAL);
	            dialogStage.setScene(new Scene(ap));       
	            dialogStage.initOwner(primary_stage); 
	            dialogStage.setOnShown(e -> {
	                if(parent!=null)
	                	parent.blurMainContentPanel(); 
	     		});
	     		dialogStage.setOnHidden(e -> {
	                if(parent!=null)
	                parent.unblurMainContentPanel(); 
	     		});
	            dialogStage.show();   
		    } 
			catch (Exception ex) {
		        System.out.println("Exception in EtsyVariationPreviewViewController: " + ex);
		    }
		}
	}
    
	/**
	 * Called when the category combo at position j changes. It removes every combo after j,
	 * appends the next level for the chosen node and rebuilds the attributes panel. Example: with
	 * four combos, changing the one at index 1 removes indices 2–3 and appends the new child level
	 * at index 2.
	 */
	@Override
    protected void handleCategoryCombobox(EtsyTaxonomy et, int j)
	{
        if(j < flowpane_categories.getChildren().size())
        {
        	flowpane_categories.getChildren().remove(j+1,flowpane_categories.getChildren().size());        	
        }
        ComboBox<EtsyTaxonomy> temp = addCategoryCombobox(et);
        if(temp!=null)
        	flowpane_categories.getChildren().add(temp); 
        // A chosen node id of -1 clears the attributes panel and its controllers instead of
        // fetching properties.
        if(et.id != -1) {
		    Vector<EtsyTaxonomyProperty> rs = Main.etsy_connect.getTaxonomyNodeProperties(et.id);
			updateAttributesPanel(rs, null, true);
        }
        else
        {
        	attributes_panel.getChildren().clear();
			attribute_controllers.removeAllElements();
        }
    } 
	
	/**
	 * Returns a combo of et's children with a blank taxonomy first, or null when et has no
	 * children, which ends the chooser. The handler looks up its own current position with indexOf
	 * when it fires.
	 */
	public ComboBox addCategoryComboboxInSetInventory(EtsyTaxonomy et)
	{
		if(et.children.size() > 0)
		{
			ComboBox<EtsyTaxonomy> cb = new ComboBox<EtsyTaxonomy>();  
			cb.getItems().add(new EtsyTaxonomy());
			cb.getItems().addAll(et.children);			
			EventHandler<ActionEvent> event = 
	        new EventHandler<ActionEvent>()  
	        { 
	            @Override 
	            public void handle(ActionEvent e) 
	            { 
	                handleCategoryComboboxInSetInventory(cb.getSelectionModel().getSelectedItem(), 
	                		flowpane_categories_set_inventory.getChildren().indexOf(cb));                          
	            } 
	        }; 
	        cb.setOnAction(event); 
			return cb;
		}
		return null;	
	}
	
	/**
	 * Same trimming as handleCategoryCombobox, but for the set-inventory chooser. A real node
	 * refills the variation-property combo with a blank property first, followed by each property
	 * whose supports_variations flag is set.
	 */
	protected void handleCategoryComboboxInSetInventory(EtsyTaxonomy et, int j)
	{
		if(j < flowpane_categories_set_inventory.getChildren().size())
        {
			flowpane_categories_set_inventory.getChildren().remove(j+1,flowpane_categories_set_inventory.getChildren().size()); 
        }
        ComboBox<EtsyTaxonomy> temp = addCategoryComboboxInSetInventory(et);
        if(temp!=null)
        	flowpane_categories_set_inventory.getChildren().add(temp); 
        if(et.id != -1) {		    
        	Vector<EtsyTaxonomyProperty> rs = Main.etsy_connect.getTaxonomyNodeProperties(et.id);
        	cb_VariationSupportedAttributesSetInventory.getItems().clear();
        	cb_VariationSupportedAttributesSetInventory.getItems().add(new EtsyTaxonomyProperty());
        	for(EtsyTaxonomyProperty p : rs)
        	{
        		if(p.supports_variations)
        			cb_VariationSupportedAttributesSetInventory.getItems().add(p);
        	}
        }
	}
	
    @Override
    @FXML public void onVariationComboboxAction()
    {
    	// Index 0 is the blank property, so only a real property choice does anything.
    	if(cb_VariationSupportedAttributesSetInventory.getSelectionModel().getSelectedIndex()>0)
    	{
        	EtsyTaxonomyProperty sp = (EtsyTaxonomyProperty)cb_VariationSupportedAttributesSetInventory.getSelectionModel().getSelectedItem();
        	// These two property ids open the free-text custom variation input instead of adding a
        	// variation view at once.
        	if((sp.property_id==513)||(sp.property_id==514))
        	{
        		tf_addCustomVariation.setText("");
        		tf_addCustomVariation.setVisible(true);
        		btn_addCustomVariation.setVisible(true);
        	}
        	else
        	{
        		tf_addCustomVariation.setVisible(false);
        		btn_addCustomVariation.setVisible(false);
        		// A variation view is added only if the property is not already shown and the
        		// panel is below ETSY_VARIATIONS_LIMIT.
        		if(!variationExistsInVariationPanel(sp.display_name, sp.property_id)&&
            			(variations_panel.getChildren().size() < EtsyConnect.ETSY_VARIATIONS_LIMIT))
            	{
        			try 
        			{
        				FXMLLoader fxmlLoader = new FXMLLoader(EtsyBatchEditProcessViewController.class.getResource("EtsyVariationView.fxml"));
        		        VBox v = fxmlLoader.load();
        		        EtsyVariationViewController controller = fxmlLoader.getController();
        		        controller.setData(this, sp, sp.display_name, -1, primary_stage);
        		        variation_controllers.add(controller);
        		        variations_panel.getChildren().add(v); 
        		        // The matching attribute is disabled so getNewAttributes skips it now that
        		        // it is a variation; for the one named "Material", the materials controls
        		        // are re-enabled.
        		        for(EtsyListingAttributeViewController elavc : attribute_controllers) 
        		        {
        		        	if(elavc.prop.property_id == sp.property_id)
        		        	{
        		        		elavc.disableAttribute();
        		        		if(elavc.prop.display_name.equals("Material"))
        		        		{
        		        			flowpane_materials.setDisable(false);
        		        			hb_materials.setDisable(false);
        		        		}
        		        	}
        		        }
        		        updateInventoryPanel();
        			} 
        			catch (Exception ex) {
        		        System.out.println("Exception in EtsyBatchEditViewController:onVariationComboboxAction: " + ex);
        		    }
            	}
        	}
    	}
    }
    
    @Override
    @FXML public void onCustomVariationButtonAction() 
    {
		// Requires non-blank text, room below ETSY_VARIATIONS_LIMIT and some selection in the
		// property combo, whose item supplies the property id for the new view.
		if(!tf_addCustomVariation.getText().trim().equals("") && 
				(variations_panel.getChildren().size() < EtsyConnect.ETSY_VARIATIONS_LIMIT) &&
				(cb_VariationSupportedAttributesSetInventory.getSelectionModel().getSelectedIndex()>=0))
		{
			EtsyTaxonomyProperty sp = (EtsyTaxonomyProperty)cb_VariationSupportedAttributesSetInventory.
					getSelectionModel().getSelectedItem();
			if(!variationExistsInVariationPanel(tf_addCustomVariation.getText(), sp.property_id))
	        {	        	
	            try 
	            {
	                FXMLLoader fxmlLoader = new FXMLLoader(EtsyListingViewController.class.getResource("EtsyVariationView.fxml"));
		        	VBox v = fxmlLoader.load();        	
		        	EtsyVariationViewController controller = fxmlLoader.getController();
		        	controller.setData(this, sp, tf_addCustomVariation.getText().trim(), -1, primary_stage);
		        	variations_panel.getChildren().add(v);		 
		        	variation_controllers.add(controller);
	            }
	            catch(IOException ex)
	            {
	                System.out.println("Exception in EtsyListingViewController:onCustomVariationButtonAction " + ex);
	            }	        	
	        }
		}
    }
    
    @Override
    @FXML public void onCustomVariationTextFieldKeyPressed(KeyEvent event) 
    {        
        // Pressing Enter in the custom-variation field acts as clicking its button.
        if(event.getCode().equals(KeyCode.ENTER))
        {
            onCustomVariationButtonAction();
        }
    }   
    
    @FXML
    protected void onImageActionClicked()
    {
    	// The pane is refreshed before the selection is read. Indices 1–6 add or replace photos
    	// and need the picker; any other choice hides it and discards picks.
    	updateFlowpanePhotos();
    	int i = cb_photo_action.getSelectionModel().getSelectedIndex();
    	if((i>=1)&&(i<=6))
    		flowpane_photos.setVisible(true);
    	else
    	{
    		// Keeps only the last child of the pane. Example: with four children, remove(0, 3)
    		// leaves one.
    		flowpane_photos.getChildren().remove(0,flowpane_photos.getChildren().size()-1);
    		flowpane_photos.setVisible(false);
    		// Clearing photos makes getEtsyImages empty, so actionTakenRelatedToImages reports no
    		// photo action for indices 1–6.
    		photos.clear();
    	}
    }
    
    @FXML
    protected void onVideoActionClicked()
    {
    	updateFlowpaneVideos();
    	int i = cb_video_action.getSelectionModel().getSelectedIndex();
    	// Indices 1 and 2 add a video and need the picker; delete and blank hide it and drop any
    	// picked video.
    	if((i==1)||(i==2))
    		flowpane_videos.setVisible(true);
    	else
    	{
    		// The size guard keeps the removal range valid when the pane is empty, since remove(0,
    		// -1) would throw.
    		if(flowpane_videos.getChildren().size()>1)
    			flowpane_videos.getChildren().remove(0,flowpane_videos.getChildren().size()-1);
    		flowpane_videos.setVisible(false);
    		videos.clear();
    	}
    }
    
    @FXML protected void onPhysicalRbClicked()
    {    	
    	// Physical and digital act as a mutually exclusive pair set by hand. Choosing physical
    	// enables the shipping and inventory sections and disables files, because getNewFiles
    	// empties the files of a physical listing.
    	if(rb_physical.isSelected())
    	{
    		lb_physical_message.setText("Please note that making a digital listing physical will result in all its digital files being deleted. The listing then will mostly likely have no or incorrect shipping information. Consider setting the shipping info below.");
    		rb_digital.setSelected(false);
    		hb_shipping.setDisable(false);
    		hb_set_inventory.setDisable(false);
    		hb_edit_inventory.setDisable(false);
    		hb_add_inventory.setDisable(false);
    		hb_files.setDisable(true); 
    	}
    	else
    	{
    		// Unticking physical re-enables files; the warning is cleared only if digital is also
    		// unticked.
    		hb_files.setDisable(false);
    		if(!rb_digital.isSelected())
    			lb_physical_message.setText("");
    	}
    }
    
    @FXML void onDigitalRbClicked()
    {
    	// Going digital disables shipping, inventory and all three variation modes and clears
    	// their radios, so no variation mode stays selected.
    	if(rb_digital.isSelected())
    	{
    		lb_physical_message.setText("Please note that turning a listing digital will result in its variation options and shipping information to be deleted.");
    		rb_physical.setSelected(false);
    		hb_files.setDisable(false); 
    		hb_shipping.setDisable(true);
    		hb_set_inventory.setDisable(true);
    		hb_edit_inventory.setDisable(true);
    		hb_add_inventory.setDisable(true);
    		vb_set_variations.setDisable(true);
    		vb_edit_variations.setDisable(true);
    		vb_add_variations.setDisable(true);
    		rb_set_variations.setSelected(false);    		
    		rb_edit_variations.setSelected(false);
    		rb_add_variations.setSelected(false);
    	}
    	else
    	{
    		// Unticking digital restores the shipping and inventory rows; the variation boxes stay
    		// disabled until a variation radio is picked again.
    		lb_physical_message.setText("");
    		hb_shipping.setDisable(false);
    		hb_set_inventory.setDisable(false);
    		hb_edit_inventory.setDisable(false);
    		hb_add_inventory.setDisable(false);
    		if(!rb_physical.isSelected())
    			lb_physical_message.setText("");
    	}
    }
    
    @Override
    @FXML protected void onWhoChanged()
    {
    	// Drops any error styling set on the who-combo before rebuilding the when-list.
    	cb_who.getStyleClass().remove("combobox_error");
    	// Works on a clone so the removals below do not change the shared Main.etsy_connect.whens
    	// list.
    	Vector<EtsyWhen> temp = (Vector<EtsyWhen>)Main.etsy_connect.whens.clone();
    	EtsyWho who = (EtsyWho)cb_who.getSelectionModel().getSelectedItem();       	
		// For who values "i_did" and "collective", the three era entries are removed, matched
		// through EtsyWhen equality.
		if (who.getOriginal().equals("i_did") || who.getOriginal().equals("collective"))
		{
    		temp.remove(new EtsyWhen("1800s", "1800s"));
    		temp.remove(new EtsyWhen("1700s", "1700s"));
    		temp.remove(new EtsyWhen("before_1700", "before 1700"));
    		cb_when.getItems().addAll(temp);
		}
    	// A blank entry goes back to index 0 so getNewWhen still treats index 0 as "keep".
    	temp.add(0, new EtsyWhen("", ""));
    	cb_when.getItems().setAll(temp);    	
    }  
    
    /**
     * Applies the SKU action to one product SKU; index 0 or no selection returns the SKU
     * unchanged.
     */
    public String getNewSKU(String old)
    {
    	String sku = old;
    	int i = cb_sku.getSelectionModel().getSelectedIndex();
		String temp = tf_sku.getText();
    	if(i==1)
    	{
    		// Add-to mode by position: 1 prefix, 2 suffix, 3 insert tf_sku2 before the first
    		// occurrence of tf_sku, 4 after it. Example: for SKU "AB-12" with tf_sku "-" and
    		// tf_sku2 "X", option 3 gives "ABX-12" and option 4 gives "AB-X12".
    		int j = cb_add_sku_options.getSelectionModel().getSelectedIndex();
    		if(j==1)
    			sku = temp + sku;
    		else if(j==2)
    			sku = sku + temp;
    		else if(j==3)
    		{
    			int pos = sku.indexOf(temp);
    			// When the anchor text is absent, the SKU is left as it was.
    			if(pos!=-1)
    			{
    				String before =  sku.substring(0,pos);
    		    	String after =  sku.substring(pos,sku.length());
    		    	sku = before + tf_sku2.getText() + after;
    			}
    		}
    		else if(j==4)
    		{
    			int pos = sku.indexOf(temp);
    			if(pos!=-1)
    			{
    				String before =  sku.substring(0,pos+temp.length());
    		    	String after =  sku.substring(pos+temp.length(),sku.length());
    		    	sku = before + tf_sku2.getText() + after;
    			}
    		}
    	}
    	else if(i==2)
    		sku = sku.replace(temp,"");
    	else if(i==3)
    		sku = temp;
    	else if(i==4)
    	{
    		// Find and replace (4) changes every occurrence, delete (2) removes every occurrence,
    		// and reset (3) takes the field text as is, even when it is empty.
    		sku = sku.replace(temp,tf_sku2.getText());
    	}
    	return sku;
    }
    
    @FXML public void onLanguageOptionsClicked()
	{
    	// Any open translation editor is discarded first, so at most one editor exists at a time.
    	translation_views.clear();
    	vb_translations_panel.getChildren().clear();
    	try {        		
			int i = cb_language_options.getSelectionModel().getSelectedIndex();
	    	if(i!=0) // if 'remove translation' not selected
	    	{
	    		FXMLLoader fxmlLoader = new FXMLLoader(EtsyBatchEditProcessViewController.class.getResource("EtsyTranslationView.fxml"));
				VBox vb = fxmlLoader.load();        			
				EtsyTranslationViewController controller = fxmlLoader.getController();
	    		int j = cb_languages.getSelectionModel().getSelectedIndex();	        		
	        	// The language index is shifted by the blank first entry of cb_languages.
	        	controller.setData(this, null, etsy_shop.languages.get(j - 1));
	        	vb_translations_panel.getChildren().add(vb);
	        	translation_views.add(controller);
	    	}
    	}
    	catch(IOException ex)
    		{
    			System.out.println("Exception in EtsyListingViewController:onAddLanguage: " + ex);
    	}
	}
    
    @Override
    @FXML public void onLanguageClicked()
	{
    	// Changing the language drops any open editor and resets the option combo, which is shown
    	// only for indices 1 through the number of shop languages.
    	translation_views.clear();
    	vb_translations_panel.getChildren().clear();
    	int i = cb_languages.getSelectionModel().getSelectedIndex();
    	if((i>0)&&(i<=etsy_shop.languages.size()))
    	{
    		cb_language_options.getSelectionModel().clearSelection();
    		cb_language_options.setVisible(true);
    	}
    	else
    	{
    		cb_language_options.setVisible(false);
    	}
	}
    
    /**
     * Tells callers whether shipping will be replaced wholesale rather than chosen from a profile
     * or edited.
     */
    public boolean isReplaceShippingSelected()
    {
    	return rb_replace_shipping.isSelected();
    }
    
    /**
     * Edits el.translations in place; nothing happens unless a real language (index above 0) is
     * chosen. Option 0 removes the first translation whose language_code equals the locale's
     * language tag. Option 1 replaces that translation with the editor's translation, or appends
     * it when none matches.
     */
    public void getNewTranslations(EtsyListing el)
    {    
    	int i = cb_language_options.getSelectionModel().getSelectedIndex();
		int j = cb_languages.getSelectionModel().getSelectedIndex();
    	if((i==0)&&(j>0))         		
    	{
    		Locale loc = etsy_shop.languages.get(j-1);
    		for(EtsyListingTranslation elt : el.translations)
    		{
    			if(elt.language_code.equals(loc.toLanguageTag()))
    			{
    				// Breaking right after the removal stops the for-each before it advances over
    				// the changed Vector, whose iterator would otherwise fail.
    				el.translations.remove(elt);
    				break;
    			}
    		}    	 	
    	}
    	else if((i==1)&&(j>0))
    	{
    		boolean found = false;
    		Locale loc = etsy_shop.languages.get(j-1);
    		for(int k=0;k < el.translations.size();k++)
    		{
    			EtsyListingTranslation elt = el.translations.get(k);
    			if((elt.language_code.equals(loc.toLanguageTag())) && (translation_views.size() > 0))
    			{
    				el.translations.set(k,translation_views.get(0).getTranslation());
    				found = true;
    				break;
    			}
    		}	
    		if(!found)
    			el.translations.add(translation_views.get(0).getTranslation());
    	}	
    }
    
    /**
     * Starts from a copy of the listing's files; temp_files holds picked files not already on the
     * listing, compared with equals.
     */
    public Vector<EtsyListingFile> getNewFiles(EtsyListing old)
    {
    	Vector<EtsyListingFile> new_files = new Vector<EtsyListingFile>();
    	new_files.addAll(old.files);
 
    	Vector<EtsyListingFile> temp_files = new Vector<EtsyListingFile>();
    	for(EtsyListingFile elf : files)
    	{
    		if(!new_files.contains(elf))
    			temp_files.add(elf);
    	}
    	
    	// Option map: 1 adds all new files or none, 2 makes room by dropping old files from the
    	// end, 3 swaps a named file, 4 deletes a named file, 5 and 6 drop the first or last file.
    	int i = cb_file_options.getSelectionModel().getSelectedIndex();
    	if(i==1 && temp_files.size() > 0) //if 1: listing must not exceed 5 files
    	{
    		// All or nothing. Example for a limit of 5: 3 old plus 2 new gives 5, so both are
    		// added; 3 plus 3 adds none.
    		if(old.files.size() + temp_files.size() <= EtsyConnect.ETSY_FILE_LIMIT)
    			new_files.addAll(temp_files);
    	}
    	else if(i==2 && temp_files.size() > 0) //if 2: last files are dropped to stay within 5 files
    	{
    		if((old.files.size() + temp_files.size()) > EtsyConnect.ETSY_FILE_LIMIT)
    		{
    			// Example for a limit of 5: 4 old plus 3 new gives diff 2, so old files 0–1 are
    			// kept and the 3 new ones follow, for 5 in total.
    			int diff = (old.files.size()+temp_files.size()) - EtsyConnect.ETSY_FILE_LIMIT;
    			new_files.clear();
    			new_files.addAll(old.files.subList(0, old.files.size() - diff));
    		}
    		new_files.addAll(temp_files);
    	}    		
		else if(i==3 && temp_files.size() > 0)
		{
    		// The last file whose name equals the trimmed field is removed, and the first picked
    		// file is appended at the end rather than placed in its position.
    		String s = tf_file.getText().trim();
    		EtsyListingFile temp = null;    		
			for(EtsyListingFile elf : new_files)
       		{
    			if(elf.filename.equals(s))
    			{
    				temp = elf;
    			}    				
    		}
			if(temp!=null)
			{
				new_files.remove(temp);
				new_files.add(temp_files.get(0));
			}
		}    	
		else if(i==4 && new_files.size() > 0)
		{
    		// Deletes the last file whose name matches the trimmed field; no match leaves the list
    		// unchanged.
    		String s = tf_file.getText().trim();
    		EtsyListingFile temp = null;    		
			for(EtsyListingFile elf : new_files)
       		{
    			if(elf.filename.equals(s))
    			{
    				temp = elf;
    			}    				
    		}    			
			if(temp!=null)
			{
				new_files.remove(temp);
			}
		}
		else if(i==5 && new_files.size() > 0)
			new_files.remove(0);
		else if(i==6 && new_files.size() > 0)		
			new_files.remove(new_files.size()-1);
    	
		//if physical is selected, delete all the files
		if(rb_physical.isSelected())
			new_files.clear();
		
    	// A physical selection clears the list above, and getEditedListing reads an empty list as
    	// making the listing physical.
    	return new_files;
    }   
    
    /**
     * Computes the changes for one listing into to_add and to_delete. diff is ETSY_PHOTO_LIMIT
     * minus the new and existing photos combined; a negative value is the overflow count. Actions
     * 4 and 6 also shrink old.images itself.
     */
    public void getNewImages(EtsyListing old)
    {
    	to_delete.clear();
    	to_add.clear();
    	Vector<EtsyImage> temp = new Vector<EtsyImage>();
    	temp.addAll(getEtsyImages());
    	int i = cb_photo_action.getSelectionModel().getSelectedIndex();
    	int diff = EtsyConnect.ETSY_PHOTO_LIMIT - (temp.size() + old.images.size());
    	if((i==1) && (temp.size() > 0)) //add to front as long as listing has at most 20 images
		{ 		
			// Example for a limit of 20: 18 old and 4 new give diff -2, so only the first 2 new
			// photos are queued.
			if(diff < 0)    		
				to_add.addAll(0,temp.subList(0,temp.size() - Math.abs(diff)));    		
    		else
    			to_add.addAll(temp);
		}
    	else if((i==2) && (temp.size() > 0)) //add all images to front deleting old images if necessary
    	{
    		if(diff < 0)
    		{		
    			// Deletes |diff| photos from the back, capped by the number of old photos.
    			// Example: 18 old plus 4 new deletes old photos 17 and 16.
    			for(int j=1; (j <= Math.abs(diff)) && (j <= old.images.size()); j++)        			
    				to_delete.add(old.images.get(old.images.size() - j));    		
    		}    			
    		to_add.addAll(temp);
    	}
    	else if((i==3) && (temp.size() > 0))
    	{
    		// diff is reused as the number of new photos that fit. Ranks continue after the
    		// existing photos. Example: 18 old and 4 new give a count of 2 with ranks 19 and 20.
    		if(diff < 0)
    			diff = temp.size()-Math.abs(diff);
    		else
    			diff = temp.size();
    		for(int j=0; j < diff ; j++)
    		{
    			EtsyImage ei = temp.elementAt(j);
    			ei.rank = old.images.size() + (j + 1);
    			to_add.add(ei);
    		}        		
    	}	
		else if((i==4) && (temp.size() > 0)) //add all images to the back deleting old images if necessary
		{    		
			if(diff < 0)
			{		
				// Old photos are removed both into to_delete and from old.images, so the ranks
				// below start after the survivors. Example: 18 old plus 4 new removes 2, leaving
				// 16, and the new photos get ranks 17–20.
				for(int j=0; (j < Math.abs(diff)) && (old.images.size() > 0); j++)
            	{
					to_delete.add(old.images.lastElement());
					old.images.remove(old.images.size()-1);
	    		}    		
			}
			for(int j=0;j<temp.size(); j++)
    		{
    			EtsyImage ei = temp.elementAt(j);
    			ei.rank = old.images.size() + (j + 1);
    			to_add.add(ei);
    		}    			
		}
		else if((i==5) && (temp.size() > 0)) //replace images at the front
		{				
			// Deletes as many leading photos as there are new ones, capped by the old count; the
			// new photos are queued without setting a rank here.
			for(int j=0;(j < temp.size()) && (j < old.images.size());j++)
				to_delete.add(old.images.get(j));			
			to_add.addAll(temp);
		}
		else if((i==6) && (temp.size() > 0)) //replace images at the back
		{		
			// Removes one photo from the back of old.images for each new photo, then ranks the new
			// ones after what remains.
			for(int j=0; (j < temp.size()) && (old.images.size() > 0);j++)
			{
				to_delete.add(old.images.lastElement());
				old.images.remove(old.images.size()-1);
	    	}
			for(int j=0;j<temp.size(); j++)
    		{
    			EtsyImage ei = temp.elementAt(j);
    			ei.rank = old.images.size() + (j + 1);
    			to_add.add(ei);
    		}
		} 
		else if((i==7) && (old.images.size() > 0)) //delete first photo
		{
			// Actions 7 and 8 delete a single photo and add none; an imageless listing is left
			// alone.
			to_delete.add(old.images.get(0));
		}
		else if((i==8) && (old.images.size() > 0)) //delete last photo
		{	
			to_delete.add(old.images.lastElement());
		}
    }
    
    /**
     * Applies the same photo actions straight to the given listing's image list for the preview,
     * without touching to_add or to_delete.
     */
    public void getNewImagesForPreview(EtsyListing old)
    {    	
    	Vector<EtsyImage> temp = new Vector<EtsyImage>();
    	temp.addAll(getEtsyImages());
    	int i = cb_photo_action.getSelectionModel().getSelectedIndex();
    	int diff = EtsyConnect.ETSY_PHOTO_LIMIT - (temp.size() + old.images.size());
    	if((i==1) && (temp.size() > 0)) //add to front as long as listing has at most 20 images
		{ 		
			// The same truncation as in getNewImages, but the photos are inserted at the front of
			// the list.
			if(diff < 0)    		
				old.images.addAll(0,temp.subList(0,temp.size() - Math.abs(diff)));    		
    		else
    			old.images.addAll(0, temp);
		}
    	else if((i==2) && (temp.size() > 0)) //add all images to front deleting old images if necessary
    	{
    		if(diff < 0)
    		{		
    			// Trims the overflow from the back, then puts every new photo in front.
    			for(int j=0; j < Math.abs(diff) && (old.images.size() > 0); j++)     			
    				old.images.remove(old.images.size()-1);    		
    		}
    		old.images.addAll(0, temp);
    	}
    	else if((i==3) && (temp.size() > 0))
    	{  
    		// Appends new photos one by one until the list reaches ETSY_PHOTO_LIMIT or the new
    		// photos run out.
    		for(int j=0; old.images.size() < EtsyConnect.ETSY_PHOTO_LIMIT && j < temp.size(); j++)
    		{
    			old.images.add(temp.elementAt(j));
    		}        		
    	}	
		else if((i==4) && (temp.size() > 0)) //add all images to the back deleting old images if necessary
		{    		
			if(diff < 0)
			{		
				for(int j=0; j < Math.abs(diff) && (old.images.size() > 0); j++)
					old.images.remove(old.images.size()-1);
	    	}
			old.images.addAll(temp);
		}
		else if((i==5) && (temp.size() > 0)) //replace images at the front
		{				
			// Removes one leading photo per new photo, then inserts the new photos at the front.
			for(int j=0; j < temp.size() && (old.images.size() > 0); j++)
				old.images.remove(0);
			old.images.addAll(0, temp);
		}
		else if((i==6) && (temp.size() > 0)) //replace images at the back
		{		
			for(int j=0; (j < temp.size()) && (old.images.size() > 0);j++)
				old.images.remove(old.images.size()-1);			
			old.images.addAll(temp);
		}
		else if((i==7) && (old.images.size() > 0)) //delete first photo
		{
			old.images.remove(0);
		}
		else if((i==8) && (old.images.size() > 0)) //delete last photo
		{	
			old.images.remove(old.images.size()-1);
		}		
    }
    
	/**
	 * Fills videos_to_add and videos_to_delete for one listing; only the first picked video is
	 * ever used, and a listing is treated as holding at most one video.
	 */
	public void getNewVideos(EtsyListing old)
    {
    	videos_to_delete.clear();
    	videos_to_add.clear();
    	int i = cb_video_action.getSelectionModel().getSelectedIndex();
		// Add-only mode does nothing when the listing already has a video.
		if((i==1) && (old.videos.size() == 0) && (videos.size()>0)) 
		{
			videos_to_add.add(videos.get(0).video);
		}
		else if((i==2) && (videos.size()>0))
		{
			// Replace mode queues the old video for deletion only when the listing has exactly one
			// video.
			if(old.videos.size()==1)
				videos_to_delete.add(old.videos.get(0));
			videos_to_add.add(videos.get(0).video);
		}
		else if((i==3) && (old.videos.size()==1)) 
		{
			// Delete mode needs exactly one existing video.
			videos_to_delete.add(old.videos.get(0));
		}
    }
      
   /**
    * Applies the title action with the same modes as getNewSKU, driven by cb_title and
    * cb_add_title_options.
    */
   public String getNewTitle(EtsyListing el)
   {
	   String s = el.title;
	   int i = cb_title.getSelectionModel().getSelectedIndex();
	   if(i==1)
	   {
		   int j = cb_add_title_options.getSelectionModel().getSelectedIndex();
		   if(j==1)
		   		s = tf_title1.getText() + s;
		   else if(j==2)
			   	s = s + tf_title1.getText();
		   else if(j==3)
		   	{
			   	// Example: for the title "Blue Mug" with tf_title1 "Mug" and tf_title2 "Ceramic ",
			   	// option 3 gives "Blue Ceramic Mug".
			   	int pos = s.indexOf(tf_title1.getText());
		 		if(pos!=-1)
		 		{
					String before =  s.substring(0,pos);
			    	String after =  s.substring(pos,s.length());
			    	s = before + tf_title2.getText() + after;
		 		}
		   	}
		   else if(j==4)
		   	{
			   	int pos = s.indexOf(tf_title1.getText());
			   	if(pos!=-1)
			   	{
			   		String before =  s.substring(0,pos+tf_title1.getText().length());
			   		String after =  s.substring(pos+tf_title1.getText().length(),s.length());
			   		s = before + tf_title2.getText() + after;
			   	}
		   	}
	   }
	   else if(i==2)
		   s = s.replace(tf_title1.getText(), "");
	   else if(i==3 && !tf_title1.getText().trim().equals(""))
		   s = tf_title1.getText();
	   else if(i==4)
		   s = s.replace(tf_title1.getText(),tf_title2.getText());
	   // Reset (3) is skipped when the field is blank, so a blank field cannot empty titles. The
	   // result is trimmed, which removes whitespace left at either end by an add or delete.
	   return s.trim();
   }
   
   /**
    * Same modes and rules as getNewTitle, applied to the description with the two text areas.
    */
   public String getNewDescription(EtsyListing el)
   {
	   String s = el.description;
	   int i = cb_description.getSelectionModel().getSelectedIndex();
	   if(i==1)
	   {
		   int j = cb_description_options.getSelectionModel().getSelectedIndex();
		   if(j==1)
		   		s = ta_description1.getText() + s;
		   else if(j==2)
			   	s = s + ta_description1.getText();
		   else if(j==3)
		   	{
			   	int pos = s.indexOf(ta_description1.getText());
		 		if(pos!=-1)
		 		{
					String before =  s.substring(0,pos);
			    	String after =  s.substring(pos,s.length());
			    	s = before + ta_description2.getText() + after;
		 		}
		   	}
		   else if(j==4)
		   	{
			   	int pos = s.indexOf(ta_description1.getText());
			   	if(pos!=-1)
			   	{
			   		String before =  s.substring(0,pos+ta_description1.getText().length());
			   		String after =  s.substring(pos+ta_description1.getText().length(),s.length());
			   		s = before + ta_description2.getText() + after;
			   	}
		   	}
	   }
	   else if(i==2)
		   	s = s.replace(ta_description1.getText(), "");
	   else if(i==3 && !ta_description1.getText().trim().equals(""))
		   s = ta_description1.getText();
	   else if(i==4)
		   s = s.replace(ta_description1.getText(),ta_description2.getText());
	   return s.trim();
   }   
   
   /**
    * Null means "keep the listing's value", for the blank entry or for no selection.
    */
   public EtsyWhat getNewWhat()
   {
	   if(cb_what.getSelectionModel().getSelectedIndex()>0)
		   return (EtsyWhat)cb_what.getSelectionModel().getSelectedItem();
	   return null;
   }
   
   public EtsyWho getNewWho()
   {
	   if(cb_who.getSelectionModel().getSelectedIndex()>0)
		   return (EtsyWho)cb_who.getSelectionModel().getSelectedItem();
	   return null;
   }
   
   public EtsyWhen getNewWhen()
   {
	   if(cb_when.getSelectionModel().getSelectedIndex()>0)
		   return (EtsyWhen)cb_when.getSelectionModel().getSelectedItem();
	   return null;
   }
   
   /**
    * Starts from a copy of the listing's tags; the tags to apply are the ids of the HBox chips in
    * flowpane_tags, in pane order.
    */
   public Vector<String> getNewTags(EtsyListing el)
   {
	    Vector<String> v = new Vector<String>();
	    v.addAll(el.tags);
	    if(cb_tags_action.getSelectionModel().getSelectedIndex()==1) // add selected tags until the listing has 13
	    {
	    	// Appends chips in pane order while the list is below ETSY_TAGS_LIMIT.
	    	for(int i=0; i<flowpane_tags.getChildren().size() && v.size() < EtsyConnect.ETSY_TAGS_LIMIT; i++)
	        {
	      		HBox h = (HBox)flowpane_tags.getChildren().get(i);
	      		v.add(h.getId());
	      	}    	
	    }
	    else if(cb_tags_action.getSelectionModel().getSelectedIndex()==2) // add the whole list, dropping last tags if necessary
	    {
	    	// Chips already on the listing are removed first, then the overflow is trimmed from
	    	// the end, then all chips are appended. Example for a limit of 13: 12 tags, one of
	    	// them in a 3-chip list, drop to 11; diff is 13 - 14 = -1, so one tag goes, leaving
	    	// 10, and the 3 chips bring it to 13.
	    	for(int i=0; i<flowpane_tags.getChildren().size(); i++)
	        {
	      		HBox h = (HBox)flowpane_tags.getChildren().get(i);
	      		v.remove(h.getId());
	      	}
	    	int diff = EtsyConnect.ETSY_TAGS_LIMIT - (flowpane_tags.getChildren().size() + v.size());
	    	if(diff < 0)
	    	{
	    		for(int i=0; i<Math.abs(diff); i++)
	    			v.remove(v.size()-1);    		
	    		
	    	}
	    	for(int i=0; i<flowpane_tags.getChildren().size() && v.size() < EtsyConnect.ETSY_TAGS_LIMIT; i++)
	        {
	      		HBox h = (HBox)flowpane_tags.getChildren().get(i);
	      		v.add(h.getId());
	      	}   
	    }
	    else if(cb_tags_action.getSelectionModel().getSelectedIndex()==3) // delete selected tags
	    {
	    	// Vector.remove(Object) drops only the first equal tag for each chip.
	    	for(int i=0; i<flowpane_tags.getChildren().size(); i++)
	        {
	      		HBox h = (HBox)flowpane_tags.getChildren().get(i);
	      		v.remove(h.getId());
	      	}
	    }
	    else if(cb_tags_action.getSelectionModel().getSelectedIndex()==4) // replace old tags with these tags
	    {
	    	v.clear();
	    	for(int i=0; i<flowpane_tags.getChildren().size(); i++)
	    	{
	      		HBox h = (HBox)flowpane_tags.getChildren().get(i);
	      		v.add(h.getId());
	      	}
	    }
	    // The rename runs after any action: the first tag exactly equal to the "replace this" text
	    // becomes the "with" text.
	    if(!tf_tag_replace_this.getText().trim().equals("") && !tf_tag_replace_with.getText().equals(""))
		{
			int i = v.indexOf(tf_tag_replace_this.getText());
			if(i>=0)
			{
				v.set(i, tf_tag_replace_with.getText());
			}
		}
	    return v;
   }
   
   
   /**
    * Same actions and rename rule as getNewTags, applied to materials with ETSY_MATERIALS_LIMIT.
    */
   public Vector<String> getNewMaterials(EtsyListing el)
   {
	    Vector<String> v = new Vector<String>();
	    v.addAll(el.materials);
	    if(cb_materials_action.getSelectionModel().getSelectedIndex()==1) // add selected materials until the listing has 13
	    {
	    	for(int i=0; i<flowpane_materials.getChildren().size() && v.size() < EtsyConnect.ETSY_MATERIALS_LIMIT; i++)
	        {
	      		HBox h = (HBox)flowpane_materials.getChildren().get(i);
	      		v.add(h.getId());
	      	}    	
	    }
	    else if(cb_materials_action.getSelectionModel().getSelectedIndex()==2) // add the whole list, dropping last materials if necessary
	    {
	    	for(int i=0; i<flowpane_materials.getChildren().size(); i++)
	        {
	      		HBox h = (HBox)flowpane_materials.getChildren().get(i);
	      		v.remove(h.getId());
	      	}
	    	int diff = EtsyConnect.ETSY_MATERIALS_LIMIT - (flowpane_materials.getChildren().size() + v.size());
	    	if(diff < 0)
	    	{
	    		for(int i=0; i<Math.abs(diff); i++)
	    			v.remove(v.size()-1);    		
	    		
	    	}
	    	for(int i=0; i<flowpane_materials.getChildren().size() && v.size() < EtsyConnect.ETSY_MATERIALS_LIMIT; i++)
	        {
	      		HBox h = (HBox)flowpane_materials.getChildren().get(i);
	      		v.add(h.getId());
	      	}   
	    }
	    else if(cb_materials_action.getSelectionModel().getSelectedIndex()==3) // delete selected materials
	    {
	    	for(int i=0; i<flowpane_materials.getChildren().size(); i++)
	        {
	      		HBox h = (HBox)flowpane_materials.getChildren().get(i);
	      		v.remove(h.getId());
	      	}
	    }
	    else if(cb_materials_action.getSelectionModel().getSelectedIndex()==4) // replace old materials with these materials
	    {
	    	v.clear();
	    	for(int i=0; i<flowpane_materials.getChildren().size(); i++)
	    	{
	      		HBox h = (HBox)flowpane_materials.getChildren().get(i);
	      		v.add(h.getId());
	      	}
	    }
	    if(!tf_material_replace_this.getText().trim().equals("") && !tf_material_replace_with.getText().equals(""))
		{
			int i = v.indexOf(tf_material_replace_this.getText());
			if(i>=0)
			{
				v.set(i, tf_material_replace_with.getText());
			}
		}
	    return v;
   }
   
   /**
    * Both radios can be unselected, and getEditedListing then keeps the listing's auto-renew
    * setting.
    */
   public boolean isAutomatic()
   {
	   return rb_automatic.isSelected();
   }
   
   public boolean isManual()
   {
	   return rb_manual.isSelected();
   }
   
   /**
    * Null means "keep"; the "remove section" entry is returned as a section with id -1.
    */
   public EtsySection getNewSection()
   {
	   if(cb_sections.getSelectionModel().getSelectedIndex()>0)
		   return (EtsySection)cb_sections.getSelectionModel().getSelectedItem();
	   return null;
   }
   
   /**
    * The deepest chosen level wins. The last combo is usually a freshly appended, untouched child
    * level, so when it has no selection the one before it is used. Example: after picking two
    * levels, the appended empty third combo is skipped and the second level's id is returned. A
    * result of -1 means no change.
    */
   public long getNewCategory()
   {
	   int temp = flowpane_categories.getChildren().size();
	   if(temp>0)
	   {
		   @SuppressWarnings({ "unchecked" })
		   ComboBox<EtsyTaxonomy> last = (ComboBox<EtsyTaxonomy>)flowpane_categories.getChildren().get(temp-1);
		   if(last.getSelectionModel().getSelectedIndex() >= 0)
		   {
			   EtsyTaxonomy et = last.getSelectionModel().getSelectedItem();
			   return et.id; 
		   }
		   else
		   {	
			   if(temp-2>=0)
			   {
				   @SuppressWarnings({ "unchecked" })
				   ComboBox<EtsyTaxonomy> one_before_last = (ComboBox<EtsyTaxonomy>)flowpane_categories.getChildren().get(temp-2);
				   if(one_before_last.getSelectionModel().getSelectedIndex() >= 0)
				   {
					   EtsyTaxonomy et = one_before_last.getSelectionModel().getSelectedItem();
					   return et.id;
				   }
			   } 	   
		   }
	   }
	   return -1;
   }
   
	/**
	 * Collects attribute values from the attribute controllers. A null result signals that a
	 * required attribute is empty, after a message has been shown.
	 */
	public Vector<EtsyPropertyValue> getNewAttributes()
	{
		Vector<EtsyPropertyValue> v = new Vector<EtsyPropertyValue>();
		for(EtsyListingAttributeViewController c : attribute_controllers)
		{
			EtsyPropertyValue property_data = c.getData();	
			if(c.isRequired() && (property_data.value_ids.size()==0) && (property_data.values.size()==0))
			{
				MainFrameController.showMessage("Please specify " + property_data.property_name, primary_stage);
				return null;
			}						
			// Disabled attributes, which have become variations, and attributes without values are
			// left out.
			if(!(c.isAttributeDisabled()) && (property_data.values.size() > 0))
				v.add(property_data);
		}
		return v;
	}
   
    @FXML private void onTitleActionClicked()
    {
	   int i = cb_title.getSelectionModel().getSelectedIndex();
	   // Add-to keeps the first field disabled until a position is chosen in
	   // onTitleAddOptionsActionClicked.
	   if(i==1) //Add to
	   {
		   cb_add_title_options.setVisible(true);
		   cb_add_title_options.getSelectionModel().selectFirst();
		   tf_title1.setDisable(true);
		   hb_title_2.getChildren().clear();
		   hb_title_2.setVisible(false);
		   lb_title1.setText("");
	   } 
	   else if(i==2) //Delete from title
	   {
		   cb_add_title_options.setVisible(false);
		   tf_title1.setDisable(false);
		   hb_title_2.getChildren().clear();
		   hb_title_2.setVisible(false);
		   lb_title1.setText("");
	   } 
	   else if(i==3) //Reset title
	   {
		   cb_add_title_options.setVisible(false);
		   tf_title1.setDisable(false);
		   hb_title_2.getChildren().clear();
		   hb_title_2.setVisible(false);
		   lb_title1.setText("");
	   } 
	   else if(i==4) //Find and replace
	   {
		   cb_add_title_options.setVisible(false);
		   tf_title1.setDisable(false);
		   makeTitle2FieldVisible();
		   lb_title1.setText("replace this text");
	   }
	   else
	   {
		   lb_title1.setText("");
		   cb_add_title_options.setVisible(false);
		   hb_title_2.getChildren().clear();
		   hb_title_2.setVisible(false);
		   tf_title1.setDisable(true);
	   }
    }
        
    /**
     * Builds the second label and field the first time they are needed and reuses them afterwards.
     * The row is emptied first so the same node is never added twice to one parent, which JavaFX
     * rejects.
     */
    private void makeTitle2FieldVisible()
    {
    	hb_title_2.getChildren().clear();
    	if(lb_title2==null)
    	{
    		lb_title2 = new Label("");
	    	lb_title2.getStyleClass().add("note");
	    	lb_title2.setAlignment(Pos.CENTER_RIGHT);	    	
	    	lb_title2.setPrefWidth(158);
	    	lb_title2.setMinWidth(158);
	    	lb_title2.setMaxWidth(158);
    	}
    	lb_title2.setText("with this text");
    	if(tf_title2 == null)
    	{
    		tf_title2 = new TextField("");    	      		
    		HBox.setHgrow(tf_title2, Priority.ALWAYS);
    	}
    	else
    		tf_title2.setText("");
    	hb_title_2.getChildren().add(lb_title2);
    	hb_title_2.getChildren().add(tf_title2); 
    	hb_title_2.setVisible(true);
    }
    
    @FXML private void onTitleAddOptionsActionClicked(ActionEvent event)
    {
    	int i = cb_add_title_options.getSelectionModel().getSelectedIndex();
    	if(i>0)
    		tf_title1.setDisable(false);
    	else
    		tf_title1.setDisable(true);
    	// For positions 3 and 4, tf_title1 holds the anchor text and tf_title2 the text to insert,
    	// which is how getNewTitle reads them.
    	if(i==3) //before this text
    	{
    		makeTitle2FieldVisible();
    		lb_title1.setText("before this text");
    		lb_title2.setText("add this");
    	}
    	else if(i==4) //after this text
    	{
    		makeTitle2FieldVisible();
    		lb_title1.setText("after this text");
    		lb_title2.setText("add this");
    	}
    	else
    	{
    		lb_title1.setText("");
    		hb_title_2.getChildren().clear();
    		hb_title_2.setVisible(false);
    	}
    }
    
    /**
     * The description counterpart of makeTitle2FieldVisible, with a text area as the second input.
     */
    private void makeDescription2AreaVisible()
    {
    	hb_description_2.getChildren().clear();
    	if(lb_description2==null)
    	{
    		lb_description2 = new Label();
        	lb_description2.getStyleClass().add("note");
        	lb_description2.setAlignment(Pos.CENTER_RIGHT);	    	
        	lb_description2.setPrefWidth(158);
        	lb_description2.setMinWidth(158);
        	lb_description2.setMaxWidth(158);
    	}
    	lb_description2.setText("with this text");
    	if(ta_description2 == null)
    	{
    		ta_description2 = new TextArea("");    	      		
    		HBox.setHgrow(ta_description2, Priority.ALWAYS);
    	}
    	else
    		ta_description2.setText("");
    	hb_description_2.getChildren().add(lb_description2);
    	hb_description_2.getChildren().add(ta_description2); 
    	hb_description_2.setVisible(true);
    }
    
    /**
     * Same visibility rules as onTitleActionClicked, applied to the description controls.
     */
    @FXML private void onDescriptionActionClicked(ActionEvent event)
    {
    	int i = cb_description.getSelectionModel().getSelectedIndex();
    	if(i==1) //Add to
    	{
    		cb_description_options.setVisible(true);
    		cb_description_options.getSelectionModel().selectFirst();
    		ta_description1.setDisable(true);
    		hb_description_2.getChildren().clear();
    		hb_description_2.setVisible(false);
    		lb_description1.setText("");
    	} 
    	else if(i==2) //Delete from description
    	{
    		cb_description_options.setVisible(false);
    		ta_description1.setDisable(false);
    		hb_description_2.getChildren().clear();
    		hb_description_2.setVisible(false);
    		lb_description1.setText("");
    	} 
    	else if(i==3) //Reset description
    	{
    		cb_description_options.setVisible(false);
    		ta_description1.setDisable(false);
    		hb_description_2.getChildren().clear();
    		hb_description_2.setVisible(false);
    		lb_description1.setText("");
    	} 
    	else if(i==4) //Find and replace
    	{
    		cb_description_options.setVisible(false);
    		ta_description1.setDisable(false);
    		makeDescription2AreaVisible();
 		   	lb_description1.setText("replace this text");
    	}
    	else
    	{
    		lb_description1.setText("");
    		cb_description_options.setVisible(false);
    		hb_description_2.getChildren().clear();
    		hb_description_2.setVisible(false);
    		ta_description1.setDisable(true);
    	}
    }
    
    /**
     * Same as onTitleAddOptionsActionClicked: positions 3 and 4 show the second area for the text
     * to insert.
     */
    @FXML private void onDescriptionAddOptionsActionClicked(ActionEvent event)
    {
    	int i = cb_description_options.getSelectionModel().getSelectedIndex();
    	if(i>0)
    		ta_description1.setDisable(false);
    	else
    		ta_description1.setDisable(true);
    	if(i==3) //before this text
    	{
    		makeDescription2AreaVisible();
    		lb_description1.setText("before this text");
    		lb_description2.setText("add this");
    	}
    	else if(i==4) //after this text
    	{
    		makeDescription2AreaVisible();
    		lb_description1.setText("after this text");
    		lb_description2.setText("add this");
    	}
    	else
    	{
    		lb_description1.setText("");
    		hb_description_2.getChildren().clear();
    		hb_description_2.setVisible(false);
    	}
    }    
    
    @FXML private void onSKUActionClicked(ActionEvent event)
    {
    	// Unlike the title, the SKU field is hidden rather than disabled, and add-to shows it only
    	// after a position is chosen.
    	int i = cb_sku.getSelectionModel().getSelectedIndex();
    	if(i==1) //Add to
    	{
    		cb_add_sku_options.setVisible(true);
    		cb_add_sku_options.getSelectionModel().selectFirst();
    		lb_sku1.setText("");	    		
    		tf_sku.setVisible(false);
    		hb_sku_2.getChildren().clear();
    		hb_sku_2.setVisible(false);
    	} 
    	else if(i==2) //Delete from SKU
    	{
    		cb_add_sku_options.setVisible(false);
    		lb_sku1.setText("this text");
    		tf_sku.setVisible(true);
    		hb_sku_2.getChildren().clear();
    		hb_sku_2.setVisible(false);
    	} 
    	else if(i==3) //Reset SKU
    	{
    		cb_add_sku_options.setVisible(false);
    		lb_sku1.setText("to this text");
    		tf_sku.setVisible(true);
    		hb_sku_2.getChildren().clear();
    		hb_sku_2.setVisible(false);
    	} 
    	else if(i==4) //Find and replace
    	{
    		cb_add_sku_options.setVisible(false);
    		lb_sku1.setText("replace this text");
    		tf_sku.setVisible(true);
    		makeSKU2FieldVisible();
    	}
    	else
    	{
    		lb_sku1.setText("");
    		tf_sku.setVisible(false);
    		cb_add_sku_options.setVisible(false);
    		hb_sku_2.getChildren().clear();
    		hb_sku_2.setVisible(false);
    	}
    }

    /**
     * The SKU counterpart of makeTitle2FieldVisible, building lb_sku2 and tf_sku2 the first time
     * they are needed.
     */
    private void makeSKU2FieldVisible()
    {
    	hb_sku_2.getChildren().clear();
    	if(lb_sku2 == null)
    	{
    		lb_sku2 = new Label("");
    		lb_sku2.getStyleClass().add("note");    	
    		lb_sku2.setAlignment(Pos.CENTER_RIGHT);	    	
    		lb_sku2.minWidth(60);
    		lb_sku2.prefHeight(27);
    		HBox.setHgrow(lb_sku2, Priority.ALWAYS);
    	}
    	lb_sku2.setText("with this text");
    	if(tf_sku2 == null)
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
    
    @FXML private void onSKUAddOptionsActionClicked(ActionEvent event)
    {
    	int i = cb_add_sku_options.getSelectionModel().getSelectedIndex();
    	// Prefix and suffix need only tf_sku, so the second row's children are cleared.
    	if((i==1) || (i==2)) 
    	{
    		lb_sku1.setText("this text");
    		tf_sku.setVisible(true);	    		
    		hb_sku_2.getChildren().clear();
    	}
    	else if(i==3) //before this text
    	{
    		makeSKU2FieldVisible();
    		lb_sku1.setText("before this text");
    		tf_sku.setVisible(true);
    		lb_sku2.setText("add this text");
    	}
    	else if(i==4) //after this text
    	{
    		makeSKU2FieldVisible();
    		lb_sku1.setText("after this text");
    		tf_sku.setVisible(true);
    		lb_sku2.setText("add this text");
    	}
    	else
    	{
    		lb_sku1.setText("");
    		tf_sku.setVisible(false);
    		hb_sku_2.getChildren().clear();
    	}
    }
    
    @FXML public void onSetVariationsClicked() 
    {
    	// The three variation modes act as exclusive radios set by hand. The set-mode category
    	// chooser is seeded only when its pane is empty, so earlier picks survive toggling the
    	// mode off and on.
    	if(rb_set_variations.isSelected())
    	{
    		if(flowpane_categories_set_inventory.getChildren().size()==0)
    		{
    			@SuppressWarnings({ "rawtypes", "unchecked" })
    			ComboBox<EtsyTaxonomy> cb = addCategoryComboboxInSetInventory(Main.etsy_connect.taxonomy);
    	        if(cb!=null)
    	        	flowpane_categories_set_inventory.getChildren().add(cb);
    		}
    		vb_set_variations.setDisable(false);
    		vb_edit_variations.setDisable(true);
        	vb_add_variations.setDisable(true);
        	rb_edit_variations.setSelected(false);
        	rb_add_variations.setSelected(false);
    	}    		
    	else    		
    		vb_set_variations.setDisable(true);
    }
    
	@FXML public void onEditVariationsClicked() 
	{
		if(rb_edit_variations.isSelected())
    	{
			vb_set_variations.setDisable(true);
    		vb_edit_variations.setDisable(false);
        	vb_add_variations.setDisable(true);
        	rb_set_variations.setSelected(false);
        	rb_add_variations.setSelected(false);
    	}    		
    	else    		
    		vb_edit_variations.setDisable(true);
	}
	
	@FXML public void onAddVariationsClicked()
	{
		if(rb_add_variations.isSelected())
    	{
			vb_set_variations.setDisable(true);
    		vb_edit_variations.setDisable(true);
        	vb_add_variations.setDisable(false);
        	rb_set_variations.setSelected(false);
        	rb_edit_variations.setSelected(false);
    	}    		
    	else    		
    		vb_add_variations.setDisable(true);
	}
	
	
	public boolean actionTakenRelatedToImages()
	{
		int i = cb_photo_action.getSelectionModel().getSelectedIndex();
		if(i>=1)
		{
			// Delete first and delete last count as actions on their own; the add and replace
			// actions count only when photos were picked.
			if((i==7) || (i==8))
				return true;
			else if(photos.size() > 0)
				return true;
		}		
		return false;		
	}
	
	public boolean actionTakenRelatedToVideos()
	{
		int i = cb_video_action.getSelectionModel().getSelectedIndex();
		if(((i==1) || (i==2)) && (videos.size() > 0))
			return true;
		else if(i==3)
			return true;
		return false;	
	}
	
	public boolean actionTakenRelatedToFiles()
	{
		int i = cb_file_options.getSelectionModel().getSelectedIndex();
		// Add options need picked files, named replace and delete need a file name, and delete
		// first or last needs nothing.
		if(((i==1) || (i==2)) && (files.size() > 0))
			return true;
		else if(((i==3) || (i==4)) && (!tf_file.getText().trim().equals("")))
			return true;
		else if((i==5) || (i==6))
			return true;		
		return false;
	}

	@FXML private void onFileActionClicked()
	{
		int i = cb_file_options.getSelectionModel().getSelectedIndex();
		tf_file.setVisible(false);
    	btn_AddFile.setVisible(false);
		// Any real file option forces the listing to be digital and index 0 unticks it. Options
		// 3–6 drop earlier picks; option 3 lets one replacement file be picked afresh.
		if(i>=1)
		{
			rb_digital.setSelected(true);
			if(i==3)
       		{
				tf_file.setVisible(true);
    			btn_AddFile.setVisible(true);
    			files_panel.getChildren().clear();
        		files.removeAllElements();
       		}
			else if(i==4)
			{
				tf_file.setVisible(true);
				files_panel.getChildren().clear();
        		files.removeAllElements();
			}
			else if((i==5)||(i==6))
        	{
        		files_panel.getChildren().clear();
        		files.removeAllElements();
        	}
			else
				btn_AddFile.setVisible(true);
		}
    	else
    	{
    		files_panel.getChildren().clear();  
			files.removeAllElements();
			rb_digital.setSelected(false);
    	}		
		// Runs the digital handler so the dependent panels match the digital state just set.
		onDigitalRbClicked();
	}
	
	@Override
	protected void addFile(EtsyListingFile f)
	{
		// A file equal to one already picked is ignored. The remove handler drops the chip from
		// both the files list and the panel, so the two stay in step.
		if(!files.contains(f))
		{	        	
			DigitalFile df = new DigitalFile(files_panel.getChildren().size()-1, f);
			df.removeDragDropLabel();
			EventHandler eventHandler = new EventHandler() {
				@Override
				public void handle(Event t) 
				{
					if (t instanceof RemoveOptionClickedEvent)
					{
						DigitalFile b = (DigitalFile)t.getSource();
						files.remove(b.getEtsyListingFile());
						files_panel.getChildren().remove(b);	
					}
				}
			}; 		        	
			df.addEventFilter(Event.ANY, eventHandler);		        	
			files.add(f);		
			files_panel.getChildren().add(files_panel.getChildren().size(),df);
			files_panel.setVisible(true);
		}
	}
	
	@Override
	@FXML protected void onAddFileClicked(ActionEvent event)
	{		
		// The dialog opens only while fewer than ETSY_FILE_LIMIT files are picked.
		if(files.size() < EtsyConnect.ETSY_FILE_LIMIT)
		{		
	    	FileChooser fileChooser = new FileChooser();	    	
	    	List<File> selectedFiles = fileChooser.showOpenMultipleDialog(primary_stage);	    	
	    	if (selectedFiles!= null)
	    	{	    		
	        	// Each file is checked on its own, and a rejected file shows its message without
	        	// stopping the rest: the name must be 3–70 characters, the whole name must match
	        	// the pattern, and the size must not exceed 20048000 bytes.
	        	for(File selectedFile : selectedFiles)        	    	
	           	{            	        	
	            	if(selectedFile.getName().length()<3 || selectedFile.getName().length()>70) {
	            		MainFrameController.showMessage("The file name should be between 3 and 70 characters long.", 
	            				primary_stage);
	            	}        		   	           								
	               	else 
	       	        if(!(selectedFile.getName().matches("[-.A-Za-z0-9^_]+")))
	       	        {	           	        		
	                        MainFrameController.showMessage("The file name should only contain letters, numbers, hyphens, underscores, and periods.", 
	                        		primary_stage);
	       	        }
	       	        else if(selectedFile.length() > 20048000)
	       	        {
	       	        		MainFrameController.showMessage("The file size should be less than 20 MBs.",	                        		 
	                        		primary_stage);
	       	        }      	        
	       	        else
	       	        {
	        	    	addFile(new EtsyListingFile(selectedFile));
	         	    }
	           	}
	        }
		}
	}
	
	/**
	 * Adds one "edit variations" row; its controller receives this controller and is stored at the
	 * same index as its node.
	 */
	@FXML private void onAddVariationEditViewClicked(ActionEvent event)
	{
		try 
		{
			FXMLLoader fxmlLoader = new FXMLLoader(EtsyBatchEditProcessViewController.class.getResource("EtsyOfferingBatchEditView.fxml"));
	        VBox vb = fxmlLoader.load();	        
	        EtsyOfferingBatchEditViewController controller = fxmlLoader.getController();
	        controller.setData(etsy_shop, this);
	        variation_edit_controllers.add(controller);
	        variations_edit_panel.getChildren().add(vb);
		} 
		catch (Exception ex) 
		{
	        System.out.println("Exception in EtsyBatchEditViewController:onAddVariationEditViewClicked: " + ex);
	    }
	}
	
	/**
	 * Add-variation rows are kept only as children of variations_add_panel; getEditedListing reads
	 * them by casting each child.
	 */
	@FXML private void onAddVariationAddViewClicked(ActionEvent event)
	{
		try 
		{			
	        EtsyOfferingBatchAddView eobav = new EtsyOfferingBatchAddView(etsy_shop);
	        EventHandler eventHandler = new EventHandler() { 
                @Override
                public void handle(Event t) 
                {
                	if (t instanceof RemoveOptionClickedEvent)
                	{
                		EtsyOfferingBatchAddView b = (EtsyOfferingBatchAddView)t.getSource();
                		variations_add_panel.getChildren().remove(b);
                	}
                }
            }; 
        	
            eobav.addEventFilter(Event.ANY, eventHandler);
	        variations_add_panel.getChildren().add(eobav);
		} 
		catch (Exception ex) 
		{
	        System.out.println("Exception in EtsyBatchEditViewController:onAddVariationEditViewClicked: " + ex);
	    }
	}
	
	/**
	 * Removes the row at the controller's index from both the controller list and the panel; an
	 * unknown controller changes nothing.
	 */
	public void removeVariationController(EtsyOfferingBatchEditViewController c)
	{
		int i = variation_edit_controllers.indexOf(c);
		if(i>=0)
		{
			variation_edit_controllers.remove(i);
			variations_edit_panel.getChildren().remove(i);
		}		
	}	
	
	/**
	 * In edit-variations mode, finds the first edit row whose filter matches this product. The
	 * match ignores case on property name and first value. A row with one variation needs any one
	 * matching property value; a row with both needs two matches. Null means no row applied.
	 */
	public EtsyProduct getNewProduct(EtsyProduct old)
	{
		EtsyProduct ep = null;
		if(rb_edit_variations.isSelected() && variation_edit_controllers.size() > 0 )
		{
			for(EtsyOfferingBatchEditViewController eobevc : variation_edit_controllers)
			{
				boolean apply = false;
				if(!eobevc.getFirstVariation().equals("") && !eobevc.getFirstVariationOption().equals("") && 
						(eobevc.getSecondVariation().equals("") || eobevc.getSecondVariationOption().equals("")))
				{
					for(EtsyPropertyValue epv : old.property_values)
					{
						if(epv.property_name.toLowerCase().equals(eobevc.getFirstVariation().toLowerCase()) &&
								epv.values.get(0).toLowerCase().equals(eobevc.getFirstVariationOption().toLowerCase()))
						{
							apply = true;
							break;
						}
					}
				}
				else if(!eobevc.getFirstVariation().equals("") && !eobevc.getFirstVariationOption().equals("") &&
						!eobevc.getSecondVariation().equals("") && !eobevc.getSecondVariationOption().equals(""))
				{
					// Example: a row Color=Red, Size=M matches a product whose values are "red"
					// and "m", since both raise the counter.
					int counter = 0;
					for(EtsyPropertyValue epv : old.property_values)
					{
						if((epv.property_name.toLowerCase().equals(eobevc.getFirstVariation().toLowerCase()) &&
								epv.values.get(0).toLowerCase().equals(eobevc.getFirstVariationOption().toLowerCase())) ||	
								(epv.property_name.toLowerCase().equals(eobevc.getSecondVariation().toLowerCase()) &&
										epv.values.get(0).toLowerCase().equals(eobevc.getSecondVariationOption().toLowerCase())))
						{
							counter++;
							if(counter == 2)
								break;
						}
					}
					if(counter == 2)
						apply = true;
				}
				if(apply) 
				{
					// The new product takes price, quantity, enabled flag and processing profile
					// from the row, starting from the old product's first offering. The same
					// property value objects are shared with the old product.
					ep = new EtsyProduct();
					EtsyOffering eo = new EtsyOffering();
					eo.price = eobevc.getNewPrice(old.offerings.get(0).price);
					eo.quantity = eobevc.getNewQuantity(old.offerings.get(0).quantity);
					eo.is_enabled = eobevc.getNewEnabled();
					ep.offerings.add(eo);
					ep.sku = eobevc.getNewSKU(old.sku);
					ep.property_values.addAll(old.property_values);
					eo.readiness_state_id = eobevc.getProcessingProfileId();
					// The first matching row wins; later rows are not consulted for this product.
					return ep;
				}
			}
		}
		return ep;
	}
	
	@FXML private void onPriceActionClicked(ActionEvent event)
	{
		// The unit resets to currency, then: set disables unit and rounding, increase and reduce
		// enable both, revert forces percent with rounding allowed.
		cb_price_absolute_percent.getSelectionModel().select(0);		
	   	if(cb_price.getSelectionModel().getSelectedIndex()>=1)
			tf_price.setDisable(false);
		else
			tf_price.setDisable(true);
		if(cb_price.getSelectionModel().getSelectedIndex()==1)
		{
			cb_price_absolute_percent.getSelectionModel().selectFirst();
			cb_price_absolute_percent.setDisable(true); //set
			checkbox_round.setDisable(true);
			checkbox_round.setSelected(false);			
		} 
		else if((cb_price.getSelectionModel().getSelectedIndex()==2) || (cb_price.getSelectionModel().getSelectedIndex()==3)) //increase and decrease
		{
			cb_price_absolute_percent.setDisable(false); 
			checkbox_round.setDisable(false);
		}
		else if(cb_price.getSelectionModel().getSelectedIndex()==4) // going back the previous decrease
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
	
	@FXML private void onQuantityActionClicked(ActionEvent event)
	{
	   	if(cb_quantity.getSelectionModel().getSelectedIndex()>=1)
	   		tf_quantity.setDisable(false);
	   	else
	   		tf_quantity.setDisable(true);	    	
	}

	/**
	 * Example: 20 with +10 percent gives 22; 20 with -25 percent gives 15; revert 25 on 15 gives
	 * 15 × 100 / 75 = 20, undoing that decrease.
	 */
	public float getNewPrice(float old)
	{
		float price = old;
		try {
			int i = cb_price.getSelectionModel().getSelectedIndex();
			if(i==1)
			{
				price = Float.parseFloat(tf_price.getText().trim());
			}
			else if(i==2)
			{
				int j = cb_price_absolute_percent.getSelectionModel().getSelectedIndex();
				if(j==0)
					price += Float.parseFloat(tf_price.getText().trim());
				else
					price += (price * Float.parseFloat(tf_price.getText().trim()))/100;
			}
			else if(i==3)
			{
				int j = cb_price_absolute_percent.getSelectionModel().getSelectedIndex();
				if(j==0)
					price -= Float.parseFloat(tf_price.getText().trim());
				else
					price -= (price * Float.parseFloat(tf_price.getText().trim()))/100;
			}
			else if(i==4)
				price = (price*100)/(100-Float.parseFloat(tf_price.getText().trim()));
			// Math.round of a float gives an int, which widens back into the float price.
			if(checkbox_round.isSelected())
				price = Math.round(price); 
			
		} catch (Exception e) {}
		// A field that does not parse throws before any assignment, so the old price is returned
		// unrounded.
		return price;
	}	
	
	/**
	 * Set, add or subtract the field's integer; text that does not parse returns the old quantity.
	 */
	public int getNewQuantity(int old)
	{
		int q = old;
		int i = cb_quantity.getSelectionModel().getSelectedIndex();
		try {
			if(i==1)
				q = Integer.parseInt(tf_quantity.getText().trim());
			else if(i==2)
				q += Integer.parseInt(tf_quantity.getText().trim());
			else if(i==3)
				q -= Integer.parseInt(tf_quantity.getText().trim());
		} catch (Exception e) {}
		return q;
	}
	
	public boolean actionTakenRelatedToShipping()
	{
		// Set counts only once a profile is picked; replace and edit count as soon as their radio
		// is on.
		if(rb_set_shipping.isSelected() && (cb_shipping_templates.getSelectionModel().getSelectedItem() != null))  		
    		return true;
		else if(rb_replace_shipping.isSelected())
			return true;
		else if(rb_edit_shipping.isSelected())
			return true;
    	return false;    		
	}
	
	/**
	 * Returns true when no shipping radio is on; the replace and edit paths are checked only once
	 * their controllers exist.
	 */
	public boolean isShippingInfoCorrect()
	{
		if(rb_set_shipping.isSelected() && (cb_shipping_templates.getSelectionModel().getSelectedItem()!=null))
		{
			return true;
		}
		else if(rb_set_shipping.isSelected() && (cb_shipping_templates.getSelectionModel().getSelectedItem()==null))
		{
			MainFrameController.showMessage("Please select a shipping profile.", primary_stage);
			return false;
		}
		else if(rb_replace_shipping.isSelected() && (shipping_controller!=null)) 
		{
			EtsyShippingProfile temp = shipping_controller.getData();
			if(temp==null)
			{
				MainFrameController.showMessage(shipping_controller.error_message,primary_stage);
				return false;
			}
		}
		else if(rb_edit_shipping.isSelected() && (shipping_edit_controller!=null))
		{
			if(!shipping_edit_controller.isDataCorrect())
			{
				MainFrameController.showMessage(shipping_edit_controller.error_message,primary_stage);
				return false;
			}
		}
		return true;
	}
	
	public EtsyListing getEditedListing(EtsyListing old) 
	{
		// All edits go to a copy; old is only read, apart from the attribute and file data loaded
		// into it below.
		EtsyListing new_listing = EtsyListing.copyEtsyListing(old);
		new_listing.title = getNewTitle(old);
		new_listing.description = getNewDescription(old);		
		if(getNewWho()!=null)
			new_listing.who = getNewWho();		
		if(getNewWhat()!=null)
			new_listing.what = getNewWhat();		
		if(getNewWhen()!=null)
			new_listing.when = getNewWhen();
		// With neither renewal radio selected, the copy keeps the old auto-renew value.
		if(isAutomatic())
			new_listing.should_auto_renew = true;
		if(isManual())
			new_listing.should_auto_renew = false;
		if(getNewSection()!=null)
			new_listing.shop_section_id = getNewSection().id;
		
		// Tags and materials are recomputed from the old listing's lists, not from the copy's.
		new_listing.tags.clear();
		new_listing.tags.addAll(getNewTags(old));
		new_listing.materials.clear();
		new_listing.materials.addAll(getNewMaterials(old));		
		
		long c = getNewCategory();
		if(c!=-1)
			new_listing.taxonomy_id = c;
		
		boolean attribute_changed = false;
		boolean attribute_deleted = false; 
		// A null result aborts the whole edit because a required attribute is missing.
		new_listing.attributes = getNewAttributes();
		// a required attribute is missing; the user has already been told
		if(new_listing.attributes == null)
			return null;
	    // When the form supplies attributes, the old listing's stored values are loaded. Any value
	    // not already present is appended, so untouched attributes survive.
	    if(new_listing.attributes.size() > 0)	    	
	    {
	    	Main.etsy_connect.getEtsyListingProperties(etsy_shop, old);
	    	for(EtsyPropertyValue tepv : old.attributes)	    		
	    		if(!new_listing.attributes.contains(tepv))
	    			new_listing.attributes.add(tepv);		    		
	    }		
	    // Files are recomputed when a file action is set, or when a digital listing is made
	    // physical; the current files are loaded first.
	    if(actionTakenRelatedToFiles() || ((rb_physical.isSelected()) && (old.isDigital())))
		{
	    	Main.etsy_connect.getAllListingFiles(old, etsy_shop);
	    	new_listing.files.clear();
	    	new_listing.files.addAll(getNewFiles(old));
	    	if(new_listing.files.size()>0)
	    	{
	    		new_listing.setDigital();
	    		// A physical listing turned digital loses its products and gets one offering. Its
	    		// price comes from getNewPrice, its quantity is 1, it is enabled and it keeps the
	    		// old processing state.
	    		if(old.isPhysical())
	    		{    			
	    			new_listing.products.clear();
	    			EtsyProduct ep = new EtsyProduct();
	    			ep.offerings.add(new EtsyOffering(getNewPrice(old.price),1,true,old.readiness_state_id));
	    			new_listing.products.add(ep);
	    		}
	    	}
	    	else
	    		new_listing.setPhysical();
		}
	    // A digital choice with no files still makes the listing digital when its "when" value is
	    // made to order.
	    if((rb_digital.isSelected()) && (new_listing.files.size()==0) && (new_listing.when.equals(new EtsyWhen("made_to_order","made to order"))))
	    {
	    	new_listing.setDigital();
	    }
	    if(new_listing.isPhysical()) 
    	{
	   		// Shipping and variations apply only to physical results; failed shipping validation
	   		// aborts the edit after a message.
	   		if(!isShippingInfoCorrect()) 
	   		{
	   			return null;
	   		}	   		
    		if(actionTakenRelatedToShipping() && new_listing.isPhysical())
    		{
    			if(rb_set_shipping.isSelected())
    				new_listing.shipping_profile = (EtsyShippingProfile)cb_shipping_templates.getSelectionModel().getSelectedItem();	
    			else if(rb_replace_shipping.isSelected())
    			{ 				
    				new_listing.shipping_profile = shipping_controller.getData();   				
    				// A profile that differs from the old one gets id -1, marking it as not the
    				// stored profile.
    				if(!EtsyShippingProfile.isShippingProfileSame(old.shipping_profile,new_listing.shipping_profile))
    					new_listing.shipping_profile.id = -1;    					
    			}
    			else if(rb_edit_shipping.isSelected() && (shipping_edit_controller!=null))
				{
    				new_listing.shipping_profile = shipping_edit_controller.
    						getUpdatedShippingTemplate(EtsyShippingProfile.copyShippingProfile(old.shipping_profile));
    				if(!EtsyShippingProfile.isShippingProfileSame(old.shipping_profile,new_listing.shipping_profile))
    					new_listing.shipping_profile.id = -1;
				}	
    		}
    		
    		if(rb_set_variations.isSelected())
    		{
    			// Keeps only products whose every property id belongs to the new category's
    			// taxonomy properties. Example: a product with two values, one outside the
    			// category, counts 1 of 2 and is dropped. If none remain, the old products are
    			// restored.
    			Vector<EtsyProduct> products = collectProductInfo();    					
    			if(products.size() > 0)
    			{
    				Vector<EtsyTaxonomyProperty> props = Main.etsy_connect.getTaxonomyNodeProperties(new_listing.taxonomy_id);
    				Vector<EtsyProduct> temp = new Vector<EtsyProduct>();
    				for(EtsyProduct ep : products)
    				{
    					int counter = 0;
    					for(EtsyPropertyValue epv : ep.property_values)
    					{
    						if(props.indexOf(new EtsyTaxonomyProperty(epv.property_id)) != -1)
    							counter++;
    					}
    					if(counter == ep.property_values.size())
    						temp.add(ep);    					
    				}    					    				
    				if(temp.size() > 0)
    				{	
    					new_listing.products.clear();
    					new_listing.products.addAll(temp);
    				}
    				else
    				{
    					new_listing.products.clear();
    					new_listing.products.addAll(old.products);
    				}
    			}	
    		}
    		else if(rb_add_variations.isSelected())
    		{
    			// The first existing product is the template for property names; rows are skipped
    			// when there is no template or the row is incompatible with it.
    			EtsyProduct ep = null;
    			if(new_listing.products.size() > 0) 
    			{
    				ep = new_listing.products.get(0);
    			}
				Vector<EtsyProduct> newly_added_products = new Vector<EtsyProduct>();
				for(Node n : variations_add_panel.getChildren())
    			{	
					EtsyOfferingBatchAddView b = (EtsyOfferingBatchAddView)n;
					if(ep!=null && b.isCompatible(ep.property_values))
					{	
						// One variation: a row adds a product only for a new option. A price or
						// quantity of -1 falls back to the listing's value.
						if(ep.property_values.size() == 1)
						{
							if(!EtsyProduct.containsFirstVariationOption(new_listing.products, b.tf_option1.getText()))
							{
		    					EtsyProduct nep = new EtsyProduct();
		    					EtsyPropertyValue epv = EtsyPropertyValue.copy(ep.property_values.get(0));
		    					epv.value_ids.clear();
		    					epv.values.clear();
		    					epv.values.add(b.getFirstVariationOption());    					
		    					nep.property_values.add(epv);
		    					if(b.checkSKU())
		    						nep.sku = b.getSKU();
		    					EtsyOffering neo = new EtsyOffering();
		    					neo.is_enabled = b.getVisible();
		    					neo.price = b.getPrice();
		    					if(neo.price == -1)
		    						neo.price = new_listing.price;
		    					neo.quantity = b.getQuantity();
		    					if(neo.quantity == -1)
		    						neo.quantity = new_listing.quantity;
		    					neo.readiness_state_id = b.getProcessingProfileId();		    					
		    					nep.offerings.add(neo);		    				
		    					new_listing.products.add(nep);
							}					
						}
						else if(ep.property_values.size() == 2)
						{
							// Two variations: a row naming both options of a filler product made
							// earlier in this loop fills in that filler's SKU, flag, price,
							// quantity and profile.
							if(EtsyProduct.containsFirstVariationOption(newly_added_products, b.tf_option1.getText()) && 
									EtsyProduct.containsSecondVariationOption(newly_added_products, b.tf_option2.getText()))
							{
		    					for(EtsyProduct tep : newly_added_products)
		    					{
		    						if(tep.property_values.get(0).values.get(0).equals(b.tf_option1.getText()) &&
		    								tep.property_values.get(1).values.get(0).equals(b.tf_option2.getText()))
		    						{
		    							if(!b.getSKU().equals("") && b.checkSKU()) 
		    								tep.sku = b.getSKU();
		    							tep.offerings.get(0).is_enabled = b.getVisible();
		    							if(b.getPrice()!=-1)		    							
		    								tep.offerings.get(0).price = b.getPrice();
		    							if(b.getQuantity()!=-1)
		    								tep.offerings.get(0).quantity = b.getQuantity();

		    							tep.offerings.get(0).readiness_state_id = b.getProcessingProfileId();
		    							break;
		    						}
		    					}
							}
							// both options already exist in the listing
							if(EtsyProduct.containsFirstVariationOption(new_listing.products, b.tf_option1.getText()) &&
									EtsyProduct.containsSecondVariationOption(new_listing.products, b.tf_option2.getText()))
							{
								continue;
							}
							// New first option with an existing second: disabled zero-priced
							// fillers pair the new first option with every other second option,
							// then the row's product is added. Example: Red/S and Red/M with row
							// Blue/S add filler Blue/M, then Blue/S.
							if(!EtsyProduct.containsFirstVariationOption(new_listing.products, b.tf_option1.getText()) &&
									EtsyProduct.containsSecondVariationOption(new_listing.products, b.tf_option2.getText()))
							{
		    					EtsyProduct nep = new EtsyProduct();
		    					EtsyPropertyValue epv1 = EtsyPropertyValue.copy(ep.property_values.get(0));
		    					epv1.value_ids.clear();
		    					epv1.values.clear();
		    					epv1.values.add(b.getFirstVariationOption());
		    					nep.property_values.add(epv1);
		    					EtsyPropertyValue epv2 = EtsyPropertyValue.copy(ep.property_values.get(1));
		    					epv2.value_ids.clear();
		    					epv2.values.clear();
		    					epv2.values.add(b.getSecondVariationOption());
		    					nep.property_values.add(epv2);
		    					if(b.checkSKU())
		    						nep.sku = b.getSKU();
		    					EtsyOffering neo = new EtsyOffering();
		    					neo.is_enabled = b.getVisible();
		    					neo.price = b.getPrice();
		    					if(neo.price == -1)
		    						neo.price = ep.offerings.get(0).price;
		    					neo.quantity = b.getQuantity();
		    					if(neo.quantity == -1)
		    						neo.quantity = ep.offerings.get(0).quantity;
		    					neo.readiness_state_id = b.getProcessingProfileId();		    		
		    					nep.offerings.add(neo);		    								    					
		    					Vector<String> already_added = new Vector<String>();
		    					int temp_size = new_listing.products.size();
		    					for(int k=0; k < temp_size; k++)
		    					{	
		    						EtsyProduct tep = new_listing.products.get(k);
		    						String current = tep.property_values.get(1).values.get(0);
		    						if(!already_added.contains(current) && !current.equals(b.getSecondVariationOption()))
		    						{
		    							EtsyProduct temp = new EtsyProduct();
		    							EtsyPropertyValue temp_epv1 = EtsyPropertyValue.copy(ep.property_values.get(0));
		    							temp_epv1.value_ids.clear();
		    							temp_epv1.values.clear();
		    							temp_epv1.values.add(b.getFirstVariationOption());
		    							temp.property_values.add(temp_epv1);
		    							EtsyPropertyValue temp_epv2 = EtsyPropertyValue.copy(ep.property_values.get(1));
		    							temp_epv2.value_ids.clear();
		    							temp_epv2.values.clear();
		    							temp_epv2.values.add(current);
		    							temp.property_values.add(temp_epv2);
		    							temp.offerings.add(new EtsyOffering(0, 0, false, b.getProcessingProfileId()));
		    							new_listing.products.add(temp);
		    							newly_added_products.add(temp);		    							
		    							already_added.add(current);
		    						}
		    					}						
		    					new_listing.products.add(nep);
							}
							else // the second option is new, the first may or may not exist
							{								
		    					// The second option is new: fillers pair every other first option
		    					// with it. If the first option is new too, further fillers pair it
		    					// with every other existing second option. Example: Red/S and
		    					// Blue/S with row Red/L add filler Blue/L, then Red/L.
		    					EtsyProduct nep = new EtsyProduct();
		    					EtsyPropertyValue epv1 = EtsyPropertyValue.copy(ep.property_values.get(0));
		    					epv1.value_ids.clear();
		    					epv1.values.clear();
		    					epv1.values.add(b.getFirstVariationOption());
		    					nep.property_values.add(epv1);
		    					EtsyPropertyValue epv2 = EtsyPropertyValue.copy(ep.property_values.get(1));
		    					epv2.value_ids.clear();
		    					epv2.values.clear();
		    					epv2.values.add(b.getSecondVariationOption());
		    					nep.property_values.add(epv2);
		    					if(b.checkSKU())
		    						nep.sku = b.getSKU();
		    					EtsyOffering neo = new EtsyOffering();
		    					neo.is_enabled = b.getVisible();
		    					neo.price = b.getPrice();
		    					if(neo.price == -1)
		    						neo.price = ep.offerings.get(0).price;
		    					neo.quantity = b.getQuantity();
		    					if(neo.quantity == -1)
		    						neo.quantity = ep.offerings.get(0).quantity;
		    					neo.readiness_state_id = b.getProcessingProfileId();		    					
		    					nep.offerings.add(neo);		    												    					
		    					Vector<String> already_added = new Vector<String>();
		    					int temp_size = new_listing.products.size();
		    					for(int k=0; k < temp_size; k++)
		    					{
		    						EtsyProduct tep = new_listing.products.get(k);		    						
		    						String current = tep.property_values.get(0).values.get(0);
		    						if(!already_added.contains(current) && !current.equals(b.getFirstVariationOption()))
		    						{
		    							EtsyProduct temp = new EtsyProduct();
		    							EtsyPropertyValue temp_epv1 = EtsyPropertyValue.copy(ep.property_values.get(0));
		    							temp_epv1.value_ids.clear();
		    							temp_epv1.values.clear();
		    							temp_epv1.values.add(current);
		    							temp.property_values.add(temp_epv1);
		    							EtsyPropertyValue temp_epv2 = EtsyPropertyValue.copy(ep.property_values.get(1));
		    							temp_epv2.value_ids.clear();
		    							temp_epv2.values.clear();
		    							temp_epv2.values.add(b.getSecondVariationOption());
		    							temp.property_values.add(temp_epv2);
		    							temp.offerings.add(new EtsyOffering(0, 0, false, b.getProcessingProfileId()));
		    							new_listing.products.add(temp);
		    							newly_added_products.add(temp);		    							
		    							already_added.add(current);
		    						}
		    					}	
		    					if(!EtsyProduct.containsFirstVariationOption(new_listing.products, b.tf_option1.getText()))
		    					{
		    						already_added.clear();
		    						for(int k=0; k < temp_size; k++)
		    						{	
		    							EtsyProduct tep = new_listing.products.get(k);
		    							String current = tep.property_values.get(1).values.get(0);
		    							if(!already_added.contains(current) && !current.equals(b.getSecondVariationOption()))
		    							{
		    								EtsyProduct temp = new EtsyProduct();
		    								EtsyPropertyValue temp_epv1 = EtsyPropertyValue.copy(ep.property_values.get(0));
		    								temp_epv1.value_ids.clear();
		    								temp_epv1.values.clear();
		    								temp_epv1.values.add(b.getFirstVariationOption());
		    								temp.property_values.add(temp_epv1);
		    								EtsyPropertyValue temp_epv2 = EtsyPropertyValue.copy(ep.property_values.get(1));
		    								temp_epv2.value_ids.clear();
		    								temp_epv2.values.clear();
		    								temp_epv2.values.add(current);
		    								temp.property_values.add(temp_epv2);
		    								temp.offerings.add(new EtsyOffering(0, 0, false, b.getProcessingProfileId()));
		    								new_listing.products.add(temp);
		    								newly_added_products.add(temp);		    							
		    								already_added.add(current);
		    							}
		    						}
		    					}
		    					new_listing.products.add(nep);
							}
						}
					}
    			}
    		}
    		else
    		{
    			// Default path, used for edit mode or no variation mode: each product gets its
    			// matching edit row, or else the global price, quantity, SKU and
    			// processing-profile changes. Its enabled and deleted flags are copied.
    			new_listing.products.clear();
    			EtsyProduct ep = null;    		
    			for(EtsyProduct p : old.products)
    			{	
    				ep = getNewProduct(p);
    				if(ep!= null)
    				{
    					new_listing.products.add(ep);
    				}
    				else
    				{
    					ep = new EtsyProduct();
    					EtsyOffering eo = new EtsyOffering();
    					eo.price = getNewPrice(p.offerings.get(0).price);
    					eo.quantity = getNewQuantity(p.offerings.get(0).quantity);
    					eo.is_enabled = p.offerings.get(0).is_enabled;
    					EtsyProcessingProfile epp = (EtsyProcessingProfile)cb_processing_profiles.getSelectionModel().getSelectedItem(); 
    					if(epp!=null)
    						eo.readiness_state_id = epp.readiness_state_id;
    					else
    						eo.readiness_state_id = p.offerings.get(0).readiness_state_id;
    					ep.offerings.add(eo);
    					ep.sku = getNewSKU(p.sku);
    					ep.property_values.addAll(p.property_values);
    					ep.is_deleted = p.is_deleted;
    					new_listing.products.add(ep);  
    					// Only SKUs from the global path are recorded in the listing's SKU list.
    					new_listing.skus.add(ep.sku);
    				}    				
    			}	
    		}				
    	}
	    // Any selected return policy replaces the old one, including the blank entry at index 0.
	    if(cb_return_policies.getSelectionModel().getSelectedIndex()>=0)
	    {
	    	new_listing.return_policy = (EtsyReturnPolicy)cb_return_policies.getSelectionModel().getSelectedItem();
	    }
	    // The translation change is applied to the copy last, after all other fields.
	    getNewTranslations(new_listing);
		return new_listing;
	}
	
	@FXML private void onRbSetShippingClicked(ActionEvent event) 
	{	
		// A click on an already selected radio turns it off. Otherwise this radio takes over,
		// clearing the other two and their remembered states.
		if(old_rb_set_shipping_value)
		{
			rb_set_shipping.setSelected(false);
		}
		else
		{
			rb_set_shipping.setSelected(true);
			rb_edit_shipping.setSelected(false);
			rb_replace_shipping.setSelected(false);
			old_rb_edit_shipping_value = false;
			old_rb_replace_shipping_value = false;
			cb_shipping_templates.setDisable(false);				
			vb_replace_shipping_info_panel.setDisable(true);
			vb_edit_shipping_info_panel.setDisable(true);
		}
		old_rb_set_shipping_value = rb_set_shipping.isSelected();
		if(rb_set_shipping.isSelected())
		{
			vb_replace_shipping_info_panel.getChildren().clear();
			vb_edit_shipping_info_panel.getChildren().clear();
		}
		else		
			cb_shipping_templates.setDisable(true);			
    }
	
	@FXML private void onRbReplaceShippingClicked(ActionEvent event) 
	{
		if(old_rb_replace_shipping_value)
		{
			rb_replace_shipping.setSelected(false);
		}
		else
		{
			rb_replace_shipping.setSelected(true);
			rb_set_shipping.setSelected(false);
			rb_edit_shipping.setSelected(false);
			old_rb_set_shipping_value = false;
			old_rb_edit_shipping_value = false;
			cb_shipping_templates.setDisable(true);
			vb_replace_shipping_info_panel.setDisable(false);
			vb_edit_shipping_info_panel.setDisable(true);
		}
		old_rb_replace_shipping_value = rb_replace_shipping.isSelected();
		if(rb_replace_shipping.isSelected())
		{ 
			// Replace mode starts from a new, empty profile named "Custom shipping options" and
			// closes any edit panel.
			showShippingDestinations(vb_replace_shipping_info_panel,new EtsyShippingProfile("Custom shipping options"));
			vb_edit_shipping_info_panel.getChildren().clear();
		}
		else
		{	
			vb_replace_shipping_info_panel.getChildren().clear();
		}
    }
	
	@FXML private void onRbEditShippingClicked(ActionEvent event) 
	{
		// Same toggle logic as the other shipping radios; selecting edit mode builds a fresh
		// editor each time.
		if(old_rb_edit_shipping_value)
		{
			rb_edit_shipping.setSelected(false);
		}
		else
		{
			rb_edit_shipping.setSelected(true);
			rb_set_shipping.setSelected(false);
			rb_replace_shipping.setSelected(false);
			old_rb_set_shipping_value = false;
			old_rb_replace_shipping_value = false;
			cb_shipping_templates.setDisable(true);
			vb_replace_shipping_info_panel.setDisable(true);
			vb_edit_shipping_info_panel.setDisable(false);
		}
		old_rb_edit_shipping_value = rb_edit_shipping.isSelected();
		if(rb_edit_shipping.isSelected())
		{ 
			showShippingDestinationsforEditing(vb_edit_shipping_info_panel);
			vb_replace_shipping_info_panel.getChildren().clear();
		}
		else
		{	
			vb_edit_shipping_info_panel.getChildren().clear();
		}
    }
	
	/**
	 * Loads the shipping editor and stores its controller for isShippingInfoCorrect and
	 * getEditedListing, replacing whatever the panel showed; a load failure is only printed.
	 */
	private void showShippingDestinationsforEditing(VBox sp)
    {
    	try 
    	{	    		    		
	        FXMLLoader fxmlLoader = new FXMLLoader(EtsyBatchEditProcessViewController.class.
	        		getResource("ShippingEditView.fxml"));
	        VBox vb = fxmlLoader.load();	        
	        shipping_edit_controller = fxmlLoader.getController();
	        shipping_edit_controller.setData(etsy_shop);
	        sp.getChildren().clear();
	        sp.getChildren().add(vb);
    	} 
    	catch (Exception ex) {
	        System.out.println("Exception in EtsyListingViewController:showShippingDestinations: " + ex);
	    }
    }
}
