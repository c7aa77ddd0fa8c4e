package com.dalnevia.gts;

import javax.microedition.lcdui.Image;

public abstract class ZenImgDecoder {
	
	/* Chunks identifiers codes, as string :
	 * Palette : ZPAL
	 * Image : ZIMG
	 */
	// ************ PNG FORMAT RELATED CONSTANTS ************
	
	// Long : "\x89PNG\r\n^Z\n"
	private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
	// Int : "IHDR"
	private static final int PNG_IHDR_CODE = 0x49484452;
	// Int : "PLTE"
	private static final int PNG_PLTE_CODE = 0x504C5445;
	// Int : "tRNS"
	private static final int PNG_tRNS_CODE = 0x74524e53;
	// Int : "IDAT"
	private static final int PNG_IDAT_CODE = 0x49444154;
	// Int : "IEND"
	private static final int PNG_IEND_CODE = 0x49454e44;
	// Int : 8
	private static final int PNG_SIGNATURE_LENGTH = 8;
	// Int : 13
	private static final int PNG_IHDR_LENGTH = 13;
	// Int : 12
	private static final int PNG_CHUNK_DEFINITION_LENGTH = 12;

	// ************ ZPAL FORMAT RELATED CONSTANTS ************
	
	// Int : 0
	private static final int ZPAL_TYPE_NO_TRANSPARENCY = 0;
	// Int : 1
	private static final int ZPAL_TYPE_COLOR_KEY = 1;
	// Int : 2
	private static final int ZPAL_TYPE_ALPHA_TABLE = 2;
	
	// ************ ZIMG FORMAT RELATED CONSTANTS ************
	
	// Int : 2
	private static final int ZPAL_TYPE_INDEX = 2;
	
	// Int : 3
	private static final int ZIMG_BIT_DEPTH_INDEX = 3;
	
	// Int : 4
	private static final int ZIMG_NB_IMAGES_INDEX = 4;


	
	private static long[] CRCTable = null;
	
	/***
	 * Create a set of Image form ZPAL and ZIMG chunks
	 * @param zpal Zen Palette chunk as a byte buffer
	 * @param zimg Zen Image chunk(s) as a byte buffer
	 * @return the decoded images
	 */
	public static Image[] decodeZIMG(byte[] zpal, byte[] zimg){
		byte[] ihdr, plte, trns, idat, iend, buffer;
		int offset, nbImages;
		Image[] img; 
		
		// Create generic chunks
		System.out.println("Creating generic chunks");
		// ZIMG byte 3 holds the bit depth that is shared by all images in the chunk.
		ihdr = createHeaderChunk(zimg[ZIMG_BIT_DEPTH_INDEX]);
		plte = createPaletteChunk(zpal);
		// For palettes without transparency this returns an empty array, which createPNGBuffer
		// copies as zero bytes.
		trns = createTransparencyChunk(zpal);
		iend = createEndChunk();
		
		offset = 6; // First image section starts right after the 6 header bytes of the ZIMG chunk
		
		// Read the number of Image sections
		nbImages = readShort(zimg, ZIMG_NB_IMAGES_INDEX);
		// nbImages comes from a signed short. Counts above 32767 read as negative and make this
		// allocation throw.
		img = new Image[nbImages];
		
		System.out.println("Number of images : " + nbImages);
		
		for(int i=0;i<nbImages;i++) {
			System.out.println("Processing image " + i);
			// Create the specific IDAT chunk
			idat = createDataChunk(zimg, offset, ihdr);
			// Cumulate every chunk in one single PNG Image
			buffer = createPNGBuffer(ihdr, plte, trns, idat, iend);
			// Load the Image
			img[i] = Image.createImage(buffer, 0, buffer.length);
			// Set the offset to process the next image
			offset = goToNextImage(zimg, offset);
			Base.incProgress();
		}
		
		return img;
	}
	
