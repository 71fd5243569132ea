/*
 * Holds four short coordinates: minimum and maximum X and Y.
 */
package unnamed;

public final class BoundsRecord extends BaseRecord {
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
}
