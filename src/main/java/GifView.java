/**
 * Handed to the SplashScreen; nothing calls a member of it.
 */
public class GifView {
}
