package WelneTro;

import Coral.World;
import javax.microedition.lcdui.Graphics;

/**
 * Stage — the main gameplay screen.
 *
 * Runs the step-by-step level loading, draws the playfield, the aim arcs
 * and the HUD, and handles player input while playing and while paused.
 */
public final class Stage {

    private GameCanvas canvas;       // the Canvas that drives rendering
    private GameAssets renderer;      // routines for drawing text

    private long frameTimer;         // milliseconds accumulated towards the next 100 ms tick
    private byte selectedButton;     // which button of the bottom bar is currently selected (0..3)

    // ── HUD state ────────────────────────────────────────────────────────────
    public byte replayPlaying;       // 1 while the replay plays (bottom bar: Play)
    public  int rewindStep;          // the player's route step when Rewind was first used
    public  boolean tallying;        // kills are tallied: false after Rewind until the replay is back at rewindStep

    // ── Panel state ───────────────────────────────────────────────────────────
    public byte panelOpen;           // 0 = bottom bar, 1 = text panel shown
    public byte panelTicks;          // 100 ms ticks the panel has been shown
    public byte fallbackFlag;        // 1 = select button 2 when the panel closes

    // ── Round state ───────────────────────────────────────────────────────────
    public static byte [] pathLog;  // one entry per waypoint
    public static byte   pathLogLength;
    public static IntSeries recordedPath;   // the waypoints passed, in order: the replay walks them
    public static short     scoreLimit;
    public static short     penalty;
    public static short        bonus;
    public static short lastScore;
    public static short multiplier;
    public static short timeLeft;
    public static byte              hitEffectActive;
    public static  int   pageStart;  // first panel line shown
    public static  int        pageIndex;  // line counter while drawing the panel
    public static  int        pageEnd;  // line after the last one shown
    public static int lockKills;

    // ── Entity references ─────────────────────────────────────────────────────
    public static GameObject currentTarget;  // the entity the camera is currently focused on
    public static GameObject nextTarget;
    public static GameObject playerUnit; // the player-controlled entity
    public static int aimX, aimY, aimAngle, angleLeft, angleRight;  // aim point and aim arc angles

    // ── Level / gameplay state ────────────────────────────────────────────────
    public static byte comboLevel;  // count shown after "X" in the HUD
    public static byte comboCount;  // number of token icons shown in the HUD
    public static int comboTimer;
    public static long comboWindow;
    public static       byte      lives;
    public static          byte arcIndex;  // index into arcSpread/arcDurations
    public static          int arcCountdown;  // ticks before the arc is reset

    // Half-width of the aim arc in degrees
    public static final int[] arcSpread = {
            20
    };

    public static final short[] arcSteps = { 200 };


    // ── Message ───────────────────────────────────────────────────────
    public int pendingInput;  // input bits passed to the level update every frame
    private static String message;  // text shown in the middle HUD banner
    private static byte messageTimer;  // 100 ms ticks remaining before banner auto-clears
    public static boolean blinkOn;  // toggles on every 100-ms timer tick
    public LevelManager levelView;
    public byte stateCode;  // 1 = playing, 10 = leave to the menu
    public byte endFlag;


    // ── Arc trail state ───────────────────────────────────────────────────────
    private int baseRadius;       // radius of the aim arcs in pixels
    private static int lifeIconFrame;         // frame of the life icon drawn in the HUD
    /**
     * These are countdown lengths indexed by arcIndex. arcSpread has a single entry, so arcIndex
     * must stay 0 wherever arcSpread is read.
     */
    private static final byte[] arcDurations  = { 1, 12, 4, 4 };

    public static int totalAngle = 0;

    // ── Initialisation step counters ─────────────────────────────────────────
    public static byte initStep = 0; // level data loaded
    public static byte loadStep = 0; // tile map created
    public static byte tileStep = 0; // tiles loaded
    public static byte objectStep = 0; // objects loaded
    public static byte startStep = 0; // objects initialised

    /**
     * Stage constructor.
     *
     * @param canvas the GameCanvas that drives the render loop
     * @param gs     the GameAssets containing text-drawing routines
     */
    public Stage(GameCanvas canvas, GameAssets gs) {
        this.canvas        = canvas;
        this.renderer           = gs;
        pendingInput        = 0;
        blinkOn        = false;
        stateCode             = 0;
        currentTarget   = null;
        nextTarget      = null;
        playerUnit = null;
        frameTimer   = 0;
    }

