import java.io.ByteArrayOutputStream;

/** An output stream that collects the bytes written to it in a growing array. */
public final class ByteSink extends ByteArrayOutputStream {
    public ByteSink(int size) {
        super(size);
    }
}
