import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment record (/ad). type = slot 0..3.
 *
 * Record layout (big-endian, after the s16 count of the file):
 *   s16 id, UTF name, UTF description, s16 price, s8 slot,
 *   s8 requiredCategory (hero category, 2 = any), s8 requiredRole (hero id, 4 = any), s16 requiredLevel,
 *   6 x s16 bonuses (min attack, max attack, defence, dodge x100, crit x100, max HP),
 *   s16 extraBonus (max inner power)
 */
public class Equipment extends DataRecord {
    public static Equipment[] table = new Equipment[0];

    public int[] bonuses = new int[6];
    public int extraBonus;
    public int requiredLevel;
    public int requiredCategory = 2;
    public int requiredRole = 4;

    public Equipment() {
    }

    public void readFromStream(DataInputStream in) {
        try {
            readHead(in);
            requiredCategory = in.readByte();
            requiredRole = in.readByte();
            requiredLevel = in.readShort();
            for (int i = 0; i < 6; i++) {
                bonuses[i] = in.readShort();
            }
            extraBonus = in.readShort();
        } catch (IOException e) {
        }
    }
}
