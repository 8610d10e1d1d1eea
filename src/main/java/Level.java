import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

// The current level: its map objects, entry points and chest flags.
// "/s" holds the scenes of all levels:
//   s16 N, N x s32 offset of level i (0 = none)
//   level: s16 E, E x (s16 x, s16 y) entry points;
//          s16 K, K x (u8 sprite = index into the "/z" names, u8 draw layer, object record read by GameObject.load)
public class Level {

    public static int[] collectedFlags = new int[16];
    private static int currentLevelId = -1;
    private static boolean restorePending = false;
    private static int restoreLevel;
    private static int restoreX;
    private static int restoreY;
    private static int restoreState;

    public Globals map;
    public GameObject[] objects = new GameObject[0];
    // the wandering monsters (kind 0): the map resets their chase on every return to the map
    public GameObject[] units = objects;
    public int objectCount = 0;
    public int levelId;
    public int entryX;
    public int entryY;
    public boolean transitionPending = false;
    public int flags;

    private String[] names;
    private int[] spawnPoints = new int[0];
    private Hashtable sprites = new Hashtable();
    private int[] order = new int[0];

    public Level(Globals map, String[] names) {
        this.map = map;
        this.names = names;
    }

    // Level load, step 1: drop the objects of the previous level.
    public void loadTiles() {
        objects = new GameObject[0];
        units = objects;
        objectCount = 0;
        spawnPoints = new int[0];
    }

    // Level load, step 2: forget the object references of the previous level.
    public void resetEntities() {
        GameObject.focusObject = null;
        for (int i = 0; i < GameObject.npcSlots.length; i++) {
            GameObject.npcSlots[i] = null;
        }
        for (int i = 0; i < GameObject.spawnSlots.length; i++) {
            GameObject.spawnSlots[i] = null;
        }
        GameObject.hasSpawned = false;
        GameObject.exitRequested = false;
        GameObject.chainPending = false;
        GameObject.pendingAction = -1;
        GameObject.menuOpen = false;
        transitionPending = false;
    }

    // Texts and scripts shared by all levels; read on the first load only.
    public void loadSave(String path, boolean firstTime) {
        if (firstTime || !Inventory.isLoaded()) {
            byte[] bytes = ByteReader.readResource(path);
            if (bytes != null) {
                Inventory.load(new ByteReader(bytes));
            }
        }
    }

    // Builds the objects of level id from the scene file.
    public void storeLevel(String path, int id) {
        levelId = id;
        currentLevelId = id;
        transitionPending = false;
        flags = id >= 0 && id < collectedFlags.length ? collectedFlags[id] : 0;
        byte[] bytes = ByteReader.readResource(path);
        if (bytes == null) {
            return;
        }
        ByteReader in = new ByteReader(bytes);
        int count = in.readShort();
        if (id < 0 || id >= count) {
            return;
        }
        in.skip(id * 4);
        int offset = in.readInt();
        if (offset <= 0) {
            return;
        }
        in.seek(offset);
        spawnPoints = new int[in.readShort() * 2];
        for (int i = 0; i < spawnPoints.length; i++) {
            spawnPoints[i] = in.readShort();
        }
        GameObject[] list = new GameObject[in.readShort()];
        for (int i = 0; i < list.length; i++) {
            int spriteIndex = in.readUnsignedByte();
            int layer = in.readUnsignedByte();
            GameObject o = new GameObject(this, names);
            o.load(in, layer);
            o.sprite = sprite(spriteIndex, o.kind);
            list[i] = o;
        }
        in.close();
        objects = list;
        objectCount = list.length;
        units = monsters();
    }

