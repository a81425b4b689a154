import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A reader over bytes that the jar holds: a whole file, or one entry of a pack file (a
 * little-endian short count, then count + 1 little-endian int offsets, each entry running to the
 * next offset). Numbers are little-endian but for readWord, which reads PNG header fields.
 */
public final class ResourceFile {
    private static ResourceFile mainPack;
    private byte[] data;
    private int pos;

    /**
     * The whole of "/" + name, or no data when the jar lacks it. flag marks the large per-scene
     * files: for those, memory is collected first when it runs low, as the game does before its
     * other large loads.
     */
    public ResourceFile(String name, boolean flag) {
        // Collection runs only for flagged files, and only when free memory is low.
        if (flag && !GameState.hasFreeMemory(0)) {
            System.gc();
        }
        try {
            // A missing resource gives a null stream; the read then throws, and the catch leaves
            // data null.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception e) {
            data = null;
        }
    }

    /**
     * Entry index of a pack; positions count from the entry's start.
     */
    public ResourceFile(ResourceFile pack, int index) {
        // The count takes bytes 0-1 and the offsets follow, 4 bytes each. Entry 3 reads its start
        // at 14 and its end at 18. The pack's own position moves.
        pack.seek(2 + (index << 2));
        int start = pack.readInt();
        // Offsets count from the start of the pack; the length is the next offset minus this one.
        data = new byte[pack.readInt() - start];
        System.arraycopy(pack.data, start, data, 0, data.length);
    }

    public static final void initResources() {
        if (mainPack == null) {
            mainPack = new ResourceFile("main.dat", false);
        }
    }

    /**
     * Opens the main pack on first use: Menu loads its images before GameState.loadAssets runs.
     */
    public static final ResourceFile open(byte id) {
        initResources();
        return new ResourceFile(mainPack, id);
    }

    public static final Image loadImage(byte id) {
        ResourceFile file = open(id);
        return decode(file.data, 0, file.data.length);
    }

    public static final Image loadImage(String name, boolean flag) {
        return loadImage(name, flag, null, false);
    }

    /**
     * colors[0] is the fill the caller draws around the image; when tinted, each pixel's
     * brightness is mapped from colors[0] (dark) to colors[1] (light).
     */
    public static final Image loadImage(String name, boolean flag, int[] colors, boolean tinted) {
        ResourceFile file = new ResourceFile(name, flag);
        if (file.data == null) {
            return null;
        }
        Image image = decode(file.data, 0, file.data.length);
        if (image == null || !tinted) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            // The weights 77, 151 and 28 sum to 256, so >> 8 keeps brightness in 0..255. White
            // gives 255.
            int brightness = ((c >> 16 & 255) * 77 + (c >> 8 & 255) * 151 + (c & 255) * 28) >> 8;
            // The original alpha is kept; only the colour is replaced.
            rgb[i] = (c & 0xff000000) | GameCanvas.mix(colors[0], colors[1], brightness, 255);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    private static Image decode(byte[] bytes, int offset, int length) {
        try {
            // Undecodable bytes give null instead of an exception.
            return Image.createImage(bytes, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    public final byte readByte() {
        // There is no bounds check: reading past the end throws.
        return data[pos++];
    }

    public final short readShort() {
        pos += 2;
        // Low byte first: 0x34 0x12 gives 0x1234. The cast drops the sign that the high byte
        // carries.
        return (short) ((data[pos - 2] & 255) | data[pos - 1] << 8);
    }

    public final short readWord() {
        pos += 2;
        return (short) (data[pos - 2] << 8 | (data[pos - 1] & 255));
    }

    public final int readInt() {
        // Java evaluates the left read first, so the first short is the low half. The mask stops
        // its sign from filling the high half. Example: ff ff 00 00 gives 65535.
        return (readShort() & 0xffff) | readShort() << 16;
    }

    /**
     * A 16-bit length, then one ISO-8859-1 byte a character (the font draws ch & 0xff).
     */
    public final String readString() {
        // The length is masked to 0..65535.
        char[] chars = new char[readShort() & 0xffff];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (data[pos++] & 255);
        }
        return new String(chars);
    }

    public final void seek(int position) {
        pos = position;
    }

    public final int getPosition() {
        return pos;
    }

    public final byte[] readAll() {
        byte[] rest = new byte[data.length - pos];
        System.arraycopy(data, pos, rest, 0, rest.length);
        // Leaves the position at the end, so a later read goes past the data.
        pos = data.length;
        return rest;
    }

    public final void writeByte(int b) {
        data[pos++] = (byte) b;
    }

    /**
     * Reads an int offset in this file and decodes length bytes there as a PNG.
     */
    public final Image readImage(int length) {
        // The offset comes from the current position; the length comes from the caller.
        return decode(data, readInt(), length);
    }

    /**
     * Decodes the PNG from the position to the end. Its chunk CRCs are written anew first, since
     * callers change bytes in place (the font's palette) and the decoder checks every CRC.
     */
    public final Image createImage() {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data,
        // then a 4-byte CRC.
        int chunk = pos + 8;
        // Stops when fewer than 12 bytes are left, the size of an empty chunk.
        while (chunk + 12 <= data.length) {
            int length = (readWordAt(chunk) << 16) | (readWordAt(chunk + 2) & 0xffff);
            // The CRC covers the type and the data, not the length.
            int crc = crc32(data, chunk + 4, length + 4);
            int at = chunk + 8 + length;
            for (int i = 0; i < 4; i++) {
                // The CRC is written high byte first, as PNG stores it.
                data[at + i] = (byte) (crc >> (24 - 8 * i));
            }
            chunk = at + 4;
        }
        return decode(data, pos, data.length - pos);
    }

    private int readWordAt(int at) {
        // The position is restored so the caller's own reads carry on unchanged.
        int saved = pos;
        pos = at;
        int word = readWord();
        pos = saved;
        return word;
    }

    private static int crc32(byte[] bytes, int offset, int length) {
        int c = -1;
        while (length-- > 0) {
            c ^= bytes[offset++] & 255;
            for (int k = 0; k < 8; k++) {
                // -(c & 1) is all ones only when the low bit is set, so the polynomial is applied
                // only then. The register starts as all ones and is inverted at the end, as PNG's
                // CRC-32 requires.
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    /**
     * The width in the IHDR of the PNG that this resource holds.
     */
    public final short getWidth() {
        // The width spans bytes 16-19, after the signature, IHDR's length and its type. Offset 18
        // reads its low 16 bits, counted from the data's start, not from pos.
        return (short) readWordAt(18);
    }

    public final InputStream openStream() {
        // The stream covers all the data, whatever the position.
        return new ByteArrayInputStream(data);
    }
}
