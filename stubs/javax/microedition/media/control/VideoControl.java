/*
 * Stand-in for MMAPI's (JSR-135) javax.microedition.media.control.VideoControl,
 * which MicroEmulator does not ship. The interface alone, with the members the
 * program uses: the emulator plays no video, so its players never return one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);
    void setDisplayLocation(int x, int y);
    void setDisplaySize(int width, int height) throws MediaException;
}
