/*
 * Runs a menu-driven dialogue game on a full-screen canvas: a splash and loading sequence, a main
 * menu carousel, script-driven scenes with portraits, choices and music, an in-game options
 * overlay, and three save slots in a record store. Two ints steer the flow: currentScreen picks
 * the paint branch and gameStep picks the phase inside it. keyPressed and the paint code itself
 * move them along, and paint is mostly driven by repaint calls from the two inner threads.
 * readScript pulls lines from the stream that openScript opens, and drawText types each dialogue
 * line one character per frame, while a save stores the script file index, byte offset and scene
 * state that resetState later reopens.
 */
package obneVik;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nokia's FullCanvas hands the whole display to paint, soft-key area included, which is why
 * drawSoftKeys paints its own key labels.
 */
public class GameCanvas extends FullCanvas {
	private final int canvasWidth;
	private final int canvasHeight;
	private final int anchorTopLeft;
	private mainClass midlet;
	private final String iconPath;
	/**
	 * Number of portraits named in iconNames that IconLoaderThread loads before the menu appears;
	 * also the divisor of the loading percentage.
	 */
	private final int totalLoadCount;
	int loadedCount;
	/**
	 * Slots 0..8 hold portraits in iconNames order; slot 9 holds the speaker-name frame and slot
	 * 10 the text box, both loaded by ResourceLoaderThread.
	 */
	Image[] images;
	private Image logoImage;
	private Image popupImage;
	private Image[] menuImages;
	private final int menuItemCount;
	private Thread resourceThread;
	private final int stateSplash;
	private final int stateTwo;
	private final int stateGame;
	private final int statePanel;
	private final int stateGameMenu;
	private final int stateReturn;
	/**
	 * Paint branch: 1 covers splash, loading and main menu; 3 the game; 4 a menu panel (slot list,
	 * help or about); 5 the in-game options over a snapshot; 8 waits for a key after the ending.
	 */
	private int currentScreen;
	private final int stepLoaded;
	private final int stepPlayingLoad;
	private final int stepMainMenu;
	private final int stepGameStart;
	private final int stepGameIntro;
	private final int stepGameplay;
	private final int stepEnd;
	/**
	 * Phase within the screen: 10 splash, 11 loading, 12 main menu, 33 start pending, 34 wipe-in,
	 * 35 play, 678 ended. Both inner threads read it.
	 */
	int gameStep;
	private final int stepNone;
	private final int maxProgress;
	private int progressValue;
	private int finishCounter;
	private Font defaultFont;
	private Font titleFont;
	private Font smallFont;
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	private final char separatorChar;
	private final int maxMenuIndex;
	private final int[][] menuButtonRects;
	private final int[] menuOrigin;
	private final int[] menuStep;
	private final int[][] carouselRects;
	private final int[] selectorRect;
	private int[] carouselOrder;
	private final int menuSixItems;
	private final String[] menuLabels;
	private final int dataSlotCount;
	private final String[] dataSlotLabels;
	private final int sideCount;
	private final int panelWidth;
	private final int barHeight;
	private final int fullPanelHeight;
	private final int shortPanelHeight;
	private final int defaultValue;
	private final int blueColor;
	private final int whiteColor;
	private final int magicCode;
	private boolean overlayVisible;
	/**
	 * 0 is the plain options list, 1 a scrolling text panel (help or about), 2 the save-slot list.
	 */
	private int panelMode;
	private int menuSelection;
	/**
	 * Bytes read from the current script after its first two bytes, two per character with each
	 * newline counted, so it can be saved and skipped to later.
	 */
	private int scriptOffset;
	private final int visibleLines;
	private int lineCount;
	private int scrollOffset;
	private int frameCounter;
	private int animOffset;
	private int animPhase;
	int loadTicks;
	private int loopIndex;
	private int tempIndex;
	private int charIndex;
	private final int scrollLimit;
	private boolean moreLinesFlag;
	private Image zImage;
	private boolean gameActive;
	private boolean gameStarted;
	private final int[][] logoPositions;
	private final int[][] iconPositions;
	private final int textY;
	private Player musicPlayer;
	private boolean musicOn;
	private int musicTrack;
	private int lastTrack;
	private final char[] charCodes;
	private final String[] speakerNames;
	private int speakerIndex;
	final String[] iconNames;
	private final int[] speakerBase;
	private int portraitIndex;
	/**
	 * One entry per speaker y, s, a, t: the portrait picked by the last c tag, or -1 for none.
	 */
	private int[] portraitOffsets;
	private final int choiceCount;
	private final int charBase;
	private int backgroundIndex;
	private Image backgroundImage;
	private final String[] scriptFiles;
	private int scriptFileIndex;
	private final int[][] choiceTable;
	private int choiceRound;
	private String tagString;
	private final int textBufferSize;
	/**
	 * Holds the line being read; each script line, newline included, must fit in these 64 slots.
	 */
	private char[] textBuffer;
	private int textLength;
	private InputStream scriptStream;
	private final int[] textOrigin;
	/**
	 * Characters of textBuffer shown so far; drawText raises it by one per call, which produces
	 * the typing effect.
	 */
	private int visibleChars;
	private int drawX;
	private int[] textPos;
	private final int[] colors;
	/**
	 * True from a sel tag until key 1 or 2 answers it; while set, key 5 does not advance the
	 * script.
	 */
	private boolean choiceActive;
	private int choiceLineOffset;
	private char[][] choiceBuffers;
	private int choiceIndex;
	private int[] choiceLengths;
	private final int[] speakerY;
	private boolean textMode;

