/*
 * Loads every module part for one module in parallel and merges their completion into one progress
 * stream. Each part's success triggers onUpdate with false as an in-progress signal. Once every
 * part has reported, successfully or not, a final onUpdate with true follows, and then the last
 * recorded error, if any.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;
import android.util.Pair;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.concurrent.atomic.AtomicReference;

public final class ModulesDetails extends Part<Pair<Modules.Module, Boolean>> {

    private final PartModules[] parts;

    ModulesDetails(Login login, ModulesList modules, Context context, PartModules[] parts) {
        super(login, modules, context);
        this.parts = parts;
    }

    @Override
    protected void recv(Modules.Module module, final NetworkCallback<Pair<Modules.Module, Boolean>> onUpdate, final NetworkErrorCallback onError, final boolean ignoreCache, int retry) {
        // A one-element array acts as a counter the lambdas can change; it counts successes and
        // failures alike, so completion needs parts.length callbacks, and with no parts the final
        // update is never sent.
        final int[] loadingDone = { 0 };
        final AtomicReference<NetworkError> errorHappened = new AtomicReference<>(null);

        NetworkCallback<Modules.Module> onUpdatePart = result -> {
            loadingDone[0]++;
            onUpdate.onResponse(Pair.create(module, false));
            if(loadingDone[0] == parts.length) {
                onUpdate.onResponse(Pair.create(module, true));
                if(errorHappened.get() != null)
                    onError.onError(errorHappened.get());
            }
        };

        NetworkErrorCallback onErrorPart = e -> {
            // Only the most recent error is kept; earlier part errors are overwritten.
            errorHappened.set(e);
            loadingDone[0]++;
            if(loadingDone[0] == parts.length) {
                onUpdate.onResponse(Pair.create(module, true));
                if(errorHappened.get() != null)
                    onError.onError(errorHappened.get());
            }
        };

        for(PartModules part : parts) {
            // Each part starts with RETRY_COUNT rather than the retry value passed to this method.
            part.recv(module, onUpdatePart, onErrorPart, ignoreCache, RETRY_COUNT);
        }
    }

}
