/*
 * Lists the folders and files of a FileSystem in a ScrollList and lets the user open, preview,
 * delete, rename, copy and create folders, all through handleEvent's numeric event ids. The type
 * flags pick the mode: bit 0x80 builds the option menus, 0x40 shows an empty-folder message, 0x10
 * adds a header row at index 0 that moves every item index down by one, and type 194 adds the tray
 * and previews files. A copy runs a second, nested FileBrowser of type 17 as the background,
 * sometimes after a PromptScreen. That browser replies through event 1093638 with codes 505 and
 * 506, and this one then reads and writes the file. Each directory change lists the new folder
 * before currentDir is replaced, so currentDir, items and the selection stay in step.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FileBrowser
  extends LayeredScreen {
  /**
   * Bit flags that choose the mode; tested with masks 0x80, 0x40, 0x10, 0x11 and 0x1, or compared
   * whole with 194, 66 and 17.
   */
  private int type;
  public FileSystem fileSystem;
  private MenuItem optionsMenu;
  private MenuItem newFolderMenu;
  private ListStore items;
  private ScrollList itemList;
  private static final Image folderIcon;
  /**
   * Folder sent to the listener as the origin of a choice with replies 505 and 506; set when
   * opening, navigating and resetting.
   */
  private FilePath copySource;
  /**
   * Nested destination picker while a copy runs; when it is non-null, layout and paint go to it
   * and not to the preview.
   */
  private FileBrowser saveBrowser;
  /**
   * Prompt shown first on FileConnection 1.0 devices; its reply 901 carries the file system choice
   * in param2.
   */
  private PromptScreen saveForm;
  private Navigator listener;
  private FilePath currentDir;
  /**
   * Number of rows for a list anchored to the bottom; -1 keeps the full height, and the field
   * starts at 0 unless set.
   */
  private int visibleRows;
  private FilePreview previewForm;
  /**
   * Non-null only while a file is previewed; the 502 reply clears it.
   */
  private FilePath previewFile;
  private String title;
  private String label;
  private boolean fcVersion1;

  public FileBrowser(MainCanvas owner, Navigator listener, String title, int type, FileSystem fs) {
    super(owner);
    // Read once; true only when the device reports FileConnection version 1.0, which sends copies
    // through the save form (command 4).
    fcVersion1 = "1.0".equals(System.getProperty("microedition.io.file.FileConnection.version"));
    this.listener = listener;
    this.title = title;
    this.type = type;
    fileSystem = fs;
    previewForm = new FilePreview(owner, this);
    itemList = new ScrollList(owner);
    // Hands this browser to the list; the row events handled below (1049603 to 1049606) give it
    // row count, height and contents.
    itemList.handleEvent(1049601, 0, 0, 0, this, null, null);
    items = new ListStore();
    // Starts at the root "/"; items stay empty until init or navigateTo lists a folder.
    currentDir = new FilePath("", "/");
    currentDir.fileSystem = fs;

    // Soft keys: Open sends command 1 and Back sends command 2, both handled under 1093635.
    data = new MenuState(this, 3, "Open", 1, "Back", 2, null, 1);
    // Only browsers with bit 0x80 get menus; otherwise both stay null and setItems is passed null.
    if ((type & 0x80) == 128) {
      optionsMenu = new MenuItem("Options", new MenuItem[] {
        new MenuItem("Open", 1), new MenuItem("Delete", 7), new MenuItem("Copy to folder", 4), new MenuItem("New folder", 5), new MenuItem("Rename", 6), new MenuItem("View Details", 8)
      }, (byte) 0);
      newFolderMenu = new MenuItem("Options", new MenuItem[] {
        new MenuItem("New folder", 5)
      }, (byte) 0);
    }
    // The list stays the background until a save form, save browser or preview replaces it; every
    // close path sets it back.
    background = itemList;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setVisibleRows(int visibleRows) {
    this.visibleRows = visibleRows;
  }

  /**
   * Dispatcher: 301 lays out, 108 paints, 1093638 takes child replies, 1093635 runs commands,
   * 1050626 takes edit results, and other ids are list keys and row queries. Unknown ids go to
   * LayeredScreen; only the row queries return a value other than 0.
   */
  public final int handleEvent(int id, int param1, int param2, int param3, Object arg1, Object arg2, Object arg3) {
    switch (id) {
      case 301:
        bounds.width = param1;
        bounds.height = owner.contentSize.height;
        ClipRect clip = new ClipRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Type 194 keeps 20 pixels at the top for the tray painted under 108.
        if (type == 194) {
          clip.y += 20;
          clip.height -= 20;
        }
        // A title takes one font line plus 8 pixels for its box.
        if (title != null) {
          clip.y += Fonts.fontHeight + 8;
          clip.height -= Fonts.fontHeight + 8;
        }
        // Unless visibleRows is -1, the list is cut to that many rows plus one pixel and anchored
        // to the bottom, and this screen's bounds shrink to match. Example: font height 14 gives
        // rows of 18, so 3 rows make 55 pixels, starting at y 244 when the content height is 300.
        if (visibleRows != -1) {
          clip.height = handleEvent(1049604, 0, 0, 0, null, null, null) * visibleRows + 1;
          clip.y = owner.contentSize.height - clip.height - 1;
          bounds.y = clip.y;
          bounds.height = owner.contentSize.height - bounds.y;
        }
        itemList.bounds.x = clip.x;
        itemList.bounds.y = clip.y;
        itemList.handleEvent(301, clip.width, clip.height, 0, null, null, null);

        // Only the topmost child is laid out, in the same order paint uses: save form, then save
        // browser, then preview.
        if (saveForm != null) {
          saveForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
        } else if (saveBrowser != null) {
          saveBrowser.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
        } else if (previewFile != null) {
          previewForm.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        }
        if (overlay != null)
          overlay.handleEvent(id, param1, param2, param3, arg1, arg2, arg3); 
        break;
      case 108: {
        Painter g = (Painter)arg1;
        g.setColor(0);
        g.drawTitledBox(title, itemList.bounds, true);

        g.setFont(Fonts.smallFont);
        // With bit 0x40, an empty folder shows a centred message instead of the list.
        if (items.size() == 0 && (type & 0x40) == 64) {
          g.drawString("This folder is empty", bounds.width / 2, itemList.bounds.y, 17);
        } else {
          itemList.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        } 
        if (saveForm != null) {
          saveForm.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        } else if (saveBrowser != null) {
          saveBrowser.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        } else if (previewFile != null) {
          // The preview is painted over a white fill so that the list underneath does not show
          // through.
          g.setColor(16777215);
          g.fillArea(previewForm.bounds);
          previewForm.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        } 

        if (type == 194) {
          ThemeImages.drawTray(g, bounds.width);
        }
        if (overlay != null)
          overlay.handleEvent(id, param1, param2, param3, arg1, arg2, arg3); 
        break;
      }
      case 1093638:
        switch (param1) {
          // The save form chose a file system: param2 0 picks the JSR one and any other value the
          // RMS one, for a new type 17 destination browser.
          case 901:
            saveForm = null;

            if (param2 == 0) {
              saveBrowser = new FileBrowser(owner, this, "Save to ", 17, JsrFileSystem.getInstance());
            } else {
              saveBrowser = new FileBrowser(owner, this, "Save to ", 17, RmsFileSystem.getInstance());
            } 

            showSaveBrowser();
            break;

          
          case 504:
            saveForm = null;
            background = itemList;
            break;
          
          // The save browser backed out past its root; the save form is shown in its place,
          // whichever path opened that browser.
          case 505:
            saveBrowser = null;
            showSaveForm();
            break;
          
          case 502:
            previewFile = null;
            background = itemList;
            break;

          // The save browser chose a destination folder (arg1). The selected file is read whole
          // and written under the same name into that folder on the destination's own file system.
          // Any exception shows one dialog, and the list comes back in both cases.
          case 506:
            saveBrowser = null;
            FilePath file = (FilePath)items.elementAt(itemList.selectedIndex);
            FilePath path = (FilePath)arg1;
            try {
              byte[] bytes = fileSystem.readFile(file);
              path.fileSystem.writeFile(new FilePath(path.path, file.getFile()), bytes);
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot save item"));
            } 
            background = itemList;
            break;
        } 
        
        break;
      case 1093635:
        switch (param1) {
          // Confirmed deletion. The row is found from the path that delete returns, so the entry
          // removed from items and the index sent to the list with 1049611 refer to the same file.
          case 9: {
            FilePath file = (FilePath)items.elementAt(itemList.selectedIndex);
            try {
              FilePath delFile = fileSystem.delete(file);
              int delIdx = items.indexOf(delFile);
              items.removeElementAt(delIdx);
              itemList.handleEvent(1049611, delIdx, 0, 0, null, null, null);
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot delete item"));
            } 
            break;
          }
          
          // Details dialog with bold spans. Example: the name a.txt gives the text "File: a.txt\n"
          // of length 12, so the bold ranges are 0 to 6 and 12 to 17.
          case 8: {
            FilePath file = (FilePath)items.elementAt(itemList.selectedIndex);
            try {
              String filename = file.getFile();
              long size = fileSystem.getSize(file);

              Event[] bolds = new Event[2];
              bolds[0] = new Event(0, "File: ".length(), 0, true);
              String text = "File: " + filename + "\n";
              bolds[1] = new Event(text.length(), text.length() + "Size:".length(), 0, true);
              text = text + "Size:" + AppUtils2.formatSize(size);


              LoadingDialog dlg = new LoadingDialog(owner, 1, "OK", "");
              dlg.initWithItems(0, 0, this, text, bolds, 2);
              // Only the DialogFactory dialog is shown; the LoadingDialog built above is never
              // pushed. Its one key, OK, sends command 0, which does nothing here.
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, null, text, null, bolds));
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot open item"));
            } 
            break;
          }

          
          case 7:
            // Only asks; the deletion itself runs as command 9, the value passed to this dialog.
            pushOverlay(DialogFactory.createDialog(owner, 1, 3, 9, 0, this, "Delete?\n"));
            break;
          
          // The edit is tagged 2, and its result comes back as 1050626 with param1 2; the current
          // name is the starting text.
          case 6: {
            FilePath file = (FilePath)items.elementAt(itemList.selectedIndex);
            EditScreen editDialog2 = new EditScreen(owner);
            editDialog2.startLimitedTextEdit(this, 2, "New folder", file.getFile(), 0, 512);
            owner.handleEvent(203, 0, 0, 0, editDialog2, null, null);
            break;
          }
          
          // Tagged 1, so the typed name comes back to the new-folder branch of 1050626.
          case 5: {
            EditScreen editDialog = new EditScreen(owner);
            editDialog.startLimitedTextEdit(this, 1, "New folder", "", 0, 512);
            owner.handleEvent(203, 0, 0, 0, editDialog, null, null);
            break;
          }
          
          case 4:
            // FileConnection 1.0 devices choose the file system in a prompt first; others browse
            // this browser's own file system directly.
            if (fcVersion1) {
              showSaveForm();
            } else {
              saveBrowser = new FileBrowser(owner, this, "Save to ", 17, fileSystem);
              showSaveBrowser();
            } 
            break;
          
          // At the root, Back leaves by sending 505 to the listener. Otherwise the parent is
          // listed before it becomes current, so a failed listing leaves currentDir as it was. The
          // folder just left is then selected again, one row lower when there is a header row.
          case 2:
            try {
              if ("/".equals(currentDir.path)) {
                listener.handleEvent(1093638, 505, 0, 0, copySource, fileSystem, null);

                break;
              } 
              FilePath oldPath = new FilePath(currentDir.path);
              FilePath newPath = new FilePath(currentDir.parentPath());

              loadDirectory(newPath);
              currentDir = newPath;

              int idx = items.indexOf(oldPath);
              if (idx != -1) {
                
                if (items.size() == 0) {
                  itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
                } else if ((type & 0x10) == 16) {
                  itemList.handleEvent(1049609, idx + 1, 0, 0, null, null, null);
                } else {
                  itemList.handleEvent(1049609, idx, 0, 0, null, null, null);
                } 
              }
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot execute command"));
            } 
            break;
          
          // With the header row selected, the current folder itself is reported as the choice
          // (506). Otherwise the header offset is removed: a folder is entered, type 194 previews
          // a file, and other types report the file and its folder with 506.
          case 1:
            try {
              if ((type & 0x10) == 16 && itemList.selectedIndex == 0) {
                copySource = new FilePath(currentDir);
                copySource.fileSystem = fileSystem;
                currentDir.fileSystem = fileSystem;

                listener.handleEvent(1093638, 506, 0, 0, currentDir, fileSystem, copySource);
                break;
              } 
              int index = ((type & 0x10) == 16) ? (itemList.selectedIndex - 1) : itemList.selectedIndex;
              if (items.size() > 0) {
                FilePath file = (FilePath)items.elementAt(index);
                if (file.directory) {
                  FilePath newPath = new FilePath(currentDir.path, file.getFile());
                  loadDirectory(newPath);
                  currentDir = newPath; break;
                } 
                if (type == 194) {
                  previewFile = file;
                  // Laid out before loading, because code 103 sizes images and wraps text to the
                  // preview's current bounds.
                  previewForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                  previewForm.handleEvent(1093638, 103, 0, 0, previewFile, fileSystem, null);
                  background = previewForm;

                  break;
                } 
                copySource = new FilePath(currentDir);
                copySource.fileSystem = fileSystem;
                file.fileSystem = fileSystem;

                listener.handleEvent(1093638, 506, 0, 0, file, fileSystem, copySource);
              } 
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot execute command"));
            } 
            break;
        } 
        
        break;
      case 1050626:
        switch (param1) {
          case 2:
            // Rename command: the directory is reloaded, then the entry is looked up under its new
            // path to reselect it (the file systems leave the FilePath given them as it was).
            String newName = (String)arg1;
            FilePath file = (FilePath)items.elementAt(itemList.selectedIndex);
            try {
              fileSystem.rename(file, newName);
              loadDirectory(currentDir);

              int index = items.indexOf(new FilePath(file.parentPath(), newName));
              itemList.handleEvent(1049609, index, 0, 0, null, null, null);
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot rename item"));
            } 
            break;
          
          // The new folder is made inside currentDir, then the folder is listed again, which
          // resets the selection.
          case 1:
            String name = (String)arg1;
            try {
              fileSystem.mkdir(new FilePath(currentDir.path, name));
              loadDirectory(currentDir);
            } catch (Exception xe) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot create directory"));
            } 
            break;
        } 
        
        break;
      // Resets the selection to the first item: row 1 after a header row, row 0 otherwise.
      case 101:
        if (items.size() == 0) {
          itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
        } else if ((type & 0x10) == 16) {
          itemList.handleEvent(1049609, 1, 0, 0, null, null, null);
        } else {
          itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
        } 
        break;
      case 1049090:
      case 1049091:
      case 1049089:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348:
        // While the list is the background, the soft keys follow the selection after each move.
        // Type 17 shows Save on the header row and Open on items, type 66 keeps its keys, and
        // other types pick the menu by location. While a child screen is the background, the event
        // goes to LayeredScreen.
        if (background == itemList) {
          itemList.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);

          if (type == 17) {
            if (itemList.selectedIndex == 0) {
              data.leftLabel = "Save";
            } else if (items.size() > 0) {
              data.leftLabel = "Open";
            } 
          } else if (type != 66) {
            if ("/".equals(currentDir.path)) {
              data.setItems((MenuItem)null);
            } else if (items.size() > 0) {
              data.setItems(optionsMenu);
            } else {
              data.setItems(newFolderMenu);
            } 
          } 
          break;
        } 
        super.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
        break;
      
      case 1049603:
        // The count includes the header row; an empty folder with bit 0x40 reports one row.
        int size = items.size() + (((type & 0x10) == 16) ? 1 : 0);
        if (items.size() == 0 && (type & 0x40) == 64) {
          return 1;
        }
        return size;
      case 1049604:
        // A font line plus 4, and at least 16 so the 16-pixel icons fit.
        return Math.max(Fonts.fontHeight + 4, 16);
      case 1049605:
        DialogFactory.paintItemFrame(arg1, arg2, 13430527);
        break;
      // Paints row param1 into rect. Under the header flag, row 0 shows the label and current
      // path; other rows show a 16-pixel icon and the name 18 pixels in.
      case 1049606: {
        Painter g = (Painter)arg1;
        ClipRect rect = (ClipRect)arg2;
        g.setColor(0);
        int index = ((type & 0x10) == 16) ? (param1 - 1) : param1;

        if (param1 == 0 && (type & 0x10) == 16) {
          g.drawShadowedText(label + " " + currentDir.path, rect.x + 3, rect.y + (rect.height - Fonts.fontHeight) / 2, rect.width - 3, 0);
        } else {
          FilePath file = (FilePath)items.elementAt(index);

          if (file.directory) {
            g.drawImage(folderIcon, rect.x + 1, rect.y + rect.height / 2 - 8, 20);
          } else {
            
            int i = file.path.indexOf(".", index);
            if (i != -1) {
              String ext = file.path.substring(i).toLowerCase();
              // Image extensions use the mailIcon cell at x 32, text and web documents the one at
              // x 112, and everything else x 128.
              if (".jpg".equals(ext) || ".png".equals(ext) || ".jpeg".equals(ext) || ".pjpeg".equals(ext) || ".gif".equals(ext)) {
                g.drawRegion(ThemeImages.mailIcon, 32, 0, 16, 16, 0, rect.x + 1, rect.y + rect.height / 2 - 8, 20);
              } else if (".txt".equals(ext) || ".pdf".equals(ext) || ".htm".equals(ext) || ".html".equals(ext)) {
                g.drawRegion(ThemeImages.mailIcon, 112, 0, 16, 16, 0, rect.x + 1, rect.y + rect.height / 2 - 8, 20);
              } else {
                g.drawRegion(ThemeImages.mailIcon, 128, 0, 16, 16, 0, rect.x + 1, rect.y + rect.height / 2 - 8, 20);
              } 
            } else {
              g.drawRegion(ThemeImages.mailIcon, 128, 0, 16, 16, 0, rect.x + 1, rect.y + rect.height / 2 - 8, 20);
            } 
          } 
          g.drawShadowedText(file.getFile(), rect.x + 18, rect.y + (rect.height - Fonts.fontHeight) / 2, rect.width - 18, 0);
        } 
        break;
      }
      default:
        return super.handleEvent(id, param1, param2, param3, arg1, arg2, arg3);
    } 
    return 0;
  }

  private void showSaveForm() {
    // Laid out at this screen's size before it becomes the background, so it can paint at once.
    saveForm = new PromptScreen(owner, this, "Save to ");
    saveForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
    background = saveForm;
  }

  private void showSaveBrowser() {
    // The nested browser is three rows high, anchored to the bottom, shows the label in its header
    // row, and is filled by init.
    saveBrowser.label = "Save to ";
    saveBrowser.visibleRows = 3;
    saveBrowser.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
    saveBrowser.init();
    background = saveBrowser;
  }

  /**
   * Lists path's children with the flag from bit 0x1 and selects the first item (row 1 after a
   * header row, scrolled to the top). The menu is then set: none at the root, all options when
   * there are items, only New folder when the folder is empty. An IOException from listChildren
   * reaches the caller before items changes.
   */
  private void loadDirectory(FilePath path) throws IOException {
    boolean jsr75 = ((type & 0x1) == 1);
    items = fileSystem.listChildren(path, true, jsr75);
    if (items.size() == 0) {
      itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
    } else if ((type & 0x10) == 16) {
      itemList.topIndex = 0;
      itemList.handleEvent(1049609, 1, 0, 0, null, null, null);
    } else {
      itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
    } 

    if ("/".equals(path.path)) {
      data.setItems((MenuItem)null);
    } else if (items.size() > 0) {
      data.setItems(optionsMenu);
    } else {
      data.setItems(newFolderMenu);
    } 
  }

  /**
   * currentDir and copySource become copies of path, and its children are listed.
   */
  public final void navigateTo(FilePath path) {
    currentDir = new FilePath(path);
    copySource = new FilePath(path);
    reloadItems(type, copySource);
  }

  /**
   * Resets to the root; a browser with both 0x10 and 0x1 set lists with list(true), others list
   * the roots.
   */
  public final void init() {
    currentDir = new FilePath("", "/");
    currentDir.fileSystem = fileSystem;
    copySource = new FilePath(currentDir);
    reloadItems(type, null);
  }

  /**
   * Fills items from copySource's children when it is given, else from list or listRoots, then
   * selects row 0. Failures show a dialog and are not thrown.
   */
  private void reloadItems(int type, FilePath copySource) {
    try {
      if (copySource != null) {
        boolean jsr75 = ((type & 0x11) == 17);
        items = fileSystem.listChildren(copySource, true, jsr75);
      } else if ((type & 0x11) == 17) {
        items = fileSystem.list(true);
      } else {
        items = fileSystem.listRoots();
      } 
      itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
    } catch (Exception xe) {
      pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "Access denied, cannot execute command"));
    } 
  }

  static {
    // Loaded once and shared by every browser.
    folderIcon = AppUtils2.createImage("/ft.fldr.png");
  }
}
