package com.dalnevia.game;

import javax.microedition.lcdui.Image;

public abstract class FrameDecoder {

	private static long[] crcTable = null;
	
	public static Image[] decodeImages(final byte[] palette, final byte[] frameData) {
		// This byte is copied into the IHDR bit depth field.
		byte colorDepth = frameData[3];
		
		
		// Create IHDR once here as it is static
		byte[] ihdr = new byte[25];
		writeInt(ihdr,0,13); //entry length
		writeInt(ihdr,4,0x49484452); // Tag
		// These are zero placeholders; the width and height are overwritten for each frame.
		writeLong(ihdr, 8 ,0); // Dimensions
		writeByte(ihdr, 16, colorDepth);
		writeByte(ihdr, 17, (byte)3); // Palette
		writeByte(ihdr, 18, (byte)0);
		writeByte(ihdr, 19, (byte)0);
		writeByte(ihdr, 20, (byte)0);
		writeInt(ihdr, 0x15, 0);
		
		// Create PLTE once here; its layout depends on the format byte of the palette
		int len;
		switch(palette[2]) {
		case 0:
			len = palette.length - 3;
			break;
		case 1:
			len = palette.length - 4;
			break;
		case 2:
			len = ((palette.length - 3) >> 2) * 3;
			break;
		default:
			len = 0;
			break;
		}
		
		byte[] plte = new byte[12+len];
		int wb = 0; // Write buffer
		wb =  writeInt(plte, writeInt(plte, wb, len), 0x504c5445); // Entry length and tag
		
		switch(palette[2]) {
		case 0:
			System.arraycopy(palette, 3, plte, wb, len);
			wb += len;
			break;
		case 1:
			System.arraycopy(palette, 4, plte, wb, len);
			wb += len;
			break;
		case 2:
			int ri = 0; // colour entry counter
			for (int i = 0 ; i < len / 3 ; i++){
				for (int c = 0 ; c < 3 ; c++){
					wb =  writeByte(plte, wb, palette[3 + (ri << 2) + c]);
				}
				ri++;
			}
			break;
		default:
			break;
		}

		
		// The PLTE CRC covers the tag and the data but not the length field, hence len + 4
		// starting at offset 4.
		writeInt(plte, wb, crc32(plte,4,len+4));
		
		byte[] trns;
		if (palette[2] == 0) {
			// Format 0 has no transparency, so an empty array adds zero bytes to the assembled
			// image.
			trns = new byte[0];
		}
		else {
			int alphaCount;
			switch(palette[2]) {
			case 1:
				// One alpha entry per RGB triple after the 4-byte header; for example, a length of
				// 25 gives 7 entries.
				alphaCount = (palette.length - 4)/3;
				break;
			case 2:
				alphaCount = (palette.length - 3) >> 2;
				break;
			default:
				alphaCount = 0;
				break;
			}
			trns = new byte[12+alphaCount];
			wb = 0; // Write buffer
			
			
			wb =  writeInt(trns, 0, alphaCount); // Entry length
			wb =  writeInt(trns, wb, 0x74524e53); // Tag
		
			switch(palette[2]){
			case 1:
				int ri = 3; // read index in indexed image
				int alphaIndex = palette[ri] & 0xFF;
				for (int i = 0 ; i < alphaCount ; i++){
					wb =  writeByte(trns, wb, (byte)-1);
				}
				// The offset 8 skips the chunk's length and tag fields, so the palette index
				// addresses the alpha byte of that entry; every other entry stays opaque (0xFF).
				writeByte(trns, alphaIndex + 8, (byte)0); // Set alpha on transparency index
				break;
			case 2:
				ri = 6; // read index in indexed image, first 3 bytes of palette is background rgb		
				for (int i = 0 ; i < alphaCount ; i++,ri+=4){
					wb =  writeByte(trns, wb, palette[ri]);
				}
				break;
			}			
	
			// The tRNS CRC occupies the last 4 bytes. It covers the tag plus alphaCount data bytes,
			// which is the total length minus the 4-byte length and the 4-byte CRC.
			writeInt(trns, trns.length-4, crc32(trns,4,trns.length-8));		
		}

		// create IEND once here as it is static
		byte[] iend = new byte[12];
		writeInt(iend, 0, 0); // End marker length
		writeInt(iend, 4, 0x49454e44); // IEND
		writeInt(iend, 8, crc32(iend, 4, 4)); // IEND checksum

				
		int byteIndex = 6;
		// The frame count is at offset 4, and frames start at 6. Each frame is width (2), height
		// (2), data length (4), then the data.
		Image[] images = new Image[readShort(frameData, 4)];
		for (short index = 0 ; index < images.length ; index ++) {
			short width = readShort(frameData, byteIndex);
			byteIndex+=2;
			short height = readShort(frameData, byteIndex);
			byteIndex+=2;
			int length = readInt(frameData, byteIndex);
			byteIndex+=4;
			
			writeInt(ihdr, 8, width);
			writeInt(ihdr, 12, height);
			// The IHDR buffer is reused for every frame, so its CRC must be recomputed after each
			// width and height change. It covers the 4-byte tag plus 13 data bytes, which is 17.
			writeInt(ihdr, 0x15, crc32(ihdr, 4, 17));
			

			byte[] idat = new byte[12+length];

			int wi = 0; // Write buffer position
			wi =  writeInt(idat, wi, length); // Entry length
			wi =  writeInt(idat, wi, 0x49444154); // Tag		
			System.arraycopy(frameData, byteIndex, idat, wi, length);
			byteIndex += length;
			wi += length;
			writeInt(idat, wi, crc32(idat, 4, idat.length-8));
			
			
			// Chunks are laid out as signature, IHDR, PLTE, tRNS, IDAT, IEND. PLTE must come
			// before tRNS and IDAT.
			byte[] png = new byte[8+ihdr.length+plte.length + trns.length + idat.length + iend.length];
			int writeIndex = 0;
			writeIndex = writeLong(png, 0, 0x89504e470d0a1a0aL);
			System.arraycopy(ihdr, 0, png, writeIndex, ihdr.length);
			writeIndex+= ihdr.length;
			System.arraycopy(plte, 0, png, writeIndex, plte.length);
			writeIndex+= plte.length;
			System.arraycopy(trns, 0, png, writeIndex, trns.length);
			writeIndex+= trns.length;
			System.arraycopy(idat, 0, png, writeIndex, idat.length);
			writeIndex+= idat.length;
			System.arraycopy(iend, 0, png, writeIndex, iend.length);
			
			images[index] = Image.createImage(png, 0, png.length);
			
			GameScreen.countLoad();
		}
		
		return images;	
	}
	
