/*
 * Reads JPEG data in two ways. The static loadImage walks a stream's markers to record the frame
 * size from the start-of-frame header and to build an Image from a thumbnail embedded in an EXIF
 * segment. An instance is a resumable baseline decoder: each decode call takes a byte chunk,
 * advances a state machine (0 start, 1 and 2 marker scanning, 3 frame components, 4 entropy-coded
 * blocks, 5 restart-marker search, 6 end), and keeps its position, bit buffer and block counters
 * in fields between calls. Blocks go through Huffman decoding, dequantization and a fixed-point
 * inverse DCT into per-component byte buffers, and emitPixels turns them into packed RGB in
 * pixels. Static lookup tables are loaded once, by the first constructor call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class JpegDecoder {
    /**
     * Reads two bytes at a time looking for markers until a start-of-frame or end-of-image marker
     * sets done. An APP1 segment whose identifier is "Exif" has its IFD chain parsed for the
     * thumbnail offset and length tags, and an Image is made from those bytes when an offset was
     * found. The break after that only leaves the switch, so the scan goes on to the frame header.
     * Returns null when the first word is not 0xFFD8 or no thumbnail was found. Any exception ends
     * the scan with whatever was set so far, and the stream is closed in the finally block.
     */
    public static Image loadImage(DataInputStream dataInputStream) {
        Image image = null;
        // These results are static, so each call overwrites what the previous call left; -1 means
        // the value was not found in this stream.
        JpegDecoder.headerWidth = -1;
        JpegDecoder.headerHeight = -1;
        JpegDecoder.thumbLength = -1;
        JpegDecoder.thumbOffset = -1;
        try {
            // 0xFFD8: start of image
            if (dataInputStream.readUnsignedShort() != 65496) {
                return null;
            }
            boolean done = false;
            while (!done) {
                final int marker;
                // Only words whose high byte is 0xFF are handled as markers; any other word is
                // dropped and the next two bytes are read.
                if (((marker = dataInputStream.readUnsignedShort()) & 0xFF00) == 65280) {
                    switch (marker & 0xFF) {
                        // A low byte of 0x00 or 0xFF carries no length field, so nothing more is
                        // read for it.
                        case 0:
                        case 255: {
                            break;
                        }
                        // SOF0 to SOF3 headers: after the 2-byte length and the 1-byte sample
                        // precision, height comes before width, each as an unsigned 16-bit value.
                        case 192:
                        case 193:
                        case 194:
                        case 195: {
                            dataInputStream.readUnsignedShort();
                            dataInputStream.readByte();
                            JpegDecoder.headerHeight = dataInputStream.readUnsignedShort();
                            JpegDecoder.headerWidth = dataInputStream.readUnsignedShort();
                            done = true;
                            break;
                        }
                        // End-of-image marker: stops the scan even if no frame header was seen,
                        // leaving the size at -1.
                        case 217: {
                            done = true;
                            break;
                        }
                        // The segment length counts its own two bytes. The NUL-terminated
                        // identifier is read next, one byte per character, and the NUL itself is
                        // consumed but not appended.
                        case 225: {
                            final int length = dataInputStream.readUnsignedShort();
                            StringBuffer sb = new StringBuffer();
                            char c;
                            while ((c = (char) dataInputStream.readUnsignedByte()) != '\0') {
                                sb.append(c);
                            }
                            if ("Exif".equals(sb.toString())) {
                                // Skips the pad byte after "Exif\0". The length then covers 2
                                // length bytes, 5 identifier bytes and this pad, so length - 8 is
                                // the TIFF data; for length 1000 the array holds 992 bytes, and
                                // every offset inside it is relative to its first byte.
                                dataInputStream.readByte();
                                final byte[] exif = new byte[length - 8];
                                dataInputStream.readFully(exif);
                                JpegDecoder.exifPos = 0;
                                // A TIFF header starting with "MM" selects big-endian reads in
                                // readExifValue; anything else is read little-endian.
                                JpegDecoder.bigEndian = (char) exif[0] == 'M' && (char) exif[1] == 'M';
                                // Skips the 2-byte order mark and the 2-byte magic number, then
                                // reads the 4-byte offset of the first IFD and jumps there.
                                JpegDecoder.exifPos += 4;
                                JpegDecoder.exifPos = readExifValue(exif, 4);
                                // Each IFD is a 2-byte entry count, 12-byte entries (tag, type,
                                // count, value or offset), then a 4-byte offset to the next IFD;
                                // the loop condition reads that offset and stops at 0.
                                do {
                                    final int entryCount = readExifValue(exif, 2);
                                    int entry = 0;
                                    while (entry < entryCount) {
                                        final int tag = readExifValue(exif, 2);
                                        final int type = readExifValue(exif, 2);
                                        // EXIF types are numbered from 1, so the type minus one
                                        // indexes the unit size; a type of 0 or above 12 throws
                                        // and ends the scan through the catch.
                                        final int typeSize = JpegDecoder.formatSizes[type - 1];
                                        final int count = readExifValue(exif, 4);
                                        final int valueOffset = readExifValue(exif, 4);
                                        final int dataSize = typeSize * count;
                                        // Position right after this 12-byte entry, used to come
                                        // back when the value was read from elsewhere.
                                        final int nextEntry = JpegDecoder.exifPos;
                                        // values larger than 4 bytes are stored at an offset, smaller ones inline
                                        if (dataSize > 4) {
                                            JpegDecoder.exifPos = valueOffset;
                                        } else {
                                            // A value of 4 bytes or less sits inline in the field
                                            // just read, so the cursor backs up 4 bytes to reread
                                            // it at its own unit size.
                                            JpegDecoder.exifPos -= 4;
                                        }
                                        // Every unit is read in turn; for the two thumbnail tags a
                                        // later unit overwrites an earlier one, so the last unit
                                        // read is kept.
                                        for (int i = 0; i < count; i++) {
                                            final int value = readExifValue(exif, typeSize);
                                            if (tag != 259) {
                                                // Tags 513 and 514 are the EXIF thumbnail offset and
                                                // thumbnail byte length.
                                                if (tag == 513) {
                                                    JpegDecoder.thumbOffset = value;
                                                } else if (tag == 514) {
                                                    JpegDecoder.thumbLength = value;
                                                }
                                            }
                                        }
                                        // For an out-of-line value the cursor was moved to the
                                        // data, so it returns to the saved next-entry position.
                                        if (dataSize > 4) {
                                            JpegDecoder.exifPos = nextEntry;
                                            ++entry;
                                            continue;
                                        }
                                        // An inline read used dataSize bytes of the 4-byte field;
                                        // the rest is skipped. Example: one 2-byte SHORT reads 2
                                        // bytes, so the cursor moves 2 more to the next entry.
                                        JpegDecoder.exifPos += 4 - dataSize;
                                        ++entry;
                                    }
                                } while ((JpegDecoder.exifPos = readExifValue(exif, 4)) != 0);
                                if (JpegDecoder.thumbOffset >= 0) {
                                    // The thumbnail offset is relative to the TIFF header, which
                                    // is exif[0], so it indexes the array directly.
                                    image = Image.createImage(exif, JpegDecoder.thumbOffset, JpegDecoder.thumbLength);
                                }
                                break;
                            }
                            // For the platform value 2 the rest of the segment is drained with
                            // single-byte reads instead of AppConfig.skipStream. The count left is
                            // length minus 2 length bytes, the identifier and its NUL; a
                            // 4-character identifier in a 100-byte segment leaves 93.
                            if (AppConfig.platform == 2 || AppConfig.platformAlt == 2) {
                                int skip = length - (2 + sb.length() + 1);
                                while (--skip >= 0) {
                                    dataInputStream.read();
                                }
                                break;
                            }
                            AppConfig.skipStream(dataInputStream, length - (2 + sb.length() + 1));
                            break;
                        }
                        default: {
                            // Any other marker is taken to have a length field and its length - 2
                            // payload bytes are skipped, by the same two routes as above.
                            final int length = dataInputStream.readUnsignedShort();
                            if (AppConfig.platform == 2 || AppConfig.platformAlt == 2) {
                                int skip = length - 2;
                                while (--skip >= 0) {
                                    dataInputStream.read();
                                }
                                break;
                            }
                            AppConfig.skipStream(dataInputStream, length - 2);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // return whatever was read so far
        } finally {
            // Closes the stream on every path, including the early return for a missing
            // start-of-image word.
            AppConfig.close(dataInputStream);
        }
        return image;
    }

    /**
     * Reads byteCount bytes at exifPos and advances exifPos past them. Big-endian shifts the
     * running value left before each byte; little-endian puts byte i at bits 8i. Bytes 0x12 0x34
     * give 0x1234 big-endian and 0x3412 little-endian. Four-byte values of 0x80000000 or more come
     * back negative.
     */
    private static int readExifValue(final byte[] array, final int byteCount) {
        int value = 0;
        for (int i = 0; i < byteCount; ++i) {
            if (JpegDecoder.bigEndian) {
                value = value << 8 | (array[JpegDecoder.exifPos++] & 0xFF);
            } else {
                value |= (array[JpegDecoder.exifPos++] & 0xFF) << (i << 3);
            }
        }
        return value;
    }

    /**
     * Sizes the per-component arrays for at most three components and the Huffman arrays for 16
     * table slots, indexed by the slot number the DHT branch of decode computes. It then loads the
     * shared static tables, which every later step of decode reads.
     */
    public JpegDecoder() {
        this.hSampling = new int[3];
        this.blocksPerLine = new int[3];
        this.scanCompIndex = new int[3];
        this.blocksDone = new int[3];
        this.componentBuffers = new byte[3][];
        this.huffmanSelectors = new int[6];
        this.huffmanMaxCodes = new int[16][];
        this.huffmanFirstCodes = new int[16][];
        this.huffmanValOffsets = new short[16][];
        this.huffmanValues = new byte[16][];
        this.huffmanLookup = new byte[16][];
        this.dcPredictors = new short[3];
        this.quantSelectors = new int[3];
        this.quantTables = new int[4][];
        // -1 means no MCU origin has been recorded yet; emitPixels sets it for a scaled MCU and
        // decode resets it after copying that MCU.
        this.outPosition = -1;
        loadTables();
        for (int i = 0; i < 3; ++i) {
            this.componentBuffers[i] = null;
            this.huffmanMaxCodes[i] = null;
            this.huffmanFirstCodes[i] = null;
            this.huffmanValOffsets[i] = null;
            this.huffmanValues[i] = null;
            this.huffmanLookup[i] = null;
        }
    }

    /**
     * Moves bytes into bitBuffer, most significant first, while it holds at most 24 bits. A 0xFF
     * byte is stuffed data only when a 0x00 follows: both are consumed and 0xFF is added. A 0xFF
     * followed by anything else, or as the last available byte, stops filling and leaves the bytes
     * for marker handling.
     */
    private void fillBits() {
        while (this.bitCount <= 24 && this.dataAvail > 0) {
            int value;
            if ((value = (this.data[this.dataPos] & 0xFF)) == 255) {
                if (this.dataAvail >= 2 && this.data[this.dataPos + 1] == 0) {
                    ++this.dataPos;
                    --this.dataAvail;
                } else {
                    return;
                }
            }
            ++this.dataPos;
            --this.dataAvail;
            // Places the byte just below the bits already held: with 5 bits held it shifts left by
            // 19, filling bits 26 down to 19.
            this.bitBuffer |= value << 24 - this.bitCount;
            this.bitCount += 8;
        }
    }

    /**
     * Returns the next count bits as an unsigned value, most significant bit first, or -2 when
     * even a refill cannot supply them; on -2 no bits are consumed.
     */
    private int readBits(final int count) {
        // Java uses only the low five bits of a shift count, so 32 - 0 would shift by 0 and return
        // the whole buffer; zero bits must return 0 here.
        if (count == 0) {
            return 0;
        }
        if (this.bitCount < count) {
            this.fillBits();
            if (this.bitCount < count) {
                return -2;
            }
        }
        final int value = this.bitBuffer >>> 32 - count;
        this.bitBuffer <<= count;
        this.bitCount -= count;
        return value;
    }

    /**
     * Feeds one chunk of bytes into the state machine, with scaleShift halving the output size per
     * step and sizeOnly stopping at the first frame header. It returns width << 16 | height for a
     * size-only request, 0 after end-of-image or when a pending skip swallowed the whole chunk, -2
     * when a block ran out of bits, and otherwise the number of bytes left unused. The caller is
     * expected to pass those bytes again, with more appended, on the next call.
     */
    public final int decode(final byte[] data, final int dataPos, final int dataAvail, final int scaleShift, final boolean sizeOnly) {
        this.data = data;
        this.dataPos = dataPos;
        this.dataAvail = dataAvail;
        this.scaleShift = scaleShift;
        int result = 0;
        mainLoop:
        while (result == 0) {
            // skipBytes can span chunks: when it covers the whole chunk the rest is kept for the
            // next call. Example: skipBytes 500 and 200 bytes available leave 300 to skip and
            // return 0.
            while (this.skipBytes > 0) {
                if (this.skipBytes >= this.dataAvail) {
                    this.skipBytes -= this.dataAvail;
                    return 0;
                }
                this.dataPos += this.skipBytes;
                this.dataAvail -= this.skipBytes;
                this.skipBytes = 0;
            }
            switch (this.state) {
                case 0: {
                    // State 0 steps over the two start-of-image bytes without checking them.
                    if (this.dataAvail < 2) {
                        return this.dataAvail;
                    }
                    this.dataPos += 2;
                    this.dataAvail -= 2;
                    this.state = 1;
                    continue;
                }
                case 1:
                case 2: {
                    if (this.dataAvail < 2) {
                        return this.dataAvail;
                    }
                    // Stops when fewer than two bytes remain, when a branch sets result or
                    // skipBytes, or when the state leaves marker scanning; bytes other than 0xFF
                    // are passed over one at a time.
                    while (this.dataAvail >= 2 && result == 0 && this.skipBytes == 0 && (this.state == 1 || this.state == 2)) {
                        if ((this.data[this.dataPos] & 0xFF) != 0xFF) {
                            ++this.dataPos;
                            --this.dataAvail;
                            continue;
                        }
                        switch (this.data[this.dataPos + 1] & 0xFF) {
                            case 0:
                            case 255: {
                                ++this.dataPos;
                                --this.dataAvail;
                                continue;
                            }
                            // Only SOF0 and SOF1 frames are read here; other frame types reach the
                            // default branch and are skipped like any other segment.
                            case 192:
                            case 193: {
                                if (this.dataAvail < 4) {
                                    return this.dataAvail;
                                }
                                this.segLength = ((this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF));
                                // Ten bytes cover the marker, the length, precision, height, width
                                // and component count.
                                if (this.dataAvail < 10) {
                                    return this.dataAvail;
                                }
                                this.dataPos += 4;
                                this.dataAvail -= 4;
                                this.segLength -= 2;
                                // After skipping marker and length, offset 0 is precision, 1 and 2
                                // the height, 3 and 4 the width, and 5 the component count.
                                this.frameWidth = (this.data[this.dataPos + 3] & 0xFF) << 8 | (this.data[this.dataPos + 4] & 0xFF);
                                this.frameHeight = (this.data[this.dataPos + 1] & 0xFF) << 8 | (this.data[this.dataPos + 2] & 0xFF);
                                // Setting state 0 makes the next call start again from the
                                // start-of-image bytes. Example: 640 by 480 returns 0x028001E0.
                                if (sizeOnly) {
                                    this.state = 0;
                                    return this.frameWidth << 16 | this.frameHeight;
                                }
                                // The output is the frame size shifted right, so scaleShift 1
                                // turns 640 by 480 into 320 by 240, and pixels is allocated at
                                // that size.
                                this.scaledWidth = this.frameWidth >> this.scaleShift;
                                this.scaledHeight = this.frameHeight >> this.scaleShift;
                                this.pixels = new int[this.scaledWidth * this.scaledHeight];
                                this.frameCompCount = (this.data[this.dataPos + 5] & 0xFF);
                                // Until a scan header sets them, each component uses DC slot 0 and
                                // AC slot 4; AC tables occupy slots from 4 up because of the slot
                                // formula in the DHT branch.
                                for (int i = 0; i < 3; ++i) {
                                    this.huffmanSelectors[i << 1] = 0;
                                    this.huffmanSelectors[(i << 1) + 1] = 4;
                                }
                                this.resetDecoder();
                                // segLength is left holding only the 3-byte component entries,
                                // which state 3 reads and subtracts.
                                this.dataPos += 6;
                                this.dataAvail -= 6;
                                this.segLength -= 6;
                                this.state = 3;
                                continue;
                            }
                            case 196: {
                                // The whole table segment must be present. Setting result to -2
                                // ends both loops, and the final check turns it into the unused
                                // byte count so the caller can send the segment again with more
                                // data.
                                if (this.dataAvail < 4) {
                                    result = -2;
                                    continue;
                                }
                                int remaining = (this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF);
                                if (this.dataAvail < remaining + 2) {
                                    result = -2;
                                    continue;
                                }
                                remaining -= 2;
                                this.dataPos += 4;
                                this.dataAvail -= 4;
                                while (remaining > 0) {
                                    // The low nibble is the table id and the class bit 0x10 adds
                                    // 4, so DC tables land in slots 0 to 3 and AC tables in 4 and
                                    // up. Example: 0x11 gives slot 5.
                                    final int table = (this.data[this.dataPos] & 0xF) | (this.data[this.dataPos] & 0x10) >> 2;
                                    ++this.dataPos;
                                    --this.dataAvail;
                                    --remaining;
                                    int symbolCount = 0;
                                    final short[] counts = new short[16];
                                    int total = 0;
                                    // Sixteen counts follow: how many codes have each length from
                                    // 1 to 16 bits.
                                    for (int j = 0; j < 16; ++j) {
                                        counts[j] = (short)(this.data[this.dataPos + j] & 0xFF);
                                        total += counts[j];
                                    }
                                    // The extra slot holds a trailing 0 length, which ends the
                                    // code assignment loop below.
                                    final int[] codeLengths = new int[total + 1];
                                    final int[] codes = new int[total];
                                    for (int k = 0; k < 16; ++k) {
                                        for (int l = 1; l <= counts[k]; ++l) {
                                            codeLengths[symbolCount++] = k + 1;
                                        }
                                    }
                                    codeLengths[symbolCount] = 0;
                                    // canonical Huffman code assignment
                                    int index = 0;
                                    int code = 0;
                                    int length = codeLengths[0];
                                    // Codes of one length are consecutive; moving to a longer
                                    // length shifts the next code left once per added bit.
                                    // Example: one 2-bit code and two 3-bit codes give 00, then 1
                                    // shifted to 010, then 011.
                                    while (codeLengths[index] != 0) {
                                        while (codeLengths[index] == length) {
                                            codes[index++] = code++;
                                        }
                                        if (codeLengths[index] != 0) {
                                            while (codeLengths[index] != length) {
                                                code <<= 1;
                                                ++length;
                                            }
                                        }
                                    }
                                    // Per length (index is length - 1) these record the first
                                    // code, the largest code (-1 if none) and the position of its
                                    // first symbol in the value list, which decodeHuffmanSlow
                                    // uses.
                                    this.huffmanFirstCodes[table] = new int[16];
                                    this.huffmanMaxCodes[table] = new int[16];
                                    this.huffmanValOffsets[table] = new short[16];
                                    int bits = 0;
                                    int valueIndex = 0;
                                    while (bits < 16) {
                                        if (counts[bits] == 0) {
                                            this.huffmanMaxCodes[table][bits] = -1;
                                            ++bits;
                                        } else {
                                            this.huffmanValOffsets[table][bits] = (short)valueIndex;
                                            this.huffmanFirstCodes[table][bits] = codes[valueIndex];
                                            // Moves to the last code of this length to record it
                                            // as the maximum, then steps past it.
                                            valueIndex += counts[bits] - 1;
                                            this.huffmanMaxCodes[table][bits] = codes[valueIndex];
                                            ++valueIndex;
                                            ++bits;
                                        }
                                    }
                                    this.dataPos += 16;
                                    this.dataAvail -= 16;
                                    remaining -= 16;
                                    // The symbol values follow the 16 counts in the segment, in
                                    // code order.
                                    this.huffmanValues[table] = new byte[symbolCount];
                                    for (int i = 0; i < symbolCount; ++i) {
                                        this.huffmanValues[table][i] = this.data[this.dataPos + i];
                                    }
                                    this.dataPos += symbolCount;
                                    this.dataAvail -= symbolCount;
                                    remaining -= symbolCount;
                                    // fast lookup: first 256 entries hold code lengths (9 = longer than 8 bits), next 256 the values
                                    this.huffmanLookup[table] = new byte[512];
                                    for (int i = 0; i < 256; ++i) {
                                        this.huffmanLookup[table][i] = 9;
                                    }
                                    // A code of length L up to 8 fills the 2^(8 - L) lookup
                                    // entries that start with it. Example: 010 of length 3 becomes
                                    // prefix 0x40 and fills entries 0x40 to 0x5F with length 3 and
                                    // its symbol.
                                    for (int symbol = 0, codeLength = 1; codeLength <= 8; ++codeLength) {
                                        for (int i = 0; i < counts[codeLength - 1]; ++i) {
                                            final int prefix = codes[symbol] << 8 - codeLength;
                                            for (int fill = 0; fill < 1 << 8 - codeLength; ++fill) {
                                                this.huffmanLookup[table][prefix | fill] = (byte)codeLength;
                                                this.huffmanLookup[table][256 + (prefix | fill)] = this.huffmanValues[table][symbol];
                                            }
                                            ++symbol;
                                        }
                                    }
                                }
                                result = 0;
                                continue;
                            }
                            // End-of-image: state 6 makes the next pass of the main loop return 0.
                            case 217: {
                                this.dataPos += 2;
                                this.dataAvail -= 2;
                                this.state = 6;
                                continue;
                            }
                            case 219: {
                                // Like the table segment above, the quantization segment is only
                                // read once it is wholly present.
                                if (this.dataAvail < 4) {
                                    result = -2;
                                    continue;
                                }
                                int remaining = (this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF);
                                if (this.dataAvail < remaining + 2) {
                                    result = -2;
                                    continue;
                                }
                                this.dataPos += 4;
                                this.dataAvail -= 4;
                                remaining -= 2;
                                while (remaining > 0) {
                                    // Any nonzero precision nibble sets wide to 1 through the sign
                                    // bit of p | -p; example 0x10 gives -16 | 16, which is
                                    // negative, so wide is 1.
                                    final int precision = this.data[this.dataPos] & 0xF0;
                                    final int wide = (precision | -precision) >>> 31;
                                    final int table = this.data[this.dataPos] & 0xF;
                                    ++this.dataPos;
                                    --this.dataAvail;
                                    --remaining;
                                    // The low nibble picks one of four table slots; a table sent
                                    // again replaces the old one.
                                    this.quantTables[table] = new int[64];
                                    if (wide != 0) {
                                        for (int i = 0; i < 64; ++i) {
                                            // Values arrive in zigzag order, so zigzagOrder[i]
                                            // gives the stream position of the value stored at i.
                                            // Each value is multiplied by quantFactors[i] here, so
                                            // inverseDctBlock needs one multiply per coefficient.
                                            final int zigzag = JpegDecoder.zigzagOrder[i];
                                            this.quantTables[table][i] = ((this.data[this.dataPos + (zigzag << 1)] & 0xFF) << 8 | (this.data[this.dataPos + (zigzag << 1) + 1] & 0xFF)) * JpegDecoder.quantFactors[i];
                                        }
                                        // A 16-bit table is 64 two-byte values, 128 bytes.
                                        this.dataPos += 128;
                                        this.dataAvail -= 128;
                                        remaining -= 128;
                                        continue;
                                    }
                                    for (int i = 0; i < 64; ++i) {
                                        final int zigzag = JpegDecoder.zigzagOrder[i];
                                        this.quantTables[table][i] = (this.data[this.dataPos + zigzag] & 0xFF) * JpegDecoder.quantFactors[i];
                                    }
                                    this.dataPos += 64;
                                    this.dataAvail -= 64;
                                    remaining -= 64;
                                }
                                result = 0;
                                continue;
                            }
                            case 218: {
                                if (this.dataAvail < 4) {
                                    return this.dataAvail;
                                }
                                this.segLength = ((this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF));
                                // The whole scan header must be present before any of it is used.
                                if (this.dataAvail < this.segLength + 2) {
                                    return this.dataAvail;
                                }
                                this.scanCompCount = (this.data[this.dataPos + 4] & 0xFF);
                                this.dataPos += 5;
                                this.dataAvail -= 5;
                                // Three bytes were taken: the 2-byte length field and the count
                                // byte. Taking 2 more per component leaves the trailing scan
                                // parameters, which are skipped just before state 4.
                                this.segLength -= 3;
                                for (int i = 0; i < this.scanCompCount; ++i) {
                                    final int componentId = this.data[this.dataPos] & 0xFF;
                                    // A component id not found among the frame components falls
                                    // back to its position in the scan.
                                    this.scanCompIndex[i] = i;
                                    for (int j = 0; j < this.frameCompCount; ++j) {
                                        if (componentId == this.compIds[j]) {
                                            this.scanCompIndex[i] = j;
                                            // Setting j to the end stops the search at the first
                                            // match.
                                            j = this.frameCompCount;
                                        }
                                    }
                                    final int tables = this.data[this.dataPos + 1] & 0xFF;
                                    // High nibble picks the DC slot, low nibble plus 4 the AC
                                    // slot, matching the slots the table branch fills.
                                    this.huffmanSelectors[this.scanCompIndex[i] << 1] = tables >> 4;
                                    this.huffmanSelectors[(this.scanCompIndex[i] << 1) + 1] = 4 + (tables & 0xF);
                                    this.dataPos += 2;
                                    this.dataAvail -= 2;
                                    this.segLength -= 2;
                                }
                                // Predictors, bit buffer, block counters and the first MCU row
                                // count are all reset before entropy-coded data starts.
                                this.resetDecoder();
                                this.blockInComp = 0;
                                this.scanComp = 0;
                                this.restartCount = 0;
                                this.mcuRow = 0;
                                this.computeMcuCount();
                                this.dataPos += this.segLength;
                                this.dataAvail -= this.segLength;
                                this.state = 4;
                                continue;
                            }
                            case 221: {
                                if (this.dataAvail < 4) {
                                    return this.dataAvail;
                                }
                                // The restart segment length counts its own two bytes and the
                                // 2-byte interval, so after the 6 bytes consumed here skipBytes
                                // goes to 0 for a normal 4-byte segment.
                                this.skipBytes = ((this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF));
                                if (this.dataAvail < 6) {
                                    return this.dataAvail;
                                }
                                // The interval is counted in MCUs; 0 disables restart handling in
                                // state 4.
                                this.restartInterval = ((this.data[this.dataPos + 4] & 0xFF) << 8 | (this.data[this.dataPos + 5] & 0xFF));
                                this.restartCount = 0;
                                this.dataPos += 6;
                                this.dataAvail -= 6;
                                this.skipBytes -= 4;
                                continue;
                            }
                            default: {
                                if (this.dataAvail < 4) {
                                    return this.dataAvail;
                                }
                                // Skips an unknown segment: its length includes the two length
                                // bytes already consumed, and skipping may run on into later
                                // calls.
                                this.skipBytes = ((this.data[this.dataPos + 2] & 0xFF) << 8 | (this.data[this.dataPos + 3] & 0xFF));
                                this.dataPos += 4;
                                this.dataAvail -= 4;
                                this.skipBytes -= 2;
                                continue;
                            }
                        }
                    }
                    continue;
                }
                case 3: {
                    // Each frame component entry is 3 bytes: id, sampling factors (horizontal in
                    // the high nibble, vertical in the low), and quantization table id.
                    if (this.dataAvail < this.frameCompCount * 3) {
                        return this.dataAvail;
                    }
                    for (int i = 0; i < this.frameCompCount; ++i) {
                        this.compIds[i] = (this.data[this.dataPos] & 0xFF);
                        final int sampling;
                        final int lowNibble = (sampling = (this.data[this.dataPos + 1] & 0xFF)) & 0xF;
                        final int highNibble = sampling >>> 4;
                        if (highNibble > this.maxHSampling) {
                            this.maxHSampling = highNibble;
                        }
                        if (lowNibble > this.maxVSampling) {
                            this.maxVSampling = lowNibble;
                        }
                        this.hSampling[i] = highNibble;
                        this.vSampling[i] = lowNibble;
                        this.quantSelectors[i] = (this.data[this.dataPos + 2] & 0xFF);
                        this.dataPos += 3;
                        this.dataAvail -= 3;
                        this.segLength -= 3;
                    }
                    // Bytes left in the frame header are skipped through skipBytes.
                    if (this.segLength > 0) {
                        this.skipBytes = this.segLength;
                    }
                    for (int i = 0; i < this.frameCompCount; ++i) {
                        // Blocks per line is the component width in samples, rounded up, then
                        // divided by 8 rounded up. Example: width 100, factor 1 of a maximum 2
                        // gives 50 samples and 7 blocks.
                        this.blocksPerLine[i] = (this.frameWidth * this.hSampling[i] + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3;
                        // Full-size decoding keeps a band one MCU row tall across the whole width;
                        // scaled decoding keeps only the blocks of one MCU for each component.
                        if (this.scaleShift == 0) {
                            this.componentBuffers[i] = new byte[64 * this.blocksPerLine[i] * this.vSampling[i]];
                        } else {
                            this.componentBuffers[i] = new byte[64 * this.vSampling[i] * this.hSampling[i]];
                        }
                    }
                    this.mcuRow = 0;
                    if (this.frameCompCount > 1) {
                        // Pads the frame to whole MCUs; with width 100 and a maximum horizontal
                        // factor of 2 the MCU is 16 wide, so the padded width is 112.
                        this.paddedWidth = (this.maxHSampling << 3) * ((this.frameWidth + 8 * this.maxHSampling - 1) / (this.maxHSampling << 3));
                        this.paddedHeight = (this.maxVSampling << 3) * ((this.frameHeight + 8 * this.maxVSampling - 1) / (this.maxVSampling << 3));
                    }
                    // Goes back to marker scanning to find the tables and the scan header.
                    this.state = 2;
                    continue;
                }
                case 4: {
                    final short[] coefficients = new short[64];
                    // In scaled mode one MCU is turned into RGB here before its pixels are sampled
                    // into the output; the buffer holds maxV*8 rows of maxH*8 pixels.
                    if (this.scaleShift != 0 && this.pixelBuffer == null) {
                        this.pixelBuffer = new int[(this.maxVSampling * this.maxHSampling << 6)];
                    }
                    while (true) {
                        final int component = this.scanCompIndex[this.scanComp];
                        for (int i = 0; i < 64; ++i) {
                            coefficients[i] = 0;
                        }
                        // saved so an incomplete block can be re-decoded once more data arrives
                        final int savedAvail = this.dataAvail;
                        final int savedBitBuffer = this.bitBuffer;
                        final int savedBitCount = this.bitCount;
                        int symbol;
                        // The DC symbol is the bit size of the difference from the previous DC
                        // value of this component.
                        if ((symbol = this.decodeHuffman(this.huffmanSelectors[component << 1])) < 0) {
                            // dataPos is moved back by exactly the bytes fillBits took since the
                            // save, so the whole block is decoded again on the next call.
                            this.dataPos -= savedAvail - this.dataAvail;
                            this.dataAvail = savedAvail;
                            this.bitBuffer = savedBitBuffer;
                            this.bitCount = savedBitCount;
                            return symbol;
                        }
                        int bits;
                        if ((bits = this.readBits(symbol)) < 0) {
                            this.dataPos -= savedAvail - this.dataAvail;
                            this.dataAvail = savedAvail;
                            this.bitBuffer = savedBitBuffer;
                            this.bitCount = savedBitCount;
                            return bits;
                        }
                        // The predictor is per component and is reset by resetDecoder at frame,
                        // scan and restart boundaries.
                        coefficients[0] = (short)(extendSign(symbol, bits) + this.dcPredictors[component]);
                        final int acTable = this.huffmanSelectors[(component << 1) + 1];
                        int k = 1;
                        while (k < 64) {
                            if ((symbol = this.decodeHuffman(acTable)) < 0) {
                                this.dataPos -= savedAvail - this.dataAvail;
                                this.dataAvail = savedAvail;
                                this.bitBuffer = savedBitBuffer;
                                this.bitCount = savedBitCount;
                                return symbol;
                            }
                            // An AC symbol packs a run of zero coefficients in its high nibble and
                            // the bit size of the next value in its low nibble; size 0 with run 0
                            // ends the block.
                            final int size = symbol & 0xF;
                            final int run = symbol >> 4;
                            if (size != 0) {
                                if ((bits = this.readBits(size)) < 0) {
                                    this.dataPos -= savedAvail - this.dataAvail;
                                    this.dataAvail = savedAvail;
                                    this.bitBuffer = savedBitBuffer;
                                    this.bitCount = savedBitCount;
                                    return bits;
                                }
                                // A run that would pass the end of the block is clamped so the
                                // value lands in the last coefficient instead of outside the
                                // array.
                                if ((k += run) >= 64) {
                                    k = 63;
                                }
                                coefficients[k] = (short)extendSign(size, bits);
                                ++k;
                            } else {
                                if (run != 15) {
                                    break;
                                }
                                // run of 16 zero coefficients
                                k += run;
                                ++k;
                            }
                        }
                        this.dcPredictors[component] = coefficients[0];
                        // blocksDone counts this component's blocks in the current MCU row. With
                        // h*v blocks per MCU the quotient is the MCU index and the remainder the
                        // block within it. Example: h and v of 2 and 5 blocks done give MCU 1,
                        // block 1, column 3, block row 0.
                        final int blockRow = this.blocksDone[component] / (this.vSampling[component] * this.hSampling[component]);
                        final int blockInMcu = this.blocksDone[component] % (this.vSampling[component] * this.hSampling[component]);
                        final int blockColumn;
                        // Blocks past the component's width, padding inside the last MCU, are
                        // decoded but not stored.
                        if ((blockColumn = this.hSampling[component] * blockRow + blockInMcu % this.hSampling[component]) < this.blocksPerLine[component]) {
                            if (this.scaleShift == 0) {
                                // Offset in the band: column plus block row times blocks per line,
                                // all times 8. Example: block row 1, 7 blocks per line, column 3
                                // gives (3 + 56) * 8 = 472, which is sample row 8 at column 24.
                                final int offset = blockColumn + (blockInMcu / this.hSampling[component] * this.blocksPerLine[component] << 3) << 3;
                                this.inverseDctBlock(component, coefficients, this.componentBuffers[component], offset, this.blocksPerLine[component] << 3);
                            } else {
                                // In the one-MCU buffer a line is h*8 samples wide, so a block row
                                // moves h*64 bytes and a block column 8.
                                final int offset = blockInMcu / this.hSampling[component] * (this.hSampling[component] << 6) + (blockInMcu % this.hSampling[component] << 3);
                                this.inverseDctBlock(component, coefficients, this.componentBuffers[component], offset, this.hSampling[component] << 3);
                            }
                        }
                        ++this.blocksDone[component];
                        --this.mcuRemaining;
                        // mcuRemaining counts the blocks left in this MCU row, so it is a multiple
                        // of blocksPerMcu exactly after each MCU is finished.
                        if (this.mcuRemaining % this.blocksPerMcu == 0 && this.scaleShift != 0) {
                            this.emitPixels(true);
                            // emitPixels stored the frame index of the MCU's top-left pixel in
                            // outPosition; it becomes a row and column and is then scaled down.
                            final int outX = this.outPosition % this.frameWidth;
                            final int outY = this.outPosition / this.frameWidth;
                            final int scaledX = outX >> this.scaleShift;
                            final int scaledY = outY >> this.scaleShift;
                            int dst = scaledY * this.scaledWidth + scaledX;
                            int src = 0;
                            // Takes every 2^scaleShift-th pixel of every 2^scaleShift-th MCU row,
                            // stopping at the bottom of the scaled image.
                            for (int y = 0; y < this.maxVSampling << 3 >> this.scaleShift && y + scaledY < this.scaledHeight; ++y) {
                                for (int x = 0; x < this.rowWidth >> this.scaleShift; ++x) {
                                    this.pixels[dst + x] = this.pixelBuffer[src + (x << this.scaleShift)];
                                }
                                dst += this.scaledWidth;
                                src += this.maxHSampling << 3 << this.scaleShift;
                            }
                            this.outPosition = -1;
                        }
                        endOfScan:
                        {
                            // An MCU row is finished. In full-size mode the whole band is
                            // converted now; the row limit is the padded MCU row count for
                            // interleaved scans, or the component's block rows for a
                            // single-component scan.
                            if (this.mcuRemaining == 0) {
                                if (this.scaleShift == 0) {
                                    this.emitPixels(false);
                                }
                                ++this.mcuRow;
                                if ((this.scanCompCount > 1 && this.mcuRow >= this.paddedHeight / (8 * this.maxVSampling)) || (this.scanCompCount == 1 && this.mcuRow >= (this.vSampling[component] * this.frameHeight + this.maxVSampling - 1) / this.maxVSampling + 7 >> 3)) {
                                    // Leaving the labeled block runs the restart steps below,
                                    // which set state 5. Its marker search then switches to state
                                    // 2 when the next marker is not a restart marker.
                                    this.state = 2;
                                    break endOfScan;
                                }
                                this.computeMcuCount();
                            }
                            ++this.blockInComp;
                            // Interleaved scans move to the next component after its h*v blocks; a
                            // single-component scan treats each block as a whole MCU. restartCount
                            // counts finished MCUs.
                            if (this.blockInComp >= this.vSampling[component] * this.hSampling[component] || this.scanCompCount == 1) {
                                this.blockInComp = 0;
                                ++this.scanComp;
                                if (this.scanComp >= this.scanCompCount) {
                                    this.scanComp = 0;
                                    ++this.restartCount;
                                }
                            }
                            // Decoding goes on with the next block unless the restart interval is
                            // set and has just been reached.
                            if (this.restartCount != this.restartInterval || this.restartInterval <= 0) {
                                continue;
                            }
                        }
                        this.restartCount = 0;
                        // At a restart the predictors are cleared and bits left in the buffer are
                        // dropped as padding.
                        this.resetDecoder();
                        this.state = 5;
                        result = 0;
                        continue mainLoop;
                    }
                }
                case 5: {
                    while (this.state == 5) {
                        if (this.dataAvail < 2) {
                            return this.dataAvail;
                        }
                        // Skips ordinary bytes and stuffed 0xFF 0x00 pairs while looking for a
                        // marker.
                        if ((this.data[this.dataPos] & 0xFF) != 0xFF || this.data[this.dataPos + 1] == 0) {
                            ++this.dataPos;
                            --this.dataAvail;
                        } else if ((this.data[this.dataPos + 1] & 0xFF) >= 208 && (this.data[this.dataPos + 1] & 0xFF) <= 215) {
                            this.state = 4;
                            this.dataPos += 2;
                            this.dataAvail -= 2;
                        } else {
                            this.state = 2;
                        }
                    }
                    continue;
                }
                case 6: {
                    return 0;
                }
                default: {
                    continue;
                }
            }
        }
        // The segment branches signal missing bytes with -2, which becomes the unused byte count
        // here.
        if (result == -2) {
            return this.dataAvail;
        }
        return result;
    }

    /**
     * Turns the samples of the current MCU row band into packed 0xRRGGBB. partial converts one MCU
     * into pixelBuffer and records its frame origin in outPosition; otherwise whole rows go
     * straight into pixels. Only 1- or 3-component frames with horizontal factors 2,1,1 or 1,1,1
     * are converted; other layouts leave the output untouched.
     */
    private void emitPixels(final boolean partial) {
        final int rows = this.maxVSampling * 8;
        final int firstRow = rows * this.mcuRow;
        final int[] rowPos = new int[3];
        final int[] rowStep = new int[3];
        final int[] colPos = new int[3];
        final int[] colStep = new int[3];
        if (this.frameCompCount == 3) {
            rowPos[0] = 0;
            // Chroma rows are tracked in fixed point with 11 fractional bits: the step is v/maxV
            // scaled by 2048. Example: v 1 of a maximum 2 steps by 1024, so rows 0,0,1,1 of chroma
            // pair with luma rows 0 to 3.
            rowStep[0] = (this.vSampling[0] << 11) / this.maxVSampling;
            colStep[0] = (this.hSampling[0] << 11) / this.maxHSampling;
            rowPos[1] = 0;
            rowStep[1] = (this.vSampling[1] << 11) / this.maxVSampling;
            colStep[1] = (this.hSampling[1] << 11) / this.maxHSampling;
            rowPos[2] = 0;
            rowStep[2] = (this.vSampling[2] << 11) / this.maxVSampling;
            colStep[2] = (this.hSampling[2] << 11) / this.maxHSampling;
        }
        if (!partial) {
            this.rowWidth = this.frameWidth;
        } else {
            // The last MCU of a row uses the frame width modulo the MCU width; 0 means the width
            // fills whole MCUs. Example: width 100 and MCU width 16 leave 4.
            this.rowWidth = ((this.mcuRemaining != 0) ? (this.maxHSampling << 3) : (this.frameWidth % (this.maxHSampling << 3)));
            if (this.rowWidth == 0) {
                this.rowWidth = this.maxHSampling << 3;
            }
        }
        final int[] out = partial ? this.pixelBuffer : this.pixels;
        for (int i = 0; i < rows; ++i) {
            // Rows below the image, present only because of MCU padding, are skipped.
            if (firstRow + i >= this.frameHeight) {
                continue;
            }
            if (this.frameCompCount != 3 && this.frameCompCount != 1) {
                continue;
            }
            int dst = (firstRow + i) * this.frameWidth;
            if (partial) {
                // alignedWidth is the padded row width in samples. mcuRemaining / blocksPerMcu is
                // the number of MCUs still to come, so blockStart is the frame index of this MCU's
                // left edge. Example: 112 wide, 16 per MCU, none left gives x = 96.
                final int alignedWidth = (this.blocksPerLine[0] + this.hSampling[0] - 1) / this.hSampling[0] * this.hSampling[0] << 3;
                final int blockStart = dst + (alignedWidth - ((this.mcuRemaining / this.blocksPerMcu + 1) * this.maxHSampling << 3));
                if (this.outPosition == -1) {
                    this.outPosition = blockStart;
                }
                // Inside pixelBuffer a row is maxH*8 pixels wide.
                dst = i * this.maxHSampling << 3;
            }
            // The band stride is the whole component width in full mode but only one MCU width in
            // partial mode.
            final int yOffset = (rowPos[0] >> 11) * (partial ? (this.hSampling[0] << 3) : (this.blocksPerLine[0] << 3));
            rowPos[0] += rowStep[0];
            colPos[0] = 0;
            final int cbOffset = (rowPos[1] >> 11) * (partial ? (this.hSampling[1] << 3) : (this.blocksPerLine[1] << 3));
            rowPos[1] += rowStep[1];
            colPos[1] = 0;
            final int crOffset = (rowPos[2] >> 11) * (partial ? (this.hSampling[2] << 3) : (this.blocksPerLine[2] << 3));
            rowPos[2] += rowStep[2];
            colPos[2] = 0;
            // With horizontal factors 2,1,1 one chroma pair serves two neighbouring luma samples.
            // crTable and cbTable give the red and blue offsets, green is computed in fixed point
            // with 11 fractional bits and +1024 rounding, and rangeLimit is read at +256 so
            // negative sums index valid entries.
            if (this.hSampling[0] == 2 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
                for (int j = 0; j < this.rowWidth >> 1; ++j) {
                    final int luma = this.componentBuffers[0][yOffset + (j << 1)] & 0xFF;
                    int cb = this.componentBuffers[1][cbOffset + j] & 0xFF;
                    int cr = this.componentBuffers[2][crOffset + j] & 0xFF;
                    final short crTerm = JpegDecoder.crTable[cr];
                    final short cbTerm = JpegDecoder.cbTable[cb];
                    cb -= 128;
                    cr -= 128;
                    final int greenTerm = cb * 705 + cr * 1463 + 1024 >> 11;
                    final short red = JpegDecoder.rangeLimit[luma + crTerm + 256];
                    final short green = JpegDecoder.rangeLimit[luma - greenTerm + 256];
                    final short blue = JpegDecoder.rangeLimit[luma + cbTerm + 256];
                    out[dst++] = (red << 16 | green << 8 | blue);
                    final int luma2 = this.componentBuffers[0][yOffset + (j << 1) + 1] & 0xFF;
                    final short red2 = JpegDecoder.rangeLimit[luma2 + crTerm + 256];
                    final short green2 = JpegDecoder.rangeLimit[luma2 - greenTerm + 256];
                    final short blue2 = JpegDecoder.rangeLimit[luma2 + cbTerm + 256];
                    out[dst++] = (red2 << 16 | green2 << 8 | blue2);
                }
                // The pair loop covers rowWidth >> 1 pairs, so for an odd width the final column
                // is converted on its own once the row's last MCU is decoded.
                if ((this.frameWidth & 0x1) != 0x0 && this.mcuRemaining == 0) {
                    final int lastColumn = partial ? (8 * this.maxHSampling) : this.frameWidth;
                    final int luma = this.componentBuffers[0][yOffset + lastColumn - 1] & 0xFF;
                    int cb = this.componentBuffers[1][cbOffset + (lastColumn - 1 >> 1)] & 0xFF;
                    int cr = this.componentBuffers[2][crOffset + (lastColumn - 1 >> 1)] & 0xFF;
                    final short blue = JpegDecoder.rangeLimit[luma + JpegDecoder.cbTable[cb] + 256];
                    cb -= 128;
                    cr -= 128;
                    final short green = JpegDecoder.rangeLimit[luma - (cb * 705 + cr * 1463 + 1024 >> 11) + 256];
                    out[dst] = (JpegDecoder.rangeLimit[luma + JpegDecoder.crTable[cr + 128] + 256] << 16 | green << 8 | blue);
                }
            } else if (this.frameCompCount == 1) {
                for (int j = 0; j < this.rowWidth; ++j) {
                    // Grayscale copies the sample into all three channels: 0x80 times 0x10101 is
                    // 0x808080.
                    out[dst++] = (this.componentBuffers[0][i * (partial ? (this.hSampling[0] << 3) : (this.blocksPerLine[0] << 3)) + j] & 0xFF) * 0x10101;
                }
            } else if (this.hSampling[0] == 1 && this.hSampling[1] == 1 && this.hSampling[2] == 1) {
                for (int j = 0; j < this.rowWidth; ++j) {
                    final int luma = this.componentBuffers[0][yOffset + j] & 0xFF;
                    final int cb = this.componentBuffers[1][cbOffset + j] & 0xFF;
                    final int cr = this.componentBuffers[2][crOffset + j] & 0xFF;
                    final int greenTerm = (cb - 128) * 705 + (cr - 128) * 1463 + 1024 >> 11;
                    out[dst++] = (JpegDecoder.rangeLimit[luma + JpegDecoder.crTable[cr] + 256] << 16 | JpegDecoder.rangeLimit[luma - greenTerm + 256] << 8 | JpegDecoder.rangeLimit[luma + JpegDecoder.cbTable[cb] + 256]);
                }
            }
        }
    }

    /**
     * Decodes a JPEG magnitude: values below 2^(size-1) stand for negatives, value - (2^size - 1).
     * Example: size 3 and bits 2 give -5, bits 5 give 5. For size 0 the shift by -1 becomes a
     * shift by 31, so 0 is not below the bound and 0 is returned.
     */
    private static int extendSign(final int size, final int value) {
        if (value < 1 << size - 1) {
            return value + (-1 << size) + 1;
        }
        return value;
    }

    /**
     * Synchronized and skipped once rangeLimit is set, so all instances share one load. The stream
     * must hold, in order, 768, 256, 256, 64 and 64 shorts for the five tables.
     */
    private static synchronized void loadTables() {
        if (JpegDecoder.rangeLimit != null) {
            return;
        }
        DataInputStream openTables = null;
        try {
            openTables = AppConfig.openTables(1);
            JpegDecoder.rangeLimit = new short[768];
            JpegDecoder.crTable = new short[256];
            JpegDecoder.cbTable = new short[256];
            JpegDecoder.zigzagOrder = new int[64];
            JpegDecoder.quantFactors = new int[64];
            // tables are stored delta-encoded
            short rangeSum = 0;
            for (int i = 0; i < 768; ++i) {
                // Each entry is the running sum of the shorts read so far; deltas 5, 3, -2 give 5,
                // 8, 6. The compound assignment narrows back to short.
                JpegDecoder.rangeLimit[i] = rangeSum += openTables.readShort();
            }
            short crSum = 0;
            for (int j = 0; j < 256; ++j) {
                JpegDecoder.crTable[j] = crSum += openTables.readShort();
            }
            short cbSum = 0;
            for (int k = 0; k < 256; ++k) {
                JpegDecoder.cbTable[k] = cbSum += openTables.readShort();
            }
            short zigzagSum = 0;
            for (int l = 0; l < 64; ++l) {
                JpegDecoder.zigzagOrder[l] = zigzagSum += openTables.readShort();
            }
            short factorSum = 0;
            for (int i = 0; i < 64; ++i) {
                JpegDecoder.quantFactors[i] = factorSum += openTables.readShort();
            }
        } catch (Exception ex) {
            return;
        } finally {
            AppConfig.close(openTables);
        }
    }

    /**
     * Clears the DC predictors and throws away any buffered bits; decode calls it at each frame,
     * scan and restart boundary.
     */
    private void resetDecoder() {
        for (int i = 0; i < 3; ++i) {
            this.dcPredictors[i] = 0;
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /**
     * Sets mcuRemaining to the number of blocks in the next MCU row of the current scan and clears
     * blocksDone for the components taking part. A single-component scan counts one block per MCU,
     * its block columns (7 for width 100 with factor 1 of 2). An interleaved scan counts the
     * summed h*v per MCU times the padded MCU count; 4:2:0 at padded width 112 gives 6 * 7 = 42.
     */
    private void computeMcuCount() {
        if (this.scanCompCount == 1) {
            final int component = this.scanCompIndex[this.scanComp];
            this.mcuRemaining = ((this.hSampling[component] * this.frameWidth + this.maxHSampling - 1) / this.maxHSampling + 7 >> 3);
            this.blocksPerMcu = 1;
            this.blocksDone[this.scanCompIndex[this.scanComp]] = 0;
            return;
        }
        this.mcuRemaining = 0;
        for (int i = 0; i < this.scanCompCount; ++i) {
            this.mcuRemaining += this.vSampling[this.scanCompIndex[i]] * this.hSampling[this.scanCompIndex[i]];
            this.blocksDone[this.scanCompIndex[i]] = 0;
        }
        this.blocksPerMcu = this.mcuRemaining;
        this.mcuRemaining *= this.paddedWidth / (8 * this.maxHSampling);
    }

    /**
     * Looks at the top 8 bits: a lookup length up to 8 consumes that many bits and returns the
     * stored symbol, while 9 marks a longer code, which the slow path decodes from 9 bits since
     * nothing was consumed. With fewer than 8 bits available the slow path starts from 1 bit. -2
     * is passed back when data runs out.
     */
    private int decodeHuffman(final int table) {
        if (this.bitCount < 8) {
            this.fillBits();
            if (this.bitCount < 8) {
                return this.decodeHuffmanSlow(table, 1);
            }
        }
        final int peek = this.bitBuffer >>> 24;
        final byte length;
        if ((length = this.huffmanLookup[table][peek]) <= 8) {
            this.bitBuffer <<= length;
            this.bitCount -= length;
            return this.huffmanLookup[table][256 + peek] & 0xFF;
        }
        return this.decodeHuffmanSlow(table, 9);
    }

    /**
     * Reads startLength bits, then adds one bit at a time while the code is above the largest code
     * of its length; -1 for unused lengths always forces another bit. Example: codes 010 and 011
     * of length 3 start at symbol 1, so 011 maps to 1 + (3 - 2) = 2.
     */
    private int decodeHuffmanSlow(final int table, final int startLength) {
        int length = startLength - 1;
        int code;
        if ((code = this.readBits(startLength)) < 0) {
            return code;
        }
        int bit;
        for (; length < 16 && code > this.huffmanMaxCodes[table][length]; code = code << 1 | bit) {
            length++;
            if ((bit = this.readBits(1)) < 0) {
                return bit;
            }
        }
        final int valueIndex = this.huffmanValOffsets[table][length] + (code - this.huffmanFirstCodes[table][length]);
        return this.huffmanValues[table][valueIndex] & 0xFF;
    }

    /**
     * Dequantizes with the premultiplied table (stored in natural order, while coefficients are
     * read through zigzagOrder), runs a fixed-point column pass and then a row pass, and writes 8
     * clamped, 128-shifted bytes per row, moving stride bytes between rows. Columns and rows whose
     * AC terms are all zero take a shortcut that fills them with one value.
     */
    private void inverseDctBlock(final int component, final short[] coefficients, final byte[] output, int offset, final int stride) {
        final int[] block = new int[64];
        for (int i = 0; i < 8; ++i) {
            // Tests rows 1 to 7 of column i, in natural order through zigzagOrder.
            if (coefficients[JpegDecoder.zigzagOrder[i + 8]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 16]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 24]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 32]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 40]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 48]] == 0 && coefficients[JpegDecoder.zigzagOrder[i + 56]] == 0) {
                // only the DC term is set in this column
                final int dc = coefficients[JpegDecoder.zigzagOrder[i]] * this.quantTables[this.quantSelectors[component]][i];
                block[i] = dc;
                block[i + 8] = dc;
                block[i + 16] = dc;
                block[i + 24] = dc;
                block[i + 32] = dc;
                block[i + 40] = dc;
                block[i + 48] = dc;
                block[i + 56] = dc;
            } else {
                block[i] = coefficients[JpegDecoder.zigzagOrder[i]] * this.quantTables[this.quantSelectors[component]][i];
                block[i + 8] = coefficients[JpegDecoder.zigzagOrder[i + 8]] * this.quantTables[this.quantSelectors[component]][i + 8];
                block[i + 16] = coefficients[JpegDecoder.zigzagOrder[i + 16]] * this.quantTables[this.quantSelectors[component]][i + 16];
                block[i + 24] = coefficients[JpegDecoder.zigzagOrder[i + 24]] * this.quantTables[this.quantSelectors[component]][i + 24];
                block[i + 32] = coefficients[JpegDecoder.zigzagOrder[i + 32]] * this.quantTables[this.quantSelectors[component]][i + 32];
                block[i + 40] = coefficients[JpegDecoder.zigzagOrder[i + 40]] * this.quantTables[this.quantSelectors[component]][i + 40];
                block[i + 48] = coefficients[JpegDecoder.zigzagOrder[i + 48]] * this.quantTables[this.quantSelectors[component]][i + 48];
                block[i + 56] = coefficients[JpegDecoder.zigzagOrder[i + 56]] * this.quantTables[this.quantSelectors[component]][i + 56];
                final int in0 = block[i];
                final int in4 = block[i + 32];
                final int diff26 = block[i + 16] - block[i + 48];
                final int sum26 = block[i + 16] + block[i + 48];
                final int diff04 = in0 - in4;
                final int rot26 = (diff26 >> 8) * 362 - sum26;
                final int even2 = diff04 - rot26;
                final int even1 = diff04 + rot26;
                final int sum04 = in0 + in4;
                final int even3 = sum04 - sum26;
                final int even0 = sum04 + sum26;
                final int z10 = block[i + 40] - block[i + 24];
                final int z11 = block[i + 8] + block[i + 56];
                final int z13 = block[i + 24] + block[i + 40];
                final int odd7 = z11 + z13;
                final int odd11 = (z11 - z13 >> 8) * 362;
                final int z12 = block[i + 8] - block[i + 56];
                final int z5 = (z10 + z12 >> 8) * 196;
                final int odd10 = (-z10 >> 8) * 277 - z5;
                final int odd6 = (z12 >> 8) * 669 - z5 - odd7;
                final int odd5 = odd6 - odd11;
                final int odd4 = odd10 - odd5;
                block[i] = even0 + odd7;
                block[i + 8] = even1 + odd6;
                block[i + 16] = even2 - odd5;
                block[i + 24] = even3 - odd4;
                block[i + 32] = even3 + odd4;
                block[i + 40] = even2 + odd5;
                block[i + 48] = even1 - odd6;
                block[i + 56] = even0 - odd7;
            }
        }
        for (int j = 0; j < 64; j += 8) {
            if (block[j + 1] == 0 && block[j + 2] == 0 && block[j + 3] == 0 && block[j + 4] == 0 && block[j + 5] == 0 && block[j + 6] == 0 && block[j + 7] == 0) {
                // Only the first value of this row is nonzero, so all 8 outputs share it: rounded
                // by +1024, shifted down 11 bits, shifted up by 128 and clamped.
                final byte b = (byte)JpegDecoder.rangeLimit[256 + (128 + (block[j] + 1024 >> 11))];
                output[offset] = b;
                output[offset + 1] = b;
                output[offset + 2] = b;
                output[offset + 3] = b;
                output[offset + 4] = b;
                output[offset + 5] = b;
                output[offset + 6] = b;
                output[offset + 7] = b;
            } else {
                final int in0 = block[j];
                final int in4 = block[j + 4];
                final int diff26 = block[j + 2] - block[j + 6];
                final int sum26 = block[j + 2] + block[j + 6];
                final int diff04 = in0 - in4;
                final int rot26 = (diff26 >> 8) * 362 - sum26;
                final int even2 = diff04 - rot26;
                final int even1 = diff04 + rot26;
                final int sum04 = in0 + in4;
                final int even3 = sum04 - sum26;
                final int even0 = sum04 + sum26;
                final int z10 = block[j + 5] - block[j + 3];
                final int z11 = block[j + 1] + block[j + 7];
                final int z13 = block[j + 3] + block[j + 5];
                final int odd7 = z11 + z13;
                final int odd11 = (z11 - z13 >> 8) * 362;
                final int z12 = block[j + 1] - block[j + 7];
                final int z5 = (z10 + z12 >> 8) * 196;
                final int odd10 = (-z10 >> 8) * 277 - z5;
                final int odd6 = (z12 >> 8) * 669 - z5 - odd7;
                final int odd5 = odd6 - odd11;
                final int odd4 = odd10 - odd5;
                output[offset] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even0 + odd7 + 1024 >> 11))];
                output[offset + 1] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even1 + odd6 + 1024 >> 11))];
                output[offset + 2] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even2 - odd5 + 1024 >> 11))];
                output[offset + 3] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even3 - odd4 + 1024 >> 11))];
                output[offset + 4] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even3 + odd4 + 1024 >> 11))];
                output[offset + 5] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even2 + odd5 + 1024 >> 11))];
                output[offset + 6] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even1 - odd6 + 1024 >> 11))];
                output[offset + 7] = (byte)JpegDecoder.rangeLimit[256 + (128 + (even0 - odd7 + 1024 >> 11))];
            }
            // stride lets the same routine write into a wide band or a one-MCU buffer.
            offset += stride;
        }
    }

    /**
     * Byte size of one unit of each EXIF field type, indexed by type minus one.
     */
    private static final int[] formatSizes = { 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };
    /**
     * Read cursor in the current chunk; dataAvail is the count of bytes after it.
     */
    private int dataPos;
    private int dataAvail;
    /**
     * Decode state: 0 start, 1 and 2 marker scanning, 3 frame components, 4 block data, 5 restart
     * search, 6 finished.
     */
    private int state;
    private int paddedWidth;
    private int paddedHeight;
    /**
     * Holds bitCount valid bits, left-aligned at bit 31.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Bytes of a segment still to skip, carried into the next call when the chunk ends first.
     */
    private int skipBytes;
    private int segLength;
    private int frameCompCount;
    private int[] compIds = new int[3];
    private int[] hSampling;
    private int[] vSampling = new int[3];
    private int[] blocksPerLine;
    private int maxVSampling;
    private int maxHSampling;
    private int[] scanCompIndex;
    private int scanComp;
    private int blockInComp;
    private int restartCount;
    private int restartInterval;
    /**
     * Blocks left in the current MCU row; blocksPerMcu is the block count of one MCU.
     */
    private int mcuRemaining;
    private int blocksPerMcu;
    private int mcuRow;
    private int scaleShift;
    public int frameWidth;
    public int frameHeight;
    public int scaledWidth;
    public int scaledHeight;
    private int rowWidth;
    private byte[] data;
    public int[] pixels;
    private int[] pixelBuffer;
    private int[] blocksDone;
    private int scanCompCount;
    private byte[][] componentBuffers;
    /**
     * Per component, slot 2c holds the DC table slot and slot 2c+1 the AC table slot.
     */
    private int[] huffmanSelectors;
    private int[][] huffmanMaxCodes;
    private int[][] huffmanFirstCodes;
    private short[][] huffmanValOffsets;
    private byte[][] huffmanValues;
    private byte[][] huffmanLookup;
    private short[] dcPredictors;
    private int[] quantSelectors;
    private int[][] quantTables;
    /**
     * Frame index of the current scaled MCU's top-left pixel, or -1.
     */
    private int outPosition;
    /**
     * Shared by all instances and filled once by loadTables.
     */
    private static short[] rangeLimit;
    private static short[] crTable;
    private static short[] cbTable;
    private static int[] zigzagOrder;
    private static int[] quantFactors;
    /**
     * Cursor into the EXIF array for readExifValue; bigEndian sets its byte order.
     */
    private static int exifPos;
    private static boolean bigEndian;
    private static int thumbLength = -1;
    private static int thumbOffset = -1;
    /**
     * Frame size found by the last loadImage call, or -1.
     */
    public static int headerHeight = -1;
    public static int headerWidth = -1;
}
