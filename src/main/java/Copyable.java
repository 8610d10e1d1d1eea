/**
 * Root of every named record: heroes, monsters, items, equipment and skills.
 */
public class Copyable {
    public String name = "";
    public String description = "";
}
