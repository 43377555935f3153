/*
 * Unless paused, each tick either counts down hold_count and then restarts the course while held,
 * or updates the course; every tenth tick it decrements Time.
 */
import java.util.TimerTask;

class ScrollTimerTask extends TimerTask {
	// Only needs one mainCanvas object
	private mainCanvas canvas;
	private int coursetime;
	
	public ScrollTimerTask(mainCanvas canvas) {
		this.canvas=canvas;
		coursetime=0;
	}
	
	public void run() {
		if(!canvas.pause_game) {
			coursetime++;
			if(canvas.hold_game) {
				if(canvas.hold_count>0)
					canvas.hold_count--;
				else 
					canvas.restartCourse();
			}
			else 
				canvas.updateCourse();
				
			if(coursetime>=10) {
				if(!canvas.hold_game)
					canvas.Time--;
				if(canvas.Time<=5 && canvas.game_sound) {
					// In the last five seconds with sound on, the first argument grows as Time
					// falls: 5 gives 250, 1 gives 450.
					canvas.devicesound.init(500-50*canvas.Time,100);
					canvas.devicesound.play(1);
				}
				coursetime=0;
			}
			canvas.repaint();
		}
	}
}
