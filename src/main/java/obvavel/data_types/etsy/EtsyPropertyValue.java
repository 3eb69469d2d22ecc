/*
 * Holds one property selection of a product variant: the property and its scale, with lists of
 * value ids and value strings. getPropertyValueAsJsonObject turns it into a Gson JsonObject,
 * EtsyProduct uses equals when it looks up properties, and copy duplicates it.
 */
package obvavel.data_types.etsy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Vector;

public class EtsyPropertyValue {
	public long property_id = -1;
	public String property_name = "";
	/**
	 * -1 means no scale, and getPropertyValueAsJsonObject then leaves scale_id out of the JSON.
	 */
	public long scale_id = -1;
	public String scale_name = "";
	
	public Vector<Long> value_ids = new Vector<>();
	public Vector<String> values = new Vector<>();
	
	public EtsyPropertyValue() {
		
	}
	
	public EtsyPropertyValue(long id) {
		property_id = id;
	}
	
	public EtsyPropertyValue(long id, long scale_id) {
		property_id = id;
		this.scale_id = scale_id;
	}
	
	public EtsyPropertyValue(long id, String name, long scale_id) {
		property_id = id;
		property_name = name;
		this.scale_id = scale_id;
	}
	
	public EtsyPropertyValue(long id, String name, long scale_id, String scale_name) {
		property_id = id;
		property_name = name;
		this.scale_id = scale_id;
		this.scale_name = scale_name;
	}
	
	public String toString() {
		return property_id + " " + property_name + " " + scale_name + " " + values;
	}
	
	public void printValueIds() {
		System.out.println(value_ids);
	}
	
	public void printValues() {
		System.out.println(values);
	}
	
	@Override
	public boolean equals(Object o){
		if (o instanceof EtsyPropertyValue) {
			EtsyPropertyValue ep = (EtsyPropertyValue)o;
			
			// A matching property id settles equality without looking at names, scales or values.
			if (ep.property_id == property_id) {
				return true;
			}
			else {
				
				if (!ep.property_name.equals(property_name)) {
					return false;
				}
				
				if (!ep.scale_name.equals(scale_name)) {
					return false;
				}
				
				// Only checks that every value of o is also in this object, so the test is
				// one-way. With different ids and matching names, {"Red","Blue"}.equals({"Red"})
				// is true while the reverse is false.
				for (String s : ep.values) {
					if (!values.contains(s)) {
						return false;
					}
				}
			}
		}
		else {
			return false;
		}

		System.out.println("true");
		
		return true;
	}
	
	public JsonObject getPropertyValueAsJsonObject() {
		JsonObject obj = new JsonObject();
		obj.addProperty("property_id", property_id);
		
		// The -1 default is left out of the JSON, while property_id is always written.
		if (scale_id != -1) {
			obj.addProperty("scale_id", scale_id);
		}
		
		JsonArray vids = new JsonArray();
		
		for (Long l : value_ids) {
			vids.add(new JsonPrimitive(l));
		}
		
		obj.add("value_ids", vids);	
		
		JsonArray vs = new JsonArray();
		
		for (String s : values) {
			vs.add(new JsonPrimitive(s));
		}
		
		obj.add("values", vs);
		
		return obj;
	}
	
	/**
	 * The copy gets its own Vectors filled with the old elements, so adding to or removing from
	 * its lists leaves the original's lists untouched.
	 */
	public static EtsyPropertyValue copy(EtsyPropertyValue old) {
		EtsyPropertyValue epv = new EtsyPropertyValue();
		
		epv.property_id = old.property_id;
		epv.property_name = old.property_name;
		
		epv.scale_id = old.scale_id;
		epv.scale_name = old.scale_name;
		
		epv.value_ids.addAll(old.value_ids);
		epv.values.addAll(old.values);
		
		return epv;
	}
}
