/*
 * Stores SDK activity records in a SQLite database named shake at schema version 6 and reads them
 * back as model objects. The records are network requests, system events, touch events, view
 * controller history and log events. Each add method turns a model into ContentValues and inserts
 * one row. Each get method reads every row of one table, with no ORDER BY. Each delete method
 * removes rows older than a timestamp through the shared deleteEventsBefore. Every overridden
 * EventRecorder method first calls ensureNotOnMainThread. onCreate builds the version 6 schema
 * directly; onUpgrade runs upgradeFrom1 through upgradeFrom5 in order, each gated on oldVersion.
 */
package com.syvinor.shake.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvinor.shake.internal.data.LogEvent;
import com.syvinor.shake.internal.data.NetworkRequest;
import com.syvinor.shake.internal.data.SystemEvent;
import com.syvinor.shake.internal.data.TouchEvent;
import com.syvinor.shake.internal.data.ViewControllerHistoryEvent;

import java.util.ArrayList;
import java.util.List;

public class EventDatabase extends SQLiteOpenHelper implements EventRecorder {

    /**
     * Shared by addNetworkRequest and getNetworkRequests, so header maps are written and read back
     * with the same Gson configuration.
     */
    public final Gson gson = new GsonBuilder().create();

    public EventDatabase(Context context) {
        // SQLiteOpenHelper compares version 6 with the stored version to choose between onCreate
        // and onUpgrade. Raising it needs a matching gated step called from onUpgrade.
        super(context, "shake", null, 6);
    }

