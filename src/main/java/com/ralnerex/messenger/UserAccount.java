/*
 * Extends Credentials with the signed-in account's profile and session state: email, display name,
 * session hash, gender, birth date, newsletter choice, presence, away message, avatar URL, one
 * ChatListener, and online and busy flags. Profile setters are synchronized and several return
 * true only when the value changed; online and busy are volatile.
 */
package com.ralnerex.messenger;

import app.ui.ChatListener;

public final class UserAccount extends Credentials {
  public UserAccount(final String username, final String password) {
    super(username, password);
    // The check runs after super has stored the values, but the exception still keeps the object
    // from being returned.
    if ((username == null) || (password == null))
      throw new NullPointerException("user or password null");
  }

  private boolean newsletter;

  private volatile boolean online;

  public final boolean isOnline() {
    return online;
  }

  public final void setOnline(final boolean online) {
    this.online = online;
  }

  private ChatListener listener = null;

  /**
   * Clears the listener only when given the very instance that is set; any other argument leaves
   * it in place.
   */
  public final void removeListener(final ChatListener listener) {
    if (this.listener == listener)
      this.listener = null;
  }

  /**
   * Holds one listener at a time; setting another replaces it.
   */
  public final void setListener(final ChatListener listener) {
    if (this.listener == listener)
      return;
    this.listener = listener;
  }

  private java.lang.String email;

  private java.lang.String sessionHash;

  private char gender;

  private int birthDay, birthMonth, birthYear;

  private boolean loginHidden;

  private volatile boolean busy = false;

  public final boolean hasAwayMessage() {
    return awayMessage != null;
  }

  /**
   * Returns true only for a non-null email that differs from the stored one; null still clears
   * the email but reports false.
   */
  public final synchronized boolean setEmail(final String email) {
    if ((null != email) && (!email.equals(this.email))) {
      this.email = email;
      return true;
    }
    this.email = email;
    return false;
  }

  public final synchronized String getEmail() {
    return email;
  }

  private String displayName;

  /**
   * The name the account shows to buddies and in the header.
   */
  public final synchronized String getDisplayName() {
    return displayName;
  }

  public final synchronized void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public final synchronized void setSessionHash(final String sessionHash) {
    this.sessionHash = sessionHash;
  }

  public final synchronized String getSessionHash() {
    return sessionHash;
  }

  public final synchronized char getGender() {
    return gender;
  }

  public final synchronized void setGender(final char gender) {
    // Lower case is accepted and stored upper case: 'f' becomes 'F', while 'x' throws.
    final char gen = Character.toUpperCase(gender);
    if ((gen != 'M') && (gen != 'F'))
      throw new IllegalArgumentException("Gender must be M of F");
    this.gender = gen;
  }

  public final synchronized void setBirthDay(final int birthDay) {
    this.birthDay = birthDay;
  }

  public final synchronized void setBirthMonth(final int birthMonth) {
    this.birthMonth = birthMonth;
  }

  public final synchronized void setBirthYear(final int birthYear) {
    this.birthYear = birthYear;
  }

  public final synchronized boolean isNewsletter() {
    return newsletter;
  }

  public final synchronized boolean setNewsletter(final boolean newsletter) {
    // Returns whether the value changed, so setting true twice in a row gives false the second
    // time.
    if (newsletter != this.newsletter) {
      this.newsletter = newsletter;
      return true;
    }
    return false;
  }

  public final synchronized java.lang.String getBirthDate() {
    // Numbers are not padded: day 5, month 3, year 1990 give 5-3-1990, and unset fields give
    // 0-0-0.
    return new StringBuffer().append(birthDay).append("-").append(birthMonth)
        .append("-").append(birthYear).toString();
  }

  public final synchronized boolean isLoginHidden() {
    return loginHidden;
  }

  public final synchronized void setLoginHidden(final boolean loginHidden) {
    this.loginHidden = loginHidden;
  }

  private Presence presence = Presence.DEFAULT;

  public final Presence getPresence() {
    return presence;
  }

  public final void setPresence(final Presence presence) {
    this.presence = presence;
  }

  private String awayMessage = null;

  /**
   * With no message, returns the localized click-here prompt when placeHolder is true, otherwise
   * an empty string.
   */
  public final String getAwayMessage(final boolean placeHolder) {
    if (awayMessage != null)
      return awayMessage;
    if (placeHolder)
      return Preferences.getInstance().getString("%TXT_CLICKHERE_PM%");
    return "";
  }

  private boolean firstLoad = true;

  public final void setAwayMessage(final String awayMessage,
      final boolean isMyMessage) {
    String msg = awayMessage;
    // Empty text and the click-here prompt count as no message, so the prompt is never stored.
    if ((msg != null)
        && ((msg.length() == 0) || (msg.equals(Preferences.getInstance()
            .getString("%TXT_CLICKHERE_PM%")))))
      msg = null;
    // on my own new away message
    if ((firstLoad) || isMyMessage || (msg == null)) {
      this.awayMessage = msg;
    }
    // otherwise the current message is kept only if the new one ends with it
    else
      if ((this.awayMessage == null) || (!msg.endsWith(this.awayMessage)))
        this.awayMessage = null;
    // Every call ends the first load, so later messages from others go through the suffix rule:
    // with "out" stored, "gone out" keeps "out" and "back" clears it; the new text is never
    // adopted on that path.
    firstLoad = false;
  }

  /**
   * Is account busy?
   */
  public final boolean isBusy() {
    return busy;
  }

  public final void setBusy(final boolean status) {
    busy = status;
  }

  private String avatarUrl;

  public final void setAvatarUrl(final String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public final String getAvatarUrl() {
    return avatarUrl;
  }

}
