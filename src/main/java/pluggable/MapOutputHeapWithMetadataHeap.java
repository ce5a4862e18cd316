package pluggable;

import io.AsynchronousWriter;
import io.MapRunOutputWriter;
import io.SynchronousWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import memorymanagement.ManageWithLinkedList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.io.serializer.Serializer;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapred.IndexRecord;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapOutputCollector;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.MapTask;
import org.apache.hadoop.mapred.Merger;
import org.apache.hadoop.mapred.RawKeyValueIterator;
import org.apache.hadoop.mapred.SpillRecord;
import org.apache.hadoop.mapred.Task;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.util.IndexedSortable;
import org.apache.hadoop.util.Progress;
import org.apache.hadoop.util.ReflectionUtils;

import cyvalor.CyvaLorCounter;
import cyvalor.Timer;

/**
 * Map output collector that generates runs by replacement selection over a
 * heap of record metadata.
 *
 * @param <K> The type of the key.
 * @param <V> The type of the value.
 */
public class MapOutputHeapWithMetadataHeap<K, V> implements MapOutputCollector<K, V>, IndexedSortable {

  /**
   * Upper bound in bytes on one serialized key and value together; the transition buffer is sized
   * to it and Buffer.write rejects any write that would pass it.
   */
  private static final int MAX_RECORD_SIZE = 1 * 1024;
  private static final Log LOG = LogFactory.getLog(MapOutputHeapWithMetadataHeap.class.getName());
  private int partitions;
  private JobConf job;
  private Task.TaskReporter reporter;
  private Class<K> keyClass;
  private Class<V> valClass;
  private RawComparator<K> comparator;
  private SerializationFactory serializationFactory;
  private Serializer<K> keySerializer;
  private Serializer<V> valSerializer;

  final BlockingBuffer bb = new BlockingBuffer();
  private Task.CombinerRunner<K, V> combinerRunner;
  private Task.CombineOutputCollector<K, V> combineCollector;
  // Compression for map-outputs
  private CompressionCodec codec = null;

  private MapRunOutputWriter<K, V> outputWriter;

  /**
   * Number of key bytes copied into each metadata entry as the key prefix, matching the 8-byte
   * KEY_PREFIX field.
   */
  private final static int keyPrefixLength = 8;
 
  
  /**
   * One element buffer which is needed to serialize and copy each key and value
   * from a serializer to the main buffer.
   */
  private byte[] transitionBuffer;
  /**
   * The array is used to store the key of the last record written
   * out, and to compare the incoming record.
   */
  private byte[] lastSpilledRecordKey;
  /**
   * Only the first lastSpilledRecordKeyLength bytes of lastSpilledRecordKey are valid, because the
   * array is reused and only grows.
   */
  private int lastSpilledRecordKeyLength;
  /**
   * Metadata entry of the last record written to a run; it is compared with each incoming entry to
   * choose that entry's run.
   */
  private byte[] lastSpilledRecord;
  /**
   * Scratch metadata entry of HEAP_ENTRY_LENGTH bytes, filled through bbIncomingRecord for every
   * collected record and then copied into the heap by put.
   */
  private byte[] incomingRecord;
  private ByteBuffer bbIncomingRecord;
  /**
   * Stays false until the first flush; until then every record joins the current run, since no
   * written key exists to compare against.
   */
  private boolean isAnyRecordSpilled = false;
  /**
   * Manages the blocks of the main buffer in a linked list
   * implementation composed of extents and blocks.
   */
  private ManageWithLinkedList theManager;
  /* Selection tree with metadata and key. */
  private MetadataHeap selectionTree;
  private int currentRun;
  /**
   * Byte count written into transitionBuffer for the current record; collect resets it to 0, and
   * Buffer.write advances it for both key and value.
   */
  public int writtenBytesSoFar;
  // TODO Record serialized key values have variable length at the moment
  private DataInputBuffer keyBuffer;
  private DataInputBuffer valueBuffer;
  private FileSystem rfs;
  private Counters.Counter mapOutputByteCounter;
  private Counters.Counter mapOutputRecordCounter;
  private Counters.Counter fileOutputByteCounter;
  private Counters.Counter memoryResetRsCounter;
  private Counters.Counter mapOutputBlockRecordByteCounter;
  private Counters.Counter decidedWithKeyPrefix;
  private Counters.Counter decidedWithFullKey;
  private Counters.Counter recordUndecided;
  private MapTask mapTask;
  private MapOutputFile mapOutputFile;
  private Progress sortPhase;
  private Counters.Counter spilledRecordsCounter;
  private int minSpillsForCombine;
  /**
   * The buffer is used to save key and values in a linked list implementation
   * composed of extents and blocks.
   */
  private byte[] kvbuffer;
  /**
   * The size of the extents the main buffer is divided into.
   */
  private int extentSize;
  /**
   * The minimum size of block to grab to partially store a record.
   */
  private int minBlockSize;
  /**
   * The size of the main buffer in memory.
   */
  private int kvbufferSize;

  /**
   * The IndexedSortable methods are not used for sorting here, because ordering is kept by
   * MetadataHeap.
   */
  public int compare(int i, int j) {
    throw new NotImplementedException();
  }

  public void swap(int i, int j) {
    throw new NotImplementedException();
  }

