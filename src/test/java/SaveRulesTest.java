import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The story's auto-save (script command 70, record 5) resumed by 继续游戏, and a save refused by its checksum. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest extends GameTestSupport {

    static GameCanvas game() {
        return GameCanvas.instance;
    }

    static int level() {
        return intField(game(), "currentLevel");
    }

    @Test
    public void a_talkingToTheHermitAutoSavesAndContinueResumesIt() {
        newGame();
        noStepBattles();
        // by the cave door, then through it
        GameObject.playerObject.x = 352;
        GameObject.playerObject.y = 112;
        GameCanvas.keyInput.keyPressed(RIGHT);
        waitFor("the cave", new Condition() {
            public boolean holds() {
                return level() == 1 && GameCanvas.currentState == 3;
            }
        });
        GameCanvas.keyInput.keyReleased(RIGHT);
        frames(3);
        // below the hermit, facing him
        GameObject.playerObject.x = 160;
        GameObject.playerObject.y = 96;
        // A single short step up turns the leader to face the hermit.
        hold(UP, 1);
        press(FIRE);
        waitState(9);
        // the hermit's two lines, then the story saves by itself
        for (int i = 0; i < 20 && !"当前游戏存储完毕".equals(field(game(), "messageText")); i++) {
            press(SOFT_LEFT);
        }
        SaveLoadTest.waitMessage("当前游戏存储完毕");
        // The dialog is still open while the save message is shown.
        assertTrue(GameCanvas.dialogOpen);
        waitState(3);
        assertEquals(1, GameUtil.flags[18]);
        int x = GameObject.playerObject.x;
        int y = GameObject.playerObject.y;

        // play on, then to the title without saving
        Game.party.money = 3;
        GameUtil.flags[18] = 0;
        hold(DOWN, 3);
        SaveLoadTest.backToTitle();
        // 继续游戏 goes straight into the auto-save: no slot screen
        SaveLoadTest.continueGame();
        waitState(3);
        frames(3);
        assertEquals(1, level());
        assertEquals(x, GameObject.playerObject.x);
        assertEquals(y, GameObject.playerObject.y);
        assertEquals(1, GameUtil.flags[18]);
        // 500 is the money at the time of the auto-save; the later 3 was never saved.
        assertEquals(500, Game.party.money);
        // The resumed game does not reopen the dialog that was open during the save.
        assertFalse(GameCanvas.dialogOpen);
    }

    @Test
    public void b_aTamperedSaveIsRefusedAndTheGameStops() throws Exception {
        SaveLoadTest.backToTitle();
        // one byte of the auto-save changed behind the game's back: its checksum no longer fits
        RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
        byte[] record = store.getRecord(5);
        // XOR with a non-zero value always changes the byte.
        record[10] ^= 0x5a;
        store.setRecord(5, record, 0, record.length);
        store.closeRecordStore();
        SaveLoadTest.continueGame();
        waitFor("the game stopped", new Condition() {
            public boolean holds() {
                return !GameCanvas.running;
            }
        });
        assertEquals("存档数据异常", field(game(), "messageText"));
        // the refusal stays on the screen before the MIDlet ends
        waitFor("MIDlet destroyed", new Condition() {
            public boolean holds() {
                return ((Boolean) field(GameCanvas.account, "destroyed")).booleanValue();
            }
        });
    }
}
