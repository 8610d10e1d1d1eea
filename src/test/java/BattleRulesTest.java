/*
 * Checks the battle rules in two parts. Test a calls skillTarget directly on Entity objects built
 * by unit. Tests b to e then share one scripted battle against the ghost, started in b and ended
 * in e, in name order. The refusal helper confirms an order the rules reject, reads the refusal
 * line in scene 152, and backs out so no turn is spent.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** The rules battles rest on: damage and critical, the skill refusals, no flight from a scripted battle, experience. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends GameTestSupport {
    /**
     * Attack goes into stats 0 and 1, defence into 2, dodge into 3 and critical into 4, with 100
     * HP in both HP slots.
     */
    static Entity unit(int attack, int defence, int dodge, int crit) {
        Entity e = new Entity();
        e.stats[0] = e.stats[1] = attack;
        e.stats[2] = defence;
        e.stats[3] = dodge;
        e.stats[4] = crit;
        e.stats[5] = e.attributes[5] = 100;
        return e;
    }

    /**
     * The first FIRE confirms the order and scene 152 shows the refusal. The next FIRE returns to
     * the list in scene 2, and SOFT_RIGHT closes it.
     */
    static void refusal(String expected) {
        press(FIRE);
        BattleTest.waitScene(152);
        assertEquals(expected, BattleTest.text("currentLine"));
        press(FIRE);
        BattleTest.waitScene(2);
        press(SOFT_RIGHT);
    }

    @Test
    public void a_damageIsAttackLessHalfDefenceDoubledOnACritical() {
        // 20 attack against 10 defence: 20 - 10 / 2 = 15, with flag 1 for a plain hit.
        int[] hit = unit(20, 0, 0, 0).skillTarget(unit(0, 10, 0, 0));
        assertEquals(15, hit[0]);
        assertEquals(1, hit[1]);
        // A critical value of 10000 forces the critical: 15 is doubled to 30, and flag 16 joins
        // flag 1.
        hit = unit(20, 0, 0, 10000).skillTarget(unit(0, 10, 0, 0));
        assertEquals(30, hit[0]);
        assertEquals(1 | 16, hit[1]);
        // A dodge value of 10000 beats even a certain critical: 0 damage and flag 2 alone.
        hit = unit(20, 0, 0, 10000).skillTarget(unit(0, 10, 10000, 0));
        assertEquals(0, hit[0]);
        assertEquals(2, hit[1]);
        // never less than one point
        assertEquals(1, unit(3, 0, 0, 0).skillTarget(unit(0, 50, 0, 0))[0]);
    }

    @Test
    public void b_skillRefusedWithoutInnerPowerOrRage() {
        newGame();
        // levels for test e, set before the battle reads them: 林风 at the cap, 苏月 at 4
        Creature.instances[0].level = GameCanvas.playerLevel;
        Creature.instances[1].level = 4;
        for (int i = 0; i < 2; i++) {
            Creature.instances[i].resetValues();
        }
        BattleTest.meetGhost();
        Creature lin = BattleTest.hero(0);
        // With no inner power, the first skill on the list is refused.
        lin.innerPower = 0;
        BattleTest.chooseHero(0);
        // Order 1 is the skill order and order 5 below is the special.
        BattleTest.command(1);
        press(FIRE);
        BattleTest.waitScene(2);
        refusal("\u5185\u529b\u4e0d\u8db3");
        // the cap lifted in an earlier game (hardMode) but this game's rage max is 100: a full bar is short of 天雷破's 150
        GameCanvas.hardMode = true;
        lin.mp = 100;
        BattleTest.chooseHero(0);
        waitFor("full rage bar", new Condition() {
            public boolean holds() {
                return BattleTest.battle().barFull;
            }
        });
        BattleTest.command(5);
        press(FIRE);
        BattleTest.waitScene(2);
        refusal("\u6012\u6c14\u4e0d\u8db3");
        // The refusals leave mp and innerPower untouched.
        assertEquals(100, lin.mp);
        assertEquals(0, lin.innerPower);
    }

    @Test
    public void c_noFlightFromAScriptedBattle() {
        // Reads the count at inventory slot 3 directly.
        int charms = Game.party.inventoryCounts[3];
        BattleTest.chooseHero(0);
        BattleTest.command(2);
        press(FIRE);
        BattleTest.waitScene(3);
        press(DOWN, 2);
        press(FIRE);
        press(FIRE);
        // Scene 114 shows that a scripted battle forbids flight. Afterwards the list returns in
        // scene 3 and the item is kept.
        BattleTest.waitScene(114);
        assertEquals("\u5267\u60c5\u6218\u6597\u4e0d\u53ef\u9003\u8dd1", BattleTest.text("currentLine"));
        press(FIRE);
        BattleTest.waitScene(3);
        assertEquals(charms, Game.party.inventoryCounts[3]);
        press(SOFT_RIGHT);
        BattleTest.waitMenu();
        // Both heroes are still ready, so the refused flight spent no turn.
        assertEquals(2, ((int[]) field(BattleTest.battle(), "partyIndices")).length);
    }

    @Test
    public void d_enemyCastsItsSkill() {
        AnimationData ghost = (AnimationData) BattleTest.enemy(0);
        // A skill chance of 100 and all of the weight on its first skill lead the ghost to cast
        // that skill.
        ghost.skillUseChance = 100;
        ghost.skillChances = new int[] {100, 0};
        // its one-target skill falls on whom the aggro points at
        BattleTest.hero(0).aggro = 0;
        // The higher aggro of hero 1 draws the one-target skill, as the last assertion checks.
        BattleTest.hero(1).aggro = 30000;
        // Both heroes defend to pass their turns and let the ghost act.
        for (int h = 0; h < 2; h++) {
            BattleTest.chooseHero(h);
            BattleTest.command(3);
            press(FIRE);
        }
        waitFor("the ghost's skill", new Condition() {
            public boolean holds() {
                return BattleScreen.sceneState == 113;
            }
        });
        assertEquals("\u7834\u98ce\u5251", BattleTest.text("messageText"));
        assertSame(ghost, field(BattleTest.battle(), "activeUnit"));
        assertSame(BattleTest.hero(1), ((Entity[]) field(BattleTest.battle(), "actionTargets"))[0]);
    }

    @Test
    public void e_experienceSharedAndLevelUpStopsAtTheCap() {
        BattleTest.waitMenu();
        Creature lin = BattleTest.hero(0), su = BattleTest.hero(1);
        lin.experience = 100000;
        // Exactly the level-4 threshold, so any experience gained lifts hero 1 a level.
        su.experience = GameUtil.levelExp[4];
        BattleTest.weaken(BattleTest.enemy(0));
        BattleTest.chooseHero(1);
        // Hero 1 makes the kill with a plain attack.
        BattleTest.command(0);
        press(FIRE);
        press(FIRE);
        BattleTest.waitScene(144);
        press(FIRE, ((String[]) field(BattleTest.battle(), "messageLines")).length + 1);
        BattleTest.waitScene(146);
        // 鬼将 (level 5) is worth 20, halved for a party averaging 5 levels above it: 10 to the killer,
        // and 4 x 10 shared by the two living heroes
        String[] exp = (String[]) field(BattleTest.battle(), "statusLines");
        assertEquals("\u6797\u98ce\uff1a\u7ecf\u9a8c+20", exp[0]);
        // Hero 0 gets the shared 20. Hero 1 gets 10 for the kill plus the shared 20, which makes
        // 30.
        assertEquals("\u82cf\u6708\uff1a\u7ecf\u9a8c+30", exp[1]);
        press(FIRE);
        BattleTest.waitScene(147);
        String[] ups = (String[]) field(BattleTest.battle(), "messageLines");
        assertEquals(2, ups.length);
        assertEquals("\u82cf\u6708\u5347\u52305\u7ea7", ups[0]);
        assertEquals("\u6280\u80fd\u5347\u7ea7\u5230\u56de\u6625\u672f", ups[1]);
        assertEquals(5, su.level);
        // The threshold is used up on levelling, so 30 remains from a start of exactly
        // levelExp[4].
        assertEquals(30, su.experience);
        assertEquals(6, su.skills[0]);
        // Max HP of level 5 is 90 plus 12 per level above 1, so 138, and HP is filled to it.
        assertEquals(90 + 12 * 4, su.attributes[5]);
        assertEquals(su.attributes[5], su.stats[5]);
        assertEquals(GameCanvas.playerLevel, lin.level);
        // 林风 is at the cap: the offer to lift it ("06"), refused, ends the battle as won
        press(FIRE, 2);
        BattleTest.waitScene(149);
        assertTrue(BattleTest.text("dialogText").startsWith("\u7b49\u7ea7\u5df2\u5230\u4e0a\u9650"));
        press(FIRE);
        // Refusing the charge sends this SMS text, and the battle then ends.
        assertEquals("GYMZ06", SmsConnection.lastText);
        waitFor("script resumed", new Condition() {
            public boolean holds() {
                return BattleTest.battle() == null;
            }
        });
        // Inventory.vars[8] is 0 after this won battle, while BattleTest shows 1 after a loss.
        assertEquals(0, Inventory.vars[8]);
        assertEquals(GameCanvas.playerLevel, lin.level);
    }
}
