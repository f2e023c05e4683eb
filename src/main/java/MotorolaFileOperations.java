/*
 * Implements the same FileApi on the com.motorola.io FileConnection and FileSystemRegistry
 * classes, without any path encoding. Listings are reduced by normalizeNames to the last path
 * element of each entry; when the listed folder's path equals "a/mobile" plus the parent of a
 * KNOWN_PATHS entry, that entry is appended if it is absent. The listing pattern and hidden flag
 * are ignored. As in the JSR-75 variant, path is tracked by open and close, openTarget opens the
 * single connection used by the target methods, and copy recurses into itself for folders.
 */
import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Implementation of the {@link FileApi} interface that uses the
 * Motorola specific file connection API.
 */
public final class MotorolaFileOperations implements FileApi {

  /** Paths that are added to the listing of their parent folder when missing. */
  private final static String[] KNOWN_PATHS = AppConfig.split("", 0, '\0');

  /**
   * Target connection set by openTarget; the target methods dereference it without a null check.
   */
  private FileConnection conn;

  /**
   * Stored exactly as given, with no encoding or decoding.
   */
  private String path;

  //-----------------------------------------------------------------
  // FileApi interface class implementation
  //-----------------------------------------------------------------

  public final String getPath() {
    return path;
  }

  public final void setPath(String name) {
    path = name;
  }

  public final Connection open(String url) throws IOException {
    path = FileUtil.toPath(url);
    return Connector.open(url);
  }

  public final Connection open(String url, int mode) throws IOException {
    path = FileUtil.toPath(url);
    return Connector.open(url, mode);
  }

  public final Enumeration listRoots() {
    // The registry returns an array here, which is wrapped into an Enumeration.
    return toEnumeration(FileSystemRegistry.listRoots());
  }

  public final String[] getRootNames() {
    return FileSystemRegistry.listRoots();
  }

