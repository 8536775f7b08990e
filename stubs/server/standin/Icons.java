/*
 * Serves every icon as a generated single-colour PNG square instead of stored artwork. The colour
 * comes from the code's hashCode, with each channel kept in 64..191. png deflates identical 8-bit
 * RGB rows into one IDAT chunk, and each chunk ends with a CRC32 over its type and data.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the website's module icons (<prefix>gnrgywebsite/ForAppPurpose/icons/Multitool/
 * <code>/large.png|medium.png|small.png) and the job card report's icons
 * (<prefix>QuanetroWebsite/ForAppPurpose/JobCardAssets/<name>.png): a square PNG of one colour
 * per code or name, made in code.
 */
final class Icons {

    private static final String ICONS = "/gnrgywebsite/ForAppPurpose/icons/Multitool/";
    private static final String REPORT_ICONS = "/QuanetroWebsite/ForAppPurpose/JobCardAssets/";

    void register(Router router) {
        router.addPrefix(ICONS, this::icon);
        router.addPrefix(REPORT_ICONS, ex -> {
            String name = ex.path.substring(REPORT_ICONS.length());
            if (!name.endsWith(".png") || name.contains("/")) {
                ex.sendError(404, "Not found");
                return;
            }
            ex.send(200, "image/png", png(32, colour(name)));
        });
    }

    private void icon(Exchange ex) throws IOException {
        String[] parts = ex.path.substring(ICONS.length()).split("/");
        int size = 0;
        if (parts.length == 2 && !parts[0].isEmpty()) {
            switch (parts[1]) {
                case "large.png": size = 192; break;
                case "medium.png": size = 96; break;
                case "small.png": size = 48; break;
                default: break;
            }
        }
        if (!"GET".equals(ex.method()) && !"HEAD".equals(ex.method()) || size == 0) {
            ex.sendError(404, "Not found");
            return;
        }
        ex.send(200, "image/png", png(size, colour(parts[0])));
    }

    /** A mid-bright colour taken from the code's hash. */
    private static int colour(String code) {
        int hash = code.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        return (r << 16) | (g << 8) | b;
    }

    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + size * 3];
            for (int x = 0; x < size; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // 8-bit RGB, no interlace
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
