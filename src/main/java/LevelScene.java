import javax.microedition.lcdui.Graphics;

/**
 * Scene kind 1: one page of text under the logo. Pages: 0 the story's opening before a new game,
 * 1 About, 2 Instructions, 3-23 the jokes. Back (98) leaves with -1 (GameScreen state 29 then
 * returns to the main menu); fire past the last line leaves with 0. With autoAdvance a fully
 * shown page that gets no key for a few seconds turns by itself, as '#' would.
 */
public final class LevelScene extends Screen {
	/**
	 * A fully typed page turns by itself after 5 seconds with no key.
	 */
	private static final int IDLE_MS = 5000;

	// The texts are the entries of pages.dat; opened once and kept, as SoundPlayer keeps sound.dat.
	private static ResourceFile pages;

	public boolean autoAdvance = true;
	private final int page;
	private Menu textBox;
	// When the page was first seen fully shown with no key since; 0 while typing or after a key.
	private long idleSince;

	public LevelScene(int page) {
		this.page = page;
	}

	public final void onKey(int key, int action) {
		// onKey can arrive before the first draw, so the box is built here too.
		load();
		// Back leaves even while the text is still typing.
		if (action == 98) {
			GameState.instance.popScene(-1);
			return;
		}
		// runFrame calls this every frame; (0, 0) means no key, which is when the idle clock runs.
		if (key == 0 && action == 0) {
			// While text is still typing, the clock stays at zero, so the wait starts only once
			// the page is fully shown.
			if (!autoAdvance || textBox.scrolling) {
				idleSince = 0;
				return;
			}
			long now = GameState.now();
			if (idleSince == 0) {
				// The first idle frame only starts the clock.
				idleSince = now;
				return;
			}
			if (now - idleSince < IDLE_MS) {
				return;
			}
			action = 100;
		}
		// Any real key restarts the wait.
		idleSince = 0;
		// Fire or '#' on the last page ends the box.
		if (textBox.handleKey(key, action)) {
			GameState.instance.popScene(0);
		}
	}

	public final boolean draw(Graphics g) {
		load();
		GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameState.instance.drawLogo(g, false);
		textBox.paint(g);
		// The right soft key leaves the page, marked as SplashScene marks it over its scene text.
		GameCanvas.drawRightSoftKey((byte) 2);
		// False only resets the frame timer; the frame is still flushed.
		return false;
	}

	private void load() {
		if (textBox != null) {
			return;
		}
		// Opened by the first page shown and reused by every later page.
		if (pages == null) {
			pages = new ResourceFile("pages.dat", false);
		}
		String text = new ResourceFile(pages, page).readString();
		// Under the logo as SplashScene places its text box, and clear of the soft-key strip.
		int title = GameState.instance.logoHeight(false);
		if (title < 0) {
			title = 0;
		}
		// The box runs from under the logo to the top of the soft-key strip.
		textBox = Menu.createBox(title, GameCanvas.screenHeight - GameCanvas.inset - title, (byte) 0, (byte) 2, text, true, true, true);
		// Typewriter reveal, as LevelScreen shows its lines; the idle clock waits for its end.
		textBox.setScrollStep(1);
	}
}
