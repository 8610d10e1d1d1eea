import java.io.UnsupportedEncodingException;

/**
 * A monster (record of /md). typeId = its own index in /md (selects its battle sprite).
 * experience = experience it is worth, money = silver it drops.
 *
 * Record layout (big-endian; every string = u16 byte length + UTF-8 bytes):
 *   str name, str description, str spriteName, s16 typeId, s16 spriteFrame, s16 spriteWidth, s16 spriteHeight,
 *   s16 level, 6 x s16 stats (min attack, max attack, defence, dodge x100, crit x100, HP > 0),
 *   s16 speedRate (!= 0), s16 critChance (quote chance 0..99), s8 skillType, str actionText,
 *   s16 experience, s16 money, s16 dropItem (/it id, -1 none), s8 dropItemChance (%),
 *   s16 dropEquip (/ad id, -1 none), s8 dropEquipChance (%), s8 skillUseChance (%),
 *   s8 n, n x (s16 skill id, s8 chance %)
 * The /md2 offsets give the byte length of each record.
 */
public class AnimationData extends Entity {
    public static AnimationData[] ALL = new AnimationData[0];
    // enemy battle positions {x, y} (slot order of BattleScreen.formationIndex)
    public static int[][] formationPositions = {{48, 100}, {38, 130}, {48, 160}, {16, 115}, {16, 145}};

    public int skillUseChance;
    public int[] skillChances = new int[0];
    int level = 1;
    int money;
    int dropItem = -1;
    int dropItemChance;
    int dropEquip = -1;
    int dropEquipChance;

    public AnimationData() {
    }

    public void readFromReader(ByteReader in) {
        name = readString(in);
        description = readString(in);
        spriteName = readString(in);
        typeId = in.readShort();
        spriteFrame = in.readShort();
        spriteWidth = in.readShort();
        spriteHeight = in.readShort();
        level = in.readShort();
        for (int i = 0; i < 6; i++) {
            attributes[i] = in.readShort();
            stats[i] = attributes[i];
        }
        speedRate = in.readShort();
        if (speedRate == 0) {
            speedRate = 1;
        }
        critChance = in.readShort();
        skillType = in.readByte();
        actionText = readString(in);
        experience = in.readShort();
        money = in.readShort();
        dropItem = in.readShort();
        dropItemChance = in.readByte();
        dropEquip = in.readShort();
        dropEquipChance = in.readByte();
        skillUseChance = in.readByte();
        int count = in.readByte();
        skills = new short[count];
        skillChances = new int[count];
        for (int i = 0; i < count; i++) {
            skills[i] = in.readShort();
            skillChances[i] = in.readByte();
        }
        alive = attributes[5] > 0;
    }

    private static String readString(ByteReader in) {
        int length = in.readShort() & 0xffff;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = in.readByte();
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    // Fresh fighter for one battle, with its own arrays and no sprite object.
    public AnimationData copy() {
        AnimationData c = new AnimationData();
        c.name = name;
        c.description = description;
        c.spriteName = spriteName;
        c.typeId = typeId;
        c.spriteFrame = spriteFrame;
        c.spriteWidth = spriteWidth;
        c.spriteHeight = spriteHeight;
        c.level = level;
        c.id = id;
        c.rank = rank;
        for (int i = 0; i < 6; i++) {
            c.attributes[i] = attributes[i];
            c.stats[i] = attributes[i];
        }
        c.speedRate = speedRate;
        c.critChance = critChance;
        c.skillType = skillType;
        c.actionText = actionText;
        c.experience = experience;
        c.money = money;
        c.dropItem = dropItem;
        c.dropItemChance = dropItemChance;
        c.dropEquip = dropEquip;
        c.dropEquipChance = dropEquipChance;
        c.skillUseChance = skillUseChance;
        c.skills = new short[skills.length];
        c.skillChances = new int[skillChances.length];
        for (int i = 0; i < skills.length; i++) {
            c.skills[i] = skills[i];
        }
        for (int i = 0; i < skillChances.length; i++) {
            c.skillChances[i] = skillChances[i];
        }
        c.alive = c.attributes[5] > 0;
        return c;
    }
}
