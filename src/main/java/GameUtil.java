import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers and the static game tables (levels, shops, texts, SMS billing, music).
 */
public class GameUtil {

    /**
     * One shared generator for randomInt.
     */
    private static final Random random = new Random();

    // ---------------------------------------------------------------- levels (ids 0 山村, 1 山洞)

    /** level of a new game */
    public static int defaultLevel = 0;
    /** per level: game state entered after loading (3 = map) */
    public static int[] stageIds = {3, 3};
    /** state table of GameObject's kind-6/state-4 door; the same table as stageIds */
    public static int[] messageTable = stageIds;
    /** per level: 1-based battle background /us_zddtN.bins */
    public static int[] stageIndexes = {1, 2};
    /** per level: picture of script command 76 (1 = /us_dh1, 2 = /us_dh2) */
    public static int[] levelImageIds = {1, 2};
    /** per level: name shown in the save-slot labels */
    public static String[] levelNames = {"山村", "山洞"};
    /** dark levels: only a window round the player is visible */
    public static int[] bgLevels = {1};
    /** level whose arrival turns the screen black; -1 = no such level */
    public static int finalLevel = -1;
    /** level where the focus icon is never shown; -1 = none */
    public static int noLevelId = -1;
    /** bit set of levels where the party chain is fixed and key 9 is ignored (bit n = level n) */
    public static int limit = 0;
    /** player position after a reload (only used when GameCanvas.pendingReload is set) */
    public static int spawnX = 0;
    public static int spawnY = 0;
    /** random loading-screen captions */
    public static String[] sceneNames = {"通灵玉能照亮黑暗山洞", "按1键可背起苏月", "遇到强敌记得先存档"};
    /** frames per +1 HP of a carried member */
    public static int animDelay = 5;
    /** progress flags saved with every slot; [i+17] == 1 = story chapter i unlocked. Length must never change */
    public static byte[] flags = new byte[32];

    // ---------------------------------------------------------------- battles

    /** random-encounter groups; row 0 is used, -1 = no battle */
    public static short[][] randomTable = {{1}};
    /** enemy groups fought without the revive offer (scripted battles) */
    public static int[] levelList = {2};
    /** hero typeIds that attack without stepping forward */
    public static int[] excludeAllies = {1};
    /** monster typeIds that attack without stepping forward */
    public static int[] excludeEnemies = {2};
    /** shake the background on skill hits */
    public static boolean shakeEnabled = true;
    /** experience needed per level */
    public static int[] levelExp = GameCanvas.expTable;
    /** [typeId][level]: skill learned on reaching that level, -1 none */
    public static short[][] skillUnlocks = {
            skillRow(new int[]{5, 1, 10, 2, 15, 3, 20, 4, 25, 10}),
            skillRow(new int[]{5, 6, 10, 7, 15, 8, 20, 9})};
    /** item ids below this with type 1 are skill books */
    public static int skillBookCount = 3;
    /** price of an equipment upgrade */
    public static int upgradeCost = 1000;

    // ---------------------------------------------------------------- shops and offers

    /** [2k] = ids of shop list k (items for item shops, equipment for equipment shops); [2k+1] unused */
    public static short[][] shopLists = {{0, 1}, {}, {0, 1, 2, 3}, {}};
    /** battle shop: item ids */
    public static short[] shopItems = {0, 1};
    /** percent price factor by promoLevel */
    public static int[] priceRates = {100, 90, 80};
    /** number of 劲爆优惠 purchases (index into priceRates and promoTexts) */
    public static int promoLevel = 0;
    /** 1 = double experience can be bought, 2 = bought */
    public static int doubleExpState = 1;
    /** 劲爆优惠 offer by promoLevel; [2] = offer over */
    public static String[] promoTexts = {"9999银元|赠10颗通灵玉|商店物品九折",
            "9999银元|赠10颗通灵玉|商店物品八折", "优惠活动已结束"};
    /** fee note appended to the offers */
    public static String priceText = TextData.priceNote;
    /** 通灵玉 given with the "01"-"03" purchases */
    public static int bonusCount = 10;
    /** [0] = 通灵玉 per "04" purchase */
    public static int[] purchaseAmounts = {10};
    /** offer texts of the 通灵玉 purchase */
    public static String[] smsTexts = {"购买10颗通灵玉"};
    /**
     * The same note as priceText and promptSuffix. All three read TextData.priceNote.
     */
    public static String smsFee = TextData.priceNote;
    /** suffix of the battle SMS offers */
    public static String promptSuffix = TextData.priceNote;
    /** platformRequest targets of script command 69 */
    public static String[] urls = {"http://wap.example.com/"};