  /**
   * Reads the sort settings, sizes the main buffer and metadata heap, picks the run writer and
   * sets up counters, codec and combiner. It throws IOException on an out-of-range setting.
   */
  public void init(MapOutputCollector.Context context
  ) throws IOException, ClassNotFoundException {
    job = context.getJobConf();
    reporter = context.getReporter();
    mapTask = context.getMapTask();
    mapOutputFile = mapTask.getMapOutputFile();
    sortPhase = mapTask.getSortPhase();
    spilledRecordsCounter = reporter.getCounter(TaskCounter.SPILLED_RECORDS);
    partitions = job.getNumReduceTasks();
    rfs = FileSystem.getLocal(job).getRaw();

    //sanity checks
    final float spillper =
        job.getFloat("io.sort.spill.percent",(float)0.8);
    final float recper =
        job.getFloat("io.sort.record.percent",(float)0.05);
    final int sortmb = job.getInt("io.sort.mb", 100);
    if (spillper > (float)1.0 || spillper < (float)0.0) {
      throw new IOException("Invalid \"io.sort.spill.percent\": " + spillper);
    }
    // The record percentage must lie in [0.01, 1.0] even though it is only checked here.
    if (recper > (float)1.0 || recper < (float)0.01) {
      throw new IOException("Invalid \"io.sort.record.percent\": " + recper);
    }
    // Accepts only values that fit in 11 bits (0 to 2047 MB), so that sortmb << 20 stays within a
    // positive int.
    if ((sortmb & 0x7FF) != sortmb) {
      throw new IOException(
          "Invalid \"io.sort.mb\": " + sortmb);
    }
    LOG.info("io.sort.mb = "+sortmb);

    // Initialise other arrays
    lastSpilledRecord = new byte[MetadataHeap.HEAP_ENTRY_LENGTH];
    // 2^8 = 256 bytes to start; restoreMemoryAndSaveKey grows it when a longer key is written.
    lastSpilledRecordKey = new byte[(int) Math.pow(2, keyPrefixLength)];
    lastSpilledRecordKeyLength = 0;
    incomingRecord = new byte[MetadataHeap.HEAP_ENTRY_LENGTH];
    bbIncomingRecord = ByteBuffer.wrap(incomingRecord);
    comparator = job.getOutputKeyComparator();
    keyClass = (Class<K>)job.getMapOutputKeyClass();
    valClass = (Class<V>)job.getMapOutputValueClass();
    serializationFactory = new SerializationFactory(job);
    keySerializer = serializationFactory.getSerializer(keyClass);
    // Both serializers write into bb, which forwards bytes to transitionBuffer at
    // writtenBytesSoFar, so the value lands right after the key.
    keySerializer.open(bb);
    valSerializer = serializationFactory.getSerializer(valClass);
    valSerializer.open(bb);
    //Set extent size and minimum block size
    extentSize = 8 * 1024; // 8K
    minBlockSize = 32; // 32B

    //Allocate the main buffer
    int maxMemUsage = sortmb << 20;
    //TODO: put the percentage as a tuning parameter or compute as available JVM
    // heap size percentage
    maxMemUsage = (int) (maxMemUsage * 0.90);
    // Rounds down to a whole number of extents. For example, io.sort.mb = 100 gives 104857600 *
    // 0.9 = 94371840 bytes, which becomes 11520 extents of 8192, or 94371840 bytes.
    kvbufferSize = (maxMemUsage / extentSize) * extentSize;
    kvbuffer = new byte[kvbufferSize];
    //TODO: configurable number of records held in metadata.
    int maxMetadataSize = (int) 1e7;
    // Sets a fixed capacity of ten million entries; at 32 bytes each plus one unused slot, this is
    // about 320 MB of heap array.
    selectionTree = new MetadataHeap(maxMetadataSize);

    LOG.info("MapOutputHeapWithMetadataHeap buffer = " + kvbufferSize);
    LOG.info("MapOutputHeapWithMetadataHeap metadata (in records) = "+maxMetadataSize);
    System.out.println("MapOutputHeapWithMetadataHeap buffer = " + kvbufferSize);
    System.out.println("MapOutputHeapWithMetadataHeap metadata (in records) = "+maxMetadataSize);

    // This codec is used by the run writer and by mergeParts for the spill segments and the final
    // file.
    if (job.getCompressMapOutput()) {
      Class<? extends CompressionCodec> codecClass =
          job.getMapOutputCompressorClass(DefaultCodec.class);
      codec = ReflectionUtils.newInstance(codecClass, job);
    } else {
      codec = null;
    }
    // Initialise writer
    if (job.getBoolean("map.output.writer", true)) {
      outputWriter = new AsynchronousWriter<>(mapOutputFile, rfs, job, 
              keyClass, valClass, codec, spilledRecordsCounter);
      LOG.info("Map run output writer ASYNCHRONOUS");
      System.out.println("Map run output writer ASYNCHRONOUS");
    }
    else {
      outputWriter = new SynchronousWriter<>(mapOutputFile, rfs, job, 
              keyClass, valClass, codec, spilledRecordsCounter);
      LOG.info("Map run output writer SYNCHRONOUS");
      System.out.println("Map run output writer SYNCHRONOUS");
    }

    transitionBuffer = new byte[MAX_RECORD_SIZE];
    
    // Manages the main buffer as kvbufferSize / extentSize extents, handing out blocks of at least
    // minBlockSize bytes.
    theManager = new ManageWithLinkedList(kvbufferSize / extentSize, extentSize, minBlockSize);
    currentRun = 0;
    writtenBytesSoFar = 0;
    keyBuffer = new DataInputBuffer();
    valueBuffer = new DataInputBuffer();
    // Initialise counters
    mapOutputByteCounter = reporter.getCounter(TaskCounter.MAP_OUTPUT_BYTES);
    mapOutputRecordCounter = reporter.getCounter(TaskCounter.MAP_OUTPUT_RECORDS);
    fileOutputByteCounter = reporter.getCounter(TaskCounter.MAP_OUTPUT_MATERIALIZED_BYTES);
    memoryResetRsCounter = reporter.getCounter(CyvaLorCounter.MEMORY_RESET);
    mapOutputBlockRecordByteCounter = reporter.getCounter(CyvaLorCounter.MEMORY_BLOCK_RECORD_SIZE);
    decidedWithKeyPrefix = reporter.getCounter(CyvaLorCounter.DECIDED_WITH_KEY_PREFIX);
    decidedWithFullKey = reporter.getCounter(CyvaLorCounter.DECIDED_WITH_FULL_KEY);
    recordUndecided = reporter.getCounter(CyvaLorCounter.UNDECIDED);
    
    // Initialize the combiner
    minSpillsForCombine = job.getInt("mapreduce.map.combine.minspills", 3);
    Counters.Counter combineInputCounter =
        reporter.getCounter(TaskCounter.COMBINE_INPUT_RECORDS);
    // When no combiner is configured, combinerRunner is null and mergeParts always writes merged
    // output directly.
    combinerRunner = Task.CombinerRunner.create(job, getTaskID(),
        combineInputCounter,
        reporter, null);
    if (combinerRunner != null) {
      Counters.Counter combineOutputCounter =
        reporter.getCounter(TaskCounter.COMBINE_OUTPUT_RECORDS);
      combineCollector= new Task.CombineOutputCollector(combineOutputCounter, reporter, job);
    }
    else {
      combineCollector = null;
    }

  }

