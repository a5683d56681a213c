/*
 * Fetches the URL with the quality as its q parameter, buffers the whole body in memory, then
 * calls the listener back, first waiting until isBusy returns false so no result arrives while the
 * listener is busy.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one image over HTTP on its own thread, asking the server for the given JPEG quality,
 * and reports the result to its listener once the listener is no longer busy.
 */
public class ImageDownloader extends Thread {

  public String quality;

  public int errorCode=0;
  public String errorMessage;

  private String url;
  private ImageLoadListener listener;
  private byte[] data;

  public ImageDownloader(String url,ImageLoadListener listener) {
    this.url=url;
    this.listener=listener;
  }

  public byte[] downloadData() {
    return data;
  }

  public void run() {
    HttpConnection conn=null;
    InputStream in=null;
    try {
      // quality is read here, so it has to be set before start.
      conn=(HttpConnection)Connector.open(url+"?q="+quality);
      if(conn.getResponseCode()==HttpConnection.HTTP_OK) {
        in=conn.openInputStream();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buffer=new byte[1024];
        int n;
        while((n=in.read(buffer))!=-1) {
          out.write(buffer,0,n);
        }
        data=out.toByteArray();
      } else {
        // Any status other than 200 leaves data null and keeps the server's reason phrase for the
        // listener.
        errorCode=-1;
        errorMessage=conn.getResponseMessage();
      }
    } catch(IOException ex) {
      // An I/O failure reports onError instead of onLoadFailed; the finally block still closes the
      // stream and connection after this return.
      waitWhileBusy();
      listener.onError(ex);
      return;
    } finally {
      try {
        if(in!=null) {in.close();}
        if(conn!=null) {conn.close();}
      } catch(IOException ex) {}
    }
    waitWhileBusy();
    if(data!=null) {
      listener.onLoaded();
    } else {
      listener.onLoadFailed();
    }
  }

  private void waitWhileBusy() {
    while(listener.isBusy()) {
      try{Thread.sleep(100);}catch(InterruptedException ex){}
    }
  }
}
