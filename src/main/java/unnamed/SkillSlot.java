package unnamed;

public final class SkillSlot
{
	public String label;
	public byte id;
	public byte minLevel;
	public byte maxLevel;
	public short spriteIndex;
	public byte ids[] = new byte[5];

	public SkillSlot()
	{
		// Initialize all IDs to -1 (empty)
		for (int i = 0; i < this.ids.length; i++)
		{
			// loadNpcSkills overwrites every entry; readers take ids of 0 or less as empty.
			this.ids[i] = -1;
		}
	}
}
