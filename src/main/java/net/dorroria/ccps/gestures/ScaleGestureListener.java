package net.dorroria.ccps.gestures;

/**
 * <p>Interface to handle {@link ScaleGestureDetector} callbacks.</p>
 * 
 * <p>An instance of this listener is defined during construction of a ScaleGestureDetector.</p> 
 */
public abstract class ScaleGestureListener {

	/**
     * <p>Invoked after scale.</p>
     * 
     * @param detector	<b>ScaleGestureDetector</b> instance that triggered this.
     */
	public void onScale(ScaleGestureDetector detector) {
	}
	
	/**
     * <p>Invoked before the scale begins.</p>
     * 
     * @param detector	<b>ScaleGestureDetector</b> instance that triggered this.
     */
	public void onScaleBegin(ScaleGestureDetector detector) {
	}
	
	/**
     * <p>Invoked after scale ends.</p>
     * 
     * @param detector	<b>ScaleGestureDetector</b> instance that triggered this.
     */
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
