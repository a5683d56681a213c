import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MainMidlet in MicroEmulator's Headless and drives it as a user would.
 */
public class Phone {

  /** Starts the MIDlet and waits until its canvas is on show. */
  static MainMidlet start() {
    // The system class loader makes the emulator load the test's own MainMidlet, so the casts
    // below succeed. Record stores live in memory.
    Headless.main(new String[] {"--usesystemclassloader","--rms","memory","MainMidlet"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    MainMidlet midlet=(MainMidlet)MIDletBridge.getCurrentMIDlet();
    // Returns while the splash is still on the canvas.
    waitFor(() -> midlet.canvas!=null&&current(midlet)==midlet.canvas);
    return midlet;
  }

  static Displayable current(MainMidlet midlet) {
    return Display.getDisplay(midlet).getCurrent();
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 20 ms for up to 10 s, then fails with "timed out".
    long end=System.currentTimeMillis()+10000;
    while(!condition.getAsBoolean()) {
      assertTrue("timed out",System.currentTimeMillis()<end);
      try{Thread.sleep(20);}catch(InterruptedException ex){}
    }
  }

  /** Hands the command to the listener the program registered on the displayable. */
  static void press(Displayable d,Command c) throws Exception {
    ((CommandListener)call(d,"getCommandListener")).commandAction(c,d);
  }

  static Vector commands(Displayable d) {
    return (Vector)call(d,"getCommands");
  }

  private static Object call(Displayable d,String name) {
    try {
      // Reaches the emulator's non-public Displayable methods through reflection.
      Method m=Displayable.class.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(d);
    } catch(ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
