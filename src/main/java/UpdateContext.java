/**
 * An enemy troop built from an encounter id; the caller fills members with copies of AnimationData.ALL[ids[i]].
 */
public class UpdateContext extends EntityGroup {
    // encounter id -> monster ids (/md indexes)
    private static final short[][] GROUPS = {{0}, {0, 1}, {2}};

    public UpdateContext(int groupId) {
        short[] group = GROUPS[0];
        if (groupId >= 0 && groupId < GROUPS.length) {
            group = GROUPS[groupId];
        }
        ids = new short[group.length];
        for (int i = 0; i < group.length; i++) {
            ids[i] = group[i];
        }
        members = new Entity[group.length];
        size = group.length;
    }
}
