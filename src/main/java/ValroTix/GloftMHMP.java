/*
 * Holds static references to the launcher, this instance and its PokerCanvas, which the
 * constructor creates along with the launcher's sound setting. update redraws the canvas, and
 * requestStop marks it hidden. shutdown releases player, sprite and canvas resources, then hands
 * restart-or-exit to the launcher.
 */
package ValroTix;

import SellaNia.cMIDlet;

public class GloftMHMP
{
    public static cMIDlet midlet;
    public static GloftMHMP instance;
    public static PokerCanvas screen;

    public GloftMHMP(cMIDlet launcher)
    {
        System.gc();
        midlet = launcher;
        instance = this;
        screen = new PokerCanvas();
        PokerCanvas.playSounds = cMIDlet.soundEnabled;
    }

    public static void update()
    {
        screen.refreshDisplay();
    }

    public static void requestStop()
    {
        if(screen != null)
            PokerCanvas.hidden = true;
    }

    public static void shutdown(boolean restart)
    {
        PokerPlayer.releaseAll();
        Sprite.releaseAll();
        PokerCanvas.releaseResources();
        midlet.restartOrExit(restart);
        midlet = null;
        System.gc();
        Thread.yield();
    }
}
