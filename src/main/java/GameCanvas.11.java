import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  implements Runnable
{
  public static int counter = 0;
  private Level battleView;
  public int selectedIndex2;
  public Game player;
  public static boolean enabled = true;
  private static int animFrame = 0;
  private int menuCursor;
  private final int maxFrames;
  private final int lastIndex;
  public static int frameIndex = 0;
  public static boolean running2 = true;
  public int cursorRow;
  public int helpIndex;
  public int cursorY;
  public String[] descLines;
  public String headerText;
  public int delay;
  
  private static final int[] barColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };
  private String messageText;
  public static short coinCount2 = 0;
  private final String[][] actionTexts;
  
  private String[] menuValues;
  private int animStep2;
  private boolean needsRedraw;
  public int pendingExp;
  public static int expPerUnit = 50;
  public boolean loading;
  public static Image panelBackground;
  public static Image dialogIcon;
  public static Image leftIcon;
  public static Image rightIcon;
  public static Image prevIcon;
  public static Image dialogBackground;
  public static Image cardImage;
  public static Image tabStripImage;
  public static Image buttonImage2;
  public static Image badge;
  public static Image digitFont;
  public static Image imgCoinSmall;
  public static Image[] heroImages;
  public static Image labelStrip;
  public static Image arrowImage2;
  public static Image rowStrip;
  public static Image capImage;
  public static Image headerImage;
  public static Image emblemImage;
  public static Image emblemAltImage;
  public static Image portraitImage;
  public static Image footerImage;
  public static Image iconImage;
  public static Image sellImage;
  public static Image extraImageA;
  public static Image arrowImage;
  public static Image extraImageC;
  public static Image backdropImage;
  public static Image extraImageE;
  public static Image selectedImage;
  public static int slotCount = 3;
  private static Image pendingImage;
  private boolean stageLoaded;
  public Image stageImage;
  public Image bottomImage;
  
