/*
 * Serves both the delete and the update statement for projects, choosing one by the kind set at
 * construction. Update reuses bindColumns, which the insert adapter also calls, so all three
 * statements share one column order.
 */
package app.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.ui2.Project;

/**
 * Room's delete (kind 1) or update (kind 2) adapter for the projects table; both find the row by id.
 */
public final class ProjectStatementHelper extends EntityDeletionOrUpdateAdapter<Project> {
    /**
     * 1 selects delete; any other value gives the update statement.
     */
    public final int kind;

    public ProjectStatementHelper(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        if (kind == 1) {
            return "DELETE FROM `projects` WHERE `id` = ?";
        }
        // With OR ABORT, a constraint clash, such as setting id to one already taken, fails the
        // update.
        return "UPDATE OR ABORT `projects` SET `id` = ?,`name` = ?,`videoPath` = ?,`videoUri` = ?,`thumbnailPath` = ?,`createdAt` = ?,`updatedAt` = ?,`duration` = ?,`subtitleCount` = ? WHERE `id` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Project entity) {
        if (kind == 1) {
            // Delete has a single placeholder, the row's id.
            statement.bindString(1, entity.getId());
            return;
        }
        bindColumns(statement, entity);
        // Parameter 10 is the WHERE id, bound to the same id as the new value, so the row is found
        // by its current id.
        statement.bindString(10, entity.getId());
    }

    static void bindColumns(SupportSQLiteStatement statement, Project entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getVideoPath());
        statement.bindString(4, entity.getVideoUri());
        // thumbnailPath is the only nullable column, so null is bound as SQL NULL instead of being
        // passed to bindString.
        if (entity.getThumbnailPath() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, entity.getThumbnailPath());
        }
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
        statement.bindLong(8, entity.getDuration());
        statement.bindLong(9, entity.getSubtitleCount());
    }
}
