import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas implements Runnable {

	// ==================== 常量定义 ====================

	public static final int w = 176;
	public static final int h = 208;

	// ==================== 字段 ====================

	public static int counter = 0;
	public static GameScreen keyInput;
	public static Graphics screenGraphics;
	public static Globals audioManager;
	private Level battleView;
	public int selectedIndex2;
	private AnimationData[] records;
	public Player player;
	private BattleScene battleScene;
	private TileInfo[] flags;
	private Item[] saveItems;
	public int aimDirection = 0;
	private final int baseValue;
	boolean dirty2;
	private static int animFrame = 0;
	public static boolean eventFlag = false;
	public Image backgroundImage;
	public static String currentMapName = "";
	int currentLevel;
	UpdateContext dialogState;
	public boolean altState;
	public static boolean clearScreen = false;
	private int scrollY;
	public static String[] mapFileNames = {"/us_zddt1.bins", "/us_zddt2.bins", "/us_zddt3.bins"};
	public String currentMapFile;
	public static int[] md2Table = null;
	private byte[] recordBytes;
	private boolean confirming;
	private int mode;
	private static int dialogRows = 11;
	private static int rowHeightA = 2;
	private static int rowHeightB = 3;
	public static String[] menuItems = null;
	public static int frameIndex = 0;
	public static boolean optionEnabled = true;
	public int fadeTarget;
	public boolean transitionDone;
	public static int frameCount = 0;
	public boolean fadeComplete;
	public boolean animating;
	public int cursorX;
	public int charTimer;
	public String[] lines;
	public int lineIndex;
	public int anchorX;
	public static int flashColor;
	public static boolean flashing = false;
	public static int currentAngle;
	public static int focusYaw = 0;
	public static int squareWidth = 0;
	public static int squareHeight = 0;
	public static int maxColumns = 3;
	public static int squareY = 3;
	public static int phase = 5;
	public static int offset2 = 0;
	public static int imageHeight = 0;
	public static int fadeSpeed = 0;
	public static String bonusName = null;
	public static Image bonusImage = null;
	public static int bonusPhase = 0;
	public int targetIndex;
	public int cursorY;
	public String[] descLines;
	public String headerText;
	public int delay;
	public int choiceSlot;
	public int listSize;
	private int barColor;
	private String[] menuLines;
	private boolean showText;
	public static int selectedIndex = 0;
	public static int lastSelected = 0;
	private int messageTicks;
	private String messageText;
	private int messageColorArg;
	public static short coinCount2 = 0;
	private int pageIndex;
	public static boolean busy = true;
	public static boolean keyMatched = false;
	public static int listTop = 38;
	public static boolean listMode = false;
	public static int matchedIndex = 0;
	public static Image dialogBackground;
	public static Image imgCoinSmall;
	public Image stageImage;
	public Image bottomImage;

	public AnimationData[] loadRecords(short[] indices) {
		AnimationData[] result = null;
		try {
			if (GameCanvas.this.recordBytes == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream is = "/md".getClass().getResourceAsStream("/md");
				int ch;
				while ((ch = is.read()) > -1) {
					bos.write(ch);
				}
				GameCanvas.this.recordBytes = bos.toByteArray();
				is.close();
				is = null;
				bos.close();
				bos = null;
			}
			ByteReader reader = new ByteReader(GameCanvas.this.recordBytes);
			short count = reader.readShort();
			result = new AnimationData[count];
			for (int i = 0; i < count; i++) {
				if (GameUtil.contains((short) i, indices)) {
					if (result[i] == null) {
						result[i] = new AnimationData();
						result[i].readFromReader(reader);
					}
				} else {
					result[i] = null;
					if (i < md2Table.length - 1) {
						reader.skip((long)(md2Table[i + 1] - md2Table[i]));
					}
				}
			}
			reader.close();
			reader = null;
		} catch (IOException e) {
		}
		return result;
	}

	private void drawFrame(boolean flag) {
		if (!GameCanvas.flashing) {
			audioManager.drawBackground();
		} else {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}
		if (GameCanvas.clearScreen) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}
		if (flag) {
			battleView.updateActors();
		}
		battleView.draw(flag);
		if (fadeComplete) {
			drawScrollText();
		}
		if (confirming) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, w, h);
		}

		drawMemberBack(screenGraphics);
		if(backgroundImage==null){
			backgroundImage=GameUtil.loadImage("/us_64.bins");
			imgCoinSmall=GameUtil.loadImage("/us_15.bins");
		}
		screenGraphics.drawImage(backgroundImage, w - 20 - backgroundImage.getWidth(), 3, 0);
		drawDigitsRight(screenGraphics, "" + coinCount2, w - 7, 4, 0);
	}

	private void drawScrollText() {
		int aH = 208;
		int y1 = (aH / dialogRows) * rowHeightA;
		int y2 = (aH / dialogRows) * rowHeightB;
				// 上面
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, w, y1);
				// 下面
		screenGraphics.fillRect(0, h - y2, w, y2);
		if (animating) {
			charTimer++;
			int lw=w - screenGraphics.getFont().stringWidth(lines[lineIndex]);
			lw=lw>>1;
			if (charTimer < anchorX) {
				screenGraphics.setColor(0xffffff);
				// reveal the current line one character at a time
				if(mode>=lines[lineIndex].length()){
					drawAlignedString(screenGraphics, lines[lineIndex], lw, y1 / 2 - 0 - GameScreen.font.getHeight()/2, 0x14);
				}else{
					drawAlignedString(screenGraphics, lines[lineIndex].substring(0, mode), lw, y1 / 2 - 0 - GameScreen.font.getHeight()/2, 0x14);
				}
				if (charTimer % 5 == 0) {
					mode++;
				}
			} else {
				lineIndex++;
				if (lineIndex >= lines.length) {
					animating = false;
				} else {
					charTimer = 0;
				}
			}

		}
	}

	private void handleMenu() {
		String[] temp = new String[2];
		for (int i = 0; i < temp.length; i++) {
			if (i + cursorY >= descLines.length) {
				temp[i] = "";
			} else {
				temp[i] = descLines[i + cursorY];
			}
		}
		paintTitledList(screenGraphics, headerText, temp, barColor);
		if (!listMode) {
			if (GameScreen.isSoftRightPressed()) {
				cursorY += 2;
				if (cursorY >= descLines.length) {
					cursorY = 0;
					frameIndex = 0;
				}
				keyMatched = false;
			}
		} else {
			if (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed()) {
				listMode = false;
				listTop = 38;
			}
			if (45 + menuItems.length * screenGraphics.getFont().getHeight() > 143) {
				if (GameScreen.isUpPressed() || GameScreen.isRightPressed()) {
					listTop -= 12;
				}
				if (GameScreen.isDownPressed() || GameScreen.isLeftPressed()) {
					listTop += 12;
				}
			}
			listTop = GameUtil.clamp(listTop, 38, 0 - menuItems.length * 30 + 143);
		}

		if (GameScreen.wasKeyPressed(1024)) {
			if (keyMatched) {
				listMode = true;
				menuItems = GameUtil.wrapLines(GameUtil.entries[matchedIndex][1], w - 20);
				GameUtil.entryRead[matchedIndex] = 1;
			}

		}
	}

	public void updateSelection() {
		battleView.objects[Inventory.variables[lastSelected]].setAction(selectedIndex);
	}

	// Per-frame update and drawing for the current screen state
	private void updateState() {
		int k;
		int k1;
		if (GameCanvas.frameIndex == 0) {
			audioManager.update(true);
			if (!transitionDone) {
				drawFrame(false);
			}
			Inventory.refresh();
		}
		if (GameCanvas.frameIndex == 27) {
			drawOptionMenu(screenGraphics, menuLines, pageIndex);
			handleMainInput();
		}
		switch (GameCanvas.frameIndex) {
			case 1 :
				audioManager.update(true);
				drawFrame(true);
				break;

			case 2 :
				battleView.controller.update(false);
				drawFrame(true);
				if (!battleView.controller.active) {
					GameCanvas.frameIndex = 0;
				}
				break;

			case 3 :
				if (!transitionDone) {
					audioManager.update(true);
					drawFrame(true);
				} else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, w, h);
				}
				if (showText && GameScreen.isSoftRightPressed()) {
					GameCanvas.frameIndex = 0;
				}
				if (messageTicks <= 0) {
					GameCanvas.frameIndex = 0;
				} else {
					drawTitleBox(screenGraphics, messageText, messageColorArg);
					messageTicks--;
				}
				break;
			case 26:
				{
					int x = 176;
					int y = 208;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, x, y);
					screenGraphics.setColor(0xffffff);
					pushClip(screenGraphics, 0, 0, x, y);
					int i;
					for (i = 0; i < lines.length; i++) {
						if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= y) {
							drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
						}
					}
					popClip(screenGraphics);
					if (scrollY + i * 21 <= 0) {
						audioManager.needsRefresh = true;
						setState(1);
						GameCanvas.frameIndex = 0;
					}
					scrollY -= anchorX;

				}
				break;
			case 4 :
			{
					if (!transitionDone) {
						audioManager.update(true);
						drawFrame(true);
					} else {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0,0,w,h);
					}
					boolean flag1;
					if (targetIndex < GameObject.npcSlots.length) {
		           		flag1 = true;
					} else {
						flag1 = false;
					}
					handleMenu();
					if (flag1 && !listMode && targetIndex < GameObject.npcSlots.length &&
							GameObject.npcSlots[targetIndex] != null) {
						screenGraphics.setClip(0, 0, w, h);
						GameObject.npcSlots[targetIndex].sprite.draw(keyInput, 133,
								155, false, false, 0);
					}
				}
				break;

			case 6 :
				audioManager.update(true);
				drawFrame(false);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
				}
				break;

			case 7 :
				audioManager.update(true);
				drawFrame(false);
				drawTextPanel(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.variables[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.variables[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;

			case 11 :    // grid of squares grows until the screen is black
				audioManager.update(true);
				drawFrame(false);
				screenGraphics.setColor(0);
				for (k = 0; k <= 34; k++) {
					for (k1 = 0; k1 <= 29; k1++) {
						screenGraphics.fillRect(k1 * 6 + maxColumns, k * 6 + squareY, squareWidth, squareHeight);
					}

				}

				if (squareWidth < 6) {
					squareWidth += 2;
					squareHeight += 2;
					maxColumns--;
					squareY--;
				} else {
					GameCanvas.frameIndex = 0;
					transitionDone = true;
					confirming = true;
				}
				fadeTarget = 0;
				break;

			case 12 :
				audioManager.update(true);
				if (transitionDone) {
					transitionDone = false;
					break;
				}

				drawFrame(false);
				for (k = 0; k <= 34; k++) {
					for (k1 = 0; k1 <= 29; k1++) {
						screenGraphics.fillRect(k1 * 6 + maxColumns, k * 6 + squareY, squareWidth, squareHeight);
					}

				}

				if (squareWidth > 0) {
					squareWidth -= 2;
					squareHeight -= 2;
					maxColumns++;
					squareY++;
					break;
				} else {
					GameCanvas.frameIndex = 0;
					fadeTarget = 0;
				}
				break;

			case 13 :
				if (animFrame >= delay) {
					audioManager.needsRefresh = true;
					setState(1);
					GameCanvas.frameIndex = 0;
				} else {
					for (int i = 0; i < descLines.length; i++) {
						screenGraphics.setColor(0xffffff);
						drawAlignedString(screenGraphics, descLines[i], 10, 10 + i * 13, 0x14);
					}
				}
				break;

			case 14 :
				audioManager.update(true);
				drawFrame(false);
				drawTextPanel(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.variables[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.variables[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;

			case 15 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
					GameObject.focusObject.active = false;
				} else {
					if (!GameObject.focusObject.active) {
						updateSelection();
					}
				}
				break;

			case 18 :
				if (++messageTicks < 8) {
					if (messageTicks == 1) {
						GameCanvas.currentMapName = GameUtil.loadingTips[GameUtil.randomInt(
							0, GameUtil.loadingTips.length - 1)];
					}
					drawProgress(messageTicks, 7);
				}
				switch (messageTicks) {
					case 1 :
						GameUtil.setPhase(1);
						break;

					case 2 :
						dialogState = new UpdateContext(aimDirection);
						AnimationData.ALL = loadRecords(
                                      GameUtil.collectIds(((EntityGroup) dialogState).ids,
							true));
						break;

					case 3 :
						for (int i = 0; i < ((EntityGroup) dialogState).ids.length; i++) {
							((EntityGroup) dialogState).members[i] = (AnimationData) AnimationData.ALL[
								((EntityGroup) dialogState).ids[i]].copy();
						}

						break;
					case 5 :
						battleScene = new BattleScene(this, player, dialogState, 4, 0, 0, false, records, saveItems, flags);
						currentMapFile = mapFileNames[GameUtil.levelMaps[currentLevel] - 1];
						battleScene.mapData = GameUtil.loadData(0, currentMapFile);
						if (GameUtil.inList(aimDirection, GameUtil.levelList)) {
							battleScene.retreatAllowed = false;
						} else {
							battleScene.retreatAllowed = true;
                            }
						break;

					case 6 :
						battleScene.init();
						battleScene.loadResources();
						break;

					case 7 :
						battleScene.start();
						break;

					case 8 :
						releaseBigImages();
						battleScene.runBattle();
						battleScene.retreatAllowed = true;
						break;

					case 9 :
						Inventory.variables[listSize] = (byte)(battleScene.pendingState);
						battleScene = null;
						dialogState = null;
						GameUtil.setPhase(0);
						GameCanvas.frameIndex = 0;
						break;
				}
				break;

			case 19 :
				screenGraphics.setColor(flashColor);
				if (cursorX > 0) {
					if (cursorX % 2 == 0) {
						screenGraphics.fillRect(0, 0, w, h);
					} else {
						drawFrame(false);
					}
				} else {
					GameCanvas.frameIndex = 0;
				}
				cursorX--;
				break;

			case 21 :    // black bars close in from top and bottom
				audioManager.update(true);
				drawFrame(false);
				cursorX++;
				if (cursorX >= fadeTarget) {
					GameCanvas.frameIndex = 0;
					fadeComplete = true;
					animating = false;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
				screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				break;

			case 22 :    // black bars withdraw
				audioManager.update(true);
				drawFrame(false);
				cursorX--;
				if (cursorX <= 0) {
					GameCanvas.frameIndex = 0;
				} else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
					screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				}
				break;

			case 23 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					executeCommand(50, new short[] {
							(short) selectedIndex2});
				}
				break;

			case 25 :
				audioManager.update(true);
				drawFrame(false);
				drawDialog(menuLines);
				if (GameScreen.isSoftRightPressed()) {
					Inventory.variables[choiceSlot] = 0;
					GameCanvas.frameIndex = 0;
				}
				if (GameScreen.isSoftLeftPressed()) {
					Inventory.variables[choiceSlot] = 1;
					GameCanvas.frameIndex = 0;
				}
				break;
			case 29:
			{
				int x = 176;
				int y = 208;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, x, y);
				screenGraphics.setColor(0xffffff);
				pushClip(screenGraphics, 0, 0, x, y);
				int i;
				for (i = 0; i < lines.length; i++) {
					if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= y) {
						drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
					}
				}
				popClip(screenGraphics);
				drawAlignedImage(screenGraphics, stageImage,
						0, 0,
						stageImage.getWidth(), stageImage.getHeight(),
						0, 0,
						0, 0x14);
				drawAlignedImage(screenGraphics, bottomImage,
						0, 0,
						bottomImage.getWidth(), bottomImage.getHeight(),
						0, 0,
						stageImage.getHeight(), 0x14);
				drawAlignedImage(screenGraphics, bottomImage,
						0, 0,
						bottomImage.getWidth(), bottomImage.getHeight(),
						0, 0,
						208 - bottomImage.getHeight(), 0x14);
				if (scrollY + i * 21 <= stageImage.getHeight()) {
					audioManager.needsRefresh = true;
					stageImage = null;
					bottomImage = null;
					GameCanvas.frameIndex = 0;
				}
				scrollY -= anchorX;
				if (GameScreen.isSoftLeftPressed()) {
					audioManager.needsRefresh = true;
					stageImage = null;
					bottomImage = null;
					GameCanvas.frameIndex = 0;
				}
			}
				break;
			case 30 :
				audioManager.update(true);
				drawFrame(true);
				frameCount--;
				if (frameCount <= 0) {
					GameCanvas.frameIndex = 0;
					GameObject.focusObject.active = false;
				}
				break;

			case 31 :
				audioManager.update(true);
				drawFrame(false);
				switch (bonusPhase) {
					case 0 :
						cursorX = cursorX + fadeSpeed;
						if (cursorX >= fadeTarget) {
							bonusPhase = 1;
							if (bonusImage == null) {
								bonusImage = GameUtil.loadImage("/" + bonusName + ".bins");

							}
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 1 :
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						screenGraphics.setColor(0xffffff);
						screenGraphics.setClip(0, 0, w, h / dialogRows * rowHeightA - 5);
						int i;
						for (i = 0; i < lines.length; i++) {
							if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= h) {
								drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
							}
						}

						screenGraphics.setClip(0, 0, w, h);
						screenGraphics.drawImage(bonusImage, w - bonusImage.getWidth(), h - cursorX * rowHeightB, 4 | 32);
						scrollY -= anchorX;
						if (scrollY + i * 21 <= 0) {
							bonusPhase = 2;
						}
						if (GameScreen.pressedKeys != 0) {
							bonusPhase = 2;
						}
						screenGraphics.drawString("按任意键跳过", (w - screenGraphics.getFont().stringWidth("按任意键跳过")) >> 1, h - screenGraphics.getFont().getHeight() - 10, 0);
						break;
					case 2 :
						cursorX = cursorX - fadeSpeed;
						if (cursorX <= 0) {
							if (bonusImage != null) {
								bonusImage = null;
							}
							GameCanvas.frameIndex = 0;
						} else {
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
							screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						}
						break;
				}
				break;
		

			case 32:
				battleView.controller.update(false);
				drawFrame(true);
				switch (phase) {
					case 0:
						if (audioManager.viewY > 0) {
							audioManager.viewY -= offset2;
						} else {
							phase = 1;
						}
						break;
					case 1:
						if (audioManager.viewX + w < audioManager.columns * audioManager.tileSize) {
							audioManager.viewX += offset2;
						} else {
							phase = 2;
						}
						break;
					case 2:
						if (audioManager.viewY < imageHeight) {
							audioManager.viewY += offset2;
						} else {
							phase = 3;
						}
						break;
					case 3:
						if (audioManager.viewX > 0) {
							audioManager.viewX -= offset2;
						} else {
							phase = 0;
						}
						break;
					case 5: // black bars close in
						cursorX += fadeSpeed;
						if (cursorX >= fadeTarget) {
							phase = 0;
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 6: // black bars withdraw
						cursorX -= fadeSpeed;
						if (cursorX <= 0) {
							phase = 7;
						}
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
						screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
						break;
					case 7:
						GameCanvas.frameIndex = 0;
						audioManager.introFinished = true;
						break;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, w, cursorX * rowHeightA);
				screenGraphics.fillRect(0, h - cursorX * rowHeightB, w, cursorX * rowHeightB);
				if (phase < 5) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.setClip(0, 0, w, h / dialogRows * rowHeightA - 5);
					int i;
					for (i = 0; i < lines.length; i++) {
						if (scrollY + i * 21 + 21 + 21 >= 0 && scrollY + i * 21 <= h) {
							drawAlignedString(screenGraphics, lines[i], 15, scrollY + i * 21, 0x14);
						}
					}
					scrollY -= anchorX;
					if (scrollY + i * 21 <= 0) { // all text has scrolled past
						phase = 6;
					}
					if (GameScreen.pressedKeys != 0) {
						phase = 6;
					}
					screenGraphics.setClip(0, 0, w, h);
					screenGraphics.drawString("按任意键跳过", (w - screenGraphics.getFont().stringWidth("按任意键跳过")) >> 1, h - screenGraphics.getFont().getHeight() - 10, 0);
				}
				break;
		}
	}

	public void drawDialog(String[] strings) { // Draws a box with confirm/cancel in the middle of the screen
		int y = 44 + 10;
		drawFramedImage(screenGraphics, dialogBackground, 0, 44, w, 100);
		for (int i = 0; i < strings.length; i++) {
			screenGraphics.setColor(0xffffff);
			drawAlignedString(screenGraphics, strings[i], w / 2, y + i * (18 + 5), 18);
		}
		drawConfirmCancel(screenGraphics, 0, 44, w, 100, 7);
	}

	public void drawTextPanel(String[] strings) {
		int y = 0 + (h - strings.length * (18 + 5) >> 1) - 17;
		drawFramedImage(screenGraphics, dialogBackground, 0, 0, w, h);
		if (busy) {
			for (int i = 0; i < strings.length; i++) {
				screenGraphics.setColor(0xffffff);
				drawAlignedString(screenGraphics, strings[i], w / 2, y + i * (18 + 5), 18);
			}
			drawConfirmCancel(screenGraphics, 0, 0, w, h, 10);
		} else {
			String s = "为了您能更好的体验到游戏的精彩，欢迎您发送免费短信，体验游戏极品道具和服务，本条免费！";
			String[] temp = GameUtil.splitLines(s, w - 30);
			for (int i = 0; i < temp.length; i++) {
				screenGraphics.setColor(0xffffff);
				drawAlignedString(screenGraphics, temp[i], w / 2, 10 + i * (18 + 5), 18);
			}
			drawConfirmCancel(screenGraphics, 0, 0, w, h, 10);
		}
	}
}
