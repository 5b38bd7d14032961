/*
 * Request-body helpers for file imports: bodies are read fully into memory, or cut at a leading
 * boundary and streamed into a per-watcher, per-salt folder under the working directory as zip.zip
 * or config.xml, while spreadsheets are saved as temp_request files. importXmlFile then unpacks
 * that folder, parses config.xml and records the outcome in GuardFactory's shared maps, and
 * readXls hands the saved sheet to RouteReader. Salts and zip entry names pass through checkInside
 * before any folder is created or archive extracted. Form bodies are decoded into key-value maps.
 */
package smpo.server.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.xml.sax.SAXException;

import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.User;
import smpo.server.toolbox.collectors.RouteReader;

public class Http {

    /**
     * Reads body of HTTP request
     *
     * @param input input stream of request
     * @return bytes array
     * @throws IOException
     */
    public static byte[] readObject(InputStream input) throws IOException {
        // Reads 16 KiB chunks until end of stream and gathers them in memory; the stream is closed
        // even if a read fails.
        byte[] bucket = new byte[16384];
        ByteArrayOutputStream result = null;
        try {
            result = new ByteArrayOutputStream(bucket.length);

            int bytesRead = 0;
            while (bytesRead != -1) {
                bytesRead = input.read(bucket);
                if (bytesRead > 0) {
                    result.write(bucket, 0, bytesRead);
                }
            }
        } finally {
            input.close();
        }
        return result.toByteArray();
    }

