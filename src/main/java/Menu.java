// A menu: kind 0 a top menu, 1 a sub menu, 2 a page of text lines
public final class Menu
{

  public static int marginX;
  public static int marginY;

  public String title;
  public String[] items;
  public int kind;
  /**
   * On a kind 2 text page this is the top line shown, as HelpAboutExitTest scrolls it.
   */
  public int selectedIndex;
  public Menu parent;
  public Menu submenu;
  public String[] subtitles;
  public boolean background = true;
  public boolean compact;
  public boolean centered = true;
  public boolean centeredText;
  public int fontIndex = 1;
  public int icon = -1;

  public Menu(String title, String[] items, int kind)
  {
    this.title = title;
    this.items = items;
    this.kind = kind;
  }

  /**
   * This throws when items is null.
   */
  public int size()
  {
    return items.length;
  }

  // Replace the text of the selected item
  public void setSelectedItem(String item)
  {
    // This changes the shared items array in place, so any other holder of the array sees the new
    // text.
    items[selectedIndex] = item;
  }
}