    /**
     * Releases all allocated resources (called when leaving this screen).
     */
    public final void release() {
        canvas           = null;
        renderer              = null;
        currentTarget   = null;
        nextTarget      = null;
        playerUnit = null;
        if (levelView != null) {
            levelView.release();
            levelView = null;
        }
    }

    // -----------------------------------------------------------------------
    // Rendering — called every frame from GameCanvas
    // -----------------------------------------------------------------------

    /**
     * Draws the pause screen or the current game state.
     *
     * @param g the Graphics context to draw into
     */
    public final void draw(Graphics g) {
        // tickTimer runs after the try, so timers and blinking keep advancing even when drawing
        // throws.
        try {
            if (!GameCanvas.paused) {
                switch (stateCode) {
                    case 1:
                        drawPlay(g);
                        drawHud(g);
                        break;
                    case 10:
                        // On leaving the round, the menu state is 17 when playMode is not "0" and
                        // 99 otherwise, and the canvas then switches to state 4.
                        if (!GameCanvas.playMode.equals("0")) {
                            canvas.menu.setState(17);
                        } else {
                            canvas.menu.setState(99);
                        }
                        canvas.setState((byte) 4);
                        break;
                    default:
                        break;
                }
            } else {
                drawPause(g);
            }
        } catch (Exception e) {
            // silently catch any rendering exception to prevent crash
        }
        tickTimer();
    }

    /**
     * Sets the banner message and how long it stays.
     *
     * @param text    the message, shown in upper case
     * @param seconds display time in seconds
     */
    public final void showMessage(String text, byte seconds) {
        message = text.toUpperCase();
        // One tick is 100 ms, so 3 seconds gives 30 ticks. The byte cast limits this to 12
        // seconds: 13 gives 130, which wraps negative, and the banner clears on the next tick.
        messageTimer = (byte) (seconds * 10);
    }

    /**
     * Renders the pause screen over the playfield.
     *
     * @param g the Graphics context to draw into
     */
    private void drawPause(Graphics g) {
        followTarget();
        GameAssets.tileMap.draw(g);
        canvas.drawOverlay(g);
        // Covers the whole screen with copies of shadeImage on a 14-pixel grid, drawn over the
        // playfield and overlay.
        for (int x = 0; x < canvas.width ; x +=   14) {
            for (int y = 0; y < canvas.height ; y +=   14) {
                g.drawImage(GameAssets.shadeImage, x, y, 0);
            }
        }

        // While confirmQuit is set, the pause labels are replaced by the quit prompt and its two
        // soft-key labels.
        if (!GameCanvas.confirmQuit) {
            renderer.drawLabel(g, canvas.width >> 1, canvas.height >> 1,
                    GameAssets.strings[64],
                    0x00FFFFFF, 1, 1);

            renderer.drawLabel(g, 2, canvas.height - 15,
                    GameAssets.strings[65],
                    0x00FFFFFF, 0, 1);

            if (GameCanvas.playMode.equals("0")) {
                renderer.drawLabel(g, canvas.width - GameAssets.font.textWidth(GameAssets.strings[5]) - 5, canvas.height - 15, GameAssets.strings[5], 0x00FFFFFF, 0, 1);
            } else {
                renderer.drawLabel(g, canvas.width - GameAssets.font.textWidth(GameAssets.strings[87]) - 5, canvas.height - 15, GameAssets.strings[87], 0x00FFFFFF, 0, 1);
            }
        } else {
            renderer.drawLabel(g, canvas.width >> 1, canvas.height >> 1,
                    GameAssets.strings[70], 0x00FFFFFF, 1, 1);

            renderer.drawLabel(g, canvas.width - GameAssets.font.textWidth(GameAssets.strings[2]) - 5, canvas.height - 15, GameAssets.strings[2], 0x00FFFFFF, 0, 1);
            renderer.drawLabel(g, 2, canvas.height - 15, GameAssets.strings[1], 0x00FFFFFF, 0, 1);
        }
    }

