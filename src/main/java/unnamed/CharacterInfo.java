/*
 * Mutable record whose fields are all public and set by other code; the constructor only makes
 * name and description empty strings, so every numeric field starts at zero until filled.
 */
package unnamed;

public final class CharacterInfo
{
	public String name;
	public String description;
	public byte id;
	public byte level;
	public byte effectSprite;
	public byte effectState;
	public short attack;
	public short menuHeal;
	public byte statusTurns;
	public byte element;
	public short hp;
	public short mp;
	public short menuEnergyCost;
	public byte targetAll;
	public byte slotB;
	public byte revives;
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
