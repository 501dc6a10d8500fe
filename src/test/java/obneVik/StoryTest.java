/*
 * Reads the story through the real canvas, checking the wipe into play, the typewriter, speaker
 * names and portraits, the text-box toggle, both branches of the choices and the ending's return
 * to the menu. Lines are checked by the painted text, and portraits by which of the canvas's
 * images the paint drew.
 */
package obneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends GameHarness {
	static final String FIRST_LINE = "清晨，小优的餐馆刚刚开门。";

	/**
	 * Four lines lead to the first choice, whose two options show in order.
	 */
	void readToFirstChoice() throws Exception {
		newGame();
		read();
		read();
		read();
		Screen choice = read();
		assertTrue(choice.shows("1.和慎二一起准备早餐\n2.去车站迎接客人"));
	}

	@Test
	public void newGameWipesToFirstBackgroundAndWaits() throws Exception {
		toMainMenu();
		press(UP, SELECT);
		paint(2);
		// Two frames after starting, the canvas is in step 34, the wipe before gameplay reaches
		// step 35.
		assertEquals(34, canvas.gameStep);
		waitForStep(GAMEPLAY);
		assertEquals(4, state("backgroundIndex"));
		Screen screen = paint();
		assertTrue(screen.images.contains(state("backgroundImage")));
		// Nothing is written until the first select, so the painted text is empty.
		assertEquals("", screen.text.toString());
	}

	@Test
	public void readingTypesLinesWithSpeakersPortraitsAndTextBoxToggle() throws Exception {
		newGame();
		press(SELECT);
		// One frame after select shows only the start of the typing line; seventy frames show all
		// of it.
		assertFalse(paint().shows(FIRST_LINE));
		Screen narration = paint(70);
		assertTrue(narration.shows(FIRST_LINE));
		assertFalse(narration.shows(":"));
		assertSays(read(), "小优:", "今天也要加油经营餐馆！", 0);
		assertSays(read(), "慎二:", "小优，早上好，我来帮忙了。", 3);
		press(RIGHT_SOFT);
		Screen hidden = paint();
		assertEquals("", hidden.text.toString());
		// Right soft hides the text along with images[10], the text box; pressing it again
		// restores the same line.
		assertFalse(hidden.images.contains(canvas.images[10]));
		press(RIGHT_SOFT);
		assertTrue(paint().shows("小优，早上好，我来帮忙了。"));
	}

	@Test
	public void choicesFollowTheTableThroughFile34() throws Exception {
		readToFirstChoice();
		// Select alone does not pick an option: three frames later the choice is still shown.
		press(SELECT);
		assertTrue(paint(3).shows("2.去车站迎接客人"));
		assertSays(read(49), "明菜:", "你好，我是明菜，请多关照。", 5);
		assertEquals(5, state("backgroundIndex"));
		assertSays(read(), "?:", "门外传来了敲门声……", 5);
		assertTrue(read().shows("1.请明菜坐下休息\n2.先去门口看看"));
		assertSays(read(49), "小优:", "明菜，欢迎来到我们的餐馆。", 1);
		read();
		assertSays(read(49), "明菜:", "小优，以后也请多关照。", 6);
		assertEquals(18, state("backgroundIndex"));
	}

	@Test
	public void endingThroughFile35ReturnsToMenuAndStartsAgain() throws Exception {
		readToFirstChoice();
		// Key 50 takes the second option, a branch with other speakers and background 6.
		assertSays(read(50), "敏幸:", "我是敏幸，明菜的哥哥。", 7);
		assertEquals(6, state("backgroundIndex"));
		read();
		read();
		assertSays(read(50), "慎二:", "小优，我会一直陪在你身边。", 2);
		assertEquals(19, state("backgroundIndex"));
		assertTrue(read().shows("（结局二）"));
		// Select after the ending line shows the logo with music stopped, then step 678 waits for
		// select to return to the main menu.
		press(SELECT);
		assertTrue(paint().images.contains(state("logoImage")));
		assertNull(state("musicPlayer"));
		waitForStep(678);
		press(SELECT);
		assertEquals(MAIN_MENU, canvas.gameStep);
		// From this menu, two right soft presses start a fresh game at the first line.
		press(RIGHT_SOFT, RIGHT_SOFT);
		waitForStep(GAMEPLAY);
		assertTrue(read().shows(FIRST_LINE));
	}
}
