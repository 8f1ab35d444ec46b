package com.linkedin.dwh.udf.jsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.map.ObjectMapper;

public class ParserUtils
{
  public static final String ARRAYLIST="ArrayList";
  public static final String LINKED_HASH_MAP="LinkedHashMap";
  
  /**
   * Checks if the Object is one of the pre-defined complex type
   */
  public static boolean isComplexType(Object value){
    // Only these exact classes count, not subclasses; they are the two types convertToObject
    // produces. A null value throws NullPointerException.
    if(value.getClass().equals(ArrayList.class)||
        value.getClass().equals(LinkedHashMap.class)){
      return true;
    }

    return false;
  }
  
  
  /**
   * Checks if the supplied object belongs to a set of pre-defined primitive class
   */
  public static boolean isPrimitive(Object object){
    //String, Integer, Long, Double, Float and Boolean
    Class objectClass = object.getClass();
    // Exact class match, so Short, Byte, Character and any Number subclass not listed count as
    // non-primitive. A null object throws NullPointerException.
    if(!(objectClass.equals(String.class)||
        objectClass.equals(Integer.class)||
        objectClass.equals(Long.class)||
        objectClass.equals(Double.class)||
        objectClass.equals(Float.class)||
        objectClass.equals(Boolean.class))){
      return false;
    }
    
    return true;
  }
  
  
  /**
   * This method is to convert the supplied object into string form for embedding it in json document 
   * the output is not exactly same as what you supplied but in json form.
   */
  public static String convertToJson(Object value){
    ObjectMapper mapper= new ObjectMapper();
    try {
      return mapper.writeValueAsString(value);
    } catch (Exception e) {
      e.printStackTrace();
      // Callers get null on any serialization failure and must check for it.
      return null;
    }
  }
  
  /**
   * This method is to parse the contents of JsonString and stores the result in the pojo.
   */
  public static void convertToObject(String jsonString, JsonStringInfo pojo){
    
    ObjectMapper mapper= new ObjectMapper();
    // Leading whitespace is ignored only for this check. Any text not starting with "[" is read as
    // an object, so a bare scalar lands in the failure branch.
    if(jsonString.trim().startsWith("[")){
      try {
        pojo.setJsonObject(mapper.readValue(jsonString, ArrayList.class));
        pojo.setType(ARRAYLIST);
      } catch (Exception e) {
        System.out.println("Failed to process the json String to produce an ArrayList. JsonString supplied may be wrong.");
        // The type field keeps whatever it held before; only the parsed object is cleared.
        pojo.setJsonObject(null);
        return;
      }
    }
    else{
      try {
        pojo.setJsonObject(mapper.readValue(jsonString, LinkedHashMap.class));
        pojo.setType(LINKED_HASH_MAP);
      } catch (Exception e) {
        System.out.println("Failed to process the json String to produce a LinkedHashMap. JsonString supplied may be wrong.");
        pojo.setJsonObject(null);
        return;
      }
      
    }
  }
}
