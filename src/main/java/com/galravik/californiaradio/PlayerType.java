/*
 * Holds a single constant, so STREAM is the only value a PlayerType can take.
 */
package com.galravik.californiaradio;

/**
 * How a station plays its tracks.
 */
public enum PlayerType {
    STREAM
}
