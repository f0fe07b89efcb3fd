/*
 * Rebuilds the provider choices on an account form and then shows the account screen. It remembers
 * which provider had focus, shows setup_ items when logging in and addnew_ items otherwise,
 * replaces the provider_ items with one fresh TextItem per Network, and restores focus by item
 * name.
 */
package com.ralnerex.messenger;

import app.ui.FormItem;
import app.ui.UiComponent;
import app.ui.TextItem;
import app.ui.ScreenPanel;
import app.ui.Screen;

import java.util.Enumeration;
import java.util.Vector;

public final class ProviderMenuUpdater implements Runnable {
	private final FormItem form;

	private final boolean login;

	private final ScreenPanel menu;

	private final CommandHandler handler;

	ProviderMenuUpdater(final CommandHandler handler, final ScreenPanel menu,
			final FormItem form, final boolean login) {
		this.handler = handler;
		this.menu = menu;
		this.form = form;
		this.login = login;
	}

	public final void run() {
		// Without a focused Network item, the msn provider is the one to focus again.
		final String selectedName = 
				menu.getFocusItem() != null && menu.getFocusItem().getData() instanceof Network ?
						menu.getFocusItem().getName() : "provider_" + Network.msn.toString();

		final Vector providerItems = new Vector();
		final Enumeration items = form.getItems().elements();
		while (items.hasMoreElements()) {
			final UiComponent item = (UiComponent) items.nextElement();
			if (item.getName().startsWith("provider_")) {
				providerItems.addElement(item);
			} else if (item.getName().startsWith("setup_")) {
				item.setVisible(login);
			} else if (item.getName().startsWith("addnew_")) {
				item.setVisible(!login);
			}
		}
		// Stale provider items are removed only after the enumeration over the form's items has
		// finished.
		for (int i = 0; i < providerItems.size(); i++) {
			final UiComponent item = (UiComponent) providerItems.elementAt(i);
			form.remove(item);
		}
		TextItem focusItem = null;
		final Enumeration networks = Network.elements();
		while (networks.hasMoreElements()) {
			final Network network = (Network) networks.nextElement();
			final String itemName = "provider_" + network.toString();
			final TextItem networkItem = new TextItem(itemName,
					network.getDisplayName(), handler);
			networkItem.setFocusable(true);
			networkItem.setData(network);
			form.add(networkItem);
			// The first network takes focus by default and a name match replaces it: with
			// selectedName provider_msn and msn third, focus ends on the third item; with no match
			// it stays on the first.
			if (focusItem == null || (null != selectedName && itemName.equals(selectedName))) {
				focusItem = networkItem;
			}
		}
		if (focusItem != null) {
			menu.setFocusItem(focusItem);
		}
		CommandHandler.getNavigatorOf(handler)
				.showScreen(Screen.ACCOUNT, true);
	}
}
