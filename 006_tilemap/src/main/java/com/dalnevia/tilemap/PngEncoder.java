/*
 * Turns a packed palette blob and a packed image blob into MIDP Images by building a complete PNG
 * byte stream for each image and passing it to Image.createImage. The IHDR, PLTE, tRNS and IEND
 * chunks are built once and shared by all images. Only the width, height and CRC in IHDR are
 * rewritten for each image before its own IDAT chunk is framed. Each chunk is a 4-byte length, a
 * 4-byte type, the data and a CRC from computeCrc, whose lookup table is built on first use and
 * dropped by resetCrcTable.
 */
package com.dalnevia.tilemap;

import javax.microedition.lcdui.Image;

public abstract class PngEncoder {
	private static long[] crcTable = null;

	public static Image[] createImages(byte[] palette, byte[] imageData) {
		System.out.println("Creating generic chunks");
		byte bitDepth = imageData[3];
		System.out.print("Creating IHDR chunk... ");
		// 25 bytes: length and type (8), 13 data bytes, and a CRC at index 21 that is only a
		// placeholder until each image sets its size.
		byte[] ihdr = new byte[25];
		int pos = 0;
		pos = writeInt(ihdr, pos, 13);
		pos = writeInt(ihdr, pos, 1229472850);
		// width and height are filled in for each image
		pos = writeLong(ihdr, pos, 0L);
		pos = writeByte(ihdr, pos, bitDepth);
		// Colour type 3 is indexed colour, so the IDAT data holds palette indices of the given bit
		// depth.
		pos = writeByte(ihdr, pos, (byte)3);
		pos = writeByte(ihdr, pos, (byte)0);
		pos = writeByte(ihdr, pos, (byte)0);
		pos = writeByte(ihdr, pos, (byte)0);
		writeInt(ihdr, pos, 0);
		System.out.println("DONE");

		System.out.print("Creating PLTE chunk... ");
		// Byte 2 selects the layout: 0 holds RGB triples from byte 3; 1 holds a transparent index
		// at byte 3 and RGB triples from byte 4; 2 holds 4-byte entries from byte 3 whose fourth
		// byte is alpha. A 67-byte format-2 palette gives (64 >> 2) * 3 = 48 RGB bytes.
		byte paletteFormat = palette[2];
		int paletteLength = 0;
		switch(paletteFormat) {
		case 0:
			paletteLength = palette.length - 3;
			break;
		case 1:
			paletteLength = palette.length - 4;
			break;
		case 2:
			paletteLength = (palette.length - 3 >> 2) * 3;
		}

		byte[] plte = new byte[paletteLength + 12];
		int plteEnd = writeInt(plte, writeInt(plte, 0, paletteLength), 1347179589);
		int entry;
		switch(paletteFormat) {
		case 0:
			System.arraycopy(palette, 3, plte, plteEnd, paletteLength);
			plteEnd += paletteLength;
			break;
		case 1:
			System.arraycopy(palette, 4, plte, plteEnd, paletteLength);
			plteEnd += paletteLength;
			break;
		case 2:
			entry = 0;

			for(int color = 0; color < paletteLength / 3; ++color) {
				for(int channel = 0; channel < 3; ++channel) {
					// The index (entry << 2) steps the 4 bytes that format 2 uses per entry, like
					// the alpha reads below.
					plteEnd = writeByte(plte, plteEnd, palette[3 + (entry << 2) + channel]);
				}

				++entry;
			}
		}

		writeInt(plte, plteEnd, computeCrc(plte, 4, paletteLength + 4));
		System.out.println("DONE");

		System.out.print("Creating tRNS chunk... ");
		byte transparencyFormat = palette[2];
		byte[] trns;
		// Format 0 has no transparency, so an empty array is spliced in and the PNG carries no
		// tRNS chunk.
		if(transparencyFormat != 0) {
			int alphaCount = 0;
			switch(transparencyFormat) {
			case 1:
				alphaCount = (palette.length - 4) / 3;
				break;
			case 2:
				alphaCount = palette.length - 3 >> 2;
			}

			trns = new byte[alphaCount + 12];
			int trnsEnd = writeInt(trns, writeInt(trns, 0, alphaCount), 1951551059);
			switch(transparencyFormat) {
			case 0:
			default:
				break;
			case 1:
				int transparentIndex = palette[3] & 255;

				for(int alpha = 0; alpha < alphaCount; ++alpha) {
					trnsEnd = writeByte(trns, trnsEnd, (byte)-1);
				}

				// only the given palette entry is fully transparent
				writeByte(trns, transparentIndex + 8, (byte)0);
				break;
			case 2:
				for(int alpha = 0; alpha < alphaCount; ++alpha) {
					// Index 6 + 4 * alpha is the fourth byte of entry alpha, which holds its alpha
					// value.
					trnsEnd = writeByte(trns, trnsEnd, palette[6 + (alpha << 2)]);
				}
			}

			writeInt(trns, trnsEnd, computeCrc(trns, 4, alphaCount + 4));
		} else {
			trns = new byte[0];
		}

		System.out.println("DONE");

		System.out.print("Creating IEND chunk... ");
		byte[] iend = new byte[12];
		int iendPos = writeInt(iend, 0, 0);
		iendPos = writeInt(iend, iendPos, 1229278788);
		writeInt(iend, iendPos, computeCrc(iend, 4, 4));
		System.out.println("DONE");
		// The image blob holds the bit depth at byte 3 and the image count at bytes 4 to 5. From
		// byte 6 comes one record per image: width and height as shorts, a data length int, then
		// that many bytes copied in as IDAT content.
		int offset = 6;
		short imageCount = readShort(imageData, 4);
		Image[] images = new Image[imageCount];
		System.out.println("Number of images : " + imageCount);

		for(int index = 0; index < images.length; ++index) {
			System.out.println("Processing image " + index);
			System.out.print("Creating IDAT chunk... ");
			short width = readShort(imageData, offset);
			short height = readShort(imageData, offset + 2);
			int dataLength = readInt(imageData, offset + 4);
			writeInt(ihdr, 8, width);
			writeInt(ihdr, 12, height);
			// The CRC has to be redone after the width and height change; it covers the type and
			// all 13 data bytes, 17 bytes in all.
			writeInt(ihdr, 21, computeCrc(ihdr, 4, 17));
			byte[] idat = new byte[dataLength + 12];
			int idatPos = writeInt(idat, writeInt(idat, 0, dataLength), 1229209940);
			System.arraycopy(imageData, offset + 8, idat, idatPos, dataLength);
			writeInt(idat, idatPos + dataLength, computeCrc(idat, 4, dataLength + 4));
			System.out.println("DONE");
			byte[] png = new byte[8 + ihdr.length + plte.length + trns.length + idat.length + iend.length];
			// PNG file signature
			int pngPos = writeLong(png, 0, -8552249625308161526L);
			System.arraycopy(ihdr, 0, png, pngPos, ihdr.length);
			pngPos += ihdr.length;
			System.arraycopy(plte, 0, png, pngPos, plte.length);
			pngPos += plte.length;
			System.arraycopy(trns, 0, png, pngPos, trns.length);
			pngPos += trns.length;
			System.arraycopy(idat, 0, png, pngPos, idat.length);
			pngPos += idat.length;
			System.arraycopy(iend, 0, png, pngPos, iend.length);
			images[index] = Image.createImage(png, 0, png.length);
			// Steps past the 8-byte record header and the data to reach the next record.
			offset += readInt(imageData, offset + 4) + 8;
			GameScreen.frameTick();
		}

		return images;
	}

