/*
 * Walks the status menu of the system menu by key presses, reading private GameCanvas fields to
 * check the menu state number, the member shown, and the hero's equipment codes and attributes. It
 * also invokes the private filter and compare methods by reflection to test the candidate rules
 * directly. The tests run in name order on one game. Test a starts it and stores the first hero in
 * lin, and each later test begins in the menu state the previous one left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** 人物状态 (row 0 of the system menu): the overview, 装备列表 and 技能列表. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentMenuTest extends GameTestSupport {

    /**
     * The state numbers as the tests reach them: 0 overview, 2 slot list, 3 candidate list, 4 and
     * 5 skill list, 6 a skill's text.
     */
    static int state() {
        return intField(GameCanvas.instance, "statusMenuState");
    }

    static Creature shown() {
        return ((Creature[]) field(GameCanvas.instance, "party"))[0];
    }

    /**
     * Looks only at methods GameCanvas declares itself and invokes them on the live instance; any
     * failure, including one thrown inside the method, becomes a RuntimeException carrying only
     * its text.
     */
    static Object call(String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(GameCanvas.instance, args);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * filterItems leaves its result in statNames, which is read right after the call; the return
     * value is ignored.
     */
    static String[] candidates(int slot, Creature hero) {
        call("filterItems", new Class[] {int.class, short[].class, Creature.class},
                new Object[] {new Integer(slot), GameCanvas.instance.player.equipIds, hero});
        return (String[]) field(GameCanvas.instance, "statNames");
    }

    /**
     * Static so that tests after a see the same hero object that a picked up.
     */
    static Creature lin;

    @Test
    public void a_overviewChangesMemberWithLeftRight() {
        SystemMenuTest.startGame();
        lin = Creature.instances[0];
        SystemMenuTest.openRow(0);
        assertEquals(0, state());
        assertEquals("\u6797\u98ce", shown().name);
        press(RIGHT);
        assertEquals("\u82cf\u6708", shown().name);
        // counter follows the member index: 1 after right, 0 after left.
        assertEquals(1, GameCanvas.counter);
        press(LEFT);
        assertEquals(0, GameCanvas.counter);
        // displayMax holds the level-table experience value at lin's current level.
        assertEquals(GameUtil.levelExp[lin.level], intField(GameCanvas.instance, "displayMax"));
    }

    @Test
    public void b_viewUnequipAndEquipWithStatsRecomputed() {
        // A second slot-0 piece goes into the bag; its level requirement keeps it out of the
        // candidate list below.
        GameCanvas.instance.player.addEquipment(4);
        press(SOFT_LEFT);
        assertEquals(1, state());
        press(SOFT_LEFT);
        assertEquals(2, state());
        // filled slot 0 (青锋剑): 查看装备, then 切换装备
        press(SOFT_LEFT);
        assertEquals(7, state());
        press(SOFT_LEFT);
        assertEquals(8, state());
        press(SOFT_RIGHT);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(3, state());
        // 铁刀 needs level 2: only 卸下装备 is offered
        assertEquals(1, ((String[]) field(GameCanvas.instance, "statNames")).length);
        // Unequipping must lower attack by exactly 6 and set the slot's code to -1.
        int attack = lin.attributes[0];
        press(SOFT_LEFT);
        assertEquals(-1, lin.codes[0]);
        assertEquals(attack - 6, lin.attributes[0]);
        press(SOFT_RIGHT);
        // empty slot 1: candidates, the difference, then equip
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(3, state());
        assertEquals("\u9752\u950b\u7532", ((String[]) field(GameCanvas.instance, "statNames"))[1]);
        int defence = lin.attributes[2];
        int hp = lin.attributes[5];
        press(DOWN);
        press(SOFT_LEFT);
        // infoLines2 holds the difference for each attribute; the +8 at index 2 and the +40 at
        // index 5 are what equipping then adds to attributes 2 and 5.
        assertArrayEquals(new String[] {"+0", "+0", "+8", "+0", "+0", "+40"}, (String[]) field(GameCanvas.instance, "infoLines2"));
        press(SOFT_LEFT);
        assertEquals(1, lin.codes[1]);
        assertEquals(defence + 8, lin.attributes[2]);
        assertEquals(hp + 40, lin.attributes[5]);
        press(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void c_fullSeriesGivesTheSetBonus() {
        // back to the system menu and in again, as a player returns to 装备列表
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, intField(GameCanvas.instance, "subMode"));
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(2, state());
        // Slots 0, 2 and 3 each get the second candidate row; together with slot 1 from test b,
        // this fills slots 0 to 3.
        int[] slots = {0, 2, 3};
        for (int i = 0; i < slots.length; i++) {
            // Down is pressed until slotCursor equals the wanted slot.
            while (intField(GameCanvas.instance, "slotCursor") != slots[i]) {
                press(DOWN);
            }
            press(SOFT_LEFT);
            assertEquals(3, state());
            // Second row, then soft left twice: the first press shows the difference and the
            // second equips.
            press(DOWN);
            press(SOFT_LEFT);
            press(SOFT_LEFT);
            press(SOFT_RIGHT);
            assertEquals(2, state());
        }
        assertEquals(0, lin.codes[0]);
        assertEquals(2, lin.codes[2]);
        assertEquals(3, lin.codes[3]);
        // Both flags turn true once the set is complete.
        assertTrue(GameCanvas.instance.isBusy);
        assertTrue(GameCanvas.instance.flags2[0]);
        int min = lin.attributes[0];
        lin.resetValues();
        int plain = lin.attributes[0];
        // The bonus is a tenth with integer division: a plain attack of 25 gives 25 + 2 = 27.
        assertEquals(plain + plain / 10, min);
        // the same bonus however often it is evaluated
        assertEquals(4, GameCanvas.instance.evaluate(lin));
        assertEquals(4, GameCanvas.instance.evaluate(lin));
        assertEquals(min, lin.attributes[0]);
    }

    @Test
    public void d_skillListShowsItsThreeTexts() {
        // From the slot list, goes back one level, then down to the skill list row.
        press(SOFT_RIGHT);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(4, state());
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(5, state());
        // Row 1 was chosen, so the expected texts come from lin's second skill in the item table.
        Item skill = Item.table[lin.skills[1]];
        String[] texts = {skill.description, skill.usage, skill.effect};
        for (int i = 0; i < 3; i++) {
            press(SOFT_LEFT);
            assertEquals(6, state());
            // Each row shows one field in the order description, usage, effect; soft right returns
            // to state 5, and down moves to the next row.
            assertEquals(texts[i], field(GameCanvas.instance, "detailText"));
            press(SOFT_RIGHT);
            press(DOWN);
        }
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, intField(GameCanvas.instance, "subMode"));
    }

    @Test
    public void e_candidateFilterBySlotLevelAndRole() {
        Game bag = GameCanvas.instance.player;
        // Equipment 0 is added to the bag before the counts are taken.
        bag.addEquipment(0);
        Creature su = Creature.instances[1];
        // slot 0 holds 青锋剑 (林风 only) and 铁刀 (level 2, category 0)
        assertEquals(2, candidates(0, lin).length);
        assertEquals(1, candidates(0, su).length);
        assertEquals(1, candidates(1, lin).length);
        lin.level = 2;
        // At level 2, 铁刀 joins lin's list for a count of 3; su stays at 1 even at level 2.
        assertEquals(3, candidates(0, lin).length);
        su.level = 2;
        assertEquals(1, candidates(0, su).length);
        // Levels go back to 1 so the changes stay within this test.
        lin.level = 1;
        su.level = 1;
        // difference 青锋剑 -> 铁刀 (crit shown in whole per cent)
        String[] diff = (String[]) call("compareEquipment", new Class[] {Equipment.class, Equipment.class},
                new Object[] {Equipment.table[0], Equipment.table[4]});
        assertArrayEquals(new String[] {"-2", "-3", "+0", "+0", "-3", "+0"}, diff);
    }
}
