/*
 * Pig function that hands out long keys continuing from a previous value, spread across parallel
 * tasks. The first call seeds a per-instance counter from the input value and this task's
 * partition number. Every later call steps the counter by the job's task count. For example, input
 * 100 with partition 2 and 4 tasks yields 103, then 107, then 111.
 */
package com.linkedin.dwh.udf.lookup;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.UDFContext;

/**
 * Generates sequence key from previous sequence key. If previous sequence is passed initially then the task partition number is added to it.
 *
 */
public class SequenceGenerator extends EvalFunc<Long> {

  /**
   * -9 marks a counter that has not been seeded yet.
   */
  private long sequence = -9;
  
  @Override
  public Long exec(Tuple input) throws IOException {

    if ((input == null || input.size() != 1) || (input.get(0)==null)) {
      throw new RuntimeException ("Unable to compute sequence. No inputs passed");
    }

    if ( sequence == -9) {
      // The type is checked only when seeding; later calls ignore the value apart from the null
      // check above.
      byte inputType = DataType.findType(input.get(0));
      switch(inputType){
        case DataType.LONG:
        case DataType.INTEGER:
          sequence = Math.abs(DataType.toLong(input.get(0))) +1+getTaskPartition();
          break;
        default:
          throw new RuntimeException("previous sequence number should be long/int");
      }
    } else {
      // If the task-count key is absent, getInt gives 0 and every later call returns the seed
      // again.
      sequence = sequence + getNumTasks();
    }

    return sequence;

  }


  private int getTaskPartition() {
    return UDFContext.getUDFContext().getJobConf().getInt("mapred.task.partition", 0);
  }


  private int getNumTasks() {
    // Map tasks step by the map task count and reduce tasks by the reduce task count.
    if(UDFContext.getUDFContext().getJobConf().getBoolean("mapred.task.is.map",false)) {
      return UDFContext.getUDFContext().getJobConf().getInt("mapred.map.tasks", 0);
    } else {
      return UDFContext.getUDFContext().getJobConf().getInt("mapred.reduce.tasks", 0);
    }
  }

  @Override
  public Schema outputSchema(Schema input) {
    return new Schema(new Schema.FieldSchema("sequence", DataType.LONG));
  }
  
  public static void main(String[] args) throws IOException {
    SequenceGenerator generator = new SequenceGenerator();
    Tuple inputTuple = TupleFactory.getInstance().newTuple();
    inputTuple.append(1);
    System.out.println(generator.exec(inputTuple));
  }
}
