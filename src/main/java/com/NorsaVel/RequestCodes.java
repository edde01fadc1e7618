/*
 * Hands out increasing ints from one static counter, which starts at 0 in each process, and locks
 * the class so two threads never get the same value.
 */
package com.NorsaVel;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public class RequestCodes
{
    private static int lastCode;

    /**
     * A new code on each call: 1, 2, 3, ...
     */
    public static synchronized int next()
    {
        return ++lastCode;
    }
}
