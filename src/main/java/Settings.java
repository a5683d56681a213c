import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The settings screen and its values: the JPEG quality in percent asked of the pics server, and
 * whether the phone's own decoder is tried before ImageDecoder. A change takes effect at once.
 */
public class Settings extends Form implements CommandListener,ItemStateListener {

  /**
   * Order must match the labels of qualityChoice, because a selected index picks the value here.
   */
  public static final int[] QUALITIES={30,60,90};

  public boolean useNativeDecoder=true;
  public int quality=QUALITIES[1];

  public ChoiceGroup qualityChoice=new ChoiceGroup("Quality",ChoiceGroup.EXCLUSIVE,
      new String[] {"Low (30%)","Medium (60%)","High (90%)"},null);
  public ChoiceGroup decoderChoice=new ChoiceGroup("Native decoding",ChoiceGroup.EXCLUSIVE,
      new String[] {"On","Off"},null);

  public Command backCommand=new Command("Back",Command.BACK,1);

  private MainMidlet midlet;

  public Settings(MainMidlet midlet) {
    super("Settings");
    this.midlet=midlet;
    // Index 1 matches the starting quality, QUALITIES[1].
    qualityChoice.setSelectedIndex(1,true);
    append(qualityChoice);
    append(decoderChoice);
    addCommand(backCommand);
    setCommandListener(this);
    setItemStateListener(this);
  }

  /**
   * Rereads both choices on any change. Setting a selection in code does not call this listener,
   * so callers then call it themselves.
   */
  public void itemStateChanged(Item item) {
    quality=QUALITIES[qualityChoice.getSelectedIndex()];
    useNativeDecoder=decoderChoice.getSelectedIndex()==0;
  }

  public void commandAction(Command cmd,Displayable d) {
    if(cmd==backCommand) {
      // Goes through the canvas so that its current screen is hidden first.
      midlet.canvas.showMainMenu(midlet);
    }
  }
}
