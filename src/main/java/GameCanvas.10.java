import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas implements Runnable {

    // Current mode; selects the pattern table used by evaluate and the slot in flags2
    public static int counter = 0;
    public int selectedIndex2;
    public boolean isBusy = false;
    public boolean[] flags2;
    private Creature[] heroes;
    public static int[] countsZero;
    public static int[] countsOne;
    public static int[] countsTwo;
    public static boolean running2 = true;
    public static int displayCurrent = 0;
    public static int displayMax = 0;
    public static Image panelBackground;
    public static Image leftIcon;
    public static Image rightIcon;
    public static Image prevIcon;
    public static Image buttonImage2;
    public static Image badge;
    public static Image digitFont;
    public static Image imgCoinSmall;
    public static Image labelStrip;
    public static Image arrowImage2;
    public static Image rowStrip;
    public static Image capImage;
    public static Image headerImage;
    public static Image emblemImage;
    public static Image emblemAltImage;
    public static final int[] barColors = {16024632, 15073280, 10010618, 4157361};

    private static final int COLOR_BORDER_INNER = 11113827;

    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(7127199);
        g.fillRect(x + 6, y + panelBackground.getHeight(), width - 12, height - panelBackground.getHeight() * 2);
        g.setColor(COLOR_BORDER_INNER);
        g.fillRect(x + 6, y + panelBackground.getHeight() + 1, width - 12, height - panelBackground.getHeight() * 2 - 2);
        g.setColor(12570287);
        g.fillRect(x + 7, y + panelBackground.getHeight() + 2, width - 14, height - panelBackground.getHeight() * 2 - 4);
    }

    public static void drawMenu(Graphics g, String[] options, int selectedIndex) {
        int N = 44;
        int bH = 145;
        int by = 208 - bH >> 1;
        int bW = 176 - (N << 1);
        int bX = by + 30;
        int textHeight = g.getFont().getHeight();
        clearScreen(g);
        paintFrameBackground(0, 0, 208, g);
        drawFramedImage(g, panelBackground, N, by, bW, bH);
        drawFrame(N, by, bW, bH, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5515828);
            } else {
                g.setColor(16777215);
            }
            drawAlignedString(g, options[i], 176 >> 1, bX + i * textHeight + 10, 0x3 | 0x0);
        }
        // Soft-key icons are loaded on first use
        if (leftIcon == null || rightIcon == null) {
            rightIcon = GameUtil.loadImage("/us_53.bins");
            leftIcon = GameUtil.loadImage("/us_52.bins");
        }
        g.drawImage(leftIcon, 12, 203, 0x20 | 0x4);
        g.drawImage(rightIcon, 164, 203, 0x20 | 0x8);
    }

    public static void drawTitledMenu(Graphics g, String title, String[] options) {
        int W = 0;
        int H = 0;
        paintFrameBackground(0, 0, 208, g);
        int headerX = W + 21;
        int headerY = H + 10;
        int boxX = W + 74;
        int boxY = H + 5;
        int emblemY = boxY + 29;
        int emblemX = boxX + 16;
        int titleX = boxX + 55;
        int titleY = emblemY + 7;
        drawAlignedImage(g, headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 0, headerX, headerY, 0x14 | 0x0);
        g.setColor(7759179);
        g.drawRoundRect(headerX - 1, headerY - 1, headerImage.getWidth() + 2, headerImage.getHeight() + 2, 8, 8);
        g.setColor(7512973);
        g.drawRoundRect(headerX, headerY, headerImage.getWidth(), headerImage.getHeight(), 8, 8);
        g.setColor(604737);
        g.drawRoundRect(headerX + 1, headerY + 1, headerImage.getWidth() - 2, headerImage.getHeight() - 2, 8, 8);
        int boxLeft = boxX;
        int boxWidth = 78;
        g.setColor(4405823);
        g.fillRoundRect(boxLeft, headerY, boxWidth, headerImage.getHeight(), 8, 8);
        g.setColor(7759179);
        g.drawRoundRect(boxLeft - 1, headerY - 1, boxWidth + 2, headerImage.getHeight() + 2, 8, 8);
        g.setColor(7512973);
        g.drawRoundRect(boxLeft, headerY, boxWidth, headerImage.getHeight(), 8, 8);
        g.setColor(604737);
        g.drawRoundRect(boxLeft + 1, headerY + 1, boxWidth - 2, headerImage.getHeight() - 2, 8, 8);
        drawAlignedImage(g, emblemImage, 0, 0, emblemImage.getWidth(), emblemImage.getHeight(), 0, boxX + 39, boxY + 8 + 12, 3);
        drawAlignedImage(g, emblemAltImage, 0, 0, emblemAltImage.getWidth(), emblemAltImage.getHeight(), 0, emblemX, emblemY - 3 + 12, 5);
        drawDigits(g, title, titleX, titleY - 3);
        int panelX = W + 21;
        int panelY = H + 63;
        int textX = panelX + 13;
        int textY = panelY + 7 + 10;
        int textHeight = g.getFont().getHeight();
        drawFramedImage(g, panelBackground, panelX, panelY, 134, 140);
        drawFrame(panelX, panelY, 134, 140, g);
        for (int i = 0; i < options.length; i++) {
            g.setColor(0);
            drawAlignedString(g, options[i], 176 >> 1, textY + g.getFont().getHeight() + 3 + i * textHeight, 0x3 | 0x0);
        }
    }

    public static void drawSmallText(Graphics g, String text) {
        int[] indices = GameUtil.toGlyphIndices(text);
        int w = 3 + indices.length * 7 + capImage.getWidth();
        int x = 88 - (w >> 1);
        int dx = x + capImage.getWidth() + 3;
        for (int i = 0; i < indices.length; i++) {
            drawAlignedImage(g, imgCoinSmall, indices[i] * 7, 0, 7, imgCoinSmall.getHeight(), 0, dx + i * 7, 208 - 20, 0x14 | 0x0);
        }
        drawAlignedImage(g, capImage, 0, 0, capImage.getWidth(), capImage.getHeight(), 0, x, 208 - 20, 0x14 | 0x0);
    }

    public static void drawOptions(Graphics g, String[] options, int selectedIndex, boolean bl1, boolean bl2) {
        int W = 0;
        int H = 0 + 7;
        int bW = 176 - (W + 20 << 1);
        int bX = H + 13;
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5515828);
            } else {
                g.setColor(16777215);
            }
            drawAlignedString(g, options[i], 176 >> 1, bX + i * (24 + 9), 0x3 | 0x0);
        }
        drawCursorFrame(g, bl1, bl2, true);
    }

    public static void drawList(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int H = 0;
        drawFramedImage(g, panelBackground, 19, 25, 138, 158);
        drawFrame(19, 25, 138, 158, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            int x = 176 - g.getFont().stringWidth(options[i]) >> 1;
            drawAlignedString(g, options[i], x, 65 + i * 23, 0x14 | 0x0);
        }
    }

    public static void drawSpacedList(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int bY = g.getFont().getHeight();
        // Centre the rows vertically inside the 158 pixel panel
        int bX = 158 - options.length * bY >> 1;
        bX += bY >> 1;
        drawFramedImage(g, panelBackground, 19, 25, 138, 158);
        drawFrame(19, 25, 138, 158, g);
        for (int i = 0; i < options.length; i++) {
            if (selectedIndex != i) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            int x = 19 + (138 - g.getFont().stringWidth(options[i]) >> 1);
            drawAlignedString(g, options[i], x, bX + i * 29, 0x14 | 0x0);
        }
    }

    public static void drawRows(Graphics g, String[] options, int selectedIndex) {
        int W = 0;
        int H = 0;
        int ox = W + 42;
        int oy = H + 84;
        int bH = g.getFont().getHeight();
        int iconX = ox + 4;
        int textX = iconX + 17;
        for (int i = 0; i < 4; i++) {
            int y = oy + i * bH + 13;
            // Each row icon is a 15 pixel high slice of the strip
            drawAlignedImage(g, rowStrip, 0, i * 15, rowStrip.getWidth(), 15, 0, iconX, y + 2, 0x14 | 0x0);
            if (i != selectedIndex) {
                g.setColor(5845810);
            } else {
                g.setColor(16777215);
            }
            if (options != null && options[i] != null) {
                drawAlignedString(g, options[i], textX, y, 0x14 | 0x0);
            }
        }
    }

    // Checks the creature's codes against the pattern table of the current mode; returns 4 on a match
    public int evaluate(Creature playerAdvancement) {
        for (int i = 0; i < 7; i++) {
            countsZero[i] = 0;
            countsOne[i] = 0;
            countsTwo[i] = 0;
        }
        int result = 0;
        if (counter == 0) {
            for (int i = 0; i < 4; i++) {
                if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                    countsZero[0]++;
                } else {
                    countsZero[0]--;
                }
                if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                    countsZero[1]++;
                } else {
                    countsZero[1]--;
                }
                if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                    countsZero[2]++;
                } else {
                    countsZero[2]--;
                }
                if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                    countsZero[3]++;
                } else {
                    countsZero[3]--;
                }
                if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                    countsZero[4]++;
                } else {
                    countsZero[4]--;
                }
                if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                    countsZero[5]++;
                } else {
                    countsZero[5]--;
                }
                if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                    countsZero[6]++;
                } else {
                    countsZero[6]--;
                }
            }
        } else {
            if (counter == 1) {
                for (int i = 1; i < 4; i++) {
                    if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                        if (playerAdvancement.codes[0] >= 60 && playerAdvancement.codes[0] < 62) {
                            countsOne[0]++;
                        } else {
                            countsOne[0]--;
                        }
                    } else {
                        countsOne[0]--;
                    }
                    if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                        if (playerAdvancement.codes[0] >= 62 && playerAdvancement.codes[0] < 64) {
                            countsOne[1]++;
                        } else {
                            countsOne[1]--;
                        }
                    } else {
                        countsOne[1]--;
                    }
                    if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                        if (playerAdvancement.codes[0] >= 64 && playerAdvancement.codes[0] < 66) {
                            countsOne[2]++;
                        } else {
                            countsOne[2]--;
                        }
                    } else {
                        countsOne[2]--;
                    }
                    if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                        if (playerAdvancement.codes[0] >= 66 && playerAdvancement.codes[0] < 68) {
                            countsOne[3]++;
                        } else {
                            countsOne[3]--;
                        }
                    } else {
                        countsOne[3]--;
                    }
                    if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                        if (playerAdvancement.codes[0] >= 68 && playerAdvancement.codes[0] < 70) {
                            countsOne[4]++;
                        } else {
                            countsOne[4]--;
                        }
                    } else {
                        countsOne[4]--;
                    }
                    if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                        if (playerAdvancement.codes[0] >= 70 && playerAdvancement.codes[0] < 72) {
                            countsOne[5]++;
                        } else {
                            countsOne[5]--;
                        }
                    } else {
                        countsOne[5]--;
                    }
                    if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                        if (playerAdvancement.codes[0] == 111) {
                            countsOne[6]++;
                        } else {
                            countsOne[6]--;
                        }
                    } else {
                        countsOne[6]--;
                    }
                }
            } else {
                if (counter == 2) {
                    for (int i = 1; i < 4; i++) {
                        if (playerAdvancement.codes[i] < 10 && playerAdvancement.codes[i] >= 0) {
                            if (playerAdvancement.codes[0] >= 80 && playerAdvancement.codes[0] < 82) {
                                countsTwo[0]++;
                            } else {
                                countsTwo[0]--;
                            }
                        } else {
                            countsTwo[0]--;
                        }
                        if (playerAdvancement.codes[i] >= 10 && playerAdvancement.codes[i] < 20) {
                            if (playerAdvancement.codes[0] >= 82 && playerAdvancement.codes[0] < 84) {
                                countsTwo[1]++;
                            } else {
                                countsTwo[1]--;
                            }
                        } else {
                            countsTwo[1]--;
                        }
                        if (playerAdvancement.codes[i] >= 20 && playerAdvancement.codes[i] < 30) {
                            if (playerAdvancement.codes[0] >= 84 && playerAdvancement.codes[0] < 86) {
                                countsTwo[2]++;
                            } else {
                                countsTwo[2]--;
                            }
                        } else {
                            countsTwo[2]--;
                        }
                        if (playerAdvancement.codes[i] >= 30 && playerAdvancement.codes[i] < 40) {
                            if (playerAdvancement.codes[0] >= 86 && playerAdvancement.codes[0] < 88) {
                                countsTwo[3]++;
                            } else {
                                countsTwo[3]--;
                            }
                        } else {
                            countsTwo[3]--;
                        }
                        if (playerAdvancement.codes[i] >= 40 && playerAdvancement.codes[i] < 50) {
                            if (playerAdvancement.codes[0] >= 88 && playerAdvancement.codes[0] < 90) {
                                countsTwo[4]++;
                            } else {
                                countsTwo[4]--;
                            }
                        } else {
                            countsTwo[4]--;
                        }
                        if (playerAdvancement.codes[i] >= 50 && playerAdvancement.codes[i] < 60) {
                            if (playerAdvancement.codes[0] >= 90 && playerAdvancement.codes[0] < 92) {
                                countsTwo[5]++;
                            } else {
                                countsTwo[5]--;
                            }
                        } else {
                            countsTwo[5]--;
                        }
                        if (playerAdvancement.codes[i] >= 100 && playerAdvancement.codes[i] < 110) {
                            if (playerAdvancement.codes[0] == 113) {
                                countsTwo[6]++;
                            } else {
                                countsTwo[6]--;
                            }
                        } else {
                            countsTwo[6]--;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            if (countsZero[i] == 4) {
                result = countsZero[i];
            }
            if (countsOne[i] == 3) {
                result = 4;
            }
            if (countsTwo[i] == 3) {
                result = 4;
            }
        }
        if (result == 4) {
            isBusy = true;
            applyMatch(playerAdvancement);
            flags2[counter] = true;
        } else {
            isBusy = false;
            flags2[counter] = false;
        }
        return result;
    }

    public void drawSummary(Graphics g, String[] stats, int level) {
        int px = 0;
        int py = 0;
        int barX = px + 22;
        int barY = py + 120;
        int second2 = 45;
        int offsetY = 0;
        int third2 = 0;
        drawProgress(px + 15, py + 70, stats[0], g);
        int labelH = 11;
        drawFramedImage(g, panelBackground, px + 12, py + 88, 151, 110);
        drawFrame(px + 12, py + 88, 151, 110, g);
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 0, 0x17 | 0x0);
        drawDigits(g, stats[1], barX + 0 + second2, barY + 0);
        int d1 = -third2;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 18, 0x17 | 0x0);
        drawDigits(g, stats[2], barX + 0 + second2, barY + 18);
        int d2 = -d1;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 0, 0x17 | 0x0);
        drawDigits(g, stats[3], barX + 80 + second2, barY + 0);
        int d3 = -d2;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 18, 0x17 | 0x0);
        drawDigits(g, stats[4], barX + 80 + second2, barY + 18);
        int d4 = -d3;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 0, barY + 36, 0x17 | 0x0);
        drawDigits(g, stats[5], barX + 0 + second2, barY + 36);
        int d5 = -d4;
        offsetY += labelH;
        drawAlignedImage(g, labelStrip, 0, offsetY, labelStrip.getWidth(), labelH, 0, barX + 80, barY + 36, 0x17 | 0x0);
        drawDigits(g, stats[6], barX + 80 + second2, barY + 36);
        int d6 = -d5;
        offsetY += labelH;
        drawAlignedImage(g, badge, 0, 0, badge.getWidth(), badge.getHeight(), 0, px + 115, py + 12, 0x14 | 0x0);
        int secondColumnStartX = 22 + badge.getWidth() + 12;
        drawDigits(g, Integer.toString(level), px + 155, py + 12);
        g.drawImage(prevIcon, 5, 203, 0x20 | 0x4);
        g.drawImage(rightIcon, 171, 203, 0x20 | 0x8);
        for (int i = 0; i < stats.length; i++) {
        }
    }

    public void drawProgress(int x, int y, String str, Graphics g) {
        int px = x;
        int py = y + 8;
        int wIndex = 20;
        int lastIndex = py + wIndex;
        StringBuffer d1 = new StringBuffer();
        int offsetX = 0;
        int offsetY = 0;
        int num = 144 * displayCurrent / displayMax;
        g.setColor(10287265);
        g.drawLine(px + 1, py + 1, px + num, py + 1);
        g.setColor(3914562);
        g.drawLine(px + 1, py + 1 + 1, px + num, py + 1 + 1);
        g.drawLine(px + 1, py + 1 + 1 + 1, px + num, py + 1 + 1 + 1);
        g.setColor(29518);
        drawRectOutline(g, px + offsetX, py, 146, 5, 9176332, 1);
        drawDigitsRight(g, str, px + 70, y - 5, 0);
        int personX = 0;
        int personY = 0;
        personX += 150;
        int[] personNeedY = {personY + 28, personY + 48, personY + 66};
        // Each marker shows a different horizontal slice of the same image
        g.setClip(personX, personNeedY[0], 15, 10);
        g.drawImage(arrowImage2, personX, personNeedY[0], 0);
        g.setClip(personX, personNeedY[1], 14, 10);
        g.drawImage(arrowImage2, personX - 15, personNeedY[1], 0);
        g.setClip(personX, personNeedY[2], 21, 10);
        g.drawImage(arrowImage2, personX - 15 - 14, personNeedY[2], 0);
        g.setClip(0, 0, 176, 208);
    }

    public static void drawCard(Graphics g, int index, Image cardImage, int rating, int[] ratios) {
        int px = 0;
        int py = 0;
        if (cardImage != null) {
            drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, px + 0 + 13, py + 0 + 13, 0x14 | 0x0);
        }
        g.setColor(7955786);
        g.drawRoundRect(px + 0 + 12, py + 0 + 12, 0 + 48 + 4, 0 + 51 + 4, 8, 8);
        g.setColor(7382417);
        g.drawRoundRect(px + 0 + 13, py + 0 + 13, 0 + 48 + 2, 0 + 51 + 2, 8, 8);
        // The button image holds three frames side by side
        int W = buttonImage2.getWidth() / 3;
        drawAlignedImage(g, buttonImage2, index * W, 0, W, buttonImage2.getHeight(), 0, px + 70, py + 0 + 12, 0x14 | 0x0);
        drawBars(g, ratios, px + 70, py + 0 + 12 + 19);
    }

    public static void drawRatio(Graphics g, int[] ratios, int x, int y) {
        int py = y + 8 + 14;
        StringBuffer d1 = new StringBuffer();
        int width = 0;
        int offsetY = 0;
        int a1 = ratios[0];
        int b1 = ratios[1];
        int a2 = ratios[2];
        int b2 = ratios[3];
        d1.delete(0, d1.length());
        d1.append(a1);
        int number = d1.length() - 1;
        d1.append("/");
        d1.append(b1);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4, number);
        d1.delete(0, d1.length());
        d1.append(a2);
        int c2 = d1.length() - 1;
        d1.append("/");
        d1.append(b2);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4 + 14, c2);
        width -= 23;
    }

    public static void drawBars(Graphics g, int[] values, int x, int y) {
        int sences = 8;
        int py = y + sences;
        int space = 20;
        StringBuffer d1 = new StringBuffer();
        int width = 0;
        int offsetY = 0;
        int a1 = values[0];
        int b1 = values[1];
        int a2 = values[2];
        int b2 = values[3];
        if (a1 > 0) {
            int dx1 = 86 * a1 / b1;
            g.setColor(barColors[0]);
            g.drawLine(x + 1, py + 1, x + dx1, py + 1);
            g.setColor(barColors[1]);
            g.drawLine(x + 1, py + 1 + 1, x + dx1, py + 1 + 1);
            g.drawLine(x + 1, py + 1 + 1 + 1, x + dx1, py + 1 + 1 + 1);
        }
        if (a2 > 0) {
            int dx1 = 86 * a2 / b2;
            g.setColor(barColors[2]);
            g.drawLine(x + 1, py + space + 1, x + dx1, py + space + 1);
            g.setColor(barColors[3]);
            g.drawLine(x + 1, py + space + 1 + 1, x + dx1, py + space + 1 + 1);
            g.drawLine(x + 1, py + space + 1 + 1 + 1, x + dx1, py + space + 1 + 1 + 1);
        }
        drawRectOutline(g, x + width, py, 86 + 2, 5, 9176332, 1);
        drawRectOutline(g, x + width, py + space, 86 + 2, 5, 2110864, 1);
        d1.delete(0, d1.length());
        d1.append(a1);
        int number = d1.length() - 1;
        d1.append("/");
        d1.append(b1);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4, number);
        d1.delete(0, d1.length());
        d1.append(a2);
        int c2 = d1.length() - 1;
        d1.append("/");
        d1.append(b2);
        drawDigitsRight(g, d1.toString(), x + 44 + width, y - 4 + space, c2);
        width -= 23;
    }

    public static void drawDigits(Graphics g, String str, int x, int y) {
        int[] number = GameUtil.toGlyphIndices(str);
        x -= number.length * 7 >> 1;
        for (int i = 0; i < number.length; i++) {
            drawAlignedImage(g, digitFont, number[i] * 7, 0, 7, digitFont.getHeight(), 0, x + i * 7, y, 0x14 | 0x0);
        }
    }

    // offset is the index of the last glyph left of the anchor point
    public static void drawDigitsRight(Graphics g, String str, int x, int y, int offset) {
        int[] number = GameUtil.toGlyphIndices(str);
        x -= 2 + 7 * (offset + 1);
        for (int i = 0; i < number.length; i++) {
            drawAlignedImage(g, imgCoinSmall, number[i] * 7, 0, 7, 12, 0, x + i * 7, y, 0x14 | 0x0);
        }
    }
}
