/*
 * Stand-in for the NetBeans MIDP component org.netbeans.microedition.lcdui.SplashScreen, which no
 * package registry serves. Written from ZXMIDlet's calls alone: a Canvas that paints its image and
 * text on white and hands DISMISS_COMMAND to its command listener when a key is pressed.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {

    public static final Command DISMISS_COMMAND = new Command("Dismiss", Command.OK, 0);

    private Image image;
    private String text;
    private CommandListener listener;

    public SplashScreen(Display display) {
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
        super.setCommandListener(listener);
    }

    protected void paint(Graphics g) {
        int middle = getHeight() / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, middle, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (text != null) {
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2, middle + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected void keyPressed(int keyCode) {
        if (listener != null) {
            listener.commandAction(DISMISS_COMMAND, this);
        }
    }
}
