/*
 * Maps a lecture number to a course catalogue number and keeps the answer on disk. getVVNumber
 * first asks the CacheBBEventNumber store; on a miss it sends a HEAD request to the catalogue
 * search, reads the number out of the redirect target, saves it and returns it.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.CacheBBEventNumber;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.io.IOException;
import java.net.HttpURLConnection;

class ModulesEventsNumber extends HTTPService {

    private final CacheBBEventNumber mStorage;

    ModulesEventsNumber(Context context) {
        super(context);
        // A failure to load the saved cache is only printed; an empty cache is used instead, so
        // lookups fall back to the network.
        CacheBBEventNumber storage = null;
        try {
            storage = CacheBBEventNumber.load(context);
        } catch(IOException e) {
            e.printStackTrace();
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(storage == null) {
            storage = new CacheBBEventNumber();
        }
        mStorage = storage;
    }

    void getVVNumber(final String lvNumber, final NetworkCallback<String> onUpdate, final NetworkErrorCallback onError) {
        String number = mStorage.getVVNumber(lvNumber);
        if (number != null) {
            onUpdate.onResponse(number);
            return;
        }

        this.head(String.format("https://www.fu-berlin.de/vv/de/search?utf8=✓&query=%s", lvNumber), null, result -> {
            String location = result.getHeaders().get("Location");
            // Without a redirect an empty string is returned and nothing is cached, so the next
            // call searches again.
            if (location == null) {
                onUpdate.onResponse("");
                return;
            }
            try {
                // The number is the digits between lv/ and the question mark, so a location ending
                // in lv/12345?x gives 12345.
                String number1 = Regex.regex("lv/([0-9]+)\\?", location);
                mStorage.setVVNumber(lvNumber, number1);
                try {
                    // Saving failures are only printed; the number is still delivered and stays in
                    // memory for this instance.
                    mStorage.save(getContext());
                } catch(IOException e) {
                    e.printStackTrace();
                }
                onUpdate.onResponse(number1);
            } catch(NoSuchFieldException e) {
                onError.onError(new NetworkError(102201, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot get events!"));
                e.printStackTrace();
            }
        }, e -> {
            onError.onError(new NetworkError(102202, e.networkResponse.statusCode, "Error retrieving lecturer!"));
        });
    }

}
