/*
 * Adds system events to the recorder on a background pool and notifies one listener after each
 * save; reads go straight to the recorder on the calling thread. getLastStateTimestamp picks a
 * cut-off among recent foreground and background events. getEventsSince prunes the store to a
 * given timestamp and returns what is left.
 */
package com.syvinor.shake.internal;

import com.syvinor.shake.internal.data.SystemEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Wraps EventRecorder and dispatches
// event saving in thread pool
public class EventTracker {

    public interface Listener {
        void onEventsChanged();
    }

    public final EventRecorder repository;

    public final ExecutorService executor;

    public Listener listener;

    public EventTracker(EventRecorder repository) {
        this.repository = repository;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Walks the list from its end toward its start, counting foreground and background events and
     * keeping the timestamp of the last one seen. Example: with 20 such events it returns the 15th
     * from the end; with 4 it returns the one nearest the start; with none it returns an empty
     * string.
     */
    public String getLastStateTimestamp() {
        List<SystemEvent> systemEvents = repository.getSystemEvents();
        String timestamp = "";
        int stateChanges = 0;

        for (int i = systemEvents.size() - 1; i >= 0; i--) {
            SystemEvent event = systemEvents.get(i);

            if (event.getState().equals(SystemEvent.STATE_FOREGROUND) ||
                    event.getState().equals(SystemEvent.STATE_BACKGROUND)) {
                timestamp = event.getTimestamp();
                stateChanges++;
            }

            if (stateChanges == 15) {
                break;
            }
        }

        return timestamp;
    }

    public List<SystemEvent> getEventsSince(String timestamp) {
        // Deletes from the store itself, not just from the returned list.
        repository.deleteSystemEventsBefore(timestamp);
        return repository.getSystemEvents();
    }

    public void addEvent(final SystemEvent event) {
        // The save and the listener call both run on a pool thread, not on the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                repository.addSystemEvent(event);
                notifyListener();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void notifyListener() {
        // Read into a local once, so a concurrent setListener between the check and the call
        // cannot cause a null dereference.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onEventsChanged();
        }
    }

}
