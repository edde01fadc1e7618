/*
 * A single-constant enum whose name PodcastPreferences stores.
 */
package com.NorsaVel;

/**
 * How remote tracks are played. The screens only ever use STREAM.
 */
public enum StreamType
{
    STREAM
}
