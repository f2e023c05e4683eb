/*
 * Draws a download status page in one of two layouts chosen by `detailed`. The list layout walks
 * `RequestQueue.requests`, giving each item a title row and a progress-bar row. It also draws a
 * bottom panel describing the selected item. The detailed layout draws the current selection's
 * header, title, direction arrows, one progress bar, elapsed time, info lines and a scrolling log.
 * `setInfo` and `updateProgress` store the strings and byte counts that `paint` later reads, and
 * list painting rebuilds `hitRects`, `firstIndex` and `lastIndex` for `hitTest` and
 * `isSelectionVisible`. `startRequest` blocks its caller until `run`, on a worker thread, finishes
 * storing a URL and wakes the shared lock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Download list and progress status page: lists downloads with icon, progress and size/speed/time
public final class DownloadView implements Runnable {
    /**
     * Static monitor: `startRequest` waits on it and `run` wakes it, so it is shared by every
     * instance.
     */
    private static final Object lock = new Object();

    /**
     * When true, the single-transfer layout is painted. In that case `scrollToSelected` does
     * nothing, `announce` opens the detail page instead of the list, and the timer task gets
     * `showProgress` false.
     */
    public boolean detailed;
    public PageSession canvas; // page session this status screen belongs to

    public int firstIndex; // first visible download row
    /**
     * -1 means no selection; `clampSelection` and `hitTest` both write it.
     */
    public int selectedIndex;
    public int lastIndex; // last visible download row

    public static String sharedText;

    private String title; // current status title
    private String subtitle; // status subtitle
    public long startTime; // start of the elapsed time shown on the page
    public long endTime; // end of an ended transfer's elapsed time; 0 while it runs
    /**
     * In list mode `paint` overwrites this and `bytesDone` with each drawn row's values, so after
     * a list paint they hold the last visible row's counts.
     */
    public long bytesTotal;
    public long bytesDone;
    private String infoLine; // first status info line
    private String detailLine; // second status info line
    private String header; // shortened label of the current selection

    private String note; // optional status note line
    private String log; // plain text log display
    private ProgressTask updateTask; // status refresh task
    private int animationStep; // spinner animation step
    private final Vector hitRects; // download rows: {index, x, y, w, h}
    private String requestUrl;
    private String requestFile;
    /**
     * Volatile because the thread looping in `startRequest` reads it while the worker thread
     * clears it.
     */
    private volatile boolean running;
    /**
     * Single buffer reused by every `joinParts` call.
     */
    private StringBuffer textBuffer;

    public DownloadView(PageSession canvas) {
        this.canvas = canvas;
        this.selectedIndex = 0;
        this.hitRects = new Vector();
    }

    // Start continuous status refresh timer.
    public final void startProgressTimer() {
        // Guard so at most one refresh task is scheduled per view.
        if (updateTask != null)
            return;
        bytesDone = 0;
        bytesTotal = 0;
        updateTask = new ProgressTask(38);
        updateTask.lastTick = System.currentTimeMillis();
        // The task shows progress only in list mode.
        updateTask.showProgress = ! detailed;
        // First run is immediate, then every 300 ms at a fixed rate.
        Browser.instance.timer.scheduleAtFixedRate(updateTask, 0L, 300L);
    }

    // Stop continuous status refresh timer.
    public final void stopProgressTimer() {
        if (updateTask != null) {
            bytesDone = 0;
            bytesTotal = 0;
            // Counters are reset and `lastTick` is set to -1 before the task is cancelled and
            // dropped, so a later start schedules a fresh task.
            updateTask.lastTick = -1L;
            AppConfig.cancelTask(updateTask);
            updateTask = null;
        }
    }

    /**
     * Turns raw byte counts into status strings and passes them to `setInfo`; sizes are shown in
     * KB via `>> 10`. With an unknown total, only the size is shown, or "?" when `totalBytes` is 0
     * or less. Example: 5000 bytes gives 4 KB.
     */
    public final void updateProgress(boolean unknownTotal, long startedAt, long totalBytes, long doneBytes, boolean redraw, String note) {
        long totalKb;
        if (unknownTotal) {
            if (totalBytes > 0) {
                totalKb = totalBytes >> 10;
                setInfo(false, "", joinParts(-1, AppConfig.getText(365), (int) totalKb, AppConfig.getText(367), -1, null), "", "", (int) totalKb, 0, redraw, note);
            } else
                setInfo(false, "", joinParts(-1, AppConfig.getText(365), -1, "?", -1, null), "", "", 0, 0, redraw, note);
            return;
        }
        totalKb = totalBytes >> 10;
        long doneKb = doneBytes >> 10;
        // Once `endTime` is set, elapsed time stops growing, so speed and ETA freeze for an ended
        // transfer.
        long elapseMs = (endTime != 0 ? endTime : System.currentTimeMillis()) - startedAt;
        // Bytes per second from done bytes and elapsed ms. Example: 204800 bytes in 4000 ms gives
        // 51200. A zero elapsed time yields 0 to avoid dividing by zero.
        int bytesPerSecond = elapseMs == 0 ? 0 : (int) ((doneBytes * 1000) / elapseMs);
        if (totalKb > 0) {
            // Remaining KB converted back to bytes and divided by speed. Example: 400 KB total
            // with 200 KB done at 51200 B/s gives 204800 / 51200 = 4 seconds. When speed is 0, the
            // remaining byte count itself is used.
            long remainingSeconds = bytesPerSecond != 0 ? ((totalKb - doneKb) << 10) / bytesPerSecond : ((totalKb - doneKb) << 10) * 1;
            long etaSeconds = AppConfig.toSeconds((remainingSeconds * 1000));
            // Percent is `doneKb * 100 / totalKb`; in the example above this is 50, shown as
            // "50%". The total and done KB also drive the bar.
            setInfo(false, AppConfig.concat(String.valueOf((doneKb * 100) / totalKb), "%"), joinParts((int) doneKb, AppConfig.getText(367), -1, "/", (int) totalKb, AppConfig.getText(367)), joinParts(-1, AppConfig.getText(370), -1, AppConfig.formatTime(etaSeconds * 1000), -1, null), joinParts(-1, AppConfig.getText(371), bytesPerSecond, AppConfig.getText(372), -1, null), (int) totalKb, (int) doneKb, redraw, note);
        } else
            setInfo(false, "", joinParts((int) doneKb, AppConfig.getText(367), -1, null, -1, null), joinParts(-1, AppConfig.getText(371), bytesPerSecond, AppConfig.getText(372), -1, null), "", (int) doneKb, (int) doneKb >> 1, redraw, note);
    }

    /**
     * `showPage` opens the page through `announce`, and `redraw` repaints, but each only happens
     * when this view's session is the browser's current canvas.
     */
    public final void setInfo(boolean showPage, String subtitle, String title, String infoLine, String detailLine, int total, int done, boolean redraw, String note) {
        if (showPage && Browser.instance.canvas == canvas)
            announce();
        // Header is recomputed on every call from the current selection's label, shortened to fit
        // the screen width minus 6.
        header = AppConfig.fit(0, TextUtil.shortenPath(AppConfig.selection.label), View.width - 6, true);
        this.title = title;
        this.subtitle = subtitle;
        // A non-empty subtitle is appended to the title, giving for example "title (50%)".
        if (AppConfig.hasText(this.subtitle))
            this.title = AppConfig.concat4(this.title, " (", this.subtitle, ")");
        this.infoLine = infoLine;
        this.detailLine = detailLine;
        // A total of zero or less falls back to the done value, so the stored total is never below
        // the done count when `done` is non-negative.
        this.bytesTotal = (total > 0 ? (long) total : done);
        this.bytesDone = done;
        this.note = note;
        if (redraw && Browser.instance.canvas == canvas)
            Browser.instance.repaint();
    }

    // Clear the log text and repaint.
    public final void clearLog() {
        log = "";
        Browser.instance.repaint();
    }

    // Append diagnostic text to status view.
    public final void appendLog(String header, String text) {
        if (AppConfig.logEnabled) {
            // Each entry becomes header, text and a newline; nothing is appended while logging is
            // disabled.
            log = AppConfig.concat4(log, header, text, "\n");
            Browser.instance.repaint();
        }
    }

    // Return current status log text.
    public final String getLog() {
        return log;
    }

    // Return current status title.
    public final String getTitle() {
        return title;
    }

    // Update status title and optionally repaint.
    public final void setTitle(String title, boolean repaint) {
        this.title = title;
        if (repaint) {
            Browser.instance.repaint();
            // `serviceRepaints` makes the repaint finish before this method returns.
            Browser.instance.serviceRepaints();
        }
    }

    // Open the download status page for the current session.
    public final synchronized void announce() {
        // Binds to the browser's current session when none was given at construction.
        if (canvas == null)
            canvas = Browser.instance.canvas;
        canvas.mode = 2;
        // Navigates only when there is no view yet, the status page is not shown, or the list is
        // not shown in list mode. An already open page is therefore not reloaded.
        if ((canvas.view == null) || (! canvas.view.statusShown) || ((! detailed) && (! canvas.view.listShown)))
            canvas.navigate(AppConfig.getText(detailed ? PageSession.DETAIL : PageSession.DOWNLOADS), null, null);
        scrollToSelected();
    }

    // Scroll status body so selected download row stays visible.
    public final void scrollToSelected() {
        if ((detailed) || (canvas.view == null))
            return;
        clampSelection();
        // Refresh comes before measuring because content height may change; the view is checked
        // again afterwards.
        canvas.refresh(true);
        if ((selectedIndex == -1) || (canvas.view == null))
            return;
        // No scroll when all content fits, or when the selected row's bottom already lies within
        // the first screen.
        if ((canvas.view.contentHeight <= canvas.maxHeight) || (((selectedIndex + 1) * getRowHeight()) <= canvas.maxHeight))
            return;
        // Puts the row above the selection, plus half a row, at the top, clamped to the last
        // scroll position. Example: row height 31 and selection 5 give `4*31+15 = 139`.
        canvas.view.scrollTo(0, AppConfig.min(((selectedIndex - 1) * getRowHeight()) + (getRowHeight() >> 1), canvas.view.contentHeight - canvas.maxHeight));
    }

    // Return spaced row height for status download rows.
    public static int getRowHeight() {
        // One and a half font heights plus 10. This equals the per-item advance in `paint`:
        // `fontHeight + 3`, plus half of `squareSize` (the font height made odd), plus 7. Example:
        // font 14 gives 31 both ways.
        return AppConfig.fontHeight(0) + (AppConfig.fontHeight(0) >> 1) + 10;
    }

    public final void paint(Graphics g) {
        // Paints only while this view's session is the browser's current canvas.
        if ((Browser.instance.canvas == null) || (canvas == null) || (Browser.instance.canvas != canvas))
            return;
        int fontHeight;
        int squareSize;
        // `squareSize` is the font height forced odd, e.g. 14 becomes 15. It sizes the progress
        // pie and row spacing.
        if (((squareSize = fontHeight = AppConfig.fontHeight(0)) % 2) == 0)
            squareSize++;
        int rowHeight = fontHeight + 3;
        int pageRight = canvas.right;
        int columnRig = pageRight - AppConfig.rightMargin;
        int columnLef = canvas.left;
        int columnTop = canvas.top;
        int columnWid = columnRig - columnLef;
        // Bottom of the usable area, above the soft-key bar unless that bar is hidden.
        int columnBot = View.height - (AppConfig.softKeysHidden ? 0 : View.softKeyHeight + 1);
        int columnHgt = canvas.height;
        // Height of the bottom detail panel, five text rows plus 1; `columnLmt` is that panel's
        // top. Example: row height 17 gives 86.
        int horizontalGap = (rowHeight << 2) + rowHeight + 1;
        int columnLmt = columnBot - horizontalGap;
        AppConfig.drawBox(g, columnLef, columnTop, columnWid, columnHgt, AppConfig.themed ? AppConfig.palette[76] : 16777215, false);
        int textTop = columnTop + 4;
        textTop += 4;
        if (! detailed) {
            // Hit rectangles are rebuilt on every list paint, so they only ever describe the rows
            // last drawn.
            hitRects.removeAllElements();
            if (RequestQueue.requests == null)
                return;
            clampSelection();
            // Row positions are shifted by the view's scroll offset.
            int rowY = textTop - canvas.view.scrollY;
            firstIndex = -1;
            lastIndex = -1;
            for (int i = 0; i < RequestQueue.requests.size(); i++) {
                DownloadItem req;
                // Null entries are skipped without taking any vertical space.
                if ((req = (DownloadItem) RequestQueue.requests.elementAt(i)) == null)
                    continue;
                if (rowY >= columnLmt)
                    break;
                // Rows scrolled above the column top still advance `rowY` but are neither drawn
                // nor recorded. `firstIndex` and `lastIndex` therefore cover only visible rows.
                if (rowY > columnTop) {
                    if (firstIndex == -1)
                        firstIndex = i;
                    lastIndex = i;
                    if (selectedIndex == i) {
                        // Selection highlight uses the palette colour at alpha 41 for the fill and
                        // alpha 255 for the edge.
                        int selectionColour = AppConfig.palette[64] & 16777215;
                        canvas.view.drawRow(g, columnLef + 4, rowY, columnWid - 8, squareSize - 1, (41 << 24) | selectionColour, (41 << 24) | selectionColour, (255 << 24) | selectionColour, false);
                    }
                    // Stores index, x, y relative to `columnTop`, width and height. The height
                    // spans the title line and the bar line, so `hitTest` coordinates must use the
                    // same origin.
                    hitRects.addElement(new short[] {
                        (short) i,
                        (short)(columnLef + 1),
                        (short)(rowY - 1 - columnTop),
                        (short)(columnWid - 3),
                        (short)(rowHeight + (squareSize >> 1) + 1)
                            });
                    int availableTitleWidth = columnWid - 3;
                    if ((req.isIndeterminate()) && (req.getPercent() > 0)) {
                        // The pie sweeps clockwise, since the angle is negative, in proportion to
                        // percent over `progressScale`. Its colour shifts from green toward red as
                        // the scaled angle grows.
                        int indeterminateAngle = -360 * req.getPercent() / AppConfig.progressScale;
                        int redAmount = 0xff & AppConfig.angleScale(indeterminateAngle) * 255 / 360;
                        int progressColour = (redAmount << 16) | ((255 - redAmount) << 8);
                        g.setColor(progressColour);
                        g.fillArc(columnRig - squareSize, rowY, squareSize, squareSize, 90, indeterminateAngle);
                        g.setColor(14211288);
                        g.drawArc(columnRig - squareSize, rowY, squareSize - 1, squareSize - 1, 90, 360);
                        // Title width shrinks by the pie plus a 7-pixel gap.
                        availableTitleWidth -= squareSize + 7;
                    }
                    int iconX = columnRig - 2;
                    if (req.hasIcon()) {
                        // Anchor 24 is TOP|RIGHT, so the icon's right edge sits at `iconX`.
                        g.drawImage(Icons.images[33], iconX, rowY, 24);
                        availableTitleWidth -= Icons.images[33].getWidth() + 2;
                    }
                    setItemColor(g, req, selectedIndex == i);
                    // Anchor 20 is TOP|LEFT.
                    AppConfig.drawString(g, 0, AppConfig.fit(0, req.getTitleText(), availableTitleWidth, false), columnLef + 3, rowY, 20);
                }
                // Moves to the bar line; the loop stops if that line would come within 6 pixels of
                // the detail panel.
                if ((rowY += rowHeight) >= columnLmt - 6)
                    break;

                if (rowY > columnTop) {
                    bytesTotal = req.getBytesTotal();
                    bytesDone = req.getBytesDone();
                    boolean indeterminateShown = false;
                    // Without a known total, a queued item gets total = done (a full bar, or empty
                    // when both are 0). An indeterminate item gets a 0–99 `animationStep` that
                    // advances by 5 on each paint. Others get twice the done count, or a fixed
                    // 50/100 when nothing is done.
                    if (bytesTotal <= 0) {
                        if (req.isQueued()) {
                            bytesTotal = bytesDone;
                        } else {
                            if (req.isIndeterminate()) {
                                bytesTotal = 100;
                                animationStep = (animationStep + 5) % 100;
                            } else {
                                bytesTotal = bytesDone << 1;
                                if (bytesTotal <= 0) {
                                    animationStep = 50;
                                    bytesDone = 50;
                                    bytesTotal = 100;
                                }
                            }
                            indeterminateShown = true;
                        }
                    }
                    int progressMarkerY = rowY;
                    // A running item gets two stacked green arrows, because the first call returns
                    // the y where the second starts. Stopped items get red, others grey, each
                    // followed by a darker diagonal stroke.
                    if (req.state == DownloadItem.RUNNING) {
                        g.setColor(65280);
                        progressMarkerY = drawDownArrow(g, columnLef + 2, progressMarkerY);
                    } else if (req.state == DownloadItem.STOPPED)
                        g.setColor(16711680);
                    else
                        g.setColor(14540253);
                    drawDownArrow(g, columnLef + 2, progressMarkerY);
                    if (req.state == DownloadItem.RUNNING) {
                        g.setColor(45568);
                        g.drawLine(columnLef + 2, rowY + 3, columnLef + 5, rowY + 6);
                    } else if (req.state == DownloadItem.STOPPED)
                        g.setColor(11665408);
                    else
                        g.setColor(10197915);
                    g.drawLine(columnLef + 2, rowY, columnLef + 5, rowY + 3);
                    // When a placeholder total was chosen, `animationStep` is the bar value
                    // instead of the done bytes.
                    drawProgressBar(g, columnLef + 12, rowY + 1, columnRig - (columnLef + 12) - 2, bytesTotal, indeterminateShown ? animationStep : bytesDone, (bytesDone <= 0) && indeterminateShown, indeterminateShown && req.isIndeterminate());
                }
                // Advances past the bar line; together with the `rowHeight` step this equals
                // `getRowHeight()`.
                rowY += (squareSize >> 1) + 7;
            }

            int detailTop = columnLmt;
            int detailLeft = columnLef;
            int detailRight = pageRight;
            int detailHeight = horizontalGap;
            AppConfig.drawPanel(g, AppConfig.themed ? AppConfig.palette[76] : 16317688, detailLeft, detailTop, detailRight - 1, detailHeight);
            if (AppConfig.debugLevel == 2)
                View.drawDebug(g, 1);
            DownloadItem selectedItem;
            // The detail panel text is drawn only when the selection indexes a non-null request.
            if ((! RequestQueue.requests.isEmpty()) && (selectedIndex >= 0) && (selectedIndex < RequestQueue.requests.size()) && ((selectedItem = (DownloadItem) RequestQueue.requests.elementAt(selectedIndex)) != null)) {
                setItemColor(g, selectedItem, false);
                int itemTextMarginX = detailLeft + 3;
                int textY = detailTop + 2;
                drawText(g, selectedItem.getSizeLabel(), itemTextMarginX, textY, detailRight - itemTextMarginX);
                textY += rowHeight;
                if (selectedItem.isIndeterminate()) {
                    drawText(g, AppConfig.concat3(AppConfig.getText(371), AppConfig.displayName(selectedItem.getFileName()), AppConfig.getText(925)), itemTextMarginX, textY, detailRight - itemTextMarginX);
                    textY += rowHeight;
                }
                drawText(g, selectedItem.getNameLabel(), itemTextMarginX, textY, detailRight - itemTextMarginX);
                textY += rowHeight;
                if (selectedItem.isDone()) {
                    drawText(g, AppConfig.getText(684), itemTextMarginX, textY, detailRight - itemTextMarginX);
                } else {
                    // Queued items show a fixed text instead of their detail label.
                    drawText(g, selectedItem.isQueued() ? AppConfig.getText(0) : selectedItem.getDetailLabel(), itemTextMarginX, textY, detailRight - itemTextMarginX);
                    textY += rowHeight;
                    if (selectedItem.isFailed())
                        drawText(g, AppConfig.getText(37), itemTextMarginX, textY, detailRight - itemTextMarginX);
                    else if (selectedItem.isStopped()) {
                        // Stopped items with a non-zero error code outside 21..27 show one
                        // message; code 0 or 21..27 shows the other.
                        if ((selectedItem.getErrorCode() != 0) && ((selectedItem.getErrorCode() < 21) || (selectedItem.getErrorCode() >= 28)))
                            drawText(g, AppConfig.getText(38), itemTextMarginX, textY, detailRight - itemTextMarginX);
                        else
                            drawText(g, AppConfig.getText(344), itemTextMarginX, textY, detailRight - itemTextMarginX);
                    }
                }
                // The session status overlay is drawn only while `pendingSince` is not -1.
                if (Browser.instance.pendingSince != -1L)
                    canvas.drawStatus(g);
                return;
            }

            return;
        }

        // Detail info starts below the header row, the title row and the bar line.
        int infoTop = columnTop + (rowHeight << 1) + 5 + (squareSize >> 1) + 7;
        // `horizontalBottom` ends four info rows below `infoTop`. `verticalBottom` is the height
        // left for the log panel.
        int horizontalBottom = infoTop + (rowHeight << 2) + 7;
        int verticalBottom = columnBot - horizontalBottom;
        int textLimitX = columnWid - 3;
        g.setColor(AppConfig.themed ? AppConfig.palette[77] : 0);
        if (header != null)
            AppConfig.drawString(g, 0, AppConfig.fit(0, header, textLimitX, false), columnLef + 3, textTop, 20);
        int textY = textTop + rowHeight;
        if (title != null)
            AppConfig.drawString(g, 0, AppConfig.fit(0, title, textLimitX, false), columnLef + 3, textY, 20);
        int markerTop = textY + rowHeight;
        int markerY = markerTop;
        // States 1 and 2 draw green down arrows, with 2 adding a second one. States 3 and 4 draw
        // red up arrows, with 4 adding a second one.
        int state = AppConfig.selection.getState();
        if ((state == 1) || (state == 2)) {
            g.setColor(65280);
            markerY = drawDownArrow(g, columnLef + 2, markerY);
            g.setColor(45568);
            g.drawLine(columnLef + 2, markerTop, columnLef + 5, markerTop + 3);
        }
        if (state == 2) {
            g.setColor(65280);
            drawDownArrow(g, columnLef + 2, markerY);
            g.setColor(45568);
            g.drawLine(columnLef + 2, markerY, columnLef + 5, markerY + 3);
        }
        if ((state == 3) || (state == 4)) {
            g.setColor(16711680);
            markerY = drawUpArrow(g, columnLef + 5, markerY);
            g.setColor(11665408);
            g.drawLine(columnLef + 5, markerTop, columnLef + 2, markerTop + 3);
        }
        if (state == 4) {
            g.setColor(16711680);
            drawUpArrow(g, columnLef + 5, markerY);
            g.setColor(11665408);
            g.drawLine(columnLef + 4, markerY + 1, columnLef + 2, markerY + 3);
        }
        // Counts are cast to int here, unlike the long values used in list mode.
        drawProgressBar(g, columnLef + 12, markerTop + 1, columnRig - (columnLef + 12) - 2, (int) bytesTotal, (int) bytesDone, false, true);
        g.setColor(AppConfig.themed ? AppConfig.palette[77] : 0);
        int progressStartY = infoTop;
        if (startTime != 0) {
            drawText(g, AppConfig.concat(AppConfig.getText(373), AppConfig.formatTime((endTime != 0 ? endTime : System.currentTimeMillis()) - startTime)), columnLef, progressStartY, columnRig - columnLef);
            progressStartY += rowHeight;
        }
        if ((infoLine != null) && (infoLine.length() != 0)) {
            drawText(g, infoLine, columnLef, progressStartY, columnRig - columnLef);
            progressStartY += rowHeight;
        }
        if (detailLine != null) {
            drawText(g, detailLine, columnLef, progressStartY, columnRig - columnLef);
            progressStartY += rowHeight;
        }
        if ((note != null) && (note.length() > 0)) {
            progressStartY += 7;
            drawText(g, joinParts(-1, AppConfig.getText(594), -1, note, -1, null), columnLef, progressStartY, columnRig - columnLef);
        }
        // The log reuses the session's text layout by pointing its bounds at the panel. The saved
        // geometry and scroll fields are restored afterwards so the page itself is unaffected.
        if (AppConfig.hasText(log)) {
            AppConfig.drawPanel(g, AppConfig.themed ? AppConfig.palette[76] : 16317688, columnLef, horizontalBottom, columnRig - 1, verticalBottom);
            int savedLeft = canvas.left;
            int savedTop = canvas.top;
            int savedRight = canvas.right;
            int savedMaxHeight = canvas.maxHeight;
            int savedScrollY = canvas.view.scrollY;
            int savedContentHeight = canvas.view.contentHeight;
            canvas.left = columnLef + 2;
            canvas.top = horizontalBottom + 2;
            canvas.right = columnRig - 2;
            canvas.maxHeight = (columnBot - horizontalBottom) - 4;
            canvas.view.scrollY = 0;
            canvas.textChars = log.toCharArray();
            canvas.layoutText();
            canvas.layoutLines();
            // When the log overflows the panel, it is scrolled so the last lines are visible.
            if (canvas.totalLines >= canvas.visibleLines) {
                canvas.scrollLine = canvas.totalLines - canvas.visibleLines;
                // With `trimPrefix`, text above the first visible line is cut from `log` and
                // relaid out, so the stored log stops growing past one panel.
                if ((AppConfig.trimPrefix) && (canvas.scrollLine > 1)) {
                    log = log.substring(canvas.lineStarts[canvas.scrollLine]);
                    canvas.textChars = log.toCharArray();
                    canvas.layoutText();
                    canvas.layoutLines();
                    canvas.scrollLine = 0;
                }
            }
            canvas.paintText(g, canvas.scrollLine);
            canvas.left = savedLeft;
            canvas.top = savedTop;
            canvas.right = savedRight;
            canvas.maxHeight = savedMaxHeight;
            canvas.view.scrollY = savedScrollY;
            // Content height is restored because the log layout can change it.
            canvas.view.contentHeight = savedContentHeight;
        }
        if (AppConfig.debugLevel == 2)
            View.drawDebug(g, 1);
    }

    // Set status row text colour.
    private static void setItemColor(Graphics g, DownloadItem item, boolean selectedRow) {
        int fontColor;
        // Failed and stopped items share the same palette colour.
        if (item.isQueued())
            fontColor = (AppConfig.palette[56] & 16777215);

        else if (item.isDone())
            fontColor = (AppConfig.palette[58] & 16777215);

        else if (item.isFailed())
            fontColor = (AppConfig.palette[57] & 16777215);

        else if (item.isStopped())
            fontColor = (AppConfig.palette[57] & 16777215);

        else
            fontColor = (AppConfig.palette[59] & 16777215);

        // The selected row's text is drawn black over its highlight.
        g.setColor(selectedRow ? 0 : fontColor);
    }

    /**
     * Draws lines of width 6, 4, 2 and 0, each one pixel right and down, forming a 4-row downward
     * triangle. Returns the y of its last row, so a second arrow drawn there overlaps by one row.
     */
    private static int drawDownArrow(Graphics g, int x, int y) {
        for (int arrowWidth = 6; arrowWidth >= 0; arrowWidth -= 2) {
            g.drawLine(x, y, x + arrowWidth, y);
            x++;
            y++;
        }
        return y - 1;
    }

    /**
     * Mirror of `drawDownArrow`: widths grow 0 to 6 while x moves left, so the tip is on top. It
     * also returns the last row's y.
     */
    private static int drawUpArrow(Graphics g, int x, int y) {
        for (int arrowWidth = 0; arrowWidth <= 6; arrowWidth += 2) {
            g.drawLine(x, y, x + arrowWidth, y);
            x--;
            y++;
        }
        return y - 1;
    }

    // Keep selected download row inside current request list.
    private void clampSelection() {
        if ((RequestQueue.requests == null) || (RequestQueue.requests.isEmpty())) {
            selectedIndex = -1;
            return;
        }

        // Clamps into `0..size-1`. Example: 7 with five requests gives 4, and -1 gives 0.
        selectedIndex = (AppConfig.max(AppConfig.min(selectedIndex, RequestQueue.requests.size() - 1), 0));
    }

    // Return whether selected row is on current status page.
    public final boolean isSelectionVisible() {
        // Relies on `firstIndex` and `lastIndex` from the last list paint; before any paint both
        // are 0.
        if ((selectedIndex == -1) || (selectedIndex < firstIndex) || (selectedIndex > lastIndex))
            return false;
        else
            return true;
    }

    // Return download index hit by point.
    public final int hitTest(int x, int y) {
        short hit = -1;
        for (int i = 0; i < hitRects.size(); i++) {
            short[] r = (short[]) hitRects.elementAt(i);
            // Bounds are inclusive on all sides and the first matching rectangle wins; y must be
            // relative to the page's top.
            if ((x >= r[1]) && (x <= r[1] + r[3]) && (y >= r[2]) && (y <= r[2] + r[4])) {
                hit = r[0];
                break;
            }
        }

        // A miss also clears the selection to -1.
        selectedIndex = hit;
        return hit;
    }

    // Draw one ellipsized status line.
    private static void drawText(Graphics g, String text, int x, int y, int maxWidth) {
        AppConfig.drawString(g, 0, AppConfig.fit(0, text, maxWidth, false), x, y, 20);
    }

    // Join status fragments using a reusable text buffer; -1 numbers and null strings are skipped.
    public final String joinParts(int num0, String s, int num1, String t, int num2, String u) {
        // Example: `joinParts(200, "KB", -1, "/", 400, "KB")` gives "200KB/400KB". A real value of
        // -1 can never be printed as a number.
        if (textBuffer == null)
            textBuffer = new StringBuffer();
        else
            textBuffer.setLength(0);

        if (num0 != -1)
            textBuffer.append(num0);

        if (s != null)
            textBuffer.append(s);

        if (num1 != -1)
            textBuffer.append(num1);

        if (t != null)
            textBuffer.append(t);

        if (num2 != -1)
            textBuffer.append(num2);

        if (u != null)
            textBuffer.append(u);

        return textBuffer.toString();
    }

    // Run a fetch on a worker thread and wait while it is running.
    public final void startRequest(String url, String target) {
        requestUrl = url;
        requestFile = target;
        // `running` is set before the thread starts, so the wait loop cannot exit before the
        // worker has run.
        running = true;
        AppConfig.startThread(this);

        // Polls in 10-unit waits on the shared lock until `run` clears `running` and wakes it,
        // blocking the caller meanwhile.
        do
            AppConfig.waitOn(lock, 10);

        while (running);

    }

    public final void run() {
        running = true;
        FileUtil.store(requestUrl, requestFile);
        running = false;
        AppConfig.wake(lock);
    }

    // Draw one gradient status progress bar.
    private static void drawProgressBar(Graphics g, int x, int y, int width, long maximum, long value, boolean indeterminate, boolean disabled) {
        // A value above the maximum is clamped, and the bar switches to the inverted colours used
        // for indeterminate progress.
        if (value > maximum) {
            value = maximum;
            indeterminate = true;
        }
        // Filled width is `width * value / maximum`. Example: width 100, 30 of 120 gives 25. A
        // zero maximum gives 0.
        int endX = (int)(maximum == 0 ? 0 : (width * value) / maximum);
        drawBarFill(g, x, y, width, endX, indeterminate, false);
        if (disabled)
            drawBarFill(g, x, y, width, endX - 10, indeterminate, disabled);

        g.setColor(AppConfig.palette[16]);
        // Height 5 outlines the 6 pixel rows filled by `drawBarFill`.
        g.drawRect(x, y, width, 5);
    }

    // Draw gradient progress bar fill portions.
    private static void drawBarFill(Graphics g, int x0, int sy, int w, int dx, boolean indeterminate, boolean disabled) {
        // Filled part is `dx + 1` wide in palette 16/17, bitwise inverted when indeterminate.
        if ((!disabled) && (dx >= 0)) {
            View.fillGradient(g, x0, sy, dx + 1, 6, indeterminate ? ~AppConfig.palette[16] : AppConfig.palette[16], indeterminate ? ~AppConfig.palette[17] : AppConfig.palette[17]);
        }
        int dw;
        // `&&` binds before `||`. The block runs for a normal bar with space left, or for a
        // disabled overlay with positive width; the disabled case only paints the overlay and
        // returns.
        if ((dw = w - dx) > 0 && !disabled || disabled && dx > 0) {
            if (disabled) {
                View.fillGradient(g, x0, sy, dx, 6, AppConfig.palette[18], AppConfig.palette[19]);
                return;
            }
            View.fillGradient(g, x0 + dx, sy, dw, 6, AppConfig.palette[18], AppConfig.palette[19]);
            int hx = w + x0;
            // Bevel lines at the fill edge are added only as far as the remaining width allows:
            // one, two or three columns.
            if (dw > 0) {
                g.setColor(AppConfig.palette[20]);
                g.drawLine(x0 + dx, sy, x0 + dx, sy + 5 - 1);
            }
            if (dw >= 2) {
                g.setColor(AppConfig.palette[21]);
                g.drawLine(x0 + dx + 1, sy, x0 + dx + 1, sy + 5 - 1);
                g.drawLine(x0 + dx + 1, sy, hx, sy);
            }
            if (dw >= 3) {
                g.setColor(AppConfig.palette[22]);
                g.drawLine(x0 + dx + 2, sy + 1, x0 + dx + 2, sy + 5 - 1);
                g.drawLine(x0 + dx + 2, sy + 1, hx, sy + 1);
            }
        }
    }
}
