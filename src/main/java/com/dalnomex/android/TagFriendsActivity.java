/*
 * Runs a screen where the user picks people to mention; each pick appears as an image chip inside
 * a MentionEditText, with matching search results listed below. Typing fires the text watcher,
 * getCurrentQuery takes the text between the chips around the cursor, and MentionController.search
 * sends results to mSearchListener, which rebuilds the rows in processResults. Tapping a row
 * either adds a chip through addFriendTag or deletes one through isMentionListed. A span watcher
 * keeps each chip's span covering exactly its label. The flags mSuspendSearchWatcher and
 * mSuspendSpanWatcher are raised around edits made by code so the watchers skip them.
 */
package com.dalnomex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.widget.Button;

/**
 * Provides functionality for the user to select friends to tag and gives back
 * the selected mentions (label and slug pairs) in an intent.
 */
public class TagFriendsActivity extends Activity {

  /**
   * Extra read in onCreate: a flat string list of alternating label and slug values, passed to
   * importWithMentions.
   */
  public static final String EXTRA_TAGGED_MENTION_LIST = "taggedMentionList";
  /**
   * String extra passed unchanged as the last argument of every MentionController.search call once
   * onCreate has read it.
   */
  public static final String EXTRA_EXCLUDED_SLUGS = "excludeSlugs";
  private MentionEditText mSearchField;
  private LinearLayout mSearchResultsLayout;
  /**
   * Wraps the field and mSpanWatcher; its watch() is called from the text watcher and from
   * addFriendTag.
   */
  private MentionSpanWatcherCompat mSpanWatcherCompat;
  /**
   * While true, onTextChanged skips searching, and onSpanRemoved re-runs the search instead, so a
   * removal made by code still refreshes the results.
   */
  private boolean mSuspendSearchWatcher;
  /**
   * While true, onSpanChanged ignores span moves, so its own setSpan calls do not call it back
   * again.
   */
  private boolean mSuspendSpanWatcher;
  private String mExcludedSlugs;
  private SpanWatcher mSpanWatcher;

  public static Intent getStartIntent(Context context) {
    return new Intent(context, TagFriendsActivity.class);
  }

  public static void start(Context context) {
    context.startActivity(getStartIntent(context));
  }

