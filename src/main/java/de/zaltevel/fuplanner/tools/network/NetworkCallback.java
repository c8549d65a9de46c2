/*
 * A single-method callback that receives a successful value of type T.
 */
package de.zaltevel.fuplanner.tools.network;

public interface NetworkCallback<T> {
    void onResponse(T value);
}
