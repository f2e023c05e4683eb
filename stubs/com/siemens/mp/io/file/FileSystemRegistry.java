/*
 * Stand-in for Siemens' com.siemens.mp.io.file.FileSystemRegistry, a vendor
 * API found only on the phones, so that the program runs in MicroEmulator.
 * Lists the root folders of the emulator's file system.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

import vendorfs.VendorFileSystem;

public class FileSystemRegistry {
    /** Root names such as "c/". */
    public static Enumeration listRoots() {
        String[] names = VendorFileSystem.rootNames();
        Vector roots = new Vector();
        for (int i = 0; i < names.length; i++) {
            roots.addElement(names[i]);
        }
        return roots.elements();
    }
}
