/*
 * Boots the thunderBolt MIDlet headless in MicroEmulator before each test, then drives it the way
 * a user would: choosing menu entries, delivering commands by label and pressing keys. Game logic
 * in ThunderBoltAct is checked by reading and writing its private fields and calling its private
 * per-frame steps through reflection, after pausedGame has frozen its frame thread so that only
 * the test advances it. Every wait goes through poll, because screens and frames change on the
 * emulator's own threads. The midlet field is set by each start and read by all the helpers.
 */
package thunder.bolt;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet as MicroEmulator starts it, one job of shared/jobs.md a test. */
public class ThunderBoltTest {
    /**
     * Replaced on every start, so after a second start in one test, current, command and select
     * all work on the new instance's display.
     */
    private thunderBolt midlet;

    @Before
    public void start() throws Exception {
        // Tests begin with the "memory" record store; only the high-score test restarts with
        // "file" to see a stored value survive.
        start("memory");
    }

    /** Starts a new MIDlet in MicroEmulator and waits for its menu. */
    private void start(String rms) throws Exception {
        // The poll below waits until the bridge reports an instance different from this one, so a
        // MIDlet left by an earlier start is never mistaken for the new one.
        final Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "thunder.bolt.thunderBolt"});
        midlet = poll(() -> MIDletBridge.getCurrentMIDlet() != previous ? (thunderBolt) MIDletBridge.getCurrentMIDlet() : null);
        // The menu List becoming current is taken as the sign that the MIDlet is ready for input.
        poll(() -> current() instanceof List ? true : null);
    }

    private static <T> T poll(Callable<T> until) throws Exception {
        // Checks, then sleeps 20 ms, until 20000 ms have passed; an exception thrown by the
        // condition ends the poll at once rather than being retried.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T value = until.call();
            // Both null and Boolean.FALSE mean "not yet", so a condition may return an object to
            // hand back or a boolean such as frames.getState() == TIMED_WAITING, autoboxed.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
        }
        throw new AssertionError("timed out");
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not public on Displayable, so reflection is the only way to read the
        // commands the screen currently holds.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /**
     * Joins labels with single spaces in the order held, giving for example "退出 操作" for the menu;
     * a screen with no commands yields "".
     */
    private static String labels(Displayable d) throws Exception {
        String s = "";
        for (Object c : commands(d))
            s += ((Command) c).getLabel() + " ";
        return s.trim();
    }

    /** Delivers the command with this label on the screen shown, as the emulator does. */
    private void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : commands(d))
            if (((Command) c).getLabel().equals(label)) {
                // Calls the listener on the test thread, so the handler has finished when command
                // returns; effects it starts on other threads still need poll.
                midlet.commandAction((Command) c, d);
                return;
            }
        fail("no command " + label + " on " + d);
    }

    private <T extends Displayable> T select(int index, Class<T> shown) throws Exception {
        List list = poll(() -> current() instanceof List ? (List) current() : null);
        // Selecting the entry and then sending List.SELECT_COMMAND mirrors choosing it on the
        // device.
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        // The next screen may appear asynchronously, so the result is polled before being cast to
        // the requested type.
        return shown.cast(poll(() -> shown.isInstance(current()) ? current() : null));
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, so names must
        // match that class exactly.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static int num(Object o, String name) throws Exception {
        // The unboxing cast throws ClassCastException if the field does not hold an Integer.
        return (Integer) get(o, name);
    }

    private static void step(ThunderBoltAct game, String part) throws Exception {
        // Looks up a no-argument method by name, so one call runs just that part of a frame.
        Method m = ThunderBoltAct.class.getDeclaredMethod(part);
        m.setAccessible(true);
        m.invoke(game);
    }

    /** Starts a game from the menu and pauses it, so that the test alone moves it. */
    private ThunderBoltAct pausedGame() throws Exception {
        ThunderBoltAct game = select(0, ThunderBoltAct.class);
        command("暂停");
        // Once its frame thread sleeps, the frame it may have been drawing is done.
        Thread frames = (Thread) get(game, "thread");
        poll(() -> frames.getState() == Thread.State.TIMED_WAITING);
        return game;
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        List list = (List) current();
        assertEquals("雷电游戏", list.getTitle());
        String[] entries = {"开始游戏", "最高分", "游戏速度", "游戏说明", "关于"};
        assertEquals(entries.length, list.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], list.getString(i));
        assertEquals("退出 操作", labels(list));
    }

    @Test
    public void playScrollsMovesAndFires() throws Exception {
        final ThunderBoltAct game = select(0, ThunderBoltAct.class);
        assertEquals("暂停 退出", labels(game));
        final int map = num(game, "mapposy2");
        poll(() -> num(game, "mapposy2") != map);
        final int x = num(game, "battposx");
        game.keyPressed(Canvas.KEY_NUM4);
        poll(() -> num(game, "battposx") < x);
        game.keyReleased(Canvas.KEY_NUM4);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        // keyPressed is handled synchronously, so the fired shot is counted without polling.
        assertTrue(num(game, "ballnum") > 0);
    }

    @Test
    public void longPlayWithFiringRaisesNothing() throws Exception {
        ThunderBoltAct game = pausedGame();
        // Lives are refilled to 5 every frame so the plane never dies during the 100000 steps, and
        // firing on every tenth frame keeps shots on screen.
        for (int frame = 0; frame < 100000; frame++) {
            set(game, "battacount", 5);
            if (frame % 10 == 0)
                game.keyPressed(Canvas.KEY_NUM5);
            step(game, "move");
        }
        assertTrue(game.getKillPoint() > 0);
    }

    @Test
    public void shotThatHitsRemovesItselfAndOneEnemy() throws Exception {
        ThunderBoltAct game = pausedGame();
        set(game, "copterpos", new int[][] {{20, 20}, {100, 20}, {0, 0}});
        set(game, "copternum", 2);
        set(game, "ballpos", new int[][] {{150, 150}, {25, 31}, {0, 0}});
        set(game, "ballnum", 2);
        // Explosions are at their most, one of them past the bottom edge.
        ((int[][]) get(game, "bombpos"))[0][1] = 1000;
        set(game, "bombnum", 15);
        step(game, "battSlug");
        // With bombnum at its most and bomb 0 parked at y 1000, the assertions expect one
        // explosion dropped and none added for the hit, taking the count from 15 to 14.
        step(game, "bomb");
        assertEquals(14, num(game, "bombnum"));
        assertEquals(1, num(game, "ballnum"));
        // The surviving shot has shifted into slot 0 and climbed 4, from y 150 to 146.
        assertArrayEquals(new int[] {150, 146}, ((int[][]) get(game, "ballpos"))[0]);
        assertEquals(1, num(game, "copternum"));
        assertArrayEquals(new int[] {100, 20}, ((int[][]) get(game, "copterpos"))[0]);
        assertEquals(10, game.getKillPoint());
    }

    @Test
    public void newEnemyAndItsShotAreTheOnesCounted() throws Exception {
        ThunderBoltAct game = pausedGame();
        // Every draw is 1234567890: an enemy spawns at x 34 and fires, both drifting right.
        set(game, "random", new Random() {
            public int nextInt() {
                return 1234567890;
            }
        });
        set(game, "copterpos", new int[16][2]);
        set(game, "copternum", 0);
        set(game, "copterballpos", new int[16][2]);
        set(game, "copterballnum", 0);
        step(game, "copterEnemy");
        step(game, "copterSlug");
        assertEquals(1, num(game, "copternum"));
        // Only slot 0 of each array is checked, since the counts show one enemy and one enemy shot
        // were created.
        assertArrayEquals(new int[] {35, 2}, ((int[][]) get(game, "copterpos"))[0]);
        assertEquals(1, num(game, "copterballnum"));
        assertArrayEquals(new int[] {44, 20}, ((int[][]) get(game, "copterballpos"))[0]);
    }

    @Test
    public void enemyShotOnThePlaneTakesTheLastLifeAndStopsTheGame() throws Exception {
        ThunderBoltAct game = pausedGame();
        set(game, "battacount", 1);
        ((int[][]) get(game, "copterballpos"))[0] = new int[] {num(game, "battposx") + 2, num(game, "battposy") - 2};
        set(game, "copterballnum", 1);
        step(game, "copterSlug");
        assertEquals(0, num(game, "battacount"));
        int map = num(game, "mapposy2");
        // After the last life is lost, toggling the pause command must not start the frames again;
        // the map offset stays still for 500 ms.
        command("暂停");
        Thread.sleep(500);
        assertEquals(map, num(game, "mapposy2"));
    }

    @Test
    public void poundClearsTheScreenFiveTimesAGame() throws Exception {
        ThunderBoltAct game = pausedGame();
        for (int i = 0; i < 6; i++) {
            set(game, "copternum", 2);
            set(game, "copterballnum", 1);
            set(game, "bombnum", 1);
            // Each of the first five presses clears two enemies at 10 points each, giving 5 × 2 ×
            // 10 = 100; the sixth press leaves both enemies in place.
            game.keyPressed(Canvas.KEY_POUND);
            if (i < 5)
                assertEquals(0, num(game, "copternum") + num(game, "copterballnum") + num(game, "bombnum"));
        }
        assertEquals(100, game.getKillPoint());
        assertEquals(2, num(game, "copternum"));
    }

    @Test
    public void pauseStopsTheGameAndResumesIt() throws Exception {
        final ThunderBoltAct game = pausedGame();
        int map = num(game, "mapposy2");
        // While paused, the map offset must not change for 500 ms; the second pause command
        // resumes scrolling.
        Thread.sleep(500);
        assertEquals(map, num(game, "mapposy2"));
        command("暂停");
        poll(() -> num(game, "mapposy2") != map);
    }

    @Test
    public void quitEndsTheGameAndShowsTheHighScoreOrTheMenu() throws Exception {
        ((List) current()).setSelectedIndex(0, true);
        // The 操作 command on the menu, with entry 0 selected, starts a game just as selecting the
        // entry does.
        command("操作");
        ThunderBoltAct game = poll(() -> current() instanceof ThunderBoltAct ? (ThunderBoltAct) current() : null);
        Thread frames = (Thread) get(game, "thread");
        set(game, "killPoint", 40);
        command("退出");
        // The frame thread must end after quitting; join waits up to 20 s before the liveness
        // check.
        frames.join(20000);
        assertFalse(frames.isAlive());
        // iMax holds a String, so the score of 40 set above is compared as "40".
        assertEquals("40", get(poll(() -> current() instanceof thunderBolt.maxLeveCanvas ? current() : null), "iMax"));
        command("返回");
        // Starting again from the menu must create a new game object rather than reuse the ended
        // one.
        assertNotSame(game, select(0, ThunderBoltAct.class));
        command("退出");
        poll(() -> current() instanceof List);
    }

    @Test
    public void highScoreShowsTheStoredScoreAndOutlivesARestart() throws Exception {
        Canvas screen = select(1, thunderBolt.maxLeveCanvas.class);
        // A fresh in-memory store reports "1" as the high score.
        assertEquals("1", get(screen, "iMax"));
        assertEquals("返回 确定", labels(screen));
        command("返回");
        poll(() -> current() instanceof List);

        start("file");
        // The value already on file is unknown, so the test stores 10 more than it and expects
        // compareRecordStore to accept it.
        int stored = Integer.parseInt((String) get(select(1, thunderBolt.maxLeveCanvas.class), "iMax"));
        assertTrue(((thunderDB) get(midlet, "tdb")).compareRecordStore(stored + 10));
        // A second restart must read the raised score back from the file store.
        start("file");
        assertEquals("" + (stored + 10), get(select(1, thunderBolt.maxLeveCanvas.class), "iMax"));
    }

    @Test
    public void speedSetsTheNextNewGame() throws Exception {
        Form form = select(2, Form.class);
        Gauge gauge = (Gauge) form.get(0);
        assertTrue(gauge.isInteractive());
        assertEquals(6, gauge.getMaxValue());
        assertEquals("返回", labels(form));
        gauge.setValue(6);
        // Setting a gauge's value from code does not notify the ItemStateListener in MIDP, so the
        // listener is called by hand.
        midlet.itemStateChanged(gauge);
        command("返回");
        ThunderBoltAct game = select(0, ThunderBoltAct.class);
        assertEquals(6, game.getSpeed());
        final int map = num(game, "mapposy2");
        poll(() -> num(game, "mapposy2") != map);
    }

    @Test
    public void helpShowsTheControls() throws Exception {
        Alert help = select(3, Alert.class);
        assertEquals("游戏说明", help.getTitle());
        assertTrue(help.getString().contains("5键(发射)"));
    }

    @Test
    public void aboutShowsTheAboutAlert() throws Exception {
        assertEquals("关于游戏", select(4, Alert.class).getTitle());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        command("退出");
        // The MIDlet counts as destroyed once the bridge no longer holds a context for it.
        poll(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
