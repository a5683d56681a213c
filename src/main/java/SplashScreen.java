/*
 * Draws a bundled splash picture centred on a black canvas. The constructor loads the picture from
 * the application resources; if loading fails, the field stays null and only the black background
 * is drawn. Key, command, show and hide callbacks do nothing, and the view and finished fields are
 * only stored here.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements ScreenListener {

  public Image splashImage=null;
  public GifView view=null;
  public TickerCanvas canvas=null;
  public boolean finished=false;

  public SplashScreen(GifView view) {
    this.view=view;
    try {splashImage=Image.createImage("/yeqiusplash2.jpg");} catch(IOException ex) {ex.printStackTrace();}
  }
  public void handleKey(int keyCode,int gameAction) {}
  public void handleKeyRepeat(int keyCode,int gameAction) {}
  public void paint(Graphics g,int canvasWidth,int canvasHeight) {
    g.setColor(0);
    // Uses the canvas field, so setCanvas must be called before the first paint.
    g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
    if(splashImage!=null) {
      g.drawImage(splashImage,canvasWidth/2,canvasHeight/2,
      Graphics.VCENTER|Graphics.HCENTER);
    }
  }
  public void setCanvas(TickerCanvas canvas) {
    this.canvas=canvas;
  }
  public void show(){}
  public void hide(){}
  public void handleCommand(Command cmd,Displayable d){}
}
