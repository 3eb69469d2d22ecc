/*
 * Describes a file attached to a listing, equal to another by filename alone; equals requires a
 * non-null EtsyListingFile argument.
 */
package obvavel.data_types.etsy;

import java.io.File;

public class EtsyListingFile
{
    public long       listing_file_id=-1;
    public String     filename="";
    public File       file=null;
    
    public EtsyListingFile(){};
    public EtsyListingFile(File f){file=f;filename=f.getName();};
    
    @Override
    public boolean equals(Object o)
    {
        EtsyListingFile temp=(EtsyListingFile)o;
        if (filename.equals(temp.filename))return true;
        return false;
    }
    
    @Override
    public String toString(){return filename;}
}
