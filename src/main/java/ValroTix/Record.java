package ValroTix;

final class Record {

	/**
	 * One player's hand at the showdown: the player's index, the hand category and the ranks of
	 * the best five cards.
	 */
	byte player;
	byte category;
	int[] ranks;
}
