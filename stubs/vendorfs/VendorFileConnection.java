/*
 * Stand-in for the file connections of the vendor APIs (Motorola
 * com.motorola.io and com.motorola.io.file, Siemens com.siemens.mp.io.file),
 * which exist only on the phones. Does real file work over java.io.File under
 * the emulator's file-system folder. Opened by VendorFileSystem for
 * "file:///root/dir/name" URLs; a folder URL ends with '/'.
 */
package vendorfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class VendorFileConnection implements com.motorola.io.FileConnection,
        com.motorola.io.file.FileConnection, com.siemens.mp.io.file.FileConnection {

    private static final String PREFIX = "file:///";

    private final File fsRoot;
    private final File rootFolder;
    /** The URL without "file:///", e.g. "c/dir/x.txt" or "c/dir/". */
    private String path;
    private File file;

    public VendorFileConnection(File fsRoot, String url) throws IOException {
        if (!url.startsWith(PREFIX)) {
            throw new IOException("Not a file URL: " + url);
        }
        this.fsRoot = fsRoot;
        path = url.substring(PREFIX.length());
        int slash = path.indexOf('/');
        rootFolder = new File(fsRoot, slash < 0 ? path : path.substring(0, slash));
        if (!rootFolder.isDirectory()) {
            throw new IOException("No such root: " + url);
        }
        file = new File(fsRoot, path);
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        if (path.endsWith("/") || !file.createNewFile()) {
            throw new IOException("Cannot create " + path);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("Cannot delete " + path);
        }
    }

    public void mkdir() throws IOException {
        if (!file.mkdir()) {
            throw new IOException("Cannot create folder " + path);
        }
    }

    /** newName is either a full URL "file:///root/dir/name" or a name in the same folder. */
    public boolean rename(String newName) throws IOException {
        String newPath;
        if (newName.startsWith(PREFIX)) {
            newPath = newName.substring(PREFIX.length());
        } else {
            newPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) + newName;
        }
        File target = new File(fsRoot, newPath);
        if (!file.exists() || target.exists() || !file.renameTo(target)) {
            return false;
        }
        file = target;
        path = newPath;
        return true;
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    /** Writes over the file from byteOffset on, creating it if missing. */
    public OutputStream openOutputStream(long byteOffset) throws IOException {
        final RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.seek(byteOffset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        if (!file.isDirectory()) {
            throw new IOException("Not a folder: " + path);
        }
        return sizeOf(file, includeSubDirs);
    }

    private static long sizeOf(File folder, boolean includeSubDirs) {
        long size = 0;
        File[] children = folder.listFiles();
        for (int i = 0; i < children.length; i++) {
            if (children[i].isFile()) {
                size += children[i].length();
            } else if (includeSubDirs) {
                size += sizeOf(children[i], true);
            }
        }
        return size;
    }

    /** The file's length, or -1 if it does not exist. */
    public long fileSize() throws IOException {
        if (file.isDirectory()) {
            throw new IOException("Not a file: " + path);
        }
        return file.exists() ? file.length() : -1;
    }

    public long availableSize() {
        return rootFolder.getUsableSpace();
    }

    public long totalSize() {
        return rootFolder.getTotalSpace();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean isHidden() {
        return isHidden(file);
    }

    /** Hidden by a leading '.' or by the DOS hidden attribute. */
    private static boolean isHidden(File file) {
        try {
            return file.isHidden()
                    || Files.readAttributes(file.toPath(), DosFileAttributes.class).isHidden();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    /** Sets the DOS hidden attribute (kept in an extended attribute on Linux). */
    public void setHidden(boolean hidden) throws IOException {
        Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class).setHidden(hidden);
    }

    public void setReadable(boolean readable) throws IOException {
        if (!file.setReadable(readable)) {
            throw new IOException("Cannot change " + path);
        }
    }

    public void setWritable(boolean writable) throws IOException {
        if (!file.setWritable(writable)) {
            throw new IOException("Cannot change " + path);
        }
    }

    public void setWriteable(boolean writeable) throws IOException {
        setWritable(writeable);
    }

    public void truncate(long byteOffset) throws IOException {
        if (!file.isFile()) {
            throw new IOException("Not a file: " + path);
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        if (out.length() > byteOffset) {
            out.setLength(byteOffset);
        }
        out.close();
    }

    /** The children as full path names, e.g. "/c/dir/sub/" and "/c/dir/x.txt". */
    public String[] list() throws IOException {
        String folder = "/" + (path.endsWith("/") ? path : path + "/");
        String[] names = childNames("*", true);
        for (int i = 0; i < names.length; i++) {
            names[i] = folder + names[i];
        }
        return names;
    }

    /** The children's short names, folders ending in '/'. */
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        return new Vector(Arrays.asList(childNames(filter, includeHidden))).elements();
    }

    private String[] childNames(String filter, boolean includeHidden) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("Not a folder: " + path);
        }
        Vector names = new Vector();
        for (int i = 0; i < children.length; i++) {
            String name = children[i].getName();
            if (matches(filter, name) && (includeHidden || !isHidden(children[i]))) {
                names.addElement(children[i].isDirectory() ? name + "/" : name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        Arrays.sort(result);
        return result;
    }

    /** Whether name matches pattern, where '*' stands for any characters. */
    private static boolean matches(String pattern, String name) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(name);
        }
        if (!name.startsWith(pattern.substring(0, star))) {
            return false;
        }
        String rest = pattern.substring(star + 1);
        for (int i = star; i <= name.length(); i++) {
            if (matches(rest, name.substring(i))) {
                return true;
            }
        }
        return false;
    }

    /** The connection's folder path, e.g. "c/dir/" for "file:///c/dir/x.txt". */
    public String getPath() {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public void close() throws IOException {
        // Nothing to release: each stream is closed by whoever opened it.
    }
}
