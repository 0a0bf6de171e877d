package unnamed;

public final class ItemData
{
	/**
	 * These are static and not final, so assignment changes them for every instance.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_ACTIVE = 1;
	public String text;
	public boolean selected = false;
	public boolean locked = false;
	public int count = 0;
	public byte tag;
	public short stamp;
}
