import javax.microedition.midlet.MIDlet;

// The MIDlet: the start of the game
public final class Main extends MIDlet
{

  protected void startApp()
  {
    // startApp can run again after a pause. The canvas is built only while MainCanvas.midlet is
    // still null.
    if (MainCanvas.midlet == null)
    {
      new MainCanvas(this);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
