/*
 * Builds standard PNG files in memory from a palette blob (zpal) and a multi-image blob (zimg) and
 * hands each one to the MIDP Image factory. The IHDR, PLTE, tRNS and IEND chunks are built once
 * per decode from the palette and bit depth, and an IDAT chunk is built for each image record. The
 * single IHDR array is reused and patched with each image's size and CRC before the chunks are
 * joined behind the signature. The mirrored path re-packs each pixel row in reverse order and
 * recomputes the zlib and chunk checksums. The CRC table and the bit buffer are static, so decodes
 * must not overlap.
 */
package com.dalnevia.png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**Un décodeur en donnée au format .zimg et .zpal.
 * Ceux ci seront directement transformé en PNG.
 *
 */
public abstract class ZenImgDecoder {
    
    /**
     * Eight-byte PNG file signature, written first in every buffer by createPNGBuffer.
     */
    private final static long PNG_SIGNATURE = 0x89504e470d0a1a0aL;
    
    /**
     * Standard PNG chunk type names packed as big-endian ints, written after each chunk's length
     * field.
     */
    private final static int PNG_IHDR_CODE = 0x49484452;
    private final static int PNG_PLTE_CODE = 0x504c5445;
    private final static int PNG_tRNS_CODE = 0x74524e53;
    private final static int PNG_IDAT_CODE = 0x49444154;
    private final static int PNG_IEND_CODE = 0x49454e44;
    
    private final static int PNG_SIGNATURE_LENGTH = 8;
    private final static int PNG_IHDR_LENGTH = 13;
    /**
     * Per-chunk overhead: 4 bytes of length, 4 of type and 4 of CRC around the chunk data.
     */
    private final static int PNG_CHUNK_DEFINITION_LENGTH = 12;
    
    /**
     * Values of the palette type byte found at zpal[ZPAL_TYPE_INDEX].
     */
    private final static int ZPAL_TYPE_NO_TRANSPARENCY = 0;
    private final static int ZPAL_TYPE_COLOR_KEY = 1;
    private final static int ZPAL_TYPE_ALPHA_TABLE = 2;
    
    private final static int ZPAL_TYPE_INDEX = 2;
    
    /**
     * zimg holds the bit depth at byte 3 and a big-endian image count at bytes 4-5; the image
     * records start at byte 6.
     */
    private final static int ZIMG_BIT_DEPTH_INDEX = 3;
    private final static int ZIMG_NB_IMAGES_INDEX = 4;
    
    /**
     * Built lazily by computeCRC on first use and dropped by releaseRessource; it is rebuilt the
     * next time a CRC is needed.
     */
    private static long[] CRCTable = null;
    
    /**
     * Bit buffer shared by readBits, writeBits and flush; only the low nbBits bits of lastData are
     * pending.
     */
    private static  int lastData;
    private static  byte nbBits;
    
    /**
     * Decodes without mirroring.
     */
    public static Image[] decodeZIMG(byte[] zpal, byte[] zimg) {
    	return decodeZIMG(zpal, zimg, false);
    }
    
    /**Decode un ZIMG donnée par zpal et zimg*/
    public static Image[] decodeZIMG(byte[] zpal, byte[] zimg, boolean mirror) {
        // One header array serves every image; the data-chunk builders overwrite its width, height
        // and CRC for each record.
        byte[] ihdr = createHeaderChunk(zimg[ZIMG_BIT_DEPTH_INDEX]);
        byte[] plte = createPaletteChunk(zpal);
        byte[] trns = createTransparencyChunk(zpal);
        byte[] iend = createEndChunk();
        
        int nbImages = readShort(zimg, ZIMG_NB_IMAGES_INDEX);
        Image[] img = new Image[nbImages];
        int offset = 6;
        for (int i = 0; i < nbImages ; i++) {
        	byte[] idat;
        	
        	// The data chunk must be built before the buffer, because building it is what writes
        	// the current image's size into ihdr.
        	if (!mirror) {   
        		idat = createDataChunk(zimg, offset, ihdr);
        	} else {
        		idat = createMirrorDataChunk(zimg, offset, ihdr);
        	}
        	byte[] buffer = createPNGBuffer(ihdr, plte, trns, idat, iend);
            img[i] = Image.createImage(buffer, 0, buffer.length);
            // Skips the 8-byte record header plus its payload to reach the next record.
            offset = goToNextImage(zimg, offset);
            Base.incProgress();
        }
        return img;
    }
    
