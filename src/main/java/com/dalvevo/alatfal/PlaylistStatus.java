package com.dalvevo.alatfal;

/**
 * The status of the last playlist operation of {@link Audio626283_PlaylistManager},
 * stored in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    // Loading
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    // Expanding
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    // Saving
    SAVING, SAVED, ERROR_SAVING
}