    public static void zipBytes(byte[] input, long watcherId, String salt) throws IOException, ZipException {
        String targetPath = Toolbox.getWorkingDir() + File.separatorChar + "watcher"
                + watcherId + File.separatorChar + salt;
        // The salt is validated against the watcher folder before mkdirs, so no directory is
        // created outside it.
        checkInside(Toolbox.getWorkingDir() + File.separatorChar + "watcher" + watcherId, salt);
        new File(targetPath).mkdirs();
        targetPath = targetPath + File.separatorChar + "zip.zip";
        FileOutputStream os = new FileOutputStream(targetPath);
        os.write(input);
        os.flush();
        os.close();

        String copyPath = Toolbox.getWorkingDir() + File.separatorChar + "last-imported-zip.zip";
        // A second copy in the working directory is overwritten by each call.
        Files.copy(Paths.get(targetPath), Paths.get(copyPath), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The first chunk decides the format and the end marker; later chunks are appended until the
     * marker appears or the stream ends. An unrecognised head throws before any output file is
     * opened.
     */
    public static void readObjectToFile(InputStream input, long watcherId, String salt) throws IOException, Exception {
        byte[] bufferZipTestHead = {80, 75, 3, 4};
        byte[] bufferTail = {45, 45, 45, 45, 45, 45};
        byte[] bufferXmlTest = {60, 63, 120, 109, 108};
        String targetPath = Toolbox.getWorkingDir() + File.separatorChar + "watcher"
                + watcherId + File.separatorChar + salt + File.separatorChar;
        checkInside(Toolbox.getWorkingDir() + File.separatorChar + "watcher" + watcherId, salt);
        new File(targetPath).mkdirs();
        OutputStream osZip = null;
        OutputStream osXml = null;
        byte[] buffer = new byte[16384];
        int bytesRead = 0;
        boolean isXml = false;
        boolean isreadHead = false;
        try {
        while ((bytesRead = input.read(buffer)) != -1) {
            int head = -1;
            int tail = -1;
            if (!isreadHead) {
                // The bytes before the first CR LF in the first chunk replace bufferTail as the
                // end marker; if no CR LF is found, the initial sequence stays.
                for (int i = 0; i < buffer.length; i++) {
                    if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                        bufferTail = new byte[i];
                        for (int j = 0; j < i; j++) {
                            bufferTail[j] = buffer[j];
                        }
                        break;
                    }
                }
                // bufferZipTestHead is tried before bufferXmlTest, and the match position is where
                // file content starts.
                head = indexOf(buffer, bufferZipTestHead);
                if (head == -1) {
                    head = indexOf(buffer, bufferXmlTest);
                    if (head == -1) {
                        throw new Exception("Неверный формат импортируемого файла");
                    }
                    isreadHead = true;
                    isXml = true;
                    byte[] support = Arrays.copyOfRange(buffer, head, buffer.length);
                    osXml = new FileOutputStream(targetPath + File.separatorChar + "config.xml");
                    // support starts at head, so tail is already the length to write from head; on
                    // a match the file is complete and reading stops.
                    if ((tail = indexOf(support, bufferTail)) != -1) {
                        osXml.write(buffer, head, tail);
                        break;
                    }
                    osXml.write(buffer, head, bytesRead - head);
                } else {
                    isreadHead = true;
                    byte[] support = Arrays.copyOfRange(buffer, head, buffer.length);
                    osZip = new FileOutputStream(targetPath + File.separatorChar + "zip.zip");
                    if ((tail = indexOf(support, bufferTail)) != -1) {
                        osZip.write(buffer, head, tail);
                        break;
                    }
                    osZip.write(buffer, head, bytesRead - head);
                }
                continue;
            }
            // Later chunks hold only file content, so they are written from offset 0, cut at the
            // marker if it appears.
            if (isXml) {
                if ((tail = indexOf(buffer, bufferTail)) != -1) {
                    osXml.write(buffer, 0, tail);
                    break;
                }
                osXml.write(buffer, 0, bytesRead);
            } else {
                if ((tail = indexOf(buffer, bufferTail)) != -1) {
                    osZip.write(buffer, 0, tail);
                    break;
                }
                osZip.write(buffer, 0, bytesRead);
            }
        }
        } finally {
            // The nested finally closes both outputs even when closing the input throws; null
            // checks cover a format that never opened that file.
            try {
                input.close();
            } finally {
                if (osXml != null) {
                    osXml.flush();
                    osXml.close();
                }
                if (osZip != null) {
                    osZip.flush();
                    osZip.close();
                }
            }
        }
    }

    /**
     * Static synchronized shares one lock with readXls, so only one import or sheet read runs at a
     * time.
     */
    public static synchronized void importXmlFile(long watcherID, String salt) throws SAXException, IOException, ParserConfigurationException, SQLException, ParseException, WatcherNotFoundException {
        XmlProcessor xml = null;
        String targetPath = Toolbox.getWorkingDir() + File.separatorChar + "watcher"
                + watcherID + File.separatorChar + salt + File.separatorChar;
        checkInside(Toolbox.getWorkingDir() + File.separatorChar + "watcher" + watcherID, salt);
        try{
            net.lingala.zip4j.ZipFile zipFile = new ZipFile(targetPath + "zip.zip");
            // Entry names are decoded as CP866 before they are checked and extracted.
            zipFile.setCharset(Charset.forName("CP866"));
            // Every entry name is resolved against the target folder before extractAll writes
            // anything.
            for (FileHeader header : zipFile.getFileHeaders()) {
                checkInside(targetPath, header.getFileName());
            }
            zipFile.extractAll(targetPath);
            Path path = Paths.get(targetPath + "config.xml");
            byte data[] = Files.readAllBytes(path);
            xml = new XmlProcessor(data);
        }catch (Exception ex){
            Path path = Paths.get(targetPath + "config.xml");
            byte data[] = Files.readAllBytes(path);
            xml = new XmlProcessor(data);
        }
        xml.setSalt(salt);
        xml.parsingXml(watcherID, 1);
        Toolbox.removeFolder(new File(targetPath));
        // Both maps are keyed by the id and salt concatenated, so 12 and "ab" give "12ab"; they
        // are updated only after parsing and folder removal succeed.
        GuardFactory.getInstance().getImportProcessStatus().put(watcherID + salt, false);
        GuardFactory.getInstance().getImportedDevices().put(watcherID + salt, xml.getNumberDevices());
    }

    /**
     * Same chunked split as readObjectToFile, but headerXlsx is tried before headerXls and the end
     * marker stays fixed. targetPath becomes the saved file while path keeps the folder, and both
     * go to RouteReader.
     */
    public static synchronized Map readXls(InputStream input, User user, IContract contract, String filter) throws Exception {
        byte[] headerXlsx = {80, 75, 3, 4};
        byte[] headerXls = {-48, -49, 17, -32};
        byte[] bufferTail = {45, 45, 45, 45, 45, 45};

        String targetPath = Toolbox.getWorkingDir() + File.separatorChar + "watcher"
                + user.getWatcherId() + File.separatorChar;
        String path = Toolbox.getWorkingDir() + File.separatorChar + "watcher"
                + user.getWatcherId() + File.separatorChar;
        new File(targetPath).mkdirs();
        OutputStream osXlsx = null;
        OutputStream osXls = null;
        byte[] buffer = new byte[16384];
        int bytesRead = 0;
        boolean isreadHead = false;
        boolean isXlsx = false;
        boolean isXls = false;
        try {
        while ((bytesRead = input.read(buffer)) != -1) {
            int head = -1;
            int tail = -1;
            if (!isreadHead) {
                head = indexOf(buffer, headerXlsx);
                if (head != -1) {
                    isreadHead = true;
                    isXlsx = true;
                    byte[] support = Arrays.copyOfRange(buffer, head, buffer.length);
                    targetPath = targetPath + File.separatorChar + "temp_request.xlsx";
                    osXlsx = new FileOutputStream(targetPath);
                    if ((tail = indexOf(support, bufferTail)) != -1) {
                        osXlsx.write(buffer, head, tail);
                        break;
                    }
                    osXlsx.write(buffer, head, bytesRead - head);
                } else {
                    head = indexOf(buffer, headerXls);
                    if (head == -1) {
                        throw new Exception("Неверный формат импортируемого файла");
                    }
                    isreadHead = true;
                    isXls = true;
                    byte[] support = Arrays.copyOfRange(buffer, head, buffer.length);
                    targetPath = targetPath + File.separatorChar + "temp_request.xls";
                    osXls = new FileOutputStream(targetPath);
                    if ((tail = indexOf(support, bufferTail)) != -1) {
                        osXls.write(buffer, head, tail);
                        break;
                    }
                    osXls.write(buffer, head, bytesRead - head);
                }
                continue;
            }
            if (isXlsx) {
                if ((tail = indexOf(buffer, bufferTail)) != -1) {
                    osXlsx.write(buffer, 0, tail);
                    break;
                }
                osXlsx.write(buffer, 0, bytesRead);
            } else {
                if (isXls) {
                    if ((tail = indexOf(buffer, bufferTail)) != -1) {
                        osXls.write(buffer, 0, tail);
                        break;
                    }
                    osXls.write(buffer, 0, bytesRead);
                }
            }
        }
        } finally {
            try {
                input.close();
            } finally {
                if (osXlsx != null) {
                    osXlsx.flush();
                    osXlsx.close();
                }
                if (osXls != null) {
                    osXls.flush();
                    osXls.close();
                }
            }
        }
        return RouteReader.read(targetPath, path, user, contract, filter);
    }

    /**
     * Canonical forms resolve "..", so the child must land on the base or below it. The appended
     * separator blocks sibling prefixes: base /w/watcher1 with child "../watcher12" gives
     * /w/watcher12, which does not start with "/w/watcher1/" and throws.
     */
    private static void checkInside(String basePath, String child) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File target = new File(base, child).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Path is outside of " + base.getPath());
        }
    }

    /**
     * Naive search that returns the first full match or -1; a pattern longer than the array never
     * enters the loop, and an empty pattern matches at 0.
     */
    public static int indexOf(byte[] outerArray, byte[] smallerArray) {
        for (int i = 0; i < outerArray.length - smallerArray.length + 1; ++i) {
            boolean found = true;
            for (int j = 0; j < smallerArray.length; ++j) {
                if (outerArray[i + j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param query (postData) body request
     * @return (post) map postData parameters
     */
    public static Map<String, String> getPostData(String query) throws UnsupportedEncodingException, IOException {
        // Pairs split on "&", the key is the text before the first "=", and only the value is
        // URL-decoded, with later duplicate keys overwriting earlier ones. "q=a%20b&x&k=b=c" gives
        // q "a b", x "", and k "b=c"; "a=" splits to one part and maps to "". A null query gives
        // an empty map, and a malformed escape is logged, returning the pairs decoded so far.
        Map<String, String> post = new HashMap<>();
        try {
            if (query != null) {
                String[] s = query.split("\\&");
                for (String ss : s) {
                    if (ss.split("\\=").length > 1) {
                        post.put(ss.split("\\=", 2)[0], URLDecoder.decode(ss.split("\\=", 2)[1], "UTF-8"));
                    } else if (ss.length() > 0) {
                        post.put(ss.split("\\=")[0], "");
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.log("HTTP", "svg").error(ex, ex);
        }
        return post;
    }

}
