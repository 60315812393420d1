/*
 * Models the game's moving actors (the hero, enemies, their shots and spell effects, floating
 * damage numbers, dropped loot and script-only hosts) in one class whose behaviour is chosen by
 * typeId. updateFrame is the per-frame entry point: it advances the animation, applies any queued
 * pendingState through the per-type stateTable, comboTable and skillTable, and dispatches by
 * typeId to updateHero, updateEnemy or a small inline handler, then counts actionStep up. Combat
 * takes two steps: checkHits only records hasTarget and attacker, and the owner's update method
 * turns that into performAttack, a hurt or dying state and a damage number. A recursive
 * interpreter, runScriptCommand, drives cutscenes, quests, shops and map changes. Most shared
 * state (hero data, camera, keys, script variables) lives in Game's static fields.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Unit {
   /**
    * The unit currently acting as the player. initHero sets it, and the AI, shots, pickups,
    * triggers and skill level checks all aim at it or compare against it.
    */
   public static Unit hero;
   /**
    * Marker unit spawned by updateScript while the hero stands in a trigger that needs a
    * confirming key. It is shared by all triggers, and only the trigger it targets removes it when
    * the hero steps out.
    */
   public static Unit shadow;
   public Unit summoner;
   /**
    * When set, computeDamage adds the skill's damage and isStandalone returns false. The
    * skill-effect types 9 and 10 read hitInterval and shakeStep from it every frame, so they
    * depend on being spawned with one.
    */
   public Skill skill;
   /**
    * Set by checkHits on the unit of Game.achievementList that was hit last. All other entries of
    * that list are cleared at the same moment, so at most one of them is alerted.
    */
   public boolean alerted;
   /**
    * Frames left to show the enemy health bar. The hurt state sets it to 127, updateEnemy counts
    * it down, and draw shows the bar only while it is above zero.
    */
   public byte barTimer;
   /**
    * posY is the ground position used for collision, triggers and AI distance, while depth is the
    * drawn vertical position. While depth differs from posY the unit is off the ground and draw
    * adds a shadow. Landing code snaps depth back to posY while velDepth is positive.
    */
   public int posX;
   public int depth;
   public int posY;
   /**
    * Shared per-type animation, box and movement data loaded through Game.loadActionTable. Its
    * flags bit 4 marks the enemy side, and bit 8 marks units that checkHits may hit.
    */
   public ActionTable actorType;
   /**
    * When not -1, this replaces animState[0] as the frame that draw shows. setAnimation and
    * respawn put it back to -1.
    */
   private byte animIndex = -1;
   /**
    * animState[0] is the frame to draw, [1] the action and [2] the phase within the action.
    * setAnimation zeroes [2] and [3], and actorType.advance moves them on each frame.
    */
   public int[] animState = new int[4];
   /**
    * Result of actorType.advance, refreshed in updateAnimation. Most states move on only when it
    * turns true.
    */
   public boolean animFinished;
   public short[] imageIds;
   private boolean hidden;
   public boolean dead;
   private boolean loop = true;
   /**
    * Set by checkHits when another unit's attack box reaches this unit. updateHero or updateEnemy
    * turns it into damage in the same frame and then clears it. On a damage-number unit,
    * showDamage reuses it to mark a critical hit, and draw then adds frame 3.
    */
   public boolean hasTarget;
   public int extraLootRolls = 1;
   /**
    * Set by setAnimation so that the next updateAnimation skips advancing once. Without it, the
    * first frame of a new action would be replaced before it is ever drawn.
    */
   public boolean animChanged;
   /**
    * Scripted walking. Command 30 sets moving, targetX/targetY, moveSpeed and walkType, and
    * updateFrame walks the unit until it stands exactly on the target. waitingEvent holds the
    * serial of the script unit to resume on arrival, or -1 for none.
    */
   public boolean moving;
   private short waitingEvent = -1;
   private byte walkType;
   public byte moveSpeed;
   private short targetX;
   private short targetY;
   /**
    * Units that this unit's current attack has already struck. checkHits stops as soon as it finds
    * the victim in the attacker's list, so one action lands once per target. State changes and
    * multi-hit timers clear the list, and shots end their flight once it is non-empty.
    */
   public ObjectList pendingHits = new ObjectList();
   /**
    * Context reference whose meaning depends on the type: for damage numbers and hit effects it is
    * the unit they belong to, for dropped loot the source, and for the type 10 effect the unit it
    * follows.
    */
   public Unit target;
   public Unit attacker;
   public boolean busy = false;
   /**
    * Directions are plain indices 0 to 3. startAction adds them to an action number to pick a
    * directional animation, and facingFlags also ORs DIR_RIGHT or DIR_LEFT in as bit values, so
    * changing these values affects both uses.
    */
   public byte facing = DIR_UP;
   public static byte DIR_UP = 0;
   public static byte DIR_DOWN = 1;
   public static byte DIR_LEFT = 2;
   public static byte DIR_RIGHT = 3;
   /**
    * Selects behaviour in initialize, postSpawnSetup, updateFrame and draw. Types 11 to 15 are the
    * hero's forms, chosen by updateWeaponForm.
    */
   public int typeId;
   /**
    * Bit field read through hasFlag: 1 mirrors the sprite and is the flip passed to draw, 4 marks
    * a dead or finished unit, 8 freezes logic after the animation step, 32 removes a killed enemy
    * instead of letting it respawn, 64 stops updateFrame altogether, and 0x100 puts a loaded unit
    * on Game.achievementList. The start value 68 is 64 plus 4, so a unit stays inert until
    * postSpawnSetup or respawn clears those bits.
    */
   public int flags = 68;
   /**
    * checkHits lets this unit be hit only while this is zero or below. Both update methods count
    * it down by one per frame.
    */
   public byte cooldown;
   /**
    * Spawn spot that respawn restores and beginRetreat walks back to. load fills homeDepth from
    * posY and homeY from depth, which are equal at that point.
    */
   public short homeX;
   public short homeDepth;
   public short homeY;
   /**
    * Index into Game.sprites and into Game.spawnBounds, which holds four entries per serial.
    * Scripts address units by it, and initialize matches it against Game.eventIds to find this
    * unit's script.
    */
   public short serial;
   public int facingFlags;
   public byte layer = 1;
   /**
    * Scripted walking uses this as a started marker: 0 means the walk animation still has to be
    * set. applyPendingState and resetAttack zero it together with actionStep.
    */
   public short actionTimer;
   /**
    * Frames since the current state began. updateFrame adds one after each update and
    * applyPendingState zeroes it, so timelines written as actionStep == n count from the moment a
    * state is applied.
    */
   public short actionStep;
   /**
    * In the attack state this is the comboTable row (the combo step); in the skill state it is the
    * skillTable row. The hero also zeroes it when the hit flash ends.
    */
   public byte subState;
   private short[] actionParams;
   /**
    * Scratch buffers that getAttackBox and getBodyBox fill and return. Each call overwrites the
    * previous result, so a box must be used before the same method is called again on this unit.
    */
   private short[] hitBox = new short[4];
   private short[] hurtBox = new short[4];
   /**
    * Trigger or pickup rectangle relative to posX/posY, stored as left, top, right, bottom.
    * getHitRect turns it into absolute coordinates in hitRect.
    */
   public short[] hitOffset = new short[4];
   public short[] hitRect = new short[4];
   public short velX;
   public short velY;
   public short velDepth;
   public short accelX;
   public short gravity;
   public short accelY;
   /**
    * Per-type tables set in initialize or initHero. stateTable has three entries per state: the
    * action, a loop flag where 1 means looping, and the number of combo steps. comboTable has five
    * entries per combo step: the action, the shake step and the shake argument (or -1), with the
    * range in tens of pixels in the last column. skillTable has three entries per skill: the
    * action, the skill index and the range in tens of pixels.
    */
   public byte[] stateTable;
   public byte[] comboTable;
   public byte[] skillTable;
   /**
    * Current state: 0 idle, 1 walking, 2 combo attack, 3 skill, 4 hurt, 5 dying, 6 dead, and for
    * enemies 7, waiting to respawn. It indexes stateTable rows, so a table needs a row for every
    * state the unit can enter.
    */
   public byte state;
   /**
    * Hero tables. Row 2 of the state table is {6,1,4}, so the hero's attack chains four combo
    * steps, subState 0 to 3, each with its own five-entry comboTable row.
    */
   public static byte[] heroStateTable = {0, 1, -1, 3, 1, -1, 6, 1, 4, 24, 1, 4, 18, 1, -1, 21, 1, -1, 21, 1, -1, 21, 1, -1};
   public static final byte[] heroComboTable = {6, -1, -1, -1, 4, 9, -1, -1, -1, 4, 12, -1, -1, -1, 4, 15, 4, 0, 8, 4};
   public static final byte[] heroSkillTable = {27, 0, 10, 36, 1, 10, 24, 2, 10, 30, 3, 10};
   /**
    * The suffix of each name is the typeId that initialize gives the table to. The weights arrays
    * are loot tables read by rollLoot.
    */
   public static byte[] stateTableFor48;
   public static final byte[] comboTableFor48;
   public static final short[] weightsFor48;
   public static byte[] stateTableFor47;
   public static final byte[] comboTableFor47;
   public static final short[] weightsFor47;
   public static byte[] stateTableFor62;
   public static final byte[] comboTableFor62;
   public static final short[] weightsFor62;
   public static byte[] stateTableFor64;
   public static final byte[] comboTableFor64;
   public static final short[] weightsFor64;
   public static byte[] stateTableFor41;
   public static final byte[] comboTableFor41;
   public static final short[] weightsFor41;
   public static byte[] stateTableDefault;
   public static final byte[] comboTableDefault;
   public static final short[] weightsFor44;
   public static final short[] weightsFor46;
   public static final short[] weightsFor43;
   public static final short[] weightsFor45;
   public static final short[] weightsFor61;
   public static final short[] weightsFor60;
   public static final short[] weightsFor68;
   public static final short[] weightsFor63;
   public static final short[] weightsFor67;
   public static final short[] weightsFor66;
   public boolean ignoreWalls;
   /**
    * Initialized from state, which is still 0 at this point, so a new unit starts with idle
    * queued. -1 means nothing is queued.
    */
   public byte pendingState = state;
   /**
    * Passed to startAction by applyPendingState. true restarts the action even if it is already
    * playing.
    */
   public boolean forceAction;
   public boolean triggered;
   /**
    * bonusRoll is rolled on each combo attack from equipment stat 13, and bonusRollDefender on
    * each skill use. computeDamage spends whichever applies for a one-third bonus and a critical
    * display.
    */
   public boolean bonusRoll;
   public boolean bonusRollDefender;
   /**
    * State row the AI has chosen to attack with: 2 for a combo, 3 for a skill, -1 before any
    * choice. beginRetreat does nothing while it is -1.
    */
   public byte attackSlot = -1;
   /**
    * AI step run by chooseBehavior: 0 idle and deciding, 1 a flee pause, 2 picking an attack, 3
    * striking, 4 waiting for idle, 5 walking home, 6 walking toward the hero.
    */
   public byte aiMode;
   /**
    * Indices: 0 attack, 1 defense, 2 health, 3 mana, 4 and 5 their maximums, 6 to 8 level
    * attributes, 9 to 15 equipment totals copied by loadStatBases, 16 level. Shots copy this
    * array; skill effects share it.
    */
   public short[] stats = new short[17];
   /**
    * recalcStats updates Game.nextLevelExp only while this is false. Callers therefore set it
    * false around a level-change recalculation and back to true afterwards.
    */
   public boolean statsReady = true;
   /**
    * scriptIndex points into Game.eventTable and scriptPos at a command inside it. scriptStack
    * holds {scriptIndex, resume position} frames pushed by calls. waitCounter counts updates for
    * the waiting commands 0 and 84.
    */
   public int scriptIndex = -1;
   public int scriptPos = -1;
   public boolean scripting = false;
   public boolean scriptPaused;
   public Stack scriptStack = new Stack();
   public short waitCounter;
   /**
    * Keeps a trigger from starting its script again every frame while the hero stays inside its
    * rectangle. It is cleared once the hero leaves.
    */
   public boolean heroInTrigger;
   /**
    * A unit with this set lands hits without recording them in its pendingHits, so it can strike
    * the same victim again on the next frame.
    */
   public boolean inCombat = false;
   /**
    * Pairs of item id and weight in percent, closed by a money range pair; see rollLoot.
    */
   public short[] lootTable;
   /**
    * ownBuffs come from the unit's own equipment. allyBuffs are copied from an attacker's ownBuffs
    * when it hits this unit, and are dropped once inactive.
    */
   public Buff[] ownBuffs;
   public Buff[] allyBuffs;
   public ObjectList skillList;
   /**
    * Six equipment slots. For the hero, this array, inventory, skillList and stats are the same
    * objects as Game's hero fields, so a new hero instance takes them over.
    */
   public Item[] equipment = new Item[6];
   public ObjectList inventory;
   /**
    * Sine of whole degrees from 0 to 90, scaled so that 16384 stands for 1, as the >> 14 shifts
    * after each multiplication show. sine and cosine fold all other angles into it.
    */
   public static final short[] QUARTER_SIN_TABLE;

   static {
      // Each stateTable has eight rows of three, one per state 0 to 7, and the last entry of row 2
      // is the combo length. For type 48, row 2 is {6,1,4}, so its comboTable holds four rows of
      // five, twenty entries.
      stateTableFor48 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 4, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableFor48 = new byte[]{6, 0, -1, -1, 4, 15, 16, 0, 2, 12, 6, 0, -1, -1, 4, 6, 0, -1, -1, 4};
      // Worked example for rollLoot. Ten entries give four (id, weight) pairs: (127,30), (16,20),
      // (22,20) and (8,20). They fill 90 of the 100 slots, so 10 percent of rolls drop nothing. Id
      // 127 is money, paid between the last pair, 300 and 500.
      weightsFor48 = new short[]{127, 30, 16, 20, 22, 20, 8, 20, 300, 500};
      stateTableFor47 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 5, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableFor47 = new byte[]{6, 0, -1, -1, 4, 15, 15, 0, 2, 12, 6, 0, -1, -1, 4, 6, 0, -1, -1, 4, 23, 23, 0, -1, 12};
      weightsFor47 = new short[]{127, 30, 1, 20, 9, 20, 23, 20, 300, 500};
      stateTableFor62 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 4, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableFor62 = new byte[]{6, 0, -1, -1, 4, 15, 15, 0, 2, 12, 6, 0, -1, -1, 4, 24, 24, 0, -1, 12};
      weightsFor62 = new short[]{127, 30, 24, 20, 10, 20, 30, 20, 300, 600};
      stateTableFor64 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 5, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableFor64 = new byte[]{6, 0, -1, -1, 4, 15, 15, 0, 2, 12, 6, 0, -1, -1, 4, 6, 0, -1, -1, 4, 24, 24, -1, -1, 10};
      weightsFor64 = new short[]{127, 30, 9, 20, 23, 20, 29, 20, 200, 400};
      stateTableFor41 = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 1, 1, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableFor41 = new byte[]{6, -1, -1, -1, 6, 15, 8, 0, 2, 10};
      weightsFor41 = new short[]{127, 60, 0, 5, 0, 5, 0, 20, 30, 100};
      stateTableDefault = new byte[]{0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
      comboTableDefault = new byte[]{6, -1, -1, -1, 4};
      weightsFor44 = new short[]{127, 40, 0, 5, 0, 10, 0, 10, 0, 30, 10, 50};
      weightsFor46 = new short[]{127, 50, 0, 20, 0, 10, 0, 5, 0, 10, 10, 30};
      weightsFor43 = new short[]{127, 40, 0, 10, 0, 10, 0, 5, 0, 30, 10, 50};
      weightsFor45 = new short[]{127, 40, 0, 10, 0, 10, 0, 30, 0, 5, 10, 50};
      weightsFor61 = new short[]{127, 50, 32, 2, 33, 2, 42, 15, 41, 15, 20, 50};
      weightsFor60 = new short[]{127, 50, 41, 15, 36, 2, 46, 15, 7, 3, 20, 60};
      weightsFor68 = new short[]{127, 50, 43, 15, 44, 15, 0, 3, 20, 3, 50, 80};
      weightsFor63 = new short[]{127, 50, 43, 15, 44, 15, 0, 2, 8, 3, 50, 100};
      weightsFor67 = new short[]{127, 50, 45, 20, 33, 2, 38, 2, 3, 3, 100, 130};
      weightsFor66 = new short[]{127, 50, 43, 15, 44, 10, 9, 2, 45, 15, 100, 150};
      // 91 entries cover 0 to 90 degrees. cosine(60) reads entry 30, which is 8192, so 8192 * 50
      // >> 14 gives an offset of 25 pixels.
      QUARTER_SIN_TABLE = new short[]{0, 286, 571, 858, 1143, 1428, 1712, 1997, 2280, 2562, 2844, 3126, 3406, 3684, 3963, 4240, 4515,
            4790, 5062, 5332, 5603, 5872, 6137, 6401, 6663, 6923, 7182, 7438, 7692, 7942, 8192, 8437, 8681, 8922,
            9161, 9397, 9630, 9859, 10085, 10310, 10531, 10749, 10962, 11173, 11381, 11585, 11785, 11983, 12174,
            12365, 12550, 12732, 12910, 13084, 13254, 13421, 13582, 13741, 13893, 14044, 14188, 14329, 14465, 14598,
            14725, 14848, 14966, 15081, 15191, 15296, 15396, 15491, 15582, 15668, 15748, 15825, 15897, 15964, 16025,
            16082, 16134, 16182, 16223, 16261, 16293, 16321, 16344, 16361, 16374, 16380, 16384};
   }

   /**
    * Copies the type's image id list into a new array owned by this unit. Per-unit changes, such
    * as updateDamageNumber writing imageIds[0], then do not alter the shared ActionTable.
    */
   public final void loadAnimation(int type) {
      Game.loadActionTable(type);
      ActionTable table = Game.actionTables[type];
      this.imageIds = new short[table.imageIds.length];

      for(int i = 0; i < table.imageIds.length; ++i) {
         if(this.imageIds == null) {
            ++Game.imageRefs[table.imageIds[i]];
         }

         this.imageIds[i] = table.imageIds[i];
      }

   }

   /**
    * Reads one spawn record in stream order: a skipped short, type, action, flags, layer,
    * parameter count, x, y, the four spawn bounds and the parameters. Every read is positional, so
    * the order must stay as it is. The caller must also pass the serial that indexes
    * Game.spawnBounds.
    */
   public final void load(DataInputStream stream, short serial) throws Exception {
      this.serial = serial;
      stream.readShort();
      this.typeId = stream.readUnsignedByte();
      // Type 11 stands for "the hero's current form", so it is replaced by whatever form
      // Game.heroForm holds.
      if(this.typeId == 11 && Game.heroForm != this.typeId) {
         this.typeId = Game.heroForm;
      }

      this.actorType = Game.loadActionTable(this.typeId);
      this.loadAnimation(this.typeId);
      int action = stream.readUnsignedByte();
      this.flags = stream.readInt();
      // Flag bit 0x100 lists the unit in Game.achievementList, which checkHits uses for the
      // alerted marker.
      if((this.flags & 0x100) != 0) {
         Game.achievementList.add(this);
      }

      byte layer;
      // A stored layer of 10 keeps the default layer 1.
      if((layer = stream.readByte()) != 10) {
         this.layer = layer;
      }

      // The stored byte is halved, so 8 gives four short parameters.
      int paramCount = stream.readByte() >> 1;
      this.posX = stream.readShort();
      // The unit starts on the ground, so posY, depth and the three home values all take the same
      // y.
      this.homeX = (short)this.posX;
      this.posY = stream.readShort();
      this.homeDepth = (short)this.posY;
      this.depth = this.posY;
      this.homeY = (short)this.depth;
      // Four shorts per serial. The record's bounds go into Game.spawnBounds and are then copied
      // into hitOffset, the rectangle that getHitRect uses.
      Game.spawnBounds[serial * 4] = stream.readShort();
      Game.spawnBounds[serial * 4 + 1] = stream.readShort();
      Game.spawnBounds[serial * 4 + 2] = stream.readShort();
      Game.spawnBounds[serial * 4 + 3] = stream.readShort();
      this.actionParams = new short[paramCount];

      for(int i = 0; i < paramCount; ++i) {
         this.actionParams[i] = stream.readShort();
      }

      System.arraycopy(Game.spawnBounds, serial << 2, this.hitOffset, 0, 4);
      // The animation is forced even when the action equals the 0 already in animState, so the
      // frame and animChanged are set before the first update.
      this.setAnimation(action, true, true);
      this.state = 0;
   }

   /**
    * Builds a unit without a spawn record; script command 19 uses it with serial -1 for a
    * portrait. Unlike load, typeId keeps a requested 11 while the action table and images follow
    * Game.heroForm. Returns this so the call can be chained.
    */
   public final Unit setup(int serial, int type, int action, int flagBits) {
      this.serial = (short)serial;
      this.typeId = type;
      if(type == 11 && Game.heroForm != type) {
         type = Game.heroForm;
      }

      this.actorType = Game.loadActionTable(type);
      this.loadAnimation(type);
      this.actionParams = new short[]{-1, -1, -1, -1};
      this.hitOffset = new short[]{-1, -1, -1, -1};
      this.setFlag(flagBits, true);
      this.setAnimation(action, true, true);
      this.state = 0;
      return this;
   }

   /**
    * A unit whose serial lies from 0 to spriteCount - 1 keeps all its data and only gets flags 20
    * (bits 16 and 4). Any other unit is wiped back to defaults with flags 84 (bits 64, 16 and 4)
    * so it can be reused. flags is written directly here, so refreshSprite is not called.
    */
   public final void reset() {
      this.barTimer = 0;
      if(this.serial < Game.spriteCount && this.serial >= 0) {
         this.flags = 20;
         return;
      }

      this.stateTable = null;
      this.state = 0;
      this.attacker = null;
      this.hasTarget = false;

      for(int i = 0; i < this.hitOffset.length; ++i) {
         this.hitOffset[i] = 0;
         this.hitRect[i] = 0;
      }

      this.serial = 0;
      this.actionTimer = 0;
      this.actionStep = 0;
      this.typeId = 0;
      this.accelX = 0;
      this.gravity = 0;
      this.accelY = 0;
      this.facingFlags = 0;
      this.flags = 84;
      this.target = null;
      this.layer = 1;
      this.homeX = 0;
      this.homeDepth = 0;
      this.homeY = 0;
      this.actionParams = null;
      this.subState = 0;
      this.animFinished = false;
      this.clearAnimState();
      this.actorType = null;
      this.imageIds = null;
      this.loop = true;
      this.hidden = false;
      this.posX = 0;
      this.posY = 0;
      this.depth = 0;
      this.velX = 0;
      this.velY = 0;
      this.velDepth = 0;
      this.allyBuffs = null;
   }

   public final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   /**
    * Only changes to bits 0x10 or 0x40 notify Game.refreshSprite. Code that writes flags directly,
    * as reset and script command 23 do, skips that notification.
    */
   public final void setFlag(int mask, boolean on) {
      if(on) {
         this.flags |= mask;
      } else {
         this.flags &= ~mask;
      }

      if((mask & 0x10) != 0 || (mask & 0x40) != 0) {
         Game.refreshSprite(this);
      }

   }

   /**
    * Row-major lookups: state rows are three entries wide, combo rows five and skill rows three.
    * For the hero, comboEntry(3, 1) reads entry 16 of heroComboTable, which is 4.
    */
   private int stateEntry(int row, int column) {
      return this.stateTable[row * 3 + column];
   }

   private int comboEntry(int row, int column) {
      return this.comboTable[row * 5 + column];
   }

   private int skillEntry(int row, int column) {
      return this.skillTable[row * 3 + column];
   }

   private byte directionTo(Unit other) {
      return this.directionTo(other.posX, other.posY);
   }

   /**
    * The horizontal answer comes first and is replaced by a vertical one only when the vertical
    * gap is strictly larger, so ties stay horizontal. An x not greater than posX gives DIR_RIGHT
    * and a greater x gives DIR_LEFT; a y not greater than posY gives DIR_UP and a greater y gives
    * DIR_DOWN. Example: from (100,100) toward (90,40), dx is 10 and dy is 60, so DIR_RIGHT becomes
    * DIR_UP.
    */
   private byte directionTo(int x, int y) {
      byte direction = 0;
      int dx = Math.abs(x - this.posX);
      int dy = Math.abs(y - this.posY);
      if(this.posX >= x) {
         direction = DIR_RIGHT;
      } else if(this.posX < x) {
         direction = DIR_LEFT;
      }

      if(this.posY >= y) {
         if(direction == DIR_RIGHT) {
            if(dx < dy) {
               direction = DIR_UP;
            }
         } else if(dx < dy) {
            direction = DIR_UP;
         }
      } else if(this.posY < y) {
         if(direction == DIR_RIGHT) {
            if(dx < dy) {
               direction = DIR_DOWN;
            }
         } else if(dx < dy) {
            direction = DIR_DOWN;
         }
      }

      return direction;
   }

   /**
    * Sets the hero's tables. On a new game it then builds a new character; when continuing,
    * changing maps or returning from a menu, it takes over the shared hero data kept in Game.
    */
   private void initHero() {
      this.subState = 0;
      this.facing = DIR_UP;
      this.setPendingState((byte)0);
      this.stateTable = heroStateTable;
      this.comboTable = heroComboTable;
      this.skillTable = heroSkillTable;
      Game.comboHits = 0;
      // Game.heroStats, heroInventory, heroEquipment and heroSkillList point to the same arrays as
      // the hero's fields (the arrays are shared, not copied), so the next hero instance can take
      // them back over.
      if(!Game.continueGame && !Game.sameAreaChange && !Game.inMenu) {
         // New game: fresh buffs, equipment, inventory and skills, with every entry of
         // Game.heroSkills learned, followed by the starting items.
         this.ownBuffs = new Buff[8];
         hero = this;
         Game.clearQuests();
         this.equipment = new Item[6];
         this.inventory = new ObjectList();
         this.skillList = new ObjectList();

         for(int i = 0; i < Game.heroSkills.length; ++i) {
            this.tryAddSkill(Game.heroSkills[i]);
         }

         // The equip flag sends each starting item through equipItem: equipment takes free slots,
         // and items of types 1, 11 and 12 become quick items.
         this.addItem(0, 5, true);
         this.addItem(3, 5, true);
         this.addItem(12, 1, true);
         this.addItem(21, 1, true);
         // statsReady is false during recalcStats, so the experience threshold (Game.nextLevelExp)
         // is recomputed.
         this.statsReady = false;
         this.recalcStats(1, true);
         this.statsReady = true;
         // Publishes the hero's arrays to Game so that later hero instances, after a map change or
         // menu, reuse the same objects.
         Game.heroStats = this.stats;
         Game.heroInventory = this.inventory;
         Game.heroSkillList = this.skillList;
         Game.heroEquipment = this.equipment;
         this.restoreHp();
         this.restoreMp();
      } else {
         // spawnX of -1 means changeMap handed on no spawn point, so the position from the map
         // record stays.
         if(Game.spawnX != -1) {
            this.posX = Game.spawnX;
            this.posY = Game.spawnY;
            this.depth = this.posY;
         }

         // Game.spawnFacing holds the facing that changeMap handed on.
         this.facing = Game.spawnFacing;
         this.setPendingState((byte)0);
         if(Game.inMenu) {
            this.stats = Game.heroStats;
            this.inventory = Game.heroInventory;
            this.equipment = Game.heroEquipment;
            this.skillList = Game.heroSkillList;
            // Buff slots are rebuilt from the equipment, because buff objects are not part of the
            // shared hero state.
            this.resetBuffSlots();
            this.refreshBuffs();
            // These reassignments are no-ops, because stats is the same array as heroStats.
            this.stats[2] = Game.heroStats[2];
            this.stats[3] = Game.heroStats[3];
            hero = this;
         } else {
            this.stats = Game.heroStats;
            this.inventory = Game.heroInventory;
            this.equipment = Game.heroEquipment;
            this.skillList = Game.heroSkillList;
            this.resetBuffSlots();
            this.refreshBuffs();
            this.stats[2] = Game.heroStats[2];
            this.stats[3] = Game.heroStats[3];
            hero = this;
         }
      }

      // Clears the hand-over fields. The next hero creation is then treated as a new game unless
      // changeMap or the menu sets them again.
      Game.sameAreaChange = false;
      Game.continueGame = false;
      Game.spawnX = -1;
      Game.spawnY = -1;
      // Reads Game.heroEquipment and may switch the hero to another form's action table.
      this.updateWeaponForm();
   }

   /**
    * Reads direction keys every frame: key bits 1 and 2 choose DIR_RIGHT and DIR_LEFT, and bits 4
    * and 8 choose DIR_UP and DIR_DOWN. Nothing happens while a dialog is open (unless force is
    * set), while the unit has flag 4, or while it is busy.
    */
   public final void handleInput(boolean force) {
      if(!force && Game.getInstance().getActiveDialog() != null || this.hasFlag(4)) {
         return;
      }

      if(this.busy) {
         return;
      }

      // From idle, any direction key switches to walking at once. A later key check in the same
      // frame overrides the facing.
      if(this.state == 0) {
         if(Game.isKeyDown(1)) {
            this.facing = DIR_RIGHT;
            this.setPendingState((byte)1);
            this.applyPendingState();
         } else if(Game.isKeyDown(2)) {
            this.facing = DIR_LEFT;
            this.setPendingState((byte)1);
            this.applyPendingState();
         }

         if(Game.isKeyDown(4)) {
            this.facing = DIR_UP;
            this.setPendingState((byte)1);
            this.applyPendingState();
         } else if(Game.isKeyDown(8)) {
            this.facing = DIR_DOWN;
            this.setPendingState((byte)1);
            this.applyPendingState();
         }
      }

      // The walking action and frame are written straight into animState instead of going through
      // setAnimation. This keeps the phase in animState[2], so the walk cycle does not restart
      // every frame. applyActionFlags sets the velocity for each direction.
      if(Game.isKeyDown(1)) {
         this.facing = DIR_RIGHT;
         this.setFlag(1, true);
         this.applyActionFlags(5);
         this.animState[1] = 5;
         this.animState[0] = this.actorType.frameFor(this.animState[1], this.animState[2]);
      } else if(Game.isKeyDown(2)) {
         this.facing = DIR_LEFT;
         this.setFlag(1, false);
         this.animState[1] = 5;
         this.animState[0] = this.actorType.frameFor(this.animState[1], this.animState[2]);
         this.applyActionFlags(5);
      }

      if(Game.isKeyDown(4)) {
         this.facing = DIR_UP;
         this.applyActionFlags(3);
         this.animState[1] = 3;
         this.animState[0] = this.actorType.frameFor(this.animState[1], this.animState[2]);
      } else if(Game.isKeyDown(8)) {
         this.facing = DIR_DOWN;
         this.applyActionFlags(4);
         this.animState[1] = 4;
         this.animState[0] = this.actorType.frameFor(this.animState[1], this.animState[2]);
      }

      // Releasing a key stops that axis, and the unit returns to idle only once the other axis has
      // stopped too. Example: holding right and up, then releasing up, keeps velX and stays in the
      // walking state.
      if(Game.isKeyReleased(4)) {
         this.velY = 0;
         if(this.velX == 0) {
            this.setPendingState((byte)0);
            this.applyPendingState();
         }
      }

      if(Game.isKeyReleased(8)) {
         this.velY = 0;
         if(this.velX == 0) {
            this.setPendingState((byte)0);
            this.applyPendingState();
         }
      }

      if(Game.isKeyReleased(1)) {
         this.velX = 0;
         if(this.velY == 0) {
            this.setPendingState((byte)0);
            this.applyPendingState();
         }
      }

      if(Game.isKeyReleased(2)) {
         this.velX = 0;
         if(this.velY == 0) {
            this.setPendingState((byte)0);
            this.applyPendingState();
         }
      }

      // Key 16 queues the attack state (2) only when attackLocked is false. When it is true the key
      // does nothing here, and the skill keys are not checked either.
      if(Game.isKeyDown(16)) {
         if(!Game.attackLocked) {
            this.setPendingState((byte)2);
            return;
         }
      } else {
         this.handleActionKeys();
      }
   }

   /**
    * Skill keys 256, 512, 1024 and 2048 map to skill rows 0 to 3 of skillTable. Keys 4096 and
    * 8192 use the two quick-item entries.
    */
   private void handleActionKeys() {
      // A skill key queues state 3 only when checkSkillUsable returns 1. The chosen row goes into
      // subState, and applyPendingState later starts that row's action and calls useSkill. Column
      // 1 of the row serves as the index into skillList. Key 128 ends the check for this frame.
      if(this.busy) {
         return;
      }

      if(!Game.attackLocked) {
         if(Game.isKeyPressed(128)) {
            return;
         }

         if(Game.isKeyPressed(256)) {
            int skillIndex = this.skillEntry(0, 1);
            if(this.checkSkillUsable((Skill)this.skillList.elementAt(skillIndex), true) == 1) {
               this.subState = 0;
               this.setPendingState((byte)3);
            }

            return;
         }

         if(Game.isKeyPressed(512)) {
            int skillIndex = this.skillEntry(1, 1);
            if(this.checkSkillUsable((Skill)this.skillList.elementAt(skillIndex), true) == 1) {
               this.subState = 1;
               this.setPendingState((byte)3);
            }

            return;
         }

         if(Game.isKeyPressed(1024)) {
            int skillIndex = this.skillEntry(2, 1);
            if(this.checkSkillUsable((Skill)this.skillList.elementAt(skillIndex), true) == 1) {
               this.subState = 2;
               this.setPendingState((byte)3);
            }

            return;
         }

         if(Game.isKeyPressed(2048)) {
            int skillIndex = this.skillEntry(3, 1);
            if(this.checkSkillUsable((Skill)this.skillList.elementAt(skillIndex), true) == 1) {
               this.subState = 3;
               this.setPendingState((byte)3);
            }

            return;
         }

         // resetKeys runs before the quick item is used, so one press uses one item. The item must
         // be marked inUse, which equipItem sets when it becomes a quick item.
         if(Game.isKeyPressed(4096)) {
            Game.resetKeys();
            if(Game.quickItems[0] != null && Game.quickItems[0].inUse) {
               this.useItem(Game.quickItems[0]);
               return;
            }
         } else if(Game.isKeyPressed(8192)) {
            Game.resetKeys();
            if(Game.quickItems[1] != null && Game.quickItems[1].inUse) {
               this.useItem(Game.quickItems[1]);
            }
         }
      }
   }

   private boolean hasPendingHits() {
      return this.pendingHits.size > 0;
   }

   /**
    * Per-frame hero logic in a fixed order: buffs, hit detection, hit flash, level-up, cooldowns,
    * resolving a recorded hit, death, the state switch and finally movement. A hit is resolved
    * right after checkHits, so damage shows in the frame the boxes first overlap.
    */
   private void updateHero() {
      if(Game.cutscenePlaying) {
         return;
      }

      // Debug mode keeps health at its maximum.
      if(Game.debug) {
         hero.stats[2] = hero.stats[4];
      }

      this.updateBuffs();
      this.checkHits();
      // Any recorded hit restarts the 20-frame hit flash, and when the flash ends the combo row
      // goes back to 0.
      if(this.hasPendingHits()) {
         Game.hitFlashTimer = 0;
         Game.hitFlash = true;
      }

      if(Game.hitFlash) {
         ++Game.hitFlashTimer;
         if(Game.hitFlashTimer > 20) {
            Game.hitFlash = false;
            this.subState = 0;
         }
      }

      this.checkLevelUp();
      this.updateBuffs();
      this.decayCooldowns();
      // Turns the recorded hit into damage, the attacker's buffs, the hurt state and a turn toward
      // the attacker. The state change is applied at once, so the hurt animation starts this
      // frame. A hero with flag 4 only drops the record.
      if(this.hasTarget) {
         if(!this.hasFlag(4)) {
            performAttack(this.attacker, this);
            this.applyAllyBuffs(this.attacker);
            this.setPendingState((byte)4);
            this.faceOpposite(this.attacker);
            this.applyPendingState();
            this.attacker = null;
         }

         this.hasTarget = false;
      }

      // Death is checked once per frame, and when health has reached 0 the dying state 5 starts at
      // once.
      if(!this.hasFlag(4)) {
         this.checkDeath();
         if(this.hasFlag(4)) {
            this.setPendingState((byte)5);
            this.applyPendingState();
         }
      }

      if(this.cooldown > 0) {
         --this.cooldown;
      }

      switch(this.state) {
      case 0:
         this.handleInput(false);
         break;
      case 1:
         this.handleInput(false);
         break;
      case 2:
         // Shake timing comes from the combo row. For the hero's fourth step, row {15,4,0,8,4},
         // the screen shakes with (4, 0) at step 4. The other hero rows hold -1 in that column and
         // do not shake.
         if(this.comboEntry(this.subState, 2) != -1 && this.actionStep == this.comboEntry(this.subState, 1)) {
            Game.shake(this.comboEntry(this.subState, 1), this.comboEntry(this.subState, 2));
         }

         // After each combo step the hero goes idle and reads input again with force, so a held
         // key carries on. subState moves to the next step and wraps after the count in the state
         // row, four for the hero.
         if(this.animFinished) {
            this.setPendingState((byte)0);
            this.handleInput(true);
            ++this.subState;
            if(this.subState >= this.stateEntry(this.state, 2)) {
               this.subState = 0;
            }
            break;
         }

         // In the last four phases of the attack action a skill or quick item may be started
         // early. Example: for an action of length 10, phases 7 to 9 qualify.
         if(this.getActionPhase() > this.getActionLength() - 4) {
            this.handleActionKeys();
         }
         break;
      case 3:
         switch(this.subState) {
         case 0:
            // Skill row 0 follows a fixed timeline: a shake at step 6, then pendingHits cleared at
            // step 10 so the same targets can be hit a second time, then finishAction after step
            // 20.
            if(this.actionStep == 6) {
               Game.shake(10, 0);
            } else if(this.actionStep == 10) {
               this.pendingHits.clear();
            }

            if(this.actionStep > 20) {
               this.finishAction();
            }
            break;
         default:
            break;
         }

         if(this.animFinished) {
            this.setPendingState((byte)0);
         }
         break;
      case 4:
         if(this.animFinished) {
            this.setPendingState((byte)0);
         }
         break;
      case 5:
         if(this.animFinished) {
            this.setPendingState((byte)6);
         }
         break;
      case 6:
         // While the death state runs past step 20, 20% of money is removed on every frame. For
         // example, 100 becomes 80, then 64. The loop stops only when heroDead makes updateFrame
         // stop running.
         if(this.actionStep > 20) {
            Game.heroDead = true;
            int penalty = Game.money * 20 / 100;
            Game.money -= penalty;
            if(Game.money < 0) {
               Game.money = 0;
            }
         }
         break;
      default:
         break;
      }

      this.applyMovement();
   }

   /**
    * Per-frame logic for enemy-side units. It has the same shape as updateHero, but death is
    * decided at the moment of the hit, the AI runs in chooseBehavior, and some types fire shots at
    * fixed action steps.
    */
   private void updateEnemy() {
      this.decayCooldowns();
      if(Game.debug) {
         this.stats[2] = this.stats[4];
      }

      if(this.barTimer > 0) {
         --this.barTimer;
      }

      this.checkHits();
      this.updateBuffs();
      // A recorded hit applies damage and then either starts dying and grants experience, or
      // applies the attacker's buffs and the hurt state. The sound plays and the record is cleared
      // even when the unit already had flag 4.
      if(this.hasTarget) {
         if(!this.hasFlag(4)) {
            performAttack(this.attacker, this);
            this.checkDeath();
            if(this.hasFlag(4)) {
               // Experience goes to Game.experience through addExperience. For example, a level 4
               // enemy is worth 4*15=60, which adds 60/8=7.
               addExperience(this.getLevelPower());
               this.setPendingState((byte)5);
            } else {
               this.applyAllyBuffs(this.attacker);
               this.setPendingState((byte)4);
            }

            this.faceOpposite(this.attacker);
            this.applyPendingState();
         }

         Game.playSound(2);
         this.hasTarget = false;
         this.attacker = null;
      }

      if(this.cooldown > 0) {
         --this.cooldown;
      }

      // The AI runs only while the unit is not busy, so scripts that set busy take over control of
      // it.
      if(!this.busy) {
         this.chooseBehavior();
      }

      switch(this.state) {
      case 2:
         // Type 41 clears its hit list every third step after its first combo step, so its later
         // steps can strike the same target several times.
         if(this.typeId == 41 && this.actionStep % 3 == 0 && this.subState > 0) {
            this.pendingHits.clear();
         }

         if(this.actionStep == 0 && this.typeId == 18) {
            this.launchDartAt(hero);
         }

         // Shots leave at fixed steps of the attack action and depend on the combo row in
         // subState, so each row of the type's comboTable is tied to one of the fire methods.
         if(this.actionStep == 6) {
            if(this.typeId == 48 && this.subState == 1) {
               this.fireWaveAt(hero);
            }

            if(this.typeId == 64 && this.subState == 1) {
               // Type 64 chooses the bolt variant by facing: DIR_LEFT or DIR_RIGHT fire
               // fireBoltCAt, DIR_UP fires fireBoltBAt, and DIR_DOWN fires fireBoltAt.
               if(this.facing != DIR_LEFT && this.facing != DIR_RIGHT) {
                  if(this.facing == DIR_UP) {
                     this.fireBoltBAt(hero);
                  } else {
                     this.fireBoltAt(hero);
                  }
               } else {
                  this.fireBoltCAt(hero);
               }
            }
         }

         if(this.actionStep == 7) {
            if(this.typeId == 47) {
               if(this.subState == 1) {
                  this.fireProjectileAt(hero);
               } else if(this.subState == 4) {
                  this.castRingBlast(hero);
               }
            }

            if(this.typeId == 62) {
               if(this.subState == 1) {
                  this.fireMissileAt(hero);
               } else if(this.subState == 2 || this.subState == 3) {
                  this.castFanWave(hero);
               }
            }
         }

         if(this.comboEntry(this.subState, 2) != -1 && this.actionStep == this.comboEntry(this.subState, 1)) {
            Game.shake(this.comboEntry(this.subState, 1), this.comboEntry(this.subState, 2));
         }

         if(this.animFinished) {
            this.setPendingState((byte)0);
            ++this.subState;
            if(this.subState >= this.stateEntry(this.state, 2)) {
               this.subState = 0;
            }
         }
         break;
      case 3:
         if(this.animFinished) {
            this.setPendingState((byte)0);
         }
         break;
      case 4:
         // The bar timer is held at 127 while hurt, so the bar still shows for 127 frames after
         // the hurt state ends.
         this.barTimer = 127;
         if(this.animFinished) {
            this.setPendingState((byte)0);
         }
         break;
      case 5:
         if(this.animFinished) {
            this.setPendingState((byte)6);
         }
         break;
      case 6:
         if(this.animFinished) {
            // When the death animation ends, the kill is counted and loot is rolled. dead then
            // hides the unit from draw.
            ++Game.killCounts[this.typeId];

            // The bound is inclusive, so there are extraLootRolls+1 loot rolls. For example,
            // extraLootRolls 2 gives three rolls.
            for(int i = 0; i <= this.extraLootRolls; ++i) {
               spawnLoot(this);
            }

            this.dead = true;
            // Without flag 32 the unit waits in state 7 and respawns later; with it, finishAction
            // retires the unit.
            if(!this.hasFlag(32)) {
               this.setPendingState((byte)7);
               break;
            }

            this.finishAction();
         }
         break;
      case 7:
         // State 7 is entered with actionStep reset to 0, so the enemy respawns about 300 frames
         // after its death animation ends.
         if(this.actionStep > 300) {
            this.respawn();
         }
         break;
      default:
         break;
      }

      this.applyMovement();
   }

   /**
    * Assumes the other unit faces this one and turns to the opposite direction. An other unit
    * facing DIR_UP falls through to DIR_DOWN.
    */
   private void faceOpposite(Unit other) {
      if(other.facing == DIR_RIGHT) {
         this.facing = DIR_LEFT;
         return;
      }

      if(other.facing == DIR_LEFT) {
         this.facing = DIR_RIGHT;
         return;
      }

      if(other.facing == DIR_DOWN) {
         this.facing = DIR_UP;
         return;
      }

      this.facing = DIR_DOWN;
   }

   /**
    * Used by script command 33. It clears this unit's freeze flag, makes it Game.focus and snaps
    * the camera to cameraUnit when one is given. It then marks the group holding this serial as
    * active and zeroes the movement of every member of every group, so nothing drifts while the
    * cutscene plays.
    */
   private void beginCutscene(Unit caller, Unit cameraUnit) {
      this.setFlag(8, false);
      Game.focus = this;
      Game.cutscenePlaying = true;
      if(cameraUnit != null) {
         Game.cameraTarget = cameraUnit;
         Game.moveCameraX(Game.cameraTarget.posX, 0, 0, true);
         Game.moveCameraY(Game.cameraTarget.posY, 0, 0, true);
         Game.updateCamera();
      }

      for(int group = 0; group < Game.groupCount; ++group) {
         for(int member = 0; member < Game.groupSizes[group]; ++member) {
            if(Game.groupMembers[group][member] == this.serial && Game.activeGroup != group) {
               Game.activeGroup = group;
            }

            this.gravity = 0;
            this.velDepth = 0;
            this.velY = 0;
            this.velX = 0;
            Unit unit = Game.getSprite(Game.groupMembers[group][member]);
            unit.gravity = 0;
            unit.velDepth = 0;
            unit.velY = 0;
            unit.velX = 0;
         }
      }

   }

   /**
    * Sets the dead flag directly and queues the dying state. Health is not touched.
    */
   public final void kill() {
      this.setFlag(4, true);
      this.setPendingState((byte)5);
   }

   /**
    * Puts the unit back at home with full health and mana and clears its AI, combat and animation
    * overrides. Clearing bits 64, 16 and 4 lets updateFrame run it again. Used by the respawn
    * state and by script commands 27 and 31.
    */
   private void respawn() {
      this.posX = this.homeX;
      this.depth = this.homeDepth;
      this.posY = this.homeY;
      this.barTimer = 0;
      this.skill = null;
      this.animIndex = -1;
      this.hidden = false;
      this.hasTarget = false;
      this.alerted = false;
      this.moving = false;
      this.busy = false;
      this.cooldown = 0;
      this.resetAttack();
      this.ignoreWalls = false;
      this.dead = false;
      this.setPendingState((byte)0);
      this.setFlag(84, false);
      this.restoreHp();
      this.restoreMp();
   }

   /**
    * Spawns a type 2 unit at the given coordinates; postSpawnSetup turns it into a hit effect
    * through setupHitEffect.
    */
   private static Unit spawnSpark(Unit owner, int x, int z, int y) {
      Unit spark;
      (spark = Game.spawn(2, 7, false, owner, null)).posX = x;
      spark.depth = z;
      spark.posY = y;
      spark.postSpawnSetup();
      return spark;
   }

   /**
    * The effect is mirrored against its owner (target) and picks its action from the owner's
    * attacker. Hero combo steps 0 to 3 give actions 0 to 3, and any other attacker gives action 7.
    * With no attacker, the animation stays unchanged.
    */
   private void setupHitEffect() {
      this.facingFlags |= this.target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
      this.setFlag(1, !this.target.hasFlag(1));
      if(this.target.attacker != null) {
         byte combo = this.target.attacker.subState;
         if(this.target.attacker == hero) {
            if(combo == 0) {
               this.startAction(0, true);
               return;
            }

            if(combo == 1) {
               this.startAction(1, true);
               return;
            }

            if(combo == 2) {
               this.startAction(2, true);
               return;
            }

            if(combo == 3) {
               this.startAction(3, true);
               return;
            }

            this.startAction(7, true);
            return;
         }

         this.startAction(7, true);
      }

   }

   private void finishOnAnimEnd() {
      if(this.animFinished) {
         this.setFlag(68, true);
      }

   }

   /**
    * Spawns a floating number (type 3) with the amount in stats[2] and the critical mark in
    * hasTarget. It is placed on the owner, except for an enemy-side owner whose body box value 0
    * or 2 exceeds 80 in size; then it goes 30 pixels beside the hero. Example: a value of -100
    * gives offsetX 100, so the number appears next to the hero.
    */
   public static Unit showDamage(Unit owner, int amount, boolean critical, boolean withSpark) {
      Unit number;
      (number = Game.spawn(3, 0, false, owner, null)).stats[2] = (short)amount;
      number.hasTarget = critical;
      number.postSpawnSetup();
      int offsetX = number.target.getBodyBoxValue(0, false);
      int offsetY = number.target.getBodyBoxValue(2, false);
      if(offsetX < 0) {
         offsetX = -offsetX;
      }

      if(offsetY < 0) {
         offsetY = -offsetY;
      }

      if(offsetX <= 80 && offsetY <= 80 || (number.target.actorType.flags & 4) == 0) {
         number.copyPosition(number.target);
      } else {
         number.copyPosition(hero);
         if(hero.hasFlag(1)) {
            number.posX -= 30;
         } else {
            number.posX += 30;
         }
      }

      number.facingFlags |= number.target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
      number.setFlag(1, number.target.hasFlag(1));
      // Moves posY down by 10 and places depth 46 pixels above that, so the digits float above the
      // owner.
      number.posY += 10;
      number.depth = number.posY - 46;
      number.startAction(number.getAction(), true);
      if(withSpark) {
         spawnSpark(number.target, number.posX, number.depth, number.posY);
      }

      return number;
   }

   /**
    * Action 0 shows for two steps. Action 1 then runs for six steps with imageIds[0] replaced by
    * imageIds[1], the image draw uses for the digits, and the number then retires with flags 68.
    */
   private void updateDamageNumber() {
      switch(this.getAction()) {
      case 0:
         if(this.actionStep == 2) {
            this.startAction(1, true);
            this.actionStep = 0;
         }
         break;
      case 1:
         this.imageIds[0] = this.imageIds[1];
         if(this.actionStep == 6) {
            this.setFlag(68, true);
            this.actionStep = 0;
         }
         break;
      default:
         break;
      }

      this.applyMovement();
   }

   /**
    * Queues a level or map change. The spawn point and facing are handed to the next hero through
    * Game.spawnX, spawnY and spawnFacing. Mode 4 becomes 5 on a full reset, and bit 2 keeps the
    * music.
    */
   private static void changeMap(boolean fullReset, boolean keepMusic, short level, short mapId, int spawnX, int spawnY, int direction) {
      Game.spawnX = spawnX;
      Game.spawnY = spawnY;
      Game.mapToLoad = mapId;
      Game.currentLevel = level;
      Game.spawnFacing = (byte)direction;
      Game.resetKeys();
      int mode = 4;
      if(fullReset) {
         mode = 5;
      }

      if(keepMusic) {
         mode |= 2;
      }

      if(level >= Game.areaCount) {
         Game.getInstance().setState(4, mode, null);
         return;
      }

      // A different area is entered as a continue. Within the same area only the map changes,
      // which is marked by sameAreaChange.
      if(Game.loadedArea != level && level >= 0) {
         Game.continueGame = true;
         Game.getInstance().setState(10, mode, null);
         return;
      }

      Game.currentMapId = mapId;
      Game.sameAreaChange = true;
      Game.getInstance().setState(10, mode, null);
   }

   /**
    * Does nothing when no state is queued (-1) or the unit has no stateTable. A state row whose
    * action is negative leaves the request queued. Otherwise the timers reset, the state changes
    * and the action starts. Hit records are cleared so the new action can hit again, and the queue
    * is emptied.
    */
   private void applyPendingState() {
      if(this.pendingState >= 0 && this.stateTable != null) {
         int action;
         if((action = this.stateEntry(this.pendingState, 0)) >= 0) {
            this.actionTimer = 0;
            this.actionStep = 0;
            this.state = this.pendingState;
            if(this.state == 2) {
               this.bonusRoll = false;
               this.startAction(this.comboEntry(this.subState, 0), this.forceAction);
               // Equipment stat 13 is the percent chance of a bonus. With 15, the roll of 0 to 99
               // succeeds on 15 of its 100 values.
               if(Game.randomRange(0, 99) < this.sumEquipStats()[13]) {
                  this.bonusRoll = true;
                  this.triggered = true;
               }

               if(this.triggered && this == hero && this.subState == 3) {
                  this.triggered = false;
               }
            } else if(this.state == 3) {
               // A skill state plays the skill row's action and fires the skill through useSkill.
               // Only the hero pays mana and checks usability there.
               this.startAction(this.skillEntry(this.subState, 0), this.forceAction);
               this.useSkill(this.skillEntry(this.subState, 1), this == hero);
               this.bonusRollDefender = false;
               // The defender roll reads this.target.sumEquipStats even when only this unit's own
               // buff slot 7 is set, so target must not be null when skill is set.
               if(this.skill != null && (this.target != null && this.target.ownBuffs[7] != null || this.ownBuffs[7] != null) && Game.randomRange(0, 99) < this.target.sumEquipStats()[14]) {
                  this.bonusRollDefender = true;
               }
            } else {
               this.startAction(action, this.forceAction);
            }

            // Column 1 of the state row decides whether the animation loops.
            this.loop = this.stateEntry(this.state, 1) == 1;
            this.pendingHits.clear();
            this.pendingState = -1;
         }
      }
   }

   /**
    * Unlike the public overload, this lets the caller choose whether the action restarts if it is
    * already playing. Script commands 57 and 58 pass true.
    */
   private void setPendingState(byte pendingState, boolean forceAction) {
      this.pendingState = pendingState;
      this.forceAction = forceAction;
   }

   /**
    * Queues with a forced restart. When applyNow is set it switches at once, so an AI choice takes
    * effect in the same frame.
    */
   private void queueStateNow(byte pendingState, boolean applyNow) {
      this.pendingState = pendingState;
      this.forceAction = true;
      if(applyNow) {
         this.applyPendingState();
      }

   }

   public final void setPendingState(byte pendingState) {
      this.pendingState = pendingState;
      this.forceAction = true;
   }

   /**
    * Units that are neither AI-driven enemies nor the hero play the action number as given. AI
    * enemies and the hero use four directional variants, action + facing, where DIR_RIGHT reuses
    * the DIR_LEFT variant mirrored by flag 1. Example: action 6 plays 6 facing up, 7 down, and 8
    * both left and mirrored right.
    */
   public final void startAction(int action, boolean force) {
      if(!this.isStandalone() && this != hero) {
         if(this.facing == DIR_RIGHT) {
            this.setFlag(1, true);
         }

         this.setAnimation(action, force, true);
         this.applyActionFlags(action);
         return;
      }

      int directed = action + this.facing;
      if(this.facing == DIR_RIGHT) {
         --directed;
         this.setFlag(1, true);
      } else {
         this.setFlag(1, false);
      }

      this.setAnimation(directed, force, true);
      this.applyActionFlags(directed);
   }

   public final void startActionFacing(int action, boolean force, byte facing) {
      int directed = action + facing;
      this.facing = facing;
      if(facing == DIR_RIGHT) {
         --directed;
         this.setFlag(1, true);
      } else {
         this.setFlag(1, false);
      }

      this.setAnimation(directed, force, true);
      this.applyActionFlags(directed);
   }

   /**
    * Each action has five bytes in actionData: a mask, then velX, velY, velDepth and gravity. Only
    * values whose mask bit (1, 2, 4 or 8) is set are written. velX is negated for DIR_RIGHT or for
    * mirrored units, so a stored 6 becomes -6. accelX is cleared on every call.
    */
   private void applyActionFlags(int action) {
      byte[] data = this.actorType.actionData;
      int offset = action * 5;
      byte mask;
      if(((mask = data[offset]) & 1) != 0) {
         this.velX = data[1 + offset];
         if(this.facing == DIR_RIGHT || this.hasFlag(1)) {
            this.velX = (short)(-this.velX);
         }
      }

      if((mask & 2) != 0) {
         this.velY = data[2 + offset];
      }

      if((mask & 4) != 0) {
         this.velDepth = data[3 + offset];
      }

      if((mask & 8) != 0) {
         this.gravity = data[4 + offset];
      }

      if((this.facingFlags & DIR_UP) != 0 && (mask & 2) != 0) {
         this.velY = (short)(-this.velY);
      }

      this.accelX = 0;
   }

   /**
    * Hit test from the victim's side. This unit looks for a unit on the other side, within 240
    * pixels horizontally and 320 vertically, whose attack box overlaps this unit's body box. Only
    * the first match is handled, and the whole scan stops if that attacker already holds this unit
    * in its pendingHits. The hit is only recorded here; the update method applies it.
    */
   private void checkHits() {
      Object previous = null;

      for(int i = 0; i < Game.activeUnits.size; ++i) {
         Unit other = (Unit)Game.activeUnits.elementAt(i);
         int ownSide = (this.actorType.flags & 4) != 0 ? 1 : 0;
         int otherSide = (other.actorType.flags & 4) != 0 ? 1 : 0;
         // The conditions in order: another unit, this unit's cooldown used up, this unit hittable
         // (actorType flag 8), the two on different sides (flag 4 differs), close enough, and
         // overlapping boxes.
         if(other != this && this.cooldown <= 0 && (this.actorType.flags & 8) != 0 && (ownSide ^ otherSide) != 0 && isWithin(other.posX, other.posY, this.posX, this.posY, 240, 320)
               && this.boxesOverlap(other.getAttackBox(other.hasFlag(1)), this.getBodyBox(this.hasFlag(1)))) {
            if(other.pendingHits.indexOf(this) != -1) {
               return;
            }

            // A unit holds one pending hit at a time, so a second attacker in the same frame is
            // ignored.
            if(!this.hasTarget) {
               this.hasTarget = true;
               this.attacker = other;
               if(!other.inCombat) {
                  other.pendingHits.add(this);
               }

               if(Game.achievementList.indexOf(this) != -1) {
                  for(int j = 0; j < Game.achievementList.size; ++j) {
                     ((Unit)Game.achievementList.elementAt(j)).alerted = false;
                  }

                  this.alerted = true;
               }

               // Any exchange that involves the hero advances the hit combo counter and keeps
               // its peak in bestCombo.
               if(other == hero || other.target == hero) {
                  Game.comboTimer = 0;
                  ++Game.comboHits;
                  Game.comboSprite.startAction(2, true);
                  if(Game.comboHits > Game.bestCombo) {
                     Game.bestCombo = Game.comboHits;
                  }
               }

               return;
            }
         }
      }

   }

   private void resetAttack() {
      this.actionStep = 0;
      this.actionTimer = 0;
      this.attackSlot = -1;
      this.aiMode = 0;
   }

   /**
    * Back to aiMode 0 in the idle state, facing the hero. chooseBehavior decides again after two
    * steps.
    */
   private void beginChase() {
      this.actionStep = 0;
      this.aiMode = 0;
      this.facing = this.directionTo(hero);
      this.queueStateNow((byte)0, true);
   }

   /**
    * An idle pause in aiMode 1. chooseBehavior returns to aiMode 0 after 18 steps.
    */
   private void beginFlee() {
      this.actionStep = 0;
      this.aiMode = 1;
      this.facing = this.directionTo(hero);
      this.queueStateNow((byte)0, true);
   }

   /**
    * Walks home in aiMode 5 at speed 6, but only once an attack has been chosen. An enemy with
    * attackSlot -1 stays where it is.
    */
   private void beginRetreat() {
      if(this.attackSlot != -1) {
         this.queueStateNow((byte)1, true);
         this.actionStep = 0;
         this.aiMode = 5;
         this.targetX = this.homeX;
         this.targetY = this.homeY;
         this.moveSpeed = 6;
         this.facing = this.directionTo(this.homeX, this.homeY);
      }

   }

   /**
    * Picks the attack to approach with. With a skillTable there is a 10 percent chance of a random
    * skill row (slot 3). Otherwise it takes the combo state (slot 2), with a random starting step
    * when the state row lists more than one.
    */
   private void beginSkillAttack() {
      this.aiMode = 2;
      this.actionStep = 0;
      if(this.skillTable != null && Game.randomRange(0, 99) < 10) {
         this.attackSlot = 3;
         this.subState = (byte)Game.randomRange(0, this.skillTable.length / 3 - 1);
         return;
      }

      this.attackSlot = 2;
      int comboCount;
      if((comboCount = this.stateEntry(this.attackSlot, 2)) > 1) {
         this.subState = (byte)Game.randomRange(0, comboCount - 1);
      }

   }

   /**
    * Queues the chosen attack state at once and faces the hero, unless the hero is already in the
    * dying state.
    */
   private void beginStrike() {
      if(hero.state != 5) {
         this.queueStateNow(this.attackSlot, true);
         this.aiMode = 3;
         this.facing = this.directionTo(hero);
      }

   }

   /**
    * Walks toward (x, y) in aiMode 6 at speed 4 while facing the hero.
    */
   private void beginTargetedMove(int x, int y) {
      this.queueStateNow((byte)1, true);
      this.actionStep = 0;
      this.aiMode = 6;
      this.targetX = (short)x;
      this.targetY = (short)y;
      this.moveSpeed = 4;
      this.facing = this.directionTo(hero);
   }

   /**
    * True within 15 pixels of home on both axes.
    */
   private boolean isNear() {
      int dx = this.posX - this.homeX;
      int dy = this.posY - this.homeY;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      return dy < 16 && dx < 16;
   }

   /**
    * The chosen attack reaches when the hero lies inside a square of its range around this unit.
    * Example: type 48's combo row 0 stores 4, so the hero must be within 40 pixels on both axes.
    */
   private boolean canReach(Unit other, int slot, int index) {
      int range = this.getRangeScore(slot, index);
      return this.isWithinRange(other, range, range);
   }

   /**
    * Measured from home rather than from the current spot, so an enemy that has moved away keeps
    * judging the hero against its home area.
    */
   private boolean inRangeOf(Unit other) {
      return isWithin(this.homeX, this.homeY, other.posX, other.posY, 240, 320);
   }

   /**
    * While at least one step remains, sets a velocity that covers the remaining distance in whole
    * steps and returns false. Returns true once less than one step remains. Example: 60 pixels at
    * speed 6 gives 10 steps of 6 pixels. The unit faces the hero, not the target.
    */
   private boolean stepTowardTarget() {
      int steps;
      if((steps = MathUtil.distance(Math.abs(this.targetX - this.posX), Math.abs(this.targetY - this.posY)) / this.moveSpeed) > 0) {
         this.facing = hero.posX - this.posX < 0 ? DIR_RIGHT : DIR_LEFT;
         this.setFlag(1, this.facing == DIR_RIGHT);
         this.velX = (short)((this.targetX - this.posX) / steps);
         this.velY = (short)((this.targetY - this.posY) / steps);
         return false;
      }

      return true;
   }

   /**
    * Range in pixels: slot 3 reads the skill row's range and slot 2 the combo row's, each times
    * 10. Any other slot gives 0.
    */
   private int getRangeScore(int slot, int index) {
      int range = 0;
      if(slot == 3) {
         range = this.skillEntry(index, 2) * 10;
      } else if(slot == 2) {
         range = this.comboEntry(index, 4) * 10;
      }

      return range;
   }

   /**
    * Runs only in the idle or walking state and moves between the aiMode steps. In aiMode 0 with
    * the hero near home, 80 percent of checks start picking an attack and the rest flee; while the
    * hero is dying it waits a few random frames instead. With the hero away and this unit off
    * home, it walks back.
    */
   private void chooseBehavior() {
      boolean longRange = false;
      if(this.attackSlot >= 0) {
         longRange = this.getRangeScore(this.attackSlot, this.subState) >= 70;
      }

      if(this.state == 0 || this.state == 1) {
         if(this.aiMode == 0 && this.actionStep >= 2) {
            if(this.inRangeOf(hero)) {
               if(longRange && this.isWithinRange(hero, 30, 30) && Game.randomRange(0, 99) < -1) {
                  this.beginRetreat();
                  return;
               }

               if(Game.randomRange(0, 99) < 80) {
                  if(hero.state != 5) {
                     this.beginSkillAttack();
                     return;
                  }

                  this.actionStep = (short)Game.randomRange(0, 4);
                  return;
               }

               this.beginFlee();
               return;
            }

            if(!this.isNear()) {
               this.beginRetreat();
               return;
            }
         } else if(this.aiMode == 1) {
            if(this.actionStep >= 18) {
               this.beginChase();
               return;
            }
         } else {
            // aiMode 2: when the attack reaches, 85 percent of checks strike and the rest reset.
            // When it does not reach, the unit walks toward the hero's current spot.
            if(this.aiMode == 2) {
               if(this.canReach(hero, this.attackSlot, this.subState)) {
                  if(Game.randomRange(0, 99) < 85) {
                     this.beginStrike();
                     return;
                  }

                  this.beginChase();
                  return;
               }

               Game.randomRange(0, 99);
               this.beginTargetedMove(hero.posX, hero.posY);
               return;
            }

            if(this.aiMode == 3) {
               if(this.state == 0) {
                  this.beginChase();
                  return;
               }
            } else if(this.aiMode == 4) {
               if(this.state == 0) {
                  this.beginChase();
                  return;
               }
            } else {
               // aiMode 5 steps toward home while the hero is out of range or the animation is
               // still playing, and resets on arrival. With the hero in range and the animation
               // done, it flees.
               if(this.aiMode == 5) {
                  if(!this.inRangeOf(hero) || !this.animFinished) {
                     if(this.stepTowardTarget()) {
                        this.beginChase();
                        return;
                     }

                     return;
                  }
               } else {
                  // aiMode 6: a finished animation resets. On arrival, 70 percent of checks reset
                  // and the rest flee.
                  if(this.aiMode != 6) {
                     return;
                  }

                  if(this.animFinished) {
                     this.beginChase();
                     return;
                  }

                  if(!this.stepTowardTarget()) {
                     return;
                  }

                  if(Game.randomRange(0, 99) < 70) {
                     this.beginChase();
                     return;
                  }
               }

               this.beginFlee();
            }
         }
      }
   }

   private void checkDeath() {
      if(this.stats[2] <= 0) {
         this.setFlag(4, true);
      }

   }

   /**
    * Adds the same amount to all three level attributes and recomputes without refilling health or
    * mana.
    */
   public final void addLevelBonus(int amount) {
      this.stats[6] += amount;
      this.stats[7] += amount;
      this.stats[8] += amount;
      this.recalcStats(this.stats[16], false);
   }

   /**
    * Derives combat values from the level attributes and equipment. Attack is 2 * stats[6] plus
    * equipment attack and twice equipment strength. Defense is 2 * stats[7] plus equipment defense
    * and twice vitality, plus 20 for units without actorType flag 4. Example, a level 1 unit of
    * that kind without equipment: attack 76, defense 34, health 735, mana 305.
    */
   private void recalcStats(int level, boolean full) {
      this.stats[16] = (short)level;
      if(full) {
         this.setLevelStats(this.stats[16]);
      }

      this.loadStatBases();
      if((this.actorType.flags & 4) != 0) {
         if((this.actorType.flags & 0x100) != 0) {
            this.stats[0] = (short)(this.stats[6] * 2 + this.baseAttack());
            this.stats[1] = (short)(this.stats[7] * 2 + this.baseDefense());
            // Enemy-side units gain 120 health per level and other units 60, both on a base of 675
            // plus equipment health.
            this.stats[4] = (short)(this.stats[16] * 120 + 675 + this.stats[14]);
         } else {
            this.stats[0] = (short)(this.stats[6] * 2 + this.baseAttack());
            this.stats[1] = (short)(this.stats[7] * 2 + this.baseDefense());
            this.stats[4] = (short)(this.stats[16] * 120 + 675 + this.stats[14]);
         }
      } else {
         this.stats[0] = (short)(this.stats[6] * 2 + this.baseAttack());
         this.stats[1] = (short)(this.stats[7] * 2 + this.baseDefense() + 20);
         this.stats[4] = (short)(this.stats[16] * 60 + 675 + this.stats[14]);
      }

      // Maximum mana is 30 per level plus 275, plus equipment mana and half of the spirit total.
      // Current health and mana are then clipped to the new maximums.
      this.stats[5] = (short)(this.stats[16] * 30 + 275 + this.stats[15] + this.stats[13] / 2);
      if(this.stats[3] > this.stats[5]) {
         this.stats[3] = this.stats[5];
      }

      if(this.stats[2] > this.stats[4]) {
         this.stats[2] = this.stats[4];
      }

      // Shot types 71 to 76 use 2 * stats[6] times a random 1 or 2 as their attack, leaving out
      // equipment. With 38 that is 76 or 152.
      if(this.typeId == 73 || this.typeId == 71 || this.typeId == 72 || this.typeId == 74 || this.typeId == 75 || this.typeId == 76) {
         int multiplier = Game.randomRange(1, 2);
         this.stats[0] = (short)(this.stats[6] * 2 * multiplier);
      }

      // A full recalculation refills health and mana.
      if(full) {
         this.stats[2] = this.stats[4];
         this.stats[3] = this.stats[5];
      }

      // Only during a level change (statsReady is false) is the experience needed for the next
      // level stored in Game.nextLevelExp.
      if(this == hero && !this.statsReady) {
         Game.nextLevelExp = computeNextLevelExp(level);
      }

   }

   /**
    * Copies equipment totals into stats 9 to 15 in a different order from sumEquipStats: strength,
    * vitality and spirit go to 11 to 13, and health and mana to 14 and 15.
    */
   private void loadStatBases() {
      short[] bonus = this.sumEquipStats();
      this.stats[9] = bonus[0];
      this.stats[10] = bonus[1];
      this.stats[11] = bonus[4];
      this.stats[12] = bonus[5];
      this.stats[13] = bonus[6];
      this.stats[14] = bonus[2];
      this.stats[15] = bonus[3];
   }

   private int baseAttack() {
      return this.stats[9] + this.stats[11] * 2;
   }

   private int baseDefense() {
      return this.stats[10] + this.stats[12] * 2;
   }

   /**
    * Level attributes grow linearly: level 10 gives 65, 25 and 45.
    */
   private void setLevelStats(short level) {
      this.stats[6] = (short)(35 + 3 * level);
      this.stats[7] = (short)(5 + 2 * level);
      this.stats[8] = (short)(25 + 2 * level);
   }

   /**
    * Returns {damage, critical}. With a skill, its damage is added and the defender
    * roll applies. Otherwise the combo bonus roll applies. Each bonus adds 1/3 and is used up
    * once. A random cut of up to 1/8 follows. For example, 90 becomes 120 on a bonus, then lands
    * between 105 and 120.
    */
   private int[] computeDamage() {
      int damage = this.stats[0];
      int critical = 0;
      if(this.skill != null) {
         damage += this.skill.getDamage();
         if(this.bonusRollDefender) {
            damage += damage / 3;
            critical = 1;
            this.bonusRollDefender = false;
         }
      } else if(this.bonusRoll) {
         damage += damage / 3;
         critical = 1;
         this.bonusRoll = false;
      }

      // The random cut is at most an eighth, so damage below 8 has no spread.
      return new int[]{damage + Game.randomRange(-(damage / 8), 0), critical};
   }

   private int getDefense() {
      return this.stats[1];
   }

   /**
    * Damage is the attacker's roll minus the victim's defense, with a minimum of 1. Example: a
    * roll of 120 against defense 34 deals 86. A number with a hit spark is then spawned on the
    * victim.
    */
   private static void performAttack(Unit source, Unit victim) {
      int[] result;
      int damage;
      if((damage = (result = source.computeDamage())[0] - victim.getDefense()) < 1) {
         damage = 1;
      }

      victim.takeDamage(damage);
      showDamage(victim, damage, result[1] == 1, true);
   }

   /**
    * Experience threshold for the next level: level 1 needs 15, and each later level adds
    * level*7+7 to the previous threshold. For example, going from 15 at level 2 gives 15+21=36.
    * previousLevelExp keeps the previous threshold.
    */
   private static int computeNextLevelExp(int level) {
      if(level == 1) {
         Game.previousLevelExp = 0;
         return 15;
      }

      Game.previousLevelExp = Game.nextLevelExp;
      return Game.nextLevelExp + level * 7 + 7;
   }

   /**
    * Level times 15. addExperience then grants an eighth of this amount.
    */
   private int getLevelPower() {
      return this.stats[16] * 3 * 5;
   }

   private static void addExperience(int amount) {
      Game.experience += amount / 8;
   }

   /**
    * Raises the level by one per call when experience reaches the threshold, so a large gain
    * spreads over several frames. From level 50 on, no level is gained and experience is held at
    * the threshold. Even levels up to 40 also raise Game.armor, 20 times in all.
    */
   private boolean checkLevelUp() {
      if(this.stats[16] >= 50) {
         Game.experience = Game.nextLevelExp;
         return false;
      }

      if(Game.experience >= Game.nextLevelExp) {
         ++this.stats[16];
         if(this.stats[16] <= 40 && this.stats[16] % 2 == 0) {
            ++Game.armor;
         }

         this.setLevelStats(this.stats[16]);
         this.statsReady = false;
         this.recalcStats(this.stats[16], true);
         this.statsReady = true;
         Unit effect;
         (effect = Game.spawn(23, 0, false, hero, null)).setFlag(1, false);
         effect.initialize();
         effect.postSpawnSetup();
         this.restoreHp();
         this.restoreMp();
         return true;
      }

      return false;
   }

   private void restoreHp() {
      this.stats[2] = this.stats[4];
   }

   private void restoreMp() {
      this.stats[3] = this.stats[5];
   }

   /**
    * heal, takeDamage, gainMp and spendMp each clamp the value between 0 and the stored maximum.
    */
   public final void heal(int amount) {
      this.stats[2] += amount;
      if(this.stats[2] >= this.stats[4]) {
         this.stats[2] = this.stats[4];
      }

   }

   public final void takeDamage(int amount) {
      this.stats[2] -= amount;
      if(this.stats[2] < 0) {
         this.stats[2] = 0;
      }

   }

   public final void gainMp(int amount) {
      this.stats[3] += amount;
      if(this.stats[3] >= this.stats[5]) {
         this.stats[3] = this.stats[5];
      }

   }

   private void spendMp(int amount) {
      this.stats[3] -= amount;
      if(this.stats[3] < 0) {
         this.stats[3] = 0;
      }

   }

   /**
    * The bounds helpers keep a 10-pixel margin horizontally and none vertically.
    */
   private static boolean isNearLeftEdge(int x) {
      return x < Game.boundLeft + 10;
   }

   private static boolean isNearRightEdge(int x) {
      return x > Game.boundRight - 10;
   }

   private static boolean isAboveTop(int y) {
      return y < Game.boundTop;
   }

   private static boolean isBelowBottom(int y) {
      return y > Game.boundBottom;
   }

   /**
    * Moves the unit by one frame of velocity. A slowing buff from an attacker (ally slot 3) halves
    * velocity with integer division, so velX 7 moves 3. Positions are clamped to the map, and the
    * hero also to the view bounds. A blocked collision tile (-1) stops vertical motion completely
    * but only holds horizontal motion for this frame.
    */
   private void applyMovement() {
      int slow = this.hasBuff(3, true) ? 2 : 1;
      int nextX = this.posX + this.velX / slow + this.accelX;
      int nextY = this.posY + this.velY / slow + this.accelY;
      boolean canMoveX = true;
      boolean canMoveY = true;
      if(this.posX < 10) {
         this.posX = 10;
         this.accelX = 0;
         this.velX = 0;
      } else if(this.posX > Game.mapWidth - 10) {
         this.posX = Game.mapWidth - 10;
         this.accelX = 0;
         this.velX = 0;
      }

      if(isNearLeftEdge(nextX) && this == hero) {
         this.posX = Game.boundLeft + 10;
         canMoveX = false;
      } else if(isNearRightEdge(nextX) && this == hero) {
         this.posX = Game.boundRight - 10;
         canMoveX = false;
      }

      if(isAboveTop(nextY)) {
         this.posY = Game.boundTop + 1;
         canMoveY = false;
      } else if(isBelowBottom(nextY)) {
         this.posY = Game.boundBottom - 1;
         canMoveY = false;
      }

      int tileBelow = getCollisionTile(this.posX, nextY);
      int tileAside = getCollisionTile(nextX, this.posY);
      if(tileBelow == -1 && (this.velY != 0 || this.accelY != 0)) {
         this.accelY = 0;
         this.velY = 0;
         canMoveY = false;
      }

      if(tileAside == -1 && (this.velX != 0 || this.accelX != 0)) {
         canMoveX = false;
      }

      if(canMoveX) {
         this.velX += this.accelX;
         this.posX += this.velX / slow;
      }

      // Gravity only changes velDepth, so a jump raises and lowers depth while posY follows ground
      // movement. On landing, depth snaps back to posY.
      this.velDepth += this.gravity;
      this.depth += this.velDepth + (canMoveY ? this.velY / slow : 0);
      if(canMoveY) {
         this.posY += this.velY / slow;
      }

      if(this.depth >= this.posY && this.velDepth > 0) {
         this.depth = this.posY;
      }

   }

   /**
    * Prepares a spawned unit. It finds the unit's script by serial in Game.eventIds, sets up the
    * hero for types that have a HUD, and gives enemy-side units their tables, loot and stats.
    * Types 2, 3, 7, 9, 32, 34, 35 and 71 to 76 return early.
    */
   public final void initialize() {
      this.extraLootRolls = 1;
      this.heroInTrigger = false;
      this.busy = false;
      this.scriptPos = 0;

      for(int i = 0; i < Game.eventIds.size; ++i) {
         if(((Short)Game.eventIds.elementAt(i)).shortValue() == this.serial) {
            this.scriptIndex = i;
            break;
         }
      }

      if(Game.hasHud(this.typeId)) {
         this.initHero();
      }

      switch(this.typeId) {
      case 2:
         return;
      case 3:
         return;
      case 7:
      case 32:
      case 34:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
         return;
      case 9:
         return;
      case 35:
         return;
      default:
         // Enemy-side units only. A unit that already has a skill keeps its current level.
         if((this.actorType.flags & 4) != 0) {
            this.facing = DIR_UP;
            this.resetBuffSlots();
            if(this.skill == null) {
               // Default tables come first and the types below replace them. Types 47, 48, 62 and
               // 64 also roll loot three times.
               this.stateTable = stateTableDefault;
               this.comboTable = comboTableDefault;
               switch(this.typeId) {
               case 41:
                  this.stateTable = stateTableFor41;
                  this.comboTable = comboTableFor41;
                  this.lootTable = weightsFor41;
                  break;
               case 43:
                  this.lootTable = weightsFor43;
                  break;
               case 44:
                  this.lootTable = weightsFor44;
                  break;
               case 45:
                  this.lootTable = weightsFor45;
                  break;
               case 46:
                  this.lootTable = weightsFor46;
                  break;
               case 47:
                  this.stateTable = stateTableFor47;
                  this.comboTable = comboTableFor47;
                  this.lootTable = weightsFor47;
                  this.extraLootRolls = 2;
                  break;
               case 48:
                  this.stateTable = stateTableFor48;
                  this.comboTable = comboTableFor48;
                  this.lootTable = weightsFor48;
                  this.extraLootRolls = 2;
                  break;
               case 60:
                  this.lootTable = weightsFor60;
                  break;
               case 61:
                  this.lootTable = weightsFor61;
                  break;
               case 62:
                  this.stateTable = stateTableFor62;
                  this.comboTable = comboTableFor62;
                  this.lootTable = weightsFor62;
                  this.extraLootRolls = 2;
                  break;
               case 63:
                  this.lootTable = weightsFor63;
                  break;
               case 64:
                  this.stateTable = stateTableFor64;
                  this.comboTable = comboTableFor64;
                  this.lootTable = weightsFor64;
                  this.extraLootRolls = 2;
                  break;
               case 66:
                  this.lootTable = weightsFor66;
                  break;
               case 67:
                  this.lootTable = weightsFor67;
                  break;
               case 68:
                  this.lootTable = weightsFor68;
                  break;
               default:
                  break;
               }

               // skillTable is never assigned for enemies in this class, so it is null here
               // unless other code sets it.
               if(this.skillTable != null) {
                  for(int i = 0; i < this.skillTable.length / 3; ++i) {
                     this.tryAddSkill(Game.heroSkills[this.skillTable[i * 3 + 1]]);
                  }
               }

               // actionParams[0] is the spawn level; 0, or the -1 that setup fills it with, means
               // level 1.
               if(this.actionParams[0] <= 0) {
                  this.recalcStats(1, true);
                  return;
               }

               this.recalcStats(this.actionParams[0], true);
               return;
            }

            this.recalcStats(this.stats[16], true);
         }

         return;
      }
   }

   /**
    * Clears bits 64, 16, 8 and 4 so the new unit is live and updated, then finishes placement by
    * type: hit effects aim at their owner, and the level-up effect moves to the hero.
    */
   public final void postSpawnSetup() {
      this.setFlag(92, false);
      switch(this.typeId) {
      case 2:
         this.setupHitEffect();
         return;
      case 3:
         return;
      case 7:
         return;
      case 23:
         this.posX = hero.posX;
         this.depth = hero.depth;
         this.posY = this.depth;
         break;
      default:
         break;
      }

   }

   /**
    * Per-frame driver. Nothing runs once the hero is dead, nor for units with bit 64. During a
    * cutscene only type 1 units run logic, and the others only animate. Scripted walking and the
    * freeze flag are handled before pendingState is applied, and actionStep is counted up at the
    * end.
    */
   public final void updateFrame() {
      if(!Game.heroDead && !this.hasFlag(64)) {
         if(Game.cutscenePlaying && this.typeId != 1) {
            this.updateAnimation();
            return;
         }

         // Scripted walk: each frame moves by the remaining distance divided by the step count,
         // which is at least one. Example: 30 pixels at speed 4 gives 7 steps and a move of 4. At
         // 3 pixels away the step count becomes 1 and the unit lands exactly on the target.
         if(this.moving) {
            int dx = Math.abs(this.targetX - this.posX);
            int dy = Math.abs(this.targetY - this.posY);
            if(dx <= 0 && dy <= 0) {
               this.moving = false;
               this.setPendingState((byte)0);
               // Arrival releases the script waiting on this walk through skipScriptStep. The next
               // command then runs on that script unit's next update.
               if(this.waitingEvent != -1) {
                  Game.sprites[this.waitingEvent].skipScriptStep();
                  this.waitingEvent = -1;
               }
            } else {
               if(this.actionTimer == 0) {
                  this.setAnimation(this.walkType, true, true);
                  this.actionTimer = 1;
               }

               int steps = 0;

               try {
                  steps = Math.max(1, MathUtil.distance(dx, dy) / this.moveSpeed);
               } catch (Exception e) {
                  // a zero move speed leaves the unit in place
               }

               if(steps > 0) {
                  this.posX += (this.targetX - this.posX) / steps;
                  this.posY += (this.targetY - this.posY) / steps;
                  this.depth = this.posY;
               }
            }

            // Velocities are cleared so that physics does not add to the scripted movement.
            this.velX = 0;
            this.velY = 0;
            // Frozen or busy walkers run their own script and animation here, and skip
            // applyPendingState and the per-type logic.
            if(this.hasFlag(8) || this.busy) {
               this.updateScript();
               ++this.actionStep;
               this.updateAnimation();
               return;
            }
         }

         this.updateAnimation();
         if(this.hasFlag(8)) {
            return;
         }

         this.applyPendingState();
         switch(this.typeId) {
         case 2:
            this.finishOnAnimEnd();
            break;
         case 3:
            this.updateDamageNumber();
            break;
         case 7:
            this.updateItemDrop();
            break;
         case 9:
            // Skill beam (type 9): pendingHits is cleared every hitInterval + 1 steps, so an
            // interval of 2 lets it hit every 3 steps.
            if(this.actionStep % (this.skill.hitInterval + 1) == 0) {
               this.pendingHits.clear();
            }

            if(this.getAction() == 0) {
               if(this.actionStep > 10) {
                  this.finishAction();
               }

               // At step 7, six copies ring the target at 50 pixels, 60 degrees apart; at step 9,
               // nine more follow at 100 pixels, 40 degrees apart. For i = 1 at step 7 the offset
               // is (25, 43).
               if(this.actionStep == 7) {
                  for(int i = 0; i < 6; ++i) {
                     int offsetX = cosine(i * 60) * 50 >> 14;
                     int offsetY = sine(i * 60) * 50 >> 14;
                     Unit copy = this.spawnSkillCopy(this.skill, this.target);
                     copy.posX += offsetX;
                     copy.posY += offsetY;
                     copy.depth = copy.posY;
                  }
               }

               if(this.actionStep == 9) {
                  for(int i = 0; i < 9; ++i) {
                     int offsetX = cosine(i * 40) * 100 >> 14;
                     int offsetY = sine(i * 40) * 100 >> 14;
                     Unit copy = this.spawnSkillCopy(this.skill, this.target);
                     copy.posX += offsetX;
                     copy.depth += offsetY;
                     copy.posY = copy.depth;
                  }

                  Game.shake(8, 0);
               }
               break;
            }

            if(this.actionStep == 4) {
               Game.shake(4, 0);
            }

            if(this.animFinished) {
               this.finishAction();
            }
            break;
         case 10:
            // Skill effect (type 10) follows its target for 50 steps and shakes once at the
            // skill's shakeStep.
            if(this.actionStep == this.skill.shakeStep && this.actionStep > 0) {
               Game.shake(this.skill.shakeFrames, Game.selectedIndex);
            }

            if(this.actionStep % (this.skill.hitInterval + 1) == 0) {
               this.pendingHits.clear();
            }

            this.posX = this.target.posX;
            this.depth = this.target.depth;
            this.posY = this.target.posY;
            if(this.actionStep > 50) {
               this.finishAction();
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            this.updateHero();
            break;
         case 17:
         case 18:
         case 47:
         case 48:
         case 62:
         case 64:
            this.updateEnemy();
            break;
         case 23:
            if(this.animFinished) {
               this.setFlag(80, true);
            }
            break;
         case 32:
            // Type 32 stays while its target is busy and alive.
            if(this.target.busy && !this.target.dead) {
               break;
            }

            this.finishAction();
            break;
         case 35:
            // Straight shots move while on walkable ground and while nothing has been hit.
            // checkHits puts each victim into the shot's pendingHits, so the first hit, or a wall,
            // retires the shot.
            if(Game.isWalkable(this.posX, this.posY) && this.pendingHits.size == 0) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            } else {
               this.finishAction();
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 36:
            // Type 36 restarts action 0 in its facing at step 5, moves while its action is below
            // 3, and retires after step 20.
            if(this.actionStep == 5) {
               this.startActionFacing(0, true, this.facing);
            }

            if(this.getAction() < 3) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            }

            if(this.actionStep > 20) {
               this.finishAction();
            }
            break;
         case 71:
            if(Game.isWalkable(this.posX, this.posY) && this.pendingHits.size == 0) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            } else {
               this.finishAction();
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 72:
            // Type 72 shards move for five steps (0 to 4) and retire at step 5.
            if(this.actionStep > 4) {
               this.finishAction();
            } else {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 73:
            if(Game.isWalkable(this.posX, this.posY) && this.pendingHits.size == 0) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            } else {
               this.finishAction();
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 74:
            if(Game.isWalkable(this.posX, this.posY) && this.pendingHits.size == 0) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            } else {
               this.finishAction();
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 75:
            if(Game.isWalkable(this.posX, this.posY) && this.pendingHits.size == 0) {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            } else {
               this.finishAction();
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         case 76:
            // Type 76 waves move for six steps and retire at step 6.
            if(this.actionStep > 5) {
               this.finishAction();
            } else {
               this.posX += this.velX;
               this.posY += this.velY;
               this.depth = this.posY;
            }

            if(this.depth >= this.posY && this.velDepth > 0) {
               this.depth = this.posY;
            }
            break;
         default:
            // Enemy-side units without a case of their own fall back to updateEnemy.
            if((this.actorType.flags & 4) != 0) {
               this.updateEnemy();
            }
            break;
         }

         ++this.actionStep;
      }
   }

   /**
    * True for AI-driven enemies: enemy-side, with a state table and no skill. startAction uses it
    * to choose directional animations.
    */
   private boolean isStandalone() {
      return this.skill == null && this.stateTable != null && this.actorType != null && (this.actorType.flags & 4) != 0;
   }

   /**
    * Returns false, so updateScript starts a trigger's script as soon as the hero enters its
    * rectangle, without waiting for key 16.
    */
   public static boolean requiresConfirm() {
      return false;
   }

   /**
    * Fires a shot at the victim's current spot at about 15 pixels per frame. The shot takes a copy
    * of this unit's stats, so its damage follows the caster's level and attributes while its own
    * attack roll leaves the caster's stats alone. When the victim is closer than one step, the shot
    * gets no velocity.
    */
   private void fireProjectileAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(71, 0, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 15) > 0) {
         shot.facing = this.directionTo(victim);
         shot.setFlag(1, this.facing == DIR_RIGHT);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   /**
    * Spawns six shards at 100 pixels, 60 degrees apart, then four at 60 pixels, 90 degrees apart,
    * each offset from where Game.spawn places it and facing the victim. For i = 1 of the first
    * ring the offset is (50, 86).
    */
   private void castRingBlast(Unit victim) {
      for(int i = 0; i < 6; ++i) {
         int dx = cosine(i * 60) * 100 >> 14;
         int dy = sine(i * 60) * 100 >> 14;
         Unit shard;
         (shard = Game.spawn(72, 0, true, this, null)).facing = this.directionTo(victim);
         shard.posX += dx;
         shard.depth += dy;
         shard.posY = shard.depth;
      }

      for(int i = 0; i < 4; ++i) {
         int dx = cosine(i * 90) * 60 >> 14;
         int dy = sine(i * 90) * 60 >> 14;
         Unit shard;
         (shard = Game.spawn(72, 0, true, this, null)).facing = this.directionTo(victim);
         shard.posX += dx;
         shard.depth += dy;
         shard.posY = shard.depth;
      }

      Game.shake(5, 0);
   }

   /**
    * Works like fireProjectileAt, with type 75.
    */
   private void fireMissileAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(75, 0, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 15) > 0) {
         shot.facing = this.directionTo(victim);
         shot.setFlag(1, this.facing == DIR_RIGHT);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   /**
    * Spawns five waves in a 120-degree fan at 70 pixels: angles 120 to 240 degrees for DIR_LEFT or
    * DIR_RIGHT, 30 to 150 for DIR_UP or DIR_DOWN. The offsets are negated for DIR_LEFT and DIR_UP.
    * Example: DIR_RIGHT at 180 degrees gives an offset of (-70, 0).
    */
   private void castFanWave(Unit victim) {
      if(this.facing != DIR_UP && this.facing != DIR_DOWN) {
         for(int i = 4; i < 9; ++i) {
            int dx = cosine(i * 30) * 70 >> 14;
            int dy = sine(i * 30) * 70 >> 14;
            Unit wave;
            (wave = Game.spawn(76, 0, true, this, null)).facing = this.directionTo(victim);
            if(this.facing == DIR_LEFT) {
               wave.posX += -dx;
               wave.depth += -dy;
               wave.posY = wave.depth;
            } else if(this.facing == DIR_RIGHT) {
               wave.posX += dx;
               wave.depth += dy;
               wave.posY = wave.depth;
            }
         }
      } else {
         for(int i = 1; i < 6; ++i) {
            int dx = cosine(i * 30) * 70 >> 14;
            int dy = sine(i * 30) * 70 >> 14;
            Unit wave;
            (wave = Game.spawn(76, 0, true, this, null)).facing = this.directionTo(victim);
            if(this.facing == DIR_UP) {
               wave.posX += -dx;
               wave.depth += -dy;
               wave.posY = wave.depth;
            } else if(this.facing == DIR_DOWN) {
               wave.posX += dx;
               wave.depth += dy;
               wave.posY = wave.depth;
            }
         }
      }

      Game.shake(5, 0);
   }

   /**
    * Works like fireProjectileAt, with type 73.
    */
   private void fireWaveAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(73, 0, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 15) > 0) {
         shot.facing = this.directionTo(victim);
         shot.setFlag(1, this.facing == DIR_RIGHT);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   /**
    * Bolt variants travel at about 10 pixels per frame and are told apart by the spawn argument.
    * This one and fireBoltBAt leave flag 1 as spawned; only fireBoltCAt mirrors by the caster's
    * facing.
    */
   private void fireBoltAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(74, 1, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 10) > 0) {
         shot.facing = this.directionTo(victim);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   private void fireBoltBAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(74, 0, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 10) > 0) {
         shot.facing = this.directionTo(victim);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   private void fireBoltCAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(74, 2, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 10) > 0) {
         shot.facing = this.directionTo(victim);
         shot.setFlag(1, this.facing == DIR_RIGHT);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   /**
    * Works like fireProjectileAt, with type 35. Type 18 enemies use it at step 0 of their attack.
    */
   private void launchDartAt(Unit victim) {
      Unit shot;
      System.arraycopy(this.stats, 0, (shot = Game.spawn(35, 0, true, this, null)).stats, 0, this.stats.length);
      shot.copyPositionFrom(this, true);
      shot.depth = this.depth - 40;
      shot.recalcStats(this.stats[16], false);
      int steps;
      if((steps = MathUtil.distance(Math.abs(victim.posX - this.posX), Math.abs(victim.posY - this.posY)) / 15) > 0) {
         shot.facing = this.directionTo(victim);
         shot.setFlag(1, this.facing == DIR_RIGHT);
         shot.velX = (short)((victim.posX - this.posX) / steps);
         shot.velY = (short)((victim.posY - this.posY) / steps);
      }

   }

   /**
    * A negative index does nothing. Otherwise the script starts at position 0, unpaused.
    */
   private void queueScript(int scriptIndex) {
      if(scriptIndex < 0) {
         return;
      }

      this.scripting = true;
      this.scriptIndex = scriptIndex;
      this.scriptPos = 0;
      this.scriptPaused = false;
   }

   /**
    * Moves to the next command and runs it at once; reaching the last entry finishes the script
    * instead of running it. runScriptCommand ends most commands by calling this again, so a run of
    * instant commands executes in one frame, one nested call per command.
    */
   public final void advanceScript() {
      this.scriptPaused = false;
      ++this.scriptPos;
      short[][] steps = (short[][])Game.eventTable.elementAt(this.scriptIndex);
      if(this.scriptPos < steps.length - 1) {
         this.runScriptCommand(steps[this.scriptPos]);
         return;
      }

      this.finishScript(false);
   }

   /**
    * Works like advanceScript but does not run the next command; the next updateScript runs it.
    * Used to resume a script paused on a scripted walk.
    */
   public final void skipScriptStep() {
      this.scriptPaused = false;
      ++this.scriptPos;
      short[][] steps = (short[][])Game.eventTable.elementAt(this.scriptIndex);
      if(this.scriptPos < steps.length - 1) {
         return;
      }

      this.finishScript(false);
   }

   /**
    * With a pushed call frame, returns to the calling script at its resume position. unwindAll
    * pops every frame and then ends scripting. With no frames left, scripting ends and stays
    * paused.
    */
   private void finishScript(boolean unwindAll) {
      if(unwindAll) {
         while(!this.scriptStack.empty()) {
            int[] frame = (int[])this.scriptStack.pop();
            this.queueScript(frame[0]);
            this.scriptPos = frame[1];
         }

         this.scriptStack.removeAllElements();
      } else if(!this.scriptStack.empty()) {
         int[] frame = (int[])this.scriptStack.pop();
         this.queueScript(frame[0]);
         this.scriptPos = frame[1];
         return;
      }

      this.scripting = false;
      this.scriptPaused = true;
   }

   /**
    * When not scripting, type 0 units restart their script whenever they are not frozen, so their
    * scripts repeat. Other units start theirs when the hero enters their rectangle, once per
    * visit. After that, the current command runs unless a modal window or a transition is active.
    */
   public final void updateScript() {
      if(!this.scripting) {
         if(this.typeId == 0) {
            if(!this.hasFlag(8) && !this.scripting) {
               this.queueScript(this.scriptIndex);
            }
         } else if(!this.heroInTrigger) {
            if(this.inBounds(hero.posX, hero.posY, this.getHitRect())) {
               if(requiresConfirm()) {
                  if(!hero.busy) {
                     if(shadow == null) {
                        shadow = Game.spawn(29, 2, true, this, null);
                        shadow.depth = this.posY - 40;
                        ++shadow.posY;
                     }

                     if(Game.isKeyPressed(16)) {
                        this.heroInTrigger = true;
                        this.queueScript(this.scriptIndex);
                        this.busy = true;
                        hero.busy = true;
                        this.startAction(0, true);
                        hero.setPendingState((byte)0);
                        hero.applyPendingState();
                     }
                  }
               } else {
                  this.heroInTrigger = true;
                  this.queueScript(this.scriptIndex);
               }
            } else if(shadow != null && shadow.target == this) {
               shadow.finishAction();
               shadow = null;
            }
         } else if(requiresConfirm()) {
            if(!this.scripting) {
               this.heroInTrigger = false;
               this.busy = false;
               hero.busy = false;
            }
         } else if(!this.inBounds(hero.posX, hero.posY, this.getHitRect())) {
            this.heroInTrigger = false;
         }
      }

      if(!this.scripting) {
         return;
      }

      if(!Game.getInstance().modal && !Game.transitioning) {
         this.runScriptCommand(((short[][])Game.eventTable.elementAt(this.scriptIndex))[this.scriptPos]);
      }
   }

   /**
    * Entry 0 of a command is the opcode and the rest are its arguments. A paused script stays
    * paused until advanceScript, skipScriptStep or queueScript clears the flag. Commands that
    * break out of the switch advance at the end; commands that return either advance themselves or
    * wait.
    */
   private void runScriptCommand(short[] command) {
      if(this.scriptPaused) {
         return;
      }

      switch(command[0]) {
      case -1:
         this.advanceScript();
         return;
      case 0:
         // Waits for command[1] + 1 updates. With 30, the counter passes 0 to 29 first, and the
         // 31st call moves on.
         if(this.waitCounter++ >= command[1]) {
            this.waitCounter = 0;
            break;
         }

         return;
      case 1:
         // Uses key bit 1 << command[1]. When command[2] is 1, the script waits for the player to
         // press that key; otherwise the press is fed in at once.
         if(command[2] == 1) {
            if(Game.isKeyPressed(1 << command[1])) {
               Game.pressKey(1 << command[1]);
               Game.getInstance().resetInput();
               break;
            }

            return;
         }

         Game.pressKey(1 << command[1]);
         Game.getInstance().resetInput();
         break;
      case 2: {
         short variable = command[1];
         short operator = command[2];
         // command[3] picks the operand: 0 the literal command[4], 1 the variable numbered
         // command[5].
         switch(command[3]) {
         case 0:
            Game.scriptVars[variable] = applyOperator(Game.scriptVars[variable], operator, command[4]);
            break;
         case 1:
            Game.scriptVars[variable] = applyOperator(Game.scriptVars[variable], operator, Game.scriptVars[command[5]]);
            break;
         default:
            break;
         }

         this.advanceScript();
         return;
      }
      case 3: {
         boolean passed = false;
         short variable = command[1];
         short comparison = command[2];
         switch(command[3]) {
         case 0:
            passed = compareValues(Game.scriptVars[variable], comparison, command[4]);
            break;
         case 1:
            passed = compareValues(Game.scriptVars[variable], comparison, Game.scriptVars[command[5]]);
            break;
         default:
            break;
         }

         // A passing comparison continues with the next command. A failing one sets scriptPos to
         // the command's last entry and advances, so execution resumes one past that index.
         // Example: a last entry of 12 continues at command 13.
         if(passed) {
            this.advanceScript();
            return;
         }

         this.scriptPos = command[command.length - 1];
         this.advanceScript();
         return;
      }
      case 4:
         // These jumps also land one past command[1], because the final advanceScript adds one.
         this.scriptPos = command[1];
         break;
      case 5:
         this.advanceScript();
         return;
      case 6:
         this.advanceScript();
         return;
      case 7:
         this.scriptPos = command[1];
         break;
      case 8:
         this.scriptPos = command[1];
         break;
      case 9:
         if(command.length > 1) {
            this.finishScript(command[1] == 1);
            return;
         }

         this.finishScript(false);
         return;
      case 10:
         // Call: pushes a frame that returns to the next command, then starts the script whose
         // event id is command[1] from its first command.
         for(int i = 0; i < Game.eventIds.size; ++i) {
            if(((Short)Game.eventIds.elementAt(i)).shortValue() == command[1]) {
               this.scriptStack.push(new int[]{this.scriptIndex, this.scriptPos + 1});
               this.scriptIndex = i;
               break;
            }
         }

         if(this.scriptIndex >= 0) {
            this.queueScript(this.scriptIndex);
            return;
         }

         return;
      case 11:
         // Dialog: a command[1] of -1 gives no title, and the script pauses until it is resumed.
         Game.showDialog(Game.getInstance(), command[1] == -1 ? null : Game.scriptTexts[command[1]], Game.scriptTexts[command[2]], command[3], command[4] == 1, this, null);
         this.scriptPaused = true;
         return;
      case 12:
         this.scriptPaused = true;
         Game.showMessageBox(Game.getInstance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", command[1], 0, false, this, null);
         return;
      case 14: {
         this.scriptPaused = true;
         ObjectList options = new ObjectList();

         // Menu labels come from command[1] to command[length-2], with -1 entries skipped.
         // command[7] is passed on to the menu.
         for(int i = 1; i < command.length - 1; ++i) {
            if(command[i] != -1) {
               options.add(Game.scriptTexts[command[i]]);
            }
         }

         String[] labels = new String[options.size];
         options.copyInto(labels);
         Game.showActionMenu(Game.getInstance(), null, labels, this, command[7]);
         return;
      }
      case 15: {
         this.scriptPaused = true;
         // Shop stock is the 40 entries starting at command[3]. The test command[1] == 0 and the
         // value command[2] are passed to showShop.
         short[] stock = new short[40];

         for(int i = 0; i < stock.length; ++i) {
            stock[i] = command[i + 3];
         }

         Game.showShop(Game.getInstance(), command[1] == 0, command[2], stock, this, null);
         return;
      }
      case 16:
         this.advanceScript();
         return;
      case 17:
         Game.loadTileSheet(command[1]);
         break;
      // Holds the script on this command: every update returns here without advancing.
      case 18:
         return;
      case 19: {
         this.scriptPaused = true;
         Unit portrait;
         if(command[1] != -1) {
            portrait = new Unit().setup(-1, command[1], 0, 0);
         } else {
            portrait = null;
         }

         ObjectList lines;
         (lines = new ObjectList()).add("");

         for(int i = 2; i <= 9; ++i) {
            if(command[i] != -1) {
               lines.add(Game.scriptTexts[command[i]]);
            }
         }

         lines.add("");
         String[] text = new String[lines.size];
         lines.copyInto(text);
         Game.showCredits(Game.getInstance(), text, portrait, command[14], command[13] == 1, this, null);
         return;
      }
      case 20:
         this.scriptPaused = true;
         Game.showSlidingTip(Game.getInstance(), Game.scriptTexts[command[1]], command[2], command[3], this, null);
         return;
      case 21:
         if(Game.getInstance().getActiveDialog() != null) {
            Game.getInstance().getActiveDialog().close();
         }

         this.advanceScript();
         return;
      case 22: {
         // Freezes the unit with flag 8. The hero and enemy-side units do not stay frozen: the
         // flag is cleared again, and unless command[2] is 1, busy holds them instead. The unit
         // then lands and goes idle.
         Unit unit;
         (unit = Game.sprites[command[1]]).setFlag(8, true);
         if(unit == hero || (unit.actorType.flags & 4) != 0) {
            if(command[2] == 1) {
               unit.setFlag(8, false);
            } else {
               unit.setFlag(8, false);
               unit.busy = true;
            }
         }

         unit.depth = unit.posY;
         unit.setPendingState((byte)0);
         break;
      }
      case 23: {
         Unit unit;
         // Release: other units lose flag 8 by a direct write, which skips refreshSprite. The hero
         // and enemy-side units also lose busy.
         if((unit = Game.sprites[command[1]]) != hero && (unit.actorType.flags & 4) == 0) {
            unit.flags &= ~8;
         } else {
            unit.busy = false;
            unit.setFlag(8, false);
         }

         this.advanceScript();
         return;
      }
      case 24: {
         Game.sprites[command[1]].setAnimation(command[2], true, true);
         break;
      }
      case 25: {
         Unit unit;
         (unit = Game.sprites[command[1]]).posX = command[2];
         unit.depth = command[3];
         unit.posY = unit.depth;
         break;
      }
      case 26: {
         Unit unit;
         (unit = Game.sprites[command[1]]).setFlag(1 << command[2], command[3] == 1);
         // Turning bit 8 on also clears busy, so the freeze flag alone holds the unit.
         if(1 << command[2] == 8 && command[3] == 1) {
            unit.busy = false;
         }

         this.advanceScript();
         return;
      }
      case 27: {
         // Spawns type command[2] with an optional target, sets its home to (command[3],
         // command[4]) and respawns it there.
         Unit unit = Game.spawn(command[2], 0, true, null, null);
         if(command[1] != -1) {
            unit.target = Game.sprites[command[1]];
         }

         unit.homeX = command[3];
         unit.homeDepth = command[4];
         unit.homeY = unit.homeDepth;
         unit.respawn();
         break;
      }
      case 28:
         // Stores the index of the last sprite in variable 1.
         Game.scriptVars[1] = (short)(Game.spriteTotal - 1);
         break;
      case 29: {
         Game.scriptVars[command[3]] = 0;
         Unit unit;
         if((unit = Game.sprites[command[1]]).hasFlag(1 << command[2])) {
            Game.scriptVars[command[3]] = 1;
         }

         this.advanceScript();
         return;
      }
      case 30: {
         // Scripted walk with walkType, speed and target taken from the command. When command[6]
         // is 1, this script pauses and the walker resumes it on arrival through waitingEvent.
         Unit unit;
         (unit = Game.sprites[command[1]]).targetX = command[4];
         unit.targetY = command[5];
         unit.moving = true;
         unit.moveSpeed = (byte)command[3];
         unit.walkType = (byte)command[2];
         unit.actionTimer = 0;
         if(command[6] == 1) {
            this.scriptPaused = true;
            unit.waitingEvent = this.serial;
            return;
         }

         this.advanceScript();
         return;
      }
      case 31: {
         Unit unit;
         (unit = Game.sprites[command[1]]).respawn();
         unit.setFlag(8, command[2] != 1);
         break;
      }
      case 32: {
         Unit unit;
         (unit = Game.sprites[command[1]]).stats[2] = 0;
         unit.checkDeath();
         unit.setPendingState((byte)5);
         break;
      }
      case 33: {
         // Pauses until the cutscene resumes the script.
         this.scriptPaused = true;
         Game.sprites[command[1]].beginCutscene(this, Game.sprites[command[2]]);
         return;
      }
      case 34:
         Game.playMusic(command[1], command[2]);
         break;
      case 35:
         Game.stopAllMusic();
         break;
      case 36:
         Game.resumeMusic();
         break;
      case 37:
         this.scriptPaused = true;
         Game.beginFadeOut(this);
         return;
      case 38:
         this.scriptPaused = true;
         Game.beginFadeIn(this);
         return;
      case 39:
         Game.cutscene = true;
         break;
      case 40:
         Game.cutscene = false;
         break;
      case 41:
         changeMap(command[1] == 1, command[2] == 1, command[3], command[4], command[5], command[6], command[7]);
         break;
      case 42:
         Game.getInstance().setActive(false);
         break;
      case 43:
         // A command[2] of 0 passes true as the last camera argument, any other value false. A
         // missing sprite points the camera at the hero.
         if(command[2] == 0) {
            Game.cameraTarget = Game.sprites[command[1]];
            if(Game.cameraTarget == null) {
               Game.cameraTarget = hero;
            }

            Game.moveCameraX(Game.cameraTarget.posX, 0, 0, true);
            Game.moveCameraY(Game.cameraTarget.posY, 0, 0, true);
            Game.updateCamera();
            break;
         }

         Game.cameraTarget = Game.sprites[command[1]];
         if(Game.cameraTarget == null) {
            Game.cameraTarget = hero;
         }

         Game.moveCameraX(Game.cameraTarget.posX, 0, 0, false);
         Game.moveCameraY(Game.cameraTarget.posY, 0, 0, false);
         Game.updateCamera();
         break;
      case 44: {
         // Sets the result variable (the last entry) to 1 when every listed sprite has flag 4. The
         // list is entries 1 to length-2, skipping -1 and empty slots. If none of the listed
         // sprites exists, both counts are 0 and the result is 1.
         int deadCount = 0;
         int total = 0;
         Game.scriptVars[command[command.length - 1]] = 0;

         for(int i = 1; i <= command.length - 2; ++i) {
            Unit unit;
            if(command[i] != -1 && (unit = Game.sprites[command[i]]) != null) {
               ++total;
               if(unit.hasFlag(4)) {
                  ++deadCount;
               }
            }
         }

         if(total == deadCount) {
            Game.scriptVars[command[command.length - 1]] = 1;
         }

         this.advanceScript();
         return;
      }
      case 45: {
         // Sets the result to 1 when no enemy-side sprite with a state table among indices 0 to
         // spriteTotal, inclusive, lacks flag 4.
         Game.scriptVars[command[command.length - 1]] = 0;
         int alive = 0;

         for(int i = 0; i <= Game.spriteTotal; ++i) {
            Unit unit;
            if((unit = Game.sprites[i]) != null && unit.stateTable != null && (unit.actorType.flags & 4) != 0 && !unit.hasFlag(4)) {
               ++alive;
            }
         }

         if(alive == 0) {
            Game.scriptVars[command[command.length - 1]] = 1;
         }

         this.advanceScript();
         return;
      }
      case 46:
         Game.updateFlagged(command[1] == 1);
         break;
      case 47:
         Game.markFlagged();
         break;
      case 48:
         Game.unmarkFlagged();
         break;
      case 52:
         this.advanceScript();
         return;
      case 53: {
         Unit unit = Game.sprites[command[1]];
         short itemId = command[2];
         // A command[4] of 1 uses the overload that also equips. A command[5] of 1 shows a message
         // and pauses.
         if(command[4] == 1) {
            unit.addItem(itemId, command[3], true);
         } else {
            unit.addItem(itemId, command[3]);
         }

         if(command[5] == 1) {
            this.scriptPaused = true;
            Game.showMessageBox(Game.getInstance(), "\u5f97\u5230", Game.items[itemId].name + " " + command[3], -1, 1, false, this, null);
            return;
         }

         this.advanceScript();
         return;
      }
      case 54: {
         short itemId = command[1];
         hero.removeItem(itemId, command[2]);
         if(command[3] == 1) {
            this.scriptPaused = true;
            Game.showMessageBox(Game.getInstance(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
            return;
         }

         this.advanceScript();
         return;
      }
      case 55: {
         short stat = command[2];
         boolean add = command[1] == 1;
         Game.applyStat(stat, command[3], add);
         break;
      }
      case 56:
         Game.shake(command[1], command[2]);
         break;
      case 57:
         // Queues a state and combo row on the hero without forcing a restart; they apply on the
         // hero's next update.
         hero.setPendingState((byte)command[1], true);
         hero.subState = (byte)command[2];
         break;
      case 58: {
         Unit unit;
         (unit = Game.sprites[command[1]]).setPendingState((byte)command[2], true);
         unit.subState = (byte)command[3];
         break;
      }
      case 59:
         Game.scriptVars[command[1]] = (short)Game.randomRange(command[2], command[3]);
         break;
      case 60:
         Game.unlockQuest(Game.quests[command[1]]);
         break;
      case 61:
         Game.resetQuest(Game.quests[command[1]], command[2] == 1);
         break;
      case 62: {
         Unit unit = Game.sprites[command[1]];

         // stops at the first entry the panel accepts
         for(int i = 2; i < command.length && !Game.showQuestProgress((byte)command[i], unit); ++i) {
         }

         this.advanceScript();
         return;
      }
      case 63:
         Game.scriptVars[command[1]] = (short)(Game.quests[command[2]].accepted ? 1 : 0);
         break;
      case 64:
         Game.scriptVars[command[1]] = (short)(Game.quests[command[2]].completed ? 1 : 0);
         break;
      case 65:
         Game.scriptVars[command[1]] = (short)(Game.quests[command[2]].completed && !Game.quests[command[2]].rewarded ? 1 : 0);
         break;
      case 66:
         Game.scriptVars[command[1]] = (short)(Game.quests[command[2]].rewarded ? 1 : 0);
         break;
      case 67: {
         int found = 0;
         Quest[] active = Game.getActiveQuests();

         for(int i = 0; i < active.length; ++i) {
            if(active[i] == Game.quests[command[2]]) {
               found = 1;
               break;
            }
         }

         Game.scriptVars[command[1]] = (short)found;
         break;
      }
      case 68:
         Game.scriptVars[command[1]] = (short)(Game.quests[command[2]].unlocked ? 1 : 0);
         break;
      case 69: {
         Quest quest;
         Game.acceptQuest(quest = Game.quests[command[1]]);
         if(command[2] == 1) {
            Game.openTaskDialog(Game.getInstance(), quest, false, this, null);
            this.scriptPaused = true;
            return;
         }

         this.advanceScript();
         return;
      }
      case 70: {
         Quest quest;
         Game.handInQuest(quest = Game.quests[command[1]]);
         if(command[2] == 1) {
            Game.openTaskDialog(Game.getInstance(), quest, true, this, null);
            this.scriptPaused = true;
            return;
         }

         this.advanceScript();
         return;
      }
      case 71: {
         Quest quest;
         (quest = Game.quests[command[1]]).completed = true;
         break;
      }
      case 72: {
         Quest quest;
         // Builds and runs a temporary quest script hosted by a new type 1 unit. While the quest
         // (command[29]) is unlocked, not accepted and not rewarded, it builds the offer script.
         // While the quest is accepted but not completed, it builds the reminder script. In every
         // other case the command just advances.
         if((quest = Game.quests[command[29]]).unlocked && !quest.accepted && !quest.rewarded) {
            Unit host = Game.spawn(1, 0, true, null, null);
            ObjectList steps = new ObjectList();

            for(int i = 0; i < 3; ++i) {
               // Each dialog group has four fields, base to base+3. A group whose entry base+2 is
               // -1 is left out, and the others become dialog commands reordered into the layout
               // command 11 reads.
               int base = 1 + i * 4;
               if(command[base + 2] != -1) {
                  steps.add(new short[]{11, command[base + 1], command[base + 2], command[base + 0], command[base + 3]});
               }
            }

            steps.add(new short[]{73});
            // The branch after the menu: when the comparison on variable 69 fails, execution
            // continues at steps.size + 5, skipping the four commands that follow it.
            steps.add(new short[]{3, 69, 4, 0, 1, -1, (short)(steps.size + 4)});
            steps.add(new short[]{11, command[18], command[19], command[17], 0});
            steps.add(new short[]{26, host.serial, 6, 1});
            steps.add(new short[]{23, hero.serial});
            steps.add(new short[]{9, 1});
            steps.add(new short[]{5});
            steps.add(new short[]{69, command[29], 1});
            if(command[15] != -1) {
               steps.add(new short[]{11, command[14], command[15], command[13], 0});
            }

            steps.add(new short[]{17, command[31]});
            steps.add(new short[]{17, command[32]});
            steps.add(new short[]{26, host.serial, 6, 1});
            steps.add(new short[]{23, hero.serial});
            if(command[30] == 1) {
               steps.add(new short[]{9, 1});
            }

            steps.add(new short[]{-1});
            if(steps.size <= 0) {
               this.advanceScript();
               return;
            }

            short[][] script = new short[steps.size][];

            for(int i = 0; i < script.length; ++i) {
               script[i] = (short[])steps.elementAt(i);
            }

            // Pushes a return frame for this script, registers the new script under event index
            // Game.eventCount, and runs it on this unit.
            this.scriptStack.push(new int[]{this.scriptIndex, this.scriptPos + 1});
            host.scriptIndex = Game.eventCount;
            this.scriptIndex = host.scriptIndex;
            Game.addScript(host.serial, script);
            this.scriptPaused = true;
            this.queueScript(host.scriptIndex);
         } else if(quest.unlocked && quest.accepted && !quest.completed) {
            Unit host = Game.spawn(1, 0, true, this, null);
            ObjectList steps = new ObjectList();

            for(int i = 0; i < 2; ++i) {
               int base = 21 + i * 4;
               if(command[base + 2] != -1) {
                  steps.add(new short[]{11, command[base + 1], command[base + 2], command[base + 0], command[base + 3]});
               }
            }

            steps.add(new short[]{26, host.serial, 6, 1});
            steps.add(new short[]{23, hero.serial});
            if(command[30] == 1) {
               steps.add(new short[]{9, 1});
            }

            steps.add(new short[]{-1});
            if(steps.size <= 0) {
               this.advanceScript();
               return;
            }

            short[][] script = new short[steps.size][];

            for(int i = 0; i < script.length; ++i) {
               script[i] = (short[])steps.elementAt(i);
            }

            this.scriptStack.push(new int[]{this.scriptIndex, this.scriptPos + 1});
            host.scriptIndex = Game.eventCount;
            this.scriptIndex = host.scriptIndex;
            Game.addScript(host.serial, script);
            this.scriptPaused = true;
            this.queueScript(host.scriptIndex);
         } else {
            this.advanceScript();
         }

         return;
      }
      case 73:
         // A two-option menu that passes 69 on to showActionMenu. The generated quest script tests
         // variable 69 right after it.
         Game.showActionMenu(Game.getInstance(), null, new String[]{"\u63a5\u53d7\u4efb\u52a1", "\u4e0d\u63a5\u53d7\u4efb\u52a1"}, this, 69);
         this.scriptPaused = true;
         return;
      case 78:
         // The hero is put back to idle before the status panel opens.
         if(hero != null && hero.state != 0) {
            hero.setPendingState((byte)0);
            hero.applyPendingState();
         }

         Game.openStatusPanel(Game.getInstance());
         break;
      case 79: {
         this.scriptPaused = true;
         short[] recipe = new short[6];

         for(int i = 0; i < recipe.length; ++i) {
            recipe[i] = command[i + 1];
         }

         Game.openCraftMenu(Game.getInstance(), recipe, this, "com");
         return;
      }
      case 80:
         Game.saveGame(command[1]);
         if(command[2] == 1) {
            this.scriptPaused = true;
            Game.showMessageBox(Game.getInstance(), "\u63d0\u793a", "\u4fdd\u5b58\u6210\u529f", -1, 1, false, this, "tipSaveFinish");
            return;
         }

         this.advanceScript();
         return;
      case 81: {
         Unit unit;
         (unit = Game.sprites[command[1]]).facing = (byte)command[3];
         if(unit.facing == DIR_RIGHT) {
            unit.setFlag(1, true);
         } else if(unit.facing == DIR_LEFT) {
            unit.setFlag(1, false);
         }

         unit.setAnimation(command[2], true, true);
         break;
      }
      case 82:
         hero.restoreHp();
         break;
      case 83:
         Game.running = false;
         break;
      case 84:
         Game.inputLocked = true;
         // Like command 0, but input stays locked until the wait of command[2] + 1 updates ends.
         if(this.waitCounter++ >= command[2]) {
            Game.inputLocked = false;
            this.waitCounter = 0;
            break;
         }

         return;
      case 85:
         Game.hudHidden = true;
         break;
      case 86:
         Game.debug = true;
         break;
      case 87:
         Game.debug = false;
         break;
      case 88:
         if(Game.sprites != null) {
            for(int i = 0; i < Game.sprites.length; ++i) {
               Unit unit;
               // Sets or clears flag bit 1 << command[1] on every enemy-side sprite.
               if((unit = Game.sprites[i]) != null && unit.actorType != null && (unit.actorType.flags & 4) != 0) {
                  unit.setFlag(1 << command[1], command[2] == 1);
               }
            }
         }

         this.advanceScript();
         return;
      default:
         break;
      }

      // Instant commands fall through to here and chain straight into the next one.
      this.advanceScript();
   }

   /**
    * Comparison codes 0 to 5 are <, <=, >, >=, == and !=. Any other code fails.
    */
   private static boolean compareValues(int value, int comparison, int operand) {
      switch(comparison) {
      case 0:
         return value < operand;
      case 1:
         return value <= operand;
      case 2:
         return value > operand;
      case 3:
         return value >= operand;
      case 4:
         return value == operand;
      case 5:
         return value != operand;
      default:
         return false;
      }
   }

   /**
    * Codes: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute
    * operand, 8 to 10 and, or and xor, 11 complement of the operand, 12 and 13 shifts; other codes
    * keep the value. A result above 32767 throws, so 200 * 200 = 40000 stops the script with a
    * NumberFormatException.
    */
   private static short applyOperator(int value, int operator, int operand) {
      int result = value;
      switch(operator) {
      case 0:
         result = operand;
         break;
      case 1:
         result = value + operand;
         break;
      case 2:
         result = value - operand;
         break;
      case 3:
         result = value * operand;
         break;
      case 4:
         result = value / operand;
         break;
      case 5:
         result = value % operand;
         break;
      case 6:
         result = value + operand;
         break;
      case 7:
         result = Math.abs(operand);
         break;
      case 8:
         result = value & operand;
         break;
      case 9:
         result = value | operand;
         break;
      case 10:
         result = value ^ operand;
         break;
      case 11:
         result = ~operand;
         break;
      case 12:
         result = value << operand;
         break;
      case 13:
         result = value >> operand;
         break;
      default:
         break;
      }

      if(result > 32767) {
         throw new NumberFormatException("script");
      }

      return (short)result;
   }

   /**
    * Converts world to screen by subtracting the camera and adding the shake offset. depth gives
    * the vertical position, so airborne units are drawn above their ground spot. Units marked dead
    * are not drawn.
    */
   public final void draw(Graphics graphics) {
      if(!this.dead) {
         int screenX = this.posX - Game.getCameraX() + Game.shakeX;
         int screenY = this.depth - Game.getCameraY() + Game.shakeY;
         switch(this.typeId) {
         case 3: {
            Game.loadActionTable(3);
            // Damage numbers: 0 draws frame 4 instead of digits, and a critical hit adds frame 3
            // 80 pixels to the left. The digits come from the image in imageIds[0], read as ten
            // equal glyphs for 0 to 9.
            if(this.stats[2] == 0) {
               this.drawFrame(graphics, screenX - 80, screenY, 4, false, false);
               return;
            }

            if(this.hasTarget) {
               this.drawFrame(graphics, screenX - 80, screenY, 3, false, false);
            }

            Game.drawImageNumber(graphics, Game.imageCache[this.imageIds[0]], String.valueOf(this.stats[2]), "0123456789", screenX, screenY,
                  Game.imageCache[this.imageIds[0]].getWidth() / 10, Game.imageCache[this.imageIds[0]].getHeight(), 17, 1, 0);
            return;
         }
         default:
            // Airborne units get a ground shadow at posY, except types 29 and 2.
            if(this.depth != this.posY && this.typeId != 29 && this.typeId != 2) {
               graphics.setColor(4736858);
               graphics.fillRoundRect(screenX - 12, this.posY - Game.getCameraY() + Game.shakeY - 5, 24, 5, 8, 8);
            }

            this.draw(graphics, screenX, screenY, this.hasFlag(1), false);
            // The health bar is 40 pixels wide at full health and is skipped for types 62, 48, 64
            // and 47. Example: 300 of 1200 health fills 10 pixels.
            if(this.typeId != 62 && this.typeId != 48 && this.typeId != 64 && this.typeId != 47) {
               if((this.actorType.flags & 4) != 0 && this.stats[4] > 0 && this.barTimer > 0) {
                  short hp = this.stats[2] > this.stats[4] ? this.stats[4] : this.stats[2];
                  int width = hp * 40 / this.stats[4];
                  graphics.setColor(16711680);
                  graphics.fillRect(screenX - 12, screenY - 60, width, 5);
                  graphics.setColor(16777215);
                  graphics.drawRect(screenX - 12, screenY - 60, 40, 5);
               }
               break;
            }

            return;
         }
      }

   }

   /**
    * Expands the weights into 100 slots of pair indices, fills the rest with -1 and picks one
    * slot, so the weights must total at most 100. Returns the item id, 127 for money, or -1 for no
    * drop or no table.
    */
   private int rollLoot() {
      if(this.lootTable == null) {
         return -1;
      }

      int count = this.lootTable.length / 2 - 1;
      short[] ids = new short[count];
      short[] weights = new short[count];

      for(int i = 0; i < count; ++i) {
         ids[i] = this.lootTable[i * 2];
         weights[i] = this.lootTable[i * 2 + 1];
      }

      int filled = 0;
      byte[] slots = new byte[100];

      for(byte id = 0; id < weights.length; ++id) {
         for(byte weight = 0; weight < weights[id]; ++weight) {
            slots[filled] = id;
            ++filled;
         }
      }

      for(; filled < 100; ++filled) {
         slots[filled] = -1;
      }

      byte picked = slots[Game.randomRange(0, 99)];
      return picked != -1 ? ids[picked] : picked;
   }

   /**
    * Money (id 127) spawns with action 13 and an amount in stats[3] between the table's last two
    * entries. Items spawn with their item type as the action and their id in stats[2]. The drop
    * gets a 40 by 40 pickup rectangle and is pulled inside the horizontal bounds.
    */
   private static void spawnLoot(Unit source) {
      int loot;
      if((loot = source.rollLoot()) < 0) {
         return;
      }

      boolean money = loot == 127;
      Unit drop;
      (drop = Game.spawn(7, money ? 13 : Game.items[loot].type, true, null, null)).copyPosition(source);
      drop.stats[2] = (short)loot;
      if(money) {
         int length = source.lootTable.length;
         drop.stats[3] = (short)Game.randomRange(source.lootTable[length - 2], source.lootTable[length - 1]);
      }

      drop.target = source;
      drop.copyPosition(source);
      drop.state = 0;
      drop.postSpawnSetup();
      drop.hitOffset = new short[]{-20, -20, 20, 20};
      if(isNearLeftEdge(drop.posX)) {
         drop.posX = Game.boundLeft + 10;
         return;
      }

      if(isNearRightEdge(drop.posX)) {
         drop.posX = Game.boundRight - 10;
      }
   }

   /**
    * State 0 launches the drop upward (velDepth -20, gravity 3), and state 1 waits for it to land.
    * State 2 waits until the hero steps into the pickup rectangle, or for 500 steps. States 3 and
    * 4 retire the drop. Example: the pop rises 17, 14, 11, 8, 5 and 2 pixels, about 57 in all,
    * before falling back.
    */
   private void updateItemDrop() {
      switch(this.state) {
      case 0:
         this.velDepth = -20;
         this.gravity = 3;
         this.state = 1;
         break;
      case 1:
         if(this.depth >= this.posY && this.velDepth > 0) {
            this.stopDrop();
            this.state = 2;
         }
         break;
      case 2:
         if(this.inBounds(hero.posX, hero.posY, this.getHitRect())) {
            if(this.getAction() == 13) {
               Game.addMoney(this.stats[3]);
               if(this.stats[3] != 0) {
                  Game.addMessage("\u5f97\u5230" + this.stats[3] + "\u91d1", 65280);
               }
            } else if(hero.addItem(this.stats[2], 1)) {
               Game.addMessage("\u5f97\u5230" + Game.items[this.stats[2]].name, 65280);
            } else {
               Game.addMessage(Game.items[this.stats[2]].name + "\u8fc7\u591a", 16711680);
            }

            this.state = 4;
            break;
         }

         if(this.actionStep > 500) {
            this.actionStep = 0;
            this.state = 3;
         }
         break;
      case 3:
         this.finishAction();
         break;
      case 4:
         this.finishAction();
         break;
      default:
         break;
      }

      this.velX += this.accelX;
      this.posX += this.velX;
      this.velDepth += this.gravity;
      this.depth += this.velDepth + this.velY;
      this.posY += this.velY;
      if(this.depth >= this.posY && this.velDepth > 0) {
         this.depth = this.posY;
      }

   }

   private void stopDrop() {
      this.gravity = 0;
      this.velDepth = 0;
   }

   /**
    * Sets bits 4 and 64, so updateFrame stops running the unit, and releases busy.
    */
   private void finishAction() {
      this.setFlag(68, true);
      this.busy = false;
   }

   /**
    * Absolute trigger rectangle: hitOffset {-20,-20,20,20} at (100, 200) gives {80, 180, 120,
    * 220}. The shared hitRect array is returned.
    */
   private short[] getHitRect() {
      this.hitRect[0] = (short)(this.hitOffset[0] + this.posX);
      this.hitRect[1] = (short)(this.hitOffset[1] + this.posY);
      this.hitRect[2] = (short)(this.hitOffset[2] + this.posX);
      this.hitRect[3] = (short)(this.hitOffset[3] + this.posY);
      return this.hitRect;
   }

   private boolean boxesOverlap(short[] first, short[] second) {
      return this.boxesTouch(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
   }

   /**
    * Measures from this unit's posX and depth to the other unit's posX and posY.
    */
   private boolean isWithinRange(Unit other, int rangeX, int rangeY) {
      return isWithin(this.posX, this.depth, other.posX, other.posY, rangeX, rangeY);
   }

   /**
    * An inclusive half-size test: a gap equal to halfW or halfH still counts.
    */
   private static boolean isWithin(int x1, int y1, int x2, int y2, int halfW, int halfH) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if(dx < 0) {
         dx = -dx;
      }

      if(dy < 0) {
         dy = -dy;
      }

      return dy <= halfH && dx <= halfW;
   }

   /**
    * Inclusive on all four edges, and false while hidden.
    */
   private boolean inBounds(int x, int y, short[] bounds) {
      if(!this.hidden && x <= bounds[2] && y <= bounds[3] && x >= bounds[0] && y >= bounds[1]) {
         return true;
      }

      return false;
   }

   /**
    * -1 is the blocked result that applyMovement checks. Game.monochrome picks the lookup variant.
    */
   private static int getCollisionTile(int x, int y) {
      return Game.monochrome ? Game.collisionAt(x, y, 2, true, false) : Game.collisionAt(x, y, 2, false, false);
   }

   /**
    * Adds an independent jitter of 0 to 10 pixels on each axis. With setHome the jittered spot
    * becomes home; otherwise home is the other unit's home plus the same jitter.
    */
   private void copyPositionFrom(Unit other, boolean setHome) {
      int jitterX = Game.randomRange(0, 10);
      int jitterDepth = Game.randomRange(0, 10);
      int jitterY = Game.randomRange(0, 10);
      this.posX = other.posX + jitterX;
      this.posY = other.posY + jitterY;
      this.depth = other.depth + jitterDepth;
      if(setHome) {
         this.homeX = (short)this.posX;
         this.homeDepth = (short)this.depth;
         this.homeY = (short)this.posY;
         return;
      }

      this.homeX = (short)(other.homeX + jitterX);
      this.homeDepth = (short)(other.homeDepth + jitterDepth);
      this.homeY = (short)(other.homeY + jitterY);
   }

   public final void copyPosition(Unit other) {
      this.copyPositionFrom(other, false);
   }

   /**
    * Restarts the animation only when forced or when the action differs; the non-short-circuit |
    * evaluates both sides. animChanged is set so the first frame is held for one update.
    */
   public final void setAnimation(int action, boolean force, boolean loop) {
      if(force | action != this.animState[1]) {
         this.animState[1] = action;
         this.animState[3] = 0;
         this.animState[2] = 0;
         this.animState[0] = this.actorType.frameFor(this.animState[1], this.animState[2]);
         this.animFinished = false;
         this.animIndex = -1;
         this.loop = loop;
         this.animChanged = true;
      }

   }

   /**
    * After a change, one advance is skipped so the first frame appears.
    */
   public final void updateAnimation() {
      if(this.animChanged) {
         this.animChanged = false;
         return;
      }

      this.animFinished = this.actorType.advance(this.animState, this.loop);
   }

   public final void draw(Graphics graphics, int x, int y, boolean flip, boolean highlight) {
      this.drawFrame(graphics, x, y, this.animIndex != -1 ? this.animIndex : this.animState[0], flip, highlight);
   }

   /**
    * packAlign returns x in the high 16 bits and y in the low 16 bits, and both are subtracted.
    * Example: 0x00100020 moves the drawing 16 left and 32 up. setAnimation without force keeps a
    * running animation when the action is unchanged.
    */
   public final void drawAction(Graphics graphics, int x, int y, int action, int align, boolean flip, boolean highlight) {
      this.setAnimation(action, false, true);
      if(align != 0) {
         int packed = Game.packAlign(align, 0, this.actorType.actionData[1 + action * 5] & 0xff, 1);
         x -= (packed & ~0xffff) >> 16;
         y -= packed & 0xffff;
      }

      this.draw(graphics, x, y, flip, highlight);
   }

   public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flip, boolean highlight) {
      this.actorType.draw(graphics, this, x, y, frame, flip, highlight);
   }

   public final int getAction() {
      return this.animState[1];
   }

   private int getActionPhase() {
      return this.animState[2];
   }

   private int getActionLength() {
      return this.actorType.actionLengths[this.animState[1]];
   }

   private int getBodyBoxValue(int index, boolean flip) {
      return this.actorType.bodyBoxValue(this.animState[0], index, flip);
   }

   /**
    * Attack and body boxes are frame-relative values offset by posX and depth, so an airborne
    * unit's boxes move with its drawn height.
    */
   private short[] getAttackBox(boolean flip) {
      int frame = this.animState[0];
      this.hitBox[0] = (short)(this.actorType.attackBoxValue(frame, 0, flip) + this.posX);
      this.hitBox[1] = (short)(this.actorType.attackBoxValue(frame, 1, flip) + this.depth);
      this.hitBox[2] = (short)(this.actorType.attackBoxValue(frame, 2, flip) + this.posX);
      this.hitBox[3] = (short)(this.actorType.attackBoxValue(frame, 3, flip) + this.depth);
      return this.hitBox;
   }

   private short[] getBodyBox(boolean flip) {
      int frame = this.animState[0];
      this.hurtBox[0] = (short)(this.actorType.bodyBoxValue(frame, 0, flip) + this.posX);
      this.hurtBox[1] = (short)(this.actorType.bodyBoxValue(frame, 1, flip) + this.depth);
      this.hurtBox[2] = (short)(this.actorType.bodyBoxValue(frame, 2, flip) + this.posX);
      this.hurtBox[3] = (short)(this.actorType.bodyBoxValue(frame, 3, flip) + this.depth);
      return this.hurtBox;
   }

   /**
    * Boxes that shrink to a single point return false, and edges that only touch do not count:
    * {0,0,10,10} and {10,0,20,10} do not overlap. Hidden units return false.
    */
   private boolean boxesTouch(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      if(this.hidden) {
         return false;
      }

      if(left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
         return false;
      }

      if(left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
         return true;
      }

      return false;
   }

   /**
    * Takes position and size, with inclusive edges, so rectangles that only share an edge do
    * intersect.
    */
   public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if(y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
         return true;
      }

      return false;
   }

   private void clearAnimState() {
      this.animState[0] = 0;
      this.animState[1] = 0;
      this.animState[2] = 0;
      this.animState[3] = 0;
      this.animChanged = false;
   }

   private void resetBuffSlots() {
      this.ownBuffs = new Buff[8];
   }

   /**
    * Adds a self buff for each of the eight effect slots that any equipped item sets, keeping
    * existing ones. unequipItem clears the slots first, so removed effects go away.
    */
   private void refreshBuffs() {
      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] != null) {
            for(short slot = 0; slot < 8; ++slot) {
               if(this.equipment[i].effects[slot] != 0 && this.ownBuffs[slot] == null) {
                  this.ownBuffs[slot] = new Buff(slot);
                  this.ownBuffs[slot].attach(this, false);
               }
            }
         }
      }

   }

   /**
    * Unless this unit has flag 4, copies the attacker's own buffs slot by slot onto this unit as
    * ally buffs, reusing existing objects. Equipment effects therefore travel with hits; slot 3,
    * for example, slows movement in applyMovement.
    */
   private void applyAllyBuffs(Unit source) {
      if(!this.hasFlag(4)) {
         if(this.allyBuffs == null) {
            this.allyBuffs = new Buff[8];
         }

         if(source != null && source.ownBuffs != null) {
            for(int i = 0; i < 8; ++i) {
               if(source.ownBuffs[i] != null) {
                  if(this.allyBuffs[i] == null) {
                     this.allyBuffs[i] = new Buff(i);
                  }

                  this.allyBuffs[i].attach(this, true);
               }
            }
         }
      }
   }

   /**
    * Buff.isSelfBuff decides which slots count as self buffs, and a slot is reported only in the
    * list that matches it.
    */
   private boolean hasBuff(int slot, boolean fromAlly) {
      if(fromAlly) {
         return this.allyBuffs != null && this.allyBuffs[slot] != null && !Buff.isSelfBuff(slot);
      }

      return this.ownBuffs != null && this.ownBuffs[slot] != null && Buff.isSelfBuff(slot);
   }

   /**
    * Own buffs are kept even when inactive. Ally buffs are dropped as soon as they stop.
    */
   private void updateBuffs() {
      if(this.ownBuffs != null) {
         for(int i = 0; i < this.ownBuffs.length; ++i) {
            if(this.ownBuffs[i] != null) {
               this.ownBuffs[i].update();
            }
         }
      }

      if(this.allyBuffs != null) {
         for(int i = 0; i < this.allyBuffs.length; ++i) {
            if(this.allyBuffs[i] != null) {
               this.allyBuffs[i].update();
               if(!this.allyBuffs[i].active) {
                  this.allyBuffs[i] = null;
               }
            }
         }
      }

   }

   /**
    * Adds the skill once per id and marks it learned. Returns null for a duplicate.
    */
   private Skill tryAddSkill(Skill skill) {
      if(this.skillList == null) {
         this.skillList = new ObjectList();
      }

      if(this.indexOfSkill(skill.id) == -1) {
         skill.learned = true;
         this.skillList.add(skill);
         return skill;
      }

      return null;
   }

   private int indexOfSkill(int skillId) {
      for(int i = 0; i < this.skillList.size; ++i) {
         if(skillId == this.skillList.skillAt(i).id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * With payCost, any failed check stops the skill; otherwise mana is spent. Setting timer to 0
    * starts the cooldown. Skill 1 spawns a type 10 effect and skill 3 a type 9 beam.
    */
   private void useSkill(int skillId, boolean payCost) {
      int index;
      if((index = this.indexOfSkill(skillId)) == -1) {
         return;
      }

      Skill skill = this.skillList.skillAt(index);
      if(payCost) {
         if(this.checkSkillUsable(skill, this == hero) > 1) {
            return;
         }

         this.spendMp(skill.getMpCost());
      }

      skill.timer = 0;
      this.setPendingState((byte)3);
      switch(skill.id) {
      case 0:
         return;
      case 1:
         this.spawnSkillEffect(skill);
         return;
      case 2:
         return;
      case 3:
         this.spawnSkillBeam(skill);
         break;
      default:
         break;
      }

   }

   /**
    * Returns 1 when usable, otherwise 2 for too little mana, 3 for cooldown and 4 for level,
    * checked in that order. The level test uses the hero's level for any caster, and its message
    * is not shown on map 30.
    */
   private int checkSkillUsable(Skill skill, boolean notify) {
      if(this.stats[3] < skill.getMpCost()) {
         if(notify) {
            Game.addMessage("\u6cd5\u529b\u4e0d\u8db3", 16711680);
         }

         return 2;
      }

      if(skill.timer < skill.cooldown) {
         if(notify) {
            Game.addMessage("\u9b54\u6cd5\u672a\u51b7\u5374", 16711680);
         }

         return 3;
      }

      if(hero.stats[16] < skill.requiredLevel) {
         if(notify && Game.currentMapId != 30) {
            Game.addMessage("\u91ca\u653e\u7b49\u7ea7\u4e0d\u8db3", 16711680);
         }

         return 4;
      }

      return 1;
   }

   /**
    * Cooldown timers count up to the skill's cooldown. A skill with cooldown 10 becomes usable 10
    * updates after use.
    */
   private void decayCooldowns() {
      if(this.skillList != null) {
         for(int i = 0; i < this.skillList.size; ++i) {
            Skill skill;
            if((skill = this.skillList.skillAt(i)).timer < skill.cooldown) {
               ++skill.timer;
            }
         }
      }

   }

   /**
    * After a form change every skill starts its cooldown again.
    */
   private void resetCooldowns() {
      for(int i = 0; i < this.skillList.size; ++i) {
         this.skillList.skillAt(i).timer = 0;
      }

   }

   /**
    * The effect shares the caster's stats array instead of copying it, as shots do, so its damage
    * follows the caster's current values.
    */
   private void spawnSkillEffect(Skill skill) {
      Unit effect;
      (effect = Game.spawn(10, 0, true, this, skill)).facingFlags = this.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
      effect.setFlag(1, this.hasFlag(1));
      effect.state = 0;
      effect.inCombat = false;
      effect.setFlag(1, false);
      effect.stats = this.stats;
   }

   private void spawnSkillBeam(Skill skill) {
      Unit beam;
      (beam = Game.spawn(9, 0, true, this, skill)).posX = this.posX;
      beam.depth = this.posY;
      beam.posY = this.posY;
   }

   /**
    * Spawns a type 9 copy that takes its mirroring and stats array from owner rather than from
    * this unit.
    */
   private Unit spawnSkillCopy(Skill skill, Unit owner) {
      Unit copy;
      (copy = Game.spawn(9, 1, true, this, skill)).facingFlags = owner.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
      copy.setFlag(1, owner.hasFlag(1));
      copy.state = 0;
      copy.inCombat = false;
      copy.setFlag(1, false);
      copy.stats = owner.stats;
      return copy;
   }

   /**
    * A stackable item joins an existing entry with the same id, capped at 99 and equipped again,
    * or else starts a new copy. Other items add one copy per unit of amount, with 0 treated as 1.
    * With equip set, new copies are equipped too.
    */
   private boolean addItem(int itemId, int amount, boolean equip) {
      if(this.inventory == null) {
         this.inventory = new ObjectList();
      }

      if(this.inventory == null) {
         return false;
      }

      Item item;
      if((item = Game.items[itemId]).isStackable()) {
         int index;
         if((index = this.indexOfItem(item)) == -1) {
            Item copy = item.copy();
            copy.count += amount;
            this.inventory.add(copy);
            if(equip) {
               this.equipItem(copy, -1);
            }
         } else {
            Item owned = this.inventory.itemAt(index);
            owned.count += amount;
            this.equipItem(owned, -1);
            if(owned.count > 99) {
               owned.count = 99;
            }
         }
      } else {
         if(amount == 0) {
            amount = 1;
         }

         for(int i = 0; i < amount; ++i) {
            Item copy;
            (copy = item.copy()).count = 1;
            this.inventory.add(copy);
            if(equip) {
               this.equipItem(copy, -1);
            }
         }
      }

      return true;
   }

   /**
    * Adds like the overload above but without equipping. A new stack is not capped here.
    */
   public final boolean addItem(int itemId, int amount) {
      if(this.inventory == null) {
         this.inventory = new ObjectList();
      }

      if(this.inventory == null) {
         return false;
      }

      Item item;
      if((item = Game.items[itemId]).isStackable()) {
         int index;
         if((index = this.indexOfItem(item)) == -1) {
            Item copy = item.copy();
            copy.count += amount;
            this.inventory.add(copy);
         } else {
            Item owned = this.inventory.itemAt(index);
            // A full stack takes no more: the caller says so.
            if(owned.count >= 99) {
               return false;
            }

            owned.count += amount;
            if(owned.count > 99) {
               owned.count = 99;
            }
         }
      } else {
         if(amount == 0) {
            amount = 1;
         }

         for(int i = 0; i < amount; ++i) {
            Item copy;
            (copy = item.copy()).count = 1;
            this.inventory.add(copy);
         }
      }

      return true;
   }

   /**
    * Types 1, 11 and 12 restore health and mana, and are refused (false) when they would change
    * nothing, such as a health potion at full health. Other items are equipped if they are
    * equipment and consumed otherwise.
    */
   public final boolean useItem(Item item) {
      if(item.type != 1 && item.type != 11 && item.type != 12) {
         if(item.isEquipment()) {
            this.equipItem(item, -1);
         } else {
            this.consumeItem(item, 1);
         }
      } else {
         if(item.count <= 0) {
            return false;
         }

         boolean restoresHp = item.hp > 0;
         boolean restoresMp = item.mp > 0;
         if(restoresHp && restoresMp && this.stats[2] == this.stats[4] && this.stats[3] == this.stats[5]) {
            return false;
         }

         if(restoresHp && !restoresMp && this.stats[2] == this.stats[4]) {
            return false;
         }

         if(restoresMp && !restoresHp && this.stats[3] == this.stats[5]) {
            return false;
         }

         this.consumeItem(item, 1);
         this.heal(item.hp);
         this.gainMp(item.mp);
      }

      return true;
   }

   /**
    * The item must be in the inventory by id. Restoring types become quick item 0 when they give
    * health and quick item 1 otherwise, replacing the previous one. Equipment goes into the given
    * slot, swapping out the old item, or into the first free slot; then stats, form and buffs are
    * refreshed.
    */
   public final void equipItem(Item item, int slot) {
      if(this.indexOfItem(item) == -1) {
         System.out.println("!!!!!\u5217\u8868\u4e2d\u76f8\u540c\u5bf9\u8c61\u4e0d\u5b58\u5728" + item.name);
         return;
      }

      if(item.type == 1 || item.type == 11 || item.type == 12) {
         if(item.hp != 0) {
            if(Game.quickItems[0] != null) {
               Game.quickItems[0].inUse = false;
            }

            Game.quickItems[0] = item;
         } else {
            if(Game.quickItems[1] != null) {
               Game.quickItems[1].inUse = false;
            }

            Game.quickItems[1] = item;
         }
      }

      if(item.isEquipment()) {
         item.inUse = true;
         if(slot >= 0) {
            if(this.equipment[slot] != null) {
               this.unequipItem(this.equipment[slot]);
            }

            this.equipment[slot] = item;
            this.updateWeaponForm();
            this.recalcStats(this.stats[16], false);
            this.refreshBuffs();
            return;
         }

         int freeSlot = -1;

         for(int i = 0; i < this.equipment.length; ++i) {
            if(this.equipment[i] == null) {
               freeSlot = i;
               break;
            }
         }

         if(freeSlot != -1) {
            this.equipment[freeSlot] = item;
            this.updateWeaponForm();
            this.recalcStats(this.stats[16], false);
            this.refreshBuffs();
         }

         return;
      }

      item.inUse = true;
   }

   /**
    * For the hero, the item leaves its equipment slot or quick slot and the form is recomputed.
    * Every unit then marks the item unused and rebuilds its stats and buffs.
    */
   public final void unequipItem(Item item) {
      if(this == hero) {
         for(int i = 0; i < this.equipment.length; ++i) {
            if(this.equipment[i] == item) {
               this.equipment[i] = null;
               break;
            }
         }

         if(item.type == 1 || item.type == 11 || item.type == 12) {
            if(Game.quickItems[0] == item) {
               Game.quickItems[0] = null;
            } else if(Game.quickItems[1] == item) {
               Game.quickItems[1] = null;
            }
         }

         if(item.isEquipment() || !item.isSpecial()) {
            this.updateWeaponForm();
         }
      }

      item.inUse = false;
      this.recalcStats(this.stats[16], false);
      this.resetBuffSlots();
      this.refreshBuffs();
   }

   /**
    * Stackable items lose amount and are removed at 0; other items are removed whole.
    */
   private void consumeItem(Item item, int amount) {
      if(item.isStackable()) {
         if(item.count > 0) {
            item.count -= amount;
         }

         if(item.count <= 0) {
            this.unequipItem(item);
            item.count = 0;
            this.inventory.remove(item);
            item.inUse = false;
         }
      } else {
         this.unequipItem(item);
         item.inUse = false;
         this.inventory.remove(item);
      }

   }

   public final void removeItem(int itemId, int amount) {
      int index;
      if((index = this.indexOfItem(Game.items[itemId])) > -1) {
         this.consumeItem(this.inventory.itemAt(index), amount);
      }

   }

   public final Item[] getItems() {
      if(this.inventory != null && this.inventory.size != 0) {
         Item[] items = new Item[this.inventory.size];

         for(int i = 0; i < items.length; ++i) {
            items[i] = this.inventory.itemAt(i);
         }

         return items;
      }

      return null;
   }

   /**
    * Matches by id, so all copies of a catalogue item match the first entry with that id.
    */
   private int indexOfItem(Item item) {
      for(int i = 0; i < this.inventory.size; ++i) {
         if(item.id == this.inventory.itemAt(i).id) {
            return i;
         }
      }

      return -1;
   }

   public final int indexOfItemById(int itemId) {
      for(int i = 0; i < this.inventory.size; ++i) {
         if(itemId == this.inventory.itemAt(i).id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Falls back to the catalogue entry in Game.items when the list lacks the id.
    */
   public static Item findItemById(ObjectList list, int itemId) {
      int size = list.size;

      for(int i = 0; i < size; ++i) {
         Item item = list.itemAt(i);
         if(itemId == item.id) {
            return item;
         }
      }

      return Game.items[itemId];
   }

   /**
    * Chooses the hero form from Game.heroEquipment: weapon ids 6 to 13 rank from 0 to 4, the
    * highest rank wins, and ties keep the earlier slot. Example: ids 9 and 12 equipped give rank 3
    * and form 14. On a change, the old form's images are released, the new table is loaded onto
    * hero, and cooldowns are reset.
    */
   private void updateWeaponForm() {
      int bestRank = 0;
      int form = 11;
      if(Game.heroEquipment != null) {
         for(int i = 0; i < Game.heroEquipment.length; ++i) {
            if(Game.heroEquipment[i] != null && Game.heroEquipment[i].isEquipment() && !Game.heroEquipment[i].isSpecial()) {
               int rank = 0;
               int candidate = 11;
               switch(Game.heroEquipment[i].id) {
               case 6:
               case 7:
                  candidate = 11;
                  rank = 0;
                  break;
               case 8:
               case 9:
                  candidate = 12;
                  rank = 1;
                  break;
               case 10:
               case 11:
                  candidate = 13;
                  rank = 2;
                  break;
               case 12:
                  candidate = 14;
                  rank = 3;
                  break;
               case 13:
                  candidate = 15;
                  rank = 4;
                  break;
               default:
                  break;
               }

               if(bestRank < rank) {
                  bestRank = rank;
                  form = candidate;
               }
            }
         }
      }

      if(Game.heroForm != form) {
         Game.releaseImage(Game.actionTables[Game.heroForm].imageIds[1]);
         Game.clearAnimation(Game.heroForm);
         System.gc();
         Game.heroForm = form;
         ActionTable table = Game.loadActionTable(form);
         hero.loadAnimation(form);
         hero.typeId = form;
         hero.actorType = table;
         this.resetCooldowns();
      }

   }

   /**
    * Sums equipment fields into 15 totals. Effects 2, 5, 6 and 7 take the largest value instead of
    * a sum. Example: effect 6 values of 10 and 15 give 15, the bonus-roll chance read in
    * applyPendingState.
    */
   public final short[] sumEquipStats() {
      short[] totals = new short[15];

      for(int i = 0; i < this.equipment.length; ++i) {
         if(this.equipment[i] != null) {
            totals[0] += this.equipment[i].attack;
            totals[1] += this.equipment[i].defense;
            totals[2] += this.equipment[i].hp;
            totals[3] += this.equipment[i].mp;
            totals[4] += this.equipment[i].strength;
            totals[5] += this.equipment[i].vitality;
            totals[6] += this.equipment[i].spirit;
            totals[7] += this.equipment[i].effects[0];
            totals[8] += this.equipment[i].effects[1];
            totals[9] = (short)Math.max(totals[9], this.equipment[i].effects[2]);
            totals[10] += this.equipment[i].effects[3];
            totals[11] += this.equipment[i].effects[4];
            totals[12] = (short)Math.max(totals[12], this.equipment[i].effects[5]);
            totals[13] = (short)Math.max(totals[13], this.equipment[i].effects[6]);
            totals[14] = (short)Math.max(totals[14], this.equipment[i].effects[7]);
         }
      }

      return totals;
   }

   private static boolean hasRequiredItems(ObjectList list, Item recipe) {
      int found = 0;

      for(int i = 0; i < recipe.materials.length; ++i) {
         for(int j = 0; j < list.size; ++j) {
            if(recipe.materials[i] == list.itemAt(j).id) {
               ++found;
               break;
            }
         }
      }

      if(found == recipe.materials.length) {
         return true;
      }

      return false;
   }

   /**
    * Removes one of each material and adds the result without equipping. Returns false when a
    * material is missing.
    */
   public final boolean craftItem(Item recipe) {
      if(hasRequiredItems(this.inventory, recipe)) {
         for(int i = 0; i < recipe.materials.length; ++i) {
            this.removeItem(recipe.materials[i], 1);
         }

         this.addItem(recipe.id, 1, false);
         return true;
      }

      return false;
   }

   /**
    * Folds the angle into 0 to 360 and reads the quarter table by quadrant. Example: sine(210) =
    * -table[30] = -8192, and -30 becomes 330, which also gives -8192.
    */
   private static short sine(int degrees) {
      if(degrees > 360) {
         degrees %= 360;
      } else if(degrees < 0) {
         degrees = 360 - -degrees % 360;
      }

      if(degrees < 180) {
         if(degrees < 90) {
            return QUARTER_SIN_TABLE[degrees];
         }

         return QUARTER_SIN_TABLE[180 - degrees];
      }

      if(degrees < 270) {
         return (short)(-QUARTER_SIN_TABLE[degrees - 180]);
      }

      return (short)(-QUARTER_SIN_TABLE[360 - degrees]);
   }

   /**
    * Uses the same folding, shifted by 90 degrees: cosine(120) = -table[30] = -8192 and
    * cosine(300) = table[30] = 8192.
    */
   private static short cosine(int degrees) {
      if(degrees > 360) {
         degrees %= 360;
      } else if(degrees < 0) {
         degrees = 360 - -degrees % 360;
      }

      if(degrees < 180) {
         if(degrees < 90) {
            return QUARTER_SIN_TABLE[90 - degrees];
         }

         return (short)(-QUARTER_SIN_TABLE[degrees - 90]);
      }

      if(degrees < 270) {
         return (short)(-QUARTER_SIN_TABLE[270 - degrees]);
      }

      return QUARTER_SIN_TABLE[degrees - 270];
   }
}
