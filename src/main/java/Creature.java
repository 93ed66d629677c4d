/**
 * An enemy (actor type 12, built from level record 5; SequenceLayer is the type-100 turret kind).
 * params: [0] faction, [3..6] bounds, [7] attack, [8] anim offset, [12/13] home (fixed), [15] score,
 * [16] loot (pickup row, -1 none), [21] kind, [25] sight, [26] attack range, [27] hp, [28] move speed (px/s),
 * [29] turn speed, [30] defence.
 * Animations (from params[8], 4 facings each as getFacingIndex): +0 idle, +4 walk, +8 attack, +12 hit, +16 dying.
 * States: 0 not set up, 1 idle/ready, 2 move, 11 attack wind-up, 13 hit, 17 dying, 104 dead.
 */
class Creature extends Actor {

    /** AI state (see class comment). */
    int state;
    /** shot built by buildFrameData, fired when the weapon delay has run. */
    int[] pendingShot;
    /** attack range (params[26]); bullets pass it as the kind to Unit.isFacing (not 11, so any side is hit). */
    int attackRange;
    /** 1 once the hero has been seen (kept in checkpoints). */
    int heroSeen;
    /** time spent in the current state, ms (kept in checkpoints). */
    int stateTimer;
    /** id of the linked actor from the level record. */
    int actorId;
    private int lastAnim = -1;

    /** Creates a Creature and inserts it into the given layer. */
    public static Actor createAndInsert(int type, int layer, int[] pos) {
        Creature creature = new Creature();
        creature.setupFrom(type, pos);
        creature.params = new int[35];
        Actor.insertIntoLayer(creature, layer);
        return creature;
    }

    public void resetState() {
        if (isDisabled()) {
            // A disabled creature goes straight to the dead state with no hp.
            health = 0;
            enterState(104);
        } else {
            resetBehavior();
            state = 1;
        }
    }

    /** Reset AI timer, target and shot; full hp unless hp was restored. */
    void resetBehavior() {
        // Health is refilled from params[27] only when spent, so a restored value is kept.
        if (health <= 0) {
            health = params[27];
        }
        attackRange = params[26];
        pendingShot = null;
        target = null;
        stateTimer = 0;
        // -1 makes the next applyAnimation set an animation whatever is playing.
        lastAnim = -1;
    }

    /** Puts the creature into the given state without AI (104 = dead). */
    void enterState(int newState) {
        state = newState;
        pendingShot = null;
        heroSeen = 0;
        stateTimer = 0;
    }

    void update() {
        // The updated flag makes a second call in the same frame do nothing.
        if (updated) {
            return;
        }
        updated = true;
        if (isDisabled()) {
            return;
        }
        advanceAnimations();
        tickTimedState();
        if (!moveStep()) {
            return;
        }
        if (state == 0) {
            resetState();
        }
        if (!isTickable()) {
            return;
        }
        stateTimer += GameScreen.frameTime;
        switch (state) {
            case 1:
            case 2:
                if (seesHero()) {
                    heroSeen = 1;
                } else if (heroSeen != 0 && !inRange(params[25] << 1)) {
                    heroSeen = 0;  // hero lost
                }
                if (heroSeen != 0 && canAct()) {
                    pendingShot = Actor.buildFrameData(this, selectAction());
                    if (pendingShot != null) {
                        setState(11);
                        break;
                    }
                }
                if (heroSeen != 0 && !inRange(params[26])) {
                    moveToward(GameScreen.hero.posX, GameScreen.hero.posY);
                } else if (heroSeen == 0 && GameScreen.approxDistance(params[12] - posX, params[13] - posY) > 1024) {
                    moveToward(params[12], params[13]);  // back home
                } else {
                    setState(1);
                }
                break;
            case 11:
                // Attack wind-up: the shot is fired only once the attack animation has finished,
                // and its timer in animFrames[slot][4] is advanced here meanwhile.
                if (!Actor.isAnimDone(this, slot)) {
                    animFrames[slot][4] += GameScreen.frameTime;
                    break;
                }
                if (pendingShot != null) {
                    Actor.fireShot(pendingShot, animFrames[slot][5], false);
                }
                pendingShot = null;
                setState(1);
                break;
            case 13:
                if (renderer.isDone()) {
                    setState(1);
                }
                break;
            case 17:
                if (renderer.isDone()) {
                    kill();
                }
                // Returns without applyAnimation; kill runs only after the dying animation is
                // done.
                return;
            default:
                break;
        }
        applyAnimation();
    }

    /** Moves toward a fixed-point position at params[28] px/s, stopping at blocked tiles. */
    private void moveToward(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        int dist = GameScreen.approxDistance(dx, dy);
        // Entered even when already at the target, so the walk group is chosen for this tick.
        setState(2);
        if (dist < 1) {
            return;
        }
        setFacingToward(dx, dy);
        // Speed is px per second scaled by frame time; at 50 ms a frame this moves a twentieth of
        // toFixed(params[28]).
        int step = GameScreen.toFixed(params[28]) * GameScreen.frameTime / 1000;
        // Clamped so the last step lands on the target instead of overshooting it.
        if (step > dist) {
            step = dist;
        }
        int newX = posX + dx * step / dist;
        int newY = posY + dy * step / dist;
        // Tries the full step, then the x part alone, then the y part alone, so the creature
        // slides along walls; with all three blocked it stays put.
        if (!GameScreen.isBlocked(Display2.fromFixed(newX), Display2.fromFixed(newY))) {
            setPixelPos(newX, newY);
        } else if (!GameScreen.isBlocked(Display2.fromFixed(newX), getScreenY())) {
            setPixelPos(newX, posY);
        } else if (!GameScreen.isBlocked(getScreenX(), Display2.fromFixed(newY))) {
            setPixelPos(posX, newY);
        }
    }