    private GameObject[] monsters() {
        int n = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].kind == 0) {
                n++;
            }
        }
        GameObject[] list = new GameObject[n];
        n = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].kind == 0) {
                list[n++] = objects[i];
            }
        }
        return list;
    }

    private SpriteData sprite(int index, int kind) {
        String path;
        if (names != null && index < names.length) {
            path = names[index];
        } else if (kind == 0) {
            path = "/spr_m0";
        } else if (kind >= 1 && kind <= 4) {
            path = "/spr_h" + (kind - 1);
        } else if (kind == 7) {
            path = "/spr_e";
        } else if (kind == 17 || kind == 18) {
            path = "/spr_c";
        } else if (kind == 5 || kind == 6 || kind == 13) {
            path = "/spr_d";
        } else {
            path = "/spr_n";
        }
        SpriteData s = (SpriteData) sprites.get(path);
        if (s == null) {
            s = new SpriteData(path, 0, true);
            sprites.put(path, s);
        }
        return s;
    }

    // After the data: start every object's animation; put the player back where a loaded game left it.
    public void saveProgress() {
        for (int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            if (o.state >= 0 && o.state < o.sprite.palette.length && o.sprite.palette[o.state].length > 0) {
                o.setState(o.state, true);
            }
        }
        if (restorePending && restoreLevel == levelId && GameObject.playerObject != null) {
            GameObject.playerObject.x = restoreX;
            GameObject.playerObject.y = restoreY;
            GameObject.playerObject.setState(restoreState, false);
        }
        restorePending = false;
    }

    public void updateCamera() {
        map.snapToPlayer();
    }

    // {x, y} of entry point index (the first one, or the player's place, when there is no such point).
    public int[] findSpawn(int index) {
        if (index >= 0 && index * 2 + 1 < spawnPoints.length) {
            return new int[] { spawnPoints[index * 2], spawnPoints[index * 2 + 1] };
        }
        if (spawnPoints.length >= 2) {
            return new int[] { spawnPoints[0], spawnPoints[1] };
        }
        GameObject p = GameObject.playerObject;
        return p == null ? new int[] { 0, 0 } : new int[] { p.x, p.y };
    }

    // Draws the active objects by layer, then from back to front; animate = advance their animations.
    public void draw(boolean animate) {
        if (order.length < objects.length) {
            order = new int[objects.length];
        }
        int n = 0;
        for (int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            if (!o.active || !o.visible) {
                continue;
            }
            int k = n++;
            while (k > 0 && behind(o, objects[order[k - 1]])) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = i;
        }
        Graphics g = map.screen.bufferGraphics;
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < n; i++) {
            GameObject o = objects[order[i]];
            if (!Globals.blackScreen) {
                o.draw(map.screen, map.viewX, map.viewY);
            }
            if (animate) {
                o.advanceFrame();
            }
        }
    }

    private static boolean behind(GameObject a, GameObject b) {
        // at the same depth the player stays in front
        return a.layer < b.layer || a.layer == b.layer && (a.y < b.y || a.y == b.y && b == GameObject.playerObject);
    }

    // One map tick: movement of the active objects, then their behaviour (which pushes a mover back out
    // of the walls it entered and reads the keys for the next step), then the followers retrace where
    // their leads stand now, then the actions they asked for.
    public void updateActors() {
        int starter = -1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].active && objects[i].targetObject == null) {
                objects[i].update();
            }
        }
        for (int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            if (o.active) {
                boolean before = GameObject.hasSpawned;
                o.tickBehavior();
                if (!before && GameObject.hasSpawned && o.kind == 0) {
                    starter = i;
                }
            }
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].active && objects[i].targetObject != null) {
                objects[i].update();
            }
        }
        if (starter >= 0) {
            // the monster that starts the battle rests afterwards (pendingAction indexes units)
            objects[starter].awake = false;
            for (int i = 0; i < units.length; i++) {
                if (units[i] == objects[starter]) {
                    GameObject.pendingAction = i;
                }
            }
        }
        if (GameObject.exitRequested) {
            GameObject.exitRequested = false;
            if (GameCanvas.currentState == 3) {
                // a door stored the target in levelId/entryX/entryY: script 0 reloads (command 37)
                Inventory.addItem(GameObject.rewardMessageId);
                GameCanvas.instance.setState(9);
            }
        }
    }

    public void release() {
        for (int i = 0; i < objects.length; i++) {
            objects[i].release();
        }
        loadTiles();
        sprites.clear();
    }

    public void pause() {
        GameUtil.stopSound();
    }

    public static void reset() {
        for (int i = 0; i < collectedFlags.length; i++) {
            collectedFlags[i] = 0;
        }
        restorePending = false;
    }

    public static void writeState(DataOutputStream out) throws IOException {
        out.writeShort(collectedFlags.length);
        for (int i = 0; i < collectedFlags.length; i++) {
            out.writeInt(collectedFlags[i]);
        }
        GameObject p = GameObject.playerObject;
        out.writeShort(p == null ? -1 : currentLevelId);
        out.writeShort(p == null ? 0 : p.x);
        out.writeShort(p == null ? 0 : p.y);
        out.writeByte(p == null ? 0 : p.state % 8);
    }

    public static void readState(DataInputStream in) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < collectedFlags.length) {
                collectedFlags[i] = v;
            }
        }
        restoreLevel = in.readShort();
        restoreX = in.readShort();
        restoreY = in.readShort();
        restoreState = in.readByte();
        restorePending = restoreLevel >= 0;
    }
}
