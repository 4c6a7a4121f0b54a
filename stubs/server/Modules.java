// Stand-in for the app maker's module files: each data/<shortName>.sql becomes an SQLite file, zipped as parts.
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A data file is SQL text; its first lines are "-- key: value" comments giving list (a key of the content list),
 * name (the title) and version. The folder is stubs/server/data, or the system property standin.data.
 */
class Modules {
    /** Size of one part in a module zip. */
    static final int PART_SIZE = 8192;

    static class Module {
        String shortName;
        String list;
        String name;
        int version;
    }

    private static final Map<String, byte[]> built = new HashMap<String, byte[]>();
    private static File tempDir;

    private static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/server/data"));
    }

    /** Every module, read from the headers of the data files on each call (so a raised version shows at once). */
    static List<Module> list() throws IOException {
        List<Module> modules = new ArrayList<Module>();
        File[] files = dataDir().listFiles((dir, name) -> name.endsWith(".sql"));
        if (files == null) {
            throw new IOException("No data folder " + dataDir().getAbsolutePath());
        }
        Arrays.sort(files);
        for (File f : files) {
            Module m = new Module();
            m.shortName = f.getName().substring(0, f.getName().length() - 4);
            try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null && line.startsWith("-- ")) {
                    String[] kv = line.substring(3).split(":", 2);
                    String value = kv.length > 1 ? kv[1].trim() : "";
                    if (kv[0].equals("list")) {
                        m.list = value;
                    } else if (kv[0].equals("name")) {
                        m.name = value;
                    } else if (kv[0].equals("version")) {
                        m.version = Integer.parseInt(value);
                    }
                }
            }
            modules.add(m);
        }
        return modules;
    }

    /**
     * The module's zip: the data file run into a new SQLite file (in a temp folder), cut into parts
     * shortName.001, shortName.002, ... of PART_SIZE bytes. Rebuilt when the data file changes; null if unknown.
     */
    static synchronized byte[] zip(String shortName) throws Exception {
        File sql = new File(dataDir(), shortName + ".sql");
        if (!sql.isFile()) {
            return null;
        }
        String key = sql.getAbsolutePath() + '@' + sql.lastModified();
        byte[] zip = built.get(key);
        if (zip == null) {
            if (tempDir == null) {
                tempDir = Files.createTempDirectory("standin-modules").toFile();
                tempDir.deleteOnExit();
            }
            File db = new File(tempDir, shortName + ".sqlite");
            db.delete();
            // the driver itself, not DriverManager: it may be loaded by another class loader (Robolectric)
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
                    Statement s = c.createStatement()) {
                s.executeUpdate(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
            }
            byte[] data = Files.readAllBytes(db.toPath());
            db.delete();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream parts = new ZipOutputStream(out)) {
                for (int i = 0; i * PART_SIZE < data.length; i++) {
                    parts.putNextEntry(new ZipEntry(String.format("%s.%03d", shortName, i + 1)));
                    parts.write(data, i * PART_SIZE, Math.min(PART_SIZE, data.length - i * PART_SIZE));
                    parts.closeEntry();
                }
            }
            zip = out.toByteArray();
            built.put(key, zip);
        }
        return zip;
    }
}
