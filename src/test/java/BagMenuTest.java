/*
 * Drives the bag screen of the system menu with key presses and checks the result by reading
 * GameCanvas, party and hero fields through the reflection helpers field and intField. The tests
 * run in name order and share one running game: a_ starts it and opens the bag, and each later
 * test relies on the tab, cursor, item counts and hero stats left behind by the earlier ones.
 * select, act, closeMessage and closeBars are the steps each test chains: pick a row, choose an
 * action and a member, then return to list state 0.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** 我的背包 (row 1 of the system menu): the three tabs and what each kind of record allows. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagMenuTest extends GameTestSupport {

    /**
     * The tests read these list states: 0 list, 1 action row, 2 message, 3 member row, 4 sell
     * count, 5 details, 6 equipment comparison.
     */
    static int menuState() {
        return intField(GameCanvas.class, "menuState");
    }

    static String message() {
        return (String) field(GameCanvas.instance, "message");
    }

    static Game bag() {
        return GameCanvas.instance.player;
    }

    /**
     * Gives the stack size of itemId, or 0 when the id is not in the bag, so a used-up item reads
     * 0.
     */
    static int count(int itemId) {
        for (int i = 0; i < bag().itemIds.length; i++) {
            if (bag().itemIds[i] == itemId) {
                return bag().inventoryCounts[i];
            }
        }
        return 0;
    }

    static Creature hero(int id) {
        return Creature.instances[id];
    }

    /** In the list of the current tab: moves to the row of the record named name. */
    static void select(String name) {
        // Six presses of up bring the cursor back to the top. Then down is pressed once per row
        // until the name matches, and the assert fails if no row carries that name.
        press(UP, 6);
        DataRecord[] rows = (DataRecord[]) field(GameCanvas.instance, "itemSlots");
        for (int i = 0; i < rows.length && !rows[i].name.equals(name); i++) {
            press(DOWN);
        }
        assertEquals(name, rows[intField(GameCanvas.instance, "itemCursor")].name);
    }

    /** Action row, then the member row (list states 1 and 3). */
    static void act(int action, int member) {
        press(SOFT_LEFT);
        assertEquals(1, menuState());
        // Action rows are 0 use or equip, 1 sell and 2 details. A member of -1 skips the member
        // row, for actions that do not ask for one.
        press(DOWN, action);
        press(SOFT_LEFT);
        if (member >= 0) {
            assertEquals(3, menuState());
            press(DOWN, member);
            press(SOFT_LEFT);
        }
    }

    static void closeMessage() {
        press(SOFT_RIGHT);
        // Several presses may be needed because a message can sit above the action row before the
        // list shows again.
        while (menuState() != 0) {
            press(SOFT_RIGHT);
        }
    }

    /** The party's bars shown after a medicine: they close on a key once their animation ends. */
    static void closeBars() {
        assertTrue(((Boolean) field(GameCanvas.instance, "isInfoOpen")).booleanValue());
        // Polls until animStep2 drops to 0 or below, because the bars ignore the closing key while
        // they still animate.
        waitFor("bars drawn", new Condition() {
            public boolean holds() {
                return intField(GameCanvas.instance, "animStep2") <= 0;
            }
        });
        press(SOFT_RIGHT);
        assertFalse(((Boolean) field(GameCanvas.instance, "isInfoOpen")).booleanValue());
    }

    static void tab(int n) {
        // Tabs cycle to the right through 0, 1, 2 and back to 0, as a_ shows.
        while (intField(GameCanvas.instance, "categoryIndex") != n) {
            press(RIGHT);
        }
    }

    @Test
    public void a_threeTabsListTheirRecords() {
        SystemMenuTest.startGame();
        SystemMenuTest.openRow(1);
        assertEquals(0, intField(GameCanvas.instance, "categoryIndex"));
        // Tab 0 lists every equipment id, tab 1 holds the one skill book (type 1) and tab 2 lists
        // four records.
        assertEquals(bag().equipIds.length, ((DataRecord[]) field(GameCanvas.instance, "itemSlots")).length);
        press(RIGHT);
        DataRecord[] books = (DataRecord[]) field(GameCanvas.instance, "itemSlots");
        assertEquals(1, books.length);
        assertEquals(1, books[0].type);
        press(RIGHT);
        assertEquals(4, ((DataRecord[]) field(GameCanvas.instance, "itemSlots")).length);
        press(RIGHT);
        assertEquals(0, intField(GameCanvas.instance, "categoryIndex"));
    }

    @Test
    public void b_medicineHealsOneMemberAndIsRefusedOnADeadOne() {
        tab(2);
        select("\u91d1\u521b\u836f");
        // stats[5] is the HP here. It goes from 10 to 90, so this medicine adds 80 and its stack
        // drops by one to 4.
        hero(0).stats[5] = 10;
        act(0, 0);
        assertEquals(90, hero(0).stats[5]);
        assertEquals(4, count(0));
        closeBars();

        // A dead member is refused with a message in state 2; neither the count nor the HP
        // changes. resetState then restores hero 1 for the later tests.
        hero(1).stats[5] = 0;
        hero(1).alive = false;
        act(0, 1);
        assertEquals(2, menuState());
        assertEquals("\u89d2\u8272\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528", message());
        assertEquals(4, count(0));
        assertEquals(0, hero(1).stats[5]);
        closeMessage();
        hero(1).resetState();
    }

    @Test
    public void c_wholePartyItemHealsEveryMember() {
        select("\u56de\u6625\u6563");
        hero(0).stats[5] = 5;
        hero(1).stats[5] = 5;
        // No member row: both heroes go from 5 to 65 (+60 each) and the stack drops to 1.
        act(0, -1);
        assertEquals(65, hero(0).stats[5]);
        assertEquals(65, hero(1).stats[5]);
        assertEquals(1, count(1));
        closeBars();
    }

    @Test
    public void d_questItemIsRefused() {
        select("\u7389\u4f69");
        press(SOFT_LEFT);
        assertEquals(2, menuState());
        assertEquals("\u65e0\u6cd5\u4f7f\u7528\u548c\u51fa\u552e\u4efb\u52a1\u7269\u54c1", message());
        assertEquals(1, count(4));
        closeMessage();
    }

    @Test
    public void e_sellACountForTheListedPrice() {
        select("\u91d1\u521b\u836f");
        int money = bag().money;
        act(1, -1);
        assertEquals(4, menuState());
        // sellCount starts at 1, so two presses of right make 3. Selling adds 3 × price and takes
        // the stack from 4 to 1.
        press(RIGHT, 2);
        assertEquals(3, intField(GameCanvas.instance, "sellCount"));
        press(SOFT_LEFT);
        assertEquals("\u51fa\u552e\u6210\u529f", message());
        assertEquals(money + 3 * TileInfo.EMPTY[0].price, bag().money);
        assertEquals(1, count(0));
        closeMessage();
    }

    @Test
    public void f_detailsShowTheDescription() {
        select("\u9041\u5730\u7b26");
        act(2, -1);
        assertEquals(5, menuState());
        press(SOFT_RIGHT);
        assertEquals(1, menuState());
        press(SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void g_skillBookRefusalsThenLearned() {
        tab(1);
        // Hero 0 is refused first for skill level, hero 1 for the item itself. After skills[0] is
        // set to 1 the book teaches, raising it to 2 and using the book up.
        act(0, 0);
        assertEquals("\u6280\u80fd\u7b49\u7ea7\u8fc7\u4f4e", message());
        closeMessage();
        act(0, 1);
        assertEquals("\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177", message());
        closeMessage();
        hero(0).skills[0] = 1;
        act(0, 0);
        assertEquals(Item.table[2].name + "\u5347\u52303\u7ea7", message());
        assertEquals(2, hero(0).skills[0]);
        assertEquals(0, count(2));
        closeMessage();
    }

    @Test
    public void h_equipFromTheBagWithItsRefusals() {
        // Adds two more equipment ids to the bag so the series pieces and the refusal cases below
        // are in the list.
        bag().addEquipment(4);
        bag().addEquipment(0);
        tab(0);
        select("\u9752\u950b\u7532");
        act(0, 0);
        assertEquals(6, menuState());
        // The comparison screen shows the change as its third info line, and SOFT_LEFT confirms
        // the swap into codes[1].
        assertEquals("+8", ((String[]) field(GameCanvas.instance, "infoLines2"))[2]);
        press(SOFT_LEFT);
        assertEquals("\u88c5\u5907\u6210\u529f", message());
        assertEquals(1, hero(0).codes[1]);
        closeMessage();
        // the rest of the series: the set bonus, and no more of it for looking at a piece again
        String[] rest = {"\u9752\u950b\u9774", "\u9752\u950b\u4f69"};
        for (int i = 0; i < rest.length; i++) {
            select(rest[i]);
            act(0, 0);
            press(SOFT_LEFT);
            closeMessage();
        }
        assertTrue(GameCanvas.instance.flags2[0]);
        // Opening the comparison for the sword and backing out with three presses must leave
        // attributes[1] unchanged.
        int attack = hero(0).attributes[1];
        select("\u9752\u950b\u5251");
        act(0, 0);
        assertEquals(6, menuState());
        assertEquals(attack, hero(0).attributes[1]);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, menuState());

        // The same item brings a different refusal for each hero. hero(1).codes[0] stays -1, so
        // nothing was equipped.
        select("\u94c1\u5200");
        act(0, 0);
        assertEquals("\u89d2\u8272\u7ea7\u522b\u4e0d\u591f", message());
        closeMessage();
        act(0, 1);
        assertEquals("\u8be5\u89d2\u8272\u65e0\u6cd5\u4f7f\u7528", message());
        closeMessage();
        select("\u9752\u950b\u5251");
        act(0, 1);
        assertEquals("\u4e13\u5c5e\u7269\u54c1\uff0c\u4e0d\u80fd\u4f7f\u7528", message());
        closeMessage();
        assertEquals(-1, hero(1).codes[0]);
    }

    @Test
    public void i_carriedMemberSitsOutARandomBattle() {
        // Two presses leave the menus for state 3. KEY_1, down and confirm make slot 1 the active
        // one before the player is moved to (280, 256) to wait for state 5.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.currentState);
        press(SystemMenuTest.KEY_1);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(1, GameCanvas.activeSlot);
        GameObject.playerObject.x = 280;
        GameObject.playerObject.y = 256;
        waitState(5);
        waitFor("battle party", new Condition() {
            public boolean holds() {
                return field(GameCanvas.instance, "battleScene") != null;
            }
        });
        // The battle party holds only hero 0, so the member in the active slot stays out.
        assertEquals(1, bag().size);
        assertEquals(0, bag().ids[0]);
    }
}
