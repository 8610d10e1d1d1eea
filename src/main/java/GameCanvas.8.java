import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas implements Runnable {
    public static int currentRoleId = 0;
    public static String upgradeTitle = "\u88c5\u5907\u5347\u7ea7";
    public static String upgradeCostText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static int sharedCounter = 0;
    public int upgradeCost = 0;
    public static Graphics screenGraphics;
    public int originX;
    public int shownLevel;
    private Member[] memberList;
    public Party party;
    boolean running;
    private static boolean resourcesLoaded = false;
    private Image cachedImage;
    private Image spareImage;
    private Member[] shownMembers;
    private boolean needsRepaint;
    public static int frameTicks = 0;
    public static boolean showHints = true;
    public int originY;
    public int viewHeight;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int scrollStep = 0;
    public static int scrollPos = 0;
    public static int delayCount = 0;
    public static int pageSize = 3;
    public static int pageIndex = 0;
    public static int eventId = 0;
    public int anchorX;
    public int anchorY;
    public int areaWidth;
    public int areaHeight;
    public int areaIndex;
    public static int eventStep = 0;
    private Item[] items;
    private int[] itemCounts;
    public int targetIndex;
    // 物品菜单状态
    private static int itemMenuState;
    private int previousItemMenuState;
    private int itemCursor;
    private String[] itemOptions;
    private final String upgradeSuccessText;
    private final String notEnoughMoneyText;
    private final String cannotUpgradeText;
    private int optionCursor;
    private int memberCursor;
    private boolean showUseEffect;
    private static final String[] equipErrors = {"\u89d2\u8272\u7ea7\u522b\u4e0d\u591f",
            "\u8be5\u89d2\u8272\u65e0\u6cd5\u4f7f\u7528", "\u4e13\u5c5e\u7269\u54c1\uff0c\u4e0d\u80fd\u4f7f\u7528"};
    private String[] compareTexts;
    private int sellCount;
    private String message;
    // 状态菜单状态
    private int statusMenuState;
    private int previousStatusMenuState;
    public static int shownExp = 0;
    public static int shownNextExp = 0;
    private int statusOptionCursor;
    private final String[] statusOptions;
    private int slotCursor;
    private int slotOptionCursor;
    private final String[] slotOptions;
    private int candidateCursor;
    private String[] candidateNames;
    private short[] candidateIds;
    private boolean comparing;
    private int skillCursor;
    private int skillOptionCursor;
    public static int roundCount;
    // 列表可见范围
    private int listTop;
    private int listBottom;
    public static int selectedTarget = 0;
    public static int selectedSkill = 0;
    public static int selectedItemId = 0;
    int animFrame;
    public int animStep;
    public static int defaultSpeed = 3;
    public static int fadeLevel = 0;
    public static int fadeStep = 1;
    public static int lineHeight = 38;
    public static int textOffset = 0;
    public static int textTimer = 0;
    private int effectTimer;
    public int blinkTimer;
    public static int capacity = 50;
    public static Image panelImage;
    public static Image leftSoftkeyImage;
    public static Image rightSoftkeyImage;
    public static Image[] rolePortraits;
    public static Image quantityPanelImage;
    public static int retryCount = 3;
    public static int speedFactor = 1;

    private void updateItemOptions() {
        if (Input.isKeyPressed(1)) {
            optionCursor--;
        }
        if (Input.isKeyPressed(16)) {
            optionCursor++;
        }
        optionCursor = clamp(optionCursor, 0, itemOptions.length - 1);
        if (Input.isConfirmPressed()) {
            screenGraphics.setColor(16777215);
            switch (optionCursor) {
                case 0:
                    switch (items[itemCursor].kind) {
                        case 0:
                            setItemMenuState(3, true);
                            break;
                        case 2:
                            if (items[itemCursor].subType == 0) {
                                int itemId = items[itemCursor].id;
                                ItemEffect effect = ItemEffect.table[itemId];
                                for (int i = 0; i <= party.memberCount - 1; i++) {
                                    Member member = (Member) ((PlayerParty) party).members[i];
                                    member.lastHp = member.stats[5];
                                    member.lastMp = member.mp;
                                    ((PlayerParty) party).members[i].useItem(effect);
                                }
                                party.removeItem(itemId);
                                refreshItems(true);
                                showUseEffect = true;
                                effectTimer = 10;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    if (((Item) items[itemCursor]).price != 0) {
                        setItemMenuState(4, true);
                        break;
                    }
                    message = "\u4efb\u52a1\u7269\u54c1\u4e0d\u5141\u8bb8\u51fa\u552e";
                    setItemMenuState(2, true);
                    break;
                case 2:
                    setItemMenuState(5, true);
                    break;
                case 3:
                    {
                        int flag = 0;
                        int lastDigit;
                        if (items[itemCursor].id > 99) {
                            lastDigit = items[itemCursor].id % 10;
                        } else if (items[itemCursor].id > 9) {
                            lastDigit = items[itemCursor].id % 10;
                        } else {
                            lastDigit = items[itemCursor].id;
                        }
                        // 只有末位为偶数的装备可以升级
                        if (lastDigit != 0 && lastDigit != 2 && lastDigit != 4 && lastDigit != 6 && lastDigit != 8) {
                            message = cannotUpgradeText;
                            setItemMenuState(2, true);
                            break;
                        }
                        upgradeCost = GameData.upgradeCost;
                        if (upgradeCost <= party.money) {
                            party.money -= upgradeCost;
                            party.removeEquipment(items[itemCursor].id);
                            party.addEquipment(items[itemCursor].id + 1);
                            refreshItems(true);
                            message = upgradeSuccessText;
                            setItemMenuState(2, true);
                            break;
                        }
                        message = notEnoughMoneyText;
                        setItemMenuState(2, true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (Input.isBackPressed()) {
            setItemMenuState(0, false);
        }
    }

    private void drawItemOptions(Graphics graphics) {
        drawItemScreen(graphics);
        if (itemMenuState != 3) {
            drawOptionList(graphics, itemOptions, optionCursor);
        }
    }

    private void updateMemberSelect() {
        if (Input.isKeyPressed(1)) {
            memberCursor--;
        }
        if (Input.isKeyPressed(16)) {
            memberCursor++;
        }
        memberCursor = clamp(memberCursor, 0, party.memberCount - 1);
        if (Input.isBackPressed()) {
            setItemMenuState(1, false);
        }
        if (Input.isConfirmPressed()) {
            if (isItemTab()) {
                useItemOnMember();
            } else {
                checkEquipRequirements();
            }
        }
    }

    private void drawMemberSelect(Graphics graphics) {
        drawItemOptions(graphics);
        String[] names = new String[party.memberCount];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((GameObject) ((PlayerParty) party).members[i]).name;
        }
        drawOptionList(graphics, names, memberCursor);
    }

    private void useItemOnMember() {
        int itemId = items[itemCursor].id;
        ItemEffect effect = ItemEffect.table[itemId];
        for (int i = 0; i < ((PlayerParty) party).members.length; i++) {
            Member member = (Member) ((PlayerParty) party).members[i];
            member.lastHp = member.stats[5];
            member.lastMp = member.mp;
        }
        Member target = (Member) ((PlayerParty) party).members[memberCursor];
        int result = ((PlayerParty) party).members[memberCursor].useItem(effect);
        screenGraphics.setColor(16777215);
        if (items[itemCursor].subType == 0) {
            switch (result) {
                case 0:
                    party.removeItem(itemId);
                    refreshItems(true);
                    showUseEffect = true;
                    effectTimer = 10;
                    break;
                case 4:
                    message = "\u89d2\u8272\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528";
                    setItemMenuState(2, true);
                    break;
                default:
                    break;
            }
        } else if (items[itemCursor].subType == 1 && items[itemCursor].id < GameData.skillBookCount) {
            switch (result) {
                case 0:
                    {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(((GameObject) Skill.table[effect.id + 0]).name);
                        buffer.append("\u5347\u5230");
                        buffer.append((effect.id + 0) % 5 + 1);
                        buffer.append("\u7ea7");
                        message = buffer.toString();
                        party.removeItem(itemId);
                        refreshItems(true);
                        break;
                    }
                case 1:
                    message = "\u6280\u80fd\u7b49\u7ea7\u8fc7\u4f4e";
                    break;
                case 2:
                    message = "\u5df2\u5b66\u4e60\u8be5\u6280\u80fd";
                    break;
                case 3:
                    message = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177";
                    break;
                case 4:
                    message = "\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528";
                    break;
                case 5:
                    {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(((GameObject) ((PlayerParty) party).members[memberCursor]).name);
                        buffer.append("\u9886\u609f");
                        buffer.append(((GameObject) Skill.table[effect.id + 0]).name);
                        message = buffer.toString();
                        party.removeItem(itemId);
                        refreshItems(true);
                        break;
                    }
                default:
                    break;
            }
            setItemMenuState(2, true);
        } else {
            message = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177";
            setItemMenuState(2, true);
        }
    }

    private void checkEquipRequirements() {
        int itemId = items[itemCursor].id;
        Equipment equipment = Equipment.table[itemId];
        Member member = (Member) ((PlayerParty) party).members[memberCursor];
        // 类别 2 与角色 4 表示不限
        if (equipment.requiredLevel <= member.level && (equipment.requiredCategory == 2 || equipment.requiredCategory == member.category) && (equipment.requiredRole == 4 || equipment.requiredRole == member.id)) {
            setItemMenuState(6, true);
        } else {
            if (equipment.requiredRole != 4 && equipment.requiredRole != member.id) {
                message = equipErrors[2];
            } else if (equipment.requiredCategory != 2 && equipment.requiredCategory != member.category) {
                message = equipErrors[1];
            } else if (equipment.requiredLevel > member.level) {
                message = equipErrors[0];
            }
            setItemMenuState(2, true);
        }
    }

    private void updateEquipConfirm() {
        if (Input.isConfirmPressed()) {
            Member member = (Member) ((PlayerParty) party).members[memberCursor];
            member.equip(items[itemCursor].subType, items[itemCursor].id);
            message = "\u88c5\u5907\u6210\u529f";
            refreshItems(true);
            setItemMenuState(2, true);
            refreshStats(member);
        }
        if (Input.isBackPressed()) {
            setItemMenuState(3, false);
        }
    }

    private void drawEquipConfirm(Graphics graphics) {
        drawMemberSelect(graphics);
        drawComparison(graphics, ((GameObject) ((PlayerParty) party).members[memberCursor]).name, compareTexts);
    }

    // 计算新旧装备的属性差值
    private String[] compareEquipment(Equipment current, Equipment candidate) {
        int[] oldValues = new int[6];
        if (current == null) {
            for (int k = 0; k < 6; k++) {
                oldValues[k] = 0;
            }
        } else {
            for (int k = 0; k < 6; k++) {
                if (k < 6) {
                    oldValues[k] = current.bonuses[k];
                } else {
                    oldValues[k] = current.extraBonus;
                }
            }
        }
        int[] newValues = new int[6];
        for (int k = 0; k < 6; k++) {
            if (k < 6) {
                newValues[k] = candidate.bonuses[k];
            } else {
                newValues[k] = candidate.extraBonus;
            }
        }
        String[] texts = new String[6];
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 6; k++) {
            int offset = 0;
            int diff;
            if (k != 4 && k != 3) {
                diff = newValues[k] - oldValues[k];
            } else {
                diff = (newValues[k] - oldValues[k]) / 100;
            }
            buffer.delete(0, buffer.length());
            if (diff >= 0) {
                buffer.append("+");
            } else {
                buffer.append("-");
            }
            buffer.append(Math.abs(diff));
            texts[k] = buffer.toString();
        }
        return texts;
    }

    private void updateSellCount() {
        if (Input.isLeftPressed()) {
            sellCount--;
        }
        if (Input.isRightPressed()) {
            sellCount++;
        }
        sellCount = GameData.clamp(sellCount, 1, itemCounts[itemCursor]);
        if (Input.isBackPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
        if (Input.isConfirmPressed()) {
            party.money += sellCount * ((Item) items[itemCursor]).price;
            for (int i = 0; i < sellCount; i++) {
                if (isItemTab()) {
                    party.removeItem(items[itemCursor].id);
                } else {
                    party.removeEquipment(items[itemCursor].id);
                }
            }
            refreshItems(true);
            setItemMenuState(2, true);
            message = "\u51fa\u552e\u6210\u529f";
        }
    }

    private void drawSellCount(Graphics graphics) {
        drawItemOptions(graphics);
        boolean canDecrease = sellCount != 1;
        boolean canIncrease = sellCount != itemCounts[itemCursor];
        drawQuantityPanel(graphics, quantityPanelImage, ((GameObject) items[itemCursor]).name, String.valueOf(sellCount), String.valueOf(sellCount * ((Item) items[itemCursor]).price), canDecrease, canIncrease);
    }

    private void updateMessage() {
        if (Input.isConfirmPressed() || Input.isBackPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void drawMessage(Graphics graphics) {
        drawItemScreen(graphics);
        drawMessageBox(graphics, message, 5845810);
    }

    private void closeInfoOnKey() {
        if (Input.isBackPressed() || Input.isConfirmPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void closeNoticeOnKey() {
        if (Input.isBackPressed() || Input.isConfirmPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void drawItemInfo(Graphics graphics) {
        drawItemOptions(graphics);
        drawInfoBox(graphics, ((GameObject) items[itemCursor]).name, ((GameObject) items[itemCursor]).description);
    }

    private void drawUpgradeInfo(Graphics graphics) {
        drawItemOptions(graphics);
        drawInfoBox(graphics, upgradeTitle, upgradeCostText);
    }

    private void updateStatusMenu() {
        switch (statusMenuState) {
            case 0:
                updateStatusOverview();
                break;
            case 1:
                updateStatusSubmenu();
                break;
            case 2:
                updateEquipSlots();
                break;
            case 3:
                updateEquipCandidates();
                break;
            case 4:
                updateSkills();
                break;
            case 5:
                updateSkillOptions();
                break;
            case 6:
                updateSkillInfo();
                break;
            case 7:
                updateSlotOptions();
                break;
            case 8:
                updateSlotItemInfo();
                break;
            default:
                break;
        }
    }

    private void drawStatusMenu(Graphics graphics) {
        switch (statusMenuState) {
            case 0:
                drawStatusOverview(graphics);
                break;
            case 1:
                drawStatusSubmenu(graphics);
                break;
            case 2:
                drawEquipSlots(graphics);
                break;
            case 3:
                drawEquipCandidates(graphics);
                break;
            case 4:
                drawSkills(graphics);
                break;
            case 5:
                drawSkillOptions(graphics);
                break;
            case 6:
                drawSkillInfo(graphics);
                break;
            case 7:
                drawSlotOptions(graphics);
                break;
            case 8:
                drawSlotItemInfo(graphics);
                break;
            default:
                break;
        }
    }

    private void setStatusMenuState(int state, boolean reset) {
        previousStatusMenuState = this.statusMenuState;
        this.statusMenuState = state;
        if (!reset) {
            return;
        }
        switch (this.statusMenuState) {
            case 1:
                statusOptionCursor = 0;
                break;
            case 2:
                slotCursor = 0;
                break;
            case 3:
                candidateCursor = 0;
                buildEquipCandidates(slotCursor, party.equipmentBag, shownMembers[0]);
                listTop = 0;
                listBottom = candidateNames.length < 4 ? candidateNames.length - 1 : 3;
                break;
            case 4:
                skillCursor = 0;
                listTop = 0;
                listBottom = shownMembers[0].skills.length < 3 ? shownMembers[0].skills.length - 1 : 2;
                break;
            case 5:
                skillOptionCursor = 0;
                break;
            case 7:
                slotOptionCursor = 0;
                break;
            default:
                break;
        }
    }

    private void updateStatusOverview() {
        if (Input.isKeyPressed(64)) {
            rotateMembers(0);
        }
        if (Input.isKeyPressed(4)) {
            rotateMembers(1);
        }
        if (Input.isConfirmPressed()) {
            setStatusMenuState(1, true);
        }
        if (Input.isBackPressed()) {
            setMainMenuState(0, false);
        }
    }

    // 属性各提升十分之一
    private void boostAttributes(Member member) {
        ((Fighter) member).attributes[0] = ((Fighter) member).attributes[0] / 10 + ((Fighter) member).attributes[0];
        ((Fighter) member).attributes[1] = ((Fighter) member).attributes[1] / 10 + ((Fighter) member).attributes[1];
        ((Fighter) member).attributes[2] = ((Fighter) member).attributes[2] / 10 + ((Fighter) member).attributes[2];
        ((Fighter) member).attributes[4] = ((Fighter) member).attributes[4] / 10 + ((Fighter) member).attributes[4];
        ((Fighter) member).attributes[5] = ((Fighter) member).attributes[5] / 10 + ((Fighter) member).attributes[5];
        ((Fighter) member).attributes[0] = ((Fighter) member).attributes[0] / 10 + ((Fighter) member).attributes[0];
        ((Fighter) member).attributes[1] = ((Fighter) member).attributes[1] / 10 + ((Fighter) member).attributes[1];
        ((Fighter) member).attributes[2] = ((Fighter) member).attributes[2] / 10 + ((Fighter) member).attributes[2];
    }

    private void drawStatusOverview(Graphics graphics) {
        Member member = shownMembers[0];
        StringBuffer buffer = new StringBuffer();
        if (shownMembers[0].level < GameData.levelExp.length) {
            buffer.append(member.exp);
            buffer.append("/");
            buffer.append(GameData.levelExp[member.level]);
            shownExp = member.exp;
            shownNextExp = GameData.levelExp[member.level];
        } else {
            buffer.append("-");
            buffer.append("/");
            buffer.append("-");
            shownExp = GameData.levelExp[GameData.levelExp.length - 1];
            shownNextExp = GameData.levelExp[GameData.levelExp.length - 1];
        }
        String expText = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append(((Fighter) member).attributes[0]);
        buffer.append("/");
        buffer.append(((Fighter) member).attributes[1]);
        String attackText = buffer.toString();
        String[] values = new String[7];
        values[0] = expText;
        values[1] = attackText;
        values[2] = String.valueOf(((Fighter) member).attributes[2]);
        values[3] = String.valueOf(((Fighter) member).attributes[3] / 100);
        values[4] = String.valueOf(((Fighter) member).attributes[4] / 100);
        values[5] = String.valueOf(member.extraStats[0] / 10);
        values[6] = String.valueOf(member.extraStats[2]);
        int roleId = member.id;
        int level = member.level;
        int[] bars = {member.stats[5], ((Fighter) member).attributes[5], member.mp, member.maxMp};
        shownLevel = member.level;
        drawStatusBackground(graphics);
        drawFrame(0, 0, 208, graphics);
        drawMemberHeader(graphics, roleId, rolePortraits[roleId], level, bars);
        drawAttributeList(graphics, values, level);
        if (shownMembers.length > 1) {
            drawMemberArrows(graphics);
        }
    }

    // 轮换当前显示的队员
    private void rotateMembers(int direction) {
        switch (direction) {
            case 0:
                {
                    Member last = shownMembers[shownMembers.length - 1];
                    for (int i = shownMembers.length - 1; i > 0; i--) {
                        shownMembers[i] = shownMembers[i - 1];
                    }
                    shownMembers[0] = last;
                    currentRoleId = shownMembers[0].id;
                    break;
                }
            case 1:
                {
                    Member first = shownMembers[0];
                    for (int i = 0; i < shownMembers.length - 1; i++) {
                        shownMembers[i] = shownMembers[i + 1];
                    }
                    shownMembers[shownMembers.length - 1] = first;
                    currentRoleId = shownMembers[0].id;
                    break;
                }
            default:
                break;
        }
    }

    private void updateStatusSubmenu() {
        if (Input.isKeyPressed(1)) {
            statusOptionCursor--;
        }
        if (Input.isKeyPressed(16)) {
            statusOptionCursor++;
        }
        statusOptionCursor = clamp(statusOptionCursor, 0, statusOptions.length - 1);
        if (Input.isConfirmPressed()) {
            switch (statusOptionCursor) {
                case 0:
                    setStatusMenuState(2, true);
                    break;
                case 1:
                    setStatusMenuState(4, true);
                    break;
                default:
                    break;
            }
        }
        if (Input.isBackPressed()) {
            setStatusMenuState(0, false);
        }
    }

    private void drawStatusSubmenu(Graphics graphics) {
        drawStatusOverview(graphics);
        drawSubmenuList(graphics, statusOptions, statusOptionCursor);
    }

    private void updateEquipSlots() {
        if (Input.isKeyPressed(1)) {
            slotCursor--;
        }
        if (Input.isKeyPressed(16)) {
            slotCursor++;
        }
        slotCursor = clamp(slotCursor, 0, 3);
        if (Input.isConfirmPressed()) {
            if (shownMembers[0].equipped[slotCursor] == -1) {
                setStatusMenuState(3, true);
            } else {
                setStatusMenuState(7, true);
            }
        }
        if (Input.isBackPressed()) {
            setStatusMenuState(1, false);
        }
        if (Input.isKeyPressed(64)) {
            rotateMembers(0);
        }
        if (Input.isKeyPressed(4)) {
            rotateMembers(1);
        }
    }

    private void drawEquipSlots(Graphics graphics) {
        int baseX = 0;
        int baseY = 0;
        drawFrame(0, 0, 208, graphics);
        drawPanel(graphics, panelImage, baseX + 12, baseY + 68, 151, 135);
        drawPanelBorder(baseX + 12, baseY + 68, 151, 135, graphics);
        int[] bars = {shownMembers[0].stats[5], ((Fighter) shownMembers[0]).attributes[5], shownMembers[0].mp, shownMembers[0].maxMp};
        drawMemberHeader(graphics, shownMembers[0].id, rolePortraits[shownMembers[0].id], shownMembers[0].level, bars);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (shownMembers[0].equipped[i] != -1) {
                names[i] = ((GameObject) Equipment.table[shownMembers[0].equipped[i]]).name;
            } else {
                names[i] = "\u6ca1\u6709\u88c5\u5907";
            }
        }
        drawSlotList(graphics, names, slotCursor);
        boolean showDown = true;
        if (slotCursor == 3) {
            showDown = false;
        }
        drawScrollArrows(graphics, showDown, true, false);
        if (shownMembers.length > 1) {
            drawEquipMemberArrows(graphics);
        }
        graphics.drawImage(leftSoftkeyImage, 5, 203, 36);
        graphics.drawImage(rightSoftkeyImage, 171, 203, 40);
    }

    private void updateSlotOptions() {
        if (Input.isKeyPressed(16)) {
            slotOptionCursor++;
        }
        if (Input.isKeyPressed(1)) {
            slotOptionCursor--;
        }
        slotOptionCursor = clamp(slotOptionCursor, 0, slotOptions.length - 1);
        if (Input.isConfirmPressed()) {
            switch (slotOptionCursor) {
                case 0:
                    setStatusMenuState(8, true);
                    break;
                case 1:
                    setStatusMenuState(3, true);
                    break;
                default:
                    break;
            }
        }
        if (Input.isBackPressed()) {
            setStatusMenuState(2, false);
        }
    }

    private void drawSlotOptions(Graphics graphics) {
        drawEquipSlots(graphics);
        drawSubmenuList(graphics, slotOptions, slotOptionCursor);
    }

    private void updateSlotItemInfo() {
        if (Input.isConfirmPressed() || Input.isBackPressed()) {
            setStatusMenuState(7, false);
        }
    }

    private void drawSlotItemInfo(Graphics graphics) {
        drawSlotOptions(graphics);
        drawInfoBox(graphics, ((GameObject) Equipment.table[shownMembers[0].equipped[slotCursor]]).name, ((GameObject) Equipment.table[shownMembers[0].equipped[slotCursor]]).description);
    }

    private void updateEquipCandidates() {
        if (comparing) {
            if (Input.isConfirmPressed()) {
                shownMembers[0].changeEquipment(slotCursor, candidateCursor, candidateIds);
                comparing = false;
                setStatusMenuState(3, true);
                refreshStats(shownMembers[0]);
            }
            if (Input.isBackPressed()) {
                comparing = false;
            }
            return;
        }
        if (Input.isKeyPressed(1)) {
            candidateCursor--;
            candidateCursor = candidateCursor < 0 ? 0 : candidateCursor;
            if (candidateCursor < listTop) {
                listTop--;
                listBottom--;
            }
        }
        if (Input.isKeyPressed(16)) {
            candidateCursor++;
            candidateCursor = candidateCursor > candidateNames.length - 1 ? candidateNames.length - 1 : candidateCursor;
            if (candidateCursor > listBottom) {
                listTop++;
                listBottom++;
            }
        }
        if (Input.isConfirmPressed()) {
            // 第一项为卸下装备
            if (candidateCursor == 0) {
                shownMembers[0].changeEquipment(slotCursor, candidateCursor, candidateIds);
                setStatusMenuState(3, true);
                refreshStats(shownMembers[0]);
            } else {
                Equipment candidate = Equipment.table[candidateIds[candidateCursor - 1]];
                Equipment current = null;
                short equippedId = shownMembers[0].equipped[slotCursor];
                if (equippedId != -1) {
                    current = Equipment.table[equippedId];
                }
                compareTexts = compareEquipment(current, candidate);
                comparing = true;
            }
        }
        if (Input.isBackPressed()) {
            setStatusMenuState(2, false);
        }
    }
}
