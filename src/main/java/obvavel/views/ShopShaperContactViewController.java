/*
 * Controls a contact form that turns the typed message into a mailto URI and opens it in the
 * desktop mail client. setData must run first to supply the shop name and the log text. The
 * selected radio button chooses the subject, and only a bug report gets the log appended to the
 * body. If the platform cannot send mail, clicking send does nothing.
 */
package obvavel.views;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;

public class ShopShaperContactViewController implements Initializable {

    @FXML
    TextArea ta_message;
    @FXML
    TextArea ta_log;
    @FXML
    RadioButton rb_bug;
    @FXML
    RadioButton rb_feedback;
    @FXML
    RadioButton rb_question;

    String shop_name;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setData(String shop_name, String log_file_content)
    {
        this.shop_name = shop_name;
        ta_log.setText(log_file_content);
        // Scrolls the log to its end so the newest entries are visible first.
        ta_log.setScrollTop(Double.MAX_VALUE);
    }

    @FXML
    public void onSendClicked()
    {
        Desktop desktop = Desktop.getDesktop();
        // Without MAIL support the method returns silently, and no message or log entry is
        // produced.
        if (desktop.isSupported(Desktop.Action.MAIL))
        {   
            try {
                String subject = "";
                String message = ta_message.getText();
                
                // The buttons are checked in the order bug, question, feedback. If none is
                // selected, the subject stays empty and becomes just " from " plus the shop name.
                if (rb_bug.isSelected()) // Bug
                {
                    subject = "Bug Report";
                    message += "\n\n--------------------------------\n"
                            + "------------ LOG ------------\n"
                            + "--------------------------------\n"
                            + ta_log.getText();
                }
                else if (rb_question.isSelected()) // Frage
                    subject = "Question";
                else if (rb_feedback.isSelected()) // Feedback
                    subject = "Feedback";
                
                subject += " from " + shop_name;
                
                // Subject and body are encoded separately so that characters such as & or newlines
                // in the message cannot break the query part of the URI.
                URI mailto = new URI("mailto:support@mail.example?subject=" + urlEncode(subject) + "&body=" + urlEncode(message));
                desktop.mail(mailto);
            } catch (URISyntaxException ex) {
                Logger.getLogger(ShopShaperContactViewController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ShopShaperContactViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }
    
    private String urlEncode(String string)
    {
        try {
            // URLEncoder uses form encoding, which writes spaces as "+"; replacing them with %20
            // keeps mail clients from showing literal plus signs. A real "+" is encoded as %2B
            // first, so it survives.
            return URLEncoder.encode(string, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch only converts the checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
