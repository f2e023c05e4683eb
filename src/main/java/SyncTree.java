/*
 * Keeps one tree of sync entries in memory: a Vector of Object[] rows, each holding a tag in slot
 * 0, a name in slot 1, a status code in slot 5 and a parent path in slot 9. It tracks the
 * selection, caches the current folder path per view slot, and builds status text and indented
 * path listings. Deletes blank rows and either null them at once or leave them with status 82.
 * Paths are rewritten on rename, and normalizeEntries adds any missing parent folder rows. Calls
 * to setFlagged after a change set needsSave, which stays set until clearPending.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SyncTree {
    /**
     * Returned by rebuildRoot when the tree was re-sorted.
     */
    public final int rootIndex;
    /**
     * Resolved once from a text resource. Used as the display name of the root folder and as the
     * first line of buildStatus.
     */
    private final String header;
    /**
     * Rows are Object[]; a slot may hold null after a delete until AppConfig.compact removes the
     * gaps.
     */
    Vector entries;
    /**
     * Filled by buildIndentedNames with the sorted folder paths, in the same order as the indented
     * names it returns.
     */
    String[] paths;
    int cursor;
    public boolean dirty;
    public String statusText;
    /**
     * Maps an Integer view slot to that view's current folder path; read and replaced through
     * takeCached and cachePath.
     */
    private final Hashtable cache = new Hashtable();
    /**
     * Holds entry indices as Integers, not rows, so the indices must stay valid until the
     * selection is cleared.
     */
    public final Vector selection = new Vector(0);
    public boolean hasSelection;
    /**
     * Indices the selection methods may pick from; toggleSelection and selectAll need it to be set
     * beforehand.
     */
    public Vector allIndices;
    public Object[] scratch;
    public BrowserState owner;
    public String pendingPath;
    public boolean mergeImport;
    public int lastSelected;

    /**
     * When true, takeCached treats every cached key as a match, so all views share one path.
     */
    private boolean recursive;
    boolean flagged;
    boolean needsSave;
    public boolean modified;
    /**
     * Shared by all trees; normalizeEntries recomputes it on each run.
     */
    public static boolean expired;

    public SyncTree(int rootIndex, int headerRes, boolean recursive) {
        this.rootIndex = rootIndex;
        this.header = AppConfig.getText(headerRes);
        this.statusText = "";
        this.cursor = -1;
        this.lastSelected = -1;
        this.recursive = recursive;
    }

    /**
     * Falls back to "/" when no path is cached for the slot, so the result is never null.
     */
    public String pathOf(int slot) {
        Object path;
        return (path = takeCached(slot, true)) != null ? (String) path : "/";
    }

    /**
     * With resetAll the whole cache is dropped and the given path and slot are ignored. Otherwise
     * the old value for the slot is removed first, then the new one is stored.
     */
    public void cachePath(String path, boolean resetAll, int slot) {
        if (resetAll) {
            cache.clear();
        } else {
            takeCached(slot, false);
            cache.put(new Integer(slot), path);
        }
    }

    /**
     * needsSave is only raised here, never lowered; only clearPending lowers it.
     */
    public void setFlagged(boolean on) {
        this.flagged = on;
        if (on) this.needsSave = on;
    }

    public void clearPending() {
        needsSave = false;
    }

    // path of the slot without leading and trailing '/', or the header for the root
    public String displayPath(int slot) {
        // For a cached "/a/b/" this yields "a/b"; for "/" both trims leave an empty string, so the
        // header is shown instead.
        String path = AppConfig.startsWithChar(pathOf(slot), '/')
                ? pathOf(slot).substring(1) : pathOf(slot);
        if (AppConfig.endsWithChar(path, '/'))
            path = path.substring(0, path.length() - 1);
        if (path.length() == 0)
            return header;
        return path;
    }

    public Vector entries() {
        return entries;
    }

    public void setEntries(Vector v) {
        this.entries = v;
    }

    /**
     * Out-of-range slots give null instead of throwing.
     */
    public synchronized Object entryAt(int slot) {
        if (slot >= 0 && slot < entries.size())
            return entries.elementAt(slot);
        return null;
    }

    public synchronized void clearEntry(int slot) {
        if (slot >= 0 && slot < entries.size())
            entries.setElementAt(null, slot);
    }

    public void putObject(Object[] row) {
        entries.addElement(row);
        setFlagged(true);
    }

    /**
     * Only rows of kind 12 or 10 can be entered. The new path is the current path of dirSlot
     * joined with the row's name, and it replaces that slot's cache entry.
     */
    public boolean enterFolder(int slot, int dirSlot) {
        Object[] row;
        if (AppConfig.kindOf(row = (Object[]) entries.elementAt(slot)) != 12
                && AppConfig.kindOf(row) != 10)
            return false;
        cachePath(
                AppConfig.joinPath(pathOf(dirSlot), (String) row[1]),
                false, dirSlot);
        return true;
    }

    /**
     * Moves dirSlot up one level and returns the name it left, with its trailing slash.
     */
    public String takeLeafName(int dirSlot) {
        String s = "";
        if (pathOf(dirSlot) != null && pathOf(dirSlot).length() > 2
        ) {
            // The search starts before the trailing '/'. For "/a/b/" it finds index 2, so "b/" is
            // returned and "/a/" is cached. For "/a/" it finds index 0, so "a/" is returned and
            // the path goes back to "/".
            int i = pathOf(dirSlot).lastIndexOf('/', pathOf(dirSlot).length() - 2);
            s = pathOf(dirSlot).substring(i + 1);
            if (i > 0)
                cachePath(pathOf(dirSlot).substring(0, i + 1), false, dirSlot);
            else
                cachePath("/", false, dirSlot);
        } else {
            cachePath("/", false, dirSlot);
        }
        return s;
    }

    /**
     * Builds the detail text for one row, or for the whole selection when one is active. Parts are
     * separated by a NUL character.
     */
    public String describeEntry(int slot) {
        dirty = false;
        pendingPath = null;
        Object[] row = null;
        if (slot != -1) {
            row = rowAt(slot);
            // Writes the normalized tag back into the row, so calling this changes the entry
            // itself.
            row[0] = AppConfig.normalizeTag((String) row[0]);
        }
        // An active selection wins over the slot: the text becomes the count of selected items
        // plus a resource text.
        if (hasSelection) {
            return AppConfig.concat3(
                    String.valueOf(selection.size()),
                    AppConfig.getText(190),
                    "\0"
            );
        } else if (row != null) {
            return AppConfig.concat3(
                    (String) row[1],
                    "\0",
                    AppConfig.isEmptyTag((String) row[0])
                            ? " " : (String) row[0]
            );
        } else {
            return "";
        }
    }

    /**
     * If nothing is selected, the given slot is added as a one-item selection, so the same loop
     * handles single and multiple deletes.
     */
    public void applySelected(int slot, int dirSlot, boolean recurse) {
        if (!hasSelection && rowAt(slot) != null) {
            selection.addElement(new Integer(slot));
            hasSelection = true;
        }
        // Rows are only nulled or blanked here, so the stored selection indices stay valid for
        // every pass of the loop.
        for (int i = 0; i < selection.size(); i++)
            removeEntryTree(
                    ((Integer) selection.elementAt(i)).intValue(),
                    dirSlot, recurse);
        // Only after all deletes are the null gaps removed, which shifts indices; clearing the
        // selection next drops the stale ones.
        AppConfig.compact(entries);
        clearSelection(true);
    }

    public int rebuildRoot() {
        clearSelection(true);
        pendingPath = null;
        // With one row or none there is nothing to sort, and -1 tells the caller no rebuild took
        // place.
        if (entries != null
                && entries.size() > 1
        ) {
            AppConfig.sortEntries(entries, entries.size());
            cachePath("/", true, -1);
            setFlagged(true);
            return rootIndex;
        }
        return -1;
    }

    /**
     * Writes a row at dirSlot in any vector. A null target or a dirSlot of -1 makes it do nothing.
     */
    public void storeEntry(Vector target,
                           Object[] row, int dirSlot, boolean stamp,
                           boolean insert) {
        if (target == null || dirSlot == -1)
            return;
        // Pads the vector with nulls so that setElementAt at dirSlot cannot go out of range.
        if (dirSlot + 1 > target.size())
            target.setSize(dirSlot + 1);
        if (insert)
            target.insertElementAt(row, dirSlot);
        else
            target.setElementAt(row, dirSlot);
        if (stamp) setFlagged(true);
    }

    public Object[] rowAt(int index) {
        if (entries == null || index < 0 || index >=
                entries.size()) return null;
        return (Object[]) entries.elementAt(index);
    }

    /**
     * Rewrites the parent path of every row under a moved folder. A path "/old/x/" with before
     * "/old/" becomes joinPath(after, "x/"). Null rows are skipped.
     */
    public Vector renamePrefix(Vector entries, String before,
                               String after) {
        if (entries != null) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                Object[] model = (Object[]) entries.elementAt(i);
                if (model == null) continue;
                String path = (String) model[9];
                if (path
                        .startsWith(before)) {
                    path = AppConfig.joinPath(after,
                            path.substring(before.length()));
                    model[9] = path;
                }
            }
            setFlagged(true);
        }
        return entries;
    }

    /**
     * Renames the folder row itself. Both paths are split into parent and name, and any row whose
     * name and parent match the old pair gets the new pair.
     */
    private void renameTree(String beforePath, String afterPath) {
        if (entries != null) {
            String[] before = splitPath(beforePath);
            String[] after = splitPath(afterPath);
            for (int base = entries
                         .size() - 1; base >= 0; base--) {
                Object[] model = (Object[]) entries.elementAt(base);
                if (model == null) continue;
                if (model[1].equals(before[1])
                        && model[9].equals(before[0])
                ) {
                    model[1] = after[1];
                    model[9] = after[0];
                }
            }
            setFlagged(true);
        }
    }

    /**
     * Deletes one row and, if it is a folder of kind 12, every row whose parent path starts with
     * that folder's full path.
     */
    private void removeEntryTree(int slot, int dirSlot, boolean deepDelete) {
        Object[] base = AppConfig.elementOrNull(entries, slot);
        if (base == null) return;
        // The name is read before clearSlot blanks it, since it is needed to build the folder's
        // path below.
        String name = (String) base[1];
        clearSlot(base, slot, this !=
                AppConfig.bookmarks || deepDelete);
        setFlagged(true);
        // kindOf is read from the row after its name and tag were cleared, so it must not depend
        // on those slots.
        if (AppConfig.kindOf(base) == 12) {
            String root =
                    AppConfig.joinPath(pathOf(dirSlot),
                            name);
            // The end of the vector is read again on each pass, and rows are nulled rather than
            // removed, so the indices do not shift during the scan.
            for (int j = 0; j < entries.size(); j++) {
                Object[] child = AppConfig.elementOrNull(entries, j);
                if (child == null) continue;
                String path = (String) child[9];
                if (path == null) continue;
                if (path.startsWith(root)
                        && clearSlot(child, j, this !=
                        AppConfig.bookmarks
                        || deepDelete)) {
                    j--;
                }
            }
        }
    }

    /**
     * Blanks the name, tag and slot 2 of the row. Returns true if the row was nulled, false if it
     * was left as a status-82 tombstone.
     */
    private boolean clearSlot(Object[] model, int slot, boolean removeNow) {
        model[1] = "";
        model[0] = AppConfig.emptyTag();
        model[2] = null;
        // A row with status 97 is dropped at once, as is any row from a tree other than the
        // bookmarks or from a deep delete.
        if (removeNow ||
                AppConfig.intAt(model, 5) == 97
        ) {
            entries.setElementAt(null, slot);
            return true;
        }
        // buildStatus counts this as needdel, and buildIndentedNames, normalizeEntries and
        // resetBoth handle it apart from live rows.
        model[5] = new Integer(82);
        return false;
    }

    /**
     * Adds the index if absent, or removes it if present, then makes hasSelection match the new
     * state.
     */
    public boolean toggleSelection(int index) {
        int selectionIndex;
        if ((selectionIndex = indexOfSelection(index))
                != -1) selection.removeElementAt(selectionIndex);
        else
            selection.addElement(new Integer(index));
        hasSelection = !selection.isEmpty();
        // Returns false only when the index is the last one in allIndices; an index not found
        // there also returns true.
        boolean isBeforeLast = true;
        for (int i = 0; i < allIndices.size(); i++) {
            if (((Integer) allIndices.elementAt(i)).intValue() == index) {
                if (i == allIndices.size() - 1) isBeforeLast = false;
                break;
            }
        }
        return isBeforeLast;
    }

    public void clearSelection(boolean clearPath) {
        if (selection != null) {
            selection.removeAllElements();
            hasSelection = false;
        }
        if (clearPath) dirty = false;
    }

    /**
     * Only unselected indices are toggled, so running this twice does not deselect anything.
     */
    public void selectAll() {
        for (int i = 0; i < allIndices.size(); i++) {
            if (indexOfSelection(((Integer) allIndices.elementAt(i)).intValue()) == -1)
                toggleSelection(((Integer) allIndices.elementAt(i)).intValue());
        }
    }

    /**
     * Makes the folder tag and the folder kind agree. This is the same tag that normalizeEntries
     * gives to the parent rows it creates.
     */
    public void normalizeKinds() {
        String prefix = AppConfig.getText(903);
        for (int i = entries.size(); --i >= 0; ) {
            Object[] obj = (Object[]) entries.elementAt(i);
            int objType = AppConfig.kindOf(obj);
            if (objType == 12
                    && !prefix.equals(obj[0])) {
                obj[0] = prefix;
                int status = AppConfig.intAt(
                        obj, 5);
                if (status == 0)
                    obj[5] = new Integer(97);
            } else if (objType
                    != 12 &&
                    objType != 10) {
                // A non-folder row that carries the folder tag is turned into kind 12. As in the
                // branch above, status 0 becomes 97.
                if (prefix.equals(obj[0])) {
                    obj[3] = new Integer(12);
                    int status = AppConfig.intAt(
                            obj, 5);
                    if (status == 0)
                        obj[5] = new Integer(97);
                }
            }
        }
    }

    /**
     * Repairs a loaded vector: fills missing hashes, puts parent paths in canonical form and adds
     * missing parent folder rows. Returns true when a row was changed or added, so the caller
     * should save.
     */
    public static boolean normalizeEntries(Vector entries, boolean freshLoad) {
        byte[] zeroHash = new byte[16];
        // Hashes are recomputed only on a fresh load or for the bookmarks vector. Only rows whose
        // slot 7 is null or equals the 16-byte zero array are refreshed.
        boolean rehash = freshLoad || entries == AppConfig.bookmarks.entries;
        boolean savePending = false;
        StringBuffer buffer = new StringBuffer(0);
        boolean localActive = false;
        String path;
        for (int i = 0; i < entries.size(); i++) {
            Object[] obj = (Object[]) entries.elementAt(i);
            if (rehash
                    && (obj[7] == null
                    || AppConfig.bytesEqual((byte[]) obj[7], zeroHash))) {
                AppConfig.updateHash(obj);
            }
            // Records whether any row is active; this feeds the expiry check at the end.
            localActive |= isActive(obj);
            path = (String) obj[9];
            if (AppConfig.isRootPath(path)) {
                obj[9] = "/";
                entries.setElementAt(obj, i);
                path = (String) obj[9];
                savePending = true;
            } else if (!AppConfig.formatPath(AppConfig.normalizePath(path))
                    .equals(obj[9])) {
                obj[9] = AppConfig.formatPath(AppConfig.normalizePath(path));
                entries.setElementAt(obj, i);
                path = (String) obj[9];
                savePending = true;
            }
            // Root-level rows and tombstones (status 82) are not checked for missing parents.
            if (path.length() != 1
                    && AppConfig.intAt(obj, 5)
                    != 82) {
                String[] pathElementKeys =
                        AppConfig.split(path, 0, '/');
                buffer.setLength(0);
                buffer.ensureCapacity(path.length());
                for (int j = 0; j < pathElementKeys.length; j++) {
                    String[] map;
                    buffer.append(pathElementKeys[j]).append('/');
                    // The prefix grows one segment per pass. A prefix of just "/" (length 1) and
                    // one that splits into an empty name are skipped, as are folders already
                    // present. The loop bound re-reads the size, so rows added here are visited
                    // later too.
                    if (buffer.length() == 1 ||
                            (map = splitPath(buffer.toString()))[1].length() <= 0
                            || containsEntry(entries, map[1], map[0])
                    ) {
                        continue;
                    }
                    // missing parent directory entry
                    Object[] row = new Object[10];
                    // The new row has kind 12 in slot 3 and the prefix's parent in slot 9. Its
                    // other slots stay null.
                    row[0] = AppConfig.getText(903);
                    row[1] = map[1];
                    row[2] = null;
                    row[3] = new Integer(12);
                    row[9] = map[0];
                    entries.addElement(row);
                    savePending = true;
                }
            }
        }
        // expired after four days since the last sync, or when the clock went back
        long elapsed = System.currentTimeMillis() - AppConfig.lastSyncTime;
        // It also expires when no row in this vector is active.
        expired = !localActive
                || elapsed > 345600000L
                || elapsed <= 0L;
        return savePending;
    }

    /**
     * Splits a path into parent and last name, keeping their slashes. "/a/b/" gives ["/a/", "b/"],
     * because the search skips the trailing '/'.
     */
    private static String[] splitPath(String path) {
        int i;
        if ((i = path.lastIndexOf('/', path.length() - (AppConfig.endsWithChar(path, '/') ? 2 : 1)))
                == -1) {
            // With no '/' to split on, the whole path becomes the parent and the name is empty.
            // "abc" gives ["abc", ""].
            i = path.length() - 1;
        }
        String[] pair = new String[2];
        pair[0] = path.substring(0, i + 1);
        pair[1] = path.substring(i + 1);
        return pair;
    }

    /**
     * Only rows of kind 12 or 10 count, so a file with the same name and parent does not match.
     */
    public static boolean containsEntry(Vector v, String name, String dir) {
        for (int i = v.size(); --i >= 0; ) {
            Object[] entry = (Object[]) v.elementAt(i);
            int kind = AppConfig.kindOf(entry);
            if (kind
                    == 12 ||
                    kind == 10)
                if (entry[1].equals(name)
                        && entry[9].equals(dir)) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Returns every other row with the same parent path, tag and name. Rows of kind 4 or 2 are
     * never reported.
     */
    public static Vector findDuplicates(Vector entries, Object[] row,
                                        int excludeIndex) {
        Vector result = new Vector();
        for (int j = entries.size(); --j >= 0; ) {
            if (j == excludeIndex) continue;
            Object[] cmp = (Object[]) entries.elementAt(j);
            if ((AppConfig.kindOf(cmp)
                    == 4
                    || AppConfig.kindOf(cmp)
                    == 2)
            ) continue;
            if (cmp[9].equals(row[9])
                    && cmp[0].equals(row[0])
                    && cmp[1].equals(row[1])
            ) {
                result.addElement(cmp);
            }
        }
        return result;
    }

    /**
     * Finds a free folder name under parentPath, then renames the existing folder and its contents
     * to it.
     */
    public String uniqueName(String entryName, String parentPath) {
        String current = entryName;
        boolean renamed = false;
        StringBuffer renameBuffer = new StringBuffer(0);
        // Each candidate is the base name plus "[n]/", with n counting from 1, until containsEntry
        // finds no folder by that name. The buffer is emptied after each candidate.
        for (int suffix = 1; containsEntry(entries,
                current, parentPath); suffix++) {
            String base = AppConfig.baseName(entryName);
            current = renameBuffer.append(base).append('[').append(suffix).append(']')
                    .append('/').toString();
            renameBuffer
                    .setLength(0);
            renamed = true;
        }
        // Runs only when a suffix was needed. Child paths are rewritten first, then the folder
        // row's own name and parent.
        if (renamed) {
            renamePrefix(entries, AppConfig.joinPath(parentPath, entryName),
                    AppConfig.joinPath(parentPath, current));
            renameTree(AppConfig.joinPath(parentPath, entryName),
                    AppConfig.joinPath(parentPath, current));
        }
        return current;
    }

    /**
     * Only the bookmarks tree restricts deletes: an active row there cannot be deleted.
     * Out-of-range slots, and any slot in other trees, return true.
     */
    public boolean isDeletable(int slot) {
        return this != AppConfig.bookmarks ||
                slot < 0 || slot >= entries.size()
                || !isActive((Object[]) entries.elementAt(slot));
    }

    public static boolean isActive(Object[] row) {
        return row != null &&
                (AppConfig.hasFlag(row, 11)
                        || AppConfig.hasFlag(row, 10)
                        || AppConfig.hasFlag(row, 14));
    }

    public static boolean isDirectoryEntry(Object[] row) {
        return row != null && AppConfig.hasFlag(row, 12);
    }

    /**
     * Returns the position inside the selection vector, not the entry index. toggleSelection
     * relies on this to remove the right element.
     */
    public int indexOfSelection(int index) {
        int selectionIndex = selection.size();
        while (--selectionIndex >= 0) {
            if (((Integer) selection.elementAt(selectionIndex)).intValue() == index)
                return selectionIndex;
        }
        return -1;
    }

    /**
     * With keep it returns the value of the first matching key. Without keep it removes every
     * matching key and returns null.
     */
    public Object takeCached(int dirSlot, boolean keep) {
        Enumeration e = cache.keys();
        Integer key;
        while (e.hasMoreElements()) {
            if ((key = (Integer) e.nextElement()) == null
            ) continue;
            // In recursive mode every key matches. A read then returns whichever key the Hashtable
            // gives first, and a write clears the whole cache.
            if (key.intValue() == dirSlot || recursive) {
                if (keep) return cache.get(key);
                else {
                    cache.remove(key);
                }
            }
        }
        return null;
    }

    /**
     * Tombstones (82) and rows with status 84 are left as they are; all other rows get status 97
     * with slot 4 set to 2 and slot 6 set to 0.
     */
    public void markAllChanged() {
        int j = entries.size();
        while (--j >= 0) {
            Object[] entry = (Object[]) entries.elementAt(j);
            if (entry != null) {
                int status = AppConfig.intAt(entry, 5);
                if (status != 82
                        && status != 84
                ) {
                    entry[5] = new Integer(97);
                    entry[4] = new Integer(2);
                    entry[6] = new Integer(0);
                }
            }
        }
    }

    /**
     * Pass 0 resets the bookmarks rows and pass 1 resets the speeddials vector. Live rows become
     * status 83 with slot 4 set to 2 and slot 6 set to 0.
     */
    public static void resetBoth() {
        int i = 0;
        while (i < 2) {
            Vector container = i == 0
                    ? AppConfig.bookmarks.entries
                    : AppConfig.speeddials;
            int j = container.size();
            while (--j >= 0) {
                Object[] e = (Object[]) container.elementAt(j);
                if (e != null
                        && AppConfig.intAt(
                        e, 5)
                        != 82) {
                    e[5] = new Integer(83);
                    e[4] = new Integer(2);
                    e[6] = new Integer(0);
                } else if (e != null &&
                        AppConfig.intAt(e, 5) == 82) {
                    // Bookmark tombstones are nulled and compacted away below. A speeddial
                    // tombstone is blanked and kept, so the positions of the other speeddials do
                    // not shift.
                    if (i == 0) {
                        container.setElementAt(null, j);
                    } else {
                        e[1] = "";
                        e[0] = AppConfig.emptyTag();
                        e[2] = null;
                        e[5] = new Integer(83);
                    }
                }
            }
            if (i == 0) AppConfig.compact(container);
            i++;
        }
    }

    /**
     * Counts folders (kind 12 or 10) against files and adds up sizeOf over every slot of every
     * row. The status counters are listed only for the bookmarks tree.
     */
    public String buildStatus() {
        int dirs = 0;
        int files = 0;
        long size = 0L;
        int waitSync = 0;
        int changePos = 0;
        int needDel = 0;
        int wasSync = 0;
        int needSync = 0;
        int disbSync = 0;
        for (int i = entries.size(); --i >= 0; ) {
            Object[] e = (Object[]) entries.elementAt(i);
            int kind = AppConfig.kindOf(e);
            if (kind != 12
                    && kind != 10)
                files++;
            else
                dirs++;
            // Size is the total of sizeOf over every slot of the row, not a file size field.
            for (int n = e.length; --n >= 0; )
                size += AppConfig.sizeOf(e[n]);
            switch (AppConfig.intAt(e, 5)) {
                case 65:
                    waitSync++;
                    break;
                case 77:
                    changePos++;
                    break;
                case 82:
                    needDel++;
                    break;
                case 83:
                    wasSync++;
                    break;
                case 84:
                    disbSync++;
                    break;
                case 97:
                    needSync++;
                    break;
            }
        }
        // The size goes through this array as a string and is parsed back to a long for
        // formatSize. A total beyond the long range would already have wrapped above.
        String[] stats = {
                String.valueOf(dirs),
                String.valueOf(files),
                String.valueOf(size),
                String.valueOf(waitSync),
                String.valueOf(changePos),
                String.valueOf(needDel),
                String.valueOf(wasSync),
                String.valueOf(needSync),
                String.valueOf(disbSync)
        };
        StringBuffer info =
                new StringBuffer(header);
        info.append("\n").append(
                AppConfig.getText(806)).append(stats[
                0]).append(
                "\n").append(AppConfig.getText(807)).append(
                stats[1]).append("\n").append(
                AppConfig.getText(365)).append(
                AppConfig.formatSize(Long.parseLong(stats[2])));
        if (this == AppConfig.bookmarks) {
            info.append("\n").append(
                    "waitsync: ").append(stats[3])
                    .append("\n").append("changepos: ").append(
                    stats[4]).append("\n").append(
                    "needdel: ").append(stats[5]).append(
                    "\n").append("wassync: ").append(stats[6])
                    .append("\n").append("needsync: ").append(
                    stats[7]).append("\n").append(
                    "disbsync: ").append(stats[8]);

        }
        return info.toString();
    }

    /**
     * Collects the distinct folder paths, sorts them into paths and returns a matching display
     * list.
     */
    public String[] buildIndentedNames() {
        Vector roots = new Vector(entries.size());
        roots.addElement("/");
        int j = entries.size();
        while (--j >= 0) {
            Object[] e = (Object[]) entries.elementAt(j);
            String root = (String) e[9];
            if (AppConfig.intAt(e, 5) != 82) {
                // Tombstones are skipped. A kind-8 row adds its parent path and a kind-12 row adds
                // its own full path, each only once.
                if (AppConfig.kindOf(e)
                        == 8
                        && !containsString(roots, root)) {
                    roots.addElement(root);
                }
                String dir;
                if (AppConfig.kindOf(e)
                        == 12
                        && !containsString(roots,
                        dir = AppConfig.joinPath(root,
                                (String) e[1]))) {
                    roots.addElement(dir);
                }
            }
        }
        paths = new String[roots.size()];
        roots.copyInto(paths);
        AppConfig.sortStrings(paths, paths.length);
        String[] indented = new String[paths.length];
        // Each segment but the last becomes as many spaces as it has characters, and the last gets
        // a '-' prefix, so depth shows as indent. An empty path leaves null at that position.
        for (int i = 0; i < paths.length; i++) {
            String entry = paths[i];
            if (entry.length() > 0
            ) {
                String[] pathElementKeys =
                        AppConfig.split(entry, 0, '/');
                StringBuffer buffer = new StringBuffer(
                        entry.length());
                if (pathElementKeys.length > 1) {
                    for (int k = 0; k < pathElementKeys.length - 1; k++) {
                        buffer.append(spaces(pathElementKeys[k].length()));
                    }
                    buffer.append('-').append(pathElementKeys[
                            pathElementKeys.length - 1]);
                } else {
                    buffer.append(entry);
                }
                indented[i] = buffer.toString();
            }
        }
        return indented;
    }

    private static String spaces(int width) {
        StringBuffer buffer = new StringBuffer(width);
        for (int i = 0; i < width; i++) buffer.append(' ');
        return buffer.toString();
    }

    private static boolean containsString(Vector v, String value) {
        for (int i = v.size(); --i >= 0; ) {
            if (v.elementAt(i) instanceof String &&
                    ((String) v.elementAt(i)).equals(value)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the tree depth first from parent and adds each folder row followed by its contents.
     * Active non-folder rows are left out.
     */
    public static Vector collectEntries(Vector entries, Vector out, String parent) {
        String fullParent = AppConfig.normalizePath(parent);
        // Matching indices are collected before any recursion, so the nested calls do not change
        // the list this level iterates.
        Vector matches = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.elementAt(i) != null && AppConfig.normalizePath((String) ((Object[])
                    entries.elementAt(i))[9]).equals(
                    fullParent)) {
                matches.addElement(new Integer(i));
            }
        }
        for (int j = 0; j < matches.size(); j++) {
            Integer mark = (Integer) matches.elementAt(j);
            Object[] e = (Object[]) entries.elementAt(mark.intValue());
            if (e == null
            ) continue;
            // A folder needs a non-empty name; tombstones with a blank name fall through to the
            // non-folder branch.
            if (AppConfig.hasText((String) e[1])
                    && isDirectoryEntry(e)) {
                out.addElement(e);
                collectEntries(entries, out, AppConfig.joinPath(parent, (String)
                        e[1]));
            } else if (e != null && !isActive(e))
                out.addElement(e);
        }
        return out;
    }

    /**
     * Returns the selected rows plus, for each selected folder, every row whose parent path starts
     * with that folder's path.
     */
    public Vector selectedEntries() {
        Vector items = new Vector(entries.size());
        for (int i = 0; i < selection.size(); i++) {
            Object[] e = (Object[]) entryAt(
                    ((Integer) selection.elementAt(i)).intValue());
            if (e == null
            ) continue;
            // contains compares arrays by identity, so each row object is added at most once even
            // when it is both selected and inside a selected folder.
            if (!items.contains(e)) items.addElement(e);
            // The folder path is built from the path cached for the browser canvas's current
            // folder slot, not from the row's own slot 9.
            if (AppConfig.kindOf(e)
                    == 12) {
                String base = AppConfig.joinPath(
                        pathOf(Browser.instance.canvas.folderIndex),
                        (String) e[1]);
                for (int j = 0;
                     j < entries.size(); j++) {
                    Object[] k = (Object[]) entryAt(j);
                    if (k != null && ((String) k[9]).startsWith(base)
                            && !items.contains(k)) {
                        items.addElement(k);
                    }
                }
            }
        }
        return items;
    }
}
