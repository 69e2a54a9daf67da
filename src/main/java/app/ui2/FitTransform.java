/*
 * Immutable value holding a scale and an x and y offset, compared field by field.
 */
package app.ui2;

public final class FitTransform {
    public final float scale;
    public final float tx;
    public final float ty;

    public FitTransform(float scale, float tx, float ty) {
        this.scale = scale;
        this.tx = tx;
        this.ty = ty;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FitTransform)) {
            return false;
        }
        FitTransform fitTransform = (FitTransform) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        return Float.compare(this.scale, fitTransform.scale) == 0 && Float.compare(this.tx, fitTransform.tx) == 0 && Float.compare(this.ty, fitTransform.ty) == 0;
    }

    public final int hashCode() {
        // Combines as (hash(scale) * 31 + hash(tx)) * 31 + hash(ty), so objects that are equal
        // under Float.compare get equal hashes.
        return Float.hashCode(this.ty) + (Float.hashCode(this.scale) * 31 + Float.hashCode(this.tx)) * 31;
    }

    public final String toString() {
        return new StringBuilder("FitTransform(scale=").append(this.scale).append(", tx=").append(this.tx).append(", ty=").append(this.ty).append(')').toString();
    }
}
