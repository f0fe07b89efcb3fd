/*
 * Single shared browser over the device file system that lists directories, tracks and saves the
 * current folder, and reads image files for display. Construction first lists the file-system
 * roots into a root entry, then walks the saved or system photo directory from those roots, so the
 * two steps must run in that order. Listings and image reads are reached through static forwarding
 * methods, and results go to every registered CommandHandler through showFolder or
 * onImageSelected. Failures while listing, scanning or reading are swallowed, leaving partial or
 * null results rather than exceptions.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.CommandHandler;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.SettingsStore;

public final class PhotoBrowser {
    /**
     * Unnamed top entry whose children are the file-system roots; it is never saved as the current
     * folder.
     */
    private final FileEntry rootDir;
    private final Vector listeners;
    /**
     * Null means the root is current; see getCurrentDir.
     */
    private FileEntry currentDir;
    private final SettingsStore settings;
    public static PhotoBrowser instance;

    static {
        Static.regClass(5);
        initStatics();
    }

    /**
     * Lazy creation without synchronization; the first caller triggers the root listing and the
     * photo directory scan.
     */
    public static PhotoBrowser getInstance() {
        if (instance == null) {
            instance = new PhotoBrowser();
        }
        return instance;
    }

    private PhotoBrowser() {
        settings = MessengerApp.getInstance().getSettings();
        rootDir = new FileEntry(null, "", 0);
        listeners = new Vector();
        // Must run before the scan, because findChildByName only matches roots already added to
        // rootDir.
        listDirectory(null);
        scanPhotoDirectory();
    }

    private void scanPhotoDirectory() {
        FileEntry f = null;
        try {
            String url = settings.getPhotoDirectory();
            if (url == null) url = System.getProperty("fileconn.dir.photos");
            if (url != null && !url.equals("") && url.startsWith("file:///")) {
                url = url.substring("file:///".length());
                // The trailing slash makes indexOf find the last segment and keeps it ending in /,
                // which createEntry treats as a directory.
                if (!url.endsWith("/")) url += "/";
                int i = url.indexOf("/");
                while (i != -1) {
                    String dirName = url.substring(0, i + 1);
                    url = url.substring(i + 1);
                    if (f == null) f = findChildByName(dirName);
                    else f = createEntry(f, dirName);
                    f.setStale(true);
                    i = url.indexOf("/");
                }
                setCurrentDir(f);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Case-insensitive match among root entries only; returns null when nothing matches.
     */
    private FileEntry findChildByName(String name) {
        for (Enumeration e = rootDir.elements(); e.hasMoreElements();) {
            FileEntry child = (FileEntry)e.nextElement();
            if (name.toLowerCase().equals(child.getName().toLowerCase())) return child;
        }
        return null;
    }

    /**
     * Duplicates are ignored, so a handler is notified at most once per event.
     */
    public final void addListener(CommandHandler handler) {
        if (!listeners.contains(handler)) listeners.addElement(handler);
    }

    /**
     * True only when the fileexplorer preference is exactly 1 and both optional file connection
     * classes can be loaded.
     */
    public static boolean isFileExplorerAvailable() {
        boolean fileExplorerEnabled = Preferences.getInstance().getValue("fileexplorer").equals("1");
        if (fileExplorerEnabled) {
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                Class.forName("javax.microedition.io.file.FileSystemRegistry");
            } catch (ClassNotFoundException exception) {
                fileExplorerEnabled = false;
            }
        }
        return fileExplorerEnabled;
    }

    public final void loadDirectoryAsync(FileEntry f) {
        new PrefetchThread(this, f).start();
    }

    /**
     * Fills a directory entry once, then makes it current and tells every listener to show it. A
     * null argument lists the file-system roots into rootDir. A stale entry is refreshed first,
     * and an entry that is already loaded is not listed again. Nothing happens when the file
     * explorer is unavailable.
     */
    private void listDirectory(FileEntry f) {
        if (!isFileExplorerAvailable()) {
            return;
        }
        if (f != null && f.isStale()) f.refresh();
        if (f == null || !f.isLoaded()) {
            FileConnection conn = null;
            try {
                Enumeration dirElems = null;
                boolean filterOnlyDrives = false;
                if (f == null) {
                    dirElems = FileSystemRegistry.listRoots();
                    f = rootDir;
                    String device = Preferences.getInstance().getValue("device");
                    boolean somethingWrongWithNokia = device.startsWith("nokia");
                    if (somethingWrongWithNokia) filterOnlyDrives = true;
                } else {
                    String url = f.getUrl();
                    // Mode 1 is read-only access; only a URL ending in / is listed, so a file URL
                    // yields no children.
                    conn = (FileConnection)Connector.open(url, 1);
                    if (url.endsWith("/")) dirElems = conn.list();
                }
                if (dirElems != null) {
                    while (dirElems.hasMoreElements()) {
                        String child = (String)dirElems.nextElement();
                        // With the device filter on, only roots ending in :/ are kept; createEntry
                        // drops names that are neither images nor directories.
                        if (filterOnlyDrives && !child.endsWith(":/"));
                        else createEntry(f, child);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (conn != null) try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        // Runs even when listing failed, so listeners still get the entry, possibly with no
        // children.
        setCurrentDir(f);
        for (int i = 0; i < listeners.size(); ++i) {
            CommandHandler listener = (CommandHandler)listeners.elementAt(i);
            listener.showFolder(f);
        }
    }

    /**
     * Classifies by name suffix, ignoring case for images: jpg or jpeg give 1, gif 2, png 3, and a
     * trailing slash 0. Any other name creates nothing and returns null.
     */
    private static FileEntry createEntry(FileEntry parent, String name) {
        int type = -1;
        if (name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("jpeg"))
            type = 1;
        else
        if (name.toLowerCase().endsWith("png"))
            type = 3;
        else
        if (name.toLowerCase().endsWith("gif"))
            type = 2;
        else
        if (name.endsWith("/"))
            type = 0;
        if (type != -1) {
            FileEntry newEntry = new FileEntry(parent, name, type);
            parent.addChild(newEntry);
            return newEntry;
        }
        return null;
    }

    public final void loadThumbnailsAsync(FileEntry f) {
        new ImageDecodeThread(this, f).start();
    }

    /**
     * Returns the whole file, or a JPEG re-encoded by scaleJpeg when the file is at or above a
     * fixed size limit, or above maxFileSize on devices whose series preference lacks the prefix
     * checked here. Returns null on any failure or when scaling produces nothing, and closes both
     * the stream and the connection in every case.
     */
    private byte[] readFileBytes(FileEntry f, int maxFileSize) {
        FileConnection conn = null;
        InputStream is = null;
        byte bytes[] = null;
        try {
            conn = (FileConnection)Connector.open(f.getUrl(), 1);
            int fileSize = (int)conn.fileSize();
            boolean isS60 = Preferences.getInstance().getValue("series").startsWith("S60");
            if (fileSize >= 0x1e848000 || !isS60 && fileSize > maxFileSize) bytes = scaleJpeg(is = conn.openInputStream(), fileSize);
            else {
                is = conn.openInputStream();
                bytes = new byte[fileSize];
                new DataInputStream(is).readFully(bytes);
            }
        } catch (Exception e) {
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException ioexception) {
            }
            if (conn != null) try {
                conn.close();
            } catch (IOException ioexception1) {
            }
        }
        return bytes;
    }

    /**
     * Shrinks a JPEG so its longer side is 300 pixels, re-encoded at quality 70, when the platform
     * reports both image encoding and post-processing support. Example: 800x600 becomes 300x225,
     * since 600*300/800 = 225 with integer division. Returns null when that support is missing,
     * when neither side exceeds 300, or on any error.
     */
    private static byte[] scaleJpeg(InputStream in, int inputSize) {
        byte result[] = null;
        String mediaCapabilities = System.getProperty("supports.mediacapabilities");
        if (mediaCapabilities.indexOf("imageencoding") != -1 && mediaCapabilities.indexOf("imagepostprocessing") != -1) {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                MediaProcessor mp = GlobalManager.createMediaProcessor("image/jpeg");
                mp.setInput(in, inputSize);
                mp.setOutput(bos);
                ImageFormatControl ifc = (ImageFormatControl)mp.getControl("javax.microedition.amms.control.ImageFormatControl");
                ifc.setFormat("image/jpeg");
                ifc.setParameter("version type", "JPEG");
                ifc.setParameter("quality", 70);
                ImageTransformControl itc = (ImageTransformControl)mp.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
                int iWidth = itc.getSourceWidth();
                int iHeight = itc.getSourceHeight();
                int maxDimension = 300;
                if (iWidth > maxDimension || iHeight > maxDimension) {
                    int width;
                    int height;
                    if (iWidth > iHeight) {
                        width = maxDimension;
                        height = iHeight * maxDimension / iWidth;
                    } else {
                        width = iWidth * maxDimension / iHeight;
                        height = maxDimension;
                    }
                    itc.setTargetSize(width, height, 0);
                    mp.complete();
                    result = bos.toByteArray();
                }
            } catch (Throwable throwable) {
            } finally {
                if (bos != null) try {
                    bos.close();
                } catch (IOException ioexception) {
                }
            }
        }
        return result;
    }

    /**
     * Never returns null; falls back to the root entry.
     */
    public final FileEntry getCurrentDir() {
        if (currentDir == null) return rootDir;
        else return currentDir;
    }

    /**
     * Saves the folder URL for non-root entries; a null folder clears the saved value, and the
     * root leaves it unchanged.
     */
    private void setCurrentDir(FileEntry f) {
        currentDir = f;
        if (f == null) settings.setPhotoDirectory(null);
        else if (f.getParent() != null) settings.setPhotoDirectory(f.getUrl());
    }

    /**
     * Static forwarders that reach private members of the given instance.
     */
    static void listDirectoryFor(PhotoBrowser photobrowser, FileEntry f) {
        photobrowser.listDirectory(f);
    }

    static byte[] readFileFor(PhotoBrowser photobrowser, FileEntry f, int maxFileSize) {
        return photobrowser.readFileBytes(f, maxFileSize);
    }

    // Walks the JPEG markers up to the SOF0 frame and compares its pixel count with the limit.
    static boolean isJpegSmallEnough(PhotoBrowser photobrowser, byte data[], int maxPixels) {
        // Requires the JPEG start marker FF D8. Each later segment is an FF marker byte and a
        // two-byte big-endian length that counts itself, hence the skip of blockLength - 2. SOF0
        // holds a precision byte and then height and width. If no SOF0 is reached, both stay at
        // the int maximum, so the product exceeds any limit and the result is false. Example:
        // 640x480 gives 307200 pixels.
        int offset = 0;
        if (data.length > 1 && (0xff & data[offset++]) == 255 && (0xff & data[offset++]) == 216) {
            int height = 0x7fffffff;
            int width = 0x7fffffff;
            while (offset + 8 < data.length && (0xff & data[offset++]) == 255) {
                int marker = 0xff & data[offset++];
                int blockLength = (0xff & data[offset++]) << 8 | 0xff & data[offset++];
                if (marker == 192) {
                    offset++;
                    height = (0xff & data[offset++]) << 8 | 0xff & data[offset++];
                    width = (0xff & data[offset++]) << 8 | 0xff & data[offset];
                    break;
                }
                offset += blockLength - 2;
            }
            // The long cast keeps the product of two large dimensions from overflowing.
            return (long) width * height <= maxPixels;
        } else {
            return false;
        }
    }

    static void notifyImageLoaded(PhotoBrowser photobrowser, byte data[], Image image) {
        // Collects garbage before handing the image to each listener.
        System.gc();
        for (int i = 0; i < photobrowser.listeners.size(); ++i) {
            CommandHandler listener = (CommandHandler)photobrowser.listeners.elementAt(i);
            listener.onImageSelected(data, image);
        }
    }

    public static void initStatics() {
    }

}
