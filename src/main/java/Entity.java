/*
 * Battle-unit base shared by heroes and monsters: it keeps current and maximum stats, battle
 * bonuses, status, turn counters and the result of the last hit. A battle calls startBattle first,
 * then each round applyTurnStart and applyTurnBuffs, and each turn ends with refreshEffects then
 * updateStatus. Attacks are two-sided: the attacker builds a result array (skillTarget, castSkill)
 * and the target applies it (applyItemEffect, applySkillResult), each side deducting half the
 * target's defence. The empty hooks (spendSkillCost, restoreInner, gainRage, changeAggro) do
 * nothing for a plain unit.
 */
import java.util.Random;

/**
 * A battle unit: a hero (Creature) or a monster (AnimationData).
 * stats = current values, attributes = maximum values, both in the order
 * [0] min attack, [1] max attack, [2] defence, [3] dodge x100, [4] crit x100, [5] HP.
 * statBonus = bonuses held in battle: [0] attack, [1] defence (+40 while defending), [2] dodge x100, [3] crit x100.
 * flags = result of the last hit: 1 damage, 2 miss, 8 heal, 16 critical, 32 poison, 64 inner power, 0x80 bonus.
 * statusEffect: -1 none, 0 stun, 1 poison, 2 confusion.
 */
public class Entity extends Copyable {
    /**
     * One generator shared by every unit for dodge, critical, drop and gauge rolls.
     */
    protected static final Random random = new Random();

    public boolean alive = true;
    public boolean ready;
    public int[] stats = new int[6];
    public int[] attributes = new int[6];
    public int id;
    public int experience;
    public int rank;
    public boolean needsUpdate;
    public short[] skills = new short[0];
    public int turnRank;
    public int turnGauge;
    public int speedRate = 10;
    public int turnShift;
    public int turnsTaken;
    public int statusEffect = -1;
    public int statusTurns;
    public GameObject gameObject;
    public int typeId;
    public String spriteName = "";
    public int spriteFrame;
    public int spriteWidth = 24;
    public int spriteHeight = 40;
    public int animState;
    public boolean targeted;
    public int flags;
    public boolean flags2;
    public int[] statBonus = new int[4];
    public int damage;
    public int skillType;
    public int critChance;
    public String actionText = "";

    // lasting skill bonus: rounds left and what it added to statBonus / aggro
    protected int buffTurns;
    protected int[] buffBonus = new int[4];
    protected int buffAggro;

    // 0 .. n-1
    static int roll(int n) {
        // Random.nextInt rejects 0 and negatives, so any n of 1 or less yields 0 without a call.
        if (n <= 1) {
            return 0;
        }
        return random.nextInt(n);
    }

