/*
 * Names the ways a track can be played; only STREAM exists.
 */
package com.dalnelio.jjmht;

/**
 * How the player plays a track.
 */
public enum PlayerType {
    STREAM
}
