/*
 * Pig function that issues long ids from an hour stamp and the task partition. The first call
 * parses the chararray stamp and packs three fields into the counter: whole hours since a fixed
 * reference stamp in bits 44 to 58, the partition in bits 29 to 43, and a row counter starting at
 * 0 in bits 0 to 28. Each later call adds one to the same per-instance counter and ignores its
 * input. computeSequenceStart both returns and stores the packed value.
 */
package com.linkedin.dwh.udf.lookup;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataType;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.impl.util.UDFContext;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Generates sequence ids from a date stamp. The first id packs the hours since the
 * reference date and the task partition number into a long; each later call adds one.
 *
 */
public class SequenceId extends EvalFunc<Long> {

  /**
   * -1 marks "not yet seeded"; every seeded value is 0 or more.
   */
  private long sequence = -1;
  // Stamps are read in UTC, so every hour exists and hour counts ignore daylight saving.
  private final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMddHH").withZoneUTC();
  /**
   * Hours are counted from this stamp, so a stamp equal to it packs 0 into the hour field.
   */
  private final DateTime refDate = formatter.parseDateTime("2011110100");
  
  @Override
  public Long exec(Tuple input) throws IOException {

    if ((input == null || input.size() != 1) || (input.get(0)==null)) {
      throw new RuntimeException ("Unable to compute sequence. No inputs passed");
    }

    if ( sequence == -1) {
      byte inputType = DataType.findType(input.get(0));
      switch(inputType){
        case DataType.CHARARRAY: 
          String dataDate = input.get(0).toString();
          // Seeding uses row 0, so the first id for partition 3 at the reference hour is 3<<29 =
          // 1610612736.
          sequence = computeSequenceStart(dataDate, getTaskPartition(), 0);
          break;
        default:
          throw new RuntimeException("Input need to be string datastamp of format YYYYMMDDHH or YYYYMMDD");
      }
    } else {
      // Adding one only changes the row bits up to row 536870911; one more carries into bit 29,
      // the lowest task bit.
      sequence = sequence + 1;
    }

    return sequence;

  }


  private long computeSequenceStart(String date, int taskId, int startRow){
    // An 8-character YYYYMMDD stamp is read as hour 00 of that day, becoming YYYYMMDD00.
    if (date.length() == 8) {
      date += "00";
    }
    // Any other length is refused. A 10-character string with non-digits or an invalid hour makes
    // the Joda parser throw IllegalArgumentException.
    if (date.length() != 10) {
      throw new RuntimeException("Input need to be string datastamp of format YYYYMMDDHH or YYYYMMDD");
    }
 
    DateTime dataDate = formatter.parseDateTime(date);
    // The mask keeps the low 15 bits, so hour counts wrap every 32768 hours; a stamp one hour
    // before the reference gives -1, which masks to 32767.
    int hours = Hours.hoursBetween (refDate, dataDate).getHours()&0x7FFF;
    // Partitions above 32767 wrap the same way; for example, 32768 masks to 0.
    int task = taskId&0x7FFF;
    // 64 bit:: 15 bit of hours (32767 hours from 20111101), 15 bit of task id, 29 bits for each row;
    sequence = (long) hours << 44 | (long) task << 29 | (long) startRow;
    // Example: a stamp one hour after the reference with task 1 and row 1 gives 1<<44 | 1<<29 | 1
    // = 17592722915329.
    return sequence;
  }
  
  private int getTaskPartition() {
    // Falls back to partition 0 when the job configuration lacks the key.
    return UDFContext.getUDFContext().getJobConf().getInt("mapred.task.partition", 0);
  }


  @Override
  public Schema outputSchema(Schema input) {
    return new Schema(new Schema.FieldSchema("seqid", DataType.LONG));
  }
  
  /**
   * Prints packed ids for edge values: the largest 15-bit task, the largest 29-bit row, a row of
   * 2^29, and stamps further from the reference. Each call also overwrites the generator's
   * counter.
   */
  public static void main(String[] args) throws IOException {
    SequenceId generator = new SequenceId();
    String date = "2011110101";
    int task = 1;
    int row = 1;
    long seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2011110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = 1;
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2011110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29) - 1);
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2012110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29) - 1);
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2013110101";
    task = 1;
    row = 1;
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2013110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = 1;
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2013110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29) - 1);
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2014110101";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29) - 1);
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2015072807";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29) - 1);
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "2015072807";
    task = (int) (Math.pow(2, 15) - 1);
    row = (int) (Math.pow(2, 29));
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
    date = "20111101";
    task = 1;
    row = 1;
    seq = generator.computeSequenceStart (date, task, row);
    System.out.println("Seq = " + seq + "; date = " + date + "; task = " + task + "; row = " + row);
  }  
}
