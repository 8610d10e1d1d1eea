import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 * 负责游戏界面的渲染和显示
 */
public class GameCanvas implements Runnable {
    public static int counter;
    public static int itemIndex;
    public int selectedIndex2;  // 选中索引2
    public int itemCount;
    private Creature[] heroes;    // 英雄列表
    public Game player;
    public static GameMidlet account;
    private final int tickRate;
    private final int maxStates;
    boolean dirty;
    private static int animFrame;
    public Image backgroundImage;   // 背景图像
    public static int cursor2;
    private static int pendingAction = -1;
    private int subState;   // 子状态
    private int drawRate;
    private final int rowHeight;
    private final int columnWidth;
    private final int gridX;
    private final int gridY;
    private final int colCount;
    private int animCounter;
    private final int lineGap;
    private Creature[] party;
    public static int frameIndex;
    public static boolean running2 = true;
    public static int phase2;
    public int cursorRow;
    public int cursorY;
    public int delay;
    public int choiceSlot;// 选择槽位
    public int listSize;
    public static int selectedIndex;    // 选中索引
    public static int lastSelected; // 上一选中索引
    public static int coinCount;
    public static int comboCount;
    public static int hitCount;
    public static int missCount;
    public static short coinCount2;
    public int menuCursor2;
    public final int baseY;
    public final int screenHeight;
    public int focusIndex;
    private String[] infoLines2;
    public static int displayCurrent;
    public static int displayMax;
    private int equipSlot;
    private int statIndex;
    private String[] statNames;
    private short[] newEquipIds;
    private boolean awaitingConfirm;
    private int cursor;
    private int itemCursor2;
    private final String[] actionItems;
    private String detailText;
    private static final String[] mainMenuItems = {"兑换金钱", "劲爆优惠", "双倍经验", "买通灵玉"};
    private static String prefixText = "";
    public static String[] labels = {COIN_OFFER_TEXT, prefixText, DOUBLE_EXP_TEXT, "", "", "", "是否回到主菜单"};
    private static final String[] purchaseMessages = {"购买银元成功", "优惠券即可生效", "双倍经验已开启"};
    private int messageX;
    public static int errorCode;
    private boolean isConfirming;
    public static boolean busy = true;
    public static String errorText2 = null;
    private int pageIndex;
    private int lastPage;
    private final String[] homeItems;
    private final String[] shopItems;
    private final String[] messages;
    private int firstVisible;
    private int lastVisible;
    public static int itemTotal;
    public static int saveSlotB;
    public static int category;
    private int homeCursor;
    private int selected;
    private int pageSize;
    private int shopCursor;
    int pulseFrame;
    private String statusText;
    public static int expPerUnit = 50;
    public static Image panelBackground;
    public static Image leftIcon;
    public static Image rightIcon;
    public static Image dialogBackground;
    public static Image cardImage;
    public static Image digitFont;
    public static Image[] heroImages;
    public static Image headerImage;
    public static Image emblemImage;
    public static Image emblemAltImage;
    public static Image iconImage;
    public static int slotCount = 3;
    public static int pageStep = 1;

    private void drawEquipMenu2(Graphics graphics) {
        drawBackground(graphics);
        int centerX = 0;
        int centerY = 0;
        drawBackground(graphics);// 绘制背景帧
        paintFrameBackground(centerX + 0,
                centerY + 0, 208, graphics);
        drawFramedImage(graphics, panelBackground, centerX + 12, centerY + 68, 151, 135);
        drawFrame(centerX + 12, centerY + 68, 151, 135, graphics);
        int[] cardData = {party[0].stats[5],
                ((Hero) party[0]).maxStats[5], party[0].hp,
                party[0].maxHp};
        drawCard(graphics, party[0].roleId, heroImages[party[0].roleId], party[0].level, cardData);
        String[] equipNames = new String[4];
        for (int i = 0; i < 4; i++) {
            if (party[0].equippedIds[i] != -1) {
                equipNames[i] = ((NamedObject) Equipment.table[party[0].equippedIds[i]]).name;
            } else {
                equipNames[i] = "没有装备";
            }
        }
        drawRows(graphics, equipNames, equipSlot);
        int row = 0;
        int selectedRow = 0;
        String[] displayEquips = new String[4];
        for (int visible = this.firstVisible; visible <= this.lastVisible; visible++) {
            if (visible == statIndex) {
                selectedRow = row;
            }
            displayEquips[row] = statNames[visible];
            row++;
        }

        for (int index = 0; index < displayEquips.length; ++index) {
            if (displayEquips[index] == null) {
                displayEquips[index] = "";
            }
        }

        drawList(graphics, displayEquips, selectedRow);
        boolean upEnabled = false;
        boolean downEnabled = false;
        if (statNames.length != 1) {
            if (statIndex == statNames.length - 1) {
                downEnabled = true;
            } else {
                upEnabled = true;
            }
        }

        drawCursorFrame(graphics, upEnabled, downEnabled, false);
        if (awaitingConfirm) {
            drawPairRows(graphics, ((NamedObject) party[0]).name, infoLines2);
        }

        graphics.drawImage(leftIcon, centerX + 5, 203, 36);
        graphics.drawImage(rightIcon, centerX + 171, 203, 40);
    }

