/*
 * Stand-in for Siemens' com.siemens.mp.io.file.FileConnection, a vendor API
 * found only on the phones, so that the program compiles and runs in
 * MicroEmulator. Only the members the program calls;
 * vendorfs.VendorFileConnection does the work.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    /** Short names of the children matching filter ("*" wildcards), folders ending in '/'. */
    Enumeration list(String filter, boolean includeHidden) throws IOException;
    boolean exists();
    void create() throws IOException;
    void delete() throws IOException;
    void mkdir() throws IOException;
    /** Renames to newName, a plain name in the same folder. */
    boolean rename(String newName) throws IOException;
    OutputStream openOutputStream() throws IOException;
    /** Writes from byteOffset on. */
    OutputStream openOutputStream(long byteOffset) throws IOException;
    DataOutputStream openDataOutputStream() throws IOException;
    DataInputStream openDataInputStream() throws IOException;
    InputStream openInputStream() throws IOException;
    long directorySize(boolean includeSubDirs) throws IOException;
    long fileSize() throws IOException;
    long availableSize();
    long totalSize();
    long lastModified();
    boolean isHidden();
    boolean canRead();
    boolean canWrite();
    void setHidden(boolean hidden) throws IOException;
    void setWriteable(boolean writeable) throws IOException;
    void setReadable(boolean readable) throws IOException;
    void setWritable(boolean writable) throws IOException;
    void truncate(long byteOffset) throws IOException;
}
