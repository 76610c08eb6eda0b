/*
 * Stand-in for a type of an outside triangulation library (package org.a.b) that cannot be had.
 * Only the members the SDK uses: a planar point, a() = x and b() = y in map coordinates.
 */
package org.a.b;

public class g {
    private final double x;
    private final double y;

    public g(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double a() {
        return x;
    }

    public double b() {
        return y;
    }
}
