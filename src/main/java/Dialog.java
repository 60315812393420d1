/*
 * Holds the state of one screen that Game shows over the world. Game.openDialog installs it,
 * Game.step calls update once a frame, and Game.paint calls paint. The shop, craft menu and status
 * panel build their choice list in refresh from the hero's items or from the given ids. choose
 * acts on the selected entry and then rebuilds the list. close takes the screen off the game only
 * if it is still the active one, then resumes the listener's script.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen over the game, opened by Game for a script or the player: a spoken text, a message
 * box, a menu, the shop, the credits, a sliding tip, the status panel, the craft menu or a quest's
 * task. All but the sliding tip are modal. Up and down move the choice, fire chooses, the back
 * key leaves the lists; closing resumes the listener's script.
 */
public final class Dialog {
   public static final int TEXT = 0;
   public static final int MENU = 1;
   public static final int SHOP = 2;
   public static final int CREDITS = 3;
   public static final int TIP = 4;
   public static final int STATUS = 5;
   public static final int CRAFT = 6;
   private static final Font FONT = Font.getDefaultFont();
   private final Game game;
   private final int kind;
   private final Unit listener;
   private final String title;
   private String[] lines;
   private String[] labels;
   /**
    * The script variable that takes the chosen index, or -1.
    */
   private final int variable;
   private Unit portrait;
   private short[] ids;
   private boolean buying;
   private int selected;
   private int page;
   private int timer;
   /**
    * How fast the credits scroll (half a pixel a frame per unit), at least 1.
    */
   private final int speed;

   public Dialog(Game game, int kind, String title, String text, String[] labels, int variable, Unit listener, int speed) {
      this.game = game;
      this.kind = kind;
      this.title = title;
      this.labels = labels;
      this.variable = variable;
      this.listener = listener;
      this.speed = speed > 0 ? speed : 1;
      // Text is wrapped to 220 pixels. Null text gives no lines, so paint and choose see an empty
      // array.
      this.lines = text == null ? new String[0] : wrap(text, 220);
   }

   static Dialog shop(Game game, boolean buying, short[] stock, Unit listener) {
      Dialog shop = new Dialog(game, SHOP, null, null, null, -1, listener, 0);
      shop.buying = buying;
      shop.ids = stock;
      // The labels start out null; refresh builds them before the screen is shown.
      shop.refresh();
      return shop;
   }

   static Dialog craft(Game game, short[] recipes, Unit listener) {
      Dialog craft = new Dialog(game, CRAFT, "\u5408\u6210", null, null, -1, listener, 0);
      craft.ids = recipes;
      craft.refresh();
      return craft;
   }

   static Dialog status(Game game) {
      Dialog status = new Dialog(game, STATUS, null, null, null, -1, null, 0);
      status.refresh();
      return status;
   }

   static Dialog credits(Game game, String[] lines, Unit portrait, int speed, Unit listener) {
      Dialog credits = new Dialog(game, CREDITS, null, null, null, -1, listener, speed);
      // The caller's lines are used as given, without wrapping.
      credits.lines = lines;
      credits.portrait = portrait;
      return credits;
   }

   public boolean isModal() {
      return this.kind != TIP;
   }

   /**
    * Closes the screen and resumes the script that opened it.
    */
   public void close() {
      // openDialog closes a replaced tip after the new screen is already installed. This check
      // keeps that close from taking the new screen off.
      if(this.game.getActiveDialog() == this) {
         this.game.openDialog(null);
      }

      // The status panel has no listener, so closing it resumes no script.
      if(this.listener != null) {
         this.listener.advanceScript();
      }
   }

   /**
    * Splits text into lines no wider than width; a '\n' also breaks the line.
    */
   static String[] wrap(String text, int width) {
      ObjectList lines = new ObjectList();
      int start = 0;
      // The loop runs to text.length() inclusive, so the last piece is emitted. If adding char i
      // makes the line wider than width, the line ends before i and char i starts the next one. A
      // '\n' ends the line and is skipped. Text that ends with '\n' therefore gets an empty last
      // line.
      for(int i = 0; i <= text.length(); ++i) {
         if(i == text.length() || text.charAt(i) == '\n' || FONT.substringWidth(text, start, i - start + 1) > width) {
            lines.add(text.substring(start, i));
            start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
         }
      }

      String[] result = new String[lines.size];
      lines.copyInto(result);
      return result;
   }

