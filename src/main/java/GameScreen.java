/*
 * Runs the splash sequence, the sound question, the main menu, extras, save prompts and debug
 * tools as one screen whose behavior is picked by a byte state. The constructor records the
 * starting state, and the first onKey or draw does the one-time loading. enterState builds the
 * menu or box for a state. draw paints that state and stamps when it began. onKey reads the
 * elapsed time and input to choose the next state, or hands control to other scenes through
 * GameState. The fade and artwork fields are public static, so they are not tied to one instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Menu and splash screen driven as a state machine on currentState; onKey advances states and
 * draw renders the current one, both calling prepare first so the first call of either does the
 * one-time setup.
 */
public final class GameScreen extends Screen {

	/**
	 * Set by the first prepare call; after that, prepare only makes sure the artwork image is
	 * loaded.
	 */
	private boolean initialized;
	private byte currentState;
	/**
	 * Zero means not yet stamped. draw stamps it with GameState.now(), and onKey measures elapsed
	 * time from it.
	 */
	private long stateStartTime;
	/**
	 * Set by draw in states 2, 3 and 5 once the fade reaches fadeMin. onKey waits for it before
	 * loading assets or moving on.
	 */
	private boolean fadeComplete;

	/**
	 * Curtain strength written by draw. It counts down one step per 64 ms from fadeMax, and 0
	 * means no curtain is drawn.
	 */
	public static int fadeLevel;
	public static int fadeMax;
	public static int fadeMin;

	/**
	 * Set only by the main menu's Sound entry. It makes state 15 return to 17 instead of 16, lets
	 * command 98 back out of it, and skips clearing the right soft key there.
	 */
	private boolean openedFromMenu;

	/**
	 * Logo for states 2 and 3, loaded by enterState and dropped on every state change.
	 */
	private Image fadeImage;
	/**
	 * List or yes/no box for the current state; it stays null in states that only use messageBox.
	 */
	private Menu menu;
	private Menu messageBox;
	
	// titleBG loading
	public static int [] titleArtColors = new int[1];
	/**
	 * Loaded once in prepare for states 15 and up, with titleArtColors[0] passed to the loader. It
	 * is painted in states 15, 16 and 17.
	 */
	private Image titleArtImage;

	// artwork loading
	public static int [] artworkColors = new int[2];
	/**
	 * Same file as the title art, but with two colors and a true last argument. It is loaded by
	 * loadArtwork and painted in states 18 and 24.
	 */
	public static Image artworkImage;

