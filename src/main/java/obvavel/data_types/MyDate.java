/*
 * A Date whose toString renders day, short month name and four-digit year through its own
 * formatter.
 */
package obvavel.data_types;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDate extends Date
{
    SimpleDateFormat  formatter=new SimpleDateFormat("dd MMM yyyy"); 
    
    public MyDate(long current)
    {
        super(current);
    }
    
    public MyDate(String dateString)
    {
        super(dateString);
    }
    
    @Override
    public String toString(){return formatter.format(this);}
}
