package ui.accessibility;

import media.MediaTypes;

/**
 * Marker type naming the argument kind of the movement-granularity actions.
 */
public abstract class MovementGranularityAction extends MediaTypes {}
