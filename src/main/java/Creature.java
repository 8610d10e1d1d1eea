import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A hero (record of /md1). id = hero id (role), index in instances and in the party ids.
 * Max stats are computed from the level: base + growth x (level - baseLevel) + bonuses + equipment.
 * mp/maxMp = rage (0..100, 300 in hard mode); innerPower/maxInnerPower = inner power (skill costs).
 *
 * Record layout (big-endian, after the s16 count of the file):
 *   UTF name, UTF description, s16 id, s16 typeId, s16 category,
 *   UTF spriteName, s16 spriteFrame, s16 spriteWidth, s16 spriteHeight,
 *   s16 level, s16 baseLevel (a new game starts every hero at baseLevel; keep level == baseLevel), s32 experience,
 *   6 x s16 stats at baseLevel, 6 x s16 growth per level, s16 inner power at baseLevel, s16 inner power growth,
 *   s16 maxMp (rage cap), s16 baseRate, s16 speedRate (!= 0), s16 critChance (quote chance 0..99),
 *   s8 skillType (0 quote before attacking, 1 quote when hit), UTF actionText, s16 aggro,
 *   s8 n + n x s16 starting equipment per slot (-1 empty; n = 4), s8 n + n x s16 starting skills
 */
public class Creature extends Entity {
    /**
     * Indexed by hero id; it also holds the index used in the party ids.
     */
    public static Creature[] instances = new Creature[0];
    // ally battle positions {x, y} (slot order of BattleScreen.formationIndex)
    public static int[][] formationPositions = {{130, 100}, {140, 130}, {130, 160}, {160, 115}, {160, 145}};

    public int level = 1;
    public int baseLevel = 1;
    public int category;
    public int mp;
    public int maxMp = 100;
    public int baseRate = 100;
    public int innerPower;
    public int maxInnerPower = 1;
    public int lastHp;
    public int lastMp;
    public short[] codes = {-1, -1, -1, -1};
    public short[] startEquipment = {-1, -1, -1, -1};
    public short[] startSkills = new short[0];
    public int[] extraStats = new int[3];
    public int aggro = 50;
    public int attackTimer;
    public boolean visible = true;
    public int statusTimer;
    public boolean initialized;

    /**
     * Base stats and growth are only read from the record. They are never saved, because
     * resetValues rebuilds the maxima from them.
     */
    private int[] baseStats = new int[6];
    private int[] growth = new int[6];
    private int baseInner;
    private int innerGrowth;
    // script bonuses: 6 stats, then max inner power
    private int[] bonus = new int[7];
    /**
     * Snapshot of the record values, taken at the end of readFromStream, that restart() returns
     * to.
     */
    private int startId;
    private int startExperience;
    private int startMaxMp = 100;
    private int startBaseRate = 100;
    private int startAggro = 50;

    public Creature() {
        spriteWidth = 16;
        spriteHeight = 40;
    }

    /**
     * A read error is swallowed: fields read so far keep the file's values, and the rest keep
     * their defaults before the snapshot is taken.
     */
    public void readFromStream(DataInputStream in) {
        try {
            name = in.readUTF();
            description = in.readUTF();
            id = in.readShort();
            typeId = in.readShort();
            category = in.readShort();
            spriteName = in.readUTF();
            spriteFrame = in.readShort();
            spriteWidth = in.readShort();
            spriteHeight = in.readShort();
            level = in.readShort();
            baseLevel = in.readShort();
            experience = in.readInt();
            for (int i = 0; i < 6; i++) {
                baseStats[i] = in.readShort();
            }
            for (int i = 0; i < 6; i++) {
                growth[i] = in.readShort();
            }
            baseInner = in.readShort();
            innerGrowth = in.readShort();
            maxMp = in.readShort();
            baseRate = in.readShort();
            speedRate = in.readShort();
            critChance = in.readShort();
            skillType = in.readByte();
            actionText = in.readUTF();
            aggro = in.readShort();
            startEquipment = new short[in.readByte()];
            for (int i = 0; i < startEquipment.length; i++) {
                startEquipment[i] = in.readShort();
            }
            startSkills = new short[in.readByte()];
            for (int i = 0; i < startSkills.length; i++) {
                startSkills[i] = in.readShort();
            }
        } catch (IOException e) {
        }
        startId = id;
        startExperience = experience;
        startMaxMp = maxMp;
        startBaseRate = baseRate;
        startAggro = aggro;
        // Copies, so equipping and learning never change the record's starting arrays that
        // restart() copies again.
        codes = copyOf(startEquipment);
        skills = copyOf(startSkills);
        resetValues();
        // resetValues only caps current HP and never raises it, so the hero starts at full HP
        // here.
        stats[5] = attributes[5];
        innerPower = maxInnerPower;
        alive = true;
    }

