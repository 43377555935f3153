/*
 * Holds a sprite's image, position, previous position, visibility and a collision rectangle given
 * as offsets from the position; setPosition records the previous position before moving, and
 * isCollidingWith tests the two rectangles for overlap.
 */
import javax.microedition.lcdui.Image;

class Sprite {

    private int xPos=0;
    private int yPos=0;
    private int lastXPos=0;
    private int lastYPos=0;
    
    private int boundX=0;
    private int boundY=0;
    private int boundW=0;
    private int boundH=0;
    
    private boolean visible=true;
    
    private Image spriteImage;
        
    public Sprite(Image image) {
		spriteImage=image;
    }
    
	public Image getSpriteImage() 
	{
    	return spriteImage;
    }
    public int getXPosition() 
    {
    	return xPos;
    }
    public int getYPosition() 
    {
    	return yPos;
    }
    public int getLastXPos() {
    	
    	return lastXPos;
    }
    public int getLastYPos() {
    	
    	return lastYPos;
    }
    public int getXBound() 
    {
    	return boundX;
    }
    public int getYBound() 
    {
    	return boundY;
    }
    public int getWBound() 
    {
    	return boundW;
    }
    public int getHBound() 
    {
    	return boundH;
    }
    public void setVisible(boolean v) {
    	visible=v;
    }
    public boolean getVisible() {
    	return visible;
    }
    
	/**
	 * Scratch fields reused by isCollidingWith; they keep the edges from the last check.
	 */
	private int left1,left2;
	private int top1,top2;
	private int right1,right2;
	private int bottom1,bottom2;
	
	/**
	 * Returns false as soon as one axis separates the rectangles; edges that exactly touch count
	 * as colliding, e.g. another sprite's bottom at 50 against this top at 50 passes the first
	 * test.
	 */
	public boolean isCollidingWith(Sprite gameSprite)  {

		bottom1 = gameSprite.getYPosition() + gameSprite.getYBound()+gameSprite.getHBound();
		top2 = yPos+boundY;

		if (bottom1 < top2)
		{
			return false;
		}
		top1 = gameSprite.getYPosition() + gameSprite.getYBound();
		bottom2 = yPos+boundY+boundH;

		if (top1 > bottom2)
		{
			return false;
		}
		right1 = gameSprite.getXPosition() + gameSprite.getXBound()+gameSprite.getWBound();
		left2 = xPos+boundX;
		
		if (right1 < left2)
		{
			return false;
		}
		left1 = gameSprite.getXPosition() + gameSprite.getXBound();
		right2 = xPos+boundX+ boundW;

		if (left1 > right2)
		{
			return false;
		}
		return true;     
    } 
    
    
		/**
		 * Offsets are relative to the sprite position, so the box moves with setPosition; a zero
		 * width and height still collide at that single point.
		 */
		public void setCollisionRectangle(int xBound, int yBound, int wBound, int hBound) {
		boundX=xBound;
	    boundY=yBound;
	    boundW=wBound;
	    boundH=hBound;
		}
    
	public void setPosition(int newX, int newY) {
    	lastXPos=xPos;
    	lastYPos=yPos;
		xPos=newX;
		yPos=newY;
	}
		
  }
