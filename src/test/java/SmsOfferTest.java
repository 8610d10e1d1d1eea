/*
 * Buys the game's SMS offers unpaid and paid through the emulator's SmsConnection, and checks what
 * each grants, which number it sent to and what it writes to record 4 of the ark_gy02 store. Tests
 * run in name order on one game started by the first toMap, and each returns to the map first.
 * Paid grants persist in record 4, so b to e save that record with keepStore and put it and the
 * matching static fields back with restoreStore in a finally block. Switching payment off in
 * finally keeps a failed test from paying for the next one.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** The 随身商店 (right soft key on the map) and the SMS offers of scripts and battles, unpaid and paid. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsOfferTest extends GameTestSupport {
    static final int CONFIRM = SOFT_LEFT, BACK = SOFT_RIGHT;
    /**
     * Record 4 as it was before a paying test, or null when the store had fewer than four records.
     */
    static byte[] savedRecord4;
    /**
     * Set once the first toMap has started a new game; later tests reuse that game.
     */
    static boolean started;

    static String errorText() {
        return GameCanvas.errorText2;
    }

    static String caption() {
        return (String) field(GameCanvas.instance, "messageText");
    }

    /** Record 4 (unlocks, cap, offers) as the store holds it now. */
    static byte[] record4() {
        try {
            RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
            // Null when fewer than four records exist, which restoreStore treats as a reason to
            // delete the store.
            byte[] r = store.getNumRecords() >= 4 ? store.getRecord(4) : null;
            store.closeRecordStore();
            return r;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static int bonusValueSaved() {
        byte[] r = record4();
        // The 16-bit value sits after 8 plus hero-count bytes, high byte first; the low byte is
        // masked so it adds unsigned. With two heroes and bytes 0x01 and 0xFF at 10 and 11, the
        // result is 256 + 255 = 511.
        int at = 8 + Creature.instances.length;
        return (r[at] << 8) | (r[at + 1] & 0xFF);
    }

    /** Paid purchases save record 4; keep what was there for every later game. */
    static void keepStore() {
        savedRecord4 = record4();
    }

    static void restoreStore() {
        // Puts back the defaults the offers change, so a later test starts unpaid: promotion level
        // 0, double experience at 1, unlockedSkillA off, enabled on, the first level threshold and
        // bonus 0.
        GameUtil.promoLevel = 0;
        GameUtil.doubleExpState = 1;
        GameCanvas.unlockedSkillA = false;
        GameCanvas.enabled = true;
        GameCanvas.playerLevel = GameCanvas.levelThresholds[0];
        GameCanvas.bonusValue = 0;
        try {
            // With nothing saved, the whole store is deleted, so the next game finds no paid
            // grants.
            if (savedRecord4 == null) {
                RecordStore.deleteRecordStore("ark_gy02");
            } else {
                RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
                store.setRecord(4, savedRecord4, 0, savedRecord4.length);
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static void toMap() {
        if (!started) {
            started = true;
            // Only the first test starts a new game; the rest continue in it.
            newGame();
        }
        // a test that failed half-way may leave a menu open
        for (int i = 0; i < 8 && GameCanvas.currentState != 3; i++) {
            // BACK presses leave a menu a failed test left open; at most eight keep this from
            // looping forever.
            press(BACK);
        }
        waitState(3);
    }

    /**
     * Owner is an object, or GameCanvas.class for the static errorCode.
     */
    static void waitInt(final Object owner, final String name, final int value) {
        waitFor(name + " = " + value, new Condition() {
            public boolean holds() {
                return intField(owner, name) == value;
            }
        });
    }

    static void moveTo(int entry) {
        while (intField(GameCanvas.instance, "messageX") != entry) {
            // DOWN while messageX is smaller than entry, UP while larger: from 0 to entry 3 that
            // is three DOWNs.
            press(intField(GameCanvas.instance, "messageX") < entry ? DOWN : UP);
        }
    }

    /** Right soft key on the map: the 随身商店 list. */
    static void openMobileShop() {
        // On the map BACK opens the list; on other screens it backs out first, so up to twenty
        // presses are allowed to reach state 8.
        for (int i = 0; i < 20 && GameCanvas.currentState != 8; i++) {
            press(BACK);
        }
        assertEquals(8, GameCanvas.currentState);
        // errorCode 0: no confirmation or result box is open.
        assertEquals(0, GameCanvas.errorCode);
    }

    /** From the 随身商店 list: the entry's confirmation and C; ends on the result box. */
    static void buyEntry(int entry) {
        moveTo(entry);
        press(CONFIRM);
        // errorCode 1 is the confirmation, and 2 is the result box that C leads to.
        waitInt(GameCanvas.class, "errorCode", 1);
        press(CONFIRM);
        waitInt(GameCanvas.class, "errorCode", 2);
    }

    @Test
    public void a_mobileShopUnpaidGrantsNothing() {
        toMap();
        int money = ShopTest.party().money;
        short jade = GameCanvas.coinCount2;
        openMobileShop();
        // Each entry sends to its own number, checked by index.
        String[] codes = {"5550101", "5550102", "5550103"};
        for (int entry = 0; entry < 3; entry++) {
            buyEntry(entry);
            assertEquals("短信发送失败", errorText());
            assertEquals(codes[entry], SmsConnection.lastAddress);
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
        }
        // 买通灵玉: the jade page, C for the offer, C sends "04"
        moveTo(3);
        press(CONFIRM);
        // On this entry dialogMode goes 0 for the jade page, 1 for the offer and 2 for the result.
        waitInt(GameCanvas.instance, "dialogMode", 0);
        press(CONFIRM);
        waitInt(GameCanvas.instance, "dialogMode", 1);
        press(CONFIRM);
        waitInt(GameCanvas.instance, "dialogMode", 2);
        assertEquals("短信发送失败", field(GameCanvas.instance, "statusMessage"));
        assertEquals("5550104", SmsConnection.lastAddress);
        press(CONFIRM);
        waitInt(GameCanvas.instance, "dialogMode", 0);
        press(BACK);
        press(BACK);
        waitState(3);
        // Unpaid, none of the money, jade, promotion or double-experience values moved.
        assertEquals(money, ShopTest.party().money);
        assertEquals(jade, GameCanvas.coinCount2);
        assertEquals(0, GameUtil.promoLevel);
        assertEquals(1, GameUtil.doubleExpState);
    }

    @Test
    public void b_mobileShopPaidGrantsAndRefusals() {
        toMap();
        keepStore();
        SmsConnection.setPaid(true);
        try {
            int money = ShopTest.party().money;
            // 85 jade lets the grants be read off: 95 after entry 0, 99 after entry 1.
            GameCanvas.coinCount2 = 85;
            openMobileShop();
            buyEntry(0);
            assertEquals(money + 9999, ShopTest.party().money);
            assertEquals(95, GameCanvas.coinCount2);
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
            buyEntry(1);
            assertEquals(99, GameCanvas.coinCount2);
            assertEquals(1, GameUtil.promoLevel);
            // Paid purchases save at once: byte 6 of record 4 holds the promotion level, and byte
            // 7 holds the double-experience state.
            assertEquals(1, record4()[6]);
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
            buyEntry(2);
            assertEquals(2, GameUtil.doubleExpState);
            assertEquals(2, record4()[7]);
            assertEquals("双倍经验已开启", errorText());
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
            // 双倍经验 bought: refused at once
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 2);
            assertEquals("双倍经验已开启", errorText());
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
            // 劲爆优惠 past its last level: promoTexts[2]
            GameUtil.promoLevel = 2;
            moveTo(1);
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 2);
            assertEquals(GameUtil.promoTexts[2], errorText());
            press(CONFIRM);
            waitInt(GameCanvas.class, "errorCode", 0);
            // 买通灵玉 past 99 refused; below, +10, 短信发送成功 then 请注意存储进度
            moveTo(3);
            // At 99 jade the offer step is skipped: dialogMode goes from 0 to 2 with the cap
            // message.
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 0);
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 2);
            assertEquals("您的通灵玉已到上限", field(GameCanvas.instance, "statusMessage"));
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 0);
            GameCanvas.coinCount2 = 50;
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 1);
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 2);
            assertEquals("短信发送成功", field(GameCanvas.instance, "statusMessage"));
            assertEquals(60, GameCanvas.coinCount2);
            // One more confirm after a paid jade purchase shows the save reminder before the page
            // closes.
            press(CONFIRM);
            assertEquals("请注意存储进度", field(GameCanvas.instance, "statusMessage"));
            press(CONFIRM);
            waitInt(GameCanvas.instance, "dialogMode", 0);
            press(BACK);
            press(BACK);
            waitState(3);
        } finally {
            // Payment is switched off and the store restored even when an assertion failed.
            SmsConnection.setPaid(false);
            restoreStore();
        }
    }

    /** Runs the script the object at (x,y) starts when the player walks into it from the south. */
    static void talkFromSouth(int x, int y, int towardsY) {
        // Places the hero at (x, towardsY), walks up into the object and presses FIRE, retrying up
        // to five times until the map state 3 is left.
        for (int i = 0; i < 5 && GameCanvas.currentState == 3; i++) {
            GameObject.playerObject.x = x;
            GameObject.playerObject.y = towardsY;
            hold(UP, 4);
            press(FIRE);
            frames(3);
        }
    }

    static void answerYesAndWait() {
        waitFor("the yes/no question", new Condition() {
            public boolean holds() {
                // Frame index 25 is the yes/no box; CONFIRM answers yes, and the script then runs
                // on back to the map.
                return GameCanvas.frameIndex == 25;
            }
        });
        press(CONFIRM);
        waitState(3);
    }

    @Test
    public void c_lockPickingOffer08() {
        toMap();
        keepStore();
        try {
            // The object at (144,208) is approached from y 236; the first yes, unpaid, gets the
            // refusal caption.
            talkFromSouth(144, 208, 236);
            answerYesAndWait();
            assertEquals("机会失去了就", caption());
            assertFalse(GameCanvas.unlockedSkillA);
            SmsConnection.setPaid(true);
            talkFromSouth(144, 208, 236);
            answerYesAndWait();
            SmsConnection.setPaid(false);
            assertEquals("恭喜习得开锁术", caption());
            assertTrue(GameCanvas.unlockedSkillA);
            // Byte 1 of record 4 saves the skill.
            assertEquals(1, record4()[1]);
        } finally {
            SmsConnection.setPaid(false);
            restoreStore();
        }
    }

    @Test
    public void d_clearMonstersOffer17() {
        toMap();
        keepStore();
        try {
            // Cleared first so the paid grant shows as a change.
            GameCanvas.enabled = false;
            // Key 9 on the map asks the offer's question.
            press('9');
            answerYesAndWait();
            // key 9 also opened the lighting panel; B closes it
            press(BACK);
            assertEquals("机会失去了就", caption());
            assertFalse(GameCanvas.enabled);
            SmsConnection.setPaid(true);
            press('9');
            answerYesAndWait();
            // key 9 also opened the lighting panel; B closes it
            press(BACK);
            SmsConnection.setPaid(false);
            assertEquals("通灵清怪功能已开启", caption());
            assertTrue(GameCanvas.enabled);
            // Byte 0 of record 4 saves it.
            assertEquals(1, record4()[0]);
        } finally {
            SmsConnection.setPaid(false);
            restoreStore();
        }
    }

    @Test
    public void e_storyGateOffer07() {
        toMap();
        keepStore();
        try {
            talkFromSouth(320, 176, 204);
            answerYesAndWait();
            assertEquals("供奉未成", caption());
            assertEquals(0, GameCanvas.bonusValue);
            SmsConnection.setPaid(true);
            talkFromSouth(320, 176, 204);
            answerYesAndWait();
            SmsConnection.setPaid(false);
            assertEquals("后续剧情已开启", caption());
            assertEquals(1, GameCanvas.bonusValue);
            // The paid value also reaches record 4, read back by bonusValueSaved.
            assertEquals(1, bonusValueSaved());
        } finally {
            SmsConnection.setPaid(false);
            restoreStore();
        }
    }

    static Entity[] team(String name) {
        // Reads the battle's EntityGroup field of that name.
        return ((EntityGroup) field(ShopTest.battle(), name)).members;
    }

    static void setHp(String teamName, int hp) {
        Entity[] units = team(teamName);
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                // Slot 5 of stats is set as the current HP; empty slots are skipped.
                units[i].stats[5] = hp;
            }
        }
    }

    /** Plays the battle with C (attacks) against one-HP enemies until it stops on the given state. */
    static void attackUntil(int state) {
        // One-HP enemies fall to each attack; a 60-second deadline turns a stuck battle into a
        // failed assertion.
        setHp("enemyTeam", 1);
        long end = System.currentTimeMillis() + 60000;
        while (BattleScreen.sceneState != state) {
            assertTrue("battle reached state " + state, System.currentTimeMillis() < end);
            press(CONFIRM);
        }
    }

    /** Defends with one-HP heroes until the party is down (队伍全灭). */
    static void defendUntilDefeat() {
        setHp("allyTeam", 1);
        long end = System.currentTimeMillis() + 60000;
        while (BattleScreen.sceneState != 145) {
            assertTrue("party defeated", System.currentTimeMillis() < end);
            // Only on the party's turn does CONFIRM, RIGHT, CONFIRM pick defend; otherwise one
            // frame passes so the enemies can act.
            if (BattleScreen.sceneState == 0 && intField(ShopTest.battle(), "playerPhase") == 0) {
                press(CONFIRM);
                press(RIGHT);
                press(CONFIRM);
            } else {
                frames(1);
            }
        }
    }

    @Test
    public void f_levelCapOffer06() {
        toMap();
        Creature[] heroes = Creature.instances;
        try {
            for (int i = 0; i < heroes.length; i++) {
                // Every hero starts at the cap with 1000 experience, so only the cap holds the
                // levelling back.
                heroes[i].level = GameCanvas.playerLevel;
                heroes[i].experience = 1000;
            }
            // unpaid: the battle ends, the cap stays 30 and the surplus experience stays
            ShopTest.startBattle();
            attackUntil(149);
            press(CONFIRM);
            waitState(3);
            // Unpaid, the cap stays 30 and so does the lead hero's level.
            assertEquals(30, GameCanvas.playerLevel);
            assertEquals(30, heroes[0].level);
            // paid: 30 -> 50, 等级上限开启, the levelling goes on
            ShopTest.startBattle();
            attackUntil(149);
            SmsConnection.setPaid(true);
            // CONFIRM on the level-cap offer, paid: the cap rises to 50.
            press(CONFIRM);
            SmsConnection.setPaid(false);
            assertEquals(50, GameCanvas.playerLevel);
            assertEquals("等级上限开启", field(ShopTest.battle(), "resultText"));
            // Up to twenty confirms page through the results back to the map.
            for (int i = 0; i < 20 && GameCanvas.currentState != 3; i++) {
                press(CONFIRM);
            }
            waitState(3);
            assertTrue(heroes[0].level > 30);
        } finally {
            SmsConnection.setPaid(false);
            // Puts the cap back to the first threshold for later tests.
            GameCanvas.playerLevel = GameCanvas.levelThresholds[0];
        }
    }

    @Test
    public void g_reviveOffer05() {
        toMap();
        ShopTest.startBattle();
        Game party = ShopTest.party();
        // paid: every hero revived and restored, +1600, 全体复活, the battle goes on
        defendUntilDefeat();
        // After the defeat, CONFIRM shows the revive offer, scene 153.
        press(CONFIRM);
        assertEquals(153, BattleScreen.sceneState);
        int money = party.money;
        SmsConnection.setPaid(true);
        try {
            press(CONFIRM);
        } finally {
            SmsConnection.setPaid(false);
        }
        assertEquals("全体复活", field(ShopTest.battle(), "resultText"));
        assertEquals(money + 1600, party.money);
        Entity[] heroes = team("allyTeam");
        // Each party member must be alive with HP equal to its maximum in attributes slot 5.
        for (int i = 0; i < party.size; i++) {
            assertTrue(heroes[i].alive);
            assertEquals(heroes[i].attributes[5], heroes[i].stats[5]);
        }
        press(CONFIRM);
        // unpaid: the battle is lost, nothing granted
        defendUntilDefeat();
        press(CONFIRM);
        money = party.money;
        // The unpaid CONFIRM lets the battle end as lost, and the game leaves state 5.
        press(CONFIRM);
        waitFor("the lost battle to end", new Condition() {
            public boolean holds() {
                return GameCanvas.currentState != 5;
            }
        });
        assertEquals(money, party.money);
        // The unpaid attempt still sent to the revive number.
        assertEquals("5550105", SmsConnection.lastAddress);
    }
}
