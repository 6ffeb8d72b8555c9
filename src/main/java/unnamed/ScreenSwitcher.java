/*
 * Switches between two file views for one host: a FileBrowser list over a file system, and a
 * PromptScreen that exists only when the FileConnection API reports version 1.0. view holds the
 * active one, and paint, key and pointer events go to it. Command 901 picks the JSR or RMS file
 * system, re-initialises the list and lays it out. Command 505 goes back to the prompt, or leaves
 * when there is none; 504 always leaves with backCode, and 506 passes menuCode to the host.
 */
package unnamed;

public final class ScreenSwitcher extends Screen {
    private Navigator host;

    private boolean fileApiSupported;

    public FileBrowser listView;
    private PromptScreen fileView;

    public Screen view;

    /**
     * Defaults for the codes sent to the host; the longer constructor overrides them.
     */
    private int menuCode = 506;
    private int backCode = 505;

    public ScreenSwitcher(MainCanvas context, Navigator host, String title, int optionValue,
                          int menuCode, int backCode) {

        // This constructor uses the menuCode and backCode values that are passed
        // in.
        this(context, host, title, optionValue);
        // Assigned after the delegated constructor runs, so they replace the defaults.
        this.menuCode = menuCode;
        this.backCode = backCode;
    }

    public ScreenSwitcher(MainCanvas context, Navigator host, String title, int optionValue) {
        super(context);

        this.host = host;
        listView = new FileBrowser(context, this, title, optionValue, RmsFileSystem.getInstance());
        listView.setLabel(title);
        // optionValue 194 gives -1 visible rows, any other value 3; the prompt view follows the
        // same rule.
        listView.setVisibleRows(optionValue == 194 ? -1 : 3);

        // Only the exact string 1.0 counts. A null or any other value leaves the list view alone,
        // over the RMS file system.
        fileApiSupported = "1.0".equals(System.getProperty("microedition.io.file.FileConnection.version"));
        if (fileApiSupported) {
            fileView = new PromptScreen(context, this, title);
            view = fileView;
            fileView.visibleRows = 2;
            if (optionValue == 194) {
                fileView.visibleRows = -1;
                return;
            }
        } else {
            view = listView;
        }
    }

    public final int handleEvent(int what, int arg0, int arg, int arg1, Object arg2, Object arg3, Object arg4) {
        int result = 0;

        switch (what) {
            case 101:
            case 108:
            case 1049089:
            case 1049090:
            case 1049091:
            case 1049345:
            case 1049346:
            case 1049347:
            case 1049348:
                view.handleEvent(what, arg0, arg, arg1, arg2, arg3, arg4);
                break;

            case 301:
                super.bounds.width = arg0;
                super.bounds.height = arg;
                // The prompt receives the raw layout event; the list gets one rebuilt from the
                // stored bounds.
                if (view != listView) {
                    view.handleEvent(what, arg0, arg, arg1, arg2, arg3, arg4);
                } else {
                    listView.handleEvent(301, super.bounds.width, super.bounds.height, 0, null, null, null);
                }
                break;

            case 1093638:
                switch (arg0) {
                    case 504:
                        host.handleEvent(1093638, backCode, 0, 0, null, null, null);
                        break;

                    case 505:
                        // Back from the list returns to the prompt when the file API exists;
                        // otherwise the host receives backCode.
                        if (fileApiSupported) {
                            view = fileView;
                        } else {
                            host.handleEvent(1093638, backCode, 0, 0, null, null, null);
                        }
                        break;

                    case 506:
                        host.handleEvent(what, menuCode, arg, arg1, arg2, arg3, arg4);
                        break;

                    case 901:
                        // An arg of 0 selects the device file system and any other value the RMS
                        // one. The list is re-initialised and laid out before it becomes visible.
                        if (arg == 0) {
                            listView.fileSystem = JsrFileSystem.getInstance();
                        } else {
                            listView.fileSystem = RmsFileSystem.getInstance();
                        }
                        listView.init();
                        view = listView;
                        view.handleEvent(301, super.bounds.width, super.bounds.height, 0, null, null, null);
                        break;

                    default:
                        break;
                }
                break;

            default:
                result = super.handleEvent(what, arg0, arg, arg1, arg2, arg3, arg4);
        }
        return result;
    }

    public final Object queryValue(int key, Object args) {
        switch (key) {
            case 1097737:
                // This key is answered by whichever view is active.
                return view.queryValue(key, args);

            default:
                return super.queryValue(key, args);
        }
    }

    /**
     * Resets to the starting view: the prompt receives command 1, or the list is re-initialised.
     */
    public final void init() {
        if (fileApiSupported) {
            view = fileView;
            fileView.handleEvent(1093638, 1, 0, 0, null, null, null);
        } else {
            listView.init();
            view = listView;
        }
    }
}