	public static void releaseRessource(){
		// Only frees the CRC table; any later decode recreates it.
		CRCTable = null;
	}
	
	/***
	 * Pack a set of chunks in a valid PNG format. Chunks order is not controlled. 
	 * @param ihdr Header chunk : must be unique 
	 * @param plte Palette chunk
	 * @param trns Transparency chunk : may be empty 
	 * @param idat Data chunk
	 * @param iend End chunk : must be unique 
	 * @return a valid PNG image  
	 */
	private static byte[] createPNGBuffer(byte[] ihdr, byte[] plte, byte[] trns, byte[] idat, byte[] iend){
		byte[] buffer;
		int offset;
		
		// trns may have length 0, so the total is 8 + 25 + PLTE + IDAT + 12 bytes.
		buffer = new byte[PNG_SIGNATURE_LENGTH + ihdr.length + plte.length + trns.length + idat.length + iend.length];
		offset = 0;
		
		// Write the PNG signature
		offset = writeLong(buffer, offset, PNG_SIGNATURE);
		// Copy the inputs
		System.arraycopy(ihdr, 0, buffer, offset, ihdr.length); offset += ihdr.length;
		System.arraycopy(plte, 0, buffer, offset, plte.length); offset += plte.length;
		System.arraycopy(trns, 0, buffer, offset, trns.length); offset += trns.length;
		System.arraycopy(idat, 0, buffer, offset, idat.length); offset += idat.length;
		System.arraycopy(iend, 0, buffer, offset, iend.length); offset += iend.length;
		
		return buffer;
	}
	
	/***
	 * Create a PNG Header chunk (IHDR) according to given bit depth.
	 * Image width & height are initialized to 0 (will be filled with the data chunk) and all compression, filtering mechanisms modes are defaults ones.
	 * @param bitDepth number of bits per channel per pixel
	 * @return a IHDR chunk
	 */
	private static byte[] createHeaderChunk(int bitDepth){
		byte[] ihdr;
		int offset;
		
		System.out.print("Creating IHDR chunk... ");
		
		// Create a zero filled array at the right size 
		// Chunk data size (int 4 bytes) + chunk code (int 4 bytes) + width & height (long 8 bytes) + bit depth (byte 1 byte) + parameters (byte 4 bytes) + crc (int 4 bytes)
		ihdr = new byte[4 + 4 + 8 + 1 + 4 + 4]; 
		offset = 0; 
		
		offset = writeInt(ihdr, offset, PNG_IHDR_LENGTH); 				// Length of the chunk
		offset = writeInt(ihdr, offset, PNG_IHDR_CODE); 				// Code of the chunk (ASCII as int)
		// Width and height stay zero until createDataChunk fills them in for each image.
		offset = writeLong(ihdr, offset, 0l); 							// Width & height
		offset = writeByte(ihdr, offset, (byte) bitDepth);				// Bit depth
		offset = writeByte(ihdr, offset, (byte) 0x3);					// Color type : indexed
		offset = writeByte(ihdr, offset, (byte) 0x0);					// Compression mode : default
		offset = writeByte(ihdr, offset, (byte) 0x0);					// Filter method : default
		offset = writeByte(ihdr, offset, (byte) 0x0);					// Interlace method : default
		// This CRC is a placeholder; it is rewritten once the dimensions are known.
		offset = writeInt(ihdr, offset, 0); 							// CRC 
		
		System.out.println("DONE");
		return ihdr;
	}
	
