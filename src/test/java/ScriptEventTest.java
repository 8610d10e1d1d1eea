/*
 * Drives the village's scripted talks through the running MIDlet: each test places the hero,
 * presses keys and waits for overlay numbers, then checks the dialogue text, money, flags and
 * inventory the script changed. The tests run in name order and share one game, so each starts
 * from what the one before left: a leaves the elder's yes/no question open for b, c sets flag 18
 * that f expects, and f's fresh game is the party g edits. Placing, overlay waits and script
 * finishing come from MapWalkTest; title and save helpers come from SaveLoadTest.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Talking to the village's people: dialogue pages, a keyword, yes/no and menu choices, captions, a cut-scene. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEventTest extends GameTestSupport {

    private static int cursorY() {
        return GameCanvas.instance.cursorY;
    }

    private static int money() {
        return GameCanvas.instance.player.money;
    }

    /**
     * Joins every dialogue line with no separator, so the indexOf checks also find a phrase split
     * across two lines.
     */
    private static String text() {
        StringBuffer b = new StringBuffer();
        String[] lines = GameCanvas.instance.descLines;
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /** Stands below the elder and presses OK: the elder's dialogue opens. */
    private static void talkToElder() {
        MapWalkTest.place(160, 100);
        press(FIRE);
        // Overlay 4 is the dialogue box; the header check proves the right speaker answered.
        MapWalkTest.waitOverlay(4);
        assertEquals("\u6751\u957f", GameCanvas.instance.headerText);
    }

    @Test
    public void a_dialogueShowsTwoLinesPerConfirmAndKeyZeroExplainsTheKeyword() {
        newGame();
        talkToElder();
        // At least three lines are needed for a second page to exist.
        assertTrue(GameCanvas.instance.descLines.length >= 3);
        assertEquals(0, cursorY());
        press(SOFT_LEFT);
        assertEquals(2, cursorY());
        // Frame index 4 means pages remain; toQuestion keys off this value.
        assertEquals(4, GameCanvas.frameIndex);
        // page 2 holds 通灵玉: key 0 opens its explanation and unlocks the glossary entry
        assertEquals(0, GameUtil.glossaryUnlocked[0]);
        press('0');
        assertTrue(GameCanvas.listMode);
        assertEquals(1, GameUtil.glossaryUnlocked[0]);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.listMode);
        assertEquals(2, cursorY());
        // after the last page: the yes/no question
        toQuestion();
    }

    private static void toQuestion() {
        // At most five confirms, so a dialogue that never leaves frame 4 stops at the waitOverlay
        // below instead of looping here.
        for (int i = 0; i < 5 && GameCanvas.frameIndex == 4; i++) {
            press(SOFT_LEFT);
        }
        MapWalkTest.waitOverlay(7);
    }

    @Test
    public void b_answeringNoTakesTheOtherBranch() {
        // Starts on the question a left open: SOFT_RIGHT answers no.
        int gold = money();
        press(SOFT_RIGHT);
        MapWalkTest.waitOverlay(4);
        assertTrue(text().indexOf("\u518d\u60f3\u60f3\u529e\u6cd5") >= 0);
        MapWalkTest.finishScript();
        assertEquals(gold, money());
        // The no branch leaves flag 18 at 0; c's yes sets it to 1.
        assertEquals(0, GameUtil.flags[18]);
    }

    @Test
    public void c_answeringYesGivesMoneyJadeExperienceAndOpensAChapter() {
        int gold = money();
        int jade = GameCanvas.coinCount2;
        int exp = Creature.instances[0].experience;
        talkToElder();
        toQuestion();
        press(SOFT_LEFT);
        MapWalkTest.waitOverlay(4);
        assertTrue(text().indexOf("\u76d8\u7f20") >= 0);
        MapWalkTest.finishScript();
        assertEquals(gold + 600, money());
        assertEquals(jade + 2, GameCanvas.coinCount2);
        assertEquals(exp + 50, Creature.instances[0].experience);
        assertEquals(1, GameUtil.flags[18]);
        assertEquals(1, Inventory.state[7]);
        // the elder remembers: the next talk is the short one
        talkToElder();
        assertTrue(text().indexOf("\u591a\u52a0\u5c0f\u5fc3") >= 0);
        MapWalkTest.finishScript();
    }

    @Test
    public void d_menuChoiceBranchesTheScriptAndATimedCaptionEndsByItself() {
        int gold = money();
        MapWalkTest.place(208, 164);
        press(FIRE);
        MapWalkTest.waitOverlay(4);
        press(SOFT_LEFT);
        MapWalkTest.waitOverlay(27);
        // Three UPs then one DOWN lands on option 1, the donation; the second round's three UPs
        // alone take the other option.
        press(UP, 3);
        press(DOWN);
        press(SOFT_LEFT);
        // option 1: donate 100
        MapWalkTest.waitOverlay(3);
        // The chosen option is kept in vars[5].
        assertEquals(1, Inventory.vars[5]);
        assertEquals(gold - 100, money());
        // the caption goes away with no key
        waitState(3);

        press(FIRE);
        MapWalkTest.waitOverlay(4);
        press(SOFT_LEFT);
        MapWalkTest.waitOverlay(27);
        press(UP, 3);
        press(SOFT_LEFT);
        MapWalkTest.waitOverlay(4);
        assertTrue(text().indexOf("\u9ed1\u5f97\u5f88") >= 0);
        MapWalkTest.finishScript();
        // The second branch costs nothing, so only the earlier donation is missing from the money.
        assertEquals(gold - 100, money());
    }

    @Test
    public void e_anyKeySkipsTheCutScene() {
        MapWalkTest.place(48, 100);
        press(FIRE);
        MapWalkTest.waitOverlay(31);
        // Five frames let the cut-scene start playing before the key.
        frames(5);
        press(SOFT_LEFT);
        MapWalkTest.waitOverlay(3);
        MapWalkTest.finishScript();
    }

    @Test
    public void f_aNewGameStartsTheStoryAfresh() {
        // Flag 18 is still 1 from c, so the reset below is visible.
        assertEquals(1, GameUtil.flags[18]);
        SaveLoadTest.backToTitle();
        SaveLoadTest.title(0);
        waitState(3);
        frames(3);
        assertEquals(0, GameUtil.flags[18]);
        // only the opening's chapter is open
        assertEquals(1, GameUtil.flags[17]);
    }

    @Test
    public void g_commandSeventyFiveDropsTheLastSkills() {
        Entity su = GameCanvas.instance.player.members[1];
        short first = su.skills[0];
        // Command 75 with {1, 1} cuts member 1's skills down to the first one.
        GameCanvas.instance.executeCommand(75, new short[] {1, 1});
        assertEquals(1, su.skills.length);
        assertEquals(first, su.skills[0]);
    }
}
