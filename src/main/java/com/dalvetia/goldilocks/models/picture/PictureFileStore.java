/*
 * Keeps received pictures as files named fl_pic_ plus a six-digit, zero-padded index and .jpeg,
 * either in an Images directory under the external cache or in its Calibration subdirectory. save
 * lists the matching files sorted by name, deletes the lowest-numbered ones when their total
 * passes 100000000 bytes, creates the file after the highest index and writes the buffer into it.
 * listPictures wraps the same sorted listing in StoredPicture objects, and clearPictures empties
 * the images store. All state lives in the file system; the class holds only fixed paths.
 */
package com.dalvetia.goldilocks.models.picture;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Store pictures to file format.
 *
 */
public class PictureFileStore
{
    /**
     * The six-digit group is what parsePictureIndex reads back; names with another digit count or
     * suffix are ignored by listing, sorting and purging.
     */
    private static final Pattern pictureNamePattern = Pattern.compile("^fl_pic_(\\d{6})\\.jpeg");
    /**
     * Resolved once when the class loads, so the application context must already be available at
     * that point.
     */
    private static final File cacheDir = GoldilocksApplication.getAppContext().getExternalCacheDir();
    private static final File imagesDir = new File(cacheDir, "Images");
    private static final File calibrationDir = new File(imagesDir, "Calibration");