	/***
	 * Create a PNG Palette chunk (PLTE) from a ZPAL chunk
	 * @param zpal Zen Palette chunk as a byte buffer
	 * @return a PLTE chunk
	 */
	private static byte[] createPaletteChunk(byte[] zpal){
		byte[] plte;
		int dataSize, palType, offset, currentColorIndex;
		
		System.out.print("Creating PLTE chunk... ");

		// Retrieve palette type
		palType = zpal[ZPAL_TYPE_INDEX];
		// Compute chunk data size
		dataSize = 0;
		switch(palType) {
			// The three header bytes are skipped and the rest is copied as RGB triplets. For
			// example, a 771-byte ZPAL gives 768 bytes, which is 256 colors.
			case ZPAL_TYPE_NO_TRANSPARENCY : dataSize = zpal.length-3; break;
			case ZPAL_TYPE_COLOR_KEY : dataSize = zpal.length-4; break;
			case ZPAL_TYPE_ALPHA_TABLE : dataSize = ((zpal.length-3) >> 2) * 3; break; // [Number of colors] x 3 RGB bytes (each entry is RGB plus alpha) 
		}
			
		// Create a zero filled array at the right size
		plte = new byte[4 + 4 + dataSize + 4];
		
		// Reset offset
		offset = 0;
		
		// Write data size
		offset = writeInt(plte, offset, dataSize);
		// Write chunk identifier
		offset = writeInt(plte, offset, PNG_PLTE_CODE);
		
		switch(palType) {
		
			case ZPAL_TYPE_NO_TRANSPARENCY :
				System.arraycopy(zpal, 3, plte, offset, dataSize);
				offset += dataSize;
				break;
			
			case ZPAL_TYPE_COLOR_KEY :
				// For the color key type the palette starts one byte later, after the key index at
				// byte 3.
				System.arraycopy(zpal, 4, plte, offset, dataSize);
				offset += dataSize;
				break;
			
			case ZPAL_TYPE_ALPHA_TABLE :
				currentColorIndex = 0;
				
				// dataSize / 3 colors are written, three bytes each, read from ZPAL at 3 + 4 ×
				// index.
				for(int i=0;i<dataSize/3;i++){
					for(int j=0;j<3;j++){
						// write RGB values
						offset = writeByte(plte, offset, zpal[3 + (currentColorIndex << 2) + j]);
					}
					currentColorIndex++;
				}
				break;
		}
		
		// Write CRC
		offset = writeInt(plte, offset, computeCRC(plte, 4, dataSize+4));
		
		System.out.println("DONE");
		return plte;
	}
	
	private static byte[] createTransparencyChunk(byte[] zpal){
		byte[] trns;
		int offset, palType, dataSize;
		int transparentColor;
		
		System.out.print("Creating tRNS chunk... ");
		
		palType = zpal[ZPAL_TYPE_INDEX];
		
		if(palType == ZPAL_TYPE_NO_TRANSPARENCY) {
			trns = new byte[0];
		}
		else {
	
			// Compute chunk data size
			dataSize = 0;
			switch(palType) {
				// One alpha byte per RGB triplet after the 4 ZPAL header bytes. For example, a
				// 52-byte ZPAL gives 48 / 3 = 16 entries, all 0xff except the key.
				case ZPAL_TYPE_COLOR_KEY : dataSize = (zpal.length-4)/3; break;
				case ZPAL_TYPE_ALPHA_TABLE : dataSize = (zpal.length-3) >> 2; break; // [Total zpal size] - [ZPAL identifier length] - [Number of colors] 
			}
			
			// Create a zero filled array at the right size
			trns = new byte[4 + 4 + dataSize + 4];
			
			// Reset offset
			offset = 0;
			
			// Write data size
			offset = writeInt(trns, offset, dataSize);
			// Write chunk identifier
			offset = writeInt(trns, offset, PNG_tRNS_CODE);
			
			switch(palType) {
				
				case ZPAL_TYPE_COLOR_KEY :
					// The color key index is read unsigned, so 0..255.
					transparentColor = zpal[3] & 0xff;
					
					for(int i=0;i<(dataSize);i++)
						offset = writeByte(trns, offset, (byte) 0xff); // Default alpha = no transparency
					
					// Set transparent alpha color code to 0x00
					writeByte(trns, 8 + transparentColor, (byte) 0x00);
					break;
					
				case ZPAL_TYPE_ALPHA_TABLE :
					for(int i=0;i<dataSize;i++) {
						// Alpha values are read every fourth byte, starting at ZPAL byte 6.
						offset = writeByte(trns, offset, zpal[6 + (i << 2)]);
					}
					break;
			}
			
			// Write CRC
			offset = writeInt(trns, offset, computeCRC(trns, 4, dataSize+4));
		}
		
		System.out.println("DONE");
		
		return trns;
	}
	
