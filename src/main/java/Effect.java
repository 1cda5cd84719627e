/*
 * Animates a square outline around the centre of a board cell. spawn stores the cell, kind, full
 * size and per-frame step and sets state 1. Each update advances age until age*step passes size.
 * While state is 1, draw grows the square from the centre for type 1, or shrinks it from full size
 * otherwise.
 */
import javax.microedition.lcdui.Graphics;

// A square that grows (a right fill) or shrinks (a mistake) around a board cell
public final class Effect
{

  public int state;
  public int age;

  private int col;
  private int row;
  private byte type;
  private int size;
  private int step;

  public void spawn(int col, int row, byte type, int size, int step)
  {
    this.col = col;
    this.row = row;
    this.type = type;
    this.size = size;
    this.step = step;
    age = 0;
    state = 1;
  }

  public void update()
  {
    // Example: size 12 and step 4 give ages 1, 2 and 3 (4, 8 and 12, none over 12); age 4 gives 16
    // and ends the effect.
    if (state == 1 && ++age * step > size)
    {
      state = 0;
    }
  }

  public void draw(Graphics g)
  {
    if (state != 1)
    {
      return;
    }

    int radius = (type == 1) ? age * step : size - age * step;
    int x = PuzzleScreen.boardX - PuzzleScreen.scrollX + col * PuzzleScreen.cellWidth + (PuzzleScreen.cellWidth >> 1);
    int y = PuzzleScreen.boardY - PuzzleScreen.scrollY + row * PuzzleScreen.cellHeight + (PuzzleScreen.cellHeight >> 1);
    g.setColor(type == 1 ? 0xFFFFFF : PuzzleScreen.errorColor);
    g.drawRect(x - radius, y - radius, radius << 1, radius << 1);
  }

  public void reset()
  {
    state = 0;
  }
}
