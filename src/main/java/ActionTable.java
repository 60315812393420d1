import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One unit type's actions: motion data, lengths and boxes, built from the kind of actor the type
 * is. Each action is one frame (the frame number is the action number), held for its length in
 * ticks. Boxes are {left, top, right, bottom} relative to the unit's feet, facing right; flip
 * mirrors them.
 */
public final class ActionTable {
   /**
    * Kind of each type id: 0 script host (drawn as nothing), 1 hero, 2 enemy, 3 shot, 4 spark,
    * 5 damage number, 6 drop, 7 skill ring, 8 skill aura, 9 level-up effect, 10 person.
    */
   private static final byte[] KIND_OF_TYPE = {0, 0, 4, 5, 0, 0, 0, 6, 0, 7, 8, 1, 1, 1, 1, 1, 10, 2, 2, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0,
         0, 3, 3, 3, 3, 3, 3};
   /**
    * Per kind: {flags, action count, image id, second image id or -1, third image id or -1}.
    */
   private static final short[] KINDS = {0, 1, -1, -1, -1, 8, 39, 0, 12, -1, 12, 27, 2, -1, -1, 4, 3, 3, -1, -1, 0, 8, 4, -1, -1,
         0, 5, 5, 6, 7, 0, 14, 8, -1, -1, 0, 2, 9, -1, -1, 0, 1, 9, -1, -1, 0, 1, 10, -1, -1, 0, 3, 11, -1, -1};
   /**
    * Attack boxes facing up, down and right.
    */
   private static final short[] MELEE = {-30, -80, 30, -10, -30, -20, 30, 40, 0, -45, 50, 5};
   public int flags;
   public short[] imageIds;
   /**
    * Five bytes an action: {mask, vx, vy, vDepth, gravity}; mask bits 1, 2, 4, 8 say which apply.
    */
   public byte[] actionData;
   public byte[] actionLengths;
   private short[] attackBoxes;
   private short[] bodyBoxes;
   /**
    * Per frame, the bit mask of image slots drawn (bit k draws the unit's imageIds[k]).
    */
   private byte[] parts;

   public ActionTable(int type) {
      // Type ids past the end of the table fall back to kind 0: one action, no flags and no image.
      int kind = type < KIND_OF_TYPE.length ? KIND_OF_TYPE[type] : 0;
      int count = KINDS[kind * 5 + 1];
      this.flags = KINDS[kind * 5];
      // The count is set by the last used slot, not by how many slots are used. Kind 1 {0, 12, -1}
      // gives 2 images; a -1 before a used slot would still be counted.
      int images = KINDS[kind * 5 + 4] != -1 ? 3 : KINDS[kind * 5 + 3] != -1 ? 2 : KINDS[kind * 5 + 2] != -1 ? 1 : 0;
      this.imageIds = new short[images];
      for(int i = 0; i < images; ++i) {
         this.imageIds[i] = KINDS[kind * 5 + 2 + i];
      }

      // Types 11 to 15 put image ids 12 to 16 in slot 1. Type 11 keeps the table's own 12.
      if(kind == 1) {
         // Each hero form draws the shared body and its own weapon.
         this.imageIds[1] = (short)(12 + type - 11);
      }

      this.actionData = new byte[count * 5];
      this.actionLengths = new byte[count];
      this.attackBoxes = new short[count * 4];
      this.bodyBoxes = new short[count * 4];
      this.parts = new byte[count];
      for(int action = 0; action < count; ++action) {
         // Hero frames draw slots 0 and 1 (mask 3); every other kind draws slot 0 only.
         this.parts[action] = (byte)(kind == 1 ? 3 : 1);
         this.actionLengths[action] = 8;
         if(kind == 1 || kind == 2 || kind == 10) {
            this.setupPerson(kind, action);
         } else if(kind == 3) {
            this.setBox(this.attackBoxes, action, -10, -30, 10, 0);
         } else if(kind == 4) {
            this.actionLengths[action] = 4;
         } else if(kind == 5) {
            // Rises, fades, pops (the combo counter), then the critical and zero marks.
            this.actionData[action * 5] = 4;
            // Mask 4 applies vDepth alone. Only action 0 moves, 3 a tick; the other actions stay
            // in place.
            this.actionData[action * 5 + 3] = (byte)(action == 0 ? -3 : 0);
            // Actions 3 and 4 draw only slot 2, the third image of the kind, with no second part
            // beside it.
            this.parts[action] = (byte)(action >= 3 ? 4 : 1);
         } else if(kind == 7) {
            this.actionLengths[action] = 12;
            this.setBox(this.attackBoxes, action, -30, -40, 30, 10);
         } else if(kind == 8) {
            this.actionLengths[action] = 52;
            this.setBox(this.attackBoxes, action, -45, -60, 45, 15);
         } else if(kind == 9) {
            this.actionLengths[action] = 15;
         }
      }
   }