    // ---------------------------------------------------------------- SMS billing

    private static final String[] feeCodes = {"01", "02", "03", "04", "05", "06", "07", "08", "17"};
    /** billing number per fee code (fictional 555-01xx numbers) */
    private static final String[] feeNumbers = {"5550101", "5550102", "5550103", "5550104", "5550105",
            "5550106", "5550107", "5550108", "5550117"};
    /** order text per fee code */
    private static final String[] feeOrders = {"GYMZ01", "GYMZ02", "GYMZ03", "GYMZ04", "GYMZ05",
            "GYMZ06", "GYMZ07", "GYMZ08", "GYMZ17"};

    // ---------------------------------------------------------------- texts

    /** colour codes inside texts: [0] speaker label, [1] normal, [2] green, [3] keyword marker */
    public static char[] markChars = {'Y', 'B', 'G', 'R'};
    /** colour of each code of markChars */
    public static int[] textColors = {0xF4EB38, 0xFFFFFF, 0x66FF66, 0xFF4040};
    /** glossary: [i][0] word, [i][1] explanation */
    public static String[][] keywords = {
            {"通灵玉", "茅山术士视为至宝的灵玉。在黑暗的山洞中可消耗一颗开启照明，也可消耗一颗清除当前地图内全部敌人。"},
            {"开锁术", "茅山秘传的法术，习得后可以打开上锁的宝箱。"},
            {"鬼将", "盘踞在山洞深处的厉鬼，力大无穷，须做好准备再去挑战。"}};
    /**
     * Equals the rows of keywords and the entries of glossaryUnlocked (3).
     */
    public static int glossaryCount = 3;
    /** 1 = glossary entry seen in a dialogue */
    public static byte[] glossaryUnlocked = new byte[3];
    /** [0][i] title of a locked chapter, [1][i] title */
    public static String[][] storyTitles = {
            {"第一章 ？？？", "第二章 ？？？", "第三章 ？？？"},
            {"第一章 山村异变", "第二章 山洞寻踪", "第三章 鬼将现身"}};
    /**
     * Entry i goes with column i of storyTitles and with flags[i + 17].
     */
    public static String[] storyTexts = {
            "山村里接连有人失踪，村民说夜里常见鬼影出没。林风与苏月决定查个水落石出。",
            "鬼影的踪迹指向村外的山洞。洞中漆黑一片，两人只得借通灵玉的光亮前行。",
            "山洞深处，鬼将现身。一番苦战之后，林风与苏月终于击败了它，山村重归安宁。"};
    /** story hints by Inventory.state[7] (0..57) */
    public static String[] helpTexts = hintTable(new String[]{
            "与村中的老者交谈，打听鬼影的消息。",
            "村里的宝箱中也许有用得着的东西。",
            "走出山村，前往村外的山洞。",
            "山洞里一片漆黑，可按9键消耗通灵玉开启照明。",
            "山洞深处有鬼将把守，先提升等级再去挑战。",
            "鬼将已被击败，回村向老者复命。"}, 58, "继续探索，推进剧情。");
    /** text of the clear-enemies dialog */
    public static String helpText = "消耗通灵玉清除全部敌人?";
    /** lines of the lighting confirmation */
    public static String[] menuLabels = {"开启照明", "需消耗一颗通灵玉", "是否确定?"};
    /** hero name inserted into a question */
    public static String playerName = "林风";

    // ---------------------------------------------------------------- music

