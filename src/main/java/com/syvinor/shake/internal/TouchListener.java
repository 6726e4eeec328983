package com.syvinor.shake.internal;

/**
 * Marker interface with no members.
 */
public interface TouchListener {
}
