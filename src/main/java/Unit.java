/*
 * A map unit whose update, when it is the hero and control is enabled, reads held and newly
 * pressed direction and attack keys, then scans its actor list for nearby creatures, powered
 * items, attachable objects and pickups before running a numbered state machine. Every state
 * change goes through setState2, which runs entry actions, lets finishBehavior choose the
 * animation and recomputes the per-axis slide speeds; calling it again with the same state is how
 * a push accelerates. After the switch, update turns those speeds into stepped moves that are
 * clamped to the map and undone on blocked ground. The static nearby array is filled by the scan
 * and read when state 1 is entered, so the scan has to run first in the tick. applyDamage leaves
 * in tag the number that draw floats above the sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map; when it is the local player's unit it is driven by the keys.
 * Runs its state machine in {@link #update()} and draws itself with a damage popup.
 */
public class Unit extends Actor {

    /** current state of the state machine. */
    int state;
    /** time accumulated while the unit stands still. */
    private static int idleTime = 0;
    /** facing mask last applied by setState2 (not updated in state 3). */
    private int lastMask = 0;
    /** movement speed along the X axis. */
    private int slideX = 0;
    /** movement speed along the Y axis. */
    private int slideY = 0;
    /** time spent in state 2; at 800 the unit switches to state 3. */
    private int holdTime = 0;
    /** countdown of state 5 before returning to state 0. */
    private int cooldown = 0;
    /** X direction multiplier. */
    private int dirX = 1;
    /** Y direction multiplier. */
    private int dirY = 1;
    /**
     * Compared with params[8] by isReloaded; resetState sets it to params[8], and state 9 sets it
     * to 0 when it refills animFrames[0][3].
     */
    int fireCount = 0;
    /** subtracted from incoming damage. */
    int defence = 0;
    int bonus = 0;
    int money = 0;
    int experience = 0;
    int skillLevel = 0;
    /**
     * Loaded from GameScreen.rewardTable[2] by resetState.
     */
    int startValue = 0;
    /** time left during which knockBack has no effect. */
    private int invulnerableTimer = 0;
    /** damage dealt to nearby actors on entering state 1. */
    int meleeDamage = 0;
    /**
     * Tick counter for state 7. It is zeroed on every pass through state 6, and the gun fires when
     * it is even, so on the 1st, 3rd and 5th tick and so on.
     */
    private int blinkCount = 0;
    /** frame counter of the damage popup. */
    private int popupStep = 0;
    /**
     * Set during the player scan when a live creature is within 32 or a powered item overlaps. It
     * decides whether a fresh attack press picks melee state 1 or shot state 9.
     */
    private boolean collided = false;
    /**
     * effectActive gates both tickEffect and the drawing of effect. stopEffect also drops effect,
     * so the next showEffect builds a new animation.
     */
    private boolean effectActive = false;
    private Animation effect = null;
    /**
     * A type-16 actor whose tryAttack accepted this unit during the latest scan. It is cleared at
     * the start of each player scan and consumed by state 14.
     */
    private Actor target2 = null;

    /**
     * Mask from GameScreen.blockedDirection, probed only in the free-movement states. State 11
     * compares it with input, and entering state 15 copies it into flags.
     */
    public int obstacle;
    /** distance travelled in state 15. */
    private int turnAngle;
    public static boolean frozen = false;
    /**
     * Shared by all units and refilled by each player scan. It holds at most 10 actors, and
     * addNearby drops any beyond that; entering state 1 damages whatever it holds.
     */
    private static Actor[] nearby = new Actor[10];
    private static int nearbyCount = 0;
    /**
     * lastFrame and lastDir cache the arguments finishBehavior last passed to setAnimFrame, so
     * setAnimFrame is only called when they change. resetState sets lastFrame to -1 to force a
     * reapply.
     */
    private int lastFrame;
    private int lastDir;

    /** Creates a Unit from the given params and inserts it into the given layer. */
    public static Actor createAndInsert(int kind, int layer, int[] params) {
        Unit actor = new Unit();
        actor.setupFrom(kind, params);
        Actor.insertIntoLayer(actor, layer);
        return actor;
    }

    /** Whether this is the unit the local player controls (compared by id). */
    private boolean isOwnedByPlayer() {
        // Ownership is decided by id, so any Unit sharing the hero's id counts as the player's.
        // With controlEnabled off or no hero, no unit reads keys.
        if (!GameScreen.controlEnabled) {
            return false;
        } else if (GameScreen.hero != null) {
            return GameScreen.hero.id == super.id;
        } else {
            return false;
        }
    }

    /** State 4 or state 17. */
    final boolean isDying() {
        return this.state == 4 || 17 == this.state;
    }

