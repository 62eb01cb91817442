/*
 * Chooses storage folders and turns editor layers into image files. Each folder is on external
 * storage when it is mounted and in the app's internal files directory otherwise. The photo and
 * edited-layer folders are resolved once and cached in static fields shared by the methods below;
 * saveTextToolIcon writes into the edited-layer folder, so that folder should be resolved first.
 * saveTempFile writes the layers as SVG through SVGHelper. For sharing, it renders that SVG to a
 * 384-pixel bitmap, adds a footer and saves it as PNG. A two-pass resource decode picks a sample
 * size from the image bounds and screen density.
 */
package com.galrivia.emojidommaker.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.util.SparseArrayCompat;
import android.util.DisplayMetrics;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Images;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utilities class providing different bitmap related functionality.
 */
public class BitmapUtils {

    /**
     * Width and height in pixels that getBitmapFromPicture sets on the SVG document, so shared
     * images are 384x384 before the footer is added.
     */
    public static final int SMILEY_SIZE = 384;
    public static final int SVG_IMAGE_CENTRE = 512;
    public static final int SVG_VIEWPORT_MAX = 1024;
    public static String BITMAP_FILE = "body_bitmap.png";
    private static final String PHOTOS_FOLDER = "Photos";
    private static final String EDITED_LAYERS_FOLDER = "Edited";
    private static final String SMILEYS_FOLDER = "Emojidom";
    /**
     * Side of the square text icon in pixels; text is grown until it is at least 70 pixels wide,
     * leaving about 30 pixels of margin.
     */
    private static final int TOOL_ICON_SIZE = 100;
    /**
     * Null until checkPhotosDirectoryExistence first runs, then kept for the life of the process.
     */
    public static File PATH_TO_PHOTOS;
    public static File PATH_TO_EDITED_LAYERS;

