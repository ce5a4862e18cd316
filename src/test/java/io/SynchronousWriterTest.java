/*
 * Exercises SynchronousWriter directly on the local raw file system with four partitions.
 * newWriter builds a fresh JobConf whose local dir is the temporary folder and stores the job,
 * output files, file system and Spilled Records counter in fields, so each test must call it
 * before reading them. One test writes three records in one run, starts a second run that stays
 * empty, finishes, and reads every segment back through CyvaLorExample.keysOf. Another writes an
 * IntWritable key through a raw cast into a Text writer and expects UncheckedIOException.
 */
package io;

import static org.junit.Assert.assertEquals;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MROutputFiles;
import org.apache.hadoop.mapred.MapOutputFile;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.CyvaLorExample;

public class SynchronousWriterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private JobConf job;
  private MapOutputFile mapOutputFile;
  private FileSystem rfs;
  private Counters.Counter spilledRecords;

  private SynchronousWriter<Text, Text> newWriter() throws Exception {
    job = new JobConf();
    job.set("mapreduce.cluster.local.dir", folder.getRoot().getPath());
    job.setNumReduceTasks(4);
    mapOutputFile = new MROutputFiles();
    mapOutputFile.setConf(job);
    rfs = FileSystem.getLocal(job).getRaw();
    spilledRecords = new Counters().findCounter(TaskCounter.SPILLED_RECORDS);
    return new SynchronousWriter<Text, Text>(mapOutputFile, rfs, job, Text.class, Text.class, null,
        spilledRecords);
  }

  /**
   * A run with records of partitions 1 and 3 only, then a run with none: every partition of both
   * reads back, and Spilled Records counts the records.
   */
  @Test
  public void skippedPartitionsAndEmptyRunsGetEmptySegments() throws Exception {
    SynchronousWriter<Text, Text> writer = newWriter();
    writer.write(new Text("a"), new Text("1"), 1);
    writer.write(new Text("b"), new Text("2"), 1);
    writer.write(new Text("c"), new Text("3"), 3);
    // reset ends run 0; run 1 receives no records before finish.
    writer.reset();
    writer.finish();

    // The empty run still counts as a spill.
    assertEquals(2, writer.getNumSpills());
    String[][] expected = {{}, {"a", "b"}, {}, {"c"}};
    for (int partition = 0; partition < 4; partition++) {
      // Partitions 0 and 2 got no records but must still have readable, empty segments in run 0.
      assertEquals(Arrays.asList(expected[partition]), CyvaLorExample.keysOf(job, rfs,
          mapOutputFile.getSpillFile(0), writer.getIndexCacheList().get(0).getIndex(partition)));
      assertEquals(Collections.emptyList(), CyvaLorExample.keysOf(job, rfs,
          mapOutputFile.getSpillFile(1), writer.getIndexCacheList().get(1).getIndex(partition)));
    }
    // Only the three written records are counted; the empty run adds none.
    assertEquals(3, spilledRecords.getValue());
  }

  /** A record that IFile refuses to append fails the write instead of being lost. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Test(expected = UncheckedIOException.class)
  public void failedAppendReachesTheCaller() throws Exception {
    ((SynchronousWriter) newWriter()).write(new IntWritable(1), new Text("1"), 0);
  }
}
