package app.common;

/**
 * The listener a PlayerSession2 carries for its player. The sources call no method of it, so it
 * declares none.
 */
public interface PlayerListener {
}
