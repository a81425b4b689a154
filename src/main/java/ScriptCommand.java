/**
 * One script node read from a shared ResourceFile at address. Opcodes: 0 line, 1 choice, 2 set
 * flag, 3 cinematic, 4 scroll. Every method seeks before reading because other commands move the
 * same reader.
 */
public final class ScriptCommand {
	public byte opcode;
	public short address;
	public String text;

	private ResourceFile reader;
	
	public byte animation;
	public short[] childIds;
	public short[] linkedIds;
	public boolean alternate;
	private short resumeOffset;
	private short nextOffset;
	
	private LevelScreen scene;

	private boolean waited;

	/**
	 * The top three bits minus one give the actor slot, -1 to 6. A value of -1 means no actor.
	 */
	public static final byte readActorIndex(ResourceFile file)
	{
		return (byte) (((file.readByte() >> 5) & 0x07) - 1);
	}
	
	public ScriptCommand(byte opcode, ResourceFile reader, short address, LevelScreen screen)
	{
		this.opcode = opcode;
		this.address = address;
		this.reader = reader;
		this.scene = screen;
		
		// seek to this command
		reader.seek(this.address);
		
		switch (this.opcode)
		{
		case 0:	// line
			// The low five bits of the first byte, minus one, give the animation, -1 to 30.
			animation = (byte) ((reader.readByte() & 0x1F) - 1);
			text = reader.readString();
			// Offsets are stored as ints, but only the low 16 bits are kept.
			resumeOffset = (short) reader.readInt();
			break;
		case 1: // choice
			byte num;
			
			animation = (byte) ((reader.readByte() & 0x1F) - 1);
			text = reader.readString();
			
			// Counts are signed bytes. Zero or negative leaves the array null, and a negative linked
			// count only sets alternate.
			if ((num = reader.readByte()) > 0)
			{
				childIds = new short[num];
				
				for (int i = 0; i < num; i++)
				{
					childIds[i] = reader.readShort();
				}
			}
			else
				childIds = null;
			
			if ((num = reader.readByte()) < 0)
			{
				alternate = true;
			}
			
			if (num > 0)
			{			
				linkedIds = new short[num];
				
				for (int i = 0; i < num; i++)
				{
					linkedIds[i] = reader.readShort();
				}
			}
			else
				linkedIds = null;
			
			resumeOffset = (short) reader.readInt();
			break;
		case 2: // set flag
			break;
		}

	}
	
