/*
 * Describes a readiness state with its processing-day range and display label, printed as the
 * state with underscores turned to spaces, followed by the label.
 */
package obvavel.data_types.etsy;

public class EtsyProcessingProfile
{
    public long readiness_state_id=-1;
    public String readiness_state="";
    public int min_processing_days=-1;
    public int max_processing_days=-1;
    public String processing_days_display_label="";
    public boolean valuesChanged=false;

    public EtsyProcessingProfile(){}
    
    public EtsyProcessingProfile(long id){readiness_state_id=id;}
    
    public EtsyProcessingProfile(String title)
    {this.processing_days_display_label=title;}
    
    public EtsyProcessingProfile(String title,long id)
    {
        this.processing_days_display_label=title;
        readiness_state_id=id;
    }
    
    @Override
    public String toString()
    {
        // Example: state a_b and label x print as a b,x.
        return readiness_state.replace("_", " ")+","+processing_days_display_label;
    }    
    
    public String printInfo()
    {
        return readiness_state_id+":"+readiness_state+", "+processing_days_display_label+" "+min_processing_days+"-"+max_processing_days;
    }
    
    /**
     * A matching id decides equality at once, so two profiles both still at -1 are equal whatever
     * their other fields; otherwise the state and both day bounds must match, and the label is
     * never compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof EtsyProcessingProfile)
        {
            EtsyProcessingProfile o=(EtsyProcessingProfile)obj;
            if (o.readiness_state_id==this.readiness_state_id)return true;
            if (!o.readiness_state.equals(this.readiness_state))return false;
            if (o.min_processing_days!=this.min_processing_days)return false;
            if (o.max_processing_days!=this.max_processing_days)return false;
            return true;
        }
        else return false;
    }
}
