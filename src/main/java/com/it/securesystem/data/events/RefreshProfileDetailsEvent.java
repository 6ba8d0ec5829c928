package com.it.securesystem.data.events;

/**
 * Event signalling that the profile details have changed and should be refreshed.
 */
public final class RefreshProfileDetailsEvent {
}
