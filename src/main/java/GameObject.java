/**
 * Holds one map entity: a record loaded from level data, its animation, its movement and its
 * per-kind interaction rules, with static fields shared by every instance (player, focus marker,
 * spawn slots, message ids, encounter flags). Each frame tickBehavior picks a handler by kind, or
 * reads input for the player; update applies velocity or follows a chase target; advanceFrame
 * steps the animation. Animation rows come from sprite.palette, where each entry packs a frame id
 * in its low 10 bits and a tick duration above them. Tile collision in resolveCollisions pushes
 * hit boxes out of blocking tiles and slides them past corners. load must run before the handlers,
 * and sprite must be set before setState, advanceFrame or draw.
 */
public class GameObject {

    /**
     * Last direction the player pressed, written by updateControls: 0 for key 1 (up), 1 for key 16
     * (down), 2 for key 64 (left), 3 for key 4 (right); handleJump reads it to pick pose and jump
     * direction.
     */
    public static int frameCounter = 0;
    public static boolean flag = false;
    /**
     * Set by load for the kind 1 record; the handlers dereference it without a null check, so it
     * must be loaded before any other object ticks.
     */
    public static GameObject playerObject;
    /**
     * Kinds 8 to 11 are stored at index kind - 8, so load fills only indices 0 to 3 of the six.
     */
    public static GameObject[] npcSlots = new GameObject[6];
    /**
     * The kind 7 marker that trigger moves above an interacting object and endAnimation hides
     * again.
     */
    public static GameObject focusObject;
    /**
     * Kinds 1 to 4 land at index kind - 1; slot 0 is also playerObject.
     */
    public static GameObject[] spawnSlots = new GameObject[4];
    /**
     * Once set by handleIdle or maybeSpawnItem, handleIdle stops starting encounters; nothing in
     * this class clears it.
     */
    public static boolean hasSpawned = false;
    /**
     * Reset to -1 on every tickBehavior pass while the canvas is in state 3.
     */
    public static int pendingAction = -1;
    /**
     * Set together with canvas state 9 whenever handleShop queues a message.
     */
    public static boolean menuOpen = false;
    /**
     * Price from parameters[5], recorded only when shop case 4 fails for lack of money.
     */
    public static int requiredAmount = 0;
    /**
     * Message ids passed to Inventory.addItem before canvas state 9: reward after a shop
     * transition, start on key 8 while standing, result for talk objects, cost when a shop
     * variable is short, and fail or lack for the two shop case 4 failures.
     */
    public static int rewardMessageId = 0;
    public static int startMessageId = 5;
    public static int resultMessageId = 4;
    public static int costMessageId = 8;
    public static int failMessageId = 7;
    public static int lackMessageId = 6;
    /**
     * Selects followStep behaviour: 0 records a snapshot only when the target has moved, 1 records
     * every tick, 2 pins the follower onto the target.
     */
    public static int followMode = 0;
    /**
     * Set to 1 when a talk pickup is refused and to 0 when an already taken one is used again,
     * just before the result message.
     */
    public static short hitCounter = 0;
    /**
     * Name of the last skill or unit granted by handleTalk, shown in its caption.
     */
    public static String lastItemName = "";
    /**
     * Set by handleEntry after it arms a level transition; nothing in this class clears it.
     */
    public static boolean exitRequested = false;
    /**
     * Chooses the walking animation bank: 0 gives states 4 to 7, 1 gives 12 to 15, 2 gives 20 to
     * 23; any other value leaves the state unchanged while moving.
     */
    public static int attackStyle = 0;
    public int reach = 8;
    /**
     * Rebuilt on each resolveCollisions call; the layer scan also uses it briefly as a break flag
     * before clearing it.
     */
    private int collisionMask = 0;  // bit0=top,1=bottom,2=left,3=right
    /**
     * Owning level, read for flags, map tiles, transitions and the object list; the no-argument
     * constructor leaves it null.
     */
    Level level;
    String[] labels;
    public short[] frameData = new short[0];
    /**
     * Record parameters whose meaning depends on kind; for doors and shops [0] is the target
     * level, [1] entry x, [2] entry y offset and [3] the mirror flag.
     */
    public short[] parameters = new short[0];
    /**
     * Attribute bit 0; setState uses it as the base mirroring, which a negative state inverts.
     */
    public boolean flipped = false;
    /**
     * When non-null, update moves this object through followStep instead of by velocity.
     */
    public GameObject targetObject = null;
    /**
     * Two-slot ring of target snapshots {x, y, facing, state, loop}; recordHistory replays the
     * older slot so the follower trails the target.
     */
    private int[][] positionHistory = (int[][])null;
    private int historyHead = 0;
    private int historyTail = 0;
    private int historyCount = 0;
    public boolean idle = true;
    public int speed = 32;
    /**
     * Detection rectangle relative to x and y, used by overlaps; kind 0 replaces these defaults
     * with plus or minus speed, and enlarge and shrink rescale it.
     */
    public int rectLeft = 0;
    public int rectTop = 1;
    public int rectRight = 2;
    public int rectBottom = 3;
    public int layer;
    /**
     * Hit box edges as offsets from x and y; load converts them from absolute record coordinates.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * Record type that load and tickBehavior switch on.
     */
    public int kind;
    public SpriteData sprite;
    /**
     * Row index into sprite.palette; for shops, talk objects, collectibles and jumpers it also
     * acts as the behaviour phase.
     */
    protected int state;
    protected boolean loop = true;
    protected boolean animFinished;
    protected int frameIndex;
    public int frameId;
    protected int frameTicks;
    protected boolean mirrored;
    protected boolean flipVertical;
    protected boolean active;
    /**
     * Layer number: 0 or 2 from tiles 8 and 9, 0 to 6 from tiles 4 to 7, and 8 for objects that
     * skip layering and collision; canInteract and overlaps compare it.
     */
    protected int facing = 0;
    protected int prevState;
    public boolean visible = true;
    /**
     * For kind 0, false means resting after an encounter; for followers, false marks that mode 2
     * ran and mode 0 must reseed.
     */
    public boolean awake = true;
    /**
     * Pixels moved per tick; kind 0 uses 2 on patrol and 6 while chasing, kinds 1 to 4 use 8.
     */
    public int moveStep;
    public int waitTicks = 0;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int prevX;
    public int prevY;
    public int baseX;
    public int baseY;
    public int offsetX;
    public int offsetY;
    /**
     * While set, update moves the object by velocity in any canvas state and tickBehavior only
     * runs checkArrival.
     */
    public boolean dying = false;
    /**
     * Static, set by a four-parameter collectible and cleared when its follow-up message is shown.
     */
    public static boolean chainPending = false;
    public int jumpCount = 0;
    public boolean jumpStarted = false;
    /**
     * Pixels moved per tick horizontally and upward once a jump starts.
     */
    public int jumpDX = 10;
    public int jumpDY = 5;
    public int jumpDirection = 0;
    public int patrolTimer = 0;
    public int patrolTimerX = 0;
    public int patrolTimerY = 0;
    /**
     * Pixels per stepPatrol tick; the timers accumulate it to decide when to reverse.
     */
    public int patrolSpeed = 2;
    public int idleTicks = 0;
    public int stunTicks = 0;
    /**
     * Route bounds from pickPatrolRoute; on the fixed axis min equals max, pinning that
     * coordinate.
     */
    private int patrolMinX;
    private int patrolMinY;
    private int patrolMaxX;
    private int patrolMaxY;
    private boolean patrolHorizontal = true;