	public GameCanvas(mainClass mainClass) {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		anchorTopLeft = Graphics.TOP | Graphics.LEFT;
		midlet = null;
		iconPath = "/icons/";
		totalLoadCount = 9;
		loadedCount = 0;
		images = null;
		logoImage = null;
		popupImage = null;
		menuImages = null;
		menuItemCount = 3;
		resourceThread = null;
		stateSplash = 1;
		stateTwo = 2;
		stateGame = 3;
		statePanel = 4;
		stateGameMenu = 5;
		stateReturn = 8;
		currentScreen = stateSplash;
		stepLoaded = 10;
		stepPlayingLoad = 11;
		stepMainMenu = 12;
		stepGameStart = 33;
		stepGameIntro = 34;
		stepGameplay = 35;
		stepEnd = 678;
		gameStep = stepLoaded;
		stepNone = 0;
		maxProgress = 100;
		progressValue = 0;
		finishCounter = 0;
		defaultFont = Font.getDefaultFont();
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		offscreenImage = null;
		offscreenGraphics = null;
		separatorChar = '|';
		maxMenuIndex = 5;
		// Each row is x, y, w, h on screen for the up and down arrow cut from menuImages[2]; the
		// second arrow is taken from source y 9, just below the first.
		menuButtonRects = new int[][] { { 82, 95, 12, 9 }, { 82, 183, 12, 9 } };
		menuOrigin = new int[] { 50, 113 };
		menuStep = new int[] { 81, 21 };
		// Source rectangles in menuImages[1] for the five main-menu entries, in menuSelection
		// order, each 81 by 20 pixels.
		carouselRects = new int[][] { { 0, 21, 81, 20 }, { 0, 41, 81, 20 }, { 0, 81, 81, 20 }, { 0, 101, 81, 20 }, { 0, 61, 81, 20 } };
		selectorRect = new int[] { 0, 0, 81, 21 };
		carouselOrder = new int[] { 0, 0, 0 };
		menuSixItems = 6;
		menuLabels = new String[] { "主菜单", "保存", "关闭音效", "游戏帮助", "关于我们", "退出游戏" };
		dataSlotCount = 3;
		dataSlotLabels = new String[] { "数据1", "数据2", "数据3" };
		sideCount = 2;
		panelWidth = 90;
		barHeight = defaultFont.getHeight() + 2;
		fullPanelHeight = defaultFont.getHeight() * menuSixItems + 14;
		shortPanelHeight = defaultFont.getHeight() * dataSlotCount + 8;
		defaultValue = 0;
		blueColor = 0x2093FC;
		whiteColor = 0xffffff;
		magicCode = 0x12FD;
		overlayVisible = false;
		panelMode = 0;
		menuSelection = 0;
		scriptOffset = 0;
		// Text rows a panel shows: screen height less two title-font heights, divided by the
		// default font height, e.g. (208 - 32) / 14 = 12.
		visibleLines = (canvasHeight - titleFont.getHeight() * 2) / defaultFont.getHeight();
		lineCount = 0;
		scrollOffset = 0;
		frameCounter = 0;
		animOffset = 0;
		animPhase = 0;
		loadTicks = 0;
		loopIndex = 0;
		tempIndex = 0;
		charIndex = 0;
		scrollLimit = 100;
		moreLinesFlag = false;
		zImage = null;
		gameActive = false;
		gameStarted = false;
		logoPositions = new int[][] { { 55, 98 }, { 56, 97 } };
		iconPositions = new int[][] { { 101, 96 }, { 107, 83 }, { 112, 64 } };
		textY = 130;
		musicPlayer = null;
		musicOn = true;
		musicTrack = -1;
		lastTrack = -1;
		charCodes = new char[] { 'y', 's', 'a', 't', '?' };
		speakerNames = new String[] { "小优:", "慎二:", "明菜:", "敏幸:", "?:" };
		speakerIndex = 0;
		iconNames = new String[] { "y1", "y2", "s1", "s2", "s3", "a1", "a2", "t1", "t2" };
		// First images index of each speaker's portraits: speaker 0 uses 0-1, 1 uses 2-4, 2 uses
		// 5-6, 3 uses 7-8, matching the order of iconNames.
		speakerBase = new int[] { 0, 2, 5, 7 };
		portraitIndex = -1;
		portraitOffsets = new int[] { -1, -1, -1, -1 };
		choiceCount = 3;
		charBase = 17;
		backgroundIndex = 0;
		backgroundImage = null;
		// Script resources /icons/33.txt to /icons/39.txt; scriptFileIndex selects one and
		// openScript moves it on by one.
		scriptFiles = new String[] { "33", "34", "35", "36", "37", "38", "39" };
		scriptFileIndex = 0;
		// Row is choiceRound and column the key pressed (1 or 2); the value is the scriptFiles
		// index opened at the next en line.
		choiceTable = new int[][] { { 1, 2 }, { 4, 3 }, { 5, 6 } };
		choiceRound = 0;
		tagString = null;
		textBufferSize = 64;
		textBuffer = new char[textBufferSize];
		textLength = 0;
		scriptStream = null;
		// Top-left of the first dialogue character, inside the text box that is drawn at y 143.
		textOrigin = new int[] { 4, 156 };
		visibleChars = 0;
		drawX = 0;
		textPos = new int[] { 0, 0 };
		// Text colour per speakerIndex 0..3; index 4 serves the ? speaker and narration.
		colors = new int[] { 0xFFB1B1, 0xB1FF8D, 0xF5B1FF, 0xB1E1FF, 0xFFFFFF };
		choiceActive = false;
		choiceLineOffset = 0;
		// choiceCount - 1 gives the two option buffers that drawChoiceText shows.
		choiceBuffers = new char[choiceCount - 1][];
		choiceIndex = 0;
		choiceLengths = new int[] { 0, 0 };
		speakerY = new int[] { 123, 143 };
		textMode = true;
		midlet = mainClass;
		// Nine portraits plus the two dialogue frames at 9 and 10.
		images = new Image[totalLoadCount + 2];
		menuImages = new Image[menuItemCount];
		logoImage = loadImage("/icons/allLogo.png");
		// Created here but started from paint once the splash has run 60 frames; the icon thread
		// starts at once, and its repaint calls drive those frames.
		resourceThread = new ResourceLoaderThread(this);
		new IconLoaderThread(this).start();
	}

	/**
	 * Loads the three main-menu images l0..l2 and opens the carousel with entry 1 selected.
	 * IconLoaderThread calls it with true when loading ends, which drops the splash logo and the
	 * loader thread reference; the false calls come from returning to the menu after a game.
	 */
	public void showMainMenu(boolean release) {
		if (release) {
			logoImage = null;
			resourceThread = null;
		}
		loopIndex = 0;
		while (loopIndex < menuItemCount) {
			menuImages[loopIndex] = loadImage(iconPath + "l" + String.valueOf(loopIndex) + ".png");
			loopIndex++;
		}
		gameStep = stepMainMenu;
		menuSelection = 1;
		overlayVisible = true;
	}

	/**
	 * Runs once per game start from paint: it clears menu and animation state, frees menu images,
	 * loads the background for backgroundIndex and reopens the script at scriptFileIndex and
	 * scriptOffset, which a new game or a loaded save has set beforehand. Zeroing animPhase
	 * matters because the wipe-in that follows tests animPhase == 0.
	 */
	private void resetState() {
		finishCounter = 0;
		progressValue = 0;
		gameStarted = false;
		menuSelection = 0;
		overlayVisible = false;
		panelMode = 0;
		loopIndex = 0;
		tempIndex = 0;
		frameCounter = 0;
		animOffset = 0;
		animPhase = 0;
		loadTicks = 0;
		currentScreen = stateGame;
		gameStep = stepGameIntro;
		popupImage = null;
		zImage = null;
		for (int idx = 0; idx < menuItemCount; idx++) {
			menuImages[idx] = null;
		}
		musicOn = true;
		textLength = 0;
		choiceBuffers[0] = null;
		choiceBuffers[1] = null;
		choiceIndex = 0;
		choiceLengths[0] = 0;
		choiceLengths[1] = 0;
		speakerIndex = 0;
		lastTrack = -1;
		for (int idx = 0; idx < 4; idx++) {
			portraitOffsets[idx] = -1;
		}
		backgroundImage = loadImage(iconPath + String.valueOf(backgroundIndex) + ".png");
		tagString = null;
		textLength = 0;
		openScript();
		visibleChars = 0;
		drawX = 0;
		textPos[0] = 0;
		textPos[1] = 0;
		textMode = true;
		// Asks the VM to reclaim the menu images and popups released above before the scene loads
		// more.
		System.gc();
	}

