/*
 * Declares five named constants that have no fields or methods.
 */
package cyvalor;

public enum CyvaLorCounter {
	
	MEMORY_RESET,
	MEMORY_BLOCK_RECORD_SIZE,
	DECIDED_WITH_KEY_PREFIX,
	DECIDED_WITH_FULL_KEY,
	UNDECIDED,

}