    /**
     * Delete all pictures from picture store.
     */
    public static void clearPictures()
    {
        // Picasso's cache entry for each file is dropped before the file is deleted, so a later
        // load of the same path does not show the old image from memory.
        for (File file : FileHelper.listAllFiles(imagesDir))
        {
            Picasso.with(GoldilocksApplication.getAppContext()).invalidate(file);
            if (!file.delete())
            {
                LogManager.getInstance().log("PictureFileStore", LogManager.LogCategory.ERROR,
                        "Cannot delete picture file: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Saves an image data in the cache directory
     *
     * @param data        - the image data as byte buffer
     * @param calibration - if true the picture is saved as a calibration picture
     * @return the file instance of the image file written, or null if it could not be written
     */
    static File save(final ByteBuffer data, final boolean calibration)
    {
        // getDirectory also creates the directory, so the listing below works on an existing
        // folder.
        final File directory = getDirectory(calibration);
        final List<File> files = listPictureFiles(directory);

        // Keep the store below 100 MB by purging the oldest pictures.
        final long filesSize = totalSize(files);
        // Example: files totalling 120000000 bytes give a target of 20000000 bytes to free, taken
        // from the lowest indexes first. The list is not refreshed afterwards; createPictureFile
        // only reads the last, highest name, so numbering continues past deleted files.
        if (filesSize > 100000000L)
        {
            purgeOldest(files, filesSize - 100000000L);
        }

        final File pictureFile = createPictureFile(files, directory);

        // createPictureFile returns its File even when creation failed, so this check is what
        // turns a failed creation into a null result; an existing file passes and is truncated by
        // the non-appending stream.
        if (pictureFile.canWrite())
        {
            try (final FileChannel outChannel = new FileOutputStream(pictureFile, false).getChannel())
            {
                // Writes from the buffer's current position; PictureReader rewinds it to 0 before
                // calling save.
                outChannel.write(data);
                return pictureFile;
            }
            catch (IOException ex)
            {
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                LogManager.getInstance().log("PictureFileStore", LogManager.LogCategory.ERROR,
                        "Cannot write picture file " + pictureFile.getAbsolutePath() + ": " + sw.toString());
                return null;
            }
        }
        return null;
    }

    private static List<File> listPictureFiles(File directory)
    {
        // The one-argument lambda makes this a FileFilter. listFiles gives null when the directory
        // cannot be listed, which becomes an empty list.
        File[] array = directory.listFiles((f) -> isPictureFile(f));
        if (array == null)
        {
            return new ArrayList<>();
        }
        List<File> files = Arrays.asList(array);
        // Arrays.asList is fixed-size but can be sorted in place. Zero padding makes name order
        // equal index order, e.g. fl_pic_000009 before fl_pic_000010, so the first element is the
        // oldest and the last the newest.
        Collections.sort(files, (f1, f2) -> compareNames(f1, f2));
        return files;
    }

    private static boolean isPictureFile(File file)
    {
        return file.isFile() && pictureNamePattern.matcher(file.getName()).matches();
    }

    private static int compareNames(File f1, File f2)
    {
        return f1.getName().compareTo(f2.getName());
    }

    /**
     * List all pictures in given category (calibration or inflight).
     *
     * @param calibration - If true include calibration category, else consider only inflight category.
     * @return - the list of pictures.
     */
    public static List<StoredPicture> listPictures(final boolean calibration)
    {
        List<File> files = listPictureFiles(getDirectory(calibration));
        List<StoredPicture> pictures = new ArrayList<>();
        for (File file : files)
        {
            pictures.add(new StoredPicture(file, calibration));
        }
        return pictures;
    }

    private static File getDirectory(final boolean calibration)
    {
        if (calibration)
        {
            // mkdirs runs on every call and its result is ignored; for calibration it also creates
            // the parent Images directory.
            calibrationDir.mkdirs();
            return calibrationDir;
        }
        imagesDir.mkdirs();
        return imagesDir;
    }

    private static File createPictureFile(final List<File> files, final File directory)
    {
        int pictureIndex;
        if (files.size() > 0)
        {
            // Example: a last file fl_pic_000041.jpeg yields index 42 and fl_pic_000042.jpeg; an
            // empty list yields fl_pic_000001.jpeg.
            File lastFile = files.get(files.size() - 1);
            pictureIndex = parsePictureIndex(lastFile);
        }
        else
        {
            pictureIndex = 0;
        }
        pictureIndex++;
        final String pictureName = "fl_pic_" + String.format(Locale.US, "%06d", pictureIndex) + ".jpeg";
        final File pictureFile = new File(directory, pictureName);

        try
        {
            // false means the name was already taken; the existing file is still returned and save
            // overwrites it.
            if (!pictureFile.createNewFile())
            {
                LogManager.getInstance().logCategories("PictureFileStore",
                    EnumSet.of(LogManager.LogCategory.PICTURE, LogManager.LogCategory.ERROR),
                    ": File exists " + pictureFile.getAbsolutePath());
            }
        }
        catch (IOException ex)
        {
            LogManager.getInstance().logException("PictureFileStore", ex,
                "File " + pictureFile.getAbsolutePath() + " cannot be opened - ");
        }
        return pictureFile;
    }

    private static long totalSize(final List<File> files)
    {
        long size = 0;
        for (File file : files)
        {
            // File.length reports 0 for a file that has vanished, so such files add nothing to the
            // total.
            size += file.length();
        }
        return size;
    }

    private static void purgeOldest(final List<File> files, final long sizeToFree)
    {
        LogManager.getInstance().log("PictureFileStore", LogManager.LogCategory.PICTURE,
            "Purge to save " + sizeToFree + " bytes.");
        long sizeSaved = 0;
        for (File candidate : files)
        {
            // The length is taken before deleting, since a deleted file reports 0.
            long candidateSize = candidate.length();
            // Checked before each deletion, so deleting stops as soon as enough is freed; with a
            // target of 20000000 and files of 15000000 bytes each, two files go.
            if (sizeSaved >= sizeToFree)
            {
                // We don't want to purge all files.
                break;
            }
            // Only successful deletions count toward the freed size and are announced with a
            // PictureFileDeleted event; a failure moves on to the next file.
            if (candidate.delete())
            {
                sizeSaved += candidateSize;
                EventBusHelper.post(new PictureFileDeleted(candidate));
                LogManager.getInstance().log("PictureFileStore", LogManager.LogCategory.PICTURE,
                    "Delete " + candidate.getAbsolutePath());
            }
            else
            {
                LogManager.getInstance().logCategories("PictureFileStore",
                    EnumSet.of(LogManager.LogCategory.PICTURE, LogManager.LogCategory.ERROR),
                    "Failed to delete " + candidate.getAbsolutePath());
            }
        }
    }

    private static int parsePictureIndex(File file)
    {
        Matcher m = pictureNamePattern.matcher(file.getName());
        // The pattern has exactly one group, so the groupCount test holds for any match; a
        // non-matching name or unparsable number gives 0, making the next file index 1.
        if (m.matches() && m.groupCount() == 1)
        {
            String number = m.group(1);
            try
            {
                return Integer.valueOf(number);
            }
            catch (NumberFormatException ex)
            {
                return 0;
            }
        }
        return 0;
    }
}