    public GameObject(Level owner, String[] fileLabels) {
        this.level = owner;
        this.labels = fileLabels;
    }

    /**
     * Used by copyObject; level and labels stay null.
     */
    public GameObject() {

    }

    /**
     * Reads one object record. The leading short is a length from which the parameter count is
     * derived: 24 gives (24 - 16) / 2 = 4 parameters. Then come type, state, an attribute byte,
     * one skipped byte, x, y and four absolute box corners.
     */
    public void load(ByteReader data, int layerIdx) {

        int paramCount = (data.readShort() - 16) / 2;
        int objType = data.readByte();

        this.layer = layerIdx;
        this.kind = objType;
        this.state = data.readByte();

        int attrByte = data.readByte();
        // Attribute bits: 1 flips horizontally, 2 flips vertically, 8 starts active, 16 selects
        // the initial facing.
        this.flipped = (attrByte & 1) != 0;
        this.flipVertical = (attrByte & 2) != 0;
        this.active = (attrByte & 8) != 0;
        this.facing = (attrByte & 16) != 0 ? 0 : 2;

        data.skip(1);
        this.x = data.readShort();
        this.y = data.readShort();
        // Corners are absolute map coordinates; subtracting the position makes offsets, e.g. x =
        // 100 and a left edge of 92 gives hitLeft = -8.
        this.hitLeft = data.readShort() - this.x;
        this.hitTop = data.readShort() - this.y;
        this.hitRight = data.readShort() - this.x;
        this.hitBottom = data.readShort() - this.y;

        // With no parameters the shared empty array stays in place.
        if (paramCount != 0) {
            this.parameters = new short[paramCount];
            for (int i = 0; i < paramCount; i++) {
                this.parameters[i] = data.readShort();
            }
        }

        // Every loaded object starts on layer 0 whatever the attribute bit said; kind 7 is then
        // moved to 8 below.
        this.facing = 0;

        switch (objType) {
            case 0: {
                // moveStep must be set before pickPatrolRoute, which scales the patrol velocity by
                // it.
                this.moveStep = 2;
                this.pickPatrolRoute();
                this.idle = false;
                // With the default speed of 32 this makes a 64 by 64 detection square centred on
                // the object.
                this.rectLeft = -speed;
                this.rectTop = -speed;
                this.rectRight = speed;
                this.rectBottom = speed;
            }
            break;
            case 1:
            case 2:
            case 3:
            case 4: {
                switch (objType) {
                    case 1:
                        playerObject = this;
                        Globals.playerRef = playerObject;
                        spawnSlots[0] = this;
                        break;
                    case 2:
                        spawnSlots[1] = this;
                        break;
                    case 3:
                        spawnSlots[2] = this;
                        break;
                    case 4:
                        spawnSlots[3] = this;
                        break;
                    default:
                        break;
                }
                // Kinds 1 to 4 get a fixed 8 by 8 hit box whose bottom edge sits at y, replacing
                // the record's corners.
                this.moveStep = 8;
                this.hitLeft = -4;
                this.hitTop = -8;
                this.hitRight = 4;
                this.hitBottom = 0;
                this.velX = 0;
                this.velY = 0;
            }
            break;
            case 7: {
                // Layer 8 exempts the marker from layer matching and collision; it stays hidden
                // until trigger activates it.
                this.facing = 8;
                focusObject = this;
                this.active = false;
            }
            break;
            case 8:
            case 9:
            case 10:
            case 11: {
                if (npcSlots.length > 0) {
                    npcSlots[objType - 8] = this;
                }
            }
            break;
            case 17:
            case 18: {
                // State mirrors a bit of the level flags chosen by parameters[3], e.g.
                // parameters[3] = 2 with flags 0b100 gives state 1 (already taken); this needs at
                // least four parameters.
                boolean isActive = (this.level.flags >> this.parameters[3] & 1) == 1;
                if (isActive) {
                    this.state = 1;
                } else {
                    this.state = 0;
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the focus marker 25 pixels above this object playing animation action. It does nothing
     * while the marker is still active or when the level id equals GameUtil.noLevelId. Because
     * loop is set and endAnimation hides the marker after each completed cycle, a continuing
     * overlap replays it cycle after cycle.
     */
    public void trigger(int action) {

        if (this.level.levelId != GameUtil.noLevelId && !focusObject.active) {
            focusObject.setState(action, true);
            focusObject.active = true;
            focusObject.loop = true;
            focusObject.x = this.x;
            focusObject.y = this.y - 25;
        }
    }

    /**
     * Seeds the history with one snapshot of the target and puts the follower on the target's
     * position. historyCount 1 means the next recordHistory only fills the second slot. This first
     * snapshot keeps the target's full state, while later ones are reduced modulo 8.
     */
    public void setChaseTarget( GameObject target ) {
        this.targetObject = target;
        this.positionHistory = new int[2][5];
        this.positionHistory[0][0] = target.x;
        this.positionHistory[0][1] = target.y;
        this.positionHistory[0][2] = target.facing;
        this.positionHistory[0][3] = target.state;
        this.positionHistory[0][4] = target.loop ? 1 : 0;
        this.loop = target.loop;
        this.historyHead = 0;
        this.historyCount = 1;
        this.x = target.x;
        this.y = target.y;
        this.historyTail = 0;
    }

    /**
     * Until two snapshots exist it only stores. After that it applies the tail snapshot to this
     * object, overwrites that slot with the target's current values and advances the tail. Trace
     * after seeding with S0: the first call stores S1, the second applies S0 and stores S2, the
     * third applies S1 and stores S3, so the follower is two recordings behind.
     */
    private void recordHistory() {

        if (this.historyCount < 2) {
            this.historyHead = (this.historyHead + 1) % 2;
            this.positionHistory[this.historyHead][0] = this.targetObject.x;
            this.positionHistory[this.historyHead][1] = this.targetObject.y;
            this.positionHistory[this.historyHead][2] = this.targetObject.facing;
            // Reducing modulo 8 keeps the follower in the first animation bank (states 0 to 7)
            // whatever bank the target uses.
            this.positionHistory[this.historyHead][3] = this.targetObject.state % 8;
            this.positionHistory[this.historyHead][4] = this.targetObject.loop ? 1 : 0;
            this.historyCount++;
        } else {

            this.x = this.positionHistory[this.historyTail][0];
            this.y = this.positionHistory[this.historyTail][1];
            this.facing = this.positionHistory[this.historyTail][2];
            this.state = this.positionHistory[this.historyTail][3];
            this.loop = this.positionHistory[this.historyTail][4] == 1;
            this.setState(this.state, false);

            this.historyHead = this.historyTail;
            this.positionHistory[this.historyHead][0] = this.targetObject.x;
            this.positionHistory[this.historyHead][1] = this.targetObject.y;
            this.positionHistory[this.historyHead][2] = this.targetObject.facing;
            this.positionHistory[this.historyHead][3] = this.targetObject.state % 8;
            this.positionHistory[this.historyHead][4] = this.targetObject.loop ? 1 : 0;
            this.historyTail = (this.historyTail + 1) % 2;
        }
    }

    /**
     * In mode 2 the follower sits on the target and takes its facing once, clearing awake. When
     * mode 0 runs next it reseeds the history from the target's current position, so stale
     * snapshots are not replayed.
     */
    private void followStep() {
        switch (followMode) {
            case 0:
                if (!this.awake) {
                    this.awake = true;
                    this.setChaseTarget(this.targetObject);
                    this.setState(this.targetObject.state % 8, false);
                }

                // Compares against the newest snapshot, so a target standing still adds no entries
                // and the follower stays where it is.
                if (this.positionHistory[this.historyHead][0] != this.targetObject.x || this.positionHistory[this.historyHead][1] != this.targetObject.y) {
                    this.recordHistory();
                }
                break;
            case 1:
                this.awake = true;
                this.recordHistory();
                break;
            case 2:
                this.x = this.targetObject.x;
                this.y = this.targetObject.y;
                if (this.awake) {
                    this.facing = this.targetObject.facing;
                    this.awake = false;
                }
                break;
        }
    }

    /**
     * Builds a detached copy with kind, geometry, state and flip flags. The parameters go into a
     * new array, while the sprite reference is shared with the source. The copy starts inactive,
     * and every other field, including level, keeps its default.
     */
    public GameObject copyObject(GameObject source) {
        GameObject clone = new GameObject();

        clone.kind = source.kind;
        clone.sprite = source.sprite;
        clone.state = source.state;
        clone.flipped = source.flipped;
        clone.flipVertical = source.flipVertical;
        clone.active = false;
        clone.x = source.x;
        clone.y = source.y;
        clone.hitLeft = source.hitLeft;
        clone.hitTop = source.hitTop;
        clone.hitRight = source.hitRight;
        clone.hitBottom = source.hitBottom;
        clone.parameters = new short[source.parameters.length];
        GameUtil.copyArray(source.parameters, 0, clone.parameters, 0, source.parameters.length);
        return clone;
    }

    /**
     * Hands the sprite back and drops the arrays; afterwards any handler that reads parameters
     * will throw.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }

        this.parameters = null;
        this.frameData = null;
    }

    /**
     * A negative value selects the mirrored variant of the same row: with flipped false,
     * setState(-3, false) gives state 3 and mirrored true. Without force, asking for the current
     * state keeps the running animation. Otherwise it restarts at the row's first entry, so sprite
     * must be set and the row must exist.
     */
    public void setState( int newState, boolean force ) {

        if (!force && this.state == newState) {
            return;
        } else {
            if (newState < 0) {
                newState = -newState;
                this.mirrored = !this.flipped;
            } else {
                this.mirrored = this.flipped;
            }

            this.prevState = this.state;
            this.state = newState;
            this.frameIndex = 0;
            this.frameId = this.sprite.palette[this.state][0] & 1023;
            this.frameTicks = 0;
            this.animFinished = false;
        }
    }

    /**
     * Entries hold a frame id in bits 0 to 9 and a duration in ticks in bits 10 to 15. For example
     * 0x0C05 gives frame 5 held for 3 ticks. A duration of 0 advances on every call. animFinished
     * is set at each wrap; looping rows restart at 0 and others hold their last frame.
     */
    public void advanceFrame() {

        if (this.state >= this.sprite.palette.length) {
            return;
        } else {
            // Code that assigns state directly, as handleJump and stepPatrol do, does not reset
            // frameIndex, so it may point past the end of a shorter row.
            if (this.frameIndex >= this.sprite.palette[this.state].length) {
                this.frameIndex = this.sprite.palette[this.state].length - 1;
            }

            ++this.frameTicks;
            // The mask treats the entry as unsigned before shifting, so durations with the top bit
            // set stay positive.
            if (this.frameTicks < (this.sprite.palette[this.state][this.frameIndex] & '\uffff') >> 10) {
                return;
            } else {
                ++this.frameIndex;
                if (this.frameIndex >= this.sprite.palette[this.state].length) {
                    this.animFinished = true;
                    if (this.loop) {
                        this.frameIndex = 0;
                    } else {
                        this.frameIndex = this.sprite.palette[this.state].length - 1;
                    }
                }

                this.frameId = this.sprite.palette[this.state][this.frameIndex] & 1023;
                this.frameTicks = 0;
            }
        }
    }

    /**
     * Moves objects only during canvas state 3, or at any time while dying. Followers ignore
     * velocity and replay the target's path instead. prevX and prevY are saved first because
     * resolveCollisions measures the leftover slide from them.
     */
    public void update() {

        if (GameCanvas.currentState == 3 || this.dying) {
            if (this.targetObject != null && !this.dying) {
                this.followStep();
            } else {
                this.prevX = this.x;
                this.prevY = this.y;
                this.x += this.velX;
                this.y += this.velY;

                if (this == playerObject) {
                    // Keeps the player's hit box inside the map: with hitLeft -4 and hitRight 4, x
                    // stays between 4 and pixelWidth - 4.
                    this.x = GameUtil.clamp(this.x, 0 - this.hitLeft, this.level.map.pixelWidth - this.hitRight);
                    this.y = GameUtil.clamp(this.y, 0 - this.hitTop, this.level.map.pixelHeight - this.hitBottom);
                }
            }
        }
    }

    /**
     * Converts map coordinates to screen coordinates by subtracting the camera, then draws the
     * current frame with both mirror flags.
     */
    public void draw(GameScreen screen, int cameraX, int cameraY) {

        int drawX = this.x - cameraX;
        int drawY = this.y - cameraY;
        this.sprite.draw(screen, drawX, drawY, this.mirrored, this.flipVertical, this.frameId);
    }

    /**
     * Dying objects only check whether they have arrived. The kind 7 marker retires once its
     * animation finishes, even outside state 3. Other behaviour runs only in canvas state 3. The
     * collectible range 19 to 38 and kind 55 are tested after the switch, since the switch has no
     * cases for them.
     */
    public void tickBehavior() {

        if (this.dying) {
            this.checkArrival();
        } else {

            if (this.kind == 7) {
                this.endAnimation();
            }

            if (GameCanvas.currentState == 3) {

                pendingAction = -1;

                if( this == playerObject ) {
                    updatePlayer();

                } else {
                    switch( kind ) {

                        case 0:
                            handleIdle();

                        break;
                        case 13:
                            useSwitch();

                        break;
                        case 17:
                        case 18:
                            handleTalk();

                        break;
                        case 5:
                            handleEntry();

                        break;
                        case 6:
                            handleShop();
                        break;
                    }

                    if( kind > 18 && kind < 40 ) {
                        handleCollectible();
                    } else
                    if( kind == 55 ) {
                        handleJump();
                    }
                }
            }
        }
    }

    /**
     * On overlap it shows the marker; key 256 marks a save as present and moves the canvas to
     * state 21.
     */
    private void useSwitch() {

        if( this.canInteract(this, playerObject) ) {

            this.trigger(3);

            if (GameScreen.wasKeyPressed(256)) {
                GameCanvas.saveExists = true;
                GameCanvas.instance.setState(21);
            }
        }
    }

    /**
     * The shop or door variant depends on state. Cases 0 and 4 wait for key 256. Cases 1, 2, 3 and
     * 5 fire on every overlapping tick while their inventory condition holds. Transitions store
     * the player's animation bank base plus parameters[2] as entry y, e.g. player state 13 and
     * parameters[2] = 40 give 8 + 40 = 48. Cases 0 and 4 need six parameters and case 5 needs
     * seven.
     */
    private void handleShop() {
        if( this.canInteract(this, playerObject) ) {

            switch( state ) {
                case 0:
                    this.trigger(3);
                    if( GameScreen.wasKeyPressed(256) ) {

                        if( Inventory.vars[parameters[4]] >= parameters[5] ) {
                            level.transitionPending  = true;
                            level.map.mirrorTeleport = (parameters[3] == 1);
                            level.levelId = (int)parameters[0];
                            level.entryX = (int)parameters[1];
                            level.entryY = (playerObject.state >> 3 << 3) + (int)parameters[2];

                            Inventory.addItem( rewardMessageId );
                            GameCanvas.instance.setState(9);
                            menuOpen = true;
                        } else {
                            Inventory.addItem( costMessageId );
                            GameCanvas.instance.setState(9);
                            menuOpen = true;
                        }
                    }

                break;
                case 1:

                    if( Inventory.vars[parameters[1]] >= parameters[2] ) {
                        Inventory.addItem( parameters[0] );
                        GameCanvas.instance.setState(9);
                        menuOpen = true;
                    }

                break;
                case 2:
                    if( Inventory.vars[parameters[4]] == parameters[5] ) {
                        level.transitionPending = true;
                        level.map.mirrorTeleport = (parameters[3] == 1);
                        level.levelId = (int)parameters[0];
                        level.entryX = (int)parameters[1];
                        level.entryY = (playerObject.state >> 3 << 3) + (int)parameters[2];

                        Inventory.addItem( rewardMessageId );
                        GameCanvas.instance.setState(9);
                        menuOpen = true;
                    }
                break;
                case 3:

                    if( Inventory.vars[parameters[1]] == parameters[2] ) {
                        Inventory.addItem( parameters[0] );
                        GameCanvas.instance.setState(9);
                        menuOpen = true;
                    }

                    break;
                case 4:

                    this.trigger(3);
                    // Runs on every overlapping tick before the key check, so the canvas state is
                    // set from GameUtil.messageTable[parameters[4]] even without a key press.
                    GameCanvas.instance.setState( GameUtil.messageTable[parameters[4]] );

                    if( GameScreen.wasKeyPressed(256) ) {
                        // Both the inventory variable and the money check must pass; on failure
                        // the message tells which one failed, with money checked first.
                        if( Inventory.vars[parameters[4]] > 0 && Game.party.money >= parameters[5] ) {
                            level.transitionPending = true;
                            level.map.mirrorTeleport = (parameters[3] == 1);
                            level.levelId = (int)parameters[0];
                            level.entryX = (int)parameters[1];
                            level.entryY = (playerObject.state >> 3 << 3) + (int)parameters[2];

                            Inventory.addItem( rewardMessageId );
                            GameCanvas.instance.setState(9);
                            menuOpen = true;

                        } else {

                            if( Game.party.money < parameters[5] ) {
                                requiredAmount = parameters[5];
                                Inventory.addItem(lackMessageId);
                                GameCanvas.instance.setState(9);
                                menuOpen = true;
                            } else {
                                Inventory.addItem(failMessageId);
                                GameCanvas.instance.setState(9);
                                menuOpen = true;
                            }
                        }
                    }
                break;
                case 5:
                    if( Inventory.vars[parameters[5]] == parameters[6] ) {
                        level.transitionPending = true;
                        level.map.mirrorTeleport = (parameters[3] == 1);
                        level.levelId = (int)parameters[0];
                        level.entryX = (int)parameters[1];
                        level.entryY = (playerObject.state >> 3 << 3) + (int)parameters[2];

                        Inventory.addItem( parameters[4] );
                        GameCanvas.instance.setState(9);
                        menuOpen = true;
                    }
                break;
            }
        }
    }

    /**
     * The marker hides once its animation completes a cycle; loop is reset so the next trigger
     * cycles again.
     */
    private void endAnimation() {

        if( this.animFinished ) {
            active = false;
            loop = true;
        }
    }

    /**
     * For kinds 19 to 38 the parameter count picks the behaviour. One parameter queues message
     * parameters[0]. Two set itemKind and saveSlotB and open screen 3. Three do the same, then set
     * inventory stage 8 and queue parameters[2]. Four do as three and also arm chainPending.
     */
    private void handleCollectible() {

        if( this.canInteract(this, playerObject) ) {

            if( parameters.length == 1 ) {
                this.trigger(3);

                if( GameScreen.wasKeyPressed(256) ) {
                    Inventory.addItem( parameters[0] );
                    GameCanvas.instance.setState(9);
                }
            }

            if( parameters.length == 2 ) {
                this.trigger(3);

                if (GameScreen.wasKeyPressed(256)) {

                    GameCanvas.itemKind = parameters[0];
                    GameCanvas.saveSlotB = parameters[1];
                    GameCanvas.instance.setState(8);
                    GameCanvas.instance.setScreen(3, true);
                }
            }

            if( parameters.length == 3 ) {
                this.trigger(3);

                if( GameScreen.wasKeyPressed(256) ) {

                    GameCanvas.itemKind = parameters[0];
                    GameCanvas.saveSlotB = parameters[1];
                    GameCanvas.instance.setState(8);
                    GameCanvas.instance.setScreen(3, true);
                    Inventory.stage = 8;
                    Inventory.addItem( parameters[2] );
                    GameCanvas.instance.setState(9);

                }
            }

            if( parameters.length == 4 ) {
                this.trigger(3);

                if( GameScreen.wasKeyPressed(256) ) {

                    GameCanvas.itemKind = parameters[0];
                    GameCanvas.saveSlotB = parameters[1];
                    GameCanvas.instance.setState(8);
                    GameCanvas.instance.setScreen(3, true);
                    Inventory.stage = 8;
                    Inventory.addItem( parameters[2] );
                    GameCanvas.instance.setState(9);

                    chainPending = true;
                }

            }

            // a pending follow-up message is shown once the inventory reaches stage 3
            if (chainPending && Inventory.stage == 3) {
                Inventory.addItem(parameters[3]);
                GameCanvas.instance.setState(9);

                chainPending = false;
            }

        } else if( state > 3 ) {
            // A collectible the player is not touching bobs by stepPatrol when its state is 4 to
            // 7.
            stepPatrol();
        }
    }

    /**
     * For kind 55, the first three overlapping ticks set a pose from the player's last direction:
     * 2 for down or right, 1 for up or left. The fourth overlap latches that direction. From then
     * on the object moves every tick whether or not the player is still touching it, and nothing
     * in this class clears jumpStarted.
     */
    private void handleJump() {

        if( this.canInteract(this, playerObject) ) {

            if( this.jumpCount < 3 ) {
                this.jumpCount++;

                if (frameCounter == 3 || frameCounter == 1) {
                    this.state = 2;
                } else

                if (frameCounter == 0 || frameCounter == 2) {
                    this.state = 1;
                }

            } else {
                if( !jumpStarted ) {
                    jumpStarted = true;
                    jumpDirection = frameCounter;
                }
            }
        }

        if (jumpStarted) {
            // Up and left move up-left using state 3, down and right move up-right using state 4.
            // With the defaults that is 10 pixels sideways and 5 up each tick.
            switch (jumpDirection) {
                case 0: {
                    this.state = 3;
                    x -= jumpDX;
                    y -= jumpDY;
                }
                break;
                case 1: {
                    this.state = 4;
                    x += jumpDX;
                    y -= jumpDY;
                }
                break;
                case 2: {
                    this.state = 3;
                    x -= jumpDX;
                    y -= jumpDY;
                }
                break;
                case 3: {
                    this.state = 4;
                    x += jumpDX;
                    y -= jumpDY;
                }
                break;
            }
        }
    }

    /**
     * States 4 and 5 bob vertically, 6 and 7 horizontally; other states do not move. The timer
     * reverses direction once it passes 30: with patrolSpeed 2 it flips on the 16th step (32 >
     * 30), giving 32 pixels of travel each way.
     */
    public void stepPatrol() {

        switch( state ) {
            case 4:
                y -= patrolSpeed;
                patrolTimerY += patrolSpeed;

                if( patrolTimerY > 30 ) {
                    state = 5;
                    patrolTimerY = 0;
                }
            break;
            case 5:
                y += patrolSpeed;
                patrolTimerY += patrolSpeed;

                if( patrolTimerY > 30 ) {
                    state = 4;
                    patrolTimerY = 0;
                }
            break;
            case 6:
                x -= patrolSpeed;
                patrolTimerX += patrolSpeed;

                if( patrolTimerX > 30 ) {
                    state = 7;
                    patrolTimerX = 0;
                }
            break;
            case 7:
                x += patrolSpeed;
                patrolTimerX += patrolSpeed;

                if( patrolTimerX > 30 ) {
                    state = 6;
                    patrolTimerX = 0;
                }
            break;
        }
    }

    /**
     * For kinds 17 and 18, state 0 means not taken yet. Touching it shows the marker above the
     * player. On key 256 the pickup is granted if parameters[1] is 0 or skill A is unlocked.
     * parameters[0] selects equipment (0) or unit (non-zero), parameters[2] the id and
     * parameters[3] the bit recorded for this level. Once taken, the key only repeats the result
     * message.
     */
    private void handleTalk() {

        if( this.canInteract(this, playerObject) ) {

            if( state == 0 ) {
                playerObject.trigger(1);

                if( GameScreen.wasKeyPressed(256) ) {

                    if( parameters[1] == 0 || GameCanvas.unlockedSkillA == true ) {

                        if( parameters[0] == 0 ) {
                            Game.party.addEquipment((int)parameters[2]);
                            lastItemName = GameCanvas.skillNames[parameters[2]];
                        } else {
                            Game.party.addItem((int)parameters[2]);
                            lastItemName = GameCanvas.unitNames[parameters[2]];
                        }

                        // Builds a caption from a fixed prefix and the item name, shown through
                        // canvas state 17.
                        StringBuffer lastItemDesc = new StringBuffer();
                        lastItemDesc.append("获取");
                        lastItemDesc.append(lastItemName);
                        GameCanvas.instance.setCaption(lastItemDesc.toString(), 2, 10);
                        GameCanvas.instance.setState(17);
                        // Moves to the next animation row, so the level's sprite needs a row for
                        // the taken pose.
                        setState( state + 1, false );

                        // remember that this pickup was taken on the current level
                        Level.collectedFlags[level.levelId] |= (1 << parameters[3]);

                    } else {

                        hitCounter = 1;
                        Inventory.addItem(resultMessageId);
                        GameCanvas.instance.setState(9);
                    }
                }
            } else {

                if( GameScreen.wasKeyPressed(256) ) {
                    hitCounter = 0;
                    Inventory.addItem(resultMessageId);
                    GameCanvas.instance.setState(9);
                }
            }
        }
    }

    /**
     * For doors (kind 5), a six-parameter record also checks money against parameters[4] and shows
     * message parameters[5] instead when short. Otherwise the transition is armed on every
     * overlapping tick, with no key press, using the same entry y rule as handleShop.
     */
    private void handleEntry() {

        if( this.canInteract(this, playerObject) ) {
            if( parameters.length == 6 ) {
                if( Game.party.money < parameters[4] ) {
                    Inventory.addItem(parameters[5]);
                    GameCanvas.instance.setState(9);

                    return;
                }
            }

            level.transitionPending = true;
            level.map.mirrorTeleport = (parameters[3] == 1);
            level.levelId = (int)parameters[0];
            level.entryX = (int)parameters[1];
            level.entryY = (playerObject.state >> 3 << 3) + (int)parameters[2];

            exitRequested = true;
        }
    }

    /**
     * Dying objects move until they come within moveStep of the ally target on the axis they move
     * along. For example velX 8, x 95 and allyX 100 give a distance of 5 <= 8, so the object
     * stops. When the last mover stops, the canvas frame index is reset.
     */
    private void checkArrival() {
        this.prevX = this.x;
        this.prevY = this.y;

        if (this.velX != 0 && Math.abs(this.x - GameCanvas.allyX) <= this.moveStep || this.velY != 0 && Math.abs(this.y - GameCanvas.allyY) <= this.moveStep) {
            this.dying = false;
            this.velX = 0;
            this.velY = 0;

            if (this.noneDying()) {
                GameCanvas.frameIndex = 0;
            }
        }
    }

    /**
     * Scans the first objectCount entries of the level's list; from checkArrival this object has
     * already cleared its own flag.
     */
    public boolean noneDying() {
        for (int i = 0; i < this.level.objectCount; i++) {
            if (this.level.objects[i].dying) {
                return false;
            }
        }

        return true;
    }

    /**
     * Kind 0 roaming encounter. After an encounter it stands still until waitTicks reaches 400.
     * When awake it stays inside its route while patrolling, collides with tiles, and can start
     * one encounter on hit box contact. It chases the player while the detection rectangle covers
     * them and returns to patrol when it no longer does.
     */
    private void handleIdle() {

        if( !this.awake ) {
            this.velX = 0;
            this.velY = 0;
            ++this.waitTicks;

            if( this.waitTicks >= 400 ) {
                this.awake = true;
            }
            return;
        }

        if( !this.idle ) {
            // Clamping here lets the reversal check below catch an overshoot, since the position
            // is pinned exactly onto the bound.
            this.x = GameUtil.clamp( this.x, this.patrolMinX, this.patrolMaxX );
            this.y = GameUtil.clamp( this.y, this.patrolMinY, this.patrolMaxY );
        }

        this.resolveCollisions();

        if( !hasSpawned && this.awake && this.canInteract(this, playerObject) && this.parameters.length >= 1 ) {
            hasSpawned = true;
            this.waitTicks = 0;
            // The encounter id is a random entry of this object's parameters, handed to the canvas
            // as aimDirection.
            int spawnIdx = GameUtil.randomInt(0, this.parameters.length - 1);
            GameCanvas.instance.aimDirection = this.parameters[spawnIdx];
            return;
        }

        // In this method idle true marks chase mode: the rectangle grows by half and the step
        // rises to 6.
        if( this.overlaps(playerObject) ) {
            if( !this.idle ) {
                this.idle = true;
                this.enlarge();
                this.moveStep = 6;
            }

            // Passing this minus player makes the velocity point at the player, e.g. dx 30, dy 10,
            // moveStep 6 give velX -4 and velY -2.
            this.setVelocityToward(this.x - playerObject.x, this.y - playerObject.y);
        } else {
            if( this.idle ) {
                this.idle = false;
                this.shrink();
                this.moveStep = 2;
                // The new route is built around the current position, not the spawn point.
                this.pickPatrolRoute();
            }

            // turn around at either end of the patrol route
            if( this.patrolHorizontal ) {
                if( this.x == this.patrolMinX || this.x == this.patrolMaxX ) {
                    this.velX *= -1;
                }
            } else if( this.y == this.patrolMinY || this.y == this.patrolMaxY ) {
                this.velY *= -1;
            }
        }
    }

    /**
     * Forces a chasing kind 0 object back into patrol with the same steps handleIdle uses when the
     * player leaves its range.
     */
    public void resetValues() {
        if( this.idle ) {
            this.idle = false;
            this.shrink();
            this.moveStep = 2;
            this.pickPatrolRoute();
        }
    }

    /**
     * Picks a random axis and a half-length from randomInt(2, 8), then starts moving at moveStep
     * in a random direction along that axis. For example x 100 with half-length 5 on the
     * horizontal axis gives bounds 95 to 105, while y is pinned.
     */
    private void pickPatrolRoute() {

        this.patrolHorizontal = GameUtil.randomInt(0, 1) == 0;
        int routeLen = GameUtil.randomInt(2, 8);

        if( this.patrolHorizontal ) {
            this.patrolMinX = this.x - routeLen;
            this.patrolMaxX = this.x + routeLen;
            this.patrolMinY = this.y;
            this.patrolMaxY = this.y;
            this.velX = (GameUtil.randomInt(0, 1) == 0 ? 1 : -1) * this.moveStep;
            this.velY = 0;
        } else {
            this.patrolMinY = this.y - routeLen;
            this.patrolMaxY = this.y + routeLen;
            this.patrolMinX = this.x;
            this.patrolMaxX = this.x;
            this.velY = (GameUtil.randomInt(0, 1) == 0 ? 1 : -1) * this.moveStep;
            this.velX = 0;
        }

    }

    /**
     * Splits moveStep between the axes in proportion to the distances, so |velX| + |velY| equals
     * moveStep. Integer division rounds the x share down and the remainder goes to y. When both
     * distances are 0, each axis gets the full step in the positive direction.
     */
    private void setVelocityToward(int dx, int dy) {
        int absDX = Math.abs(dx);
        int absDY = Math.abs(dy);

        int speedX = this.moveStep;
        int speedY = this.moveStep;

        if (absDX != 0 || absDY != 0) {
            speedX = this.moveStep * absDX / (absDX + absDY);
            speedY = this.moveStep - speedX;
        }

        this.velX = (dx > 0 ? -1 : 1) * speedX;
        this.velY = (dy > 0 ? -1 : 1) * speedY;
    }

    /**
     * True when the two hit boxes overlap on the same layer; doors (5) and shops (6) ignore the
     * layer. The target's box is passed first and the source's second.
     */
    private boolean canInteract(GameObject source, GameObject target) {
        if (source.facing != target.facing && source.kind != 5 && source.kind != 6) {
            return false;
        } else {
            return GameUtil.rectsOverlap(target.x + target.hitLeft, target.y + target.hitTop, target.x + target.hitRight, target.y + target.hitBottom, source.x + source.hitLeft, source.y + source.hitTop, source.x + source.hitRight, source.y + source.hitBottom);
        }
    }

    /**
     * Scales the detection rectangle by 3/2, multiplying first so small values keep precision: 32
     * becomes 48.
     */
    private void enlarge() {

        this.rectLeft *= 3;
        this.rectTop *= 3;
        this.rectRight *= 3;
        this.rectBottom *= 3;

        this.rectLeft /= 2;
        this.rectTop /= 2;
        this.rectRight /= 2;
        this.rectBottom /= 2;
    }

    /**
     * Undoes enlarge by scaling with 2/3: 48 returns to 32. Truncation can drift values that are
     * not even, e.g. -33 becomes -49 and then -32.
     */
    private void shrink() {

        this.rectLeft *= 2;
        this.rectTop *= 2;
        this.rectRight *= 2;
        this.rectBottom *= 2;

        this.rectLeft /= 3;
        this.rectTop /= 3;
        this.rectRight /= 3;
        this.rectBottom /= 3;
    }

    /**
     * Tests this object's detection rectangle against the other's hit box; different layers never
     * overlap.
     */
    private boolean overlaps(GameObject other) {
        return this.facing == other.facing ? GameUtil.rectsOverlap(this.x + this.rectLeft, this.y + this.rectTop, this.x + this.rectRight, this.y + this.rectBottom, other.x + other.hitLeft, other.y + other.hitTop, other.x + other.hitRight, other.y + other.hitBottom) : false;
    }

    /**
     * Collision runs before input, so the push-out uses the velocity from the previous tick;
     * updateControls then zeroes velocity and sets the new one.
     */
    private void updatePlayer() {

        refreshBounds();

        updateControls();
    }

    /**
     * When step battles are on, 2 of the 100 values from randomInt(0, 99) draw an encounter id. A
     * drawn -1 means no encounter and resets aimDirection to 0. It is called on every moving tick
     * with attack style 0 to 2 and facing other than 8.
     */
    private void maybeSpawnItem() {

        if( GameCanvas.stepBattles && GameUtil.randomInt(0, 99 ) < 2) {
            GameCanvas.instance.aimDirection = this.randomEntry();

            if( GameCanvas.instance.aimDirection != -1 ) {
                hasSpawned = true;
            } else {
                GameCanvas.instance.aimDirection = 0;
            }
        }
    }

    /**
     * Reads only row 0 of GameUtil.randomTable.
     */
    private int randomEntry() {

        int stageRef = 0;
        int size = GameUtil.randomTable[stageRef].length;
        return GameUtil.randomTable[stageRef][ GameUtil.randomInt(0, size-1) ];
    }

    /**
     * Direction keys are checked in the order up (1), down (16), left (64), right (4), pressed or
     * held; the first match wins, so the player never moves diagonally. Walking states are bank +
     * 4 + direction, e.g. right in style 1 is 8 + 7 = 15.
     */
    private void updateControls() {
        this.velX = 0;
        this.velY = 0;

        if( GameCanvas.currentState == 3 ) {

            if( !GameScreen.wasKeyPressed(1) && !GameScreen.isKeyHeld(1) ) {
                if( !GameScreen.wasKeyPressed(16) && !GameScreen.isKeyHeld(16) ) {
                    if( !GameScreen.wasKeyPressed(64) && !GameScreen.isKeyHeld(64) ) {
                        if( !GameScreen.wasKeyPressed(4) && !GameScreen.isKeyHeld(4) ) {
                            // With no direction key the state drops to the standing pose of the
                            // same bank: 15 becomes 8 + 15 % 4 = 11.
                            this.setState((this.state >> 3 << 3) + this.state % 4, false);
                            // Key 8 while standing shows the start message, unless the canvas is
                            // enabled or the level is locked.
                            if( GameScreen.wasKeyPressed(8) && !GameCanvas.enabled && !GameUtil.isLocked(this.level.levelId, GameUtil.limit) ) {
                                Inventory.addItem(startMessageId);
                                GameCanvas.instance.setState(9);
                            }
                        } else {
                            this.velY = 0;
                            this.velX = this.moveStep;
                            this.loop = true;
                            if( this.facing != 8 ) {
                                switch( attackStyle ) {
                                    case 0: this.setState(7, false); maybeSpawnItem(); break;
                                    case 1: this.setState(15, false); maybeSpawnItem(); break;
                                    case 2: this.setState(23, false); maybeSpawnItem(); break;
                                }
                            }
                            frameCounter = 3;
                        }
                    } else {
                        this.velY = 0;
                        this.velX = -this.moveStep;
                        this.loop = true;
                        if( this.facing != 8 ) {
                            switch( attackStyle ) {
                                case 0: this.setState(6, false); maybeSpawnItem(); break;
                                case 1: this.setState(14, false); maybeSpawnItem(); break;
                                case 2: this.setState(22, false); maybeSpawnItem(); break;
                            }
                        }
                        frameCounter = 2;
                    }
                } else {
                    this.velX = 0;
                    this.velY = this.moveStep;
                    this.loop = true;
                    if( this.facing != 8 ) {
                        switch( attackStyle ) {
                            case 0: this.setState(5, false); maybeSpawnItem(); break;
                            case 1: this.setState(13, false); maybeSpawnItem(); break;
                            case 2: this.setState(21, false); maybeSpawnItem(); break;
                        }
                    }
                    frameCounter = 1;
                }
            } else {
                this.velX = 0;
                this.velY = -this.moveStep;
                this.loop = true;
                if( this.facing != 8 ) {
                    switch( attackStyle ) {
                        case 0: this.setState(4, false); maybeSpawnItem(); break;
                        case 1: this.setState(12, false); maybeSpawnItem(); break;
                        case 2: this.setState(20, false); maybeSpawnItem(); break;
                    }
                }
                frameCounter = 0;
            }
        }
    }

    /**
     * Sets the layer from the tile under the hit box. Tiles 8 and 9 give 0 and 2, tiles 4 to 7
     * give 0, 2, 4 and 6, and other results leave it unchanged. Layer 8 objects are skipped.
     */
    public void updateLayer() {
        if (this.facing == 8) {
            return;
        }

        int surfaceType = this.tileUnderBox();
        if (surfaceType >= 8) {
            this.facing = (surfaceType - 8) * 2;
        } else if (surfaceType >= 4) {
            this.facing = (surfaceType - 4) * 2;
        }
    }

    /**
     * Scans the tiles covered by the hit box, column by column. It returns 0 at once if any tile
     * is 0, otherwise the bottom-right tile's value. With tileWidth 16, x 40 and hitLeft/hitRight
     * -4/4 the box spans 36 to 44, which is column 2 only.
     */
    private int tileUnderBox() {
        int left = this.x + this.hitLeft;
        int right = this.x + this.hitRight;
        int top = this.y + this.hitTop;
        int bottom = this.y + this.hitBottom;
        int tLeft = left / this.level.map.tileWidth;
        int tTop = top / this.level.map.tileHeight;
        int tRight = right / this.level.map.tileWidth;
        int tBottom = bottom / this.level.map.tileHeight;
        byte result = -1;

        // Clamping makes boxes partly off the map read the edge tiles instead of indexing outside
        // the array.
        tLeft = GameUtil.clamp(tLeft, 0, this.level.map.columns - 1);
        tRight = GameUtil.clamp(tRight, 0, this.level.map.columns - 1);
        tTop = GameUtil.clamp(tTop, 0, this.level.map.rows - 1);
        tBottom = GameUtil.clamp(tBottom, 0, this.level.map.rows - 1);

        for (int col = tLeft; col <= tRight; col++) {
            for (int row = tTop; row <= tBottom; row++) {
                result = this.level.map.tiles[row * this.level.map.columns + col];
                if (result == 0) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Runs three passes over the tiles covered by the hit box. The first takes the layer from the
     * first tile 4 to 7 it meets. The second pushes the box out of blocking tiles on the edges it
     * is moving toward. The third slides around corners. Tile 0 always blocks, 9 blocks on layer 0
     * and 8 blocks on layer 2.
     */
    private void resolveCollisions() {
        this.collisionMask = 0;

        if (this.facing == 8) {
            return;
        }

        int left = this.x + this.hitLeft;
        int right = this.x + this.hitRight;
        int top = this.y + this.hitTop;
        int bottom = this.y + this.hitBottom;
        int tLeft = left / this.level.map.tileWidth;
        int tTop = top / this.level.map.tileHeight;
        int tRight = right / this.level.map.tileWidth;
        int tBottom = bottom / this.level.map.tileHeight;

        // clamp all to valid range
        int startCol = GameUtil.clamp(tLeft, 0, this.level.map.columns - 1);
        int endCol = GameUtil.clamp(tRight, 0, this.level.map.columns - 1);
        int startRow = GameUtil.clamp(tTop, 0, this.level.map.rows - 1);
        int endRow = GameUtil.clamp(tBottom, 0, this.level.map.rows - 1);

        this.collisionMask = 0;

        // detect the facing layer from layer tiles (4..7)
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                byte check = this.level.map.tiles[row * this.level.map.columns + col];
                if (check >= 4 && check < 8) {
                    this.facing = (check - 4) * 2;
                    this.collisionMask = 1;
                    break;
                }
            }
            if (this.collisionMask == 1) {
                break;
            }
        }

        this.collisionMask = 0;

        // detect collision
        for (int col = startCol; col <= endCol; col++) {
            for (int row = startRow; row <= endRow; row++) {
                byte check = this.level.map.tiles[row * this.level.map.columns + col];
                if (check == 0 || this.facing == 0 && check == 9 || this.facing == 2 && check == 8) {

                    // left edge
                    if (col == startCol && this.velX < 0) {
                        // Places the left edge on the far boundary of the blocked column: column
                        // 2, tileWidth 16 and hitLeft -4 give x 52, so the left edge is at 48.
                        this.x = (col + 1) * this.level.map.tileWidth - this.hitLeft;
                        this.collisionMask |= 4;
                    }

                    // right edge
                    if (col == endCol && this.velX > 0) {
                        // Places the right edge one pixel before the blocked column: column 5 with
                        // hitRight 4 gives x 75, so the right edge is at 79.
                        this.x = col * this.level.map.tileWidth - this.hitRight - 1;
                        this.collisionMask |= 8;
                    }

                    // top edge
                    if (row == startRow && this.velY < 0) {
                        this.y = (row + 1) * this.level.map.tileHeight - this.hitTop;
                        this.collisionMask |= 1;
                    }

                    // bottom edge
                    if (row == endRow && this.velY > 0) {
                        this.y = row * this.level.map.tileHeight - this.hitBottom - 1;
                        this.collisionMask |= 2;
                    }
                }
            }
        }

        // A blocked side whose corner tile is -1 or the passable tile for this layer (8 on layer
        // 0, 9 on layer 2) lets the object slide sideways by its leftover step. For example
        // moveStep 8 after moving 3 pixels slides 5, clamped at the row or column boundary. Only
        // the first matching corner slides, because each branch returns.
        int startTile = -1;
        byte endTile;

        // left edge blocked: topleft
        if ((this.collisionMask & 4) != 0) {
            startTile = this.level.map.tiles[startRow * this.level.map.columns + startCol];
            if (startTile == -1 || this.facing == 0 && startTile == 8 || this.facing == 2 && startTile == 9) {
                this.y -= this.moveStep - Math.abs(this.x - this.prevX);
                this.y = Math.max((startRow + 1) * this.level.map.tileHeight - this.hitBottom - 1, this.y);
                return;
            }

            // bottomleft
            endTile = this.level.map.tiles[endRow * this.level.map.columns + startCol];
            if (endTile == -1 || this.facing == 0 && endTile == 8 || this.facing == 2 && endTile == 9) {
                this.y += this.moveStep - Math.abs(this.x - this.prevX);
                this.y = Math.min(endRow * this.level.map.tileHeight - this.hitTop + 1, this.y);
                return;
            }
        }

        // right edge blocked: topright
        if ((this.collisionMask & 8) != 0) {
            startTile = this.level.map.tiles[startRow * this.level.map.columns + endCol];
            if (startTile == -1 || this.facing == 0 && startTile == 8 || this.facing == 2 && startTile == 9) {
                this.y -= this.moveStep - Math.abs(this.x - this.prevX);
                this.y = Math.max((startRow + 1) * this.level.map.tileHeight - this.hitBottom - 1, this.y);
                return;
            }

            // bottomright
            endTile = this.level.map.tiles[endRow * this.level.map.columns + endCol];
            if (endTile == -1 || this.facing == 0 && endTile == 8 || this.facing == 2 && endTile == 9) {
                this.y += this.moveStep - Math.abs(this.x - this.prevX);
                this.y = Math.min(endRow * this.level.map.tileHeight - this.hitTop + 1, this.y);
                return;
            }
        }

        // top edge blocked: upperleft
        if ((this.collisionMask & 1) != 0) {
            startTile = this.level.map.tiles[startRow * this.level.map.columns + startCol];
            if (startTile == -1 || this.facing == 0 && startTile == 8 || this.facing == 2 && startTile == 9) {
                this.x -= this.moveStep - Math.abs(this.y - this.prevY);
                this.x = Math.max(this.x, (startCol + 1) * this.level.map.tileWidth - this.hitRight - 1);
                return;
            }

            // upperright
            endTile = this.level.map.tiles[startRow * this.level.map.columns + endCol];
            if (endTile == -1 || this.facing == 0 && endTile == 8 || this.facing == 2 && endTile == 9) {
                this.x += this.moveStep - Math.abs(this.y - this.prevY);
                this.x = Math.min(this.x, endCol * this.level.map.tileWidth - this.hitLeft + 1);
                return;
            }
        }

        // bottom edge blocked: bottomleft
        if ((this.collisionMask & 2) != 0) {
            startTile = this.level.map.tiles[endRow * this.level.map.columns + startCol];
            if (startTile == -1 || this.facing == 0 && startTile == 8 || this.facing == 2 && startTile == 9) {
                this.x -= this.moveStep - Math.abs(this.y - this.prevY);
                this.x = Math.max(this.x, (startCol + 1) * this.level.map.tileWidth - this.hitRight - 1);
                return;
            }

            // bottomright
            endTile = this.level.map.tiles[endRow * this.level.map.columns + endCol];
            if (endTile == -1 || this.facing == 0 && endTile == 8 || this.facing == 2 && endTile == 9) {
                this.x += this.moveStep - Math.abs(this.y - this.prevY);
                this.x = Math.min(this.x, endCol * this.level.map.tileWidth - this.hitLeft + 1);
                return;
            }
        }
    }

    /**
     * The player uses the same tile collision as the roaming objects.
     */
    private void refreshBounds() {
        int vReach = this.reach;

        this.resolveCollisions();
    }
}
