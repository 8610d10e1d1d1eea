import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads an optional packed resource at start-up. The game ships none and nothing reads the
 * data, so a missing file is not an error.
 */
public class ResourceLoader {

    /** bytes of the last file loaded, null if there was none */
    public static byte[] data;

    public static void load(String path) {
        data = null;
        InputStream in = null;
        try {
            in = GameCanvas.class.getResourceAsStream(path);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            }
        } catch (Exception e) {
            data = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