    /**
     * Returns a path with a timestamped name in Pictures/Emojidom, or in the internal files
     * directory when external storage is not mounted; the folder is created, the file itself is
     * not.
     */
    public static File createFileInEmojidom(Context context) {
        File file;
        if (isExternalStorageWritable()) {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), SMILEYS_FOLDER);
        } else {
            file = new File(context.getFilesDir(), SMILEYS_FOLDER);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, newSmileyFileName());
    }

    /**
     * Returns temp_svg.svg, or, when forShare is true and parsing succeeds, the rendered PNG named
     * my_emojidom_HH_mm_ss.png; with null layers nothing is written and only the internal path is
     * returned.
     */
    public static File saveTempFile(SparseArrayCompat<Images> layers, Context context, boolean forShare) throws IOException, XmlPullParserException {
        boolean canWriteToExternal = isExternalStorageWritable();
        File outputDir;
        // Null layers always fall back to the internal files directory, even when external storage
        // is mounted.
        if (canWriteToExternal && layers != null) {
            outputDir = new File(context.getExternalFilesDir(null), "Emojidom");
        } else {
            outputDir = context.getFilesDir();
        }
        File tempFile = new File(outputDir, "temp_svg.svg");
        if (context != null && layers != null) {
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            SVGHelper.writeSVGToFile(tempFile, SVGHelper.saveSVG(layers, context));

            if (forShare) {
                //  render the SVG to a PNG for sharing, replacing a previously shared file
                File[] listOfFiles = outputDir.listFiles();
                // The loop stops after the first match, so at most one earlier share file is
                // deleted per call.
                if (listOfFiles != null) {
                    for (int i = 0; i < listOfFiles.length; i++) {
                        if (listOfFiles[i].getName().startsWith("my_emojidom")) {
                            listOfFiles[i].delete();
                            break;
                        }
                    }
                }

                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(tempFile));
                Bitmap bmp;
                SVG svg;
                try {
                    svg = SVG.getFromInputStream(stream);
                    // Fonts named in the SVG are looked up through TypeFaces, and image references
                    // are read by file name from the photos folder.
                    svg.registerExternalFileResolver(new SVGExternalFileResolver() {
                        @Override
                        public Typeface resolveFont(String fontName, int fontWeight, String fontStyle) {
                            return TypeFaces.get(context, fontName);
                        }

                        @Override
                        public Bitmap resolveImage(String filename) {
                            // Resolves PATH_TO_PHOTOS first; otherwise the concatenation below
                            // would start with "null".
                            checkPhotosDirectoryExistence(context);
                            return BitmapFactory.decodeFile(PATH_TO_PHOTOS + "/" + filename);
                        }
                    });


                    bmp = getBitmapFromPicture(svg);
                    bmp = createSmileyWithFooter(context, bmp);

                    // tempFile is reassigned so the caller receives the PNG instead of the SVG.
                    tempFile = new File(outputDir, newFileNameForShare());
                    saveToFile(tempFile, bmp);
                } catch (SVGParseException e) {
                }
                stream.close();
            }
        }
        return tempFile;
    }

    /**
     * Deletes only the top-level files; subfolders stay.
     */
    public static void clearEditsFolder(Context context) {
        // Resolving the folder first lets the very first call still find and clear it.
        checkEditsDirectoryExistence(context);
        if (PATH_TO_EDITED_LAYERS != null) {
            File[] files = PATH_TO_EDITED_LAYERS.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Same rule as clearEditsFolder.
     */
    public static void clearPhotosFolder(Context context) {
        checkPhotosDirectoryExistence(context);
        if (PATH_TO_PHOTOS != null) {
            File[] files = PATH_TO_PHOTOS.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Picks the folder only once; later calls keep that first choice even if the storage state
     * changes.
     */
    public static void checkEditsDirectoryExistence(Context context) {
        if (PATH_TO_EDITED_LAYERS == null) {
            if (isExternalStorageWritable()) {
                PATH_TO_EDITED_LAYERS = new File(context.getExternalFilesDir(null), "Edited");
            } else {
                PATH_TO_EDITED_LAYERS = new File(context.getFilesDir(), EDITED_LAYERS_FOLDER);
            }

            if (!PATH_TO_EDITED_LAYERS.exists()) {
                PATH_TO_EDITED_LAYERS.mkdirs();
            }
        }
    }

    public static void checkPhotosDirectoryExistence(Context context) {
        if (PATH_TO_PHOTOS == null) {
            if (isExternalStorageWritable()) {
                PATH_TO_PHOTOS = new File(context.getExternalFilesDir(null), "Photos");
            } else {
                PATH_TO_PHOTOS = new File(context.getFilesDir(), PHOTOS_FOLDER);
            }

            if (!PATH_TO_PHOTOS.exists()) {
                PATH_TO_PHOTOS.mkdirs();
            }
        }
    }

    /**
     * Writes lossless PNG and returns true only when the bitmap is non-null and no IOException
     * occurs; a null bitmap leaves the file untouched.
     */
    public static boolean saveToFile(File file, Bitmap bitmap) {
        boolean ok = false;
        if (bitmap != null) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                ok = true;
            } catch(IOException e) {
            }
        }
        return ok;
    }

    /**
     * Sets the passed SVG's document size to 384x384 as a side effect, so the recorded Picture,
     * and the bitmap sized from it, are 384x384.
     */
    public static Bitmap getBitmapFromPicture(SVG svg) {
        svg.setDocumentHeight(SMILEY_SIZE);
        svg.setDocumentWidth(SMILEY_SIZE);
        final Picture picture = svg.renderToPicture();
        Bitmap bmp = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(bmp);
        c.drawPicture(picture);
        return bmp;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The name takes the form smiley_dd_MM_yy_HH_mm_ss_UTC.png in UTC, so two calls within the
     * same second give the same name.
     */
    private static String newSmileyFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.ENGLISH, "smiley_%s_UTC.png", sdf.format(new Date(System.currentTimeMillis())));
    }

    /**
     * Only the time of day is used, so names can repeat across days; saveTempFile deletes an
     * earlier share file before writing a new one.
     */
    private static String newFileNameForShare() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.ENGLISH, "my_emojidom_%s.png", sdf.format(new Date(System.currentTimeMillis())));
    }


    /**
     * Draws the text, followed by the layer number at half size, in grey on a transparent 100x100
     * PNG at PATH_TO_EDITED_LAYERS/path; if that folder is unset, path is used as given.
     */
    public static void saveTextToolIcon(String path, String text, int layerIdCount) {

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setColor(Color.GRAY);

        float textSize = 0;
        // Text size goes up by 1 until the text is at least 70 pixels wide, so the result is at
        // least 1 even for empty text.
        do {
            textSize += 1;
            textPaint.setTextSize(textSize);
        } while (textPaint.measureText(text) < TOOL_ICON_SIZE - 30);
        textPaint.setTextAlign(Paint.Align.LEFT);

        Bitmap bmp = Bitmap.createBitmap(TOOL_ICON_SIZE, TOOL_ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        canvas.drawColor(Color.TRANSPARENT);

        float textWidth = textPaint.measureText(text);

        //  centre the text together with its layer number
        float x = (TOOL_ICON_SIZE / 2) - textPaint.measureText(text + layerIdCount) / 2;
        // Baseline sits a third of the text size below the middle, e.g. size 30 gives y = 10 + 50
        // = 60.
        float y = textSize / 3 + TOOL_ICON_SIZE / 2;

        canvas.drawText(text, x, y, textPaint);

        textPaint.setTextSize(textSize / 2);
        // The number starts where the full-size text ends, at half the text size.
        canvas.drawText(String.valueOf(layerIdCount), x + textWidth, y, textPaint);

        File file = new File(PATH_TO_EDITED_LAYERS, path);
        saveToFile(file, bmp);
    }

    /**
     * Returns null for a null bitmap. Context must be an Activity whose application is
     * EMakerApplication, and the footer is drawn only when getNoAds is false. With a footer the
     * bitmap gains 2*textSize rows; the text is right-aligned textSize pixels from the right edge,
     * with its baseline textSize pixels below the old bottom.
     */
    private static Bitmap createSmileyWithFooter(Context context, Bitmap oldBitmap) {
        Bitmap newBitmap = null;
        if (oldBitmap != null) {
            boolean writeFooter = !(((EMakerApplication) ((Activity) context).getApplication()).getNoAds());
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setColor(context.getResources().getColor(R.color.made_in_text));
            String text = context.getResources().getString(R.string.share_footer);
            int width = oldBitmap.getWidth();
            int height = oldBitmap.getHeight();

            float textSize = 0;
            if (writeFooter) {
                // For a 384-pixel width the footer text grows until it spans at least 192 pixels.
                do {
                    textSize += 1;
                    paint.setTextSize(textSize);
                } while (paint.measureText(text) < 0.5 * width);
                paint.setTextAlign(Paint.Align.RIGHT);
            }
            // Without a footer textSize stays 0, so the copy has the original size on a white
            // background.
            newBitmap = Bitmap.createBitmap(width, (int) (height + 2 * (textSize)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(oldBitmap, new Matrix(), null);
            if (writeFooter) {
                canvas.drawText(text, width - (textSize), height + (textSize), paint);
            }
        }
        return newBitmap;
    }

    /**
     * The first decode only reads bounds into options; the second decodes pixels with the chosen
     * sample size. Below medium density the size is capped at 2, and above extra-high density any
     * size of 2 or less becomes 4.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // 16 KB scratch buffer used by the decoder.
        options.inTempStorage = new byte[16 * 1024];
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        if (res.getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_MEDIUM && options.inSampleSize > 2) {
            options.inSampleSize = 2;
        }
        if (res.getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH && options.inSampleSize <= 2) {
            options.inSampleSize = 4;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Reads outWidth/outHeight, so it must follow a bounds-only decode. It returns the smaller of
     * the rounded ratios, or 1 if the image fits: 1000x800 for 300x300 gives 3 and 3, so 3;
     * 1200x400 gives 4 and 1, so 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            inSampleSize = Math.round((float) width / (float) reqWidth);

            if (heightRatio < inSampleSize) {
                inSampleSize = heightRatio;
            }
        }
        return inSampleSize;
    }

}
