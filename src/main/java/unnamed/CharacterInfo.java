package unnamed;

/**
 * Plain data record. The constructor sets name and description to empty strings so they are never
 * null before the data is loaded.
 */
public final class CharacterInfo
{
	public String name;
	public String description;
	public byte type;
	public byte level;
	public byte quality;
	public byte rarity;
	public short attack;
	public short defense;
	public byte speed;
	public byte element;
	public short hp;
	public short mp;
	public short exp;
	public byte slotA;
	public byte slotB;
	public byte slotC;
	public byte slotD;
	// Read by BattleScreen (1 = screen flash; > 0 = buff status 4); loadSkills sets neither.
	public byte screenFlash;
	public byte buffLevel;

	public CharacterInfo()
	{
		this.name = "";
		this.description = "";
	}
}
