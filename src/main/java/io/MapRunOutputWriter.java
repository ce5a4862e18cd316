/*
 * Declares a writer for sorted runs of map output. Records are written with their partition,
 * finish and reset close runs, and the spill count, the cached spill index records and the total
 * record count are read back.
 */
package io;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.mapred.SpillRecord;

import cyvalor.HeapEntry;

/*
 * Writes sorted runs of map output to a filesystem.
 */
public interface MapRunOutputWriter<K,V> {
	public int getNumSpills();
	public ArrayList<SpillRecord> getIndexCacheList();
	public void reset();
	public void finish() throws IOException;
	public void write(K k, V v, int partition);
	public void write(DataInputBuffer key, DataInputBuffer value, int runlet, int partition);
	public void write(HeapEntry<K,V> heapEntry);
	public long getTotalWrittenRecords();
}
