package auth;

/**
 * The clock ErrorCodes holds for its resume bookkeeping; ErrorCodes reads the time through
 * System.currentTimeMillis() itself, so this holder has no members yet.
 */
public final class WallClock {
}