    public static Image[][] getZIMGWithMirrors(byte[] zpal, byte[] zimg){
    	// Row 0 receives the images as stored, row 1 their mirrored copies, at matching indexes;
    	// the zimg data is decoded twice.
    	Image[][] images = new Image[2][0];
    	
    	images[0] = decodeZIMG(zpal, zimg, false);
    	images[1] = decodeZIMG(zpal, zimg, true);
    	
    	return images;
    }
    
    /**Détruit les ressources utilisées (comme le CRCTable)*/
    public static void releaseRessource() {
        // Only the CRC table is cleared; the next CRC computation rebuilds it.
        CRCTable = null;
    }
    
    private static byte[] createPNGBuffer(byte[] ihdr, byte[] plte, byte[] trns, byte[] idat, byte[] iend) {
        // The tRNS array may be empty, in which case that chunk is simply absent from the file.
        byte[] png = new byte[(PNG_SIGNATURE_LENGTH + ihdr.length + plte.length + trns.length + idat.length + iend.length)];
        int offset = 0;
        offset = writeLong(png, offset, PNG_SIGNATURE);
        System.arraycopy(ihdr, 0, png, offset, ihdr.length);
        offset += ihdr.length;
        System.arraycopy(plte, 0, png, offset, plte.length);
        offset += plte.length;
        System.arraycopy(trns, 0, png, offset, trns.length);
        offset += trns.length;
        System.arraycopy(idat, 0, png, offset, idat.length);
        offset += idat.length;
        System.arraycopy(iend, 0, png, offset, iend.length);
        offset += iend.length;
        return png;
    }
    
    /**
     * Width, height and CRC are written as zeros here and filled in per image by createDataChunk
     * or createMirrorDataChunk.
     */
    private static byte[] createHeaderChunk(int bitDepth) {
        byte[] ihdr = new byte[PNG_CHUNK_DEFINITION_LENGTH + PNG_IHDR_LENGTH];
        int offset = 0;
        
        offset = writeInt(ihdr, offset, PNG_IHDR_LENGTH);
        offset = writeInt(ihdr, offset, PNG_IHDR_CODE);
        offset = writeLong(ihdr, offset, 0);
        offset = writeByte(ihdr, offset, (byte)bitDepth);
        // Colour type 3 (indexed palette), then compression, filter and interlace methods all 0.
        offset = writeByte(ihdr, offset, (byte)3);
        offset = writeByte(ihdr, offset, (byte)0);
        offset = writeByte(ihdr, offset, (byte)0);
        offset = writeByte(ihdr, offset, (byte)0);
        offset = writeInt(ihdr, offset, 0);
        
        return ihdr;
    }
    
    private static byte[] createPaletteChunk(byte[] zpal) {
        // The palette type byte selects where the RGB triples start and how they are laid out.
        int paletteType = zpal[ZPAL_TYPE_INDEX];
        int dataSize = 0;
        
        switch (paletteType) {
            case ZPAL_TYPE_NO_TRANSPARENCY:
                // Type 0: RGB triples start right after the 3-byte zpal header.
                dataSize = zpal.length - 3;
                break;
            case ZPAL_TYPE_COLOR_KEY:
                // Type 1: byte 3 holds the transparent index, so the triples start at byte 4.
                dataSize = zpal.length - 4;
                break;
            case ZPAL_TYPE_ALPHA_TABLE:
                // Alpha-table entries take 4 bytes (RGB plus alpha), so 3 of every 4 bytes are
                // colour.
                dataSize = ((zpal.length - 3) >> 2) * 3;
                break;
            // Any other type leaves dataSize at 0 and produces a PLTE chunk with no entries.
            default:
                break;
        }
        
        byte[] plte = new byte[dataSize + PNG_CHUNK_DEFINITION_LENGTH];
        int offset = 0;
        
        offset = writeInt(plte, offset, dataSize);
        offset = writeInt(plte, offset, PNG_PLTE_CODE);
        
        switch (paletteType) {
            case ZPAL_TYPE_NO_TRANSPARENCY:
                System.arraycopy(zpal, 3, plte, offset, dataSize);
                offset += dataSize;
                break;
            case ZPAL_TYPE_COLOR_KEY:
                System.arraycopy(zpal, 4, plte, offset, dataSize);
                offset += dataSize;
                break;
            case ZPAL_TYPE_ALPHA_TABLE:
                int currentColorIndex = 0;
                // Copies the first three bytes of each 4-byte entry; e.g. a 67-byte zpal gives (64
                // >> 2) * 3 = 48 colour bytes, i.e. 16 colours.
                for (int i = 0 ; i < dataSize/3 ; i++) {
                    for (int j = 0 ; j < 3 ; j++) {
                        offset = writeByte(plte, offset, zpal[3 + (currentColorIndex << 2) + j]);  
                    }
                    currentColorIndex++;
                }
                break;
            default:
                break;
        }
        
        // The PNG CRC covers the type and data fields but not the length, hence starting at byte 4
        // with length dataSize + 4.
        offset = writeInt(plte, offset, computeCRC(plte, 4, dataSize + 4));
        
        return plte;
    }
    
