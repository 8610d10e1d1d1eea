import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Script interpreter. A script is a byte string of commands: u8 command, u8 argc, argc x s16.
// Commands of GameCanvas.executeCommand are passed on; these free ids are handled here
// (jump targets are byte offsets in the script):
//   0 end                        11 if var[v] == n jump t    12 if var[v] >= n jump t
//  17 var[v] = n                 21 var[v] += n              22 story flag[i] = n
//  25 state[i] = n
public class Inventory {

    public static int[] state = new int[8];
    public static byte[] vars = new byte[64];
    public static int stage = 3;
    public static Vector textTable = new Vector();

    private static byte[][] scripts = null;
    private static byte[] code = null;
    private static int pc = 0;

    // Texts and scripts of the game ("/a"): s16 T, T x UTF; s16 S, S x (s16 length, bytes).
    public static void load(ByteReader in) {
        textTable = new Vector();
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            textTable.addElement(in.readUTF());
        }
        count = in.readShort();
        scripts = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] s = new byte[in.readShort() & 0xffff];
            for (int k = 0; k < s.length; k++) {
                s[k] = in.readByte();
            }
            scripts[i] = s;
        }
    }

    public static boolean isLoaded() {
        return scripts != null;
    }

    // Starts script scriptId; the caller then enters state 9, where refresh() runs it.
    public static void addItem(int scriptId) {
        code = script(scriptId);
        pc = 0;
    }

    private static byte[] script(int id) {
        if (scripts == null || id < 0 || id >= scripts.length) {
            return null;
        }
        return scripts[id];
    }

    // Runs commands until one opens an overlay (GameCanvas.frameIndex != 0) or the script ends.
    public static void refresh() {
        int steps = 0;
        while (GameCanvas.frameIndex == 0 && GameCanvas.currentState == 9) {
            if (code == null || pc + 2 > code.length) {
                finish();
                return;
            }
            if (++steps > 256) {
                return; // a script looping without a blocking command: go on next frame
            }
            int command = code[pc] & 0xff;
            int argc = code[pc + 1] & 0xff;
            short[] args = new short[Math.max(argc, 8)];
            for (int i = 0; i < argc; i++) {
                int at = pc + 2 + i * 2;
                args[i] = (short) (((code[at] & 0xff) << 8) | (code[at + 1] & 0xff));
            }
            pc += 2 + argc * 2;
            switch (command) {
                case 0:
                    code = null;
                    break;
                case 11:
                    if (vars[args[0]] == args[1]) {
                        pc = args[2];
                    }
                    break;
                case 12:
                    if (vars[args[0]] >= args[1]) {
                        pc = args[2];
                    }
                    break;
                case 17:
                    vars[args[0]] = (byte) args[1];
                    break;
                case 21:
                    vars[args[0]] = (byte) Math.max(-128, Math.min(127, vars[args[0]] + args[1]));
                    break;
                case 22:
                    GameUtil.flags[args[0]] = (byte) args[1];
                    break;
                case 25:
                    state[args[0]] = args[1];
                    break;
                default:
                    GameCanvas.instance.executeCommand(command, args);
                    break;
            }
        }
    }

    // End of a script: back to the map, or to the shop screen an NPC opened (stage 8).
    private static void finish() {
        code = null;
        int next = stage == 8 ? 8 : 3;
        stage = 3;
        GameCanvas.instance.setState(next);
    }

    public static void reset() {
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        stage = 3;
        code = null;
    }

    public static void writeState(DataOutputStream out) throws IOException {
        out.writeShort(vars.length);
        out.write(vars, 0, vars.length);
        out.writeShort(state.length);
        for (int i = 0; i < state.length; i++) {
            out.writeInt(state[i]);
        }
    }

    public static void readState(DataInputStream in) throws IOException {
        reset();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            byte b = in.readByte();
            if (i < vars.length) {
                vars[i] = b;
            }
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            int v = in.readInt();
            if (i < state.length) {
                state[i] = v;
            }
        }
    }
}
