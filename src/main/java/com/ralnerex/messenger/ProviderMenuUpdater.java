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
			final FormItem form, final boolean accountFlag) {
		this.handler = handler;
		this.menu = menu;
		this.form = form;
		this.login = accountFlag;
	}

	/**
	 * Keeps the previously selected network by item name, falling back to the default network's
	 * name.
	 */
	public final void run() {
		final String selectedName = 
				menu.getFocusItem() != null && menu.getFocusItem().getData() instanceof Network ?
						menu.getFocusItem().getName() : "provider_" + Network.msn.toString();

		final Vector providerItems = new Vector();
		final Enumeration items = form.getItems().elements();
		while (items.hasMoreElements()) {
			final UiComponent mi = (UiComponent) items.nextElement();
			if (mi.getName().startsWith("provider_")) {
				providerItems.addElement(mi);
			} else if (mi.getName().startsWith("setup_")) {
				// Setup items are shown only in login mode; add-new items only outside it.
				mi.setVisible(login);
			} else if (mi.getName().startsWith("addnew_")) {
				mi.setVisible(!login);
			}
		}
		// Removal happens in a second loop so the form's items are not changed while they are
		// being enumerated.
		for (int i = 0; i < providerItems.size(); i++) {
			final UiComponent mi = (UiComponent) providerItems.elementAt(i);
			form.remove(mi);
		}
		TextItem iprovider = null;
		final Enumeration networks = Network.elements();
		while (networks.hasMoreElements()) {
			final Network mn = (Network) networks.nextElement();
			final String iname = "provider_" + mn.toString();
			final TextItem e = new TextItem(iname,
					mn.getDisplayName(), handler);
			e.setFocusable(true);
			e.setData(mn);
			form.add(e);
			// The first network is the fallback when no name matches; a later matching name
			// overrides it.
			if (iprovider == null || (null != selectedName && iname.equals(selectedName))) {
				iprovider = e;
			}
		}
		if (iprovider != null) {
			menu.setFocusItem(iprovider);
		}
		CommandHandler.getNavigatorOf(handler)
				.showScreen(Screen.ACCOUNT, true);
	}
}
