package com.midaza.gl.geometry;

/**
 * 平面坐标点: map coordinates (feature data units) or screen pixels, as doubles.
 */
public class Coordinate {
    public double x;
    public double y;

    public Coordinate() {
        this(0.0, 0.0);
    }

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The point is planar: z is accepted as in JTS and dropped.
     */
    public Coordinate(double x, double y, double z) {
        this(x, y);
    }

    public Coordinate(Coordinate c) {
        this(c.x, c.y);
    }

    public com.vividsolutions.jts.geom.Coordinate toJTSCoordinate() {
        return new com.vividsolutions.jts.geom.Coordinate(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinate)) return false;
        Coordinate that = (Coordinate) o;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(x);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(y);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }
}
