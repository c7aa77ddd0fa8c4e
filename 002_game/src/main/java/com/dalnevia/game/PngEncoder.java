/*
 * Builds complete PNG files in memory and passes each one to Image.createImage, turning raw
 * compressed pixel data plus one shared palette into drawable images. createImages builds the
 * IHDR, PLTE, optional tRNS and IEND chunks once. For each packed image, createIDAT then writes
 * that image's width, height and CRC into the shared IHDR buffer and wraps its pixel data in an
 * IDAT chunk. All chunks are then joined behind the PNG signature. The CRC-32 table is a static
 * cache that is built on first use and dropped by reset.
 */
package com.dalnevia.game;

import javax.microedition.lcdui.Image;

public abstract class PngEncoder {

	private static long[] crcTable;

	// builds PNG images from a palette block and a block of packed image data
	public static Image[] createImages(byte[] palette, byte[] imageData) {
		System.out.println("Creating generic chunks");

		// In imageData, byte 3 holds the bit depth shared by every image and the short at offset 4
		// holds the image count. Image records start at offset 6.
		byte bitDepth = imageData[3];

		//Creating IHDR Section
		System.out.print("Creating IHDR chunk... ");
		// The 25 bytes are a 4-byte length, a 4-byte type, 13 data bytes and a 4-byte CRC. The
		// width, height and CRC slots stay zero until createIDAT fills them.
		byte[] ihdr = new byte[25];
		int ihdrPos = 0;
		ihdrPos = writeInt(ihdr, ihdrPos, 13);
		ihdrPos = writeInt(ihdr, ihdrPos, 1229472850);
		// width and height are filled in for each image
		ihdrPos = writeLong(ihdr, ihdrPos, 0L);
		ihdrPos = writeByte(ihdr, ihdrPos, bitDepth);
		// Colour type 3 means indexed colour, so pixels are palette indices. The three zeros
		// select the standard compression, the standard filter and no interlace.
		ihdrPos = writeByte(ihdr, ihdrPos, (byte) 3);
		ihdrPos = writeByte(ihdr, ihdrPos, (byte) 0);
		ihdrPos = writeByte(ihdr, ihdrPos, (byte) 0);
		ihdrPos = writeByte(ihdr, ihdrPos, (byte) 0);
		ihdrPos = writeInt(ihdr, ihdrPos, 0);
		System.out.println("DONE");
		//End of IHDR

		//Creating PLTE Section
		System.out.print("Creating PLTE chunk... ");
		byte[] plte;
		int pltePos = 0;
		int palSize = 0;
		// palette[2] selects the layout. Mode 0 holds RGB triples from byte 3. Mode 1 keeps a
		// transparent index at byte 3 and RGB triples from byte 4. Mode 2 holds four-byte entries
		// from byte 3 whose fourth byte is alpha. Any other value leaves palSize at 0.
		switch (palette[2]) {
			case 0:
				palSize = palette.length - 3;
				break;

			case 1:
				palSize = palette.length - 4;
				break;

			case 2:
				// For example, a 23-byte mode-2 palette has (20 >> 2) = 5 entries, which gives 15
				// RGB bytes.
				palSize = ((palette.length - 3) >> 2) * 3;
				break;
		}
		plte = new byte[palSize + 12];
		pltePos = writeInt(plte, pltePos, palSize);
		pltePos = writeInt(plte, pltePos, 1347179589);
		switch (palette[2]) {
			case 0:
				System.arraycopy(palette, 3, plte, pltePos, palSize);
				pltePos += palSize;
				break;

			case 1:
				System.arraycopy(palette, 4, plte, pltePos, palSize);
				pltePos += palSize;
				break;

			case 2:
				for (int entry = 0; entry < palSize / 3; entry++)
					for (int channel = 0; channel < 3; channel++)
						pltePos = writeByte(plte, pltePos, palette[3 + (entry << 2) + channel]);

				break;
		}
		// The CRC covers the chunk type and data but not the length field, so it starts at byte 4
		// and spans palSize + 4 bytes.
		writeInt(plte, pltePos, crc(plte, 4, palSize + 4));
		System.out.println("DONE");
		//End of PLTE

		//Creating tRNS Section
		System.out.print("Creating tRNS chunk... ");
		int trnsPos = 0;
		byte[] trns;
		// Mode 0 has no alpha, so tRNS becomes an empty array that adds nothing to the file.
		if (palette[2] != 0) {
			int N = 0;
			switch (palette[2]) {
				case 1:
					N = (palette.length - 4) / 3;
					break;

				case 2:
					N = palette.length - 3 >> 2;
					break;
			}
			trns = new byte[N + 12];
			trnsPos = writeInt(trns, trnsPos, N);
			trnsPos = writeInt(trns, trnsPos, 1951551059);

			switch (palette[2]) {
				case 1:
					int transparentIndex = palette[3] & 0xff;
					for (int n = 0; n < N; n++)
						trnsPos = writeByte(trns, trnsPos, (byte) -1);

					// Position 8 skips the length and type fields, so only the chosen entry's
					// alpha becomes zero and all other entries stay opaque. The index must be
					// below N to land inside the data.
					writeByte(trns, transparentIndex + 8, (byte) 0);
					break;

				case 2:
					for (int n = 0; n < N; n++)
						trnsPos = writeByte(trns, trnsPos, palette[6 + (n << 2)]);

					break;
			}
			writeInt(trns, trnsPos, crc(trns, 4, N + 4));
		} else {
			trns = new byte[0];
		}
		System.out.println("DONE");
		//End of tRNS


		//Creating IEND Section
		System.out.print("Creating IEND chunk... ");
		byte[] iend = new byte[12];

		int i = 0;
		i = writeInt(iend, i, 0);
		i = writeInt(iend, i, 1229278788);
		i = writeInt(iend, i, crc(iend, 4, 4));
		System.out.println("DONE");
		//End of IEND

		Image images[] = new Image[readShort(imageData, 4)];
		System.out.println("Number of images : " + images.length);
		// Each image record is a short width, a short height, an int data length and then that
		// many payload bytes.
		int offset = 6;
		for (i = 0; i < images.length; i++) {
			System.out.println("Processing image " + i);
			// createIDAT rewrites the shared ihdr buffer, so it must run before ihdr is copied
			// below. This is how each PNG gets its own dimensions and IHDR CRC.
			byte idat[] = createIDAT(ihdr, imageData, offset);
			byte[] png = new byte[8 + ihdr.length + plte.length + trns.length + idat.length + iend.length];
			int pos = 0;
			pos = writeLong(png, pos, 0x89504e470d0a1a0aL);

			System.arraycopy(ihdr, 0, png, pos, ihdr.length);
			pos += ihdr.length;
			System.arraycopy(plte, 0, png, pos, plte.length);
			pos += plte.length;
			System.arraycopy(trns, 0, png, pos, trns.length);
			pos += trns.length;
			System.arraycopy(idat, 0, png, pos, idat.length);
			pos += idat.length;
			System.arraycopy(iend, 0, png, pos, iend.length);
			images[i] = Image.createImage(png, 0, png.length);
			// This skips the 8-byte record header plus the payload. For example, a record at
			// offset 6 with length 100 puts the next record at offset 114.
			offset += readInt(imageData, offset + 4) + 8;
			GameCanvasBase.incrementLoadCount();
		}

		return images;
	}

