/*
 * Maps relative paths onto a root directory and uses them to create, list, read, write, delete,
 * copy and zip files. Every relative path goes through resolve, which rejects any path containing
 * two dots in a row. It throws FileStoreException without declaring it, so callers may see it even
 * when their signature does not list it. Reading and listing log failures and return empty
 * results, while directory-creation failures in output, zip and copy paths surface as
 * FileStoreException.
 */
package storage;

import app.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import logging.Logger2;
import logging.LoggerFactory;

public class FileStore {

  public static class FileStoreException extends IOException {

    public FileStoreException(final String message) {
      super(message);
    }
  }

  private static final Logger2 log = LoggerFactory.getLogger(FileStore.class);

  private final String rootPath;

  public FileStore(final String rootPath) {
    this.rootPath = rootPath;
  }

  /**
   * mkdirs returns false both when creation fails and when the directory already exists, so this
   * log line cannot tell the two cases apart, and no error is raised.
   */
  public void ensureRootDir() {
    final var rootDir = new File(this.rootPath);
    if (!rootDir.mkdirs()) {
      log.info("failure or directory existed");
    }
  }

  public boolean ensureDir(final String dirPath) {
    final var dir = resolve(dirPath);

    // boolean exists() - Tests whether the file or directory denoted by this abstract pathname exists.
    // boolean mkdirs() - Creates the directory named by this abstract pathname, including any necessary but nonexistent parent directories.
    return dir.exists() || dir.mkdirs();
  }

  public File resolve(final String path) {
    // Matches any path containing two consecutive dots, so a/../b is rejected, and so is a plain
    // name like a..b.
    if (path.matches("^.*\\.\\..*$")) {
      // Thrown without a throws clause; callers such as delete() do not declare it
      throw sneakyThrow(new FileStoreException("invalid path " + path));
    }
    return new File(this.rootPath + File.separator + path);
  }

  public File[] listFiles(final String dirPath) {
    File[] files = new File[0];
    try {
      final var dir = resolve(dirPath);
      files = dir.isDirectory() ? dir.listFiles() : new File[]{};
      if (files == null) {
        files = new File[0];
      }
    } catch (final Exception ex) {
      // This also catches the exception that resolve throws for an invalid path, so such a path
      // yields an empty array and a warning.
      log.warn(ex.getMessage(), ex);
    }
    return files;
  }

  public OutputStream openOutputStream(final String filepath) throws FileNotFoundException, FileStoreException {
    final var file = resolve(filepath);

    // mkdirs 親ディレクトリ作成
    if (!(file.getParentFile().exists() || file.getParentFile().mkdirs())) {
      throw new FileStoreException("error mkdir for OutputStream.");
    }

    return new FileOutputStream(file);
  }

  /**
   * Reads the whole file into memory in 1 KB chunks. A missing file, an invalid path (its
   * FileStoreException is an IOException) or a read error is logged and returns an empty array,
   * just like an empty file.
   */
  public byte[] readBytes(final String filepath) {

    InputStream is = null;
    ByteArrayOutputStream baos = null;
    byte[] readBytes = new byte[0];

    int len = 0;
    byte[] buf = new byte[1024];

    try {
      is = new FileInputStream(resolve(filepath));
      baos = new ByteArrayOutputStream();
      while ((len = is.read(buf)) > 0) {
        baos.write(buf, 0, len);
      }
      baos.flush();
      readBytes = baos.toByteArray();
    } catch (final IOException e) {
      log.warn(e.getMessage(), e);
    } finally {
      StreamUtils.closeInput(is);
      StreamUtils.closeOutput(baos);
    }

    return readBytes;
  }

  public boolean delete(final String filepath) {
    return deleteRecursive(resolve(filepath));
  }

