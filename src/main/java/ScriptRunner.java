// Runs the staged loading steps and interprets the level and actor script data.
public final class ScriptRunner {

    // Performs one loading step of the current mode and advances the step counter.
    public static void runStep() {
        // Everything in the step runs inside one try block. An exception from any load or parse is
        // printed, and control still reaches the counter update below, so a failing step does not
        // stop later steps from running.
        try {
            // The step number is read once, before any work. Each call runs exactly one step of
            // the current loading type, and the counter moves on only at the end. Work split
            // across steps therefore runs in ascending order, one step per call: for example, a
            // pack opened in one step is read in a later one.
            int step = GameScreen.loadingProgress;
            // Loading type 0 has work only in steps 1 to 3. Step 0 matches no case, so that call
            // only advances the counter.
            if (GameScreen.loadingType == 0) {
                switch (step) {
                    case 1:
                        // Controller groups and cinematics are initialised here, one step before
                        // the script parsed in step 2. Types 110 and 111 in parseScript add
                        // controllers to a group, and this setup comes before them.
                        ControllerLayer.initGroups(); ControllerLayer.initCinematics();
                        Display2.openPack("/F16.png");
                        // Sprite slot 0 is loaded from the pack opened on the line above, and the
                        // pack is closed straight after. Resource reads therefore have to sit
                        // between openPack and closePack of the same pack.
                        GameScreen.sprites[0] = GameScreen.loadSprite(0, 1, true, true);
                        Display2.closePack();
                        break;
                    case 2:
                        GameScreen.initEventCache();
                        Display2.openPack("/F17.png");
                        // The pack holds a pair of resources. Resource 0 is parsed as the level
                        // script, which creates actors. Resource 1 then goes to loadScripts, after
                        // the actors exist.
                        parseScript(Display2.loadResource(0));
                        GameScreen.loadScripts(Display2.loadResource(1));
                        Display2.closePack();
                        break;
                    case 3:
                        GameScreen.loadSounds();
                        Display2.closePack();
                        Display2.loadTextTables("/FMT.png", 0);

                        // Sprite slot 5 is read from a plain resource file rather than from a
                        // pack, and it takes the current GameScreen.fontSize. Loading type 4
                        // builds slot 5 the same way in its step 6.
                        GameScreen.sprites[5] = new Sprite();
                        GameScreen.sprites[5].load("/jy.png");
                        GameScreen.sprites[5].setFontSize(GameScreen.fontSize);

                        // Starting the stage script is the last step of this type, after the
                        // scripts and sound loaded in the earlier steps.
                        GameScreen.startStageScript();
                        break;
                }
            } else if (GameScreen.loadingType == 3) {
                // Loading type 3 switches areas over four steps. Step 0 releases the old stage and
                // scene events before the new area's script creates its actors.
                if (step == 0) {
                    GameScreen.releaseStage();
                    GameScreen.clearSceneEvents();
                    Display2.openPack(GameScreen.getFrameImagePath());
                    // Each area owns two consecutive resources in the frame pack: 2*area holds the
                    // level script and 2*area+1 the actor scripts. For area 2, the shift gives 2
                    // << 1 = 4, so resources 4 and 5 are read.
                    parseScript(Display2
                            .loadResource(0 + (GameScreen.currentArea << 1)));
                } else if (step == 1) {
                    // The pack opened in step 0 is still open here. collectActors runs after the
                    // parse and before loadScripts reads the second resource of the area pair.
                    GameScreen.collectActors();
                    GameScreen.loadScripts(Display2
                            .loadResource(1 + (GameScreen.currentArea << 1)));
                    // This closes the frame pack opened in step 0, after both resources of the
                    // area pair have been read.
                    Display2.closePack();
                } else if (step == 2) {
                    GameScreen.releaseLayers();
                    // Layers are rebuilt right after releaseLayers. Collision tiles are then
                    // loaded from the second frame pack in the same step.
                    Animation.setupLayers(Display2.graphics, 299, 16, 16);
                    Display2.openPack(GameScreen.getFrameImagePathAlt());
                    GameScreen.loadCollisionTiles();
                    Display2.closePack();
                } else if (step == 3) {
                    GameScreen.restoreArea();
                    // Music 3 is started, looping, only when stage 0 area 0 is entered. Any other
                    // area keeps whatever music is already playing.
                    if ((GameScreen.currentStage == 0)
                            && (GameScreen.currentArea == 0)) {
                        GameScreen.playMusic(3, true);
                    }
                }
            } else if (GameScreen.loadingType == 4) {
                // Loading type 4 has no case for step 2, so that call only advances the counter.
                switch (step) {
                    case 0:
                        GameScreen.releaseAll();
                        GameScreen.releaseStageSprites();
                        GameScreen.releaseLayers();
                        break;
                    case 1:
                        Display2.loadTextTables("/F1.png", 0, 1);
                        Display2.setTime(System.currentTimeMillis());
                        break;
                    case 3:
                        Display2.openPack("/F2.png");
                        parseScript(Display2.loadResource(0));
                        Display2.closePack();
                        break;
                    case 4:
                        Animation.setupLayers(Display2.graphics, 299, 16, 16);
                        // Sprite slot 0 is loaded only while it is empty, so a sprite already in
                        // slot 0 is kept and the pack is never opened for it.
                        if (GameScreen.sprites[0] == null) {
                            Display2.openPack("/F16.png");
                            GameScreen.sprites[0] = GameScreen.loadSprite(0, 1, false, false);
                            Display2.closePack();
                        }
                        break;
                    case 5:
                        Display2.openPack("/F18.png");
                        // i walks sprite slots 1 to 4 while j walks pack resources 0 to 3, so slot
                        // i always comes from resource i-1. For example, i=3 loads resource 2. A
                        // slot is filled only when it is empty and isSpriteNeeded(i) asks for it.
                        for (int i = 1, j = 0; j < 4; i++, j++) {
                            if ((GameScreen.sprites[i] == null) && GameScreen.isSpriteNeeded(i)) {
                                GameScreen.sprites[i] = GameScreen.loadSprite(j + 0, 1, GameScreen.isActionAllowed(i), GameScreen.isActionShown(i));
                            }
                        }
                        Display2.closePack();
                        break;
                    case 6:
                        GameScreen.sprites[5] = new Sprite();
                        GameScreen.sprites[5].load("/jy.png");
                        GameScreen.sprites[5].setFontSize(GameScreen.fontSize);
                        break;
                    case 7:
                        Display2.openPack("/F20.png");
                        // Same pattern as the loop in step 5, but for sprite slots 10 to 15 from
                        // resources 0 to 5: slot 12 comes from resource 2. This call passes a
                        // fifth argument of false to loadSprite.
                        for (int i = 10, j = 0; j < 6; i++, j++) {
                            if ((GameScreen.sprites[i] == null) && GameScreen.isSpriteNeeded(i)) {
                                GameScreen.sprites[i] = GameScreen.loadSprite(j + 0, 1, GameScreen.isActionAllowed(i), GameScreen.isActionShown(i), false);
                            }
                        }
                        Display2.closePack();
                        break;
                    case 8:
                        GameScreen.initEventCache();
                        // The pack opened here stays open into step 9. Step 9 reads resource 1
                        // from it and then closes it, so steps 8 and 9 must run back to back.
                        Display2.openPack("/F19.png");
                        parseScript(Display2.loadResource(0));
                        break;
                    case 9:
                        GameScreen.collectActors();
                        // The actor scripts are loaded after collectActors, which in turn runs
                        // after step 8 created the actors from resource 0.
                        GameScreen.loadScripts(Display2.loadResource(1));
                        Display2.closePack();
                        break;
                    case 10:
                        GameScreen.startStageScript();
                        break;
                }
            } else if (GameScreen.loadingType == 1) {
                switch (step) {
                    case 0:
                        // Loading type 1 starts a stage. Music and effects are stopped and shared
                        // resources released before System.gc() is requested, ahead of the large
                        // loads that follow.
                        GameScreen.stopMusic();
                        GameScreen.stopEffect();
                        GameScreen.releaseCommon();
                        System.gc();

                        // The text table index depends on the stage: stage 0 loads table 1, and
                        // stage 2 loads table 3.
                        Display2.loadTextTables("/FMT.png", 0, 1 + GameScreen.currentStage);

                        // The event cache, camera zones and area states are reset here. Parses in
                        // later steps then fill them again, through cacheEvent, readCameraZone and
                        // the area state checks.
                        GameScreen.initEventCache();
                        GameScreen.initCameraZones();
                        GameScreen.resetAreaStates();
                        Animation.setupLayers(Display2.graphics, 299, 16, 16);
                        break;
                    case 1:
                        // The pack is opened in step 1, read in step 2 and closed in step 3. The
                        // sixteen sprite loads therefore get a step of their own.
                        Display2.openPack("/F21.png");
                        break;
                    case 2:
                        // Sprite slots 16 to 31 come from resources 0 to 15, so slot 20 is loaded
                        // from resource 4. Slots that already hold a sprite, or that
                        // isSpriteNeeded rejects, are skipped.
                        for (int i = 16, j = 0; j < 16; i++, j++) {
                            if ((GameScreen.sprites[i] == null) && GameScreen.isSpriteNeeded(i)) {
                                GameScreen.sprites[i] = GameScreen.loadSprite(j + 0, 1, GameScreen.isActionAllowed(i), GameScreen.isActionShown(i), false);
                            }
                        }
                        break;
                    case 3:
                        Display2.closePack();
                        break;
                    case 4:
                        Display2.openPack("/F2.png");
                        // The stage script is resource 2+currentStage, so stage 1 reads resource
                        // 3. The pack stays open for step 5, which reads resource 1 and then
                        // closes it.
                        parseScript(Display2.loadResource(2 + GameScreen.currentStage));
                        break;
                    case 5:
                        byte[] res2 = Display2.loadResource(1);
                        // eventCacheMode is 1 only while this one resource is parsed, and it is
                        // put back to 0 right after. The level scripts parsed in other steps
                        // therefore run with mode 0.
                        GameScreen.eventCacheMode = 1;
                        parseScript(res2);
                        GameScreen.eventCacheMode = 0;
                        Display2.closePack();
                        break;
                    case 6:
                        Display2.openPack(GameScreen.getFrameImagePath());
                        break;
                    case 7:
                        // The area index used here reflects any type 1 record in the scripts
                        // parsed in steps 4 and 5, because parseScript stores that record into
                        // GameScreen.currentArea.
                        parseScript(Display2.loadResource(0 + (GameScreen.currentArea << 1)));
                        break;
                    case 8:
                        // Actors created by all earlier parses are collected before the actor
                        // scripts of the same area pair are loaded from resource 2*area+1.
                        GameScreen.collectActors();
                        GameScreen.loadScripts(Display2
                                .loadResource(1 + (GameScreen.currentArea << 1)));
                        break;
                    case 9:
                        Display2.closePack();
                        break;
                    case 10:
                        Display2.openPack("/F22.png");
                        break;
                    case 11:
                        // Sprite slot 7 is loaded with a fifth argument of true. Slot 6 picks its
                        // resource from stageGroup, which a type 2 record sets during parsing. For
                        // example, stageGroup 1 gives resource 2 + 1*6 = 8.
                        GameScreen.sprites[7] = GameScreen.loadSprite(0, 1, true, true, true);
                        GameScreen.sprites[6] = GameScreen.loadSprite(2 + GameScreen.stageGroup * 6, 1, true, true);
                        break;
                    case 12:
                        Display2.closePack();
                        break;
                    case 13:
                        Display2.openPack(GameScreen.getFrameImagePathAlt());
                        break;
                    case 14:
                        GameScreen.loadCollisionTiles();
                        break;
                    case 15:
                        Display2.closePack();
                        break;
                    case 16:
                        // The stage is initialised only after every pack of this type has been
                        // closed, and music 3 is then started without looping.
                        GameScreen.initStage();
                        GameScreen.playMusic(3, false);
                        break;
                }

            } else if (GameScreen.loadingType == 2) {
                // Loading type 2 uses three separate switches with one case each. At most one of
                // them matches a given step, so steps 0, 1 and 2 release all resources, stage
                // sprites and layers in that order.
                switch (step) {
                    case 0:
                        GameScreen.releaseAll();
                }
                switch (step) {
                    case 1:
                        GameScreen.releaseStageSprites();
                }
                switch (step) {
                    case 2:
                        GameScreen.releaseLayers();
                }
            }
        } catch (Exception exc1) {
            exc1.printStackTrace();
        }

        // The counter stops once loadingDone is set, and a later call would run the step at the
        // final counter value again. For example, with loadingSteps 11, steps 0 to 10 each run
        // once and the counter stays at 11.
        if (!GameScreen.loadingDone) {
            GameScreen.loadingProgress += 1;
            if (GameScreen.loadingProgress >= GameScreen.loadingSteps) {
                GameScreen.loadingDone = true;
            }
        }
    }

