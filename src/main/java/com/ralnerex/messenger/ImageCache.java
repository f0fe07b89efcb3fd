package com.ralnerex.messenger;

import app.ui.FormItem;
import app.ui.MemoryCache;
import app.ui.RecordStoreCache;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Three levels: decoded images (50 entries), raw bytes in memory, and bytes in the
 * "ebuddyimagecache" record store; placeholders mark URLs already queued.
 */
public final class ImageCache {
  private final MemoryCache memoryCache;

  private final MemoryCache byteCache;

  private final RecordStoreCache recordCache;

  private final AvatarFetchQueue fetchQueue;

  private final Hashtable placeholders;

  private Image noPicture;

  private Image blankPicture;

  /**
   * Create a new image cache.
   *
   * @param recordCacheSize
   *          Maximum size of the persistent store cache for images.
   * @param byteCacheSize
   *          Maximum size of the ram store cache for image byte data.
   */
  private ImageCache(final int recordCacheSize, final int byteCacheSize) {
    this.byteCache = new MemoryCache(byteCacheSize);
    // memory store always keep maximum 50 entries.
    this.memoryCache = new MemoryCache(50);
    this.recordCache = new RecordStoreCache(recordCacheSize,
        "ebuddyimagecache");

    this.fetchQueue = new AvatarFetchQueue(this);

    placeholders = new Hashtable();
    noPicture = Preferences.getInstance().getImage("/no_dp");
    // Thumbnails are 90% of the row height, e.g. ROW_HEIGHT 40 gives 36 pixels square.
    final int size = (FormItem.ROW_HEIGHT * 9) / 10;
    noPicture = Preferences.scaleImage(noPicture, size, size);
    // The blank image matches the thumbnail size.
    blankPicture = createBlankImage(noPicture.getWidth(),
        noPicture.getHeight());
    listeners = new Vector();
  }

  public ImageCache() {
    // Defaults: 500 KB for the record store and 250 KB for in-memory bytes.
    this(500 * 1024, 250 * 1024);
  }

  public final byte[] getDisplayPicture() {
    final byte[] bytes = recordCache.load("mydisplaypicture");
    return bytes;
  }

  public final void setDisplayPicture(final byte[] bytes) {
    recordCache.save("mydisplaypicture", bytes);
  }

  public final void clearDisplayPicture() {
    recordCache.remove("mydisplaypicture");
  }

  private Vector listeners;

  private synchronized void notifyListeners(final String key) {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.elementAt(i);
    }
  }

  /**
   * Clears all of the caches.
   */
  public final void clearCaches() {
    // clear object caches
    memoryCache.clear();
    byteCache.clear();
    // clear the record store cache
    recordCache.clear();
    // clear the placeholder caches
    placeholders.clear();
  }

  /**
   * Load an image from the given url. If the image is not in the cache, its
   * data is requested from the fetch queue and the 'no picture' image is
   * returned meanwhile.
   *
   * @param imageUrl
   *          The url to download the image from.
   * @return The image, or the 'no picture' image if it is not available.
   */
  public final Image loadImage(final String imageUrl) {

    noPicture.getWidth();
    noPicture.getHeight();

    Image result = null;
    if (imageUrl == null) {
      return noPicture;
    }

    // A placeholder hit returns the no-picture image without queueing the URL a second time on
    // every call.
    result = (Image) memoryCache.get(imageUrl);
    if (result == null) {
      // loading place holder image
      result = (Image) placeholders.get(imageUrl);
    }

    // the image was in the memory cache or is already loaded using a place
    // holder
    if (result != null) {
      return result;
    }

    final byte[] imageBytes = loadImageBytes(imageUrl);
    // Only data longer than one byte is decoded; anything else falls through to the no-picture
    // image.
    if (imageBytes != null && imageBytes.length > 1) {
      try {
        result = Image.createImage(imageBytes, 0, imageBytes.length);
      } catch (final IllegalArgumentException notAPicture) {
        // kept as the no-picture image, so the bad data is not decoded again on each paint
        result = noPicture;
      }
      // adjust thumbnail size
      result = Preferences.scaleImage(result, noPicture.getWidth(),
          noPicture.getHeight());
      if (result != null) {
        memoryCache.put(imageUrl, result);
        return result;
      }
    }

    // image not available: return the 'no picture' image
    return noPicture;
  }

  /**
   * Load image data.
   *
   * @param url
   *          The url to fetch this image. If the data is not in the memory
   *          cache, the url is queued for fetching.
   *
   * @return The image data.
   */
  private byte[] loadImageBytes(final String url) {
    if (url == null) {
      throw new IllegalArgumentException("URL can not be null!");
    }
    byte[] result;

    result = (byte[]) byteCache.get(url);

    // On a byte miss, the URL is marked with a placeholder and queued; later calls then return
    // early instead of queueing it again. The mark comes first: a fetch from the record store may
    // end before enqueue returns, and its removal of the mark must not come before the mark.
    if (result == null) {
      placeholders.put(url, noPicture);
      fetchQueue.enqueue(url);
    }
    return result;
  }

  private static Image createBlankImage(final int w, final int h) {
    final int[] rgb = new int[w * h];
    for (int i = 0; i < w * h; i++) {
      // Each pixel is 0xBFF0F0F0: light grey with alpha 0xBF (about 75% opaque), kept because
      // processAlpha is true.
      rgb[i] = 0xBF000000 | 0xF0 << 16 | 0xF0 << 8 | 0xF0;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }

  public final Image getBlankImage() {
    return blankPicture;
  }

  /**
   * Static accessors let AvatarFetcher reach the caches through the instance it was given.
   */
  static RecordStoreCache getRecordCache(final ImageCache self) {
    return self.recordCache;
  }

  static byte[] normalizeBytes(final ImageCache self, final byte[] result) {
    return result;
  }

  /**
   * Bytes are stored before the placeholder is removed, so a loadImage running between the two
   * steps finds the bytes instead of queueing the URL again.
   */
  static void storeAndNotify(final ImageCache self, final String url,
      final byte[] result) {
    self.byteCache.put(url, result);
    self.memoryCache.put(url, null);
    self.placeholders.remove(url);
    self.notifyListeners(url);
  }
}
