/*
 * Builds a closed outline for a rectangle whose corners come from a Material ShapeAppearanceModel,
 * writing it into a Path supplied by the caller. A first pass places each corner's ShapePath with
 * a translate-then-rotate matrix at its rectangle corner. A second pass walks the corners
 * clockwise from top-right, joining each to the next with a straight edge. Edges that overlap a
 * corner go into a separate path that is unioned in at the end. All Paths, ShapePaths, matrices
 * and buffers are fields reused on every call.
 */
package app.util;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.BitSet;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.google.android.material.shape.ShapePath;

public final class ShapePathBuilder {
    /**
     * Indexed clockwise from the top-right corner: 0 top-right, 1 bottom-right, 2 bottom-left, 3
     * top-left, matching every switch in appendPath.
     */
    public final ShapePath[] cornerPaths = new ShapePath[4];
    /**
     * Per corner: translate to the rectangle corner, then rotate, mapping a corner path from its
     * local frame into bounds coordinates.
     */
    public final Matrix[] cornerMatrices = new Matrix[4];
    /**
     * Per edge: placed at the mapped end of corner i with that corner's rotation, so edge i starts
     * where corner i ends.
     */
    public final Matrix[] edgeMatrices = new Matrix[4];
    public final PointF tempPoint = new PointF();
    /**
     * Collects edges that overlap a corner as separate contours, which are unioned into the output
     * only at the end.
     */
    public final Path edgePath = new Path();
    public final Path rectPath = new Path();
    public final ShapePath edgeSegment = new ShapePath();
    public final float[] pointBuffer = new float[2];
    public final float[] nextPointBuffer = new float[2];
    public final Path edgeCheckPath = new Path();
    public final Path scratchPath = new Path();
    public final boolean useIntersectionClip;

    public ShapePathBuilder() {
        this.useIntersectionClip = true;
        for (int i = 0; i < 4; i++) {
            this.cornerPaths[i] = new ShapePath();
            this.cornerMatrices[i] = new Matrix();
            this.edgeMatrices[i] = new Matrix();
        }
    }

