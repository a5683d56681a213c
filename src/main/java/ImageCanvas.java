import javax.microedition.lcdui.Display;

/**
 * The TickerCanvas of this MIDlet: it shows messages on the canvas and leaves it for the settings
 * screen and the main menu.
 */
public class ImageCanvas extends TickerCanvas {

  public Display display;

  public ImageCanvas(Display display) {
    this.display=display;
  }

  /**
   * A message that stands still, such as "Loading...".
   */
  public void showMessage(String message) {
    running=false;
    text=message;
    repaint();
  }

  /**
   * With scroll set the message moves across the canvas as the ticker; else it stands still.
   */
  public void showMessage(String message,boolean scroll) {
    if(!scroll) {
      showMessage(message);
      return;
    }
    text=message;
    resetTicker();
    scrollX=getWidth()+5;
    index=0;
    if(!running) {
      running=true;
      new Thread(new TickerThread(this)).start();
    }
  }

  public void clearMessage() {
    running=false;
    text="";
    repaint();
  }

  public void stopLoading() {
    clearMessage();
  }

  /**
   * Clears the message and the ticker; the screen stays.
   */
  public void resetView() {
    clearMessage();
  }

  public void showSettings(Settings settings) {
    leave();
    display.setCurrent(settings);
  }

  public void showMainMenu(MainMidlet midlet) {
    leave();
    display.setCurrent(midlet.mainMenu);
  }

  private void leave() {
    if(screen!=null) {
      screen.hide();
      screen=null;
    }
  }
}
