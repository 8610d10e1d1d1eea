import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas implements Runnable {
    public static int status = 0;
    public static String upgradeTitle = "\u88c5\u5907\u5347\u7ea7";
    public static GameScreen keyInput;
    public static int frameCounter = 0;
    public static Graphics screenGraphics;
    public MIDlet midlet;
    public static Globals audioManager;
    private Level battleView;
    public int spawnedObjectIndex;
    public static GameCanvas instance;
    public int frameIndex;
    public boolean isBusy = false;
    public boolean[] keyFlags;
    public Game player;
    public static int[] colorTable;
    public static int[] offsetTable;
    public int bound = 0;
    public static GameMidlet account;
    public static boolean unlockedSkillA = false;
    public static boolean enabled = true;
    public static boolean soundMuted = false;
    public static short bonusValue = 0;
    public static boolean gameSaved = false;
    boolean dirty2;
    private static int animTimer = 0;
    public static int selectedItem = 0;
    public static int speedLevel = 1;
    public static boolean menuOpen = false;
    int currentLevel;
    public static String message = null;
    public static boolean hasMessage = false;
    public static int scoreCount = 0;
    public boolean needsRedraw2;
    public static boolean hasItems = false;
    public static int activeSlot = 0;
    public boolean showHud;
    public boolean showMap;
    public static int selectedSlot = 0;
    public static boolean fadeInActive = false;
    private int scrollY;
    private Creature[] partyMembers;
    public static String[] helpLines = null;
    private boolean finished;
    private int mode;
    private static int dialogRows = 11;
    private static int rowHeightA = 2;
    private static int rowHeightB = 3;
    public static int overlayMode = 0;
    public static boolean flipped = true;
    public static int allyX = 0;
    public static int allyY = 0;
    public int cursorRow;
    public static int moveCounter = 0;
    public boolean fadeComplete;
    public boolean animating;
    public int cursorX;
    public int charTimer;
    public String[] lines;
    public int lineIndex;
    public int anchorX;
    public static int colorValue;
    public static boolean clearScreen = false;
    public static int pageB;
    public static int tipIndex = 0;
    public static int pageIndex = 0;
    public static int targetScrollY = 0;
    public static int crosshairRow = 0;
    public static String bonusName = null;
    public static boolean blackScreen = false;
    public int displayState;
    public int counter;
    public String[] overlayLines;
    public String activeMenuText;
    public int choiceSlot;
    public int boundLimit;
    private int overlayColor;
    private String[] menuLines;
    private boolean wantsFade;
    public static int baseCode = 0;
    public static int startPlayer = 0;
    public static int comboCount = 0;
    public static int selectedOption = 0;
    private static final int[] OVERLAY_COLORS = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    private int idleCounter;
    public static short coinCount2 = 0;
    public static boolean cannotDismiss = false;
    public static int errorCode;
    public static boolean bannerEnabled = true;
    public static String errorText = null;

    // Runs one script command; args holds its operands.
    public void executeCommand(int command, short[] args) {
        selectedOption = command;
        switch (command) {
            case 1: {
                overlayMode = 6;
                moveCounter = args[0];
                break;
            }
            case 2: {
                overlayMode = 4;
                displayState = args[2];
                counter = 0;
                overlayColor = OVERLAY_COLORS[args[3]];
                overlayLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 136);
                activeMenuText = (String) Inventory.textTable.elementAt(args[0]);
                break;
            }
            case 3: {
                overlayMode = 3;
                wantsFade = true;
                setCaption((String) Inventory.textTable.elementAt(args[0]), args[1], args[2]);
                break;
            }
            case 4: {
                GameObject deserveObject = this.battleView.objects[args[0]];
                deserveObject.active = true;
                deserveObject.dying = true;
                allyX = args[1];
                allyY = args[2];
                deserveObject.loop = true;
                if (allyX != deserveObject.x) {
                    deserveObject.velX = args[3];
                }
                if (args[5] == 1) {
                    deserveObject.velX *= -1;
                }
                if (allyY != deserveObject.y) {
                    deserveObject.velY = args[4];
                    if (args[6] == 1) {
                        deserveObject.velY *= -1;
                    }
                }
                if (deserveObject.velX > 0) {
                    if (this.needsRedraw2) {
                        switch (GameCanvas.activeSlot) {
                            case 0: {
                                deserveObject.setState(7, false);
                                deserveObject.mirrored = false;
                                break;
                            }
                            case 1: {
                                deserveObject.setState(15, false);
                                deserveObject.mirrored = false;
                                break;
                            }
                            case 2: {
                                deserveObject.setState(23, false);
                                deserveObject.mirrored = false;
                                break;
                            }
                        }
                    } else {
                        deserveObject.setState(7, false);
                        deserveObject.mirrored = false;
                    }
                } else if (deserveObject.velX < 0) {
                    if (this.needsRedraw2) {
                        switch (GameCanvas.activeSlot) {
                            case 0: {
                                deserveObject.setState(6, false);
                                deserveObject.mirrored = true;
                                break;
                            }
                            case 1: {
                                deserveObject.setState(14, false);
                                deserveObject.mirrored = true;
                                break;
                            }
                            case 2: {
                                deserveObject.setState(22, false);
                                deserveObject.mirrored = true;
                                break;
                            }
                        }
                    } else {
                        deserveObject.setState(6, false);
                        deserveObject.mirrored = true;
                    }
                }
                if (deserveObject.velY > 0) {
                    if (this.needsRedraw2) {
                        switch (GameCanvas.activeSlot) {
                            case 0: {
                                deserveObject.setState(5, false);
                                break;
                            }
                            case 1: {
                                deserveObject.setState(13, false);
                                break;
                            }
                            case 2: {
                                deserveObject.setState(21, false);
                                break;
                            }
                        }
                    } else {
                        deserveObject.setState(5, false);
                    }
                } else if (deserveObject.velY < 0) {
                    if (this.needsRedraw2) {
                        switch (GameCanvas.activeSlot) {
                            case 0: {
                                deserveObject.setState(4, false);
                                break;
                            }
                            case 1: {
                                deserveObject.setState(12, false);
                                break;
                            }
                            case 2: {
                                deserveObject.setState(20, false);
                                break;
                            }
                        }
                    } else {
                        deserveObject.setState(4, false);
                    }
                }
                flipped = args[5] == 1;
                break;
            }
            case 5: {
                overlayMode = 2;
                this.battleView.globals.visible = true;
                this.battleView.globals.viewX = args[0];
                this.battleView.globals.viewY = args[1];
                this.battleView.globals.wrapMode = args[2] == 1;
                break;
            }
            case 6: {
                overlayMode = 11;
                cursorRow = 0;
                break;
            }
            case 7: {
                this.finished = false;
                overlayMode = 12;
                break;
            }
            case 8: {
                this.battleView.levelId = args[0];
                this.battleView.spawnIndex = args[1];
                this.battleView.spawnFacing = args[2];
                pageB = 0;
                onIdle();
                audioManager.setLoading(true);
                this.battleView.loadTiles();
                this.battleView.resetEntities();
                currentLevel = this.battleView.levelId;
                try {
                    GameUtil.sleep(200);
                    audioManager.loadMusic("/m", this.battleView.levelId);
                    audioManager.startPlayback(true);
                    this.battleView.loadSave("/a", dirty2);
                    this.battleView.storeLevel("/s", this.battleView.levelId);
                } catch (Exception object) {
                }
                this.battleView.saveProgress();
                this.battleView.updateCamera();
                int[] array2 = this.battleView.findSpawn(this.battleView.spawnIndex);
                GameObject.playerObject.x = array2[0];
                GameObject.playerObject.y = array2[1];
                GameObject.playerObject.setState(this.battleView.spawnFacing % 8, false);
                GameObject.playerObject.facing = 0;
                GameObject.followMode = 0;
                for (int i = 0; i < this.battleView.objects.length; ++i) {
                    GameObject object10 = this.battleView.objects[i];
                    if (object10 != null) {
                        object10.advanceFrame();
                    }
                }
                GameObject.playerObject.updateLayer();
                this.rebuildSprites();
                this.loadSpecialImages(GameUtil.levelNames[currentLevel]);
                if (currentLevel == GameUtil.finalLevel) {
                    GameCanvas.blackScreen = true;
                }
                this.refreshBackgroundFlag();
                break;
            }
            case 10: {
                Inventory.vars[args[0]] = 0;
                break;
            }
            case 13: {
                overlayMode = 7;
                choiceSlot = args[0];
                counter = 0;
                final String s = (String) Inventory.textTable.elementAt(args[1]);
                final StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0, s.indexOf("？") + 1));
                sb.append(GameUtil.playerName);
                menuLines = GameUtil.wrapText(sb.toString(), 146);
                break;
            }
            case 14: {
                player.setMemberValue(args[0], args[1]);
                break;
            }
            case 15: {
                overlayMode = 3;
                final StringBuffer kw = new StringBuffer();
                switch (args[0]) {
                    case 4:
                        for (int k = 0; k < this.player.memberCount; ++k) {
                            ((EntityGroup) player).members[k].experience += args[1];
                        }
                        kw.append("全体");
                        break;
                    default:
                        Creature.instances[args[0]].experience += args[1];
                        kw.append(((Actor) Creature.instances[args[0]]).displayName);
                        break;
                }
                kw.append("获取");
                kw.append(args[1]);
                kw.append("经验");
                this.setCaption(kw.toString(), 5, 10);
                break;
            }
            case 16: {
                BattleUnit allyObject3 = (Creature) ((EntityGroup) player).members[args[0]];
                short c3 = args[1];
                short[] equip1 = new short[allyObject3.equippedIds.length + 1];
                GameUtil.copyShorts(allyObject3.equippedIds, 0, equip1, 0, allyObject3.equippedIds.length);
                equip1[allyObject3.equippedIds.length] = c3;
                allyObject3.equippedIds = equip1;
                break;
            }
            case 18: {
                GameObject deserveObject2 = this.battleView.objects[Inventory.vars[args[0]]];
                deserveObject2.active = true;
                deserveObject2.setState(args[1], false);
                deserveObject2.x = deserveObject2.homeX = args[2];
                deserveObject2.y = deserveObject2.homeY = args[3];
                overlayMode = 0;
                break;
            }
            case 19: {
                overlayLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 156);
                animTimer = 0;
                overlayMode = 13;
                break;
            }
            case 20: {
                overlayMode = 7;
                choiceSlot = args[0];
                counter = 0;
                menuLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 146);
                overlayMode = 25;
                break;
            }
            case 23: {
                Inventory.vars[args[0]] = (byte) coinCount2;
                break;
            }
            case 24: {
                if (args[0] == 0) {
                    coinCount2 += args[1];
                    if (coinCount2 > 99) {
                        coinCount2 = 99;
                        this.setCaption("通灵玉数量已满", 2, 10);
                        overlayMode = 3;
                    }
                } else if (coinCount2 > 0) {
                    coinCount2 -= args[1];
                    if (coinCount2 < 0) {
                        coinCount2 = 0;
                    }
                }
                break;
            }
            case 26: {
                wantsFade = true;
                final StringBuffer f2 = new StringBuffer();
                f2.append((String) Inventory.textTable.elementAt(args[0]));
                f2.append(Inventory.vars[args[1]]);
                f2.append((String) Inventory.textTable.elementAt(args[2]));
                this.setCaption(f2.toString(), args[3], 10);
                overlayMode = 3;
                break;
            }
            case 28: {
                Inventory.gameStage = 3;
                break;
            }
            case 29: {
                overlayMode = 9;
                break;
            }
            case 30: {
                overlayMode = 1;
                break;
            }
            case 31: {
                overlayMode = 18;
                idleCounter = 0;
                bound = args[0];
                boundLimit = args[1];
                break;
            }
            case 32: {
                this.battleView.objects[Inventory.vars[args[0]]].active = false;
                overlayMode = 0;
                break;
            }
            case 33: {
                short count = args[0];
                String[] loadingLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[2]), 141);
                this.runLoadingSequence(count, args[1], loadingLines);
                overlayMode = 0;
                break;
            }
            case 34: {
                this.player.removeMember(args[0]);
                this.player.addMember(args[0]);
                this.rebuildSprites();
                break;
            }
            case 35: {
                this.player.addMember((int) args[0]);
                this.player.removeMember((int) args[0]);
                this.moveSpriteTo(args[0], args[1]);
                this.rebuildSprites();
                break;
            }
            case 36: {
                this.player.addMember((int) args[0]);
                break;
            }
            case 37: {
                pageB = 0;
                onIdle();
                audioManager.setLoading(true);
                this.battleView.loadTiles();
                this.battleView.resetEntities();
                currentLevel = this.battleView.levelId;
                try {
                    GameUtil.sleep(200);
                    audioManager.loadMusic("/m", this.battleView.levelId);
                    audioManager.startPlayback(true);
                    this.battleView.loadSave("/a", dirty2);
                    this.battleView.storeLevel("/s", this.battleView.levelId);
                } catch (Exception object) {
                }
                this.battleView.saveProgress();
                this.battleView.updateCamera();
                int[] array2 = this.battleView.findSpawn(this.battleView.spawnIndex);
                GameObject.playerObject.x = array2[0];
                GameObject.playerObject.y = array2[1];
                GameObject.playerObject.setState(this.battleView.spawnFacing % 8, false);
                GameObject.playerObject.facing = 0;
                GameObject.followMode = 0;
                for (int i = 0; i < this.battleView.objects.length; ++i) {
                    GameObject object10 = this.battleView.objects[i];
                    if (object10 != null) {
                        object10.advanceFrame();
                    }
                }
                GameObject.playerObject.updateLayer();
                this.rebuildSprites();
                this.loadSpecialImages(GameUtil.levelNames[currentLevel]);
                if (currentLevel == GameUtil.finalLevel) {
                    GameCanvas.blackScreen = true;
                }
                this.refreshBackgroundFlag();
                break;
            }
            case 38: {
                Inventory.vars[args[0]] = (byte) GameObject.maxMp;
                break;
            }
            case 39: {
                if (Inventory.vars[args[0]] == 0) {
                    if (GameCanvas.bannerEnabled) {
                        if (GameUtil.checkCode("08", GameCanvas.account)) {
                            unlockedSkillA = true;
                            overlayMode = 3;
                            this.setCaption("恭喜习得开锁术", 5, 20);
                            this.showNotice(4);
                            GameCanvas.bannerEnabled = true;
                        } else {
                            overlayMode = 3;
                            this.setCaption("机会失去了就", 5, 20);
                            GameCanvas.bannerEnabled = true;
                        }
                    } else if (GameCanvas.account.sms.getMessage() == null || GameCanvas.account.sms.getAddress() == null) {
                        GameCanvas.bannerEnabled = true;
                    } else if (GameScreen.isSoftRightPressed()) {
                        if (GameUtil.sendSms(GameCanvas.account.sms.getAddress(), GameCanvas.account.sms.getMessage())) {
                            GameCanvas.bannerEnabled = true;
                        } else {
                            errorText = "短信发送失败";
                            errorCode = 2;
                        }
                    }
                }
                break;
            }
            case 40: {
                if (Inventory.vars[args[0]] == 0) {
                    if (GameCanvas.bannerEnabled) {
                        if (GameUtil.checkCode("17", GameCanvas.account)) {
                            enabled = true;
                            overlayMode = 3;
                            this.setCaption("通灵清怪功能已开启", 5, 20);
                            this.showNotice(4);
                            GameCanvas.bannerEnabled = true;
                        } else {
                            overlayMode = 3;
                            this.setCaption("机会失去了就", 5, 20);
                            GameCanvas.bannerEnabled = true;
                        }
                    } else if (GameCanvas.account.sms.getMessage() == null || GameCanvas.account.sms.getAddress() == null) {
                        GameCanvas.bannerEnabled = true;
                    } else if (GameScreen.isSoftRightPressed()) {
                        if (GameUtil.sendSms(GameCanvas.account.sms.getAddress(), GameCanvas.account.sms.getMessage())) {
                            GameCanvas.bannerEnabled = true;
                        } else {
                            errorText = "短信发送失败";
                            errorCode = 2;
                        }
                    }
                }
                break;
            }
            case 41: {
                this.battleView.objects[Inventory.vars[args[1]]].trigger(args[0]);
                startPlayer = args[1];
                baseCode = args[0];
                overlayMode = 15;
                moveCounter = args[2];
                break;
            }
            case 42: {
                for (int count = 0; count < this.battleView.objects.length; ++count) {
                    if (this.battleView.objects[count].kind == args[1]) {
                        Inventory.vars[args[0]] = (byte) count;
                        break;
                    }
                }
                break;
            }
            case 43: {
                short equip2 = ((Creature) ((EntityGroup) player).members[0]).slotIds[0];
                if (equip2 != -1) {
                    Inventory.vars[args[0]] = (byte) equip2;
                } else {
                    Inventory.vars[args[0]] = 88;
                }
                break;
            }
            case 44: {
                final Creature deserveObject4 = (Creature) ((EntityGroup) player).members[0];
                if (deserveObject4.slotIds[0] != -1) {
                    deserveObject4.replaceSlot(0, -1);
                }
                break;
            }
            case 45: {
                byte order = Inventory.vars[args[0]];
                this.battleView.objects[order].setState(args[1], false);
                this.battleView.objects[order].velX = 0;
                this.battleView.objects[order].velY = 0;
                break;
            }
            case 46:
            case 60: {
                Object object = null;
                GameCanvas.comboCount = args[0];
                GameObject actor;
                if (command == 60) {
                    actor = this.battleView.objects[args[0]];
                } else {
                    actor = this.battleView.objects[Inventory.vars[args[0]]];
                }
                actor.active = true;
                actor.dying = true;
                actor.loop = true;
                flipped = false;
                actor.moveStep = args[2];
                switch (args[3]) {
                    case 0: {
                        allyX = actor.x + args[1];
                        allyY = actor.y;
                        actor.velX = args[2];
                        actor.velY = 0;
                        break;
                    }
                    case 1: {
                        allyX = actor.x - args[1];
                        allyY = actor.y;
                        actor.velX = -args[2];
                        actor.velY = 0;
                        break;
                    }
                    case 2: {
                        allyY = actor.y + args[1];
                        allyX = actor.x;
                        actor.velY = args[2];
                        actor.velX = 0;
                        break;
                    }
                    case 3: {
                        allyY = actor.y - args[1];
                        allyX = actor.x;
                        actor.velY = -args[2];
                        actor.velX = 0;
                        break;
                    }
                }
                actor.setState(actor.state % 4 + 4, false);
                break;
            }
            case 47: {
                if (args[0] == 0) {
                    for (int count = 0; count < this.battleView.objects.length; ++count) {
                        if (this.battleView.objects[count].kind == 0) {
                            this.battleView.objects[count].active = false;
                        }
                    }
                } else {
                    for (int count = 0; count < this.battleView.objects.length; ++count) {
                        if (this.battleView.objects[count].kind == 0 && this.battleView.objects[count].state == args[0] - 1) {
                            this.battleView.objects[count].active = false;
                        }
                    }
                }
                break;
            }
            case 48: {
                for (int i = 0; i < ((EntityGroup) player).size; ++i) {
                    ((BattleUnit) ((EntityGroup) player).members[i]).dirty = true;
                    ((Creature) ((EntityGroup) player).members[i]).resetState();
                }
                break;
            }
            case 49: {
                GameObject deserveObject5 = this.battleView.objects[args[0]];
                deserveObject5.active = true;
                deserveObject5.setState(args[1], false);
                deserveObject5.x = deserveObject5.homeX = args[2];
                deserveObject5.y = deserveObject5.homeY = args[3];
                overlayMode = 0;
                break;
            }
            case 50: {
                this.battleView.objects[args[0]].active = false;
                overlayMode = 0;
                break;
            }
            case 51: {
                if (args[0] == 1) {
                    GameCanvas.clearScreen = false;
                    fadeInActive = false;
                } else {
                    GameCanvas.clearScreen = true;
                    GameCanvas.clearScreen = false;
                }
                break;
            }
            case 52: {
                short c4 = args[0];
                ((EntityGroup) player).members[c4].addBonuses(args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                break;
            }
            case 53: {
                GameObject.playerObject = this.battleView.objects[args[0]];
                break;
            }
            case 54: {
                if (args[0] == 0) {
                    this.player.gold += args[1];
                    Inventory.vars[args[2]] = 0;
                    overlayMode = 3;
                    final StringBuffer f3 = new StringBuffer();
                    f3.append("恭喜获取").append(args[1]).append("元");
                    this.setCaption(f3.toString(), 5, 10);
                } else if (args[1] <= this.player.gold) {
                    //付款模式
                    Inventory.vars[args[2]] = 0;
                    this.player.gold -= args[1];
                } else {
                    //没钱跳过
                    Inventory.vars[args[2]] = 1;
                }
                break;
            }
            case 55: {
                Inventory.vars[args[0]] = (byte) GameUtil.randomInt(0, 99);
                break;
            }
            case 56: {
                short c5 = (short) Inventory.vars[args[0]];
                if (c5 >= args[1] && c5 < args[2]) {
                    //范围内
                    Inventory.vars[args[3]] = 0;
                } else {
                    Inventory.vars[args[3]] = 1;
                }
                break;
            }
            case 57: {
                short c6 = args[1];
                short count3 = args[0];
                short[] array4 = null;
                switch (count3) {
                    case 0: {
                        array4 = this.player.switches;
                        break;
                    }
                    case 1: {
                        array4 = this.player.variables;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Inventory.vars[args[2]] = 1;
                for (int i = 0; i < array4.length; ++i) {
                    if (array4[i] == c6) {
                        Inventory.vars[args[2]] = 0;
                        break;
                    }
                }
                break;
            }
            case 58: {
                short type = args[0];
                short c7 = args[1];
                short[] array5 = null;
                switch (type) {
                    case 0: {
                        array5 = this.player.switches;
                        break;
                    }
                    case 1: {
                        array5 = this.player.variables;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                for (int i = 0; i < array5.length; ++i) {
                    if (array5[i] == c7) {
                        if (type == 0) {
                            this.player.addSwitch(c7);
                        } else {
                            this.player.addVariable(c7);
                        }
                        break;
                    }
                }
                break;
            }
            case 59: {
                this.battleView.objects[args[0]].setState(args[1], false);
                this.battleView.objects[args[0]].velX = 0;
                this.battleView.objects[args[0]].velY = 0;
                break;
            }
            case 61: {
                cursorX = args[0];
                this.cursorX <<= 1;
                colorValue = new int[]{16711680, 16777215}[args[1]];
                overlayMode = 19;
                break;
            }
            case 62: {
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.cursorRow = 208 / dialogRows;
                this.cursorX = 0;
                overlayMode = 21;
                break;
            }
            case 63: {
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.fadeComplete = false;
                this.cursorRow = 208 / dialogRows;
                this.cursorX = this.cursorRow;
                overlayMode = 22;
                break;
            }
            case 64: {
                this.mode = 1;
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 156);
                this.anchorX = args[1];
                this.animating = true;
                this.charTimer = 0;
                this.lineIndex = 0;
                break;
            }
            case 65: {
                this.finished = false;
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 146);
                this.anchorX = args[1];
                this.scrollY = 213;
                overlayMode = 26;
                break;
            }
            case 66: {
                this.battleView.objects[Inventory.vars[args[1]]].trigger(args[0]);
                overlayMode = 30;
                moveCounter = args[2];
                break;
            }
            case 67: {
                GameObject source = this.battleView.objects[args[2]];
                this.spawnedObjectIndex = args[0];
                GameObject deserveObject6 = this.battleView.objects[args[0]];
                deserveObject6.active = true;
                deserveObject6.setState(args[1], true);
                deserveObject6.x = deserveObject6.homeX = source.x;
                deserveObject6.y = deserveObject6.homeY = source.y;
                moveCounter = args[3];
                overlayMode = 23;
                break;
            }
            case 69: {
                try {
                    short i = args[0];
                    this.stopRunning();
                    this.midlet.platformRequest(GameUtil.urls[i]);
                } catch (Exception ex) {
                }
                break;
            }
            case 70: {
                GameCanvas.gameSaved = true;
                this.showNotice(5);
                overlayMode = 3;
                this.setCaption("当前游戏存储完毕", 4, 20);
                break;
            }
            case 71: {
                Inventory.vars[args[0]] = (byte) bonusValue;
                break;
            }
            case 72: {
                boolean b = false;
                if (GameCanvas.bannerEnabled) {
                    if (args[1] == 1) {
                        if (GameUtil.checkCode("07", GameCanvas.account)) {
                            b = true;
                            GameCanvas.bannerEnabled = true;
                        } else {
                            b = false;
                            GameCanvas.bannerEnabled = true;
                        }
                    } else if (args[1] == 2) {
                        if (GameUtil.checkCode("07", GameCanvas.account)) {
                            b = true;
                            GameCanvas.bannerEnabled = true;
                        } else {
                            b = false;
                            GameCanvas.bannerEnabled = true;
                        }
                    }
                } else if (GameCanvas.account.sms.getMessage() == null || GameCanvas.account.sms.getAddress() == null) {
                    GameCanvas.bannerEnabled = true;
                } else if (GameScreen.isSoftRightPressed()) {
                    if (GameUtil.sendSms(GameCanvas.account.sms.getAddress(), GameCanvas.account.sms.getMessage())) {
                        GameCanvas.bannerEnabled = true;
                    } else {
                        errorText = "短信发送失败";
                        errorCode = 2;
                    }
                }
                if (b) {
                    bonusValue = args[1];
                    Inventory.vars[args[0]] = (byte) args[1];
                    this.showNotice(4);
                }
                break;
            }
            case 73: {
                Inventory.vars[args[0]] = (byte) ((EntityGroup) player).members[0].rank;
                break;
            }
            case 74: {
                overlayMode = 27;
                choiceSlot = args[0];
                counter = 0;
                menuLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 146);
                break;
            }
            case 75: {
                BattleUnit allyObject3 = (Creature) ((EntityGroup) player).members[args[0]];
                short c3 = args[1];
                allyObject3.equippedIds = new short[allyObject3.equippedIds.length - c3];
                break;
            }
            case 76: {
                this.finished = false;
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 146);
                this.anchorX = args[1];
                this.scrollY = 213;
                this.moveFormation(args[2]);
                overlayMode = 29;
                break;
            }
            case 77: {
                final Globals globals2 = this.battleView.globals;
                Globals.blackScreen = true;
                final Globals globals3 = this.battleView.globals;
                Globals.timer = args[0];
                final Globals globals4 = this.battleView.globals;
                Globals.musicMode = 1;
                break;
            }
            case 78: {
                ((EntityGroup) player).members[selectedSlot].slotValue = args[0];
                this.rebuildSpritesFromSelection();
                GameCanvas.hasMessage = true;
                break;
            }
            case 79: {
                Inventory.vars[args[0]] = (byte) ((EntityGroup) player).members[GameCanvas.selectedSlot].slotValue;
                break;
            }
            case 80: {
                if (args[0] == 0) {
                    for (int count = 0; count < this.battleView.objects.length; ++count) {
                        if (this.battleView.objects[count].kind == 0) {
                            this.battleView.objects[count].active = true;
                        }
                    }
                } else {
                    for (int count = 0; count < this.battleView.objects.length; ++count) {
                        if (this.battleView.objects[count].kind == 0 && this.battleView.objects[count].state == args[0] - 1) {
                            this.battleView.objects[count].active = true;
                        }
                    }
                }
                break;
            }
            case 81: {
                activeSlot = args[0];
                GameObject.attackStyle = ((EntityGroup) player).members[activeSlot].slotValue;
                if (((EntityGroup) player).members[activeSlot].slotValue == 0) {
                    hasItems = false;
                    GameObject.paused = false;
                    GameCanvas.cannotDismiss = false;
                } else {
                    hasItems = true;
                    GameObject.paused = true;
                    GameCanvas.cannotDismiss = true;
                }
                break;
            }
            case 82: {
                Inventory.vars[args[0]] = (byte) this.player.gold;
                break;
            }
            case 83: {
                GameCanvas.blackScreen = false;
                break;
            }
            case 84: {
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.cursorRow = 208 / dialogRows;
                this.cursorX = 0;
                crosshairRow = args[3];
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[4]), 146);
                this.anchorX = args[5];
                this.scrollY = 208 / dialogRows * rowHeightA - 5;
                GameCanvas.bonusName = (String) Inventory.textTable.elementAt(args[6]);
                overlayMode = 31;
                break;
            }
            case 85: {
                final Creature deserveObject8 = partyMembers[args[0]];
                if (args[1] <= 100) {
                    deserveObject8.mp = args[1];
                } else {
                    deserveObject8.mp = 100;
                }
                break;
            }
            case 86: {
                if (args[0] == 0) {
                    final Globals globals13 = this.battleView.globals;
                    Globals.blackScreen = true;
                    final Globals globals14 = this.battleView.globals;
                    Globals.musicMode = 0;
                    final Globals globals15 = this.battleView.globals;
                    Globals.timer = 10;
                } else {
                    final Globals globals16 = this.battleView.globals;
                    Globals.blackScreen = false;
                    final Globals globals17 = this.battleView.globals;
                    Globals.musicMode = 1;
                    final Globals globals18 = this.battleView.globals;
                    Globals.timer = 0;
                }
                final Globals globals19 = this.battleView.globals;
                Globals.musicMode = args[0];
                break;
            }
            case 87: {
                final Globals globals20 = this.battleView.globals;
                Globals.frozen = false;
                overlayMode = 32;
                this.battleView.globals.visible = true;
                this.battleView.globals.scrollLimitX = args[5];
                this.battleView.globals.scrollLimitY = args[6];
                targetScrollY = args[6];
                pageIndex = args[7];
                this.battleView.globals.wrapMode = false;
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.cursorRow = 208 / dialogRows;
                this.cursorX = 0;
                crosshairRow = args[3];
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[4]), 146);
                this.anchorX = 1;
                this.scrollY = 208 / dialogRows * rowHeightA - 5;
                break;
            }
            default:
                break;
        }
    }
}
