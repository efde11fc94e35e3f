// Stand-in for another app's charging-history content provider (no registry serves it): answers
// queries on .../charging_history with the rows the run adds (_id, start_time, end_time, is_peak,
// period).
package com.valneria.mobile_phone.lamembers.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ChargingHistoryStandInProvider extends ContentProvider {
    static final String PATH = "charging_history";
    private static final String[] COLUMNS = {"_id", "start_time", "end_time", "is_peak", "period"};

    private final List<Object[]> rows = new ArrayList<>();

    /**
     * Adds one charge. Times as "yyyy/MM/dd HH:mm:ss", period as "yyyy/MM/dd"; endTime null while
     * the charge still runs. Returns the row's _id.
     */
    public synchronized long addRow(String startTime, String endTime, int isPeak, String period) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, startTime, endTime, isPeak, period});
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every row in _id order; selection and sort order are not supported. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!PATH.equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (Object[] row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (int i = 0; i < COLUMNS.length; i++) {
                builder.add(COLUMNS[i], row[i]);
            }
        }
        return cursor;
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