	public boolean execute()
	{
		// seek to start of command
		
		reader.seek(address);
		
		Character actor = null;
		
		switch (this.opcode)
		{
		case 0: // line
					byte speaker;
					
					// Reads the same first byte as the constructor, this time its top bits.
					if ((speaker = readActorIndex(reader)) == -1)
					{
						// No actor: the first actor becomes primary, the secondary slot is
						// cleared, and the node moves straight on.
						scene.primaryActor = scene.actors[0];
						scene.secondaryActor = null;
						
						reader.seek(resumeOffset);
						
						readHeader();
						applyPoseChanges();
						
						// no character associated
						return scene.selectNode(nextOffset);
					}
					
					actor = scene.actors[speaker];
						
					actor.play(animation, 4000);
						
					if (actor != scene.primaryActor)
						scene.secondaryActor = actor;
					
					scene.currentActor = actor;
					
					actor.playing = false;
					
					// Line text must hold at least one character here. A lone '+' keeps the
					// current speaker playing and moves straight on.
					if (text.charAt(0) == '+') { // continuation of a line
						actor.playing = true;
						
						// perform common functions
						if (text.length() == 1)
						{
							reader.seek(resumeOffset);
							
							readHeader();
							applyPoseChanges();
							
							return scene.selectNode(nextOffset);
						}
							
						text = text.substring(1);
					} else if (text.charAt(0) == '|') {
						text = pickVariant(text);
					}
					
					scene.mainMenu.setText(text);
					
					break;
		case 1: // choice
				if (scene.selectedId != -1)
					scene.removeNode(scene.selectedId);
				if (address != -1)
					scene.addNode(this);
				
				scene.updateList();
				break;
		case 2: // set flag
					byte index = reader.readByte();
					byte value = reader.readByte();
					
					// The low bit of index is passed as the boolean and the remaining bits as the
					// number. Example: index 7 gives 3 with true.
					GameState.instance.setFlag(index >> 1, value, (index & 1) == 1);
					
					// perform common functions
					readHeader();
					applyPoseChanges();
					
					return scene.selectNode(nextOffset);
		case 3: // cinematic
					// With a delay of -1 the first two strings name a backdrop; otherwise an effect
					// and a sound.
					String effect = reader.readString();
					String sound = reader.readString();
					String caption = reader.readString();
					String altCaption = reader.readString();
					
					// Shows caption, or altCaption when caption is empty.
					text = caption.equals("") ? altCaption : caption;
					
					delay = reader.readShort();
					resumeOffset = (short) reader.readInt();

					if (this.delay == (short) -1)
					{
						String image = null;
						
						if (!effect.equals("")) image = effect;
						else if (!sound.equals("")) image = sound;
						
						if (image != null)
							scene.setImage(image, 0x646464);
					}
					else
					{
						// associated character
						actor = scene.secondaryActor;
						
						if (actor == null)
						{
							actor = scene.actors[1];
						}
						
						if (actor != null)
							actor.loadFrames(true);					

						// The effect is placed on the actor, so with no actor it is left out.
						if (actor != null && !effect.equals("")) {
							scene.popup = new Effect(effect, actor.getLeft(), actor.getTop(), actor.frameWidth);
						}
						
						if (!sound.equals(""))
							SoundPlayer.playSound(sound, false);
					}
					
					// perform common functions
					reader.seek(resumeOffset);
					
					readHeader();
					applyPoseChanges();
					
					// special rule to bypass empty text entry
					// note: there's nothing to prevent branching to the node which
					// called this box with a previously set flag, then time out...
					// which would result in an infinite loop
					if (text.equals("") && delay <= 0)
					{
						return scene.selectNode(nextOffset);
					}
					
						
					scene.mainMenu.setText(text);
					
					break;
		case 4: // scroll
					int scrollx1;
					int scrolly1;
					int scrollx2;
					int scrolly2;
					
					scrollx1 = reader.readShort();
					scrollx2 = reader.readShort();
					scrolly1 = reader.readShort();
					scrolly2 = reader.readShort();
					delay = reader.readShort();
					
					// Converts delay using frameRate over 60, with at least 3 frames. Example:
					// delay 120 at frameRate 30 gives 60 frames.
					int f = (delay * GameState.instance.frameRate) / 60;
					
					if (f < 3) f = 3;
					
					scene.scrollFrames = f;
					
					// scroll left coordinates are only stored if both top and bottom are 0
					
					scene.scrollY = (scrolly1 / 4) << 10;
					scene.targetScrollY = (scrolly2 / 4) << 10;
					scene.scrollStepY = (scene.targetScrollY - scene.scrollY) / f;
					
					if (scene.scrollY == 0 && scene.targetScrollY == 0)
					{
						// X is measured from 64, so a scrollx1 of 24 gives 10 << 10.
						scene.scrollX = ((64 - scrollx1) / 4) << 10;
						scene.targetScrollX = ((64 - scrollx2) / 4) << 10;
						scene.scrollStepX = (scene.targetScrollX - scene.scrollX) / f;
					} else
						scene.scrollStepX = scene.targetScrollX = scene.scrollX = 0;
					
					// perform common functions
					readHeader();
					applyPoseChanges();
					
					return scene.selectNode(nextOffset);
		}
		
		return false;
	}
	
	/**
	 * Text of the form "|a|b|c" holds variants, and one is returned at random. Any other text is
	 * returned unchanged.
	 */
	private static String pickVariant(String str) {
		int choices = 1;
		
		if (str.length() < 1 || str.charAt(0) != '|')
			return str;
		
		int l = str.length();
		
		int e = 0, s = 1;
		
		// count choices
		for (int i = 1; i < l && (e = str.indexOf('|', i)) >= 0; i = e + 1, choices++) { }
		
		// rnd must stay within 1..choices. With rnd 2 the loop below returns "b".
		int rnd = GameState.randomInt(1, choices);
		
		// find matching choice
		for (s = 1; s < l; s = e + 1) {
			if ((e = str.indexOf('|', s)) < 0) {
				e = l;
			}

			if (rnd <= 1)
				break;
			rnd--;
		}
		
		return str.substring(s, e);
	}
	
	private short delay;
	private long deadline;
	
