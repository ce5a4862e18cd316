/*
 * Runs CyvaLor from the command line and prints what it wrote to disk. main builds a local JobConf
 * with two reduce partitions and Text map output keys, then feeds each key:value:partition
 * argument into a CyvaLor sized by the second argument. It calls flush, which returns the number
 * of runs. For each run and partition, keysOf opens that run's spill file, seeks to the
 * partition's segment from the run's SpillRecord and reads back the segment's keys. The printing
 * loop expects one SpillRecord per run in getIndexCacheList.
 */
package example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.IFile;
import org.apache.hadoop.mapred.IndexRecord;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MROutputFiles;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapred.SpillRecord;
import org.apache.hadoop.mapreduce.TaskCounter;

import cyvalor.CyvaLor;

/**
 * Sorts records into runs with CyvaLor and prints the keys of each run and partition.
 * Arguments: a work folder, the memory size, then records written key:value:partition.
 */
public class CyvaLorExample {

  public static void main(String[] args) throws Exception {
    JobConf job = new JobConf();
    job.set("mapreduce.cluster.local.dir", args[0]);
    // Two reduce tasks give partitions 0 and 1, the only ones the print loop reads, so each
    // record's third field should be one of them.
    job.setNumReduceTasks(2);
    job.setMapOutputKeyClass(Text.class);
    MapOutputFile mapOutputFile = new MROutputFiles();
    mapOutputFile.setConf(job);
    FileSystem rfs = FileSystem.getLocal(job).getRaw();
    CyvaLor<Text, Text> cyvaLor = new CyvaLor<Text, Text>(Integer.parseInt(args[1]),
        job.getOutputKeyComparator(), mapOutputFile, rfs, job, Text.class, Text.class, null,
        new Counters().findCounter(TaskCounter.SPILLED_RECORDS));
    for (int i = 2; i < args.length; i++) {
      // An argument with fewer than three fields throws ArrayIndexOutOfBoundsException below; a
      // colon inside a key or value shifts the fields.
      String[] record = args[i].split(":");
      cyvaLor.add(new Text(record[0]), new Text(record[1]), Integer.parseInt(record[2]));
    }
    int runs = cyvaLor.flush();
    System.out.println("runs: " + runs);
    ArrayList<SpillRecord> index = cyvaLor.getIndexCacheList();
    for (int run = 0; run < runs; run++) {
      for (int partition = 0; partition < job.getNumReduceTasks(); partition++) {
        // Run n is read from spill file n.
        List<String> keys = keysOf(job, rfs, mapOutputFile.getSpillFile(run),
            index.get(run).getIndex(partition));
        System.out.println("run " + run + " partition " + partition + ": " + String.join(" ", keys));
      }
    }
  }

  /**
   * Reads back the Text keys of one IFile segment of a spill file, in file order.
   */
  public static List<String> keysOf(JobConf job, FileSystem rfs, Path file, IndexRecord segment)
      throws IOException {
    FSDataInputStream in = rfs.open(file);
    in.seek(segment.startOffset);
    // The reader is bounded by partLength, so it stops at the segment's end rather than reading
    // into the next partition.
    IFile.Reader<Text, Text> reader =
        new IFile.Reader<Text, Text>(job, in, segment.partLength, null, null);
    List<String> keys = new ArrayList<String>();
    DataInputBuffer key = new DataInputBuffer();
    Text text = new Text();
    // Each key is decoded from its raw bytes; the value is read into the same buffer only to step
    // past it, since just keys are kept.
    while (reader.nextRawKey(key)) {
      text.readFields(key);
      reader.nextRawValue(key);
      keys.add(text.toString());
    }
    reader.close();
    return keys;
  }
}
