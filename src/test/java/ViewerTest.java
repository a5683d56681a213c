/*
 * End-to-end tests that run the MIDlet in the emulator against a separate HTTP server process
 * serving generated JPEGs, reached by pointing the HTTP proxy properties at its port. One MIDlet
 * is started for the whole class and shared by all tests, so each test ends by going back to the
 * main menu, and tests using saved pictures first fill the "images" record store with exactly the
 * records they need. The helpers press commands and keys as a user would and compare decoded
 * pixels with ImageIO's reading of the same bytes.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;

import static org.junit.Assert.*;

public class ViewerTest {

  static MainMidlet midlet;
  static ImageViewer viewer;
  static ImageCanvas canvas;
  static Process server;
  static List<String> requests=new Vector<String>();

  @BeforeClass
  public static void start() throws Exception {
    // Every name gets a 400x300 picture except "small", which is 150x300.
    File folder=Files.createTempDirectory("pics").toFile();
    for(String name:new String[] {"view","wide","save","small"}) {
      ImageIO.write(picture(name.equals("small")?150:400,300),"jpg",new File(folder,name+".jpg"));
    }
    int port;
    // Binds port 0 to get a free port, closes it and hands the number to the server.
    try(ServerSocket socket=new ServerSocket(0)) {port=socket.getLocalPort();}
    server=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/PicsServer.java",
        ""+port,folder.getPath()).redirectErrorStream(true).start();
    BufferedReader out=new BufferedReader(new InputStreamReader(server.getInputStream()));
    // The server's first output line is taken as the sign it is ready.
    assertTrue(out.readLine().startsWith("pics server stand-in"));
    // Each later output line is collected from a background thread; requests is a Vector so tests
    // can read it while lines are added.
    new Thread(() -> out.lines().forEach(requests::add)).start();
    // The MIDlet's HTTP connections go through this proxy, so each fetch reaches the local server
    // whatever host the URL names.
    System.setProperty("http.proxyHost","127.0.0.1");
    System.setProperty("http.proxyPort",""+port);

    // Waits for the main menu so no test starts during the two-second splash.
    midlet=Phone.start();
    viewer=midlet.viewer;
    canvas=midlet.canvas;
    shows(midlet.mainMenu);
  }

  @AfterClass
  public static void stop() {
    server.destroy();
  }

  /**
   * Red grows with x and green with y up to 199, blue is 100, and 4-pixel checker squares add 50
   * to all three; e.g. (4,0) has texture (1+0)%2*50=50, and the largest channel, 249, stays below
   * 256.
   */
  static BufferedImage picture(int width,int height) {
    BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
    for(int y=0;y<height;y++) {
      for(int x=0;x<width;x++) {
        int texture=(x/4+y/4)%2*50;
        image.setRGB(x,y,(x*200/width+texture)<<16|(y*200/height+texture)<<8|(100+texture));
      }
    }
    return image;
  }

  /** Encodes with the sampling of the first component set to 1x1 when full, and a restart interval. */
  static byte[] jpeg(BufferedImage image,boolean full,int restart) throws Exception {
    ImageWriter writer=ImageIO.getImageWritersByFormatName("jpg").next();
    IIOMetadata meta=writer.getDefaultImageMetadata(new ImageTypeSpecifier(image),null);
    IIOMetadataNode root=(IIOMetadataNode)meta.getAsTree("javax_imageio_jpeg_image_1.0");
    NodeList specs=root.getElementsByTagName("componentSpec");
    // With full the first component's factors become 1 in both directions, giving the decoder a
    // second sampling layout besides the writer's default.
    if(full) {
      ((IIOMetadataNode)specs.item(0)).setAttribute("HsamplingFactor","1");
      ((IIOMetadataNode)specs.item(0)).setAttribute("VsamplingFactor","1");
    }
    // The DRI node goes before sos in the marker sequence so the decoder reads the interval before
    // the scan starts.
    if(restart>0) {
      IIOMetadataNode dri=new IIOMetadataNode("dri");
      dri.setAttribute("interval",""+restart);
      IIOMetadataNode sequence=(IIOMetadataNode)root.getElementsByTagName("markerSequence").item(0);
      sequence.insertBefore(dri,root.getElementsByTagName("sos").item(0));
    }
    meta.setFromTree("javax_imageio_jpeg_image_1.0",root);
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    writer.setOutput(new MemoryCacheImageOutputStream(bytes));
    writer.write(new IIOImage(image,null,meta));
    return bytes.toByteArray();
  }

  /** The image's pixels differ from a reference decode of the JPEG by less than 3 on average. */
  static void assertLooksLike(byte[] jpeg,Image image) throws Exception {
    BufferedImage reference=ImageIO.read(new ByteArrayInputStream(jpeg));
    int w=reference.getWidth(), h=reference.getHeight();
    assertEquals(w,image.getWidth());
    assertEquals(h,image.getHeight());
    int[] pixels=new int[w*h];
    image.getRGB(pixels,0,w,0,0,w,h);
    long difference=0;
    for(int y=0;y<h;y++) {
      for(int x=0;x<w;x++) {
        // A one-band reference is widened by copying its sample into all three channels, as
        // ImageDecoder does for grey.
        int expected=reference.getRaster().getNumBands()==1?
                     reference.getRaster().getSample(x,y,0)*0x010101:reference.getRGB(x,y);
        // Shifts 0, 8 and 16 compare blue, green and red.
        for(int shift=0;shift<24;shift+=8) {
          difference+=Math.abs((expected>>shift&255)-(pixels[y*w+x]>>shift&255));
        }
      }
    }
    // The bound is 3 per channel on average: for 61x45 pixels the sum must stay below
    // 9*2745=24705.
    assertTrue("mean difference "+difference/(3.0*w*h),difference<3*3*w*h);
  }

  static void shows(javax.microedition.lcdui.Displayable screen) {
    Phone.waitFor(() -> Phone.current(midlet)==screen);
  }

  /**
   * Pressing View makes the main menu's listener copy the name into the viewer in non-saved mode
   * and put the canvas up.
   */
  static void view(String name) throws Exception {
    midlet.nameField.setString(name);
    Phone.press(midlet.mainMenu,midlet.viewCommand);
  }

  /**
   * The save command appearing on the canvas is taken as the sign the picture has loaded.
   */
  static void viewLoaded(String name) throws Exception {
    view(name);
    Phone.waitFor(() -> Phone.commands(canvas).contains(viewer.saveCommand));
  }

  /**
   * Views opened through Saved Pics or showImageData pass the settings form's Back, since the
   * tests expect the viewer's Back to land on settings there before the main menu.
   */
  static void back(Command settingsBack) throws Exception {
    Phone.press(canvas,viewer.backCommand);
    if(settingsBack!=null) {
      shows(midlet.settings);
      Phone.press(midlet.settings,settingsBack);
    }
    shows(midlet.mainMenu);
  }

  /** Makes the "images" store hold exactly these pictures. */
  static void store(byte[]... pictures) throws Exception {
    RecordStore store=RecordStore.openRecordStore("images",true);
    for(int id=store.getNextRecordID()-1;id>0;id--) {
      try{store.deleteRecord(id);}catch(Exception ex){}
    }
    for(byte[] picture:pictures) {
      store.addRecord(picture,0,picture.length);
    }
    store.closeRecordStore();
  }

  static int stored() throws Exception {
    RecordStore store=RecordStore.openRecordStore("images",true);
    int n=store.getNumRecords();
    store.closeRecordStore();
    return n;
  }

  /**
   * The delete form's Yes and Cancel are not fields, so they are found by label; null when absent.
   */
  static Command command(String label,Vector commands) {
    for(Object c:commands) {
      if(((Command)c).getLabel().equals(label)) {
        return (Command)c;
      }
    }
    return null;
  }

  @Test
  public void viewByNameDownloadsThenComesFromCache() throws Exception {
    // before marks how many server lines exist so the test looks only at its own request.
    int before=requests.size();
    view("view");
    // The message is checked right after pressing, before the download can finish.
    assertEquals("Loading...",canvas.getText());
    Phone.waitFor(() -> Phone.commands(canvas).contains(viewer.saveCommand));
    assertTrue(Phone.commands(canvas).contains(viewer.backCommand));
    assertEquals(400,viewer.image.getWidth());
    assertEquals("",canvas.getText());
    Phone.waitFor(() -> requests.size()>before);
    // The first request carries the default medium quality, 60, as q.
    assertEquals("GET http://pics.example/AIMAGES/L/view.jpg?q=60",requests.get(before));
    back(null);

    view("view");
    assertTrue(Phone.commands(canvas).contains(viewer.saveCommand));
    assertEquals(400,viewer.image.getWidth());
    // The second view is loaded at once and 300 ms later still no request was added, so the
    // picture came from the cache.
    Thread.sleep(300);
    assertEquals(before+1,requests.size());
    back(null);
  }

  @Test
  public void unknownNameShowsServerText() throws Exception {
    view("nosuch");
    Phone.waitFor(() -> viewer.messageForm!=null);
    shows(viewer.messageForm);
    // The form shows the reason phrase the server sent with its error status.
    assertEquals("Not Found",((StringItem)viewer.messageForm.get(0)).getText());
    Phone.press(viewer.messageForm,viewer.backCommand);
    shows(canvas);
    back(null);
  }

  @Test
  public void arrowKeysScrollAndFireTogglesFullScreen() throws Exception {
    viewLoaded("wide");
    // Key codes come from game actions so the test does not depend on the emulator's key layout.
    int right=canvas.getKeyCode(Canvas.RIGHT), left=canvas.getKeyCode(Canvas.LEFT);
    int down=canvas.getKeyCode(Canvas.DOWN), up=canvas.getKeyCode(Canvas.UP);
    canvas.keyPressed(left);
    // The 400-wide picture starts at x 0 and cannot move right of it; each press or repeat moves 5
    // pixels, and 100 repeats stop at the canvas width minus 400.
    assertEquals(0,viewer.imageX);
    canvas.keyPressed(right);
    assertEquals(-5,viewer.imageX);
    for(int i=0;i<100;i++) {
      canvas.keyRepeated(right);
    }
    assertEquals(canvas.getWidth()-400,viewer.imageX);
    canvas.keyPressed(left);
    assertEquals(canvas.getWidth()-395,viewer.imageX);
    canvas.keyPressed(down);
    canvas.keyRepeated(down);
    // A down press plus a repeat gives -10; three ups stop at 0, not 5.
    assertEquals(-10,viewer.imageY);
    canvas.keyPressed(up);
    canvas.keyPressed(up);
    canvas.keyPressed(up);
    assertEquals(0,viewer.imageY);

    // The assertions expect fullScreen off after one FIRE and on again after a second.
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    assertFalse(viewer.fullScreen);
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    assertTrue(viewer.fullScreen);
    back(null);
  }

  @Test
  public void saveScrollsConfirmationAsTicker() throws Exception {
    viewLoaded("save");
    int before=stored();
    // One press adds one record to the store and starts the scrolling confirmation.
    Phone.press(canvas,viewer.saveCommand);
    assertEquals(before+1,stored());
    assertTrue(canvas.getText().startsWith("Image saved."));
    assertTrue(canvas.running);
    int x=canvas.scrollX;
    // scrollX falling by more than 3 shows TickerThread is moving it; leaving the viewer is
    // expected to clear running.
    Phone.waitFor(() -> canvas.scrollX<x-3);
    back(null);
    assertFalse(canvas.running);
  }

  @Test
  public void savedPicsBrowseAndGoBack() throws Exception {
    // With an empty store no image is shown and the enumeration has no records.
    store();
    Phone.press(midlet.mainMenu,midlet.savedPicsCommand);
    assertNull(viewer.image);
    assertEquals(0,viewer.recordEnum.numRecords());
    back(midlet.settings.backCommand);

    store(jpeg(picture(40,30),false,0),jpeg(picture(50,30),false,0));
    Phone.press(midlet.mainMenu,midlet.savedPicsCommand);
    assertEquals(1,viewer.currentIndex);
    assertNotNull(viewer.image);
    Image shot=Image.createImage(canvas.getWidth(),canvas.getHeight());
    canvas.paint(shot.getGraphics());
    int[] banner=new int[1];
    shot.getRGB(banner,0,1,1,1,1,1);
    // A painted frame is checked at pixel (1,1) for the colour the viewer draws there in saved
    // mode.
    assertEquals(0x97B9D7,banner[0]&0xffffff);

    // Previous at the first picture and Next at the last leave the position unchanged.
    Phone.press(canvas,viewer.previousCommand);
    assertEquals(1,viewer.currentIndex);
    Phone.press(canvas,viewer.nextCommand);
    assertEquals(2,viewer.currentIndex);
    Phone.press(canvas,viewer.nextCommand);
    assertEquals(2,viewer.currentIndex);
    Phone.press(canvas,viewer.previousCommand);
    assertEquals(1,viewer.currentIndex);
    back(midlet.settings.backCommand);
  }

  @Test
  public void deleteAsksThenRemovesAndShowsNeighbour() throws Exception {
    byte[] a=jpeg(picture(40,30),false,0), b=jpeg(picture(50,30),false,0);
    store(a,b);
    Phone.press(midlet.mainMenu,midlet.savedPicsCommand);
    // The shown picture is found by its bytes, so the test does not rely on the enumeration's
    // order.
    byte[] other=java.util.Arrays.equals(viewer.imageData,a)?b:a;

    Phone.press(canvas,viewer.deleteCommand);
    shows(viewer.deleteForm);
    // Cancel goes back to the canvas without deleting.
    Phone.press(viewer.deleteForm,command("Cancel",Phone.commands(viewer.deleteForm)));
    shows(canvas);
    assertEquals(2,stored());

    Phone.press(canvas,viewer.deleteCommand);
    Phone.press(viewer.deleteForm,command("Yes",Phone.commands(viewer.deleteForm)));
    shows(canvas);
    assertEquals(1,stored());
    // After a delete the remaining picture is shown.
    assertArrayEquals(other,viewer.imageData);
    assertNotNull(viewer.image);

    Phone.press(canvas,viewer.deleteCommand);
    Phone.press(viewer.deleteForm,command("Yes",Phone.commands(viewer.deleteForm)));
    assertEquals(0,stored());
    // Deleting the last picture leaves no image and removes the browsing and delete commands.
    assertNull(viewer.image);
    Vector commands=Phone.commands(canvas);
    assertFalse(commands.contains(viewer.nextCommand));
    assertFalse(commands.contains(viewer.previousCommand));
    assertFalse(commands.contains(viewer.deleteCommand));
    back(midlet.settings.backCommand);
  }

  @Test
  public void settingsReachDownloaderAndDecoder() throws Exception {
    Settings settings=midlet.settings;
    Phone.press(midlet.mainMenu,midlet.settingsCommand);
    shows(settings);
    // setSelectedIndex does not notify the item listener, so itemStateChanged is called by hand:
    // index 2 selects 90 and decoder index 1 turns native decoding off.
    settings.qualityChoice.setSelectedIndex(2,true);
    settings.itemStateChanged(settings.qualityChoice);
    settings.decoderChoice.setSelectedIndex(1,true);
    settings.itemStateChanged(settings.decoderChoice);
    Phone.press(settings,settings.backCommand);
    try {
      int before=requests.size();
      viewLoaded("small");
      Phone.waitFor(() -> requests.size()>before);
      // The new quality reaches the request, and with native decoding off the image must still
      // match the reference decode.
      assertEquals("GET http://pics.example/AIMAGES/L/small.jpg?q=90",requests.get(before));
      assertLooksLike(viewer.imageData,viewer.image);
      back(null);

      byte[] second=jpeg(picture(70,50),false,0);
      store(jpeg(picture(60,40),false,0),second);
      Phone.press(midlet.mainMenu,midlet.savedPicsCommand);
      // Next shows the second stored picture, checked the same way.
      Phone.press(canvas,viewer.nextCommand);
      assertLooksLike(viewer.imageData,viewer.image);
      back(settings.backCommand);
      assertFalse(settings.useNativeDecoder);
    } finally {
      // One itemStateChanged call reads both choices, so it restores quality 60 and native
      // decoding together.
      settings.qualityChoice.setSelectedIndex(1,true);
      settings.decoderChoice.setSelectedIndex(0,true);
      settings.itemStateChanged(settings.decoderChoice);
    }
  }

  @Test
  public void decoderHandlesSamplingGrayAndRestarts() throws Exception {
    // A grey image gives a one-component JPEG, which takes the single-component scan path.
    BufferedImage gray=new BufferedImage(37,21,BufferedImage.TYPE_BYTE_GRAY);
    gray.getGraphics().drawImage(picture(37,21),0,0,null);
    // Default sampling, first component at 1x1, grey 37x21 and a restart interval of 3 MCUs; 61x45
    // leaves partial blocks at the right and bottom edges.
    byte[][] files={jpeg(picture(61,45),false,0),jpeg(picture(61,45),true,0),jpeg(gray,false,0),
                    jpeg(picture(61,45),false,3)};
    for(byte[] file:files) {
      assertLooksLike(file,new ImageDecoder(file).decode());
    }
  }

  @Test
  public void shownImageDataGoesBackToSettings() throws Exception {
    store();
    Phone.press(midlet.mainMenu,midlet.savedPicsCommand);
    // showImageData is called directly with new bytes; the image takes their size and the viewer
    // gets its save and back commands.
    viewer.showImageData(jpeg(picture(80,60),false,0));
    assertEquals(80,viewer.image.getWidth());
    assertTrue(Phone.commands(canvas).contains(viewer.saveCommand));
    assertTrue(Phone.commands(canvas).contains(viewer.backCommand));
    back(midlet.settings.backCommand);
  }
}
