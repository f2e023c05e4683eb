/*
 * Stand-in for Motorola's com.motorola.io.FileConnection, a vendor API found
 * only on the phones, so that the program compiles and runs in MicroEmulator.
 * Only the members the program calls; vendorfs.VendorFileConnection does the work.
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    boolean exists();
    void create() throws IOException;
    void delete() throws IOException;
    void mkdir() throws IOException;
    /** Renames to newName, a full URL such as "file:///c/dir/name". */
    boolean rename(String newName) throws IOException;
    OutputStream openOutputStream() throws IOException;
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
    /** The children as full path names, folders ending in '/', e.g. "/c/dir/sub/". */
    String[] list() throws IOException;
    /** The connection's folder path without "file:///", e.g. "c/dir/". */
    String getPath();
}
