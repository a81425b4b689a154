import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scene kind 8, the minigame "Mugged": a whack-a-mole round on the three characters. States: 0
 * the intro text (fire starts, back leaves), 1 the round, 2 the score beside the best three (fire
 * or back leaves with popScene(0)). Spots left, middle and right are hit with LEFT / FIRE / RIGHT
 * or 4 / 5 / 6. All timing is by GameState.now().
 */
public final class OptionsScene extends Screen {
	/**
	 * One round lasts 20 seconds.
	 */
	private static final int ROUND_MS = 20000;
	// Time a figure takes to rise out of or sink behind the ground.
	private static final int RISE_MS = 150;
	/**
	 * Indexed by the hit kind 0..2; kind 2 also picks the dizzy effect over the slap.
	 */
	private static final String[] SOUNDS = {"bonk1", "slap", "dizzy"};
	/**
	 * Labels drawn under the three spots, one character each.
	 */
	private static final char[] KEYS = {'4', '5', '6'};

	private final byte mode;
	private byte state;
	private Menu box;
	private int score;
	// 0 until the first frame of the round, then the time it ends.
	private long endTime;
	private long nextPop;
	// Character index raised in each spot (left, middle, right), -1 for none.
	private final byte[] spots = {-1, -1, -1};
	private final long[] upTime = new long[3];
	private final long[] downTime = new long[3];
	private final boolean[] hit = new boolean[3];
	private final Effect[] effects = new Effect[3];
	private final Character[] actors = new Character[3];

	public OptionsScene(byte mode) {
		this.mode = mode;
		for (int i = 0; i < 3; i++) {
			actors[i] = GameState.instance.getProfile(GameState.characterNames[i]);
		}
	}

	public final void onKey(int key, int action) {
		load();
		switch (state) {
		case 0:
			if (action == 98) {
				GameState.instance.popScene(0);
			} else if (box.handleKey(key, action)) {
				state = 1;
			}
			break;
		case 1:
			// The no-key call that comes every frame maps to -1, which whack ignores.
			whack(key == Canvas.KEY_NUM4 || action == Canvas.LEFT ? 0 : key == Canvas.KEY_NUM5 || action == Canvas.FIRE ? 1
					: key == Canvas.KEY_NUM6 || action == Canvas.RIGHT ? 2 : -1);
			break;
		case 2:
			// Fire first finishes the typed result, so a late hit does not skip it.
			if (action == 98 || action == Canvas.FIRE && box.handleKey(key, action)) {
				GameState.instance.popScene(0);
			}
			break;
		}
	}

	public final boolean draw(Graphics g) {
		load();
		int w = GameCanvas.screenWidth;
		int ground = groundY();
		long now = GameState.now();
		if (state == 1) {
			// tick can end the round and switch to state 2, so the later state checks draw the
			// result in this same frame.
			tick(now);
		}
		GameCanvas.drawBackground(g, null, 0, 0, w, GameCanvas.screenHeight);
		if (state == 1) {
			// Effects have a back pass before the figures and a front pass after them.
			for (int s = 0; s < 3; s++) {
				// The back pass returns false once the effect has run out; the effect is then
				// dropped.
				if (effects[s] != null && !effects[s].draw(g, false)) {
					effects[s] = null;
				}
			}
			for (int s = 0; s < 3; s++) {
				if (spots[s] >= 0) {
					Character a = actors[spots[s]];
					int top = ground - rise(s, now);
					// setBounds puts the figure's top at the band's middle and clips it to the band,
					// so a band from 2*top-ground to the ground shows only the risen part; the
					// figure stands centred on its x.
					a.setBounds(spotX(s), (top << 1) - ground, ground);
					a.draw(g);
				}
			}
		}
		g.setColor(0x310042);
		// The ground band is drawn over the figures, hiding whatever lies below the ground line.
		g.fillRect(0, ground, w, GameCanvas.screenHeight - ground);
		for (int s = 0; s < 3; s++) {
			drawCentered(g, KEYS, s, 1, spotX(s), ground + 4);
		}
		if (state == 1) {
			for (int s = 0; s < 3; s++) {
				if (effects[s] != null) {
					effects[s].draw(g, true);
				}
			}
			// Seconds are rounded up: 1001 ms left shows 2, and the round opens at 20.
			char[] hud = ("Score " + score + "   Time " + ((endTime - now + 999) / 1000)).toCharArray();
			drawCentered(g, hud, 0, hud.length, w >> 1, 2);
			return true;
		}
		box.paint(g);
		GameCanvas.drawRightSoftKey((byte) 2);
		return false;
	}

	private void load() {
		if (box == null) {
			box = textBox((mode == 0 ? "Phew! Time to let off some steam." : "Mugged!")
					+ "\n\nBonk whoever pops up: LEFT, FIRE and RIGHT (or 4, 5 and 6) hit the three spots. You have "
					+ (ROUND_MS / 1000) + " seconds.\n\nPress FIRE to start.");
		}
	}

	private static Menu textBox(String text) {
		int h = GameCanvas.screenHeight - GameCanvas.inset;
		return Menu.createBox(h >> 1, h, (byte) 2, (byte) 2, text, true, true, true);
	}

