/*
 * Loads a result through a LiveSessionClient and throws ServiceException when the load fails.
 */
package app.live;

public interface ResultLoader {

    Object load(LiveSessionClient liveSessionClient) throws ServiceException;
}
