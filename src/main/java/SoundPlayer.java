/*
 * Plays sound effects and MIDI music through the MMAPI Player interface, with all state held in
 * static fields shared by every instance. playSound starts a SoundPlayThread for a request unless
 * an earlier one is still alive. playSoundEffect maps an effect number to a WAV resource and plays
 * it in one of eight cached player slots. playMidi closes every effect player and starts one music
 * player. playerUpdate tracks whether an effect is playing and loops or closes the music player
 * when it ends.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements PlayerListener {
    public static boolean soundEnabled;
    public static byte sfxVolume;
    private static String wavPath;
    /**
     * Stream of the most recently created effect player; releaseWavStream closes it and clears the
     * field.
     */
    private static InputStream wavStream = null;
    private static Player[] sfxPlayers = null;
    /**
     * Set and cleared by playerUpdate; while true, playSoundEffect drops new requests instead of
     * interrupting.
     */
    private static boolean sfxPlaying;
    private static Thread soundThread = null;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private static Player musicPlayer = null;
    /**
     * A value of -1 makes playerUpdate rewind and restart the music at end of media.
     */
    private static int musicLoopCount;

    final void playClick() {
        // Dividing by 100 turns a random value from 0 to 399 into effects 0 to 3, that is /p1.wav
        // to /p4.wav.
        this.playSound(0, MathUtil.randomInt(400) / 100, 0);
    }

    final void playAlert() {
        this.playSound(1, 10, 0);
    }

    final void playLevelMusic() {
        this.playMidi("/mls.mid", -1);
    }

    final void playTitleMusic() {
        this.playMidi("/mlst.mid", 1);
    }

    final void playAmbientMusic() {
        this.playMidi("/mac.mid", 1);
    }

    final void playMainMusic() {
        // Main music that has already started is left running instead of being restarted from the
        // beginning.
        boolean busy = musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
        if (!busy) {
            this.playMidi("/mm.mid", -1);
        }
    }

    SoundPlayer() {
        // Eight effect slots, all empty until playSoundEffect fills one.
        sfxPlayers = new Player[8];
        int slot = sfxPlayers.length - 1;
        while (slot >= 0) {
            sfxPlayers[slot] = null;
            --slot;
        }
        sfxPlaying = false;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // "started" is checked apart from the chain below, which handles only the events that end
        // playback.
        if (event.compareTo("started") == 0) {
            sfxPlaying = true;
        }
        if (event.compareTo("endOfMedia") == 0) {
            sfxPlaying = false;
        } else if (event.compareTo("stopped") == 0) {
            sfxPlaying = false;
        } else if (event.compareTo("closed") == 0) {
            sfxPlaying = false;
        }
        if (player == musicPlayer) {
            if (event.compareTo("endOfMedia") == 0) {
                // For endless looping the player is rewound, its volume set again and started by
                // hand.
                if (musicLoopCount == -1) {
                    try {
                        musicPlayer.setMediaTime(0L);
                        SoundPlayer.setMusicVolume(musicVolume);
                        musicPlayer.start();
                    } catch (Exception ignored) {
                    }
                } else {
                    musicPlayer.close();
                }
            } else if (event.compareTo("stopped") == 0) {
                musicPlayer.close();
            } else if (event.compareTo("closed") == 0) {
                musicPlayer = null;
            }
        }
    }

    public final void playSound(int slot, int effect, int volume) {
        System.out.println("playSound() - in");
        if (!soundEnabled) {
            System.out.println("playSound() - skipped");
            return;
        }
        // Only one play thread runs at a time, and requests made while it is alive are dropped
        // rather than queued.
        if (soundThread != null && soundThread.isAlive()) {
            return;
        }
        soundThread = new SoundPlayThread(this, slot, effect, volume);
        soundThread.start();
        System.out.println("playSound() - out");
    }

    private static void releaseWavStream() {
        if (wavStream == null) {
            return;
        }
        try {
            wavStream.close();
        } catch (Throwable ignored) {
        }
        wavStream = null;
        System.gc();
    }

    /**
     * Example: effect 4 selects /h1.wav, and any number outside 0 to 10 selects an empty path.
     * Once a slot holds a player, later calls on that slot rewind and replay it, and the path
     * chosen here is not loaded.
     */
    final void playSoundEffect(int slot, int effect, int volume) {
        if (!soundEnabled) {
            return;
        }
        switch (effect) {
            case 0:
                wavPath = "/p1.wav";
                break;
            case 1:
                wavPath = "/p2.wav";
                break;
            case 2:
                wavPath = "/p3.wav";
                break;
            case 3:
                wavPath = "/p4.wav";
                break;
            case 4:
                wavPath = "/h1.wav";
                break;
            case 5:
                wavPath = "/h2.wav";
                break;
            case 6:
                wavPath = "/h3.wav";
                break;
            case 7:
                wavPath = "/n1.wav";
                break;
            case 8:
                wavPath = "/n2.wav";
                break;
            case 9:
                wavPath = "/n3.wav";
                break;
            case 10:
                wavPath = "/b1.wav";
                break;
            default:
                wavPath = "";
                break;
        }
        SoundPlayer.releaseWavStream();
        try {
            // While any effect is marked as playing, the request is ignored.
            if (sfxPlaying) {
                return;
            }
            if (sfxPlayers[slot] == null) {
                InputStream in = this.getClass().getResourceAsStream(wavPath);
                wavStream = in;
                sfxPlayers[slot] = Manager.createPlayer(in, "audio/x-wav");
                sfxPlayers[slot].addPlayerListener(this);
                sfxPlayers[slot].prefetch();
            } else {
                SoundPlayer.stopPlayer(sfxPlayers[slot]);
                sfxPlayers[slot].setMediaTime(0L);
            }
            // A player that did not reach PREFETCHED is dropped, so the next call on this slot
            // creates it again.
            if (sfxPlayers[slot].getState() != Player.PREFETCHED) {
                sfxPlayers[slot] = null;
                SoundPlayer.releaseWavStream();
                return;
            }
            sfxPlayers[slot].start();
        } catch (Throwable t) {
        }
        // The stream is closed after start, once the player has already prefetched its data.
        SoundPlayer.releaseWavStream();
    }

    private void playMidi(String midiPath, int loops) {
        if (!musicEnabled) {
            return;
        }
        // The old music player is closed first, so at most one music player is held.
        SoundPlayer.stopMusic();
        try {
            // Effect players are stopped, closed and cleared so that their resources are freed
            // before the MIDI loads.
            int slot = sfxPlayers.length - 1;
            while (slot >= 0) {
                SoundPlayer.stopPlayer(sfxPlayers[slot]);
                if (sfxPlayers[slot] != null) {
                    sfxPlayers[slot].close();
                }
                sfxPlayers[slot] = null;
                --slot;
            }
            InputStream in = this.getClass().getResourceAsStream(midiPath);
            musicPlayer = Manager.createPlayer(in, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            SoundPlayer.setMusicVolume(musicVolume);
            // Kept for playerUpdate, which decides from it whether to restart at end of media.
            musicLoopCount = loops;
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The level goes straight to VolumeControl.setLevel, which works on the MMAPI scale of 0 to
     * 100.
     */
    public static void setMusicVolume(int level) {
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * The player is stopped, deallocated and closed in that order. If any step throws, musicPlayer
     * keeps its old value.
     */
    static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Throwable t) {
        }
    }

    // Stops a started player and waits until it has left the started state.
    private static void stopPlayer(Player pl) {
        if (pl == null) {
            return;
        }
        if (pl.getState() == Player.STARTED) {
            try {
                pl.stop();
            } catch (Throwable t) {
            }
        }
        // Spins without sleeping until the player reports a state other than STARTED.
        while (pl.getState() == Player.STARTED) {
        }
    }
}
