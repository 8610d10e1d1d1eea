import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite definition: frame rectangles in one bitmap and, per animation state, a list of
// entries (ticks << 10) | frameId.
//   UTF  bitmap path
//   s16  F, F x (s16 sx, sy, w, h, ox, oy)   source rectangle; (ox, oy) = top-left relative to the anchor
//   s16  S, S x (s16 n, n x s16 entry)
public class SpriteData {

    public short[][] palette;
    public Image bitmap;
    private short[] frameTable = new short[0];
    private String bitmapPath;
    private int variant;

    public SpriteData(String path, int variant, boolean loadNow) {
        this.variant = variant;
        byte[] bytes = ByteReader.readResource(path);
        if (bytes == null) {
            // a missing file still gives one empty-looking state so setState() does not fail
            palette = new short[][] { { (short) (1 << 10) } };
            frameTable = new short[6];
            return;
        }
        ByteReader in = new ByteReader(bytes);
        bitmapPath = in.readUTF();
        int count = in.readShort();
        frameTable = new short[count * 6];
        for (int i = 0; i < frameTable.length; i++) {
            frameTable[i] = in.readShort();
        }
        int states = in.readShort();
        palette = new short[states][];
        for (int s = 0; s < states; s++) {
            palette[s] = new short[in.readShort()];
            for (int k = 0; k < palette[s].length; k++) {
                palette[s][k] = in.readShort();
            }
        }
        in.close();
        if (loadNow) {
            loadBitmap(variant);
        }
    }

    // Loads the bitmap. The variant (palette swap) is kept but every variant uses the same image.
    public void loadBitmap(int variant) {
        this.variant = variant;
        bitmap = null;
        if (bitmapPath == null || bitmapPath.length() == 0) {
            return;
        }
        InputStream in = GameCanvas.class.getResourceAsStream(bitmapPath);
        if (in == null) {
            return;
        }
        try {
            bitmap = Image.createImage(in);
        } catch (IOException e) {
            bitmap = null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // Frame rectangles, six shorts per frame (sx, sy, w, h, ox, oy).
    public short[] frameData() {
        return frameTable;
    }

    // Paints frame frameId with its anchor at (x, y) of the screen buffer.
    public void draw(GameScreen screen, int x, int y, boolean mirror, boolean flipV, int frameId) {
        if (bitmap == null) {
            loadBitmap(variant);
            if (bitmap == null) {
                return;
            }
        }
        int base = frameId * 6;
        if (base < 0 || base + 6 > frameTable.length) {
            return;
        }
        int sx = frameTable[base];
        int sy = frameTable[base + 1];
        int w = frameTable[base + 2];
        int h = frameTable[base + 3];
        int ox = frameTable[base + 4];
        int oy = frameTable[base + 5];
        if (sx < 0 || sy < 0 || w <= 0 || h <= 0) {
            return;
        }
        if (sx + w > bitmap.getWidth()) {
            w = bitmap.getWidth() - sx;
        }
        if (sy + h > bitmap.getHeight()) {
            h = bitmap.getHeight() - sy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        int dx = mirror ? x - ox - w : x + ox;
        int dy = flipV ? y - oy - h : y + oy;
        int transform = Sprite.TRANS_NONE;
        if (mirror && flipV) {
            transform = Sprite.TRANS_ROT180;
        } else if (mirror) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        Graphics g = screen.bufferGraphics;
        g.drawRegion(bitmap, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        bitmap = null;
    }
}