	private void tick(long now) {
		// The clock starts on the round's first frame, so time spent on the intro does not count.
		// The first pop comes at once.
		if (endTime == 0) {
			endTime = now + ROUND_MS;
			nextPop = now;
		}
		// An ended round pops nothing more.
		if (now >= endTime) {
			finish();
			return;
		}
		for (int s = 0; s < 3; s++) {
			if (spots[s] >= 0 && now >= downTime[s]) {
				spots[s] = -1;
			}
		}
		if (now >= nextPop) {
			pop(now);
		}
	}

	// Raises a character not already up in a random empty spot, for a short random time (silent:
	// NO_MOLE_SOUND).
	private void pop(long now) {
		int s = GameState.randomInt(0, 2);
		// Walks right from a random spot, wrapping. If all three spots are full, nothing rises and
		// nextPop stays, so the next frame tries again.
		for (int n = 0; spots[s] >= 0; s = (s + 1) % 3) {
			if (++n == 3) {
				return;
			}
		}
		byte c = (byte) GameState.randomInt(0, 2);
		// An empty spot was found, so at most two characters are up and this ends within three
		// steps.
		while (c == spots[0] || c == spots[1] || c == spots[2]) {
			c = (byte) ((c + 1) % 3);
		}
		spots[s] = c;
		hit[s] = false;
		effects[s] = null;
		upTime[s] = now;
		// Stays up between 700 and 1400 ms; the next pop comes 250 to 800 ms later.
		downTime[s] = now + GameState.randomInt(700, 1400);
		nextPop = now + GameState.randomInt(250, 800);
	}

	private void whack(int s) {
		long now = GameState.now();
		// An empty spot, one already hit, or a press outside the round scores nothing.
		if (s < 0 || spots[s] < 0 || hit[s] || now >= downTime[s] || now >= endTime) {
			return;
		}
		score++;
		hit[s] = true;
		// The effect goes 20 pixels below the figure's visible top, but never below the ground.
		int y = groundY() - rise(s, now) + 20;
		if (y > groundY()) {
			y = groundY();
		}
		// A hit figure sinks at once.
		if (downTime[s] - now > RISE_MS) {
			downTime[s] = now + RISE_MS;
		}
		int kind = GameState.randomInt(0, 2);
		SoundPlayer.playSound(SOUNDS[kind], false);
		// The dizzy ring places itself at half the y it is given.
		effects[s] = kind == 2 ? new Effect("dizzy", spotX(s), y << 1, spotWidth()) : new Effect("slap", spotX(s), y, spotWidth());
	}

	// The best three stay highest first; a better score goes in and the lowest drops out.
	private void finish() {
		state = 2;
		short[] best = GameState.instance.scores;
		int rank = 0;
		// Ties do not displace an entry. Example: best {5, 3, 1} and score 4 give rank 1 and then
		// {5, 4, 3}.
		while (rank < 3 && score <= best[rank]) {
			rank++;
		}
		if (rank < 3) {
			for (int i = 2; i > rank; i--) {
				best[i] = best[i - 1];
			}
			best[rank] = (short) score;
			// Saved only when the list changed.
			GameState.instance.saveGame(true, false);
		}
		StringBuffer text = new StringBuffer("Time's up!\nScore: ").append(score);
		if (rank == 0) {
			text.append("\nA new best!");
		}
		text.append("\n\nBest:");
		for (int i = 0; i < 3; i++) {
			text.append('\n').append(i + 1).append(". ").append(best[i]);
		}
		box = textBox(text.toString());
		box.setScrollStep(1);
	}

	// How far the figure in spot s stands above the ground: up in RISE_MS, down in RISE_MS, at
	// most its own height (so clampBottom never moves it) and clear of the score line.
	private int rise(int s, long now) {
		int full = groundY() - Menu.lineHeight - 4;
		if (actors[spots[s]].frameHeight < full) {
			full = actors[spots[s]].frameHeight;
		}
		// t is the smaller of the time since rising and the time left, so the figure ramps up and
		// down at the same rate.
		long t = now - upTime[s];
		if (downTime[s] - now < t) {
			t = downTime[s] - now;
		}
		if (t >= RISE_MS) {
			return full;
		}
		// Example: full 60 and t 75 give 30.
		return t <= 0 ? 0 : (int) (full * t / RISE_MS);
	}

	private static int groundY() {
		// Example: height 220 with inset 14 puts the ground at 164.
		return (GameCanvas.screenHeight - GameCanvas.inset) * 4 / 5;
	}

	private static int spotWidth() {
		return GameCanvas.screenWidth / 3;
	}

	// Centre of spot s.
	private static int spotX(int s) {
		// Example: width 176 gives spots 58 wide, centred at 29, 87 and 145.
		return spotWidth() * s + (spotWidth() >> 1);
	}

	private static void drawCentered(Graphics g, char[] text, int offset, int length, int x, int y) {
		x -= Menu.textWidth(text, offset, length, false) >> 1;
		Menu.drawShadowedChars(g, text, offset, length, x, y, 0xffffff, false, true);
	}
}
