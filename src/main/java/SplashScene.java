import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * States: 1 shows the scene text box, 2 the menu over the heading box, 3 the return-to-menu
 * confirmation. Action 98 steps back between them.
 */
public final class SplashScene extends Screen{
	public SplashScene()
	{
		GameState.instance.needsRebuild = true;
	}
	
	public Menu textBox;
	public Menu sceneBox;
	public Menu menuBox;
	public Menu confirmBox;
	public String heading;
	public String text;
	public ResourceFile dialog;
	public byte state;
	public boolean loaded;
	private boolean menuVisible = true;
	
	public final void onKey(int button, int action) {
		switch (state)
		{
		case 1:
			// From the scene text, action 98 goes back to the menu and not to the confirmation.
			if (action == 98) {
				setState((byte)2);
				break;
			}
			
			if (sceneBox.handleKey(button, action))
			{
				GameState.instance.pushScene((byte) 7, 0, dialog);
				GameState.logoImage = null; // free logo
			}
			
			break;
		case 2:
			if (!menuVisible) {
				// The action is checked first, so while the menu is hidden the text box only
				// receives FIRE. The menu comes back once the box handles one.
				if (action == Canvas.FIRE && textBox.handleKey(button, action) && !menuVisible)
					menuVisible = true;
				break;
			} else {
			
				if (action == 98) {
					setState((byte)3);
					break;
				}
				
				if (menuBox.handleKey(button, action))
				{
					String selected = (String)menuBox.getSelectedData();
					
					if (selected.equals("Start Scene")) {
						setState((byte)1);
					} else if (selected.equals("Main Menu")) {
						setState((byte)3);
					}
				}
				
			}
			break;
		case 3:
			if (action == 98) {
				setState((byte)2);
				break;
			}
			
			if (confirmBox.handleKey(button, action))
			{
				if (((String)confirmBox.getSelectedData()).equals("Yes"))
				{
					GameState.instance.pushScene((byte) 3, 17, null);
					GameState.logoImage = null; // free logo
				} else
				{
					setState((byte)2);
				}
			}
				
			break;
		}
	}

	public final boolean draw(Graphics g) {
		// Must run before any paint, because the boxes are null until load() builds them.
		load();
		GameCanvas.drawBackground(g, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameState.instance.drawLogo(g, false);
		
		switch (state)
		{
		case 1: // text box
				textBox.paint(g);
				sceneBox.paint(g);
				GameCanvas.drawRightSoftKey((byte) 2);
			break;
		case 2: // main menu
				textBox.paint(g);
				
				if (menuVisible)
					menuBox.paint(g);
			break;
		case 3: // return to main menu?
				confirmBox.paint(g);
			break;
		}
		
		return false;
	}
	
	private void load()
	{
		if (loaded)
			return;
		
		if (dialog == null) {
			// The scene file holds the scene's heading and then its text, read in that order.
			// An existing dialog is reused, so they are read only once.
			dialog = new ResourceFile("Scene" + GameState.instance.currentLevel + ".dia", true);
			heading = dialog.readString();
			text = dialog.readString();
		}
		
		int title;
		
		// place dialog box under logo
		if ((title = GameState.instance.logoHeight(false)) < 0) title = 0;
		
		textBox = Menu.createBox(title, GameCanvas.screenHeight - title, (byte)0, (byte)2, this.heading, true, true, false);
		menuBox = Menu.createMenu(new String[] {"Start Scene", "Main Menu"}, (byte)1, GameCanvas.screenHeight, "", 0);
		confirmBox = null;
		
		// Runs before the room check below, which relies on state being 2.
		setState((byte)2);
		
		// cause main menu to disappear if no room
		if (state == 2 && textBox.bottom + 2 > menuBox.top)
		{
			// With the menu hidden, the focused text box takes input until FIRE restores the
			// menu.
			menuVisible = false;
			textBox.focused = true;
		}
		
		loaded = true;
	}
	
	private void setState(byte newState)
	{
		state = newState;
		
		switch (state)
		{
		case 1:
			// Needs textBox, so load() must have run first. Example: textBox.bottom 100,
			// screenHeight 320 and inset 20 give a first argument of 200 and a height of 200, the
			// gap below the text box.
			sceneBox = Menu.createBox(
					((textBox.bottom + (GameCanvas.screenHeight - GameCanvas.inset)) >> 1),
						GameCanvas.screenHeight - GameCanvas.inset - textBox.bottom, (byte)2, (byte)2, this.text, false, true, true);
			break;
		case 3:
			// A new box is built on every entry to state 3.
			confirmBox = Menu.createYesNoBox("Return to Main Menu?", false, (byte)2);
			confirmBox.hasNext = true;
		}
	}
}
