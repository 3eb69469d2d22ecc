/*
 * Controls a batch-edit progress view with one collapsible pane per listing, plus a shared
 * progress bar, a cancel button and an error list. Each addListing call loads a separate
 * UpdateProcessView and appends its controller, a status box and the listing to three vectors in
 * the same order. Index i in getProcessViewController and getProcessStatusBox therefore refers to
 * the i-th listing that was added successfully. Callers drive the progress display through the
 * exposed button, bar, status setter and error messages.
 */
package obvavel.views.etsy;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import obvavel.data_types.etsy.EtsyListing;
import obvavel.data_types.etsy.EtsyShop;

public class EtsyBatchEditProcessViewController implements Initializable {

    @FXML
    Button btn_cancel;
    @FXML ProgressBar progressbar;
    @FXML VBox vb_error;

    @FXML Accordion mainAccordionPanel;
       
    public Vector<EtsyListing> listings = new Vector<EtsyListing>();
	EtsyShop shop;
	
	@Override
    public void initialize(URL url, ResourceBundle rb) {


    }
		
    /**
     * Throws ArrayIndexOutOfBoundsException for an index that no successful addListing call
     * produced.
     */
    public UpdateProcessViewController getProcessViewController(int i) { return process_controllers.get(i); }
    public ProcessStatusBox getProcessStatusBox(int i) { return process_status_list.get(i); }
    
    Vector<UpdateProcessViewController> process_controllers = new Vector<UpdateProcessViewController>();
    Vector<ProcessStatusBox> process_status_list = new Vector<ProcessStatusBox>();
    
    public void addListing(EtsyListing el)
    {
    	try
    	{
	    	FXMLLoader fxmlLoader = new FXMLLoader(EtsyBatchEditProcessViewController.class.getResource("UpdateProcessView.fxml"));
	    	// Each call creates a new loader, so every listing gets its own view and controller
	    	// instance.
	    	VBox vb = fxmlLoader.<VBox>load();
	        UpdateProcessViewController process_view = fxmlLoader.<UpdateProcessViewController>getController();

	        ProcessStatusBox psb = new ProcessStatusBox(el);        
	        
	        TitledPane tp = new TitledPane();
	        tp.setGraphic(psb);
	        tp.setContent(vb);
	        // GRAPHIC_ONLY hides the pane's title text, so the status box serves as the whole
	        // header.
	        tp.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	        mainAccordionPanel.getPanes().add(tp);
	        
	        // The three vectors are appended only after loading succeeds, so an IOException leaves
	        // them all the same length and their indices stay aligned.
	        process_controllers.add(process_view);
	        process_status_list.add(psb);
	        listings.add(el);
    	} catch (IOException ex) { System.out.println("Exception in EtsyListingUpdateViewController:initialize " + ex); }
    }      
    
    public Button getCancelButton() { return btn_cancel; }
    public ProgressBar getProgressBar() { return progressbar; }
    
    public void addExceptionMessage(String s)
    {
    	Label l = new Label(s);
    	// Wrapping lets long exception texts break across lines inside the error box.
    	l.setWrapText(true);
    	vb_error.getChildren().add(l);
    }
    
    public void setOverviewStatus(ProcessStatusBox psb, String s)
    {
    	psb.setStatus(s);
    }
}
