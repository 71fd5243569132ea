/*
 * Plain holder of two shorts, start and end, with no methods or checks between them.
 */
package unnamed;

public final class Range {

    public short start;
    public short end;
}
