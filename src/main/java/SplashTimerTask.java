import java.util.TimerTask;

class SplashTimerTask extends TimerTask {
	// Only needs one mainCanvas object
	private mainCanvas canvas;
	private int splashType;
	
	public SplashTimerTask(mainCanvas canvas, int splashType) {
		this.canvas=canvas;
		this.splashType=splashType;
	}
	
	public void run() {
		// We only want this to go off once
		this.cancel();
		switch(splashType) {
			case 1:
				canvas.screenType=mainCanvas.screen_intro_start;
				break;
			case 2:
				canvas.screenType=mainCanvas.screen_menu;
				break;
			default:
				break;
		}
		canvas.repaint();
	}
}