    private void filterItems(int slot, short[] ids, Creature creature) {
        int count = 0;

        int index;
        Equipment equipment;
        for (index = 0; index < ids.length; ++index) {
            equipment = Equipment.table[ids[index]];
            if (slot == equipment.slot && (equipment.typeReq == 2 || equipment.typeReq == creature.baseDefense) && (equipment.roleReq == 4 || equipment.roleReq == creature.roleId) && equipment.levelReq <= creature.level) {
                ++count;
            }
        }

        short[] matchIds = new short[count];
        String[] matchNames = new String[count + 1];
        matchNames[0] = "卸下装备";
        count = 0;

        for (index = 0; index < ids.length; ++index) {
            equipment = Equipment.table[ids[index]];
            if (slot == equipment.slot && (equipment.typeReq == 2 || equipment.typeReq == creature.baseDefense) && (equipment.roleReq == 4 || equipment.roleReq == creature.roleId) && equipment.levelReq <= creature.level) {
                matchIds[count++] = ids[index];
                matchNames[count] = ((NamedObject) Equipment.table[ids[index]]).name;
            }
        }

        this.newEquipIds = matchIds;
        this.statNames = matchNames;
    }

    private void handleListInput() {
        short[] items = party[0].itemIds;
        if (GameScreen.wasKeyPressed(1)) {
            --this.cursor;
            this.cursor = this.cursor < 0 ? 0 : this.cursor;
            if (this.cursor < this.firstVisible) {
                --this.firstVisible;
                --this.lastVisible;
            }
        }

        if (GameScreen.wasKeyPressed(16)) {
            ++this.cursor;
            this.cursor = this.cursor > items.length - 1 ? items.length - 1 : this.cursor;
            if (this.cursor > this.lastVisible) {
                ++this.firstVisible;
                ++this.lastVisible;
            }
        }

        if (GameScreen.isSoftRightPressed()) {
            this.setSubState(5, true);
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setSubState(1, false);
        }

        if (GameScreen.wasKeyPressed(64)) {
            rotateParty(0);
            this.setSubState(4, true);
        }

        if (GameScreen.wasKeyPressed(4)) {
            rotateParty(1);
            this.setSubState(4, true);
        }

    }

