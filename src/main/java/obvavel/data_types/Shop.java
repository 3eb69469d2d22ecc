/*
 * Holds one shop's account and licence details as public strings, with a locked flag that starts
 * true.
 */
package obvavel.data_types;

public class Shop
{
     public String currency_code="";
     public String user_id="";
     public String shop_id="";
     public String shop_name="";
     public String type="";
     public String activation_key="";
     public String expiry_date="";
     public boolean locked=true;
     
    @Override
    public String toString(){return shop_name;}
    @Override
    public boolean equals(Object o)
    {
        // Identity is the shop name alone, matching hashCode, so two shops with equal names but
        // different ids are equal.
        if (!(o instanceof Shop))return false;
        Shop s=(Shop)o;
        if (s.shop_name.equals(shop_name))return true;
        return false;
    }
    @Override
    public int hashCode(){return shop_name.hashCode();}
}
