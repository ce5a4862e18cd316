package io;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.fs.FileSystem;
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

  /**
   * A run with records of partitions 1 and 3 only, then a run with none: every partition of both
   * reads back, and Spilled Records counts the records.
   */
  @Test
  public void skippedPartitionsAndEmptyRunsGetEmptySegments() throws Exception {
    JobConf job = new JobConf();
    job.set("mapreduce.cluster.local.dir", folder.getRoot().getPath());
    job.setNumReduceTasks(4);
    MapOutputFile mapOutputFile = new MROutputFiles();
    mapOutputFile.setConf(job);
    FileSystem rfs = FileSystem.getLocal(job).getRaw();
    Counters.Counter spilledRecords = new Counters().findCounter(TaskCounter.SPILLED_RECORDS);
    SynchronousWriter<Text, Text> writer = new SynchronousWriter<Text, Text>(mapOutputFile, rfs, job,
        Text.class, Text.class, null, spilledRecords);
    writer.write(new Text("a"), new Text("1"), 1);
    writer.write(new Text("b"), new Text("2"), 1);
    writer.write(new Text("c"), new Text("3"), 3);
    writer.reset();
    writer.finish();

    assertEquals(2, writer.getNumSpills());
    String[][] expected = {{}, {"a", "b"}, {}, {"c"}};
    for (int partition = 0; partition < 4; partition++) {
      assertEquals(Arrays.asList(expected[partition]), CyvaLorExample.keysOf(job, rfs,
          mapOutputFile.getSpillFile(0), writer.getIndexCacheList().get(0).getIndex(partition)));
      assertEquals(Collections.emptyList(), CyvaLorExample.keysOf(job, rfs,
          mapOutputFile.getSpillFile(1), writer.getIndexCacheList().get(1).getIndex(partition)));
    }
    assertEquals(3, spilledRecords.getValue());
  }
}
