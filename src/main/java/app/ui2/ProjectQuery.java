/*
 * Runs a prepared Room query as a Callable on the DAO's database and maps rows into Project
 * objects built from nine named columns. When a Sentry span is active, the read is recorded as a
 * child span. That span is finished in the finally along with the cursor close, so both happen
 * whether mapping returns or throws. Which method calls release() on the prepared query depends on
 * mode. In mode 0, call() releases it, so the query must not be used after that first call.
 */
package app.ui2;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import io.sentry.ISpan;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Mode 0 returns the first row as a Project, or null when there are no rows. Any other mode
 * returns a list of every row.
 */
public final class ProjectQuery implements Callable {
    /**
     * Selects the branch in both call() and finalize(), so one value fixes both the result shape
     * and who releases the query.
     */
    public final int mode;
    public final ProjectDao_Impl dao;
    public final RoomSQLiteQuery query;

    public ProjectQuery(ProjectDao_Impl projectDao, RoomSQLiteQuery query, int mode) {
        this.mode = mode;
        this.dao = projectDao;
        this.query = query;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                ISpan span = Sentry.getSpan();
                // With no active Sentry span no child span is created, and the null check in the
                // finally skips finishing it.
                ISpan childSpan = span != null ? span.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                RoomDatabase roomDatabase = this.dao.__db;
                RoomSQLiteQuery roomQuery = this.query;
                // Passing false asks Room not to copy the cursor into memory, and null passes no
                // cancellation signal.
                Cursor cursor = DBUtil.query(roomDatabase, roomQuery, false, null);
                try {
                    // Indexes are looked up by column name once, so column order in the query does
                    // not matter. A missing column throws IllegalArgumentException before any row
                    // is read.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int videoPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "videoPath");
                    int videoUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "videoUri");
                    int thumbnailPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumbnailPath");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
                    int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                    int subtitleCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitleCount");
                    Project project = null;
                    // Only the first row is mapped and any further rows are ignored.
                    if (cursor.moveToFirst()) {
                        // Text columns go through isNull so that SQL NULL becomes a Java null. The
                        // four numeric columns are read with getLong and getInt without a null
                        // check.
                        String id = cursor.isNull(idIndex) ? null : cursor.getString(idIndex);
                        String name = cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex);
                        String videoPath = cursor.isNull(videoPathIndex) ? null : cursor.getString(videoPathIndex);
                        String videoUri = cursor.isNull(videoUriIndex) ? null : cursor.getString(videoUriIndex);
                        String thumbnailPath = cursor.isNull(thumbnailPathIndex) ? null : cursor.getString(thumbnailPathIndex);
                        project = new Project(id, name, videoPath, videoUri, thumbnailPath, cursor.getLong(createdAtIndex), cursor.getLong(updatedAtIndex), cursor.getLong(durationIndex), cursor.getInt(subtitleCountIndex));
                    }
                    return project;
                } finally {
                    cursor.close();
                    if (childSpan != null) {
                        childSpan.finish();
                    }
                    // Mode 0 calls release() here after its single use. Mode 1 leaves that call to
                    // finalize.
                    roomQuery.release();
                }
            default:
                ISpan span2 = Sentry.getSpan();
                ISpan childSpan2 = span2 != null ? span2.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                Cursor cursor2 = DBUtil.query(this.dao.__db, this.query, false, null);
                try {
                    int idIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "id");
                    int nameIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "name");
                    int videoPathIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "videoPath");
                    int videoUriIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "videoUri");
                    int thumbnailPathIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "thumbnailPath");
                    int createdAtIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "createdAt");
                    int updatedAtIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "updatedAt");
                    int durationIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "duration");
                    int subtitleCountIndex2 = CursorUtil.getColumnIndexOrThrow(cursor2, "subtitleCount");
                    // Sized from getCount so the list does not grow while filling; a query with no
                    // rows yields an empty list, not null.
                    ArrayList arrayList = new ArrayList(cursor2.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row in
                    // order; three rows give a three-element list in cursor order.
                    while (cursor2.moveToNext()) {
                        arrayList.add(new Project(cursor2.isNull(idIndex2) ? null : cursor2.getString(idIndex2), cursor2.isNull(nameIndex2) ? null : cursor2.getString(nameIndex2), cursor2.isNull(videoPathIndex2) ? null : cursor2.getString(videoPathIndex2), cursor2.isNull(videoUriIndex2) ? null : cursor2.getString(videoUriIndex2), cursor2.isNull(thumbnailPathIndex2) ? null : cursor2.getString(thumbnailPathIndex2), cursor2.getLong(createdAtIndex2), cursor2.getLong(updatedAtIndex2), cursor2.getLong(durationIndex2), cursor2.getInt(subtitleCountIndex2)));
                    }
                    return arrayList;
                } finally {
                    cursor2.close();
                    if (childSpan2 != null) {
                        childSpan2.finish();
                    }
                }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Only mode 1 calls release() here, which pairs with call() skipping it in that mode. The call
        // runs whenever the object is collected.
        switch (this.mode) {
            case 1:
                this.query.release();
                return;
            default:
                // Other modes defer to Object.finalize, which does nothing.
                super.finalize();
                return;
        }
    }
}
