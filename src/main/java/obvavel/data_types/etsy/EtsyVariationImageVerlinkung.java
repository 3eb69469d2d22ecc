package obvavel.data_types.etsy;

// Diese Klasse verlinkt Optionswerte von Variationen mit Bildern
// Also zum Beispiel: Property: Farbe, Value: Rot verknüpft mit Image 4
public class EtsyVariationImageVerlinkung
{
    public long property_id = -1L; // ID der Variation 
    public long value_id = -1L; // ID des Wertes innerhalb der Variation
    public String value = ""; // Dieser Variations-Wert kann nun durch ein Bild dargestellt werden
    public long image_id = -1L; // Bildnummer, wie sie Etsy vergeben hat
    public int local_image_id = -1;	// lokale Bildnummer (im Bildbereich rechts zählen die Bilder immer durch, also ist local_image_id eine Art Reihenfolge

    public EtsyVariationImageVerlinkung(long property_id, long value_id, String value, long image_id, int local_image_id)
    {
        this.property_id = property_id;
        this.value_id = value_id;
        this.value = value;
        this.image_id = image_id;
        this.local_image_id = local_image_id;
    }

    /**
     * value_id, image_id and local_image_id keep -1, so equals can match here only by value text.
     */
    public EtsyVariationImageVerlinkung(long property_id, String value)
	{
		this.property_id = property_id;
		this.value = value;
	}
	
    /**
     * Two links are equal when they share property_id and either the same value_id or the same
     * non-empty value text. They must also share an image_id or a local_image_id other than -1.
     * Example: (5, 7, image -1, local 3) equals (5, 7, image 9, local 3).
     */
    @Override
    public boolean equals(Object o)
    {
        EtsyVariationImageVerlinkung e = (EtsyVariationImageVerlinkung) o;
        if (this.property_id == e.property_id && this.value_id == e.value_id)
        {
            if ((this.image_id == e.image_id && this.image_id != -1)
                    || (this.local_image_id == e.local_image_id && this.local_image_id != -1))
                return true;
        }
        if (this.property_id == e.property_id && this.value.equals(e.value) && !this.value.equals(""))
        {
            if ((this.image_id == e.image_id && this.image_id != -1)
                    || (this.local_image_id == e.local_image_id && this.local_image_id != -1))
                return true;
        }
        return false;
    }

    @Override
    public String toString(){
        return property_id + " " + value_id + " " + image_id + " " + local_image_id;
    }
}
