/*
 * Displays one picture on the canvas, either a downloaded one looked up by imageName or pictures
 * saved in the "images" record store and browsed one by one. show() chooses the path from
 * savedMode: a hit in the five-slot memory cache is decoded at once, while a miss starts an
 * ImageDownloader that reports back through onLoaded or onLoadFailed. In saved mode show()
 * snapshots the record ids, and showAdjacentImage and the delete confirmation step through them.
 * Decoding tries Image.createImage and, after any failure, switches the native-decoder setting off
 * and uses ImageDecoder instead. hide() destroys the enumeration and closes the store that show()
 * opened.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ImageViewer implements ScreenListener,ImageLoadListener {

  /**
   * Name asked for by the caller; show() uses it as the cache key and in the download path.
   */
  public String imageName;
  public String loadedName;
  private ImageDownloader downloader;
  /**
   * Raw bytes of the picture on screen; Save writes exactly these bytes as a new record.
   */
  public byte[] imageData;

  public Image image;

  public ImageCanvas canvas;

  /**
   * Draw position of the image's top-left corner; it is zero or negative when a larger image is
   * scrolled, and paint overwrites it on any axis where the image is smaller than the canvas.
   */
  public int imageX, imageY;

  public MainMidlet midlet;

  public Command saveCommand=new Command("Save",Command.ITEM,1);
  public Command nextCommand=new Command("Next",Command.ITEM,1);
  public Command deleteCommand=new Command("Delete",Command.ITEM,3);
  public Command previousCommand=new Command("Previous",Command.CANCEL,1);

  /**
   * 1-based position in recordIds of the saved picture on screen; 0 means none is shown yet, so
   * showAdjacentImage(true) moves to the first one.
   */
  public int currentIndex=1;

  /*savedMode is true means user press "Saved Pics Viewer" to view locally saved images,the flag enables previous/next commands*/
  public boolean savedMode=false;

  public RecordEnumeration recordEnum;
  /*the store that show() opens for recordEnum in saved mode; hide() closes it*/
  private RecordStore recordStore;

  /*local record ids*/
  public int[] recordIds=null;

  public boolean fullScreen=true;

  public Form deleteForm=null;

  /*memory cache*/
  public String[] cacheNames=new String[5];
  /**
   * Ring of five slots; cacheIndex is the next slot to overwrite and wraps from 5 to 0, so the
   * sixth download replaces the first.
   */
  public byte[][] cacheData=new byte[5][];
  public int cacheIndex=0;


  /**
   * True for about 1.5 s after a saved picture is decoded, during which paint draws the "Pic n/m"
   * strip.
   */
  private boolean ready=false;

  /**
   * Id of the saved record on screen; Delete removes this record.
   */
  private int recordId=0;

  /**
   * Set by showImageData and cleared by show(); together with savedMode it sends Back to the
   * settings screen instead of the main menu.
   */
  public boolean fromSaved=false;

  public Command backCommand=new Command("Back",Command.ITEM,1);

  private Command yesCommand;
  private Command cancelCommand;

  public Form messageForm;

  public ImageViewer(MainMidlet midlet) {
    this.midlet=midlet;
  }


  /**
   * Directions scroll an image larger than the canvas by 5 pixels and clamp at the edges. Example:
   * canvas 128 wide, image 200 wide, so imageX runs from 0 to -72; RIGHT at -70 gives -75, which
   * is clamped to -72.
   */
  public void handleKey(int keyCode,int gameAction) {


    if(image!=null){
    if(gameAction==Canvas.LEFT) {
      if(image.getWidth()>canvas.getWidth()&&imageX<0) {
        imageX+=5;
        if(imageX>0) {
          imageX=0;
        }
        canvas.repaint();
        // serviceRepaints waits for the pending paint, so each key press is drawn before the next
        // one is handled.
        canvas.serviceRepaints();
      }
    } else if(gameAction==Canvas.RIGHT) {
      if(image.getWidth()>canvas.getWidth()&&imageX+image.getWidth()>canvas.getWidth()) {
        imageX-=5;
        if(imageX+image.getWidth()<canvas.getWidth()) {
          imageX=canvas.getWidth()-image.getWidth();
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
    } else if(gameAction==Canvas.DOWN) {
      if(image.getHeight()>canvas.getHeight()&&imageY+image.getHeight()>canvas.getHeight()) {
        imageY-=5;
        if(imageY+image.getHeight()<canvas.getHeight()) {
          imageY=canvas.getHeight()-image.getHeight();
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
    } else if(gameAction==Canvas.UP) {
      if(image.getHeight()>canvas.getHeight()&&imageY<0) {
        imageY+=5;
        if(imageY>0) {
          imageY=0;
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
    }
    // FIRE is checked outside the direction chain and flips between full-screen and normal mode.
    if(gameAction==Canvas.FIRE) {
      fullScreen=!fullScreen;
      canvas.setFullScreenMode(fullScreen);
    }
    }
  }
  /**
   * Each repeat of a held key scrolls another 5 pixels.
   */
  public void handleKeyRepeat(int keyCode,int gameAction) {
    handleKey(keyCode,gameAction);
  }


  /**
   * Reloads and decodes the record recordId; the delete handler calls it when the record chosen to
   * show next is still present.
   */
  public void loadCurrentImage() {
    RecordStore rs=null;
    try {
      rs=RecordStore.openRecordStore("images",true);
      this.imageData=rs.getRecord(recordId);
      rs.closeRecordStore();
    } catch(RecordStoreException ex) {
      canvas.showMessage("Database error. Please uninstall the "+
                         "application and redownload again.",true);
    }

    // On any exception from the native decoder the setting is switched off, so later decodes go
    // straight to ImageDecoder.
    if(midlet.settings.useNativeDecoder) {
      try {
        image=Image.createImage(imageData,0,imageData.length);
      } catch(Exception e) {
        /*turn off native image decoding option*/
        midlet.settings.useNativeDecoder=false;
        ImageDecoder decoder=new ImageDecoder(imageData);
        image=decoder.decode();
        decoder.release();
        decoder=null;
      }
    } else {
      ImageDecoder decoder=new ImageDecoder(imageData);
      image=decoder.decode();
      decoder.release();
      decoder=null;
    }

    // Next/Previous are offered only with two or more records, Delete with at least one.
    if(recordEnum.numRecords()>1) {
      canvas.addCommand(nextCommand);
      canvas.addCommand(previousCommand);
    }
    if(recordEnum.numRecords()>0) {
      canvas.addCommand(deleteCommand);
    }


    // Shows the counter strip now; the thread below hides it again.
    ready=true;

    canvas.repaint();
    canvas.serviceRepaints();

    (new Thread(new Runnable() {
      public void run() { /*color flash*/
        // Runs on its own thread so the caller is not held up by the 1.5 s pause.
        try{Thread.sleep(1500);}catch(InterruptedException ex){}
        ready=false;
        canvas.repaint();
        canvas.serviceRepaints();
      }
    })).start();
  }

  /*switch to an adjacent saved image, forward is true moves to the next one*/
  public void showAdjacentImage(boolean forward) {
    System.out.println("reading database...");
    // Forward needs a later entry (currentIndex < length, since the index is 1-based) and backward
    // needs currentIndex > 1. Example: with 3 records and currentIndex 3, forward does nothing.
    if(recordIds!=null&&(forward?currentIndex<recordIds.length:currentIndex-1>0)) {
      RecordStore rs;



      try {
        // Clears the image and commands and repaints first, so paint shows "Loading..." while the
        // record is read; the commands are added back after decoding.
        imageX=0;
        imageY=0;
        image=null;
        canvas.removeCommand(nextCommand);
        canvas.removeCommand(previousCommand);
        canvas.removeCommand(deleteCommand);
        canvas.repaint();
        canvas.serviceRepaints();

        if(forward) {
          currentIndex++;
          // currentIndex-1 turns the 1-based position into an array index.
          recordId=recordIds[currentIndex-1];
          System.out.println("currentSavedImage="+currentIndex+"  recordId="+recordId);
          rs=RecordStore.openRecordStore("images",true);
          imageData=rs.getRecord(recordId);
          rs.closeRecordStore();
          rs=null;
        } else {
          currentIndex--;
          recordId=recordIds[currentIndex-1];
          System.out.println("currentSavedImage="+currentIndex+"  recordId="+recordId);
          rs=RecordStore.openRecordStore("images",true);
          imageData=rs.getRecord(recordId);
          rs.closeRecordStore();
          rs=null;
        }



        if(midlet.settings.useNativeDecoder) {
          try {
            image=Image.createImage(imageData,0,imageData.length);
          } catch(Exception e) {
            /*turn off native image decoding option*/
            midlet.settings.useNativeDecoder=false;
            ImageDecoder decoder=new ImageDecoder(imageData);
            image=decoder.decode();
            decoder.release();
            decoder=null;
          }
        } else {
          ImageDecoder decoder=new ImageDecoder(imageData);
          image=decoder.decode();
          decoder.release();
          decoder=null;
        }


        if(recordEnum.numRecords()>1) {
        canvas.addCommand(nextCommand);
        canvas.addCommand(previousCommand);
        }
        if(recordEnum.numRecords()>0) {
          canvas.addCommand(deleteCommand);
        }

        ready=true;
        canvas.repaint();
        canvas.serviceRepaints();

        (new Thread(new Runnable() {
        public void run() { /*color flash*/
          try{Thread.sleep(1500);}catch(InterruptedException ex){}
          ready=false;
          canvas.repaint();
          canvas.serviceRepaints();
        }
      })).start();

      } catch(RecordStoreException ex) {
        canvas.showMessage("Database error. Please uninstall the "+
                           "application and redownload again.",true);
      }

    }
  }

  /**
   * Clears to black and draws the image at imageX/imageY, centring it on any axis where it is
   * smaller. Example: canvas 176 wide, image 100 wide gives imageX = 88 - 50 = 38.
   */
  public void paint(Graphics g,int canvasWidth,int canvasHeight) {
    System.out.println("painting...");
    g.setColor(0x000000);
    g.fillRect(0,0,canvasWidth,canvasHeight);
    if(image!=null) {


      if(image.getWidth()<canvasWidth) {
        imageX=(canvasWidth/2)-(image.getWidth()/2);
      }

      if(image.getHeight()<canvasHeight) {
        imageY=(canvasHeight/2)-(image.getHeight()/2);
      }


      g.drawImage(image,imageX,imageY,Graphics.TOP|Graphics.LEFT);


      // The strip is half the canvas wide and one font line high; the total comes from the live
      // enumeration, so it follows additions and deletions.
      if(savedMode&&ready) {
        g.setColor(0x97B9D7);
        g.fillRect(0,0,canvasWidth/2,g.getFont().getHeight());
        g.setColor(0x000000);
        g.drawString("Pic "+currentIndex+"/"+recordEnum.numRecords(),
                     2,g.getFont().getHeight(),Graphics.BOTTOM|Graphics.LEFT);
      }

    } else if(savedMode) {
      // With no decoded image in saved mode, a white screen says "Loading..." if records exist and
      // "No image loaded..." if the enumeration is null or empty.
      g.setColor(0xffffff);
      g.fillRect(0,0,canvasWidth,canvasHeight);
      g.setColor(0x000000);
      /*show a indicator*/
      if(recordEnum!=null&&recordEnum.numRecords()>0) {
        g.drawString("Loading...",canvasWidth/2,canvasHeight/2,Graphics.HCENTER|Graphics.BASELINE);
      } else {
        g.drawString("No image loaded...",canvasWidth/2,canvasHeight/2,Graphics.HCENTER|Graphics.BASELINE);
      }

    }


  }
  /**
   * Shows the given bytes using only Image.createImage, with no ImageDecoder fallback, leaves only
   * Save and Back, and sets fromSaved so Back leads to the settings screen.
   */
  public void showImageData(byte[] imageData) {
    this.imageData=imageData;
    canvas.removeCommand(backCommand);
    canvas.removeCommand(midlet.savedPicsCommand);
    canvas.removeCommand(saveCommand);
    canvas.removeCommand(nextCommand);
    canvas.removeCommand(previousCommand);
    canvas.removeCommand(deleteCommand);

    imageX=0;imageY=0;

    image=Image.createImage(imageData,0,imageData.length);
    canvas.addCommand(saveCommand);
    canvas.addCommand(backCommand);
    fromSaved=true;
  }
  public void setCanvas(TickerCanvas screen) {
    // The cast fails with ClassCastException unless the screen passed in is an ImageCanvas.
    canvas=(ImageCanvas)screen;
  }
  public void show() {
    canvas.addCommand(backCommand);

    canvas.setFullScreenMode(true);
    fullScreen=true;
    fromSaved=false;

    if(!savedMode) {
      imageX=0;imageY=0;

      /*get imageName from cache*/
      boolean found=false;
      // The loop does not stop at a match, so if a name sits in two slots, the later slot's bytes
      // are what is shown.
      for(int j=0;j<5;j++) {
        if(imageName!=null&&imageName.equals(cacheNames[j])) {
          found=true;
          this.imageData=cacheData[j];
          if(midlet.settings.useNativeDecoder) {
            try {
              image=Image.createImage(imageData,0,imageData.length);
            } catch(Exception e) {
              /*turn off native image decoding option*/
              midlet.settings.useNativeDecoder=false;
              ImageDecoder decoder=new ImageDecoder(imageData);
              image=decoder.decode();
              decoder.release();
              decoder=null;
            }
          } else {
            ImageDecoder decoder=new ImageDecoder(imageData);
            image=decoder.decode();
            decoder.release();
            decoder=null;
          }
        }
      }

      // On a miss, the old image is dropped and "Loading..." replaces any message before the
      // download starts; on a hit, only the Save command is added.
      if(!found) {
      image=null;
      if(canvas.getText()!=null&&canvas.getText().length()>0) {
        canvas.clearMessage();
      }
      canvas.showMessage("Loading...");


      // Canvases with more than 16384 pixels (128*128) request a different path than smaller ones;
      // for example, 176x208 = 36608 takes the first branch.
      if(canvas.getHeight()*canvas.getWidth()>(128*128)) {
        this.downloader=new ImageDownloader("http://pics.example/AIMAGES/L/"+
                                            imageName+".jpg",this);
      } else {
        this.downloader=new ImageDownloader("http://pics.example/AIMAGES/"+
                                            imageName+".jpg",this);
      }
      downloader.quality=midlet.settings.quality+"";
      this.downloader.start();
      } else {canvas.addCommand(saveCommand);}

    } else { /*load from database*/
      System.out.println("loading from database...");
      // Starting at 0 lets the showAdjacentImage(true) call at the end advance to the first
      // record.
      currentIndex=0;
      image=null;
      loadedName=null;
      recordIds=null;
      try {
        recordStore=RecordStore.openRecordStore("images",true);
        // No filter or comparator is passed, and keepUpdated(true) lets numRecords follow later
        // additions and deletions, which the counter and command checks rely on.
        recordEnum=recordStore.enumerateRecords(null,null,false);
        recordEnum.keepUpdated(true);
        System.out.println("totol saved pictures: "+recordEnum.numRecords());
        if(recordEnum.numRecords()>0) {
          // recordIds stays null when the store is empty, so showAdjacentImage does nothing and
          // paint shows "No image loaded...".
          recordIds=new int[recordEnum.numRecords()];
          int i=0;
          while(recordEnum.hasNextElement()) {
            recordIds[i]=recordEnum.nextRecordId();i++;
          }
        }
        canvas.repaint();
        showAdjacentImage(true);
      } catch(RecordStoreException ex) {ex.printStackTrace();}

    }

  }
  /**
   * Destroys and drops recordEnum in saved mode and closes its store, so the next show() builds a
   * fresh enumeration.
   */
  public void hide() {
    canvas.removeCommand(backCommand);
    canvas.removeCommand(saveCommand);
    canvas.setFullScreenMode(false);
    /*We destroy the variable to gurantee it get genreated new next time we select
             we call the menu*/
    if(savedMode) {
      // The store is closed only when an enumeration exists, because show() opens both together.
      if(recordEnum!=null) {
        recordEnum.destroy();
        try {recordStore.closeRecordStore();} catch(RecordStoreException ex) {}
      }
      recordEnum=null;
      canvas.removeCommand(nextCommand);
      canvas.removeCommand(previousCommand);
      canvas.removeCommand(deleteCommand);
    }

  }
  public void handleCommand(Command cmd,Displayable d) {
    if(cmd==backCommand) {
      canvas.resetView();
      // Saved-pics browsing, and pictures shown through showImageData, return to the settings
      // screen; downloads return to the main menu.
      if(savedMode||fromSaved) {
        canvas.showSettings(midlet.settings);
      } else {
        canvas.showMainMenu(midlet);
      }
    } else if(cmd==saveCommand) {
      RecordStore rs=null;
      try {
        // Save is removed during the write and added back only on success; each save appends a new
        // record, so saving twice stores two copies.
        canvas.removeCommand(saveCommand);
        rs=RecordStore.openRecordStore("images",true);
        rs.addRecord(imageData,0,imageData.length);
        rs.closeRecordStore();
        canvas.showMessage("Image saved. View it in \"Saved Pics\" option on main menu.",true);
        canvas.addCommand(saveCommand);
      } catch(RecordStoreException ex) {
        canvas.showMessage("Image save failed! Not enough space.",false);
        try {
          // If opening the store failed, rs is null; the resulting exception is swallowed by the
          // inner catch.
          rs.closeRecordStore();
          rs=null;
        } catch(Exception ex2) {}
      }

    } else if(cmd==deleteCommand) {
      System.out.println("delete command processed");
      // The form and its Yes/Cancel commands are built once and reused; a new listener is set on
      // each Delete and replaces the previous one.
      if(deleteForm==null) {
        this.deleteForm=new Form("Delete Picture");
        deleteForm.append("Are sure you want to delete this picture?");
        this.yesCommand=new Command("Yes",Command.OK,1);
        this.cancelCommand=new Command("Cancel",Command.CANCEL,1);
      }

      deleteForm.addCommand(yesCommand);
      deleteForm.addCommand(cancelCommand);



      deleteForm.setCommandListener(new CommandListener() {
        public void commandAction(Command command,Displayable d) {
          if(command==yesCommand) {
            deleteForm.removeCommand(yesCommand);
            deleteForm.removeCommand(cancelCommand);
            RecordStore rs;
            try {
              image=null;
              rs=RecordStore.openRecordStore("images",true);
              rs.deleteRecord(recordId);


              // rebuild and reset make the enumeration reflect the deletion before the ids are
              // read again.
              recordEnum.rebuild();
              recordEnum.reset();
              // Picks the record to show after deletion: the next one (recordIds[currentIndex],
              // since the index is 1-based), or else the previous one, or index 0 if there was
              // only one. Example: ids [4,7,9] with 7 shown (currentIndex 2) gives 9; with 9 shown
              // (currentIndex 3) gives 7.
              int tempId=currentIndex<recordIds.length?
                         recordIds[currentIndex]:
                         recordIds[recordIds.length>1?currentIndex-2:0];
              if(recordEnum.numRecords()>0) {
                recordIds=new int[recordEnum.numRecords()];
                int i=0;
                boolean found=false;
                while(recordEnum.hasNextElement()) {
                  recordIds[i]=recordEnum.nextRecordId();
                  // The position of the chosen id becomes the new 1-based currentIndex.
                  if(tempId==recordIds[i]) {
                    currentIndex=i+1;
                    recordId=tempId;
                    found=true;
                    System.out.println("found!!");
                  }
                  i++;
                }
                // If the chosen id is not among the remaining records, browsing restarts from the
                // first record.
                if(!found) {
                  currentIndex=0;
                  showAdjacentImage(true);
                } else {
                  loadCurrentImage();
                }


              } else {
                // The store is now empty, so the navigation and Delete commands are removed.
                canvas.removeCommand(nextCommand);
                canvas.removeCommand(previousCommand);
                canvas.removeCommand(deleteCommand);
              }
              rs.closeRecordStore();
              rs=null;
              canvas.display.setCurrent(canvas);
            } catch(RecordStoreException ex) {
              canvas.display.setCurrent(canvas);
            }
          } else if(cancelCommand==command) {
            canvas.display.setCurrent(canvas);
          }
        }
      });
      canvas.display.setCurrent(deleteForm);

    }
    // Next and Previous are handled only in saved mode, after the other command branches.
    if(savedMode) {

      if(nextCommand==cmd) {
        showAdjacentImage(true);
      } else if(previousCommand==cmd) {
        showAdjacentImage(false);
      }
    }
  }
  /**
   * Called by the downloader when a download finishes. The native decode is tried first unless it
   * is off in the settings.
   */
  public void onLoaded() {
    canvas.stopLoading();


    this.imageData=downloader.downloadData();
    try {
      if(!midlet.settings.useNativeDecoder) {
        // Throwing here routes the decode into the same ImageDecoder fallback used after a native
        // failure.
        throw new IllegalStateException("native decoding is off");
      }
      image=Image.createImage(imageData,0,imageData.length);
    } catch(Exception e) {
      /*turn off native image decoding option*/
      midlet.settings.useNativeDecoder=false;
      ImageDecoder decoder=new ImageDecoder(imageData);
      image=decoder.decode();
      decoder.release();
      decoder=null;
    }

    // loadedName is set only after a successful download and decode.
    loadedName=this.imageName;

    /*cache*/
    cacheNames[cacheIndex]=imageName;
    cacheData[cacheIndex]=imageData;
    // Advances to the next ring slot, wrapping after the fifth.
    cacheIndex++;
    if(cacheIndex==5) {cacheIndex=0;}


    canvas.resetView();
    canvas.addCommand(saveCommand);

    canvas.repaint();
  }
  /**
   * Only errorCode -1 produces a message screen showing the downloader's error text, with Back
   * returning to the canvas; other codes do nothing here.
   */
  public void onLoadFailed() {if(downloader.errorCode==-1) {canvas.resetView();messageForm=new Form("Message");messageForm.addCommand(backCommand);
    messageForm.setCommandListener(new CommandListener() {
        public void commandAction(Command c,Displayable d) {
          if(backCommand==c) {canvas.display.setCurrent(canvas);}
        }
      });

    messageForm.append(downloader.errorMessage);canvas.display.setCurrent(messageForm);}}
  /**
   * Always reports not busy.
   */
  public boolean isBusy() {
    return false;
  }
  /**
   * Errors are ignored.
   */
  public void onError(Exception ex){}
}
