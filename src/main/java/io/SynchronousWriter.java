/*
 * Writes map output records straight to spill files, one file per run, each split into one IFile
 * segment per reduce partition in ascending order. The constructor opens the first file through
 * start(). Each write moves forward to the record's partition, closing finished segments and
 * storing their offset and lengths in a SpillRecord. finish() closes the run, adds empty segments
 * for partitions after the last one written, then keeps the SpillRecord in memory or writes it to
 * an index file. reset() is finish() followed by start() on the next spill number.
 */
package io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapred.IndexRecord;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.MapTask;
import org.apache.hadoop.mapred.SpillRecord;

import cyvalor.HeapEntry;

public class SynchronousWriter<K,V> implements MapRunOutputWriter<K,V> {
	private static final Log LOG = LogFactory.getLog(SynchronousWriter.class.getName());
	
	private IFile.Writer<K,V> writer;
	private FileSystem rfs;
	private FSDataOutputStream outStream;
	private final MapOutputFile mapOutputFile;
	private int outputBufferSize;
	private final JobConf job;
	private final Class<K> keyClass;
	private final Class<V> valClass;
	private final CompressionCodec codec;
	private final Counters.Counter spilledRecordsCounter;
	private int numSpills = 0;
	private long recordCounter = 0;
	/**
	 * Grows only in finish(), so records of the run still open are not counted yet.
	 */
	private long recordsWrittenInTotal = 0;
	/**
	 * -1 means no segment has been started in the open file; finish() sets it back to -1.
	 */
	private int currentPartition = -1;
	/**
	 * Stream position where the current segment begins, used as the startOffset of its index
	 * record.
	 */
	private long segmentStart = -1;
	private SpillRecord spillRec;
	private ArrayList<SpillRecord> indexCacheList;
	/**
	 * Bytes of index records held in indexCacheList, checked against INDEX_CACHE_MEMORY_LIMIT
	 * before each SpillRecord is added.
	 */
	private int totalIndexCacheMemory;
	private static final int INDEX_CACHE_MEMORY_LIMIT = 1048576;
	
	public long getTotalWrittenRecords() {
		return recordsWrittenInTotal;
	}
	
	public SynchronousWriter(MapOutputFile mapOutputFile, FileSystem rfs, JobConf job, Class<K> keyClass, Class<V> valClass, CompressionCodec codec, Counters.Counter spilledRecordsCounter) {
		if (mapOutputFile == null) {
			throw new NullPointerException("mapOutputFile is null.");
		}
		
		if (rfs == null) {
			throw new NullPointerException("rfs is null.");
		}

		if (valClass == null) {
			throw new NullPointerException("valClass is null.");
		}
		
		if (keyClass == null) {
			throw new NullPointerException("keyClass is null.");
		}

		if (spilledRecordsCounter == null) {
			throw new NullPointerException("spilledRecordsCounter is null.");
		}

		this.mapOutputFile = mapOutputFile;
		this.job = job;
		this.keyClass = keyClass;
		this.valClass = valClass;
		this.codec = codec;
		this.spilledRecordsCounter = spilledRecordsCounter;
		this.rfs = rfs;
		this.outputBufferSize = 4096;
		this.indexCacheList = new ArrayList<SpillRecord>();
		
		start();
	}

	@Override
	public void finish() {
		try {
			if (writer != null) {
				if (recordCounter > 0) {
					LOG.info(String.format("Run number %d closed with %d records written. Starting new run file.", numSpills, recordCounter));
					recordsWrittenInTotal += recordCounter;
					recordCounter = 0;
				}
				
				// A run without records still gets a segment for partition 0.
				moveToPartition(0);
				// Closing first makes the writer's raw and compressed lengths final before
				// addIndexRecordToSpillRecords reads them.
				writer.close();
				addIndexRecordToSpillRecords();
				
				//It is possible that only a part of the partitions are being written within this output file.
				if (currentPartition < job.getNumReduceTasks() - 1) {
					//Make dummy entries for the empty partitions at the end.
					for (int i=currentPartition + 1; i<job.getNumReduceTasks(); i++) {
						// Each trailing partition gets a writer that is closed at once, giving a
						// segment with no records; with 4 reduce tasks and the last record in
						// partition 1, segments for partitions 2 and 3 are added here.
						segmentStart = outStream.getPos();
						currentPartition = i;
						writer = new IFile.Writer<K,V>(job, outStream, keyClass, valClass, codec, spilledRecordsCounter);
						writer.close();
						addIndexRecordToSpillRecords();
					}
				}

				addToCacheList();
			}
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
			// Wrapped unchecked because finish() in this class declares no IOException.
			throw new UncheckedIOException(e);
		} finally {
			// Cleared even when closing failed, so a repeated finish() skips all work and only
			// start() makes the writer usable again.
			writer = null;
			currentPartition = -1;
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			
			outStream = null;
		}
	}

