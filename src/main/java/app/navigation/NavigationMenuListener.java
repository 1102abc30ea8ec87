/*
 * Marker interface for navigation menus, adding nothing to its base listener.
 */
package app.navigation;

import app.listeners.BaseMenuListener;

public interface NavigationMenuListener extends BaseMenuListener {}
