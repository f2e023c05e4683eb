/*
 * Encodes a MIDP Image into an in-memory PNG or 24-bit BMP byte array. The PNG path reads the
 * image one row at a time, turns each ARGB pixel into RGBA behind a filter byte and deflates the
 * rows through DeflaterStream. It then wraps the compressed data in signature, IHDR, IDAT and IEND
 * chunks, whose CRCs come from a lazily built table that is dropped after each image. The BMP path
 * writes a fixed 54-byte little-endian header, then padded rows bottom-up. Both paths call
 * Browser.stream.abort first when asked and Browser.instance.restore once the pixels are written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEncoder
{
    /**
     * Encodes with compression level 1 and no abort, and returns null instead of propagating any
     * failure, errors included.
     */
    public static byte[] toPng(Image image)
    {
        try
        {
            return encodePng(image.getWidth(), image.getHeight(), image, false, 1);
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * Unlike the one-argument form, uses the level from AppConfig and lets failures reach the
     * caller.
     */
    public static byte[] toPng(Image image, boolean abort)
    {
        return encodePng(image.getWidth(), image.getHeight(), image, abort, AppConfig.compressionLevel);
    }

    private static byte[] encodePng(int width, int height, Image image, boolean abort, int compressionLevel)
    {
        try
        {
            if (abort)
            {
                Browser.stream.abort(true, Browser.stream.keepAlive);
            }

            // Fill position in buffer, carried across rows so several rows go to the deflater in
            // one write.
            int count = 0;
            int[] scanline = new int[width];
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
            DeflaterStream out = new DeflaterStream(byteOut, compressionLevel, (byte) 0);
            byte[] buffer = new byte[32768];

            for (int Y = 0; Y < height; Y++)
            {
                // Filter type "none" for each scanline
                buffer[count++] = (byte) 0;
                image.getRGB(scanline, 0, width, 0, Y, width, 1);

                // Flushes before a row's pixels if fewer than width*4 bytes remain, after the
                // filter byte is already in; for width 100, a count of 32501 leaves 267 bytes,
                // under 400, so the buffer is written and restarted at 0.
                if (32768 - count < width << 2)
                {
                    out.write(buffer, 0, count);
                    count = 0;
                }

                // ARGB to RGBA
                for (int X = 0; X < width; X++)
                {
                    // The shifts pick red, green and blue, and the byte cast keeps the low 8 bits;
                    // alpha from the top byte goes last.
                    buffer[count++] = (byte) (scanline[X] >> 16);
                    buffer[count++] = (byte) (scanline[X] >> 8);
                    buffer[count++] = (byte) scanline[X];
                    buffer[count++] = (byte) (scanline[X] >> 24);
                }
            }

            if (count > 1)
            {
                out.write(buffer, 0, count);
            }

            // Finishing before toByteArray makes the deflater's final compressed bytes land in
            // byteOut.
            out.finish();
            out.close();

            Browser.instance.restore();

            byte[] bytes = byteOut.toByteArray();
            System.gc();
            byte[] sign = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
            ByteArrayOutputStream head = new ByteArrayOutputStream(13);
            DataOutputStream meta = new DataOutputStream(head);

            // 8 bits per channel, colour type 6 (RGBA), default compression, filter and interlace
            meta.writeInt(width);
            meta.writeInt(height);
            meta.writeByte(8);
            meta.writeByte(6);
            meta.writeByte(0);
            meta.writeByte(0);
            meta.writeByte(0);

            byte[] ihdr = makeChunk("IHDR", head.toByteArray());
            byte[] iend = makeChunk("IEND", new byte[]{});

            // Exact size: 8 signature bytes, 25 for IHDR (13 data plus 12), the IDAT data plus its
            // 12 bytes of length, type and CRC, and 12 for IEND.
            ByteSink result = new ByteSink(sign.length + ihdr.length + bytes.length + 12 + iend.length);
            DataOutputStream png = new DataOutputStream(result);

            png.write(sign);
            png.write(ihdr);
            writeChunk("IDAT", bytes, png);
            png.write(iend);
            // Frees the table; the next updateCrc call rebuilds it.
            crcTable = null;
            byte[] r_ = result.toByteArray();
            System.gc();
            return r_;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    private static byte[] makeChunk(String type, byte[] data) throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(data.length + 12);
        DataOutputStream out = new DataOutputStream(byteOut);
        writeChunk(type, data, out);
        byte[] bytes = byteOut.toByteArray();
        System.gc();
        return bytes;
    }

    private static void writeChunk(String type, byte[] data, DataOutputStream out) throws IOException
    {
        // The length field counts only the data, not the type or CRC.
        out.writeInt(data.length);
        byte[] b = new byte[4];

        for (int i = 0; i < 4; i++)
        {
            // The type must have at least four characters; each is truncated to one byte.
            b[i] = (byte) type.charAt(i);
        }

        out.write(b);
        out.write(data);
        // Starts at all ones, runs over type then data, and complements the result, so the length
        // field is outside the CRC as PNG requires.
        out.writeInt(~updateCrc(updateCrc(-1, b), data));
    }

    private static int[] crcTable = null;

    // CRC-32 over the chunk type and data, table built lazily
    private static int updateCrc(int crc, byte[] data)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];

            for (int n = 0; n < 256; n++)
            {
                int c = n;

                for (int k = 0; k < 8; k++)
                {
                    // Eight right shifts per entry, XORing the reflected CRC-32 polynomial
                    // whenever the bit shifted out is set.
                    c = (c & 1) > 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }

                crcTable[n] = c;
            }
        }

        for (int n = 0; n < data.length; n++)
        {
            // Each byte indexes the table by the low byte of crc XOR data and shifts the rest
            // down.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ (crc >>> 8);
        }

        return crc;
    }

    public static byte[] toBmp(Image image, boolean abort)
    {
        try
        {
            if (abort)
            {
                Browser.stream.abort(true, Browser.stream.keepAlive);
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // Rows are padded to a multiple of 4 bytes: width 5 gives 15 bytes, 15 % 4 = 3, so 1
            // pad byte; width 4 gives 12 bytes and (4 - 0) % 4 = 0.
            int padding = (4 - (width * 3) % 4) % 4;

            // 54 is the 14-byte file header plus the 40-byte info header.
            int filesize = 54 + height * (padding + width * 3);
            ByteSink buffer = new ByteSink(filesize);
            DataOutputStream output = new DataOutputStream(buffer);

            output.writeByte('B');
            output.writeByte('M');
            output.writeInt(swapInt(filesize));
            output.writeInt(0);
            output.writeInt(swapInt(54));
            output.writeInt(swapInt(0x28));
            output.writeInt(swapInt(width));
            output.writeInt(swapInt(height));
            output.writeShort(swapShort((short) 1));
            output.writeShort(swapShort((short) 24));
            // Six zero fields: no compression, image size, both resolutions and both palette
            // counts.
            output.writeInt(0);
            output.writeInt(0);
            output.writeInt(0);
            output.writeInt(0);
            output.writeInt(0);
            output.writeInt(0);
            int[] row = new int[width];

            // BMP rows are stored bottom-up as BGR
            for (int Y = height - 1; Y >= 0; Y--)
            {
                image.getRGB(row, 0, width, 0, Y, width, 1);

                for (int X = 0; X < width; X++)
                {
                    int pixel = row[X];
                    // Blue, green, red in that order; alpha is dropped.
                    output.writeByte(pixel & 0xFF);
                    output.writeByte((pixel >>> 8) & 0xFF);
                    output.writeByte((pixel >>> 16) & 0xFF);
                }

                for (int j = 0; j < padding; j++)
                {
                    output.writeByte(0);
                }
            }

            Browser.instance.restore();

            byte[] r_ = buffer.toByteArray();
            buffer.close();

            // Guards that the bytes written match the precomputed size.
            if (r_.length != filesize)
            {
                throw new RuntimeException("bad math");
            }

            return r_;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    // Little-endian conversion for the BMP header
    private static int swapInt(int v)
    {
        // DataOutputStream writes big-endian, so reversing bytes gives little-endian output: 54 =
        // 0x00000036 becomes 0x36000000 and is written 36 00 00 00.
        return (v & 0x000000FF) << 24 | ((v >> 8) & 255) << 16 | ((v >> 16) & 255) << 8 | v >>> 24;
    }

    private static short swapShort(short v)
    {
        return (short) ((v & 0x000000FF) << 8 | (v >> 8) & 255);
    }

    // Rethrows any throwable unchecked
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // original throwable, checked or not, propagates unwrapped; the return type lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