	@Override
	public ArrayList<SpillRecord> getIndexCacheList() {
		return this.indexCacheList;
	}

	@Override
	public int getNumSpills() {
		return numSpills;
	}

	@Override
	public void reset() {
		finish();
		start();
	}

	@Override
	public void write(DataInputBuffer key, DataInputBuffer value, int run,
			int partition) {
		try {
			spillRecord(key, value, partition);
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void write(HeapEntry<K, V> h) {
		try {
			spillRecord(h.getKey(), h.getValue(), h.getPartition());
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
	
	@Override
	public void write(K k, V v, int partition) {
		try {
			spillRecord(k,v,partition);
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
	
	private void addIndexRecordToSpillRecords() throws IOException {
		IndexRecord rec = new IndexRecord();
		rec.startOffset = segmentStart;
		rec.rawLength = writer.getRawLength();
		rec.partLength = writer.getCompressedLength();
		// The record goes into the slot of currentPartition, which only moves forward within a
		// file, so each slot is filled once.
		spillRec.putIndex(rec, currentPartition);
	}
	
	private void addToCacheList() throws IOException {
		//An index record takes 24 bytes per partition.
		if (totalIndexCacheMemory >= INDEX_CACHE_MEMORY_LIMIT) {
			//numSpills was already advanced when this spill file was created.
			Path indexFilename = mapOutputFile.getSpillIndexFileForWrite(numSpills - 1, job.getNumReduceTasks() * MapTask.MAP_OUTPUT_INDEX_RECORD_LENGTH);
			// Once the cache holds at least the limit, this spill's index goes to its own index
			// file and is not added to indexCacheList, so that list covers only the spills before
			// the limit was reached.
			spillRec.writeToFile(indexFilename, job);
		}
		else {
			// The check comes before adding, so the cache can pass the limit once: with 100
			// partitions each spill adds 2400 bytes, the 437th spill is still cached at 1,048,800
			// bytes and the 438th goes to a file.
			indexCacheList.add(spillRec);
			totalIndexCacheMemory += spillRec.size() * MapTask.MAP_OUTPUT_INDEX_RECORD_LENGTH;
		}		
	}
	
	private void spillRecord(DataInputBuffer key, DataInputBuffer value, int partition) throws IOException {
		// moveToPartition only moves forward, so a partition below currentPartition leaves the
		// record in the current segment.
		moveToPartition(partition);
		// IFile.Writer counts the records it wrote into spilledRecordsCounter when it closes.
		writer.append(key, value);
		recordCounter++;
	}

	private void spillRecord(K key, V value, int partition) throws IOException {
		moveToPartition(partition);
		writer.append(key, value);
		recordCounter++;
	}

	/**
	 * Ends the current segment and starts one for each partition up to the given one, so that a
	 * partition the run holds no record of still gets an empty segment. The first segment of a
	 * file uses the writer that start() opened.
	 */
	private void moveToPartition(int partition) throws IOException {
		// Moving from partition 0 to 2: segment 0 is closed and indexed, segment 1 is opened, then
		// closed empty on the next pass, and segment 2 is opened.
		while (currentPartition < partition) {
			if (currentPartition >= 0) {
				writer.close();
				addIndexRecordToSpillRecords();
				writer = new IFile.Writer<K,V>(job, outStream, keyClass, valClass, codec, spilledRecordsCounter);
			}
			// Read before the new writer writes anything, so it marks the segment's first byte.
			segmentStart = outStream.getPos();
			currentPartition++;
		}
	}

	private void start() {
		try {
			// Post-increment: the file uses the current spill number and numSpills then counts it,
			// which is why addToCacheList uses numSpills - 1.
			Path p = mapOutputFile.getSpillFileForWrite(numSpills++, -1);
			outStream = rfs.create(p, true, outputBufferSize);
			writer = new IFile.Writer<K,V>(job, outStream, keyClass, valClass, codec, spilledRecordsCounter);
			// A new SpillRecord per file with one slot per reduce task, filled as segments close.
			spillRec = new SpillRecord(job.getNumReduceTasks());			
			LOG.info("Created a spill output file for write.");
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}
}
