/*
 * Runs the MIDlet, keeping one static instance so that static callers reach its Display and
 * Player, and manages MIDI playback and a stored sound on/off switch. Six MIDI resources are read
 * into memory streams on the first playMusic call. They are replayed through one Player, which is
 * closed and recreated for each new track. playMusic tells remembered music apart from one-shot
 * effects, and startApp restarts the remembered track when the last loop count given was infinite.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ShuiHuNetMIDlet extends MIDlet {

    /**
     * Set by the constructor and cleared in destroyApp; every static method here dereferences it,
     * so none may run before construction or after destroy.
     */
    static ShuiHuNetMIDlet instance;
    Display display;
    private Player player;
    static boolean soundOn = true;

    /**
     * Track remembered by playMusic calls with remember set; -1 means none, and passing -1 to
     * playMusic replays it.
     */
    private static int currentTrack = -1;
    /** The track the player was made for: an effect is not the remembered music. */
    private static int playingTrack = -1;
    private static ByteArrayInputStream midiStreams[];
    /**
     * Loop count of the latest playMusic call that reached a track, after 0 has become -1; the
     * initial -2 keeps a first startApp from replaying anything.
     */
    static int loopCount = -2;

    public ShuiHuNetMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        Displayable current = display.getCurrent();
        // No current screen means a first start rather than a resume, so the saved sound switch is
        // read before the canvas is built.
        if (current == null) {
            soundOn = loadSoundState();
            display.setCurrent(new MainCanvas());
        } else {
            display.setCurrent(current);
        }
        if (soundOn) {
            // Only music that was looping forever is resumed; playMusic(-1, ...) replays the
            // remembered track.
            if (loopCount == -1) {
                playMusic(-1, loopCount, true);
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
    }

    public static void enableSound() {
        soundOn = true;
        saveSoundState(soundOn);
    }

    public static void disableSound() {
        soundOn = false;
        saveSoundState(soundOn);
        if (instance.player != null) {
            // Stop and close are tried separately, so a failing stop still lets close run.
            try {
                instance.player.stop();
            } catch (Exception e) {
            }
            try {
                instance.player.close();
            } catch (Exception e) {
            }
        }
    }

    public static void saveSoundState(boolean on) {
        RecordStore store = null;
        try {
            // Opening without create fails when the store does not exist yet; the fallback creates
            // it and adds a placeholder so that record ID 1 exists for setRecord below.
            store = RecordStore.openRecordStore("soundState", false);
        } catch (Exception ex) {
            try {
                store = RecordStore.openRecordStore("soundState", true);
                store.addRecord(new byte[]{0}, 0, 1);
            } catch (Exception e) {
            }
        }
        try {
            // The switch is stored inverted, 0 for on and 1 for off, matching loadSoundState.
            store.setRecord(1, new byte[]{on ? (byte) 0 : (byte) 1}, 0, 1);
        } catch (Exception ex) {
        } finally {
            try {
                store.closeRecordStore();
                store = null;
            } catch (Exception e) {
            }
        }
    }

    public boolean loadSoundState() {
        boolean value = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("soundState", false);
            byte[] data = store.getRecord(1);
            value = data[0] == 0;
        } catch (Exception ex) {
            // no stored state yet: sound defaults to on
            value = true;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return value;
    }

    public static void playMusic(int trackNumber, int loops, boolean remember) {
        // A loop count of zero becomes -1, which the Player treats as looping indefinitely.
        if (loops == 0) {
            loops = -1;
        }
        // Tracks are loaded once. mark at position 0 lets reset() rewind a stream before each new
        // Player reads it, and an initial Player for track 0 gives the state checks below
        // something to test.
        if (midiStreams == null) {
            String filenames[]
                    = {"cast.mid", "city.mid", "game.mid", "hurt.mid", "lose.mid", "use.mid"};
            midiStreams = new ByteArrayInputStream[filenames.length];
            for (int i = 0; i < filenames.length; i++) {
                midiStreams[i] = new ByteArrayInputStream(Resources.readResource(filenames[i]));
                midiStreams[i].mark(1024);
            }
            try {
                instance.player = Manager.createPlayer(midiStreams[0], "audio/midi");
            } catch (Exception ex) {
            }
        }
        // -1 replays the remembered track and -2 closes the player and returns; when nothing is
        // remembered, the next check returns.
        if (trackNumber == -1) {
            trackNumber = currentTrack;
        } else if (trackNumber == -2) {
            try {
                instance.player.close();
                instance.player = null;
            } catch (Exception e) {
            }
            return;
        }
        if (trackNumber == -1) {
            return;
        }

        loopCount = loops;
        if (instance.player != null) {
            // A one-shot request never interrupts a running player, and a request for the track
            // already playing never restarts it. Example: with track 2 looping, playMusic(0, 1,
            // false) returns here, and loopCount is already 1.
            if (!remember && instance.player.getState()
                    == Player.STARTED) {
                return;
            }
            if (instance.player.getState()
                    == Player.STARTED) {
                if (playingTrack == trackNumber) {
                    return;
                }
            }
        }

        // The track is remembered even with sound off, so a later startApp with sound on can
        // replay it.
        if (remember) {
            currentTrack = trackNumber;
        }
        if (!soundOn) {
            return;
        }
        if (instance.player != null) {
            try {
                instance.player.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            instance.player = null;
        }
        try {
            // Rewinds the shared stream to its mark before a new Player reads it; playingTrack
            // changes only once creation succeeds.
            midiStreams[trackNumber].reset();
            instance.player = Manager.createPlayer(midiStreams[trackNumber], "audio/midi");
            playingTrack = trackNumber;
            instance.player.realize();
            instance.player.setLoopCount(loops);
            instance.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
