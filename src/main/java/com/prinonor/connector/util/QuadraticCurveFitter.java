/*
 * Fits y = a·x² + b·x + c to the added points by least squares. It solves the 3×3 normal equations
 * with Cramer's rule built from power sums of x and y, and reports R² for the fit. Points are only
 * appended, and each compute call recomputes every sum from the full list.
 */
package com.prinonor.connector.util;

import java.util.ArrayList;
import java.util.List;

public class QuadraticCurveFitter {

    /**
     * Immutable fit result; getY evaluates the fitted curve at any x.
     */
    public static class CurveParams {
        private final double mA;
        private final double mB;
        private final double mC;
        private final double mRsq;

        public CurveParams(double a, double b, double c, double rsq) {
            super();
            this.mA = a;
            this.mB = b;
            this.mC = c;
            this.mRsq = rsq;
        }

        public double getA() {
            return mA;
        }

        public double getB() {
            return mB;
        }

        public double getC() {
            return mC;
        }

        public double getRsq() {
            return mRsq;
        }

        public double getY(double x) {
            return (mA * x * x) + (mB * x) + mC;
        }

        @Override
        public String toString() {
            return "CurveParams [mA=" + mA + ", mB=" + mB + ", mC=" + mC + ", mRsq=" + mRsq + "]";
        }

    }

    private static class XYPoint {
        private final double x;
        private final double y;

        private XYPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Order and duplicates are kept; a duplicated point weighs double in every sum.
     */
    private final List<XYPoint> points = new ArrayList<XYPoint>();

    public void addPointWithXValue(double x, double y) {
        points.add(new XYPoint(x, y));
    }

    /**
     * Fewer than three points yield all zeros; otherwise rsq = 1 − SSerr/SStot. Example: points
     * (0,1), (1,2), (2,5) give a = 1, b = 0, c = 1, SSerr 0 and rsq 1. With all y equal SStot is
     * 0, and rsq comes out NaN or negative infinity because double division does not throw.
     */
    public CurveParams computeCurveParameterAOut() {
        if (points.size() < 3)
            return new CurveParams(0, 0, 0, 0);

        double a = computeCurveParameterA();
        double b = computeCurveParameterB();
        double c = computeCurveParameterC();
        double rsq = 1 - (getSSerrWithCurveParamsA(a, b, c) / getSStot());
        return new CurveParams(a, b, c, rsq);
    }

    private double computeCurveParameterA() {
        if (points.size() < 3)
            return 0;
        double sx4 = getSx4();
        double sx3 = getSx3();
        double sx2 = getSx2();
        double sx = getSx();
        int n = points.size();
        double sx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        // Determinant of [[sx4, sx3, sx2], [sx3, sx2, sx], [sx2, sx, n]], expanded along its first
        // column; it is 0 when x takes fewer than three distinct values, and the divisions then
        // give NaN or infinity. For the example points n=3, sx=3, sx2=5, sx3=9, sx4=17, sy=8,
        // sxy=12, sx2y=22, and it equals 17·6 − 9·12 + 5·2 = 4.
        double det_a = sx4 * ((n * sx2) - (sx * sx)) - sx3 * ((n * sx3) - (sx * sx2)) + sx2
                * ((sx * sx3) - (sx2 * sx2));

        // Cramer's rule with the first column replaced by (sx2y, sxy, sy); the example gives 22·6
        // − 12·12 + 8·2 = 4, so a = 4/4 = 1.
        double a = ((sx2y) * ((n * sx2) - (sx * sx)) - sxy * ((n * sx3) - (sx * sx2)) + sy
                * ((sx * sx3) - (sx2 * sx2)))
                / det_a;
        return a;
    }

    private double computeCurveParameterB() {
        if (points.size() < 3)
            return 0;

        double sx4 = getSx4();
        double sx3 = getSx3();
        double sx2 = getSx2();
        double sx = getSx();
        int n = points.size();
        double sx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        // Same determinant as det_a, recomputed here.
        double det_b = sx4 * ((n * sx2) - (sx * sx)) - sx3 * ((n * sx3) - (sx * sx2)) + sx2
                * ((sx * sx3) - (sx2 * sx2));

        // Second column replaced by the right-hand side, still expanded along the first column;
        // the example gives 17·12 − 9·26 + 5·6 = 0, so b = 0.
        double b = ((sx4) * ((sxy * n) - (sy * sx)) - sx3 * ((sx2y * n) - (sy * sx2)) + sx2
                * ((sx2y * sx) - (sxy * sx2)))
                / det_b;
        return b;
    }

    private double computeCurveParameterC() {
        if (points.size() < 3)
            return 0;

        double sx4 = getSx4();
        double sx3 = getSx3();
        double sx2 = getSx2();
        double sx = getSx();
        int n = points.size();
        double sx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        double det_c = sx4 * ((n * sx2) - (sx * sx)) - sx3 * ((n * sx3) - (sx * sx2)) + sx2
                * ((sx * sx3) - (sx2 * sx2));

        // Third column replaced; the example gives 17·4 − 9·6 + 5·(−2) = 4, so c = 1.
        double c = ((sx4) * ((sx2 * sy) - (sx * sxy)) - sx3 * ((sx3 * sy) - (sx * sx2y)) + sx2
                * ((sxy * sx3) - (sx2y * sx2)))
                / det_c;
        return c;
    }

    private double getSx() {
        double sx = 0;
        for (XYPoint point : points) {
            sx += point.x;
        }
        return sx;
    }

    private double getSy() {
        double sy = 0;
        for (XYPoint point : points) {
            sy += point.y;
        }
        return sy;
    }

    private double getSx2() {
        double sx2 = 0;
        for (XYPoint point : points) {
            sx2 += Math.pow(point.x, 2);
        }
        return sx2;
    }

    private double getSx3() {
        double sx3 = 0;
        for (XYPoint point : points) {
            sx3 += Math.pow(point.x, 3);
        }
        return sx3;
    }

    private double getSx4() {
        double sx4 = 0;
        for (XYPoint point : points) {
            sx4 += Math.pow(point.x, 4);
        }
        return sx4;
    }

    private double getSxy() {
        double sxy = 0;
        for (XYPoint point : points) {
            sxy += point.x * point.y;
        }
        return sxy;
    }

    private double getSx2y() {
        double sx2y = 0;
        for (XYPoint point : points) {
            sx2y += Math.pow(point.x, 2) * point.y;
        }
        return sx2y;
    }

    private double getYMean() {
        return getSy() / (double) points.size();
    }

    /**
     * Total squared deviation of y from its mean, the denominator of R².
     */
    private double getSStot() {
        double ssTot = 0;
        for (XYPoint point : points) {
            ssTot += Math.pow((point.y - getYMean()), 2);
        }
        return ssTot;
    }

    /**
     * Sum of squared residuals against the given coefficients, the numerator of R².
     */
    private double getSSerrWithCurveParamsA(double a, double b, double c) {
        double ssTotErr = 0;
        for (XYPoint point : points) {
            double yPredicted = getPredictedYForX(point.x, a, b, c);
            ssTotErr += Math.pow((point.y - yPredicted), 2);
        }
        return ssTotErr;
    }

    private double getPredictedYForX(double x, double a, double b, double c) {
        return (a * Math.pow(x, 2)) + (b * x) + c;
    }
}
