/*
 * Plain mutable record; kind is compared with the two non-final static codes.
 */
package unnamed;

public final class ItemData
{
	public static int KIND_EVENT = 0;
	public static int KIND_ITEM = 1;
	public String text;
	public boolean started = false;
	public boolean finished = false;
	public int count = 0;
	public byte kind;
	public short targetId;
}
