package obneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and drives its canvas as a user would. */
abstract class GameHarness {
	/**
	 * Raw key codes as the canvas receives them. The soft keys arrive as -6 and -7 only because
	 * the canvas is full screen.
	 */
	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Values of canvas.gameStep that the tests wait for.
	 */
	static final int MAIN_MENU = 12, GAMEPLAY = 35;
	mainClass midlet;
	GameCanvas canvas;
	Display display;

	@Before
	public void startMidlet() throws Exception {
		// The system class loader makes the emulator load mainClass as the same class the test
		// sees. Without it the cast below throws ClassCastException.
		Headless.main(new String[] { "--usesystemclassloader", "obneVik.mainClass" });
		midlet = (mainClass) MIDletBridge.getCurrentMIDlet();
		// Waits at most 250 × 20 ms = 5 s for the MIDlet to set its first screen.
		for (int i = 0; i < 250 && midlet.getDisplay().getCurrent() == null; i++) {
			Thread.sleep(20);
		}
		display = midlet.getDisplay();
		canvas = (GameCanvas) display.getCurrent();
	}

	/**
	 * Calls paint directly on the test thread. Each call is one frame, and the splash, wipe and
	 * typewriter all advance by frames.
	 */
	Screen paint() {
		Screen screen = new Screen();
		canvas.paint(screen);
		return screen;
	}

	/** Paints the given number of frames and returns the last. */
	Screen paint(int frames) {
		Screen screen = null;
		for (int i = 0; i < frames; i++) {
			screen = paint();
		}
		return screen;
	}

	/** Sends the keys through the emulator's event thread, as its keypad does, and waits till they are handled. */
	void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		}
		// callSerially runs after the key events already queued, so the latch opens only once
		// every key above has been handled.
		final CountDownLatch handled = new CountDownLatch(1);
		display.callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		// Fails after about 200 × 50 ms = 10 s.
		for (int i = 0; !handled.await(50, TimeUnit.MILLISECONDS); i++) {
			// A key that ends the MIDlet ends its event queue too.
			if (MIDletBridge.getCurrentMIDlet() != midlet) {
				return;
			}
			assertTrue(i < 200);
		}
	}

	/** Waits while the game's own threads repaint it, until it reaches the step. */
	void waitForStep(int step) throws InterruptedException {
		// Polls for up to 200 × 50 ms = 10 s, then asserts so a timeout fails with both step
		// values.
		for (int i = 0; i < 200 && canvas.gameStep != step; i++) {
			Thread.sleep(50);
		}
		assertEquals(step, canvas.gameStep);
	}

	void toMainMenu() throws InterruptedException {
		paint(60);
		waitForStep(MAIN_MENU);
	}

	/** Main-menu entry 0 with select, then the wipe into the story. */
	void newGame() throws InterruptedException {
		toMainMenu();
		// The main menu opens on entry 1, so UP reaches entry 0.
		press(UP, SELECT);
		waitForStep(GAMEPLAY);
	}

	/** Select, then enough frames for the typewriter to show the whole line. */
	Screen read() throws InterruptedException {
		return read(SELECT);
	}

	/** The key, then enough frames for the typewriter to show the whole line. */
	Screen read(int key) throws InterruptedException {
		press(key);
		return paint(70);
	}

	/** Asserts that the screen shows the speaker's name, the line and the speaker's portrait. */
	void assertSays(Screen screen, String name, String line, int portrait) {
		assertTrue(screen.text.toString(), screen.shows(name + "\n" + line));
		// Images are matched by identity with the canvas's own array.
		assertTrue(screen.images.contains(canvas.images[portrait]));
	}

	Object state(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		// Gives private fields boxed, so int asserts compare against an Integer.
		return field.get(canvas);
	}

	/** Records the text and images that one paint draws, and draws them on an image too. */
	class Screen extends Graphics {
		final StringBuilder text = new StringBuilder();
		final List<Image> images = new ArrayList<Image>();
		/**
		 * Every call is also drawn on a canvas-sized image, so clips, colours and fonts act on a
		 * real Graphics.
		 */
		private final Graphics real = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();

		boolean shows(String s) {
			return text.indexOf(s) >= 0;
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
			real.drawString(s, x, y, anchor);
		}

		public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
			// Goes through drawString so the text ends with a newline like other strings.
			drawString(new String(data, offset, length), x, y, anchor);
		}

		public void drawChar(char c, int x, int y, int anchor) {
			// Adds no newline, so consecutive chars read as one string.
			text.append(c);
			real.drawChar(c, x, y, anchor);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
			real.drawImage(image, x, y, anchor);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			real.drawLine(x1, y1, x2, y2);
		}

		public void fillRect(int x, int y, int w, int h) {
			real.fillRect(x, y, w, h);
		}

		public void setClip(int x, int y, int w, int h) {
			real.setClip(x, y, w, h);
		}

		public void setColor(int rgb) {
			real.setColor(rgb);
		}

		public void setColor(int r, int g, int b) {
			real.setColor(r, g, b);
		}

		public int getColor() {
			return real.getColor();
		}

		public void setFont(Font font) {
			real.setFont(font);
		}
	}
}