    /**
     * Replaces the contents of path with the outline for bounds. interpolation is passed to every
     * corner treatment, and a non-null shadowCallback receives each placed corner and edge with
     * its matrix and index.
     */
    public final void appendPath(ShapeAppearanceModel shapeAppearance, float interpolation, RectF bounds, ShapeAppearancePathProvider.PathListener shadowCallback, Path path) {
        Path fullPath = path;
        fullPath.rewind();
        Path edgePath = this.edgePath;
        edgePath.rewind();
        Path boundsPath = this.rectPath;
        boundsPath.rewind();
        boundsPath.addRect(bounds, Path.Direction.CW);
        // First pass: build and place all four corners, since edge i also needs the start of
        // corner i + 1.
        for (int i = 0; i < 4; i++) {
            CornerSize cornerSize;
            switch (i) {
                case 1:
                    cornerSize = shapeAppearance.getBottomRightCornerSize();
                    break;
                case 2:
                    cornerSize = shapeAppearance.getBottomLeftCornerSize();
                    break;
                case 3:
                    cornerSize = shapeAppearance.getTopLeftCornerSize();
                    break;
                default:
                    cornerSize = shapeAppearance.getTopRightCornerSize();
                    break;
            }
            CornerTreatment cornerTreatment;
            switch (i) {
                case 1:
                    cornerTreatment = shapeAppearance.getBottomRightCorner();
                    break;
                case 2:
                    cornerTreatment = shapeAppearance.getBottomLeftCorner();
                    break;
                case 3:
                    cornerTreatment = shapeAppearance.getTopLeftCorner();
                    break;
                default:
                    cornerTreatment = shapeAppearance.getTopRightCorner();
                    break;
            }
            // getClass() throws NullPointerException if the model has no treatment for this
            // corner.
            cornerTreatment.getClass();
            cornerTreatment.getCornerPath(this.cornerPaths[i], 90, interpolation, cornerSize.getCornerSize(bounds));
            // Example: i = 0 gives 90 degrees, 1 gives 180, 2 gives 270 and 3 gives 0, turning
            // local x along the edge that leaves that corner; at 90 degrees local x points down
            // the right side.
            float angle = (i + 1) % 4 * 90;
            this.cornerMatrices[i].reset();
            switch (i) {
                case 1:
                    this.tempPoint.set(bounds.right, bounds.bottom);
                    break;
                case 2:
                    this.tempPoint.set(bounds.left, bounds.bottom);
                    break;
                case 3:
                    this.tempPoint.set(bounds.left, bounds.top);
                    break;
                default:
                    this.tempPoint.set(bounds.right, bounds.top);
                    break;
            }
            // preRotate after setTranslate rotates a point about the local origin first, then
            // moves it to the corner.
            this.cornerMatrices[i].setTranslate(this.tempPoint.x, this.tempPoint.y);
            this.cornerMatrices[i].preRotate(angle);
            this.pointBuffer[0] = this.cornerPaths[i].endX;
            this.pointBuffer[1] = this.cornerPaths[i].endY;
            this.cornerMatrices[i].mapPoints(this.pointBuffer);
            this.edgeMatrices[i].reset();
            this.edgeMatrices[i].setTranslate(this.pointBuffer[0], this.pointBuffer[1]);
            this.edgeMatrices[i].preRotate(angle);
        }
        // Second pass: emit the outline clockwise, each corner followed by the edge to the next
        // corner.
        for (int i2 = 0; i2 < 4; i2++) {
            this.pointBuffer[0] = this.cornerPaths[i2].startX;
            this.pointBuffer[1] = this.cornerPaths[i2].startY;
            this.cornerMatrices[i2].mapPoints(this.pointBuffer);
            // Only the first corner opens the contour; later corners lineTo their start, joining
            // the previous edge's end across any small gap.
            if (i2 == 0) {
                fullPath.moveTo(this.pointBuffer[0], this.pointBuffer[1]);
            } else {
                fullPath.lineTo(this.pointBuffer[0], this.pointBuffer[1]);
            }
            this.cornerPaths[i2].applyToPath(this.cornerMatrices[i2], fullPath);
            if (shadowCallback != null) {
                ShapePath cornerShapePath = this.cornerPaths[i2];
                Matrix matrix = this.cornerMatrices[i2];
                shadowCallback.onCornerPathCreated(cornerShapePath, matrix, i2);
            }
            int nextIndex = (i2 + 1) % 4;
            this.pointBuffer[0] = this.cornerPaths[i2].endX;
            this.pointBuffer[1] = this.cornerPaths[i2].endY;
            this.cornerMatrices[i2].mapPoints(this.pointBuffer);
            this.nextPointBuffer[0] = this.cornerPaths[nextIndex].startX;
            this.nextPointBuffer[1] = this.cornerPaths[nextIndex].startY;
            this.cornerMatrices[nextIndex].mapPoints(this.nextPointBuffer);
            float dx = Math.abs(this.pointBuffer[0] - this.nextPointBuffer[0]);
            float dy = Math.abs(this.pointBuffer[1] - this.nextPointBuffer[1]);
            float length = (float) Math.hypot(dx, dy);
            // Example: a corner ending at (100, 0) and the next one starting at (100, 50) are 50
            // apart, so edgeLength is 49.999; coincident points give 0, never a negative length.
            float edgeLength = Math.max(length - 0.001f, 0.0f);
            this.pointBuffer[0] = this.cornerPaths[i2].endX;
            this.pointBuffer[1] = this.cornerPaths[i2].endY;
            this.cornerMatrices[i2].mapPoints(this.pointBuffer);
            if (i2 == 1 || i2 == 3) {
                dx = Math.abs(bounds.centerX() - this.pointBuffer[0]);
            } else {
                dy = Math.abs(bounds.centerY() - this.pointBuffer[1]);
            }
            this.edgeSegment.reset(0.0f, 0.0f, 270.0f, 0.0f);
            Object sideTreatment;
            switch (i2) {
                case 1:
                    sideTreatment = shapeAppearance.getBottomEdge();
                    break;
                case 2:
                    sideTreatment = shapeAppearance.getLeftEdge();
                    break;
                case 3:
                    sideTreatment = shapeAppearance.getTopEdge();
                    break;
                default:
                    sideTreatment = shapeAppearance.getRightEdge();
                    break;
            }
            sideTreatment.getClass();
            // A straight run of edgeLength along local x.
            this.edgeSegment.lineTo(edgeLength, 0.0f);
            Path edgeCheckPath = this.edgeCheckPath;
            edgeCheckPath.reset();
            // The edge is drawn in bounds coordinates into its own path, so it can be tested
            // against the two corners it joins.
            this.edgeSegment.applyToPath(this.edgeMatrices[i2], edgeCheckPath);
            if (this.useIntersectionClip && (isCornerClipped(edgeCheckPath, i2) || isCornerClipped(edgeCheckPath, nextIndex))) {
                edgeCheckPath.op(edgeCheckPath, boundsPath, Path.Op.DIFFERENCE);
                this.pointBuffer[0] = this.edgeSegment.startX;
                this.pointBuffer[1] = this.edgeSegment.startY;
                this.edgeMatrices[i2].mapPoints(this.pointBuffer);
                // Overlapping edges start a fresh contour in edgePath instead of continuing the
                // main outline.
                edgePath.moveTo(this.pointBuffer[0], this.pointBuffer[1]);
                this.edgeSegment.applyToPath(this.edgeMatrices[i2], edgePath);
            } else {
                // Otherwise the edge continues fullPath straight from the corner's end point.
                this.edgeSegment.applyToPath(this.edgeMatrices[i2], fullPath);
            }
            if (shadowCallback != null) {
                Matrix matrix2 = this.edgeMatrices[i2];
                shadowCallback.onEdgePathCreated(this.edgeSegment, matrix2, i2);
            }
        }
        fullPath.close();
        edgePath.close();
        // edgePath gains content only through the overlap branch, so the union runs only when some
        // edge took that branch.
        if (!edgePath.isEmpty()) {
            fullPath.op(edgePath, Path.Op.UNION);
        }
    }

    /**
     * Reports whether the given edge path overlaps corner i in bounds coordinates, judged by the
     * bounds of their intersection.
     */
    public final boolean isCornerClipped(Path cornerOutsideEdge, int i) {
        this.scratchPath.reset();
        this.cornerPaths[i].applyToPath(this.cornerMatrices[i], this.scratchPath);
        RectF bounds = new RectF();
        cornerOutsideEdge.computeBounds(bounds, true);
        this.scratchPath.computeBounds(bounds, true);
        // Path.op stores the intersection in cornerOutsideEdge, so this call changes the caller's
        // path.
        cornerOutsideEdge.op(this.scratchPath, Path.Op.INTERSECT);
        cornerOutsideEdge.computeBounds(bounds, true);
        // RectF.isEmpty is false only when width and height are both positive, so any overlap with
        // area returns true.
        if (!bounds.isEmpty()) {
            return true;
        }
        if (bounds.width() > 1.0f && bounds.height() > 1.0f) {
            return true;
        }
        return false;
    }
}
