/*
 * Checks ManageWithLinkedList with two extents of 8192 bytes and a 32-byte minimum block. One test
 * grabs random sizes until nothing fits, checking each block's length and that it lies in one
 * extent. It then restores every block in shuffled order and expects each extent whole again.
 * Another checks that the two address translations invert each other.
 */
package memorymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ManageWithLinkedListTest {
  private final ManageWithLinkedList manager = new ManageWithLinkedList(2, 8192, 32);

  @Test
  public void grabbedBlocksStayInOneExtentAndMergeBackWhenRestored() {
    List<Long> blocks = new ArrayList<Long>();
    Random random = new Random(7);
    int grabbedBytes = 0;
    // Random sizes until one does not fit, then the smallest until nothing fits.
    for (int size = 1 + random.nextInt(1000); size > 0; size = 1 + random.nextInt(1000)) {
      long block = manager.grabMemoryLong(size);
      if (block == -1) {
        // After a random size fails, single bytes are grabbed, each taking 32, until nothing fits;
        // setting size to 1 keeps the length check below right.
        block = manager.grabMemoryLong(size = 1);
        if (block == -1) {
          break;
        }
      }
      int address = (int) (block >> 32);
      int length = (int) block;
      assertEquals(Math.max(size, 32), length);
      // The block's first and last byte must fall in the same extent.
      assertEquals(address / 8192, (address + length - 1) / 8192);
      grabbedBytes += length;
      blocks.add(block);
    }
    assertEquals(16384 - grabbedBytes, manager.getAvailableFreeMemory());
    // Once nothing fits, every free block left is shorter than the 32-byte minimum.
    assertTrue(manager.getAvailableContiguousFreeMemory() < 32);
    assertEquals(-1, manager.grabMemoryAddress(1));

    // The shuffle reuses the seeded Random, so restores come in a mixed but repeatable order that
    // makes merges run from both sides.
    Collections.shuffle(blocks, random);
    for (long block : blocks) {
      manager.restoreMemoryBlock((int) (block >> 32), (int) block);
    }
    assertEquals(16384, manager.getAvailableFreeMemory());
    // Merging never crosses extents, so the largest block is 8192, not 16384.
    assertEquals(8192, manager.getAvailableContiguousFreeMemory());
    assertEquals(8192, manager.grabMemoryBlock(8192).getLength());
    assertEquals(8192, manager.grabMemoryBlock(8192).getLength());
    assertEquals(null, manager.grabMemoryBlock(1));
  }

  @Test
  public void translationsInvertEachOther() {
    int address = manager.translateFromExtentToGlobalAddress(1, 100);
    // Extent 1 starts at 8192, and 8192 + 100 = 8292.
    assertEquals(8292, address);
    assertEquals(Integer.valueOf(1), manager.translateFromGlobalAddressToExtent(address).getKey());
    assertEquals(Integer.valueOf(100), manager.translateFromGlobalAddressToExtent(address).getValue());
  }
}
