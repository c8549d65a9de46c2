/*
 * Callback used to request a forced canteen reload, with handlers for its success or error.
 * DaySwitcherFragment implements it.
 */
package de.zaltevel.fuplanner.fragments.canteen;

import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

interface DaySwitcherListener {
    void onChildRefresh(NetworkCallback<Canteen> handlerSuccess, NetworkErrorCallback handlerError);
}