	/**
	 * Synchronized with keyPressed and readScript, so a key press and a frame do not interleave
	 * their state changes.
	 */
	public synchronized void paint(Graphics g) {
		switch (currentScreen) {
		case 1:
			// Each paint counts one frame; the logo is drawn on the first frame only. The 60th
			// paint, spaced by the icon thread's 100 ms repaints, moves on to the loading screen.
			if (gameStep == stepLoaded) {
				frameCounter++;
				if (frameCounter == 1) {
					g.drawImage(logoImage, 0, 0, anchorTopLeft);
				} else if (frameCounter == 60) {
					frameCounter = 0;
					animOffset = 0;
					zImage = loadImage("/icons/z.png");
					logoImage = loadImage("/icons/prog.png");
					gameStep = stepPlayingLoad;
					// Starting this thread here adds its 30 ms repaints to animate the loading
					// screen.
					resourceThread.start();
				}
			} else if (gameStep == stepPlayingLoad) {
				fillRectColor(g, 0, 0, canvasWidth, canvasHeight, 0);
				// Shows one of two 41x29 frames from prog.png, the second taken from source x 41,
				// at a position that moves by one pixel between frames.
				drawImageClipped(g, logoPositions[animOffset][0], logoPositions[animOffset][1], logoImage,
						animOffset == 0 ? 0 : 41, 0, 41, 29, false);
				// frameCounter cycles 0..6, so frame 0 shows for counts 0-1 and frame 1 for 2-6;
				// the new value takes effect on the next paint.
				animOffset = frameCounter < 2 ? 0 : 1;
				frameCounter = frameCounter > 5 ? 0 : frameCounter + 1;
				if (animOffset == 1) {
					// animPhase steps 0,1,2,3,-1,0,... on each frame-1 paint and sets how many
					// 11-pixel icons from z.png are drawn, up to the three entries of
					// iconPositions.
					animPhase = animPhase > 2 ? -1 : animPhase + 1;
					loopIndex = 0;
					while (loopIndex < animPhase) {
						drawImageClipped(g, iconPositions[loopIndex][0], iconPositions[loopIndex][1], zImage,
								loopIndex * 11, 0, 11, 11, false);
						loopIndex++;
					}
				}
				// The percentage is loadedCount * 100 / 9 in integer math, e.g. 4 icons loaded
				// gives 44.
				drawStringColored(g, "请稍候…… (" + String.valueOf(loadedCount * 100 / totalLoadCount) + "%" + 100 + ")",
						(canvasWidth - defaultFont.stringWidth("请稍候…… ") - 48) / 2, textY, whiteColor);
			} else if (gameStep == stepMainMenu) {
				fillRectColor(g, 0, 0, canvasWidth, canvasHeight, whiteColor);
				if (offscreenGraphics != null) {
					fillRectColor(offscreenGraphics, 0, 0, canvasWidth, canvasHeight, whiteColor);
				}
				drawImageBoth(g, menuImages[0], 0, 0);
				if (overlayVisible) {
					drawImageClipped(g, menuButtonRects[0][0], menuButtonRects[0][1], menuImages[2], 0, 0,
							menuButtonRects[0][2], menuButtonRects[0][3], false);
					drawImageClipped(g, menuButtonRects[1][0], menuButtonRects[1][1], menuImages[2], 0,
							menuButtonRects[0][3], menuButtonRects[1][2], menuButtonRects[1][3], false);
					// Three rows show the previous, selected and next entries, wrapping over the
					// five carouselRects; e.g. menuSelection 0 gives rows 4, 0, 1 at y 113, 134
					// and 155.
					tempIndex = menuSelection - 1;
					if (tempIndex < 0) {
						tempIndex = carouselRects.length - 1;
					}
					carouselOrder[0] = tempIndex;
					carouselOrder[1] = menuSelection;
					tempIndex = menuSelection + 1;
					if (tempIndex > carouselRects.length - 1) {
						tempIndex = 0;
					}
					carouselOrder[2] = tempIndex;
					loopIndex = 0;
					while (loopIndex < 3) {
						drawImageClipped(g, menuOrigin[0], menuOrigin[1] + loopIndex * menuStep[1], menuImages[1],
								carouselRects[carouselOrder[loopIndex]][0], carouselRects[carouselOrder[loopIndex]][1],
								carouselRects[carouselOrder[loopIndex]][2], carouselRects[carouselOrder[loopIndex]][3],
								false);
						// Rows other than the selected one get the 81x21 strip from the top-left
						// of menuImages[1] drawn over them.
						if (carouselOrder[loopIndex] != menuSelection) {
							drawImageClipped(g, menuOrigin[0], menuOrigin[1] + loopIndex * menuStep[1], menuImages[1],
									selectorRect[0], selectorRect[1], selectorRect[2], selectorRect[3], false);
						}
						loopIndex++;
					}
					drawSoftKeys(g, "选择", "返回");
				} else {
					drawSoftKeys(g, "选项", "开始");
				}
			}
			break;
		case 3:
			if (gameStep == stepGameplay) {
				paintGameplay(g);
			} else if (gameStep == stepGameIntro) {
				// Wipe-in: a black rectangle grows 10 pixels per frame from the left until it
				// spans the screen, and the next frame enters play.
				if (animPhase == 0) {
					animOffset = animOffset < canvasWidth ? animOffset + 10 : canvasWidth;
					fillRectColor(g, 0, 0, animOffset, canvasHeight, 0);
					if (animOffset >= canvasWidth) {
						animPhase = -1;
					}
				} else {
					g.setColor(0x000000);
					g.setFont(defaultFont);
					frameCounter = 0;
					animOffset = 0;
					animPhase = 0;
					gameStep = stepGameplay;
					logoImage = null;
					gameStarted = true;
				}
			} else if (gameStep == stepGameStart) {
				resetState();
				if (gameActive) {
					readScript();
				}
			}
			break;
		case 4:
			// drawCurrentScreen also acts on some entries, such as leaving the game or exiting,
			// while it paints.
			drawCurrentScreen(g);
			drawSoftKeys(g, panelMode == 2 ? "选择" : null, "返回");
			// Set by the drawOptionList call just made in drawCurrentScreen, when lines remain
			// below the page.
			if (moreLinesFlag) {
				g.drawImage(popupImage, (canvasWidth - 9) / 2, canvasHeight - 10, anchorTopLeft);
			}
			break;
		case 5:
			// The snapshot taken when the menu opened fills in the scene behind the box.
			if (overlayVisible) {
				g.drawImage(offscreenImage, 0, 0, anchorTopLeft);
				drawMenuBox(g);
				drawSoftKeys(g, "选择", "返回");
			}
			break;
		// Draws nothing, so the last ending frame stays until a key is pressed.
		case 8:
		}
	}