  /**
   * Serializes the record into the transition buffer, finds room for it in the main buffer by
   * flushing records to runs as needed, then adds its metadata to the selection tree. It throws
   * IOException on a wrong key or value class or a partition outside [0, partitions).
   */
  public void collect(K key, V value, int partition
  ) throws IOException, InterruptedException {
    reporter.progress();
    Timer.checkIn();
    if (key.getClass() != keyClass) {
      throw new IOException("Type mismatch in key from map: expected "
          + keyClass.getName() + ", recieved "
          + key.getClass().getName());
    }
    if (value.getClass() != valClass) {
      throw new IOException("Type mismatch in value from map: expected "
          + valClass.getName() + ", recieved "
          + value.getClass().getName());
    }
    if (partition < 0 || partition >= partitions) {
      throw new IOException("Illegal partition for " + key + " (" + partition
          + ")");
    }

    // Key and value are serialized back to back from offset 0, so keyLength is the key size and
    // recordLength is key plus value.
    writtenBytesSoFar = 0;
    keySerializer.serialize(key);
    int keyLength = writtenBytesSoFar;
    valSerializer.serialize(value);
    int recordLength = writtenBytesSoFar;

    long memoryBlock = 0;
    // Repeats until the manager grants a block; each pass writes records out of the selection tree
    // and returns their blocks to the manager.
    while (true) {
      // The result packs the block address in its high 32 bits and the block length in its low 32
      // bits; -1 means no block is free.
      memoryBlock = theManager.grabMemoryLong(recordLength);
      if (memoryBlock > -1) {
        break;
      }
      // Free memory by flushing records from the selection tree
      flushFromSelectionTree();
    }

    // Copies as many bytes as the block length (the low 32 bits) to the block address (the high 32
    // bits).
    System.arraycopy(transitionBuffer, 0, kvbuffer, (int) (memoryBlock >> 32), (int) memoryBlock);
    addToSelectionTree(partition, keyLength, recordLength, memoryBlock);
  }

  /**
   * Builds the 32-byte metadata entry for the record and inserts it into the heap, with its run
   * chosen by comparison against the last written record.
   */
  private void addToSelectionTree(int partition, int keyLength, int recordLength, long memoryBlock) {
    // Frees at least one heap slot before put, because put returns false on a full heap and the
    // entry would otherwise be dropped.
    if (selectionTree.isFull()) {
      flushFromSelectionTree();
    }

    // Save partition, key and record metadata
    bbIncomingRecord.position(MetadataHeap.PARTITION);
    bbIncomingRecord.putInt(partition);
    // The prefix starts after the key's serialized length; its bytes past the end of a short key
    // would come from the value, so they are zeroed.
    int keyStart = WritableUtils.decodeVIntSize(transitionBuffer[0]);
    bbIncomingRecord.put(transitionBuffer, keyStart, keyPrefixLength);
    Arrays.fill(incomingRecord, MetadataHeap.KEY_PREFIX + Math.max(0, Math.min(keyPrefixLength, keyLength - keyStart)),
        MetadataHeap.KEY_LENGTH, (byte) 0);
    bbIncomingRecord.putInt(keyLength);
    bbIncomingRecord.putInt(recordLength);
    int memoryBlockAddress = (int) (memoryBlock >> 32);
    bbIncomingRecord.putInt(memoryBlockAddress);
    bbIncomingRecord.putInt((int) memoryBlock);

    // Deciding run for the incoming record
    int newRun = -1;
    if (isAnyRecordSpilled) {
      // A record that sorts before the last written record cannot extend the current run, so it is
      // placed in the next run.
      if (compareLastRecordToIncomingRecord(memoryBlockAddress, keyLength) > 0) {
        newRun = currentRun + 1;
      } else {
        // If at least a record has been written to disk then the new
        // record can still go in the same run, since it is greater than
        // the last record written. Selection sorts runs.
        newRun = currentRun;
      }
    } else {
      newRun = currentRun;
    }
    // The run sits in the most significant bytes of the entry, so the heap orders all of run N
    // before run N+1.
    bbIncomingRecord.putInt(MetadataHeap.RUN, newRun);
    // Push the array into the selection tree
    selectionTree.put(incomingRecord);
  }

