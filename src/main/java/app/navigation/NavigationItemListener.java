/*
 * Marker interface for navigation items, adding nothing to its base listener.
 */
package app.navigation;

import app.listeners.BaseItemListener;

public interface NavigationItemListener extends BaseItemListener {}
