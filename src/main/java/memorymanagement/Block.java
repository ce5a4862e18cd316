package memorymanagement;

/*
 * A contiguous piece of the main buffer: its global address and its length in bytes.
 */
public class Block {
	private int address;
	private int length;

	public Block(int address, int length) {
		this.address = address;
		this.length = length;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * The first address after the block.
	 */
	public int getEnd() {
		// Address 100 with length 32 ends at 132, the address a following free block needs in
		// order to merge.
		return address + length;
	}
}