  /**
   * Compares the last written entry with incomingRecord over partition and key prefix (offsets 4
   * to 16), and falls back to the full keys only on a tie. A positive result means the incoming
   * record belongs to a later run.
   */
  private int compareLastRecordToIncomingRecord(int incomingBlockAddress, int incomingKeyLength) {
    int r = WritableComparator.compareBytes(lastSpilledRecord,
            MetadataHeap.PARTITION,
            MetadataHeap.KEY_LENGTH - MetadataHeap.PARTITION,
            incomingRecord,
            MetadataHeap.PARTITION,
            MetadataHeap.KEY_LENGTH - MetadataHeap.PARTITION);
    if (r == 0) {
      r = this.comparator.compare(this.lastSpilledRecordKey,
              0,
              lastSpilledRecordKeyLength,
              this.kvbuffer,
              incomingBlockAddress,
              incomingKeyLength);
    }
    return r;
  }

  /**
   * Writes up to 1000 records per call when the heap holds more than 1000, so that many blocks are
   * returned at once; otherwise it writes one record.
   */
  private void flushFromSelectionTree() {
    isAnyRecordSpilled = true;
    // Flush in bulk
    if (selectionTree.size()>1000) {
      for (int i = 0; i < 1000; i++) {
        flushToWriter(false);
      }
    }
    else {
      flushToWriter(false);
    }
  }

  /**
   * Writes the top entry to the output writer and pops it. On an empty heap it instead rebuilds
   * the memory manager over the whole buffer, because no block is then in use.
   */
  private void flushToWriter(boolean isFinalFlush) {
    // The manager cannot satisfy a request even with nothing held, so it starts over with a fresh
    // layout.
    if (selectionTree.isEmpty()) {
      memoryResetRsCounter.increment(1);
      this.theManager = new ManageWithLinkedList(kvbufferSize / extentSize, extentSize, minBlockSize);
      return;
    }
    // Sets a new run if necessary
    if (selectionTree.getIntFieldAtTheTop(MetadataHeap.RUN) > currentRun) {
      outputWriter.reset();
      currentRun = selectionTree.getIntFieldAtTheTop(MetadataHeap.RUN);
    }
    //Restore memory block of the spilled record and save its key
    if (!isFinalFlush) {
      //When flushing last records there is no need to save the last record key.
      restoreMemoryAndSaveKey(selectionTree.getIntFieldAtTheTop(MetadataHeap.BLOCK_ADDRESS),
              selectionTree.getIntFieldAtTheTop(MetadataHeap.BLOCK_LENGTH),
              selectionTree.getIntFieldAtTheTop(MetadataHeap.KEY_LENGTH));
    }
    // Writes to disk the spilled record
    writeToSpill(selectionTree.getIntFieldAtTheTop(MetadataHeap.PARTITION),
            selectionTree.getIntFieldAtTheTop(MetadataHeap.KEY_LENGTH),
            selectionTree.getIntFieldAtTheTop(MetadataHeap.RECORD_LENGTH),
            selectionTree.getIntFieldAtTheTop(MetadataHeap.BLOCK_ADDRESS),
            selectionTree.getIntFieldAtTheTop(MetadataHeap.BLOCK_LENGTH),
            selectionTree.getIntFieldAtTheTop(MetadataHeap.RUN)); // pop does an heapify

    // save the metadata of the last written record to compare with the incoming and deciding the run
    lastSpilledRecord = selectionTree.pop();
  }

  /**
   * Returns the block to the manager and copies the key bytes out of it. The copy is taken after
   * the block is released, so it relies on nothing writing to kvbuffer in between.
   */
  private void restoreMemoryAndSaveKey(int blockAddress, int blockLength, int keyLength) {
    theManager.restoreMemoryBlock(blockAddress, blockLength);
    if (keyLength > lastSpilledRecordKey.length)
    {
      // Grows at least twofold to limit reallocations, or to the exact key length if that is
      // larger.
      lastSpilledRecordKey = new byte[Math.max(keyLength, lastSpilledRecordKey.length * 2)];
    }
    System.arraycopy(this.kvbuffer,
            blockAddress,
            this.lastSpilledRecordKey,
            0,
            keyLength);
    lastSpilledRecordKeyLength = keyLength;
  }

  /**
   * Wraps the record bytes in kvbuffer without copying and passes them to the writer under the
   * given run and partition.
   */
  private void writeToSpill(int partition, int keyLength, int recordLength,
          int blockAddress, int blockLength, int run) {
    keyBuffer.reset(kvbuffer, blockAddress, keyLength);
    valueBuffer.reset(kvbuffer, blockAddress + keyLength, recordLength - keyLength);
    mapOutputRecordCounter.increment(1);
    mapOutputByteCounter.increment(recordLength);
    mapOutputBlockRecordByteCounter.increment(blockLength);

    outputWriter.write(keyBuffer, valueBuffer, run, partition);
  }

