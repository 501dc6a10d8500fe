/*
 * MIDlet entry point that builds a GameCanvas, shows it when the application starts, and drops
 * both references when destroyed.
 */
package obneVik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainClass extends MIDlet {

  private Display display = null;
  private GameCanvas screen = null;

  public mainClass() {

    this.screen = new GameCanvas(this);
    display =  Display.getDisplay(this);

  }

  public Display getDisplay(){

    return this.display;
  }

  protected void startApp() {

    // startApp can run again after a pause, so the canvas is set current on every start.
    display.setCurrent(this.screen);

  }

  protected void pauseApp() {

  }

  protected void destroyApp(boolean unconditional) {

    // After this, getDisplay and getCurrentDisplay return null.
    screen = null;
    display = null;

   System.gc();

  }

  public Display getCurrentDisplay(){

    return display;
  }

}
