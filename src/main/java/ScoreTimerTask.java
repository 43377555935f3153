/*
 * Moves the time bonus into the score, 100 points per tick, and cancels itself once the bonus
 * reaches zero.
 */
import java.util.TimerTask;

class ScoreTimerTask extends TimerTask {
	// Only needs one mainCanvas object
	private mainCanvas canvas;
	
	public ScoreTimerTask(mainCanvas canvas) {
		this.canvas=canvas;
	}
	
	public void run() {
		if(canvas.time_bonus==0)
			cancel();
		else {
			canvas.Score+=100;
			canvas.time_bonus--;
		}
		canvas.repaint();
	}
}
