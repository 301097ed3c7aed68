/*
 * Slot layout for the wolf inventory: index 0 holds the mouth item, index 1 the bag, and storage
 * fills the slots after them.
 */
package com.cyleto.dogsaddlebag;

public final class DogSaddlebagConstants {
	public static final int MOUTH_SLOT = 0;
	public static final int BAG_SLOT = 1;

	public static final int STORAGE_START = BAG_SLOT + 1;
	public static final int STORAGE_ROWS = 3;
	public static final int STORAGE_COLUMNS = 4;
	public static final int STORAGE_SIZE = STORAGE_ROWS * STORAGE_COLUMNS;
	/**
	 * 2 + 3 * 4 = 14 slots in all.
	 */
	public static final int TOTAL_SLOTS = STORAGE_START + STORAGE_SIZE;

	private DogSaddlebagConstants() {
	}
}
