package io;

/*
 * Passes fixed-size pages between a producer thread and a consumer thread.
 */
public class RingBuffer {
	private byte[][] buffer;
	private Integer begin = new Integer(0);
	private Object notEmpty = new Object();
	private Object notFull = new Object();
	private Integer end = new Integer(0);
	private boolean bParity = true;
	private boolean eParity = true;
	private volatile boolean finished = false;

	public void setFinished() {
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Every page is allocated up front, and producer and consumer exchange these same arrays
	 * instead of copying them.
	 */
	public RingBuffer(int blockCount, int blockSize) {
		buffer = new byte[blockCount][];
		for(int i=0; i<blockCount; i++) {
			buffer[i] = new byte[blockSize];
		}
	}

	/**
	 * When begin equals end, the parity flags tell full from empty: the producer has wrapped once
	 * more than the consumer.
	 */
	public synchronized boolean isFull() {
		if (begin.equals(end) && (bParity!=eParity)) {
			return true;
		}
		else {
			return false;
		}
	}

	public synchronized boolean isEmpty() {
		if (begin.equals(end) && (bParity==eParity)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Waits in one-second steps so a consumer blocked on an empty buffer still sees setFinished
	 * and returns null.
	 */
	byte[] consumeRequest() throws InterruptedException {
		synchronized (notEmpty) {
			while (true) {
				if (!isEmpty()) {
					break;
				}
				notEmpty.wait(1000);
				if (finished && isEmpty()) {
					return null;
				}
			}
		}

		// The returned page stays owned by the consumer until consumeRelease advances begin.
		return buffer[begin];
	}

	public void consumeRelease() {
		incrBegin();

		// Always notified: the producer may have found the buffer full after this thread last looked.
		synchronized (notFull) {
			notFull.notify();
		}
	}

	/**
	 * Flipping the parity on wrap keeps full and empty distinguishable when indices meet.
	 */
	private synchronized void incrBegin() {
		begin++;
		if (begin == buffer.length) {
			begin = 0;
			bParity = !bParity;
		}
	}

	byte[] produceRequest() throws InterruptedException {
		synchronized (notFull) {
			while (isFull()) {
				notFull.wait();
			}
		}

		return buffer[end];
	}

	public void produceRelease() {
		incrEnd();

		// Always notified: the consumer may have found the buffer empty after this thread last looked.
		synchronized (notEmpty) {
			notEmpty.notify();
		}
	}

	private synchronized void incrEnd() {
		end++;
		if (end == buffer.length) {
			end = 0;
			eParity = !eParity;
		}
	}
}
