/**
 * A team in battle: the party (Game) or an enemy troop (UpdateContext).
 * members[i] is the unit of ids[i]; size = members in use.
 */
public class EntityGroup {
    public Entity[] members = new Entity[0];
    public int size;
    public short[] ids = new short[0];
    public int side;

    // Battle start (side 0..2, the enemy gets 2 - side): per-battle values of every member cleared.
    public void setSide(int side) {
        this.side = side;
        for (int i = 0; i < size; i++) {
            if (members[i] != null) {
                members[i].startBattle();
            }
        }
    }

    // After each action: the shown result of every member is cleared.
    public void clearRewards() {
        for (int i = 0; i < size; i++) {
            if (members[i] != null) {
                members[i].damage = 0;
                members[i].flags = 0;
            }
        }
    }

    boolean contains(Entity unit) {
        for (int i = 0; i < size; i++) {
            if (members[i] == unit) {
                return true;
            }
        }
        return false;
    }
}
