/*
 * Builds GPano panorama XMP metadata for an image and serializes it to bytes. sirialize calls
 * createXMP, which builds a fresh DOM tree of x:xmpmeta, rdf:RDF and one rdf:Description holding
 * GPano elements and stores it in the document field. writedata then renders that tree through a
 * JAXP Transformer into a byte array. The DocumentBuilder is made once and reused, while the
 * document field is replaced on every call, so one instance should not be shared across threads.
 */
package com.galvitro.util;

import com.galvitro.ThetaApplication;
import com.galvitro.entity.Xmp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMPGPanoSirializer {
	private int widthPixcels = 2048;
	private int heightPixcels = 1024;

	private Double headingDegrees = null;
	private Double pitchDegrees = null;
	private Double rollDegrees = null;

	private DocumentBuilder documentBuilder= null;
	private Document document = null;

	/**
	 * Returns the XML bytes, or null when no document exists or the transformer fails to set up or
	 * write. Example: an Xmp with only sizes set yields the required GPano elements and no pose or
	 * initial-view elements.
	 */
	public byte[] sirialize(Xmp xmp){
		byte[] data = null;
		createXMP(xmp);
		if(this.document != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (writedata(bos, this.document) == true) {
				data = bos.toByteArray();
			}
		}
		return data;
	}

	/**
	 * Replaces the document field with a new tree for the given Xmp; the builder is created lazily
	 * on the first call.
	 */
	private void createXMP(Xmp xmp){
		if (this.documentBuilder == null) {
			try {
				this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		this.document = this.documentBuilder.newDocument();

		// Plain createElement is used, so the prefixes are part of the tag names and the xmlns
		// attributes are set by hand to put the namespace declarations into the output.
		Element xmpmeta = this.document.createElement("x:xmpmeta");
		xmpmeta.setAttribute("xmlns:x","adobe:ns:meta/");
		// The toolkit attribute ends with the app version name from ThetaApplication.
		xmpmeta.setAttribute("x:xmptk", "RICOH THETA for Android " + ThetaApplication.getInstance().getVersionName());
		this.document.appendChild(xmpmeta);
		Element rdf = this.document.createElement("rdf:RDF");
		rdf.setAttribute("xmlns:rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		xmpmeta.appendChild(rdf);
		Element description = this.document.createElement("rdf:Description");
		description.setAttribute("rdf:about","");
		description.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
		rdf.appendChild(description);

		Element projectionType = this.document.createElement("GPano:ProjectionType");
		String projectionTypeStr;
		if (xmp.getProjectionType() != null) {
			projectionTypeStr = xmp.getProjectionType().getValue();
		} else {
			// Default projection type is equirectangular
			projectionTypeStr = Xmp.ProjectionType.EQUIRECTANGULAR.getValue();
		}
		projectionType.appendChild(this.document.createTextNode(projectionTypeStr));
		description.appendChild(projectionType);

		Element usePanoramaViewer = this.document.createElement("GPano:UsePanoramaViewer");
		String usePanoramaViewerStr;
		// The flag is written as "True" or "False" with a capital first letter, not as Java's
		// lowercase boolean text.
		if (xmp.getUsePanoramaViewer() == true) {
			usePanoramaViewerStr = "True";
		} else {
			usePanoramaViewerStr = "False";
		}
		usePanoramaViewer.appendChild(this.document.createTextNode(usePanoramaViewerStr));
		description.appendChild(usePanoramaViewer);

		// The six size and offset elements are always written, in this order, from the Xmp
		// getters; for example, a width of 5376 becomes the text 5376.
		Element croppedAreaImageWidthPixels = this.document.createElement("GPano:CroppedAreaImageWidthPixels");
		croppedAreaImageWidthPixels.appendChild(this.document.createTextNode(Integer.toString(xmp.getImageWidthPixcels())));
		description.appendChild(croppedAreaImageWidthPixels);

		Element croppedAreaImageHeightPixels = this.document.createElement("GPano:CroppedAreaImageHeightPixels");
		croppedAreaImageHeightPixels.appendChild(this.document.createTextNode(Integer.toString(xmp.getImageHeightPixcels())));
		description.appendChild(croppedAreaImageHeightPixels);

		Element fullPanoWidthPixels = this.document.createElement("GPano:FullPanoWidthPixels");
		fullPanoWidthPixels.appendChild(this.document.createTextNode(Integer.toString(xmp.getFullWidthPixcels())));
		description.appendChild(fullPanoWidthPixels);

		Element fullPanoHeightPixels = this.document.createElement("GPano:FullPanoHeightPixels");
		fullPanoHeightPixels.appendChild(this.document.createTextNode(Integer.toString(xmp.getFullHeightPixcels())));
		description.appendChild(fullPanoHeightPixels);

		Element croppedAreaLeftPixcels = this.document.createElement("GPano:CroppedAreaLeftPixels");
		croppedAreaLeftPixcels.appendChild(this.document.createTextNode(String.valueOf(xmp.getCroppedAreaLeftPixels())));
		description.appendChild(croppedAreaLeftPixcels);

		Element croppedAreaTopPixcels = this.document.createElement("GPano:CroppedAreaTopPixels");
		croppedAreaTopPixcels.appendChild(this.document.createTextNode(String.valueOf(xmp.getCroppedAreaTopPixels())));
		description.appendChild(croppedAreaTopPixcels);

		// Each pose and initial-view element is added only when its getter returns non-null, so
		// absent values are left out rather than written as zero. Double.toString gives text such
		// as 90.0 for 90.
		if (xmp.getHeadingDegrees() != null) {
			Element poseHeadingDegrees = this.document.createElement("GPano:PoseHeadingDegrees");
			poseHeadingDegrees.appendChild(this.document.createTextNode(Double.toString(xmp.getHeadingDegrees().doubleValue())));
			description.appendChild(poseHeadingDegrees);
		}

		if (xmp.getPitchDegrees() != null) {
			Element pitchDegrees = this.document.createElement("GPano:PosePitchDegrees");
			pitchDegrees.appendChild(this.document.createTextNode(Double.toString(xmp.getPitchDegrees().doubleValue())));
			description.appendChild(pitchDegrees);
		}

		if (xmp.getRollDegrees() != null) {
			Element rollDegrees = this.document.createElement("GPano:PoseRollDegrees");
			rollDegrees.appendChild(this.document.createTextNode(Double.toString(xmp.getRollDegrees().doubleValue())));
			description.appendChild(rollDegrees);
		}

		// Initial view settings
		if (xmp.getInitialHeadingDegrees() != null) {
			Element initialViewHeadinfDegrees = this.document.createElement("GPano:InitialViewHeadingDegrees");
			initialViewHeadinfDegrees.appendChild(this.document.createTextNode(
					Double.toString(xmp.getInitialHeadingDegrees().doubleValue())));
			description.appendChild(initialViewHeadinfDegrees);
		}

		if (xmp.getInitialPitchDegrees() != null) {
			Element initialViewPitchDegrees = this.document.createElement("GPano:InitialViewPitchDegrees");
			initialViewPitchDegrees.appendChild(this.document.createTextNode(
					Double.toString(xmp.getInitialPitchDegrees().doubleValue())));
			description.appendChild(initialViewPitchDegrees);
		}

		if (xmp.getInitialRollDegrees() != null) {
			Element initialViewRollDegrees = this.document.createElement("GPano:InitialViewRollDegrees");
			initialViewRollDegrees.appendChild(this.document.createTextNode(
					Double.toString(xmp.getInitialRollDegrees().doubleValue())));
			description.appendChild(initialViewRollDegrees);
		}

		if (xmp.getInitialFOVDegrees() != null) {
			Element initialHorizontalFOVDegrees = this.document.createElement("GPano:InitialHorizontalFOVDegrees");
			initialHorizontalFOVDegrees.appendChild(this.document.createTextNode(
					Double.toString(xmp.getInitialFOVDegrees().doubleValue())));
			description.appendChild(initialHorizontalFOVDegrees);
		}

		if (xmp.getInitialDolly() != null) {
			Element initialCameraDolly = this.document.createElement("GPano:InitialCameraDolly");
			initialCameraDolly.appendChild(this.document.createTextNode(
					Double.toString(xmp.getInitialDolly().doubleValue())));
			description.appendChild(initialCameraDolly);
		}
	}

	/**
	 * Serializes the DOM to the stream with a new Transformer on each call. It returns true only
	 * when transform completes, and false after printing the stack trace on a setup or transform
	 * failure.
	 */
	private boolean writedata(OutputStream xmpdata, Document document) {
		Transformer trs = null;
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			trs = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			return false;
		}

		// Omitting the declaration makes the output begin directly with the x:xmpmeta element, and
		// INDENT adds line breaks between elements.
		trs.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
		trs.setOutputProperty(OutputKeys.INDENT,"yes");

		try{
			trs.transform(new DOMSource(document), new StreamResult(xmpdata));
			return true;
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return false;
	}
}
