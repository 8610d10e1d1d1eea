import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Saving at the save point, 继续游戏 from the title, and the settings record 4 (fresh record store). */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameTestSupport {

    static GameCanvas game() {
        return GameCanvas.instance;
    }

    static String message() {
        return (String) field(game(), "messageText");
    }

    static int slotCursor() {
        // The save and load screen keeps its slot cursor in pendingState.
        return intField(game(), "pendingState");
    }

    static void waitSlot(final int slot) {
        waitFor("slot " + slot, new Condition() {
            public boolean holds() {
                return slotCursor() == slot;
            }
        });
    }

    static void waitMessage(final String text) {
        waitFor(text, new Condition() {
            public boolean holds() {
                return text.equals(message());
            }
        });
    }

    /** On the title menu: moves to the entry of action (0 新游戏, 1 继续游戏) and confirms it. */
    static void title(int action) {
        // cursorMap[4 - menuCursor] is the action under the cursor. After at most five LEFT
        // presses the entry is confirmed even if the action was not found.
        for (int i = 0; i < 5 && GameCanvas.cursorMap[4 - intField(game(), "menuCursor")] != action; i++) {
            press(LEFT);
        }
        press(SOFT_LEFT);
    }

    static void continueGame() {
        title(1);
    }

    /** On the map: system menu, 系统设置, 回主菜单, confirm; ends on the title menu. */
    static void backToTitle() {
        press(SOFT_LEFT);
        waitState(8);
        press(UP);
        press(SOFT_LEFT);
        press(DOWN);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitState(13);
        waitFor("title splash", new Condition() {
            public boolean holds() {
                // drawRate 1 is the splash shown first. FIRE moves on to the menu, which has
                // drawRate 2.
                return intField(game(), "drawRate") == 1;
            }
        });
        press(FIRE);
        assertEquals(2, intField(game(), "drawRate"));
    }

    static String shorts(short[] a) {
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < a.length; i++) {
            b.append(a[i]).append(',');
        }
        return b.append(']').toString();
    }

    /** Everything a save keeps: level, place, party, heroes, bags, money, 通灵玉, script and story state. */
    static String snapshot() {
        Game party = Game.party;
        StringBuffer b = new StringBuffer();
        b.append("level ").append(intField(game(), "currentLevel"));
        b.append(" at ").append(GameObject.playerObject.x).append(',').append(GameObject.playerObject.y);
        b.append(" money ").append(party.money).append(" jade ").append(GameCanvas.coinCount2);
        b.append(" members ").append(shorts(party.ids));
        b.append(" items ").append(shorts(party.itemIds)).append(shorts(party.inventoryCounts));
        b.append(" equipment ").append(shorts(party.equipIds)).append(shorts(party.equipCounts));
        for (int i = 0; i < Creature.instances.length; i++) {
            Creature h = Creature.instances[i];
            b.append(" hero ").append(h.level).append('/').append(h.experience).append('/').append(h.stats[5]);
            b.append('/').append(h.attributes[0]).append('/').append(h.innerPower).append('/').append(h.mp);
            b.append(shorts(h.codes)).append(shorts(h.skills));
        }
        b.append(" vars");
        for (int i = 0; i < Inventory.vars.length; i++) {
            b.append(' ').append(Inventory.vars[i]);
        }
        b.append(" state");
        for (int i = 0; i < Inventory.state.length; i++) {
            b.append(' ').append(Inventory.state[i]);
        }
        b.append(" flags");
        for (int i = 0; i < GameUtil.flags.length; i++) {
            b.append(' ').append(GameUtil.flags[i]);
        }
        // Only the first two chest words are compared.
        b.append(" chests ").append(Level.collectedFlags[0]).append(',').append(Level.collectedFlags[1]);
        return b.toString();
    }

    @Test
    public void a_continueWithoutAnySaveShowsNoMemoryAndReturnsToTheTitle() {
        // Relies on an empty record store. Continue then shows the message and falls back to the
        // menu.
        toTitleMenu();
        continueGame();
        waitMessage("游戏暂时没有回忆");
        waitState(13);
        assertEquals(2, intField(game(), "drawRate"));
    }

    @Test
    public void b_saveInSlot2ThenContinueRestoresTheGame() {
        title(0);
        waitState(3);
        frames(3);
        // a game in progress: a hero a few levels up wearing a piece, bags, 通灵玉, story and chest state
        Creature hero = Creature.instances[0];
        // The piece must be in the bag before the hero can equip it.
        Game.party.addEquipment(1);
        hero.equip(1, 1);
        hero.applyLevelUps(3);
        hero.learnSkill(6);
        // Seven below the attribute maximum, so a restored full value would not match.
        hero.stats[5] = hero.attributes[5] - 7;
        Game.party.buyItem(1, 4);
        Game.party.money = 1234;
        GameCanvas.coinCount2 = 6;
        Inventory.vars[7] = 2;
        Inventory.state[7] = 3;
        GameUtil.flags[17] = 1;
        Level.collectedFlags[0] |= 1;

        // the save point: stand on it, OK opens "储存"
        GameObject.playerObject.x = 176;
        GameObject.playerObject.y = 248;
        frames(3);
        press(FIRE);
        waitState(21);
        assertTrue(GameCanvas.saveExists);
        press(DOWN);
        waitSlot(2);
        // Taken before the save is written, so it is exactly what the slot must bring back.
        String saved = snapshot();
        press(SOFT_LEFT);
        waitMessage("当前游戏存储完毕");
        waitState(3);

        // play on: walk away, spend money, change the story; then back to the title without saving
        hold(UP, 6);
        Game.party.money = 5;
        Inventory.vars[7] = 9;
        GameUtil.flags[17] = 0;
        hero.applyLevelUps(1);
        Game.party.removeItem(1);
        // Guards the final check: if play had left the snapshot unchanged, restoring it would
        // prove nothing.
        assertFalse(saved.equals(snapshot()));
        backToTitle();

        // 继续游戏: "读取" lists slot 2 by date and level only
        continueGame();
        waitState(21);
        // The same slot screen opens for loading, told apart by saveExists being false.
        assertFalse(GameCanvas.saveExists);
        String[] labels = (String[]) field(game(), "slotLabels");
        boolean[] used = (boolean[]) field(game(), "slotUsed");
        assertFalse(used[0]);
        // Cursor slot 2 is used[1]; no other slot holds a save.
        assertTrue(used[1]);
        assertFalse(used[2]);
        assertTrue(labels[2], labels[2].endsWith("日：山村"));
        // an empty slot does nothing
        press(UP);
        waitSlot(1);
        press(SOFT_LEFT);
        frames(6);
        // Six frames later the screen is still the slot list.
        assertEquals(21, GameCanvas.currentState);
        press(DOWN);
        waitSlot(2);
        press(SOFT_LEFT);
        waitState(3);
        frames(3);
        assertEquals(saved, snapshot());
    }

    @Test
    public void c_settingsRecord4IsKeptAcrossANewGame() {
        // settings bought earlier are in record 4: every slot save writes it
        GameUtil.promoLevel = 1;
        GameUtil.doubleExpState = 2;
        GameCanvas.playerLevel = 50;
        GameCanvas.unlockedSkillA = true;
        GameObject.playerObject.x = 176;
        GameObject.playerObject.y = 248;
        frames(3);
        press(FIRE);
        waitState(21);
        press(SOFT_LEFT);
        waitState(3);
        backToTitle();
        // as at a fresh start: nothing in memory; 新游戏 re-reads record 4
        GameUtil.promoLevel = 0;
        GameUtil.doubleExpState = 0;
        GameCanvas.playerLevel = 30;
        GameCanvas.unlockedSkillA = false;
        title(0);
        waitState(3);
        assertEquals(1, GameUtil.promoLevel);
        assertEquals(2, GameUtil.doubleExpState);
        assertEquals(50, GameCanvas.playerLevel);
        assertTrue(GameCanvas.unlockedSkillA);
        // The new game itself starts fresh with 500 money.
        assertEquals(500, Game.party.money);
    }
}