    // New game: back to the record (level = baseLevel, starting equipment and skills, full HP).
    void restart() {
        id = startId;
        level = baseLevel;
        experience = startExperience;
        maxMp = startMaxMp;
        baseRate = startBaseRate;
        aggro = startAggro;
        mp = 0;
        rank = 0;
        attackTimer = 0;
        buffTurns = 0;
        buffAggro = 0;
        for (int i = 0; i < buffBonus.length; i++) {
            buffBonus[i] = 0;
            statBonus[i] = 0;
        }
        for (int i = 0; i < bonus.length; i++) {
            bonus[i] = 0;
        }
        codes = copyOf(startEquipment);
        skills = copyOf(startSkills);
        // -1 means no status effect, the same value resetState and readHero use.
        statusEffect = -1;
        statusTurns = 0;
        resetValues();
        stats[5] = attributes[5];
        innerPower = maxInnerPower;
        alive = true;
    }

    // Full HP and inner power, revived, status cleared; recomputes the stats first when needsUpdate is set.
    public void resetState() {
        if (needsUpdate) {
            resetValues();
        }
        stats[5] = attributes[5];
        innerPower = maxInnerPower;
        alive = true;
        statusEffect = -1;
        statusTurns = 0;
        damage = 0;
        flags = 0;
    }

    // Recompute max stats and inner power from level, bonuses and equipment; current values are capped.
    public void resetValues() {
        // A level below baseLevel counts as baseLevel, so stats never drop under the record
        // values. Example: base 20, growth 3, level 5, baseLevel 1 gives 20 + 3 x 4 = 32 before
        // bonuses.
        int levels = level - baseLevel;
        if (levels < 0) {
            levels = 0;
        }
        for (int i = 0; i < 6; i++) {
            attributes[i] = baseStats[i] + growth[i] * levels + bonus[i];
        }
        maxInnerPower = baseInner + innerGrowth * levels + bonus[6];
        for (int k = 0; k < codes.length; k++) {
            int piece = codes[k];
            // Slots holding -1, an id outside Equipment.table or a null entry add nothing.
            if (piece >= 0 && piece < Equipment.table.length && Equipment.table[piece] != null) {
                Equipment e = Equipment.table[piece];
                for (int i = 0; i < 6; i++) {
                    attributes[i] += e.bonuses[i];
                }
                maxInnerPower += e.extraBonus;
            }
        }
        // Only the first five stats are floored at 0. HP (index 5) gets its own minimum of 1
        // below.
        for (int i = 0; i < 5; i++) {
            if (attributes[i] < 0) {
                attributes[i] = 0;
            }
        }
        // Keeps the maximum attack (index 1) at least the minimum attack (index 0) after negative
        // bonuses.
        if (attributes[1] < attributes[0]) {
            attributes[1] = attributes[0];
        }
        if (attributes[5] < 1) {
            attributes[5] = 1;
        }
        if (maxInnerPower < 1) {
            maxInnerPower = 1;
        }
        // Stats 0..4 are overwritten with the maxima. Index 5 is current HP and is only capped, so
        // damage taken survives a recompute.
        for (int i = 0; i < 5; i++) {
            stats[i] = attributes[i];
        }
        if (stats[5] > attributes[5]) {
            stats[5] = attributes[5];
        }
        if (innerPower > maxInnerPower) {
            innerPower = maxInnerPower;
        }
        extraStats[0] = speedRate * 10;
        extraStats[1] = critChance;
        extraStats[2] = aggro;
        needsUpdate = false;
    }

    // Raise the level by n and recompute the stats.
    public void applyLevelUps(int n) {
        // Returns without recomputing. A negative n lowers the level, which never goes below 1.
        if (n == 0) {
            return;
        }
        level += n;
        if (level < 1) {
            level = 1;
        }
        resetValues();
    }

