/*
 * Each timer tick advances the intro state on the canvas and asks for a repaint.
 */
import java.util.TimerTask;

class IntroTimerTask extends TimerTask {
	// Only needs one mainCanvas object
	private mainCanvas canvas;
	
	public IntroTimerTask(mainCanvas canvas) {
		this.canvas=canvas;
	}
	
	public void run() {
		canvas.updateIntro();
		canvas.repaint();
	}
}
