package io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.io.serializer.Serializer;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.SpillRecord;

import cyvalor.HeapEntry;

/*
 * Copies each record into a RingBuffer page and returns; a background thread writes the pages,
 * in order, through a SynchronousWriter of its own.
 */
public class AsynchronousWriter<K,V> implements MapRunOutputWriter<K,V> {
	private static final Log LOG = LogFactory.getLog(AsynchronousWriter.class.getName());

	/**
	 * Page entries start with an int: a partition, which is followed by the key length, the value
	 * length and their bytes, or one of these marks.
	 */
	private static final int END_OF_PAGE = -1;
	/**
	 * Partitions are never negative, so these marks cannot be mistaken for one.
	 */
	private static final int NEW_RUN = -2;
	private static final int PAGE_COUNT = 8;
	// Far larger than the collector's largest record, 1 KiB for key and value together.
	private static final int PAGE_SIZE = 64 * 1024;

	private final SynchronousWriter<K,V> writer;
	/**
	 * Eight pages of 64 KiB; the producer blocks only when all eight are waiting to be written.
	 */
	private final RingBuffer ringBuffer = new RingBuffer(PAGE_COUNT, PAGE_SIZE);
	private final Thread consumer;
	private ByteBuffer page;
	private final DataOutputBuffer serialized = new DataOutputBuffer();
	private final Serializer<K> keySerializer;
	private final Serializer<V> valSerializer;
	/**
	 * Set by the consumer thread and checked by it between records; finish() reads it after the
	 * join.
	 */
	private volatile RuntimeException failure;

	public AsynchronousWriter(MapOutputFile mapOutputFile, FileSystem rfs, JobConf job, Class<K> keyClass, Class<V> valClass, CompressionCodec codec, Counters.Counter spilledRecordsCounter) throws IOException {
		this.writer = new SynchronousWriter<K,V>(mapOutputFile, rfs, job, keyClass, valClass, codec, spilledRecordsCounter);
		SerializationFactory serializationFactory = new SerializationFactory(job);
		keySerializer = serializationFactory.getSerializer(keyClass);
		// Both serializers write into the same buffer, so the value's bytes follow the key's and
		// write(K, V) splits them at the key length.
		keySerializer.open(serialized);
		valSerializer = serializationFactory.getSerializer(valClass);
		valSerializer.open(serialized);
		// The producer always holds a page, from here until finish().
		nextPage();
		consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				consume();
			}
		}, "AsynchronousWriter");
		// A daemon thread does not keep the JVM alive if finish() is never called.
		consumer.setDaemon(true);
		consumer.start();
	}

	/**
	 * Writes the records of each page, in order, until the buffer is finished and empty. After a
	 * write fails, the pages are only released, so the producer never waits for good, and finish()
	 * throws the failure.
	 */
	private void consume() {
		DataInputBuffer key = new DataInputBuffer();
		DataInputBuffer value = new DataInputBuffer();
		try {
			byte[] data;
			while ((data = ringBuffer.consumeRequest()) != null) {
				ByteBuffer entries = ByteBuffer.wrap(data);
				int partition;
				try {
					// Once a write has failed, the rest of each page is skipped.
					while (failure == null && (partition = entries.getInt()) != END_OF_PAGE) {
						if (partition == NEW_RUN) {
							// A run mark has no lengths after it, so the next int starts the next
							// entry.
							writer.reset();
							continue;
						}
						int keyLength = entries.getInt();
						int valueLength = entries.getInt();
						// Key and value are views into the page array, valid only until the page
						// is released.
						key.reset(data, entries.position(), keyLength);
						value.reset(data, entries.position() + keyLength, valueLength);
						entries.position(entries.position() + keyLength + valueLength);
						writer.write(key, value, 0, partition);
					}
				} catch (RuntimeException e) {
					failure = e;
				}
				// Released even after a failure, so the producer keeps getting pages.
				ringBuffer.consumeRelease();
			}
		} catch (InterruptedException e) {
			LOG.error("Log error..." + e.getMessage());
		}
	}

	/**
	 * Hands over the current page and requests the next one when the current one lacks the given
	 * room besides the end of page mark.
	 */
	private void ensureRoom(int length) {
		// The extra 4 bytes keep room for the end of page mark; a 10-byte key and 20-byte value
		// need 12 + 30 + 4 = 46 bytes.
		if (page.remaining() < length + 4) {
			page.putInt(END_OF_PAGE);
			ringBuffer.produceRelease();
			nextPage();
		}
	}

	private void nextPage() {
		try {
			page = ByteBuffer.wrap(ringBuffer.produceRequest());
		} catch (InterruptedException e) {
			LOG.error("Log error..." + e.getMessage());
		}
	}

	private void put(int partition, byte[] keyData, int keyStart, int keyLength, byte[] valueData, int valueStart, int valueLength) {
		// 12 bytes for the partition, key length and value length ints.
		ensureRoom(12 + keyLength + valueLength);
		page.putInt(partition).putInt(keyLength).putInt(valueLength);
		page.put(keyData, keyStart, keyLength).put(valueData, valueStart, valueLength);
	}

	@Override
	public void write(DataInputBuffer key, DataInputBuffer value, int runlet, int partition) {
		// A DataInputBuffer's length is its end offset, so length minus position is the number of
		// bytes left.
		put(partition, key.getData(), key.getPosition(), key.getLength() - key.getPosition(),
				value.getData(), value.getPosition(), value.getLength() - value.getPosition());
	}

	@Override
	public void write(K k, V v, int partition) {
		try {
			// Reset before each record so the key starts at offset 0.
			serialized.reset();
			keySerializer.serialize(k);
			int keyLength = serialized.getLength();
			valSerializer.serialize(v);
			put(partition, serialized.getData(), 0, keyLength, serialized.getData(), keyLength, serialized.getLength() - keyLength);
		} catch (IOException e) {
			LOG.error("Log error..." + e.getMessage());
		}
	}

	@Override
	public void write(HeapEntry<K, V> h) {
		write(h.getKey(), h.getValue(), h.getPartition());
	}

	/**
	 * Marks the place in the record stream where the next run starts.
	 */
	@Override
	public void reset() {
		// 4 bytes for the mark; ensureRoom also keeps 4 for the end of page mark.
		ensureRoom(4);
		page.putInt(NEW_RUN);
	}

	@Override
	public void finish() throws IOException {
		// The current page is closed even when empty; the consumer then reads the end mark first.
		page.putInt(END_OF_PAGE);
		ringBuffer.produceRelease();
		// Set after the last release so the consumer still drains every page before it stops.
		ringBuffer.setFinished();
		try {
			// Waiting for the consumer means every page is written and the inner writer is no
			// longer used by two threads.
			consumer.join();
		} catch (InterruptedException e) {
			LOG.error("Log error..." + e.getMessage());
		}
		if (failure != null) {
			throw failure;
		}
		// The inner writer is finished only when every record has reached it without a failure.
		writer.finish();
	}

	@Override
	public int getNumSpills() {
		return writer.getNumSpills();
	}

	@Override
	public ArrayList<SpillRecord> getIndexCacheList() {
		return writer.getIndexCacheList();
	}

	@Override
	public long getTotalWrittenRecords() {
		return writer.getTotalWrittenRecords();
	}
}
