/*
 * Builds the canvas, settings, viewer and main menu form when started, shows the splash on the
 * canvas and after two seconds switches to the main menu from a timer thread. The menu's commands
 * exit, open the settings form, or pass the typed picture name to the viewer and put it on the
 * canvas.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the splash on the canvas for a moment, then the main menu, where a picture is
 * named and viewed, the saved pictures are browsed and the settings are changed.
 */
public class MainMidlet extends MIDlet implements CommandListener {

  public ImageCanvas canvas;
  public ImageViewer viewer;
  public Settings settings;

  public Form mainMenu;
  public TextField nameField=new TextField("Picture name","",64,TextField.ANY);

  public Command viewCommand=new Command("View",Command.SCREEN,1);
  public Command savedPicsCommand=new Command("Saved Pics",Command.SCREEN,2);
  public Command settingsCommand=new Command("Settings",Command.SCREEN,3);
  public Command exitCommand=new Command("Exit",Command.EXIT,1);

  public void startApp() {
    canvas=new ImageCanvas(Display.getDisplay(this));
    settings=new Settings(this);
    viewer=new ImageViewer(this);

    mainMenu=new Form("Picture Viewer");
    mainMenu.append(nameField);
    mainMenu.addCommand(viewCommand);
    mainMenu.addCommand(savedPicsCommand);
    mainMenu.addCommand(settingsCommand);
    mainMenu.addCommand(exitCommand);
    mainMenu.setCommandListener(this);

    canvas.setScreen(new SplashScreen(new GifView()));
    canvas.display.setCurrent(canvas);
    // A one-shot task; showMainMenu hides the splash through the canvas before making the menu
    // current.
    new Timer().schedule(new TimerTask() {
      public void run() {
        canvas.showMainMenu(MainMidlet.this);
      }
    },2000);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public void commandAction(Command cmd,Displayable d) {
    if(cmd==exitCommand) {
      destroyApp(true);
      notifyDestroyed();
    } else if(cmd==settingsCommand) {
      canvas.showSettings(settings);
    } else if(cmd==viewCommand||cmd==savedPicsCommand) {
      // Both commands share the viewer and differ only in savedMode; the fields are set before
      // setScreen, which calls the viewer's setCanvas and show.
      viewer.savedMode=cmd==savedPicsCommand;
      viewer.imageName=nameField.getString();
      // The canvas is made current first because the main menu form was on show.
      canvas.display.setCurrent(canvas);
      canvas.setScreen(viewer);
    }
  }
}
