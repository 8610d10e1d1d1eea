import java.io.DataInputStream;
import java.io.IOException;

/**
 * Skill record (/sd). Skills come in families of five ids: id / 5 = family, id % 5 + 1 = skill level.
 * category 0 = normal skill paid with inner power costs[2]; otherwise a special paid with rage costs[4].
 * statChanges follow the stat order (min attack, max attack, defence, dodge x100, crit x100, HP):
 * statChanges[5] < 0 is the skill's damage (added to the caster's attack roll), > 0 extra healing;
 * [0..4] with defenseBoost/attackBoost/aggroBoost are bonuses held for `duration` rounds.
 *
 * Record layout (big-endian, after the s16 count of the file):
 *   UTF name, UTF description, UTF usage, UTF effect, s8 tier, s8 category, s8 passive,
 *   5 x s16 costs, s8 targetScope, s8 targetCount, bool includesFallen, s8 range, s8 radius,
 *   s16 duration, 6 x s16 statChanges, s16 defenseBoost, s16 aggroBoost, s16 attackBoost,
 *   s16 healing, s16 restoring (inner power), s16 reviving (HP % given to a fallen target)
 */
public class Item extends Copyable {
    public static Item[] table = new Item[0];

    public int targetScope;
    public int targetCount = 1;
    public boolean includesFallen;
    public int range;
    public int radius;
    public int[] costs = new int[5];
    public int duration;
    public int[] statChanges = new int[6];
    public int defenseBoost;
    public int aggroBoost;
    public int attackBoost;
    public int category;
    public int passive;
    public int healing;
    public int restoring;
    public int reviving;
    public int tier;
    public String usage = "";
    public String effect = "";

    public Item() {
    }

    public void readFrom(DataInputStream in) {
        try {
            name = in.readUTF();
            description = in.readUTF();
            usage = in.readUTF();
            effect = in.readUTF();
            tier = in.readByte();
            category = in.readByte();
            passive = in.readByte();
            for (int i = 0; i < costs.length; i++) {
                costs[i] = in.readShort();
            }
            targetScope = in.readByte();
            targetCount = in.readByte();
            includesFallen = in.readBoolean();
            range = in.readByte();
            radius = in.readByte();
            duration = in.readShort();
            for (int i = 0; i < 6; i++) {
                statChanges[i] = in.readShort();
            }
            defenseBoost = in.readShort();
            aggroBoost = in.readShort();
            attackBoost = in.readShort();
            healing = in.readShort();
            restoring = in.readShort();
            reviving = in.readShort();
        } catch (IOException e) {
        }
    }

    // True when the skill changes stats for some rounds (message "防御提升"/"攻击提升"/"仇恨值提升").
    boolean hasBonus() {
        if (defenseBoost != 0 || attackBoost != 0 || aggroBoost != 0) {
            return true;
        }
        for (int i = 0; i < 5; i++) {
            if (statChanges[i] != 0) {
                return true;
            }
        }
        return false;
    }
}
