/*
 * Builds a whole PNG in memory. toPNG reads the image one row at a time into filter-prefixed
 * scanlines, and zlib wraps them in stored blocks with an Adler-32 trailer. writeChunk then frames
 * the IHDR, IDAT and IEND chunks after the signature, each with a CRC-32 from the table built at
 * class load. Every multi-byte field goes big-endian through putInt, except the little-endian
 * lengths of the stored blocks.
 */
package com.google.zxing.client.j2me;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an LCDUI Image as a PNG file with the CLDC 1.1 / MIDP 2.0 API alone: 8-bit RGB, or RGBA
 * when the alpha channel is asked for, each row unfiltered, in a zlib stream of stored
 * (uncompressed) deflate blocks.
 */
public final class PNGEncoder {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * Largest length the 16-bit LEN field of a stored deflate block can hold.
     */
    private static final int MAX_STORED_BLOCK = 65535;
    private static final int[] CRC_TABLE = new int[256];

    static {
        // Table-driven CRC-32 with the reflected polynomial 0xEDB88320 that PNG uses; entry n is
        // the CRC of the single byte n, so writeChunk needs one lookup per byte.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    private PNGEncoder() {
    }

    /**
     * Returns the bytes of a PNG of the image's pixels; with alpha false the image is written as
     * opaque RGB.
     */
    public static byte[] toPNG(Image image, boolean alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        int channels = alpha ? 4 : 3;
        // One row buffer is reused for every y, so the pixels read never take more than width ints
        // at a time.
        int[] argb = new int[width];
        // Each scanline is a filter type byte (0: none) followed by its pixels.
        byte[] scanlines = new byte[height * (1 + width * channels)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            image.getRGB(argb, 0, width, 0, y, width, 1);
            scanlines[i++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = argb[x];
                // ARGB keeps alpha in the top byte, but PNG wants red, green, blue and then alpha,
                // so alpha is written last; each byte cast keeps only the low 8 bits of the
                // shifted value.
                scanlines[i++] = (byte) (pixel >> 16);
                scanlines[i++] = (byte) (pixel >> 8);
                scanlines[i++] = (byte) pixel;
                if (alpha) {
                    scanlines[i++] = (byte) (pixel >>> 24);
                }
            }
        }
        // IHDR: width, height, bit depth 8, colour type 6 (RGBA) or 2 (RGB), then deflate
        // compression, adaptive filtering and no interlace, all 0.
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        // Bytes 10 to 12 stay 0 from the array's default values.
        header[9] = (byte) (alpha ? 6 : 2);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE, 0, SIGNATURE.length);
        writeChunk(png, "IHDR", header);
        writeChunk(png, "IDAT", zlib(scanlines));
        // IEND carries no data, so its chunk is just the 12 bytes of length, type and CRC.
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Wraps data in a zlib stream of stored deflate blocks, closed by the data's Adler-32.
     */
    private static byte[] zlib(byte[] data) {
        // Ceiling division, with at least one block so that empty data still gets a final, empty
        // block. Example: 120,200 bytes of scanlines need 2 blocks, of 65,535 and 54,665 bytes.
        int blocks = Math.max(1, (data.length + MAX_STORED_BLOCK - 1) / MAX_STORED_BLOCK);
        // Two zlib header bytes, five header bytes per block, the data itself and four bytes of
        // Adler-32.
        byte[] out = new byte[2 + blocks * 5 + data.length + 4];
        // CMF 0x78 (deflate, 32K window) and FLG 0x01, so that 0x7801 is a multiple of 31.
        out[0] = 0x78;
        out[1] = 0x01;
        int o = 2;
        int pos = 0;
        for (int b = 0; b < blocks; b++) {
            int length = Math.min(MAX_STORED_BLOCK, data.length - pos);
            // BFINAL on the last block, BTYPE 00 (stored), then LEN and NLEN, low byte first.
            out[o++] = (byte) (b == blocks - 1 ? 1 : 0);
            out[o++] = (byte) length;
            out[o++] = (byte) (length >> 8);
            // NLEN is the one's complement of LEN. For length 54,665 (0xD589) the four bytes are
            // 0x89, 0xD5, 0x76, 0x2A.
            out[o++] = (byte) ~length;
            out[o++] = (byte) (~length >> 8);
            System.arraycopy(data, pos, out, o, length);
            pos += length;
            o += length;
        }
        int a = 1;
        int s = 0;
        for (int k = 0; k < data.length; k++) {
            // Adler-32 over the uncompressed data: a is one plus the sum of the bytes, and s is
            // the sum of the running a values, both modulo 65521. Reducing at every step keeps
            // both below 65521, so neither addition can overflow an int.
            a = (a + (data[k] & 0xFF)) % 65521;
            s = (s + a) % 65521;
        }
        // Unlike the block lengths, the Adler-32 is stored big-endian.
        putInt(out, o, (s << 16) | a);
        return out;
    }

    /**
     * Writes a chunk: the data's length, the type, the data and the CRC-32 of type and data.
     */
    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] chunk = new byte[12 + data.length];
        putInt(chunk, 0, data.length);
        for (int k = 0; k < 4; k++) {
            chunk[4 + k] = (byte) type.charAt(k);
        }
        System.arraycopy(data, 0, chunk, 8, data.length);
        // The CRC starts at all ones and covers the type and the data but not the length field,
        // which is why k starts at 4; the result is inverted before it is stored.
        int crc = 0xFFFFFFFF;
        for (int k = 4; k < 8 + data.length; k++) {
            crc = CRC_TABLE[(crc ^ chunk[k]) & 0xFF] ^ (crc >>> 8);
        }
        putInt(chunk, 8 + data.length, ~crc);
        png.write(chunk, 0, chunk.length);
    }

    /**
     * Writes value big-endian, as PNG lengths, dimensions and CRCs require.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
