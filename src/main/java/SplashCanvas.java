import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    // =========================================================================
    // constants

    /**
     * Height of loading indicator. 
     */
    private static final int LOADING_BAR_HEIGHT = 3;

    /**
     * Full width of loading indicator. 
     */
    private static final int LOADING_BAR_WIDTH = 166;

    /** 
     * Filename of splash screen logo 
     */
    private static final String LOGO_FILENAME = "/res/logo.png";

    /** 
     * Color of background
     */
    private static final int BACKGROUND_COLOR = 0x000000;

    /** 
     * Color of loading indicator
     */
    private static final int LOADING_BAR_COLOR = 0xFEC300;

    // =========================================================================
    // fields

    /** 
     * Image to draw while splash screen is shown.
     */
    private Image logo;

    /**
     * Current loading progress, 0..100. 
     */
    private int progress;

    // =========================================================================
    // initialization

    /**
     * Default constructor.
     */
    public SplashCanvas() {
        try {
            loadLogo();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    private void loadLogo() throws Exception {
        // Full-screen mode is set before the image loads, so it holds even if the load fails. In
        // that case logo stays null and paint skips it.
        setFullScreenMode(true);
        progress = 0;
        logo = Image.createImage( LOGO_FILENAME );
    }
    
    // =========================================================================
    // from Canvas

    public final synchronized void paint( Graphics g ) {

        // fill background
        final int w = getWidth();
        final int h = getHeight();
        g.setColor( BACKGROUND_COLOR );
        g.fillRect( 0, 0, w, h );
        
        // draw logo
        if ( logo != null ) {
            // Centred in a fixed 176 by 182 area and raised 10 px, regardless of getWidth and
            // getHeight.
            g.drawImage( logo, (176-logo.getWidth()) / 2, (182-logo.getHeight()) / 2-10, 0 );
        }
        
        // draw loading bar
        g.setColor( LOADING_BAR_COLOR );
        // The bar is 166 px at 100, so 50 gives 83 and it spans x 5 to 171. Values above 100 are
        // not clamped.
        int barWidth = (LOADING_BAR_WIDTH*progress) / 100;
        g.fillRect( 5, 176, barWidth, LOADING_BAR_HEIGHT );
    }

    // =========================================================================
    // public instance methods
    
    private void refresh() {
    	repaint();
    	// serviceRepaints blocks until paint returns, so each setProgress is shown even while the
    	// calling thread is busy loading.
    	serviceRepaints();
    }

    /**
     * The progress of loading (0-100).
     * @param percents
     */
    public final void setProgress( int percents ) {
        progress = percents;
        refresh();
    }

    /**
     * Loads game Assets.
     * @return result of the engine initialization
     */
    public final boolean finishLoading() {
    	// Assets load before Engine.prepare and initialize run. Progress reaches 100 whether or
    	// not initialize succeeds, but an exception thrown before that leaves the bar where it
    	// was.
    	setProgress( 0 );
        Assets.load();
        Engine.prepare();
        final boolean initialized = Engine.initialize();
        setProgress(100);
        // The logo is dropped before gc so its memory can be reclaimed. Later paints show only the
        // background and the bar.
        // Cleared under the lock that paint holds, so a paint never sees it go null midway.
        synchronized (this) {
            logo = null;
        }
        System.gc();
        return initialized;
    }

}
