import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on the shared TickerCanvas: it gets the canvas's keys, paint calls and commands
 * while it is the canvas's current screen.
 */
public interface ScreenListener {

  /**
   * gameAction is the canvas's getGameAction(keyCode).
   */
  public void handleKey(int keyCode,int gameAction);

  public void handleKeyRepeat(int keyCode,int gameAction);

  public void paint(Graphics g,int canvasWidth,int canvasHeight);

  /**
   * setScreen calls this before show().
   */
  public void setCanvas(TickerCanvas canvas);

  public void show();

  /**
   * Called when another screen replaces this one or the canvas is left.
   */
  public void hide();

  public void handleCommand(Command cmd,Displayable d);

}
