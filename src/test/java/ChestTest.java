/*
 * Drives the two village chests with key presses and checks the bag counts, the chest objects'
 * state and the caption. The tests run in name order on one running game. Test a starts a new
 * game, and b and c carry on from where the leader was left, so c presses fire without placing the
 * party. At the end, c sets the payment flag and the learned-skill flag back to false.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** The village's two chests: one gives 金创药 once, the locked one needs 开锁术 (an SMS purchase). */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest extends GameTestSupport {

    /**
     * Linear search over parallel arrays. It returns the count beside the first matching id, or 0
     * when the id is absent, so a missing entry reads the same as a zero count.
     */
    private static int count(short[] ids, short[] counts, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return 0;
    }

    /**
     * Item 0 in the party's bag; test a expects it to rise by exactly one and then stay there.
     */
    private static int medicine() {
        Game g = GameCanvas.instance.player;
        return count(g.itemIds, g.inventoryCounts, 0);
    }

    private static int swords() {
        Game g = GameCanvas.instance.player;
        return count(g.equipIds, g.equipCounts, 0);
    }

    /**
     * An index into the current level's objects: 8 is the chest of test a and 9 the locked one,
     * and state 1 is the opened value the tests assert.
     */
    private static GameObject chest(int index) {
        return MapWalkTest.level().objects[index];
    }


    /**
     * Read by reflection because the field is private to GameCanvas.
     */
    private static String caption() {
        return (String) field(GameCanvas.instance, "messageText");
    }

    @Test
    public void a_chestGivesItsItemOnceAndStaysOpen() {
        newGame();
        noStepBattles();
        int before = medicine();
        MapWalkTest.place(112, 222);
        press(FIRE);
        waitState(17);
        assertEquals("\u83b7\u53d6\u91d1\u521b\u836f", caption());
        assertEquals(before + 1, medicine());
        assertEquals(1, chest(8).state);
        // Waits for state 3 so the next fire press reaches the map and not the reward screen.
        waitState(3);
        // again: script 4 says it is empty
        press(FIRE);
        MapWalkTest.waitOverlay(3);
        assertEquals("\u5b9d\u7bb1\u5df2\u7ecf\u7a7a\u4e86", caption());
        MapWalkTest.finishScript();
        assertEquals(before + 1, medicine());
        // through the door and back: the chest is still open and still empty
        MapWalkTest.place(344, 112);
        // Eight frames of right carry the leader through the east door into level 1, and left
        // brings it back to level 0; the chest must still read 1 after the round trip.
        hold(RIGHT, 8);
        MapWalkTest.waitLevel(1);
        hold(LEFT, 8);
        MapWalkTest.waitLevel(0);
        assertEquals(1, chest(8).state);
        MapWalkTest.place(112, 222);
        press(FIRE);
        MapWalkTest.waitOverlay(3);
        MapWalkTest.finishScript();
        assertEquals(before + 1, medicine());
    }

    @Test
    public void b_lockedChestOffersLockPickingAndTheRefusedPaymentKeepsItShut() {
        // Baselines are read first because earlier tests may already have sent messages, and the
        // asserts compare against them.
        int attempts = SmsConnection.attempts;
        int before = swords();
        MapWalkTest.place(144, 222);
        press(FIRE);
        MapWalkTest.waitOverlay(3);
        assertEquals("\u5b9d\u7bb1\u4e0a\u4e86\u9501", caption());
        // Overlay 25 is the prompt that offers lock picking, and soft left accepts it.
        MapWalkTest.waitOverlay(25);
        press(SOFT_LEFT);
        // the 开锁术 order goes out and the billing refuses it
        MapWalkTest.waitOverlay(3);
        assertEquals(attempts + 1, SmsConnection.attempts);
        assertEquals("GYMZ08", SmsConnection.lastText);
        assertFalse(GameCanvas.unlockedSkillA);
        MapWalkTest.finishScript();
        // The refused payment leaves the chest at 0 and the sword count unchanged.
        assertEquals(0, chest(9).state);
        assertEquals(before, swords());
    }

    @Test
    public void c_paidLockPickingOpensTheLockedChest() {
        int before = swords();
        // Payment succeeds only inside the try; the finally turns it off even when the wait times
        // out.
        SmsConnection.setPaid(true);
        try {
            // No place call is needed, because the leader still stands at the locked chest from
            // test b.
            press(FIRE);
            MapWalkTest.waitOverlay(25);
            press(SOFT_LEFT);
            waitFor("lock picking learned", new Condition() {
                public boolean holds() {
                    return GameCanvas.unlockedSkillA;
                }
            });
        } finally {
            SmsConnection.setPaid(false);
        }
        MapWalkTest.finishScript();
        // With the skill learned, a second fire opens the chest, and state 17 shows the reward.
        press(FIRE);
        waitState(17);
        assertEquals(before + 1, swords());
        assertEquals(1, chest(9).state);
        waitState(3);
        // Cleared so the learned skill does not carry over into later tests.
        GameCanvas.unlockedSkillA = false;
    }
}
