package com.welvilin.stopmotionstudio.export;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW encoder compress data.
 */
class LzwEncoder {
	/**
	 * Variable-width LZW encoder. Codes are packed least significant bit first into
	 * length-prefixed blocks of at most 254 bytes.
	 */
	private int width;
	private int height;
	private byte[] pixels;
	private int minCodeSize;
	
	// initial number of bits
	int initCodeSize;

	private int remaining;

	private int curPixel;
	
	int maxBits = 12;
	/**
	 * 1 << 12 = 4096. Codes stay below it, because new codes are only assigned while freeCode <
	 * maxCodes.
	 */
	int maxCodes = 1 << maxBits; // should NEVER generate this code
	int codeSize;
	int clearCode;
	int endCode;
	int freeCode;
	int currentCodeSize;
	/**
	 * Open-addressing table with 5003 slots. hashKeys holds the combined key, and -1 marks an
	 * empty slot.
	 */
	int[] hashKeys = new int[5003];
	int[] hashCodes = new int[5003];
	int hashSize = 5003;
	boolean clearPending = false;

	int bitBuffer = 0;
	int bitCount = 0;

	/**
	 * masks[n] keeps the low n bits and is indexed by bitCount.
	 */
	int[] masks = { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F,
			0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF,
			0x7FFF, 0xFFFF };
	

	byte[] packet = new byte[256];
	int packetLength;

	/**
	 * LZW write one byte to buffer.
	 * @param byteValue
	 * @param stream
	 * @throws IOException
	 */
	void writeByte(byte byteValue, OutputStream stream) throws IOException {
		packet[packetLength++] = byteValue;
		// Flushing at 254 keeps every block length within one byte.
		if (packetLength >= 254) {
			flushPacket(stream);
		}
	}

	/**
	 * Reset code table.
	 * @param stream
	 * @throws IOException
	 */
	void resetTable(OutputStream stream) throws IOException {
		// Called once all codes are taken. Codes restart at clearCode + 2, and the width returns
		// to the initial size after the clear code.
		clearHashTable(hashSize);
		freeCode = clearCode + 2;
		clearPending = true;
		writeCode(clearCode, stream);
	}

	/**
	 * Clear hashtable.
	 * @param size
	 */
	void clearHashTable(int size) {
		for (int i = 0; i < size; i++) {
			hashKeys[i] = -1;
		}
	}

	/**
	 * Initialize LZW compression
	 * @param initBits
	 * @param stream
	 * @throws IOException
	 */
	void encodeStart(int initBits, OutputStream stream) throws IOException {
		int fcode;
		int i = 0;
		int c, ent, disp, hsizeReg, hshift;

		// initial number of bits
		initCodeSize = initBits;

		// Set up the necessary values
		clearPending = false;
		codeSize = initCodeSize;
		// e.g. initCodeSize 9 gives 511, the largest 9-bit code.
		currentCodeSize = maxCodeFor(initCodeSize);

		// e.g. a min code size of 8 gives clearCode 256, endCode 257 and first free code 258.
		clearCode = 1 << (initBits - 1);
		endCode = clearCode + 1;
		freeCode = clearCode + 2;

		// clear packet
		packetLength = 0;

		ent = nextPixel();

		hshift = 0;
		// For 5003 the loop doubles 4 times, from 5003 to 80048, so hshift ends as 8 - 4 = 4.
		for (fcode = hashSize; fcode < 65536; fcode *= 2)
			++hshift;
		hshift = 8 - hshift; // set hash code range

		hsizeReg = hashSize;
		clearHashTable(hsizeReg); // clear hash table

		writeCode(clearCode, stream);

		outer_loop: while ((c = nextPixel()) != -1) {
			// The key is unique per (pixel, prefix code) because ent is always below 1 << maxBits.
			fcode = (c << maxBits) + ent;
			// With c at most 255 and ent below 4096, i stays below 4096 and inside the 5003 slots.
			i = (c << hshift) ^ ent; // xor hashing

			if (hashKeys[i] == fcode) {
				ent = hashCodes[i];
				continue;
			} else if (hashKeys[i] >= 0) { // non-empty slot
				// Probing steps backwards by hsize - i, wrapping around. At i == 0 that step would
				// be 5003 and land on the same slot, so 1 is used.
				disp = hsizeReg - i; // secondary hash
				if (i == 0)
					disp = 1;
				do {
					if ((i -= disp) < 0)
						i += hsizeReg;

					if (hashKeys[i] == fcode) {
						ent = hashCodes[i];
						continue outer_loop;
					}
				} while (hashKeys[i] >= 0);
			}
			// No match was found, so i now points at the empty slot where the new string is
			// stored.
			writeCode(ent, stream);
			ent = c;
			if (freeCode < maxCodes) {
				hashCodes[i] = freeCode++; // code -> hashtable
				hashKeys[i] = fcode;
			} else
				resetTable(stream);
		}

		// Put out the final code.
		writeCode(ent, stream);
		writeCode(endCode, stream);
	}

