/*
 * Shows one offering row of a listing and turns it back into an EtsyOffering. setData fills the
 * row from a shop and a product: it takes the property values, the shop's processing profiles, the
 * first offering's price, quantity and profile, the SKU and an optional variation image.
 * getProductOffering reads the edited fields and checks price and quantity against the EtsyConnect
 * limits. It returns null when the row cannot become an offering. setData must run first, since
 * the profile methods read etsy_shop.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyImage;
import obvavel.data_types.etsy.EtsyOffering;
import obvavel.data_types.etsy.EtsyProcessingProfile;
import obvavel.data_types.etsy.EtsyProduct;
import obvavel.data_types.etsy.EtsyPropertyValue;
import obvavel.data_types.etsy.EtsyShop;

public class EtsyOfferingViewController implements Initializable{

	@FXML private Label label_variation1;
	@FXML private Label label_variation2;
	@FXML private Label variation_image_label;
	@FXML private TextField tf_price;
	@FXML private TextField tf_quantity;
	@FXML private TextField tf_sku;
	@FXML private CheckBox cb_is_selected;
	@FXML private CheckBox cb_visible;
	@FXML private ComboBox cb_processing_profiles;
	@FXML private Button btn_photo;
	@FXML private HBox content_panel;

	private int selected_photo=-1;
	/**
	 * Set only when setData receives a non-null image, so getVariationImage returns null for rows
	 * without one.
	 */
	private EtsyImage variation_image;
	
	/**
	 * getPropertyValues returns this same vector rather than a copy, so a caller's changes show up
	 * here and in containsProductinfo.
	 */
	public Vector<EtsyPropertyValue> property_values = new Vector<EtsyPropertyValue>();
	
	public EtsyShop etsy_shop;
	public long temp_processing_profile_id=-1;
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	// The image label stays hidden until setData is given an image.
    	variation_image_label.setVisible(false);
    }
    
    /**
     * Returns null when the row is enabled but its price or quantity is out of range, or when the
     * selected profile is not in the shop's list; a disabled row gets 0 for a bad price or
     * quantity instead.
     */
    public EtsyOffering getProductOffering(){
    	
    	EtsyOffering eo = new EtsyOffering();
    	eo.is_enabled = cb_visible.isSelected();
    	eo.price = getPrice();
    	eo.quantity = getQuantity();
    	eo.is_enabled = cb_visible.isSelected();
    	
    	EtsyProcessingProfile tpp = (EtsyProcessingProfile) cb_processing_profiles.getSelectionModel().getSelectedItem();
    	
    	if(tpp!=null){
    		
    		eo.readiness_state_id = tpp.readiness_state_id;
    		
    	}
    	
    	//price must range between 0.20 and 50000.00
    	if(eo.price<EtsyConnect.ETSY_MIN_PRICE || eo.price>EtsyConnect.ETSY_MAX_PRICE){
    		
    		// A failed parse gives -1 and lands here too: an empty price field on an enabled row
    		// yields null, while on a disabled row the price becomes 0.
    		if(eo.is_enabled){

        		return null;    			
    		}
    		else{
    			//no value is given by the user, but the product is disabled, so we can replace it with anything
    			eo.price=0;
    		}
    		
    	}
    	
    	//quantity must range between 1 and 999
    	if(eo.quantity<EtsyConnect.ETSY_MIN_QUANTITY || eo.quantity>EtsyConnect.ETSY_MAX_QUANTITY){
    		if(eo.is_enabled){

        		return null;    			
    		}
    		else{
    			//no value is given by the user, but the product is disabled, so we can replace it with anything
    			eo.quantity=0;
    		}
    	}
    	
    	// With no profile selected tpp is null, and indexOf(null) gives -1 unless the list holds a
    	// null, so the offering is rejected even when the row is disabled.
    	int pos = etsy_shop.processing_profiles.indexOf(tpp);
    	
    	if(pos==-1){
    		//processing profile not found
    			return null;
    	}

    	
    	return eo;
    }
    public Vector<EtsyPropertyValue> getPropertyValues(){
    	return property_values;
    }
    public int getPropertyCount(){
    	return property_values.size();
    }
    /**
     * Property values are appended, so a second call adds to the values already held.
     */
    public void setData(EtsyShop es, EtsyProduct p, EtsyImage ei){

    	etsy_shop = es;
    	    	
    	for(EtsyPropertyValue epv:p.property_values){
    		property_values.add(EtsyPropertyValue.copy(epv));
    	}
    	
    	cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
    	// The first profile is only a default; it is replaced below when the first offering
    	// carries a readiness_state_id other than -1.
    	cb_processing_profiles.getSelectionModel().selectFirst();
    	
    	// Only the first offering is read, and -1 in one of its fields leaves that control
    	// untouched.
    	if(p.offerings.size()>0){
    		
    		EtsyOffering o = p.offerings.get(0);
        	
    		if(o.price!=-1)
    			setPrice(o.price);

    		if(o.quantity!=-1)
        		setQuantity(o.quantity);
        	
        	if(o.readiness_state_id!=-1)
        		setProcessingProfile(o.readiness_state_id);
        	
    		tf_sku.setText(p.sku);
    		
        	setVisible(o.is_enabled);
    	}
    	
    	
    	// Each label shows the first entry of that property's values list. With one property the
    	// second label is removed from the panel, and with any count other than one or two the
    	// labels keep their FXML text.
    	if(p.property_values.size()==1){
    		
    		EtsyPropertyValue pv = p.property_values.get(0);
    		label_variation1.setText(pv.values.get(0));
    		
    		content_panel.getChildren().remove(this.label_variation2);
    	}
    	else if(p.property_values.size()==2){
    		
    		EtsyPropertyValue pv = p.property_values.get(0);
    		label_variation1.setText(pv.values.get(0));

    		pv = p.property_values.get(1);
    		label_variation2.setText(pv.values.get(0));
    		
    	}
    	
    	if (ei != null){
    		variation_image = ei;
    		variation_image_label.setVisible(true);
    		// The icon is scaled to 27 by 27 with smoothing off to fit the row.
    		ImageView fittedImageView = new ImageView(ei.getImageIcon());
    		fittedImageView.setSmooth(false);
    		fittedImageView.setFitWidth(27);
    		fittedImageView.setFitHeight(27);
    		variation_image_label.setGraphic(fittedImageView);
    		
    	}
    }
    
    public EtsyImage getVariationImage(){
    	return variation_image;
    }
    public void setSelected(boolean b){
    	
    	cb_is_selected.setSelected(b);
    }
    public boolean isSelected(){
    	return cb_is_selected.isSelected();
    }
    public void setPrice(float price){
    	
    	if(price==0)
    		tf_price.setText("0");
    	else{
    		// Locale.ROOT keeps '.' as the decimal separator, so getPrice's Float.parseFloat can
    		// read the text back; for example, 12.5 is shown as "12.50".
    		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    		tf_price.setText(df.format(price));
    	}
    	
    }
    /**
     * Items are reset from the shop and a probe profile built from the id is matched through
     * equals; select is called only when a match exists.
     */
    public void setProcessingProfile(long processing_profile_id){
    	
    	cb_processing_profiles.getItems().setAll(etsy_shop.processing_profiles);
    	
    	EtsyProcessingProfile temp_pp = new EtsyProcessingProfile(processing_profile_id);
    	
    	int temp_pp_pos = etsy_shop.processing_profiles.indexOf(temp_pp);
    	
    	if(temp_pp_pos!=-1)
    		cb_processing_profiles.getSelectionModel().select(temp_pp);

    }
    /**
     * Returns -1 on any parse failure, such as empty or non-numeric text, which the range check in
     * getProductOffering then treats as out of range.
     */
    public float getPrice(){
    	
    	try{
    	
    		return Float.parseFloat(tf_price.getText().trim());
	    	
    	}
    	catch(Exception e){
    		return -1;
    	}

    }
    
    public void setQuantity(int q){
    	tf_quantity.setText(""+q);
    }
    
    public int getQuantity(){
    	try{
    		return Integer.parseInt(tf_quantity.getText().trim());
    	}
    	catch(Exception e){
    		return -1;
    	}
    }
    /**
     * Gives -1 when no profile is selected.
     */
    public long getReadinessStateId(){
    	
    	EtsyProcessingProfile epp = (EtsyProcessingProfile) cb_processing_profiles.getSelectionModel().getSelectedItem();
    	
    	if(epp!=null)
    		return epp.readiness_state_id;
    	else
    		return -1;
    }
    public void setSKU(String s){
    	
    	tf_sku.setText(s);
    	
    }
    /**
     * The limit is inclusive, and an empty SKU passes.
     */
    public boolean checkSKU(){
    	if(tf_sku.getText().length()>EtsyConnect.ETSY_SKU_CHARACTER_LIMIT)
    		return false;
    	else
    		return true;
    }
    public String getSKU(){
    	return tf_sku.getText();
    }
    public void setSKUError(){
    	// Replaces the field's whole inline style with a red border; the price and quantity
    	// variants below do the same.
    	tf_sku.setStyle("-fx-border-color: red;");
    }
    public void setPriceError(){
    	tf_price.setStyle("-fx-border-color: red;");
    }
    public void setQuantityError(){
    	tf_quantity.setStyle("-fx-border-color: red;");
    }
    public void setVisible(boolean b){
    	cb_visible.setSelected(b);
    }
    public boolean isVisible(){
    	return cb_visible.isSelected();
    }
    
    /**
     * Matches only when both sides have one or two properties and the first value of each matches
     * in order. Any other count gives false, and so does any exception, such as an empty values
     * list.
     */
    public boolean containsProductinfo(EtsyProduct p){
    	
    	try{
	    	if(p.property_values.size()==1 && property_values.size()==1){

	    		if(property_values.get(0).values.get(0).equals(p.property_values.get(0).values.get(0)))
	    			return true;
	    		else
	    			return false;

	    	}
	    	else if(p.property_values.size()==2 && property_values.size()==2){
	    		
	    		if(property_values.get(0).values.get(0).equals(p.property_values.get(0).values.get(0)) 
	    				&& property_values.get(1).values.get(0).equals(p.property_values.get(1).values.get(0)))
	    			return true;
	    		else
	    			return false;
	    	}
		}
		catch(Exception e){
			return false;
		}
    	
    	return false;
    }
}
