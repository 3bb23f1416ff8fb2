/*
 * Runs a maze game on a full-screen canvas. A background thread redraws the current level image
 * and the cursor, and moves the cursor by one pixel per frame from the direction key held. The
 * cursor passes through three level images when it reaches set screen areas. Finishing level 3
 * shows a picture with music, and then the game restarts at level 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private Thread loopThread;
    /**
     * The cursor is what the player steers, and levelSprite holds the current maze image that the
     * cursor is tested against.
     */
    private Sprite cursor, levelSprite;
    private Image level1Image, level2Image, level3Image, sceneImage;
    /**
     * Current stage, from 1 to 3, which selects the exit test that applies in run.
     */
    private int level;
    private Graphics graphics;
    private boolean finished;
    private Player music;

    public GameScreen(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        setFullScreenMode(true);
        // A single off-screen buffer that all drawing in run shares; flushGraphics copies it to
        // the display.
        graphics = getGraphics();

        try {
            cursor = new Sprite(Image.createImage("/cursor.png"));
            cursor.setPosition(44, 144);

            level1Image = Image.createImage("/level1.png");
            level2Image = Image.createImage("/level2.png");
            level3Image = Image.createImage("/level3.png");
            sceneImage = Image.createImage("/scene.png");

            levelSprite = new Sprite(level1Image);
            levelSprite.setPosition(0, 0);

            finished = false;
            level = 1;

            music = Manager.createPlayer(getClass().getResourceAsStream("/1.mp3"), "audio/mpeg");
            // Prefetched here so the ending scene can start playback without load delay.
            music.prefetch();

            // The thread is started last inside the try, so if any image or the audio fails to
            // load, the game loop never runs.
            loopThread = new Thread(this);
            loopThread.start();
        } catch (Exception e) {}
    }

    public final void run() {
        while (true) {
            level = 1;
            finished = false;
            // A 120 by 160 frame makes the sprite one whole level image; resetting here covers
            // both the first start and every restart.
            levelSprite.setImage(level1Image, 120, 160);
            cursor.setPosition(44, 144);

            while (!finished) {
                // Clearing the screen every frame keeps earlier cursor positions from staying on
                // screen.
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());

                levelSprite.paint(graphics);
                cursor.paint(graphics);

                flushGraphics();

                // Comparing with equality moves the cursor only while exactly one direction key is
                // held, so pressing two keys together gives no move.
                int keyStates = getKeyStates();
                if (keyStates == GameCanvas.UP_PRESSED)
                    cursor.move(0, -1);
                if (keyStates == GameCanvas.DOWN_PRESSED)
                    cursor.move(0, 1);
                if (keyStates == GameCanvas.LEFT_PRESSED)
                    cursor.move(-1, 0);
                if (keyStates == GameCanvas.RIGHT_PRESSED)
                    cursor.move(1, 0);

                // Touching the maze walls restarts from level 1
                if (cursor.collidesWith(levelSprite, true)) {
                    // The test is pixel-level, so only opaque pixels count as walls.
                    finished = true;
                } else if (cursor.getX() > 99 && level == 1) {
                    // The level 1 exit is anywhere right of x 99, for example x 100.
                    level = 2;
                    levelSprite.setImage(level2Image, 120, 160);
                } else if (cursor.getY() > 140 && cursor.getX() < 23 && level == 2) {
                    // The level 2 exit is the lower-left corner, where x is below 23 and y is
                    // above 140.
                    level = 3;
                    levelSprite.setImage(level3Image, 120, 160);
                } else if (cursor.getY() < 20 && level == 3) {
                    try {
                        music.start();
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        graphics.drawImage(sceneImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        flushGraphics();
                        // This sleep blocks the loop, so the scene stays on screen and input is
                        // ignored for 7000 ms.
                        Thread.sleep(7000);
                        music.stop();
                        // Prefetching again lets the next win start playback at once.
                        music.prefetch();
                        finished = true;
                        // Rewinds last, so a player that cannot seek still ends the scene.
                        music.setMediaTime(0);
                    } catch (Exception e) {}
                }

                try {
                    // Together with one-pixel steps, this pause of about 7 ms per frame caps the
                    // cursor speed.
                    Thread.sleep(7);
                } catch (Exception e) {}
            }
        }
    }
}