  /**
   * Deletes children depth-first before their directory, because File.delete fails on a non-empty
   * directory. A missing file counts as success. The result is false if any single delete fails,
   * though the remaining deletes are still attempted.
   */
  public boolean deleteRecursive(final File file) {
    boolean result = true;
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files != null) {
          for (File child : files) {
            result &= deleteRecursive(child);
          }
        }
      }

      if (!file.delete()) {
        log.error("failed to delete file or folder." + file.getAbsolutePath());
        result = false;
      }
    }
    return result;
  }

  /**
   * Writes <projectId>.zip into the directory filePath under the root, creating that directory
   * first, and returns the zip's absolute path.
   */
  public String createZip(String projectId, String filePath, File target) throws FileStoreException {
    if (!ensureDir(filePath)) {
      throw new FileStoreException("error mkdir for createZip.");
    }

    final var saveDir = resolve(filePath);
    final var zipParam = new ZipParameters();
    zipParam.setCompressionMethod(CompressionMethod.DEFLATE);
    zipParam.setCompressionLevel(CompressionLevel.NORMAL);
    zipParam.setIncludeRootFolder(false);
    // Entry names are relative to this folder. For example, target /d/shot stores /d/shot/a/x.mp4
    // as a/x.mp4, and a single-file target /d/x.mp4 is stored as x.mp4.
    String rootPath = target.isDirectory() ? target.getAbsolutePath() : target.getParentFile().getAbsolutePath();
    zipParam.setDefaultFolderPath(rootPath);

    final var zipFile = saveDir.getAbsoluteFile() + File.separator + projectId + ".zip";

    try (final var zos = new ZipFile(zipFile)) {
      // using try-with-resource
      final var files = collectFiles(new ArrayList<File>(), target);
      zos.addFiles(files, zipParam);
    } catch (final IOException ex) {
      // The IOException is logged and reported to the caller as a FileStoreException.
      log.error(ex.getMessage(), ex);
      throw new FileStoreException("error createZip. " + ex.getMessage());
    }

    return zipFile;
  }

  /**
   * Walks depth-first and adds only regular files to the given list, returning that same list.
   */
  private ArrayList<File> collectFiles(final ArrayList<File> addedFile, final File parent) {
    if (parent.isDirectory()) {
      final var fileList = parent.listFiles();
      if (fileList != null) {
        for (final File child : fileList) {
          collectFiles(addedFile, child);
        }
      }
    } else if (parent.isFile()) {
      addedFile.add(parent);
    }
    return addedFile;
  }

  /**
   * For a directory source, copies its contents into destination, not the directory itself; a
   * single file is copied into destination under its own name.
   */
  public void copyTo(final String destination, final File source) throws FileStoreException {
    final var dest = resolve(destination);
    final byte[] buffer = new byte[1024];

    if (source.isDirectory()) {
      final var fileList = source.listFiles();
      if (fileList != null) {
        for (final var file : fileList) {
          copyRecursive(dest, file, buffer);
        }
      }
    } else if (source.isFile()) {
      copyRecursive(dest, source, buffer);
    }
  }

  /**
   * Creates dest if needed, mirrors each subdirectory under it and copies files byte for byte,
   * overwriting files of the same name. A failed file copy is logged and its partial output
   * removed, but nothing is thrown, so the remaining files are still copied.
   */
  public static void copyRecursive(final File dest, final File source, final byte[] buffer) throws FileStoreException {
    // Create file storage directory
    if (!dest.exists() && !dest.mkdirs()) {
      throw new FileStoreException("error mkdir for copyFile.");
    }

    if (source.isDirectory()) {
      // newSrc is only the target for the children and is created by the first child's call, so an
      // empty source directory produces no copy.
      final File newSrc = new File(dest.getAbsolutePath() + File.separator + source.getName());
      final var fileList = source.listFiles();
      if (fileList != null) {
        for (final File file : fileList) {
          copyRecursive(newSrc, file, buffer);
        }
      }
    } else if (source.isFile()) {
      InputStream fis = null;
      OutputStream fos = null;
      try {
        int len = -1;
        fis = new FileInputStream(source);
        fos = new FileOutputStream(new File(dest.getAbsolutePath() + File.separator + source.getName()));

        while ((len = fis.read(buffer)) > 0) {
          fos.write(buffer, 0, len);
        }
      } catch (final Exception ex) {
        log.error(ex.getMessage(), ex);
        try {
          final var removeFile = new File(dest.getAbsolutePath() + File.separator + source.getName());
          if (removeFile.exists()) {
            removeFile.delete(); // ファイルを削除
          }
        } catch (final Exception ignore) {
          log.error(ignore.getMessage(), ignore);
        }
      } finally {
        StreamUtils.closeInput(fis);
        StreamUtils.closeOutput(fos);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
