/*
 * Keeps an ordered list of sprites and draws them onto an off-screen image: setBackGround stores a
 * fill colour, and paint clears the buffer with it, then draws each visible sprite in list order,
 * so sprites later in the list appear on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GraphicObjectManager {
	
	private Vector spriteVector = new Vector();
	private Graphics g;
	private Sprite tempSprite;
	private int red;
	private int green;
	private int blue;
	
	public GraphicObjectManager() {}
	
	public void setBackGround(int r, int g, int b) {
		red=r;
		green=g;
		blue=b;
	}
	
	public void paint(Image buffer, int xDist, int yDist) {
		try {
			g=buffer.getGraphics();
			g.setClip(0,0,buffer.getWidth(), buffer.getHeight());
			// An empty list leaves the buffer untouched, not even cleared to the background
			// colour.
			if(spriteVector.isEmpty() != true) {
				g.setColor(red,green,blue);
				g.fillRect(0,0,buffer.getWidth(),buffer.getHeight());
				for(int i=0;i<spriteVector.size();i++) {
					tempSprite=(Sprite)spriteVector.elementAt(i);
						if(tempSprite.getVisible()) {
							// The clip is reset for each sprite to its own image rectangle.
							g.setClip(tempSprite.getXPosition(),tempSprite.getYPosition(),tempSprite.getSpriteImage().getWidth(),tempSprite.getSpriteImage().getHeight());
							g.drawImage(tempSprite.getSpriteImage(),tempSprite.getXPosition(),tempSprite.getYPosition(),Graphics.TOP | Graphics.LEFT);
						}
				}
			}
		} catch (Exception e) {
		}	
	}
	
	public void addObject(Sprite gameSprite) {
		// Removing an existing entry first moves a re-added sprite to the end, so it is drawn last
		// and never listed twice.
		if(spriteVector.contains(gameSprite)) {
				this.deleteObject(gameSprite);
		}
		spriteVector.addElement(gameSprite);
	}
	
	public void deleteObject(Sprite gameSprite) {
		if(spriteVector.contains(gameSprite)) {
			spriteVector.removeElement(gameSprite);
		}
	}
	
	public void initializeSpriteVector() {
		try {
		for(int i=0;i<spriteVector.size();i++) {
			spriteVector.removeElementAt(i);
		}
		spriteVector=new Vector();
		}
		catch(Exception e) {}
	}
	
}
