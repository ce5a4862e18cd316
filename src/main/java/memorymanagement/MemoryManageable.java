/*
 * Declares memory management over a set of extents. Callers grab space by size as a global address
 * or a Block, give it back, translate between global addresses and extent index-offset pairs, and
 * defragment.
 */
package memorymanagement;

import java.util.AbstractMap;

/*
 * Makes memory management independent from the extent implementations.
 */
public interface MemoryManageable {
	public int getNumberOfExtents();
	public int getAvailableFreeMemory();
	public int getAvailableContiguousFreeMemory();
	public int grabMemoryAddress(int size);
	public Block grabMemoryBlock(int size);
	public void restoreMemory(int address, int size);
	public void restoreMemoryBlock(Block block);
	public int translateFromExtentToGlobalAddress(int index, int extentOffset);
	public AbstractMap.SimpleEntry<Integer, Integer> translateFromGlobalAddressToExtent(int address);
	public void defrag();
}