    /** music on/off */
    public static boolean soundOn = false;
    /**
     * Track numbers select /snd<n>.mid in playSound.
     */
    static final int TRACK_MAP = 0;
    static final int TRACK_BATTLE = 1;
    /** current music player and its track (-1 = none) */
    static Player music;
    /**
     * Stays -1 whenever no player is running, and is set only after a track started.
     */
    static int musicTrack = -1;

    /**
     * 81 entries cover levels 0..80. The input holds (level, skill) pairs: {5, 1, 10, 2} sets
     * row[5] = 1 and row[10] = 2. A level above 80 throws, and an odd trailing value is ignored.
     */
    private static short[] skillRow(int[] levelSkill) {
        short[] row = new short[81];
        for (int i = 0; i < row.length; i++) {
            row[i] = -1;
        }
        for (int i = 0; i + 1 < levelSkill.length; i += 2) {
            row[levelSkill[i]] = (short) levelSkill[i + 1];
        }
        return row;
    }

    /**
     * Pads with rest up to size. Hints beyond size are dropped, so 58 entries cover states 0..57.
     */
    private static String[] hintTable(String[] hints, int size, String rest) {
        String[] table = new String[size];
        for (int i = 0; i < size; i++) {
            table[i] = i < hints.length ? hints[i] : rest;
        }
        return table;
    }

    // ---------------------------------------------------------------- numbers and arrays

