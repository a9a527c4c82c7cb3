/*
 * Tracks mentions typed into a MentionEditText: on each edit it takes the word at the cursor,
 * sends it to MentionController.search, and lists the results as rows in a ViewGroup. Tapping a
 * row replaces the word with the result label, wrapped in a bold MentionStyleSpan that holds the
 * slug. A block of mWithLength characters at the end of the text holds the "with" mentions. Edits
 * that reach into that block are undone by restoring the last saved text and span snapshot.
 * MentionSpanWatcher, or the compat watcher polled from onTextChanged, trims a mention span to the
 * words that still match its stored content, and mSuspendTextWatcher keeps the watcher out of the
 * way during programmatic edits.
 */
package com.dalnomex.android;

import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnomex.android.api.ApiHttpManager;
import com.dalnomex.android.api.ApiResponse;
import com.dalnomex.android.api.controllers.MentionController;
import com.dalnomex.android.api.models.MentionSearchResult;
import com.dalnomex.android.api.models.PostBase;
import com.dalnomex.android.api.models.responses.MentionSearchResponse;
import com.dalnomex.android.views.MentionEditText;
import com.dalnomex.android.views.OptimizedRoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionTextWatcher implements TextWatcher {

    /**
     * Callback that notifyMentionsChanged fires once for each with-mention addWithMention adds and
     * once for each mention picked from the results.
     */
    public interface OnMentionsChangedListener {
        void onMentionAdded();
    }

    /**
     * A slice of the field text: content plus its start (inclusive) and end (exclusive) offsets,
     * as built by getWord.
     */
    public static class Word {
        public String content;
        public int start;
        public int end;

        public Word(String content, int start, int end) {
            this.content = content;
            this.start = start;
            this.end = end;
        }

        /**
         * Two Words are equal when their start and end offsets match, whatever their content; a
         * non-Word is compared by identity.
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof Word) {
                Word compare = (Word) object;
                return compare.start == this.start && compare.end == this.end;
            } else {
                return super.equals(object);
            }
        }

        public int length() {
            return content == null ? 0 : content.length();
        }
    }


    /**
     * Snapshot of every MentionSpan in a field with its bounds and the field length, used to put
     * spans back after the text is reset during an undo.
     */
    public static class MentionSpanState {
        private List<MentionUtils.MentionSpan> mSpans;
        private int[] mBounds;
        private int mFieldLength;

        /**
         * Returns null when the field or its editable text is null. Bounds are stored in pairs:
         * for span i, bounds[2i] is the start and bounds[2i+1] the end.
         */
        public static MentionSpanState getState(EditText field) {
            if (field != null && field.getEditableText() != null) {
                List<MentionUtils.MentionSpan> spans = Arrays.asList(field.getText().getSpans(0,
                        field.length(), MentionUtils.MentionSpan.class));
                int bounds[] = new int[spans.size() * 2];
                for (int i = 0; i < spans.size(); i++) {
                    try {
                        bounds[i * 2] = spans.get(i).getSpanStart();
                        bounds[i * 2 + 1] = spans.get(i).getSpanEnd();
                    } catch (IndexOutOfBoundsException e) {
                        bounds[i * 2] = 0;
                        bounds[i * 2 + 1] = 0;
                    }
                }
                return new MentionSpanState(spans, bounds, field.length());
            } else {
                return null;
            }
        }

        /**
         * Restores only when the field length equals the length at snapshot time, since otherwise
         * the stored offsets would point at different characters; it returns false in that case,
         * which keeps mUndoLastOperation set in afterTextChanged. An IndexOutOfBoundsException
         * stops the loop early but still returns true.
         */
        public static boolean restoreState(MentionSpanState state, EditText field) {
            boolean success = true;
            if (state != null && field != null && field.length() == state.getFieldLength()) {
                try {
                    for (int i = 0; i < state.getSpans().size(); i++) {
                        if (state.getBounds()[i * 2] != state.getBounds()[i * 2 + 1]) {
                            field.getText().setSpan(state.getSpans().get(i), state.getBounds()[i * 2], state.getBounds()[i * 2 + 1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                }
            } else {
                success = false;
            }
            return success;
        }


        public MentionSpanState(List<MentionUtils.MentionSpan> spans, int[] bounds, int fieldLength) {
            mSpans = spans;
            mBounds = bounds;
            mFieldLength = fieldLength;
        }

        public List<MentionUtils.MentionSpan> getSpans() {
            return mSpans;
        }

        public int[] getBounds() {
            return mBounds;
        }

        public int getFieldLength() {
            return mFieldLength;
        }
    }

    /**
     * Bold span marking a mention. It is an inner class because getSpanStart and getSpanEnd read
     * the outer mMentionField. mMention is null for the two spans used in the with-mention block,
     * so getContent and getSlug return null for them.
     */
    public class MentionStyleSpan extends StyleSpan implements MentionUtils.MentionSpan {
        private PostBase.Mention mMention;

        public MentionStyleSpan(int style, PostBase.Mention mention) {
            super(style);
            this.mMention = mention;
        }

        public MentionStyleSpan(int style) {
            super(style);
        }

        public MentionStyleSpan(Parcel src) {
            super(src);
        }

        public PostBase.Mention getMention() {
            return mMention;
        }

        /**
         * Returns -1 when the field has no text; Spanned.getSpanStart also gives -1 for a span
         * that isn't attached.
         */
        public int getSpanStart() {
            return mMentionField.getText() == null ? -1 : mMentionField.getText().getSpanStart(this);
        }

        public int getSpanEnd() {
            return mMentionField.getText() == null ? -1 : mMentionField.getText().getSpanEnd(this);
        }

        @Override
        public String getContent() {
            return mMention != null ? mMention.getContent() : null;
        }

        @Override
        public String getSlug() {
            return mMention != null ? mMention.getSlug() : null;
        }

        /**
         * Shrinks the span to the run of words that still match the stored mention content, or
         * removes it when none match. For example, with content "Anna Smith" and span text "Anna
         * Smyth", the reverse pass fails at "Smyth", so the forward pass keeps only "Anna", giving
         * offsets 0..4 and a span over "Anna". With span text "Xnna Smith", the reverse pass keeps
         * "Smith", giving offsets 5..10.
         */
        public void adjustSpanBounds() {
            String currentText = mMentionField.getText().toString().substring(getSpanStart(), getSpanEnd());
            String[] currentWords = mMention.getContent().split(splitRegex);
            String[] newWords = currentText.split(splitRegex);

            // retained[i] marks whether word i of the current span text is kept; the delimiter
            // regex excludes @ and -, so handles and hyphenated names stay one word.
            boolean retained[] = new boolean[newWords.length];
            boolean retainNone = false;
            int sameWordsStart = -1;
            int sameWordsEnd = -1;

            //Retain words until first difference in edits by traversing text in reverse order
            String currentWord, newWord;
            for (int i = 1; i <= newWords.length; i++) {
                if (currentWords.length - i > -1) { //Don't get array out of bounds
                    currentWord = currentWords[currentWords.length - i];
                } else {
                    currentWord = null;
                }
                newWord = newWords[newWords.length - i];
                // Empty strings come from consecutive or leading delimiters and are kept so that
                // the offset pass below still counts their characters.
                if (newWord.equals(currentWord) || newWord.length() == 0) {
                    if (!retainNone) {
                        retained[newWords.length - i] = true; //Word is equal or empty, retain it
                    } else {
                        retained[newWords.length - i] = false;
                    }
                } else {
                    //Not equal, stop here and prevent retention of future words
                    retained[newWords.length - i] = false;
                    retainNone = true;
                }
            }
            //If the last word is not retained, compare the words from the start instead
            if (retained.length > 0 && !retained[retained.length - 1]) {
                for (int i = 0; i < newWords.length; i++) {
                    if (i < currentWords.length) { //Avoid array out of bounds
                        currentWord = currentWords[i];
                    } else {
                        currentWord = null;
                    }
                    newWord = newWords[i];
                    if (newWord.equals(currentWord)) {
                        retained[i] = true; //Retain this word
                    }
                }
            }

            //Calculate the start and end offsets of the retained words within the span
            int offset = 0;
            // Leading empty words each stand for one leading delimiter; after the first real word,
            // each further word adds one character for the delimiter before it.
            boolean leading = true;
            for (int i = 0; i < retained.length; i++) {
                if (newWords[i].length() == 0 && leading) { //Split String starts with a delimiter
                    offset++;
                } else {
                    if (offset != 0 && !leading) { //Account for the delimiter between words
                        offset++;
                    }
                    leading = false;
                    if (retained[i]) {
                        if (sameWordsStart == -1) {
                            sameWordsStart = offset; //Get start offset of words
                        }
                    }
                    offset += newWords[i].length();
                    if (retained[i]) {
                        sameWordsEnd = offset; //Get end offset of words
                    }
                }
            }

            // sameWordsEnd stays -1 only when no word was retained. The new bounds are relative to
            // the span's current start, read before setSpan moves it.
            if (sameWordsEnd == -1) {
                mMentionField.getText().removeSpan(this);
            } else {
                mMentionField.getText().setSpan(this, getSpanStart() + sameWordsStart, getSpanStart() + sameWordsEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }


    /**
     * Grey span used in the with-mention block; it carries no content or slug, and getPostMentions
     * only reads MentionStyleSpans.
     */
    public class MentionColorSpan extends ForegroundColorSpan implements MentionUtils.MentionSpan {
        public MentionColorSpan(int color) {
            super(color);
        }

        public int getSpanStart() {
            return mMentionField.getText() == null ? -1 : mMentionField.getText().getSpanStart(this);
        }

        public int getSpanEnd() {
            return mMentionField.getText() == null ? -1 : mMentionField.getText().getSpanEnd(this);
        }

        @Override
        public String getContent() {
            return null;
        }

        @Override
        public String getSlug() {
            return null;
        }
    }

    /**
     * SpanWatcher attached over the whole text by reapplySpans when
     * MentionSpanWatcherCompat.isRequired() is false; otherwise the compat watcher is handed this
     * object.
     */
    public class MentionSpanWatcher implements SpanWatcher {
        private final String TAG = "MentionStyleSpan";
        /**
         * Set while adjustSpanBounds runs so that the setSpan call inside it, which fires
         * onSpanChanged again, does not start a nested adjustment.
         */
        private boolean mSuspendChangeCallback;

        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (what instanceof MentionStyleSpan) {
                MentionStyleSpan span = (MentionStyleSpan) what;
                LkLog.d(TAG, "+++++++Span Added+++++++ Start: " + span.getSpanStart() + " End: " + span.getSpanEnd());
            } else {
                mMentionField.getText().removeSpan(text);
            }
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            if (what instanceof MentionStyleSpan) {
                LkLog.d(TAG, "-------Span Removed-------");
            }
        }

        /**
         * Reacts only to MentionStyleSpans that carry a mention. A span that has collapsed to zero
         * width is removed. A span whose text no longer equals the stored content is trimmed by
         * adjustSpanBounds. Afterwards the stored content is set to the span's current text, so
         * later edits are compared against the trimmed text.
         */
        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
            if (what instanceof MentionStyleSpan && !mSuspendChangeCallback) {
                MentionStyleSpan span = (MentionStyleSpan) what;
                if (span.getMention() != null) {
                    LkLog.d(TAG, "ΔΔΔΔΔΔΔSpan ChangedΔΔΔΔΔΔΔ Start: " + span.getSpanStart() + " End: " + span.getSpanEnd());
                    String spanText = mMentionField.getText().toString().substring(nstart, nend);
                    if (span.getSpanStart() == span.getSpanEnd()) {
                        //The span is being destroyed
                        mMentionField.getText().removeSpan(span);
                    } else if (!span.getMention().getContent().equals(spanText)) {
                        //The span has CHANGED!!!
                        mSuspendChangeCallback = true;
                        span.adjustSpanBounds();
                        mSuspendChangeCallback = false;
                    }


                    // After a removal both bounds read -1, so this check skips the content update.
                    if (!(span.getSpanStart() >= span.getSpanEnd()) && span.getMention() != null) {
                        span.getMention().setContent(mMentionField.getText().toString().substring(span.getSpanStart(), span.getSpanEnd()));
                    }
                }
            }
        }
    }

    /**
     * Field being watched; every span offset in this class refers to its text.
     */
    private MentionEditText mMentionField;
    /**
     * Container for the search result rows or the start-typing hint; its visibility also decides
     * whether Enter picks the first row.
     */
    private ViewGroup mMentionResultLayout;
    /**
     * Word delimiters: any whitespace or punctuation character except @ and -.
     */
    private String splitRegex = "(?![@-])[\\s\\p{Punct}]";
    private Pattern mSpacePattern;
    private Matcher mSpaceMatcher;
    /**
     * With-mentions in the order they were added; getPostMentions appends them with null offsets.
     */
    private List<PostBase.Mention> mWithMentions;
    /**
     * Slug string built from mWithMentions and passed to every search.
     */
    private String mWithMentionsSlugs;
    /**
     * True between the two afterTextChanged passes of an undo: set when the retained text is
     * written back, cleared once the spans are restored.
     */
    private boolean mRetainedTextSet;
    /**
     * Span snapshot and text from the last accepted edit; an undo restores both.
     */
    private MentionSpanState mRetainedSpanState;
    private String mRetainedText;
    /**
     * Set in beforeTextChanged when an edit reaches into the with-mention block; while it is set,
     * onTextChanged does nothing and afterTextChanged runs the undo.
     */
    private boolean mUndoLastOperation;
    private MentionSpanWatcher mMentionSpanWatcher;
    private MentionSpanWatcherCompat mMentionSpanWatcherCompat;
    /**
     * Word found at the cursor by the last onTextChanged; a result tap replaces its range and then
     * clears it.
     */
    private Word mWord;
    private ApiHttpManager.ResponseListener mSearchListener;
    private OnMentionsChangedListener mMentionsChangedListener;
    /**
     * Set around programmatic edits (result taps, importWithMentions) so that all three
     * TextWatcher callbacks skip their work.
     */
    private boolean mSuspendTextWatcher;
    /**
     * Bold spans for the first and second with-mention, created once and moved onto the new
     * offsets on each import.
     */
    private MentionStyleSpan mWithMentionSpan1;
    private MentionStyleSpan mWithMentionSpan2;
    /**
     * Length of the with-mention block at the end of the text. The constructor sets it to 0 and
     * importWithMentions keeps it equal to the block's text length.
     */
    private int mWithLength = 999;


    /**
     * Takes the first span snapshot, builds the span watchers and the search listener, and
     * installs the selection and key listeners on the field.
     */
    public MentionTextWatcher(MentionEditText mentionField, ViewGroup layout) {
        mMentionField = mentionField;
        mMentionResultLayout = layout;
        mSpacePattern = Pattern.compile(splitRegex);
        mWithMentions = new ArrayList<>();
        mWithMentionsSlugs = "";
        mRetainedSpanState = MentionSpanState.getState(mentionField);
        mRetainedText = "";
        mWithLength = 0;

        mMentionSpanWatcher = new MentionSpanWatcher();
        mMentionSpanWatcherCompat = new MentionSpanWatcherCompat(mentionField, mMentionSpanWatcher);

        // Only successful responses are shown; failed or null responses leave the current result
        // rows as they are.
        mSearchListener = new ApiHttpManager.ResponseListener<MentionSearchResponse>(mentionField.getContext()) {
            @Override
            public void onDataUpdate(ApiResponse<MentionSearchResponse> res) {
                if (res != null && res.isSuccessful()) {
                    processResults(res.getData().getItems());
                }
            }
        };

        // Keeps the cursor out of the with-mention block. With length 30 and mWithLength 10, any
        // selection start past 20 is moved back to 20.
        mMentionField.setOnSelectionChangedListener(new MentionEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                if (selStart > mMentionField.length() - mWithLength) {
                    mMentionField.setSelection(mMentionField.length() - mWithLength);
                }
            }
        });

        // Enter picks the first result row while the list is visible and non-empty, and the key is
        // consumed; otherwise the key passes through.
        mMentionField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && mMentionResultLayout.getVisibility() == View.VISIBLE && mMentionResultLayout.getChildCount() > 0) {
                    mMentionResultLayout.getChildAt(0).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Flags an edit whose replaced range ends inside the with-mention block. With length 30 and
     * mWithLength 10, deleting one character at 20 gives 21 > 20 and sets the flag, while
     * inserting at 20 (count 0) gives 20 > 20, which is false, so typing just before the block is
     * allowed.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mSuspendTextWatcher && !mRetainedTextSet) {
            if (start + count > s.length() - mWithLength) {
                mUndoLastOperation = true;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LkLog.d("onTextChanged", "Start: " + start + " Before: " + before + " Count: " + count);
        // The compat watcher is polled after every change, even while the watcher is suspended or
        // an undo is pending.
        if (MentionSpanWatcherCompat.isRequired()) {
            mMentionSpanWatcherCompat.watch();
        }
        if (!mSuspendTextWatcher && !mUndoLastOperation) {

            // True only when characters were inserted. Non-mention StyleSpans inside the inserted
            // range, such as pasted bold text, are removed so that only MentionStyleSpans style
            // the text.
            if (start + count > start) {
                StyleSpan[] spans = mMentionField.getText().getSpans(start, start + count, StyleSpan.class);
                if (spans != null && spans.length > 0) {
                    for (StyleSpan span : spans) {
                        if (!(span instanceof MentionStyleSpan)) {
                            mMentionField.getText().removeSpan(span);
                            LkLog.d("onTextChanged", "Removing unwanted span");
                        }
                    }
                }
            }


            // Looks up the word that ends at or contains the end of the inserted text.
            mWord = getWord(s.toString(), start + count);
            LkLog.d("onTextChanged", "Current Word: " + (mWord != null ? mWord.content : "null"));
            if (mWord != null && mWord.length() > 0) {
                String searchTerm = mWord.content;
                if (searchTerm.startsWith("@")) { //A lone @ shows the start-typing hint instead of searching
                    if (searchTerm.length() == 1) {
                        mMentionResultLayout.removeAllViews();
                        mMentionResultLayout.addView(LayoutInflater.from(mMentionField.getContext()).inflate(R.layout.mention_start_typing, mMentionResultLayout, false));
                        mMentionResultLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    searchTerm = searchTerm.substring(1); //Strip the @ before searching
                }
                MentionController.search(mSearchListener, searchTerm, null, mWithMentionsSlugs);
            } else {
                // No usable word: hide the list and cancel pending search tasks in the "typeahead"
                // group.
                mMentionResultLayout.setVisibility(View.GONE);
                ApiHttpManager.getTaskManager().cancelTasks("typeahead");
            }
        } else {
            LkLog.d("onTextChanged", "Execution blocked");
        }
    }

    /**
     * Normal edits save a new snapshot for later undos; flagged edits are rolled back in two
     * passes.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void afterTextChanged(Editable s) {
        if (!mSuspendTextWatcher) {
            if (mUndoLastOperation) {
                // First pass: write back the retained text. The spans can't be restored yet,
                // because setText drops them and gives the field a new length.
                if (!mRetainedTextSet) {
                    mRetainedTextSet = true;
                    mMentionField.setText(mRetainedText);
                } else {
                    // Second pass: restore the spans. The flag stays set if the field length
                    // doesn't match the snapshot.
                    mUndoLastOperation = !MentionSpanState.restoreState(mRetainedSpanState, mMentionField);
                    mRetainedTextSet = false;
                }
            } else {
                mRetainedSpanState = MentionSpanState.getState(mMentionField);
                mRetainedText = mMentionField.getText().toString();
                mRetainedTextSet = false;

                // Emptying the field removes any mention spans left behind and closes the result
                // list.
                if (s.length() == 0) {
                    for (MentionUtils.MentionSpan span : s.getSpans(0, s.length(), MentionUtils.MentionSpan.class)) {
                        s.removeSpan(span);
                    }
                    mMentionResultLayout.removeAllViews();
                    mMentionResultLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inline mentions come from MentionStyleSpans with a non-empty range and a mention, given as
     * slug, start and length. For example, "Hi Anna" with Anna spanned gives start 3 and length 4.
     * The with-mentions follow, with null start and length.
     */
    public List<PostBase.Mention> getPostMentions() {
        List<PostBase.Mention> postMentions = new ArrayList<>();
        if (mMentionField.getEditableText() != null) {
            MentionStyleSpan[] spans = mMentionField.getText().getSpans(0, mMentionField.length(), MentionStyleSpan.class);
            if (spans != null) {
                for (MentionStyleSpan span : spans) {
                    if (span.getSpanEnd() > span.getSpanStart() && span.getMention() != null) {
                        postMentions.add(new PostBase.Mention(span.getMention().getSlug(), span.getSpanStart(), span.getSpanEnd() - span.getSpanStart()));
                    }
                }
            }
        }
        for (PostBase.Mention mention : mWithMentions) {
            postMentions.add(new PostBase.Mention(mention.getSlug(), null, null));
        }
        return postMentions;
    }

    public List<PostBase.Mention> getWithMentions() {
        return mWithMentions;
    }

    public int getWithLength() {
        return mWithLength;
    }

    /**
     * mentionsList alternates content and slug, content first; an odd-length list throws
     * NoSuchElementException at the second next(). A null or empty list removes the with-mention
     * block and resets its length and slugs.
     */
    public void importWithMentions(ArrayList<String> mentionsList) {
        mSuspendTextWatcher = true;
        mWithMentions.clear();

        // Detaches the mention spans in the old block, from one character past its start to the
        // end of the text, before the block text is replaced.
        MentionUtils.MentionSpan[] spans = mMentionField.getText().getSpans(mMentionField.length() - mWithLength + 1, mMentionField.length(), MentionUtils.MentionSpan.class);
        for (MentionUtils.MentionSpan span : spans) {
            mMentionField.getText().removeSpan(span);
        }

        // The with-mention list is cleared first, so addWithMention's duplicate check only applies
        // within this import.
        if (mentionsList != null && mentionsList.size() > 0) {
            Iterator mentionIter = mentionsList.iterator();
            while (mentionIter.hasNext()) {
                String mentionContent, mentionSlug;
                mentionContent = (String) mentionIter.next();
                mentionSlug = (String) mentionIter.next();
                addWithMention(new PostBase.Mention(mentionContent, mentionSlug));
            }
            mWithMentionsSlugs = MentionUtils.getMentionSlugs(mWithMentions.toArray(new MentionUtils.MentionContainer[0]));
            if (mWithMentionSpan1 == null) {
                mWithMentionSpan1 = new MentionStyleSpan(Typeface.BOLD, null);
            }
            if (mWithMentionSpan2 == null) {
                mWithMentionSpan2 = new MentionStyleSpan(Typeface.BOLD, null);
            }
            // withStart is taken from the old block length, before the replace, so the new block
            // starts where the old one did; the offsets from getWithMentionData are absolute
            // positions in the field.
            int withStart = mMentionField.length() - mWithLength;
            MentionUtils.WithMentionData mentionData = MentionUtils.getWithMentionData(mWithMentions, withStart);

            Editable fulltext = mMentionField.getText();

            // The old length is needed for the replace range, because mWithLength changes to the
            // new block length before the replace.
            int previousWithLength = mWithLength;

            mWithLength = mentionData.mentionText.length();
            mMentionField.getText().replace(mMentionField.length() - previousWithLength, mMentionField.length(), mentionData.mentionText);

            // Greys the text from one character past withStart up to the first mention and, with
            // two or more mentions, the text between the first and second mention.
            fulltext.setSpan(new MentionColorSpan(mMentionField.getResources().getColor(R.color.grey_ac)), withStart + 1, mentionData.mention1start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (mWithMentions.size() > 1) {
                fulltext.setSpan(new MentionColorSpan(mMentionField.getResources().getColor(R.color.grey_ac)), mentionData.mention1end, mentionData.mention2start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Both bold spans are set even when there is only one with-mention; the second uses
            // the mention2 offsets as getWithMentionData returns them.
            fulltext.setSpan(mWithMentionSpan1, mentionData.mention1start, mentionData.mention1end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            fulltext.setSpan(mWithMentionSpan2, mentionData.mention2start, mentionData.mention2end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            mMentionField.getText().replace(mMentionField.length() - mWithLength, mMentionField.length(), "");
            mWithLength = 0;
            mWithMentionsSlugs = "";
        }

        // A fresh snapshot taken before the watcher resumes, so that a later undo restores the new
        // block rather than the old one.
        mRetainedSpanState = MentionSpanState.getState(mMentionField);
        mRetainedText = mMentionField.getText().toString();

        // Rebuilds the text with all mention spans, including the grey spans, as
        // INCLUSIVE_INCLUSIVE.
        reapplySpans(0, mMentionField.length());
        mSuspendTextWatcher = false;
    }

    /**
     * Duplicates are decided by contains(), that is by PostBase.Mention.equals; the listener is
     * called only when a mention is actually added.
     */
    public void addWithMention(PostBase.Mention mention) {
        if (!mWithMentions.contains(mention)) {
            mWithMentions.add(mention);
            notifyMentionsChanged();
        }
    }

    public void setOnMentionsChangedListener(OnMentionsChangedListener listener) {
        mMentionsChangedListener = listener;
    }

    private void notifyMentionsChanged() {
        if (mMentionsChangedListener != null) {
            mMentionsChangedListener.onMentionAdded();
        }
    }

    private Word getWord(String fulltext, int cursorStart) {
        int startIndex = -1;
        int endIndex = 0;

        mSpaceMatcher = mSpacePattern.matcher(fulltext);

        if (cursorStart <= 0 || (Character.isLetterOrDigit(fulltext.charAt(cursorStart - 1)) || fulltext.charAt(cursorStart - 1) == '@' || fulltext.charAt(cursorStart - 1) == '-')) { //Check that the cursor is at the start or to the right of a word character
            if (mMentionField.getText().getSpans(cursorStart - 1, cursorStart, MentionStyleSpan.class).length <= 0) { //Skip characters already inside a mention span
                // startIndex ends up as the last delimiter before the character at the cursor and
                // endIndex as the first one after it; an endIndex of 0 means none was found.
                while (mSpaceMatcher.find()) {
                    int idx = mSpaceMatcher.start();
                    if (idx < cursorStart - 1) {
                        startIndex = idx;
                    } else {
                        if (idx > cursorStart - 1) {
                            endIndex = idx;
                            break;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

        Word w;
        // The four cases cover a missing start delimiter, a missing end delimiter, both, or
        // neither.
        if (startIndex == -1 && endIndex == 0) {
            w = new Word(fulltext, 0, fulltext.length());
        } else if (endIndex == 0) {
            w = new Word(fulltext.substring(startIndex + 1), startIndex + 1, fulltext.length());
        } else if (startIndex == -1) {
            w = new Word(fulltext.substring(0, endIndex), 0, endIndex);
        } else {
            w = new Word(fulltext.substring(startIndex + 1, endIndex), startIndex + 1, endIndex);
        }

        // Only words starting with @, or with an uppercase letter and longer than two characters,
        // start a search. "Anna" qualifies, "Bo" and "anna" don't.
        if (w.length() > 0) {
            char firstChar = w.content.charAt(0);
            if (firstChar == '@' || (Character.isLetterOrDigit(firstChar) && Character.isUpperCase(firstChar) && w.length() > 2)) {
                return w;
            }
        }

        return null;
    }

    /**
     * Removes the words right before mentionStart that repeat the beginning of the mention
     * content, together with their mention spans, and returns the number of characters removed.
     */
    private int absorbPreviousWords(String content, int mentionStart) {
        // Checks word prefixes of the content from shortest to longest and stops at the first one
        // the preceding text ends with, ignoring case. Example: text "Anna Smi", where the word
        // "Smi" is replaced by "Anna Smith", gives "Anna Anna Smith". The prefix "anna " matches
        // the text before offset 5, so 0..5 is deleted and 5 is returned. The last word is never
        // part of a prefix.
        String[] mentionWords = content.split("(?![@-])[\\s\\p{Punct}]");
        String previousWords = mMentionField.getText().toString().substring(0, mentionStart).toLowerCase();
        if (mentionWords.length > 1) {
            for (int i = 0; i < mentionWords.length - 1; i++) {
                String preMention = joinStringArray(mentionWords, i + 1, " ") + " ";
                preMention = preMention.toLowerCase();
                if (previousWords.endsWith(preMention)) {
                    for (MentionStyleSpan span : mMentionField.getText().getSpans(mentionStart - preMention.length(), mentionStart, MentionStyleSpan.class)) {
                        mMentionField.getText().removeSpan(span);
                    }
                    // Any mention span over the deleted words is detached first, so no span is
                    // left on the removed range.
                    mMentionField.getText().delete(mentionStart - preMention.length(), mentionStart);
                    return preMention.length();
                }
            }
        }
        return 0;
    }


    /**
     * Saves the bounds of every MentionSpan in the range, resets the field to plain text (which
     * drops all spans), and attaches the saved spans again as INCLUSIVE_INCLUSIVE, so typing at
     * either edge grows the span and goes through the span watcher. Callers set
     * mSuspendTextWatcher first, so the setText here doesn't trigger search or undo logic.
     */
    private void reapplySpans(int startIndex, int endIndex) {
        if (mMentionField.getEditableText() != null) {
            MentionUtils.MentionSpan spans[] = mMentionField.getText().getSpans(startIndex, endIndex, MentionUtils.MentionSpan.class);
            int bounds[] = new int[spans.length * 2];
            for (int i = 0; i < spans.length; i++) {
                try {
                    bounds[i * 2] = spans[i].getSpanStart();
                    bounds[i * 2 + 1] = spans[i].getSpanEnd();
                } catch (IndexOutOfBoundsException e) {
                    bounds[i * 2] = 0;
                    bounds[i * 2 + 1] = 0;
                }
            }
            mMentionField.setText(mMentionField.getText().toString());
            for (int i = 0; i < spans.length; i++) {
                // Spans that had zero width or whose bounds couldn't be read are left detached.
                if (bounds[i * 2] != bounds[i * 2 + 1]) {
                    mMentionField.getText().setSpan(spans[i], bounds[i * 2], bounds[i * 2 + 1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            // With the plain SpanWatcher, it is re-attached over the whole new text, because
            // setText dropped it along with the other spans.
            if (!MentionSpanWatcherCompat.isRequired()) {
                mMentionField.getText().setSpan(mMentionSpanWatcher, 0, mMentionField.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Joins the first length elements of s with glue and returns null for an empty array; length
     * must not exceed s.length.
     */
    private String joinStringArray(String[] s, int length, String glue) {
        if (s.length == 0) {
            return null;
        } else {
            StringBuilder out = new StringBuilder();
            out.append(s[0]);
            for (int x = 1; x < length; ++x) {
                out.append(glue).append(s[x]);
            }
            return out.toString();
        }
    }

    /**
     * A null result list leaves the current rows and visibility unchanged. Each row gets a label,
     * an icon and a tap handler that inserts the mention, and the last row's divider is hidden.
     */
    private void processResults(List<MentionSearchResult> results) {
        if (results != null) {
            mMentionResultLayout.removeAllViews();
            for (int i = 0; i < results.size(); i++) {
                final MentionSearchResult result = results.get(i);
                View resultItem = LayoutInflater.from(mMentionResultLayout.getContext()).inflate(R.layout.mention_result, mMentionResultLayout, false);
                TextView label = (TextView) resultItem.findViewById(R.id.mention_result_label);
                OptimizedRoundedImageView image = (OptimizedRoundedImageView) resultItem.findViewById(R.id.mention_result_image);
                View divider = resultItem.findViewById(R.id.mention_result_divider);


                label.setText(result.getLabel());
                Utils.downloadBitmap(result.getIconUrl(), image, true);

                resultItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The steps below edit the text in several stages, so the watcher is
                        // suspended until the span, the snapshot and the cursor are all in place.
                        mSuspendTextWatcher = true;
                        LkLog.d("onTextChanged", "Suspending");
                        Editable fulltext = mMentionField.getEditableText();
                        if (fulltext != null && mWord != null) {
                            PostBase.Mention mention = new PostBase.Mention(result.getLabel(), result.getSlug());

                            LkLog.d("onTextChanged", "Added mention: " + mention.getContent() + " Start: " + mWord.start + " End: " + (mWord.start + result.getLabel().length()));

                            // The word is replaced first; absorbPreviousWords only looks at text
                            // before mWord.start, which this replace leaves unchanged.
                            fulltext.replace(mWord.start, mWord.end, result.getLabel());
                            MentionStyleSpan span = new MentionStyleSpan(Typeface.BOLD, mention);
                            // Text deleted before the word shifts the new label left by
                            // absorbOffset, so the span below is set at the shifted offsets.
                            int absorbOffset = absorbPreviousWords(mention.getContent(), mWord.start);
                            reapplySpans(0, mMentionField.length());
                            // The span is set after reapplySpans because the setText inside
                            // reapplySpans would otherwise drop it; the next reapplySpans turns it
                            // into INCLUSIVE_INCLUSIVE.
                            mMentionField.getText().setSpan(span, mWord.start - absorbOffset, mWord.start + result.getLabel().length() - absorbOffset, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            if (MentionSpanWatcherCompat.isRequired()) {
                                mMentionSpanWatcherCompat.watch();
                            }

                            // A fresh snapshot, so that a later undo keeps the inserted mention.
                            mRetainedSpanState = MentionSpanState.getState(mMentionField);
                            mRetainedText = mMentionField.getText().toString();

                            // The cursor moves past the mention, so the next getWord call sees a
                            // character inside a MentionStyleSpan and returns null.
                            mMentionField.setSelection(span.getSpanEnd());
                            mMentionResultLayout.setVisibility(View.GONE);

                            notifyMentionsChanged();

                            mSuspendTextWatcher = false;
                            mWord = null;
                            LkLog.d("onTextChanged", "Un-suspending");
                        } else {
                            mSuspendTextWatcher = false;
                            mMentionResultLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // Hides the divider under the last row only.
                if (i == results.size() - 1) {
                    divider.setVisibility(View.GONE);
                }

                mMentionResultLayout.addView(resultItem);
            }

            if (results.size() > 0) {
                mMentionResultLayout.setVisibility(View.VISIBLE);
            } else {
                mMentionResultLayout.setVisibility(View.GONE);
            }
        }

    }

}
