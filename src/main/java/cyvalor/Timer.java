package cyvalor;

/**
 * Measures the time between checkIn and checkOut and prints it on standard output.
 */
public class Timer {
	/**
	 * Set at class load, so a checkOut before any checkIn measures from that moment.
	 */
	private static long start = System.currentTimeMillis();

	public static void checkIn() {
		start = System.currentTimeMillis();
	}

	public static void checkOut(String message) {
		System.out.println(message + (System.currentTimeMillis() - start));
	}
}
