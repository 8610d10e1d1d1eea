/*
 * Plays the cave's three story events on the running game and checks the party, the credit fields,
 * the load phase and the return to the title. The tests run in name order on one game. Test a
 * starts it, b stays in the cave where a left it, and c begins from the title that b reaches.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** In the cave: the hermit brings 苏月 back, the old scholar's end roll and closing text, the cursed well's game over. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends GameTestSupport {

    /**
     * Private loadPhase; test b treats 3 as the phase in which the credits run.
     */
    private static int phase() {
        return intField(GameCanvas.instance, "loadPhase");
    }

    /**
     * The same route as the village's east door: from 344,112, holding right leads into level 1.
     */
    private static void toCave() {
        MapWalkTest.place(344, 112);
        hold(RIGHT, 8);
        MapWalkTest.waitLevel(1);
    }

    /**
     * State 13 alone is not enough; drawRate 1 marks the splash, after which a key press reaches
     * the menu.
     */
    private static void waitTitle() {
        waitState(13);
        waitFor("title splash", new Condition() {
            public boolean holds() {
                return intField(GameCanvas.instance, "drawRate") == 1;
            }
        });
    }

    @Test
    public void a_scriptBringsAMemberBackIntoTheParty() {
        newGame();
        noStepBattles();
        toCave();
        Game party = GameCanvas.instance.player;
        // Removing member 1 leaves one id, so the script's effect shows as the count going back to
        // 2.
        party.removeMember(1);
        assertEquals(1, party.ids.length);
        MapWalkTest.place(160, 100);
        press(FIRE);
        MapWalkTest.waitOverlay(4);
        MapWalkTest.finishScript();
        assertEquals(2, party.ids.length);
        // The returned member follows the leader again, and story flag 18 is set to 1.
        assertSame(GameObject.playerObject, GameObject.spawnSlots[1].targetObject);
        assertEquals(1, GameUtil.flags[18]);
    }

    @Test
    public void b_creditsScrollTheBackKeyLeavesThemAndTheClosingTextReturnsToTheTitle() {
        MapWalkTest.place(64, 68);
        press(FIRE);
        MapWalkTest.waitOverlay(4);
        press(SOFT_LEFT);
        waitFor("credits scrolling", new Condition() {
            public boolean holds() {
                return phase() == 3 && ((Boolean) field(GameCanvas.instance, "creditsRunning")).booleanValue();
            }
        });
        // creditsY falling over three frames shows the text moving upward.
        int y = intField(GameCanvas.instance, "creditsY");
        frames(3);
        assertTrue(intField(GameCanvas.instance, "creditsY") < y);
        // the back key does nothing while the text still runs
        press(SOFT_RIGHT);
        assertEquals(3, phase());
        waitFor("退出 shown", new Condition() {
            public boolean holds() {
                return !((Boolean) field(GameCanvas.instance, "creditsRunning")).booleanValue();
            }
        });
        press(SOFT_RIGHT);
        // the script goes on: the closing text scrolls up, then the game returns to the title
        MapWalkTest.waitOverlay(26);
        // The last entry of lines must carry the closing text before the title is awaited.
        assertTrue(GameCanvas.instance.lines[GameCanvas.instance.lines.length - 1].indexOf("\u5168\u5267\u7ec8") >= 0);
        waitTitle();
    }

    @Test
    public void c_gameOverCommandReturnsToTheTitle() {
        // From the splash that b left, fire opens the menu and soft left starts a new game.
        press(FIRE);
        press(SOFT_LEFT);
        waitState(3);
        frames(3);
        toCave();
        MapWalkTest.place(208, 196);
        press(FIRE);
        waitTitle();
        // After the game-over path, frameIndex is back to 0 once the title shows.
        assertEquals(0, GameCanvas.frameIndex);
    }
}
