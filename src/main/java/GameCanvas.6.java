import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas implements Runnable {

    public static int selectedIcon = 0;
    public static GameScreen keyInput;
    public static Graphics screenGraphics;
    public static boolean[] screenFlags;
    private Level battleView;
    public int selectedIndex2;
    public static GameCanvas instance;
    private Creature[] heroes;
    public Game player;
    public static final short[] levelThresholds = new short[]{30, 50, 80};
    public static boolean unlockedSkillA = false;
    public static boolean enabled = true;
    public static boolean facingLeft = false;
    public static short playerLevel = levelThresholds[0];
    public static boolean hardMode = false;
    public static short bonusValue = 0;
    public static boolean dialogOpen = false;
    private final int tickRate;
    boolean dirty, dirty2;
    private static boolean initialized = false;
    public static boolean running = true;
    public static int previousState = 1;
    int currentLevel;
    public static String errorText = null;
    public static boolean hasMessage = false;
    public boolean needsRedraw2;
    public static boolean hasItems = false;
    public static int activeSlot = 0;
    public boolean hasBackground;
    public boolean finished;
    public static int cursor2 = 0;
    boolean saveOk;
    private int drawRate;
    private Image bannerImage, frameImage;
    private Creature[] party;
    int saveFlags;
    private boolean[] flagArray;
    private boolean confirming;
    public static int frameIndex = 0;
    public static boolean running2 = true;
    public int cursorRow;
    public static int cursorStep = 0;
    public static int maxColumns = 3;
    public static int pageIndex = 0;
    public static int bonusPhase = 0;
    public int rollTimer, cursorY, delay, choiceSlot, listSize;
    public static int selectedIndex = 0;
    public static int missCount = 0;
    private static final int[] defaultColors = new int[]{0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
    private int messageTicks;
    private String messageText;
    private int messageColorArg;
    private int loadPhase;
    private int phaseTicks;
    private boolean creditsRunning;
    private int creditsY;
    private final int baseTicks;
    private int rollY;
    public static boolean saveExists = false;
    private int pendingState;
    private boolean[] slotUsed;
    private String[] slotLabels;
    private String saveTextA;
    private String saveTextB;
    private String saveNotice;
    private byte[] monthBytes;
    private byte[] dayBytes;
    private byte[] levelBytes;
    public static short coinCount2 = 0;
    private int screenMode;
    private int prevScreenMode;
    private int subMode;
    private int menuIndex;
    private int messageX;
    public static int errorCode;
    public static int defaultCount = 3;
    public static Image buttonImage;
    public static Image dialogBackground;

    public void setCaption(String text, int colorIndex, int ticks) {
        this.messageText = text;
        this.messageColorArg = defaultColors[colorIndex];
        this.messageTicks = ticks;
    }


    // 显示图片并滚动文字，直到按键退出
    private void runLoadingSequence(int sheetIndex, int choice, String[] lines) {
        Image image = null;
        image = GameUtil.loadImage("/dh" + sheetIndex + ".bins");  //加载图片
        phaseTicks = 0;
        long frameEnd = 0L;
        for (loadPhase = 1; ; ) {
            frameEnd = System.currentTimeMillis() + 80L;
            switch (loadPhase) {
                case 1:
                    advanceLoadCounter();
                    clearScreen();
                    break;
                case 2:
                    advancePhaseTimer(choice);
                    drawLoading(image);
                    break;
                case 3:
                    GameScreen.updateKeyState();
                    scrollCredits(lines);
                    GameScreen.clearReleasedKeys();
                    drawCredits(image, lines);
                    break;
                case 4:
                    GameScreen.updateKeyState();
                    scrollRollTimer();
                    GameScreen.clearReleasedKeys();
                    drawEndCredits(image, lines);
                    break;
                default:
                    return;
            }
            keyInput.flushScreen();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }


    private void advanceLoadCounter() {
        if (phaseTicks++ > 5) {
            phaseTicks = 0;
            loadPhase = 2;
        }
    }


    private void clearScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    private void advancePhaseTimer(int choice) {
        phaseTicks += 2;
        if (phaseTicks > 70) {
            phaseTicks = 0;
            switch (choice) {
                case 0:
                    loadPhase = 3;
                    creditsRunning = true;
                    creditsY = 208;
                    break;
                case 1:
                    loadPhase = 4;
                    rollY = 198;
            }
        }
    }

    private void drawLoading(Image image) {
        int height = image.getHeight();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (loadPhase != 3 && loadPhase != 4) {
            pushClip(screenGraphics, 0, 25 + (height >> 1) - phaseTicks, 176, phaseTicks << 1);
        }
        drawAlignedImage(screenGraphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
        if (loadPhase != 3 && loadPhase != 4) {
            popClip(screenGraphics);
        }
    }

    private void scrollCredits(String[] lines) {
        if (creditsY-- < 164 - 16 * (lines.length + 1)) {
            creditsRunning = false;
        }
        if (GameScreen.isSoftLeftPressed() && !creditsRunning) {
            loadPhase = -1;
        }
    }

    private void drawCredits(Image image, String[] lines) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        drawAlignedImage(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        if (creditsRunning) {
            screenGraphics.setColor(0xffffff);
            pushClip(screenGraphics, 0, 149, 176, 44);
            for (int i = 0; i < lines.length; i++) {
                drawAlignedString(screenGraphics, lines[i], 17, creditsY + i * 16, 20);
            }
            popClip(screenGraphics);
        } else {
            screenGraphics.setColor(0xffffff);
            drawAlignedString(screenGraphics, "退出", 171, 203, 40);
        }
    }

    private void scrollRollTimer() {
        phaseTicks++;
        if (phaseTicks % 2 == 0) {
            rollY--;
        }
        if (phaseTicks > 240 && GameScreen.isSoftLeftPressed()) {
            loadPhase = -1;
        }
    }

    private void drawEndCredits(Image image, String[] lines) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        drawAlignedImage(screenGraphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        if (phaseTicks <= 240) {
            screenGraphics.setColor(0xffffff);
            for (int i = 0; i < lines.length; i++) {
                pushClip(screenGraphics, 0, 149, 176, 44);
                drawAlignedString(screenGraphics, lines[i], 88, rollY + i * 16, 18);
                popClip(screenGraphics);
            }
        } else {
            screenGraphics.setColor(0xffffff);
            drawAlignedString(screenGraphics, "退出", 171, 203, 40);
        }
    }

    public void saveSlot(int slot) {
        saveToRecordStore(slot, true);
    }

    private byte[] buildSaveBytes(int mode) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            switch (mode) {
                case 0:
                    dataOut.close();
                    buffer.close();
                    return new byte[1];
                case 1:
                    writeState(dataOut);
                    Game.saveData.writeState(dataOut);
                    Inventory.writeState(dataOut);
                    Level.writeState(dataOut);
                    break;
                case 2:
                    writeSettings(dataOut);
                    break;
            }
            bytes = buffer.toByteArray();
            long checksum = GameUtil.checksum(bytes, 0, bytes.length);
            bytes = null;
            dataOut.writeInt((int) checksum);
            dataOut.flush();
            bytes = buffer.toByteArray();
            dataOut.close();
            buffer.close();
        } catch (java.lang.Exception ex) {
        }
        return bytes;
    }

    private void saveToRecordStore(int slot, boolean force) {
        try {
            RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
            if (slot != 4) {
                if (store.getNumRecords() > 0) {
                    byte[] bytes = buildSaveBytes(1);
                    store.setRecord(slot, bytes, 0, bytes.length);
                    byte[] bytes1 = buildSaveBytes(2);
                    store.setRecord(4, bytes1, 0, bytes1.length);
                    store.setRecord(6, monthBytes, 0, monthBytes.length);
                    store.setRecord(7, dayBytes, 0, dayBytes.length);
                    store.setRecord(8, levelBytes, 0, levelBytes.length);
                } else {
                    byte[] bytes = buildSaveBytes(0);
                    byte[] bytes1 = buildSaveBytes(1);
                    for (int index = 1; index <= 3; index++) {
                        if (index == slot) {
                            store.addRecord(bytes1, 0, bytes1.length);
                        } else {
                            store.addRecord(bytes, 0, bytes.length);
                        }
                    }
                    byte[] bytes2 = buildSaveBytes(2);
                    store.addRecord(bytes2, 0, bytes2.length);
                    store.addRecord(bytes, 0, bytes.length);
                    if (slot == 5) {
                        store.setRecord(5, bytes1, 0, bytes1.length);
                    }
                    store.addRecord(monthBytes, 0, monthBytes.length);
                    store.addRecord(dayBytes, 0, dayBytes.length);
                    store.addRecord(levelBytes, 0, levelBytes.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] bytes = buildSaveBytes(2);
                store.setRecord(4, bytes, 0, bytes.length);
            } else {
                byte[] bytes = buildSaveBytes(0);
                store.addRecord(bytes, 0, bytes.length);
                store.addRecord(bytes, 0, bytes.length);
                store.addRecord(bytes, 0, bytes.length);
                byte[] bytes1 = buildSaveBytes(2);
                store.addRecord(bytes1, 0, bytes1.length);
                store.addRecord(bytes, 0, bytes.length);
                store.addRecord(monthBytes, 0, monthBytes.length);
                store.addRecord(dayBytes, 0, dayBytes.length);
                store.addRecord(levelBytes, 0, levelBytes.length);
            }
            store.closeRecordStore();
        } catch (java.lang.Exception ex) {
        }
    }

    private void loadFromRecordStore(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
            if (store.getNumRecords() > 0) {
                readRecord(slot, store);
                if (slot != 4 && slot != 8 && slot != 7 && slot != 6 && slot != 9) {
                    readRecord(4, store);
                }
            } else {
                resetGame();
            }
            store.closeRecordStore();
        } catch (java.lang.Exception ex) {
        }
    }

    private void handleSaveSlots() {
        if (GameScreen.wasKeyPressed(16)) {
            pendingState++;
            pendingState = clampValue(pendingState, 1, 3);
        }
        if (GameScreen.wasKeyPressed(1)) {
            pendingState--;
            pendingState = clampValue(pendingState, 1, 3);
        }
        Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        instance.get(1);
        int month = instance.get(2) + 1;
        int day = instance.get(5);
        if (GameScreen.isSoftRightPressed()) {
            if (saveExists) {
                monthBytes[pendingState - 1] = (byte) month;
                saveSlot(pendingState);
                dayBytes[pendingState - 1] = (byte) day;
                saveSlot(pendingState);
                levelBytes[pendingState - 1] = (byte) currentLevel;
                saveSlot(pendingState);
                slotUsed[pendingState - 1] = true;
                setState(3);
                setState(17);
                setCaption("当前游戏存储完毕", 4, 20);
            } else if (slotUsed[pendingState - 1]) {
                openDialog();
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            if (saveExists) {
                setState(3);
            } else {
                setState(13);
            }
        }
    }

    private void drawSaveSlots(Graphics graphics) {
        if (saveExists) {
            drawFrame(false);
            drawPanel(graphics, saveTextA);
        } else {
            drawMenu2(graphics);
            drawPanel(graphics, saveTextB);
        }
        for (int slot = 1; slot <= 3; slot++) {
            if (slot == pendingState) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(5845810);
            }
            if (slotUsed[slot - 1]) {
                drawAlignedString(graphics, slotLabels[slot], 88, 80 + (slot - 1) * 24 + 11, 3);
            } else {
                drawAlignedString(graphics, slotLabels[0], 88, 80 + (slot - 1) * 24 + 11, 3);
            }
        }
    }

    private void loadSaveSummaries() {
        boolean hasSaves = checkSlotRecords();
        if (hasSaves) {
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < slotUsed.length; index++) {
                if (slotUsed[index]) {
                    buffer.append(monthBytes[index]);
                    buffer.append("月");
                    buffer.append(dayBytes[index]);
                    buffer.append("日：");
                    buffer.append(GameUtil.levelNames[levelBytes[index]]);
                    slotLabels[index + 1] = buffer.toString();
                    buffer.delete(0, buffer.length());
                }
            }
        }
        if (!saveExists && !hasSaves) {
            setState(17);
            previousState = 13;
            setCaption(saveNotice, 4, 20);
        }
    }

    private boolean checkSlotRecords() {
        boolean found = false;
        slotUsed = new boolean[3];
        try {
            RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
            if (store.getNumRecords() > 0) {
                for (int index = 1; index <= slotUsed.length; index++) {
                    if (store.getRecord(index).length != 1) {
                        slotUsed[index - 1] = true;
                        found = true;
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return found;
    }

    private void drawPanel(Graphics graphics, String text) {
        drawFramedImage(graphics, dialogBackground, 29, 46, 117, 115);
        graphics.setColor(0xffffff);
        drawAlignedString(graphics, text, 88, 63, 3);
    }

    private void writeState(DataOutputStream stream) throws IOException {
        stream.writeByte(currentLevel);
        stream.writeByte(saveFlags);
        for (int i = 0; i < flagArray.length; i++) {
            stream.writeBoolean(flagArray[i]);
        }
        stream.writeShort(coinCount2);
        for (int i = 0; i < GameUtil.flags.length; i++) {
            stream.writeByte(GameUtil.flags[i]);
        }
    }

    private void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(enabled);
        stream.writeBoolean(unlockedSkillA);
        stream.writeBoolean(facingLeft);
        stream.writeBoolean(hardMode);
        stream.writeShort(playerLevel);
        stream.writeByte(GameUtil.firstOption);
        stream.writeByte(GameUtil.secondOption);
        for (int i = 0; i < Creature.instances.length; i++) {
            stream.writeBoolean(true);
        }
        stream.writeShort(bonusValue);
        stream.writeBoolean(dialogOpen);
    }

    private void readRecord(int recordId, RecordStore store)
    {
        try {
            byte[] record = store.getRecord(recordId);
            if (recordId == 6) {
                GameUtil.copyArray(record, 0, monthBytes, 0, record.length);
                return;
            }
            if (recordId == 7) {
                GameUtil.copyArray(record, 0, dayBytes, 0, record.length);
                return;
            }
            if (recordId == 8) {
                GameUtil.copyArray(record, 0, levelBytes, 0, record.length);
                return;
            }
            if (record.length == 1) {
                resetGame();
                return;
            }
            // 末尾4字节为校验和
            if (GameUtil.checksum(record, 0, record.length - 4) != (GameUtil.readUnsignedInt(record[record.length - 4], record[record.length - 3], record[record.length - 2], record[record.length - 1]) & 0xffffffffL)) {
                setState(17);
                setCaption("存档数据异常", 2, 10);
                saveOk = false;
                running = false;
                return;
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(buffer);
            if (recordId != 4) {
                readState(input);
                Game.saveData.readState(input);
                Inventory.readState(input);
                Level.readState(input);
            } else {
                readSettings(input);
            }
            input.close();
            buffer.close();
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    private void readState(DataInputStream stream) throws IOException {
        currentLevel = stream.readByte();
        saveFlags = stream.readByte();
        for (int i = 0; i < flagArray.length; i++) {
            flagArray[i] = stream.readBoolean();
        }
        coinCount2 = stream.readShort();
        for (int i = 0; i < GameUtil.flags.length; i++) {
            GameUtil.flags[i] = stream.readByte();
        }
    }

    private void readSettings(DataInputStream stream) throws IOException {
        enabled = stream.readBoolean();
        unlockedSkillA = stream.readBoolean();
        facingLeft = stream.readBoolean();
        hardMode = stream.readBoolean();
        if (hardMode) {
            for (int i = 0; i < Creature.instances.length; i++) {
                Creature.instances[i].baseRate = 300;
                Creature.instances[i].maxMp = 300;
            }
        }
        playerLevel = stream.readShort();
        if (playerLevel < levelThresholds[0]) {
            playerLevel = levelThresholds[0];
        }
        GameUtil.firstOption = stream.readByte();
        GameUtil.secondOption = stream.readByte();
        for (int i = 0; i < Creature.instances.length; i++) {
            stream.readBoolean();
            Creature.instances[i].visible = true;
        }
        bonusValue = stream.readShort();
        dialogOpen = stream.readBoolean();
    }

    private void resetGame() {
        currentLevel = GameUtil.defaultLevel;
        saveFlags = 0;
        player.reset();
        Inventory.reset();
        Level.reset();
        for (int i = 0; i < ((EntityGroup) player).members.length; i++) {
            ((Entity) heroes[i]).needsUpdate = true;
            heroes[i].resetState();
            heroes[i].statusTimer = 0;
        }
        for (int i = 0; i < flagArray.length; i++) {
            flagArray[i] = false;
        }
        for (int i = 0; i < Creature.instances.length; i++) {
            Creature hero = Creature.instances[i];
            hero.equippedIds = null;
            hero.equippedIds = new short[hero.slotsCopy.length];
            GameUtil.copyArray(hero.slotsCopy, 0, hero.equippedIds, 0, hero.slotsCopy.length);
            hero.baseSlotsCopy = null;
            hero.baseSlotsCopy = new short[hero.baseSlots.length];
            GameUtil.copyArray(hero.baseSlots, 0, hero.baseSlotsCopy, 0, hero.baseSlots.length);
            hero.levelUp(hero.level - hero.baseLevel);
            hero.resetValues();
            ((Entity) hero).needsUpdate = true;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ark_gy02", true);
            if (store.getNumRecords() > 0) {
                readRecord(4, store);
            }
            store.closeRecordStore();
        } catch (java.lang.Exception e) {
        }
        hasItems = false;
        GameObject.paused = false;
        GameObject.attackStyle = 0;
        needsRedraw2 = false;
        activeSlot = 0;
    }

    private void updateScreen() {
        switch (screenMode) {
            case 1:
                updateState2();
                break;
            case 2:
                updateSubMode();
                break;
            case 3:
                updateSubPage();
                break;
        }
    }

    private void drawScreen() {
        Graphics graphics = keyInput.bufferGraphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (screenMode) {
            case 1:
                drawState(graphics);
                break;
            case 2:
                drawSubScreen(graphics);
                break;
            case 3:
                drawSubPage(graphics);
                break;
        }
    }

    public void setScreen(int screen, boolean initialize) {
        setDialogMode(0);
        setState(8);
        prevScreenMode = screenMode;
        screenMode = screen;
        if (initialize) {
            initScreen(screen);
        }
    }

    private void initScreen(int screen) {
        switch (screen) {
            case 1:
                messageX = 0;
                errorCode = 0;
                break;
            case 2:
                menuIndex = 0;
                setSubMode(0, true);
                break;
            case 3:
                setPage(0, true);
                break;
        }
    }

    private void updateSubMode() {
        switch (subMode) {
            case 0:
                updateMenu2();
                break;
            case 1:
                handleMenuSelection();
                break;
        }
    }

    private void drawSubScreen(Graphics graphics) {
        switch (subMode) {
            case 0:
                drawMenu3(graphics);
                break;
            case 1:
                drawByMode(graphics);
                break;
        }
    }

    private void setSubMode(int subMode, boolean initialize) {
        this.subMode = subMode;
        switch (subMode) {
            case 0:
                if (!initialize) {
                    return;
                }
                menuIndex = 0;
                break;
            case 1:
                loadScene(initialize);
                break;
        }
    }

    private void updateMenu2() {
        if (GameScreen.wasKeyPressed(16)) {
            ++menuIndex;
        }
        if (GameScreen.wasKeyPressed(1)) {
            --menuIndex;
        }
        menuIndex = clampValue(menuIndex, 0, 8);
        if (GameScreen.isSoftLeftPressed()) {
            party = new Creature[player.partySize];
            for (int i = 0; i < player.partySize; i++) {
                party[i] = (Creature) ((EntityGroup) player).members[i];
            }
            buttonImage = null;
            setState(3);
        }
        if (GameScreen.isSoftRightPressed()) {
            Creature last = party[party.length - 1];
            party[0] = last;
            selectedIcon = party[0].iconId;
            if (menuIndex == 8) {
                setSubMode(1, true);
            }
            if (menuIndex == 4) {
                party = new Creature[player.partySize];
                for (int i = 0; i < player.partySize; i++) {
                    party[i] = (Creature) ((EntityGroup) player).members[i];
                }
                buttonImage = null;
                if (cursor2 == 0) {
                    needsRedraw2 = true;
                } else {
                    errorText = "暂时不能帮助队友";
                    hasMessage = true;
                }
                setState(3);
            }
            if (menuIndex == 6 || menuIndex == 7 || menuIndex == 8 || menuIndex == 4 || menuIndex == 5) {
                if (menuIndex == 6) {
                    setState(3);
                    initTutorial();
                }
                if (menuIndex == 7) {
                    setState(3);
                    enable();
                }
                if (menuIndex == 5) {
                    finished = true;
                    setState(3);
                }
            } else {
                setSubMode(1, true);
            }
        }
    }

    private void drawMenu3(Graphics graphics) {
        drawFrame(false);
        paintMenuButtons(graphics, menuIndex);
    }

    private void handleMenuSelection() {
        switch (menuIndex) {
            case 0:
                updateSubMenu();
                break;
            case 1:
                updateCategory();
                break;
            case 2:
                updateDetail();
                break;
            case 3:
                updateDetailItem();
                break;
            case 5:
                handleLightToggle();
                break;
            case 8:
                updateMenu3();
                break;
        }
    }

    private void drawDialogScreen(Graphics graphics) {
        drawFrame(false);
        drawDialog(GameUtil.menuLabels);
    }

    private void handleLightToggle() {
        if (hasBackground) {
            if (GameScreen.isSoftLeftPressed()) {
                if (!finished) {
                    setSubMode(0, false);
                }
                finished = false;
            }
            if (GameScreen.isSoftRightPressed()) {
                if (coinCount2 > 0) {
                    hasBackground = false;
                    errorText = "已开启照明";
                    hasMessage = true;
                    --coinCount2;
                    setSubMode(0, false);
                    setState(3);
                } else {
                    errorText = "您的通灵玉不足";
                    hasMessage = true;
                    if (!finished) {
                        setSubMode(0, false);
                        setState(3);
                    }
                }
                finished = false;
            }
        } else {
            if (GameScreen.isSoftRightPressed()) {
                errorText = "没有开启的必要";
                hasMessage = true;
                if (!finished) {
                    setSubMode(0, false);
                    setState(3);
                }
                finished = false;
            }
            if (GameScreen.isSoftLeftPressed()) {
                if (!finished) {
                    setSubMode(0, false);
                }
                finished = false;
            }
        }
    }

}
