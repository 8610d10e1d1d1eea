import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas implements Runnable {

    public static int gameMode = 0;

    public static int phase = 0;

    public static int selectedTab = 0;

    public int selectedIndex2;

    public boolean isBusy = false;

    private AnimationData[] records;

    private Creature[] creatures;

    public Game player;

    private TileInfo[] flags;

    public static GameMidlet account;

    boolean dirty;

    public static String pendingText = null;

    public static boolean hasMessage = false;

    public boolean finished;

    public static boolean clearScreen = false;

    private int scrollY;

    private int scrollMin;

    String[] entryLabels;

    private Image bannerImage;

    private Image frameImage;

    private Creature[] party;

    public static int phase2 = 0;

    public static boolean firstEntry = true;

    public static int stage = 0;

    public int cursorRow;

    public static int frameCount = 0;

    public int cursorX;

    public int charTimer;

    public int lineIndex;

    public int anchorX;

    public static int offsetX;

    public static int offsetY;

    public static int activeTab = 0;

    public static int lastKey = 0;

    public static int level = 0;

    public static int lives = 3;

    public int listSize;

    public static int selectedIndex = 0;

    public static int lastSelected = 0;

    public static int coinCount = 0;

    public static int comboCount = 0;

    public static int bonusCount = 0;

    public static int bonusTimer = 0;

    public static short jadeCount = 0;

    private int menuIndex;

    public String[] menuLabels;

    public int menuCursor2;

    /**
     * 当前的子菜单，在 {@link #drawMenu(Graphics)} 中判断
     */
    public static boolean isSubMenuOpen = false;

    public final int baseY;

    public final int screenHeight;

    private DataRecord[] itemSlots;

    private int entryCounts[];

    private int itemCursor;

    private boolean isDetailOpen;

    private String detailLines[];

    public int focusIndex;

    private int dialogMode;

    private String memberNames[];

    private int messageScroll;

    private String smsLines[];

    private String statusMessage;

    private boolean isSmsSent;

    private int categoryIndex;

    private static int menuState;

    private int previousSubCategory;

    private int cursorIndex;

    private int visibleRows;

    private String actionLabels[];

    private final String actionTexts[][];

    private int commandIndex;

    private int itemIndex;

    private boolean isInfoOpen;

    private String infoLines2[];

    private int detailMode;

    private String errorText;

    public static int displayCurrent = 0;

    private String menuLabelOff;

    private String menuLabelOn;

    public static int errorCode;

    private boolean isConfirming;

    public static boolean busy = true;

    public static String errorText2 = null;

    private int firstVisible;

    private int lastVisible;

    public static int waitTicks = 0;

    public static int waitLimit = 0;

    public static int blinkTicks = 0;

    int pulseFrame;

    public int animStep;

    private int infoTimer;

    public static Image panelBackground;

    public static Image leftIcon;

    public static Image rightIcon;

    public static Image dialogBackground;

    private void drawByMode(Graphics graphics) {
        switch (menuIndex) {
            case 0:
                drawSubMenu(graphics);
                break;
            case 1:
                drawCategory(graphics);
                break;
            case 2:
                drawDetail(graphics);
                break;
            case 3:
                drawStoryDetail(graphics);
                break;
            case 5:
                drawExtraPage(graphics);
                break;
            case 8:
                if (GameUtil.soundOn) {
                    menuLabels[0] = menuLabelOn;
                } else {
                    menuLabels[0] = menuLabelOff;
                }
                drawMenu(graphics);
                break;
            case 9:
                drawMenu3(graphics);
                break;
            case 10: // '\n'
            default:
                break;
        }
    }

    public void updateMenu3() {
        if (!isSubMenuOpen) {
            if (GameScreen.wasKeyPressed(16))
            {
                menuCursor2++;
            }
            if (GameScreen.wasKeyPressed(1))
            {
                menuCursor2--;
            }
            menuCursor2 = clampValue(menuCursor2, 0, menuLabels.length - 1);
            if (GameScreen.isSoftRightPressed()) {
                switch (menuCursor2) {
                    case 0: // '\0'
                        GameUtil.soundOn = !GameUtil.soundOn;
                        if (GameUtil.soundOn == true) {
                            GameUtil.playSound(0);
                        } else {
                            GameUtil.stopSound();
                        }
                        break;

                    case 1: // '\001'
                        isSubMenuOpen = true;
                        break;

                    default:
                        break;
                }
            }
            if (GameScreen.isSoftLeftPressed()) {
                setSubMode(0, false);
                menuCursor2 = 0;
            }
        } else {
            menuCursor2 = 0;
            if (GameScreen.isSoftRightPressed()) // softRight
            {
                isSubMenuOpen = false;
                setState(1);
            }
            if (GameScreen.isSoftLeftPressed()) // softLeft
            {
                isSubMenuOpen = false;
            }
        }
    }

    public void drawMenu(Graphics graphics) {
        if (!isSubMenuOpen) {
            byte byte0 = 40;
            drawMenu3(graphics);
            drawFramedImage(graphics, panelBackground, 48, byte0 + 24, 80, 80);
            for (int i = 0; i < menuLabels.length; i++) {
                if (menuCursor2 == i) {
                    graphics.setColor(0xffff00);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(menuLabels[i],(176 - graphics.getFont().stringWidth(menuLabels[i])) >> 1, (208 - menuLabels.length * graphics.getFont().getHeight() >> 1) + i * graphics.getFont().getHeight(), 20);
            }

        } else {
            drawSubMenuPage(graphics);
        }
    }

    private void loadScene(boolean flag) {
        switch (menuIndex) {
            case 0:
                if (flag) {
                    party = new Creature[player.memberCount];

                    for (int i = 0; i < player.memberCount; i++) {
                        party[i] = (Creature) ((EntityGroup) player).members[i];
                    }
                }
                setSubState(0, flag);
                break;

            case 1: // '\001'
                loadCategory(flag);
                break;

            case 2: // '\002'
                if (flag) {
                    itemCursor = 0;
                    firstVisible = 0;
                    if (GameUtil.storyTitles.length > 0) {
                        lastVisible = GameUtil.storyTitles[0].length < 5 ? GameUtil.storyTitles[0].length - 1 : 4;
                    } else {
                        lastVisible = 0;
                    }
                }
                break;

            case 3: // '\003'
                focusIndex = 0;
                firstVisible = 0;
                if (GameUtil.glossaryCount > 0) {
                    lastVisible = GameUtil.glossaryCount < 5 ? GameUtil.glossaryCount - 1 : 4;
                } else {
                    lastVisible = 0;
                }
                break;

            case 10: // '\n'
                setDialogMode(0);
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            default:
                break;
        }
    }

    private void updateDetail()
    {
        if(isDetailOpen) // 已打开详情
        {
            if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed())
            {
                detailLines = null;
                isDetailOpen = false;
            }
            if (GameScreen.isRightPressed()) // down
            {
                scrollY -= 6;
            }
            if (GameScreen.isLeftPressed()) // up
            {
                scrollY += 6;
            }
            scrollY = GameUtil.clamp(scrollY, scrollMin, 10);
        } else // 刚进入列表
        {
            if (GameScreen.isSoftRightPressed()) //softRight
            {
                detailLines = GameUtil.wrapText(GameUtil.storyTexts[itemCursor], 146);
                if (detailLines.length - 8 <= 0) {
                    scrollMin = 10;
                } else {
                    scrollMin = -(detailLines.length - 2) * 12;
                }
                scrollY = 10;
                isDetailOpen = true;
            }
            if (GameScreen.isSoftLeftPressed()) //softLeft
            {
                setSubMode(0,false);
            }
            if (GameScreen.wasKeyPressed(1))
            {
                itemCursor --;
                itemCursor = GameUtil.clamp(itemCursor,0,GameUtil.storyTitles[0].length - 1);
                if (itemCursor < firstVisible) {
                    //up to one
                    firstVisible --;
                    lastVisible --;
                }
            }
            if (GameScreen.wasKeyPressed(16))
            {
                itemCursor ++;
                itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.storyTitles[0].length - 1);
                if (itemCursor > lastVisible) {
                    //down to one
                    firstVisible ++;
                    lastVisible ++;
                }
            }
        }
    }

    private void updateDetailItem()
    {
        if(isDetailOpen) // 已打开详情
        {
            if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed())
            {
                detailLines = null;
                isDetailOpen = false;
            }
            if (GameScreen.isRightPressed()) // down
            {
                scrollY -= 6;
            }
            if (GameScreen.isLeftPressed()) // up
            {
                scrollY += 6;
            }
            scrollY = GameUtil.clamp(scrollY, scrollMin, 10);
        } else // 刚进入列表
        {
            if (GameScreen.isSoftRightPressed()) //softRight
            {
                detailLines = GameUtil.wrapText(GameUtil.glossaryEntries[focusIndex][1], 146);
                if (detailLines.length - 8 <= 0) {
                    scrollMin = 10;
                } else {
                    scrollMin = -(detailLines.length - 2) * 12;
                }
                scrollY = 10;
                isDetailOpen = true;
            }
            if (GameScreen.isSoftLeftPressed()) //softLeft
            {
                setSubMode(0,false);
            }
            if (GameScreen.wasKeyPressed(1))
            {
                focusIndex --;
                focusIndex = GameUtil.clamp(focusIndex,0,GameUtil.glossaryCount - 1);
                if (focusIndex < firstVisible) {
                    //up to one
                    firstVisible --;
                    lastVisible --;
                }
            }
            if (GameScreen.wasKeyPressed(16))
            {
                focusIndex ++;
                focusIndex = GameUtil.clamp(focusIndex, 0, GameUtil.glossaryCount - 1);
                if (focusIndex > lastVisible) {
                    //down to one
                    firstVisible ++;
                    lastVisible ++;
                }
            }
        }
    }

    private void drawDetail(Graphics graphics)
    {
        if(isDetailOpen) // 已打开详情
        {
            if(!isUnlocked(itemCursor))
            {
                drawItemList2(graphics);
                drawTitleBox(graphics,"尚未完成该剧情", 0xf4eb38);
            }else
            {
                drawDetailLines(graphics);
            }

        } else // 刚进入列表
        {
            drawItemList2(graphics);
        }
    }

    //绘制多行文字详情
    private void drawDetailLines(Graphics graphics)
    {
        int screenHeight = 208;
        drawFramedImage(graphics, dialogBackground, 0, 0, 176, screenHeight);
        graphics.setColor(0xffffff);
        int labelHeight = 10;
        pushClip(graphics, 0, 10, 176, 178);
        for (int i = 0; i < detailLines.length; i++) {
            if ((scrollY + i * 21) + 21 + 21 < 0) {
                continue;
            }
            if (scrollY + i * 21 <= 208) {
                drawAlignedString(graphics, detailLines[i], 15, scrollY + i * 21 + labelHeight, 5);
            }
        }

        popClip(graphics);
        drawCursorFrame(graphics, scrollY > scrollMin,true,false);
    }

    private void drawItemList2(Graphics graphics)
    {
        drawBackground(graphics);
        paintFrameBackground(0, 0, 208, graphics);
        //绘制文字列表部分
        String[] textList = new String[lastVisible - firstVisible + 1];
        int index = 0;
        int cursorRow = 0;
        for (int i = firstVisible; i <= lastVisible; i++) {
            int n = 0;
            if(isUnlocked(i))
            {
                n = 1;
            }
            String text = GameUtil.storyTitles[n][i];
            textList[index] = text;
            if (itemCursor == i) {
                cursorRow = index;
            }
            index ++;
        }
        drawOptions(graphics,textList,cursorRow,itemCursor != (GameUtil.storyTitles[0].length - 1),true);


        drawSmallText(graphics,Integer.toString(player.money));
        graphics.drawImage(leftIcon, 5, 203, 36);
        graphics.drawImage(rightIcon, 171, 203, 40);
    }

    private boolean isUnlocked(int index)
    {
        if(SaveData.flags[(index + 17)] == 1)
        {
            return true;
        }
        return false;
    }

    private void drawStoryDetail(Graphics graphics)
    {
        if(isDetailOpen) // 已打开详情
        {
            if(GameUtil.glossaryUnlocked[focusIndex] == 0)
            {
                drawStoryList(graphics);
                drawTitleBox(graphics,"尚未得到该解释", 0xf4eb38);
            }else
            {
                drawDetailLines(graphics);
            }

        } else // 刚进入列表
        {
            drawStoryList(graphics);
        }
    }

    private void drawStoryList(Graphics graphics)
    {
        drawFramedImage(graphics, dialogBackground, 0, 0, 176, 208);
        paintFrameBackground(0, 0, 208, graphics);
        //绘制文字列表部分
        String[] textList = new String[lastVisible - firstVisible + 1];
        int index = 0;
        int cursorRow = 0;
        for (int i = firstVisible; i <= lastVisible; i++) {
            if(GameUtil.glossaryUnlocked[i] == 1)
            {
                textList[index] = GameUtil.glossaryEntries[i][0];
            }else
            {
                textList[index] = "?????";
            }
            if (focusIndex == i) {
                cursorRow = index;
            }
            index ++;
        }
        drawOptions(graphics,textList,cursorRow,focusIndex != (GameUtil.glossaryCount - 1),true);
        drawSmallText(graphics,Integer.toString(player.money));
        graphics.drawImage(leftIcon, 5, 203, 36);
        graphics.drawImage(rightIcon, 171, 203, 40);
    }

    private void updateDialog()
    {
        switch(dialogMode)
        {
            case 0: // 充值
                updateRecharge();
                break;
            case 1: // 短信
                updateSms();
                break;
            case 2: // 短信发送状态
                updateSmsDone();
                break;
        }
    }

    private void drawDialog(Graphics graphics)
    {
        switch(dialogMode)
        {
            case 0: // 充值
                drawRecharge(graphics);
                break;
            case 1: // 短信
                drawSmsWait(graphics);
                break;
            case 2: // 短信发送状态
                drawSmsStatus(graphics);
                break;
        }
    }

    private void setDialogMode(int i)
    {
        dialogMode = i;
        switch(dialogMode)
        {
            case 0: // 充值
                messageScroll = 0;
                memberNames = GameUtil.wrapText("纳天地之灵气 集日月之精华，乃茅山术士不可多得的神物。还可与9键搭配使用，暂时清除当前地图内全部敌人。也可在当前界面按确定键短信购买。",108);
                smsLines = null;
                statusMessage = null;
                break;
            case 1: // 短信
                smsLines = GameUtil.wrapText((new StringBuffer()).append(GameUtil.smsTexts[0]).append(GameUtil.smsFee).toString(), 146);
                break;
        }
    }

    private void updateRecharge()
    {
        if (GameScreen.isSoftRightPressed()) {
            if (jadeCount + GameUtil.purchaseAmounts[0] > 99) {
                statusMessage = "您的通灵玉已到上限";
                setDialogMode(2);
            } else {
                setDialogMode(1);
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            setSubMode(0,false);
            isConfirming = false;
        }
        if (GameScreen.isRightPressed()) {
            messageScroll++;
        }
        if (GameScreen.isLeftPressed()) {
            messageScroll--;
        }
        messageScroll = GameUtil.clamp(messageScroll, 0, memberNames.length - 4);
    }

    private void drawRecharge(Graphics graphics)
    {
        drawBackground(graphics);
        busy = true;
        String[] menuList = new String[4];
        for (int i = 0; i < menuList.length; i ++) {
            if (messageScroll + i < memberNames.length) {
                menuList[i] = memberNames[messageScroll + i];
            } else {
                menuList[i] = "";
            }
        }
        drawTitledMenu(graphics,Integer.toString(jadeCount),menuList);
        graphics.drawImage(leftIcon, 12, 203, 36);
        graphics.drawImage(rightIcon, 164, 203, 40);


        drawCursorFrame(graphics, messageScroll != memberNames.length - 4,true,false);
    }

    private void updateSms()
    {
        if (busy) {
            if (GameScreen.isSoftRightPressed()) {
                if (GameUtil.sendSmsOrder("04", account)) {
                    jadeCount += GameUtil.purchaseAmounts[0];
                    isSmsSent = true;
                    statusMessage = "短信发送成功";
                    busy = true;
                } else {
                    busy = true;
                    statusMessage = "短信发送失败";
                }
                setDialogMode(2);
            }

        } else if (account.smsInfo.getContent() != null && account.smsInfo.getNumber() != null) {
            if (GameScreen.isSoftRightPressed()) {
                if (GameUtil.sendSms(account.smsInfo.getNumber(), account.smsInfo.getContent())) {
                    busy = true;
                } else {
                    errorText2 = "短信发送失败";
                    errorCode = 2;
                }
            }

        } else {
            busy = true;
        }
        if (GameScreen.isSoftLeftPressed()) {
            setDialogMode(0);
        }
    }

    private void drawSmsWait(Graphics graphics)
    {
        drawTextPanel(smsLines);
    }

    private void updateSmsDone()
    {
        if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
            if (isSmsSent) {
                statusMessage = "请注意存储进度";
                setDialogMode(2);
                isSmsSent = false;
            } else {
                setDialogMode(0);
            }
        }
    }

    private void drawSmsStatus(Graphics graphics)
    {
        drawRecharge(graphics);
        drawTitleBox(graphics,statusMessage, 0xffffff);
    }

    private void updateCategory()
    {
        switch(categoryIndex)
        {
            case 0:
            case 1:
            case 2:
                updateSubCategory();
                break;
        }
    }

    private void drawCategory(Graphics graphics)
    {
        switch(categoryIndex)
        {
            case 0:
            case 1:
            case 2:
                drawSubCategory(graphics);
                break;
        }
    }

    private void loadCategory(boolean reset)
    {
        switch(categoryIndex)
        {
            case 0:
                if(reset)
                {
                    int size = player.equipIds.length;
                    itemSlots = new Equipment[size];
                    entryCounts = new int[size];
                    if(size > 0)
                    {
                        int itemIndex = 0;
                        for(int i = 0 ;i < player.equipIds.length; i++)
                        {
                            itemSlots[itemIndex] = Equipment.all[player.equipIds[i]];
                            entryCounts[itemIndex] = player.equipCounts[i];
                            itemIndex ++;
                        }
                    }
                }
                setSubCategory(0, reset);
                break;
            case 1:
                if(reset)
                {
                    int size = countEntries(1);
                    itemSlots = new TileInfo[size];
                    entryCounts = new int[size];
                    if(size > 0)
                    {
                        int itemIndex = 0;
                        for(int i = 0 ;i < player.itemIds.length; i++)
                        {
                            if(TileInfo.EMPTY[player.itemIds[i]].type == 1)
                            {
                                itemSlots[itemIndex] = TileInfo.EMPTY[player.itemIds[i]];
                                entryCounts[itemIndex] = player.itemCounts[i];
                                itemIndex ++;
                            }
                        }
                    }
                }
                setSubCategory(0, reset);
                break;
            case 2:
                if(reset)
                {
                    int size = countEntries(0) + countEntries(2);
                    itemSlots = new TileInfo[size];
                    entryCounts = new int[size];
                    if(size > 0)
                    {
                        int itemIndex = 0;
                        for(int i = 0 ;i < player.itemIds.length; i++)
                        {
                            if(TileInfo.EMPTY[player.itemIds[i]].type == 0 ||
                                    TileInfo.EMPTY[player.itemIds[i]].type == 2)
                            {
                                itemSlots[itemIndex] = TileInfo.EMPTY[player.itemIds[i]];
                                entryCounts[itemIndex] = player.itemCounts[i];
                                itemIndex ++;
                            }
                        }
                    }
                }
                setSubCategory(0, reset);
                break;
        }
    }

    private int countEntries(int i)
    {
        if(player.itemIds.length > 0)
        {
            int j = 0;
            for(int k = 0; k < player.itemIds.length; k ++)
            {
                if(TileInfo.EMPTY[player.itemIds[k]].type == i)
                {
                    j++;
                }
            }
            return j;
        }
        return 0;
    }

    private void updateSubCategory()
    {
        switch(menuState)
        {
            case 0: // 物品列表
                updateEntries();
                break;
            case 1: // 物品使用
                updateCommandMenu();
                break;
            case 2: // 信息框
                updateMessage();
                break;
            case 3: // 人物列表
                updateItemMenu();
                break;
            case 4:
                updateSellMenu();
                break;
            case 5:
                updateInfoPanel();
                break;
            case 6: // 装备状态
                confirmEquip();
                break;
            case 7:
                updateResultMenu();
                break;
        }
    }

    private void drawSubCategory(Graphics graphics)
    {
        switch(menuState)
        {
            case 0: // 物品列表
                drawEntries(graphics);
                break;
            case 1: // 物品使用
                drawCommandMenu(graphics);
                break;
            case 2: // 信息框
                drawMessage(graphics);
                break;
            case 3: // 人物列表
                drawItemMenu(graphics);
                break;
            case 4:
                drawSellMenu(graphics);
                break;
            case 5:
                drawItemDescription(graphics);
                break;
            case 6: // 装备状态
                drawEquipMenu(graphics);
                break;
            case 7:
                drawTitleBar(graphics);
                break;
        }
    }

    private void setSubCategory(int i,boolean reset)
    {
        previousSubCategory = menuState;
        menuState = i;
        if(!reset)
        {
            return;
        }
        switch(menuState)
        {
            case 0: // 物品列表
                cursorIndex = 0; // 光标
                firstVisible = 0; // 首个
                if(itemSlots.length > 0)
                {
                    lastVisible = itemSlots.length < (visibleRows + 1) ? itemSlots.length - 1 : visibleRows;
                }else
                {
                    lastVisible = 0;
                }
                break;
            case 1:
                commandIndex = 0; // 光标
                break;
            case 3: // 人物列表
                itemIndex = 0; // 光标
                break;
            case 4:
                detailMode = 1;
                break;
            case 6:
                Creature hero = ((Creature)((EntityGroup)player).members[itemIndex]);
                Equipment equipment = Equipment.all[itemSlots[cursorIndex].equipId];
                short defaultEquipmentIndex = hero.equipSlots[itemSlots[cursorIndex].type]; // 默认装备
                Equipment default_equipment = null;
                if(defaultEquipmentIndex != -1)
                {
                    default_equipment = Equipment.all[defaultEquipmentIndex];
                }
                evaluate(((Creature)((EntityGroup)player).members[itemIndex]));
                infoLines2 = buildStatDiffs(default_equipment, equipment);
                break;
        }
    }

    private boolean hasSelectableItems()
    {
        return categoryIndex != 0;
    }

    private void changeTab()
    {
        if (GameScreen.wasKeyPressed(64)) {
            categoryIndex--;
            categoryIndex = clampValue(categoryIndex, 0, 2);
            if (selectedTab > 0) {
                selectedTab--;
            } else {
                selectedTab = 2;
            }
            loadScene(true);
        }
        if (GameScreen.wasKeyPressed(4)) {
            categoryIndex++;
            categoryIndex = clampValue(categoryIndex, 0, 2);
            if (selectedTab < 2) {
                selectedTab++;
            } else {
                selectedTab = 0;
            }
            loadScene(true);
        }
    }

    private void updateEntries()
    {
        if (isInfoOpen) {
            if (infoTimer > 0) {
                return;
            }
            if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
                isInfoOpen = false;
            }
            return;
        }
        if(GameScreen.isSoftLeftPressed())
        {
            setSubMode(0,false);
        }
        changeTab();
        if(itemSlots.length <= 0)
        {
            return;
        }
        if (GameScreen.wasKeyPressed(1)) //top
        {
            cursorIndex --;
            cursorIndex = GameUtil.clamp(cursorIndex, 0, itemSlots.length- 1);
            if (cursorIndex < firstVisible) {
                //up to one
                firstVisible --;
                lastVisible --;
            }
        }
        if (GameScreen.wasKeyPressed(16)) //down
        {
            cursorIndex ++;
            cursorIndex = GameUtil.clamp(cursorIndex, 0, itemSlots.length- 1);
            if (cursorIndex > lastVisible) {
                //down to one
                firstVisible ++;
                lastVisible ++;
            }
        }
        if (GameScreen.isSoftRightPressed()) //softRight
        {
            if (hasSelectableItems()) {
                switch (itemSlots[cursorIndex].type) {
                    case 0: // 0 消耗品
                        actionLabels[0] = actionTexts[1][0];
                        actionLabels[1] = actionTexts[1][1];
                        setSubCategory(1,true);
                        break;
                    case 1: // 1 装备
                        actionLabels[0] = actionTexts[0][0];
                        actionLabels[1] = actionTexts[0][1];
                        setSubCategory(1,true);
                        break;
                    case 2: // 2 任务物品
                        errorText = "无法使用和出售任务物品";
                        setSubCategory(2,true);
                        break;
                }
            } else {
                actionLabels[0] = actionTexts[2][0];
                actionLabels[1] = actionTexts[2][1];
                setSubCategory(1,true);
            }
        }
    }

    //物品列表
    private void drawEntries(Graphics graphics)
    {
        byte byte0 = 20;
        byte byte1 = 40;
        int i = 0;
        int j = 0;
        drawBackground(graphics);
        drawTabs(graphics, categoryIndex);
        drawSmallText(graphics,Integer.toString(player.money));
        paintFrameBackground(byte0, byte1, 208, graphics);
        drawTabs(graphics, categoryIndex);
        drawSmallText(graphics,Integer.toString(player.money));
        if(isInfoOpen) {
            drawMemberStats(graphics, ((EntityGroup) player).members);
        }
        if(itemSlots.length <= 0)
        {
            return;
        }
        //绘制文字列表部分
        String[] textList = new String[lastVisible - firstVisible + 1];
        String[] textList2 = new String[lastVisible - firstVisible + 1];
        int index = 0;
        int cursorRow = 0;
        for (int i1 = firstVisible; i1 <= lastVisible; i1++) {
            String text = ((Copyable)itemSlots[i1]).name;
            textList[index] = text;
            String text2 = (new StringBuffer()).append(entryCounts[i1]).append("个").toString();
            textList2[index] = text2;
            if (cursorIndex == i1) {
                cursorRow = index;
            }
            index++;
        }
        drawTwoColumnList(graphics, textList,textList2,cursorRow,cursorIndex != (itemSlots.length - 1),cursorIndex != 0);
        if(isInfoOpen) {
            drawMemberStats(graphics, ((EntityGroup) player).members);
        }
    }
}