    // Battle start: clear every per-battle value.
    void startBattle() {
        clearBuff();
        for (int i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
        // Only the first five stats are reset; HP (index 5) carries over from before the battle.
        for (int i = 0; i < 5; i++) {
            stats[i] = attributes[i];
        }
        flags = 0;
        flags2 = false;
        damage = 0;
        targeted = false;
        ready = false;
        animState = 0;
        turnsTaken = 0;
        turnShift = 0;
        statusEffect = -1;
        statusTurns = 0;
        // Random start gauge 0..300, so units do not all begin level.
        turnGauge = roll(301);
        refreshState();
    }

    public void refreshState() {
        // Clamps HP to its maximum; at 0 HP the unit is marked fallen and any status is dropped.
        if (stats[5] > attributes[5]) {
            stats[5] = attributes[5];
        }
        if (stats[5] <= 0) {
            stats[5] = 0;
            alive = false;
            statusEffect = -1;
            statusTurns = 0;
        } else {
            alive = true;
        }
    }

    // Round start: the lasting bonus loses a round.
    public void applyTurnStart() {
        if (buffTurns > 0) {
            --buffTurns;
            if (buffTurns == 0) {
                clearBuff();
            }
        }
    }

    // Round start: current attributes back to their maximum (bonuses stay in statBonus).
    public void applyTurnBuffs() {
        for (int i = 0; i < 5; i++) {
            stats[i] = attributes[i];
        }
    }

    // Turn end: poison takes a tenth of max HP (never the last point); the status loses a turn.
    public void refreshEffects() {
        // Example: max HP 250 takes 25 per turn; at 20 HP it would fall to -5, so it is raised
        // back to 1.
        if (statusEffect == 1 && stats[5] > 1) {
            stats[5] -= attributes[5] / 10;
            if (stats[5] < 1) {
                stats[5] = 1;
            }
        }
        if (statusEffect != -1 && statusTurns > 0) {
            --statusTurns;
        }
    }

    public void updateStatus() {
        // Runs after refreshEffects, so a status whose counter has just reached 0 is removed in
        // the same turn end.
        if (statusEffect != -1 && statusTurns <= 0) {
            statusEffect = -1;
            statusTurns = 0;
        }
    }

    // Codes for the status icon row: 1 poison, 2 stun, 3 confusion, 4 defence up, 5 attack up, 6 aggro up.
    public int[] statusIcons() {
        // Four slots suffice: at most one status code plus three bonus codes.
        int[] codes = new int[4];
        int count = 0;
        switch (statusEffect) {
            case 0:
                codes[count++] = 2;
                break;
            case 1:
                codes[count++] = 1;
                break;
            case 2:
                codes[count++] = 3;
                break;
            default:
                break;
        }
        if (buffTurns > 0) {
            if (buffBonus[1] > 0) {
                codes[count++] = 4;
            }
            if (buffBonus[0] > 0) {
                codes[count++] = 5;
            }
            if (buffAggro > 0) {
                codes[count++] = 6;
            }
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = codes[i];
        }
        return result;
    }

    // Normal attack of this unit on t: {damage, flags}.
    public int[] skillTarget(Entity t) {
        int[] result = new int[2];
        // Dodge is in hundredths of a percent against a 0..9999 roll; dodge 1500 means a 15% miss
        // chance, returning {0, 2}.
        if (roll(10000) < t.stats[3] + t.statBonus[2]) {
            result[1] = 2;
            return result;
        }
        // Example: attack roll 40 against defence 30 plus defend bonus 10 gives 40 - 20 = 20; a
        // critical doubles it to 40. A hit never does less than 1.
        int hit = attackRoll() - (t.stats[2] + t.statBonus[1]) / 2;
        if (hit < 1) {
            hit = 1;
        }
        int resultFlags = 1;
        if (roll(10000) < stats[4] + statBonus[3]) {
            hit *= 2;
            resultFlags |= 16;
        }
        result[0] = hit;
        result[1] = resultFlags;
        return result;
    }

    public void applyItemEffect(int[] hit) {
        // Takes the {damage, flags} pair that skillTarget returns.
        damage = hit[0];
        flags = hit[1];
        loseHp(damage);
    }

    // Item used on this unit in battle.
    public void applyEffect(TileInfo item) {
        damage = 0;
        flags = 0;
        if (item.power > 0) {
            // An item with power is an attack: it ignores revive and healing fields and returns
            // after the damage.
            int hit = item.power - (stats[2] + statBonus[1]) / 2;
            if (hit < 1) {
                hit = 1;
            }
            loseHp(hit);
            damage = hit;
            flags = 1;
            return;
        }
        // On a fallen unit only a revive item on fallen members has an effect; anything else
        // leaves damage 0 and flags 0.
        if (stats[5] <= 0) {
            if (!item.includesFallen || item.revivePercent <= 0) {
                return;
            }
            damage = revive(item.revivePercent);
            flags = 8;
        } else if (item.hpRestore > 0) {
            damage = heal(item.hpRestore);
            flags = 8;
        }
        if (item.innerRestore > 0) {
            int restored = restoreInner(item.innerRestore);
            // The inner power amount is shown only when no HP was restored by the same item.
            if ((flags & 8) == 0) {
                damage = restored;
            }
            flags |= 64;
        }
    }

    // Menu use of an item: 0 ok, 1 skill level too low, 2 skill known, 3 unusable, 4 member dead, 5 new skill learned.
    public int useItem(TileInfo item) {
        boolean dead = stats[5] <= 0;
        switch (item.type) {
            case 0:
                // Menu medicine must be visible, harmless and restore at least one of HP, inner
                // power or life.
                if (item.hidden || item.power > 0 || (item.hpRestore <= 0 && item.innerRestore <= 0 && item.revivePercent <= 0)) {
                    return 3;
                }
                if (dead) {
                    if (!item.includesFallen || item.revivePercent <= 0) {
                        return 4;
                    }
                    revive(item.revivePercent);
                } else if (item.hpRestore > 0) {
                    heal(item.hpRestore);
                }
                if (item.innerRestore > 0) {
                    restoreInner(item.innerRestore);
                }
                alive = true;
                return 0;
            case 1:
                if (dead) {
                    return 4;
                }
                // Role 4 lets any hero read the book; otherwise it must match this hero's id.
                if (item.requiredRole != 4 && item.requiredRole != id) {
                    return 3;
                }
                return studySkill(item.skillId);
            default:
                return 3;
        }
    }

    // Skill book: learn level 1 of a family, or raise a known family by exactly one level.
    protected int studySkill(int skillId) {
        if (skillId < 0 || skillId >= Item.table.length) {
            return 3;
        }
        for (int i = 0; i < skills.length; i++) {
            // Skill ids form families of five: id / 5 is the family, id % 5 its level. With skill
            // 11 known, book 12 upgrades (0), book 13 skips a level (1), books 10 or 11 are
            // already known (2).
            if (skills[i] / 5 == skillId / 5) {
                if (skills[i] >= skillId) {
                    return 2;
                }
                if (skills[i] + 1 < skillId) {
                    return 1;
                }
                skills[i] = (short) skillId;
                return 0;
            }
        }
        // A family not yet known may only be started at its first level, for example id 15; id 16
        // returns 1.
        if (skillId % 5 != 0) {
            return 1;
        }
        short[] grown = new short[skills.length + 1];
        for (int i = 0; i < skills.length; i++) {
            grown[i] = skills[i];
        }
        grown[skills.length] = (short) skillId;
        skills = grown;
        return 5;
    }

    // Script 52: permanent bonuses (6 stats in stat order, then max inner power).
    public void addBonuses(int minAttack, int maxAttack, int defence, int dodge, int crit, int hp, int inner) {
        attributes[0] += minAttack;
        attributes[1] += maxAttack;
        attributes[2] += defence;
        attributes[3] += dodge;
        attributes[4] += crit;
        attributes[5] += hp;
        // The current stats take the new maxima; HP is not refilled, only capped by refreshState.
        for (int i = 0; i < 5; i++) {
            stats[i] = attributes[i];
        }
        refreshState();
    }

    // Monsters cast for free; heroes pay (Creature).
    public void spendSkillCost(Item s) {
    }

    // Caster side of a skill: {attack power, healing, inner power, critical, flags, revive %}.
    public int[] castSkill(Item s) {
        int[] result = new int[6];
        int resultFlags = 0;
        if (s.statChanges[5] < 0) {
            // A negative HP change marks a damaging skill: its size is added to the attack roll,
            // for example roll 30 and change -20 give 50 before the target's defence.
            result[0] = attackRoll() - s.statChanges[5];
            resultFlags |= 1;
        }
        int healAmount = s.healing;
        if (s.statChanges[5] > 0) {
            healAmount += s.statChanges[5];
        }
        if (healAmount > 0 || s.reviving > 0) {
            result[1] = healAmount;
            result[5] = s.reviving;
            if ((resultFlags & 1) == 0) {
                resultFlags |= 8;
            }
        }
        if (s.restoring > 0) {
            result[2] = s.restoring;
            // The inner power flag is set only when the skill neither damages nor heals.
            if ((resultFlags & 9) == 0) {
                resultFlags |= 64;
            }
        }
        // A critical scales damage and healing by 3/2 (50 becomes 75) and sets result[3], which
        // the target turns into its own critical flag.
        if ((resultFlags & 9) != 0 && roll(10000) < stats[4] + statBonus[3]) {
            result[0] = result[0] * 3 / 2;
            result[1] = result[1] * 3 / 2;
            result[3] = 1;
            resultFlags |= 16;
        }
        if (s.hasBonus()) {
            resultFlags |= 0x80;
        }
        result[4] = resultFlags;
        return result;
    }

    // Target side: start from a clean result.
    public void receiveSkill(Item s, int casterFlags) {
        damage = 0;
        flags = 0;
    }

    public void applySkillResult(int[] result) {
        // A fallen target ignores damage, healing and inner power; only the revive entry reaches
        // it.
        if (result[0] > 0 && stats[5] > 0) {
            int hit = result[0] - (stats[2] + statBonus[1]) / 2;
            if (hit < 1) {
                hit = 1;
            }
            loseHp(hit);
            damage = hit;
            flags |= 1;
            if (result[3] != 0) {
                flags |= 16;
            }
        }
        // Revive and healing exclude each other: revive applies only at 0 HP, healing only while
        // alive, after any damage from the same result.
        if (result[5] > 0 && stats[5] <= 0) {
            damage += revive(result[5]);
            flags |= 8;
        } else if (result[1] > 0 && stats[5] > 0) {
            damage += heal(result[1]);
            flags |= 8;
            if (result[3] != 0) {
                flags |= 16;
            }
        }
        if (result[2] > 0 && stats[5] > 0) {
            int restored = restoreInner(result[2]);
            if ((flags & 9) == 0) {
                damage += restored;
            }
            flags |= 64;
        }
    }

    // duration <= 0: healing cures the status; bonuses last one round.
    public void applyInstantEffect(Item s) {
        // Healing or reviving skills also cure the status before any bonus is applied.
        if (s.healing > 0 || s.reviving > 0) {
            statusEffect = -1;
            statusTurns = 0;
        }
        addBuff(s, 1);
    }

    // duration > 0: bonuses last `duration` rounds.
    public void applyLastingEffect(Item s) {
        if (s.healing > 0 || s.reviving > 0) {
            statusEffect = -1;
            statusTurns = 0;
        }
        addBuff(s, s.duration);
    }

    // Caster side after an inner-power skill: a little rage (heroes).
    public void afterInstantCast(Item s) {
        if (s.category == 0) {
            gainRage(5);
        }
    }

    public void afterLastingCast(Item s) {
        if (s.category == 0) {
            gainRage(5);
        }
    }

    // Auto battle: attack the first living opponent.
    public void endTurn(BattleScreen battle) {
        ready = false;
        turnGauge = 0;
        ++turnsTaken;
        // A stunned unit (status 0) loses its attack but still spends the turn and ticks its
        // status.
        if (alive && statusEffect != 0) {
            EntityGroup own = battle.allyTeam;
            EntityGroup foes = battle.enemyTeam;
            // The foe team is whichever team does not contain this unit.
            if (!own.contains(this)) {
                foes = battle.allyTeam;
            }
            for (int i = 0; i < foes.size; i++) {
                Entity target = foes.members[i];
                if (target.alive) {
                    target.applyItemEffect(skillTarget(target));
                    target.refreshState();
                    // A monster felled here is credited to the party's drops at once.
                    if (!target.alive && target instanceof AnimationData) {
                        battle.allyTeam.addDrop((AnimationData) target);
                    }
                    break;
                }
            }
        }
        refreshEffects();
        updateStatus();
    }

    int attackRoll() {
        int low = stats[0];
        // A max attack below the min is treated as the min. Example: 10..14 rolls 10 to 14, plus
        // the attack bonus.
        int high = stats[1] < low ? low : stats[1];
        return low + roll(high - low + 1) + statBonus[0];
    }

    void loseHp(int amount) {
        stats[5] -= amount;
        if (stats[5] < 0) {
            stats[5] = 0;
        }
    }

    int heal(int amount) {
        // Healing is capped to the missing HP: max 100, current 90, amount 30 restores 10, and the
        // restored amount is returned.
        int room = attributes[5] - stats[5];
        if (amount > room) {
            amount = room;
        }
        if (amount < 0) {
            amount = 0;
        }
        stats[5] += amount;
        return amount;
    }

    int revive(int percent) {
        // Percent of max HP, at least 1: max 250 at 10% gives 25; max 5 at 10% gives 0, raised to
        // 1.
        int hp = attributes[5] * percent / 100;
        if (hp < 1) {
            hp = 1;
        }
        stats[5] = hp;
        alive = true;
        statusEffect = -1;
        statusTurns = 0;
        return hp;
    }

    // Inner power restored (heroes only); returns the amount gained.
    protected int restoreInner(int amount) {
        // A plain unit has no inner power, so nothing is gained.
        return 0;
    }

    protected void gainRage(int amount) {
    }

    protected void addBuff(Item s, int turns) {
        if (!s.hasBonus() || turns <= 0) {
            return;
        }
        // The previous lasting bonus is removed first, so bonuses from two skills never stack.
        clearBuff();
        // The attack bonus is the flat boost plus the average of the minimum and maximum attack
        // changes, for example 4 + (6 + 10) / 2 = 12.
        buffBonus[0] = s.attackBoost + (s.statChanges[0] + s.statChanges[1]) / 2;
        buffBonus[1] = s.defenseBoost + s.statChanges[2];
        buffBonus[2] = s.statChanges[3];
        buffBonus[3] = s.statChanges[4];
        for (int i = 0; i < 4; i++) {
            statBonus[i] += buffBonus[i];
        }
        buffAggro = s.aggroBoost;
        changeAggro(buffAggro);
        buffTurns = turns;
        // The bonus flag is shown only when no damage or healing amount is being shown on this
        // unit.
        if (damage == 0) {
            flags |= 0x80;
        }
    }

    protected void clearBuff() {
        for (int i = 0; i < 4; i++) {
            // Subtracts exactly what addBuff added, so other bonuses held in statBonus, such as
            // defending, stay.
            statBonus[i] -= buffBonus[i];
            buffBonus[i] = 0;
        }
        changeAggro(-buffAggro);
        buffAggro = 0;
        buffTurns = 0;
    }

    protected void changeAggro(int amount) {
    }
}
