/*
 * A CCHead subtype adding one string and one byte field.
 */
package unnamed;

public final class ChatEvent extends CCHead
{
	public String text2;
	public byte kind3;
}
