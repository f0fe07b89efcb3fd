/*
 * Keeps a list of tab components and shows at most one of them at a time as the only child of this
 * Conversation. addTab hides each new tab and selects the first one added; selectTab swaps the
 * container's contents, sizes the chosen tab to the panel, lays it out and moves focus into it
 * through getActiveTab. selectedIndex must stay in step with the tabs vector, so replaceTab and
 * removeTab repair it after changing the list. Lookups by name scan the tabs in insertion order
 * and return the first match.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

public final class TabPanel  extends Conversation {

    /**
     * All tabs in insertion order; only the one at selectedIndex is placed in the container.
     */
    private final Vector tabs = new Vector();
    /**
     * Index of the shown tab, or -1 when none is shown; getSelectedTab needs it to be in range.
     */
    private int selectedIndex = -1;

    private boolean dirty;

    public TabPanel(String name, ComposeListener listener)
    {
        super(name, listener);
        super.scrollable = false;
        this.padding = 0;
        setLayoutMode(11);
    }

    /**
     * Add a new tab to the panel
     */
    public final void addTab(UiComponent panel) {
        panel.setVisible(false);
        if(panel instanceof FormItem) {
            ((FormItem) panel).setLayoutMode(11);
        }
        tabs.addElement(panel);
        // Only the first tab added is selected automatically; later additions leave the current
        // selection alone.
        if (tabs.size() == 1) {
            selectTab(0);
        }
    }
    public final boolean replaceTab (UiComponent panel)
    {
        int tabsSize = tabs.size();
        for(int tabIndx=0; tabIndx<tabsSize; tabIndx++)
        {
            UiComponent tabComp = (UiComponent)tabs.elementAt(tabIndx);
            String tabName = tabComp.getName();
            // The first tab with the same name is swapped in place at the same index; a panel with
            // a null name throws here.
            if(panel.getName().equals(tabName))
            {
                tabs.removeElementAt(tabIndx);
                tabs.insertElementAt(panel, tabIndx);
                // Reselecting the same index puts the new component into the container in place of
                // the old one.
                if(selectedIndex == tabIndx) {
                    selectTab(tabIndx);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Selects the given tab
     */
    private void selectTab(int index) {
        // An index past the end is ignored and keeps the current selection.
        if (tabs.size() > index) {
            super.removeAll();
            UiComponent component = (UiComponent)tabs.elementAt(index);
            component.setVisible(true);
            super.add(component);
            if (component.getHeight() != height) {
                component.setHeight(height);
            }
            if (component.getWidth() != width) {
                component.setWidth(width);
            }
            component.layout();
            selectedIndex = index;
            // Called for its effect of moving the selection highlight and activeComponent into the
            // new tab.
            getActiveTab();
            layout();
        }
    }

    public final void selectTabByName(String name)
    {
        int tabsSize = tabs.size();
        for (int tabIndx = 0; tabIndx < tabsSize; tabIndx++)
        {
            UiComponent tabComp = (UiComponent)tabs.elementAt(tabIndx);
            // A name that matches no tab leaves the selection unchanged.
            if (tabComp.getName().equals(name))
            {
                selectTab(tabIndx);
                return;
            }
        }
    }

    /**
     * Searches every tab, shown or not: a tab with the name, else an item of a tab.
     */
    public final UiComponent getItem(String name)
    {
        for (int tabIndx = 0; tabIndx < tabs.size(); tabIndx++)
        {
            UiComponent tab = (UiComponent)tabs.elementAt(tabIndx);
            // The tab's own name is checked before its items, so a tab wins over an item of the
            // same name.
            if (name.equals(tab.getName()))
            {
                return tab;
            }
            if (tab instanceof FormItem)
            {
                UiComponent found = ((FormItem) tab).getItem(name);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    public final FormItem findTabByName(String name)
    {
        int tabsSize = tabs.size();
        for (int tabIndx = 0; tabIndx < tabsSize; tabIndx++)
        {
            UiComponent tabComp = (UiComponent)tabs.elementAt(tabIndx);
            // A non-FormItem tab with the name is skipped and the scan goes on.
            if (tabComp.getName().equals(name) && tabComp instanceof FormItem)
            {
                return (FormItem) tabComp;
            }
        }
        return null;
    }

    /**
     * Removes the given tab.
     */
    public final void removeTab(UiComponent panel) {
        // The selected component is captured before removal because removing an earlier tab shifts
        // indices: with tabs A, B, C and C selected at 2, removing A leaves C at 1, which the
        // indexOf below restores.
        UiComponent selectedTab = selectedIndex == -1 ? null : getSelectedTab();
        tabs.removeElement(panel);
        if (selectedIndex != -1 && selectedTab == panel) {
            if (tabs.size() > 0) {
                selectTab(0);
            } else {
                super.removeAll();
                selectedIndex = -1;
            }
        } else {
            // When nothing was selected, indexOf(null) finds no tab and gives -1, keeping the
            // no-selection state.
            selectedIndex = tabs.indexOf(selectedTab);
        }
    }

    /**
     * Clears all the panels
     */
    public final void clearTabs() {
        tabs.removeAllElements();
        super.removeAll();
        selectedIndex = -1;
    }

    /**
     * Finds a component with the given name inside any of the tabs.
     */
    public final UiComponent findTabItem(String name)
    {
        int tabsSize = tabs.size();
        for (int tabIndx = 0; tabIndx < tabsSize; tabIndx++)
        {
            UiComponent tab = (UiComponent)tabs.elementAt(tabIndx);
            if (!(tab instanceof FormItem)) {
                continue;
            }
            // Only the items from getItems are compared, not the tab's own name.
            Enumeration en = ((FormItem) tab).getItems().elements();
            while(en.hasMoreElements())
            {
                UiComponent subComp = (UiComponent)en.nextElement();
                if(subComp.getName().equals(name))
                {
                    return subComp;
                }
            }
        }
        return null;
    }

    //==[ PROTECTED METHODS ]=================================================
    /**
     * We should take care of the width and height of the singular tab
     * panels too!
     */
    public final void setWidth(int width) {
        // The shown tab is resized and laid out before the container; with selectedIndex at -1
        // getSelectedTab throws.
        getSelectedTab().setWidth(width);
        getSelectedTab().layout();
        super.setWidth(width);
    }

    /**
     * We should take care of the width and height of the singular tab
     * panels too!
     */
    public final void setHeight(int height) {
        getSelectedTab().setHeight(height);
        getSelectedTab().layout();
        super.setHeight(height);
    }

    public final boolean isFirstSelected() {
        return selectedIndex == 0 ? true : false;
    }

    /**
     * Returns the currently active tab.
     */
    public final UiComponent getActiveTab()
    {
        if (selectedIndex < 0 || selectedIndex >= tabs.size())
        {
            return activeComponent;
        }
        Vector subComponents = getSelectedTab() instanceof FormItem ? ((FormItem) getSelectedTab()).getItems() : new Vector();

        if (activeComponent != null)
        {
            activeComponent.setSelected(false);
        }
        activeComponent = null;
        if(getSelectedTab().isFocusable())
        {
            activeComponent = getSelectedTab();
        }
        // The tab is never among its own items, so whenever items exist this search runs and the
        // first focusable item replaces the tab. With items label, field1, field2 and the label
        // not focusable, field1 gets focus while the label and field2 are deselected. If no item
        // is focusable, the tab or null is kept.
        if (!subComponents.isEmpty() && !subComponents.contains(activeComponent))
        {
            // the first selectable sub component receives the focus
            boolean firstSet = false;
            for (int i = 0; i < subComponents.size(); i++)
            {
                UiComponent component = (UiComponent)subComponents.elementAt(i);
                if (!firstSet && component.isFocusable())
                {
                    firstSet = true;
                    activeComponent = component;
                }
                else
                {
                    component.setSelected(false);
                }
            }
        }
        if(activeComponent != null)
        {
            activeComponent.setSelected(true);
        }
        return activeComponent;
    }

    /**
     * Returns the currently selected tab
     */
    public final UiComponent getSelectedTab() {
        // Throws ArrayIndexOutOfBoundsException when selectedIndex is -1 or past the end;
        // getActiveTab and getSelectedName check the range first.
        return (UiComponent)tabs.elementAt(selectedIndex);
    }

    /**
     * The name of the component is defined by the tab name.
     */
    public final String getSelectedName() {
        if (selectedIndex < 0 || selectedIndex >= tabs.size()) {
            // this has to do with a null or initial tab selection
            return null;
        }
        UiComponent tab = getSelectedTab();
        return tab.getName();
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void markDirty(boolean dirty) {
        this.dirty = dirty;
    }

}