    private void setFacingToward(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            flags = dx < 0 ? 0x1010 : 0x2040;
        } else {
            flags = dy < 0 ? 0x404 : 0x900;
        }
    }

    /** Whether the hero is within the given distance in pixels. */
    private boolean inRange(int range) {
        Unit hero = GameScreen.hero;
        if (hero == null) {
            return false;
        }
        return GameScreen.approxDistance(hero.getScreenX() - getScreenX(), hero.getScreenY() - getScreenY()) <= range;
    }

    /** The hero is within sight (params[25]). */
    boolean seesHero() {
        return isActive() && !isDying() && inRange(params[25]);
    }

    /** May attack now: ticking, not hit or dying, the hero alive and within attack range (params[26]). */
    boolean canAct() {
        Unit hero = GameScreen.hero;
        if (hero == null || !isTickable() || state == 13 || isDying() || isHidden()) {
            return false;
        }
        return !hero.isDying() && inRange(params[26]);
    }

    /** Turns to the hero before a shot; the shot is a normal one (weapon delay and ammo apply). */
    boolean selectAction() {
        if (GameScreen.hero != null) {
            Actor.faceTarget(this, GameScreen.hero);
        }
        // Always false, so the AI's shot is built with false, unlike the scripted attack in
        // setAction which passes true.
        return false;
    }

    /** A valid target for the hero's shots and aiming. */
    boolean isTargetable() {
        return !isDisabled() && isActive() && !isDying() && !isHidden();
    }

    boolean isDying() {
        return state == 17 || state == 104;
    }

    boolean isHidden() {
        return hasFlag(64);
    }

    /** Hit by a bullet flying in direction dirMask: turns toward the shooter. */
    void hitFrom(int dirMask, int damage) {
        // Turns opposite to the bullet's direction, toward where it came from; other masks keep
        // the facing.
        switch (dirMask) {
            case 0x404:
                flags = 0x900;
                break;
            case 0x900:
                flags = 0x404;
                break;
            case 0x1010:
                flags = 0x2040;
                break;
            case 0x2040:
                flags = 0x1010;
                break;
            default:
                break;
        }
        takeHit(damage);
    }

    /** Takes damage less defence (params[30]); hit state, or dying at 0 hp. */
    void takeHit(int damage) {
        if (isDying() || isDisabled()) {
            return;
        }
        // Defence is subtracted first; a hit that does not exceed it removes no hp but still
        // triggers the hit state. Damage 10 against defence 3 removes 7.
        damage -= params[30];
        if (damage > 0) {
            health -= damage;
        }
        // Being hit makes the creature aware of the hero and drops any shot being prepared.
        heroSeen = 1;
        pendingShot = null;
        if (health <= 0) {
            health = 0;
            setState(17);
        } else {
            setState(13);
        }
        applyAnimation();
    }

    /** End of the dying animation: disable, count the kill, give the score, drop the loot. */
    private void kill() {
        die();
        state = 104;
        GameScreen.updateCounters(1);
        GameScreen.resultValues[3]++;
        if (GameScreen.hero != null) {
            GameScreen.hero.experience += params[15];
        }
        if (params[16] >= 0) {
            Actor.spawnDrop(params[16], getScreenX(), getScreenY());
        }
    }

    /** Script: enter the state of the given action. */
    public void setAction(int action) {
        if (action == 17) {
            health = 0;
        } else if (action == 11 && pendingShot == null) {
            pendingShot = Actor.buildFrameData(this, true);
            if (pendingShot == null) {
                // Falls back to idle when no shot could be built.
                action = 1;
            }
        }
        setState(action);
        if (renderer != null) {
            // Records what is actually playing so the next applyAnimation compares against it.
            lastAnim = renderer.getAnimation();
        }
    }

    /** AI state of an animation id (groups of 4 from params[8]). */
    int mapAction(int anim) {
        // Four ids per state: with params[8] 20, ids 28..31 map to 11; ids below params[8] or past
        // the dying group fall to idle.
        switch ((anim - params[8]) >> 2) {
            case 1:
                return 2;
            case 2:
                return 11;
            case 3:
                return 13;
            case 4:
                return 17;
            default:
                return 1;
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            stateTimer = 0;
        }
        state = newState;
    }

    private void applyAnimation() {
        int group = 0;
        int loops = -1;
        switch (state) {
            case 2:
                group = 1;
                break;
            case 11:
                group = 2;
                loops = 1;
                break;
            case 13:
                group = 3;
                loops = 1;
                break;
            case 17:
                group = 4;
                loops = 1;
                break;
            default:
                break;
        }
        int anim = getFacingIndex(params[8] + (group << 2));
        // Set only on change, so a looping or one-shot animation is not restarted every tick.
        if (anim != lastAnim) {
            setAnimFrame(anim, loops);
            lastAnim = anim;
        }
    }

    /** Foot line (screen y + sprite bottom) for params[14]. */
    int computeDepth(int bottom) {
        return getScreenY() + bottom;
    }

    void setActorId(int id) {
        actorId = id;
    }

    public void draw() {
        if (isDisabled() || isHidden() || renderer == null) {
            return;
        }
        updateScreenCoords();
        renderer.sprite.setPalette(animState);
        renderer.setPosition(screenX, screenY);
        GameScreen.drawShadow(screenX, screenY);
        renderer.draw();
    }
}
