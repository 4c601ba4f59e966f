/*
 * Drives the game through static helpers that call the canvas's key and command handlers directly,
 * then poll its fields with waitFor, which fails after 20 seconds with a dump of player and enemy
 * state. The tests share the midlet and canvas fields set in start, and each leaves the game where
 * the next one expects it, mostly at the main menu or inside a level. Position helpers write
 * coordinates and speeds straight into the canvas and give the game loop a few frames to settle
 * them. The last game test builds a fresh GameMidlet from the saved store and swaps both fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as a player meets it: MicroEmulator runs GameMidlet, and the tests
 * press keys and pick menu items. The tests share one running game and go in
 * name order, from the splash to the ending and a restart. To reach a place of
 * a level quickly, a test puts the player there, as the level's own start would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes handed to keyPressed: negative codes for fire, the arrows and the menu key, and
     * the character '0' for cycling bubble kinds.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, MENU = -6, SWITCH = '0';
    /**
     * TILE converts columns and rows to pixels; FLOOR is the ground row these levels share.
     */
    static final int TILE = 12, FLOOR = 12;
    static GameMidlet midlet;
    static BubbleBoostCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        // Polls every 20 ms; the assertion message adds describe() so a timeout shows where the
        // game stood.
        for (long end = System.currentTimeMillis() + 20000; !c.holds(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what + describe(), System.currentTimeMillis() < end);
        }
    }

    static String describe() {
        String s = ": stage " + canvas.stage + ", player " + canvas.posX + "," + canvas.posY + ", lives " + canvas.lives;
        for (int i = 0; i < canvas.enemies.size(); i++) {
            Enemy e = (Enemy) canvas.enemies.elementAt(i);
            s += ", enemy " + e.type + " at " + e.posX + "," + e.posY + " facing " + e.facing + (e.active ? " active" : "") + (e.caught ? " caught" : "");
        }
        return s;
    }

    static void frames(int n) throws InterruptedException {
        // At 12 frames a second, frames(3) sleeps 3 * 1000 / 12 = 250 ms.
        Thread.sleep(n * 1000 / 12);
    }

    static void press(int key) {
        // Press and release arrive back to back, so anything that needs a held key uses hold.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    /** Puts the player on the ground of a column, its feet on top of the given row */
    static void moveTo(int column, int groundRow) throws InterruptedException {
        // One pixel inside the tile: column 37 gives x 445, row 12 gives y 145.
        int x = column * TILE + 1, y = groundRow * TILE + 1;
        // Waits until the player is alive and the level is not being set up again, so the position
        // written below is not replaced by a restart.
        waitFor("player alive", () -> canvas.playerState != 5 && !canvas.needsLevelInit);
        // Writes the position at least once and up to five times, until the player sits within 4
        // pixels across and exactly on y, since the game may move the player during the 3 frames
        // between.
        for (int i = 0; i < 5 && (i == 0 || Math.abs(canvas.posX - x) > 4 || canvas.posY != y); i++) {
            // Clearing the platform flag and all speeds stops earlier motion or a platform from
            // carrying the player off the spot.
            canvas.onPlatform = false;
            canvas.vSpeed = 0;
            canvas.hSpeed = 0;
            canvas.posX = x;
            canvas.posY = y;
            frames(3);
        }
    }

    /** Turns the player with a short step */
    static void face(int key) throws InterruptedException {
        hold(key, 90);
        // Done when the player stands still and is not shooting, or when a story card has come up
        // and there is no player to turn.
        waitFor("turn", () -> canvas.hSpeed == 0 && !canvas.shooting || canvas.cardIndex != -1);
    }

    /** The cheat: left, right, up, up, down, down moves on a stage */
    static void cheat() throws InterruptedException {
        // The stage is read before the keys so the wait can look for the one after it.
        int stage = canvas.stage;
        for (int key : new int[] {LEFT, RIGHT, UP, UP, DOWN, DOWN}) {
            press(key);
        }
        waitFor("next stage", () -> canvas.stage == stage + 1);
        // && binds tighter than ||: done when cards show, or when the new level is loaded and the
        // player is on the ground.
        waitFor("level " + canvas.stage, () -> canvas.cardIndex != -1 || canvas.loadedLevel == canvas.stage && canvas.grounded);
    }

    static Enemy enemy(int type) {
        for (int i = 0; i < canvas.enemies.size(); i++) {
            Enemy e = (Enemy) canvas.enemies.elementAt(i);
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    /** An enemy shot of that kind (type 6 fires kind 1, type 9 kind 4) */
    static Enemy shotOf(int kind) {
        for (int i = 0; i < canvas.enemies.size(); i++) {
            Enemy e = (Enemy) canvas.enemies.elementAt(i);
            // Enemies of type 10 are shots, and the shot's kind is its sprite sequence modulo 5.
            if (e.type == 10 && e.sprite.getSequence() % 5 == kind) {
                return e;
            }
        }
        return null;
    }

    /** Picks the menu item with that label */
    static void pick(String label) {
        // The current screen must be a List here, or the cast throws.
        List menu = (List) midlet.display.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                // Selecting the item and sending SELECT_COMMAND does what a key press on the list
                // would.
                canvas.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        fail("no menu item " + label);
    }

    static void back() {
        // The OK command on the current screen is what leads back to the menu from the help, about
        // and score forms.
        canvas.commandAction(canvas.cmdOk, midlet.display.getCurrent());
    }

    static void waitForMenu() throws InterruptedException {
        waitFor("main menu", () -> midlet.display.getCurrent() == canvas.mainList);
    }

    /** The worker thread sets state 2 after it shows the canvas; the menu key reads it */
    static void waitForGame() throws InterruptedException {
        waitFor("game", () -> midlet.display.getCurrent() == canvas && canvas.getState() == 2 && canvas.gameThread != null);
    }

    static String formText(Displayable d) {
        Form f = (Form) d;
        String s = f.getTitle();
        for (int i = 0; i < f.size(); i++) {
            // Every item must be a StringItem; the title and item texts are joined with '|'.
            s += "|" + ((StringItem) f.get(i)).getText();
        }
        return s;
    }

    /** Fire through the story cards into the level */
    static void passCards() throws InterruptedException {
        waitFor("story", () -> canvas.gameThread != null && canvas.cardIndex == 0);
        // card only numbers the wait messages; the loop ends when cardIndex turns -1 and the level
        // starts, and each card has been up for more than 15 frames before fire is held.
        for (int card = canvas.cardIndex; canvas.cardIndex != -1; card++) {
            waitFor("card " + card, () -> canvas.frameCount > 15);
            hold(FIRE, 250);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        // The canvas is read once here and reused by every helper.
        canvas = midlet.canvas;
    }

    @Test
    public void a_splashShowsLoadBarThenKeyOpensMenu() throws Exception {
        waitFor("splash", () -> midlet.display.getCurrent() == canvas);
        // No player yet shows the splash is up before loading has finished.
        assertNull("player still loading", canvas.player);
        press(FIRE);
        // Either loading progress is seen or loading is already over.
        waitFor("loading", () -> canvas.loadProgress > 0 || canvas.splashDone);
        waitFor("splash done", () -> canvas.splashDone);
        press(FIRE);
        waitForMenu();
        List menu = canvas.mainList;
        assertEquals("Bubble Boost", menu.getTitle());
        String[] items = {"Play", "Help", "Options", "Scores", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
    }

    @Test
    public void b_helpShowsTextAndReturns() throws Exception {
        pick("Help");
        waitFor("help", () -> midlet.display.getCurrent() == canvas.helpForm);
        assertTrue(formText(canvas.helpForm).startsWith("Help|Walk with left and right"));
        back();
        waitForMenu();
    }

    @Test
    public void c_aboutShowsVersionAndReturns() throws Exception {
        pick("About");
        waitFor("about", () -> midlet.display.getCurrent() == canvas.versionForm);
        // "About|" plus "Bubble Boost, version " is 28 characters, so only the fixed prefix is
        // compared and the version number can be anything.
        assertEquals("About|Bubble Boost, version ", formText(canvas.versionForm).substring(0, 28));
        back();
        waitForMenu();
    }

    @Test
    public void d_scoresListBestFirst() throws Exception {
        midlet.submitScore(300);
        midlet.submitScore(900);
        pick("Scores");
        waitFor("scores", () -> midlet.display.getCurrent() instanceof Form);
        String text = formText(midlet.display.getCurrent());
        // The pattern allows exactly these two lines, so the table must be empty before; \S+
        // matches the date each score is named with.
        assertTrue(text, text.matches("Scores\\|1\\. \\S+ 900\n2\\. \\S+ 300\n"));
        back();
        waitForMenu();
    }

    @Test
    public void e_optionsToggleShowStateAndSwitchBacklight() throws Exception {
        pick("Options");
        waitFor("options", () -> midlet.display.getCurrent() == canvas.optionsList);
        List options = canvas.optionsList;
        assertEquals("Music", options.getString(0));
        // Icon 6 marks a switched-on option and icon 5 a switched-off one.
        assertSame("music is on by default", canvas.menuIcons[6], options.getImage(0));
        assertSame(canvas.menuIcons[5], options.getImage(3));
        // Toggles music off, sound on and backlight on.
        for (int i : new int[] {0, 1, 3}) {
            options.setSelectedIndex(i, true);
            canvas.commandAction(List.SELECT_COMMAND, options);
        }
        assertFalse(midlet.musicOn);
        assertTrue(midlet.soundOn);
        assertTrue(midlet.backlightOn);
        assertSame(canvas.menuIcons[5], options.getImage(0));
        assertSame(canvas.menuIcons[6], options.getImage(1));
        // Switching the backlight writes "on" to the light file of the device folder.
        assertEquals("on", DeviceFolder.read("light").trim());
        back();
        waitForMenu();
    }

    @Test
    public void f_newGameStoryScrollsThenLevelOnePlays() throws Exception {
        pick("Play");
        waitFor("story", () -> canvas.gameThread != null && canvas.cardIndex == 0 && canvas.frameCount > 2);
        hold(DOWN, 400);
        assertTrue("text scrolls down", canvas.textScroll > 0);
        // Holding up twice as long as down still ends at 0, so scrolling stops at the top.
        hold(UP, 800);
        assertEquals(0, canvas.textScroll);
        passCards();
        waitFor("level 1", () -> canvas.loadedLevel == 1 && canvas.grounded);
        assertEquals(1, canvas.enemyCount);
        int x = canvas.posX;
        hold(RIGHT, 300);
        assertTrue("walks right", canvas.posX > x);
        int y = canvas.posY;
        canvas.keyPressed(UP);
        // The wait ends once the player is more than a tile above where the jump began.
        waitFor("jump", () -> canvas.posY < y - TILE);
        canvas.keyReleased(UP);
        // An empty shot layer before firing makes a size of 1 count exactly this shot.
        waitFor("landing", () -> canvas.grounded && canvas.layerSize(canvas.shotLayer) == 0);
        press(FIRE);
        waitFor("shot", () -> canvas.layerSize(canvas.shotLayer) == 1);
    }

    @Test
    public void g_menuKeyPausesAndResumeGoesBack() throws Exception {
        press(MENU);
        waitForMenu();
        assertEquals("Resume game", canvas.mainList.getString(0));
        assertEquals("New game", canvas.mainList.getString(1));
        int x = canvas.posX;
        pick("Resume game");
        waitForGame();
        // Resuming keeps the player where the pause left it.
        assertEquals(x, canvas.posX);
        // as initMenus leaves them where value 5033 is not 1: no new-game prompt
        Command prompt = canvas.cmdNewGame;
        canvas.hasNewGame = false;
        canvas.cmdNewGame = null;
        press(MENU);
        waitForMenu();
        assertEquals("Help", canvas.mainList.getString(1));
        pick("Help");
        waitFor("help", () -> midlet.display.getCurrent() == canvas.helpForm);
        back();
        waitForMenu();
        // The prompt is put back before resuming so later tests see the New game item again.
        canvas.cmdNewGame = prompt;
        canvas.hasNewGame = true;
        pick("Resume game");
        waitForGame();
    }

    @Test
    public void h_pickupsScoreAndTheExitWantsTheStarAndNoEnemies() throws Exception {
        moveTo(37, FLOOR);
        assertEquals("Find the star first!", canvas.hudMessage);
        int score = canvas.score, diamonds = canvas.diamondCount;
        moveTo(10, 11);
        // The pickup at column 10, row 11 is worth 50 points and one diamond.
        assertEquals(score + 50, canvas.score);
        assertEquals(diamonds + 1, canvas.diamondCount);
        moveTo(14, FLOOR);
        // 280 in all: the 50 from the diamond plus 230 picked up at column 14, which also unlocks
        // bubble kind 1 with 10 shots.
        assertEquals(score + 280, canvas.score);
        assertTrue(canvas.bubbleUnlocked[1]);
        assertEquals(10, canvas.ammo[1]);
        assertEquals("+10", ((FloatingText) canvas.floatingTexts.lastElement()).text);
        // SWITCH cycles weaponSel one kind per press.
        while (canvas.weaponSel != 1) {
            press(SWITCH);
        }
        face(LEFT);
        press(FIRE);
        waitFor("bubble of kind 1", () -> canvas.ammo[1] == 9);
        assertEquals("9", ((FloatingText) canvas.floatingTexts.lastElement()).text);
        moveTo(26, FLOOR);
        assertTrue(canvas.starActive);
        moveTo(37, FLOOR);
        assertEquals("Catch all enemies first!", canvas.hudMessage);
        // endTime stays -1: the refused exit did not start the level's end.
        assertEquals(-1, canvas.endTime);
    }

    @Test
    public void i_checkpointSavesAndCatchingTheLastEnemyOpensTheExit() throws Exception {
        moveTo(17, FLOOR);
        assertEquals("Checkpoint!", canvas.hudMessage);
        assertEquals("17", midlet.loadSetting("savex"));
        assertEquals("11", midlet.loadSetting("savey"));
        Enemy e = enemy(0);
        // An enemy at column 29 or beyond is approached from six tiles to its left and shot facing
        // right; otherwise from six tiles to its right.
        boolean fromLeft = e.posX / TILE >= 29;
        moveTo(e.posX / TILE + (fromLeft ? -6 : 6), FLOOR);
        face(fromLeft ? RIGHT : LEFT);
        hold(FIRE, 1500);
        waitFor("enemy caught", () -> canvas.enemyCount == 0);
        assertEquals("All enemies caught!", canvas.hudMessage);
        waitFor("enemy gone", () -> canvas.enemies.isEmpty());
        moveTo(37, FLOOR);
        waitFor("stage 2", () -> canvas.stage == 2 && canvas.loadedLevel == 2 && canvas.grounded);
    }

    @Test
    public void j_movingPlatformCarriesThePlayer() throws Exception {
        // The first moving platform of level 2.
        PatrolMover platform = (PatrolMover) canvas.platforms.elementAt(0);
        canvas.vSpeed = 0;
        canvas.posX = platform.posX + 12;
        // Twenty pixels above the platform with no vertical speed, so the player falls onto it.
        canvas.posY = platform.posY - 20;
        waitFor("on the platform", () -> canvas.onPlatform);
        int x = canvas.posX;
        frames(6);
        assertTrue(canvas.onPlatform);
        // Riding the platform, the player's y is the platform's y plus one, the same one-pixel
        // offset moveTo uses on ground.
        assertEquals(platform.posY + 1, canvas.posY);
        assertNotEquals(x, canvas.posX);
        // A PatrolMover built only to watch its pauses; the loop records the first two pauses met,
        // skipping through each one, with 100 steps as a bound.
        PatrolMover path = new PatrolMover(0, 0, 2, 0, 0, 0, 2, 3, 7, new byte[] {1}, canvas);
        int[] pauses = new int[2];
        for (int i = 0, n = 0; n < 2 && i < 100; i++) {
            path.advance();
            if (path.pauseLeft > 0 && pauses[n] == 0) {
                pauses[n++] = path.pauseLeft;
                while (path.pauseLeft > 0) {
                    path.advance();
                }
            }
        }
        assertArrayEquals("waits its end pause at the end, its start pause back at the start", new int[] {7, 3}, pauses);
        int lives = canvas.lives, score = canvas.score;
        canvas.posX = 19 * TILE + 1;
        canvas.posY = 8 * TILE + 1;
        // The tile at column 19, row 8 gives an extra life worth 1200 points.
        waitFor("extra life", () -> canvas.lives == lives + 1);
        assertEquals(score + 1200, canvas.score);
    }

    /**
     * Waits on the pillar at column 30 of level 2 for the walker to come back
     * from the right, then blows a bubble at it from the floor, until one holds it
     */
    static void catchIt(Enemy e, int tiles, long charge) throws InterruptedException {
        // Up to eight tries; tiles is the gap kept in front of the walker, never left of column
        // 31, and charge is how long fire is held.
        for (int i = 0; i < 8 && !e.caught; i++) {
            moveTo(30, 10);
            waitFor("walker turns left", () -> e.facing == Enemy.FACING_LEFT && e.posX / TILE - tiles >= 31);
            moveTo(Math.max(31, e.posX / TILE - tiles), FLOOR);
            face(RIGHT);
            hold(FIRE, charge);
            frames(8);
            moveTo(30, 10);
        }
        assertTrue("caught in a bubble", e.caught);
        assertEquals(5, e.bubbleSprite.getSequence());
    }

    @Test
    public void k_walkerIsCaughtReleasedFasterThenPoppedIntoABonus() throws Exception {
        Enemy walker = enemy(4);
        catchIt(walker, 5, 700);
        Spring bubble = walker.bubble;
        waitFor("released", () -> !walker.caught);
        waitFor("its bubble pops", () -> !canvas.springs.contains(bubble));
        // After the pop the shot layer holds exactly the springs still alive, so the popped bubble
        // left it too.
        assertEquals(canvas.springs.size(), canvas.layerSize(canvas.shotLayer));
        int[] last = {walker.posX};
        // last is a one-element array so the lambda can update it; a move of 4 pixels between two
        // polls shows the doubled speed.
        waitFor("walks at twice its speed", () -> {
            int step = Math.abs(walker.posX - last[0]);
            last[0] = walker.posX;
            return step == 4;
        });
        catchIt(walker, 6, 250);
        // Standing five pixels left of the caught walker touches it, which pops it.
        canvas.posX = walker.posX - 5;
        canvas.posY = FLOOR * TILE + 1;
        waitFor("popped", () -> enemy(4) == null && canvas.walkers.size() == 1);
        assertEquals("its bubble goes with it", canvas.springs.size(), canvas.layerSize(canvas.shotLayer));
        TileWalker bonus = (TileWalker) canvas.walkers.elementAt(0);
        waitFor("bonus landed", () -> bonus.clearOfWalls);
        int score = canvas.score;
        // The player is placed on the bonus on each poll because the bonus can still move until it
        // is taken.
        waitFor("bonus taken", () -> {
            canvas.posX = bonus.posX - 5;
            canvas.posY = bonus.posY;
            return canvas.walkers.isEmpty();
        });
        assertTrue(canvas.score >= score + 30);
    }

    @Test
    public void l_touchingAnEnemyCostsALifeAndRestartsAtTheCheckpoint() throws Exception {
        // Reaching column 27 sets a new checkpoint there.
        moveTo(27, FLOOR);
        assertEquals("27", midlet.loadSetting("savex"));
        int lives = canvas.lives;
        Enemy e = enemy(0);
        canvas.posX = e.posX - 5;
        canvas.posY = e.posY;
        waitFor("death", () -> canvas.playerState == 5);
        waitFor("restart", () -> canvas.lives == lives - 1 && !canvas.needsLevelInit && canvas.playerState != 5);
        // The restart puts the player at the checkpoint column times TILE, without moveTo's
        // one-pixel offset.
        assertEquals(27 * TILE, canvas.posX);
    }

    @Test
    public void m_bouncePadHiddenBlockAndFireBubble() throws Exception {
        cheat();
        assertEquals(3, canvas.loadedLevel);
        moveTo(8, FLOOR);
        hold(UP, 100);
        // Hitting the hidden block from below changes the cell at column 8, row 8 to tile 29 or
        // above.
        waitFor("block hit", () -> canvas.tileLayer.getCell(8, 8) >= 29);
        assertEquals("10", ((FloatingText) canvas.floatingTexts.lastElement()).text);
        waitFor("landing", () -> canvas.grounded);
        moveTo(9, FLOOR);
        canvas.keyPressed(RIGHT);
        // Walking right from column 9 lands on the bounce pad, which throws the player above row
        // 6.
        waitFor("big jump", () -> canvas.posY < 6 * TILE);
        waitFor("on the ledge", () -> canvas.grounded);
        canvas.keyReleased(RIGHT);
        // The ledge ground is row 6, giving y 73.
        assertEquals(6 * TILE + 1, canvas.posY);
        moveTo(16, 6);
        assertTrue(canvas.bubbleUnlocked[3]);
        assertEquals(10, canvas.ammo[3]);
        while (canvas.weaponSel != 3) {
            press(SWITCH);
        }
        face(RIGHT);
        press(FIRE);
        waitFor("fire bubble", () -> canvas.ammo[3] == 9);
        assertEquals("9", ((FloatingText) canvas.floatingTexts.lastElement()).text);
    }

    @Test
    public void n_crumblingFloorGivesWayAndIceBubbleMakesABlock() throws Exception {
        cheat();
        Enemy faller = enemy(3);
        // A fall speed from 2 to 5 while not landed shows the faller dropping and speeding up.
        waitFor("faller drops, gathering speed", () -> !faller.landed && faller.fallSpeed > 1 && faller.fallSpeed < 6);
        moveTo(5, FLOOR);
        assertTrue(canvas.bubbleUnlocked[2]);
        while (canvas.weaponSel != 2) {
            press(SWITCH);
        }
        face(RIGHT);
        press(FIRE);
        waitFor("ice block", () -> {
            // A 1 anywhere in collisionData marks the ice block the bubble made.
            for (int i = 0; i < canvas.collisionData.length; i++) {
                if (canvas.collisionData[i] == 1) {
                    return true;
                }
            }
            return false;
        });
        int lives = canvas.lives;
        moveTo(18, FLOOR);
        // The floor cell at column 18 of row FLOOR is at index row * levelCols + column, and turns
        // 0 once it gives way.
        waitFor("floor gone", () -> canvas.tileData[FLOOR * canvas.levelCols + 18] == 0);
        waitFor("fall", () -> canvas.lives == lives - 1);
    }

    @Test
    public void o_liftRisesToTheLedgeAndFloatBubbleLifts() throws Exception {
        cheat();
        PatrolMover lift = (PatrolMover) canvas.platforms.elementAt(0);
        // The lift has risen above row 6.
        waitFor("lift up at the ledge", () -> lift.posY < 6 * TILE);
        moveTo(6, FLOOR);
        assertTrue(canvas.bubbleUnlocked[4]);
        while (canvas.weaponSel != 4) {
            press(SWITCH);
        }
        hold(FIRE, 300);
        waitFor("floating", () -> canvas.floatActive);
        int y = canvas.posY;
        hold(UP, 600);
        assertTrue("rises", canvas.posY < y);
        waitFor("float ends", () -> !canvas.floatActive);
    }

    @Test
    public void p_enemiesMoveAndShoot() throws Exception {
        Enemy flyer = enemy(5);
        moveTo(flyer.homeCol - 6, FLOOR);
        int y = flyer.posY;
        waitFor("flyer bobs", () -> flyer.posY != y);
        Enemy shooter = enemy(6);
        moveTo(shooter.homeCol - 3, FLOOR);
        waitFor("flyer shoots", () -> shotOf(1) != null);
        Enemy shot = shotOf(1);
        waitFor("homing shot locks on", () -> shot.stuck);
        int dx = shot.posX - canvas.posX, dy = shot.posY - canvas.posY;
        // Compares squared lengths to avoid a square root: dx² + dy² must be at most 48², that is
        // 2304.
        assertTrue("locks on within 3 tiles, not " + dx + "," + dy, dx * dx + dy * dy <= 4 * TILE * 4 * TILE);
        cheat();
        Enemy homing = enemy(7);
        moveTo(homing.homeCol, FLOOR);
        int distance = homing.posY;
        // The homing flyer has come down more than a tile from where it started.
        waitFor("homing flyer comes down", () -> homing.posY > distance + TILE);
        cheat();
        Enemy turret = enemy(9);
        moveTo(turret.homeCol - 5, 9);
        waitFor("turret shoots", () -> shotOf(4) != null);
    }

    @Test
    public void q_cardBeforeStageElevenThenTheBossAndTheEnding() throws Exception {
        while (canvas.stage < 10) {
            // Each cheat runs only with the player alive, since cheat waits for exactly the next
            // stage.
            waitFor("player alive", () -> canvas.playerState != 5 && !canvas.needsLevelInit);
            cheat();
        }
        cheat();
        assertEquals(11, canvas.stage);
        assertEquals(0, canvas.cardIndex);
        passCards();
        waitFor("boss level", () -> canvas.loadedLevel == 11 && canvas.grounded);
        Enemy boss = (Enemy) canvas.enemies.elementAt(0);
        assertEquals(11, boss.type);
        assertEquals(15, boss.health);
        moveTo(5, FLOOR);
        moveTo(8, FLOOR);
        assertEquals(15, canvas.ammo[3]);
        while (canvas.weaponSel != 3) {
            press(SWITCH);
        }
        // Up to 40 shots: each time the player stands seven tiles left of the boss (column 1 at
        // least), faces it and fires, stopping once the stage leaves 11.
        for (int shots = 0; canvas.stage == 11 && shots < 40; shots++) {
            int health = boss.health;
            moveTo(Math.max(1, boss.posX / TILE - 7), FLOOR);
            if (canvas.stage != 11) {
                break;
            }
            face(boss.posX > canvas.posX ? RIGHT : LEFT);
            hold(FIRE, 1500);
            frames(10);
            if (shots == 0) {
                // Only the first shot is checked for costing exactly one health point.
                assertEquals("a fire bubble hurts the boss", health - 1, boss.health);
            }
        }
        waitFor("ending card", () -> canvas.stage == 12);
        while (canvas.cardIndex != -1) {
            waitFor("ending card shown", () -> canvas.frameCount > 15);
            hold(FIRE, 250);
        }
        waitFor("reward", () -> midlet.display.getCurrent() instanceof Alert);
        assertTrue(canvas.gameCompleted);
        Alert alert = (Alert) midlet.display.getCurrent();
        // The alert text tells which reward was given: a sound saved to the device folder must
        // equal resource 192 byte for byte, otherwise three picture files must be non-empty.
        if (alert.getString().equals(midlet.getText(223))) {
            assertArrayEquals(GameMidlet.loadResource(192), java.nio.file.Files.readAllBytes(DeviceFolder.path("0/sounds/poly/BubbleBoost.mid")));
        }
        else {
            for (int i = 1; i <= 3; i++) {
                assertTrue(DeviceFolder.path("0/pictures/BubbleBoost" + i + ".jpg").toFile().length() > 0);
            }
        }
        int score = canvas.score;
        // Putting the canvas back on the display dismisses the alert.
        midlet.display.setCurrent(canvas);
        waitFor("alert dismissed", () -> midlet.display.getCurrent() == canvas && canvas.isShown());
        frames(3);
        press(MENU);
        waitForMenu();
        // After the game is completed, Resume game leads to the score table instead.
        pick("Resume game");
        waitFor("scores", () -> midlet.display.getCurrent() instanceof Form);
        // The finished game's score appears in the table as " score" followed by a newline.
        assertTrue(formText(midlet.display.getCurrent()).contains(" " + score + "\n"));
        back();
        waitForMenu();
    }

    @Test
    public void r_gameOverPutsTheScoreInTheTable() throws Exception {
        pick("Play");
        passCards();
        waitFor("level 1", () -> canvas.loadedLevel == 1 && canvas.grounded);
        moveTo(10, 11);
        int score = canvas.score;
        assertEquals(50, score);
        // Touches the enemy again after each restart until game over shows.
        while (!canvas.gameOverShown) {
            int lives = canvas.lives;
            Enemy e = enemy(0);
            canvas.posX = e.posX - 5;
            canvas.posY = e.posY;
            waitFor("death", () -> canvas.lives < lives || canvas.gameOverShown);
            waitFor("restart", () -> canvas.gameOverShown || !canvas.needsLevelInit && canvas.playerState != 5);
        }
        press(FIRE);
        waitFor("scores", () -> midlet.display.getCurrent() instanceof Form);
        assertTrue(formText(midlet.display.getCurrent()).contains(" 50\n"));
        back();
        waitForMenu();
    }

    @Test
    public void s_soundsOnLoadTheLevelTune() throws Exception {
        pick("Play");
        passCards();
        waitFor("level 1", () -> canvas.loadedLevel == 1 && canvas.grounded);
        assertNotEquals(-1, indexOf(193 + 1 % 2));
    }

    /**
     * The player slot loaded for that sound id, or -1 when no tune was loaded.
     */
    static int indexOf(int sound) {
        for (int i = 0; i < canvas.playerCount; i++) {
            if (canvas.soundIds[i] == sound && canvas.players[i] != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void t_exitThenRestartOffersTheSavedGameAndNewGameAsksFirst() throws Exception {
        cheat();
        moveTo(27, FLOOR);
        press(MENU);
        waitForMenu();
        pick("Options");
        waitFor("options", () -> midlet.display.getCurrent() == canvas.optionsList);
        // Toggles sound off again.
        canvas.optionsList.setSelectedIndex(1, true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.optionsList);
        back();
        waitForMenu();
        pick("Exit");
        // With music and sound off and the backlight on, cfg reads "0001".
        assertEquals("0001", midlet.loadSetting("cfg"));
        // A fresh midlet reads the same record store, so this checks what was saved: four scores,
        // the two from the scores test, the finished game's and the 50 from game over.
        GameMidlet next = new GameMidlet();
        next.startApp();
        assertFalse(next.soundOn);
        assertTrue(next.backlightOn);
        assertEquals(4, next.scoreCount);
        midlet = next;
        canvas = next.canvas;
        waitFor("splash done", () -> canvas.splashDone);
        press(FIRE);
        waitForMenu();
        assertEquals("Continue", canvas.mainList.getString(0));
        pick("New game");
        waitFor("asks first", () -> midlet.display.getCurrent() == canvas.newGameForm);
        canvas.commandAction(canvas.cmdCancel, canvas.newGameForm);
        waitForMenu();
        pick("Continue");
        waitFor("saved stage", () -> canvas.loadedLevel == 2 && canvas.grounded);
        assertEquals(27 * TILE, canvas.posX);
        // With sounds off no level tune is loaded.
        assertEquals("sounds off: no tune", -1, indexOf(193));
    }

    @Test
    public void u_tablesReadEveryIndexAndMinusOneForNone() {
        assertEquals("Level @", midlet.getText(214));
        assertEquals(11, midlet.getValue(1));
        assertEquals(-7, midlet.getValue(5014));
        // Index 5017 is absent from the value table.
        assertEquals(-1, midlet.getValue(5017));
        assertNull(midlet.loadSetting("no such key"));
        assertNull(GameMidlet.openResource(999));
        assertEquals(256, GameMidlet.loadResource(5).length);
        assertEquals(127, GameMidlet.loadResource(5)[64]);
    }

    @Test
    public void v_scoreTableKeepsTheBestTen() {
        GameMidlet m = new GameMidlet();
        // Scores 10 to 120 fill the table with 120 down to 30; 5 is dropped, and 55 goes between
        // 60 and 50, pushing 30 out.
        for (int s = 1; s <= 12; s++) {
            m.submitScore(s * 10);
        }
        m.submitScore(5);
        m.submitScore(55);
        assertEquals(10, m.scoreCount);
        int[] best = {120, 110, 100, 90, 80, 70, 60, 55, 50, 40};
        for (int i = 0; i < best.length; i++) {
            assertEquals(best[i], m.scoreValues[i]);
        }
    }

    /**
     * Test sprites: res/250 shows images 95 (10 wide) and 94 (24 wide), res/251 pixel
     * frames 2 and 4 wide; each stops on a last frame of no duration
     */
    @Test(timeout = 10000)
    public void w_spriteFramesKeepTheirOwnSizeAndALastFrameWithoutTimeEnds() throws Exception {
        AnimatedSprite images = AnimatedSprite.load(canvas, 250);
        AnimatedSprite pixels = AnimatedSprite.load(canvas, 251);
        assertEquals(10, images.getFrameWidth());
        // 100 ms is enough for both sprites to reach their last frame, which has no duration and
        // ends the sequence.
        images.update(100);
        pixels.update(100);
        assertTrue(images.isSequenceEnd());
        assertEquals(24, images.getFrameWidth());
        assertEquals(4, pixels.getFrameWidth());
        // Painting the pixel sprite on its last frame must not fail.
        pixels.paint(Image.createImage(8, 8).getGraphics(), 0, 0);
    }
}
