package com.dalnevia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

/**
 * The games' own image format, written as their data files hold it, and read back through a
 * game's ZenImgDecoder: a zpal palette of type 2 (an alpha table: red, green, blue and alpha per
 * colour) and a zimg of one 8-bit image, one row of one pixel per colour.
 */
public final class Zimg
{
    private Zimg()
    {
    }

    /** The pixels (ARGB) of the image that decodeZIMG of the class makes of those colours. */
    public static int[] decodedRow(String decoderClass, int... argb) throws IOException
    {
        ByteArrayOutputStream zpal = new ByteArrayOutputStream();
        zpal.write(new byte[] {0, 0, 2});
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        row.write(0); // the scanline's filter: none
        for (int i = 0; i < argb.length; i++)
        {
            // Each palette entry is red, green, blue, then alpha from the top byte.
            zpal.write(new byte[] {(byte) (argb[i] >> 16), (byte) (argb[i] >> 8), (byte) argb[i], (byte) (argb[i] >>> 24)});
            // Pixel i is palette index i. write keeps the low 8 bits, so more than 256 colours
            // wrap: index 256 reads colour 0.
            row.write(i);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream, so idat.size() is read only after it.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(idat))
        {
            row.writeTo(zlib);
        }

        ByteArrayOutputStream zimg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(zimg);
        out.write(new byte[] {0, 0, 0, 8}); // id, then the bit depth
        out.writeShort(1);
        out.writeShort(argb.length);
        out.writeShort(1);
        // The compressed length comes before the data.
        out.writeInt(idat.size());
        idat.writeTo(out);

        Image image = ((Image[]) Emulator.call(decoderClass, "decodeZIMG", new Class<?>[] {byte[].class, byte[].class},
                zpal.toByteArray(), zimg.toByteArray()))[0];
        int[] pixels = new int[argb.length];
        // This reads one row of argb.length pixels from 0, 0.
        image.getRGB(pixels, 0, argb.length, 0, 0, argb.length, 1);
        return pixels;
    }
}
