/*
 * Base for timed animations: startAnimation records a start time, and each
 * stepAnimation(currentTime) turns elapsed time into a fraction of the duration, capped at 1.0,
 * for the subclass's stepAnimation(double). Reaching 1.0 marks the animation finished and notifies
 * the listener once; cancel marks it finished without notice.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

public abstract class Animator {

	public interface AnimatorListener {
		public void animationFinished();
	}

	private AnimatorListener animatorListener;
	private long duration;
	private boolean finished = false;
	private long startTime = Long.MIN_VALUE;

	public Animator() {
		super();
	}

	public Animator(long duration) {
		this();
		this.duration = duration;
	}

	public final synchronized void startAnimation(long now) {
		startTime = now;
		if (animatorListener != null) {
		}
	}

	public final synchronized boolean isAnimating() {
		return startTime > Long.MIN_VALUE && !finished;
	}

	public final synchronized void stepAnimation(long currentTime) {
		if (finished) {
			return;
		}
		// For example, 100 ms into a 400 ms animation gives 0.25.
		double r = (double) (currentTime - startTime) / (double) duration;
		if (r >= 1.0) {
			r = 1.0;
			finished = true;
		}
		stepAnimation(r);
		if (finished && animatorListener != null) {
			animatorListener.animationFinished();
		}
	}

	public abstract void stepAnimation(double value);

	public final synchronized boolean isFinished() {
		return finished;
	}

	public final synchronized void cancel() {
		finished = true;
	}

	public final synchronized void setAnimatorListener(AnimatorListener animatorListener) {
		this.animatorListener = animatorListener;
	}

}
