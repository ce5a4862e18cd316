package cyvalor;

import io.SynchronousWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.SpillRecord;

public class CyvaLor<K, V> {
	private final int memSize;// Memory Pool Capacity
	private PriorityQueue<HeapEntry<K, V>> values;
	private Boolean currentActiveStatus;
	private HeapEntry<K, V> lastSmallest;

	private final HeapEntryComparator<K, V> heapEntryComparator;

	private class HeapEntryComparator<K, V> implements
			Comparator<HeapEntry<K, V>> {
		private final Comparator<K> keyComparator;

		public HeapEntryComparator(Comparator<K> keyComparator) {
			this.keyComparator = keyComparator;
		}

		@Override
		public int compare(HeapEntry<K, V> o1, HeapEntry<K, V> o2) {
			int r = 0;
			// Compare activeness
			if (currentActiveStatus) {
				// While the current status is true, entries marked true sort first; when it is
				// false, false entries sort first, so the heap top is always from the run being
				// written.
				r = -o1.getActive().compareTo(o2.getActive());
			} else {
				r = o1.getActive().compareTo(o2.getActive());
			}
			if (r == 0) {
				// Compare partitions
				if (o1.getPartition() != o2.getPartition()) {
					// Subtraction is exact here only while both partition numbers stay small
					// non-negative ints; records come out grouped by partition, then by key.
					r = o1.getPartition() - o2.getPartition();
				} else {
					// Compare keys
					r = keyComparator.compare(o1.getKey(),
							o2.getKey());
				}
			}
			return r;
		}
	}

	private static final Log LOG = LogFactory
			.getLog(CyvaLor.class.getName());

	private final SynchronousWriter<K, V> originalOutputWriter;
	private ArrayList<SpillRecord> indexCacheList;

	public CyvaLor(int memSize, RawComparator<K> keyComparator,
			MapOutputFile mapOutputFile, FileSystem rfs, JobConf job,
			Class<K> keyClass, Class<V> valClass, CompressionCodec codec,
			Counters.Counter spilledRecordsCounter) throws IOException {
		// Mem pool capacity
		this.memSize = memSize;
		// Records start out in the "true" run
		this.currentActiveStatus = true;
		// Orders entries by run, partition and key
		this.heapEntryComparator = new HeapEntryComparator<K, V>(keyComparator);
		// Priority queue
		this.values = new PriorityQueue<HeapEntry<K, V>>(memSize,
				heapEntryComparator);
		// Initialize the writer
		this.originalOutputWriter = new SynchronousWriter<K, V>(mapOutputFile,
				rfs, job, keyClass, valClass, codec, spilledRecordsCounter);
		LOG.info("Replacement Selection object created successfully");

	}
	
	/**
	 * Adds a record to the memory pool. If the pool is not full, the record is
	 * put into the heap directly. If full, select the output record and
	 * implement replacement
	 */
	public void add(K key, V value, int partition) throws Exception {
		// The pool only fills up to memSize; after that every add writes one record out and puts
		// the new one in its place.
		if (this.values.size() < memSize) {
			HeapEntry<K, V> heapEntry = new HeapEntry<K, V>(key, value,
					partition, this.currentActiveStatus);
			// Directly used priority queue
			this.values.add(heapEntry);
		} else {
			selectAndReplace(key, value, partition);
		}
	}

	public synchronized int flush() throws IOException {

		return flushInternal();
	}

	public ArrayList<SpillRecord> getIndexCacheList() {
		return indexCacheList;
	}

	/**
	 * If the default disk writing method is executed, the corresponding
	 * information index files and output files will be written
	 */
	private int flushInternal() throws IOException {
		// Output in accordance with the rules
		if (originalOutputWriter != null) {
			// Every remaining entry is drained before finish, so no record is lost when add stops.
			processHeap();
			// After flushing the heap is gone, so a later add or flush would fail.
			this.values = null;
			originalOutputWriter.finish();
			indexCacheList = originalOutputWriter.getIndexCacheList();
			return originalOutputWriter.getNumSpills();
		}
		// Without any processing, -1 is set and no proper output file is
		// written to disk after sorting
		return -1;
	}

	/**
	 * Writes the smallest eligible record of the current run and replaces it
	 * in the heap with the new record, marked with the current status
	 */
	private void selectAndReplace(K key, V value, int partition) {
		// While data exists in the heap parent node, and the state of the
		// parent node is equal to the current state
		while ((values.peek() != null)
				&& (values.peek().getActive() == currentActiveStatus)) {
			// If the last output record is empty, initialize
			if (lastSmallest == null) {
				// A fresh run has no previous output, so the top is compared with itself and
				// always qualifies.
				lastSmallest = values.peek();
			}
			// If the top element ≥lastSmallest, write it out
			// and add the new record to the heap with the current state
			if (heapEntryComparator.compare(values.peek(), lastSmallest) >= 0) {
				// The top is at or above the last written entry, so writing it keeps the current
				// run in order.
				lastSmallest = values.poll();
				writeInternal(lastSmallest);
				// The new record is always tagged with the current status, even when it sorts
				// below lastSmallest.
				values.add(new HeapEntry<K, V>(key, value, partition, currentActiveStatus));
				break;
			} else { // Remove the current heap parent and mark it for the
						// next run
				HeapEntry<K, V> tempHeapEntry = values.poll();
				// An entry below the last output cannot join this run, so it is moved to the next
				// one, which sorts after every current entry.
				tempHeapEntry.setActive(!currentActiveStatus);
				values.add(tempHeapEntry);
				// Start a new run if the heap top now belongs to the next run
				this.revertStatus();
			}
		}
	}

	/**
	 * The heap is processed as an element after the last data record arrives
	 */
	private void processHeap() {
		// Heap loop
		while (!values.isEmpty()) {
			// If the heap is not empty, the state of the parent element is
			// equal to the current state
			if (values.peek().getActive() == currentActiveStatus) {
				// If the last output value is null, assign the current value as
				// the last output value
				if (lastSmallest == null) {
					lastSmallest = values.peek();
				}
				// If the current heap element ≥lastSmallest, write output
				// directly
				if (heapEntryComparator.compare(values.peek(), lastSmallest) >= 0) {
					lastSmallest = values.poll();
					writeInternal(lastSmallest);
				}
				// Otherwise, invert it and add it to the heap
				else {
					HeapEntry<K, V> tempHeapEntry = values.poll();
					tempHeapEntry.setActive(!currentActiveStatus);
					values.add(tempHeapEntry);
				}
			}
			// If the parent element state != the current state, reset the
			// writer and start the next run
			else {
				this.revertStatus();
			}
		}
	}

	/**
	 * Rollback default disk writer
	 */
	private void resetInternal() {
		if (originalOutputWriter != null) {
			originalOutputWriter.reset();
			System.out.println(this.values.size());
		}
	}

	/**
	 * If the heap top belongs to the other run: reset the default disk writer,
	 * flip the current state and clear the last output record
	 */
	private void revertStatus() {
		// Switching only when the top already carries the other status keeps a run open while any
		// current-status entry is left.
		if (values.size() > 0 && values.peek().getActive() != currentActiveStatus) {
			// Each run change resets the writer, so each run goes to its own spill.
			resetInternal();
			this.currentActiveStatus = !this.currentActiveStatus;
			this.lastSmallest = null;
		}
	}

	/**
	 * Writes the record to the output writer
	 */
	private void writeInternal(HeapEntry<K, V> h) {
		if (originalOutputWriter != null) {
			originalOutputWriter.write(h);
		}
	}

}
