/*
 * Shows the ending artwork centred on screen, hides rows not yet revealed under tiled panels, and
 * lets the arrow keys pan the artwork within a small margin. init runs once, from whichever of
 * draw or onKey is called first: it loads both images, works out the pan limits, counts a win as
 * one more revealed row and builds a message box. While that box exists it takes every key and
 * replaces the scroll cursors. After a new win, draw blinks the newly revealed row's cover and
 * then lets it fall off the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the ending artwork as three horizontal rows. Rows from GameState.piecesRevealed upward
 * stay covered by tiled panels.
 */
public final class TitleScene extends Screen{
	private Image artwork;
	private Image tile;
	private int scrollX;
	private int scrollY;
	private int stepX;
	private int stepY;
	private int slackX;
	private int slackY;
	private int rowHeight;
	private int flashCount;
	private int shakeOffset;
	private int shakeStep;
	private long lastTickMs;
	private boolean initialized;
	private Menu overlay;
	private boolean won;
	private boolean flashOn;
	private boolean finished;
	
	public TitleScene(boolean won)
	{
		this.won = won;
	}
	
	/**
	 * Runs only once. Both draw and onKey call it, so whichever comes first loads the images.
	 */
	public final void init()
	{
		if (initialized)
			return;
		initialized = true;
		
		GameState.instance.unloadProfiles();

		artwork = ResourceFile.loadImage("ending.png", true);
		this.tile = ResourceFile.loadImage((byte)1);
		
		// visible row height
		rowHeight = artwork.getHeight() / 3;
		
		// Slack is half of the artwork's overflow past the screen and bounds scrollX and scrollY
		// to -slack..slack; for example, artwork 240 wide on a 176-wide screen gives 32.
		slackX = (artwork.getWidth() - GameCanvas.screenWidth) >> 1;
		slackY = (artwork.getHeight() - GameCanvas.screenHeight) >> 1;
		
		// An overflow of 8 pixels or less is not worth panning, so that axis stays fixed and
		// centred.
		if (slackX <= 8) slackX = 0;
		if (slackY <= 8) slackY = 0;
		
		// One step is half the slack, rounded up, so two presses take the artwork from the centre
		// to an edge; a slack of 32 gives a step of 16.
		stepX = (slackX + 1) >> 1;
		stepY = (slackY + 1) >> 1;
		
		// Both axes then take the larger step, so panning moves the same distance each way.
		if (stepX < stepY) stepX = stepY;
		else if (stepY < stepX) stepY = stepX;
		
		String text;
		
		if (won) {
			flashOn = true;
			
			// No more than the three rows are revealed.
			if (GameState.instance.piecesRevealed < 3) {
				GameState.instance.piecesRevealed++;

				if (GameState.instance.piecesRevealed == 1) {
					text = "You have revealed the first piece of the picture. Play again to reveal the remaining pieces!" + 
						"\r\n\r\nYou have also unlocked the game Mugged. Find it in the Extras menu!";
				} else if (GameState.instance.piecesRevealed == 2) {
					text = "You have revealed the second piece of the picture. Play again to reveal the remaining piece!";
				} else {
					text = "You have revealed the third and last piece of the picture!";
				}
				
			} else {
				// Clearing won here makes draw skip the blink and fall when all three rows were
				// already revealed.
				this.won = false;
				text = "You won the game again. You're a great player!";
			}
		} else {
			if (GameState.instance.piecesRevealed >= 3)
				text = "";
			else
			if (GameState.instance.piecesRevealed > 0)
				text = Menu.insertNumber(Menu.insertNumber("Here is all of the artwork you have unlocked so far (~ of ~ pieces).",
					GameState.instance.piecesRevealed), 3);
			else text = "When you play through the game, you will receive a piece of artwork. Play through multiple times to see everything!";
		}
		
		if (text.length() > 0)
		{
			overlay = Menu.createTextBox(false, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
				GameCanvas.screenHeight, text, 0, (byte) 2, 0xE9AEFF, 0x300040, (byte) 0, true);
		}
		
		// Starts panned toward the row just revealed: positive scrollY moves the artwork down to
		// show the top row, and negative moves it up to show the bottom row. draw clamps this to
		// the slack.
		if (won) {
			
			// start not at end
			if (GameState.instance.piecesRevealed == 1) {
				scrollY = rowHeight;
			} else if (GameState.instance.piecesRevealed == 3) {
				scrollY = -rowHeight;
			}
			
		}
	}
	
