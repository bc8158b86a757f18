package ui.accessibility;

import media.MediaTypes;

/**
 * Marker type naming the argument kind of the HTML-navigation actions.
 */
public abstract class HtmlNavigationAction extends MediaTypes {}
