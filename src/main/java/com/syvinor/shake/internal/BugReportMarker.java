/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.syvinor.shake.internal;

public interface BugReportMarker {
}
