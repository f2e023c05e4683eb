/*
 * Declares the file operations the program needs from one file system API, so that
 * FileUtil.getFileApi can return a JSR-75 or vendor implementation behind the same calls. Most
 * members act on a Connection got from open, which the caller later closes. The target members
 * instead keep one open file of their own. As DownloadItem.run uses them, openTarget comes first,
 * then targetExists, deleteTarget, createTarget and openTargetOutputStream, and closeTarget last.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * File and folder operations of one file system API (JSR-75 or a vendor one).
 * The "target" members work on the one file opened by openTarget.
 */
public interface FileApi {
    String getPath();
    void setPath(String path);
    Connection open(String url) throws IOException;
    Connection open(String url, int mode) throws IOException;
    String[] getRootNames();
    Enumeration list(Connection connection) throws IOException;
    Enumeration list(Connection connection, String filter, boolean includeHidden) throws IOException;
    boolean exists(Connection connection);
    boolean create(Connection connection) throws IOException;
    boolean delete(Connection connection) throws IOException;
    boolean mkdir(Connection connection) throws IOException;
    DataOutputStream openDataOutputStream(Connection connection) throws IOException;
    DataInputStream openDataInputStream(Connection connection) throws IOException;
    InputStream openInputStream(Connection connection) throws IOException;
    long directorySize(Connection connection);
    long fileSize(Connection connection) throws IOException;
    long lastModified(Connection connection);
    void close(Connection connection) throws IOException;
    byte[] readAll(Connection connection) throws IOException;
    boolean write(Connection connection, byte[] data) throws IOException;
    /**
     * FileUtil.run reports a result of 0 as an error, and after a move it clears the clipboard
     * only when the result is 1.
     */
    int copy(String source, String destination, boolean move);
    boolean deleteFile(String path);
    boolean openTarget(String url) throws IOException;
    boolean targetExists();
    void deleteTarget() throws IOException;
    void createTarget() throws IOException;
    /**
     * DownloadItem passes rangeStart here, so a resumed download writes from that byte of the
     * target.
     */
    OutputStream openTargetOutputStream(long offset) throws IOException;
    void closeTarget() throws IOException;
}