	public GameScreen(byte stateID) {
		// The assignment records the state and also selects the case. Starting in 1-4, 6, 7 or 15
		// leaves GameState alone, and any other start flags it for rebuild.
		switch (this.currentState = stateID) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 15:
			// sound
			break;

		default:
			GameState.instance.needsRebuild = true;
		}
	}

	private void prepare() {
		// Runs on every onKey and draw, not only the first.
		GameCanvas.tooltip = null;

		// The artwork is therefore first requested on the second call, for example the first draw
		// sets up and the next onKey loads the artwork.
		if (this.initialized) {
			loadArtwork();
			return;
		}

		this.initialized = true;

		GameState.instance.freeMemory(false);

		// Assets, save and title art are loaded only for states 15 and up; the splash states 0-5
		// load assets step by step from onKey instead.
		if (this.currentState >= 15) {
			// loadAssets is repeated until GameState reports it is initialized, so the whole load
			// finishes here in one blocking loop.
			while (!GameState.instance.initialized) {
				GameState.instance.loadAssets();
			}

			GameState.instance.loadSave();

			if(this.titleArtImage == null){
				titleArtColors[0] = 0x646464;
				this.titleArtImage = ResourceFile.loadImage("titleArt.png", true, titleArtColors, false);
			}
		}

		// The theme starts for states 16 through 29 but not 15, where the sound answer decides
		// whether it plays.
		if (this.currentState >= 16 && this.currentState <= 29) {
			SoundPlayer.playSound("theme", true);
		}

		// currentState is passed as the target, so fromID equals stateID on this first entry. For
		// example, starting at 17 leaves the menu selection at 0.
		this.enterState(this.currentState);
	}

	
	public static final void loadArtwork(){
		// Loads only while artworkImage is null, so repeated prepare calls cost one check.
		if(artworkImage != null){
			return;
		}
		
		artworkColors[0] = 0x212121;
		artworkColors[1] = 0x032664;
		artworkImage = ResourceFile.loadImage("titleArt.png", true, artworkColors, true);
	}
	
	private void forwardToGame(byte gameState, boolean fadeIn) {
		// fadeIn is not passed on; GameState.replaceScene receives only the state id and null.
		GameState.instance.replaceScene(gameState, null);
	}

	/**
	 * Clears the menu, message box, fade image and fade flag, then builds what the new state
	 * needs. stateStartTime is reset to 0 so the next draw restamps it, and timers in onKey
	 * stay at 0 until that draw.
	 */
	private void enterState(byte stateID) {
		// draw sees 0 and restamps it, which restarts fades and timers for the new state.
		this.stateStartTime = 0L;

		// Captured before overwriting, so the main menu can preselect the entry for the state it
		// was left from.
		byte fromID = this.currentState;
		this.currentState = stateID;

		this.fadeImage = null;
		this.messageBox = null;
		this.menu = null;
		this.fadeComplete = false;

		// If items is still non-null after the switch, a list menu is built from it with title and
		// selected.
		String[] items = null;
		String title = "";
		int selected = 0;

		switch (stateID) {
		case 2:
			// States 2 and 3 differ only in which logo image they fade in.
			this.fadeImage = ResourceFile.loadImage((byte) 8);
			break;

		case 3:
			this.fadeImage = ResourceFile.loadImage((byte) 29);
			break;

		case 5:
			// The notice box is faded in by draw and left on FIRE or after 3000 ms in onKey.
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, "© 2005 Acme Games", false,
					false, false);
			break;

		case 7:
			this.menu = Menu.createYesNoBox("Do you want to save?", true, (byte) 2);
			this.menu.hasNext = true;
			break;

		case 8:
			// The save itself happens on the next onKey, so this box can be painted first.
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, "Saving...", true, true, false);
			break;

		case 9:
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, "Save successful", true,
					true, false);
			break;

		case 10:
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, "Save failed: Not enough phone memory", true,
					true, true);
			break;

		case 15: {
			this.menu = Menu.createYesNoBox("Would you like sound?", SprungMIDP.soundOn, (byte) 2);
		}
			break;

		case 18:
			// extras
			if (GameState.instance.piecesRevealed >= 1) {
				items = new String[] { "Mugged", "Artwork", "Main Menu" };
			} else {
				items = new String[] { "Artwork", "Main Menu" };
			}
			title = "Extras";
			break;

		case 16:
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, " ", false, false, true);
			break;

		case 17: {
			// main menu, preselecting the entry the player came from
			if (!GameState.instance.isStartLevel()) {
				items = new String[] { "Continue", "New Game", "Extras", "Sound", "Instructions", "About", "Quit" };
				// A fromID other than 15, 18 or 24 leaves selected at 0.
				switch (fromID) {
				case 15:
					// sound
					selected = 3;
					break;
				case 18:
					// extra
					selected = 2;
					break;
				case 24:
					// quit
					selected = 6;
					break;
				}
			} else {
				// no continue
				items = new String[] { "New Game", "Extras", "Sound", "Instructions", "About", "Quit" };
				switch (fromID) {
				case 15:
					selected = 2;
					break;
				case 18:
					selected = 1;
					break;
				case 24:
					selected = 5;
					break;
				}
			}
			break;
		}

		case 19:
			// debug menu
			items = new String[] { "Scene Select", "Sound Test", "Mugged", "Debug Ending", "Debug Joke", "Debug Specs", "Debug Keys", "Debug Flags", "Erase Save",
					"Main Menu" };
			title = "Debug";
			break;

		case 20:
			// Any current sound is stopped. The items are the soundNames array itself, and onKey
			// casts the selected data back to String to play it.
			SoundPlayer.stopSound();
			items = SoundPlayer.soundNames;
			title = "Sound Test";
			break;

		case 21:
			// Lists screen size, total memory, and each content type MMAPI reports for all
			// protocols (null argument), one per line.
			String str = "" + GameCanvas.screenWidth + "x" + GameCanvas.screenHeight + "\n" + (int) Runtime.getRuntime().totalMemory();
			String[] types = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < types.length; i++) {
				str += "\n" + types[i];
			}
			this.messageBox = Menu.createBox(0, GameCanvas.screenHeight, (byte) 0, (byte) 2, str, false, true, true);
			break;

		case 22:
			this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, (byte) 2, (byte) 2, " ", false, false, false);
			break;

		case 23:
			String details = "\n--- GENERAL ---\n";
			details += "ASSET_176\n";
			details += "JAR_200\n";
			details += "TIME_BASED_PAUSE_DETECTION\n";
			details += "\n--- Display ---\n";
			details += "SMALL_HEIGHT\n";
			details += "\n--- Controls ---\n";
			details += "KEYMAP_F9100\n";
			details += "\n--- SOUNDS (ON/OFF)---\n";
			details += "VOICE_NONE\n";
			details += "NO_MOLE_SOUND\n";
			details += "\n--- SOUNDS (OTHER)---\n";
			details += "CANNOT_SETMEDIATIME\n";
			details += "USE_MMAPI\n";
			this.messageBox = Menu.createBox(0, GameCanvas.screenHeight, (byte) 0, (byte) 2, details, false, true, true);
			break;

		case 24:
			// quit
			this.menu = Menu.createYesNoBox("Quit the game?", false, (byte) 2);
			// Yes/no boxes get allowCancel here and in state 25.
			this.menu.allowCancel = true;
			break;

		case 25:
			// On a start level there is nothing to overwrite, so the state goes straight to 29. In
			// that recursive call, fromID is 25.
			if (GameState.instance.isStartLevel()) {
				this.enterState((byte) 29);
			} else {
				this.menu = Menu.createYesNoBox("", false, (byte) 2);
				this.menu.allowCancel = true;

				// the warning sits in the space above the question
				int menuTop = this.menu.top - Menu.frameHalf;
				this.messageBox = Menu.createBox(menuTop >> 1, menuTop, (byte) 2, (byte) 2, "This will overwrite your existing game!", false, true, false);
			}
			break;

		case 26: // scene select
			// The count is levelData.length shifted right by 4, minus one. For example, a length
			// of 80 gives 5 - 1 = 4 entries, filled backward as "Scene 4" to "Scene 1".
			items = new String[(GameState.instance.levelData.length >> 4) - 1];
			for (int i = items.length; i > 0; i--) {
				items[i - 1] = "Scene " + i;
			}
			break;

		case 29:
			// onKey then reads GameState.resultCode to decide between the main menu and the game
			// stack.
			GameState.instance.resetProgress();
			GameState.instance.pushScene((byte) 1, 0, null);
			break;
		}

		if (items != null) {
			// The menu is placed against the screen height minus the logo height.
			this.menu = Menu.createMenu(items, (byte) 1, GameCanvas.screenHeight - GameState.instance.logoHeight(true), title, selected);
		}
	}

	public final void onKey(int buttonID, int commandID) {
		this.prepare();

		// time stays 0 until draw stamps the state, so no timed check can pass before one frame of
		// the new state is drawn.
		long time = 0L;
		if (this.stateStartTime != 0L) {
			time = GameState.now() - this.stateStartTime;
		}

		switch (this.currentState) {
		// State 0 ignores keys; draw moves it on.
		case 0:
			return;

		case 2:
			// After the fade, each call loads one asset step. The fade finishes at about 960 ms
			// (31 - 960/64 = 16), and the 3000 ms check then moves on.
			if (this.fadeComplete) {
				GameState.instance.loadAssets();
				if (time >= 3000L) {
					this.enterState((byte) 3);
					return;
				}
			}
			break;

		case 3:
			if (this.fadeComplete) {
				GameState.instance.loadAssets();
				if (time >= 3000L) {
					this.enterState((byte) 5);
					return;
				}
			}
			break;

		case 5:
			if (this.fadeComplete) {
				GameState.instance.loadAssets();
				// Leaves early on FIRE; otherwise it waits until 3000 ms have passed since the
				// stamp.
				if (commandID != Canvas.FIRE && time < 3000L) {
					break;
				}
				this.forwardToGame((byte) 15, false);
				GameCanvas.tooltip = null;
				return;
			}
			break;

		case 7:
			// save prompt
			if (this.menu.handleKey(buttonID, commandID)) {

				// Yes goes on to saving; any other answer pops the scene with -1 and drops the
				// logo image.
				Object selected = this.menu.getSelectedData();
				if (selected.equals("Yes")) {
					this.enterState((byte) 8);
				} else {
					GameState.instance.popScene(-1);
					GameState.logoImage = null;
				}
				return;
			}
			break;

		case 8:
			// Runs on the first onKey in state 8, and the result picks the success or failure box.
			if (GameState.instance.saveGame(true, true)) {
				this.enterState((byte) 9);
			} else {
				this.enterState((byte) 10);
			}
			return;

		case 9:
			// The success box stays up for at least 1000 ms after it was first drawn.
			if (time >= 1000L) {
				// success
				GameState.instance.popScene(0);
				GameState.logoImage = null;
				return;
			}
			break;

		case 10:
			// save failed
			if (this.messageBox.handleKey(buttonID, commandID)) {
				GameState.instance.popScene(0);
				GameState.logoImage = null;
				return;
			}
			break;

		case 15:
			// sound
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (this.openedFromMenu && commandID == 98) {
				this.enterState((byte) 17);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {

				Object selected = this.menu.getSelectedData();
				if (selected.equals("Yes")) {
					// The theme is restarted only when sound was off, so a theme already playing
					// is not cut off.
					if (!SprungMIDP.soundOn) {
						SprungMIDP.setSoundOn(true);
						SoundPlayer.playSound("theme", true);
					}
				} else {
					SoundPlayer.stopSound();
					SprungMIDP.setSoundOn(false);
				}
				this.enterState(this.openedFromMenu ? (byte) 17 : (byte) 16);

				return;
			}
			break;

		case 16:
			// Command 98 is swallowed here and in the main menu.
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (commandID == 98) {
				return;
			} else if (this.messageBox.handleKey(buttonID, commandID)) {
				this.enterState((byte) 17);
				return;
			}
			break;

		case 17:
			// main menu
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (commandID == 98) {
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				Object selected = this.menu.getSelectedData();

				if (selected.equals("Continue")) {
					SoundPlayer.stopSound();
					GameState.instance.replaceStack((byte) 6, 0, null);
					return;
				} else if (selected.equals("New Game")) {
					this.enterState((byte) 25);
					return;
				} else if (selected.equals("Extras")) {
					this.enterState((byte) 18);
					return;
				} else if (selected.equals("Sound")) {
					// Set before enterState so state 15 offers back and returns to 17.
					this.openedFromMenu = true;
					this.enterState((byte) 15);
					return;
				} else if (selected.equals("Instructions")) {
					// Instructions and About push scene 1 with 2 and 1 as its second argument.
					GameState.instance.pushScene((byte) 1, 2, null);
					return;
				} else if (selected.equals("About")) {
					GameState.instance.pushScene((byte) 1, 1, null);
					return;
				} else if (selected.equals("Quit")) {
					this.enterState((byte) 24);
					return;
				}
			}
			break;

		case 18:
			// extras
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (commandID == 98) {
				this.enterState((byte) 17);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				Object selected = this.menu.getSelectedData();
				if (selected.equals("Main Menu")) {
					this.enterState((byte) 17);
					return;
				}
				// Main Menu keeps the theme playing; both scene changes below stop it first.
				SoundPlayer.stopSound();

				if (selected.equals("Artwork")) {
					// This screen is swapped for one in state 18 before the artwork scene is
					// pushed on top.
					GameState.instance.replaceScene(18, null);
					GameState.instance.pushScene((byte) 2, 0, null);
					return;
				} else if (selected.equals("Mugged")) {
					GameState.instance.replaceScene(17, null);
					GameState.instance.pushScene((byte) 8, 1, null);
					return;
				}
			}
			break;

		case 19:
			// debug menu
			if (commandID == 98) {
				this.enterState((byte) 17);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				Object selected = this.menu.getSelectedData();
				if (selected.equals("Main Menu")) {
					this.enterState((byte) 17);
					return;
				}

				if (selected.equals("Scene Select")) {
					this.enterState((byte) 26);
					return;
				} else if (selected.equals("Sound Test")) {
					this.enterState((byte) 20);
					return;
				} else if (selected.equals("Mugged")) {
					SoundPlayer.stopSound();
					GameState.instance.replaceScene(19, null);
					GameState.instance.pushScene((byte) 8, 1, null);
					return;
				} else if (selected.equals("Debug Ending")) {
					SoundPlayer.stopSound();
					GameState.instance.replaceScene(19, null);
					GameState.instance.pushScene((byte) 2, 1, null);
					return;
				} else if (selected.equals("Debug Joke")) {
					GameState.instance.pushRandomJoke();
					return;
				} else if (selected.equals("Debug Specs")) {
					this.enterState((byte) 21);
					return;
				} else if (selected.equals("Debug Keys")) {
					this.enterState((byte) 22);
					return;
				} else if (selected.equals("Debug Flags")) {
					this.enterState((byte) 23);
					return;
				} else if (selected.equals("Erase Save")) {
					// Clears progress, revealed pieces and the three scores, saves, then hands off
					// to a new screen in state 17.
					GameState.instance.resetProgress();
					GameState.instance.piecesRevealed = 0;
					for (int i = 0; i < 3; i++) {
						GameState.instance.scores[i] = 0;
					}
					GameState.instance.saveGame(true, true);
					this.forwardToGame((byte) 17, true);
					return;
				} else if (selected.equals("Minigames")) {
					GameState.instance.piecesRevealed = 7;
					this.enterState((byte) 18);
					return;
				} else if (selected.equals("Love Tester")) {
					GameState.instance.pushScene((byte) 3, 11, null);
					return;
				}
			}
			break;

		case 20:
			// sound test
			if (commandID == 98) {
				this.enterState((byte) 19);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				// Each test plays once, never looping.
				SoundPlayer.playSound((String) this.menu.getSelectedData(), false);
				return;
			}
			break;

		case 21:
			// specs
		case 23:
			// flags
			if (commandID == 98 || this.messageBox.handleKey(buttonID, commandID)) {
				this.enterState((byte) 19);
				return;
			}
			break;

		case 22:
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (buttonID != 0) {
				// display
				this.messageBox = Menu.createBox(GameCanvas.screenHeight >> 2, GameCanvas.screenHeight, (byte) 0, (byte) 2, "" + buttonID, false, true,
						false);
				return;
			}
			break;

		case 24:
			// quit confirmation
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (commandID == 98) {
				this.enterState((byte) 17);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				Object selected = this.menu.getSelectedData();
				if (selected.equals("Yes")) {
					SoundPlayer.stopSound();
					SprungMIDP.quit();
					return;
				}
				// No returns to the main menu, which preselects Quit because fromID is 24.
				this.enterState((byte) 17);
				return;
			}
			break;

		case 25:
			// confirm new game
			if (commandID == 99) {
				this.enterState((byte) 19);
				return;
			} else if (commandID == 98) {
				this.enterState((byte) 17);
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				Object selected = this.menu.getSelectedData();
				if (selected.equals("Yes")) {
					this.enterState((byte) 29);
				} else {
					this.enterState((byte) 17);
				}
				return;
			}
			break;

		case 26:
			// scene select
			if (commandID == 98) {
				this.enterState((byte) 19);
				GameState.logoImage = null;
				return;
			} else if (this.menu.handleKey(buttonID, commandID)) {
				// Entry "Scene n" sits at index n - 1, so adding one makes the level match its
				// label.
				GameState.instance.currentLevel = (byte) (this.menu.selectedIndex + 1);
				SoundPlayer.stopSound();
				GameState.instance.replaceStack((byte) 6, 0, null);
				GameState.logoImage = null;
				return;
			}
			break;

		case 29:
			// do new game
			if (GameState.instance.resultCode < 0) {
				this.forwardToGame((byte) 17, true);
			} else {
				GameState.instance.replaceStack((byte) 6, 0, null);
				GameState.logoImage = null;
			}
			break;
		}
	}

	public final boolean draw(Graphics g) {
		this.prepare();

		// The first draw after enterState starts the state's clock.
		if (this.stateStartTime == 0L) {
			this.stateStartTime = GameState.now();
		}

		switch (this.currentState) {
		case 0:
			// Clears the screen including fillExtra and loads one asset step, then moves to state
			// 2 in the same frame.
			GameState.instance.loadAssets();
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.fillExtra);
			GameCanvas.flushFrame();

			this.enterState((byte) 2);
			break;

		case 2: {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.fillExtra);

			GameScreen.fadeMax = 31;
			GameScreen.fadeMin = 16;

			// For example, at 0 ms the level is 31, at 640 ms it is 21, and at 960 ms it reaches
			// 16, which is set to 0 and marks the fade complete.
			GameScreen.fadeLevel = GameScreen.fadeMax - ((int) (GameState.now() - this.stateStartTime) >> 6);

			if (GameScreen.fadeLevel > GameScreen.fadeMax) {
				GameScreen.fadeLevel = GameScreen.fadeMax;
			}

			if (GameScreen.fadeLevel <= GameScreen.fadeMin) {
				GameScreen.fadeLevel = 0;
				this.fadeComplete = true;
			}

			// logo

			int logoHeight = this.fadeImage.getHeight();
			// The logo is centered vertically, and the curtain covers only the rows the logo
			// spans.
			int logoTop = (GameCanvas.screenHeight - logoHeight) >> 1;

			g.drawImage(this.fadeImage, GameCanvas.screenWidth >> 1, logoTop, Graphics.TOP | Graphics.HCENTER);

			if (GameScreen.fadeLevel > 0) {
				GameCanvas.drawCurtain(g, GameScreen.fadeLevel, logoTop, logoTop + logoHeight);
			}

			GameCanvas.flushFrame();
		}
			break;

		case 3: {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.fillExtra);

			GameScreen.fadeMax = 31;
			GameScreen.fadeMin = 16;

			GameScreen.fadeLevel = GameScreen.fadeMax - ((int) (GameState.now() - this.stateStartTime) >> 6);
			if (GameScreen.fadeLevel > GameScreen.fadeMax) {
				GameScreen.fadeLevel = GameScreen.fadeMax;
			}

			if (GameScreen.fadeLevel <= GameScreen.fadeMin) {
				GameScreen.fadeLevel = 0;
				this.fadeComplete = true;
			}

			// logo

			int logoHeight = this.fadeImage.getHeight();
			int logoTop = (GameCanvas.screenHeight - logoHeight) >> 1;

			g.drawImage(this.fadeImage, GameCanvas.screenWidth >> 1, logoTop, Graphics.TOP | Graphics.HCENTER);

			if (GameScreen.fadeLevel > 0) {
				GameCanvas.drawCurtain(g, GameScreen.fadeLevel, logoTop, logoTop + logoHeight);
			}

			GameCanvas.flushFrame();
		}
			break;

		case 5:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			this.messageBox.paint(g);

			// Fades from 15 to 0 over about 960 ms, with the curtain limited to the message box's
			// top and bottom.
			GameScreen.fadeMax = 15;
			GameScreen.fadeMin = 0;

			GameScreen.fadeLevel = GameScreen.fadeMax - ((int) (GameState.now() - this.stateStartTime) >> 6);
			if (GameScreen.fadeLevel > GameScreen.fadeMax) {
				GameScreen.fadeLevel = GameScreen.fadeMax;
			}

			if (GameScreen.fadeLevel <= GameScreen.fadeMin) {
				GameScreen.fadeLevel = 0;
				this.fadeComplete = true;
			}

			if (GameScreen.fadeLevel > 0) {
				GameCanvas.drawCurtain(g, GameScreen.fadeLevel, this.messageBox.top, this.messageBox.bottom);
			}

			GameCanvas.flushFrame();
			break;

		case 7:
			// save prompt
			
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.menu.paint(g);
			// Menu and box states return false; the splash, saving and new game states fall
			// through to true.
			GameCanvas.drawRightSoftKey((byte) 0);
			return false;

		case 8:
			// saving
		case 9: {
			// save done
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.messageBox.paint(g);

			GameCanvas.flushFrame();
		}
			break;

		case 10:
			// out of memory error
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.messageBox.paint(g);
			// Unlike states 8 and 9, no frame is flushed here.
			break;

		case 15: {
			// sound
			GameCanvas.drawTitleArt(g, this.titleArtImage,0,GameCanvas.screenHeight,titleArtColors[0],Graphics.BOTTOM);
			GameState.instance.drawLogo(g, true);

			this.menu.paint(g);
		

			// A question opened from the main menu keeps the current screen; at first start it
			// clears the right soft-key mark.
			if (!this.openedFromMenu) {
				GameCanvas.drawRightSoftKey((byte) 0);
			}
			return false;
		}

		case 16:
			GameCanvas.drawTitleArt(g, this.titleArtImage,0,GameCanvas.screenHeight,titleArtColors[0],Graphics.BOTTOM);
			GameState.instance.drawLogo(g, true);

			this.messageBox.paint(g);

			return false;

		case 17:
			// main menu
			GameCanvas.drawTitleArt(g, this.titleArtImage,0,GameCanvas.screenHeight,titleArtColors[0],Graphics.BOTTOM);
			GameState.instance.drawLogo(g, true);
			
			this.menu.paint(g);

			GameCanvas.drawRightSoftKey((byte) 0);
			return false;

		case 18:
			// extras
			GameCanvas.drawTitleArt(g, artworkImage,0,GameCanvas.screenHeight,GameScreen.artworkColors[0],Graphics.BOTTOM);
			GameState.instance.drawLogo(g, true);

			this.menu.paint(g);
			return false;

		case 19:
			// debug menu
		case 20:
			// sound test
		case 26: // scene select
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.menu.paint(g);
			return false;

		case 21:
			// specs
		case 22:
			// keys
		case 23:
			// flags
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.messageBox.paint(g);
			return false;

		case 24:
			// quit confirmation
			GameCanvas.drawTitleArt(g, artworkImage,0,GameCanvas.screenHeight,GameScreen.artworkColors[0],Graphics.BOTTOM);
			GameState.instance.drawLogo(g, true);
			
			this.menu.paint(g);
			return false;

		case 25:
			// overwrite confirmation
			GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
			this.messageBox.paint(g);
			this.menu.paint(g);
			return false;

		case 29:
			// new game
			return true;
		}

		// States with no case here, such as 1, paint nothing and return true.
		return true;
	}
}