	/**
	 * Routes keys by state. After the ending any key returns to the main menu. With an overlay
	 * open, 2, 8, -1 and -2 move, 5, -5 and -6 select, and -7 backs out. Otherwise keys start a
	 * game, advance the script, open the options or answer a choice.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (currentScreen == stateReturn) {
			showMainMenu(false);
			currentScreen = stateSplash;
		} else if (overlayVisible) {
			switch (keyCode) {
			case KEY_NUM2:
			case -1:
				moveSelection(false);
				repaint();
				break;
			case KEY_NUM8:
			case -2:
				moveSelection(true);
				repaint();
				break;
			case KEY_NUM5:
			case -5:
			case -6:
				handleFire();
				repaint();
				break;
			case -7:
				// Inside a panel, -7 closes just the panel and returns to the list it came from;
				// otherwise it closes the whole overlay.
				if (panelMode > 0) {
					popupImage = null;
					scrollOffset = 0;
					panelMode = 0;
					if (gameStep == stepMainMenu) {
						currentScreen = stateSplash;
						gameStep = stepMainMenu;
					} else if (gameStep == stepGameplay) {
						currentScreen = stateGameMenu;
						gameStep = stepGameplay;
					}
				} else {
					// Clearing the snapshot turns off the mirroring in drawImageBoth and the other
					// drawing helpers.
					offscreenImage = null;
					offscreenGraphics = null;
					overlayVisible = false;
					if (gameStep == stepMainMenu) {
						currentScreen = stateSplash;
					} else if (gameStep == stepGameplay) {
						currentScreen = stateGame;
					}
				}
				break;
			}
		} else if (keyCode == KEY_NUM5 || keyCode == -5) {
			if (gameStep == stepMainMenu) {
				overlayVisible = true;
				repaint();
			} else if (gameStep == stepGameplay && !choiceActive && progressValue == 0) {
				gameActive = true;
				textMode = true;
				readScript();
			}
		} else if (keyCode == -6) {
			if (gameStep == stepMainMenu) {
				overlayVisible = true;
				repaint();
			} else if (gameStarted) {
				// Takes a snapshot: with offscreenGraphics set, this repaint and serviceRepaints
				// draw the scene into both the screen and offscreenImage. Switching to
				// stateGameMenu then paints the menu box over that image.
				offscreenImage = Image.createImage(canvasWidth, canvasHeight);
				offscreenGraphics = offscreenImage.getGraphics();
				overlayVisible = true;
				repaint();
				serviceRepaints();
				currentScreen = stateGameMenu;
				repaint();
			}
		} else if (keyCode == -7) {
			if (gameStep == stepMainMenu) {
				// On the main menu this key starts a fresh game at file 0, offset 0 and background
				// 4.
				scriptFileIndex = 0;
				scriptOffset = 0;
				backgroundIndex = 4;
				portraitIndex = -1;
				choiceActive = false;
				choiceRound = 0;
				musicTrack = -1;
				gameActive = false;
				gameStep = stepGameStart;
				currentScreen = stateGame;
				repaint();
			} else if (gameStep == stepGameplay) {
				// paintGameplay skips drawText while textMode is false.
				textMode = !textMode;
			}
		} else if (choiceActive && (keyCode == KEY_NUM1 || keyCode == KEY_NUM2)) {
			// Example: on round 0, key 1 picks file index 1 and moves to round 1, while key 2
			// picks index 2 and skips to round 2. The chosen file opens at the next en line of the
			// current script.
			scriptFileIndex = choiceTable[choiceRound][keyCode - KEY_NUM1];
			if (keyCode == KEY_NUM2 && choiceRound == 0) {
				choiceRound += 2;
			} else {
				choiceRound++;
			}
			choiceActive = false;
			choiceBuffers[0] = null;
			choiceBuffers[1] = null;
			// Reads on past the choice to the next dialogue line.
			readScript();
		}
	}

	/**
	 * Draws the background, then, while the story runs, the current portrait and either the two
	 * options or the typed dialogue, mirrored into the snapshot if one exists. Once an ed line
	 * sets progressValue to 100 it counts frames: frame 1 stops the music and loads the ending
	 * image, and after frame 20 the canvas waits for a key.
	 */
	private void paintGameplay(Graphics g) {
		frameCounter = frameCounter > 1 ? 0 : frameCounter + 1;
		drawImageBoth(g, backgroundImage, 0, 0);
		if (gameActive) {
			// -1 means no portrait; bg and CG tags reset it to that.
			if (portraitIndex > -1) {
				drawImageBoth(g, images[portraitIndex], 0, 0);
			}
			if (choiceActive) {
				drawChoiceText(g);
				if (offscreenGraphics != null) {
					drawChoiceText(offscreenGraphics);
				}
			} else if (textMode) {
				drawText(g);
				if (offscreenGraphics != null) {
					drawText(offscreenGraphics);
				}
			}
			if (progressValue == maxProgress) {
				if (++finishCounter == 1) {
					stopMusic();
					logoImage = loadImage("/icons/v.png");
				} else if (finishCounter > 20) {
					currentScreen = stateReturn;
					gameStep = stepEnd;
				}
				drawImageBoth(g, logoImage, (canvasWidth - logoImage.getWidth()) / 2,
						(canvasHeight - logoImage.getHeight()) / 2);
			}
		}
	}

