/*
 * Presents data delivered by a PageSession as an InputStream. read publishes the caller's buffer,
 * offset and length in public fields, then repeatedly asks the connection to fill them until the
 * connection sets `buffer` to null, and returns the length left behind. close, abort, cancel and
 * retry forward to the connection.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Input stream whose data is supplied by a PageSession worker.</p>
 */
public final class ResponseStream extends InputStream {
    public PageSession connection;
	public boolean timedOut;
	public int status;
	public int offset;
	public int length;
	public int pos;
	public int handle;
	public byte[] buffer;
	public boolean keepAlive;
	public boolean eof;
	public boolean aborted;
	private final byte[] singleByte = new byte[1];
	
	public final int statusCode() {
		// With AppConfig.fromCache set, bit 16 is ORed in, so status 2 becomes 18.
		return (AppConfig.fromCache) ? status | 16 : status;
	}
	
	public final int read() throws IOException {
		// Masking keeps a 0xFF byte as 255, so only the negative end-of-data result maps to -1.
		return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 0xff;
	}

    public final int read(byte[] buffer, int offset, int length) throws IOException {
    	this.offset = offset;
    	this.length = length;
    	this.buffer = buffer;
		
    	AppConfig.wake(this);
    	// The connection clears the buffer once the request has been served
    	while (true) {
	    	// eof while a request is still outstanding throws. eof after the connection cleared
	    	// the buffer returns normally.
	    	if (eof && (this.buffer != null)) {
	    		throw new IOException();
	    	}
	    	if (this.buffer == null) {
    			break;
	    	}
	    	connection.fill(this);
    		AppConfig.waitOn(this, 1000);
	    }
	    return this.length;
    }
    
    public final void close() {
    	connection.control(handle, 6);
    }

    public final void abort(boolean close, boolean keepAlive) {
    	// Setting eof makes any read still waiting for data throw IOException on its next pass.
    	eof = true;
		this.keepAlive = keepAlive;
		if (close) {
			close();
		}
    }
    
    public final void cancel() {	// Forcibly cancels a download
    	close();
		status = 32;
    	AppConfig.setAborted(true);
	}

	public final void retry() {
		connection.reconnect();
    }
	
	public final boolean isConnected() {
		return connection.connected;
	}
	
	public final String errorText() {
		return timedOut ? "Timeout" : connection.errorMessage;
	}
}