   /**
    * Rebuilds the shop's, craft menu's or status panel's list.
    */
   private void refresh() {
      ObjectList list = new ObjectList();
      Item[] owned = Unit.hero.getItems();
      // Status and sell lists follow the order of owned, so label index k is owned[k]; choose
      // relies on this. A sell price is half the price, rounded down.
      if(this.kind == STATUS || this.kind == SHOP && !this.buying) {
         for(int i = 0; owned != null && i < owned.length; ++i) {
            list.add(owned[i].name + (owned[i].isStackable() ? " x" + owned[i].count : "") + (owned[i].inUse ? " (\u88c5\u5907)" : "")
                  + (this.kind == SHOP ? " " + owned[i].price / 2 + "\u91d1" : ""));
         }
      } else {
         for(int i = 0; i < this.ids.length; ++i) {
            // Negative ids are left out of the list; idAt maps a list index back past them.
            if(this.ids[i] >= 0) {
               Item item = Game.items[this.ids[i]];
               String text = item.name;
               if(this.kind == SHOP) {
                  text += " " + item.price + "\u91d1";
               } else {
                  for(int j = 0; j < item.materials.length; ++j) {
                     text += (j == 0 ? ": " : "+") + Game.items[item.materials[j]].name;
                  }
               }

               list.add(text);
            }
         }
      }

      this.labels = new String[list.size];
      list.copyInto(this.labels);
      // Keeps the selection inside a list that shrank, for example after the last item was sold.
      // An empty list gives 0.
      if(this.selected >= this.labels.length) {
         this.selected = this.labels.length > 0 ? this.labels.length - 1 : 0;
      }
   }

   /**
    * The item id of list entry index: the stock or recipe ids skip the empty (-1) entries.
    */
   private int idAt(int index) {
      for(int i = 0; i < this.ids.length; ++i) {
         // index counts down only on non-empty entries. Example: ids {5, -1, 7} and index 1. Entry
         // 5 takes index from 1 to 0, -1 is passed over, and 7 matches, so 7 is returned.
         if(this.ids[i] >= 0 && index-- == 0) {
            return this.ids[i];
         }
      }

      // Past the last entry it gives -1; choose only calls it when the list is not empty.
      return -1;
   }

   /**
    * Runs one frame of the screen with this frame's keys.
    */
   public void update() {
      // The frame count since opening: the tip closes after 45 frames and its slide in paint
      // follows the same count.
      ++this.timer;
      if(this.kind == TIP) {
         if(this.timer > 45) {
            this.close();
         }

         return;
      }

      if(this.kind == CREDITS) {
         // Credits close when fire is pressed or once timer*speed passes (lines+12)*16. Example:
         // with 10 lines at speed 2 this is at frame 177.
         if(Game.isKeyPressed(16) || this.timer * this.speed > (this.lines.length + 12) * 16) {
            this.close();
         }

         return;
      }

      if(this.labels != null && this.labels.length > 0) {
         if(Game.isKeyPressed(4)) {
            // Adding length-1 before the modulo keeps the result non-negative. Example: with 3
            // entries, up from 0 gives 2.
            this.selected = (this.selected + this.labels.length - 1) % this.labels.length;
         } else if(Game.isKeyPressed(8)) {
            this.selected = (this.selected + 1) % this.labels.length;
         }
      }

      // On the shop, left or right switches between buying and selling and starts the new list at
      // its top.
      if(this.kind == SHOP && (Game.isKeyPressed(1) || Game.isKeyPressed(2))) {
         this.buying = !this.buying;
         this.selected = 0;
         this.refresh();
      }

      // Back leaves only the shop, status panel and craft menu, since the tip and credits returned
      // above. Text and menus need fire. When back and fire come on the same frame, only back
      // counts.
      if(Game.isKeyPressed(128) && this.kind >= SHOP) {
         this.close();
      } else if(Game.isKeyPressed(16)) {
         this.choose();
      }
   }

   private void choose() {
      Unit hero = Unit.hero;
      Item[] owned = hero.getItems();
      switch(this.kind) {
      case TEXT:
         // Text shows 4 lines a page. Example: with 6 lines, the first fire goes to page 1 (4 < 6)
         // and the second closes (8 >= 6).
         if(++this.page * 4 >= this.lines.length) {
            this.close();
         }
         return;
      case MENU:
         if(this.variable >= 0) {
            Game.scriptVars[this.variable] = (short)this.selected;
         }

         // This is set even without a variable, so code that reads Game.selectedIndex gets the
         // choice.
         Game.selectedIndex = this.selected;
         this.close();
         return;
      case SHOP:
         if(this.labels.length == 0) {
            return;
         }

         if(this.buying) {
            Item item = Game.items[this.idAt(this.selected)];
            // Money is checked first and taken only after addItem succeeds, so a refused item
            // costs nothing.
            if(Game.money < item.price) {
               Game.addMessage("\u91d1\u94b1\u4e0d\u8db3", 0xff0000);
               return;
            }

            if(!hero.addItem(item.id, 1)) {
               Game.addMessage(item.name + "\u8fc7\u591a", 0xff0000);
               return;
            }

            Game.money -= item.price;
            Game.addMessage("\u4e70\u5230" + item.name, 0x00ff00);
         } else {
            // owned[selected] is the entry shown, because the sell list follows owned; the hero
            // gets half the price, rounded down.
            Item item = owned[this.selected];
            Game.money += item.price / 2;
            hero.removeItem(item.id, 1);
            Game.addMessage("\u5356\u51fa" + item.name, 0x00ff00);
         }
         break;
      case STATUS:
         if(owned == null) {
            return;
         }

         // Equipment is put on or taken off; a potion is first put in its quick slot, then drunk;
         // anything else can't be used.
         Item item = owned[this.selected];
         // Types 1, 11 and 12 count as potions. Equipment goes to slot type-2 and a potion to slot
         // -1.
         boolean potion = item.type == 1 || item.type == 11 || item.type == 12;
         if(item.isEquipment() && item.inUse) {
            hero.unequipItem(item);
         } else if(item.isEquipment() || potion && !item.inUse) {
            hero.equipItem(item, potion ? -1 : item.type - 2);
         } else if(!potion || !hero.useItem(item)) {
            Game.addMessage("\u65e0\u6cd5\u4f7f\u7528", 0xff0000);
         }
         break;
      case CRAFT:
         if(this.labels.length == 0) {
            return;
         }

         Item recipe = Game.items[this.idAt(this.selected)];
         if(hero.craftItem(recipe)) {
            Game.addMessage("\u5408\u6210" + recipe.name, 0x00ff00);
         } else {
            Game.addMessage("\u6750\u6599\u4e0d\u8db3", 0xff0000);
         }
         break;
      default:
         break;
      }

      // Text and menus returned earlier; the item screens rebuild so the list shows the new stock,
      // count or equipped mark.
      this.refresh();
   }

