/*
 * States of a playlist job in groups for loading, expanding and saving, each with an in-progress
 * value and its possible endings.
 */
package com.dalnelio.jjmht;

/**
 * What a PlaylistManager is doing, or how its last job ended.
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
