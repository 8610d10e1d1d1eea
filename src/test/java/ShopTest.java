import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.SmsConnection;

/** The NPC shop of the village (items, list 0) and the battle shop's top-up. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameTestSupport {
    /**
     * Confirm and back on the shop pages.
     */
    static final int CONFIRM = SOFT_LEFT, BACK = SOFT_RIGHT;


    static Game party() {
        return GameCanvas.instance.player;
    }

    static int shopPage() {
        return intField(GameCanvas.instance, "shopPage");
    }

    static void page(final int n) {
        waitFor("shop page " + n, new Condition() {
            public boolean holds() {
                return shopPage() == n;
            }
        });
    }

    static void scene(final int n) {
        waitFor("battle state " + n, new Condition() {
            public boolean holds() {
                return BattleScreen.sceneState == n;
            }
        });
    }

    static String status() {
        return (String) field(GameCanvas.instance, "statusText");
    }

    /**
     * An item not in the bag counts as 0.
     */
    static int count(int itemId) {
        Game p = party();
        for (int i = 0; i < p.itemIds.length; i++) {
            if (p.itemIds[i] == itemId) {
                return p.inventoryCounts[i];
            }
        }
        return 0;
    }

    /** Walks from the east side into the shopkeeper (272,80) and talks to him: page 0 欢迎光临. */
    static void openShop() {
        // A game is started only when the map is not running, so earlier tests' state carries
        // over.
        if (GameCanvas.currentState != 3) {
            newGame();
        }
        // Up to five tries, each from (300, 80): walk left into the shopkeeper and press OK. The
        // loop stops once the state leaves the map.
        for (int i = 0; i < 5 && GameCanvas.currentState == 3; i++) {
            GameObject.playerObject.x = 300;
            GameObject.playerObject.y = 80;
            hold(LEFT, 4);
            press(FIRE);
            frames(3);
        }
        waitState(8);
        page(0);
        assertEquals(1, GameCanvas.itemKind);
    }

    /** From page 0: 购买, the row'th entry of the list, 购买物品 (the quantity page). */
    static void toQuantity(int row) {
        press(CONFIRM);
        page(1);
        // row DOWN presses from the top of the list.
        press(DOWN, row);
        press(CONFIRM);
        page(2);
        press(DOWN);
        press(CONFIRM);
    }

    @Test
    public void a_buyTwoPotions() {
        openShop();
        int money = party().money;
        int owned = count(0);
        // 详细信息 first, then back to the actions
        press(CONFIRM);
        page(1);
        press(CONFIRM);
        page(2);
        press(CONFIRM);
        page(3);
        press(BACK);
        page(2);
        press(DOWN);
        press(CONFIRM);
        page(5);
        // The count starts at 1; one RIGHT makes it 2.
        press(RIGHT);
        press(CONFIRM);
        page(6);
        assertEquals("购买成功", status());
        // The potion is TileInfo.EMPTY[0].
        assertEquals(money - 2 * TileInfo.EMPTY[0].price, party().money);
        assertEquals(owned + 2, count(0));
        press(CONFIRM);
        page(1);
        press(BACK);
        // Two BACK presses from the list return to the map.
        press(BACK);
        waitState(3);
    }

    @Test
    public void b_totalFollowsThePromotionLevel() {
        // Reset in finally, so a failure cannot carry the price rate into later tests.
        GameUtil.promoLevel = 1;
        try {
            openShop();
            party().money = 1000;
            toQuantity(1);
            page(5);
            press(RIGHT, 2);
            press(CONFIRM);
            page(6);
            assertEquals("购买成功", status());
            // The rate is applied per unit before multiplying by 3. For example, price 30 at rate
            // 90 gives 27 each, 81 in all.
            assertEquals(1000 - TileInfo.EMPTY[1].price * GameUtil.priceRates[1] / 100 * 3, party().money);
        } finally {
            GameUtil.promoLevel = 0;
        }
        press(CONFIRM);
        page(1);
        // the hero with id 1 at the head: the list's 30% off is what the purchase charges
        Creature lead = Creature.instances[0];
        int id = lead.id;
        // The id is put back in finally, for the same reason.
        lead.id = 1;
        try {
            party().money = 1000;
            press(CONFIRM);
            page(2);
            press(DOWN);
            press(CONFIRM);
            page(5);
            press(CONFIRM);
            page(6);
            // One unit at 70 percent, rounded down: price 30 costs 21.
            assertEquals(1000 - TileInfo.EMPTY[1].price * 70 / 100, party().money);
        } finally {
            lead.id = id;
        }
        press(CONFIRM);
        page(1);
        press(BACK);
        press(BACK);
        waitState(3);
    }

    @Test
    public void c_refusalsFullBagAndShortMoneyWithTopUp() {
        openShop();
        // a full bag: 该物品数量已满, nothing bought
        party().buyItem(1, Game.MAX_COUNT - count(1));
        party().money = 50;
        press(CONFIRM);
        page(1);
        press(DOWN);
        press(CONFIRM);
        page(2);
        press(DOWN);
        press(CONFIRM);
        page(6);
        assertEquals("该物品数量已满", status());
        assertEquals(50, party().money);
        press(CONFIRM);
        page(1);

        // money short: 您的银元不足, then the top-up offer "01"
        press(UP);
        press(CONFIRM);
        page(2);
        press(DOWN);
        press(CONFIRM);
        page(5);
        press(RIGHT);
        int owned = count(0);
        press(CONFIRM);
        page(6);
        assertEquals("您的银元不足", status());
        press(CONFIRM);
        page(7);
        // unpaid: 短信发送失败, back to the count page with nothing granted
        press(CONFIRM);
        page(6);
        assertEquals("短信发送失败", status());
        // The top-up message goes to this address even when it is unpaid.
        assertEquals("5550101", SmsConnection.lastAddress);
        assertEquals(50, party().money);
        assertEquals(owned, count(0));
        press(CONFIRM);
        page(5);

        // paid: +9999 only, 购买成功, back to the count page
        press(CONFIRM);
        page(6);
        press(CONFIRM);
        page(7);
        // Payment is switched off again in finally, so later sends fail as before.
        SmsConnection.setPaid(true);
        try {
            press(CONFIRM);
        } finally {
            SmsConnection.setPaid(false);
        }
        page(6);
        assertEquals("购买成功", status());
        assertEquals(50 + 9999, party().money);
        // A paid top-up adds only 9999 money, never the item.
        assertEquals(owned, count(0));
        press(CONFIRM);
        page(5);
        // B on the top-up page also returns to the count page
        party().money = 50;
        press(CONFIRM);
        page(6);
        press(CONFIRM);
        page(7);
        press(BACK);
        page(5);
        // Four BACK presses from the count page lead back to the map.
        press(BACK, 4);
        waitState(3);
    }

    static Object battle() {
        return field(GameCanvas.instance, "battleScene");
    }

    /** A random battle (enemy group 1) starting on the map, waiting for the party's first command. */
    static void startBattle() {
        GameCanvas.instance.aimDirection = 1;
        GameObject.hasSpawned = true;
        waitFor("the party's turn", new Condition() {
            public boolean holds() {
                // The battle has started once battleScene exists and both sceneState and
                // playerPhase are 0.
                return battle() != null && BattleScreen.sceneState == 0 && intField(battle(), "playerPhase") == 0;
            }
        });
        frames(3);
    }

    @Test
    public void d_battleShopTopUp() {
        startBattle();
        party().money = 10;
        int owned = count(0);
        press(CONFIRM);
        press(UP);
        press(CONFIRM);
        scene(5);
        press(CONFIRM);
        press(DOWN);
        // 81 is the count dialog, 151 the top-up offer and 152 its result.
        scene(81);
        press(CONFIRM);
        // gold short: the top-up offer; unpaid, nothing happens and B returns to the count dialog
        scene(151);
        press(CONFIRM);
        // Unpaid, a confirm stays on the offer and changes nothing.
        scene(151);
        assertEquals(10, party().money);
        press(BACK);
        scene(81);
        press(CONFIRM);
        SmsConnection.setPaid(true);
        try {
            press(CONFIRM);
        } finally {
            SmsConnection.setPaid(false);
        }
        scene(152);
        assertEquals("购买成功", field(battle(), "resultText"));
        assertEquals(10 + 9999, party().money);
        assertEquals(owned, count(0));
        // back on the count dialog the purchase now goes through
        press(CONFIRM);
        scene(81);
        press(CONFIRM);
        // After the top-up, one potion is bought at full price.
        assertEquals(10 + 9999 - TileInfo.EMPTY[0].price, party().money);
        assertEquals(owned + 1, count(0));
    }
}
