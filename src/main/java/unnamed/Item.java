package unnamed;

/**
 * One row of the goods table (/goods.bin, read by loadGoods into GameCanvas.goods), or one stack
 * of it in an ItemList. id -1 marks an empty slot.
 */
public final class Item {
   public short id;
   public String name;
   public String description;
   public short price;
   public byte requiredLevel;
   public short hpChange;
   public short energyChange;
   public short attackBonus;
   public short defenseBonus;
   public byte speedBonus;
   public byte luckBonus;
   public byte magicBonus;
   public byte evadeBonus;
   public byte criticalBonus;
   // 0 to 5 equipment, 6 heal, 7 revive.
   public byte type;
   public byte slot;
   public byte subType;
   public byte targetAll;
   public byte usable;
   public short accuracy;
   public byte range;
   public short element;
   public byte duration;
   public short effectId;
   public byte rarity;
   public byte learnedSkill;
   public byte sortOrder;
   // Frame in goods.png (image 18); no goods.bin field sets it.
   public int icon;
   public boolean active;
   // Stack size; ItemList.add only increments it, so a new Item starts at 1.
   public int count;

   public Item() {
      this.id = -1;
      this.name = "";
      this.description = "";
      this.count = 1;
   }

   /**
    * A new object with the data of goods row id (GameCanvas.goods[id]), count 1, not active.
    */
   public Item(int id) {
      // id must be a valid index of GameCanvas.goods. copyFrom also sets count to 1, so the new
      // stack holds one item.
      this.copyFrom(GameCanvas.goods[id]);
      // copyFrom never copies active, so an item built from a goods row always starts inactive.
      this.active = false;
   }

   public final Item copy() {
      Item item = new Item();
      item.copyFrom(this);
      // copyFrom resets count to 1 and skips active. A copy therefore keeps this object's active
      // flag, but its count is always 1 whatever this stack holds.
      item.active = this.active;
      return item;
   }

   public final boolean isEquipment() {
      // Types 0 to 5 inclusive are equipment. Heal (6) and revive (7) are not.
      return this.type >= 0 && this.type <= 5;
   }

   // Copies every data field of source and sets count to 1.
   private void copyFrom(Item source) {
      this.id = source.id;
      this.name = source.name;
      this.description = source.description;
      this.price = source.price;
      this.requiredLevel = source.requiredLevel;
      this.hpChange = source.hpChange;
      this.energyChange = source.energyChange;
      this.attackBonus = source.attackBonus;
      this.defenseBonus = source.defenseBonus;
      this.speedBonus = source.speedBonus;
      this.luckBonus = source.luckBonus;
      this.magicBonus = source.magicBonus;
      this.evadeBonus = source.evadeBonus;
      this.criticalBonus = source.criticalBonus;
      this.type = source.type;
      this.slot = source.slot;
      this.subType = source.subType;
      this.targetAll = source.targetAll;
      this.usable = source.usable;
      this.accuracy = source.accuracy;
      this.range = source.range;
      this.element = source.element;
      this.duration = source.duration;
      this.effectId = source.effectId;
      this.rarity = source.rarity;
      this.learnedSkill = source.learnedSkill;
      this.sortOrder = source.sortOrder;
      this.icon = source.icon;
      this.count = 1;
   }
}
