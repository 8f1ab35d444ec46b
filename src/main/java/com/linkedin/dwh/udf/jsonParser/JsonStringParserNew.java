package com.linkedin.dwh.udf.jsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * Same argument contract as JsonStringParser: JSON text first, then "::"-separated key paths.
 * Returns null when there are fewer than two arguments or the text is null.
 */
public class JsonStringParserNew extends EvalFunc<DataBag>
{
  @Override
  public DataBag exec(Tuple input) throws IOException
  {
    // check if the tuple is empty, has only one value or has no json text
    if (input == null || input.size() < 2 || input.get(0) == null)
    {
      return null;
    }

    // initilize all variables
    JsonStringInfo info = new JsonStringInfo();

    // get the type of the object and create the appropriate jsonobject
    determineType((String) input.get(0), info);

    // The text did not yield a root object, so the row produces null.
    if (info.getJsonObject() == null)
    {
      return null;
    }
    // collect all the keys in an arraylist
    ArrayList<String> keys = new ArrayList<String>();
    int keyCount = 1;
    while (keyCount < input.size())
    {
      keys.add((String) input.get(keyCount));
      keyCount++;
    }
    // process all the keys one by one
    Iterator<String> allKeysIterator = keys.iterator();
    while (allKeysIterator.hasNext())
    {
      KeyCounter keyDetails = new KeyCounter(allKeysIterator.next());
      // Loads the first path part; partCount stays 0 until processMap consumes a part.
      keyDetails.moveToNextKeyPart();
      if (info.getType().equals(ParserUtils.ARRAYLIST))
      {
        processArrayList(((ArrayList<Object>) info.getJsonObject()), keyDetails, info);
      }
      if (info.getType().equals(ParserUtils.LINKED_HASH_MAP))
      {
        processMap(((LinkedHashMap<String, Object>) info.getJsonObject()), keyDetails, info);
      }
    }
    return prepareBag(keys, info);

  }

  public void processArrayList(ArrayList<Object> arrayList, KeyCounter keyDetails, JsonStringInfo info)
  {
    // calculate and store the initial values of the key and keycounter
    String keyToBeUsedForList = keyDetails.getCurrentPart();
    // Each element's descent advances the shared counter. Restoring these values lets every
    // element resolve the same remaining path.
    int keyToBeUsedForListCount = keyDetails.getPartCount();
    // process all objects in the arraylist one by one
    for (Object listObject : arrayList)
    {
      // reset the key value and counter to intital values
      keyDetails.setCurrentPart(keyToBeUsedForList);
      keyDetails.setPartCount(keyToBeUsedForListCount);
      // A null element is folded as null, like a primitive.
      if (listObject == null || ParserUtils.isPrimitive(listObject))
      {
        insertIntoMap(keyDetails.getMainKey(), listObject, info);
        continue;
      }
      if (listObject.getClass().equals(ArrayList.class))
      {
        processArrayList((ArrayList<Object>) listObject, keyDetails, info);
      }
      if (listObject.getClass().equals(LinkedHashMap.class))
      {
        processMap((LinkedHashMap<String, Object>) listObject, keyDetails, info);
      }
    }
  }

  public void processMap(LinkedHashMap<String, Object> map, KeyCounter keyDetails, JsonStringInfo info)
  {
    // check if the map contains current part of key
    if (!map.containsKey(keyDetails.getCurrentPart()))
    {
      // Folds null under the full key, like any other value.
      insertIntoMap(keyDetails.getMainKey(), null, info);
      return;
    }
    Object value = map.get(keyDetails.getCurrentPart());
    keyDetails.setPartCount(keyDetails.getPartCount() + 1);
    keyDetails.moveToNextKeyPart();
    if (value == null || ParserUtils.isPrimitive(value))
    {
      insertIntoMap(keyDetails.getMainKey(), value, info);
      return;
    }
    // When the path ends on an array or object, its JSON text is stored instead of descending
    // further.
    if (ParserUtils.isComplexType(value) && keyDetails.checkEndOfKey())
    {
      insertIntoMap(keyDetails.getMainKey(), ParserUtils.convertToJson(value), info);
      return;
    }
    if (value.getClass().equals(ArrayList.class))
    {
      processArrayList((ArrayList<Object>) value, keyDetails, info);
    }
    if (value.getClass().equals(LinkedHashMap.class))
    {
      processMap((LinkedHashMap<String, Object>) value, keyDetails, info);
    }

  }