	/** Releases the CRC lookup table; it is rebuilt on next use. */
	public static void clearCrcTable () {
		crcTable = null;
	}
	
	// Standard CRC-32 over range bytes starting at fromOffset
	private static int crc32(byte[] bytes, int fromOffset, int range) {
        long c = 0xffffffffL;

        // The table is built lazily on first use and rebuilt if clearCrcTable dropped it.
        if (crcTable == null) {
    		crcTable = new long[256];
    		
            for (int n = 0; n < 256; n++) {
                long crc = n;
                for (int k = 0; k < 8; k++)
                    if ((crc & 1L) != 0)
                        crc = 0xedb88320L ^ (crc >> 1);
                    else 
                        crc = crc >> 1;
                crcTable[n] = crc;
            }
        }

        for (int n = fromOffset; n < range + fromOffset; n++) {
            // Sign extension of the byte is harmless because the index is masked to 0..255.
            c = crcTable[(int)((c ^ bytes[n]) & 0xff)] ^ (c >> 8);
        }
        // The register starts at all ones and is inverted at the end, as CRC-32 requires.
        return (int)(c ^ 0xffffffffL);
    }
	
	private static int writeLong(byte[] array, int writeIndex, long b) {
		array[writeIndex++] = (byte) ((b >> 56) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 48) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 40) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 32) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 24) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 16) & 0xFF);
		array[writeIndex++] = (byte) ((b >> 8) & 0xFF);
		array[writeIndex++] = (byte) (b & 0xFF);
		return writeIndex;
	}

	private static int writeInt(byte[] array, int writeIndex, int i) {
		// The cast keeps only the low 8 bits, so the choice of shift operator does not change the
		// stored bytes.
		array[writeIndex++] = (byte) (i >>> 24);
		array[writeIndex++] = (byte) (i >> 16);
		array[writeIndex++] = (byte) (i >> 8);
		array[writeIndex++] = (byte) (i);
		return writeIndex;
	}

	private static int writeByte(byte[] array, int writeIndex, byte b) {
		array[writeIndex++] = b;
		return writeIndex;
	}
	
	private static int readInt(byte[] bytes, int index) {
		// The value is big-endian; for example, bytes 00 00 01 02 give 258.
		return 0 + ((bytes[index++] & 0xFF) << 24)
		+ ((bytes[index++] & 0xFF) << 16)
		+ ((bytes[index++] & 0xFF) << 8)
		+ (bytes[index] & 0xFF);
	}

	private static short readShort(byte[] bytes, int index) {
		// The result is signed, so values above 32767 come back negative.
		return (short)(0
		+ ((bytes[index++] & 0xFF) << 8)
		+ (bytes[index] & 0xFF));
	}
}
