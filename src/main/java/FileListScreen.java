/*
 * Holds the state of one file list (its items, path, owner, sort flags and selected index) inside
 * a List screen. show builds a state-only instance and passes it to Browser.instance.load in an
 * attribute table under the key "list". reshow repeats that with the same state and a new selected
 * index.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

public final class FileListScreen extends List {
   public final Vector items;
   public String path;
   public final BrowserState owner;
   public boolean rootsOnly;
   public int titleId;
   public int selectedIndex;
   public boolean dirsFirst;
   public boolean reverseOrder;

   /**
    * Called only from show. It builds a carrier for the given state and attaches no commands and
    * no listener.
    */
   private FileListScreen(int titleId, Vector items, BrowserState owner, String path, boolean rootsOnly, int selectedIndex, boolean dirsFirst, boolean reverseOrder) {
      super(AppConfig.getText(titleId), List.IMPLICIT);
      this.titleId = titleId;
      this.items = items;
      this.owner = owner;
      this.path = path;
      this.rootsOnly = rootsOnly;
      this.selectedIndex = selectedIndex;
      this.dirsFirst = dirsFirst;
      this.reverseOrder = reverseOrder;
   }

   /**
    * Builds the interactive list with an empty items vector. OK is both an added command and the
    * select command, so choosing an item reaches the listener as OK.
    */
   public FileListScreen(int titleId, BrowserState owner, CommandListener listener) {
      super(AppConfig.getText(titleId), List.IMPLICIT);
      this.owner = owner;
      this.addCommand(Commands.all[Commands.OK]);
      this.setSelectCommand(Commands.all[Commands.OK]);
      this.addCommand(Commands.all[Commands.BACK]);
      Commands.addDefaults(this);
      this.setCommandListener(listener);
      this.items = new Vector();
   }

   public static void show(int titleId, Vector items, BrowserState owner, String path, boolean rootsOnly, int selectedIndex, boolean dirsFirst, boolean reverseOrder) {
      FileListScreen screen = new FileListScreen(titleId, items, owner, path, rootsOnly, selectedIndex, dirsFirst, reverseOrder);
      Hashtable attributes;
      (attributes = new Hashtable()).put("list", screen);
      AppConfig.show(Browser.instance);
      Browser.instance.canvas = Browser.instance.load(AppConfig.getText(PageSession.FILES), null, 1, null, attributes);
   }

   /**
    * Builds a fresh screen from this one's fields, so only the selection differs from the
    * original.
    */
   public static void reshow(FileListScreen screen, int selectedIndex) {
      show(screen.titleId, screen.items, screen.owner, screen.path, screen.rootsOnly, selectedIndex, screen.dirsFirst, screen.reverseOrder);
   }
}
