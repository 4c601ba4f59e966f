/*
 * Runs a complete platform game whose shots trap enemies in bubbles, on a full-screen canvas fixed
 * at 130 pixels high, together with its splash screen, LCDUI menus, option toggles, MMAPI sound
 * players and save settings kept through the midlet's loadSetting and saveSetting. The constructor
 * runs boot, initMenus, initSounds and loadConfig in turn; setState(7) then starts a splash thread
 * that loads every image through initImages while drawing a progress bar, and any mapped key
 * pressed after loading moves to the main menu. Menu choices call startWorker, whose thread runs
 * setState, and state 2 starts the game thread, which repeats updateFrame, a synchronous repaint
 * into renderFrame, and a sleep. Key callbacks on the UI thread write keysHeld, keysPressed and
 * several action flags that the game thread reads each frame, and one run method serves every
 * thread by comparing Thread.currentThread with the stored thread fields.
 */
import com.hellomoto.fullscreen.FullCn;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One Runnable instance serves the splash thread, the game thread and short-lived navigation
 * threads; run() tells them apart only by reference equality with splashThread, gameThread and
 * navThread, so clearing one of those fields is how a loop is told to stop.
 */
public class BubbleBoostCanvas extends FullCn implements CommandListener, PlayerListener, Runnable {
    public GameMidlet midlet;

    /**
     * pixelBuffer is an ARGB software frame of bufferWidth by bufferHeight plus one spare row;
     * lineBuffer is one zero-filled row copied over every row to clear it. Both are created lazily
     * by ensureBuffers and dropped by setViewport when the size changes.
     */
    public int[] pixelBuffer,  lineBuffer;
    public int bufferWidth,  bufferHeight,  viewX,  viewY;
    /**
     * Set by drawTile and drawScaledTile whenever they write pixels, cleared by drawBuffer;
     * drawLayer only flushes the buffer to the screen when it is set.
     */
    public boolean bufferDirty;
    public boolean clearBufferEachFrame = true;
    /**
     * KEY_BITS[i] is the single bit 1 << i for keyCodes[i], 25 entries from bit 0 to bit 24. A key
     * code that appears at several indices sets several bits, so with the default table '0' yields
     * 0x1 | 0x800000 and -5 yields 0x100000 | 0x200000.
     */
    private static final int[] KEY_BITS = {1,
            2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576,
            2097152, 4194304, 8388608, 16777216};

    /**
     * gameLoop keeps running only while the executing thread is still this reference; stopThreads
     * sets it to null, which ends the loop after the frame in progress.
     */
    public Thread gameThread;
    /**
     * Milliseconds per frame; setFrameDelay(12) in the constructor gives 1000 / 12 = 83.
     */
    private int frameDelay = 0;
    /**
     * Raised by endGame and consumed on the game thread, which submits the score and switches to
     * the scores screen on its next pass.
     */
    public static boolean scoreReady;
    private boolean extendedKeys;
    /**
     * Signed byte table loaded from resource 5; drawScore indexes it with dt % 256 and scales by
     * 3/127, and the story-card slide indexes it up to entry 64 and scales by width/127.
     */
    public byte[] sineTable;
    private boolean unusedFlag = true;
    private boolean unusedSwitch = true;
    /**
     * When false, applyOptions refuses to leave music and sound effects on together; read from
     * config value 5032.
     */
    public boolean musicWithSounds;
    Thread splashThread;
    public Image
            splashImage = null,
            progressImage,
            knobImage;
    /**
     * Splash progress from 0 to 100; drawSplash draws the bar only when it is above zero, with
     * fill (loadProgress - 1) * barWidth / 100, and initImages puts it back to 0 when its one-time
     * block completes.
     */
    int loadProgress = 0;
    boolean splashDone;
    /**
     * Screen index handled by setState: 1 and 8 main menu, 2 game, 3 scores, 4 help, 5 about, 6
     * options, 7 splash. previousState is where cancel, back and interruption recovery return to.
     */
    int state = 7;
    int previousState = 7;
    /**
     * tick() returns early while this counts down; setState(2) sets it to 2 so the first
     * notifications after entering the game do not trigger the interruption recovery.
     */
    int tickDelay = 0;
    boolean gameStarted;
    /**
     * With the default true, endGame hands the score to the game loop through scoreReady instead
     * of going straight to the main menu.
     */
    boolean scoreAtEnd = true;
    Display display;
    /**
     * The constructor's setColors call replaces these defaults with a red fill and a black border.
     */
    public int barFill = 0x00ffffff;
    /**
     * Field initializers run during construction and use getWidth() and the overridden getHeight()
     * of 130, so barY is 110 and the bar spans the middle third of the width.
     */
    public int barX = getWidth() / 3;
    public int barY = getHeight() - 20;
    public int barWidth = getWidth() / 3;
    public int barHeight = 6;
    public int barBorder = 0;
    /**
     * The blinking 10 by 10 knob sits near the bottom right corner; with the fixed height its top
     * is at y 123.
     */
    int knobX = getWidth() - 10;
    int knobY = getHeight() - 7;
    boolean blinkOn;
    /**
     * Indices 0 to 11 are the digits, '*' and '#'; loadConfig may replace entries 12 to 24 from
     * config values 5013 to 5025 and always overwrites 14 and 15. Game code tests bits by index,
     * so 0x10000 is the key at index 16, 0x100000 the key at index 20, and 0x4000 the key at index
     * 14.
     */
    private int[] keyCodes = new int[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
            0, 0, 0, 0,
            -3, -4, -1, -2,
            -5, -5,
            '*', '0', '#'
    };
    /**
     * Extra high-bit masks OR-ed in by keyToMask only when extendedKeys is on; loadConfig replaces
     * any entry whose config value is not -1 with that value shifted left by 16.
     */
    private int[] extKeyMasks = new int[]{
            0x00800000, 0x00050000, 0x00040000, 0x00060000, 0x00010000, 0x00100000,
            0x00020000, 0x00090000, 0x00080000, 0x000a0000, 0x00400000, 0x01000000};
    /**
     * A Vector of Vectors; createLayer appends a new list and returns its index, items are
     * AnimatedSprite or MapLayer, and nothing in this class removes a list, so indices stay valid.
     */
    private Vector layerLists = new Vector();
    /**
     * keysHeld holds the bits of keys currently down; keysPressed collects bits pressed since the
     * last frame and is zeroed by gameLoop right after each updateFrame, so a press lasts one
     * frame.
     */
    protected long keysHeld;
    protected long keysPressed;
    /**
     * Set by hideNotify while the game runs; the next tick after tickDelay expires calls
     * pauseAfterInterruption and clears it.
     */
    private boolean resumeOnTick;
    /**
     * players, soundIds and loopFlags are parallel arrays sized by config value 5034; slot i holds
     * the Player for resource id soundIds[i], and playerCount is the next unused slot.
     */
    Player players[];
    short soundIds[];
    boolean loopFlags[];
    short playerCount;
    public Command
            cmdContinue,
            cmdNewGame,
            cmdPlay,
            cmdHelp,
            cmdAbout,
            cmdOk,
            cmdCancel,
            cmdOptions,
            cmdScores,
            cmdExit;
    Form versionForm;
    Form helpForm;
    public Form newGameForm;
    public List optionsList;
    public List mainList;
    Image menuIcons[];
    boolean showAboutItem = true;
    boolean hasOptions;
    boolean hasNewGame;
    boolean showScoresItem = true;
    /**
     * Each option index is the option's position in optionsList and in optionStates, or -1 when
     * optionMask left that option out.
     */
    int optionMusicIdx = -1;
    int optionSoundIdx = -1;
    int optionVibeIdx = -1;
    int optionLightIdx = -1;
    /**
     * Bit 1 music, bit 2 sound, bit 4 vibration, bit 8 backlight; config value -1 falls back to
     * 15, all four.
     */
    int optionMask;
    boolean optionStates[];
    /**
     * When not null, these labels are appended after the built-in options and get their own
     * optionStates entries, which applyOptions only redraws.
     */
    String[] extraOptionLabels;
    Thread navThread;
    int navTarget;
    String levelTitleFormat;
    String enemiesLeftText;
    String noStarText;
    String checkpointText;
    boolean saveBlocked;
    boolean needsResourceLoad = true;
    /**
     * Five weapon slots; clearCollected leaves only slot 0 unlocked, pickups unlock 1 to 4, and
     * saveProgress packs slots 1 to 4 into four bits.
     */
    boolean bubbleUnlocked[] = new boolean[5];
    boolean starActive;
    boolean levelDone;
    boolean floatActive;
    boolean pressedFire;
    boolean gameCompleted;
    boolean bannerVisible;
    boolean needsLevelInit = true;
    boolean bounced;
    boolean floatQueued;
    boolean stuckFlag;
    boolean fireRequested;
    boolean firstLevel = true;
    /**
     * Selected weapon slot, 0 to 4, also used to index ammo, hudSlots and bubbleUnlocked; slot 4
     * starts a float instead of firing a shot.
     */
    int weaponSel = 0;
    /**
     * -1 while no idle animation runs, otherwise 0 or 1 for the idle variant picked at random
     * after 5 seconds without keys.
     */
    int idleMode = -1;
    /**
     * Level and tile column and row restored from a save; -1 means none, and enterLevel spawns
     * there once and then clears pendingLevel.
     */
    int pendingLevel = -1;
    int pendingX = -1;
    int pendingY = -1;
    /**
     * Five rows of x, y, width and height in HUD strip coordinates, one per weapon slot, read from
     * config values 700 to 719.
     */
    int hudSlots[][] = new int[5][4];
    /**
     * Counts only enemies of type 0; the level exit completes only when it is zero.
     */
    int enemyCount;
    /**
     * Ranges 0 to 16. Holding fire with a normal weapon charges it and the shot speed becomes 6 +
     * chargeLevel * 2 / 3; during a float it is the fuel, set to 16 and reduced each frame a key
     * is held. drawAbilityBar shows it as the energy bar.
     */
    int chargeLevel = 0;
    /**
     * Ten rows of animated tile id and static base tile, created in loadLevel with bases 33 + 4 *
     * i; onTileHit identifies pickups by comparing a cell with column 0 of particular rows.
     */
    int animTiles[][];
    int overlayTileId;
    /**
     * downAction is 2 while the key that moves left is held, 5 for right, 0 for none; upAction 1
     * requests a jump. Both persist until any key release clears them in handleKeyUp.
     */
    int downAction;
    int upAction;
    int levelCount;
    int titleY;
    /**
     * Height of the play area above the HUD strip, getHeight() minus the hudBuffer height; the
     * camera, banner and HUD message are laid out against it.
     */
    int cameraBottom;
    int lives;
    /**
     * Ammo per weapon slot; -1 in slots 0 and 4 means unlimited, because firing needs ammo other
     * than 0 and only slots 1, 2 and 3 are decremented.
     */
    int ammo[] = new int[]{-1, 0, 0, 0, -1};
    public int effectLayer = -1;
    public int score;
    public int stage;
    public int currentLevel = -1;
    String levelNames[];
    /**
     * Timestamps in milliseconds with -1 meaning unset: endTime starts the 2 second wait after a
     * level exit, cardStart times the end and game-over images, floatStart the float, idleStart
     * the idle timer. keyHistory keeps one nibble per direction press.
     */
    long
            titleStart, titleFallStart, frameKeys,
            frameCount = 0,
            floatStart = -1,
            idleStart = -1,
            keyHistory = 0,
            endTime = -1,
            cardStart = -1;
    Alert alertRef = null;
    Form saveForm = null;
    TextField nameField = null;
    Command saveCmd;
    Displayable prevDisplayable;
    Form saveDoneForm = null;
    Command saveDoneOk, saveDoneCancel;
    /**
     * 0 faces left and 1 right. Player sequence numbers here are base + facingDir * 4, with base 0
     * walking, 1 in the air, 2 standing and 3 firing; sequence 8 is death, 9 floating and 10
     * upwards the idle animations.
     */
    public int facingDir = 1;
    public int lastDir = 0;
    public int hSpeed;
    public int vSpeed;
    public int posX;
    public int posY;
    public int groundTicks;
    public int overlayBaseTile;
    /**
     * 5 marks the death fall and suspends normal control; 2 standing, 0 and 1 moving left and
     * right on the ground, 6 to 9 airborne, 1001 while a shot is being fired.
     */
    public int playerState = 2;
    public int playerH;
    public int playerW;
    /**
     * cameraX and cameraY are zero or negative offsets applied to every world layer; renderFrame
     * clamps them so the view never leaves the level.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Vertical offset of the backdrop, recomputed each frame from cameraY for the parallax effect.
     */
    public int backdropY;
    Image
            frameImage,
            parallaxImages[] = new Image[2],
            cursorImages[] = new Image[2],
            cloudImages[] = new Image[3],
            backdrop,
            storyCards[],
            bottomBar,
            textImage,
            bannerImage;
    Graphics frameGraphics, textGraphics, bannerGraphics;
    MapLayer parallaxLayers[] = new MapLayer[2];
    int parallaxX[] = new int[2];
    int parallaxY[] = new int[2];
    /**
     * Four clouds, each row holding x, y, image index and horizontal step; renderFrame moves and
     * recycles them, enterLevel seeds them.
     */
    int[][] cloudPos = new int[4][4];
    /**
     * Both offsets are recomputed in initImages from the player frame size; only cameraOffsetY is
     * used, as the vertical spot where the player's feet are kept.
     */
    int cameraOffsetX = 30,
            cameraOffsetY = 40,
            viewClipW;
    /**
     * Tile id ranges read from config in initImages; they are compared as signed bytes except the
     * exit range, which updateFrame masks with 255.
     */
    public byte
            solidMin, solidMax,
            bubbleMax, cavernMin,
            cavernMax, spikeMin,
            blockMin, blockMax,
            spikeMax, exitMin,
            exitMax, crumbleMin,
            crumbleMax, thornMin,
            thornMax, emptyTile;
    public byte glyphWidth;
    public byte glyphHeight;
    /**
     * Plain tile ids; a touched checkpoint turns into the animTiles[9] tile, and a triggered
     * bounce pad shows checkpointTile + 3 and then counts back up to bouncePadTile.
     */
    public byte checkpointTile = 69,
            bouncePadTile = 73;
    /**
     * Terminal falling speed per frame; gravity adds 2 per frame up to it, and a queued float
     * starts when vertical speed reaches exactly its negative.
     */
    int maxVertSpeed;
    int feetOffset;
    int frameTrim;
    int energyX;
    int energyY;
    int energyW;
    int energyH;
    int bossBarW;
    int bossBarH;
    Image tileSheet;
    /**
     * enemies hold Enemy objects; crumblingCells hold Integer cells broken from below; bouncePads
     * hold pairs of Integer cell and Long trigger frame; pendingShotRemovals hold Spring objects
     * to drop; firePickups hold cell indices.
     */
    public Vector enemies = new Vector(),
            crumblingCells = new Vector(),
            bouncePads = new Vector(),
            pendingShotRemovals = new Vector(),
            textLines = new Vector(),
            firePickups = new Vector();
    boolean shooting, restartFlag, gameOverShown, jumping;
    /**
     * levelW and levelH are tile counts right after a level file is read and pixel sizes once
     * loadLevel multiplies them; levelCols stays the column count for cell index arithmetic.
     */
    public int tileWidth,
            tileHeight,
            smoothX,
            smoothY,
            levelH,
            levelW,
            levelCols;
    int diamondCount = 0,
            loadedLevel = -1,
            spawnX, spawnY, platformIdx = -1, aboveTile, textClipX, textClipY, textWidth, textHeight;
    boolean grounded, onPlatform;

    public AnimatedSprite player, enemySprites[], starSprite, shotTemplate, dustSprite;
    public MapLayer tileLayer, overlayLayer;
    /**
     * collisionData marks frozen bubbles the player can stand on with 1 and blocks that break from
     * below with 2; overlayLayer draws it with the same tile sheet.
     */
    public byte[] tileData, collisionData, screenshotData;
    Image hudSheet, hudBuffer, cachedImage, gameOverImage, endImage, lifeIcon, timerIcon, glyphSheet, digitSheet;
    Graphics hudGraphics;
    /**
     * pressedCells are floor tiles currently crumbling under the player; pressedHistory stores
     * cell + (original tile << 16) so enterLevel can rebuild them on a respawn.
     */
    Vector
            pressedCells = new Vector(),
            pressedHistory = new Vector();
    int cellTile, dyCheck, cellIdx, loopIdx;
    boolean wasGrounded = true;
    Vector platforms = new Vector();
    public int platformLayer, shotLayer, walkerLayer;
    /**
     * carryVX and carryVY copy the speed of the platform being stood on and are added to the next
     * jump; walkSpeed, jumpSpeed, bigJumpSpeed and hAccel are per-frame pixel values.
     */
    int carryVX, carryVY, cardIndex = 0,
            textScroll = 0,
            walkSpeed = 4,
            jumpSpeed = 12,
            bigJumpSpeed = 19,
            hAccel = 2;
    AnimatedSprite shot, spawnedSprite, spawnTemplate, floatSprite;
    /**
     * springs[i] drives the sprite at index i of shotLayer and walkers[i] the sprite at index i of
     * walkerLayer; every add and remove keeps both pairs aligned by index.
     */
    Vector
            springs = new Vector(),
            walkers = new Vector(), floatingTexts = new Vector();
    /**
     * The empty string means no message; renderFrame scrolls a message 4 pixels per frame from the
     * right edge, starting at hudStartFrame.
     */
    String hudMessage = "";
    long hudStartFrame = -1;
    Font font;
    boolean introPending = true;

    /**
     * The first call to setViewport sees a size different from the zero defaults, so any buffers
     * are discarded and later rebuilt at the full canvas size.
     */
    public void setup(GameMidlet m) {
        midlet = m;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
    }

    /**
     * serviceRepaints blocks until paint has run, so each game frame is fully drawn before
     * gameLoop computes its sleep.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Exceptions are logged and swallowed so a failing frame leaves the paint callback usable for
     * the next one.
     */
    public void paint(Graphics g) {
        try {
            renderFrame(g);
        }
        catch (Exception e) {
            midlet.log("paintFrame: " + e);
        }
    }