   public void paint(Graphics g, int width, int height) {
      int lineH = FONT.getHeight() + 2;
      g.setFont(FONT);
      if(this.kind == TIP) {
         // Slides in from the right over 8 frames, and out again at the end.
         int shift = this.timer < 8 ? (8 - this.timer) * 30 : this.timer > 37 ? (this.timer - 37) * 30 : 0;
         box(g, 10 + shift, 60, width - 20, lineH * this.lines.length + 8);
         drawLines(g, this.lines, 0, this.lines.length, 16 + shift, 64, lineH);
         return;
      }

      if(this.kind == CREDITS) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         if(this.portrait != null) {
            this.portrait.draw(g, width / 2, 80, false, false);
         }

         // The lines start at the bottom of the screen and rise speed/2 pixels a frame. Math.max
         // stops them at y 90, below the portrait.
         int y = height - this.timer * this.speed / 2;
         drawLines(g, this.lines, 0, this.lines.length, width / 2 - 100, Math.max(y, 90), lineH);
         return;
      }

      // A text box holds at most 4 lines of the current page. Other screens size to their text
      // lines plus their labels.
      int rows = this.kind == TEXT ? Math.min(4, this.lines.length - this.page * 4) : this.lines.length + this.labels.length;
      // List screens are a fixed box from y 20. Text and menu boxes sit at the bottom, sized to
      // their rows plus a title row.
      int top = this.kind >= SHOP ? 20 : height - (rows + (this.title != null ? 1 : 0)) * lineH - 16;
      box(g, 4, top, width - 8, this.kind >= SHOP ? height - 40 : height - top - 4);
      int y = top + 4;
      if(this.title != null) {
         g.setColor(0xffff00);
         g.drawString(this.title, 12, y, Graphics.TOP | Graphics.LEFT);
         y += lineH;
      }

      if(this.kind == SHOP) {
         g.setColor(0xffff00);
         g.drawString((this.buying ? "\u4e70" : "\u5356") + "  " + Game.money + "\u91d1", 12, y, Graphics.TOP | Graphics.LEFT);
         y += lineH;
      } else if(this.kind == STATUS) {
         short[] stats = Unit.hero.stats;
         String[] panel = {"\u7b49\u7ea7 " + stats[16] + "  \u7ecf\u9a8c " + Game.experience + "/" + Game.nextLevelExp, "HP " + stats[2] + "/" + stats[4] + "  MP " + stats[3] + "/" + stats[5],
               "\u653b\u51fb " + stats[0] + "  \u9632\u5fa1 " + stats[1] + "  \u91d1 " + Game.money};
         drawLines(g, panel, 0, 3, 12, y, lineH);
         y += 3 * lineH;
      }

      if(this.kind == TEXT) {
         drawLines(g, this.lines, this.page * 4, rows, 12, y, lineH);
         return;
      }

      drawLines(g, this.lines, 0, this.lines.length, 12, y, lineH);
      y += this.lines.length * lineH;
      // At most 9 entries are drawn. Past entry 8 the selection stays in the last row; for
      // example, selected 12 shows entries 4 to 12.
      int first = Math.max(0, this.selected - 8);
      for(int i = first; i < this.labels.length && i < first + 9; ++i, y += lineH) {
         g.setColor(i == this.selected ? 0xffff00 : 0xffffff);
         g.drawString((i == this.selected ? "> " : "  ") + this.labels[i], 12, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static void box(Graphics g, int x, int y, int w, int h) {
      g.setColor(0x102040);
      g.fillRect(x, y, w, h);
      g.setColor(0xffffff);
      // The border is one pixel smaller so it lies inside the filled area.
      g.drawRect(x, y, w - 1, h - 1);
   }

   private static void drawLines(Graphics g, String[] lines, int first, int count, int x, int y, int lineH) {
      g.setColor(0xffffff);
      // Stopping at lines.length lets a last page shorter than count draw only the lines that
      // remain.
      for(int i = first; i < first + count && i < lines.length; ++i, y += lineH) {
         g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
