import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Main game screen: loading, shop, in-game and menu states, scripts, dialogs,
 * camera, sound and save data.
 */
public final class GameScreen extends Display2 {
    private static int screenState;
    private static int nextScreenState;
    private static boolean screenChangePending;
    private static boolean screenEntering;
    public static int frameCount;
    public static int elapsedMillis;
    private static int confirmOptionCount = 1;
    private static int shopMode = 0;
    private static int shopSelection = 0;
    private static int shopCategory = -1;
    private static int shopItemIndex = 0;
    private static int shopItemCount;
    private static int confirmState = -1;
    private static int confirmChoice = 0;
    private static Animation shopPreview;
    private static boolean itemOwned = false;
    private static boolean itemLocked = false;
    private static int[] weaponItemIds = {1, 2, 3, 4, 5};
    private static int[] shopItem;
    public static boolean repaintNeeded;
    private static StringBuffer shopText;
    private static Animation shopCursor;
    public static int loadingType;
    private static int loadingStyle;
    private static int loadingNextState;
    public static int loadingProgress;
    public static int loadingSteps;
    private static boolean loadingActive;
    public static boolean loadingDone;
    public static int eventCacheMode = 0;
    private static byte[] readBuffer = null;
    private static int readPos = 0;
    private static byte[] savedBuffer = null;
    private static int savedPos = 0;
    private static int[] areaStates;
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static boolean busy = false;
    private static Image rotateImage;
    private static int rotateImageWidth = 40;
    private static int rotateImageHeight = 40;
    private static Graphics rotateGraphics;
    private static int[] rotateSrcPixels;
    private static int[] rotateDstPixels;
    private static int transparentColor;
    private static int shadowColorA;
    private static int shadowColorB;
    private static int[] sinTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    private static boolean storedFlag;
    public static int unlockedStage;
    private static int[] playerStats = new int[12];
    private static Image shadowImage;
    private static int[] soundPriorities = {200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100};
    public static boolean soundOn;
    public static boolean vibrateOn;
    static int fontSize = 0; // font size of sprites[5] (Sprite.setFontSize; 0 = medium)
    private static boolean storedOption;
    private static Player soundPlayer;
    private static int queuedEffect = -1;
    private static int queuedEffectTimer = 0;
    private static int currentMusic = -1;
    private static int currentEffect = -1;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static int resumeMusic = -1;
    private static boolean musicLooping;
    private static int resumeDelay;
    private static boolean worldVisible = true;
    static boolean controlsFree = false;
    private static Animation markerAnim = null;
    private static int markerX;
    private static int markerY;
    private static boolean markerVisible = false;
    private static Actor markerTarget = null;
    private static byte[][] collisionMap;
    private static int sceneEventCount = 0;
    private static int globalEventCount = 0;
    private static byte[][] eventCache = null;
    public static int startEventSlot = -1;
    private static int[] dialogTextIds = null;
    private static int[] dialogNextEvents = null;
    private static int[] dialogPortraits = null;
    private static int[] dialogSpeakers = null;
    private static int dialogHead = 0;
    private static int dialogTail = 0;
    private static int dialogState = 0;
    private static int dialogHeight = 0;
    private static int dialogWidth = 0;
    private static int dialogOpenHeight = 0;
    private static int dialogOpenWidth = 0;
    private static Animation dialogArrow;
    private static Animation dialogPortrait;
    private static int[] choiceTextIds;
    private static int choiceCorrect = -1;
    private static int choiceEventA = -1;
    private static int choiceEventB = -1;
    private static int choiceDialog = -1;
    private static int choiceSelection = 0;
    private static String messageText = null;
    private static int messageTime = 0;
    private static Animation messageIcon = null;
    static byte[] scriptData;
    private static int scriptCount = 0;
    private static short[] scriptIds;
    private static byte[] scriptActionCounts;
    private static int spriteCount = 0;
    private static Sprite[] scriptSprites = new Sprite[32];
    private static int scriptActorCount = 0;
    static Actor[] scriptActors = new Actor[600];
    static int actionCount = 0;
    static short[] actionOffsets;
    private static boolean[] actionActive;
    static short[] actionLengths;
    static int[] actionTimers;
    static byte[] actionTypes;
    static int[] actionFlags;
    static int[] actionActorIndex;
    static int[] actionPositions;
    static int[] actionValuesA;
    static int[] actionValuesB;
    private static int activeScript = -1;
    static boolean scriptAllowsControl = false;
    private static boolean scriptRepeat = false;
    static boolean scriptSkipRequested = false;
    static Actor waitingActor = null;
    static boolean scriptFastForward = false;
    private static Actor[] actorSlots = new Actor[10];
    private static int fadePhase = -1;
    private static int fadeTimer = 0;
    private static int fadeMode = 0;
    private static int fadeSize = 0;
    private static int fadeDuration = 1;
    private static int[] qteKeys;
    private static int qteElapsed = 0;
    private static int qteDuration;
    private static int qteSuccessEvent = -1;
    private static int qteFailEvent = -1;
    private static int qteState = 0;
    private static Animation[] qteIcons = null;
    private static int qteIndex = -1;
    private static int qteMode = -1;
    private static boolean qteHandled = false;
    private static int cameraMode = 0;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    private static Actor cameraTarget = null;
    private static int cameraDriftX = 0;
    private static int cameraDriftY = 0;
    private static int cameraPanTime = 0;
    private static int cameraPanDuration = 0;
    private static int cameraPanStartX;
    private static int cameraPanStartY;
    private static boolean cameraZonesEnabled = true;
    private static int[] shake = new int[7];
    private static int lastCameraZone = -1;
    private static int[][] cameraZoneBounds = null;
    private static int[][] cameraZoneTriggers = null;
    private static int[] cameraZoneIds = null;
    private static int cameraZoneCount = 0;
    private static int activeCameraZone = -1;
    private static boolean outsideZones = true;
    private static byte[] snapshotData;
    private static int snapshotEvent;
    public static int checkpointValue = 0;
    private static int[][] enemyTable;
    private static int[][] stageTable;
    private static int[][] weaponTable;
    private static int[][] upgradeTable;
    public static int stageGroup = 0;
    public static int currentStage = 0;
    public static int currentArea = 0;
    private static boolean storedExtra = false;
    public static int[] rewardTable;
    public static int stageBonusRate = 0;
    public static int resultBonus = 0;
    public static int[] resultValues;
    private static int[] unlockCode = {17, 7, 9, 13, 15};
    private static int unlockCodePos;
    private static int[] cheatCode = {17, 7, 7};
    private static int cheatCodePos;
    public static boolean cheatEnabled;
    private static int[] cheatExtraCode = {17, 9, 9};
    private static int cheatExtraCodePos;
    public static boolean cheatExtraEnabled;
    private static int[] fpsCode = {17, 15, 15};
    private static int fpsCodePos;
    private static boolean showFps;
    private static int[] finishCode = {17, 7, 9};
    private static int finishCodePos;
    private static int[] lastStageCode = {17, 13, 15};
    private static boolean stopAfterStage;
    private static int lastStageCodePos;
    private static int[] moneyCode = {17, 13, 13};
    private static int moneyCodePos;
    static Actor[] counterActors;
    static Actor boundsActor;
    private static int saveRevision = 8;
    private static boolean paused;
    public static Unit hero;
    public static boolean controlEnabled;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTime;
    public static int frameTime;
    public static boolean fullVersion;
    private static boolean storedBonus;
    private static boolean bonusGranted;
    private static int[] eventGroupSizes;
    private static int[] loadedLayers;
    static final int[] aimHalfAngle;

    static {
        controlEnabled = true;
        frameTime = 0;
        fullVersion = false;
        storedBonus = false;
        bonusGranted = false;
        eventGroupSizes = new int[]{251};
        loadedLayers = new int[]{0, 1, 4};
        aimHalfAngle = new int[]{45};
    }

    public static void requestScreen(int state) {
        Display2.screenDelay = 300;
        nextScreenState = state;
        screenChangePending = true;
    }

