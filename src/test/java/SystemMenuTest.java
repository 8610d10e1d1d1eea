/*
 * Drives the map's system menu and its hot keys through simulated key presses, then checks the
 * game's private state by reflection through the GameTestSupport helpers. JUnit runs the tests in
 * method-name order (a to h, so e runs before f and g), and they share one running game. Only the
 * first test calls startGame, and each later test starts on the map in state 3 where the one
 * before it left off. The tests set GameUtil flags, jade counts and positions directly to reach
 * each case without playing up to it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The system menu (left soft key on the map) and its rows 2-8, with the map keys 1, 9, *, #. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest extends GameTestSupport {
    /**
     * These are the MIDP key codes, which equal the character codes of '0', '1', '9', '*' and '#'.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_9 = 57, KEY_STAR = 42, KEY_POUND = 35;

    /** One key press, returning once a whole game frame has handled it. */

    /** 新游戏, then until the map has run ten frames in a row (the opening has played out). */
    static void startGame() {
        newGame();
        noStepBattles();
        // Polls until the map state 3 has lasted at least ten animation frames, so the first key
        // press reaches the map rather than the opening.
        waitFor("the map settled", new Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 3 && intField(game(), "animFrame") >= 10;
            }
        });
    }

    static GameCanvas game() {
        return GameCanvas.instance;
    }

    static int menuRow() {
        return intField(game(), "menuIndex");
    }

    static boolean flag(String name) {
        // Casts to Boolean, so naming a field of any other type throws ClassCastException.
        return ((Boolean) field(game(), name)).booleanValue();
    }

    /** On the map: opens the menu and confirms row n. */
    static void openRow(int n) {
        press(SOFT_LEFT);
        assertEquals(8, GameCanvas.currentState);
        // The menu opens on row 0 (test a checks this), so n DOWN presses select row n.
        press(DOWN, n);
        assertEquals(n, menuRow());
        press(SOFT_LEFT);
    }

    static String joined(String[] lines) {
        // Joins the lines with no separator so the result can be compared with the unsplit source
        // text, provided the line splitting drops no characters.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /** Closes the map's message box with the confirm key. */
    static void waitMessageGone() {
        // Asserts that a message is showing first, so a missing message fails here and not as a
        // later, confusing state mismatch.
        assertTrue(GameCanvas.hasMessage);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.hasMessage);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void a_menuOpensWrapsAndCloses() {
        startGame();
        press(SOFT_LEFT);
        assertEquals(8, GameCanvas.currentState);
        assertEquals(2, intField(game(), "screenMode"));
        assertEquals(0, menuRow());
        // UP from row 0 wraps to row 8, and DOWN from row 8 wraps back to 0, so the menu has nine
        // rows.
        press(UP);
        assertEquals(8, menuRow());
        press(DOWN);
        assertEquals(0, menuRow());
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void b_storyChapterLockedUntilItsFlag() {
        // With flag 17 cleared, isUnlocked(0) must report story chapter 0 as locked.
        GameUtil.flags[17] = 0;
        openRow(2);
        assertEquals(1, intField(game(), "subMode"));
        // confirming a row keeps every member in the party list
        java.util.List party = java.util.Arrays.asList((Object[]) field(game(), "party"));
        assertTrue(party.contains(game().player.members[0]) && party.contains(game().player.members[1]));
        // Confirming a locked chapter still opens a detail view with lines.
        press(SOFT_LEFT);
        assertTrue(flag("isDetailOpen"));
        assertNotNull(field(game(), "detailLines"));
        assertFalse(((Boolean) invoke("isUnlocked", 0)).booleanValue());
        press(SOFT_RIGHT);
        assertFalse(flag("isDetailOpen"));
        GameUtil.flags[17] = 1;
        assertTrue(((Boolean) invoke("isUnlocked", 0)).booleanValue());
        press(SOFT_LEFT);
        assertEquals(GameUtil.storyTexts[0], joined((String[]) field(game(), "detailLines")));
        // The first SOFT_RIGHT closes the detail, the second leaves the chapter list (subMode back
        // to 0), and the third at 104 closes the menu.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, intField(game(), "subMode"));
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void c_elderTalkUnlocksGlossaryWordAndChapter() {
        assertEquals(0, GameUtil.glossaryUnlocked[0]);
        assertEquals(0, GameUtil.flags[18]);
        // key 0 on the keyword of the elder's dialogue; yes to his question
        GameObject.playerObject.x = 160;
        GameObject.playerObject.y = 108;
        press(UP);
        press(FIRE);
        waitState(9);
        // Presses 0 once, when a keyword is matched and the glossary word is still locked;
        // otherwise it presses FIRE to page on and answer yes. The bound of 60 lets a stuck
        // dialogue fail the assertions instead of hanging the run.
        for (int i = 0; i < 60 && GameCanvas.currentState != 3; i++) {
            press(GameCanvas.keyMatched && GameUtil.glossaryUnlocked[0] == 0 ? KEY_0 : FIRE);
        }
        assertEquals(3, GameCanvas.currentState);
        assertEquals(1, GameUtil.glossaryUnlocked[0]);
        assertEquals(1, GameUtil.flags[18]);

        openRow(3);
        press(SOFT_LEFT);
        assertEquals(GameUtil.keywords[0][1], joined((String[]) field(game(), "detailLines")));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // After backing out of the glossary, UP moves to row 2 and SOFT_LEFT enters the chapter
        // list while the menu row stays 2. DOWN then selects chapter 1, which flag 18 has just
        // unlocked.
        press(UP);
        press(SOFT_LEFT);
        assertEquals(2, menuRow());
        press(DOWN);
        assertTrue(((Boolean) invoke("isUnlocked", 1)).booleanValue());
        press(SOFT_LEFT);
        assertEquals(GameUtil.storyTexts[1], joined((String[]) field(game(), "detailLines")));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void d_carryTeammateFromMenuAndKey1() {
        // Row 4 closes the menu straight back to the map, with the teammate list shown
        // (needsRedraw2).
        openRow(4);
        assertEquals(3, GameCanvas.currentState);
        assertTrue(game().needsRedraw2);
        press(DOWN);
        assertEquals(1, GameCanvas.activeSlot);
        press(SOFT_LEFT);
        assertFalse(game().needsRedraw2);
        assertTrue(GameCanvas.hasItems);
        assertEquals(1, GameObject.attackStyle);
        // the carried member gets back 1 HP every animDelay frames
        final Creature carried = Creature.instances[1];
        // Drops HP to 10 so that any regain can be seen while she is carried.
        carried.stats[5] = 10;
        waitFor("HP regained while carried", new Condition() {
            public boolean holds() {
                return carried.stats[5] > 10;
            }
        });
        // key 1: the same list; the hero's row puts her down
        press(KEY_1);
        assertTrue(game().needsRedraw2);
        // UP selects the hero's row, and confirming it puts the teammate down.
        press(UP);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.hasItems);
        assertEquals(0, GameObject.attackStyle);
        // Resets the slot and the creature so later tests find the party as it was.
        GameCanvas.activeSlot = 0;
        carried.resetState();
    }

    @Test
    public void g_lightOnlyOnDarkMapForOneJade() {
        // village: not dark, refused
        GameCanvas.coinCount2 = 2;
        press(KEY_9);
        assertTrue(game().finished);
        press(SOFT_LEFT);
        assertEquals("\u6ca1\u6709\u5f00\u542f\u7684\u5fc5\u8981", GameCanvas.errorText);
        assertEquals(2, GameCanvas.coinCount2);
        waitMessageGone();
        // through the east door into the cave
        GameObject.playerObject.x = 340;
        GameObject.playerObject.y = 120;
        // Holds RIGHT with keyPressed, not press, so the player keeps walking through the door
        // until level 1 has loaded; the key is released afterwards.
        GameCanvas.keyInput.keyPressed(RIGHT);
        waitFor("the cave", new Condition() {
            public boolean holds() {
                return game().currentLevel == 1 && GameCanvas.currentState == 3;
            }
        });
        GameCanvas.keyInput.keyReleased(RIGHT);
        frames(3);
        // hasBackground is true in the cave and becomes false once it is lit, so the test reads it
        // as the darkness.
        assertTrue(game().hasBackground);
        // no jade: refused, still dark
        GameCanvas.coinCount2 = 0;
        openRow(5);
        assertTrue(game().finished);
        press(SOFT_LEFT);
        assertEquals("\u60a8\u7684\u901a\u7075\u7389\u4e0d\u8db3", GameCanvas.errorText);
        assertTrue(game().hasBackground);
        waitMessageGone();
        // one jade: lit
        GameCanvas.coinCount2 = 1;
        // With exactly one jade the light succeeds and uses it up, 1 to 0.
        press(KEY_9);
        press(SOFT_LEFT);
        assertEquals("\u5df2\u5f00\u542f\u7167\u660e", GameCanvas.errorText);
        assertFalse(game().hasBackground);
        assertEquals(0, GameCanvas.coinCount2);
        waitMessageGone();
    }

    @Test
    public void f_storyHintFromMenuAndPound() {
        // Story step 3 selects helpTexts[3] as the hint shown by row 6.
        Inventory.state[7] = 3;
        openRow(6);
        assertEquals(3, GameCanvas.currentState);
        assertTrue(game().loading);
        assertEquals(GameUtil.helpTexts[3], joined(game().descLines));
        while (game().loading) {
            press(SOFT_LEFT);
        }
        press(KEY_POUND);
        assertTrue(game().loading);
        // Each press pages two lines: for example, 5 lines give i = 0, 2, 4, three presses, after
        // which the hint must be closed.
        for (int i = 0; i < game().descLines.length; i += 2) {
            press(SOFT_LEFT);
        }
        assertFalse(game().loading);
        assertEquals(3, GameCanvas.currentState);
    }

    @Test
    public void e_clearMonstersForOneJade() {
        GameCanvas.coinCount2 = 0;
        press(KEY_STAR);
        // With no jade the star key still opens the prompt, and confirming it shows a refusal
        // without changing the count.
        assertTrue(game().needsRedraw);
        press(SOFT_LEFT);
        assertEquals("\u60a8\u5f53\u524d\u6ca1\u6709\u901a\u7075\u7389", field(game(), "messageText"));
        assertEquals(0, GameCanvas.coinCount2);
        press(SOFT_LEFT);
        assertEquals(3, GameCanvas.currentState);

        GameObject[] objects = ((Level) field(game(), "battleView")).objects;
        int awake = 0;
        for (int i = 0; i < objects.length; i++) {
            // Counts the awake monsters (kind 0); the assertion that follows requires at least
            // one, or the experience check would pass trivially.
            if (objects[i].kind == 0 && objects[i].awake) {
                awake++;
            }
        }
        assertTrue(awake > 0);
        for (int i = 0; i < objects.length; i++) {
            // Every object gets the same wait so the clear acts on a known state.
            objects[i].waitTicks = 400; // as after an earlier sleep
        }
        int exp0 = Creature.instances[0].experience;
        int exp1 = Creature.instances[1].experience;
        GameCanvas.coinCount2 = 1;
        openRow(7);
        assertTrue(game().needsRedraw);
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.coinCount2);
        // Each awake monster gives 50 experience to both members; for example, 3 awake gives +150
        // each.
        assertEquals(exp0 + awake * 50, Creature.instances[0].experience);
        assertEquals(exp1 + awake * 50, Creature.instances[1].experience);
        waitState(3);
        frames(5);
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].kind == 0) {
                assertFalse(objects[i].awake);
            }
        }
    }

    @Test
    public void h_musicSwitchAndBackToTitleWithoutSaving() throws Exception {
        // Sound starts off and stopped, so the first confirm on the switch turns it on.
        GameUtil.soundOn = false;
        GameUtil.stopSound();
        openRow(8);
        assertEquals(1, intField(game(), "subMode"));
        press(SOFT_LEFT);
        assertTrue(GameUtil.soundOn);
        assertEquals(Player.STARTED, GameUtil.music.getState());
        press(SOFT_LEFT);
        assertFalse(GameUtil.soundOn);
        assertNull(GameUtil.music);

        // MIDP raises a record store's version on each change, so an unchanged version after
        // returning to the title shows that nothing was saved.
        RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
        int version = store.getVersion();
        store.closeRecordStore();
        press(DOWN);
        press(SOFT_LEFT);
        // This entry opens a confirmation submenu, and SOFT_RIGHT cancels it without leaving the
        // menu (state 8).
        assertTrue(GameCanvas.isSubMenuOpen);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.isSubMenuOpen);
        assertEquals(8, GameCanvas.currentState);
        press(DOWN);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitState(13);
        store = RecordStore.openRecordStore("ark_gy02", true);
        assertEquals(version, store.getVersion());
        store.closeRecordStore();
    }

    static Object invoke(String name, int arg) {
        try {
            // Looks up the private GameCanvas method by name with one int parameter and calls it
            // on the running instance. Any failure, including an exception thrown inside the
            // method, is rethrown as a RuntimeException that carries only its text.
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, new Class[] {int.class});
            m.setAccessible(true);
            return m.invoke(game(), new Object[] {new Integer(arg)});
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
