import static javax.microedition.lcdui.game.GameCanvas.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Plays the game as MicroEmulator runs Main with no display: keys in, the screen read back. */
public class GameScreenTest {
    private static final int BLACK = 0, WHITE = 0xFFFFFF, TIMEOUT = 30000;
    private static DisplayAccess display;
    private static GameScreen canvas;
    private static int[] start;
    private static int width;

    @BeforeClass
    public static void startMain() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        start = until(at -> at != null);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = (GameScreen) display.getCurrent();
    }

    /** One game runs for the whole JVM: the bottom wall brings each test to level 1's start. */
    @Before
    public void backToStart() throws Exception {
        int[] at = until(now -> now != null);
        if (at[0] != 44 || at[1] != 144)
            assertArrayEquals(new int[] {44, 144}, tap(DOWN, 156 - at[1]));
    }

    @Test
    public void startShowsLevel1WithTheCursorAtItsStart() {
        assertArrayEquals(new int[] {44, 144}, start);
        assertEquals(BLACK, pixel(0, 0));
    }

    @Test
    public void oneDirectionHeldMovesTheCursorThatWayAndTwoMoveNothing() throws Exception {
        keys(true, RIGHT); // the taps elsewhere step the other ways
        int[] at = until(now -> now[0] >= 54 || now[1] != 144);
        keys(false, RIGHT);
        assertTrue(at[0] >= 54);
        assertEquals(144, at[1]);
        Thread.sleep(100);
        int[] was = cursor();
        keys(true, UP, RIGHT);
        Thread.sleep(300);
        keys(false, UP, RIGHT);
        Thread.sleep(100);
        assertArrayEquals(was, cursor());
    }

    @Test
    public void theLevelsExitsCountOnlyInTheirOrder() throws Exception {
        tap(LEFT, 22); // level 2's exit, then level 3's, on level 1: no scene
        assertArrayEquals(new int[] {22, 19}, tap(UP, 125));
        backToStart();
        toLevel3();
        tap(RIGHT, 78); // level 1's exit counts on level 1 alone
        assertNull(tap(UP, 125));
        assertEquals(BLACK, pixel(60, 80));
    }

    @Test
    public void aWallBringsTheCursorBackToLevel1sStart() throws Exception {
        toLevel3();
        assertArrayEquals(new int[] {44, 144}, tap(DOWN, 12));
        assertArrayEquals(new int[] {44, 19}, tap(UP, 125)); // level 3's exit, now on level 1
    }

    @Test
    public void theSceneStaysSevenSecondsThenANewRoundStarts() throws Exception {
        toLevel3();
        assertNull(tap(UP, 125));
        long shown = System.currentTimeMillis();
        assertEquals(BLACK, pixel(60, 80));
        assertArrayEquals(new int[] {44, 144}, until(at -> at != null));
        assertTrue(System.currentTimeMillis() - shown > 6500);
    }

    /** Leaves level 1 at x 100 and level 2 at x 22, with the cursor at (22,144). */
    private static void toLevel3() throws InterruptedException {
        tap(RIGHT, 56);
        tap(LEFT, 78);
    }

    private static int pixel(int x, int y) {
        return screen()[y * width + x] & WHITE;
    }

    /** The top left corner of the red cursor, or null while none shows. */
    private static int[] cursor() {
        int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & WHITE) == 0xFF0000)
                return new int[] {i % width, i / width};
        return null;
    }

    private static int[] screen() {
        Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (image == null) // until the first frame
            return new int[0];
        int[] rgb = new int[(width = image.getWidth()) * image.getHeight()];
        image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
        return rgb;
    }

    private static int[] until(Predicate<int[]> done) throws InterruptedException {
        int[] at = cursor();
        for (long end = System.currentTimeMillis() + TIMEOUT;
                !done.test(at) && System.currentTimeMillis() < end; at = cursor())
            Thread.sleep(1);
        return at;
    }

    /** The canvas's lock keeps the game's key poll out until all the keys are pressed. */
    private static void keys(boolean pressed, int... actions) {
        synchronized (canvas) {
            for (int action : actions)
                if (pressed)
                    display.keyPressed(canvas.getKeyCode(action));
                else
                    display.keyReleased(canvas.getKeyCode(action));
        }
    }

    /** Taps a key n times, waiting for each pixel of movement; stops where the cursor is gone. */
    private static int[] tap(int action, int n) throws InterruptedException {
        int[] at = cursor();
        for (int i = 0; i < n && at != null; i++) {
            int[] was = at;
            synchronized (canvas) { // one poll sees the tap: one pixel
                keys(true, action);
                keys(false, action);
            }
            at = until(now -> !Arrays.equals(now, was));
        }
        return at;
    }
}