	/***
	 * Create a PNG Data chunk (IDAT) from a ZIMG chunk 
	 * This method assumes the offset parameter points to the first byte of an image section.
	 * @param zimg ZIMG chunk to extract image data from
	 * @param offsetIn Offset of the image section
	 * @param ihdr Header chunk to fill with the width and height of the processed image
	 * @return an IDAT chunk
	 */
	private static byte[] createDataChunk(byte[] zimg, int offsetIn, byte[] ihdr){
		byte[] idat;
		int offsetOut, width, height, dataSize;
		
		System.out.print("Creating IDAT chunk... ");
		
		// Read width & height
		width = readShort(zimg, offsetIn); offsetIn += 2;
		height = readShort(zimg, offsetIn); offsetIn += 2;
		// Compute data size
		dataSize = readInt(zimg, offsetIn); offsetIn += 4;
		
		// Write the width & height in the IHDR chunk
		offsetOut = 8;
		offsetOut = writeInt(ihdr, offsetOut, width); // Write width
		offsetOut = writeInt(ihdr, offsetOut, height); // Write height
		// The CRC covers the chunk type and the 13 data bytes (4 + 13 = 17) starting after the
		// length field, and lands at 8 + 13 = 21. It must be recomputed here because width and
		// height were just changed.
		offsetOut = writeInt(ihdr, 21, computeCRC(ihdr, 4, 17)); // Compute correct CRC over chunk code + 13 data bytes = 17
		
		// Create a zero filled array at the right size
		idat = new byte[4 + 4 + dataSize + 4]; 
		
		// Reset output offset
		offsetOut = 0;
		
		// Write data size
		offsetOut = writeInt(idat, offsetOut, dataSize);
		// Write chunk identifier
		offsetOut = writeInt(idat, offsetOut, PNG_IDAT_CODE);
		
		// zimg must hold dataSize bytes after the 8-byte section header, or this copy throws.
		System.arraycopy(zimg, offsetIn, idat, offsetOut, dataSize);
		
		offsetOut += dataSize;
		// Write CRC
		offsetOut = writeInt(idat, offsetOut, computeCRC(idat, 4, dataSize+4));
		
		System.out.println("DONE");
		
		return idat;
	}
	
	/***
	 * Create a standard PNG ending chunk (IEND).  
	 * @return IEND chunk
	 */
	private static byte[] createEndChunk(){
		byte[] iend;
		int offset;
		
		System.out.print("Creating IEND chunk... ");
		
		// Create a zero filled array at the right size
		iend = new byte[4 + 4 + 4];
		
		// Reset offset
		offset = 0;
		
		// Write data size (IEND is an "empty" chunk)
		offset = writeInt(iend, offset, 0);
		// Write chunk identifier
		offset = writeInt(iend, offset, PNG_IEND_CODE);
		// Write CRC
		offset = writeInt(iend, offset, computeCRC(iend, 4, 4));
		
		System.out.println("DONE");
		return iend;
	}
	
	/***
	 * Move the offset of the different image inside a Zen Image chunk.
	 * @param zimg Zen Image chunk
	 * @param offset Current offset
	 * @return The new offset of a Zen Image section
	 */
	private static int goToNextImage(byte[] zimg, int offset){
		// Each image section is a 2-byte width, a 2-byte height and a 4-byte data size (8 bytes in
		// all), followed by the data. For example, a section at offset 6 with a data size of 100
		// puts the next section at 6 + 100 + 8 = 114.
		return offset+readInt(zimg, offset + 4) + 8;
	}
	
