/*
 * Runs a scripted scene: it reads actors and a header of node-id thresholds from a shared resource
 * reader, walks script nodes chosen by id, keeps choice lists that feed a selection panel, and
 * paints the background, actors, a bar strip, curtains and panels each frame. onKey calls loadAll
 * on first use. It then either consumes the result of a scene pushed by postAction or forwards
 * input to the current node. selectNode is the central transition, and createNode picks a node's
 * type from where its id falls among the four thresholds. The reader position is shared by all of
 * these, so each read sequence seeks first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends Screen {
	private boolean timeUp;
	/**
	 * Set to 7 by each reset and added to the game's start mode when the last level is left.
	 */
	public static int stepSpeed;
	public boolean triggered;
	public Effect popup;
	public Vector choices;
	public Vector altChoices;
	public short selectedId;
	public Menu mainMenu;
	public Menu infoPanel;
	public Character[] actors;
	public Character primaryActor;
	public Character secondaryActor;
	public Character currentActor;
	/**
	 * Offset of the initial node list; reset seeks here, reading a count byte followed by that
	 * many two-byte node ids.
	 */
	public int dataStart;
	/**
	 * Offset of the step table scanned by findStep, made of a count byte and then three-byte
	 * entries (type byte, id short).
	 */
	public int headerEnd;
	public ScriptCommand currentNode;
	public boolean usingAltList;
	public boolean active;
	/**
	 * Ascending thresholds splitting node ids into types 0 to 4 (see createNode); draw uses the
	 * same bounds to choose which panel to paint.
	 */
	private short levelLow;
	private short levelMid;
	private short levelHigh;
	private short levelTop;
	public Image background;
	public String pendingImage;
	/**
	 * Single-element array so the flags from setImage can be handed to loadImage and drawTitleArt
	 * together with the image.
	 */
	public int[] imageStatus = new int[1];
	private ResourceFile reader;
	private boolean initialized;
	private int panelHeight;
	/**
	 * Cached across instances; it is filled once from the width of resource 15.
	 */
	private static short menuWidth;
	public boolean pendingAction;
	/**
	 * Previous unclamped tone in drawBars, averaged with the new reading so the bars drift instead
	 * of jumping.
	 */
	private int smoothedShift;
	/**
	 * Scroll values are kept in 0..16384 by draw, and >>10 turns them into curtain stages 0..16.
	 * Steps are added for scrollFrames frames, then the value snaps to its target.
	 */
	public int scrollX;
	public int targetScrollX;
	public int scrollStepX;
	public int scrollY;
	public int targetScrollY;
	public int scrollStepY;
	public int scrollFrames;

	public LevelScreen(ResourceFile reader) {
		GameState.instance.needsRebuild = true;
		initialized = false;
		this.reader = reader;
		// Panel height is the larger of a third of the screen and the space left below menuWidth.
		// For example, a 320 screen with menuWidth 240 gives max(106, 80) = 106, which is then
		// rounded up to whole lines.
		int height = GameCanvas.screenHeight / 3;
		if (menuWidth < 1) {
			menuWidth = ResourceFile.open((byte) 15).getWidth();
		}

		int minHeight = GameCanvas.screenHeight - menuWidth;
		if (height < minHeight) {
			height = minHeight;
		}

		int lines;
		// At least three lines, and one more when the computed height still falls short, so the
		// panel is never shorter than height.
		if ((lines = Menu.linesForHeight(height)) < 3) {
			lines = 3;
		}

		if (Menu.heightForLines(lines) < height) {
			++lines;
		}

		panelHeight = Menu.heightForLines(lines);
	}

	public final void loadAll() {
		initialized = true;
		choices = new Vector(8, 8);
		altChoices = new Vector(8, 8);
		background = null;
		pendingImage = null;

		// Exceptions while reading are swallowed, so a short or broken resource leaves the actors
		// and header as far as they were read.
		try {
			byte count = reader.readByte();
			actors = new Character[count];

			for (int i = 0; i < count; ++i) {
				String name = reader.readString();
				actors[i] = GameState.instance.getProfile(name);
				actors[i].readPoseLimits(reader);
			}

			GameState.instance.freeMemory(true);
			readHeader();
		} catch (Exception e) {
		}

		createPanels();
		// Level records are 16 bytes. Offsets 14 and 15 hold actor x positions in 32nds of the
		// screen width, so 8 on a 240-wide screen gives 60. Actor 0 uses offset 14 and the others
		// use offset 15.
		int record = GameState.instance.currentLevel << 4;
		actors[0].setBounds(GameCanvas.screenWidth * GameState.instance.levelData[record + 14] >> 5, 0,
				mainMenu.top);

		for (int i = 1; i < actors.length; ++i) {
			actors[i].setBounds(GameCanvas.screenWidth * GameState.instance.levelData[record + 15] >> 5, 0,
					mainMenu.top);
		}

		reset();
	}

	public final void createPanels() {
		mainMenu = new Menu((byte) 0, false, 0, GameCanvas.screenHeight, GameCanvas.screenWidth, panelHeight, 0, (byte) 1,
				(byte) 0, 0xffffff, 0, 0, 0, 0, false, "", true, false, false);
		mainMenu.setScrollStep(1);
		infoPanel = new Menu((byte) 1, false, 0, GameCanvas.screenHeight, GameCanvas.screenWidth, panelHeight, 0, (byte) 1,
				(byte) 0, 0xcfffff, 0, 0, 0xcfffff, 0, false, "", true, true, false);
	}

	public final void reset() {
		GameState.instance.lastTick = 0L;
		scrollX = 0;
		scrollY = 0;
		targetScrollX = 0;
		targetScrollY = 0;
		scrollStepX = 0;
		scrollStepY = 0;
		GameCanvas.tooltip = null;
		choices.removeAllElements();
		altChoices.removeAllElements();
		currentNode = null;
		selectedId = -1;
		usingAltList = false;
		active = true;
		SoundPlayer.stopSound();
		GameState.instance.setFlag(0, -1, false);

		for (int i = 0; i < actors.length; ++i) {
			actors[i].reset();
		}

		primaryActor = actors[0];
		secondaryActor = null;
		// Seeking again before each id is required because selectNode creates and executes nodes
		// that move the shared reader.
		reader.seek(dataStart);
		byte count = reader.readByte();

		for (int i = 0; i < count; ++i) {
			reader.seek(dataStart + 1 + (i << 1));
			selectNode(reader.readShort());
		}

		popup = null;
		stepSpeed = 7;
	}

	public final void advanceTurn() {
		byte level = GameState.instance.currentLevel;
		// Offset 12 of the current level's record selects an extra scene; action 1 also pushes
		// scene 8.
		byte action = GameState.instance.levelData[(level << 4) + 12];
		byte nextLevel = GameState.instance.nextLevelId();
		GameState.instance.currentLevel = nextLevel;
		GameState.instance.copyToBackup();
		// Level 0 after advancing means the sequence has wrapped. In that case startMode becomes
		// (startMode + stepSpeed) / 12 before the scene stack is rebuilt.
		if (nextLevel == 0) {
			GameState.instance.startMode += stepSpeed;
			GameState.instance.startMode = (byte) (GameState.instance.startMode / 12);
			GameState.instance.replaceStack((byte) 3, 17, null);
			GameState.instance.pushScene((byte) 3, 7, null);
			GameState.instance.pushScene((byte) 2, 1, null);
		} else {
			GameState.instance.replaceStack((byte) 6, 0, null);
			switch (action) {
			case 1:
				GameState.instance.pushScene((byte) 8, 0, null);
			default:
				break;
			}

			if (GameState.instance.autoSave) {
				GameState.instance.pushScene((byte) 3, 7, null);
			}

		}
	}

	public final void openDialog() {
		GameState.instance.replaceStack((byte) 3, 17, null);
	}

	public final void onKey(int key, int action) {
		if (!initialized) {
			loadAll();
		}

		// Consumes the result of the scene pushed by postAction. Code 1 advances to the next
		// level, 2 restores the backup and restarts this level, and 3 opens the dialog. Any other
		// code falls through to normal input handling.
		if (pendingAction) {
			pendingAction = false;
			switch (GameState.instance.resultCode) {
			case 1:
				advanceTurn();
				return;
			case 2:
				GameState.instance.needsRebuild = true;
				GameState.instance.restoreFromBackup();
				reset();
				return;
			case 3:
				openDialog();
				return;
			}
		}

		// timeUp is tested before it is recomputed. Once 10 seconds have passed, the following
		// calls reduce every action except 97 and 98 to 0.
		if (timeUp && action != 97 && action != 98) {
			action = 0;
		}

		timeUp = GameState.instance.elapsedSinceStart() >= 10000L;
		// Action 99 posts action 1 through selectNode(-2), and the current node still receives the
		// key afterwards.
		if (action == 99) {
			selectNode((short) -2);
		}

		if (action != 98 && action != 97) {
			for (int i = 0; i < actors.length; ++i) {
				actors[i].update();
			}

			currentNode.handleInput(key, action);
		} else {
			if (popup != null) {
				popup.pause();
			}

			// Actions 97 and 98 pause any popup and post action 0 instead of reaching the node.
			postAction((byte) 0);
		}
	}

	public final void readHeader() {
		dataStart = reader.readInt();
		byte count = reader.readByte();
		// Skips the count two-byte entries after dataStart to reach headerEnd. It then skips flags
		// three-byte step entries before reading the four thresholds.
		reader.seek(dataStart + 1 + (count << 1));
		headerEnd = reader.readInt();
		byte flags = reader.readByte();
		reader.seek(headerEnd + 1 + flags * 3);
		levelLow = reader.readShort();
		levelMid = reader.readShort();
		levelHigh = reader.readShort();
		levelTop = reader.readShort();
	}

	/**
	 * Draws a top-right strip of colored bars whose bright peak follows the secondary actor's
	 * third pose target. It is skipped on screens shorter than 120 pixels and when there is no
	 * secondary actor.
	 */
	private void drawBars(Graphics g) {
		if (GameCanvas.screenHeight < 120) {
			return;
		}
		Character secondary = this.secondaryActor;
		if (secondary == null) {
			return;
		}

		int right = actors[0].getRight();
		int bandHeight = GameCanvas.screenHeight / 25;
		int barW = GameCanvas.screenWidth < 170 ? 2 : 3;
		// Bars fill the width right of actor 0, each bar barW wide with a one-pixel gap, and are
		// right-aligned by startX.
		int barCount = (GameCanvas.screenWidth - right - 2) / (barW + 1);
		int startX = GameCanvas.screenWidth - barCount * (barW + 1) - 1;
		// A fixed seed makes the colored strip come out identical every frame.
		int seed = 777;
		// fixed-seed pseudo-random colored strip drawn beside the bars
		for (int bi = 0; bi < 11; ++bi) {
			int mix = seed * 1103515145 + 12345;
			g.setColor((mix & 0xff3f00) + 0xc0ff);
			seed = mix * 1103515145 + 12345;
			g.fillRect(startX + bi, bandHeight - 1, 1, 1 + (seed >> 16 & 7) + GameCanvas.fillExtra);
		}

		// The new reading plus jitter of -2..2 is averaged with the last value. The result is
		// clamped to ±50 for drawing, but stored unclamped.
		int tone = (secondary.poseTarget[2] + GameState.randomInt(-2, 2) + smoothedShift) / 2;
		smoothedShift = tone;
		if (tone > 50) {
			tone = 50;
		}

		if (tone < -50) {
			tone = -50;
		}

		g.setColor(0);
		g.fillRect(startX, 0, GameCanvas.screenWidth - startX,
				bandHeight + GameCanvas.fillExtra);

		for (int bar = 0; bar < barCount; ++bar) {
			int dist;
			// A bar's position is mapped to 0..100 and measured against 50 + tone. With 11 bars
			// and tone 0, bar 5 gives dist 0 and size 250, while bar 0 gives dist 50, so its size
			// is raised to the floor of 64.
			if ((dist = bar * 100 / (barCount - 1) - 50 - tone) < 0) {
				dist = -dist;
			}

			int size;
			if ((size = (20 - dist) * 10 + 50) < 64) {
				size = 64;
			}

			int red = bar * size * 7 / 8 / (barCount - 1) + (size >> 3);
			int green = size >> 2;
			int blue = (barCount - 1 - bar) * size * 6 / 8 / (barCount - 1);
			int top = red;
			if (red < green) {
				top = green;
			}

			if (top < blue) {
				top = blue;
			}

			// Red rises and blue falls across the bars. Lift raises all three components so the
			// largest one reaches size, which brightens bars near the peak.
			int lift;
			if ((lift = size - top) > 0) {
				red += lift;
				green += lift;
				blue += lift;
			}

			g.setColor(0xffffff & (red << 16 | green << 8 | blue));
			g.fillRect(startX + 1 + bar * (barW + 1), 1, barW,
					bandHeight - 2 + GameCanvas.fillExtra);
		}

		Effect.drawFrame(g, GameCanvas.screenWidth - 6, 6, 1);
	}

	public final boolean draw(Graphics g) {
		int height = GameCanvas.screenHeight;

		Menu menu = null;
		// Opcode 0 uses the main menu and opcode 1 the info panel. When that panel is shown and
		// the scene is active, curtains stop at its top.
		switch (currentNode.opcode) {
		case 0:
			menu = mainMenu;
			break;
		case 1:
			menu = this.infoPanel;
		default:
			break;
		}

		if (menu != null && active) {
			height = menu.top;
		}

		// A deferred image from setImage is loaded here. The old background is dropped first, and
		// gc runs if memory is short.
		if (pendingImage != null) {
			background = null;
			if (!GameState.hasFreeMemory(0)) {
				System.gc();
			}

			background = ResourceFile.loadImage(
					new StringBuffer().append(pendingImage).append(".png").toString(),
					true, imageStatus, false);
			pendingImage = null;
		}

		GameCanvas.drawTitleArt(g, background, 0, GameCanvas.screenHeight - panelHeight,
				imageStatus[0], Graphics.VCENTER);
		if (popup != null) {
			popup.draw(g, false);
		}

		if (primaryActor != null) {
			primaryActor.draw(g);
		}

		if (secondaryActor != null) {
			secondaryActor.draw(g);
		}

		drawBars(g);
		if (popup != null && !popup.draw(g, true)) {
			popup = null;
		}

		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX > 16384) {
			scrollX = 16384;
		}

		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY > 16384) {
			scrollY = 16384;
		}

		if (scrollX >> 10 < 0 && scrollY >> 10 > 0) {
			GameCanvas.tooltip = null;
		}

		if (scrollX >> 10 > 0) {
			GameCanvas.drawCurtain(g, (scrollX >> 10) - 1, 0, height);
		}

		if (scrollY >> 10 > 0) {
			GameCanvas.drawCurtain(g, (scrollY >> 10) - 1 + 16, 0, height);
		}

		if (scrollFrames > 0) {
			scrollX += scrollStepX;
			scrollY += scrollStepY;
			--scrollFrames;
		} else {
			scrollX = targetScrollX;
			scrollY = targetScrollY;
		}

		short nodeId;
		// The node id range decides what is drawn. Below levelLow the main menu is shown with a
		// bubble while the actor plays, or with a pointer otherwise. Below levelMid the info panel
		// is shown for actor 0: a selected label starting with '+' gets a bubble, and one starting
		// with '[' gets no pointer.
		if ((nodeId = currentNode.address) < levelLow) {
			if (active) {
				if (currentActor.playing) {
					mainMenu.drawBubble(g, currentActor.getTargetX(),
							currentActor.getTop() - currentActor.bubbleLift);
					mainMenu.paint(g);
				} else {
					mainMenu.paint(g);
					mainMenu.drawPointer(g, currentActor.getCenterX(),
							currentActor.getTop());
				}
			}
		} else if (nodeId < levelMid) {
			int isPlus = 0;
			char[] text;
			if ((text = this.infoPanel.getSelectedChars())[0] == '+') {
				isPlus = 1;
			}

			if (active && currentActor == actors[0]) {
				if (isPlus != 0) {
					this.infoPanel.drawBubble(g, currentActor.getTargetX(),
							currentActor.getTop());
					this.infoPanel.paint(g);
				} else {
					this.infoPanel.paint(g);
					if (text[0] != '[') {
						this.infoPanel.drawPointer(g, currentActor.getCenterX(),
								currentActor.getTop());
					}
				}
			}

		} else if (nodeId >= levelHigh && nodeId < levelTop) {
			mainMenu.paint(g);
		}

		GameCanvas.drawLeftSoftKey((byte) 1);
		if (timeUp) {
			GameCanvas.drawRightSoftKey((byte) 1);
		}

		return true;
	}

	/**
	 * For example, with levelLow 100 and levelMid 200, id 150 becomes type 1. Ids at or above
	 * levelTop become type 4.
	 */
	private ScriptCommand createNode(short nodeId) {
		int type;
		if (nodeId < levelLow) {
			type = 0;
		} else if (nodeId < levelMid) {
			type = 1;
		} else if (nodeId < levelHigh) {
			type = 2;
		} else if (nodeId < levelTop) {
			type = 3;
		} else {
			type = 4;
		}

		return new ScriptCommand((byte) type, reader, nodeId, this);
	}

	/**
	 * Returns the id of the first step table entry whose type lies in the range and, when
	 * checkFlag is set, whose flag is set. It returns -1 when no entry matches.
	 */
	private short findStep(int minType, int maxType, boolean checkFlag) {
		reader.seek(headerEnd);
		byte count = reader.readByte();

		while (count > 0) {
			byte type = reader.readByte();
			short stepId = reader.readShort();
			if (type >= minType && type <= maxType
					&& (!checkFlag || GameState.instance.isFlagSet(0, type))) {
				return stepId;
			}

			--count;
		}

		return -1;
	}

	/**
	 * Returns true when the transition hands control elsewhere. Id -2 posts action 1, -3 posts
	 * action 2, and -1 falls back to the first choice. Any other id is built and executed, unless
	 * it equals selectedId, in which case the existing list head is reused.
	 */
	public final boolean selectNode(short nodeId) {
		if (nodeId == -2) {
			postAction((byte) 1);
			return true;
		}

		if (nodeId == -3) {
			postAction((byte) 2);
			return true;
		} else {
			short choiceId;
			// Once per instance, actor 0's first pose target reaching -50 or lower redirects to a
			// flagged step of type 120 to 126.
			if (actors[0].poseTarget[0] <= -50 && !triggered
					&& (choiceId = findStep(120, 126, true)) != -1) {
				triggered = true;
				nodeId = choiceId;
			}

			if (nodeId != -1) {
				if (nodeId == selectedId) {
					updateList();
					if (usingAltList) {
						currentNode = (ScriptCommand) altChoices.elementAt(0);
					} else {
						currentNode = (ScriptCommand) choices.elementAt(0);
					}
				} else {
					currentNode = createNode(nodeId);
					if (currentNode.execute()) {
						return true;
					}
				}
			} else {
				if (selectedId != -1) {
					removeNode(selectedId);
					selectedId = -1;
				}

				// An empty choice list after removal ends the scene with action 2.
				if (choices.size() == 0) {
					postAction((byte) 2);
					return true;
				}

				usingAltList = false;
				currentNode = (ScriptCommand) choices.elementAt(0);
				updateList();
			}

			if (secondaryActor != null) {
				secondaryActor.update();
			}

			if (primaryActor != null) {
				primaryActor.update();
			}

			return false;
		}
	}

	/**
	 * Profiles are unloaded before the scene is pushed; onKey picks up the result on the next
	 * call.
	 */
	private void postAction(byte actionId) {
		pendingAction = true;
		GameState.instance.unloadProfiles();
		GameState.instance.pushScene((byte) 5, actionId, null);
	}

	public final Character pickActor(short nodeId) {
		// By default this alternates between the primary and secondary actor. For ids below
		// levelLow, the id is used as a reader offset to read an actor index, and a negative index
		// keeps the default.
		Character result = currentActor == primaryActor ? secondaryActor
				: primaryActor;
		if (nodeId >= 0 && nodeId < levelLow) {
			reader.seek(nodeId);
			byte index;
			if ((index = ScriptCommand.readActorIndex(reader)) >= 0) {
				result = actors[index];
			}
		}

		return result;
	}

	/**
	 * Rebuilds the info panel from the active list and plays the first node's animation on actor
	 * 0. The list must be non-empty, because element 0 is read.
	 */
	public final void updateList() {
		currentActor = actors[0];
		Vector list;
		if (usingAltList) {
			list = this.altChoices;
		} else {
			list = choices;
		}

		int size;
		String[] labels = new String[size = list.size()];
		Object[] items = new Object[size];

		for (int i = 0; i < size; ++i) {
			ScriptCommand node = (ScriptCommand) list.elementAt(i);

			try {
				labels[i] = node.text;
				items[i] = node;
			} catch (Exception _e) {
			}
		}

		infoPanel.setItems(labels, items);
		ScriptCommand first = (ScriptCommand) list.elementAt(0);
		actors[0].play(first.animation, -1);
	}

	public final void addNode(ScriptCommand node) {
		Vector list;
		// An alternate node switches the screen to the alternate list.
		if (node.alternate) {
			usingAltList = true;
			list = this.altChoices;
		} else {
			list = choices;
		}

		short[] children = node.childIds;
		short i = 0;
		// A leading -2 child clears the main choices even when the node goes to the alternate
		// list, and the marker itself is skipped.
		if (children != null && children[0] == -2) {
			choices.removeAllElements();
			i = 1;
		}

		list.addElement(node);
		if (children != null) {
			while (i < children.length) {
				list.addElement(createNode(children[i++]));
			}
		}

	}

	public final void removeNode(short nodeId) {
		// In alternate mode, or for id -1, the whole alternate list is dropped and main mode
		// resumes. Otherwise the node is removed from choices along with every linked id.
		if (usingAltList || nodeId == -1) {
			altChoices.removeAllElements();
			usingAltList = false;
		} else {
			short[] links;
			if ((links = takeNode(nodeId).linkedIds) != null) {
				for (int i = 0; i < links.length; ++i) {
					takeNode(links[i]);
				}
			}

		}
	}

	/**
	 * Removes and returns the first choice whose address matches, or returns null when none
	 * matches.
	 */
	public final ScriptCommand takeNode(short nodeId) {
		for (int i = 0; i < choices.size(); ++i) {
			ScriptCommand node;
			if ((node = (ScriptCommand) choices.elementAt(i)).address == nodeId) {
				choices.removeElementAt(i);
				return node;
			}
		}

		return null;
	}

	/**
	 * Only records the request; the image is loaded on the next draw.
	 */
	public final void setImage(String name, int flags) {
		pendingImage = name;
		imageStatus[0] = flags;
	}
}
