/*
 * A focusable star rating built on BaseItem's option selection, where selected index i means i+1
 * stars, drawn as gold icon tokens followed by silver ones. The unrated flag stays true until
 * buildText first sees a selection, and once the item is touched and rated, every key or pointer
 * event runs ExpansionUtil.validateRating. An optional error TextItem child is shown below the
 * stars.
 */
package app.ui;

public final class StarRatingItem extends BaseItem implements ExpandableItem {
	private final int maxStars;
	private final String onIcon;
	private final String offIcon;
	private TextItem errorItem;
	private boolean unrated;
	private boolean touched;

	public StarRatingItem(String name, String text, int maxStars, ComposeListener composeListener, int stars) {
		super(name, text, composeListener);
		this.unrated = false;
		this.onIcon = "`istar_icon_gold`";
		this.offIcon = "`istar_silver_icon`";
		this.maxStars = maxStars;
		this.setFocusable(true);
		this.layoutStyle = 4;
		// Clamps stars to 0..maxStars, so 7 of 5 selects index 4, and -2 selects index -1 and
		// marks the item unrated.
		int starNum = stars < 0 ? 0 : stars;
		starNum = starNum > maxStars ? maxStars : starNum;
		int index = starNum - 1;
		this.setSelectedIndex(index);
		if (this.getSelectedIndex() == -1) {
			this.resetSelection();
		}

		if (starNum < 1) {
			this.unrated = true;
		}
	}

	protected final int getOptionCount() {
		return this.maxStars;
	}

	public final int getStarCount() {
		return this.getSelectedIndex() + 1;
	}

	protected final String buildText() {
		int stars = this.getSelectedIndex() + 1;
		// The flag is cleared only here, so a later empty selection does not set it again.
		if (stars > 0 && this.unrated) {
			this.unrated = false;
		}

		StringBuffer buf = new StringBuffer();

		int i;
		// 3 of 5 stars gives three gold tokens and then two silver ones, each followed by a space.
		for (i = 1; i <= stars; ++i) {
			buf.append(this.onIcon);
			buf.append(" ");
		}

		for (i = stars + 1; i <= this.maxStars; ++i) {
			buf.append(this.offIcon);
			buf.append(" ");
		}

		return buf.toString();
	}

	public final int getSpacing() {
		return this.choiceList.getSpacing();
	}

	public final void onPointerState(int state) {
		this.choiceList.onPointerState(state);
		if (this.errorItem != null) {
			// While an error is shown, pointer state 1 expands the item; any other state removes
			// the error and collapses the item.
			if (state == 1) {
				this.setExpanded(true);
			} else {
				this.setErrorText((String) null);
				this.setExpanded(false);
			}
		}

	}

	public final boolean isOpen() {
		return this.touched;
	}

	public final void setTouched(boolean touched) {
		this.touched = touched;
	}

	public final void layout() {
		super.layout();
		if (this.errorItem != null) {
			// BaseItem has put the error's height under the stars; half of it again is added as a
			// margin: 40 and an error of 12 give 52, then 58.
			this.height += this.errorItem.getHeight() / 2;
			this.errorItem.layoutStyle = 2;
		}

	}

	public final void setErrorText(String text) {
		if (text != null && text.length() > 0) {
			if (this.errorItem == null) {
				// The first non-empty text creates the child; later texts only replace its text,
				// and null or empty text removes it.
				this.errorItem = new TextItem("error", text, this.listener);
				this.errorItem.setFocusable(false);
				this.errorItem.setColor(10357519);
				this.errorItem.setStyle(1);
				this.addChild(this.errorItem);
			} else {
				this.errorItem.setText(text);
			}

			this.invalidate();
		} else if (this.errorItem != null) {
			this.removeChild(this.errorItem);
			this.errorItem = null;
			this.invalidate();
		}

	}

	public final boolean isUnrated() {
		return this.unrated;
	}

	public final boolean handleKey(int keyCode, int action) {
		boolean handled = super.handleKey(keyCode, action);
		// FIRE that the field leaves unused (true) is passed on as RIGHT (5), adding a star.
		if (handled && action == 8) {
			handled = super.handleKey(keyCode, 5);
		}

		if (this.touched && !this.unrated) {
			ExpansionUtil.validateRating(this);
		}

		return handled;
	}

	public final void pointerEvent(int x, int y, int eventType) {
		super.pointerEvent(x, y, eventType);
		if (this.touched && !this.unrated) {
			ExpansionUtil.validateRating(this);
		}

	}
}
