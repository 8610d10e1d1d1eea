import java.io.DataInputStream;
import java.io.IOException;

/**
 * A priced record of the item (/it) or equipment (/ad) table.
 * id = index in its table; type: items 0 medicine, 1 skill book, 2 quest item; equipment = slot 0..3.
 * category: item target scope (0 one ally, 1 targetCount allies, 2 all allies, 3 one enemy,
 * 4 targetCount enemies, 5 all enemies); always 0 for equipment (the bag menu reads it on any record).
 */
public class DataRecord extends Copyable {
    public int id;
    public int price;
    public int type;
    public int category;

    // the head both tables share: s16 id, UTF name, UTF description, s16 price, s8 type
    void readHead(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        description = in.readUTF();
        price = in.readShort();
        type = in.readByte();
    }
}