    /**
     * Draws the aim arcs and the HUD on top of the playfield.
     *
     * @param g the Graphics context to draw into
     */
    private void drawHud(Graphics g) {
        if (playerUnit.targeted < 99) {
            // 0x20000 equals 131072, so this and the similar tests check that bit 17 of flags is
            // clear.
            if ((playerUnit.flags & 0x20000) != 131072) {
                // sinTable[a + 90] serves as the cosine, so the table needs entries up to index
                // 449. y is negated because screen y grows downward.
                aimX = playerUnit.screenX + baseRadius * GameAssets.sinTable[aimAngle + 90];
                aimY = playerUnit.screenY + baseRadius * -GameAssets.sinTable[aimAngle];
                playerUnit.aim = levelView.getDirection(playerUnit.screenX, playerUnit.screenY, aimX, aimY);
                int cx = playerUnit.screenX + playerUnit.centerX;
                int cy = playerUnit.screenY + playerUnit.centerY;
                // dark outline of the three arcs
                g.setColor(0);
                // Three rings 28 pixels apart; each dark outline is drawn 2 pixels inside its blue
                // arc, which is painted over it next.
                for (int ring = 0; ring < 3; ring++) {
                    g.drawArc(cx - (baseRadius - (ring * 28 + 2)), cy - (baseRadius - (ring * 28 + 2)), baseRadius - (ring * 28 + 2) << 1,
                            baseRadius - (ring * 28 + 2) << 1, angleRight, arcSpread[arcIndex] << 1);
                }
                g.setColor(0, 179, 255);
                for (int ring = 0; ring < 3; ring++) {
                    // Each arc starts at angleRight and spans twice arcSpread, so it covers
                    // aimAngle plus or minus 20 degrees, counter-clockwise as drawArc measures.
                    g.drawArc(cx - (baseRadius - ring * 28), cy - (baseRadius - ring * 28), baseRadius - ring * 28 << 1, baseRadius - ring * 28 << 1, angleRight,
                            arcSpread[arcIndex] << 1);
                }
            }
            if (panelOpen == 0 && nextTarget != null && (nextTarget.flags & 0x20000) != 131072) {
                renderer.drawLabel(g, 2, canvas.height - 15, GameAssets.strings[3], 16777215, 0, 1);
            }
        }
        if (GameAssets.mode == 1) {
            if (panelOpen == 0) {
                // Scores are capped at nine digits.
                if (GameAssets.score > 999999999) {
                    GameAssets.score = 999999999;
                }
                if (GameAssets.score > GameAssets.bestScore) {
                    GameAssets.bestScore = GameAssets.score;
                }
            }
        } else if (GameAssets.finished) {
            if (panelOpen == 0) {
                // pendingScore is added to score, sessionGems and saved gems, then zeroed, so each
                // amount is counted once even though this runs every frame.
                GameAssets.score += GameAssets.pendingScore;
                GameAssets.sessionGems += GameAssets.pendingScore;
                SaveData.gems += GameAssets.pendingScore;
                GameAssets.pendingScore = 0;
                if (SaveData.gems > 999999999) {
                    SaveData.gems = 999999999;
                }
                if (GameAssets.score > 999999999) {
                    GameAssets.score = 999999999;
                }
                g.setColor(0);
                g.fillRect(0, 0, canvas.width, 20);
                GameAssets.textBuffer = "" + GameAssets.score;
                GameAssets.font.drawText(g, GameAssets.strings[26], 2, 1, 6216530);
                GameAssets.font.drawText(g, GameAssets.textBuffer, 2, 10, 6216530);
                GameAssets.textBuffer = "" + SaveData.gems;
                GameAssets.font.drawText(g, GameAssets.strings[21], canvas.width - 2 - GameAssets.font.textWidth(GameAssets.strings[21]), 1, 15628577);
                GameAssets.font.drawText(g, GameAssets.textBuffer, canvas.width - 2 - GameAssets.font.textWidth(GameAssets.textBuffer), 10, 15628577);
                // Bottom-left label for the selected bar button, taken from strings 60 to 63.
                renderer.drawLabel(g, 2, canvas.height - 15, GameAssets.strings[60 + selectedButton], 16777215, 0, 1);
                g.drawImage(GameAssets.buttonBar, canvas.centerX - (GameAssets.buttonBar.getWidth() >> 1), canvas.height - (GameAssets.buttonBar.getHeight() + 18), 0);
                // highlight the selected button
                for (int i = 0; i < 4; i++) {
                    if (selectedButton == i) {
                        GameAssets.buttonIcons.drawFrame(g, i, canvas.centerX - (GameAssets.buttonBar.getWidth() >> 1) + (GameAssets.buttonIcons.getCellWidth() * i + 6), canvas.height - (GameAssets.buttonIcons.getCellHeight() + 18 + 4));
                        break;
                    }
                }
                canvas.menu.drawArrow(g, 3, canvas.centerX - 4 - (GameAssets.buttonBar.getWidth() >> 1), canvas.height - (GameAssets.buttonIcons.getCellHeight() + 18 + 9) + 4, 0, 16756224);
                canvas.menu.drawArrow(g, 1, canvas.centerX + 4 + (GameAssets.buttonBar.getWidth() >> 1), canvas.height - (GameAssets.buttonIcons.getCellHeight() + 18 + 9) + 4, 0, 16756224);
            } else {
                drawPanel(g);
            }
        }
        if (!GameAssets.finished && GameAssets.popupState == 0) {
            // One heart per stackCount. With none left, the last cell of the first row of
            // lifeIcons is shown instead.
            if (playerUnit.stackCount > 0) {
                GameAssets.lifeIcons.drawFrame(g, lifeIconFrame, 2, 2);
                for (int i = 0; i < playerUnit.stackCount; i++) {
                    g.drawImage(GameAssets.heartImage, 2 + GameAssets.lifeIcons.getCellWidth() + 0 + (GameAssets.heartImage.getWidth() + 1) * i, 6, 0);
                }
            } else {
                GameAssets.lifeIcons.drawFrame(g, GameAssets.lifeIcons.columns - 1, 2, 2);
            }
            GameAssets.textBuffer = "X" + comboLevel;
            GameAssets.font.drawText(g, GameAssets.textBuffer, canvas.width - (GameAssets.font.textWidth(GameAssets.textBuffer) + 2), 4, 10222747);
            // Tokens are laid out right to left, starting just left of the "X" count.
            for (int i = 0; i < comboCount; i++) {
                g.drawImage(GameAssets.tokenImage, canvas.width - (GameAssets.font.textWidth(GameAssets.textBuffer) + 2) - 2 - (GameAssets.tokenImage.getWidth() + 1) * (i + 1), 7, 0);
            }
        }
        if (message != null) {
            renderer.drawLabel(g, canvas.centerX, canvas.centerY - 20, message, 16777215, 1, 1);
        }
        canvas.drawOverlay(g);
        renderer.drawLabel(g, canvas.width - GameAssets.font.textWidth(GameAssets.strings[59]) - 5, canvas.height - 15, GameAssets.strings[59], 16777215, 0, 1);
    }

