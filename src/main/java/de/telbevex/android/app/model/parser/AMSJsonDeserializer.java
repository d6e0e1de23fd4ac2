/*
 * Turns JSON text into holders of events and traffic reports with one shared Gson instance. That
 * instance replaces Gson's standard String, double, float and int handling with lenient
 * converters. Each converter takes the value as text and maps JSON null, arrays and the text
 * "null" to "" for strings or null for numbers. It catches parse errors, logs them and returns the
 * same fallback. deserializeBlitz parses the whole text as an EventHolderJson; deserializeVerkehr
 * first drops everything before the first "{" and parses a MeldungHolder. Both log the full input
 * before parsing.
 */
package de.telbevex.android.app.model.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import android.util.Log;

import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.IListHolder;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.app.model.MeldungHolder;
import de.telbevex.android.app.model.json.EventHolderJson;

import java.lang.reflect.Type;

public class AMSJsonDeserializer implements IDataProvider {

	/**
	 * Built once in the static block and shared by every instance. Gson instances can be used from
	 * several threads for fromJson.
	 */
	private static Gson gson;
	
	static {
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		gsonBuilder.registerTypeAdapter(String.class,new StringConverter());
			
		DoubleConverter dConv = new DoubleConverter();
		// Registered for both the primitive and the boxed type because Gson matches adapters by
		// exact type. When a primitive field gets a null result, Gson does not set it, so the
		// field keeps its default, e.g. 0.0.
		gsonBuilder.registerTypeAdapter(double.class,dConv);
		gsonBuilder.registerTypeAdapter(Double.class,new DoubleConverter());

		
		FloatConverter fConv = new FloatConverter();
		gsonBuilder.registerTypeAdapter(float.class,fConv);
		gsonBuilder.registerTypeAdapter(Float.class,new FloatConverter());
		
		IntegerConverter iConv = new IntegerConverter();
		// Example: a speed value of "50km/h" makes parseInt throw, the converter returns null, and
		// the int field stays 0.
		gsonBuilder.registerTypeAdapter(int.class,iConv);
		gsonBuilder.registerTypeAdapter(Integer.class,new IntegerConverter());

		gson = gsonBuilder.create();
	}
	
	public AMSJsonDeserializer(){
	}
	
	@Override
	public IListHolder<IEvent> deserializeBlitz(String data){
		Log.w("AMS","deserialize Blitz: " + data);
		// The input goes straight to Gson. When the "event" key is absent, the holder's list stays
		// null until ensureList is called.
		return gson.fromJson(data, EventHolderJson.class);
	}
	
	/**
	 * Data that holds no "{" is parsed as it is: empty data gives null, other text Gson's
	 * JsonSyntaxException.
	 */
	@Override
	public IListHolder<Meldung> deserializeVerkehr(String data){
		// skip everything before the first JSON object
		int start = data.indexOf("{");
		// Example: for x={"a":1} the brace is at index 2, so parsing starts at {"a":1}.
		data = start < 0 ? data : data.substring(start);
		Log.w("AMS","deserialize Verkehr: " + data);
		return gson.fromJson(data, MeldungHolder.class);
	}

	public static class StringConverter implements JsonDeserializer<String>{

		@Override
		public String deserialize(JsonElement data, Type type, JsonDeserializationContext je) {
			// Gives "" instead of null for every value it cannot read, so the String fields it
			// fills never end up null.
			if(data == null){
				return "";
			}
			
			String val = null;
			
			try{
				if(data.isJsonNull()){
					return "";
				}else if(data.isJsonArray()){
					// An array gives "" rather than its elements.
					return "";
				}else if(data.isJsonPrimitive()){
					val = data.getAsJsonPrimitive().getAsString();
				}else{
					// Reached for JSON objects; getAsString throws there, and the catch turns that
					// into a logged "".
					val = data.getAsString();
				}
				
				// The text "null", even when quoted in the JSON, counts as no value.
				if("null".equals(val)){
					return "";
				}
				
				if(val != null){
					return val;
				}
				
			}catch(Exception e){
				Log.w("json","StringConverter: "+data.toString(),e);
			}
			
			return "";
		}
	}

	public static class DoubleConverter implements JsonDeserializer<Double>{

		@Override
		public Double deserialize(JsonElement data, Type type, JsonDeserializationContext je) {
			if(data == null){
				return null;
			}
			
			String val = null;
			
			try{
				if(data.isJsonNull()){
					return null;
				}else if(data.isJsonArray()){
					return null;
				}else if(data.isJsonPrimitive()){
					val = data.getAsJsonPrimitive().getAsString();
				}else{
					val = data.getAsString();
				}
				
				if("null".equals(val)){
					return null;
				}
				
				if(val != null){
					// parseDouble accepts surrounding whitespace but not a decimal comma. "12,5"
					// throws, is logged and gives null.
					return Double.parseDouble(val);
				}
			}catch(Exception e){
				Log.w("json",data.toString(),e);
			}
			
			return null;
		}
	}
	
	public static class FloatConverter implements JsonDeserializer<Float>{

		@Override
		public Float deserialize(JsonElement data, Type type, JsonDeserializationContext je) {
			if(data == null){
				return null;
			}
			
			String val = null;
			
			try{
				if(data.isJsonNull()){
					return null;
				}else if(data.isJsonArray()){
					return null;
				}else if(data.isJsonPrimitive()){
					val = data.getAsJsonPrimitive().getAsString();
				}else{
					val = data.getAsString();
				}
				
				if("null".equals(val)){
					return null;
				}
				
				if(val != null){
					// Parsing follows the same rules as the double case, only with float
					// precision.
					return Float.parseFloat(val);
				}
			}catch(Exception e){
				Log.w("json",data.toString(),e);
			}
			
			return null;
		}
	}
	
	public static class IntegerConverter implements JsonDeserializer<Integer>{

		@Override
		public Integer deserialize(JsonElement data, Type type, JsonDeserializationContext je) {
			if(data == null){
				return null;
			}
			
			String val = null;
			
			try{
				if(data.isJsonNull()){
					return null;
				}else if(data.isJsonArray()){
					return null;
				}else if(data.isJsonPrimitive()){
					val = data.getAsJsonPrimitive().getAsString();
				}else{
					val = data.getAsString();
				}
				if("null".equals(val)){
					return null;
				}
				
				if(val != null){
					// parseInt rejects decimals, so "50.0" is logged and gives null, as do values
					// beyond the int range.
					return Integer.parseInt(val);
				}
			}catch(Exception e){
				Log.w("json",data.toString(),e);
			}
			
			return null;
		}
	}
}
