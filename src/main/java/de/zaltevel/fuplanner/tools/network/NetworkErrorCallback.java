/*
 * An error callback whose onError always takes a NetworkError, whatever T is.
 */
package de.zaltevel.fuplanner.tools.network;

public interface NetworkErrorCallback<T> {
    void onError(NetworkError value);
}
