package com.callerio.exolyricswallpaper;

/**
 * The state of a playlist manager: kept in its preferences by name and sent in its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, STALE, FRESH, NOT_FOUND, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
