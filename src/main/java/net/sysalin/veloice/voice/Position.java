/*
 * A point in a world, as the movement packets report it.
 */
package net.sysalin.veloice.voice;

/** A player's coordinates. */
record Position(double x, double y, double z) {

    /** Whether this point lies no farther than range from origin. */
    boolean isWithin(Position origin, double range) {
        double dx = x - origin.x;
        double dy = y - origin.y;
        double dz = z - origin.z;
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
