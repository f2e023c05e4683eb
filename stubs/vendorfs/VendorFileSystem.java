/*
 * Stand-in for the vendor file systems (Motorola com.motorola.io and
 * com.motorola.io.file, Siemens com.siemens.mp.io.file), which MicroEmulator
 * lacks. Registers the "file" protocol so that Connector.open("file:///c/...")
 * returns a VendorFileConnection. Use "--impl vendorfs.VendorFileSystem" on
 * the emulator's command line (instead of org.microemu.cldc.file.FileSystem),
 * or new VendorFileSystem().registerImplementation(map) in a test; the map may
 * hold "fsRoot", the folder whose subfolders are the roots.
 */
package vendorfs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class VendorFileSystem extends ConnectorAdapter implements ImplementationInitialization {

    /** The folder whose subfolders are the roots, as in MicroEmulator's JSR-75. */
    private static File root = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    public void registerImplementation(Map parameters) {
        String fsRoot = (String) parameters.get("fsRoot");
        if (fsRoot != null) {
            root = new File(fsRoot);
        }
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String url, int mode, boolean timeouts) throws IOException {
        return new VendorFileConnection(root, url);
    }

    /** The names of the root folders, such as "c/", sorted. */
    public static String[] rootNames() {
        File[] folders = root.listFiles();
        if (folders == null) {
            return new String[0];
        }
        String[] names = new String[folders.length];
        int count = 0;
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].isDirectory()) {
                names[count++] = folders[i].getName() + "/";
            }
        }
        names = Arrays.copyOf(names, count);
        Arrays.sort(names);
        return names;
    }
}