	/**
	 * The next crc call rebuilds the table.
	 */
	public static void reset() {
		crcTable = null;
	}

	/**
	 * Computes the standard PNG CRC-32 over buf[start, start + length) using the reflected
	 * polynomial 0xedb88320 and a final inversion.
	 */
	private static int crc(byte[] buf, int start, int length) {
		long c = 0xffffffffL;
		if (crcTable == null) {
			crcTable = new long[256];
			for (int n = 0; n < 256; n++) {
				long value = n;
				for (int bit = 0; bit < 8; bit++)
					if ((value & 1L) != 0L)
						value = 0xedb88320L ^ value >> 1;
					else
						value >>= 1;

				crcTable[n] = value;
			}

		}
		for (int idx = start; idx < start + length; idx++)
			c = crcTable[(int) ((c ^ buf[idx]) & 255L)] ^ c >> 8;

		return (int) (c ^ 0xffffffffL);
	}

	// patches width and height into the IHDR chunk and builds the IDAT chunk of one image
	private static byte[] createIDAT(byte[] header, byte[] source, int offset) {
		short width = readShort(source, offset);
		short height = readShort(source, offset + 2);
		int length = readInt(source, offset + 4);
		writeInt(header, 8, width);
		writeInt(header, 12, height);
		// The IHDR CRC covers the 17 bytes at positions 4 to 20 (type plus data) and is written at
		// position 21.
		writeInt(header, 21, crc(header, 4, 17));
		byte[] idat = new byte[length + 12];
		int pos = 0;
		pos = writeInt(idat, pos, length);
		pos = writeInt(idat, pos, 1229209940);

		System.arraycopy(source, offset + 8, idat, pos, length);

		pos += length;
		pos = writeInt(idat, pos, crc(idat, 4, length + 4));
		return idat;
	}

	private static int writeLong(byte[] buf, int pos, long value) {
		buf[pos++] = (byte) (int) (value >> 56 & 255L);
		buf[pos++] = (byte) (int) (value >> 48 & 255L);
		buf[pos++] = (byte) (int) (value >> 40 & 255L);
		buf[pos++] = (byte) (int) (value >> 32 & 255L);
		buf[pos++] = (byte) (int) (value >> 24 & 255L);
		buf[pos++] = (byte) (int) (value >> 16 & 255L);
		buf[pos++] = (byte) (int) (value >> 8 & 255L);
		buf[pos++] = (byte) (int) (value & 255L);
		return pos;
	}

	private static int writeInt(byte[] buf, int pos, int value) {
		buf[pos++] = (byte) (value >>> 24);
		buf[pos++] = (byte) (value >> 16);
		buf[pos++] = (byte) (value >> 8);
		buf[pos++] = (byte) value;
		return pos;
	}

	private static int writeByte(byte[] buf, int pos, byte value) {
		buf[pos++] = value;
		return pos;
	}

	private static int readInt(byte[] buf, int pos) {
		return ((buf[pos++] & 0xff) << 24) + ((buf[pos++] & 0xff) << 16) + ((buf[pos++] & 0xff) << 8)
				+ (buf[pos] & 0xff);
	}

	private static short readShort(byte[] buf, int pos) {
		// Reads a big-endian 16-bit value, so values above 32767 come back negative.
		short high = (short) ((buf[pos++] & 0xff) << 8);
		return (short) (high + (buf[pos] & 0xff));
	}

}