  /**
   * Receives search responses and hands the items to processResults.
   */
  private ApiHttpManager.ResponseListener<MentionSearchResponse> mSearchListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tag_friends);

    // Set up the action bar
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setTitle(getString(R.string.tag_friends_title));

    // Retrieve all of our bindings
    mSearchField = (MentionEditText) findViewById(R.id.tag_friends_field);
    mSearchResultsLayout = (LinearLayout) findViewById(R.id.tag_friends_result_layout);

    // Set up a search watcher
    mSearchField.addTextChangedListener(getSearchWatcher());
    mSpanWatcher = getSpanWatcher();
    mSpanWatcherCompat = new MentionSpanWatcherCompat(mSearchField, mSpanWatcher);

    // Set up our listener
    mSearchListener = new ApiHttpManager.ResponseListener<MentionSearchResponse>(this) {

      @Override
      public void onDataUpdate(ApiResponse<MentionSearchResponse> res) {
        // A missing or failed response leaves the previously shown rows in place.
        if (
            res != null &&
            res.isSuccessful()
            ) {
          processResults(res.getData().getItems());
        }
      }
    };

    // Extract any initial tags, if requested
    if (
        getIntent() != null
        ) {
      // Chips are imported before the excluded slugs are read, so the searches triggered by the
      // import run with mExcludedSlugs still null; the final search at the end of onCreate
      // includes it.
      if (getIntent().hasExtra(EXTRA_TAGGED_MENTION_LIST)) {
        importWithMentions(getIntent().getStringArrayListExtra(EXTRA_TAGGED_MENTION_LIST));
      }

      // Check for the excluded slugs field
      if (getIntent().hasExtra(EXTRA_EXCLUDED_SLUGS)) {
        mExcludedSlugs = getIntent().getStringExtra(EXTRA_EXCLUDED_SLUGS);
      }
    }

    // Add the initial search query
    MentionController.search(mSearchListener, "", MentionUtils.getMentionSlugs(mSearchField), mExcludedSlugs);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the home button is handled here; it closes the screen without setting a result.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuItem doneMenuItem = menu.add(getString(R.string.tag_friends_done));
    // The Done entry shows a custom button layout, so the click is handled on that button rather
    // than through onOptionsItemSelected.
    doneMenuItem.setActionView(R.layout.signup_next_button);
    doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    Button doneButton = ((Button) doneMenuItem.getActionView().findViewById(R.id.signupNextButton));
    doneButton.setText(getString(R.string.tag_friends_done));

    doneButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent mentionData = new Intent();
        // Returns the chips under the key "mentionsList" as a flat label, slug list, in the same
        // layout that importWithMentions reads.
        mentionData.putStringArrayListExtra("mentionsList", getMentionStringList());
        setResult(Activity.RESULT_OK, mentionData);
        finish();
      }
    });

    return true;
  }

  private TextWatcher getSearchWatcher() {
    return new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Re-enable the span watcher for pre-honeycomb devices
        if (
            MentionSpanWatcherCompat.isRequired()
            ) {
          mSpanWatcherCompat.watch();
        }

        // Only perform search if we're not suspending the search watcher
        if (
            !mSuspendSearchWatcher
            ) {
          // start + count is the index just past the inserted text, which is the cursor after
          // typing; typing one character at index 5 searches from position 6.
          performSearch(start + count);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Padding is recomputed after every edit because chips may have been added or removed.
        adjustFieldPadding();
      }
    };
  }

  /**
   * Builds a flat list in the order getSpans returns the chips, two entries per chip; chips
   * "Ann"/ann-1 and "Bob"/bob-2 give [Ann, ann-1, Bob, bob-2]. Spans without a mention are
   * skipped.
   */
  private ArrayList<String> getMentionStringList() {
    ArrayList<String> result = new ArrayList<String>();

    MentionImageSpan mentionSpans[] = mSearchField.getText().getSpans(0, mSearchField.length(), MentionImageSpan.class);
    if (
        mentionSpans != null &&
        mentionSpans.length != 0
        ) {
      for (MentionImageSpan mentionImageSpan : mentionSpans) {
        if (
            mentionImageSpan.getMention() != null
            ) {
          result.add(mentionImageSpan.getMention().getContent());
          result.add(mentionImageSpan.getMention().getSlug());
        }
      }
    }

    return result;
  }

  /**
   * Reads the list two items at a time as label then slug, so it expects an even length; an odd
   * count ends with next() called past the last element. A null list does nothing.
   */
  public void importWithMentions(ArrayList<String> mentionList) {
    if (
        mentionList != null
        ) {

      Iterator<String> iter = mentionList.iterator();
      while (
          iter.hasNext()
          ) {
        String content = iter.next();
        String slug = iter.next();

        addFriendTag(content, slug);
      }

      // Searches from the end of the field, where the imported chips leave the cursor position
      // irrelevant.
      performSearch(mSearchField.length());
    }
  }

  private void performSearch() {
    performSearch(mSearchField.getSelectionStart());
  }

  /**
   * Falls back to an empty query when getCurrentQuery returns null, so a result list is still
   * requested.
   */
  private void performSearch(int position) {
    Query query = getCurrentQuery(position);
    if (
        query != null
        ) {
      MentionController.search(mSearchListener, query.content, MentionUtils.getMentionSlugs(mSearchField), mExcludedSlugs);
    } else {
      MentionController.search(mSearchListener, "", MentionUtils.getMentionSlugs(mSearchField), mExcludedSlugs);
    }
  }

  /**
   * Chooses padding from the chip layout: 0dp with no chips, 2dp when every character is inside a
   * chip, 4dp once any character lies outside all chips.
   */
  private void adjustFieldPadding() {

    MentionImageSpan mentionSpans[] = mSearchField.getText().getSpans(0, mSearchField.length(), MentionImageSpan.class);
    if (
        mentionSpans == null ||
        mentionSpans.length == 0
        ) {
      // Set the field to have no left padding
      Utils.setSinglePadding(mSearchField, 0, DimHelper.get().convertDPToPixels(0));
    } else {

      boolean leftOverText = false;
      // Checks one character at a time and stops at the first one not covered by a chip.
      for (int i = 0; i < mSearchField.length(); i++) {
        MentionImageSpan result[] = mSearchField.getText().getSpans(i, i + 1, MentionImageSpan.class);
        if (
            result == null ||
            result.length == 0
            ) {
          // We've got text outside of a span
          leftOverText = true;
          break;
        }
      }

      // Set the textfield padding based on whether or not there is leftover
      // non-span text
      Utils.setSinglePadding(mSearchField, 0, DimHelper.get().convertDPToPixels(leftOverText ? 4 : 2));
    }
  }

  /**
   * Looks for the first chip whose mention slug equals the given slug and returns true if one
   * exists; a null slug gives false. With delete set, the chip's text range is removed from the
   * field, and an index error from that is only logged.
   */
  private boolean isMentionListed(String slug, boolean delete) {
    boolean result = false;
    MentionImageSpan mentionSpans[] = mSearchField.getText().getSpans(0, mSearchField.length(), MentionImageSpan.class);
    if (
        mentionSpans != null &&
        slug != null
        ) {
      for (MentionImageSpan mentionImageSpan : mentionSpans) {
        if (
            mentionImageSpan.getMention() != null &&
            slug.equals(mentionImageSpan.getMention().getSlug())
            ) {

          // Delete the mention if it has been requested
          if (
              delete
              ) {
            try {
              mSearchField.getText().delete(mentionImageSpan.getSpanStart(), mentionImageSpan.getSpanEnd());
            } catch (IndexOutOfBoundsException e) {
              LkLog.e("TagFriends", "Error: " + e.getMessage(), e);
            }
          }

          // Return true!
          result = true;

          // Break to save time
          break;
        }
      }
    }

    return result;
  }

  /**
   * Keeps each chip's span aligned with its label text when edits touch the span, and refreshes
   * the view when spans are removed.
   */
  private SpanWatcher getSpanWatcher() {
    return new SpanWatcher() {

      @Override
      public void onSpanRemoved(Spannable text, Object what, int start, int end) {

        // Recalculate padding
        adjustFieldPadding();

        // Re-search existing query
        if (
            what instanceof MentionImageSpan &&
            mSuspendSearchWatcher
            ) {
          // Only runs while a code-driven edit has the search watcher suspended, because
          // onTextChanged skipped the search for that edit.
          performSearch(mSearchField.getSelectionStart());
        }
      }

      @Override
      public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {

        // Perform special tracking if we're not suspending the span watcher
        if (
            !mSuspendSpanWatcher &&
            what instanceof MentionImageSpan
            ) {
          // Four cases follow, based on how the text under the span now relates to the chip's
          // label.
          MentionImageSpan span = (MentionImageSpan) what;

          // Snippet of the text that is now labelled by this span
          String newSpan = mSearchField.getText().toString().substring(nstart, nend);

          // Determine how the actual mention was modified
          if (
              newSpan.endsWith(span.getMention().getContent())
              ) {
            // Text was typed before the label: shrink the span to the last label-length
            // characters, so "xAnn" at 0..4 becomes a span at 1..4.
            mSuspendSpanWatcher = mSuspendSearchWatcher = true;
            mSearchField.getText().setSpan(what, nend - span.getMention().getContent().length(), nend, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSuspendSpanWatcher = mSuspendSearchWatcher = false;
          } else if (
              newSpan.startsWith(span.getMention().getContent())
              ) {
            // Text was typed after the label: shrink the span back to the label at its start, so
            // "Annx" at 0..4 becomes 0..3.
            mSuspendSpanWatcher = mSuspendSearchWatcher = true;
            mSearchField.getText().setSpan(what, nstart, nstart + span.getMention().getContent().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSuspendSpanWatcher = mSuspendSearchWatcher = false;
          } else if (
              (nend - nstart) > (oend - ostart)
              ) {

            // Add on the additional characters, as they were added to the end
            // of a mention
            mSuspendSpanWatcher = mSuspendSearchWatcher = true;
            // The span grew but the label is no longer at either end, so something was typed
            // inside it; the extra characters are those Utils.getNewCharacters reports.
            String newChars = Utils.getNewCharacters(span.getMention().getContent(), newSpan);

            // Restores the label text and re-attaches the span to it while both watchers are
            // suspended.
            mSearchField.getText().replace(nstart, nend, span.getMention().getContent());
            mSearchField.getText().setSpan(what, nstart, nstart + span.getMention().getContent().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            mSuspendSpanWatcher = mSuspendSearchWatcher = false;
            // Watchers are re-enabled first so this insert of a space plus the typed characters
            // after the chip triggers a normal search; the cursor then moves past them.
            mSearchField.getText().insert(span.getSpanEnd(), " " + newChars);
            mSearchField.setSelection(span.getSpanEnd() + newChars.length() + 1);

          } else {
            // Post-Process: Delete this span and remove the content from the
            // search field.
            mSuspendSearchWatcher = true;
            // The span shrank, for example by a backspace into the chip, so the whole chip text
            // and span are removed. The text watcher skips this change, and the span removal then
            // calls onSpanRemoved while the flag is still set, which re-runs the search.
            mSearchField.getText().delete(nstart, nend);
            mSearchField.getText().removeSpan(what);
            mSuspendSearchWatcher = false;
          }
        }
      }

      @Override
      public void onSpanAdded(Spannable text, Object what, int start, int end) {
      }
    };
  }

  /**
   * Replaces the query around the cursor with the friend's label and covers it with an image chip.
   * With text "Ann bo" (chip Ann at 0..3) and the cursor at 6, the query spans 3..6, that range is
   * deleted, "Bob" is inserted at 3 and the span covers 3..6.
   */
  private void addFriendTag(String friendName, String slug) {

    // Ensure that the search doesn't restart
    mSuspendSearchWatcher = true;

    PostBase.Mention newMention = new PostBase.Mention(friendName, slug);

    try {
      // Clamps the cursor position to the text length before it is used as an insert index.
      int selectionPosition = Math.min(mSearchField.getText().length(), mSearchField.getSelectionStart());
      Query queryElement = getCurrentQuery(selectionPosition);

      // Delete any other queries
      if (
          queryElement != null
          ) {
        // Inserting at the query's start makes the label take the place of the typed query text.
        selectionPosition = queryElement.start;
        mSearchField.getText().delete(queryElement.start, queryElement.end);
      }

      // Insert the new content directly into the search field
      mSearchField.getText().insert(selectionPosition, friendName);

      // Obtain a view for this friend tag
      View myFriendTag = LayoutInflater.from(CONTEXT).inflate(R.layout.friend_tag, null);
      // The inflated tag view is never shown; it is drawn into a bitmap that becomes the chip
      // image.
      TextView friendLabel = (TextView) myFriendTag.findViewById(R.id.tag_label);
      friendLabel.setText(friendName);

      // Generate an image based on the friend tag, then attach a span
      myFriendTag.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
      // Laying the view out gives it nonzero width and height, which createBitmap needs.
      myFriendTag.layout(0, 0, myFriendTag.getMeasuredWidth(), myFriendTag.getMeasuredHeight());
      Bitmap bitmap = Bitmap.createBitmap(myFriendTag.getWidth(), myFriendTag.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Clears the bitmap to transparent so only the tag view's own pixels remain.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      myFriendTag.draw(canvas);
      BitmapDrawable friendDrawable = new BitmapDrawable(getResources(), bitmap);
      // An ImageSpan uses the drawable's bounds for its size, so they are set to the bitmap's
      // size.
      friendDrawable.setBounds(0, 0, friendDrawable.getIntrinsicWidth(), friendDrawable.getIntrinsicHeight());
      MentionImageSpan tagSpan = new MentionImageSpan(CONTEXT, mSearchField, newMention, friendDrawable, ImageSpan.ALIGN_BOTTOM);
      // The span covers exactly the inserted label, so its end equals selectionPosition plus the
      // label length.
      mSearchField.getText().setSpan(tagSpan, selectionPosition, selectionPosition + friendName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

      // Reset the span watcher, if needed
      if (
          MentionSpanWatcherCompat.isRequired()
          ) {
        // The two branches re-arm span watching in different ways, depending on
        // MentionSpanWatcherCompat.isRequired().
        mSearchField.getText().setSpan(mSpanWatcher, 0, mSearchField.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      } else {
        mSpanWatcherCompat.watch();
      }

      // Set new padding
      adjustFieldPadding();

      // Perform search once more
      performSearch(mSearchField.getSelectionStart());
    } catch (IndexOutOfBoundsException e) {
      // Log and skip errors raised while adding the tag
      LkLog.e("TagFriends", e.getMessage(), e);
    }

    // Re-enable the search watcher
    mSuspendSearchWatcher = false;
  }

  /**
   * A null list leaves the current rows untouched; otherwise all rows are rebuilt. The checkmark
   * shows whether a chip with that slug already exists.
   */
  private void processResults(List<MentionSearchResult> results) {
    if (
        results != null
        ) {

      // Remove all previous result elements
      mSearchResultsLayout.removeAllViews();

      // Add new query elements to the search results layout
      for (int i = 0; i < results.size(); i++) {
        final MentionSearchResult result = results.get(i);

        // Inflate a new result view
        View resultItem = LayoutInflater.from(this).inflate(R.layout.tag_friends_result, mSearchResultsLayout, false);
        TextView resultLabel = (TextView) resultItem.findViewById(R.id.tag_friends_result_label);
        OptimizedRoundedImageView resultIcon = (OptimizedRoundedImageView) resultItem.findViewById(R.id.tag_friends_result_image);
        final View checkmarkImage = resultItem.findViewById(R.id.tag_friends_result_checkmark_image);

        resultLabel.setText(result.getLabel());
        // Loads the result's icon from its URL into the row's image view.
        Utils.downloadBitmap(result.getIconUrl(), resultIcon, false);

        // Check if this user is already selected
        checkmarkImage.setVisibility(
        // Is the result item selected?
            (isMentionListed(result.getSlug(), false)) ? View.VISIBLE : View.INVISIBLE);

        // On click, we process the item
        resultItem.setOnClickListener(new View.OnClickListener() {
          // Toggles the mention: an existing chip is deleted and its checkmark hidden; otherwise a
          // new chip is added, which also starts a fresh search.
          public void onClick(View v) {

            // Make sure that searches don't start when the field is modified
            mSuspendSearchWatcher = true;

            try {
              // Add the mention if it is not already listed
              if (
                  !isMentionListed(result.getSlug(), true)
                  ) {
                addFriendTag(result.getLabel(), result.getSlug());
              } else {
                checkmarkImage.setVisibility(View.INVISIBLE);
              }
            } catch (IndexOutOfBoundsException e) {
              LkLog.e("TagFriends", e.getMessage(), e);
            }

            // Re-enable the search watcher
            mSuspendSearchWatcher = false;
          }
        });

        mSearchResultsLayout.addView(resultItem);
        // A divider follows every row, including the last.
        mSearchResultsLayout.addView(LayoutInflater.from(CONTEXT).inflate(R.layout.tag_friends_divider, mSearchResultsLayout, false));
      }

      if (
          results.size() == 0
          ) {
        // An empty result list shows one row inflated from the result layout with no label set.
        View resultItem = LayoutInflater.from(CONTEXT).inflate(R.layout.tag_friends_result, mSearchResultsLayout, false);
        mSearchResultsLayout.addView(resultItem);
      }
    }
  }

  /**
   * Finds the query text at a cursor position. startPos is the end of the last chip before the
   * cursor and endPos the start of the first chip after it, defaulting to 0 and the text length.
   * With chips at 0..3 and 10..13 and the cursor at 6, the query spans 3..10 and its content is
   * the trimmed text between them. It returns null when a substring or span lookup fails.
   */
  private Query getCurrentQuery(int cursorPosition) {

    try {
      List<MentionImageSpan> startSpans = Arrays.asList(mSearchField.getText().getSpans(0, cursorPosition - 1, MentionImageSpan.class));
      List<MentionImageSpan> endSpans = Arrays.asList(mSearchField.getText().getSpans(cursorPosition, mSearchField.length(), MentionImageSpan.class));

      // Natural order the arrays
      Collections.sort(startSpans);
      // Sorting relies on MentionImageSpan.compareTo, which orders chips by their current start
      // position.
      Collections.sort(endSpans);

      int startPos = 0;
      int endPos = mSearchField.length();

      if (
          startSpans != null &&
          startSpans.size() > 0
          ) {
        startPos = startSpans.get(startSpans.size() - 1).getSpanEnd();
      }

      if (
          endSpans != null &&
          endSpans.size() > 0
          ) {
        endPos = endSpans.get(0).getSpanStart();
      }

      try {
        // Trim whitespace
        String queryContent = mSearchField.getText().toString().substring(startPos, endPos).trim();

        // Return the query
        return new Query(queryContent, startPos, endPos);
      } catch (StringIndexOutOfBoundsException ignored) {
      }
    } catch (Exception e) {
      LkLog.e("TagFriendsActivity", "Error: " + e.getMessage(), e);
    }

    return null;
  }

  /**
   * A range of loose text between chips: content is trimmed, while start and end are the untrimmed
   * bounds used for deletion.
   */
  public static class Query {
    public String content;
    public int start;
    public int end;

    public Query(String content, int start, int end) {
      this.content = content;
      this.start = start;
      this.end = end;
    }

    @Override
    public boolean equals(Object object) {
      boolean result;

      if (object instanceof Query) {
        Query q = (Query) object;
        // Two queries are equal when their bounds match; their content is not compared.
        result = (q.start == start && q.end == end);
      } else {
        result = super.equals(object);
      }

      return result;
    }

    /**
     * Length of the trimmed content, with 0 for null content.
     */
    public int length() {
      return content == null ? 0 : content.length();
    }

  }

  // Image span bound to a mention inside the search field
  public static class MentionImageSpan extends ImageSpan implements MentionUtils.MentionSpan, Comparable<MentionImageSpan> {

    /**
     * The span looks up its own position in this field's text, so start and end are only
     * meaningful while it is attached there.
     */
    private EditText mField;

    private PostBase.Mention mMention;

    public MentionImageSpan(Context context, EditText field, PostBase.Mention mention, Drawable d, int verticalAlignment) {
      super(d, verticalAlignment);
      mField = field;
      mMention = mention;
    }

    /**
     * Orders by the current start position in the field; the order can change as the text is
     * edited.
     */
    public int compareTo(MentionImageSpan another) {
      return getSpanStart() > another.getSpanStart() ? 1 : getSpanStart() == another.getSpanStart() ? 0 : -1;
    }

    public PostBase.Mention getMention() {
      return mMention;
    }

    @Override
    public int getSpanStart() {
      // Returns -1 when the field has no text; Spanned.getSpanStart also returns -1 for a span not
      // attached to that text.
      return mField.getText() == null ? -1 : mField.getText().getSpanStart(this);
    }

    @Override
    public int getSpanEnd() {
      return mField.getText() == null ? -1 : mField.getText().getSpanEnd(this);
    }

    @Override
    public String getContent() {
      return mMention != null ? mMention.getContent() : null;
    }

    @Override
    public String getSlug() {
      return mMention != null ? mMention.getSlug() : null;
    }
  }
}