    // Executes the timed commands of one actor script slot up to the current time.
    // Returns true when a command asks to stop the caller.
    static boolean runActorScript(int slot, int script) {
        // frameTime is added to the slot's own timer, which holds the script time reached so far.
        // time is therefore the script time this call has to catch up to.
        int time = GameScreen.frameTime;

        // A slot index outside 0 to actionCount-1 returns false straight away, without reading any
        // script data or touching any slot state.
        if ((slot >= GameScreen.actionCount) || (slot <= -1)) {
            return false;
        }
        // A negative position marks a slot whose script has finished, and a negative actor index
        // marks a slot with no actor. Both return false without advancing time.
        if ((GameScreen.actionPositions[slot] <= -1) || (GameScreen.actionActorIndex[slot] <= -1)) {
            return false;
        }
        time += GameScreen.actionTimers[slot];

        // frameMode starts at -1 on every call. Command 46 can change it, and only commands 22 and
        // 42 that run later in the same call see the new value.
        short frameMode = -1;
        do {
            // Each loop pass points the shared read buffer at the slot's saved position, which is
            // the header of the next group. restoreReadBuffer at the end of the pass pairs with
            // this call.
            GameScreen.setReadBuffer(GameScreen.scriptData, GameScreen.actionPositions[slot]);

            // A group header is a short time followed by a command count. The time is multiplied
            // by 100 to match the units of time: a stored 15 becomes 1500.
            int commandTime = GameScreen.readShort() * 100;
            if (time >= commandTime) {
                // The timer is set to the group's own time, not to the current time. If time is
                // still ahead, the loop condition holds and the next group can fire in the same
                // call.
                GameScreen.actionTimers[slot] = commandTime;
                // Each command is an opcode byte followed by its arguments. Every case below has
                // to read exactly its argument bytes, even when it ignores them; otherwise the
                // next opcode is taken from the middle of an argument.
                int commandCount = GameScreen.readUnsignedByte();
                for (int n = 0; n < commandCount; n++) {
                    switch (GameScreen.readUnsignedByte()) {
                        case 11: {
                            short targetX = GameScreen.readShort();
                            short targetY = GameScreen.readShort();
                            // A negative coordinate keeps the camera's current value on that axis,
                            // converted from fixed point with toInt. For example, (-1, 50) moves
                            // the camera only vertically.
                            GameScreen.setCameraPosition(targetX < 0 ? GameScreen.toInt(GameScreen.cameraX) : (int) targetX,
                                    targetY < 0 ? GameScreen.toInt(GameScreen.cameraY) : (int) targetY);
                            GameScreen.setCameraTarget((Actor) null);
                            break;
                        }
                        case 12: {
                            // The given point is treated as a centre, and 120 and 160 are
                            // subtracted from it. centerX 200 puts the camera at 80. A negative
                            // value adds 120 first and then takes it off again, so the current
                            // camera X is kept.
                            short centerX = GameScreen.readShort();
                            short centerY = GameScreen.readShort();
                            GameScreen.setCameraPosition((centerX < 0 ? GameScreen.toInt(GameScreen.cameraX) + 120 : (int) centerX) - 120,
                                    (centerY < 0 ? GameScreen.toInt(GameScreen.cameraY) + 160 : (int) centerY) - 160);
                            GameScreen.setCameraTarget((Actor) null);
                            break;
                        }
                        case 13: {
                            // The member index is relative to the base returned by
                            // getActionOffset(script). The camera pans to the actor bound to slot
                            // base+member over a duration of 500. The two shorts after the index
                            // are read only to keep the stream aligned.
                            int memberIndex = GameScreen.readUnsignedByte();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            int base = GameScreen.getActionOffset(script);
                            GameScreen.panCameraTo(GameScreen.scriptActors[GameScreen.actionActorIndex[base + memberIndex]], 500);
                            break;
                        }
                        case 21: {
                            // The destination is converted to fixed point before the slot's actor
                            // is moved. This is also the opcode that the look-ahead below searches
                            // for in slots of action type 2.
                            int destX = GameScreen.toFixed(GameScreen.readShort());
                            int destY = GameScreen.toFixed(GameScreen.readShort());
                            GameScreen.moveActor(GameScreen.scriptActors[GameScreen.actionActorIndex[slot]],
                                    destX, destY);
                            break;
                        }
                        case 22: {
                            // The frame mode comes from a command 46 earlier in this call, or is
                            // -1 when no such command has run yet.
                            short frame = GameScreen.readShort();
                            GameScreen.setActorAnimation(GameScreen.scriptActors[GameScreen.actionActorIndex[slot]], frame,
                                    frameMode);
                            break;
                        }
                        case 23: {
                            // Only bit 0x800000 of the 32-bit argument is tested. When that bit is
                            // clear, the command has no effect beyond consuming four bytes.
                            if ((GameScreen.readInt() & 0x800000) != 0) {
                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setFlag(64, true);
                            }
                            break;
                        }
                        case 24: {
                            if ((GameScreen.readInt() & 0x800000) != 0) {
                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setFlag(64, false);
                            }
                            break;
                        }
                        case 25: {
                            // The argument is read and discarded. The command only sets flag 256
                            // on the slot's actor.
                            GameScreen.readShort();
                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setFlag(256, true);
                            break;
                        }
                        case 26: {
                            short depth = GameScreen.readShort();
                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setTileZ(depth);
                            break;
                        }
                        case 27: {
                            short state = GameScreen.readShort();
                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].animState = state;
                            break;
                        }
                        case 28: {
                            short targetRef = GameScreen.readShort();
                            short offsetX = GameScreen.readShort();
                            short offsetY = GameScreen.readShort();
                            short speed = GameScreen.readShort();
                            // All four arguments are read before the fast-forward test, so skipped
                            // moves still leave the stream aligned. The move target is looked up
                            // by id on layer 0.
                            if (!GameScreen.scriptFastForward) {
                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].moveToward(
                                        Actor.findByIdLayer0(targetRef), offsetX, offsetY, speed);
                            }
                            break;
                        }
                        case 29: {
                            short minAnim = GameScreen.readShort();
                            byte animRange = GameScreen.readByte();
                            short areaId = GameScreen.readShort();

                            // The random animation is drawn from minAnim up to minAnim+animRange
                            // and is applied before the area is looked up. The frame therefore
                            // changes even when no area with that id exists.
                            int anim = Display2.randomInt(minAnim, minAnim + animRange);

                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setAnimFrame(anim, 1);

                            Actor area;
                            if ((area = ControllerLayer.getActor(areaId)) != null) {
                                // Place the actor at a random spot inside the area, keeping a 10 pixel margin
                                int[] areaBounds = area.getScreenBounds();
                                int[] ownBounds = GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].getLastFrameBounds();
                                // Free room is the area width minus the actor's own width. For an
                                // area from x=0 to x=200 and an actor 40 wide, spanX is 160,
                                // rangeX is 140 and newX is 10 + randomInt(0, 140).
                                int spanX = areaBounds[2] - areaBounds[0] - (ownBounds[2] - ownBounds[0]);
                                int spanY = areaBounds[3] - areaBounds[1] - (ownBounds[3] - ownBounds[1]);
                                int rangeX;
                                // When the actor does not fit inside the margins, the range is
                                // clamped to 0, so it is placed 10 pixels in from the area's left
                                // and top edges.
                                if ((rangeX = spanX - 20) < 0) {
                                    rangeX = 0;
                                }
                                int rangeY;
                                if ((rangeY = spanY - 20) < 0) {
                                    rangeY = 0;
                                }
                                int newX = areaBounds[0] + 10 + Display2.randomInt(0, rangeX);
                                int newY = areaBounds[1] + 10 + Display2.randomInt(0, rangeY);

                                ((ControllerLayer) GameScreen.scriptActors[GameScreen.actionActorIndex[slot]]).show();

                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setTilePos(newX, newY);
                                // Effect 5 plays only when the area was found and the actor was
                                // moved, and it plays even in fast-forward.
                                GameScreen.playEffect(5);
                            }
                            break;
                        }
                        case 31: {
                            // Opcodes 31, 32, 34, 35, 38, 60, 69 and 76 each consume two shorts
                            // and do nothing else. They are listed so that the opcodes after them
                            // still line up.
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 32: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 34: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 35: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 36: {
                            // Opcode 36 consumes four shorts and has no other effect.
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 37: {
                            short eventId = GameScreen.readShort();
                            // Returning here skips the position update at the end of the group.
                            // The slot still points at this group's header, so the next call reads
                            // the whole group again from its first command.
                            if (GameScreen.triggerEvent(eventId)) {
                                return true;
                            }
                            break;
                        }
                        case 38: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 39: {
                            GameScreen.readShort();
                            // Opcode 39 consumes three shorts and has no other effect.
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 41: {
                            // This works like opcode 21 with the fixed-point conversion done
                            // inline. Action type 3 looks for this opcode when it plans
                            // interpolation.
                            short destX = GameScreen.readShort();
                            short destY = GameScreen.readShort();
                            GameScreen.moveActor(GameScreen.scriptActors[GameScreen.actionActorIndex[slot]], GameScreen.toFixed(destX), GameScreen.toFixed(destY));
                            break;
                        }
                        case 42: {
                            // This matches opcode 22, except that the frame is a single unsigned
                            // byte (0 to 255) instead of a short.
                            int frame = GameScreen.readUnsignedByte();
                            GameScreen.setActorAnimation(GameScreen.scriptActors[GameScreen.actionActorIndex[slot]], frame, frameMode);
                            break;
                        }
                        case 43: {
                            if ((GameScreen.readInt() & 0x800000) != 0) {
                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setFlag(64, true);
                            }
                            break;
                        }
                        case 44: {
                            if ((GameScreen.readInt() & 0x800000) != 0) {
                                GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setFlag(64, false);
                            }
                            break;
                        }
                        case 45: {
                            short frame = GameScreen.readShort();
                            // The frame goes straight to the actor's renderer, without the frame
                            // mode that opcodes 22 and 42 pass.
                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].renderer.setFrame(frame);
                            break;
                        }
                        case 46:
                            // The mode is a local value, so it lasts only for the rest of this
                            // call and goes back to -1 on the next one.
                            frameMode = GameScreen.readShort();
                            break;
                        case 47: {
                            short depth = GameScreen.readShort();
                            GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].setTileZ(depth);
                            break;
                        }
                        case 50: {
                            short actorId = GameScreen.readShort();
                            Actor target;
                            // The activation target is looked up by id on layer 0. An id with no
                            // actor is skipped, and the short is still consumed.
                            if ((target = Actor.findByIdLayer0(actorId)) != null) {
                                target.activate();
                            }
                            break;
                        }
                        case 51: {
                            short actorId = GameScreen.readShort();
                            Actor target;
                            // Only a found actor is told to die. Either way, the one short
                            // argument has already been read.
                            if ((target = Actor.findByIdLayer0(actorId)) != null) {
                                target.die();
                                break;
                            }
                            new StringBuffer().append("try to destroy a null actor:")
                                    .append(actorId);
                            break;
                        }
                        case 52: {
                            short actorRef = GameScreen.readShort();
                            short anim = GameScreen.readShort();
                            // The animation is set through setActorAnimation with mode 0 on the
                            // actor found by id on layer 0.
                            GameScreen.setActorAnimation(Actor.findByIdLayer0(actorRef), anim, 0);
                            break;
                        }
                        case 53: {
                            if (GameScreen.scriptFastForward) {
                                // In fast-forward, the dialog's three shorts (6 bytes) are skipped
                                // rather than read, so the next opcode is still found.
                                GameScreen.skipBytes(6);
                                break;
                            }
                            // Java evaluates arguments left to right, so the first, third and
                            // fourth arguments take the three shorts in stream order, with -1
                            // fixed as the second.
                            GameScreen.showDialog(GameScreen.readShort(), -1, GameScreen.readShort(), GameScreen.readShort());
                            break;
                        }
                        case 54:
                            GameScreen.setControlEnabled(GameScreen.readBoolean());
                            break;
                        case 55: {
                            byte sound = GameScreen.readByte();
                            boolean loop = GameScreen.readBoolean();
                            // Sound -1 stops both music and effects. Values 0 to 3 are music
                            // tracks played with the loop flag. Anything higher is an effect and
                            // is skipped in fast-forward. For example, 2 plays music 2 and 7 plays
                            // effect 7.
                            if (sound == -1) {
                                GameScreen.stopMusic();
                                GameScreen.stopEffect();
                                break;
                            }
                            if (sound < 4) {
                                GameScreen.playMusic(sound, loop);
                                break;
                            }
                            if (!GameScreen.scriptFastForward) {
                                GameScreen.playEffect(sound);
                            }
                            break;
                        }
                        case 56:
                            // Bit 2 is set in the slot flags. Interpolation further down tests bit
                            // 1, so this opcode does not switch interpolation on.
                            GameScreen.actionFlags[slot] |= 2;
                            break;
                        case 57: {
                            short duration = GameScreen.readShort();
                            if (!GameScreen.scriptFastForward) {
                                // The shake uses only the stored duration; the other three
                                // arguments are fixed at 1, 1 and 40. It is skipped in
                                // fast-forward, and its short is consumed either way.
                                GameScreen.shakeScreen(duration, 1, 1, 40);
                            }
                            break;
                        }
                        case 58:
                            GameScreen.saveGame();
                            // After saving, currentKey is reset to -1.
                            Display2.currentKey = -1;
                            break;
                        case 59: {
                            // Opcodes 59, 68 and 74 consume one argument each and do nothing else.
                            // Opcode 66 sets the skip request before consuming its boolean.
                            GameScreen.readBoolean();
                            break;
                        }
                        case 60: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 61: {
                            if (GameScreen.scriptFastForward) {
                                // The 22 skipped bytes equal the eleven shorts read below: title,
                                // portrait, speaker, five options, the selection, and the two
                                // outcome events.
                                GameScreen.skipBytes(22);
                                break;
                            }
                            short titleId = GameScreen.readShort();
                            short portrait = GameScreen.readShort();
                            short speaker = GameScreen.readShort();
                            int[] options = new int[5];
                            options[0] = GameScreen.readShort();
                            options[1] = GameScreen.readShort();
                            options[2] = GameScreen.readShort();
                            options[3] = GameScreen.readShort();
                            options[4] = GameScreen.readShort();
                            int selected = GameScreen.readShort();
                            int optionCount = 0;
                            int[] validOptions = new int[5];
                            // Drop negative entries and keep the selection pointing at the same option
                            for (int index = 0; index < options.length; index++) {
                                if (options[index] < 0) {
                                    // For options {5, -1, 7, -1, 9} with selected 2: index 1 is
                                    // dropped and, since 1 <= 2, selected becomes 1; index 3 is
                                    // dropped but 3 <= 1 is false. validOptions is {5, 7, 9}, and
                                    // selected 1 still names option 7.
                                    if (index <= selected) {
                                        selected--;
                                    }
                                } else {
                                    validOptions[optionCount] = options[index];
                                    optionCount++;
                                }
                            }
                            // The outcome events follow the option list in the stream. The filter
                            // loop above does not read, so the order of reads is unchanged.
                            short onCorrect = GameScreen.readShort();
                            short onWrong = GameScreen.readShort();
                            // If the selected entry was itself dropped, selected goes below its
                            // old index. For example, {-1, 4} with selected 0 gives -1, and no
                            // choice is shown. The choice also needs at least one valid option.
                            if (optionCount > 0 && selected >= 0) {
                                GameScreen.showChoice(titleId, portrait, speaker, validOptions, optionCount, selected, onCorrect, onWrong);
                            }
                            break;
                        }
                        case 62:
                            if (!GameScreen.scriptFastForward) {
                                GameScreen.startFade(GameScreen.readByte(), GameScreen.readShort(),
                                        GameScreen.readShort());
                            }
                            else {
                                GameScreen.skipBytes(5);
                            }
                            break;
                        case 63:
                            if (GameScreen.scriptFastForward) {
                            }
                            break;
                        case 64: {
                            short actorRef = GameScreen.readShort();
                            short state = GameScreen.readShort();
                            boolean waitAll = GameScreen.readBoolean();
                            boolean invert = GameScreen.readBoolean();
                            // While the actor has not reached the awaited state, the call returns
                            // true without advancing the slot position, so the same group runs
                            // again on the next call.
                            if (isActorWaiting(
                                    Actor.findByIdLayer0(actorRef), state, waitAll, invert)) {
                                return true;
                            }
                            break;
                        }
                        case 65: {
                            // Opcode 65 consumes six shorts and opcode 75 four shorts and a
                            // boolean, with no other effect.
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 66: {
                            GameScreen.scriptSkipRequested = true;
                            GameScreen.readBoolean();
                            break;
                        }
                        case 68: {
                            GameScreen.readShort();
                            break;
                        }
                        case 69: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 70: {
                            short actorId = GameScreen.readShort();
                            short action = GameScreen.readShort();
                            Actor target;
                            if ((target = Actor.findByIdLayer0(actorId)) != null) {
                                // The action is set only on an actor found by id on layer 0; both
                                // shorts are consumed either way.
                                target.setAction(action);
                            }
                            break;
                        }
                        case 71: {
                            short actorId = GameScreen.readShort();
                            short targetX1 = GameScreen.readShort();
                            short targetY1 = GameScreen.readShort();
                            short speed = GameScreen.readShort();
                            short duration = GameScreen.readShort();
                            Actor target;
                            if ((target = Actor.findByIdLayer0(actorId)) != null) {
                                // waitingActor is replaced only when the actor exists. A missing
                                // id leaves the previous waiting actor in place.
                                target.setTarget(targetX1, targetY1, speed, duration);
                                GameScreen.waitingActor = target;
                            }
                            break;
                        }
                        case 72:
                            if (GameScreen.scriptFastForward) {
                                // The ten skipped bytes equal the five shorts read below. The two
                                // -1 values are fixed arguments and are not read from the stream.
                                GameScreen.skipBytes(10);
                                break;
                            }
                            GameScreen.startQte(GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(),
                                    GameScreen.readShort(), -1, -1, GameScreen.readShort());
                            break;
                        case 73:
                            // The four shorts are passed in stream order. A true result ends the
                            // call before the slot position moves, so this group is read again on
                            // the next call.
                            if (GameScreen.resolveQte(GameScreen.readShort(), GameScreen.readShort(),
                                    GameScreen.readShort(), GameScreen.readShort())) {
                                return true;
                            }
                            break;
                        case 74: {
                            GameScreen.readShort();
                            break;
                        }
                        case 75: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readBoolean();
                            break;
                        }
                        case 76: {
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        }
                        case 77:
                            // Opcodes 77, 85, 88 and 91 take no arguments, so no bytes are read
                            // for them.
                            GameScreen.resetCamera();
                            break;
                        case 79: {
                            short controllerId = GameScreen.readShort();
                            short event = GameScreen.readShort();
                            ControllerLayer controller;
                            (controller = ControllerLayer.getActor(controllerId)).handleEvent(event);
                            new StringBuffer()
                                    .append(event == 8 ? "\ufffd\ufffd\u02be\ufffd\ufffd"
                                            : "\ufffd\ufffd\ufffd\ufffd").append("id:").append(controllerId)
                                    .append(" \ufffd\ufffd\ufffd\u0363\ufffd").append(controller.state);
                            break;
                        }
                        case 80: {
                            short controllerId;
                            // The id is stored as ControllerLayer.focusId first, and the
                            // controller with that id is then activated with -1.
                            ControllerLayer.focusId = controllerId = GameScreen.readShort();
                            ControllerLayer.activate(ControllerLayer.getActor(controllerId), -1);
                            break;
                        }
                        case 81: {
                            ControllerLayer.activate(ControllerLayer.getActor(GameScreen.readShort()), -1);
                            break;
                        }
                        case 82: {
                            short eventA = GameScreen.readShort();
                            short eventB = GameScreen.readShort();
                            // checkpointValue comes from opcode 86. A positive checkpoint runs the
                            // first event, while zero or negative runs the second.
                            if (GameScreen.checkpointValue > 0) {
                                GameScreen.runEvent(GameScreen.findEvent(eventA));
                                break;
                            }
                            GameScreen.runEvent(GameScreen.findEvent(eventB));
                            break;
                        }
                        case 83: {
                            byte level;
                            // The level byte is signed, so only 101 to 127 finish the stage: 105
                            // finishes it, while 3 enters level 3.
                            if ((level = GameScreen.readByte()) > 100) {
                                GameScreen.finishStageWith(level);
                                break;
                            }
                            GameScreen.enterStageWith(level);
                            break;
                        }
                        case 84: {
                            byte result = GameScreen.readByte();
                            GameScreen.clearMessage();
                            // Result 1 requests screen 6, 0 requests screen 4 and 2 requests
                            // screen 5. Any other value only clears the message.
                            if (result == 1) {
                                GameScreen.requestScreen(6);
                                break;
                            }
                            if (result == 0) {
                                GameScreen.requestScreen(4);
                                break;
                            }
                            if (result == 2) {
                                GameScreen.requestScreen(5);
                            }
                            break;
                        }
                        case 85:
                            GameScreen.requestScreen(4);
                            // Screen 4 is requested first. The snapshot taken by opcode 86 is then
                            // restored, and applyStats runs on the restored values.
                            GameScreen.restoreSnapshot();
                            GameScreen.applyStats();
                            break;
                        case 86:
                            // The checkpoint value is stored before the snapshot is taken, so the
                            // snapshot includes it. Opcode 82 later branches on the same field.
                            GameScreen.checkpointValue = GameScreen.readShort();
                            GameScreen.takeSnapshot();
                            break;
                        case 87:
                            GameScreen.handleOption(GameScreen.readByte(), GameScreen.readByte());
                            break;
                        case 88:
                            // In MIDP, a MIDlet that ends itself calls destroyApp for cleanup and
                            // then notifyDestroyed to tell the platform it has stopped.
                            JMIDlet.instance.destroyApp(true); JMIDlet.instance.notifyDestroyed();
                            break;
                        case 89:
                            // The ten shorts fill the table in stream order, since array
                            // initialisers evaluate their elements left to right.
                            GameScreen.setMusicTable(new int[]{
                                    GameScreen.readShort(), GameScreen.readShort(),
                                    GameScreen.readShort(), GameScreen.readShort(),
                                    GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(),
                                    GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort()});
                            break;
                        case 90:
                            // The value comes from the application descriptor through
                            // getAppProperty. In MIDP, that call returns null when the property is
                            // absent.
                            ControllerLayer.startCinematic(ControllerLayer.parseTypeCode(JMIDlet.instance.getAppProperty("MIDlet-Area")));
                            break;
                        case 91:
                            GameScreen.resetProgress();
                            break;
                        case 92: {
                            GameScreen.readShort();
                            // One short is consumed and ignored before the more-games screen
                            // opens.
                            GameScreen.openMoreGames();
                            break;
                        }
                        default:
                            break;
                    }
                }
                // When the read position reaches offset+length of the slot's script, the script is
                // finished. The slot position becomes -1 and time becomes 0, so the loop condition
                // fails.
                if (GameScreen.getReadPosition() >= GameScreen.actionOffsets[slot]
                        + GameScreen.actionLengths[slot]) {
                    time = 0;
                    GameScreen.actionPositions[slot] = -1;
                } else {
                    // The saved position is the next group's header. The reads that follow only
                    // peek at that group to plan movement and do not change the saved position.
                    GameScreen.actionPositions[slot] = GameScreen.getReadPosition();
                    int prevTime = GameScreen.actionTimers[slot];
                    int nextTime = GameScreen.readShort() * 100;
                    int nextCount = GameScreen.readUnsignedByte();
                    // Only action types 1, 2 and 3 plan interpolation. Type 1 moves the camera and
                    // looks for opcode 11; type 2 looks for opcode 21 and type 3 for opcode 41,
                    // both moving the slot's actor.
                    switch (GameScreen.actionTypes[slot]) {
                        case 1:
                        case 2:
                        case 3: {
                            // Look ahead for the move command of the next group to derive per-tick steps
                            int moveCommand;
                            if (3 == GameScreen.actionTypes[slot]) {
                                moveCommand = 41;
                            } else if (2 == GameScreen.actionTypes[slot]) {
                                moveCommand = 21;
                            } else {
                                moveCommand = 11;
                            }
                            // The first opcode is read before the loop, so index starts at 1.
                            // Non-matching opcodes have their arguments skipped until the move
                            // opcode appears or all nextCount opcodes have been seen.
                            int command = GameScreen.readUnsignedByte();
                            int index = 1;
                            for (; index < nextCount && command != moveCommand; command = GameScreen.readUnsignedByte(), index++) {
                                GameScreen.skipActionArgs(command);
                            }
                            // Both steps start at zero, so no movement happens when the group has
                            // no move opcode or its time gap is too small.
                            GameScreen.actionValuesA[slot] = 0;
                            GameScreen.actionValuesB[slot] = 0;
                            if (command == moveCommand) {
                                int startX;
                                int startY;
                                if (1 == GameScreen.actionTypes[slot]) {
                                    startX = GameScreen.cameraX;
                                    startY = GameScreen.cameraY;
                                } else {
                                    startX = GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].posX;
                                    startY = GameScreen.scriptActors[GameScreen.actionActorIndex[slot]].posY;
                                }
                                int destX = GameScreen.toFixed(GameScreen.readShort());
                                int destY = GameScreen.toFixed(GameScreen.readShort());
                                // Steps are computed only for gaps over 100, which is more than
                                // one stored unit. For example, a start of 0, a fixed destination
                                // of 6000 and a gap of 1500 give 4 per time unit. Integer division
                                // truncates toward zero.
                                if (nextTime - prevTime > 100) {
                                    // A negative fixed destination leaves that axis still,
                                    // matching opcodes 11 and 12 treating negative coordinates as
                                    // "keep current".
                                    if (destX >= 0) {
                                        GameScreen.actionValuesA[slot] = (destX - startX) / (nextTime - prevTime);
                                    }
                                    if (destY >= 0) {
                                        GameScreen.actionValuesB[slot] = (destY - startY) / (nextTime - prevTime);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if ((GameScreen.actionFlags[slot] & 1) != 0) {
                switch (GameScreen.actionTypes[slot]) {
                    case 0:
                        // Type 0 has nothing to interpolate, so its timer just catches up to time
                        // and the loop ends.
                        GameScreen.actionTimers[slot] = time;
                        break;
                    case 1: {
                        int startX = GameScreen.cameraX;
                        int startY = GameScreen.cameraY;
                        // The step is scaled by the time since the last update. For example, step
                        // 4 with elapsed 250 moves the camera by 1000 in fixed units on that axis.
                        int elapsed = time - GameScreen.actionTimers[slot];
                        GameScreen.setCameraFixed(startX + GameScreen.actionValuesA[slot] * elapsed, startY + GameScreen.actionValuesB[slot] * elapsed);
                        GameScreen.actionTimers[slot] = time;
                        break;
                    }
                    case 2:
                    case 3: {
                        Actor mover = GameScreen.scriptActors[GameScreen.actionActorIndex[slot]];
                        int startX = mover.posX;
                        int startY = mover.posY;
                        int elapsed = time - GameScreen.actionTimers[slot];
                        // The same arithmetic moves the actor from its current fixed position. The
                        // timer then moves to time, so the next call measures only its own elapsed
                        // time.
                        int newX = startX + GameScreen.actionValuesA[slot] * elapsed;
                        int newY = startY + GameScreen.actionValuesB[slot] * elapsed;
                        GameScreen.moveActor(mover,
                                newX, newY);
                        GameScreen.actionTimers[slot] = time;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Without bit 1 set, the timer simply catches up to time.
                GameScreen.actionTimers[slot] = time;
            }

            GameScreen.restoreReadBuffer();
        } while ((GameScreen.actionPositions[slot] >= 0) && (time > GameScreen.actionTimers[slot]));

        return false;
    }

    // Reads a level script and creates the actors, controllers and settings it describes.
    public static void parseScript(byte[] data) {
        // The script is read through GameScreen's shared read buffer, from offset 0 to its end.
        // restoreReadBuffer after the loop pairs with this call.
        GameScreen.setReadBuffer(data, 0);
        // heroId comes from a type 2 record and is compared in type 4 records, so only units after
        // that record can become the hero. startEvent stays -1 if no type 2 record is present.
        int heroId = -1;
        short startEvent = -1;
        // pos is reused by every record and overwritten field by field, so a record that does not
        // set a field inherits it from the previous record.
        int[] pos = new int[3];
        Actor previous = null;
        // chaining is true only after a type 21 path record. previous is the path that type 22
        // points are added to, or the type 11 node that the next node links from.
        boolean chaining = false;

        while (GameScreen.hasMoreBytes()) {
            // A fresh zeroed array for each record means that unset values copied into an actor
            // are 0, unless a record sets them otherwise.
            int[] values = new int[25];
            int chainId = -1;
            int type = GameScreen.readUnsignedByte();
            // Any record other than 22 ends an open path and clears previous. If no path is open,
            // previous survives other records: the sequence 11, 5, 11 still links the first node
            // to the second.
            if (chaining && type != 22) {
                chaining = false;
                previous = null;
            }

            switch (type) {
                case 1:
                    // Area numbers are stored one-based, so a byte of 3 sets currentArea to 2, and
                    // a byte of 0 gives -1.
                    GameScreen.currentArea = GameScreen.readUnsignedByte() - 1;
                    break;
                case 2: {
                    GameScreen.stageGroup = GameScreen.readUnsignedByte();
                    heroId = GameScreen.readUnsignedShort();
                    startEvent = GameScreen.readShort();
                    GameScreen.readShort();
                    // When hasAreaState() is true, the start event read above is replaced by 0.
                    if (GameScreen.hasAreaState()) {
                        startEvent = 0;
                    }
                    break;
                }
                case 3:
                    GameScreen.readCameraZone();
                    break;
                case 4: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    // A unit is created with kind 10 on layer 0, and its animation slots 1 and 11
                    // are initialised before setSlot(0) selects a slot.
                    Unit unit = (Unit) Unit.createAndInsert(10, 0, pos);
                    unit.id = id;
                    Actor.initAnimSlot(unit, 1);
                    Actor.initAnimSlot(unit, 11);
                    unit.setSlot(0);
                    if (id == heroId) {
                        GameScreen.setHero(unit);
                    }
                    // Sprite bytes are offset by 16, so 3 selects sprites[19]. Loading type 1
                    // fills slots 16 to 31 from its stage pack.
                    int spriteIndex = 16 + GameScreen.readUnsignedByte();
                    int subType = GameScreen.readUnsignedByte();
                    // Four bytes are read and ignored, keeping the stream aligned with the short
                    // that follows.
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    short lastParam = GameScreen.readShort();
                    unit.setSprite(GameScreen.sprites[spriteIndex]);
                    unit.animState = subType;
                    values[0] = 0;
                    values[1] = 0;
                    values[2] = 0;
                    // Health starts at the upgrade value for (5, 3). values[4] and values[5] are
                    // both 10000, and only values 0 to 8 are copied into the unit.
                    values[3] = GameScreen.getUpgradeValue(5, 3);
                    values[4] = 10000;
                    values[5] = values[4];
                    values[7] = 0;
                    values[8] = lastParam;
                    unit.copyParams(values, 9);
                    unit.health = values[3];
                    unit.resetState();
                    unit.computeCollisionBox();
                    break;
                }
                case 5: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    int spriteIndex = 16 + GameScreen.readUnsignedByte();
                    short actorId = GameScreen.readShort();
                    short animBase = GameScreen.readShort();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    int kind = GameScreen.readUnsignedByte();
                    short health = GameScreen.readShort();
                    int animSlot = GameScreen.readUnsignedByte();
                    int defense = GameScreen.readUnsignedByte();
                    short attack = GameScreen.readShort();
                    int faction = GameScreen.readUnsignedByte();
                    boolean active = GameScreen.readBoolean();
                    short sightRange = GameScreen.readShort();
                    short attackRange = GameScreen.readShort();
                    int state = GameScreen.readUnsignedByte();
                    int moveSpeed = GameScreen.readUnsignedByte();
                    int turnSpeed = GameScreen.readUnsignedByte();
                    short animOffset = GameScreen.readShort();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    short lootId = GameScreen.readShort();
                    short scoreValue = GameScreen.readShort();
                    Creature creature;
                    // Kind 2 builds a SequenceLayer with create(100, 0, pos) and stores it as a
                    // Creature. Any other kind uses createAndInsert(12, 0, pos).
                    if (kind == 2) {
                        creature = (SequenceLayer) SequenceLayer.create(100, 0, pos);
                    } else {
                        creature = (Creature) Creature.createAndInsert(12, 0, pos);
                    }
                    creature.id = id;
                    ((Actor) creature).params[0] = faction;
                    ((Actor) creature).params[21] = kind;
                    ((Actor) creature).params[3] = GameScreen.toFixed(boundX1);
                    ((Actor) creature).params[4] = GameScreen.toFixed(boundY1);
                    ((Actor) creature).params[5] = GameScreen.toFixed(boundX2);
                    ((Actor) creature).params[6] = GameScreen.toFixed(boundY2);
                    ((Actor) creature).params[7] = attack;
                    ((Actor) creature).params[27] = health;
                    ((Actor) creature).params[23] = 0;
                    ((Actor) creature).params[24] = 0;
                    ((Actor) creature).params[25] = sightRange;
                    ((Actor) creature).params[26] = attackRange;
                    ((Actor) creature).params[30] = defense;
                    ((Actor) creature).params[28] = moveSpeed;
                    ((Actor) creature).params[29] = turnSpeed;
                    ((Actor) creature).params[8] = animOffset;
                    ((Actor) creature).params[18] = 0;
                    ((Actor) creature).params[19] = 0;
                    ((Actor) creature).params[12] = pos[0];
                    ((Actor) creature).params[13] = pos[1];
                    ((Actor) creature).params[15] = scoreValue;
                    ((Actor) creature).params[16] = lootId;
                    creature.setSprite(GameScreen.sprites[spriteIndex]);
                    // The starting frame is the base plus the offset, so animBase 10 and
                    // animOffset 3 give frame 13.
                    creature.setAnimFrame(animBase + animOffset, -1);
                    creature.animState = state;
                    // Depth is computed after the sprite and frame are set, because it is derived
                    // from the renderer's sort key.
                    int depth = creature.computeDepth(creature.renderer.sortKey());
                    ((Actor) creature).params[14] = depth;
                    creature.setActorId(actorId);
                    creature.resetState();
                    // The animation slot is initialised before getAnimSlot reads it for setSlot.
                    Actor.initAnimSlot(creature, animSlot);
                    creature.setSlot(Actor.getAnimSlot(animSlot));
                    if (active) {
                        creature.activate();
                    } else {
                        creature.deactivate();
                    }
                    creature.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    break;
                }
                case 6: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    Actor trigger = Actor.createAndInsert(11, 0, pos);
                    // This byte is signed, so -1 gives index 15. That fails the >= 16 test below,
                    // and the trigger gets no sprite or animation.
                    int spriteIndex = 16 + GameScreen.readByte();
                    short anim = GameScreen.readShort();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    int triggerGroup = GameScreen.readUnsignedByte();
                    GameScreen.readShort();
                    short radius = GameScreen.readShort();
                    short delay = GameScreen.readShort();
                    boolean once = GameScreen.readBoolean();
                    boolean enabled = GameScreen.readBoolean();
                    boolean active = GameScreen.readBoolean();
                    short eventOn = GameScreen.readShort();
                    short eventOff = GameScreen.readShort();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    trigger.animState = 0;
                    trigger.id = id;
                    if (spriteIndex >= 16) {
                        trigger.setSprite(GameScreen.sprites[spriteIndex]);
                        trigger.setAnimFrame(anim, -1);
                    }
                    // values[0] is 1 for a one-shot trigger and Integer.MAX_VALUE otherwise. Only
                    // values 0 to 7 are copied.
                    values[0] = once ? 1 : Integer.MAX_VALUE;
                    values[1] = enabled ? 1 : 0;
                    values[2] = eventOn;
                    values[3] = eventOff;
                    values[4] = delay;
                    values[5] = anim;
                    values[6] = triggerGroup;
                    values[7] = radius;
                    trigger.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    if (active) {
                        trigger.activate();
                    } else {
                        trigger.deactivate();
                    }
                    trigger.copyParams(values, 8);
                    trigger.resetState();
                    break;
                }
                case 7: {
                    // Type 7 is consumed and ignored: one unsigned short and three shorts.
                    GameScreen.readUnsignedShort();
                    GameScreen.readShort();
                    GameScreen.readShort();
                    GameScreen.readShort();
                    break;
                }
                case 8:
                    // Type 8 resets camera zones in the middle of the script, dropping any zones
                    // that type 3 records added earlier.
                    GameScreen.initCameraZones();
                    break;
                case 9: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    int spriteIndex = GameScreen.readUnsignedByte() + 16;
                    short anim = GameScreen.readShort();
                    values[0] = GameScreen.readShort();
                    values[1] = GameScreen.readShort();
                    values[2] = GameScreen.readShort();
                    values[3] = 0;
                    values[4] = 0;
                    values[5] = 0;
                    values[6] = 0;
                    values[7] = 0;
                    values[8] = 0;
                    values[9] = 0;
                    short power = GameScreen.readShort();
                    byte effectMode = GameScreen.readByte();
                    byte firstSprite = GameScreen.readByte();
                    byte firstAnim = GameScreen.readByte();
                    byte secondSprite = GameScreen.readByte();
                    byte secondAnim = GameScreen.readByte();
                    byte thirdSprite = GameScreen.readByte();
                    byte thirdAnim = GameScreen.readByte();
                    short extraValue = GameScreen.readShort();
                    // The height byte becomes the fixed-point z value in pos[2] and is used when
                    // the item is created.
                    int height = GameScreen.toFixed(GameScreen.readByte());
                    values[18] = power;
                    values[10] = effectMode;
                    values[11] = firstSprite;
                    values[12] = firstAnim;
                    // Sprite references are shifted by 16 only when non-negative: 2 becomes 18,
                    // while -1 stays -1. The same rule applies to the second and third sprites.
                    if (values[11] >= 0) {
                        values[11] += 16;
                    }
                    values[13] = secondSprite;
                    values[14] = secondAnim;
                    if (values[13] >= 0) {
                        values[13] += 16;
                    }
                    values[15] = thirdSprite;
                    values[16] = thirdAnim;
                    values[17] = extraValue;
                    if (values[15] >= 0) {
                        values[15] += 16;
                    }
                    pos[2] = height;
                    Actor item = Actor.createAndInsert(14, 0, pos);
                    item.id = id;
                    item.setSprite(GameScreen.sprites[spriteIndex]);
                    item.health = power;
                    // An item with positive power starts in animState 1; otherwise the state is
                    // left as created.
                    if (item.health > 0) {
                        item.animState = 1;
                    }
                    item.setAnimFrame(anim, -1);
                    item.computeCollisionBox();
                    item.copyParams(values, 19);
                    item.activate();
                    item.resetState();
                    break;
                }
                case 10: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    int spriteIndex = 16 + GameScreen.readUnsignedByte();
                    short anim = GameScreen.readShort();
                    boolean enabled = GameScreen.readBoolean();
                    short paramA = GameScreen.readShort();
                    short paramB = GameScreen.readShort();
                    Actor prop = Actor.createAndInsert(15, 0, pos);
                    prop.id = id;
                    prop.setSprite(GameScreen.sprites[spriteIndex]);
                    prop.setAnimFrame(anim, -1);
                    prop.computeCollisionBox();
                    // Only values 5, 6 and 7 are set, and values 0 to 4 stay zero. All 19 entries
                    // are still copied.
                    values[6] = paramA;
                    values[7] = paramB;
                    values[5] = enabled ? 1 : 0;
                    prop.copyParams(values, 19);
                    prop.resetState();
                    break;
                }
                case 11: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    boolean enabled = GameScreen.readBoolean();
                    // Nodes use an offset of 10 instead of 16, so byte 2 selects sprites[12],
                    // within the range 10 to 15 that loading type 4 fills.
                    int spriteIndex = 10 + GameScreen.readUnsignedByte();
                    short anim = GameScreen.readShort();
                    values[0] = GameScreen.readShort();
                    values[2] = -1;
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    values[6] = GameScreen.readByte();
                    values[7] = GameScreen.readByte();
                    values[8] = GameScreen.readShort();
                    Actor node = Actor.createAndInsert(16, 0, pos);
                    node.id = id;
                    // When values[0] is -1, the enabled flag decides activation. Otherwise the
                    // node is always activated, and the flag is stored as values[1] instead.
                    if (values[0] == -1) {
                        if (enabled) {
                            node.activate();
                        } else {
                            node.deactivate();
                        }
                    } else {
                        node.activate();
                        if (enabled) {
                            values[1] = 1;
                        } else {
                            values[1] = 0;
                        }
                    }
                    node.setSprite(GameScreen.sprites[spriteIndex]);
                    node.setAnimFrame(anim, -1);
                    node.copyParams(values, 9);
                    node.resetState();
                    // Link the previous node of the chain to this one
                    if (previous != null) {
                        // The earlier node's params[2] receives this node's id. values[2] starts
                        // at -1, so the last node of a run keeps -1.
                        previous.params[2] = id;
                    }
                    previous = node;
                    break;
                }
                case 12: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    int spriteIndex = 16 + GameScreen.readUnsignedByte();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    short anim = GameScreen.readShort();
                    values[0] = anim;
                    values[1] = GameScreen.readShort();
                    values[2] = GameScreen.readUnsignedByte();
                    values[3] = GameScreen.readUnsignedByte();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readUnsignedByte();
                    values[6] = 0;
                    values[7] = 0;
                    values[8] = 0;
                    values[9] = 0;
                    values[10] = 0;
                    boolean active = GameScreen.readBoolean();
                    Actor spawner = Actor.createAndInsert(17, 0, pos);
                    spawner.id = id;
                    spawner.copyParams(values, 11);
                    spawner.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    spawner.setSprite(GameScreen.sprites[spriteIndex]);
                    spawner.setAnimFrame(anim, -1);
                    spawner.computeCollisionBox();
                    if (active) {
                        spawner.activate();
                    } else {
                        spawner.deactivate();
                    }
                    spawner.resetState();
                    break;
                }
                case 14: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    boolean active = GameScreen.readBoolean();
                    // The sprite index here is read as a short, so it can go beyond the 0 to 255
                    // range of byte-based records.
                    int spriteIndex = 16 + GameScreen.readShort();
                    short anim = GameScreen.readShort();
                    values[0] = anim;
                    values[1] = GameScreen.readUnsignedByte();
                    values[2] = GameScreen.readUnsignedByte();
                    values[3] = GameScreen.readUnsignedByte();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    values[6] = GameScreen.readShort();
                    values[7] = GameScreen.readShort();
                    values[8] = GameScreen.readShort();
                    values[9] = GameScreen.readShort();
                    values[10] = GameScreen.readShort();
                    values[11] = GameScreen.readShort();
                    values[12] = GameScreen.readUnsignedByte();
                    values[13] = GameScreen.readUnsignedByte();
                    values[14] = 0;
                    values[15] = 0;
                    Actor turret = Actor.createAndInsert(19, 0, pos);
                    turret.id = id;
                    turret.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    if (active) {
                        turret.activate();
                    } else {
                        turret.deactivate();
                    }
                    // Sixteen values are copied, and values 14 and 15 are explicitly zero.
                    turret.copyParams(values, 16);
                    turret.setSprite(GameScreen.sprites[spriteIndex]);
                    turret.setAnimFrame(anim, -1);
                    turret.computeCollisionBox();
                    turret.resetState();
                    break;
                }
                case 15: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    Actor zone = Actor.createAndInsert(22, 0, pos);
                    zone.id = id;
                    boolean active = GameScreen.readBoolean();
                    values[0] = GameScreen.readShort();
                    values[1] = GameScreen.readShort();
                    values[2] = GameScreen.readShort();
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    zone.copyParams(values, 5);
                    if (active) {
                        zone.activate();
                    } else {
                        zone.deactivate();
                    }
                    zone.resetState();
                    break;
                }
                case 17: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    Actor decoration = Actor.createAndInsert(18, 0, pos);
                    decoration.id = id;
                    int spriteIndex = GameScreen.readByte() + 16;
                    short anim = GameScreen.readShort();
                    boolean active = GameScreen.readBoolean();
                    byte power = GameScreen.readByte();
                    short paramA = GameScreen.readShort();
                    short paramB = GameScreen.readShort();
                    values[0] = paramA;
                    values[1] = paramB;
                    decoration.copyParams(values, 2);
                    decoration.setSprite(GameScreen.sprites[spriteIndex]);
                    decoration.setAnimFrame(anim, -1);
                    decoration.health = power;
                    if (active) {
                        decoration.activate();
                    } else {
                        decoration.deactivate();
                    }
                    break;
                }
                case 18: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    // A region stores its size in values[0] and [1], which are written after
                    // values 2 to 9 are read. Its hit box runs from (0, 0) to (width, height) in
                    // raw units.
                    Actor region = Actor.createAndInsert(20, 0, pos);
                    region.id = id;
                    short width = GameScreen.readShort();
                    short height = GameScreen.readShort();
                    boolean active = GameScreen.readBoolean();
                    values[2] = GameScreen.readShort();
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    values[6] = GameScreen.readShort();
                    values[7] = GameScreen.readShort();
                    values[8] = GameScreen.readShort();
                    values[9] = GameScreen.readShort();
                    values[0] = width;
                    values[1] = height;
                    region.copyParams(values, 10);
                    if (active) {
                        region.activate();
                    } else {
                        region.deactivate();
                    }
                    region.resetState();
                    region.setHitBox(0, 0, width, height);
                    break;
                }
                case 19: {
                    int id = GameScreen.readUnsignedShort();
                    values[0] = GameScreen.readByte();
                    values[1] = GameScreen.readShort();
                    // A marker reads no position, so it is created at whatever pos the previous
                    // record left, and it always starts deactivated.
                    Actor marker = Actor.createAndInsert(21, 0, pos);
                    marker.id = id;
                    marker.copyParams(values, 2);
                    marker.deactivate();
                    break;
                }
                case 20: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    boolean active = GameScreen.readBoolean();
                    int spriteIndex = 16 + GameScreen.readShort();
                    short anim = GameScreen.readShort();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    short lift = GameScreen.readShort();
                    // The height is always toFixed(500) whatever the record holds. The lift short
                    // goes into values[0] in fixed point.
                    pos[2] = GameScreen.toFixed(500);
                    Actor flyer = Actor.createAndInsert(27, 0, pos);
                    flyer.id = id;
                    if (active) {
                        flyer.activate();
                    } else {
                        flyer.deactivate();
                    }
                    values[0] = GameScreen.toFixed(lift);
                    values[1] = 0;
                    flyer.copyParams(values, 2);
                    flyer.setSprite(GameScreen.sprites[spriteIndex]);
                    flyer.setAnimFrame(anim, -1);
                    flyer.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    flyer.computeCollisionBox();
                    flyer.resetState();
                    break;
                }
                case 21:
                case 22: {
                    // Type 21 starts a path; the following type 22 entries belong to it
                    if (type == 21) {
                        // Only type 21 carries an id, the active flag and a sprite. Both types
                        // then read x, y and an animation.
                        chainId = GameScreen.readUnsignedShort();
                    }
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    boolean active = true;
                    int spriteIndex = 0;
                    if (type == 21) {
                        active = GameScreen.readBoolean();
                        spriteIndex = 16 + GameScreen.readShort();
                    }
                    short anim = GameScreen.readShort();
                    if (type == 21) {
                        Actor path = Actor.createAndInsert(29, 0, pos);
                        path.id = chainId;
                        if (active) {
                            path.activate();
                        } else {
                            path.deactivate();
                        }
                        // params is replaced by 91 ints: a count in params[0] followed by three
                        // ints per point. That fits at most 30 points, and a 31st would index past
                        // the end.
                        path.params = new int[91];
                        path.params[0] = 0;
                        path.setSprite(GameScreen.sprites[spriteIndex]);
                        path.setAnimFrame(anim, -1);
                        path.resetState();
                        // Paths are set to tile depth -999.
                        path.setTileZ(-999);
                        chaining = true;
                        previous = path;
                    } else if (chaining) {
                        // point: x, y, anim after the count
                        int at = 1 + 3 * previous.params[0]++;
                        previous.params[at] = pos[0];
                        previous.params[at + 1] = pos[1];
                        previous.params[at + 2] = anim;
                    }
                    break;
                }
                case 23: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    boolean active = GameScreen.readBoolean();
                    values[0] = GameScreen.readUnsignedByte();
                    // Fields arrive out of order: the bottom-right bound comes before the
                    // top-left, and values[2] is read last. Reads must keep this exact order.
                    short boundX2 = GameScreen.readShort();
                    short boundY2 = GameScreen.readShort();
                    values[1] = GameScreen.readShort();
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    short boundX1 = GameScreen.readShort();
                    short boundY1 = GameScreen.readShort();
                    int spriteIndex = 16 + GameScreen.readShort();
                    short anim = GameScreen.readShort();
                    values[6] = GameScreen.readByte();
                    values[2] = GameScreen.readShort();
                    Actor door = Actor.createAndInsert(61, 0, pos);
                    door.id = id;
                    door.setHitBox(boundX1, boundY1, boundX2, boundY2);
                    if (active) {
                        door.activate();
                    } else {
                        door.deactivate();
                    }
                    if (spriteIndex >= 16) {
                        door.setSprite(GameScreen.sprites[spriteIndex]);
                        door.setAnimFrame(anim, -1);
                        // Sprite index 20, which is byte 4, also puts the door at tile depth 999.
                        if (spriteIndex == 20) {
                            door.setTileZ(999);
                        }
                    }
                    door.copyParams(values, 7);
                    door.resetState();
                    break;
                }
                case 24: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    pos[2] = 0;
                    Actor effect = Actor.createAndInsert(30, 0, pos);
                    effect.id = id;
                    // The raw sprite byte is kept and the offset of 16 is added only on use. A
                    // negative byte leaves the effect without a sprite or collision box.
                    int spriteIndex = GameScreen.readByte();
                    short anim = GameScreen.readShort();
                    short subType = GameScreen.readShort();
                    short power = GameScreen.readShort();
                    short duration = GameScreen.readShort();
                    if (spriteIndex >= 0) {
                        effect.setSprite(GameScreen.sprites[16 + spriteIndex]);
                        effect.setAnimFrame(anim, -1);
                        effect.computeCollisionBox();
                    }
                    effect.health = power;
                    effect.tag = subType;
                    effect.stateTime = duration;
                    break;
                }
                case 25: {
                    // The first byte is both the row index and element 0 of the upgrade row. Two
                    // shorts, two ints and a final byte follow.
                    int[] upgradeRow = new int[]{GameScreen.readByte(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readInt(),
                            GameScreen.readInt(), GameScreen.readByte()};
                    GameScreen.setUpgradeRow(upgradeRow, upgradeRow[0]);
                    break;
                }
                case 50:
                    // values[0] is offset by 10 and values 3 and 4 by 124. The row index is read
                    // last, after the seven values.
                    values[0] = 10 + GameScreen.readUnsignedByte();
                    values[1] = GameScreen.readShort();
                    values[2] = GameScreen.readByte();
                    values[3] = 124 + GameScreen.readUnsignedByte();
                    values[4] = 124 + GameScreen.readUnsignedByte();
                    values[5] = GameScreen.readByte();
                    values[6] = GameScreen.readShort();
                    GameScreen.setEnemyRow(values, GameScreen.readByte());
                    break;
                case 60:
                    // Each event record type passes cacheEvent a fixed number of its own. Types
                    // 62, 64, 66 and 112 share 8; 65, 67, 68 and 83 share 4; and 70, 80, 81 and 82
                    // share 3.
                    GameScreen.cacheEvent(10);
                    break;
                case 61:
                    GameScreen.cacheEvent(6);
                    break;
                case 62:
                    GameScreen.cacheEvent(8);
                    break;
                case 63:
                    GameScreen.cacheEvent(16);
                    break;
                case 64:
                    GameScreen.cacheEvent(8);
                    break;
                case 65:
                    GameScreen.cacheEvent(4);
                    break;
                case 66:
                    GameScreen.cacheEvent(8);
                    break;
                case 67:
                    GameScreen.cacheEvent(4);
                    break;
                case 68:
                    GameScreen.cacheEvent(4);
                    break;
                case 69:
                    GameScreen.cacheEvent(13);
                    break;
                case 70:
                    GameScreen.cacheEvent(3);
                    break;
                case 80:
                    GameScreen.cacheEvent(3);
                    break;
                case 81:
                    GameScreen.cacheEvent(3);
                    break;
                case 82:
                    GameScreen.cacheEvent(3);
                    break;
                case 83:
                    GameScreen.cacheEvent(4);
                    break;
                case 110: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    // The controller type byte becomes the controller's state, and state 3 plays
                    // its animation with mode 1 instead of -1.
                    byte controllerType = GameScreen.readByte();
                    new StringBuffer().append("**********************************controller_type:").append(controllerType)
                            .append("  :").append(id);
                    // Controller sprite indexes are used as stored, with no offset of 16, and -1
                    // means no sprite.
                    short spriteIndex = GameScreen.readShort();
                    short anim = GameScreen.readShort();
                    short event = GameScreen.readShort();
                    short paramA = GameScreen.readShort();
                    short paramB = GameScreen.readShort();
                    short paramC = GameScreen.readShort();
                    short paramD = GameScreen.readShort();
                    short paramE = GameScreen.readShort();
                    short paramF = GameScreen.readShort();
                    short paramG = GameScreen.readShort();
                    byte height = GameScreen.readByte();
                    byte animState = GameScreen.readByte();
                    pos[2] = GameScreen.toFixed(height);
                    // Controllers are created on layer 1 with kind 80, unlike the actors above,
                    // which use layer 0.
                    ControllerLayer controller = (ControllerLayer) ControllerLayer.create(80, 1, pos);
                    controller.id = id;
                    controller.state = controllerType;
                    controller.animState = animState;
                    values[0] = anim;
                    values[1] = paramA;
                    values[2] = paramB;
                    values[3] = paramC;
                    values[4] = paramD;
                    values[5] = paramE;
                    values[6] = paramF;
                    values[7] = paramG;
                    controller.copyParams(values, 8);
                    if (spriteIndex != -1) {
                        controller.setSprite(GameScreen.sprites[spriteIndex]);
                        if (controller.state == 3) {
                            controller.setAnimFrame(anim, 1);
                        } else {
                            controller.setAnimFrame(anim, -1);
                        }
                    }
                    // The initial event is handled after the params are copied, and the controller
                    // then joins its group.
                    controller.handleEvent(event);
                    ControllerLayer.addToGroup(controller);
                    break;
                }
                case 111: {
                    int id = GameScreen.readUnsignedShort();
                    pos[0] = GameScreen.toFixed(GameScreen.readShort());
                    pos[1] = GameScreen.toFixed(GameScreen.readShort());
                    // Type 111 controllers get a fixed height of toFixed(2) and state 11. Their
                    // integer offsets are converted back from the fixed position.
                    pos[2] = GameScreen.toFixed(2);
                    ControllerLayer controller = (ControllerLayer) ControllerLayer.create(80, 1, pos);
                    controller.id = id;
                    controller.state = 11;
                    short event = GameScreen.readShort();
                    short paramA = GameScreen.readShort();
                    short paramB = GameScreen.readShort();
                    short paramC = GameScreen.readShort();
                    byte paramD = GameScreen.readByte();
                    byte paramE = GameScreen.readByte();
                    short paramF = GameScreen.readShort();
                    short paramG = GameScreen.readShort();
                    values[0] = paramA;
                    values[1] = paramB;
                    values[2] = paramC;
                    values[3] = paramD;
                    values[4] = paramE;
                    values[5] = paramF;
                    values[6] = paramG;
                    controller.copyParams(values, 7);
                    controller.handleEvent(event);
                    controller.offsetX = GameScreen.toInt(pos[0]);
                    controller.offsetY = GameScreen.toInt(pos[1]);
                    ControllerLayer.addToGroup(controller);
                    break;
                }
                case 112:
                    GameScreen.cacheEvent(8);
                    break;
                case 113: {
                    byte which = GameScreen.readByte();
                    short eventId = GameScreen.readShort();
                    // The selector picks one of four event or script ids. Any other selector value
                    // only consumes the short.
                    if (which == 0) {
                        ControllerLayer.pauseEvent = eventId;
                    } else if (which == 1) {
                        ControllerLayer.gameOverEvent = eventId;
                    } else if (which == 2) {
                        ControllerLayer.mainMenuScript = eventId;
                    } else if (which == 3) {
                        ControllerLayer.debriefScript = eventId;
                    }

                    new StringBuffer().append("s_IGMEvent:").append(ControllerLayer.pauseEvent);
                    new StringBuffer().append("s_GameOverEvent:").append(ControllerLayer.gameOverEvent);
                    new StringBuffer().append("s_MainMenu_cinematics:").append(ControllerLayer.mainMenuScript);
                    new StringBuffer().append("s_Debrief_cinematics:").append(ControllerLayer.debriefScript);
                    break;
                }
                case 114: {
                    byte row = GameScreen.readByte();
                    // The row byte is stored twice: once as the index and once as element 0,
                    // followed by seven shorts.
                    ControllerLayer.setCinematicRow(row, new int[]{row, GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort()});
                    break;
                }
                case 120: {
                    int spriteIndex = GameScreen.readShort() + 16;
                    short anim = GameScreen.readShort();
                    byte slotIndex = GameScreen.readByte();
                    short paramA = GameScreen.readShort();
                    short paramB = GameScreen.readShort();
                    short paramC = GameScreen.readShort();
                    short paramD = GameScreen.readShort();
                    int secondSprite = GameScreen.readShort();
                    short secondAnim = GameScreen.readShort();
                    // A second sprite of -1 stays -1, while 0 or more is shifted into the 16-based
                    // range like the first sprite.
                    if (secondSprite > -1) {
                        secondSprite += 16;
                    }
                    int[] stageRow = new int[]{spriteIndex, anim, slotIndex, paramA,
                            paramB, paramC, paramD, secondSprite, secondAnim};
                    GameScreen.setStageRow(stageRow, slotIndex);
                    break;
                }
                case 121: {
                    int[] weaponRow = new int[]{GameScreen.readByte(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readByte(), GameScreen.readByte(),
                            GameScreen.readByte(), GameScreen.readByte(),
                            GameScreen.readShort(), GameScreen.readShort()};
                    // The weapon row's index is its first element: a byte followed by four shorts,
                    // four bytes and two shorts.
                    GameScreen.setWeaponRow(weaponRow, weaponRow[0]);
                    break;
                }
                case 122: {
                    // The reward table is replaced as a whole by ten shorts and a final byte.
                    GameScreen.rewardTable = new int[]{GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readShort(),
                            GameScreen.readShort(), GameScreen.readByte()};
                    break;
                }
                default:
                    new StringBuffer().append("invalid type: ").append(type).append("!");
                    break;
            }
        }

        // The start event is resolved after the shared buffer is restored. With no type 2 record,
        // findEvent receives -1.
        GameScreen.restoreReadBuffer();
        GameScreen.startEventSlot = GameScreen.findEvent(startEvent);
    }

    // Script command 64: true while the actor lacks the state bits (all of them when waitAll,
    // otherwise any), or still has them when inverted; the script waits meanwhile.
    private static boolean isActorWaiting(Actor actor, int state, boolean waitAll, boolean invert) {
        // A missing actor never holds the script: the wait ends at once and the script moves on.
        if (actor == null) {
            return false;
        }
        boolean reached = waitAll ? (actor.stateBits & state) == state : actor.hasFlag(state);
        // With waitAll, stateBits 0b0110 and state 0b0100, reached is true, so the call returns
        // false and the script continues. With invert set, it returns true and keeps waiting while
        // those bits stay set.
        return reached == invert;
    }
}
