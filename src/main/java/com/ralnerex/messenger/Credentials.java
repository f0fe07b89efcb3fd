/*
 * Holds a username and an optional password; the password accessors are synchronized, the username
 * ones are not.
 */
package com.ralnerex.messenger;

public class Credentials {
  private String username;

  private String password;

  public Credentials(final String username) {
    this(username, null);
  }

  public Credentials(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  public final String getUsername() {
    return username;
  }

  protected void setUsername(final String username) {
    if (username == null)
      throw new NullPointerException("username is null");
    this.username = username;
  }

  public final synchronized String getPassword() {
    return password;
  }

  /**
   * Rejects null and returns true only when the value differs from the stored one, so callers can
   * tell whether anything changed.
   */
  public final synchronized boolean setPassword(final String password) {
    if (password == null)
      throw new NullPointerException("password null");
    if (!password.equals(this.password)) {
      this.password = password;
      return true;
    }
    return false;
  }
}
