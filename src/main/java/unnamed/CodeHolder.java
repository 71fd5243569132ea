/*
 * Holds one short code value in a public field.
 */
package unnamed;

public final class CodeHolder
{

  public short code;
}
