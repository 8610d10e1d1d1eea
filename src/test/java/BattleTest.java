import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** Random and scripted battles as the map starts them: victory, defeat, results. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestSupport {

    // ---- helpers shared by the battle test classes

    /** One key, then waits until a frame has taken it and ended (slow machines lose no keys). */

    public static BattleScreen battle() {
        // Null while no battle runs; the waits below rely on that to tell when a battle starts or
        // ends.
        return (BattleScreen) field(GameCanvas.instance, "battleScene");
    }

    public static String text(String name) {
        return (String) field(battle(), name);
    }

    public static void waitScene(final int s) {
        waitFor("battle state " + s, new Condition() {
            public boolean holds() {
                return battle() != null && BattleScreen.sceneState == s;
            }
        });
        // One more frame, so the state's first frame has run before the caller reads fields or
        // presses keys.
        frames(1);
    }

    /** Waits until an ally may be chosen (step 0 of the player's turn). */
    public static void waitMenu() {
        waitFor("party menu", new Condition() {
            public boolean holds() {
                BattleScreen b = battle();
                // Keys reach the ally choice only in scene 0 at phase 0 and step 0, with at least
                // one ready ally and the step's entry already done.
                return b != null && BattleScreen.sceneState == 0 && intField(b, "playerPhase") == 0
                        && intField(BattleScreen.class, "menuStep") == 0 && ((int[]) field(b, "partyIndices")).length > 0
                        && !((Boolean) field(b, "stateEntered")).booleanValue();
            }
        });
        frames(1);
    }

    public static Creature hero(int i) {
        return (Creature) battle().allyTeam.members[i];
    }

    public static Entity enemy(int i) {
        return battle().enemyTeam.members[i];
    }

    /** Step 0: the ready ally that is hero h (moving down the ready list), then the command ring. */
    public static void chooseHero(int h) {
        waitMenu();
        int[] ready = (int[]) field(battle(), "partyIndices");
        int at = 0;
        // Assumes hero h is in the ready list; a fallen or already ordered hero runs past the end
        // of the array.
        while (ready[at] != h) {
            at++;
        }
        // Adding the length keeps the count non-negative, since % keeps the sign: ready {0,1},
        // cursor at 1, h 0 gives (0 - 1 + 2) % 2 = 1 press.
        press(DOWN, (at - intField(battle(), "selectIndex") + ready.length) % ready.length);
        press(FIRE);
    }

    /** On the open ring: back to 攻击 (it keeps the last order), then to order c (0 攻击 .. 5 特技). */
    public static void command(int c) {
        int now = intField(battle(), "actionChoice");
        // Back to order 0 first: DOWN from 4 or 5, UP from 1 to 3.
        if (now != c && now != 0) {
            press(now >= 4 ? DOWN : UP);
        }
        // One key from order 0; the assert below fails if the ring landed elsewhere.
        if (c != 0 && intField(battle(), "actionChoice") != c) {
            press(c == 1 ? DOWN : c == 2 ? LEFT : c == 3 ? RIGHT : UP);
        }
        assertEquals(c, intField(battle(), "actionChoice"));
    }

    /** The party walks into the wandering monster of the first map; ends on the first order. */
    public static void meetMonster() {
        // Awake, the monster moves; holding RIGHT two frames faces the party east before it is set
        // 24 px to the monster's left.
        GameObject monster = GameObject.playerObject.level.objects[13];
        monster.awake = true;
        GameCanvas.keyInput.keyPressed(RIGHT);
        frames(2);
        GameObject.playerObject.x = monster.x - 24;
        GameObject.playerObject.y = monster.y;
        waitEncounter(RIGHT);
        waitMenu();
    }

    /** The catch flashes (state 15) into the battle's loading (state 5); the walking key is let go. */
    static void waitEncounter(int key) {
        waitFor("the encounter flash", new Condition() {
            public boolean holds() {
                // Both states count because the short flash can be over between two polls.
                return GameCanvas.currentState == 15 || GameCanvas.currentState == 5;
            }
        });
        // Let go here, so the held walking key does not reach the battle.
        GameCanvas.keyInput.keyReleased(key);
        waitState(5);
    }

    /** One hit kills, no dodging: keeps the battle short and certain. */
    public static void weaken(Entity unit) {
        // stats[5] is the current HP that loseTheNextBlow reads as "1 HP"; index 3 is zeroed in
        // stats and attributes alike.
        unit.stats[5] = 1;
        unit.stats[3] = 0;
        unit.attributes[3] = 0;
    }

    /** Talks to the ghost general (script 12): his line, then the scripted battle (command 31). */
    public static void meetGhost() {
        GameObject.playerObject.x = 48;
        GameObject.playerObject.y = 276;
        // A few frames for the placement to take before the talk key.
        frames(3);
        press(FIRE);
        waitState(9);
        waitFor("the scripted battle", new Condition() {
            public boolean holds() {
                // Each poll pages one more line until the battle exists.
                press(FIRE);
                return battle() != null;
            }
        });
        waitMenu();
    }

    /** Hero 1 has fallen, hero 0 defends with 1 HP: the enemy's next blow ends the battle. */
    public static void loseTheNextBlow() {
        hero(1).stats[5] = 0;
        // After HP is set to 0 the hero's state is refreshed, so the battle counts him as fallen
        // and only hero 0 is ready.
        hero(1).refreshState();
        weaken(hero(0));
        chooseHero(0);
        // Order 3 is the defence; the enemy's blow still takes the last 1 HP.
        command(3);
        press(FIRE);
    }


    // ---- tests

    @Test
    public void a_randomBattleWonPaysAndReturnsToTheMap() {
        newGame();
        int money = Game.party.money;
        meetMonster();
        int x = GameObject.playerObject.x, y = GameObject.playerObject.y;
        assertEquals(1, GameCanvas.instance.aimDirection);
        assertEquals("\u5c71\u8d3c", enemy(0).name);
        assertEquals("\u91ce\u72fc", enemy(1).name);
        for (int i = 0; i < 2; i++) {
            // A certain drop, so the pickup line and the new equipment id below always appear.
            weaken(enemy(i));
            ((AnimationData) enemy(i)).dropEquipChance = 100;
        }
        // 林风 strikes 山贼 (worth 3), 苏月 strikes 野狼 (worth 4)
        for (int h = 0; h < 2; h++) {
            chooseHero(h);
            command(0);
            // First FIRE confirms the order, the second the target under the cursor.
            press(FIRE);
            press(FIRE);
        }
        // Scene 144 shows the victory and its rewards.
        waitScene(144);
        assertEquals("\u6218\u6597\u80dc\u5229", text("currentLine"));
        String[] lines = (String[]) field(battle(), "messageLines");
        assertEquals("\u83b7\u53d640\u5143", lines[0]);
        assertTrue(java.util.Arrays.asList(lines).contains("\u62fe\u53d6\u94c1\u5200"));
        assertEquals(money + 40, Game.party.money);
        // The picked equipment is the last entry of the list.
        assertEquals(4, Game.party.equipIds[Game.party.equipIds.length - 1]);
        // Pages through every reward line, then one more to go on.
        press(FIRE, lines.length + 1);
        waitScene(146);
        // the killer's share plus 4 x that split by the two living heroes
        String[] exp = (String[]) field(battle(), "statusLines");
        // Worked: 4 x (3 + 4) = 28 split by two is 14, so 3 + 14 = 17 and 4 + 14 = 18.
        assertEquals("\u6797\u98ce\uff1a\u7ecf\u9a8c+17", exp[0]);
        assertEquals("\u82cf\u6708\uff1a\u7ecf\u9a8c+18", exp[1]);
        press(FIRE);
        waitScene(147);
        String[] ups = (String[]) field(battle(), "messageLines");
        assertEquals("\u6797\u98ce\u5347\u52302\u7ea7", ups[0]);
        assertEquals(2, hero(1).level);
        press(FIRE, ups.length);
        // Back on the map on the very tile where the battle began.
        waitState(3);
        assertEquals(x, GameObject.playerObject.x);
        assertEquals(y, GameObject.playerObject.y);
    }

    @Test
    public void b_scriptedBattleLostGivesOneWithoutARevive() {
        meetGhost();
        assertEquals("\u9b3c\u5c06", enemy(0).name);
        loseTheNextBlow();
        // Scene 145 is the defeat.
        waitScene(145);
        assertEquals("\u961f\u4f0d\u5168\u706d", text("currentLine"));
        // A value the battle never writes, so the asserts below show the outcome came from this
        // battle.
        Inventory.vars[8] = 9;
        press(FIRE);
        waitFor("script resumed", new Condition() {
            public boolean holds() {
                return battle() == null;
            }
        });
        assertEquals(1, Inventory.vars[8]);
        // The script's defeat flag stays unset on a loss.
        assertEquals(0, Inventory.vars[11]);
    }

    @Test
    public void c_scriptedBattleWonGivesZero() {
        // the rest of the script: his last line, then the party is restored (command 48)
        waitFor("map", new Condition() {
            // Continues from the previous test: pages through the script until the map returns.
            public boolean holds() {
                press(FIRE);
                return GameCanvas.currentState == 3;
            }
        });
        // HP back at its maximum after the script restores the party.
        assertEquals(Creature.instances[1].attributes[5], Creature.instances[1].stats[5]);
        meetGhost();
        weaken(enemy(0));
        chooseHero(0);
        command(0);
        press(FIRE);
        press(FIRE);
        waitScene(144);
        String[] lines = (String[]) field(battle(), "messageLines");
        assertEquals("\u83b7\u53d6300\u5143", lines[0]);
        assertEquals("\u62fe\u53d6\u56de\u6625\u6563", lines[1]);
        waitFor("script resumed", new Condition() {
            public boolean holds() {
                press(FIRE);
                return battle() == null;
            }
        });
        // 0 is the won outcome, against 1 for the loss.
        assertEquals(0, Inventory.vars[8]);
        // the script goes on along its "won" branch
        waitFor("ghost defeated", new Condition() {
            public boolean holds() {
                return Inventory.vars[11] == 1;
            }
        });
    }

    @Test
    public void d_randomBattleLostOffersReviveThenTitle() {
        // Continues from the previous test, which ends on the map.
        waitState(3);
        meetMonster();
        loseTheNextBlow();
        waitScene(145);
        press(FIRE);
        // Scene 153 offers the paid revive; FIRE accepts it and sends the order checked below.
        waitScene(153);
        assertTrue(((String) field(battle(), "dialogText")).startsWith("\u590d\u6d3b\u5168\u4f53\u961f\u53cb"));
        press(FIRE);
        assertEquals("GYMZ05", SmsConnection.lastText);
        // With no revive, the game goes back to the title.
        waitState(13);
    }

    @Test
    public void e_walkingStartsBattlesInTheCaveOnly() {
        // a new game from the title
        splashToMenu();
        press(SOFT_LEFT);
        waitState(3);
        frames(3);
        // No step battles on the first map: 30 frames of walking stay in state 3.
        assertFalse(GameCanvas.stepBattles);
        hold(DOWN, 30);
        assertEquals(3, GameCanvas.currentState);
        MapWalkTest.place(344, 112);
        // through the east door and on into the cave's east wall: every frame with the key held rolls for a battle
        GameCanvas.keyInput.keyPressed(RIGHT);
        waitEncounter(RIGHT);
        assertEquals(1, MapWalkTest.level().levelId);
        assertTrue(GameCanvas.stepBattles);
        int x = GameObject.playerObject.x, y = GameObject.playerObject.y;
        waitMenu();
        assertEquals(1, GameCanvas.instance.aimDirection);
        for (int h = 0; h < 2; h++) {
            weaken(enemy(h));
            chooseHero(h);
            command(0);
            press(FIRE);
            press(FIRE);
        }
        waitFor("back on the map", new Condition() {
            public boolean holds() {
                press(FIRE);
                return GameCanvas.currentState == 3;
            }
        });
        assertEquals(1, MapWalkTest.level().levelId);
        assertEquals(x, GameObject.playerObject.x);
        assertEquals(y, GameObject.playerObject.y);
    }

    @Test
    public void f_anAutoBattleEndsWithItsOutcome() throws InterruptedException {
        UpdateContext troop = new UpdateContext(0);
        troop.members[0] = (AnimationData) AnimationData.ALL[troop.ids[0]].copy();
        weaken(troop.members[0]);
        // The true flag makes it an auto battle; it needs no keys, so enter() is run on its own
        // thread and the test waits on it.
        final BattleScreen auto = new BattleScreen(GameCanvas.instance, Game.party, troop, 0, 0, 0, true, null, null, null);
        Thread fight = new Thread() {
            public void run() {
                auto.enter();
            }
        };
        // A daemon thread, so a battle that never ends cannot keep the test JVM alive; the join is
        // capped at 10 s.
        fight.setDaemon(true);
        fight.start();
        fight.join(10000);
        assertFalse("the auto battle still runs", fight.isAlive());
        assertEquals(0, auto.pendingState);
    }
}
