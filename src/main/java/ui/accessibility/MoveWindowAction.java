package ui.accessibility;

import media.MediaTypes;

/**
 * Marker type naming the argument kind of the move-window action.
 */
public abstract class MoveWindowAction extends MediaTypes {}
