/*
 * Loads one file through PhotoBrowser on a background thread. When the entry's type is 1 and
 * PhotoBrowser accepts the data's size, it decodes the bytes into an Image, then hands the bytes
 * and the image back through notifyImageLoaded.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ImageDecodeThread extends Thread {
    private final FileEntry fileEntry;
    private final PhotoBrowser photoBrowser;
    
    ImageDecodeThread(PhotoBrowser photoBrowser, final FileEntry fileEntry) {
        this.photoBrowser = photoBrowser;
        this.fileEntry = fileEntry;
    }
    
    public final void run() {
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        // Both limits scale with the free memory measured after a collection: 9,000,000 free bytes
        // allow reading 1,500,000 and decoding 1,000,000.
        final int readLimit = (int)(freeMemory / 6L);
        final int decodeLimit = (int)(freeMemory / 9L);
        final byte[] data = PhotoBrowser.readFileFor(this.photoBrowser, this.fileEntry, readLimit);
        if (data != null) {
            Image image = null;
            if (this.fileEntry.getType() == 1 && PhotoBrowser.isJpegSmallEnough(this.photoBrowser, data, decodeLimit)) {
                try {
                    // Data that cannot be decoded leaves image null, but the bytes are still
                    // reported.
                    image = Image.createImage(data, 0, data.length);
                }
                catch (IllegalArgumentException ex) {}
            }
            PhotoBrowser.notifyImageLoaded(this.photoBrowser, data, image);
        }
        else {
            PhotoBrowser.notifyImageLoaded(this.photoBrowser, null, null);
        }
    }
}