    public void learnSkill(int skillId) {
        // Already known skills are ignored. A new one is appended, so existing slot indexes keep
        // their meaning.
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == skillId) {
                return;
            }
        }
        short[] grown = new short[skills.length + 1];
        for (int i = 0; i < skills.length; i++) {
            grown[i] = skills[i];
        }
        grown[skills.length] = (short) skillId;
        skills = grown;
    }

    public void upgradeSkill(int slot, int skillId) {
        // An out-of-range slot is ignored.
        if (slot >= 0 && slot < skills.length) {
            skills[slot] = (short) skillId;
        }
    }

    // Put piece id from the party bag into slot (-1 = take off); the piece worn before goes back to the bag.
    public void equip(int slot, int pieceId) {
        if (slot < 0 || slot >= codes.length) {
            return;
        }
        int old = codes[slot];
        // Re-equipping the same piece returns early, so the bag is not touched.
        if (old == pieceId) {
            return;
        }
        // Without a party the bag is left alone, but the slot still changes.
        if (old >= 0 && Game.party != null) {
            Game.party.addEquipment(old);
        }
        if (pieceId >= 0 && Game.party != null) {
            Game.party.removeEquipment(pieceId);
        }
        codes[slot] = (short) pieceId;
        resetValues();
    }

    // Candidate list of the status menu: index 0 = take off, else ids[index - 1].
    public void changeEquipment(int slot, int index, short[] ids) {
        if (index == 0) {
            equip(slot, -1);
        } else if (index - 1 < ids.length) {
            equip(slot, ids[index - 1]);
        }
    }

    public void addBonuses(int minAttack, int maxAttack, int defence, int dodge, int crit, int hp, int inner) {
        bonus[0] += minAttack;
        bonus[1] += maxAttack;
        bonus[2] += defence;
        bonus[3] += dodge;
        bonus[4] += crit;
        bonus[5] += hp;
        bonus[6] += inner;
        resetValues();
    }

    public void spendSkillCost(Item s) {
        // Cost signs are ignored: index 2 is taken from inner power, index 4 from rage, and each
        // is floored at 0.
        innerPower -= Math.abs(s.costs[2]);
        if (innerPower < 0) {
            innerPower = 0;
        }
        mp -= Math.abs(s.costs[4]);
        if (mp < 0) {
            mp = 0;
        }
    }

    /**
     * Returns the amount actually added. Example: max 50, current 45, amount 20 adds 5. A negative
     * amount adds 0.
     */
    protected int restoreInner(int amount) {
        int room = maxInnerPower - innerPower;
        if (amount > room) {
            amount = room;
        }
        if (amount < 0) {
            amount = 0;
        }
        innerPower += amount;
        return amount;
    }

    protected void gainRage(int amount) {
        mp += amount;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    protected void changeAggro(int amount) {
        aggro += amount;
    }

    // Experience for defeating enemy: its reward, halved when the party is 5+ levels above it, doubled with 双倍经验.
    public static int experienceFor(int[] partyLevels, Entity enemy) {
        int exp = enemy.experience;
        int enemyLevel = 1;
        if (enemy instanceof AnimationData) {
            enemyLevel = ((AnimationData) enemy).level;
        }
        if (partyLevels != null && partyLevels.length > 0) {
            int sum = 0;
            for (int i = 0; i < partyLevels.length; i++) {
                sum += partyLevels[i];
            }
            if (sum / partyLevels.length >= enemyLevel + 5) {
                exp /= 2;
            }
        }
        if (GameUtil.doubleExpState == 2) {
            exp *= 2;
        }
        if (exp < 1) {
            exp = 1;
        }
        return exp;
    }

    // Save: everything that changes in play.
    void writeHero(DataOutputStream out) throws IOException {
        // Field order and widths must match readHero exactly. The equipment and skill counts are
        // written as one byte each.
        out.writeShort(id);
        out.writeShort(level);
        out.writeInt(experience);
        out.writeInt(stats[5]);
        out.writeInt(innerPower);
        out.writeShort(mp);
        out.writeShort(maxMp);
        out.writeShort(baseRate);
        out.writeShort(rank);
        for (int i = 0; i < bonus.length; i++) {
            out.writeShort(bonus[i]);
        }
        out.writeByte(codes.length);
        for (int i = 0; i < codes.length; i++) {
            out.writeShort(codes[i]);
        }
        out.writeByte(skills.length);
        for (int i = 0; i < skills.length; i++) {
            out.writeShort(skills[i]);
        }
    }

    void readHero(DataInputStream in) throws IOException {
        id = in.readShort();
        level = in.readShort();
        experience = in.readInt();
        // HP and inner power are held in locals so they can be set after resetValues and capped to
        // the rebuilt maxima.
        int hp = in.readInt();
        int inner = in.readInt();
        mp = in.readShort();
        maxMp = in.readShort();
        baseRate = in.readShort();
        rank = in.readShort();
        for (int i = 0; i < bonus.length; i++) {
            bonus[i] = in.readShort();
        }
        codes = new short[in.readByte()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = in.readShort();
        }
        skills = new short[in.readByte()];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = in.readShort();
        }
        // Buffs, aggro, status and attack timer are not saved; a load always starts them fresh.
        buffTurns = 0;
        buffAggro = 0;
        for (int i = 0; i < buffBonus.length; i++) {
            buffBonus[i] = 0;
            statBonus[i] = 0;
        }
        aggro = startAggro;
        statusEffect = -1;
        statusTurns = 0;
        attackTimer = 0;
        stats[5] = hp;
        innerPower = inner;
        resetValues();
        stats[5] = hp > attributes[5] ? attributes[5] : hp;
        innerPower = inner > maxInnerPower ? maxInnerPower : inner;
        // A hero saved at 0 HP loads as dead.
        alive = stats[5] > 0;
    }

    static short[] copyOf(short[] source) {
        short[] copy = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }
}
