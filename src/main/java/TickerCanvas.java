import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas the screens draw on. It paints the current screen and then the message line at the
 * bottom, either standing still or scrolling as the ticker while TickerThread runs.
 */
public class TickerCanvas extends Canvas implements CommandListener {

  public ScreenListener screen=null;

  /*the message; empty when none is shown*/
  public String text="";

  /*ticker state, moved by TickerThread*/
  public boolean running=false;
  public TickerItems items=null;
  public String lastText=null;
  public int scrollX, index, count;
  public Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

  public TickerCanvas() {
    setCommandListener(this);
  }

  public String getText() {
    return text;
  }

  /**
   * Splits the text at each '\n', one item per line. "a\nb" gives 2 items, and a trailing '\n'
   * adds an empty last item.
   */
  public void resetTicker() {
    lastText=getText();
    items=new TickerItems();
    int start=0, end;
    while((end=lastText.indexOf('\n',start))>=0) {
      items.addElement(lastText.substring(start,end));
      start=end+1;
    }
    items.addElement(lastText.substring(start));
    count=items.size();
  }

  /**
   * Hides the old screen and shows the new one on this canvas.
   */
  public void setScreen(ScreenListener screen) {
    // The old screen is hidden before the new one gets the canvas and is shown.
    if(this.screen!=null) {
      this.screen.hide();
    }
    this.screen=screen;
    screen.setCanvas(this);
    screen.show();
    repaint();
  }

  protected void paint(Graphics g) {
    if(screen!=null) {
      screen.paint(g,getWidth(),getHeight());
    }
    // Drawn after the screen, so the message strip covers its bottom line.
    if(text.length()>0) {
      g.setFont(font);
      int y=getHeight()-font.getHeight();
      g.setColor(0xffffff);
      g.fillRect(0,y,getWidth(),font.getHeight());
      g.setColor(0x000000);
      // Scrolls one line only while running and index is within the items; otherwise it centres
      // the whole text.
      if(running&&items!=null&&index<count) {
        g.drawString((String)items.getItem(index),scrollX,y,Graphics.TOP|Graphics.LEFT);
      } else {
        g.drawString(text,getWidth()/2,y,Graphics.TOP|Graphics.HCENTER);
      }
    }
  }

  protected void sizeChanged(int width,int height) {
    repaint();
  }

  protected void keyPressed(int keyCode) {
    if(screen!=null) {
      screen.handleKey(keyCode,getGameAction(keyCode));
    }
  }

  protected void keyRepeated(int keyCode) {
    if(screen!=null) {
      screen.handleKeyRepeat(keyCode,getGameAction(keyCode));
    }
  }

  public void commandAction(Command cmd,Displayable d) {
    if(screen!=null) {
      screen.handleCommand(cmd,d);
    }
  }
}
