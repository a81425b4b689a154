/*
 * Plays named sounds from a single sound.dat resource through MMAPI, keeping one Player at a time,
 * because createPlayer closes the old one first. A name maps to its index in soundNames, that
 * index picks an entry of soundFile, and contentTypeOf chooses the content type from the entry's
 * first two bytes. The enabled flag guards all Player work. While sound is disabled, setSound and
 * playSound still record the index and the loop flag, so enableSound can later start a looping
 * sound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	public static String[] soundNames = new String[]{
		"anger",
		"bonk1",
		"dizzy",
		"happy",
		"hearts",
		"-",
		"lose",
		"slap",
		"theme",
		"win"
	};
	
	private static Player player; // current sound loaded into player
	private static int currentIndex = -1; // index of sound resource, -1 == not set

	private static boolean looping; // looping current sound if true

	private static boolean enabled; // will not use sound unless this is true

	private static ResourceFile soundFile;
	
  public final static String contentTypeOf(ResourceFile in) {

    // The read position is restored after the peek. Only 0x544D yields "audio/midi"; any other
    // value returns "", and createPlayer then makes no player.
    int pos = in.getPosition();
    in.seek(0);

    short magic = in.readShort();
    in.seek(pos);

    if (magic == 0x0000)
      return "";

    if (magic == 0x544D)
      return "audio/midi";

    return "";
  }
  
  public final static void openSoundFile(){
	  if (soundFile == null) {
		  soundFile = new ResourceFile("sound.dat", false);
		}
  }
	
	private static int findSoundIndex(String desiredName) {
		// Matching ignores case and surrounding spaces. An empty or unknown name gives -1, and
		// createPlayer treats that as no sound.
		desiredName = desiredName.toLowerCase().trim();

		if (desiredName.length() > 0) {
			for (int i = 0; i < SoundPlayer.soundNames.length; i++) {
				if (desiredName.equals(SoundPlayer.soundNames[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	private static void createPlayer() {
		closePlayer();

		if (currentIndex < 0)
			return;
		
		ResourceFile file = null;

		try {
			file = new ResourceFile(soundFile,SoundPlayer.currentIndex);
			String type = SoundPlayer.contentTypeOf(file);
			if (type.equals("")) {
				return;
			}
			player = Manager.createPlayer(file.openStream(), type);
		} catch (Exception e) {
			player = null;
		}
	}

	private static void closePlayer() {
		if (player == null) {
			return;
		}

		try {
			player.close();
		} catch (Exception e) {
		}

		player = null;

		System.gc();
	}

	private static void startPlayer() {
		if (player == null) {
			createPlayer();
		}

		if (player == null) {
			return;
		}

		try {
			// Under MMAPI, -1 loops without end.
			player.setLoopCount(SoundPlayer.looping ? -1 : 1);
		} catch (Exception e) {
		}

		try {
			player.start();
		} catch (Exception e) {
		}
	}

	private static void stopPlayer() {
		if (player == null) {
			return;
		}

		try {
			player.stop();
		} catch (Exception e) {
		}

		closePlayer();
	}

	public final static void setSound(String name) {
		int index = findSoundIndex(name);
		// Asking for the sound already set keeps the existing player.
		if (currentIndex != index) {
			// only actually change the index if it isn't the same
			if (SoundPlayer.enabled) {
				closePlayer();
			}
			currentIndex = index;
			if (SoundPlayer.enabled) {
				createPlayer();
			}
		}
		looping = false;
	}

	public final static void playSound(String name, boolean asLoop) {
		// This name returns at once, without stopping the current sound.
		if(name.equals("kiss")){
			return;
		}
		
		if (SoundPlayer.enabled) {
			stopPlayer();
		}

		setSound(name);
		looping = asLoop;
		if (SoundPlayer.enabled) {
			startPlayer();
		}
	}

	public final static void stopSound() {
		if (looping) {
			if (SoundPlayer.enabled) {
				stopPlayer();
				closePlayer();
			}
		} else {
			if (SoundPlayer.enabled) {
				stopPlayer();
			}
		}
		looping = false;
	}

	public final static void disableSound() {
		if (SoundPlayer.enabled) {
			stopPlayer();
			closePlayer();
			SoundPlayer.enabled = false;
		}
	}

	public final static void enableSound() {
		if (!SoundPlayer.enabled) {
			SoundPlayer.enabled = true;
			if (looping) {
				startPlayer();
			}
		}
	}


}