    /** uniform random number, both ends inclusive */
    public static int randomInt(int lo, int hi) {
        // An empty or reversed range returns lo.
        if (hi <= lo) {
            return lo;
        }
        // The unsigned shift makes the value non-negative, so the remainder stays within 0..hi-lo.
        // Example: (3, 5) gives 3, 4 or 5.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** v limited to the range between lo and hi (either order) */
    public static int clamp(int v, int lo, int hi) {
        // Bounds given in either order are swapped.
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static boolean contains(short v, short[] a) {
        // A null array contains nothing.
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == v) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean inList(int v, int[] a) {
        // A null array contains nothing.
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == v) {
                    return true;
                }
            }
        }
        return false;
    }

    /** ascending copy of ids, without repeats when distinct */
    public static short[] collectIds(short[] ids, boolean distinct) {
        // The caller's array is never modified: the insertion sort runs on a copy.
        if (ids == null) {
            return new short[0];
        }
        short[] sorted = new short[ids.length];
        System.arraycopy(ids, 0, sorted, 0, ids.length);
        for (int i = 1; i < sorted.length; i++) {
            short v = sorted[i];
            int j = i - 1;
            while (j >= 0 && sorted[j] > v) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = v;
        }
        if (!distinct) {
            return sorted;
        }
        int count = 0;
        for (int i = 0; i < sorted.length; i++) {
            // Works in place because the values are sorted, so repeats are adjacent. Example: {3,
            // 1, 3} gives {1, 3}.
            if (count == 0 || sorted[count - 1] != sorted[i]) {
                sorted[count++] = sorted[i];
            }
        }
        short[] result = new short[count];
        System.arraycopy(sorted, 0, result, 0, count);
        return result;
    }

    /** true when the level's bit is set in mask */
    public static boolean isLocked(int levelId, int mask) {
        // The range check is needed because Java uses only the low five bits of an int shift
        // count, so level 33 would otherwise test bit 1.
        return levelId >= 0 && levelId < 32 && ((mask >> levelId) & 1) != 0;
    }

    public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Edges are inclusive: rectangles that only touch count as overlapping.
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    /** glyph index per character of the digit strips: 0-9, '/' 10, '+' 11, '-' 12; other characters are skipped */
    public static int[] toDigits(String s) {
        int[] glyphs = new int[s.length()];
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                glyphs[count++] = c - '0';
            } else if (c == '/') {
                glyphs[count++] = 10;
            } else if (c == '+') {
                glyphs[count++] = 11;
            } else if (c == '-') {
                glyphs[count++] = 12;
            }
        }
        // The array is returned as is when every character mapped. Example: "12/30" gives {1, 2,
        // 10, 3, 0}.
        if (count == glyphs.length) {
            return glyphs;
        }
        int[] result = new int[count];
        System.arraycopy(glyphs, 0, result, 0, count);
        return result;
    }

    /** CRC-32 of data[off .. off+len-1], 0 .. 2^32-1 */
    public static long checksum(byte[] data, int off, int len) {
        // Standard reflected CRC-32 with a start and final inversion. "123456789" gives
        // 0xCBF43926. The long return keeps values of 2^31 and up positive.
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        return (~crc) & 0xFFFFFFFFL;
    }

    /** big-endian int from four bytes */
    public static int readUnsignedInt(byte b0, byte b1, byte b2, byte b3) {
        // Masking with 0xFF stops sign extension of each byte. The result is still an int, so a b0
        // of 0x80 or more gives a negative value.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }

    // ---------------------------------------------------------------- texts

    /** index of c in markChars (its colour in textColors), -1 if c is no colour code */
    public static int colorIndex(char c) {
        for (int i = 0; i < markChars.length; i++) {
            if (markChars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lines of text: a new line at every '|', and long lines broken to fit pixelWidth in the
     * current font (colour codes take no room; keywords, ASCII words and numbers are kept whole;
     * closing punctuation stays on the line it ends).
     */
    public static String[] wrapText(String text, int pixelWidth) {
        Vector lines = new Vector();
        if (text != null) {
            // Falls back to the device default font before the game font is set.
            Font font = GameScreen.font != null ? GameScreen.font : Font.getDefaultFont();
            int start = 0;
            // "<=" makes a trailing '|' give a final empty line and an empty text give one empty
            // line. A null text gives no lines.
            while (start <= text.length()) {
                int end = text.indexOf('|', start);
                if (end < 0) {
                    end = text.length();
                }
                wrapLine(text.substring(start, end), pixelWidth, font, lines);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapLine(String s, int pixelWidth, Font font, Vector lines) {
        int lineStart = 0;
        int lineWidth = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int w = charWidth(font, c);
            // Never breaks before the first character of a line, so an over-wide glyph still
            // advances. Closing punctuation never starts a break, so it stays on the line it ends
            // even if that overflows.
            if (lineWidth + w > pixelWidth && i > lineStart && "，。、！？；：）》」』”’,.!?;:)".indexOf(c) < 0) {
                int breakAt = i;
                int run = keywordStart(s, lineStart, i);
                // The preferred break is before the keyword marker, then before the ASCII word or
                // number containing i. If that run starts the line, the break falls at i.
                if (run > lineStart) {
                    breakAt = run;
                } else if (isWordChar(c)) {
                    int j = i;
                    while (j > lineStart && isWordChar(s.charAt(j - 1))) {
                        j--;
                    }
                    if (j > lineStart) {
                        breakAt = j;
                    }
                }
                lines.addElement(s.substring(lineStart, breakAt));
                lineStart = breakAt;
                // One space at the break is dropped instead of starting the next line.
                if (s.charAt(lineStart) == ' ') {
                    lineStart++;
                }
                lineWidth = 0;
                // Characters carried from the break point up to i are measured again for the new
                // line.
                for (int k = lineStart; k < i; k++) {
                    lineWidth += charWidth(font, s.charAt(k));
                }
                // A dropped space can put lineStart one past i.
                i = Math.max(i, lineStart);
                continue;
            }
            lineWidth += w;
            i++;
        }
        lines.addElement(s.substring(lineStart));
    }

    /** index of the keyword marker that opens the keyword containing position i, -1 if i is in none */
    private static int keywordStart(String s, int from, int i) {
        // A colour code at i is no keyword character.
        if (colorIndex(s.charAt(i)) != -1) {
            return -1;
        }
        for (int j = i - 1; j >= from; j--) {
            char c = s.charAt(j);
            if (c == markChars[3]) {
                return j;
            }
            // Any other colour code before a marker ends the search: i lies after a closed
            // keyword.
            if (colorIndex(c) != -1) {
                return -1;
            }
        }
        return -1;
    }

    private static int charWidth(Font font, char c) {
        return colorIndex(c) != -1 ? 0 : font.charWidth(c);
    }

    private static boolean isWordChar(char c) {
        // The colour code letters are excluded, so a code is never glued to the word after it.
        return (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') && colorIndex(c) == -1;
    }

    // ---------------------------------------------------------------- images

    /** image from a PNG resource (.bins files are PNG); null if missing or unreadable */
    public static Image loadImage(String path) {
        InputStream in = null;
        try {
            in = GameCanvas.class.getResourceAsStream(path);
            if (in == null) {
                System.out.println("missing image " + path);
                return null;
            }
            return Image.createImage(in);
        } catch (Exception e) {
            System.out.println("bad image " + path);
            return null;
        } finally {
            // The stream is closed on every path, including a failed decode.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** colour variant of an image: 0 = as stored, n = red/green/blue channels rotated n times */
    public static Image loadImageVariant(int variant, String path) {
        Image image = loadImage(path);
        // Variants repeat every three: 3 looks like 0, and a negative variant leaves the image
        // unchanged.
        int turns = variant % 3;
        if (image == null || turns <= 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            for (int t = 0; t < turns; t++) {
                // One turn moves green to red, blue to green and red to blue, keeping alpha.
                // Example: 0xFF112233 becomes 0xFF223311.
                p = (p & 0xFF000000) | ((p & 0xFFFF) << 8) | ((p >> 16) & 0xFF);
            }
            rgb[i] = p;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ---------------------------------------------------------------- timing and memory

    /** 1 = entering a battle, 0 = back on the map: reclaim the memory of the other part and switch the music */
    public static void setSection(int mode) {
        // Collects before the new track loads, so the old section's memory is free first.
        System.gc();
        playSound(mode == 1 ? TRACK_BATTLE : TRACK_MAP);
    }

    /** reclaim what a finished battle released (GameUtil itself keeps no battle data) */
    public static void clearCache() {
        System.gc();
    }

    /** pause between loading steps, after a garbage collection */
    public static void setDelay(int ms) {
        System.gc();
        // An interrupt only shortens the pause.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- music

    /** play track (resource /snd<track>.mid, looping except the jingle 4) when the music is on */
    public static void playSound(int track) {
        if (!soundOn) {
            return;
        }
        // A track already playing is not restarted.
        if (music != null && musicTrack == track && music.getState() == Player.STARTED) {
            return;
        }
        // Stopped before loading, so only one player exists. A missing resource therefore leaves
        // silence.
        stopSound();
        InputStream in = GameCanvas.class.getResourceAsStream("/snd" + track + ".mid");
        if (in == null) {
            return;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.prefetch();
            // -1 loops forever; track 4 plays once.
            p.setLoopCount(track == 4 ? 1 : -1);
            p.start();
            music = p;
            musicTrack = track;
        } catch (Throwable e) {
            System.out.println("music " + track + ": " + e);
            // On failure, the player is closed if created, and the stream too, since no player
            // took it over.
            if (p != null) {
                p.close();
            }
            try {
                in.close();
            } catch (IOException x) {
            }
        }
    }

    public static void stopSound() {
        if (music != null) {
            // Each step is guarded separately, so close runs even when stop throws.
            try {
                music.stop();
            } catch (Throwable e) {
            }
            try {
                music.close();
            } catch (Throwable e) {
            }
            music = null;
        }
        musicTrack = -1;
    }

    // ---------------------------------------------------------------- SMS

    /** send the billing SMS of a fee code ("01".."08", "17"); true when the operator accepted it */
    public static boolean checkCode(String feeCode, GameMidlet m) {
        // feeCodes, feeNumbers and feeOrders are parallel by index. An unknown code sends nothing
        // and returns false.
        for (int i = 0; i < feeCodes.length; i++) {
            if (feeCodes[i].equals(feeCode)) {
                return sendSms(feeNumbers[i], feeOrders[i]);
            }
        }
        return false;
    }

    /** send one text SMS through WMA; true when it went */
    public static boolean sendSms(String address, String content) {
        if (address == null || content == null) {
            return false;
        }
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + address);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(content);
            conn.send(msg);
            return true;
        } catch (Throwable e) {
            System.out.println("sms not sent: " + e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable e) {
                }
            }
        }
    }
}
