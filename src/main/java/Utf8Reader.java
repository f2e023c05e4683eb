/*
 * Decodes UTF-8 from an InputStream into chars one sequence at a time, choosing the sequence
 * length from the lead byte: one byte below 128, three bytes from 224 up, otherwise two.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader {
    private InputStream stream;

    public Utf8Reader(InputStream stream) {
	this.stream = stream;
    }

    public final void close() {
    }

    // Decodes one-, two- and three-byte UTF-8 sequences.
    public final int read(char[] buf, int off, int len) throws IOException {
	int count = 0;
	while (count < len) {
	    int value;
	    // At end of stream, returns the count decoded so far, or -1 if nothing was decoded.
	    if ((value = stream.read()) < 0) {
		if (count == 0)
		    return -1;
		return count;
	    }
	    int unsigned;
	    if ((unsigned = value & 0xff) < 128) {
		buf[off] = (char) unsigned;
	    } else if (unsigned >= 224) {
		// Example: the bytes E2 82 AC give (0x2 << 12) + (0x02 << 6) + 0x2C = 0x20AC.
		buf[off] = (char) (((unsigned & 0xf) << 12) + ((next() & 0x3f) << 6) + (next() & 0x3f));
	    } else {
		buf[off] = (char) (((unsigned & 0x1f) << 6) + (next() & 0x3f));
	    }
	    count++;
	    off++;
	}
	return len;
    }

    // The next byte of a sequence; the stream may not end inside one.
    private int next() throws IOException {
	int value;
	if ((value = stream.read()) < 0)
	    throw new EOFException();
	return value;
    }
}
