/*
 * Empty marker interface with no declared methods.
 */
package com.syvinor.shake.internal;

public interface MarkerTag {
}
