package com.pelrilia.evietamalamp3offlinelengkap;

/**
 * Marks a component that listens to the status of cache items. It has no methods of its own: the
 * status changes themselves arrive through a StatusCallback.
 */
public interface CacheStatusListener {
}
