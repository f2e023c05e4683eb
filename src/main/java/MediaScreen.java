/*
 * Provides one Canvas whose constructor picks its role: an image viewer, a key and pointer test
 * screen, a color picker painted into a page item, or a media player used both for in-app playback
 * and for alarm sounds. Player instances start a background thread whose run creates, realizes and
 * starts a Player, then polls its state until it stops, while drawPanel paints the controls and
 * the key and pointer handlers change volume, pause and track. Static fields such as volume,
 * playlist, stopRequested and closing are shared by every instance and decide whether the playlist
 * advances. In viewer mode, loadImage starts the same run for a sizing pass and waits on a shared
 * monitor for it before reading the file.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final public class MediaScreen extends Canvas
    implements Runnable, CommandListener, PlayerListener {
    // set while the alarm instance creates its player
    private static volatile boolean creatingPlayer;
    /**
     * Lock for the wait and notify that pair loadImage with the viewer-mode branch of run;
     * loadImage waits on it in 50 ms slices and run notifies it after the sizing pass.
     */
    private static final Object monitor = new Object();

    /**
     * Image shown in viewer mode; it is drawn centred on offsetX and offsetY, so those coordinates
     * are the image centre, not its corner.
     */
    private Image image;

    private int imageWidth;
    /**
     * Half sizes are cached because the scroll clamps compare the image centre against the view
     * edges with them on every step.
     */
    private int halfImageWidth;
    private int imageHeight;
    private int halfImageHeight;

    /**
     * True when full screen must be switched on from paint instead of the constructor; paint
     * clears it after the first frame and lays the view out again for the new size.
     */
    private boolean fullScreenPending;
    private boolean layoutDone;

    private boolean videoMode;
    private boolean colorPickerMode;

    /**
     * Set by run during the viewer sizing pass; loadImage keeps polling while it is true.
     */
    private boolean imageBusy;
    private boolean viewerMode;
    private boolean useScreenSize;

    /**
     * For the player, true while its run owns the screen; paint sends the user back to the browser
     * once it turns false, and in video mode it lets paint fill the background only once.
     */
    public boolean active;
    private boolean keyTestMode;
    /**
     * Passed to the panel frame on the next drawPanel call and cleared there, so only the first
     * panel after run sets it receives true.
     */
    public boolean drawBackground;
    public boolean finished;

    /*
     * inapp player
     */
    private Object[] volumeBars;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Wall-clock time of the start, shifted forward on resume so that now minus startTime is the
     * played time without the pause.
     */
    private long startTime;
    private long pauseTime;
    /**
     * Media time saved at pause; -1 means no saved position, and togglePause only resumes when it
     * is zero or more.
     */
    private long pausedMediaTime;
    private boolean paused;
    private long pausedElapsed;
    private String fileName;
    private String url;
    /**
     * Volume from 0 to 100 in steps of 20, static so the next track starts at the level the user
     * left; playerUpdate copies in changes made by the player.
     */
    private static int volume = 20;

    /**
     * When set, run does not start another player and the auto-advance at the end of run is
     * skipped; a failing track sets it so the playlist ends.
     */
    public static boolean stopRequested;
    /**
     * Set when the panel is hidden with the left soft key; new player screens then start inactive
     * and player key presses are ignored.
     */
    public static boolean closing;

    /**
     * Track names of the current playlist; null means no playlist, which also disables the counter
     * in drawPanel and auto-advance.
     */
    public static String[] playlist;
    public static String lastError;
    public static String statusMessage;

    public static int
        trackIndex,
        playbackIndex;

    /**
     * Command indices handed to drawSoftKeys so the panel labels its left, right and centre keys.
     */
    private int
        softLeftKey,
        softRightKey,
        softCenterKey;

    private int
    // image view position and scrolling
        offsetX,
        offsetY,
        stepX,
        stepY,
        viewWidth,
        viewHeight;

    /**
     * dragStart is the last point a drag scrolled from, moved on every drag event so scrolling
     * follows the delta; press and last points are shown in key test mode.
     */
    private int
        dragStartX,
        dragStartY,
        pressX,
        pressY,
        lastX,
        lastY;

    private boolean pointerHeld;

    //color
    public int lineHeight;
    private int charWidth;
    private int color;

    /**
     * Hit rectangles of the three channel sliders as x, y, width and height, rebuilt each time
     * drawChannelSlider runs and used by pointerPressed.
     */
    private Object[] channelBounds;
    /**
     * Red, green and blue values multiplied by 100, so 255 is stored as 25500; the extra digits
     * keep precision through the slider's integer math.
     */
    private int[] channelValues;
    public String[] lines;

    /**
     * Color the picker opened with, drawn beside the current color so the two can be compared.
     */
    private int initialColor;
    /**
     * Index of the slider grabbed by the current press, or -1 between presses; while set, a press
     * on another slider is ignored so a drag stays on one channel.
     */
    private int dragChannel = -1;
    /**
     * Index 0 to 5 of the hex digit that the arrow keys change, counted from the left of RRGGBB.
     */
    private int selectedChannel;
    public boolean loop;

    /**
     * Taps since the double-tap timer started; the second tap triggers the double-tap action and
     * resets it to 0.
     */
    public byte tapCount;
    /**
     * Reused buffer for the "n/total" track counter so drawPanel does not allocate a new one on
     * every frame.
     */
    private StringBuffer counterBuffer;

    // key test mode
    private Font font;
    private boolean showRawKey = true;
    private String eventName = "";
    private String keyLabel = "";
    private int keyCode = 0;
    private int gameAction = 0;
    /**
     * Page item the color picker draws into; its link query receives the chosen color.
     */
    private PageSession item;

    /**
     * Builds the key test screen; paint lists the last key code, label, game action and event, and
     * pointer handlers record press and last positions.
     */
    public MediaScreen(byte mode) { 
        videoMode = false;
        useScreenSize = false;
        colorPickerMode = false;
        viewerMode = false;
        keyTestMode = true;
        // small proportional plain font
        font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    /**
     * Builds the image viewer and hides the browser menu before the image is loaded; full screen
     * waits for the first paint when the configuration defers it or the platform value is 2.
     */
    public MediaScreen() {
        AppConfig.cleanup(); // clean and prepare
        viewerMode = true;
        colorPickerMode = false;
        videoMode = false;
        useScreenSize = false;
        keyTestMode = false;
        Browser.instance.setMenuState( false, Browser.instance.menuShown );
        fullScreenPending = AppConfig.deferFullScreen || 2 == AppConfig.platform;
        if ( !fullScreenPending ) {
            setFullScreenMode( true );
        }
    }

    /**
     * Builds the color picker for a page item; startColor is both the reference color and the
     * starting value, and txt is wrapped to the item width minus 6 pixels.
     */
    public MediaScreen(int startColor, String txt, PageSession session, int width) {
        initialColor = startColor;
        color = startColor;
        item = session;
        colorPickerMode = true;
        viewerMode = false;
        videoMode = false;
        useScreenSize = false;
        keyTestMode = false;
        channelBounds = new Object[3];
        channelValues = new int[3];
        updateColorValues();
        lineHeight = AppConfig.fontHeight(0);
        int mw = 0;
        // The widest of the sixteen hex digits sets the cell width for the hex label, so every
        // digit gets the same slot plus 2 pixels of gap.
        for (int i = 0; i < 16; i++) {
            mw = AppConfig.max(PageSession.charWidth("0123456789ABCDEF".charAt(i)), mw);
        }
        charWidth = mw + 2;
        lines = AppConfig.wrap(txt, width - 6);
    }

    /**
     * Builds a player screen for a locator and at once starts run on a new thread; play true means
     * in-app playback with panel and auto-advance, false means a one-shot alarm sound.
     */
    public MediaScreen(String locator, boolean play) {
        this.finished = false;
        // A locator shorter than 4 characters builds a screen in no mode and starts no thread.
        if (locator == null || locator.length() < 4) {
            return;
        }

        url = locator;
        // The part after the last '/' is shown as the title and decides video mode; with no '/'
        // the whole locator is used, since lastIndexOf returns -1.
        fileName = locator.substring(locator.lastIndexOf('/') + 1);
        useScreenSize = true;
        videoMode = FileUtil.isVideo(fileName);

        // no color in players mode
        viewerMode = colorPickerMode = false;
        // no key info in players mode
        keyTestMode = false;

        player = null;
        active = play;
        loop = play;

        // After the panel was hidden with the left soft key, a new player starts inactive, so run
        // does not bring the panel back.
        if (closing) {
            active = false;
        }

        softLeftKey = Commands.HIDE;
        softRightKey = Commands.STOP_PLAYER;
        softCenterKey = Commands.PLAY;

        // position needs computation
        if (play) {
            // Only in-app playback lays out the view; an alarm instance never draws.
            computeLayout();
        }

        stopRequested = false;
        volumeBars = new Object[6];

        counterBuffer = new StringBuffer();
        AppConfig.startThread(this);
    }

    /*
     * shared with in-app player
     */
    public final Image loadImage(final FileApi parent,
                            final boolean showFakeImage) {
        // A built-in icon is shown first, and the started run sizes and paints it while the real
        // file is read below.
        image = Icons.images[33];
        AppConfig.startThread(this);

        // wait until the background run has finished with the image
        do {
            try {
                synchronized (monitor) {
                    monitor.wait(50);
                }
            } catch (Exception e) {
            }
        } while (imageBusy);

        image = readImage(parent);
        
        // returns symbolic (fake) image if real one can not be loaded
        if (image == null && showFakeImage) {
            // The placeholder is exactly as wide as the message and one line high, filled with the
            // theme or white background and the text drawn in the theme color or black.
            String msg = AppConfig.getText(549);
            image = Image.createImage( AppConfig.stringWidth(0,msg), AppConfig.fontHeight( 0 ) );
            Graphics g = image.getGraphics();
            g.setColor( AppConfig.themed ? AppConfig.palette[ 76 ] : 0x00FFFFFF );
            g.fillRect( 0,0, image.getWidth(), image.getHeight() );
            g.setColor( AppConfig.themed ? AppConfig.palette[ 77 ] : 0 );
            g.setFont( AppConfig.fonts[0] );
            g.drawString(msg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Sizes must be refreshed because the scroll and zoom code read the cached halves, not the
        // image itself.
        updateImageSize();
        repaint();

        return image;
    }

    /*
     * shared with in-app player
     */
    private void updateImageSize() {
        if (image != null) {
            imageWidth = image.getWidth();
            halfImageWidth = imageWidth >> 1;
            imageHeight = image.getHeight();
            halfImageHeight = imageHeight >> 1;
        }
    }

    /*
     * shared with in-app player
     */
    private void scrollHorizontal(int distance) {
        offsetX += distance;
        if (distance > 0) {
            if (offsetX - halfImageWidth > 0) {
                offsetX = halfImageWidth;
            }
        } else if (offsetX + halfImageWidth < viewWidth) {
            offsetX = viewWidth - halfImageWidth;
        }
    }

    /*
     * shared with in-app player
     */
    private void scrollVertical(int distance) {
        offsetY += distance;
        if (distance > 0) {
            if (offsetY - halfImageHeight > 0) {
                offsetY = halfImageHeight;
            }
        } else if (offsetY + halfImageHeight < viewHeight) {
            offsetY = viewHeight - halfImageHeight;
        }
    }

    /*
     * shared with in-app player
     */
    private void handleAction(int key) {
        switch (Browser.instance.getAction(key)) {
            case -7:
            case -6:
                FileUtil.closeViewer();
                image = null;
                AppConfig.show(Browser.instance);
                break;

            case Canvas.UP:
                // When the whole image height fits, up and down do nothing.
                if (viewHeight >= imageHeight) {
                    return;
                }
                scrollVertical(stepY);
                break;

            case Canvas.LEFT:
                // When the whole width fits, left and right page to the previous or next image
                // instead of scrolling.
                if (viewWidth >= imageWidth) {
                    AppConfig.navigator().previousImage();
                    return;
                }
                scrollHorizontal(stepX);
                break;

            case Canvas.DOWN:
                if (viewHeight >= imageHeight) {
                    return;
                }
                scrollVertical(-stepY);
                break;

            case Canvas.RIGHT:
                if (viewWidth >= imageWidth) {
                    AppConfig.navigator().nextImage();
                    return;
                }
                scrollHorizontal(-stepX);
                break;

            case Canvas.FIRE:
                // Centring the image in the view undoes any scrolling.
                offsetX = viewWidth >> 1;
                offsetY = viewHeight >> 1;
                break;

            case Canvas.KEY_STAR: {
                // zoom to fit the screen
                computeLayout();
                try {
                    // Fits the image inside the screen and keeps its aspect ratio: the ratio is
                    // taken with three extra decimal digits, and the fitting side is fixed first.
                    // For a 600 by 800 image on a 240 by 320 screen, ratio 800000/600 is 1333 and
                    // width becomes 320000/1333, which is 240, so it fits.
                    int imh = image.getHeight();
                    int imw = image.getWidth();
                    int scaleIndex,  width,  height;
                    if (imh > imw) {
                        scaleIndex = ((height =
                                getHeight()) * 1000 / (imh * 1000 / imw));
                        // If the width from fitting the height exceeds the screen, the width is
                        // fixed to the screen instead and the height derived from it.
                        if (scaleIndex > getWidth()) {
                            width = getWidth();
                            height = (width * 1000 / (imw * 1000 / imh));
                        } else {
                            width = scaleIndex;
                        }
                    } else {
                        scaleIndex = ((width =
                                getWidth()) * 1000 / (imw * 1000 / imh));
                        if (scaleIndex > getHeight()) {
                            height = getHeight();
                            width = (height * 1000 / (imh * 1000 / imw));
                        } else {
                            height = scaleIndex;
                        }
                    }
                    // The scaled image replaces the original, so later zooms work from the scaled
                    // copy; any failure here, for example running out of memory, only triggers a
                    // cleanup.
                    image = AppConfig.scaleImage(image, height, width,
                        false);
                    updateImageSize();
                } catch (Throwable t) {
                    AppConfig.cleanup();
                }
            }
            break;

            default:
                FileUtil.closeViewer();
                image = null;
                AppConfig.show(Browser.instance);
                break;
        }
        repaint();
    }

    /**
     * In viewer mode runs one sizing pass and wakes loadImage. Otherwise waits until no alarm
     * player is being created, builds a Player from the url or, failing that, from the file stream
     * with a type guessed from the extension, realizes, prefetches and starts it, then polls its
     * state every 250 ms until it ends. Errors are shown to the user, and the finally block
     * releases streams and marks the screen finished before the playlist may advance.
     */
    public final void run() {
        if ( viewerMode ) {
            imageBusy = true;
            updateImageSize();
            repaint();
            imageBusy = false;
            try {
                synchronized (monitor) {
                    monitor.notify();
                }
            } catch (Exception e) {}
            return;
        }

        // A stop request made before this thread ran drops the playlist and starts nothing.
        if ( stopRequested ) {
            playlist = null;
            return;
        }

        String storageError = "";
        InputStream inputStream = null;
        String mediaType = null;
        Connection connection = null;
        try {
            // wait until another player has been created
            while ( creatingPlayer ) {
                Thread.sleep( 100 );
            }

            try {
                if ( this == RequestQueue.alarm ) {
                    creatingPlayer = true;
                }
                // Any player this screen still holds is released before a new one is made.
                stopPlayer();

                // Player mode 4 skips the locator-based player and goes straight to the stream
                // fallback below.
                if ( AppConfig.playerMode == 4 ) {
                    throw new Exception();
                }
                player = Manager.createPlayer(url);
                if ( null == player ) {
                    throw new Exception();
                }
            } catch (Exception e) {

                if (url.startsWith("seq://")) {
                    // synthesized
                    mediaType = "audio/x-tone-seq";
                } else {
                    storageError = e.toString();
                    String fixedUrl = AppConfig.normalizeName(fileName);

                    if (fixedUrl.endsWith(".wav") || fixedUrl.endsWith(".wave")) {
                        mediaType = "audio/x-wav";
                    } else if (fixedUrl.endsWith(".mp3")) {
                        mediaType = "audio/mpeg";
                    } else if (fixedUrl.endsWith(".mid") || fixedUrl.endsWith(".midi") || fixedUrl.endsWith(".kar")) {
                        mediaType = "audio/midi";
                    } else if (fixedUrl.endsWith(".amr")) {
                        mediaType = "audio/amr";
                    } else if (fixedUrl.endsWith(".mmf")) {
                        mediaType = "audio/mmf";
                    } else if (fixedUrl.endsWith(".imy")) {
                        mediaType = "audio/imy";
                    } else if (fixedUrl.endsWith(".bas")) {
                        mediaType = "audio/bas";
                    } else if (fixedUrl.endsWith(".m4a")) {
                        mediaType = "audio/x-m4a";
                    } else if (fixedUrl.endsWith(".aac")) {
                        mediaType = "audio/x-aac";
                    } else if (fixedUrl.endsWith(".jts")) {
                        mediaType = "audio/x-tone-seq";
                    } else if (fixedUrl.endsWith(".wma")) {
                        mediaType = "audio/wma";
                    } else if (fixedUrl.endsWith(".3gp")) {
                        mediaType = "video/3gpp";
                    } else if (fixedUrl.endsWith(".mpg") || fixedUrl.endsWith(".mpeg")) {
                        mediaType = "video/mpeg";
                    } else if (fixedUrl.endsWith(".mp4")) {
                        mediaType = "video/mp4";
                    } else if (fixedUrl.endsWith(".wmv")) {
                        mediaType = "video/wmv";
                    } else {
                        // unknown -- go back!
                        return;
                    }
                    stopPlayer();
                    AppConfig.fileApi().setPath( url.substring( 8 ) );
                }

                // Tone sequences, inline or from a file with the .jts extension, play through the
                // device tone player and receive their data after realize.
                if ("audio/x-tone-seq".equals(mediaType)) {
                    player = Manager.createPlayer("device://tone");
                } else {
                    inputStream = AppConfig.fileApi().openInputStream( connection = FileUtil.openConnection( 1 ) );
                    player = Manager.createPlayer( inputStream, mediaType );
                }
            }

            if ( null == player ) {
                throw new Exception("unsupported");
            }

            if (player != null) {
                player.realize();
            }
            if (player != null) {
                player.addPlayerListener(this);
            }

            // JTS or synthesized tone seq
            if ("audio/x-tone-seq".equals(mediaType) && player != null) {
                ToneControl control = (ToneControl) player.getControl("ToneControl");

                if (url.startsWith("seq://")) {
                    control.setSequence(AppConfig.fromHex(url.substring(6)));
                } else {
                    control.setSequence(AppConfig.fileApi().readAll(connection = FileUtil.openConnection( 1 )));
                }
            }

            // From here on the screen counts as shown; drawBackground lets the first panel frame
            // draw its background.
            active = true;
            drawBackground = true;

            VideoControl control;
            // Only in-app video sets up a video surface; with direct video the picture fills this
            // canvas inside a 2 pixel margin, otherwise it is placed in a new Form whose back
            // command ends playback through commandAction.
            if (loop && videoMode && player != null
                    && (control = (VideoControl) player.getControl("VideoControl")) != null) {
                // is non null only for video
                if (!AppConfig.videoInForm) {
                    control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    try {
                        control.setDisplayLocation(2, 2);
                        control.setDisplaySize(getWidth() - 4, getHeight() - 4);
                    } catch (MediaException e) {
                    }
                } else {
                    Form f = new Form(fileName);
                    Item i = (Item) control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    i.setLayout(Item.LAYOUT_CENTER);
                    f.append(i);
                    f.addCommand(new Command( AppConfig.getText( 4 ), Command.BACK, 2));
                    f.setCommandListener(this);
                    AppConfig.show(f);
                    // With the video in a Form this canvas is no longer shown, so it is marked
                    // inactive to keep the panel from being redrawn.
                    active = false;
                    drawBackground = false;
                }
            }
            if (null != player) {
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
            }
            if (null != volumeControl) {
                // Alarm sounds use the configured alert volume; in-app tracks reuse the last user
                // level.
                if (!loop) {
                    volumeControl.setLevel(RequestQueue.alertVolume);
                } else {
                    // previous value stored -- set
                    volumeControl.setLevel(volume);
                }
            }
            startTime = System.currentTimeMillis();

            // full screen UI
            if (!closing && loop && active) {
                View.overlayActive = true;
                AppConfig.show(Browser.instance);
            }            
            try {
                player.prefetch();
            } catch (Exception e) { /* ignore prefetch error */ }

            if (player != null) {
                player.start();
            }
            // wait while the player is running or paused
            while (true) {
                if (loop && active && !videoMode && !closing) {
                    Browser.instance.repaint();
                }
                this.finished = true;

                final Player current = player;
                if ( current == null
                      || ( current.getState() != Player.STARTED
                      && !( current.getState() == Player.PREFETCHED && paused )
                      && !( current.getState() == Player.CLOSED && AppConfig.lenientPlayerState ) ) ) {
                        break;
                }
                try {
                    Thread.sleep( 250 );
                } catch (Exception e) {
                }
                // a WAV the emulator could not read stays CLOSED at media time 0 and never ends
                final Player started = player;
                // With lenient state handling a closed player that never advanced is treated as
                // unsupported so the error path reports it.
                if ( started != null && started.getState() == Player.CLOSED && AppConfig.lenientPlayerState && started.getMediaTime() == 0 ) {
                    throw new MediaException( "unsupported" );
                }
            }
        } catch (Throwable t) {
            // add the last exception
            storageError = AppConfig.concat3( storageError, ">>", t.toString());

            // Any message containing "unsupported" gets two explanatory texts put in front of it.
            if (storageError.toLowerCase().indexOf( "unsupported" ) != -1 ) {
                storageError = AppConfig.concat4( AppConfig.getText( 743 ),
                        "\n", AppConfig.getText( 745 ), storageError);
            }

            Commands.showError(storageError);
            // a track that cannot play ends the playlist
            if (loop) {
                stopRequested = true;
            }
        } finally {
            // stopping cleanly
            this.finished = true;
            active = false;
            // a player that another track has replaced leaves the panel to it
            boolean shown = Browser.instance.player == this;
            if (shown) {
                View.overlayActive = false;
            }

            AppConfig.close( inputStream );
            AppConfig.close( connection );

            // In-app tracks hand the end of playback to finishPlayback only when still shown;
            // alarm sounds release their player here instead.
            if (loop) {
                if (shown) {
                    FileUtil.finishPlayback( false );
                }
            } else {
                stopPlayer();
            }

            if ( this == RequestQueue.alarm ) {
                creatingPlayer = false;
            }
        }

        // auto-next from playlist
        if ( playlist != null && !stopRequested && loop && AppConfig.autoPlayNext && Browser.instance.player == this ) {
            Browser.instance.prepareNext();
            AppConfig.navigator().nextTrack();
        }
    } // run()

    /**
     * Steps the player down through its states, each check reading the state again, so one call
     * moves STARTED to PREFETCHED to REALIZED to CLOSED; exceptions are swallowed. It then drops
     * the player, clears pause data and, for the alarm instance, the creation flag, and hides the
     * overlay if this is the current player.
     */
    public final synchronized void stopPlayer() {
        try {
            if ( player != null ) {
                if ( player.getState() == Player.STARTED ) {
                    player.stop();
                }
                if ( player.getState() == Player.PREFETCHED ) {
                    player.deallocate();
                }
                if ( player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED ) {
                    player.close();
                }
                if ( player.getState() == Player.CLOSED && AppConfig.lenientPlayerState ) {
                    player.stop();
                    player.deallocate();
                    player.close();
                }
            }
        } catch ( Exception e ) {
        }
        
        if ( this == RequestQueue.alarm ) {
            creatingPlayer = false;
        }
        
        player = null;
        active = false;
        if (Browser.instance.player == this) {
            View.overlayActive = false;
        }

        // -1 marks that no pause position is saved, so togglePause cannot resume a released
        // player.
        pausedMediaTime = -1;
        paused = false;
    }

    /**
     * Pauses a started player or resumes a paused one and returns false if the player threw, after
     * clearing the pause state. For a track started at 1000 ms and paused at 6000 ms,
     * pausedElapsed is 5000; resuming at 9000 ms sets startTime to 4000, so the clock continues
     * from 5 seconds.
     */
    private boolean togglePause() {

        if ( ( !paused && player != null && player.getState() == Player.STARTED ) ) {
            pausedMediaTime = player.getMediaTime();

            paused = true;
            try {
                player.stop();
                pauseTime = System.currentTimeMillis();
                pausedElapsed = pauseTime - startTime;
            } catch (Throwable t) {
                paused = false;
                pausedMediaTime = -1;
                return false;
            }
        } else if ( ( paused && player != null && player.getState() == Player.PREFETCHED )
                        && pausedMediaTime >= 0 ) {
            try {
                player.setMediaTime( pausedMediaTime );
                startTime = System.currentTimeMillis() - pausedElapsed;
                player.start();
                paused = false;
            } catch (Throwable t) { // illegal state
                paused = false;
                pausedMediaTime = -1;
                return false;
            }
            pausedMediaTime = -1;
        }
        return true;
    }

    public final void playerUpdate(Player p, String e, Object event) {
        // Volume changes made through the player are copied into the shared static level so the
        // next track uses them.
        if (e.equals(PlayerListener.VOLUME_CHANGED)) {
            if (volumeControl != null && p != null) {
                volume = volumeControl.getLevel();
            }
        }
        // Stopping on end of media sets player to null, which lets the polling loop in run exit
        // and the playlist advance.
        if (e.equals(PlayerListener.END_OF_MEDIA)) {
            stopPlayer();
        }
    }

    /**
     * Returns, in the same order, the names that FileUtil classifies as audio when audio is true
     * or as video otherwise; an empty input gives an empty array and a null one throws on
     * names.length.
     */
    public static String[] filterList( final String[] names,
                                       final boolean audio ) {
        final Vector out = new Vector( names.length );
        for ( int i = 0; i < names.length; ++i ) {
            if ( ( audio && FileUtil.isAudio( names[ i ] ) )
                  || ( !audio && FileUtil.isVideo( names[ i ] ) ) ) {
                out.addElement( names[ i ]);
            }
        }
        String[] outA = new String[ out.size() ];
        out.copyInto( outA );
        return outA;
    }

    /**
     * Plays the alarm sound for the configured sound mode after stopping any earlier alarm; done
     * chooses the primary settings and false the alternate ones. Modes other than 1, 2 and 4 play
     * nothing, and any exception, such as a tone without a comma, is dropped.
     */
    public static void startPlayback( final boolean done ) {

        if ( RequestQueue.alarm != null ) {
            RequestQueue.alarm.stopPlayer();
        }
        int index;
        try {
            switch ( RequestQueue.soundMode ) {
                case 1: {
                    // tone given as "note,duration"
                    final String ring = done ? RequestQueue.alertTone :
                        RequestQueue.alertToneAlt;

                    // The text before the comma is the note and the text after it the duration;
                    // with no comma, substring(0, -1) throws and the catch below swallows it.
                    index = ring.indexOf( ',' );
                    Manager.playTone( AppConfig.parseInt( ring.substring( 0, index ), 90 ),
                        AppConfig.parseInt( ring.substring( index + 1 ), 500 ),
                        RequestQueue.alertVolume );
                    break;
                }
                case 2:
                    final String mediaData = done ? RequestQueue.alertSequence :
                        RequestQueue.alertSequenceAlt;

                    // An alarm screen is built with play false, so it gets no layout and no panel,
                    // and its run stops the player when the sequence ends.
                    RequestQueue.alarm = new MediaScreen( AppConfig.concat( "seq://", mediaData ), false );
                    break;

                case 4:
                    final String locator = done ? RequestQueue.alertSoundFile : RequestQueue.alertSoundFileAlt;

                    RequestQueue.alarm = new MediaScreen(locator.startsWith("file:///") ?
                                                         locator : AppConfig.concat( "file:///", locator ), false);
                    break;
            }
        } catch ( Exception ex ) {
        }
    }

    /**
     * Draws the player overlay on a full-screen Graphics: a frame a quarter down the screen with
     * the title, five volume bars, the playback time and the track counter, then the soft keys. It
     * also stores the hit rectangles of the bars and the time label that pointerPressed checks.
     */
    public final void drawPanel(final Graphics g) {
        View.paintBase( g, 0 );

        int y = View.height >> 2;

        final int height = AppConfig.fontHeight( 0 );
        AppConfig.drawFrame( g, 5, y,
              View.width - 10, 4 + ( height * 5 ), drawBackground );
        drawBackground = false;

        // 1. title bar with the file name
        g.setColor( AppConfig.palette[ 40 ] );
        // The title bar is one text line high and y is advanced by one pixel plus the line height,
        // so the file name is drawn below it.
        g.fillRect( 6, y++,
                    View.width - 12, height );
        g.setColor( AppConfig.palette[ 43 ] );
        y += height;
        AppConfig.drawString( g, 0, AppConfig.fit( 0, fileName, View.width - 14, true),
                    View.width >> 1, y,
                    Graphics.HCENTER | Graphics.TOP );

        // 2. volume bars; bounds are kept for pointer input
        final int barsBottom = y + ( height << 2 );
        for ( int i = 1; i <= 5; ++i ) {

            // A bar is filled when the volume reaches its level; at volume 60, 60/20 is 3, so bars
            // 1 to 3 are filled and 4 and 5 are only outlined.
            if ( volume / 20 >= i ) {
                View.fillGradient( g, 11,
                      1 + barsBottom - ( i << 2 ),
                      10, ( i << 2 ),
                      AppConfig.palette[ 16 ], AppConfig.palette[ 17 ] );
            }
            g.setColor( AppConfig.palette[ 15 ] );
            g.drawRect( 10,
                        barsBottom - ( i << 2 ),
                        10, ( i << 2 ) );
            volumeBars[ i ] =  new int[] {
                                 10,
                                 barsBottom - ( i << 2 ),
                                 10, ( i << 2 ) };
        }

        // 3. playback time; its bounds are kept for pointer input
        g.setColor( AppConfig.palette[ 43 ] );
        y += height;
        // Shows the elapsed time while playing, the frozen time prefixed with "|| " while paused,
        // and a dashed placeholder otherwise.
        final String timeStr = player != null && ( player.getState() == Player.STARTED
                               || player.getState() == Player.CLOSED && AppConfig.lenientPlayerState ) ?
                               AppConfig.formatTime( System.currentTimeMillis() - startTime ) :
                               player != null && player.getState() == Player.PREFETCHED && this.paused ?
                               AppConfig.concat( "|| ", AppConfig.formatTime( pauseTime - startTime ) ) : "--.--.--";

        AppConfig.drawString( g, 1, timeStr,
                    View.width >> 1, y + height,
                    Graphics.HCENTER | Graphics.TOP );
        final int timeWidth = AppConfig.charsWidth( 1, timeStr.toCharArray() );
        // The time label rectangle is centred like the text and one line high, so a tap on it
        // toggles pause.
        this.volumeBars[ 0 ] = new int[] {
                                   ( View.width >> 1 ) - ( timeWidth >> 1 ),
                                   y + height,
                                   timeWidth,
                                   AppConfig.fontHeight( 1 ) };

        // 4. track counter
        if ( playlist != null ) {
            this.counterBuffer.setLength( 0 );
            // The counter is one-based, so the third of seven tracks reads "3/7"; it is placed
            // near the right edge but never left of x = 25.
            final String index = this.counterBuffer.append( trackIndex + 1 ).append( '/' ).
                                                    append( playlist.length ).toString();

            AppConfig.drawString( g, 0, index,
            AppConfig.max( ( View.width - 10 ) - AppConfig.charsWidth( 1, index.toCharArray() ), 25 ),
            ( y + height ) + height,
                  Graphics.LEFT | Graphics.TOP );
            this.counterBuffer.setLength( 0 );
        }
        // 5. render soft keys
        Browser.instance.drawSoftKeys( g, this.softLeftKey, this.softRightKey, this.softCenterKey );
    }
    
    /**
     * Splits the packed RGB color into the three channel values scaled by 100; 0x804020 gives
     * 12800, 6400 and 3200.
     */
    private void updateColorValues() {
        channelValues[0] = (color >> 16 & 0xFF) * 100;
        channelValues[1] = (color >> 8 & 0xFF) * 100;
        channelValues[2] = (color & 0xFF) * 100;
    }

    /**
     * Writes the color into the item's link query as n=<previous n>&c=<decimal color>, so any
     * other parameters are dropped; pure red gives c=16711680.
     */
    private void pushColorToItem() {
        if (item.link != null) {
            item.link.query = AppConfig.concat4(
                    "n=",
                    AppConfig.getParam(item.link.query, "n"),
                    "&c=",
                    Integer.toString(color));
        }
    }

    /**
     * Sets the view to the full View size for the player or to this canvas's size otherwise, sets
     * scroll steps to a sixth of it and centres the image; on a 240 by 320 view the steps are 40
     * and 53 pixels.
     */
    private void computeLayout() {
        viewWidth = useScreenSize ? View.width : getWidth();
        viewHeight = useScreenSize ? View.height : getHeight();
        stepX = viewWidth / 6;
        stepY = viewHeight / 6;
        offsetX = viewWidth >> 1;
        offsetY = viewHeight >> 1;
    }

    /*
     * keyTestMode
     */
    public final int getGameAction(int key) {
        int result = 0;
        try {
            result = super.getGameAction(key);
        } catch (IllegalArgumentException iae) {
        }
        if (result != 0) {
            return result;
        }
        return key;
    }

    /*
     * keyTestMode
     */
    public final String getKeyName(int key) {
        try {
            return super.getKeyName(key);
        } catch (IllegalArgumentException iae) {
            return "<unknown>";
        }
    }

    /**
     * Records the key for the key test display; showRawKey false lets paint show the key details.
     */
    private void recordKey( final int key ) {
        showRawKey = false;
        keyCode = key;
        gameAction = getGameAction( key );
        keyLabel = Browser.instance.getKeyLabel( key );
    }

    /**
     * Handles keys for every mode: the viewer passes the raw key to handleAction, the player
     * changes volume, pause and track or closes the panel with -6 and -7, and key test mode
     * records the key. Key presses are ignored in player mode once the panel was hidden with the
     * left soft key.
     */
    public final void keyPressed(final int key) {
        if ( ( useScreenSize || videoMode ) && closing) {
            return;
        }

        AppConfig.onKeyActivity();
        final int gameKey = Browser.instance.getAction( key );
        final int action = Browser.instance.mapAction( gameKey );
        // Resetting the browser's key time here keeps the browser from treating the press as its
        // own key timing.
        Browser.instance.lastKeyTime = -1;

        if (viewerMode) {
            handleAction( key );
            return;
        }

        // Player keys only act when a player exists or the key is one of the two soft keys, so a
        // screen whose player failed can still be closed.
        if ((useScreenSize || videoMode) && (player != null || action == -6 || action == -7)) {
            if (player != null
                    && (player.getState() == Player.STARTED
                        || player.getState() == Player.PREFETCHED && paused
                        || player.getState() == Player.CLOSED && AppConfig.lenientPlayerState)) {
                if (action == Canvas.UP && volumeControl != null) {
                    volumeControl.setMute(false);
                    // Volume moves in steps of 20 within 0 to 100; at 80 up gives 100, at 100 it
                    // stays, and down stops at 0.
                    if (volume <= 80) {
                        volume += 20;
                        volumeControl.setLevel(volume);
                    }
                } else if (action == Canvas.DOWN && volumeControl != null) {
                    volumeControl.setMute(false);
                    if (volume >= 20) {
                        volume -= 20;
                        volumeControl.setLevel(volume);
                    }
                } else if (action == Canvas.FIRE || action == -5) {
                    togglePause();
                } else if (action == Canvas.LEFT) {
                    AppConfig.navigator().previousTrack();
                } else if (action == Canvas.RIGHT) {
                    AppConfig.navigator().nextTrack();
                }

                View.refresh();
            }

            if (action == -6 || action == -7) {
                // For audio, the left soft key hides the panel and leaves the track playing,
                // setting closing; the right one also stops the player and drops the playlist.
                if (!videoMode) {
                    View.overlayActive = false;
                    if (View.isForeground()) {
                        AppConfig.show( Browser.instance );
                        Browser.instance.repaint();
                    }
                    if ( action == -7) {
                        stopRequested = true;
                        playlist = null;
                        stopPlayer();
                    }
                    Browser.instance.restore();
                    active = false;
                    closing = (action == -6);
                    AppConfig.cleanup();
                    return;
                }

                // For video both soft keys stop playback and drop the playlist, since the video
                // cannot play without its screen.
                stopRequested = true;
                playlist = null;
                stopPlayer();

                if (View.isForeground()) {
                    AppConfig.show( Browser.instance );
                    Browser.instance.repaint();
                }
            }
        } else if (keyTestMode) {
            // In key test mode the 0 key leaves the screen instead of being recorded.
            if ( key == '0') {
                AppConfig.show( Browser.instance );
                return;
            }
            eventName = "pressed";
            recordKey( key );
            repaint();
        }
    } // keyPressed

    /**
     * Changes the color picker with arrow keys: left and right move the selected hex digit with
     * wrap-around over six digits, up and down add or remove one in that digit only. With digit 0
     * selected, 0xF0xxxx plus 0x100000 keeps only the masked digit, which becomes 0, so the digit
     * wraps from F to 0 and from 0 to F without touching its neighbours.
     */
    public final void adjustColor(int key) {
        if (key == Canvas.RIGHT || key == Canvas.LEFT) {
            selectedChannel += (key == Canvas.LEFT ? 6 - 1 : 1);
            selectedChannel = (selectedChannel + 6) % 6;
        } else if (key == Canvas.UP || key == Canvas.DOWN) {
            int c = 1048576 >> (selectedChannel << 2);
            int mask = 0xF00000 >> (selectedChannel << 2);
            color = (color & ~mask | (color + (key == Canvas.UP ? c : -c)) & mask);
        }
        pushColorToItem();
        View.refresh();
    }

    /*
     * keyTestMode and inapp player playback
     */
    public final void keyReleased(final int key) {
        
        if (keyTestMode) {
            eventName = "released";
            recordKey( key );
            repaint();
            return;
        }

        Browser.instance.lastKeyTime = -1;

        if ( View.legacyDevice
            && hasPointerEvents()
            && ( key == 112 || key == 113 ) ) {

            keyPressed( -6 );
        }
    }

    /*
     * keyTestMode
     */
    public final void keyRepeated(final int key) {
        if (keyTestMode) {
            eventName = "repeated";
            recordKey( key );
            repaint();
        }
    }

    /**
     * Maps the press to screen coordinates for the player, turns taps on the soft key commands
     * into key presses, then per mode sets a color channel, toggles pause, sets the volume from a
     * bar, or starts drag scrolling and double-tap detection.
     */
    public final void pointerPressed( final int x,
                                      final int y ) {
        final int pX = useScreenSize ? View.toScreenX( x, y ) : x;
        final int pY = useScreenSize ? View.toScreenY( x, y ) : y;

        if ( viewerMode || useScreenSize ) {

            // check if a command was tapped
            final Object comm = Browser.instance.commandAt( pX, pY );
            if ( comm instanceof Command ) {
                // The left, select and right commands become the key codes -6, FIRE and -7 that
                // keyPressed handles.
                if ( comm == Commands.all[ View.leftCommand ] ) {
                    keyPressed( -6 );
                } else if ( comm == Commands.all[ View.selectCommand ] ) {
                    keyPressed( Canvas.FIRE );
                } else if ( comm == Commands.all[ View.rightCommand ] ) {
                    keyPressed( -7 );
                }
            }
        }

        pressX = pX;
        pressY = pY;
        lastX = pX;
        lastY = pY;

        if (keyTestMode) {
            showRawKey = false;
            repaint();
        }

        // choose the channel and set its value from the position
        if (colorPickerMode) {
            // The value is the tap position along the slider scaled to 0 to 25500; a tap 50 pixels
            // into a 100 pixel slider gives 12750, which is 127 once divided by 100 and packed
            // back into the color.
            color_loop: for (int i = 0; i < 3; ++i) {
                if (!AppConfig.contains(pX, pY, (int[]) channelBounds[i])) {
                    continue;
                }
                if (dragChannel != -1 && dragChannel != i) {
                    break;
                }

                int[] bounds = (int[]) channelBounds[i];
                channelValues[dragChannel = i] = ((pX - bounds[0]) * 255 * 100 / bounds[2]);
                color = (((channelValues[0] / 100) << 16) | ((channelValues[1] / 100) << 8) | (channelValues[2] / 100));
                pushColorToItem();
                View.refresh();
                break color_loop;
            }
            return;
        }

        // The bar rectangles exist only after drawPanel has run once, and the array must hold all
        // six slots.
        if ( useScreenSize && volumeBars != null && volumeBars.length == 6 ) {

            // time label toggles pause
            if ( AppConfig.contains( pX, pY, (int[]) volumeBars[ 0 ] ) ) {
                keyPressed( Canvas.FIRE );
                return;
            }

            // volume bars set the level
            for ( int i = 1; volumeControl != null && i <= 5; ++i ) {

                if ( AppConfig.contains( pX, pY, (int[]) volumeBars[ i ] ) ) {

                    // Bar i sets level i*20; tapping the lowest bar when the level is already 20
                    // mutes to 0 instead.
                    final int ii = i * 20;
                    if ( volume == ii && ii == 20 ) {
                        // tapping the lowest bar again mutes
                        volumeControl.setLevel( volume = 0 );
                        return;
                    }
                    volumeControl.setLevel( volume = ( i * 20 ) );
                    return;
                }
            }
        }

        if ( viewerMode || keyTestMode ) {

            // The first press of a drag sets the drag origin that pointerDragged scrolls from.
            if ( !pointerHeld ) {
                dragStartX = pX;
                dragStartY = pY;
                pointerHeld = true;
            }
            // double tap detection
            if ( tapCount++ == 0 ) {
                Browser.instance.pendingTask = new ProgressTask( Browser.instance, 46, 0 );
                Browser.instance.pendingTask.target = this;
                Browser.instance.timer.schedule( Browser.instance.pendingTask, 1000 );
            } else if ( tapCount == 2 ) {
                if ( keyTestMode ) {
                    AppConfig.show( Browser.instance );
                } else {
                    handleAction( Canvas.KEY_STAR );
                }
                tapCount = 0;
                Browser.instance.cancelPendingTask();
            }
        }
    }

    /**
     * Ends a press: releases the grabbed color slider and the drag, and stores the last position
     * for the key test display.
     */
    public final void pointerReleased(final int x, final int y) {
        final int pX = useScreenSize ? View.toScreenX( x, y ) : x;
        final int pY = useScreenSize ? View.toScreenY( x, y ) : y;

        dragChannel = -1;
        pointerHeld = false;

        lastX = pX;
        lastY = pY;

        if (keyTestMode) {
            repaint();
        }
    }

    /**
     * Follows a drag: the key test screen repaints, the color picker keeps setting the grabbed
     * slider, and the viewer scrolls by the movement since the last event when the image is larger
     * than the view on that axis.
     */
    public final void pointerDragged(final int x, final int y) {
        final int pX = useScreenSize ? View.toScreenX( x, y ) : x;
        final int pY = useScreenSize ? View.toScreenY( x, y ) : y;
        lastX = pX;
        lastY = pY;

        if (keyTestMode) {
            repaint();
            return;
        }

        if (colorPickerMode) {
            if (dragChannel != -1) {
                pointerPressed(pX, pY);
            }
            return;
        }

        if (pointerHeld) {

        // Moving the pointer left gives a negative distance, which moves the image centre left, so
        // the image follows the finger.
        if (dragStartX > pX && viewWidth < imageWidth) {
            scrollHorizontal( -( dragStartX - pX ) );
        } else if (pX > dragStartX && viewWidth < imageWidth) {
            scrollHorizontal(pX - dragStartX);
        }

        if (dragStartY > pY && viewHeight < imageHeight) {
            scrollVertical( -(dragStartY - pY) );
        } else if (pY > dragStartY && viewHeight < imageHeight) {
            scrollVertical(pY - dragStartY);
        }

            // The origin moves to the current point so the next event scrolls only by the new
            // movement.
            dragStartX = pX;
            dragStartY = pY;

            repaint();

        }
    }

    /**
     * Paints the active mode: the viewer image on a background, the key test text, the video
     * background once, or for the audio player a refresh of the View while active and a return to
     * the browser when not. Any exception during painting is dropped.
     */
    public final void paint(final Graphics g) {
        if ( fullScreenPending ) {
            if ( viewerMode || videoMode ) {
                setFullScreenMode( true );
            }
        }

        try {
            if (viewerMode) {
                // The viewer lays out on its first paint, when the canvas size is known.
                if ( !layoutDone ) {
                    computeLayout();
                    layoutDone = true;
                }
                if ( image != null ) {
                    // light grey background
                    g.setColor( AppConfig.themed ? AppConfig.palette[ 76 ] : 0x00EEEEEE );
                    g.fillRect( 0, 0, g.getClipWidth(), g.getClipHeight() );
                    // Anchor 3 is HCENTER plus VCENTER, so offsetX and offsetY place the image
                    // centre.
                    g.drawImage( image, this.offsetX, this.offsetY, 3 );
                }
            } else if ( useScreenSize && !videoMode ) {
                if ( active ) {
                    View.refresh();
                } else {
                    View.overlayActive = false;
                    AppConfig.cleanup();
                    AppConfig.show( Browser.instance );
                }
            } else if ( videoMode ) {
                if ( active ) {
                    if ( drawBackground ) {
                        g.setColor( AppConfig.themed ? AppConfig.palette[ 76 ] : 0x00EEEEEE );
                        g.fillRect( 0,0,
                            this.viewWidth, this.viewHeight );
                    }
                    // Clearing active makes the background fill happen only on the first paint
                    // after playback starts, leaving the video area alone afterwards.
                    active = false;
                }
            } else if ( keyTestMode ) {
                g.setColor( AppConfig.themed ? AppConfig.palette[ 76 ] : 0x00EEEEEE );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                g.setColor( AppConfig.themed ? AppConfig.palette[ 77 ] : 0x00000000 );
                g.setFont( this.font );
                final int lineHeight = this.font.getHeight();

                g.drawString( AppConfig.concat3( "Press any key ", hasPointerEvents() ? "or tap on screen"
                                                                     : "", "..." ), 5, 5, Graphics.LEFT | Graphics.TOP );
                // Lines are stacked from y with extra 5 and 10 pixel gaps between groups, and the
                // quit hint is drawn one line below the last one.
                int y = 5 + ( lineHeight + 5 );
                if ( !showRawKey ) {
                    g.drawString( AppConfig.concat( "Keycode: ", String.valueOf( keyCode ) ),
                        5, y, Graphics.LEFT | Graphics.TOP );
                    y += lineHeight;
                    g.drawString( AppConfig.concat( "Label: ", keyLabel ),
                        5, y, Graphics.LEFT | Graphics.TOP );
                    y += lineHeight;
                    g.drawString( AppConfig.concat( "Action: ", String.valueOf( gameAction ) ),
                        5, y, Graphics.LEFT | Graphics.TOP );
                    y += lineHeight + 5;
                    g.drawString( AppConfig.concat( "Event: ", eventName ),
                        5, y, Graphics.LEFT | Graphics.TOP );
                    g.drawString( hasPointerEvents()
                        ? AppConfig.concat7( String.valueOf( pressX ), ";", String.valueOf( pressY ), " : ",
                            String.valueOf( lastX ), ";", String.valueOf( lastY ) ) : "-no pointer events...",
                        5, y += lineHeight + 10, Graphics.LEFT | Graphics.TOP );
                }
                g.drawString( AppConfig.concat3( "Press 0 ", hasPointerEvents() ? "or double tap " : "",
                                          "to quit." ), 5, y + ( lineHeight + 5 ), Graphics.LEFT | Graphics.TOP );
                
            }

            // Switching to full screen changes the canvas size, so the layout is computed again
            // and another paint is requested.
            if ( fullScreenPending ) {
                fullScreenPending = false;
                computeLayout();
                repaint();
            }
        } catch (Throwable t) {
        }
    } // paint()

    /*
     * Color Picker
     */
    public final void drawColorPicker( final Graphics g ) {
        final int colorW = item.width / 2 - 8,
                 colorH = lineHeight * 3;

        // == y == text (wrapped)
        int y = item.y + 2;
        g.setColor( AppConfig.palette[ 47 ] );

        int lineX = item.x + 2;
        // A single line of text is centred in the item; wrapped text starts at the left edge.
        if ( lines.length == 1 ) {
            lineX += ( ( item.width >> 1 ) - ( AppConfig.stringWidth( 0, lines[ 0 ] ) >> 1 ) ) - 2;
        }
        for ( int i = 0; i < lines.length; ++i ) {
            AppConfig.drawString( g, 0, lines[ i ],
                  lineX + 2, y,
                  Graphics.TOP | Graphics.LEFT );
            y += lineHeight;
        }

        // == x  color buttons painting ==
        int x = item.x + 2;
        y += lineHeight >> 1;
        drawButton( g, initialColor, x + 2, y, colorW, colorH );
        drawButton( g, color, x + item.width - 6 - colorW, y, colorW, colorH );

        y += colorH + lineHeight;
        // == x == channel sliders
        this.updateColorValues();

        final int width = item.width - 8 - charWidth;
        final int tmpH = lineHeight - 2;
        int iY = drawChannelSlider( g, 0, x, y, width, tmpH );
        iY = drawChannelSlider( g, 1, x, iY, width, tmpH );
        iY = drawChannelSlider( g, 2, x, iY, width, tmpH );

        // == y == hex label
        final String colorText = AppConfig.toHex( color );
        // == x ==
        x = ( item.x + item.width - ( charWidth * 6) ) >> 1;

        for ( int i = 0; i < colorText.length(); ++i ) {
            g.setColor( i < 2 ? 16711680 : i < 4 ? 65280 : 255 );
            AppConfig.drawString( g, 0, colorText.substring( i, i + 1 ),
                    x + ( i * charWidth ), iY + 4,
                    Graphics.TOP | Graphics.LEFT );

            // mark the selected digit above and below
            if ( i == this.selectedChannel ) {
                g.setColor( i < 2 ? 16711680 : i < 4 ? 65280 : 255 );
                g.fillRect( x + ( i * charWidth ), iY + 1,
                            charWidth - 2, 2 );
                g.fillRect( x + ( i * charWidth ), iY + lineHeight + ( lineHeight >> 1 ),
                            charWidth - 2, 2 );
            }
        }
    } // drawColorPicker()

    /**
     * Draws a color swatch: an outer border, an inner border one pixel in, the color three pixels
     * in, and its hex value centred in a color chosen to contrast with it.
     */
    private static void drawButton( final Graphics g, final int color,
                                    final int x, final int y,
                                    final int width, final int colorH ) {

        g.setColor( AppConfig.palette[ 47 ] );
        g.fillRect( x, y,
                     width, colorH );

        g.setColor( AppConfig.palette[ 48 ] );
        g.fillRect( x + 1, y + 1,
                     width - 2, colorH - 2 );

        g.setColor( color );
        g.fillRect( x + 3, y + 3,
                     width - 6, colorH - 6 );

        // hex color text in contrasting color
        g.setColor( AppConfig.contrastColor( color ) );
        final String text = AppConfig.toHex( color );
        final int textWidth = AppConfig.stringWidth( 0, text );
        AppConfig.drawString( g, 0, text,
                   x + ( AppConfig.abs( width - textWidth ) >> 1 ) + ( textWidth >> 1 ),
                   y + ( ( colorH >> 1 ) - ( AppConfig.fontHeight( 0 ) >> 1 ) ),
                   Graphics.HCENTER | Graphics.TOP );
    }

    /**
     * Draws the channel letter and a slider whose fill width is value/255*(w-1)/100, so 12750 in a
     * slider 101 pixels wide fills 50 pixels; stores the slider rectangle and returns the y of the
     * next slider, one and a half lines lower.
     */
    private int drawChannelSlider( final Graphics g,
                                   final int channel,
                                   final int x,
                                   final int y,
                                   final int w,
                                   final int h ) {
        
        // channel color: red, green, blue
        final int fillColor = 16711680 >> ( channel << 3 );
        g.setColor( fillColor );

        final String l = "RGB".substring( channel, channel + 1 );
        AppConfig.drawString( g, 0, l, x, y,
              Graphics.TOP | Graphics.LEFT );

        g.fillRect( x + charWidth + 1, y,
                    channelValues[ channel ] / 255 * (w - 1) / 100, h );
        g.setColor( AppConfig.palette[ 47 ] );
        g.drawRect( x + charWidth, y, w, h );
        g.setColor( AppConfig.palette[ 48 ] );
        g.drawLine( x + charWidth + 1, y + h + 1,
                    x + charWidth + w + 1, y + h + 1 );
        g.drawLine( x + charWidth + w + 1, y + h + 1,
                    x + charWidth + w + 1, y + 1 );

        channelBounds[ channel ] = new int[]{ x + charWidth, y, w, h };
        return y + lineHeight + ( lineHeight >> 1 );
    } // drawChannelSlider()

    /**
     * Only video mode reacts: the back command of the video Form acts like the left soft key,
     * which stops the video and returns to the browser.
     */
    public final void commandAction( final Command comm,
                                     final Displayable d ) {
        if (videoMode) {
            keyPressed( -6 );
        }
    }

    /**
     * Reads the image file selected in parent_ through a chain of fallbacks, each tried only when
     * all earlier ones gave null: the platform decoder on a stream, AppConfig.createImage on the
     * raw bytes (not on legacy devices), AppConfig.decodeImage, Image.createImage by name, and
     * finally a JPEG decoder at growing scales. Every failure is swallowed, so null means no
     * method worked.
     */
    private static Image readImage( final FileApi parent_ ) {
        InputStream inputStream = null;
        Image out = null;
        Connection connection = null;

        try {
            connection = parent_.open( AppConfig.concat( "file:///", parent_.getPath() ),
                1 );
            out = Image.createImage( inputStream =
                                         parent_.openInputStream( connection ) );
        } catch ( Throwable t ) {
        }

        // The stream is closed before the raw bytes are read again through the same connection.
        AppConfig.close( inputStream );
        byte[] data = null;
        if ( out == null && !View.legacyDevice ) {
            try {
                out = AppConfig.createImage( data = parent_.readAll( connection ), data.length );
            } catch ( Throwable t ) {
            }
        }

        AppConfig.close( connection );

        if ( out == null ) {
            try {
                // When the bytes were never read, data is null and data.length throws; the catch
                // keeps the chain going.
                out = AppConfig.decodeImage( data, data.length );
            } catch ( Throwable t ) {
            }
        }

        if ( out == null ) {
            try {
                out = Image.createImage( AppConfig.concat( "file:///", parent_.getPath() ) );
            } catch ( Throwable t ) {
            }
        }

        if ( out == null && data != null ) {

            // decode as JPEG with growing scale until it fits the screen
            try {
                int scaleIndex = 0;
                int width;
                do {

                    JpegDecoder jpegParser;
                    width = ( jpegParser = new JpegDecoder() ).decode( data, 0, data.length, 0, true ) >> 16;

                    try {
                        jpegParser.decode( data, 0, data.length, scaleIndex, false );
                        out = AppConfig.createRgbImage( jpegParser.pixels,
                                    jpegParser.scaledWidth, jpegParser.scaledHeight,
                                    false );
                    } catch ( Throwable t ) {
                    }

                    ++scaleIndex;
                } while ( out == null && ( width >> scaleIndex ) > Browser.instance.getWidth() );
                return out;
            } catch ( Throwable t ) {
            }
        }

        return out;
    }
}
