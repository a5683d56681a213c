/*
 * Starts the MIDlet and checks that the splash comes first, then the main menu with its View
 * command, and that Exit ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

  @Test
  public void splashThenMainMenuAndExitEnds() throws Exception {
    MainMidlet midlet=Phone.start();
    assertTrue(midlet.canvas.screen instanceof SplashScreen);
    Phone.waitFor(() -> Phone.current(midlet)==midlet.mainMenu);
    assertTrue(Phone.commands(midlet.mainMenu).contains(midlet.viewCommand));

    Phone.press(midlet.mainMenu,midlet.exitCommand);
    assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
  }
}
