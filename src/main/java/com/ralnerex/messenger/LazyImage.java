/*
 * Decodes an image on first request from a stored entry, either record-store bytes or a classpath
 * resource, and keeps it until clear drops it so the next getImage reads it again.
 */
package com.ralnerex.messenger;

import app.ui.RecordStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 *
 * Lazily loaded image.
 *
 */
public final class LazyImage {
  private final String path;

  private Image image;

  private final int offset;

  private final boolean fromRegistry;

  public LazyImage(final String path, final boolean fromRegistry,
      final int offset) {
    this.path = path;
    this.offset = offset;
    this.fromRegistry = fromRegistry;
  }

  public final void clear() {
    image = null;
  }

  public final Image getImage() {
    // A null image means not yet loaded or the last attempt failed, so each call tries again until
    // a decode succeeds.
    if (image == null) {

      InputStream inputStream = null;

      // Entry layout at the offset: a UTF descriptor, an int length, then the
      // image bytes.
      try {
        // Records are read whole into memory; resources resolve through the MIDlet's class, so
        // path follows Class.getResourceAsStream rules, and a missing source makes getImage return
        // null.
        if (fromRegistry) {
          final byte[] bytes = RecordStoreUtil.loadRecords(path);
          if (bytes != null) {
            inputStream = new ByteArrayInputStream(bytes);
          }
        } else {
          inputStream = AppMIDlet.getInstance().getClass()
              .getResourceAsStream(path);
        }

        // check if resource was found
        if (inputStream == null)
          return image;
        final DataInputStream dataInput = new DataInputStream(inputStream);
        // skip to the image entry
        dataInput.skip(offset);
        // jump over image descriptor data (currently not used)
        dataInput.readUTF();

        final int bytesAvailable = dataInput.readInt();

        final byte[] bytes = new byte[bytesAvailable];
        int totalRead = 0;
        int bytesRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the declared length
        // is reached or read reports no data.
        while ((totalRead < bytesAvailable)
            && ((bytesRead = dataInput.read(bytes, totalRead, bytesAvailable
                - totalRead)) > 0))
          totalRead += bytesRead;

        // create image
        image = Image.createImage(bytes, 0, bytes.length);
      } catch (final IOException ignored) {
      } finally {
        // Closing here covers both the success path and a swallowed IOException, which leaves
        // image null.
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (final IOException ignored) {
          }
        }
      }
    }
    return image;
  }
}
