import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine implements Runnable {
    public static int screenState = 0;
    public static int selectedItem = 0;
    public static GameScreen keyInput;
    public int status;
    public Game player;
    public static GameMidlet GAME;
    boolean running;
    private static int animFrame = 0;
    public Image screenImage;
    private final int viewWidth;
    private int scrollOffset;
    private final int viewHeight;
    public static String[] hintLines = null;
    public static boolean enabled = true;
    public static int menuCursor = 0;
    public final int topOffset;
    public static int pageIndex = 0;
    public static String[] messages = { GameEngine.promptText, GameEngine.noticeText, GameEngine.tipText, "", "", "",
            "是否回到主菜单" };
    public static int errorCode;
    public static boolean smsDone = true;
    public static String errorText2 = null;
    private int returnPage;
    private final String[] resultMessages;
    public static int shopPage = 0;
    public static int selectState = 0;
    public static int itemKind = 0;
    private int userState;
    int quantity;
    private String statusMessage;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static boolean inQuotes = false;
    public static boolean keyMatched = false;
    public static int listTop = 38;
    public static boolean listMode = false;
    public static int matchedIndex = 0;
    public static Image panelImage;
    public static Image menuImage;
    public static Image titleImage;
    public static Image leftSoftKeyImage;
    public static Image rightSoftKeyImage;
    public static Image dialogImage;
    public static Image backKeyImage;
    public static Image arrowImage;
    public static Image sideArrowImage;
    public static final int[] barColors = { 16024632, 15073280, 10010618, 4157361 };

    /**
     * 数量选择按键处理. 左右键调整数量, 左软键返回, 右软键按总价购买.
     */
    private void handleQuantityInput() {
        if (GameScreen.isLeftPressed()) {
            quantity -= 1;
            quantity = quantity < 1 ? 1 : quantity;
        }
        if (GameScreen.isRightPressed()) {
            quantity += 1;
            int maxCount = player.getMaxCount(Util.shopLists[selectState * 2][userState],
                    itemKind);
            quantity = quantity > maxCount ? maxCount : quantity;
        }
        if (GameScreen.isSoftLeftPressed()) {
            setPage(2, false);
        }
        if (GameScreen.isSoftRightPressed()) {
            DataRecord[] data = null;
            short[] ids = Util.shopLists[selectState * 2];
            if (itemKind == 1) {
                data = EquipmentData.list;
            } else if (itemKind == 0) {
                data = ItemData.list;
            }
            int price = ((DataRecord) data[ids[userState]]).price
                    * Util.priceRates[Util.priceLevel] / 100;
            short id = ids[userState];
            int total = price * quantity;
            if (player.money >= total) {
                if (itemKind == 1) {
                    player.addEquipment(id, (short) quantity);
                } else if (itemKind == 0) {
                    player.addItem(id, (short) quantity);
                }
                player.money -= total;
                setPage(1, false);
                statusMessage = resultMessages[0];
                setPage(6, true);
            } else {
                setPage(7, true);
                statusMessage = resultMessages[1];
                setPage(6, true);
            }
        }
    }

    /**
     * 绘制数量选择面板: 物品名 + 数量 + 总价, 可调整方向显示箭头.
     */
    private void paintQuantityPanel(Graphics g) {
        drawListPage(g);
        DataRecord[] data = null;
        short[] ids = Util.shopLists[selectState * 2];
        if (itemKind == 1)
            data = EquipmentData.list;
        else if (itemKind == 0)
            data = ItemData.list;
        int maxCount = player.getMaxCount(
                Util.shopLists[selectState * 2][userState], itemKind);
        boolean left = quantity != 1, right = quantity != maxCount;
        int price = ((DataRecord) data[ids[userState]]).price
                * Util.priceRates[Util.priceLevel] / 100;
        paintPurchasePanel(g, arrowImage,
                ((Copyable) data[ids[userState]]).name,
                String.valueOf(quantity), String.valueOf(quantity * price),
                left, right);
    }

    /**
     * 状态消息页按键: 任一软键回到 returnPage.
     */
    private void handleRepeatKey() {
        if (GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
            setPage(returnPage, false);
        }
    }

    /**
     * 绘制状态消息页, 白色显示 statusMessage.
     */
    private void paintStatusPanel(Graphics g) {
        drawListPage(g);
        drawMessage(g, statusMessage, 0xffffff);
    }

    /**
     * 短信页按键. smsDone 为 true 时右软键发送短信并增加金钱;
     * 否则按 GAME 中的短信信息发送, 失败时记录错误.
     */
    private void handleSmsStep() {
        if (smsDone) {
            if (GameScreen.isSoftRightPressed()) {
                if (Util.sendSms("01", GAME)) {
                    player.money += 9999;
                    setPage(5, false);
                    statusMessage = resultMessages[0];
                    setPage(6, true);
                    smsDone = true;
                } else {
                    setPage(5, false);
                    statusMessage = "短信发送失败";
                    setPage(6, true);
                    smsDone = true;
                }
            }
        } else {
            if (GAME.smsInfo.getContent() != null && GAME.smsInfo.getAddress() != null) {
                if (GameScreen.isSoftRightPressed()) {
                    if (Util.sendSmsTo(GAME.smsInfo.getAddress(), GAME.smsInfo.getContent())) {
                        smsDone = true;
                    } else {
                        errorText2 = "短信发送失败";
                        errorCode = 2;
                    }
                }
            } else {
                smsDone = true;
            }
        }
        if (GameScreen.isSoftLeftPressed()) {
            setPage(5, false);
        }
    }

    // 绘制列表页并显示按 132 宽度折行的 messages[0].
    private void paintLabelPanel(Graphics g) {
        drawListPage(g);
        drawTextPanel(Util.wrapText(messages[0], 132));
    }

    // 绘制左右两侧摆动的箭头 (y=104, 6 帧周期).
    private void paintBanner(Graphics g) {
        if (sideArrowImage == null) {
            sideArrowImage = Util.loadImage("/us_19.bins");
        }
        int swayL = 5;
        int swayR = 176 - swayL;
        int y = 104;
        int frame = animFrame % 6;
        if (frame >= 1 && frame <= 2 || frame > 4 && frame <= 6) {
            swayL = swayL - 1;
            swayR = swayR + 1;
        } else if (frame > 2 && frame <= 4) {
            swayL = swayL - 2;
            swayR = swayR + 2;
        }
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 0, swayL, y, 5);
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 8192, swayR, y, 9);
    }

    // 绘制左右两侧摆动的箭头 (y=116, 起始偏移 4).
    private void paintFooterBanner(Graphics g) {
        if (sideArrowImage == null) {
            sideArrowImage = Util.loadImage("/us_19.bins");
        }
        int swayL = 4;
        int swayR = 176 - swayL;
        int frame = animFrame % 6;
        if (frame >= 1 && frame <= 2 || frame > 4 && frame <= 6) {
            swayL = swayL - 1;
            swayR = swayR + 1;
        } else if (frame > 2 && frame <= 4) {
            swayL = swayL - 2;
            swayR = swayR + 2;
        }
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 0, swayL, 116, 5);
        drawAlignedImage(g, sideArrowImage, 0, 0, sideArrowImage.getWidth(),
                sideArrowImage.getHeight(), 8192, swayR, 116, 9);
    }

    /**
     * 购买面板: 背景 + 名称 + 数量 + "个" + 总价.
     * leftButton/rightButton 控制两侧箭头显示.
     */
    private void paintPurchasePanel(Graphics g, Image icon, String name,
            String countStr,
            String totalStr,
            boolean leftButton,
            boolean rightButton) {
        StringBuffer sb = new StringBuffer();
        sb.append("总价");
        sb.append(":  ");
        sb.append(totalStr);
        sb.append(" 元");
        drawFramedImage(g, dialogImage, 31, 57, 113, 93);
        g.setColor(0xffffff);
        drawAlignedString(g, name, 87, 65, 18);
        drawAlignedString(g, countStr, 68, 86, 18);
        drawAlignedString(g, "个", 98, 86, 20);
        drawAlignedString(g, sb.toString(), 87, 108, 18);
        if (icon != null) {
            if (leftButton)
                drawAlignedImage(g, icon, 0, 0, icon.getWidth(),
                        icon.getHeight(), 8372, 78, 92, 20);
            if (rightButton)
                drawAlignedImage(g, icon, 0, 0, icon.getWidth(),
                        icon.getHeight(), 0, 48, 92, 20);
        }
    }

    private void drawRoundedBorder(Graphics g, int x, int y, int w, int h,
            int r) {
        int right = w - 1;
        int bottom = h - 1;
        g.drawLine(x + r, y, x + right - r, y);
        g.drawLine(x + right, y + r, x + right, y + bottom - r);
        g.drawLine(x + right - r, y + bottom, x + r, y + bottom);
        g.drawLine(x, y + bottom - r, x, y + r);
    }

    // 框高按上次绘制时 selectedItem 留下的行数计算.
    public static void paintOptionList(Graphics g, String[] items,
            int activeIndex) {
        int top = (208 - 145) >> 1;
        int firstY = top + 10;
        drawFramedImage(g, panelImage, 13, top, 150,
                firstY + (selectedItem - 1) * 21 + 10);
        for (selectedItem = 0; selectedItem < items.length; ++selectedItem) {
            if (activeIndex != selectedItem)
                g.setColor(0x593232);
            else
                g.setColor(0xffffff);
            drawAlignedString(g, items[selectedItem], 88,
                    firstY + selectedItem * 21 + 10, 3);
        }
    }

    /**
     * 绘制底部 62px 状态面板及两条数值条.
     */
    public void paintStatsPanel(Graphics g, int[][] hpMp,
            Image[] heroIcons, Image digitGlyphs) {
        drawFramedImage(g, panelImage, 0, 146, 176, 62);
        paintBarPair(g, heroIcons, digitGlyphs, hpMp, 95, 146);
    }

    /**
     * 绘制两条数值条及 "当前/最大" 数字. rows[0] 依次为 值1, 最大1, 值2, 最大2.
     */
    private void paintBarPair(Graphics g, Image[] txtImg, Image glyphImg,
            int[][] rows,
            int barX, int barY) {
        int barW = 100;
        int gap = (176 - (barW + 2) * 3) / 4;
        int textX = gap + 21;
        int val1 = rows[0][0];
        int max1 = rows[0][1];
        int val2 = rows[0][2];
        int max2 = rows[0][3];
        StringBuffer sb = new StringBuffer();
        int t1 = Util.clamp(val1, 0, max1);
        int cc1 = String.valueOf(t1).length();
        sb.append(t1);
        sb.append('/');
        sb.append(max1);
        this.paintDigits(g, glyphImg, Util.toDigits(sb.toString()),
                barX + textX - (cc1 * 5 + 1) + 0 * (barW + gap + 2),
                barY + 4,
                7);
        sb.delete(0, sb.length());
        int t2 = Util.clamp(val2, 0, max2);
        int cc2 = String.valueOf(t2).length();
        sb.append(t2);
        sb.append('/');
        sb.append(max2);
        this.paintDigits(g, glyphImg, Util.toDigits(sb.toString()),
                barX + textX - (cc2 * 5 + 1) + 0 * (barW + gap + 2),
                barY + 20, 7);
        if (t1 > 0) {
            g.setColor(0);
            g.fillRect(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15, barW, 4);
            g.setColor(barColors[0]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 1,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 1);
            g.setColor(barColors[1]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 2,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 2);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 3,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t1 * 100 / max1 / 100,
                    barY + 15 + 3);
        }
        g.setColor(9176332);
        drawRoundedBorder(g,
                barX + gap + 0 * (barW + gap + 2),
                barY + 15, barW + 2, 5, 1);
        if (t2 > 0) {
            g.setColor(0);
            g.fillRect(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2,
                    barW, 4);
            g.setColor(barColors[2]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 1,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 1);
            g.setColor(barColors[3]);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 2,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 2);
            g.drawLine(barX + gap + 0 * (barW + gap + 2) + 1,
                    barY + 15 + 12 + 2 + 2 + 3,
                    barX + gap + 0 * (barW + gap + 2)
                            + 1 + barW * t2 * 100 / max2 / 100,
                    barY + 15 + 12 + 2 + 2 + 3);
        }
        g.setColor(2110864);
        drawRoundedBorder(g,
                barX + gap + 0 * (barW + gap + 2),
                barY + 15 + 12 + 2 + 2,
                barW + 2, 5, 1);
    }

    /**
     * 绘制 7px 宽的数字精灵, 逐字按 spacing 偏移.
     */
    public void paintDigits(Graphics g, Image img, int[] digits, int x, int y,
            int spacing) {
        for (int i = 0; i < digits.length; i++) {
            drawAlignedImage(g, img, digits[i] * 7, 0, 7, img.getHeight(),
                    0, x + i * spacing, y, 20);
        }
    }

    public static void pushClip(Graphics g, int x2, int y2, int w1,
            int h1) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.setClip(x2, y2, w1, h1);
    }

    public static void popClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void drawAlignedString(Graphics g, String text,
            int x,
            int y, int flags) {
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x -= g.getFont().stringWidth(text);
        } else if ((flags & 2) == 2) {
            x -= g.getFont().stringWidth(text) >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y -= 12;
        } else if ((flags & 1) == 1) {
            y -= 6;
        }
        g.drawString(text, x, y, 20);
    }

    public static void drawAlignedImage(Graphics g, Image img, int x,
            int y, int w1, int h1, int t,
            int x2, int y2, int flags) {
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x2 -= w1;
        } else if ((flags & 2) == 2) {
            x2 -= w1 >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y2 -= h1;
        } else if ((flags & 1) == 1) {
            y2 -= h1 >> 1;
        }
        keyInput.drawRegion(g, img, x, y, w1, h1, t, x2, y2, 20);
    }

    // 超出范围时回绕到另一端.
    public static int clampValue(int val, int a, int b) {
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        if (val > b) {
            return a;
        }
        if (val < a) {
            return b;
        }
        return val;
    }

    /**
     * 绘制底部对话栏: 左上角标签框 + 多行彩色文字.
     */
    public static void paintTitledList(Graphics g, String label,
            String[] rows,
            int color) {
        int labelWidth = 81;
        if (label.length() > 4) {
            labelWidth += 10;
        }
        drawFramedImage(g, panelImage, 0, 155, 176, 53);
        drawFramedImage(g, dialogImage, 0, 126, labelWidth, 28);
        int labelColor = Util.textColors[Util.colorIndex(Util.markChars[0])];
        g.setColor(labelColor);
        drawAlignedString(g, label, 0 + (labelWidth >> 1), 140, 3);
        g.setColor(color);
        for (int i = 0; i < rows.length; i++) {
            drawColoredText(g,
                    rows[i],
                    23,
                    161 + i * 21 + 10,
                    5, i);
        }
    }

    /**
     * 逐字绘制文字, 颜色字符切换颜色. 标记字符后的文字收集为关键词,
     * 关键词首次与词表匹配时记录 matchedIndex.
     */
    public static void drawColoredText(Graphics g, String text, int x,
            int y,
            int flags, int lineIndex) {
        int xLineOffset = 0;
        int lineOffset = 0;
        if ((flags & 4) == 4) {
        } else if ((flags & 8) == 8) {
            x -= g.getFont().stringWidth(text);
        } else if ((flags & 2) == 2) {
            x -= g.getFont().stringWidth(text) >> 1;
        }
        if ((flags & 16) == 16) {
        } else if ((flags & 32) == 32) {
            y -= 12;
        } else if ((flags & 1) == 1) {
            y -= 6;
        }
        int index = 0;
        String keyword = "";
        while (index < text.length()) {
            char ch = text.charAt(index);
            if (ch == Util.markChars[3]) {
                inQuotes = true;
            } else if (Util.colorIndex(ch) != -1 && ch != Util.markChars[3]) {
                inQuotes = false;
            }
            String part = null;
            if (inQuotes && ch != '\u201c'
                    && ch != '\u201d'
                    && ch != Util.markChars[3]) {
                part = String.valueOf(ch);
                keyword = String.valueOf(keyword) + part;
            }
            if (Util.colorIndex(ch) != -1) {
                g.setColor(Util.textColors[Util.colorIndex(ch)]);
            } else {
                int charWidth = g.getFont()
                        .stringWidth("" + ch);
                if (index > 0) {
                    char prev = text.charAt(index - 1);
                    int prevWidth = g.getFont()
                            .stringWidth("" + prev);
                    if (Util.colorIndex(prev) == -1) {
                        if (prevWidth > charWidth) {
                            xLineOffset += prevWidth;
                        } else if (prevWidth < charWidth) {
                            xLineOffset += prevWidth;
                        } else {
                            xLineOffset += charWidth;
                        }
                    } else if (index - 1 == 0) {
                    } else {
                        xLineOffset += charWidth;
                    }
                }
                g.drawString("" + ch,
                        x + xLineOffset,
                        y
                                + lineOffset
                                        *
                                        g.getFont().getHeight(),
                        20);
            }
            ++index;
        }
        if (!keyMatched) {
            for (int i = 0; i < Util.keywordCount; ++i) {
                if (keyword.equals(Util.keywords[i][0])) {
                    matchedIndex = i;
                    keyMatched = true;
                    System.out.println("true" + i + keyword);
                    return;
                }
            }
        } else {
            g.setColor(0xffffff);
            g.drawString("按0键显示", 166, 203, 40);
        }
        if (listMode)
            paintKeyHintScreen(g);
    }

    /**
     * 全屏显示匹配关键词的标题及 hintLines, 列表从 listTop 开始.
     */
    public static void paintKeyHintScreen(Graphics g) {
        drawFramedImage(g, panelImage, 0, 0, 176, 208);
        drawFrame(0, 0, 176, 208, g);
        g.setColor(0xffffff);
        g.drawString(Util.keywords[matchedIndex][0],
                (176 - g.getFont().stringWidth(Util.keywords[matchedIndex][0])) >> 1,
                6, 20);
        g.setColor(0xffffff);
        pushClip(g, 0, 38, 176, 138);
        for (int i = 0; i < hintLines.length; ++i) {
            if (listTop + i * 30 + 30 + 30 >= 0
                    && listTop + i * 30 <=
                            208) {
                g.setColor(0);
                drawAlignedString(g, hintLines[i], 15,
                        listTop + i * 30,
                        20);
            }
        }
        popClip(g);
        if (!GameScreen.softKeysSwapped)
            drawAlignedImage(g, backKeyImage, 0, 0, backKeyImage.getWidth(),
                    backKeyImage.getHeight(), 0,
                    176 - 5, 208 - 5, 40);
        else
            drawAlignedImage(g, backKeyImage, 0, 0, backKeyImage.getWidth(),
                    backKeyImage.getHeight(), 0,
                    5, 208 - 5, 20 | 16);
    }

    /**
     * 绘制主菜单: 菜单图为两列九行, 选中项用第二列.
     */
    public static void paintTitlePanel(Graphics g, int index) {
        if (menuImage == null || rightSoftKeyImage == null) {
            menuImage = Util.loadImage("/us_50.bins");
            leftSoftKeyImage = Util.loadImage("/us_52.bins");
            titleImage = Util.loadImage("/us_51.bins");
            leftSoftKeyImage = Util.loadImage("/us_52.bins");
            rightSoftKeyImage = Util.loadImage("/us_53.bins");
        }
        int frameH = 204;
        int frameX = 44;
        int frameY = (208 - frameH >> 1) + 0;
        int frameW = 88;
        paintFrameBackground(0, 0, 208, g);
        drawFramedImage(g, panelImage, frameX, frameY, frameW, frameH);
        drawFrame(frameX, frameY, frameW, frameH, g);
        int itemTop = 208 - menuItems.length * 14 >> 1;
        int itemX = frameX + (frameW - menuImage.getWidth() / 2 >> 1);
        int rowHeight = 14;
        for (int i = 0; i < menuItems.length; ++i) {
            g.setClip(itemX, itemTop + i * rowHeight, menuImage.getWidth() / 2, menuImage.getHeight() / 9);
            if (i != index)
                g.drawImage(menuImage, itemX - menuImage.getWidth() / 2,
                        itemTop + i * rowHeight - i * menuImage.getHeight() / 9, 20);
            else {
                g.setClip(itemX, itemTop + i * rowHeight, menuImage.getWidth() / 2, menuImage.getHeight() / 9);
                g.drawImage(menuImage, itemX, itemTop + i * rowHeight - i * menuImage.getHeight() / 9, 20);
            }
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(leftSoftKeyImage, 10, 203, 36);
        g.drawImage(rightSoftKeyImage, 166, 203, 40);
    }

    public static void paintFrameBackground(int inset, int top, int bottom,
            Graphics g) {
        g.setColor(5583668);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        g.fillRoundRect(inset, top, 176 - inset * 2, bottom
                - top * 2, 8, 8);
        g.setColor(9926748);
        g.fillRoundRect(++inset, ++top, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setColor(7489618);
        g.fillRoundRect(inset += 3, top += 3, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setColor(13873260);
        g.fillRoundRect(++inset, ++top, 176 - inset * 2,
                bottom - top * 2, 8, 8);
        g.setClip(0, 0, 176, 208);
    }
}
