/*
 * Supplies Swing icons, display names and file-type descriptions for local files and transfer
 * entries, and also switches the look and feel and finds a component's parent frame. Each lookup
 * asks the shared JFileChooser on Mac and the FileSystemView on other systems, then stores the
 * answer in one of three static HashMaps. The keys are an absolute path, an extension, or a fixed
 * word such as "COMPUTER", "home" or "dir", and nothing here removes an entry, so the first answer
 * for a key is kept for the life of the class. Names that need not exist locally are checked by
 * making an empty file under the user's home through fileInHome, querying it, and deleting it if
 * this call created it.
 */
package unlimited.core.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeCellRenderer;

import unlimited.fc.client.transfer2.FileEntry;

public class SwingUiHelper {

    /**
     * Each short name below pairs with the class name that setLookAndFeel installs when it is
     * given that name, in any letter case.
     */
    public static final String WINDOWS_NAME = "Windows";
    public static final String WINDOWS_LAF_CLASS = "com.jgoodies.looks.windows.WindowsLookAndFeel";

    public static final String PLASTIC_NAME = "Plastic";
    public static final String PLASTIC_LAF_CLASS = "com.jgoodies.looks.plastic.PlasticLookAndFeel";

    public static final String PLASTIC3D_NAME = "Plastic3D";
    public static final String PLASTIC3D_LAF_CLASS = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";

    public static final String PLASTICXP_NAME = "PlasticXP";
    public static final String PLASTICXP_LAF_CLASS = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";

    public static final String METAL_NAME = "Metal";
    public static final String METAL_LAF_CLASS = "javax.swing.plaf.metal.MetalLookAndFeel";

    public static final String BASIC_NAME = "Basic";
    public static final String BASIC_LAF_CLASS = "javax.swing.plaf.basic.BasicLookAndFeel";

    public static final String NIMBUS_NAME = "Nimbus";
    public static final String NIMBUS_LAF_CLASS = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
    
    private static final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    /**
     * Shared by several methods, so a path key written by getFileIcon is read back by
     * getFileSystemIcon and the reverse, and an extension key is shared by getFileIcon,
     * getEntryIcon and getIconByName.
     */
    private static final HashMap<String, Icon> iconCache = new HashMap<String, Icon>();
    private static final HashMap<String, String> displayNameCache = new HashMap<String, String>();
    private static final HashMap<String, String> typeCache = new HashMap<String, String>();
    /**
     * Fetched once at class load, so it holds the defaults table of the look and feel active at
     * that moment; setLookAndFeel installs a new table, and the icons read from this field still
     * come from the old one.
     */
    private static final UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
    private static final JFileChooser fileChooser = new JFileChooser();
    
    /**
     * The search starts at the component's parent, so a Frame passed in is not returned for
     * itself; the result is null when no ancestor is a Frame.
     */
    public static Frame getParentFrame(Component component){
    	Container parent = component.getParent();
    	while(parent != null && !(parent instanceof Frame)){
    		parent = parent.getParent();
    	}
    	return (Frame) parent;
    }

