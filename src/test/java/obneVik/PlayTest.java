/*
 * Plays the story through its keys and checks the music player's lifecycle, the six in-game menu
 * entries, and the save and load panels. The saved slots are read straight from the record store
 * and compared as strings, so each field's order and default value matters. Helpers combine the
 * harness's presses into menu paths: inGameMenu picks an entry, pickSlot picks a slot, and save
 * and load use both.
 */
package obneVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends GameHarness {

	/**
	 * Null whenever no music is set up, for instance after returning to the main menu or exiting.
	 */
	Player player() throws Exception {
		return (Player) state("musicPlayer");
	}

	/** Opens the in-game menu, moves to the entry and selects it. */
	void inGameMenu(int entry) throws Exception {
		press(LEFT_SOFT);
		// Bounded at six presses because the menu has six entries and wraps, so any entry is
		// reached within that many.
		for (int i = 0; i < 6 && (Integer) state("menuSelection") != entry; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Moves to the slot in the open save or load panel and selects it. */
	void pickSlot(int slot) throws Exception {
		press(UP);
		// At most three DOWNs, one per slot.
		for (int i = 0; i < 3 && (Integer) state("dataSlot") != slot; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Saves the position in a slot through the in-game menu's save panel. */
	void save(int slot) throws Exception {
		inGameMenu(1);
		Screen slots = paint();
		assertTrue(slots.shows("数据1\n数据2\n数据3"));
		pickSlot(slot);
		// Right soft leaves the save panel after the write and returns to the story.
		press(RIGHT_SOFT);
	}

	/** Goes to the main menu through the in-game menu and loads the slot. */
	void load(int slot) throws Exception {
		inGameMenu(0);
		paint();
		assertEquals(MAIN_MENU, canvas.gameStep);
		// Going back to the main menu drops the player, which load relies on to start music again
		// from the slot.
		assertNull(player());
		// Select acts on the main menu's default entry, which opens the load panel that pickSlot
		// then works in.
		press(SELECT);
		pickSlot(slot);
		waitForStep(GAMEPLAY);
	}

	/** The saved slots, each as file, offset, background, portrait, choice flag, track and choice round. */
	List<String> slots() throws Exception {
		// Passing false opens an existing store only, so this throws if no save has ever been
		// written; record 1 holds all three slots back to back, six ints and a boolean each, 25
		// bytes, 75 in all.
		RecordStore store = RecordStore.openRecordStore("fuck", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		List<String> slots = new ArrayList<String>();
		for (int k = 0; k < 3; k++) {
			slots.add(in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " "
					+ in.readBoolean() + " " + in.readInt() + " " + in.readInt());
		}
		return slots;
	}

	@Test
	public void musicStartsLoopingChangesTrackOnceAndStopsOnExit() throws Exception {
		newGame();
		read();
		Player first = player();
		assertEquals(Player.STARTED, first.getState());
		read();
		read();
		assertSame(first, player());
		read();
		// Key 49 picks the first option at the choice, where the track changes: the old player is
		// closed and a new one started.
		press(49);
		Player second = player();
		assertNotSame(first, second);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, second.getState());
		assertEquals(true, state("musicOn"));
		inGameMenu(5);
		paint();
		assertNull(midlet.getDisplay());
		assertNull(player());
		assertEquals(Player.CLOSED, second.getState());
	}

	@Test
	public void inGameMenuTogglesSoundShowsHelpAndReturnsToMainMenu() throws Exception {
		newGame();
		read();
		press(LEFT_SOFT);
		Screen menu = paint();
		assertTrue(menu.shows("主菜单\n保存\n关闭音效\n游戏帮助\n关于我们\n退出游戏"));
		assertTrue(menu.images.contains(state("offscreenImage")));
		// From entry 0, UP wraps to 5, the last of six.
		press(UP);
		assertEquals(5, state("menuSelection"));
		press(DOWN, RIGHT_SOFT);
		assertTrue(paint().shows("清晨"));
		inGameMenu(2);
		// Turning sound off keeps the player but stops it back to PREFETCHED; reopening the menu
		// shows the turn-on label at the same entry, and select starts it again.
		assertEquals(Player.PREFETCHED, player().getState());
		press(LEFT_SOFT);
		assertTrue(paint().shows("打开音效"));
		press(SELECT);
		assertEquals(Player.STARTED, player().getState());
		inGameMenu(3);
		assertTrue(paint().shows("小优从生病的父亲手中"));
		press(RIGHT_SOFT);
		assertTrue(paint().shows("关闭音效"));
		// The selection stays at 3 after help, so three UPs reach 0, the main-menu entry.
		press(UP, UP, UP, SELECT);
		paint();
		assertEquals(MAIN_MENU, canvas.gameStep);
		assertNull(player());
	}

	@Test
	public void saveWritesOnlyTheChosenSlot() throws Exception {
		newGame();
		read();
		read();
		save(1);
		// An unused slot reads file 0, offset 0, background 4, portrait -1, no choice, track -1
		// and round 0; after two lines slot 1 holds portrait 0 and track 0.
		String empty = "0 0 4 -1 false -1 0";
		String first = "0 " + state("scriptOffset") + " 4 0 false 0 0";
		assertEquals(Arrays.asList(empty, first, empty), slots());
		read();
		save(2);
		// The third line's speaker has portrait 3, so slot 2 differs from slot 1 in offset and
		// portrait only.
		String second = "0 " + state("scriptOffset") + " 4 3 false 0 0";
		assertEquals(Arrays.asList(empty, first, second), slots());
	}

	@Test
	public void loadResumesAfterTheSavedLineOrAtTheSavedChoiceAndAnEmptySlotStartsOver() throws Exception {
		newGame();
		read();
		read();
		read();
		read();
		read(49);
		save(0);
		load(0);
		// A save made just after the choice resumes at the following line, with the new background
		// 5, track 1 and music playing.
		assertSays(paint(70), "?:", "门外传来了敲门声……", 5);
		assertEquals(5, state("backgroundIndex"));
		assertEquals(1, state("musicTrack"));
		assertEquals(Player.STARTED, player().getState());
		read();
		save(1);
		load(1);
		// A save made while a choice is showing brings the same choice back, and key 50 then takes
		// its second option.
		assertTrue(paint(70).shows("1.请明菜坐下休息\n2.先去门口看看"));
		assertSays(read(50), "慎二:", "门外没有人，只是风声。", 4);
		// Slot 2 was never written, so loading it restarts the story at the first line and
		// background 4.
		load(2);
		Screen restarted = paint(70);
		assertTrue(restarted.shows("清晨，小优的餐馆刚刚开门。"));
		assertFalse(restarted.shows("门外"));
		assertEquals(4, state("backgroundIndex"));
	}
}
