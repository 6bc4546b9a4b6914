import game.engine.StageScreen;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless mode (240 x 320, record stores in memory,
 * attributes from game.jad) inside the test JVM. A new harness starts with empty record stores;
 * restart() keeps them. Key codes are those GameCanvas.keyToAction reads; digits are '0'..'9'.
 */
public class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_6 = -6, SOFT_7 = -7;
	private static GameHarness running;
	public GameMIDlet midlet;
	public GameCanvas canvas;
	public StageScreen game;
	private final Common emulator;
	private final AtomicInteger frames = new AtomicInteger();
	private volatile BufferedImage screen;

	/** Starts a new emulator and the MIDlet (stopping any earlier harness's) and waits for one frame. */
	public GameHarness() throws Exception {
		if (running != null) {
			running.stop();
		}
		System.setProperty("java.awt.headless", "true");
		Headless headless = new Headless();
		emulator = (Common) field(headless, "emulator");
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
				"--appclassloader", "system", "--propertiesjad", "game.jad", "GameMIDlet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// Each loop of GameCanvas.run ends with repaint and serviceRepaints, so one repaint is one frame.
		((EmulatorContext) field(headless, "context")).getDisplayComponent().addDisplayRepaintListener(image -> {
			screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
			frames.incrementAndGet();
		});
		start();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private void start() {
		emulator.initMIDlet(true);
		if ((midlet = GameMIDlet.instance) == null) {
			throw new AssertionError("GameMIDlet did not start; see the emulator's log above");
		}
		canvas = midlet.canvas;
		game = canvas.game;
		running = this;
		waitFrames(1);
	}

	/** Ends the game as its own quit does: StageScreen.quit, then the game thread calls shutdown. */
	public void stop() {
		if (game != null && GameMIDlet.instance != null) {
			game.quit = true;
			waitUntil(() -> GameMIDlet.instance == null, 10);
		}
	}

	/** Stops the MIDlet and starts a new one in the same emulator, so the record stores survive. */
	public void restart() {
		stop();
		start();
	}

	/** Calls keyPressed on the emulator's event thread, as a device key does, and waits for it. */
	public void press(int keyCode) {
		onEventThread(() -> canvas.keyPressed(keyCode));
	}

	public void release(int keyCode) {
		onEventThread(() -> canvas.keyReleased(keyCode));
	}

	/** Presses, holds for the given number of frames, and releases. */
	public void tap(int keyCode, int heldFrames) {
		press(keyCode);
		waitFrames(heldFrames);
		release(keyCode);
	}

	private void onEventThread(Runnable r) {
		Semaphore done = new Semaphore(0);
		Display.getDisplay(midlet).callSerially(() -> {
			r.run();
			done.release();
		});
		waitUntil(done::tryAcquire, 10);
	}

	public void waitFrames(int n) {
		int target = frames.get() + n;
		waitUntil(() -> frames.get() >= target, n);
	}

	/** Fails unless the condition holds within maxFrames more frames (or 10 s + 0.5 s a frame, should
	 * the game stop drawing), or if the game thread ends without quit. */
	public void waitUntil(BooleanSupplier condition, int maxFrames) {
		int lastFrame = frames.get() + maxFrames;
		long deadline = System.currentTimeMillis() + 10000 + 500L * maxFrames;
		while (!condition.getAsBoolean()) {
			if (GameMIDlet.instance == null && !game.quit) {
				throw new AssertionError("the game thread ended (see its stack trace above)");
			}
			if ((frames.get() > lastFrame || System.currentTimeMillis() > deadline) && !condition.getAsBoolean()) {
				throw new AssertionError("not within " + maxFrames + " frames; state " + game.state);
			}
			LockSupport.parkNanos(2000000);
		}
	}

	/** From the start, through the logo, new game and loading, to the stage select. */
	public void toStageSelect() {
		waitUntil(() -> game.state == StageScreen.STATE_MENU, 70);
		tap(FIRE, 1);
		waitUntil(() -> game.state == StageScreen.STATE_STAGE_SELECT, 70);
	}

	/** Unlocks stages up to the given one, chooses it and waits until the world has run a frame
	 * (stage 0 skips its intro text with 5). */
	public void enterStage(int stage) {
		toStageSelect();
		game.gameState[58] = Math.max(game.gameState[58], stage);
		for (int i = 0; i < stage; i++) {
			tap(DOWN, 1);
			waitUntil(() -> game.gameState[1] == 0, 10);
		}
		tap(FIRE, 1);
		if (stage == 0) {
			waitUntil(() -> game.state == StageScreen.STATE_SCROLL, 5);
			tap(FIRE, 1);
		}
		waitUntil(() -> game.state == StageScreen.STATE_PLAY && game.frameCounter > 0, 60);
	}

	/** Writes the last frame the emulator drew (240 x 320) as a PNG, for looking at a failure. */
	public void screenshot(File png) throws Exception {
		ImageIO.write(screen, "png", png);
	}
}