    /**
     * Draws the scrollable text panel, two lines at a time.
     *
     * @param g the Graphics context to draw into
     */
    final void drawPanel(Graphics g) {
        if (GameAssets.finished) {
            canvas.menu.drawFrame(g, 2, 2, canvas.width - 4, 28, 9211020, 0);
            if (pageStart != 0 && blinkOn) {
                canvas.menu.drawArrow(g, 0, canvas.centerX, -10, 0, 16756224);
            }
            pageEnd = pageStart + 2;
            if (pageEnd > GameAssets.panelLines.length - 1) {
                pageEnd = GameAssets.panelLines.length - 1;
                pageStart = pageEnd - 2;
                if (pageStart < 0) {
                    pageStart = 0;
                }
            }
            // The up and down arrows blink with blinkOn and appear only when more lines lie above
            // or below.
            if (pageEnd < GameAssets.panelLines.length - 1 && blinkOn) {
                canvas.menu.drawArrow(g, 2, canvas.centerX, 42, 0, 16756224);
            }
            pageIndex = 0;
            for (int line = pageStart; line < pageEnd; line++) {
                GameAssets.font.drawText(g, GameAssets.panelLines[line], canvas.centerX - (canvas.width - 4 >> 1) + 4, 6 + pageIndex * GameAssets.font.getCellHeight(), 15233546);
                pageIndex++;
            }
        } else {
            canvas.menu.drawFrame(g, 2, 2, canvas.width - 4, 28, 9211020, 0);
            if (pageStart != 0 && blinkOn) {
                canvas.menu.drawArrow(g, 0, canvas.centerX, -10, 0, 16756224);
            }
            pageEnd = pageStart + 2;
            if (pageEnd > GameAssets.panelLines.length - 1) {
                pageEnd = GameAssets.panelLines.length - 1;
                pageStart = pageEnd - 2;
                if (pageStart < 0) {
                    pageStart = 0;
                }
            }
            if (pageEnd < GameAssets.panelLines.length - 1 && blinkOn) {
                canvas.menu.drawArrow(g, 2, canvas.centerX, 42, 0, 16756224);
            }
            pageIndex = 0;
            for (int line = pageStart; line < pageEnd; line++) {
                GameAssets.font.drawText(g, GameAssets.panelLines[line], canvas.centerX - (canvas.width - 4 >> 1) + 4, 6 + pageIndex * GameAssets.font.getCellHeight(), 15233546);
                pageIndex++;
            }
        }
        renderer.drawLabel(g, 5, canvas.height - 15, GameAssets.strings[73], 16777215, 0, 1);
    }

