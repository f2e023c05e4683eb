import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Implementation of the {@link FileApi} interface which uses JSR-75
 * FileConnection standard to perform file/folder operations.
 */
public final class FileOperations implements FileApi {

  private FileConnection conn;
  private String path;

  public final String getPath() {
    if (App.convertPaths) {
      return FileManager.decodePath(path);
    } else {
      return path;
    }
  }

  public final void setPath(String name) {
    this.path = App.convertPaths ?
        FileManager.encodePath(name) : name;
  }

  public final Connection openConnection(String url) throws IOException {
    path = FileManager.urlToPath(App.convertPaths ?
        FileManager.encodePath(url) : url);
    return Connector.open(url);
  }

  public final Connection openConnectionMode(String url, int mode) throws IOException {
    path = FileManager.urlToPath(App.convertPaths ?
        FileManager.encodePath(url) : url);
    return Connector.open(url, mode);
  }

  public final Enumeration listRoots() {
    return App.platform == 2 ?
        new ArrayEnumeration(getRootNames()) :
        FileSystemRegistry.listRoots();
  }

  public final String[] getRootNames() {
    String[] res = null;
    if (App.platform == 2) {
      res = new String[4];
      res[0] = "0:/";
      res[1] = "1:/";
      res[2] = "2:/";
      res[3] = "4:/";
    } else {
      Vector v = new Vector();
      Enumeration en = FileSystemRegistry.listRoots();
      while (en.hasMoreElements()) {
        v.addElement(en.nextElement());
      }
      res = new String[v.size()];
      if (App.platform == 0 && !App.showHidden) {
        // Keep only the roots shorter than 6 characters
        int cnt = 0;
        for (int i = 0; i < v.size(); i++) {
          final String s = (String) v.elementAt(i);
          if (s != null && s.length() < 6) {
            res[cnt++] = s;
          }
        }
        if (cnt < v.size()) {
          String[] resFixed = new String[cnt];
          System.arraycopy(res, 0, resFixed, 0, cnt);
          res = resFixed;
        }
      } else {
        v.copyInto(res);
      }
    }
    return res;
  }

  /**
   * Recursive method for listing files in a directory and its subdirectories.
   * @param parent parent path.
   * @param fileList the list for appending the current folder and its
   * subdirectories recursively.
   */
  public final Vector listFilesRecursive(String parent, Vector fileList) {
    try {
      FileConnection fc = (FileConnection)Connector.open(App.concat("file:///", parent), Connector.READ);
      String[] contents = FileManager.toArray(fc.list("*", App.showHidden), parent);
      fc.close();
      if (fileList == null) {
        fileList = new Vector(contents.length);
      }
      for(int i = 0; i < contents.length; i++) {
        FileConnection tmpFc = (FileConnection)Connector.open(App.concat("file:///", contents[i]), Connector.READ);
        if (FileManager.isFile(App.concat("file:///", contents[i]))) {
          // Close connection
          tmpFc.close();
          // Add the file into filelist
          fileList.addElement(contents[i]);
        } else {
          // Close connection
          tmpFc.close();
          listFilesRecursive(contents[i], fileList);
        }
      }
      return fileList;
    } catch (Exception ex) {}
    return fileList;
  }

  public final Enumeration listChildren(Connection conn) throws IOException {
    return ((FileConnection)conn).list("*", App.showHidden);
  }

  public final Enumeration listFiltered(Connection conn, String patt, boolean hidden) throws IOException {
    return ((FileConnection)conn).list(patt, hidden);
  }

  public final boolean exists2(Connection conn) {
    return ((FileConnection)conn).exists();
  }

  public final boolean create2(Connection conn) throws IOException {
    ((FileConnection)conn).create();
    return true;
  }

  public final boolean delete2(Connection conn) throws IOException {
    ((FileConnection)conn).delete();
    return true;
  }

  public final boolean mkdir2(Connection conn) throws IOException {
    ((FileConnection)conn).mkdir();
    return true;
  }

  public final boolean rename2(Connection conn, String toPath) throws IOException {
    ((FileConnection)conn).rename(App.convertPaths ?
        FileManager.encodePath(toPath) : toPath);
    return true;
  }

  public final OutputStream openOutputStream2(Connection conn) throws IOException {
    return ((FileConnection)conn).openOutputStream();
  }

  public final DataOutputStream openDataOutputStream2(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataOutputStream();
  }