    private void drawItemList(Graphics graphics) {
        int originX = 0;
        int originY = 0;
        drawBackground(graphics);
        paintFrameBackground(originX + 0,
                originY + 0, 208, graphics);
        drawFramedImage(graphics, panelBackground, originX + 12, originY + 68, 151, 135);
        drawFrame(originX + 12, originY + 68, 151, 135, graphics);
        int[] cardData = {party[0].stats[5],
                ((Hero) party[0]).maxStats[5], party[0].hp,
                party[0].maxHp};
        drawCard(graphics, party[0].roleId, heroImages[party[0].roleId], party[0].level,
                cardData);
        short[] items = party[0].itemIds;
        int listX = originX + 35;
        int listY = originY + 88;
        int iconX = listX + 6;
        int textX = iconX + 17;
        int row = 0;

        for (int visible = this.firstVisible; visible <= this.lastVisible; ++visible) {
            Item item = Item.templates[items[visible]];
            int rowY = listY + 28 * row + 13;
            int iconHeight = GameCanvas.iconImage.getHeight() / 3;
            int iconOffset = item.tier * iconHeight << 1;
            drawAlignedImage(graphics, GameCanvas.iconImage, 0, iconOffset, GameCanvas.iconImage.getWidth(), iconHeight, 0, iconX, rowY + 2, 20);
            if (visible != this.cursor) {
                graphics.setColor(5845810);
            } else {
                graphics.setColor(16777215);
            }

            drawAlignedString(graphics, ((NamedObject) item).name, textX, rowY, 20);
            ++row;
        }

        boolean upEnabled = false;
        boolean downEnabled = false;
        if (items.length - 1 != 0) {
            if (this.cursor == items.length - 1) {
                downEnabled = true;
            } else {
                upEnabled = true;
            }
        }

        drawCursorFrame(graphics, upEnabled, downEnabled, false);
        if (this.party.length > 1) {
            paintFooterBanner(graphics);
        }

        graphics.drawImage(leftIcon, originX + 5, 203, 36);
        graphics.drawImage(rightIcon, originX + 171, 203, 40);
    }

    private void handleActionInput() {
        if (GameScreen.wasKeyPressed(16)) {
            ++this.itemCursor2;
        }

        if (GameScreen.wasKeyPressed(1)) {
            --this.itemCursor2;
        }

        this.itemCursor2 = clampValue(this.itemCursor2, 0, 2);
        if (GameScreen.isSoftRightPressed()) {
            short[] items = party[0].itemIds;
            switch (this.itemCursor2) {
                case 0:
                    detailText = ((NamedObject) Item.templates[items[cursor]]).description;
                    break;
                case 1:
                    detailText = Item.templates[items[cursor]].usage;
                    break;
                case 2:
                    detailText = Item.templates[items[cursor]].effect;
                    break;
                default:
                    break;
            }

            this.setSubState(6, true);
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setSubState(4, false);
        }
    }

    private void drawItemActions(Graphics graphics) {
        drawItemList(graphics);
        drawSpacedList(graphics, actionItems, itemCursor2);
    }

