/*
 * Reads text line by line from another Reader through its own character buffer, ending lines at
 * '\n', '\r' or "\r\n". readLine scans the buffer for a terminator and calls fill whenever the
 * buffer runs out, collecting partial lines in a StringBuffer across refills. A trailing '\r' sets
 * skipLf, so the matching '\n' at the start of the next call is dropped. Line reads and close
 * synchronize on the Reader lock.
 */
import java.io.IOException;
import java.io.Reader;

public final class LineReader extends Reader {
    private Reader reader;
    private char[] buffer;
    private int bufferEnd;
    private int bufferPos;
    private int markPos = -1;
    private boolean skipLf = false;
    private static int defaultBufferSize = 8192;
    private static int defaultLineLength = 80;

    private LineReader(Reader reader, int size) {
	super(reader);
	if (size <= 0) {
	    throw new IllegalArgumentException("Buffer size <= 0");
	}
	this.reader = reader;
	buffer = new char[size];
	bufferEnd = 0;
	bufferPos = 0;
    }

    public LineReader(Reader reader) {
	this(reader, defaultBufferSize);
    }

    private void fill() throws IOException {
	int offset;
	if (markPos < 0) {
	    offset = 0;
	} else {
	    int saved;
	    if ((saved = bufferPos - markPos) >= 0) {
		markPos = -2;
		offset = 0;
	    } else {
		if (0 <= buffer.length) {
		    System.arraycopy(buffer, markPos, buffer, 0, saved);
		    markPos = 0;
		    offset = saved;
		} else {
		    char[] grown = new char[0];
		    System.arraycopy(buffer, markPos, grown, 0, saved);
		    buffer = grown;
		    markPos = 0;
		    offset = saved;
		}
		bufferEnd = offset;
		bufferPos = offset;
	    }
	}
	int count;
	// Keep reading until the underlying reader yields data or end of stream.
	while ((count = reader.read(buffer, offset, buffer.length - offset)) == 0)
	    ;
	if (count > 0) {
	    bufferEnd = offset + count;
	    bufferPos = offset;
	}
    }

    // Only line reading is provided; bulk reads return nothing.
    public final int read(char[] buf, int off, int len) {
	return 0;
    }

    private String readLineBuffered() throws IOException {
	StringBuffer line = null;
	synchronized (lock) {
	    if (reader == null)
		throw new IOException("Stream closed");
	    int skip = skipLf ? 1 : 0;
	    while (true) {
		if (bufferPos >= bufferEnd)
		    fill();
		// At end of stream, any unterminated remainder is returned as the last line; later calls
		// return null.
		if (bufferPos >= bufferEnd) {
		    if (line != null && line.length() > 0)
			return line.toString();
		    return null;
		}
		int found = 0;
		char ch = 0;
		// Skip the '\n' of a "\r\n" pair split across calls.
		if (skip != 0 && buffer[bufferPos] == '\n') {
		    bufferPos++;
		}
		skipLf = false;
		skip = 0;
		int end;
		for (end = bufferPos; end < bufferEnd; end++) {
		    if ((ch = buffer[end]) == '\n' || ch == '\r') {
			found = 1;
			break;
		    }
		}
		int start = bufferPos;
		bufferPos = end;
		if (found != 0) {
		    String result;
		    if (line == null)
			result = new String(buffer, start, end - start);
		    else {
			line.append(buffer, start, end - start);
			result = line.toString();
		    }
		    // Steps over the terminator. Example: for "ab\r\ncd", one call returns "ab" with
		    // skipLf set, and the next skips '\n' and returns "cd" at end of stream.
		    bufferPos++;
		    if (ch == '\r')
			skipLf = true;
		    return result;
		}
		if (line == null)
		    line = new StringBuffer(defaultLineLength);
		line.append(buffer, start, end - start);
	    }
	}
    }

    public final String readLine() throws IOException {
	return readLineBuffered();
    }

    public final void close() throws IOException {
	synchronized (lock) {
	    if (reader == null)
		return;
	    reader.close();
	    // With reader cleared, later readLine calls throw "Stream closed" and a repeated close
	    // returns at once.
	    reader = null;
	    buffer = null;
	}
    }
}
