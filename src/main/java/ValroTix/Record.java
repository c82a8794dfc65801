package ValroTix;

final class Record {

	/**
	 * Byte fields hold values from -128 to 127.
	 */
	byte group;
	byte index;
	int[] values;
}
