/*
 * Shows a logo with a five-step progress bar while loading runs elsewhere; loading code calls
 * progress() for each step and sets LoadingReady at the end. A Timer task repaints every 200 ms
 * while the screen is shown. Once LoadingReady is true, the task stops the timer, switches to a
 * splash image and background color, and sets loaded, so paint draws a text prompt instead of the
 * bar. A key press after that opens the menu through GameMidlet.menuScreen.showMenu. All state is
 * static and shared across instances.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen showing a logo and a loading progress bar.
 */
final class SplashScreen extends HALCanvas
{

    public static boolean LoadingReady = false;
    private static int bgColor = 0x00FFFFFF;
    private static Image image;
    private static int progress;
    private static boolean loaded = false;
    private static Timer timer;

    SplashScreen()
    {
    try{
        // Picks the image variant by canvas width: 240 and up, 176 and up, otherwise the 128
        // version.
        if (super.width >= 240) {
            image = Image.createImage("/logo_240.png");
        } else if (super.width >= 176) {
            image = Image.createImage("/logo_176.png");
        } else {
            image = Image.createImage("/logo_128.png");
        }
    }catch(IOException er){}

        progress = 0; //ensure that progress is set to 0

        timer = new Timer();
        // First run after 200 ms, then every 200 ms until the task cancels the timer.
        timer.scheduleAtFixedRate(new UpdateTask(), 200, 200);
    }

    /**
     * Keys do nothing until loading has finished.
     */
    protected void keyPressed(int keyCode)
    {
        // Removes the image data
        // at this point.
        if (loaded){
            GameMidlet.menuScreen.showMenu();
            image = null;
        }
    }

    public void paint(Graphics g)
    {
        try{
            int width = super.width;
            int height = super.height;

            if (height == 146) {
                height = 160;
            }

            // Fill the screen with the background
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height );

            // Draw the logo image at the center of the screen.
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER );

            if (!loaded) {
                // Draw the progress bar.
                g.setColor(0x000000); // black
                g.drawRect(0, height - 10, width - 1, 9 );
                g.setColor(0x00c000);
                // The fill grows by a fifth of the inner width per step; with width 176 and
                // progress 2 it is 175 * 2 / 5 = 70 pixels wide.
                g.fillRect(1, height - 9, ( width - 1) * progress / 5, 8);

            } else {
                g.setColor(0x0000, 0x0000, 0x0000);
                g.drawString(Texts.str[20], width / 2, height - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }catch(Exception e) {
            MenuScreen.debug += "splash.paint: " + e.toString() + "\n";
        }
    }


    static void progress() {
        // Each call advances the bar by one of its five steps.
        ++progress;
    }

    static void status(String what) {
        // This app doesn't use status messages.
    }

    private class UpdateTask extends TimerTask
    {
        public void run()
        {
            if (LoadingReady) {

                // Stops further runs, so this branch executes only once.
                timer.cancel();
                timer = null;

                // Set before the repaint so that paint draws the ready state.
                loaded = true;

                try{
                    if (SplashScreen.this.width >= 240) {
                        image = Image.createImage("/splash_240.png");
                    } else if (SplashScreen.this.width >= 176) {
                        image = Image.createImage("/splash_176.png");
                    } else {
                        image = Image.createImage("/splash_128.png");
                    }
                }catch(IOException er){}

                bgColor = 0x00c000;
                repaint();
                // Forces the ready screen to be drawn before run returns.
                serviceRepaints();

            } else if (isShown()) { // Don't repaint if we're not active/visible
                repaint();
            }
        }
    }
}
