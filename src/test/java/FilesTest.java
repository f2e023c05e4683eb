/*
 * Tests the file manager, the JPEG decoder, the PNG and BMP encoders and the image viewer inside
 * the emulator. The file tests build trees under the emulator's storage root and run copy, move,
 * paste and delete through FileUtil.command. They answer the overwrite question and use the shared
 * listing field to see when a paste has ended. The same sequence runs on the JSR 75 file system
 * and, through AppConfig.platform, on vendor file APIs; after each test, platform 0 and the JSR 75
 * implementation are registered again. The image tests encode pictures with ImageIO and measure
 * JpegDecoder's mean per-channel error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void showView() throws Exception {
        Emulator.showView();
    }

    @After
    public void backToJsr75() {
        // The vendor test registers another file system, so the JSR 75 one is registered again and
        // the platform reset to 0 for the next test.
        AppConfig.platform = 0;
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", Emulator.root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
    }

    static void write(String path, String text) throws Exception {
        File f = new File(Emulator.root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Emulator.root, path).toPath()));
    }

    static int index(FileListScreen list, String name) {
        // Folders are listed with a trailing slash, as "tree/".
        return list.items.indexOf(name);
    }

    /** Lists the folder in a new file manager, selects the entry and runs the command. */
    static FileUtil command(String folder, String name, int id) throws Exception {
        FileUtil files = new FileUtil();
        files.browse(folder);
        FileListScreen list = (FileListScreen) Browser.instance.canvas.attributes.get("list");
        // A null name selects the first entry. The listing is kept before the command so
        // awaitPaste can tell it from the fresh one.
        Browser.instance.canvas.select(name == null ? 0 : index(list, name), -1);
        listing = list;
        files.command(id);
        return files;
    }

    /** The listing a command was given on; a paste lists its folder anew when it ends. */
    static FileListScreen listing;

    static void awaitPaste() throws Exception {
        // The paste has ended once the View is no longer busy and the "list" attribute holds a new
        // listing.
        Emulator.waitFor(() -> !Browser.instance.busy && Browser.instance.canvas.attributes.get("list") != listing);
    }

    /**
     * The last question answered; answer() waits for a List other than this one, so one question
     * is never answered twice.
     */
    static List answered;

    /** Answers the overwrite question: skip (2) for the named file, else overwrite (1). */
    static void answer(String skipped) throws Exception {
        // the emulator changes screens on its event thread, so the question is read once
        Object[] seen = new Object[1];
        Emulator.waitFor(() -> (seen[0] = Emulator.current()) instanceof List && seen[0] != answered);
        List question = answered = (List) seen[0];
        question.setSelectedIndex(question.getTitle().startsWith(skipped) ? 1 : 0, true);
        // Selecting the entry alone does not answer; the List's SELECT_COMMAND is delivered as if
        // the user picked it.
        Emulator.display().commandAction(List.SELECT_COMMAND, question);
    }

    static void copyAndMoveATree(int platform) throws Exception {
        AppConfig.platform = platform;
        // Each platform works in its own folder, e.g. "c/t3/", so repeated runs in one test don't
        // collide.
        String base = "c/t" + platform + "/";
        write(base + "tree/a.txt", "A");
        write(base + "tree/sub/b.txt", "B");
        new File(Emulator.root, base + "into").mkdirs();
        // The first paste goes into an empty folder, so no question is asked.
        command(base, "tree/", Commands.COPY);
        command(base + "into/", null, Commands.PASTE);
        awaitPaste();
        assertEquals("B", read(base + "into/tree/sub/b.txt"));

        // Once a.txt holds "A2", the paste asks twice. The answer titled a.txt is skipped, so the
        // copy keeps "A", and the other is overwritten while b.txt stays "B".
        write(base + "tree/a.txt", "A2");
        command(base + "into/", null, Commands.PASTE);
        answer("a.txt");
        answer("a.txt");
        awaitPaste();
        assertEquals("A", read(base + "into/tree/a.txt"));
        assertEquals("B", read(base + "into/tree/sub/b.txt"));

        command(base, "tree/", Commands.MOVE);
        // The copy in into/ is deleted before the move's paste, so that paste asks nothing. The
        // listing is re-read after the delete so awaitPaste waits for the paste's own relisting.
        FileUtil into = command(base + "into/", "tree/", Commands.DELETE);
        assertFalse(new File(Emulator.root, base + "into/tree").exists());
        listing = (FileListScreen) Browser.instance.canvas.attributes.get("list");
        into.command(Commands.PASTE);
        awaitPaste();
        // A move removes the source tree and leaves the changed "A2" at the target.
        assertFalse(new File(Emulator.root, base + "tree").exists());
        assertEquals("A2", read(base + "into/tree/a.txt"));
    }

    @Test
    public void copyMoveOverwriteAndDeleteOnJsr75() throws Exception {
        copyAndMoveATree(0);
    }

    @Test
    public void copyMoveOverwriteAndDeleteOnTheVendorApis() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", Emulator.root.getPath());
        // The vendor implementation takes the same root, then platforms 1, 3 and 5 run the
        // sequence in turn.
        new vendorfs.VendorFileSystem().registerImplementation(config);
        copyAndMoveATree(1);
        copyAndMoveATree(3);
        copyAndMoveATree(5);
    }

    static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static BufferedImage picture(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
        return image;
    }

    @Test
    public void aBaselineJpegDecodesCloseToItsSource() throws Exception {
        BufferedImage source = picture(48, 32);
        byte[] data = jpeg(source);
        JpegDecoder decoder = new JpegDecoder();
        // With true, decode returns a packed size whose upper 16 bits hold the width.
        assertEquals(48, decoder.decode(data, 0, data.length, 0, true) >> 16);
        decoder.decode(data, 0, data.length, 0, false);
        assertEquals(48, decoder.scaledWidth);
        long error = 0;
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++)
                for (int shift = 0; shift <= 16; shift += 8)
                    error += Math.abs((decoder.pixels[y * 48 + x] >> shift & 0xff) - (source.getRGB(x, y) >> shift & 0xff));
        // JPEG is lossy, so the check sums absolute channel differences and needs a mean under 6
        // of 255.
        assertTrue("mean error " + error / (48 * 32 * 3), error / (48 * 32 * 3) < 6);
    }

    /** A JPEG with each colour at full resolution (4:4:4), which the writer does not make by default. */
    static byte[] jpeg444(BufferedImage image) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
        NodeList specs = tree.getElementsByTagName("componentSpec");
        // The horizontal and vertical sampling factors of every component are set to 1, so no
        // colour channel is subsampled.
        for (int i = 0; i < specs.getLength(); i++) {
            ((Element) specs.item(i)).setAttribute("HsamplingFactor", "1");
            ((Element) specs.item(i)).setAttribute("VsamplingFactor", "1");
        }
        meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(new IIOImage(image, null, meta));
        stream.close();
        return out.toByteArray();
    }

    @Test
    public void aGrayAndA444JpegDecodeCloseToTheirSourceAlsoScaledDown() throws Exception {
        BufferedImage gray = new BufferedImage(40, 24, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 40; x++)
                gray.getRaster().setSample(x, y, 0, x * 6);
        BufferedImage colour = picture(40, 24);
        byte[][] files = { jpeg(gray), jpeg444(colour) };
        for (int f = 0; f < 2; f++)
            for (int scale = 0; scale < 2; scale++) {
                JpegDecoder decoder = new JpegDecoder();
                decoder.decode(files[f], 0, files[f].length, scale, false);
                long error = 0;
                for (int y = 0; y < decoder.scaledHeight; y++)
                    for (int x = 0; x < decoder.scaledWidth; x++) {
                        // The grey level times 0x10101 repeats it in all three channels; e.g. x =
                        // 10 at scale 1 reads source column 20, 20 * 6 = 120, expected 0x787878.
                        int expected = f == 0 ? (x << scale) * 6 * 0x10101 : colour.getRGB(x << scale, y << scale);
                        for (int shift = 0; shift <= 16; shift += 8)
                            error += Math.abs((decoder.pixels[y * decoder.scaledWidth + x] >> shift & 0xff) - (expected >> shift & 0xff));
                    }
                assertEquals(40 >> scale, decoder.scaledWidth);
                // pixels.length times 3 is the number of channel samples, so this gives the mean
                // error.
                error /= decoder.pixels.length * 3;
                assertTrue("mean error " + error, error < 6);
            }
    }

    @Test
    public void theExifThumbnailAndSizeComeFromTheHeader() throws Exception {
        byte[] thumb = jpeg(picture(16, 12));
        byte[] main = jpeg(picture(64, 40));
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        tiff.write(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0 });
        // A little-endian TIFF header points at IFD0 at offset 8. IFD0 has no entries and links to
        // IFD1 at offset 14.
        tiff.write(new byte[] { 0, 0, 14, 0, 0, 0 });
        // IFD1 has two entries, tag 0x0201 with the thumbnail offset 44 (14 + 2 + 24 + 4) and tag
        // 0x0202 with its length in two bytes. The thumbnail must therefore stay under 65536
        // bytes.
        tiff.write(new byte[] { 2, 0, 1, 2, 4, 0, 1, 0, 0, 0, 44, 0, 0, 0, 2, 2, 4, 0, 1, 0, 0, 0, (byte) thumb.length, (byte) (thumb.length >> 8), 0, 0 });
        tiff.write(new byte[] { 0, 0, 0, 0 });
        tiff.write(thumb);
        byte[] exif = tiff.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(main, 0, 2);
        // An APP1 segment goes right after the two SOI bytes. Its length of exif.length + 8 covers
        // the two length bytes and the six of "Exif" with two zeros.
        file.write(new byte[] { (byte) 0xff, (byte) 0xe1, (byte) ((exif.length + 8) >> 8), (byte) (exif.length + 8), 'E', 'x', 'i', 'f', 0, 0 });
        file.write(exif);
        file.write(main, 2, main.length - 2);
        // The loaded image is the 16-wide thumbnail, while headerWidth and headerHeight report the
        // main 64 by 40 picture.
        Image image = JpegDecoder.loadImage(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));
        assertEquals(16, image.getWidth());
        assertEquals(64, JpegDecoder.headerWidth);
        assertEquals(40, JpegDecoder.headerHeight);
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void pngAndBmpOutputReadsBackWithTheSamePixels() throws Exception {
        Image image = Image.createImage(33, 21);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 33, 21);
        g.setColor(0xff8000);
        g.drawLine(0, 0, 32, 20);
        int[] expected = pixels(image);
        // A filled rectangle and a diagonal line must come back pixel for pixel from both
        // encoders.
        assertArrayEquals(expected, pixels(ImageIO.read(new ByteArrayInputStream(ImageEncoder.toPng(image, false)))));
        assertArrayEquals(expected, pixels(ImageIO.read(new ByteArrayInputStream(ImageEncoder.toBmp(image, false)))));
    }

    @Test
    public void saveScreenshotWritesTheScreenAsPngOrBmpByTheSetting() throws Exception {
        for (int bmp = 0; bmp < 2; bmp++) {
            AppConfig.screenshotBmp = bmp == 1;
            Emulator.command(Commands.SCREENSHOT);
            Emulator.waitFor(() -> Commands.alert != null);
            // The alert text is the saved path relative to the storage root.
            File shot = new File(Emulator.root, Commands.alert.getString());
            BufferedImage read = ImageIO.read(shot);
            assertEquals(View.width, read.getWidth());
            assertTrue(shot.getName().endsWith(bmp == 1 ? ".bmp" : ".png"));
            Emulator.showView();
        }
        // The setting is shared static state and is reset for later tests.
        AppConfig.screenshotBmp = false;
    }

    @Test
    public void theViewerOpensAnImageAndStepsToTheNextOneAtTheEdge() throws Exception {
        new File(Emulator.root, "c/pics").mkdirs();
        ImageIO.write(picture(20, 20), "png", new File(Emulator.root, "c/pics/one.png"));
        ImageIO.write(picture(30, 10), "png", new File(Emulator.root, "c/pics/two.png"));
        FileUtil files = new FileUtil();
        files.browse("c/pics/");
        FileListScreen list = (FileListScreen) Browser.instance.canvas.attributes.get("list");
        // The viewer is opened on one.png of the two files in the folder.
        files.open(index(list, "one.png"));
        Emulator.waitFor(() -> Emulator.current() instanceof MediaScreen);
        MediaScreen first = (MediaScreen) Emulator.current();
        // RIGHT at the edge of the first image opens the next one, and the listing's selection
        // follows to two.png.
        Emulator.key(Browser.instance.getKeyCode(Canvas.RIGHT));
        Emulator.waitFor(() -> Emulator.current() instanceof MediaScreen && Emulator.current() != first);
        assertEquals(index(list, "two.png"), list.selectedIndex);
        // After key code -6 the View shows again with two.png still selected.
        Emulator.key(-6);
        Emulator.waitFor(() -> Emulator.current() == Browser.instance);
        assertEquals(index(list, "two.png"), Browser.instance.canvas.selectedItem());
    }
}
