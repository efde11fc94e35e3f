// Stand-in for the event-gathering app's content provider (no registry serves it): call("query")
// answers the event groups asked for with file URIs of CSV files made from the files the run
// provides, keeping the rows dated on or after last_query_date. (File URIs, because closing a
// provider's ParcelFileDescriptor fails on the JVM without opening java.io to reflection.)
package com.valneria.mobile_phone.lamembers.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventStandInProvider extends ContentProvider {
    public static final String AUTHORITY = "com.valneria.mobile_phone.gatherevent.EventProvider";
    /** response_result_code values: the query was answered, or it lacked what it needs. */
    static final int RESULT_OK = 1;
    static final int RESULT_BAD_REQUEST = 0;

    private final Map<String, File> sources = new HashMap<>();

    /**
     * Names the CSV file that holds the events of a group ("info2", "info3"). Each row is
     * "event id,yyyy-MM-dd HH:mm:ss,value..." like the app's own info1 rows; a row whose second
     * column does not start with a date is always kept.
     */
    public synchronized void setEventFile(String group, File csv) {
        sources.put(group, csv);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"query".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle response = new Bundle();
        String since = extras == null ? null : extras.getString("last_query_date");
        String[] groups = extras == null ? null : extras.getStringArray("query_event_group_array");
        if (since == null || !since.matches("\\d{8}") || groups == null) {
            response.putInt("response_result_code", RESULT_BAD_REQUEST);
            response.putString("response_message", "last_query_date (yyyyMMdd) and query_event_group_array are required");
            return response;
        }
        try {
            for (String group : groups) {
                File source = sources.get(group);
                if (source == null) {
                    continue;
                }
                File answer = new File(getContext().getCacheDir(), "gatherevent_" + group + ".csv");
                List<String> kept = new ArrayList<>();
                for (String row : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
                    String[] columns = row.split(",", 3);
                    String day = columns.length > 1 ? columns[1].replaceAll("[^0-9]", "") : "";
                    if (day.length() < 8 || day.substring(0, 8).compareTo(since) >= 0) {
                        kept.add(row);
                    }
                }
                Files.write(answer.toPath(), kept, StandardCharsets.UTF_8);
                response.putString(group + "_uri", Uri.fromFile(answer).toString());
            }
        } catch (IOException e) {
            response.putInt("response_result_code", RESULT_BAD_REQUEST);
            response.putString("response_message", "cannot read the events: " + e.getMessage());
            return response;
        }
        response.putInt("response_result_code", RESULT_OK);
        return response;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
