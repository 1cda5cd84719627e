import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Build-time packer: turns the text sources in src/res into the resources the game loads.
 * Usage: java Packer.java SRC_DIR OUT_DIR
 *   lang.txt   -> lang.dat   int count, then count writeUTF strings (so too xx.txt -> xx.dat of multi.txt)
 *   multi.txt  -> multi.dat  int n, n labels, n language file names
 *   art.txt    -> blank one-colour PNG placeholders: 1.pak entries 0..30 and logo.png
 *   puzzles.txt-> 1.pak entries 31..197: short size, one short a row (bit c = column c), short -1
 *   music.txt  -> N.res      4-byte header, then a silent MIDI file
 * 1.pak: short count, count x (int offset, int length, int unpacked length), then the entries.
 */
public class Packer
{

  public static void main(String[] args) throws Exception
  {
    Path src = Paths.get(args[0]);
    Path out = Paths.get(args[1]);
    Files.createDirectories(out);
    // Entries 0..30 come from art.txt and 31..197 from puzzles.txt. A slot that no source line
    // fills stays null and is packed with length 0.
    byte[][] pak = new byte[198][];

    // texts: lang.dat and each language of the language menu
    List<String> multi = lines(src.resolve("multi.txt"), true);
    // A TreeSet writes lang.dat even when the menu does not list it, and writes a language listed
    // twice only once.
    Set<String> languages = new TreeSet<String>();
    languages.add("lang.dat");
    DataOutputStream menu = new DataOutputStream(new FileOutputStream(out.resolve("multi.dat").toFile()));
    menu.writeInt(multi.size());
    for (String line : multi)
    {
      // The label is everything before the last space, so a label may hold spaces but a language
      // file name may not.
      menu.writeUTF(line.substring(0, line.lastIndexOf(' ')));
    }
    // This second pass puts all n file names after all n labels, as multi.dat is laid out.
    for (String line : multi)
    {
      menu.writeUTF(line.substring(line.lastIndexOf(' ') + 1));
      languages.add(line.substring(line.lastIndexOf(' ') + 1));
    }
    menu.close();

    for (String language : languages)
    {
      // There are 310 string ids. An id with no line stays an empty string, and an id of 310 or
      // more throws.
      String[] strings = new String[310];
      Arrays.fill(strings, "");
      for (String line : lines(src.resolve(language.replace(".dat", ".txt")), true))
      {
        int space = line.indexOf(' ');
        // A literal backslash-n in the source becomes a real newline.
        strings[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1).replace("\\n", "\n");
      }
      DataOutputStream lang = new DataOutputStream(new FileOutputStream(out.resolve(language).toFile()));
      lang.writeInt(strings.length);
      for (String s : strings)
      {
        lang.writeUTF(s);
      }
      lang.close();
    }

    // art
    for (String line : lines(src.resolve("art.txt"), true))
    {
      String[] f = line.split(" ");
      BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_ARGB);
      // The colour is hex RRGGBB with alpha forced opaque; for example "FF0000" gives 0xFFFF0000.
      // Without a colour the image is grey C0C0C0.
      int color = 0xFF000000 | Integer.parseInt(f.length > 3 ? f[3] : "C0C0C0", 16);
      for (int y = 0; y < image.getHeight(); y++)
      {
        for (int x = 0; x < image.getWidth(); x++)
        {
          image.setRGB(x, y, color);
        }
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      if (f[0].endsWith(".png"))
      {
        Files.write(out.resolve(f[0]), png.toByteArray());
      }
      else
      {
        pak[Integer.parseInt(f[0])] = png.toByteArray();
      }
    }

    // puzzles
    ByteArrayOutputStream puzzle = null;
    DataOutputStream rows = null;
    int entry = -1;
    // Comments are not stripped here, because '#' marks a filled cell and a row may start with
    // one.
    for (String line : lines(src.resolve("puzzles.txt"), false))
    {
      if (line.startsWith("="))
      {
        // A new "=" header closes the previous puzzle with its -1 terminator.
        if (entry >= 0)
        {
          rows.writeShort(-1);
          pak[entry] = puzzle.toByteArray();
        }
        entry = Integer.parseInt(line.split(" ")[1]);
        puzzle = new ByteArrayOutputStream();
        rows = new DataOutputStream(puzzle);
        continue;
      }
      // Only the first row writes the size, taken from that row's length. Later rows are not
      // checked against it.
      if (puzzle.size() == 0)
      {
        rows.writeShort(line.length());
      }
      // Column c sets bit c, so "#.#" gives 0b101 = 5. A short holds columns 0..15.
      int bits = 0;
      for (int c = 0; c < line.length(); c++)
      {
        if (line.charAt(c) == '#')
        {
          bits |= 1 << c;
        }
      }
      rows.writeShort(bits);
    }
    // The last puzzle has no header after it, so it is closed here.
    rows.writeShort(-1);
    pak[entry] = puzzle.toByteArray();

    DataOutputStream pack = new DataOutputStream(new FileOutputStream(out.resolve("1.pak").toFile()));
    // The table is 2 + 198 * 12 = 2378 bytes. Offsets count from the end of the table.
    pack.writeShort(pak.length);
    int offset = 0;
    for (byte[] b : pak)
    {
      int length = (b == null) ? 0 : b.length;
      pack.writeInt(offset);
      pack.writeInt(length);
      // The unpacked length equals the length because entries are stored as they are.
      pack.writeInt(length);
      // For example, entries of 100 and 50 bytes get offsets 0 and 100.
      offset += length;
    }
    for (byte[] b : pak)
    {
      if (b != null)
      {
        pack.write(b);
      }
    }
    pack.close();

    // music: one track with a single tempo event and its end
    byte[] midi = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x2F, 0 };
    // Every track file holds the same bytes. Its name is the first word of the line.
    for (String line : lines(src.resolve("music.txt"), true))
    {
      ByteArrayOutputStream res = new ByteArrayOutputStream();
      // The 4-byte header is left all zero.
      res.write(new byte[4]);
      res.write(midi);
      Files.write(out.resolve(line.split(" ")[0]), res.toByteArray());
    }
  }

  // the lines of a source file, less blank lines and, where it has them, comments
  static List<String> lines(Path file, boolean comments) throws IOException
  {
    List<String> lines = new ArrayList<String>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
    {
      // Empty lines are always dropped. Lines starting with '#' are dropped only when comments is
      // true.
      if (!line.isEmpty() && !(comments && line.startsWith("#")))
      {
        lines.add(line);
      }
    }
    return lines;
  }
}
