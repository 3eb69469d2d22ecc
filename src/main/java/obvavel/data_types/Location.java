/*
 * Holds a named place with a code, optionally marked as a country, that sorts by name and compares
 * by name, code and country flag.
 */
package obvavel.data_types;

public class Location implements Comparable
{
    public String   postal_code="";    
    public String   name="";
    public String   code="";
    public boolean  is_country=false;
    
    public Location(String name,String code,boolean is_country)
    {
        this.name=name;
        this.code=code;
        this.is_country=is_country;
    }
    
    @Override
    public String toString(){return name;}    
    public boolean isCountry(){return is_country;}
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Location)
        {
            Location l=(Location) o;
            // A country and a non-country never match, even with the same name and code.
            if (is_country != l.isCountry()) return false;
            if (name.equals(l.name) && code.equals(l.code))return true;
        }
        return false;
    }
    
    @Override
    public int hashCode(){return java.util.Objects.hash(name,code,is_country);}
    
    @Override
    public int compareTo(Object o)
    {
        // Orders by name alone, so compareTo can return 0 for locations that equals treats as
        // different; a non-Location argument also gives 0.
        if (o instanceof Location)
        {
            Location l=(Location) o;
            return name.compareTo(l.name);
        }
        return 0;
    }
}
