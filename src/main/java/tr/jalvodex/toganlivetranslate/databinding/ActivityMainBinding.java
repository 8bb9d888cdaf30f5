/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach each widget
 * without their own lookups. inflate builds the view tree from the layout and hands it to bind.
 * bind finds every required child by id in a fixed order, stops at the first one that is absent
 * and throws an exception naming it, and otherwise passes them all to the private constructor. The
 * resulting object never changes, and getRoot returns the top LinearLayout for the caller to
 * place.
 */
package tr.jalvodex.toganlivetranslate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import tr.jalvodex.toganlivetranslate.R;

/**
 * Implements ViewBinding so generic code can ask for the root view through getRoot; instances come
 * only from inflate or bind, since the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top-level view that was inflated or passed to bind; it must be a LinearLayout, because
   * bind casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the child with the matching id; bind never constructs an instance with
   * a null one, so callers need no null checks.
   */
  @NonNull
  public final MaterialButton accountButton;

  @NonNull
  public final LinearLayout appAudioControlPanel;

  @NonNull
  public final TextView appVersionLabel;

  @NonNull
  public final TextView authStatus;

  @NonNull
  public final LinearLayout bottomDock;

  @NonNull
  public final ImageButton clearButton;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final ImageButton copyButton;

  @NonNull
  public final ProgressBar inputLevel;

  @NonNull
  public final TextView languageChip;

  @NonNull
  public final AutoCompleteTextView languageDropdown;

  @NonNull
  public final TextInputLayout languageLayout;

  @NonNull
  public final TextView logText;

  @NonNull
  public final MaterialButton microphoneTestButton;

  @NonNull
  public final ProgressBar outputLevel;

  @NonNull
  public final ImageButton recordButton;

  /**
   * bind fills this by casting rootView rather than by a lookup, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView sessionTimer;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final MaterialSwitch sourceDuckingSwitch;

  @NonNull
  public final TextView sourceFollowButton;

  @NonNull
  public final TextView sourceLanguageChip;

  @NonNull
  public final AutoCompleteTextView sourceModeDropdown;

  @NonNull
  public final TextView sourceModeHint;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final ScrollView sourceTextScroll;

  @NonNull
  public final SeekBar sourceVolumeSeek;

  @NonNull
  public final TextView sourceVolumeValue;

  @NonNull
  public final MaterialButton startButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView targetLanguageChip;

  @NonNull
  public final TextView translationFollowButton;

  @NonNull
  public final TextView translationText;

  @NonNull
  public final ScrollView translationTextScroll;

  @NonNull
  public final TextView translationVolumeValue;

  @NonNull
  public final SeekBar volumeSeek;

  /**
   * Only stores the references it is given; all checking happens in bind, so it must stay private
   * to keep the non-null guarantee of the fields.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton accountButton,
      @NonNull LinearLayout appAudioControlPanel, @NonNull TextView appVersionLabel,
      @NonNull TextView authStatus, @NonNull LinearLayout bottomDock, @NonNull ImageButton clearButton,
      @NonNull NestedScrollView contentScroll, @NonNull ImageButton copyButton,
      @NonNull ProgressBar inputLevel, @NonNull TextView languageChip,
      @NonNull AutoCompleteTextView languageDropdown, @NonNull TextInputLayout languageLayout,
      @NonNull TextView logText, @NonNull MaterialButton microphoneTestButton,
      @NonNull ProgressBar outputLevel, @NonNull ImageButton recordButton,
      @NonNull LinearLayout root, @NonNull TextView sessionTimer, @NonNull ImageButton settingsButton,
      @NonNull ImageButton shareButton, @NonNull MaterialSwitch sourceDuckingSwitch,
      @NonNull TextView sourceFollowButton, @NonNull TextView sourceLanguageChip,
      @NonNull AutoCompleteTextView sourceModeDropdown, @NonNull TextView sourceModeHint,
      @NonNull TextView sourceText, @NonNull ScrollView sourceTextScroll,
      @NonNull SeekBar sourceVolumeSeek, @NonNull TextView sourceVolumeValue,
      @NonNull MaterialButton startButton, @NonNull TextView statusText,
      @NonNull TextView targetLanguageChip, @NonNull TextView translationFollowButton,
      @NonNull TextView translationText, @NonNull ScrollView translationTextScroll,
      @NonNull TextView translationVolumeValue, @NonNull SeekBar volumeSeek) {
    this.rootView = rootView;
    this.accountButton = accountButton;
    this.appAudioControlPanel = appAudioControlPanel;
    this.appVersionLabel = appVersionLabel;
    this.authStatus = authStatus;
    this.bottomDock = bottomDock;
    this.clearButton = clearButton;
    this.contentScroll = contentScroll;
    this.copyButton = copyButton;
    this.inputLevel = inputLevel;
    this.languageChip = languageChip;
    this.languageDropdown = languageDropdown;
    this.languageLayout = languageLayout;
    this.logText = logText;
    this.microphoneTestButton = microphoneTestButton;
    this.outputLevel = outputLevel;
    this.recordButton = recordButton;
    this.root = root;
    this.sessionTimer = sessionTimer;
    this.settingsButton = settingsButton;
    this.shareButton = shareButton;
    this.sourceDuckingSwitch = sourceDuckingSwitch;
    this.sourceFollowButton = sourceFollowButton;
    this.sourceLanguageChip = sourceLanguageChip;
    this.sourceModeDropdown = sourceModeDropdown;
    this.sourceModeHint = sourceModeHint;
    this.sourceText = sourceText;
    this.sourceTextScroll = sourceTextScroll;
    this.sourceVolumeSeek = sourceVolumeSeek;
    this.sourceVolumeValue = sourceVolumeValue;
    this.startButton = startButton;
    this.statusText = statusText;
    this.targetLanguageChip = targetLanguageChip;
    this.translationFollowButton = translationFollowButton;
    this.translationText = translationText;
    this.translationTextScroll = translationTextScroll;
    this.translationVolumeValue = translationVolumeValue;
    this.volumeSeek = volumeSeek;
  }

  /**
   * Returns the stored rootView, the same object as the root field.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the layout's root gets no parent layout params until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout params; the view is
    // added by hand below, which lets bind receive the layout's own root rather than the parent. A
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a child is missing, bind throws after the view has already been added to the parent when
    // attachToParent was true.
    return bind(root);
  }

  /**
   * Works on a tree built elsewhere as well as on one from inflate; rootView must be a
   * LinearLayout containing all the ids below, or a ClassCastException or NullPointerException
   * results.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every successful path returns from inside this block; control reaches the code after it only
    // through a break, with id still holding the id that failed.
    missingId: {
      // Lookups run in alphabetical order of id name, so when several views are missing the
      // exception names the first of them in that order.
      id = R.id.accountButton;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, and
      // returns null when no child has this id; assigning to the typed local casts the result, so
      // a view of another class with this id throws ClassCastException.
      MaterialButton accountButton = ViewBindings.findChildViewById(rootView, id);
      if (accountButton == null) {
        break missingId;
      }

      id = R.id.appAudioControlPanel;
      LinearLayout appAudioControlPanel = ViewBindings.findChildViewById(rootView, id);
      if (appAudioControlPanel == null) {
        break missingId;
      }

      id = R.id.appVersionLabel;
      TextView appVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (appVersionLabel == null) {
        break missingId;
      }

      id = R.id.authStatus;
      TextView authStatus = ViewBindings.findChildViewById(rootView, id);
      if (authStatus == null) {
        break missingId;
      }

      id = R.id.bottomDock;
      LinearLayout bottomDock = ViewBindings.findChildViewById(rootView, id);
      if (bottomDock == null) {
        break missingId;
      }

      id = R.id.clearButton;
      ImageButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.copyButton;
      ImageButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.inputLevel;
      ProgressBar inputLevel = ViewBindings.findChildViewById(rootView, id);
      if (inputLevel == null) {
        break missingId;
      }

      id = R.id.languageChip;
      TextView languageChip = ViewBindings.findChildViewById(rootView, id);
      if (languageChip == null) {
        break missingId;
      }

      id = R.id.languageDropdown;
      AutoCompleteTextView languageDropdown = ViewBindings.findChildViewById(rootView, id);
      if (languageDropdown == null) {
        break missingId;
      }

      id = R.id.languageLayout;
      TextInputLayout languageLayout = ViewBindings.findChildViewById(rootView, id);
      if (languageLayout == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.microphoneTestButton;
      MaterialButton microphoneTestButton = ViewBindings.findChildViewById(rootView, id);
      if (microphoneTestButton == null) {
        break missingId;
      }

      id = R.id.outputLevel;
      ProgressBar outputLevel = ViewBindings.findChildViewById(rootView, id);
      if (outputLevel == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      // The root entry is the root view itself, so no search is made: a plain cast, which throws
      // ClassCastException for any other view type. Its place between recordButton and
      // sessionTimer follows the same name order.
      LinearLayout root = (LinearLayout) rootView;

      // Each null check must stay before the next assignment to id, or a failure would report the
      // wrong name.
      id = R.id.sessionTimer;
      TextView sessionTimer = ViewBindings.findChildViewById(rootView, id);
      if (sessionTimer == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.sourceDuckingSwitch;
      MaterialSwitch sourceDuckingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sourceDuckingSwitch == null) {
        break missingId;
      }

      id = R.id.sourceFollowButton;
      TextView sourceFollowButton = ViewBindings.findChildViewById(rootView, id);
      if (sourceFollowButton == null) {
        break missingId;
      }

      id = R.id.sourceLanguageChip;
      TextView sourceLanguageChip = ViewBindings.findChildViewById(rootView, id);
      if (sourceLanguageChip == null) {
        break missingId;
      }

      id = R.id.sourceModeDropdown;
      AutoCompleteTextView sourceModeDropdown = ViewBindings.findChildViewById(rootView, id);
      if (sourceModeDropdown == null) {
        break missingId;
      }

      id = R.id.sourceModeHint;
      TextView sourceModeHint = ViewBindings.findChildViewById(rootView, id);
      if (sourceModeHint == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = ViewBindings.findChildViewById(rootView, id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.sourceTextScroll;
      ScrollView sourceTextScroll = ViewBindings.findChildViewById(rootView, id);
      if (sourceTextScroll == null) {
        break missingId;
      }

      // The SeekBars and ProgressBars are typed as the framework classes, so any subclass declared
      // in the layout with these ids is accepted.
      id = R.id.sourceVolumeSeek;
      SeekBar sourceVolumeSeek = ViewBindings.findChildViewById(rootView, id);
      if (sourceVolumeSeek == null) {
        break missingId;
      }

      id = R.id.sourceVolumeValue;
      TextView sourceVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (sourceVolumeValue == null) {
        break missingId;
      }

      id = R.id.startButton;
      MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.targetLanguageChip;
      TextView targetLanguageChip = ViewBindings.findChildViewById(rootView, id);
      if (targetLanguageChip == null) {
        break missingId;
      }

      id = R.id.translationFollowButton;
      TextView translationFollowButton = ViewBindings.findChildViewById(rootView, id);
      if (translationFollowButton == null) {
        break missingId;
      }

      id = R.id.translationText;
      TextView translationText = ViewBindings.findChildViewById(rootView, id);
      if (translationText == null) {
        break missingId;
      }

      id = R.id.translationTextScroll;
      ScrollView translationTextScroll = ViewBindings.findChildViewById(rootView, id);
      if (translationTextScroll == null) {
        break missingId;
      }

      id = R.id.translationVolumeValue;
      TextView translationVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (translationVolumeValue == null) {
        break missingId;
      }

      // volumeSeek is the last required view; passing this check means every view argument below
      // is non-null.
      id = R.id.volumeSeek;
      SeekBar volumeSeek = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeek == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which matches the field order;
      // rootView is passed both as the root view and, through the root local, as the root field.
      return new ActivityMainBinding((LinearLayout) rootView, accountButton, appAudioControlPanel,
          appVersionLabel, authStatus, bottomDock, clearButton, contentScroll, copyButton,
          inputLevel, languageChip, languageDropdown, languageLayout, logText,
          microphoneTestButton, outputLevel, recordButton, root, sessionTimer, settingsButton,
          shareButton, sourceDuckingSwitch, sourceFollowButton, sourceLanguageChip,
          sourceModeDropdown, sourceModeHint, sourceText, sourceTextScroll, sourceVolumeSeek,
          sourceVolumeValue, startButton, statusText, targetLanguageChip, translationFollowButton,
          translationText, translationTextScroll, translationVolumeValue, volumeSeek);
    }
    // Reached only by a break; getResourceName turns the id into its package:type/entry name, and
    // would itself throw Resources.NotFoundException if the id were unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resolved name, so a layout lacking a required id
    // fails at bind time rather than later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
