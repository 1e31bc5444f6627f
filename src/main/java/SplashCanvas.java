/*
 * Full-screen canvas that draws one logo image, centred, a single time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas
        extends GameCanvas{
    
    public SplashCanvas()
  {
    // false keeps key events delivered as usual.
    super(false);
    setFullScreenMode(true);    
  }

    
  public final void drawSplash()
  {
    Graphics g=getGraphics();

     // Ve anh chao giua man hinh
    Image logo=StorageUtil.loadImage("/splash.png");

    // Centres the image; for example, a 100x50 logo on a 240x320 screen is drawn at (70,135).
    // Anchor 0 means the top-left corner.
    g.drawImage(logo, (getWidth()-logo.getWidth())/2,(getHeight()-logo.getHeight())/2,0);

    // Copies the off-screen buffer to the display, since GameCanvas drawing goes to that buffer
    // first.
    flushGraphics();
  }

  
}