   /**
    * Directional actions: action + facing (0 up, 1 down, 2 side). Idle, attacks, hurt and death
    * stand still; the hero's walks move him, an enemy's walk keeps the speed its AI sets.
    */
   private void setupPerson(int kind, int action) {
      // Example: action 26 gives base 24 and direction 2 (side).
      int base = action / 3 * 3;
      int direction = action - base;
      this.setBox(this.bodyBoxes, action, -12, -44, 12, 0);
      if(kind == 1 && base == 3) {
         // Hero walk: the side walk sets mask 1, so only vx 6 applies. Up and down set mask 2, so
         // only vy -5 or 5 applies.
         this.actionData[action * 5] = (byte)(direction == 2 ? 1 : 2);
         this.actionData[action * 5 + 1] = 6;
         this.actionData[action * 5 + 2] = (byte)(direction == 0 ? -5 : 5);
      } else if(base != 3) {
         // Mask 3 makes the zero vx and vy apply, so the unit stands still. An enemy walk keeps
         // mask 0, so the speed its AI set is left alone.
         this.actionData[action * 5] = 3;
      }

      // These conditions must come first. The else-ifs below only reach actions that are not
      // attacks, so enemy base 9 gets length 6 only because 9 is not one of its attack sets.
      if(kind == 1 && base >= 6 && base <= 15 || kind == 2 && (base == 6 || base == 15 || base >= 21)) {
         this.setBox(this.attackBoxes, action, MELEE[direction * 4], MELEE[direction * 4 + 1], MELEE[direction * 4 + 2], MELEE[direction * 4 + 3]);
         // Enemy base 6 lasts 10 ticks, its other attacks 12, and every hero attack 8.
         this.actionLengths[action] = (byte)(base == 6 && kind == 2 ? 10 : kind == 2 ? 12 : 8);
      } else if(kind == 1 && base == 27) {
         // Skill 0 spins: it strikes all around the hero.
         this.setBox(this.attackBoxes, action, -50, -60, 50, 20);
         this.actionLengths[action] = 16;
      } else if(kind == 1 && base == 24) {
         // Doubles only the horizontal extent. Facing right, {0, -45, 50, 5} becomes {0, -45, 100,
         // 5}; facing up, it becomes {-60, -80, 60, -10}.
         this.setBox(this.attackBoxes, action, MELEE[direction * 4] * 2, MELEE[direction * 4 + 1], MELEE[direction * 4 + 2] * 2, MELEE[direction * 4 + 3]);
         this.actionLengths[action] = 16;
      } else if(kind == 1 && base >= 30) {
         this.actionLengths[action] = 16;
      } else if(base == 3 && kind == 2) {
         this.actionLengths[action] = 12;
      } else if(base == 9 && kind == 2 || base == 18 && kind == 1) {
         this.actionLengths[action] = 6;
      } else if(base == 21 && kind == 1) {
         this.actionLengths[action] = 12;
      }
   }

   private void setBox(short[] boxes, int frame, int left, int top, int right, int bottom) {
      boxes[frame * 4] = (short)left;
      boxes[frame * 4 + 1] = (short)top;
      boxes[frame * 4 + 2] = (short)right;
      boxes[frame * 4 + 3] = (short)bottom;
   }

   public int frameFor(int action, int step) {
      return action;
   }

   /**
    * Moves animState on one tick: slot 3 counts ticks, slot 2 is the step, slot 0 the frame.
    * Returns true on the tick that the last step ends; a loop then starts again at step 0, else the
    * last step is held.
    */
   public boolean advance(int[] animState, boolean loop) {
      // animState[1] is the action number and must be below this type's action count.
      int length = this.actionLengths[animState[1]];
      ++animState[3];
      // This is true only on the tick the counter equals length. A held action keeps counting past
      // length, so the end is reported once.
      boolean ended = animState[3] == length;
      if(loop && animState[3] >= length) {
         animState[3] = 0;
      }

      // The step stops at the last one: with length 8, tick 9 gives step 7.
      animState[2] = animState[3] < length ? animState[3] : length - 1;
      animState[0] = this.frameFor(animState[1], animState[2]);
      return ended;
   }

   public int attackBoxValue(int frame, int i, boolean flip) {
      return boxValue(this.attackBoxes, frame, i, flip);
   }

   public int bodyBoxValue(int frame, int i, boolean flip) {
      return boxValue(this.bodyBoxes, frame, i, flip);
   }

   private static int boxValue(short[] boxes, int frame, int i, boolean flip) {
      if(flip && (i & 1) == 0) {
         // When flipped, left and right swap and change sign; top and bottom stay. Facing right,
         // {0, -45, 50, 5} flipped gives left -50 and right 0.
         return -boxes[frame * 4 + 2 - i];
      }

      return boxes[frame * 4 + i];
   }

   /**
    * Draws the frame's image parts with their bottom centre at (x, y); a second part stands beside
    * the first. The art is placeholder boxes, so highlight draws nothing more.
    */
   public void draw(Graphics graphics, Unit unit, int x, int y, int frame, boolean flip, boolean highlight) {
      for(int k = 0; k < unit.imageIds.length; ++k) {
         Image image;
         // A part whose image is not in the cache is skipped.
         if((this.parts[frame] >> k & 1) != 0 && (image = Game.imageCache[unit.imageIds[k]]) != null) {
            // The second part moves 14 pixels toward the facing only when slot 0 is drawn in the
            // same frame. Otherwise it sits on the centre.
            int offset = k > 0 && (this.parts[frame] & 1) != 0 ? (flip ? -14 : 14) : 0;
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + offset, y,
                  Graphics.BOTTOM | Graphics.HCENTER);
         }
      }
   }
}