  /**
   * Folds repeated hits: the first value is stored as-is, the second turns it into a list, and
   * later values append.
   */
  public void insertIntoMap(String key, Object object, JsonStringInfo info)
  {
    // insert a value corresponding to the key in the map for folding
    if (info.getResult().containsKey(key))
    {
      Object value = info.getResult().get(key);
      if ((value != null) && (value.getClass().equals(ArrayList.class)))
      {
        ArrayList<Object> valueTemp = (ArrayList<Object>) value;
        valueTemp.add(object);
        info.getResult().put(key, valueTemp);
      }
      else
      {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(value);
        list.add(object);
        info.getResult().put(key, list);
      }
    }
    else
    {
      info.getResult().put(key, object);
    }
  }

  public void determineType(String jsonString, JsonStringInfo info)
  {
    if (info.getType() == null)
    {
      ParserUtils.convertToObject(jsonString, info);
    }
  }
  
  public DataBag prepareBag(List<String> allKeys, JsonStringInfo info)
  {
    DataBag bag = BagFactory.getInstance().newDefaultBag();
    Tuple tuple = TupleFactory.getInstance().newTuple();
    boolean flagAllArrayList=true;
    if(info.getType() != ParserUtils.ARRAYLIST)
    {
      flagAllArrayList=false;
    }
    if(flagAllArrayList)
    {
      return createTuples(bag,allKeys,info);
    }
    for (String key : info.getResult().keySet())
    {
      // A folded list is spread out: each element becomes its own single-field tuple. Example:
      // [m1, m2, m3] gives (m1), (m2), (m3).
      if(info.getResult().get(key)!=null && info.getResult().get(key).getClass().equals(ArrayList.class))
      {
        ArrayList<Object> list = (ArrayList<Object>)info.getResult().get(key);
        for(Object object : list)
        {
          Tuple tempTuple = TupleFactory.getInstance().newTuple();
          tempTuple.append(object);
          bag.add(tempTuple);
        }
        continue;
      }
      tuple.append(info.getResult().get(key));
    }
    // The plain keys' values form one tuple, added once.
    if (tuple.size() > 0)
    {
      bag.add(tuple);
    }
    return bag;
  }
  
  /**
   * The row count comes from the first key's list, where a key hit once holds its one value and a
   * key never hit holds none. Each key adds the element at the same index, or null if the key has
   * no element there.
   */
  public DataBag createTuples(DataBag bag,List<String> allKeys,JsonStringInfo info)
  {
    Object firstValue = info.getResult().get(allKeys.get(0));
    int arrayListLength = firstValue instanceof ArrayList ? ((ArrayList) firstValue).size() : (info.getResult().containsKey(allKeys.get(0)) ? 1 : 0);
    for(int count=0;count<arrayListLength;count++)
    {
      Tuple tuple = TupleFactory.getInstance().newTuple();
      for (String key : allKeys)
      {
        Object value = info.getResult().get(key);
        if(!(value instanceof ArrayList))
        {
          tuple.append(count == 0 ? value : null);
          continue;
        }
        tuple.append(count < ((ArrayList) value).size() ? ((ArrayList) value).get(count) : null);
      }
      bag.add(tuple);
    }
    return bag;
  }
  
  public static void main(String args[])
  {
    JsonStringParserNew parser = new JsonStringParserNew();
    Tuple input = TupleFactory.getInstance().newTuple();
    String str = " {\"to\":[{\"to\":\"urn:li:member:803545\",\"attributes\":{\"com.linkedin.edu.Admin\":{\"member\":\"urn:li:member:803545\",\"type\":\"GENERAL\"}}},{\"to\":\"urn:li:member:77226493\",\"attributes\":{\"com.linkedin.edu.Admin\":{\"member\":\"urn:li:member:77226493\",\"type\":\"GENERAL\"}}},{\"to\":\"urn:li:member:73465726\",\"attributes\":{\"com.linkedin.edu.Admin\":{\"member\":\"urn:li:member:73465726\",\"type\":\"GENERAL\"}}}],\"lastModified\":1363905053237,\"created\":1363905051858,\"from\":\"urn:li:school:18118\",\"type\":\"administratedBy\"}  ";
    input.append(str);
    // Only "::" splits the path, so the dotted part is looked up as one map key. "to" is an array
    // of three objects, and each is walked down to member, so three values are folded.
    str = "to::attributes::com.linkedin.edu.Admin::member";
    input.append(str);
    try
    {
      parser.exec(input);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

}
