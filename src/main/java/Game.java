import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: it holds the world (the map, the units and their scripts), runs it at about
 * 15 frames a second and paints it. Nearly everything is static, as Unit reaches it that way.
 */
public final class Game extends Canvas implements Runnable {
   private static Game instance;
   private static final int FRAME_MS = 66;
   private static final int TILE = 16;
   private static final Random random = new Random();
   private MIDlet midlet;
   public boolean modal;
   private Dialog dialog;
   private boolean active = true;
   private int nextState = -1;
   private int nextMode;
   /**
    * 4 once the last area is done: the end screen.
    */
   private int gameState;
   private int deathTimer;
   public static boolean running = true;
   public static boolean debug;
   // Units.
   public static Unit[] sprites = new Unit[300];
   public static int spriteCount;
   public static int spriteTotal;
   public static ObjectList activeUnits = new ObjectList();
   public static short[] spawnBounds = new short[0];
   public static int heroForm = 11;
   public static ActionTable[] actionTables = new ActionTable[80];
   public static Image[] imageCache = new Image[20];
   public static int[] imageRefs = new int[20];
   // Keys: bits 1 left, 2 right, 4 up, 8 down, 16 fire, 128 back, 256..2048 skills, 4096/8192 items.
   private static int keysHeld;
   private static int keysDown;
   private static int keysPressed;
   private static int keysReleased;
   private static int pendingPressed;
   private static int pendingReleased;
   public static boolean attackLocked;
   // The map.
   private static int cols;
   private static int rows;
   private static byte[] tiles;
   private static int tileSheet;
   public static int mapWidth;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static boolean monochrome;
   public static int areaCount = 2;
   public static short currentLevel;
   public static int loadedArea = -1;
   public static short currentMapId;
   public static short mapToLoad;
   public static int groupCount;
   public static int[] groupSizes;
   public static short[][] groupMembers;
   public static int activeGroup;
   public static ObjectList eventIds = new ObjectList();
   public static ObjectList eventTable = new ObjectList();
   public static int eventCount;
   public static String[] scriptTexts = new String[0];
   public static short[] scriptVars = new short[100];
   // Hand-offs from one hero to the next.
   public static boolean continueGame;
   public static boolean sameAreaChange;
   public static boolean inMenu;
   public static int spawnX = -1;
   public static int spawnY = -1;
   public static byte spawnFacing;
   public static short[] heroStats;
   public static ObjectList heroInventory;
   public static ObjectList heroSkillList;
   public static Item[] heroEquipment;
   // Camera and screen.
   public static Unit cameraTarget;
   private static int cameraX;
   private static int cameraY;
   private static int cameraToX;
   private static int cameraToY;
   private static int screenW = 240;
   private static int screenH = 320;
   public static int shakeX;
   public static int shakeY;
   private static int shakeTimer;
   private static int shakeSize;
   private static String[] messages = new String[4];
   private static int[] messageColors = new int[4];
   private static int[] messageTimers = new int[4];
   public static Unit focus;
   public static boolean cutscenePlaying;
   public static boolean transitioning;
   // Combat and the hero.
   public static int comboHits;
   public static int comboTimer;
   public static int bestCombo;
   public static Unit comboSprite;
   public static boolean hitFlash;
   public static int hitFlashTimer;
   public static int experience;
   public static int nextLevelExp;
   public static int previousLevelExp;
   public static int armor;
   public static int money;
   public static boolean heroDead;
   public static int[] killCounts = new int[80];
   // Items and skills.
   public static Item[] items = new Item[47];
   public static Skill[] heroSkills = new Skill[4];
   public static Item[] quickItems = new Item[2];
   // Script screens.
   public static int selectedIndex;
   public static boolean cutscene;
   public static boolean inputLocked;
   public static boolean hudHidden;
   private static boolean flagged;
   private static int fadeStep;
   private static int fadeLevel;
   private static Unit fadeListener;
   private static Player music;
   // Quests.
   public static Quest[] quests = new Quest[0];
   public static ObjectList achievementList = new ObjectList();

   public Game(MIDlet midlet) {
      instance = this;
      this.midlet = midlet;
      this.setFullScreenMode(true);
      for(int i = 0; i < items.length; ++i) {
         items[i] = new Item(i);
      }

      this.newGame();
   }

   public static Game getInstance() {
      return instance;
   }

   public Dialog getActiveDialog() {
      return this.dialog;
   }