	/**
	 * After a reset, the next computeCrc call builds the table again.
	 */
	public static void resetCrcTable() {
		crcTable = null;
	}

	// CRC-32 over the chunk type and data, which always start at index 4
	private static int computeCrc(byte[] data, int start, int length) {
		long crc = 4294967295L;
		if(crcTable == null) {
			crcTable = new long[256];

			// Each table entry is its byte value put through eight shift steps, with the constant
			// XORed in whenever the low bit is set.
			for(int n = 0; n < 256; ++n) {
				long value = n;

				for(int bit = 0; bit < 8; ++bit) {
					if((value & 1L) != 0L) {
						value = 0xedb88320L ^ value >> 1;
					} else {
						value >>= 1;
					}
				}

				crcTable[n] = value;
			}
		}

		// length counts the type plus the data, so IEND, with length 4, hashes only its type
		// bytes.
		for(int index = 4; index < length + 4; ++index) {
			crc = crcTable[(int)((crc ^ data[index]) & 255L)] ^ crc >> 8;
		}

		return (int)(crc ^ 4294967295L);
	}

	/**
	 * Writes eight bytes, most significant first, and returns pos + 8; writeInt does the same with
	 * four bytes.
	 */
	private static int writeLong(byte[] buffer, int pos, long value) {
		int next = pos + 1;
		buffer[pos] = (byte)((int)(value >> 56 & 255L));
		pos = next + 1;
		buffer[next] = (byte)((int)(value >> 48 & 255L));
		next = pos + 1;
		buffer[pos] = (byte)((int)(value >> 40 & 255L));
		pos = next + 1;
		buffer[next] = (byte)((int)(value >> 32 & 255L));
		next = pos + 1;
		buffer[pos] = (byte)((int)(value >> 24 & 255L));
		pos = next + 1;
		buffer[next] = (byte)((int)(value >> 16 & 255L));
		next = pos + 1;
		buffer[pos] = (byte)((int)(value >> 8 & 255L));
		pos = next + 1;
		buffer[next] = (byte)((int)(value & 255L));
		return pos;
	}

	private static int writeInt(byte[] buffer, int pos, int value) {
		int next = pos + 1;
		buffer[pos] = (byte)(value >>> 24);
		pos = next + 1;
		buffer[next] = (byte)(value >> 16);
		next = pos + 1;
		buffer[pos] = (byte)(value >> 8);
		pos = next + 1;
		buffer[next] = (byte)value;
		return pos;
	}

	private static int writeByte(byte[] buffer, int pos, byte value) {
		int next = pos + 1;
		buffer[pos] = value;
		return next;
	}

	private static int readInt(byte[] buffer, int pos) {
		int value = (buffer[pos++] & 255) << 24;
		value += (buffer[pos++] & 255) << 16;
		value += (buffer[pos++] & 255) << 8;
		value += buffer[pos] & 255;
		return value;
	}

	/**
	 * The combined value is signed, so sizes above 32767 read back as negative.
	 */
	private static short readShort(byte[] buffer, int pos) {
		short high = (short)((buffer[pos++] & 255) << 8);
		return (short)(high + (buffer[pos] & 255));
	}
}
