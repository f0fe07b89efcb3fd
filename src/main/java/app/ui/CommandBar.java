/*
 * Draws and drives a three-slot soft-key bar along the bottom of the screen: slot 0 is
 * left-aligned, slot 1 centred and slot 2 right-aligned. setLabel lays out each slot's text into a
 * cached image and records its action, popup targets and data. Key presses arrive through onKey
 * and taps through handlePointer, and a handled key or tap ends in activateLabel, which opens a
 * popup or sends a ComposeResult to the app's command handler. While the soft-key codes are not
 * yet known, the next key pressed on the left-key and right-key screens is stored as that soft
 * key. The geometry in barHeight, labelY and labelX must be recomputed through relayout or
 * updateFontSize after the screen or font changes.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBar
        implements Layoutable {

    /**
     * False while the soft-key codes are still to be learned; onKey and handlePointer then treat
     * key input as configuration rather than as label activation.
     */
    private boolean initialized;
    private final MessengerApp app;
    private final Preferences theme;
    private final MainScreen owner;
    /**
     * Key codes that activate slots 0 and 2 once initialized; -999 stands for a learned key code
     * of 0.
     */
    private int selectedKeyLeft;
    private int selectedKeyRight;
    private final int[] labelX;
    private int labelY;
    /**
     * Per slot, the laid-out text produced by TextLayout; null means paint draws nothing for that
     * slot.
     */
    private final Object[][] labelImages;
    private final String[] labelTexts;
    private final Object[] labelData;
    private final int[] labelActions;
    /**
     * Per slot, the choices of a popup menu; when non-null they take precedence over labelActions
     * in activateLabel.
     */
    private final ComposeResult[][] labelTargets;
    private int barHeight;
    private Image barImage;
    /**
     * Per slot, a non-zero value makes paint draw a highlight box behind the label; clearSelection
     * resets only slot 0.
     */
    private int[] labelFlags;

    public CommandBar(MainScreen owner, MessengerApp app) {
        initialized = false;
        this.app = app;
        this.owner = owner;
        theme = Preferences.getInstance();
        labelX = new int[3];
        // Text is placed one font metric plus 2 pixels above the bottom edge, inside a bar that is
        // that metric plus 4 tall.
        labelY = SplashCanvas.getScreenHeight() - theme.getMetric(0) - 2;
        labelTexts = new String[3];
        labelData = new Object[3];
        labelFlags = new int[3];
        labelImages = new Object[3][];
        labelActions = new int[3];
        labelTargets = new ComposeResult[3][];
        // barHeight has to be set before buildBarImage, which sizes the bar and its gradients from
        // it.
        barHeight = theme.getMetric(0) + 4;
        buildBarImage();
    }

    public final void init() {
        // Category 3 takes the soft keys from stored settings instead of the theme; a non-numeric
        // category leaves this false and the theme keys are used.
        boolean historyOnly = false;
        try {
            int i = Integer.parseInt(theme.getString("category"));

            if (i == 3) {
                historyOnly = true;

            }
        } catch (NumberFormatException e) {
        }
        if (historyOnly) {
            // A stored left key of 0 means none has been learned yet, so the bar stays
            // uninitialized and onKey will capture the keys.
            if (app.getSettings().getLeftKey() != 0) {
                selectedKeyLeft = app.getSettings().getLeftKey();
                selectedKeyRight = app.getSettings().getRightKey();
                initialized = true;
            } else {
                initialized = false;

            }
        } else {
            selectedKeyLeft = Integer.parseInt(theme.getString("leftkey"));
            selectedKeyRight = Integer.parseInt(theme.getString("rightkey"));
            initialized = true;
        }
    }

    private void buildBarImage() {
        // The highlight covers the lower half of the bar and the shadow the quarter just above it,
        // over a flat 0x333333 fill; anchor 20 is TOP|LEFT. For barHeight 20 the highlight spans y
        // 10 to 19 and the shadow y 5 to 9.
        Image barHighlight = Preferences.createGradient(SplashCanvas.getScreenWidth(), barHeight / 2, 0x1e1e1e, 0);
        Image barShadow = Preferences.createGradient(SplashCanvas.getScreenWidth(), barHeight / 4, 0x333333, 0x1e1e1e);
        barImage = Image.createImage(SplashCanvas.getScreenWidth(), barHeight);
        Graphics g = barImage.getGraphics();
        g.setColor(0x333333);
        g.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
        g.drawImage(barHighlight, 0, barHeight - barHighlight.getHeight(), 20);
        g.drawImage(barShadow, 0, barHeight - barShadow.getHeight() - barHighlight.getHeight(), 20);
    }

    public final void clearAllLabels() {
        // Action -1 makes activateLabel ignore a slot even if it had text.
        setLabel(0, null, -1, null);
        setLabel(1, null, -1, null);
        setLabel(2, null, -1, null);
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final void setLabel(int labelIndex, String text, int action, ComposeResult targets[], Object data) {
        // A null text or an empty targets array clears the slot's text, image, data and flag; its
        // action and targets stay, but activateLabel ignores a slot whose text is null.
        if (text == null || targets != null && targets.length == 0) {
            labelTexts[labelIndex] = null;
            labelImages[labelIndex] = null;
            labelData[labelIndex] = null;
            labelFlags[labelIndex] = 0;
        } else {
            // Each slot gets a third of the screen; longer text is cut to the first wrapped line
            // that fits with room for a trailing dot. On a 240-pixel screen the limit is 80
            // pixels, so the wrap width is 80 minus the dot's width.
            int maxWidth = SplashCanvas.getScreenWidth() / 3;

            if (theme.measureWidth(text, Network.unknown, 0) > maxWidth) {
                String stripped = theme.wrapText(text, maxWidth - theme.measureWidth(".", Network.unknown, 0), Network.unknown, 0)[0];
                text = (new StringBuffer()).append(stripped).append(".").toString();
            }
            // Layout is redone only when the text changes, so repeated calls with the same text
            // just update action, targets and data.
            if (!text.equals(labelTexts[labelIndex])) {
                labelTexts[labelIndex] = text;
                String markup;
                if (labelIndex == 0) {
                    // The markup prefix sets the text colour: white for slots 0 and 2, orange for
                    // the centre slot.
                    markup = (new StringBuffer()).append("`c").append(Integer.toHexString(0xffffff)).append("`").append(text).toString();
                    labelX[labelIndex] = 2;
                } else if (labelIndex == 1) {
                    markup = (new StringBuffer()).append("`c").append(Integer.toHexString(0xe96d1f)).append("`").append(text).toString();
                    // The subtraction binds before the shift, so this is (screen width - text
                    // width) / 2, centring the label.
                    labelX[labelIndex] = SplashCanvas.getScreenWidth() - theme.measureWidth(markup, Network.unknown, 0) >> 1;
                } else {

                    markup = (new StringBuffer()).append("`c").append(Integer.toHexString(0xffffff)).append("`").append(text).toString();
                    labelX[labelIndex] = (SplashCanvas.getScreenWidth() - theme.measureWidth(markup, Network.unknown, 0)) - 2;
                }
                labelImages[labelIndex] = (new TextLayout(markup)).layout(false);
            }
            labelActions[labelIndex] = action;
            labelTargets[labelIndex] = targets;
            labelData[labelIndex] = data;
        }
    }

    public final void setLabel(int labelIndex, String text, int action, ComposeResult targets[]) {
        setLabel(labelIndex, text, action, targets, null);
    }

    /**
     * Recomputes the bar image and label positions for the current screen size; the cached label
     * images are not laid out again.
     */
    public final void relayout() {
        buildBarImage();
        labelY = SplashCanvas.getScreenHeight() - theme.getMetric(0) - 2;
        labelX[0] = 2;
        // A cleared slot holds null text, which StringBuffer appends as "null"; the position
        // computed from it is not used, because paint skips slots without an image.
        String centerMarkup = (new StringBuffer()).append("`c").append(Integer.toHexString(0xa9cbec)).append("`").append(labelTexts[1]).toString();
        labelX[1] = SplashCanvas.getScreenWidth() - theme.measureWidth(centerMarkup, Network.unknown, 0) >> 1;
        String rightMarkup = (new StringBuffer()).append("`c").append(Integer.toHexString(0xffffff)).append("`").append(labelTexts[2]).toString();
        labelX[2] = SplashCanvas.getScreenWidth() - theme.measureWidth(rightMarkup, Network.unknown, 0) - 2;
    }

    public final void pointerEvent(int x, int y, int type) {
        // Discards handlePointer's result; callers that need to know whether the tap was used call
        // handlePointer directly.
        handlePointer(x, y, type);
    }

    public final boolean handlePointer(int x, int y, int type) {
        boolean consumed = false;
        // Only press events of type 1 on or below the label row are handled, and the bar is split
        // into thirds. On a 240-pixel screen x below 80 is left, x above 160 is right, and 80 to
        // 160 is the centre.
        if (type == 1 && y >= labelY) {
            if (x < SplashCanvas.getScreenWidth() / 3) {
                // While keys are being learned, a tap on a side replays the key code already
                // stored for that side through onKey, whose false return means handled.
                if (!initialized) {
                    consumed = !onKey(selectedKeyLeft);
                } else {
                    activateLabel(0);
                    consumed = true;
                }
            } else if (x > (SplashCanvas.getScreenWidth() << 1) / 3) {
                if (!initialized) {
                    consumed = !onKey(selectedKeyRight);
                } else {
                    activateLabel(2);
                    consumed = true;
                }
            } else {

                // The centre slot takes no part in key learning and is activated directly.
                consumed = !activateLabel(1);
            }
            if (consumed) {
                // A handled tap stores this bar in MainScreen.pointerCapture.
                MainScreen.pointerCapture = this;
            }
        }
        return consumed;
    }

    /**
     * Returns false when the key was handled and true when it should pass on to other handlers.
     */
    public final boolean onKey(int key) {
        if (!initialized) {
            // While keys are being learned, the current screen decides which soft key the pressed
            // key becomes. The left key is stored without saving; settings are saved and the bar
            // marked initialized only after the right key.
            if (owner.getCurrentScreen() == Screen.SCREEN_LEFT_KEY) {
                // a stored key of 0 means "not configured", so keep it distinct
                if (key == 0) {
                    key = -999;
                }
                selectedKeyLeft = key;
                app.getSettings().setLeftKey(key);
                activateLabel(0);
                return false;
            }
            if (owner.getCurrentScreen() == Screen.SCREEN_RIGHT_KEY) {
                if (key == 0) {
                    key = -999;
                }
                selectedKeyRight = key;
                app.getSettings().setRightKey(key);
                app.getSettings().saveSettings();
                initialized = true;

                activateLabel(2);
                return false;
            }
        } else {
            if (key == selectedKeyLeft) {
                activateLabel(0);
                return false;
            }
            if (key == selectedKeyRight) {
                activateLabel(2);
                return false;
            }
        }
        return true;
    }

    public final boolean activateCenter() {
        return activateLabel(1);
    }

    /**
     * Returns false after acting, and true when the slot has no text, or has no targets and a
     * negative action.
     */
    private boolean activateLabel(int labelIndex) {
        if (labelTexts[labelIndex] != null) {
            if (labelTargets[labelIndex] != null) {
                // Each target's data must be a String, since it becomes that popup item's text.
                String labels[] = new String[labelTargets[labelIndex].length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = (String) labelTargets[labelIndex][i].getData();
                }

                UiEvent uiEvent = new UiEvent("", labels, labelTargets[labelIndex], app.getCommandHandler(), owner);

                // The popup is 80% of the screen width, e.g. 192 pixels on a 240-pixel screen, and
                // opens with index 1 selected.
                uiEvent.setWidth(SplashCanvas.getScreenWidth() * 80 / 100);

                uiEvent.setSelectedIndex(1);

                owner.dispatchUiEvent(uiEvent);
                return false;
            } else if (labelActions[labelIndex] >= 0) {
                app.getCommandHandler().handleEvent(new ComposeResult(owner, labelActions[labelIndex], labelTexts[labelIndex], labelData[labelIndex]));
                return false;
            }
        }
        return true;
    }

    public final int getBarHeight() {
        return barHeight;
    }

    public final void clearSelection(int x, int y) {
        labelFlags[0] = 0;
    }

    public final int getLabelAction(int labelIndex) {
        return labelActions[labelIndex];
    }

    /**
     * Returns its argument unchanged, as getRowHeight does, while getHeight and getWidth report 0.
     */
    public final int getColumnWidth(int barIndex) {
        return barIndex;
    }

    public final int getRowHeight(int labelIndex) {
        return labelIndex;
    }

    public final int getHeight() {
        return 0;
    }

    public final int getWidth() {
        return 0;
    }

    public final void updateFontSize() {
        // Font size setting "3" makes the text height 1.4 times the metric, rounded down: for a
        // metric of 15, size is 30*7/10 = 21, barHeight 25, and labelY sits 23 pixels above the
        // bottom.
        if (String.valueOf(3).equals(Preferences.getInstance().getString("fontsize"))) {
            int size = ((theme.getMetric(0) << 1) * 7) / 10;
            barHeight = size + 4;
            labelY = SplashCanvas.getScreenHeight() - size - 2;
        } else {
            barHeight = theme.getMetric(0) + 4;
            labelY = SplashCanvas.getScreenHeight() - theme.getMetric(0) - 2;
        }
        buildBarImage();
    }

    public final void paint(Graphics g) {
        // The bar image is drawn flush with the bottom, followed by a black line along its top
        // edge and a grey line just below it.
        g.drawImage(barImage, 0, SplashCanvas.getScreenHeight() - barHeight, 20);
        g.setColor(0);
        g.drawLine(0, SplashCanvas.getScreenHeight() - barHeight, SplashCanvas.getScreenWidth(), SplashCanvas.getScreenHeight() - barHeight);
        g.setColor(0x636363);
        g.drawLine(0, (SplashCanvas.getScreenHeight() - barHeight) + 1, SplashCanvas.getScreenWidth(), (SplashCanvas.getScreenHeight() - barHeight) + 1);
        for (int i = 0; i < 3; i++) {
            if (labelImages[i] != null) {
                // The highlight box starts 2 pixels left of the label, spans a third of the screen
                // plus 4, and begins below the two edge lines.
                if (labelFlags[i] != 0) {
                    Preferences.drawHighlight(g, labelX[i] - 2, (SplashCanvas.getScreenHeight() - barHeight) + 2, SplashCanvas.getScreenWidth() / 3 + 4, barHeight - 2, 0x606060, 0x4d4d4d);
                }
                theme.drawText(g, labelImages[i], labelX[i], labelY, false, false, 0);
            }
        }
    }

}
