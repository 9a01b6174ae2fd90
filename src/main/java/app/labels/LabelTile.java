package app.labels;

import java.io.File;

/** A label tile file (<id>.VRDT) on disk; valid when the file is there and holds data. */
public class LabelTile {
  public final String tileId;
  public final String path;

  public LabelTile(String tileId, String path) {
    this.tileId = tileId;
    this.path = path;
  }

  public File getFile() {
    return new File(path);
  }

  public boolean isValid() {
    File file = getFile();
    return file.isFile() && file.canRead() && file.length() > 0;
  }
}