  /**
   * Recursive method for listing files in a directory and its subdirectories.
   * @param parent parent path.
   * @param fileList the list for appending the current folder and its
   * subdirectories recursively.
   */
  public final Vector collectFiles(String parent, Vector fileList) {
    // Depth-first walk that adds only files and descends into folders. The entries from fc.list()
    // are not passed through normalizeNames and are opened as paths exactly as returned. Any
    // exception stops the walk and returns what was collected so far, or null if the first open
    // fails and the caller passed null.
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open(AppConfig.concat("file:///", parent), Connector.READ);
      String[] contents = fc.list();
      fc.close();
      if (fileList == null) {
        // Only the top-level call creates the Vector; recursive calls add to the same one.
        fileList = new Vector(contents.length);
      }
      for(int i = 0; i < contents.length; i++) {
        FileConnection tmpFc = (FileConnection)Connector.open(AppConfig.concat("file:///", contents[i]), Connector.READ);
        if (FileUtil.isFile(AppConfig.concat("file:///", contents[i]))) {
          // Close connection
          tmpFc.close();
          // Add the file into filelist
          fileList.addElement(contents[i]);
        } else {
          // Close connection
          tmpFc.close();
          collectFiles(contents[i], fileList);
        }
      }
      return fileList;
    } catch (Exception ex) {
      closeQuietly(fc);
    }
    return fileList;
  }

  public final Enumeration list(Connection conn) throws IOException {
    // A null connection skips all the work, and toEnumeration turns the null array into an empty
    // enumeration.
    String[] names = null;
    if (conn != null) {
      // Reduce the listed path names to short names
      names = normalizeNames(((FileConnection)conn).list());
      // Add the known paths that are missing from the listing
      Vector vector = new Vector(names.length);
      for(int i = 0; i < names.length; i++) {
        vector.addElement(names[i]);
      }
      for (int i=0; i<KNOWN_PATHS.length; i++) {
        String parent;
        // Searching from length-2 skips a trailing slash. Example: "music/songs/" has length 12,
        // the search starts at index 10 and finds '/' at 5, so parent is "music/". Entries with no
        // earlier slash are skipped.
        int index = KNOWN_PATHS[i].lastIndexOf('/', KNOWN_PATHS[i].length()-2);
        if (index != -1) {
          parent = KNOWN_PATHS[i].substring(0, index + 1);
        } else {
          continue;
        }
        // The entry is considered only when the connection's own path equals "a/mobile" followed
        // by that parent.
        if (((FileConnection)conn).getPath().equals(AppConfig.concat("a/mobile", parent))) {
          boolean exists = false;
          // Linear duplicate check against everything collected so far, including entries added
          // for earlier KNOWN_PATHS.
          for (int j=0; j<vector.size(); j++) {
            if (KNOWN_PATHS[i].equals(vector.elementAt(j))) {
              exists = true;
              break;
            }
          }
          if (!exists) {
            vector.addElement(KNOWN_PATHS[i]);
          }
        }
      }
      names = new String[vector.size()];
      vector.copyInto(names);
      // The second pass reduces any appended KNOWN_PATHS entries to their last element, matching
      // the other names; for example "music/songs/" becomes "songs/".
      names = normalizeNames(names);
    }
    return toEnumeration(names);
  }

  public final Enumeration list(Connection conn, String patt, boolean hidden) throws IOException {
    // The pattern and hidden arguments are ignored; every name from list(conn) is returned.
    return list(conn);
  }

  public final boolean exists(Connection conn) {
    return ((FileConnection)conn).exists();
  }

  public final boolean create(Connection conn) throws IOException {
    ((FileConnection)conn).create();
    return true;
  }

  public final boolean delete(Connection conn) throws IOException {
    ((FileConnection)conn).delete();
    return true;
  }

  public final boolean mkdir(Connection conn) throws IOException {
    ((FileConnection)conn).mkdir();
    return true;
  }

  public final boolean rename(Connection conn, String toPath) throws IOException {
    return ((FileConnection)conn).rename(AppConfig.concat("file:///", toPath));
  }

  public final OutputStream openOutputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openOutputStream();
  }

  public final DataOutputStream openDataOutputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataOutputStream();
  }

  public final DataInputStream openDataInputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final InputStream openInputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final long directorySize(Connection conn) {
    // Any Throwable leaves the result at -1.
    long size = -1;
    try {
      size = ((FileConnection)conn).directorySize(true);
    } catch (Throwable t) {
    }
    return size;
  }

  public final long fileSize(Connection conn) throws IOException {
    return ((FileConnection)conn).fileSize();
  }

  public final long availableSize(Connection conn) {
    return ((FileConnection)conn).availableSize();
  }

  public final long totalSize(Connection conn) {
    return ((FileConnection)conn).totalSize();
  }

  public final long lastModified(Connection conn) {
    return ((FileConnection)conn).lastModified();
  }

  public final boolean isHidden(Connection conn) {
    return ((FileConnection)conn).isHidden();
  }

  public final boolean canRead(Connection conn) {
    return ((FileConnection)conn).canRead();
  }

  public final boolean canWrite(Connection conn) {
    return ((FileConnection)conn).canWrite();
  }

  public final void setHidden(Connection conn, boolean hide) throws IOException {
    ((FileConnection)conn).setHidden(hide);
  }

  public final void setReadable(Connection conn, boolean readable) {
    // intentionally does nothing
  }

  public final void setWritable(Connection conn, boolean writable) throws IOException {
    ((FileConnection)conn).setWriteable(writable);
  }

  public final void close(Connection conn) throws IOException {
    // path is cleared before closing, so it is null even if close throws.
    path = null;
    conn.close();
  }

  public final byte[] readAll(Connection conn) throws IOException {
    // The buffer is sized from fileSize cast to int, and readFully fills it or throws if the
    // stream ends early.
    long len = fileSize(conn);
    DataInputStream is = openDataInputStream(conn);
    byte[] data = new byte[(int)len];
    try {
      is.readFully(data);
    } finally {
      is.close();
    }
    return data;
  }

  public final boolean write(Connection conn, byte[] bytes) throws IOException {
    return write(conn, bytes, bytes.length);
  }

  public final boolean write(Connection conn, byte[] bytes, int length) throws IOException {
    // Existing content is replaced by deleting and recreating the file; only the first length
    // bytes are written.
    if (exists(conn)) {
      delete(conn);
    }
    create(conn);
    OutputStream os = openOutputStream(conn);
    try {
      os.write(bytes, 0, length);
      os.flush();
    } finally {
      os.close();
    }
    return true;
  }

  /**
   * Same result codes and folder logic as the JSR-75 copy, but paths are not encoded, the source
   * opens in the default mode, children come from normalizeNames(list()) and are joined to from
   * and to, and recursion goes through copy itself, so each entry updates progress and checks
   * cancellation.
   */
  public final int copy(String from, String to, boolean move) {
    // Returns 0 - fail, 1 - success, 2 - skipped, due to existing file, 3 - canceled
    int res = 0;
    FileConnection fcFrom = null, fcTo = null;
    InputStream is = null;
    OutputStream os = null;
    try {
      FileUtil.progress.update(move ? AppConfig.getText(258) : AppConfig.getText(247), from);
      if (FileUtil.cancelled) {
        return 3;
      }
      fcFrom = (FileConnection)Connector.open(AppConfig.concat("file:///", from));
      if (!fcFrom.exists()) {
        // A missing source goes to the outer catch, which returns 0.
        throw (new Exception());
      }
      if (!FileUtil.isFile(from)) {
        fcTo = (FileConnection)Connector.open(AppConfig.concat("file:///", to));
        if (fcTo.exists()) {
          if (FileUtil.isFile(to)) {
            res = FileUtil.askOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
            if (res != 1) {
              closeQuietly(fcTo);
              closeQuietly(fcFrom);
              return res;
            }
            fcTo.delete();
          }
        }
        if (!fcTo.exists()) {
          try {
            // A failing mkdir is ignored, and the children's copies then fail individually.
            fcTo.mkdir();
          } catch (IOException ex) {}
        }
        closeQuietly(fcTo);
        closeQuietly(fcFrom);
        res = 0;
        try {
          FileConnection tmpFC = (FileConnection)Connector
              .open(AppConfig.concat("file:///", from));
          String[] names = normalizeNames(tmpFC.list());
          tmpFC.close();
          // An empty folder returns 1; the first child result other than 1 or 2 stops the loop and
          // becomes the folder's result.
          res = 1;
          for (int j = 0; j < names.length && (res == 1 || res == 2)
              && !FileUtil.cancelled; j++) {
            res = copy(AppConfig.concat(from, names[j]), AppConfig.concat(to, names[j]), move);
            if (move && res == 1) {
              deleteFile(AppConfig.concat(from, names[j]));
            }
          }
        } catch (Exception ex) {}
        if (move) {
          // The source folder deletion is attempted even if some children stayed behind, and its
          // result is ignored.
          deleteFile(from);
        }
        return res;
      }
    } catch (Exception e) {
      closeQuietly(fcTo);
      closeQuietly(fcFrom);
      return 0;
    }
    // Copying a single file
    try {
      fcTo = (FileConnection)Connector.open(AppConfig.concat("file:///", to));
      if (fcTo.exists() && FileUtil.isFile(to)) {
        res = FileUtil.askOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
        if (res != 1) {
          closeQuietly(fcTo);
          closeQuietly(fcFrom);
          return res;
        }
        res = 0;
        // An accepted overwrite deletes and recreates the target instead of truncating it; res was
        // reset to 0, so a later exception still reports failure.
        fcTo.delete();
        fcTo.create();
      } else {
        fcTo.create();
      }
      is = fcFrom.openInputStream();
      os = fcTo.openOutputStream();
      FileUtil.copyStream(is, os, (int)fcFrom.fileSize());
      // Closing inside the try makes a failing close count as failure; the finally block repeats
      // the closes for the exception path.
      os.close();
      is.close();
      res = 1;
    } catch (Exception e) {
      res = 0;
    } finally {
      AppConfig.close(os);
      AppConfig.close(is);
      closeQuietly(fcTo);
      closeQuietly(fcFrom);
      // The source is removed only after a successful copy and after all connections are closed.
      if (move && res == 1) {
        deleteFile(from);
      }
    }
    return res;
  }

  public final boolean deleteFile(String path) {
    FileConnection conn = null;
    try {
      // If open throws, conn stays null and closeQuietly absorbs the resulting
      // NullPointerException.
      conn = (FileConnection)Connector.open(AppConfig.concat("file:///", path));
      conn.delete();
    } catch (Exception e) {
      return false;
    } finally {
      closeQuietly(conn);
    }
    return true;
  }

  private static void closeQuietly(Connection conn) {
    try {
      conn.close();
    } catch (Exception e) {
      // just ignore exceptions
    }
  }

  public final boolean openTarget(String url) throws IOException {
    // The URL is used as given, and the connection is kept in conn for the target methods.
    conn = ((FileConnection)Connector.open(url, Connector.READ_WRITE));
    if (conn != null) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean targetExists() {
    return conn.exists();
  }

  public final void deleteTarget() throws IOException {
    conn.delete();
  }

  public final void createTarget() throws IOException {
    conn.create();
  }

  public final long targetSize() throws IOException {
    return conn.fileSize();
  }

  public final long targetAvailableSize() {
    return conn.availableSize();
  }

  public final OutputStream openTargetOutputStream(long offset) throws IOException {
    return conn.openOutputStream();
  }

  public final void closeTarget() throws IOException {
    conn.close();
  }

  public final void mkdirTarget() throws IOException {
    conn.mkdir();
  }

  public final String[] listTarget() throws IOException {
    // Goes through list(conn), so the names come back normalized and with any missing KNOWN_PATHS
    // entries added.
    return FileUtil.toArray(list(conn), "");
  }

  public final InputStream openTargetInputStream() throws IOException {
    return conn.openInputStream();
  }

  //-----------------------------------------------------------------
  // End of interface implementation
  //-----------------------------------------------------------------

  /**
   * Reduces each path name in the array to its last element, keeping the
   * trailing slash of folders. The array is changed in place.
   * <p>
   * Example:
   * <ul>
   *   <li>/sdcard/abc/xyz.txt becomes "xyz.txt"
   *   <li>e:/related_files/kb/syskefs/updates/ becomes "updates/"
   * </ul>
   * @param names an array of path names that might contain full path names
   * or short names of files/folders.
   * @return an array of short file/folder names, or an empty array if
   * there were no names.
   */
  private static String[] normalizeNames(String[] names) {
    // Trace: "a/b/" has its last slash at index 3, which is its length minus 1, so the previous
    // slash at 1 is found and "b/" is kept; "x/y.txt" has its last slash at 1 and becomes "y.txt";
    // "xyz" has no slash, start is -1 and it stays whole. A null element throws a
    // NullPointerException.
    String[] result;
    if (names != null && names.length > 0) {
      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        int index = -1;
        int start = name.lastIndexOf('/');
        if (start == name.length() - 1) {
          if (start != -1) {
            index = name.lastIndexOf('/', start - 1);
          }
          // For "/" alone, index stays -1 because the search from -1 finds nothing, so the name
          // stays "/".
          name = name.substring(index + 1);
        } else {
          name = name.substring(start + 1);
        }
        names[i] = name;
      }
      result = names;
    } else {
      result = new String[0];
    }
    return result;
  }

  /**
   * A utility method that converts a string array of names
   * into an Enumeration of Strings.
   * @param names an array of Strings to convert to enumeration.
   * @return an {@link Enumeration} containing the specified names as items.
   */
  private static Enumeration toEnumeration(String[] names) {
    // A null array is treated as empty, so callers always get a usable enumeration.
    final int len = names != null ? names.length : 0;
    final Vector vector = new Vector(len);
    for (int i = 0; i < len; i++) {
      vector.addElement(names[i]);
    }
    return vector.elements();
  }
}
