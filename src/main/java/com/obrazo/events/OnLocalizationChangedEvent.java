package com.obrazo.events;

/**
 * Posted when the user picks another language.
 */
public class OnLocalizationChangedEvent {
}