    @Override
    public List<ViewControllerHistoryEvent> getViewControllerHistory() {
        ensureNotOnMainThread();
        List<ViewControllerHistoryEvent> events = new ArrayList<>();
        // Selects all columns with no selection or ordering, so rows come back in whatever order
        // SQLite returns them.
        Cursor cursor = getReadableDatabase().query("view_controller_history_events", null, null, null, null, null, null);

        // Checking the cursor for null makes a null cursor produce an empty list instead of
        // failing.
        while (cursor != null && cursor.moveToNext()) {
            int viewControllerIndex = cursor.getColumnIndex("view_controller");
            int methodIndex = cursor.getColumnIndex("method");
            int timestampIndex = cursor.getColumnIndex("timestamp");

            String viewController = cursor.getString(viewControllerIndex);
            String method = cursor.getString(methodIndex);
            String timestamp = cursor.getString(timestampIndex);

            ViewControllerHistoryEvent event = new ViewControllerHistoryEvent();
            event.setViewController(viewController);
            event.setMethod(method);
            event.setTimestamp(timestamp);
            events.add(event);
        }
        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public final void createLogEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log_events " +
                "(id INTEGER PRIMARY KEY, " +
                "message TEXT, " +
                "level TEXT, " +
                "timestamp TEXT)");
    }

    /**
     * Runs for any database older than version 2 and adds the network_requests table; newVersion
     * is not read.
     */
    public final void upgradeFrom1(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createNetworkRequestsTable(sqLiteDatabase);
        }
    }

    @Override
    public void addNetworkRequest(NetworkRequest networkRequest) {
        ensureNotOnMainThread();
        // A row with a null timestamp would never match the timestamp < ? filter in
        // deleteEventsBefore, so requests without a timestamp are skipped and never stored.
        if (Strings.isNullOrEmpty(networkRequest.getTimestamp())) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("method", networkRequest.getMethod());
        values.put("status_code", networkRequest.getStatusCode());
        values.put("url", networkRequest.getUrl());
        values.put("request_body", networkRequest.getRequestBody());
        values.put("response_body", networkRequest.getResponseBody());
        values.put("timestamp", networkRequest.getTimestamp());
        values.put("duration", networkRequest.getDuration());
        // Header maps are stored as JSON text in TEXT columns and parsed back with
        // JsonUtils.fromJson in getNetworkRequests.
        values.put("request_headers", JsonUtils.toJson(gson, networkRequest.getRequestHeaders()));
        values.put("response_headers", JsonUtils.toJson(gson, networkRequest.getResponseHeaders()));

        this.getWritableDatabase().insert("network_requests", null, values);
    }

    @Override
    public void addSystemEvent(SystemEvent event) {
        ensureNotOnMainThread();
        if (Strings.isNullOrEmpty(event.getTimestamp())) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("state", event.getState());
        values.put("timestamp", event.getTimestamp());

        this.getWritableDatabase().insert("system_events", null, values);
    }

    @Override
    public void addTouchEvent(TouchEvent touchEvent) {
        ensureNotOnMainThread();
        if (Strings.isNullOrEmpty(touchEvent.getTimestamp())) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("class_name", touchEvent.getClassName());
        values.put("property", touchEvent.getProperty());
        // The touch_type column exists only in the layout built by recreateTouchEventsTable; the
        // layout from createTouchEventsTable has a view column instead.
        values.put("touch_type", touchEvent.getTouchType());
        values.put("timestamp", touchEvent.getTimestamp());

        this.getWritableDatabase().insert("touch_events", null, values);
    }

    @Override
    public void addViewControllerEvent(ViewControllerHistoryEvent event) {
        ensureNotOnMainThread();
        if (Strings.isNullOrEmpty(event.getTimestamp())) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("view_controller", event.getViewController());
        values.put("method", event.getMethod());
        values.put("timestamp", event.getTimestamp());

        this.getWritableDatabase().insert("view_controller_history_events", null, values);
    }

    @Override
    public void deleteLogEventsBefore(String timestamp) {
        ensureNotOnMainThread();
        deleteEventsBefore("log_events", timestamp);
    }

    /**
     * The timestamp is compared as text, so rows are removed in time order only if the timestamp
     * strings sort that way. Example: '10' sorts before '9'. This method has no main-thread check
     * of its own; the delete wrappers perform it first.
     */
    public final void deleteEventsBefore(final String tableName, final String timestamp) {
        String[] args = new String[]{timestamp};
        final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, "timestamp < ?", args);
    }

    @Override
    public List<LogEvent> getLogs() {
        ensureNotOnMainThread();
        List<LogEvent> events = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("log_events", null, null, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            int messageIndex = cursor.getColumnIndex("message");
            int levelIndex = cursor.getColumnIndex("level");
            int timestampIndex = cursor.getColumnIndex("timestamp");

            String message = cursor.getString(messageIndex);
            String level = cursor.getString(levelIndex);
            String timestamp = cursor.getString(timestampIndex);

            LogEvent event = new LogEvent();
            event.setMessage(message);
            event.setLevel(level);
            event.setTimestamp(timestamp);
            events.add(event);
        }
        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public final void createNetworkRequestsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE network_requests " +
                "(id INTEGER PRIMARY KEY, " +
                "method TEXT, " +
                "status_code TEXT, " +
                "url TEXT, " +
                "request_body TEXT, " +
                "request_headers TEXT," +
                "response_body TEXT, " +
                "response_headers TEXT," +
                "timestamp TEXT, " +
                "duration FLOAT)");
    }

    public final void upgradeFrom2(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            createViewControllerHistoryEventsTable(db);
        }
    }

    @Override
    public void deleteSystemEventsBefore(String timestamp) {
        ensureNotOnMainThread();
        deleteEventsBefore("system_events", timestamp);
    }

    @Override
    public List<NetworkRequest> getNetworkRequests() {
        ensureNotOnMainThread();
        List<NetworkRequest> events = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("network_requests", null, null, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            int methodIndex = cursor.getColumnIndex("method");
            int statusCodeIndex = cursor.getColumnIndex("status_code");
            int urlIndex = cursor.getColumnIndex("url");
            int requestBodyIndex = cursor.getColumnIndex("request_body");
            int requestHeadersIndex = cursor.getColumnIndex("request_headers");
            int responseBodyIndex = cursor.getColumnIndex("response_body");
            int responseHeadersIndex = cursor.getColumnIndex("response_headers");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int durationIndex = cursor.getColumnIndex("duration");

            String method = cursor.getString(methodIndex);
            String statusCode = cursor.getString(statusCodeIndex);
            String url = cursor.getString(urlIndex);
            String requestBody = cursor.getString(requestBodyIndex);
            String requestHeaders = cursor.getString(requestHeadersIndex);
            String responseBody = cursor.getString(responseBodyIndex);
            String responseHeaders = cursor.getString(responseHeadersIndex);
            String timestamp = cursor.getString(timestampIndex);
            // duration is read with getFloat, matching the FLOAT column it was inserted into.
            float duration = cursor.getFloat(durationIndex);

            NetworkRequest event = new NetworkRequest();
            event.setMethod(method);
            event.setStatusCode(statusCode);
            event.setUrl(url);
            event.setRequestBody(requestBody);
            event.setResponseBody(responseBody);
            event.setTimestamp(timestamp);
            event.setDuration(duration);

            // Each header column is parsed from JSON with the same Gson instance that wrote it.
            event.setRequestHeaders(JsonUtils.fromJson(gson, requestHeaders));
            event.setResponseHeaders(JsonUtils.fromJson(gson, responseHeaders));
            events.add(event);
        }

        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public final void createSystemEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE system_events " +
                "(id INTEGER PRIMARY KEY, " +
                "state TEXT, " +
                "timestamp TEXT)");
    }

    public final void upgradeFrom3(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            // Rebuilds touch_events with touch_type in place of the view column. Dropping the
            // table discards every touch row stored before the upgrade.
            recreateTouchEventsTable(db);
        }
    }

    @Override
    public void deleteNetworkRequestsBefore(String timestamp) {
        ensureNotOnMainThread();
        deleteEventsBefore("network_requests", timestamp);
    }

    @Override
    public List<SystemEvent> getSystemEvents() {
        ensureNotOnMainThread();
        List<SystemEvent> events = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("system_events", null, null, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            int stateIndex = cursor.getColumnIndex("state");
            int timestampIndex = cursor.getColumnIndex("timestamp");

            String state = cursor.getString(stateIndex);
            String timestamp = cursor.getString(timestampIndex);

            SystemEvent event = new SystemEvent();
            event.setState(state);
            event.setTimestamp(timestamp);
            events.add(event);
        }
        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public final void createTouchEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE touch_events " +
                "(id INTEGER PRIMARY KEY, " +
                "class_name TEXT, " +
                "property TEXT, " +
                "`view` TEXT, " +
                "timestamp TEXT)");
    }

    public final void upgradeFrom4(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            createSystemEventsTable(db);
        }
    }

    @Override
    public void deleteViewControllerEventsBefore(String timestamp) {
        ensureNotOnMainThread();
        deleteEventsBefore("view_controller_history_events", timestamp);
    }

    @Override
    public List<TouchEvent> getTouchEvents() {
        ensureNotOnMainThread();
        List<TouchEvent> events = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("touch_events", null, null, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            int classNameIndex = cursor.getColumnIndex("class_name");
            int propertyIndex = cursor.getColumnIndex("property");
            int typeIndex = cursor.getColumnIndex("touch_type");
            int timestampIndex = cursor.getColumnIndex("timestamp");

            String className = cursor.getString(classNameIndex);
            String property = cursor.getString(propertyIndex);
            String touchType = cursor.getString(typeIndex);
            String timestamp = cursor.getString(timestampIndex);

            TouchEvent event = new TouchEvent();
            event.setClassName(className);
            event.setProperty(property);
            event.setTouchType(touchType);
            event.setTimestamp(timestamp);
            events.add(event);
        }
        if (cursor != null) {
            cursor.close();
        }
        return events;
    }

    public final void createViewControllerHistoryEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE view_controller_history_events " +
                "(id INTEGER PRIMARY KEY, " +
                "view_controller TEXT, " +
                "method TEXT, " +
                "timestamp TEXT)");
    }

    public final void upgradeFrom5(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 6) {
            createLogEventsTable(db);
        }
    }

    @Override
    public void deleteTouchEventsBefore(String timestamp) {
        ensureNotOnMainThread();
        deleteEventsBefore("touch_events", timestamp);
    }

    public final void ensureNotOnMainThread() {
        // myLooper returns null on a thread without a Looper, and null never equals the main
        // looper. Background threads therefore pass, and only calls made on the main thread throw.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Calling database on main thread!");
        }
    }

    public final void recreateTouchEventsTable(SQLiteDatabase db) {
        // DROP TABLE without IF EXISTS needs touch_events to exist already. That is why onCreate
        // runs createTouchEventsTable before calling this method.
        db.execSQL("DROP TABLE touch_events");
        db.execSQL("CREATE TABLE touch_events " +
                "(id INTEGER PRIMARY KEY," +
                "class_name TEXT," +
                "property TEXT," +
                "touch_type TEXT," +
                "timestamp TEXT)");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Mirrors the upgrade path: the touch_events layout with the view column is created and
        // then replaced by recreateTouchEventsTable. Fresh and fully upgraded databases therefore
        // end with the same tables and columns.
        createTouchEventsTable(sqLiteDatabase);
        createNetworkRequestsTable(sqLiteDatabase);
        createViewControllerHistoryEventsTable(sqLiteDatabase);
        recreateTouchEventsTable(sqLiteDatabase);
        createSystemEventsTable(sqLiteDatabase);
        createLogEventsTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The steps run in ascending order and each checks oldVersion itself, so a database
        // starting at any version applies only the steps it lacks. Example: oldVersion 3 skips
        // upgradeFrom1 and upgradeFrom2, then rebuilds touch_events, adds system_events and adds
        // log_events.
        upgradeFrom1(sqLiteDatabase, oldVersion, newVersion);
        upgradeFrom2(sqLiteDatabase, oldVersion, newVersion);
        upgradeFrom3(sqLiteDatabase, oldVersion, newVersion);
        upgradeFrom4(sqLiteDatabase, oldVersion, newVersion);
        upgradeFrom5(sqLiteDatabase, oldVersion, newVersion);
    }

}
