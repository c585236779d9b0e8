package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services class com.google.android.gms.common.api.Api: a token
 * naming a service a GoogleApiClient is built for.
 */
public final class Api {
}
