package memorymanagement;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/*
 * Manages a buffer of equal extents as one global address space. Each extent keeps its free
 * space as a linked list of free blocks in address order; a block never crosses an extent.
 */
public class ManageWithLinkedList implements MemoryManageable {
	private final int numberOfExtents;
	private final int extentSize;
	private final int minBlockSize;
	private final LinkedList<Block>[] freeBlocks;
	/**
	 * The largest free block of each extent, so that full extents are skipped without walking
	 * their lists.
	 */
	private final int[] largestFreeBlock;
	private int freeMemory;
	/**
	 * The extent of the last grab; the next search starts there.
	 */
	private int currentExtent = 0;

	@SuppressWarnings("unchecked")
	public ManageWithLinkedList(int numberOfExtents, int extentSize, int minBlockSize) {
		this.numberOfExtents = numberOfExtents;
		this.extentSize = extentSize;
		this.minBlockSize = minBlockSize;
		this.freeBlocks = new LinkedList[numberOfExtents];
		this.largestFreeBlock = new int[numberOfExtents];
		for (int i = 0; i < numberOfExtents; i++) {
			freeBlocks[i] = new LinkedList<Block>();
			// Each extent starts as one free block covering all of it; extent 1 of 8192 bytes
			// starts at 8192.
			freeBlocks[i].add(new Block(translateFromExtentToGlobalAddress(i, 0), extentSize));
			largestFreeBlock[i] = extentSize;
		}
		this.freeMemory = numberOfExtents * extentSize;
	}

	@Override
	public int getNumberOfExtents() {
		return numberOfExtents;
	}

	@Override
	public int getAvailableFreeMemory() {
		return freeMemory;
	}

	@Override
	public int getAvailableContiguousFreeMemory() {
		int largest = 0;
		for (int length : largestFreeBlock) {
			largest = Math.max(largest, length);
		}
		return largest;
	}

	/**
	 * Cuts max(size, minBlockSize) bytes from the start of the first free block large enough.
	 *
	 * @return the address in the high 32 bits and the length in the low 32 bits, or -1 when no
	 *    free block is large enough.
	 */
	public long grabMemoryLong(int size) {
		// Requests below minBlockSize are rounded up, so callers must give back the returned
		// length, not their request.
		int length = Math.max(size, minBlockSize);
		for (int n = 0; n < numberOfExtents; n++) {
			// The search starts at the last extent used and wraps around once.
			int extent = (currentExtent + n) % numberOfExtents;
			if (largestFreeBlock[extent] < length) {
				continue;
			}
			Iterator<Block> blocks = freeBlocks[extent].iterator();
			while (blocks.hasNext()) {
				Block free = blocks.next();
				if (free.getLength() >= length) {
					int address = free.getAddress();
					// The free block shrinks from the front and keeps its place, so the list stays
					// in address order.
					free.setAddress(address + length);
					free.setLength(free.getLength() - length);
					if (free.getLength() == 0) {
						// Empty blocks are dropped so that no list holds a zero-length block.
						blocks.remove();
					}
					freeMemory -= length;
					// The shrunk block may have been the extent's largest.
					updateLargestFreeBlock(extent);
					currentExtent = extent;
					// Address 8192 with length 32 packs to 0x0000200000000020.
					return (long) address << 32 | length;
				}
			}
		}
		return -1;
	}

	@Override
	public int grabMemoryAddress(int size) {
		long block = grabMemoryLong(size);
		// The high 32 bits hold the address; casting the packed value to int gives the length.
		return block == -1 ? -1 : (int) (block >> 32);
	}

	@Override
	public Block grabMemoryBlock(int size) {
		long block = grabMemoryLong(size);
		return block == -1 ? null : new Block((int) (block >> 32), (int) block);
	}

	@Override
	public void restoreMemory(int address, int size) {
		restoreMemoryBlock(address, size);
	}

	@Override
	public void restoreMemoryBlock(Block block) {
		restoreMemoryBlock(block.getAddress(), block.getLength());
	}

	/**
	 * Gives the block back to its extent's free list in address order and merges it with the
	 * free blocks next to it.
	 */
	public void restoreMemoryBlock(int address, int length) {
		// The extent comes from the start address, so a restored block must lie within one extent.
		int extent = translateFromGlobalAddressToExtent(address).getKey();
		ListIterator<Block> blocks = freeBlocks[extent].listIterator();
		while (blocks.hasNext()) {
			// Stepping back makes add insert before the first block with a higher address; with
			// none, it appends.
			if (blocks.next().getAddress() > address) {
				blocks.previous();
				break;
			}
		}
		blocks.add(new Block(address, length));
		freeMemory += length;
		// Merging also recomputes the extent's largest free block.
		merge(extent);
	}

	@Override
	public int translateFromExtentToGlobalAddress(int index, int extentOffset) {
		return index * extentSize + extentOffset;
	}

	@Override
	public AbstractMap.SimpleEntry<Integer, Integer> translateFromGlobalAddressToExtent(int address) {
		// With extents of 8192, address 8292 is extent 1, offset 100.
		return new AbstractMap.SimpleEntry<Integer, Integer>(address / extentSize, address % extentSize);
	}

	@Override
	public void defrag() {
		for (int i = 0; i < numberOfExtents; i++) {
			merge(i);
		}
	}

	/**
	 * Joins each free block of the extent with the free block that starts where it ends.
	 */
	private void merge(int extent) {
		Iterator<Block> blocks = freeBlocks[extent].iterator();
		Block previous = null;
		while (blocks.hasNext()) {
			Block block = blocks.next();
			// A merged block stays as previous, so one pass also joins a run of three or more
			// adjacent blocks.
			if (previous != null && previous.getEnd() == block.getAddress()) {
				previous.setLength(previous.getLength() + block.getLength());
				blocks.remove();
			} else {
				previous = block;
			}
		}
		updateLargestFreeBlock(extent);
	}

	private void updateLargestFreeBlock(int extent) {
		int largest = 0;
		for (Block block : freeBlocks[extent]) {
			largest = Math.max(largest, block.getLength());
		}
		largestFreeBlock[extent] = largest;
	}
}
