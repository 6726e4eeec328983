package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.LogEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Provides log events from the event store.
 */
public class LogEventsProvider {
    public EventRecorder store;

    /**
     * Only the store is kept; the marker, config and executor arguments are accepted but not used.
     */
    public LogEventsProvider(EventRecorder store, MarkerTag marker,
                      FeatureToggles config, ExecutorService executor) {
        this.store = store;
    }

    /**
     * Deletes log events older than the timestamp and returns the rest.
     *
     * @return log events
     */
    public List<LogEvent> getLogEvents(String timestamp) {
        store.deleteLogEventsBefore(timestamp);

        return store.getLogs();
    }

}
