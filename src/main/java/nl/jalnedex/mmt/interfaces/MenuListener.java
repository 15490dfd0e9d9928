package nl.jalnedex.mmt.interfaces;

import nl.jalnedex.core.ui.Navigation;

/**
 * Implemented by the host activity that owns the navigation drawer. Fragments call it to switch to
 * another section of the app, as if the drawer item had been chosen.
 */
public interface MenuListener {
    void MenuItemSelected(Navigation.MenuItems selectedMenuItem);
}
