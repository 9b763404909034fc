/*
 * Names each stage of loading, expanding and saving the shared playlist, and for each stage
 * whether it is under way, done, failed or cancelled.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

/**
 * Where the playlist manager's work on the shared playlist stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
