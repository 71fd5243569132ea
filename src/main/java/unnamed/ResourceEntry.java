/*
 * Plain holder for a resource's type code, name, size and path.
 */
package unnamed;

public final class ResourceEntry
{
    public short typeCode;
    public String name;
    public short size;
    public String path;
}
