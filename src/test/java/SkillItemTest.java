/*
 * Exercises the hero's skills, quick potions, equipment, crafting, stat changes and item buffs
 * through keys and screens. Skill costs, cooldowns and level needs checked here match the rows of
 * Skill's table. owned finds an item in the hero's inventory by id. selected reads the open
 * dialog's private cursor by reflection, so tests can press DOWN until a given item is under it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SkillItemTest {
   private static Item owned(int id) {
      return Unit.hero.inventory.itemAt(Unit.hero.indexOfItemById(id));
   }

   @Test
   public void skillKillsAnEnemyAndARefusedSkillKeepsMp() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // A form change at the start puts the skills on their cooldown.
      Unit enemy = Play.standingEnemy(31);
      enemy.stats[2] = 1;
      int mp = hero.stats[3];
      // Key 1 casts skill 0, which costs 30 MP and strikes the enemy within four frames.
      Play.tap(Canvas.KEY_NUM1);
      Play.steps(4);
      assertEquals(mp - 30, hero.stats[3]);
      assertTrue(enemy.hasFlag(4));
      Play.steps(20);
      // Skill 2 needs level 3.
      Play.tap(Canvas.KEY_NUM7);
      // At level 1, key 7's skill is refused: MP is unchanged and the hero is not in state 3.
      assertEquals(mp - 30, hero.stats[3]);
      assertFalse(hero.state == 3);
   }

   @Test
   public void auraAndRingCarryTheSkillDamage() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // The 91 frames outlast the aura's 90-frame cooldown. Key 3 casts skill 1, whose type 10
      // effect holds the Skill object it came from.
      Unit enemy = Play.standingEnemy(91);
      int hp = enemy.stats[2];
      Play.tap(Canvas.KEY_NUM3);
      Unit aura = Play.find(10);
      assertSame(hero.skillList.elementAt(1), aura.skill);
      Play.steps(3);
      assertTrue(enemy.stats[2] < hp);
      // Skill 3 needs level 5: the ring of type 9 and its copies then strike.
      hero.stats[16] = 5;
      Play.steps(60);
      Play.tap(Canvas.KEY_NUM9);
      assertNotNull(Play.find(9));
      Play.steps(9);
      // More than six live type 9 units after nine frames shows that the ring has spread copies.
      int rings = 0;
      for(int i = 0; i < Game.spriteTotal; ++i) {
         if(Game.sprites[i].typeId == 9 && !Game.sprites[i].hasFlag(64)) {
            ++rings;
         }
      }

      assertTrue(rings > 6);
   }

   @Test
   public void potionHealsAndIsKeptAtFullHp() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      Item potion = Game.quickItems[0];
      assertEquals(0, potion.id);
      // At full HP the potion is kept and the count stays 5. At 100 HP one potion brings HP to 300
      // and the count goes to 4.
      Play.tap(Canvas.KEY_STAR);
      assertEquals(5, potion.count);
      hero.stats[2] = 100;
      Play.tap(Canvas.KEY_STAR);
      assertEquals(300, hero.stats[2]);
      assertEquals(4, potion.count);
      potion.count = 1;
      hero.stats[2] = 100;
      // Using the last potion empties quick slot 0 and removes item 0 from the inventory.
      Play.tap(Canvas.KEY_STAR);
      assertNull(Game.quickItems[0]);
      assertEquals(-1, hero.indexOfItemById(0));
      // The last of a potion goes, and another potion in its slot stays there.
      hero.addItem(0, 1);
      hero.addItem(1, 1);
      hero.equipItem(owned(1), -1);
      hero.removeItem(0, 1);
      assertSame(owned(1), Game.quickItems[0]);
   }

   @Test
   public void statusScreenEquipsAWeaponThatChangesForm() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // The form starts at 14. Equipping item 13 makes it 15, adds 45 to attack and takes item 12
      // out of use.
      assertEquals(14, Game.heroForm);
      int attack = hero.stats[0];
      hero.addItem(40, 1);
      hero.addItem(13, 1);
      Game.openStatusPanel(Play.game);
      // A material can't be used: it stays.
      while(hero.getItems()[Play.game.getActiveDialog() == null ? 0 : selected()].id != 40) {
         Play.down();
      }

      Play.fire();
      assertEquals(1, owned(40).count);
      while(hero.getItems()[selected()].id != 13) {
         Play.down();
      }

      Play.fire();
      assertEquals(15, Game.heroForm);
      assertEquals(15, hero.typeId);
      assertEquals(attack + 45, hero.stats[0]);
      assertFalse(owned(12).inUse);
      Play.tap(Canvas.KEY_NUM0);
      assertNull(Play.game.getActiveDialog());
   }

   private static int selected() throws Exception {
      java.lang.reflect.Field field = Dialog.class.getDeclaredField("selected");
      field.setAccessible(true);
      return field.getInt(Play.game.getActiveDialog());
   }

   /**
    * The merchant's shop sells the materials of the smith's recipes: 40 and 42 bought there, the
    * smith crafts item 7 of them, and refuses item 9 without its materials.
    */
   @Test
   public void smithCraftsBoughtMaterialsAndRefusesWithout() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      // Money is exactly the two prices, so buying both leaves 0.
      Game.money = Game.items[40].price + Game.items[42].price;
      Play.placeHero(160, 80);
      Play.awaitDialog(5);
      Play.fire();
      Play.fire();
      Play.fire();
      // 40 is the shop's twelfth item, 42 the fourteenth.
      for(int i = 0; i < 13; ++i) {
         Play.down();
         if(i == 10 || i == 12) {
            Play.fire();
         }
      }

      Play.tap(Canvas.KEY_NUM0);
      assertEquals(0, Game.money);
      // Placing the hero at 60,110 starts the smith's talk. FIRE, DOWN and FIRE then open the
      // craft menu.
      Play.placeHero(60, 110);
      assertNotNull(Play.awaitDialog(5));
      Play.fire();
      Play.down();
      Play.fire();
      // The craft menu's first recipe is item 7: materials 40 and 42.
      Play.fire();
      assertTrue(hero.indexOfItemById(7) >= 0);
      assertEquals(-1, hero.indexOfItemById(40));
      // Item 9 needs 8, 41 and 43.
      Play.down();
      Play.fire();
      assertEquals(-1, hero.indexOfItemById(9));
      Play.tap(Canvas.KEY_NUM0);
      assertNull(Play.game.getActiveDialog());
      // The smith's script has ended along with its screen.
      assertFalse(Game.sprites[5].scripting);
   }

   @Test
   public void applyStatAddsOrSets() throws Exception {
      Play.newGame();
      // With true the value is added, so stats[6] of 38 becomes 43; with false it is set, to 50.
      Game.applyStat(6, 5, true);
      assertEquals(43, Unit.hero.stats[6]);
      Game.applyStat(6, 50, false);
      assertEquals(50, Unit.hero.stats[6]);
   }

   @Test
   public void slowingRingPutsItsBuffOnTheStruckForAWhile() throws Exception {
      Play.newGame();
      Unit hero = Unit.hero;
      hero.addItem(28, 1);
      // Equipping item 28 into slot 4 gives the hero buff 3. A hit puts it active on the enemy's
      // allyBuffs[3], and 50 frames later that slot is null.
      hero.equipItem(owned(28), 4);
      assertNotNull(hero.ownBuffs[3]);
      Unit enemy = Play.standingEnemy(0);
      Play.tap(Play.game.getKeyCode(Canvas.RIGHT));
      Play.fire();
      assertTrue(enemy.allyBuffs[3].active);
      Play.steps(50);
      assertNull(enemy.allyBuffs[3]);
   }
}
