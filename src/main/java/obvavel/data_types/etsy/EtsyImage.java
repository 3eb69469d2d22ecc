/*
 * Represents a listing image known by a remote id, remote URLs, or local files, and keeps a 75x75
 * JavaFX preview of it. The preview is rebuilt whenever a file setter runs, preferring the icon
 * file over the full image. Load errors are printed and leave the preview as it was. Equality is
 * by remote id, or by full-image path for images that have no id yet.
 */
package obvavel.data_types.etsy;

import java.io.File;

import javafx.scene.image.Image;

public class EtsyImage
{
    /**
     * -1 marks an unset value in both id fields and in rank.
     */
    public int      local_image_id=-1;
    public long     image_id=-1;
    public Image    image_icon=null;    
    private File    image_icon_file=null;
    private File    full_image_file=null;
    public String   url_75x75="";
    public String   url_fullxfull="";    
    public int      rank=-1;
    
    public EtsyImage(long id,String url_small,String url_full)
    {
        image_id=id;
        url_75x75=url_small;
        url_fullxfull=url_full;
    }      
    
    /**
     * Stores f as the icon file or the full file, depending on icon_only, and builds the preview
     * from it only if it exists; the other file field stays null.
     */
    public EtsyImage(long id,File f,boolean icon_only)
    {
        try
        {
            image_id=id;
            if (icon_only)
            {
                image_icon_file=f;
                if (image_icon_file != null && image_icon_file.exists())
                {
                    image_icon=new Image(image_icon_file.toURL().toString(),75,75,false,false);
                }
            }
            else
            {
                full_image_file=f;
                if (full_image_file != null && full_image_file.exists())
                {
                    image_icon=new Image(full_image_file.toURL().toString(),75,75,false,false);
                }                
            }
        }
        catch (Exception ex) {System.out.println("Exception in EtsyImage:"
                + "EtsyImage(long id, File f, boolean icon_only): "+ex);}        
    }
       
    public EtsyImage(long id)
    {
        image_id=id;
    }    
    
    public EtsyImage(File f)
    {
        full_image_file=f;
        if (full_image_file != null && full_image_file.exists())
        {        
            try {image_icon=new Image(full_image_file.toURL().toString(),75,75,false,false);}
            catch (Exception ex){System.out.println("Exception in EtsyImage:EtsyImage(File f): "+ex);}
        }
    }  
    
    /**
     * Checks the icon file first and returns once it loads; the full image is used only when no
     * icon file exists, and if neither exists the old preview is kept.
     */
    private void generateImageIcon()
    {
        try
        {
            if (image_icon_file != null && image_icon_file.exists())
            {
                image_icon=new Image(image_icon_file.toURL().toString(),75,75,false,false);
                return;
            }
            if (full_image_file != null && full_image_file.exists())
            {
                image_icon=new Image(full_image_file.toURL().toString(),75,75,false,false);
            }    
        }
        catch (Exception ex){System.out.println("Exception in EtsyImage:setImageIcon: "+ex);}  
    }    
    
    public Image getImageIcon(){return image_icon;}
    public File getImageIconFile(){return image_icon_file;}
    public void setImageIconFile(File f)
    {
        image_icon_file=f;
        generateImageIcon();
    }
    
    public File getFullImageFile(){return full_image_file;}
    public void setFullImageFile(File f)
    {
        full_image_file=f;
        generateImageIcon();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EtsyImage))return false;
        EtsyImage ei=(EtsyImage)o;
        // When o has an id, the ids must match; only when o's id is -1 are the full-image paths
        // compared, and both must be non-null.
        if (ei.image_id != -1 && ei.image_id == image_id) return true;
        else if( ei.image_id == -1 && ei.full_image_file != null && full_image_file != null && ei.full_image_file.getPath().equals(full_image_file.getPath())) return true;
        return false;
    }
    
    @Override
    public String toString(){return image_id+" "+local_image_id;}
}
