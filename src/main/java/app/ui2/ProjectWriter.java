/*
 * Performs one Project write as a Callable against the DAO's Room database, inside a transaction
 * and, when a Sentry span is active, inside a child span. Each branch first does the write, then
 * marks the transaction successful and the span OK. The finally then ends the transaction and
 * finishes the span, so a write that throws is rolled back by endTransaction() rather than
 * committed. Every branch returns Unit.INSTANCE, so callers learn nothing about rows changed
 * beyond the absence of an exception.
 */
package app.ui2;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.ProjectStatementHelper;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Mode 0 inserts the project, mode 1 deletes it, and any other mode updates it. Each write runs
 * between beginTransaction() before the try and endTransaction() in the finally.
 */
public final class ProjectWriter implements Callable {
    public final int mode;
    /**
     * Supplies the database and the insertion, deletion and update adapters that the three
     * branches use.
     */
    public final ProjectDao_Impl dao;
    public final Project project;

    public ProjectWriter(ProjectDao_Impl projectDao, Project project, int mode) {
        this.mode = mode;
        this.dao = projectDao;
        this.project = project;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                ISpan span = Sentry.getSpan();
                // No child span is made when Sentry has no active span, and every use below checks
                // for null.
                ISpan childSpan = span != null ? span.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                RoomDatabase roomDatabase = this.dao.__db;
                // beginTransaction() runs before the try, so if it throws, endTransaction() is never reached.
                roomDatabase.beginTransaction();
                try {
                    // Unlike the other branches, this one hands the whole write to a single
                    // adapter call and handles no statement itself.
                    this.dao.__insertionAdapterOfProject.insert(this.project);
                    // setTransactionSuccessful() is reached only after the write returns without throwing. After a
                    // failure, endTransaction() still runs but setTransactionSuccessful() does not.
                    roomDatabase.setTransactionSuccessful();
                    if (childSpan != null) {
                        // OK is set only on this success path; after a throw, the finally finishes
                        // the span with no status set here.
                        childSpan.setStatus(SpanStatus.OK);
                    }
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase.endTransaction();
                    if (childSpan != null) {
                        childSpan.finish();
                    }
                }
            case 1:
                ISpan span2 = Sentry.getSpan();
                ISpan childSpan2 = span2 != null ? span2.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                RoomDatabase roomDatabase2 = this.dao.__db;
                roomDatabase2.beginTransaction();
                try {
                    ProjectStatementHelper projectStatementHelper = this.dao.__deletionAdapterOfProject;
                    Project project = this.project;
                    // The statement is released in the inner finally, so it is returned even when
                    // bind or executeUpdateDelete() throws. That happens before setTransactionSuccessful() could run.
                    SupportSQLiteStatement statement = projectStatementHelper.acquire();
                    try {
                        projectStatementHelper.bind(statement, project);
                        // The affected-row count is not read, so deleting a project that matches
                        // no row still commits and returns Unit.
                        statement.executeUpdateDelete();
                    } finally {
                        projectStatementHelper.release(statement);
                    }
                    roomDatabase2.setTransactionSuccessful();
                    if (childSpan2 != null) {
                        childSpan2.setStatus(SpanStatus.OK);
                    }
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase2.endTransaction();
                    if (childSpan2 != null) {
                        childSpan2.finish();
                    }
                }
            // Any mode other than 0 and 1, such as 2 or -1, takes this update branch.
            default:
                ISpan span3 = Sentry.getSpan();
                ISpan childSpan3 = span3 != null ? span3.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                RoomDatabase roomDatabase3 = this.dao.__db;
                roomDatabase3.beginTransaction();
                try {
                    ProjectStatementHelper projectStatementHelper2 = this.dao.__updateAdapterOfProject;
                    Project project2 = this.project;
                    // Uses the same acquire, bind, execute and release order as the delete branch,
                    // but with the update adapter's statement; an update matching no row still
                    // commits.
                    SupportSQLiteStatement statement2 = projectStatementHelper2.acquire();
                    try {
                        projectStatementHelper2.bind(statement2, project2);
                        statement2.executeUpdateDelete();
                    } finally {
                        projectStatementHelper2.release(statement2);
                    }
                    roomDatabase3.setTransactionSuccessful();
                    if (childSpan3 != null) {
                        childSpan3.setStatus(SpanStatus.OK);
                    }
                    return Unit.INSTANCE;
                } finally {
                    roomDatabase3.endTransaction();
                    if (childSpan3 != null) {
                        childSpan3.finish();
                    }
                }
        }
    }
}
