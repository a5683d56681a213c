/**
 * Scrolls the ticker text one pixel left every 50 ms. Once the current item has fully left the
 * left edge, it moves to the next item, wrapping after count items. When the text changes,
 * scrolling restarts off-screen. It stops when running is false or items is null.
 */
public class TickerThread implements Runnable {
  private TickerCanvas ticker=null;

  public TickerThread(TickerCanvas ticker) {
    this.ticker=ticker;
  }

  public void run() {
    while(ticker.running&&ticker.items!=null) {
      if(!ticker.getText().equals(ticker.lastText)) {
        ticker.resetTicker();
        ticker.scrollX=ticker.getWidth()+5;
        ticker.index=0;
      }

      ticker.scrollX--;
      ticker.repaint();
      if((ticker.scrollX+ticker.font.
          stringWidth((String)ticker.items.getItem(ticker.index)))<=0) {
        if(++ticker.index>=ticker.count) {
          ticker.index=0;
        }
        ticker.scrollX=ticker.getWidth();
      }

      try{Thread.sleep(50);}catch(InterruptedException ex){ex.printStackTrace();}
    }

  }
}
