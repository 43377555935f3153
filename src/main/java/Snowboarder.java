/*
 * Once the registered app starts, builds the game canvas, asks for a first paint and shows it;
 * destroying clears the display and signals exit.
 */
import javax.microedition.lcdui.Display;

import ngame.midlet.RegisteredMIDlet;

public class Snowboarder extends RegisteredMIDlet {
    mainCanvas canvas;
    Display display = Display.getDisplay(this);
    
    public void startRegisteredApp() {  
    		canvas = new mainCanvas(this);
            canvas.repaint();
    		display.setCurrent(canvas);
    }    

    public void pauseApp() { }
    
    public void destroyApp(boolean unconditional) {
            display.setCurrent(null);
            notifyDestroyed(); 
    }
}