    /**
     * A string that matches none of the known names is passed on as a class name. Any failure,
     * including a null argument, which throws inside the try, is printed and falls back to the
     * system look and feel.
     */
    public static void setLookAndFeel(String laf) {
        try {
            if(laf.equalsIgnoreCase(METAL_NAME)) {
                UIManager.setLookAndFeel(METAL_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(BASIC_NAME)) {
                UIManager.setLookAndFeel(BASIC_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(WINDOWS_NAME)) {
                UIManager.setLookAndFeel(WINDOWS_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(PLASTIC_NAME)) {
                UIManager.setLookAndFeel(PLASTIC_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(PLASTIC3D_NAME)) {
                UIManager.setLookAndFeel(PLASTIC3D_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(PLASTICXP_NAME)) {
                UIManager.setLookAndFeel(PLASTICXP_LAF_CLASS);
            } else if(laf.equalsIgnoreCase(NIMBUS_NAME)) {
                UIManager.setLookAndFeel(NIMBUS_LAF_CLASS);
            } else {
                UIManager.setLookAndFeel(laf);
            }
        } catch(Exception e) {
            e.printStackTrace();
            setSystemLookAndFeel();
        }
    }

    /**
     * The absolute path is checked first; on a miss, a directory is queried and cached by path
     * alone. A file is looked up by extension and then also cached by path. For example, for a.txt
     * and then b.txt, the first call queries the system and stores both the extension and the
     * path, while the second call hits the extension and only adds its own path. A file with an
     * empty extension never reads the extension key, so each such file is queried once.
     */
    public static Icon getFileIcon(File file) {
        Icon icon = null;
        if(iconCache.containsKey(file.getAbsolutePath())) {
            icon = iconCache.get(file.getAbsolutePath());
        } else {
            if(FileUtils.isDirectory(file)) {
                if(SystemHelper.isMac()) {
                    icon = fileChooser.getIcon(file);
                } else {
                    icon = fileSystemView.getSystemIcon(file);
                }
                iconCache.put(file.getAbsolutePath(), icon);
            } else {
                String extension = StringHelper.getExtension(file.getName());
                if(!extension.equals("") && iconCache.containsKey(extension)) {
                    icon = iconCache.get(extension);
                } else {
                    if(SystemHelper.isMac()) {
                        icon = fileChooser.getIcon(file);
                    } else {
                        icon = fileSystemView.getSystemIcon(file);
                    }
                    // These types carry per-file icons, so they are not cached by extension
                    if(!extension.equals(".exe") && !extension.equals(".lnk") && !extension.equals(".ico") && !extension.equals(".cur") && !extension.equals(".app")) {
                        iconCache.put(extension, icon);
                    }
                }
                iconCache.put(file.getAbsolutePath(), icon);
            }
        }
        return icon;
    }

    public static Icon getComputerIcon() {
        Icon icon = null;
        if(iconCache.containsKey("COMPUTER")) {
            icon = iconCache.get("COMPUTER");
        } else {
            if(SystemHelper.isMac()) {
                icon = lookAndFeelDefaults.getIcon("FileView.computerIcon");
            } else {
                // On systems other than Mac, this takes the icon of whatever the file system view
                // reports as the parent of the c: root.
                icon = fileSystemView.getSystemIcon(fileSystemView.getParentDirectory(new File("c:/")));
            }
            iconCache.put("COMPUTER", icon);
        }
        return icon;
    }

    /**
     * A ".." entry gives an empty string. Every directory shares the one "DIRECTORY" description,
     * which is taken from the parent of the user's home. A file is described by its extension,
     * with the first result cached.
     */
    public static String getEntryTypeDescription(FileEntry entry) {
        if(!entry.getPath().equals("..")) {
            String type = "";
            if(FileUtils.isDirectory(entry)) {
                if(typeCache.containsKey("DIRECTORY")) {
                    type = typeCache.get("DIRECTORY");
                } else {
                    type = fileChooser.getTypeDescription(new File(System.getProperty("user.home")).getParentFile());
                    typeCache.put("DIRECTORY", type);
                }
            } else {
                String extension = StringHelper.getExtension(entry.getPath());
                if(typeCache.containsKey(extension)) {
                    type = typeCache.get(extension);
                } else {
                    // Create a temporary file of the same name to query its type
                    File f;
                    boolean created;
                    try {
                        f = fileInHome(entry.getPath());
                        created = f.createNewFile();
                    } catch(IOException e) {
                        e.printStackTrace();
                        return "";
                    }
                    type = fileChooser.getTypeDescription(f);
                    // When the file already existed, created is false and the file is left in
                    // place.
                    if(created) {
                        f.delete();
                    }
                    typeCache.put(extension, type);
                }
            }
            return type;
        }
        return "";
    }

    /**
     * Unlike getEntryTypeDescription, this caches directories per absolute path, so two folders
     * may get different descriptions. Files are still cached by extension.
     */
    public static String getFileTypeDescription(File file) {
        if(!file.getName().equals("..")) {
            String type = "";
            if(FileUtils.isDirectory(file)) {
                fileSystemView.getSystemTypeDescription(file);
                if(typeCache.containsKey(file.getAbsolutePath())) {
                    type = typeCache.get(file.getAbsolutePath());
                } else {
                    type = fileChooser.getTypeDescription(file);
                    typeCache.put(file.getAbsolutePath(), type);
                }
            } else {
                String extension = StringHelper.getExtension(file.getName());
                if(typeCache.containsKey(extension)) {
                    type = typeCache.get(extension);
                } else {
                    type = fileChooser.getTypeDescription(file);
                    typeCache.put(extension, type);
                }
            }
            return type;
        }
        return "";
    }

    /**
     * The cache is consulted first. On systems other than Mac, an ordinary file or folder just
     * uses its own name and is not cached. Roots, and every file on Mac, are asked of the system
     * and cached.
     */
    public static String getDisplayName(File file) {
        String name;
        if(displayNameCache.containsKey(file.getAbsolutePath())) {
            name = displayNameCache.get(file.getAbsolutePath());
        } else if(!FileUtils.isRoot(file) && !SystemHelper.isMac()) {
            name = file.getName();
        } else {
            if(SystemHelper.isMac()) {
                name = fileChooser.getName(file);
            } else {
                name = fileSystemView.getSystemDisplayName(file);
                // A root such as "/" has an empty getName, so when the system display name is also
                // empty the absolute path "/" becomes the name.
                if(name.equals("")) {
                    name = file.getName();
                }
                if(name.equals("")) {
                    name = file.getAbsolutePath();
                }
            }
            displayNameCache.put(file.getAbsolutePath(), name);
        }
        return name;
    }

    public static Icon getHomeIcon() {
        Icon icon = null;
        if(iconCache.containsKey("home")) {
            icon = iconCache.get("home");
        } else {
            if(SystemHelper.isMac()) {
                icon = fileChooser.getIcon(new File(System.getProperty("user.home")));
            } else {
                // Going through getFileIcon also stores the home folder under its absolute path,
                // in addition to the "home" key.
                icon = getFileIcon(new File(System.getProperty("user.home")));
            }
            iconCache.put("home", icon);
        }
        return icon;
    }

    public static Icon getFloppyIcon() {
        Icon icon = null;
        // The fixed a: root path is used as the cache key.
        File file = new File("a:\\");
        if(iconCache.containsKey(file.getAbsolutePath())) {
            icon = iconCache.get(file.getAbsolutePath());
        } else {
            icon = fileSystemView.getSystemIcon(file);
            iconCache.put(file.getAbsolutePath(), icon);
        }
        return icon;
    }

    public static Icon getFileSystemIcon(File file) {
        Icon fsIcon = null;
        if(iconCache.containsKey(file.getAbsolutePath())) {
            fsIcon = iconCache.get(file.getAbsolutePath());
        } else {
            if(SystemHelper.isMac()) {
                fsIcon = fileChooser.getIcon(file);
            } else {
                fsIcon = fileSystemView.getSystemIcon(file);
            }
            iconCache.put(file.getAbsolutePath(), fsIcon);
        }
        return fsIcon;
    }

    /**
     * A new renderer is built on each call, so the icon follows the current look and feel and is
     * not cached.
     */
    public static Icon getTreeOpenIcon() {
        return (new DefaultTreeCellRenderer()).getDefaultOpenIcon();
    }

    /**
     * The icon is cached under "dir", the same key getEntryIcon uses for directories, so whichever
     * method runs first decides the icon both return.
     */
    public static Icon getDirectoryIcon() {
        Icon icon = null;
        if(iconCache.containsKey("dir")) {
            icon = iconCache.get("dir");
        } else {
            // Create a temporary directory to query its icon
            File dirPath = new File(System.getProperty("user.home"), "abc123");
            dirPath.mkdir();
            if(SystemHelper.isMac()) {
                icon = fileChooser.getIcon(dirPath);
            } else {
                icon = fileSystemView.getSystemIcon(dirPath);
            }
            dirPath.delete();
            iconCache.put("dir", icon);
        }
        return icon;
    }

    /**
     * This and the next three getters read from the defaults captured at class load, and nothing
     * is cached.
     */
    public static Icon getTreeExpandedIcon() {
        return lookAndFeelDefaults.getIcon("Tree.expandedIcon");
    }

    public static Icon getTreeCollapsedIcon() {
        return lookAndFeelDefaults.getIcon("Tree.collapsedIcon");
    }

    public static Icon getUpFolderIcon() {
        return lookAndFeelDefaults.getIcon("FileChooser.upFolderIcon");
    }

    public static Icon getNewFolderIcon() {
        return lookAndFeelDefaults.getIcon("FileChooser.newFolderIcon");
    }

    /**
     * Mac uses the Desktop folder under user.home, and other systems use the path that
     * SystemHelper reports; getDocumentsIcon below follows the same pattern.
     */
    public static Icon getDesktopIcon() {
        Icon icon = null;
        if(iconCache.containsKey("DESKTOP")) {
            icon = iconCache.get("DESKTOP");
        } else {
            if(SystemHelper.isMac()) {
                icon = fileChooser.getIcon(new File(System.getProperty("user.home") + "/Desktop"));
            } else {
                icon = fileSystemView.getSystemIcon(new File(SystemHelper.getDesktopDir()));
            }
            iconCache.put("DESKTOP", icon);
        }
        return icon;
    }

    public static Icon getDocumentsIcon() {
        Icon icon = null;
        if(iconCache.containsKey("DOCUMENTS")) {
            icon = iconCache.get("DOCUMENTS");
        } else {
            if(SystemHelper.isMac()) {
                icon = fileChooser.getIcon(new File(System.getProperty("user.home") + "/Documents"));
            } else {
                icon = fileSystemView.getSystemIcon(new File(SystemHelper.getMyDocumentsDir()));
            }
            iconCache.put("DOCUMENTS", icon);
        }
        return icon;
    }

    /**
     * This is queried on every call with no cache.
     */
    public static Icon getSpecialFolderIcon() {
        return fileSystemView.getSystemIcon(new File(SystemHelper.getNetHoodDir()));
    }

    /**
     * Directories get the icon of the parent of the user's home, stored under "dir". Files are
     * looked up by extension through a temporary file. Unlike getEntryTypeDescription, an
     * IOException from fileInHome or createNewFile reaches the caller here.
     */
    public static Icon getEntryIcon(FileEntry entry) throws IOException {
        Icon icon = null;
        if(FileUtils.isDirectory(entry)) {
            if(iconCache.containsKey("dir")) {
                icon = iconCache.get("dir");
            } else {
                icon = fileSystemView.getSystemIcon(new File(System.getProperty("user.home")).getParentFile());
                iconCache.put("dir", icon);
            }
        } else {
            String key = StringHelper.getExtension(entry.getPath());
            if(iconCache.containsKey(key)) {
                icon = iconCache.get(key);
            } else {
                File f = fileInHome(entry.getPath());
                boolean created = f.createNewFile();
                icon = fileSystemView.getSystemIcon(f);
                if(created) {
                    f.delete();
                }
                iconCache.put(key, icon);
            }
        }
        return icon;
    }

    /**
     * This works like getEntryIcon for files but uses the chooser on Mac; a name with an extension
     * already cached never touches the disk.
     */
    public static Icon getIconByName(String path) throws IOException {
        Icon icon = null;
        String key = StringHelper.getExtension(path);
        if(iconCache.containsKey(key)) {
            icon = iconCache.get(key);
        } else {
            File f = fileInHome(path);
            boolean created = f.createNewFile();
            if(SystemHelper.isMac()) {
                icon = fileChooser.getIcon(f);
            } else {
                icon = fileSystemView.getSystemIcon(f);
            }
            if(created) {
                f.delete();
            }
            iconCache.put(key, icon);
        }
        return icon;
    }

    /**
     * Both paths are made canonical, which resolves ".." and links, and the home prefix gets a
     * trailing separator before the check. For example, with home /home/al, the path "../alice/x"
     * becomes /home/alice/x, which does not start with "/home/al/" and is rejected. An empty path
     * resolves to home itself and is rejected too.
     */
    private static File fileInHome(String path) throws IOException {
        File home = new File(System.getProperty("user.home"));
        File f = new File(home, path);
        String base = home.getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if(!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Path is outside the home directory: " + path);
        }
        return f;
    }

    /**
     * A look and feel that fails to load is silently ignored, and the current one stays.
     */
    public static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            /* LAF cannot be set */
        }
    }

    public static void setCrossPlatformLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch(Exception e) {
            /* LAF cannot be set */
        }
    }

    /**
     * This does nothing on Mac, so the isMac test inside never holds. Elsewhere the system look
     * and feel is chosen only on Windows when isJavaAbove1610 is true, and every other case gets
     * the cross-platform one.
     */
    public static void applyDefaultLookAndFeel(){
        if(!SystemHelper.isMac()){
            try{
                if(SystemHelper.isJavaAbove1610() && (SystemHelper.isWindows() || SystemHelper.isMac())){
                    setSystemLookAndFeel();                
                }else{
                    setCrossPlatformLookAndFeel();                
                }
            }catch(Exception e){
                //Do nothing
            }
        }       
    }
}
