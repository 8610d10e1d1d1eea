/*
 * Draws each frame into a fixed 176x208 off-screen image and paints it at the top-left corner, and
 * turns key events into bit masks. Key events arrive on the UI thread and are merged into held and
 * new-press masks under a lock. The game loop calls updateKeyState() at frame start, asks
 * wasKeyPressed, isKeyHeld and the helpers built on them, then calls clearReleasedKeys() at frame
 * end. flush() pushes the buffer to the display once per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// The MIDP canvas: a 176x208 off-screen buffer and the key state of the game.
public class GameScreen extends Canvas {
    /**
     * Each game key owns one distinct bit, so several keys fit in one int and a mask can test
     * several at once.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_POUND_BIT = 2;
    private static final int KEY_RIGHT = 4;
    private static final int KEY_NINE = 8;
    private static final int KEY_DOWN = 16;
    private static final int KEY_STAR_BIT = 32;
    private static final int KEY_LEFT = 64;
    private static final int KEY_ONE = 128;
    private static final int KEY_FIRE = 256;
    private static final int KEY_ZERO = 1024;
    private static final int KEY_SOFT_LEFT = 4096;
    private static final int KEY_SOFT_RIGHT = 8192;

    private static final int SOFT_LEFT_CODE = -6;
    private static final int SOFT_RIGHT_CODE = -7;

    public static Font font;
    public static int width = 176;
    public static int height = 208;
    // true on devices whose 确定 key is the right soft key
    public static boolean softKeysSwapped = false;
    // keys pressed in the current frame (!= 0: a key was pressed)
    public static int pressedKeys = 0;

    /**
     * Guards the key masks, which the UI event thread writes and the game loop latches.
     */
    private static final Object lock = new Object();
    // keys physically down now
    private static int heldKeys = 0;
    // keys pressed since the last updateKeyState()
    private static int newKeys = 0;
    // keys down during the current frame (held, or pressed and already released)
    private static int frameHeld = 0;

    public Graphics bufferGraphics;
    private Image buffer;

    public GameScreen(MIDlet midlet) {
        setFullScreenMode(true);
        buffer = Image.createImage(176, 208);
        bufferGraphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 208);
        // The key state is static, so it is cleared here rather than inherited from an earlier
        // canvas.
        resetKeys();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        // A full-screen canvas may be larger than the buffer; the strips right of and below it are
        // painted black, and the buffer is drawn unscaled at the origin.
        if (w > 176) {
            g.fillRect(176, 0, w - 176, h);
        }
        if (h > 208) {
            g.fillRect(0, 208, w, h - 208);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Copies the buffer to the display; once per frame.
    public void flush() {
        // serviceRepaints waits until the pending paint has run, so the buffer is on screen before
        // the next frame draws over it.
        repaint();
        serviceRepaints();
    }

    // Graphics.drawRegion with Nokia-style transforms: 8192 mirror, 16384 flip, 90/180/270 counter-clockwise.
    public void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        if (img == null) {
            return;
        }
        // The source rectangle is clipped to the image; dx and dy are not moved. For example,
        // sx=-4 and w=20 on a 16-pixel-wide image become sx=0 and w=16.
        if (sx < 0) {
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            sy = 0;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        // A region wholly outside the image draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, toSpriteTransform(transform), dx, dy, anchor);
    }

    /**
     * Bits 0 to 12 hold the rotation in degrees, taken modulo 360. A flip is treated as a mirror
     * plus a 180° turn. Counter-clockwise angles map to Sprite's clockwise constants. For example,
     * 16384|90 gives mirror with rotation 270, which returns TRANS_MIRROR_ROT90. Any angle other
     * than 90, 180 or 270 is drawn unrotated.
     */
    static int toSpriteTransform(int transform) {
        boolean mirror = (transform & 8192) != 0;
        int rotation = (transform & 8191) % 360;
        if ((transform & 16384) != 0) {
            mirror = !mirror;
            rotation = (rotation + 180) % 360;
        }
        if (!mirror) {
            switch (rotation) {
                case 90:
                    return Sprite.TRANS_ROT270;
                case 180:
                    return Sprite.TRANS_ROT180;
                case 270:
                    return Sprite.TRANS_ROT90;
                default:
                    return Sprite.TRANS_NONE;
            }
        }
        switch (rotation) {
            case 90:
                return Sprite.TRANS_MIRROR_ROT270;
            case 180:
                return Sprite.TRANS_MIRROR_ROT180;
            case 270:
                return Sprite.TRANS_MIRROR_ROT90;
            default:
                return Sprite.TRANS_MIRROR;
        }
    }

    // Game key bit of a key code (0 = not a game key).
    int keyMask(int keyCode) {
        // Digit keys and the codes -1 to -5 share bits with the directions and fire, so either key
        // gives the same input.
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                return KEY_UP;
            case KEY_NUM8:
            case -2:
                return KEY_DOWN;
            case KEY_NUM4:
            case -3:
                return KEY_LEFT;
            case KEY_NUM6:
            case -4:
                return KEY_RIGHT;
            case KEY_NUM5:
            case -5:
                return KEY_FIRE;
            case KEY_NUM1:
                return KEY_ONE;
            case KEY_NUM9:
                return KEY_NINE;
            case KEY_NUM0:
                return KEY_ZERO;
            case KEY_STAR:
                return KEY_STAR_BIT;
            case KEY_POUND:
                return KEY_POUND_BIT;
            case SOFT_LEFT_CODE:
                return KEY_SOFT_LEFT;
            case SOFT_RIGHT_CODE:
                return KEY_SOFT_RIGHT;
            default:
                break;
        }
        // Unmatched non-negative codes are characters, never game keys. Negative codes are tried
        // through getGameAction, and a code it rejects with an exception counts as no key.
        if (keyCode >= 0) {
            return 0;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyMask(keyCode);
        if (bit == 0) {
            return;
        }
        // A press sets both masks, so a tap still counts in the next frame even if it is released
        // first.
        synchronized (lock) {
            heldKeys |= bit;
            newKeys |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyMask(keyCode);
        if (bit == 0) {
            return;
        }
        synchronized (lock) {
            // Only the held bit is cleared; the new-press bit waits for updateKeyState().
            heldKeys &= ~bit;
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            // Releases can go unreported while the canvas is hidden, so held keys are dropped to
            // avoid keys that stay stuck down.
            heldKeys = 0;
        }
    }

    // Latches the keys pressed since the last frame; called at frame start.
    public static void updateKeyState() {
        synchronized (lock) {
            pressedKeys = newKeys;
            newKeys = 0;
            // Pressed bits are ORed in, so a key tapped and released between frames still reads as
            // held for this frame. For example, a FIRE tap gives heldKeys 0 and newKeys 256, so
            // frameHeld becomes 256.
            frameHeld = heldKeys | pressedKeys;
        }
    }

    // Clears this frame's pressed bits and forgets keys released meanwhile; called at frame end.
    public static void clearReleasedKeys() {
        synchronized (lock) {
            // Pressed bits last one frame only; frameHeld falls back to the keys still physically
            // down.
            pressedKeys = 0;
            frameHeld = heldKeys;
        }
    }

    private static void resetKeys() {
        synchronized (lock) {
            heldKeys = 0;
            newKeys = 0;
            pressedKeys = 0;
            frameHeld = 0;
        }
    }

    // Pressed this frame: any bit of mask.
    public static boolean wasKeyPressed(int mask) {
        // True if any bit of mask matches. For example, KEY_UP|KEY_FIRE is true for either key.
        return (pressedKeys & mask) != 0;
    }

    // Down during this frame: any bit of mask.
    public static boolean isKeyHeld(int mask) {
        return (frameHeld & mask) != 0;
    }

    // 确定: the soft key under the confirm label, or the centre/5 key.
    public static boolean isSoftRightPressed() {
        // The left soft key confirms unless softKeysSwapped is set; fire confirms in both cases.
        return wasKeyPressed((softKeysSwapped ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT) | KEY_FIRE);
    }

    // 返回/取消: the soft key under the back label.
    public static boolean isSoftLeftPressed() {
        return wasKeyPressed(softKeysSwapped ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
    }

    public static boolean isAnyKeyPressed() {
        // Only mapped keys can set a bit, so unmapped keys never count here.
        return pressedKeys != 0;
    }

    public static boolean isUpPressed() {
        return wasKeyPressed(KEY_UP);
    }

    public static boolean isDownPressed() {
        return wasKeyPressed(KEY_DOWN);
    }

    public static boolean isLeftPressed() {
        return wasKeyPressed(KEY_LEFT);
    }

    public static boolean isRightPressed() {
        return wasKeyPressed(KEY_RIGHT);
    }
}