    /**
     * Counts down the arc timer; when it runs out the arc is reset and the
     * aim angles are recomputed.
     */
    public final void updateArc() {
        // With arcIndex 0 the countdown restarts at 1, so once it has expired the reset repeats on
        // every call.
        if (--arcCountdown <= 0) {
            arcIndex = 0;
            arcCountdown = arcDurations[arcIndex];
            setAngle(aimAngle);
        }
    }

    /**
     * Renders the main gameplay screen each frame.
     *
     * @param g the Graphics context to draw into
     */
    public final void drawPlay(Graphics g) {
        // The camera is centred before the tile map draws, and actors are updated before they are
        // painted, so each frame shows the current positions.
        followTarget();
        GameAssets.tileMap.draw(g);

        levelView.updateActors(pendingInput);
        if (playerUnit.targeted < 99) {
            levelView.tickGates();
        }
        levelView.paint(g, GameAssets.tileMap.getCameraX(), GameAssets.tileMap.getCameraY());

        // Both end flags lead to state 10, which draw handles on the next frame.
        switch (endFlag) {
        case 1:
            stateCode = 10;
            break;
        case 2:
            stateCode = 10;
            break;
        }
    }

    /**
     * Sets the entity the camera should follow; null keeps the current view.
     *
     * @param target the GameObject to track
     */
    public final void setTarget(GameObject target) {
        currentTarget = target;
    }

    /**
     * Positions the camera on the current target entity, if any.
     */
    private void followTarget() {
        if (currentTarget == null) return;
        GameAssets.tileMap.centerOn(currentTarget);
    }

