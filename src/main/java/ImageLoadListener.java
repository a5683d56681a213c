/**
 * Callbacks for reporting the outcome of an image load.
 */
public interface ImageLoadListener {

    public void onLoaded();

    public void onLoadFailed();

    public boolean isBusy();

    public void onError(Exception ex);

}