	public final void drawTiledPanel(Graphics g, int row, int x, int y, int w, int h) {
		if (y >= GameCanvas.screenHeight)
			return;			
		
		// A panel is trimmed to the screen only on an axis with no slack; for example, x of -4 and
		// width 100 become x 0 and width 96.
		if (slackX == 0) {
			if (x < 0) {
				w += x;
				x = 0;
			} 
			
			if (x + w > GameCanvas.screenWidth)
				w = GameCanvas.screenWidth - x;
		}

		if (slackY == 0) {
			if (y < 0) {
				h += y;
				y = 0;
			} 
			
			if (y + h > GameCanvas.screenHeight)
				h = GameCanvas.screenHeight - y;
		}
		
		// The clip keeps the last partial tiles inside the panel, and setClip below restores the
		// full screen so the border can be drawn.
		g.clipRect(x, y, w, h);
		
		for (int ix = 0; ix < w; ix += tile.getWidth()) {
			for (int iy = 0; iy < h; iy += tile.getHeight()) {
				g.drawImage(tile, x + ix, y + iy, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// in-panel border
		g.setColor(0);
		// Dark bottom and right edges, light top and left, each widened by fillExtra.
		g.fillRect(x, y + h - 1, w, 1 + GameCanvas.fillExtra);
		g.fillRect(x + w - 1, y, 1, h + GameCanvas.fillExtra);
		g.setColor(0xC0C0C0);
		g.fillRect(x, y, w, 1 + GameCanvas.fillExtra);
		g.fillRect(x, y, 1, h + GameCanvas.fillExtra);
		
	}
	
	public final boolean draw(Graphics g) {
		init();
		
		if (artwork == null)
			return true;
		
		g.setColor(0);
		
		// fill background if not completely covered
		if (artwork.getWidth() < GameCanvas.screenWidth ||
			artwork.getHeight() < GameCanvas.screenHeight)
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + GameCanvas.fillExtra);

		// scroll limits
		if (scrollX > slackX) scrollX = slackX;
		if (scrollX < -slackX) scrollX = -slackX;
		if (scrollY > slackY) scrollY = slackY;
		if (scrollY < -slackY) scrollY = -slackY;
		
		// draw location
		int x = (scrollX) + ((GameCanvas.screenWidth - artwork.getWidth()) >> 1);
		int y = (scrollY) + ((GameCanvas.screenHeight - artwork.getHeight()) >> 1);

		// draw artwork
		g.drawImage(artwork, x, y, Graphics.LEFT | Graphics.TOP);
		

		// back is 1 only while a new row is blinking, so the cover loop starts one row earlier and
		// hides that row again.
		int back = 0;
		
		if (won)
		{
			if (!finished) {
				// flashOn starts true and toggles every 100 ms. Each turn to off counts as one
				// blink, and after four blinks finished is set.
				if (GameState.now() - lastTickMs > 100) {
					lastTickMs = GameState.now();
					flashOn = !flashOn;
					
					if (!flashOn) {
						flashCount++;
					}
					
					if (flashCount >= 4)
					{
						flashOn = false;
						finished = true;
					}
				}
			}
			
			if (flashOn) back = 1;
		} 

		// cover locked pieces
		for (int row = GameState.instance.piecesRevealed - back; row < 3; row++)
		{
			drawTiledPanel(g, row, x, y + row * rowHeight, artwork.getWidth(), rowHeight);
		}
		
		if (won)
		{
			if (finished)
			{
				// The newly revealed row's cover is drawn shakeOffset lower. Every 50 ms the step
				// grows by one, so the offset goes 0, 1, 3, 6, 10 and keeps accelerating until it
				// passes the screen height and the cover stops being drawn.
				if (shakeOffset < GameCanvas.screenHeight)
				{
					int row = GameState.instance.piecesRevealed - 1;
					drawTiledPanel(g, row,
						x, y + row * rowHeight + shakeOffset,		
						artwork.getWidth(), rowHeight);

					if (GameState.now() - lastTickMs > 50) {
						lastTickMs = GameState.now();
						shakeOffset += shakeStep;
						shakeStep++;
						
						if (shakeOffset >= 1000)
							shakeStep = 0;
					}
				}
			}				
		}
		
		// A cursor appears only on a side that still has room to pan.
		if (overlay == null) {
		// scroll cursors
			if (scrollX < slackX)
				Menu.drawCursor(g, Menu.cursorSize >> 1, GameCanvas.screenHeight >> 1, (byte)2);
			if (scrollX > -slackX)
				Menu.drawCursor(g, GameCanvas.screenWidth - (Menu.cursorSize >> 1), GameCanvas.screenHeight >> 1, (byte)3);
			if (scrollY < slackY)
				Menu.drawCursor(g, GameCanvas.screenWidth >> 1, Menu.cursorSize >> 1, (byte)0);
			if (scrollY > -slackY)
				Menu.drawCursor(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (Menu.cursorSize >> 1) - GameCanvas.inset, (byte)1);
			
			GameCanvas.drawLeftSoftKey((byte)1);
		} else
			overlay.paint(g);
		
		return true;
	}
	
	public final void onKey(int button, int action) {
		init();
		
		if (overlay != null) {
			// Action 98 never dismisses the message; any key the box handles removes it, and after
			// that the keys pan the artwork.
			if (action != 98 && overlay.handleKey(button, action)) {
				overlay = null;
			}
			return;
		}
		
		switch (action)
		{
		// RIGHT lowers scrollX, which moves the artwork left to show its right side. The value is
		// not clamped here, because draw clamps it on the next frame.
		case Canvas.RIGHT:
			scrollX -= stepX;
			break;
		case Canvas.LEFT:
			scrollX += stepX;
			break;
		case Canvas.UP:
			scrollY += stepY;
			break;
		case Canvas.DOWN:
			scrollY -= stepY;
			break;
		case Canvas.FIRE:
			GameState.instance.popScene(0);
			break;
		case 98:
			break;
		}
	}
}
