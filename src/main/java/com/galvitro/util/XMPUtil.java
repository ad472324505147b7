/*
 * Reads a JPEG's marker segments up to the start-of-scan marker, pulls panorama properties from
 * any XMP APP1 segment into an Xmp object, and can write the image back out with a newly built XMP
 * segment. The constructor does all the reading: jpegMarkerSegmentRead fills the segment list and
 * imageData, and hands each XMP segment to readXMP, which parses it and fills the xmp field
 * through setTagValue. writeXMP must be called on an instance built this way. It appends a fresh
 * XMP segment via createXMPGPanoMetadata, and saveXMPJpegFile then writes SOI, the APP1 segments,
 * the remaining segments and the scan data.
 */
package com.galvitro.util;

import android.util.Log;

import com.galvitro.entity.Xmp;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.lib.rexif.entity.JpegMarkerSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMPUtil {

    /**
     * Every byte after the SOS segment header up to end of file, set while reading and copied
     * verbatim when saving.
     */
    private byte[] imageData;
    /**
     * Stays null until an XMP segment parses into a Document; each later XMP segment replaces it
     * with a new Xmp.
     */
    private Xmp xmp=null;

    /**
     * Fixed XMP payload size; with a line length of 128 this gives 4096 / 128 = 32 lines, each 127
     * spaces from PADDING_FORMAT plus one line feed.
     */
    private final int SPACE_PADDING = 4096;
    private final int SPACE_LINE_LENGTH = 128;
    private final String PADDING_FORMAT = "%1$127s";
    private final byte CODE_LF = 0x0A;

    /**
     * Markers are held as chars, unsigned 16-bit, so values from readChar, which reads two
     * big-endian bytes, compare directly with them.
     */
    private static final char SOI = 0xFFD8;
    private static final char APP1 = 0xFFE1;
    private static final char SOS = 0xFFDA;

    /**
     * The trailing NUL belongs to the identifier: isXMP compares it, and createXMPGPanoMetadata
     * writes it at the start of the payload.
     */
    private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\0";

    /**
     * Segments in file order, without the XMP segments found on reading; each data array holds
     * only the payload, not the marker or length bytes.
     */
    private List<JpegMarkerSegment> jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();

    public XMPUtil(File jpegSrc) throws IOException, ExifReadException {
        try {
            jpegMarkerSegments = jpegMarkerSegmentRead(jpegSrc);
        } catch (IOException e) {
            throw e;
        }
    }

    public Xmp getXmp(){
        return xmp;
    }

    /**
     * Each segment is written as marker, length, then length - 2 payload bytes, because a JPEG
     * length counts its own two bytes. SOS is the last segment read, so it comes last in the
     * second loop and its header sits directly before imageData.
     */
    private void saveXMPJpegFile(File dst) throws IOException{
        DataOutputStream out = null;
        try{
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));

            // Writing SOI
            out.writeChar(SOI);

            // Writing APP1 segments (including XMP)
            for(JpegMarkerSegment jpegMarker:jpegMarkerSegments) {
                if (jpegMarker.getMarker() == APP1) {
                    out.writeChar(jpegMarker.getMarker());
                    out.writeChar(jpegMarker.getLength());
                    out.write(jpegMarker.getData(), 0, jpegMarker.getLength() -2);
                }
            }

            // Writing other segment
            for(JpegMarkerSegment jpegMarker:jpegMarkerSegments) {
                if (jpegMarker.getMarker() != APP1) {
                    out.writeChar(jpegMarker.getMarker());
                    out.writeChar(jpegMarker.getLength());
                    out.write(jpegMarker.getData(), 0, jpegMarker.getLength() -2);
                }
            }

            // Writing after SOS
            out.write(imageData, 0, imageData.length);
            out.flush();
            out.close();
        }catch(Throwable t){
            if (out != null) {
                try { out.close(); } catch (IOException e) {Log.d("saveXMPJpegFile()",e.getMessage(),e);}
            }
            throw t;
        }
    }

    /**
     * Returns true if the segment is XMP Segment.
     */
    private boolean isXMP(JpegMarkerSegment jpegMarker){
        // Payloads shorter than the signature return false without comparing.
        boolean ret = false;
        byte[] xmpSignatureBytes = XMP_SIGNATURE.getBytes();
        int xmpSignatureBytesLength = xmpSignatureBytes.length;
        byte[] jpegMarkerData = jpegMarker.getData();
        byte[] jpegMarkerHeader = new byte[xmpSignatureBytesLength];
        if(jpegMarkerData.length >= xmpSignatureBytesLength){
            System.arraycopy(jpegMarkerData,0,jpegMarkerHeader,0,xmpSignatureBytesLength);
            ret = Arrays.equals(xmpSignatureBytes,jpegMarkerHeader);
        }
        return ret;
    }

    /**
     * Read the JPEG marker segments up to SOS.
     */
    private List<JpegMarkerSegment> jpegMarkerSegmentRead(File srcImage) throws IOException{
        DataInputStream in = null;
        List<JpegMarkerSegment> jpegMarkerSegments;
        try{
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcImage)));

            // InvalidObjectException is an IOException, so a file not starting with SOI fails the
            // constructor.
            if(in.readChar() != SOI) throw new InvalidObjectException("SOI not found.");
            jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();

            while (true) {
                try {
                    char tmpCode;
                    char tmpLength;
                    do{
                        // read Maeker and Segment
                        tmpCode = in.readChar();
                        // The length includes its own two bytes: a length of 16 means 14 payload
                        // bytes, read into a 16-byte array whose last two bytes stay zero and are
                        // never written out.
                        tmpLength = in.readChar();
                        byte[] tmpSegmentData = new byte[tmpLength];
                        in.read(tmpSegmentData,0,tmpLength-2);
                        JpegMarkerSegment jpegSegment = new JpegMarkerSegment();
                        jpegSegment.setMarker(tmpCode);
                        jpegSegment.setLength(tmpLength);
                        jpegSegment.setData(tmpSegmentData);

                        // extract XMP data
                        if(isXMP(jpegSegment)){
                            readXMP(jpegSegment);
                        }
                        else{
                            jpegMarkerSegments.add(jpegSegment);
                        }
                    } while(tmpCode != SOS);
                }catch(IOException e){
                    throw e;
                }catch(Exception e){
                    // a segment that fails to be handled is skipped and reading goes on
                    e.printStackTrace();
                    continue;
                }

                // temporarily stores the image data after SOS
                imageData = new byte[(int)srcImage.length()];
                int imageLength = 0;
                int readLength;
                while((readLength = in.read(imageData, imageLength, imageData.length - imageLength)) > 0){
                    imageLength += readLength;
                }
                imageData = Arrays.copyOf(imageData, imageLength);
                // The only way out of the outer loop; the catch above restarts segment reading
                // instead.
                break;
            }
        }catch(FileNotFoundException e){
            throw e;
        } catch (IOException e) {
            Log.d("jpegMarkerSegmentRead()",e.getMessage(),e);
            throw e;
        }finally {
            if (in != null) try { in.close(); } catch (Exception e) {Log.d("jpegMarkerSegmentRead()",e.getMessage(),e);}
        }
        return jpegMarkerSegments;
    }

    /**
     * Analyze a given XMPSegment and set it to XMP entity.
     */
    private void readXMP(JpegMarkerSegment jpegSegment){
        // The whole payload, signature included, is decoded as UTF-8 and cut from "<x:xmpmeta"
        // through the closing tag, whose 12 characters the + 12 adds: sIndex 60, eIndex 900 gives
        // substring(60, 912).
        StringBuilder xmpString = null;
        try {
            xmpString = new StringBuilder(new String(jpegSegment.getData(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("XMPUtil", "failed to encording", e);
        }

        int sIndex= xmpString.indexOf("<x:xmpmeta");
        int eIndex= xmpString.indexOf("</x:xmpmeta>");

        Document document = parseToXML(xmpString.substring(sIndex, eIndex+12));
        if(document != null){
            xmp = new Xmp();
            // Properties may be child elements or attributes of rdf:Description, so both are
            // scanned; names match by their prefixed form.
            NodeList nl = document.getElementsByTagName("rdf:Description");
            if(nl!=null&&nl.getLength()>0){
                for(int i=0;i<nl.getLength();i++){
                    NodeList childNl = nl.item(i).getChildNodes();
                    for(int j=0; j<childNl.getLength(); j++){
                        setTagValue(childNl.item(j));
                    }
                    NamedNodeMap attrs = nl.item(i).getAttributes();
                    for(int j=0; attrs!=null && j<attrs.getLength(); j++){
                        // An attribute need not hold its value as a text child (Android's DOM
                        // does not), so it is read through an element of the same name.
                        Node tag = document.createElement(attrs.item(j).getNodeName());
                        tag.setTextContent(attrs.item(j).getNodeValue());
                        setTagValue(tag);
                    }
                }
            }

        }
    }

    /**
     * Only nodes with a first child are read, and the value is that child's node value; unknown
     * names are ignored. A bad number is logged and leaves just that property unset.
     */
    private void setTagValue(Node node){
        if(node!=null && node.getFirstChild()!= null) {
            String tagName = node.getNodeName();
            try {
                if (tagName.equals("GPano:ProjectionType")) {
                    xmp.setProjectionType(
                            Xmp.ProjectionType.getFromValue(String.valueOf(node.getFirstChild().getNodeValue()))
                    );

                } else if (tagName.equals("GPano:UsePanoramaViewer")) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    xmp.setUsePanoramaViewer(Boolean.valueOf(node.getFirstChild().getNodeValue()));

                } else if (tagName.equals("GPano:CroppedAreaImageWidthPixels")) {
                    String imageWidthPixcels = node.getFirstChild().getNodeValue();
                    // Integer.valueOf takes decimal integers only, so "3.5" throws
                    // NumberFormatException and is caught below.
                    if(imageWidthPixcels != null)xmp.setImageWidthPixcels(Integer.valueOf(imageWidthPixcels));

                } else if (tagName.equals("GPano:CroppedAreaImageHeightPixels")) {
                    String imageHeightPixcels = node.getFirstChild().getNodeValue();
                    if(imageHeightPixcels != null)xmp.setImageHeightPixcels(Integer.valueOf(imageHeightPixcels));

                } else if (tagName.equals("GPano:FullPanoWidthPixels")) {
                    String fullWidthPixcels = node.getFirstChild().getNodeValue();
                    if(fullWidthPixcels != null)xmp.setFullWidthPixcels(Integer.valueOf(node.getFirstChild().getNodeValue()));

                } else if (tagName.equals("GPano:FullPanoHeightPixels")) {
                    String fullHeightPixcels = node.getFirstChild().getNodeValue();
                    if(fullHeightPixcels != null)xmp.setFullHeightPixcels(Integer.valueOf(fullHeightPixcels));

                } else if (tagName.equals("GPano:CroppedAreaLeftPixels")) {
                    String croppedAreaLeftPixels = node.getFirstChild().getNodeValue();
                    if(croppedAreaLeftPixels != null)xmp.setCroppedAreaLeftPixels(Integer.valueOf(croppedAreaLeftPixels));

                } else if (tagName.equals("GPano:CroppedAreaTopPixels")) {
                    String croppedAreaTopPixels = node.getFirstChild().getNodeValue();
                    if(croppedAreaTopPixels != null)xmp.setCroppedAreaTopPixels(Integer.valueOf(croppedAreaTopPixels));

                } else if (tagName.equals("GPano:PoseHeadingDegrees")) {
                    String headingDegrees = node.getFirstChild().getNodeValue();
                    // Angles and the dolly value accept any text Double.valueOf parses, such as
                    // "-12.5".
                    if(headingDegrees != null)xmp.setHeadingDegrees(Double.valueOf(headingDegrees));

                } else if (tagName.equals("GPano:PosePitchDegrees")) {
                    String pitchDegrees = node.getFirstChild().getNodeValue();
                    if(pitchDegrees != null)xmp.setPitchDegrees(Double.valueOf(pitchDegrees));

                } else if (tagName.equals("GPano:PoseRollDegrees")) {
                    String rollDegrees = node.getFirstChild().getNodeValue();
                    if(rollDegrees != null)xmp.setRollDegrees(Double.valueOf(rollDegrees));

                } else if (tagName.equals("GPano:InitialViewHeadingDegrees")) {
                    String initialHeadingDegrees = node.getFirstChild().getNodeValue();
                    if(initialHeadingDegrees != null)xmp.setInitialHeadingDegrees(Double.valueOf(initialHeadingDegrees));

                } else if (tagName.equals("GPano:InitialViewPitchDegrees")) {
                    String initialPitchDegrees = node.getFirstChild().getNodeValue();
                    if(initialPitchDegrees != null)xmp.setInitialPitchDegrees(Double.valueOf(initialPitchDegrees));

                } else if (tagName.equals("GPano:InitialHorizontalFOVDegrees")) {
                    String initialFOVDegrees = node.getFirstChild().getNodeValue();
                    if(initialFOVDegrees != null)xmp.setInitialFOVDegrees(Double.valueOf(initialFOVDegrees));

                } else if (tagName.equals("GPano:InitialCameraDolly")) {
                    String initialDolly = node.getFirstChild().getNodeValue();
                    if(initialDolly != null)xmp.setInitialDolly(Double.valueOf(initialDolly));
                }
            }catch(NumberFormatException e){
                Log.d("XMPUtil", "failed to parse a numerical value", e);
            }
        }
    }

    /**
     * The segment must be appended before saving. The xmp argument is serialized into the file but
     * not stored in the field getXmp returns.
     */
    public void writeXMP(File file, Xmp xmp) throws IOException {
        createXMPGPanoMetadata(xmp);
        saveXMPJpegFile(file);
    }

    /**
     * Analyzing a given String and create a Document.
     */
    private Document parseToXML(String strXmp)
    {
        Document document = null;
        // An empty string returns null without parsing; parse errors are logged and also give
        // null, so readXMP leaves xmp unchanged.
        if(!strXmp.equals("") && strXmp != null) {
            InputSource is = new InputSource(new StringReader(strXmp));

            // A factory with default settings is made on each call.
            DocumentBuilderFactory documentfactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder documentbuilder = documentfactory.newDocumentBuilder();
                document = documentbuilder.parse(is);
            } catch (Exception e) {
                Log.d("XMPUtil", "failed to parse String to XML", e);
            }
        }
        return document;
    }

    /**
     * Builds a 4096-byte payload of space lines, overwrites its start with signature, packet
     * header and serialized panorama data, and its end with the packet trailer.
     */
    private void createXMPGPanoMetadata(Xmp xmp) throws UnsupportedEncodingException {
        JpegMarkerSegment xmpJpegMarker = new JpegMarkerSegment();
        String wrappedXMPheader = new String("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        String wrappedXMPtrailer = new String("\n<?xpacket end=\"w\"?>\n");

        ByteBuffer spacePad = ByteBuffer.allocate(SPACE_PADDING);
        // Thirty-two passes of 128 bytes fill the buffer exactly.
        for(int i=0;i<SPACE_PADDING;i+=SPACE_LINE_LENGTH) {
            spacePad.put(String.format(PADDING_FORMAT,"").getBytes("UTF-8"));
            spacePad.put(CODE_LF);
        }

        xmpJpegMarker.setMarker(APP1);

        // create GPano metadata
        byte[] gpanodata;
        XMPGPanoSirializer gpano = new XMPGPanoSirializer();
        gpanodata = gpano.sirialize(xmp);

        // concat the XMP Identifier with the XMP.
        ByteBuffer byteBuf = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length + wrappedXMPheader.getBytes().length + gpanodata.length);
        byteBuf.put(XMP_SIGNATURE.getBytes());
        byteBuf.put(wrappedXMPheader.getBytes());
        byteBuf.put(gpanodata);

        // write the padding string area between XMP.
        System.arraycopy(byteBuf.array(),0,spacePad.array(),0,byteBuf.array().length);

        // append the trailer
        System.arraycopy(wrappedXMPtrailer.getBytes(),0,spacePad.array(),spacePad.array().length - wrappedXMPtrailer.length(),wrappedXMPtrailer.length());

        xmpJpegMarker.setData(spacePad.array());
        // 4096 + 2 = 4098 counts the two length bytes; saveXMPJpegFile writes 4096 payload bytes
        // after it.
        xmpJpegMarker.setLength((char)(SPACE_PADDING + 2));
        // Appended after SOS in the list, yet written before it because saveXMPJpegFile emits APP1
        // segments first.
        jpegMarkerSegments.add(xmpJpegMarker);
    }

}
