/*
 * Checks SortJob end to end on the LocalJobRunner. writeInput makes a seeded random input of
 * tab-separated lines, and sort runs the job through ToolRunner with -D options and two reducers,
 * then reads both part files. assertSortedAndComplete checks that each part is ordered by key and
 * that together the parts hold exactly the input lines. The tests compare a run with
 * map.output.writer=false against one without it, sort compressed map output and an empty input,
 * and expect an oversized record to fail the job.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SortJob on the LocalJobRunner with the collector, as a user does.
 */
public class SortJobTest {
  // Enough records for more than one run with io.sort.mb=1.
  private static final int LINES = 60000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Keys of few letters, so that many share their first eight bytes, one in twenty longer than
   * 127 bytes; one value in five longer than 127 bytes.
   */
  private List<String> writeInput(int lines) throws IOException {
    // A fixed seed gives the same input each time it is written.
    Random random = new Random(42);
    List<String> input = new ArrayList<String>();
    for (int i = 0; i < lines; i++) {
      StringBuilder key = new StringBuilder();
      // Keys use only a, b and c. One in twenty is 130 letters; the rest are 3 to 12.
      for (int n = random.nextInt(20) == 0 ? 130 : 3 + random.nextInt(10); n > 0; n--) {
        key.append((char) ('a' + random.nextInt(3)));
      }
      // Each value starts with its line index, so every input line is distinct.
      StringBuilder value = new StringBuilder().append(i);
      for (int n = random.nextInt(5) == 0 ? 150 : 0; n > 0; n--) {
        value.append('v');
      }
      input.add(key + "\t" + value);
    }
    File in = folder.newFolder("in");
    Files.write(new File(in, "input.txt").toPath(), input, StandardCharsets.UTF_8);
    return input;
  }

  /**
   * Runs the job on the folder "in" with the given options and returns the lines of each part.
   */
  private List<List<String>> sort(String output, String... options) throws Exception {
    // Each option becomes a "-D" and value pair for ToolRunner's generic option parsing.
    List<String> args = new ArrayList<String>();
    for (String option : options) {
      args.add("-D");
      args.add(option);
    }
    args.add("-D");
    args.add("mapreduce.job.reduces=2");
    args.add(new File(folder.getRoot(), "in").getPath());
    File out = new File(folder.getRoot(), output);
    args.add(out.getPath());
    // runJob throws IOException when the job fails, so a returned value reaching this check comes
    // from a job that ran to completion.
    assertEquals(0, ToolRunner.run(new SortJob(), args.toArray(new String[0])));
    List<List<String>> parts = new ArrayList<List<String>>();
    for (String part : new String[] {"part-00000", "part-00001"}) {
      parts.add(Files.readAllLines(new File(out, part).toPath(), StandardCharsets.UTF_8));
    }
    return parts;
  }

  private static void assertSortedAndComplete(List<String> input, List<List<String>> parts) {
    List<String> all = new ArrayList<String>();
    for (List<String> part : parts) {
      // Keys are compared as the text before the tab; for these ASCII letters, String order
      // matches Text's byte order.
      for (int i = 1; i < part.size(); i++) {
        String previous = part.get(i - 1).split("\t")[0];
        assertTrue(previous + " before " + part.get(i), previous.compareTo(part.get(i).split("\t")[0]) <= 0);
      }
      all.addAll(part);
    }
    // Both lists are sorted, so the comparison ignores which part a line went to.
    List<String> expected = new ArrayList<String>(input);
    Collections.sort(expected);
    Collections.sort(all);
    assertEquals(expected, all);
  }

  @Test
  public void synchronousAndDefaultAsynchronousWritersSortEveryRecordAlike() throws Exception {
    List<String> input = writeInput(LINES);
    List<List<String>> parts = sort("sync", "map.output.writer=false", "io.sort.mb=1");
    assertSortedAndComplete(input, parts);
    // The parts must match list for list, so both runs must put each line in the same part and
    // position.
    assertEquals(parts, sort("async", "io.sort.mb=1"));
  }

  @Test
  public void compressedMapOutputIsSortedAndComplete() throws Exception {
    List<String> input = writeInput(LINES);
    assertSortedAndComplete(input, sort("out", "io.sort.mb=1", "mapreduce.map.output.compress=true"));
  }

  @Test
  public void emptyInputGivesEmptyOutput() throws Exception {
    // No lines are written, but the "in" folder and an empty input file still exist for the job.
    writeInput(0);
    List<List<String>> parts = sort("out", "map.output.writer=false");
    assertTrue(parts.get(0).isEmpty() && parts.get(1).isEmpty());
  }

  @Test
  public void recordOverOneKibibyteFailsWithTheCollectorsOwnError() throws Exception {
    File in = folder.newFolder("in");
    // Key and value of 700 characters each make 1400 bytes, over the collector's 1 KiB limit.
    char[] half = new char[700];
    java.util.Arrays.fill(half, 'k');
    Files.write(new File(in, "input.txt").toPath(),
        Collections.singletonList(new String(half) + "\t" + new String(half)), StandardCharsets.UTF_8);
    StringWriter log = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      // The job failure surfaces as IOException from runJob before sort's exit-code check is
      // reached.
      sort("out");
      fail("the job succeeded");
    } catch (IOException e) {
      assertTrue(log.toString().contains("Key or value does not fit in the transition buffer"));
    } finally {
      // The appender is removed even on failure, so later tests do not write into this log.
      Logger.getRootLogger().removeAppender(appender);
    }
  }
}
