package com.google.zxing.client.j2me;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.netbeans.microedition.lcdui.SplashScreen;
import org.netbeans.microedition.lcdui.pda.FileBrowser;

/**
 * MIDlet with a splash menu that either decodes a QR image chosen in a file browser or encodes
 * typed text into a QR PNG. Every screen and command is created lazily by its getter and then
 * reused, so the identity checks in commandAction stay valid.
 */
public class ZXMIDlet extends MIDlet implements CommandListener {

    private boolean midletPaused = false;
    private Image img;
    private String filename;
    /**
     * These are ARGB values with a full alpha byte, opaque black and opaque white, used directly
     * as pixels by createRGBImage.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private FileBrowser fileBrowser;
    private TextBox textBox;
    private SplashScreen splashScreen;
    private TextBox textBox1;
    private TextBox textBox2;
    private Command backCommand;
    private Command exitCommand;
    private Command backCommand1;
    private Command itemCommand1;
    private Command itemCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command exitCommand1;
    private Command cancelCommand1;
    private Command exitCommand2;
    private Command backCommand2;
    private Command backCommand3;
    private Command helpCommand;
    private Command okCommand1;
    private Command itemCommand2;
    private Image image;

    /**
     *  Initilizes the application.
     *  It is called only once when the MIDlet is started.
     *  The method is called before the
     *  startMIDlet method.
     */
    private void initialize() {
    }

    /**
     *   Performs some processing before the application is started,
     *   and then switches to the given displayable.
     *   This method is called only once when
     *   the application starts initially.
     */
    public void startMIDlet() {
        // On first start the app shows the splash screen.
        switchDisplayable(null, getSplashScreen());
    }

    /*-----------------------------------------------------------------------*/
    /**
     *   Performs some processing when the MIDlet is resumed
     *   from the paused state.
     */
    public void resumeMIDlet() {
    }

    /*-----------------------------------------------------------------------*/
    /**
     *   Switch the current screen from current displayable to next
     *   displayable.
     *
     *   @param alert The alert which to be displayed immediately before switching to the next screen.
     *                (can be null if there is no such alert)
     *   @param nextDisplayable The next Displayable (screen)
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();

        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     *   This method intercept each Command (except the commands added to an alert)
     *   selected by the user, perform some processing
     *   optionally, and delegate processing to the appropriate screen object.
     *
     *   @param displayable The displayable that caused the current command to be invoked.
     *   @param command The Command event to be processed.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Dispatch compares by reference, first the screen and then the command. Only the exact
        // Command instance added to a screen matches, so the three separate exit commands are not
        // interchangeable.
        if (displayable == fileBrowser) {
            if (command == FileBrowser.SELECT_FILE_COMMAND) {
                // The text box is shown before decoding starts, and readFile writes its status and
                // result into that same box.
                switchDisplayable(null, getTextBox());
                readFile();
            } else if (command == cancelCommand1) {
                switchDisplayable(null, getSplashScreen());
            } else if (command == exitCommand) {
                exitMIDlet();
            }
        } else if (displayable == splashScreen) {
            // Dismissing the splash does nothing, so the splash stays current.
            if (command == SplashScreen.DISMISS_COMMAND) {
            } else if (command == exitCommand2) {
                exitMIDlet();
            } else if (command == helpCommand) {
                switchDisplayable(null, getTextBox2());
            } else if (command == itemCommand) {
                switchDisplayable(null, getFileBrowser());
            } else if (command == itemCommand1) {
                switchDisplayable(null, getTextBox1());
            }
        } else if (displayable == textBox) {
            if (command == backCommand) {
                switchDisplayable(null, getFileBrowser());
            } else if (command == backCommand2) {
                switchDisplayable(null, getSplashScreen());
            }
        } else if (displayable == textBox1) {
            if (command == cancelCommand) {
                switchDisplayable(null, getSplashScreen());
            } else if (command == exitCommand1) {
                exitMIDlet();
            } else if (command == okCommand) {
                // Encoding and saving run synchronously inside the command callback, and the
                // splash returns only after the file write finishes or fails, behind an alert
                // when encoding or saving failed.
                switchDisplayable(DoEncode(), getSplashScreen());
            }
        } else if (displayable == textBox2) {
            if (command == okCommand1) {
                switchDisplayable(null, getSplashScreen());
            }
        }
    }

    /**
     *   Returns an initiliazed instance of fileBrowser component.
     *   @return the initialized component instance
     */
    public FileBrowser getFileBrowser() {
        if (fileBrowser == null) {
            fileBrowser = new FileBrowser(getDisplay());
            fileBrowser.setTitle("选择图片");
            fileBrowser.setCommandListener(this);
            fileBrowser.addCommand(FileBrowser.SELECT_FILE_COMMAND);
            fileBrowser.addCommand(getExitCommand());
            fileBrowser.addCommand(getCancelCommand1());
        }
        return fileBrowser;
    }

