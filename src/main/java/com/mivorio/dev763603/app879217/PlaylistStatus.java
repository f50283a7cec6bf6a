package com.mivorio.dev763603.app879217;

/**
 * The status of a playlist manager, kept in its shared preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Listed first; the other values are grouped by the step they report.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
