/*
 * Models one marketplace listing with its text, pricing, inventory, media, attributes and
 * translations as public mutable fields. The static comparison methods check an old listing o
 * against a new listing n one part at a time, each returning false on the first difference, so
 * each part can be tested on its own. copyEtsyListing builds a copy that shares element objects
 * with its source. listing_type holds one of the three LISTING_TYPE strings and drives isPhysical
 * and isDigital.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyListing
{
    /**
     * Stored in listing_type; these are not final, so reassigning them changes what isPhysical and
     * isDigital accept.
     */
    public static String                    LISTING_TYPE_PHYSICAL="physical";
    public static String                    LISTING_TYPE_DIGITAL="download";
    public static String                    LISTING_TYPE_BOTH="both";
    
    /**
     * Numeric fields use -1 and strings use empty text to mean not set.
     */
    public long                             listing_id=-1;
    public long                             listed=-1;
    public long                             expires=-1;
    public String                           state="";
    public long                             taxonomy_id=-1;
    public String                           title="";
    public String                           description="";
    public float                            price=-1;
    public String                           currency_code="";
    public int                              quantity=-1;
    public Vector<String>                   skus=new Vector<>(0);
    public Vector<String>                   tags=new Vector<>(0);
    public Vector<String>                   materials=new Vector<>(0);
    public Vector<String>                   taxonomy_path=new Vector<>(0);
    public long                             shop_section_id=-1;
    public String                           url="";
    public EtsyWho                          who;
    public EtsyWhat                         what;
    public EtsyWhen                         when;
    private boolean                         is_digital=false;
    public String                           listing_type="";
    public boolean                          has_variations=false;
    public boolean                          should_auto_renew=false;
    public Vector<EtsyImage>                images=new Vector<>(0);
    public Vector<EtsyPropertyValue>        attributes=new Vector<>();
    public Vector<EtsyProduct>              products=new Vector<>();
    public Vector<Long>                     price_on_property=new Vector<>(0);
    public Vector<Long>                     quantity_on_property=new Vector<>(0);
    public Vector<Long>                     sku_on_property=new Vector<>(0);
    public Vector<Long>                     readiness_state_on_property=new Vector<>(0);
    /**
     * Both start as fresh objects rather than null.
     */
    public EtsyShippingProfile              shipping_profile=new EtsyShippingProfile(-1);
    public EtsyReturnPolicy                 return_policy=new EtsyReturnPolicy();
    public long                             readiness_state_id=-1;
    public Vector<EtsyListingFile>          files=new Vector<>(0);
    public Vector<EtsyListingVideo>         videos=new Vector<>(0);
    public Vector<EtsyVariationImageVerlinkung> variation_images=new Vector<>();
    public Vector<EtsyListingTranslation>   translations=new Vector<>();
    
    public EtsyListing()
    {
        
    }
    
    public EtsyListing(long id)
    {
        listing_id=id;
    }
    
    /**
     * Relies on the string forms of when, who and what; a null field prints as null.
     */
    public String myToString()
    {
        return when+" "+who+" "+what;
    }
    
    /**
     * Prints the main fields to standard output; what must be non-null or the getOriginal call
     * throws.
     */
    public void myToString2()
    {
        System.out.println("listing_id "+listing_id);
        System.out.println("state "+state);
        System.out.println("title "+title);
        System.out.println("description "+description);
        System.out.println("is_supply "+what.getOriginal());
        System.out.println("when "+when);
        System.out.println("who "+who);
        System.out.println("taxonomy_path "+taxonomy_path);
        System.out.println("taxonomy_id "+taxonomy_id);
        System.out.println("materials "+materials);
        System.out.println("tags "+tags);
        System.out.println("shop_section_id "+shop_section_id);
        System.out.println("price "+price);
        System.out.println("quantity "+quantity);
        System.out.println("sku "+skus);
    }
    
    /**
     * Every comparison returns false, even against itself, so contains and indexOf never find a
     * listing in a collection.
     */
    @Override
    public boolean equals(Object o){return false;}
    
    /**
     * LISTING_TYPE_BOTH satisfies both isPhysical and isDigital; an empty or unknown type
     * satisfies neither.
     */
    public boolean isPhysical(){if (listing_type.equals(LISTING_TYPE_PHYSICAL) || listing_type.equals(LISTING_TYPE_BOTH))return true; return false;}
    public boolean isDigital(){if (listing_type.equals(LISTING_TYPE_DIGITAL) || listing_type.equals(LISTING_TYPE_BOTH))return true; return false;}
    
    public void setPhysical(){listing_type=LISTING_TYPE_PHYSICAL;}
    public void setDigital(){listing_type=LISTING_TYPE_DIGITAL;}
    public void setBoth(){listing_type=LISTING_TYPE_BOTH;}
    
    /**
     * Every static comparison takes the old listing first and the new one second; tags, materials
     * and SKUs are compared in order through Vector.equals, so the same tags in another order
     * count as different.
     */
    public static boolean isTitleSame(EtsyListing o,EtsyListing n){if (n.title.equals(o.title))return true;return false;}
    public static boolean isDescriptionSame(EtsyListing o,EtsyListing n){if (n.description.equals(o.description))return true;return false;}
    public static boolean isCategorySame(EtsyListing o,EtsyListing n){if (n.taxonomy_id==o.taxonomy_id)return true;return false;}
    public static boolean areTagsSame(EtsyListing o,EtsyListing n){if (n.tags.equals(o.tags))return true;return false;}   
    public static boolean areMaterialsSame(EtsyListing o,EtsyListing n){if (n.materials.equals(o.materials))return true;return false;}
    public static boolean areSKUsSame(EtsyListing o,EtsyListing n){if (n.skus.equals(o.skus))return true;return false;}
    public static boolean isShopSectionSame(EtsyListing o,EtsyListing n){if (n.shop_section_id==o.shop_section_id)return true;return false;}
    /**
     * who, what and when must be non-null on n, and their equality comes from their own equals.
     */
    public static boolean isWhoSame(EtsyListing o,EtsyListing n){if (n.who.equals(o.who))return true;return false;}
    public static boolean isWhatSame(EtsyListing o,EtsyListing n){if (n.what.equals(o.what))return true;return false;}
    public static boolean isWhenSame(EtsyListing o,EtsyListing n){if (n.when.equals(o.when))return true;return false;}
    public static boolean isRenewSame(EtsyListing o,EtsyListing n){if (n.should_auto_renew==o.should_auto_renew)return true;return false;}
    /**
     * Compares images position by position: if the old image has an id, the new image at that
     * index must have the same id.
     */
    public static boolean areImagesSame(EtsyListing o,EtsyListing n)
    {
        if (o.images.size() != n.images.size())return false;
        for (int i=0;i<o.images.size();i++)
        {
            // A position where both images still have id -1 returns false, so a pair holding
            // unsaved images at the same index always reports a change; an old -1 image against a
            // new image with an id passes.
            if (o.images.get(i).image_id != -1 && o.images.get(i).image_id != n.images.get(i).image_id)return false;
            else if (o.images.get(i).image_id == -1  && o.images.get(i).image_id == n.images.get(i).image_id)return false;
        }
        return true;
    }
    
    /**
     * Videos must match in order by both id and filename.
     */
    public static boolean areVideosSame(EtsyListing o, EtsyListing n)
    {
        if (o.videos.size()!=n.videos.size())return false;
        for (int i=0;i<o.videos.size();i++)
        {
            if (o.videos.get(i).video_id != n.videos.get(i).video_id)return false;
            if (!o.videos.get(i).filename.equals(n.videos.get(i).filename))return false;
        }
        return true;
    }
    
    /**
     * Same order-sensitive check as for videos, using listing_file_id and filename.
     */
    public static boolean areFilesSame(EtsyListing o, EtsyListing n)
    {
        if (o.files.size()!=n.files.size())return false;
        for (int i=0;i<o.files.size();i++)
        {
            if (o.files.get(i).listing_file_id!=n.files.get(i).listing_file_id)return false;
            if (!o.files.get(i).filename.equals(n.files.get(i).filename))return false;
        }
        return true;
    }    
    
    /**
     * Order-insensitive: each attribute of n is located in o through EtsyPropertyValue.equals,
     * then its scale_id and value count must match and every value of n must appear among o's
     * values.
     */
    public static boolean areAttributesSame(EtsyListing o, EtsyListing n) {
    // Compare sizes first
    if (o.attributes.size() != n.attributes.size()) {
        return false;
    }

    for (EtsyPropertyValue epv : n.attributes) {
        // Check if corresponding attribute exists in 'o'
        int p = o.attributes.indexOf(epv);
        if (p == -1) {
            return false;
        }

        EtsyPropertyValue o_epv = o.attributes.get(p);

        // Compare scale_id
        if (o_epv.scale_id != epv.scale_id) {
            return false;
        }

        // Compare the size of the 'values' lists
        if (o_epv.values.size() != epv.values.size()) {
            return false;
        }

        // Compare individual values in the 'values' lists
        for (String s : epv.values) {
            // contains ignores position and repetition, so values [a, a, b] and [a, b, b] pass
            // once the sizes match.
            if (!o_epv.values.contains(s)) {
                return false;
            }
        }
    }

    return true;
}

    /**
     * Order-insensitive containment using EtsyProduct.equals; with equal sizes, n=[p, p] against
     * o=[p, q] still passes.
     */
    public static boolean isInventorySame(EtsyListing o, EtsyListing n) {
    // Check if the sizes of the two lists are different
    if (o.products.size() != n.products.size()) {
        return false;
    }

    // Check if all EtsyProduct objects in 'n' exist in 'o'
    for (EtsyProduct ep : n.products) {
        if (!o.products.contains(ep)) {
            return false;
        }
    }

    return true;
}

    
    /**
     * Order-insensitive containment check, matching through EtsyVariationImageVerlinkung.equals.
     */
    public static boolean areVariationImagesSame(EtsyListing o, EtsyListing n)
    {
        if (o.variation_images.size() != n.variation_images.size())return false;
        for (EtsyVariationImageVerlinkung eviv:n.variation_images)
        {
            if (!o.variation_images.contains(eviv))return false;
        }
        return true;
    }
      
    /**
     * Example: o=[en-US, de, fr] and n=[de, fr] become [de, fr] against [de, fr], and then each
     * pair matched by language code must agree in title, description and tags.
     */
    public static boolean areTranslationsSame(EtsyListing o,EtsyListing n)
    {
        int pos=-1;
        Vector<EtsyListingTranslation> o_translations=new Vector<>(o.translations);
        for(EtsyListingTranslation elt:o_translations)
        {
            // Only the last language code starting with en- is removed; any earlier en- entries
            // stay and must be matched by n.
            if (elt.language_code.startsWith("en-")) pos=o_translations.indexOf(elt);
        }
        if (pos!=-1) o_translations.remove(pos); // we leave out the "en-?" translation code of o, on a copy: o stays as it is
        
        if (o_translations.size() != n.translations.size()) return false;
        for(EtsyListingTranslation elt:n.translations)
        {
            // indexOf matches by language code alone, through EtsyListingTranslation.equals, so
            // the content is checked separately on the next lines.
            int i=o_translations.indexOf(elt);
            if (i==-1) return false;
            EtsyListingTranslation temp=o_translations.get(i);
            if (!(elt.title.equals(temp.title) && elt.description.equals(temp.description) && elt.tags.equals(temp.tags))) return false; 
        }        
        
        return true;
    }
    
    /**
     * Shallow copy: the vectors are new but hold the same element objects, and who, what, when and
     * shipping_profile are the same references, so changing an image or product changes it in both
     * listings.
     */
    public static EtsyListing copyEtsyListing(EtsyListing old)
    {
        // Fields not assigned below, such as return_policy, taxonomy_path, readiness_state_id,
        // currency_code, url, listed and expires, keep their constructor defaults.
        EtsyListing el=new EtsyListing();
        el.listing_id=old.listing_id;
        el.shop_section_id=old.shop_section_id;
        el.state=old.state;
        el.taxonomy_id=old.taxonomy_id;
        el.title=old.title;
        el.description=old.description;
        el.what=old.what;
        el.when=old.when;
        el.who=old.who;
        el.listing_type=old.listing_type;
        el.should_auto_renew=old.should_auto_renew;
        el.tags.addAll(old.tags);
        el.skus.addAll(old.skus);
        el.materials.addAll(old.materials);
        el.price=old.price;        
        el.quantity=old.quantity;              
        el.listing_type=old.listing_type;  
        el.has_variations=old.has_variations;
        el.products.addAll(old.products);
        el.price_on_property.addAll(old.price_on_property);
        el.quantity_on_property.addAll(old.quantity_on_property);
        el.sku_on_property.addAll(old.sku_on_property);
        el.readiness_state_on_property.addAll(old.readiness_state_on_property);
        el.shipping_profile=old.shipping_profile;
        if (old.images.size()>0) el.images.addAll(old.images);
        if (old.videos.size()>0)el.videos.addAll(old.videos);
        if (old.attributes.size()>0)el.attributes.addAll(old.attributes);
        if (old.files.size()>0)el.files.addAll(old.files);
        if (old.variation_images.size()>0)el.variation_images.addAll(old.variation_images);
        el.translations.addAll(old.translations);

        return el;
    }
}
