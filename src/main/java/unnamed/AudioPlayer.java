package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Music (channel 0) and sound effects (channel 1) over MMAPI. The last file given to loadSounds
 * holds the effects, the others are music tracks 0, 1, ... A sound the host can't play is skipped.
 */
public final class AudioPlayer implements PlayerListener
{
    /** Volume level 0..100. */
    public static int volume = 100;
    /** Track playing on channel 0, or -1. */
    public static int currentTrack = -1;
    /** Effect playing on channel 1, or -1 once it has ended. */
    public static int currentSound = -1;
    private static Player[] tracks = new Player[0];
    private static Player effects;
    private static int effectPriority;
    private static boolean enabled = true;
    private static final AudioPlayer listener = new AudioPlayer();

    /** Creates the players for files (closing those they replace), from track slot first on. */
    public static void loadSounds(int first, String[] files)
    {
        stopAll();
        // The last file is the effects clip, so it takes no track slot. With first = 2 and three
        // files there are four slots: 0 and 1 are kept, and 2 and 3 are new.
        Player[] t = new Player[first + files.length - 1];
        // Slots below first keep their players. Slots from first on are closed even when no new
        // file replaces them.
        for (int i = 0; i < tracks.length; i++)
        {
            if (i < first)
            {
                t[i] = tracks[i];
            }
            else if (tracks[i] != null)
            {
                tracks[i].close();
            }
        }
        if (effects != null)
        {
            effects.close();
        }
        for (int i = 0; i < files.length; i++)
        {
            Player p = null;
            try
            {
                String f = files[i];
                // The MIME type comes from the extension: .mid is MIDI, .amr is AMR, and anything
                // else is played as WAV.
                p = Manager.createPlayer(AudioPlayer.class.getResourceAsStream(f),
                        f.endsWith(".mid") ? "audio/midi" : f.endsWith(".amr") ? "audio/amr" : "audio/x-wav");
                p.addPlayerListener(listener);
                // The player is realized and prefetched while loading, so play() only has to start
                // it.
                p.realize();
                p.prefetch();
            }
            catch (Exception e)
            {
                System.out.println("Sound skipped: " + files[i]);
                if (p != null)
                {
                    // A failed sound leaves its slot null. Playing it ends in play()'s catch,
                    // which clears that channel's id.
                    p.close();
                    p = null;
                }
            }
            if (i < files.length - 1)
            {
                t[first + i] = p;
            }
            else
            {
                effects = p;
            }
        }
        tracks = t;
        // This applies the stored volume to the music players only.
        setVolume(0, volume);
    }

    /**
     * Channel 0 plays music track id, channel 1 effect id (all effects share the effects clip).
     * An effect replaces the one playing only if prio is at least as high. Nothing while disabled.
     */
    public static void play(int ch, int id, boolean loop, int prio)
    {
        if (!enabled || id < 0)
        {
            return;
        }
        Player p;
        if (ch == 0)
        {
            stopPlayer(0);
            // An id past the loaded tracks gives a null player; the catch below then resets
            // currentTrack to -1.
            p = id < tracks.length ? tracks[id] : null;
            currentTrack = id;
        }
        else
        {
            // While an effect plays, a lower prio is ignored and an equal or higher one replaces
            // it. currentSound goes back to -1 when the clip ends.
            if (currentSound != -1 && prio < effectPriority)
            {
                return;
            }
            stopPlayer(1);
            p = effects;
            currentSound = id;
            effectPriority = prio;
        }
        try
        {
            // A loop count of -1 repeats until the player is stopped.
            p.setLoopCount(loop ? -1 : 1);
            p.setMediaTime(0);
            p.start();
        }
        catch (Exception e)
        {
            if (ch == 0)
            {
                currentTrack = -1;
            }
            else
            {
                currentSound = -1;
            }
        }
    }

    /** Sound on or off; off stops everything. */
    public static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stopAll();
        }
    }

    public static void stopAll()
    {
        stopPlayer(0);
        stopPlayer(1);
    }

    /** Stops channel ch (0 music, 1 effects). */
    public static void stopChannel(int ch)
    {
        stopPlayer(ch);
    }

    /** Sets the volume (0..100) of channel ch's players. */
    public static void setVolume(int ch, int vol)
    {
        // volume is one value for both channels: setting either one stores it, and loadSounds
        // applies it to music again.
        volume = vol;
        Player[] ps = ch == 0 ? tracks : new Player[] { effects };
        for (int i = 0; i < ps.length; i++)
        {
            VolumeControl vc = ps[i] == null ? null : (VolumeControl) ps[i].getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(vol);
            }
        }
    }

    private static void stopPlayer(int ch)
    {
        try
        {
            if (ch == 0)
            {
                // currentTrack may name an id that has no player, so it is checked before stop().
                if (currentTrack >= 0 && currentTrack < tracks.length && tracks[currentTrack] != null)
                {
                    tracks[currentTrack].stop();
                }
                currentTrack = -1;
            }
            else
            {
                if (effects != null)
                {
                    effects.stop();
                }
                currentSound = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void playerUpdate(Player p, String event, Object data)
    {
        // Channel 1 is freed when the effects clip ends, so an effect of lower priority can play
        // after it.
        if (p == effects && END_OF_MEDIA.equals(event))
        {
            currentSound = -1;
        }
    }
}
