/**
 * A catalogue entry, Game.items[id] for ids 0 to 46, or an inventory copy of one. Types: 0
 * material, 1 HP potion, 11 MP potion, 12 HP and MP potion, 2 weapon, 3 armour, 4 helmet, 5
 * boots, 6 ring, 7 necklace, 8 special (quest) item, 10 other consumable. The type is also the
 * drop animation. effects[6] is the percent chance of a bonus hit, effects[7] of a skill bonus,
 * and effects[3] slows the unit struck.
 */
public final class Item {
   /**
    * Rows of 17, one per id: {type, hp, mp, attack, defense, strength, vitality, spirit, price,
    * effects 0 to 7}.
    */
   private static final short[] TABLE = {
         1, 200, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
         1, 500, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0,
         1, 1000, 0, 0, 0, 0, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0,
         11, 0, 100, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0,
         11, 0, 250, 0, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0,
         12, 500, 250, 0, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 20, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 30, 0, 2, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 45, 0, 0, 0, 0, 350, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 60, 0, 4, 0, 0, 500, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 80, 0, 0, 0, 0, 750, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 100, 0, 6, 0, 0, 1000, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 125, 0, 0, 0, 0, 1400, 0, 0, 0, 0, 0, 0, 0, 0,
         2, 0, 0, 150, 0, 10, 0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0,
         4, 0, 0, 0, 8, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
         4, 0, 0, 0, 15, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0,
         4, 50, 0, 0, 22, 0, 0, 0, 400, 0, 0, 0, 0, 0, 0, 0, 0,
         4, 100, 0, 0, 32, 0, 3, 0, 700, 0, 0, 0, 0, 0, 0, 0, 0,
         3, 50, 0, 0, 35, 0, 0, 0, 250, 0, 0, 0, 0, 0, 0, 0, 0,
         3, 100, 0, 0, 50, 0, 2, 0, 500, 0, 0, 0, 0, 0, 0, 0, 0,
         3, 200, 0, 0, 75, 0, 5, 0, 900, 0, 0, 0, 0, 0, 0, 0, 0,
         3, 0, 0, 0, 20, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
         5, 0, 0, 0, 5, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
         5, 0, 0, 0, 10, 0, 1, 0, 180, 0, 0, 0, 0, 0, 0, 0, 0,
         5, 50, 0, 0, 16, 0, 2, 0, 350, 0, 0, 0, 0, 0, 0, 0, 0,
         5, 100, 0, 0, 24, 0, 4, 0, 600, 0, 0, 0, 0, 0, 0, 0, 0,
         6, 0, 0, 0, 0, 0, 0, 2, 300, 0, 0, 0, 0, 0, 0, 10, 0,
         6, 0, 30, 0, 0, 0, 0, 4, 600, 0, 0, 5, 0, 0, 0, 15, 0,
         6, 0, 50, 0, 0, 0, 0, 6, 1000, 0, 0, 0, 1, 0, 0, 20, 0,
         6, 0, 80, 0, 0, 0, 0, 8, 1500, 0, 0, 0, 1, 0, 0, 30, 0,
         7, 0, 20, 0, 0, 0, 0, 3, 250, 0, 0, 0, 0, 0, 0, 0, 10,
         7, 0, 40, 0, 0, 0, 0, 5, 500, 0, 0, 0, 0, 0, 5, 0, 15,
         7, 0, 60, 0, 0, 0, 0, 7, 900, 0, 0, 0, 1, 0, 0, 0, 20,
         7, 0, 100, 0, 0, 0, 0, 10, 1500, 0, 0, 10, 0, 0, 10, 0, 30,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Item ids a recipe uses up, one row per id. An empty row means the item cannot be crafted.
    */
   private static final short[][] RECIPES = {
         {}, {}, {41, 45}, {}, {}, {41, 44, 46},
         {}, {40, 42}, {}, {8, 41, 43}, {}, {10, 40, 44}, {}, {12, 42, 44},
         {}, {}, {}, {},
         {}, {}, {}, {},
         {}, {}, {}, {},
         {}, {26, 40, 44}, {}, {28, 44, 46},
         {}, {}, {}, {},
         {}, {}, {}, {}, {}, {},
         {}, {}, {}, {}, {}, {}, {}};
   /**
    * Display names indexed by id, in the same order as the TABLE rows and RECIPES rows; all three
    * must stay at 47 entries and aligned, or the constructor builds an item with mismatched name
    * and stats.
    */
   private static final String[] NAMES = {
         "\u5c0f\u7ea2\u836f", "\u4e2d\u7ea2\u836f", "\u5927\u7ea2\u836f", "\u5c0f\u84dd\u836f", "\u4e2d\u84dd\u836f", "\u4e07\u7075\u836f",
         "\u94c1\u5251", "\u94a2\u5251", "\u9752\u950b\u5251", "\u5bd2\u51b0\u5251", "\u8d64\u708e\u5251", "\u96f7\u9e23\u5251", "\u5bb6\u4f20\u5251", "\u795e\u9f99\u5251",
         "\u76ae\u5e3d", "\u94c1\u76d4", "\u94a2\u76d4", "\u7384\u94c1\u76d4",
         "\u76ae\u7532", "\u94c1\u7532", "\u7384\u94c1\u7532", "\u5e03\u7532",
         "\u8349\u978b", "\u76ae\u9774", "\u94c1\u9774", "\u75be\u98ce\u9774",
         "\u94dc\u6212", "\u94f6\u6212", "\u91d1\u6212", "\u7389\u6212",
         "\u62a4\u8eab\u7b26", "\u7389\u4f69", "\u73cd\u73e0\u94fe", "\u9f99\u7259\u94fe",
         "\u4e66\u4fe1", "\u94a5\u5319", "\u4ee4\u724c", "\u4fe1\u7269", "\u53e4\u5377", "\u5b9d\u73e0",
         "\u94c1\u77ff", "\u8349\u836f", "\u72fc\u7259", "\u517d\u76ae", "\u6c34\u6676", "\u517d\u9aa8", "\u7fbd\u6bdb"};
   /**
    * Catalogue id, 0 to 46, used as the index into NAMES, TABLE and RECIPES and by copy() to
    * rebuild the entry.
    */
   public short id;
   public String name;
   public byte type;
   /**
    * Stack size for inventory copies; the constructor leaves it at 0, so callers set it after
    * creating or copying.
    */
   public int count;
   /**
    * Starts false on every new instance, including copies.
    */
   public boolean inUse;
   public short hp;
   public short mp;
   public short attack;
   public short defense;
   public short strength;
   public short vitality;
   public short spirit;
   /**
    * Filled from the last eight columns of the item's TABLE row; each instance gets its own array,
    * so changing one item's effects does not touch another.
    */
   public short[] effects = new short[8];
   /**
    * Holds the RECIPES row itself, not a copy, so every instance with the same id shares this
    * array and writing into it would change the recipe for all of them.
    */
   public short[] materials;
   /**
    * Kept as int although TABLE stores it as short, so price arithmetic such as totals over a
    * count works in int range.
    */
   public int price;

   /**
    * id must be 0 to 46; larger ids throw ArrayIndexOutOfBoundsException at NAMES[id] before any
    * TABLE read. Example: id 7 gives row 119, type 2 (weapon), attack 30, strength 2, price 200,
    * materials {40, 42}.
    */
   public Item(int id) {
      // Start of this id's 17-short row, so column k is TABLE[row + k].
      int row = id * 17;
      this.id = (short)id;
      this.name = NAMES[id];
      this.type = (byte)TABLE[row];
      this.hp = TABLE[row + 1];
      this.mp = TABLE[row + 2];
      this.attack = TABLE[row + 3];
      this.defense = TABLE[row + 4];
      this.strength = TABLE[row + 5];
      this.vitality = TABLE[row + 6];
      this.spirit = TABLE[row + 7];
      this.price = TABLE[row + 8];
      // Columns 9 to 16 of the row become effects[0] to effects[7].
      System.arraycopy(TABLE, row + 9, this.effects, 0, 8);
      this.materials = RECIPES[id];
   }

   /**
    * Materials and potions merge into one stack per id.
    */
   public final boolean isStackable() {
      // Types 0, 1, 11 and 12; equipment, quest items (8) and type 10 are not stackable, so each
      // of those takes its own slot.
      return this.type == 0 || this.type == 1 || this.type == 11 || this.type == 12;
   }

   /**
    * Types 2 to 7, the six wearable kinds from weapon to necklace; type 8 and type 10 fall outside
    * the range.
    */
   public final boolean isEquipment() {
      return this.type >= 2 && this.type <= 7;
   }

   /**
    * Type 8 rows, ids 34 to 39 in TABLE, which have zero stats and zero price.
    */
   public final boolean isSpecial() {
      return this.type == 8;
   }

   /**
    * A fresh copy of this entry, with count 0 and inUse false.
    */
   public final Item copy() {
      // Rebuilds from the static tables rather than cloning fields, so count, inUse and any stat
      // changes on this instance are not carried over, while the materials array is again the
      // shared RECIPES row.
      return new Item(this.id);
   }
}
