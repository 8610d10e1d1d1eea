import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas implements Runnable {
    public static int counter = 0;
    public static String upgradeTitle = "\u88c5\u5907\u5347\u7ea7";
    public static String upgradeCostText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static int itemIndex = 0;
    public static GameScreen keyInput;
    public static int selectedTab = 0;
    public int upgradeCost = 0;
    public static Graphics screenGraphics;
    public MIDlet midlet;
    public static Globals audioManager;
    public static boolean[] soundFlags;
    private Level battleView;
    public int selectedIndex2;
    public static GameCanvas instance;
    public int itemCount;
    public boolean isBusy = false;
    public boolean[] flags2;
    private AnimationData[] records;
    private Creature[] heroes;
    public Game player;
    private BattleScreen battleScene;
    private Equipment[] skillDefs;
    private TileInfo[] flags;
    private Item[] animations;
    public boolean loaded = false;
    public static int[] countsZero;
    public static int[] countsOne;
    public static int[] countsTwo;
    public int aimDirection = 0;
    public static GameMidlet account;
    public static boolean sceneReady = false;
    /**
     * playerLevel starts at, and never loads below, the first threshold.
     */
    public static final short[] levelThresholds = {30, 50, 80};
    public static boolean unlockedSkillA = false;
    public static boolean enabled = true;
    public static boolean facingLeft = false;
    public static short playerLevel = levelThresholds[0];
    public static boolean hardMode = false;
    public static short bonusValue = 0;
    public static boolean dialogOpen = false;
    private final int tickRate;
    private final int maxStates;
    boolean loadPending;
    boolean dirty2;
    private static boolean initialized = false;
    public static boolean running = true;
    private static long startTime = 0;
    private static int animFrame = 0;
    public static int currentState = 0;
    public static int previousState = 1;
    public static boolean debugFlag = false;
    public Image backgroundImage;
    public static String currentMapName = "";
    int currentLevel;
    public static boolean menuOpen = false;
    public static String errorText = null;
    UpdateContext dialogState;
    public static boolean hasMessage = false;
    public static int popupTimer = 0;
    public static int animTimer = 0;
    public static int memberCount = 0;
    public static boolean confirmShown = false;
    public boolean needsRedraw2;
    public static boolean hasItems = false;
    public static int menuDepth = 0;
    public static int activeSlot = 0;
    public boolean hasBackground;
    public boolean finished;
    public boolean bannerActive;
    public int bannerTimer;
    public String statusLine;
    private DataInputStream dataStream;
    String[] resourceNames;
    public static int cursor2 = 0;
    public static int selectedSlotNo = 0;
    private static int pendingCount = -1;
    boolean saveOk;
    private int subState;
    public static boolean clearScreen = false;
    private int drawRate;
    private final int kindA;
    private final int kindB;
    private final int kindC;
    private final int kindD;
    private final int colCount;
    private int animCounter;
    private final int lineGap;
    private int menuCursor;
    private final int maxFrames;
    private final int lastIndex;
    private final int kindE;
    private final int kindF;
    private final int kindG;
    private final int kindH;
    private final int kindI;
    private final int kindJ;
    final int maxSlots;
    public static final short[] shortIndices = {0, 1, 2, 3, 5};
    public static final byte[] cursorMap = {0, 1, 2, 3, 5};
    public int scrollOffset;
    String[] infoLines;
    private int scrollY;
    private int scrollMin;
    private final int entryLimit;
    String[] entryLabels;
    private Image bannerImage;
    private Image frameImage;
    private String bannerText;
    private Creature[] party;
    short[] slotsCopy;
    short[] tempSlots;
    int lastUnit;
    Creature focusCreature;
    Equipment focusEquip;
    Item focusItem;
    int saveFlags;
    private boolean[] flagArray;
    /**
     * Indexed by GameUtil.stageIndexes[level] - 1.
     */
    public static String[] mapFileNames = {"/us_zddt1.bins", "/us_zddt2.bins", "/us_zddt3.bins"};
    public String currentMapFile;
    public static int[] indexTable = null;
    public static int[] skillIndexTable = null;
    public static int[] effectIndexTable = null;
    public static int[] md2Table = null;
    public static int[] expTable = {2, 8, 14, 20, 26, 34, 42, 50, 58, 66, 74, 82, 90, 98, 106, 114, 122, 130, 138, 146, 154, 162, 170, 178, 186, 194, 202, 210, 218, 226, 234, 242, 250, 258, 266, 274, 282, 290, 298, 306, 314, 322, 330, 338, 346, 354, 362, 370, 378, 386, 394, 402, 410, 418, 426, 434, 442, 450, 458, 466, 474, 482, 490, 498, 506, 516, 526, 536, 546, 556, 566, 576, 586, 596, 606, 616, 626, 636, 646, 656, 666, 676, 686, 696, 706, 716, 726, 736, 746, 752, 758, 764, 770, 776, 782, 788, 794, 800, 806, 814, 822, 828, 836};
    private byte[] recordBytes;
    public static String[] skillNames = null;
    public static String[] unitNames = null;
    public static String[] effectNames = null;
    private boolean confirming;
    private int mode;
    /**
     * The defaults 11, 2 and 3 give bars of 36 and 54 px.
     */
    private static int dialogRows = 11;
    private static int rowHeightA = 2;
    private static int rowHeightB = 3;
    public static String[] menuItems = null;
    public static int frameIndex = 0;
    public static boolean wideLayout = false;
    public static boolean running2 = true;
    public static int allyX = 0;
    public static int allyY = 0;
    public int cursorRow;
    public boolean transitionDone;
    public static int frameCount = 0;
    public boolean fadeComplete;
    public boolean animating;
    public int cursorX;
    public int charTimer;
    public String[] lines;
    public int lineIndex;
    public int anchorX;
    public static int colorValue;
    public static boolean flashing = false;
    public static int pageB;
    public static int activeTab = 0;
    public static int squareWidth = 0;
    public static int squareHeight = 0;
    public static int maxColumns = 3;
    public static int squareY = 3;
    public static int phase = 5;
    public static int pageIndex = 0;
    public static int imageHeight = 0;
    public static int fadeSpeed = 0;
    public static String bonusName = null;
    public static Image bonusImage = null;
    public static int bonusPhase = 0;
    public static boolean cheatEnabled = false;
    public static boolean blackScreen = false;
    public int targetIndex;
    public int cursorY;
    public String[] descLines;
    public String headerText;
    public int delay;
    public int choiceSlot;
    public int listSize;
    private int barColor;
    private String[] menuLines;
    private boolean wantsFade;
    public static boolean inputLocked = false;
    public static int selectedIndex = 0;
    public static int lastSelected = 0;
    public static int coinCount = 0;
    public static int comboCount = 0;
    public static int hitCount = 0;
    public static int missCount = 0;
    private static final int[] defaultColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    private int messageTicks;
    private String messageText;
    private int messageColorArg;
    private final int stateZero;
    private final int stateOne;
    private final int stateMinusOne;
    private final int stateOneB;
    private final int stateTwo;
    private final int stateThree;
    private final int stateFour;
    private int loadPhase;
    private int phaseTicks;
    private final int iconSize;
    private final int panelWidth;
    private final int panelHeight;
    private boolean creditsRunning;
    private final int colorWhite;
    private int creditsY;
    private final int barRed;
    private final int barGreen;
    private final int barBlue;
    private final int marginSmall;
    private final int marginTiny;
    private final int marginLarge;
    private int rollY;
    private final int alignStart;
    private final int alignMiddle;
    private final int alignEnd;
    public static boolean saveExists = false;
    private int pendingState;
    private boolean[] slotUsed;
    private String[] slotLabels;
    private String saveLabel;
    private String loadLabel;
    private String noMemoryText;
    private byte[] monthBytes;
    private byte[] dayBytes;
    private byte[] levelBytes;
    public static short coinCount2 = 0;
    private int screenMode;
    private int subMode;
    private final int indexZero;
    private final int indexOne;
    private int menuIndex;
    private final int indexNine;
    private final int indexZeroB;
    private final int indexOneB;
    private final int indexTwo;
    private final int indexThree;
    private final int indexFour;
    private final int indexFive;
    private final int indexNineB;
    private final int indexTen;
    public static boolean cannotDismiss = false;
    public String[] menuLabels;
    public int menuCursor2;
    public static boolean isSubMenuOpen = false;
    public final int baseY;
    public final int screenHeight;
    private DataRecord[] itemSlots;
    private int[] entryCounts;
    private int listOffset;
    private boolean isDetailOpen;
    private final int rowCountA;
    private final int rowCountB;
    private String[] detailLines;
    private final int rowCountC;
    public int focusIndex;
    private int dialogMode;
    private final int slotA;
    private final int slotB;
    private final int slotC;
    private String[] memberNames;
    private final int slotD;
    private int messageScroll;
    private String[] smsLines;
    private String statusMessage;
    private boolean isSmsSent;
    private final int tabA;
    private final int tabB;
    private final int tabC;
    private int categoryIndex;
    private static int menuState;
    private int previousItemMenuState;
    private final int catZero;
    private final int catOne;
    private final int catTwo;
    private final int catFour;
    private final int catFive;
    private final int catSix;
    private final int catSeven;
    private int itemCursor;
    private int visibleRows;
    private String[] actionLabels;
    private final int cmdTwo;
    private final int cmdZero;
    private final int cmdOne;
    private final int cmdThree;
    private final String[][] actionTexts;
    private final String unusableText;
    private final String usedText;
    private final String notSellText;
    private final String tipTextA;
    private final String descTextA;
    private final String nameTextA;
    private int optionCursor;
    private int memberCursor;
    private boolean isInfoOpen;
    private static final String[] equipErrors = {"\u89d2\u8272\u7ea7\u522b\u4e0d\u591f",
            "\u8be5\u89d2\u8272\u65e0\u6cd5\u4f7f\u7528", "\u4e13\u5c5e\u7269\u54c1\uff0c\u4e0d\u80fd\u4f7f\u7528"};
    private String[] menuValues;
    private String[] infoLines2;
    private final int statCount;
    private int sellCount;
    private String message;
    private int statusMenuState;
    private final int idxZero;
    private final int idxOne;
    private final int idxTwo;
    private final int idxThree;
    private final int idxSeven;
    private final int idxEight;
    private final int idxFour;
    private final int idxFive;
    private final int idxSix;
    private int previousStatusMenuState;
    public static int displayCurrent = 0;
    public static int displayMax = 0;
    private int statusOptionCursor;
    private final String[] statusOptions;
    private final int pageZero;
    private final int pageOne;
    private int slotCursor;
    private final int pageFour;
    private int slotOptionCursor;
    private final String[] slotOptions;
    private final int slotZero;
    private final int slotOne;
    private int candidateCursor;
    private String[] statNames;
    private short[] candidateIds;
    private final int slotThree;
    private boolean comparing;
    private int cursor;
    private final int slotTwo;
    private int itemCursor2;
    private final int tagZero;
    private final int tagOne;
    private final int tagTwo;
    private final String[] detailTabs;
    private String detailText;
    private static final String[] mainMenuItems = {"\u5151\u6362\u91d1\u94b1", "\u52b2\u7206\u4f18\u60e0",
            "\u53cc\u500d\u7ecf\u9a8c", "\u4e70\u901a\u7075\u7389"};
    private static final String exchangeText = new StringBuffer()
            .append("\u4e24\u5143\u8d2d\u4e709999\u94f6\u5143|\u5e76\u8d60\u900110\u9897\u901a\u7075\u7389")
            .append(TextData.priceNote).toString();
    private static String prefixText = "";
    private static final String doubleExpText = new StringBuffer().append("\u6253\u602a\u53cc\u500d\u7ecf\u9a8c").append(TextData.priceNote)
            .toString();
    public static String[] labels = {exchangeText, prefixText, doubleExpText, "", "", "",
            "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"};
    private static final String[] purchaseMessages = {"\u8d2d\u4e70\u94f6\u5143\u6210\u529f",
            "\u4f18\u60e0\u5238\u5373\u53ef\u751f\u6548", "\u53cc\u500d\u7ecf\u9a8c\u5df2\u5f00\u542f"};
    private String soundOnText;
    private String soundOffText;
    private int messageX;
    public static int errorCode;
    private boolean isConfirming;
    public static boolean busy = true;
    public static String errorText2 = null;
    private int shopPage;
    private int returnPage;
    private final int btnZero;
    private final int btnOne;
    private final int btnTwo;
    private final int btnThree;
    private final int btnFour;
    private final int btnFive;
    private final int btnSix;
    private final int btnSeven;
    private final String[] homeItems;
    private final String welcomeText;
    private final String currencyUnit;
    private final String[] shopItems;
    private final String[] resultMessages;
    private int firstVisible;
    private int lastVisible;
    public static int priceValue = 0;
    public static int saveSlotB = 0;
    public static int itemKind = 0;
    private int homeCursor;
    private int selected;
    private int pageSize;
    private int shopCursor;
    private final int sideZero;
    private final int sideOne;
    int quantity;
    private String statusText;
    private final int[][] colorTable;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public int animStep;
    public String logoName;
    public String shopHintText;
    public static int retryCount = 3;
    public static int retryUsed = 0;
    public static int speedLevel = 1;
    public static boolean inQuotes = false;
    public static boolean keyMatched = false;
    public static int listTop = 38;
    public static boolean listMode = false;
    public static int matchedIndex = 0;
    public static int menuColumn = 0;
    public static final String[] systemMenuItems = {"\u4eba\u7269\u72b6\u6001", "\u6211\u7684\u80cc\u5305",
            "\u5267\u60c5\u7b80\u4ecb", "\u540d\u8bcd\u89e3\u91ca", "\u5e2e\u52a9\u961f\u53cb",
            "\u5f00\u542f\u7167\u660e", "\u5267\u60c5\u63d0\u793a", "\u5168\u5c4f\u6e05\u602a",
            "\u7cfb\u7edf\u8bbe\u7f6e"};
    private int animStep2;
    public boolean needsRedraw;
    public int pendingExp;
    public static int expPerUnit = 50;
    public boolean alertActive;
    public boolean loading;
    public static Image panelBackground;
    public static Image menuImage;
    public static Image dialogIcon;
    public static Image leftIcon;
    public static Image rightIcon;
    public static Image prevIcon;
    public static Image dialogBackground;
    public static Image imgMemberBack;
    public static Image cardImage;
    public static Image tabStripImage;
    public static Image buttonImage2;
    public static Image badge;
    public static Image digitFont;
    public static Image imgCoinSmall;
    public static Image[] heroImages;
    public static Image labelStrip;
    public static Image arrowImage2;
    public static Image rowStrip;
    public static Image capImage;
    public static Image headerImage;
    public static Image emblemImage;
    public static Image emblemAltImage;
    public static Image portraitImage;
    public static Image footerImage;
    public static Image iconImage;
    public static Image sellImage;
    public static Image extraImageA;
    public static Image arrowImage;
    public static Image extraImageC;
    public static Image backdropImage;
    public static Image sideArrowImage;
    public static Image imgBig1;
    public static Image imgBig2;
    public static Image selectedImage;
    public static int slotCount = 3;
    public static final int[] barColors = {16024632, 15073280, 10010618, 4157361};
    private static Image pendingImage;
    private boolean stageLoadedFlag;
    public Image stageImage;
    public Image bottomImage;
    private final int spacing;
    public static String versionTag = "J 236";
    public static long buildCode = 106610985;
    public String labelA;
    public String labelB;
    public static int pageStep = 1;
    public static String textA = null;
    public static String textB = null;
    public static String textC = null;

    public GameCanvas(MIDlet midlet) {
        tickRate = 0;
        maxStates = 0;
        loadPending = true;
        dirty2 = true;
        backgroundImage = null;
        currentLevel = 3;
        dialogState = null;
        needsRedraw2 = false;
        hasBackground = false;
        finished = false;
        bannerActive = false;
        bannerTimer = 0;
        statusLine = "";
        saveOk = true;
        subState = -1;
        kindA = 1;
        kindB = 2;
        kindC = 3;
        kindD = 4;
        colCount = 5;
        animCounter = 1;
        lineGap = 5;
        maxFrames = 0;
        lastIndex = 1;
        kindE = 2;
        kindF = 3;
        kindG = 4;
        kindH = 5;
        kindI = 6;
        kindJ = 7;
        maxSlots = 5;
        scrollOffset = 0;
        infoLines = null;
        entryLimit = 15;
        entryLabels = null;
        bannerImage = null;
        frameImage = null;
        slotsCopy = new short[0];
        tempSlots = new short[0];
        lastUnit = -1;
        focusCreature = null;
        focusEquip = null;
        focusItem = null;
        saveFlags = 0;
        flagArray = new boolean[]{false, false, false, false, false, false};
        currentMapFile = "/us_zddt1.bins";
        recordBytes = null;
        confirming = false;
        mode = 1;
        cursorRow = 0;
        transitionDone = false;
        fadeComplete = false;
        animating = true;
        cursorX = 0;
        charTimer = 0;
        lines = null;
        lineIndex = 0;
        anchorX = 0;
        targetIndex = -1;
        cursorY = 0;
        descLines = null;
        headerText = null;
        delay = 0;
        choiceSlot = 0;
        listSize = 0;
        barColor = 0;
        messageTicks = 0;
        stateZero = 0;
        stateOne = 1;
        stateMinusOne = -1;
        stateOneB = 1;
        stateTwo = 2;
        stateThree = 3;
        stateFour = 4;
        loadPhase = 1;
        phaseTicks = 0;
        iconSize = 5;
        panelWidth = 70;
        panelHeight = 25;
        creditsRunning = true;
        colorWhite = 16777215;
        barRed = 208;
        barGreen = 44;
        barBlue = 149;
        marginSmall = 16;
        marginTiny = 5;
        marginLarge = 240;
        alignStart = 0;
        alignMiddle = 1;
        alignEnd = 2;
        pendingState = 1;
        slotLabels = new String[]{"\u65e0\u56de\u5fc6", "\u7b2c\u58f9\u56de\u5fc6", "\u7b2c\u8d30\u56de\u5fc6",
                "\u7b2c\u53c1\u56de\u5fc6"};
        saveLabel = "\u50a8\u5b58";
        loadLabel = "\u8bfb\u53d6";
        noMemoryText = "\u6e38\u620f\u6682\u65f6\u6ca1\u6709\u56de\u5fc6";
        monthBytes = new byte[]{0, 0, 0, 0};
        dayBytes = new byte[]{0, 0, 0, 0};
        levelBytes = new byte[]{0, 0, 0, 0};
        indexZero = 0;
        indexOne = 1;
        indexNine = 9;
        indexZeroB = 0;
        indexOneB = 1;
        indexTwo = 2;
        indexThree = 3;
        indexFour = 4;
        indexFive = 5;
        indexNineB = 9;
        indexTen = 10;
        menuLabels = new String[]{"\u97f3\u4e50\u5f00\u5173", "\u56de\u4e3b\u83dc\u5355"};
        menuCursor2 = 0;
        baseY = 0;
        screenHeight = 1;
        listOffset = 0;
        isDetailOpen = false;
        rowCountA = 4;
        rowCountB = 10;
        rowCountC = 30;
        focusIndex = 0;
        slotA = 0;
        slotB = 1;
        slotC = 2;
        slotD = 4;
        isSmsSent = false;
        tabA = 0;
        tabB = 1;
        tabC = 2;
        categoryIndex = 0;
        catZero = 0;
        catOne = 1;
        catTwo = 2;
        catFour = 4;
        catFive = 5;
        catSix = 6;
        catSeven = 7;
        visibleRows = 3;
        actionLabels = new String[]{"\u4f7f\u7528**", "\u51fa\u552e**", "\u8be6\u7ec6\u4fe1\u606f"};
        cmdTwo = 2;
        cmdZero = 0;
        cmdOne = 1;
        cmdThree = 3;
        actionTexts = new String[][]{{"\u4f7f\u7528\u79d8\u7c4d", "\u51fa\u552e\u79d8\u7c4d"},
                {"\u4f7f\u7528\u836f\u54c1", "\u51fa\u552e\u836f\u54c1"},
                {"\u7acb\u5373\u88c5\u5907", "\u51fa\u552e\u88c5\u5907"}};
        unusableText = "\u65e0\u6cd5\u4f7f\u7528\u548c\u51fa\u552e\u4efb\u52a1\u7269\u54c1";
        usedText = "\u7269\u54c1\u5168\u4f53\u4f7f\u7528\u6210\u529f";
        notSellText = "\u4efb\u52a1\u7269\u54c1\u4e0d\u5141\u8bb8\u51fa\u552e";
        tipTextA = TextData.tipText;
        descTextA = TextData.descText;
        nameTextA = TextData.nameText;
        isInfoOpen = false;
        menuValues = new String[]{"\u6700\u5c0f\u653b\u51fb", "\u6700\u5927\u653b\u51fb", "\u9632\u5fa1", "\u95ea\u907f",
                "\u7206\u51fb", "\u751f\u547d"};
        statCount = 6;
        idxZero = 0;
        idxOne = 1;
        idxTwo = 2;
        idxThree = 3;
        idxSeven = 7;
        idxEight = 8;
        idxFour = 4;
        idxFive = 5;
        idxSix = 6;
        statusOptions = new String[]{"\u88c5\u5907\u5217\u8868", "\u6280\u80fd\u5217\u8868"};
        pageZero = 0;
        pageOne = 1;
        pageFour = 4;
        slotOptions = new String[]{"\u67e5\u770b\u88c5\u5907", "\u5207\u6362\u88c5\u5907"};
        slotZero = 0;
        slotOne = 1;
        slotThree = 3;
        comparing = false;
        slotTwo = 2;
        tagZero = 0;
        tagOne = 1;
        tagTwo = 2;
        detailTabs = new String[]{"\u8be6\u7ec6\u4fe1\u606f", "\u664b\u7ea7\u6761\u4ef6", "\u4e0b\u7ea7\u4ecb\u7ecd"};
        soundOnText = "\u5f00\u542f\u97f3\u4e50";
        soundOffText = "\u5173\u95ed\u97f3\u4e50";
        isConfirming = false;
        btnZero = 0;
        btnOne = 1;
        btnTwo = 2;
        btnThree = 3;
        btnFour = 4;
        btnFive = 5;
        btnSix = 6;
        btnSeven = 7;
        homeItems = new String[]{"\u8d2d\u4e70", "\u53d6\u6d88"};
        welcomeText = "\u6b22\u8fce\u5149\u4e34";
        currencyUnit = "\u5143";
        shopItems = new String[]{"\u8be6\u7ec6\u4fe1\u606f", "\u8d2d\u4e70\u7269\u54c1"};
        resultMessages = new String[]{"\u8d2d\u4e70\u6210\u529f", "\u60a8\u7684\u94f6\u5143\u4e0d\u8db3",
                "\u8be5\u7269\u54c1\u6570\u91cf\u5df2\u6ee1"};
        pageSize = 3;
        sideZero = 0;
        sideOne = 1;
        colorTable = new int[][]{{610917, 3211233, 628153, 680055}, {1583968, 262921}, {16713993, 15073280, 54015, 43263}};
        animStep = 0;
        logoName = "LOGO";
        shopHintText = "B\u8bf7\u60a8\u5230R\u201c\u5546\u5e97\u201dB\u8d2d\u4e70R\u201c\u901a\u7075\u7389\u201dB\u7136\u540e\u4ea4\u7ed9\u6211\u3002";
        animStep2 = 10;
        needsRedraw = false;
        pendingExp = 0;
        alertActive = false;
        loading = false;
        stageLoadedFlag = false;
        spacing = 62;
        labelA = null;
        labelB = null;
        this.midlet = midlet;
        // keyInput must exist before bindGraphics takes its buffer Graphics.
        keyInput = new GameScreen(midlet);
        instance = this;
        countsZero = new int[8];
        countsOne = new int[8];
        countsTwo = new int[8];
        soundFlags = new boolean[3];
        flags2 = new boolean[4];
        for (int i = 0; i < 4; i++) {
            flags2[i] = false;
        }
        bindGraphics();
        TextData.prepare();
        TextData.load();
        ResourceLoader.load("/r.bin");
    }

    // Shares the screen's Graphics for static drawing helpers.
    private void bindGraphics() {
        screenGraphics = keyInput.bufferGraphics;
    }

    public int alertTimer;

	public static boolean pendingReload = false;

	// ==================== 常量定义 ====================

	public static final int w = 176;
	public static final int h = 208;
    private int prevScreenMode;

    private static final int COLOR_BORDER_INNER = 11113827;
    public static boolean stepBattles;


    /**
     * Game loop on its own thread. Each pass updates and draws one frame, flushes it and
     * busy-waits, so a frame lasts at least 80 ms (12.5 frames a second). When running goes false,
     * the loop ends and the MIDlet is closed.
     */
    public void run() {
        while (running) {
            // While initialized is set, the loop only yields and draws nothing.
            if (initialized) {
                Thread.yield();
                continue;
            }
            // each frame lasts at least 80 ms
            long frameEnd = System.currentTimeMillis() + 80L;
            screenGraphics.setFont(GameScreen.font);
            updateFrame();
            // State 12 skips key polling and the flush, here and in updateFrame.
            if (currentState != 12) {
                keyInput.flush();
            }
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            animFrame++;
        }
        // saveOk is cleared only by a checksum mismatch in readRecord.
        if (!saveOk) {
            // a save refused by its checksum: its caption stays up for its time before the game ends
            drawTitleBox(screenGraphics, messageText, messageColorArg);
            keyInput.flush();
            try {
                // messageTicks counts 80 ms frames, so the 10 ticks set with that caption keep it
                // up for 800 ms.
                Thread.sleep(messageTicks * 80L);
            } catch (InterruptedException e) {
            }
        }
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance = null;
    }

    /**
     * Switches the top-level state and keeps the state left behind in previousState. animFrame
     * restarts at 0, and the step-by-step states (1, 2, 5, 15) use it as their step counter.
     */
    public void setState(int state) {
        // Re-entering 17 from 17 first steps back, so previousState never becomes 17 and the
        // caption can still return.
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
            case 15:
                {
                    GameObject playerObject = GameObject.playerObject;
                    playerObject.velX = 0;
                    playerObject.velY = 0;
                    // Stops the player and keeps only the facing part of its state (state % 4), so
                    // it stands still facing the same way.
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

    /**
     * One frame of the top-level state machine: 0 logos, 1 first load, 2 level load, 3 play, 5
     * battle load, 8 menus, 9 script effects, 13 title, 14 sound prompt, 15 battle flash, 17
     * caption, 21 save slots.
     */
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
                // The system menu images are dropped on play frames. paintTitlePanel loads them
                // again when the menu next opens.
                if (menuImage != null || rightIcon != null || leftIcon != null || dialogIcon != null) {
                    menuImage = null;
                    rightIcon = null;
                    leftIcon = null;
                    dialogIcon = null;
                }
                audioManager.update(true);
                audioManager.update();
                if (clearScreen) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                // While loading (a tutorial hint) or needsRedraw (the clear-all offer) is set, the
                // branch below runs instead. It draws the level without updating actors.
                if (!loading && !needsRedraw) {
                    if (!finished) {
                        if (!needsRedraw2) {
                            if (!hasMessage) {
                                battleView.updateActors();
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
                            // A spawned encounter leaves play at once for the battle flash (state
                            // 15). The break skips the coin counter for this frame.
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
                                    enable();
                                }
                                if (GameScreen.wasKeyPressed(8)) {
                                    finished = true;
                                }
                                if (GameScreen.wasKeyPressed(2048)) {}
                                if (GameScreen.wasKeyPressed(2)) {
                                    initTutorial();
                                }
                                if (GameScreen.wasKeyPressed(128)) {
                                    if (cursor2 == 0) {
                                        needsRedraw2 = true;
                                    } else {
                                        errorText = "\u6682\u65f6\u4e0d\u80fd\u5e2e\u52a9\u961f\u53cb";
                                        hasMessage = true;
                                    }
                                }
                            }
                            updateMemberExp();
                        } else {
                            handleLightToggle();
                            drawDialogScreen(screenGraphics);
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
                // Reached only while a tutorial hint or the clear-all offer is open.
                battleView.draw(false);
                drawExpReward(screenGraphics);
                drawTutorial(screenGraphics);
                drawBanner();
                if (backgroundImage == null) {
                    backgroundImage = GameUtil.loadImage("/us_64.bins");
                    imgCoinSmall = GameUtil.loadImage("/us_15.bins");
                }
                screenGraphics.drawImage(backgroundImage, 156 - backgroundImage.getWidth(), 3, 0);
                drawDigitsRight(screenGraphics, "" + coinCount2, 169, 4, 0);
                break;
            case 5:
                // Battle loading runs one step per frame, steps 1 to 9 by animFrame. The progress
                // screen shows for steps 1 to 7.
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
                        AnimationData.ALL = loadRecords(GameUtil.collectIds(dialogState.ids, true));
                        break;
                    case 3:
                        for (int i = 0; i < ((EntityGroup) dialogState).ids.length; i++) {
                            dialogState.members[i] = AnimationData.ALL[dialogState.ids[i]].copy();
                        }
                        break;
                    case 5:
                        // With a carried member (activeSlot not 0), that member is removed before
                        // the battle. memberCount keeps the party size so step 9 can remove and
                        // re-add each member.
                        if (activeSlot != 0) {
                            memberCount = player.ids.length;
                            for (int i = 0; i < player.ids.length; i++) {
                                if (player.members[activeSlot].id == player.ids[i]) {
                                    player.removeMember((short) activeSlot);
                                }
                            }
                        }
                        battleScene = new BattleScreen(this, player, dialogState, 0, 0, 0, false, records, animations, flags);
                        // stageIndexes values are 1-based positions in mapFileNames.
                        currentMapFile = mapFileNames[GameUtil.stageIndexes[currentLevel] - 1];
                        battleScene.turnMarker = GameUtil.loadImageVariant(0, currentMapFile);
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
                            // A battle result of 1 sends the game back to state 1. Any other
                            // result returns to play.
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
                // While script step 27 (the option list) is open, the script state is kept even if
                // the input handler asked for play.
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
                runTitleScreen();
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
                        // The object that started the battle is marked not awake.
                        if (GameObject.pendingAction != -1) {
                            battleView.units[GameObject.pendingAction].awake = false;
                        }
                        setState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (previousState == 3) {
                    audioManager.update(true);
                    drawFrame(true);
                } else if (previousState == 13) {
                    renderState(screenGraphics);
                }
                // An empty caption returns straight to play.
                if (messageText.equals("")) {
                    setState(3);
                    return;
                }
                // The caption shows until messageTicks runs out or either soft key is pressed,
                // then the previous state resumes.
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
            // alertTimer counts down. Even values draw red and odd values the normal frame, so a
            // value of 6 gives three red flashes.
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

    /**
     * Picker for the carried party member. Up and down wrap around, left soft closes, and right
     * soft picks unless cannotDismiss is set. The member with id 0 stands for the put-down or
     * cancel entry.
     */
    public void drawMemberMenu(Graphics graphics) {
        if (GameScreen.wasKeyPressed(1)) {
            if (activeSlot > 0) {
                activeSlot--;
            } else {
                activeSlot = player.size - 1;
            }
        } else if (GameScreen.wasKeyPressed(16)) {
            if (activeSlot < player.size - 1) {
                activeSlot++;
            } else {
                activeSlot = 0;
            }
        } else if (GameScreen.isSoftLeftPressed()) {
            needsRedraw2 = false;
        } else if (GameScreen.isSoftRightPressed()) {
            if (!cannotDismiss) {
                GameObject.attackStyle = player.members[activeSlot].id;
                if (player.members[activeSlot].id == 0) {
                    hasItems = false;
                    GameObject.flag = false;
                } else {
                    hasItems = true;
                    GameObject.flag = true;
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
        // Panel 88 by 145 px, centred: y = (208 - 145) / 2 = 31.
        int panelY = 208 - panelHeight >> 1;
        int panelWidth = 176 - (panelX << 1);
        drawFramedImage(graphics, panelBackground, panelX, panelY, panelWidth, panelHeight);
        drawFrame(panelX, panelY, panelWidth, panelHeight, graphics);
        if (player.size == 1) {
            graphics.setColor(0xffffff);
            graphics.drawString("\u6682\u65e0\u961f\u53cb",
                    176 - graphics.getFont().stringWidth("\u6682\u65e0\u961f\u53cb") >> 1,
                    208 - graphics.getFont().getHeight() >> 1, 0);
            return;
        }
        for (int i = 0; i < player.size; i++) {
            if (activeSlot == i) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(5515828);
            }
            if (player.members[i].id == 0) {
                if (hasItems) {
                    graphics.drawString("\u653e\u4e0b\u961f\u53cb",
                            176 - graphics.getFont().stringWidth("\u653e\u4e0b\u961f\u53cb") >> 1,
                            (208 - graphics.getFont().getHeight() * player.size >> 1) + i * graphics.getFont().getHeight(), 0);
                } else {
                    graphics.drawString("\u53d6\u6d88", 176 - graphics.getFont().stringWidth("\u53d6\u6d88") >> 1,
                            (208 - graphics.getFont().getHeight() * player.size >> 1) + i * graphics.getFont().getHeight(), 0);
                }
            } else {
                graphics.drawString(player.members[i].name,
                        176 - graphics.getFont().stringWidth(player.members[i].name) >> 1,
                        (208 - graphics.getFont().getHeight() * player.size >> 1) + i * graphics.getFont().getHeight(), 0);
            }
        }
    }

    /**
     * While a member is carried (hasItems), stats[5] of that member rises by 1 every animDelay + 1
     * frames, up to attributes[5]. The party array is built once and then reused.
     */
    public void updateMemberExp() {
        if (hasItems) {
            if (party == null) {
                party = new Creature[player.size];
                for (int i = 0; i < player.size; i++) {
                    party[i] = (Creature) ((EntityGroup) player).members[i];
                }
            }
            if (!party[activeSlot].initialized) {
                party[activeSlot].initialized = true;
            }
            if (party[activeSlot].stats[5] < party[activeSlot].attributes[5]) {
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
        if (hasBackground) {
            if (imgMemberBack == null) {
                imgMemberBack = GameUtil.loadImage("/us_u_back.bins");
            } else {
                // The window image is centred on the player's screen position (world position
                // minus the view offset). The fills black out everything above, left of, right of
                // and below it. The first call only loads the image, so that frame is not
                // darkened.
                int imgX = GameObject.playerObject.x - audioManager.viewX - 7 + (7 - imgMemberBack.getWidth() / 2);
                int imgY = GameObject.playerObject.y - audioManager.viewY - 31 + (15 - imgMemberBack.getHeight() / 2);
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

    /**
     * Darkness is on only for levels listed in GameUtil.bgLevels.
     */
    public void refreshBackgroundFlag() {
        hasBackground = false;
        for (int i = 0; i < GameUtil.bgLevels.length; i++) {
            if (currentLevel == GameUtil.bgLevels[i]) {
                hasBackground = true;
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

    /**
     * First-load sequence, one step per frame, steps 1 to 11 by animFrame. Steps guarded by
     * loadPending run only on the first pass. Step 11 clears loadPending and opens the title. An
     * exception in any step is dropped and the sequence still advances.
     */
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
                        audioManager = new Globals(keyInput, resourceNames);
                        battleView = new Level(audioManager, resourceNames);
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
            unitNames[i] = TileInfo.EMPTY[i].name;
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
        Equipment.table = new Equipment[count];
        for (int i = 0; i < Equipment.table.length; i++) {
            Equipment.table[i] = new Equipment();
            Equipment.table[i].readFromStream(stream);
            skillNames[i] = Equipment.table[i].name;
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        skillIndexTable = readIntArray("/ad1");
        return Equipment.table;
    }

    private Item[] loadEffectDefs() {
        DataInputStream stream = new DataInputStream("/sd".getClass().getResourceAsStream("/sd"));
        short count = 0;
        try {
            count = stream.readShort();
        } catch (IOException ex) {}
        effectNames = new String[count];
        Item.table = new Item[count];
        for (int i = 0; i < Item.table.length; i++) {
            Item.table[i] = new Item();
            Item.table[i].readFrom(stream);
            effectNames[i] = Item.table[i].name;
        }
        try {
            stream.close();
        } catch (IOException ex) {}
        Object dummy = null;
        effectIndexTable = readIntArray("/sd1");
        return Item.table;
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

	// Loading screen: fills the frame image from the bottom up and shows the percentage
	private void drawProgress(int value, int total) {
		screenGraphics.setColor(0x101010);
		screenGraphics.fillRect(0, 0, 176, 208);

		loadBigImages();
		int textY = (208 + imgBig1.getHeight() >> 1) + 24;
		if (currentMapName != null) {
			screenGraphics.setColor(0xFFFFFF);
			drawAlignedString(screenGraphics, currentMapName, 88, textY, 18);
		}

		int imgX = 88 - (imgBig1.getWidth() >> 1);
		int imgY = 104 - (imgBig1.getHeight() >> 1);

		imgBig1.getWidth();
		imgBig1.getHeight();
		int fillWidth = imgBig1.getWidth() * value / total;

		if (value >= total) {
			imgBig1.getWidth();
		}

		int i8 = 176 - imgBig1.getWidth() >> 1;
		int i9 = (208 - imgBig1.getHeight() >> 1) - 15;

		screenGraphics.setColor(0x4CF6FF);
		// The fill grows 7 px per step upward from i9 + 76. Step 1 draws nothing.
		screenGraphics.fillRect(i8, i9 + 76 - (value - 1) * 7, imgBig1.getWidth(), (value - 1) * 7);
		drawAlignedImage(screenGraphics, imgBig1, 0, 0, imgBig1.getWidth(), imgBig1.getHeight()-10, 0, i8, i9, 20);
		screenGraphics.setColor(0xFFFFFF);

		// Step 1 shows 0% and the last step 100%. For example, step 6 of 11 gives 5 * 100 / 10 =
		// 50%. total must be above 1.
		int percent = (value - 1) * 100 / (total - 1);
		screenGraphics.drawString(""+percent+"%", (176-screenGraphics.getFont().stringWidth(""+percent+"%"))>>1, i9+imgBig1.getHeight(), 0);
	}

	/**
	 * /z holds a short count, then that many UTF strings. On failure, resourceNames keeps its old
	 * value.
	 */
	private void loadStringTable() {

		try {
			DataInputStream in = new DataInputStream("/z".getClass()
					.getResourceAsStream("/z"));
			short count = in.readShort();
			resourceNames = new String[count];

			for (int i = 0; i < count; i++) {
				resourceNames[i] = in.readUTF();
			}

			in.close();
			in = null;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Level-load sequence for state 2, one step per frame by animFrame, ending at step 11. value
	 * is the level number. Step 2 starts a new game (subState 0) or loads slot pendingState
	 * (subState 1), then clears subState.
	 */
	private void handleCommand(int value, int command) {

		drawProgress(command, 11);
		try {
			switch (command) {
				case 11:
					// Passing through state 3 resets the level units first. The level's own state
					// then replaces it.
					setState(3);
					releaseBigImages();
					setState(GameUtil.stageIds[value]);
					// pendingReload puts the player on the stored spawn point once the level is
					// loaded.
					if (pendingReload) {
						GameObject.playerObject.x = GameUtil.spawnX;
						GameObject.playerObject.y = GameUtil.spawnY;
						pendingReload = false;
					}
					break;
				case 2:
					if (subState == 0) {
						resetGame();
					} else if (subState == 1) {

						loadFromRecordStore(pendingState);

						// Slot 5 is a one-off restore. Afterwards the cursor returns to slot 1 and
						// the flag is cleared.
						if (pendingState == 5) {
							pendingState = 1;
							dialogOpen = false;
						}
					}
					subState = -1;
					break;
				case 1:
					releaseExtraImages();
					break;
				case 10:
					refreshBackgroundFlag();
					break;
				case 3:
					battleView.loadTiles();
					battleView.resetEntities();
					gcAndPause();
					break;
				case 4:
					audioManager.setLoading(true);
					gcAndPause();
					break;
				case 5:
					audioManager.loadMusic("/m", value);
					gcAndPause();
					break;
				case 6:
					audioManager.startPlayback(true);
					gcAndPause();
					break;
				case 7:
					// dirty2 is true only for the first level load of the session.
					battleView.loadSave("/a", dirty2);
					dirty2 = false;
					battleView.storeLevel("/s", value);
					gcAndPause();
					break;
				case 8:
					GameObject.playerObject.setState(
							GameObject.playerObject.state % 8, false);
					GameObject.playerObject.facing = 0;
					GameObject.followMode = 0;
					break;
				case 9:
					battleView.saveProgress();
					battleView.updateCamera();
					GameObject.playerObject.updateLayer();
					rebuildSprites();
					break;
				default:
					break;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the follow chain. The member with the lowest id becomes the player object, and each
	 * next id chases the one before it. For example, ids {2, 0, 1} give 0 leading, 1 following 0
	 * and 2 following 1. Skipped on locked levels.
	 */
	private void rebuildSprites() {
		if (GameUtil.isLocked(battleView.levelId, GameUtil.limit)) return;

		GameObject last = null;
		short[] indices = new short[player.size];
		GameUtil.copyArray(player.ids, 0, indices, 0, indices.length);

		// ascending sort
		for (int i = 0; i < player.size - 1; i++) {
			for (int j = i + 1; j < player.size; j++) {
				if (indices[i] > indices[j]) {
					short temp = indices[i];
					indices[i] = indices[j];
					indices[j] = temp;
				}
			}
		}

		// Now establish the chain with indices[0] as head
		for (int i = 0; i < indices.length; i++) {
			if (i == 0) {
				GameObject.playerObject = GameObject.spawnSlots[indices[i]];
				last = GameObject.playerObject;
			} else {
				GameObject.spawnSlots[indices[i]].setChaseTarget(last);
				last = GameObject.spawnSlots[indices[i]];
			}
			last.active = true;
		}

		GameObject.playerObject.targetObject = null; // head
		party = new Creature[player.size];
		for (int i = 0; i < player.size; i++) {
			party[i] = (Creature)player.members[i];
		}

	}

	/**
	 * Makes spawn slot index1 the player object and has slot index2 chase it while inactive. The
	 * party array is rebuilt in member order.
	 */
	private void moveSpriteTo(int index2, int index1) {
		if (GameUtil.isLocked(battleView.levelId, GameUtil.limit)) return;

		Object slot = null;
		short[] indices = new short[player.size];
		GameUtil.copyArray(player.ids, 0, indices, 0, indices.length);
		GameObject.playerObject = GameObject.spawnSlots[index1];
		GameObject target = GameObject.playerObject;
		GameObject.spawnSlots[index2].setChaseTarget(target);
		GameObject.spawnSlots[index2].active = false;

		GameObject.playerObject.targetObject = null; // head
		party = new Creature[player.size];
		for (int i = 0; i < player.size; i++) {
			party[i] = (Creature)player.members[i];
		}
	}

	/**
	 * Same chain, but the head is the cursor2-th id in sorted order; the rest follow in ascending
	 * order.
	 */
	private void rebuildSpritesFromSelection() {
		if (GameUtil.isLocked(battleView.levelId, GameUtil.limit)) return;

		Object slot = null;
		short[] indices = new short[player.size];
		GameUtil.copyArray(player.ids, 0, indices, 0, indices.length);

		// ascending sort
		for (int i = 0; i < player.size - 1; i++) {
			for (int j = i + 1; j < player.size; j++) {
				if (indices[i] > indices[j]) {
					short temp = indices[i];
					indices[i] = indices[j];
					indices[j] = temp;
				}
			}
		}

		GameObject.playerObject = GameObject.spawnSlots[indices[cursor2]];
		GameObject last = GameObject.playerObject;
		last.active = true;
		// Establish the chain with the selected entry as head
		for (int i = 0; i < indices.length; i++) {
			if (i != cursor2) {
				GameObject.spawnSlots[indices[i]].setChaseTarget(last);
				last = GameObject.spawnSlots[indices[i]];
			}
			last.active = true;
		}

		GameObject.playerObject.targetObject = null; // head
		party = new Creature[player.size];
		for (int i = 0; i < player.size; i++) {
			party[i] = (Creature)player.members[i];
		}

	}

	/**
	 * A full collection and a 200 ms pause between heavy load steps.
	 */
	private void gcAndPause() throws InterruptedException {
		System.gc();
		Thread.sleep(200L);
	}

	private void onIdle() {

	}

	private void runTitleScreen() {
		Graphics g = keyInput.bufferGraphics;
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);

		updateState3();
		renderState(g);

	}

	private void resetToMenu() {

		subState = 0;
		setState(2);
		entryLabels = null;
		infoLines = null;

		clearScreen = false;
		coinCount2 = 0;

	}

	private void openDialog() {
		subState = 1;
		setState(2);
		entryLabels = null;
		infoLines = null;
	}

	private void updateState3() {

		switch (drawRate) {
		case 1:
			updateSplash();
			break;
		case 2:
			updateMenu();
			break;
		case 3:
			updateHelp();
			break;
		case 4:
			updateNotice();
			break;
		case 5:
			updateTransition();
			break;
		default:
			break;
		}

	}

	private void renderState(Graphics g) {
		switch (drawRate) {
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawMenu2(g);
			break;
		case 3:
			drawHelp(g);
			break;
		case 4:
			drawInfo(g);
			break;
		case 5:
			drawBlank(g);
			break;
		default:
			break;
		}

	}

	/**
	 * drawRate is the title screen's sub-state here: 1 splash, 2 menu, 3 help, 4 info, 5 quit.
	 */
	private void setMenuState(int state) {

		drawRate = state;
		initMenuState(state);
	}

	private void initMenuState(int state) {

		switch (state) {
		case 2:
			menuCursor = 4;
			break;
		case 3: {
			if (entryLabels == null) {
				entryLabels = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|1\u952e\uff1a\u7537\u4e3b\u89d2\u80cc\u8d77\u5973\u4e3b\u89d2|9\u952e\uff1a\u6d88\u8017\u901a\u7075\u7389\u7167\u660e\u6d1e\u5185|0\u952e\uff1a\u63d0\u53d6\u5173\u952e\u8bcd\u89e3\u91ca|*\u952e\uff1a\u6d88\u8017\u7075\u77f3\u6e05\u9664\u5168\u56fe\u7684\u654c\u4eba|#\u952e\uff1a\u5267\u60c5\u63d0\u793a|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6253\u5f00\u968f\u8eab\u5546\u5e97",
						146);
			}
			int count = entryLabels.length;
			int lineHeight = 30;
			int baseOffset = 15;
			// Text scrolls only when it has more than 8 lines. scrollMin is the lowest scrollY;
			// for example, 20 lines give -(20 - 2) * 30 = -540.
			scrollMin = ((count - 8) <= 0)
					? baseOffset
					: -(count - 2) * lineHeight;
			scrollY = baseOffset;
			break;
		}
		case 4: {
			final String rawText = "\u300a\u9b3c\u5f71\u8ff7\u8e2a\u300b|\u3000|\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1|\u3000|\u5ba2\u670d\u7535\u8bdd|\u3000|4000000000";
			if (infoLines == null) {
				infoLines = GameUtil.wrapText(rawText, 146);
			}

			int count = infoLines.length;
			int lineHeight = 30;
			int baseOffset = 15;
			scrollMin = ((count - 8) <= 0)
					? baseOffset
					: -(count - 2) * lineHeight;
			scrollY = baseOffset;
			break;
		}
		default:
			break;
		}

	}

	private void updateSplash() {

		if (GameScreen.isAnyKeyPressed()) {
			setMenuState(2);
		}
	}

	private void drawSplash(Graphics g) {

		drawAlignedImage(g, backdropImage, 0, 0, backdropImage.getWidth(),
				backdropImage.getHeight(), 0, 0, 0, 20);
		// Blink: the prompt shows while animCounter is 1 to 5 and hides for 6 to 10, then the
		// count restarts. That gives 5 frames on and 5 off.
		if (animCounter++ > 5) {
			if (animCounter > 10) {
				animCounter = 1;
			}

			return;
		}
		g.setColor(0xFFFFFF);
		drawAlignedString(g, "\u4efb\u610f\u952e\u7ee7\u7eed", 88, 126, 18);
	}

	private void updateMenu() {

		if (GameScreen.wasKeyPressed(64)) {
			menuCursor--;
			menuCursor = clampValue(menuCursor, 0, 4);
		} else if (GameScreen.wasKeyPressed(4)) {
			menuCursor++;
			menuCursor = clampValue(menuCursor, 0, 4);
		} else if (GameScreen.isSoftRightPressed()) {
			// The cursor runs 0 to 4 and wraps through clampValue. The image rows run in reverse,
			// so the action is cursorMap[4 - menuCursor]; the starting cursor of 4 is the first
			// row, action 0.
			int action = cursorMap[4 - menuCursor];
			switch (action) {
			case 0:
				resetToMenu();
				// New game: the stored slot dates are read into memory so later saves keep them.
				loadFromRecordStore(6);
				loadFromRecordStore(7);
				break;
			case 1:
				// Continue: leaves save mode and reads dates, levels and settings. If the settings
				// have dialogOpen set, slot 5 is restored at once; otherwise the slot picker
				// opens.
				saveExists = false;
				loadFromRecordStore(6);
				loadFromRecordStore(7);
				loadFromRecordStore(8);
				loadFromRecordStore(4);

				if (!dialogOpen) {
					setState(21);
					break;
				}
				pendingState = 5;
				dialogOpen = false;
				openDialog();
				break;
			case 2:
				setMenuState(3);
				break;
			case 3:
				setMenuState(4);
				break;
			case 4:
			case 6:
				try {
					if (0 != 0) {
						stopRunning();
					}
				} catch (Exception e) {
				}
				break;
			case 5:
			case 7:
				setMenuState(5);
				break;
			default:
				break;
			}
		}
	}

	private void drawMenu2(Graphics g) {
		drawAlignedImage(g, backdropImage, 0, 0, backdropImage.getWidth(),
				backdropImage.getHeight(), 0, 0, 0, 20);
		int height = extraImageA.getHeight() / 5;
		int width = extraImageA.getWidth();
		int width2 = width + 10;
		int x = 88 - (width >> 1) + 3;
		int y = 146;

		g.drawImage(arrowImage, (176 - arrowImage.getWidth() >> 1) + 3, y - 4, 20);
		// The option image holds five rows. The visible row is 4 - menuCursor.
		drawAlignedImage(g, extraImageA, 0, (4 - menuCursor) * height,
				width, height, 0, x, y, 20);
		drawAlignedImage(g, sideArrowImage, 0, 0,
				sideArrowImage.getWidth(), sideArrowImage.getHeight(), 0,
				x - 18 + scrollOffset, y + 2, 20);
		// 8192 mirrors the arrow horizontally
		drawAlignedImage(g, sideArrowImage, 0, 0,
				sideArrowImage.getWidth(), sideArrowImage.getHeight(), 8192,
				x + width + 3 - scrollOffset, y + 2, 20);

		// The side arrows sway 0 to 2 px over a 3-frame cycle.
		scrollOffset++;
		if (scrollOffset > 2) {
			scrollOffset = 0;
		}
	}

	private void updateTransition() {
		stopRunning();
	}

	private void drawBlank(Graphics g) {

	}

	private void updateNotice() {

		if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
			setMenuState(2);
		}
	}

	private void drawInfo(Graphics g) {
		g.setColor(0xFFFFFF);

		for (int i = 0; i < infoLines.length; i++) {
			drawAlignedString(g, infoLines[i], 88, 25 + i * 22, 18);
		}

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 171, 203,
					40);
		} else {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 5, 203,
					36);
		}
	}

	private void updateHelp() {

		if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
			setMenuState(2);
		}
		if (GameScreen.isUpPressed()
				|| GameScreen.isRightPressed()) {
			scrollY -= 12;
		}
		if (GameScreen.isDownPressed()
				|| GameScreen.isLeftPressed()) {
			scrollY += 12;
		}

		scrollY = GameUtil.clamp(scrollY, scrollMin, 15);

	}

	private void drawHelp(Graphics g) {

		if (entryLabels == null) {
			entryLabels = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|1\u952e\uff1a\u7537\u4e3b\u89d2\u80cc\u8d77\u5973\u4e3b\u89d2|9\u952e\uff1a\u6d88\u8017\u901a\u7075\u7389\u7167\u660e\u6d1e\u5185|0\u952e\uff1a\u63d0\u53d6\u5173\u952e\u8bcd\u89e3\u91ca|*\u952e\uff1a\u6d88\u8017\u7075\u77f3\u6e05\u9664\u5168\u56fe\u7684\u654c\u4eba|#\u952e\uff1a\u5267\u60c5\u63d0\u793a|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6253\u5f00\u968f\u8eab\u5546\u5e97",
					146);
		}

		g.setColor(0xFFFFFF);

		pushClip(g, 0, 0, 176, 183);
		int startY = 30;
		// draw only the lines that are at least partly on screen
		for (int i = 0; i < entryLabels.length; i++) {
			// Lines are 30 px apart (startY). A line is drawn only when its y lies between -60 and
			// 208.
			if (!((scrollY + i * startY + startY + startY < 0))
					&& !(scrollY + i * startY > 208)) {
				drawAlignedString(g, entryLabels[i], 15, scrollY + i * startY,
						20);
			}
		}

		popClip(g);

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 171, 203,
					40);
		} else {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 5, 203,
					36);
		}
	}

	private void drawSoundPrompt() {

		if (bannerImage == null) {
			bannerImage = GameUtil.loadImage("/us_21.bins");
			frameImage = GameUtil.loadImage("/us_22.bins");
		}

		Graphics g2 = keyInput.bufferGraphics;

		g2.setColor(0x000000);
		g2.fillRect(0, 0, 176, 208);
		g2.setColor(0xFFFFFF);
		drawAlignedString(g2, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 88, 104, 3);

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g2, bannerImage, 0, 0,
					bannerImage.getWidth(), bannerImage.getHeight(), 0, 3, 205, 36);
			drawAlignedImage(g2, frameImage, 0, 0,
					frameImage.getWidth(), frameImage.getHeight(), 0, 173, 205, 40);
		} else {
			drawAlignedImage(g2, frameImage, 0, 0,
					frameImage.getWidth(), frameImage.getHeight(), 0, 3, 205, 36);
			drawAlignedImage(g2, bannerImage, 0, 0,
					bannerImage.getWidth(), bannerImage.getHeight(), 0, 173, 205, 40);
		}

		// scan keys

		if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
			// Left soft turns sound off and right soft turns it on. Either one starts the first
			// load.
			if (GameScreen.isSoftLeftPressed()) {
				GameUtil.soundOn = false;
			} else {
				GameUtil.soundOn = true;
			}

			setState(1);
		}
	}

	/**
	 * Blocks for 1.6 s per logo. Each logo is flushed here because the main loop flushes only
	 * after this returns.
	 */
	private void showLogos() {
		String[] logoPaths = { "/us_tb1.png", "/us_tb.bins" };
		int[] backgroundColors = { 0xFFFFFF, 0xFFFFFF };

		for (int i = 0; i < logoPaths.length; i++) {
			Image img = null;
			try {
				img = Image.createImage(logoPaths[i]);
			} catch (IOException e) {

			}

			Graphics g2 = keyInput.bufferGraphics;

			g2.setColor(backgroundColors[i]);
			g2.fillRect(0, 0, 176, 208);
			drawAlignedImage(g2, img, 0, 0, img.getWidth(),
					img.getHeight(), 0, 88, 104, 3);
			keyInput.flush();

			try {
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		setState(14);

	}

	/**
	 * Shows the banner for 15 frames (1.2 s) through drawBanner.
	 */
	public void setCaption(String newCaption) {
		bannerText = newCaption;
		bannerTimer = 15;
		bannerActive = true;
	}

	/**
	 * Format: an int count, then that many unsigned 16-bit values widened to int. Returns null if
	 * the resource is missing or shorter than its count.
	 */
	public static int[] readIntArray(String path) {
		int[] result = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(path.getClass().getResourceAsStream(path));
			result = new int[in.readInt()];
			for (int i = 0; i < result.length; i++) {
				result[i] = in.readUnsignedShort();
			}

			in.close();
			in = null;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The /md file is read once into recordBytes and kept. Only records whose index is in indices
	 * are parsed; the others stay null and are skipped using md2Table. md2Table holds each
	 * record's start offset, so record i spans md2Table[i + 1] - md2Table[i] bytes. md2Table must
	 * already be loaded (first-load step 7). Returns null if reading fails.
	 */
	public AnimationData[] loadRecords(short[] indices) {
		AnimationData[] result = null;
		try {
			if (GameCanvas.this.recordBytes == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream is = "/md".getClass().getResourceAsStream("/md");
				int ch;
				while ((ch = is.read()) > -1) {
					bos.write(ch);
				}
				GameCanvas.this.recordBytes = bos.toByteArray();
				is.close();
				is = null;
				bos.close();
				bos = null;
			}
			ByteReader reader = new ByteReader(GameCanvas.this.recordBytes);
			short count = reader.readShort();
			result = new AnimationData[count];
			for (int i = 0; i < count; i++) {
				if (GameUtil.contains((short) i, indices)) {
					if (result[i] == null) {
						result[i] = new AnimationData();
						result[i].readFromReader(reader);
					}
				} else {
					result[i] = null;
					// The last record is never skipped, because no record follows it.
					if (i < md2Table.length - 1) {
						reader.skip((long)(md2Table[i + 1] - md2Table[i]));
					}
				}
			}
			reader.close();
			reader = null;
		} catch (IOException e) {
		}
		return result;
	}

	private void drawFrame(boolean flag) {
		if (!GameCanvas.flashing) {
			audioManager.drawBackground();
		} else {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}
		if (GameCanvas.clearScreen) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}
		if (flag) {
			battleView.updateActors();
		}
		battleView.draw(flag);
		if (fadeComplete) {
			drawScrollText();
		}
		if (confirming) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}

		drawMemberBack(screenGraphics);
		if(backgroundImage==null){
			backgroundImage=GameUtil.loadImage("/us_64.bins");
			imgCoinSmall=GameUtil.loadImage("/us_15.bins");
		}
		screenGraphics.drawImage(backgroundImage, w - 20 - backgroundImage.getWidth(), 3, 0);
		drawDigitsRight(screenGraphics, "" + coinCount2, w - 7, 4, 0);
	}

	private void drawScrollText() {
		int aH = 208;
		// With the defaults, 208 / 11 * 2 = 36, so the top bar is 36 px and the bottom bar 54 px.
		int y1 = (aH / dialogRows) * rowHeightA;
		int y2 = (aH / dialogRows) * rowHeightB;
				// 上面
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, w, y1);
				// 下面
		screenGraphics.fillRect(0, h - y2, w, y2);
		if (animating) {
			charTimer++;
			int lw=w - screenGraphics.getFont().stringWidth(lines[lineIndex]);
			lw=lw>>1;
			// Each line stays until charTimer reaches anchorX. One more character appears every 5
			// ticks; mode counts the characters shown.
			if (charTimer < anchorX) {
				screenGraphics.setColor(0xffffff);
				// reveal the current line one character at a time
				if(mode>=lines[lineIndex].length()){
					drawAlignedString(screenGraphics, lines[lineIndex], lw, y1 / 2 - 0 - GameScreen.font.getHeight()/2, 0x14);
				}else{
					drawAlignedString(screenGraphics, lines[lineIndex].substring(0, mode), lw, y1 / 2 - 0 - GameScreen.font.getHeight()/2, 0x14);
				}
				if (charTimer % 5 == 0) {
					mode++;
				}
			} else {
				lineIndex++;
				if (lineIndex >= lines.length) {
					animating = false;
				} else {
					charTimer = 0;
					mode = 1;
				}
			}

		}
	}

	/**
	 * The dialogue box shows two wrapped lines at a time. Right soft advances two lines and, past
	 * the end, closes the dialogue (frameIndex 0). In list mode, the glossary entry scrolls
	 * instead.
	 */
	private void handleMenu() {
		String[] temp = new String[2];
		for (int i = 0; i < temp.length; i++) {
			if (i + cursorY >= descLines.length) {
				temp[i] = "";
			} else {
				temp[i] = descLines[i + cursorY];
			}
		}
		paintTitledList(screenGraphics, headerText, temp, barColor);
		if (!listMode) {
			if (GameScreen.isSoftRightPressed()) {
				cursorY += 2;
				if (cursorY >= descLines.length) {
					cursorY = 0;
					frameIndex = 0;
				}
				keyMatched = false;
			}
		} else {
			if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
				listMode = false;
				listTop = 38;
			}
			if (45 + menuItems.length * screenGraphics.getFont().getHeight() > 143) {
				if (GameScreen.isUpPressed() || GameScreen.isRightPressed()) {
					listTop -= 12;
				}
				if (GameScreen.isDownPressed() || GameScreen.isLeftPressed()) {
					listTop += 12;
				}
			}
			listTop = GameUtil.clamp(listTop, 38, 0 - menuItems.length * 30 + 143);
		}

		// Key 1024 opens the matched glossary entry and marks it unlocked. keyMatched is set by
		// drawColoredText.
		if (GameScreen.wasKeyPressed(1024)) {
			if (keyMatched) {
				listMode = true;
				menuItems = GameUtil.wrapText(GameUtil.keywords[matchedIndex][1], w - 20);
				GameUtil.glossaryUnlocked[matchedIndex] = 1;
			}

		}
	}

	public void updateSelection() {
		battleView.objects[Inventory.vars[lastSelected]].trigger(selectedIndex);
	}

	// Per-frame update and drawing for the current screen state
	private void updateState() {
		int k;
		int k1;
		// frameIndex 0 is idle: the level is drawn and Inventory.refresh is called.
		if (GameCanvas.frameIndex == 0) {
			audioManager.update(true);
			if (!transitionDone) {
				drawFrame(false);
			}
			Inventory.refresh();
		}
		if (GameCanvas.frameIndex == 27) {
			paintOptionList(screenGraphics, menuLines, messageX);
			handleMainInput();
		}
		switch (GameCanvas.frameIndex) {
			case 1 :
				audioManager.update(true);
				drawFrame(true);
				break;

			case 2 :
				battleView.map.update(false);
				drawFrame(true);
				if (!battleView.map.visible) {
					GameCanvas.frameIndex = 0;
				}
				break;

			case 3 :
				if (!transitionDone) {
					audioManager.update(true);
					drawFrame(true);
				} else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, w, h);
				}
				if (wantsFade && GameScreen.isSoftRightPressed()) {
					GameCanvas.frameIndex = 0;
				}
				// The caption effect ends after messageTicks frames, or on right soft when
				// wantsFade is set.
				if (messageTicks <= 0) {
					GameCanvas.frameIndex = 0;
				} else {
					drawTitleBox(screenGraphics, messageText, messageColorArg);
					messageTicks--;
				}
				break;
			case 26:
				{
					int x = 176;
					int y = 208;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, x, y);
					screenGraphics.setColor(0xffffff);
					pushClip(screenGraphics, 0, 0, x, y);
					int i;
					for (i = 0; i < lines.length; i++) {
						// Lines are 21 px apart and drawn only between -42 and 208.
						if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= y) {
							drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
						}
					}
					popClip(screenGraphics);
					// After the loop, i equals lines.length, so this holds once the last line has
					// passed the top. The game then returns to state 1.
					if (scrollY + i * 21 <= 0) {
						audioManager.needsRefresh = true;
						setState(1);
						GameCanvas.frameIndex = 0;
					}
					scrollY -= anchorX;

				}
				break;
			case 4 :
			{
					if (!transitionDone) {
						audioManager.update(true);
						drawFrame(true);
					} else {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0,0,w,h);
					}
					boolean flag1;
					if (targetIndex < GameObject.npcSlots.length) {
		           		flag1 = true;
					} else {
						flag1 = false;
					}
					handleMenu();
					if (flag1 && !listMode && targetIndex < GameObject.npcSlots.length &&
							GameObject.npcSlots[targetIndex] != null) {
						screenGraphics.setClip(0, 0, w, h);
						GameObject.npcSlots[targetIndex].sprite.draw(keyInput, 133,
								155, false, false, 0);
					}
				}
				break;

			case 6 :
				audioManager.update(true);
				drawFrame(false);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
				}
				break;

			case 7 :
				audioManager.update(true);
				drawFrame(false);
				drawTextPanel(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.vars[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.vars[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;

			case 11 :    // grid of squares grows until the screen is black
				audioManager.update(true);
				drawFrame(false);
				screenGraphics.setColor(0);
				// A grid of 35 rows by 30 columns of 6 px cells covers the screen. Each frame the
				// cells grow 2 px while their offset moves back 1, so cells 0 px wide at offset 3
				// reach 6 px at offset 0 in 3 frames and the screen is black.
				for (k = 0; k <= 34; k++) {
					for (k1 = 0; k1 <= 29; k1++) {
						screenGraphics.fillRect(k1 * 6 + maxColumns, k * 6 + squareY, squareWidth, squareHeight);
					}

				}

				if (squareWidth < 6) {
					squareWidth += 2;
					squareHeight += 2;
					maxColumns--;
					squareY--;
				} else {
					GameCanvas.frameIndex = 0;
					transitionDone = true;
					confirming = true;
				}
				cursorRow = 0;
				break;

			// Reverses step 11. The first frame after step 11 only clears transitionDone.
			case 12 :
				audioManager.update(true);
				if (transitionDone) {
					transitionDone = false;
					break;
				}

				drawFrame(false);
				for (k = 0; k <= 34; k++) {
					for (k1 = 0; k1 <= 29; k1++) {
						screenGraphics.fillRect(k1 * 6 + maxColumns, k * 6 + squareY, squareWidth, squareHeight);
					}

				}

				if (squareWidth > 0) {
					squareWidth -= 2;
					squareHeight -= 2;
					maxColumns++;
					squareY++;
					break;
				} else {
					GameCanvas.frameIndex = 0;
					cursorRow = 0;
				}
				break;

			case 13 :
				// animFrame was reset by command 19, so the text stays up for delay frames.
				if (animFrame >= delay) {
					audioManager.needsRefresh = true;
					setState(1);
					GameCanvas.frameIndex = 0;
				} else {
					for (int i = 0; i < descLines.length; i++) {
						screenGraphics.setColor(0xffffff);
						drawAlignedString(screenGraphics, descLines[i], 10, 10 + i * 13, 0x14);
					}
				}
				break;

			case 14 :
				audioManager.update(true);
				drawFrame(false);
				drawTextPanel(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.vars[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.vars[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;

			case 15 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
					GameObject.focusObject.active = false;
				} else {
					if (!GameObject.focusObject.active) {
						updateSelection();
					}
				}
				break;

			case 18 :
				// Battle started from a script. Steps are counted by messageTicks, which command
				// 31 set to 0. The battle result is stored in Inventory.vars[listSize] at step 9.
				if (++messageTicks < 8) {
					if (messageTicks == 1) {
						GameCanvas.currentMapName = GameUtil.sceneNames[GameUtil.randomInt(
							0, GameUtil.sceneNames.length - 1)];
					}
					drawProgress(messageTicks, 7);
				}
				switch (messageTicks) {
					case 1 :
						GameUtil.setSection(1);
						break;

					case 2 :
						dialogState = new UpdateContext(aimDirection);
						AnimationData.ALL = loadRecords(
                                      GameUtil.collectIds(((EntityGroup) dialogState).ids,
							true));
						break;

					case 3 :
						for (int i = 0; i < ((EntityGroup) dialogState).ids.length; i++) {
							((EntityGroup) dialogState).members[i] = (AnimationData) AnimationData.ALL[
								((EntityGroup) dialogState).ids[i]].copy();
						}

						break;
					case 5 :
						battleScene = new BattleScreen(this, player, dialogState, 4, 0, 0, false, records, animations, flags);
						currentMapFile = mapFileNames[GameUtil.stageIndexes[currentLevel] - 1];
						battleScene.turnMarker = GameUtil.loadImageVariant(0, currentMapFile);
						if (GameUtil.inList(aimDirection, GameUtil.levelList)) {
							battleScene.confirmQuit = false;
						} else {
							battleScene.confirmQuit = true;
                            }
						break;

					case 6 :
						battleScene.load();
						battleScene.loadImages();
						break;

					case 7 :
						battleScene.enter();
						break;

					case 8 :
						releaseBigImages();
						battleScene.runLoop();
						battleScene.confirmQuit = true;
						break;

					case 9 :
						Inventory.vars[listSize] = (byte)(battleScene.pendingState);
						battleScene = null;
						dialogState = null;
						GameUtil.setSection(0);
						GameCanvas.frameIndex = 0;
						break;
				}
				break;

			case 19 :
				screenGraphics.setColor(colorValue);
				// cursorX is twice the flash count (command 61). Even ticks draw the colour and
				// odd ticks the normal frame.
				if (cursorX > 0) {
					if (cursorX % 2 == 0) {
						screenGraphics.fillRect(0, 0, w, h);
					} else {
						drawFrame(false);
					}
				} else {
					GameCanvas.frameIndex = 0;
				}
				cursorX--;
				break;

			case 21 :    // black bars close in from top and bottom
				audioManager.update(true);
				drawFrame(false);
				cursorX++;
				// Bars close in one step per frame for cursorRow frames. For example, dialogRows
				// 11 and rowHeightA 2 give cursorRow 18 and a top bar of 36 px.
				if (cursorX >= cursorRow) {
					GameCanvas.frameIndex = 0;
					fadeComplete = true;
					animating = false;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
				screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				break;

			case 22 :    // black bars withdraw
				audioManager.update(true);
				drawFrame(false);
				cursorX--;
				if (cursorX <= 0) {
					GameCanvas.frameIndex = 0;
				} else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
					screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				}
				break;

			case 23 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					executeCommand(50, new short[] {
							(short) selectedIndex2});
				}
				break;

			case 25 :
				audioManager.update(true);
				drawFrame(false);
				drawDialog(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.vars[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.vars[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;
			case 29:
			{
				int x = 176;
				int y = 208;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, x, y);
				screenGraphics.setColor(0xffffff);
				pushClip(screenGraphics, 0, 0, x, y);
				int i;
				for (i = 0; i < lines.length; i++) {
					if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= y) {
						drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
					}
				}
				popClip(screenGraphics);
				drawAlignedImage(screenGraphics, stageImage,
						0, 0,
						stageImage.getWidth(), stageImage.getHeight(),
						0, 0,
						0, 0x14);
				drawAlignedImage(screenGraphics, bottomImage,
						0, 0,
						bottomImage.getWidth(), bottomImage.getHeight(),
						0, 0,
						stageImage.getHeight(), 0x14);
				drawAlignedImage(screenGraphics, bottomImage,
						0, 0,
						bottomImage.getWidth(), bottomImage.getHeight(),
						0, 0,
						208 - bottomImage.getHeight(), 0x14);
				// Ends once the text has scrolled up past the bottom of stageImage, or on left
				// soft.
				if (scrollY + i * 21 <= stageImage.getHeight()) {
					audioManager.needsRefresh = true;
					stageImage = null;
					bottomImage = null;
					GameCanvas.frameIndex = 0;
				}
				scrollY -= anchorX;
				if (GameScreen.isSoftLeftPressed()) {
					audioManager.needsRefresh = true;
					stageImage = null;
					bottomImage = null;
					GameCanvas.frameIndex = 0;
				}
			}
				break;
			case 30 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
					GameObject.focusObject.active = false;
				}
				break;

			case 31 :
				audioManager.update(true);
				drawFrame(false);
				// Phase 0 closes the bars by fadeSpeed per frame. Phase 1 scrolls the text beside
				// the image, and any key skips it. Phase 2 opens the bars again and ends the
				// effect.
				switch (bonusPhase) {
					case 0 :
						cursorX = cursorX + fadeSpeed;
						if (cursorX >= cursorRow) {
							bonusPhase = 1;
							if (bonusImage == null) {
								bonusImage = GameUtil.loadImage("/" + bonusName + ".bins");

							}
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 1 :
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						screenGraphics.setColor(0xffffff);
						screenGraphics.setClip(0, 0, w, h / dialogRows * rowHeightA - 5);
						int i;
						for (i = 0; i < lines.length; i++) {
							if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= h) {
								drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
							}
						}

						screenGraphics.setClip(0, 0, w, h);
						screenGraphics.drawImage(bonusImage, w - bonusImage.getWidth(), h - cursorX * rowHeightB, 4 | 32);
						scrollY -= anchorX;
						if (scrollY + i * 21 <= 0) {
							bonusPhase = 2;
						}
						if (GameScreen.pressedKeys != 0) {
							bonusPhase = 2;
						}
						screenGraphics.drawString("按任意键跳过", (w - screenGraphics.getFont().stringWidth("按任意键跳过")) >> 1, h - screenGraphics.getFont().getHeight() - 10, 0);
						break;
					case 2 :
						cursorX = cursorX - fadeSpeed;
						if (cursorX <= 0) {
							if (bonusImage != null) {
								bonusImage = null;
							}
							GameCanvas.frameIndex = 0;
						} else {
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
							screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						}
						break;
				}
				break;
		

			case 32:
				battleView.map.update(false);
				drawFrame(true);
				// Phases 0 to 3 pan the view up, right, down and left by pageIndex per frame.
				// Phases 5 and 6 close and open the bars. Phase 7 ends the tour.
				switch (phase) {
					case 0:
						if (audioManager.viewY > 0) {
							audioManager.viewY -= pageIndex;
						} else {
							phase = 1;
						}
						break;
					case 1:
						if (audioManager.viewX + w < audioManager.columns * audioManager.tileWidth) {
							audioManager.viewX += pageIndex;
						} else {
							phase = 2;
						}
						break;
					case 2:
						if (audioManager.viewY < imageHeight) {
							audioManager.viewY += pageIndex;
						} else {
							phase = 3;
						}
						break;
					case 3:
						if (audioManager.viewX > 0) {
							audioManager.viewX -= pageIndex;
						} else {
							phase = 0;
						}
						break;
					case 5: // black bars close in
						cursorX += fadeSpeed;
						if (cursorX >= cursorRow) {
							phase = 0;
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 6: // black bars withdraw
						cursorX -= fadeSpeed;
						if (cursorX <= 0) {
							phase = 7;
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 7:
						GameCanvas.frameIndex = 0;
						audioManager.introFinished = true;
						break;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
				screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				if (phase < 5) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.setClip(0, 0, w, h / dialogRows * rowHeightA - 5);
					int i;
					for (i = 0; i < lines.length; i++) {
						if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= h) {
							drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
						}
					}
					scrollY -= anchorX;
					if (scrollY + i * 21 <= 0) { // all text has scrolled past
						phase = 6;
					}
					if (GameScreen.pressedKeys != 0) {
						phase = 6;
					}
					screenGraphics.setClip(0, 0, w, h);
					screenGraphics.drawString("按任意键跳过", (w - screenGraphics.getFont().stringWidth("按任意键跳过")) >> 1, h - screenGraphics.getFont().getHeight() - 10, 0);
				}
				break;
		}
	}

	public void drawDialog(String[] strings) { // Draws a box with confirm/cancel in the middle of the screen
		int y = 44 + 10;
		drawFramedImage(screenGraphics, dialogBackground, 0, 44, w, 100);
		for (int i = 0; i < strings.length; i++) {
			screenGraphics.setColor(0xffffff);
			drawAlignedString(screenGraphics, strings[i], w / 2, y + i * (18 + 5), 18);
		}
		drawConfirmCancel(screenGraphics, 0, 44, w, 100, 7);
	}

	public void drawTextPanel(String[] strings) {
		int y = 0 + (h - strings.length * (18 + 5) >> 1) - 17;
		drawFramedImage(screenGraphics, dialogBackground, 0, 0, w, h);
		if (busy) {
			for (int i = 0; i < strings.length; i++) {
				screenGraphics.setColor(0xffffff);
				drawAlignedString(screenGraphics, strings[i], w / 2, y + i * (18 + 5), 18);
			}
			drawConfirmCancel(screenGraphics, 0, 0, w, h, 10);
		} else {
			String s = "为了您能更好的体验到游戏的精彩，欢迎您发送免费短信，体验游戏极品道具和服务，本条免费！";
			String[] temp = GameUtil.wrapText(s, w - 30);
			for (int i = 0; i < temp.length; i++) {
				screenGraphics.setColor(0xffffff);
				drawAlignedString(screenGraphics, temp[i], w / 2, 10 + i * (18 + 5), 18);
			}
			drawConfirmCancel(screenGraphics, 0, 0, w, h, 10);
		}
	}

    // Runs one script command; args holds its operands.
    public void executeCommand(int command, short[] args) {
        // missCount keeps the number of the last command run.
        missCount = command;
        switch (command) {
            case 1: {
                frameIndex = 6;
                // Plain drawing for args[0] frames.
                frameCount = args[0];
                break;
            }
            case 2: {
                frameIndex = 4;
                // args are header text, body text, NPC slot for the portrait and colour index 0 to
                // 5.
                targetIndex = args[2];
                cursorY = 0;
                barColor = defaultColors[args[3]];
                descLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 136);
                headerText = (String) Inventory.textTable.elementAt(args[0]);
                break;
            }
            case 3: {
                frameIndex = 3;
                wantsFade = true;
                setCaption((String) Inventory.textTable.elementAt(args[0]), args[1], args[2]);
                break;
            }
            case 4: {
                // Walks object args[0] towards (args[1], args[2]). args[3] and args[4] are the
                // speeds; args[5] and args[6] set to 1 reverse them.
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
                    // While carrying, the walking states shift by 8 per activeSlot: right 7/15/23,
                    // left 6/14/22, down 5/13/21, up 4/12/20.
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
                // running2 follows the horizontal reverse flag.
                running2 = args[5] == 1;
                break;
            }
            case 5: {
                frameIndex = 2;
                this.battleView.map.visible = true;
                this.battleView.map.viewX = args[0];
                this.battleView.map.viewY = args[1];
                this.battleView.map.mirrorTeleport = args[2] == 1;
                break;
            }
            case 6: {
                frameIndex = 11;
                cursorRow = 0;
                break;
            }
            case 7: {
                this.confirming = false;
                frameIndex = 12;
                break;
            }
            case 8: {
                // Level change to level args[0] at entry point args[1], with args[2] % 8 as the
                // starting state. Command 37 does the same using the values already set in
                // battleView.
                this.battleView.levelId = args[0];
                this.battleView.entryX = args[1];
                this.battleView.entryY = args[2];
                pageB = 0;
                onIdle();
                audioManager.setLoading(true);
                this.battleView.loadTiles();
                this.battleView.resetEntities();
                currentLevel = this.battleView.levelId;
                try {
                    GameUtil.setDelay(200);
                    audioManager.loadMusic("/m", this.battleView.levelId);
                    audioManager.startPlayback(true);
                    this.battleView.loadSave("/a", dirty2);
                    this.battleView.storeLevel("/s", this.battleView.levelId);
                } catch (Exception object) {
                }
                this.battleView.saveProgress();
                this.battleView.updateCamera();
                int[] array2 = this.battleView.findSpawn(this.battleView.entryX);
                GameObject.playerObject.x = array2[0];
                GameObject.playerObject.y = array2[1];
                GameObject.playerObject.setState(this.battleView.entryY % 8, false);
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
                this.loadSpecialImages(GameUtil.levelImageIds[currentLevel]);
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
                frameIndex = 7;
                choiceSlot = args[0];
                cursorY = 0;
                final String s = (String) Inventory.textTable.elementAt(args[1]);
                final StringBuffer sb = new StringBuffer();
                // Keeps the text up to and including the full-width question mark, then appends
                // the player name. Without that mark, indexOf gives -1 and only the name remains.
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
                frameIndex = 3;
                final StringBuffer kw = new StringBuffer();
                switch (args[0]) {
                    // Target 4 means every party member. Otherwise args[0] indexes
                    // Creature.instances.
                    case 4:
                        for (int k = 0; k < this.player.size; ++k) {
                            ((EntityGroup) player).members[k].experience += args[1];
                        }
                        kw.append("全体");
                        break;
                    default:
                        Creature.instances[args[0]].experience += args[1];
                        kw.append(Creature.instances[args[0]].name);
                        break;
                }
                kw.append("获取");
                kw.append(args[1]);
                kw.append("经验");
                this.setCaption(kw.toString(), 5, 10);
                break;
            }
            case 16: {
                Entity member = player.members[args[0]];
                short c3 = args[1];
                // Appends skill args[1] to member args[0].
                short[] grown = new short[member.skills.length + 1];
                GameUtil.copyArray(member.skills, 0, grown, 0, member.skills.length);
                grown[member.skills.length] = c3;
                member.skills = grown;
                break;
            }
            case 18: {
                GameObject deserveObject2 = this.battleView.objects[Inventory.vars[args[0]]];
                deserveObject2.active = true;
                deserveObject2.setState(args[1], false);
                deserveObject2.x = deserveObject2.baseX = args[2];
                deserveObject2.y = deserveObject2.baseY = args[3];
                frameIndex = 0;
                break;
            }
            case 19: {
                descLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 156);
                animFrame = 0;
                frameIndex = 13;
                break;
            }
            case 20: {
                frameIndex = 7;
                choiceSlot = args[0];
                cursorY = 0;
                menuLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 146);
                frameIndex = 25;
                break;
            }
            case 23: {
                Inventory.vars[args[0]] = (byte) coinCount2;
                break;
            }
            case 24: {
                if (args[0] == 0) {
                    // Coins stay between 0 and 99. Going over 99 shows a caption. Coins are
                    // subtracted only while above 0.
                    coinCount2 += args[1];
                    if (coinCount2 > 99) {
                        coinCount2 = 99;
                        this.setCaption("通灵玉数量已满", 2, 10);
                        frameIndex = 3;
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
                // The caption is text, a variable's value, then more text. args[3] is the colour
                // index.
                f2.append(Inventory.vars[args[1]]);
                f2.append((String) Inventory.textTable.elementAt(args[2]));
                this.setCaption(f2.toString(), args[3], 10);
                frameIndex = 3;
                break;
            }
            case 28: {
                Inventory.stage = 3;
                break;
            }
            case 29: {
                frameIndex = 9;
                break;
            }
            case 30: {
                frameIndex = 1;
                break;
            }
            case 31: {
                frameIndex = 18;
                messageTicks = 0;
                aimDirection = args[0];
                listSize = args[1];
                break;
            }
            case 32: {
                this.battleView.objects[Inventory.vars[args[0]]].active = false;
                frameIndex = 0;
                break;
            }
            case 33: {
                short count = args[0];
                String[] loadingLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[2]), 141);
                // Blocks inside runLoadingSequence until the player leaves it.
                this.runLoadingSequence(count, args[1], loadingLines);
                frameIndex = 0;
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
                    GameUtil.setDelay(200);
                    audioManager.loadMusic("/m", this.battleView.levelId);
                    audioManager.startPlayback(true);
                    this.battleView.loadSave("/a", dirty2);
                    this.battleView.storeLevel("/s", this.battleView.levelId);
                } catch (Exception object) {
                }
                this.battleView.saveProgress();
                this.battleView.updateCamera();
                int[] array2 = this.battleView.findSpawn(this.battleView.entryX);
                GameObject.playerObject.x = array2[0];
                GameObject.playerObject.y = array2[1];
                GameObject.playerObject.setState(this.battleView.entryY % 8, false);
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
                this.loadSpecialImages(GameUtil.levelImageIds[currentLevel]);
                if (currentLevel == GameUtil.finalLevel) {
                    GameCanvas.blackScreen = true;
                }
                this.refreshBackgroundFlag();
                break;
            }
            case 38: {
                Inventory.vars[args[0]] = (byte) GameObject.hitCounter;
                break;
            }
            case 39: {
                if (Inventory.vars[args[0]] == 0) {
                    if (GameCanvas.busy) {
                        if (GameUtil.checkCode("08", GameCanvas.account)) {
                            unlockedSkillA = true;
                            frameIndex = 3;
                            this.setCaption("恭喜习得开锁术", 5, 20);
                            this.saveSlot(4);
                            GameCanvas.busy = true;
                        } else {
                            frameIndex = 3;
                            this.setCaption("机会失去了就", 5, 20);
                            GameCanvas.busy = true;
                        }
                    } else if (GameCanvas.account.smsInfo.getContent() == null || GameCanvas.account.smsInfo.getAddress() == null) {
                        GameCanvas.busy = true;
                    } else if (GameScreen.isSoftRightPressed()) {
                        if (GameUtil.sendSms(GameCanvas.account.smsInfo.getAddress(), GameCanvas.account.smsInfo.getContent())) {
                            GameCanvas.busy = true;
                        } else {
                            errorText2 = "短信发送失败";
                            errorCode = 2;
                        }
                    }
                }
                break;
            }
            case 40: {
                if (Inventory.vars[args[0]] == 0) {
                    if (GameCanvas.busy) {
                        if (GameUtil.checkCode("17", GameCanvas.account)) {
                            enabled = true;
                            frameIndex = 3;
                            this.setCaption("通灵清怪功能已开启", 5, 20);
                            this.saveSlot(4);
                            GameCanvas.busy = true;
                        } else {
                            frameIndex = 3;
                            this.setCaption("机会失去了就", 5, 20);
                            GameCanvas.busy = true;
                        }
                    } else if (GameCanvas.account.smsInfo.getContent() == null || GameCanvas.account.smsInfo.getAddress() == null) {
                        GameCanvas.busy = true;
                    } else if (GameScreen.isSoftRightPressed()) {
                        if (GameUtil.sendSms(GameCanvas.account.smsInfo.getAddress(), GameCanvas.account.smsInfo.getContent())) {
                            GameCanvas.busy = true;
                        } else {
                            errorText2 = "短信发送失败";
                            errorCode = 2;
                        }
                    }
                }
                break;
            }
            case 41: {
                this.battleView.objects[Inventory.vars[args[1]]].trigger(args[0]);
                lastSelected = args[1];
                selectedIndex = args[0];
                frameIndex = 15;
                frameCount = args[2];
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
                // Stores 88 when slot 0 of member 0 is empty.
                short equip2 = ((Creature) player.members[0]).codes[0];
                if (equip2 != -1) {
                    Inventory.vars[args[0]] = (byte) equip2;
                } else {
                    Inventory.vars[args[0]] = 88;
                }
                break;
            }
            case 44: {
                final Creature deserveObject4 = (Creature) ((EntityGroup) player).members[0];
                if (deserveObject4.codes[0] != -1) {
                    deserveObject4.equip(0, -1);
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
                // Command 60 names the object directly; command 46 names it through a script
                // variable. args[3] is the direction (0 right, 1 left, 2 down, 3 up), args[1] the
                // distance and args[2] the speed. state % 4 + 4 picks the walking state for the
                // current facing.
                if (command == 60) {
                    actor = this.battleView.objects[args[0]];
                } else {
                    actor = this.battleView.objects[Inventory.vars[args[0]]];
                }
                actor.active = true;
                actor.dying = true;
                actor.loop = true;
                running2 = false;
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
                        // args[0] of 0 hides every kind-0 object; n hides only those whose state
                        // is n - 1. Command 80 uses the same rule to show them.
                        if (this.battleView.objects[count].kind == 0 && this.battleView.objects[count].state == args[0] - 1) {
                            this.battleView.objects[count].active = false;
                        }
                    }
                }
                break;
            }
            case 48: {
                for (int i = 0; i < ((EntityGroup) player).size; ++i) {
                    player.members[i].needsUpdate = true;
                    ((Creature) ((EntityGroup) player).members[i]).resetState();
                }
                break;
            }
            case 49: {
                GameObject deserveObject5 = this.battleView.objects[args[0]];
                deserveObject5.active = true;
                deserveObject5.setState(args[1], false);
                deserveObject5.x = deserveObject5.baseX = args[2];
                deserveObject5.y = deserveObject5.baseY = args[3];
                frameIndex = 0;
                break;
            }
            case 50: {
                this.battleView.objects[args[0]].active = false;
                frameIndex = 0;
                break;
            }
            case 51: {
                if (args[0] == 1) {
                    GameCanvas.flashing = false;
                    clearScreen = false;
                } else {
                    GameCanvas.flashing = true;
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
                    this.player.money += args[1];
                    // args[0] of 0 gives args[1] money. Otherwise args[1] is paid if affordable.
                    // Variable args[2] gets 0 when paid or given and 1 when money is short.
                    Inventory.vars[args[2]] = 0;
                    frameIndex = 3;
                    final StringBuffer f3 = new StringBuffer();
                    f3.append("恭喜获取").append(args[1]).append("元");
                    this.setCaption(f3.toString(), 5, 10);
                } else if (args[1] <= this.player.money) {
                    //付款模式
                    Inventory.vars[args[2]] = 0;
                    this.player.money -= args[1];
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
                // Stores 0 when args[1] <= value < args[2], else 1.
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
                        array4 = this.player.equipIds;
                        break;
                    }
                    case 1: {
                        array4 = this.player.itemIds;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Stores 0 if the party owns args[1] in list args[0] (0 equipment, 1 items), else
                // 1.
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
                        array5 = this.player.equipIds;
                        break;
                    }
                    case 1: {
                        array5 = this.player.itemIds;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                for (int i = 0; i < array5.length; ++i) {
                    if (array5[i] == c7) {
                        if (type == 0) {
                            this.player.removeEquipment(c7);
                        } else {
                            this.player.removeItem(c7);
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
                // Doubled so each flash is one coloured frame plus one normal frame. args[1] picks
                // red (0) or white (1).
                this.cursorX <<= 1;
                colorValue = new int[]{16711680, 16777215}[args[1]];
                frameIndex = 19;
                break;
            }
            case 62: {
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                // cursorRow is the number of bar steps, e.g. 208 / 11 = 18.
                this.cursorRow = 208 / dialogRows;
                this.cursorX = 0;
                frameIndex = 21;
                break;
            }
            case 63: {
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.fadeComplete = false;
                this.cursorRow = 208 / dialogRows;
                this.cursorX = this.cursorRow;
                frameIndex = 22;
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
                this.confirming = false;
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 146);
                this.anchorX = args[1];
                // 213 starts the text just below the 208 px screen.
                this.scrollY = 213;
                frameIndex = 26;
                break;
            }
            case 66: {
                this.battleView.objects[Inventory.vars[args[1]]].trigger(args[0]);
                frameIndex = 30;
                frameCount = args[2];
                break;
            }
            case 67: {
                GameObject source = this.battleView.objects[args[2]];
                this.selectedIndex2 = args[0];
                GameObject deserveObject6 = this.battleView.objects[args[0]];
                deserveObject6.active = true;
                deserveObject6.setState(args[1], true);
                deserveObject6.x = deserveObject6.baseX = source.x;
                deserveObject6.y = deserveObject6.baseY = source.y;
                frameCount = args[3];
                frameIndex = 23;
                break;
            }
            case 69: {
                try {
                    short i = args[0];
                    this.stopRunning();
                    // The game loop is stopped before the platform request is made.
                    this.midlet.platformRequest(GameUtil.urls[i]);
                } catch (Exception ex) {
                }
                break;
            }
            case 70: {
                GameCanvas.dialogOpen = true;
                this.saveSlot(5);
                frameIndex = 3;
                this.setCaption("当前游戏存储完毕", 4, 20);
                break;
            }
            case 71: {
                Inventory.vars[args[0]] = (byte) bonusValue;
                break;
            }
            case 72: {
                boolean b = false;
                if (GameCanvas.busy) {
                    if (args[1] == 1) {
                        if (GameUtil.checkCode("07", GameCanvas.account)) {
                            b = true;
                            GameCanvas.busy = true;
                        } else {
                            b = false;
                            GameCanvas.busy = true;
                        }
                    } else if (args[1] == 2) {
                        if (GameUtil.checkCode("07", GameCanvas.account)) {
                            b = true;
                            GameCanvas.busy = true;
                        } else {
                            b = false;
                            GameCanvas.busy = true;
                        }
                    }
                } else if (GameCanvas.account.smsInfo.getContent() == null || GameCanvas.account.smsInfo.getAddress() == null) {
                    GameCanvas.busy = true;
                } else if (GameScreen.isSoftRightPressed()) {
                    if (GameUtil.sendSms(GameCanvas.account.smsInfo.getAddress(), GameCanvas.account.smsInfo.getContent())) {
                        GameCanvas.busy = true;
                    } else {
                        errorText2 = "短信发送失败";
                        errorCode = 2;
                    }
                }
                if (b) {
                    bonusValue = args[1];
                    Inventory.vars[args[0]] = (byte) args[1];
                    this.saveSlot(4);
                }
                break;
            }
            case 73: {
                Inventory.vars[args[0]] = (byte) ((EntityGroup) player).members[0].rank;
                break;
            }
            case 74: {
                frameIndex = 27;
                choiceSlot = args[0];
                cursorY = 0;
                menuLines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[1]), 146);
                break;
            }
            case 75: {
                Entity member = player.members[args[0]];
                short c3 = args[1];
                short[] kept = member.skills;
                // Drops the last args[1] skills.
                member.skills = new short[member.skills.length - c3];
                GameUtil.copyArray(kept, 0, member.skills, 0, member.skills.length);
                break;
            }
            case 76: {
                this.confirming = false;
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[0]), 146);
                this.anchorX = args[1];
                this.scrollY = 213;
                this.loadSpecialImages(args[2]);
                frameIndex = 29;
                break;
            }
            case 77: {
                Globals.blackScreen = true;
                Globals.timer = args[0];
                Globals.musicMode = 1;
                break;
            }
            case 78: {
                player.members[cursor2].id = args[0];
                this.rebuildSpritesFromSelection();
                GameCanvas.hasMessage = true;
                break;
            }
            case 79: {
                Inventory.vars[args[0]] = (byte) player.members[GameCanvas.cursor2].id;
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
                GameObject.attackStyle = player.members[activeSlot].id;
                if (player.members[activeSlot].id == 0) {
                    hasItems = false;
                    GameObject.flag = false;
                    GameCanvas.cannotDismiss = false;
                } else {
                    hasItems = true;
                    GameObject.flag = true;
                    GameCanvas.cannotDismiss = true;
                }
                break;
            }
            case 82: {
                Inventory.vars[args[0]] = (byte) this.player.money;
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
                fadeSpeed = args[3];
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[4]), 146);
                this.anchorX = args[5];
                // The text starts 5 px above the top bar's final edge, e.g. 208 / 11 * 2 - 5 = 31.
                this.scrollY = 208 / dialogRows * rowHeightA - 5;
                GameCanvas.bonusName = (String) Inventory.textTable.elementAt(args[6]);
                frameIndex = 31;
                break;
            }
            case 85: {
                final Creature deserveObject8 = party[args[0]];
                // mp is capped at 100.
                if (args[1] <= 100) {
                    deserveObject8.mp = args[1];
                } else {
                    deserveObject8.mp = 100;
                }
                break;
            }
            case 86: {
                if (args[0] == 0) {
                    Globals.blackScreen = true;
                    Globals.musicMode = 0;
                    Globals.timer = 10;
                } else {
                    Globals.blackScreen = false;
                    Globals.musicMode = 1;
                    Globals.timer = 0;
                }
                Globals.musicMode = args[0];
                break;
            }
            case 87: {
                Globals.frozen = false;
                frameIndex = 32;
                this.battleView.map.visible = true;
                this.battleView.map.scrollLimitX = args[5];
                this.battleView.map.scrollLimitY = args[6];
                imageHeight = args[6];
                pageIndex = args[7];
                this.battleView.map.mirrorTeleport = false;
                dialogRows = args[0];
                rowHeightA = args[1];
                rowHeightB = args[2];
                this.cursorRow = 208 / dialogRows;
                this.cursorX = 0;
                fadeSpeed = args[3];
                this.lines = GameUtil.wrapText((String) Inventory.textTable.elementAt(args[4]), 146);
                this.anchorX = 1;
                this.scrollY = 208 / dialogRows * rowHeightA - 5;
                break;
            }
            default:
                break;
        }
    }

    /**
     * colorIndex must be 0 to 5, the length of defaultColors. ticks are 80 ms frames.
     */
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
        // Runs its own 80 ms loop outside run(). Phase 1 stays black for 7 frames, and phase 2
        // reveals the image over 36 frames. Then phase 3 (choice 0) scrolls credits or phase 4
        // (choice 1) rolls them slowly. loadPhase -1 returns.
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
            keyInput.flush();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }


    private void advanceLoadCounter() {
        // Post-increment: ticks 0 to 5 pass, so the switch happens on the 7th frame.
        if (phaseTicks++ > 5) {
            phaseTicks = 0;
            loadPhase = 2;
        }
    }


    private void clearScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    void playSound(int track) {
        GameUtil.playSound(track);
    }

    static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    private void advancePhaseTimer(int choice) {
        phaseTicks += 2;
        // 2 per frame until past 70, so 36 frames.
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
            // The reveal band is centred on the image and 2 * phaseTicks px tall, growing 2 px up
            // and 2 px down each frame.
            pushClip(screenGraphics, 0, 25 + (height >> 1) - phaseTicks, 176, phaseTicks << 1);
        }
        drawAlignedImage(screenGraphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
        if (loadPhase != 3 && loadPhase != 4) {
            popClip(screenGraphics);
        }
    }

    private void scrollCredits(String[] lines) {
        // Scrolling stops once the text has moved 16 * (lines + 1) px above 164; for example, 5
        // lines stop below y 68. Only then can left soft leave.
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
        // rollY moves 1 px every second frame. Leaving is allowed after 240 frames (19.2 s).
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

    /**
     * Mode 0 gives the one-byte empty marker, mode 1 a game state and mode 2 the settings. For
     * modes 1 and 2, a checksum of the payload is appended as a 4-byte big-endian int, and
     * readRecord checks it against the last four bytes. Returns null if writing fails.
     */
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
                    Game.party.writeState(dataOut);
                    Inventory.writeState(dataOut);
                    Level.writeState(dataOut);
                    break;
                case 2:
                    writeSettings(dataOut);
                    break;
            }
            bytes = buffer.toByteArray();
            // The checksum covers only the payload. It is taken before the int is written into the
            // same buffer.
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

    /**
     * Record layout in the store: ids 1 to 3 are the save slots, 4 the settings, 5 one more game
     * slot, and 6, 7 and 8 the month, day and level bytes of slots 1 to 3. RMS gives out ids in
     * the order records are added, starting at 1. An empty store must therefore get all eight
     * records in exactly this order before setRecord can address any of them.
     */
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
                    // A one-byte record is the marker for an empty slot. checkSlotRecords and
                    // readRecord both test for length 1.
                    byte[] bytes = buildSaveBytes(0);
                    byte[] bytes1 = buildSaveBytes(1);
                    // Every one of slots 1 to 3 gets the marker except the slot being saved, so
                    // ids 1 to 3 all exist afterwards.
                    for (int index = 1; index <= 3; index++) {
                        if (index == slot) {
                            store.addRecord(bytes1, 0, bytes1.length);
                        } else {
                            store.addRecord(bytes, 0, bytes.length);
                        }
                    }
                    byte[] bytes2 = buildSaveBytes(2);
                    store.addRecord(bytes2, 0, bytes2.length);
                    // Record 5 starts as a marker. When the save targets slot 5, it is overwritten
                    // right after it is added.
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

    /**
     * Loading a game slot also rereads settings record 4. The date, level and settings records are
     * read alone. An empty store starts a new game instead.
     */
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

    /**
     * pendingState is the highlighted slot, 1 to 3, wrapping at both ends. In save mode, right
     * soft writes the slot. In load mode, it only opens a slot that is used.
     */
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
                // Month, day and level are kept per slot at index pendingState - 1.
                // saveToRecordStore writes them as records 6 to 8.
                monthBytes[pendingState - 1] = (byte) month;
                saveSlot(pendingState);
                dayBytes[pendingState - 1] = (byte) day;
                saveSlot(pendingState);
                levelBytes[pendingState - 1] = (byte) currentLevel;
                saveSlot(pendingState);
                slotUsed[pendingState - 1] = true;
                // Passing through state 3 makes it the previous state, so caption state 17 returns
                // to play.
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
            drawPanel(graphics, saveLabel);
        } else {
            drawMenu2(graphics);
            drawPanel(graphics, loadLabel);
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

    /**
     * Each used slot's label is built from its saved month, day and level name. Label 0 stays the
     * empty-slot text. With no save in the store and none being made, the caption state opens
     * instead.
     */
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
            // setState(17) stored the current state as previous. This overrides it so the caption
            // returns to the title.
            previousState = 13;
            setCaption(noMemoryText, 4, 20);
        }
    }

    /**
     * A slot counts as used when its record is longer than the one-byte empty marker. If the store
     * can't be opened, this reports no saves.
     */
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

    /**
     * Field order here must match readState byte for byte.
     */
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

    /**
     * Order must match readSettings. One boolean is written per creature and ignored on read, so
     * the record length depends on Creature.instances.length.
     */
    private void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(enabled);
        stream.writeBoolean(unlockedSkillA);
        stream.writeBoolean(facingLeft);
        stream.writeBoolean(hardMode);
        stream.writeShort(playerLevel);
        stream.writeByte(GameUtil.promoLevel);
        stream.writeByte(GameUtil.doubleExpState);
        for (int i = 0; i < Creature.instances.length; i++) {
            stream.writeBoolean(true);
        }
        stream.writeShort(bonusValue);
        stream.writeBoolean(dialogOpen);
    }

    /**
     * Records 6 to 8 are raw byte copies with no checksum. Any other one-byte record means an
     * empty slot and starts a new game. Other read failures are rethrown as a RuntimeException.
     */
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
                // On a checksum mismatch, saveOk and running both go false, so run() leaves its
                // loop, shows this caption for its ticks and closes the MIDlet.
                setState(17);
                setCaption("存档数据异常", 2, 10);
                saveOk = false;
                running = false;
                return;
            }
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(buffer);
            // Game records hold four blocks, read in the same order buildSaveBytes(1) writes them.
            if (recordId != 4) {
                readState(input);
                Game.party.readState(input);
                Inventory.readState(input);
                Level.readState(input);
            } else {
                readSettings(input);
            }
            input.close();
            buffer.close();
        } catch (Throwable error) {
            throw new RuntimeException(error.toString());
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
        // In hard mode, every creature's baseRate and maxMp are raised to 300 as soon as the flag
        // is read.
        if (hardMode) {
            for (int i = 0; i < Creature.instances.length; i++) {
                Creature.instances[i].baseRate = 300;
                Creature.instances[i].maxMp = 300;
            }
        }
        playerLevel = stream.readShort();
        // playerLevel never loads below levelThresholds[0], which is 30.
        if (playerLevel < levelThresholds[0]) {
            playerLevel = levelThresholds[0];
        }
        GameUtil.promoLevel = stream.readByte();
        GameUtil.doubleExpState = stream.readByte();
        for (int i = 0; i < Creature.instances.length; i++) {
            stream.readBoolean();
            Creature.instances[i].visible = true;
        }
        bonusValue = stream.readShort();
        dialogOpen = stream.readBoolean();
    }

    /**
     * A new game resets the party, inventory, level and flags. It restores each creature's
     * starting equipment and skills, then rereads settings record 4 so the settings carry over
     * into the new game.
     */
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
        for (int i = 0; i < GameUtil.flags.length; i++) {
            GameUtil.flags[i] = 0;
        }
        for (int i = 0; i < Creature.instances.length; i++) {
            Creature hero = Creature.instances[i];
            hero.codes = null;
            hero.codes = new short[hero.startEquipment.length];
            GameUtil.copyArray(hero.startEquipment, 0, hero.codes, 0, hero.startEquipment.length);
            hero.skills = null;
            hero.skills = new short[hero.startSkills.length];
            GameUtil.copyArray(hero.startSkills, 0, hero.skills, 0, hero.startSkills.length);
            // Replays the level-ups between the creature's base level and its current level on the
            // fresh stats.
            hero.applyLevelUps(hero.level - hero.baseLevel);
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
        GameObject.flag = false;
        GameObject.attackStyle = 0;
        needsRedraw2 = false;
        activeSlot = 0;
    }

    /**
     * screenMode 1 is the purchase menu, 2 the system menu and 3 the shop.
     */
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

    /**
     * Opens a menu screen under state 8. initialize resets that screen's cursor.
     */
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

    /**
     * Main system menu with 9 entries, wrapping at both ends.
     */
    private void updateMenu2() {
        if (GameScreen.wasKeyPressed(16)) {
            ++menuIndex;
        }
        if (GameScreen.wasKeyPressed(1)) {
            --menuIndex;
        }
        menuIndex = clampValue(menuIndex, 0, 8);
        if (GameScreen.isSoftLeftPressed()) {
            party = new Creature[player.size];
            for (int i = 0; i < player.size; i++) {
                party[i] = (Creature) ((EntityGroup) player).members[i];
            }
            menuImage = null;
            setState(3);
        }
        if (GameScreen.isSoftRightPressed()) {
            Creature last = party[party.length - 1];
            for (int i = party.length - 1; i > 0; i--) {
                party[i] = party[i - 1];
            }
            party[0] = last;
            counter = party[0].id;
            // Entries 4 to 7 act at once and return to play. Entries 0 to 3 and 8 open their page
            // (sub-mode 1).
            if (menuIndex == 8) {
                setSubMode(1, true);
            }
            if (menuIndex == 4) {
                party = new Creature[player.size];
                for (int i = 0; i < player.size; i++) {
                    party[i] = (Creature) ((EntityGroup) player).members[i];
                }
                menuImage = null;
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
        paintTitlePanel(graphics, menuIndex);
    }

    private void handleMenuSelection() {
        switch (menuIndex) {
            case 0:
                updateStatusMenu();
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

    /**
     * While the level is dark (hasBackground), right soft spends one coin to light it. Without
     * coins, or when the level is not dark, it only shows a message. finished is cleared either
     * way.
     */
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

    private void drawByMode(Graphics graphics) {
        switch (menuIndex) {
            case 0:
                drawStatusMenu(graphics);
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
                drawDialogScreen(graphics);
                break;
            case 8:
                if (GameUtil.soundOn) {
                    menuLabels[0] = soundOffText;
                } else {
                    menuLabels[0] = soundOnText;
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

    /**
     * Settings page. Entry 0 toggles sound; entry 1 asks before going back, and confirming goes to
     * state 1.
     */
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
            drawTip(graphics);
        }
    }

    private void loadScene(boolean flag) {
        switch (menuIndex) {
            case 0:
                if (flag) {
                    party = new Creature[player.size];

                    for (int i = 0; i < player.size; i++) {
                        party[i] = (Creature) ((EntityGroup) player).members[i];
                    }
                }
                setStatusMenuState(0, flag);
                break;

            case 1: // '\001'
                refreshItems(flag);
                break;

            case 2: // '\002'
                if (flag) {
                    listOffset = 0;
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

    /**
     * Open text scrolls 6 px per key press, down to scrollMin = -(lines - 2) * 12.
     */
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
                detailLines = GameUtil.wrapText(GameUtil.storyTexts[listOffset], 146);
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
                listOffset --;
                listOffset = GameUtil.clamp(listOffset,0,GameUtil.storyTitles[0].length - 1);
                // The window holds 5 rows. Moving the cursor past an edge shifts both ends by one.
                if (listOffset < firstVisible) {
                    //up to one
                    firstVisible --;
                    lastVisible --;
                }
            }
            if (GameScreen.wasKeyPressed(16))
            {
                listOffset ++;
                listOffset = GameUtil.clamp(listOffset, 0, GameUtil.storyTitles[0].length - 1);
                if (listOffset > lastVisible) {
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
                detailLines = GameUtil.wrapText(GameUtil.keywords[focusIndex][1], 146);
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
            if(!isUnlocked(listOffset))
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
            // storyTitles[0] holds the locked titles and storyTitles[1] the unlocked ones.
            String text = GameUtil.storyTitles[n][i];
            textList[index] = text;
            if (listOffset == i) {
                cursorRow = index;
            }
            index ++;
        }
        drawOptions(graphics,textList,cursorRow,listOffset != (GameUtil.storyTitles[0].length - 1),true);


        drawSmallText(graphics,Integer.toString(player.money));
        graphics.drawImage(leftIcon, 5, 203, 36);
        graphics.drawImage(rightIcon, 171, 203, 40);
    }

    /**
     * Story entry i is unlocked when GameUtil.flags[i + 17] is 1.
     */
    private boolean isUnlocked(int index)
    {
        if(GameUtil.flags[(index + 17)] == 1)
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
                textList[index] = GameUtil.keywords[i][0];
            }else
            {
                // A glossary entry stays hidden until glossaryUnlocked is set for it in
                // handleMenu.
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

    /**
     * Refuses when the purchase would take coins above 99.
     */
    private void updateRecharge()
    {
        if (GameScreen.isSoftRightPressed()) {
            if (coinCount2 + GameUtil.purchaseAmounts[0] > 99) {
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
        // Four lines are visible at a time.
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
        drawTitledMenu(graphics,Integer.toString(coinCount2),menuList);
        graphics.drawImage(leftIcon, 12, 203, 36);
        graphics.drawImage(rightIcon, 164, 203, 40);


        drawCursorFrame(graphics, messageScroll != memberNames.length - 4,true,false);
    }

    private void updateSms()
    {
        if (busy) {
            if (GameScreen.isSoftRightPressed()) {
                if (GameUtil.checkCode("04", account)) {
                    coinCount2 += GameUtil.purchaseAmounts[0];
                    isSmsSent = true;
                    statusMessage = "短信发送成功";
                    busy = true;
                } else {
                    busy = true;
                    statusMessage = "短信发送失败";
                }
                setDialogMode(2);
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

    /**
     * Tab 0 lists equipment, tab 1 items of type 1, and tab 2 items of types 0 and 2. Counts sit
     * at the same index as their entry. Lists are rebuilt only when reset is set.
     */
    private void refreshItems(boolean reset)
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
                            itemSlots[itemIndex] = Equipment.table[player.equipIds[i]];
                            entryCounts[itemIndex] = player.equipCounts[i];
                            itemIndex ++;
                        }
                    }
                }
                setItemMenuState(0, reset);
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
                                entryCounts[itemIndex] = player.inventoryCounts[i];
                                itemIndex ++;
                            }
                        }
                    }
                }
                setItemMenuState(0, reset);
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
                                entryCounts[itemIndex] = player.inventoryCounts[i];
                                itemIndex ++;
                            }
                        }
                    }
                }
                setItemMenuState(0, reset);
                break;
        }
    }

    /**
     * Returns 0 for an empty inventory.
     */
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
                updateItemOptions();
                break;
            case 2: // 信息框
                updateItemMessage();
                break;
            case 3: // 人物列表
                updateMemberSelect();
                break;
            case 4:
                updateSellCount();
                break;
            case 5:
                closeInfoOnKey();
                break;
            case 6: // 装备状态
                updateEquipConfirm();
                break;
            case 7:
                closeNoticeOnKey();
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
                drawItemOptions(graphics);
                break;
            case 2: // 信息框
                drawMessage(graphics);
                break;
            case 3: // 人物列表
                drawMemberSelect(graphics);
                break;
            case 4:
                drawSellCount(graphics);
                break;
            case 5:
                drawItemDescription(graphics);
                break;
            case 6: // 装备状态
                drawEquipConfirm(graphics);
                break;
            case 7:
                drawUpgradeInfo(graphics);
                break;
        }
    }

    private void setItemMenuState(int i,boolean reset)
    {
        previousItemMenuState = menuState;
        menuState = i;
        if(!reset)
        {
            return;
        }
        switch(menuState)
        {
            case 0: // 物品列表
                itemCursor = 0; // 光标
                firstVisible = 0; // 首个
                if(itemSlots.length > 0)
                {
                    // Up to visibleRows + 1 rows (4) are shown.
                    lastVisible = itemSlots.length < (visibleRows + 1) ? itemSlots.length - 1 : visibleRows;
                }else
                {
                    lastVisible = 0;
                }
                break;
            case 1:
                optionCursor = 0; // 光标
                break;
            case 3: // 人物列表
                memberCursor = 0; // 光标
                break;
            case 4:
                sellCount = 1;
                break;
            case 6:
                // Prepares the before/after comparison of the selected member's slot against the
                // equipment under the cursor.
                Creature hero = (Creature) player.members[memberCursor];
                Equipment equipment = Equipment.table[itemSlots[itemCursor].id];
                short defaultEquipmentIndex = hero.codes[itemSlots[itemCursor].type]; // 默认装备
                Equipment default_equipment = null;
                if(defaultEquipmentIndex != -1)
                {
                    default_equipment = Equipment.table[defaultEquipmentIndex];
                }
                evaluate((Creature) player.members[memberCursor]);
                infoLines2 = compareEquipment(default_equipment, equipment);
                break;
        }
    }

    /**
     * Tab 0 holds equipment; the other tabs hold items.
     */
    private boolean hasSelectableItems()
    {
        return categoryIndex != 0;
    }

    /**
     * categoryIndex wraps through 0 to 2 via clampValue, and selectedTab wraps alongside it.
     */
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
            // Keys are ignored until drawMemberStats has counted animStep2 down to 0, which takes
            // 10 frames.
            if (animStep2 > 0) {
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
            itemCursor --;
            itemCursor = GameUtil.clamp(itemCursor, 0, itemSlots.length- 1);
            if (itemCursor < firstVisible) {
                //up to one
                firstVisible --;
                lastVisible --;
            }
        }
        if (GameScreen.wasKeyPressed(16)) //down
        {
            itemCursor ++;
            itemCursor = GameUtil.clamp(itemCursor, 0, itemSlots.length- 1);
            if (itemCursor > lastVisible) {
                //down to one
                firstVisible ++;
                lastVisible ++;
            }
        }
        if (GameScreen.isSoftRightPressed()) //softRight
        {
            if (hasSelectableItems()) {
                switch (itemSlots[itemCursor].type) {
                    case 0: // 0 消耗品
                        actionLabels[0] = actionTexts[1][0];
                        actionLabels[1] = actionTexts[1][1];
                        setItemMenuState(1,true);
                        break;
                    case 1: // 1 装备
                        actionLabels[0] = actionTexts[0][0];
                        actionLabels[1] = actionTexts[0][1];
                        setItemMenuState(1,true);
                        break;
                    case 2: // 2 任务物品
                        message = "无法使用和出售任务物品";
                        setItemMenuState(2,true);
                        break;
                }
            } else {
                actionLabels[0] = actionTexts[2][0];
                actionLabels[1] = actionTexts[2][1];
                setItemMenuState(1,true);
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
        if(isInfoOpen && itemSlots.length <= 0) {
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
            if (itemCursor == i1) {
                cursorRow = index;
            }
            index++;
        }
        drawTwoColumnList(graphics, textList,textList2,cursorRow,itemCursor != (itemSlots.length - 1),itemCursor != 0);
        if(isInfoOpen) {
            drawMemberStats(graphics, ((EntityGroup) player).members);
        }
    }

    private void updateItemOptions() {
        if (GameScreen.wasKeyPressed(1)) {
            optionCursor--;
        }
        if (GameScreen.wasKeyPressed(16)) {
            optionCursor++;
        }
        optionCursor = clampValue(optionCursor, 0, actionLabels.length - 1);
        if (GameScreen.isSoftRightPressed()) {
            screenGraphics.setColor(16777215);
            switch (optionCursor) {
                case 0:
                    switch (itemSlots[itemCursor].category) {
                        case 0:
                            setItemMenuState(3, true);
                            break;
                        case 2:
                            if (itemSlots[itemCursor].type == 0) {
                                int itemId = itemSlots[itemCursor].id;
                                TileInfo effect = TileInfo.EMPTY[itemId];
                                // A type-0 item of category 2 is applied to every member. lastHp
                                // and lastMp feed the bar animation in drawMemberStats.
                                for (int i = 0; i <= player.size - 1; i++) {
                                    Creature member = (Creature) player.members[i];
                                    member.lastHp = member.stats[5];
                                    member.lastMp = member.innerPower;
                                    player.members[i].useItem(effect);
                                }
                                player.removeItem(itemId);
                                refreshItems(true);
                                isInfoOpen = true;
                                animStep2 = 10;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    if (itemSlots[itemCursor].price != 0) {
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
                        if (itemSlots[itemCursor].id > 99) {
                            lastDigit = itemSlots[itemCursor].id % 10;
                        } else if (itemSlots[itemCursor].id > 9) {
                            lastDigit = itemSlots[itemCursor].id % 10;
                        } else {
                            lastDigit = itemSlots[itemCursor].id;
                        }
                        // 只有末位为偶数的装备可以升级
                        if (lastDigit != 0 && lastDigit != 2 && lastDigit != 4 && lastDigit != 6 && lastDigit != 8) {
                            message = nameTextA;
                            setItemMenuState(2, true);
                            break;
                        }
                        // Upgrading replaces equipment id with id + 1 (for example 24 with 25)
                        // after paying GameUtil.upgradeCost.
                        upgradeCost = GameUtil.upgradeCost;
                        if (upgradeCost <= player.money) {
                            player.money -= upgradeCost;
                            player.removeEquipment(itemSlots[itemCursor].id);
                            player.addEquipment(itemSlots[itemCursor].id + 1);
                            refreshItems(true);
                            message = tipTextA;
                            setItemMenuState(2, true);
                            break;
                        }
                        message = descTextA;
                        setItemMenuState(2, true);
                        break;
                    }
                default:
                    break;
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            setItemMenuState(0, false);
        }
    }

    private void drawItemOptions(Graphics graphics) {
        drawEntries(graphics);
        if (menuState != 3) {
            drawMenuList(graphics, actionLabels, optionCursor);
        }
    }

    private void updateMemberSelect() {
        if (GameScreen.wasKeyPressed(1)) {
            memberCursor--;
        }
        if (GameScreen.wasKeyPressed(16)) {
            memberCursor++;
        }
        memberCursor = clampValue(memberCursor, 0, player.size - 1);
        if (GameScreen.isSoftLeftPressed()) {
            setItemMenuState(1, false);
        }
        if (GameScreen.isSoftRightPressed()) {
            if (hasSelectableItems()) {
                useItemOnMember();
            } else {
                checkEquipRequirements();
            }
        }
    }

    private void drawMemberSelect(Graphics graphics) {
        drawItemOptions(graphics);
        String[] names = new String[player.size];
        for (int i = 0; i < names.length; i++) {
            names[i] = player.members[i].name;
        }
        drawMenuList(graphics, names, memberCursor);
    }

    private void useItemOnMember() {
        int itemId = itemSlots[itemCursor].id;
        TileInfo effect = TileInfo.EMPTY[itemId];
        for (int i = 0; i < ((EntityGroup) player).members.length; i++) {
            Creature member = (Creature) player.members[i];
            member.lastHp = member.stats[5];
            member.lastMp = member.innerPower;
        }
        Creature target = (Creature) player.members[memberCursor];
        int result = player.members[memberCursor].useItem(effect);
        screenGraphics.setColor(16777215);
        if (itemSlots[itemCursor].type == 0) {
            // For consumables, useItem returns 0 on success and 4 for a dead member.
            switch (result) {
                case 0:
                    player.removeItem(itemId);
                    refreshItems(true);
                    isInfoOpen = true;
                    animStep2 = 10;
                    break;
                case 4:
                    message = "\u89d2\u8272\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528";
                    setItemMenuState(2, true);
                    break;
                default:
                    break;
            }
        } else if (itemSlots[itemCursor].type == 1 && itemSlots[itemCursor].id < GameUtil.skillBookCount) {
            switch (result) {
                case 0:
                    {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Item.table[effect.skillId].name);
                        buffer.append("\u5347\u5230");
                        // The level shown is skillId % 5 + 1, so skillId 7 shows level 3.
                        buffer.append(effect.skillId % 5 + 1);
                        buffer.append("\u7ea7");
                        message = buffer.toString();
                        player.removeItem(itemId);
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
                        buffer.append(player.members[memberCursor].name);
                        buffer.append("\u9886\u609f");
                        buffer.append(Item.table[effect.skillId].name);
                        message = buffer.toString();
                        player.removeItem(itemId);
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
        int itemId = itemSlots[itemCursor].id;
        Equipment equipment = Equipment.table[itemId];
        Creature member = (Creature) player.members[memberCursor];
        // 类别 2 与角色 4 表示不限
        if (equipment.requiredLevel <= member.level && (equipment.requiredCategory == 2 || equipment.requiredCategory == member.category) && (equipment.requiredRole == 4 || equipment.requiredRole == member.id)) {
            setItemMenuState(6, true);
        } else {
            // When several checks fail, the role is reported first, then the category, then the
            // level.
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
        if (GameScreen.isSoftRightPressed()) {
            Creature member = (Creature) player.members[memberCursor];
            member.equip(itemSlots[itemCursor].type, itemSlots[itemCursor].id);
            message = "\u88c5\u5907\u6210\u529f";
            refreshItems(true);
            setItemMenuState(2, true);
            evaluate(member);
        }
        if (GameScreen.isSoftLeftPressed()) {
            setItemMenuState(3, false);
        }
    }

    private void drawEquipConfirm(Graphics graphics) {
        drawMemberSelect(graphics);
        drawPairRows(graphics, player.members[memberCursor].name, infoLines2);
    }

    // 计算新旧装备的属性差值
    private String[] compareEquipment(Equipment current, Equipment candidate) {
        int[] oldValues = new int[6];
        // With nothing equipped, the candidate is compared against zeros.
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
                // Stats 3 and 4 are kept times 100, so a difference of 250 shows as +2 and -50 as
                // +0.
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
        if (GameScreen.isLeftPressed()) {
            sellCount--;
        }
        if (GameScreen.isRightPressed()) {
            sellCount++;
        }
        // At least 1 and at most the count owned.
        sellCount = GameUtil.clamp(sellCount, 1, entryCounts[itemCursor]);
        if (GameScreen.isSoftLeftPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
        if (GameScreen.isSoftRightPressed()) {
            // Pays count times the unit price, then removes the items one at a time.
            player.money += sellCount * itemSlots[itemCursor].price;
            for (int i = 0; i < sellCount; i++) {
                if (hasSelectableItems()) {
                    player.removeItem(itemSlots[itemCursor].id);
                } else {
                    player.removeEquipment(itemSlots[itemCursor].id);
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
        boolean canIncrease = sellCount != entryCounts[itemCursor];
        paintPurchasePanel(graphics, sellImage, itemSlots[itemCursor].name, String.valueOf(sellCount), String.valueOf(sellCount * itemSlots[itemCursor].price), canDecrease, canIncrease);
    }

    private void updateItemMessage() {
        if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void drawMessage(Graphics graphics) {
        drawEntries(graphics);
        drawTitleBox(graphics, message, 5845810);
    }

    private void closeInfoOnKey() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void closeNoticeOnKey() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            setItemMenuState(previousItemMenuState, false);
        }
    }

    private void drawItemDescription(Graphics graphics) {
        drawItemOptions(graphics);
        drawInfoBox(graphics, itemSlots[itemCursor].name, itemSlots[itemCursor].description);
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
                handleListInput();
                break;
            case 5:
                handleActionInput();
                break;
            case 6:
                handleCancelInput();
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
                drawEquipMenu2(graphics);
                break;
            case 4:
                drawItemList(graphics);
                break;
            case 5:
                drawItemActions(graphics);
                break;
            case 6:
                drawItemDetail(graphics);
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
                filterItems(slotCursor, player.equipIds, party[0]);
                firstVisible = 0;
                lastVisible = statNames.length < 4 ? statNames.length - 1 : 3;
                break;
            case 4:
                cursor = 0;
                firstVisible = 0;
                lastVisible = party[0].skills.length < 3 ? party[0].skills.length - 1 : 2;
                break;
            case 5:
                itemCursor2 = 0;
                break;
            case 7:
                slotOptionCursor = 0;
                break;
            default:
                break;
        }
    }

    private void updateStatusOverview() {
        if (GameScreen.wasKeyPressed(64)) {
            rotateMembers(0);
        }
        if (GameScreen.wasKeyPressed(4)) {
            rotateMembers(1);
        }
        if (GameScreen.isSoftRightPressed()) {
            setStatusMenuState(1, true);
        }
        if (GameScreen.isSoftLeftPressed()) {
            setSubMode(0, false);
        }
    }

    // 属性各提升十分之一
    private void boostAttributes(Creature member) {
        // Integer tenth, so 57 becomes 62 and values under 10 do not change.
        member.attributes[0] = member.attributes[0] / 10 + member.attributes[0];
        member.attributes[1] = member.attributes[1] / 10 + member.attributes[1];
        member.attributes[2] = member.attributes[2] / 10 + member.attributes[2];
        member.attributes[4] = member.attributes[4] / 10 + member.attributes[4];
        member.attributes[5] = member.attributes[5] / 10 + member.attributes[5];
        member.attributes[3] = member.attributes[3] / 10 + member.attributes[3];
    }

    private void drawStatusOverview(Graphics graphics) {
        Creature member = party[0];
        StringBuffer buffer = new StringBuffer();
        // Past the last level in levelExp, the bar shows full and the text shows dashes.
        if (party[0].level < GameUtil.levelExp.length) {
            buffer.append(member.experience);
            buffer.append("/");
            buffer.append(GameUtil.levelExp[member.level]);
            displayCurrent = member.experience;
            displayMax = GameUtil.levelExp[member.level];
        } else {
            buffer.append("-");
            buffer.append("/");
            buffer.append("-");
            displayCurrent = GameUtil.levelExp[GameUtil.levelExp.length - 1];
            displayMax = GameUtil.levelExp[GameUtil.levelExp.length - 1];
        }
        String expText = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append(member.attributes[0]);
        buffer.append("/");
        buffer.append(member.attributes[1]);
        String attackText = buffer.toString();
        String[] values = new String[7];
        values[0] = expText;
        values[1] = attackText;
        values[2] = String.valueOf(member.attributes[2]);
        // These stats are kept times 100 (and times 10 for extraStats[0]), as in compareEquipment.
        values[3] = String.valueOf(member.attributes[3] / 100);
        values[4] = String.valueOf(member.attributes[4] / 100);
        values[5] = String.valueOf(member.extraStats[0] / 10);
        values[6] = String.valueOf(member.extraStats[2]);
        int roleId = member.id;
        int level = member.level;
        int[] bars = {member.stats[5], member.attributes[5], member.innerPower, member.maxInnerPower};
        itemCount = member.level;
        drawBackground(graphics);
        paintFrameBackground(0, 0, 208, graphics);
        drawCard(graphics, roleId, heroImages[roleId], level, bars);
        drawSummary(graphics, values, level);
        if (party.length > 1) {
            paintBanner(graphics);
        }
    }

    // 轮换当前显示的队员
    private void rotateMembers(int direction) {
        switch (direction) {
            case 0:
                {
                    Creature last = party[party.length - 1];
                    for (int i = party.length - 1; i > 0; i--) {
                        party[i] = party[i - 1];
                    }
                    party[0] = last;
                    counter = party[0].id;
                    break;
                }
            case 1:
                {
                    Creature first = party[0];
                    for (int i = 0; i < party.length - 1; i++) {
                        party[i] = party[i + 1];
                    }
                    party[party.length - 1] = first;
                    counter = party[0].id;
                    break;
                }
            default:
                break;
        }
    }

    private void updateStatusSubmenu() {
        if (GameScreen.wasKeyPressed(1)) {
            statusOptionCursor--;
        }
        if (GameScreen.wasKeyPressed(16)) {
            statusOptionCursor++;
        }
        statusOptionCursor = clampValue(statusOptionCursor, 0, statusOptions.length - 1);
        if (GameScreen.isSoftRightPressed()) {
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
        if (GameScreen.isSoftLeftPressed()) {
            setStatusMenuState(0, false);
        }
    }

    private void drawStatusSubmenu(Graphics graphics) {
        drawStatusOverview(graphics);
        drawSpacedList(graphics, statusOptions, statusOptionCursor);
    }

    private void updateEquipSlots() {
        if (GameScreen.wasKeyPressed(1)) {
            slotCursor--;
        }
        if (GameScreen.wasKeyPressed(16)) {
            slotCursor++;
        }
        slotCursor = clampValue(slotCursor, 0, 3);
        if (GameScreen.isSoftRightPressed()) {
            if (party[0].codes[slotCursor] == -1) {
                setStatusMenuState(3, true);
            } else {
                setStatusMenuState(7, true);
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            setStatusMenuState(1, false);
        }
        if (GameScreen.wasKeyPressed(64)) {
            rotateMembers(0);
        }
        if (GameScreen.wasKeyPressed(4)) {
            rotateMembers(1);
        }
    }

    private void drawEquipSlots(Graphics graphics) {
        int baseX = 0;
        int baseY = 0;
        paintFrameBackground(0, 0, 208, graphics);
        drawFramedImage(graphics, panelBackground, baseX + 12, baseY + 68, 151, 135);
        drawFrame(baseX + 12, baseY + 68, 151, 135, graphics);
        int[] bars = {party[0].stats[5], party[0].attributes[5], party[0].innerPower, party[0].maxInnerPower};
        drawCard(graphics, party[0].id, heroImages[party[0].id], party[0].level, bars);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (party[0].codes[i] != -1) {
                names[i] = Equipment.table[party[0].codes[i]].name;
            } else {
                names[i] = "\u6ca1\u6709\u88c5\u5907";
            }
        }
        drawRows(graphics, names, slotCursor);
        boolean showDown = true;
        if (slotCursor == 3) {
            showDown = false;
        }
        drawCursorFrame(graphics, showDown, true, false);
        if (party.length > 1) {
            paintFooterBanner(graphics);
        }
        graphics.drawImage(leftIcon, 5, 203, 36);
        graphics.drawImage(rightIcon, 171, 203, 40);
    }

    private void updateSlotOptions() {
        if (GameScreen.wasKeyPressed(16)) {
            slotOptionCursor++;
        }
        if (GameScreen.wasKeyPressed(1)) {
            slotOptionCursor--;
        }
        slotOptionCursor = clampValue(slotOptionCursor, 0, slotOptions.length - 1);
        if (GameScreen.isSoftRightPressed()) {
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
        if (GameScreen.isSoftLeftPressed()) {
            setStatusMenuState(2, false);
        }
    }

    private void drawSlotOptions(Graphics graphics) {
        drawEquipSlots(graphics);
        drawSpacedList(graphics, slotOptions, slotOptionCursor);
    }

    private void updateSlotItemInfo() {
        if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
            setStatusMenuState(7, false);
        }
    }

    private void drawSlotItemInfo(Graphics graphics) {
        drawSlotOptions(graphics);
        drawInfoBox(graphics, Equipment.table[party[0].codes[slotCursor]].name, Equipment.table[party[0].codes[slotCursor]].description);
    }

    private void updateEquipCandidates() {
        if (comparing) {
            if (GameScreen.isSoftRightPressed()) {
                party[0].changeEquipment(slotCursor, candidateCursor, candidateIds);
                comparing = false;
                setStatusMenuState(3, true);
                evaluate(party[0]);
            }
            if (GameScreen.isSoftLeftPressed()) {
                comparing = false;
            }
            return;
        }
        if (GameScreen.wasKeyPressed(1)) {
            candidateCursor--;
            candidateCursor = candidateCursor < 0 ? 0 : candidateCursor;
            if (candidateCursor < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (GameScreen.wasKeyPressed(16)) {
            candidateCursor++;
            candidateCursor = candidateCursor > statNames.length - 1 ? statNames.length - 1 : candidateCursor;
            if (candidateCursor > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        if (GameScreen.isSoftRightPressed()) {
            // 第一项为卸下装备
            if (candidateCursor == 0) {
                party[0].changeEquipment(slotCursor, candidateCursor, candidateIds);
                setStatusMenuState(3, true);
                evaluate(party[0]);
            } else {
                // Row 0 is unequip, so candidates are offset by one.
                Equipment candidate = Equipment.table[candidateIds[candidateCursor - 1]];
                Equipment current = null;
                short equippedId = party[0].codes[slotCursor];
                if (equippedId != -1) {
                    current = Equipment.table[equippedId];
                }
                infoLines2 = compareEquipment(current, candidate);
                comparing = true;
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            setStatusMenuState(2, false);
        }
    }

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
                party[0].attributes[5], party[0].innerPower,
                party[0].maxInnerPower};
        drawCard(graphics, party[0].id, heroImages[party[0].id], party[0].level, cardData);
        String[] equipNames = new String[4];
        for (int i = 0; i < 4; i++) {
            if (party[0].codes[i] != -1) {
                equipNames[i] = Equipment.table[party[0].codes[i]].name;
            } else {
                equipNames[i] = "没有装备";
            }
        }
        drawRows(graphics, equipNames, slotCursor);
        int row = 0;
        int selectedRow = 0;
        String[] displayEquips = new String[4];
        for (int visible = this.firstVisible; visible <= this.lastVisible; visible++) {
            if (visible == candidateCursor) {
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
            if (candidateCursor == statNames.length - 1) {
                downEnabled = true;
            } else {
                upEnabled = true;
            }
        }

        drawCursorFrame(graphics, upEnabled, downEnabled, false);
        if (comparing) {
            drawPairRows(graphics, party[0].name, infoLines2);
        }

        graphics.drawImage(leftIcon, centerX + 5, 203, 36);
        graphics.drawImage(rightIcon, centerX + 171, 203, 40);
    }

    /**
     * Two passes: one to count matches, one to fill. statNames has one more entry than
     * candidateIds because index 0 is the unequip entry, so list row n maps to candidateIds[n -
     * 1].
     */
    private void filterItems(int slot, short[] ids, Creature creature) {
        int count = 0;

        int index;
        Equipment equipment;
        for (index = 0; index < ids.length; ++index) {
            equipment = Equipment.table[ids[index]];
            if (slot == equipment.type && (equipment.requiredCategory == 2 || equipment.requiredCategory == creature.category) && (equipment.requiredRole == 4 || equipment.requiredRole == creature.id) && equipment.requiredLevel <= creature.level) {
                ++count;
            }
        }

        short[] matchIds = new short[count];
        String[] matchNames = new String[count + 1];
        matchNames[0] = "卸下装备";
        count = 0;

        for (index = 0; index < ids.length; ++index) {
            equipment = Equipment.table[ids[index]];
            if (slot == equipment.type && (equipment.requiredCategory == 2 || equipment.requiredCategory == creature.category) && (equipment.requiredRole == 4 || equipment.requiredRole == creature.id) && equipment.requiredLevel <= creature.level) {
                matchIds[count++] = ids[index];
                matchNames[count] = Equipment.table[ids[index]].name;
            }
        }

        this.candidateIds = matchIds;
        this.statNames = matchNames;
    }

    private void handleListInput() {
        short[] items = party[0].skills;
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
            this.setStatusMenuState(5, true);
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setStatusMenuState(1, false);
        }

        if (GameScreen.wasKeyPressed(64)) {
            rotateMembers(0);
            this.setStatusMenuState(4, true);
        }

        if (GameScreen.wasKeyPressed(4)) {
            rotateMembers(1);
            this.setStatusMenuState(4, true);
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
                party[0].attributes[5], party[0].innerPower,
                party[0].maxInnerPower};
        drawCard(graphics, party[0].id, heroImages[party[0].id], party[0].level,
                cardData);
        short[] items = party[0].skills;
        int listX = originX + 35;
        int listY = originY + 88;
        int iconX = listX + 6;
        int textX = iconX + 17;
        int row = 0;

        for (int visible = this.firstVisible; visible <= this.lastVisible; ++visible) {
            Item item = Item.table[items[visible]];
            int rowY = listY + 28 * row + 13;
            int iconHeight = GameCanvas.iconImage.getHeight() / 3;
            int iconOffset = item.tier * iconHeight << 1;
            drawAlignedImage(graphics, GameCanvas.iconImage, 0, iconOffset, GameCanvas.iconImage.getWidth(), iconHeight, 0, iconX, rowY + 2, 20);
            if (visible != this.cursor) {
                graphics.setColor(5845810);
            } else {
                graphics.setColor(16777215);
            }

            drawAlignedString(graphics, item.name, textX, rowY, 20);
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
            short[] items = party[0].skills;
            switch (this.itemCursor2) {
                case 0:
                    detailText = Item.table[items[cursor]].description;
                    break;
                case 1:
                    detailText = Item.table[items[cursor]].usage;
                    break;
                case 2:
                    detailText = Item.table[items[cursor]].effect;
                    break;
                default:
                    break;
            }

            this.setStatusMenuState(6, true);
        }

        if (GameScreen.isSoftLeftPressed()) {
            this.setStatusMenuState(4, false);
        }
    }

    private void drawItemActions(Graphics graphics) {
        drawItemList(graphics);
        drawSpacedList(graphics, detailTabs, itemCursor2);
    }

    private void handleCancelInput() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            this.setStatusMenuState(5, false);
        }

    }

    private void drawItemDetail(Graphics graphics) {
        drawItemActions(graphics);
        short[] items = party[0].skills;
        drawInfoBox(graphics, Item.table[items[cursor]].name, detailText);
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
            drawFrame(false);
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

    /**
     * Four-choice list for script step 27. The picked index, 0 to 3, goes into
     * Inventory.vars[choiceSlot]. Up and down stop at the ends, and itemIndex, left by
     * paintOptionList, is the option count.
     */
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
                    Inventory.vars[this.choiceSlot] = 0;
                    GameCanvas.frameIndex = 0;
                    break;
                case 1:
                    Inventory.vars[this.choiceSlot] = 1;
                    GameCanvas.frameIndex = 0;
                    break;
                case 2:
                    Inventory.vars[this.choiceSlot] = 2;
                    GameCanvas.frameIndex = 0;
                    break;
                case 3:
                    Inventory.vars[this.choiceSlot] = 3;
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
                    setScreen(1, true);
                    break;
                case 4:
                    setState(3);
                    break;
                case 5:
                    if (!GameUtil.soundOn) {
                        GameUtil.soundOn = true;
                        GameUtil.playSound(0);
                    } else {
                        GameUtil.soundOn = false;
                        GameUtil.stopSound();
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
                        if (GameUtil.checkCode("01", account)) {
                            player.money += 9999;
                            // Coins are capped at 99.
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
                        if (GameUtil.checkCode("02", account)) {
                            player.money += 9999;
                            if (coinCount2 + GameUtil.bonusCount >= 99) {
                                coinCount2 = 99;
                            } else {
                                coinCount2 = (short) (coinCount2 + GameUtil.bonusCount);
                            }

                            GameUtil.promoLevel++;
                            this.saveSlot(4);
                            errorText2 = purchaseMessages[messageX];
                        } else {
                            errorText2 = "短信发送失败";
                        }

                        busy = true;
                        errorCode = 2;
                        break;
                    case 2:
                        if (GameUtil.checkCode("03", account)) {
                            player.money += 9999;
                            if (coinCount2 + GameUtil.bonusCount >= 99) {
                                coinCount2 = 99;
                            } else {
                                coinCount2 = (short) (coinCount2 + GameUtil.bonusCount);
                            }

                            GameUtil.doubleExpState = 2;
                            this.saveSlot(4);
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
        switch (shopPage) {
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
        switch (shopPage) {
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
        returnPage = shopPage;
        shopPage = page;
        if (reset) {
            switch (shopPage) {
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
                    quantity = 1;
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
        drawFrame(false);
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
            // saveSlotB picks the list shopLists[saveSlotB * 2]. List 18 shows the other portrait
            // half.
            boolean flag = saveSlotB != 18;
            if (saveSlotB == 18) {
                flag = false;
            }
            if (itemKind == 1) {
                records = TileInfo.EMPTY;
            } else if (GameCanvas.itemKind == 0) {
                records = Equipment.table;
            }
            drawStatus(graphics, flag);
            String names[] = new String[lastVisible - firstVisible + 1];
            String costs[] = new String[lastVisible - firstVisible + 1];
            for (int visible = firstVisible; visible <= lastVisible; visible++) {
                names[index] = records[ids[visible]].name;
                // For example, price 200 at rate 80 gives 160, then 112 with the 30% reduction.
                int cost = records[ids[visible]].price * GameUtil.priceRates[GameUtil.promoLevel] / 100;
                if (heroes[cursor2].id == 1) {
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
            int owned = this.player.getMaxCount(GameUtil.shopLists[GameCanvas.saveSlotB * 2][this.selected], itemKind);
            switch (this.shopCursor) {
                case 0:
                    this.setPage(3, true);
                    break;
                case 1:
                    // An owned count of 0 or less means no more can be held, so the full-stock
                    // message shows.
                    if (owned <= 0) {
                        this.setPage(1, false);
                        this.statusText = this.resultMessages[2];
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
        if (itemKind == 1) {
            records = TileInfo.EMPTY;
        } else if (itemKind == 0) {
            records = Equipment.table;
        }

        drawInfoBox(graphics, records[ids[selected]].name, records[ids[selected]].description);
    }

    /**
     * Three nested fills inside the panel's corner margin. panelBackground's height is that
     * margin, so it must be loaded first.
     */
    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(7127199);
        g.fillRect(x + 6, y + panelBackground.getHeight(), width - 12, height - panelBackground.getHeight() * 2);
        g.setColor(COLOR_BORDER_INNER);
        g.fillRect(x + 6, y + panelBackground.getHeight() + 1, width - 12, height - panelBackground.getHeight() * 2 - 2);
        g.setColor(12570287);
        g.fillRect(x + 7, y + panelBackground.getHeight() + 2, width - 14, height - panelBackground.getHeight() * 2 - 4);
    }

    public static void drawMenu(Graphics g, String[] options, int selectedIndex) {
        int N = 44;
        int bH = 145;
        int by = 208 - bH >> 1;
        int bW = 176 - (N << 1);
        int bX = by + 30;
        int textHeight = g.getFont().getHeight();
        clearScreen(g);
        paintFrameBackground(0, 0, 208, g);
        drawFramedImage(g, panelBackground, N, by, bW, bH);
        drawFrame(N, by, bW, bH, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5515828);
            } else {
                g.setColor(16777215);
            }
            drawAlignedString(g, options[i], 176 >> 1, bX + i * textHeight + 10, 0x3 | 0x0);
        }
        // Soft-key icons are loaded on first use
        if (leftIcon == null || rightIcon == null) {
            rightIcon = GameUtil.loadImage("/us_53.bins");
            leftIcon = GameUtil.loadImage("/us_52.bins");
        }
        g.drawImage(leftIcon, 12, 203, 0x20 | 0x4);
        g.drawImage(rightIcon, 164, 203, 0x20 | 0x8);
    }

    public static void drawTitledMenu(Graphics g, String title, String[] options) {
        int W = 0;
        int H = 0;
        paintFrameBackground(0, 0, 208, g);
        int headerX = W + 21;
        int headerY = H + 10;
        int boxX = W + 74;
        int boxY = H + 5;
        int emblemY = boxY + 29;
        int emblemX = boxX + 16;
        int titleX = boxX + 55;
        int titleY = emblemY + 7;
        drawAlignedImage(g, headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 0, headerX, headerY, 0x14 | 0x0);
        g.setColor(7759179);
        g.drawRoundRect(headerX - 1, headerY - 1, headerImage.getWidth() + 2, headerImage.getHeight() + 2, 8, 8);
        g.setColor(7512973);
        g.drawRoundRect(headerX, headerY, headerImage.getWidth(), headerImage.getHeight(), 8, 8);
        g.setColor(604737);
        g.drawRoundRect(headerX + 1, headerY + 1, headerImage.getWidth() - 2, headerImage.getHeight() - 2, 8, 8);
        int boxLeft = boxX;
        int boxWidth = 78;
        g.setColor(4405823);
        g.fillRoundRect(boxLeft, headerY, boxWidth, headerImage.getHeight(), 8, 8);
        g.setColor(7759179);
        g.drawRoundRect(boxLeft - 1, headerY - 1, boxWidth + 2, headerImage.getHeight() + 2, 8, 8);
        g.setColor(7512973);
        g.drawRoundRect(boxLeft, headerY, boxWidth, headerImage.getHeight(), 8, 8);
        g.setColor(604737);
        g.drawRoundRect(boxLeft + 1, headerY + 1, boxWidth - 2, headerImage.getHeight() - 2, 8, 8);
        drawAlignedImage(g, emblemImage, 0, 0, emblemImage.getWidth(), emblemImage.getHeight(), 0, boxX + 39, boxY + 8 + 12, 3);
        drawAlignedImage(g, emblemAltImage, 0, 0, emblemAltImage.getWidth(), emblemAltImage.getHeight(), 0, emblemX, emblemY - 3 + 12, 5);
        drawDigits(g, title, titleX, titleY - 3);
        int panelX = W + 21;
        int panelY = H + 63;
        int textX = panelX + 13;
        int textY = panelY + 7 + 10;
        int textHeight = g.getFont().getHeight();
        drawFramedImage(g, panelBackground, panelX, panelY, 134, 140);
        drawFrame(panelX, panelY, 134, 140, g);
        for (int i = 0; i < options.length; i++) {
            g.setColor(0);
            drawAlignedString(g, options[i], 176 >> 1, textY + g.getFont().getHeight() + 3 + i * textHeight, 0x3 | 0x0);
        }
    }

    /**
     * Centres the cap image plus 7 px digits on x 88. For example, 3 digits with a 10 px cap are
     * 34 px wide and start at x 71.
     */
    public static void drawSmallText(Graphics g, String text) {
        int[] indices = GameUtil.toDigits(text);
        int w = 3 + indices.length * 7 + capImage.getWidth();
        int x = 88 - (w >> 1);
        int dx = x + capImage.getWidth() + 3;
        for (int i = 0; i < indices.length; i++) {
            drawAlignedImage(g, imgCoinSmall, indices[i] * 7, 0, 7, imgCoinSmall.getHeight(), 0, dx + i * 7, 208 - 20, 0x14 | 0x0);
        }
        drawAlignedImage(g, capImage, 0, 0, capImage.getWidth(), capImage.getHeight(), 0, x, 208 - 20, 0x14 | 0x0);
    }

    public static void drawOptions(Graphics g, String[] options, int selectedIndex, boolean bl1, boolean bl2) {
        int W = 0;
        int H = 0 + 7;
        int bW = 176 - (W + 20 << 1);
        int bX = H + 13;
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5515828);
            } else {
                g.setColor(16777215);
            }
            drawAlignedString(g, options[i], 176 >> 1, bX + i * (24 + 9), 0x3 | 0x0);
        }
        drawCursorFrame(g, bl1, bl2, true);
    }

    public static void drawList(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int H = 0;
        drawFramedImage(g, panelBackground, 19, 25, 138, 158);
        drawFrame(19, 25, 138, 158, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            int x = 176 - g.getFont().stringWidth(options[i]) >> 1;
            drawAlignedString(g, options[i], x, 65 + i * 23, 0x14 | 0x0);
        }
    }

    public static void drawSpacedList(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int bY = g.getFont().getHeight();
        // Centre the rows vertically inside the 158 pixel panel
        int bX = 158 - options.length * bY >> 1;
        // For example, two rows with font height 16 start at (158 - 32) / 2 + 8 = 71.
        bX += bY >> 1;
        drawFramedImage(g, panelBackground, 19, 25, 138, 158);
        drawFrame(19, 25, 138, 158, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            int x = 19 + (138 - g.getFont().stringWidth(options[i]) >> 1);
            drawAlignedString(g, options[i], x, bX + i * 29, 0x14 | 0x0);
        }
    }

    public static void drawRows(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int H = 0;
        int ox = W + 42;
        int oy = H + 84;
        int bH = g.getFont().getHeight();
        int iconX = ox + 4;
        int textX = iconX + 17;
        // Always draws 4 rows; null entries get only their icon.
        for (int i = 0; i < 4; i++) {
            int y = oy + i * bH + 13;
            // Each row icon is a 15 pixel high slice of the strip
            drawAlignedImage(g, rowStrip, 0, i * 15, rowStrip.getWidth(), 15, 0, iconX, y + 2, 0x14 | 0x0);
            if (i != selectedIndex) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            if (options != null && options[i] != null) {
                drawAlignedString(g, options[i], textX, y, 0x14 | 0x0);
            }
        }
    }

    // Checks the creature's codes against the pattern table of the current mode; returns 4 on a match
    public int evaluate(Creature playerAdvancement) {
        // the hero's own series rules, from stats without an earlier bonus
        counter = playerAdvancement.id;
        playerAdvancement.resetValues();
        // Clears the tallies. Only the first 7 of the 8 entries are used.
        for (int i = 0; i < 7; i++) {
            countsZero[i] = 0;
            countsOne[i] = 0;
            countsTwo[i] = 0;
        }
        int result = 0;
        // Hero 0: all four codes must fall in the same band (0-9, 10-19, 20-29, 30-39, 40-49,
        // 50-59 or 100-109). Each code adds 1 to its own band and takes 1 from every other band,
        // so a band reaches 4 only when all four codes are in it. For example, codes {3, 7, 1, 9}
        // give countsZero[0] = 4.
        if (counter == 0) {
            for (int i = 0; i < 4; i++) {
                if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                    countsZero[0]++;
                } else {
                    countsZero[0]--;
                }
                if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                    countsZero[1]++;
                } else {
                    countsZero[1]--;
                }
                if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                    countsZero[2]++;
                } else {
                    countsZero[2]--;
                }
                if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                    countsZero[3]++;
                } else {
                    countsZero[3]--;
                }
                if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                    countsZero[4]++;
                } else {
                    countsZero[4]--;
                }
                if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                    countsZero[5]++;
                } else {
                    countsZero[5]--;
                }
                if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                    countsZero[6]++;
                } else {
                    countsZero[6]--;
                }
            }
        } else {
            // Hero 1: codes 1 to 3 must share a band, and code 0 must be in that band's partner
            // range: 60-61 with 0-9, 62-63 with 10-19, and so on up to 70-71 with 50-59, plus 111
            // with 100-109. A full set scores 3.
            if (counter == 1) {
                for (int i = 1; i < 4; i++) {
                    if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                        if (playerAdvancement.codes[0] >= 60 && playerAdvancement.codes[0] < 62) {
                            countsOne[0]++;
                        } else {
                            countsOne[0]--;
                        }
                    } else {
                        countsOne[0]--;
                    }
                    if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                        if (playerAdvancement.codes[0] >= 62 && playerAdvancement.codes[0] < 64) {
                            countsOne[1]++;
                        } else {
                            countsOne[1]--;
                        }
                    } else {
                        countsOne[1]--;
                    }
                    if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                        if (playerAdvancement.codes[0] >= 64 && playerAdvancement.codes[0] < 66) {
                            countsOne[2]++;
                        } else {
                            countsOne[2]--;
                        }
                    } else {
                        countsOne[2]--;
                    }
                    if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                        if (playerAdvancement.codes[0] >= 66 && playerAdvancement.codes[0] < 68) {
                            countsOne[3]++;
                        } else {
                            countsOne[3]--;
                        }
                    } else {
                        countsOne[3]--;
                    }
                    if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                        if (playerAdvancement.codes[0] >= 68 && playerAdvancement.codes[0] < 70) {
                            countsOne[4]++;
                        } else {
                            countsOne[4]--;
                        }
                    } else {
                        countsOne[4]--;
                    }
                    if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                        if (playerAdvancement.codes[0] >= 70 && playerAdvancement.codes[0] < 72) {
                            countsOne[5]++;
                        } else {
                            countsOne[5]--;
                        }
                    } else {
                        countsOne[5]--;
                    }
                    if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                        if (playerAdvancement.codes[0] == 111) {
                            countsOne[6]++;
                        } else {
                            countsOne[6]--;
                        }
                    } else {
                        countsOne[6]--;
                    }
                }
            } else {
                // Hero 2 follows the same rule, with partner ranges 80-81 up to 90-91 and 113 for
                // 100-109.
                if (counter == 2) {
                    for (int i = 1; i < 4; i++) {
                        if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                            if (playerAdvancement.codes[0] >= 80 && playerAdvancement.codes[0] < 82) {
                                countsTwo[0]++;
                            } else {
                                countsTwo[0]--;
                            }
                        } else {
                            countsTwo[0]--;
                        }
                        if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                            if (playerAdvancement.codes[0] >= 82 && playerAdvancement.codes[0] < 84) {
                                countsTwo[1]++;
                            } else {
                                countsTwo[1]--;
                            }
                        } else {
                            countsTwo[1]--;
                        }
                        if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                            if (playerAdvancement.codes[0] >= 84 && playerAdvancement.codes[0] < 86) {
                                countsTwo[2]++;
                            } else {
                                countsTwo[2]--;
                            }
                        } else {
                            countsTwo[2]--;
                        }
                        if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                            if (playerAdvancement.codes[0] >= 86 && playerAdvancement.codes[0] < 88) {
                                countsTwo[3]++;
                            } else {
                                countsTwo[3]--;
                            }
                        } else {
                            countsTwo[3]--;
                        }
                        if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                            if (playerAdvancement.codes[0] >= 88 && playerAdvancement.codes[0] < 90) {
                                countsTwo[4]++;
                            } else {
                                countsTwo[4]--;
                            }
                        } else {
                            countsTwo[4]--;
                        }
                        if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                            if (playerAdvancement.codes[0] >= 90 && playerAdvancement.codes[0] < 92) {
                                countsTwo[5]++;
                            } else {
                                countsTwo[5]--;
                            }
                        } else {
                            countsTwo[5]--;
                        }
                        if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                            if (playerAdvancement.codes[0] == 113) {
                                countsTwo[6]++;
                            } else {
                                countsTwo[6]--;
                            }
                        } else {
                            countsTwo[6]--;
                        }
                    }
                }
            }
        }
        // A result of 4 marks a complete set. Any other id leaves every tally at 0, so it never
        // matches.
        for (int i = 0; i < 7; i++) {
            if (countsZero[i] == 4) {
                result = countsZero[i];
            }
            if (countsOne[i] == 3) {
                result = 4;
            }
            if (countsTwo[i] == 3) {
                result = 4;
            }
        }
        // flags2 keeps the set state per hero id, so counter must stay below 4, the length of
        // flags2.
        if (result == 4) {
            isBusy = true;
            boostAttributes(playerAdvancement);
            flags2[counter] = true;
        } else {
            isBusy = false;
            flags2[counter] = false;
        }
        return result;
    }

    public void drawSummary(Graphics g, String[] stats, int level) {
        int px = 0;
        int py = 0;
        int barX = px + 22;
        int barY = py + 120;
        int second2 = 45;
        int offsetY = 0;
        int third2 = 0;
        drawProgress(px + 15, py + 70, stats[0], g);
        int labelH = 11;
        drawFramedImage(g, panelBackground, px + 12, py + 88, 151, 110);
        drawFrame(px + 12, py + 88, 151, 110, g);
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 0, 0x17 | 0x0);
        drawDigits(g, stats[1], barX + 0 + second2, barY + 0);
        int d1 = -third2;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 18, 0x17 | 0x0);
        drawDigits(g, stats[2], barX + 0 + second2, barY + 18);
        int d2 = -d1;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 0, 0x17 | 0x0);
        drawDigits(g, stats[3], barX + 80 + second2, barY + 0);
        int d3 = -d2;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 18, 0x17 | 0x0);
        drawDigits(g, stats[4], barX + 80 + second2, barY + 18);
        int d4 = -d3;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 36, 0x17 | 0x0);
        drawDigits(g, stats[5], barX + 0 + second2, barY + 36);
        int d5 = -d4;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 36, 0x17 | 0x0);
        drawDigits(g, stats[6], barX + 80 + second2, barY + 36);
        int d6 = -d5;
        offsetY += labelH;
        drawAlignedImage(g, badge, 0, 0, badge.getWidth(), badge.getHeight(), 0, px + 115, py + 12, 0x14 | 0x0);
        int secondColumnStartX = 22 + badge.getWidth() + 12;
        drawDigits(g, Integer.toString(level), px + 155, py + 12);
        g.drawImage(prevIcon, 5, 203, 0x20 | 0x4);
        g.drawImage(rightIcon, 171, 203, 0x20 | 0x8);
        for (int i = 0; i < stats.length; i++) {
        }
    }

    public void drawProgress(int x, int y, String str, Graphics g) {
        int px = x;
        int py = y + 8;
        int wIndex = 20;
        int lastIndex = py + wIndex;
        StringBuffer d1 = new StringBuffer();
        int offsetX = 0;
        int offsetY = 0;
        // A full bar is 144 px, using displayCurrent and displayMax set by drawStatusOverview.
        int num = 144 * displayCurrent / displayMax;
        g.setColor(10287265);
        g.drawLine(px + 1, py + 1, px + num, py + 1);
        g.setColor(3914562);
        g.drawLine(px + 1, py + 1 + 1, px + num, py + 1 + 1);
        g.drawLine(px + 1, py + 1 + 1 + 1, px + num, py + 1 + 1 + 1);
        g.setColor(29518);
        drawRectOutline(g, px + offsetX, py, 146, 5, 9176332, 1);
        drawDigitsRight(g, str, px + 70, y - 5, 0);
        int personX = 0;
        int personY = 0;
        personX += 150;
        int[] personNeedY = {personY + 28, personY + 48, personY + 66};
        // Each marker shows a different horizontal slice of the same image
        g.setClip(personX, personNeedY[0], 15, 10);
        g.drawImage(arrowImage2, personX, personNeedY[0], 0);
        g.setClip(personX, personNeedY[1], 14, 10);
        g.drawImage(arrowImage2, personX - 15, personNeedY[1], 0);
        g.setClip(personX, personNeedY[2], 21, 10);
        g.drawImage(arrowImage2, personX - 15 - 14, personNeedY[2], 0);
        g.setClip(0, 0, 176, 208);
    }

    public static void drawCard(Graphics g, int index, Image cardImage, int rating, int[] ratios) {
        int px = 0;
        int py = 0;
        if (cardImage != null) {
            drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, px + 0 + 13, py + 0 + 13, 0x14 | 0x0);
        }
        g.setColor(7955786);
        g.drawRoundRect(px + 0 + 12, py + 0 + 12, 0 + 48 + 4, 0 + 51 + 4, 8, 8);
        g.setColor(7382417);
        g.drawRoundRect(px + 0 + 13, py + 0 + 13, 0 + 48 + 2, 0 + 51 + 2, 8, 8);
        // The button image holds three frames side by side
        int W = buttonImage2.getWidth() / 3;
        drawAlignedImage(g, buttonImage2, index * W, 0, W, buttonImage2.getHeight(), 0, px + 70, py + 0 + 12, 0x14 | 0x0);
        drawBars(g, ratios, px + 70, py + 0 + 12 + 19);
    }

    public static void drawRatio(Graphics g, int[] ratios, int x, int y) {
        int py = y + 8 + 14;
        StringBuffer d1 = new StringBuffer();
        int width = 0;
        int offsetY = 0;
        int a1 = ratios[0];
        int b1 = ratios[1];
        int a2 = ratios[2];
        int b2 = ratios[3];
        d1.delete(0, d1.length());
        d1.append(a1);
        int number = d1.length() - 1;
        d1.append("/");
        d1.append(b1);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4, number);
        d1.delete(0, d1.length());
        d1.append(a2);
        int c2 = d1.length() - 1;
        d1.append("/");
        d1.append(b2);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4 + 14, c2);
        width -= 23;
    }

    public static void drawBars(Graphics g, int[] values, int x, int y) {
        int sences = 8;
        int py = y + sences;
        int space = 20;
        StringBuffer d1 = new StringBuffer();
        int width = 0;
        int offsetY = 0;
        int a1 = values[0];
        int b1 = values[1];
        int a2 = values[2];
        int b2 = values[3];
        if (a1 > 0) {
            // A full bar is 86 px; for example, 30 of 120 gives 21 px. Bars are drawn only for
            // values above 0.
            int dx1 = 86 * a1 / b1;
            g.setColor(barColors[0]);
            g.drawLine(x + 1, py + 1, x + dx1, py + 1);
            g.setColor(barColors[1]);
            g.drawLine(x + 1, py + 1 + 1, x + dx1, py + 1 + 1);
            g.drawLine(x + 1, py + 1 + 1 + 1, x + dx1, py + 1 + 1 + 1);
        }
        if (a2 > 0) {
            int dx1 = 86 * a2 / b2;
            g.setColor(barColors[2]);
            g.drawLine(x + 1, py + space + 1, x + dx1, py + space + 1);
            g.setColor(barColors[3]);
            g.drawLine(x + 1, py + space + 1 + 1, x + dx1, py + space + 1 + 1);
            g.drawLine(x + 1, py + space + 1 + 1 + 1, x + dx1, py + space + 1 + 1 + 1);
        }
        drawRectOutline(g, x + width, py, 86 + 2, 5, 9176332, 1);
        drawRectOutline(g, x + width, py + space, 86 + 2, 5, 2110864, 1);
        d1.delete(0, d1.length());
        d1.append(a1);
        int number = d1.length() - 1;
        d1.append("/");
        d1.append(b1);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4, number);
        d1.delete(0, d1.length());
        d1.append(a2);
        int c2 = d1.length() - 1;
        d1.append("/");
        d1.append(b2);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4 + space, c2);
        width -= 23;
    }

    public static void drawDigits(Graphics g, String str, int x, int y) {
        int[] number = GameUtil.toDigits(str);
        // Centres on x, so 3 digits start 10 px to the left.
        x -= number.length * 7 >> 1;
        for (int i = 0; i < number.length; i++) {
            drawAlignedImage(g, digitFont, number[i] * 7, 0, 7, digitFont.getHeight(), 0, x + i * 7, y, 0x14 | 0x0);
        }
    }

    // offset is the index of the last glyph left of the anchor point
    public static void drawDigitsRight(Graphics g, String str, int x, int y, int offset) {
        int[] number = GameUtil.toDigits(str);
        // For example, "12/30" with offset 1 starts 16 px left of x, so glyphs 0 and 1 end 2 px
        // before x.
        x -= 2 + 7 * (offset + 1);
        for (int i = 0; i < number.length; i++) {
            drawAlignedImage(g, imgCoinSmall, number[i] * 7, 0, 7, 12, 0, x + i * 7, y, 0x14 | 0x0);
        }
    }
  
