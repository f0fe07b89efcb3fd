package com.ralnerex.messenger;

import app.ui.TextUtil;

public final class AvatarFetcher implements Runnable {

  /**
   * The URL of this request.
   */
  private final String key;

  private final Integer failures;

  private final AvatarFetchQueue cache;

  AvatarFetcher(final AvatarFetchQueue cache, final String key,
      final Integer failures) {
    this.cache = cache;
    this.key = key;
    this.failures = failures;
  }

  /**
   * The record store is tried first, and the network only on a miss; downloaded bytes are saved
   * there before being put in memory.
   */
  public final void run() {
    boolean downloaded = false;
    try {
      byte[] imageBytes = ImageCache.getRecordCache(AvatarFetchQueue.getImageCache(cache)).load(key);
      // image not in the record store, try to fetch it
      if (imageBytes == null) {
        imageBytes = TextUtil.download(key, true);
        // image fetched successfully
        if ((imageBytes != null) && (imageBytes.length > 0)) {
          // normalize it
          imageBytes = ImageCache.normalizeBytes(AvatarFetchQueue.getImageCache(cache), imageBytes);
          // and save it
          ImageCache.getRecordCache(AvatarFetchQueue.getImageCache(cache)).save(key, imageBytes);
          downloaded = true;
        }
      }

      // successfully recovered an image:
      if (imageBytes != null) {
        ImageCache.storeAndNotify(AvatarFetchQueue.getImageCache(cache), key, imageBytes);
        // clear failures for this attempt
        AvatarFetchQueue.getFailures(cache).remove(key);
      }
    } catch (final Exception e) {
      // save the failure
      Integer failureCount;
      // Any exception raises the count passed in at construction, e.g. 2 becomes 3, while a
      // successful load removes it.
      if (failures == null) {
        failureCount = new Integer(1);
      } else {
        final int nextCount = failures.intValue() + 1;
        failureCount = new Integer(nextCount);
      }
      AvatarFetchQueue.getFailures(cache).put(key, failureCount);
    }

    // whatever happened, remove this url from the pending list
    AvatarFetchQueue.getPending(cache).removeElement(key);

    // pause after a download
    if (downloaded) {
      // Pauses only after a real download, which spaces out network requests.
      try {
        Thread.sleep(2000);
      } catch (final InterruptedException e) {
      }
    }
  }

}
