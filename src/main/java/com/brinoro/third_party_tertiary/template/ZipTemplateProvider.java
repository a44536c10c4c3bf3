/*
 * Builds a one-entry zip archive in a byte array and returns its bytes, without writing any file
 * to disk.
 */
package com.brinoro.third_party_tertiary.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the template zip that the client uploads and the Dummy_Upload connection test sends.
 */
public class ZipTemplateProvider {
    // Method to create a small zip in memory holding one text entry
    public static byte[] createZipFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("template.txt"));
            zip.write("Template file uploaded by UploadClient.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The bytes are read only after the try block has closed the zip stream, because closing
        // writes the archive's central directory. Bytes taken inside the block would not open as a
        // zip.
        return bytes.toByteArray();
    }
}
