/*
 * Drives the real MIDlet from launch through the splash, the loading screen and the main menu, and
 * checks each step by the canvas's gameStep, by private fields read through reflection, and by the
 * text and images one paint draws. Each test gets a freshly started MIDlet from the harness, so
 * none depends on another's menu position.
 */
package obneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {

	@Test
	public void launchShowsSplashThenLoadsIntoMainMenu() throws Exception {
		// Step 10 is the state right after launch, and the logo must already be loaded for it to
		// paint.
		assertEquals(10, canvas.gameStep);
		assertNotNull(state("logoImage"));
		// Sixty frames move the splash on to step 11, whose screen shows the wait message while
		// loading runs on the game's own threads.
		paint(60);
		assertEquals(11, canvas.gameStep);
		assertTrue(paint().shows("请稍候"));
		waitForStep(MAIN_MENU);
		assertEquals(9, canvas.loadedCount);
		for (int i = 0; i < canvas.images.length; i++) {
			// For a slot still null, the failure message names the icon, or calls it a text box
			// when the index lies past iconNames.
			assertNotNull(canvas.iconNames.length > i ? canvas.iconNames[i] : "text box " + i, canvas.images[i]);
		}
		Screen menu = paint();
		assertTrue(menu.shows("选择") && menu.shows("返回"));
	}

	@Test
	public void mainMenuCarouselWrapsAndOverlayToggles() throws Exception {
		toMainMenu();
		// Selection starts at 1, so UP gives 0 and a second UP wraps to 4, the last of five
		// entries.
		press(UP, UP);
		assertEquals(4, state("menuSelection"));
		// Key 56 moves down like DOWN: 4 wraps to 0, then 56 twice gives 1 and 2; key 50 moves up,
		// 2 to 1 to 0 and wrapping to 4.
		press(DOWN, 56, 56);
		assertEquals(2, state("menuSelection"));
		press(50, 50, 50);
		assertEquals(4, state("menuSelection"));
		press(RIGHT_SOFT);
		Screen closed = paint();
		assertTrue(closed.shows("选项") && closed.shows("开始"));
		press(LEFT_SOFT);
		assertTrue(paint().shows("选择"));
		// Select while the overlay is closed leaves the game on the main menu instead of running
		// an entry.
		press(RIGHT_SOFT, SELECT);
		assertTrue(paint().shows("返回"));
		assertEquals(MAIN_MENU, canvas.gameStep);
	}

	@Test
	public void helpScrollsALineAtATimeAndAboutOpens() throws Exception {
		toMainMenu();
		press(DOWN, SELECT);
		Screen help = paint();
		assertTrue(help.shows("小优从生病的父亲手中") && help.shows("返回"));
		// popupImage is drawn as the more-below marker; it goes away once thirty DOWNs reach the
		// last line and comes back after one UP.
		Object more = state("popupImage");
		assertTrue(help.images.contains(more));
		press(DOWN);
		assertFalse(paint().shows("小优从生病的父亲手中"));
		for (int i = 0; i < 30; i++) {
			press(DOWN);
		}
		Screen end = paint();
		assertFalse(end.images.contains(more));
		assertTrue(end.shows("选择选项"));
		press(UP);
		assertTrue(paint().images.contains(more));
		press(RIGHT_SOFT);
		assertTrue(paint().shows("选择"));
		// The selection is still 2 after leaving help, so DOWN reaches 3, the about panel.
		press(DOWN, SELECT);
		Screen about = paint();
		assertTrue(about.shows("关于我们") && about.shows("非常感谢您的使用。"));
		press(RIGHT_SOFT);
		assertEquals(MAIN_MENU, canvas.gameStep);
		assertFalse(paint().shows("关于我们"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMainMenu();
		// Three DOWNs from 1 reach 4; selecting it ends the MIDlet, so the display goes null and
		// the bridge no longer reports this MIDlet.
		press(DOWN, DOWN, DOWN, SELECT);
		paint();
		assertNull(midlet.getDisplay());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
