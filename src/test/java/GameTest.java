import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as the phone runs it: MicroEmulator starts GameMidlet, and the
 * tests press keys and pick menu items. The tests share one running game
 * and go in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, MENU = -6;
    static GameMidlet midlet;
    static BubbleBoostCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !c.holds(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    /** Picks the main-menu item with that label */
    static void pick(String label) {
        List menu = (List) midlet.display.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        fail("no menu item " + label);
    }

    static void back() {
        canvas.commandAction(canvas.cmdBack, midlet.display.getCurrent());
    }

    static void waitForMenu() throws InterruptedException {
        waitFor("main menu", () -> midlet.display.getCurrent() == canvas.mainList);
    }

    static String formText(Displayable d) {
        Form f = (Form) d;
        String s = f.getTitle();
        for (int i = 0; i < f.size(); i++) {
            s += "|" + ((StringItem) f.get(i)).getText();
        }
        return s;
    }

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        canvas = midlet.canvas;
    }

    @Test
    public void a_splashShowsLoadBarThenKeyOpensMenu() throws Exception {
        assertSame(canvas, midlet.display.getCurrent());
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
        assertSame("music is on by default", canvas.menuIcons[6], options.getImage(0));
        assertSame(canvas.menuIcons[5], options.getImage(3));
        for (int i : new int[] {0, 1, 3}) {
            options.setSelectedIndex(i, true);
            canvas.commandAction(List.SELECT_COMMAND, options);
        }
        assertFalse(midlet.musicOn);
        assertTrue(midlet.soundOn);
        assertTrue(midlet.backlightOn);
        assertSame(canvas.menuIcons[5], options.getImage(0));
        assertSame(canvas.menuIcons[6], options.getImage(1));
        assertEquals("on", DeviceFolder.read("light").trim());
        back();
        waitForMenu();
    }

    @Test
    public void f_newGamePlaysLevelOne() throws Exception {
        pick("Play");
        waitFor("story", () -> midlet.display.getCurrent() == canvas && canvas.cardIndex == 0);
        for (int card = 0; card < 3; card++) {
            waitFor("card " + card, () -> canvas.frameCount > 15);
            hold(FIRE, 250);
        }
        waitFor("level 1", () -> canvas.cardIndex == -1 && canvas.loadedLevel == 1 && canvas.grounded);
        assertEquals(1, canvas.enemyCount);
        int x = canvas.posX;
        hold(RIGHT, 600);
        assertTrue("walks right", canvas.posX > x);
        int y = canvas.posY;
        canvas.keyPressed(UP);
        waitFor("jump", () -> canvas.posY < y - 12);
        canvas.keyReleased(UP);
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
        waitFor("game", () -> midlet.display.getCurrent() == canvas && canvas.gameThread != null);
        assertEquals(x, canvas.posX);
        press(MENU);
        waitForMenu();
    }

    @Test
    public void h_exitSavesOptionsForTheNextStart() throws Exception {
        pick("Exit");
        assertEquals("0101", midlet.loadSetting("cfg"));
        GameMidlet next = new GameMidlet();
        next.startApp();
        assertFalse(next.musicOn);
        assertTrue(next.soundOn);
        assertTrue(next.backlightOn);
        assertEquals(2, next.scoreCount);
        assertEquals("1", next.loadSetting("savelevel"));
    }

    @Test
    public void tablesReadEveryIndexAndMinusOneForNone() {
        assertEquals("Level @", midlet.getText(214));
        assertEquals(11, midlet.getValue(1));
        assertEquals(-7, midlet.getValue(5014));
        assertEquals(-1, midlet.getValue(5017));
        assertNull(midlet.loadSetting("no such key"));
        assertNull(GameMidlet.openResource(999));
        assertEquals(256, GameMidlet.loadResource(5).length);
        assertEquals(127, GameMidlet.loadResource(5)[64]);
    }

    @Test
    public void scoreTableKeepsTheBestTen() {
        GameMidlet m = new GameMidlet();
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
}
