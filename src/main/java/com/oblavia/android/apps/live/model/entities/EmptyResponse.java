package com.oblavia.android.apps.live.model.entities;

/**
 * Model class that represents an empty response.
 */
public final class EmptyResponse {
}
