/*
 * Builds LCDUI Images by assembling a complete PNG byte array for each frame of a compact frame
 * stream and passing it to Image.createImage. The IHDR, PLTE, tRNS and IEND chunks are made once
 * per call from the bit depth and a palette description. Each frame then supplies its width,
 * height and compressed pixel bytes for an IDAT chunk, optionally with each row's samples reversed
 * to give a horizontally mirrored copy. Before decoding, the first all-black palette entry in the
 * assembled bytes is changed and the PLTE CRC is recomputed. The bit buffer, both CRC tables, the
 * palette offset and the CRC cache are static, so every call shares them.
 */
package com.dalnevia.png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class PngImages {
	/**
	 * Lookup table for crc32Long, built on first use; clearCrcTable drops it and the next CRC
	 * rebuilds it.
	 */
	private static long[] crcTable = null;
	/**
	 * Shared bit buffer for getBits and putBits; bitsLeft counts its valid low-order bits and is
	 * reset before each row so rows start byte-aligned.
	 */
	private static int bitBuffer = 0;
	private static byte bitsLeft = 0;

	public static Image[] decodeImages(byte[] plte, byte[] stream) {
		return decodeFrames(plte, stream, false);
	}

	/**
	 * The stream holds the bit depth at byte 3 and a big-endian frame count at bytes 4 to 5.
	 * Frames start at byte 6, each as width (2 bytes), height (2), data length (4) and that many
	 * data bytes. When mirror is true, each frame's IDAT comes from mirrorIdatChunk instead of a
	 * straight copy.
	 */
	private static Image[] decodeFrames(byte[] plte, byte[] stream,
			boolean mirror) {
		byte bitDepth = stream[3];
		byte[] ihdr = new byte[25];
		// IHDR: length 13, width and height filled in per frame, bit depth,
		// palette colour type, CRC filled in per frame
		writeInt(
				ihdr,
				writeByte(
						ihdr,
						writeByte(
								ihdr,
								writeByte(
										ihdr,
										writeByte(
												ihdr,
												writeByte(
														ihdr,
														writeLong(
																ihdr,
																writeInt(
																		ihdr,
																		writeInt(
																				ihdr,
																				0,
																				13),
																		1229472850),
																0L),
														bitDepth),
												(byte) 3),
										(byte) 0),
								(byte) 0),
						(byte) 0),
				0);
		byte[] plteChunk = null;
		byte[] trns = null;
		byte[] iend = null;
		{
			// build PLTE chunk
			byte[] data;
			// plte[2] selects the palette layout: 0 means RGB triples from byte 3, 1 means RGB
			// triples from byte 4 with byte 3 as the transparent index, and 2 means four bytes per
			// entry from byte 3. For example, layout 2 with plte.length 43 gives 10 entries, 30
			// colour bytes and a 42-byte chunk.
			switch (plte[2]) {
			case 0:
				data = new byte[plte.length - 3 + 12];
				break;
			case 1:
				data = new byte[plte.length - 4 + 12];
				break;
			case 2:
				data = new byte[((plte.length - 3) >> 2) * 3 + 12];
				break;
			default:
				data = new byte[12 + 0];
				break;
			}
			// Every chunk is a length field, a type field, the data and a CRC, so 12 of its bytes
			// are overhead.
			int len = data.length - 12;
			int i = writeInt(
					data,
					writeInt(data, 0, len),
					1347179589);
			switch (plte[2]) {
			case 0:
				System.arraycopy(plte, 3, data, i, len);
				i += len;
				break;
			case 1:
				System.arraycopy(plte, 4, data, i, len);
				i += len;
				break;
			case 2:
				// k counts written RGB entries and j counts 4-byte source entries; the fourth byte
				// of each entry is skipped here and used as alpha in tRNS.
				for (int k = 0, j = 0; k < len / 3; k++) {
					for (int cp = 0; cp < 3; cp++) {
						i = writeByte(data, i, plte[3 + (j << 2) + cp]);
					}
					j++;
				}
				break;
			case 3:
				break;
			}
			// The CRC covers the type and data, so it spans len + 4 bytes from index 4.
			writeInt(
					data,
					i,
					crc32Long(data, 4, len + 4));
			plteChunk = data;
		}
		{
			// build tRNS chunk
			System.out.print("Creating tRNS chunk... ");
			switch (plte[2]) {
			case 0:
				// Layout 0 gets a zero-length array, so no tRNS chunk appears in the image at all.
				trns = new byte[0];
				break;
			case 1:
				// One alpha byte per RGB triple, all opaque except the entry at plte[3].
				trns = new byte[(plte.length - 4) / 3 + 12];
				break;
			case 2:
				trns = new byte[((plte.length - 3) >> 2) + 12];
				break;
			default:
				trns = new byte[12];
				break;
			}
			if (plte[2] != 0) {
				int len = trns.length - 12;
				int i = writeInt(
						trns,
						writeInt(trns, 0, len),
						1951551059);
				switch (plte[2]) {
				case 1:
					int transparentIndex = plte[3] & 0xff;
					for (int k = 0; k < len; k++) {
						i = writeByte(trns, i, (byte) 255);
					}
					// The +8 skips the length and type fields, so this writes alpha 0 at entry
					// transparentIndex.
					writeByte(trns, transparentIndex + 8, (byte) 0);
					break;
				case 2:
					for (int k = 0; k < len; k++) {
						// Entry k starts at 3 + 4k, so its alpha is the fourth byte, at 6 + 4k.
						i = writeByte(trns, i, plte[6 + (k << 2)]);
					}
					break;
				}
				writeInt(
						trns,
						i,
						crc32Long(trns, 4, len + 4));
			}
		}
		{
			// build IEND chunk
			byte[] data = new byte[12];
			int i = writeInt(data, 0, 0);
			i = writeInt(data, i, 1229278788);
			writeInt(
					data,
					i,
					crc32Long(data, 4, 4));
			iend = data;
		}
		// Frame records begin after the 6-byte header.
		int offset = 6;
		short frames = readShort(stream, 4);
		Image[] output = new Image[frames];
		for (int g = 0; g < output.length; g++) {
			try {
				byte[] data;
				if (!mirror) {
					short width = readShort(stream, offset);
					short height = readShort(stream, offset + 2);
					int stride = readInt(stream, offset + 4);
					// The one ihdr array is reused, so width, height and CRC are overwritten for
					// each frame before ihdr is copied into that frame's bytes.
					writeInt(ihdr, 8, width);
					writeInt(ihdr, 12, height);
					writeInt(ihdr, 21,
							crc32Long(ihdr, 4, 17));

					// The frame's data bytes become the IDAT payload unchanged.
					byte[] imgdat = new byte[stride + 12];
					int i = writeInt(
							imgdat,
							writeInt(imgdat, 0,
									stride),
							1229209940);
					System.arraycopy(stream, offset + 8, imgdat, i,
							stride);
					writeInt(
							imgdat,
							i += stride,
							crc32Long(imgdat, 4, stride + 4));
					data = imgdat;
				} else {
					data = mirrorIdatChunk(stream, offset,
							ihdr);
				}
				// For a layout-0 palette, trns is empty and adds nothing to the total.
				byte[] bytes = new byte[8 + ihdr.length + plteChunk.length
						+ trns.length + data.length + iend.length];
				// The fixed 8-byte PNG signature precedes the chunks.
				int i = writeLong(
						bytes,
						0,
						-8552249625308161526L);
				System.arraycopy(ihdr, 0, bytes, i,
						ihdr.length);
				i += ihdr.length;
				System.arraycopy(plteChunk, 0, bytes, i,
						plteChunk.length);
				i += plteChunk.length;
				System.arraycopy(trns, 0, bytes, i, trns.length);
				i += trns.length;
				System.arraycopy(data, 0, bytes, i, data.length);
				i += data.length;
				System.arraycopy(iend, 0, bytes, i, iend.length);

				// The cache is keyed by the CRC of the unchanged PLTE chunk, so each palette has its own
				// entry.
				int cacheKey = readInt(plteChunk, plteChunk.length - 4);
				data = bytes;
				// replace the first black palette entry and rewrite the PLTE CRC
				try {
					int pos = 0;
					// Only the signature and a fixed-size IHDR come before PLTE, so the tag
					// position found by the first scan is reused across frames and calls. It is
					// checked again below, and if the tag is not there, a fresh scan runs.
					if (plteOffset == 0) {
						for (; data[pos] != 80
								|| data[pos + 1] != 76 || data[pos + 2] != 84
								|| data[pos + 3] != 69;) {
							++pos;
						}
						plteOffset = pos;
					} else {
						pos = plteOffset;
					}
					if (data[pos] != 80 || data[pos + 1] != 76
							|| data[pos + 2] != 84
							|| data[pos + 3] != 69) {
						for (pos = 0; data[pos] != 80
								|| data[pos + 1] != 76 || data[pos + 2] != 84
								|| data[pos + 3] != 69;) {
							++pos;
						}
					}

					// The four bytes before the tag are the big-endian chunk length.
					pos -= 4;
					int chunkLength = ((data[pos] & 0xFF) << 8)
							+ (data[pos + 1] & 0xFF);
					chunkLength = (chunkLength << 8) + (data[pos + 2] & 0xFF);
					chunkLength = (chunkLength << 8) + (data[pos + 3] & 0xFF);
					int tagOffset = pos + 4;
					pos += 8;
					int entry;
					// Entries are 3 bytes apart. After the loop, entry holds the offset of the
					// first black entry, or chunkLength if none was found.
					for (entry = 0; entry < chunkLength; entry += 3) {
						if (data[pos + entry] == 0
								&& data[pos + entry + 1] == 0
								&& data[pos + entry + 2] == 0) {
							data[pos + entry] = 13;
							data[pos + entry + 1] = 13;
							data[pos + entry + 2] = 13;
							break;
						}
					}

					int crcOffset = pos + chunkLength;
					int crc = 0;
					// entry is 0 only when the first entry was black or the palette is empty, and
					// only that case goes through the cache.
					if (entry > 0) {
						crc = crc32Table(data, tagOffset,
								crcOffset - tagOffset);
					} else {
						// the CRC for a black first entry is looked up in a small cache
						try {
							for (int index = 0;; ++index) {
								// A miss throws, and the handler computes the CRC and stores it
								// under the palette's key.
								if (index >= cacheSize) {
									throw new Exception();
								}
								if (cacheKeys[index] == cacheKey) {
									crc = cacheValues[index];
									break;
								}
							}
						} catch (final Exception e) {
							crc = crc32Table(data, tagOffset,
									crcOffset - tagOffset);
							cachePut(cacheKey, crc);
						}
					}
					// data is the same array as bytes, so the edited entry and the new CRC are
					// what createImage decodes.
					data[crcOffset] = (byte) (crc >>> 24);
					data[crcOffset + 1] = (byte) (crc >> 16);
					data[crcOffset + 2] = (byte) (crc >> 8);
					data[crcOffset + 3] = (byte) crc;
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				output[g] = Image.createImage(bytes, 0,
						bytes.length);
				System.gc();
				MemoryTrim.updateFrame();
				// Each frame record takes 8 header bytes plus its data length, so this steps to
				// the next record.
				offset += readInt(stream, offset + 4) + 8;
			} catch (Exception e) {
				// a frame that fails is left empty, and the next frame is read after it
				offset += readInt(stream, offset + 4) + 8;
			}
		}
		return output;
	}

	/**
	 * Index 0 holds the frames as stored and index 1 the mirrored ones; the stream is decoded
	 * twice.
	 */
	public static Image[][] decodeImageSets(byte[] plte,
			byte[] stream) {
		Image[][] images = new Image[2][0];
		images[0] = decodeFrames(plte, stream, false);
		images[1] = decodeFrames(plte, stream, true);
		return images;
	}

	public static void clearCrcTable() {
		crcTable = null;
	}

	// builds an IDAT chunk with every row's pixels in reverse order
	private static byte[] mirrorIdatChunk(byte[] bytes, int offset,
			byte[] ihdr) {
		System.out.print("Creating mirrored IDAT chunk... ");
		short width = readShort(bytes, offset);
		short height = readShort(bytes, offset + 2);
		int stride = readInt(bytes, offset + 4);
		writeInt(ihdr, 8, width);
		writeInt(ihdr, 12, height);
		writeInt(ihdr, 21, crc32Long(ihdr, 4, 17));
		byte[] idat = new byte[stride + 12];
		int i = writeInt(idat, writeInt(idat, 0, stride), 1229209940);
		byte bitDepth = bytes[3];
		// Column 0 of each row holds its filter byte, and columns 1 to width hold one unpacked
		// sample each.
		byte[][] m = new byte[height][width + 1];
		// Reading starts past the 8-byte frame header and the first 7 data bytes, which are copied
		// unchanged below.
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes,
				offset + 8 + 7, stride);
		bitBuffer = 0;
		bitsLeft = 0;
		for (int y = 0; y < height; y++) {
			byte[] row = m[y];
			bitBuffer = 0;
			bitsLeft = 0;
			row[0] = (byte) bais.read();
			for (int x = 0; x < width; x++) {
				row = m[y];
				x++;
				row[x] = getBits(bais, bitDepth);
				x--;
			}
		}
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// These 7 bytes are written before the rows and left out of the Adler sum.
		for (int n = 0; n < 7; n++) {
			baos.write(bytes[offset + 8 + n]);
		}
		bitBuffer = 0;
		bitsLeft = 0;
		for (int y = 0; y < height; y++) {
			flushBits(baos);
			baos.write(m[y][0]);
			// Samples are written from the last column to the first, which reverses the row. For
			// example, at bit depth 4 a row a, b, c becomes c, b, a, and the flush pads the final
			// half byte with zeros.
			for (int x = width; x > 0; x--) {
				putBits(baos, m[y][x], bitDepth);
			}
		}
		flushBits(baos);
		byte[] outBytes = baos.toByteArray();
		// Adler-32 of the uncompressed data
		int s2 = 0;
		int s1 = 1;
		// The sum starts at index 7, skipping the copied bytes.
		for (int j = 7; j < outBytes.length; j++) {
			s1 = (s1 + (outBytes[j] & 255)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		try {
			new DataOutputStream(baos).writeInt((s2 << 16) + s1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only stride bytes are copied, so the rebuilt stream is taken to be as long as the
		// original.
		System.arraycopy(baos.toByteArray(), 0, idat, i, stride);
		writeInt(idat, i += stride,
				crc32Long(idat, 4, stride + 4));
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return idat;
	}

	private static void putBits(ByteArrayOutputStream baos, byte b,
			byte numBits) {
		// bitBuffer and bitsLeft are a shared static bit buffer, so calls from different threads
		// would corrupt each other. Bits are packed MSB first.
		int mask = (1 << numBits) - 1;
		// Keeps the pending low bits, appends numBits new ones and writes the top 8 once at least
		// 8 are held. For example, 6 pending bits plus 4 new ones give 10, so one byte is written
		// and 2 bits stay.
		bitBuffer = (bitBuffer & ((1 << bitsLeft) - 1))
				<< numBits | b & mask;
		bitsLeft += numBits;
		if (bitsLeft >= 8) {
			baos.write(bitBuffer >> 8 - bitsLeft);
			bitsLeft -= 8;
			bitBuffer &= (1 << bitsLeft) - 1;
		}
	}

	private static byte getBits(ByteArrayInputStream bais,
			byte numBits) {
		// At most one byte is read per call, so numBits must not exceed 8. For example, with 2
		// bits left and 4 wanted, a byte is added, making 10 bits, and the top 4 are returned.
		if (numBits > bitsLeft) {
			bitBuffer = (bitBuffer << 8)
					| bais.read() & 255;
			bitsLeft += 8;
		}
		int mask = (1 << numBits) - 1;
		byte b = (byte) (bitBuffer >> bitsLeft - numBits & mask);
		bitsLeft -= numBits;
		bitBuffer &= (1 << bitsLeft) - 1;
		return b;
	}

	private static void flushBits(ByteArrayOutputStream baos) {
		if (bitsLeft > 0) {
			// Pads the partial byte with zero bits on the right.
			baos.write(bitBuffer << 8 - bitsLeft);
			bitsLeft = 0;
		}
	}

	/**
	 * Standard table-driven CRC-32. The loop hashes length bytes starting at index 4, where a
	 * chunk's type begins, and every caller passes 4 as the offset.
	 */
	private static int crc32Long(byte[] data, int offset,
			int length) {
		long crc = 4294967295L;
		if (crcTable == null) {
			crcTable = new long[256];
			for (int n = 0; n < 256; ++n) {
				long c = n;
				for (int k = 0; k < 8; ++k) {
					c = (c & 1L) != 0 ? 3988292384L
							^ (c >> 1) : c >> 1;
				}
				crcTable[n] = c;
			}
		}
		for (int pos = 4; pos < length + 4; ++pos) {
			crc = crcTable[(int) ((crc ^ data[pos]) & 255L)]
					^ (crc >> 8);
		}
		return (int) (crc ^ 4294967295L);
	}

	private static int writeLong(byte[] data, int offset,
			long value) {
		// Big-endian. Like writeInt and writeByte, it returns the offset after the value, which
		// lets the IHDR writes nest.
		data[offset++] = (byte) (value >> 56 & 255L);
		data[offset++] = (byte) (value >> 48 & 255L);
		data[offset++] = (byte) (value >> 40 & 255L);
		data[offset++] = (byte) (value >> 32 & 255L);
		data[offset++] = (byte) (value >> 24 & 255L);
		data[offset++] = (byte) (value >> 16 & 255L);
		data[offset++] = (byte) (value >> 8 & 255L);
		data[offset++] = (byte) (value & 255L);
		return offset;
	}

	private static int writeInt(byte[] data, int offset,
			int value) {
		data[offset++] = (byte) (value >>> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) value;
		return offset;
	}

	private static int writeByte(byte[] data, int offset,
			byte value) {
		data[offset++] = value;
		return offset;
	}

	private static int readInt(byte[] data, int offset) {
		int value = 0;
		value += (data[offset++] & 255) << 24;
		value += (data[offset++] & 255) << 16;
		value += (data[offset++] & 255) << 8;
		value += data[offset] & 255;
		return value;
	}

	private static short readShort(byte[] data, int offset) {
		short value = 0;
		// Big-endian; values above 32767 come out negative.
		value += (data[offset++] & 255) << 8;
		value += data[offset] & 255;
		return value;
	}

	/**
	 * Gives the same CRC-32 with int arithmetic. Masking after each shift stands in for an
	 * unsigned shift, and the table is filled once, when valid is false.
	 */
	private static final int crc32Table(byte[] data,
			int offset, int size) {
		int c = -1;
		if (!valid) {
			int[] table = crcIntTable;
			for (int n = 0; n < 256; ++n) {
				int crc = n;
				for (int k = 0; k < 8; ++k) {
					crc = (crc & 1) != 0 ? -306674912
							^ (crc >> 1 & Integer.MAX_VALUE)
							: (crc >> 1 & Integer.MAX_VALUE);
				}
				table[n] = crc;
			}
			valid = true;
		}
		int[] table = crcIntTable;
		for (int i = 0; i < size; ++i) {
			c = table[(c ^ data[offset + i]) & 255]
					^ (c >> 8 & 16777215);
		}
		return ~c;
	}

	private static final int[] crcIntTable = new int[256];

	private static boolean valid = false;

	/**
	 * Stores the entry in the first slot whose key is 0; when all slots are used, slot 0 is
	 * overwritten.
	 */
	private static void cachePut(int key, int value) {
		for (int index = 0; index < PngImages.cacheSize; ++index) {
			if (PngImages.cacheKeys[index] == 0) {
				PngImages.cacheKeys[index] = key;
				PngImages.cacheValues[index] = value;
				return;
			}
		}
		PngImages.cacheKeys[0] = key;
		PngImages.cacheValues[0] = value;
	}

	/**
	 * Position of the PLTE tag in an assembled image, or 0 before the first scan.
	 */
	private static int plteOffset = 0;

	private static int cacheSize = 20;

	private static int[] cacheKeys = new int[PngImages.cacheSize];

	private static int[] cacheValues = new int[PngImages.cacheSize];
}