//~ Methods --------------------------------------------------------------------
  
  public static void drawTabs(Graphics g, int paramInt)
  {
    // The strip holds 3 tabs across and 2 states down. The selected tab uses the lower half.
    int k = tabStripImage.getWidth() / 3;
    int m = tabStripImage.getHeight() >> 1;
    int n = 13;
    for (int i1 = 0; i1 < 3; i1++)
    {
      int i2 = 0;
      if (i1 == paramInt) {
        i2 = m;
      }
      drawImageInPanel(g, n + i1 * 50, 9, 50, 21, i1 * k, i2, k, m, tabStripImage);
    }
    g.drawImage(leftIcon, 5, 203, 36);
    g.drawImage(rightIcon, 171, 203, 40);
  }
  
  public static void drawPortraitPanel(Graphics g, boolean flag)
  {
    int i1 = portraitImage.getWidth() >> 1;
    int i2 = portraitImage.getHeight();
    drawFramedImage(g, dialogBackground, 69, 9, 37, 21);
    int i3 = 0;
    // The image holds two halves. flag false shows the right half.
    if (!flag) {
      i3 = i1;
    }
    drawAlignedImage(g, portraitImage, i3, 0, i1, i2, 0, 87, 19, 3);
  }
  
  public static void drawImageInPanel(Graphics g, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, Image image)
  {
    drawFramedImage(g, dialogBackground, i1, i2, i3, i4);
    drawAlignedImage(g, image, i5, i6, i7, i8, 0, i1 + (i3 >> 1), i2 + (i4 >> 1), 3);
  }
  
  public static void drawTwoColumnList(Graphics g, String[] stringArray, String[] stringArray2, int i, boolean flag, boolean flag2)
  {
    for (int k = 0; k < stringArray.length; k++)
    {
      if (i != k) {
        g.setColor(5515828);
      } else {
        g.setColor(16777215);
      }
      drawAlignedString(g, stringArray[k], 31, 57 + k * 30, 5);
      drawAlignedString(g, stringArray2[k], 145, 57 + k * 30, 9);
    }
    drawCursorFrame(g, flag, flag2, true);
  }
  
  public static void drawCursorFrame(Graphics g, boolean flag, boolean flag2, boolean flag3)
  {
    int i = 169;
    if (flag3) {
      i = 169;
    } else {
      i = 189;
    }
    // bob the cursor up and down with the animation frame
    int k = animFrame % 6;
    // animFrame % 6 gives no offset at 0, one pixel at 1, 2 and 5, and two pixels at 3 and 4. The
    // first flag wins when both are set.
    if (((k >= 1) && (k <= 2)) || ((k > 4) && (k <= 6))) {
      i++;
    } else if ((k > 2) && (k <= 4)) {
      i += 2;
    }
    if (flag) {
      drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, 88, i, 18);
    } else if (flag2) {
      drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 8372, 88, i, 18);
    }
  }
  
  public static void drawBackground(Graphics g)
  {
    drawFramedImage(g, panelBackground, 0, 0, 176, 208);
  }
  
  public static void drawTitleBox(Graphics graphics, String paramString, int paramInt)
  {
    drawFramedImage(graphics, dialogBackground, 17, 74, 142, 36);
    graphics.setColor(paramInt);
    drawAlignedString(graphics, paramString, 88, 92, 3);
  }
  
  public static void drawFramedImage(Graphics graphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int k = paramImage.getWidth();
    fillPanel(graphics, paramInt1, paramInt2, paramInt3, paramInt4, k);
    drawBevelFrame(graphics, paramInt1, paramInt2, paramInt3, paramInt4, k);
    drawImageCorners(graphics, paramImage, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  public static void drawImageCorners(Graphics g, Image image, int x, int y, int w, int h)
  {
    int i3 = image.getWidth();
    int i4 = image.getHeight();
    drawAlignedImage(g, image, 0, 0, i3, i4, 0, x, y, 20);
    drawAlignedImage(g, image, 0, 0, i3, i4, 8192, x + w, y, 24);
    drawAlignedImage(g, image, 0, 0, i3, i4, 8372, x, y + h, 36);
    drawAlignedImage(g, image, 0, 0, i3, i4, 180, x + w, y + h, 40);
  }
  
  public static void fillPanel(Graphics g, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    g.setColor(28546);
    g.fillRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 2);
  }
  
  public static void drawBevelFrame(Graphics graphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i6 = 1;
    graphics.setColor(9728838);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2, paramInt1 + paramInt3 - paramInt5, paramInt2);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - 1);
    graphics.drawLine(paramInt1, paramInt2 + paramInt5, paramInt1, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i6, paramInt1 + paramInt3 - paramInt5, paramInt2 + i6);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i6 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i6 - 1);
    graphics.drawLine(paramInt1 + i6, paramInt2 + paramInt5, paramInt1 + i6, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i6 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i6 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.setColor(4796994);
    int i7 = 2;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i7, paramInt1 + paramInt3 - paramInt5, paramInt2 + i7);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i7 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i7 - 1);
    graphics.drawLine(paramInt1 + i7, paramInt2 + paramInt5, paramInt1 + i7, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i7 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i7 - 1, paramInt2 + paramInt4 - paramInt5);
    int i8 = 3;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i8, paramInt1 + paramInt3 - paramInt5, paramInt2 + i8);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i8 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i8 - 1);
    graphics.drawLine(paramInt1 + i8, paramInt2 + paramInt5, paramInt1 + i8, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i8 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i8 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.setColor(70419);
    int i9 = 4;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i9, paramInt1 + paramInt3 - paramInt5, paramInt2 + i9);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i9 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i9 - 1);
    graphics.drawLine(paramInt1 + i9, paramInt2 + paramInt5, paramInt1 + i9, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i9 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i9 - 1, paramInt2 + paramInt4 - paramInt5);
  }
  
  public static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color, int depth)
  {
    g.setColor(color);
    int i7 = width - 1;
    int i8 = height - 1;
    g.drawLine(x + depth, y, (x + i7 - depth), y);
    g.drawLine(x + i7, y + depth, (x + i7), y + i8 - depth);
    g.drawLine(x + i7 - depth, y + i8, (x + depth), y + i8);
    g.drawLine(x, y + i8 - depth, (x), y + depth);
  }
  
  public static void drawConfirmCancel(Graphics g, int i1, int i2, int i3, int i4, int i5) {
    if (!GameScreen.softKeysSwapped) {
      drawAlignedString(g, "确定", i1 + i5, i2 + i4 - i5, 36);
      drawAlignedString(g, "取消", i1 + i3 - i5, i2 + i4 - i5, 40);
    } else {
      drawAlignedString(g, "取消", i1 + i5, i2 + i4 - i5, 36);
      drawAlignedString(g, "确定", i1 + i3 - i5, i2 + i4 - i5, 40);
    }
  }
  
  public static void drawMenuList(Graphics g, String[] items, int selected) {
    int menuHeight = 146;
    int menuY = (208 - menuHeight) >> 1;
    int paramInt4 = (208 - (items.length * 24)) >> 1;
    drawFramedImage(g, panelBackground, 44, menuY, 88, menuHeight);
    drawFrame(44, menuY, 88, menuHeight, g);
    for (int i6 = 0; i6 < items.length; i6++) {
      if (selected == i6)
        g.setColor(16777215);
      else
        g.setColor(5845810);
      drawAlignedString(g, items[i6], 88, paramInt4 + 
        i6 * 24 + 11, 3);
    }
  }
  
  public static void drawCenteredList(Graphics g, String[] items, int selected) {
    int x = 0;
    int y = 0;
    x += 22;
    y += 80;
    int height = 100;
    int fontHeight = g.getFont().getHeight();
    int listHeight = fontHeight * items.length;
    int offsetY = height - listHeight >> 1;
    int listY = y + offsetY + 5;
    drawFramedImage(g, panelBackground, x, y, 132, height);
    drawFrame(x, y, 132, height, g);
    for (int i = 0; i < items.length; i++) {
      if (selected == i) {
        g.setColor(16777215);
      } else {
        g.setColor(5845810);
      }
      drawAlignedString(g, items[i], 88, listY + i * fontHeight, 3);
    }
  }
  
  public static void drawInfoBox(Graphics graphics, String paramString1, String paramString2)
  {
    drawFramedImage(graphics, dialogBackground, 18, 29, 140, 150);
    graphics.setColor(16777215);
    drawAlignedString(graphics, paramString1, 88, 45, 3);
    graphics.setColor(5845810);
    String[] as1 = GameUtil.wrapText(paramString2, 122);
    for (int index = 0; index < as1.length; index++)
    {
      graphics.setColor(16777215);
      drawAlignedString(graphics, as1[index], 27, 72 + index * 24, 5);
    }
    drawAlignedImage(graphics, footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), 0, 151, 172, 40);
  }
  
  private void drawPairRows(Graphics g, String label, String[] values)
  {
    g.setColor(5845810);
    drawFramedImage(g, dialogBackground, 30, 24, 116, 144);
    g.setColor(16777215);
    
    drawAlignedString(g, label, 88, 33, 18);
    for (int index = 0; index < values.length; index++)
    {
      int i8 = 59 + index * 16;
      drawAlignedString(g, values[index], 132, i8, 24);
      drawAlignedString(g, menuValues[index], 69, 
        i8, 18);
    }
  }
  
  private void drawMemberStats(Graphics graphics, Entity[] arrayOfChang)
  {
    drawFramedImage(graphics, dialogBackground, 28, 27, 119, 124);
    graphics.setColor(5845810);
    animStep2 -= 1;
    for (int i = 0; i < player.size; i++)
    {
      graphics.setColor(5845810);
      final
      Creature le = (Creature)arrayOfChang[i];
      drawAlignedString(graphics, le.name, 58, 53 + i * 36, 3);
      int ii = 0;
      int j = 0;

      if (!((Entity) le).alive)
      {
        j = 0;
        ii = le.innerPower;
      }
      else
      {
        if (animStep2 <= 0)
        {
          j = le.stats[5];
          ii = le.innerPower;
        }
        else
        {
          // step the bars towards their targets over ten frames
          j = le.lastHp + le.attributes[5] / 10 * (10 - animStep2);
          // For example, lastHp 40, maximum 100 and animStep2 7 give 40 + 10 * 3 = 70, never past
          // the current value.
          ii = le.lastMp + le.maxInnerPower / 10 * (10 - animStep2);
          j = GameUtil.clamp(j, 0, le.stats[5]);
          ii = GameUtil.clamp(ii, 0, le.innerPower);
        }
      }

      drawRatio(graphics, new int[] { j, le.attributes[5], ii, le.maxInnerPower }, 63, 40 + i * 36);
    }
  }
  
  public void enable()
  {
    if (enabled) {
      needsRedraw = true;
    }
  }
  
  /**
   * Offer to spend one coin. Every awake kind-0 object on the level gives expPerUnit (50) to each
   * member, so 3 awake objects give 150 each. Those objects are then reset.
   */
  public void drawExpReward(Graphics graphics)
  {
    if (needsRedraw) {
      drawMemberBack(graphics);
    }
    if ((!needsRedraw) || (!enabled)) {
      return;
    }
    // Set again every frame so the banner stays up while the offer is open.
    setCaption(GameUtil.helpText);
    if (GameScreen.isSoftRightPressed()) {
      if (coinCount2 < 1)
      {
        messageText = "您当前没有通灵玉";
        setCaption(messageText, 2, 10);
      }
      else
      {
        Level levelCanvas = battleView;
        GameObject[] arrayOfGameObject1 = levelCanvas.objects;
        for (int i = 0; i < arrayOfGameObject1.length; i++)
        {
          GameObject localGameObject = arrayOfGameObject1[i];
          if ((localGameObject.kind == 0) && (localGameObject.awake)) {
            pendingExp += 1;
          }
        }
        coinCount2 -= 1;
        
        for (int j = 0; j < player.size; j++) {
          player.members[j].experience += pendingExp * expPerUnit;
        }
        resetPartyFlags();
        setCaption("获得经验" + pendingExp * expPerUnit, 2, 10);
        pendingExp = 0;
      }
      // The result is shown through the caption state.
      setState(17);
      needsRedraw = false;
    }
    if (GameScreen.isSoftLeftPressed()) {
      needsRedraw = false;
    }
  }
  
  public void resetPartyFlags()
  {
    Level levelCanvas1 = battleView;
    GameObject[] arrayOfGameObject1 = levelCanvas1.objects;
    for (int i = 0; i < arrayOfGameObject1.length; i++)
    {
      GameObject localGameObject = arrayOfGameObject1[i];
      if (localGameObject.kind == 0)
      {
        localGameObject.awake = false;
        localGameObject.idleTicks = 0;
        localGameObject.waitTicks = 0;
        localGameObject.idle = true;
      }
    }
  }
  
  public void initTutorial()
  {
    if (!loading)
    {
      // Inventory.state[7] indexes helpTexts. From 58 on, there is no hint.
      if (Inventory.state[7] >= 58) {
        return;
      }
      targetIndex = 3;
      cursorY = 0;
      barColor = defaultColors[0];
      descLines = GameUtil.wrapText(GameUtil.helpTexts[Inventory.state[7]], 136);
      headerText = "指引";
      loading = true;
    }
  }
  
  public void drawTutorial(Graphics graphics)
  {
    drawMemberBack(graphics);
    if (loading)
    {
      if ((targetIndex < GameObject.npcSlots.length) 
        && (GameObject.npcSlots[targetIndex] != null)) {
      }
      String[] strings = new String[2];
      for (int i = 0; i < 2; i++) {
        if (i + cursorY >= descLines.length) { strings[i] = ""; } else { strings[i] = descLines[(i + cursorY)]; }
      }

      paintTitledList(graphics, headerText, strings, barColor);
      if (GameScreen.isSoftRightPressed())
      {
        cursorY += 2;
        if (cursorY >= descLines.length)
        {
          cursorY = 0;
          loading = false;
        }
      }
    }
  }
  
  private void loadCoreImages()
  {
    footerImage = GameUtil.loadImage("/us_22.bins");
    pendingImage = GameUtil.loadImage("/us_21.bins");
    panelBackground = GameUtil.loadImage("/us_01.bins");
    dialogBackground = GameUtil.loadImage("/us_02.bins");
  }
  
  public void loadSpecialImages(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      stageImage = GameUtil.loadImage("/us_dh1.bins");
      break;
    case 2:
      stageImage = GameUtil.loadImage("/us_dh2.bins");
    }

    bottomImage = GameUtil.loadImage("/us_zg.bins");
  }
  
  private void loadStageImages(int i, int j)
  {
    // (-1, -1) loads every menu image at once. Otherwise i and j pick a subset.
    if ((i == -1) && (j == -1))
    {
      cardImage = GameUtil.loadImage("/us_18.bins");
      capImage = GameUtil.loadImage("/us_24.bins");
      buttonImage2 = GameUtil.loadImage("/us_06.bins");
      heroImages = new Image[slotCount];
      heroImages[0] = GameUtil.loadImage("/us_11.bins");
      heroImages[1] = GameUtil.loadImage("/us_12.bins");
      heroImages[2] = GameUtil.loadImage("/us_13.bins");
      
      labelStrip = GameUtil.loadImage("/us_05.bins");
      arrowImage2 = GameUtil.loadImage("/us_58.bins");
      prevIcon = GameUtil.loadImage("/us_54.bins");
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
      dialogIcon = GameUtil.loadImage("/us_51.bins");
      badge = GameUtil.loadImage("/us_57.bins");
      rowStrip = GameUtil.loadImage("/us_16.bins");
      iconImage = GameUtil.loadImage("/us_17.bins");
      sideArrowImage = GameUtil.loadImage("/us_19.bins");
      digitFont = GameUtil.loadImage("/us_14.bins");
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      selectedImage = imgCoinSmall;
      
      tabStripImage = GameUtil.loadImage("/us_04.bins");
      sellImage = GameUtil.loadImage("/us_23.bins");
      headerImage = GameUtil.loadImage("/us_20.bins");
      emblemImage = GameUtil.loadImage("/us_07.bins");
      emblemAltImage = GameUtil.loadImage("/us_08.bins");
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
      portraitImage = GameUtil.loadImage("/us_09.bins");
      
      return;
    }
    if (i == 1)
    {
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
    } else if (i == 2) {
      cardImage = GameUtil.loadImage("/us_18.bins");
      digitFont = GameUtil.loadImage("/us_14.bins");
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      if (j == 0) {
        buttonImage2 = GameUtil.loadImage("/us_06.bins");
        heroImages = new Image[slotCount];
        
        heroImages[0] = GameUtil.loadImage("/us_11.bins");
        heroImages[1] = GameUtil.loadImage("/us_12.bins");
        heroImages[2] = GameUtil.loadImage("/us_13.bins");
        
        labelStrip = GameUtil.loadImage("/us_05.bins");
        prevIcon = GameUtil.loadImage("/us_54.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        dialogIcon = GameUtil.loadImage("/us_51.bins");
        arrowImage2 = GameUtil.loadImage("/us_58.bins");
        badge = GameUtil.loadImage("/us_57.bins");
        rowStrip = GameUtil.loadImage("/us_16.bins");
        iconImage = GameUtil.loadImage("/us_17.bins");
        sideArrowImage = GameUtil.loadImage("/us_19.bins");
      } else if (j == 1) {
        capImage = GameUtil.loadImage("/us_24.bins");
        tabStripImage = GameUtil.loadImage("/us_04.bins");
        sellImage = GameUtil.loadImage("/us_23.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
      } else if (j == 2) {
        leftIcon = GameUtil.loadImage("/us_52.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        capImage = GameUtil.loadImage("/us_24.bins");
      } else if (j == 10) {
        headerImage = GameUtil.loadImage("/us_20.bins");
        emblemImage = GameUtil.loadImage("/us_07.bins");
        emblemAltImage = GameUtil.loadImage("/us_08.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        leftIcon = GameUtil.loadImage("/us_52.bins");
      } else if (j == 3) {
        capImage = GameUtil.loadImage("/us_24.bins");
        imgCoinSmall = GameUtil.loadImage("/us_15.bins");
        leftIcon = GameUtil.loadImage("/us_53.bins");
        rightIcon = GameUtil.loadImage("/us_52.bins");
      }
    } else if (i == 3) {
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      cardImage = GameUtil.loadImage("/us_18.bins");
      capImage = GameUtil.loadImage("/us_24.bins");
      sellImage = GameUtil.loadImage("/us_23.bins");
      portraitImage = GameUtil.loadImage("/us_09.bins");
    }
    
    stageLoadedFlag = true;
  }
  
  private void loadExtraImages()
  {
    extraImageA = GameUtil.loadImage("/us_28.bins");
    extraImageC = GameUtil.loadImage("/us_29.bins");
    arrowImage = GameUtil.loadImage("/us_62.bins");
    sideArrowImage = GameUtil.loadImage("/us_19.bins");
    backdropImage = GameUtil.loadImage("/us_30.bins");
  }
  
  private void releaseExtraImages()
  {
    extraImageA = null;
    arrowImage = null;
    sideArrowImage = null;
    extraImageC = null;
    backdropImage = null;
  }

    /**
     * 数量选择按键处理. 左右键调整数量, 左软键返回, 右软键按总价购买.
     */
    private void handleQuantityInput() {
        if (GameScreen.isLeftPressed()) {
            quantity -= 1;
            quantity = quantity < 1 ? 1 : quantity;
        }
        if (GameScreen.isRightPressed()) {
            quantity += 1;
            // Keeps quantity between 1 and getMaxCount for the item.
            int maxCount = player.getMaxCount(GameUtil.shopLists[saveSlotB * 2][selected],
                    itemKind);
            quantity = quantity > maxCount ? maxCount : quantity;
        }
        if (GameScreen.isSoftLeftPressed()) {
            setPage(2, false);
        }
        if (GameScreen.isSoftRightPressed()) {
            DataRecord[] data = null;
            short[] ids = GameUtil.shopLists[saveSlotB * 2];
            if (itemKind == 1) {
                data = TileInfo.EMPTY;
            } else if (itemKind == 0) {
                data = Equipment.table;
            }
            int price = unitPrice(data[ids[selected]]);
            short id = ids[selected];
            int total = price * quantity;
            if (player.money >= total) {
                if (itemKind == 1) {
                    player.buyItem(id, (short) quantity);
                } else if (itemKind == 0) {
                    player.addEquipment(id, (short) quantity);
                }
                player.money -= total;
                setPage(1, false);
                statusText = resultMessages[0];
                setPage(6, true);
            } else {
                setPage(7, true);
                statusText = resultMessages[1];
                setPage(6, true);
            }
        }
    }

    // Shop price of one record: the promotion's rate, then 30% off for hero 1, as the shop list shows it.
    private int unitPrice(DataRecord record) {
        int price = record.price * GameUtil.priceRates[GameUtil.promoLevel] / 100;
        if (heroes[cursor2].id == 1) {
            price = price * 70 / 100;
        }
        return price;
    }

    /**
     * 绘制数量选择面板: 物品名 + 数量 + 总价, 可调整方向显示箭头.
     */
    private void paintQuantityPanel(Graphics g) {
        drawListPage(g);
        DataRecord[] data = null;
        short[] ids = GameUtil.shopLists[saveSlotB * 2];
        if (itemKind == 1)
            data = TileInfo.EMPTY;
        else if (itemKind == 0)
            data = Equipment.table;
        int maxCount = player.getMaxCount(
                GameUtil.shopLists[saveSlotB * 2][selected], itemKind);
        boolean left = quantity != 1, right = quantity != maxCount;
        int price = unitPrice(data[ids[selected]]);
        paintPurchasePanel(g, sellImage,
                data[ids[selected]].name,
                String.valueOf(quantity), String.valueOf(quantity * price),
                left, right);
    }

    /**
     * 状态消息页按键: 任一软键回到 returnPage.
     */
    private void handleRepeatKey() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            setPage(returnPage, false);
        }
    }

    /**
     * 绘制状态消息页, 白色显示 statusMessage.
     */
    private void paintStatusPanel(Graphics g) {
        drawListPage(g);
        drawTitleBox(g, statusText, 0xffffff);
    }

    /**
     * 短信页按键. smsDone 为 true 时右软键发送短信并增加金钱;
     * 否则按 account 中的短信信息发送, 失败时记录错误.
     */
    private void handleSmsStep() {
        if (busy) {
            if (GameScreen.isSoftRightPressed()) {
                if (GameUtil.checkCode("01", account)) {
                    player.money += 9999;
                    setPage(5, false);
                    statusText = resultMessages[0];
                    setPage(6, true);
                    busy = true;
                } else {
                    setPage(5, false);
                    statusText = "短信发送失败";
                    setPage(6, true);
                    busy = true;
                }
            }
        } else {
            if (account.smsInfo.getContent() != null && account.smsInfo.getAddress() != null) {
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
        if (GameScreen.isSoftLeftPressed()) {
            setPage(5, false);
        }
    }

    // 绘制列表页并显示按 132 宽度折行的 messages[0].
    private void paintLabelPanel(Graphics g) {
        drawListPage(g);
        drawTextPanel(GameUtil.wrapText(labels[0], 132));
    }

    // 绘制左右两侧摆动的箭头 (y=104, 6 帧周期).
    private void paintBanner(Graphics g) {
        if (sideArrowImage == null) {
            sideArrowImage = GameUtil.loadImage("/us_19.bins");
        }
        int swayL = 5;
        int swayR = 176 - swayL;
        int y = 104;
        int frame = animFrame % 6;
        if (frame >= 1 && frame <= 2 || frame > 4 && frame <= 6) {
            swayL = swayL - 1;
            swayR = swayR + 1;
        } else if (frame > 2 && frame <= 4) {
            swayL = swayL - 2;
            swayR = swayR + 2;
        }
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 0, swayL, y, 5);
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 8192, swayR, y, 9);
    }

    // 绘制左右两侧摆动的箭头 (y=116, 起始偏移 4).
    private void paintFooterBanner(Graphics g) {
        if (sideArrowImage == null) {
            sideArrowImage = GameUtil.loadImage("/us_19.bins");
        }
        int swayL = 4;
        int swayR = 176 - swayL;
        int frame = animFrame % 6;
        if (frame >= 1 && frame <= 2 || frame > 4 && frame <= 6) {
            swayL = swayL - 1;
            swayR = swayR + 1;
        } else if (frame > 2 && frame <= 4) {
            swayL = swayL - 2;
            swayR = swayR + 2;
        }
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 0, swayL, 116, 5);
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 8192, swayR, 116, 9);
    }

    /**
     * 购买面板: 背景 + 名称 + 数量 + "个" + 总价.
     * leftButton/rightButton 控制两侧箭头显示.
     */
    private void paintPurchasePanel(Graphics g, Image icon, String name,
            String countStr,
            String totalStr,
            boolean leftButton,
            boolean rightButton) {
        StringBuffer sb = new StringBuffer();
        sb.append("总价");
        sb.append(":  ");
        sb.append(totalStr);
        sb.append(" 元");
        drawFramedImage(g, dialogBackground, 31, 57, 113, 93);
        g.setColor(0xffffff);
        drawAlignedString(g, name, 87, 65, 18);
        drawAlignedString(g, countStr, 68, 86, 18);
        drawAlignedString(g, "个", 98, 86, 20);
        drawAlignedString(g, sb.toString(), 87, 108, 18);
        if (icon != null) {
            if (leftButton)
                drawAlignedImage(g, icon, 0, 0, icon.getWidth(),
                        icon.getHeight(), 8372, 78, 92, 20);
            if (rightButton)
                drawAlignedImage(g, icon, 0, 0, icon.getWidth(),
                        icon.getHeight(), 0, 48, 92, 20);
        }
    }

    private void drawRoundedBorder(Graphics g, int x, int y, int w, int h,
            int r) {
        int right = w - 1;
        int bottom = h - 1;
        g.drawLine(x + r, y, x + right - r, y);
        g.drawLine(x + right, y + r, x + right, y + bottom - r);
        g.drawLine(x + right - r, y + bottom, x + r, y + bottom);
        g.drawLine(x, y + bottom - r, x, y + r);
    }

    // 框高按上次绘制时 selectedItem 留下的行数计算.
    public static void paintOptionList(Graphics g, String[] items,
            int activeIndex) {
        int top = (208 - 145) >> 1;
        int firstY = top + 10;
        drawFramedImage(g, panelBackground, 13, top, 150,
                firstY + (itemIndex - 1) * 21 + 10);
        // itemIndex ends equal to items.length, which handleMainInput uses as the option count.
        for (itemIndex = 0; itemIndex < items.length; ++itemIndex) {
            if (activeIndex != itemIndex)
                g.setColor(0x593232);
            else
                g.setColor(0xffffff);
            drawAlignedString(g, items[itemIndex], 88,
                    firstY + itemIndex * 21 + 10, 3);
        }
    }

    /**
     * 绘制底部 62px 状态面板及两条数值条.
     */
    public void paintStatsPanel(Graphics g, int[][] hpMp,
            Image[] heroIcons, Image digitGlyphs) {
        drawFramedImage(g, panelBackground, 0, 146, 176, 62);
        paintBarPair(g, heroIcons, digitGlyphs, hpMp, 95, 146);
    }

    /**
     * 绘制两条数值条及 "当前/最大" 数字. rows[0] 依次为 值1, 最大1, 值2, 最大2.
     */
    private void paintBarPair(Graphics g, Image[] txtImg, Image glyphImg,
            int[][] rows,
            int barX, int barY) {
        int barW = 100;
        int gap = (176 - (barW + 2) * 3) / 4;
        int textX = gap + 21;
        int val1 = rows[0][0];
        int max1 = rows[0][1];
        int val2 = rows[0][2];
        int max2 = rows[0][3];
        StringBuffer sb = new StringBuffer();
        int t1 = GameUtil.clamp(val1, 0, max1);
        int cc1 = String.valueOf(t1).length();
        sb.append(t1);
        sb.append('/');
        sb.append(max1);
        this.drawDigits(g, glyphImg, GameUtil.toDigits(sb.toString()),
                barX + textX - (cc1 * 5 + 1) + 0 * (barW + gap + 2),
                barY + 4,
                7);
        sb.delete(0, sb.length());
        int t2 = GameUtil.clamp(val2, 0, max2);
        int cc2 = String.valueOf(t2).length();
        sb.append(t2);
        sb.append('/');
        sb.append(max2);
        this.drawDigits(g, glyphImg, GameUtil.toDigits(sb.toString()),
                barX + textX - (cc2 * 5 + 1) + 0 * (barW + gap + 2),
                barY + 20, 7);
        if (t1 > 0) {
            g.setColor(0);
            g.fillRect(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15, barW, 4);
            g.setColor(barColors[0]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 1,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 1);
            g.setColor(barColors[1]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 2,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 2);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 3,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 3);
        }
        g.setColor(9176332);
        drawRoundedBorder(g,
                barX + gap + 0 * (barW + gap + 2),
                barY + 15, barW + 2, 5, 1);
        if (t2 > 0) {
            g.setColor(0);
            g.fillRect(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2,
                    barW, 4);
            g.setColor(barColors[2]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 1,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 1);
            g.setColor(barColors[3]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 2,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 2);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 3,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 3);
        }
        g.setColor(2110864);
        drawRoundedBorder(g,
                barX + gap + 0 * (barW + gap + 2),
                barY + 15 + 12 + 2 + 2,
                barW + 2, 5, 1);
    }

    /**
     * 绘制 7px 宽的数字精灵, 逐字按 spacing 偏移.
     */
    public void drawDigits(Graphics g, Image img, int[] digits, int x, int y,
            int spacing) {
        for (int i = 0; i < digits.length; i++) {
            drawAlignedImage(g, img, digits[i] * 7, 0, 7, img.getHeight(),
                    0, x + i * spacing, y, 20);
        }
    }

    /**
     * Only one clip is saved. A second push before a pop overwrites it.
     */
    public static void pushClip(Graphics g, int x2, int y2, int w1,
            int h1) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.setClip(x2, y2, w1, h1);
    }

    public static void popClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Anchor bits in this helper: 4 left, 8 right, 2 horizontal centre; 16 top, 32 bottom, 1
     * vertical centre. The vertical shifts assume 12 px text (6 px for centre). So 3 centres both
     * ways, 18 is centred at the top and 40 is right-bottom. The final draw always uses TOP|LEFT
     * (20).
     */
    public static void drawAlignedString(Graphics g, String text,
            int x,
            int y, int flags) {
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x -= g.getFont().stringWidth(text);
        } else if ((flags & 2) == 2) {
            x -= g.getFont().stringWidth(text) >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y -= 12;
        } else if ((flags & 1) == 1) {
            y -= 6;
        }
        g.drawString(text, x, y, 20);
    }

    /**
     * Same anchor bits as drawAlignedString, using the region's own width and height.
     */
    public static void drawAlignedImage(Graphics g, Image img, int x,
            int y, int w1, int h1, int t,
            int x2, int y2, int flags) {
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x2 -= w1;
        } else if ((flags & 2) == 2) {
            x2 -= w1 >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y2 -= h1;
        } else if ((flags & 1) == 1) {
            y2 -= h1 >> 1;
        }
        keyInput.drawRegion(g, img, x, y, w1, h1, t, x2, y2, 20);
    }

    // 超出范围时回绕到另一端.
    public static int clampValue(int val, int a, int b) {
        // For example, clampValue(5, 0, 4) is 0 and clampValue(-1, 0, 4) is 4. The bounds may be
        // given in either order.
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        if (val > b) {
            return a;
        }
        if (val < a) {
            return b;
        }
        return val;
    }

    /**
     * 绘制底部对话栏: 左上角标签框 + 多行彩色文字.
     */
    public static void paintTitledList(Graphics g, String label,
            String[] rows,
            int color) {
        int labelWidth = 81;
        // Labels longer than 4 characters get a 91 px box.
        if (label.length() > 4) {
            labelWidth += 10;
        }
        drawFramedImage(g, panelBackground, 0, 155, 176, 53);
        drawFramedImage(g, dialogBackground, 0, 126, labelWidth, 28);
        int labelColor = GameUtil.textColors[GameUtil.colorIndex(GameUtil.markChars[0])];
        g.setColor(labelColor);
        drawAlignedString(g, label, 0 + (labelWidth >> 1), 140, 3);
        g.setColor(color);
        for (int i = 0; i < rows.length; i++) {
            drawColoredText(g,
                    rows[i],
                    23,
                    161 + i * 21 + 10,
                    5, i);
        }
    }

    /**
     * 逐字绘制文字, 颜色字符切换颜色. 标记字符后的文字收集为关键词,
     * 关键词首次与词表匹配时记录 matchedIndex.
     */
    public static void drawColoredText(Graphics g, String text, int x,
            int y,
            int flags, int lineIndex) {
        int xLineOffset = 0;
        int lineOffset = 0;
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x -= g.getFont().stringWidth(text);
        } else if ((flags & 2) == 2) {
            x -= g.getFont().stringWidth(text) >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y -= 12;
        } else if ((flags & 1) == 1) {
            y -= 6;
        }
        int index = 0;
        String keyword = "";
        // Colour characters set the colour and are not drawn. markChars[3] starts collecting
        // keyword text, and the next colour character stops it. Curly quotes are left out of the
        // keyword.
        while (index < text.length()) {
            char ch = text.charAt(index);
            if (ch == GameUtil.markChars[3]) {
                inQuotes = true;
            } else if (GameUtil.colorIndex(ch) != -1 && ch != GameUtil.markChars[3]) {
                inQuotes = false;
            }
            String part = null;
            if (inQuotes && ch != '\u201c'
                    && ch != '\u201d'
                    && ch != GameUtil.markChars[3]) {
                part = String.valueOf(ch);
                keyword = String.valueOf(keyword) + part;
            }
            if (GameUtil.colorIndex(ch) != -1) {
                g.setColor(GameUtil.textColors[GameUtil.colorIndex(ch)]);
            } else {
                int charWidth = g.getFont()
                        .stringWidth("" + ch);
                // x advances by the previous character's width. After a colour character it
                // advances by the current character's width, except right after a leading colour
                // character.
                if (index > 0) {
                    char prev = text.charAt(index - 1);
                    int prevWidth = g.getFont()
                            .stringWidth("" + prev);
                    if (GameUtil.colorIndex(prev) == -1) {
                        if (prevWidth > charWidth) {
                            xLineOffset += prevWidth;
                        } else if (prevWidth < charWidth) {
                            xLineOffset += prevWidth;
                        } else {
                            xLineOffset += charWidth;
                        }
                    } else if (index - 1 == 0) {
                    } else {
                        xLineOffset += charWidth;
                    }
                }
                g.drawString("" + ch,
                        x + xLineOffset,
                        y
                                + lineOffset
                                        *
                                        g.getFont().getHeight(),
                        20);
            }
            ++index;
        }
        // Only the first matching keyword is taken. keyMatched stays set until handleMenu clears
        // it on the next page.
        if (!keyMatched) {
            for (int i = 0; i < GameUtil.glossaryCount; ++i) {
                if (keyword.equals(GameUtil.keywords[i][0])) {
                    matchedIndex = i;
                    keyMatched = true;
                    System.out.println("true" + i + keyword);
                    return;
                }
            }
        } else {
            g.setColor(0xffffff);
            g.drawString("按0键显示", 166, 203, 40);
        }
        if (listMode)
            paintKeyHintScreen(g);
    }

    /**
     * 全屏显示匹配关键词的标题及 hintLines, 列表从 listTop 开始.
     */
    public static void paintKeyHintScreen(Graphics g) {
        drawFramedImage(g, panelBackground, 0, 0, 176, 208);
        drawFrame(0, 0, 176, 208, g);
        g.setColor(0xffffff);
        g.drawString(GameUtil.keywords[matchedIndex][0],
                (176 - g.getFont().stringWidth(GameUtil.keywords[matchedIndex][0])) >> 1,
                6, 20);
        g.setColor(0xffffff);
        pushClip(g, 0, 38, 176, 138);
        for (int i = 0; i < menuItems.length; ++i) {
            if (listTop + i * 30 + 30 + 30 >= 0
                    && listTop + i * 30 <=
                            208) {
                g.setColor(0);
                drawAlignedString(g, menuItems[i], 15,
                        listTop + i * 30,
                        20);
            }
        }
        popClip(g);
        if (!GameScreen.softKeysSwapped)
            drawAlignedImage(g, footerImage, 0, 0, footerImage.getWidth(),
                    footerImage.getHeight(), 0,
                    176 - 5, 208 - 5, 40);
        else
            drawAlignedImage(g, footerImage, 0, 0, footerImage.getWidth(),
                    footerImage.getHeight(), 0,
                    5, 208 - 5, 20 | 16);
    }

    /**
     * 绘制主菜单: 菜单图为两列九行, 选中项用第二列.
     */
    public static void paintTitlePanel(Graphics g, int index) {
        if (menuImage == null || rightIcon == null) {
            menuImage = GameUtil.loadImage("/us_50.bins");
            leftIcon = GameUtil.loadImage("/us_52.bins");
            dialogIcon = GameUtil.loadImage("/us_51.bins");
            leftIcon = GameUtil.loadImage("/us_52.bins");
            rightIcon = GameUtil.loadImage("/us_53.bins");
        }
        int frameH = 204;
        int frameX = 44;
        int frameY = (208 - frameH >> 1) + 0;
        int frameW = 88;
        paintFrameBackground(0, 0, 208, g);
        drawFramedImage(g, panelBackground, frameX, frameY, frameW, frameH);
        drawFrame(frameX, frameY, frameW, frameH, g);
        int itemTop = 208 - systemMenuItems.length * 14 >> 1;
        // menuImage holds two columns and nine rows, and the clip shows one cell per row. The
        // selected row shows the left column; the others show the right column, drawn half a width
        // to the left.
        int itemX = frameX + (frameW - menuImage.getWidth() / 2 >> 1);
        int rowHeight = 14;
        for (int i = 0; i < systemMenuItems.length; ++i) {
            g.setClip(itemX, itemTop + i * rowHeight, menuImage.getWidth() / 2, menuImage.getHeight() / 9);
            if (i != index)
                g.drawImage(menuImage, itemX - menuImage.getWidth() / 2,
                        itemTop + i * rowHeight - i * menuImage.getHeight() / 9, 20);
            else {
                g.setClip(itemX, itemTop + i * rowHeight, menuImage.getWidth() / 2, menuImage.getHeight() / 9);
                g.drawImage(menuImage, itemX, itemTop + i * rowHeight - i * menuImage.getHeight() / 9, 20);
            }
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(leftIcon, 10, 203, 36);
        g.drawImage(rightIcon, 166, 203, 40);
    }

    public static void paintFrameBackground(int inset, int top, int bottom,
            Graphics g) {
        g.setColor(5583668);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        // Four nested rounded rects. The inset steps 0, 1, 4, 5 and the height is bottom - 2 *
        // top, so with top 0 and bottom 208 the heights are 208, 206, 200 and 198.
        g.fillRoundRect(inset, top, 176 - inset * 2, bottom
                - top * 2, 8, 8);
        g.setColor(9926748);
        g.fillRoundRect(++inset, ++top, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setColor(7489618);
        g.fillRoundRect(inset += 3, top += 3, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setColor(13873260);
        g.fillRoundRect(++inset, ++top, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setClip(0, 0, 176, 208);
    }
}
