import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class SiemensFileAccess implements FileApi {
   /**
    * Holds the path from the most recent open, produced by FileUtil.toPath. It is null before the
    * first open and after close.
    */
   private String currentPath;
   /**
    * Assigned by openTarget and read by every target method. Until it is assigned, those methods
    * throw NullPointerException.
    */
   private FileConnection targetFile;

   public final String getPath() {
      return this.currentPath;
   }

   public final void setPath(String path) {
      this.currentPath = path;
   }

   public final Connection open(String url) throws IOException {
      this.currentPath = FileUtil.toPath(url);
      return Connector.open(url);
   }

   public final Connection open(String url, int mode) throws IOException {
      this.currentPath = FileUtil.toPath(url);
      return Connector.open(url, mode);
   }

   public final Enumeration listRoots() {
      return FileSystemRegistry.listRoots();
   }

   public final String[] getRootNames() {
      // Root names are returned exactly as the registry lists them, with nothing trimmed.
      return FileUtil.toArray(FileSystemRegistry.listRoots(), "");
   }

   /**
    * Walks folder recursively and appends the path of every file to a single Vector shared across
    * all levels, recursing into each entry that FileUtil.isFile rejects. A null files on the first
    * call is replaced by a Vector sized to the top-level listing.
    */
   public final Vector collectFiles(String folder, Vector files) {
      FileConnection connection = null;
      try {
         // The hidden-file setting comes from AppConfig.showHidden. Because folder is passed to
         // FileUtil.toArray, each name is then used directly to reopen or recurse.
         String[] names = FileUtil.toArray((connection = (FileConnection)Connector.open(AppConfig.concat("file:///", folder), Connector.READ)).list("*", AppConfig.showHidden), folder);
         connection.close();
         if (files == null) {
            files = new Vector(names.length);
         }

         for(int index = 0; index < names.length; ++index) {
            FileConnection entry = (FileConnection)Connector.open(AppConfig.concat("file:///", names[index]), Connector.READ);
            if (FileUtil.isFile(AppConfig.concat("file:///", names[index]))) {
               entry.close();
               files.addElement(names[index]);
            } else {
               entry.close();
               this.collectFiles(names[index], files);
            }
         }
      } catch (Exception e) {
         // Any exception halts the walk, closes the listing connection and returns the files found
         // so far, which is null if the very first listing failed while files was null.
         closeQuietly(connection);
      }

      return files;
   }

   public final Enumeration list(Connection connection) throws IOException {
      return ((FileConnection)connection).list("*", AppConfig.showHidden);
   }

   public final Enumeration list(Connection connection, String filter, boolean includeHidden) throws IOException {
      return ((FileConnection)connection).list(filter, includeHidden);
   }

   public final boolean exists(Connection connection) {
      return ((FileConnection)connection).exists();
   }

   /**
    * This method and the three after it only ever return true; errors arrive solely as
    * IOExceptions from the connection.
    */
   public final boolean create(Connection connection) throws IOException {
      ((FileConnection)connection).create();
      return true;
   }

   public final boolean delete(Connection connection) throws IOException {
      ((FileConnection)connection).delete();
      return true;
   }

   public final boolean mkdir(Connection connection) throws IOException {
      ((FileConnection)connection).mkdir();
      return true;
   }

   public final boolean rename(Connection connection, String newName) throws IOException {
      ((FileConnection)connection).rename(newName);
      return true;
   }

   public final OutputStream openOutputStream(Connection connection) throws IOException {
      return ((FileConnection)connection).openOutputStream();
   }

   public final DataOutputStream openDataOutputStream(Connection connection) throws IOException {
      return ((FileConnection)connection).openDataOutputStream();
   }

   public final DataInputStream openDataInputStream(Connection connection) throws IOException {
      return ((FileConnection)connection).openDataInputStream();
   }

   public final InputStream openInputStream(Connection connection) throws IOException {
      return ((FileConnection)connection).openDataInputStream();
   }

   public final long directorySize(Connection connection) {
      long size = -1L;

      try {
         // Subfolders are included in the total. Any Throwable leaves the result at -1.
         size = ((FileConnection)connection).directorySize(true);
      } catch (Throwable e) {
      }

      return size;
   }

   public final long fileSize(Connection connection) throws IOException {
      return ((FileConnection)connection).fileSize();
   }

   public final long availableSize(Connection connection) {
      return ((FileConnection)connection).availableSize();
   }

   public final long totalSize(Connection connection) {
      return ((FileConnection)connection).totalSize();
   }

   public final long lastModified(Connection connection) {
      return ((FileConnection)connection).lastModified();
   }

   public final boolean isHidden(Connection connection) {
      return ((FileConnection)connection).isHidden();
   }

   public final boolean canRead(Connection connection) {
      return ((FileConnection)connection).canRead();
   }

   public final boolean canWrite(Connection connection) {
      return ((FileConnection)connection).canWrite();
   }

   public final void setHidden(Connection connection, boolean hidden) throws IOException {
      ((FileConnection)connection).setHidden(hidden);
   }

   public final void setReadable(Connection connection, boolean readable) throws IOException {
      ((FileConnection)connection).setReadable(readable);
   }

   public final void setWritable(Connection connection, boolean writable) throws IOException {
      ((FileConnection)connection).setWritable(writable);
   }

   public final void close(Connection connection) throws IOException {
      // The path is reset before closing, so it is null even if close throws.
      this.currentPath = null;
      connection.close();
   }

   public final byte[] readAll(Connection connection) throws IOException {
      long size = this.fileSize(connection);
      DataInputStream stream = this.openDataInputStream(connection);
      // The whole file goes into one array whose length is the size cast to int. readFully fills
      // it completely or throws, and the stream is closed in both cases.
      byte[] data = new byte[(int)size];
      try {
         stream.readFully(data);
      } finally {
         stream.close();
      }

      return data;
   }

   public final boolean write(Connection connection, byte[] data) throws IOException {
      return this.write(connection, data, data.length);
   }

   public final boolean write(Connection connection, byte[] data, int length) throws IOException {
      // An existing file is removed and recreated, so afterwards it contains exactly length bytes
      // from data, with no leftover tail from a longer old file.
      if (this.exists(connection)) {
         this.delete(connection);
      }

      this.create(connection);
      OutputStream stream = this.openOutputStream(connection);
      try {
         stream.write(data, 0, length);
         stream.flush();
      } finally {
         stream.close();
      }
      return true;
   }

   // Copies a file or a folder tree, moving it when move is set.
   // Returns 1 on success, 0 on failure, 3 when cancelled, or the overwrite answer.
   public final int copy(String source, String destination, boolean move) {
      FileConnection sourceFile = null, targetDir = null;
      try {
         // Progress updates for each item before the cancel check, so a cancel made mid-walk ends
         // the copy with 3 at the next item visited.
         FileUtil.progress.update(AppConfig.getText(move ? 258 : 247), source);
         if (FileUtil.cancelled) {
            return 3;
         }

         // A source that does not exist is turned into an exception, so the catch below closes the
         // connections and returns 0.
         if (!(sourceFile = (FileConnection)Connector.open(AppConfig.concat("file:///", source), Connector.READ)).exists()) {
            throw new Exception();
         }

         if (!FileUtil.isFile(source)) {
            // A plain file occupying the destination path triggers the overwrite question. Answers
            // other than 1 are returned as they are; 1 deletes the file so a folder can be created
            // in its place.
            if ((targetDir = (FileConnection)Connector.open(AppConfig.concat("file:///", destination))).exists() && FileUtil.isFile(destination)) {
               int answer;
               if ((answer = FileUtil.askOverwrite(source, sourceFile.fileSize(), destination, targetDir.fileSize())) != 1) {
                  closeQuietly(targetDir);
                  closeQuietly(sourceFile);
                  return answer;
               }

               targetDir.delete();
            }

            if (!targetDir.exists()) {
               // A failing mkdir is ignored, and the children are still copied toward the
               // destination path.
               try {
                  targetDir.mkdir();
               } catch (IOException e) {
               }
            }

            // Both connections are closed before the recursion starts, so nested calls hold only
            // their own.
            closeQuietly(targetDir);
            closeQuietly(sourceFile);
            int result = 0;

            // A listing failure leaves result at 0. A child copy that throws ends the loop and
            // keeps the last completed child's result.
            try {
               FileConnection listing;
               // Hidden entries are always included here, whatever AppConfig.showHidden says.
               // Names carry no prefix because they are joined to source and destination below.
               String[] names = FileUtil.toArray((listing = (FileConnection)Connector.open(AppConfig.concat("file:///", source), Connector.READ)).list("*", true), "");
               listing.close();
               result = 1;

               // Copying continues only while the previous child gave 1 or 2 and no cancel was
               // requested. Example: children returning 1, then 0, stop the loop after the second
               // child, and the folder returns 0.
               for(int index = 0; index < names.length && (result == 1 || result == 2) && !FileUtil.cancelled; ++index) {
                  result = this.copy(AppConfig.concat(source, names[index]), AppConfig.concat(destination, names[index]), move);
                  // On a move, every child that returned 1 is also deleted here by path; a false
                  // return from deleteFile is ignored.
                  if (move && result == 1) {
                     this.deleteFile(AppConfig.concat(source, names[index]));
                  }
               }
            } catch (Exception e) {
            }

            // On a move, deleting the source folder is tried whatever result the loop ended with.
            if (move) {
               this.deleteFile(source);
            }

            return result;
         }
      } catch (Exception e) {
         // Any exception before the file branch closes whatever was opened and reports 0.
         closeQuietly(targetDir);
         closeQuietly(sourceFile);
         return 0;
      }

      // File branch: sourceFile was opened above and is still open.
      FileConnection target = null;
      InputStream in = null;
      OutputStream out = null;
      int result = 0;

      try {
         // If the destination already exists as a file, the user's answer decides. Anything other
         // than 1 is returned while the finally block closes both connections, with result still 0
         // so no move delete happens. An answer of 1 truncates the file to zero length before the
         // copy. If no file exists, a new one is created.
         if ((target = (FileConnection)Connector.open(AppConfig.concat("file:///", destination))).exists() && FileUtil.isFile(destination)) {
            int answer;
            if ((answer = FileUtil.askOverwrite(source, sourceFile.fileSize(), destination, target.fileSize())) != 1) {
               return answer;
            }

            target.truncate(0L);
         } else {
            target.create();
         }

         in = sourceFile.openInputStream();
         out = target.openOutputStream();
         // The byte count to copy is the source file size cast to int.
         FileUtil.copyStream(in, out, (int)sourceFile.fileSize());
         // Closing the streams within the try turns a failed close into result 0. The finally
         // block closes them again through AppConfig.close.
         out.close();
         in.close();
         result = 1;
      } catch (Exception e) {
         result = 0;
      } finally {
         AppConfig.close(out);
         AppConfig.close(in);
         closeQuietly(target);
         closeQuietly(sourceFile);
         // The source is deleted for a move only once this file's copy has set result to 1.
         if (move && result == 1) {
            this.deleteFile(source);
         }
      }

      return result;
   }

   /**
    * Returns false if opening or deleting throws. The connection is closed either way.
    */
   public final boolean deleteFile(String path) {
      FileConnection connection = null;

      try {
         (connection = (FileConnection)Connector.open(AppConfig.concat("file:///", path))).delete();
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(connection);
      }

      return true;
   }

   /**
    * Ignores every exception from close, including the NullPointerException for a connection that
    * was never opened.
    */
   private static void closeQuietly(Connection connection) {
      try {
         connection.close();
      } catch (Exception e) {
      }
   }

   public final boolean openTarget(String url) throws IOException {
      // Opens the target with the default read-write mode of Connector.open and keeps it in
      // targetFile until closeTarget.
      if ((this.targetFile = (FileConnection)Connector.open(url)) != null) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean targetExists() {
      return this.targetFile.exists();
   }

   public final void deleteTarget() throws IOException {
      this.targetFile.delete();
   }

   public final void createTarget() throws IOException {
      this.targetFile.create();
   }

   public final long targetSize() throws IOException {
      return this.targetFile.fileSize();
   }

   public final long targetAvailableSize() {
      return this.targetFile.availableSize();
   }

   public final OutputStream openTargetOutputStream(long offset) throws IOException {
      // The offset is passed through to the connection's openOutputStream(long).
      return this.targetFile.openOutputStream(offset);
   }

   public final void closeTarget() throws IOException {
      this.targetFile.close();
   }

   public final void mkdirTarget() throws IOException {
      this.targetFile.mkdir();
   }

   public final String[] listTarget() throws IOException {
      // Lists the target through list, so the wildcard filter and AppConfig.showHidden apply, and
      // the names come back without a prefix.
      return FileUtil.toArray(this.list(this.targetFile), "");
   }

   public final InputStream openTargetInputStream() throws IOException {
      return this.targetFile.openInputStream();
   }
}
