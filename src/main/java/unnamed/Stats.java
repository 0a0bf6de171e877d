/*
 * Holds one combatant's numbers. initStats derives maximums and ratings from classId and level
 * plus summed equipment bonuses, and addHp and addEnergy change current values clamped between 0
 * and the maximum. addExperience counts toward a level-up recorded in GameCanvas.characterLevels
 * and sets levelUpPending for other code to act on; initStats must run afterwards to raise the
 * ratings.
 */
package unnamed;

public final class Stats
{
    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int attack;
    public int defense;
    public int agility;
    public int luck;
    public int magic;
    public int evade;
    public int critical;
    public int level;
    public boolean inParty;
    public int expGained;
    public int expNeeded;
    public int classId;
    public ItemList equipment;
    public int[] statusFlags;
    public int[] statusTurns;
    public int pendingDamage;
    public int statusDamage;
    public int pendingHeal;
    public int pendingEnergy;
    public boolean levelUpPending;
    
    public Stats() {
        this.inParty = false;
        this.statusFlags = new int[6];
        this.statusTurns = new int[6];
        this.pendingDamage = -1;
        this.levelUpPending = false;
        this.equipment = new ItemList(5);
    }

    /**
     * Rebuilds stats for classId and level from fixed formulas plus the bonuses of equipment items
     * with id above -1. hp and energy are not touched, so use fillHp or fillEnergy afterwards to
     * refill them.
     */
    public final void initStats(final int classId, final int level) {
        this.level = level;
        this.classId = classId;
        final int[] bonus = new int[9];
        // Only the first equipment.count slots are read; empty slots and items with id -1 or lower
        // add nothing.
        for (int i = 0; i < this.equipment.count; ++i) {
            final Item item;
            if ((item = this.equipment.items[i]) != null && item.id > -1) {
                bonus[0] += item.hpChange;
                bonus[1] += item.energyChange;
                bonus[2] += item.attackBonus;
                bonus[3] += item.defenseBonus;
                bonus[4] += item.evadeBonus;
                bonus[5] += item.criticalBonus;
                bonus[6] += item.speedBonus;
                bonus[7] += item.luckBonus;
                bonus[8] += item.magicBonus;
            }
        }
        // Level 1 needs 300; level 3 needs 300 + 30 * 2 * 2 = 420.
        this.expNeeded = 300 + 30 * (level - 1) * (level - 1);
        switch (this.classId) {
            case 0: {
                this.maxHp = 9999 + 95 * (level - 1) + bonus[0];
                this.maxEnergy = 9999 + 30 * (level - 1) + bonus[1];
                this.attack = 9999 + 15 * (level - 1) + level + bonus[2];
                this.defense = 9999 + 12 * (level - 1) + level + bonus[3];
                // Integer halving: level 5 gives evade 4 + 2 = 6.
                this.evade = 4 + level / 2;
                this.critical = 3 + level / 2;
                break;
            }
            case 1: {
                this.maxHp = 9999 + 80 * (level - 1) + bonus[0];
                this.maxEnergy = 9999 + 40 * (level - 1) + bonus[1];
                this.attack = 9999 + 11 * (level - 1) + level + bonus[2];
                this.defense = 9999 + 13 * (level - 1) + level + bonus[3];
                this.evade = 4 + level / 2;
                this.critical = 4 + level / 2;
                break;
            }
            case 2: {
                this.maxHp = 9999 + 90 * (level - 1) + bonus[0];
                this.maxEnergy = 9999 + 30 * (level - 1) + bonus[1];
                this.attack = 9999 + 12 * (level - 1) + level + bonus[2];
                this.defense = 9999 + 14 * (level - 1) + level + bonus[3];
                this.evade = 3 + level / 2;
                this.critical = 3 + level / 2;
                break;
            }
            // These classes ignore equipment; at level 2 maxHp is 680 and attack 92. maxEnergy is
            // not assigned, so it keeps its earlier value.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 28:
            case 29:
            case 30: {
                this.maxHp = 400 + 280 * (level - 1);
                this.attack = 70 + 20 * (level - 1) + level;
                this.defense = 65 + 18 * (level - 1) + level;
                this.evade = 15;
                this.critical = 5;
                break;
            }
            // Neither maxEnergy nor defense is assigned here, so both keep their earlier values.
            default: {
                this.maxHp = 200 + 95 * (level - 1);
                this.attack = 38 + 17 * (level - 1) + level;
                this.evade = 5;
                this.critical = 5;
                break;
            }
        }
        // Sets status flag 0 on every call.
        this.statusFlags[0] = 1;
    }

    /**
     * Copies the core numbers only. equipment becomes the same list, so a change through either
     * object shows in both. Status arrays, pending amounts, statusDamage, inParty and
     * levelUpPending are not copied.
     */
    public final void copyFrom(final Stats source) {
        this.hp = source.hp;
        this.maxHp = source.maxHp;
        this.energy = source.energy;
        this.maxEnergy = source.maxEnergy;
        this.attack = source.attack;
        this.defense = source.defense;
        this.agility = source.agility;
        this.luck = source.luck;
        this.magic = source.magic;
        this.evade = source.evade;
        this.critical = source.critical;
        this.level = source.level;
        this.expGained = source.expGained;
        this.expNeeded = source.expNeeded;
        this.classId = source.classId;
        this.equipment = source.equipment;
    }

    /**
     * Clamps to 0..maxHp: hp 90 of 100 plus 25 gives 100, and minus 200 gives 0.
     */
    public final void addHp(final int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    /**
     * Same clamping as addHp, against maxEnergy.
     */
    public final void addEnergy(final int amount) {
        this.energy += amount;
        if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    /**
     * The level count lives in characterLevels per class and stops growing once it is above 50. On
     * reaching expNeeded, the surplus is dropped: 280 of 300 plus 50 gives 0, not 30. level itself
     * is not changed here.
     */
    public final void addExperience(final int amount) {
        if (GameCanvas.characterLevels[this.classId] > 50) {
            return;
        }
        this.expGained += amount;
        if (this.expGained >= this.expNeeded) {
            this.expGained = 0;
            this.levelUpPending = true;
            ++GameCanvas.characterLevels[this.classId];
        }
    }

    /**
     * Adding the whole maximum reaches the cap from any hp of 0 or more.
     */
    public final void fillHp() {
        this.addHp(this.maxHp);
    }

    public final void fillEnergy() {
        this.addEnergy(this.maxEnergy);
    }
}
