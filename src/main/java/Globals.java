import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile map of the current level, camera and background drawing.
// "/m" holds the maps of all levels:
//   s16 N, N x s32 offset of level i (0 = no map)
//   level: s16 columns, rows, tileWidth, tileHeight, s16 music track (-1 none), u8 step battles (1 = on),
//          UTF tile-set image ("" = colours),
//          s16 P, P x s32 colour, columns*rows x s8 collision code, columns*rows x u8 picture (colour index or tile-set cell)
public class Globals {

    // colour of a map with no colours of its own
    private static final int DEFAULT_COLOUR = 0x406030;

    public static boolean blackScreen = false;
    public static int timer = 0;
    public static int musicMode = 1;
    public static boolean frozen = false;
    public static GameObject playerRef;

    public boolean enabled = true;
    public int viewX;
    public int viewY;
    public int columns = 1;
    public int rows = 1;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public byte[] tiles = new byte[] { -1 };
    public int pixelWidth = 16;
    public int pixelHeight = 16;
    public boolean mirrorTeleport = false;
    public boolean visible = false;
    public int scrollLimitX;
    public int scrollLimitY;
    public boolean needsRefresh = false;
    public boolean introFinished = false;

    GameScreen screen;
    private byte[] pictures = new byte[1];
    private int[] palette = new int[] { DEFAULT_COLOUR };
    private Image tileSet;
    private int musicTrack = -1;
    private int playedMode = 1;
    // camera placed by a script: not following the player until the map runs again
    private boolean held = false;
    private boolean panning = false;
    private int panX;
    private int panY;
    private int shownX;
    private int shownY;

    public Globals(GameScreen screen, String[] names) {
        this.screen = screen;
    }

    // Camera for this frame: follow the player, or (follow == false) run a scripted pan.
    public void update(boolean follow) {
        if (follow) {
            // held is set when a scripted pan ends, so the camera stays where the script put it
            // until update() clears the flag; frozen also stops the follow.
            if (!held && !frozen) {
                followPlayer();
            }
        } else if (visible) {
            stepPan();
        }
        updateMusic();
    }

    // Once per frame on the map: the camera follows the player again, the background is drawn,
    // a timed black screen runs out.
    public void update() {
        // Clearing held here means a scripted camera position lasts only while the map loop is not
        // running.
        held = false;
        if (!frozen) {
            followPlayer();
        }
        drawBackground();
        // The countdown only runs while blackScreen is on, and the screen clears when it reaches
        // 0. A black screen started with timer 0 is never cleared here.
        if (blackScreen && timer > 0) {
            timer--;
            if (timer == 0) {
                blackScreen = false;
            }
        }
        updateMusic();
    }

    private void updateMusic() {
        // Sound is touched only when musicMode changes. Mode 0 stops it and any other mode
        // restarts the level's track if it has one; playedMode is updated even when there is no
        // track.
        if (musicMode != playedMode) {
            playedMode = musicMode;
            if (musicMode == 0) {
                GameUtil.stopSound();
            } else if (musicTrack >= 0) {
                GameUtil.playSound(musicTrack);
            }
        }
    }

    // Centres the camera on the player now (end of a level load).
    void snapToPlayer() {
        held = false;
        followPlayer();
    }

    private void followPlayer() {
        // playerObject wins over playerRef; with neither set the camera keeps its last position.
        GameObject p = GameObject.playerObject != null ? GameObject.playerObject : playerRef;
        if (p == null) {
            return;
        }
        // 88 is half the 176-pixel screen width, so the player sits at the horizontal centre; the
        // player is kept 120 pixels below the top edge of the 208-pixel screen, not at its middle.
        viewX = clampView(p.x - 88, pixelWidth, 176);
        viewY = clampView(p.y - 120, pixelHeight, 208);
    }

    /**
     * A map no larger than the screen is centred, with a zero or negative offset: 160 wide on 176
     * gives -8, an 8-pixel black border each side. A larger map is held in 0..size-screenSize: 320
     * on 176 gives 0..144.
     */
    private static int clampView(int v, int size, int screenSize) {
        if (size <= screenSize) {
            return (size - screenSize) / 2;
        }
        if (v < 0) {
            return 0;
        }
        if (v > size - screenSize) {
            return size - screenSize;
        }
        return v;
    }

    // Command 5 wrote the target into viewX/viewY; mirrorTeleport = scroll there from the last shown position.
    private void stepPan() {
        // The first step of a pan clamps the target once. With mirrorTeleport the pan starts from
        // the last drawn position, so the view scrolls there instead of jumping.
        if (!panning) {
            panX = clampView(viewX, pixelWidth, 176);
            panY = clampView(viewY, pixelHeight, 208);
            panning = true;
            if (mirrorTeleport) {
                viewX = shownX;
                viewY = shownY;
            }
        }
        // 8 pixels per frame on each axis, ending on the target exactly: 0 to 20 goes 8, 16, 20.
        viewX = stepToward(viewX, panX, 8);
        viewY = stepToward(viewY, panY, 8);
        // Clearing visible stops update(false) from stepping again; held keeps the follow off at
        // the target.
        if (viewX == panX && viewY == panY) {
            panning = false;
            visible = false;
            held = true;
        }
    }

    /**
     * Never overshoots: within one step of the target it returns the target itself.
     */
    private static int stepToward(int v, int target, int step) {
        if (v < target) {
            return Math.min(v + step, target);
        }
        if (v > target) {
            return Math.max(v - step, target);
        }
        return v;
    }