    /** For kind 11, whether the angle in degrees lies on the side faced by the mask; other kinds always pass. */
    public static boolean isFacing(int objectKind, int mask, int degrees) {
        // Only kind 11 is filtered, and the bounds are exclusive: with the up mask, 180 is
        // rejected while 90 and 270 pass; with the left mask, 90 is rejected while 0 and 180 pass.
        if (objectKind == 11) {
            switch (mask) {
                case 1028: // 0x404 = up
                    if (degrees > 90 && degrees < 270) {
                        return false;
                    }
                    break;
                case 2304: // 0x900 = down
                    if (degrees < 90 || degrees > 270) {
                        return false;
                    }
                    break;
                case 4112: // 0x1010 = left
                    if (degrees > 0 && degrees < 180) {
                        return false;
                    }
                    break;
                case 8256: // 0x2040 = right
                    if (degrees > 180 && degrees < 360) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Game tick: reads input for the player unit, runs the state machine and then
     * moves the unit by its slide speed, stopping at blocked positions.
     */
    final void update() {
        // The updated flag makes a second call in the same tick do nothing. It is set before the
        // disabled check, so a disabled unit is marked too.
        if (this.updated) {
            return;
        }
        this.updated = true;
        if (isDisabled()) {
            return;
        }
        // Animations, the invulnerability countdown and the timed state advance before the move
        // plan. While moveStep returns false, the rest of the tick, including input and movement,
        // is skipped.
        advanceAnimations();
        if (invulnerableTimer > 0) {
            invulnerableTimer -= GameScreen.frameTime;
        }
        tickTimedState();
        if (!moveStep()) {
            return;
        }
        if (!isTickable()) {
            return;
        }
        // dir holds a newly pressed direction and attackDir a held one. Both stay 0 for units not
        // owned by the player, so those units only run their current state and slide.
        int dir = 0;
        int attackDir = 0;
        this.collided = false;
        if (isOwnedByPlayer()) {
            dir = readDirection();
            int attackTarget = 0;
            // Held keys choose attackTarget with the priority up, down, left, right; either key of
            // each pair (1/8, 2/14, 3/10, 4/12) yields the same mask.
            if (!Display2.keyHeld(1) && !Display2.keyHeld(8)) {
                if (!Display2.keyHeld(2) && !Display2.keyHeld(14)) {
                    if (!Display2.keyHeld(3) && !Display2.keyHeld(10)) {
                        if (Display2.keyHeld(4) || Display2.keyHeld(12)) {
                            attackTarget = 8256; // 0x2040 = right
                        }
                    } else {
                        attackTarget = 4112; // 0x1010 = left
                    }
                } else {
                    attackTarget = 2304; // 0x900 = down
                }
            } else {
                attackTarget = 1028; // 0x404 = up
            }
            // attackDir carries the held direction only on ticks with no new press. The first tick
            // of a press therefore arrives as dir (a turn) and later ticks as attackDir (a push).
            attackDir = dir == 0 ? attackTarget : 0;
            this.target2 = null;
            target = null;
            Unit this2 = this;
            // Walks this unit's actor list. next is read before each actor is processed, so the
            // walk continues from the saved link.
            Actor particle = Actor.objectLists[this2.listIndex];
            Animation.setIndex(0);
            // nearby, collided, target and target2 are all rebuilt from scratch on every scan.
            clearNearby();
            while (particle != null) {
                Actor next = particle.next;
                if (!particle.isDisabled()) {
                    if (particle.type == 12) {
                        Creature monster = (Creature) particle;
                        // A creature counts only when it is not dying, not hidden, active, and
                        // within approxDistance 32 of this unit on screen.
                        if (!monster.isDying() && !monster.isHidden() && monster.isActive() && GameScreen.approxDistance(this2.getScreenX() - monster.getScreenX(), this2.getScreenY() - monster.getScreenY()) <= 32) {
                            addNearby(monster);
                            this2.collided = true;
                        }
                    } else if (particle.type == 14 && particle.isPowered()) {
                        // The item's hit-box origin is offset by its screen position. ownRect's
                        // [2] and [3] become extents by subtracting the origin, e.g. 10,20,26,52
                        // becomes 10,20,16,32.
                        int[] itemRect = particle.getHitBounds();
                        itemRect[0] = itemRect[0] + particle.getScreenX();
                        itemRect[1] = itemRect[1] + particle.getScreenY();
                        int[] ownRect = this2.getScreenBounds();
                        ownRect[2] = ownRect[2] - ownRect[0];
                        ownRect[3] = ownRect[3] - ownRect[1];
                        if (GameScreen.rectsIntersect(itemRect, ownRect)) {
                            addNearby(particle);
                            this2.collided = true;
                        }
                    } else if (particle.type == 30 && particle.tag == 0) {
                        if (GameScreen.boxesIntersect(particle.getHitBounds(), particle, this2.collisionBox, this2)) {
                            this2.target = particle;
                        }
                        this2.showEffect(83);
                    } else if (this2.target2 == null && particle.type == 16 && particle.tryAttack(this2)) {
                        this2.target2 = particle;
                    }
                }
                particle = next;
            }
            // Without a target the overlay stops, except in state 18. With a target, key 16
            // pressed outside states 6 and 7 attaches the unit and returns before the state switch
            // and movement.
            if (target == null) {
                if (state != 18) {
                    stopEffect();
                }
            } else if (state != 6 && state != 7 && Display2.isKeyPressed(16)) {
                setState2(6);
                stopEffect();
                return;
            }
            // The obstacle probe runs only in the free states not listed here. A positive mask
            // from blockedDirection within 32 diverts to state 11.
            if (state != 11 && state != 9 && state != 1 && state != 10 && state != 12 && state != 15 && state != 6 && state != 7 && state != 4 && state != 17 && state != 13) {
                int sx = getScreenX();
                int sy = getScreenY();
                this.obstacle = GameScreen.blockedDirection(sx, sy, 32);
                if (this.obstacle > 0) {
                    setState2(11);
                }
            }
        }
        // The labelled block lets a state break straight to movement. States 0 and 5 use a plain
        // break to reach the input handling after the switch.
        states: {
            switch (this.state) {
                case 0:
                    break;
                case 1: {
                    if (renderer.isDone()) {
                        setState2(0);
                    }
                    break states;
                }
                case 2: {
                    // holdTime stops growing once it passes 800, so it ends between 801 and 800 +
                    // frameTime.
                    if (this.holdTime <= 800) {
                        this.holdTime += GameScreen.frameTime;
                    }
                    // While animation 49 plays in state 2, the overlay is advanced. Releasing then
                    // moves to state 18 with animation 48.
                    if (renderer.getAnimation() == 49) {
                        tickEffect();
                    }
                    // 3332 is 1028|2304 (up|down) and 12368 is 4112|8256 (left|right). The push
                    // continues unless the held direction and the facing together contain both
                    // opposite masks: facing up while holding down gives 3332, which fails.
                    // Re-entering state 2 each tick is what accelerates the slide in setState2.
                    if (attackDir != 0 && (((attackDir | this.flags) & 3332) ^ 3332) != 0 && (((attackDir | this.flags) & 12368) ^ 12368) != 0) {
                        setFacing(attackDir);
                        setState2(2);
                    } else if (renderer.getAnimation() == 49) {
                        setState2(18);
                        setAnimFrame(48, -1);
                    } else if (holdTime >= 800) {
                        setState2(3);
                    } else {
                        setState2(5);
                    }
                    break states;
                }
                case 3: {
                    // With no push, state 3 keeps re-entering itself, and setState2 subtracts 10
                    // per tick, e.g. 21, 11, 1, 0. Once both speeds reach 0, the unit waits 8
                    // ticks in state 5.
                    if (attackDir == 0) {
                        if (dir != 0) {
                            setFacing(dir);
                        }
                        if (this.slideX == 0 && this.slideY == 0) {
                            this.cooldown = 8;
                            setState2(5);
                        } else {
                            setState2(3);
                        }
                        break states;
                    }
                    // A new push during the glide restores full speed 21 on the pushed axis before
                    // entering state 2, so acceleration does not restart from the decayed speed.
                    setFacing(attackDir);
                    if ((this.flags & 12368) != 0) {
                        this.slideX = 21;
                    }
                    if ((this.flags & 3332) != 0) {
                        this.slideY = 21;
                    }
                    setState2(2);
                    break states;
                }
                case 4: {
                    if (renderer.isDone()) {
                        GameScreen.runGameOverEvent();
                    }
                    break states;
                }
                // State 5 counts down and then also takes new input like state 0.
                case 5: {
                    // When cooldown is 0 on entry, state 5 never ends by itself; only the input
                    // handling after the switch changes it.
                    if (this.cooldown > 0) {
                        this.cooldown--;
                        if (this.cooldown <= 0) {
                            setState2(0);
                        }
                    }
                    break;
                }
                case 6: {
                    // Zeroing blinkCount here makes each firing sequence in state 7 shoot on its
                    // first tick.
                    this.blinkCount = 0;
                    stopEffect();
                    int moveDir = readDirection();
                    if (isPressingAttack()) {
                        setState2(7);
                        break states;
                    }
                    if (wasPressingAttack()) {
                        setState2(7);
                        break states;
                    }
                    // Key 16 again detaches the unit: slot returns to 0 and target.applyOffset is
                    // applied with this unit.
                    if (Display2.isKeyPressed(16)) {
                        setState2(0);
                        this.slot = 0;
                        target.applyOffset(this);
                        break states;
                    }
                    if (moveDir != 0) {
                        // Turning while attached rotates the target too. Its animation is rounded
                        // down to a multiple of 4 (e.g. 46 becomes 44) as the base for
                        // getFacingIndex, and its collision box is rebuilt.
                        target.flags = moveDir;
                        target.setAnimFrame(getFacingIndex(target.renderer.getAnimation() / 4 << 2), -1);
                        target.computeCollisionBox();
                        this.flags = moveDir;
                        // while attached, the unit itself does not slide along the pressed axis
                        if ((this.flags & 4112) != 0) {
                            this.dirX = 0;
                        } else if ((this.flags & 8256) != 0) {
                            this.dirX = 0;
                        }
                        if ((this.flags & 1028) != 0) {
                            this.dirY = 0;
                        } else if ((this.flags & 2304) != 0) {
                            this.dirY = 0;
                        }
                        // flags now differ from lastMask, so this call reruns the attach entry and
                        // re-copies the position from the target.
                        setState2(6);
                    }
                    break states;
                }
                // State 7 fires the mounted gun every other tick until its firing animation is done.
                case 7: {
                    stopEffect();
                    // The gun fires on even values of blinkCount until the target's animation
                    // ends, then the unit returns to state 6.
                    if (target.renderer.isDone()) {
                        setState2(6);
                    } else if (this.blinkCount % 2 == 0) {
                        Actor.fireWeapon(this, false);
                    }
                    this.blinkCount++;
                    break states;
                }
                case 9:
                case 10: {
                    if (renderer.isDone()) {
                        // Both entry paths leave slot at 0, so state 9 reads animFrames[0][5]
                        // while state 10 reads row 1 explicitly.
                        int aType = animFrames[slot][5];
                        if (state == 10) {
                            aType = animFrames[1][5];
                            if (animFrames[1][2] > 0) {
                                animFrames[1][2]--;
                            }
                        } else {
                            // State 9 spends animFrames[0][3]. When it hits 0, [0][2] is
                            // decremented if positive and [0][3] is refilled from
                            // getWeaponValue(weapon, 8): e.g. 1 and 3 become 0, then a refill with
                            // [0][2]=2. At exactly 1, both are zeroed and timed state 137 runs for
                            // 2500; a [0][2] of 0 refills without decrementing.
                            animFrames[0][3] = animFrames[0][3] - 1;
                            if (animFrames[0][3] > 0) {
                            } else if (animFrames[slot][2] - 1 != 0) {
                                if (animFrames[slot][2] > 0) {
                                    animFrames[slot][2]--;
                                }
                                final int weapon = animFrames[0][0];
                                animFrames[0][3] = GameScreen.getWeaponValue(weapon, 8);
                                fireCount = 0;
                                // Timed state 58 starts only when params[8] is nonzero, and lasts
                                // params[8].
                                if (params[8] != 0) {
                                    setTimedState(58, params[8], 0, 0);
                                }
                            } else {
                                animFrames[slot][2] = 0;
                                animFrames[slot][3] = 0;
                                setTimedState(137, 2500, 0, 0);
                            }
                        }
                        // The shot fires once the animation ends, refill or not, using the auxData
                        // built when the state was entered.
                        GameScreen.playEffect(4);
                        Actor.fireShot(this.auxData, aType, false);
                        setState2(0);
                    }
                    break states;
                }
                // State 11: an obstacle mask was found in front of the unit.
                case 11: {
                    // Every mask readDirection returns shares bits with 15711, so any new press
                    // turns the unit. Turning away from the obstacle leaves through state 12;
                    // turning to face it only refreshes the animation.
                    if ((dir & 15711) != 0) {
                        setFacing(dir);
                        if (this.flags != this.obstacle) {
                            setState2(12);
                        } else {
                            finishBehavior();
                        }
                        break states;
                    }
                    // Pushing into the obstacle probes for collision value 237 three tiles beyond
                    // it, at the unit's centre and at -8 and +7 pixels across the push. If none of
                    // the three hits, the unit passes over it in state 15.
                    if (attackDir == this.obstacle) {
                        boolean blocked = false;
                        switch (this.obstacle) {
                            case 1028: { // 0x404 = up
                                int distance = 3;
                                int tx = GameScreen.toTile(this.getScreenX());
                                int ty = GameScreen.toTile(this.getScreenY()) - distance;
                                blocked = GameScreen.hasCollision(tx, ty, 237);
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX() - 8), GameScreen.toTile(this.getScreenY()) - distance, 237);
                                }
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX() + 7), GameScreen.toTile(this.getScreenY()) - distance, 237);
                                }
                                break;
                            }
                            case 2304: { // 0x900 = down
                                int distance2 = 3;
                                blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX()), GameScreen.toTile(this.getScreenY()) + distance2, 237);
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX() - 8), GameScreen.toTile(this.getScreenY()) + distance2, 237);
                                }
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX() + 7), GameScreen.toTile(this.getScreenY()) + distance2, 237);
                                }
                                break;
                            }
                            case 4112: { // 0x1010 = left
                                int distance3 = 3;
                                int tx2 = GameScreen.toTile(this.getScreenX()) - distance3;
                                int ty2 = GameScreen.toTile(this.getScreenY());
                                blocked = GameScreen.hasCollision(tx2, ty2, 237);
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX()) - distance3, GameScreen.toTile(this.getScreenY() - 8), 237);
                                }
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX()) - distance3, GameScreen.toTile(this.getScreenY() + 7), 237);
                                }
                                break;
                            }
                            case 8256: { // 0x2040 = right
                                int distance4 = 3;
                                int tx3 = GameScreen.toTile(this.getScreenX()) + distance4;
                                int ty3 = GameScreen.toTile(this.getScreenY());
                                blocked = GameScreen.hasCollision(tx3, ty3, 237);
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX()) + distance4, GameScreen.toTile(this.getScreenY() - 8), 237);
                                }
                                if (!blocked) {
                                    blocked = GameScreen.hasCollision(GameScreen.toTile(this.getScreenX()) + distance4, GameScreen.toTile(this.getScreenY() + 7), 237);
                                }
                                break;
                            }
                        }
                        if (!blocked) {
                            setState2(15); // the tiles behind the obstacle are free
                        }
                        break states;
                    }
                    if (attackDir != 0) {
                        setFacing(attackDir);
                        if (this.flags != this.obstacle) {
                            setState2(12);
                        } else {
                            finishBehavior();
                        }
                        break states;
                    }
                    // Otherwise state 11 accepts the same melee, shot and key-6 inputs as the free
                    // states.
                    if (isPressingAttack()) {
                        if (this.collided) {
                            setState2(1);
                        } else {
                            setState2(9);
                        }
                        break states;
                    }
                    if (wasPressingAttack()) {
                        setState2(9);
                        break states;
                    }
                    if (Display2.isKeyPressed(6) && animFrames[1][2] != 0) {
                        setState2(10);
                    }
                    break states;
                }
                case 12: {
                    // Re-entering 12 each tick drives the slide acceleration, as in state 2, until
                    // the animation finishes.
                    setState2(12);
                    if (renderer.isDone()) {
                        setState2(0);
                    }
                    break states;
                }
                case 13: {
                    // This state resolves after one tick: a unit with no health goes to 17, an
                    // attached one returns to 6, and any other goes to 0 with its facing
                    // reapplied.
                    if (this.health <= 0) {
                        setState2(17);
                    } else if (isAttached()) {
                        setState2(6);
                    } else {
                        setFacing(this.flags);
                        setState2(0);
                    }
                    break states;
                }
                case 14: {
                    if (this.target2 != null) {
                        Actor item = this.target2;
                        if (item != null) {
                            // The pickup's params[6] selects a row read through getEnemyValue, and
                            // column 2 picks the effect. Type 0 heals params[3] times columns 5
                            // and 6 over 100: a maximum of 200 with 5×5 heals 50, clamped to the
                            // maximum.
                            int descriptor = item.params[6];
                            int type = GameScreen.getEnemyValue(descriptor, 2);
                            if (type == 0) {
                                int healPercent = GameScreen.getEnemyValue(descriptor, 5) * GameScreen.getEnemyValue(descriptor, 6);
                                addHealth2(params[3] * healPercent / 100);
                            } else if (type == 4) {
                                GameScreen.resultValues[1]++;
                                GameScreen.triggerEvent(2);
                            } else if (type == 2) {
                                // Type 2 advances the hero's slot 1 or slot 0 by column 5, and
                                // only for descriptors 1 and 2.
                                int clips = GameScreen.getEnemyValue(descriptor, 5);
                                if (descriptor == 1) {
                                    Actor.advanceAnim(GameScreen.hero, 1, clips);
                                } else if (descriptor == 2) {
                                    Actor.advanceAnim(GameScreen.hero, 0, clips);
                                }
                            }

                            // A non-negative column 3 shows string 35, formatted with the coloured
                            // name, for 3000, with the sprite and animation from columns 0 and 1.
                            int nameTextId = GameScreen.getEnemyValue(descriptor, 3);
                            if (nameTextId >= 0) {
                                int iconSprite = GameScreen.getEnemyValue(descriptor, 0);
                                int iconAnim = GameScreen.getEnemyValue(descriptor, 1);
                                GameScreen.showMessageText(Display2.formatText(Display2.getString(35), GameScreen.colorText(Display2.getString(nameTextId), 8, 1)), 3000, GameScreen.sprites[iconSprite], iconAnim);
                            }

                            // The pickup's trigger actions run before it is removed with die.
                            // State 0 follows even when target2 was null.
                            Actor.runTriggerActions(item.params[4], item.params[5], item.params[3], -1, -1);
                            item.die();
                        }
                    }
                    setState2(0);
                    break states;
                }
                case 15: {
                    // The unit moves a fixed 1536 per tick along the facing copied from obstacle
                    // on entry, independent of frameTime. It lands (posZ 0, state 0) only once
                    // turnAngle exceeds toFixed(48) on an unblocked spot; over blocked ground it
                    // keeps moving.
                    int factor = GameScreen.toFixed(48);
                    switch (this.flags) {
                        case 1028: // 0x404 = up
                            posY -= 1536;
                            break;
                        case 2304: // 0x900 = down
                            posY += 1536;
                            break;
                        case 4112: // 0x1010 = left
                            posX -= 1536;
                            break;
                        case 8256: // 0x2040 = right
                            posX += 1536;
                            break;
                    }
                    this.turnAngle += 1536;
                    int sx = getScreenX();
                    int sy = getScreenY();
                    if (!GameScreen.isBlocked(sx, sy) && this.turnAngle > factor) {
                        posZ = 0;
                        setState2(0);
                    }
                    Actor.tickAnim(this);
                    break states;
                }
                case 17: {
                    // State 17 waits for its animation before state 4, which in turn waits for its
                    // own animation before the game-over event.
                    if (renderer.isDone()) {
                        setState2(4);
                    }
                    break states;
                }
                case 18: {
                    tickEffect();
                    // Of the four masks, only the right mask shares bits with 8256, so only a held
                    // right push returns from 18 to state 2 with animation 49.
                    if ((attackDir & 8256) != 0) {
                        setState2(2);
                        setAnimFrame(49, -1);
                    }
                    break states;
                }
                default:
                    break states;
            }
            // States 0 and 5 take new input here.
            if (renderer.getAnimation() == 48) {
                setState2(18);
                setAnimFrame(48, -1);
            } else {
                if (this.target2 != null) {
                    setState2(14);
                } else if (attackDir != 0) {
                    setFacing(attackDir);
                    setState2(2);
                } else if (dir != 0) {
                    setFacing(dir);
                    // Re-entering the same state with new flags reruns entry and finishBehavior,
                    // so a turn updates the animation without moving.
                    setState2(this.state);
                } else if (isPressingAttack()) {
                    if (this.collided) {
                        setState2(1);
                    } else {
                        setState2(9);
                    }
                } else if (wasPressingAttack()) {
                    setState2(9);
                }
                if (Display2.isKeyPressed(6) && animFrames[1][2] != 0) {
                    setState2(10);
                }
            }
        }
        Unit self = this;
        int frameTime2 = GameScreen.frameTime;
        if (self.slideX == 0 && self.slideY == 0) {
            Unit.idleTime += frameTime2;
        } else {
            Unit.idleTime = 0;
        }
        tickEffect();
        int flags = self.flags;
        int spX = self.slideX;
        // Each axis covers frameTime times its speed, moved in steps of at most 2048: frameTime
        // 100 at speed 21 gives 2100, moved as 2048 and then 52.
        int sxx = frameTime2 * spX;
        int remainingY = frameTime2 * self.slideY;
        boolean finished = false;
        // move in steps of at most 2048 per axis so that blocked tiles are not skipped
        while (sxx > 0 || remainingY > 0) {
            // tileX and tileY keep the integer position from before the step. The new position is
            // clamped to stay 8 from every map edge.
            int tileX = GameScreen.toInt(self.posX);
            int tileY = GameScreen.toInt(self.posY);
            final int stepX = sxx > 2048 ? 2048 : sxx;
            final int stepY = remainingY > 2048 ? 2048 : remainingY;
            int newPosX = self.posX + stepX * self.dirX;
            int newPosY = self.posY + stepY * self.dirY;
            if (GameScreen.toInt(newPosX) < 8) {
                newPosX = GameScreen.toFixed(8);
            } else if (GameScreen.toInt(newPosX) > GameScreen.getMapWidth() - 8) {
                newPosX = GameScreen.toFixed(GameScreen.getMapWidth() - 8);
            }
            if (GameScreen.toInt(newPosY) < 8) {
                newPosY = GameScreen.toFixed(8);
            } else if (GameScreen.toInt(newPosY) > GameScreen.getMapHeight() - 8) {
                newPosY = GameScreen.toFixed(GameScreen.getMapHeight() - 8);
            }
            self.setPixelPos(newPosX, newPosY);
            // On the faced axis, the kept coordinate is snapped through toTile and fromTile plus
            // 8.
            if ((flags & 1028) != 0) {
                tileY = GameScreen.fromTile(GameScreen.toTile(tileY)) + 8;
            }
            if ((flags & 2304) != 0) {
                tileY = GameScreen.fromTile(GameScreen.toTile(tileY)) + 8;
            }
            if ((flags & 4112) != 0) {
                tileX = GameScreen.fromTile(GameScreen.toTile(tileX)) + 8;
            }
            if ((flags & 8256) != 0) {
                tileX = GameScreen.fromTile(GameScreen.toTile(tileX)) + 8;
            }
            // cheatExtraEnabled skips the collision check, so the unit moves through blocked
            // positions.
            if (!GameScreen.cheatExtraEnabled) {
                int sx = self.getScreenX();
                int sy = self.getScreenY();
                // On a blocked step, the unit first undoes only the axis across its facing,
                // restoring the raw old value there, if that spot is free. Otherwise it restores
                // both axes with the faced one snapped; the remaining distance is dropped.
                if (GameScreen.isBlocked(sx, sy)) {
                    if ((flags & 12368) != 0 && !GameScreen.isBlocked(self.getScreenX(), tileY)) {
                        self.setTileY(tileY);
                    } else if ((flags & 3332) != 0 && !GameScreen.isBlocked(tileX, self.getScreenY())) {
                        self.setTileX(tileX);
                    } else {
                        self.setTilePos(tileX, tileY);
                    }
                    // runBehavior runs exactly once per moving tick: here on a blocked step, or
                    // after the loop otherwise.
                    self.runBehavior();
                    finished = true;
                    break;
                }
            }
            sxx -= stepX;
            remainingY -= stepY;
        }
        if (!finished) {
            self.runBehavior();
        }
        Actor.tickAnim(this);
    }

    /** Whether the fire count has reached params[8]. */
    public final boolean isReloaded() {
        return fireCount >= super.params[8];
    }

    /** Reset instance state on slot reuse (restart). */
    public final void resetState() {
        // setState2 runs before lastFrame is set to -1, so the closing finishBehavior reapplies
        // the animation. fireCount = params[8] makes isReloaded true at once.
        state = 0;
        lastMask = 0;
        slideX = 0;
        slideY = 0;
        holdTime = 0;
        dirX = 1;
        dirY = 1;
        super.params[0] = 0;
        super.params[1] = 0;
        setState2(state);
        lastFrame = -1;
        finishBehavior();
        slot = 0;
        fireCount = super.params[8];
        this.startValue = GameScreen.rewardTable[2];
        this.meleeDamage = GameScreen.rewardTable[10];
    }

    /** Damage — subtract health clamping to 0; returns false if noDamage flag is active. */
    private boolean applyDamage(int damage) {
        // With cheatEnabled, all damage does nothing, including negative amounts passed through
        // addHealth.
        if (GameScreen.cheatEnabled) {
            return false;
        } else {
            // After defence, damage varies by up to damage>>3 either way: 40 against defence 5
            // gives 35 plus randomInt(-5, 5). The result is stored in tag for the popup; a
            // negative result raises health and shows nothing, because draw requires tag > 0.
            int factor = damage - this.defence + Display2.randomInt(-(damage >> 3), damage >> 3);
            this.tag = factor;
            this.popupStep = 0;
            this.health -= this.tag;
            if (this.health < 0) {
                this.health = 0;
            }
            return true;
        }
    }

    /** Takes damage and switches to state 13, unless invulnerable or stunned. */
    final boolean knockBack(int damage) {
        // Invulnerability and dying block the hit. Otherwise health may reach 0 here, and state 13
        // routes that to state 17 on the next tick.
        if (this.invulnerableTimer > 0) {
            return false;
        } else if (isDying()) {
            return false;
        } else {
            applyDamage(damage);
            setState2(13);
            return true;
        }
    }

    /** Add health — clamped to params[3]. */
    private boolean addHealth2(int amount) {
        // Always returns true. The clamp caps healing, e.g. 180 + 50 with a maximum of 200 gives
        // 200.
        this.health += amount;
        if (this.health > super.params[3]) {
            this.health = super.params[3];
        }
        return true;
    }

    /** False in states 12, 15, 17 and 4. */
    final boolean canAct() {
        return this.state != 12 && this.state != 15 && this.state != 17 && this.state != 4;
    }

    /** Keeps the hero inside the bounds box. */
    private void runBehavior() {
        if (GameScreen.hero == this) {
            // Only the hero is clamped; other units pass through unchanged.
            GameScreen.clampToBounds(this);
        }
    }

    /** Sets the facing mask and the matching direction multipliers (−1 or +1). */
    private void setFacing(int mask) {
        // Only axes present in the mask update their multiplier: a mask with no horizontal bit
        // leaves dirX as it was, and 0 leaves both.
        this.flags = mask;
        if ((this.flags & 4112) != 0) {
            this.dirX = -1;
        } else if ((this.flags & 8256) != 0) {
            this.dirX = 1;
        }
        if ((this.flags & 1028) != 0) {
            this.dirY = -1;
        } else if ((this.flags & 2304) != 0) {
            this.dirY = 1;
        }
    }

    /** Revives the unit at full health with 2000 of invulnerability time. */
    final void respawn() {
        if (isAttached()) {
            // An attached unit lets go first: the target's animation plays and slot returns to 0.
            this.target.playAnimation();
            this.slot = 0;
        }
        GameScreen.resultValues[5] = GameScreen.resultValues[5] + 1;
        setState2(0);
        // Adding params[3] and clamping to params[3] always brings health to exactly the maximum.
        addHealth2(this.params[3]);
        this.invulnerableTimer = 2000;
        // Timed state 76 lasts as long as the invulnerability, 2000.
        setTimedState(76, this.invulnerableTimer, 0, 0);
    }

    /** Attached to the target (slot 2). */
    private boolean isAttached() {
        return this.slot == 2 && this.target != null;
    }

    static void clearNearby() {
        nearbyCount = 0;
        if (nearby == null) {
            return;
        } else {
            for (int i = 0; i < nearby.length; i++) {
                nearby[i] = null;
            }
        }
    }

    private static void addNearby(Actor actor) {
        if (nearbyCount < nearby.length) {
            nearby[nearbyCount++] = actor;
        }
    }

    final void setState2(int stateId) {
        // The loop makes one entry pass, plus one retry with state 0 when state 9 or 10 cannot
        // build auxData. Entry is skipped when both state and facing are unchanged, but the speed
        // update below always runs.
        while (this.state != stateId || lastMask != flags) {
            switch (stateId) {
                case 1: {
                    // Every collected actor takes meleeDamage once: creatures through takeHit,
                    // others through takeDamage.
                    int damage = this.meleeDamage;
                    for (int i = 0; i < nearby.length; i++) {
                        Actor entity = nearby[i];
                        if (entity != null) {
                            if (entity.type == 12) {
                                ((Creature) entity).takeHit(damage);
                            } else {
                                entity.takeDamage(damage);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (stateId != this.state) {
                        this.holdTime = 0;
                    }
                    break;
                }
                case 6: {
                    this.flags = this.target.flags;
                    this.target.copyPosWithOffset(this);
                    Actor.initAnimSlot(this, 10);
                    this.slot = 2;
                    this.target.playAnimation();
                    break;
                }
                case 7: {
                    target.playAltAnimation();
                    break;
                }
                case 10: {
                    // State 10 falls through to 9, so slot 1 is in effect while buildFrameData
                    // runs, and slot returns to 0 afterwards.
                    this.slot = 1;
                }
                case 9: {
                    this.auxData = Actor.buildFrameData(this, false);
                    this.slot = 0;
                    if (this.auxData == null) {
                        stateId = 0;
                        continue;
                    }
                    break;
                }
                case 13: {
                    if (this.slot == 1) {
                        this.slot = 0;
                    }
                    break;
                }
                case 15: {
                    this.flags = this.obstacle;
                    turnAngle = 0;
                    this.posZ = GameScreen.toFixed(1);
                    break;
                }
                case 17: {
                    GameScreen.playEffect(7);
                    break;
                }
                case 18: {
                    this.showEffect(82);
                    break;
                }
            }
            this.state = stateId;
            finishBehavior();
            // State 3 leaves lastMask alone, so a facing change during the glide reruns entry on
            // each call.
            if (this.state != 3) {
                lastMask = flags;
            }
            break;
        }
        // Speeds cap at 20/21 on one axis and 13/14 for diagonal facing. States other than 2, 12,
        // 3 and 14 zero both speeds and return; state 14 keeps them.
        int maxA = 20, maxB = 20, maxC = 21, maxD = 21;
        if ((flags & 3332) != 0 && (flags & 12368) != 0) {
            maxA = 13;
            maxB = 13;
            maxC = 14;
            maxD = 14;
        }
        int dx = 0, dy = 0, clipC = 0, clipD = 0;
        switch (this.state) {
            case 2:
            case 12:
                clipC = maxC;
                clipD = maxD;
                // The faced axis gains maxA or maxB, while the other axis is cancelled by
                // subtracting its own speed.
                if ((flags & 12368) != 0) {
                    dx = maxA;
                } else {
                    dx = 0 - slideX;
                }
                if ((flags & 3332) != 0) {
                    dy = maxB;
                } else {
                    dy = 0 - slideY;
                }
                break;
            case 3:
                clipC = maxC;
                clipD = maxD;
                dx = -10;
                dy = -10;
                break;
            case 14:
                break;
            default:
                slideX = 0;
                slideY = 0;
                return;
        }
        slideX += dx;
        if (slideX < 0) {
            slideX = 0;
        }
        if (slideX > clipC) {
            slideX = clipC;
        }
        slideY += dy;
        if (slideY < 0) {
            slideY = 0;
        }
        // An overflowing vertical speed drops to 85 percent of the cap instead of the cap: 20,
        // then 40 becomes 17, and each later 37 becomes 17 again. Vertical pushes therefore settle
        // at 17 against 21 horizontally, and at 11 against 14 on diagonals.
        if (slideY > clipD) {
            slideY = clipD * 85 / 100;
        }
    }

    /** Picks the animation for the current state and applies it if it changed. */
    private void finishBehavior() {
        // States without a case, such as 18, fall back to frame 0 with -1, not passed through
        // getFacingIndex. Callers entering 18 set animation 48 right after.
        int int1 = 0;
        int int2 = -1;
        switch (this.state) {
            case 0:
            case 5:
                int1 = getFacingIndex(0);
                break;
            case 1:
                int1 = getFacingIndex(8);
                int2 = 1;
                break;
            case 2:
                int1 = getFacingIndex(4);
                break;
            case 3:
                int1 = getFacingIndex(4);
                break;
            case 4:
                int1 = getFacingIndex(28);
                int2 = 1;
                break;
            case 6:
                int1 = getFacingIndex(44);
                int2 = -1;
                break;
            case 7:
                int1 = getFacingIndex(44);
                int2 = -1;
                break;
            case 9:
                int1 = getFacingIndex(12);
                int2 = 1;
                break;
            case 10:
                int1 = getFacingIndex(16);
                int2 = 1;
                break;
            case 11:
                int1 = getFacingIndex(36);
                int2 = -1;
                break;
            case 12:
                int1 = getFacingIndex(40);
                int2 = 1;
                break;
            case 13:
                int1 = getFacingIndex(20);
                int2 = 1;
                break;
            case 14:
                int1 = getFacingIndex(0);
                int2 = 1;
                break;
            case 15:
                int1 = getFacingIndex(32);
                int2 = 1;
                break;
            case 17:
                int1 = getFacingIndex(24);
                int2 = 1;
                break;
            default:
                break;
        }
        if (this.lastFrame != int1 || this.lastDir != int2) {
            this.setAnimFrame(int1, int2);
            this.lastFrame = int1;
            this.lastDir = int2;
        }
    }

    // Reads the newly pressed direction key as a facing mask, or 0 if none.

    private static int readDirection() {
        int inputMask = 0;

        // In state 11 the player's diagonal keys suppress direction input.
        if (GameScreen.hero.state == 11) {
            if (Display2.isKeyPressed(7) || Display2.isKeyPressed(9) || Display2.isKeyPressed(13) || Display2.isKeyPressed(15)) {
                return 0;
            }
        }

        // Same priority as the held-key scan in update (up, down, left, right), but for new
        // presses only.
        if (!Display2.isKeyPressed(1) && !Display2.isKeyPressed(8)) {
            if (!Display2.isKeyPressed(2) && !Display2.isKeyPressed(14)) {
                if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10)) {
                    if (Display2.isKeyPressed(4) || Display2.isKeyPressed(12)) {
                        inputMask = 8256; // 0x2040 = right
                    }
                } else {
                    inputMask = 4112; // 0x1010 = left
                }
            } else {
                inputMask = 2304; // 0x900 = down
            }
        } else {
            inputMask = 1028; // 0x404 = up
        }

        return inputMask;
    }

    private boolean isPressingAttack() {
        if (!this.isOwnedByPlayer()) {
            return false;
        } else {
            // A fresh press of key 5 or 11. Callers test this before wasPressingAttack, so only a
            // fresh press can choose melee.
            return !Display2.isKeyPressed(5) && !Display2.isKeyPressed(11) ? false : true;
        }
    }

    private boolean wasPressingAttack() {
        if (!this.isOwnedByPlayer()) {
            return false;
        }
        return !Display2.keyHeld(5) && !Display2.keyHeld(11) ? false : true;
    }

    private void showEffect(int anim) {
        // The animation is built once per activation. A later call with a different animation
        // keeps the existing one until stopEffect clears it, e.g. 83 from the scan stays if state
        // 18 is entered without a stop.
        if (this.effect == null) {
            this.effect = new Animation();
            this.effect.setSprite(GameScreen.sprites[20]);
            this.effect.setAnimation(anim, -1);
        }
        this.effectActive = true;
    }

    private void stopEffect() {
        this.effectActive = false;
        this.effect = null;
    }

    private void tickEffect() {
	if (!this.effectActive || this.effect == null) {
		return;
	}
	this.effect.update(GameScreen.frameTime);
	}
	 final void die() {
		super.die();
		// With health 0, state 4 waits for its animation and then runs the game-over event.
		health = 0;
		setState2(4);
	}

    final void addHealth(int amount) {
        // Zero does nothing. Negative amounts go through applyDamage, so defence, variance and
        // cheatEnabled all apply.
        if (amount > 0) {
            addHealth2(amount);
        } else if (amount < 0) {
            applyDamage(-amount);
        }
    }
    
    final void setTarget(int x, int y, int arg2, int arg3) {
        super.setTarget(x, y, arg2, arg3);
        // A target to the right and below gives 8192|2048, a diagonal that caps speeds at 13/14.
        // Equal coordinates give 0, so state 2 cancels both speeds.
        int mask = 0;
        if (x > getScreenX()) {
            mask = 8192; // 0x2000 = H_RIGHT
        } else if (x < getScreenX()) {
            mask = 4096; // 0x1000 = H_LEFT
        }
        if (y > getScreenY()) {
            mask |= 2048; // 0x800 = V_DOWN
        } else if (y < getScreenY()) {
            mask |= 1024; // 0x400 = V_UP
        }
        setFacing(mask);
        setState2(2);
    }

    final boolean moveStep() {
        // Without a plan the tick proceeds. With one, a true result from the base step also resets
        // the unit to state 0.
        if (movePlan == null) {
            return true;
        }
        boolean bl = super.moveStep();
        if (bl) {
            setState2(0);
        }
        return bl;
    }

    public final void draw() {
        if (isDisabled()) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        this.updateScreenCoords();
        renderer.sprite.setPalette(this.animState);
        renderer.setPosition(this.screenX, this.screenY);
        GameScreen.drawShadow(this.screenX, this.screenY);
        renderer.draw();
        Unit self = this;
        if (self.effectActive && self.effect != null) {
            // The overlay is placed 70 above the unit, relative to the camera, while the sprite
            // uses screenX/screenY from updateScreenCoords.
            self.effect.setPosition(
                self.getScreenX() - GameScreen.toInt(GameScreen.cameraX),
                self.getScreenY() - GameScreen.toInt(GameScreen.cameraY) - 70
            );
            self.effect.draw();
        }
        Unit self1 = this;
        // The popup is drawn for 8 frames, rising 2 per frame from 50 to 64 above the unit, then
        // cleared. applyDamage restarts it at step 0.
        if (self1.tag > 0) {
            GameScreen.sprites[5].setPalette(9);
            Sprite font = GameScreen.sprites[5];
            Graphics g = Display2.graphics;
            String tag = new StringBuffer().append("-").append(self1.tag).toString();
            int x = self1.screenX;
            int y = self1.screenY - 50 - (self1.popupStep << 1);
            font.drawString(g, tag, x, y, 0, true);
            self1.popupStep++;
            if (self1.popupStep >> 3 > 0) {
                self1.tag = 0;
                self1.popupStep = 0;
            }
        }
    }
}