    /**
     * Runs one phase of the current screen: 0 enter, 1 update, 2 paint, 3 leave.
     */
    private void runScreen(int phase) {
        switch (screenState) {
            case 1:
                {
                    if (phase == 0) {
                        resetStats();
                        byte[] data;
                        if ((data = Display2.loadRecord("")) != null && data.length >= 2748 && data[0] == 6) {
                            setReadBuffer(data, 0);
                            readUnsignedByte();
                            saveRevision = readUnsignedByte();
                            soundOn = readBoolean();
                            readByte();
                            vibrateOn = readBoolean();
                            storedOption = readBoolean();
                            storedFlag = readBoolean();
                            unlockedStage = readUnsignedByte();
                            storedExtra = readBoolean();
                            fullVersion = readBoolean();
                            storedBonus = readBoolean();
                            bonusGranted = readBoolean();
                            readIntArray(playerStats, 0, 12);
                            restoreReadBuffer();
                            saveRevision = 8;
                        } else {
                            saveRevision = 8;
                            storedFlag = false;
                            unlockedStage = 0;
                            fullVersion = false;
                            storedBonus = false;
                            bonusGranted = false;
                            storedExtra = false;
                            resetStats();
                            saveGame();
                        }
                        ControllerLayer.initGroups(); ControllerLayer.initCinematics();
                        fullVersion = true;
                        saveGame();
                    }
                    if (phase == 1) {
                        Display2.encoding = "UTF-8";
                        sprites = new Sprite[32];
                        soundOn = false;
                        vibrateOn = false;
                        storedOption = false;
                        paused = false;
                        ControllerLayer.mode = 104;
                        loadingType = 0;
                        loadingStyle = 0;
                        loadingNextState = 6;
                        requestScreen(3);
                    }
                    if (phase == 2) {
                        Display2.graphics.setColor(-1);
                        Display2.fillRect(Display2.graphics, 0, 0, 240, 320);
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        loadingDone = false;
                        loadingActive = true;
                        loadingProgress = 0;
                        switch (loadingType) {
                            case 0:
                                loadingSteps = 4;
                                break;
                            case 3:
                                loadingSteps = 4;
                                break;
                            case 1:
                                loadingSteps = 17;
                                break;
                            case 2:
                                loadingSteps = 4;
                                break;
                            case 4:
                                loadingSteps = 11;
                                break;
                            default:
                                break;
                        }
                        readBuffer = null;
                        readPos = 0;
                        savedBuffer = null;
                        savedPos = 0;
                    }
                    if (phase == 3) {
                        loadingType = 5;
                    }
                    if (phase == 1) {
                        ScriptRunner.runStep();
                        if (loadingActive && loadingDone) {
                            requestScreen(loadingNextState);
                            loadingActive = false;
                            loadingNextState = -1;
                        }
                    }
                    if (phase == 2) {
                        Display2.setClip(Display2.graphics, 0, 0, 240, 320);
                        Display2.graphics.setColor(0);
                        Display2.fillRect(Display2.graphics, 0, 0, 240, 320);
                        if (sprites == null || loadingStyle == 1 && sprites[15] == null
                                || loadingStyle == 2 && sprites[1] == null) {
                            loadingStyle = 0;
                        }
                        if (loadingStyle == 1) {
                            int frame = loadingProgress * 38 / (loadingSteps - 1);
                            if (frame > 38) {
                                frame = 38;
                            }
                            sprites[15].drawFrame(Display2.graphics, frame, 120, 290, 0, 0, 0);
                            break;
                        }
                        if (loadingStyle == 0) {
                            Display2.graphics.setColor(16777215);
                            String dots = ".";
                            if (loadingProgress % 3 == 1) {
                                dots = "..";
                            } else if (loadingProgress % 3 == 2) {
                                dots = "...";
                            }
                            Display2.graphics.drawString(dots, 120, 290, 33);
                            break;
                        }
                        if (loadingStyle == 2) {
                            sprites[1].drawFrame(Display2.graphics, 0, 0, 0, 0, 0, 0);
                        }
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        setSoftKeys(-1, -1, false);
                        loadingType = 5;
                    }
                    if (phase == 1) {
                        if (checkCheatCode()) {
                            repaintNeeded = true;
                        }
                        frameTime = Display2.frameDelta;
                        controlsFree = !isAnimating() || scriptAllowsControl;
                        if (!isAnimating() && !isQteActive() && !hero.isDying() && !isFading() && !hasDialog()) {
                            busy = false;
                        } else {
                            busy = true;
                        }
                        boolean skipped;
                        if (isAnimating() && scriptSkipRequested && Display2.isKeyPressed(18)) {
                            if (isAnimating()) {
                                // run the current script to its end without waiting
                                scriptFastForward = true;
                                while (!isScriptFinished(activeScript)) {
                                    updateScript();
                                }
                                scriptFastForward = false;
                                resetDialogs();
                                shake[6] = 0;
                                setCameraTarget(hero);
                                cameraOffsetX = 0;
                                cameraOffsetY = 0;
                                updateCamera();
                            }
                            scriptSkipRequested = false;
                            Display2.clearKeys();
                            skipped = true;
                        } else {
                            skipped = false;
                        }
                        if (!skipped) {
                            if (!isFading()) {
                                if (isQteActive()) {
                                    updateQte();
                                } else {
                                    updateMessage();
                                    updateDialog();
                                    if (!hasDialog()) {
                                        updateQte();
                                        Actor.updateAll();
                                        if (hero == null) {
                                            clearMarker();
                                        } else if (markerVisible) {
                                            clearMarker();
                                        }
                                        updateScript();
                                    }
                                }
                            } else {
                                updateScript();
                            }
                            updateCameraZone();
                            updateCamera();
                            updateCounters(3);
                            if (hasBounds()) {
                                int left = Display2.fromFixed(boundsActor.posX);
                                int top = Display2.fromFixed(boundsActor.posY);
                                int right = left + boundsActor.hitBox[2];
                                int bottom = top + boundsActor.hitBox[3];
                                int viewX = Display2.fromFixed(cameraX);
                                int viewY = Display2.fromFixed(cameraY);
                                int viewRight = viewX + 240;
                                int viewBottom = viewY + 320;
                                if (viewX < left) {
                                    viewX = left;
                                } else if (viewRight > right) {
                                    viewX -= viewRight - right;
                                }
                                if (viewY < top) {
                                    viewY = top;
                                } else if (viewBottom > bottom) {
                                    viewY -= viewBottom - bottom;
                                }
                                setCameraPosition(viewX, viewY);
                                applyCamera();
                            }
                            if ((Display2.getKey() == 19 || Display2.pauseRequested && !paused) && !busy) {
                                paused = true;
                                pauseSound();
                                runPauseEvent();
                            }
                        }
                    }
                    if (phase == 2) {
                        Display2.setClip(Display2.graphics, 0, 0, Display2.screenWidth, Display2.screenHeight);
                        Display2.graphics.setColor(0);
                        Display2.fillRect(Display2.graphics, 0, 0, 240, 320);
                        Animation.drawLayer(null, 0, 0, 0);
                        Animation.drawLayer(null, 0, 0, 1);
                        Animation.drawLayer(Display2.graphics, 0, 0, 0);
                        if (worldVisible) {
                            Actor.drawVisible(0);
                            if (markerVisible) {
                                markerAnim.setPosition(markerX - Display2.fromFixed(cameraX),
                                        markerY - Display2.fromFixed(cameraY));
                                markerAnim.draw();
                            }
                            Actor.drawTooltips();
                            drawMessage();
                            if (isQteActive()) {
                                int iconCount = 0;
                                for (int i = 0; i < 3; i++) {
                                    if (qteKeys[i] != 0) {
                                        iconCount++;
                                    }
                                }
                                int iconX;
                                int activeX = iconX = 120 - (iconCount - 1) * 60 / 2;
                                if (qteIcons != null) {
                                    for (int i = 0; i < 3; i++) {
                                        if (qteIcons[i] != null) {
                                            qteIcons[i].setPosition(iconX, 90);
                                            qteIcons[i].draw();
                                            if (i == qteIndex) {
                                                activeX = iconX;
                                            }
                                            iconX += 60;
                                        }
                                    }
                                }
                                if (qteState == 1 || qteState == 2) {
                                    int ringSize = 96 + -72 * qteElapsed / qteDuration;
                                    int color = blendColor(-1153948, 16711680, qteElapsed * 100 / qteDuration);
                                    Display2.drawRing(Display2.graphics, activeX - 1, 89, ringSize / 2, color);
                                }
                            }
                            drawHud();
                            if (isAnimating()) {
                                Display2.graphics.setColor(0);
                                if (fadePhase == 0) {
                                    switch (fadeMode) {
                                        case 1:
                                            {
                                                int size = (fadeDuration - fadeTimer) * fadeSize / fadeDuration;
                                                Display2.graphics.fillRect(0, 0, 240, size);
                                                Display2.graphics.fillRect(0, 320 - size, 240, size);
                                                break;
                                            }
                                        case 2:
                                            {
                                                int size = fadeTimer * fadeSize / fadeDuration;
                                                Display2.graphics.fillRect(0, 0, 240, size);
                                                Display2.graphics.fillRect(0, 320 - size, 240, size);
                                                break;
                                            }
                                        case 3:
                                            {
                                                int size;
                                                if ((size = fadeTimer * 240 / fadeDuration) < fadeSize) {
                                                    size = fadeSize;
                                                }
                                                Display2.graphics.fillRect(0, 0, 240, size);
                                                Display2.graphics.fillRect(0, 320 - size, 240, size);
                                                break;
                                            }
                                        case 4:
                                            {
                                                int size;
                                                if ((size = (fadeDuration - fadeTimer) * 240 / fadeDuration) < fadeSize) {
                                                    size = fadeSize;
                                                }
                                                Display2.graphics.fillRect(0, 0, 240, size);
                                                Display2.graphics.fillRect(0, 320 - size, 240, size);
                                                break;
                                            }
                                        case 5:
                                            {
                                                int size = fadeTimer * 180 / fadeDuration;
                                                Display2.graphics.fillRect(0, 0, size, 320);
                                                Display2.graphics.fillRect(240 - size, 0, size, 320);
                                                break;
                                            }
                                        case 6:
                                            {
                                                int size = (fadeDuration - fadeTimer) * 180 / fadeDuration;
                                                Display2.graphics.fillRect(0, 0, size, 320);
                                                Display2.graphics.fillRect(240 - size, 0, size, 320);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                } else if (fadePhase == 1) {
                                    switch (fadeMode) {
                                        case 1:
                                        case 3:
                                        case 5:
                                            Display2.graphics.fillRect(0, 0, 240, fadeSize);
                                            Display2.graphics.fillRect(0, 320 - fadeSize, 240, fadeSize);
                                            break;
                                        case 4:
                                        case 6:
                                            Display2.graphics.fillRect(0, 0, 240, 320);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            drawDialog(false);
                            break;
                        }
                        drawHud();
                        drawMessage();
                        drawDialog(false);
                    }
                    return;
                }
            case 5:
                {
                    if (phase == 0) {
                        setSoftKeys(1, 2, false);
                        shopSelection = 0;
                        shopCategory = -1;
                        (shopPreview = new Animation()).setSprite(sprites[14]);
                        repaintNeeded = true;
                        busy = true;
                        break;
                    }
                    if (phase == 1) {
                        if (checkCheatCode()) {
                            repaintNeeded = true;
                        }
                        updateDialog();
                        if (!hasDialog()) {
                            if (shopCategory == -1) {
                                int key;
                                if ((key = Display2.getKey()) == 19) {
                                    requestScreen(6);
                                    setSoftKeys(-1, -1, false);
                                } else if (key != 18 && key != 11 && key != 5) {
                                    if (key != 2 && key != 14) {
                                        if (key == 1 || key == 8) {
                                            shopSelection = shopSelection - 1 < 0 ? 3 : shopSelection - 1;
                                            repaintNeeded = true;
                                        }
                                    } else {
                                        shopSelection = shopSelection + 1 > 3 ? 0 : shopSelection + 1;
                                        repaintNeeded = true;
                                    }
                                } else {
                                    shopCategory = shopSelection;
                                    shopItemIndex = 0;
                                    (shopCursor = new Animation()).setSprite(sprites[2]);
                                    shopCursor.setAnimation(14, -1);
                                    shopCursor.setPosition(120, 130);
                                    refreshShopItem();
                                }
                            } else if (shopCategory != -1) {
                                if (shopPreview != null) {
                                    shopPreview.update(frameTime);
                                }
                                int key = Display2.getKey();
                                if (confirmState == -1) {
                                    shopCursor.update(frameTime);
                                    if (key == 19) {
                                        shopItemIndex = 0;
                                        shopCategory = -1;
                                        setSoftKeys(1, 2, false);
                                        shopItem = null;
                                        shopItemCount = 0;
                                        shopText = null;
                                        repaintNeeded = true;
                                    } else if (key != 18 && key != 11 && key != 5) {
                                        if (key != 10 && key != 3) {
                                            if (key == 12 || key == 4) {
                                                shopItemIndex = shopItemIndex + 1 > shopItemCount - 1 ? 0 : shopItemIndex + 1;
                                                refreshShopItem();
                                            }
                                        } else {
                                            shopItemIndex = shopItemIndex - 1 < 0 ? shopItemCount - 1 : shopItemIndex - 1;
                                            refreshShopItem();
                                        }
                                    } else {
                                        if (!itemLocked && !itemOwned) {
                                            confirmState = 0;
                                            confirmChoice = 0;
                                            setSoftKeys(1, -1, false);
                                            Display2.clearKeys();
                                        }
                                        repaintNeeded = true;
                                    }
                                } else {
                                    if (key != 18 && key != 11 && key != 5) {
                                        if (key == 8 || key == 1 || key == 14 || key == 2) {
                                            confirmChoice = confirmChoice == 0 ? 1 : 0;
                                            repaintNeeded = true;
                                        }
                                    } else {
                                        if (confirmChoice == 1) {
                                            boolean notEnoughMoney = false;
                                            int price = shopItem[4];
                                            int itemType = shopItem[0];
                                            if (shopCategory != 4 || itemType != 15) {
                                                if (playerStats[8] - price < 0) {
                                                    notEnoughMoney = true;
                                                } else {
                                                    switch (shopCategory) {
                                                        case 0:
                                                            playerStats[8] -= price;
                                                            playerStats[2] = itemType;
                                                            if (playerStats[3] != -1) {
                                                                playerStats[3] = getWeaponValue(itemType, 7);
                                                            }
                                                            break;
                                                        case 1:
                                                            playerStats[8] -= price;
                                                            playerStats[6] = shopItem[0];
                                                            break;
                                                        case 2:
                                                            playerStats[8] -= price;
                                                            playerStats[1] = shopItem[3];
                                                            break;
                                                        case 3:
                                                            if (itemType == 10) {
                                                                playerStats[9] = shopItem[3];
                                                            } else if (itemType == 11) {
                                                                playerStats[10] = shopItem[3];
                                                            } else if (itemType == 12) {
                                                                playerStats[3] = shopItem[3];
                                                            } else if (itemType == 13) {
                                                                playerStats[5] = shopItem[3];
                                                            } else if (itemType == 14) {
                                                                playerStats[11] = shopItem[3];
                                                            }
                                                            playerStats[8] -= price;
                                                            break;
                                                        case 4:
                                                            if (itemType == 16) {
                                                                fullVersion = true;
                                                                playerStats[8] -= price;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if (notEnoughMoney) {
                                                    showDialog(138, -1, -1, -1);
                                                    setSoftKeys(12, 2, false);
                                                } else {
                                                    showDialog(139, -1, -1, -1);
                                                    refreshShopItem();
                                                    saveGame();
                                                }
                                            }
                                        } else {
                                            setSoftKeys(12, 2, false);
                                        }
                                        confirmState = -1;
                                        confirmChoice = 0;
                                        repaintNeeded = true;
                                    }
                                }
                            }
                            updateMessage();
                            break;
                        }
                    } else {
                        if (phase == 2) {
                            if (repaintNeeded || hasDialog() || isMessageOpen()) {
                                Display2.graphics.setColor(0);
                                Display2.fillRect(Display2.graphics, 0, 0, 240, 320);
                                if (sprites[1] != null) {
                                    sprites[1].drawFrame(Display2.graphics, 1, 0, 0, 0, 0, 0);
                                }
                            }
                            if (repaintNeeded && shopCategory == -1) {
                                sprites[5].setPalette(11);
                                sprites[5].drawString(Display2.graphics, Display2.getString(66), 120, 20, 3, true);
                                for (int i = 0; i < 4; i++) {
                                    sprites[5].setPalette(7);
                                    if (i == shopSelection) {
                                        sprites[5].setPalette(6);
                                    }
                                    sprites[5].drawString(Display2.graphics, Display2.getString(i + 132), 120,
                                            120 + i * 20, 3, true);
                                }
                            }
                            if (!hasDialog() && shopCategory != -1) {
                                if (confirmState == -1) {
                                    if (shopItem == null) {
                                        sprites[5].drawString(Display2.graphics, Display2.getString(27), 120, 160, 3, true);
                                    } else {
                                        Display2.setClip(Display2.graphics, 0, 100, 240, 60);
                                        Display2.graphics.setColor(-1073741824);
                                        Display2.fillRect(Display2.graphics, 0, 100, 240, 59);
                                        Display2.graphics.setColor(-1);
                                        Display2.drawRect(0, 100, 240, 0);
                                        Display2.drawRect(0, 159, 240, 0);
                                        Display2.setClip(Display2.graphics, 0, 0, 240, 320);
                                        if (shopPreview != null) {
                                            shopPreview.draw();
                                        }
                                        if (!itemOwned || !itemLocked) {
                                            if (itemOwned) {
                                                sprites[14].drawAnimFrame(Display2.graphics, 22, 0, 120, 115, 0, 0, 0);
                                            } else if (itemLocked) {
                                                sprites[14].drawAnimFrame(Display2.graphics, 24, 0, 120, 115, 0, 0, 0);
                                            } else {
                                                sprites[14].drawAnimFrame(Display2.graphics, 23, 0, 120, 115, 0, 0, 0);
                                            }
                                        }
                                        if (repaintNeeded) {
                                            sprites[5].setPalette(11);
                                            sprites[5].drawString(Display2.graphics, Display2.getString(132 + shopCategory),
                                                    120, 30, 33, true);
                                            sprites[5].setPalette(7);
                                            if (shopCategory != 4) {
                                                String current;
                                                statLine: {
                                                    if (playerStats[0] == 0) {
                                                        current = colorText(Display2.getString(152), 6, 7);
                                                    } else {
                                                        int nameId = 0;
                                                        switch (shopCategory) {
                                                            case 0:
                                                                nameId = getWeaponValue(playerStats[2], 1);
                                                                break;
                                                            case 1:
                                                                nameId = getUpgradeValue(playerStats[6], 1);
                                                                break;
                                                            case 2:
                                                                current = new StringBuffer().append(Display2.getString(141))
                                                                        .append(playerStats[1]).toString();
                                                                break statLine;
                                                            case 3:
                                                                {
                                                                    int itemType;
                                                                    if ((itemType = shopItem[0]) == 10) {
                                                                        current = new StringBuffer().append(Display2.getString(154))
                                                                                .append(playerStats[9]).toString();
                                                                        break statLine;
                                                                    }
                                                                    if (itemType == 11) {
                                                                        current = new StringBuffer().append(Display2.getString(156))
                                                                                .append(playerStats[10]).toString();
                                                                        break statLine;
                                                                    }
                                                                    if (itemType == 12) {
                                                                        current = new StringBuffer().append(Display2.getString(155))
                                                                                .append(playerStats[3] == -1 ? Display2.getString(159)
                                                                                : new StringBuffer().append("")
                                                                                .append(playerStats[3]).toString()).toString();
                                                                        break statLine;
                                                                    }
                                                                    if (itemType == 13) {
                                                                        current = new StringBuffer().append(Display2.getString(157))
                                                                                .append(playerStats[5] == -1 ? Display2.getString(159)
                                                                                : new StringBuffer().append("")
                                                                                .append(playerStats[5]).toString()).toString();
                                                                        break statLine;
                                                                    }
                                                                    if (itemType == 14) {
                                                                        current = new StringBuffer().append(Display2.getString(158))
                                                                                .append(playerStats[11]).toString();
                                                                        break statLine;
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                        current = new StringBuffer().append(Display2.getString(141))
                                                                .append(Display2.getString(nameId)).toString();
                                                    }
                                                }
                                                sprites[5].drawString(Display2.graphics, current, 20, 68, 36, true);
                                            }
                                            sprites[5].drawString(Display2.graphics, new StringBuffer()
                                                    .append(Display2.getString(142)).append(playerStats[8]).toString(),
                                                    20, 72, 20, true);
                                            short[] lines = sprites[5].wrapText(shopText.toString(), 220);
                                            int textY = 240 - sprites[5].getLineHeight();
                                            sprites[5].drawWrapped(Display2.graphics, shopText.toString(), lines, 20, textY,
                                                    0, -1, 6, -1);
                                        }
                                        sprites[5].drawString(Display2.graphics, new StringBuffer().append(shopItemIndex + 1)
                                                .append("/").append(shopItemCount).toString(), 120, 158, 33, true);
                                        shopCursor.draw();
                                    }
                                } else if (repaintNeeded) {
                                    drawPanel(0, 80, 240, 160);
                                    Display2.setClip(Display2.graphics, 0, 0, 240, 320);
                                    sprites[5].setPalette(7);
                                    sprites[5].drawString(Display2.graphics, Display2.getString(27), 120, 83, 17, true);
                                    for (int i = 0; i <= confirmOptionCount; i++) {
                                        sprites[5].setPalette(7);
                                        int textId = i == confirmOptionCount ? 6 : 7;
                                        if (i == confirmChoice) {
                                            sprites[5].setPalette(6);
                                        }
                                        sprites[5].drawString(Display2.graphics, Display2.getString(textId), 120,
                                                209 - i * 20, 33, true);
                                    }
                                }
                            }
                            if (repaintNeeded || hasDialog() || isMessageOpen()) {
                                drawMessage();
                                drawDialog(false);
                            }
                            repaintNeeded = false;
                            break;
                        }
                        if (phase == 3) {
                            shopSelection = 0;
                            shopCategory = -1;
                            rightSoftKey = -1;
                            leftSoftKey = -1;
                            shopPreview = null;
                            shopCursor = null;
                            repaintNeeded = true;
                        }
                    }
                    return;
                }
            case 6:
                {
                    if (phase == 0) {
                        loadingType = 5;
                        repaintNeeded = true;
                        busy = true;
                    }
                    if (phase == 3) {
                        repaintNeeded = true;
                    }
                    if (phase == 1) {
                        frameTime = Display2.frameDelta;
                        if (checkCheatCode()) {
                            repaintNeeded = true;
                        }
                        updateScript();
                        updateMessage();
                        updateDialog();
                        if (!hasDialog()) {
                            Actor.clearUpdated(1);
                            Actor.tickAll(1);
                            if (!isAnimating()) {
                                ControllerLayer.handleKey();
                            }
                        }
                    }
                    if (phase == 2) {
                        if (repaintNeeded) {
                            Display2.setClip(Display2.graphics, 0, 0, 240, 320);
                            Display2.graphics.setColor(0);
                            Display2.fillRect(Display2.graphics, 0, 0, 240, 320);
                            Actor.drawForeground();
                            drawMessage();
                            drawDialog(false);
                        }
                        if (!ControllerLayer.isInputBlocked()) {
                            repaintNeeded = false;
                        }
                    }
                    return;
                }
            default:
                {
                    new StringBuffer().append("State [").append(screenState).append("] is undefined.");
                    break;
                }
        }
    }

    private static void refreshShopItem() {
        shopText = new StringBuffer();
        itemOwned = false;
        itemLocked = false;
        if (playerStats[0] == 0) {
            itemOwned = true;
            itemLocked = true;
        }
        switch (shopCategory) {
            case 0:
                {
                    int weaponId = weaponItemIds[shopItemIndex];
                    shopItem = new int[6];
                    System.arraycopy(getWeaponRow(weaponId), 0, shopItem, 0, 6);
                    shopItemCount = weaponItemIds.length;
                    if (shopItem[0] <= playerStats[2]) {
                        itemOwned = true;
                    } else if (shopItem[0] - 1 > playerStats[2]) {
                        itemLocked = true;
                    }
                    appendItemInfo();
                    shopText.append(Display2.getString(149));
                    shopText.append(shopItem[3]);
                    shopText.append("\n");
                    break;
                }
            case 1:
                {
                    shopItem = getUpgradeRow(shopItemIndex);
                    shopItemCount = 5;
                    if (shopItem[0] <= playerStats[6]) {
                        itemOwned = true;
                    } else if (shopItem[0] - 1 > playerStats[6]) {
                        itemLocked = true;
                    }
                    appendItemInfo();
                    shopText.append(Display2.getString(150));
                    shopText.append(shopItem[3]);
                    shopText.append("\n");
                    break;
                }
            case 2:
                {
                    shopItem = getUpgradeRow(shopItemIndex + 5);
                    shopItemCount = 5;
                    int previousValue = shopItem[3];
                    if (shopItemIndex > 0) {
                        previousValue = getUpgradeValue(shopItemIndex + 5 - 1, 3);
                    }
                    if (playerStats[1] >= shopItem[3]) {
                        itemOwned = true;
                    } else if (playerStats[1] < previousValue && shopItemIndex != 0) {
                        itemLocked = true;
                    }
                    appendItemInfo();
                    shopText.append(Display2.getString(151));
                    shopText.append(shopItem[3] - previousValue);
                    shopText.append("\n");
                    break;
                }
            case 3:
                {
                    shopItem = getUpgradeRow(shopItemIndex + 10);
                    shopItemCount = 5;
                    int itemType;
                    if ((itemType = shopItem[0]) == 10) {
                        if (playerStats[9] == shopItem[3]) {
                            itemOwned = true;
                        }
                    } else if (itemType == 11) {
                        if (playerStats[10] == shopItem[3]) {
                            itemOwned = true;
                        }
                    } else if (itemType == 12) {
                        if (playerStats[3] == shopItem[3]) {
                            itemOwned = true;
                        }
                    } else if (itemType == 13) {
                        if (playerStats[5] == shopItem[3]) {
                            itemOwned = true;
                        }
                    } else if (itemType == 14 && playerStats[11] == shopItem[3]) {
                        itemOwned = true;
                    }
                    appendItemInfo();
                    if (itemType == 10) {
                        shopText.append(Display2.getString(154));
                    } else if (itemType == 11) {
                        shopText.append(Display2.getString(156));
                    } else if (itemType == 12) {
                        shopText.append(Display2.getString(155));
                    } else if (itemType == 13) {
                        shopText.append(Display2.getString(157));
                    } else if (itemType == 14) {
                        shopText.append(Display2.getString(158));
                    }
                    if (shopItem[3] == -1) {
                        shopText.append(Display2.getString(159));
                    } else {
                        shopText.append(shopItem[3]);
                    }
                    shopText.append("\n");
                    break;
                }
            case 4:
                {
                    shopItem = getUpgradeRow(shopItemIndex + 15);
                    shopItemCount = 2;
                    int itemType;
                    if ((itemType = shopItem[0]) == 16 && fullVersion) {
                        itemOwned = true;
                    } else if (itemType == 15 && shopItem[3] + playerStats[8] > 2147483000) {
                        itemLocked = true;
                    }
                    appendItemInfo();
                    break;
                }
            default:
                break;
        }
        if (shopPreview != null && shopItem != null) {
            shopPreview.setAnimation(shopItem[5], -1);
            shopPreview.setPosition(120, 130);
        }
        if (!itemLocked && !itemOwned) {
            setSoftKeys(12, 2, false);
        } else {
            setSoftKeys(-1, 2, false);
        }
        repaintNeeded = true;
    }

    private static void appendItemInfo() {
        shopText.append("\n");
        shopText.append(Display2.getString(143));
        shopText.append(Display2.getString(shopItem[1]));
        shopText.append("\n");
        shopText.append(Display2.getString(145));
        shopText.append(Display2.getString(shopItem[2]));
        shopText.append("\n");
        shopText.append(Display2.getString(144));
        shopText.append(shopItem[4]);
        if (shopItem[0] == 15) {
            shopText.append("");
        }
        shopText.append("\n");
    }

    public static boolean isSpriteNeeded(int item) {
        if (item == 18) {
            if (currentStage == 0) {
                return true;
            }
            return false;
        }
        if (item == 26) {
            if (currentStage == 0) {
                return true;
            }
            if (currentStage == 5) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static boolean isActionAllowed(int action) {
        boolean allowed;
        if (action < 10 || action > 15) {
            if (action >= 1 && action <= 4) {
                allowed = action == 2 || action == 1;
            } else if (action == 17) {
                allowed = false;
            } else {
                allowed = true;
            }
        } else {
            allowed = true;
        }
        if (currentStage == 0) {
            if (action == 18) {
                allowed = true;
            } else if (action == 10) {
                allowed = false;
            }
        }
        return allowed;
    }

    public static boolean isActionShown(int action) {
        boolean allowed;
        if (action < 10 || action > 15) {
            if (action >= 1 && action <= 4) {
                allowed = action == 2 || action == 1;
            } else if (action == 17) {
                allowed = false;
            } else {
                allowed = true;
            }
        } else {
            allowed = true;
        }
        if (currentStage == 0) {
            if (action == 18) {
                allowed = true;
            } else if (action == 10) {
                allowed = false;
            }
        }
        return allowed;
    }

    public static String getFrameImagePath() {
        if (currentStage == 0) {
            return "/F3.png";
        }
        if (currentStage == 1) {
            return "/F4.png";
        }
        if (currentStage == 2) {
            return "/F5.png";
        }
        if (currentStage == 3) {
            return "/F6.png";
        }
        if (currentStage == 4) {
            return "/F7.png";
        }
        if (currentStage == 5) {
            return "/F8.png";
        }
        return null;
    }

    public static String getFrameImagePathAlt() {
        if (currentStage == 0) {
            return "/F9.png";
        }
        if (currentStage == 1) {
            return "/F10.png";
        }
        if (currentStage == 2) {
            return "/F11.png";
        }
        if (currentStage == 3) {
            return "/F12.png";
        }
        if (currentStage == 4) {
            return "/F13.png";
        }
        if (currentStage == 5) {
            return "/F14.png";
        }
        return null;
    }

    /**
     * Loads the map layers of the current area and builds the collision map from layer 4.
     */
    public static void loadCollisionTiles() {
        for (int layer = 0; layer < 5; layer++) {
            boolean loaded = false;
            for (int n = 0; n < loadedLayers.length; n++) {
                if (layer == loadedLayers[n]) {
                    loaded = true;
                    break;
                }
            }
            if (loaded) {
                Sprite tiles = sprites[layer + 6];
                Animation.loadLayer(layer, Display2.loadResource(0 + currentArea * 15 + layer * 3),
                        Display2.loadResource(1 + currentArea * 15 + layer * 3),
                        Display2.loadResource(2 + currentArea * 15 + layer * 3), tiles, layer == 3 ? -1 : 0, 16, 0, 0);
            }
        }
        int columns = Animation.getColumns(0);
        int rows = Animation.getRows(0);
        collisionMap = null;
        collisionMap = new byte[columns][rows];
        for (int x = 0; x < collisionMap.length; x++) {
            for (int y = 0; y < collisionMap[x].length; y++) {
                int tile = Animation.getTile(4, x, y) & 0xff;
                int value;
                switch (tile) {
                    case 1:
                        value = 0;
                        break;
                    case 2:
                        value = 66;
                        break;
                    case 3:
                        value = 32;
                        break;
                    case 4:
                        value = 67;
                        break;
                    case 5:
                        value = 81;
                        break;
                    case 6:
                        value = 4;
                        break;
                    case 255:
                        value = 1;
                        break;
                    default:
                        value = 0;
                        break;
                }
                collisionMap[x][y] = (byte) value;
            }
        }
        Animation.releaseLayer(4);
        markActorCollisions();
    }

    static void runGameOverEvent() {
        playSound(0, 2, false);
        runEvent(findEvent(ControllerLayer.gameOverEvent));
    }

    private static void runPauseEvent() {
        runEvent(findEvent(ControllerLayer.pauseEvent));
    }

    private static void enterStage(int stage) {
        ControllerLayer.clearFocus();
        if (stage == -1) {
            if (!fullVersion && unlockedStage >= 2) {
                finishStage(101);
                return;
            }
            stage = nextStage(currentStage);
            if (stage == -1) {
                // no next stage (after the last one, or stopAfterStage): back to the main menu
                stopAfterStage = false;
                finishStage(101);
                return;
            }
        }
        currentStage = stage;
        stopAfterStage = false;
        loadingType = 1;
        loadingStyle = 1;
        loadingNextState = 4;
        requestScreen(3);
    }

    public static void enterArea(int area) {
        currentArea = area;
        loadingType = 3;
        loadingStyle = 0;
        if (currentStage == 0) {
            loadingStyle = 1;
        }
        loadingNextState = 4;
        requestScreen(3);
    }

    private static void finishStage(int mode) {
        if (mode == 102) {
            resultValues[2] = resultValues[1] * rewardTable[1];
            resultValues[4] = resultValues[3] * stageBonusRate;
            resultValues[6] = resultValues[5] * hero.bonus;
            resultValues[0] = rewardTable[3] + resultValues[2] + resultValues[4] + resultValues[6];
            if (resultValues[0] < 0) {
                resultValues[0] = 0;
            }
            resultBonus = hero.bonus;
            if (2147483000 >= hero.money + resultValues[0]) {
                hero.money += resultValues[0];
            }
            storeStats();
            if (currentStage >= unlockedStage && unlockedStage < 6) {
                unlockedStage++;
            }
            if (!fullVersion && unlockedStage >= 2) {
                unlockedStage = 2;
                showDialog(60, -1, -1, -1);
            }
            saveGame();
        }
        ControllerLayer.mode = mode;
        loadingType = 4;
        loadingStyle = 1;
        if (mode == 103) {
            loadingStyle = 0;
        }
        loadingNextState = 6;
        requestScreen(3);
    }

    public static Sprite loadSprite(int resource, int images, boolean prepare, boolean finish, boolean cacheImages) {
        return loadSprite(resource, images, 0, 0, prepare, finish, cacheImages);
    }

    public static Sprite loadSprite(int resource, int images, boolean prepare, boolean finish) {
        return loadSprite(resource, 1, 0, 0, prepare, finish, false);
    }

    private static Sprite loadSprite(int resource, int images, int unusedX, int unusedY, boolean prepare, boolean finish,
            boolean cacheImages) {
        byte[] data;
        if ((data = Display2.loadResource(resource)).length <= 26) {
            return null;
        }
        Sprite sprite;
        (sprite = new Sprite()).load(data, 0);
        if (cacheImages) {
            sprite.setCacheImages(true);
        }
        // each set bit of images selects an image of the sprite to prepare
        for (int index = 0; images >> index != 0 && index < sprite.imageCount; index++) {
            if ((images >> index & 1) != 0 && prepare) {
                sprite.prepareImage(index, 0, -1, -1);
            }
        }
        if (prepare && finish) {
            sprite.finishLoading();
        }
        return sprite;
    }

    public static void setReadBuffer(byte[] data, int index) {
        if (readBuffer != null) {
            savedBuffer = readBuffer;
            savedPos = readPos;
        }
        readBuffer = data;
        if (index < 0) {
            index = 0;
        }
        readPos = index;
    }

    public static void restoreReadBuffer() {
        readBuffer = savedBuffer;
        readPos = savedPos;
    }

    public static int getReadPosition() {
        return readPos;
    }

    public static boolean hasMoreBytes() {
        if (readPos < readBuffer.length) {
            return true;
        }
        return false;
    }

    public static boolean readBoolean() {
        if ((readBuffer[readPos++] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    public static int readUnsignedByte() {
        return readBuffer[readPos++] & 0xff;
    }

    public static int readUnsignedShort() {
        return (readBuffer[readPos++] & 0xff) + ((readBuffer[readPos++] & 0xff) << 8);
    }

    public static byte readByte() {
        return readBuffer[readPos++];
    }

    public static short readShort() {
        return (short) ((readBuffer[readPos++] & 0xff) + ((readBuffer[readPos++] & 0xff) << 8));
    }

    public static int readInt() {
        return readBuffer[readPos++] & 0xff | (readBuffer[readPos++] & 0xff) << 8
                | (readBuffer[readPos++] & 0xff) << 16 | (readBuffer[readPos++] & 0xff) << 24;
    }

    private static void readIntArray(int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            values[i + 0] = readInt();
        }
    }

    public static void skipBytes(int count) {
        readPos += count;
    }

    private static void writeBoolean(boolean value) {
        readBuffer[readPos++] = (byte) (value ? 1 : 0);
    }

    private static void writeByte(int value) {
        readBuffer[readPos++] = (byte) value;
    }

    private static void writeShort(int value) {
        readBuffer[readPos++] = (byte) value;
        readBuffer[readPos++] = (byte) (value >> 8);
    }

    private static void writeInt(int value) {
        readBuffer[readPos++] = (byte) value;
        readBuffer[readPos++] = (byte) (value >> 8);
        readBuffer[readPos++] = (byte) (value >> 16);
        readBuffer[readPos++] = (byte) (value >>> 24);
    }

    private static void writeIntArray(int[] values, int offset, int count) {
        for (int i = 0; i < count; i++) {
            writeInt(values[i + 0]);
        }
    }

    public static void initStage() {
        shadowImage = createShadowImage(128, 26, 14, 25, 15);
        resultValues = new int[7];
        int rateIndex = 0;
        if (currentStage > 5) {
            rateIndex = 2;
        } else if (currentStage > 3) {
            rateIndex = 1;
        }
        stageBonusRate = rewardTable[rateIndex + 4];
        resultBonus = rewardTable[2];
        resetCamera();
        resetQte();
        resetDialogs();
        Actor.loadIcons();
        resetMessage();
        setControlEnabled(true);
        applyStats();
        takeSnapshot(false, startEventSlot);
        runEvent(startEventSlot);
    }

    public static void restoreArea() {
        if (shadowImage == null) {
            shadowImage = createShadowImage(128, 26, 14, 25, 15);
        }
        resetCamera();
        setControlEnabled(true);
        applyStats();
        if (areaStates != null) {
            for (Actor actor = Actor.objectLists[0]; actor != null; actor = actor.next) {
                if (actor.type == 14 && actor.params[18] > 0 || actor.type == 61 && actor.params[6] == 0) {
                    for (int i = 0; i < 8; i++) {
                        if (actor.id == areaStates[(currentArea << 4) + i * 2]) {
                            new StringBuffer().append("").append(currentArea)
                                    .append(" actor.m_actorID:").append(actor.id).append(" ");
                            actor.setFlag(areaStates[(currentArea << 4) + i * 2 + 1], true);
                            if (actor.isDisabled() || actor.hasFlag(2)) {
                                updateCollision(actor, 1, 4, false);
                            }
                        }
                    }
                }
            }
            hero.health = areaStates[112];
            hero.setTilePos(areaStates[113], areaStates[114]);
        }
        takeSnapshot(false, startEventSlot);
        runEvent(startEventSlot);
    }

    public static void resetAreaStates() {
        areaStates = new int[122];
    }

    public static void saveAreaState(int x, int y) {
        if (areaStates == null) {
            areaStates = new int[122];
        }
        Actor actor = Actor.objectLists[0];
        int count = 0;
        for (; actor != null; actor = actor.next) {
            if (actor.type == 14 && actor.params[18] > 0 || actor.type == 61 && actor.params[6] == 0) {
                areaStates[(currentArea << 4) + (count << 1)] = actor.id;
                areaStates[(currentArea << 4) + (count << 1) + 1] = actor.stateBits;
                count++;
                new StringBuffer().append("").append(currentArea).append(" actor.m_actorID:")
                        .append(actor.id).append(" ");
            }
        }
        areaStates[112] = hero.health;
        areaStates[113] = x;
        areaStates[114] = y;
        areaStates[115 + currentArea] = 1;
    }

    public static boolean hasAreaState() {
        if (areaStates == null) {
            return false;
        }
        if (areaStates[115 + currentArea] == 1) {
            return true;
        }
        return false;
    }

    private static void setSoftKeys(int left, int right, boolean unused) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Wraps text in the font's color control characters.
     */
    public static final String colorText(String text, int startColor, int endColor) {
        if (startColor < 0) {
            startColor = 255;
        }
        if (endColor < 0) {
            endColor = 255;
        }
        return new StringBuffer().append("\u0001").append((char) startColor).append(text).append("\u0001").append((char) endColor)
                .toString();
    }

    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xff) + ((data[offset] & 0xff) << 8));
    }

    private static boolean readFlagAt(byte[] data, int offset) {
        if (data[offset] != 0) {
            return true;
        }
        return false;
    }

    public static boolean rectsIntersect(int[] first, int[] second) {
        return Display2.intersects(first[0], first[1], first[0] + first[2], first[1] + first[3], second[0], second[1],
                second[0] + second[2], second[1] + second[3]);
    }

    public static boolean boxesIntersect(int[] first, Actor firstOwner, int[] second, Actor secondOwner) {
        int left1 = first[0];
        int top1 = first[1];
        if (firstOwner != null) {
            left1 += firstOwner.getScreenX();
            top1 += firstOwner.getScreenY();
        }
        int right1 = left1 + first[2];
        int bottom1 = top1 + first[3];
        int left2 = second[0];
        int top2 = second[1];
        if (secondOwner != null) {
            left2 += secondOwner.getScreenX();
            top2 += secondOwner.getScreenY();
        }
        return Display2.intersects(left1, top1, right1, bottom1, left2, top2, left2 + second[2], top2 + second[3]);
    }

    public static boolean boxInside(int[] inner, Actor innerOwner, int[] outer, Actor outerOwner) {
        int innerX = inner[0];
        int innerY = inner[1];
        if (innerOwner != null) {
            innerX += innerOwner.getScreenX();
            innerY += innerOwner.getScreenY();
        }
        int outerX = outer[0];
        int outerY = outer[1];
        if (outerOwner != null) {
            outerX += outerOwner.getScreenX();
            outerY += outerOwner.getScreenY();
        }
        int[] a = {innerX, innerY, inner[2], inner[3]};
        int[] b = {outerX, outerY, outer[2], outer[3]};
        if (a[0] > b[0] && a[0] + a[2] < b[0] + b[2] && a[1] > b[1] && a[1] + a[3] < b[1] + b[3]) {
            return true;
        }
        return false;
    }

    public static boolean containsPoint(int x, int y, int[] rect) {
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    public static int outsideDirection(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (x < rectX) {
            return 4112;
        }
        if (y < rectY) {
            return 1028;
        }
        if (x > rectX + rectWidth) {
            return 8256;
        }
        if (y > rectY + rectHeight) {
            return 2304;
        }
        return -1;
    }

    public static boolean containsPoint(int x, int y, int[] rect, Actor owner) {
        if (owner != null) {
            if (x >= owner.getScreenX() + rect[0] && x <= owner.getScreenX() + rect[0] + rect[2] && y >= owner.getScreenY() + rect[1]
                    && y <= owner.getScreenY() + rect[1] + rect[3]) {
                return true;
            }
            return false;
        }
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    public static int toInt(int fixed) {
        return Display2.fromFixed(fixed);
    }

    public static int toFixed(int value) {
        return value << 8;
    }

    protected static int angleBetween(int startX, int startY, int endX, int endY) {
        int x1 = Display2.fromFixed(startX);
        int y1 = Display2.fromFixed(startY);
        int x2 = Display2.fromFixed(endX);
        int y2 = Display2.fromFixed(endY);
        int dx = x2 - x1;
        int dy = -(y2 - y1);
        int angle = Display2.atan(dx << 8, dy << 8);
        int degrees;
        if ((degrees = angle * 360 >> 8) <= 90) {
            return 90 - degrees;
        }
        return 450 - degrees;
    }

    static long distanceSquared(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    static long distanceSquared(Actor first, Actor second) {
        if (first != null && second != null) {
            return distanceSquared(first.getScreenX(), first.getScreenY(), second.getScreenX(), second.getScreenY());
        }
        return 0L;
    }

    /**
     * Integer approximation of the distance for the given offsets.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    /**
     * Blends two ARGB colors; percent 0 gives the first, 100 the second.
     */
    public static int blendColor(int from, int to, int percent) {
        int alpha = from >>> 24;
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        return (alpha + ((to >>> 24) - alpha) * percent / 100 & 0xff) << 24
                | (red + ((to >> 16 & 0xff) - red) * percent / 100 & 0xff) << 16
                | (green + ((to >> 8 & 0xff) - green) * percent / 100 & 0xff) << 8
                | blue + ((to & 0xff) - blue) * percent / 100 & 0xff;
    }

    private static int minCorner(int unused, int a, int b, int c) {
        int first = a > 0 ? 0 : a;
        int second = b < c ? b : c;
        if (first < second) {
            return first;
        }
        return second;
    }

    private static int maxCorner(int unused, int a, int b, int c) {
        int first = a < 0 ? 0 : a;
        int second = b > c ? b : c;
        if (first > second) {
            return first;
        }
        return second;
    }

    static int sin(int degrees) {
        while (true) {
            if (degrees >= 360) {
                degrees -= 360;
                continue;
            }
            if (degrees < 0) {
                degrees += 360;
                continue;
            }
            if (degrees > 180) {
                return -sin(degrees - 180);
            }
            if (degrees <= 90) {
                return sinTable[degrees];
            }
            degrees = 180 - degrees;
        }
    }

    /**
     * Draws an actor's current frame scaled by the given percentage.
     */
    static void drawScaled(Actor actor, int scale, int unused) {
        Sprite sprite = actor.renderer.sprite;
        int anim = actor.renderer.getAnimation();
        int frame = actor.renderer.getFrame();
        int x = actor.renderer.x;
        int y = actor.renderer.y;
        int angle = 0;
        int flags = 0;
        if (scale == 100 && angle == 0) {
            if (anim != -1) {
                sprite.drawAnimFrame(Display2.graphics, anim, frame, x, y, flags, 0, 0);
                return;
            }
            sprite.drawFrame(Display2.graphics, frame, x, y, flags, 0, 0);
        } else {
            int[] bounds = new int[4];
            if (anim == -1) {
                sprite.getFrameBounds(bounds, frame, 0, 0, flags);
            } else {
                sprite.getFrameBounds(bounds, sprite.getFrameIndex(anim, frame), 0, 0, flags);
            }
            int left = bounds[0];
            int top = bounds[1];
            int width = bounds[2] - left;
            int height = bounds[3] - top;
            if (width <= 0 || height <= 0) {
                return;
            }
            if (rotateImage == null) {
                rotateGraphics = (rotateImage = Image.createImage(rotateImageWidth, rotateImageHeight)).getGraphics();
                rotateDstPixels = new int[(rotateSrcPixels = new int[rotateImage.getWidth() * rotateImage.getHeight()]).length];
                transparentColor = Display2.displayColor(rotateGraphics, -65281) & 0xffffff;
                shadowColorA = Display2.displayColor(rotateGraphics, -4521797) & 0xffffff;
                shadowColorB = Display2.displayColor(rotateGraphics, -5111630) & 0xffffff;
            } else if (width > rotateImage.getWidth() || height > rotateImage.getHeight()) {
                rotateGraphics = (rotateImage = Image.createImage(width, height)).getGraphics();
                rotateDstPixels = new int[(rotateSrcPixels = new int[rotateImage.getWidth() * rotateImage.getHeight()]).length];
            }
            Image image = rotateImage;
            Graphics graphics;
            (graphics = rotateGraphics).setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            if (anim == -1) {
                sprite.drawFrame(graphics, frame, -left, -top, flags, 0, 0);
            } else {
                sprite.drawAnimFrame(graphics, anim, frame, -left, -top, flags, 0, 0);
            }
            if (rotateSrcPixels == null || rotateSrcPixels.length < width * height) {
                rotateSrcPixels = new int[width * height];
            }
            image.getRGB(rotateSrcPixels, 0, width, 0, 0, width, height);
            int sinValue = sin(angle);
            int cosValue = sin(angle + 90);
            int sinScaled = sinValue * scale / 100;
            int cosScaled = cosValue * scale / 100;
            int sinInverse = sinValue * 100 / scale;
            int cosInverse = cosValue * 100 / scale;
            int cornerX1 = width * cosScaled;
            int cornerY1 = width * sinScaled;
            int cornerX2 = -height * sinScaled;
            int cornerY2 = height * cosScaled;
            int cornerX3 = cornerX1 + cornerX2;
            int cornerY3 = cornerY1 + cornerY2;
            int minX = minCorner(0, cornerX1, cornerX2, cornerX3);
            int minY = minCorner(0, cornerY1, cornerY2, cornerY3);
            int spanX = maxCorner(0, cornerX1, cornerX2, cornerX3) - minX;
            int spanY = maxCorner(0, cornerY1, cornerY2, cornerY3) - minY;
            int shiftX = minX >> 14;
            int shiftY = minY >> 14;
            int outWidth = 1 + (spanX + 16384 - 1 >> 14);
            int outHeight = 1 + (spanY + 16384 - 1 >> 14);
            if (rotateDstPixels == null || rotateDstPixels.length < outWidth * outHeight) {
                rotateDstPixels = new int[outWidth * outHeight];
            }
            int[] src = rotateSrcPixels;
            int[] dst = rotateDstPixels;
            for (int row = 0; row < outHeight; row++) {
                for (int column = 0; column < outWidth; column++) {
                    int px = column + shiftX;
                    int py = row + shiftY;
                    int srcX = px * cosInverse + py * sinInverse >> 14;
                    int srcY = py * cosInverse - px * sinInverse >> 14;
                    if (srcX >= 0 && srcX < width && srcY >= 0 && srcY < height) {
                        int pixel;
                        if (((pixel = src[srcX + width * srcY]) & 0xffffff) == transparentColor) {
                            pixel = 0;
                        }
                        if ((pixel & 0xffffff) == shadowColorA || (pixel & 0xffffff) == shadowColorB) {
                            pixel = 1291845632;
                        }
                        dst[column + outWidth * row] = pixel;
                    } else {
                        dst[column + outWidth * row] = 0;
                    }
                }
            }
            Display2.graphics.drawRGB(rotateDstPixels, 0, outWidth,
                    x + (left * cosScaled - top * sinScaled >> 14) + shiftX,
                    y + (left * sinScaled + top * cosScaled >> 14) + shiftY, outWidth, outHeight, true);
        }
    }

    public static void saveGame() {
        byte[] data;
        setReadBuffer(data = new byte[2748], 0);
        writeByte(6);
        writeByte(saveRevision);
        writeBoolean(soundOn);
        writeByte(0);
        writeBoolean(vibrateOn);
        writeBoolean(storedOption);
        writeBoolean(storedFlag);
        writeByte(unlockedStage);
        writeBoolean(storedExtra);
        writeBoolean(fullVersion);
        writeBoolean(storedBonus);
        writeBoolean(bonusGranted);
        writeIntArray(playerStats, 0, 12);
        restoreReadBuffer();
        Display2.saveRecord("", data);
    }

    private static void resetStats() {
        (playerStats = new int[12])[0] = 0;
    }

    public static void storeStats() {
        Unit current = hero;
        if (playerStats == null) {
            resetStats();
        }
        if (playerStats[0] == 0) {
            playerStats[0] = 1;
        }
        playerStats[6] = current.defence;
        playerStats[5] = current.animFrames[1][2];
        playerStats[4] = current.animFrames[0][3];
        playerStats[3] = current.animFrames[0][2];
        playerStats[7] = current.experience;
        playerStats[1] = current.params[3];
        playerStats[8] = current.money;
        playerStats[2] = current.animFrames[0][0];
        playerStats[9] = current.params[8];
        playerStats[10] = current.bonus;
        playerStats[11] = current.skillLevel;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("");
        for (int i = 0; i < playerStats.length; i++) {
            buffer.append(playerStats[i]);
            buffer.append("-");
        }
    }

    public static void applyStats() {
        Unit current = hero;
        if (playerStats[0] != 0) {
            Actor.initAnimSlot(current, playerStats[2]);
            current.defence = playerStats[6];
            current.animFrames[1][2] = playerStats[5];
            current.animFrames[0][3] = playerStats[4];
            current.animFrames[0][2] = playerStats[3];
            current.experience = playerStats[7];
            current.params[3] = playerStats[1];
            current.money = playerStats[8];
            current.animFrames[0][0] = playerStats[2];
            current.params[8] = playerStats[9];
            current.bonus = playerStats[10];
            current.skillLevel = playerStats[11];
            current.health = current.params[3];
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7-");
            for (int i = 0; i < playerStats.length; i++) {
                buffer.append(playerStats[i]);
                buffer.append("-");
            }
        }
    }

    public static void resetProgress() {
        unlockedStage = 0;
        if (playerStats[3] != -1) {
            playerStats[3] = 2;
            playerStats[4] = 40;
        }
        if (playerStats[5] != -1) {
            playerStats[5] = 0;
        }
        saveGame();
    }

    /**
     * Builds a half transparent rounded rectangle used as a shadow.
     */
    private static Image createShadowImage(int unusedAlpha, int unusedWidth, int unusedHeight, int unusedArcWidth,
            int unusedArcHeight) {
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(26, 14)).getGraphics()).setColor(16711935);
        graphics.fillRect(0, 0, 26, 14);
        graphics.setColor(0);
        graphics.fillRoundRect(0, 0, 26, 14, 25, 15);
        int[] pixels = new int[364];
        image.getRGB(pixels, 0, 26, 0, 0, 26, 14);
        for (int i = 0; i < 364; i++) {
            if ((pixels[i] & 0xffffff) == 16711935) {
                pixels[i] &= 0xffffff;
            } else {
                pixels[i] &= 128 << 24;
            }
        }
        return Image.createRGBImage(pixels, 26, 14, true);
    }

    public static void drawShadow(int x, int y) {
        if (shadowImage != null) {
            Display2.graphics.drawImage(shadowImage, x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2 - 1, 0);
        }
    }

    public static void loadSounds() {
        try {
            Display2.openPack("/F0.png");
            soundData = new byte[9][];
            soundTypes = new int[9];
            Display2.openPack("/F15.png");
            for (int i = 0; i < 9; i++) {
                soundData[i] = Display2.loadResource(i);
                soundTypes[i] = Display2.lastResourceType;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void createPlayer(int index) {
        if (index >= 0 && index < 9) {
            int type = soundTypes[index];
            byte[] data;
            if ((data = soundData[index]) != null && data.length > 0) {
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    if (type == 0) {
                        soundPlayer = Manager.createPlayer(stream, "audio/x-wav");
                    } else {
                        soundPlayer = Manager.createPlayer(stream, "audio/midi");
                    }
                    soundPlayer.realize();
                    stream.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }

    public static void playEffect(int index) {
        playSound(1, index, false);
    }

    public static void playMusic(int index, boolean loop) {
        playSound(0, index, loop);
    }

    /**
     * Plays a sound on channel 0 (music) or 1 (effect), respecting sound priorities.
     */
    private static void playSound(int channel, int index, boolean loop) {
        if (!soundOn) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (index >= 0 && index < 9) {
            if (soundTypes == null) {
                return;
            }
            int priority = soundPriorities[index];
            if (channel == 0) {
                stopMusic();
                stopEffect();
                if (soundData != null && soundData[index] != null) {
                    if (soundPlayer != null && currentMusic >= 0 && soundPlayer.getState() == 400 && currentMusic >= 0
                            && (soundPriorities[currentMusic] > priority || currentMusic == index)) {
                        return;
                    }
                    createPlayer(index);
                    if (soundPlayer != null) {
                        if (loop) {
                            soundPlayer.setLoopCount(-1);
                        } else {
                            soundPlayer.setLoopCount(1);
                        }
                        musicLooping = loop;
                        try {
                            soundPlayer.start();
                            currentMusic = index;
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
                return;
            }
            if (channel == 1) {
                if (soundData != null && soundData[index] != null) {
                    if (soundPlayer != null && currentEffect >= 0 && soundPlayer.getState() == 400 && currentEffect >= 0
                            && (soundPriorities[currentEffect] > priority || currentEffect == index)) {
                        return;
                    }
                    if (soundPlayer != null && soundPlayer.getState() == 400) {
                        queuedEffect = index;
                        queuedEffectTimer = 8;
                        return;
                    }
                    stopMusic();
                    stopEffect();
                    createPlayer(index);
                    if (soundPlayer != null) {
                        try {
                            soundPlayer.start();
                            currentEffect = index;
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    static void handleOption(int option, int action) {
        if (action == 1) {
            setOption(option, false);
            return;
        }
        if (action == 2) {
            setOption(option, true);
            return;
        }
        if (action == 0) {
            if (option != 0 && option != 2) {
                if (option == 1) {
                    setOption(option, !vibrateOn);
                    if (vibrateOn) {
                        vibrate(1500);
                    }
                }
            } else {
                setOption(option, !soundOn);
                if (!soundOn) {
                    stopMusic();
                    stopEffect();
                    return;
                }
                if (option == 0) {
                    playSound(0, 0, true);
                    return;
                }
                if (option == 2) {
                    playSound(1, 6, false);
                    return;
                }
            }
        }
    }

    private static void setOption(int option, boolean value) {
        if (option != 0 && option != 2) {
            if (option == 1) {
                vibrateOn = value;
            }
        } else {
            soundOn = value;
        }
        saveGame();
    }

    public static void stopMusic() {
        try {
            if (soundPlayer != null) {
                if (soundPlayer.getState() == 400) {
                    soundPlayer.stop();
                }
                if (soundPlayer.getState() == 300) {
                    soundPlayer.deallocate();
                }
                soundPlayer.close();
                soundPlayer = null;
            }
            currentMusic = -1;
            return;
        } catch (Exception e) {
            currentMusic = -1;
            return;
        }
    }

    public static void stopEffect() {
        queuedEffect = -1;
        queuedEffectTimer = 0;
        try {
            if (soundPlayer != null) {
                if (soundPlayer.getState() == 400) {
                    soundPlayer.stop();
                }
                if (soundPlayer.getState() == 300) {
                    soundPlayer.deallocate();
                }
                soundPlayer.close();
                soundPlayer = null;
            }
            currentEffect = -1;
            return;
        } catch (Exception e) {
            currentEffect = -1;
            return;
        }
    }

    /**
     * Stops all sound and remembers the playing music so it can be resumed.
     */
    private static void pauseSound() {
        try {
            if (soundOn && currentMusic >= 0 && currentMusic < 9 && soundPlayer != null && soundPlayer.getState() == 400) {
                resumeMusic = currentMusic;
            }
            stopMusic();
            stopEffect();
            return;
        } catch (Exception e) {
            resumeMusic = -1;
            return;
        }
    }

    private static void vibrate(int millis) {
        Display.getDisplay(JMIDlet.instance).vibrate(millis);
    }

    static void setControlEnabled(boolean enabled) {
        if (enabled) {
            controlEnabled = true;
            return;
        }
        controlEnabled = false;
        if (hero != null) {
            hero.setState2(0);
        }
    }

    private static void clearMarker() {
        markerAnim = null;
        markerVisible = false;
        markerTarget = null;
    }

    static void setHero(Unit unit) {
        hero = unit;
    }

    private static void markActorCollisions() {
        Actor next;
        for (Actor actor = Actor.objectLists[0]; actor != null; actor = next) {
            next = actor.next;
            if (actor.type != 14 && actor.type != 30) {
                if (actor.type == 11 && actor.renderer != null) {
                    updateSpriteCollision(actor, actor.renderer.sprite, actor.params[5], actor.getScreenX(), actor.getScreenY(), false, 0);
                }
            } else {
                updateCollision(actor, 0, 4, false);
            }
        }
    }

    static boolean isBlocked(int x, int y) {
        if (!hasCollision(x >> 4, y >> 4, 237) && !hasCollision(x - 8 >> 4, y + 7 >> 4, 237)
                && !hasCollision(x + 7 >> 4, y + 7 >> 4, 237)
                && !hasCollision(x - 8 >> 4, y - 8 >> 4, 237)
                && !hasCollision(x + 7 >> 4, y - 8 >> 4, 237)) {
            return false;
        }
        return true;
    }

    static int blockedDirection(int x, int y, int unused) {
        if (hasCollision(x >> 4, y >> 4, 32)) {
            return 0;
        }
        if (hasCollision((x >> 4) - 1, y >> 4, 32)) {
            return 4112;
        }
        if (hasCollision((x >> 4) + 1, y >> 4, 32)) {
            return 8256;
        }
        if (hasCollision(x >> 4, (y >> 4) - 1, 32)) {
            return 1028;
        }
        if (hasCollision(x >> 4, (y >> 4) + 1, 32)) {
            return 2304;
        }
        return -1;
    }

    static boolean hasCollision(int tileX, int tileY, int mask) {
        if (collisionMap != null && tileX < collisionMap.length && tileX >= 0 && tileY < collisionMap[tileX].length
                && tileY >= 0) {
            if ((collisionMap[tileX][tileY] & mask) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isWalkable(int tileX, int tileY) {
        if (collisionMap == null) {
            return false;
        }
        if (tileX < collisionMap.length && tileX >= 0 && tileY < collisionMap[tileX].length && tileY >= 0) {
            if ((collisionMap[tileX][tileY] & 0xed) != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    static int toTile(int value) {
        return value >> 4;
    }

    static int fromTile(int tile) {
        return tile << 4;
    }

    static void updateCollision(Actor actor, int operation, boolean unused) {
        updateCollision(actor, operation, 4, false);
    }

    /**
     * Sets (operation 0) or clears (operation 1) collision bits under an actor's collision box.
     */
    static void updateCollision(Actor actor, int operation, int bits, boolean snapToTile) {
        if (actor != null && actor.collisionBox != null && collisionMap != null) {
            if (actor.collisionBox[2] == 0 || actor.collisionBox[3] == 0) {
                return;
            }
            if (snapToTile) {
                actor.setTileX(actor.getScreenX() >> 4 << 4);
                actor.setTileY(actor.getScreenY() >> 4 << 4);
            }
            int tileX = actor.getScreenX() + actor.collisionBox[0] >> 4;
            int tileY = actor.getScreenY() + actor.collisionBox[1] >> 4;
            int right = actor.getScreenX() + actor.collisionBox[0] + actor.collisionBox[2];
            int bottom = actor.getScreenY() + actor.collisionBox[1] + actor.collisionBox[3];
            int columns = (right >> 4) - tileX + (right % 16 > 0 ? 1 : 0);
            int rows = (bottom >> 4) - tileY + (bottom % 16 > 0 ? 1 : 0);
            for (int ix = 0; ix < columns; ix++) {
                for (int iy = 0; iy < rows; iy++) {
                    if (tileX + ix >= 0 && tileY + iy >= 0 && tileX + ix < collisionMap.length
                            && tileY + iy < collisionMap[tileX + ix].length) {
                        switch (operation) {
                            case 0:
                                collisionMap[tileX + ix][tileY + iy] |= bits;
                                break;
                            case 1:
                                collisionMap[tileX + ix][tileY + iy] &= ~bits;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    static void updateSpriteCollision(Actor actor, Sprite sprite, int anim, int x, int y, boolean unused, int operation) {
        if (actor != null && collisionMap != null) {
            int width = sprite.getFrameWidth(sprite.getFrameIndex(anim, 0)) + 8;
            sprite.getFrameHeight(sprite.getFrameIndex(anim, 0));
            int tileX = x - width / 2 + 8 >> 4;
            int tileY = y - 8 >> 4;
            int columns;
            if ((columns = width >> 4) == 0) {
                columns = 1;
                tileX = x >> 4;
            }
            for (int ix = 0; ix < columns; ix++) {
                for (int iy = 0; iy < 1; iy++) {
                    if (tileX + ix >= 0 && tileY + iy >= 0 && tileX + ix < collisionMap.length
                            && tileY + iy < collisionMap[tileX + ix].length) {
                        switch (operation) {
                            case 0:
                                collisionMap[tileX + ix][tileY + iy] |= 8;
                                break;
                            case 1:
                                collisionMap[tileX + ix][tileY + iy] &= ~8;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public static void initEventCache() {
        sceneEventCount = 0;
        globalEventCount = 0;
        eventCache = new byte[250][];
        startEventSlot = -1;
    }

    public static void clearSceneEvents() {
        for (int i = 50; i < 50 + sceneEventCount; i++) {
            eventCache[i] = null;
        }
        sceneEventCount = 0;
        startEventSlot = -1;
    }

    /**
     * Copies the event at the read position into the cache: slots 0-49 hold global
     * events, slots from 50 on hold scene events.
     */
    public static void cacheEvent(int length) {
        if (eventCacheMode == 0) {
            if (sceneEventCount + 50 >= 250) {
                return;
            }
            eventCache[sceneEventCount + 50] = new byte[length + 1];
            System.arraycopy(readBuffer, readPos - 1, eventCache[sceneEventCount + 50], 0, length + 1);
            sceneEventCount++;
        } else {
            if (globalEventCount >= 50) {
                return;
            }
            eventCache[globalEventCount] = new byte[length + 1];
            System.arraycopy(readBuffer, readPos - 1, eventCache[globalEventCount], 0, length + 1);
            globalEventCount++;
        }
        skipBytes(length);
    }

    private static void releaseEventCache() {
        eventCache = null;
        sceneEventCount = 0;
        globalEventCount = 0;
        startEventSlot = -1;
    }

    public static int findEvent(int eventId) {
        if (eventId >= 1000) {
            if (globalEventCount < 0) {
                return -1;
            }
            for (int i = 0; i < globalEventCount; i++) {
                if (eventCache[i] != null && readShortAt(eventCache[i], 1) == eventId) {
                    return i;
                }
            }
        } else {
            if (sceneEventCount < 0) {
                return -1;
            }
            for (int i = 50; i < 50 + sceneEventCount; i++) {
                if (eventCache[i] != null && readShortAt(eventCache[i], 1) == eventId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void runEvent(int slot) {
        if (slot < 0) {
            return;
        }
        byte[] event = eventCache[slot];
        int type;
        switch (type = event[0] & 0xff) {
            case 60:
                {
                    short textId = readShortAt(eventCache[slot], 3);
                    short speaker = readShortAt(eventCache[slot], 5);
                    short portrait = readShortAt(eventCache[slot], 7);
                    showDialog(textId, findEvent(readShortAt(eventCache[slot], 9)), portrait, speaker);
                    return;
                }
            case 61:
                {
                    short textId = readShortAt(eventCache[slot], 3);
                    short time = readShortAt(eventCache[slot], 5);
                    showMessage(mapTextId(textId), time);
                    return;
                }
            case 62:
                {
                    startScript(findScript(readShortAt(eventCache[slot], 3)), readShortAt(eventCache[slot], 5),
                            readFlagAt(eventCache[slot], 7), readFlagAt(eventCache[slot], 8));
                    return;
                }
            case 63:
                startQte(readShortAt(eventCache[slot], 3), readShortAt(eventCache[slot], 5),
                        readShortAt(eventCache[slot], 7), readShortAt(eventCache[slot], 9),
                        readShortAt(eventCache[slot], 11), readShortAt(eventCache[slot], 13),
                        readShortAt(eventCache[slot], 15));
                return;
            case 64:
                return;
            case 65:
                {
                    short zone = readShortAt(eventCache[slot], 3);
                    if (activeCameraZone == zone) {
                        activeCameraZone = -1;
                    }
                    for (int i = zone; i < cameraZoneCount - 1; i++) {
                        cameraZoneIds[i] = cameraZoneIds[i + 1];
                        cameraZoneBounds[i] = cameraZoneBounds[i + 1];
                        cameraZoneTriggers[i] = cameraZoneTriggers[i + 1];
                    }
                    if (cameraZoneCount > 0) {
                        cameraZoneCount--;
                        cameraZoneIds[cameraZoneCount] = 0;
                        cameraZoneBounds[cameraZoneCount] = null;
                        cameraZoneTriggers[cameraZoneCount] = null;
                    }
                    return;
                }
            case 66:
                {
                    short first = readShortAt(eventCache[slot], 3);
                    short second = readShortAt(eventCache[slot], 5);
                    short third = readShortAt(eventCache[slot], 7);
                    runEvent(findEvent(first));
                    runEvent(findEvent(second));
                    runEvent(findEvent(third));
                    return;
                }
            case 67:
                {
                    Actor actor;
                    if ((actor = Actor.findByIdLayer0(readShortAt(eventCache[slot], 3))) != null) {
                        actor.die();
                        return;
                    }
                    break;
                }
            case 68:
                return;
            case 69:
                return;
            case 70:
                return;
            case 80:
                {
                    byte target = eventCache[slot][3];
                    clearMessage();
                    if (target == 1) {
                        paused = true;
                        requestScreen(6);
                        return;
                    }
                    if (target == 0) {
                        paused = false;
                        requestScreen(4);
                        return;
                    }
                    if (target == 2) {
                        paused = true;
                        requestScreen(5);
                        return;
                    }
                    break;
                }
            case 81:
                {
                    byte target;
                    if ((target = eventCache[slot][3]) > 100) {
                        finishStage(target);
                        return;
                    }
                    enterStage(target);
                    return;
                }
            case 82:
                {
                    byte action;
                    if ((action = eventCache[slot][3]) == 0) {
                        hero.respawn();
                        return;
                    }
                    if (action == 1) {
                        requestScreen(4);
                        restoreSnapshot();
                        applyStats();
                        return;
                    }
                    break;
                }
            case 83:
                {
                    byte option = eventCache[slot][3];
                    handleOption(option, eventCache[slot][4]);
                    return;
                }
            case 112:
                ControllerLayer.sendGroupEvent(readShortAt(eventCache[slot], 3), readShortAt(eventCache[slot], 5),
                        readShortAt(eventCache[slot], 7));
                return;
            default:
                {
                    new StringBuffer().append("Wrong event type to exec: ").append(type);
                    break;
                }
        }
    }

    public static int mapTextId(int textId) {
        if (textId < eventGroupSizes[0]) {
            return textId;
        }
        if (eventGroupSizes.length > 1) {
            int group = 1;
            for (; group < eventGroupSizes.length && textId - eventGroupSizes[group - 1] - 1 >= 0;
                    textId -= eventGroupSizes[group - 1] + 1, group++) {
            }
            return textId + 250 + 1;
        }
        return textId;
    }

    private static void resetDialogs() {
        dialogTextIds = new int[10];
        for (int i = 0; i < dialogTextIds.length; i++) {
            dialogTextIds[i] = -1;
        }
        dialogNextEvents = new int[10];
        dialogPortraits = new int[10];
        dialogSpeakers = new int[10];
        dialogHead = 0;
        dialogTail = 0;
        dialogState = 0;
        choiceTextIds = null;
        dialogHeight = 0;
        dialogWidth = 0;
        dialogOpenHeight = 0;
        dialogOpenWidth = 0;
        if (sprites[2] != null) {
            (dialogArrow = new Animation()).setSprite(sprites[2]);
            dialogArrow.setAnimation(13, -1);
        }
        if (sprites[10] != null) {
            (dialogPortrait = new Animation()).setSprite(sprites[10]);
        }
    }

    /**
     * Queues a dialog and returns its queue slot, or -1 when it cannot be queued.
     */
    public static int showDialog(int textId, int nextEvent, int portrait, int speaker) {
        if (!(dialogTail == dialogHead && hasDialog()) && textId >= 0) {
            int slot = dialogTail;
            dialogTextIds[dialogTail] = mapTextId(textId);
            dialogNextEvents[dialogTail] = nextEvent;
            dialogPortraits[dialogTail] = portrait;
            dialogSpeakers[dialogTail] = speaker;
            setControlEnabled(false);
            dialogTail = (dialogTail + 1) % 10;
            if (!hasDialog()) {
                openNextDialog();
            }
            return slot;
        }
        return -1;
    }

    private static void openNextDialog() {
        if (!(dialogTail == dialogHead && !hasDialog()) && dialogTextIds != null && dialogTextIds[dialogHead] >= 0) {
            dialogState = 1;
            drawDialog(true);
            dialogOpenHeight = 0;
            dialogOpenWidth = dialogWidth;
        }
    }

    public static boolean hasDialog() {
        if (dialogState != 0 && dialogTextIds != null && dialogTextIds[dialogHead] >= 0) {
            return true;
        }
        return false;
    }

    private static int portraitFrame(int portrait) {
        switch (portrait) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 3;
            case 5:
                return 5;
            default:
                return -1;
        }
    }

    private static void drawPanel(int unusedX, int y, int width, int height) {
        Display2.setClip(Display2.graphics, 0, y, width, height);
        Display2.graphics.setColor(-1073741824);
        Display2.fillRect(Display2.graphics, 0, y, width, height - 1);
        Display2.graphics.setColor(-1);
        Display2.drawRect(0, y, width, 0);
        Display2.drawRect(0, y + height - 1, width, 0);
    }

    /**
     * Draws the current dialog, or only measures its size when measureOnly is set.
     */
    private static void drawDialog(boolean measureOnly) {
        if (!hasDialog()) {
            return;
        }
        Actor speaker;
        if (!measureOnly && (speaker = Actor.findByIdLayer0(dialogSpeakers[dialogHead])) != null) {
            if (speaker.hasTimedState()) {
                speaker.clearTimedState();
            }
            if (!speaker.hasFlag(4) && !speaker.hasFlag(64) && speaker.getScreenBounds() != null) {
                speaker.drawTooltip("...", 0, 0);
            }
        }
        if (!measureOnly && (dialogWidth != dialogOpenWidth || dialogHeight != dialogOpenHeight)) {
            int centerY = isChoiceDialog() ? 190 : 215;
            drawPanel(0, centerY - dialogOpenHeight / 2, dialogOpenWidth, dialogOpenHeight);
            return;
        }
        if (isChoiceDialog()) {
            String question = Display2.getString(dialogTextIds[dialogHead]);
            short[] wrapped;
            short[] questionLines = new short[(wrapped = sprites[5].wrapText(question, 164)).length];
            System.arraycopy(wrapped, 0, questionLines, 0, wrapped.length);
            int questionHeight = questionLines[0] * (sprites[5].getLineHeight() + sprites[5].getLineSpacing())
                    - sprites[5].getLineSpacing();
            int height = 0 + (questionHeight + 10);
            String[] choices = new String[choiceTextIds.length];
            short[][] choiceLines = new short[choiceTextIds.length][];
            int[] choiceHeights = new int[choiceTextIds.length];
            for (int i = 0; i < choiceTextIds.length; i++) {
                choices[i] = Display2.getString(choiceTextIds[i]);
                short[] lines = sprites[5].wrapText(choices[i], 154);
                choiceLines[i] = new short[lines.length];
                System.arraycopy(lines, 0, choiceLines[i], 0, lines.length);
                choiceHeights[i] = choiceLines[i][0] * (sprites[5].getLineHeight() + sprites[5].getLineSpacing())
                        - sprites[5].getLineSpacing();
                height += choiceHeights[i] + 5;
            }
            height += 20;
            if (height < 100) {
                height = 100;
            }
            if (!measureOnly) {
                int top = 190 - height / 2;
                drawPanel(0, top, 240, height);
                int textY = top + 10;
                sprites[5].setPalette(1);
                sprites[5].drawWrapped(Display2.graphics, question, questionLines, 70, textY, 0, -1, 20, -1);
                int choiceY = textY + (questionHeight + 10);
                for (int i = 0; i < choiceTextIds.length; i++) {
                    int lineY = choiceY + choiceHeights[i] / 2;
                    if (i == choiceSelection) {
                        Display2.graphics.setColor(16776960);
                        Display2.graphics.fillTriangle(72, lineY - 2, 72, lineY + 2, 76, lineY);
                        sprites[5].setPalette(1);
                    } else {
                        sprites[5].setPalette(0);
                    }
                    sprites[5].drawWrapped(Display2.graphics, choices[i], choiceLines[i], 80, lineY, 0, -1, 6, -1);
                    choiceY += choiceHeights[i] + 5;
                }
                if (dialogArrow != null) {
                    dialogArrow.setPosition(233, top + height - 5 + 4);
                    dialogArrow.draw();
                }
                Display2.setClip(Display2.graphics, 0, 0, 240, 320);
                if (dialogPortrait != null) {
                    dialogPortrait.setPosition(240, top);
                    dialogPortrait.draw();
                }
                return;
            }
            dialogWidth = 240;
            dialogHeight = height;
        } else {
            String text = Display2.getString(dialogTextIds[dialogHead]);
            sprites[5].setPalette(1);
            short[] lines;
            int height;
            if ((height = (lines = sprites[5].wrapText(text, 210))[0]
                    * (sprites[5].getLineHeight() + sprites[5].getLineSpacing()) - sprites[5].getLineSpacing() + 20) < 86) {
                height = 86;
            }
            if (measureOnly) {
                dialogWidth = 240;
                dialogHeight = height;
                return;
            }
            int top = 215 - height / 2;
            drawPanel(0, top, 240, height);
            sprites[5].setPalette(1);
            sprites[5].drawWrapped(Display2.graphics, text, lines, 120, 215, 0, -1, 3, -1);
            if (dialogArrow != null) {
                dialogArrow.setPosition(233, top + height - 5 + 4);
                dialogArrow.draw();
            }
            Display2.setClip(Display2.graphics, 0, 0, 240, 320);
            if (portraitFrame(dialogPortraits[dialogHead]) >= 0) {
                dialogPortrait.setAnimation(portraitFrame(dialogPortraits[dialogHead]), -1);
                dialogPortrait.setPosition(120, top);
                dialogPortrait.draw();
            }
        }
    }

    /**
     * Advances the dialog: 1 opening, 2 waiting for input, 3 closing.
     */
    private static void updateDialog() {
        if (!hasDialog()) {
            openNextDialog();
            return;
        }
        if (dialogState == 1) {
            if (dialogOpenHeight < dialogHeight) {
                dialogOpenHeight += dialogHeight / 3;
                dialogOpenHeight = Math.min(dialogHeight, dialogOpenHeight);
            }
            if (dialogOpenHeight >= dialogHeight) {
                dialogState = 2;
                return;
            }
        } else if (dialogState == 3) {
            if (dialogOpenHeight > 0) {
                dialogOpenHeight = Math.max(0, dialogOpenHeight -= dialogHeight / 3);
            }
            if (dialogOpenHeight <= 0) {
                if (isChoiceDialog()) {
                    int selected = choiceSelection;
                    choiceTextIds = null;
                    choiceSelection = -1;
                    if (selected == choiceCorrect) {
                        if (choiceEventA > 0) {
                            if (isAnimating()) {
                                stopScript(activeScript);
                            }
                            runEvent(findEvent(choiceEventA));
                        }
                    } else if (choiceEventB > 0) {
                        if (isAnimating()) {
                            stopScript(activeScript);
                        }
                        runEvent(findEvent(choiceEventB));
                    }
                }
                setControlEnabled(true);
                dialogState = 0;
                dialogTextIds[dialogHead] = -1;
                if (dialogNextEvents[dialogHead] > 0) {
                    runEvent(dialogNextEvents[dialogHead]);
                }
                dialogNextEvents[dialogHead] = -1;
                dialogPortraits[dialogHead] = -1;
                dialogSpeakers[dialogHead] = -1;
                dialogHeight = 0;
                dialogWidth = 0;
                dialogOpenHeight = 0;
                dialogOpenWidth = 0;
                dialogHead = (dialogHead + 1) % 10;
                openNextDialog();
                repaintNeeded = true;
                return;
            }
        } else if (dialogState == 2) {
            if (dialogArrow != null) {
                dialogArrow.update(Display2.frameDelta);
            }
            if (dialogPortrait != null) {
                dialogPortrait.update(Display2.frameDelta);
            }
            if (isChoiceDialog()) {
                if (!Display2.isKeyPressed(8) && !Display2.isKeyPressed(1)) {
                    if (Display2.isKeyPressed(14) || Display2.isKeyPressed(2)) {
                        choiceSelection = (choiceSelection + 1) % choiceTextIds.length;
                    }
                } else {
                    choiceSelection = (choiceSelection - 1 + choiceTextIds.length) % choiceTextIds.length;
                }
                if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) {
                    Display2.clearKeys();
                    dialogState = 3;
                }
                return;
            }
            if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) {
                dialogState = 3;
                Display2.clearKeys();
                return;
            }
        } else {
            System.out.println(new StringBuffer()
                    .append("")
                    .append(dialogState).toString());
        }
    }

    private static boolean isChoiceDialog() {
        if (choiceTextIds != null && choiceDialog == dialogHead) {
            return true;
        }
        return false;
    }

    public static int showChoice(int textId, int portrait, int speaker, int[] choices, int count, int correctChoice,
            int correctEvent, int wrongEvent) {
        int slot;
        if ((slot = showDialog(textId, -1, portrait, speaker)) >= 0) {
            if (choiceTextIds == null) {
                choiceTextIds = new int[count];
            }
            for (int i = 0; i < count; i++) {
                choiceTextIds[i] = mapTextId(choices[i]);
            }
            choiceCorrect = correctChoice;
            choiceEventA = correctEvent;
            choiceEventB = wrongEvent;
            choiceDialog = slot;
            choiceSelection = 0;
        }
        return slot;
    }

    private static void resetMessage() {
        messageText = null;
        messageTime = -1;
        messageIcon = null;
    }

    public static void showMessage(int textId, int time) {
        if (textId >= 0) {
            String text = Display2.getString(textId + 251);
            showMessageText(text, time, null, -1);
        }
    }

    public static void showMessageText(String text, int time, Sprite iconSprite, int iconAnim) {
        if (text == null) {
            return;
        }
        messageText = text;
        messageTime = time;
        if (iconSprite != null && iconAnim >= 0) {
            (messageIcon = new Animation()).setSprite(iconSprite);
            messageIcon.setAnimation(iconAnim, -1);
            return;
        }
        messageIcon = null;
    }

    public static void clearMessage() {
        messageText = null;
        messageTime = 0;
        messageIcon = null;
        repaintNeeded = true;
    }

    public static boolean isMessageOpen() {
        if (messageText != null) {
            return true;
        }
        return false;
    }

    private static void drawMessage() {
        if (!isMessageOpen()) {
            return;
        }
        int iconSize = 0;
        int textX = 120;
        int wrapWidth = 190;
        int anchor = 3;
        if (messageIcon != null) {
            iconSize = 38;
            textX = 68;
            wrapWidth = 147;
            anchor = 6;
        }
        sprites[5].setPalette(1);
        short[] lines = sprites[5].wrapText(messageText, wrapWidth);
        int textHeight = (sprites[5].getLineSpacing() + sprites[5].getLineHeight()) * lines[0];
        int height = Math.max(textHeight, iconSize);
        height += 10;
        Display2.setClip(Display2.graphics, 20, 55, 200, height);
        Display2.graphics.setColor(2130706432);
        Display2.fillRect(Display2.graphics, 20, 55, 199, height - 1);
        Display2.graphics.setColor(-1);
        Display2.drawRect(20, 55, 199, height - 1);
        sprites[5].drawWrapped(Display2.graphics, messageText, lines, textX, 55 + height / 2, 0, -1, anchor, -1);
        if (messageIcon != null) {
            int frame = messageIcon.getSprite().getFrameIndex(messageIcon.getAnimation(), 0);
            int[] bounds = new int[4];
            messageIcon.getSprite().getFrameBounds(bounds, frame, 0, 0, 0);
            messageIcon.getSprite().drawFrame(Display2.graphics, frame, 44 - (bounds[2] + bounds[0]) / 2,
                    79 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
        }
        Display2.setClip(Display2.graphics, 0, 0, 240, 320);
    }

    private static void updateMessage() {
        if (!isMessageOpen()) {
            return;
        }
        if ((messageTime -= frameTime) <= 0) {
            clearMessage();
        }
    }

    static void startFade(int mode, int size, int duration) {
        fadePhase = 0;
        fadeTimer = duration;
        fadeMode = mode;
        fadeSize = size;
        fadeDuration = duration;
        if (fadeMode == 0) {
            fadeSize = 0;
            fadeTimer = 0;
            fadeDuration = 1;
        }
    }

    private static boolean isFading() {
        if (fadePhase == 0) {
            return true;
        }
        return false;
    }

    private static void resetFade() {
        fadePhase = -1;
        fadeTimer = 0;
        fadeMode = 0;
        fadeSize = 0;
        fadeDuration = 1;
    }

    static void collectActors() {
        for (int list = 0; list < 2; list++) {
            for (Actor actor = Actor.objectLists[list]; actor != null; actor = actor.next) {
                addScriptActor(actor);
            }
        }
    }

    private static void addScriptActor(Actor actor) {
        if (actor != null && scriptActorCount < scriptActors.length) {
            scriptActors[scriptActorCount++] = actor;
        }
    }

    static boolean isAnimating() {
        if (activeScript >= 0) {
            return true;
        }
        return false;
    }

    private static void releaseScripts() {
        for (int i = 0; i < scriptActorCount; i++) {
            scriptActors[i] = null;
        }
        scriptActorCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            scriptSprites[i] = null;
        }
        spriteCount = 0;
        scriptData = null;
        actionOffsets = null;
        actionActive = null;
        actionLengths = null;
        actionTimers = null;
        actionTypes = null;
        actionFlags = null;
        actionActorIndex = null;
        actionPositions = null;
        actionValuesA = null;
        actionValuesB = null;
        scriptIds = null;
        scriptActionCounts = null;
        activeScript = -1;
        resetFade();
        waitingActor = null;
        scriptFastForward = false;
    }

    static void loadScripts(byte[] data) {
        if (data != null) {
            scriptData = data;
            setReadBuffer(data, 0);
            scriptIds = new short[scriptCount = readUnsignedByte()];
            scriptActionCounts = new byte[scriptCount];
            actionCount = 0;
            for (int i = 0; i < scriptCount; i++) {
                scriptIds[i] = readShort();
                scriptActionCounts[i] = readByte();
                actionCount += scriptActionCounts[i];
            }
            actionOffsets = new short[actionCount];
            actionActive = new boolean[actionCount];
            actionLengths = new short[actionCount];
            actionTimers = new int[actionCount];
            actionTypes = new byte[actionCount];
            actionFlags = new int[actionCount];
            actionActorIndex = new int[actionCount];
            actionPositions = new int[actionCount];
            actionValuesA = new int[actionCount];
            actionValuesB = new int[actionCount];
            for (int i = 0; i < actionCount; i++) {
                actionOffsets[i] = (short) readPos;
                actionTypes[i] = readByte();
                actionFlags[i] = readByte();
                if (actionTypes[i] == 2 || actionTypes[i] == 3) {
                    skipBytes(2);
                }
                short steps = readShort();
                for (int step = 0; step < steps; step++) {
                    skipBytes(2);
                    byte commands = readByte();
                    for (int command = 0; command < commands; command++) {
                        skipActionArgs(readUnsignedByte());
                    }
                }
                actionLengths[i] = (short) (readPos - actionOffsets[i]);
            }
            restoreReadBuffer();
        }
        for (int i = 16; i <= 31; i++) {
            Sprite sprite = sprites[i];
            if (spriteCount < scriptSprites.length) {
                scriptSprites[spriteCount++] = sprite;
            }
        }
        activeScript = -1;
        fadePhase = -1;
        fadeTimer = 0;
        scriptSkipRequested = false;
        waitingActor = null;
        scriptFastForward = false;
    }

    /**
     * Skips the argument bytes of a script command.
     */
    static void skipActionArgs(int command) {
        switch (command) {
            case 11:
                skipBytes(4);
                return;
            case 12:
                skipBytes(4);
                return;
            case 13:
                skipBytes(5);
                return;
            case 21:
                skipBytes(4);
                return;
            case 22:
                skipBytes(2);
                return;
            case 23:
                skipBytes(4);
                return;
            case 24:
                skipBytes(4);
                return;
            case 25:
                skipBytes(2);
                return;
            case 26:
                skipBytes(2);
                return;
            case 27:
                skipBytes(2);
                return;
            case 28:
                skipBytes(8);
                return;
            case 29:
                skipBytes(5);
                return;
            case 31:
                skipBytes(4);
                return;
            case 32:
                skipBytes(4);
                return;
            case 34:
                skipBytes(4);
                return;
            case 35:
                skipBytes(4);
                return;
            case 36:
                skipBytes(8);
                return;
            case 37:
                {
                    readShort();
                    return;
                }
            case 38:
                skipBytes(4);
                return;
            case 39:
                skipBytes(6);
                return;
            case 41:
                skipBytes(4);
                return;
            case 42:
                skipBytes(1);
                return;
            case 43:
                skipBytes(4);
                return;
            case 44:
                skipBytes(4);
                return;
            case 45:
                skipBytes(2);
                return;
            case 46:
                skipBytes(2);
                return;
            case 47:
                skipBytes(2);
                return;
            case 50:
                skipBytes(2);
                return;
            case 51:
                skipBytes(2);
                return;
            case 52:
                skipBytes(4);
                return;
            case 53:
                skipBytes(6);
                return;
            case 54:
                skipBytes(1);
                return;
            case 55:
                skipBytes(2);
                return;
            case 56:
                return;
            case 57:
                skipBytes(2);
                return;
            case 58:
                return;
            case 59:
                skipBytes(1);
                return;
            case 60:
                skipBytes(4);
                return;
            case 61:
                skipBytes(22);
                return;
            case 62:
                skipBytes(5);
                return;
            case 63:
                return;
            case 64:
                skipBytes(6);
                return;
            case 65:
                skipBytes(12);
                return;
            case 66:
                skipBytes(1);
                return;
            case 68:
                skipBytes(2);
                return;
            case 69:
                skipBytes(4);
                return;
            case 70:
                skipBytes(4);
                return;
            case 71:
                skipBytes(10);
                return;
            case 72:
                skipBytes(10);
                return;
            case 73:
                skipBytes(8);
                return;
            case 74:
                skipBytes(2);
                return;
            case 75:
                skipBytes(9);
                return;
            case 76:
                skipBytes(4);
                return;
            case 77:
                return;
            case 79:
                skipBytes(4);
                return;
            case 80:
                skipBytes(2);
                return;
            case 81:
                skipBytes(2);
                return;
            case 82:
                skipBytes(4);
                return;
            case 83:
                skipBytes(1);
                return;
            case 84:
                skipBytes(1);
                return;
            case 85:
                return;
            case 86:
                skipBytes(2);
                return;
            case 87:
                skipBytes(2);
                return;
            case 88:
                return;
            case 89:
                skipBytes(20);
                return;
            case 90:
                return;
            case 91:
                return;
            case 92:
                skipBytes(2);
                break;
            default:
                break;
        }
    }

    private static void resetAction(int action) {
        if (action < actionCount && action > -1) {
            actionActive[action] = false;
            actionValuesA[action] = 0;
            actionValuesB[action] = 0;
            actionPositions[action] = -1;
            actionTimers[action] = 0;
            if (actionActorIndex[action] >= 0 && scriptActors[actionActorIndex[action]] != null) {
                scriptActors[actionActorIndex[action]].setFlag(256, false);
                if (scriptActors[actionActorIndex[action]].hasFlag(512)) {
                    scriptActors[actionActorIndex[action]].removeFromLayer();
                    scriptActors[actionActorIndex[action]] = null;
                }
            }
        }
    }

    public static void openMoreGames() {
        String url = "http://portal.example/gamecms/go/jpgd";
        try {
            JMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
        saveGame();
        Display2.currentKey = -1;
    }

    static int findScript(int scriptId) {
        for (int i = 0; i < scriptCount; i++) {
            if (scriptIds[i] == scriptId) {
                return i;
            }
        }
        return -1;
    }

    static int getActionOffset(int script) {
        if (script < scriptCount && script > -1) {
            int offset = 0;
            for (int i = 0; i < script; i++) {
                offset += scriptActionCounts[i];
            }
            return offset;
        }
        return -1;
    }

    static boolean startScript(int script) {
        return startScript(script, 0, false, false);
    }

    /**
     * Starts a script; waitTime runs its actions ahead that many tenths of a second.
     */
    static boolean startScript(int script, int waitTime, boolean allowControl, boolean repeat) {
        if (script >= 0 && !scriptFastForward) {
            if (waitTime < 0) {
                waitTime = 0;
            }
            stopScript(activeScript);
            activeScript = script;
            scriptAllowsControl = allowControl;
            scriptRepeat = repeat;
            waitingActor = null;
            scriptSkipRequested = false;
            int offset;
            if ((offset = getActionOffset(activeScript)) >= 0) {
                fadePhase = -1;
                if (!scriptAllowsControl) {
                    setControlEnabled(false);
                }
                for (int i = 0; i < scriptActionCounts[activeScript]; i++) {
                    int action = offset + i;
                    if (action < actionCount && action > -1) {
                        resetAction(action);
                        actionActive[action] = true;
                        setReadBuffer(scriptData, actionOffsets[action] + 2);
                        switch (actionTypes[action]) {
                            case 2:
                                {
                                    short actorId = readShort();
                                    int found = -1;
                                    for (int n = 0; n < scriptActorCount; n++) {
                                        if (scriptActors[n] != null && scriptActors[n].id == actorId) {
                                            found = n;
                                            break;
                                        }
                                    }
                                    actionActorIndex[action] = found;
                                    scriptActors[actionActorIndex[action]].setFlag(256, true);
                                    break;
                                }
                            case 3:
                                {
                                    short spriteIndex = readShort();
                                    actionActorIndex[action] = scriptActorCount;
                                    int[] params = {0, 0, 0};
                                    if (scriptSprites[spriteIndex] == sprites[20]) {
                                        params[2] = 999;
                                    }
                                    Actor actor;
                                    (actor = Actor.createAt(14, params)).setSprite(scriptSprites[spriteIndex]);
                                    actor.setFlag(512, true);
                                    actor.setFlag(256, true);
                                    actor.activate();
                                    addScriptActor(actor);
                                    break;
                                }
                            default:
                                break;
                        }
                        skipBytes(2);
                        actionPositions[action] = readPos;
                        if (repeat) {
                            actionFlags[action] |= 2;
                        } else {
                            actionFlags[action] &= ~2;
                        }
                        restoreReadBuffer();
                    }
                }
                scriptFastForward = waitTime > 0;
                for (int i = 0; i < scriptActionCounts[activeScript]; i++) {
                    int remaining = waitTime * 100;
                    do {
                        ScriptRunner.runActorScript(offset + i, activeScript);
                    } while ((remaining -= frameTime) > frameTime);
                }
                scriptFastForward = false;
                return true;
            }
        }
        return false;
    }

    private static void stopScript(int script) {
        int offset;
        if (script >= 0 && (offset = getActionOffset(script)) != -1) {
            for (int i = 0; i < scriptActionCounts[script]; i++) {
                resetAction(offset + i);
            }
        }
        if (!scriptAllowsControl) {
            setControlEnabled(true);
        }
        activeScript = -1;
        panCameraTo(hero, 500);
        scriptAllowsControl = true;
        scriptRepeat = false;
        scriptSkipRequested = false;
        resetFade();
    }

    private static boolean isScriptFinished(int script) {
        int offset;
        if (script != -1 && (offset = getActionOffset(script)) != -1) {
            for (int i = 0; i < scriptActionCounts[script]; i++) {
                if (actionActive[offset + i] && actionPositions[offset + i] != -1 && (actionFlags[offset + i] & 4) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void updateScript() {
        if (!isAnimating()) {
            return;
        }
        if (isFading()) {
            if (fadePhase == 0 && (fadeTimer -= frameTime) <= 0) {
                fadePhase = 1;
            }
            return;
        }
        if (waitingActor != null) {
            if (waitingActor.movePlan != null) {
                return;
            }
            waitingActor = null;
        }
        int script = activeScript;
        if (scriptActionCounts.length > 0) {
            int offset = getActionOffset(script);
            int end = scriptActionCounts[script] + offset;
            // run actions in order until one of them reports that it blocks
            for (int i = offset; i < end && (!actionActive[i] || (actionFlags[i] & 4) != 0 && (actionFlags[i] & 8) == 0
                    || !ScriptRunner.runActorScript(i, script)); i++) {
            }
        }
        if (isScriptFinished(activeScript)) {
            if (scriptRepeat) {
                startScript(activeScript, 0, scriptAllowsControl, scriptRepeat);
                return;
            }
            stopScript(activeScript);
        }
    }

    static void moveActor(Actor actor, int x, int y) {
        if (actor != null) {
            if (actor.type == 11) {
                updateSpriteCollision(actor, actor.renderer.sprite, actor.params[5], actor.getScreenX(), actor.getScreenY(), false, 1);
            }
            actor.setPixelPos(x, y);
            if (actor.type == 11) {
                updateSpriteCollision(actor, actor.renderer.sprite, actor.params[5], actor.getScreenX(), actor.getScreenY(), false, 0);
            }
            if (actor.type == 12) {
                actor.params[12] = x;
                actor.params[13] = y;
            }
        }
    }

    static void setActorAnimation(Actor actor, int anim, int unused) {
        if (actor != null) {
            actor.renderer.setAnimation(anim, -1);
        }
        if (actor != null && actor.type == 12) {
            ((Creature) actor).setAction(((Creature) actor).mapAction(anim));
        }
    }

    static boolean triggerEvent(int eventId) {
        int slot;
        if ((slot = findEvent(eventId)) < 0) {
            return false;
        }
        int type = eventCache[slot][0] & 0xff;
        if (scriptFastForward && (type == 63 || type == 64)) {
            return false;
        }
        runEvent(slot);
        if (type == 62) {
            return true;
        }
        return false;
    }

    private static void resetQte() {
        qteKeys = null;
        qteElapsed = 0;
        qteDuration = 0;
        qteSuccessEvent = -1;
        qteFailEvent = -1;
        qteState = 0;
        qteIcons = null;
        qteIndex = -1;
        qteMode = -1;
        qteHandled = true;
    }

    /**
     * Starts a quick time event with up to three keys to press in order.
     */
    public static void startQte(int firstKey, int secondKey, int thirdKey, int duration, int successEvent, int failEvent,
            int mode) {
        (qteKeys = new int[3])[0] = firstKey;
        qteKeys[1] = secondKey;
        qteKeys[2] = thirdKey;
        qteElapsed = 0;
        qteDuration = duration;
        qteSuccessEvent = successEvent;
        qteFailEvent = failEvent;
        qteState = 1;
        qteIcons = new Animation[3];
        qteIndex = 0;
        qteMode = mode;
        for (int i = 0; i < 3; i++) {
            if (qteKeys[i] != 0) {
                int anim;
                switch (qteKeys[i]) {
                    case 1:
                        anim = 16;
                        break;
                    case 2:
                        anim = 19;
                        break;
                    case 3:
                    case 13:
                    case 32:
                        anim = 22;
                        break;
                    case 4:
                        anim = 25;
                        break;
                    case 5:
                    case 15:
                    case 34:
                        anim = 28;
                        break;
                    case 6:
                    case 17:
                    case 36:
                        anim = 31;
                        break;
                    case 7:
                    case 16:
                    case 35:
                        anim = 34;
                        break;
                    case 8:
                        anim = 37;
                        break;
                    case 9:
                    case 14:
                    case 33:
                        anim = 40;
                        break;
                    case 10:
                        anim = 43;
                        break;
                    default:
                        anim = -1;
                        break;
                }
                if (anim >= 0) {
                    qteIcons[i] = new Animation();
                    qteIcons[i].setSprite(sprites[20]);
                    qteIcons[i].setAnimation(anim, -1);
                }
            }
        }
        setControlEnabled(false);
        qteHandled = false;
    }

    private static void finishQte() {
        qteElapsed = 0;
        qteDuration = 0;
        qteKeys = null;
        qteIcons = null;
        qteIndex = -1;
        if (qteState == 3) {
            runEvent(findEvent(qteSuccessEvent));
        } else if (qteState == 4) {
            runEvent(findEvent(qteFailEvent));
        }
        qteState = 0;
        qteHandled = true;
    }

    public static boolean isQteActive() {
        if (qteState != 0) {
            return true;
        }
        return false;
    }

    public static boolean isQteWaiting() {
        if (qteState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Advances the quick time event: 1 started, 2 waiting for keys, 3 succeeded, 4 failed.
     */
    private static void updateQte() {
        if (!isQteActive()) {
            return;
        }
        if (hero.isDying()) {
            qteState = 0;
            finishQte();
            return;
        }
        if (qteIcons != null) {
            for (int i = 0; i < 3; i++) {
                if (qteIcons[i] != null) {
                    Animation icon = qteIcons[i];
                    if (!scriptAllowsControl) {
                        icon.update(frameTime * 10 / 16);
                    } else {
                        icon.update(frameTime);
                    }
                }
            }
        }
        switch (qteState) {
            case 0:
                return;
            case 1:
                qteState = 2;
                return;
            case 2:
                qteElapsed += Display2.frameDelta;
                if (qteMode == 0) {
                    boolean pressed;
                    switch (qteKeys[qteIndex]) {
                        case 1:
                            pressed = Display2.isKeyPressed(6);
                            break;
                        case 2:
                            pressed = Display2.isKeyPressed(7);
                            break;
                        case 3:
                            pressed = Display2.isKeyPressed(8);
                            break;
                        case 4:
                            pressed = Display2.isKeyPressed(9);
                            break;
                        case 5:
                            pressed = Display2.isKeyPressed(10);
                            break;
                        case 6:
                            pressed = Display2.isKeyPressed(11);
                            break;
                        case 7:
                            pressed = Display2.isKeyPressed(12);
                            break;
                        case 8:
                            pressed = Display2.isKeyPressed(13);
                            break;
                        case 9:
                            pressed = Display2.isKeyPressed(14);
                            break;
                        case 10:
                            pressed = Display2.isKeyPressed(15);
                            break;
                        case 11:
                            pressed = Display2.isKeyPressed(16);
                            break;
                        case 12:
                            pressed = Display2.isKeyPressed(17);
                            break;
                        case 13:
                            pressed = Display2.isKeyPressed(1);
                            break;
                        case 14:
                            pressed = Display2.isKeyPressed(2);
                            break;
                        case 15:
                            pressed = Display2.isKeyPressed(3);
                            break;
                        case 16:
                            pressed = Display2.isKeyPressed(4);
                            break;
                        case 17:
                            pressed = Display2.isKeyPressed(5);
                            break;
                        case 32:
                            pressed = Display2.isKeyPressed(8) || Display2.isKeyPressed(1);
                            break;
                        case 33:
                            pressed = Display2.isKeyPressed(14) || Display2.isKeyPressed(2);
                            break;
                        case 34:
                            pressed = Display2.isKeyPressed(10) || Display2.isKeyPressed(3);
                            break;
                        case 35:
                            pressed = Display2.isKeyPressed(12) || Display2.isKeyPressed(4);
                            break;
                        case 36:
                            pressed = Display2.isKeyPressed(11) || Display2.isKeyPressed(5);
                            break;
                        default:
                            pressed = false;
                            break;
                    }
                    if (pressed) {
                        if (qteIcons[qteIndex] != null) {
                            qteIcons[qteIndex].setAnimation(qteIcons[qteIndex].getAnimation() + 1, 1);
                        }
                        int next = -1;
                        for (int i = qteIndex + 1; i < 3; i++) {
                            if (qteKeys[i] != 0) {
                                next = i;
                                break;
                            }
                        }
                        if (next < 0) {
                            qteState = 3;
                        } else {
                            qteElapsed = 0;
                            qteIndex = next;
                        }
                        Display2.clearKeys();
                        break;
                    }
                    if (qteElapsed >= qteDuration) {
                        for (int i = qteIndex; i < 3; i++) {
                            if (qteIcons[i] != null) {
                                qteIcons[i].setAnimation(qteIcons[i].getAnimation() + 2, 1);
                            }
                        }
                        qteState = 4;
                    }
                    return;
                }
                if (qteMode == 1) {
                    return;
                }
                break;
            case 3:
            case 4:
                if (qteIcons != null && (qteIcons[qteIndex] == null || qteIcons[qteIndex].isDone())) {
                    qteIcons = null;
                }
                if (qteMode == 0) {
                    qteHandled = true;
                }
                if (qteHandled && qteIcons == null) {
                    finishQte();
                }
                break;
            default:
                break;
        }
    }

    public static boolean resolveQte(int successScript, int successWait, int failScript, int failWait) {
        if (qteHandled) {
            return false;
        }
        boolean started = false;
        if (3 == qteState) {
            started = startScript(findScript(successScript), successWait, false, false);
        } else if (4 == qteState) {
            started = startScript(findScript(failScript), failWait, false, false);
        }
        qteHandled = true;
        return started;
    }

    static void resetCamera() {
        cameraMode = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraTarget = null;
        cameraDriftX = 0;
        cameraDriftY = 0;
        cameraPanTime = 0;
        cameraPanDuration = 0;
        cameraPanStartX = 0;
        cameraPanStartY = 0;
        shake[6] = 0;
        lastCameraZone = -1;
        if (hero != null) {
            cameraX = hero.getScreenX();
            cameraY = hero.getScreenY();
        } else {
            cameraX = 0;
            cameraY = 0;
        }
        setCameraTarget(hero);
    }

    public static void setCameraPosition(int x, int y) {
        cameraX = x << 8;
        cameraY = y << 8;
    }

    public static void setCameraFixed(int fixedX, int fixedY) {
        cameraX = fixedX;
        cameraY = fixedY;
    }

    static void setCameraTarget(Actor target) {
        if (target != null) {
            cameraTarget = target;
            resetCameraDrift();
            cameraMode = 1;
            updateCameraZone();
            return;
        }
        cameraTarget = null;
    }

    static void panCameraTo(Actor target, int duration) {
        if (target != null) {
            cameraTarget = target;
            cameraPanDuration = duration;
            cameraPanTime = 0;
            cameraPanStartX = cameraX;
            cameraPanStartY = cameraY;
            resetCameraDrift();
            cameraMode = 0;
        }
    }

    private static void resetCameraDrift() {
        if (cameraTarget != null) {
            cameraDriftX = 0;
            cameraDriftY = 0;
        }
    }

    /**
     * Moves the camera towards its target (mode 0 pans, mode 1 follows) and applies the screen shake.
     */
    private static void updateCamera() {
        if (cameraTarget != null) {
            if (lastCameraZone != activeCameraZone) {
                panCameraTo(cameraTarget, 1000);
                lastCameraZone = activeCameraZone;
            }
            int maxOffsetX = 36 << 8;
            int maxOffsetY = 48 << 8;
            int stepX = 0;
            int stepY = 0;
            int previousX = cameraX + cameraOffsetX;
            int previousY = cameraY + cameraOffsetY;
            cameraX = cameraTarget.posX - 30720;
            cameraY = cameraTarget.posY - 40960;
            int delta = Display2.frameDelta;
            switch (cameraMode) {
                case 0:
                    clampCameraToZone();
                    cameraOffsetX += cameraX - previousX;
                    cameraOffsetY += cameraY - previousY;
                    if (cameraPanTime >= 0 && cameraPanTime < cameraPanDuration) {
                        int remaining = cameraPanDuration - cameraPanTime > 0 ? cameraPanDuration - cameraPanTime : 1;
                        int distance;
                        if ((distance = Display2.fromFixed(Math.abs(cameraPanStartX - cameraX)) * delta) > 8388607) {
                            stepX = distance / remaining << 8;
                        } else {
                            stepX = (distance << 8) / remaining;
                        }
                        if ((distance = Display2.fromFixed(Math.abs(cameraPanStartY - cameraY)) * delta) > 8388607) {
                            stepY = distance / remaining << 8;
                        } else {
                            stepY = (distance << 8) / remaining;
                        }
                    } else {
                        stepX = Math.abs(cameraOffsetX);
                        stepY = Math.abs(cameraOffsetY);
                    }
                    cameraPanTime += delta;
                    if (cameraOffsetX == 0 && cameraOffsetY == 0 || cameraPanTime >= cameraPanDuration) {
                        cameraMode = 1;
                    }
                    break;
                case 1:
                    if (cameraTarget == hero) {
                        switch (hero.state) {
                            case 2:
                                if ((hero.flags & 0x404) != 0) {
                                    cameraOffsetY += delta * 409 / 70;
                                    if (Math.abs(cameraOffsetY) > maxOffsetY) {
                                        cameraOffsetY = maxOffsetY;
                                    }
                                } else if ((hero.flags & 0x900) != 0) {
                                    cameraOffsetY -= delta * 409 / 70;
                                    if (Math.abs(cameraOffsetY) > maxOffsetY) {
                                        cameraOffsetY = -maxOffsetY;
                                    }
                                } else {
                                    stepY = delta * 409 / 70;
                                }
                                if ((hero.flags & 0x2040) != 0) {
                                    cameraOffsetX -= delta * 307 / 70;
                                    if (Math.abs(cameraOffsetX) > maxOffsetX) {
                                        cameraOffsetX = -maxOffsetX;
                                    }
                                    break;
                                }
                                if ((hero.flags & 0x1010) != 0) {
                                    cameraOffsetX += delta * 307 / 70;
                                    if (Math.abs(cameraOffsetX) > maxOffsetX) {
                                        cameraOffsetX = maxOffsetX;
                                    }
                                    break;
                                }
                                stepX = delta * 307 / 70;
                                break;
                            case 6:
                            case 7:
                                break;
                            default:
                                stepY = delta * 409 / 70;
                                stepX = delta * 307 / 70;
                                break;
                        }
                        break;
                    }
                    cameraOffsetX = 0;
                    cameraOffsetY = 0;
                    break;
                default:
                    break;
            }
            int targetOffsetY = 0;
            if (cameraTarget == hero) {
                if ((hero.flags & 0x900) != 0) {
                    targetOffsetY = 320 - (16 << 8);
                } else if ((hero.flags & 0x404) != 0) {
                    targetOffsetY = 16 << 8;
                }
            }
            int targetOffsetX = 0;
            if (cameraTarget == hero) {
                if ((hero.flags & 0x2040) != 0) {
                    targetOffsetX = 240 - (12 << 8);
                } else if ((hero.flags & 0x1010) != 0) {
                    targetOffsetX = 12 << 8;
                }
            }
            if (cameraOffsetY > targetOffsetY) {
                cameraOffsetY = cameraOffsetY - stepY > targetOffsetY ? cameraOffsetY - stepY : targetOffsetY;
            }
            if (cameraOffsetY < targetOffsetY) {
                cameraOffsetY = cameraOffsetY + stepY < targetOffsetY ? cameraOffsetY + stepY : targetOffsetY;
            }
            if (cameraOffsetX > targetOffsetX) {
                cameraOffsetX = cameraOffsetX - stepX > targetOffsetX ? cameraOffsetX - stepX : targetOffsetX;
            }
            if (cameraOffsetX < targetOffsetX) {
                cameraOffsetX = cameraOffsetX + stepX < targetOffsetX ? cameraOffsetX + stepX : targetOffsetX;
            }
            cameraX -= cameraOffsetX;
            cameraY -= cameraOffsetY;
            if (cameraMode == 1) {
                clampCameraToZone();
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX + 61440 > Animation.getLayerWidth(0) << 8) {
                cameraX = Animation.getLayerWidth(0) - 240 << 8;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 81920 > Animation.getLayerHeight(0) << 8) {
                cameraY = Animation.getLayerHeight(0) - 320 << 8;
            }
        }
        if (shake[6] > 0) {
            int time = frameTime;
            shake[6] -= time;
            if (shake[6] <= 0) {
                shake[6] = 0;
            }
            shake[0] += shake[2] * time;
            if (Math.abs(shake[0]) > Math.abs(shake[4])) {
                if (shake[2] > 0) {
                    shake[0] = shake[4];
                } else {
                    shake[0] = -shake[4];
                }
                shake[2] = -shake[2];
            }
            shake[1] += shake[3] * time;
            if (Math.abs(shake[1]) > Math.abs(shake[5])) {
                if (shake[3] > 0) {
                    shake[1] = shake[5];
                } else {
                    shake[1] = -shake[5];
                }
                shake[3] = -shake[3];
            }
            cameraX += shake[0];
            cameraY += shake[1];
        }
        applyCamera();
    }

    private static void applyCamera() {
        for (int layer = 0; layer < 4; layer++) {
            if (sprites[layer + 6] != null) {
                Animation.setLayerPosition(layer + 0, Display2.fromFixed(cameraX), Display2.fromFixed(cameraY));
            }
        }
    }

    static void shakeScreen(int duration, int unusedA, int unusedB, int unusedC) {
        shake[6] = duration;
        Display2.random();
        shake[0] = 0 << 8;
        Display2.random();
        shake[1] = 0 << 8;
        shake[4] = 1 << 8;
        shake[5] = 1 << 8;
        shake[2] = (shake[4] << 1) / 40;
        shake[3] = (shake[5] << 1) / 40;
        vibrate(duration);
    }

    private static void clampCameraToZone() {
        if (cameraZonesEnabled && activeCameraZone != -1) {
            int zoneX = cameraZoneBounds[activeCameraZone][0] << 8;
            int zoneY = cameraZoneBounds[activeCameraZone][1] << 8;
            int zoneWidth = cameraZoneBounds[activeCameraZone][2] << 8;
            int zoneHeight = cameraZoneBounds[activeCameraZone][3] << 8;
            int viewWidth = 61440;
            int viewHeight = 81920;
            if (viewHeight >= zoneHeight) {
                cameraY = zoneY + (zoneHeight - viewHeight >> 1);
            } else if (cameraY < zoneY) {
                cameraY = zoneY;
            } else if (cameraY + viewHeight > zoneY + zoneHeight) {
                cameraY = zoneY + zoneHeight - viewHeight;
            }
            if (viewWidth >= zoneWidth) {
                cameraX = zoneX + (zoneWidth - viewWidth >> 1);
                return;
            }
            if (cameraX < zoneX) {
                cameraX = zoneX;
                return;
            }
            if (cameraX + viewWidth > zoneX + zoneWidth) {
                cameraX = zoneX + zoneWidth - viewWidth;
            }
        }
    }

    public static void initCameraZones() {
        cameraZoneIds = new int[5];
        cameraZoneBounds = new int[5][];
        cameraZoneTriggers = new int[5][];
        activeCameraZone = -1;
        cameraZoneCount = 0;
        outsideZones = true;
    }

    public static void readCameraZone() {
        cameraZoneIds[cameraZoneCount] = readUnsignedShort();
        cameraZoneBounds[cameraZoneCount] = new int[4];
        int[] bounds;
        (bounds = cameraZoneBounds[cameraZoneCount])[0] = readShort();
        bounds[1] = readShort();
        bounds[2] = readShort();
        bounds[3] = readShort();
        cameraZoneTriggers[cameraZoneCount] = new int[4];
        int[] trigger;
        (trigger = cameraZoneTriggers[cameraZoneCount])[0] = readShort() + bounds[0];
        trigger[1] = readShort() + bounds[1];
        trigger[2] = readShort();
        trigger[3] = readShort();
        cameraZoneCount++;
    }

    private static void updateCameraZone() {
        if (cameraTarget != null) {
            boolean searchZone = true;
            int x = cameraTarget.getScreenX();
            int y = cameraTarget.getScreenY();
            if (activeCameraZone >= 0) {
                if (!containsPoint(x, y, cameraZoneTriggers[activeCameraZone])) {
                    activeCameraZone = -1;
                } else {
                    searchZone = false;
                }
            }
            if (searchZone) {
                for (int i = 0; i < cameraZoneCount; i++) {
                    if (containsPoint(x, y, cameraZoneTriggers[i])) {
                        activeCameraZone = i;
                        break;
                    }
                }
            }
            int i;
            for (i = 0; i < cameraZoneCount; i++) {
                if (containsPoint(x, y, cameraZoneBounds[i])) {
                    outsideZones = false;
                    break;
                }
            }
            if (i >= cameraZoneCount) {
                outsideZones = true;
            }
            return;
        }
    }

    public static int getMapWidth() {
        return Animation.getLayerWidth(0);
    }

    public static int getMapHeight() {
        return Animation.getLayerHeight(0);
    }

    private static void drawHud() {
        if (hero != null && (!isAnimating() || fadePhase == -1)) {
            int hp = hero.health;
            int maxHp = hero.params[3];
            Sprite hud = sprites[10];
            int[] bounds = new int[4];
            hud.getFrameBounds(bounds, 1, 0, 0, 0);
            int barWidth = bounds[2] - bounds[0];
            int barHeight = bounds[3] - bounds[1];
            int barX = bounds[0];
            int barY = bounds[1];
            hud.setPalette(0);
            hud.drawFrame(Display2.graphics, 0, 1, 1, 0, 0, 0);
            Sprite icons = sprites[2];
            int fillWidth = hp * barWidth / maxHp;
            Display2.setClip(Display2.graphics, barX + 1, barY + 1, fillWidth, barHeight);
            hud.drawFrame(Display2.graphics, 1, 1, 1, 0, 0, 0);
            hud.setPalette(0);
            Display2.setClip(Display2.graphics, 0, 0, Display2.screenWidth, Display2.screenHeight);
            icons.drawFrame(Display2.graphics, 10, 0, 320, 0, 0, 0);
            int ammo = hero.animFrames[0][3];
            if (hero.animFrames[0][2] == -1) {
                sprites[5].setPalette(1);
                sprites[5].drawString(Display2.graphics,
                        new StringBuffer().append(String.valueOf(ammo)).append("/").toString(), 70, 304, 0, true);
                sprites[5].measureString(new StringBuffer().append(String.valueOf(ammo)).append("/").toString(), null);
                icons.drawFrame(Display2.graphics, 9, Sprite.lastWidth + 70, 304, 0, 0, 0);
            } else {
                int clips;
                if ((clips = hero.animFrames[0][2] - 1) < 0) {
                    clips = 0;
                }
                int reserve = clips * getWeaponValue(hero.animFrames[0][0], 8);
                sprites[5].setPalette(1);
                sprites[5].drawString(Display2.graphics, new StringBuffer().append(String.valueOf(ammo)).append("/")
                        .append(String.valueOf(reserve)).toString(), 70, 304, 0, true);
            }
            if (hero.animFrames[1][2] == -1) {
                icons.drawFrame(Display2.graphics, 9, 165, 304, 0, 0, 0);
                return;
            }
            int grenades = hero.animFrames[1][2];
            sprites[5].drawString(Display2.graphics, String.valueOf(grenades), 165, 304, 0, true);
        }
    }

    private static void clearSnapshot() {
        snapshotData = null;
        snapshotEvent = -1;
    }

    public static void takeSnapshot() {
        takeSnapshot(false, -1);
    }

    /**
     * Stores the state of all actors so the area can be restarted from this point.
     */
    private static void takeSnapshot(boolean unused, int eventSlot) {
        clearSnapshot();
        snapshotEvent = eventSlot;
        setReadBuffer(snapshotData = new byte[30720], 2);
        writeShort(checkpointValue);
        for (int i = 0; i < 7; i++) {
            writeShort(resultValues[i]);
        }
        if (hero != null) {
            writeShort(hero.id);
        } else {
            writeShort(-1);
        }
        for (Actor actor = Actor.objectLists[0]; actor != null; actor = actor.next) {
            if (actor.hasFlag(512)) {
                actor.setFlag(512, false);
            }
            writeByte(actor.type);
            writeShort(actor.id);
            writeShort(actor.getScreenX());
            writeShort(actor.getScreenY());
            writeShort(actor.flags);
            writeShort(actor.getHealth());
            writeInt(actor.stateBits);
            if (actor.renderer != null) {
                writeShort(actor.renderer.getAnimation());
            } else {
                writeShort(-1);
            }
            writeShort(-1);
            if (actor.params != null) {
                writeByte(actor.params.length);
                writeIntArray(actor.params, 0, actor.params.length);
            } else {
                writeByte(0);
            }
            switch (actor.type) {
                case 12:
                    {
                        Creature creature;
                        writeInt((creature = (Creature) actor).heroSeen);
                        writeInt(creature.stateTimer);
                        break;
                    }
                default:
                    break;
            }
        }
        int length = readPos;
        restoreReadBuffer();
        setReadBuffer(snapshotData, 0);
        writeShort(length);
        restoreReadBuffer();
    }

    public static void restoreSnapshot() {
        if (snapshotData == null) {
            return;
        }
        setReadBuffer(snapshotData, 0);
        short length = readShort();
        checkpointValue = readShort();
        for (int i = 0; i < 7; i++) {
            if (i == 5) {
                readShort();
            } else {
                resultValues[i] = readShort();
            }
        }
        resultValues[5]++;
        if (resultValues[5] > 32767) {
            resultValues[5] = 32767;
        }
        readShort();
        while (readPos < length) {
            byte type = readByte();
            short id = readShort();
            short x = readShort();
            short y = readShort();
            short direction = readShort();
            short hp = readShort();
            int stateBits = readInt();
            short anim = readShort();
            readShort();
            byte paramCount;
            int[] params;
            if ((paramCount = readByte()) > 0) {
                readIntArray(params = new int[paramCount], 0, paramCount);
            } else {
                params = null;
            }
            Actor actor;
            if ((actor = Actor.findByIdLayer0(id)) != null) {
                actor.setTilePos(x, y);
                actor.flags = direction;
                actor.health = hp;
                actor.stateBits = stateBits;
                if (actor.renderer != null && anim >= 0) {
                    actor.setAnimFrame(anim, -1);
                }
                actor.params = params;
                actor.resetState();
            }
            // creature values are stored for every creature, so they are read even when the actor is gone
            if (type == 12) {
                int value = readInt();
                int extra = readInt();
                if (actor != null) {
                    Creature creature;
                    (creature = (Creature) actor).heroSeen = value;
                    creature.stateTimer = extra;
                }
            }
        }
        Actor actor = Actor.objectLists[0];
        while (actor != null) {
            Actor current = actor;
            actor = actor.next;
            if (current.hasFlag(512)) {
                current.removeFromLayer();
            }
        }
        for (int x = 0; x < collisionMap.length; x++) {
            for (int y = 0; y < collisionMap[x].length; y++) {
                if (hasCollision(x, y, 140)) {
                    collisionMap[x][y] &= ~0x8c;
                }
            }
        }
        markActorCollisions();
        resetCamera();
        updateCamera();
        setControlEnabled(true);
        runEvent(snapshotEvent);
        resetMessage();
        restoreReadBuffer();
        boundsActor = null;
        counterActors = null;
    }

    public static int[] getEnemyRow(int index) {
        if (index < 0) {
            return null;
        }
        return enemyTable[index];
    }

    public static int[] getWeaponRow(int index) {
        if (index < 0) {
            return null;
        }
        return weaponTable[index];
    }

    private static int[] getUpgradeRow(int index) {
        if (index < 0) {
            return null;
        }
        return upgradeTable[index];
    }

    public static int getEnemyValue(int index, int column) {
        int[] row;
        if ((row = getEnemyRow(index)) == null) {
            return -1;
        }
        return row[column];
    }

    public static int getStageValue(int index, int column) {
        int[] row;
        if ((row = index < 0 ? null : stageTable[index]) == null) {
            return -1;
        }
        return row[column];
    }

    public static int getWeaponValue(int index, int column) {
        int[] row;
        if ((row = getWeaponRow(index)) == null) {
            return -1;
        }
        return row[column];
    }

    public static int getUpgradeValue(int index, int column) {
        int[] row;
        if ((row = getUpgradeRow(index)) == null) {
            return -1;
        }
        return row[column];
    }

    public static void setEnemyRow(int[] values, int index) {
        if (enemyTable == null) {
            enemyTable = new int[8][];
            for (int i = 0; i < 8; i++) {
                enemyTable[i] = new int[7];
            }
        }
        System.arraycopy(values, 0, enemyTable[index], 0, enemyTable[index].length);
    }

    public static void setStageRow(int[] values, int index) {
        if (stageTable == null) {
            stageTable = new int[4][];
            for (int i = 0; i < 4; i++) {
                stageTable[i] = new int[9];
            }
        }
        System.arraycopy(values, 0, stageTable[index], 0, stageTable[index].length);
    }

    public static void setWeaponRow(int[] values, int index) {
        if (weaponTable == null) {
            weaponTable = new int[12][];
            for (int i = 0; i < 12; i++) {
                weaponTable[i] = new int[11];
            }
        }
        System.arraycopy(values, 0, weaponTable[index], 0, weaponTable[index].length);
    }

    public static void setUpgradeRow(int[] values, int index) {
        if (upgradeTable == null) {
            upgradeTable = new int[17][];
            for (int i = 0; i < 17; i++) {
                upgradeTable[i] = new int[6];
            }
        }
        System.arraycopy(values, 0, upgradeTable[index], 0, upgradeTable[index].length);
    }

    private static int nextStage(int stage) {
        if (stopAfterStage) {
            return -1;
        }
        if (stage >= 5) {
            return -1;
        }
        stage++;
        return stage;
    }

    private static void clearActorSlots() {
        for (int i = 0; i < 10; i++) {
            actorSlots[i] = null;
        }
    }

    /**
     * Checks the pressed key against the cheat key sequences.
     */
    private static boolean checkCheatCode() {
        int key = Display2.getKey();
        if (screenState == 6 && key == unlockCode[unlockCodePos]) {
            if (++unlockCodePos == unlockCode.length) {
                unlockCodePos = 0;
                unlockedStage = 1;
                ControllerLayer.activate(ControllerLayer.getActor(ControllerLayer.focusId), -1);
                String text = Display2.getString(75);
                showMessageText(text, 3000, null, -1);
                unlockedStage = 5;
                saveGame();
                return true;
            }
        } else if (key != -1) {
            unlockCodePos = 0;
        }
        if (screenState == 4 && key == cheatCode[cheatCodePos]) {
            if (++cheatCodePos == cheatCode.length) {
                cheatCodePos = 0;
                cheatEnabled = !cheatEnabled;
                return true;
            }
        } else if (key != -1) {
            cheatCodePos = 0;
        }
        if (screenState == 4 && key == cheatExtraCode[cheatExtraCodePos]) {
            if (++cheatExtraCodePos == cheatExtraCode.length) {
                cheatExtraCodePos = 0;
                cheatExtraEnabled = !cheatExtraEnabled;
                return true;
            }
        } else if (key != -1) {
            cheatExtraCodePos = 0;
        }
        if (screenState == 5 && key == moneyCode[moneyCodePos]) {
            new StringBuffer().append(key).append("");
            if (++moneyCodePos == moneyCode.length) {
                moneyCodePos = 0;
                playerStats[8] = 99999999;
                return true;
            }
        } else if (key != -1) {
            moneyCodePos = 0;
        }
        if (key == fpsCode[fpsCodePos]) {
            if (++fpsCodePos == fpsCode.length) {
                fpsCodePos = 0;
                showFps = !showFps;
                return true;
            }
        } else if (key != -1) {
            fpsCodePos = 0;
        }
        if (screenState == 4 && key == finishCode[finishCodePos]) {
            if (++finishCodePos == finishCode.length) {
                finishCodePos = 0;
                finishStage(102);
                return true;
            }
        } else if (key != -1) {
            finishCodePos = 0;
        }
        if (screenState == 4 && key == lastStageCode[lastStageCodePos]) {
            if (++lastStageCodePos == lastStageCode.length) {
                lastStageCodePos = 0;
                stopAfterStage = !stopAfterStage;
                finishStage(102);
                return true;
            }
        } else if (key != -1) {
            lastStageCodePos = 0;
        }
        return false;
    }

    static void updateCounters(int counterType) {
        if (counterActors == null) {
            return;
        }
        for (int i = 0; i < counterActors.length; i++) {
            if (counterActors[i].params[0] == counterType) {
                if (counterType == 3) {
                    counterActors[i].health += frameTime;
                } else {
                    counterActors[i].health++;
                }
                new StringBuffer().append("")
                        .append(counterType).append("").append(counterActors[i].health)
                        .append("").append(counterActors[i].params[1])
                        .append("\ufffd\ufffd");
            }
        }
    }

    static void clampToBounds(Actor actor) {
        if (!hasBounds()) {
            return;
        }
        int left = Display2.fromFixed(boundsActor.posX);
        int top = Display2.fromFixed(boundsActor.posY);
        int right = left + boundsActor.hitBox[2];
        int bottom = top + boundsActor.hitBox[3];
        int x = actor.getScreenX();
        int y = actor.getScreenY();
        int halfWidth = actor.collisionBox[2] >> 1;
        int halfHeight = actor.collisionBox[3] >> 1;
        if (x - halfWidth <= left) {
            x = left + halfWidth;
        } else if (x + halfWidth >= right) {
            x = right - halfWidth;
        }
        if (y - halfHeight <= top) {
            y = top + halfHeight;
        } else if (y + halfHeight >= bottom) {
            y = bottom - halfHeight;
        }
        actor.setTilePos(x, y);
    }

    static boolean hasBounds() {
        if (boundsActor != null) {
            return true;
        }
        return false;
    }

    GameScreen(Object owner, Object display) {
        super(owner, display);
        Display2.mapKey(false, 50, 8);
        Display2.mapKey(false, 52, 10);
        Display2.mapKey(false, 54, 12);
        Display2.mapKey(false, 56, 14);
        Display2.mapKey(false, 53, 11);
        screenState = 1;
        nextScreenState = -1;
        screenChangePending = false;
        screenEntering = true;
        frameCount = 0;
        elapsedMillis = 0;
    }

    final void draw() {
        runScreen(2);
        if (!hasDialog()) {
            if (screenState == 4) {
                if (isAnimating() && scriptSkipRequested) {
                    sprites[5].drawString(Display2.graphics, Display2.getString(5), 2, 318, 36, true);
                } else if (!busy) {
                    sprites[5].setPalette(1);
                    sprites[5].drawString(Display2.graphics, Display2.getString(8), 236, 318, 40, true);
                }
            } else if (sprites != null && sprites[5] != null) {
                sprites[5].setPalette(7);
                if (leftSoftKey != -1) {
                    if (leftSoftKey == -2) {
                        if (sprites[10] != null) {
                            int height = sprites[10].getFrameHeight(5);
                            sprites[10].drawFrame(Display2.graphics, 5, 2, Display2.screenHeight - height - 2, 0, 0, 0);
                        } else {
                            Display2.graphics.setColor(16777215);
                            Display2.graphics.fillTriangle(2, Display2.screenHeight - 10 + 1, 12,
                                    Display2.screenHeight - 10 + 1, 7, Display2.screenHeight - 1);
                        }
                    } else {
                        sprites[5].setPalette(1);
                        sprites[5].drawString(Display2.graphics, Display2.getString(leftSoftKey), 2,
                                Display2.screenHeight - 2, 36, true);
                    }
                }
                if (rightSoftKey != -1) {
                    if (rightSoftKey == -2) {
                        if (sprites[10] != null) {
                            int width = sprites[10].getFrameWidth(5);
                            int height = sprites[10].getFrameHeight(5);
                            sprites[10].drawFrame(Display2.graphics, 5, Display2.screenWidth - width - 2,
                                    Display2.screenHeight - height - 1, 0, 0, 0);
                        } else {
                            Display2.graphics.setColor(16777215);
                            Display2.graphics.fillTriangle(Display2.screenWidth - 10 - 2, Display2.screenHeight - 10 + 1,
                                    Display2.screenWidth - 2, Display2.screenHeight - 10 + 1,
                                    Display2.screenWidth - 5 - 2, Display2.screenHeight - 1);
                        }
                    } else {
                        sprites[5].setPalette(1);
                        sprites[5].drawString(Display2.graphics, Display2.getString(rightSoftKey),
                                Display2.screenWidth - 2, Display2.screenHeight - 2, 40, true);
                    }
                }
            }
        }
        if (showFps) {
            fpsFrames++;
            long now;
            if ((now = System.currentTimeMillis()) - fpsTime > 1000L) {
                fpsValue = 1000 * fpsFrames / (int) (now - fpsTime);
                fpsFrames = 0;
                fpsTime = now;
            }
            if (sprites != null && sprites[5] != null) {
                Display2.setClip(Display2.graphics, 0, 0, Display2.screenWidth, Display2.screenHeight);
                Display2.graphics.setColor(-16777216);
                Display2.fillRect(Display2.graphics, 0, 0, Display2.screenWidth, 20);
                sprites[5].setPalette(1);
                sprites[5].drawString(Display2.graphics, new StringBuffer().append("FPS = ").append(fpsValue).toString(),
                        5, 5, 20, true);
                long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
                long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
                sprites[5].setPalette(1);
                sprites[5].drawString(Display2.graphics, new StringBuffer().append("").append(freeKb).append("/")
                        .append(totalKb).toString(), 235, 5, 24, true);
            }
        }
    }

    public final void tick() {
        if (screenChangePending) {
            runScreen(3);
            screenChangePending = false;
            screenEntering = true;
            screenState = nextScreenState;
            nextScreenState = -1;
        }
        if (screenEntering) {
            screenEntering = false;
            frameCount = 0;
            elapsedMillis = 0;
            runScreen(0);
        }
        runScreen(1);
        frameCount++;
        elapsedMillis += Display2.frameDelta;
        if (!Display2.suspended && !paused) {
            if (queuedEffectTimer > 0 && --queuedEffectTimer <= 0) {
                queuedEffect = -1;
                queuedEffectTimer = 0;
            }
            if (queuedEffect >= 0 && (soundPlayer == null || soundPlayer.getState() != 400)) {
                playSound(1, queuedEffect, false);
                queuedEffect = -1;
                queuedEffectTimer = 0;
            }
            if (!screenChangePending) {
                try {
                    if (resumeMusic >= 0) {
                        if (resumeDelay <= 0) {
                            playSound(0, resumeMusic, musicLooping);
                            resumeMusic = -1;
                            return;
                        }
                        resumeDelay--;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public final void onHide() {
        boolean wasSuspended = Display2.suspended;
        super.onHide();
        if (!wasSuspended) {
            pauseSound();
        }
    }

    public final void onShow() {
        if (Display2.suspended) {
            if (screenState == 4 && !busy) {
                paused = true;
                runPauseEvent();
            }
            resumeDelay = 4;
        }
        super.onShow();
        repaintNeeded = true;
    }

    static void startStageScript() {
        resetCamera();
        resetDialogs();
        if (ControllerLayer.mode != 104) {
            ControllerLayer.firstRun = false;
        }
        int script = -1;
        if (ControllerLayer.mode != 104 && ControllerLayer.mode != 103) {
            if (ControllerLayer.mode == 101) {
                playSound(0, 0, true);
                script = findScript(ControllerLayer.mainMenuScript);
            } else if (ControllerLayer.mode == 102) {
                playSound(0, 1, false);
                script = findScript(ControllerLayer.debriefScript);
                if (!bonusGranted && unlockedStage > 0) {
                    bonusGranted = true;
                    playerStats[8] += 100000;
                    saveGame();
                    showDialog(161, -1, -1, -1);
                }
            }
            startScript(script, 0, false, false);
            return;
        }
        runEvent(startEventSlot);
        playSound(0, 0, true);
    }

    static void releaseStage() {
        Unit.clearNearby();
        Actor.clearLayer(0);
        clearActorSlots();
        releaseScripts();
        cameraTarget = null;
        hero = null;
        clearSnapshot();
        resetQte();
        clearMessage();
    }

    static void releaseLayers() {
        Animation.releaseLayer(0);
        Animation.releaseLayer(1);
    }

    static void releaseAll() {
        shadowImage = null;
        ControllerLayer.release();
        Unit.clearNearby();
        Actor.resetAll();
        clearActorSlots();
        Actor.unloadIcons();
        releaseEventCache();
        releaseScripts();
        clearMarker();
        cameraTarget = null;
        hero = null;
        clearSnapshot();
        resetQte();
        clearMessage();
        dialogTextIds = null;
        dialogNextEvents = null;
        dialogPortraits = null;
        dialogSpeakers = null;
        dialogHead = 0;
        dialogTail = 0;
        dialogState = 0;
        choiceTextIds = null;
        dialogHeight = 0;
        dialogWidth = 0;
        dialogOpenHeight = 0;
        dialogOpenWidth = 0;
        dialogArrow = null;
        dialogPortrait = null;
    }

    static void releaseStageSprites() {
        sprites[7] = null;
        sprites[6] = null;
        sprites[8] = null;
        sprites[9] = null;
        for (int i = 16; i <= 31; i++) {
            sprites[i] = null;
        }
    }

    static void releaseCommon() {
        Actor.resetAll();
        releaseEventCache();
        releaseScripts();
        ControllerLayer.mode = 0;
        ControllerLayer.release();
        sprites[1] = null;
        sprites[0] = null;
        sprites[3] = null;
        sprites[4] = null;
    }

    static void finishStageWith(int mode) {
        finishStage(mode);
    }

    static void enterStageWith(int stage) {
        enterStage(stage);
    }

    static void setMusicTable(int[] table) {
        ControllerLayer.skipActorIds = table;
        int[] order = new int[table.length];
        for (int i = 0; i < ControllerLayer.skipActorIds.length; i++) {
            order[i] = i;
            if (ControllerLayer.skipActorIds[i] <= 0) {
                break;
            }
        }
    }
}
