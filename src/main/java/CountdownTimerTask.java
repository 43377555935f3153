/*
 * Each timer tick advances the canvas countdown, then asks for a repaint so it shows.
 */
import java.util.TimerTask;

class CountdownTimerTask extends TimerTask {
	// Only needs one mainCanvas object
	private mainCanvas canvas;
	
	public CountdownTimerTask(mainCanvas canvas) {
		this.canvas=canvas;
	}
	
	public void run() {
		canvas.updateCountdown();
		canvas.repaint();
	}
}
