/*
 * Runs each ProjectDao call through CoroutinesRoom. Writes go through a ProjectWriter inside a
 * transaction, and the lookup goes through a cancellable ProjectQuery. The list is a Flow that
 * Room re-queries whenever the projects table changes. ProjectWriter and ProjectQuery pick their
 * statement by an int mode.
 */
package app.ui2;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import app.db.ProjectInserter;
import app.db.ProjectStatementHelper;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import java.util.List;

/**
 * Room's implementation of ProjectDao. AppDatabase_Impl sets the fields before handing it out;
 * ProjectWriter and ProjectQuery do the work on Room's executors.
 */
public final class ProjectDao_Impl implements ProjectDao {
    public RoomDatabase __db;
    public ProjectInserter __insertionAdapterOfProject;
    public ProjectStatementHelper __deletionAdapterOfProject;
    public ProjectStatementHelper __updateAdapterOfProject;

    @Override
    public Object upsert(Project project, Continuation<? super Unit> continuation) {
        // Mode 0 here, 1 for delete and 2 for update. ProjectWriter tells the three writes apart
        // only by this number.
        return CoroutinesRoom.execute(__db, true, new ProjectWriter(this, project, 0), continuation);
    }

    @Override
    public Object delete(Project project, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new ProjectWriter(this, project, 1), continuation);
    }

    @Override
    public Object update(Project project, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new ProjectWriter(this, project, 2), continuation);
    }

    @Override
    public Object findById(String id, Continuation<? super Project> continuation) {
        // The 1 reserves one bind slot; bindString fills slot 1 because SQLite bind indices start
        // at 1.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM projects WHERE id = ?", 1);
        statement.bindString(1, id);
        // The signal lets Room abort the running query when the awaiting coroutine is cancelled.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, signal, new ProjectQuery(this, statement, 0), continuation);
    }

    @Override
    public Flow<List<Project>> observeAllProjects() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM projects ORDER BY updatedAt DESC", 0);
        // The table list tells Room's invalidation tracker what to watch. Each change re-runs the
        // query and emits a fresh list.
        return CoroutinesRoom.createFlow(__db, false, new String[]{"projects"}, new ProjectQuery(this, statement, 1));
    }
}
