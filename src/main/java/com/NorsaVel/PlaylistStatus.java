/*
 * Lists the states as plain constants with no fields. Because they are kept by name, renaming or
 * removing one leaves older stored names that valueOf will reject.
 */
package com.NorsaVel;

/**
 * State of a PlaylistManager's work, stored by name in its shared preferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus
{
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