    /**
     * Buffers are only discarded when the size changes; moving the origin keeps them, and
     * ensureBuffers rebuilds them on the next tile draw.
     */
    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        if (w != bufferWidth || h != bufferHeight) {
            lineBuffer = null;
            pixelBuffer = null;
        }
        bufferWidth = w;
        bufferHeight = h;
    }

    final public void drawView(Graphics g) {
        drawBuffer(g, viewX, viewY);
    }

    /**
     * Copies pixelBuffer to the screen with alpha only when a tile was drawn since the last flush,
     * then optionally clears it. A negative destination skips columns or whole rows, for example
     * destX -5 with width 100 starts at offset 5 and draws 95 columns; overflow on the right or
     * bottom is left to the clip rectangle.
     */
    public void drawBuffer(Graphics gr, int destX, int destY) {
        if (bufferDirty) {
            int offsetX = 0;
            int offsetY = 0;
            int w = bufferWidth;
            int h = bufferHeight;
            // The clip bounds the copy to the buffer size at its requested position, which also
            // trims any part that runs past the screen edge.
            gr.setClip(destX, destY, bufferWidth, bufferHeight);
            visible:
            {
                // The labelled block lets a buffer that lies entirely off screen skip drawRGB
                // while still reaching the clearing step below.
                if (destX < 0) {
                    if (destX < -w) // completely outside view
                    {
                        break visible;
                    }
                    offsetX = -destX;
                    w += destX;
                    destX = 0;
                }
                if (destY < 0) {
                    if (destY < -h) // completely outside view
                    {
                        break visible;
                    }
                    // A negative row is skipped by moving the source offset a whole row at a time,
                    // so destY -3 starts the copy at 3 * bufferWidth.
                    offsetY = (bufferWidth * (-destY));
                    h += destY;
                    destY = 0;
                }
                gr.drawRGB(pixelBuffer, offsetX + offsetY, bufferWidth, destX, destY, w, h, true);
            }
            // Copying the never-written zero row over every row leaves the buffer fully
            // transparent for the next frame; the loop runs over the spare row too.
            if (clearBufferEachFrame) {
                for (int y = 0; y < pixelBuffer.length; y += bufferWidth) {
                    System.arraycopy(lineBuffer, 0, pixelBuffer, y, bufferWidth);
                }
            }
        }
        bufferDirty = false;
    }

    /**
     * Allocates one row more than the visible height; the clearing loop in drawBuffer walks the
     * whole array.
     */
    protected void ensureBuffers() {
        if (pixelBuffer == null) {
            pixelBuffer = new int[bufferWidth * (bufferHeight + 1)];
            if (clearBufferEachFrame) {
                lineBuffer = new int[bufferWidth];
            }
        }
    }

    /**
     * Blits a palette-indexed image, one byte or one nibble per pixel, into pixelBuffer with
     * optional mirroring; palette value 0 is transparent and leaves the pixel untouched.
     * Coordinates are converted from Graphics space to buffer space before clipping.
     */
    public void drawTile(Graphics dst, byte[] image, boolean compact4bit, int width, int height, int[] palette, int destX, int destY, boolean flipX, boolean flipY, int clipX, int clipY, int clipWidth, int clipHeight) {
        int imageYOffset = 0;
        int imageXOffset = 0;
        int imageWidth = width;
        int imageHeight = height;

        // Adding the Graphics translation and subtracting the viewport origin turns the
        // destination into buffer coordinates.
        destX += dst.getTranslateX();
        destY += dst.getTranslateY();

        destX -= viewX;
        destY -= viewY;
        clipX -= viewX;
        clipY -= viewY;
        // clipWidth and clipHeight get the same origin shift and afterwards act as absolute right
        // and bottom edges, not sizes: the tests below compare them with destX + width and destY +
        // height.
        clipWidth -= viewX;
        clipHeight -= viewY;

        if (clipX < 0) {
            clipX = 0;
        }
        if (clipWidth > bufferWidth) {
            clipWidth = bufferWidth;
        }
        if (clipY < 0) {
            clipY = 0;
        }
        if (clipHeight > bufferHeight) {
            clipHeight = bufferHeight;
        }

        // Top clipping shortens the rows drawn and starts that much further down the image, for
        // example destY 3 above clipY with height 10 draws 7 rows from image row 3.
        if (destY < clipY) {
            height += destY - clipY;
            if (height <= 0) {
                return;
            }
            imageYOffset = -(destY - clipY);
            destY = clipY;
        }
        if (destY + height > clipHeight) {
            height = clipHeight - destY;
            if (height <= 0) {
                return;
            }
        }
        // Left clipping works the same way on columns and may return early when nothing stays
        // visible.
        if (destX < clipX) {
            width += destX - clipX;
            if (width <= 0) {
                return;
            }
            imageXOffset = -(destX - clipX);
            destX = clipX;
        }
        if (destX + width > clipWidth) {
            width = clipWidth - destX;
            if (width <= 0) {
                return;
            }
        }
        // bufferNextLineDelta jumps from the end of one drawn span to the start of the next row,
        // e.g. bufferWidth 128 and width 16 gives 112.
        int bufferPosition = destY * bufferWidth + destX;
        int bufferNextLineDelta = bufferWidth - width;
        ensureBuffers();
        // Mirroring is done by starting at the opposite edge and reading backwards, so the clipped
        // offset is reflected, e.g. imageWidth 16 and offset 0 starts a flipped draw at column 15.
        if (flipY) {
            imageYOffset = (imageHeight - 1) - imageYOffset;
        }
        if (flipX) {
            imageXOffset = (imageWidth - 1) - imageXOffset;
        }
        // Packed images hold two pixels per byte with the left pixel in the high nibble; the high
        // nibble indexes palette without shifting, so palette needs at least 241 entries and
        // high-nibble colours at multiples of 16.
        if (compact4bit) {
            int shift = 0;
            // startByteAligned is set when the first column is odd and its pixel is a lone low
            // nibble; endByteAligned when the exclusive end column is odd and a lone high nibble
            // finishes the row.
            int startByteAligned = (imageXOffset & 1) == 1 ? 1 : 0;
            int endByteAligned = ((imageXOffset + width) & 1) == 1 ? 1 : 0;
            // shift starts as the number of bytes touched per row and is reduced below for each
            // partial byte, leaving the count of whole bytes. Example: offset 1, width 4 touches 3
            // bytes, both ends are partial, one whole byte remains, and 1 + 2 + 1 pixels are
            // drawn.
            int bytesWide = ((imageWidth + 1) >> 1);
            int totalBytesMinusWidth = 0;
            if (!flipX) {
                // After reading shift bytes of a row, adding bytesWide - shift returns to the same
                // column one row down; with imageWidth 16 and 3 bytes read that is 8 - 3 = 5.
                shift = ((imageXOffset & 1) + width + 1) >> 1;
                if (!flipY) {
                    totalBytesMinusWidth = bytesWide - shift;
                }
                else {
                    // With vertical mirroring the reader moves to the previous row instead, by
                    // -bytesWide - shift.
                    totalBytesMinusWidth = -bytesWide - shift;
                }
            }
            else {
                // Reading backwards reverses which end is partial, so both alignment flags are
                // inverted and the per-row step is bytesWide + shift.
                shift = (1 - (imageXOffset & 1) + width + 1) >> 1;
                totalBytesMinusWidth = bytesWide + shift;
                startByteAligned = startByteAligned == 0 ? 1 : 0;
                endByteAligned = endByteAligned == 0 ? 1 : 0;
            }
            // The starting byte is the row times bytes per row plus half the column, since each
            // byte holds two columns.
            int imagePosition = imageYOffset * bytesWide + (imageXOffset >> 1),
                    tmp0,
                    tmp2;
            // Dropping partial bytes from shift keeps the inner loop to whole bytes that yield two
            // pixels each.
            if (startByteAligned != 0) {
                shift--;
            }
            if (endByteAligned != 0) {
                shift--;
            }
            if (!flipX) {
                for (int y = height; y > 0; y--) {
                    if (startByteAligned != 0) {
                        // A lone leading pixel at an odd column is the low nibble of its byte.
                        if ((tmp0 = palette[image[imagePosition++] & 0x0f]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                    }
                    for (int x = shift; x > 0; x--) {
                        byte imageCell = image[imagePosition++];
                        // High nibble first keeps left-to-right order for unmirrored images.
                        if ((tmp0 = palette[imageCell & 0xf0]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                        if ((tmp2 = palette[imageCell & 0x0f]) != 0) {
                            pixelBuffer[bufferPosition] = tmp2;
                        }
                        bufferPosition++;
                    }
                    if (endByteAligned != 0) {
                        if ((tmp0 = palette[image[imagePosition++] & 0xf0]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                    }
                    // Both cursors jump to the next row: the buffer by the unused width, the image
                    // by its precomputed step.
                    bufferPosition += bufferNextLineDelta;
                    imagePosition += totalBytesMinusWidth;
                }
            }
            else {
                // Mirrored rows decrement the image cursor and take the low nibble before the high
                // nibble of each byte.
                for (int y = height; y > 0; y--) {
                    if (startByteAligned != 0) {
                        if ((tmp0 = palette[image[imagePosition--] & 0xf0]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                    }
                    for (int x = shift; x > 0; x--) {
                        byte imageCell = image[imagePosition--];
                        if ((tmp0 = palette[imageCell & 0x0f]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                        if ((tmp2 = palette[imageCell & 0xf0]) != 0) {
                            pixelBuffer[bufferPosition] = tmp2;
                        }
                        bufferPosition++;
                    }
                    if (endByteAligned != 0) {
                        if ((tmp0 = palette[image[imagePosition--] & 0x0f]) != 0) {
                            pixelBuffer[bufferPosition] = tmp0;
                        }
                        bufferPosition++;
                    }
                    bufferPosition += bufferNextLineDelta;
                    imagePosition += totalBytesMinusWidth;
                }
            }
        }
        else {
            // For unpacked images the step after each row is imageWidth - width; mirrored
            // vertically it is -imageWidth - width, and mirrored horizontally, with the cursor
            // moving backwards, imageWidth + width.
            int totalIncrement = 0;
            if (!flipX) {
                if (!flipY) {
                    totalIncrement = imageWidth - width;
                }
                else {
                    totalIncrement = -imageWidth - width;
                }
            }
            else {
                totalIncrement = imageWidth + width;
            }
            // Each pixel is one byte used directly as a palette index.
            int imagePosition = imageYOffset * imageWidth + imageXOffset, tmp;
            if (!flipX) {
                for (int y = height; y > 0; y--) {
                    for (int x = width; x > 0; x--) {
                        if ((tmp = palette[image[imagePosition++]]) != 0) {
                            pixelBuffer[bufferPosition] = tmp;
                        }
                        bufferPosition++;
                    }
                    bufferPosition += bufferNextLineDelta;
                    imagePosition += totalIncrement;
                }
            }
            else {
                for (int y = height; y > 0; y--) {
                    for (int x = width; x > 0; x--) {
                        if ((tmp = palette[image[imagePosition--]]) != 0) {
                            pixelBuffer[bufferPosition] = tmp;
                        }
                        bufferPosition++;
                    }
                    bufferPosition += bufferNextLineDelta;
                    imagePosition += totalIncrement;
                }
            }
        }
        bufferDirty = true;
    }

    /**
     * Same as drawTile but stretches the source to bufferW by bufferH screen pixels by stepping
     * source positions in 16.16 fixed point; a zero target size draws nothing.
     */
    public void drawScaledTile(Graphics dst, byte[] image, boolean compact4bit, int width, int height, int[] palette, int destX, int destY, int bufferW, int bufferH, boolean flipX, boolean flipY, int clipX, int clipY, int clipWidth, int clipHeight) {
        int imageYOffset = 0;
        int imageXOffset = 0;
        if (bufferW == 0 || bufferH == 0) {
            return;
        }
        // Source pixels per destination pixel times 65536; a 16-pixel source drawn 32 pixels high
        // gives 32768, so each source row is used twice.
        int incrementHeight = (height * 65536) / bufferH;
        int incrementWidth = (width * 65536) / bufferW;
        destX += dst.getTranslateX();
        destY += dst.getTranslateY();
        destX -= viewX;
        destY -= viewY;
        clipX -= viewX;
        clipY -= viewY;
        clipWidth -= viewX;
        clipHeight -= viewY;

        if (clipX < 0) {
            clipX = 0;
        }
        if (clipWidth > bufferWidth) {
            clipWidth = bufferWidth;
        }
        if (clipY < 0) {
            clipY = 0;
        }
        if (clipHeight > bufferHeight) {
            clipHeight = bufferHeight;
        }
        if (destY < clipY) {
            bufferH += destY - clipY;
            if (bufferH <= 0) {
                return;
            }
            // Clipped destination rows advance the source by one fixed-point step each, keeping
            // the stretch aligned.
            imageYOffset += (clipY - destY) * incrementHeight;
            destY = clipY;
        }
        if (destY + bufferH > clipHeight) {
            bufferH = clipHeight - destY;
            if (bufferH <= 0) {
                return;
            }
        }
        if (destX < clipX) {
            bufferW += destX - clipX;
            if (bufferW <= 0) {
                return;
            }
            imageXOffset += (clipX - destX) * incrementWidth;
            destX = clipX;
        }
        if (destX + bufferW > clipWidth) {
            bufferW = clipWidth - destX;
            if (bufferW <= 0) {
                return;
            }
        }
        int bufferPosition = destY * bufferWidth + destX;
        int bufferNextLineDelta = bufferWidth - bufferW;
        // Mirroring starts at the far edge of the last source pixel, ((size - 1) << 16) + 65535,
        // and steps with a negated increment; flipY is applied only when flipX is false.
        if (flipX) {
            imageXOffset = (((width - 1) << 16) + 65535) - imageXOffset;
            incrementWidth = -incrementWidth;
        }
        else if (flipY) {
            imageYOffset = (((height - 1) << 16) + 65535) - imageYOffset;
            incrementHeight = -incrementHeight;
        }
        ensureBuffers();
        if (compact4bit) {
            // Bytes per packed row, rounding up, so a 15-pixel row uses 8 bytes.
            int bytesPerLine = (width + 1) >> 1;
            for (int ysrc = bufferH; ysrc > 0; ysrc--) {
                int imageOffset = (imageYOffset >> 16) * bytesPerLine;
                int xSrcFixed = imageXOffset;
                for (int xsrc = bufferW; xsrc > 0; xsrc--) {
                    int c;
                    // Bit 16 of the fixed-point x is the pixel's parity: clear selects the high
                    // nibble, set the low one, and shifting by 17 gives the byte index.
                    if ((xSrcFixed & 0x00010000) == 0) {
                        c = palette[image[imageOffset + (xSrcFixed >> 17)] & 0xf0];
                    }
                    else {
                        c = palette[image[imageOffset + (xSrcFixed >> 17)] & 0xf];
                    }
                    if (c != 0) {
                        pixelBuffer[bufferPosition] = c;
                    }
                    bufferPosition++;
                    xSrcFixed += incrementWidth;
                }
                imageYOffset += incrementHeight;
                bufferPosition += bufferNextLineDelta;
            }
        }
        else {
            for (int ysrc = bufferH; ysrc > 0; ysrc--) {
                // Unpacked rows are width bytes long, and the integer part of the fixed-point x is
                // the column.
                int imageOffset = (imageYOffset >> 16) * width;
                int xSrcFixed = imageXOffset;
                for (int xsrc = bufferW; xsrc > 0; xsrc--) {
                    int c;
                    if ((c = palette[image[imageOffset + (xSrcFixed >> 16)]]) != 0) {
                        pixelBuffer[bufferPosition] = c;
                    }
                    bufferPosition++;
                    xSrcFixed += incrementWidth;
                }
                imageYOffset += incrementHeight;
                bufferPosition += bufferNextLineDelta;
            }
        }
        bufferDirty = true;
    }

    /**
     * The height is fixed at 130 whatever the device reports; all layout in this class uses this
     * value.
     */
    public int getHeight() {
        return 130;
    }

    /**
     * Only id 0 is handled, switching the light through the com.siemens.mp Light class; other ids
     * do nothing.
     */
    public void setBacklight(int id, boolean state) {
        if (0 == id) {
            if (state) {
                Light.setLightOn();
            }
            else {
                Light.setLightOff();
            }
        }
    }

    /**
     * Reads input and sound settings through the midlet's config values, where -1 is treated as
     * not set.
     */
    public void loadConfig(GameMidlet midlet) throws IOException {
        setup(midlet);
        display = Display.getDisplay(midlet);
        sineTable = GameMidlet.loadResource(5);
        // Value 5000 decides whether the extended masks are OR-ed into key masks.
        extendedKeys = getInt(5000) != 0;
        int tmp;
        // Extended mask i comes from value 5001 + i, stored shifted left by 16 bits.
        for (int i = 0; i < extKeyMasks.length; i++) {
            if ((tmp = getInt(5001 + i)) != -1) {
                extKeyMasks[i] = tmp << 16;
            }
        }
        // Entries 12 to 24 come from values 5013 to 5025 and keep their defaults when the value is
        // -1.
        for (int i = 12; i < keyCodes.length; i++) {
            if ((tmp = getInt(5001 + i)) != -1) {
                keyCodes[i] = tmp;
            }
        }
        // These two are set unconditionally, so a missing value leaves -1 in entries 14 and 15.
        keyCodes[14] = getInt(5015);
        keyCodes[15] = getInt(5016);
        musicWithSounds = midlet.getValue(5032) == 1;
    }

    public void setColors(int fillcolor, int borderColor) {
        barFill = fillcolor;
        barBorder = borderColor;
    }

    /**
     * Tries the packed resource first and falls back to a PNG named after the id in upper-case
     * hex, so id 26 becomes "/_1A.png"; if both fail an IOException names the id.
     */
    public Image loadImage(int id) throws IOException {
        byte[] img = GameMidlet.loadResource(id);
        if (img != null) {
            return Image.createImage(img, 0, img.length);
        }
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        }
        catch (Exception e) {
            throw new IOException("Image " + Integer.toHexString(id) + " not found!");
        }
    }

    /**
     * Returns the new list's position, which callers keep as the layer handle; each call adds
     * another list.
     */
    public int createLayer() {
        layerLists.addElement(new Vector());
        return layerLists.size() - 1;
    }

    public int layerSize(int layerIndex) {
        return ((Vector) layerLists.elementAt(layerIndex)).size();
    }

    public void addToLayer(int layerIndex, Object layerData) {
        ((Vector) layerLists.elementAt(layerIndex)).addElement(layerData);
    }

    public void removeFromLayer(int layerIndex, Object layerData) {
        ((Vector) layerLists.elementAt(layerIndex)).removeElement(layerData);
    }

    /**
     * An out-of-range index is ignored here, unlike getLayerItem, which throws.
     */
    public void removeLayerItem(int layerIndex, int cellIndex) {
        Vector layer = ((Vector) layerLists.elementAt(layerIndex));
        if (cellIndex < layer.size()) {
            layer.removeElementAt(cellIndex);
        }
    }

    public void clearLayer(int layerIndex) {
        Vector layer = ((Vector) layerLists.elementAt(layerIndex));
        while (layer.size() > 0) {
            layer.removeElementAt(0);
        }
    }

    /**
     * Items are cast to AnimatedSprite, so only sprite layers may be read through this method.
     */
    public AnimatedSprite getLayerItem(int layerIndex, int cellIndex) {
        return (AnimatedSprite) ((Vector) layerLists.elementAt(layerIndex)).elementAt(cellIndex);
    }

    /**
     * Paints sprites and map layers with the given offset, then pushes the software pixel buffer
     * to the screen if any sprite drew into it.
     */
    public void drawLayer(int layerIndex, Graphics g, int offsetX, int offsetY) {
        Vector elements = (Vector) layerLists.elementAt(layerIndex);
        Object obj;
        // Iterating from the end paints the first-added item last, so it ends up on top.
        for (int i = elements.size() - 1; i >= 0; i--) {
            if ((obj = elements.elementAt(i)) instanceof AnimatedSprite) {
                ((AnimatedSprite) obj).paintAt(this, g, offsetX, offsetY);
            }
            else if (obj instanceof MapLayer) {
                ((MapLayer) obj).paintAt(g, offsetX, offsetY);
            }
        }
        if (bufferDirty) {
            drawView(g);
        }
    }

    /**
     * The argument is frames per second; 12 gives 83 ms, and 0 would throw ArithmeticException.
     */
    public void setFrameDelay(int interval) {
        frameDelay = 1000 / interval;
    }

    public void showPreviousScreen() {
        navigate(previousState);
    }

    /**
     * Threads are not interrupted; each loop sees its reference cleared at its next check and
     * returns.
     */
    public void stopThreads() {
        gameThread = null;
        splashThread = null;
    }

    /**
     * The splash branch loads images and then blinks the knob every 250 ms until splashThread is
     * cleared; the game branch first drops the splash images and asks for garbage collection
     * before the long-running loop.
     */
    public void loopThread() {
        Thread current = Thread.currentThread();
        if (current == splashThread) {
            loadSplash();
            try {
                initImages();
                splashDone = true;
                // splashDone is raised before this loop, which is what lets handlePress leave the
                // splash screen.
                while (splashThread != null) {
                    try {
                        Thread.sleep(250);
                    }
                    catch (Exception ekz) {
                    }
                    blinkOn = !blinkOn;
                    refresh();
                }
            }
            catch (Exception e) {
                midlet.log("initGame: " + e);
            }
        }
        else if (current == gameThread) {
            splashImage = null;
            knobImage = null;
            progressImage = null;
            System.gc();
            gameLoop();
        }
    }

    /**
     * Draws only in state 7. Before loading finishes it shows a progress bar; afterwards it shows
     * the ready image slice, with a blinking arrow drawn as five shrinking lines plus a one-pixel
     * shadow.
     */
    public void drawSplash(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 7) {
            if (splashImage != null) {
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (splashDone) {
                if (progressImage != null) {
                    g.drawImage(progressImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                // Each of the five lines is two pixels shorter than the one above, giving a
                // downward triangle 9 pixels wide.
                if (blinkOn) {
                    for (int i = 0; i < 5; i++) {
                        g.setColor(barBorder);
                        g.drawLine(knobX + i + 1, knobY + i + 1, knobX + 9 - i, knobY + i + 1);
                        g.setColor(barFill);
                        g.drawLine(knobX + i, knobY + i, knobX + 8 - i, knobY + i);
                    }
                }
                else if (knobImage != null) {
                    g.drawImage(knobImage, knobX, knobY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (loadProgress > 0) {
                g.setColor(barFill);
                g.fillRect(barX, barY, ((loadProgress - 1) * barWidth) / 100, barHeight);
                g.setColor(barBorder);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }

    /**
     * Shows image 0 for 2 seconds, then replaces it with image 2 and cuts two patches from that
     * image at the bar and knob positions, so drawing them later restores those parts. Any failure
     * is ignored and the splash simply shows less.
     */
    public void loadSplash() {
        try {
            splashImage = loadImage(0);
            refresh();
            Thread.sleep(2000);
        }
        catch (Exception e2) {
        }
        try {
            splashImage = loadImage(2);
            // Drawing the splash at -barX, -barY copies exactly the rectangle under the progress
            // bar into the new image.
            progressImage = Image.createImage(barWidth, barHeight);
            progressImage.getGraphics().drawImage(splashImage, -barX, -barY, Graphics.TOP | Graphics.LEFT);
            knobImage = Image.createImage(10, 10);
            knobImage.getGraphics().drawImage(splashImage, -knobX, -knobY, Graphics.TOP | Graphics.LEFT);
            refresh();
        }
        catch (Exception e2) {
        }
    }

    /**
     * Measures the time since the previous frame, updates, repaints synchronously and sleeps for
     * the rest of frameDelay, never less than 5 ms; with frameDelay 83 and a 30 ms frame it sleeps
     * 53 ms.
     */
    public void gameLoop() {
        long start = System.currentTimeMillis(),
                current;
        int dt;
        while (Thread.currentThread() == gameThread) {
            current = System.currentTimeMillis();
            dt = (int) (current - start);
            start = current;
            // Score submission runs here on the game thread; navigate(3) clears gameThread, so the
            // loop exits after this continue, and previousState is then pointed at the main menu
            // for the scores screen's back action.
            if (scoreReady) {
                scoreReady = false;
                midlet.submitScore(getScore());
                navigate(3);
                previousState = 1;
                continue;
            }
            try {
                updateFrame(dt);
            }
            catch (Exception e) {
                midlet.log("update: " + e);
                return;
            }
            // Presses last exactly one update; held keys stay in keysHeld.
            keysPressed = 0;
            refresh();
            try {
                Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - current)));
            }
            catch (Exception e) {
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Every transition records the old state, stops running threads and clears key state after
     * switching, so keys held across screens do not leak into the next one.
     */
    public void setState(int screenIndex) {
        previousState = state;
        stopThreads();
        switch (screenIndex) {
            case 1:
            case 8:
                tickDelay = 0;
                splashImage = null;
                buildMainMenu();
                showMainMenu();
                break;
            case 2:
                // Only the first entry into the game loads a save or starts a new game; later
                // entries resume the game already in memory.
                if (!gameStarted) {
                    if (!loadSavedGame()) {
                        startNewGame();
                    }
                    else {
                        onResume();
                    }
                }
                // Backing out of the game goes to state 8, which rebuilds the main menu with the
                // continue label.
                previousState = 8;
                tickDelay = 2;
                display.setCurrent(this);
                // A fresh game thread is started each time; the previous one was already told to
                // stop by stopThreads above.
                gameThread = new Thread(this);
                gameThread.start();
                gameStarted = true;
                break;
            case 3:
                showScores();
                break;
            case 4:
                showHelp();
                break;
            case 5:
                showAbout();
                break;
            case 6:
                showOptions();
                break;
            case 7:
                display.setCurrent(this);
                splashThread = new Thread(this);
                splashThread.start();
                break;
            default:
                break;
        }
        state = screenIndex;
        keysPressed = 0;
        keysHeld = 0;
    }

    public void onResume() {
    }

    public void onKey(long keyState) {
    }

    public long getKeys() {
        return keysHeld;
    }

    /**
     * ORs together every KEY_BITS entry whose keyCodes slot equals the code; with extended keys on
     * it also adds the matching extKeyMasks entries for slots 0 to 11.
     */
    int keyToMask(int keyCode) {
        int mask = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                mask |= KEY_BITS[i];
            }
        }
        if (extendedKeys) {
            for (int i = 0; i < extKeyMasks.length; i++) {
                if (keyCode == keyCodes[i]) {
                    mask |= extKeyMasks[i];
                }
            }
        }
        return mask;
    }

    /**
     * Unmapped keys give mask 0 and are ignored apart from the bit updates.
     */
    public void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysPressed |= mask;
        keysHeld |= mask;
        if (mask != 0) {
            handleKeyDown(mask);
        }
    }

    /**
     * Clears only this key's bits from keysHeld; keysPressed keeps them until the frame ends.
     */
    final public void keyReleased(int keyCode) {
        int mask2Pos = keyToMask(keyCode);
        keysHeld &= ~mask2Pos;
        if (mask2Pos != 0) {
            handleKeyUp(mask2Pos);
        }
    }

    /**
     * Called from showNotify; the post-decrement means tickDelay 2 swallows two calls before
     * recovery can run.
     */
    public void tick() {
        if (tickDelay-- > 0) {
            return;
        }
        if (resumeOnTick) {
            pauseAfterInterruption();
            resumeOnTick = false;
        }
    }

    /**
     * Leaving the game screen while it runs stops the game thread and arranges for the next tick
     * to show the previous screen.
     */
    public void hideNotify() {
        if (state == 2) {
            resumeOnTick = true;
            stopThreads();
        }
    }

    public String getString(int index) {
        return midlet.getText(index);
    }

    public int getInt(int index) {
        return midlet.getValue(index);
    }

    /**
     * gameStarted is cleared first, so the next entry into state 2 loads or starts a game again.
     */
    public void endGame() {
        gameStarted = false;
        if (scoreAtEnd) {
            scoreReady = true;
        }
        else {
            navigate(1);
        }
    }

    public boolean isGameStarted() {
        return gameStarted;
    }

    // sound methods
    public void initSounds(GameMidlet midlet) throws IOException {
        // Config values must be available before the arrays are sized, which is why loadConfig
        // runs first.
        loadConfig(midlet);
        this.midlet = midlet;
        int initialLength = midlet.getValue(5034);
        players = new Player[initialLength];
        soundIds = new short[initialLength];
        loopFlags = new boolean[initialLength];
    }

    public void playSound(int id, int songId) {
        startPlayer(id, songId, 1, false);
    }

    /**
     * id selects the category, 0 for effects and 1 or more for music, each gated by its midlet
     * flag; channel is the sound resource. A loops value of -1 makes MMAPI repeat without end, and
     * any failure leaves the game silent.
     */
    public void startPlayer(int id, int channel, int loops, boolean repeat) {
        // Every call in this class passes id 0, so effects and music alike are gated by soundOn.
        if ((id == 0 && !midlet.soundOn) ||
                (id >= 1 && !midlet.musicOn)) {
            return;
        }
        try {
            int internalId = prepareSound(channel);
            loopFlags[internalId] = repeat;
            // repeat is stored only as the flag that playerUpdate checks when the media ends.
            players[internalId].setLoopCount(loops);
            players[internalId].start();
        }
        catch (Exception e) {
        }
    }

    /**
     * At the end of a clip whose slot was started with repeat set, the flag is cleared and the
     * player deallocated; other players stay prefetched for reuse.
     */
    public void playerUpdate(Player player, String event, Object arg2) {
        int i;
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            for (i = 0; i < players.length && players[i] != player; i++) {/* empty */}
            if (i < players.length && loopFlags[i]) {
                loopFlags[i] = false;
                releaseSound(soundIds[i]);
            }
        }
    }

    /**
     * Linear search of soundIds; returns the slot holding this resource id or -1.
     */
    private int indexOfSound(int channel) {
        int i;
        for (i = 0; i < soundIds.length && soundIds[i] != channel; i++) {/* empty */}
        if (i < soundIds.length) {
            return i;
        }
        else {
            return -1;
        }
    }

    /**
     * Returns the slot for a resource id, creating the Player on first use. Built-in resources use
     * the type reported by the midlet; otherwise extensions are tried in the order mid, wav, mmf,
     * spf, mp3, so id 192 first tries "/_C0.mid".
     */
    public int prepareSound(int songId) throws MediaException, IOException {
        int internalId;
        if ((internalId = indexOfSound(songId)) == -1) {
            internalId = playerCount++;
            soundIds[internalId] = (short) songId;
        }
        else if (players[internalId] != null) {
            // A slot that already has a Player is only prefetched again, which also revives one
            // that releaseSound deallocated.
            players[internalId].prefetch();
            return internalId;
        }
        InputStream is = GameMidlet.openResource(songId);
        int typePosition;
        // typePosition ends at the first extension found and later picks the MIME type at the same
        // index in types.
        if (is == null) {
            String[] ext = new String[]{"mid", "wav", "mmf", "spf", "mp3"};
            for (typePosition = 0; typePosition < ext.length; typePosition++) {
                if ((is = getClass().getResourceAsStream("/_" + Integer.toHexString(songId).toUpperCase() + "." + ext[typePosition])) != null) {
                    break;
                }
            }
            if (is == null) {
                throw new IOException("sound not found!");
            }
        }
        else {
            // The midlet's sound type is offset by 3 to reach the same table, so type 3 selects
            // audio/midi.
            typePosition = midlet.getSoundType() - 3;
        }
        String[] types = new String[]{"audio/midi", "audio/x-wav", "audio/mmf", "audio/x-smaf", "audio/mp3"};
        players[internalId] = Manager.createPlayer(is, types[typePosition]);
        players[internalId].addPlayerListener(this);
        players[internalId].prefetch();
        return internalId;
    }

    /**
     * Deallocation keeps the Player object in its slot, so prepareSound can prefetch it again
     * later.
     */
    public void releaseSound(int channel) {
        int internalId;
        if ((internalId = indexOfSound(channel)) != -1) {
            try {
                players[internalId].deallocate();
            }
            catch (Exception e) {
            }
        }
    }

    // mixer methods
    public void stopAllPlayers(int channel) {
        // The channel argument is not used; every existing player is stopped.
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        }
        catch (MediaException e) {
        }
    }

    public void stopSounds() {
        stopAllPlayers(0);
    }

    // state methods

    public void initMenus(GameMidlet m) throws IOException {
        // Sound setup comes first because it also runs loadConfig, which the menu settings below
        // depend on.
        initSounds(m);
        hasNewGame = m.getValue(5033) == 1;
        int scoresFlag = getInt(5041);
        if (scoresFlag != -1) {
            showScoresItem = scoresFlag == 1;
        }
        if ((optionMask = m.getValue(5030)) == -1) {
            optionMask = 15;
        }
        hasOptions = optionMask != 0;
        buildCommandsAll();
        if (hasNewGame) {
            cmdNewGame = new Command(m.getText(40), Command.SCREEN, 0);
            buildNewGameForm();
        }
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImageSafe(6 + i);
        }
        helpForm = new Form(m.getText(2));
        helpForm.append(m.getText(200));
        helpForm.setCommandListener(this);
        helpForm.addCommand(cmdOk);
        versionForm = new Form(m.getText(10));
        versionForm.append(m.getText(42));
        String tmp = m.getAppProperty("MIDlet-Version");
        if (tmp != null) {
            versionForm.append(tmp);
        }
        versionForm.setCommandListener(this);
        versionForm.addCommand(cmdOk);
        buildOptionsMenu();
    }

    /**
     * Confirmation form shown before a new game replaces the current one; OK and Cancel come back
     * through handleCommand.
     */
    public void buildNewGameForm() {
        newGameForm = new Form(midlet.getText(40));
        newGameForm.append(midlet.getText(41));
        newGameForm.addCommand(cmdOk);
        newGameForm.addCommand(cmdCancel);
        newGameForm.setCommandListener(this);
    }

    /**
     * Apart from OK and Cancel, these commands are never added to a screen; mainList uses their
     * labels and handleCommand compares label references.
     */
    public void buildCommandsAll() {
        cmdPlay = new Command(midlet.getText(0), Command.SCREEN, 0);
        cmdHelp = new Command(midlet.getText(2), Command.SCREEN, 1);
        cmdOptions = new Command(midlet.getText(19), Command.SCREEN, 2);
        cmdScores = new Command(midlet.getText(1), Command.SCREEN, 5);
        cmdAbout = new Command(midlet.getText(10), Command.SCREEN, 6);
        cmdExit = new Command(midlet.getText(9), Command.STOP, 7);
        cmdOk = new Command(midlet.getText(35), Command.OK, 0);
        cmdCancel = new Command(midlet.getText(12), Command.BACK, 0);
    }

    /**
     * Must follow buildOptionsMenu, which creates optionStates. A stored string such as "1010"
     * sets options 0 and 2; without one, "1000" turns on only the first option, extra characters
     * are ignored and missing ones leave options off.
     */
    public void loadOptions() {
        String cfg = midlet.loadSetting("cfg");
        if (cfg == null) {
            cfg = "1000";
        }
        for (int i = 0; i < Math.min(cfg.length(), optionStates.length); i++) {
            optionStates[i] = cfg.charAt(i) == '1';
        }
        applyOptions(optionStates);
    }

    /**
     * Writes one character per option, so states true, false, true, false become "1010".
     */
    public void saveOptions() {
        String cfg = "";
        for (int i = 0; i < optionStates.length; i++) {
            cfg += optionStates[i] ? '1' : '0';
        }
        midlet.saveSetting("cfg", cfg, true);
    }

    /**
     * Assigns list positions in the fixed order music, sound, vibration, light, skipping options
     * not in optionMask; mask 10 gives sound 0 and light 1 and leaves the others at -1. Returns
     * the total item count.
     */
    public int buildOptionsMenu() {
        int items = 0;
        optionsList = new List(midlet.getText(19), List.IMPLICIT);
        if ((optionMask & 1) != 0) {
            optionsList.append(midlet.getText(3), null);
            optionMusicIdx = items++;
        }
        if ((optionMask & 2) != 0) {
            optionsList.append(midlet.getText(4), null);
            optionSoundIdx = items++;
        }
        if ((optionMask & 4) != 0) {
            optionsList.append(midlet.getText(5), null);
            optionVibeIdx = items++;
        }
        if ((optionMask & 8) != 0) {
            optionsList.append(midlet.getText(6), null);
            optionLightIdx = items++;
        }
        if (extraOptionLabels != null) {
            for (int i = 0; i < extraOptionLabels.length; i++) {
                optionsList.append(extraOptionLabels[i], null);
                items++;
            }
        }
        optionStates = new boolean[items];
        optionsList.setCommandListener(this);
        optionsList.addCommand(cmdOk);
        return items;
    }

    public void buildMainMenu() {
        // loadSavedGame returns false while a game is running, so gameExists only reports a save
        // before play starts.
        boolean gameExists = hasNewGame && loadSavedGame();
        mainList = new List(midlet.getText(201), List.IMPLICIT);
        // The first item's label is text 0 while a game runs, text 13 when a save exists and text
        // 31 otherwise; handleCommand matches it back by reference.
        cmdContinue = new Command(midlet.getText(gameStarted ? 0 : (gameExists ? 13 : 31)), Command.SCREEN, 0);
        mainList.append(cmdContinue.getLabel(), menuIcons[0]);
        // The new-game item appears only when there is something to replace.
        if (cmdNewGame != null && (gameExists || gameStarted)) {
            mainList.append(cmdNewGame.getLabel(), menuIcons[0]);
        }
        // getLevelList returns null here, so no level entries are added; a list would hold triples
        // of label, icon and flags.
        Vector levels = getLevelList();
        if (levels != null) {
            int flags;
            // Flag bit 1 shows an entry before a game starts and bit 2 while one is running.
            for (int i = 0; i < levels.size() / 3; i++) {
                flags = ((Integer) levels.elementAt(i * 3 + 2)).intValue();
                if ((!gameStarted && (flags & 1) == 1) || (gameStarted && (flags & 2) == 2)) {
                    mainList.append(
                            (String) levels.elementAt(i * 3),
                            (Image) levels.elementAt(i * 3 + 1));
                }
            }
        }
        mainList.append(cmdHelp.getLabel(), menuIcons[1]);
        if (hasOptions) {
            mainList.append(cmdOptions.getLabel(), menuIcons[2]);
        }
        if (showScoresItem) {
            mainList.append(cmdScores.getLabel(), menuIcons[3]);
        }
        if (showAboutItem) {
            mainList.append(cmdAbout.getLabel(), menuIcons[1]);
        }
        mainList.append(cmdExit.getLabel(), menuIcons[4]);
        mainList.setCommandListener(this);
    }

    public Vector getLevelList() {
        return null;
    }

    /**
     * Returns null instead of throwing, so a missing menu icon just leaves that item without an
     * image.
     */
    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * On the splash, any mapped key leaves for the main menu once loading is done; in the game,
     * the 0x4000 key opens the in-game menu, state 8.
     */
    public void handlePress(long keysPressed) {
        if (state == 7) {
            if (splashDone) {
                navigate(1);
            }
        }
        else if (state == 2 && (keysPressed & 0x4000L) > 0 && splashDone) {
            navigate(8);
        }
    }

    /**
     * The synchronous repaint lets the splash bar advance while initImages is still running on the
     * same thread.
     */
    public void setLoadProgress(int i) {
        loadProgress = i;
        refresh();
    }

    /**
     * Builds a one-line-per-entry ranking from the midlet's score arrays, e.g. "1. name 1200".
     */
    public void showScores() {
        Form f = new Form(midlet.getText(1));
        String s = "";
        for (int i = 0; i < midlet.scoreCount; i++) {
            s += (i + 1) + ". " + midlet.scoreNames[i] + " " + midlet.scoreValues[i] + "\n";
        }
        f.append(s);
        f.addCommand(cmdOk);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    public void showMainMenu() {
        display.setCurrent(mainList);
    }

    public void showHelp() {
        display.setCurrent(helpForm);
    }

    public void showAbout() {
        display.setCurrent(versionForm);
    }

    /**
     * Applying the stored states here refreshes the on and off icons before the list is used.
     */
    public void showOptions() {
        display.setCurrent(optionsList);
        applyOptions(optionStates);
    }

    /**
     * Pushes option states to the midlet flags, stops players that were switched off, and redraws
     * icons with menuIcons[6] for on and menuIcons[5] for off.
     */
    public void applyOptions(boolean[] states) {
        boolean music = false;
        boolean sound = false;
        boolean vibration = false;
        boolean light = false;
        if (optionMusicIdx != -1) {
            music = states[optionMusicIdx];
        }
        if (optionSoundIdx != -1) {
            sound = states[optionSoundIdx];
        }
        if (optionVibeIdx != -1) {
            vibration = states[optionVibeIdx];
        }
        if (optionLightIdx != -1) {
            light = states[optionLightIdx];
        }
        // Without musicWithSounds the newly enabled option wins: turning music on while sound is
        // on switches sound off, and turning sound on while music is on switches music off,
        // because midlet still holds the old flags during these checks.
        if (music && optionSoundIdx != -1 && !musicWithSounds && midlet.soundOn) {
            sound = false;
        }
        if (sound && optionMusicIdx != -1 && !musicWithSounds && midlet.musicOn) {
            music = false;
        }
        if (optionMusicIdx != -1) {
            midlet.musicOn = music;
            states[optionMusicIdx] = music;
            if (!music) {
                stopAllPlayers(1);
            }
        }
        if (optionSoundIdx != -1) {
            midlet.soundOn = sound;
            states[optionSoundIdx] = sound;
            if (!sound) {
                stopAllPlayers(0);
            }
        }
        if (optionVibeIdx != -1) {
            midlet.vibrationOn = vibration;
            states[optionVibeIdx] = vibration;
        }
        if (optionLightIdx != -1) {
            midlet.backlightOn = light;
            setBacklight(0, light);
            states[optionLightIdx] = light;
        }
        // Copying back into optionStates keeps saveOptions and the list in step even when a caller
        // passed another array.
        for (int i = 0; i < states.length; i++) {
            optionsList.set(i, optionsList.getString(i), states[i] ? menuIcons[6] : menuIcons[5]);
            optionStates[i] = states[i];
        }
    }

    public void onMessage(String str) {
    }

    /**
     * Cancel and OK are resolved first, then list selections; screen changes go through
     * startWorker so setState runs off the command callback thread.
     */
    public void handleCommand(Command c, Displayable d) {
        if (c != cmdExit) {
            // Cancel returns to whatever screen was recorded in previousState.
            if (c == cmdCancel) {
                startWorker(previousState);
            }
            else if (c == cmdOk) {
                // OK on the new-game form discards the current game before starting play; OK on
                // help, about and scores returns to the main menu.
                if (d == newGameForm) {
                    startNewGame();
                    startWorker(2);
                }
                else {
                    startWorker(1);
                }
            }
        }
        // Selecting an option flips its state and applies all options at once, so the mutual
        // exclusion in applyOptions runs immediately.
        if (d == optionsList && c == List.SELECT_COMMAND) {
            optionStates[optionsList.getSelectedIndex()] = !optionStates[optionsList.getSelectedIndex()];
            applyOptions(optionStates);
        }
        else if (d == mainList) {
            // Labels are compared with ==, which works because the list items were appended from
            // the very String objects returned by the commands' getLabel.
            String label = mainList.getString(mainList.getSelectedIndex());
            if (label == cmdContinue.getLabel()) {
                startWorker(2);
            }
            else if (cmdNewGame != null && label == cmdNewGame.getLabel()) {
                previousState = 1;
                display.setCurrent(newGameForm);
            }
            else if (label == cmdHelp.getLabel()) {
                startWorker(4);
            }
            else if (label == cmdScores.getLabel()) {
                startWorker(3);
            }
            else if (label == cmdAbout.getLabel()) {
                startWorker(5);
            }
            else if (label == cmdOptions.getLabel()) {
                // Options are shown directly on this thread, unlike the other entries.
                navigate(6);
            }
            else if (label == cmdExit.getLabel()) {
                midlet.destroyApp(true);
            }
            else {
                onMessage(label);
            }
        }
    }

    /**
     * A new thread per navigation; run() recognises it through navThread and calls setState with
     * navTarget.
     */
    public void startWorker(int target) {
        navTarget = target;
        navThread = new Thread(this);
        navThread.start();
    }

    /**
     * Any thread other than the current navThread goes to loopThread, which then checks for the
     * splash or game thread.
     */
    public void run() {
        if (Thread.currentThread() == navThread) {
            setState(navTarget);
        }
        else {
            loopThread();
        }
    }

    public void loadMidletStart(GameMidlet m) throws IOException {
        initMenus(m);
    }

    public void boot(GameMidlet m) throws IOException {
        loadMidletStart(m);
    }

    /**
     * The boot chain loads config, sound slots, commands, forms and the options list; afterwards
     * the splash bar becomes red with a black border and the game runs at 12 frames per second.
     */
    public BubbleBoostCanvas(GameMidlet m) throws IOException {
        boot(m);
        setColors(0x00ff0000, 0x000000);
        setFrameDelay(12);
    }

    /**
     * Entering the splash plays sound 192; entering the main menu stops sounds if either music or
     * effects are off.
     */
    public void navigate(int screenIndex) {
        if (screenIndex == 7) {
            playSound(0, 192);
        }
        else if (screenIndex == 1 && (!midlet.musicOn || !midlet.soundOn)) {
            stopSounds();
        }
        setState(screenIndex);
    }

    /**
     * Returns to the previous screen and drops movement so the player does not keep moving or
     * firing when play resumes.
     */
    public void pauseAfterInterruption() {
        showPreviousScreen();
        vSpeed = 0;
        hSpeed = 0;
        upAction = 0;
        downAction = 0;
        fireRequested = false;
    }

    /**
     * Clears movement and then lets tick decide whether an interrupted game should go back to its
     * previous screen.
     */
    public void showNotify() {
        vSpeed = 0;
        hSpeed = 0;
        upAction = 0;
        downAction = 0;
        fireRequested = false;
        tick();
    }

    /**
     * Handles the screenshot dialog here and hands every other command to handleCommand.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == saveForm) {
            if (c.equals(saveCmd)) {
                try {//try saving an image
                    // Writes the current off-screen frame as a JPEG at a fixed phone path, then
                    // reads the file back into screenshotData; on any failure an error line is
                    // appended to the form.
                    com.siemens.mp.lcdui.Image.writeImageToFile(frameImage, "0:/Pictures/shot.jpg", 2);

                    //open file we just saved to and read it back to a byte array
                    FileConnection fn = (FileConnection) Connector.open("file:///0:/Pictures/shot.jpg");
                    // The inner finally closes the connection even when reading fails.
                    try {
                        DataInputStream is = fn.openDataInputStream();
                        screenshotData = new byte[(int) fn.fileSize()];
                        is.readFully(screenshotData); //read file to byte array
                        is.close();
                    }
                    finally {
                        fn.close();
                    }
                }
                catch (Exception ekz) {
                    saveForm.append("\n" + getString(232));
                }
                if (saveDoneForm == null) {
                    saveDoneForm = new Form(getString(239));
                    saveDoneForm.append(getString(237));
                    saveDoneForm.addCommand(saveDoneOk);
                    saveDoneForm.addCommand(saveDoneCancel);
                }
                saveDoneForm.setCommandListener(this);
                midlet.display.setCurrent(saveDoneForm);
            }
            else {
                midlet.display.setCurrent(prevDisplayable);
            }
        }
        else {
            handleCommand(c, d);
        }
    }

    /**
     * Mode 0 copies sound resource 192 to a MIDI file on the phone unless one already exists; any
     * other mode writes three images as numbered JPEG files. IO errors are ignored.
     */
    public void writeFiles(int mode) {
        try {
            if (mode == 0) {
                FileConnection fc;
                OutputStream os;
                byte[] data = GameMidlet.loadResource(192);
                os = null;
                // Returning early when the file exists still runs the finally block, which closes
                // the connection.
                fc = (FileConnection) Connector.open("file:///0:/sounds/poly/BubbleBoost.mid");
                try {
                    if (fc.exists()) {
                        return;
                    }
                    fc.create();
                    os = fc.openOutputStream();
                    os.write(data);
                    os.flush();
                }
                finally {
                    if (os != null) {
                        os.close();
                    }
                    fc.close();
                }
            }
            else {
                // Image ids 2, 28 and 29 written as files 1, 2 and 3.
                int[] images = new int[]{0x2, 0x1c, 0x1d};
                for (int i = 0; i < images.length; i++) {
                    com.siemens.mp.lcdui.Image.writeImageToFile(loadImage(images[i]), "0:/pictures/BubbleBoost" + (i + 1) + ".jpg", 2);
                }
            }
        }
        catch (IOException ekz) {
        }
    }

    public int getScore() {
        return score;
    }

    /**
     * Loads every game asset on the splash thread, reporting progress as it goes; the block
     * guarded by needsResourceLoad runs only once, and the banner image is sized for the widest of
     * eleven level names.
     */
    public void initImages() throws IOException {
        frameImage = Image.createImage(getWidth(), getHeight());
        frameGraphics = frameImage.getGraphics();
        font = Font.getFont(0, 1, 8);
        // The level count is truncated to a byte before the names array is sized.
        levelCount = (byte) getInt(1);
        levelNames = new String[levelCount];
        for (int i = 0; i < levelCount; i++) {
            levelNames[i] = midlet.getText(203 + i);
        }
        solidMin = (byte) getInt(200);
        solidMax = (byte) getInt(201);
        bubbleMax = (byte) getInt(210);
        cavernMin = (byte) getInt(211);
        cavernMax = (byte) getInt(212);
        spikeMin = (byte) getInt(213);
        blockMin = (byte) getInt(214);
        blockMax = (byte) getInt(215);
        spikeMax = (byte) getInt(216);
        exitMin = (byte) getInt(217);
        exitMax = (byte) getInt(226);
        crumbleMin = (byte) getInt(220);
        crumbleMax = (byte) getInt(221);
        thornMin = (byte) getInt(222);
        thornMax = (byte) getInt(223);
        energyX = getInt(170);
        energyY = getInt(171);
        energyW = getInt(172);
        energyH = getInt(173);
        bossBarW = getInt(174);
        bossBarH = getInt(175);
        glyphWidth = (byte) getInt(224);
        glyphHeight = (byte) getInt(225);
        for (int i = 0; i < 5; i++) {
            for (int c = 0; c < 4; c++) {
                hudSlots[i][c] = getInt(700 + i * 4 + c);
            }
        }
        overlayBaseTile = getInt(2);
        textClipX = getInt(3);
        textClipY = getInt(4);
        textWidth = getInt(5);
        textHeight = getInt(6);
        maxVertSpeed = getInt(7);
        feetOffset = getInt(8);
        frameTrim = getInt(9);
        setLoadProgress(5);
        backdrop = loadImage(74);
        tileSheet = loadImage(52);
        //load clouds
        for (int i = 0; i < 3; i++) {
            cloudImages[i] = loadImage(75 + i);
        }
        for (int i = 0; i < 2; i++) {
            parallaxImages[i] = loadImage(78 + i);
            // Parallax strips are 7 and 5 columns wide, every cell showing tile 1, which is the
            // whole image, so each layer repeats its image side by side.
            byte[] map1 = new byte[i == 0 ? 7 : 5];
            for (int j = 0; j < map1.length; j++) {
                map1[j] = 1;
            }
            parallaxLayers[i] = new MapLayer(map1.length, 1, parallaxImages[i], parallaxImages[i].getWidth(), parallaxImages[i].getHeight(), map1);
        }
        lifeIcon = loadImage(35);
        timerIcon = loadImage(36);
        for (int i = 0; i < 2; i++) {
            cursorImages[i] = loadImage(18 + i);
        }
        // Shots, twelve enemy kinds, the float effect and walker spawns are sprite templates
        // copied with new AnimatedSprite(template) at use.
        shotTemplate = AnimatedSprite.load(this, 22);
        enemySprites = new AnimatedSprite[12];
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i] = AnimatedSprite.load(this, 177 + i);
        }
        setLoadProgress(10);
        bottomBar = loadImage(23);
        setLoadProgress(15);
        shotLayer = createLayer();
        walkerLayer = createLayer();
        setLoadProgress(30);
        floatSprite = AnimatedSprite.load(this, 190);
        setLoadProgress(40);
        spawnTemplate = AnimatedSprite.load(this, 189);
        //get tile dimensions
        tileWidth = getInt(160);
        tileHeight = getInt(161);
        starSprite = new AnimatedSprite(tileSheet, tileWidth, tileHeight);
        setLoadProgress(50);
        // Exceptions inside this block are swallowed, so a missing asset leaves later fields null.
        if (needsResourceLoad) {
            needsResourceLoad = false;

            try {
                effectLayer = createLayer();
                platformLayer = createLayer();
                glyphSheet = loadImage(34);
                digitSheet = loadImage(27);

                setLoadProgress(60);
                hudSheet = loadImage(17);
                // The HUD sheet stacks 7 frames vertically, so the strip height is a seventh of
                // the sheet.
                hudBuffer = Image.createImage(getWidth(), hudSheet.getHeight() / 7); //7 frames
                // The play area ends where the HUD strip begins.
                cameraBottom = getHeight() - hudBuffer.getHeight();

                setLoadProgress(70);
                setLoadProgress(75);
                player = AnimatedSprite.load(this, 176);
                playerW = player.getFrameWidth() - frameTrim;
                playerH = player.getFrameHeight();
                // Keeps the player's feet a little below mid-screen: (130 + playerH) / 2.
                cameraOffsetY = (getHeight() + playerH) / 2;
                cameraOffsetX = (getWidth() - playerW) / 2;
                player.defineCollisionRectangle(0, 0, playerW, playerH);

                setLoadProgress(80);
                setLoadProgress(85);
                dustSprite = AnimatedSprite.load(this, 191);
                dustSprite.setVisible(false);

                setLoadProgress(90);

                setLoadProgress(100);

                viewClipW = getWidth();
                hudGraphics = hudBuffer.getGraphics();
                setLoadProgress(0);
            }
            catch (Exception e) {
            }
        }
        levelTitleFormat = getString(214);
        enemiesLeftText = getString(215);
        noStarText = getString(216);
        checkpointText = getString(217);
        saveDoneOk = new Command(getString(240), Command.OK, 0);
        saveDoneCancel = new Command(getString(241), Command.CANCEL, 1);
        // Banner width is the widest of texts 203 to 213 in this font; the height fits two lines
        // plus 7 pixels of padding.
        int width = 0;
        for (int i = 0; i < 11; i++) {
            width = Math.max(font.stringWidth(getString(203 + i)), width);
        }
        bannerImage = Image.createImage(width, 2 * font.getHeight() + 7);
        bannerGraphics = bannerImage.getGraphics();
    }

    /**
     * Fills the banner with white one pixel at a time through the com.siemens.mp image helper
     * before new titles are drawn.
     */
    public void clearBanner() {
        for (int y = 0; y < bannerImage.getHeight(); y++) {
            for (int x = 0; x < bannerImage.getWidth(); x++) {
                com.siemens.mp.lcdui.Image.setPixelColor(bannerImage, x, y, 0x00ffffff);
            }
        }
    }

    /**
     * Puts every game counter back to a new game's values: stage 1, 5 lives, score 0, only weapon
     * 0 unlocked. enterLevel runs on the next frame because needsLevelInit is set.
     */
    public void resetGame() {
        alertRef = null;
        fireRequested = false;
        floatActive = false;
        gameOverShown = false;
        restartFlag = false;
        introPending = false;
        currentLevel = -1;
        loadedLevel = -1;
        currentLevel = 1;
        stage = 1;
        chargeLevel = 0;
        diamondCount = 0;
        score = 0;
        needsLevelInit = true;
        firstLevel = true;
        lives = 5;
        cachedImage = null;
        endImage = null;
        textScroll = 0;
        vSpeed = 0;
        hSpeed = 0;
        upAction = 0;
        downAction = 0;
        keysHeld = 0;
        weaponSel = 0;
        facingDir = 1;
        playerState = 2;
        player.setVisible(true);
        gameCompleted = false;
        jumping = false;
        clearCollected();
        pendingShotRemovals.removeAllElements();
        frameCount = 0;
    }

    /**
     * Prepares the three intro cards and the first card's text; cardIndex 0 makes updateFrame and
     * renderFrame show cards instead of play, and resetting frameCount restarts the slide.
     */
    public void loadStoryCards() {
        wrapText(getString(218), textWidth);
        try {
            storyCards = new Image[3];
            for (int i = 0; i < 3; i++) {
                storyCards[i] = loadImage(24 + i);
            }
        }
        catch (Exception e) {
        }
        cardIndex = 0;
        frameCount = 0L;
    }

    /**
     * Saving empty position strings removes any earlier checkpoint, so a later continue does not
     * jump to an old level.
     */
    public void startNewGame() {
        resetGame();
        loadStoryCards();
        startPlayer(0, 197, -1, false);
        pendingY = -1;
        pendingX = -1;
        pendingLevel = -1;
        // The current score, lives and ammo are saved too.
        saveProgress("", "", "");
    }

    /**
     * Reads the checkpoint settings and, when they are present, restores score, lives, fire and
     * bowl ammo, diamonds and unlocked weapons. A level above 1 skips the intro cards; returns
     * whether a save was found.
     */
    public boolean loadSavedGame() {
        boolean loadedSavedState = false;
        if (isGameStarted()) {
            return false;
        }
        try {
            String s1 = midlet.loadSetting("savelevel");
            String s2 = midlet.loadSetting("savex");
            String s3 = midlet.loadSetting("savey");
            // A null setting makes equals throw, which lands in the catch and counts as no save,
            // just like empty strings.
            if (s1.equals("") || s2.equals("") || s3.equals("")) {
                pendingY = -1;
                pendingX = -1;
                pendingLevel = -1;
            }
            else {
                pendingLevel = Integer.valueOf(s1).intValue();
                pendingX = Integer.valueOf(s2).intValue();
                pendingY = Integer.valueOf(s3).intValue();
                if (pendingLevel > 1) {
                    cardIndex = -1;
                }
                else {
                    loadStoryCards();
                }
                loadedSavedState = true;
            }
        }
        catch (Exception ex) {
            pendingY = -1;
            pendingX = -1;
            pendingLevel = -1;
        }
        // resetGame runs before restoring so defaults do not overwrite the loaded values; the
        // pending level and cells survive because resetGame leaves them alone.
        if (loadedSavedState) {
            resetGame();
            score = Math.max(Integer.valueOf(midlet.loadSetting("score")).intValue(), 0);
            lives = Math.max(Integer.valueOf(midlet.loadSetting("lives")).intValue(), 0);
            String s = midlet.loadSetting("firecount");
            ammo[3] = Math.max(0, Integer.valueOf(s).intValue());
            s = midlet.loadSetting("bowlcount");
            ammo[1] = Math.max(0, Integer.valueOf(s).intValue());
            diamondCount = Math.max(0, Integer.valueOf(midlet.loadSetting("diamonds")).intValue());
            // Only four bits are used; the loop reads from the lowest bit upward into slots 4 down
            // to 1, so a stored 10, binary 1010, unlocks slots 1 and 3.
            int w = Integer.valueOf(midlet.loadSetting("bubbles")).intValue();
            w &= 0xf;
            for (int i = 4; i > 0; i--) {
                bubbleUnlocked[i] = (w & 1) > 0;
                w >>= 1;
            }
        }
        return loadedSavedState;
    }

    /**
     * Reports a wall at the given cell by checking it and the cell one row up; any position whose
     * centre lies beyond the level's horizontal bounds counts as solid, and stuckFlag makes every
     * tile passable.
     */
    boolean isSolidAt(int cellIndex) {
        if (stuckFlag) {
            return false;
        }
        // The horizontal bound is levelW times tileWidth.
        if (posX + playerW / 2 >= 0 && posX + playerW / 2 <= levelW * tileWidth) {
            //check the tile and the one above it
            for (int i = 0; i < 2; i++) {
                // The row is clamped at 0; with levelCols 40 and cellIndex 85, rows 1 and 2 of
                // column 5 are checked, cells 45 and 85.
                byte tile = tileData[Math.max(0, cellIndex / levelCols - 1 + i) * levelCols + cellIndex % levelCols];
                if (tile >= solidMin && tile <= solidMax) {
                    return true;
                }
            }
            return false;
        }
        // Out of horizontal range reports solid, which stops sideways movement at the level edges.
        return true;
    }

    /**
     * Slot 0 stays unlocked, which is what ends the next-unlocked-weapon loops.
     */
    public void clearCollected() {
        for (int i = 0; i < 5; i++) {
            bubbleUnlocked[i] = (i <= 0);
        }
    }

    /**
     * Clears the picked-up cell on screen and applies the reward for its item row: diamonds, ammo
     * refills, weapon unlocks, an extra life or the star that opens the exit.
     */
    public void onTileHit(int tileValue, int cellIndex) {
        tileLayer.setCell(cellIndex % levelCols, cellIndex / levelCols, 0);
        // Every 50th diamond also gives a life.
        if (tileValue == animTiles[8][0]) {
            diamondCount++;
            if (diamondCount % 50 == 0) {
                lives++;
            }
            score += 50;
        }
        else if (tileValue == animTiles[2][0]) {
            bubbleUnlocked[1] = true;
            score += 230;
            ammo[1] = Math.min(Spring.maxAmmo[1], ammo[1] + 10);
            // The "+10" pop-up is placed at the centre of the slot in screen coordinates, since
            // the HUD strip starts at cameraBottom.
            floatingTexts.addElement(new FloatingText(hudSlots[1][0] + hudSlots[1][2] / 2, hudSlots[1][1] + cameraBottom + hudSlots[1][3] / 2, "+10", false, 500));
        }
        else if (tileValue == animTiles[3][0]) {
            // On the boss stage fire pickups are remembered so restoreFirePickups can put them
            // back.
            markCollected(cellIndex);
            bubbleUnlocked[3] = true;
            score += 200;
            ammo[3] = Math.min(Spring.maxAmmo[3], ammo[3] + 10);
            floatingTexts.addElement(new FloatingText(hudSlots[3][0] + hudSlots[3][2] / 2, hudSlots[3][1] + cameraBottom + hudSlots[3][3] / 2, "+10", false, 500));
        }
        else if (tileValue == animTiles[4][0]) {
            bubbleUnlocked[2] = true;
            // Slot 2 is refilled completely and also regenerates by itself in updateFrame.
            ammo[2] = Spring.maxAmmo[2];
            score += 80;
        }
        else if (tileValue == animTiles[5][0]) {
            bubbleUnlocked[4] = true;
            score += 130;
        }
        else if (tileValue == animTiles[6][0]) {
            lives++;
            score += 1200;
        }
        else if (tileValue == animTiles[7][0]) {
            // The star is what lets the exit tiles end the level.
            starActive = true;
        }
    }

    /**
     * Starts the death fall with sequence 8 and an upward speed of 14, removes frozen bubbles
     * (collision 1) but keeps breakable blocks (2), clears the overlay, all shots and every enemy
     * of type 10.
     */
    public void killPlayer() {
        playerState = 5;
        player.setSequence(8);
        // updateFrame adds gravity to this each frame until the sprite falls below the play area
        // and loseAndRespawn runs.
        vSpeed = -14;
        for (int i = 0; i < collisionData.length; i++) {
            if (collisionData[i] == 1) {
                collisionData[i] = 0;
            }
            overlayLayer.setCell(i % levelCols, i / levelCols, 0);
        }
        springs.removeAllElements();
        clearLayer(shotLayer);
        // i is decremented after a removal so the next element, which shifts into the same index,
        // is not skipped.
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.type == 10) {
                removeFromLayer(effectLayer, enemy.sprite);
                enemies.removeElementAt(i--);
            }
        }
    }

    /**
     * Persists the checkpoint cell, counters and unlocked weapons; empty level and position
     * strings mark that no checkpoint exists.
     */
    public void saveProgress(String level, String x, String y) {
        midlet.saveSetting(
                "savelevel", level, false);
        midlet.saveSetting(
                "savex", x, false);
        midlet.saveSetting(
                "savey", y, false);

        midlet.saveSetting(
                "diamonds", "" + diamondCount, false);
        midlet.saveSetting(
                "lives", "" + lives, false);
        midlet.saveSetting(
                "firecount", "" + ammo[3], false);
        midlet.saveSetting(
                "bowlcount", "" + ammo[1], false);
        midlet.saveSetting(
                "score", "" + score, false);
        // Packs slots 1 to 4 from high bit to low, shifting after all but the last, so slots 1 and
        // 3 give binary 1010, decimal 10, matching the decoding in loadSavedGame.
        int w = 0;
        for (int i = 0; i < 4; i++) {
            w |= bubbleUnlocked[i + 1] ? 1 : 0;
            if (i < 3) {
                w <<= 1;
            }
        }
        midlet.saveSetting(
                "bubbles", "" + w, true);
    }

    /**
     * A life is taken before the test, so with 0 lives left the next death ends the game;
     * otherwise the level is re-entered on the next frame at the last checkpoint.
     */
    public void loseAndRespawn() {
        lives--;
        player.setVisible(false);
        clearLayer(walkerLayer);
        walkers.removeAllElements();
        // Game over clears the save, removes moving platforms and shows image 28; renderFrame
        // draws it and a key press or 5 seconds ends the game.
        if (lives < 0) {
            playSound(0, 196);
            saveProgress("", "", "");
            clearLayer(platformLayer);
            platforms.removeAllElements();
            try {
                gameOverImage = loadImage(28);
                gameOverShown = true;
                cardStart = System.currentTimeMillis();
            }
            catch (Exception e) {
            }
        }
        else {
            needsLevelInit = true;
        }
    }

    /**
     * Restarting from the current frame number makes the message scroll in from the right edge.
     */
    public void showHudMessage(String s) {
        hudMessage = s;
        hudStartFrame = frameCount;
    }

    /**
     * Stage 11 gets its own story card and music before play; passing 11 shows the ending card,
     * and after it updateFrame shows the final image.
     */
    public void advanceStage() {
        // Past stage 11 needsLevelInit stays false, so no level is loaded while the ending card is
        // up.
        if (++stage > 11) {
            try {
                storyCards = new Image[1];
                storyCards[0] = loadImage(31);
                wrapText(getString(236), textWidth);
                textScroll = 0;
                cardIndex = 0;
                frameCount = 0;
                startPlayer(0, 197, -1, false);
            }
            catch (Exception e) {
            }
        }
        else {
            needsLevelInit = true;
            // A one-card story is used for the boss stage; updateFrame ends card mode after card 0
            // when stage is 11 or more.
            if (stage == 11) {
                storyCards = new Image[1];
                try {
                    storyCards[0] = loadImage(30);
                }
                catch (Exception e) {
                }
                wrapText(getString(235), textWidth);
                textScroll = 0;
                cardIndex = 0;
                startPlayer(0, 197, -1, false);
                frameCount = 0;
            }
        }
    }

    /**
     * Only on stage 11; a cell is added at most once.
     */
    public void markCollected(int cellIndex) {
        if (stage != 11) {
            return;
        }
        boolean isNew = true;
        for (int i = 0; i < firePickups.size(); i++) {
            if (((Integer) firePickups.elementAt(i)).intValue() == cellIndex) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            firePickups.addElement(new Integer(cellIndex));
        }
    }

    /**
     * Writes the fire pickup's animated tile back into both the map data and the visible layer, so
     * the pickup can be collected again.
     */
    public void restoreFirePickups() {
        if (stage != 11) {
            return;
        }
        for (int i = 0; i < firePickups.size(); i++) {
            int cellIndex = ((Integer) firePickups.elementAt(i)).intValue();
            tileLayer.setCell(cellIndex % levelCols, cellIndex / levelCols, tileData[cellIndex] = (byte) animTiles[3][0]);
        }
    }

    /**
     * Advances one frame of game logic: story cards, level changes, end and game-over timing,
     * player physics and tile collisions, shots, enemies, pickups, tile animations and
     * camera-linked parallax. Exceptions inside the main part are swallowed, so a failing frame is
     * dropped silently.
     */
    public void updateFrame(long deltaTime) {
        // Nothing moves while an alert, menu or form is on screen.
        if (midlet.display.getCurrent() != this) {
            return;
        }
        // After reaching the exit, play freezes for 2 seconds before the next stage begins.
        if (endTime != -1) {
            if (System.currentTimeMillis() - endTime < 2000) {
                return;
            }
            endTime = -1;
            advanceStage();
        }
        // frameCount is the game's clock: animations, card timing, blinking and ammo regeneration
        // all divide it.
        frameCount++;
        frameKeys = getKeys();
        // The 0x10000 key selects leftward movement (downAction 2) and 0x20000 rightward (5);
        // 0x40000 requests a jump. They stay set until a key release.
        if ((frameKeys & 0x10000L) > 0) {
            downAction = 2;
        }
        else if ((frameKeys & 0x20000L) > 0) {
            downAction = 5;
        }
        if ((frameKeys & 0x40000L) > 0) {
            upAction = 1;
        }
        // cardIndex other than -1 means a story card is on screen and gameplay is skipped for this
        // frame.
        if (cardIndex != -1) {
            // Fire moves to the next card only after 15 frames, so the slide-in has finished.
            if ((frameKeys & 0x100000L) > 0 && frameCount > 15) {
                // The intro has three cards, 0 to 2, while the boss and ending stories have one.
                if ((stage < 11 && cardIndex == 2)
                        || (stage >= 11 && cardIndex == 0)) {
                    cardIndex = -1;
                    stopSounds();
                    if (stage > 11) {
                        try {
                            saveProgress("", "", "");
                            endImage = loadImage(29);
                            gameCompleted = true;
                            cardStart = System.currentTimeMillis();
                        }
                        catch (Exception e) {
                        }
                    }
                }
                else {
                    // Card text ids run from a base per story: 218 for the intro, 235 for the boss
                    // stage, 236 for the ending, plus the new card index, e.g. 219 for intro card
                    // 1.
                    frameCount = 0;
                    textScroll = 0;
                    int i = 218;
                    if (stage == 11) {
                        i = 235;
                    }
                    else if (stage > 11) {
                        i = 236;
                    }
                    cardIndex++;
                    wrapText(getString(i + cardIndex), textWidth);
                }
            }
            else if ((frameKeys & 0x40000L) > 0) {
                // Up and down scroll the text 4 pixels per frame; the lower limit is the text
                // image height minus the visible text window.
                textScroll = Math.max(textScroll - 4, 0);
            }
            else if ((frameKeys & 0x80000L) > 0) {
                textScroll = Math.min(textLines.size() * (font.getHeight() + 1) - textHeight, textScroll + 4);
            }
            return;
        }
        // A saved game may start on a different stage than the current one.
        if (pendingLevel != -1
                && pendingLevel != stage) {
            stage = pendingLevel;
            needsLevelInit = true;
        }
        if (needsLevelInit) {
            enterLevel(stage);
        }
        try {
            // restartFlag is raised after game over or game completion and ends the game on this
            // frame.
            if (restartFlag) {
                restartFlag = false;
                endGame();
                return;
            }
            // The completion screen shows one of two alerts chosen at random, once, along with
            // writeFiles for the same choice; it then waits for the 0x20 key or 5 seconds.
            if (gameCompleted) {
                if (alertRef == null) {
                    int n = GameMidlet.random(2);
                    showAlert(223 + n);
                    writeFiles(n);
                }
                // While an alert is current the top of this method returns early, so this wait
                // only runs once the canvas is back.
                if ((getKeys() & 0x20L) == 0 &&
                        (cardStart == -1 || System.currentTimeMillis() - cardStart <= 5000)) {
                    return;
                }
                restartFlag = true;
                cardStart = -1;
                return;
            }
            // Everything below runs only during play; the else branch at the end handles the
            // game-over timeout.
            if (!gameOverShown) {
                //check cheat code
                if ((keyHistory & 0xffffffL) == 0x124488L) {
                    advanceStage();
                    keyHistory = 0;
                }
                //update animated tiles
                loopIdx = 0;
                // Floor tiles stepped on advance one tile id per frame until crumbleMax, then
                // become empty and leave the list; loopIdx is stepped back after a removal so the
                // next cell is not skipped. Moving platforms advance right after this.
                while (loopIdx < pressedCells.size()) {
                    cellIdx = ((Integer) pressedCells.elementAt(loopIdx)).intValue();
                    byte tile = tileData[cellIdx];
                    // Comparison is on signed byte values, so the crumble range must sit below
                    // 128.
                    if (tile < crumbleMax) {
                        tileData[cellIdx] = ((byte) (tile + 1));
                    }
                    else {
                        tileData[cellIdx] = ((byte) 0);
                        pressedCells.removeElementAt(loopIdx);
                        loopIdx--;
                    }
                    tileLayer.setCell(cellIdx % levelCols, cellIdx / levelCols, tileData[cellIdx]);
                    loopIdx++;
                }
                //update moving platforms
                for (int t = 0; t < platforms.size(); t++) {
                    ((PatrolMover) platforms.elementAt(t)).advance();
                }
                // Float mode: the player drifts with its own physics, and any held key costs one
                // unit of charge per frame.
                if (floatActive) {
                    long keys = getKeys();
                    // Movement is applied only while it keeps the player inside the level
                    // vertically and its centre inside horizontally.
                    if ((vSpeed > 0 && posY < levelH)
                            || (vSpeed < 0 && posY - playerH > 0)) {
                        posY += vSpeed;
                    }
                    if ((hSpeed > 0 && posX + playerW / 2 < levelW)
                            || (hSpeed < 0 && posX + playerW / 2 > 0)) {
                        posX += hSpeed;
                    }
                    // Every sixth frame vertical speed drifts towards +4 and horizontal speed
                    // decays by one towards zero.
                    if (frameCount % 6 == 0) {
                        if (vSpeed < 4) {
                            vSpeed++;
                        }
                        if (hSpeed < 0) {
                            hSpeed++;
                        }
                        else if (hSpeed > 0) {
                            hSpeed--;
                        }
                    }
                    // Keys steer with speeds limited to 4 in each direction; only up is available
                    // vertically.
                    if ((keys & 0x10000L) > 0 && hSpeed > -4) {
                        hSpeed--;
                    }
                    if ((keys & 0x20000L) > 0 && hSpeed < 4) {
                        hSpeed++;
                    }
                    if ((keys & 0x40000L) > 0 && vSpeed > -4) {
                        vSpeed--;
                    }
                    // Any held key costs fuel, so 16 frames of input empty a full charge.
                    if (keys != 0) {
                        chargeLevel--;
                    }
                    // pressedFire is only raised by a key release, so fire has to be released and
                    // pressed again to end the float.
                    if ((keys & 0x100000L) > 0 && pressedFire) {
                        endFloat();
                        pressedFire = false;
                        return;
                    }
                    // The four diagonal neighbours of the tile at the player's body centre are
                    // probed for walls and platforms.
                    int row = (posY - playerH / 2) / tileHeight;
                    int col = (posX + playerW / 2) / tileWidth;
                    // Rows below 0 or columns outside the map depend on how MapLayer.getCell
                    // handles them.
                    int floatCollisionCandidates[][] = new int[][]{
                                {col - 1, row - 1},
                                {col + 1, row - 1},
                                {col - 1, row + 1},
                                {col + 1, row + 1},};
                    for (int t = 0; t < floatCollisionCandidates.length; t++) {
                        if (tileLayer.getCell(
                                floatCollisionCandidates[t][0],
                                floatCollisionCandidates[t][1]) >= solidMin
                                && tileLayer.getCell(
                                floatCollisionCandidates[t][0],
                                floatCollisionCandidates[t][1]) <= solidMax) {
                            endFloat();
                            break;
                        }
                        // A platform counts when its tile row matches and its span covers the
                        // probed column.
                        for (int tt = 0; tt < platforms.size(); tt++) {
                            PatrolMover m = (PatrolMover) platforms.elementAt(tt);
                            if (m.posX / tileWidth <= floatCollisionCandidates[t][0]
                                    && (m.posX + m.spriteWidth) / tileWidth >= floatCollisionCandidates[t][0]
                                    && m.posY / tileHeight == floatCollisionCandidates[t][1]) {
                                endFloat();
                                break;
                            }
                        }
                    }
                    // The float ends after 5 seconds or when charge runs out; from 3 seconds on,
                    // the bubble sprite blinks two frames out of four as a warning.
                    long u = System.currentTimeMillis() - floatStart;
                    if (chargeLevel == 0 || System.currentTimeMillis() - floatStart > 5000) {
                        endFloat();
                    }
                    if (u > 3000) {
                        floatSprite.setVisible(frameCount % 4 < 2);
                    }
                }
                else {
                    // Normal movement for walking, jumping, dying and shooting.
                    long currentKeys = getKeys();
                    // The level title moves up 8 pixels per frame, pauses for a second once it
                    // reaches the middle of the play area and then continues until it is fully
                    // above the screen.
                    if (bannerVisible) {
                        if (titleFallStart == -1
                                || System.currentTimeMillis() - titleFallStart >= 1000) {
                            titleY -= 8;
                        }
                        // titleFallStart is set only once, so the pause happens a single time.
                        if (titleY <= cameraBottom / 2 - font.getHeight() && titleFallStart == -1) {
                            titleFallStart = System.currentTimeMillis();
                        }
                        // The banner is two text lines plus padding high, so this is the point
                        // where it has left the screen.
                        if (titleY < -(2 * font.getHeight() + 5 + 2)) {
                            bannerVisible = false;
                        }
                    }
                    // Sequence 1 is the float bubble's closing animation; when it ends, the sprite
                    // leaves the effect layer.
                    if (floatSprite.getSequence() == 1 && floatSprite.isSequenceEnd()) {
                        removeFromLayer(effectLayer, floatSprite);
                    }
                    else {
                        floatSprite.update(deltaTime);
                    }
                    //update player position
                    if (!grounded && vSpeed < maxVertSpeed) {
                        // A float queued by a ground bounce starts exactly when upward speed
                        // equals -maxVertSpeed and ends this frame's update.
                        if (vSpeed == -maxVertSpeed && floatQueued) {
                            startFloat();
                            return;
                        }
                        // Gravity adds 2 per frame and is capped at maxVertSpeed.
                        vSpeed += 2;
                        if (vSpeed > maxVertSpeed) {
                            vSpeed = maxVertSpeed;
                        }
                    }
                    // Vertical motion is applied before collision handling, which then pushes the
                    // player back out of floors and ceilings.
                    posY += vSpeed;
                    // During the death fall only the sprite moves; it falls faster up to 10 per
                    // frame until its top leaves the play area on screen.
                    if (playerState == 5) { //death animation
                        player.setPosition(posX + playerW / 2, posY);
                        if (vSpeed < 10) {
                            vSpeed += 2;
                        }
                        // posY - playerH + cameraY is the sprite's top in screen coordinates.
                        if ((posY - playerH + cameraY) > cameraBottom) {
                            loseAndRespawn();
                        }
                        return;
                    }
                    if (playerState != 5) {
                        // Holding fire with weapon 4 starts a float in the air or, on the ground,
                        // jumps and queues one; other weapons build charge up to 16 while fire is
                        // held.
                        if ((currentKeys & 0x100000L) > 0 && pressedFire) {
                            if (weaponSel == 4) {
                                if (!floatActive) {
                                    if (!grounded) {
                                        startFloat();
                                    }
                                    else {
                                        bounce(false);
                                        floatQueued = true;
                                    }
                                    pressedFire = false;
                                    return;
                                }
                            }
                            else if (chargeLevel < 16) {
                                // The charge is spent when the shot is created below, raising its
                                // speed by chargeLevel * 2 / 3.
                                chargeLevel++;
                            }
                        }
                        // Horizontal motion first, then friction: when neither direction key is
                        // held and the player is not moving vertically, speed drops by 2 per frame
                        // towards zero.
                        posX += hSpeed;
                        if ((currentKeys & 0x30000L) == 0) {
                            if (hSpeed > 0 && vSpeed == 0) {
                                hSpeed = Math.max(0, hSpeed - 2);
                            }
                            if (hSpeed < 0 && vSpeed == 0) {
                                hSpeed = Math.min(0, hSpeed + 2);
                            }
                        }
                        // horizontal out of range
                        if (posX < 2) {
                            // The player is kept 2 pixels from the left edge and a tile plus half
                            // a body from the right edge.
                            posX = 2;
                        }
                        else if (posX + playerW / 2 + tileWidth > levelW) {
                            posX = levelW - 1 - playerW / 2 - tileWidth;
                        }

                        // Switches to the standing sequence once movement stops, unless the player
                        // is firing, already standing, in an idle animation or in the air
                        // sequence; the stop shows a dust puff.
                        if (hSpeed == 0 && vSpeed == 0
                                && player.getSequence() != 3 + facingDir * 4
                                && player.getSequence() < 10
                                && player.getSequence() != 1 + facingDir * 4
                                && ((facingDir == 0 && player.getSequence() != 2)
                                || (facingDir == 1 && player.getSequence() != 2 + facingDir * 4))) {
                            showDust();
                            player.setSequence(2 + facingDir * 4);
                        }
                        // Walking speed is normalised to exactly walkSpeed in the direction of
                        // travel whenever the walk animation starts.
                        if (hSpeed != 0 && vSpeed == 0
                                && player.getSequence() != 0 + facingDir * 4 && player.getSequence() != 3 + facingDir * 4) {
                            player.setSequence(0 + facingDir * 4);
                            hSpeed = hSpeed / Math.abs(hSpeed) * walkSpeed;
                        }
                    }
                    // Tile collision only runs inside the level and below its top two rows;
                    // elsewhere the player is treated as airborne.
                    if (posX + playerW / 2 < levelW && posY < levelH
                            && posX + playerW / 2 > 0 && posY > 2 * tileHeight) {
                        // Offset of the feet inside their tile row; 0 means the feet are exactly
                        // on a tile boundary.
                        dyCheck = (posY - 1) % tileHeight;
                        wasGrounded = grounded;
                        grounded = false;

                        // The body cell is the tile at the player's horizontal centre in the row
                        // just above the feet line; with tileHeight 16 and posY 48 that is row 2,
                        // covering pixels 32 to 47.
                        cellIdx = (posX + playerW / 2) / tileWidth + (posY / tileHeight - 1) * levelCols;
                        cellTile = tileLayer.getCell(cellIdx % levelCols, cellIdx / levelCols);
                        // The cell above the body is checked too, so thorns at head height also
                        // kill.
                        aboveTile =
                                tileLayer.getCell(cellIdx % levelCols, Math.max(0, cellIdx / levelCols - 1));
                        // Thorn or spike tiles touching the body, or thorns above it, kill at
                        // once.
                        if ((cellTile >= thornMin && cellTile <= thornMax)
                                || (cellTile >= spikeMin && cellTile <= spikeMax)
                                || (aboveTile >= thornMin && aboveTile <= thornMax)) {
                            killPlayer();
                            return;
                        }
                        // A checkpoint becomes the animTiles[9] tile, and its map entry is cleared
                        // so it triggers once; its cell is then saved as the respawn point.
                        if (cellTile == checkpointTile) {
                            tileLayer.setCell(cellIdx % levelCols, cellIdx / levelCols,
                                    animTiles[9][0]);
                            tileData[cellIdx] = 0;
                            showHudMessage(checkpointText);
                            //save progress
                            saveProgress("" + stage, "" + (cellIdx % levelCols), "" + (cellIdx / levelCols));
                        }
                        // Cells below animTiles[1][0], other than the used-checkpoint tile, are
                        // pickups; the map entry is cleared before onTileHit so the pickup is
                        // taken once.
                        if (cellTile < animTiles[1][0] && cellTile != animTiles[9][0]) {
                            tileData[cellIdx] = ((byte) 0);
                            onTileHit(cellTile, cellIdx);
                        }
                        // The cell above the body collects pickups as well, guarded against
                        // reaching above row 0.
                        if (aboveTile < animTiles[1][0] && aboveTile != animTiles[9][0] && cellIdx - levelCols >= 0) {
                            tileData[cellIdx - levelCols] = ((byte) 0);
                            onTileHit(aboveTile, cellIdx - levelCols);
                        }
                        // The exit range is compared unsigned so exit tiles above 127 work. It
                        // completes the level only with the star and no type-0 enemies left;
                        // otherwise a HUD message explains what is missing.
                        if ((cellTile & 255) >= (exitMin & 255) && (cellTile & 255) <= (exitMax & 255)) {
                            // Reaching the exit with the star and no enemies left plays the finish
                            // sound and starts endTime's 2 second wait.
                            if (starActive) {
                                if (enemyCount == 0) {
                                    playSound(0, 195);
                                    endTime = System.currentTimeMillis();
                                }
                                else {
                                    showHudMessage(enemiesLeftText);
                                }
                            }
                            else if (hudMessage.equals("")) {
                                // The no-star hint is only shown when no other message is
                                // scrolling.
                                showHudMessage(noStarText);
                            }
                        }
                        else if (cellTile == bouncePadTile) {
                            // A bounce pad snaps the feet to the bottom of its row and launches a
                            // strong jump, then animates: the loop near the end of this method
                            // shows 76, 75 and 74 for four frames each and drops the pad once 12
                            // frames have passed.
                            posY = ((cellIdx / levelCols + 1) * tileHeight);
                            bounce(true);
                            tileLayer.setCell(cellIdx % levelCols, cellIdx / levelCols, checkpointTile + 3);
                            bouncePads.addElement(new Integer(cellIdx));
                            bouncePads.addElement(new Long(frameCount));
                        }
                        // check if rising or falling
                        if (vSpeed > -1) {
                            // While falling or standing, floor checks run when the feet are on a
                            // tile boundary, when this frame's fall would cross one, or while
                            // riding a platform.
                            if (dyCheck == 0 || dyCheck < vSpeed || onPlatform) {
                                // Two columns are probed, the body column and the next one; facing
                                // left probes the right-hand column first.
                                for (int t = 0; t < 2 && !grounded; t++) {
                                    // The cell is in the row starting at the feet line, i.e. the
                                    // tile the player stands on.
                                    cellIdx = (posX + playerW / 2) / tileWidth + posY / tileHeight * levelCols + (facingDir == 0 ? 1 - t : t);
                                    cellTile = tileData[cellIdx];
                                    if ((cellTile >= spikeMin && cellTile <= spikeMax)
                                            || (cellTile >= thornMin && cellTile <= thornMax)) {
                                        killPlayer();
                                        return;
                                    }
                                    // Solid tiles and frozen bubbles (collision 1) both support
                                    // the player.
                                    grounded = (cellTile >= solidMin && cellTile <= solidMax)
                                            || collisionData[cellIdx] == 1;
                                    // Carries over the previous frame's platform state only while
                                    // no tile supports the player.
                                    onPlatform = onPlatform && !grounded;
                                    if (grounded) {
                                        // levelW / tileWidth is the column count, so this reads
                                        // the cell one row above the floor tile; when it is solid
                                        // too, posX is moved right by the absolute speed.
                                        byte tmp = tileData[cellIdx - levelW / tileWidth];
                                        if (tmp >= solidMin && tmp <= solidMax) {
                                            posX += hSpeed < 0 ? -hSpeed : hSpeed;
                                        }
                                    }
                                    // Standing on a platform from the last frame moves the player
                                    // with the platform's vertical step.
                                    if (onPlatform) {
                                        onPlatform = false;
                                        PatrolMover f = (PatrolMover) platforms.elementAt(platformIdx);
                                        posY += f.deltaY;
                                        platformIdx = -1;
                                    }
                                    for (int tt = 0; tt < platforms.size(); tt++) {
                                        // A platform catches the player when its top lies within
                                        // the fall distance below the feet and the body centre
                                        // overlaps its span, widened by the horizontal speed; the
                                        // player is snapped onto it and all speed is dropped.
                                        PatrolMover f =
                                                (PatrolMover) platforms.elementAt(tt);
                                        // The vertical window reaches down vSpeed + 3 pixels and
                                        // up twice the platform sprite height plus the fall
                                        // distance.
                                        if (posY + 3 + vSpeed > f.posY && posY - 3 - vSpeed - f.sprite.getHeight() * 2 < f.posY && posX + playerW / 2 + Math.abs(hSpeed) >= f.posX && posX + playerW / 2 - Math.abs(hSpeed) <= f.posX + f.spriteWidth) {
                                            onPlatform = true;
                                            grounded = true;
                                            // While the platform is not pausing, the player is
                                            // carried one platform step horizontally.
                                            posX += f.pauseLeft == 0 ? f.stepX * f.direction : 0;
                                            posY = f.posY + 1;
                                            platformIdx = tt;
                                            // Setting tt past any realistic platform count ends
                                            // the loop after the first hit.
                                            tt = 100;
                                            dyCheck = 0;
                                            vSpeed = 0;
                                            hSpeed = 0;
                                            // The platform's speed is remembered and added to the
                                            // next jump by bounce.
                                            carryVX = f.deltaX;
                                            carryVY = f.deltaY;
                                        }
                                    }
                                    // Standing on ordinary ground cancels any platform carry.
                                    if (grounded && !onPlatform) {
                                        carryVX = 0;
                                        carryVY = 0;
                                    }
                                    // Subtracting the offset snaps the feet up to the tile
                                    // boundary, e.g. dyCheck 5 moves the player up 5 pixels.
                                    if (grounded && dyCheck > 0) {
                                        posY -= dyCheck;
                                        hSpeed = 0;
                                    }
                                    if (grounded) {
                                        // Landing from the air sequence shows dust and switches to
                                        // standing.
                                        if (player.getSequence() == 1 + facingDir * 4 && !wasGrounded) {
                                            showDust();
                                            player.setSequence(2 + facingDir * 4);
                                        }
                                        vSpeed = 0;
                                        // A crumble floor tile is registered once; its original
                                        // tile is stored in the upper bits of pressedHistory so a
                                        // respawn can restore it.
                                        if (cellTile >= crumbleMin && cellTile <= crumbleMax
                                                && pressedCells.indexOf(new Integer(cellIdx)) == -1) {
                                            pressedCells.addElement(new Integer(cellIdx));
                                            pressedHistory.addElement(new Integer(cellIdx + (cellTile << 16)));
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // upward motion
                            onPlatform = false;
                            // While rising, the head point at posY - playerH + feetOffset is
                            // probed when it is still inside the level.
                            if ((posY - playerH + feetOffset) > 0) {
                                // The same cell is read from both maps to catch solid tiles and
                                // breakable blocks.
                                cellTile = tileData[(posX + playerW / 2) / tileWidth + (posY - playerH + feetOffset) / tileHeight * levelCols];
                                byte cellCollisionTile = collisionData[(posX + playerW / 2) / tileWidth + (posY - playerH + feetOffset) / tileHeight * levelCols];
                                if ((cellTile >= solidMin && cellTile <= solidMax)
                                        || cellCollisionTile == 2) {
                                    // A breakable block hit from below shows tile 29 and joins
                                    // crumblingCells, a "10" pops up at the block, and its
                                    // collision mark is cleared so it only triggers once.
                                    if (cellCollisionTile == 2) {
                                        tileLayer.setCell((posX + playerW / 2) / tileWidth, (posY - playerH + feetOffset) / tileHeight, 29);
                                        crumblingCells.addElement(new Integer((posX + playerW / 2) / tileWidth + (posY - playerH + feetOffset) / tileHeight * levelCols));
                                        floatingTexts.addElement(new FloatingText((posX + playerW / 2) / tileWidth * tileWidth + tileWidth / 2, (posY - playerH + feetOffset) / tileHeight * tileHeight, "10", true, 1000));
                                        collisionData[(posX + playerW / 2) / tileWidth + (posY - playerH + feetOffset) / tileHeight * levelCols] = 0;
                                    }
                                    vSpeed = 0;
                                    // stuckFlag makes isSolidAt ignore walls until the player is
                                    // grounded again.
                                    stuckFlag = true;
                                    // The head is pushed down to the next tile boundary, e.g. head
                                    // y 37 with tileHeight 16 moves down 11 to 48.
                                    posY += tileHeight - (posY - playerH + feetOffset) % tileHeight;
                                }
                            }
                        }
                        // horizontal collision detection
                        if (hSpeed >= 0) {
                            // Moving right or standing still probes the tile at the right edge of
                            // the body, one row above the feet.
                            cellIdx = (posX + playerW) / tileWidth + ((posY - 1) / tileHeight - 1) * levelCols;
                            if (isSolidAt(cellIdx)) {
                                hSpeed = 0;
                                // Backs the right edge up to just before the tile; with tileWidth
                                // 16 and a right edge at 50, posX drops by 2 + 1 = 3.
                                posX -= (posX + playerW) % tileWidth + 1;
                            }
                        }
                        // Moving left or standing still probes the tile at the left edge.
                        if (hSpeed <= 0) {
                            cellIdx = posX / tileWidth + ((posY - 1) / tileHeight - 1) * levelCols;
                            if (isSolidAt(cellIdx)) {
                                hSpeed = 0;
                                // Moves the left edge forward to the next tile boundary; posX 35
                                // with tileWidth 16 gains 13 and becomes 48.
                                posX -= posX % tileWidth - tileWidth;
                            }
                        }
                    }
                    else {
                        // Outside the checked area there is never support, so the player keeps
                        // falling.
                        grounded = false;
                    }
                    // Landing ends a jump and drops a pending jump request, so a held jump key
                    // does not bounce again at once.
                    if (grounded) {
                        if (jumping) {
                            upAction = 0;
                        }
                        jumping = false;
                    }
                    //horizontal acceleration depending on direction
                    if (grounded && !shooting) {
                        //do bounce on jump pressed
                        if (1 == upAction) {
                            // On the ground, a jump request bounces; direction keys accelerate by
                            // hAccel up to walkSpeed unless isSolidAt reports a wall at the body
                            // centre, and they set facing and the walk or air sequence.
                            bounce(false);
                        }
                        if (2 == downAction) {
                            // The probe uses the row above the feet, nudged by 2 pixels, at the
                            // body's centre column.
                            cellIdx = (posX + playerW / 2) / tileWidth + ((posY - 2) / tileHeight - 1) * levelCols;
                            if (!isSolidAt(cellIdx)) {
                                hSpeed -= hAccel;
                                dyCheck = -walkSpeed;
                                if (hSpeed < dyCheck) {
                                    hSpeed = dyCheck;
                                }
                            }
                            facingDir = 0;
                            if (jumping) {
                                player.setSequence(1 + facingDir * 4);
                            }
                            else if (player.getSequence() != 0 + facingDir * 4) {
                                player.setSequence(0 + facingDir * 4);
                            }
                            lastDir = facingDir;
                        }
                        else if (5 == downAction) {
                            cellIdx = (posX + playerW / 2) / tileWidth + ((posY - 2) / tileHeight - 1) * levelCols;
                            if (!isSolidAt(cellIdx)) {
                                hSpeed += hAccel;
                                dyCheck = walkSpeed;
                                if (hSpeed > dyCheck) {
                                    hSpeed = dyCheck;
                                }
                            }
                            facingDir = 1;
                            if (jumping) {
                                player.setSequence(1 + facingDir * 4);
                            }
                            else if (player.getSequence() != 0 + facingDir * 4) {
                                player.setSequence(0 + facingDir * 4);
                            }
                            lastDir = facingDir;
                        }
                    }
                    else { //in-air acceleration
                        // In the air, direction keys change speed by 2 up to 4 and turn the
                        // player, but the walking limits do not apply.
                        if (2 == downAction) {
                            hSpeed -= 2;
                            if (hSpeed < -4) {
                                hSpeed = -4;
                            }
                            facingDir = 0;
                        }
                        else if (5 == downAction) {
                            hSpeed += 2;
                            if (hSpeed > 4) {
                                hSpeed = 4;
                            }
                            facingDir = 1;
                        }

                        // Any airborne player not firing shows the air sequence for its facing.
                        if (!grounded && player.getSequence() != 3 + facingDir * 4) {
                            player.setSequence(1 + facingDir * 4);
                        }
                    }
                    //shoot if fire is pressed
                    if (fireRequested && !shooting && ammo[weaponSel] != 0) {
                        // fireRequested is raised when fire is released; a shot needs a free
                        // moment (not already shooting) and ammo other than 0, so slots 0 and 4
                        // with -1 always fire.
                        playerState = 1001;
                        fireRequested = false;
                        player.setSequence(3 + facingDir * 4);
                        shot = new AnimatedSprite(shotTemplate);
                        shot.setSequence(weaponSel);
                        shot.setVisible(true);
                        // Shots start at the body's mid height and beside the player on the facing
                        // side; weapon 2 is snapped to the middle of its tile row.
                        int shotY = posY - playerH / 2;
                        shot.setPosition(
                                facingDir == 0 ?
                                posX - shot.getFrameWidth() - playerW / 2 : posX + playerW / 2,
                                weaponSel == 2 ? (shotY / tileHeight) * tileHeight + shot.getFrameHeight() / 2 : shotY);
                        // Shot speed 6 plus two thirds of the charge, signed by facing; a full
                        // charge of 16 gives 6 + 10 = 16 pixels per step.
                        Spring s = new Spring(shot.getX(), shot.getY(), facingDir == 0 ? -(6 + chargeLevel * 2 / 3) : 6 + chargeLevel * 2 / 3, weaponSel);
                        chargeLevel = 0;
                        springs.addElement(s);
                        addToLayer(shotLayer, shot);
                        shooting = true;
                        // Only slots 1, 2 and 3 consume ammo.
                        if (weaponSel == 3 || weaponSel == 1 || weaponSel == 2) {
                            ammo[weaponSel]--;
                            // An empty slot other than 2 is locked again and selection moves to
                            // the next unlocked slot; slot 0 is always unlocked, so the search
                            // ends.
                            if (ammo[weaponSel] == 0 && weaponSel != 2) {
                                bubbleUnlocked[weaponSel] = false;
                                // Wrapping modulo 5 tries each slot in turn after the current one.
                                while (!bubbleUnlocked[weaponSel = (weaponSel + 1) % 5]) {/* empty */}
                                if (weaponSel == 3) {
                                    restoreFirePickups();
                                }
                            }
                            // The new ammo count pops up over the HUD slot; slot 2, which refills
                            // itself, gets no pop-up.
                            if (weaponSel != 2) {
                                floatingTexts.addElement(new FloatingText(hudSlots[weaponSel][0] + hudSlots[weaponSel][2] / 2, hudSlots[weaponSel][1] + cameraBottom + hudSlots[weaponSel][3] / 2, "" + ammo[weaponSel], false, 500));
                            }
                        }
                    }
                    // check death
                    if (posY > levelH && playerState != 5) {
                        // Falling below the level bottom kills the player.
                        killPlayer();
                    }
                    // select appropriate sprite according to state
                    if (playerState != 5) {
                        // playerState follows motion: 0 or 1 for ground movement left or right; in
                        // the air 6 + facingDir * 2, plus 1 while falling, so 6 to 9.
                        if (grounded) {
                            if (hSpeed > 0) {
                                playerState = 1;
                            }
                            else if (hSpeed < 0) {
                                playerState = 0;
                            }
                        }
                        else {
                            playerState = 6 + facingDir * 2 + (vSpeed > 0 ? 1 : 0);
                        }
                    }
                }
                // The sprite position is refreshed every frame from the physics position, even
                // when nothing moved.
                player.setPosition(posX + playerW / 2, posY - 1);
                player.update(deltaTime);
                // After death only the sprite and its fall are updated.
                if (playerState == 5) {
                    return;
                }
                // Solid ground ends the wall-ignoring state started by a ceiling hit.
                if (grounded) {
                    stuckFlag = false;
                }
                for (int t = 0; t < layerSize(shotLayer); t++) {
                    // springs[t] drives shot sprite t; its step returns whether the shot is still
                    // moving on.
                    AnimatedSprite p = getLayerItem(shotLayer, t);
                    Spring s = ((Spring) springs.elementAt(t));
                    boolean active = s.step(frameCount);
                    p.setPosition(s.x, p.getY());
                    // The tile under the shot is read unsigned; tiles with ids 1 to bubbleMax - 1
                    // pause it, and a pause, once set, stays.
                    int cellVal = tileData[s.y / tileHeight * levelCols + s.x / tileWidth] & 255;
                    if (!s.paused) {
                        s.paused = cellVal < bubbleMax && cellVal > 0;
                    }
                    // A finished shot first switches to its pop animation, 7 for the fire kind and
                    // 6 otherwise; when that animation ends, the shot, its spring and its
                    // collision mark are removed together so indices stay paired.
                    if (!s.isActive()) {
                        if (p.getSequence() != 6 && p.getSequence() != 7) {
                            p.setSequence(s.kind == 3 ? 7 : 6);
                            // The freezing kind was hidden while it sat as a block, so it is shown
                            // again and its overlay tile cleared.
                            if (s.kind == 2) {
                                p.setVisible(true);
                                overlayLayer.setCell(s.x / tileWidth, s.y / tileHeight, 0);
                            }
                        }
                        else if (p.isSequenceEnd()) {
                            // t is stepped back after the removal so the next shot is not skipped.
                            removeLayerItem(shotLayer, t);
                            p = null;
                            springs.removeElementAt(t--);
                            collisionData[s.x / tileWidth + s.y / tileHeight * levelCols] = 0;
                        }
                    }
                    else if (!active && s.kind == 2) {
                        // When a freezing shot stops it turns into a block the player can stand
                        // on: overlay tile, collision mark 1, hidden sprite snapped to the tile
                        // centre and the spring moved with it.
                        overlayLayer.setCell(s.x / tileWidth, s.y / tileHeight, overlayTileId);
                        collisionData[s.y / tileHeight * levelCols + s.x / tileWidth] = 1;
                        p.setVisible(false);
                        p.setPosition(s.x / tileWidth * tileWidth + shot.getFrameWidth() / 2, s.y / tileHeight
                                * tileHeight + shot.getFrameHeight() / 2);
                        s.x = p.getX();
                        s.y = p.getY();
                    }
                    if (p != null) {
                        p.update(deltaTime);
                    }
                }
                //update walkers animation & coordinates
                for (int t = 0; t < layerSize(walkerLayer); t++) {
                    // Each walker moves itself and its sprite copies the new position.
                    TileWalker g = (TileWalker) walkers.elementAt(t);
                    g.move();
                    getLayerItem(walkerLayer, t).setPosition(g.posX, g.posY);
                }
                // A floating text whose update returns false has expired and is removed.
                for (int t = 0; t < floatingTexts.size(); t++) {
                    if (!((FloatingText) floatingTexts.elementAt(t)).update()) {
                        floatingTexts.removeElementAt(t--);
                    }
                }
                // Dust stays at the feet while its animation runs and hides itself at the end.
                if (dustSprite.isVisible()) {
                    dustSprite.setPosition(posX + playerW / 2, posY - 2);
                    dustSprite.update(deltaTime);
                    dustSprite.setVisible(!dustSprite.isSequenceEnd());
                }
                // groundTicks counts frames spent on the ground or dying.
                if (grounded || playerState == 5) {
                    groundTicks++;
                }
                // Sequences 3 and 7 are the firing animations for each facing; when one ends,
                // firing may start again and the player returns to standing or the air pose.
                if ((player.getSequence() == 3 || player.getSequence() == 7) && player.isSequenceEnd()) {
                    shooting = false;
                    if (grounded) {
                        player.setSequence(2 + facingDir * 4);
                        playerState = 2;
                    }
                    else {
                        player.setSequence(1 + facingDir * 4);
                    }
                }
                // Enemies are updated one by one: released if a bubble hold has ended, removed
                // when update reports finished, then checked against the player and every shot.
                loopIdx = 0;
                while (loopIdx < enemies.size()) {
                    Enemy m = (Enemy) enemies.elementAt(loopIdx);
                    // An inactive enemy still marked as caught is freed from its bubble.
                    if (!m.active && m.caught) {
                        m.catchInBubble(false, null, null);
                    }
                    // The labelled block lets a collected enemy skip the shot checks.
                    checks:
                    {
                        // Removing the boss, type 11, advances the stage.
                        if (!m.update(deltaTime)) {
                            enemies.removeElementAt(loopIdx--);
                            removeFromLayer(effectLayer, m.sprite);
                            // loopIdx is stepped back so the following enemy, now at this index,
                            // is still processed.
                            if (m.type == 11) {
                                advanceStage();
                            }
                        }
                        else {
                            // Touching the player is ignored for type 11 while it shows sequence 6
                            // + facing.
                            if (m.sprite.overlaps(player, true) && (m.type != 11 || m.sprite.getSequence() != 6 + m.facing)) {
                                // A caught enemy other than type 0 is collected by touch: enemy,
                                // bubble sprite and spring are removed and a walker reward spawns
                                // in its place.
                                if (m.caught) {
                                    if (m.type != 0) {
                                        enemies.removeElementAt(loopIdx--);
                                        removeFromLayer(shotLayer, m.bubbleSprite);
                                        removeFromLayer(effectLayer, m.sprite);
                                        springs.removeElement(m.bubble);
                                        // Breaking out skips the shot checks for an enemy that no
                                        // longer exists.
                                        spawnAt(m.bubbleSprite);
                                        break checks;
                                    }
                                }
                                else if (m.type != 9) {
                                    // Touching an uncaught enemy kills, except type 9.
                                    killPlayer();
                                    return;
                                }
                            }
                            //check for collision with shot object
                            if ((m.type != 1 || m.sprite.getSequence() <= 1) && m.type != 10) {
                                // Pending removals are applied first so the springs and shotLayer
                                // indices stay paired during the loop below.
                                while (pendingShotRemovals.size() > 0) {
                                    int index = springs.indexOf(pendingShotRemovals.elementAt(0));
                                    removeLayerItem(shotLayer, index);
                                    springs.removeElementAt(index);
                                    pendingShotRemovals.removeElementAt(0);
                                }
                                // Each shot can hit this enemy once: it must be moving, not
                                // locked, not the freezing kind, and the enemy must not be caught
                                // or of type 9.
                                for (int i = 0; i < springs.size(); i++) {
                                    Spring s = (Spring) springs.elementAt(i);
                                    shot = getLayerItem(shotLayer, i);
                                    // Each spring is paired with the shot sprite at the same
                                    // index.
                                    if (s.isActive() && s.velocity != 0 && !s.locked && !m.caught && shot.overlaps(m.sprite, true) && s.kind != 2
                                            && m.type != 9) {
                                        // Non-fire shots catch enemies; the boss is not affected
                                        // by them.
                                        if (s.kind != 3) {
                                            if (m.type != 11) {
                                                m.sprite.setSequence(2);
                                                // The split kind spawns a second, slower copy moving
                                                // 2 pixels per step in the same direction.
                                                if (s.kind == 1) {
                                                    Spring e = new Spring(s);
                                                    // 2 * v / |v| keeps the sign and sets the size to 2.
                                                    e.velocity = 2 * s.velocity / Math.abs(s.velocity);
                                                    springs.addElement(e);
                                                    AnimatedSprite w = new AnimatedSprite(shot);
                                                    w.setPosition(shot.getX(), shot.getY());
                                                    w.setSequence(e.kind);
                                                    addToLayer(shotLayer, w);
                                                }
                                                // Enemies other than type 0 are sealed inside the
                                                // shot, which becomes a bubble holding them.
                                                if (m.type != 0) {
                                                    shot.setSequence(5); //frozen
                                                    shot.setPosition(m.sprite.getX(), s.y);
                                                    m.catchInBubble(true, s, shot);
                                                }
                                                else {
                                                    // Type 0 enemies count towards the exit; when the
                                                    // last one is caught a message announces it.
                                                    m.sprite.setSequence(2 + GameMidlet.random(2));
                                                    if (--enemyCount == 0) {
                                                        showHudMessage(getString(238));
                                                    }
                                                    m.caught = true;
                                                    s.paused = true;
                                                }
                                            }
                                        }
                                        else if (shot.getSequence() != 7) {
                                            // A fire shot explodes on contact, then stops.
                                            shot.setSequence(7); //explosion sequence
                                            if (m.type == 0) {
                                                m.sprite.setSequence(2 + GameMidlet.random(2));
                                                if (--enemyCount == 0) {
                                                    showHudMessage(getString(238));
                                                }
                                                m.caught = true;
                                            }
                                            else if (m.type == 11) {
                                                // The boss takes a hit; at zero health it releases
                                                // five walker rewards scattered around it, once,
                                                // guarded by pendingRemoval.
                                                if (m.hit() == 0
                                                        && !m.pendingRemoval) {
                                                    for (int e = 0; e < 5; e++) {
                                                        spawnSprite(
                                                                m.posX - 20 + GameMidlet.random(40),
                                                                m.posY - 5 - GameMidlet.random(20));
                                                    }
                                                    m.pendingRemoval = true;
                                                }
                                            }
                                            else {
                                                // Other enemies are destroyed and leave a walker
                                                // reward.
                                                enemies.removeElementAt(loopIdx--);
                                                removeFromLayer(effectLayer, m.sprite);
                                                spawnAt(shot);
                                            }
                                            // Zero velocity makes the shot ignored by later
                                            // checks.
                                            s.velocity = 0;
                                        }
                                        else if (shot.isSequenceEnd()) {
                                            // An explosion whose animation has ended is removed
                                            // and the index stepped back.
                                            removeFromLayer(shotLayer, shot);
                                            springs.removeElementAt(i--);
                                        }
                                        // Locking marks the shot as already used against an enemy.
                                        s.locked = true;
                                    }
                                }
                            }
                        }
                    }
                    loopIdx++;
                }
                //check for collision with walker enemies
                for (int t = 0; t < walkers.size(); t++) {
                    // Walkers are collected by touch once clear of walls, scoring (1 + sequence) *
                    // 30, so 30 to 240 for sequences 0 to 7.
                    TileWalker g = (TileWalker) walkers.elementAt(t);
                    if (player.overlaps(getLayerItem(walkerLayer, t), true) && g.clearOfWalls) {
                        // The walker object is removed before the sprite, but the sprite is still
                        // read at index t to compute the points, and only then removed, keeping
                        // both lists aligned.
                        walkers.removeElementAt(t);
                        int points = (1 + getLayerItem(walkerLayer, t).getSequence()) * 30;
                        floatingTexts.addElement(new FloatingText(g.posX, g.posY - 5, "" + points, true, 1000));
                        score += points;
                        removeLayerItem(walkerLayer, t--);
                    }
                }
                // Every animated tile cycles through four frames starting at its base, each frame
                // shown for two game frames.
                loopIdx = 0;
                while (loopIdx < animTiles.length) {
                    tileLayer.setAnimatedTile(
                            animTiles[loopIdx][0], animTiles[loopIdx][1] + (int) (frameCount / 2) % 4);
                    loopIdx++;
                }
                // The overlay's frozen-bubble tile cycles like item row 4.
                overlayLayer.setAnimatedTile(overlayTileId, animTiles[4][1] + (int) (frameCount / 2) % 4);
                // process crumbling blocks
                if (frameCount % 2 == 0) {
                    // On every other frame, blocks broken from below step through tiles from 29 to
                    // 32; once at 32 the map keeps 32 and the cell leaves the list, about eight
                    // frames in all.
                    for (int i = 0; i < crumblingCells.size(); i++) {
                        int cellIndex = ((Integer) crumblingCells.elementAt(i)).intValue();
                        if (tileLayer.getCell(cellIndex % levelCols, cellIndex / levelCols) < 32) {
                            tileLayer.setCell(cellIndex % levelCols,
                                    cellIndex / levelCols, tileLayer.getCell(cellIndex % levelCols, cellIndex / levelCols) + 1);
                        }
                        else {
                            // The map only gets the final tile here; until then it held 0 since
                            // loadLevel cleared breakable cells.
                            tileData[cellIndex] = 32;
                            crumblingCells.removeElementAt(i--);
                        }
                    }
                }
                // bouncePads holds pairs, so the loop runs over half its size; each pad shows 76,
                // 75 and 74 for four frames each from its trigger frame and is dropped at the
                // twelfth.
                for (int i = 0; i < bouncePads.size() / 2; i++) {
                    int cellIndex = ((Integer) bouncePads.elementAt(i * 2)).intValue();
                    long tm = ((Long) bouncePads.elementAt(i * 2 + 1)).longValue();
                    tileLayer.setCell(cellIndex % levelCols, cellIndex / levelCols,
                            bouncePadTile + 3 - (int) (frameCount - tm) / 4);
                    // Removing the pair and stepping i back keeps the next pair in place.
                    if ((frameCount - tm) / 4 == 3) {
                        for (int u = 0; u < 2; u++) {
                            bouncePads.removeElementAt(i * 2);
                        }
                        i--;
                    }
                }
                //parallax scrolling follows the camera
                backdropY = (backdrop.getHeight() - cameraBottom) * cameraY / (levelH - cameraBottom);
                // Like backdropY just above, each layer's offset is the camera position scaled by
                // the ratio of what it can scroll to what the level can scroll; with a scroll
                // range of 100, a level range of 500 and cameraY -250, the offset is -50. Heights
                // use 90 and 80 percent of the backdrop.
                for (int i = 0; i < parallaxLayers.length; i++) {
                    parallaxX[i] = (parallaxLayers[i].getColumns() * parallaxImages[i].getWidth() - getWidth()) * cameraX / (levelW - getWidth());
                    parallaxY[i] = ((backdrop.getHeight() * (90 - i * 10) / 100) - cameraBottom) * cameraY / (levelH - cameraBottom);
                }
                //update idle timer
                if (idleStart != -1 && System.currentTimeMillis() - idleStart >= 5000) {
                    // After 5 seconds without keys one of two idle animations is picked; variant 0
                    // uses sequences 10 to 12 or 13 to 15 by facing, variant 1 sequence 16 or 17.
                    if (idleMode == -1) {
                        idleMode = GameMidlet.random(2);
                        player.setSequence(10 + idleMode * 6 + facingDir * (idleMode == 0 ? 3 : 1));
                    }
                    else {
                        // Variant 0 plays an intro, loops until 8 seconds of idling, then plays an
                        // outro; variant 1 plays once; both return to standing and reset the
                        // timer.
                        if (idleMode == 0) {
                            if (player.getSequence() == 10 + facingDir * 3 && player.isSequenceEnd()) {
                                player.setSequence(11 + facingDir * 3);
                            }
                            else if (player.getSequence() == 11 + facingDir * 3
                                    && System.currentTimeMillis() - idleStart > 8000) {
                                player.setSequence(12 + facingDir * 3);
                            }
                            else if (player.getSequence() == 12 + facingDir * 3 && player.isSequenceEnd()) {
                                player.setSequence(2 + facingDir * 4);
                                idleMode = -1;
                                idleStart = -1;
                            }
                        }
                        else if (idleMode == 1 && player.isSequenceEnd()) {
                            player.setSequence(2 + facingDir * 4);
                            idleMode = -1;
                            idleStart = -1;
                        }
                    }
                }
            }
            else if (cardStart != -1
                    && System.currentTimeMillis() - cardStart > 5000) {
                // The game-over image ends the game by itself after 5 seconds.
                restartFlag = true;
            }
            // Each smoothed coordinate moves a tenth of the way towards the player per frame.
            smoothX = (posX + smoothX * 9) / 10;
            smoothY = (posY + smoothY * 9) / 10;
            // Slot 2 regains one shot every 15 frames, up to its maximum.
            if (frameCount % 15 == 1) {
                ammo[2] = Math.min(Spring.maxAmmo[2], ammo[2] + 1);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A normal bounce only starts from a non-jumping state, while a strong bounce from a pad
     * always does; both add the platform carry.
     */
    public void bounce(boolean strong) {
        // Holding the jump key through a landing does not re-jump until jumping is cleared by
        // landing or key release.
        if (!jumping || strong) {
            bounced = true;
            hSpeed += carryVX;
            vSpeed = (strong ? -bigJumpSpeed : -jumpSpeed) + carryVY;
        }
        jumping = true;
        if (downAction == 0) {
            player.setSequence(1 + facingDir * 4);
        }
    }

    /**
     * A full charge of 16 is the float's fuel, spent by held keys in updateFrame.
     */
    public void startFloat() {
        floatActive = true;
        player.setSequence(9);
        floatQueued = false;
        vSpeed = 0;
        chargeLevel = 16;
        floatSprite.setVisible(true);
        floatSprite.setSequence(0);
        addToLayer(effectLayer, floatSprite);
        floatStart = System.currentTimeMillis();
    }

    /**
     * Ends the float with a small hop of 6 pixels per frame upwards and lets the bubble play its
     * closing sequence.
     */
    public void endFloat() {
        floatActive = false;
        vSpeed = -6;
        player.setSequence(1 + facingDir * 4);
        chargeLevel = 0;
        floatSprite.setSequence(1);
    }

    /**
     * Spawns a walker reward with a random sequence 0 to 7, which later decides its points; the
     * sprite and TileWalker are added at matching indices.
     */
    public void spawnSprite(int x, int y) {
        try {
            spawnedSprite = new AnimatedSprite(spawnTemplate);
        }
        catch (Exception e) {
        }
        // If copying the template fails, spawnedSprite still holds the previous object.
        spawnedSprite.setPosition(x, y);
        spawnedSprite.setSequence(GameMidlet.random(8));
        addToLayer(walkerLayer, spawnedSprite);
        walkers.addElement(new TileWalker(x, y, this));
    }

    /**
     * Rewards appear where the given sprite is.
     */
    public void spawnAt(AnimatedSprite sprite) {
        spawnSprite(sprite.getX(), sprite.getY());
    }

    /**
     * Draws into the off-screen frameImage and copies it to the screen at the end; splash, end
     * image, game over and story cards are drawn instead of the level when active.
     */
    public void renderFrame(Graphics g) {
        // Only state 2 draws the game; the splash drawing itself does nothing outside state 7.
        if (getState() != 2) {
            drawSplash(g);
            return;
        }
        // frameGraphics exists only once initImages has created the frame image.
        if (frameGraphics == null) {
            return;
        }
        frameGraphics.setClip(0, 0, getWidth(), getHeight());
        // The end image and game-over screen show a bouncing arrow whose y offset cycles 0, 0, 1,
        // 1, 2, 2 with frameCount.
        if (endImage != null) {
            frameGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The same bottom-right arrow is drawn on most screens as a press-to-continue hint.
            frameGraphics.drawImage(cursorImages[0],
                    getWidth() - 2,
                    getHeight() - 2 - (int) (frameCount / 2) % 3,
                    Graphics.BOTTOM | Graphics.RIGHT);

            g.drawImage(frameImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Game over shows its image with centred outlined text.
        if (gameOverShown) {
            frameGraphics.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(frameGraphics,
                    getString(225),
                    getWidth() / 2, getHeight() / 2, 0x00b75cc4, Graphics.HCENTER);
            frameGraphics.drawImage(cursorImages[0],
                    getWidth() - 2,
                    getHeight() - 2 - (int) (frameCount / 2) % 3,
                    Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Story cards slide in horizontally; the x offset comes from sineTable entry
        // min(frameCount * 4, 64), so from frame 16 on the index stays at 64 and the card stops
        // moving.
        if (cardIndex != -1) {
            // On frame 15 the card is not redrawn and only a white rectangle is filled at the
            // slide position.
            if (frameCount == 15) {
                frameGraphics.setColor(0x00ffffff);
                // The rectangle has the first card's size.
                frameGraphics.fillRect(((127 - sineTable[Math.min((int) frameCount * 4, 64)]) * getWidth()) / 127,
                        0, storyCards[0].getWidth(),
                        storyCards[0].getHeight());
            }
            else {
                frameGraphics.setColor(0x00000000);
                frameGraphics.fillRect(0, 0, getWidth(), getHeight());
                // The previous card is anchored by its right edge just left of the new one, so
                // both slide together.
                frameGraphics.drawImage(storyCards[cardIndex],
                        ((127 - sineTable[Math.min((int) frameCount * 4, 64)]) * getWidth()) / 127,
                        0,
                        Graphics.TOP | Graphics.LEFT);
                if (cardIndex > 0) {
                    frameGraphics.drawImage(storyCards[cardIndex - 1],
                            ((127 - sineTable[Math.min((int) frameCount * 4, 64)]) * getWidth()) / 127 - 1,
                            0,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
            // The text panel shows the wrapped story text through a window, offset by textScroll.
            frameGraphics.drawImage(bottomBar, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            // The clip limits the text image to the text window.
            frameGraphics.setClip(textClipX, textClipY, textWidth, textHeight);
            frameGraphics.drawImage(textImage,
                    getWidth() / 2,
                    -textScroll + textClipY + 1,
                    Graphics.TOP | Graphics.HCENTER);
            frameGraphics.setClip(0, 0, getWidth(), getHeight());
            // Up and down arrows blink 3 frames out of 6 while more text lies above or below.
            if (textScroll > 0 && frameCount % 6 < 3) {
                frameGraphics.drawImage(cursorImages[1],
                        getWidth() / 2,
                        textClipY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (textScroll < textLines.size() * (font.getHeight() + 1) - textHeight
                    && frameCount % 6 < 3) {
                frameGraphics.drawImage(cursorImages[0],
                        getWidth() / 2,
                        getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else { //render layers
            // Nothing is drawn until enterLevel has finished setting up the level.
            if (needsLevelInit) {
                return;
            }
            //draw backgrounds
            frameGraphics.drawImage(backdrop, 0, backdropY,
                    Graphics.TOP | Graphics.LEFT);
            // The boss stage shows only its backdrop, without parallax strips or clouds.
            if (stage != 11) {
                int i;
                // Drawing from the last layer to the first puts layer 0 in front; both strips sit
                // on the bottom of the backdrop.
                for (i = parallaxLayers.length - 1; i >= 0; i--) {
                    parallaxLayers[i].setPosition(parallaxX[i], backdropY + backdrop.getHeight() - parallaxLayers[i].getHeight());
                    parallaxLayers[i].paint(frameGraphics);
                }
                // Clouds move by their step each time a frame is drawn, so their speed follows the
                // repaint rate.
                for (i = 0; i < 4; i++) {
                    frameGraphics.drawImage(cloudImages[cloudPos[i][2]],
                            cloudPos[i][0] + parallaxX[1],
                            cloudPos[i][1] + backdropY,
                            Graphics.TOP | Graphics.LEFT);
                    // A cloud moving left is recycled once fully past the left edge, placed just
                    // beyond the far layer's right edge with a new image, height and speed of 1 or
                    // 2 leftwards.
                    cloudPos[i][0] += cloudPos[i][3];
                    if (cloudPos[i][3] < 0) {
                        if (cloudPos[i][0] < -
                                cloudImages[cloudPos[i][2]].getWidth()) {
                            cloudPos[i][2] = GameMidlet.random(3);
                            cloudPos[i][3] = -(1 + GameMidlet.random(2));
                            cloudPos[i][1] = 15 + GameMidlet.random(backdrop.getHeight() * 5 / 10);
                            cloudPos[i][0] = parallaxLayers[1].getWidth() + GameMidlet.random(cloudImages[cloudPos[i][2]].getWidth());
                        }
                    }
                    else if (cloudPos[i][0] > parallaxLayers[1].getWidth()) {
                        // A cloud moving right is recycled once past the far layer's width, placed
                        // just left of the screen.
                        cloudPos[i][2] = GameMidlet.random(3);
                        // cloudPos[i][3] is non-zero here, so the division gives 1 and the new
                        // speed is 1 or 2.
                        cloudPos[i][3] = 1 + GameMidlet.random(2) * cloudPos[i][3] / cloudPos[i][3];
                        cloudPos[i][1] = 15 + GameMidlet.random(backdrop.getHeight() * 5 / 10);
                        cloudPos[i][0] = -cloudImages[cloudPos[i][2]].getWidth() - GameMidlet.random(cloudImages[cloudPos[i][2]].getWidth());
                    }
                }
            }
            // World drawing is clipped to the play area so it never covers the HUD.
            frameGraphics.setClip(0, 0, viewClipW, cameraBottom);
            //update camera position
            if (playerState != 5) {
                // The camera centres the player horizontally and keeps the feet at cameraOffsetY,
                // clamped so the view stays inside the level; with width 128, levelW 640 and posX
                // 100 it gives -36. During the death fall the camera stays still.
                cameraX = Math.min(Math.max(getWidth() / 2 - posX, getWidth() - levelW), 0);
                // The vertical clamp below keeps cameraY between -(levelH - cameraBottom) and 0.
                cameraY = cameraOffsetY - posY;
                if (cameraX > 0) {
                    cameraX = 0;
                }
                else if (cameraX < -(levelW - getWidth())) {
                    cameraX = -levelW + getWidth();
                }
                if (cameraY > 0) {
                    cameraY = 0;
                }
                else if (cameraY < -
                        (levelH - cameraBottom)) {
                    cameraY = -levelH + cameraBottom;
                }
            }
            // Tiles first, then the overlay with frozen bubbles and breakable blocks, so
            // everything else draws over them.
            tileLayer.setPosition(cameraX, cameraY);
            tileLayer.paint(frameGraphics);
            overlayLayer.setPosition(cameraX, cameraY);
            overlayLayer.paint(frameGraphics);
            // Platforms use the tile layer's position, which matches the camera just set.
            drawLayer(platformLayer,
                    frameGraphics, tileLayer.getX(), tileLayer.getY());
            drawLayer(effectLayer,
                    frameGraphics, cameraX, cameraY);
            // Draw order is player, dust, shots, then walkers, so rewards appear in front.
            player.paintAt(this, frameGraphics, cameraX, cameraY);
            // While floating, the bubble's opening sequence follows the player's centre.
            if (floatActive && floatSprite.getSequence() == 0) {
                floatSprite.setPosition(posX + playerW / 2,
                        posY - playerH / 2);
            }
            dustSprite.paintAt(this,
                    frameGraphics, cameraX, cameraY);
            drawLayer(shotLayer,
                    frameGraphics, cameraX, cameraY);
            drawLayer(walkerLayer,
                    frameGraphics, cameraX, cameraY);
            frameGraphics.setClip(0, 0, getWidth(), getHeight());
            // The score digits wave, using frameCount * 10 as the starting phase.
            drawScore(frameGraphics, frameCount * 10);
            frameGraphics.setClip(0, 0, getWidth(), getHeight());
            // Up to three lives are drawn as icons, the last blinking during the death fall; more
            // are shown as one icon and a number.
            if (lives <= 3) {
                for (int i = 0; i < lives; i++) {
                    // Skipping the last icon every other pair of frames gives the blink.
                    if (i == lives - 1 && frameCount % 4 < 2 && playerState == 5) {
                        continue; //blinking effect in death animation
                    }
                    frameGraphics.drawImage(lifeIcon,
                            1 + (lifeIcon.getWidth() + 1) * i, 1,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                // With more than three lives, the number blinks instead during death.
                frameGraphics.drawImage(lifeIcon,
                        1, 1,
                        Graphics.TOP | Graphics.LEFT);
                if (playerState != 5 || frameCount % 4 >= 2) {
                    drawGlyph(frameGraphics, "" + lives,
                            1 + lifeIcon.getWidth(), 1);
                }
            }
            // Diamonds are shown as two glyphs at the right edge: the tens value, then the units
            // digit.
            drawGlyph(frameGraphics, "" + (diamondCount / 10),
                    getWidth() - 2 * glyphWidth, 1);
            drawGlyph(frameGraphics, "" + (diamondCount % 10),
                    getWidth() - glyphWidth, 1);
            // The timer icon is a horizontal strip of square frames, each as wide as the icon is
            // high; clipping to one square and shifting the strip shows frame (frameCount + 2) / 2
            // % 4.
            frameGraphics.setClip(
                    getWidth() - 1 - 2 * glyphWidth - timerIcon.getHeight(), 1,
                    timerIcon.getHeight(), timerIcon.getHeight());
            frameGraphics.drawImage(timerIcon,
                    getWidth() - 1 - 2 * glyphWidth -
                    timerIcon.getHeight() -
                    (int) ((frameCount + 2) / 2 % 4) * timerIcon.getHeight(),
                    1,
                    Graphics.TOP | Graphics.LEFT);
            // The star indicator cycles through tiles 60 to 63 of the tile sheet below the lives.
            if (starActive) {
                frameGraphics.setClip(0, 0, getWidth(), getHeight());
                // The tile sheet frame changes every two game frames.
                starSprite.setFrame(60 + (int) ((frameCount / 2) % 4));
                starSprite.setPosition(1,
                        2 + lifeIcon.getHeight());
                starSprite.paint(frameGraphics);
            }
            // The level title banner is drawn at titleY, which updateFrame moves.
            if (bannerVisible) {
                frameGraphics.setClip(0, 0, getWidth(), getHeight());
                frameGraphics.drawImage(bannerImage,
                        getWidth() / 2, titleY, Graphics.TOP | Graphics.HCENTER);
            }
            // The ability bar is rebuilt into hudBuffer each frame before being copied under the
            // play area.
            drawAbilityBar();
            // draw hud
            frameGraphics.setClip(0, 0, getWidth(), getHeight());
            // The HUD strip is drawn at cameraBottom, right under the play area.
            frameGraphics.drawImage(hudBuffer, 0, cameraBottom, Graphics.TOP | Graphics.LEFT);
            // Relative texts use world coordinates and are shifted by the camera; others are
            // already in screen coordinates.
            for (int i = 0; i < floatingTexts.size(); i++) {
                FloatingText f = (FloatingText) floatingTexts.elementAt(i);
                drawDigits(frameGraphics, f.text,
                        f.x + (f.relative ? cameraX : 0),
                        f.y + (f.relative ? cameraY : 0));
            }
            frameGraphics.setClip(0, 0, getWidth(), getHeight());
            // On the boss stage every enemy is type 11 and element 0 is the boss; its red bar is
            // proportional to health out of 15, e.g. health 9 with bossBarW 62 gives 60 * 9 / 15 =
            // 36 pixels.
            if (stage == 11) {//boss hp bar
                frameGraphics.setColor(0x00000000);
                frameGraphics.fillRect((getWidth() - bossBarW) / 2,
                        cameraBottom - bossBarH - 1,
                        bossBarW, bossBarH);
                frameGraphics.setColor(0x00ff0000);
                Enemy boss = (Enemy) enemies.elementAt(0);
                frameGraphics.fillRect((getWidth() - bossBarW) / 2 + 1,
                        cameraBottom - bossBarH,
                        (bossBarW - 2) * boss.health / 15,
                        bossBarH - 2);
            }
        }
        // The HUD message scrolls in from the right at 4 pixels per frame and is drawn on every
        // screen that reaches this point.
        if (!hudMessage.equals("")) {
            // During story cards the scroll start is held back, so the message starts moving when
            // play resumes.
            if (cardIndex != -1) {
                hudStartFrame = frameCount;
            }
            // The long frame difference is cast to int before the multiplication.
            int newX = (int) (frameCount - hudStartFrame) * 4;
            drawOutlinedText(
                    frameGraphics, hudMessage,
                    getWidth() - newX, cameraBottom - glyphHeight - 1,
                    0x00b75cc4, Graphics.LEFT);
            // clear the message once it has scrolled off the left edge
            if (getWidth() - newX < -font.stringWidth(hudMessage)) {
                // Once fully past the left edge the message is cleared, which also lets the
                // no-star hint be shown again.
                hudMessage = "";
            }
        }
        // The frame is finished off-screen and then copied to the real display in one call.
        frameGraphics.drawImage(cursorImages[0],
                getWidth() - 2,
                getHeight() - 2 - (int) (frameCount / 2) % 3,
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(frameImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles menu navigation for every press, then in-game effects: cancelling idle animations,
     * dismissing game over and recording direction presses for keyHistory.
     */
    public void handleKeyDown(long bitMask) {
        // The 0x2000 key acts exactly like the 0x4000 menu key.
        if ((bitMask & 0x2000L) > 0) {
            bitMask = 0x4000L;
        }
        handlePress(bitMask);
        if (player == null) {
            return;
        }
        // Any press cancels the idle timer and animation.
        idleMode = -1;
        idleStart = -1;
        // Idle sequences start at 10; a press returns to the standing pose for the current facing.
        if (player.getSequence() >= 10) {
            player.setSequence(2 + facingDir * 4);
        }
        try {
            // frameKeys is zero when no key was read since the last release, so only a fresh press
            // dismisses the game-over screen.
            if (frameKeys == 0) {
                saveBlocked = false;
                if (gameOverShown) {
                    restartFlag = true;
                    gameOverShown = false;
                    cardStart = -1;
                }
            }
            // keyHistory shifts one nibble per press, recording 1, 2, 4 or 8 for the four
            // direction keys and 0 for any other key.
            keyHistory <<= 4;
            if ((bitMask & 0x10000L) > 0) {
                keyHistory |= 1;
            }
            else if ((bitMask & 0x20000L) > 0) {
                keyHistory |= 2;
            }
            else if ((bitMask & 0x40000L) > 0) {
                keyHistory |= 4;
            }
            else if ((bitMask & 0x80000L) > 0) {
                keyHistory |= 8;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Releasing keys triggers firing, weapon switching and the standing pose, and always clears
     * the pending actions and arms pressedFire.
     */
    public void handleKeyUp(long mask2Pos) {
        if (player == null) {
            return;
        }
        onKey(mask2Pos);
        // The idle timer starts when the last held key is released.
        if (keysHeld == 0) {
            idleStart = System.currentTimeMillis();
        }
        // Releasing fire requests a shot, except during story cards or with weapon 4, which uses
        // fire for floating.
        if ((mask2Pos & 0x100000L) > 0) {
            if (cardIndex == -1 && weaponSel != 4) {
                fireRequested = true;
            }
        }
        else {
            // Releasing a direction while walking stops the walk animation with a dust puff.
            if (player.getSequence() == 0 + facingDir * 4) {
                showDust();
                player.setSequence(2 + facingDir * 4);
            }
            // Bit 1, the key at keyCodes index 0, cycles to the next unlocked weapon; slot 0 is
            // always unlocked, so the loop ends.
            if ((mask2Pos & 1L) > 0) {
                while (!bubbleUnlocked[weaponSel = (weaponSel + 1) % 5]) {
                }
            }
        }
        //reset action
        downAction = 0;
        // Releasing any key clears every pending action, so all direction and jump keys must be
        // held again to act.
        upAction = 0;
        frameKeys = 0;
        jumping = false;
        // Arms the fire key for one use by the float checks in updateFrame.
        pressedFire = true;
    }

    /**
     * Dust appears at the player's feet and plays from its first frame; updateFrame hides it at
     * the end.
     */
    public void showDust() {
        dustSprite.setPosition(posX + playerW / 2, posY - 2);
        dustSprite.setSequence(0);
        dustSprite.setVisible(true);
    }

    /**
     * Setting the alert as current takes over the display, so updateFrame pauses until the canvas
     * is shown again.
     */
    public void showAlert(int messageId) {
        alertRef = new Alert(getString(222), getString(messageId), null, AlertType.INFO);
        midlet.display.setCurrent(alertRef);
    }

    /**
     * Reads level file "/l<N>.lvl", builds the tile and overlay layers, platforms and enemies,
     * installs animated tiles and saves the spawn point. A read error returns early with the old
     * layers in place.
     */
    public void loadLevel(int levelIndex) {
        clearCollected();
        enemyCount = 0;
        pressedHistory.removeAllElements();
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).deactivate();
        }
        enemies.removeAllElements();
        // A new layer list is created for platforms each time, and the old list is emptied.
        platforms = null;
        clearLayer(platformLayer);
        platforms = new Vector();
        // Platform sprites are added to the new list below.
        platformLayer = createLayer();
        try {
            // The boss stage swaps in its own backdrop and tile sheet, and other levels reload the
            // standard pair while firstLevel is set.
            if (levelIndex == 11) { // final boss level
                backdrop = loadImage(80);
                tileSheet = loadImage(81);
            }
            else if (firstLevel) {
                backdrop = loadImage(74);
                tileSheet = loadImage(52);
            }
        }
        catch (Exception e) {
        }
        // currentLevel is updated before reading, even if the read fails.
        this.currentLevel = levelIndex;
        try {
            // Format: one unsigned byte of width and one signed byte of height in tiles, then
            // width * height tile bytes, then extra data for each negative marker tile in
            // row-major order; the column count is levelW before it becomes pixels.
            DataInputStream is;
            is = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/l" + levelIndex + ".lvl"));
            //read level dimensions
            levelCols = levelW = is.readByte() & 0xff; //width in tiles (up to 255)
            // The height is read as a signed byte, so only heights up to 127 keep their meaning.
            levelH = is.readByte();
            tileData = null;
            collisionData = null;
            System.gc();
            // Dropping the old arrays and collecting first lets a large map fit in memory.
            tileData = new byte[levelW * levelH];
            collisionData = new byte[tileData.length];
            //read tiles
            int read = 0;
            // Keeps calling read until the whole map is in or the stream reports end.
            for (int l = 0;
                    l != -1 && read < levelW * levelH;
                    l = is.read(tileData, read, levelW * levelH - read), read += l) {
            }
            //check if we have any objects
            for (int i = 0; i < levelH; i++) {
                // Marker tiles read their extra bytes in the same row-major order as the file
                // stores them.
                for (int u = 0; u < levelW; u++) {
                    int j = i * levelW + u;
                    byte tmp = tileData[j];
                    // Negative bytes are markers; ordinary tiles are positive.
                    if (tmp < 0) {
                        // The start marker stores the spawn point in pixels at the bottom of its
                        // tile, and the next byte plus one is the tile that replaces the marker,
                        // so a stored 4 becomes tile 5.
                        if (tmp == -1) { //start pos
                            spawnX = u * tileWidth;
                            spawnY = (i + 1) * tileHeight;
                            tileData[j] = is.readByte();
                            tileData[j] &= 0xff;
                            tileData[j]++;
                        }
                        else if (tmp == -4) { //patrol platform
                            // A platform marker carries five bytes: travel range x and y, offset x
                            // and y of its tiles, and its length in tiles.
                            byte rangeX = is.readByte();
                            byte rangeY = is.readByte();
                            byte offsetX = is.readByte();
                            byte offsetY = is.readByte();
                            byte length = is.readByte();
                            // The marker and the platform's two end cells get the value -91, and
                            // the cells between are cleared.
                            tileData[j] = -91;
                            // The platform's own map is 1 at the left end, 3 at the right and 2
                            // between, so length 4 gives 1, 2, 2, 3.
                            byte map1[] = new byte[length];
                            for (int t = 0; t < length; t++) {
                                if (t == 0) {
                                    map1[t] = 1;
                                }
                                else {
                                    map1[t] = (byte) (t < length - 1 ? 2 : 3);
                                }
                                tileData[j + offsetY * levelCols + offsetX + t] =
                                        t != 0 && t != length - 1 ? (byte) 0 : (byte) -91;
                            }
                            // Byte values are masked to unsigned before being passed to
                            // PatrolMover.
                            PatrolMover f =
                                    new PatrolMover(
                                    u & 0xff, i & 0xff, rangeX & 0xff, rangeY & 0xff, offsetX & 0xff, offsetY & 0xff, 2, 5, 5, map1, this);
                            platforms.addElement(f);
                            addToLayer(platformLayer,
                                    f.sprite);
                        }
                        else if (tmp == -5) { //enemy
                            // Enemy marker: one type byte, replaced by type 11 on the boss stage,
                            // then the replacement tile byte, stored plus one like the start
                            // marker.
                            int enemy = is.readByte() & 0xff;
                            if (levelIndex == 11) {
                                enemy = 11; //boss
                            }
                            Enemy e = new Enemy(this, enemy, u, i);
                            // Only type 0 enemies count towards the exit requirement.
                            if (enemy == 0) {
                                enemyCount++;
                            }
                            enemies.addElement(e);
                            tileData[j] = is.readByte();
                            tileData[j] &= 0xff;
                            tileData[j]++;
                        }
                    }
                }
            }
            is.close();
        }
        catch (Exception err) {
            return;
        }
        // Both layers use the same tile sheet; the overlay shows collisionData.
        tileLayer = new MapLayer(levelW, levelH,
                tileSheet, tileWidth, tileHeight, tileData);
        overlayLayer = new MapLayer(levelW, levelH,
                tileSheet, tileWidth, tileHeight, collisionData);
        // One animated tile is used for every frozen bubble.
        overlayTileId = overlayLayer.createAnimatedTile(overlayBaseTile);
        //extract crumbling tiles as collision tiles
        for (int i = 0; i < levelH; i++) {
            // Tile 29 in the file marks a breakable block: it is removed from the visible map and
            // stored as collision value 2, which upward motion breaks.
            for (int u = 0; u < levelW; u++) {
                if (tileData[i * levelW + u] == 29) {
                    tileLayer.setCell(u, i, 0);
                    tileData[i * levelW + u] = 0;
                    collisionData[i * levelCols + u] = 2; //mark as crumble
                }
            }
        }
        // Enemy sprites are set up only after the map exists; failures are ignored.
        try {//load enemy sprites
            for (int i = 0; i < enemies.size(); i++) {
                ((Enemy) enemies.elementAt(i)).setUp();
            }
        }
        catch (Exception e) {
        }
        tileLayer.setPosition(0, 0);
        tileLayer.setVisible(true);
        // Ten animated tiles with bases 33, 37 and so on up to 69; every map cell holding a base
        // tile is switched to its animated tile.
        animTiles = new int[10][2];
        int animBase = 33;
        for (int i = 0; i < animTiles.length; i++) { //load animated tiles
            animTiles[i][0] = tileLayer.createAnimatedTile(animBase + i * 4);
            animTiles[i][1] = animBase + i * 4;
            // Row 9's base is 69, which equals checkpointTile, so checkpoints keep their static
            // tile and only show the animated one once touched.
            if (i != 9) {
                for (int u = 0; u < tileData.length; u++) {
                    if (tileData[u] == animBase + i * 4) {
                        tileLayer.setCell(u % levelW, u / levelW, animTiles[i][0]);
                    }
                }
            }
        }
        // From here on levelW and levelH are pixel sizes while levelCols stays the column count.
        levelW *= tileWidth;
        levelH *= tileHeight;
        levelDone = false;
        starActive = false;
        // The level start is saved as the checkpoint immediately.
        saveProgress("" + levelIndex, "" + (spawnX / tileWidth), "" + (spawnY / tileHeight));
        clearBanner();
        // The first '@' in levelTitleFormat is replaced by the level number.
        String s = levelTitleFormat.substring(0, levelTitleFormat.indexOf("@")) + levelIndex + levelTitleFormat.substring(levelTitleFormat.indexOf("@") + 1);
        // Both banner lines are centred horizontally, the second one font height plus 6 pixels
        // lower.
        drawOutlinedText(
                bannerGraphics, s, bannerImage.getWidth() / 2, 1, 0x00b75cc4,
                Graphics.HCENTER);
        // levelNames is indexed from level 1, so level 1 uses levelNames[0].
        drawOutlinedText(
                bannerGraphics, levelNames[levelIndex - 1], bannerImage.getWidth() / 2, font.getHeight() + 6, 0x00b75cc4, Graphics.HCENTER);
    }

    /**
     * Prepares a level for play, loading it only when it is not the level already in memory;
     * otherwise broken floor tiles are restored and the saved checkpoint on this level is used.
     * Then the player, clouds, banner and music are reset.
     */
    public void enterLevel(int levelIndex) {
        try {
            // Exceptions anywhere in the setup are swallowed.
            saveBlocked = false;
            introPending = false;
            frameKeys = 0;
            // Type 10 enemies are removed and all others reset.
            for (int i = 0; i < enemies.size(); i++) {
                Enemy e = (Enemy) enemies.elementAt(i);
                if (e.type == 10) {
                    enemies.removeElementAt(i--);
                }
                else {
                    e.reset();
                }
            }
            // Shots and springs are cleared together so their indices stay paired.
            clearLayer(shotLayer);
            springs.removeAllElements();
            player.setVisible(true);
            pressedCells.removeAllElements();
            // A different level number loads fresh data; the same number reuses the map in memory.
            if (levelIndex != loadedLevel) { //load level data
                loadLevel(levelIndex);
            }
            else {
                // Each history entry holds the cell in its low 16 bits and the original tile in
                // bits 16 to 23, e.g. cell 300 with tile 45 is 300 + (45 << 16).
                for (int i = 0; i < pressedHistory.size(); i++) {//undo changes
                    int tmp = ((Integer) pressedHistory.elementAt(i)).intValue();
                    // The map gets the original tile back and the visible layer shows crumbleMin.
                    tileData[tmp & 0xffff] =
                            (byte) ((tmp & 0xff0000) >> 16); //restore cells
                    tmp &= 0xffff;
                    // tmp was masked to the cell index in the line above.
                    tileLayer.setCell(tmp % levelCols, tmp / levelCols, crumbleMin);
                }
                String s1, s2, s3;
                s1 = midlet.loadSetting("savelevel");
                // The saved checkpoint is only used when it belongs to this level.
                if (s1 != null && !s1.equals("") && Integer.valueOf(s1).intValue() == levelIndex) {//check if we are continuing
                    s2 = midlet.loadSetting("savex");
                    s3 = midlet.loadSetting("savey");
                    // Saved positions are in tiles and converted to pixels here.
                    if (s2 != null && s3 != null && !s2.equals("") && !s3.equals("")) {//re-position player
                        spawnX = Integer.valueOf(s2).intValue() * tileWidth;
                        spawnY = Integer.valueOf(s3).intValue() * tileHeight;
                    }
                }
            }
            // A position loaded from a save overrides the checkpoint once.
            if (pendingLevel != -1) {
                spawnX = pendingX * tileWidth;
                spawnY = pendingY * tileHeight;
                pendingLevel = -1;
            }
            // The player starts two tile rows above the saved spawn point's pixel position.
            posX = spawnX;
            posY = spawnY - 2 * tileHeight;
            // The player faces the middle of the level: left when spawning in its right half.
            facingDir = posX > levelW / 2 ? 0 : 1;
            weaponSel = 0;
            vSpeed = 0;
            hSpeed = 0;
            playerState = 2;
            player.setSequence(2 + facingDir * 4);
            loadedLevel = levelIndex;
            stopSounds();
            // All four clouds move the same random direction, starting just off the edge they come
            // in from.
            int dir = GameMidlet.random(2) == 1 ? 1 : -1;
            for (int i = 0; i < 4; i++) {
                int w = GameMidlet.random(3);
                // Leftward clouds start right of the screen, rightward ones left of it by up to
                // one image width.
                cloudPos[i][0] =
                        dir < 0 ? getWidth() + GameMidlet.random(cloudImages[w].getWidth()) : -
                        cloudImages[w].getWidth() -
                        GameMidlet.random(cloudImages[w].getWidth());
                cloudPos[i][1] = 15 + GameMidlet.random(backdrop.getHeight() * 5 / 10);
                cloudPos[i][2] = w;
                cloudPos[i][3] = dir * (1 + GameMidlet.random(2));
            }
            // lastDir -1 means no direction chosen yet for this level.
            lastDir = -1;
            jumping = false;
            // The title banner starts at the top of the HUD and rises in updateFrame.
            bannerVisible = true;
            titleStart = System.currentTimeMillis();
            titleFallStart = -1;
            titleY = cameraBottom;
            hudMessage = "";
            // Odd and even levels play music 194 and 193, looping.
            startPlayer(0, 193 + levelIndex % 2, -1, false);
            chargeLevel = 0;
            downAction = 0;
            upAction = 0;
            fireRequested = false;
            shooting = false;
            // Clearing this flag lets renderFrame draw the level and stops updateFrame from
            // re-entering it.
            needsLevelInit = false;
            // The idle timer starts at level entry.
            idleStart = System.currentTimeMillis();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the HUD strip: each unlocked slot is drawn from a frame of the 7-frame sheet,
     * clipped to its slot with ammo shown as a fill level, the base frame is laid over it, and the
     * selected slot and the energy bar are animated on top.
     */
    void drawAbilityBar() {
        Graphics h = hudGraphics;
        // The clip is reset to the whole strip before each step because every slot changes it.
        h.setClip(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
        //clear screen
        h.setColor(0x00000000);
        h.fillRect(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
        // Locked slots stay black.
        for (int i = 0; i < 5; i++) {
            if (!bubbleUnlocked[i]) {
                continue;
            }
            // For ammo slots 1, 2 and 3, the clip top moves down by the empty fraction, so the
            // fill shrinks from the top; with slot height 20, maximum 30 and ammo 12, it moves
            // down 12 pixels and 8 remain.
            h.setClip(hudSlots[i][0], hudSlots[i][1]
                    + (i != 3 && i != 1 && i != 2
                    ? 0
                    : hudSlots[i][3] * (Spring.maxAmmo[i] - ammo[i]) / Spring.maxAmmo[i]), hudSlots[i][2], hudSlots[i][3]);
            // The selected slot cycles through sheet frames 4 to 6; other unlocked slots show
            // frame 3.
            if (weaponSel == i) { //cursor
                h.drawImage(hudSheet,
                        0, -(4 + (int) (frameCount % 3)) * hudBuffer.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
            else {
                h.drawImage(hudSheet,
                        0, -3 * hudBuffer.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        h.setClip(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
        // Frame 0 is drawn over the whole strip after the slot fills.
        h.drawImage(hudSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
        //animate
        h.setClip(hudSlots[weaponSel][0], hudSlots[weaponSel][1],
                hudSlots[weaponSel][2], hudSlots[weaponSel][3]);
        // The selected slot also cycles sheet frames 0 to 2 inside its own rectangle.
        h.drawImage(hudSheet, 0, -
                (int) (frameCount % 3) * hudBuffer.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        //draw energy bar
        h.setClip(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
        h.setColor(0x00000000);
        // Black covers the empty part of the energy bar from the right, in steps of energyW / 16;
        // with energyW 48 and charge 10, 18 pixels are covered.
        h.fillRect(
                energyX + energyW - (16 - chargeLevel) * (energyW / 16),
                energyY,
                (16 - chargeLevel) * (energyW / 16),
                energyH);
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y, int col, int anchor) {
        int leftX = anchor == Graphics.LEFT ? x : x - (font.stringWidth(text) + 1) / 2;
        g.setFont(font);
        g.setColor(0x00000000);
        // The four black copies, one pixel off in each direction, form the outline under the
        // coloured text.
        g.drawString(text, x + 1, y, Graphics.TOP | anchor);
        g.drawString(text, x - 1, y, Graphics.TOP | anchor);
        g.drawString(text, x, y - 1, Graphics.TOP | anchor);
        g.drawString(text, x, y + 1, Graphics.TOP | anchor);
        g.setColor(col);
        g.drawString(text, x, y, Graphics.TOP | anchor);
    }

    /**
     * Draws one character from the glyph sheet by clipping a glyph-sized window and shifting the
     * sheet so the right cell shows through.
     */
    public void drawGlyph(Graphics g, String letter, int dx,
            int dy) {
        // Upper-case letters take indices 0 to 25, lower-case 26 to 51 and digits 52 to 61.
        int n = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".indexOf(letter);
        // With glyphWidth 8 and a 64-pixel sheet there are 8 cells per row, so '5' at index 57 is
        // column 1 and row 7.
        g.setClip(dx, dy, glyphWidth, glyphHeight);
        g.drawImage(glyphSheet,
                dx - (n % (glyphSheet.getWidth() / glyphWidth)) * glyphWidth,
                dy -
                (n / (glyphSheet.getWidth() / glyphWidth)) * glyphHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres the score and gives each digit its own vertical offset from the sine table.
     */
    public void drawScore(Graphics g, long dt) {
        String s = "" + score;
        int x = (getWidth() - s.length() * glyphWidth) / 2;
        for (int i = 0; i < s.length(); i++) {
            // Each digit's y is 4 plus the sine value at dt % 256 scaled by 3/127.
            drawGlyph(g, s.substring(i, i + 1),
                    x + i *
                    glyphWidth,
                    4 + sineTable[(int) dt % 256] * 3 / 127);
            // The phase moves 40 entries per digit, so neighbouring digits sit at different
            // heights and the row appears to ripple.
            dt += 20 * 2;
        }
    }

    /**
     * Draws text with the 11-frame vertical digit strip "0123456789+", centred horizontally on x
     * with the digits above y.
     */
    public void drawDigits(Graphics g, String s, int x, int y) {
        // The text is centred by moving left half its total width.
        x -= s.length() * digitSheet.getWidth() / 2;
        // Each frame is a 11th of the sheet height; y moves up one frame height.
        y -= digitSheet.getHeight() / 11;
        String chars = "0123456789+";
        for (int i = 0; i < s.length(); i++) {
            // The frame index is the character's position in chars.
            int n = chars.indexOf(s.substring(i, i + 1));
            // Each digit gets its own clip window, and the sheet is shifted up by frame index
            // times frame height.
            g.setClip(x + i * digitSheet.getWidth(), y,
                    digitSheet.getWidth(), digitSheet.getHeight() / 11);
            g.drawImage(digitSheet, x + i *
                    digitSheet.getWidth(),
                    y - n *
                    digitSheet.getHeight() / 11,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Word-wraps s to at most w pixels including a 2-pixel margin and renders the lines into a new
     * textImage, white outlined text centred on black, one row of font height plus one per line.
     */
    public void wrapText(String s, int w) {
        String s2 = "";
        textLines = new Vector();
        int i = 0;
        int lastSpacePos = 0;
        int x = 0;
        char c;
        textLines.removeAllElements();
        // Each pass appends one character, measures the line and breaks it when it gets too wide.
        while (i < s.length()) {
            c = s.charAt(i);
            //parse characters
            if (c == '\n') {
                // A newline ends the current line immediately.
                x = 0;
                i++;
                textLines.addElement(s2);
                s2 = new String();
                continue;
            }
            else if (c == ' ') {
                // lastSpacePos points just after the latest space, which is where a wrapped word
                // restarts.
                lastSpacePos = i + 1;
                s2 += new String(new char[]{c});
                // A space at the start of a line is skipped.
                if (x == 0) { //no space at the beginning
                    i++;
                    continue;
                }
            }
            else {
                s2 += new String(new char[]{c});
            }
            // The width includes the 2-pixel margin.
            i++; //char added
            x = font.stringWidth(s2) + 2;
            // The line just became too wide because of the character just added.
            if (x > w) {
                if (c != ' ') {//need to split the word
                    // With a space on the line, the text up to the last space is emitted and
                    // reading restarts after that space.
                    if (s2.indexOf(' ') > -1) {
                        i = lastSpacePos; //go before the space
                        textLines.addElement(
                                s2.substring(0, s2.lastIndexOf(' ')));
                    }
                    else { //word is too long - split it
                        // A single word wider than the line is cut before the last character, and
                        // i steps back so that character starts the next line.
                        textLines.addElement(s2.substring(0, s2.length() - 1));
                        i--;
                    }
                    s2 =
                            new String();
                }
                else {
                    // When a space pushed the line over, it is dropped and the line emitted
                    // without it.
                    textLines.addElement(s2.substring(0, s2.length() - 1));
                    s2 = new String();
                }
                x = 0;
            }
        }
        // The text after the last break becomes the last line.
        if (s2.length() > 0) {
            textLines.addElement(s2);
        }
        // The image height is the number of lines times font height plus one.
        textImage = Image.createImage(getWidth(), textLines.size() * (font.getHeight() + 1));
        textGraphics = textImage.getGraphics();
        textGraphics.setColor(0x00000000);
        textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
        for (i = 0; i < textLines.size(); i++) {
            drawOutlinedText(
                    textGraphics,
                    (String) textLines.elementAt(i), getWidth() / 2, i *
                    (font.getHeight() + 1), 0x00ffffff, Graphics.HCENTER);
        }
    }

    /**
     * Computes the floor of the square root bit by bit over 16 result bits, so it is exact for 0
     * <= x < 2^32; for x = 10 it returns 3.
     */
    public static final int integerSqrt(long x) {
        long r = 0;
        // b is the candidate result bit, 2 to the power of shift.
        long b = 0x8000; // a power of two
        long a = 15; // shift amount
        do {
            // shift matches b's exponent, dropping from 15 to 0.
            long shift = a--;
            long trial;
            // The operator order gives ((2r + b) << shift) = (2r + b) * b, the amount (r + b)²
            // exceeds r², so the bit is kept when what remains of x covers it.
            if (x >= (trial = (r << 1) + b << (int) shift)) {
                r += b;
                x -= trial;
            }
        } while ((b >>= 1) > 0);
        return (int) r;
    }
}
