package com.linkedin.grandfathering;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.pig.impl.io.PigNullableWritable;

public class SimpleCustomPartitioner extends Partitioner<PigNullableWritable, Writable>  {

	@Override
	public int getPartition(PigNullableWritable key, Writable value, int numPartitions) {
		// Integer keys partition on their own value. With 4 partitions, key 7 goes to 3 and key -1
		// masks to 2147483647, also 3.
		if (key.getValueAsPigType() instanceof Integer) {
		        // mask the sign bit so negative keys still map to a valid partition
		        return ((((Integer)key.getValueAsPigType()).intValue() & Integer.MAX_VALUE) % numPartitions);
		     }
		     // Other key types spread by hashCode, masked the same way.
		     return ((key.hashCode() & Integer.MAX_VALUE) % numPartitions);
		
	}
}
