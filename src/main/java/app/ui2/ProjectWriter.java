package app.ui2;

import app.db.ProjectInserter;
import app.db.ProjectStatementHelper;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.concurrent.Callable;

/**
 * Mode 0 inserts the project, mode 1 deletes it, and any other mode updates it. Each write runs
 * between c() before the try and j() in the finally.
 */
public final class ProjectWriter implements Callable {
    public final int mode;
    public final ProjectDao dao;
    public final ProjectEntity project;

    public ProjectWriter(ProjectDao projectDao, ProjectEntity projectEntity, int mode) {
        this.mode = mode;
        this.dao = projectDao;
        this.project = projectEntity;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                ISpan span = Sentry.getSpan();
                ISpan childSpan = span != null ? span.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                i2.s_2 roomDatabase = (i2.s_2) this.dao.__db;
                // c() runs before the try, so if it throws, j() is never reached.
                roomDatabase.c();
                try {
                    ((ProjectInserter) this.dao.__insertionAdapterOfProjectEntity).insert(this.project);
                    // o() is reached only after the write returns without throwing. After a
                    // failure, j() still runs but o() does not.
                    roomDatabase.o();
                    if (childSpan != null) {
                        // The status is set only on success. A failed write finishes the span
                        // without a status.
                        childSpan.setStatus(SpanStatus.OK);
                    }
                    return u5.z_2.a;
                } finally {
                    roomDatabase.j();
                    if (childSpan != null) {
                        childSpan.finish();
                    }
                }
            case 1:
                ISpan span2 = Sentry.getSpan();
                ISpan childSpan2 = span2 != null ? span2.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                i2.s_2 roomDatabase2 = (i2.s_2) this.dao.__db;
                roomDatabase2.c();
                try {
                    ProjectStatementHelper projectStatementHelper = (ProjectStatementHelper) this.dao.__deletionAdapterOfProjectEntity;
                    ProjectEntity projectEntity = this.project;
                    // The statement is released in the inner finally, so it is returned even when
                    // bind or m() throws. That happens before o() could run.
                    n2.g_2 statement = projectStatementHelper.acquire();
                    try {
                        projectStatementHelper.bind(statement, projectEntity);
                        statement.m();
                    } finally {
                        projectStatementHelper.release(statement);
                    }
                    roomDatabase2.o();
                    if (childSpan2 != null) {
                        childSpan2.setStatus(SpanStatus.OK);
                    }
                    return u5.z_2.a;
                } finally {
                    roomDatabase2.j();
                    if (childSpan2 != null) {
                        childSpan2.finish();
                    }
                }
            // Any mode other than 0 and 1 falls here and runs an update.
            default:
                ISpan span3 = Sentry.getSpan();
                ISpan childSpan3 = span3 != null ? span3.startChild("db.sql.room", "dorvaren.app.ProjectDao") : null;
                i2.s_2 roomDatabase3 = (i2.s_2) this.dao.__db;
                roomDatabase3.c();
                try {
                    ProjectStatementHelper projectStatementHelper2 = (ProjectStatementHelper) this.dao.__updateAdapterOfProjectEntity;
                    ProjectEntity projectEntity2 = this.project;
                    n2.g_2 statement2 = projectStatementHelper2.acquire();
                    try {
                        projectStatementHelper2.bind(statement2, projectEntity2);
                        statement2.m();
                    } finally {
                        projectStatementHelper2.release(statement2);
                    }
                    roomDatabase3.o();
                    if (childSpan3 != null) {
                        childSpan3.setStatus(SpanStatus.OK);
                    }
                    return u5.z_2.a;
                } finally {
                    roomDatabase3.j();
                    if (childSpan3 != null) {
                        childSpan3.finish();
                    }
                }
        }
    }
}