	// Reads two-byte little-endian script lines, applying tags and speaker marks until a text line is read.
	private synchronized void readScript() {
		// The line counts as narration unless a speaker line comes before it, and typing restarts
		// from its first character.
		speakerIndex = -1;
		visibleChars = 0;
		while (true) {
			int lo = 0;
			try {
				textLength = 0;
				// Characters are little-endian byte pairs, e.g. bytes 0x41 0x00 give 'A'; the
				// newline is stored but not counted in textLength.
				while ((lo = scriptStream.read()) != -1) {
					int hi = scriptStream.read();
					scriptOffset += 2;
					textBuffer[textLength] = (char) ((hi << 8) | lo);
					if (textBuffer[textLength] == '\n') {
						break;
					}
					textLength++;
				}
			} catch (IOException e) {
			}
			// An end of stream stops reading without handling a line.
			if (lo == -1) {
				return;
			}
			String line = new String(textBuffer, 0, textLength);
			// Several tags can share a line, each closing '>' followed by one character before the
			// next tag; e.g. "<bg1><m0>" yields "bg1" (index 1 to 4) and then "m0" (6 to 8).
			if (line.charAt(0) == '<') {
				loopIndex = 0;
				tempIndex = 1;
				while (loopIndex < line.length()) {
					if (line.charAt(loopIndex) == '>') {
						tagString = line.substring(tempIndex, loopIndex);
						tempIndex = loopIndex + 2;
						if (tagString.substring(0, 2).compareTo("bg") == 0) {
							// bgN picks image 3 + N, e.g. "bg1" loads /icons/4.png, and clears all
							// portraits.
							backgroundIndex = 3 + (tagString.charAt(2) - '0');
							backgroundImage = loadImage(iconPath + String.valueOf(backgroundIndex) + ".png");
							for (int idx = 0; idx < 4; idx++) {
								portraitOffsets[idx] = -1;
							}
							portraitIndex = -1;
						} else if (tagString.substring(0, 2).compareTo("CG") == 0) {
							// CGNN picks image 17 + NN, e.g. "CG05" loads /icons/22.png, and
							// clears all portraits.
							backgroundIndex = charBase + Integer.parseInt(tagString.substring(2, 4));
							backgroundImage = loadImage(iconPath + String.valueOf(backgroundIndex) + ".png");
							for (int idx = 0; idx < 4; idx++) {
								portraitOffsets[idx] = -1;
							}
							portraitIndex = -1;
						} else if (tagString.charAt(0) == 'c') {
							// "<cXN>" sets speaker X ('a'..'d' → 0..3) to portrait N-1, so "<cb2>"
							// gives portraitOffsets[1] = 1; the offset is used when that speaker
							// next talks.
							portraitOffsets[tagString.charAt(1) - 'a'] = tagString.charAt(2) - '0';
							portraitOffsets[tagString.charAt(1) - 'a']--;
						} else if (tagString.length() > 2 && tagString.substring(0, 3).compareTo("sel") == 0) {
							// Starts a choice: the next two plain text lines are copied into
							// choiceBuffers instead of being shown as dialogue. A save during the
							// choice keeps the offset of this line, so a load reads it again.
							choiceActive = true;
							// For example, a 5-character tag line and its newline take 12 bytes,
							// so the line began at scriptOffset - 12.
							choiceLineOffset = scriptOffset - (textLength + 1) * 2;
							choiceIndex = 0;
							choiceLengths[0] = 0;
							choiceLengths[1] = 0;
							choiceBuffers[0] = new char[textBufferSize];
							choiceBuffers[1] = new char[textBufferSize];
						} else if (tagString.charAt(0) == 'm') {
							// mN: a new track number stops the current player and starts N.mid,
							// which startMusic accepts only for 0 and 1; the same number leaves
							// the music playing.
							musicTrack = tagString.charAt(1) - '0';
							if (musicTrack != lastTrack) {
								stopMusic();
								if (startMusic()) {
									resumeMusic();
								}
							}
							lastTrack = musicTrack;
						}
					}
					loopIndex++;
				}
				// Tag lines are not displayed; reading moves on to the next line.
				continue;
			}
			// The first character picks the speaker; when a portrait offset is set, portraitIndex
			// = speakerBase + offset indexes images, e.g. speaker 1 offset 1 → images[3].
			if (line.charAt(0) == charCodes[0]) {
				speakerIndex = 0;
				if (portraitOffsets[0] > -1) {
					portraitIndex = speakerBase[0] + portraitOffsets[0];
				}
			} else if (line.charAt(0) == charCodes[1]) {
				speakerIndex = 1;
				if (portraitOffsets[1] > -1) {
					portraitIndex = speakerBase[1] + portraitOffsets[1];
				}
			} else if (line.charAt(0) == charCodes[2]) {
				speakerIndex = 2;
				if (portraitOffsets[2] > -1) {
					portraitIndex = speakerBase[2] + portraitOffsets[2];
				}
			} else if (line.charAt(0) == charCodes[3]) {
				speakerIndex = 3;
				if (portraitOffsets[3] > -1) {
					portraitIndex = speakerBase[3] + portraitOffsets[3];
				}
			} else if (line.charAt(0) == charCodes[4]) {
				speakerIndex = 4;
			} else if (line.substring(0, 2).compareTo("--") == 0) {
				speakerIndex = -1;
			} else if (line.compareTo("ed") == 0) {
				finishCounter = 0;
				progressValue = maxProgress;
			} else if (line.compareTo("en") == 0) {
				scriptOffset = 0;
				openScript();
			} else {
				// A plain line outside a choice is the dialogue to show. Inside a choice the first
				// two plain lines fill the option buffers, and the second one ends the read.
				if (!choiceActive) {
					return;
				}
				choiceLengths[choiceIndex] = textLength;
				System.arraycopy(textBuffer, 0, choiceBuffers[choiceIndex], 0, textLength);
				if (++choiceIndex > 1) {
					return;
				}
			}
		}
	}

	/**
	 * Opens the script for scriptFileIndex and advances the index, so afterwards it names the file
	 * after the open one; writeRecordSlot subtracts 1 for that reason.
	 */
	private void openScript() {
		try {
			if (scriptStream != null) {
				scriptStream.close();
				scriptStream = null;
			}
			scriptStream = getClass()
					.getResourceAsStream(iconPath + scriptFiles[scriptFileIndex] + ".txt");
			// The first two bytes of each file are passed over, so scriptOffset 0 is the first
			// character and a saved offset resumes at the same line.
			scriptStream.skip(2 + scriptOffset);
			scriptFileIndex++;
		} catch (IOException e) {
		}
	}

	/**
	 * Draws the name tag (speaker lines only), the text box and the first visibleChars characters,
	 * wrapping once the pen passes 20 pixels from the right edge. It then raises visibleChars by
	 * one up to textLength, so each paint shows one more character.
	 */
	private void drawText(Graphics g) {
		g.setFont(smallFont);
		int color = g.getColor();
		if (speakerIndex > -1) {
			g.setColor(colors[speakerIndex]);
			g.drawImage(images[9], 0, speakerY[0], anchorTopLeft);
			g.drawString(speakerNames[speakerIndex], 7, 127, anchorTopLeft);
		} else {
			g.setColor(colors[4]);
		}
		drawX = 0;
		textPos[0] = textOrigin[0];
		textPos[1] = textOrigin[1];
		g.drawImage(images[10], 0, speakerY[1], anchorTopLeft);
		charIndex = 0;
		while (charIndex < visibleChars) {
			g.drawChar(textBuffer[charIndex], textPos[0] + drawX, textPos[1], anchorTopLeft);
			drawX += smallFont.charWidth(textBuffer[charIndex]);
			if (drawX > canvasWidth - 20) {
				drawX = 0;
				textPos[1] += smallFont.getHeight();
			}
			charIndex++;
		}
		// Restores colour and font so later drawing on the same Graphics is unaffected.
		g.setColor(color);
		g.setFont(defaultFont);
		if (visibleChars < textLength) {
			visibleChars++;
		}
	}

