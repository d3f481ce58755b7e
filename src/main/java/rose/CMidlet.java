/*
 * Gates startup on a launch-count trial check, then starts the raycast canvas. The constructor
 * publishes the MIDlet and builds the canvas, and startApp runs the check before starting it.
 */
package rose;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.RaycastGameCanvas;

public class CMidlet
  extends MIDlet
{
  
  protected void startApp()
    throws MIDletStateChangeException
  {
    // The launch-count trial is only checked once per run
    if (!isMasTrialStarted)
    {
      if (TrialOnLaunches.expirationOnLaunches(this)) 
      {
        // When the check returns true, the canvas is never started.
        return;
      }
      // Static flag, so later startApp calls, such as resuming after pauseApp, skip the check.
      isMasTrialStarted = true;
      TrialOnLaunches.setIsCheckedExpiration();
    }

    startAppAfterTrialCheck();
  }
  
  public final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    notifyDestroyed();
  }
  
  public final void pauseApp() {}
  
  private static boolean isMasTrialStarted = false;
  
  public final void startAppAfterTrialCheck() throws MIDletStateChangeException {
    // Relies on the constructor having created core.
    core.setRunning();
  }

  
  public CMidlet() {
    instance = this;
    core = new RaycastGameCanvas();
  }
  

  public RaycastGameCanvas core;
  

  public static CMidlet instance;
}
