/*
 * Runs one random battle through every order of the command ring. The tests run in name order, and
 * each one carries on the battle left by the one before. Test a sets up the fight: enemies with
 * 9999 HP and no dodge, critical or skill use, and heroes with no critical. Each later test picks
 * a hero with the BattleTest helpers, presses keys through the numbered scene states, and checks
 * the message line, unit fields, money or item counts.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** Every order of the command ring, given in one random battle against two sturdy, harmless enemies. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest extends GameTestSupport {
    /**
     * These are the actionChoice values of the ring slots. Test a shows that the arrows do not
     * simply rotate: from ATTACK, LEFT gives ITEM, then RIGHT gives SKILL.
     */
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, DEFEND = 3, SHOP = 4, SPECIAL = 5;

    /**
     * Looked up again through reflection on every call, so a helper never holds on to a finished
     * battle screen.
     */
    static BattleScreen b() {
        return BattleTest.battle();
    }

    static int choice() {
        return intField(BattleTest.battle(), "actionChoice");
    }

    /** Waits for the result line of the action now running (the message shown over the battle). */
    static String result(final String prefix) {
        // The text prefix and one of the four listed scene states must hold in the same poll, so a
        // matching text alone does not end the wait.
        waitFor("result " + prefix, new Condition() {
            public boolean holds() {
                String m = BattleTest.text("messageText");
                return m != null && m.startsWith(prefix) && (BattleScreen.sceneState == 17 || BattleScreen.sceneState == 114
                        || BattleScreen.sceneState == 529 || BattleScreen.sceneState == 785);
            }
        });
        // The text is read again after the wait, so the caller gets the line as it stands on
        // return.
        return BattleTest.text("messageText");
    }

    /**
     * Searches the parallel id and count arrays and returns the count at the first matching slot.
     * An absent id or an empty inventory gives 0.
     */
    static int count(int itemId) {
        for (int i = 0; i < Game.party.itemIds.length; i++) {
            if (Game.party.itemIds[i] == itemId) {
                return Game.party.inventoryCounts[i];
            }
        }
        return 0;
    }

    @Test
    public void a_turnChoosesAReadyAllyThenTheRing() {
        // A fresh game, so later counts and HP start from the new-game party.
        newGame();
        for (int i = 0; i < 2; i++) {
            Creature h = Creature.instances[i];
            // No hero criticals, so the damage checked in later tests comes from plain hits.
            h.critChance = 0;
            h.attributes[4] = 0;
        }
        BattleTest.meetMonster();
        for (int i = 0; i < 2; i++) {
            Entity e = BattleTest.enemy(i);
            // Both HP fields start at 9999, so the damage of any hit reads as 9999 minus the
            // enemy's current stats[5].
            e.attributes[5] = e.stats[5] = 9999;
            // Index 3 is the dodge value, as BattleRulesTest.unit shows, so every blow lands.
            e.attributes[3] = e.stats[3] = 0;
            // An attack of 1 on both attack slots keeps the enemies from ending the battle during
            // the later tests.
            e.attributes[0] = e.attributes[1] = 1;
            e.critChance = 0;
            ((AnimationData) e).skillUseChance = 0;
        }
        // the speed gauges ordered every unit at the start
        for (int i = 1; i < BattleScreen.turnOrder.length; i++) {
            // turnRank never drops along turnOrder.
            assertTrue(BattleScreen.turnOrder[i - 1].turnRank <= BattleScreen.turnOrder[i].turnRank);
        }
        // both heroes are ready: down moves to 苏月, C opens her command ring
        press(DOWN);
        // With both heroes ready, one DOWN moves the focus from hero 0 to hero 1.
        assertSame(BattleTest.hero(1), b().focusedUnit);
        press(FIRE);
        // menuStep 1 means the ring is open, and a fresh ring starts on ATTACK.
        assertEquals(1, intField(BattleScreen.class, "menuStep"));
        assertEquals(ATTACK, choice());
        press(LEFT);
        assertEquals(ITEM, choice());
        press(RIGHT);
        assertEquals(SKILL, choice());
        press(UP);
        assertEquals(ATTACK, choice());
        press(UP);
        assertEquals(SHOP, choice());
        press(DOWN);
        assertEquals(ATTACK, choice());
        press(SOFT_RIGHT);
        // SOFT_RIGHT closes the ring back to step 0 without spending the turn.
        assertEquals(0, intField(BattleScreen.class, "menuStep"));
    }

    @Test
    public void b_attackChosenTargetAndGainRage() {
        BattleTest.chooseHero(0);
        BattleTest.command(ATTACK);
        press(FIRE);
        // Scene 1 is target choice. The DOWN below moves the focus from the first enemy to the
        // second.
        BattleTest.waitScene(1);
        press(DOWN);
        assertSame(BattleTest.enemy(1), b().focusedUnit);
        press(FIRE);
        String line = result("\u9020\u6210");
        // The shown number must equal the HP the second enemy actually lost.
        assertEquals("\u9020\u6210" + (9999 - BattleTest.enemy(1).stats[5]) + "\u4f24\u5bb3", line);
        // The hero's mp must reach exactly 10 after the attack, so the blow's rage gain is checked
        // too.
        waitFor("rage", new Condition() {
            public boolean holds() {
                return BattleTest.hero(0).mp == 10;
            }
        });
    }

    @Test
    public void c_skillsHealDamageAndBuff() {
        // 苏月: 回春术 on the wounded 林风
        BattleTest.waitMenu();
        // Hero 0 is wounded by 50 so the heal has room to work.
        BattleTest.hero(0).stats[5] -= 50;
        int hp = BattleTest.hero(0).stats[5];
        int inner = BattleTest.hero(1).innerPower;
        BattleTest.chooseHero(1);
        BattleTest.command(SKILL);
        press(FIRE);
        BattleTest.waitScene(2);
        // Scene 2 is the skill list, and the healing skill is hero 1's first entry.
        assertEquals("\u56de\u6625\u672f", ((String[]) field(b(), "menuItems"))[0]);
        press(FIRE);
        // Scene 33 is target choice for the skill. FIRE takes the focused target, hero 0 here, as
        // the HP check below shows.
        BattleTest.waitScene(33);
        press(FIRE);
        String line = result("\u6062\u590d");
        assertEquals("\u6062\u590d" + (BattleTest.hero(0).stats[5] - hp) + "\u751f\u547d", line);
        // The heal restores exactly 40 HP, and the line shows the same amount.
        assertEquals(hp + 40, BattleTest.hero(0).stats[5]);
        // The heal costs 10 inner power; the strike below costs 8.
        assertEquals(inner - 10, BattleTest.hero(1).innerPower);
        // next round: 林风's 破风剑 on the first enemy
        inner = BattleTest.hero(0).innerPower;
        BattleTest.chooseHero(0);
        BattleTest.command(SKILL);
        press(FIRE);
        BattleTest.waitScene(2);
        press(FIRE);
        BattleTest.waitScene(33);
        press(FIRE);
        line = result("\u9020\u6210");
        assertEquals("\u9020\u6210" + (9999 - BattleTest.enemy(0).stats[5]) + "\u4f24\u5bb3", line);
        assertEquals(inner - 8, BattleTest.hero(0).innerPower);
        // 苏月's 护体术 (second in her list) on herself: defence +20
        BattleTest.chooseHero(1);
        BattleTest.command(SKILL);
        press(FIRE);
        BattleTest.waitScene(2);
        // DOWN picks the second skill. At the target step, DOWN moves the focus to hero 1, the
        // caster.
        press(DOWN);
        press(FIRE);
        BattleTest.waitScene(33);
        press(DOWN);
        assertSame(BattleTest.hero(1), b().focusedUnit);
        press(FIRE);
        assertEquals("\u9632\u5fa1\u63d0\u5347", result("\u9632\u5fa1"));
        // The defence skill puts 20 into statBonus[1].
        assertEquals(20, BattleTest.hero(1).statBonus[1]);
        // 林风 left with his special alone: no skill to offer, confirm goes back
        Creature lin = BattleTest.hero(0);
        short[] skills = lin.skills;
        // Only the second skill is left, so the skill list has nothing to offer.
        lin.skills = new short[] {skills[1]};
        BattleTest.chooseHero(0);
        BattleTest.command(SKILL);
        press(FIRE);
        BattleTest.waitScene(2);
        // An empty list shows the message at once in scene 2, and FIRE returns to scene 0.
        assertEquals("\u6ca1\u6709\u4efb\u4f55\u6280\u80fd\u53ef\u4ee5\u4f7f\u7528", BattleTest.text("messageText"));
        press(FIRE);
        BattleTest.waitScene(0);
        // The full list is put back, since test g uses the special skill.
        lin.skills = skills;
    }

    @Test
    public void d_itemOnAnAllyIsConsumed() {
        BattleTest.waitMenu();
        // 10 HP, so the 80-point potion brings hero 0 to exactly 90.
        BattleTest.hero(0).stats[5] = 10;
        int potions = count(0);
        BattleTest.chooseHero(0);
        BattleTest.command(ITEM);
        press(FIRE);
        BattleTest.waitScene(3);
        assertEquals("\u91d1\u521b\u836f", ((String[]) field(b(), "menuItems"))[0]);
        press(FIRE);
        BattleTest.waitScene(49);
        press(FIRE);
        // One use gives two result lines, the item-used line and then the heal line, so they are
        // awaited in that order.
        assertEquals("\u4f7f\u7528\u91d1\u521b\u836f", result("\u4f7f\u7528"));
        assertEquals("\u6062\u590d80\u751f\u547d", result("\u6062\u590d"));
        assertEquals(90, BattleTest.hero(0).stats[5]);
        // The party item count goes down by exactly one.
        assertEquals(potions - 1, count(0));
    }

    @Test
    public void e_defendAddsFortyForTheRound() {
        int defence = BattleTest.hero(1).statBonus[1];
        BattleTest.chooseHero(1);
        BattleTest.command(DEFEND);
        press(FIRE);
        BattleTest.waitScene(4);
        // flags2 is set once the defend action runs.
        waitFor("defence", new Condition() {
            public boolean holds() {
                return BattleTest.hero(1).flags2;
            }
        });
        // Defending adds 40 on top of whatever bonus was there.
        assertEquals(defence + 40, BattleTest.hero(1).statBonus[1]);
        BattleTest.waitMenu();
        // When the menu comes back, the flag is cleared and the bonus has dropped below its raised
        // value.
        assertFalse(BattleTest.hero(1).flags2);
        assertTrue(BattleTest.hero(1).statBonus[1] < defence + 40);
    }

    @Test
    public void f_battleShopBuysAndOffersSilverBySms() {
        int money = Game.party.money;
        int potions = count(0);
        BattleTest.chooseHero(0);
        BattleTest.command(SHOP);
        // The SHOP slot is reached by the command helper, and choice confirms it before FIRE.
        assertEquals(SHOP, choice());
        press(FIRE);
        BattleTest.waitScene(5);
        press(FIRE);
        BattleTest.waitScene(81);
        // Two DOWNs move to the third shop entry. Scene 152 then shows the outcome line.
        press(DOWN, 2);
        press(FIRE);
        BattleTest.waitScene(152);
        assertEquals("\u8d2d\u4e70\u6210\u529f", BattleTest.text("currentLine"));
        // The purchase costs 80 and adds 2 of item 0.
        assertEquals(money - 80, Game.party.money);
        assertEquals(potions + 2, count(0));
        press(FIRE);
        BattleTest.waitScene(5);
        // 30 silver for one 40-silver potion: the SMS offer, refused by the billing service
        Game.party.money = 30;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        BattleTest.waitScene(151);
        assertTrue(BattleTest.text("dialogText").startsWith("\u60a8\u7684\u94f6\u5143\u4e0d\u8db3"));
        press(FIRE);
        assertEquals("GYMZ01", SmsConnection.lastText);
        // The refused charge leaves the dialog in scene 151, with money and items unchanged.
        assertEquals(151, BattleScreen.sceneState);
        assertEquals(30, Game.party.money);
        assertEquals(potions + 2, count(0));
        // Each SOFT_RIGHT backs out one level: the dialog to the shop list, then out of the shop.
        press(SOFT_RIGHT);
        BattleTest.waitScene(81);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // shopping took no turn
        BattleTest.waitMenu();
        // Both heroes are still on the ready list, so shopping did not use either turn.
        assertEquals(2, ((int[]) field(b(), "partyIndices")).length);
    }

    @Test
    public void g_specialAtFullRageOffersTheCapThenStrikesAll() {
        // A full bar of 100 rage makes the special order available once barFull turns true.
        BattleTest.hero(0).mp = 100;
        BattleTest.chooseHero(0);
        waitFor("full rage bar", new Condition() {
            public boolean holds() {
                return b().barFull;
            }
        });
        BattleTest.command(SPECIAL);
        press(FIRE);
        BattleTest.waitScene(2);
        assertEquals("\u5929\u96f7\u7834", ((String[]) field(b(), "menuItems"))[0]);
        // 150 rage is over the 100 cap: the free offer to lift it
        press(FIRE);
        // Confirming the special opens the offer dialog in scene 150 instead of casting. FIRE
        // accepts it, and scene 152 shows the result.
        BattleTest.waitScene(150);
        assertTrue(BattleTest.text("dialogText").startsWith("\u6740\u6c14\u4e0d\u8db3"));
        press(FIRE);
        BattleTest.waitScene(152);
        assertEquals("\u6012\u6c14\u4e0a\u9650\u5f00\u542f", BattleTest.text("currentLine"));
        // Accepting sets hardMode and raises hero 1's maxMp to 300.
        assertTrue(GameCanvas.hardMode);
        assertEquals(300, BattleTest.hero(1).maxMp);
        press(FIRE);
        BattleTest.waitScene(2);
        int hp0 = BattleTest.enemy(0).stats[5], hp1 = BattleTest.enemy(1).stats[5];
        press(FIRE);
        BattleTest.waitScene(33);
        press(FIRE);
        String line = result("\u9020\u6210");
        // The shown damage is the total HP lost by both enemies, and each must lose some.
        int dealt = hp0 - BattleTest.enemy(0).stats[5] + hp1 - BattleTest.enemy(1).stats[5];
        assertTrue(BattleTest.enemy(0).stats[5] < hp0 && BattleTest.enemy(1).stats[5] < hp1);
        assertEquals("\u9020\u6210" + dealt + "\u4f24\u5bb3", line);
        // Hero 0's mp reads 150 after the strike.
        assertEquals(150, BattleTest.hero(0).mp);
    }

    @Test
    public void h_fleeWithTheEscapeItem() {
        // Item 3 is the escape item; its count is taken before the flight.
        int charms = count(3);
        // nothing left that a battle can use: no item to offer, confirm goes back
        short[] ids = Game.party.itemIds, counts = Game.party.inventoryCounts;
        // Both arrays point at one empty array, which is enough since nothing is read from a
        // length-0 array.
        Game.party.itemIds = Game.party.inventoryCounts = new short[0];
        BattleTest.chooseHero(1);
        BattleTest.command(ITEM);
        press(FIRE);
        BattleTest.waitScene(3);
        assertEquals("\u6ca1\u6709\u4efb\u4f55\u9053\u5177\u53ef\u4ee5\u4f7f\u7528", BattleTest.text("messageText"));
        press(FIRE);
        BattleTest.waitScene(0);
        // The saved arrays go back before the real attempt.
        Game.party.itemIds = ids;
        Game.party.inventoryCounts = counts;
        BattleTest.chooseHero(1);
        BattleTest.command(ITEM);
        press(FIRE);
        BattleTest.waitScene(3);
        // The escape item is third in the battle item list, so the helper presses DOWN twice.
        assertEquals("\u9041\u5730\u7b26", ((String[]) field(b(), "menuItems"))[2]);
        press(DOWN, 2);
        // The first FIRE picks the item and the second confirms it. Scene 148 shows the flight
        // result.
        press(FIRE);
        press(FIRE);
        BattleTest.waitScene(148);
        assertEquals("\u9003\u8dd1\u6210\u529f", BattleTest.text("currentLine"));
        // The flight uses up one escape item.
        assertEquals(charms - 1, count(3));
        press(FIRE);
        // State 3 is the map, reached once the battle closes.
        waitState(3);
    }
}
