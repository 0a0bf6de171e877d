package unnamed;

public final class SkillSlot
{
	public String label;
	public byte kind;
	public byte level;
	public byte slot;
	public short value;
	public byte ids[] = new byte[5];

	public SkillSlot()
	{
		// Initialize all IDs to -1 (empty)
		for (int i = 0; i < this.ids.length; i++)
		{
			// -1 marks an empty slot, since 0 can be a valid id.
			this.ids[i] = -1;
		}
	}
}
