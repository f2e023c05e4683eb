import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** A zlib (RFC 1950) output stream at the given compression level, as PNG image data needs. */
public final class DeflaterStream extends DeflaterOutputStream {
    public DeflaterStream(OutputStream out, int level, byte strategy) {
        super(out, new Deflater(level));
        def.setStrategy(strategy);
    }
}
