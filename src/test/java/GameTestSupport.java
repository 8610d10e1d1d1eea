import java.lang.reflect.Field;

import org.junit.Assert;

/** Drives the running game as a player would: key presses, then waits on what the game shows. */
public class GameTestSupport {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A key press and release, then waits until a frame of the game has taken it (2 s at most). */
    public static void press(int keyCode) {
        GameCanvas.keyInput.keyPressed(keyCode);
        GameCanvas.keyInput.keyReleased(keyCode);
        // Waits at most 2 s for a frame to consume the press and release; after that it goes on
        // regardless.
        long end = System.currentTimeMillis() + 2000;
        while ((intField(GameScreen.class, "newKeys") != 0 || GameScreen.pressedKeys != 0)
                && System.currentTimeMillis() < end) {
            sleep(10);
        }
        frames(1);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void hold(int keyCode, int frameCount) {
        GameCanvas.keyInput.keyPressed(keyCode);
        frames(frameCount);
        GameCanvas.keyInput.keyReleased(keyCode);
        frames(1);
    }

    public static void frames(int n) {
        // One frame is taken as 90 ms of wall time.
        sleep(90L * n);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        // 30 s per wait; the failure names the awaited thing and the game state.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " (state " + GameCanvas.currentState + ")");
            }
            frames(1);
        }
    }

    public static void waitState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.currentState == state;
            }
        });
    }

    /** Reads a field the game keeps private. */
    public static Object field(Object owner, String name) {
        try {
            // A Class as owner reads a static field, fetched with a null instance.
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static int intField(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    /** Logos, the music question (answered no), the loading, the splash: ends on the title menu. */
    public static void toTitleMenu() {
        waitState(14);
        // SOFT_RIGHT answers no to the music question.
        press(SOFT_RIGHT);
        splashToMenu();
    }

    /** The title's splash, then a key: ends on the title menu. */
    public static void splashToMenu() {
        waitState(13);
        waitFor("title splash", new Condition() {
            public boolean holds() {
                return intField(GameCanvas.instance, "drawRate") == 1;
            }
        });
        press(FIRE);
        waitFor("title menu", new Condition() {
            public boolean holds() {
                return intField(GameCanvas.instance, "drawRate") == 2;
            }
        });
    }

    /** The cave's step battles draw no troop (-1): for a test class that walks there for something else. */
    public static void noStepBattles() {
        // Replaces row 0 of the shared table; nothing here restores it.
        GameUtil.randomTable[0] = new short[] {-1};
    }

    /** From the title menu: 新游戏, ending on the first map with the party placed. */
    public static void newGame() {
        toTitleMenu();
        press(SOFT_LEFT);
        waitState(3);
        frames(3);
    }
}
