import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class TitleMenuTest extends GameTestSupport {

    private static int cursor() {
        return intField(GameCanvas.instance, "menuCursor");
    }

    private static int page() {
        return intField(GameCanvas.instance, "drawRate");
    }

    @Test
    public void startsThroughLogosMusicQuestionAndLoadingToTheTitleMenu() {
        // State 14 is the music question, and the left soft key answers yes.
        waitState(14);
        press(SOFT_LEFT);
        assertTrue(GameUtil.soundOn);
        waitState(13);
        // every loading step ran to its end: the tables of each data file are filled
        assertNotNull(GameCanvas.unitNames);
        assertNotNull(GameCanvas.skillNames);
        assertNotNull(GameCanvas.effectNames);
        assertNotNull(GameCanvas.md2Table);
        assertNotNull(GameCanvas.instance.player);
        assertFalse(GameCanvas.instance.loadPending);
        // drawRate holds the title page: 1 splash, 2 menu, 3 help, 4 about.
        waitFor("splash", new Condition() {
            public boolean holds() {
                return page() == 1;
            }
        });
        press(FIRE);
        assertEquals(2, page());

        // left/right step through the five entries and wrap round
        int first = cursor();
        java.util.Vector seen = new java.util.Vector();
        for (int i = 0; i < 5; i++) {
            seen.addElement(new Integer(cursor()));
            press(RIGHT);
            // Each of the first four RIGHT presses must land on an entry not seen yet. The fifth
            // press returns to the first.
            assertFalse(seen.contains(new Integer(cursor())) && i < 4);
        }
        assertEquals(first, cursor());

        // 帮助: row 2 shows the help text; a soft key returns
        press(LEFT, 2);
        press(SOFT_LEFT);
        assertEquals(3, page());
        assertTrue(((String[]) field(GameCanvas.instance, "entryLabels")).length > 5);
        press(SOFT_RIGHT);
        assertEquals(2, page());

        // 关于: row 3 (a return puts the cursor back on row 0)
        press(LEFT, 3);
        press(SOFT_LEFT);
        assertEquals(4, page());
        String[] about = (String[]) field(GameCanvas.instance, "infoLines");
        // The about text must contain the game's title string.
        assertTrue(about[0].indexOf("\u9b3c\u5f71\u8ff7\u8e2a") >= 0);
        press(SOFT_LEFT);
        assertEquals(2, page());

        // 退出: row 4 ends the game loop and the MIDlet
        press(LEFT, 4);
        press(SOFT_LEFT);
        waitFor("game loop ended", new Condition() {
            public boolean holds() {
                return !GameCanvas.running;
            }
        });
        // Ending the loop is not enough: the MIDlet must also report itself destroyed.
        waitFor("MIDlet destroyed", new Condition() {
            public boolean holds() {
                return ((Boolean) field(GameCanvas.account, "destroyed")).booleanValue();
            }
        });
    }
}
