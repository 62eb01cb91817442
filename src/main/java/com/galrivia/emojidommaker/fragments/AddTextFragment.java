/*
 * Lets the user type and style one text layer over an image, either as a new layer or by reopening
 * an existing one when the arguments carry a large image name. The arguments give the square size
 * and its placement. initData fills the styling fields from defaults or from the parsed SVG layer,
 * and the custom action bar wires the color, font, delete, cancel and save actions. The color and
 * font dialogs feed choices back through setFillColor and setTextSizeStyle, which update both the
 * fields and the DoneEditText. Saving writes the layer as an SVG file and reports it to the target
 * fragment, which every cast here requires to be an EditModeFragment, then pops the back stack.
 */
package com.galrivia.emojidommaker.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.SVGAttributes;
import com.galrivia.emojidommaker.commons.SVGHeader;
import com.galrivia.emojidommaker.commons.SVGTextLayer;
import com.galrivia.emojidommaker.controls.DoneEditText;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.SVGHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class AddTextFragment extends Fragment {

    /**
     * Prefix shared by the SVG file name of a new layer and the name of its PNG tool icon built in
     * saveText.
     */
    public static final String FILE_NAME = "text_layer";
    /**
     * Argument keys filled by newInstance; a non-null large image name is what switches the
     * fragment into editing mode.
     */
    private static final String KEY_LARGE_IMAGE = "large_image";
    private static final String KEY_TOOL_ICON = "tool_icon";
    private static final String KEY_SIZE = "size";
    private static final String KEY_TOP_MARGIN = "top";
    private static final String KEY_LEFT_MARGIN = "left";

    /**
     * Attribute names written by saveText; initData reads the map from SVGHelper.getTextLayer with
     * the same strings given as literals, so both sides must change together.
     */
    private static final String TEXT_FILL = "fill";
    private static final String FONT_WEIGHT = "font-weight";
    private static final String TEXT_DECORATION = "text-decoration";
    private static final String FONT_SIZE = "font-size";
    private static final String FONT_FAMILY = "font-family";
    private static final String TRANSLATION_X = "translation_x";
    private static final String TRANSLATION_Y = "translation_y";
    private static final String TEXT_FIELD_WIDTH = "text_field_width";

    /**
     * Font asset paths. getCustomFont picks one from the weight group, bold and italic, and
     * getFontId maps a path back to them; each bold variant uses the next heavier file, for
     * example thin bold is the Light file.
     */
    public static final String FONT_THIN = "fonts/Roboto_Thin.ttf";
    private static final String FONT_THIN_ITALIC = "fonts/Roboto_ThinItalic.ttf";
    private static final String FONT_THIN_BOLD = "fonts/Roboto_Light.ttf";
    private static final String FONT_THIN_BOLDITALIC = "fonts/Roboto_LightItalic.ttf";
    public static final String FONT_REGULAR = "fonts/Roboto_Regular.ttf";
    private static final String FONT_REGULAR_ITALIC = "fonts/Roboto_Italic.ttf";
    private static final String FONT_REGULAR_BOLD = "fonts/Roboto_Medium.ttf";
    private static final String FONT_REGULAR_BOLDITALIC = "fonts/Roboto_MediumItalic.ttf";

    private static final String FONT_BLACK_BOLD = "fonts/Roboto_Black.ttf";
    private static final String FONT_BLACK_BOLDITALIC = "fonts/Roboto_BlackItalic.ttf";
    private static final String FONT_BLACK_ITALIC = "fonts/Roboto_BoldItalic.ttf";
    public static final String FONT_BLACK = "fonts/Roboto_Bold.ttf";

    /**
     * Current style state, kept in step with the edit text and passed to the font dialog.
     */
    private DoneEditText mEditText;
    private int mFillColor;
    private int mFontSize;
    private String mFont;
    private boolean mIsBold;
    private boolean mIsItalic;
    private boolean mIsUnderlined;

    /**
     * Radio button id of the chosen weight group: thin, regular or black.
     */
    private int mFontId;

    /**
     * Edge in pixels of the square text area; it caps the edit text's width and height and scales
     * stored font sizes.
     */
    private int mSize;

    /**
     * Set in onCreate, before any view exists, so initData and onActivityCreated can rely on it.
     */
    private boolean mIsEditing;

    /**
     * Stays -1 for a new layer; otherwise it holds the stored text field width, exposed through
     * getInitialWidth.
     */
    private int mInitialWidth;


    /**
     * With images null the arguments hold no names, so the fragment opens as a new layer;
     * otherwise both file names are kept for reuse on save.
     */
    public static AddTextFragment newInstance(int size, int top, int left, Images images) {
        AddTextFragment f = new AddTextFragment();
        Bundle b = new Bundle();
        b.putInt(KEY_SIZE, size);
        b.putInt(KEY_TOP_MARGIN, top);
        b.putInt(KEY_LEFT_MARGIN, left);
        if(images != null) {
            b.putString(KEY_LARGE_IMAGE, images.mLargeImage);
            b.putString(KEY_TOOL_ICON, images.mToolIcon);
        }
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsEditing = getArguments().getString(KEY_LARGE_IMAGE) != null;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_text, container, false);
        initEditText(v);
        return v;
    }

    private void initEditText(View v) {
        // mSize has to be read before initData, whose font-size conversion divides by it.
        mSize = getArguments().getInt(KEY_SIZE);

        mEditText = v.findViewById(R.id.tm_edittext);
        mEditText.setContainerFragment(this);
        mEditText.setMaxHeight(mSize);
        mEditText.setMaxWidth(mSize);

        // Runs after mEditText is assigned, because in edit mode initData also moves the field and
        // sets its text.
        initData();

        mEditText.setTextSize(mFontSize);
        mEditText.setFillColor(mFillColor);
        mEditText.setCustomFont(mFont);
        mEditText.setUnderlined(mIsUnderlined);

        // On API 11 and up, the action mode callback returns false from onCreateActionMode, so no
        // cut, copy or paste bar appears, and text selection is turned off.
        if (Build.VERSION.SDK_INT >= 11) {
            mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });

            mEditText.setTextIsSelectable(false);
        }
        // Long press is disabled as well, so selection cannot start that way either.
        mEditText.setLongClickable(false);

        // The IME Done key hides the keyboard and consumes the event; any other action returns
        // false and falls back to default handling.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // One-shot listener that runs once the field has a size. It pads the parent so the mSize
        // square sits at the argument offsets, for example width 1080, mSize 600 and left 100 give
        // a right padding of 380. It shows the keyboard again and removes itself so it runs only
        // once.
        mEditText.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        Bundle b = getArguments();
                        int left = b.getInt(KEY_LEFT_MARGIN);
                        int top = b.getInt(KEY_TOP_MARGIN);
                        FrameLayout placeholder = (FrameLayout) mEditText.getParent();
                        placeholder.setPadding(left, top, mEditText.getWidth() - mSize - left, mEditText.getHeight() - mSize - top);
                        showKeyboard();
                        mEditText.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
        // Also requests the keyboard right away, before the first draw.
        showKeyboard();
    }

    /**
     * Sets defaults first, so a new layer and a failed parse both end with usable values. The
     * default font yields the regular radio id and italic false. An IO or XML error stops the
     * parse partway and keeps whatever was set before it.
     */
    private void initData() {
        mFillColor = Color.parseColor("#4600FF");
        mFontSize = 40;
        mFont = FONT_REGULAR;
        mFontId = getFontId();
        mIsBold = false;
        mIsUnderlined = false;
        mInitialWidth = -1;
        if (mIsEditing) {
            try {
                HashMap<String, String> data = SVGHelper.getTextLayer(getArguments().getString(KEY_LARGE_IMAGE));
                mFillColor = Color.parseColor(data.get("fill"));
                // Stored sizes are scaled to the SVG viewport, so this undoes it: a stored 80 with
                // scaledDensity 2 and mSize equal to SVG_VIEWPORT_MAX divides by 2, giving 40.
                mFontSize = Math.round(Float.parseFloat(data.get("font-size")) / ((getResources().getDisplayMetrics().scaledDensity * BitmapUtils.SVG_VIEWPORT_MAX) / mSize));
                mFont = data.get("font-family");
                // Recomputed after mFont changes; italic and the weight group come from the file
                // name, while bold and underline come only from whether their keys are present.
                mFontId = getFontId();
                mIsBold = data.containsKey("font-weight");
                mIsUnderlined = data.containsKey("text-decoration");
                mEditText.translate(Integer.parseInt(data.get("translation_x")), Integer.parseInt(data.get("translation_y")));
                mEditText.setText(data.get("text"));
                mInitialWidth = Integer.parseInt(data.get("text_field_width"));
            } catch (IOException | XmlPullParserException e) {
            }
        }
    }

    /**
     * -1 means a new layer with no stored width.
     */
    public int getInitialWidth() {
        return mInitialWidth;
    }

    /**
     * Replaces the action bar's title and home display with the text tool menu, which holds every
     * action button for this screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        RelativeLayout customNav = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.em_text_menu_layout, null);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        customNav.findViewById(R.id.em_color_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        customNav.findViewById(R.id.em_font_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextFontDialog();
            }
        });

        View deleteButton = customNav.findViewById(R.id.em_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLayer();
            }
        });
        // A new layer has nothing to delete, so the button is hidden.
        if (!mIsEditing) {
            deleteButton.setVisibility(View.GONE);
        }
        customNav.findViewById(R.id.em_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEditing();
            }
        });
        customNav.findViewById(R.id.em_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveText();
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Focuses the field and forces the soft keyboard; it does nothing before onCreateView has set
     * mEditText.
     */
    public void showKeyboard() {
        if (mEditText != null) {
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideKeyboard() {
        if (mEditText != null) {
            mEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Leaves without writing anything; the target fragment is not called.
     */
    private void cancelEditing() {
        hideKeyboard();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The layer count is read before any file is written, so a new layer's icon is numbered by the
     * layers that exist at that moment.
     */
    private void saveText() {
        hideKeyboard();

        int layerNum = ((EditModeFragment) getTargetFragment()).getTextLayersCount();

        BitmapUtils.checkEditsDirectoryExistence(getActivity());

        // A time in UTC, down to the second, names new files, for example text_layer_14_05_09.svg.
        SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // When editing, the existing file and icon names are reused, so the save overwrites the
        // old layer in place.
        String largeImage = mIsEditing ? getArguments().getString(KEY_LARGE_IMAGE) : String.format("%s_%s.svg", FILE_NAME, sdf.format(new Date(System.currentTimeMillis())));
        String toolIcon = mIsEditing ? getArguments().getString(KEY_TOOL_ICON) : String.format("%s_%d.png", FILE_NAME, layerNum);

        List<SVGAttributes> textAttrs = new ArrayList<SVGAttributes>();
        // The mask drops alpha and keeps RGB: 0xFF4600FF is written as #4600FF.
        textAttrs.add(new SVGAttributes(TEXT_FILL, String.format(Locale.ENGLISH, "#%06X", 0x00FFFFFF & mFillColor)));
        if (mIsBold) {
            textAttrs.add(new SVGAttributes(FONT_WEIGHT, "bold"));
        }
        if (mIsUnderlined) {
            textAttrs.add(new SVGAttributes(TEXT_DECORATION, "underline"));
        }
        // The size comes from the edit text, not from mFontSize. Locale.ENGLISH keeps a dot as the
        // decimal mark, and %f gives six decimals, such as 80.000000.
        textAttrs.add(new SVGAttributes(FONT_SIZE, String.format(Locale.ENGLISH, "%f", mEditText.getFontSize())));
        textAttrs.add(new SVGAttributes(FONT_FAMILY, mFont));
        textAttrs.add(new SVGAttributes(TRANSLATION_X, String.format(Locale.ENGLISH, "%d", mEditText.getTranslateX())));
        textAttrs.add(new SVGAttributes(TRANSLATION_Y, String.format(Locale.ENGLISH, "%d", mEditText.getTranslateY())));
        textAttrs.add(new SVGAttributes(TEXT_FIELD_WIDTH, String.format(Locale.ENGLISH, "%d", mEditText.getFieldWidth())));

        SVGTextLayer textLayer = new SVGTextLayer(SVGHeader.getHeaderAttrs(), mEditText.getTextLines(), textAttrs);

        textLayer.mFileName = largeImage;

        // Written into the shared edits directory, whose existence was checked above.
        File largeImageFile = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, largeImage);

        // A failed write is logged and the screen stays open; the target fragment is told about
        // the layer only once its file is written.
        try {
            SVGHelper.writeTextLayerSVG(largeImageFile, textLayer);
        } catch (IOException e) {
            Log.i("AddTextFragment", "SVGHelper.writeTextLayerSVG + " + e.getMessage());
            return;
        }
        // An edited layer only needs a refresh by name; a new layer first gets a tool icon from
        // the layer number and is then added with both names.
        if (mIsEditing) {
            ((EditModeFragment) getTargetFragment()).updateEditedTextLayer(largeImage);
        } else {
            BitmapUtils.saveTextToolIcon(toolIcon, getString(R.string.em_color_picker_text), layerNum);
            ((EditModeFragment) getTargetFragment()).addNewTextLayer(largeImage, toolIcon);
        }

        // Runs only after a successful write; a failed write returns above and leaves this screen
        // open.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Hides the keyboard, removes any dialog already tagged "dialog", and adds the transaction to
     * the back stack, so back closes the dialog rather than this screen.
     */
    private void showColorDialog() {
        hideKeyboard();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ColorDialogFragment cf = ColorDialogFragment.newInstance(mFillColor);
        cf.setTargetFragment(this, 0);
        // A chosen color is applied at once; closing the dialog brings the keyboard back.
        cf.setOnColorDialogListener(new ColorDialogFragment.OnColorDialogListener() {
            @Override
            public void onColorSelected(int color) {
                setFillColor(color);
            }

            @Override
            public void onDialogClosed() {
                showKeyboard();
            }
        });
        cf.show(ft, "dialog");
    }

    /**
     * Invalidates the field so the new color shows without waiting for a text change.
     */
    public void setFillColor(int color) {
        mFillColor = color;
        mEditText.setFillColor(mFillColor);
        mEditText.invalidate();
    }

    private void showTextFontDialog() {
        hideKeyboard();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // The dialog starts from the current size, weight group and style flags.
        TextFontDialogFragment ff = TextFontDialogFragment.newInstance(mFontSize, mFontId, mIsBold, mIsItalic, mIsUnderlined);
        ff.setTargetFragment(this, 0);
        ff.show(ft, "dialog");
    }

    /**
     * Applies a full font choice. mFont is rebuilt from the id and flags, so these fields must be
     * set before getCustomFont runs.
     */
    public void setTextSizeStyle(int id, int textSize, boolean isBold, boolean isItalic, boolean isUnderlined) {
        mFontId = id;
        mIsItalic = isItalic;
        mIsBold = isBold;
        mIsUnderlined = isUnderlined;
        mFontSize = textSize;

        mFont = getCustomFont();

        mEditText.setTextSize(mFontSize);
        mEditText.setCustomFont(mFont);
        mEditText.setUnderlined(mIsUnderlined);
        mEditText.invalidate();
    }

    /**
     * The default case covers the regular radio id and any unknown id, so a font name is always
     * returned.
     */
    private String getCustomFont() {
        String fontName = null;
        switch (mFontId) {
            case R.id.r_thin_radiobutton:
                if (mIsItalic)
                    if (mIsBold)
                        fontName = FONT_THIN_BOLDITALIC;
                    else
                        fontName = FONT_THIN_ITALIC;
                else
                if (mIsBold)
                    fontName = FONT_THIN_BOLD;
                else
                    fontName = FONT_THIN;
                break;
            case R.id.r_black_radiobutton:
                if (mIsItalic)
                    if (mIsBold)
                        fontName = FONT_BLACK_BOLDITALIC;
                    else
                        fontName = FONT_BLACK_ITALIC;
                else
                if (mIsBold)
                    fontName = FONT_BLACK_BOLD;
                else
                    fontName = FONT_BLACK;
                break;

            default:
                if (mIsItalic)
                    if (mIsBold)
                        fontName = FONT_REGULAR_BOLDITALIC;
                    else
                        fontName = FONT_REGULAR_ITALIC;
                else
                if (mIsBold)
                    fontName = FONT_REGULAR_BOLD;
                else
                    fontName = FONT_REGULAR;
                break;
        }
        return fontName;
    }

    /**
     * Reverses getCustomFont for the weight id and italic; bold comes from the stored font-weight.
     * Thin fonts, and any name that doesn't match, give the thin id. mFont must not be null.
     */
    private int getFontId() {
        int id;
        // Reset first so an italic flag from an earlier font does not carry over when the new name
        // is not italic.
        mIsItalic = false;
        if (mFont.equalsIgnoreCase(FONT_BLACK) || mFont.equalsIgnoreCase(FONT_BLACK_BOLD)) {
            id = R.id.r_black_radiobutton;
        } else if (mFont.equalsIgnoreCase(FONT_BLACK_ITALIC) || mFont.equalsIgnoreCase(FONT_BLACK_BOLDITALIC)) {
            id = R.id.r_black_radiobutton;
            mIsItalic = true;
        } else if (mFont.equalsIgnoreCase(FONT_REGULAR) || mFont.equalsIgnoreCase(FONT_REGULAR_BOLD)) {
            id = R.id.r_regular_radiobutton;
        } else if (mFont.equalsIgnoreCase(FONT_REGULAR_ITALIC) || mFont.equalsIgnoreCase(FONT_REGULAR_BOLDITALIC)) {
            id = R.id.r_regular_radiobutton;
            mIsItalic = true;
        } else if (mFont.equalsIgnoreCase(FONT_THIN_ITALIC) || mFont.equalsIgnoreCase(FONT_THIN_BOLDITALIC)) {
            id = R.id.r_thin_radiobutton;
            mIsItalic = true;
        } else {
            id = R.id.r_thin_radiobutton;
        }
        return id;
    }

    /**
     * The target fragment removes the layer it has open for editing; no file name is passed from
     * here.
     */
    private void deleteLayer() {
        hideKeyboard();
        ((EditModeFragment) getTargetFragment()).deleteTextLayer();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Every exit ends here, so the keyboard is hidden and the target restores its own action bar
     * after this fragment's custom view.
     */
    @Override
    public void onDetach() {
        hideKeyboard();
        ((EditModeFragment) getTargetFragment()).refreshActionBar();
        super.onDetach();
    }
}
