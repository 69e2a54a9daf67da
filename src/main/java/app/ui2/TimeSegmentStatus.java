/*
 * Immutable value holding a segment's start and end times in milliseconds and a completion flag,
 * with field-by-field equality.
 */
package app.ui2;

import app.helpers.HashCombiner;

public final class TimeSegmentStatus {
    public final long endTimeMs;
    public final boolean isCompleted;
    public final long startTimeMs;

    public TimeSegmentStatus(long startTimeMs, long endTimeMs, boolean isCompleted) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.isCompleted = isCompleted;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null.
        if (!(obj instanceof TimeSegmentStatus)) {
            return false;
        }
        TimeSegmentStatus timeSegmentStatus = (TimeSegmentStatus) obj;
        if (this.startTimeMs != timeSegmentStatus.startTimeMs) {
            return false;
        }
        if (this.endTimeMs != timeSegmentStatus.endTimeMs) {
            return false;
        }
        return this.isCompleted == timeSegmentStatus.isCompleted;
    }

    @Override
    public final int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        return Boolean.hashCode(this.isCompleted) + HashCombiner.hashStep(Long.hashCode(this.startTimeMs) * 31, 31, this.endTimeMs);
    }

    @Override
    public final String toString() {
        // Example: (100, 250, true) is rendered starting 'TimeSegmentStatus(startTimeMs=100,
        // endTimeMs=250, isCompleted=', with finishWith given the flag and ')'.
        StringBuilder sb = new StringBuilder("TimeSegmentStatus(startTimeMs=");
        sb.append(this.startTimeMs);
        sb.append(", endTimeMs=");
        sb.append(this.endTimeMs);
        sb.append(", isCompleted=");
        return HashCombiner.finishWith(sb, this.isCompleted, ')');
    }
}
