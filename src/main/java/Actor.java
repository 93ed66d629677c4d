/**
 * Models the game's world objects. Each Actor sits in one of two doubly linked layer lists
 * (objectLists), is ticked by updateAll and is drawn by drawVisible or drawForeground. Behaviour
 * is chosen by the integer type, with per-type data in params and status bits in stateBits; update
 * dispatches on type for area exits (18), trigger zones (20, 21, 61), damageable objects (14) and
 * projectiles (90). Positions are fixed-point and converted to pixels with Display2.fromFixed, and
 * the position setters set bit 1 so updateAll re-sorts a moved actor. Weapon slots in animFrames
 * feed buildFrameData and fireShot, which spawn type 90 projectiles driven by runBehavior,
 * setPhase, moveAlongPath and tryHit; drawTooltips, buildFrameData and checkTrigger read the
 * sortBuffer and enemies arrays filled by the last drawVisible.
 */
class Actor {

    /**
     * GameScreen.frameCount recorded by setState(1); a type 14 leaves state 1 once 120 frames have
     * passed since this value.
     */
    protected int stateTime;

    /**
     * Weapon slot table indexed by getAnimSlot: up to three rows of six ints copied from a weapon
     * row by initAnimSlot. Entry 0 is the weapon type, 1 the shot kind passed to fireShot, 2 and 3
     * counters handled by advanceAnim, 4 the time since the last shot and 5 a damage term.
     */
    protected int[][] animFrames;
    /**
     * Row of animFrames used by buildFrameData and fireWeapon; it also picks the offsetTable row,
     * and a value of 2 makes shots start from target's position.
     */
    protected int slot;
    /**
     * Set on projectiles created by a forced fireShot; tryHit returns false while it is set, so
     * these shots never damage anything through tryHit.
     */
    private boolean flagged;

    /**
     * Main animation, null until setSprite gives it a sprite; projectile phase 6 sets it back to
     * null and switches to the overlay.
     */
    Animation renderer;

    /**
     * Active straight move as {targetX, targetY, velocityX, velocityY} in fixed-point units,
     * velocities per 1000 units of Display2.frameDelta; null when no move is pending. Set by
     * setTarget, consumed and cleared by moveStep.
     */
    int[] movePlan;

    /** Palette index (Sprite.setPalette) used when drawing */
    int animState;
    /**
     * Selects behaviour in update, draw and computeBounds; the values handled here include -1, 5,
     * 10, 11, 12, 14, 16, 18, 20, 21, 30, 61 and 90.
     */
    int type;
    /**
     * Links of the layer list, kept in ascending getSortKey order; the head has prev null and is
     * stored in objectLists[listIndex].
     */
    Actor next;
    Actor prev;
    /**
     * Set by update and reset by clearUpdated, so the update body runs at most once between two
     * clearUpdated calls.
     */
    boolean updated;
    /**
     * Layer this actor is linked into (0 or 1), or -1 when unlinked; removeFromLayer needs it to
     * replace the head pointer.
     */
    int listIndex;
    /**
     * Actor whose position buildFrameData uses as the spawn base for slot 2 shots, so it must be
     * set for such shots.
     */
    Actor target;
    /**
     * Fixed-point position; posZ is a height that type 90 subtracts from its drawn y, and it forms
     * the most significant part of getSortKey.
     */
    int posX;
    int posY;
    int posZ;
    int id;
    int flags;
    /**
     * Bit set: 1 position changed and list order must be checked, 2 latched trigger, 4 dead
     * (update and draw skip it), 8 active, 64 hidden from draw and tooltips, 256 slowed animation
     * and no type logic, 512 read by the type 14 draw branch.
     */
    int stateBits;
    /**
     * Hit points for type 14, where a negative value makes takeDamage ignore hits; checkTrigger
     * compares it with params[1], and type 18 passes health - 1 to GameScreen.enterArea.
     */
    int health;
    /**
     * Per-type parameters whose indexes mean different things for each type; projectiles use the
     * fifteen entries laid out by fireShot, and type 14 keeps its state number in params[3].
     */
    int[] params;
    /**
     * Type 30 shows its facing overlay only while this is 0.
     */
    int tag;
    /**
     * Pixel position used for drawing, computed by updateScreenCoords from the fixed-point
     * position minus the animation offset.
     */
    int screenX;
    int screenY;
    /**
     * Second animation; draw puts it over the main one, except for type 30 where it goes
     * underneath. setState gives type 14 a per-state overlay, and projectiles use it for phase 6.
     */
    private Animation overlay;

    /**
     * Timed tooltip state as {string index or -1, remaining time, x offset, y offset}, or null
     * when idle; drawTooltips shows the string while the index is not negative.
     */
    private int[] timedState;
    /**
     * Rectangle {x, y, width, height} with non-negative size, set by setHitBox; types 20 and 61
     * test the hero against it.
     */
    int[] hitBox;
    /**
     * Bounds from computeBounds(0); die updates collision when it is present, and the trigger
     * types test the hero's box.
     */
    int[] collisionBox;
    int[] auxData;

    /**
     * Row indexes into offsetTable, chosen by buildFrameData from slot and owner type.
     */
    private static int PHASE_NONE = 0;
    private static int PHASE_ALT = 1;
    private static int PHASE_MAIN = 2;
    private static int PHASE_SECOND = 3;
    private static int PHASE_LINKED = 4;

    /**
     * Frame sheet for the tooltip corners, taken from Display2.sprites[11] by loadIcons;
     * drawTooltip needs it loaded.
     */
    private static Sprite iconSheet;

    /**
     * Counts calls to updateAll.
     */
    static int tickCount;
    /**
     * Heads of the two layer lists: layer 0 is culled, sorted and drawn by drawVisible, layer 1 is
     * drawn in list order by drawForeground.
     */
    static Actor[] objectLists = new Actor[2];
    /**
     * Layer 0 actors found on screen by the last drawVisible, in draw order and with room for 200;
     * drawTooltips and buildFrameData read it until the next drawVisible.
     */
    private static Actor[] sortBuffer = new Actor[200];
    /**
     * Count of valid sortBuffer entries; drawForeground and resetAll also set it to 0, so readers
     * of sortBuffer find nothing after those calls.
     */
    private static int sortCount;
    /**
     * Type 12 actors from layer 0, collected by drawVisible, room for ten; checkTrigger treats
     * null or dead entries as cleared.
     */
    private static Actor[] enemies = new Actor[10];

    /**
     * A new actor is unlinked (listIndex -1) and has no hit box, no collision box and no weapon
     * slots; createAndInsert then sets its type and position.
     */
    Actor() {
        health = 0;
        tag = 0;
        hitBox = null;
        collisionBox = null;
        updated = false;
        slot = 0;
        listIndex = -1;
        animFrames = null;
        flagged = false;
    }

    /**
     * One world tick: for each layer it clears the updated marks, calls update on every actor,
     * then re-sorts the actors whose position changed.
     */
    static void updateAll() {
        tickCount++;
        for (int i = 0; i < 2; i++) {
            // Clearing first lets update's guard stop a second run of the same actor within this
            // tick.
            clearUpdated(i);
            tickAll(i);

            // Only actors with bit 1 are checked; the position setters and setupFrom set that bit.
            for (Actor actor = objectLists[i]; actor != null; actor = actor.next) {
                if (actor.hasFlag(1)) {
                    Actor current = actor;

                    // The rest of the list is still sorted, so comparing with the two neighbours
                    // is enough: an actor whose key grew past its next neighbour or fell below its
                    // previous one is relinked.
                    if ((actor.next != null && current.getSortKey() > current.next.getSortKey()) ||
                            (current.prev != null && current.getSortKey() < current.prev.getSortKey())) {
                        // removeFromLayer resets listIndex to -1, so the layer is saved first to
                        // reinsert the actor into the same list, where insertIntoLayer walks from
                        // the head to its new place.
                        int origListIndex = current.listIndex;
                        current.removeFromLayer();
                        insertIntoLayer(current, origListIndex);
                    }

                    // Clears the change bit whether or not the actor was relinked, so the next
                    // tick only checks actors that move again.
                    actor.setFlag(1, false);
                }
            }
        }
    }

    /**
     * Reads next before touching each node, the same traversal pattern as tickAll.
     */
    static void clearUpdated(int layer) {
        for (Actor actor = objectLists[layer]; actor != null; ) {
            Actor next = actor.next;
            actor.updated = false;
            actor = next;
        }
    }

    /**
     * Calls update on every actor in list order; next is read before update because update can
     * unlink the actor, which sets its next to null.
     */
    static void tickAll(int layer) {
        Actor actor = objectLists[layer];
        while (actor != null) {
            Actor next = actor.next;
            actor.update();
            actor = next;
        }
    }

    /**
     * Walks layer 0, puts the on-screen actors into sortBuffer and every type 12 actor into
     * enemies, sorts sortBuffer by ascending getSortKey and draws it, so actors with higher keys
     * are drawn later and on top.
     */
    static void drawVisible(int layer) {
        Actor actor = objectLists[0];
        // sortCount is reset on each call, so sortBuffer reflects this frame's culling.
        sortCount = 0;
        int idx = 0;

        while (actor != null) {
            if (actor.isOnScreen()) {
                sortBuffer[sortCount] = actor;
                sortCount++;
            }
            // Type 12 actors are collected whether or not they are on screen.
            if (actor.type == 12) {
                enemies[idx] = actor;
                idx++;
            }
            actor = actor.next;
        }

        // With nothing visible this is quickSort(buf, 0, -1), which returns without reordering
        // anything.
        quickSort(sortBuffer, 0, sortCount - 1);

        for (int i = 0; i < sortCount; i++) {
            sortBuffer[i].draw();
        }
    }

    /**
     * Draws every layer 1 actor in list order, with no culling or sorting.
     */
    static void drawForeground() {
        Actor actor = objectLists[1];
        sortCount = 0;

        while (actor != null) {
            actor.draw();
            actor = actor.next;
        }
    }

