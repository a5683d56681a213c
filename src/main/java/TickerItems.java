import java.util.Vector;

/**
 * The parts of the ticker message, one per line of it.
 */
public class TickerItems extends Vector {

  /**
   * An index out of range throws, as Vector.elementAt does.
   */
  public Object getItem(int index) {
    return elementAt(index);
  }
}