  /**
   * Drains the heap into runs, finishes the writer, drops the large buffers so the GC can reclaim
   * them, and merges the runs into the final output and index files.
   */
  public void flush() throws IOException, InterruptedException, ClassNotFoundException {
    LOG.info("Starting flush of map output");
    while (selectionTree.size() > 0) {
      // Final flushes skip saving the key, because no record will be compared against it
      // afterwards.
      flushToWriter(true);
    }
    Timer.checkOut("Run generation: ");
    outputWriter.finish();
    // Release pre-allocated memory to be freed by GC
    selectionTree = null;
    kvbuffer = null;
    transitionBuffer = null;
    theManager =  null;
    // final merge
    Timer.checkIn();
    // The run count and index list come from the writer only after finish.
    mergeParts(outputWriter.getNumSpills(), outputWriter.getIndexCacheList());
    Timer.checkOut("Merge: ");
    LOG.info(MapOutputHeapWithMetadataHeap.class.getName() + " wrote " + mapOutputRecordCounter.getCounter() + " records.");
    Path outputPath = mapOutputFile.getOutputFile();
    fileOutputByteCounter.increment(rfs.getFileStatus(outputPath).getLen());
    printCounters();
  }

  public void close() throws IOException, InterruptedException {
    outputWriter = null;
  }

  private TaskAttemptID getTaskID() {
    return mapTask.getTaskID();
  }

  @SuppressWarnings("unchecked")
  private void mergeParts(int numSpills, ArrayList<SpillRecord> indexCacheList)
          throws IOException, InterruptedException, ClassNotFoundException {
    // get the approximate size of the final output/index files
    long finalOutFileSize = 0;
    long finalIndexFileSize = 0;
    final Path[] filename = new Path[numSpills];
    final TaskAttemptID mapId = getTaskID();

    for (int i = 0; i < numSpills; i++) {
      filename[i] = mapOutputFile.getSpillFile(i);
      finalOutFileSize += rfs.getFileStatus(filename[i]).getLen();
    }
    // A single run is already sorted and partitioned, so it is renamed into place instead of
    // merged. Its index comes either from the file on disk or from the cached SpillRecord.
    if (numSpills == 1) { //the spill is the final output
      rfs.rename(filename[0], new Path(filename[0].getParent(), "file.out"));
      if (indexCacheList.size() == 0) {
        rfs.rename(mapOutputFile.getSpillIndexFile(0),
                new Path(filename[0].getParent(), "file.out.index"));
      } else {
        indexCacheList.get(0).writeToFile(
                new Path(filename[0].getParent(), "file.out.index"), job);
      }
      sortPhase.complete();
      return;
    }

    // read in paged indices
    for (int i = indexCacheList.size(); i < numSpills; ++i) {
      Path indexFileName = mapOutputFile.getSpillIndexFile(i);
      indexCacheList.add(new SpillRecord(indexFileName, job));
    }

    //make correction in the length to include the sequence file header
    //lengths for each partition
    finalOutFileSize += partitions * APPROX_HEADER_LENGTH;
    finalIndexFileSize = partitions * MAP_OUTPUT_INDEX_RECORD_LENGTH;
    Path finalOutputFile =
        mapOutputFile.getOutputFileForWrite(finalOutFileSize);
    Path finalIndexFile =
        mapOutputFile.getOutputIndexFileForWrite(finalIndexFileSize);

    //The output stream for the final single output file
    FSDataOutputStream finalOut = rfs.create(finalOutputFile, true, 4096);

    // With no runs, an empty IFile segment is still written for every partition, so each reducer
    // finds a valid segment.
    if (numSpills == 0) {
      //create dummy files
      IndexRecord rec = new IndexRecord();
      SpillRecord sr = new SpillRecord(partitions);
      try {
        for (int i = 0; i < partitions; i++) {
          long segmentStart = finalOut.getPos();
          IFile.Writer<K, V> writer =
              new IFile.Writer<K, V>(job, finalOut, keyClass, valClass, codec, null);
          writer.close();
          rec.startOffset = segmentStart;
          rec.rawLength = writer.getRawLength();
          rec.partLength = writer.getCompressedLength();
          sr.putIndex(rec, i);
        }
        sr.writeToFile(finalIndexFile, job);
      } finally {
        finalOut.close();
      }
      sortPhase.complete();
      return;
    }
    {
      sortPhase.addPhases(partitions); // Divide sort phase into sub-phases

      IndexRecord rec = new IndexRecord();
      final SpillRecord spillRec = new SpillRecord(partitions);
      // For each partition, one segment per run is merged into a single sorted segment of the
      // final file, and its offsets are recorded in the index.
      for (int parts = 0; parts < partitions; parts++) {
        //create the segments to be merged
        List<Merger.Segment<K, V>> segmentList =
            new ArrayList<Merger.Segment<K, V>>(numSpills);
        for (int i = 0; i < numSpills; i++) {
          IndexRecord indexRecord = indexCacheList.get(i).getIndex(parts);

          Merger.Segment<K, V> s =
              new Merger.Segment<K, V>(job, rfs, filename[i], indexRecord.startOffset,
                  indexRecord.partLength, codec, true);
          segmentList.add(i, s);

          if (LOG.isDebugEnabled()) {
            LOG.info("MapId=" + mapId + " Reducer=" + parts +
                "Spill =" + i + "(" + indexRecord.startOffset + "," +
                indexRecord.rawLength + ", " + indexRecord.partLength + ")");
          }
        }

        int mergeFactor = job.getInt("mapreduce.task.io.sort.factor", 100);
        // sort the segments only if there are intermediate merges
        boolean sortSegments = segmentList.size() > mergeFactor;
        //merge
        @SuppressWarnings("unchecked")
        RawKeyValueIterator kvIter = Merger.merge(job, rfs,
                keyClass, valClass, codec,
                segmentList, mergeFactor,
                new Path(mapId.toString()),
                job.getOutputKeyComparator(), reporter, sortSegments,
                null, spilledRecordsCounter, sortPhase.phase(),
                TaskType.MAP);

        //write merged output to disk
        long segmentStart = finalOut.getPos();
        IFile.Writer<K, V> writer =
            new IFile.Writer<K, V>(job, finalOut, keyClass, valClass, codec,
                                          spilledRecordsCounter);
        // The combiner runs only when at least minSpillsForCombine runs exist, because merging few
        // runs saves too little to pay for it.
        if (combinerRunner == null || numSpills < minSpillsForCombine) {
          Merger.writeFile(kvIter, writer, reporter, job);
        } else {
          combineCollector.setWriter(writer);
          combinerRunner.combine(kvIter, combineCollector);
        }

        //close
        writer.close();

        sortPhase.startNextPhase();

        // record offsets
        rec.startOffset = segmentStart;
        rec.rawLength = writer.getRawLength();
        rec.partLength = writer.getCompressedLength();
        spillRec.putIndex(rec, parts);
      }
      spillRec.writeToFile(finalIndexFile, job);
      finalOut.close();
    }
  }

