import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item record (/it).
 *
 * Record layout (big-endian, after the s16 count of the file):
 *   s16 id, UTF name, UTF description, s16 price,
 *   s8 type (0 medicine, 1 skill book, 2 quest item), s8 category (target scope 0..5), s8 targetCount,
 *   bool includesFallen, s8 fieldOnly (!= 0: not usable in battle), bool consumesTurn, bool hidden (flee item),
 *   s16 hpRestore, s16 innerRestore, s16 revivePercent (HP % given to a fallen target),
 *   s16 power (damage dealt to enemies), s16 skillId (skill taught by a book, -1 none),
 *   s8 requiredRole (hero id allowed to read a book, 4 = any)
 */
public class TileInfo extends DataRecord {
    public static TileInfo[] EMPTY = new TileInfo[0];

    public int targetCount = 1;
    public boolean includesFallen;
    public int fieldOnly;
    public boolean consumesTurn = true;
    public boolean hidden;
    public int skillId = -1;
    public int hpRestore;
    public int innerRestore;
    public int revivePercent;
    public int power;
    public int requiredRole = 4;

    public TileInfo() {
    }

    public void readFromStream(DataInputStream in) {
        try {
            readHead(in);
            category = in.readByte();
            targetCount = in.readByte();
            includesFallen = in.readBoolean();
            fieldOnly = in.readByte();
            consumesTurn = in.readBoolean();
            hidden = in.readBoolean();
            hpRestore = in.readShort();
            innerRestore = in.readShort();
            revivePercent = in.readShort();
            power = in.readShort();
            skillId = in.readShort();
            requiredRole = in.readByte();
        } catch (IOException e) {
        }
    }
}
