package app;

import java.io.IOException;
import java.io.InputStream;

/**
 * The filter that the bytes of a type-36 batch pass through before they are read as text. No
 * encoding of the batch is known, so the filter takes the bytes as they are: it decodes exactly
 * what an identity encoder produces, i.e. a sender puts the plain UTF-8 lines in base64.
 */
public final class DecodingStream extends InputStream {
    private final InputStream in;

    public DecodingStream(InputStream inputStream) {
        this.in = inputStream;
    }

    public final int read() throws IOException {
        return this.in.read();
    }

    public final int read(byte[] buffer, int off, int len) throws IOException {
        return this.in.read(buffer, off, len);
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
