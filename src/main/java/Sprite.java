import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image, or one frame cut from a strip of frames
public final class Sprite
{

  public short width;
  public short height;

  private Image image;

  public Sprite(byte[] png)
  {
    // The whole byte array is decoded as one image.
    this(Image.createImage(png, 0, png.length));
  }

  private Sprite(Image image)
  {
    this.image = image;
    // Sizes are kept as shorts, so dimensions above 32767 would wrap.
    width = (short) image.getWidth();
    height = (short) image.getHeight();
  }

  public void draw(Graphics g, int x, int y)
  {
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Cut the image into frameWidth x frameHeight frames, row by row
  public Sprite[] split(int frameWidth, int frameHeight)
  {
    // Partial frames at the right and bottom edges are dropped. A 50x20 strip split 16x16 gives 3
    // columns, 1 row and 3 frames.
    int cols = width / frameWidth;
    Sprite[] frames = new Sprite[cols * (height / frameHeight)];

    for (int i = 0; i < frames.length; i++)
    {
      frames[i] = new Sprite(Image.createImage(image, i % cols * frameWidth, i / cols * frameHeight, frameWidth, frameHeight, 0));
    }
    return frames;
  }
}
