/*
 * Stand-in for the NetBeans MIDP component org.netbeans.microedition.lcdui.pda.FileBrowser, which
 * no package registry serves. Written from ZXMIDlet's calls alone: a List of the phone's file
 * system roots (JSR-75) whose folders open when chosen, with ".." to go up. Choosing a file hands
 * SELECT_FILE_COMMAND to the command listener, and getSelectedFile() returns that file opened;
 * every other command goes to the listener as it came.
 */
package org.netbeans.microedition.lcdui.pda;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class FileBrowser extends List implements CommandListener {

    public static final Command SELECT_FILE_COMMAND = new Command("Select", Command.OK, 1);

    private static final String UP = "..";
    private static final String FILE_URL = "file:///";

    /** The open folder's path after file:///, such as "E:/"; "" while the roots are listed. */
    private String folder = "";
    private FileConnection selectedFile;
    private CommandListener listener;

    public FileBrowser(Display display) {
        super("", List.IMPLICIT);
        super.setCommandListener(this);
        show("");
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public FileConnection getSelectedFile() {
        return selectedFile;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command != List.SELECT_COMMAND && command != SELECT_FILE_COMMAND) {
            listener.commandAction(command, this);
            return;
        }
        int index = getSelectedIndex();
        if (index < 0) {
            return;
        }
        String name = getString(index);
        if (name.equals(UP)) {
            show(folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
        } else if (name.endsWith("/")) {
            show(folder + name);
        } else {
            try {
                selectedFile = (FileConnection) Connector.open(FILE_URL + folder + name, Connector.READ);
                listener.commandAction(SELECT_FILE_COMMAND, this);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lists the roots when path is "", else the folder at file:///path, with ".." first.
     */
    private void show(String path) {
        try {
            Enumeration names;
            FileConnection dir = null;
            if (path.length() == 0) {
                names = FileSystemRegistry.listRoots();
            } else {
                dir = (FileConnection) Connector.open(FILE_URL + path, Connector.READ);
                names = dir.list();
            }
            deleteAll();
            if (dir != null) {
                append(UP, null);
            }
            while (names.hasMoreElements()) {
                append((String) names.nextElement(), null);
            }
            if (dir != null) {
                dir.close();
            }
            folder = path;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
