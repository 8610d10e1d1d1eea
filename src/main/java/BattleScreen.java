import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
	/**
	 * Both teams are used through casts to EntityGroup for members and size; enter gives the party
	 * the side value and the enemies 2 minus it.
	 */
	public Game allyTeam = null;
	public UpdateContext enemyTeam = null;
	/**
	 * Drawn at the top of every rendered frame and jittered while turnMarkerOn is set; runLoop
	 * drops it to null when the battle ends.
	 */
	public Image turnMarker = null;
	private Item[] skillRecords = null;
	private DataRecord[] itemRecords = null;
	private Entity[] units = null;
	private Entity[] reserves = null;
	/**
	 * Battle rule from the caller: mode 0 is the only one in which a hidden item lets the party
	 * flee, and modes 1, 2 and 3 add the checks on unit targetIndex in checkVictory.
	 */
	private int endMode = 0;
	private int targetIndex = 0;
	private int side = 0;
	/**
	 * -1 while the battle goes on; 0 victory, 1 defeat and 2 flight, set by checkTeamsOutcome,
	 * checkVictory and handleItemResult and read to choose the result state.
	 */
	public int pendingState = -1;
	/**
	 * When set, enter resolves the battle through battleLoop with no sprites, input or drawing.
	 */
	public boolean autoBattle = false;
	/**
	 * Static, so it outlives the instance; only the first turnCount entries are current once
	 * removeUnit has compacted it.
	 */
	public static Entity[] turnOrder;
	int turnCount = 0;
	/**
	 * 0 while heroes pick actions by keys, 1 while enemies act on their own; initBattle sets it
	 * every time it rebuilds the round state.
	 */
	private int playerPhase = -1;
	/**
	 * Command cell in the menu (0 attack, 1 skills, 2 items, 3 defend, 4 shop, 5 special skills,
	 * as handlePartyMenu dispatches them); in the enemy phase it holds the result of
	 * chooseEnemyAction.
	 */
	private int actionChoice = 0;
	private int prevTurn = -1;
	private int selectedSlot = -1;
	private int hoverSlot = -1;
	private int lastSlot = -1;
	private int focusSlot = -1;
	private GameObject templateObject = null;
	/**
	 * Twenty reusable effect objects: queueAction takes the first inactive one and drawSprites
	 * frees it when its animation finishes, so an effect asked for while all twenty run is not
	 * shown.
	 */
	private GameObject[] objectPool = new GameObject[20];
	private SpriteData spriteSet;
	/**
	 * Static sprite caches shared by every battle; initSprites builds each once, and later battles
	 * only reload the bitmaps that runLoop released.
	 */
	private static SpriteData baseSprite = null;
	private static SpriteData spriteType0 = null;
	private static SpriteData spriteType1 = null;
	private static SpriteData spriteType2 = null;
	private static SpriteData spriteType3 = null;
	/**
	 * One sprite set per AnimationData.ALL template, indexed by an enemy's typeId.
	 */
	private static SpriteData[] rangeSprites = null;
	/**
	 * paused makes runLoop spin without updating; running is cleared by result and prompt handlers
	 * to end runLoop or battleLoop.
	 */
	private static boolean paused = false;
	private static boolean running = true;
	/**
	 * Frames since the last state change; changeState and goBack reset it, and handlers time their
	 * steps by comparing it with fixed frame numbers.
	 */
	private static long frameTick = 0L;
	/**
	 * Drives scrolling text; key presses and state changes reset it so a marquee restarts from its
	 * right edge.
	 */
	private static int frameCounter = 0;
	/**
	 * Current state code; child states are a parent shifted left four bits plus a low digit, so 33
	 * is skill targeting under skill list 2, 529 the skill effect under 33, and 785 the item
	 * effect under item targeting 49.
	 */
	static int sceneState = 0;
	/**
	 * State left by the latest changeState; handleStatusPanel returns to it, so callers enter the
	 * return state just before entering 152.
	 */
	private static int previousState = 0;
	/**
	 * 0 while choosing which hero acts, 1 while choosing that hero's command; static, so
	 * initBattle resets it.
	 */
	private static int menuStep = 0;
	/**
	 * Member indices offered for choice: ready heroes in the player phase, living enemies in the
	 * enemy phase.
	 */
	private int[] partyIndices = new int[0];
	/**
	 * Candidate target member indices; actionTargets takes a run of them starting at targetOffset
	 * and wrapping past the end.
	 */
	private int[] targetIndices = new int[0];
	private int spareIndex = 0;
	private int selectIndex = 0;
	private int targetOffset = 0;
	private int extraCount = 0;
	/**
	 * The unit whose action is being chosen or resolved; every resolve and turn-end step works on
	 * it.
	 */
	private Entity activeUnit = null;
	/**
	 * Sized by resetTargets or enterEnemyAttack to the number of targets the action takes, then
	 * filled when targets are confirmed.
	 */
	private Entity[] actionTargets = new Entity[0];
	/**
	 * Item from Item.table picked from a skill list or by an enemy; selectedSkill below is the
	 * TileInfo picked from the item list.
	 */
	private Item selectedItem;
	private TileInfo selectedSkill;
	/**
	 * Set by render from actionChoice, true for cell 5 and false for cell 1; changeState reads it
	 * to choose the special or plain skill list and render to choose the compact list.
	 */
	public static boolean altLayout = false;
	/**
	 * Position in activeUnit.skills for each skill list row; empty when the unit has no usable
	 * skill.
	 */
	private short[] choiceIndices = new short[0];
	/**
	 * itemSlots holds the item id of each item list row and itemValues the owned count for the
	 * same row.
	 */
	short[] itemSlots = new short[0];
	short[] itemValues = new short[0];
	/**
	 * Member index of a confused enemy, kept out of its own target list.
	 */
	public int excludedIndex = 0;
	/**
	 * Turned on when a skill resolves and GameUtil.shakeEnabled is set; render turns it off after
	 * eight frames of jitter.
	 */
	public boolean turnMarkerOn = false;
	/**
	 * Visibility switches read by render; enterState sets most of them for each state and handlers
	 * adjust some per frame.
	 */
	public boolean showMenuPanel = true;
	public boolean showUnitHighlight = true;
	public boolean showStatsPanel = true;
	public boolean showNamePanel = true;
	public boolean showMessage = false;
	public boolean showSubText = false;
	public boolean showItemList = false;
	public boolean showUnits = false;
	public boolean showTextBox = false;
	public boolean showBanner = false;
	public boolean showEffects = false;
	public boolean showRecordList = false;
	public boolean showSellList = false;
	public boolean showPurchase = false;
	public boolean showDetailBox = false;
	public boolean showActionHeader = false;
	/**
	 * Unit whose name and status icons the title bar shows; the party menu also uses it for the
	 * highlighted hero.
	 */
	public Entity focusedUnit = null;
	private Graphics canvas;
	/**
	 * Counts completed four-frame jitter cycles of the turn marker.
	 */
	public int markerBlink = 0;
	/**
	 * Fills the whole screen black before sprites; handleItemConfirm sets it while a skill plays
	 * in the special layout.
	 */
	public boolean clearBackground = false;
	public boolean redrawAll = true;
	/**
	 * Step of the face and portrait animations in the command menu; drawCommandMenu advances and
	 * wraps it on each drawn frame.
	 */
	public static int portraitFrame = 1;
	public static int statusLevel = 0;
	public int hudOffsetX = 0;
	public int highlightPhase = 0;
	/**
	 * Set by drawRageBar when the focused hero's gauge is at its maximum; it opens command cell 5
	 * and the portrait strip in the menu.
	 */
	public boolean barFull = false;
	/**
	 * Position of the single moving tick on a gauge not at 100, cycling 0 to 20.
	 */
	public static int barStep = 0;
	private int menuOrigin = 2;
	private int menuY = menuOrigin;
	private int panelY = 208;
	private Image[] skillIcons;
	private Image coinSmallImage;
	private Image digitFont;
	private Image cursorImage;
	private Image cardImage;
	private Image sellImage;
	private Image panelImage;
	private Image statusImage;
	private Image statusImageAlt;
	private Image menuPanelImage;
	private Image barFrame;
	private Image iconImage;
	private Image capImage;
	private Image tooltipImage;
	private Image markerImage;
	private Image dialogImage;
	private Image faceImage;
	private Image portraitImage;
	private boolean autoSelect = false;
	/**
	 * When set, dismissing the defeat message opens the revive prompt instead of ending the
	 * battle.
	 */
	public static boolean confirmQuit = true;
	/**
	 * Frame that handleTurnAction waits for before finishing a turn; nonzero only while
	 * prepareTurnEnd shows status damage.
	 */
	public static int actionDelay = 0;
	/**
	 * Frame at which the animations queued by handleItemConfirm end.
	 */
	public static int endFrame = 0;
	private GameCanvas host;
	private GameScreen screen;
	/**
	 * Pairs of {shop id, inventory id} that remapItem consults; it holds no rows.
	 */
	private static final int[][] skillRemap = new int[0][];
	/**
	 * Frame numbers handed to drawPlaceholder for the two-, four- and three-part effects in
	 * queueAction.
	 */
	private final int pairEffectFrameFirst = 153;
	private final int pairEffectFrameSecond = 154;
	private final int quadEffectFrameFirst = 144;
	private final int quadEffectFrameSecond = 145;
	private final int quadEffectFrameThird = 146;
	private final int quadEffectFrameFourth = 147;
	private final int tripleEffectFrameFirst = 29;
	private final int tripleEffectFrameSecond = 30;
	private final int tripleEffectFrameThird = 31;
	private String subText;
	private String messageText;
	private String resultText = "";
	private String[] messageLines = new String[0];
	/**
	 * frameTick value at which handleHitResults shows the next drop line.
	 */
	private int nextMessageAt = 20;
	private int messageIndex = 0;
	/**
	 * Set while a confused unit acts: it attacks its own side, and chooseEnemyAction then returns
	 * a plain attack.
	 */
	private boolean monsterTurn = false;
	/**
	 * Set by enterLevelUp when a hero still has enough experience but stands at the cap
	 * GameCanvas.playerLevel; leads to the cap prompt 149.
	 */
	private boolean hasMoreLoot = false;
	/**
	 * Set in the enemy phase when the enemy drew a skill, so handleEnemyPhase goes to skill
	 * targeting instead of a plain attack.
	 */
	private boolean useSkillTargets = false;
	/**
	 * Set by changeState and goBack so the next updateState calls enterState once to apply that
	 * state's visibility flags.
	 */
	private boolean stateEntered = true;
	/**
	 * Unlocked skill ids from this value up are learned as new skills in enterLevelUp without the
	 * family check.
	 */
	private final int learnedSkillMinId = 95;
	private final int firstMessageFrame = 20;
	/**
	 * rewardDelay is the frame at which handleHitResults settles deaths and drops, resultDelay the
	 * gap between drop lines; handleAttackAnimation sets both to its return frame.
	 */
	private int resultDelay = 10;
	private int rewardDelay = 10;
	private final int menuAttack = 0;
	private final int menuSkill = 1;
	private final int menuItem = 2;
	private final int menuDefend = 3;
	private final int menuShop = 4;
	private final int menuSpecial = 5;
	private final int directionUp = 0;
	private final int directionDown = 1;
	private final int directionLeft = 2;
	private final int directionRight = 3;
	private final int[][] formationRows = new int[][]{{4, 3, 1, 2}, {4, 3, 2, 0}, {4, 3, 0, 1}, {0, 4, 1, 2}, {3, 0, 1, 2}};
	private final int targetOneAlly = 0;
	private final int targetSomeAllies = 1;
	private final int targetAllAllies = 2;
	private final int targetSomeEnemies = 4;
	private final int targetOneEnemy = 3;
	private final int targetAllEnemies = 5;
	private final int heroType0 = 0;
	private final int heroType1 = 1;
	private final int heroType2 = 2;
	private final int heroType3 = 3;
	private final int formationSlot0 = 0;
	private final int formationSlot1 = 1;
	private final int formationSlot2 = 2;
	private final int formationSlot3 = 3;
	private final int formationSlot4 = 4;
	private final int battleSide0 = 0;
	private final int battleSide1 = 1;
	private final int battleSide2 = 2;
	private final int amountArrowNone = 0;
	private final int amountArrowFlipped = 1;
	private final int amountArrowPlain = 2;
	private final int amountArrowBoth = 3;
	private final int listArrowNone = 0;
	private final int listArrowFlipped = 1;
	private final int listArrowPlain = 2;
	/**
	 * Row n lists the formationPositions slots used by a team of n + 1 members; a lone unit takes
	 * slot 1.
	 */
	private final int[][] formationIndex = new int[][]{{1}, {0, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}};
	/**
	 * Result texts indexed by the resultX constants below: victory, wipeout, the two parts of the
	 * money line, pickup, fled and cannot flee.
	 */
	private final String[] resultLabels = new String[]{"战斗胜利", "队伍全灭", "获取", "元", "拾取", "逃跑成功", "剧情战斗不可逃跑"};
	private final int resultVictory = 0;
	private final int resultWipeout = 1;
	private final int resultGain = 2;
	private final int resultCurrency = 3;
	private final int resultPickup = 4;
	private final int resultFled = 5;
	private final int resultCannotFlee = 6;
	/**
	 * Fragments joined by buildResultText, indexed by the labelX constants below.
	 */
	private final String[] statLabels = new String[]{"暴击", "造成", "伤害", "卓越", "恢复", "生命", "攻击丢失", "使用", "内力"};
	private final int labelCritical = 0;
	private final int labelDeal = 1;
	private final int labelDamage = 2;
	private final int labelExcellent = 3;
	private final int labelRestore = 4;
	private final int labelLife = 5;
	private final int labelMiss = 6;
	private final int labelUse = 7;
	private final int labelInnerPower = 8;
	private final String noItemText = "没有任何道具可以使用";
	private final String noSkillText = "没有任何技能可以使用";
	/**
	 * Money the revive prompt adds; the prompt text names the same amount.
	 */
	private final int reviveCost = 1600;
	private final String reviveText = "复活全体队友|生命和内力全满|附送1600元";
	private final String coinShortText = "您的银元不足|购买9999银元";
	private final String killLimitText = "杀气不足|所有角色杀气上限提为300";
	private final String levelCapText = "等级已到上限|解除级别限制";
	/**
	 * Parts of the level-up lines built by enterLevelUp, indexed by the levelUpX constants.
	 */
	private final String[] levelUpLabels = new String[]{"升到", "级", "学会", "技能升级到"};
	private final int levelUpReach = 0;
	private final int levelUpLevel = 1;
	private final int levelUpLearn = 2;
	private final int levelUpSkill = 3;
	/**
	 * Text placed between a hero's name and the experience number in enterExpResult.
	 */
	private static final String[] expLabels = new String[]{"：经验+"};
	private final int resultStep0 = 0;
	private final int resultStep1 = 1;
	private final int resultStep2 = 2;
	private final int resultStep3 = 3;
	private final int resultStep4 = 4;
	private final int animState0 = 0;
	private final int animState1 = 1;
	private final int animState2 = 2;
	private final int animState3 = 3;
	private final int animState4 = 4;
	private final int animState5 = 5;
	private final int animState6 = 6;
	private final int animState7 = 7;
	private final int animState8 = 8;
	private final int animState9 = 9;
	private final int animState10 = 10;
	private final int animState11 = 11;
	private final int animState12 = 12;
	private final int animState13 = 13;
	private final int effectId0 = 0;
	private final int effectId1 = 1;
	private final int effectId2 = 2;
	private final int effectId3 = 3;
	private final int effectId4 = 4;
	private final int effectId5 = 5;
	private final int effectId6 = 6;
	private final int effectId7 = 7;
	private final int effectId8 = 8;
	private final int effectId9 = 9;
	private final int effectId10 = 10;
	private final int effectId11 = 11;
	private final int effectId12 = 12;
	private final int effectId13 = 13;
	private final int effectId14 = 14;
	private final int effectId15 = 15;
	private final int effectId16 = 16;
	private final int effectId17 = 17;
	private final int effectId18 = 18;
	private final int effectId19 = 19;
	private final int effectId20 = 20;
	private final int effectId21 = 21;
	private final int effectId22 = 22;
	private final int effectId23 = 23;
	private final int effectId24 = 24;
	private final int effectId25 = 25;
	private final int effectId26 = 26;
	private final int effectId27 = 27;
	private final int effectId28 = 28;
	private final int effectId29 = 29;
	private final int effectId30 = 30;
	private final int effectId31 = 31;
	private final int effectId32 = 32;
	private final int effectId33 = 33;
	/**
	 * List layout sizes; the list code writes the same values (12 px rows, six visible rows, 26 px
	 * title bar) inline.
	 */
	private final int rowHeight = 12;
	private final int visibleRows = 6;
	private final int titleBarHeight = 26;
	private final int listOffset = 53;
	private String currentLine;
	private String[] statusLines;
	private String dialogText;
	/**
	 * listCursor is the chosen row of the whole list, listScroll the first visible row and listEnd
	 * one past the last visible row.
	 */
	private int listCursor;
	private int listScroll;
	private int listEnd;
	/**
	 * Units to buy in the purchase dialog, held between 0 and the limit from getMaxCount.
	 */
	private int purchaseCount;
	private TileInfo purchaseItem;
	private String[] shopNames;
	private String[] shopPrices;
	private String[] shopAmounts;
	private String[] menuItems;
	private int[] menuCounts;
	/**
	 * previewType 0 shows an inner-power cost, 1 a rage cost with no icon, 2 an item's owned
	 * count; previewValue is the number drawn.
	 */
	private int previewType;
	private int previewValue;
	/**
	 * Set after the player leaves an empty list with soft-right; it makes enterState show the list
	 * panels on the next visit even though messageText still holds the empty-list text.
	 */
	private boolean noSkills;
	private int ownedCount;
	/**
	 * Step 0 to 3 of the turn marker jitter.
	 */
	private int coinFrame;
	/**
	 * Cached tables that clearBattleCache drops when a skill resolves.
	 */
	private int[][] skillIndexMap;
	private int[][] levelGrid;
	private short[][] cursorTable;
	private int[] scratchA;
	private int[] spareIds;
	private int[] tableIds;
	private int[] levelUpTable;
	private int[] rewardIds;
	private int[] saleIds;
	private Image[] cachedImages;

	/**
	 * Stores the battle setup; screen and canvas come from GameCanvas.keyInput, so all drawing
	 * goes to that screen's back buffer.
	 */
	public BattleScreen(GameCanvas host, Game allyTeam, UpdateContext enemyTeam, int endMode, int targetIndex, int side, boolean autoBattle, AnimationData[] units, Item[] skillRecords, DataRecord[] itemRecords) {
		this.host = host;
		this.screen = GameCanvas.keyInput;
		this.canvas = this.screen.bufferGraphics;
		this.side = side;
		this.endMode = endMode;
		this.targetIndex = targetIndex;
		this.allyTeam = allyTeam;
		this.autoBattle = autoBattle;
		this.enemyTeam = enemyTeam;
		this.skillRecords = skillRecords;
		this.itemRecords = itemRecords;
		this.units = units;
	}

	/**
	 * Sets sides, builds turn order and refreshes heroes, then either simulates the whole battle
	 * at once or places sprites and enters state -1 so runLoop can start.
	 */
	public void enter() {
		running = true;
		this.pendingState = -1;
		this.allyTeam.setSide(this.side);
		this.enemyTeam.setSide(2 - this.side);
		// sortTurnOrder also advances every gauge by the leader's head start before anyone acts.
		this.sortTurnOrder();

		for(int i = 0; i < ((EntityGroup)this.allyTeam).members.length; ++i) {
			((EntityGroup)this.allyTeam).members[i].refreshState();
		}

		if(this.autoBattle) {
			this.battleLoop();
		} else {
			this.placeUnits();

			// Everyone starts ready, so initBattle opens with the player phase and every unit acts
			// once in the first round.
			for(int i = 0; i < turnOrder.length; ++i) {
				turnOrder[i].ready = true;
			}

			// changeState(-1) runs initBattle, which moves on to state 0 within the same call.
			this.changeState(-1);
		}

	}

	/**
	 * Sprites are built only for drawn battles; an exception is printed and swallowed.
	 */
	public void load() {
		if(!this.autoBattle) {
			try {
				this.initSprites();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fills the static sprite caches and gives each unit and pool slot a GameObject; existing
	 * objects and caches are reused, and only bitmaps set to null, as runLoop does for enemies,
	 * are loaded again.
	 */
	private void initSprites() {
		if(baseSprite == null) {
			baseSprite = new SpriteData("/a_b_tx", 0, false);
		}

		for(int i = 0; i < Creature.instances.length; ++i) {
			Creature hero = Creature.instances[i];
			// Heroes share one sprite set per typeId 0 to 3, built from the first hero of each
			// type found.
			switch(hero.typeId) {
				case 0:
					if(spriteType0 == null) {
						spriteType0 = new SpriteData(hero.spriteName, hero.spriteFrame, false);
					}
					break;
				case 1:
					if(spriteType1 == null) {
						spriteType1 = new SpriteData(hero.spriteName, hero.spriteFrame, false);
					}
					break;
				case 2:
					if(spriteType2 == null) {
						spriteType2 = new SpriteData(hero.spriteName, hero.spriteFrame, false);
					}
					break;
				case 3:
					if(spriteType3 == null) {
						spriteType3 = new SpriteData(hero.spriteName, hero.spriteFrame, false);
					}
					break;
				default:
					break;
			}
		}

		// Pool objects are copies of this template, so spriteSet is the effect sheet that every
		// effect and computeItemTotal read.
		if(this.templateObject == null) {
			this.templateObject = new GameObject();
			this.templateObject.active = false;
			this.templateObject.sprite = baseSprite;
			this.spriteSet = this.templateObject.sprite;
		}

		if(this.spriteSet.bitmap == null) {
			this.spriteSet.loadBitmap(0);
		}

		for(int i = 0; i < this.objectPool.length; ++i) {
			if(this.objectPool[i] == null) {
				this.objectPool[i] = this.templateObject.copyObject(this.templateObject);
				this.objectPool[i].active = false;
				this.objectPool[i].advanceFrame();
			}
		}

		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			Entity member = (Creature)((EntityGroup)this.allyTeam).members[i];
			if(member.gameObject == null) {
				member.gameObject = new GameObject();
				switch(((EntityGroup)this.allyTeam).members[i].typeId) {
					case 0:
						member.gameObject.sprite = spriteType0;
						break;
					case 1:
						member.gameObject.sprite = spriteType1;
						break;
					case 2:
						member.gameObject.sprite = spriteType2;
						break;
					case 3:
						member.gameObject.sprite = spriteType3;
						break;
					default:
						break;
				}
			}

			if(member.gameObject.sprite.bitmap == null) {
				member.gameObject.sprite.loadBitmap(0);
			}

			member.gameObject.loop = true;
		}

		// Sized once from the template table and kept across battles.
		if(null == rangeSprites) {
			rangeSprites = new SpriteData[AnimationData.ALL.length];
		}

		for(int i = 0; i < rangeSprites.length; ++i) {
			Entity template = AnimationData.ALL[i];
			if(AnimationData.ALL[i] != null && rangeSprites[i] == null) {
				rangeSprites[i] = new SpriteData(template.spriteName, template.spriteFrame, false);
			}
		}

		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			AnimationData enemy = (AnimationData)((EntityGroup)this.enemyTeam).members[i];
			if(enemy.gameObject == null) {
				enemy.gameObject = new GameObject();
				enemy.gameObject.sprite = rangeSprites[enemy.typeId];
				// Enemy type 31 is drawn mirrored and flipped.
				if(enemy.typeId == 31) {
					enemy.gameObject.mirrored = true;
					enemy.gameObject.flipped = true;
					enemy.gameObject.advanceFrame();
				}
			}

			if(enemy.gameObject.sprite.bitmap == null) {
				// Enemies load the frame set named by their own spriteFrame; heroes load frame set
				// 0.
				enemy.gameObject.sprite.loadBitmap(enemy.spriteFrame);
			}

			enemy.gameObject.loop = true;
		}

	}

	/**
	 * Headless battle: each pass re-ranks the units, lets every ready living member act through
	 * endTurn, and stops once pendingState holds an outcome.
	 */
	private void battleLoop() {
		while(running) {
			this.recalcTurnOrder();
			this.processTeams();
			// The team check runs only if no endTurn call decided the battle already.
			if(this.pendingState == -1) {
				this.checkTeamsOutcome();
			}
			if(this.pendingState != -1) {
				running = false;
			}
		}

	}

	/**
	 * Builds turnOrder from both teams, ranked by turnRank = (1000 - turnGauge) / speedRate. Gauge
	 * 400 at speed 20 ranks 30 and gauge 0 at speed 50 ranks 20, so the faster unit leads. Every
	 * gauge then rises by the leader's rank times its own speed, capped at 1000: the leader
	 * reaches 1000, the other 400 + 20 * 20 = 800. speedRate has to be nonzero for the division.
	 */
	private void sortTurnOrder() {
		this.turnCount = ((EntityGroup)this.allyTeam).size + ((EntityGroup)this.enemyTeam).size;
		turnOrder = new Entity[this.turnCount];

		for(int i = 0; i < this.turnCount; ++i) {
			if(i < ((EntityGroup)this.allyTeam).size) {
				turnOrder[i] = ((EntityGroup)this.allyTeam).members[i];
			} else {
				turnOrder[i] = ((EntityGroup)this.enemyTeam).members[i - ((EntityGroup)this.allyTeam).size];
			}

			turnOrder[i].turnRank = (1000 - turnOrder[i].turnGauge) / turnOrder[i].speedRate;
			turnOrder[i].turnShift = 0;
		}

		// Exchange sort: each slot i ends up holding the smallest remaining rank.
		for(int i = 0; i < this.turnCount - 1; ++i) {
			for(int j = i; j < this.turnCount; ++j) {
				if(turnOrder[i].turnRank > turnOrder[j].turnRank) {
					Entity swap = turnOrder[i];
					turnOrder[i] = turnOrder[j];
					turnOrder[j] = swap;
				}
			}
		}

		turnOrder[0].ready = true;
		int firstRank = turnOrder[0].turnRank;

		for(int i = 0; i < this.turnCount; ++i) {
			turnOrder[i].turnGauge += firstRank * turnOrder[i].speedRate;
			turnOrder[i].turnGauge = Math.min(1000, turnOrder[i].turnGauge);
		}

	}

	/**
	 * Same ranking at a thousandfold scale so close units are not rounded to equal ranks: gauge
	 * 400 at speed 20 ranks 600 * 1000 / 20 = 30000. turnShift counts moves, plus one each time a
	 * unit is swapped forward and minus one each time it is swapped back.
	 */
	private void recalcTurnOrder() {
		for(int i = 0; i < this.turnCount; ++i) {
			turnOrder[i].turnRank = (1000 - turnOrder[i].turnGauge) * 1000 / turnOrder[i].speedRate;
			turnOrder[i].turnShift = 0;
		}

		for(int i = 0; i < this.turnCount - 1; ++i) {
			for(int j = i; j < this.turnCount; ++j) {
				if(turnOrder[i].turnRank > turnOrder[j].turnRank) {
					Entity swap = turnOrder[i];
					turnOrder[i] = turnOrder[j];
					turnOrder[j] = swap;
					++turnOrder[i].turnShift;
					--turnOrder[j].turnShift;
				}
			}
		}

		turnOrder[0].ready = true;
		int firstRank = turnOrder[0].turnRank;
		// The leader is set full and the rest rise by rank * speed / 1000 plus one, the one
		// keeping a slow unit from gaining nothing; with a leader of rank 20000, a unit at 400
		// with speed 20 goes to 400 + 400 + 1 = 801.
		turnOrder[0].turnGauge = 1000;

		for(int i = 1; i < this.turnCount; ++i) {
			turnOrder[i].turnGauge += firstRank * turnOrder[i].speedRate / 1000 + 1;
			turnOrder[i].turnGauge = Math.min(1000, turnOrder[i].turnGauge);
		}

	}

	/**
	 * Lets each ready living member act through endTurn and stops at the first action that decides
	 * the battle.
	 */
	private void processGroup(EntityGroup group) {
		for(int i = 0; i < group.size; ++i) {
			if(group.members[i].ready && group.members[i].alive) {
				group.members[i].endTurn(this);
				if(this.pendingState != -1) {
					return;
				}
			}
		}

	}

	private void processTeams() {
		this.processGroup((EntityGroup)this.allyTeam);
		if(this.pendingState != -1) {
			return;
		}
		this.processGroup((EntityGroup)this.enemyTeam);
	}

	/**
	 * Main loop for drawn battles, about 80 ms a frame: read keys, advance the state, draw, flush,
	 * then yield until the frame time is used up. Once running is cleared it frees images and
	 * enemy bitmaps, clears hero status effects and restores the full 176x208 screen and clip.
	 */
	public void runLoop() {
		while(running) {
			long frameEnd = System.currentTimeMillis() + 80L;
			// While paused the loop only yields, so frameTick and every timed state stand still.
			if(paused) {
				Thread.yield();
			} else {
				this.canvas.setFont(GameScreen.font);
				GameScreen.updateKeyState();
				this.updateState();
				// A key press restarts scrolling text from its start.
				if(GameScreen.isAnyKeyPressed()) {
					frameCounter = 0;
				}

				this.render();
				// Released keys are cleared only after updateState and render have both seen this
				// frame's input.
				GameScreen.clearReleasedKeys();
				this.screen.flush();

				while(frameEnd > System.currentTimeMillis()) {
					Thread.yield();
				}

				++frameTick;
				++frameCounter;
			}
		}

		this.releaseImages();
		this.turnMarker = null;

		// Enemy bitmaps are dropped here; initSprites loads them again next battle because the
		// cached sprite sets remain.
		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			((AnimationData)((EntityGroup)this.enemyTeam).members[i]).gameObject.sprite.bitmap = null;
		}

		// Status effects do not carry past the battle.
		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			((EntityGroup)this.allyTeam).members[i].statusEffect = -1;
			((EntityGroup)this.allyTeam).members[i].statusTurns = 0;
		}

		GameUtil.clearCache();
		GameScreen.width = 176;
		GameScreen.height = 208;
		this.canvas.setClip(0, 0, 176, 208);
		this.canvas.clipRect(0, 0, 176, 208);
	}

	private void setPendingState(int state) {
		this.pendingState = state;
	}

	/**
	 * The party is checked first, so when both sides are down in the same step the outcome is
	 * defeat (1), not victory (0); while both sides have a living member pendingState is left as
	 * it was.
	 */
	private void checkTeamsOutcome() {
		boolean allDown = true;

		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			if(((Entity)((EntityGroup)this.allyTeam).members[i]).alive) {
				allDown = false;
				break;
			}
		}

		if(allDown) {
			this.setPendingState(1);
			return;
		}

		allDown = true;

		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			if(((Entity)((EntityGroup)this.enemyTeam).members[i]).alive) {
				allDown = false;
				break;
			}
		}

		if(allDown) {
			this.setPendingState(0);
			return;
		}

	}

	/**
	 * Applies the extra end rule for endMode, then drops fallen units from turnOrder. Mode 1 wins
	 * once hero targetIndex has taken at least targetIndex turns, mode 2 loses when that hero
	 * falls, mode 3 wins when enemy targetIndex falls.
	 */
	public void checkVictory() {
		switch(this.endMode) {
			case 1:
				if(((Creature)((EntityGroup)this.allyTeam).members[this.targetIndex]).turnsTaken >= this.targetIndex) {
					this.setPendingState(0);
				}
				break;
			case 2:
				if(!((Entity)((EntityGroup)this.allyTeam).members[this.targetIndex]).alive) {
					this.setPendingState(1);
				}
				break;
			case 3:
				if(!((Entity)((EntityGroup)this.enemyTeam).members[this.targetIndex]).alive) {
					this.setPendingState(0);
				}
				break;
			default:
				break;
		}

		boolean removed = false;

		// turnShift is zeroed for every unit reached, and i steps back after a removal because
		// removeUnit shifts the next unit into slot i.
		for(int i = 0; i < this.turnCount; ++i) {
			turnOrder[i].turnShift = 0;
			if(!((Entity)turnOrder[i]).alive) {
				this.removeUnit(i);
				removed = true;
				--i;
			}
		}

	}

	/**
	 * Shifts later entries down one slot, lowering their turnShift, and shrinks turnCount; the
	 * last array slot keeps an old reference that turnCount leaves out.
	 */
	private void removeUnit(int index) {
		for(int i = index; i < this.turnCount - 1; ++i) {
			turnOrder[i] = turnOrder[i + 1];
			--turnOrder[i].turnShift;
		}

		--this.turnCount;
	}

	/**
	 * State 153, the revive offer after defeat. With GameCanvas.busy set, soft-right checks code
	 * "05" for the account; without it, soft-right sends the account's SMS when content and
	 * address exist, and busy is set directly when they do not. Soft-left declines and ends the
	 * battle.
	 */
	private void handleRevivePrompt() {
		if(GameCanvas.busy) {
			if(GameScreen.isSoftRightPressed()) {
				// An accepted code revives every hero, calls resetState, clears the outcome and
				// starts a fresh round; changeState(-1) runs initBattle, which enters state 0, so
				// the status panel opened next returns to state 0.
				if(GameUtil.checkCode("05", GameCanvas.account)) {
					for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
						Creature hero = (Creature)((EntityGroup)this.allyTeam).members[i];
						((Entity)hero).alive = true;
						hero.resetState();
					}

					this.pendingState = -1;
					this.changeState(-1);
					this.allyTeam.money += 1600;
					GameCanvas.instance.playSound(4);
					this.resultText = "全体复活";
					this.changeState(152);
					this.showDetailBox = false;
					GameCanvas.busy = true;
				} else {
					// A refused code ends the battle.
					running = false;
					this.showDetailBox = false;
					GameCanvas.busy = true;
				}
			}
		} else if(GameCanvas.account.smsInfo.getContent() != null && GameCanvas.account.smsInfo.getAddress() != null) {
			if(GameScreen.isSoftRightPressed()) {
				if(GameUtil.sendSms(GameCanvas.account.smsInfo.getAddress(), GameCanvas.account.smsInfo.getContent())) {
					GameCanvas.busy = true;
				} else {
					GameCanvas.errorText2 = "短信发送失败";
					GameCanvas.errorCode = 2;
				}
			}
		} else {
			// With no SMS details busy is set at once, so the code check is reached on the next
			// soft-right.
			GameCanvas.busy = true;
		}

		// Soft-left ends the battle from either branch.
		if(GameScreen.isSoftLeftPressed()) {
			running = false;
			this.showDetailBox = false;
		}

	}

	/**
	 * Runs the pending enterState once, then the per-frame handler for sceneState. Entry work
	 * lives in changeState, so these handlers only read input or wait for frameTick to reach a
	 * step.
	 */
	private void updateState() {
		if(this.stateEntered) {
			this.enterState(sceneState);
		}

		switch(sceneState) {
			// initBattle moves on to state 0 at once, so this case is left on the frame it is met.
			case -1:
				this.initBattle();
				break;
			case 0:
				// State 0 is the hero choice in the player phase and the enemy's wind-up in the
				// enemy phase.
				if(this.playerPhase == 0) {
					this.handlePartyMenu();
					break;
				}
				this.showStatsPanel = false;
				this.handleEnemyPhase();
				break;
			case 1:
				if(this.playerPhase == 0) {
					// With monsterTurn set the candidates come from the party, otherwise from the
					// enemies; both confirm into state 112.
					if(this.monsterTurn) {
						this.selectTargets(this.allyTeam, 112);
						break;
					}
					this.selectTargets(this.enemyTeam, 112);
					break;
				}
				this.handleEnemyAttackStart(1);
				break;
			case 2:
				this.handleSkillList(this.activeUnit);
				break;
			case 3:
				this.handleItemList(this.itemSlots);
				break;
			case 4:
				this.handleDefend();
				break;
			case 5:
				this.handleMenuNav();
				break;
			case 6:
				this.handleTurnAction();
				break;
			case 17:
				this.handleAttackAnimation();
				break;
			case 33:
				// In the enemy phase the list panels are hidden each frame while the AI picks
				// skill targets.
				if(this.playerPhase != 0) {
					this.showItemList = false;
					this.showUnitHighlight = true;
					this.redrawAll = true;
				}
				this.selectSkillTargets(this.selectedItem, 113);
				break;
			case 49:
				this.selectItemTargets(this.selectedSkill, 114);
				break;
			case 81:
				this.handleItemShop();
				break;
			case 112:
				this.handleAttackConfirm();
				break;
			case 113:
				this.handleItemConfirm();
				break;
			case 114:
				this.handleItemResult();
				break;
			case 144:
				this.handleRewardList();
				break;
			case 145:
				// Soft-right on the defeat message opens the revive prompt when confirmQuit is
				// set; otherwise it ends the battle and sets confirmQuit again for the next
				// defeat.
				if(GameScreen.isSoftRightPressed()) {
					if(confirmQuit) {
						this.changeState(153);
						break;
					}
					running = false;
					confirmQuit = true;
				}
				break;
			case 146:
				this.handleAdvance();
				break;
			case 147:
				this.handleLootList();
				break;
			case 148:
				// Flight message: soft-right ends the battle.
				if(GameScreen.isSoftRightPressed()) {
					running = false;
				}
				break;
			case 149:
				this.handleRage();
				break;
			case 150:
				this.handleCoinPurchase();
				break;
			case 151:
				this.handleRetry();
				break;
			case 152:
				this.handleStatusPanel();
				break;
			case 153:
				this.handleRevivePrompt();
				break;
			case 529:
				this.handleAnimation();
				break;
			case 785:
				this.handleAnimationEnd();
				break;
			default:
				break;
		}

	}

	/**
	 * State 152 shows resultText until a soft key, then returns to previousState. purchaseCount is
	 * saved around the change because entering the purchase dialog 81 resets it to 0.
	 */
	private void handleStatusPanel() {
		if(GameScreen.isSoftLeftPressed() || GameScreen.isSoftRightPressed()) {
			this.showTextBox = false;
			int count = this.purchaseCount;
			this.changeState(previousState);
			this.purchaseCount = count;
		}

	}

	/**
	 * State 151, opened when money falls short in the purchase dialog. With busy set, an accepted
	 * code "01" adds 9999 money; the SMS and busy steps match the revive prompt. Soft-left returns
	 * to the dialog.
	 */
	private void handleRetry() {
		if(GameCanvas.busy) {
			if(GameScreen.isSoftRightPressed()) {
				if(GameUtil.checkCode("01", GameCanvas.account)) {
					this.allyTeam.money += 9999;
					int count = this.purchaseCount;
					// Entering 81 right before 152 makes 81 the state the status panel returns to;
					// the count is restored after each entry because enterPurchase zeroes it.
					this.changeState(81);
					this.purchaseCount = count;
					this.resultText = "购买成功";
					this.changeState(152);
					this.showDetailBox = false;
					GameCanvas.busy = true;
				}
			}
		} else if(GameCanvas.account.smsInfo.getContent() != null && GameCanvas.account.smsInfo.getAddress() != null) {
			if(GameScreen.isSoftRightPressed()) {
				System.out.println("ddddddddd");
				if(GameUtil.sendSms(GameCanvas.account.smsInfo.getAddress(), GameCanvas.account.smsInfo.getContent())) {
					GameCanvas.busy = true;
				} else {
					GameCanvas.errorText2 = "短信发送失败";
					GameCanvas.errorCode = 2;
				}
			}
		} else {
			GameCanvas.busy = true;
		}

		// The chosen count survives the return to the purchase dialog.
		if(GameScreen.isSoftLeftPressed()) {
			int count = this.purchaseCount;
			this.changeState(81);
			this.purchaseCount = count;
			this.showDetailBox = false;
		}

	}

	/**
	 * State 150, reached when a skill's rage cost is above the hero's maximum outside hard mode.
	 * Soft-right sets every hero's maxMp and baseRate to 300, fills mp and turns hard mode on,
	 * then returns to the skill list through the status panel; soft-left returns straight there.
	 */
	private void handleCoinPurchase() {
		if(GameScreen.isSoftRightPressed()) {
			for(int i = 0; i < Creature.instances.length; ++i) {
				Creature hero = Creature.instances[i];
				hero.maxMp = 300;
				hero.mp = hero.maxMp;
				hero.baseRate = 300;
			}

			// hardMode lifts the maximum-rage check in handleSkillList.
			GameCanvas.hardMode = true;
			GameCanvas.instance.playSound(4);
			this.changeState(2);
			this.resultText = "怒气上限开启";
			this.changeState(152);
			this.showDetailBox = false;
		}

		if(GameScreen.isSoftLeftPressed()) {
			this.changeState(2);
			this.showDetailBox = false;
		}

	}

	/**
	 * State 149, the level-cap prompt after level-ups. An accepted code "06" moves
	 * GameCanvas.playerLevel from the first threshold to the second, or from the second to the
	 * third; a refused code or soft-left ends the battle.
	 */
	private void handleRage() {
		if(GameScreen.isSoftRightPressed()) {
			if(GameUtil.checkCode("06", GameCanvas.account)) {
				if(GameCanvas.playerLevel == GameCanvas.levelThresholds[0]) {
					GameCanvas.playerLevel = GameCanvas.levelThresholds[1];
				} else if(GameCanvas.playerLevel == GameCanvas.levelThresholds[1]) {
					GameCanvas.playerLevel = GameCanvas.levelThresholds[2];
				}

				GameCanvas.instance.playSound(4);
				// changeState(147) runs enterLevelUp again so the held experience is spent under
				// the raised cap; the status panel then returns to the state that call left in
				// place.
				this.changeState(147);
				this.resultText = "等级上限开启";
				this.changeState(152);
				this.showDetailBox = false;
			} else {
				running = false;
				this.showDetailBox = false;
			}
		}

		if(GameScreen.isSoftLeftPressed()) {
			running = false;
			this.showDetailBox = false;
		}

	}

	/**
	 * State 6: once frameTick reaches actionDelay, settles the acting unit's own fall, runs every
	 * end check and moves to the next choice (-1), the victory lines (144) or the defeat message
	 * (145).
	 */
	private void handleTurnAction() {
		if(frameTick >= actionDelay) {
			this.showUnits = false;
			this.activeUnit.refreshState();
			// An enemy that fell on its own turn still drops loot; its experience value times five
			// is split by party size and given only to living heroes, e.g. 12 * 5 / 3 = 20 each in
			// a party of three.
			if(!((Entity)this.activeUnit).alive && this.activeUnit instanceof AnimationData) {
				this.allyTeam.addDrop((AnimationData)this.activeUnit);
				int share = Creature.experienceFor(this.allyTeam.partyLevels, this.activeUnit) * 5 / this.allyTeam.size;

				for(int i = 0; i < this.allyTeam.size; ++i) {
					if(((Entity)((EntityGroup)this.allyTeam).members[i]).alive) {
						((Creature)((EntityGroup)this.allyTeam).members[i]).attackTimer += share;
					}
				}

				this.queueAction(1, this.activeUnit, false);
				this.activeUnit.gameObject.visible = false;
			}

			// An item that does not use up the turn leaves the user ready to act again.
			if(this.autoSelect) {
				((Entity)this.activeUnit).ready = true;
			}

			this.checkVictory();
			if(this.pendingState == -1) {
				this.checkTeamsOutcome();
			}

			if(this.pendingState == -1) {
				this.changeState(-1);
			} else if(this.pendingState == 0) {
				this.changeState(144);
			} else if(this.pendingState == 1) {
				this.changeState(145);
			}
		}

	}

	/**
	 * State 81, the purchase dialog for shop row listCursor. Soft-right charges price times the
	 * rate at GameUtil.promoLevel / 100, rounded down per unit, times purchaseCount: price 15 at
	 * rate 90 costs 13 each, 26 for two. A zero total does nothing, enough money buys, too little
	 * opens the money prompt 151.
	 */
	private void handleItemShop() {
		if(GameScreen.isSoftRightPressed()) {
			int total = TileInfo.EMPTY[GameUtil.shopItems[this.listCursor]].price * GameUtil.priceRates[GameUtil.promoLevel] / 100 * this.purchaseCount;
			if(total <= 0) {
				return;
			}

			if(this.allyTeam.money >= total) {
				this.allyTeam.money -= total;
				this.allyTeam.buyItem(this.remapItem(GameUtil.shopItems[this.listCursor]), this.purchaseCount);
				// goBack to 5 runs before changeState(152), so the status panel returns to the
				// shop list.
				this.goBack();
				this.resultText = "购买成功";
				this.changeState(152);
			} else {
				this.changeState(151);
			}
		}

		if(GameScreen.isSoftLeftPressed()) {
			this.goBack();
		}

		// Key bits 1 and 16 lower and raise the count within 0 and the party's limit; an item
		// without a price allows none.
		if(GameScreen.wasKeyPressed(1) || GameScreen.wasKeyPressed(16)) {
			int maxCount;
			if(((DataRecord)TileInfo.EMPTY[GameUtil.shopItems[this.listCursor]]).price <= 0) {
				maxCount = 0;
			} else {
				maxCount = this.allyTeam.getMaxCount(GameUtil.shopItems[this.listCursor], 1);
			}

			if(GameScreen.wasKeyPressed(1)) {
				--this.purchaseCount;
			} else {
				++this.purchaseCount;
			}

			this.purchaseCount = GameUtil.clamp(this.purchaseCount, 0, maxCount);
			this.purchaseItem = TileInfo.EMPTY[GameUtil.shopItems[this.listCursor]];

			// ownedCount comes from the inventory entry with the same id; render uses it to choose
			// the arrows.
			for(int i = 0; i < this.allyTeam.itemIds.length; ++i) {
				if(this.purchaseItem.id == this.allyTeam.itemIds[i]) {
					this.ownedCount = this.allyTeam.inventoryCounts[i];
					return;
				}
				this.ownedCount = 0;
			}
			return;
		}
	}

	// Maps a shop item id through the alias table; ids without an entry stay unchanged.
	private int remapItem(short itemId) {
		for(int i = 0; i < skillRemap.length; ++i) {
			if(itemId == skillRemap[i][0]) {
				return skillRemap[i][1];
			}
		}
		return itemId;
	}

	/**
	 * State 5, the shop list. Soft-right opens the purchase dialog for the cursor row; soft-left
	 * returns to the command state 0.
	 */
	private void handleMenuNav() {
		if(GameScreen.isSoftRightPressed()) {
			this.changeState(81);
		}

		if(GameScreen.isSoftLeftPressed()) {
			this.goBack();
		}

		if(GameScreen.wasKeyPressed(1) || GameScreen.wasKeyPressed(16)) {
			int previous = this.listCursor;
			if(GameScreen.wasKeyPressed(1)) {
				--this.listCursor;
			} else {
				++this.listCursor;
			}

			this.listCursor = GameUtil.clamp(this.listCursor, 0, GameUtil.shopItems.length - 1);
			// Moving the cursor restarts the description marquee.
			if(previous != this.listCursor) {
				frameCounter = 0;
			}
		}

		// Keeps the cursor inside a six-row window: cursor 7 with scroll 0 moves scroll to 2, and
		// listEnd becomes min(scroll + 6, length), 8 for a ten-item list.
		if(this.listCursor < this.listScroll) {
			while(this.listCursor < this.listScroll) {
				--this.listScroll;
			}
		} else if(this.listCursor >= this.listScroll + 6) {
			while(this.listCursor >= this.listScroll + 6) {
				++this.listScroll;
			}
		}

		this.listEnd = 0;
		this.listEnd = this.listScroll + 6 > this.shopNames.length?this.shopNames.length:this.listScroll + 6;
	}

	/**
	 * Entry to state 5: builds the name, price and description columns for GameUtil.shopItems;
	 * prices use the current rate, so 200 at rate 80 shows as 160 with the silver suffix.
	 */
	private void buildShopList() {
		this.showSellList = true;
		this.shopNames = null;
		this.shopPrices = null;
		this.shopAmounts = null;
		this.shopNames = new String[GameUtil.shopItems.length];
		this.shopPrices = new String[GameUtil.shopItems.length];
		this.shopAmounts = new String[GameUtil.shopItems.length];
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < this.shopNames.length; ++i) {
			this.shopNames[i] = ((Copyable)TileInfo.EMPTY[GameUtil.shopItems[i]]).name;
			buffer.delete(0, buffer.length());
			buffer.append(TileInfo.EMPTY[GameUtil.shopItems[i]].price * GameUtil.priceRates[GameUtil.promoLevel] / 100);
			buffer.append("银");
			this.shopPrices[i] = buffer.toString();
			this.shopAmounts[i] = ((Copyable)TileInfo.EMPTY[GameUtil.shopItems[i]]).description;
		}

		// Same six-row window as handleMenuNav, so a return from the purchase dialog still shows
		// the cursor row.
		if(this.listCursor < this.listScroll) {
			while(this.listCursor < this.listScroll) {
				--this.listScroll;
			}
		} else if(this.listCursor >= this.listScroll + 6) {
			while(this.listCursor >= this.listScroll + 6) {
				++this.listScroll;
			}
		}

		this.listEnd = 0;
		this.listEnd = this.listScroll + 6 > this.shopNames.length?this.shopNames.length:this.listScroll + 6;
	}

	/**
	 * State 147 shows the level-up lines one per soft-right; after the last it ends the battle, or
	 * opens the level-cap prompt when a hero was held back by the cap.
	 */
	private void handleLootList() {
		if(GameScreen.isSoftRightPressed()) {
			if(this.messageIndex >= this.messageLines.length) {
				this.showTextBox = false;
				if(!this.hasMoreLoot) {
					running = false;
				} else {
					this.changeState(149);
				}
			} else {
				this.currentLine = this.messageLines[this.messageIndex++];
				frameCounter = -1;
			}
		}

	}

	/**
	 * State 146 closes the experience list and moves to the level-ups.
	 */
	private void handleAdvance() {
		if(GameScreen.isSoftRightPressed()) {
			this.showRecordList = false;
			this.changeState(147);
		}

	}

	/**
	 * State 144 shows the victory lines one per soft-right, then the experience list 146.
	 */
	private void handleRewardList() {
		if(GameScreen.isSoftRightPressed()) {
			if(this.messageIndex >= this.messageLines.length) {
				this.showTextBox = false;
				this.changeState(146);
			} else {
				this.currentLine = this.messageLines[this.messageIndex++];
				frameCounter = -1;
			}
		}

	}

	/**
	 * State 529 plays a skill: from frame 6 the caster stays at its base position; for skills
	 * aimed at the other side (targetScope above 2) targets take a hit pose at frame 2 and go back
	 * to idle once that pose finishes. Deaths and drops are left to handleHitResults.
	 */
	private void handleAnimation() {
		if(frameTick > 5L) {
			GameObject obj = this.activeUnit.gameObject;
			obj.x = obj.baseX;
			obj.y = obj.baseY;
		}

		if(this.selectedItem.targetScope > 2) {
			if(frameTick == 2L) {
				GameObject obj = this.activeUnit.gameObject;
				obj.x = obj.baseX;
				obj.y = obj.baseY;
				this.setAnimState(this.activeUnit, 0);

				for(int i = 0; i < this.actionTargets.length; ++i) {
					Entity target = this.actionTargets[i];
					// Flag bit 0x10 selects pose 4 instead of 1, the same split
					// handleAttackAnimation makes for hits.
					if((target.flags & 0x10) != 0) {
						this.setAnimState(target, 4);
					} else {
						this.setAnimState(target, 1);
					}
				}
			}

			if(frameTick > 5L) {
				for(int i = 0; i < this.actionTargets.length; ++i) {
					Entity target = this.actionTargets[i];
					GameObject obj = target.gameObject;
					if(obj.animFinished) {
						this.setAnimState(target, 0);
						obj.loop = true;
						obj.animFinished = false;
					}
				}
			}
		}

		this.handleHitResults();
	}

	/**
	 * State 785, an item in use: it only keeps the user at its base; the rest follows
	 * handleHitResults.
	 */
	private void handleAnimationEnd() {
		if(frameTick > 5L) {
			GameObject obj = this.activeUnit.gameObject;
			obj.x = obj.baseX;
			obj.y = obj.baseY;
		}

		this.handleHitResults();
	}

	/**
	 * State 17, a plain attack timed by frameTick: frame 2 starts the attacker's pose 3, frame 9
	 * shows the hit or miss on the first target, and the return frame (13 for enemies, 14 for
	 * heroes) puts both back to idle at the attacker's base.
	 */
	private void handleAttackAnimation() {
		Entity target = this.actionTargets[0];
		int hitFrame = 9;
		boolean fromEnemy = this.activeUnit instanceof AnimationData;
		if(frameTick == 2L) {
			this.setAnimState(this.activeUnit, 3);
			if(this.activeUnit instanceof AnimationData) {
				fromEnemy = true;
				this.queueAction(7, this.actionTargets[0], fromEnemy);
			}
		}

		// Flag bit 1 marks a hit, with bit 0x10 switching to pose 4 and effect 6; bit 2 marks a
		// miss and plays pose 2 with no effect.
		if(frameTick == hitFrame) {
			if((target.flags & 1) != 0) {
				if((target.flags & 0x10) != 0) {
					this.setAnimState(target, 4);
					this.queueAction(6, target, fromEnemy);
				} else {
					this.setAnimState(target, 1);
					this.queueAction(7, target, fromEnemy);
				}
			} else if((target.flags & 2) != 0) {
				this.setAnimState(target, 2);
			}
		}

		int returnFrame;
		if(this.activeUnit instanceof AnimationData) {
			returnFrame = 13;
		} else {
			returnFrame = 14;
		}

		// Both delays become the return frame, so handleHitResults settles deaths on that frame
		// and shows drop lines that many frames apart.
		this.resultDelay = returnFrame;
		this.rewardDelay = returnFrame;
		if(frameTick == returnFrame) {
			this.activeUnit.gameObject.x = this.activeUnit.gameObject.baseX;
			this.activeUnit.gameObject.y = this.activeUnit.gameObject.baseY;
			this.setAnimState(this.activeUnit, 0);
			this.setAnimState(target, 0);
			// A hero gains 10 rage per attack, kept within 0 and maxMp.
			if(this.activeUnit instanceof Creature) {
				((Creature)this.activeUnit).mp += 10;
				((Creature)this.activeUnit).mp = GameUtil.clamp(((Creature)this.activeUnit).mp, 0, ((Creature)this.activeUnit).maxMp);
			}
		}

		this.handleHitResults();
	}

	/**
	 * State 114. A hidden item is the flight item: outside endMode 0 it shows the cannot-flee text
	 * until a soft key returns to the item list; in mode 0 it is used up after 10 frames, the
	 * outcome becomes 2 and the flight message 148 follows. Any other item moves to its effect
	 * state 785 after 10 frames.
	 */
	private void handleItemResult() {
		if(this.selectedSkill.hidden && this.endMode != 0 && (GameScreen.isSoftRightPressed() || GameScreen.isSoftLeftPressed())) {
			this.showTextBox = false;
			this.changeState(3);
		}

		if(frameTick >= 10L) {
			if(this.selectedSkill.hidden) {
				if(this.endMode == 0) {
					this.allyTeam.removeItem(this.selectedSkill.id);
					this.pendingState = 2;
					this.changeState(148);
				}
			} else {
				this.changeState(785);
			}
		}

	}

	/**
	 * State 113 for skills: frame 1 queues the caster animation (selectedItem.range) on the user
	 * and the target animation (selectedItem.radius) on each target, flipped when an enemy casts,
	 * and stores how long they run; once frameTick reaches that length the effect state 529
	 * follows.
	 */
	private void handleItemConfirm() {
		if(frameTick == 1L) {
			boolean fromEnemy = false;
			if(this.activeUnit instanceof AnimationData) {
				fromEnemy = true;
			}

			if(altLayout) {
				this.clearBackground = true;
			}

			this.queueAction(this.selectedItem.range, this.activeUnit, fromEnemy);

			for(int i = 0; i < this.actionTargets.length; ++i) {
				this.queueAction(this.selectedItem.radius, this.actionTargets[i], fromEnemy);
			}

			endFrame = this.computeItemTotal(this.selectedItem);
		}

		if(frameTick >= endFrame) {
			this.changeState(529);
		}

	}

	// Length in frames of the longer of the two animations played by the skill.
	private int computeItemTotal(Item skill) {
		short[] frames = this.spriteSet.palette[skill.radius];
		int targetLength = 0;

		for(int i = 0; i < frames.length; ++i) {
			// The upper six bits of each entry hold its length: 0x0C05 and 0x0805 give 3 + 2 = 5;
			// masking with 0xffff keeps a negative short from shifting in sign bits.
			targetLength += (frames[i] & 0xffff) >> 10;
		}

		short[] casterFrames = this.spriteSet.palette[skill.range];
		int casterLength = 0;

		for(int i = 0; i < casterFrames.length; ++i) {
			casterLength += (casterFrames[i] & 0xffff) >> 10;
		}

		return Math.max(targetLength, casterLength);
	}

	/**
	 * State 4: frame 1 sets the defend mark flags2 and adds 40 to statBonus[1], which initBattle
	 * takes back at the start of the next round; frame 10 ends the turn.
	 */
	private void handleDefend() {
		if(frameTick == 1L) {
			this.activeUnit.flags2 = true;
			this.activeUnit.statBonus[1] += 40;
			this.activeUnit.gameObject.x = this.activeUnit.gameObject.baseX;
			this.setAnimState(this.activeUnit, 12);
		}

		if(frameTick == 10L) {
			this.changeState(6);
		}

	}

	/**
	 * Entry to state 6. While the battle is open, status 1 shows damage of a tenth of
	 * attributes[5] (250 gives 25) with flags 32 and effect 2, and makes handleTurnAction wait
	 * rewardDelay frames; status effects then update. Whatever the outcome, the gauge empties, the
	 * unit stops being ready and its turn count rises.
	 */
	private void prepareTurnEnd() {
		actionDelay = 0;
		this.showUnits = false;
		this.checkTeamsOutcome();
		if(this.pendingState == -1) {
			if(this.activeUnit.statusEffect == 1) {
				this.queueAction(2, this.activeUnit, false);
				this.showUnits = true;
				this.activeUnit.damage = this.activeUnit.attributes[5] / 10;
				this.activeUnit.flags = 32;
				actionDelay = this.rewardDelay;
				frameTick = 0L;
			}

			this.activeUnit.refreshEffects();
			this.activeUnit.updateStatus();
		}

		this.activeUnit.turnGauge = 0;
		((Entity)this.activeUnit).ready = false;
		++this.activeUnit.turnsTaken;
		this.activeUnit.updateStatus();
	}

	/**
	 * Entry to state 17: applies the attacker's result to each target, sums the damage, gives each
	 * hero target 10 rage, picks the message and moves the attacker beside the first target.
	 */
	private void resolveAttack() {
		Entity target = this.actionTargets[0];
		int total = 0;

		for(int i = 0; i < this.actionTargets.length; ++i) {
			this.actionTargets[i].applyItemEffect(this.activeUnit.skillTarget(this.actionTargets[i]));
			total += this.actionTargets[i].damage;
			if(this.actionTargets[i] instanceof Creature) {
				((Creature)this.actionTargets[i]).mp += 10;
				((Creature)this.actionTargets[i]).mp = GameUtil.clamp(((Creature)this.actionTargets[i]).mp, 0, ((Creature)this.actionTargets[i]).maxMp);
			}
		}

		// A living hit target with skillType 1 may answer: with critChance percent odds its
		// actionText replaces the damage message.
		if((target.flags & 1) != 0 && target.stats[5] > 0 && target.skillType == 1 && GameUtil.randomInt(0, 99) < target.critChance) {
			this.messageText = target.actionText;
		} else {
			this.messageText = this.buildResultText(total, this.actionTargets[0].flags);
		}

		if(this.activeUnit instanceof Creature) {
			for(int i = 0; i < GameUtil.excludeAllies.length; ++i) {
				if(this.activeUnit.typeId == GameUtil.excludeAllies[i]) {
					return;
				}
			}

			// Heroes stand to the right of the target: target x 40 and width 20 with attacker
			// width 16 gives 40 + 10 + 48 = 98. Types listed in GameUtil.excludeAllies stay where
			// they are.
			this.activeUnit.gameObject.x = target.gameObject.x + target.spriteWidth / 2 + this.activeUnit.spriteWidth * 3;
			this.activeUnit.gameObject.y = target.gameObject.y;
		} else {
			for(int i = 0; i < GameUtil.excludeEnemies.length; ++i) {
				if(this.activeUnit.typeId == GameUtil.excludeEnemies[i]) {
					return;
				}
			}

			// Enemies stand to the left: target x 120 with widths 20 and 30 gives 120 + 10 - 15 -
			// 60 = 55; types in GameUtil.excludeEnemies stay put.
			this.activeUnit.gameObject.x = target.gameObject.x + target.spriteWidth / 2 - this.activeUnit.spriteWidth / 2 - 60;
			this.activeUnit.gameObject.y = target.gameObject.y;
		}

	}

	/**
	 * updateAnimations passes animState to the sprite on the next render.
	 */
	private void setAnimState(Entity unit, int state) {
		unit.animState = state;
	}

	// Starts effect animation in the first free pooled object, placed on the given unit.
	private void queueAction(int effect, Entity unit, boolean flip) {
		for(int i = 0; i < this.objectPool.length; ++i) {
			if(!this.objectPool[i].active) {
				this.objectPool[i].flipped = flip;
				this.objectPool[i].mirrored = flip;
				this.objectPool[i].active = true;
				this.objectPool[i].x = unit.gameObject.x;
				this.objectPool[i].y = unit.gameObject.y;
				this.objectPool[i].animFinished = false;
				this.objectPool[i].setState(effect, false);
				// drawSprites sorts by y plus waitTicks, so this value also sets the effect's
				// place in draw order.
				this.objectPool[i].waitTicks = 1;
				switch(effect) {
					case 3:
						// Effect 3 is raised by the unit's height while waitTicks grows by the
						// same amount, so it draws above the unit's head yet sorts at the unit's
						// foot.
						this.objectPool[i].waitTicks = unit.spriteHeight;
						this.objectPool[i].y -= this.objectPool[i].waitTicks;
						break;
					// These effect ids also switch on showEffects and hand multi-part frame
					// numbers to drawPlaceholder.
					case 21:
						this.showEffects = true;
						this.reserveEffects(2);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 153, 15, this.spriteSet.frameData(), 0, 5, 1, 1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 154, 65, this.spriteSet.frameData(), 0, 4, 1, 1);
						break;
					case 22:
						this.showEffects = true;
						this.reserveEffects(2);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 153, 15, this.spriteSet.frameData(), 0, 5, 1, 1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 154, 65, this.spriteSet.frameData(), 0, 4, 1, 1);
						break;
					case 23:
						this.showEffects = true;
						this.reserveEffects(2);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 153, 15, this.spriteSet.frameData(), 0, 5, 1, 1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 154, 65, this.spriteSet.frameData(), 0, 4, 1, 1);
						break;
					case 24:
						this.showEffects = true;
						this.reserveEffects(2);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 153, 15, this.spriteSet.frameData(), 0, 5, 1, 1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 154, 65, this.spriteSet.frameData(), 0, 4, 1, 1);
						break;
					case 26:
						this.showEffects = true;
						this.reserveEffects(3);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 29, 30, this.spriteSet.frameData(), 0, 5, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 30, 10, this.spriteSet.frameData(), 0, 4, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 2, 31, 30, this.spriteSet.frameData(), 0, 3, 1, -1);
						break;
					case 29:
						this.showEffects = true;
						this.reserveEffects(4);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 144, 20, this.spriteSet.frameData(), 0, 5, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 145, 20, this.spriteSet.frameData(), 0, 4, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 2, 146, 20, this.spriteSet.frameData(), 0, 3, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 3, 147, 20, this.spriteSet.frameData(), 0, 2, 1, -1);
						break;
					case 33:
						this.showEffects = true;
						this.reserveEffects(3);
						this.drawPlaceholder(this.spriteSet.bitmap, 0, 29, 30, this.spriteSet.frameData(), 0, 5, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 1, 30, 10, this.spriteSet.frameData(), 0, 4, 1, -1);
						this.drawPlaceholder(this.spriteSet.bitmap, 2, 31, 30, this.spriteSet.frameData(), 0, 3, 1, -1);
						break;
					default:
						break;
				}

				// One pool slot per call; with all twenty slots active the effect is skipped.
				return;
			}
		}

	}

	/**
	 * Entry to state 785: applies the item to every target, builds the message from the total and
	 * the first target's flags, and removes the item from the party by id.
	 */
	private void resolveItem() {
		int total = 0;

		for(int i = 0; i < this.actionTargets.length; ++i) {
			this.actionTargets[i].applyEffect(this.selectedSkill);
			total += this.actionTargets[i].damage;
		}

		this.messageText = this.buildResultText(total, this.actionTargets[0].flags);
		this.allyTeam.removeItem(this.selectedSkill.id);
		this.setAnimState(this.activeUnit, 0);
	}

	/**
	 * Builds the result line from flag bits: 8 restores life, with 0x10 adding the excellent
	 * prefix; 0x40 restores inner power; 1 deals damage, with 0x10 adding the critical prefix; 2
	 * is a miss. Restore amounts print their absolute value, so flags 8|0x10 with -120 read
	 * excellent, restore, 120, life. Other flags give an empty string.
	 */
	private String buildResultText(int amount, int resultFlags) {
		StringBuffer buffer = new StringBuffer();
		if((resultFlags & 8) != 0) {
			if((resultFlags & 16) != 0) {
				buffer.append(this.statLabels[3]);
			}

			buffer.append(this.statLabels[4]);
			buffer.append(Math.abs(amount));
			buffer.append(this.statLabels[5]);
		} else if((resultFlags & 64) != 0) {
			buffer.append(this.statLabels[4]);
			buffer.append(Math.abs(amount));
			buffer.append(this.statLabels[8]);
		} else if((resultFlags & 1) != 0) {
			if((resultFlags & 16) != 0) {
				buffer.append(this.statLabels[0]);
			}

			buffer.append(this.statLabels[1]);
			buffer.append(amount);
			buffer.append(this.statLabels[2]);
		} else if((resultFlags & 2) != 0) {
			buffer.append(this.statLabels[6]);
		}

		return buffer.toString();
	}

	/**
	 * Shared tail of states 17, 529 and 785. At frame rewardDelay it refreshes the targets, turns
	 * fresh enemy deaths into drops and experience and lists the new drops; later lines follow
	 * every resultDelay frames, and after the last (or at once with none) rewards are cleared and
	 * the turn ends in state 6.
	 */
	private void handleHitResults() {
		if(frameTick == 1L && this.playerPhase == 1) {
			this.showItemList = false;
			this.showUnitHighlight = true;
			this.redrawAll = true;
		}

		if(frameTick == this.rewardDelay) {
			this.showUnits = false;
			// Counts taken before the deaths, so only drops added by this action are listed.
			int itemCount = this.allyTeam.droppedItems.length;
			int equipCount = this.allyTeam.droppedEquips.length;

			for(int i = 0; i < this.actionTargets.length; ++i) {
				this.actionTargets[i].refreshState();
				if(!((Entity)this.actionTargets[i]).alive && this.actionTargets[i] instanceof AnimationData) {
					this.allyTeam.addDrop((AnimationData)this.actionTargets[i]);
					int gained = Creature.experienceFor(this.allyTeam.partyLevels, this.actionTargets[i]);
					int pool;
					// A hero killer gets the whole experience value plus a share of four times it;
					// an enemy killer's value is shared at five times. Value 30 in a party of
					// three: the killer gets 30 + 120 / 3 = 70, the other living heroes 40.
					if(this.activeUnit instanceof Creature) {
						((Creature)this.activeUnit).attackTimer += gained;
						pool = gained * 4;
					} else {
						pool = gained * 5;
					}

					int share = pool / this.allyTeam.size;

					for(int j = 0; j < this.allyTeam.size; ++j) {
						if(((Entity)((EntityGroup)this.allyTeam).members[j]).alive) {
							((Creature)((EntityGroup)this.allyTeam).members[j]).attackTimer += share;
						}
					}

					this.queueAction(1, this.actionTargets[i], false);
					this.actionTargets[i].gameObject.visible = false;
				}
			}

			int lineCount = 0 + (this.allyTeam.droppedItems.length - itemCount) + (this.allyTeam.droppedEquips.length - equipCount);
			this.messageIndex = 0;
			this.messageLines = new String[lineCount];
			int line = 0;

			for(int i = itemCount; i < this.allyTeam.droppedItems.length; ++i) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("掉落");
				buffer.append(GameCanvas.unitNames[this.allyTeam.droppedItems[i]]);
				this.messageLines[line++] = buffer.toString();
			}

			for(int i = equipCount; i < this.allyTeam.droppedEquips.length; ++i) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("掉落");
				buffer.append(GameCanvas.skillNames[this.allyTeam.droppedEquips[i]]);
				this.messageLines[line++] = buffer.toString();
			}

			// The first drop line replaces the action message at once and nextMessageAt schedules
			// the next.
			if(this.messageIndex < this.messageLines.length) {
				this.messageText = this.messageLines[this.messageIndex++];
				this.nextMessageAt = (int)frameTick + this.resultDelay;
			} else {
				this.messageLines = null;
				this.messageLines = new String[0];
				this.allyTeam.clearRewards();
				this.enemyTeam.clearRewards();
				this.changeState(6);
			}
		}

		// Later lines appear at nextMessageAt, then every resultDelay frames until the list runs
		// out.
		if(frameTick > this.rewardDelay && frameTick == this.nextMessageAt) {
			if(this.messageIndex < this.messageLines.length) {
				this.messageText = this.messageLines[this.messageIndex++];
				this.nextMessageAt += this.resultDelay;
			} else {
				this.allyTeam.clearRewards();
				this.enemyTeam.clearRewards();
				this.changeState(6);
			}
		}
	}

	/**
	 * Entry to state 529: clears effect overlays and caches, restores the caster, pays the cost
	 * and casts; castSkill's result[4] holds the flag bits handed to every target and used for the
	 * message.
	 */
	private void resolveSkill() {
		this.showBanner = false;
		this.showEffects = false;
		this.clearBattleCache();
		this.setAnimState(this.activeUnit, 0);
		this.activeUnit.gameObject.visible = true;
		if(this.playerPhase != 0) {
			this.showItemList = false;
			this.showUnitHighlight = true;
			this.redrawAll = true;
		}

		this.activeUnit.spendSkillCost(this.selectedItem);
		int[] result = this.activeUnit.castSkill(this.selectedItem);
		int total = 0;

		for(int i = 0; i < this.actionTargets.length; ++i) {
			this.actionTargets[i].receiveSkill(this.selectedItem, result[4]);
			this.actionTargets[i].applySkillResult(result);
			total += this.actionTargets[i].damage;
			// A duration of 0 or less applies the effect at once, a longer one applies a lasting
			// effect; the caster's after-cast step follows the same split.
			if(this.selectedItem.duration <= 0) {
				this.actionTargets[i].applyInstantEffect(this.selectedItem);
			} else {
				this.actionTargets[i].applyLastingEffect(this.selectedItem);
			}
		}

		if(this.selectedItem.duration <= 0) {
			this.activeUnit.afterInstantCast(this.selectedItem);
		} else {
			this.activeUnit.afterLastingCast(this.selectedItem);
		}

		// A pure buff (no damage, bit 0x80) names the stat that rose, defense before aggro and
		// aggro before attack, and clears every flag so no number floats above the units.
		if(total == 0 && (result[4] & 0x80) != 0) {
			if(this.selectedItem.statChanges[2] <= 0 && this.selectedItem.defenseBoost <= 0) {
				if(this.selectedItem.aggroBoost > 0) {
					this.messageText = "仇恨值提升";
				} else if(this.selectedItem.attackBoost > 0) {
					this.messageText = "攻击提升";
				}
			} else {
				this.messageText = "防御提升";
			}

			this.activeUnit.flags = 0;

			for(int i = 0; i < this.actionTargets.length; ++i) {
				this.actionTargets[i].flags = 0;
			}
		} else {
			this.messageText = this.buildResultText(total, result[4]);
		}
	}

	/**
	 * Categories 0 to 2 aim at the user's side and 3 to 5 at the other side; in the enemy phase
	 * the two sides swap.
	 */
	private void selectItemTargets(TileInfo item, int nextState) {
		EntityGroup own = this.allyTeam;
		EntityGroup opposing = this.enemyTeam;
		if(this.playerPhase != 0) {
			own = this.enemyTeam;
			opposing = this.allyTeam;
		}

		switch(item.category) {
			case 0:
				this.selectTargets(own, nextState);
				break;
			case 1:
				this.selectTargets(own, nextState);
				break;
			case 2:
				this.selectTargets(own, nextState);
				break;
			case 3:
				this.selectTargets(opposing, nextState);
				break;
			case 4:
				this.selectTargets(opposing, nextState);
				break;
			case 5:
				this.selectTargets(opposing, nextState);
				break;
			default:
				break;
		}
	}

	/**
	 * Scopes 0 and 3 take one unit, 1 and 4 take targetCount, 2 and 5 the whole side, with 0 to 2
	 * on the own side; includesFallen also offers fallen members.
	 */
	private void prepareSkillTargets(Item skill, EntityGroup own, EntityGroup opposing) {
		switch(skill.targetScope) {
			case 0:
				this.resetTargets(1, own, skill.includesFallen);
				break;
			case 1:
				this.resetTargets(skill.targetCount, own, skill.includesFallen);
				break;
			case 2:
				this.resetTargets(own.size, own, skill.includesFallen);
				break;
			case 3:
				this.resetTargets(1, opposing, skill.includesFallen);
				break;
			case 4:
				this.resetTargets(skill.targetCount, opposing, skill.includesFallen);
				break;
			case 5:
				this.resetTargets(opposing.size, opposing, skill.includesFallen);
				break;
			default:
				break;
		}
	}

	/**
	 * Same split as selectItemTargets, keyed by targetScope.
	 */
	private void selectSkillTargets(Item skill, int nextState) {
		EntityGroup own = this.allyTeam;
		EntityGroup opposing = this.enemyTeam;
		if(this.playerPhase != 0) {
			own = this.enemyTeam;
			opposing = this.allyTeam;
		}

		switch(skill.targetScope) {
			case 0:
				this.selectTargets(own, nextState);
				break;
			case 1:
				this.selectTargets(own, nextState);
				break;
			case 2:
				this.selectTargets(own, nextState);
				break;
			case 3:
				this.selectTargets(opposing, nextState);
				break;
			case 4:
				this.selectTargets(opposing, nextState);
				break;
			case 5:
				this.selectTargets(opposing, nextState);
				break;
			default:
				break;
		}
	}

	/**
	 * Enemy state 1, reached when enterEnemyAttack chose to show the attacker's actionText: the
	 * text stays 10 frames, then the attack starts.
	 */
	private void handleEnemyAttackStart(int count) {
		if(frameTick == 1L) {
			this.showMessage = true;
			this.showNamePanel = false;
		}

		if(frameTick >= 10L) {
			this.changeState(17);
		}
	}

	// Weighted random pick among the given members, weighted by their aggro.
	private int pickByAggro(Game team, int[] indices) {
		// Returns the position within indices, not the member index, whose running aggro sum first
		// exceeds the roll: aggro 10, 30, 60 with a roll of 35 gives sums 10 and 40, so position
		// 1. A roll past every sum falls back to 0. selectIndex is reset as a side effect.
		int total = 0;
		for(int i = 0; i < indices.length; ++i) {
			total += ((Creature)((EntityGroup)team).members[indices[i]]).aggro;
		}

		int roll = GameUtil.randomInt(0, total);
		int sum = 0;
		this.selectIndex = 0;

		for(int i = 0; i < indices.length; ++i) {
			sum += ((Creature)((EntityGroup)team).members[indices[i]]).aggro;
			if(roll < sum) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Player state 112: holds the actionText that enterAttackConfirm chose to show for 10 frames,
	 * then starts the attack.
	 */
	private void handleAttackConfirm() {
		if(frameTick >= 10L) {
			this.changeState(17);
		}
	}

	/**
	 * Enemy-phase target choice. Plain attacks and skills aimed at the other side weight the pick
	 * by hero aggro, skills for the own side pick uniformly. The run from that pick is marked,
	 * then collected in member order: candidates 0, 2, 3 with offset 2 and two targets mark
	 * members 3 and 0 and store them as 0, 3. With no candidates the state does not advance.
	 */
	private void autoSelectTargets(EntityGroup group, int nextState) {
		if(this.targetIndices.length != 0) {
			if(!this.useSkillTargets || this.selectedItem.targetScope >= 3) {
				int total = 0;
				for(int i = 0; i < this.targetIndices.length; ++i) {
					// Aggro is read from the party, the only opposing side in the enemy phase.
					total += ((Creature)((EntityGroup)this.allyTeam).members[this.targetIndices[i]]).aggro;
				}

				int roll = GameUtil.randomInt(0, total);
				int sum = 0;
				this.selectIndex = 0;

				for(int i = 0; i < this.targetIndices.length; ++i) {
					sum += ((Creature)((EntityGroup)this.allyTeam).members[this.targetIndices[i]]).aggro;
					if(roll < sum) {
						this.selectIndex = i;
						break;
					}
				}
			} else {
				this.selectIndex = GameUtil.randomInt(0, this.targetIndices.length - 1);
			}
			this.targetOffset = this.selectIndex;

			for(int i = 0; i < Math.min(this.targetIndices.length, this.actionTargets.length); ++i) {
				group.members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]].targeted = true;
				if(i == 0) {
					this.focusedUnit = group.members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]];
				}
			}

			int count = 0;
			for(int i = 0; i < group.size; ++i) {
				if(group.members[i].targeted) {
					this.actionTargets[count++] = group.members[i];
					group.members[i].targeted = false;
				}
			}

			this.changeState(nextState);
		}
	}

	/**
	 * Key-driven choice over a run of actionTargets.length candidates starting at targetOffset.
	 * Soft-right confirms the members marked on the previous frame, in member order; the 1 and 16
	 * keys rotate the run with wrap-around; soft-left cancels back to the parent state.
	 */
	private void handleTargetInput(EntityGroup group, int nextState) {
		if(this.targetIndices.length != 0) {
			if(GameScreen.isSoftRightPressed()) {
				int count = 0;
				for(int i = 0; i < group.size; ++i) {
					if(group.members[i].targeted) {
						this.actionTargets[count++] = group.members[i];
						group.members[i].targeted = false;
					}
				}

				this.changeState(nextState);
				return;
			}

			if(GameScreen.wasKeyPressed(17)) {
				if(GameScreen.wasKeyPressed(1)) {
					--this.targetOffset;
					this.targetOffset = (this.targetOffset + this.targetIndices.length) % this.targetIndices.length;
				}

				if(GameScreen.wasKeyPressed(16)) {
					++this.targetOffset;
					this.targetOffset = (this.targetOffset + this.targetIndices.length) % this.targetIndices.length;
				}

				for(int i = 0; i < group.size; ++i) {
					group.members[i].targeted = false;
				}
			}

			if(GameScreen.isSoftLeftPressed()) {
				for(int i = 0; i < group.size; ++i) {
					group.members[i].targeted = false;
				}

				this.setAnimState(this.activeUnit, 0);
				this.goBack();
				return;
			}

			// Marks are rebuilt every frame so render's markers and focusedUnit follow the run.
			for(int i = 0; i < Math.min(this.targetIndices.length, this.actionTargets.length); ++i) {
				group.members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]].targeted = true;
				if(i == 0) {
					this.focusedUnit = group.members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]];
				}
			}
		}
	}

	/**
	 * Keys choose in the player phase, the AI in the enemy phase.
	 */
	private void selectTargets(EntityGroup group, int nextState) {
		if(this.playerPhase == 0) {
			this.handleTargetInput(group, nextState);
		} else {
			this.autoSelectTargets(group, nextState);
		}
	}

	/**
	 * State 2 for both skill lists. Soft-right checks a hero's costs in order: rage above its
	 * maximum outside hard mode opens the rage prompt 150, rage above current mp or inner power
	 * below the cost shows a refusal, otherwise the skill goes to targeting 33 with cast pose 8.
	 * Both key pairs move the cursor, held inside the list.
	 */
	private void handleSkillList(Entity unit) {
		if(GameScreen.isSoftLeftPressed()) {
			this.goBack();
		}

		// An empty list only waits for a soft key; soft-right also sets noSkills so the next visit
		// shows the panels.
		if(this.choiceIndices.length == 0) {
			if(GameScreen.isSoftRightPressed()) {
				this.goBack();
				this.listCursor = 0;
				this.noSkills = true;
			}
			return;
		}

		int cursor = this.listCursor;
		if(GameScreen.isSoftRightPressed()) {
			if(unit instanceof Creature) {
				Item skill = Item.table[unit.skills[this.choiceIndices[this.listCursor]]];
				int innerCost = Math.abs(skill.costs[2]);
				int rageCost = Math.abs(skill.costs[4]);
				if(rageCost > ((Creature)unit).maxMp && !GameCanvas.hardMode) {
					this.changeState(150);
					return;
				}

				if(rageCost > ((Creature)unit).mp) {
					this.resultText = "怒气不足";
					this.changeState(152);
					return;
				}

				if(((Creature)unit).innerPower < innerCost) {
					this.resultText = "内力不足";
					this.changeState(152);
					return;
				}
			}

			this.selectedItem = Item.table[unit.skills[this.choiceIndices[this.listCursor]]];
			this.changeState(33);
			this.setAnimState(unit, 8);
		} else if(GameScreen.wasKeyPressed(17)) {
			if(GameScreen.wasKeyPressed(1)) {
				--cursor;
			}

			if(GameScreen.wasKeyPressed(16)) {
				++cursor;
			}

			cursor = GameUtil.clamp(cursor, 0, this.menuItems.length - 1);
			this.listCursor = cursor;
		} else if(GameScreen.wasKeyPressed(68)) {
			if(GameScreen.wasKeyPressed(64)) {
				--cursor;
			}

			if(GameScreen.wasKeyPressed(4)) {
				++cursor;
			}

			cursor = GameUtil.clamp(cursor, 0, this.menuItems.length - 1);
			this.listCursor = cursor;
		}

		// Same six-row window as the shop list.
		if(this.listCursor < this.listScroll) {
			while(this.listCursor < this.listScroll) {
				--this.listScroll;
			}
		} else if(this.listCursor >= this.listScroll + 6) {
			while(this.listCursor >= this.listScroll + 6) {
				++this.listScroll;
			}
		}

		this.listEnd = 0;
		this.listEnd = this.listScroll + 6 > this.menuItems.length?this.menuItems.length:this.listScroll + 6;
		this.selectedItem = Item.table[unit.skills[this.choiceIndices[this.listCursor]]];
		// Category 0 skills preview their inner-power cost, the others their rage cost.
		if(this.selectedItem.category == 0) {
			this.previewType = 0;
			this.previewValue = Math.abs(this.selectedItem.costs[2]);
		} else {
			this.previewType = 1;
			this.previewValue = Math.abs(this.selectedItem.costs[4]);
		}

		if(unit.skills.length > 0) {
			this.subText = ((Copyable)Item.table[unit.skills[this.choiceIndices[cursor]]]).description;
		} else {
			this.subText = null;
		}
	}

	/**
	 * State 3, the battle item list: soft-right on a usable item goes to targeting 49, and
	 * autoSelect records whether the user acts again afterwards; items with fieldOnly set are
	 * refused.
	 */
	private void handleItemList(short[] items) {
		if(GameScreen.isSoftLeftPressed()) {
			this.autoSelect = false;
			this.goBack();
		}

		if(items.length == 0) {
			if(GameScreen.isSoftRightPressed()) {
				this.autoSelect = false;
				this.goBack();
				this.listCursor = 0;
				this.noSkills = true;
			}
			return;
		}

		if(GameScreen.isSoftRightPressed()) {
			this.selectedSkill = TileInfo.EMPTY[items[this.listCursor]];
			if(this.selectedSkill.fieldOnly != 0) {
				return;
			}

			this.changeState(49);
			this.autoSelect = !this.selectedSkill.consumesTurn;
		}

		int cursor = this.listCursor;
		if(GameScreen.wasKeyPressed(17)) {
			if(GameScreen.wasKeyPressed(1)) {
				--cursor;
			}

			if(GameScreen.wasKeyPressed(16)) {
				++cursor;
			}

			cursor = GameUtil.clamp(cursor, 0, this.menuItems.length - 1);
			this.listCursor = cursor;
		}

		if(GameScreen.wasKeyPressed(68)) {
			if(GameScreen.wasKeyPressed(64)) {
				--cursor;
			}

			if(GameScreen.wasKeyPressed(4)) {
				++cursor;
			}

			cursor = GameUtil.clamp(cursor, 0, this.menuItems.length - 1);
			this.listCursor = cursor;
		}

		if(this.listCursor < this.listScroll) {
			while(this.listCursor < this.listScroll) {
				--this.listScroll;
			}
		} else if(this.listCursor >= this.listScroll + 6) {
			while(this.listCursor >= this.listScroll + 6) {
				++this.listScroll;
			}
		}

		this.listEnd = 0;
		this.listEnd = this.listScroll + 6 > this.menuItems.length?this.menuItems.length:this.listScroll + 6;
		this.previewType = 2;
		this.previewValue = this.itemValues[this.listCursor];
		this.subText = ((Copyable)TileInfo.EMPTY[items[cursor]]).description;
	}

	/**
	 * Enemy state 0: after five frames of wind-up, skill targeting follows when enterEnemyPhase
	 * drew a skill, the attack state 1 otherwise.
	 */
	private void handleEnemyPhase() {
		if(frameTick == 5L) {
			if(this.useSkillTargets) {
				this.changeState(33);
			} else {
				this.changeState(1);
			}
		}
	}

	// 1 when the enemy casts one of its skills this turn, 0 for a plain attack.
	private int chooseEnemyAction() {
		if(this.monsterTurn) {
			return 0;
		}
		if(GameUtil.randomInt(0, 99) < ((AnimationData)this.activeUnit).skillUseChance) {
			return 1;
		}
		return 0;
	}

	/**
	 * Player state 0 in two steps kept in menuStep: pick a ready hero, then a command from a cross
	 * of cells. Key masks 17 and 68 group the 1/16 and 64/4 bits tested inside them.
	 */
	private void handlePartyMenu() {
		if(this.partyIndices.length != 0) {
			if(menuStep == 0) {
				if(GameScreen.wasKeyPressed(17)) {
					if(GameScreen.wasKeyPressed(1)) {
						--this.selectIndex;
						// The choice wraps: index 0 moved back becomes the last hero.
						this.selectIndex = (this.selectIndex + this.partyIndices.length) % this.partyIndices.length;
					}

					if(GameScreen.wasKeyPressed(16)) {
						++this.selectIndex;
						this.selectIndex = (this.selectIndex + this.partyIndices.length) % this.partyIndices.length;
					}

					for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
						((EntityGroup)this.allyTeam).members[i].targeted = false;
					}
				}

				if(GameScreen.isSoftRightPressed()) {
					menuStep = 1;
					this.showMenuPanel = true;
					this.menuY = this.menuOrigin;
					this.panelY = 208;
					this.showActionHeader = true;
				}

				((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]].targeted = true;
				this.focusedUnit = ((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]];

				// Heroes below a third of attributes[5] take pose 6, the rest idle at their base
				// x.
				for(int i = 0; i < this.partyIndices.length; ++i) {
					Entity member = ((EntityGroup)this.allyTeam).members[this.partyIndices[i]];
					this.setAnimState(member, 0);
					GameObject obj = member.gameObject;
					obj.x = obj.baseX;
					if(member.stats[5] < member.attributes[5] / 3) {
						this.setAnimState(member, 6);
					}
				}
			} else {
				if(GameScreen.isSoftLeftPressed()) {
					menuStep = 0;
					this.showMenuPanel = false;
					this.showActionHeader = false;
				}

				if(GameScreen.isSoftRightPressed()) {
					menuStep = 0;
					this.showActionHeader = false;

					for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
						if(((EntityGroup)this.allyTeam).members[i].targeted) {
							this.activeUnit = ((EntityGroup)this.allyTeam).members[i];
							((EntityGroup)this.allyTeam).members[i].targeted = false;
						}
					}

					// Commands: 0 attack targets, 1 skills, 2 items, 3 defend, 4 shop, 5 the
					// special skill list (state 2, with altLayout set by render).
					switch(this.actionChoice) {
						case 0:
							this.changeState(1);
							break;
						case 1:
							this.listCursor = 0;
							this.listScroll = 0;
							this.changeState(2);
							break;
						case 2:
							this.listCursor = 0;
							this.listScroll = 0;
							this.changeState(3);
							break;
						case 3:
							this.changeState(4);
							break;
						case 4:
							this.listCursor = 0;
							this.listScroll = 0;
							this.changeState(5);
							break;
						case 5:
							this.listCursor = 0;
							this.listScroll = 0;
							this.changeState(2);
							break;
						default:
							break;
					}
					return;
				}

				switch(this.actionChoice) {
					case 0:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 2;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 3;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 1;
							}

							// From cell 0 the 1 key reaches the special cell 5 only while barFull,
							// otherwise the shop cell 4.
							if(GameScreen.wasKeyPressed(1)) {
								if(this.barFull) {
									this.actionChoice = 5;
									break;
								}
								this.actionChoice = 4;
							}
						}
						break;
					case 1:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 2;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 3;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 4;
							}

							if(GameScreen.wasKeyPressed(1)) {
								this.actionChoice = 0;
							}
						}
						break;
					case 2:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 3;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 1;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 4;
							}

							if(GameScreen.wasKeyPressed(1)) {
								this.actionChoice = 0;
							}
						}
						break;
					case 3:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 1;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 2;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 4;
							}

							if(GameScreen.wasKeyPressed(1)) {
								this.actionChoice = 0;
							}
						}
						break;
					case 4:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 2;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 3;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 0;
							}

							if(GameScreen.wasKeyPressed(1)) {
								this.actionChoice = 1;
							}
						}
						break;
					case 5:
						if(GameScreen.wasKeyPressed(68)) {
							if(GameScreen.wasKeyPressed(64)) {
								this.actionChoice = 2;
							}

							if(GameScreen.wasKeyPressed(4)) {
								this.actionChoice = 3;
							}
						}

						if(GameScreen.wasKeyPressed(17)) {
							if(GameScreen.wasKeyPressed(16)) {
								this.actionChoice = 0;
							}

							if(GameScreen.wasKeyPressed(1)) {
								this.actionChoice = 4;
							}
						}
						break;
					default:
						break;
				}

				((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]].targeted = true;
				this.focusedUnit = ((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]];

				for(int i = 0; i < this.partyIndices.length; ++i) {
					Entity member = ((EntityGroup)this.allyTeam).members[this.partyIndices[i]];
					this.setAnimState(member, 0);
					GameObject obj = member.gameObject;
					obj.x = obj.baseX;
					if(member.stats[5] < member.attributes[5] / 3) {
						this.setAnimState(member, 6);
					}
				}

				if(this.focusedUnit.stats[5] < this.focusedUnit.attributes[5] / 3) {
					this.setAnimState(this.focusedUnit, 6);
				} else {
					this.setAnimState(this.focusedUnit, 0);
				}

				// The chosen hero is drawn 5 px left of its base while its command is picked.
				this.focusedUnit.gameObject.x = this.focusedUnit.gameObject.baseX - 5;
			}
		} else {
			// No hero can be chosen: a ready hero with status 0 loses its turn (effect 4), one
			// with status 2 attacks a random other living hero or loses its turn when none is
			// left, and otherwise the round state is rebuilt through -1.
			for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
				if(((Entity)((EntityGroup)this.allyTeam).members[i]).ready && ((EntityGroup)this.allyTeam).members[i].statusEffect == 0) {
					this.activeUnit = ((EntityGroup)this.allyTeam).members[i];
					((Entity)((EntityGroup)this.allyTeam).members[i]).ready = false;
					this.queueAction(4, ((EntityGroup)this.allyTeam).members[i], false);
					this.changeState(6);
					return;
				}
			}

			for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
				if(((Entity)((EntityGroup)this.allyTeam).members[i]).ready && ((EntityGroup)this.allyTeam).members[i].statusEffect == 2) {
					this.activeUnit = ((EntityGroup)this.allyTeam).members[i];
					this.targetIndices = this.aliveIndicesExcept(this.allyTeam, i);
					if(this.targetIndices.length > 0) {
						this.actionTargets = new Entity[1];
						int pick = this.targetIndices[GameUtil.randomInt(0, this.targetIndices.length - 1)];
						this.actionTargets[0] = ((EntityGroup)this.allyTeam).members[pick];
						this.changeState(17);
						this.monsterTurn = true;
					} else {
						this.activeUnit = ((EntityGroup)this.allyTeam).members[i];
						this.queueAction(3, ((EntityGroup)this.allyTeam).members[i], false);
						((Entity)((EntityGroup)this.allyTeam).members[i]).ready = false;
						this.changeState(6);
					}
					return;
				}
			}

			this.checkTeamsOutcome();
			this.changeState(-1);
		}
	}

	// Returns to the parent state; states are nested by 4 bits.
	private void goBack() {
		switch(sceneState) {
			case 5:
				this.showSellList = false;
				break;
			case 81:
				this.showPurchase = false;
				break;
			default:
				break;
		}

		// 33 goes to 2, 49 to 3, 81 to 5, and 1, 2, 3 or 5 to 0. Only the parent's visibility
		// flags are applied again, not its entry action, and previousState is left unchanged.
		sceneState >>= 4;
		frameTick = 0L;
		frameCounter = 0;
		this.stateEntered = true;
	}

	/**
	 * Chooses who acts next. While a hero is ready and alive it is the player phase; when only
	 * enemies are ready, the enemy phase; when nobody is, a new round starts: all living units
	 * become ready, heroes get turn-start and buff updates, and the last round's defend bonus of
	 * 40 is removed.
	 */
	private void initBattle() {
		this.monsterTurn = false;
		menuStep = 0;
		this.showMenuPanel = false;
		if(this.isGroupDone(this.allyTeam)) {
			if(this.isGroupDone(this.enemyTeam)) {
				this.readyAlive(this.allyTeam);
				this.readyAlive(this.enemyTeam);
				this.playerPhase = 0;

				for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
					((EntityGroup)this.allyTeam).members[i].applyTurnStart();
					((EntityGroup)this.allyTeam).members[i].applyTurnBuffs();
					if(((EntityGroup)this.allyTeam).members[i].flags2) {
						((EntityGroup)this.allyTeam).members[i].statBonus[1] -= 40;
						((EntityGroup)this.allyTeam).members[i].flags2 = false;
					}
				}
			} else {
				this.playerPhase = 1;
			}
		} else {
			this.playerPhase = 0;
		}

		this.changeState(0);
		this.selectIndex = 0;
		this.focusSlot = -1;
		this.lastSlot = -1;
		this.autoSelect = false;
		this.actionChoice = 0;
	}

	/**
	 * Indices of living members other than excluded, in member order; aliveIndices, allIndices and
	 * readyIndices follow the same pattern.
	 */
	private int[] aliveIndicesExcept(EntityGroup group, int excluded) {
		int[] indices = new int[group.size];
		for(int i = 0; i < indices.length; ++i) {
			indices[i] = -1;
		}

		int count = 0;
		for(int i = 0; i < group.size; ++i) {
			if(((Entity)group.members[i]).alive && excluded != i) {
				indices[count++] = i;
			}
		}

		int[] result = new int[count];
		GameUtil.copyArray(indices, 0, result, 0, count);
		return result;
	}

	private int[] aliveIndices(EntityGroup group) {
		int[] indices = new int[group.size];
		for(int i = 0; i < indices.length; ++i) {
			indices[i] = -1;
		}

		int count = 0;
		for(int i = 0; i < group.size; ++i) {
			if(((Entity)group.members[i]).alive) {
				indices[count++] = i;
			}
		}

		int[] result = new int[count];
		GameUtil.copyArray(indices, 0, result, 0, count);
		return result;
	}

	private int[] allIndices(EntityGroup group) {
		int[] indices = new int[group.size];
		for(int i = 0; i < group.size; ++i) {
			indices[i] = i;
		}
		return indices;
	}

	/**
	 * Only statuses -1 and 1 are offered; statuses 0 and 2 are handled on their own by
	 * handlePartyMenu.
	 */
	private int[] readyIndices(EntityGroup group) {
		int[] indices = new int[group.size];
		for(int i = 0; i < indices.length; ++i) {
			indices[i] = -1;
		}

		int count = 0;
		for(int i = 0; i < group.size; ++i) {
			if(((Entity)group.members[i]).ready && ((Entity)group.members[i]).alive) {
				switch(group.members[i].statusEffect) {
					case -1:
					case 1:
						indices[count++] = i;
						break;
					default:
						break;
				}
			}
		}

		int[] result = new int[count];
		GameUtil.copyArray(indices, 0, result, 0, count);
		return result;
	}

	/**
	 * Records the old state, resets the frame counters, marks the state entered and runs its entry
	 * action at once. Entry actions may call changeState again, so changeState(-1) ends with
	 * previousState -1 and sceneState 0.
	 */
	private void changeState(int state) {
		previousState = sceneState;
		sceneState = state;
		frameTick = 0L;
		frameCounter = 0;
		this.stateEntered = true;
		switch(sceneState) {
			case -1:
				this.initBattle();
				break;
			case 0:
				if(this.playerPhase == 0) {
					this.enterPartyMenu();
					break;
				}
				this.showStatsPanel = false;
				this.enterEnemyPhase();
				break;
			case 1:
				if(this.playerPhase == 0) {
					this.resetTargets(1, this.enemyTeam, false);
					break;
				}
				this.enterEnemyAttack(1);
				break;
			case 2:
				// render set altLayout from the command cell, so command 5 gets the special list.
				if(altLayout) {
					this.buildSpecialSkillList(this.activeUnit);
					break;
				}
				this.buildSkillList(this.activeUnit);
				break;
			case 3:
				this.buildItemList(this.allyTeam.itemIds);
				break;
			case 5:
				this.buildShopList();
				break;
			case 6:
				this.prepareTurnEnd();
				break;
			case 17:
				this.resolveAttack();
				break;
			case 33:
				if(this.playerPhase == 0) {
					this.prepareSkillTargets(this.selectedItem, this.allyTeam, this.enemyTeam);
					break;
				}
				this.showItemList = false;
				this.showUnitHighlight = true;
				this.redrawAll = true;
				this.prepareSkillTargets(this.selectedItem, this.enemyTeam, this.allyTeam);
				break;
			case 49:
				this.prepareItemTargets(this.selectedSkill, 114);
				break;
			case 81:
				this.enterPurchase();
				break;
			case 112:
				this.enterAttackConfirm();
				break;
			case 113:
				this.enterSkillName();
				break;
			case 114:
				this.enterItemResult();
				break;
			// The three result states share one builder, which reads pendingState rather than the
			// state code.
			case 144:
			case 145:
			case 148:
				this.enterBattleResult(this.pendingState);
				break;
			case 146:
				this.enterExpResult();
				break;
			case 147:
				this.enterLevelUp();
				break;
			case 149:
				this.enterLevelCapPrompt();
				break;
			case 150:
				this.enterRagePrompt();
				break;
			case 151:
				this.enterMoneyPrompt();
				break;
			case 152:
				this.enterStatusPanel();
				break;
			case 153:
				this.enterRevivePrompt();
				break;
			case 529:
				this.resolveSkill();
				break;
			case 785:
				this.resolveItem();
				break;
			default:
				break;
		}
	}

	/**
	 * The prompt dialogs for 149, 150, 151 and 153 append GameUtil.promptSuffix to their text and
	 * show it through the detail box.
	 */
	private void enterRevivePrompt() {
		this.showTextBox = false;
		this.showDetailBox = true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("复活全体队友|生命和内力全满|附送1600元");
		buffer.append(GameUtil.promptSuffix);
		this.dialogText = buffer.toString();
	}

	/**
	 * Shows resultText in the one-line box.
	 */
	private void enterStatusPanel() {
		this.currentLine = this.resultText;
		this.showTextBox = true;
	}

	private void enterMoneyPrompt() {
		this.showDetailBox = true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("您的银元不足|购买9999银元");
		buffer.append(GameUtil.promptSuffix);
		this.dialogText = buffer.toString();
	}

	private void enterRagePrompt() {
		this.showDetailBox = true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("杀气不足|所有角色杀气上限提为300");
		buffer.append(GameUtil.promptSuffix);
		this.dialogText = buffer.toString();
	}

	private void enterLevelCapPrompt() {
		this.showDetailBox = true;
		StringBuffer buffer = new StringBuffer();
		buffer.append("等级已到上限|解除级别限制");
		buffer.append(GameUtil.promptSuffix);
		this.dialogText = buffer.toString();
	}

	/**
	 * Opens the dialog at count 0 with the owned count of the item under the shop cursor.
	 */
	private void enterPurchase() {
		this.showPurchase = true;
		this.purchaseCount = 0;
		this.purchaseItem = TileInfo.EMPTY[GameUtil.shopItems[this.listCursor]];

		for(int i = 0; i < this.allyTeam.itemIds.length; ++i) {
			if(this.purchaseItem.id == this.allyTeam.itemIds[i]) {
				this.ownedCount = this.allyTeam.inventoryCounts[i];
				break;
			}
			this.ownedCount = 0;
		}
	}

	/**
	 * Entry to state 147: spends each hero's experience on levels while it exceeds the next table
	 * entry (250 against 100 leaves 150 at the next level; equality does not level) and lists each
	 * level and the skill unlocked at the new level. Ids from learnedSkillMinId up are learned; a
	 * lower id is learned when no known skill shares its id / 5 family and upgrades a lower one of
	 * the family otherwise, so knowing 42 and unlocking 44 upgrades that slot.
	 */
	private void enterLevelUp() {
		Vector vector = new Vector();
		StringBuffer buffer = new StringBuffer();
		this.hasMoreLoot = false;

		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			Creature hero = (Creature)((EntityGroup)this.allyTeam).members[i];
			int startLevel = hero.level;

			while(hero.level < GameUtil.levelExp.length && hero.experience > GameUtil.levelExp[hero.level]) {
				// At the cap the remaining experience is kept and hasMoreLoot asks for the cap
				// prompt.
				if(hero.level >= GameCanvas.playerLevel) {
					this.hasMoreLoot = true;
					break;
				}

				hero.experience -= GameUtil.levelExp[hero.level];
				buffer.delete(0, buffer.length());
				buffer.append(((Copyable)hero).name);
				buffer.append(this.levelUpLabels[0]);
				buffer.append(++hero.level);
				buffer.append(this.levelUpLabels[1]);
				vector.addElement(buffer.toString());
				int skillId = GameUtil.skillUnlocks[hero.typeId][hero.level];
				if(skillId != -1) {
					String skillName = GameCanvas.effectNames[skillId];
					if(skillId >= 95) {
						buffer.delete(0, buffer.length());
						buffer.append(((Copyable)hero).name);
						buffer.append(this.levelUpLabels[2]);
						buffer.append(skillName);
						vector.addElement(buffer.toString());
						hero.learnSkill(skillId);
						continue;
					}

					int slot = this.findSkillSlot(skillId, hero.skills);
					if(slot == -1) {
						buffer.delete(0, buffer.length());
						buffer.append(((Copyable)hero).name);
						buffer.append(this.levelUpLabels[2]);
						buffer.append(skillName);
						vector.addElement(buffer.toString());
						hero.learnSkill(skillId);
						continue;
					}

					if(skillId - hero.skills[slot] > 0) {
						buffer.delete(0, buffer.length());
						buffer.append(this.levelUpLabels[3]);
						buffer.append(skillName);
						vector.addElement(buffer.toString());
						hero.upgradeSkill(slot, skillId);
					}
				}
			}

			int gained = hero.level - startLevel;
			// hero.level was raised only to build messages and look up unlocks; it is put back and
			// the number gained goes to applyLevelUps.
			hero.level = startLevel;
			if(gained != 0) {
				((Entity)hero).alive = true;
				hero.applyLevelUps(gained);
				hero.resetState();
			}
		}

		this.messageLines = null;
		this.messageLines = new String[vector.size()];

		for(int i = 0; i < this.messageLines.length; ++i) {
			this.messageLines[i] = (String)vector.elementAt(i);
		}

		vector.removeAllElements();
		// With nothing gained the state finishes at once rather than show an empty box.
		if(this.messageLines.length == 0) {
			this.showTextBox = false;
			if(!this.hasMoreLoot) {
				running = false;
			} else {
				this.changeState(149);
			}
		} else {
			this.currentLine = this.messageLines[0];
			frameCounter = -1;
			this.showTextBox = true;
			this.messageIndex = 1;
		}
	}

	// Slot of a known skill of the same family (ids grouped by five), or -1.
	private int findSkillSlot(int skillId, short[] skills) {
		for(int i = 0; i < skills.length; ++i) {
			if(skillId / 5 == skills[i] / 5) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Entry to state 146: attackTimer holds each hero's experience from this battle; living heroes
	 * add it to experience, fallen heroes get nothing, and it is zeroed for all.
	 */
	private void enterExpResult() {
		String[] lines = new String[this.allyTeam.size];
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < this.allyTeam.size; ++i) {
			Creature hero = (Creature)((EntityGroup)this.allyTeam).members[i];
			buffer.delete(0, buffer.length());
			buffer.append(((Copyable)((EntityGroup)this.allyTeam).members[i]).name);
			buffer.append(expLabels[0]);
			if(((Entity)hero).alive) {
				buffer.append(hero.attackTimer);
				hero.experience += hero.attackTimer;
			} else {
				buffer.append(0);
			}

			hero.attackTimer = 0;
			lines[i] = buffer.toString();
		}

		this.showRecordList = true;
		this.statusLines = lines;
	}

	/**
	 * Builds the result box for the outcome: 0 lists the money reward and each drop while adding
	 * them to the party, 1 shows the wipeout text and 2 the flight text.
	 */
	private void enterBattleResult(int outcome) {
		this.showTextBox = true;
		switch(outcome) {
			case 0:
				{
					this.currentLine = this.resultLabels[0];
					this.messageLines = new String[1 + this.allyTeam.droppedItems.length + this.allyTeam.droppedEquips.length];
					StringBuffer buffer = new StringBuffer();
					buffer.append(this.resultLabels[2]);
					buffer.append(this.allyTeam.rewardMoney);
					buffer.append(this.resultLabels[3]);
					this.messageLines[0] = buffer.toString();
					this.allyTeam.money += this.allyTeam.rewardMoney;
					int line = 1;

					for(int i = 0; i < this.allyTeam.droppedItems.length; ++i) {
						buffer.delete(0, buffer.length());
						buffer.append(this.resultLabels[4]);
						buffer.append(GameCanvas.unitNames[this.allyTeam.droppedItems[i]]);
						this.messageLines[line++] = buffer.toString();
						this.allyTeam.addItem(this.allyTeam.droppedItems[i]);
					}

					for(int i = 0; i < this.allyTeam.droppedEquips.length; ++i) {
						buffer.delete(0, buffer.length());
						buffer.append(this.resultLabels[4]);
						buffer.append(GameCanvas.skillNames[this.allyTeam.droppedEquips[i]]);
						this.messageLines[line++] = buffer.toString();
						this.allyTeam.addEquipment(this.allyTeam.droppedEquips[i]);
					}

					// A roll of randomInt(1, 100) at or below 1 adds one to GameCanvas.coinCount2,
					// held below 99, and appends a line.
					if(GameUtil.randomInt(1, 100) <= 1 && GameCanvas.coinCount2 < 99) {
						++GameCanvas.coinCount2;
						String[] extended = new String[this.messageLines.length + 1];

						for(int i = 0; i < this.messageLines.length; ++i) {
							extended[i] = this.messageLines[i];
						}

						extended[extended.length - 1] = "获得“通灵宝玉”";
						this.messageLines = null;
						this.messageLines = extended;
					}

					this.messageIndex = 0;
					break;
				}
			case 1:
				this.currentLine = this.resultLabels[1];
				break;
			case 2:
				this.currentLine = this.resultLabels[5];
				break;
			default:
				break;
		}
	}

	/**
	 * Entry to 112: an attacker with skillType 0 shows its actionText first with critChance
	 * percent odds; otherwise the attack starts at once.
	 */
	private void enterAttackConfirm() {
		if(this.activeUnit.skillType == 0 && GameUtil.randomInt(0, 99) < this.activeUnit.critChance) {
			this.showNamePanel = false;
			this.showMessage = true;
			this.messageText = this.activeUnit.actionText;
		} else {
			this.changeState(17);
		}
	}

	/**
	 * Hidden items show the fled or cannot-flee text according to endMode; other items show the
	 * use label with the item name and give the user pose 5.
	 */
	private void enterItemResult() {
		if(this.endMode == 0 && this.selectedSkill.hidden) {
			this.showTextBox = true;
			this.currentLine = this.resultLabels[5];
		} else if(this.endMode != 0 && this.selectedSkill.hidden) {
			this.showTextBox = true;
			this.currentLine = this.resultLabels[6];
		} else {
			this.showNamePanel = false;
			this.showMessage = true;
			StringBuffer buffer = new StringBuffer();
			buffer.append(this.statLabels[7]);
			buffer.append(((Copyable)this.selectedSkill).name);
			this.messageText = buffer.toString();
			this.setAnimState(this.activeUnit, 5);
		}
	}

	/**
	 * Item form of prepareSkillTargets, always seen from the party's side.
	 */
	private void prepareItemTargets(TileInfo item, int nextState) {
		switch(item.category) {
			case 0:
				this.resetTargets(1, this.allyTeam, item.includesFallen);
				break;
			case 1:
				this.resetTargets(item.targetCount, this.allyTeam, item.includesFallen);
				break;
			case 2:
				this.resetTargets(((EntityGroup)this.allyTeam).size, this.allyTeam, item.includesFallen);
				break;
			case 3:
				this.resetTargets(1, this.enemyTeam, item.includesFallen);
				break;
			case 4:
				this.resetTargets(item.targetCount, this.enemyTeam, item.includesFallen);
				break;
			case 5:
				this.resetTargets(((EntityGroup)this.enemyTeam).size, this.enemyTeam, item.includesFallen);
				break;
			default:
				break;
		}
	}

	private void enterSkillName() {
		this.showNamePanel = false;
		this.showMessage = true;
		this.messageText = ((Copyable)this.selectedItem).name;
	}

	/**
	 * A normal enemy picks heroes weighted by aggro; a confused one picks a random other living
	 * enemy and loses its turn when there is none. actionTargets holds at most count candidates in
	 * a run from the pick.
	 */
	private void enterEnemyAttack(int count) {
		this.targetOffset = 0;
		if(!this.monsterTurn) {
			this.targetIndices = this.aliveIndices(this.allyTeam);
			this.actionTargets = new Entity[Math.min(count, this.targetIndices.length)];
			this.targetOffset = this.pickByAggro(this.allyTeam, this.targetIndices);

			for(int i = 0; i < this.actionTargets.length; ++i) {
				this.actionTargets[i] = ((EntityGroup)this.allyTeam).members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]];
			}
		} else {
			this.targetIndices = this.aliveIndicesExcept(this.enemyTeam, this.excludedIndex);
			if(this.targetIndices.length == 0) {
				((Entity)this.activeUnit).ready = false;
				this.changeState(6);
				return;
			}

			this.actionTargets = new Entity[Math.min(count, this.targetIndices.length)];
			this.targetOffset = GameUtil.randomInt(0, this.targetIndices.length - 1);

			for(int i = 0; i < this.actionTargets.length; ++i) {
				this.actionTargets[i] = ((EntityGroup)this.enemyTeam).members[this.targetIndices[(this.targetOffset + i) % this.targetIndices.length]];
			}
		}

		if(this.activeUnit.skillType == 0 && GameUtil.randomInt(0, 99) < this.activeUnit.critChance) {
			this.showNamePanel = false;
			this.showMessage = true;
			this.messageText = this.activeUnit.actionText;
		} else {
			this.changeState(17);
		}
	}

	/**
	 * Sets the candidate list and sizes actionTargets to min(count, candidates): a three-target
	 * skill facing two living candidates gets two slots.
	 */
	private void resetTargets(int count, EntityGroup group, boolean includeFallen) {
		this.targetOffset = 0;
		if(!includeFallen) {
			this.targetIndices = this.aliveIndices(group);
		} else {
			this.targetIndices = this.allIndices(group);
		}

		this.actionTargets = new Entity[Math.min(count, this.targetIndices.length)];
	}

	/**
	 * Entry to state 2: lists the unit's active category-0 skills; with none it shows the no-skill
	 * message instead. The preview and description follow listCursor, which callers set to 0
	 * first.
	 */
	private void buildSkillList(Entity unit) {
		int count = 0;
		for(int i = 0; i < unit.skills.length; ++i) {
			Item skill = Item.table[unit.skills[i]];
			if(skill.passive == 0 && skill.category == 0) {
				++count;
			}
		}

		if(count == 0) {
			this.choiceIndices = new short[0];
			this.noSkills = false;
			this.messageText = "没有任何技能可以使用";
			this.showMessage = true;
			this.showSubText = false;
			this.showItemList = false;
			this.subText = null;
			return;
		}

		this.menuItems = null;
		this.menuItems = new String[count];
		this.menuCounts = null;
		this.menuCounts = new int[count];
		this.choiceIndices = null;
		this.choiceIndices = new short[count];
		int added = 0;

		for(int i = 0; i < unit.skills.length; ++i) {
			Item skill = Item.table[unit.skills[i]];
			if(skill.category == 0 && skill.passive == 0) {
				this.choiceIndices[added] = (short)i;
				// Rows are marked 1 for skills that heal, restore, revive, reach fallen units or
				// change attack in either direction, 0 otherwise.
				if(skill.healing <= 0 && skill.statChanges[5] <= 0 && skill.restoring <= 0 && skill.reviving <= 0 && !skill.includesFallen && skill.attackBoost <= 0 && skill.attackBoost >= 0) {
					this.menuCounts[added] = 0;
				} else {
					this.menuCounts[added] = 1;
				}

				this.menuItems[added++] = ((Copyable)skill).name;
			}
		}

		if(added > 0) {
			this.selectedItem = Item.table[unit.skills[this.choiceIndices[this.listCursor]]];
			if(this.selectedItem.category == 0) {
				this.previewType = 0;
				this.previewValue = Math.abs(this.selectedItem.costs[2]);
			} else {
				this.previewType = 1;
				this.previewValue = Math.abs(this.selectedItem.costs[4]);
			}
		}

		this.subText = ((Copyable)this.selectedItem).description;
		this.listEnd = 0;
		this.listEnd = this.listScroll + 4 > this.menuItems.length?this.menuItems.length:this.listScroll + 4;
	}

	private void buildSpecialSkillList(Entity unit) {
		int count = 0;
		for(int i = 0; i < unit.skills.length; ++i) {
			Item skill = Item.table[unit.skills[i]];
			// The special list takes the active skills of every category other than 0.
			if(skill.passive == 0 && skill.category != 0) {
				++count;
			}
		}

		if(count == 0) {
			this.choiceIndices = new short[0];
			this.noSkills = false;
			this.messageText = "没有任何技能可以使用";
			this.showMessage = true;
			this.showSubText = false;
			this.showItemList = false;
			this.subText = null;
			return;
		}

		this.menuItems = null;
		this.menuItems = new String[count];
		this.menuCounts = null;
		this.menuCounts = new int[count];
		this.choiceIndices = null;
		this.choiceIndices = new short[count];
		int added = 0;

		for(int i = 0; i < unit.skills.length; ++i) {
			Item skill = Item.table[unit.skills[i]];
			if(skill.category != 0 && skill.passive == 0) {
				this.choiceIndices[added] = (short)i;
				if(skill.healing <= 0 && skill.statChanges[5] <= 0 && skill.restoring <= 0 && skill.reviving <= 0 && !skill.includesFallen && skill.attackBoost <= 0 && skill.attackBoost >= 0) {
					this.menuCounts[added] = 0;
				} else {
					this.menuCounts[added] = 1;
				}

				this.menuItems[added++] = ((Copyable)skill).name;
			}
		}

		if(added > 0) {
			this.selectedItem = Item.table[unit.skills[this.choiceIndices[this.listCursor]]];
			if(this.selectedItem.category == 0) {
				this.previewType = 0;
				this.previewValue = Math.abs(this.selectedItem.costs[2]);
			} else {
				this.previewType = 1;
				this.previewValue = Math.abs(this.selectedItem.costs[4]);
			}
		}

		this.subText = ((Copyable)this.selectedItem).description;
		this.listEnd = 0;
		this.listEnd = this.listScroll + 4 > this.menuItems.length?this.menuItems.length:this.listScroll + 4;
	}

	/**
	 * Entry to state 3: keeps the party items usable in battle (fieldOnly 0); itemValues takes
	 * inventoryCounts at the same inventory position.
	 */
	private void buildItemList(short[] items) {
		int count = 0;
		for(int i = 0; i < items.length; ++i) {
			if(TileInfo.EMPTY[items[i]].fieldOnly == 0) {
				++count;
			}
		}

		if(count == 0) {
			this.itemSlots = new short[0];
			this.noSkills = false;
			this.messageText = "没有任何道具可以使用";
			this.showMessage = true;
			this.showSubText = false;
			this.showItemList = false;
			this.subText = null;
			return;
		}

		this.itemSlots = new short[count];
		this.itemValues = new short[count];
		int added = 0;

		for(int i = 0; i < items.length; ++i) {
			if(TileInfo.EMPTY[items[i]].fieldOnly == 0) {
				this.itemValues[added] = this.allyTeam.inventoryCounts[i];
				this.itemSlots[added++] = items[i];
			}
		}

		this.menuCounts = null;
		this.menuCounts = new int[added];
		this.menuItems = null;
		this.menuItems = new String[added];
		int row = 0;

		for(int i = 0; i < this.itemSlots.length; ++i) {
			this.menuItems[row] = ((Copyable)TileInfo.EMPTY[this.itemSlots[i]]).name;
			this.menuCounts[row++] = 1;
		}

		if(this.menuItems.length > 0) {
			this.previewType = 2;
			this.previewValue = this.itemValues[this.listCursor];
		}

		this.subText = ((Copyable)TileInfo.EMPTY[this.itemSlots[this.listCursor]]).description;
		this.listEnd = 0;
		this.listEnd = this.listScroll + 4 > this.menuItems.length?this.menuItems.length:this.listScroll + 4;
	}

	/**
	 * Entry to enemy state 0: the first ready living enemy acts. Status 0 loses the turn (effect
	 * 4); status 2 marks a confused attack on its own side. Otherwise, with skillUseChance odds,
	 * it draws a skill from the running sum of skillChances: chances 30 and 20 with a roll of 40
	 * pick the second skill, a roll of 60 none, leaving a plain attack.
	 */
	private void enterEnemyPhase() {
		this.monsterTurn = false;
		this.partyIndices = this.aliveIndices(this.enemyTeam);
		this.useSkillTargets = false;
		int i = 0;

		// initBattle enters the enemy phase only when some enemy is ready and alive, so this loop
		// finds an actor.
		while(i < this.partyIndices.length) {
			if(!((Entity)((EntityGroup)this.enemyTeam).members[this.partyIndices[i]]).ready) {
				++i;
				continue;
			}

			this.activeUnit = ((EntityGroup)this.enemyTeam).members[this.partyIndices[i]];
			this.activeUnit.applyTurnStart();
			this.activeUnit.applyTurnBuffs();
			this.focusedUnit = this.activeUnit;
			if(this.focusedUnit.statusEffect == 0) {
				this.queueAction(4, this.focusedUnit, false);
				((Entity)this.focusedUnit).ready = false;
				this.changeState(6);
				return;
			}

			if(this.focusedUnit.statusEffect == 2) {
				this.queueAction(3, this.focusedUnit, false);
				this.monsterTurn = true;
				this.excludedIndex = this.partyIndices[i];
			}
			break;
		}

		this.actionChoice = this.chooseEnemyAction();
		switch(this.actionChoice) {
			case 1:
				{
					AnimationData enemy = (AnimationData)this.activeUnit;
					int roll = GameUtil.randomInt(0, 99);
					int sum = 0;

					for(int j = 0; j < enemy.skillChances.length; ++j) {
						sum += enemy.skillChances[j];
						if(roll < sum) {
							this.selectedItem = Item.table[enemy.skills[j]];
							this.focusSlot = enemy.skills[j];
							this.useSkillTargets = true;
							this.setAnimState(this.focusedUnit, 0);
							this.queueAction(this.selectedItem.range, this.activeUnit, true);
							return;
						}
					}
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Starts the hero choice on the first selectable hero and marks it.
	 */
	private void enterPartyMenu() {
		this.partyIndices = this.readyIndices(this.allyTeam);
		this.selectIndex = 0;
		if(this.partyIndices.length > 0) {
			((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]].targeted = true;
			this.focusedUnit = ((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]];
		}
	}

	/**
	 * Applies a state's visibility flags once after it is entered; case 49 falls into 33. In the
	 * enemy phase the command menu stays hidden.
	 */
	private void enterState(int state) {
		switch(state) {
			case -1:
				this.showUnitHighlight = true;
				this.redrawAll = true;
				this.showStatsPanel = false;
				this.showNamePanel = true;
				this.showMessage = false;
				this.showSubText = false;
				this.showItemList = false;
				this.showUnits = false;
				this.clearBackground = false;
				break;
			case 0:
				this.showUnitHighlight = true;
				this.redrawAll = true;
				this.showStatsPanel = true;
				this.showNamePanel = true;
				this.showMessage = false;
				this.showSubText = false;
				this.showItemList = false;
				this.showUnits = false;
				this.clearBackground = false;
				break;
			case 1:
				this.showMenuPanel = false;
				this.showUnitHighlight = true;
				this.redrawAll = true;
				this.showNamePanel = true;
				this.showStatsPanel = false;
				this.showMessage = false;
				this.showSubText = false;
				this.showItemList = false;
				this.showUnits = false;
				this.clearBackground = false;
				break;
			case 2:
			case 3:
				// The literals are compared by reference; they match because the list builders
				// assign these same constants for an empty list, and noSkills overrides that once
				// the player has dismissed it.
				if(this.messageText != "没有任何道具可以使用" && this.messageText != "没有任何技能可以使用" || this.noSkills) {
					this.showSubText = true;
					this.showItemList = true;
					this.showMessage = false;
					this.showUnitHighlight = false;
				} else {
					this.showSubText = false;
					this.showItemList = false;
					this.showMessage = true;
					this.showUnitHighlight = true;
				}

				this.showMenuPanel = false;
				this.showStatsPanel = false;
				this.showNamePanel = false;
				this.showUnits = false;
				this.clearBackground = false;
				break;
			case 4:
			case 5:
			case 81:
				this.showMenuPanel = false;
				break;
			case 17:
				this.showMenuPanel = false;
				this.showUnitHighlight = true;
				this.redrawAll = true;
				this.showMessage = true;
				this.showUnits = true;
				this.showStatsPanel = false;
				this.showNamePanel = false;
				this.showSubText = false;
				this.showItemList = false;
				this.clearBackground = false;
				break;
			case 49:
				this.clearBackground = false;
			case 33:
				this.showItemList = false;
				this.showNamePanel = true;
				this.showMenuPanel = false;
				this.showUnitHighlight = false;
				this.showStatsPanel = false;
				this.showMessage = false;
				this.showSubText = false;
				this.showUnits = false;
				this.clearBackground = false;
				break;
			case 529:
				this.showItemList = false;
				this.showMessage = true;
				if(GameUtil.shakeEnabled) {
					this.turnMarkerOn = true;
				}

				this.showUnits = true;
				this.showMenuPanel = false;
				this.showUnitHighlight = false;
				this.showStatsPanel = false;
				this.showNamePanel = false;
				this.showSubText = false;
				break;
			case 785:
				this.showItemList = false;
				this.showMessage = true;
				this.showMenuPanel = false;
				this.showUnitHighlight = false;
				this.showStatsPanel = false;
				this.showNamePanel = false;
				this.showSubText = false;
				this.showUnits = true;
				this.clearBackground = false;
				break;
			default:
				break;
		}

		if(this.playerPhase != 0) {
			this.showMenuPanel = false;
		}

		this.stateEntered = false;
	}

	/**
	 * Every living member becomes ready for the new round.
	 */
	private void readyAlive(EntityGroup group) {
		for(int i = 0; i < group.size; ++i) {
			if(((Entity)group.members[i]).alive) {
				((Entity)group.members[i]).ready = true;
			}
		}
	}

	/**
	 * True when no member is both ready and alive, so the group has nobody left to act this round.
	 */
	private boolean isGroupDone(EntityGroup group) {
		for(int i = 0; i < group.size; ++i) {
			if(((Entity)group.members[i]).ready && ((Entity)group.members[i]).alive) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws one frame back to front: marker image, optional black fill, sprites and effects,
	 * floating numbers, title bars, stats and gauge, command menu, lists, dialogs and target
	 * markers. It also sets altLayout from the command cell, which changeState reads.
	 */
	public void render() {
		if(running) {
			// While turnMarkerOn, the marker is drawn at x 0 or 1 and y 22 to 24 over four-frame
			// cycles; after two cycles it stops.
			if(this.turnMarkerOn) {
				switch(this.coinFrame) {
					case 0:
						this.canvas.drawImage(this.turnMarker, 0, 23, 20);
						break;
					case 1:
						this.canvas.drawImage(this.turnMarker, 1, 22, 20);
						break;
					case 2:
						this.canvas.drawImage(this.turnMarker, 0, 23, 20);
						break;
					case 3:
						this.canvas.drawImage(this.turnMarker, 1, 24, 20);
						break;
					default:
						break;
				}

				if(this.coinFrame < 3) {
					++this.coinFrame;
				} else {
					this.coinFrame = 0;
					if(this.markerBlink < 1) {
						++this.markerBlink;
					} else {
						this.markerBlink = 0;
						this.turnMarkerOn = false;
					}
				}
			} else {
				this.coinFrame = 0;
				this.canvas.drawImage(this.turnMarker, 0, 23, 20);
			}

			if(this.clearBackground) {
				this.canvas.setColor(0);
				this.canvas.fillRect(0, 0, 176, 208);
			}

			if(this.showBanner) {
			}

			this.updateAnimations();
			this.drawSprites();
			if(this.showEffects) {
				this.drawEffects(this.canvas);
			}

			if(this.showUnits) {
				for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
					this.drawDamage(this.canvas, ((EntityGroup)this.allyTeam).members[i]);
				}

				for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
					this.drawDamage(this.canvas, ((EntityGroup)this.enemyTeam).members[i]);
				}
			}

			if(this.showActionHeader) {
			}

			if(this.showNamePanel) {
				this.drawTitleBar(this.canvas, 1, false, ((Copyable)this.focusedUnit).name, 0, false);
				int[] icons = this.statusIconIndices(this.focusedUnit.statusIcons());
				this.drawStatRow(this.canvas, icons);
			}

			if(this.showUnitHighlight && this.showActionHeader) {
				// Only the first bar row is filled, from the hero under the menu choice: stats[5]
				// and its cap, then inner power and its cap.
				int[][] bars = new int[((EntityGroup)this.allyTeam).size][];
				Image[] images = new Image[((EntityGroup)this.allyTeam).size];
				bars[0] = new int[4];
				bars[0][0] = this.allyTeam.members[this.partyIndices[this.selectIndex]].stats[5];
				bars[0][1] = this.allyTeam.members[this.partyIndices[this.selectIndex]].attributes[5];
				bars[0][2] = ((Creature)((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]]).innerPower;
				bars[0][3] = ((Creature)((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]]).maxInnerPower;
				this.host.paintStatsPanel(this.canvas, bars, images, this.coinSmallImage);
			}

			if(this.showStatsPanel && this.focusedUnit instanceof Creature) {
				this.drawRageGauge(this.canvas, ((Creature)this.focusedUnit).mp, ((Creature)this.focusedUnit).maxMp);
				if(this.showUnitHighlight && this.showActionHeader) {
					this.canvas.drawImage(this.skillIcons[((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]].typeId], 0, 208 - this.skillIcons[((EntityGroup)this.allyTeam).members[this.partyIndices[this.selectIndex]].typeId].getHeight() - 5, 20);
				}
			}

			if(this.showMessage) {
				this.drawTitleBar(this.canvas, 0, false, this.messageText, 1, true);
			}

			if(this.showSubText) {
				// The subtext is cut to 12 characters and stays cut.
				if(this.subText.length() > 12) {
					this.subText = this.subText.substring(0, 12);
				}

				this.drawTitleBar(this.canvas, 1, false, this.subText, 1, true);
			}

			int choice = 0;
			switch(this.actionChoice) {
				case 0:
					choice = 0;
					break;
				case 1:
					choice = 1;
					altLayout = false;
					break;
				case 2:
					choice = 2;
					break;
				case 3:
					choice = 3;
					break;
				case 4:
					choice = 4;
					break;
				case 5:
					choice = 5;
					altLayout = true;
					break;
				default:
					break;
			}

			this.drawMenuPanel(this.canvas, choice);
			if(this.showItemList) {
				String[] names = new String[this.listEnd - this.listScroll];
				int[] counts = new int[this.listEnd - this.listScroll];

				for(int i = 0; i < names.length; ++i) {
					names[i] = this.menuItems[this.listScroll + i];
					counts[i] = this.menuCounts[this.listScroll + i];
				}

				int arrow;
				// Arrow 0 for a one-row list at the top, 2 while rows remain below the cursor, 1
				// on the last row.
				if(this.listCursor == names.length - 1 && this.listCursor == 0) {
					arrow = 0;
				} else if(this.listCursor < this.menuItems.length - 1) {
					arrow = 2;
				} else {
					arrow = 1;
				}

				if(altLayout) {
					this.drawCompactList(this.canvas, names, counts, this.listCursor - this.listScroll, arrow, choice);
				} else {
					this.drawChoiceList(this.canvas, names, counts, this.listCursor - this.listScroll, arrow, choice);
				}

				this.drawCostIcon(this.canvas, this.previewType, this.previewValue);
			}

			if(this.showSellList) {
				String[] names = new String[this.listEnd - this.listScroll];
				String[] prices = new String[this.listEnd - this.listScroll];

				for(int i = 0; i < names.length; ++i) {
					names[i] = this.shopNames[this.listScroll + i];
					prices[i] = this.shopPrices[this.listScroll + i];
				}

				int arrow;
				if(this.listCursor == this.shopNames.length - 1 && this.listCursor == 0) {
					arrow = 0;
				} else if(this.listCursor < this.shopNames.length - 1) {
					arrow = 2;
				} else {
					arrow = 1;
				}

				this.drawShopList(this.canvas, names, prices, this.listCursor - this.listScroll, this.shopAmounts[this.listCursor], arrow);
			}

			if(this.showPurchase) {
				int arrow;
				// Arrow 1 when count plus owned reaches 99, 0 when 99 are owned, 2 at count 0,
				// else 3; owning 95 with 4 chosen gives 1.
				if(this.purchaseCount + this.ownedCount >= 99 && this.ownedCount != 99) {
					arrow = 1;
				} else if(this.ownedCount == 99) {
					arrow = 0;
				} else if(this.purchaseCount == 0) {
					arrow = 2;
				} else {
					arrow = 3;
				}

				// The unit price is rounded down before the dialog multiplies by the count, the
				// same as the charge in handleItemShop.
				int unitPrice = this.purchaseItem.price * GameUtil.priceRates[GameUtil.promoLevel] / 100;
				this.drawPurchaseDialog(this.canvas, this.purchaseItem.name, this.purchaseCount, unitPrice, this.ownedCount, this.allyTeam.money, arrow);
			}

			if(this.showTextBox) {
				this.drawDialogBox(this.canvas, new String[]{this.currentLine});
			}

			if(this.showRecordList) {
				this.drawDialogBox(this.canvas, this.statusLines);
			}

			if(this.showDetailBox) {
				this.host.drawTextPanel(GameUtil.wrapText(this.dialogText, 171));
			}

			// Members marked targeted get a bobbing marker, covering both the hero choice and
			// target runs.
			for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
				if(((EntityGroup)this.allyTeam).members[i].targeted) {
					this.drawUnitLabel(this.canvas, ((EntityGroup)this.allyTeam).members[i]);
				}
			}

			for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
				if(((EntityGroup)this.enemyTeam).members[i].targeted) {
					this.drawUnitLabel(this.canvas, ((EntityGroup)this.enemyTeam).members[i]);
				}
			}
		}
	}

	/**
	 * Passes each unit's animState to its sprite and applies any pending offset once, zeroing it
	 * so it is not applied twice.
	 */
	private void updateAnimations() {
		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			this.allyTeam.members[i].gameObject.setState(this.allyTeam.members[i].animState, false);
			((EntityGroup)this.allyTeam).members[i].gameObject.x += ((EntityGroup)this.allyTeam).members[i].gameObject.offsetX;
			((EntityGroup)this.allyTeam).members[i].gameObject.y += ((EntityGroup)this.allyTeam).members[i].gameObject.offsetY;
			((EntityGroup)this.allyTeam).members[i].gameObject.offsetX = 0;
			((EntityGroup)this.allyTeam).members[i].gameObject.offsetY = 0;
		}

		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			this.enemyTeam.members[i].gameObject.setState(this.enemyTeam.members[i].animState, false);
			((EntityGroup)this.enemyTeam).members[i].gameObject.x += ((EntityGroup)this.enemyTeam).members[i].gameObject.offsetX;
			((EntityGroup)this.enemyTeam).members[i].gameObject.y += ((EntityGroup)this.enemyTeam).members[i].gameObject.offsetY;
			((EntityGroup)this.enemyTeam).members[i].gameObject.offsetX = 0;
			((EntityGroup)this.enemyTeam).members[i].gameObject.offsetY = 0;
		}
	}

	// Collects all visible objects, sorts them by depth and draws them.
	private void drawSprites() {
		GameObject[] sorted = new GameObject[((EntityGroup)this.allyTeam).size + ((EntityGroup)this.enemyTeam).size + this.objectPool.length];
		int count = 0;

		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			if(((Entity)((EntityGroup)this.enemyTeam).members[i]).alive) {
				sorted[count++] = ((EntityGroup)this.enemyTeam).members[i].gameObject;
			}
		}

		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			Entity member = ((EntityGroup)this.allyTeam).members[i];
			// Fallen heroes stay on screen in pose 7 with life shown as 0; living heroes switch
			// between idle 0 and low-life pose 6 at a third of attributes[5], and other action
			// poses are left alone.
			if(!((Entity)member).alive) {
				member.stats[5] = 0;
				this.setAnimState(member, 7);
			} else if(member.animState != 0 && member.animState != 7 || member.stats[5] >= member.attributes[5] / 3) {
				if((member.animState == 0 || member.animState == 7 || member.animState == 6) && member.stats[5] >= member.attributes[5] / 3) {
					this.setAnimState(member, 0);
				}
			} else {
				this.setAnimState(member, 6);
			}

			sorted[count++] = member.gameObject;
		}

		for(int i = 0; i < this.objectPool.length; ++i) {
			GameObject obj = this.objectPool[i];
			if(obj.active) {
				// Effects whose animation finished return their slot to the pool here.
				if(obj.animFinished) {
					obj.active = false;
					obj.waitTicks = 0;
				} else {
					sorted[count++] = obj;
				}
			}
		}

		for(int i = 0; i < count - 1; ++i) {
			for(int j = i + 1; j < count; ++j) {
				// Ascending y plus waitTicks, so units lower on screen draw over higher ones.
				if(sorted[i].y + sorted[i].waitTicks > sorted[j].y + sorted[j].waitTicks) {
					GameObject swap = sorted[i];
					sorted[i] = sorted[j];
					sorted[j] = swap;
				}
			}
		}

		for(int i = 0; i < count; ++i) {
			if(sorted[i].visible) {
				sorted[i].draw(this.screen, 0, 0);
			}

			// Frames advance for hidden objects too.
			sorted[i].advanceFrame();
		}
	}

	/**
	 * Floating number above a unit: a miss draws the fixed glyphs 13 to 16; otherwise |damage|
	 * clamped to 9999 with a leading glyph 12 for damage or 11 when bit 8, 0x40 or 0x80 is set. It
	 * rises by frameTick / 3 % 4 px and is drawn only for nonzero damage or a miss.
	 */
	private void drawDamage(Graphics graphics, Entity unit) {
		int[] digits;
		if((unit.flags & 2) != 0) {
			digits = new int[]{13, 14, 15, 16};
		} else {
			int[] raw = GameUtil.toDigits(String.valueOf(GameUtil.clamp(Math.abs(unit.damage), 0, 9999)));
			digits = new int[raw.length + 1];
			GameUtil.copyArray(raw, 0, digits, 1, digits.length - 1);
			if((unit.flags & 8) == 0 && (unit.flags & 0x40) == 0 && (unit.flags & 0x80) == 0) {
				digits[0] = 12;
			} else {
				digits[0] = 11;
			}
		}

		int x = unit.gameObject.x - unit.spriteWidth / 2;
		int y = (int)(unit.gameObject.y - unit.spriteHeight - 3 - frameTick / 3L % 4L);
		if(unit.damage != 0) {
			this.host.drawDigits(graphics, this.coinSmallImage, digits, x, y, 7);
		} else if((unit.flags & 2) != 0) {
			this.host.drawDigits(graphics, this.coinSmallImage, digits, x, y, 7);
		}
	}

	/**
	 * Flipped arrows use transform code 8372 in GameCanvas.drawAlignedImage, plain ones 0; anchor
	 * 20 is top-left in MIDP.
	 */
	private void drawArrow(Image image, int x, int y, boolean flipped) {
		if(flipped) {
			GameCanvas.drawAlignedImage(this.canvas, image, 0, 0, image.getWidth(), image.getHeight(), 8372, x, y, 20);
		} else {
			GameCanvas.drawAlignedImage(this.canvas, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 20);
		}
	}

	/**
	 * Centers the command dialog with (176 - width) >> 1, since minus binds tighter than shift, so
	 * width 86 gives 45. Cells 0 to 4 clip a 19 px square and shift the image so its matching 19
	 * px column shows (cell 1 shows the column at 38), then overlay one face slice; cell 5 steps a
	 * 29 px portrait strip instead.
	 */
	private void drawCommandMenu(Image image, int choice, int panelTop) {
		int inset = 0;
		int left = 176 - this.dialogImage.getWidth() >> 1;
		int top = 208 - this.dialogImage.getHeight() >> 1;
		this.canvas.drawImage(this.dialogImage, left - inset, top - inset, 0);
		if(this.barFull) {
			this.canvas.setClip(73, top - 35, 29, 36);
			this.canvas.drawImage(this.portraitImage, 73, top - 35, 0);
		}

		this.canvas.setClip(0, 0, 176, 208);
		switch(choice) {
			case 0:
				this.canvas.setClip(left + 33, top + 5, 19, 19);
				this.canvas.drawImage(image, left + 33, top + 5, 0);
				this.canvas.setClip(0, 0, 176, 208);
				// Face slices are 14, 20, 17 and 17 px wide from x 0, 14, 34 and 51; after slice 3
				// the frame is set to -1 so the closing increment restarts it at 0.
				switch(portraitFrame) {
					case 0:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 0, 0, 14, this.faceImage.getHeight(), 0, left + 33, top + 5, 20);
						break;
					case 1:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 14, 0, 20, this.faceImage.getHeight(), 0, left + 33, top + 5, 20);
						break;
					case 2:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 34, 0, 17, this.faceImage.getHeight(), 0, left + 36, top + 4, 20);
						break;
					case 3:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 51, 0, 17, this.faceImage.getHeight(), 0, left + 32, top - 1, 20);
						portraitFrame = -1;
						break;
					default:
						portraitFrame = -1;
						break;
				}
				break;
			case 1:
				this.canvas.setClip(left + 33, top + 33, 19, 19);
				this.canvas.drawImage(image, left + 33 - 38, top + 33, 0);
				this.canvas.setClip(0, 0, 176, 208);
				switch(portraitFrame) {
					case 0:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 0, 0, 14, this.faceImage.getHeight(), 0, left + 33, top + 33, 20);
						break;
					case 1:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 14, 0, 20, this.faceImage.getHeight(), 0, left + 33, top + 33, 20);
						break;
					case 2:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 34, 0, 17, this.faceImage.getHeight(), 0, left + 36, top + 32, 20);
						break;
					case 3:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 51, 0, 17, this.faceImage.getHeight(), 0, left + 33, top + 27, 20);
						portraitFrame = -1;
						break;
					default:
						portraitFrame = -1;
						break;
				}
				break;
			case 2:
				this.canvas.setClip(left + 5, top + 33, 19, 19);
				this.canvas.drawImage(image, left + 5 - 76, top + 33, 0);
				this.canvas.setClip(0, 0, 176, 208);
				switch(portraitFrame) {
					case 0:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 0, 0, 14, this.faceImage.getHeight(), 0, left + 5, top + 33, 20);
						break;
					case 1:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 14, 0, 20, this.faceImage.getHeight(), 0, left + 5, top + 33, 20);
						break;
					case 2:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 34, 0, 17, this.faceImage.getHeight(), 0, left + 8, top + 32, 20);
						break;
					case 3:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 51, 0, 17, this.faceImage.getHeight(), 0, left + 5, top + 27, 20);
						portraitFrame = -1;
						break;
					default:
						portraitFrame = -1;
						break;
				}
				break;
			case 3:
				this.canvas.setClip(left + 61, top + 33, 19, 19);
				this.canvas.drawImage(image, left + 61 - 19, top + 33, 0);
				this.canvas.setClip(0, 0, 176, 208);
				switch(portraitFrame) {
					case 0:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 0, 0, 14, this.faceImage.getHeight(), 0, left + 61, top + 33, 20);
						break;
					case 1:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 14, 0, 20, this.faceImage.getHeight(), 0, left + 61, top + 33, 20);
						break;
					case 2:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 34, 0, 17, this.faceImage.getHeight(), 0, left + 64, top + 32, 20);
						break;
					case 3:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 51, 0, 17, this.faceImage.getHeight(), 0, left + 61, top + 27, 20);
						portraitFrame = -1;
						break;
					default:
						portraitFrame = -1;
						break;
				}
				break;
			case 4:
				this.canvas.setClip(left + 33, top + 61, 19, 19);
				this.canvas.drawImage(image, left + 33 - 57, top + 61, 0);
				this.canvas.setClip(0, 0, 176, 208);
				switch(portraitFrame) {
					case 0:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 0, 0, 14, this.faceImage.getHeight(), 0, left + 33, top + 61, 20);
						break;
					case 1:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 14, 0, 20, this.faceImage.getHeight(), 0, left + 33, top + 61, 20);
						break;
					case 2:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 34, 0, 17, this.faceImage.getHeight(), 0, left + 36, top + 61, 20);
						break;
					case 3:
						GameCanvas.drawAlignedImage(this.canvas, this.faceImage, 51, 0, 17, this.faceImage.getHeight(), 0, left + 33, top + 55, 20);
						portraitFrame = -1;
						break;
					default:
						portraitFrame = -1;
						break;
				}
				break;
			case 5:
				switch(portraitFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						this.canvas.setClip(73, top - 35, 29, 32);
						// Frames 0 to 5 slide the strip 29 px per step; 6 to 8 use fixed offsets
						// and 8 wraps to 0, so the next drawn frame is 1.
						this.canvas.drawImage(this.portraitImage, 73 - portraitFrame * 29, top - 35, 0);
						break;
					case 6:
						this.canvas.setClip(73, top - 35, 29, 32);
						this.canvas.drawImage(this.portraitImage, -43, top - 35, 0);
						break;
					case 7:
						this.canvas.setClip(73, top - 35, 29, 32);
						this.canvas.drawImage(this.portraitImage, -14, top - 35, 0);
						break;
					case 8:
						this.canvas.setClip(73, top - 35, 29, 32);
						this.canvas.drawImage(this.portraitImage, 15, top - 35, 0);
						portraitFrame = 0;
						break;
					default:
						portraitFrame = 0;
						break;
				}
				break;
			default:
				break;
		}

		++portraitFrame;
		this.canvas.setClip(0, 0, 176, 208);
	}

	/**
	 * Fills width * value * 100 / max / 100 px: width 100 with 45 of 300 fills 15 px. A full bar
	 * flashes on even highlightPhase steps (0 to 10) and sets barFull, which opens command 5. max
	 * has to be nonzero.
	 */
	private void drawRageBar(Image frame, Image altImage, Image gaugeImage, Image digits, int value, int max, int x, int y) {
		int labelX = x + 5 + (3 - GameUtil.toDigits(String.valueOf(value)).length) * 7;
		int width = frame.getWidth();
		int barY = y;
		this.canvas.setColor(0);
		this.canvas.fillRect(x, barY, frame.getWidth(), 13);
		this.canvas.setColor(6935030);
		this.canvas.fillRect(x, barY, width * value * 100 / max / 100, 13);
		if(value == max && this.highlightPhase % 2 == 0) {
			this.canvas.setColor(14547452);
			this.canvas.fillRect(x, barY, width * value * 100 / max / 100, 13);
		}

		++this.highlightPhase;
		if(this.highlightPhase > 10) {
			this.highlightPhase = 0;
		}

		this.canvas.drawImage(frame, x, y, 20);
		if(value == max) {
			this.barFull = true;
		} else {
			this.barFull = false;
		}

		int fillHeight = gaugeImage.getHeight() * value * 100 / max / 100;
		this.drawBarTicks(this.canvas, x, barY, value, this.highlightPhase);
	}

	/**
	 * A value other than exactly 100 moves one tick across 21 positions 5 px apart, one step per
	 * frame; at 100 all 21 ticks flash with the phase.
	 */
	private void drawBarTicks(Graphics graphics, int x, int y, int value, int phase) {
		int offset = 0;
		int spacing = 5;
		graphics.setColor(13562108);
		if(value != 100) {
			graphics.fillRect(x + 1 + barStep * spacing + offset, y + 1, 4, 2);
			++barStep;
			if(barStep > 20) {
				barStep = 0;
			}
		} else if(phase % 2 == 0) {
			for(int i = 0; i < 21; ++i) {
				graphics.fillRect(x + 1 + i * spacing + offset, y + 1, 4, 2);
			}
		}
	}

	/**
	 * The image holds four icons stacked vertically; each index picks a quarter-height row, laid
	 * out left to right with 5 px gaps.
	 */
	private void drawIconRow(Image image, int[] icons, int x, int y) {
		int width = image.getWidth();
		int height = image.getHeight() / 4;
		for(int i = 0; i < icons.length; ++i) {
			GameCanvas.drawAlignedImage(this.canvas, image, 0, height * icons[i], width, height, 0, x + i * (width + 5), y, 20);
		}
	}

	/**
	 * Shop panel: names anchored top-left at x 32 and prices top-right at x 145 (anchors 20 and
	 * 24), rows 20 px apart, an arrow bobbing 2, 1, 0, 1, 2 px, and the row description scrolling
	 * 6 px a frame from x 146 through a 117 px clip, wrapping after its width plus 146.
	 */
	private void drawShopList(Graphics graphics, String[] names, String[] prices, int cursor, String description, int arrow) {
		int arrowX = 88 - this.cardImage.getWidth() / 2;
		GameCanvas.drawFramedImage(graphics, GameCanvas.panelBackground, 22, 26, 132, 182);
		GameCanvas.drawFrame(22, 26, 132, 182, graphics);
		graphics.setColor(16777215);
		graphics.drawString("商城", 176 - graphics.getFont().stringWidth("商城") >> 1, 31, 0);
		this.drawTextRows(graphics, names, cursor, 32, 54, 8, 20);
		this.drawTextRows(graphics, prices, cursor, 145, 54, 8, 24);
		int bottom = 208 - graphics.getFont().getHeight() - 5;
		switch(arrow) {
			case 1:
				this.drawArrow(this.cardImage, arrowX, bottom - 20 + (int)Math.abs(frameTick / 2L % 5L - 2L), true);
				break;
			case 2:
				this.drawArrow(this.cardImage, arrowX, bottom - 20 + (int)Math.abs(frameTick / 2L % 5L - 2L), false);
				break;
			default:
				break;
		}

		graphics.setColor(5845810);
		GameCanvas.pushClip(graphics, 29, bottom, 117, 17);
		graphics.drawString(description, 146 - frameCounter * 6 % (graphics.getFont().stringWidth(description) + 29 + 117), bottom, 20);
		GameCanvas.popClip(graphics);
	}

	/**
	 * Full-height list titled skills, or items for command 2, with centered rows.
	 */
	private void drawChoiceList(Graphics graphics, String[] names, int[] counts, int cursor, int arrow, int choice) {
		int arrowX = 88 - this.cardImage.getWidth() / 2;
		GameCanvas.drawFramedImage(graphics, GameCanvas.panelBackground, 22, 26, 132, 182);
		GameCanvas.drawFrame(22, 26, 132, 182, graphics);
		String title = "技能";
		if(choice == 2) {
			title = "物品";
		}

		graphics.setColor(16777215);
		graphics.drawString(title, 176 - graphics.getFont().stringWidth(title) >> 1, 31, 0);
		this.drawCenteredRows(graphics, names, cursor, 88, 54, 8, 20);
		int bottom = 208 - graphics.getFont().getHeight() - 5;
		switch(arrow) {
			case 1:
				this.drawArrow(this.cardImage, arrowX, bottom - 20 + (int)Math.abs(frameTick / 2L % 5L - 2L), true);
				break;
			case 2:
				this.drawArrow(this.cardImage, arrowX, bottom - 20 + (int)Math.abs(frameTick / 2L % 5L - 2L), false);
				break;
			default:
				break;
		}

		graphics.setColor(5845810);
		GameCanvas.pushClip(graphics, 29, bottom, 117, 17);
		GameCanvas.popClip(graphics);
	}

	/**
	 * Smaller panel centered vertically, used for the special skill list.
	 */
	private void drawCompactList(Graphics graphics, String[] names, int[] counts, int cursor, int arrow, int choice) {
		int top = 208 - graphics.getFont().getHeight() >> 1;
		GameCanvas.drawFramedImage(graphics, GameCanvas.panelBackground, 22, 78, 132, 52);
		GameCanvas.drawFrame(22, 78, 132, 52, graphics);
		graphics.setColor(16777215);
		this.drawCenteredRows(graphics, names, cursor, 88, top, 8, 20);
		int bottom = 208 - graphics.getFont().getHeight() - 5;
		graphics.setColor(5845810);
		GameCanvas.pushClip(graphics, 29, bottom, 117, 17);
		GameCanvas.popClip(graphics);
	}

	/**
	 * The cursor row is white, the others a dim color; rows sit 12 + gap px apart.
	 */
	private void drawTextRows(Graphics graphics, String[] rows, int cursor, int x, int y, int gap, int anchor) {
		for(int i = 0; i < rows.length; ++i) {
			if(i == cursor) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(5845810);
			}

			graphics.drawString(rows[i], x, y + i * (12 + gap), anchor);
		}
	}

	private void drawCenteredRows(Graphics graphics, String[] rows, int cursor, int x, int y, int gap, int anchor) {
		for(int i = 0; i < rows.length; ++i) {
			if(i == cursor) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(5845810);
			}

			graphics.drawString(rows[i], 176 - graphics.getFont().stringWidth(rows[i]) >> 1, y + i * (12 + gap), anchor);
		}
	}

	private void drawMenuPanel(Graphics graphics, int choice) {
		if(this.showMenuPanel) {
			this.drawCommandMenu(this.menuPanelImage, choice, this.panelY);
		}
	}

	/**
	 * Top bar 26 px high: align 0 puts the text at x 10, 1 centers it, 2 scrolls it 6 px a frame
	 * through a clip from x 20.
	 */
	private void drawTitleBar(Graphics graphics, int style, boolean unused, String text, int align, boolean centered) {
		int height = 26;
		GameCanvas.drawFramedImage(graphics, GameCanvas.dialogBackground, 0, 0, 176, height);
		graphics.setColor(16777215);
		switch(align) {
			case 0:
				{
					int x;
					if(style == 0) {
						x = 10;
					} else {
						x = 10;
					}

					GameCanvas.drawAlignedString(graphics, text, x, height >> 1, 5);
					break;
				}
			case 1:
				GameCanvas.drawAlignedString(graphics, text, 88 - graphics.getFont().stringWidth(text) / 2, height >> 1, 5);
				break;
			case 2:
				GameCanvas.pushClip(graphics, 20, 7, 136, 12);
				graphics.drawString(text, 176 - frameCounter * 6 % (graphics.getFont().stringWidth(text) + 176), height >> 1, 5);
				GameCanvas.popClip(graphics);
				break;
			default:
				break;
		}
	}

	private void drawStatRow(Graphics graphics, int[] icons) {
		this.drawIconRow(this.barFrame, icons, 115, 6);
	}

	/**
	 * Draws only while the command header shows, so barFull is refreshed only then.
	 */
	private void drawRageGauge(Graphics graphics, int value, int max) {
		if(this.showActionHeader) {
			int x = 60;
			this.drawRageBar(this.panelImage, this.statusImageAlt, this.statusImage, this.coinSmallImage, value, max, 60, 208 - this.panelImage.getHeight() - 8 + 0);
		}
	}

	private void drawDialogBox(Graphics graphics, String[] lines) {
		int height = 10 + 12 * lines.length + (lines.length + 1) * 5;
		int top = 104 - height / 2;
		GameCanvas.drawFramedImage(graphics, GameCanvas.dialogBackground, 13, top, 150, height);
		graphics.setColor(16777215);

		for(int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], 88 - graphics.getFont().stringWidth(lines[i]) / 2, top + 5 + 5 + i * 17, 20);
		}
	}

	/**
	 * The count is right-aligned over two digit widths and the total is count * price; soft-key
	 * icons swap sides with GameScreen.softKeysSwapped; arrow 1 draws only the flipped arrow on
	 * the right, 2 only the left one, 3 both.
	 */
	private void drawPurchaseDialog(Graphics graphics, String name, int count, int price, int owned, int gold, int arrow) {
		int digitWidth = graphics.getFont().stringWidth("1");
		int arrowGap = digitWidth * 3;
		GameCanvas.drawFramedImage(graphics, GameCanvas.dialogBackground, 24, 49, 128, 110);
		graphics.setColor(16777215);
		graphics.drawString("购买", 47, 58, 20);
		graphics.drawString(name, 129, 58, 24);
		graphics.drawString(String.valueOf(count), 50 + this.sellImage.getWidth() + 2 + (2 - String.valueOf(count).length()) * digitWidth, 79, 20);
		graphics.drawString("个", 118, 79, 24);
		graphics.drawString(new StringBuffer().append("总价: ").append(count * price).append("元").toString(), 47, 100, 20);
		graphics.drawString(new StringBuffer().append("现有: ").append(owned).append("个").toString(), 47, 121, 20);
		if(!GameScreen.softKeysSwapped) {
			GameCanvas.drawAlignedImage(graphics, this.cursorImage, 0, 0, 18, 15, 0, 29, 139, 20);
			GameCanvas.drawAlignedImage(graphics, this.cursorImage, 18, 0, 18, 15, 0, 129, 139, 20);
		} else {
			GameCanvas.drawAlignedImage(graphics, this.cursorImage, 18, 0, 18, 15, 0, 29, 139, 20);
			GameCanvas.drawAlignedImage(graphics, this.cursorImage, 0, 0, 18, 15, 0, 129, 139, 20);
		}

		switch(arrow) {
			case 1:
				GameCanvas.drawAlignedImage(graphics, this.sellImage, 0, 0, this.sellImage.getWidth(), this.sellImage.getHeight(), 8372, 50 + this.sellImage.getWidth() + arrowGap, 83, 20);
				break;
			case 2:
				GameCanvas.drawAlignedImage(graphics, this.sellImage, 0, 0, this.sellImage.getWidth(), this.sellImage.getHeight(), 0, 50, 83, 20);
				break;
			case 3:
				GameCanvas.drawAlignedImage(graphics, this.sellImage, 0, 0, this.sellImage.getWidth(), this.sellImage.getHeight(), 0, 50, 83, 20);
				GameCanvas.drawAlignedImage(graphics, this.sellImage, 0, 0, this.sellImage.getWidth(), this.sellImage.getHeight(), 8372, 50 + this.sellImage.getWidth() + arrowGap, 83, 20);
				break;
			default:
				break;
		}

		graphics.drawImage(this.capImage, 68, 141, 20);
		this.host.drawDigits(graphics, this.coinSmallImage, GameUtil.toDigits(String.valueOf(gold)), 68 + this.capImage.getWidth() + 1, 141, 7);
	}

	/**
	 * Marker 35 px above the sprite top, bobbing by |frameTick / 3 % 5 - 2| px.
	 */
	private void drawUnitLabel(Graphics graphics, Entity unit) {
		graphics.setColor(16777215);
		int x = unit.gameObject.x - unit.spriteWidth / 2 + 3;
		int y = (int)(unit.gameObject.y - unit.spriteHeight - 35 - Math.abs(frameTick / 3L % 5L - 2L));
		GameCanvas.drawAlignedImage(graphics, this.markerImage, 0, 0, this.markerImage.getWidth(), this.markerImage.getHeight(), 0, x, y, 20);
	}

	/**
	 * Type 0 uses the first 24 px slice of the icon image and type 2 the 25 px slice at x 49; type
	 * 1 draws only the number, and the compact layout draws no number.
	 */
	private void drawCostIcon(Graphics graphics, int type, int value) {
		int y = 198 - this.tooltipImage.getHeight();
		switch(type) {
			case 0:
				GameCanvas.drawAlignedImage(graphics, this.tooltipImage, 0, 0, 24, this.tooltipImage.getHeight(), 0, 69, y, 20);
				break;
			case 2:
				GameCanvas.drawAlignedImage(graphics, this.tooltipImage, 49, 0, 25, this.tooltipImage.getHeight(), 0, 69, y, 20);
				break;
			default:
				break;
		}

		if(!altLayout) {
			this.host.drawDigits(graphics, this.digitFont, GameUtil.toDigits(String.valueOf(value)), 97, y + 2, 7);
		}
	}

	/**
	 * Takes shared images from GameCanvas and loads the rest that render draws with.
	 */
	public void loadImages() {
		this.cardImage = GameCanvas.cardImage;
		this.sellImage = GameCanvas.sellImage;
		this.iconImage = GameCanvas.iconImage;
		this.capImage = GameCanvas.capImage;
		this.digitFont = GameCanvas.digitFont;
		this.coinSmallImage = GameCanvas.imgCoinSmall;
		this.faceImage = GameUtil.loadImage("/us_61.bins");
		this.portraitImage = GameUtil.loadImage("/us_63.bins");
		this.dialogImage = GameUtil.loadImage("/us_60.bins");
		this.skillIcons = new Image[4];
		this.skillIcons[0] = GameUtil.loadImage("/us_36.bins");
		this.skillIcons[1] = GameUtil.loadImage("/us_37.bins");
		this.skillIcons[2] = GameUtil.loadImage("/us_38.bins");
		this.skillIcons[3] = GameUtil.loadImage("/us_39.bins");
		this.panelImage = GameUtil.loadImage("/us_33.bins");
		this.cursorImage = GameUtil.loadImage("/us_34.bins");
		this.statusImage = GameUtil.loadImage("/us_32.bins");
		this.statusImageAlt = GameUtil.loadImageVariant(1, "/us_32.bins");
		this.menuPanelImage = GameUtil.loadImage("/us_10.bins");
		this.barFrame = GameUtil.loadImage("/us_31.bins");
		this.tooltipImage = GameUtil.loadImage("/us_35.bins");
		this.markerImage = GameUtil.loadImage("/us_25.bins");
	}

	/**
	 * Drops this screen's references, including those to GameCanvas's shared images.
	 */
	private void releaseImages() {
		for(int i = 0; i < this.skillIcons.length; ++i) {
			this.skillIcons[i] = null;
		}

		this.faceImage = null;
		this.portraitImage = null;
		this.dialogImage = null;
		this.skillIcons = null;
		this.coinSmallImage = null;
		this.digitFont = null;
		this.cursorImage = null;
		this.cardImage = null;
		this.sellImage = null;
		this.panelImage = null;
		this.statusImage = null;
		this.statusImageAlt = null;
		this.menuPanelImage = null;
		this.barFrame = null;
		this.iconImage = null;
		this.capImage = null;
		this.tooltipImage = null;
		this.markerImage = null;
	}

	/**
	 * Puts each unit at its formation slot and records it as the base it returns to: a team of two
	 * uses slots 0 and 2, a team of one slot 1. Teams above five have no row in formationIndex.
	 */
	private void placeUnits() {
		int allyRow = ((EntityGroup)this.allyTeam).size - 1;
		for(int i = 0; i < ((EntityGroup)this.allyTeam).size; ++i) {
			((EntityGroup)this.allyTeam).members[i].gameObject.x = ((EntityGroup)this.allyTeam).members[i].gameObject.baseX = Creature.formationPositions[this.formationIndex[allyRow][i]][0];
			((EntityGroup)this.allyTeam).members[i].gameObject.y = ((EntityGroup)this.allyTeam).members[i].gameObject.baseY = Creature.formationPositions[this.formationIndex[allyRow][i]][1];
		}

		int enemyRow = ((EntityGroup)this.enemyTeam).size - 1;
		for(int i = 0; i < ((EntityGroup)this.enemyTeam).size; ++i) {
			((EntityGroup)this.enemyTeam).members[i].gameObject.x = ((EntityGroup)this.enemyTeam).members[i].gameObject.baseX = AnimationData.formationPositions[this.formationIndex[enemyRow][i]][0];
			((EntityGroup)this.enemyTeam).members[i].gameObject.y = ((EntityGroup)this.enemyTeam).members[i].gameObject.baseY = AnimationData.formationPositions[this.formationIndex[enemyRow][i]][1];
		}
	}

	// Converts status ids to icon rows of the status strip.
	private int[] statusIconIndices(int[] statuses) {
		int[] copy = new int[statuses.length];
		GameUtil.copyArray(statuses, 0, copy, 0, statuses.length);
		int count = 0;
		for(int i = 0; i < copy.length; ++i) {
			if(copy[i] != 0) {
				++count;
			}
		}

		short[] icons = new short[count];
		int added = 0;
		for(int i = 0; i < copy.length; ++i) {
			// Statuses 1, 2 and 3 map to rows 1, 0 and 2, and 4 to 6 share row 3; a nonzero status
			// outside 1 to 6 keeps the default row 0.
			switch(copy[i]) {
				case 1:
					icons[added++] = 1;
					break;
				case 2:
					icons[added++] = 0;
					break;
				case 3:
					icons[added++] = 2;
					break;
				case 4:
				case 5:
				case 6:
					icons[added++] = 3;
					break;
				default:
					break;
			}
		}

		// The rows pass through GameUtil.collectIds before being widened to int.
		short[] sorted = GameUtil.collectIds(icons, true);
		int[] result = new int[sorted.length];
		for(int i = 0; i < result.length; ++i) {
			result[i] = sorted[i];
		}
		return result;
	}

	private void reserveEffects(int count) {
	}

	private void drawPlaceholder(Image image, int layer, int frame, int offset, short[] data, int start, int depth, int step, int direction) {
	}

	private void drawEffects(Graphics graphics) {
	}

	/**
	 * Drops the cached tables kept in the fields of the same names.
	 */
	private void clearBattleCache() {
		this.skillIndexMap = (int[][])null;
		this.levelGrid = (int[][])null;
		this.scratchA = null;
		this.cursorTable = (short[][])null;
		this.spareIds = null;
		this.tableIds = null;
		this.levelUpTable = null;
		this.rewardIds = null;
		this.saleIds = null;
		this.cachedImages = null;
	}
}
