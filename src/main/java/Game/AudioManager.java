package Game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sound resources through MMAPI, one at a time.
 */
public final class AudioManager
{
    private Player player;

    public AudioManager()
    {
        Engine.audio = this;
    }

    public final void play(int id, boolean loop)
    {
        stop();
        try
        {
            player = Manager.createPlayer(Engine.openStream(id), "audio/x-wav");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Exception e)
        {
            // no audio device: the game goes on silently
            stop();
        }
    }

    public final void stop()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Exception e)
            {
            }
            player = null;
        }
    }
}