//~ Methods --------------------------------------------------------------------
  
  public static void drawTabs(Graphics g, int paramInt)
  {
    int k = tabStripImage.getWidth() / 3;
    int m = tabStripImage.getHeight() >> 1;
    int n = 13;
    for (int i1 = 0; i1 < 3; i1++)
    {
      int i2 = 0;
      if (i1 == paramInt) {
        i2 = m;
      }
      drawImageInPanel(g, n + i1 * 50, 9, 50, 21, i1 * k, i2, k, m, tabStripImage);
    }
    g.drawImage(leftIcon, 5, 203, 36);
    g.drawImage(rightIcon, 171, 203, 40);
  }
  
  public static void drawPortraitPanel(Graphics g, boolean flag)
  {
    int i1 = portraitImage.getWidth() >> 1;
    int i2 = portraitImage.getHeight();
    drawFramedImage(g, dialogBackground, 69, 9, 37, 21);
    int i3 = 0;
    if (!flag) {
      i3 = i1;
    }
    drawAlignedImage(g, portraitImage, i3, 0, i1, i2, 0, 87, 19, 3);
  }
  
  public static void drawImageInPanel(Graphics g, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, Image image)
  {
    drawFramedImage(g, dialogBackground, i1, i2, i3, i4);
    drawAlignedImage(g, image, i5, i6, i7, i8, 0, i1 + (i3 >> 1), i2 + (i4 >> 1), 3);
  }
  
  public static void drawTwoColumnList(Graphics g, String[] stringArray, String[] stringArray2, int i, boolean flag, boolean flag2)
  {
    for (int k = 0; k < stringArray.length; k++)
    {
      if (i != k) {
        g.setColor(5515828);
      } else {
        g.setColor(16777215);
      }
      drawAlignedString(g, stringArray[k], 31, 57 + k * 30, 5);
      drawAlignedString(g, stringArray2[k], 145, 57 + k * 30, 9);
    }
    drawCursorFrame(g, flag, flag2, true);
  }
  
  public static void drawCursorFrame(Graphics g, boolean flag, boolean flag2, boolean flag3)
  {
    int i = 169;
    if (flag3) {
      i = 169;
    } else {
      i = 189;
    }
    // bob the cursor up and down with the animation frame
    int k = animFrame % 6;
    if (((k >= 1) && (k <= 2)) || ((k > 4) && (k <= 6))) {
      i++;
    } else if ((k > 2) && (k <= 4)) {
      i += 2;
    }
    if (flag) {
      drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, 88, i, 18);
    } else if (flag2) {
      drawAlignedImage(g, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 8372, 88, i, 18);
    }
  }
  
  public static void drawBackground(Graphics g)
  {
    drawFramedImage(g, panelBackground, 0, 0, 176, 208);
  }
  
  public static void drawTitleBox(Graphics graphics, String paramString, int paramInt)
  {
    drawFramedImage(graphics, dialogBackground, 17, 74, 142, 36);
    graphics.setColor(paramInt);
    graphics.setColor(16777215);
    drawAlignedString(graphics, paramString, 88, 92, 3);
  }
  
  public static void drawFramedImage(Graphics graphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int k = paramImage.getWidth();
    fillPanel(graphics, paramInt1, paramInt2, paramInt3, paramInt4, k);
    drawBevelFrame(graphics, paramInt1, paramInt2, paramInt3, paramInt4, k);
    drawImageCorners(graphics, paramImage, paramInt1, paramInt2, paramInt3, paramInt4);
  }
  
  public static void drawImageCorners(Graphics g, Image image, int x, int y, int w, int h)
  {
    int i3 = image.getWidth();
    int i4 = image.getHeight();
    drawAlignedImage(g, image, 0, 0, i3, i4, 0, x, y, 20);
    drawAlignedImage(g, image, 0, 0, i3, i4, 8192, x + w, y, 24);
    drawAlignedImage(g, image, 0, 0, i3, i4, 8372, x, y + h, 36);
    drawAlignedImage(g, image, 0, 0, i3, i4, 180, x + w, y + h, 40);
  }
  
  public static void fillPanel(Graphics g, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    g.setColor(28546);
    g.fillRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 2);
  }
  
  public static void drawBevelFrame(Graphics graphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int i6 = 1;
    graphics.setColor(9728838);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2, paramInt1 + paramInt3 - paramInt5, paramInt2);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - 1);
    graphics.drawLine(paramInt1, paramInt2 + paramInt5, paramInt1, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i6, paramInt1 + paramInt3 - paramInt5, paramInt2 + i6);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i6 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i6 - 1);
    graphics.drawLine(paramInt1 + i6, paramInt2 + paramInt5, paramInt1 + i6, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i6 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i6 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.setColor(4796994);
    int i7 = 2;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i7, paramInt1 + paramInt3 - paramInt5, paramInt2 + i7);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i7 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i7 - 1);
    graphics.drawLine(paramInt1 + i7, paramInt2 + paramInt5, paramInt1 + i7, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i7 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i7 - 1, paramInt2 + paramInt4 - paramInt5);
    int i8 = 3;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i8, paramInt1 + paramInt3 - paramInt5, paramInt2 + i8);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i8 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i8 - 1);
    graphics.drawLine(paramInt1 + i8, paramInt2 + paramInt5, paramInt1 + i8, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i8 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i8 - 1, paramInt2 + paramInt4 - paramInt5);
    graphics.setColor(70419);
    int i9 = 4;
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + i9, paramInt1 + paramInt3 - paramInt5, paramInt2 + i9);
    graphics.drawLine(paramInt1 + paramInt5, paramInt2 + paramInt4 - i9 - 1, paramInt1 + paramInt3 - paramInt5, paramInt2 + paramInt4 - i9 - 1);
    graphics.drawLine(paramInt1 + i9, paramInt2 + paramInt5, paramInt1 + i9, paramInt2 + paramInt4 - paramInt5);
    graphics.drawLine(paramInt1 + paramInt3 - i9 - 1, paramInt2 + paramInt5, paramInt1 + paramInt3 - i9 - 1, paramInt2 + paramInt4 - paramInt5);
  }
  
  public static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color, int depth)
  {
    g.setColor(color);
    int i7 = width - 1;
    int i8 = height - 1;
    g.drawLine(x + depth, y, (x + i7 - depth), y);
    g.drawLine(x + i7, y + depth, (x + i7), y + i8 - depth);
    g.drawLine(x + i7 - depth, y + i8, (x + depth), y + i8);
    g.drawLine(x, y + i8 - depth, (x), y + depth);
  }
  
  public static void drawConfirmCancel(Graphics g, int i1, int i2, int i3, int i4, int i5) {
    if (!GameScreen.softKeysSwapped) {
      drawAlignedString(g, "确定", i1 + i5, i2 + i4 - i5, 36);
      drawAlignedString(g, "取消", i1 + i3 - i5, i2 + i4 - i5, 40);
    } else {
      drawAlignedString(g, "取消", i1 + i5, i2 + i4 - i5, 36);
      drawAlignedString(g, "确定", i1 + i3 - i5, i2 + i4 - i5, 40);
    }
  }
  
  public static void drawMenuList(Graphics g, String[] items, int selected) {
    int menuHeight = 146;
    int menuY = (208 - menuHeight) >> 1;
    int paramInt4 = (208 - (items.length * 24)) >> 1;
    drawFramedImage(g, panelBackground, 44, menuY, 88, menuHeight);
    drawFrame(44, menuY, 88, menuHeight, g);
    for (int i6 = 0; i6 < items.length; i6++) {
      if (selected == i6)
        g.setColor(16777215);
      else
        g.setColor(5845810);
      drawAlignedString(g, items[i6], 88, paramInt4 + 
        i6 * 24 + 11, 3);
    }
  }
  
  public static void drawCenteredList(Graphics g, String[] items, int selected) {
    int x = 0;
    int y = 0;
    x += 22;
    y += 80;
    int height = 100;
    int fontHeight = g.getFont().getHeight();
    int listHeight = fontHeight * items.length;
    int offsetY = height - listHeight >> 1;
    int listY = y + offsetY + 5;
    drawFramedImage(g, panelBackground, x, y, 132, height);
    drawFrame(x, y, 132, height, g);
    for (int i = 0; i < items.length; i++) {
      if (selected == i) {
        g.setColor(16777215);
      } else {
        g.setColor(5845810);
      }
      drawAlignedString(g, items[i], 88, listY + i * fontHeight, 3);
    }
  }
  
  public static void drawInfoBox(Graphics graphics, String paramString1, String paramString2)
  {
    drawFramedImage(graphics, dialogBackground, 18, 29, 140, 150);
    graphics.setColor(16777215);
    drawAlignedString(graphics, paramString1, 88, 45, 3);
    graphics.setColor(5845810);
    String[] as1 = GameUtil.wrapText(paramString2, 122);
    for (int index = 0; index < as1.length; index++)
    {
      graphics.setColor(16777215);
      drawAlignedString(graphics, as1[index], 27, 72 + index * 24, 5);
    }
    drawAlignedImage(graphics, footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), 0, 151, 172, 40);
  }
  
  private void drawPairRows(Graphics g, String label, String[] values)
  {
    g.setColor(5845810);
    drawFramedImage(g, dialogBackground, 30, 24, 116, 144);
    g.setColor(16777215);
    
    drawAlignedString(g, label, 88, 33, 18);
    for (int index = 0; index < values.length; index++)
    {
      int i8 = 59 + index * 16;
      drawAlignedString(g, values[index], 132, i8, 24);
      drawAlignedString(g, menuValues[index], 69, 
        i8, 18);
    }
  }
  
  private void drawMemberStats(Graphics graphics, Entity[] arrayOfChang)
  {
    drawFramedImage(graphics, dialogBackground, 28, 27, 119, 124);
    graphics.setColor(5845810);
    animStep2 -= 1;
    for (int i = 0; i < ((Party) player).count; i++)
    {
      graphics.setColor(5845810);
      final
      Creature le = (Creature)arrayOfChang[i];
      drawAlignedString(graphics, ((Actor) le).name, 58, 53 + i * 36, 3);
      int ii = 0;
      int j = 0;

      if (!((Entity) le).alive)
      {
        j = 0;
        ii = le.damage;
      }
      else
      {
        if (animStep2 <= 0)
        {
          j = le.maxStats[5];
          ii = le.damage;
        }
        else
        {
          // step the bars towards their targets over ten frames
          j = le.curAtk + ((Entity) le).stats[5] / 10 * (10 - animStep2);
          ii = le.curDef + le.maxHp / 10 * (10 - animStep2);
          j = GameUtil.clamp(j, 0, le.maxStats[5]);
          ii = GameUtil.clamp(ii, 0, le.damage);
        }
      }

      drawRatio(graphics, new int[] { j, ((Entity) le).stats[5], ii, le.maxHp }, 63, 40 + i * 36);
    }
  }
  
  public void enable()
  {
    if (enabled) {
      needsRedraw = true;
    }
  }
  
  public void drawExpReward(Graphics graphics)
  {
    if (needsRedraw) {
      drawMemberBack(graphics);
    }
    if ((!needsRedraw) || (!enabled)) {
      return;
    }
    setCaption(GameUtil.helpText);
    if (GameScreen.isSoftRightPressed()) {
      if (coinCount2 < 1)
      {
        messageText = "您当前没有通灵玉";
        setCaption(messageText, 2, 10);
      }
      else
      {
        Level levelCanvas = battleView;
        GameObject[] arrayOfGameObject1 = levelCanvas.objects;
        for (int i = 0; i < arrayOfGameObject1.length; i++)
        {
          GameObject localGameObject = arrayOfGameObject1[i];
          if ((localGameObject.kind == 0) && (localGameObject.awake)) {
            pendingExp += 1;
          }
        }
        coinCount2 -= 1;
        
        for (int j = 0; j < player.memberCount; j++) {
          ((Party) player).members[j].exp += pendingExp * expPerUnit;
        }
        resetPartyFlags();
        setCaption("获得经验" + pendingExp * expPerUnit, 2, 10);
        pendingExp = 0;
      }
      setState(17);
      needsRedraw = false;
    }
    if (GameScreen.isSoftLeftPressed()) {
      needsRedraw = false;
    }
  }
  
  public void resetPartyFlags()
  {
    Level levelCanvas1 = battleView;
    GameObject[] arrayOfGameObject1 = levelCanvas1.objects;
    for (int i = 0; i < arrayOfGameObject1.length; i++)
    {
      GameObject localGameObject = arrayOfGameObject1[i];
      if (localGameObject.kind == 0)
      {
        localGameObject.awake = false;
        localGameObject.idleTicks = 0;
        localGameObject.idle = true;
      }
    }
  }
  
  public void initTutorial()
  {
    if (!loading)
    {
      if (Inventory.state[7] >= 58) {
        return;
      }
      helpIndex = 3;
      cursorY = 0;
      barColor = barColors[0];
      descLines = GameUtil.wrapText(GameUtil.helpTexts[Inventory.state[7]], 136);
      headerText = "指引";
      loading = true;
    }
  }
  
  public void drawTutorial(Graphics graphics)
  {
    drawMemberBack(graphics);
    if (loading)
    {
      if ((helpIndex < GameObject.npcSlots.length) 
        && (GameObject.npcSlots[helpIndex] != null)) {
      }
      String[] strings = new String[2];
      for (int i = 0; i < 2; i++) {
        if (i + cursorY >= descLines.length) { strings[i] = ""; } else { strings[i] = descLines[(i + cursorY)]; }
      }

      paintTitledList(graphics, headerText, strings, barColor);
      if (GameScreen.isSoftRightPressed())
      {
        cursorY += 2;
        if (cursorY >= descLines.length)
        {
          cursorY = 0;
          loading = false;
        }
      }
    }
  }
  
  private void loadCoreImages()
  {
    footerImage = GameUtil.loadImage("/us_22.bins");
    pendingImage = GameUtil.loadImage("/us_21.bins");
    panelBackground = GameUtil.loadImage("/us_01.bins");
    dialogBackground = GameUtil.loadImage("/us_02.bins");
  }
  
  public void loadSpecialImages(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      stageImage = GameUtil.loadImage("/us_dh1.bins");
      break;
    case 2:
      stageImage = GameUtil.loadImage("/us_dh2.bins");
    }

    bottomImage = GameUtil.loadImage("/us_zg.bins");
  }
  
  private void loadStageImages(int i, int j)
  {
    if ((i == -1) && (j == -1))
    {
      cardImage = GameUtil.loadImage("/us_18.bins");
      capImage = GameUtil.loadImage("/us_24.bins");
      buttonImage2 = GameUtil.loadImage("/us_06.bins");
      heroImages = new Image[slotCount];
      heroImages[0] = GameUtil.loadImage("/us_11.bins");
      heroImages[1] = GameUtil.loadImage("/us_12.bins");
      heroImages[2] = GameUtil.loadImage("/us_13.bins");
      
      labelStrip = GameUtil.loadImage("/us_05.bins");
      arrowImage2 = GameUtil.loadImage("/us_58.bins");
      prevIcon = GameUtil.loadImage("/us_54.bins");
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
      dialogIcon = GameUtil.loadImage("/us_51.bins");
      badge = GameUtil.loadImage("/us_57.bins");
      rowStrip = GameUtil.loadImage("/us_16.bins");
      iconImage = GameUtil.loadImage("/us_17.bins");
      extraImageE = GameUtil.loadImage("/us_19.bins");
      digitFont = GameUtil.loadImage("/us_14.bins");
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      selectedImage = imgCoinSmall;
      
      tabStripImage = GameUtil.loadImage("/us_04.bins");
      sellImage = GameUtil.loadImage("/us_23.bins");
      headerImage = GameUtil.loadImage("/us_20.bins");
      emblemImage = GameUtil.loadImage("/us_07.bins");
      emblemAltImage = GameUtil.loadImage("/us_08.bins");
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
      portraitImage = GameUtil.loadImage("/us_09.bins");
      
      return;
    }
    if (i == 1)
    {
      rightIcon = GameUtil.loadImage("/us_53.bins");
      leftIcon = GameUtil.loadImage("/us_52.bins");
    } else if (i == 2) {
      cardImage = GameUtil.loadImage("/us_18.bins");
      digitFont = GameUtil.loadImage("/us_14.bins");
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      if (j == 0) {
        buttonImage2 = GameUtil.loadImage("/us_06.bins");
        heroImages = new Image[slotCount];
        
        heroImages[0] = GameUtil.loadImage("/us_11.bins");
        heroImages[1] = GameUtil.loadImage("/us_12.bins");
        heroImages[2] = GameUtil.loadImage("/us_13.bins");
        
        labelStrip = GameUtil.loadImage("/us_05.bins");
        prevIcon = GameUtil.loadImage("/us_54.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        dialogIcon = GameUtil.loadImage("/us_51.bins");
        arrowImage2 = GameUtil.loadImage("/us_58.bins");
        badge = GameUtil.loadImage("/us_57.bins");
        rowStrip = GameUtil.loadImage("/us_16.bins");
        iconImage = GameUtil.loadImage("/us_17.bins");
        extraImageE = GameUtil.loadImage("/us_19.bins");
      } else if (j == 1) {
        capImage = GameUtil.loadImage("/us_24.bins");
        tabStripImage = GameUtil.loadImage("/us_04.bins");
        sellImage = GameUtil.loadImage("/us_23.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
      } else if (j == 2) {
        leftIcon = GameUtil.loadImage("/us_52.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        capImage = GameUtil.loadImage("/us_24.bins");
      } else if (j == 10) {
        headerImage = GameUtil.loadImage("/us_20.bins");
        emblemImage = GameUtil.loadImage("/us_07.bins");
        emblemAltImage = GameUtil.loadImage("/us_08.bins");
        rightIcon = GameUtil.loadImage("/us_53.bins");
        leftIcon = GameUtil.loadImage("/us_52.bins");
      } else if (j == 3) {
        capImage = GameUtil.loadImage("/us_24.bins");
        imgCoinSmall = GameUtil.loadImage("/us_15.bins");
        leftIcon = GameUtil.loadImage("/us_53.bins");
        rightIcon = GameUtil.loadImage("/us_52.bins");
      }
    } else if (i == 3) {
      imgCoinSmall = GameUtil.loadImage("/us_15.bins");
      cardImage = GameUtil.loadImage("/us_18.bins");
      capImage = GameUtil.loadImage("/us_24.bins");
      sellImage = GameUtil.loadImage("/us_23.bins");
      portraitImage = GameUtil.loadImage("/us_09.bins");
    }
    
    stageLoaded = true;
  }
  
  private void loadExtraImages()
  {
    extraImageA = GameUtil.loadImage("/us_28.bins");
    extraImageC = GameUtil.loadImage("/us_29.bins");
    arrowImage = GameUtil.loadImage("/us_62.bins");
    extraImageE = GameUtil.loadImage("/us_19.bins");
    backdropImage = GameUtil.loadImage("/us_30.bins");
  }
  
  private void releaseExtraImages()
  {
    extraImageA = null;
    arrowImage = null;
    extraImageE = null;
    extraImageC = null;
    backdropImage = null;
  }
  

  private int barColor;
  
  public static int hitCount = 0;
  

}