  public void printCounters() {
    System.out.println(mapOutputRecordCounter.getDisplayName() + ": " +
            mapOutputRecordCounter.getValue());

    System.out.println(mapOutputByteCounter.getDisplayName() + ": " +
            mapOutputByteCounter.getValue());

    System.out.println(fileOutputByteCounter.getDisplayName() + ": " +
            fileOutputByteCounter.getValue());

    System.out.println(memoryResetRsCounter.getDisplayName() + ": " +
            memoryResetRsCounter.getValue());

    System.out.println(mapOutputBlockRecordByteCounter.getDisplayName() + ": " +
            mapOutputBlockRecordByteCounter.getValue());

    System.out.println(decidedWithKeyPrefix.getDisplayName() + ": " +
            decidedWithKeyPrefix.getValue());

    System.out.println(decidedWithFullKey.getDisplayName() + ": " +
            decidedWithFullKey.getValue());

    System.out.println(recordUndecided.getDisplayName() + ": " +
            recordUndecided.getValue());
  }

  /**
   * Output stream the key and value serializers write into; the bytes are
   * forwarded to the transition buffer.
   */
  protected class BlockingBuffer extends DataOutputStream {

    public BlockingBuffer() {
      // Every byte written by the serializers reaches the enclosing collector's transition buffer
      // through Buffer.
      this(new Buffer());
    }

    private BlockingBuffer(OutputStream out) {
      super(out);
    }

    /**
     * Record marks are not tracked; always returns 0.
     */
    public int markRecord() {
      return 0;
    }

    /**
     * Not supported.
     */
    protected synchronized void reset() throws IOException {
      throw new NotImplementedException();
    }
  }


  /**
   * Inner class managing the output stream from the serialization methods to
   * the local buffer.
   */
  public class Buffer extends OutputStream {

    private final byte[] scratch = new byte[1];

    @Override
    public synchronized void write(int v)
        throws IOException {
      scratch[0] = (byte)v;
      write(scratch, 0, 1);
    }

    /**
     * Writes a sequence of bytes to the transition buffer.
     *
     * @throws RuntimeException if the bytes are longer than the transition
     *    buffer.
     */
    @Override
    public synchronized void write(byte b[], int off, int len)
        throws IOException {
      // The length is checked together with the bytes the record already holds, so a key plus a
      // value that together pass MAX_RECORD_SIZE are rejected here.
      if (writtenBytesSoFar + len <= MAX_RECORD_SIZE) {
        // copy data to transition buffer
        System.arraycopy(b, off, transitionBuffer, writtenBytesSoFar, len);
        writtenBytesSoFar += len;
      } else {
        throw new RuntimeException("Key or value does not fit in the transition buffer");
      }
    }
  }

  /**
   * The meta-data is composed by the following information:
   *
   * <ul>
   * <li> run
   * <li> partition
   * <li> key prefix (8 bytes)
   * <li> key length
   * <li> key and value length
   * <li> block address and block length
   * </ul>
   * The meta-data is stored separately from the key-value pair.
   * The metadata array and the methods manipulating it are inspired by the
   * implementation of a binary heap.
   */
  class MetadataHeap {

