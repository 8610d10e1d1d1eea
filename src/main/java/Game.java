import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's party: members (heroes of Creature.instances, ids kept in ascending order), silver,
 * the item bag (itemIds/inventoryCounts, /it ids) and the equipment bag (equipIds/equipCounts, /ad ids),
 * and what the current battle has won so far (droppedItems, droppedEquips, rewardMoney).
 *
 * /ot layout (big-endian): s32 money, s8 n + n x s16 hero ids, s8 n + n x (s16 item id, s16 count),
 * s8 n + n x (s16 equipment id, s16 count).
 */
public class Game extends EntityGroup {
    public static Game party;
    public static final int MAX_COUNT = 99;

    public int money;
    public short[] itemIds = new short[0];
    public short[] inventoryCounts = new short[0];
    public short[] equipIds = new short[0];
    public short[] equipCounts = new short[0];
    public short[] droppedItems = new short[0];
    public short[] droppedEquips = new short[0];
    public int rewardMoney;
    public int[] partyLevels = new int[0];

    private int startMoney;
    private short[] startMembers = new short[0];
    private short[] startItemIds = new short[0];
    private short[] startItemCounts = new short[0];
    private short[] startEquipIds = new short[0];
    private short[] startEquipCounts = new short[0];

    public Game() {
        party = this;
    }

    public void readFromStream(DataInputStream in) {
        try {
            startMoney = in.readInt();
            startMembers = new short[in.readByte()];
            for (int i = 0; i < startMembers.length; i++) {
                startMembers[i] = in.readShort();
            }
            short[][] bag = readBag(in, in.readByte());
            startItemIds = bag[0];
            startItemCounts = bag[1];
            bag = readBag(in, in.readByte());
            startEquipIds = bag[0];
            startEquipCounts = bag[1];
        } catch (IOException e) {
        }
        reset();
    }

    // New game: starting party, silver and bags; every hero back to its record.
    public void reset() {
        money = startMoney;
        itemIds = Creature.copyOf(startItemIds);
        inventoryCounts = Creature.copyOf(startItemCounts);
        equipIds = Creature.copyOf(startEquipIds);
        equipCounts = Creature.copyOf(startEquipCounts);
        droppedItems = new short[0];
        droppedEquips = new short[0];
        rewardMoney = 0;
        for (int i = 0; i < Creature.instances.length; i++) {
            if (Creature.instances[i] != null) {
                Creature.instances[i].restart();
            }
        }
        ids = new short[0];
        members = new Entity[0];
        size = 0;
        for (int i = 0; i < startMembers.length; i++) {
            addMember(startMembers[i]);
        }
        updateLevels();
    }

    // Battle start: also forget the previous battle's winnings.
    public void setSide(int side) {
        super.setSide(side);
        // experience earned in a battle fled or lost is not carried into the next one
        for (int i = 0; i < size; i++) {
            ((Creature) members[i]).attackTimer = 0;
        }
        droppedItems = new short[0];
        droppedEquips = new short[0];
        rewardMoney = 0;
        updateLevels();
    }

    private void updateLevels() {
        partyLevels = new int[size];
        for (int i = 0; i < size; i++) {
            partyLevels[i] = ((Creature) members[i]).level;
        }
    }

