/*
 * Stand-in for the QuickLZ compression library, which no package registry here serves. It has the
 * one member the agent calls and writes real QuickLZ level-3 blocks: a 9-byte header (flags, the
 * block's size and the original size, little-endian), then either the original bytes (stored) or
 * control words and items, each item one literal byte or a 3-byte back-reference. It was written
 * from a description of the block format, not from QuickLZ's code, and matches greedily through
 * one hash table, so it compresses less than the library would.
 */
package usi.compress;

import java.util.Arrays;

public class QuickLZ {
	
	private static final int HEADER_SIZE = 9;
	private static final int CONTROL_SIZE = 4;
	private static final int ITEMS_PER_CONTROL = 31;
	private static final int MIN_MATCH = 3;
	private static final int MAX_MATCH = 33;
	// Readers copy back-references in chunks, so a shorter distance would read bytes not yet written.
	private static final int MIN_DISTANCE = 3;
	private static final int MAX_DISTANCE = 131071;
	// A reader takes the last bytes as literals without looking at the control bits, so no
	// back-reference may reach into them.
	private static final int LITERAL_TAIL = 10;
	private static final int HASH_BITS = 12;
	
	/** Returns source as one level-3 block: compressed where that is smaller, else stored. */
	public static byte[] compress(byte[] source, int level) {
		int length = source.length;
		// Enough for every byte a literal, with its share of control words.
		byte[] block = new byte[HEADER_SIZE + CONTROL_SIZE * (length / ITEMS_PER_CONTROL + 1) + length];
		int[] lastAt = new int[1 << HASH_BITS];
		Arrays.fill(lastAt, -1);
		int matchEnd = length - LITERAL_TAIL;
		int control = HEADER_SIZE;
		int controlBits = 0;
		int items = 0;
		int out = control + CONTROL_SIZE;
		int in = 0;
		
		while (in < length) {
			if (items == ITEMS_PER_CONTROL) {
				// Bit 31 marks the end of a word for the reader.
				putInt(block, control, controlBits | 1 << 31);
				control = out;
				out += CONTROL_SIZE;
				controlBits = 0;
				items = 0;
			}
			int matched = 0;
			int distance = 0;
			if (in + MIN_MATCH <= matchEnd) {
				int hash = hash(source, in);
				int candidate = lastAt[hash];
				distance = in - candidate;
				if (candidate >= 0 && distance >= MIN_DISTANCE && distance <= MAX_DISTANCE) {
					int most = Math.min(MAX_MATCH, matchEnd - in);
					while (matched < most && source[candidate + matched] == source[in + matched]) {
						matched++;
					}
				}
				// A candidate too near is kept, so a run of one byte still finds a match 3 back.
				if (candidate < 0 || distance >= MIN_DISTANCE) {
					lastAt[hash] = in;
				}
			}
			if (matched >= MIN_MATCH) {
				int reference = 3 | (matched - 2) << 2 | distance << 7;
				block[out++] = (byte) reference;
				block[out++] = (byte) (reference >> 8);
				block[out++] = (byte) (reference >> 16);
				controlBits |= 1 << items;
				in += matched;
			} else {
				block[out++] = source[in++];
			}
			items++;
		}
		putInt(block, control, controlBits | 1 << 31);
		
		int flags = 0x4F;
		if (out >= HEADER_SIZE + length) {
			flags = 0x4E;
			out = HEADER_SIZE + length;
			System.arraycopy(source, 0, block, HEADER_SIZE, length);
		}
		block = Arrays.copyOf(block, out);
		block[0] = (byte) flags;
		putInt(block, 1, out);
		putInt(block, 5, length);
		return block;
	}
	
	private static int hash(byte[] source, int at) {
		int value = (source[at] & 0xff) | (source[at + 1] & 0xff) << 8 | (source[at + 2] & 0xff) << 16;
		return (value * 0x9E3779B1) >>> (32 - HASH_BITS);
	}
	
	private static void putInt(byte[] block, int at, int value) {
		block[at] = (byte) value;
		block[at + 1] = (byte) (value >> 8);
		block[at + 2] = (byte) (value >> 16);
		block[at + 3] = (byte) (value >> 24);
	}
}