    /**
     * Runs one step of the loading state machine so the loading screen can
     * be repainted between steps. Returns true when everything is ready.
     */
    public final boolean load() {
        // Each call performs one phase and returns false, so the loading screen is repainted
        // between phases. The phases are tried in the order of their flags.
        LevelManager.frameStart = System.currentTimeMillis();
        canvas.showLoading();

        // Phase 0: load level data
        if (initStep == 0) {
            if (levelView.loadLevel(this.getClass())) {
                initStep = 1;
                loadStep = 0;
                tileStep = 0;
                objectStep = 0;
                startStep = 0;
            }
            return false;
        }

        // Phase 1: create TileMap object
        if (loadStep == 0) {
            GameAssets.tileMap = new TileMap(canvas, renderer);
            loadStep = 1;
            return false;
        }
        // Phase 2: load tiles
        else if (tileStep == 0) {
            GameAssets.tileMap.initLevel();
            GameAssets.tileMap.loadTiles();
            tileStep = 1;
            return false;
        }
        // Phase 3: load objects
        else if (objectStep == 0) {
            if (GameAssets.tileMap.isActive()) {
                objectStep = 1;
            }
            return false;
        }
        // Phase 4: initialise objects
        else if (startStep == 0) {
            // LoadingScreen.tick is reset here and advanced outside this method. Ticks 1 to 3 only
            // return false, and any tick value other than 1 to 5 falls through to return true.
            startStep = 1; // move to next phase
            LoadingScreen.tick = 0;
            return false;
        }
        else if (LoadingScreen.tick == 1) {
            return false;
        }
        else if (LoadingScreen.tick == 2) {
            return false;
        }
        else if (LoadingScreen.tick == 3) {
            return false;
        }
        // Phase 5: find the player actor
        else if (LoadingScreen.tick == 4) {
            // The player must be found here, because the tick 5 phase reads its facing angle.
            playerUnit = levelView.findActor(1);
            setTarget(playerUnit); // center viewport on Player
            return false;
        }
        // Phase 6: reset the round state
        else if (LoadingScreen.tick == 5) {

            setAngle(levelView.getFacingAngle(playerUnit));
            arcIndex    = 0;
            arcCountdown = arcDurations[arcIndex];
            comboLevel     = 1;
            comboCount      = 0;
            comboTimer = 0;
            lives      = 0;
            frameTimer      = 0;
            endFlag      = 0;
            stateCode = 1;

            GameAssets.score = 0;
            GameAssets.pendingScore = 0;
            GameAssets.targetScore = 0;
            GameAssets.finished = false;
            rewindStep = 0;
            tallying = true;

            if (GameAssets.mode == 1) {
                GameAssets.bestScore = SaveData.levelScores[GameAssets.level];
            } else {
                GameAssets.bestScore = SaveData.bestStars;
            }

            // The arc radius is computed once per level from the canvas centre.
            baseRadius     = canvas.centerY  - 6;
            lifeIconFrame = 0;
            message = null;
            messageTimer = 0;
            selectedButton = 1;

            replayPlaying       = 0;
            panelOpen      = 0;
            panelTicks      = 0;
            // With fallbackFlag 1, closing the panel selects button 2 and starts the replay.
            fallbackFlag = 1;

            scoreLimit = 0;
            multiplier = 0;
            penalty = 0;
            lastScore = 0;
            bonus = 0;
            timeLeft = 0;
            hitEffectActive = 0;

            // pre-format the panel text and reset scroll state
            GameAssets.panelLines = renderer.loadList(GameAssets.font, GameAssets.strings[74],
                    canvas.width - 10, 900, 2);
            pageStart = pageIndex = pageEnd = 0;

            // The path log holds one byte per waypoint of the loaded level.
            pathLog = new byte[LevelManager.waypoints.length];
            pathLogLength = 0;
            recordedPath = new IntSeries();
            lockKills = -1;
            return false;
        }

        // All phases complete!
        return true;
    }

    /**
     * Update the aiming direction angle.
     * Angle is normalized to the 0-359 range.
     *
     * @param angle the angle in degrees (any value, will be normalized)
     */
    public final void setAngle(int angle) {
        // For example, aimAngle 10 gives angleLeft 30 and angleRight 350.
        aimAngle = angle;
        aimAngle = normalizeAngle(aimAngle);
        angleLeft = aimAngle + arcSpread[arcIndex];
        angleRight = aimAngle - arcSpread[arcIndex];
        angleLeft = normalizeAngle(angleLeft);
        angleRight = normalizeAngle(angleRight);
    }