    /**
     *   Returns an initiliazed instance of textBox component.
     *   @return the initialized component instance
     */
    public TextBox getTextBox() {
        if (textBox == null) {
            // The limit is 7089 characters, the most that a QR code holds, so any decoded text
            // fits.
            textBox = new TextBox("解码文字", "", 7089, TextField.ANY);
            textBox.addCommand(getBackCommand());
            textBox.addCommand(getBackCommand2());
            textBox.setCommandListener(this);
        }
        return textBox;
    }

    /**
     *   Returns an initiliazed instance of splashScreen component.
     *   @return the initialized component instance
     */
    public SplashScreen getSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setTitle("二维码解码程序");
            splashScreen.addCommand(getItemCommand());
            splashScreen.addCommand(getItemCommand1());
            splashScreen.addCommand(getExitCommand2());
            splashScreen.addCommand(getHelpCommand());
            splashScreen.setCommandListener(this);
            splashScreen.setImage(getImage());
            splashScreen.setText("解码图片或编码文字");
        }
        return splashScreen;
    }

    /**
     *   Returns an initiliazed instance of backCommand component.
     *   @return the initialized component instance
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("后退", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     *   Returns an initiliazed instance of exitCommand component.
     *   @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("退出", Command.EXIT, 0);
        }

        return exitCommand;
    }

    /**
     * If the icon resource fails to load, this returns null and the splash receives a null image.
     */
    public Image getImage() {
        if (image == null) {
            try {
                image = Image.createImage("/zxing-icon.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        return image;
    }

    /**
     *   Returns an initiliazed instance of backCommand1 component.
     *   @return the initialized component instance
     */
    public Command getBackCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("后退", Command.BACK, 0);
        }
        return backCommand1;
    }

    /**
     *   Returns an initiliazed instance of itemCommand component.
     *   @return the initialized component instance
     */
    public Command getItemCommand() {
        if (itemCommand == null) {
            itemCommand = new Command("解码", Command.ITEM, 0);
        }
        return itemCommand;
    }

    /**
     *   Returns an initiliazed instance of itemCommand1 component.
     *   @return the initialized component instance
     */
    public Command getItemCommand1() {
        if (itemCommand1 == null) {
            itemCommand1 = new Command("编码", Command.ITEM, 0);
        }
        return itemCommand1;
    }

    /**
     *   Returns an initiliazed instance of textBox1 component.
     *   @return the initialized component instance
     */
    public TextBox getTextBox1() {
        if (textBox1 == null) {
            textBox1 = new TextBox("编码文字", "", 3000, TextField.ANY);
            textBox1.addCommand(getOkCommand());
            textBox1.addCommand(getCancelCommand());
            textBox1.addCommand(getExitCommand1());
            textBox1.setCommandListener(this);
        }
        return textBox1;
    }

    /**
     *   Returns an initiliazed instance of cancelCommand component.
     *   @return the initialized component instance
     */
    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("取消", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("确定", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     *   Returns an initiliazed instance of exitCommand1 component.
     *   @return the initialized component instance
     */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("退出", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    /**
     *   Returns an initiliazed instance of cancelCommand1 component.
     *   @return the initialized component instance
     */
    public Command getCancelCommand1() {
        if (cancelCommand1 == null) {
            cancelCommand1 = new Command("取消", Command.CANCEL, 0);
        }
        return cancelCommand1;
    }

    /**
     *   Returns an initiliazed instance of backCommand2 component.
     *   @return the initialized component instance
     */
    public Command getBackCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new Command("主界面", Command.BACK, 0);
        }
        return backCommand2;
    }

    /**
     *   Returns an initiliazed instance of exitCommand2 component.
     *   @return the initialized component instance
     */
    public Command getExitCommand2() {
        if (exitCommand2 == null) {
            exitCommand2 = new Command("退出", Command.EXIT, 0);
        }
        return exitCommand2;
    }

    /**
     *   Returns an initiliazed instance of backCommand3 component.
     *   @return the initialized component instance
     */
    public Command getBackCommand3() {
        if (backCommand3 == null) {
            backCommand3 = new Command("后退", Command.BACK, 0);
        }
        return backCommand3;
    }

    /**
     *   Returns an initiliazed instance of textBox2 component.
     *   @return the initialized component instance
     */
    public TextBox getTextBox2() {
        if (textBox2 == null) {
            // The initial text must fit within the 172-character maximum, or the TextBox
            // constructor throws IllegalArgumentException.
            textBox2 = new TextBox("关于", "二维码助手\nPowered by Zxing\nVersion 3.1\n版权(C) 2011-2012 sampleauthor\nhttp://weibo.com/sampleauthor\nhttp://code.google.com/p/zxing", 172, TextField.UNEDITABLE);
            textBox2.addCommand(getOkCommand1());
            textBox2.setCommandListener(this);
        }
        return textBox2;
    }

    /**
     *   Returns an initiliazed instance of helpCommand component.
     *   @return the initialized component instance
     */
    public Command getHelpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("关于", Command.HELP, 0);
        }
        return helpCommand;
    }

    /**
     *   Returns an initiliazed instance of okCommand1 component.
     *   @return the initialized component instance
     */
    public Command getOkCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command("确定", Command.OK, 0);
        }
        return okCommand1;
    }

    public Command getItemCommand2() {
        if (itemCommand2 == null) {
            itemCommand2 = new Command("设置", Command.ITEM, 0);
        }
        return itemCommand2;
    }

    /**
     *   Returns a display instance.
     *   @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     *   Exits MIDlet.
     */
    public void exitMIDlet() {
        // This clears the screen and then calls destroyApp itself, because notifyDestroyed does
        // not make the platform call destroyApp.
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     *   Called when MIDlet is started.
     *   Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // The flag tells the first start apart from a resume after pauseApp. initialize and
        // startMIDlet therefore run once, and later startApp calls only resume.
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }

    /**
     *   Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     *   Called to signal the MIDlet to terminate.
     *   @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * This assumes fileBrowser already exists, which holds because it is only called from the
     * browser's select command. A ReaderException or an IOException puts its text in the box. The
     * file and its stream are closed however decoding ends.
     */
    private void readFile() {
        FileConnection textFile = null;
        InputStream fis = null;
        try {
            textFile = fileBrowser.getSelectedFile();
            //创建界面
            getTextBox().setString("正在解码……");
            // 打开文件输入流
            fis = textFile.openInputStream();
            // 使用库里的 Image.createImage 方法读取图片
            img = Image.createImage(fis);
            // 实例化之前给出的图片数据源处理类
            LuminanceSource source = new LCDUIImageLuminanceSource(img);
            // 实例化二进制位图，这里使用Zxing-Java中的如下这个算法
            Binarizer binarizer = new HybridBinarizer(source);
            // 使用BinaryBitmap将二进制位图转换
            BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
            // 初始化解析对象
            MultiFormatReader reader = new MultiFormatReader();
            // Decode failures such as no barcode found arrive as ReaderException subclasses and
            // are caught just below.
            try {
                // 开始解析
                Result result = reader.decode(binaryBitmap);
                // 获取解析结果
                String resultStr = result.getText();
                // 将解析结果设置到界面上
                getTextBox().setString(resultStr);
            } catch (ReaderException ex) {
                getTextBox().setString(ex.toString());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            getTextBox().setString(ex.toString());
        } finally {
            try {
                // 关闭
                if (fis != null) {
                    fis.close();
                }
                if (textFile != null) {
                    textFile.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * This builds a 200x200 opaque black-on-white image from the QR bit matrix. It returns null if
     * QRCodeWriter throws WriterException, or IllegalArgumentException for empty text.
     */
    private Image encode(String content) {
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            int qrWidth = 200;
            int qrHeight = 200;
            BitMatrix qrBitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, qrWidth, qrHeight);
            //通过位矩阵生成 Image 类型数据。和解码类似，它所
            //需要的是处理 dimensions 中的 width 和 heigth，放到 rgb 数据
            //数值里面。创建它，我们需要调用到 createRGBImage 方法
            int[] rgb = new int[qrWidth * qrHeight];
            for (int y = 0; y < qrBitMatrix.getHeight(); y++) {
                for (int x = 0; x < qrWidth; x++) {
                    int offset = y * qrWidth;
                    // A set bit becomes opaque black and a clear bit becomes opaque white.
                    rgb[offset + x] = qrBitMatrix.get(x, y) ? BLACK : WHITE;
                }
            }
            // processAlpha is false, so the alpha byte of each ARGB value is ignored.
            return Image.createRGBImage(rgb, qrWidth, qrHeight, false);
        } catch (WriterException ex) {
            ex.printStackTrace();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    private Image qrCodeImage;

    /**
     * Returns null once the PNG is written, else an alert that tells of the failure.
     */
    private Alert saveQRCodeImage() {
        byte[] pngData = PNGEncoder.toPNG(qrCodeImage, false);
        Connection c = null;
        OutputStream outputStream = null;

        filename = Long.toString(new Date().getTime()) + ".png";
        try {
            String path = "E:/" + filename;
            // A READ_WRITE FileConnection is needed so the file can be created when it is missing
            // and then written.
            c = Connector.open("file:///" + path, Connector.READ_WRITE);
            FileConnection fc = (FileConnection) c;
            // create() is called only for a new file. An existing file with the same name is
            // opened for output without being recreated.
            if (!fc.exists()) {
                fc.create();
            }
            outputStream = fc.openOutputStream();
            outputStream.write(pngData);
            outputStream.close();
            fc.close();
        } catch (IOException ioe) {
            System.out.println("IOException: " + ioe.getMessage());
            return new Alert("保存失败", ioe.toString(), null, AlertType.ERROR);
        } catch (SecurityException se) {
            System.out.println("Security exception:" + se.getMessage());
            return new Alert("保存失败", se.toString(), null, AlertType.ERROR);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (IOException ioe) {
            }
        }
        return null;
    }

    /**
     * Returns null once the QR PNG is saved, else an alert that tells why it is not.
     */
    private Alert DoEncode() {
        // The text is read at OK time from textBox1, whose 3000-character limit caps the content
        // passed to the encoder.
        qrCodeImage = encode(textBox1.getString());
        if (qrCodeImage == null) {
            return new Alert("编码失败", null, null, AlertType.ERROR);
        }
        return saveQRCodeImage();
    }
}