    // Hero joins (kept in ascending id order); nothing if already in the party.
    public void addMember(int heroId) {
        if (heroId < 0 || heroId >= Creature.instances.length) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == heroId) {
                return;
            }
        }
        short[] grown = new short[ids.length + 1];
        int at = 0;
        while (at < ids.length && ids[at] < heroId) {
            grown[at] = ids[at];
            at++;
        }
        grown[at] = (short) heroId;
        for (int i = at; i < ids.length; i++) {
            grown[i + 1] = ids[i];
        }
        setIds(grown);
    }

    // Hero leaves; the last member never leaves.
    public void removeMember(int heroId) {
        if (ids.length <= 1) {
            return;
        }
        int at = -1;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == heroId) {
                at = i;
                break;
            }
        }
        if (at < 0) {
            return;
        }
        short[] shrunk = new short[ids.length - 1];
        for (int i = 0, j = 0; i < ids.length; i++) {
            if (i != at) {
                shrunk[j++] = ids[i];
            }
        }
        setIds(shrunk);
    }

    private void setIds(short[] newIds) {
        ids = newIds;
        members = new Entity[ids.length];
        for (int i = 0; i < ids.length; i++) {
            members[i] = Creature.instances[ids[i]];
        }
        size = ids.length;
    }

    // Script 14: store value b on hero a (read back by script 73 as the lead's rank).
    public void setMemberValue(int heroId, int value) {
        if (heroId >= 0 && heroId < Creature.instances.length) {
            Creature.instances[heroId].rank = value;
        }
    }

    public void addItem(int itemId) {
        buyItem(itemId, 1);
    }

    public void buyItem(int itemId, int count) {
        short[][] bag = add(itemIds, inventoryCounts, itemId, count);
        itemIds = bag[0];
        inventoryCounts = bag[1];
    }

    public void addEquipment(int pieceId) {
        addEquipment(pieceId, 1);
    }

    public void addEquipment(int pieceId, int count) {
        short[][] bag = add(equipIds, equipCounts, pieceId, count);
        equipIds = bag[0];
        equipCounts = bag[1];
    }

    public void removeItem(int itemId) {
        short[][] bag = remove(itemIds, inventoryCounts, itemId);
        itemIds = bag[0];
        inventoryCounts = bag[1];
    }

    public void removeEquipment(int pieceId) {
        short[][] bag = remove(equipIds, equipCounts, pieceId);
        equipIds = bag[0];
        equipCounts = bag[1];
    }

    // How many more of id may be carried (kind 1 item, 0 equipment); <= 0 = full.
    public int getMaxCount(int id, int kind) {
        short[] bagIds = kind == 1 ? itemIds : equipIds;
        short[] bagCounts = kind == 1 ? inventoryCounts : equipCounts;
        for (int i = 0; i < bagIds.length; i++) {
            if (bagIds[i] == id) {
                return MAX_COUNT - bagCounts[i];
            }
        }
        return MAX_COUNT;
    }

    // A defeated enemy: its silver, and its drops by chance (added to the bags on victory).
    public void addDrop(AnimationData enemy) {
        rewardMoney += enemy.money;
        if (enemy.dropItem >= 0 && enemy.dropItem < TileInfo.EMPTY.length && Entity.roll(100) < enemy.dropItemChance) {
            droppedItems = append(droppedItems, enemy.dropItem);
        }
        if (enemy.dropEquip >= 0 && enemy.dropEquip < Equipment.table.length && Entity.roll(100) < enemy.dropEquipChance) {
            droppedEquips = append(droppedEquips, enemy.dropEquip);
        }
    }

    /*
     * Save layout: s32 money, s8 n + n x s16 member ids, s16 n + n x (s16 id, s16 count) items,
     * s16 n + n x (s16 id, s16 count) equipment, s16 H + H heroes (Creature.writeHero).
     */
    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(money);
        out.writeByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
        }
        writeBag(out, itemIds, inventoryCounts);
        writeBag(out, equipIds, equipCounts);
        out.writeShort(Creature.instances.length);
        for (int i = 0; i < Creature.instances.length; i++) {
            Creature.instances[i].writeHero(out);
        }
    }

    public void readState(DataInputStream in) throws IOException {
        money = in.readInt();
        short[] saved = new short[in.readByte()];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = in.readShort();
        }
        short[][] bag = readBag(in, in.readShort());
        itemIds = bag[0];
        inventoryCounts = bag[1];
        bag = readBag(in, in.readShort());
        equipIds = bag[0];
        equipCounts = bag[1];
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            Creature hero = i < Creature.instances.length ? Creature.instances[i] : new Creature();
            hero.readHero(in);
        }
        droppedItems = new short[0];
        droppedEquips = new short[0];
        rewardMoney = 0;
        ids = new short[0];
        for (int i = 0; i < saved.length; i++) {
            addMember(saved[i]);
        }
        updateLevels();
    }

    private static void writeBag(DataOutputStream out, short[] bagIds, short[] bagCounts) throws IOException {
        out.writeShort(bagIds.length);
        for (int i = 0; i < bagIds.length; i++) {
            out.writeShort(bagIds[i]);
            out.writeShort(bagCounts[i]);
        }
    }

    // count x (s16 id, s16 count): the ids and the counts
    private static short[][] readBag(DataInputStream in, int count) throws IOException {
        short[][] bag = {new short[count], new short[count]};
        for (int i = 0; i < count; i++) {
            bag[0][i] = in.readShort();
            bag[1][i] = in.readShort();
        }
        return bag;
    }

    private static short[][] add(short[] bagIds, short[] bagCounts, int id, int count) {
        if (count <= 0) {
            return new short[][]{bagIds, bagCounts};
        }
        for (int i = 0; i < bagIds.length; i++) {
            if (bagIds[i] == id) {
                int total = bagCounts[i] + count;
                bagCounts[i] = (short) (total > MAX_COUNT ? MAX_COUNT : total);
                return new short[][]{bagIds, bagCounts};
            }
        }
        short[] newIds = append(bagIds, id);
        short[] newCounts = append(bagCounts, count > MAX_COUNT ? MAX_COUNT : count);
        return new short[][]{newIds, newCounts};
    }

    private static short[][] remove(short[] bagIds, short[] bagCounts, int id) {
        for (int i = 0; i < bagIds.length; i++) {
            if (bagIds[i] == id) {
                if (bagCounts[i] > 1) {
                    bagCounts[i]--;
                    return new short[][]{bagIds, bagCounts};
                }
                short[] newIds = new short[bagIds.length - 1];
                short[] newCounts = new short[bagIds.length - 1];
                for (int k = 0, j = 0; k < bagIds.length; k++) {
                    if (k != i) {
                        newIds[j] = bagIds[k];
                        newCounts[j] = bagCounts[k];
                        j++;
                    }
                }
                return new short[][]{newIds, newCounts};
            }
        }
        return new short[][]{bagIds, bagCounts};
    }

    private static short[] append(short[] values, int value) {
        short[] grown = new short[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            grown[i] = values[i];
        }
        grown[values.length] = (short) value;
        return grown;
    }
}