	public boolean handleInput(int button, int action)
	{
		short offset = -1;
		
		switch (opcode)
		{
		case 1: // choice
			ScriptCommand prev = (ScriptCommand)scene.infoPanel.getSelectedData();
			
			boolean handled = scene.infoPanel.handleKey(button, action);
			
			ScriptCommand selected = (ScriptCommand)scene.infoPanel.getSelectedData();
			
			if (handled)
			{
				// Recorded so execute() removes this entry the next time a choice runs.
				scene.selectedId = selected.address;
				
				reader.seek(selected.resumeOffset);
				
				// Each destination is a header plus an int offset to its condition block. The next
				// destination is read from where that block ends, and the first one whose
				// conditions pass is taken.
				byte numDest = reader.readByte();
				
				for (int j = 0; j < numDest; j++)
				{
					readHeader();
					
					offset = (short) reader.readInt();
					
					Character actor = scene.pickActor(nextOffset);
				
					
					reader.seek(offset);
					
					if (checkConditions(actor))
					{
						applyPoseChanges();

						// perform common functions
						if (scene.selectNode(nextOffset))
							return true;
						
						break;
					}
				}
			}
			
			// a newly highlighted choice plays its animation
			if (selected != prev)
				scene.actors[0].play(selected.animation, -1);
			break;
		case 0:
			int percent = scene.mainMenu.getScrollPercent();
			// Once the text is at least half scrolled, the packed pose value is applied once. The
			// key handler below rereads the header without applying it.
			if (!waited && percent >= 50)
			{
				reader.seek(resumeOffset);
				
				readHeader();
				applyPoseChanges();
				
				waited = true;
			}
			
			if (scene.mainMenu.handleKey(button, action))
			{
				reader.seek(resumeOffset);
				
				readHeader();
				
				// perform common functions
				return scene.selectNode(nextOffset);
			}
			break;
		case 3: // cinematic
			long time = GameState.now();
			
			// The deadline is fixed on the first call. Empty text moves on after delay, and other
			// text waits for a key.
			if (deadline == 0)
				deadline = time + delay;
			
			if ((text.equals("") && time >= deadline) || scene.mainMenu.handleKey(button, action))
			{
				reader.seek(resumeOffset);
				
				readHeader();
				
				// perform common functions
				return scene.selectNode(nextOffset);
			}

			break;
		}
		
		return false;
	}
	
	private int poseChanges;
	
	/**
	 * poseChanges packs four pose bytes, lowest first: 0x00030201 changes poses 0 to 3 by 1, 2, 3,
	 * 0. Zero skips the actor lookup entirely.
	 */
	private void applyPoseChanges()
	{
		if (poseChanges == 0)
			return;
		
		Character actor = scene.pickActor(nextOffset);
		
		int val = poseChanges;
		
		if (actor != null)
		{
			for (byte i = 0; i < 4; i++) {

				// set pose index
				actor.adjustPose(i, (byte)((val) & 0xFF));
				val >>= 8;
			}
		}
	}
	
	/**
	 * Each condition is three bytes. A negative pose index makes min and max the arguments of a
	 * flag check. Otherwise the actor's pose target must lie in min..max inclusive, which needs a
	 * non-null actor.
	 */
	private boolean checkConditions(Character actor)
	{
		boolean met = true;
		byte c = 0;
		
		byte numConditions = reader.readByte();
		
		// all conditions are read, even after one fails
		for (c = 0; c < numConditions; c++) {
			byte poseIndex = reader.readByte();
			byte min = reader.readByte();
			byte max = reader.readByte();
			byte pose;
			
			if (poseIndex < 0) {
				// flag check, instead
				
				if (!GameState.instance.isFlagSet(min, max))
					met = false;
				
			} else if ((pose = actor.poseTarget[poseIndex]) < min ||
					pose > max)
				met = false;
		}

		return met;
	}
	
	private void readHeader()
	{
		nextOffset = reader.readShort();

		// does it point to a value
		if (((nextOffset >> 8) & 0xFF) == 0xFE)
		{
			poseChanges = nextOffset & 0xFF;
			
			for (int i = 8; i < 32; i += 8) {
				poseChanges |= ((reader.readByte() & 0xFF) << i);
			}
			
			nextOffset = reader.readShort();
		} else
			poseChanges = 0;
	}
}
