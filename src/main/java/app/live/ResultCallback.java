/*
 * Callback that receives a background task's result as an untyped Object.
 */
package app.live;

public interface ResultCallback { void accept(Object result); }