    /**
     * The fields are big-endian ints laid out as run, partition and 8 prefix bytes (bytes 0 to
     * 15), which are compared bytewise as a unit. Key length, record length, block address and
     * block length follow in bytes 16 to 31.
     */
    public static final int RUN = 0; // Run where this record is sorted.
    public static final int PARTITION = 4; // The partition this record is sorted in.
    public static final int KEY_PREFIX = 8; // The key prefix, used to compare two metadata structures.
    public static final int KEY_LENGTH = 16; // The key length.
    public static final int RECORD_LENGTH = 20; // The key with value length.
    public static final int BLOCK_ADDRESS = 24; // The address of the block in memory.
    public static final int BLOCK_LENGTH = 28; // The block length.
    /**
     * Covers bytes 0 to 15, so an unsigned bytewise compare orders by run, then partition, then
     * key prefix. This holds for non-negative run and partition values.
     */
    public static final int RUN_PARTITION_KEY_PREFIX_LENGTH = 16; // Length of the run, partition and key prefix fields.
    public static final int HEAP_ENTRY_LENGTH = 32; // The number of total metadata data bytes in the metadata array
    private final byte[] empty = new byte[HEAP_ENTRY_LENGTH];
    private final byte[] node = new byte[HEAP_ENTRY_LENGTH];
    private final byte[] temp = new byte[HEAP_ENTRY_LENGTH];
    private final byte[] result = new byte[HEAP_ENTRY_LENGTH];
    private byte[] heap;
    private ByteBuffer bbuffer;
    private int size;
    private int maxSize;

    /**
     * Slot 0 is unused and entries live at positions 1 to maxSize, so the children of i are 2i and
     * 2i+1. The array therefore holds maxSize + 1 entries.
     */
    public MetadataHeap(int maxSize) {
      Arrays.fill(empty, (byte) 0);
      this.size = 0;
      int heapSize = maxSize + 1;
      this.heap = new byte[heapSize * HEAP_ENTRY_LENGTH];
      this.bbuffer = ByteBuffer.wrap(this.heap);
      this.maxSize = maxSize;
    }
    
    /**
     * Adds newPositions slots while keeping all existing entries at the same offsets.
     */
    public void grow(int newPositions) {
      byte[] temp = new byte[this.heap.length];
      System.arraycopy(this.heap, 0, temp, 0, this.heap.length);
      int heapSize = this.maxSize + newPositions + 1;
      heap = new byte[heapSize * HEAP_ENTRY_LENGTH];
      System.arraycopy(temp, 0, this.heap, 0, temp.length);
      bbuffer = ByteBuffer.wrap(this.heap);
      temp = null;
      maxSize = this.maxSize + newPositions;
    }

    public boolean isFull() {      
      if (this.size == this.maxSize) {
        return true;
      } else {
        return false;
      }
    }

