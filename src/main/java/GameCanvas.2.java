import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas implements Runnable {
    public static int counter = 0;

    public static String upgradeTitle = "\u88c5\u5907\u5347\u7ea7";

    public static GameScreen keyInput;

    public static Graphics screenGraphics;

    public MIDlet midlet;

    public static Globals audioManager;

    private Level battleView;

    public int selectedIndex2;

    private AnimationData[] records;

    private Creature[] heroes;

    public Game player;

    private BattleScreen battleScene;

    private Equipment[] skillDefs;

    private TileInfo[] flags;

    private Item[] animations;

    public int aimDirection = 0;

    boolean loadPending;

    boolean active;

    private static boolean initialized = false;

    public static boolean running = true;

    private static int animFrame = 0;

    public static int currentState = 0;

    public static int previousState = 1;

    public static boolean debugFlag = false;

    public Image backgroundImage;

    public static String currentMapName = "";

    int currentLevel;

    public static String errorText = null;

    UpdateContext dialogState;

    public static boolean hasMessage = false;

    public static int popupTimer = 0;

    public static int animTimer = 0;

    public static int memberCount = 0;

    public boolean needsRedraw2;

    public static boolean hasItems = false;

    public static int activeSlot = 0;

    public boolean limitedView;

    public boolean finished;

    public boolean bannerActive;

    public int bannerTimer;

    private DataInputStream dataStream;

    String[] stringTable;

    public static int teamLock = 0;

    public static boolean clearScreen = false;

    private int drawRate;

    private int menuCursor;

    private final int maxFrames;

    private Image bannerImage;

    private Image frameImage;

    private String bannerText;

    private Creature[] party;

    public static String[] MAP_FILES = {"/us_zddt1.bins", "/us_zddt2.bins", "/us_zddt3.bins"};

    public String currentMapFile;

    public static int[] indexTable = null;

    public static int[] skillIndexTable = null;

    public static int[] effectIndexTable = null;

    public static int[] md2Table = null;

    public static String[] skillNames = null;

    public static String[] unitNames = null;

    public static String[] effectNames = null;

    private boolean confirming;

    public static int frameIndex = 0;

    public static boolean running2 = true;

    public int cursorX;

    public int alertTimer;

    public int cursorY;

    public static int lastKey;

    public static int itemKind = 0;

    public static int soundState = 0;

    public static int selectedItem = 0;

    public static boolean blackScreen = false;

    public int choiceSlot;

    public static int hitCount = 0;

    private int messageTicks;

    private String messageText;

    private int messageColorArg;

    public static short coinCount2 = 0;

    public static boolean cannotDismiss = false;

    private String[] memberNames;

    private final String[][] menuTexts;

    private boolean needsRedraw;

    public boolean alertActive;

    public boolean loading;

    public static Image panelImage;

    public static Image menuImage1;

    public static Image menuImage2;

    public static Image menuImage3;

    public static Image menuImage4;

    public static Image dialogBackground;

    public static Image imgMemberBack;

    public static Image imgCoinSmall;

    public static Image imgBig1;

    public static Image imgBig2;

    public void run() {
        while (running) {
            if (initialized) {
                Thread.yield();
                continue;
            }
            // each frame lasts at least 80 ms
            long frameEnd = System.currentTimeMillis() + 80L;
            screenGraphics.setFont(GameScreen.font);
            updateFrame();
            if (currentState != 12) {
                keyInput.flush();
            }
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            animFrame++;
        }
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance = null;
    }

    public void setState(int state) {
        if (state == 17 && currentState == 17) {
            currentState = previousState;
        }
        previousState = currentState;
        currentState = state;
        animFrame = 0;

        switch (state) {
            case 1:
            case 2:
            case 20:
                {
                    int index = GameUtil.randomInt(0, GameUtil.sceneNames.length - 1);
                    currentMapName = GameUtil.sceneNames[index];
                    break;
                }
            case 3:
                for (int i = 0; i < battleView.units.length; i++) {
                    battleView.units[i].resetValues();
                }
                GameUtil.setSection(0);
                memberNames = null;
                break;
            case 9:
                {
                    GameObject playerObject = GameObject.playerObject;
                    playerObject.velX = 0;
                    playerObject.y = 0;
                    playerObject.setState(playerObject.state % 4, false);
                    break;
                }
            case 18:
                messageTicks = 10;
                break;
            case 21:
                loadSaveSummaries();
                break;
            default:
                break;
        }
    }

    private void updateFrame() {
        if (currentState != 12) {
            keyInput.updateKeyState();
        }

        switch (currentState) {
            case 0:
                showLogos();
                break;
            case 1:
                runLoadStep(animFrame);
                break;
            case 2:
                handleCommand(currentLevel, animFrame);
                break;
            case 3:
                if (menuImage1 != null || menuImage4 != null || menuImage3 != null || menuImage2 != null) {
                    menuImage1 = null;
                    menuImage4 = null;
                    menuImage3 = null;
                    menuImage2 = null;
                }
                audioManager.setReady(true);
                audioManager.update();
                if (clearScreen) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                if (!loading && !needsRedraw) {
                    if (!finished) {
                        if (!needsRedraw2) {
                            if (!hasMessage) {
                                battleView.updateView();
                            }
                            battleView.draw(true);
                        } else {
                            battleView.draw(false);
                        }
                    } else {
                        battleView.draw(false);
                    }
                    drawMemberBack(screenGraphics);
                    drawBanner();
                    if (!hasMessage) {
                        if (!finished) {
                            if (GameObject.hasSpawned) {
                                setState(15);
                                GameObject.hasSpawned = false;
                                break;
                            }
                            if (confirming) {
                                screenGraphics.setColor(0xffffff);
                                screenGraphics.fillRect(0, 0, 176, 208);
                            }
                            if (needsRedraw2) {
                                drawMemberMenu(screenGraphics);
                            } else {
                                if (GameScreen.wasKeyPressed(8192)) {
                                    setScreen(1, true);
                                }
                                if (GameScreen.wasKeyPressed(4096)) {
                                    setScreen(2, true);
                                }
                                if (GameScreen.wasKeyPressed(32)) {
                                    openMap();
                                }
                                if (GameScreen.wasKeyPressed(8)) {
                                    finished = true;
                                }
                                if (GameScreen.wasKeyPressed(2048)) {}
                                if (GameScreen.wasKeyPressed(2)) {
                                    handleConfirm();
                                }
                                if (GameScreen.wasKeyPressed(128)) {
                                    if (teamLock == 0) {
                                        needsRedraw2 = true;
                                    } else {
                                        errorText = "\u6682\u65f6\u4e0d\u80fd\u5e2e\u52a9\u961f\u53cb";
                                        hasMessage = true;
                                    }
                                }
                            }
                            updateMemberExp();
                        } else {
                            updateSelection();
                            drawOverlay(screenGraphics);
                        }
                    } else if (popupTimer < 20) {
                        popupTimer++;
                        drawTitleBox(screenGraphics, errorText, 0xffffff);
                        if (GameScreen.isSoftRightPressed()) {
                            popupTimer = 0;
                            hasMessage = false;
                        }
                    } else {
                        popupTimer = 0;
                        hasMessage = false;
                    }
                    if (blackScreen) {
                        screenGraphics.setColor(0x000000);
                        screenGraphics.fillRect(0, 0, 176, 208);
                    }
                    if (backgroundImage == null) {
                        backgroundImage = GameUtil.loadImage("/us_64.bins");
                        imgCoinSmall = GameUtil.loadImage("/us_15.bins");
                    }
                    screenGraphics.drawImage(backgroundImage, 156 - backgroundImage.getWidth(), 3, 0);
                    drawDigitsRight(screenGraphics, "" + coinCount2, 169, 4, 0);
                    break;
                }
                battleView.draw(false);
                drawTeamScreen(screenGraphics);
                drawMenu2(screenGraphics);
                drawBanner();
                if (backgroundImage == null) {
                    backgroundImage = GameUtil.loadImage("/us_64.bins");
                    imgCoinSmall = GameUtil.loadImage("/us_15.bins");
                }
                screenGraphics.drawImage(backgroundImage, 156 - backgroundImage.getWidth(), 3, 0);
                drawDigitsRight(screenGraphics, "" + coinCount2, 169, 4, 0);
                break;
            case 5:
                if (animFrame < 8) {
                    if (animFrame == 1) {
                        currentMapName = GameUtil.sceneNames[GameUtil.randomInt(0, GameUtil.sceneNames.length - 1)];
                    }
                    drawProgress(animFrame, 7);
                }
                switch (animFrame) {
                    case 1:
                        GameUtil.setSection(1);
                        break;
                    case 2:
                        dialogState = new UpdateContext(aimDirection);
                        AnimationData.ALL = loadRecords(GameUtil.loadSprites(((Team) dialogState).ids, true));
                        break;
                    case 3:
                        for (int i = 0; i < ((Team) dialogState).ids.length; i++) {
                            ((Team) dialogState).members[i] = (AnimationData) AnimationData.ALL[((Team) dialogState).ids[i]].copy();
                        }
                        break;
                    case 5:
                        if (activeSlot != 0) {
                            memberCount = ((Team) player).ids.length;
                            for (int i = 0; i < ((Team) player).ids.length; i++) {
                                if (((Team) player).members[activeSlot].id == ((Team) player).ids[i]) {
                                    player.removeMember((short) activeSlot);
                                }
                            }
                        }
                        battleScene = new BattleScreen(this, player, dialogState, 0, 0, 0, false, records, animations, flags);
                        currentMapFile = MAP_FILES[GameUtil.stageIndexes[currentLevel] - 1];
                        battleScene.turnMarker = GameUtil.loadMapImage(0, currentMapFile);
                        break;
                    case 6:
                        battleScene.load();
                        break;
                    case 7:
                        battleScene.loadImages();
                        battleScene.enter();
                        break;
                    case 8:
                        releaseBigImages();
                        battleScene.runLoop();
                        break;
                    case 9:
                        {
                            int nextState = battleScene.pendingState;
                            battleScene = null;
                            dialogState = null;
                            if (nextState == 1) {
                                setState(1);
                                break;
                            }
                            if (activeSlot != 0) {
                                for (int i = 0; i < memberCount; i++) {
                                    player.removeMember((short) i);
                                    player.addMember((short) i);
                                    rebuildSprites();
                                }
                            }
                            setState(3);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 8:
                updateScreen();
                drawScreen();
                break;
            case 9:
                updateState();
                if (frameIndex == 27 && currentState == 3) {
                    currentState = 9;
                }
                if (blackScreen) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                if (backgroundImage == null) {
                    backgroundImage = GameUtil.loadImage("/us_64.bins");
                    imgCoinSmall = GameUtil.loadImage("/us_15.bins");
                }
                screenGraphics.drawImage(backgroundImage, 156 - backgroundImage.getWidth(), 3, 0);
                drawDigitsRight(screenGraphics, "" + coinCount2, 169, 4, 0);
                break;
            case 13:
                updateMainMenu();
                break;
            case 14:
                drawSoundPrompt();
                break;
            case 15:
                switch (animFrame) {
                    case 1:
                    case 3:
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        break;
                    case 2:
                        drawFrame(false);
                        break;
                    case 4:
                        drawFrame(false);
                        if (GameObject.pendingAction != -1) {
                            battleView.units[GameObject.pendingAction].selected = false;
                        }
                        setState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (previousState == 3) {
                    audioManager.setReady(true);
                    drawFrame(true);
                } else if (previousState == 13) {
                    renderState(screenGraphics);
                }
                if (messageText.equals("")) {
                    setState(3);
                    return;
                }
                if (messageTicks > 0 && !GameScreen.isSoftRightPressed() && !GameScreen.isSoftLeftPressed()) {
                    drawTitleBox(screenGraphics, messageText, messageColorArg);
                    messageTicks--;
                    break;
                }
                setState(previousState);
                break;
            case 21:
                handleSaveSlots();
                drawSaveSlots(screenGraphics);
                break;
            default:
                break;
        }

        if (currentState != 12) {
            keyInput.clearReleasedKeys();
        }
        // red flash: alternates a red screen with a normal frame
        if (alertActive) {
            screenGraphics.setColor(0xff0000);
            if (alertTimer > 0) {
                if (alertTimer % 2 == 0) {
                    screenGraphics.fillRect(0, 0, 176, 208);
                } else {
                    drawFrame(false);
                }
            } else {
                alertActive = false;
            }
            alertTimer--;
        }
    }

    public void drawMemberMenu(Graphics graphics) {
        if (GameScreen.wasKeyPressed(1)) {
            if (activeSlot > 0) {
                activeSlot--;
            } else {
                activeSlot = player.count - 1;
            }
        } else if (GameScreen.wasKeyPressed(16)) {
            if (activeSlot < player.count - 1) {
                activeSlot++;
            } else {
                activeSlot = 0;
            }
        } else if (GameScreen.isSoftLeftPressed()) {
            needsRedraw2 = false;
        } else if (GameScreen.isSoftRightPressed()) {
            if (!cannotDismiss) {
                GameObject.attackStyle = ((Team) player).members[activeSlot].id;
                if (((Team) player).members[activeSlot].id == 0) {
                    hasItems = false;
                    GameObject.paused = false;
                } else {
                    hasItems = true;
                    GameObject.paused = true;
                }
                needsRedraw2 = false;
            } else {
                if (activeSlot == 0) {
                    errorText = "\u6682\u65f6\u4e0d\u80fd\u653e\u4e0b\u961f\u53cb";
                } else {
                    errorText = "\u6682\u65f6\u4e0d\u80fd\u5e2e\u52a9\u961f\u53cb";
                }
                hasMessage = true;
            }
        }
        int panelX = 44;
        int panelHeight = 145;
        int panelY = 208 - panelHeight >> 1;
        int panelWidth = 176 - (panelX << 1);
        drawFramedImage(graphics, panelImage, panelX, panelY, panelWidth, panelHeight);
        drawPanelBorder(panelX, panelY, panelWidth, panelHeight, graphics);
        if (player.count == 1) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u6682\u65e0\u961f\u53cb",
                    176 - graphics.getFont().stringWidth("\u6682\u65e0\u961f\u53cb") >> 1,
                    208 - graphics.getFont().getHeight() >> 1, 0);
            return;
        }
        for (int i = 0; i < player.count; i++) {
            if (activeSlot == i) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(5515828);
            }
            if (((Team) player).members[i].id == 0) {
                if (hasItems) {
                    graphics.drawString("\u653e\u4e0b\u961f\u53cb",
                            176 - graphics.getFont().stringWidth("\u653e\u4e0b\u961f\u53cb") >> 1,
                            (208 - graphics.getFont().getHeight() * player.count >> 1) + i * graphics.getFont().getHeight(), 0);
                } else {
                    graphics.drawString("\u53d6\u6d88", 176 - graphics.getFont().stringWidth("\u53d6\u6d88") >> 1,
                            (208 - graphics.getFont().getHeight() * player.count >> 1) + i * graphics.getFont().getHeight(), 0);
                }
            } else {
                graphics.drawString(((NamedObject) ((Team) player).members[i]).name,
                        176 - graphics.getFont().stringWidth(((NamedObject) ((Team) player).members[i]).name) >> 1,
                        (208 - graphics.getFont().getHeight() * player.count >> 1) + i * graphics.getFont().getHeight(), 0);
            }
        }
    }

    public void updateMemberExp() {
        if (hasItems) {
            if (party == null) {
                party = new Creature[player.count];
                for (int i = 0; i < player.count; i++) {
                    party[i] = (Creature) ((Team) player).members[i];
                }
            }
            if (!((PartyMember) party[activeSlot]).initialized) {
                ((PartyMember) party[activeSlot]).initialized = true;
            }
            if (party[activeSlot].stats[5] < ((PartyMember) party[activeSlot]).maxStats[5]) {
                if (animTimer < GameUtil.animDelay) {
                    animTimer++;
                } else {
                    animTimer = 0;
                    party[activeSlot].stats[5]++;
                }
            }
        }
    }

    // blacks out everything except a window around the player
    public void drawMemberBack(Graphics graphics) {
        if (limitedView) {
            if (imgMemberBack == null) {
                imgMemberBack = GameUtil.loadImage("/us_u_back.bins");
            } else {
                int imgX = GameObject.playerObject.posX - audioManager.scrollX - 7 + (7 - imgMemberBack.getWidth() / 2);
                int imgY = GameObject.playerObject.posY - audioManager.scrollY - 31 + (15 - imgMemberBack.getHeight() / 2);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, imgY);
                graphics.fillRect(0, imgY, imgX, 208);
                graphics.fillRect(imgX + imgMemberBack.getWidth(), imgY, 176, 208);
                graphics.fillRect(imgX, imgY + imgMemberBack.getHeight(), imgMemberBack.getWidth(), 208);
                graphics.fillRect(0, imgY + imgMemberBack.getHeight(), 176, 208);
                graphics.drawImage(imgMemberBack, imgX, imgY, 20);
            }
        }
    }

    public void refreshBackgroundFlag() {
        limitedView = false;
        for (int i = 0; i < GameUtil.bgLevels.length; i++) {
            if (currentLevel == GameUtil.bgLevels[i]) {
                limitedView = true;
                break;
            }
        }
    }

    private static void stopRunning() {
        running = false;
    }

    private void drawBanner() {
        if (bannerActive) {
            bannerTimer--;
            drawFramedImage(screenGraphics, dialogBackground, 15, 90, 146, 28);
            screenGraphics.setColor(0xffffff);
            drawAlignedString(screenGraphics, bannerText, 176 - screenGraphics.getFont().stringWidth(bannerText) >> 1, 208 - screenGraphics.getFont().getHeight() >> 1, 20);
            if (bannerTimer <= 0) {
                bannerActive = false;
            }
        }
    }

    private void runLoadStep(int step) {
        drawProgress(step, 11);
        try {
            switch (step) {
                case 1:
                    if (loadPending) {
                        loadStringTable();
                    }
                    break;
                case 2:
                    pauseBattle();
                    enableBattle();
                    break;
                case 3:
                    releaseBattle();
                    bannerImage = null;
                    frameImage = null;
                    GameUtil.setDelay(200);
                    break;
                case 4:
                    if (loadPending) {
                        audioManager = new Globals(keyInput, stringTable);
                        battleView = new Level(audioManager, stringTable);
                    }
                    break;
                case 5:
                    if (loadPending) {
                        heroes = null;
                        heroes = loadMonsterDefs();
                        flags = null;
                        flags = loadUnitDefs();
                        GameUtil.setDelay(50);
                    }
                    break;
                case 6:
                    if (loadPending) {
                        skillDefs = null;
                        skillDefs = loadSkillDefs();
                        animations = null;
                        animations = loadEffectDefs();
                        GameUtil.setDelay(50);
                    }
                    break;
                case 7:
                    if (loadPending) {
                        md2Table = readIntArray("/md2");
                    }
                    break;
                case 8:
                    if (loadPending) {
                        dataStream = new DataInputStream("/ot".getClass().getResourceAsStream("/ot"));
                        player = loadTeam(dataStream);
                        dataStream.close();
                        dataStream = null;
                        GameUtil.setDelay(100);
                    }
                    break;
                case 9:
                    loadExtraImages();
                    loadCoreImages();
                    break;
                case 10:
                    loadStageImages(-1, -1);
                    break;
                case 11:
                    loadPending = false;
                    setState(13);
                    drawRate = 1;
                    releaseBigImages();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {}
    }

    private void enableBattle() {
        if (audioManager != null) {
            audioManager.enabled = true;
            audioManager.setVisible(true);
        }
    }

    private Game loadTeam(DataInputStream stream) {
        player = new Game();
        player.readFromStream(stream);
        return player;
    }

    private Creature[] loadMonsterDefs() {
        DataInputStream stream = new DataInputStream("/md1".getClass().getResourceAsStream("/md1"));
        Creature.instances = null;
        try {
            Creature.instances = new Creature[stream.readShort()];
        } catch (IOException ex) {}
        for (int i = 0; i < Creature.instances.length; i++) {
            Creature.instances[i] = new Creature();
            Creature.instances[i].readFromStream(stream);
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        return Creature.instances;
    }

    private TileInfo[] loadUnitDefs() {
        DataInputStream stream = new DataInputStream("/it".getClass().getResourceAsStream("/it"));
        short count = 0;
        try {
            count = stream.readShort();
        } catch (IOException ex) {}
        unitNames = null;
        unitNames = new String[count];
        TileInfo.EMPTY = new TileInfo[count];
        for (int i = 0; i < TileInfo.EMPTY.length; i++) {
            TileInfo.EMPTY[i] = new TileInfo();
            TileInfo.EMPTY[i].readFromStream(stream);
            unitNames[i] = ((NamedObject) TileInfo.EMPTY[i]).name;
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        indexTable = readIntArray("/id");
        return TileInfo.EMPTY;
    }

    private Equipment[] loadSkillDefs() {
        DataInputStream stream = new DataInputStream("/ad".getClass().getResourceAsStream("/ad"));
        short count = 0;
        try {
            count = stream.readShort();
        } catch (IOException ex) {}
        skillNames = new String[count];
        Equipment.entries = new Equipment[count];
        for (int i = 0; i < Equipment.entries.length; i++) {
            Equipment.entries[i] = new Equipment();
            Equipment.entries[i].readFromStream(stream);
            skillNames[i] = ((NamedObject) Equipment.entries[i]).name;
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        skillIndexTable = readIntArray("/ad1");
        return Equipment.entries;
    }

    private Item[] loadEffectDefs() {
        DataInputStream stream = new DataInputStream("/sd".getClass().getResourceAsStream("/sd"));
        short count = 0;
        try {
            count = stream.readShort();
        } catch (IOException ex) {}
        effectNames = new String[count];
        Item.templates = new Item[count];
        for (int i = 0; i < Item.templates.length; i++) {
            Item.templates[i] = new Item();
            Item.templates[i].readFrom(stream);
            effectNames[i] = ((NamedObject) Item.templates[i]).name;
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        effectIndexTable = readIntArray("/sd1");
        return Item.templates;
    }

    private void releaseBattle() {
        if (battleView != null) {
            battleView.release();
        }
    }

    private void pauseBattle() {
        if (battleView != null) {
            battleView.pause();
        }
    }

    private void loadBigImages() {
        if (imgBig1 == null || imgBig2 == null) {
            imgBig1 = GameUtil.loadImage("/us_26.bins");
        }
    }

    private void releaseBigImages() {
        imgBig1 = null;
        imgBig2 = null;
    }
}
