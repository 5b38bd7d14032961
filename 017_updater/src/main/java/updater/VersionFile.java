/*
 * Pairs a version with a formatted time, built either from a file on disk or from fields of an
 * answer message. The File constructor takes the file name, reads the time from the file system
 * and makes the Version from the name with the prefix and .zip removed. The other constructor
 * leaves the file name null.
 */
package updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class VersionFile {
    private String filename;
    private String create_time;
    private Version version;

    private static String get_creation_time(File file)
    {
        try {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

            FileTime fileTime = attr.lastModifiedTime();
            // This is the last-modified time, formatted in the default time zone as day.month.year
            // hours:minutes:seconds.
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            return df.format(fileTime.toMillis());

        } catch (IOException e) {//if something went wrong
            e.printStackTrace();
            // A read failure yields an empty time string instead of an exception.
            return "";
        }
    }

    VersionFile(File file)
    {
        this.filename = file.getName();
        this.create_time = get_creation_time(file);
        this.version = new Version(get_only_version(filename));
    }

    public VersionFile(String create_time, Version version) {
        this.create_time = create_time;
        this.version = version;
    }

    public String get_filename() {
        return filename;
    }

    public String get_create_time() {
        return create_time;
    }

    public Version get_version() {
        return version;
    }

    public static String get_only_version(String full_file_name)
    {
        // Uses the same stripping as AnswerParser.get_only_version, so names on both sides reduce
        // to the same version text.
        return full_file_name.replace("Upiter8.", "").replace(".zip", "");
    }

    @Override
    public String toString() {
        // The version text followed by the time in square brackets.
        return String.format("%s [%s]", version, create_time);
    }
}
