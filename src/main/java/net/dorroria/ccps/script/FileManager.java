package net.dorroria.ccps.script;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.StringUtils;

/**
 * FileManager can be used in a JavaScript program to access the files
 * available to the application.
 */
public class FileManager {

    private static final Logger LOG = LoggerFactory.IMPL;

    @ScriptCallable
    public static boolean fileHasBeenDownloaded(String urlStr) {
        String[] splitStrs = urlStr.split("/");
        String filePath = EnvironmentFactory.getFilesDirectory().getAbsolutePath();
        return FileDownloader.isFileExists(filePath + File.separator + splitStrs[splitStrs.length - 1]);
    }

    /**
     * Flag file as already downloaded, for now compare file size.
     *
     * @param fileName Name of the file in the files directory
     * @param fileSize Expected size of the file
     * @return true if the file exists and its size matches
     */
    @ScriptCallable
    public static boolean fileHasBeenDownloaded(String fileName, Long fileSize) {
        String filePath = EnvironmentFactory.getFilesDirectory().getAbsolutePath();
        filePath = filePath + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            String fileASizeStr = StringUtils.generateFileSizeString(fileSize);
            String fileBSizeStr = StringUtils.generateFileSizeString(file.length());
            if (fileASizeStr.equals(fileBSizeStr)) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    public static boolean fileDirectoryContainsSufficientSpace(Long size) {
        boolean result = true;
        if (size != null && size > 0) { // When size = -1 that size is unknown
            long externalFilesFreeSpace = EnvironmentFactory.getFilesDirectory().getFreeSpace();
            if (size > externalFilesFreeSpace) {
                result = false;
            }
        }
        return result;
    }

    public static String generateNewFileName(final String name) {
        int dot = name.lastIndexOf(".");
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    public static File copyFile(final String filePath, final String newName) {
        File file = null;
        if (filePath != null) {
            File srcFile = new File(filePath);
            file = getFile(newName);
            copyFile(srcFile, file);
        }
        return file;
    }

    /**
     * Copies a file to the given directory. If the directory doesn't already exist, it will be created.
     *
     * @param sourceFile  Path of the file to copy
     * @param destDirPath Path of the directory to which to copy the file
     */
    @ScriptCallable
    public static void copyFileToDirectory(String sourceFile, String destDirPath) {

        if (sourceFile.startsWith("file://")) {
            sourceFile = sourceFile.replace("file://", "");
        }

        File src = new File(sourceFile);
        if (src.isFile()) {
            File destDir = new File(destDirPath);
            if (!destDir.isDirectory()) {
                destDir.mkdirs();
            }
            copyFileToDirectory(src, destDir);
        }
    }

    /**
     * Copy the given source file into the given destination directory.
     *
     * @param srcFile The file to copy.
     * @param dstDir  The destination directory.
     */
    @ScriptCallable
    public static void copyFileToDirectory(File srcFile, File dstDir) {
        File dstFile = new File(dstDir, srcFile.getName());
        copyFile(srcFile, dstFile);
    }

    /**
     * Move a file to the given destination file. The destination file will be overwritten. If the move fails for some reason, e.g.,
     * source and destination are on different drives, then the file will be copied to the destination.
     *
     * @param srcFile The file to move.
     * @param dstFile The destination file.
     * @return The destination file.
     */
    @ScriptCallable
    public static File moveFileToFile(File srcFile, File dstFile) {
        if (dstFile.exists()) {
            if (!dstFile.delete()) {
                LOG.error(FileManager.class, "Unable to delete file " + dstFile.getName());
            }
        }
        if (!srcFile.renameTo(dstFile)) {
            copyFile(srcFile, dstFile);
            if (dstFile.exists()) {
                deleteFile(srcFile);
            }
        }
        return dstFile;
    }

    /**
     * Move the given source file into the given destination directory.
     *
     * @param srcFile The file to copy.
     * @param dstDir  The destination directory.
     * @return The destination file.
     */
    @ScriptCallable
    public static File moveFileToDirectory(File srcFile, File dstDir) {
        return moveFileToDirectory(srcFile, dstDir, srcFile.getName());
    }

    /**
     * Move the given source file into the given destination directory, renaming it to be the given destination name.
     *
     * @param srcFile The file to move.
     * @param dstDir  The destination directory.
     * @param dstName The destination file name.
     * @return The destination file.
     */
    @ScriptCallable
    public static File moveFileToDirectory(File srcFile, File dstDir, String dstName) {
        dstDir.mkdirs();
        File dstFile = new File(dstDir, dstName);
        return moveFileToFile(srcFile, dstFile);
    }

    /**
     * Make a directory at the given location if it does not already exist.
     *
     * @param directory The path to the directory to create.
     */
    @ScriptCallable
    public static void makeDirectory(String directory) {
        if (directory != null) {
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
    }

    /**
     * Copy a file. If the source is a directory, its contents are copied recursively.
     *
     * @param sourceFile      The file or directory to copy.
     * @param destinationFile The destination file or directory.
     */
    @ScriptCallable
    public static void copyFile(File sourceFile, File destinationFile) {

        if (sourceFile.isDirectory()) {
            destinationFile.mkdirs();
            File[] children = sourceFile.listFiles();
            if (children == null) {
                LOG.error(FileManager.class, "Unable to list directory " + sourceFile);
                return;
            }
            for (File f : children) {
                copyFile(f, new File(destinationFile, f.getName()));
            }
            return;
        }

        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;

        try {
            in = new BufferedInputStream(new FileInputStream(sourceFile));
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            copied = copyFile(in, out);
            out.flush();
        } catch (IOException e) {
            copied = false;
            LOG.error(FileManager.class, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) { }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    copied = false;
                }
                if (!copied) {
                    destinationFile.delete();
                }
            }
        }
    }

    public static boolean copyFile(InputStream in, OutputStream out) {
        boolean result = false;
        try {
            byte[] buf = new byte[128 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            result = true;
        } catch (IOException e) {
            LOG.warn(FileManager.class, "Failed to copy file", e);
        }
        return result;
    }

    /**
     * Renames a file in the files directory; logs a warning if the rename fails.
     *
     * @param currentName The current file name
     * @param newName     The new file name
     * @return The absolute path of the new file
     */
    public static String renameFile(String currentName, String newName) {

        File fromFile = new File(EnvironmentFactory.getFilesDirectory(), currentName);
        File toFile = new File(EnvironmentFactory.getFilesDirectory(), newName);
        if (!fromFile.renameTo(toFile)) {
            LOG.warn(FileManager.class, "Failed to rename file " + fromFile + " to " + toFile);
        }
        return toFile.getAbsolutePath();
    }

    @ScriptCallable
    public static byte[] readFile(final File file) {
        byte b[] = null;
        FileInputStream in = null;
        try {
            long fileLength = file.length();
            if (fileLength > Integer.MAX_VALUE) {
                throw new IOException("The file is too big");
            }
            b = new byte[(int) fileLength];

            in = new FileInputStream(file);
            int bytesRead = 0;
            while (bytesRead < b.length) {
                int bytesRemaining = b.length - bytesRead;
                int numRead = in.read(b, bytesRead, bytesRemaining);
                if (numRead < 0) {
                    break;
                }
                bytesRead += numRead;
            }
            if (bytesRead < b.length) {
                throw new IOException("The file was not completely read: " + file.getName());
            }
        } catch (final FileNotFoundException e) {
            b = null;
            LOG.warn(FileManager.class, "Failed to read file", e);
        } catch (final IOException e) {
            b = null;
            LOG.warn(FileManager.class, "Failed to read file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LOG.warn(FileManager.class, "Failed to close file", ex);
                }
            }
        }
        return b;
    }

    /**
     * Helper method to copy file content by content://
     *
     * @param url     The content URI to read from
     * @param newName The name of the new file in the files directory
     * @return The URI of the new file, or null if the copy failed
     */
    private static String copyData(final String url, final String newName) {
        File toFile = new File(EnvironmentFactory.getFilesDirectory(), newName);
        InputStream in = null;
        OutputStream os = null;
        try {
            in = EnvironmentFactory.openContentStream(url);
            os = new FileOutputStream(toFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            return toFile.toURI().toString();
        } catch (Exception e) {
            LOG.warn(FileManager.class, "Failed to copy file " + url + " to " + toFile, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LOG.error(FileManager.class, ex.getMessage(), ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    LOG.error(FileManager.class, ex.getMessage(), ex);
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public static String writeFile(String file, Object object) {
        File directory = EnvironmentFactory.getFilesDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return writeFile(new File(directory, file), object);
    }

    @ScriptCallable
    public static String writeTextFile(String filename, String text) {
        File directory = EnvironmentFactory.getFilesDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File finalFile = new File(directory, filename);
        FileOutputStream out = null;
        Writer writer = null;
        try {
            out = new FileOutputStream(finalFile);
            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(text);
            writer.flush();
        } catch (IOException ex) {
            LOG.warn(FileManager.class, "Failed to write text file", ex);
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) { }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) { }
            }

        }
        return finalFile.getAbsolutePath();
    }
    
    @ScriptCallable
    public static String writeFile(File file, Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (object instanceof Serializable) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(object);
                oos.flush();
                oos.close();
                bos.close();
            } catch (IOException ex) {
                LOG.errorShowAlert(FileManager.class, "Error trying to write object to byte array", ex);
                return null;
            }
        } else if (object instanceof Bitmap) {
            Bitmap cachedBitmap = (Bitmap) object;
            cachedBitmap.compress(Bitmap.Format.JPEG, 100, bos);
        } else {
            LOG.warn(FileManager.class, "Unable to write object of unsupported type to " + file);
            return null;
        }
        byte[] b = bos.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(b);
        } catch (FileNotFoundException ex) {
            LOG.errorShowAlert(FileManager.class, "Unable to open FileOutputStream", ex);
        } catch (IOException ex) {
            LOG.errorShowAlert(FileManager.class, "Unable to write file", ex);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) { }
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }
        return file.getAbsolutePath();
    }

    @ScriptCallable
    public static boolean deleteFile(String fileString) {
        boolean retVal = false;
        if (fileString != null) {
            if (fileString.startsWith("file://")) {
                String newString = fileString.replace("file://", "");
                retVal = new File(newString).delete();
            } else if (!EnvironmentFactory.getFilesDirectory().exists()) {
                LOG.warn(FileManager.class, "No directory found, therefore no files to delete");
            } else {
                retVal = new File(EnvironmentFactory.getFilesDirectory(), fileString).delete();
            }
        }
        return retVal;
    }

    @ScriptCallable
    public static void deleteFile(String fileDir, String fileName) {
        File dir = resolveDirectory(fileDir);
        if (!dir.exists()) {
            LOG.warn(FileManager.class, "No directory found, therefore no files to delete");
        } else {
            new File(dir, fileName).delete();
        }
    }

    /**
     * Deletes a file at an absolute path
     *
     * @param filePath The absolute path of the file
     */
    @ScriptCallable
    public static void deleteFileAtAbsolutePath(String filePath) {
        FileManager.deleteFile(new File(filePath));
    }

    /**
     * Deletes the given file.
     *
     * @param file The file to delete
     */
    @ScriptCallable
    public static void deleteFile(final File file) {
        file.delete();
    }

    /**
     * download file to directory with unique file name. file name is generated by a random UUID with '.p12' extension.
     *
     * @param fileLocation The URL of the file to download.
     * @param directory    The destination directory to use when saving the downloaded file.
     * @return The generated file name, or null if the download failed
     */
    @ScriptCallable
    public static String downloadFileToDirectory(String fileLocation, String directory) {
        String filename = UUID.randomUUID() + ".p12";
        return FileManager.downloadFileToDirectory(fileLocation, directory, filename);
    }

    /**
     * download file to directory
     *
     * @param fileLocation A file://, content:// or remote URL of the file
     * @param directory    The destination directory
     * @param filename     The destination file name
     * @return The file name, or null if the download failed
     */
    @ScriptCallable
    public static String downloadFileToDirectory(String fileLocation, String directory, String filename) {
        if (fileLocation.startsWith("file://")) {
            if (!FileManager.copyFile(fileLocation.replaceFirst("file://", ""), directory + "/" + filename).exists()) {
                filename = null;
            }
        } else if (fileLocation.startsWith("content://")) {
            if (FileManager.copyData(fileLocation, directory + "/" + filename) == null) {
                filename = null;
            }
        } else {
            try {
                FileDownloader.downloadFileFromUrl(fileLocation, directory, filename);
            } catch (Exception ex) {
                LOG.error(FileManager.class, ex.getMessage(), ex);
                filename = null;
            }
        }
        return filename;
    }

    /**
     * Given a directory relative to the files directory and the name of a file in that directory, return an absolute path to the file.
     *
     * @param directory Path of the directory, relative to the files directory
     * @param fileName  The name of the file
     * @return The absolute path, or null if either argument is null
     */
    @ScriptCallable
    public static String absoluteFileLocation(String directory, String fileName) {

        String fullFilePath = null;
        if (directory != null && fileName != null) {
            File fileDir = EnvironmentFactory.getFilesDirectory();
            File file = new File(fileDir.getAbsolutePath() + "/" + directory, fileName);
            fullFilePath = file.getAbsolutePath();
        }

        return fullFilePath;
    }

    /**
     * Get the absolute path to a file given the relative path name
     *
     * @param fileName A file: URI, an existing path, or a path relative to the files directory
     * @return The absolute path
     */
    @ScriptCallable
    public static String absoluteFileLocation(String fileName) {
        File file;
        if (fileName.startsWith("file:")) {
            file = new File(URI.create(fileName));
        } else {
            file = new File(fileName);
            if (!file.exists()) {
                file = new File(EnvironmentFactory.getFilesDirectory().getAbsolutePath() + "/" + fileName);
            }
        }
        return file.getAbsolutePath();
    }

    @ScriptCallable
    public static boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @ScriptCallable
    public static String getDirectoryFromFilePath(String filePath) {
        try {
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                File parentFile = new File(file.getParent());
                return parentFile.getAbsolutePath();
            }
        } catch (Exception e) {
            LOG.error(FileManager.class, "Failed to getDirectoryFromFilePath");
        }
        return null;
    }

    @ScriptCallable
    public static List<String> listFiles(String baseDirectory) {
        LinkedList<String> filesList = new LinkedList<String>();
        return listFiles(baseDirectory, filesList, false);
    }

    @ScriptCallable
    public static List<String> listFilesRecursive(String baseDirectory) {
        LinkedList<String> filesList = new LinkedList<String>();
        return listFiles(baseDirectory, filesList, true);
    }

    private static List<String> listFiles(String filePath, LinkedList<String> filesList, boolean recursive) {

        File curFile = new File(filePath);
        if (curFile.isDirectory()) {
            File files[] = curFile.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (recursive) {
                        listFiles(f.getAbsolutePath(), filesList, recursive);
                    } else {
                        filesList.add(f.getAbsolutePath());
                    }
                }
                return filesList;
            }
        } else {
            filesList.add(curFile.getAbsolutePath());
        }
        return filesList;
    }

    /**
     * Get a file in the files directory, creating its parent directories if needed.
     *
     * @param filename The file name, relative to the files directory
     * @return The file
     */
    public static File getFile(final String filename) {
        File file = new File(EnvironmentFactory.getFilesDirectory(), filename);
        if (file.getParentFile() != null && !file.getParentFile().isDirectory()) {
            file.getParentFile().mkdirs();
        }
        return new File(EnvironmentFactory.getFilesDirectory(), filename);
    }

    /**
     * Get a file given an absolute path
     *
     * @param filePath The absolute path
     * @return The file
     */
    @ScriptCallable
    public static File getAbsoluteFile(final String filePath) {
        return new File(filePath);
    }

    /**
     * Return a file relative to the given base directory.
     * @param basePath The base directory
     * @param filename The file name
     * @return The file
     */
    @ScriptCallable
    public static File getFile(final String basePath, final String filename) {
        return new File(basePath, filename);
    }

    /**
     * Returns the files directory.
     *
     * @return The files directory
     */
    public static File getFileDirectory() {
        return EnvironmentFactory.getFilesDirectory();
    }

    /**
     * Get a directory, creating it if it does not exist. Relative names are resolved against the files directory.
     *
     * @param folderName The directory name or absolute path
     * @return The directory
     */
    public static File getDirectory(String folderName) {
        File folderFile = resolveDirectory(folderName);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        return folderFile;
    }

    /**
     * A relative name is taken inside the files directory; nothing is created.
     */
    private static File resolveDirectory(String folderName) {
        File folderFile;
        if (!folderName.startsWith("/") && !folderName.contains(":")) {
            File baseDir = EnvironmentFactory.getFilesDirectory();
            folderFile = new File(baseDir, folderName);
        } else {
            folderFile = new File(folderName);
        }
        return folderFile;
    }

    @ScriptCallable
    public static File getDirectory(File fileDirectory, String filePath) {
        return new File(fileDirectory, filePath);
    }

    /**
     * Get a file's URI, the form should be something like file:///sdcard/...
     *
     * @param filename The file name, relative to the files directory
     * @return The file URI
     */
    @ScriptCallable
    public static String getFileURI(final String filename) {
        return "file://" + getFile(filename).getAbsolutePath();
    }

    @ScriptCallable
    public static List<String> getExternalStorageDirectories() {
        List<String> extStorageDirs = new LinkedList<String>();
        for (File extStorageDir : EnvironmentFactory.getAllExternalStorageDirectories()) {
            extStorageDirs.add(extStorageDir.getAbsolutePath());
        }
        return extStorageDirs;
    }

    @ScriptCallable
    public static String readTextFile(String fileName) {

        BufferedReader in = null;

        try {
            StringBuilder strBuilder = new StringBuilder();
            String str;
            File textFile = new File(fileName);
            
            if(!textFile.exists()) {
            	return null;
            }
            
            in = new BufferedReader(new FileReader(textFile));

            while ((str = in.readLine()) != null) {
                strBuilder.append(str + "\n");
            }

            return strBuilder.toString();

        } catch (Exception ex) {
            LOG.error(FileManager.class, "Failed to readTextFile", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioE) { }
            }
        }

        return null;
    }

    @ScriptCallable
    public static boolean fileExists(String file) {
        boolean result = false;
        if (file != null) {
            File f = new File(file);
            if (f.exists() && f.isFile()) {
                result = true;
            }
        }
        return result;
    }

    @ScriptCallable
    public static String getFileName(String filePath) {
        File f = new File(filePath);
        return f.getName();
    }

    /**
     * Deletes the non-hidden files in the files directory whose names start with the given prefix,
     * or all of them if the prefix is null.
     *
     * @param prefix - the file prefix.
     */
    public static void deleteFilesFromExternalDirectory(final String prefix) {
        File dir = EnvironmentFactory.getFilesDirectory();
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isHidden() || !file.isFile()) {
                    continue;
                }
                boolean deleteThis = false;
                if (prefix != null) {
                    if (file.getName().startsWith(prefix)) {
                        deleteThis = true;
                    }
                } else {
                    deleteThis = true;
                }
                if (deleteThis) {
                    file.delete();
                }
            }

        }
    }

    @ScriptCallable
    public static boolean deleteRecursiveAtAbsolutePath(String filePath) {
        return deleteRecursive(new File(filePath));
    }

    /**
     * Recursively traverses the directory and deletes all content.
     *
     * @param fileOrDirectory The file or directory to delete
     * @return true if everything was deleted
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                result = deleteRecursive(child);
                if (!result) {
                    return result;
                }
            }
        }
        result = fileOrDirectory.delete();
        if (!result) {
            LOG.warn(FileManager.class, "Failed to delete file: " + fileOrDirectory);
        }
        return result;
    }

    /**
     * Gets the thumbnail for the given file where the thumbnail file
     * is in the same directory as the given file. The thumbnail has
     * the same filename with "thumb_" concatenated to the beginning
     * of the filename.
     *
     * @param file The file
     * @return The thumbnail file or null if the file is null
     */
    public static File getThumbnailFile(File file) {
        return file != null ? new File(file.getParentFile(), "thumb_" + file.getName()) : null;
    }
}
