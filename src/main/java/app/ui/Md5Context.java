package app.ui;

/** State of an MD5 computation. */
public final class Md5Context {

  /** The 64-byte input block buffer */
  byte[] buffer = new byte[64];
  /** The current four states the digest has reached (32-bits each = 128-bits total) */
  int[] state;
  /** The number of bytes that have been "digested" */
  long byteCount = 0;
  /** Creates a new empty MD5 "context" */
  public Md5Context(Md5Source ignoreThisParam) {
    state = new int[4];
    // Initialize in accordance with the standard
    state[0] = 1732584193;
    state[1] = -271733879;
    state[2] = -1732584194;
    state[3] = 271733878;
  }
  /** Creates a new MD5 "context" that is exactly like an existing one */
  public Md5Context(Md5Source ignoreThisParam, Md5Context oldContext) {
    // The parameter is unused. Arrays are copied element by element, so the new context shares no
    // arrays with oldContext.
    this(ignoreThisParam);
    // Make the current Md5Context a replica of an existing Md5Context
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = oldContext.buffer[i];
    }
    for (int i = 0; i < state.length; i++) {
      state[i] = oldContext.state[i];
    }
    byteCount = oldContext.byteCount;
  }
}
