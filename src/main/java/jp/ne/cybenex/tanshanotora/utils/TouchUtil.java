/*
 * Applies a two-finger gesture to a Matrix. Given the previous finger points B and the current
 * points A, touchEffect appends a translation, a scale and a rotation that carry segment B onto
 * segment A. The private helpers give a pair's midpoint, length and difference vector.
 */
package jp.ne.cybenex.tanshanotora.utils;

import android.graphics.Matrix;
import android.graphics.PointF;

public class TouchUtil {

    private static PointF midPoint(PointF A, PointF B) {
        return new PointF((A.x + B.x) / 2, (A.y + B.y) / 2);
    }

    private static float distanceBetweenPoints(PointF A, PointF B) {
        return (float) Math.sqrt((float) Math.pow(A.x - B.x, 2) + (float) Math.pow(A.y - B.y, 2));
    }

    private static PointF vectorBetweenPoints(PointF A, PointF B) {
        return new PointF(A.x - B.x, A.y - B.y);
    }

    public static void touchEffect(Matrix matrix, PointF ptA1, PointF ptA2, PointF ptB1, PointF ptB2) {

        PointF A_midpoint;
        PointF B_midpoint;
        float A_magnitude;
        float B_magnitude;
        float scale;
        float rotation;
        float angleB;
        float angleA;

        A_midpoint = midPoint(ptA1, ptA2);
        B_midpoint = midPoint(ptB1, ptB2);

        A_magnitude = distanceBetweenPoints(ptA1, ptA2);
        B_magnitude = distanceBetweenPoints(ptB1, ptB2);
        // The B points must differ, because a zero B_magnitude makes scale infinite or NaN.
        // Fingers moving from 10 px apart to 20 px apart give a scale of 2.
        scale = A_magnitude / B_magnitude;

        // acos of x over length gives 0 to π. Negating it when y < 0 extends it to a signed angle
        // from -π to π.
        float cosB = vectorBetweenPoints(ptB1, ptB2).x / B_magnitude;
        if (vectorBetweenPoints(ptB1, ptB2).y < 0f) {
            angleB = (float) Math.acos(cosB);
            angleB *= -1;
        } else {
            angleB = (float) Math.acos(cosB);
        }
        float cosA = vectorBetweenPoints(ptA1, ptA2).x / A_magnitude;
        if (vectorBetweenPoints(ptA1, ptA2).y < 0f) {
            angleA = (float) Math.acos(cosA);
            angleA *= -1;
        } else {
            angleA = (float) Math.acos(cosA);
        }
        // For example, B vector (10, 0) has angle 0 and A vector (0, 20) has π/2, so the rotation
        // is 90 degrees.
        rotation = (float) ((angleA - angleB) * 180.0 / Math.PI);

        // The post operations apply after the matrix's existing transform. Scale and rotation
        // pivot on the new midpoint, so that point stays fixed.
        matrix.postTranslate(A_midpoint.x - B_midpoint.x, A_midpoint.y - B_midpoint.y);
        matrix.postScale(scale, scale, A_midpoint.x, A_midpoint.y);
        matrix.postRotate(rotation, A_midpoint.x, A_midpoint.y);

    }
}
