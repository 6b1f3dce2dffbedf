package org.renveno.gui;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * File chooser backed by a plain java.io.File based view instead of the platform view. Names,
 * icons and roots come from File and the look and feel.
 */
class AlternativeFileChooser extends JFileChooser {
    
    // Constructor
    AlternativeFileChooser(String path){
        // Uses a view with no default folder, so its getDefaultDirectory returns the working
        // directory ".".
        super(path, new AlternativeFileSystemView());
    }
    
    /** A plain file system view. */
    private static class AlternativeFileSystemView extends FileSystemView {
        
        
        /* Members */
        
        /** Default folder. */
        private File mDefaultFolder;
        
        /* Constructors */
        
        /** Constructor. */
        AlternativeFileSystemView(){
            this(null);
        }
        
        /** Constructor.
         * @param default_folder Default folder */
        AlternativeFileSystemView(File default_folder){
            mDefaultFolder=default_folder;
        }
        
        /* Public methods */
        
        /**
         * Overriden method.
         * @param containingDir Containing directory.
         * @throws java.io.IOException In case of I/O failure.
         * @return File object.
         */
        public File createNewFolder(File containingDir) throws IOException {
            String new_filer_name = UIManager.getString("FileChooser.other.newFolder");
            if(containingDir == null){
                throw new IOException("Containing folder is null");
            }
            File folder = null;
            // Tries the bare name first, then the name with 2 up to 999 appended. For example, if
            // "New Folder" and "New Folder2" exist, it creates "New Folder3". After 999 taken
            // names it throws.
            for(int index = 1; index < 1000; index++) {
                if(index == 1){
                    folder = createFileObject(containingDir, new_filer_name);
                } else{
                    folder = createFileObject(containingDir, new_filer_name + String.valueOf(index));
                }
                if(!folder.exists()){
                    folder.mkdirs();
                    return folder;
                }
            }
            throw new IOException("Cannot generate new folder name");
        }
        
        /** Overriden method.
         * @return Default folder.
         */
        public File getDefaultDirectory(){
            // A null default folder means the current working directory.
            if (mDefaultFolder == null){
                return new File(".");
            } else {
                return mDefaultFolder;
            }
        }
        
        /**
         * Overriden method.
         * @param f File object.
         * @return System display name for the given file.
         */
        public String getSystemDisplayName(File f) {
            if (f == null){
                return null;
            }
            // A root has no name part, so roots are shown by their absolute path and all other
            // files by their last name part.
            if (isRoot(f)) {
                return f.getAbsolutePath();
            } else {
                return f.getName();
            }
        }
        
        /**
         * Overriden method.
         * @param f File object.
         * @return System icon for the given file.
         */
        public Icon getSystemIcon(File f) {
            if (f == null){
                return null;
            }
            // Icons come from the look and feel defaults, with one icon for every directory and
            // one for every other file.
            if (f.isDirectory()) {
                return UIManager.getIcon("FileView.directoryIcon");
            } else {
                return UIManager.getIcon("FileView.fileIcon");
            }
        }
        
        /**
         * Overriden method.
         * @param folder Folder.
         * @param file File.
         * @return True if folder is parent of file.
         */
        public boolean isParent(File folder, File file) {
            if ((folder==null)||(file==null)){
                return false;
            }
            // True only for the direct parent. File.equals compares paths, so two spellings of the
            // same folder do not match.
            return folder.equals(file.getParentFile());
        }
        
        /**
         * Overriden method.
         * @param parent Parent.
         * @param file File.
         * @return Child.
         */
        public File getChild(File parent, String file){
            return createFileObject(parent, file);
        }
        
        /**
         * Overriden method.
         * @param f File object.
         * @return True if a file system object.
         */
        public boolean isFileSystem(File f){
            // Every File is treated as a file system object, which also affects
            // getParentDirectory.
            return true;
        }
        
        /**
         * Overriden method.
         * @param dir Directory.
         * @return True if root.
         */
        public boolean isFileSystemRoot(File dir){
            return isRoot(dir);
        }
        
        /**
         * Overriden method.
         * @param dir Directory.
         * @return False
         */
        public boolean isComputerNode(File dir){
            // This view has no computer nodes.
            return false;
        }
        
        /** Overriden method.
         * @return Roots.
         */
        public File[] getRoots(){
            return File.listRoots();
        }
        
        /**
         * Overriden method.
         * @param dir Parent directory.
         * @param useFileHiding If hidden files are left out of the listing.
         * @return Array of files in the given parent directory.
         */
        public File[] getFiles(File dir, boolean useFileHiding){
            // dir must not be null. If listFiles returns null (not a directory or an I/O error),
            // the result is an empty array.
            Vector files = new Vector();
            File[] names = dir.listFiles();
            if(names != null){
                for(int i = 0; i < names.length; i++){
                    // If the thread is interrupted, the files gathered so far are returned.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    File f = names[i];
                    if (useFileHiding){
                        if (!isHiddenFile(f)){
                            files.addElement(f);
                        }
                    } else {
                        files.addElement(f);
                    }
                }
            }
            return (File[])files.toArray(new File[files.size()]);
        }
        
        /**
         * Overriden method.
         * @param dir Directory.
         * @return Parent directory.
         */
        public File getParentDirectory(File dir){
            // Returns null for a null or nonexistent dir, or one with no parent. A parent that
            // does not exist and has no parent of its own is wrapped by createFileSystemRoot.
            if (dir != null && dir.exists()){
                File parent = dir.getParentFile ();
                if (parent != null){
                    if (isFileSystem (parent)) {
                        File file = parent;
                        if (file != null) {
                            if (!file.exists ()) {
                                if (parent.getParentFile () == null || !isFileSystem (parent.getParentFile ()))
                                    file = createFileSystemRoot (file);
                            }
                        }
                        return file;
                    } else {
                        return parent;
                    }
                }
            }
            return null;
        }
        
    }
}
