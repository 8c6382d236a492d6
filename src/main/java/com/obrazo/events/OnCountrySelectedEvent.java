/*
 * Immutable event; its one flag is fixed when it is built.
 */
package com.obrazo.events;

/**
 * Posted when the current country changes; silent means no hint is shown with the reload.
 */
public class OnCountrySelectedEvent {
    public final boolean silent;

    public OnCountrySelectedEvent(boolean silent) {
        this.silent = silent;
    }
}
