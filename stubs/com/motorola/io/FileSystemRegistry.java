/*
 * Stand-in for Motorola's com.motorola.io.FileSystemRegistry, a vendor API
 * found only on the phones, so that the program runs in MicroEmulator.
 * Lists the root folders of the emulator's file system.
 */
package com.motorola.io;

import vendorfs.VendorFileSystem;

public class FileSystemRegistry {
    /** Root names such as "c/". */
    public static String[] listRoots() {
        return VendorFileSystem.rootNames();
    }
}
