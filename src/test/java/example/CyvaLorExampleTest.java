/*
 * Runs CyvaLorExample.main with room for three records and nine records over two partitions,
 * captures standard output and checks the printed runs.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sorts records into runs through CyvaLor and SynchronousWriter as they are joined.
 */
public class CyvaLorExampleTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void replacementSelectionWritesTwoSortedRuns() throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Output is redirected before main runs and restored in the finally block, so a failure still
    // gives System.out back to later tests.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      CyvaLorExample.main(new String[] {folder.getRoot().getPath(), "3",
          "e:1:0", "c:1:0", "g:1:1", "a:1:0", "f:1:1", "b:1:0", "d:1:0", "h:1:1", "a:2:1"});
    } finally {
      System.setOut(out);
    }
    // In the expected lines, a, b and d, smaller than keys already placed in run 0, appear only in
    // run 1.
    String expected = String.join(System.lineSeparator(), "runs: 2",
        "run 0 partition 0: c e", "run 0 partition 1: f g",
        "run 1 partition 0: a b d", "run 1 partition 1: a h");
    assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains(expected));
  }
}
