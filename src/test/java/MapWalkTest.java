import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** New game, walking the village, the door to the cave and back, the toll gate and the cave gate. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest extends GameTestSupport {

    // ---------------------------------------------------------------- helpers shared by the map tests

    static Level level() {
        // Reads the private battleView field reflectively and casts it to Level; every map test
        // takes the current level id from here.
        return (Level) field(GameCanvas.instance, "battleView");
    }

    static GameObject player() {
        return GameObject.playerObject;
    }

    /** Puts the leader (and the party chain behind it) at x, y on the current map. */
    static void place(int x, int y) {
        GameObject p = GameObject.playerObject;
        p.x = x;
        p.y = y;
        // Slot 0 is skipped. Only objects that follow a target are moved, which keeps the party
        // chain together on the new spot and leaves other map objects where they were.
        for (int i = 1; i < GameObject.spawnSlots.length; i++) {
            GameObject o = GameObject.spawnSlots[i];
            if (o != null && o.targetObject != null) {
                o.x = x;
                o.y = y;
            }
        }
        // Runs update(true) and two frames so the move is processed before a test reads positions,
        // the view or screen pixels.
        GameCanvas.audioManager.update(true);
        frames(2);
    }

    static void waitOverlay(final int overlay) {
        waitFor("overlay " + overlay, new Condition() {
            public boolean holds() {
                // An overlay counts as shown only while currentState is 9 and frameIndex matches;
                // a matching frameIndex in any other state does not count.
                return GameCanvas.currentState == 9 && GameCanvas.frameIndex == overlay;
            }
        });
    }

    static void waitLevel(final int id) {
        waitFor("level " + id, new Condition() {
            public boolean holds() {
                // Both the id and state 3 must hold, so a map that has the new id but is not yet
                // running is not accepted.
                return level().levelId == id && GameCanvas.currentState == 3;
            }
        });
        // Two more frames so the new map has been drawn before pixel checks.
        frames(2);
    }

    /** Confirms dialogue pages and captions until the script has ended and the map runs again. */
    static void finishScript() {
        // At most 40 presses, so a script that never ends fails in waitState instead of looping
        // forever.
        for (int i = 0; i < 40 && GameCanvas.currentState != 3; i++) {
            press(FIRE);
        }
        waitState(3);
    }

    static int rgb(int x, int y) {
        Image buffer = (Image) field(GameCanvas.keyInput, "buffer");
        int[] px = new int[1];
        buffer.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with plain 0xRRGGBB values and black reads as 0.
        return px[0] & 0xffffff;
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void a_newGameShowsTheFirstMapWithTheParty() {
        newGame();
        // The methods run in name order on one shared game, so this setup holds for every later
        // test in the class.
        noStepBattles();
        assertEquals(0, level().levelId);
        GameObject lead = player();
        assertEquals(96, lead.x);
        assertEquals(112, lead.y);
        assertTrue(lead.active && lead.visible);
        // hero 1 follows the lead
        GameObject mate = GameObject.spawnSlots[1];
        assertTrue(mate.active);
        assertSame(lead, mate.targetObject);
        // the opening ran: chapter one of the story is open
        assertEquals(1, GameUtil.flags[17]);
        assertEquals(3, GameCanvas.currentState);
        // the party is drawn: the lead's colour at its place on screen
        int sx = lead.x - GameCanvas.audioManager.viewX;
        int sy = lead.y - GameCanvas.audioManager.viewY;
        // The lead's colour is sampled 12 pixels above its position on screen, which is the screen
        // position minus the view origin.
        assertEquals(0x3050c0, rgb(sx, sy - 12) & 0xffffff);
        // a timed black screen (script 86) runs out by itself, with the music off too
        GameCanvas.instance.executeCommand(86, new short[] {0});
        waitFor("the black screen to run out", new Condition() {
            public boolean holds() {
                return !Globals.blackScreen;
            }
        });
        // Sent only after the black screen has ended.
        GameCanvas.instance.executeCommand(86, new short[] {1});
    }

    @Test
    public void b_walkingMovesTheLeaderScrollsTheCameraAndTheMateFollows() {
        place(96, 112);
        int view = GameCanvas.audioManager.viewX;
        // Ten units of holding RIGHT must carry the leader from 96 to beyond 140 without changing
        // y.
        hold(RIGHT, 10);
        frames(2);
        assertTrue("moved right: " + player().x, player().x > 140);
        assertEquals(112, player().y);
        assertTrue("camera scrolled", GameCanvas.audioManager.viewX > view);
        // The camera keeps the leader 88 pixels from the view's left edge; for example, x 150
        // gives viewX 62.
        assertEquals(player().x - 88, GameCanvas.audioManager.viewX);
        GameObject mate = GameObject.spawnSlots[1];
        // The mate must have moved off the start but still be behind the leader.
        assertTrue("mate followed: " + mate.x, mate.x > 100 && mate.x < player().x);
    }

    @Test
    public void c_wallsStopTheLeader() {
        // west wall (column 0, x < 16): the leader stops at it and stays
        place(48, 112);
        hold(LEFT, 10);
        int stop = player().x;
        // Column 0 covers x below 16, so the leader has to stop somewhere in 16..47 and then not
        // move again.
        assertTrue("stopped at the wall: " + stop, stop >= 16 && stop < 48);
        hold(LEFT, 4);
        assertEquals(stop, player().x);
        // the mate retraces only where the leader stood: never inside the wall, also once he steps away
        GameObject mate = GameObject.spawnSlots[1];
        // The key is held by hand and the mate's x is sampled every frame, because hold() would
        // show only the final position.
        GameCanvas.keyInput.keyPressed(RIGHT);
        int least = mate.x;
        for (int i = 0; i < 4; i++) {
            frames(1);
            least = Math.min(least, mate.x);
        }
        GameCanvas.keyInput.keyReleased(RIGHT);
        assertTrue("mate stood at " + least, least >= stop);
        // the pond (tiles 4..6 x 15..16): walking down from above stops on its edge
        place(88, 224);
        hold(DOWN, 8);
        assertTrue("stopped above the pond: " + player().y, player().y <= 240);
        // beside the pond the way is open
        place(136, 224);
        hold(DOWN, 6);
        assertTrue(player().y > 260);
    }

    @Test
    public void d_jadeCountShowsAtTheTopRight() {
        place(96, 112);
        // Reset to 0 at the end so later tests see the usual count.
        GameCanvas.coinCount2 = 0;
        frames(3);
        int[] zero = hud();
        GameCanvas.coinCount2 = 7;
        frames(3);
        int[] seven = hud();
        boolean differs = false;
        for (int i = 0; i < zero.length; i++) {
            differs |= zero[i] != seven[i];
        }
        assertTrue("the digit changed on screen", differs);
        GameCanvas.coinCount2 = 0;
    }

    private static int[] hud() {
        Image buffer = (Image) field(GameCanvas.keyInput, "buffer");
        // A 14 x 12 block at (160, 4). Any changed pixel counts as the digit having changed.
        int[] px = new int[14 * 12];
        buffer.getRGB(px, 0, 14, 160, 4, 14, 12);
        return px;
    }

    @Test
    public void e_doorLeadsToTheDarkCaveAndBack() {
        place(344, 112);
        hold(RIGHT, 8);
        waitLevel(1);
        // The door leads to the cave's west entry at (48, 112).
        assertEquals(48, player().x);
        assertEquals(112, player().y);
        assertTrue(GameCanvas.instance.hasBackground);
        frames(2);
        // dark: black far from the player, lit next to it
        assertEquals(0, rgb(170, 200));
        assertEquals(0, rgb(2, 2 + 30));
        int sx = player().x - GameCanvas.audioManager.viewX;
        int sy = player().y - GameCanvas.audioManager.viewY;
        // The lit area is sampled 12 pixels to the right of and 4 pixels above the player on
        // screen.
        assertTrue(rgb(sx + 12, sy - 4) != 0);
        // the west door leads back to the village's east entry
        hold(LEFT, 8);
        waitLevel(0);
        assertFalse(GameCanvas.instance.hasBackground);
        assertEquals(344, player().x);
        assertEquals(112, player().y);
    }

    @Test
    public void f_tollGateRefusesWithoutEnoughGoldAndPassesWithIt() {
        // 500 is the new game's money from the first test; the gate must leave it unchanged.
        assertEquals(500, GameCanvas.instance.player.money);
        place(216, 56);
        hold(UP, 6);
        waitOverlay(3);
        // the refusal fits the one-line caption box
        assertTrue(GameScreen.font.stringWidth((String) field(GameCanvas.instance, "messageText")) <= 140);
        waitState(3);
        assertEquals(0, level().levelId);
        assertTrue("sent back from the gate: " + player().y, player().y >= 48);
        assertEquals(500, GameCanvas.instance.player.money);

        // With 1000 the gate lets the party through into level 1 at (128, 192).
        GameCanvas.instance.player.money = 1000;
        hold(UP, 6);
        waitLevel(1);
        assertEquals(128, player().x);
        assertEquals(192, player().y);
    }

    @Test
    public void g_caveGateOpensOnlyWhenItsCounterIsReached() {
        // gate home in the cave: OK there runs script 8 while the elder's counter is 0
        place(96, 204);
        press(FIRE);
        waitState(9);
        waitState(3);
        assertEquals(1, level().levelId);
        // With the counter set to 1 the same OK takes the party home to (96, 112) in the village.
        Inventory.vars[10] = 1;
        press(FIRE);
        waitLevel(0);
        assertEquals(96, player().x);
        assertEquals(112, player().y);
    }

    @Test
    public void h_aMapWithNoColoursReadsItsCellsInPlace() {
        // /m_tiles: one level of 2 x 1 cells, no tile-set, no colours (P = 0), collision codes 1 2, pictures 3 4
        boolean stepBattles = GameCanvas.stepBattles;
        // A separate Globals loads the map, so the running level stays untouched. stepBattles is
        // saved and put back so this load cannot change the shared game.
        Globals map = new Globals(GameCanvas.keyInput, null);
        map.loadMusic("/m_tiles", 0);
        GameCanvas.stepBattles = stepBattles;
        // Without a colour table, the cells keep the collision codes exactly as read.
        assertEquals(1, map.tiles[0]);
        assertEquals(2, map.tiles[1]);
    }
}