    private void handleCancelInput() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            this.setSubState(5, false);
        }

    }

    private void drawItemDetail(Graphics graphics) {
        drawItemActions(graphics);
        short[] items = party[0].itemIds;
        drawInfoBox(graphics, ((NamedObject) Item.templates[items[cursor]]).name, detailText);
    }

    private void updateState2() {
        if (!isConfirming) {
            switch (errorCode) {
                case 0:
                    updateMainMenu();
                    break;
                case 1:
                    updatePurchase();
                    break;
                case 2:
                    updateMessage();
                    break;
                default:
                    break;
            }
        } else {
            updateDialog();
        }

    }

    private void drawState(Graphics graphics) {
        if (!isConfirming) {
            setOverlay(false);
            switch (errorCode) {
                case 0:
                    drawMainMenu(graphics);
                    break;
                case 1:
                    drawPurchaseInfo(graphics);
                    break;
                case 2:
                    drawMessage2(graphics);
                    break;
                default:
                    break;
            }
        } else {
            if (headerImage == null) {
                headerImage = GameUtil.loadImage("/us_20.bins");
                emblemImage = GameUtil.loadImage("/us_07.bins");
                emblemAltImage = GameUtil.loadImage("/us_08.bins");
                cardImage = GameUtil.loadImage("/us_18.bins");
                digitFont = GameUtil.loadImage("/us_14.bins");
                rightIcon = GameUtil.loadImage("/us_53.bins");
                leftIcon = GameUtil.loadImage("/us_52.bins");
            }

            drawDialog(graphics);
        }

    }

    private void handleMainInput() {
        if (GameScreen.isSoftLeftPressed()) {
            this.setState(3);
        }

        if (this.messageX > 3) {
            this.messageX = 0;
        }

        if (GameScreen.isSoftRightPressed()) {
            switch (this.messageX) {
                case 0:
                    Inventory.choices[this.choiceSlot] = 0;
                    GameCanvas.frameIndex = 0;
                    break;
                case 1:
                    Inventory.choices[this.choiceSlot] = 1;
                    GameCanvas.frameIndex = 0;
                    break;
                case 2:
                    Inventory.choices[this.choiceSlot] = 2;
                    GameCanvas.frameIndex = 0;
                    break;
                case 3:
                    Inventory.choices[this.choiceSlot] = 3;
                    GameCanvas.frameIndex = 0;
                    break;
                default:
                    break;
            }
        }

        if (GameScreen.wasKeyPressed(16) || GameScreen.wasKeyPressed(4)) {
            if (this.messageX < GameCanvas.itemIndex - 1) {
                ++this.messageX;
            }
        }

        if (GameScreen.wasKeyPressed(1) || GameScreen.wasKeyPressed(64)) {
            if (this.messageX > 0) {
                --this.messageX;
            }
        }

    }

    private void updateMainMenu() {
        if (GameScreen.isSoftLeftPressed()) {
            GameCanvas.leftIcon = null;
            GameCanvas.rightIcon = null;
            setState(3);
        }

        if (GameScreen.isSoftRightPressed()) {
            switch (messageX) {
                case 0:
                case 6:
                    errorCode = 1;
                    break;
                case 1:
                    if (GameUtil.promoLevel == 0 || GameUtil.promoLevel == 1) {
                        errorCode = 1;
                    } else {
                        errorText2 = GameUtil.promoTexts[2];
                        errorCode = 2;
                    }
                    break;
                case 2:
                    if (GameUtil.doubleExpState == 1) {
                        errorCode = 1;
                    } else {
                        errorText2 = purchaseMessages[messageX];
                        errorCode = 2;
                    }
                    break;
                case 3:
                    isConfirming = true;
                    openDialog(1, true);
                    break;
                case 4:
                    setState(3);
                    break;
                case 5:
                    if (!GameUtil.soundOn) {
                        GameUtil.soundOn = true;
                        GameUtil.playMusic(0);
                    } else {
                        GameUtil.soundOn = false;
                        GameUtil.stopMusic();
                    }
                    break;
                default:
            }
        }

        if (GameScreen.wasKeyPressed(16) || GameScreen.wasKeyPressed(4)) {
            ++messageX;
        }

        if (GameScreen.wasKeyPressed(1) || GameScreen.wasKeyPressed(64)) {
            --messageX;
        }

        messageX = clampValue(messageX, 0, mainMenuItems.length - 1);
    }

    private void drawMainMenu(Graphics graphics) {
        busy = true;
        drawMenu(graphics, mainMenuItems, messageX);
    }

    private void updatePurchase() {
        if (GameScreen.isSoftLeftPressed()) {
            errorCode = 0;
        }

        if (busy) {
            if (GameScreen.isSoftRightPressed()) {
                switch (messageX) {
                    case 0:
                        if (GameUtil.purchase("01", account)) {
                            player.money += 9999;
                            if (coinCount2 + GameUtil.bonusCount >= 99) {
                                coinCount2 = 99;
                            } else {
                                coinCount2 = (short) (coinCount2 + GameUtil.bonusCount);
                            }

                            errorText2 = purchaseMessages[messageX];
                        } else {
                            errorText2 = "短信发送失败";
                        }

                        busy = true;
                        errorCode = 2;
                        break;
                    case 1:
                        if (GameUtil.purchase("02", account)) {
                            player.money += 9999;
                            if (coinCount2 + GameUtil.bonusCount >= 99) {
                                coinCount2 = 99;
                            } else {
                                coinCount2 = (short) (coinCount2 + GameUtil.bonusCount);
                            }

                            GameUtil.promoLevel++;
                            this.saveGame(4);
                            errorText2 = purchaseMessages[messageX];
                        } else {
                            errorText2 = "短信发送失败";
                        }

                        busy = true;
                        errorCode = 2;
                        break;
                    case 2:
                        if (GameUtil.purchase("03", account)) {
                            player.money += 9999;
                            if (coinCount2 + GameUtil.bonusCount >= 99) {
                                coinCount2 = 99;
                            } else {
                                coinCount2 = (short) (coinCount2 + GameUtil.bonusCount);
                            }

                            GameUtil.doubleExpState = 2;
                            this.saveGame(4);
                            errorText2 = purchaseMessages[messageX];
                        } else {
                            errorText2 = "短信发送失败";
                        }

                        busy = true;
                        errorCode = 2;
                        break;
                    case 6:
                        setState(1);
                        break;
                    default:
                        break;
                }
            }
        } else if (account.smsInfo.getContent() != null && account.smsInfo.getAddress() != null) {
            if (GameScreen.isSoftRightPressed()) {
                if (GameUtil.sendSms(account.smsInfo.getAddress(), account.smsInfo.getContent())) {
                    busy = true;
                } else {
                    errorText2 = "短信发送失败";
                    errorCode = 2;
                }
            }
        } else {
            busy = true;
        }

    }

    private void drawPurchaseInfo(Graphics graphics) {
        String[] lines = null;
        labels[0] = "两元购买9999银元|并赠送10颗通灵玉" + GameUtil.priceText;
        labels[2] = "打怪双倍经验" + GameUtil.priceText;
        if (messageX == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(prefixText);
            buffer.append(GameUtil.promoTexts[GameUtil.promoLevel]);
            buffer.append(GameUtil.priceText);
            lines = GameUtil.wrapText(buffer.toString(), 152);
        } else {
            lines = GameUtil.wrapText(labels[messageX], 152);
        }

        drawTextPanel(lines);
    }

    private void drawTip(Graphics graphics) {
        String[] lines = null;
        lines = GameUtil.wrapText(labels[labels.length - 1], 152);
        drawTextPanel(lines);
    }

    private void updateMessage() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            errorCode = 0;
        }

    }

    private void drawMessage2(Graphics graphics) {
        drawTitleBox(graphics, errorText2, 16777215);
    }

    private void updateSubPage() {
        switch (pageIndex) {
            case 0:
                updateHomeMenu();
                break;
            case 1:
                updateListPage();
                break;
            case 2:
                updateShopActions();
                break;
            case 3:
                updateConfirm();
                break;
            case 4:
                updateListPage();
                break;
            case 5:
                handleQuantityInput();
                break;
            case 6:
                handleRepeatKey();
                break;
            case 7:
                handleSmsStep();
                break;
            default:
                break;
        }

    }

    private void drawSubPage(Graphics graphics) {
        switch (pageIndex) {
            case 0:
                drawHomeMenu(graphics);
                break;
            case 1:
                drawListPage(graphics);
                break;
            case 2:
                drawShopActions(graphics);
                break;
            case 3:
                drawItemInfo(graphics);
                break;
            case 4:
                drawListPage(graphics);
                break;
            case 5:
                paintQuantityPanel(graphics);
                break;
            case 6:
                paintStatusPanel(graphics);
                break;
            case 7:
                paintLabelPanel(graphics);
                break;
            default:
                break;
        }

    }

    private void setPage(int page, boolean reset) {
        lastPage = pageIndex;
        pageIndex = page;
        if (reset) {
            switch (pageIndex) {
                case 0:
                    homeCursor = 0;
                    break;
                case 1:
                    selected = 0;
                    firstVisible = 0;
                    lastVisible = GameUtil.shopLists[GameCanvas.saveSlotB * 2].length < pageSize + 1 ? GameUtil.shopLists[GameCanvas.saveSlotB * 2].length - 1 : pageSize;
                    break;
                case 2:
                    shopCursor = 0;
                    break;
                case 5:
                    pulseFrame = 1;
                    break;
                default:
                    break;
            }
        }

    }

    private void updateHomeMenu() {
        if (GameScreen.isSoftLeftPressed()) {
            setState(3);
        }

        if (GameScreen.isSoftRightPressed()) {
            switch (homeCursor) {
                case 0:
                    setPage(1, true);
                    break;
                case 1:
                    setState(3);
                    break;
                default:
                    break;
            }
        }

        if (GameScreen.wasKeyPressed(1)) {
            --homeCursor;
        }

        if (GameScreen.wasKeyPressed(16)) {
            ++homeCursor;
        }

        homeCursor = clampValue(homeCursor, 0, homeItems.length - 1);
    }

    private void drawHomeMenu(Graphics graphics) {
        setOverlay(false);
        drawFramedImage(graphics, dialogBackground, 41, 64, 94, 79);
        graphics.setColor(16777215);
        drawAlignedString(graphics, "欢迎光临", 88, 73, 18);

        for (int index = 0; index < homeItems.length; index++) {
            if (index != homeCursor) {
                graphics.setColor(5845810);
            } else {
                graphics.setColor(16777215);
            }

            drawAlignedString(graphics, homeItems[index], 88, 99 + index * 16, 18);
        }

    }

    private void updateListPage() {
        if (GameScreen.wasKeyPressed(1)) {
            --this.selected;
            this.selected = GameUtil.clamp(this.selected, 0, GameUtil.shopLists[GameCanvas.saveSlotB * 2].length - 1);
            if (this.selected < this.firstVisible) {
                --this.firstVisible;
                --this.lastVisible;
            }
        }

        if (GameScreen.wasKeyPressed(16)) {
            ++this.selected;
            this.selected = GameUtil.clamp(this.selected, 0, GameUtil.shopLists[GameCanvas.saveSlotB * 2].length - 1);
            if (this.selected > this.lastVisible) {
                ++this.firstVisible;
                ++this.lastVisible;
            }
        }

        if (GameScreen.isSoftRightPressed()) {
            this.setPage(2, true);
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setPage(0, false);
        }

    }

    private void drawListPage(Graphics graphics) {
        drawItemShop(graphics);
    }

    private void drawStatus(Graphics graphics, boolean flag) {
        drawBackground(graphics);
        drawPortraitPanel(graphics, flag);
        drawSmallText(graphics, String.valueOf(player.money));
    }

    private void drawItemShop(Graphics graphics) {
        if (GameUtil.shopLists[saveSlotB * 2].length > 0) {
            int index = 0;
            int index2 = 0;
            DataRecord records[] = null;
            short ids[] = GameUtil.shopLists[saveSlotB * 2];
            boolean flag = saveSlotB != 18;
            if (saveSlotB == 18) {
                flag = false;
            }
            if (category == 1) {
                records = TileInfo.EMPTY;
            } else if (GameCanvas.category == 0) {
                records = Equipment.table;
            }
            drawStatus(graphics, flag);
            String names[] = new String[lastVisible - firstVisible + 1];
            String costs[] = new String[lastVisible - firstVisible + 1];
            for (int visible = firstVisible; visible <= lastVisible; visible++) {
                names[index] = ((NamedObject) records[ids[visible]]).name;
                int cost = records[ids[visible]].price * GameUtil.priceRates[GameUtil.promoLevel] / 100;
                if (heroes[cursor2].roleId == 1) {
                    cost = cost * 70 / 100;
                }
                costs[index] = new StringBuffer().append(cost).append("元").toString();
                if (selected == visible) {
                    index2 = index;
                }
                index++;
            }

            boolean flag4 = selected != 0,
                    flag5 = selected != ids.length - 1;
            drawTwoColumnList(graphics, names, costs, index2, flag5, flag4);
        }
    }

    private void updateShopActions() {
        if (GameScreen.wasKeyPressed(1)) {
            --this.shopCursor;
        }

        if (GameScreen.wasKeyPressed(16)) {
            ++this.shopCursor;
        }

        this.shopCursor = clampValue(this.shopCursor, 0, shopItems.length - 1);
        if (GameScreen.isSoftRightPressed()) {
            int owned = this.player.countItem(GameUtil.shopLists[GameCanvas.saveSlotB * 2][this.selected], category);
            switch (this.shopCursor) {
                case 0:
                    this.setPage(3, true);
                    break;
                case 1:
                    if (owned <= 0) {
                        this.setPage(1, false);
                        this.statusText = this.messages[2];
                        this.setPage(6, true);
                        return;
                    }

                    this.setPage(5, true);
                    break;
                default:
                    break;
            }
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setPage(1, false);
        }

    }

    private void drawShopActions(Graphics graphics) {
        drawListPage(graphics);
        drawCenteredList(graphics, shopItems, shopCursor);
    }

    private void updateConfirm() {
        if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
            setPage(2, false);
        }

    }

    private void drawItemInfo(Graphics graphics) {
        drawListPage(graphics);
        DataRecord records[] = null;
        short[] ids = GameUtil.shopLists[GameCanvas.saveSlotB * 2];
        if (category == 1) {
            records = TileInfo.EMPTY;
        } else if (category == 0) {
            records = Equipment.table;
        }

        drawInfoBox(graphics, ((NamedObject) records[ids[selected]]).name, ((NamedObject) records[ids[selected]]).description);
    }

}