    /**
     * Handle key input based on current game state.
     * While playing: keys 1/2 change the gear, 4/8 turn the aim,
     * 0x10 reverses the aim and 0x100 starts the next actor; after the
     * round the bar buttons and the text panel are handled; 0x200 pauses.
     * While paused: 0x200 toggles the quit prompt and 0x100/0x10 confirm.
     *
     * @param keyCode key mask from the input system
     */
    public final void handleKey(int keyCode) {
        if (!GameCanvas.paused) {
            switch (stateCode) {
                case 1:
                    // targeted below 99 means the aim is active. At 99 and above, the bottom bar
                    // is handled further down.
                    if (playerUnit.targeted < 99 && playerUnit != null
                            && (playerUnit.flags & 0x20000) != 131072) {
                        // active gameplay
                        if (World.inputMode == 1) {
                            if (keyCode == 1) {
                                // The gear stays within 1..2.
                                if (++playerUnit.gear > 2) {
                                    playerUnit.gear = 2;
                                }
                            }
                            if (keyCode == 2) {
                                if (--playerUnit.gear < 1) {
                                    playerUnit.gear = 1;
                                }
                            }
                            // reverse the aiming direction
                            if ((keyCode & 0x10) == 16) {
                                aimAngle += 180;
                                aimAngle = normalizeAngle(aimAngle);
                                angleLeft = aimAngle + arcSpread[arcIndex];
                                angleRight = aimAngle - arcSpread[arcIndex];
                                angleLeft = normalizeAngle(angleLeft);
                                angleRight = normalizeAngle(angleRight);
                            }

                            if (panelOpen == 0) {
                                if (nextTarget != null) {
                                    if ((nextTarget.flags & 0x20000) != 131072 && (playerUnit.flags & 0x20000) != 131072) {
                                        // 0x100 marks the next target with targeted 2 and sets bit
                                        // 17 of its flags. That hides its prompt in drawHud and
                                        // stops this from firing again.
                                        if ((keyCode & 0x100) == 256) {
                                            nextTarget.targeted = 2;
                                            nextTarget.flags |= 0x20000;
                                        }
                                    }
                                }
                            }
                        }
                        if (keyCode == 8) {
                            // Key 8 lowers the angle and key 4 raises it, in 16-degree steps.
                            // These keys are read whatever World.inputMode is.
                            aimAngle -= 16;
                            aimAngle = normalizeAngle(aimAngle);
                            angleLeft = aimAngle + arcSpread[arcIndex];
                            angleRight = aimAngle - arcSpread[arcIndex];
                            angleLeft = normalizeAngle(angleLeft);
                            angleRight = normalizeAngle(angleRight);
                        }
                        if (keyCode == 4) {
                            aimAngle += 16;
                            aimAngle = normalizeAngle(aimAngle);
                            angleLeft = aimAngle + arcSpread[arcIndex];
                            angleRight = aimAngle - arcSpread[arcIndex];
                            angleLeft = normalizeAngle(angleLeft);
                            angleRight = normalizeAngle(angleRight);
                        }
                    }
                    break;
                default:
                    break;
            }

            if (World.inputMode == 1) {
                if (stateCode == 1) {
                    if (GameAssets.mode == 0) {
                        if (playerUnit.targeted >= 99) {
                            // scroll the text panel
                            if (panelOpen == 1) {
                                if (keyCode == 1) {
                                    // Scrolling up stops at 0. Scrolling down is bounded when
                                    // drawPanel runs.
                                    if (--pageStart < 0) {
                                        pageStart = 0;
                                    }
                                }
                                if (keyCode == 2) {
                                    ++pageStart;
                                }
                            }

                            if (keyCode == 4) {
                                // The selection wraps around within buttons 0..3.
                                if (--selectedButton < 0) {
                                    selectedButton = 3;
                                }
                            }
                            if (keyCode == 8) {
                                if (++selectedButton > 3) {
                                    selectedButton = 0;
                                }
                            }
                            if ((keyCode & 0x100) == 256 || (keyCode & 0x10) == 16) {
                                if (panelOpen == 0) {
                                    switch (selectedButton) {
                                        case 0:
                                            replayPlaying = 0;
                                            // The first Rewind records the route step and stops
                                            // tallying until the replay is back at that step.
                                            if (tallying) {
                                                rewindStep = playerUnit.routeStep;
                                                tallying = false;
                                            }
                                            // routeStep is clamped at 0 and must index
                                            // recordedPath.steps. Waypoint coordinates are shifted
                                            // left 12 for the target, so x 10 becomes 40960.
                                            --playerUnit.routeStep;
                                            if (playerUnit.routeStep < 0) playerUnit.routeStep = 0;
                                            // move the player's target back one waypoint of the recorded path
                                            playerUnit.motion.target.x = LevelManager.waypoints[recordedPath.steps[playerUnit.routeStep]].x << 12;
                                            playerUnit.motion.target.y = LevelManager.waypoints[recordedPath.steps[playerUnit.routeStep]].y << 12;
                                            break;
                                        case 1:
                                            replayPlaying = 1;
                                            break;
                                        case 2:
                                            replayPlaying = 0;
                                            break;
                                        case 3:
                                            replayPlaying = 0;
                                            // pendingScore becomes the gap to targetScore, so
                                            // score ends at targetScore before the cap, and gems
                                            // rise by the same amount.
                                            GameAssets.pendingScore = GameAssets.targetScore - GameAssets.score;
                                            GameAssets.score += GameAssets.pendingScore;
                                            SaveData.gems += GameAssets.pendingScore;
                                            GameAssets.pendingScore = 0;
                                            if (SaveData.gems > 999999999) SaveData.gems = 999999999;
                                            if (GameAssets.score > 999999999) GameAssets.score = 999999999;
                                            endFlag = 1;
                                            stateCode = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // close the panel and return to the bar
                                    panelOpen      = 0;
                                    panelTicks      = 0;
                                    pageStart = 0;
                                    pageIndex = 0;
                                    pageEnd = 0;
                                    // Closing the panel by key follows the same rule as the
                                    // 30-tick timeout in tickTimer.
                                    if (fallbackFlag == 1) {
                                        selectedButton = 2;
                                        replayPlaying = 1;
                                    }
                                }
                            }
                        }
                    }
                }

                // pause the game
                if ((keyCode & 0x200) == 512) {
                    // Returning here stops any further handling of this key press.
                    canvas.pause();
                    return;
                }
            }
        } else {
            // pause screen
            if (World.inputMode == 1) {
                // toggle the quit prompt
                if ((keyCode & 0x200) == 512) {
                    // The first 0x200 press shows the quit prompt. A second press leaves with
                    // canvas state 8 and clears the prompt.
                    if (GameCanvas.confirmQuit) {
                        canvas.setState((byte)8);
                        GameCanvas.confirmQuit = false;
                    } else {
                        GameCanvas.confirmQuit = true;
                    }
                }
                if ((keyCode & 0x100) == 256 || (keyCode & 0x10) == 16) {
                    if (GameCanvas.confirmQuit) {
                        // quit to the menu
                        if (playerUnit != null) {
                            if ((playerUnit.flags & 0x20000) == 131072 && GameAssets.mode == 0) {
                                // Subtracting gems minus lastScore leaves gems equal to
                                // GameAssets.lastScore, which is then floored at 0.
                                SaveData.gems -= SaveData.gems - GameAssets.lastScore;
                                if (SaveData.gems <= 0) {
                                    SaveData.gems = 0;
                                }
                            }
                        }
                        canvas.resume();
                        canvas.menu.reset(1);
                        if (!GameCanvas.playMode.equals("0")) {
                            canvas.menu.setState(17);
                        } else {
                            if (GameAssets.finished) {
                                // Gems earned this round are taken back off, floored at 0.
                                SaveData.gems -= GameAssets.sessionGems;
                                if (SaveData.gems < 0) {
                                    SaveData.gems = 0;
                                }
                            }
                            canvas.menu.setState(4);
                        }
                        canvas.setState((byte) 4);
                        canvas.endGame();
                        return;
                    }
                    // Without the quit prompt, confirm leaves the pause screen with canvas state
                    // 8.
                    canvas.setState((byte) 8);
                    canvas.resume();
                }
            }
        }
    }

    /**
     * Advance the 100 ms timer: closes the text panel after 30 ticks,
     * counts down the banner message and toggles blinkOn.
     */
    private void tickTimer() {
        frameTimer += canvas.deltaTime;
        // Frame times accumulate until 100 ms have passed. One tick is then processed however long
        // the frame was.
        if (frameTimer >= 100) {
            // panel shown for 30 ticks → fall back to the bar
            if (panelOpen == 1) {
                // 30 ticks is about 3 seconds.
                if (++panelTicks == 30) {
                    panelOpen = 0;
                    panelTicks = 0;
                    pageStart = 0;
                    pageIndex = 0;
                    pageEnd = 0;
                    if (fallbackFlag == 1) {
                        selectedButton = 2;
                        replayPlaying = 1;
                    }
                }
            }

            // The timer is reset to 0 rather than reduced by 100, so any time beyond 100 ms is
            // dropped.
            frameTimer = 0;
            if (!GameCanvas.paused) {
                // The banner does not count down while paused, but the panel timer and blinking
                // do.
                if (message != null && --messageTimer <= 0) {
                    message = null;
                    messageTimer = 0;
                }
            }

            blinkOn = !blinkOn;
        }
    }

    private static int normalizeAngle(int a) {
        // Maps any angle into 0..359. For example, 725 gives 5 and -30 gives 330. -360 gives 360,
        // which the next check turns into 0.
        if (a >= 0) {
            a = a % 360;
        } else {
            a = 360 - (-a) % 360;
        }
        if (a == 360) {
            a = 0;
        }
        return a;
    }
}