    private static byte[] createTransparencyChunk(byte[] zpal) {
        int paletteType = zpal[ZPAL_TYPE_INDEX];
        byte[] trns = null;
        
        if (paletteType != ZPAL_TYPE_NO_TRANSPARENCY) {
            int dataSize = 0;
            
            switch (paletteType) {
                case ZPAL_TYPE_COLOR_KEY:
                    // One alpha byte per palette colour; e.g. a 34-byte colour-key zpal holds (34
                    // - 4) / 3 = 10 colours.
                    dataSize = (zpal.length - 4) / 3;
                    break;
                case ZPAL_TYPE_ALPHA_TABLE:
                    dataSize = (zpal.length - 3) >> 2;
                    break;
                default:
                    break;
            }
            
            trns = new byte[dataSize + PNG_CHUNK_DEFINITION_LENGTH];
            int offset = 0;
            
            offset = writeInt(trns, offset, dataSize);
            offset = writeInt(trns, offset, PNG_tRNS_CODE);
            
            switch (paletteType) {
            case ZPAL_TYPE_COLOR_KEY:
                // Masking makes indexes up to 255 positive instead of negative bytes.
                int transparentColor = zpal[3] & 0xFF;
                for (int i = 0 ; i < dataSize ; i++) {
                    offset = writeByte(trns, offset, (byte)0xFF);
                }
                // Data begins at byte 8, after the length and type fields, so index 3 clears
                // trns[11] to make that colour fully transparent while the others stay opaque.
                writeByte(trns, PNG_SIGNATURE_LENGTH + transparentColor, (byte)0);
                break;
            case ZPAL_TYPE_ALPHA_TABLE:
                for (int i = 0 ; i < dataSize ; i++) {
                    // The alpha value is the fourth byte of each 4-byte entry: 3 + 4i + 3.
                    offset = writeByte(trns, offset, zpal[6 + (i<<2)]);
                }
                break;
            default:
                break;
            }
            
            offset = writeInt(trns, offset, computeCRC(trns, 4, dataSize + 4));
        } else {
            // An empty array keeps createPNGBuffer's concatenation uniform when there is no
            // transparency.
            trns = new byte[0];
        }
        
        
        return trns;
    }
    
