/*
 * Describes a listing video by remote id, URLs and local file, with a 75x75 thumbnail loaded from
 * a local file. Setting a URL also takes the file name from its last path segment, and equals uses
 * that name as well as the id.
 */
package obvavel.data_types.etsy;

import java.io.File;

import javafx.scene.image.Image;

public class EtsyListingVideo
{
    public long    video_id=-1;
    private String video_url="";
    private String thumbnail_url="";
    public String  video_state="";
    public String  filename="";
    public String  thumbnail_filename="";
    public File    file=null;
    public Image   thumbnail=null;
    public File    thumbnail_file=null;
    
    public EtsyListingVideo(){};
    public EtsyListingVideo(File f){file=f;filename=f.getName();};
    
    /**
     * The argument must be an EtsyListingVideo, since it is cast first; two videos are equal when
     * their filenames match or when both share an id other than -1.
     */
    @Override    
     public boolean equals(Object o)
    {
        EtsyListingVideo temp=(EtsyListingVideo)o;
        if (o instanceof EtsyListingVideo && filename.equals(temp.filename))return true;
        if (o instanceof EtsyListingVideo && video_id != -1 && video_id == temp.video_id)return true;
        return false;
    }
     
    /**
     * Leaves the current thumbnail untouched when the file is null or missing; load errors are
     * printed.
     */
    private void generateThumbnail()
    {
        try
        {
            if (thumbnail_file != null && thumbnail_file.exists())
            {
                thumbnail=new Image(thumbnail_file.toURL().toString(),75,75,false,false);
            }
            else return;
        }
        catch (Exception ex){System.out.println("Exception in EtsyVideo:generateThumbnail: "+ex);}  
    }
    
    public void setThumbnailFile(File f)
    {
        thumbnail_file=f;
        generateThumbnail();
    } 
     
    public void setVideoFile(File f){file=f;filename=f.getName();}

    /**
     * Example: a/b/clip.mp4 sets filename to clip.mp4; with no slash, or only one at index 0,
     * filename keeps its previous value.
     */
    public void setVideoUrl(String url)
    {
        video_url=url;
        int i=video_url.lastIndexOf('/');
        if (i>0)
        {
            filename=video_url.substring(i+1);
        }
    }    
    
    public void setThumbnailUrl(String url)
    {
        thumbnail_url=url;
        int i=thumbnail_url.lastIndexOf('/');
        if (i>0)
        {
            thumbnail_filename=thumbnail_url.substring(i+1);
            // Strips characters not allowed in file names, such as slashes, colons, quotes,
            // wildcards, percent signs and commas.
            thumbnail_filename=thumbnail_filename.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", ""); // remove forbidden characters
        }
    }
    
    public String getVideoFilename(){return filename;}
    public String getThumbnailFilename(){return thumbnail_filename;}
    public String getThumbnailURL(){return thumbnail_url;}
    public String getVideoURL(){return video_url;}
    
    @Override
    public String toString(){return filename;}
    
    public Image getThumbnailImage(){return thumbnail;}
}