    public void drawBackground() {
        Graphics g = screen.bufferGraphics;
        // The whole screen is cleared first, so a blackScreen and the border round a small centred
        // map both show black.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        needsRefresh = false;
        // Recorded even when nothing more is drawn; a mirrorTeleport pan starts from here.
        shownX = viewX;
        shownY = viewY;
        if (blackScreen || tiles == null) {
            return;
        }
        // A negative view (small map) starts at column and row 0. The last visible pixel is 175 or
        // 207, clamped to the map. With 16-pixel tiles and viewX 144, columns 9 to 19 are drawn.
        int c0 = viewX > 0 ? viewX / tileWidth : 0;
        int r0 = viewY > 0 ? viewY / tileHeight : 0;
        int c1 = Math.min(columns - 1, (viewX + 175) / tileWidth);
        int r1 = Math.min(rows - 1, (viewY + 207) / tileHeight);
        // Cells per tile-set row. It is 0 with no tile set, or with an image narrower than one
        // tile, and then every cell is drawn in its palette colour.
        int cells = tileSet != null ? tileSet.getWidth() / tileWidth : 0;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // Read unsigned, so pictures range 0..255.
                int pic = pictures[r * columns + c] & 0xff;
                int dx = c * tileWidth - viewX;
                int dy = r * tileHeight - viewY;
                // A cell whose tile-set row lies below the image falls back to a colour. With 8
                // cells per row and 16-pixel tiles, picture 20 is taken from x 64, y 32.
                if (cells > 0 && (pic / cells + 1) * tileHeight <= tileSet.getHeight()) {
                    g.drawRegion(tileSet, pic % cells * tileWidth, pic / cells * tileHeight, tileWidth, tileHeight, 0,
                            dx, dy, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The modulo lets any picture value pick a colour; the palette always has at
                    // least one entry.
                    g.setColor(palette[pic % palette.length]);
                    g.fillRect(dx, dy, tileWidth, tileHeight);
                }
            }
        }
    }

    // First step of a level load: music off, camera free.
    public void setLoading(boolean loading) {
        // false does nothing.
        if (loading) {
            GameUtil.stopSound();
            visible = false;
            panning = false;
            held = false;
        }
    }

    // Loads the tile map (music track, whether walking starts battles) of levelId from the map file.
    public void loadMusic(String path, int levelId) {
        // A missing resource or a levelId outside 0..count-1 leaves offset 0 and gives the no-map
        // level.
        byte[] bytes = ByteReader.readResource(path);
        ByteReader in = bytes == null ? null : new ByteReader(bytes);
        int offset = 0;
        if (in != null) {
            int count = in.readShort();
            if (levelId >= 0 && levelId < count) {
                // Each level has one s32 entry after the s16 count; levelId * 4 skips the entries
                // before it.
                in.skip(levelId * 4);
                offset = in.readInt();
            }
        }
        if (offset <= 0) {
            // no map: one screen of open floor
            setSize(11, 13, 16, 16);
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = -1;
            }
            palette = new int[] { DEFAULT_COLOUR };
            tileSet = null;
            musicTrack = -1;
            GameCanvas.stepBattles = false;
            return;
        }
        // The reads below must follow the field order of the level layout above.
        in.seek(offset);
        int columnCount = in.readShort();
        int rowCount = in.readShort();
        int cellWidth = in.readShort();
        int cellHeight = in.readShort();
        // Sizes the tiles and pictures arrays the loops below fill, so it must come before them.
        setSize(columnCount, rowCount, cellWidth, cellHeight);
        musicTrack = in.readShort();
        // Only the value 1 turns step battles on.
        GameCanvas.stepBattles = in.readByte() == 1;
        String tileSetPath = in.readUTF();
        tileSet = tileSetPath.length() > 0 ? GameUtil.loadImage(tileSetPath) : null;
        int colours = in.readShort();
        // A map with no colours of its own uses the default one, so the palette is never empty.
        palette = colours > 0 ? new int[colours] : new int[] { DEFAULT_COLOUR };
        for (int i = 0; i < colours; i++) {
            palette[i] = in.readInt();
        }
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = in.readByte();
        }
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = in.readByte();
        }
        in.close();
    }

    /**
     * Every size is at least 1, so the divisions in drawBackground never divide by zero. The view
     * is reset to the map's corner.
     */
    private void setSize(int columnCount, int rowCount, int cellWidth, int cellHeight) {
        columns = Math.max(1, columnCount);
        rows = Math.max(1, rowCount);
        tileWidth = Math.max(1, cellWidth);
        tileHeight = Math.max(1, cellHeight);
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        tiles = new byte[columns * rows];
        pictures = new byte[columns * rows];
        viewX = 0;
        viewY = 0;
    }

    // Last step of a level load: start the level's music.
    public void startPlayback(boolean play) {
        // Syncing playedMode keeps updateMusic from starting the track a second time on the next
        // frame. With play false the level stays silent until musicMode changes.
        playedMode = musicMode;
        if (play && musicMode != 0 && musicTrack >= 0) {
            GameUtil.playSound(musicTrack);
        }
    }

    /**
     * Sets enabled only; the field visible is the pan request read by update(false).
     */
    public void setVisible(boolean visible) {
        enabled = visible;
        needsRefresh = true;
    }
}