    /**
     * A record is width (2 bytes), height (2), payload size (4) and then that many bytes of zlib
     * data, copied unchanged into the IDAT chunk.
     */
    private static byte[] createDataChunk(byte[] zimg, int offsetIn, byte[] ihdr) {
    	
    	int width = readShort(zimg, offsetIn);
    	int height = readShort(zimg, offsetIn + 2);
    	int dataSize = readInt(zimg, offsetIn + 4);
    	
    	// Width lands at byte 8 and height at byte 12, right after the IHDR length and type
    	// fields; the CRC covering both is then refreshed.
    	writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH - 4, width);
    	writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH - 4 + 4, height);
    	writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH + PNG_IHDR_LENGTH - 4, computeCRC(ihdr, 4, PNG_IHDR_LENGTH + 4));
    	
        byte[] idat = new byte[PNG_CHUNK_DEFINITION_LENGTH + dataSize];
        int offsetOut = 0;
        
        offsetOut = writeInt(idat, offsetOut, dataSize);
        offsetOut = writeInt(idat, offsetOut, PNG_IDAT_CODE);
        
        // The payload starts 8 bytes into the record, after the width, height and size fields.
        System.arraycopy(zimg, offsetIn + 8, idat, offsetOut, dataSize);
        offsetOut += dataSize;
        
        offsetOut = writeInt(idat, offsetOut, computeCRC(idat, 4, dataSize + 4)); 
        
        return idat;
    }
    
    /**
     * Produces the same image with every row reversed left to right; the IHDR patch and the chunk
     * framing match createDataChunk.
     */
    private static byte[] createMirrorDataChunk(byte[] zimg, int offsetIn, byte[] ihdr) {
        int width = readShort(zimg, offsetIn);
        int height = readShort(zimg, offsetIn + 2);
        int dataSize = readInt(zimg, offsetIn + 4);
        
        writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH - 4, width);
        writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH - 4 + 4, height);
        writeInt(ihdr, PNG_CHUNK_DEFINITION_LENGTH + PNG_IHDR_LENGTH - 4, computeCRC(ihdr, 4, PNG_IHDR_LENGTH + 4));
        
        byte[] idat = new byte[PNG_CHUNK_DEFINITION_LENGTH + dataSize];
        int offsetOut = 0;
        
        offsetOut = writeInt(idat, offsetOut, dataSize);
        offsetOut = writeInt(idat, offsetOut, PNG_IDAT_CODE);
        
        
        byte bit_Depth = zimg[ZIMG_BIT_DEPTH_INDEX];
        // One row per scanline: slot 0 holds the PNG filter byte and slots 1..width hold the pixel
        // indexes.
        byte[][] png_Data = new byte[height][width + 1];
        
        //ZLIB Header
        final int ZLIB_HEADER_OFFSET = 7;
        
        // The bytes after the first seven are read directly as filter bytes and packed pixels, so
        // the payload must hold the rows uncompressed.
        ByteArrayInputStream stream = new ByteArrayInputStream(zimg, offsetIn + 8 + ZLIB_HEADER_OFFSET, dataSize);
        
        // Resets the shared bit buffer so that bits left over from an earlier call cannot leak
        // into this image.
        lastData = 0;
        nbBits = 0;
        for (int y = 0; y < height; y++) {
            // readByte also clears the bit buffer, discarding the padding bits at the end of the
            // previous row.
            png_Data[y][0] = readByte(stream);  
            for (int x = 0; x < width; x++) {
                png_Data[y][1 + x] = readBits(stream, bit_Depth);
            }
        }
        
        try {
            stream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        // The seven leading bytes are copied verbatim, so the output keeps the input's framing
        // ahead of the rows.
        for (int i = 0; i < ZLIB_HEADER_OFFSET; i++) {
            data.write(zimg[offsetIn + 8 + i]);
        }
        lastData = 0;
        nbBits = 0;
        
        for (int y = 0; y < height; y++) {
            // writeByte flushes first, so each row starts on a byte boundary just as it does in
            // the input.
            writeByte(png_Data[y][0], data);
            // Walking x from width down to 1 writes the pixels in reverse order while the filter
            // byte stays first.
            for (int x = width; x > 0; x--) {
                writeBits(png_Data[y][x], data, bit_Depth);
            }
        }
        
        // Pads and emits the bits left over from the last row.
        flush(data);
        
        byte[] pngFile = data.toByteArray();
        
        //ZLIB Checksum
        int s1 = 1;
        int s2 = 0;

        // Adler-32 (the zlib trailer checksum) over the rows only, skipping the seven copied
        // header bytes.
        for (int i = ZLIB_HEADER_OFFSET ; i < pngFile.length ; i++) {
            s1 = (s1 + (pngFile[i] & 0xFF))  % 65521;
            s2 = (s2 + s1) % 65521;
        }
        
        // Appends the checksum big-endian, as zlib expects.
        try {
			(new DataOutputStream(data)).writeInt((s2 << 16) + s1);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
    	
        // The rebuilt stream has the same header, row and trailer sizes as the input, so copying
        // dataSize bytes fills the chunk exactly.
        System.arraycopy(data.toByteArray(), 0, idat, offsetOut, dataSize);
        offsetOut += dataSize;
        
        offsetOut = writeInt(idat, offsetOut, computeCRC(idat, 4, dataSize + 4)); 
		
        try {
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
    	return idat;
    }
    
    /**
     * Reads an aligned byte and discards any pending bits, which is what makes each row start on a
     * byte boundary.
     */
    private static byte readByte(ByteArrayInputStream stream){
        lastData = 0;
        nbBits = 0;
        
        return (byte) stream.read();
        
    }
    
    /**
     * Fetches at most one new byte per call, so nb_Bits must not exceed 8. E.g. depth 4 on byte
     * 0xAB returns 0xA with 4 bits left (0xB), and the next call returns 0xB without reading.
     */
    private static byte readBits(ByteArrayInputStream stream, byte nb_Bits) {
        if (nb_Bits > nbBits) {
            lastData = (lastData << 8) | (stream.read() & 0xFF);
            nbBits += 8;
        }
        
        byte result = (byte)((lastData >> (nbBits - nb_Bits)) & ((1 << nb_Bits) - 1));
        nbBits -= nb_Bits;
        lastData &= (1 << nbBits) - 1;
        
        return result;
    }
    
    /**
     * Flushes pending bits before the byte so the byte is written aligned.
     */
    private static void writeByte(byte data, ByteArrayOutputStream stream){
        flush(stream);
        stream.write(data);
    }
    
    /**
     * Appends the low nb_Bits bits to the buffer and emits a byte once 8 are pending. E.g. depth
     * 4, writing 0xA then 0xB builds 0xAB and writes it, leaving nbBits at 0.
     */
    private static void writeBits(byte data, ByteArrayOutputStream stream, byte nb_Bits) {
        lastData = (lastData & ((1 << nbBits) - 1)) << nb_Bits | (data & ((1 << nb_Bits) - 1));
        nbBits += nb_Bits;
        if (nbBits >= 8) {
            stream.write(lastData >> (8 - nbBits));
            nbBits -= 8;
            lastData &= (1 << (nbBits)) - 1;
        }
    }
    
    /**
     * Pads a partial byte with zero bits at the low end: 4 pending bits 0xA are written as 0xA0.
     */
    private static void flush(ByteArrayOutputStream stream) {
        if (nbBits > 0) {
            stream.write(lastData << (8 - nbBits));
            nbBits = 0;
        }
    }
  
    
    /**
     * IEND carries no data, so its CRC covers only the 4 type bytes.
     */
    private static byte[] createEndChunk() {
        byte[] iend = new byte[PNG_CHUNK_DEFINITION_LENGTH];
        int offset = 0;
        offset = writeInt(iend, offset, 0);
        offset = writeInt(iend, offset, PNG_IEND_CODE);
        offset = writeInt(iend, offset, computeCRC(iend, 4, 4));
        return iend;
    }
    
    /**
     * E.g. a record at offset 6 with payload size 100 gives 6 + 100 + 8 = 114 for the next record.
     */
    private static int goToNextImage(byte[] zimg, int offset) {
        return offset + readInt(zimg, offset + 4) + 8;
    }
    
    /**
     * Table-driven CRC-32 as PNG uses it: starts from all ones and inverts the result; the int
     * cast keeps the low 32 bits.
     */
    private static int computeCRC(byte[] data, int offset, int length) {
        long c = 0xffffffffL;
        
        if (CRCTable == null) {
            makeCRCTable();
        }
        
        for (int i = offset; i < length + offset; i++) {
        	// Masking with 0xFF cancels the sign extension of data[i], so the table index always
        	// falls in 0..255.
        	c = CRCTable[(int) ((c ^ data[i]) & 0xFFL)] ^ (c >> 8);
        }
        
        return (int) (c ^ 0xffffffffL);
}
    
    /**
     * Standard reflected CRC-32 table for polynomial 0xedb88320, one entry per byte value.
     */
    private static void makeCRCTable() {
        CRCTable = new long[256];
        
        for( int i = 0; i < 256; ++i ) {
            long c = i;
            for( int j = 0; j < 8; ++j ) {
                if( (c&1) != 0 ) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            CRCTable[i] = c;
        }
    }
    
    /**
     * Big-endian writers that return the offset just past the bytes they wrote, so calls can be
     * chained.
     */
    private static int writeLong(byte[] data, int offset, long l) {
        data[offset++] = (byte) ((l >> 56) & 0xFF);
        data[offset++] = (byte) ((l >> 48) & 0xFF);
        data[offset++] = (byte) ((l >> 40) & 0xFF);
        data[offset++] = (byte) ((l >> 32) & 0xFF);
        data[offset++] = (byte) ((l >> 24) & 0xFF);
        data[offset++] = (byte) ((l >> 16) & 0xFF);
        data[offset++] = (byte) ((l >> 8)& 0xFF);
        data[offset++] = (byte) (l & 0xFF);
        return offset;
    }
    
    private static int writeInt(byte[] data, int offset, int i) {
        data[offset++] = (byte) ((i >> 24) & 0xFF);
        data[offset++] = (byte) ((i >> 16) & 0xFF);
        data[offset++] = (byte) ((i >> 8) & 0xFF);
        data[offset++] = (byte) (i & 0xFF);
        return offset;
    }
    
    private static int writeByte(byte[] data, int offset, byte b){
        data[offset++] = b;
        return offset;
    }
    
    /**
     * Big-endian readers; the & 0xFF stops byte sign extension from corrupting the higher bytes.
     */
    private static int readInt(byte[] data, int offset) {
        int i = 0;
        i += (data[offset++] & 0xFF) << 24;
        i += (data[offset++] & 0xFF) << 16;
        i += (data[offset++] & 0xFF) << 8;
        i += data[offset++] & 0xFF;
        return i;
    }
    
    /**
     * The result is a signed short, so values of 0x8000 and above come back negative.
     */
    private static short readShort(byte[] data, int offset) {
        short s = 0;
        s += (data[offset++] & 0xFF) << 8;
        s += data[offset++] & 0xFF;
        return s;
    }
}
