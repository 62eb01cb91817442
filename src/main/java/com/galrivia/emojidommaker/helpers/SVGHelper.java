/*
 * Builds SVG documents from the app's emoji layer files, read either from the bundled assets under
 * "images large/<category>/" or from the edited-layers directory. A layer is the markup between a
 * source file's root tag and its first "</svg>". It is handed to XmlSerializer as text, so the
 * serializer escapes it, and decodeText turns the output back into markup before it is written or
 * returned. saveEditedFile stores one layer inside a transformed, optionally recoloured group;
 * saveSVG stacks the layers in position order with renamed ids; writeTextLayerSVG and getTextLayer
 * write and read text layers.
 */
package com.galrivia.emojidommaker.helpers;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.util.Xml;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.SVGAttributes;
import com.galrivia.emojidommaker.commons.SVGHeader;
import com.galrivia.emojidommaker.commons.SVGTextLayer;
import com.galrivia.emojidommaker.commons.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SVGHelper {
	/**
	 * SVG_START_TAG ends in a space, so getLayerFromSVG only finds a root tag that has attributes;
	 * TEXT_TAG is also the map key under which getTextLayer returns the collected text.
	 */
	private final static String SVG_END_TAG = "</svg>";
	private final static String SVG_START_TAG = "<svg ";
	private final static String CLOSE_TAG = ">";
	private final static String SVG_TAG = "svg";
	private final static String TRANSFORM = "transform";
	private final static String G_TAG = "g";
	public final static String TEXT_TAG = "text";
	private final static String TEXT_X = "x";
	private final static String TEXT_Y = "y";

	/**
	 * Rewrites one layer into the edited-layers directory under the image's large-image name: the
	 * root tag with the shared header attributes, one group carrying transform, and the layer
	 * markup inside it. With isAsset false, the source is the same edited file that is being
	 * replaced.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void saveEditedFile(Context context, Images editedSmiley, boolean isAsset, String transform, String hexColor)
			throws IOException, XmlPullParserException {
		BitmapUtils.checkEditsDirectoryExistence(context);
		File newFile = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, editedSmiley.mLargeImage);
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", SVG_TAG);

		InputStream inputStream;
		if (!isAsset) {
			inputStream = new BufferedInputStream(new FileInputStream(BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + editedSmiley.mLargeImage));
		} else {
			inputStream = context.getAssets().open("images large/" + editedSmiley.mCategory.toString().toLowerCase(Locale.ENGLISH) + "/" + editedSmiley.mLargeImage);
		}

		for (SVGAttributes headerAttr : SVGHeader.getHeaderAttrs()) {
			serializer.attribute("", headerAttr.mName, headerAttr.mValue);
		}

		serializer.startTag("", G_TAG);
		serializer.attribute("", TRANSFORM, transform);

		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
		}

		String layer = getLayerFromSVG(out.toString());
		if (editedSmiley.mHasColor) {
			// Both colours are upper-cased but the layer is not, so only fill-colour occurrences
			// already written in upper case in the file are swapped for hexColor.
			layer = layer.replaceAll(editedSmiley.mFillColor.toUpperCase(), hexColor.toUpperCase());
		}
		serializer.text(layer);
		serializer.endTag("", G_TAG);
		if (inputStream != null) {
			inputStream.close();
		}

		serializer.endTag("", SVG_TAG);
		serializer.endDocument();
		// The source stream is fully read and closed above before this overwrites the file, so
		// reading and writing the same edited file does not clash.
		writeSVGToFile(newFile, decodeText(writer.toString()));
	}

	/**
	 * Parses an SVG source with the layer's colour text replaced by hexColor, as saveEditedFile
	 * recolours it, so a picked colour shows before the edits are saved.
	 */
	public static SVG getRecoloredSVG(InputStream inputStream, Images image, String hexColor)
			throws IOException, SVGParseException {
		// The "\A" delimiter makes the whole stream a single token; an empty stream has no token,
		// and next() throws NoSuchElementException.
		String source = new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
		inputStream.close();
		return SVG.getFromString(source.replaceAll(image.mFillColor.toUpperCase(), hexColor.toUpperCase()));
	}

	public static void writeSVGToFile(File file, String svg) throws IOException {
		OutputStreamWriter writer = null;
		try {
			// Opening the FileOutputStream truncates any existing file, and an encoder passed in
			// directly reports unmappable characters as an exception instead of substituting them.
			writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8").newEncoder());
			writer.write(svg);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			if (writer != null) {
				writer.close();
			}
			throw e;
		}
	}

	/**
	 * Header attributes go on the root, mTextTag attributes on one group, and each line becomes a
	 * text element whose x and y are printed by "%f" in English locale, so 12.5 becomes
	 * "12.500000". The result skips decodeText, so line text stays escaped as real text.
	 */
	public static void writeTextLayerSVG(File file, SVGTextLayer textLayer) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", SVG_TAG);
		for (SVGAttributes attr : textLayer.mHeader) {
			serializer.attribute("", attr.mName, attr.mValue);
		}

		serializer.startTag("", G_TAG);
		for (SVGAttributes attr : textLayer.mTextTag) {
			serializer.attribute("", attr.mName, attr.mValue);
		}

		for (TextLine textLine : textLayer.mText) {
			serializer.startTag("", TEXT_TAG);
			serializer.attribute("", TEXT_X, String.format(Locale.ENGLISH, "%f", textLine.mX));
			serializer.attribute("", TEXT_Y, String.format(Locale.ENGLISH, "%f", textLine.mY));
			serializer.text(textLine.mText);
			serializer.endTag("", TEXT_TAG);
		}

		serializer.endTag("", G_TAG);
		serializer.endTag("", SVG_TAG);
		serializer.endDocument();
		writeSVGToFile(file, writer.toString());
	}

	/**
	 * Merges all layers into one SVG string and returns it without writing a file. Edited layers
	 * come from the edited-layers directory and the rest from assets, each with its ids suffixed
	 * by replaceIds.
	 */
	public static String saveSVG(SparseArrayCompat<Images> editedCategoriesWithImages, Context context) throws IOException, XmlPullParserException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", SVG_TAG);

		boolean isHeaderWritten = false;
		// The outer index is a position, and the inner loop scans every entry for that position,
		// so layers come out ordered by mPositionIndex. An entry whose index is outside 0 to
		// size-1 is never written, and two entries at one position are both written.
		for (int i = 0; i < editedCategoriesWithImages.size(); i++) {
			for (int j = 0; j < editedCategoriesWithImages.size(); j++) {
				Images editedSmiley = editedCategoriesWithImages.valueAt(j);
				if (i == editedSmiley.mPositionIndex) {
					InputStream inputStream;
					if (editedSmiley.mWasEdited) {
						inputStream = new BufferedInputStream(new FileInputStream(BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + editedSmiley.mLargeImage));
					} else {
						inputStream = context.getAssets().open("images large/" + editedSmiley.mCategory.toString().toLowerCase(Locale.ENGLISH) + "/" + editedSmiley.mLargeImage);
					}

					if (!isHeaderWritten) {
						for (SVGAttributes headerAttr : SVGHeader.getHeaderAttrs()) {
							serializer.attribute("", headerAttr.mName, headerAttr.mValue);
						}
						isHeaderWritten = true;
					}
					serializer.startTag("", G_TAG);
					serializer.text(getLayerFromSVG(replaceIds(inputStream, editedSmiley.mCategory.name(), editedSmiley.mPositionIndex)));
					serializer.endTag("", G_TAG);
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
		}

		serializer.endTag("", SVG_TAG);
		serializer.endDocument();
		return decodeText(writer.toString());
	}

	/**
	 * Reverses the serializer's escaping so layer text nested via text() becomes real markup
	 * again; ampersands go last, so the layer's own entities stay escaped. Each closing angle
	 * bracket also gains a newline, and tab runs become newline plus tab.
	 */
	private static String decodeText(String s) {
		return s
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">\n")
				.replaceAll("&apos;", "\'")
				.replaceAll("&quot;", "\"")
				.replaceAll("&amp;", "&")
				.replaceAll("\t+", "\n\t");
	}

	/**
	 * Consumes the current element and its whole subtree, ending on its matching END_TAG, and
	 * throws IllegalStateException unless the parser is on a START_TAG. For "<a><b/></a>", depth
	 * goes 1, then 2 at <b>, 1 at </b> and 0 at </a>.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Takes the text after the first ">" that follows "<svg " up to the first "</svg>" after it;
	 * for "<svg width="1"><g/></svg>" that is "<g/>". Without "</svg>", endIndex is -1 and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	private static String getLayerFromSVG(String input) throws IOException, XmlPullParserException {
		int beginIndex = input.indexOf(CLOSE_TAG, input.indexOf(SVG_START_TAG)) + 1;
		int endIndex = input.indexOf(SVG_END_TAG, beginIndex);
		return input.substring(beginIndex, endIndex);
	}

	private static String replaceIds(InputStream is, String categoryName, int positionIndex) throws XmlPullParserException, IOException {
		List<String> ids = new ArrayList<>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		//Make copy of inputstream. Can use only once
		int len;
		// The bytes are buffered because they are used twice: once by the pull parser to collect
		// ids, and once read as text for the renaming.
		while ((len = is.read(buffer)) >= 0) {
			baos.write(buffer, 0, len);
		}

		byte[] data = baos.toByteArray();

		//Input stream to parse
		ByteArrayInputStream in = new ByteArrayInputStream(data);

		//Input stream to read to string
		ByteArrayInputStream stringIn = new ByteArrayInputStream(data);

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// nextTag moves onto the root element and the loop starts at the next event, so the root's
		// own id is never collected; for each element, only the first attribute named id, in any
		// case, is taken.
		parser.nextTag();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if ((parser.getEventType() == XmlPullParser.START_TAG) && (parser.getAttributeCount() > 0)) {
				int attrCount = parser.getAttributeCount();
				for (int i = 0; i < attrCount; i++) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equalsIgnoreCase("id")) {
						ids.add(parser.getAttributeValue(i));
						break;
					}
				}
			}
		}

		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stringIn, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
		}

		String layer = out.toString();
		int idCount = ids.size();
		for (int i = 0; i < idCount; i++) {
			String id = ids.get(i);
			// Only whole quoted values and #references are renamed; "a" at position 2 in category
			// FACE becomes "a_FACE_2".
			layer = layer.replaceAll("(?<=[\"#])" + Pattern.quote(id) + "(?=[\")])",
					Matcher.quoteReplacement(String.format("%s_%s_%d", id, categoryName, positionIndex)));
		}

		return layer;
	}

	/**
	 * Attributes of every group go into the map, with a later group overwriting an equal name.
	 * Text of all text elements is joined without separators, so the lines "Hi" and "there" give
	 * "Hithere" under the key "text"; other elements are skipped with their subtrees.
	 */
	public static HashMap<String, String> getTextLayer(String largeImage) throws IOException, XmlPullParserException {
		HashMap<String, String> attributes = new HashMap<>();
		InputStream inputStream = new BufferedInputStream(new FileInputStream(BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + largeImage));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		String text = "";
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.nextTag();

		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase(G_TAG)) {
				int attrCount = parser.getAttributeCount();
				for (int i = 0; i < attrCount; i++) {
					attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			} else if (name.equalsIgnoreCase(TEXT_TAG)) {
				// Only text directly after the opening tag counts; an empty element, or one that
				// starts with a child tag, adds nothing.
				if (parser.next() == XmlPullParser.TEXT) {
					text += parser.getText();
				}
			} else {
				skip(parser);
			}
		}
		inputStream.close();
		attributes.put(TEXT_TAG, text);
		return attributes;
	}
}
