import javax.microedition.lcdui.Image;

/**
 * A resource of a page: the page itself as the cache keeps it (source address,
 * data and its header strings), a link or field of a page (source, alt text,
 * kind, query, its form), or a form being sent (client, endpoint, uploadUrl, busy).
 */
public final class Icons {
    /** The program's images by number; this build has blank placeholders. */
    public static final Image[] images = new Image[40];

    static {
        for (int i = 0; i < images.length; i++)
            images[i] = Image.createImage(12, 12);
    }

    /** Kinds of page items: links and form fields of web pages, then entries of internal pages. */
    public static final int LINK = 1, TEXT = 2, COLOR = 3, FILE = 4, SUBMIT = 5, HIDDEN = 6, SMS = 7, UP = 8,
            BOOKMARK = 9, ENTRY = 10, PATH = 11;

    public String source;
    public String alt;
    public int kind;
    public String properties;
    public boolean visible;
    public boolean loaded;
    public byte[] data;
    public String contentType;
    public String contentEncoding;
    public String lastModified;
    public String query;
    /** The form of a field: its action (source) and method (properties). */
    public Icons form;
    private boolean modified;

    // a form: the page that sends it, where to, the address its file goes to, and whether a send runs
    public PageSession client;
    public String endpoint;
    public String uploadUrl;
    public boolean busy;

    public Icons(int kind, String source, String alt) {
        this.kind = kind;
        this.source = source;
        this.alt = alt;
    }

    /** The address of the page this resource holds. */
    public final String location() {
        return source;
    }

    /** Sets the page data, to be written by the cache. */
    public final void setData(byte[] bytes) {
        data = bytes;
        modified = true;
        loaded = true;
    }

    public final boolean isModified() {
        return modified;
    }

    /** Readies the data for writing. */
    public final void prepare() {
        if (data == null)
            data = new byte[0];
        modified = false;
    }
}
