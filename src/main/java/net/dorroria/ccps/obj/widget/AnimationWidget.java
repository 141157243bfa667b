/*
 * Base for widgets that play a list of timed image frames, with script-facing start and stop calls
 * that the platform subclass carries out.
 */
package net.dorroria.ccps.obj.widget;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.image.Image;

public abstract class AnimationWidget extends Widget
{
    public static final class Frame
    {
        public int duration;

        public Image image;
    }

    /**
     * getFrames returns this same list, so callers fill it in place.
     */
    List<Frame> frames = new LinkedList<Frame>();

    public final List<Frame> getFrames()
    {
        return frames;
    }

    /**
     * start and stop post their work to the UI thread and return at once, so _start or _stop runs
     * later, on that thread.
     */
    @ScriptCallable
    public void start()
    {
        ThreadDispatcher.runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                _start();
            }
        });
    }

    @ScriptCallable
    public void stop()
    {
        ThreadDispatcher.runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                _stop();
            }
        });
    }

    protected abstract void _start();
    protected abstract void _stop();
}
