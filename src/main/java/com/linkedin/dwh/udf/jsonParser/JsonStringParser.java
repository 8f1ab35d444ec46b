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
 * The first argument is JSON text; each further argument is a key path whose parts are separated
 * by "::". Returns null when there are fewer than two arguments or the text is null.
 */
public class JsonStringParser extends EvalFunc<DataBag>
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
    // Each element's descent advances the shared counter. Without restoring these values, every
    // element after the first would look up a later path part.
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
   * later values append. Example: 1, 2, 3 stored in turn end as [1, 2, 3].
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
    // info is new on every exec, so the text is parsed once per call.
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
    // One tuple holds every result value in key insertion order, so a folded key contributes its
    // whole list as a single field, carried as a tuple because Pig cannot hold a java List.
    for (String key : info.getResult().keySet())
    {
        Object value = info.getResult().get(key);
        tuple.append(value instanceof ArrayList ? TupleFactory.getInstance().newTuple((List<Object>) value) : value);
    }
    bag.add(tuple);
    return bag;
  }
  
  /**
   * The row count comes from the first key's list, where a key hit once holds its one value and a
   * key never hit holds none. Each key adds the element at the same index, or null if the key has
   * no element there. Example: a=[1,2] and b=[x,y] give (1,x) and (2,y).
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
    JsonStringParser parser = new JsonStringParser();
    Tuple input = TupleFactory.getInstance().newTuple();
    String str = "{\"urn\":\"urn:li:school:19657\",\"financialAidProvided\":true}}}";
    input.append(str);
    str = "financialAidProvided";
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