   /**
    * Starts a new game: the hero's hand-offs, money and experience are cleared and map 0 of area
    * 0 is loaded, where the hero is built afresh.
    */
   void newGame() {
      for(int i = 0; i < heroSkills.length; ++i) {
         heroSkills[i] = new Skill(i);
      }

      continueGame = false;
      sameAreaChange = false;
      inMenu = false;
      spawnX = -1;
      spawnY = -1;
      spawnFacing = 0;
      heroForm = 11;
      experience = 0;
      money = 0;
      armor = 0;
      heroDead = false;
      debug = false;
      hitFlash = false;
      comboHits = 0;
      bestCombo = 0;
      quickItems = new Item[2];
      heroEquipment = null;
      scriptVars = new short[100];
      currentLevel = 0;
      mapToLoad = 0;
      currentMapId = 0;
      this.gameState = 0;
      this.openDialog(null);
      fadeStep = 0;
      fadeLevel = 0;
      transitioning = false;
      this.loadLevel();
   }

   public void run() {
      while(running) {
         long start = System.currentTimeMillis();
         this.step();
         this.repaint();
         this.serviceRepaints();
         long rest = FRAME_MS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
            // the next frame comes sooner
         }
      }

      this.midlet.notifyDestroyed();
   }

   /**
    * One frame: the keys, the units' updates and scripts, the camera and the screen effects, then
    * a map change that a unit asked for during the frame.
    */
   public synchronized void step() {
      // Presses and releases collected by the key callbacks since the last frame become this
      // frame's edges. keysDown includes a key pressed and let go between frames, so a short tap
      // still counts as down for one frame.
      keysPressed = pendingPressed;
      keysReleased = pendingReleased;
      pendingPressed = 0;
      pendingReleased = 0;
      keysDown = keysHeld | keysPressed;
      // While paused, only fire is read, to resume; nothing else runs.
      if(!this.active) {
         if(isKeyPressed(16)) {
            this.setActive(true);
         }

         return;
      }

      if(heroDead || this.gameState == 4) {
         // The hero has died, or the game is won: fire starts a new game.
         if(++this.deathTimer > 10 && isKeyPressed(16)) {
            this.deathTimer = 0;
            this.newGame();
         }

         return;
      }

      for(int i = 0; i < messages.length; ++i) {
         if(messageTimers[i] > 0 && --messageTimers[i] == 0) {
            messages[i] = null;
         }
      }

      if(inputLocked) {
         // A script is waiting out a scene: the player's keys wait too.
         this.resetInput();
      }

      if(this.dialog != null) {
         // Read before update, because update can close the screen.
         boolean wasModal = this.modal;
         this.dialog.update();
         if(this.modal) {
            // The world waits while a modal screen is open.
            return;
         }

         if(wasModal) {
            // The screen closed on this frame: its keys stay with it, and the direction keys let
            // go while it was open count as released on the next frame.
            keysHeld &= ~16;
            pendingReleased |= 15 & ~keysHeld;
            return;
         }
      }

      if(cutscenePlaying && isKeyPressed(16)) {
         this.endCutscene();
      }

      for(int i = 0; i < spriteTotal; ++i) {
         Unit unit = sprites[i];
         // Flag 64 marks a free slot that spawn may reuse; such units are not run.
         if(unit != null && !unit.hasFlag(64)) {
            unit.updateFrame();
            unit.updateScript();
         }
      }

      for(int i = 0; i < quests.length; ++i) {
         Quest quest = quests[i];
         // completed is set at once, so the message shows only once.
         if(quest.accepted && !quest.completed && quest.progress() >= quest.kills) {
            quest.completed = true;
            addMessage(quest.name + " \u5b8c\u6210", 0xffff00);
         }
      }

      if(fadeStep != 0) {
         fadeLevel += fadeStep;
         // fadeLevel stays within 0 to 8. At 8 the stripes in paint cover the screen.
         if(fadeLevel <= 0 || fadeLevel >= 8) {
            fadeLevel = fadeLevel <= 0 ? 0 : 8;
            fadeStep = 0;
            transitioning = false;
            fadeListener.advanceScript();
         }
      }

      comboSprite.updateAnimation();
      // The hit combo lapses after two seconds without a hit.
      if(++comboTimer > 30) {
         comboHits = 0;
      }

      if(cameraTarget != null) {
         moveCameraX(cameraTarget.posX, 0, 0, false);
         moveCameraY(cameraTarget.posY, 0, 0, false);
      }

      updateCamera();
      if(shakeTimer > 0) {
         --shakeTimer;
         shakeX = (shakeTimer & 1) == 0 ? shakeSize : -shakeSize;
         shakeY = (shakeTimer & 2) == 0 ? shakeSize : -shakeSize;
      } else {
         shakeX = 0;
         shakeY = 0;
      }

      // Applied only after every unit has run, because loadLevel replaces sprites and spriteTotal,
      // which the unit loop reads.
      if(this.nextState != -1) {
         int state = this.nextState;
         this.nextState = -1;
         if(state == 10) {
            this.loadLevel();
         } else {
            this.gameState = state;
         }
      }
   }

   /**
    * Ends the cutscene of opcode 33: the camera goes back to the hero and the script that waits
    * on it goes on.
    */
   private void endCutscene() {
      cutscenePlaying = false;
      focus = null;
      cameraTarget = Unit.hero;
      for(int i = 0; i < spriteTotal; ++i) {
         Unit unit = sprites[i];
         if(unit != null && unit.scripting && unit.scriptPaused && ((short[][])eventTable.elementAt(unit.scriptIndex))[unit.scriptPos][0] == 33) {
            unit.advanceScript();
         }
      }
   }

   /**
    * Asks for a game state at the end of this frame: 10 loads the map mapToLoad of area
    * currentLevel, 4 is the end after the last area. Bit 2 of mode keeps the music playing.
    */
   public void setState(int state, int mode, Object data) {
      this.nextState = state;
      this.nextMode = mode;
   }

   /**
    * Pauses or resumes the world. While paused the screen says so and fire resumes.
    */
   public void setActive(boolean active) {
      this.active = active;
   }

   protected void hideNotify() {
      this.setActive(false);
   }

   protected void showNotify() {
      this.setActive(true);
   }

   /**
    * Loads map mapToLoad of area currentLevel: the tiles, walk bounds, placed units, groups,
    * scripts and their strings.
    */
   private void loadLevel() {
      try {
         // Each map is the resource /map<area>_<map>.bin, read in the order below. Any read error
         // becomes a RuntimeException naming the map.
         InputStream in = this.getClass().getResourceAsStream("/map" + currentLevel + "_" + mapToLoad + ".bin");
         DataInputStream stream = new DataInputStream(in);
         cols = stream.readShort();
         rows = stream.readShort();
         tiles = new byte[cols * rows];
         stream.readFully(tiles);
         mapWidth = cols * TILE;
         boundLeft = stream.readShort();
         boundTop = stream.readShort();
         boundRight = stream.readShort();
         boundBottom = stream.readShort();
         int count = stream.readShort();
         // 300 spare slots past the map's own units are kept for spawns.
         sprites = new Unit[count + 300];
         spawnBounds = new short[count * 4];
         activeUnits.clear();
         achievementList.clear();
         Unit.shadow = null;
         spriteCount = count;
         spriteTotal = count;
         for(int i = 0; i < count; ++i) {
            (sprites[i] = new Unit()).load(stream, (short)i);
         }

         groupCount = stream.readByte();
         groupSizes = new int[groupCount];
         groupMembers = new short[groupCount][];
         for(int group = 0; group < groupCount; ++group) {
            groupSizes[group] = stream.readByte();
            groupMembers[group] = new short[groupSizes[group]];
            for(int member = 0; member < groupSizes[group]; ++member) {
               groupMembers[group][member] = stream.readShort();
            }
         }

         eventIds.clear();
         eventTable.clear();
         eventCount = stream.readShort();
         for(int i = 0; i < eventCount; ++i) {
            eventIds.add(new Short(stream.readShort()));
            short[][] script = new short[stream.readShort()][];
            for(int step = 0; step < script.length; ++step) {
               script[step] = new short[stream.readByte()];
               for(int j = 0; j < script[step].length; ++j) {
                  script[step][j] = stream.readShort();
               }
            }

            eventTable.add(script);
         }

         scriptTexts = new String[stream.readShort()];
         for(int i = 0; i < scriptTexts.length; ++i) {
            scriptTexts[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         throw new RuntimeException("map " + currentLevel + "_" + mapToLoad + ": " + e);
      }

      loadedArea = currentLevel;
      currentMapId = mapToLoad;
      for(int i = 0; i < spriteCount; ++i) {
         // Runs only after every unit is read, so each initialize sees the whole sprites array.
         sprites[i].initialize();
         refreshSprite(sprites[i]);
      }

      // Rebuilt for each map: type 3 is a damage number, and action 2 is its pop.
      comboSprite = new Unit().setup(-1, 3, 2, 0);
      comboTimer = 0;
      hudHidden = false;
      if((this.nextMode & 2) == 0) {
         stopAllMusic();
      }

      cutscenePlaying = false;
      cameraTarget = Unit.hero;
      // cameraTarget is read at once, so Unit.hero must be set once the units are initialized. The
      // camera jumps instead of easing.
      moveCameraX(cameraTarget.posX, 0, 0, true);
      moveCameraY(cameraTarget.posY, 0, 0, true);
      resetKeys();
   }

   public static Unit getSprite(int serial) {
      return sprites[serial];
   }

   /**
    * Keeps activeUnits to the units in the world: those without flag 16 or 64.
    */
   public static void refreshSprite(Unit unit) {
      // 80 is flags 16 and 64 together.
      if(unit.hasFlag(80)) {
         activeUnits.remove(unit);
      } else if(activeUnits.indexOf(unit) == -1) {
         activeUnits.add(unit);
      }
   }

   /**
    * Puts a new unit in the first free slot past the map's own units, at the owner's position.
    * init runs initialize and postSpawnSetup; callers that pass false run them themselves.
    */
   public static Unit spawn(int type, int action, boolean init, Unit owner, Skill skill) {
      int slot = spriteCount;
      // Searches from the first slot past the map's units, for an empty or flag 64 slot. It stops
      // two short of the end, and if that slot is taken its unit is replaced.
      while(slot < sprites.length - 2 && sprites[slot] != null && !sprites[slot].hasFlag(64)) {
         ++slot;
      }

      if(sprites[slot] != null) {
         activeUnits.remove(sprites[slot]);
      }

      Unit unit = sprites[slot] = new Unit();
      unit.reset();
      unit.setup(slot, type, action, 0);
      unit.target = owner;
      unit.skill = skill;
      if(owner != null) {
         unit.posX = owner.posX;
         unit.posY = owner.posY;
         unit.depth = owner.depth;
      }

      // spriteTotal only grows here, so the update loop reaches the new slot.
      if(slot >= spriteTotal) {
         spriteTotal = slot + 1;
      }

      if(init) {
         unit.initialize();
         unit.postSpawnSetup();
      }

      return unit;
   }

   public static boolean hasHud(int type) {
      return type >= 11 && type <= 15;
   }

   public static ActionTable loadActionTable(int type) {
      // Each type's table is built once. Each table adds one reference to every image it uses;
      // releaseImage takes one away and drops the image at zero.
      if(actionTables[type] == null) {
         ActionTable table = actionTables[type] = new ActionTable(type);
         for(int i = 0; i < table.imageIds.length; ++i) {
            int id = table.imageIds[i];
            if(imageCache[id] == null) {
               try {
                  imageCache[id] = Image.createImage("/i" + id + ".png");
               } catch (Exception e) {
                  throw new RuntimeException("image " + id + ": " + e);
               }
            }

            ++imageRefs[id];
         }
      }

      return actionTables[type];
   }

   public static void releaseImage(int id) {
      if(--imageRefs[id] <= 0) {
         imageRefs[id] = 0;
         imageCache[id] = null;
      }
   }

   public static void clearAnimation(int type) {
      actionTables[type] = null;
   }

   public static int randomRange(int min, int max) {
      if(max <= min) {
         return min;
      }

      // >>> 1 clears the sign bit before %, so the result is within min to max inclusive. With 3
      // and 5 it is 3 + r % 3.
      return min + (random.nextInt() >>> 1) % (max - min + 1);
   }

   // Keys.

   private int keyBit(int keyCode) {
      switch(keyCode) {
      case KEY_NUM1:
         return 256;
      case KEY_NUM3:
         return 512;
      case KEY_NUM7:
         return 1024;
      case KEY_NUM9:
         return 2048;
      case KEY_STAR:
         return 4096;
      case KEY_POUND:
         return 8192;
      case KEY_NUM4:
         return 1;
      case KEY_NUM6:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM8:
         return 8;
      case KEY_NUM5:
         return 16;
      case KEY_NUM0:
      case -6:
      case -7:
         return 128;
      default:
         break;
      }

      // getGameAction throws for a code that is not a valid key; such a key sets no bit.
      int action;
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
         return 0;
      }

      switch(action) {
      case LEFT:
         return 1;
      case RIGHT:
         return 2;
      case UP:
         return 4;
      case DOWN:
         return 8;
      case FIRE:
         return 16;
      default:
         return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      keysHeld |= bit;
      // The press waits in pendingPressed until the next step, where it counts as pressed for
      // exactly one frame.
      pendingPressed |= bit;
   }

   protected void keyReleased(int keyCode) {
      int bit = this.keyBit(keyCode);
      keysHeld &= ~bit;
      pendingReleased |= bit;
   }

   public static boolean isKeyDown(int bit) {
      return (keysDown & bit) != 0;
   }

   public static boolean isKeyPressed(int bit) {
      return (keysPressed & bit) != 0;
   }

   public static boolean isKeyReleased(int bit) {
      return (keysReleased & bit) != 0;
   }

   /**
    * A script presses a key: it counts as pressed on the next frame.
    */
   public static void pressKey(int bit) {
      // Not added to keysHeld, so a script's press never counts as held.
      pendingPressed |= bit;
   }

   /**
    * Forgets the keys the player holds, so the hero stops until they are pressed again.
    */
   public void resetInput() {
      // Pending presses and releases are kept and still arrive next frame.
      keysHeld = 0;
      keysDown = 0;
   }

   public static void resetKeys() {
      keysHeld = 0;
      keysDown = 0;
      keysPressed = 0;
      keysReleased = 0;
      pendingPressed = 0;
      pendingReleased = 0;
   }

   // The map.

   /**
    * The collision value at a map point: -1 blocks (walls and outside the map), else the tile.
    */
   public static int collisionAt(int x, int y, int layer, boolean alt, boolean b) {
      if(x < 0 || y < 0 || x >= cols * TILE || y >= rows * TILE) {
         return -1;
      }

      // Tiles are stored row by row, and tile 1 blocks.
      int tile = tiles[y / TILE * cols + x / TILE];
      return tile == 1 ? -1 : tile;
   }

   public static boolean isWalkable(int x, int y) {
      return collisionAt(x, y, 2, monochrome, false) != -1;
   }

   public static void loadTileSheet(int id) {
      tileSheet = id;
   }

   // Camera and screen.

   public static void moveCameraX(int x, int a, int b, boolean immediate) {
      // Keeps the view on the map. On a map narrower than the screen, max wins and gives 0.
      // Example: 40 columns give 640 pixels, so on a 240 wide screen x stays within 0 to 400.
      cameraToX = Math.max(0, Math.min(x - screenW / 2, cols * TILE - screenW));
      if(immediate) {
         cameraX = cameraToX;
      }
   }

   public static void moveCameraY(int y, int a, int b, boolean immediate) {
      cameraToY = Math.max(0, Math.min(y - screenH / 2, rows * TILE - screenH));
      if(immediate) {
         cameraY = cameraToY;
      }
   }

   /**
    * Moves the camera a third of the way to where it is asked to be.
    */
   public static void updateCamera() {
      // The added 2 rounds a forward move up, so the camera gets there. A gap of 1 still moves 1.
      cameraX += (cameraToX - cameraX + (cameraToX > cameraX ? 2 : 0)) / 3;
      cameraY += (cameraToY - cameraY + (cameraToY > cameraY ? 2 : 0)) / 3;
   }

   public static int getCameraX() {
      return cameraX;
   }

   public static int getCameraY() {
      return cameraY;
   }

   /**
    * Shakes the screen for the given frames, by 2 pixels plus size.
    */
   public static void shake(int frames, int size) {
      shakeTimer = frames;
      shakeSize = 2 + size;
   }

   public static void addMessage(String text, int rgb) {
      int slot = 0;
      for(int i = 0; i < messages.length; ++i) {
         // Takes the slot with the least time left; on ties, the first. A message lasts 30 frames
         // plus its slot number.
         if(messageTimers[i] < messageTimers[slot]) {
            slot = i;
         }
      }

      messages[slot] = text;
      messageColors[slot] = rgb;
      messageTimers[slot] = 30 + slot;
   }

   /**
    * Draws text with one image cell per character of chars, each w by h, gap pixels apart.
    */
   public static void drawImageNumber(Graphics g, Image image, String text, String chars, int x, int y, int w, int h, int anchor, int gap, int b) {
      int width = text.length() * (w + gap) - gap;
      int offset = packAlign(anchor, h, width, h);
      x -= offset >> 16;
      y -= (short)offset;
      for(int i = 0; i < text.length(); ++i) {
         int cell = chars.indexOf(text.charAt(i));
         if(cell >= 0) {
            g.drawRegion(image, cell * w, 0, w, h, 0, x + i * (w + gap), y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * The offset of a box's top left from its anchor point: x in the high 16 bits, y in the low.
    */
   public static int packAlign(int anchor, int height, int width, int b) {
      int x = (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
      int y = (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
      return x << 16 | y & 0xffff;
   }

   /**
    * A player for sound file id.
    */
   private static Player sound(int id) throws Exception {
      return Manager.createPlayer(instance.getClass().getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
   }

   public static void playSound(int id) {
      try {
         sound(id).start();
      } catch (Throwable e) {
         // the game goes on without the sound
      }
   }

   public static void addMoney(int amount) {
      money += amount;
   }

   protected void paint(Graphics g) {
      screenW = this.getWidth();
      screenH = this.getHeight();
      g.setColor(0);
      g.fillRect(0, 0, screenW, screenH);
      if(tiles != null) {
         // The <= also draws the row and column only partly on screen.
         for(int row = cameraY / TILE; row <= (cameraY + screenH) / TILE && row < rows; ++row) {
            for(int col = cameraX / TILE; col <= (cameraX + screenW) / TILE && col < cols; ++col) {
               int tile = tiles[row * cols + col];
               int rgb = tile == 1 ? 0x6b5a3a : tile == 0 ? 0x3a6b35 : 0x8a7a55;
               // Sheet 1 is the darker one.
               g.setColor(tileSheet == 1 ? rgb >> 1 & 0x7f7f7f : rgb);
               g.fillRect(col * TILE - cameraX + shakeX, row * TILE - cameraY + shakeY, TILE, TILE);
            }
         }
      }

      // Units in depth order: those further down the screen are drawn over the others.
      Unit[] drawn = new Unit[activeUnits.size];
      activeUnits.copyInto(drawn);
      // Insertion sort by posY. Units with equal posY keep their order from activeUnits.
      for(int i = 1; i < drawn.length; ++i) {
         Unit unit = drawn[i];
         int j = i;
         for(; j > 0 && drawn[j - 1].posY > unit.posY; --j) {
            drawn[j] = drawn[j - 1];
         }

         drawn[j] = unit;
      }

      Unit hero = Unit.hero;
      for(int i = 0; i < drawn.length; ++i) {
         // The hero blinks while he is hurt.
         if(drawn[i] != hero || hero.state != 4 || (hero.actionStep & 2) == 0) {
            drawn[i].draw(g);
         }
      }

      if(comboHits > 1) {
         // The hit combo: the counter pops on each hit.
         comboSprite.draw(g, screenW - 40, 64, false, false);
         Image digits = imageCache[comboSprite.imageIds[0]];
         drawImageNumber(g, digits, String.valueOf(comboHits), "0123456789", screenW - 40, 40, digits.getWidth() / 10, digits.getHeight(), Graphics.TOP | Graphics.HCENTER, 1, 0);
         g.setColor(0xffff00);
         g.drawString("\u8fde\u51fb", screenW - 40, 66, Graphics.TOP | Graphics.HCENTER);
      }

      if(flagged) {
         for(int i = 0; i < drawn.length; ++i) {
            if(drawn[i].scriptIndex >= 0 && drawn[i].typeId > 1) {
               g.setColor(0xffff00);
               g.drawString("!", drawn[i].posX - cameraX, drawn[i].depth - cameraY - 64, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

      if(cutscene) {
         g.setColor(0);
         g.fillRect(0, 0, screenW, 24);
         g.fillRect(0, screenH - 24, screenW, 24);
      }

      // fadeLevel is the height of a black band at the top of every 8 pixel row.
      for(int y = 0; y < screenH && fadeLevel > 0; y += 8) {
         g.setColor(0);
         g.fillRect(0, y, screenW, fadeLevel);
      }

      if(hero != null && !hudHidden) {
         drawBar(g, 4, 4, hero.stats[2], hero.stats[4], 0xe02020);
         drawBar(g, 4, 12, hero.stats[3], hero.stats[5], 0x2060e0);
         g.setColor(0xffffff);
         g.drawString("Lv" + hero.stats[16] + " " + money + "\u91d1", screenW - 4, 2, Graphics.TOP | Graphics.RIGHT);
      }

      if(this.dialog != null) {
         this.dialog.paint(g, screenW, screenH);
      }

      for(int i = 0; i < messages.length; ++i) {
         if(messages[i] != null) {
            g.setColor(messageColors[i]);
            g.drawString(messages[i], screenW / 2, 40 + i * 16, Graphics.TOP | Graphics.HCENTER);
         }
      }

      String notice = !this.active ? "\u6682\u505c" : heroDead ? "\u4f60\u5df2\u6b7b\u4ea1" : this.gameState == 4 ? "\u5168\u5267\u7ec8" : null;
      if(notice != null) {
         g.setColor(0xffffff);
         g.drawString(notice, screenW / 2, screenH / 2, Graphics.BASELINE | Graphics.HCENTER);
      }
   }

   private static void drawBar(Graphics g, int x, int y, int value, int max, int rgb) {
      g.setColor(0x202020);
      g.fillRect(x, y, 80, 6);
      g.setColor(rgb);
      // The bar is 80 pixels wide: 30 of 120 fills 20. A max of 0 draws it empty.
      g.fillRect(x, y, max > 0 ? value * 80 / max : 0, 6);
   }

   // Screens.

   /**
    * A sliding tip that another screen replaces is closed, so that its script goes on.
    */
   void openDialog(Dialog dialog) {
      Dialog replaced = this.dialog;
      this.dialog = dialog;
      this.modal = dialog != null && dialog.isModal();
      // The tip is closed after the new screen is set, so its close does not clear the new one.
      if(replaced != null && dialog != null && !replaced.isModal()) {
         replaced.close();
      }
   }

   public static void openStatusPanel(Game game) {
      game.openDialog(Dialog.status(game));
   }

   public static void openCraftMenu(Game game, short[] ids, Unit listener, String name) {
      game.openDialog(Dialog.craft(game, ids, listener));
   }

   /**
    * Sets or adds to one of the hero's stats (Unit.stats numbering).
    */
   public static void applyStat(int stat, int amount, boolean add) {
      // The result is cut to a short.
      Unit.hero.stats[stat] = (short)(add ? Unit.hero.stats[stat] + amount : amount);
   }

   public static void showDialog(Game game, String speaker, String text, int portrait, boolean right, Unit listener, String name) {
      game.openDialog(new Dialog(game, Dialog.TEXT, speaker, text, null, -1, listener, 0));
   }

   /**
    * With a variable it asks yes (0) or no (1) into it, else it informs.
    */
   public static void showMessageBox(Game game, String title, String text, int variable, int kind, boolean b, Unit listener, String name) {
      game.openDialog(new Dialog(game, variable >= 0 ? Dialog.MENU : Dialog.TEXT, title, text, variable >= 0 ? new String[]{"\u662f", "\u5426"} : null, variable, listener, 0));
   }

   public static void showActionMenu(Game game, String title, String[] labels, Unit listener, int variable) {
      game.openDialog(new Dialog(game, Dialog.MENU, title, null, labels, variable, listener, 0));
   }

   public static void showShop(Game game, boolean buy, int kind, short[] stock, Unit listener, String name) {
      game.openDialog(Dialog.shop(game, buy, stock, listener));
   }

   public static void showCredits(Game game, String[] lines, Unit portrait, int speed, boolean b, Unit listener, String name) {
      game.openDialog(Dialog.credits(game, lines, portrait, speed, listener));
   }

   public static void showSlidingTip(Game game, String text, int x, int y, Unit listener, String name) {
      game.openDialog(new Dialog(game, Dialog.TIP, null, text, null, -1, listener, 0));
   }

   /**
    * Darkens the screen over 8 frames, then resumes the listener; fading in clears it again.
    */
   public static void beginFadeOut(Unit listener) {
      fadeStep = 1;
      fadeListener = listener;
      transitioning = true;
   }

   public static void beginFadeIn(Unit listener) {
      fadeStep = -1;
      fadeListener = listener;
      transitioning = true;
   }

   public static void playMusic(int id, int loops) {
      stopAllMusic();
      try {
         music = sound(id);
         // 0 or less loops for ever.
         music.setLoopCount(loops > 0 ? loops : -1);
         music.start();
      } catch (Throwable e) {
         // the game goes on without the music
      }
   }

   public static void stopAllMusic() {
      try {
         if(music != null) {
            music.stop();
         }
      } catch (Throwable e) {
         // nothing is playing
      }
   }

   public static void resumeMusic() {
      try {
         if(music != null) {
            music.start();
         }
      } catch (Throwable e) {
         // the game goes on without the music
      }
   }

   /**
    * Saves the hero (stats, experience, money, items with their equipped marks), the map and the
    * script variables into the record store of that slot.
    */
   public static void saveGame(int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Unit hero = Unit.hero;
         // Saved in a fixed order; loading must read the same order.
         for(int i = 0; i < hero.stats.length; ++i) {
            out.writeShort(hero.stats[i]);
         }

         out.writeInt(experience);
         out.writeInt(nextLevelExp);
         out.writeInt(armor);
         out.writeInt(money);
         out.writeShort(currentLevel);
         out.writeShort(currentMapId);
         out.writeShort(hero.posX);
         out.writeShort(hero.posY);
         Item[] owned = hero.getItems();
         out.writeShort(owned == null ? 0 : owned.length);
         for(int i = 0; owned != null && i < owned.length; ++i) {
            out.writeShort(owned[i].id);
            out.writeShort(owned[i].count);
            out.writeBoolean(owned[i].inUse);
         }

         for(int i = 0; i < scriptVars.length; ++i) {
            out.writeShort(scriptVars[i]);
         }

         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("save" + slot, true);
         // One record for each slot: the first save adds record 1 and later saves overwrite it.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         addMessage("\u4fdd\u5b58\u5931\u8d25", 0xff0000);
      }
   }

   /**
    * 46 to 48: while flagged, the units that have a script to talk to are marked on screen.
    */
   public static void updateFlagged(boolean on) {
      flagged = on;
   }

   public static void markFlagged() {
      flagged = true;
   }

   public static void unmarkFlagged() {
      flagged = false;
   }

   // Quests.

   /**
    * A new game's quests, none of them taken, and no kills counted.
    */
   public static void clearQuests() {
      quests = new Quest[Quest.COUNT];
      for(int i = 0; i < quests.length; ++i) {
         quests[i] = new Quest(i);
      }

      killCounts = new int[80];
   }

   /**
    * 60: the quest is offered from now on.
    */
   public static void unlockQuest(Quest quest) {
      quest.unlocked = true;
   }

   /**
    * 61: the quest starts over, offered or not.
    */
   public static void resetQuest(Quest quest, boolean unlocked) {
      quest.accepted = false;
      quest.completed = false;
      quest.rewarded = false;
      quest.unlocked = unlocked;
   }

   /**
    * 62: shows the progress of quest number entry when it is in progress, and then takes it.
    */
   public static boolean showQuestProgress(byte entry, Unit unit) {
      Quest quest = quests[entry];
      if(!quest.accepted || quest.rewarded) {
         return false;
      }

      addMessage(quest.name + " " + quest.progress() + "/" + quest.kills, 0xffff00);
      return true;
   }

   /**
    * The quests accepted and not yet handed in.
    */
   public static Quest[] getActiveQuests() {
      ObjectList list = new ObjectList();
      for(int i = 0; i < quests.length; ++i) {
         if(quests[i].accepted && !quests[i].rewarded) {
            list.add(quests[i]);
         }
      }

      Quest[] active = new Quest[list.size];
      list.copyInto(active);
      return active;
   }

   public static void acceptQuest(Quest quest) {
      quest.accepted = true;
      // The kill count so far is kept in start, so only kills after accepting go toward the quest.
      quest.start = killCounts[quest.enemyType];
   }

   /**
    * Hands the quest in: money, experience and the item are given once.
    */
   public static void handInQuest(Quest quest) {
      if(quest.rewarded) {
         return;
      }

      quest.rewarded = true;
      addMoney(quest.money);
      experience += quest.experience;
      if(quest.itemId >= 0) {
         Unit.hero.addItem(quest.itemId, 1);
      }
   }

   public static void openTaskDialog(Game game, Quest quest, boolean done, Unit listener, String name) {
      String text = quest.text + "\n" + (done ? "\u4efb\u52a1\u5b8c\u6210 " + quest.money + "\u91d1 " + quest.experience + "\u7ecf\u9a8c"
            + (quest.itemId >= 0 ? " " + items[quest.itemId].name : "") : "\u8fdb\u5ea6 " + quest.progress() + "/" + quest.kills);
      game.openDialog(new Dialog(game, Dialog.TEXT, quest.name, text, null, -1, listener, 0));
   }

   /**
    * Registers a script built at run time for the unit of that serial, at index eventCount. The
    * host reaches it through its scriptIndex, so it is kept under no serial: a unit that later
    * takes the departed host's slot would find it there.
    */
   public static void addScript(short serial, short[][] script) {
      // An id of -1 keeps the script under no serial.
      eventIds.add(new Short((short)-1));
      eventTable.add(script);
      ++eventCount;
   }
}
