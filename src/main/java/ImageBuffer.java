/*
 * Holds an off-screen image of a given size tied to one PageSession; getImageFor returns it only
 * for kind 1 and an equal session, and null otherwise.
 */
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    int width;
    int height;
    Image image;
    private PageSession key;
    public int index;
    public int[] pixels;
    public Image[] frames;

    public ImageBuffer(PageSession key, int width, int height) {
	image = Image.createImage(width, height);
	this.width = width;
	this.height = height;
	this.key = key;
    }

    public final Image getImageFor(int kind, PageSession session) {
	if (kind == 1 && key.equals(session))
	    return image;
	return null;
    }

    public ImageBuffer(byte tag) {
	this();
    }

    private ImageBuffer() {
    }
}
