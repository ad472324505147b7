/*
 * Builds a minimal JPEG holding an XMP APP1 segment, reads its GPano pose through XMPUtil, writes
 * the metadata back to the same file and checks that the image bytes after the metadata survive
 * unchanged at the end of the file.
 */
package com.galvitro.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The panorama metadata of a photo, read and written again when a view is stored with it.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void panoramaValuesInAttributesAndSeveralDescriptionsAreReadAndTheImageIsKept() throws Exception {
        String gpano = "xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\"";
        // The APP1 payload is the XMP namespace identifier, a NUL, then the packet. Pitch is an
        // attribute of one Description and roll a child element of another, so both forms and more
        // than one Description must be read.
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" " + gpano + " GPano:PosePitchDegrees=\"10\"/>"
                + "<rdf:Description rdf:about=\"\" " + gpano + "><GPano:PoseRollDegrees>2</GPano:PoseRollDegrees>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(UTF_8);
        byte[] image = {1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(jpeg);
        out.writeShort(0xFFD8);
        out.writeShort(0xFFE1);
        // A JPEG segment length counts its own two bytes but not the marker.
        out.writeShort(xmp.length + 2);
        out.write(xmp);
        // A start-of-scan segment of length 2 has no header bytes, so the image bytes follow it
        // directly and end with the 0xFFD9 end marker.
        out.writeShort(0xFFDA);
        out.writeShort(2);
        out.write(image);
        File file = folder.newFile("sphere.jpg");
        Files.write(file.toPath(), jpeg.toByteArray());

        XMPUtil util = new XMPUtil(file);
        assertEquals(Double.valueOf(10), util.getXmp().getPitchDegrees());
        assertEquals(Double.valueOf(2), util.getXmp().getRollDegrees());

        util.writeXMP(file, util.getXmp());
        byte[] saved = Files.readAllBytes(file.toPath());
        // Only the tail is compared, since the rewritten metadata ahead of it need not keep its
        // length.
        assertArrayEquals(image, Arrays.copyOfRange(saved, saved.length - image.length, saved.length));
    }
}
