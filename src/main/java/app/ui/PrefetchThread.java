/*
 * A thread whose run passes its PhotoBrowser and file entry to PhotoBrowser.listDirectoryFor and
 * does nothing else.
 */
package app.ui;

public final class PrefetchThread extends Thread {
    
    private final FileEntry fileEntry;
    private final PhotoBrowser photoBrowser;
    
    PrefetchThread(PhotoBrowser photoBrowser, final FileEntry fileEntry) {
        this.photoBrowser = photoBrowser;
        this.fileEntry = fileEntry;
    }
    
    public final void run() {
        PhotoBrowser.listDirectoryFor(this.photoBrowser, this.fileEntry);
    }
}
