/*
 * Builds and fills the statement Room uses to save a Project. The nine placeholders follow the
 * table's column order and are filled by the binder shared with ProjectStatementHelper.
 */
package app.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.ui2.Project;

/**
 * Room's insertion adapter for the projects table; an existing row with the same id is replaced.
 */
public final class ProjectInserter extends EntityInsertionAdapter<Project> {
    public ProjectInserter(RoomDatabase database) {
        super(database);
    }

    @Override
    protected String createQuery() {
        return "INSERT OR REPLACE INTO `projects` (`id`,`name`,`videoPath`,`videoUri`,`thumbnailPath`,`createdAt`,`updatedAt`,`duration`,`subtitleCount`) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void bind(SupportSQLiteStatement statement, Project entity) {
        // Binds positions 1 to 9 in the column order listed in the query above.
        ProjectStatementHelper.bindColumns(statement, entity);
    }
}