	/**
	 * Encoder constructor.
	 * @param width
	 * @param height
	 * @param pixels
	 * @param colorDepth
	 */
	LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		// At least 2 bits, e.g. colorDepth 1 is raised to 2.
		this.minCodeSize = Math.max(2, colorDepth);
	}

	/**
	 * Write the header.
	 * @param stream
	 * @throws IOException
	 */
	void writeHeader(OutputStream stream) throws IOException {
		int min = minCodeSize;
		stream.write(min);
		
		// pixels must hold at least width * height bytes.
		remaining = width * height; // reset navigation variables
		curPixel = 0;

		encodeStart(min + 1, stream); // start encoding

		// A zero-length block ends the block sequence.
		stream.write(0);

	}

	/**
	 * Flush packet to disk, and reset the accumulator.
	 * @param stream
	 * @throws IOException
	 */
	void flushPacket(OutputStream stream) throws IOException {
		if (packetLength > 0) {
			stream.write(packetLength);
			stream.write(packet, 0, packetLength);
			packetLength = 0;
		}
	}

	/**
	 * Return the next pixel from the image, or -1 when none is left.
	 */
	private int nextPixel() {
		if (remaining == 0)
			return -1;

		--remaining;

		byte pix = pixels[curPixel++];

		// The mask keeps values in 0..255, so a pixel never equals the -1 end marker.
		return pix & 0xff;
	}

	/**
	 * Write a code
	 * @param code
	 * @param stream
	 * @throws IOException
	 */
	void writeCode(int code, OutputStream stream) throws IOException {
		// Drops bits already written, then places the new code above the pending bits.
		bitBuffer &= masks[bitCount];
		if (bitCount > 0)
			bitBuffer |= (code << bitCount);
		else
			bitBuffer = code;
		bitCount += codeSize;
		while (bitCount >= 8) {
			writeByte((byte) (bitBuffer & 0xff), stream);
			bitBuffer >>= 8;
			bitCount -= 8;
		}

		// The width grows after a code is written. At 9 bits, once freeCode passes 511, the next
		// code uses 10 bits. At 12 bits the limit becomes 4096, which freeCode never passes.
		if (freeCode > currentCodeSize || clearPending) {

			if (clearPending) {
				currentCodeSize = maxCodeFor(codeSize = initCodeSize);
				clearPending = false;
			} else {
				++codeSize;
				if (codeSize == maxBits)
					currentCodeSize = maxCodes;
				else
					currentCodeSize = maxCodeFor(codeSize);
			}
		}

		// endCode must be the last code. It writes out the remaining bits and flushes the packet.
		if (code == endCode) {

			// Write out all bits
			while (bitCount > 0) {
				writeByte((byte) (bitBuffer & 0xff), stream);
				bitBuffer >>= 8;
				bitCount -= 8;
			}

			flushPacket(stream);
		}
	}

	/**
	 * Return the largest code for the given number of bits.
	 * @param bits
	 * @return The largest code
	 */
	final int maxCodeFor(int bits) {
		return (1 << bits) - 1;
	}
}
