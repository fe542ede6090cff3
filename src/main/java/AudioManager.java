import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioManager implements PlayerListener {

    private static final AudioManager INSTANCE = new AudioManager();

    private static int[] soundMap = null;

    /** Set if device is Sony W910i **/
    public static boolean isSonyW910i = false;
    /** Set if Sony Z750i **/
    public static boolean isSonyZ750i = false;

    public static byte[] volumeLevels = {33, 66, 100};

    private static int volume = -1;

    public static Object[] sounds;

    public static final void setVolume(int volume) {
        // The argument is 1-based: 1, 2 or 3 picks an entry of volumeLevels, so 2 gives 66 by
        // default. Anything else throws ArrayIndexOutOfBoundsException.
        AudioManager.volume = volumeLevels[volume - 1];
        applyVolume(currentMusicIndex, AudioManager.volume);
    }

    private static final String[] mimeSubtypes =
            {
                // 0        1       2           3
                "midi",  "x-wav", "mpeg",  "basic",
        //      4        5       6           7       8
                "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
            };

    public static final void configureForDevice() {
        if (soundMap == null) {
            // Every id starts unmapped (-1) so playSound can reject ids that readSounds never
            // assigned.
            soundMap = new int[17];
            for (int i = 0; i < soundMap.length; i++) {
                soundMap[i] = -1;
            }
        }

        try {
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                // Is Sony W910i?
                isSonyW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");

                // Z750i?
                isSonyZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");

                // Sony Ericsson?
                if (isSonyW910i || isSonyZ750i) {
                    // These devices get louder steps for the same three settings.
                    volumeLevels = new byte[]{55, 75, 99};
                }

                // Nokia 6288?
                if (platform.toUpperCase().startsWith("NOKIA6288")) {
                    volumeLevels = new byte[]{5, 55, 100};
                }

            }
        } catch (Exception e) {
        }
    }

    /*
     * Sets the volume of a player.
     */
    private static final void applyVolume(int playerIndex, int volumeLevel) {
        if (playerIndex < 0) {
            return;
        }
        // Only a started player is changed; players that are not running get the stored level when
        // startPlayer prefetches them.
        if (sounds[playerIndex] != null && ((Player) sounds[playerIndex]).getState() == Player.STARTED) {

            VolumeControl volCon;
            volCon = (VolumeControl) ((Player) sounds[playerIndex]).getControl("VolumeControl");
            if (volCon != null) {
                volCon.setLevel(volumeLevel);
            }
        }
    }

    private static final void stopPlayer(int playerIndex) {
        // Only a started player is stopped and deallocated; a player in any other state is left as
        // it is. Each call has its own catch so a failing stop still lets deallocate run.
        if (playerIndex >= 0 && sounds[playerIndex] != null
                && ((Player) sounds[playerIndex]).getState() == Player.STARTED) {
            try {
                ((Player) sounds[playerIndex]).stop();
            } catch (Exception e) {
            }
            try {
                ((Player) sounds[playerIndex]).deallocate();
            } catch (Exception e) {
            }
        }
    }

    private static final void setLoop(Player p, int soundId) throws Exception {
        int loopCount = 1;
        // The sound whose id equals GameBase.gameMusic, and id 0, loop without end (-1); all
        // others play once.
        if (soundId == GameBase.gameMusic || soundId == 0) {
            loopCount = -1;
        }
        p.setLoopCount(loopCount);
    }

    public static final void stopAll() {
        stopCurrentPlayers();
    }

    /*
     * Set if there already is one player loaded/playing, the index of it.
     */
    public static volatile int currentMusicIndex = -1;
    public static int currentSfxIndex = -1;

    private static final void stopCurrentPlayers() {

        // Stop the current background and sfx-player (will work if it is not on).
        stopPlayer(currentMusicIndex);
        stopPlayer(currentSfxIndex);

        // Both indices are reset even when the stop did not happen, so later calls treat no player
        // as current.
        currentSfxIndex = -1;
        currentMusicIndex = -1;
    }

    public static final void playSound(int soundId) {
        if (soundMap == null || soundId < 0 || soundId >= soundMap.length || soundMap[soundId] < 0) {
            return; // Unknown id
        }
        if (GameBase.getSaved(1) == 0) {
            return; // Sound off
        }

        int allowed = GameBase.getSaved(2);

        // Option 2 picks what may play: 0 keeps only ids 0..7, 1 keeps only ids above 7, any other
        // value allows both.
        if (allowed == 0 && soundId > 7
                || allowed == 1 && soundId <= 7) {
            return;
        }

        // Ids above 7 are effects and go to the sfx slot; ids 0..7 are background music.
        boolean isSfx = soundId > 7; // TRUE if we are dealing with 'effect' sounds

        int index = soundMap[soundId];
        try {
            // If sound is not loaded...
            if (sounds[index] instanceof byte[]) {
                sounds[index] = loadSound(index);
                if (sounds[index] == null) {
                    return;
                }
            }

            if (isSfx) {
                // SFX, skipped while another one is still playing
                if (currentSfxIndex >= 0) {
                    // An effect is dropped rather than cut in while the previous effect is still
                    // playing.
                    if (sounds[currentSfxIndex] != null
                            && ((Player) sounds[currentSfxIndex]).getState() == Player.STARTED) {
                        return; // Don't play on-top of others
                    }
                }

            } else {
                // Background, check that they didn't request this sound whilst
                // it is still playing.
                if (((Player) sounds[index]).getState() == Player.STARTED) {
                    return;
                }
                // Not playing.
                // Stop any previous background player
                stopPlayer(currentMusicIndex);
            }

            setLoop(((Player) sounds[index]), soundId);

            // And start the sound
            if (startPlayer((Player) sounds[index])) {
                if (isSfx) {
                    currentSfxIndex = index;
                } else {
                    currentMusicIndex = index;
                }
            } else {
                // Clear in all cases upon fails; the player is already closed, so this may throw
                try {
                    ((Player) sounds[index]).removePlayerListener(INSTANCE);
                } catch (Exception e) {
                }
                // A player that did not start has already been closed by startPlayer, so the slot
                // is cleared. The raw bytes are gone, so this sound cannot be played again.
                sounds[index] = null;
                if (isSfx) {
                    currentSfxIndex = -1;
                } else {
                    currentMusicIndex = -1;
                }
            }

        } catch (Exception e) {
        }
    }

    /*
     * Tries to start the given player.
     * @return Returns true if startet.
     */
    private static boolean startPlayer(Player p) {
        if (p != null) {
            try {
                p.addPlayerListener(INSTANCE);
                // The volume is applied after prefetch and before start, since the control may
                // only take effect once resources are acquired.
                p.prefetch();
                VolumeControl vol;

                // If it is set, specify the 'requested' volume
                if (volume >= 0) {
                    vol = (VolumeControl) p.getControl("VolumeControl");

                    if (vol != null) {
                        vol.setLevel(volume);
                    }
                }

                p.start();

                return true;
            } catch (Exception e) {
            }
        }

        // Reached only on failure; the listener is removed and the player closed so it holds no
        // resources.
        if (p != null) {
            try {
                p.removePlayerListener(INSTANCE);
            } catch (Exception e) {
            }
            try {
                p.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /*
     * Loads and returns a sound.
     * @param soundId The index in the sounds array of the sound to load.
     */
    private static final Player loadSound(int soundId) {
        return createPlayer((byte[]) sounds[soundId]);
    }

    private static final Player createPlayer(byte[] bytes) {
        Player p = null;

        // The stream stops one byte short so the trailing mime index is not played as audio.
        // Example: 101 bytes give 100 bytes of audio and index bytes[100].
        InputStream soundis = new ByteArrayInputStream(bytes, 0, bytes.length - 1);
        try {
            // Get the last member (that holds the sound type)
            p = Manager.createPlayer(soundis, "audio/" + mimeSubtypes[bytes[bytes.length - 1]]);
            p.realize();

            p.addPlayerListener(INSTANCE);
        } catch (Exception e) {
            // If createPlayer itself threw, p is still null and close fails into the ignored
            // catch.
            try {
                p.close();
            } catch (Exception ex) {
                // Do nothing
            }
            p = null;
        } finally {
            try {
                soundis.close();
            } catch (IOException e) {
            }
        }

        return p;
    }

    public static final void readSounds(DataInputStream sReader) throws IOException {
        int j;
        byte[] bytes;

        short numSounds = sReader.readShort();
        sounds = new Object[numSounds];

        for (int i = 0; i < numSounds; i++) {
            try {
                Object object;
                // Record layout: a type byte, then either type 4 (short length, then length+1
                // bytes whose last byte is a mimeSubtypes index) or type 5 (byte, short, byte),
                // then a short id count, that many id bytes, then a trailing short. Any other type
                // byte ends reading, leaving the remaining slots null.
                switch (sReader.readByte()) {
                    case 4:
                        // Raw sound data, one extra byte for the mime type index
                        short length = sReader.readShort();
                        // One byte past length holds the mime subtype index; createPlayer later
                        // feeds only the first bytes.length - 1 bytes to the player and uses the
                        // last one to pick the content type.
                        bytes = new byte[length + 1];
                        sReader.readFully(bytes);
                        object = bytes;
                        break;
                    case 5:
                        short[] synth = new short[3];
                        synth[0] = sReader.readByte();
                        synth[1] = sReader.readShort();
                        synth[2] = sReader.readByte();

                        object = synth;
                        break;
                    default:
                        return;
                }
                short numberOf = sReader.readShort();

                sounds[i] = object;

                for (j = 0; j < numberOf; j++) {
                    byte nextId = sReader.readByte();
                    // soundMap must already be allocated by configureForDevice, and ids must fit
                    // its 17 slots; several ids may share one sound. A failure here is swallowed
                    // and reading goes on with the next record.
                    soundMap[nextId] = i;
                }

                sReader.readShort();
            } catch (Exception e) {
            }
        }
    }

    /*
     * Notified on player event.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        VolumeControl volCon;
        if (isSonyW910i || isSonyZ750i) {
            // Check for the volume-changed event
            if (event.equals(PlayerListener.VOLUME_CHANGED)) {
                volCon =
                        (VolumeControl) player.getControl("VolumeControl");
                if (volCon != null) {
                    // Get the player's volume level
                    int vol = volCon.getLevel();

                    // The requested level is volume + 1 on these devices, so the check restores
                    // that level whenever a volume change moves it elsewhere.
                    if (vol != volume + 1) {
                        // Put back the requested level
                        volCon.setLevel(volume + 1);
                    }
                }
            }
        }
    }
}
