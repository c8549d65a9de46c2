package de.zaltevel.fuplanner.services.canteen.types;

/**
 * Told by CanteenBrowser when a refresh ends.
 */
public interface CanteenListener {
    /**
     * @param error true when the refresh failed.
     */
    void onCanteenRefreshCompleted(boolean error);
}
