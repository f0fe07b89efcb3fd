package com.ralnerex.messenger;

import app.ui.FormItem;
import app.ui.MenuItem;
import app.ui.ProviderEntry;
import app.ui.ProviderMenu;
import app.ui.Screen;

import java.util.Enumeration;
import java.util.Vector;

public final class ProviderMenuUpdater implements Runnable {
	private final FormItem form;

	private final boolean login;

	private final ProviderMenu menu;

	private final CommandHandler handler;

	ProviderMenuUpdater(final CommandHandler handler, final ProviderMenu menu,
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
				menu.getSelectedItem() != null && menu.getSelectedItem().getTarget() instanceof Network ?
						menu.getSelectedItem().getName() : "provider_" + Network.DEFAULT.toString();

		final Vector providerItems = new Vector();
		final Enumeration items = form.getItems().elements();
		while (items.hasMoreElements()) {
			final MenuItem mi = (MenuItem) items.nextElement();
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
			final MenuItem mi = (MenuItem) providerItems.elementAt(i);
			form.removeItem(mi);
		}
		ProviderEntry iprovider = null;
		final Enumeration networks = Network.elements();
		while (networks.hasMoreElements()) {
			final Network mn = (Network) networks.nextElement();
			final String iname = "provider_" + mn.toString();
			final ProviderEntry e = new ProviderEntry(iname,
					mn.getDisplayName(), handler);
			e.setEnabled(true);
			e.setNetwork(mn);
			form.addItem(e);
			// The first network is the fallback when no name matches; a later matching name
			// overrides it.
			if (iprovider == null || (null != selectedName && iname.equals(selectedName))) {
				iprovider = e;
			}
		}
		if (iprovider != null) {
			menu.setSelected(iprovider);
		}
		CommandHandler.getNavigatorOf(handler)
				.show(Screen.ACCOUNT, true);
	}
}