    public boolean isEmpty() {
      if (this.size == 0) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Appends at position size + 1 and sifts up. It returns false and stores nothing when the heap
     * is full.
     */
    public final boolean put(byte[] element) {
      if ((size + 1) <= this.maxSize) {
        size++;
        this.goToPosition(size);
        this.bbuffer.put(element);
        this.upHeap();
        return true;
      }
      return false;
    }

    /**
     * Gets the first metadata record in the selection tree.
     * @return The first metadata record.
     */
    public final byte[] top() {
      if (size > 0) {
        this.goToPosition(1);
        bbuffer.get(result, 0, HEAP_ENTRY_LENGTH);
        return result;
      } else {
        return null;
      }
    }

    /**
     * Gets the specified field of the first metadata record in the selection
     * tree.
     * @return The metadata field.
     */
    public final int getIntFieldAtTheTop(int fieldOffset) {
      if (size > 0) {
        // The top entry is at position 1, so its fields start at byte HEAP_ENTRY_LENGTH +
        // fieldOffset. An empty heap returns -1.
        return this.bbuffer.getInt(HEAP_ENTRY_LENGTH + fieldOffset);
      } else {
        return -1;
      }
    }

        /**
         * Returns the shared result array, whose contents the next top or pop overwrites. It
         * returns null when the heap is empty.
         */
        public final byte[] pop() {
      if (size > 0) {
        goToPosition(1);
        bbuffer.get(result, 0, HEAP_ENTRY_LENGTH);// save first value
        // The last entry moves to slot 1 and its old slot is zeroed before size shrinks, after
        // which downHeap restores the order.
        install(1, size); // move last to first
        goToPosition(size);
        bbuffer.put(empty); // set last to padding
        size--;
        downHeap(); // adjust heap
        return result;
      } else {
        return null;
      }
    }

    private int goToPosition(int p) {
      this.bbuffer.position(p * HEAP_ENTRY_LENGTH);
      return this.bbuffer.position();
    }

    /**
     * Moves the top metadata entry to the ordered position.
     */
    public final void adjustTop() {
      downHeap();
    }

    /**
     * Returns the number of elements currently stored in the selection tree.
     */
    public final int size() {
      return size;
    }

    /**
     * Removes all elements from the selection tree.
     */
    public final void clear() {
      // Zeroes bytes 0 through size * 32 inclusive, covering slot 0 up to the first byte of the
      // last used slot.
      for (int i = 0; i <= size * HEAP_ENTRY_LENGTH; i++) {
        heap[i] = 0;
      }
      size = 0;
    }

    /**
     * Sifts the entry at position size toward the root, shifting each larger parent down one level
     * and placing the saved entry once.
     */
    private final void upHeap() {
      int i = size;
      this.goToPosition(i);
      bbuffer.get(node, 0, HEAP_ENTRY_LENGTH);
      this.goToPosition(i);
      bbuffer.put(empty);
      int j = i >>> 1;
      while (j > 0 && lessThan(node, j)) {
        install(i, j);
        i = j;
        j = j >>> 1;
      }
      this.goToPosition(i);
      bbuffer.put(node);			// install saved node
    }

    /**
     * Sifts the root down by repeatedly moving the smaller child up, then writes the saved root
     * into the slot left free.
     */
    private final void downHeap() {
      int i = 1;
      this.goToPosition(i);
      bbuffer.get(node, 0, HEAP_ENTRY_LENGTH);	// save top node
      int j = i << 1;				// find smaller child
      int k = j + 1;
      if (k <= size && lessThan(k, j)) {
        j = k;
      }
      while (j <= size && lessThan(j, node)) {
        install(i, j);			// move smaller child up
        i = j;
        j = i << 1;
        k = j + 1;
        if (k <= size && lessThan(k, j)) {
          j = k;
        }
      }
      this.goToPosition(i);
      bbuffer.put(node);			// install saved node
    }

    private void install(int i, int j) {
      this.goToPosition(j);
      this.bbuffer.get(temp, 0, HEAP_ENTRY_LENGTH); // save the node to move
      this.goToPosition(i);
      this.bbuffer.put(temp);
    }

    /**
     * Scratch copies used by lessThan; they are shared, so comparisons must not run concurrently.
     */
    final byte[] thisOne = new byte[HEAP_ENTRY_LENGTH];
    final byte[] thatOne = new byte[HEAP_ENTRY_LENGTH];

    protected boolean lessThan(byte[] a, byte[] b) {
      if (lessThanComplete(a, b)) {
        return true;
      }
      return false;
    }

    protected boolean lessThan(int a, int b) {
      System.arraycopy(this.heap, a * HEAP_ENTRY_LENGTH, thisOne, 0, HEAP_ENTRY_LENGTH);
      System.arraycopy(this.heap, b * HEAP_ENTRY_LENGTH, thatOne, 0, HEAP_ENTRY_LENGTH);

      if (lessThanComplete(thisOne, thatOne)) {
        return true;
      }
      return false;
    }

    protected boolean lessThan(byte[] a, int b) {
      System.arraycopy(this.heap, b * HEAP_ENTRY_LENGTH, thisOne, 0, HEAP_ENTRY_LENGTH);
      if (lessThanComplete(a, thisOne)) {
        return true;
      }
      return false;
    }

    protected boolean lessThan(int a, byte[] b) {
      System.arraycopy(this.heap, a * HEAP_ENTRY_LENGTH, thisOne, 0, HEAP_ENTRY_LENGTH);
      if (lessThanComplete(thisOne, b)) {
        return true;
      }
      return false;
    }

    /**
     * Compares run, partition and key prefix bytewise first. On a tie it compares through the job
     * comparator the whole keys in kvbuffer. Every call updates one of the decision counters.
     */
    protected boolean lessThanComplete(byte[] thisOne, byte[] thatOne) {
      int r = WritableComparator.compareBytes(thisOne,
              RUN,
              RUN_PARTITION_KEY_PREFIX_LENGTH,
              thatOne,
              RUN,
              RUN_PARTITION_KEY_PREFIX_LENGTH);
      if (r != 0) {
        decidedWithKeyPrefix.increment(1);
        return r < 0;
      } else {
        // These are byte ranges inside kvbuffer, based on the stored block address and key
        // length: the comparator reads each serialized key from its start.
        int thisOneAddress = ByteBuffer.wrap(thisOne).getInt(BLOCK_ADDRESS);
        int thatOneAddress = ByteBuffer.wrap(thatOne).getInt(BLOCK_ADDRESS);
        int thisOneLength = ByteBuffer.wrap(thisOne).getInt(KEY_LENGTH);
        int thatOneLength = ByteBuffer.wrap(thatOne).getInt(KEY_LENGTH);
        r = comparator.compare(kvbuffer,
                thisOneAddress,
                thisOneLength,
                kvbuffer,
                thatOneAddress,
                thatOneLength);
      }
      if (r != 0) {
        decidedWithFullKey.increment(1);
        return r < 0;
      } else {
        recordUndecided.increment(1);
        return false;
      }
    }

    public byte[] getHeap() {
      return heap;
    }

    /**
     * Dumps slots 0 to maxSize - 1, including the unused slot 0 and any empty slots, as raw byte
     * values with field boundaries marked.
     */
    public void print() {

      for (int i = 0; i < maxSize; i++) {
        for (int j = 0; j < HEAP_ENTRY_LENGTH; j++) {
          switch (j) {
            case MetadataHeap.RUN:
              System.out.print("<");
              break;
            case MetadataHeap.PARTITION:
              System.out.print("><");
              break;
            case MetadataHeap.KEY_PREFIX:
              System.out.print("><");
              break;
            case MetadataHeap.KEY_LENGTH:
              System.out.print("><");
              break;
            case MetadataHeap.RECORD_LENGTH:
              System.out.print("><");
              break;
            case MetadataHeap.BLOCK_ADDRESS:
              System.out.print("><");
              break;
            case MetadataHeap.BLOCK_LENGTH:
              System.out.print("><");
              break;
          }
          System.out.print(heap[i * HEAP_ENTRY_LENGTH + j]);
        }
        System.out.println(">");
      }
      System.out.println(System.lineSeparator());
      System.out.println(System.lineSeparator());
    }

    public int getMaxSize() {
      return maxSize;
    }
  }

  /**
   * Approximate header length per partition added to the final output file
   * size estimate.
   */
  private static final int APPROX_HEADER_LENGTH = 150;
  /**
   * Bytes per partition entry in the final index file; the index file size estimate is partitions
   * times this value.
   */
  private static final int MAP_OUTPUT_INDEX_RECORD_LENGTH = 24;
}
