import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas implements Runnable {

	public static int timeCounter2 = 0;

	public static GameScreen canvas;

	public static Graphics g;

	public static Globals snd;

	private Level levels;

	public int mode;

	public Game game;

	public static boolean dialogOpen = false;

	boolean dirty;

	boolean dirty2;

	private static boolean clip = false;

	public static boolean debugFlag = false;

	public Image backgroundImage;

	public static String currentMapName = "";

	public static boolean hasMessage = false;

	public boolean needsRedraw2;

	public boolean finished;

	public boolean bannerActive;

	public int bannerTimer;

	String[] resourceNames;

	public static int cursor2 = 0;

	private int subState;

	public static boolean clearScreen = false;

	private int drawRate;

	private int animCounter;

	private int menuCursor;

	private final int lastIndex;

	public static final byte[] cursorMap = {0, 1, 2, 3, 5};

	public int scrollOffset;

	String[] infoLines;

	private int scrollY;

	private int scrollMin;

	String[] entryLabels;

	private Image bannerImage;

	private Image frameImage;

	private String bannerText;

	private Creature[] party;

	public static int frameIndex = 0;

	public static boolean running2 = true;

	public static int phase2 = 0;

	public int cursorRow;

	public static int frameCount = 0;

	public int selectTimer;

	public int totalNum;

	public int cursorX;

	public int charTimer;

	public static int colorValue;

	public static boolean pendingReload = false;

	public static boolean saveExists = false;

	private int pendingState;

	public static short coinCount2 = 0;

	public static Image footerImage;

	public static Image extraImageA;

	public static Image arrowImage;

	public static Image backdropImage;

	public static Image extraImageE;

	public static Image imgBig1;

	// Loading screen: fills the frame image from the bottom up and shows the percentage
	private void drawProgress(int value, int total) {
		g.setColor(0x101010);
		g.fillRect(0, 0, 176, 208);

		loadBigImages();
		int textY = (208 + imgBig1.getHeight() >> 1) + 24;
		if (currentMapName != null) {
			g.setColor(0xFFFFFF);
			drawAlignedString(g, currentMapName, 88, textY, 18);
		}

		int imgX = 88 - (imgBig1.getWidth() >> 1);
		int imgY = 104 - (imgBig1.getHeight() >> 1);

		imgBig1.getWidth();
		imgBig1.getHeight();
		int fillWidth = imgBig1.getWidth() * value / total;

		if (value >= total) {
			imgBig1.getWidth();
		}

		int i8 = 176 - imgBig1.getWidth() >> 1;
		int i9 = (208 - imgBig1.getHeight() >> 1) - 15;

		g.setColor(0x4CF6FF);
		g.fillRect(i8, i9 + 76 - (value - 1) * 7, imgBig1.getWidth(), (value - 1) * 7);
		drawAlignedImage(g, imgBig1, 0, 0, imgBig1.getWidth(), imgBig1.getHeight()-10, 0, i8, i9, 20);
		g.setColor(0xFFFFFF);

		int nhundred = (value - 1)*10;
		g.drawString(""+nhundred+"%", (176-g.getFont().stringWidth(""+nhundred+"%"))>>1, i9+imgBig1.getHeight(), 0);
	}

	private void loadStringTable() {

		try {
			DataInputStream in = new DataInputStream("/z".getClass()
					.getResourceAsStream("/z"));
			short count = in.readShort();
			resourceNames = new String[count];

			for (int i = 0; i < count; i++) {
				resourceNames[i] = in.readUTF();
			}

			in.close();
			in = null;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void handleCommand(int value, int command) {

		drawProgress(command, 11);
		try {
			switch (command) {
				case 11:
					setState(3);
					releaseBigImages();
					setState(GameUtil.stageIds[value]);
					if (pendingReload) {
						GameObject.playerObject.x = GameUtil.spawnX;
						GameObject.playerObject.y = GameUtil.spawnY;
						pendingReload = false;
					}
					break;
				case 2:
					if (subState == 0) {
						resetGame();
					} else if (subState == 1) {

						loadFromRecordStore(pendingState);

						if (pendingState == 5) {
							pendingState = 1;
							dialogOpen = false;
						}
					}
					subState = -1;
					break;
				case 1:
					releaseExtraImages();
					break;
				case 10:
					refreshBackgroundFlag();
					break;
				case 3:
					levels.resetLevel();
					levels.loadLevel();
					gcAndPause();
					break;
				case 4:
					snd.pauseAll(true);
					gcAndPause();
					break;
				case 5:
					snd.playTrack("/m", value);
					gcAndPause();
					break;
				case 6:
					snd.setMute(true);
					gcAndPause();
					break;
				case 7:
					levels.loadData("/a", dirty2);
					dirty2 = false;
					levels.loadData("/s", value);
					gcAndPause();
					break;
				case 8:
					GameObject.playerObject.setState(
							GameObject.playerObject.state % 8, false);
					GameObject.playerObject.facing = 0;
					GameObject.followMode = 0;
					break;
				case 9:
					levels.init();
					levels.refresh();
					GameObject.playerObject.updateLayer();
					rebuildSprites();
					break;
				default:
					break;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private void rebuildSprites() {
		if (GameUtil.isLocked(levels.levelId, GameUtil.limit)) return;

		GameObject last = null;
		short[] indices = new short[game.entityCount];
		GameUtil.copyArray(((EntityGroup)game).entityIds, 0, indices, 0, indices.length);

		// ascending sort
		for (int i = 0; i < game.entityCount - 1; i++) {
			for (int j = i + 1; j < game.entityCount; j++) {
				if (indices[i] > indices[j]) {
					short temp = indices[i];
					indices[i] = indices[j];
					indices[j] = temp;
				}
			}
		}

		// Now establish the chain with indices[0] as head
		for (int i = 0; i < indices.length; i++) {
			if (i == 0) {
				GameObject.playerObject = GameObject.spawnSlots[indices[i]];
				last = GameObject.playerObject;
			} else {
				GameObject.spawnSlots[indices[i]].setChaseTarget(last);
				last = GameObject.spawnSlots[indices[i]];
			}
			last.active = true;
		}

		GameObject.playerObject.chaseTarget = null; // head
		party = new Creature[game.entityCount];
		for (int i = 0; i < game.entityCount; i++) {
			party[i] = (Creature)((EntityGroup)game).entities[i];
		}

	}

	private void moveSpriteTo(int index2, int index1) {
		if (GameUtil.isLocked(levels.levelId, GameUtil.limit)) return;

		Object slot = null;
		short[] indices = new short[game.entityCount];
		GameUtil.copyArray(((EntityGroup)game).entityIds, 0, indices, 0, indices.length);
		GameObject.playerObject = GameObject.spawnSlots[index1];
		GameObject target = GameObject.playerObject;
		GameObject.spawnSlots[index2].setChaseTarget(target);
		GameObject.spawnSlots[index2].active = false;

		GameObject.playerObject.chaseTarget = null; // head
		party = new Creature[game.entityCount];
		for (int i = 0; i < game.entityCount; i++) {
			party[i] = (Creature)((EntityGroup)game).entities[i];
		}
	}

	private void rebuildSpritesFromSelection() {
		if (GameUtil.isLocked(levels.levelId, GameUtil.limit)) return;

		Object slot = null;
		short[] indices = new short[game.entityCount];
		GameUtil.copyArray(((EntityGroup)game).entityIds, 0, indices, 0, indices.length);

		// ascending sort
		for (int i = 0; i < game.entityCount - 1; i++) {
			for (int j = i + 1; j < game.entityCount; j++) {
				if (indices[i] > indices[j]) {
					short temp = indices[i];
					indices[i] = indices[j];
					indices[j] = temp;
				}
			}
		}

		GameObject.playerObject = GameObject.spawnSlots[indices[cursor2]];
		GameObject last = GameObject.playerObject;
		last.active = true;
		// Establish the chain with the selected entry as head
		for (int i = 0; i < indices.length; i++) {
			if (i != cursor2) {
				GameObject.spawnSlots[indices[i]].setChaseTarget(last);
				last = GameObject.spawnSlots[indices[i]];
			}
			last.active = true;
		}

		GameObject.playerObject.chaseTarget = null; // head
		party = new Creature[game.entityCount];
		for (int i = 0; i < game.entityCount; i++) {
			party[i] = (Creature)((EntityGroup)game).entities[i];
		}

	}

	private void gcAndPause() throws InterruptedException {
		System.gc();
		Thread.sleep(200L);
	}

	private void onIdle() {

	}

	private void drawScreen() {
		Graphics g = canvas.bufferGraphics;
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);

		updateState3();
		renderState(g);

	}

	private void resetToMenu() {

		subState = 0;
		setState(2);
		entryLabels = null;
		infoLines = null;

		clearScreen = false;
		coinCount2 = 0;

	}

	private void openDialog() {
		subState = 1;
		setState(2);
		entryLabels = null;
		infoLines = null;
	}

	private void updateState3() {

		switch (drawRate) {
		case 1:
			updateSplash();
			break;
		case 2:
			updateMenu();
			break;
		case 3:
			updateHelp();
			break;
		case 4:
			updateNotice();
			break;
		case 5:
			updateTransition();
			break;
		default:
			break;
		}

	}

	private void renderState(Graphics g) {
		switch (drawRate) {
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawMenu2(g);
			break;
		case 3:
			drawHelp(g);
			break;
		case 4:
			drawInfo(g);
			break;
		case 5:
			drawBlank(g);
			break;
		default:
			break;
		}

	}

	private void setMenuState(int state) {

		drawRate = state;
		initMenuState(state);
	}

	private void initMenuState(int state) {

		switch (state) {
		case 2:
			menuCursor = 4;
			break;
		case 3: {
			if (entryLabels == null) {
				entryLabels = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|1\u952e\uff1a\u7537\u4e3b\u89d2\u80cc\u8d77\u5973\u4e3b\u89d2|9\u952e\uff1a\u6d88\u8017\u901a\u7075\u7389\u7167\u660e\u6d1e\u5185|0\u952e\uff1a\u63d0\u53d6\u5173\u952e\u8bcd\u89e3\u91ca|*\u952e\uff1a\u6d88\u8017\u7075\u77f3\u6e05\u9664\u5168\u56fe\u7684\u654c\u4eba|#\u952e\uff1a\u5267\u60c5\u63d0\u793a|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6253\u5f00\u968f\u8eab\u5546\u5e97",
						146);
			}
			int count = entryLabels.length;
			int lineHeight = 30;
			int baseOffset = 15;
			scrollMin = ((count - 8) <= 0)
					? baseOffset
					: -(count - 2) * lineHeight;
			scrollY = baseOffset;
			break;
		}
		case 4: {
			final String rawText = "\u300a\u9b3c\u5f71\u8ff7\u8e2a\u300b|\u3000|\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1|\u3000|\u5ba2\u670d\u7535\u8bdd|\u3000|4000000000";
			if (infoLines == null) {
				infoLines = GameUtil.wrapText(rawText, 146);
			}

			int count = infoLines.length;
			int lineHeight = 30;
			int baseOffset = 15;
			scrollMin = ((count - 8) <= 0)
					? baseOffset
					: -(count - 2) * lineHeight;
			scrollY = baseOffset;
			break;
		}
		default:
			break;
		}

	}

	private void updateSplash() {

		if (GameScreen.touchState()) {
			setMenuState(2);
		}
	}

	private void drawSplash(Graphics g) {

		drawAlignedImage(g, backdropImage, 0, 0, backdropImage.getWidth(),
				backdropImage.getHeight(), 0, 0, 0, 20);
		if (animCounter++ > 5) {
			if (animCounter > 10) {
				animCounter = 1;
			}

			return;
		}
		g.setColor(0xFFFFFF);
		drawAlignedString(g, "\u4efb\u610f\u952e\u7ee7\u7eed", 88, 126, 18);
	}

	private void updateMenu() {

		if (GameScreen.wasKeyPressed(64)) {
			menuCursor--;
			menuCursor = clampValue(menuCursor, 0, 4);
		} else if (GameScreen.wasKeyPressed(4)) {
			menuCursor++;
			menuCursor = clampValue(menuCursor, 0, 4);
		} else if (GameScreen.swipeLeft2()) {
			int action = cursorMap[4 - menuCursor];
			switch (action) {
			case 0:
				resetToMenu();
				loadFromRecordStore(6);
				loadFromRecordStore(7);
				break;
			case 1:
				saveExists = false;
				loadFromRecordStore(6);
				loadFromRecordStore(7);
				loadFromRecordStore(8);
				loadFromRecordStore(4);

				if (!dialogOpen) {
					setState(21);
					break;
				}
				pendingState = 5;
				dialogOpen = false;
				openDialog();
				break;
			case 2:
				setMenuState(3);
				break;
			case 3:
				setMenuState(4);
				break;
			case 4:
			case 6:
				try {
					if (0 != 0) {
						stopRunning();
					}
				} catch (Exception e) {
				}
				break;
			case 5:
			case 7:
				setMenuState(5);
				break;
			default:
				break;
			}
		}
	}

	private void drawMenu2(Graphics g) {
		drawAlignedImage(g, backdropImage, 0, 0, backdropImage.getWidth(),
				backdropImage.getHeight(), 0, 0, 0, 20);
		int height = extraImageA.getHeight() / 5;
		int width = extraImageA.getWidth();
		int width2 = width + 10;
		int x = 88 - (width >> 1) + 3;
		int y = 146;

		g.drawImage(arrowImage, (176 - arrowImage.getWidth() >> 1) + 3, y - 4, 20);
		drawAlignedImage(g, extraImageA, 0, (4 - menuCursor) * height,
				width, height, 0, x, y, 20);
		drawAlignedImage(g, extraImageE, 0, 0,
				extraImageE.getWidth(), extraImageE.getHeight(), 0,
				x - 18 + scrollOffset, y + 2, 20);
		// 8192 mirrors the arrow horizontally
		drawAlignedImage(g, extraImageE, 0, 0,
				extraImageE.getWidth(), extraImageE.getHeight(), 8192,
				x + width + 3 - scrollOffset, y + 2, 20);

		scrollOffset++;
		if (scrollOffset > 2) {
			scrollOffset = 0;
		}
	}

	private void updateTransition() {
		stopRunning();
	}

	private void drawBlank(Graphics g) {

	}

	private void updateNotice() {

		if (GameScreen.swipeLeft2() || GameScreen.swipeRight2()) {
			setMenuState(2);
		}
	}

	private void drawInfo(Graphics g) {
		g.setColor(0xFFFFFF);

		for (int i = 0; i < infoLines.length; i++) {
			drawAlignedString(g, infoLines[i], 88, 25 + i * 22, 18);
		}

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 171, 203,
					40);
		} else {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 5, 203,
					36);
		}
	}

	private void updateHelp() {

		if (GameScreen.swipeLeft2() || GameScreen.swipeRight2()) {
			setMenuState(2);
		}
		if (GameScreen.isUpPressed()
				|| GameScreen.isRightPressed()) {
			scrollY -= 12;
		}
		if (GameScreen.isDownPressed()
				|| GameScreen.isLeftPressed()) {
			scrollY += 12;
		}

		scrollY = GameUtil.clamp(scrollY, scrollMin, 15);

	}

	private void drawHelp(Graphics g) {

		if (entryLabels == null) {
			entryLabels = GameUtil.wrapText("\u3010\u64cd\u4f5c\u8bf4\u660e\u3011|\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8|\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8|\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8|\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8|\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1|1\u952e\uff1a\u7537\u4e3b\u89d2\u80cc\u8d77\u5973\u4e3b\u89d2|9\u952e\uff1a\u6d88\u8017\u901a\u7075\u7389\u7167\u660e\u6d1e\u5185|0\u952e\uff1a\u63d0\u53d6\u5173\u952e\u8bcd\u89e3\u91ca|*\u952e\uff1a\u6d88\u8017\u7075\u77f3\u6e05\u9664\u5168\u56fe\u7684\u654c\u4eba|#\u952e\uff1a\u5267\u60c5\u63d0\u793a|\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u6253\u5f00\u968f\u8eab\u5546\u5e97",
					146);
		}

		g.setColor(0xFFFFFF);

		setClip(g, 0, 0, 176, 183);
		int startY = 30;
		// draw only the lines that are at least partly on screen
		for (int i = 0; i < entryLabels.length; i++) {
			if (!((scrollY + i * startY + startY + startY < 0))
					&& !(scrollY + i * startY > 208)) {
				drawAlignedString(g, entryLabels[i], 15, scrollY + i * startY,
						20);
			}
		}

		resetClip(g);

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 171, 203,
					40);
		} else {
			drawAlignedImage(g, footerImage, 0, 0,
					footerImage.getWidth(), footerImage.getHeight(), 0, 5, 203,
					36);
		}
	}

	private void drawSoundPrompt() {

		if (bannerImage == null) {
			bannerImage = GameUtil.loadImage("/us_21.bins");
			frameImage = GameUtil.loadImage("/us_22.bins");
		}

		Graphics g2 = canvas.bufferGraphics;

		g2.setColor(0x000000);
		g2.fillRect(0, 0, 176, 208);
		g2.setColor(0xFFFFFF);
		drawAlignedString(g2, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 88, 104, 3);

		if (!GameScreen.softKeysSwapped) {
			drawAlignedImage(g2, bannerImage, 0, 0,
					bannerImage.getWidth(), bannerImage.getHeight(), 0, 3, 205, 36);
			drawAlignedImage(g2, frameImage, 0, 0,
					frameImage.getWidth(), frameImage.getHeight(), 0, 173, 205, 40);
		} else {
			drawAlignedImage(g2, frameImage, 0, 0,
					frameImage.getWidth(), frameImage.getHeight(), 0, 3, 205, 36);
			drawAlignedImage(g2, bannerImage, 0, 0,
					bannerImage.getWidth(), bannerImage.getHeight(), 0, 173, 205, 40);
		}

		// scan keys

		if (GameScreen.swipeLeft2() || GameScreen.swipeRight2()) {
			if (GameScreen.swipeRight2()) {
				GameUtil.soundEnabled = false;
			} else {
				GameUtil.soundEnabled = true;
			}

			setState(1);
		}
	}

	private void showLogos() {
		String[] logoPaths = { "/us_tb1.png", "/us_tb.bins" };
		int[] backgroundColors = { 0xFFFFFF, 0xFFFFFF };

		for (int i = 0; i < logoPaths.length; i++) {
			Image img = null;
			try {
				img = Image.createImage(logoPaths[i]);
			} catch (IOException e) {

			}

			Graphics g2 = canvas.bufferGraphics;

			g2.setColor(backgroundColors[i]);
			g2.fillRect(0, 0, 176, 208);
			drawAlignedImage(g2, img, 0, 0, img.getWidth(),
					img.getHeight(), 0, 88, 104, 3);
			canvas.flush();

			try {
				Thread.sleep(1600L);
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		setState(14);

	}

	public void setCaption(String newCaption) {
		bannerText = newCaption;
		bannerTimer = 15;
		bannerActive = true;
	}

	public static int[] readIntArray(String path) {
		int[] result = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(path.getClass().getResourceAsStream(path));
			result = new int[in.readInt()];
			for (int i = 0; i < result.length; i++) {
				result[i] = in.readUnsignedShort();
			}

			in.close();
			in = null;
		} catch (Exception e) {
		}
		return result;
	}

}
