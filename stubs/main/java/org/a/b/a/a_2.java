/*
 * Stand-in for a type of an outside triangulation library (package org.a.b) that cannot be had.
 * Only the members the SDK uses: one triangle, whose field e holds its three points.
 */
package org.a.b.a;

import org.a.b.g;

public class a_2 {
    public final g[] e;

    public a_2(g p0, g p1, g p2) {
        this.e = new g[]{p0, p1, p2};
    }
}
