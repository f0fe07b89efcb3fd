/*
 * Keeps one CachedRender per list item in a Hashtable and registers itself as each item's observer
 * target, so invalidate can tell a cached render that its item changed. Items are stored under
 * their unwrapped form, so a wrapper and the item it wraps share one render. buildLines and
 * buildStatusText turn chat entries and tree nodes into laid-out lines that contain icon tokens
 * between backticks.
 */
package app.ui;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;

import java.util.Hashtable;

public final class RenderCache {
    // Map<ListItem, CachedRender>
    private Hashtable entries = new Hashtable();
 
	
	public final void clear() {
		entries.clear();
	}
	
	public final Object[] renderItem(ListItem item, int maxWidth, boolean partialSelection, int level) {
		// Looks up the item as given, then its unwrapped item, and only then creates and registers
		// a new render.
		CachedRender rend = (CachedRender) entries.get(item);
		if (rend == null) {
			ListItem realItem = item;
			if (item instanceof ItemWrapper) {
				realItem = ((ItemWrapper) realItem).unwrap();
				rend = (CachedRender) entries.get(realItem);
			}
			if (rend == null) {
				rend = new CachedRender(realItem);
				realItem.setObserverTarget(this);
				entries.put(realItem, rend);
			}
		}
		return rend.render(maxWidth, partialSelection, level);
	}
	
	/// build array of lines
	
	public static Object[] buildLines(ListItem item, int visibleWidth, boolean showMarkingSummary) {
		Preferences prefs = Preferences.getInstance();
		String suffix;
		int flag = groupFlag(item);
		if (item instanceof ChatEntry) {
			ChatEntry entry = (ChatEntry) item;
			String line = buildStatusText(entry, false);
			// A chat line wider than visibleWidth is split across lines; otherwise it is laid out
			// once.
			String[] wrapped = prefs.wrapText(line, visibleWidth, entry.getContact().getNetwork(), flag);
			if (wrapped.length > 1) {
				return TextLayout.splitLines(flag, prefs, visibleWidth, line, entry.getContact().getNetwork());
			}
			TextLayout layout = new TextLayout(wrapped[0], entry.getContact().getNetwork());
			return layout.layout(true);
		}
		if (item instanceof ItemNode) {
			ItemNode node = (ItemNode) item;
			StringBuffer line = new StringBuffer();
			// Recent chat lists, and nodes that still have items after marked ones are subtracted
			// when showMarkingSummary is set, get the open or closed icon; all other nodes get the
			// third tree icon.
			if (node instanceof RecentChatList || node.size() - (showMarkingSummary ? node.getMarkedCount() : 0) != 0) {
				if (node.isOpen()) {
					line.append("`itree.3/1` ");
				} else {
					line.append("`itree.3/0` ");
				}
			} else {
				line.append("`itree.3/2` ");
			}
			line.append(node.toString());
			// Priority 2 shows unmarked over total, so 10 items with 3 marked give " (7/10)";
			// priority 1 shows only the total.
			if (node.getPriority() == 2) {
				line.append(" (");
				line.append(node.size() - node.getMarkedCount());
				line.append("/");
				line.append(node.size());
				line.append(")");
			}
			else if (node.getPriority() == 1) {
				line.append(" (");
				line.append(node.size());
				line.append(")");
			}
			String text = line.toString();
			final int textWidth = prefs.measureWidth(text, Network.unknown, groupFlag(item));
			if (textWidth <= visibleWidth) {
				return new TextLayout(text).layout(true);
			}
			// The count after the last '(' stays whole on the final line: "Friends (7/10)" wraps
			// "Friends" into the width left after " (7/10)", and the space goes with the count.
			// Priority 0 appends no count, so it skips this step.
			int lastPos = node.getPriority() == 0 ? -1 : text.lastIndexOf('(');
			if (lastPos != -1) {
				String head = text.substring(0, lastPos - 1);
				suffix = text.substring(lastPos - 1);
				Object[] prefix = TextLayout.splitLines(flag, prefs, visibleWidth - prefs.measureWidth(suffix, Network.unknown, groupFlag(item)), head, Network.unknown);
				Object[] lines = new Object[prefix.length + 1];
				System.arraycopy(prefix, 0, lines, 0, prefix.length);
				lines[prefix.length] = suffix;
				return lines;
			}
			return TextLayout.splitLines(flag, prefs, visibleWidth, text, Network.unknown);
		}
		// Items that are neither chat entries nor nodes produce null.
		return null;
	}
	
	protected static String buildStatusText(ChatEntry entry, boolean isSubThreadTitle) {
		String result = "";
		
		if (entry.isBlocked()) {
			// A blocked entry shows the blocked icon for its network protocol in place of its
			// presence icon, and an unread entry adds a star icon after it.
			result += "`istatus_blocked_" + entry.getContact().getNetwork().getProtocol() + "` ";
		} else {
			result += "`i" + entry.getPresence().getStyleName() + "_" + entry.getContact().getNetwork().getProtocol() + "` ";
		}
		
		if (entry.isUnread()) {
			result += "`istar` ";
		}
		
		if (isSubThreadTitle) {
			result += entry.getDisplayName();
		} else {
			result += entry.getParentNode().getTitleText(entry);
		}
		return result;
	}
	
	public final void invalidate(ListItem item) {
		if (item instanceof ItemWrapper) {
			item = ((ItemWrapper) item).unwrap();
		}
		CachedRender rend = (CachedRender) entries.get(item);
		// Items that have no cached render are ignored.
		if (rend != null) {
			rend.notifyChanged();
		}
	}
	
	
	public static int groupFlag(ListItem item) {
		return item instanceof ItemNode ? 1 : 0;
	}
	
	public RenderCache(ItemNode root) {
		root.setObserverTarget(this);
	}
}
