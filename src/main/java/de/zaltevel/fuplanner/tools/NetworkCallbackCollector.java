/*
 * Gathers success and error callback pairs that wait for the same result, so that a single
 * response or error reaches every caller at once. Each response method calls the matching half of
 * every pair, skipping null halves, and removes the pair, which leaves the set empty. Because this
 * is a HashSet, a pair equal to one already held in both callbacks is stored only once, and the
 * call order is not defined.
 */
package de.zaltevel.fuplanner.tools;

import android.util.Pair;

import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.HashSet;
import java.util.Iterator;

public class NetworkCallbackCollector<T> extends HashSet<Pair<NetworkCallback<T>, NetworkErrorCallback>>  {

    @SuppressWarnings("unused")
    public void add(NetworkCallback<T> cb, NetworkErrorCallback e) {
        add(new Pair<>(cb, e));
    }

    public void responseError(NetworkError networkError) {
        Iterator<Pair<NetworkCallback<T>, NetworkErrorCallback>> iterator = iterator();
        while(iterator.hasNext()) {
            Pair<NetworkCallback<T>, NetworkErrorCallback> item = iterator.next();
            if(item.second != null) item.second.onError(networkError);
            // Removing through the iterator empties the set while it is being iterated without a
            // ConcurrentModificationException.
            iterator.remove();
        }
    }

    public void responseResponse(T response) {
        Iterator<Pair<NetworkCallback<T>, NetworkErrorCallback>> iterator = iterator();
        while(iterator.hasNext()) {
            Pair<NetworkCallback<T>, NetworkErrorCallback> item = iterator.next();
            if(item.first != null) item.first.onResponse(response);
            iterator.remove();
        }
    }

}
