/*
 * Holds one language version of a listing's title, description and tags, identified by
 * language_code.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyListingTranslation
{
    public String language_code="";
    public String title="";
    public String description="";
    public Vector<String> tags=new Vector<>();
    public String compliance_summary="";
    
    public EtsyListingTranslation(String lc){language_code=lc;}
    
    public EtsyListingTranslation(String lc,String title,String desc,Vector<String> tags)
    {
        language_code=lc;
        this.title=title;
        description=desc;
        this.tags.addAll(tags);
    }
    
    /**
     * Copies the tags into a new vector but leaves compliance_summary empty.
     */
    public static EtsyListingTranslation makeCopy(final EtsyListingTranslation elt)
    {
        return new EtsyListingTranslation(elt.language_code,elt.title,elt.description,elt.tags);
    }
    
    /**
     * Equality is by language code only, which lets indexOf find the matching translation; the
     * argument must be a non-null EtsyListingTranslation.
     */
    @Override
    public boolean equals(Object o)
    {
        EtsyListingTranslation elt=(EtsyListingTranslation)o;
        if (elt.language_code.equals(language_code))return true;
        return false;
    }
}
