/*
 * Drives ZXMIDlet end to end through MicroEmulator. Each test starts a fresh headless instance on
 * an emptied card folder, fires commands through the display's access object and then reads back
 * the screen shown. current() syncs with the event thread before it reads, so every check sees the
 * screen the last command led to. The tests cover the splash, about, exit, pause and resume,
 * decoding chosen PNG files, and encoding text to a saved PNG that is checked with both the
 * phone's decoder and a strict inflater.
 */
package com.google.zxing.client.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.netbeans.microedition.lcdui.pda.FileBrowser;

/**
 * Runs ZXMIDlet in MicroEmulator's headless host, with the JSR-75 file system under target/ (the
 * build sets user.home there), and presses its soft keys the way the phone does.
 */
public class ZXMIDletTest {

    /**
     * This folder appears as the root E:/ in the browser; the decode test puts its images here and
     * the encode test expects its saved file here.
     */
    private static final File CARD_E =
            new File(System.getProperty("user.home"), ".microemulator/filesystem/E:");

    private ZXMIDlet midlet;

    @Before
    public void startMIDlet() throws Exception {
        // The folder is emptied before each test so file counts and listings start from nothing;
        // mkdirs comes first because listFiles gives null for a folder that doesn't exist.
        CARD_E.mkdirs();
        for (File file : CARD_E.listFiles()) {
            file.delete();
        }
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", ZXMIDlet.class.getName()});
        midlet = (ZXMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** The current screen, once the host's event thread has run every setCurrent queued so far. */
    private Displayable current() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs only after the events queued before it, so once the latch opens, any
        // earlier screen changes have been applied; the ten-second bound fails the test instead of
        // letting it hang.
        midlet.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return access().getDisplayAccess().getCurrent();
    }

    private Displayable press(Command command, Displayable displayable) throws InterruptedException {
        // Calls the listener as a soft key press would, then waits for the screen change it
        // queues.
        access().getDisplayAccess().commandAction(command, displayable);
        return current();
    }

    /** Picks the entry in the browser and selects it, as a tap on the list does. */
    private Displayable choose(FileBrowser browser, String entry) throws InterruptedException {
        for (int i = 0; i < browser.size(); i++) {
            if (browser.getString(i).equals(entry)) {
                // The entry must be selected first, because the browser reads getSelectedIndex
                // when SELECT_COMMAND arrives.
                browser.setSelectedIndex(i, true);
                return press(List.SELECT_COMMAND, browser);
            }
        }
        throw new AssertionError(entry + " is not listed");
    }

    @Test
    public void startShowsTheSplash() throws Exception {
        Displayable splash = current();
        assertSame(midlet.getSplashScreen(), splash);
        assertEquals("二维码解码程序", splash.getTitle());
    }

    @Test
    public void aboutShowsItsTextAndOkGoesBack() throws Exception {
        Displayable about = press(midlet.getHelpCommand(), current());
        assertEquals("关于", about.getTitle());
        assertTrue(((TextBox) about).getString().startsWith("二维码助手\nPowered by Zxing"));
        assertSame(midlet.getSplashScreen(), press(midlet.getOkCommand1(), about));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        access().getDisplayAccess().commandAction(midlet.getExitCommand2(), current());
        // A null context shows the bridge no longer holds the MIDlet, so it was destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void startAfterPauseOnlyResumes() throws Exception {
        Displayable about = press(midlet.getHelpCommand(), current());
        // startApp after pauseApp must not rebuild the screens, so the about box is still current
        // afterwards.
        access().pauseApp();
        access().startApp();
        assertSame(about, current());
    }

    @Test
    public void decodeReadsTheQRCodeOfTheChosenImage() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("decode me", BarcodeFormat.QR_CODE, 120, 120);
        BufferedImage qr = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                // The QR matrix becomes black modules on a white background, at one pixel per
                // module cell of the 120 by 120 matrix.
                qr.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(qr, "png", new File(CARD_E, "qr.png"));
        // A new TYPE_INT_RGB image has all pixels zero, which is black, so it holds no code and
        // leads to the decode failure path.
        ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", new File(CARD_E, "black.png"));

        FileBrowser browser = (FileBrowser) press(midlet.getItemCommand(), current());
        assertEquals("选择图片", browser.getTitle());
        // The browser opens on the roots, and choosing E:/ lists the card folder.
        choose(browser, "E:/");
        TextBox box = (TextBox) choose(browser, "qr.png");
        assertEquals("解码文字", box.getTitle());
        assertEquals("decode me", box.getString());

        // Back from the result returns to the same browser, still inside E:/, so the next file can
        // be chosen without going through the roots again.
        assertSame(browser, press(midlet.getBackCommand(), box));
        choose(browser, "black.png");
        // The failure text appears in the same box object, replacing the earlier decoded text.
        assertEquals(NotFoundException.getNotFoundInstance().toString(), box.getString());
        assertSame(midlet.getSplashScreen(), press(midlet.getBackCommand2(), box));

        press(midlet.getItemCommand(), current());
        assertSame(midlet.getSplashScreen(), press(midlet.getCancelCommand1(), browser));
    }

    @Test
    public void encodeSavesTheTextAsAQRPngOnE() throws Exception {
        TextBox box = (TextBox) press(midlet.getItemCommand1(), current());
        assertEquals("编码文字", box.getTitle());
        box.setString("not saved");
        // Cancel leaves the card empty, so nothing is saved unless OK is pressed.
        assertSame(midlet.getSplashScreen(), press(midlet.getCancelCommand(), box));
        assertEquals(0, CARD_E.list().length);

        press(midlet.getItemCommand1(), current());
        box.setString("");
        // Empty text fails to encode; the screen shown is titled for that failure, and no file is
        // written.
        assertEquals("编码失败", press(midlet.getOkCommand(), box).getTitle());
        assertEquals(0, CARD_E.list().length);

        press(midlet.getItemCommand1(), current());
        box.setString("encode me");
        assertSame(midlet.getSplashScreen(), press(midlet.getOkCommand(), box));
        File[] saved = CARD_E.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        // The phone's PNG decoder, unlike ImageIO, refuses a chunk with a wrong CRC-32.
        Image png = Image.createImage(new FileInputStream(saved[0]));
        // The saved image is 200 pixels wide, and reading it back goes through
        // LCDUIImageLuminanceSource and the normal zxing decoder.
        assertEquals(200, png.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new LCDUIImageLuminanceSource(png)));
        assertEquals("encode me", new MultiFormatReader().decode(bitmap).getText());
        // Nor does it check the zlib stream's Adler-32; a strict reader does. IDAT follows IHDR.
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        Inflater inflater = new Inflater();
        // The 8-byte signature and the 25-byte IHDR chunk put IDAT's length field at offset 33 and
        // its data at 41, after the 4-byte type, so the inflater gets exactly the zlib stream.
        inflater.setInput(bytes, 41, ByteBuffer.wrap(bytes, 33, 4).getInt());
        // 200 rows of one filter byte plus 200 RGB pixels make 120,200 bytes. The buffer is one
        // byte larger, so an overlong stream would give a different count, and zlib's inflate
        // throws on a wrong Adler-32 before finished() can hold.
        assertEquals(200 * (1 + 200 * 3), inflater.inflate(new byte[200 * 601 + 1]));
        assertTrue(inflater.finished());
    }
}
