/*
 * Declares how Shake events are stored and read back. Touch, view-controller and system events and
 * network requests each have an add method, a getter returning a list and a delete-before method.
 * Logs have only a getter and a delete-before method.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;

import java.util.List;

/**
 * Used to record Shake events.
 */
public interface EventRecorder {

    /**
     * Each delete*Before removes the rows of one table that are older than the timestamp.
     */
    void deleteLogEventsBefore(String timestamp);

    /**
     * Each delete-before method takes its cutoff as a String timestamp rather than a number, so
     * the caller must format it the way the stored rows are formatted.
     */
    void deleteViewControllerEventsBefore(String timestamp);

    void deleteTouchEventsBefore(String timestamp);

    void deleteSystemEventsBefore(String timestamp);

    void deleteNetworkRequestsBefore(String timestamp);

    List<TouchEvent> getTouchEvents();

    void addTouchEvent(TouchEvent touchEvent);

    List<ViewControllerHistoryEvent> getViewControllerHistory();

    void addViewControllerEvent(ViewControllerHistoryEvent viewControllerEvent);

    /**
     * Unlike the other event kinds, this interface gives no way to add a log event; it can only
     * read and prune them.
     */
    List<LogEvent> getLogs();

    List<NetworkRequest> getNetworkRequests();

    void addNetworkRequest(NetworkRequest networkRequest);

    List<SystemEvent> getSystemEvents();

    void addSystemEvent(SystemEvent systemEvent);
}