  public final DataInputStream openDataInputStream2(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final InputStream openInputStream(Connection conn) throws IOException {
    return ((FileConnection)conn).openDataInputStream();
  }

  public final long getDirectorySize(Connection conn) {
    long size = -1;
    try {
      size = ((FileConnection)conn).directorySize(true);
    } catch (Throwable t) {
    }
    return size;
  }

  public final long getFileSize(Connection conn) throws IOException {
    return ((FileConnection)conn).fileSize();
  }

  public final long getAvailableSize(Connection conn) {
    return ((FileConnection)conn).availableSize();
  }

  public final long getTotalSize(Connection conn) {
    return ((FileConnection)conn).totalSize();
  }

  public final long getLastModified(Connection conn) {
    return ((FileConnection)conn).lastModified();
  }

  public final boolean isHidden2(Connection conn) {
    return ((FileConnection)conn).isHidden();
  }

  public final boolean canRead2(Connection conn) {
    return ((FileConnection)conn).canRead();
  }

  public final boolean canWrite2(Connection conn) {
    return ((FileConnection)conn).canWrite();
  }

  public final void setHidden2(Connection conn, boolean hide) throws IOException {
    ((FileConnection)conn).setHidden(hide);
  }

  public final void setReadable2(Connection conn, boolean readable) throws IOException {
    ((FileConnection)conn).setReadable(readable);
  }

  public final void setWritable2(Connection conn, boolean writable) throws IOException {
    ((FileConnection)conn).setWritable(writable);
  }

  public final void close(Connection conn) throws IOException {
    path = null;
    conn.close();
  }

  public final byte[] readAllBytes(Connection conn) throws IOException {
    long len = getFileSize(conn);
    InputStream is = openDataInputStream2(conn);
    byte[] data = new byte[(int)len];
    if (len != is.read(data)) {
      data = null;
    }
    is.close();
    return data;
  }

  public final boolean writeBytes(Connection conn, byte[] bytes) throws IOException {
    return writeBytesLength(conn, bytes, bytes.length);
  }

  public final boolean writeBytesLength(Connection conn, byte[] bytes, int length) throws IOException {
    if (exists2(conn)) {
      delete2(conn);
    }
    create2(conn);
    OutputStream os = openOutputStream2(conn);
    os.write(bytes, 0, length);
    os.flush();
    os.close();
    return true;
  }

  public final int copyPath(String from, String to, boolean move) {
    if (App.convertPaths) {
      from = FileManager.encodePath(from);
      to = FileManager.encodePath(to);
    }
    return copyPathInternal(from, to, move);
  }

  private int copyPathInternal(String from, String to, boolean move) {
    // Returns 0 - fail, 1 - success, 2 - skipped, due to existing file, 3 - canceled
    int res = 0;
    FileConnection fcFrom = null, fcTo = null;
	try {
		String mesgKey = (move ? App.getText(258) : App.getText(247));
		FileManager.statusView.show(mesgKey, from);
		if (FileManager.cancelled) {
			return 3;
		}
		fcFrom = (FileConnection)Connector.open(App.concat("file:///", from), Connector.READ);
		if (!fcFrom.exists()) {
			throw (new Exception());
		}
		if (!FileManager.isFile(from)) {
			fcTo = (FileConnection)Connector.open(App.concat("file:///", to));
			if (fcTo.exists()) {
				if (FileManager.isFile(to)) {
					res = FileManager.confirmOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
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
					fcTo.mkdir();
				} catch (IOException ex) {}
			}
			closeQuietly(fcTo);
			closeQuietly(fcFrom);
			res = 0;
			try {
				FileConnection tmpFC = (FileConnection)Connector.open(App.concat("file:///", from), Connector.READ);
				String[] names = FileManager.toArray(tmpFC.list("*", true), "");
				tmpFC.close();
				res = 1;
				for (int j = 0; j < names.length && (res == 1 || res == 2) && !FileManager.cancelled; j++) {
					res = copyPathInternal(App.concat(from, names[j]), App.concat(to, names[j]), move);
					if (move && res == 1) {
						deleteByPath(App.concat(from, names[j]));
					}
				}
			} catch (Exception ex) {}
			if (move) {
				deleteByPath(from);
			}
			return res;
		}
	} catch (Exception e) {
		return 0;
	}
	// Copying a single file
	try {
		fcTo = (FileConnection)Connector.open(App.concat("file:///", to));
		if (fcTo.exists() && FileManager.isFile(to)) {
			res = FileManager.confirmOverwrite(from, fcFrom.fileSize(), to, fcTo.fileSize());
			if (res != 1) {
				closeQuietly(fcTo);
				closeQuietly(fcFrom);
				return res;
			}
			res = 0;
			fcTo.truncate(0);
		} else {
			fcTo.create();
		}
		InputStream is = fcFrom.openInputStream();
		OutputStream os = fcTo.openOutputStream();
		FileManager.copyStream(is, os, (int)fcFrom.fileSize());
		os.close();
		is.close();
		res = 1;
	} catch (Exception e) {
		res = 0;
	} finally {
		closeQuietly(fcTo);
		closeQuietly(fcFrom);
		if (move && res == 1) {
			deleteByPath(from);
		}
	}

    return res;
  }

  public final boolean deleteByPath(String path) {
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open(App.concat("file:///", path));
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

  public final boolean openFile(String path) throws IOException {
    path = App.convertPaths ?
        FileManager.encodePath(path) : path;
    conn = ((FileConnection)Connector.open(path, Connector.READ_WRITE));
    if (conn != null) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean exists3() {
    return conn.exists();
  }

  public final void deleteFile() throws IOException {
    conn.delete();
  }

  public final void create3() throws IOException {
    conn.create();
  }

  public final long getFileSize() throws IOException {
    return conn.fileSize();
  }

  public final long getAvailableSize() {
    return conn.availableSize();
  }

  public final OutputStream openOutputStream3(long length) throws IOException {
    return conn.openOutputStream(length);
  }

  public final void close() throws IOException {
    conn.close();
  }

  public final void mkdir3() throws IOException {
    conn.mkdir();
  }

  public final String[] listNames() throws IOException {
    return FileManager.toArray(listChildren(conn), "");
  }

  public final InputStream openInputStream() throws IOException {
    return conn.openInputStream();
  }
}