    /**
     * Returns -1 when this actor's key is larger than other's and 1 otherwise, so equal keys give
     * 1; quickSort relies on exactly these two values.
     */
    private int compareOrder(Actor other) {
        if (getSortKey() > other.getSortKey()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Sorts arr[left..right] by ascending getSortKey with a hole-filling partition: the pivot is
     * lifted out, the right scan moves an element with a key not larger than the pivot's into the
     * hole, and the left scan moves a larger one back, until the scans meet. The left part is
     * recursed into and the right part is handled by the outer loop.
     */
    private static void quickSort(Actor[] arr, int left, int right) {
        do {
            int origLeft = left;
            int origRight = right;
            Actor pivot = arr[left];

            while (left < right) {
                // Skip elements after pivot
                while (arr[right].compareOrder(pivot) == -1) {
                    if (left >= right) {
                        break;
                    }
                    right--;
                }
                // The left slot is free here: it held the pivot, or a value already copied to the
                // right.
                arr[left] = arr[right];

                // Skip elements before pivot
                while (arr[left].compareOrder(pivot) == 1) {
                    if (left >= right) {
                        break;
                    }
                    left++;
                }
                // The right slot is free because its value was just copied left.
                arr[right] = arr[left];
            }

            // The scans meet at the pivot's final index; everything to its left has a key not
            // larger than the pivot's, everything to its right a larger one.
            arr[left] = pivot;
            // Recurses only when at least two elements lie left of the pivot.
            if (left - 1 > origLeft) {
                quickSort(arr, origLeft, left - 1);
            }
            // One element or none on the right means this range is done; otherwise the loop sorts
            // left+1 to origRight instead of making a second recursive call.
            if (origRight <= left + 1) {
                return;
            } else {
                left = left + 1;
                right = origRight;
            }
        } while (true);
    }

    /**
     * Draws the tooltip of each actor drawn by the last drawVisible in the same back-to-front
     * order, so it has to run after drawVisible in a frame.
     */
    static void drawTooltips() {
        for (int i = 0; i < sortCount; i++) {
            Actor actor = sortBuffer[i];
            // Dead (bit 4) and hidden (bit 64) actors get no tooltip.
            if (!actor.hasFlag(4) && !actor.hasFlag(64)) {
                // A negative index marks the quiet period set by tickTimedState; only a
                // non-negative index names a string for Display2.getString.
                if (actor.hasTimedState() && actor.timedState[0] >= 0) {
                    int timedStateIndex = actor.timedState[0];
                    actor.drawTooltip(Display2.getString(timedStateIndex), actor.timedState[2], actor.timedState[3]);
                }
            }
        }
    }

    /**
     * Unlinks every actor from both layers and replaces the sort and enemy buffers, so no
     * reference from the previous world is kept.
     */
    static void resetAll() {
        for (int i = 0; i < 2; i++) {
            clearLayer(i);
        }

        sortCount = 0;
        sortBuffer = new Actor[200];
        enemies = new Actor[10];
    }

    /**
     * Removes the head repeatedly; each removeFromLayer on a head moves objectLists[index] to its
     * successor, and the loop ends when the list is empty.
     */
    static void clearLayer(int index) {
        while (objectLists[index] != null) {
            objectLists[index].removeFromLayer();
        }
    }

    /**
     * Links actor into objectLists[layer] after every actor with a lower or equal key, which keeps
     * the list ascending and equal keys in insertion order. The actor must not be linked anywhere
     * else, because its prev and next are overwritten.
     */
    static void insertIntoLayer(Actor actor, int layer) {
        actor.listIndex = layer;
        Actor prevCandidate = null;
        Actor nextCandidate = objectLists[layer];

        // Example: for keys 3, 5, 5, 9 and a new key of 5, the walk stops at 9, so the actor lands
        // between the second 5 and 9.
        while (nextCandidate != null && actor.getSortKey() >= nextCandidate.getSortKey()) {
            prevCandidate = nextCandidate;
            nextCandidate = nextCandidate.next;
        }

        actor.prev = prevCandidate;
        actor.next = nextCandidate;

        // With no predecessor the actor becomes the new head.
        if (prevCandidate == null) {
            objectLists[layer] = actor;
        } else {
            prevCandidate.next = actor;
        }

        if (nextCandidate != null) {
            nextCandidate.prev = actor;
        }
    }

    /**
     * Unlinks this actor and marks it unlinked. It must be linked when called: when prev is null
     * the head of objectLists[listIndex] is replaced, which needs a valid listIndex.
     */
    final void removeFromLayer() {
        if (prev != null) {
            prev.next = next;
        } else {
            // The actor was the head, so its successor becomes the head of the layer.
            objectLists[listIndex] = next;
        }

        if (next != null) {
            next.prev = prev;
        }

        // A removed actor's next is null afterwards, which is why the traversals read next before
        // calling code that can remove.
        listIndex = -1;
        prev = null;
        next = null;
    }

    /**
     * Only type 14 is affected: its palette index goes back to 0.
     */
    public void resetState() {
        switch (type) {
            case 14:
                animState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Initializes an actor from a type and a fixed-point {x, y, z} array. stateBits is zeroed
     * first, the setters store the position, and bit 1 is then set explicitly, because the setters
     * leave it clear when a coordinate is unchanged, as for a position of 0.
     */
    public final void setupFrom(int type, int[] data) {
        stateBits = 0;
        this.type = type;
        setPixelX(data[0]);
        setPixelY(data[1]);
        setPixelZ(data[2]);
        setFlag(1, true);
    }

    /**
     * A null sprite is ignored and leaves any current animation alone; the renderer is created on
     * first use and reused afterwards.
     */
    public final void setSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (renderer == null) {
            renderer = new Animation();
        }

        renderer.setSprite(sprite);
    }

    /**
     * Creates the overlay on first use in the same way; callers that want a fresh overlay set
     * overlay to null first.
     */
    private void setOverlaySprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (overlay == null) {
            overlay = new Animation();
        }
        overlay.setSprite(sprite);
    }

    /**
     * Does nothing while there is no renderer, so it has no effect before setSprite.
     */
    public final void setAnimFrame(int frame, int flag) {
        if (renderer != null) {
            renderer.setAnim(frame, flag, true);
        }
    }

    /**
     * Both coordinates are converted with GameScreen.toFixed and then stored through the
     * change-tracking setters.
     */
    public final void setTilePos(int x, int y) {
        setTileX(x);
        setTileY(y);
    }

    /**
     * The values are stored unconverted, so they must already be in fixed-point units, as moveStep
     * passes them.
     */
    public final void setPixelPos(int x, int y) {
        setPixelX(x);
        setPixelY(y);
    }

    final void setTileX(int x) {
        setPixelX(GameScreen.toFixed(x));
    }

    final void setTileY(int y) {
        setPixelY(GameScreen.toFixed(y));
    }

    final void setTileZ(int z) {
        setPixelZ(GameScreen.toFixed(z));
    }

    /**
     * Each pixel setter sets bit 1 only when the value changes, so updateAll re-sorts only actors
     * that moved. Code that writes posX, posY or posZ directly, such as moveAlongPath and
     * snapToTarget, does not set the bit.
     */
    private void setPixelX(int x) {
        if (posX != x) {
            setFlag(1, true);
        }
        posX = x;
    }

    private void setPixelY(int y) {
        if (posY != y) {
            setFlag(1, true);
        }
        posY = y;
    }

    private void setPixelZ(int z) {
        if (posZ != z) {
            setFlag(1, true);
        }
        posZ = z;
    }

    /**
     * Stores a rectangle with non-negative width and height; a negative size is made positive and
     * the origin is shifted by its magnitude. Example: offsetX 10 with width -4 gives x 14 and
     * width 4.
     */
    final void setHitBox(int offsetX, int offsetY, int width, int height) {
        int adjustedX = offsetX;
        int adjustedY = offsetY;
        int adjustedWidth = width;
        int adjustedHeight = height;

        if (width < 0) {
            adjustedX = offsetX - width;
            adjustedWidth = -width;
        }
        if (height < 0) {
            adjustedY = offsetY - height;
            adjustedHeight = -height;
        }

        hitBox = new int[4];
        hitBox[0] = adjustedX;
        hitBox[1] = adjustedY;
        hitBox[2] = adjustedWidth;
        hitBox[3] = adjustedHeight;
    }

    /**
     * Caches the sprite's mode 0 bounds; the result is null while there is no renderer, sprite or
     * valid animation.
     */
    final void computeCollisionBox() {
        collisionBox = computeBounds(0);
    }

    /**
     * Allocates a new params array of the given length; with a null source every entry stays 0. A
     * non-null source must hold at least length entries.
     */
    final void copyParams(int[] source, int length) {
        params = new int[length];
        if (source != null) {
            System.arraycopy(source, 0, params, 0, length);
        }
    }

    /**
     * Sets or clears the given bits in stateBits; several bits can be passed at once.
     */
    final void setFlag(int flag, boolean enabled) {
        if (enabled) {
            stateBits = stateBits | flag;
        } else {
            stateBits = stateBits & ~flag;
        }
    }

    /**
     * No clamping is done, so health can drop below 0.
     */
    void addHealth(int delta) {
        health = health + delta;
    }

    /**
     * Pixel value of the fixed-point coordinate through Display2.fromFixed, in the same space that
     * isOnScreen uses for the converted camera position.
     */
    final int getScreenX() {
        return Display2.fromFixed(posX);
    }

    final int getScreenY() {
        return Display2.fromFixed(posY);
    }

    final int getScreenZ() {
        return Display2.fromFixed(posZ);
    }

    /**
     * Linear search of layer 0 for the first actor with this id; ids of 0 or below never match, so
     * params can use them for no actor.
     */
    public static Actor findByIdLayer0(int id) {
        if (id <= 0) {
            return null;
        }
        Actor current = objectLists[0];
        while (current != null) {
            if (current.id == id) {
                return current;
            }
            current = current.next;
        }

        return null;
    }

    /**
     * Same search over layer 1.
     */
    public static Actor findByIdLayer1(int id) {
        if (id <= 0) {
            return null;
        }
        Actor current = objectLists[1];
        while (current != null) {
            if (current.id == id) {
                return current;
            }
            current = current.next;
        }
        return null;
    }

    /**
     * True when any of the given bits is set.
     */
    final boolean hasFlag(int flag) {
        if ((stateBits & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getHealth() {
        return health;
    }

    /**
     * Maps the facing bits to an index 0 to 3 added to base, checking 0x1010 (3), 0x2040 (1),
     * 0x404 (0) and 0x900 (2) in that order; no facing bit gives base. Example: flags 0x2040 with
     * base 4 give 5, the animation playAltAnimation selects.
     */
    final int getFacingIndex(int base) {
        int direction = 0;
        if ((flags & 0x1010) != 0) {
            direction = 3;
        } else if ((flags & 0x2040) != 0) {
            direction = 1;
        } else if ((flags & 0x404) != 0) {
            direction = 0;
        } else if ((flags & 0x900) != 0) {
            direction = 2;
        }
        return base + direction;
    }

    /**
     * False for actors with bit 256, and for every actor while GameScreen.controlEnabled is false;
     * update then skips the type logic, except for type 90.
     */
    final boolean isTickable() {
        if (GameScreen.controlEnabled && !hasFlag(256)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sprite bounds of the current frame placed at the pixel position, which isOnScreen and
     * tryAttack read as {left, top, right, bottom}; null without renderer, sprite or a valid
     * animation.
     */
    public final int[] getScreenBounds() {
        if (renderer == null || renderer.sprite == null || renderer.getAnimation() < 0) {
            return null;
        }
        int[] bounds = new int[4];
        Sprite sprite = renderer.sprite;
        int frame = renderer.getAnimation();
        int subFrame = renderer.getFrame();
        int screenX = Display2.fromFixed(posX);
        int screenY = Display2.fromFixed(posY);

        sprite.getBounds(bounds, frame, subFrame, screenX, screenY, 0);

        return bounds;
    }

    /**
     * Like getScreenBounds but for the last frame of the current animation; an animation with no
     * frames gives an all-zero array rather than null.
     */
    public final int[] getLastFrameBounds() {
        if (renderer == null || renderer.sprite == null || renderer.getAnimation() < 0) {
            return null;
        } else {
            int[] bounds = new int[4];
            if (renderer.getFrameTotal() > 0) {
                Sprite sprite = renderer.sprite;
                int frame = renderer.getAnimation();
                int lastFrame = renderer.getFrameTotal() - 1;

                int screenX = Display2.fromFixed(posX);
                int screenY = Display2.fromFixed(posY);

                sprite.getBounds(bounds, frame, lastFrame, screenX, screenY, 0);
            }
            return bounds;
        }
    }

    /**
     * Hit rectangle (mode 1) of the sprite, relative to the actor's position as computeBounds
     * returns it.
     */
    public final int[] getHitBounds() {
        return computeBounds(1);
    }

    /**
     * Asks the sprite for frame bounds in the given mode, relative to the actor's position;
     * snapToTarget adds the pixel position to these values. Some types use a fixed frame, so their
     * box does not change while they animate.
     */
    private int[] computeBounds(int mode) {
        if (renderer == null || renderer.sprite == null || renderer.getAnimation() < 0) {
            return null;
        }

        int[] hitBoxBounds = new int[4];

        int style = renderer.getFrame();
        int frameIndex = renderer.getAnimation();
        // Types 10, 11 and 12 use animation 0 frame 0, type 14 frame 0 of its current animation,
        // and type 30 frame 0 of its animation mod 4, so animation 6 gives 2; any other type uses
        // the current frame.
        if (type != 10 && type != 12 && type != 11) {
            if (type == 14) {
                style = 0;
            } else if (type == 30) {
                frameIndex = renderer.getAnimation() % 4;
                style = 0;
            }
        } else {
            style = 0;
            frameIndex = 0;
        }

        renderer.sprite.computeFrame(frameIndex, style, mode, hitBoxBounds, 0, true);

        return hitBoxBounds;
    }

    /**
     * Visible when any part of the sprite bounds overlaps the 240 by 320 pixel view at the camera.
     * Actors without bounds are tested by their fixed-point position against the camera plus the
     * constants 61440 and 81920.
     */
    public boolean isOnScreen() {
        int[] bounds = getScreenBounds();

        if (bounds == null) {
            if (posX < Display2.cameraX ||
                    posY < Display2.cameraY ||
                    posX > (Display2.cameraX + 61440) ||
                    posY > (Display2.cameraY + 81920)) {
                return false;
            }
            return true;
        }

        // Rejects only boxes lying entirely to one side of the view, so partial overlap counts as
        // on screen.
        if (bounds[2] < Display2.fromFixed(Display2.cameraX) ||
                bounds[3] < Display2.fromFixed(Display2.cameraY) ||
                bounds[0] > (Display2.fromFixed(Display2.cameraX) + 240) ||
                bounds[1] > (Display2.fromFixed(Display2.cameraY) + 320)) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isOnScreen with a margin of 15 pixels, or 120 when params[0] is 3;
     * moveAlongPath ends a straight shot that leaves this wider area. params must be set.
     */
    public final boolean isNearScreen() {
        int[] bounds = getScreenBounds();

        final int offsetx = 15;
        final int offsety = 15;
        int margin_x = offsetx;
        int margin_y = offsety;
        if (params[0] == 3) {
            margin_x = 120;
            margin_y = 120;
        }

        if (bounds == null) {
            // Without bounds the margins are converted with GameScreen.toFixed so they can be
            // compared with the fixed-point position.
            margin_x = GameScreen.toFixed(margin_x);
            margin_y = GameScreen.toFixed(margin_y);
            if (posX < (Display2.cameraX - margin_x) ||
                    posY < (Display2.cameraY - margin_y) ||
                    posX > (Display2.cameraX + 61440 + margin_x) ||
                    posY > (Display2.cameraY + 81920 + margin_y)) {
                return false;
            }
            return true;
        }

        if (bounds[2] < (Display2.fromFixed(Display2.cameraX) - margin_x) ||
                bounds[3] < (Display2.fromFixed(Display2.cameraY) - margin_y) ||
                bounds[0] > (Display2.fromFixed(Display2.cameraX) + 240 + margin_x) ||
                bounds[1] > (Display2.fromFixed(Display2.cameraY) + 320 + margin_y)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * One tick of this actor: animations and the timed state advance, then a pending move from
     * setTarget runs, and the type logic runs only when no move is still pending. Dead actors (bit
     * 4) skip all of it.
     */
    void update() {
        // Guard set here and cleared by clearUpdated.
        if (updated) {
            return;
        }

        updated = true;

        Actor current = this;

        if (current.hasFlag(4)) {
            return;
        }

        advanceAnimations();
        tickTimedState();

        // The type logic is paused while a move is in progress; it runs in the tick the move
        // completes.
        if (!moveStep()) {
            return;
        }

        // With control disabled or bit 256 set, only type 90 projectiles keep running their
        // behaviour.
        if (!isTickable()) {
            if (type == 90) {
                runBehavior();
            }
            return;
        }

        switch (type) {
            // Type 5 is removed once its animation has finished, and type -1 is removed at once; a
            // removed actor is in no list and is not ticked again.
            case 5:
                if (!renderer.isDone()) {
                    return;
                }
                // fall through
            case -1:
                removeFromLayer();
                return;
            // Types 11 and 16 have no per-tick logic here.
            case 11:
            case 16:
                return;

            case 14:
                // Type 14 state machine kept in params[3] by setState: 0 waits, 1 returns to 0 or
                // moves to 3 after 120 frames depending on health, 3 waits for its animations and
                // spawns drops, and 4 waits for the last animation and marks the object dead.
                switch (params[3]) {
                    case 0:
                        return;
                    case 1:
                        // Example: hurt at frame 500, it leaves state 1 at frame 620 or later.
                        if (GameScreen.frameCount - current.stateTime >= 120) {
                            if (current.health > 0) {
                                current.setState(0);
                                return;
                            } else {
                                current.setState(3);
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (current.renderer.isDone()) {
                            return;
                        }
                        break;
                    case 3:
                        // With params[15] of -1, setState(3) starts no overlay, so only the main
                        // animation has to end.
                        if (current.renderer.isDone() &&
                                (current.params[15] == -1 || current.overlay.isDone())) {
                            // Drops come from params[1] and params[2], each at a random pixel
                            // within 5 of the actor; spawnDrop returns null when its enemy row is
                            // missing.
                            int dropId1 = current.params[1];
                            int randomX1 = Display2.randomInt(Display2.fromFixed(current.posX) - 5, Display2.fromFixed(current.posX) + 5);
                            int randomY1 = Display2.randomInt(Display2.fromFixed(current.posY) - 5, Display2.fromFixed(current.posY) + 5);
                            spawnDrop(dropId1, randomX1, randomY1);

                            int dropId2 = current.params[2];
                            int randomX2 = Display2.randomInt(Display2.fromFixed(current.posX) - 5, Display2.fromFixed(current.posX) + 5);
                            int randomY2 = Display2.randomInt(Display2.fromFixed(current.posY) - 5, Display2.fromFixed(current.posY) + 5);
                            spawnDrop(dropId2, randomX2, randomY2);
                            // Moving to state 4 stops the drops from being spawned again on the
                            // next tick.
                            current.setState(4);
                            return;
                        }
                        break;
                    case 4:
                        // Plays effect 4, runs the event in params[17] (runEventById ignores 0 or
                        // below) and marks the actor dead.
                        if (current.renderer.isDone()) {
                            GameScreen.playEffect(4);
                            runEventById(current.params[17]);
                            current.die();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                // When the hero's collision box contains this actor's pixel position and health is
                // positive, it calls storeStats, saveAreaState with params[0] and params[1],
                // stopMusic and then enterArea(health - 1). Example: health 3 enters area 2.
                if (!current.isInactive() && GameScreen.hero != null) {
                    if (GameScreen.containsPoint(Display2.fromFixed(current.posX), Display2.fromFixed(current.posY),
                            GameScreen.hero.collisionBox, GameScreen.hero) && current.health > 0) {
                        GameScreen.storeStats();
                        GameScreen.saveAreaState(current.params[0], current.params[1]);
                        GameScreen.stopMusic();
                        GameScreen.enterArea(current.health - 1);
                    }
                }
                return;
            case 20:
                // While the hero is inside hitBox: the first entry latches bit 2 and activates up
                // to five target actors whose ids are in params[2] to params[6]. On later ticks,
                // once every target carries bit 2 itself, the targets are deactivated and
                // released, this zone dies and runTriggerActions runs.
                if (!current.hasFlag(4) && !current.isInactive() && GameScreen.hero != null
                        && GameScreen.boxInside(GameScreen.hero.collisionBox, GameScreen.hero, current.hitBox, current)) {
                    if (current.hasFlag(2)) {
                        // With an empty counterActors array the loop never sets allReady, so the
                        // zone cannot complete.
                        int allReady = 0;
                        for (int i = 0; i < GameScreen.counterActors.length; i++) {
                            if (!GameScreen.counterActors[i].hasFlag(2)) {
                                allReady = 0;
                                break;
                            }
                            allReady = 1;
                        }

                        // Every target has bit 2 here; it is cleared before the references are
                        // dropped.
                        if (allReady != 0) {
                            for (int i = 0; i < GameScreen.counterActors.length; i++) {
                                GameScreen.counterActors[i].deactivate();
                                GameScreen.counterActors[i].setFlag(2, false);
                                GameScreen.counterActors[i] = null;
                            }
                            GameScreen.counterActors = null;
                            GameScreen.boundsActor = null;
                            current.die();
                            // Runs events params[7] and params[8] and activates the layer 0 actor
                            // whose id is params[8].
                            runTriggerActions(current.params[7], current.params[8], current.params[8], 0, 0);
                        }
                        return;
                    }

                    // Latching before the scan sends the next tick to the completion branch.
                    current.setFlag(2, true);
                    if (!GameScreen.hasBounds()) {
                        // Counts the non-zero ids in params[2] to params[6]. Slot i is filled only
                        // from params[i + 2] and only while i is below size, so the ids must be
                        // listed without gaps from params[2], and each must exist in layer 0,
                        // because every slot is activated afterwards.
                        int size = 0;
                        for (int i = 0; i < 5; i++) {
                            if (current.params[i + 2] != 0) {
                                size++;
                            }
                        }
                        (new StringBuffer()).append("id:").append(current.id).append(" len:").append(size);
                        // counterActors and boundsActor are shared with GameScreen; this block
                        // runs only while GameScreen.hasBounds() is false.
                        GameScreen.counterActors = new Actor[size];
                        GameScreen.boundsActor = current;

                        Actor actor = objectLists[0];
                        while (actor != null) {
                            Actor next = actor.next;
                            if (actor.id == current.params[2] && size > 0) {
                                GameScreen.counterActors[0] = actor;
                            } else if (actor.id == current.params[3] && 1 < size) {
                                GameScreen.counterActors[1] = actor;
                            } else if (actor.id == current.params[4] && 2 < size) {
                                GameScreen.counterActors[2] = actor;
                            } else if (actor.id == current.params[5] && 3 < size) {
                                GameScreen.counterActors[3] = actor;
                            } else if (actor.id == current.params[6] && 4 < size) {
                                GameScreen.counterActors[4] = actor;
                            }
                            actor = next;
                        }
                        for (int i = 0; i < size; i++) {
                            GameScreen.counterActors[i].activate();
                        }
                    }
                }
                return;
            case 21:
                // Type 21 is evaluated each tick by checkTrigger.
                current.checkTrigger();
                return;
            case 30:
                // Type 30 builds an overlay from its own sprite with animation getFacingIndex(8)
                // while tag is 0 and the hero has no target, and drops it otherwise;
                // GameScreen.hero must be set here.
                if (current.tag == 0 && GameScreen.hero.target == null) {
                    if (current.overlay == null) {
                        current.setOverlaySprite(current.renderer.getSprite());
                        current.overlay.setAnimation(current.getFacingIndex(8), -1);
                        return;
                    }
                } else {
                    current.overlay = null;
                }
                return;
            case 61:
                if (!current.isInactive() && GameScreen.hero != null) {
                    // The actions fire once on the tick the hero's collision box starts to
                    // intersect hitBox. Bit 2 stays set while they overlap and clears when they
                    // separate, so each new entry fires again. A params[6] of 0 makes the trigger
                    // die after its first firing.
                    if (GameScreen.boxesIntersect(current.hitBox, current, GameScreen.hero.collisionBox, GameScreen.hero)) {
                        if (!current.hasFlag(2)) {
                            current.setFlag(2, true);
                            runTriggerActions(current.params[1], current.params[2], current.params[3],
                                    current.params[4], current.params[5]);
                            if (current.params[6] == 0) {
                                current.die();
                                return;
                            }
                        }
                    } else if (current.hasFlag(2)) {
                        current.setFlag(2, false);
                    }
                }
                return;
            case 90:
                // Projectile phases are handled by runBehavior.
                runBehavior();
                return;
            default:
                return;
        }
    }

    /**
     * Latches bit 2 when its condition holds: with params[0] of 1 and params[1] of -1, when no
     * entry of enemies is alive; otherwise when health reaches params[1]. Dead, inactive or
     * already latched actors are skipped.
     */
    private void checkTrigger() {
        Actor current = this;

        if (current.hasFlag(4)) {
            return;
        }
        if (current.isInactive()) {
            return;
        }
        if (current.hasFlag(2)) {
            return;
        }

        int shouldTrigger = 0;
        if (current.params[0] == 1) {
            if (current.params[1] == -1) {
                shouldTrigger = 1;
                int i = 0;
                do {
                    // Null slots and dead enemies (bit 4) count as cleared, and any live one
                    // blocks the trigger; enemies holds the type 12 actors gathered by the last
                    // drawVisible.
                    if (i >= enemies.length) {
                        break;
                    } else if (enemies[i] != null && !enemies[i].hasFlag(4)) {
                        shouldTrigger = 0;
                        break;
                    }
                    i++;
                } while (true);
            } else if (current.health >= current.params[1]) {
                shouldTrigger = 1;
            }
        } else if (current.health >= current.params[1]) {
            shouldTrigger = 1;
        }

        if (shouldTrigger != 0) {
            current.setFlag(2, true);
            (new StringBuffer()).append("\ufffd\ufffd\ufffd\u0363\ufffd")
                    .append(current.params[0])
                    .append("\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
    }

    /**
     * Advances both animations by the frame time, scaled to 10/16 when GameScreen.controlsFree is
     * false or bit 256 is set, and returns the time used. Example: a frameDelta of 32 gives 20.
     */
    int advanceAnimations() {
        int animateTime;
        if (GameScreen.controlsFree && !hasFlag(256)) {
            animateTime = Display2.frameDelta;
        } else {
            animateTime = Display2.frameDelta * 10 / 16;
        }

        if (renderer != null) {
            renderer.update(animateTime);
        }
        if (overlay != null) {
            overlay.update(animateTime);
        }
        return animateTime;
    }


    /**
     * Marks this actor dead (bit 4) and drops its overlay; it stays linked until removed, while
     * update and draw skip it. Type 11 first calls GameScreen.updateSpriteCollision with params[5]
     * and false, and an actor with a collision box calls GameScreen.updateCollision with mode 1.
     */
    void die() {
        Actor p = this;

        if (p.type == 11) {
            GameScreen.updateSpriteCollision(p, p.renderer.sprite, p.params[5], Display2.fromFixed(p.posX), Display2.fromFixed(p.posY), false, 1);
        }
        if (p.collisionBox != null) {
            GameScreen.updateCollision(p, 1, false);
        }

        p.setFlag(4, true);
        p.overlay = null;
    }


    /**
     * Sets bit 8; a type 14 also calls GameScreen.updateCollision with mode 0, while deactivate
     * uses mode 1. Triggers and draw branches test this bit through isInactive.
     */
    final void activate() {
        setFlag(8, true);
        if (type == 14) {
            GameScreen.updateCollision(this, 0, false);
        }
    }


    final void deactivate() {
        setFlag(8, false);
        if (type == 14) {
            GameScreen.updateCollision(this, 1, false);
        }
    }


    final boolean isActive() {
        return hasFlag(8);
    }


    final boolean isInactive() {
        if (!hasFlag(8)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Bit 4 is the dead mark set by die.
     */
    final boolean isDisabled() {
        return hasFlag(4);
    }


    /**
     * Plans a straight move to a pixel target, where -1 keeps the current coordinate. A non-zero
     * speed is converted with toFixed and used directly; with speed 0 a positive duration sets the
     * travel time, and with neither the move jumps. Velocities are per 1000 units of frameDelta.
     * Example: dx of 25600 fixed units with duration 500 gives 51200, that is 2560 per 50-unit
     * frame and ten frames to arrive.
     */
    void setTarget(int targetX, int targetY, int speed, int duration) {
        movePlan = new int[4];

        if (targetX == -1) {
            movePlan[0] = posX;
        } else {
            movePlan[0] = GameScreen.toFixed(targetX);
        }

        if (targetY == -1) {
            movePlan[1] = posY;
        } else {
            movePlan[1] = GameScreen.toFixed(targetY);
        }

        int dx = movePlan[0] - posX;
        int dy = movePlan[1] - posY;
        int dist = GameScreen.approxDistance(dx, dy);
        // A target closer than 1 unit leaves both velocities 0; moveStep then snaps to it on its
        // next call and clears the plan.
        if (dist < 1) {
            return;
        }

        movePlan[2] = 0;
        movePlan[3] = 0;

        speed = GameScreen.toFixed(Math.abs(speed));
        if (speed != 0) {
            // The components are scaled by dx / dist and dy / dist, so the combined step is about
            // speed per 1000 units of frame time.
            movePlan[2] = (speed * dx) / dist;
            movePlan[3] = (speed * dy) / dist;
        } else if (duration > 0) {
            movePlan[2] = (dx * 1000) / duration;
            movePlan[3] = (dy * 1000) / duration;
        } else {
            // Integer.MAX_VALUE steps exceed any remaining distance, so moveStep lands on the
            // target at once.
            movePlan[2] = Integer.MAX_VALUE;
            movePlan[3] = Integer.MAX_VALUE;
        }
    }

    /** Script: face the target and walk to it (pixel offset, speed as in setTarget). */
    void moveToward(Actor target, int offsetX, int offsetY, int speed) {
        if (target == null) {
            return;
        }
        faceTarget(this, target);
        // The target is the other actor's pixel position plus the offsets; faceTarget turns this
        // actor first, and duration 0 means a speed of 0 makes the move jump.
        setTarget(target.getScreenX() + offsetX, target.getScreenY() + offsetY, speed, 0);
    }

    /** Script: enter an action state (containers: setState, units: setState2; Creature overrides). */
    public void setAction(int action) {
        if (type == 14) {
            setState(action);
        } else if (type == 10) {
            ((Unit) this).setState2(action);
        }
    }

    /**
     * Advances an active move by one frame. It returns true when no move is pending or when the
     * target pixel was reached in this call, and false while still travelling. Each axis snaps to
     * its target once the remaining distance is not larger than the step, so it never overshoots.
     */
    boolean moveStep() {
        if (movePlan == null) {
            return true;
        }

        int dx = movePlan[0] - posX;
        int dy = movePlan[1] - posY;
        // The product is computed in long so an Integer.MAX_VALUE velocity times frameDelta does
        // not overflow before the division.
        int stepX = (int) (((long) movePlan[2] * Display2.frameDelta) / 1000);
        int stepY = (int) (((long) movePlan[3] * Display2.frameDelta) / 1000);
        int currentPosX = posX;
        int currentPosY = posY;

        if (Math.abs(dx) > Math.abs(stepX)) {
            currentPosX += stepX;
        } else {
            currentPosX = movePlan[0];
        }
        if (Math.abs(dy) > Math.abs(stepY)) {
            currentPosY += stepY;
        } else {
            currentPosY = movePlan[1];
        }

        setPixelPos(currentPosX, currentPosY);

        boolean result = false;
        // Arrival is judged in whole pixels, so a move can end a fraction of a pixel short of the
        // fixed-point target.
        int fromX = Display2.fromFixed(movePlan[0]);
        if (fromX == Display2.fromFixed(posX)) {
            int fromY = Display2.fromFixed(movePlan[1]);
            if (fromY == Display2.fromFixed(posY)) {
                result = true;
                movePlan = null;
            }
        }
        return result;
    }

    /**
     * Draws this actor according to its type at its screen position, then its overlay on top,
     * except for type 30, whose overlay goes underneath. Dead or hidden actors draw nothing.
     */
    public void draw() {
        Actor current = this;
        if (current.hasFlag(4)) {
            return;
        }
        if (current.hasFlag(64)) {
            return;
        }

        // screenX and screenY must be refreshed before any branch positions an animation.
        updateScreenCoords();
        switch (type) {
            // Type 5 needs a renderer with a sprite here.
            case 5:
                renderer.sprite.setPalette(animState);
                renderer.setPosition(screenX, screenY);
                renderer.draw();
                break;

            // A non-zero params[1] draws the sprite through drawSelectionRing instead of plainly.
            case 11:
                if (!current.hasFlag(4) && !current.hasFlag(64) && current.renderer != null) {
                    current.renderer.sprite.setPalette(current.animState);
                    current.renderer.setPosition(current.screenX, current.screenY);
                    if (current.params[1] != 0) {
                        current.drawSelectionRing();
                    } else {
                        current.renderer.draw();
                    }
                }
                break;

            case 14:
                // With bit 512 the renderer is drawn without the null checks of the other branch.
                if (current.hasFlag(512)) {
                    current.renderer.sprite.setPalette(current.animState);
                    current.renderer.setPosition(current.screenX, current.screenY);
                    current.renderer.draw();
                } else if (current.renderer != null && current.renderer.sprite != null) {
                    current.renderer.sprite.setPalette(current.animState);
                    current.renderer.setPosition(current.screenX, current.screenY);
                    current.renderer.draw();
                }
                break;

            case 16:
                // Type 16 draws only while active and params[0] is -1, as spawnDrop sets it; a
                // non-zero params[7] uses drawSelectionRing.
                if (!current.hasFlag(4) && !current.isInactive() && current.params[0] == -1) {
                    current.renderer.setPosition(current.screenX, current.screenY);
                    if (current.params[7] != 0) {
                        current.drawSelectionRing();
                    } else {
                        current.renderer.draw();
                    }
                }
                break;

            case 18:
                if (!current.isInactive() && current.renderer != null) {
                    current.renderer.sprite.setPalette(current.animState);
                    current.renderer.setPosition(current.screenX, current.screenY);
                    current.renderer.draw();
                }
                break;

            case 30:
                if (current.overlay != null) {
                    current.overlay.setPosition(current.screenX, current.screenY);
                    current.overlay.draw();
                }
                current.renderer.setPosition(current.screenX, current.screenY);
                current.renderer.draw();
                break;

            case 61:
                if (!current.isInactive() && current.renderer != null) {
                    current.renderer.sprite.setPalette(current.animState);
                    current.renderer.setPosition(current.screenX, current.screenY);
                    current.renderer.draw();
                }
                break;

            case 90:
                if (!current.hasFlag(4) && current.overlay == null) {
                    // The sprite is lifted by the height, so a shot at pixel height 20 draws 20
                    // pixels above its ground position.
                    current.renderer.setPosition(current.screenX, current.screenY - Display2.fromFixed(current.posZ));
                    if (current.params[0] == 2) {
                        // Arcing shots (params[0] 2) are scaled to 100 plus the height in pixels,
                        // 120 at height 20. The overlay check hides the body while the phase 6
                        // overlay plays.
                        GameScreen.drawScaled(current, 100 + Math.abs(Display2.fromFixed(current.posZ)), 0);
                    } else {
                        current.renderer.draw();
                    }
                }
                break;
            default:
                break;
        }

        // Type 30 already drew its overlay before its body.
        if (type != 30 && current.overlay != null) {
            current.overlay.setPosition(current.screenX, current.screenY);
            current.overlay.draw();
        }
    }

    /**
     * Selects base plus the facing index 0 to 3, so main animations occupy 0 to 3 and the
     * alternate set 4 to 7.
     */
    public final void playAltAnimation() {
        setAnimFrame(getFacingIndex(4), 1);
    }

    public final void playAnimation() {
        setAnimFrame(getFacingIndex(0), 1);
    }

    /**
     * Places target at this actor's position, moved by facing bits checked in the order 0x1000,
     * 0x2000, 0x400, 0x800, with offsets in pixels converted by toFixed. Example: facing 0x1010
     * contains 0x1000, so target lands at x + 20 and y - 2 pixels. The fields are written
     * directly, so target's bit 1 is not set.
     */
    public final void copyPosWithOffset(Actor target) {
        target.posX = posX;
        target.posY = posY;

        if ((flags & 0x1000) != 0) {
            target.posX += GameScreen.toFixed(20);
            target.posY += GameScreen.toFixed(-2);
            return;
        }
        if ((flags & 0x2000) != 0) {
            target.posX += GameScreen.toFixed(-20);
            target.posY += GameScreen.toFixed(-2);
            return;
        }
        if ((flags & 0x400) != 0) {
            target.posY += GameScreen.toFixed(25);
            return;
        }
        if ((flags & 0x800) != 0) {
            target.posY += GameScreen.toFixed(-10);
        }
    }

    /**
     * Same order of checks, moving target by 25 pixels along the facing axis from its own current
     * position.
     */
    public final void applyOffset(Actor target) {
        if ((flags & 0x1000) != 0) {
            target.posX += GameScreen.toFixed(25);
            return;
        }
        if ((flags & 0x2000) != 0) {
            target.posX -= GameScreen.toFixed(25);
            return;
        }
        if ((flags & 0x400) != 0) {
            target.posY += GameScreen.toFixed(25);
            return;
        }
        if ((flags & 0x800) != 0) {
            target.posY -= GameScreen.toFixed(25);
        }
    }

    /**
     * Draws the main animation twice: first with render flag 8 and a colour in
     * Display2.renderColors that cycles with frameCount, then plainly with palette override 63,
     * which is reset to -1 afterwards. The blend amount is (frameCount mod 10) times 10, stepping
     * from 0 to 90.
     */
    private void drawSelectionRing() {
        int endColor = 0;
        int endColorFull = 11184810;
        int endColorBlend = 0xFFFFFF;

        Display2.setRenderFlag(8, false);
        int[] red = Display2.renderColors;
        red[1] = -128;
        red[2] = 255;
        // endColor is 0, so the OR leaves the blended colour unchanged.
        red[3] = endColor | GameScreen.blendColor(endColorBlend, endColorFull, (GameScreen.frameCount % 10) * 10);
        renderer.draw();
        Display2.clearRenderFlag(8, false);
        renderer.setPaletteOverride(63);
        renderer.draw();

        renderer.setPaletteOverride(-1);
    }

    /**
     * Uses the offset of Animation slot 0 for every actor.
     */
    final void updateScreenCoords() {
        screenX = Display2.fromFixed(posX) - Animation.getOffsetX(0);
        screenY = Display2.fromFixed(posY) - Animation.getOffsetY(0);
    }

    /**
     * Packs pixel z, y and x into one long, so sorting by it orders by height first, then y, then
     * x. Example: z 0, y 3 and x 5 give (3 << 20) + 5 = 3145733. x and y must stay within 0 to
     * 2^20 - 1 or they spill into the next field.
     */
    private long getSortKey() {
        return (((long) Display2.fromFixed(posZ)) << 40) + (((long) Display2.fromFixed(posY)) << 20) + Display2.fromFixed(posX);
    }

    /**
     * Starts a timed tooltip unless one is active or cooling down. When Display2.randomInt(0, 100)
     * is below 10 an entry of ids is chosen, otherwise -1, which shows nothing; either lasts 3000
     * units of frame time before tickTimedState moves on.
     */
    final void chooseRandomTarget(int[] ids, int unused) {
        if (hasTimedState()) {
            return;
        }

        int selectedId = -1;
        if (Display2.randomInt(0, 100) < 10) {
            selectedId = ids[Display2.randomInt(0, ids.length)];
        }

        setTimedState(selectedId, 3000, 0, 0);
    }

    /**
     * Replaces any timed state; a negative duration becomes Integer.MAX_VALUE.
     */
    final void setTimedState(int state, int duration, int p1, int p2) {
        timedState = new int[4];
        timedState[0] = state;
        timedState[1] = (duration < 0) ? Integer.MAX_VALUE : duration;
        timedState[2] = p1;
        timedState[3] = p2;
    }

    final void clearTimedState() {
        timedState = null;
    }

    final boolean hasTimedState() {
        return timedState != null;
    }

    /**
     * Draws a white panel with a black 2-pixel edge above the sprite, corner frames from iconSheet
     * and the wrapped text centred in it. getScreenBounds must not return null here, and iconSheet
     * must be loaded.
     */
    final void drawTooltip(String text, int offsetX, int offsetY) {
        Sprite spriteRef = Display2.sprites[5];
        // Text is wrapped at 112 pixels, and measureString leaves its size in Sprite.lastWidth and
        // Sprite.lastHeight. Example: 60 by 12 text gives a 70 by 22 panel, while 10 by 8 text is
        // raised to the 30 by 20 minimum.
        text = spriteRef.wrapString(text, 112);
        spriteRef.measureString(text, null);

        int padding = 10;
        int tooltipWidth = Math.max(Sprite.lastWidth + padding, 30);
        int tooltipHeight = Math.max(Sprite.lastHeight + padding, 20);
        int bounds[] = getScreenBounds();

        int x = (screenX - (tooltipWidth / 2)) + offsetX;
        // Centred on screenX and placed the sprite's height plus 5 pixels above screenY, then
        // shifted by the timed-state offsets.
        int y = ((screenY - (bounds[3] - bounds[1])) - tooltipHeight - 5) + offsetY;

        // Background
        Display2.graphics.setColor(0xFFFFFF);
        // Fills the centre and four 4-pixel edge bands, leaving the corners to the corner frames.
        Display2.fillRect(Display2.graphics, x + 4, y + 4, tooltipWidth - 8, tooltipHeight - 8);

        Display2.fillRect(Display2.graphics, x + 4, y, tooltipWidth - 8, 4);
        Display2.fillRect(Display2.graphics, x, y + 4, 4, tooltipHeight - 8);
        Display2.fillRect(Display2.graphics, (x + tooltipWidth) - 4, y + 4, 4, tooltipHeight - 8);
        Display2.fillRect(Display2.graphics, x + 4, (y + tooltipHeight) - 4, tooltipWidth - 8, 4);

        // Border
        Display2.graphics.setColor(0);
        // The outer 2 pixels of each band are drawn black.
        Display2.fillRect(Display2.graphics, x + 4, y, tooltipWidth - 8, 2);
        Display2.fillRect(Display2.graphics, x, y + 4, 2, tooltipHeight - 8);
        Display2.fillRect(Display2.graphics, (x + tooltipWidth) - 2, y + 4, 2, tooltipHeight - 8);
        Display2.fillRect(Display2.graphics, x + 4, (y + tooltipHeight) - 2, tooltipWidth - 8, 2);

        iconSheet.setPalette(0);

        // Frames 1 to 4 go on the corners, and frame 0 is drawn 18 pixels left of the right edge
        // at the bottom.
        iconSheet.drawFrame(Display2.graphics, 1, x, y, 0, 0, 0);
        iconSheet.drawFrame(Display2.graphics, 2, x + tooltipWidth, y, 0, 0, 0);
        iconSheet.drawFrame(Display2.graphics, 4, x, y + tooltipHeight, 0, 0, 0);
        iconSheet.drawFrame(Display2.graphics, 3, x + tooltipWidth, y + tooltipHeight, 0, 0, 0);
        iconSheet.drawFrame(Display2.graphics, 0, (x + tooltipWidth) - 18, y + tooltipHeight, 1, 0, 0);

        spriteRef.setPalette(2);
        spriteRef.drawString(Display2.graphics, text, x + (tooltipWidth / 2), y + (tooltipHeight / 2), 3, true);
    }

    /**
     * Counts the timed state down by frameDelta. When a visible tooltip (index 0 or more) runs
     * out, it is replaced by a silent -1 state lasting 10000 units; when that runs out, the state
     * is cleared and chooseRandomTarget can start a new one.
     */
    final void tickTimedState() {
        if (!hasTimedState()) {
            return;
        }

        timedState[1] -= Display2.frameDelta;

        if (timedState[1] <= 0) {
            if (timedState[0] < 0) {
                timedState = null;
                return;
            } else {
                setTimedState(-1, 10000, 0, 0);
            }
        }
    }

    /**
     * Must run before any drawTooltip call.
     */
    static void loadIcons() {
        iconSheet = Display2.sprites[11];
    }

    static void unloadIcons() {
        iconSheet = null;
    }

    /**
     * Runs the two events by id, then activates, deactivates and kills the layer 0 actors with ids
     * actor1, actor2 and actor3; findByIdLayer0 returns null for ids of 0 or below, so those are
     * skipped.
     */
    static void runTriggerActions(int eventId, int effectId, int actor1, int actor2, int actor3) {
        GameScreen.runEvent(GameScreen.findEvent(eventId));
        GameScreen.runEvent(GameScreen.findEvent(effectId));
        Actor current = findByIdLayer0(actor1);
        if (current != null) {
            current.activate();
        }
        current = findByIdLayer0(actor2);
        if (current != null) {
            current.deactivate();
        }
        current = findByIdLayer0(actor3);
        if (current != null) {
            current.die();
        }
    }

    /**
     * True for an actor that is not dead, is active and has positive health.
     */
    final boolean isPowered() {
        if (!hasFlag(4) && hasFlag(8) && health > 0) {
            return true;
        }
        return false;
    }

    /**
     * A negative health makes the actor ignore damage. A hit that brings health to 0 or below
     * clamps it to 0 and enters state 3, and any other hit enters state 1. Example: health 5 with
     * amount 2 gives 3 and state 1; amount 7 gives 0 and state 3.
     */
    final void takeDamage(int amount) {
        if (health < 0) {
            return;
        }

        health -= amount;
        if (health <= 0) {
            health = 0;
            setState(3);
        } else {
            setState(1);
        }
    }

    /**
     * Applies a type 14 state and records it in params[3], which update reads; the animation and
     * overlay data come from params[10] to params[16].
     */
    private void setState(int state) {
        Actor current = this;

        switch (state) {
            // State 0: palette 0 and the overlay from params[11] and params[12], reusing an
            // existing overlay and switching sprite or animation only when they differ.
            case 0:
                current.animState = 0;

                int spriteId = current.params[11];
                int frameIndex = current.params[12];
                // A negative sprite id leaves the overlay as it is.
                if (spriteId >= 0) {
                    if (overlay == null) {
                        current.setOverlaySprite(Display2.sprites[spriteId]);
                        current.overlay.setAnimation(frameIndex, -1);
                    } else {
                        if (current.overlay.sprite != Display2.sprites[spriteId]) {
                            current.setOverlaySprite(Display2.sprites[spriteId]);
                        }
                        if (overlay.getAnimation() != frameIndex) {
                            overlay.setAnimation(frameIndex, -1);
                        }
                    }
                }
                break;
            // State 1: palette 1 and the start frame for the 120-frame wait in update.
            case 1:
                current.stateTime = GameScreen.frameCount;
                current.animState = 1;
                break;
            case 2:
                current.animState = 0;

                // params[3] still holds the previous state here, so the overlay from params[13]
                // and params[14] is skipped when the previous state was 2.
                if (current.params[3] != 2) {
                    spriteId = current.params[13];
                    frameIndex = current.params[14];
                    if (spriteId < 0) {
                        break;
                    }
                    if (overlay == null) {
                        current.setOverlaySprite(Display2.sprites[spriteId]);
                        current.overlay.setAnimation(frameIndex, -1);
                    } else {
                        if (current.overlay.sprite != Display2.sprites[spriteId]) {
                            current.setOverlaySprite(Display2.sprites[spriteId]);
                        }
                        if (overlay.getAnimation() != frameIndex) {
                            overlay.setAnimation(frameIndex, -1);
                        }
                    }
                }

                // With no health left the object goes on to state 3.
                if (current.health <= 0) {
                    current.health = 0;
                    current.setState(3);
                }
                break;
            // State 3: plays animation params[10], calls updateCollision with mode 1 and 128, and
            // restarts the overlay from params[15] and params[16]; a params[15] below 0 means no
            // overlay.
            case 3:
                current.setAnimFrame(current.params[10], 1);
                GameScreen.updateCollision(current, 1, 128, false);
                spriteId = current.params[15];
                frameIndex = current.params[16];
                if (spriteId >= 0) {
                    current.overlay = null;
                    current.setOverlaySprite(Display2.sprites[spriteId]);
                    current.overlay.setAnimation(frameIndex, 1);
                }
                break;
            // State 4: overlay animation params[16] + 1, the one after state 3's.
            case 4:
                spriteId = current.params[15];
                frameIndex = current.params[16] + 1;
                if (spriteId >= 0) {
                    current.overlay = null;
                    current.setOverlaySprite(Display2.sprites[spriteId]);
                    current.overlay.setAnimation(frameIndex, -1);
                }
                break;
            default:
                break;
        }

        // Stored last, for every state including unknown ones.
        current.params[3] = state;
    }


    /**
     * Checks a unit against this actor, only when it is active and params[0] is -1. The sprite
     * bounds become a box of full width covering the middle quarter of the height. Example: bounds
     * 10, 20, 40, 100 become x 10, y 50, width 30, height 20. getScreenBounds must not return null
     * here.
     */
    final boolean tryAttack(Unit target) {
        if (target == null || isInactive()) {
            return false;
        }

        if (params[0] != -1) {
            return false;
        } else {
            int[] collisionRect = getScreenBounds();
            collisionRect[2] -= collisionRect[0];
            collisionRect[3] -= collisionRect[1];
            collisionRect[1] += (collisionRect[3] * 3) / 8;
            collisionRect[3] /= 4;

            return GameScreen.boxesIntersect(collisionRect, null, target.collisionBox, target);
        }
    }

    /**
     * Spawns a type 16 drop in layer 0 at the pixel position, with sprite and animation from the
     * enemy row of typeId; returns null when that row is missing.
     */
    static Actor spawnDrop(int typeId, int posX, int posY) {
        int[] actorData = GameScreen.getEnemyRow(typeId);
        if (actorData == null) {
            return null;
        }

        int[] position = new int[] {
                GameScreen.toFixed(posX), GameScreen.toFixed(posY), 0
        };

        Actor tooltip = createAndInsert(16, 0, position);
        // id 0 keeps drops out of findByIdLayer0 lookups.
        tooltip.id = 0;

        tooltip.setSprite(Display2.sprites[actorData[0]]);
        tooltip.setAnimFrame(actorData[1], -1);

        // params[0] of -1 lets draw show the drop, and params[6] keeps its type id; entry 8 stays
        // 0.
        int[] tooltipParams = new int[9];
        tooltipParams[0] = -1;
        tooltipParams[1] = 0;
        tooltipParams[2] = -1;
        tooltipParams[3] = 0;
        tooltipParams[4] = 0;
        tooltipParams[5] = 0;
        tooltipParams[6] = typeId;
        tooltipParams[7] = 0;
        tooltip.copyParams(tooltipParams, 9);
        // The drop is activated because type 16 draws only while active.
        tooltip.setFlag(512, true);
        tooltip.activate();
        return tooltip;
    }

    public final void setSlot(int idx) {
        slot = idx;
    }

    /**
     * Tests whether this projectile touches target's hit box. With params[13] of 0 or more, its
     * own box is a square of that half-size in pixels around its position; otherwise it uses its
     * sprite bounds. The box is rewritten relative to the position as {x offset, y offset, width,
     * height}. Example: half-size 8 at pixel (100, 50) gives -8, -8, 16, 16.
     */
    private boolean overlaps(Actor target) {
        int[] bounds;
        if (params[13] >= 0) {
            bounds = new int[4];
            bounds[0] = posX - GameScreen.toFixed(params[13]);
            bounds[1] = posY - GameScreen.toFixed(params[13]);
            bounds[2] = posX + GameScreen.toFixed(params[13]);
            bounds[3] = posY + GameScreen.toFixed(params[13]);
            for (int i = 0; i < bounds.length; i++) {
                bounds[i] = Display2.fromFixed(bounds[i]);
            }
        } else {
            bounds = getScreenBounds();
        }

        // The edges are made relative first, because the width and height lines use the already
        // shifted left and top.
        bounds[0] -= Display2.fromFixed(posX);
        bounds[1] -= Display2.fromFixed(posY);
        bounds[2] -= Display2.fromFixed(posX) + bounds[0];
        bounds[3] -= Display2.fromFixed(posY) + bounds[1];

        return GameScreen.boxesIntersect(target.computeBounds(1), target, bounds, this);
    }

    /**
     * Square of half-size getStageValue(2, 4) pixels centred on this actor; true when target's
     * pixel position lies inside. Example: half-size 20 at (100, 50) gives x 80, y 30, 40 by 40.
     */
    private boolean isInRangeOf(Actor target) {
        int[] bounds = new int[4];
        bounds[0] = Display2.fromFixed(posX) - GameScreen.getStageValue(2, 4);
        bounds[1] = Display2.fromFixed(posY) - GameScreen.getStageValue(2, 4);
        bounds[2] = GameScreen.getStageValue(2, 4) << 1;
        bounds[3] = GameScreen.getStageValue(2, 4) << 1;

        return GameScreen.containsPoint(Display2.fromFixed(target.posX), Display2.fromFixed(target.posY), bounds);
    }

    /**
     * Stores the projectile phase in params[2] and selects its animation; tmp is the heading
     * sector, 16 steps of 22.5 degrees each.
     */
    private void setPhase(byte phase) {
        params[2] = phase;

        // Direction sector derived from the heading in params[12]
        int tmp = (params[12] * 10 + 112) / 225;
        // Example: heading 30 gives (300 + 112) / 225 = 1, and heading 350 gives 16, which wraps
        // to sector 0.
        if (tmp == 16) {
            tmp = 0;
        } else if (tmp < 0) {
            tmp = 0;
        }

        switch (params[2]) {
            case 1:
                // Phase 1, set by fireShot for straight shots, plays one of four frames at offset
                // 20, chosen by tmp / 4; runBehavior moves on to phase 2 when it ends.
                setAnimFrame(GameScreen.getStageValue(1, 1) + 16 + 4 + tmp / 4, 1);
                return;
            case 2:
                // Phase 2 is flight: kind 1 picks one of 16 frames by sector, kind 2 a single
                // frame and kind 3 one of four by quadrant.
                switch (params[0]) {
                    case 1:
                        setAnimFrame(GameScreen.getStageValue(1, 1) + tmp, -1);
                        return;
                    case 2:
                        setAnimFrame(GameScreen.getStageValue(2, 1), -1);
                        break;
                    case 3:
                        // Example: heading 100 gives (145 / 90) % 4 = 1.
                        setAnimFrame(GameScreen.getStageValue(3, 1) + (params[12] + 45) / 90 % 4, -1);
                        return;
                    default:
                        break;
                }
                return;
            // Phases 3 and 4 follow a hit or a blocked tile and play animation 18; runBehavior
            // removes the shot when it ends.
            case 3:
                setAnimFrame(18, 1);
                return;
            case 4:
                setAnimFrame(18, 1);
                return;
            case 5:
                // Phase 5 lands an arcing shot: height 0 and the params[3] tick counter restarted,
                // so runBehavior can count the ticks since landing.
                posZ = 0;
                params[8] = 409;
                params[3] = 0;
                setAnimFrame(GameScreen.getStageValue(2, 1) + 1, -1);
                return;
            case 6:
                // Phase 6 drops the main animation and plays an overlay chosen by stage values 7
                // and 8; draw skips the body while the overlay exists, and runBehavior removes the
                // shot when it ends.
                renderer = null;
                setOverlaySprite(Display2.sprites[GameScreen.getStageValue(2, 7)]);
                overlay.setAnim(GameScreen.getStageValue(2, 8), 1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Tries to damage something in this projectile's path. params[1] of 1 aims at the hero,
     * otherwise at creatures and type 14 objects. A straight shot returns true on its first hit;
     * against creatures an arcing shot hits every creature in range and returns false.
     */
    private boolean tryHit() {
        if (!isTickable()) {
            return false;
        }

        // Forced shots never hit here.
        if (flagged) {
            return false;
        }

        // Arcing shots can hit only in phase 5, after landing.
        if (params[0] == 2 && params[2] != 5) {
            return false;
        }

        int dirMask;
        int currentDir = params[12];

        // Headings map to the struck side: strictly between 45 and 135 gives 0x1010, between 135
        // and 225 gives 0x404, between 225 and 315 gives 0x2040; anything else, including the
        // exact boundaries, gives 0x900.
        if (currentDir > 45 && currentDir < 135) {
            dirMask = 0x1010;
        } else if (currentDir > 135 && currentDir < 225) {
            dirMask = 0x404;
        } else if (currentDir > 225 && currentDir < 315) {
            dirMask = 0x2040;
        } else {
            dirMask = 0x900;
        }

        if (params[1] == 1) {
            // Check if player
            if (GameScreen.hero.canAct()) {
                if (params[0] != 2) {
                    // A hero hit needs overlap and Unit.isFacing on the hero's state; the shot is
                    // snapped, switched to phase 3, and knockBack receives params[14].
                    if (overlaps(GameScreen.hero) && Unit.isFacing(GameScreen.hero.state, GameScreen.hero.obstacle, params[12])) {
                        snapToTarget(GameScreen.hero, dirMask);
                        setPhase((byte) 3);
                        GameScreen.hero.knockBack(params[14]);
                        return true;
                    }
                } else if (isInRangeOf(GameScreen.hero)) {
                    GameScreen.hero.knockBack(params[14]);
                    return true;
                }
            }
        } else {
            // Scans layer 0 in list order, and for straight shots the first creature or object hit
            // ends the scan.
            Actor current = objectLists[0];
            while (current != null) {
                Actor next = current.next;
                if (current.type == 12) {
                    Creature creature = (Creature) current;
                    if (creature.isTargetable()) {
                        if (params[0] != 2) {
                            if (overlaps(creature) && Unit.isFacing(creature.attackRange, 0, params[12])) {
                                snapToTarget(current, dirMask);
                                setPhase((byte) 3);
                                creature.hitFrom(dirMask, params[14]);
                                return true;
                            }
                        } else if (isInRangeOf(creature)) {
                            // Arcing shots keep scanning and damage every creature in range.
                            creature.hitFrom(dirMask, params[14]);
                        }
                    }
                } else if (current.type == 14) {
                    // Type 14 objects count when not dead, active and with positive health or
                    // health -1, and only kind 1 shots damage them.
                    boolean isPowered = false;
                    if (!current.hasFlag(4)) {
                        if (current.hasFlag(8) && (current.health > 0 || current.health == -1)) {
                            isPowered = true;
                        }
                    }
                    if (isPowered && overlaps(current) && params[0] == 1) {
                        snapToTarget(current, dirMask);
                        setPhase((byte) 4);
                        current.takeDamage(params[14]);
                        return true;
                    }
                }
                current = next;
            }
        }

        return false;
    }

    /**
     * Aligns this projectile with the centre of target's hit box: the masks 0x1010 and 0x2040 set
     * x, the masks 0x404 and 0x900 set y. Only targets of types 10, 12 and 14 are snapped, and the
     * field is written directly without setting bit 1.
     */
    private void snapToTarget(Actor target, int targetDir) {
        int cx = 0, cy = 0;

        if (target.type == 14 || target.type == 10 || target.type == 12) {
            int[] collisionBox = target.computeBounds(1);
            cx = (Display2.fromFixed(target.posX) + collisionBox[0]) + (collisionBox[2] >> 1);
            cy = (Display2.fromFixed(target.posY) + collisionBox[1]) + (collisionBox[3] >> 1);

            if (targetDir == 0x1010 || targetDir == 0x2040) {
                posX = GameScreen.toFixed(cx);
                return;
            } else if (targetDir == 0x404 || targetDir == 0x900) {
                posY = GameScreen.toFixed(cy);
            }
        }
    }

    /**
     * Moves one sub-step (velocity divided by movementDenominator) and returns true when the
     * flight ended or hit in this step. Arcing shots also change height; straight shots check
     * hits, blocked tiles and the screen margin.
     */
    private boolean moveAlongPath(int movementDenominator) {
        boolean exitMethod = false;
        posX += params[10] / movementDenominator;
        posY += params[11] / movementDenominator;

        if (params[0] == 2) {
            // The vertical speed params[8] loses 256 per step, so a shot launched at 2048 rises
            // for seven steps before falling.
            params[8] -= 256;
            posZ += params[8];

            if (posZ <= 0) {
                posZ = 0;
                // Bounces while both the vertical speed and params[9] exceed 256: the vertical
                // speed is reversed at one eighth, and params[9], [10] and [11] shrink to one
                // eighth. Example: -1024 becomes 128. Otherwise the shot lands in phase 5.
                if (Math.abs(params[8]) > 256 && params[9] > 256) {
                    params[8] = -(params[8] >> 3);
                    params[9] >>= 3;
                    params[10] >>= 3;
                    params[11] >>= 3;
                } else {
                    setPhase((byte) 5);
                }
                exitMethod = true;
            }
        } else if (tryHit()) {
            exitMethod = true;
        } else {
            // Tile test with flag 64 at the pixel position; a blocked tile stops the shot in phase
            // 4.
            boolean blocked = GameScreen.hasCollision(GameScreen.toTile(Display2.fromFixed(posX)), GameScreen.toTile(Display2.fromFixed(posY)), 64);

            if (blocked) {
                exitMethod = true;
                setPhase((byte) 4);
            } else if (!isNearScreen()) {
                // Leaving the view plus margin removes the shot without an impact animation.
                exitMethod = true;
                finishBehavior();
            }
        }

        return exitMethod;
    }

    /**
     * One tick of a projectile: params[3] counts ticks, params[2] holds the phase and params[0]
     * the kind.
     */
    private void runBehavior() {
        Actor current = this;
        current.params[3]++;
        switch (current.params[2]) {
            case 1:
                // Movement starts in the same tick the phase 1 animation ends.
                if (current.renderer.isDone()) {
                    current.setPhase((byte) 2);
                    moveAlongPath(1);
                }
                break;
            case 2:
                switch (current.params[0]) {
                    case 1:
                        // fall through
                    case 3:
                        // split the move into steps of at most 4096 units
                        int extraStep = 0;
                        if (current.params[9] % 4096 != 0) {
                            extraStep = 1;
                        }
                        // Example: params[9] of 10000 gives 2 + 1 = 3 sub-steps, each moving a
                        // third of params[10] and params[11]; the loop stops at the first sub-step
                        // that ends the flight.
                        int denominator = current.params[9] / 4096 + extraStep;
                        for (int i = 0; i < denominator; i++) {
                            if (moveAlongPath(denominator)) {
                                break;
                            }
                        }
                        break;
                    case 2:
                        // Arcing shots move one full step per tick.
                        moveAlongPath(1);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 4:
                if (current.renderer.isDone()) {
                    finishBehavior();
                }
                break;
            case 5:
                // After landing, the shot waits until the counter reset by phase 5 reaches 10,
                // then plays effect 5, tries a hit and moves to phase 6.
                if (current.params[3] >= 10) {
                    GameScreen.playEffect(5);
                    current.tryHit();
                    current.setPhase((byte) 6);
                }
                break;
            case 6:
                // The overlay is set by phase 6 and must exist in this phase.
                if (current.overlay.isDone()) {
                    finishBehavior();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a projectile: the counter is reset and the shot is marked dead and unlinked, so it is
     * not ticked again.
     */
    private void finishBehavior() {
        params[3] = 0;
        die();
        removeFromLayer();
    }

    /**
     * Weapon types 1 to 6 use slot 0, types 7 to 9 and 11 slot 1, and type 10 slot 2; any other
     * type gives -1, which callers must not use as an index.
     */
    public static int getAnimSlot(int animType) {
        int idx = -1;
        if (animType >= 1 && animType <= 6) {
            idx = 0;
        } else if (animType == 10) {
            idx = 2;
        } else if ((animType >= 7 && animType <= 9) || animType == 11) {
            idx = 1;
        }
        return idx;
    }

    /**
     * Fills the animFrames row for this weapon type from entries 0 and 6 to 10 of its weapon row,
     * creating the three-row table on first use; an existing row for that slot is replaced.
     */
    protected static void initAnimSlot(Actor actor, int animType) {
        int[] template = GameScreen.getWeaponRow(animType);

        if (actor.animFrames == null) {
            actor.animFrames = new int[3][];
        }

        int idx = getAnimSlot(animType);
        actor.animFrames[idx] = new int[6];
        actor.animFrames[idx][0] = template[0];
        actor.animFrames[idx][1] = template[6];
        actor.animFrames[idx][2] = template[7];
        actor.animFrames[idx][3] = template[8];
        actor.animFrames[idx][4] = template[9];
        actor.animFrames[idx][5] = template[10];
    }

    /**
     * Adds delta to counter 2 unless it is -1, which stays unchanged. When counter 3 is 0, it is
     * loaded from weapon value 8 and counter 2 loses one; counter 2 is finally capped at weapon
     * value 3. Example: with counter 3 at 0 and delta 5, a counter 2 of 2 becomes 6 before the
     * cap.
     */
    protected static void advanceAnim(Actor actor, int index, int delta) {
        int animType = actor.animFrames[index][0];

        if (actor.animFrames[index][2] == -1) {
            return;
        }

        actor.animFrames[index][2] += delta;
        if (actor.animFrames[index][3] == 0) {
            actor.animFrames[index][3] = GameScreen.getWeaponValue(animType, 8);
            actor.animFrames[index][2]--;
        }

        if (actor.animFrames[index][2] > GameScreen.getWeaponValue(animType, 3)) {
            actor.animFrames[index][2] = GameScreen.getWeaponValue(animType, 3);
        }
    }

    /**
     * Advances the slot 0 timer by frameDelta until isAnimDone, and adds frameDelta to fireCount
     * for a type 10 unit that is not reloaded.
     */
    protected static void tickAnim(Actor actor) {
        if (actor.animFrames == null || actor.animFrames[0] == null) {
            return;
        }

        int slot = 0;

        if (!isAnimDone(actor, slot)) {
            actor.animFrames[slot][4] += Display2.frameDelta;
        }

        if (actor.type == 10 && !actor.isReloaded()) {
            ((Unit) actor).fireCount += Display2.frameDelta;
        }
    }

    /**
     * True once the slot's timer in entry 4 has reached the weapon's value 9; buildFrameData
     * resets the timer when firing.
     */
    protected static boolean isAnimDone(Actor actor, int slot) {
        int type = actor.animFrames[slot][0];

        if ((actor.animFrames[slot][4]) >= GameScreen.getWeaponValue(type, 9)) {
            return true;
        }
        return false;
    }

    /**
     * The base class reports itself as reloaded at all times.
     */
    public boolean isReloaded() {
        return true;
    }

    /**
     * Shot kind 2 accepts any angle; otherwise offset must lie within GameScreen.aimHalfAngle[0]
     * degrees of ownerDirection, and an owner at 0 also accepts angles near 360. Example:
     * half-angle 30 with owner 90 accepts 60 to 120; owner 0 accepts 330 and above as well as up
     * to 30.
     */
    protected static boolean isAngleInRange(int direction, int ownerDirection, int offset) {
        boolean isInRange = false;
        if (direction == 2) {
            isInRange = true;
        } else if (ownerDirection == 0 && offset >= 360 - GameScreen.aimHalfAngle[0]) {
            isInRange = true;
        } else if (offset >= ownerDirection - GameScreen.aimHalfAngle[0] && offset <= ownerDirection + GameScreen.aimHalfAngle[0]) {
            isInRange = true;
        }
        return isInRange;
    }

    /**
     * Replaces flags with the facing bits for an angle in degrees: 45 to 134 gives 0x2040, 135 to
     * 224 0x900, 225 to 314 0x1010, and anything else 0x404. getFacingIndex maps these to 1, 2, 3
     * and 0, which is angle / 90 rounded with halves rounding up.
     */
    private static void setFacingFromAngle(Actor actor, int angle) {
        if (angle >= 45 && angle < 315) {
            if (angle >= 45 && angle < 135) {
                actor.flags = 0x2040;
            } else if (angle >= 135 && angle < 225) {
                actor.flags = 0x900;
            } else if (angle >= 225 && angle < 315) {
                actor.flags = 0x1010;
            }
        } else {
            actor.flags = 0x404;
        }
    }

    /**
     * Turns actor toward target using the angle between their fixed-point positions.
     */
    public static void faceTarget(Actor actor, Actor target) {
        setFacingFromAngle(actor, GameScreen.angleBetween(actor.posX, actor.posY, target.posX, target.posY));
    }

    /**
     * Pixel offsets {x, y} of the shot spawn point from the owner: five rows chosen by slot and
     * owner type, four columns by facing index 0 to 3.
     */
    private static int[][][] offsetTable = new int[][][]{
            {
                    {0, -35},
                    {17, -24},
                    {-6, -14},
                    {-17, -24}
            },
            {
                    {6, -43},
                    {18, -48},
                    {-8, -25},
                    {-16, -50}
            },
            {
                    {0, -35},
                    {13, -21},
                    {-5, -16},
                    {-15, -21}
            },
            {
                    {6, -43},
                    {18, -48},
                    {-8, -25},
                    {-16, -50}
            },
            {
                    {-2, -35},
                    {29, -26},
                    {1, 15},
                    {-29, -26}
            }
    };

    /**
     * Prepares a shot for the actor's current slot, or returns null when it may not fire. The nine
     * values are shot kind, 1 unless the owner is type 10, target x and y, spawn x and y, height
     * 256, angle and weapon type. Forced calls skip the readiness checks and the aiming and take
     * the facing from the animation.
     */
    protected static int[] buildFrameData(Actor actor, boolean forced) {
        if (!forced) {
            Actor current = actor;
            boolean flag = false;
            // An unforced call with a slot outside the table returns null.
            if (actor.slot < 0 || current.slot > current.animFrames.length - 1) {
                return null;
            }

            if (current.animFrames[current.slot] == null) {
                flag = false;
            } else if (!isAnimDone(current, current.slot)) {
                flag = false;
            } else if (!current.isReloaded()) {
                flag = false;
            } else {
                // The weapon fires only while counter 2 or counter 3 is non-zero.
                if (current.animFrames[current.slot][2] != 0 || current.animFrames[current.slot][3] != 0) {
                    flag = true;
                }
            }
            if (!flag) {
                return null;
            }
        }

        int[] result = new int[9];
        // Firing restarts the slot's timer.
        actor.animFrames[actor.slot][4] = 0;
        int flags = 0x404;
        int angle = 0;

        // Facing from flags, checked as 0x900, 0x1010, 0x2040 and otherwise 0x404, giving angles
        // 180, 270, 90 and 0.
        if ((actor.flags & 0x900) != 0) {
            flags = 0x900;
            angle = 180;
        } else if ((actor.flags & 0x1010) != 0) {
            flags = 0x1010;
            angle = 270;
        } else if ((actor.flags & 0x2040) != 0) {
            flags = 0x2040;
            angle = 90;
        }

        // Forced shots use the animation mod 4 times 90 instead, so animation 6 gives 180 and
        // 0x900.
        if (forced) {
            angle = actor.renderer.getAnimation() % 4 * 90;
            if (angle == 0) {
                flags = 0x404;
            } else if (angle == 90) {
                flags = 0x2040;
            } else if (angle == 180) {
                flags = 0x900;
            } else if (angle == 270) {
                flags = 0x1010;
            }
        }

        Actor match = null;
        int newAngle = -1;

        int targetX = 0;
        int targetY = 0;

        int currentMask = flags;
        int[] offset;

        // Row choice: slot 0 uses row 0 for type 10 and row 2 otherwise, slot 1 rows 1 and 3, slot
        // 2 row 4.
        if (actor.slot >= 0 && actor.slot < 3) {
            boolean isBot = actor.type == 10;

            int id = 0;

            if (actor.slot == 0) {
                if (isBot) {
                    id = 0;
                } else {
                    id = PHASE_MAIN;
                }
            } else if (actor.slot == 1) {
                if (isBot) {
                    id = PHASE_ALT;
                } else {
                    id = PHASE_SECOND;
                }
            } else if (actor.slot == 2) {
                id = PHASE_LINKED;
            }

            int dir = 0;
            if (currentMask == 0x404) {
                dir = 0;
            } else if (currentMask == 0x2040) {
                dir = 1;
            } else if (currentMask == 0x900) {
                dir = 2;
            } else if (currentMask == 0x1010) {
                dir = 3;
            }

            offset = offsetTable[id][dir];
        } else {
            offset = null;
        }

        // The slot must be 0 to 2 here, because the offset is used directly.
        int spawnX = actor.posX + GameScreen.toFixed(offset[0]);
        int spawnY = actor.posY + GameScreen.toFixed(offset[1]);

        // Slot 2 spawns at the target's position plus the offset, so target must be set.
        if (actor.slot == 2) {
            spawnX = actor.target.posX + GameScreen.toFixed(offset[0]);
            spawnY = actor.target.posY + GameScreen.toFixed(offset[1]);
        }

        if (!forced) {
            if (actor.type == 10) {
                // Type 10 owners aim at the nearest targetable creature drawn last frame that lies
                // inside the aim cone, measured by GameScreen.distanceSquared; among equal
                // distances the first found wins.
                for (int i = 0; i < sortCount; i++) {
                    if (sortBuffer[i].type == 12) {
                        Creature creature = (Creature) sortBuffer[i];
                        if (creature.isTargetable()) {
                            int targetAngle = GameScreen.angleBetween(actor.posX, actor.posY, creature.posX, creature.posY);
                            if (isAngleInRange(actor.animFrames[actor.slot][1], angle, targetAngle)) {
                                if (match == null) {
                                    match = creature;
                                    newAngle = targetAngle;
                                } else if (GameScreen.distanceSquared(creature, actor) < GameScreen.distanceSquared(match, actor)) {
                                    match = creature;
                                    newAngle = targetAngle;
                                }
                            }
                        }
                    }
                }
            } else if (actor.type == 12 || actor.type == 100) {
                // Type 12 and 100 owners aim at the hero when the hero is inside the cone.
                newAngle = GameScreen.angleBetween(actor.posX, actor.posY, GameScreen.hero.posX, GameScreen.hero.posY);
                if (isAngleInRange(actor.animFrames[actor.slot][1], angle, newAngle)) {
                    match = GameScreen.hero;
                }
            }

            if (match != null) {
                angle = newAngle;
            }

            // Kind 2 needs a target point: the matched actor's position, turning the owner toward
            // it, or else a point 25600 fixed units along the facing.
            switch (actor.animFrames[actor.slot][1]) {
                case 2:
                    if (match != null) {
                        targetX = match.posX;
                        targetY = match.posY;
                        setFacingFromAngle(actor, angle);
                        break;
                    }
                    // Angles 0 and 180 move y, while 270 and 90 move x; angle 0 decreases y.
                    if (angle == 0) {
                        targetX = spawnX;
                        targetY = actor.posY - 25600;
                        break;
                    }
                    if (angle == 180) {
                        targetX = spawnX;
                        targetY = actor.posY + 25600;
                        break;
                    }
                    if (angle == 270) {
                        targetX = spawnX - 25600;
                        targetY = actor.posY;
                        break;
                    }
                    if (angle == 90) {
                        targetX = spawnX + 25600;
                        targetY = actor.posY;
                    }
                    break;
                default:
                    break;
            }
        }

        boolean isBot = actor.type == 10;
        result[0] = actor.animFrames[actor.slot][1];
        result[1] = isBot ? 0 : 1;
        result[2] = targetX;
        result[3] = targetY;
        result[4] = spawnX;
        result[5] = spawnY;
        result[6] = 256;
        result[7] = angle;
        result[8] = actor.animFrames[actor.slot][0];
        return result;
    }

    /**
     * Fires the current slot when buildFrameData allows it, passing the slot's damage term.
     */
    protected static void fireWeapon(Actor actor, boolean forced) {
        int[] frameData = buildFrameData(actor, forced);
        if (frameData == null) {
            return;
        }
        fireShot(frameData, actor.animFrames[actor.slot][5], forced);
    }

    /**
     * Creates a type 90 projectile in layer 0 from buildFrameData's values and fills its params: 0
     * kind, 1 aims at the hero, 2 phase, 3 tick counter, 4 and 5 spawn, 6 and 7 target, 8 vertical
     * speed, 9 speed, 10 and 11 step per tick, 12 heading, 13 hit half-size, 14 damage.
     */
    protected static void fireShot(int[] frameData, int damageParam, boolean forced) {
        int direction = frameData[0];
        int hitsHero = frameData[1];
        int targetX = frameData[2];
        int targetY = frameData[3];
        int spawnX = frameData[4];
        int spawnY = frameData[5];
        int scale = frameData[6];
        int facing = frameData[7];
        int sourceType = frameData[8];

        // The height starts at the scale value, which buildFrameData sets to 256.
        int[] bulletPosition = new int[]{spawnX, spawnY, scale};

        Actor bullet = createAndInsert(90, 0, bulletPosition);
        // Forced shots cannot hit through tryHit.
        bullet.flagged = forced;

        int[] bulletParams = new int[15];
        bulletParams[4] = spawnX;
        bulletParams[5] = spawnY;
        bulletParams[0] = direction;
        bulletParams[1] = hitsHero;
        bulletParams[2] = 2;
        bulletParams[3] = 0;
        bulletParams[6] = targetX;
        bulletParams[7] = targetY;
        bulletParams[12] = facing;

        int angle = 0;
        int framesIdx = GameScreen.getStageValue(direction, 0);
        bullet.setSprite(Display2.sprites[framesIdx]);
        int animFrame = GameScreen.getStageValue(direction, 1);
        bullet.setAnimFrame(animFrame, -1);
        switch (direction) {
            case 1:
                // fall through
            case 3:
                // Straight shots take speed, hit size and extra damage from the stage table for
                // their kind and fly along the heading.
                bulletParams[9] = GameScreen.toFixed(GameScreen.getStageValue(direction, 3));
                bulletParams[13] = GameScreen.getStageValue(direction, 4);
                bulletParams[14] = damageParam + GameScreen.getStageValue(direction, 5);

                angle = bulletParams[12];
                break;
            case 2:
                // Example: a distance of 25600 gives vertical speed 2048, steps 4096 / 256 + 256 /
                // 2048 = 16, and speed 1600 less a random 85 to 213.
                int arcDistance = Display2.sqrt(GameScreen.distanceSquared(spawnX, spawnY, targetX, targetY));
                bulletParams[8] = arcDistance * 2048 / 25600;
                int steps = (bulletParams[8] << 1) / 256 + scale / bulletParams[8];
                if (steps < 1) {
                    steps = 1;
                }
                bulletParams[9] = arcDistance / steps;
                if (bulletParams[9] > 256) {
                    bulletParams[9] -= Display2.randomInt(85, 213);
                }
                bulletParams[13] = GameScreen.getStageValue(direction, 4);
                bulletParams[14] = damageParam + GameScreen.getStageValue(direction, 5);
                angle = GameScreen.angleBetween(spawnX, spawnY, targetX, targetY);
                break;
            default:
                break;
        }

        // The components use the sine of the angle and of angle + 90, shifted right by 6; their
        // signs are then forced, so x is positive below 180 degrees and y positive strictly
        // between 90 and 270, with 0 degrees pointing to negative y.
        bulletParams[10] = bulletParams[9] * (GameScreen.sin(angle) >> 6);
        bulletParams[11] = bulletParams[9] * (GameScreen.sin(angle + 90) >> 6);

        if (angle < 180) {
            bulletParams[10] = Math.abs(bulletParams[10]);
        } else {
            bulletParams[10] = -Math.abs(bulletParams[10]);
        }

        if (angle > 90 && angle < 270) {
            bulletParams[11] = Math.abs(bulletParams[11]);
        } else {
            bulletParams[11] = -Math.abs(bulletParams[11]);
        }

        // The steps are scaled back with fromFixed before they are stored.
        bulletParams[10] = Display2.fromFixed(bulletParams[10]);
        bulletParams[11] = Display2.fromFixed(bulletParams[11]);

        bullet.copyParams(bulletParams, bulletParams.length);
        bullet.activate();

        switch (direction) {
            case 1:
                // fall through
            case 3:
                // Straight shots whose weapon type is 10 jitter by up to 2 pixels: in y for
                // headings in (45, 135] and (225, 315], in x otherwise.
                if (10 == sourceType) {
                    int heading = bullet.params[12];
                    int randomX = GameScreen.toFixed(Display2.randomInt(-2, 2));
                    int randomY = GameScreen.toFixed(Display2.randomInt(-2, 2));

                    if (heading > 45) {
                        if (heading <= 135) {
                            bullet.params[11] += randomY;
                        } else if (heading > 225 && heading <= 315) {
                            bullet.params[11] += randomY;
                        } else {
                            bullet.params[10] += randomX;
                        }
                    } else {
                        bullet.params[10] += randomX;
                    }
                }
                // Straight shots start in phase 1 and arcing shots go to flight in phase 2; other
                // kinds keep the params[2] of 2 set above, without a setPhase call.
                bullet.setPhase((byte) 1);
                break;
            case 2:
                bullet.setPhase((byte) 2);
                break;
            default:
                break;
        }
    }

    /**
     * Ids of 0 or below run no event.
     */
    protected static void runEventById(int param) {
        if (param > 0) {
            int eventIndex = GameScreen.findEvent(param);
            GameScreen.runEvent(eventIndex);
        }
    }

    /**
     * Shortcut for creating the actor in layer 0.
     */
    public static Actor createAt(int actorType, int[] pos) {
        return createAndInsert(actorType, 0, pos);
    }

    /**
     * Creates an actor of the given type at a fixed-point {x, y, z} position and links it into the
     * layer in sort order.
     */
    public static Actor createAndInsert(int actorType, int layer, int[] pos) {
        Actor actor = new Actor();
        actor.setupFrom(actorType, pos);
        insertIntoLayer(actor, layer);
        return actor;
    }
}
