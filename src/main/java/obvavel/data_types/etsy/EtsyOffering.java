/*
 * Holds one offering's price, quantity, enabled flag and readiness state id.
 */
package obvavel.data_types.etsy;

public class EtsyOffering
{    
    public long offering_id=-1;
    public float price=-1;
    public String currency_code="";
    public int quantity=-1;
    public boolean is_enabled=false;
    public long readiness_state_id=-1;

    public EtsyOffering()
    {}
    
    /**
     * The processing_profile_id argument is stored as readiness_state_id; currency_code and
     * offering_id keep their defaults.
     */
    public EtsyOffering(float price,int quantity,boolean is_enabled,long processing_profile_id)
    {
        this.price=price;
        this.quantity=quantity;
        this.is_enabled=is_enabled;
        readiness_state_id=processing_profile_id;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Compares price, quantity, enabled flag and readiness state only, so offerings with
        // different ids or currencies are equal; the argument must be an EtsyOffering.
        EtsyOffering eo=(EtsyOffering)o;
        if (price==eo.price && quantity==eo.quantity && is_enabled==eo.is_enabled && readiness_state_id==eo.readiness_state_id)return true;
        return false;
    }
    
    @Override
    public String toString(){return price+" "+quantity+" "+is_enabled+" "+readiness_state_id;}
}
