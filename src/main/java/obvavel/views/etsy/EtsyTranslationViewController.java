/*
 * Edits one language's translation of a listing: its title, its description and a set of tag
 * chips. setData fills the fields from the listing's translation whose language code matches the
 * locale. getTranslation builds a new EtsyListingTranslation from the trimmed fields and the
 * current chips. Each tag is an HBox in flowpane_tags whose id is the tag text. updateTagsPanel
 * keeps the tag counter and the input state in step with the number of chips.
 */
package obvavel.views.etsy;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import obvavel.connect.EtsyConnect;
import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyListingTranslation;

public class EtsyTranslationViewController implements Initializable{


	@FXML private VBox main_container;
	@FXML private Label language_label;
	@FXML private Label label_TagsLeft;
    @FXML private TextField tf_title;
    @FXML private TextField tf_tag;
    @FXML private TextArea  tf_description;
    @FXML private FlowPane flowpane_tags;
    @FXML private Button btn_add_tag;

    public Locale language;
    /**
     * Set only by the three-argument setData; onTranslationDelete needs it.
     */
    private EtsyListingViewController parent_controller;
    
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		
	}
	
	public void setData(EtsyListingViewController parent, EtsyListing el, Locale language){
		
		this.parent_controller = parent;
		setData(el, language);
	}
	
	/**
	 * Matching compares against language.getLanguage(), e.g. "de" for Locale.GERMANY. Tags go
	 * through addTag, so duplicates and tags of the wrong length are skipped. Fields and chips are
	 * not cleared first.
	 */
	public void setData(EtsyListing el, Locale language){
		
		this.language = language;
		
		this.language_label.setText(this.language.getDisplayName());
		
		if(el!=null){
			for(EtsyListingTranslation elt: el.translations){
				if(elt.language_code.equals(language.getLanguage())){
					
					tf_title.setText(elt.title);
					tf_description.setText(elt.description);
					
					for(String t:elt.tags){
						this.addTag(t);
					}
					
				}
			}
		}
		
	}
	
	@FXML
	public void onTranslationDelete(ActionEvent e){
		
		// Passes its own root container so the parent can detach this view.
		this.parent_controller.removeTranslation(main_container, this);
	}
	
    @FXML
    public void onAddTagKeyPressed(KeyEvent event) {

        if (event.getCode().equals(KeyCode.ENTER)) {
        	
            if(addTag(tf_tag.getText()))
            	tf_tag.setText("");
        }
    }

    @FXML
    private void onAddTagClicked(ActionEvent event) {
    	if(addTag(tf_tag.getText()))
    		tf_tag.setText("");
    }
    
	/**
	 * Accepts text of 1 to ETSY_TAGS_CHARACTER_LIMIT characters that is not already a chip. The
	 * comparison is exact and the text is not trimmed. It returns true only when a chip was added,
	 * which tells the callers to clear the input.
	 */
	private boolean addTag(String s){
		
		HBox hb = new HBox(3);
		
		if(s.length()>0 && s.length()<=EtsyConnect.ETSY_TAGS_CHARACTER_LIMIT){
			
			if ( ! tagExists(s)){
				
				// The id holds the tag text that tagExists and getTags read back, so every child
				// of flowpane_tags must be such an HBox.
				hb.setId(s);
				
				label_TagsLeft.setTextFill(Color.GREY);
				
				hb.getStyleClass().add("tag_hbox");
				
				hb.getChildren().add(new Label(s));
				
				Button delete_button = new Button("X");
				delete_button.setOnAction(new EventHandler<ActionEvent>(){

					@Override
					public void handle(ActionEvent e) {
						
						Button b = (Button)e.getSource();
						
						// The chip is the button's parent HBox; recounting afterwards re-enables
						// input if the limit had been reached.
						flowpane_tags.getChildren().remove(b.getParent());
						updateTagsPanel();
						
					}
					
				});
				hb.getChildren().add(new Separator(Orientation.VERTICAL));
				hb.getChildren().add(delete_button);
				flowpane_tags.getChildren().add(hb);
				updateTagsPanel();
				return true;
				
			}
			else{
				
				label_TagsLeft.setTextFill(Color.RED);
				label_TagsLeft.setText("You already added this tag.");
			}
			
			
		}
		else{
			label_TagsLeft.setTextFill(Color.RED);
			label_TagsLeft.setText("You cannot add tags with less than 1 and more than 20 characters.");
		}
		
		return false;
	}
	
	/**
	 * For example, with a limit of 13 and 10 chips the label reads "3 left"; at 13 the field and
	 * the button are disabled.
	 */
	private void updateTagsPanel(){
		
		int i = flowpane_tags.getChildren().size();
		
		if(i==EtsyConnect.ETSY_TAGS_LIMIT){
			
			//set disabled
			tf_tag.setDisable(true);
			btn_add_tag.setDisable(true);
			label_TagsLeft.setText("All 13 used!");
		}
		else{
			tf_tag.setDisable(false);
			btn_add_tag.setDisable(false);
			label_TagsLeft.setText(""+(EtsyConnect.ETSY_TAGS_LIMIT-i)+" left");
		}
		
	}
	
	private boolean tagExists(String s){
		for(int i=0;i<flowpane_tags.getChildren().size();i++){
			
			HBox h = (HBox) flowpane_tags.getChildren().get(i);
			
			if(s.equals(h.getId())){
				return true;
			}
		}
		return false;
	}
	public Vector<String> getTags(){
		
		Vector<String> tags = new Vector<String>();
		
		for(int i=0;i<flowpane_tags.getChildren().size();i++){
			
			HBox h = (HBox) flowpane_tags.getChildren().get(i);
			
			tags.add(h.getId());
			
		}
		
		return tags;
		
	}
	public EtsyListingTranslation getTranslation(){
		
		// toLanguageTag can differ from the code setData matched on: for Locale.GERMANY it gives
		// "de-DE", where getLanguage gives "de".
		EtsyListingTranslation elt = new EtsyListingTranslation(this.language.toLanguageTag());
		elt.title = tf_title.getText().trim();
		elt.description = tf_description.getText().trim();
		elt.tags = getTags();
		
		return elt;
		
	}
}