	/***
	 * Compute the CRC32 chunk value specified by the PNG standard.
	 * @param data Chunk data
	 * @param offset Offset to begin the computation
	 * @param length Number of bytes to process
	 * @return CRC32 value
	 */
	private static int computeCRC(byte[] data, int offset, int length){
		int i;
		long c = 0xffffffffL;

		// The table is built lazily on first use. After releaseRessource it is rebuilt on the next
		// call.
		if(CRCTable == null)
			makeCRCTable();

		for(i=offset;i<length+offset;i++)
			c = CRCTable[(int) ((c ^ data[i]) & 0xffL)] ^ (c >> 8);

		// The final XOR completes the standard CRC-32. The cast keeps the low 32 bits for
		// writeInt.
		return (int) (c ^ 0xffffffffL);
	}

	/***
	 * Generate the CRC32 computing table.
	 */
	private static void makeCRCTable(){
		int n, k;
		long c;

		CRCTable = new long[256];

		for (n = 0; n < 256; n++) {
			c = n;
			for (k = 0; k < 8; k++) {
				if ((c & 1) != 0)
					c = 0xedb88320L ^ (c >> 1);
				else
					c = c >> 1;
			}
			CRCTable[n] = c;
		}
	}
	// WRITE UTILITY METHODS
	// ALL THESE METHODS RETURN THE OFFSET FOR NEXT WRITING
	private static int writeLong(byte[] data, int offset, long l){
		// Big-endian, most significant byte first, as PNG requires.
		data[offset++] = (byte) ((l >> 56) & 0xff);
		data[offset++] = (byte) ((l >> 48) & 0xff);
		data[offset++] = (byte) ((l >> 40) & 0xff);
		data[offset++] = (byte) ((l >> 32) & 0xff);
		data[offset++] = (byte) ((l >> 24) & 0xff);
		data[offset++] = (byte) ((l >> 16) & 0xff);
		data[offset++] = (byte) ((l >> 8) & 0xff);
		data[offset++] = (byte) (l & 0xff);		
		return offset;
	}
	private static int writeInt(byte[] data, int offset,  int i){
		data[offset++] = (byte) ((i >> 24) & 0xff);
		data[offset++] = (byte) ((i >> 16) & 0xff);
		data[offset++] = (byte) ((i >> 8) & 0xff);
		data[offset++] = (byte) (i & 0xff);		
		return offset;
	}
	private static int writeByte(byte[] data, int offset,  byte b){
		data[offset++] = b;
		return offset;
	}
		
	/***
	 * Read 4 bytes from <code>data</code> and return it as an <code>int</code> according to the declared <code>offset</code>
	 * @param data Byte array to read from 
	 * @param offset Offset from which reading begins 
	 * @return an int representation of the 4 readed bytes
	 */
	private static int readInt(byte[] data, int offset){
		int i;

		i = 0;
		// Each byte is masked before shifting so that sign extension does not spill into the
		// higher bytes. The value is big-endian, as in PNG.
		i += (data[offset++] & 0xff) << 24;
		i += (data[offset++] & 0xff) << 16;
		i += (data[offset++] & 0xff) << 8;
		i += (data[offset++] & 0xff);		
		
		return i;
	}
	
	/***
	 * Read 2 bytes from <code>data</code> and return it as a <code>short</code> according to the declared <code>offset</code>
	 * @param data Byte array to read from 
	 * @param offset Offset from which reading begins 
	 * @return a short representation of the 2 read bytes
	 */
	private static short readShort(byte[] data, int offset){
		short s;

		s = 0;
		// The sum is narrowed to short, so 0x8000 and above read as negative.
		s += (data[offset++] & 0xff) << 8;
		s += (data[offset++] & 0xff);		
		
		return s;
	}
}
