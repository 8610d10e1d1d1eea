/**
 * Static texts of the shop and of the equipment upgrade. They are constants because GameCanvas
 * reads them in static initialisers and before prepare()/load() run.
 */
public class TextData {

    /** fee note of the SMS offers (= GameUtil.priceText) */
    public static final String priceNote = "|信息费2元（不含通信费）";
    /** equipment upgrade done */
    public static final String tipText = "装备升级成功";
    /** not enough money for the upgrade */
    public static final String descText = "您的银元不足";
    /** this equipment cannot be upgraded */
    public static final String nameText = "该装备无法升级";

    /** nothing to prepare: every text is a constant */
    public static void prepare() {
    }

    /** nothing to load: every text is a constant */
    public static void load() {
    }
}