	/**
	 * Shows both options in white on two rows of the text box; keyPressed takes the answer from
	 * keys 1 and 2.
	 */
	private void drawChoiceText(Graphics g) {
		g.setFont(smallFont);
		int color = g.getColor();
		g.setColor(colors[4]);
		g.drawImage(images[10], 0, speakerY[1], anchorTopLeft);
		textPos[0] = textOrigin[0];
		textPos[1] = textOrigin[1];
		g.drawChars(choiceBuffers[0], 0, choiceLengths[0], textPos[0], textPos[1], anchorTopLeft);
		g.drawChars(choiceBuffers[1], 0, choiceLengths[1], textPos[0], textPos[1] + smallFont.getHeight(), anchorTopLeft);
		g.setColor(color);
		g.setFont(defaultFont);
	}

	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		int previous = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(previous);
	}

	/**
	 * Also draws into offscreenImage while a snapshot exists, so the scene behind the options menu
	 * matches the screen.
	 */
	private void drawImageBoth(Graphics g, Image image, int x, int y) {
		g.drawImage(image, x, y, anchorTopLeft);
		if (offscreenGraphics != null) {
			offscreenGraphics.drawImage(image, x, y, anchorTopLeft);
		}
	}

	/**
	 * Crops a sprite sheet: the clip limits drawing to w by h at (x, y), and the image is shifted
	 * so its pixel (srcX, srcY) lands at (x, y); e.g. srcX 41 draws the image at x - 41. The clip
	 * is then reset to the full canvas so later draws are not cut.
	 */
	private void drawImageClipped(Graphics g, int x, int y, Image image, int srcX, int srcY, int w, int h,
			boolean drawBoth) {
		g.setClip(x, y, w, h);
		g.drawImage(image, x - srcX, y - srcY, anchorTopLeft);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (drawBoth && offscreenGraphics != null) {
			offscreenGraphics.setClip(x, y, w, h);
			offscreenGraphics.drawImage(image, x - srcX, y - srcY, anchorTopLeft);
			offscreenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		}
	}

	/**
	 * Leaves both Graphics set to white afterwards, not to their earlier colour.
	 */
	private void drawStringColored(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchorTopLeft);
		g.setColor(whiteColor);
		if (offscreenGraphics != null) {
			offscreenGraphics.setColor(color);
			offscreenGraphics.drawString(text, x, y, anchorTopLeft);
			offscreenGraphics.setColor(whiteColor);
		}
	}

	/**
	 * Sets the colour from separate red, green and blue parts, draws the line and restores the
	 * earlier colour.
	 */
	private void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int r, int green, int blue) {
		int previous = g.getColor();
		g.setColor(r, green, blue);
		g.drawLine(x1, y1, x2, y2);
		g.setColor(previous);
	}

	// Text format: "<count>|line|line|...|"; a line starting with '0' is left-aligned instead of centered.
	private void drawOptionList(Graphics g, int align, String text, int x, int topY, boolean centered) {
		// The count before the first '|' sizes items, so it must be at least the number of
		// '|'-terminated lines; text after the last '|' is dropped.
		int sep = text.indexOf(separatorChar);
		int count = Integer.parseInt(text.substring(0, sep));
		String[] items = new String[count];
		int lineY;
		// Centered lists place the block mid-screen; the others start 8 pixels below the title
		// font height, or at topY when it is non-zero.
		if (centered) {
			lineY = (canvasHeight - defaultFont.getHeight() * count) / 2;
		} else {
			lineY = titleFont.getHeight() + 8;
			if (topY != 0) {
				lineY = topY;
			}
		}
		int itemCount = 0;
		int next;
		for (int pos = sep + 1; (next = text.indexOf(separatorChar, pos)) != -1; pos = next + 1) {
			items[itemCount++] = text.substring(pos, next);
		}
		lineCount = itemCount;
		moreLinesFlag = false;
		// moveSelection uses lineCount to stop scrolling at the last page.
		if (scrollOffset + visibleLines < itemCount) {
			moreLinesFlag = true;
		}
		// Lines before scrollOffset are skipped; the rest are drawn downward, and rows past the
		// screen fall under the soft-key bar or off the bottom.
		for (int idx = scrollOffset; idx < itemCount; idx++) {
			int x0;
			if (items[idx].charAt(0) == '0') {
				// Left-aligned lines use align when it is positive, else x 0, and no line starts
				// left of x 2.
				x0 = align > 0 ? align : 0;
				items[idx] = items[idx].substring(1);
			} else {
				x0 = (canvasWidth - defaultFont.stringWidth(items[idx])) / 2;
			}
			int lx = x0 < 2 ? 2 : x0;
			// x shifts only the first item, e.g. the first help line is drawn 8 pixels to the
			// right.
			if (idx == 0) {
				g.drawString(items[idx], lx + x, lineY, anchorTopLeft);
			} else {
				g.drawString(items[idx], lx, lineY, anchorTopLeft);
			}
			lineY += defaultFont.getHeight();
		}
	}

	/**
	 * Returns null when the resource cannot be loaded, printing the message instead of throwing.
	 */
	private Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return image;
	}

	/**
	 * Creates a looping MIDI player for /icons/0.mid or /icons/1.mid that is realized and
	 * prefetched but not started; returns false for any other track or if a step throws.
	 */
	private boolean startMusic() {
		boolean started = false;
		if (musicTrack > -1 && musicTrack < 2) {
			try {
				musicPlayer = Manager.createPlayer(
						getClass()
								.getResourceAsStream(iconPath + String.valueOf(musicTrack) + ".mid"),
						"audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				// -1 makes the track repeat without end.
				musicPlayer.setLoopCount(-1);
				started = true;
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return started;
	}

	/**
	 * Starts the prefetched player when music is on and stops it when off, so toggling musicOn and
	 * then calling this applies the setting.
	 */
	private void resumeMusic() {
		if (musicPlayer != null) {
			try {
				if (musicOn) {
					// start is only called on a prefetched, non-started player.
					if (musicPlayer.getState() == Player.PREFETCHED) {
						musicPlayer.start();
					}
				} else {
					musicPlayer.stop();
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Releases the player fully; startMusic must build a new one before music plays again.
	 */
	private void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Opens the save store, creating it if needed, reads or writes the slot in dataSlot, and
	 * closes it in the finally block; returns false if opening, reading or writing threw.
	 */
	private boolean accessRecordStore(boolean write) {
		RecordStore store = null;
		boolean ok = true;
		try {
			try {
				store = RecordStore.openRecordStore("fuck", true);
				if (write) {
					writeRecordSlot(store, dataSlot);
				} else {
					readRecordSlot(store, dataSlot);
				}
			} catch (Exception e) {
				ok = false;
				e.printStackTrace();
			}
		} finally {
			try {
				store.closeRecordStore();
				store = null;
			} catch (Exception e3) {
				System.out.println(e3.getMessage());
			}
		}
		return ok;
	}

	/**
	 * Save slot 0..2 chosen in the slot list; it is kept between menu openings and is used by both
	 * loading and saving.
	 */
	private int dataSlot;

	/**
	 * The record holds 3 slots of int, int, int, int, boolean, int, int (25 bytes each, 75 in all).
	 * Without a record, defaults give a fresh start: file 0, offset 0, background 4.
	 */
	private void readRecordSlot(RecordStore store, int slot) throws Exception {
		// Defaults fill all three slots in case the store holds no record yet.
		int[] fileIndexes = new int[] { 0, 0, 0 };
		int[] offsets = new int[] { 0, 0, 0 };
		int[] backgroundIndexes = new int[] { 4, 4, 4 };
		int[] portraitIndexes = new int[] { -1, -1, -1 };
		boolean[] choiceFlags = new boolean[] { false, false, false };
		int[] musicTracks = new int[] { -1, -1, -1 };
		int[] choiceRounds = new int[] { 0, 0, 0 };
		// All three slots are read in order because they sit back to back in one record.
		if (store.getNumRecords() == 1) {
			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			for (int k = 0; k < dataSlotCount; k++) {
				fileIndexes[k] = dataStream.readInt();
				offsets[k] = dataStream.readInt();
				backgroundIndexes[k] = dataStream.readInt();
				portraitIndexes[k] = dataStream.readInt();
				choiceFlags[k] = dataStream.readBoolean();
				musicTracks[k] = dataStream.readInt();
				choiceRounds[k] = dataStream.readInt();
			}
			dataStream.close();
		}
		// Only the chosen slot is applied; resetState later opens scriptFiles[scriptFileIndex] at
		// scriptOffset and loads the image for backgroundIndex.
		scriptFileIndex = fileIndexes[slot];
		scriptOffset = offsets[slot];
		backgroundIndex = backgroundIndexes[slot];
		portraitIndex = portraitIndexes[slot];
		choiceActive = choiceFlags[slot];
		musicTrack = musicTracks[slot];
		choiceRound = choiceRounds[slot];
		// Saved tracks 0 and 1 start playing at once, and lastTrack is set so an m tag for the
		// same track does not restart it.
		if (musicTrack == 0 || musicTrack == 1) {
			musicOn = true;
			if (startMusic()) {
				resumeMusic();
			}
			lastTrack = musicTrack;
		}
	}

	/**
	 * Rewrites the whole record: the existing slots are read first so the two not chosen keep
	 * their values, the chosen slot takes the current state, and record 1 is then replaced or, in
	 * an empty store, added.
	 */
	public void writeRecordSlot(RecordStore store, int slot) throws Exception {
		int[] fileIndexes = new int[] { 0, 0, 0 };
		int[] offsets = new int[] { 0, 0, 0 };
		int[] backgroundIndexes = new int[] { 4, 4, 4 };
		int[] portraitIndexes = new int[] { -1, -1, -1 };
		boolean[] choiceFlags = new boolean[] { false, false, false };
		int[] musicTracks = new int[] { -1, -1, -1 };
		int[] choiceRounds = new int[] { 0, 0, 0 };
		if (store.getNumRecords() == 1) {
			byte[] record = store.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(byteStream);
			for (int k = 0; k < dataSlotCount; k++) {
				fileIndexes[k] = dataStream.readInt();
				offsets[k] = dataStream.readInt();
				backgroundIndexes[k] = dataStream.readInt();
				portraitIndexes[k] = dataStream.readInt();
				choiceFlags[k] = dataStream.readBoolean();
				musicTracks[k] = dataStream.readInt();
				choiceRounds[k] = dataStream.readInt();
			}
			dataStream.close();
		}
		// openScript has already advanced scriptFileIndex past the open file, so 1 is taken back.
		fileIndexes[slot] = scriptFileIndex - 1;
		// During a choice the offset of the sel line is saved, so a load replays the choice.
		offsets[slot] = choiceActive ? choiceLineOffset : scriptOffset;
		backgroundIndexes[slot] = backgroundIndex;
		portraitIndexes[slot] = portraitIndex;
		choiceFlags[slot] = choiceActive;
		musicTracks[slot] = musicTrack;
		choiceRounds[slot] = choiceRound;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		for (int k = 0; k < dataSlotCount; k++) {
			dataOut.writeInt(fileIndexes[k]);
			dataOut.writeInt(offsets[k]);
			dataOut.writeInt(backgroundIndexes[k]);
			dataOut.writeInt(portraitIndexes[k]);
			dataOut.writeBoolean(choiceFlags[k]);
			dataOut.writeInt(musicTracks[k]);
			dataOut.writeInt(choiceRounds[k]);
		}
		dataOut.flush();
		byte[] bytes = byteOut.toByteArray();
		// Record 1 is the single record this store holds; in a new store addRecord creates it with
		// id 1.
		if (store.getNumRecords() == 1) {
			store.setRecord(1, bytes, 0, bytes.length);
		} else {
			store.addRecord(bytes, 0, bytes.length);
		}
		dataOut.close();
	}

	/**
	 * Centers text in the title font at y 4, then returns to the default font.
	 */
	private void drawTitle(Graphics g, String text) {
		g.setFont(titleFont);
		g.drawString(text, (canvasWidth - titleFont.stringWidth(text)) / 2, 4, anchorTopLeft);
		g.setFont(defaultFont);
	}

	/**
	 * Paints a blue bar at the bottom, one default-font line plus 2 pixels high, with a white top
	 * edge. The left label goes at x 2 and the right label flush right; a null label is skipped.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		fillRectColor(g, 0, canvasHeight - barHeight, canvasWidth, barHeight, blueColor);
		g.setColor(0);
		drawColoredLine(g, 1, canvasHeight - barHeight, canvasWidth, canvasHeight - barHeight, 255, 255, 255);
		if (left != null) {
			g.drawString(left, 2, canvasHeight - barHeight + 1, anchorTopLeft);
		}
		if (right != null) {
			g.drawString(right, canvasWidth - defaultFont.stringWidth(right) - 2, canvasHeight - barHeight + 1, anchorTopLeft);
		}
	}

	private void drawHelpScreen(Graphics g) {
		// -1 sets every colour bit, giving white.
		fillRectColor(g, 0, 0, canvasWidth, canvasHeight, -1);
		drawTitle(g, "双恋诱惑~前编");
		// The body starts below the title, its first line shifted 8 pixels, and lines marked with
		// '0' are left-aligned.
		drawOptionList(g, 0,
				"21|小优从生病的父亲手中|接过了祖业餐馆的经营权|，希望能够重振昔日的繁|华。在整顿餐馆时，小优|迎来了双胞胎演奏家的度|假作客。相处了几天后，|小优发现自己与眼前梦幻|般的女明星更家明菜产生|了微妙的感情；同时，与|小优青梅竹马的男孩慎二|也对她发动了爱的攻势。|0小优将如何选择呢？|0键位说明: |0左右功能键---菜单|02键/控制杆上---控制弹|0板向左移|08键/控制杆下---控制弹|0板向右移|05键/控制杆按钮---确定|/开始|01, 2键---选择选项|",
				8, 0, false);
	}

	private void drawAboutScreen(Graphics g) {
		fillRectColor(g, 0, 0, canvasWidth, canvasHeight, -1);
		drawTitle(g, "关于我们");
		drawOptionList(g, 0,
				"11|0开发商：|  示例信息技术有限|0公司。|更多精彩请访问示例网|WWW.GAMES.EXAMPLE。|如果您有什么建议的话请|0致电：|(000)-00000000|0或|Email: service@studio.example|非常感谢您的使用。|", 8,
				0, false);
	}

	/**
	 * The panel height follows its rows, which start 2 pixels down and step by font height + 2, so
	 * six rows need 6h + 14 and three need 3h + 8. Mode 2 lists the save slots with dataSlot
	 * highlighted; other modes list the six entries with menuSelection highlighted.
	 */
	private void drawMenuBox(Graphics g) {
		int boxHeight = panelMode == 2 ? shortPanelHeight : fullPanelHeight;
		// The shift binds after the subtraction, so this is (canvasHeight - boxHeight) / 2,
		// centering the box; boxX works the same way.
		int boxY = canvasHeight - boxHeight >> 1;
		int boxX = canvasWidth - panelWidth >> 1;
		fillRectColor(g, boxX, boxY, panelWidth, boxHeight, whiteColor);
		drawColoredLine(g, boxX, boxY, boxX, boxY + boxHeight, 0, 18, 253);
		drawColoredLine(g, boxX, boxY, boxX + panelWidth, boxY, 0, 18, 253);
		drawColoredLine(g, boxX + panelWidth, boxY, boxX + panelWidth, boxY + boxHeight, 0, 18, 253);
		drawColoredLine(g, boxX, boxY + boxHeight, boxX + panelWidth, boxY + boxHeight, 0, 18, 253);
		g.setColor(0);
		if (panelMode == 0) {
			// Entry 2's label is swapped according to musicOn.
			if (musicOn) {
				menuLabels[2] = "关闭音效";
			} else {
				menuLabels[2] = "打开音效";
			}
		}
		boxY += 2;
		for (int idx = 0; idx < (panelMode == 2 ? dataSlotCount : menuSixItems); idx++) {
			if (idx == (panelMode == 2 ? dataSlot : menuSelection)) {
				g.setColor(blueColor);
				// The highlight is 86 pixels wide, the panel width less 2 on each side.
				g.fillRect(boxX + 2, boxY, 86, defaultFont.getHeight());
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.setColor(0);
				g.drawString(panelMode == 2 ? dataSlotLabels[idx] : menuLabels[idx], boxX + 4, boxY, anchorTopLeft);
				g.setFont(defaultFont);
				g.setColor(0);
			} else {
				g.drawString(panelMode == 2 ? dataSlotLabels[idx] : menuLabels[idx], boxX + 4, boxY, anchorTopLeft);
			}
			boxY += defaultFont.getHeight() + 2;
		}
	}

	/**
	 * Picks the panel for menuSelection. On the main menu the entries follow carouselRects: 1 save
	 * slots, 2 help, 3 about, 4 exit. In the game they follow menuLabels: 0 leaves for the main
	 * menu, 1 save slots, 3 help, 4 about, 5 exit; handleFire deals with 2 at once.
	 */
	private void drawCurrentScreen(Graphics g) {
		if (gameStep == stepMainMenu) {
			switch (menuSelection) {
			case 1:
				drawMenuBox(g);
				break;
			case 2:
				drawHelpScreen(g);
				break;
			case 3:
				drawAboutScreen(g);
				break;
			case 4:
				// Exiting happens from inside paint, by calling destroyApp and notifyDestroyed on
				// the midlet.
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			}
		} else if (gameStep == stepGameplay) {
			switch (menuSelection) {
			case 0:
				stopMusic();
				overlayVisible = false;
				panelMode = 0;
				showMainMenu(false);
				currentScreen = stateSplash;
				break;
			case 1:
				drawMenuBox(g);
				break;
			case 3:
				drawHelpScreen(g);
				break;
			case 4:
				drawAboutScreen(g);
				break;
			case 5:
				stopMusic();
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			case 2:
			}
		}
	}

	/**
	 * On the main menu, entry 0 starts a new game, other entries open their panel, and in the slot
	 * list the chosen slot is loaded and the game restarts from it. In the game, entry 2 toggles
	 * music and closes the menu, other entries open their panel, and in the slot list the current
	 * state is saved to the chosen slot.
	 */
	private void handleFire() {
		if (gameStep == stepMainMenu) {
			if (menuSelection == 0) {
				scriptFileIndex = 0;
				scriptOffset = 0;
				backgroundIndex = 4;
				portraitIndex = -1;
				choiceActive = false;
				choiceRound = 0;
				musicTrack = -1;
				gameActive = false;
				overlayVisible = false;
				gameStep = stepGameStart;
				currentScreen = stateGame;
			} else if (panelMode == 0) {
				if (menuSelection == 1) {
					panelMode = 2;
				} else {
					panelMode = 1;
				}
				popupImage = loadImage("/icons/more.png");
				currentScreen = statePanel;
			} else if (panelMode == 2) {
				accessRecordStore(false);
				// A slot with offset 0, such as an empty one, starts like a new game and waits for
				// key 5; otherwise the paint that runs resetState also reads the saved line.
				if (scriptOffset > 0) {
					gameActive = true;
				}
				overlayVisible = false;
				gameStep = stepGameStart;
				currentScreen = stateGame;
			}
		} else if (gameStep == stepGameplay) {
			if (panelMode == 0) {
				if (menuSelection == 2) {
					offscreenGraphics = null;
					offscreenImage = null;
					musicOn = !musicOn;
					resumeMusic();
					overlayVisible = false;
					currentScreen = stateGame;
				} else {
					if (menuSelection == 1) {
						panelMode = 2;
					} else {
						panelMode = 1;
					}
					popupImage = loadImage("/icons/more.png");
					currentScreen = statePanel;
				}
			} else if (panelMode == 2) {
				accessRecordStore(true);
				panelMode = 0;
				currentScreen = stateGameMenu;
				gameStep = stepGameplay;
			}
		}
	}

	/**
	 * Direction keys scroll a text panel, cycle the three save slots or cycle the menu entries,
	 * wrapping at the ends: five entries on the main menu, six in the game, so up from 0 gives 4
	 * on the main menu.
	 */
	private void moveSelection(boolean forward) {
		if (panelMode == 1) {
			if (forward) {
				// Scrolling stops once the last line fits on the visible page.
				if (scrollOffset + visibleLines < lineCount) {
					scrollOffset++;
				}
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
			currentScreen = statePanel;
		} else if (panelMode == 2) {
			if (forward) {
				dataSlot = dataSlot < dataSlotCount - 1 ? dataSlot + 1 : 0;
			} else {
				dataSlot = dataSlot > 0 ? dataSlot - 1 : dataSlotCount - 1;
			}
		} else {
			int count = gameStep != stepGameplay ? 5 : 6;
			if (forward) {
				menuSelection = menuSelection < count - 1 ? menuSelection + 1 : 0;
			} else {
				menuSelection = menuSelection > 0 ? menuSelection - 1 : count - 1;
			}
		}
	}

	/**
	 * Runs during the loading screen, repainting every 30 ms to animate it. Once IconLoaderThread
	 * starts counting loadTicks after the last portrait, it loads the two dialogue frames into
	 * images 9 and 10 and ends.
	 */
	class ResourceLoaderThread extends Thread {
		private final GameCanvas gameCanvas;

		ResourceLoaderThread(GameCanvas gameCanvas) {
			this.gameCanvas = gameCanvas;
		}

		public synchronized void run() {
			// The loop also ends if gameStep leaves the loading phase first.
			while (gameCanvas.gameStep == stepPlayingLoad) {
				if (gameCanvas.loadTicks > 0) {
					gameCanvas.images[9] = gameCanvas.loadImage("/icons/nr.png");
					gameCanvas.images[10] = gameCanvas.loadImage("/icons/re.png");
					break;
				}
				GameCanvas.this.repaint();
				try {
					Thread.sleep(30L);
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	/**
	 * Runs for the life of the canvas on a 100 ms tick. During loading it loads one portrait per
	 * tick from iconNames into images; after the ninth it counts loadTicks, and on the eleventh
	 * extra tick it calls showMainMenu(true), which moves gameStep on. In every other phase it
	 * only repaints, which sets the frame pace for the splash, wipe-in, typing and ending counts.
	 */
	class IconLoaderThread extends Thread {
		private final GameCanvas gameCanvas;

		IconLoaderThread(GameCanvas gameCanvas) {
			this.gameCanvas = gameCanvas;
		}

		public synchronized void run() {
			while (true) {
				if (gameCanvas.gameStep == stepPlayingLoad) {
					if (gameCanvas.loadedCount > totalLoadCount - 1) {
						if (++gameCanvas.loadTicks > 10) {
							gameCanvas.showMainMenu(true);
						}
					} else {
						gameCanvas.images[gameCanvas.loadedCount] = gameCanvas.loadImage(iconPath
								+ gameCanvas.iconNames[gameCanvas.loadedCount] + ".png");
						gameCanvas.loadedCount++;
					}
				} else {
					GameCanvas.this.repaint();
				}
				try {
					// An InterruptedException is the only way out of this loop.
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
