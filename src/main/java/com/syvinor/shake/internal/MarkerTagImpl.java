/*
 * Concrete MarkerTag that adds no members, so it can be instantiated directly.
 */
package com.syvinor.shake.internal;

public class MarkerTagImpl implements MarkerTag {
}
