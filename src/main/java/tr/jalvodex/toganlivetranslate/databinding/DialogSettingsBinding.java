/*
 * Wraps the settings dialog layout so callers reach its root scroll view and sixteen child widgets
 * through final fields instead of repeated lookups. Callers either inflate the layout with one of
 * the inflate overloads, which always end in bind, or pass an already inflated view straight to
 * bind. bind looks up every required id in a fixed order and builds the object only when all of
 * them are found. The first missing id stops the lookups and raises an exception that names it.
 * Fields are set once in the private constructor and never reassigned, so a binding stays tied to
 * the one view tree it was built from.
 */
package tr.jalvodex.toganlivetranslate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import tr.jalvodex.toganlivetranslate.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton apiGuideButton;

  @NonNull
  public final TextInputEditText apiKeyEdit;

  @NonNull
  public final TextInputLayout apiKeyLayout;

  @NonNull
  public final RadioButton apiModeRadio;

  @NonNull
  public final RadioGroup authModeGroup;

  @NonNull
  public final CheckBox echoTargetCheck;

  @NonNull
  public final TextView googleAccountText;

  @NonNull
  public final LinearLayout googleAuthPanel;

  @NonNull
  public final RadioButton googleModeRadio;

  @NonNull
  public final MaterialButton googleSignInButton;

  @NonNull
  public final TextInputEditText googleWebClientIdEdit;

  @NonNull
  public final TextInputLayout googleWebClientIdLayout;

  @NonNull
  public final SeekBar noiseGateSeek;

  @NonNull
  public final TextView noiseGateValue;

  @NonNull
  public final TextInputEditText tokenEndpointEdit;

  @NonNull
  public final TextInputLayout tokenEndpointLayout;

  /**
   * Private, so every instance comes from bind, which passes a value only after checking it is
   * non-null.
   */
  private DialogSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton apiGuideButton, @NonNull TextInputEditText apiKeyEdit,
      @NonNull TextInputLayout apiKeyLayout, @NonNull RadioButton apiModeRadio,
      @NonNull RadioGroup authModeGroup, @NonNull CheckBox echoTargetCheck,
      @NonNull TextView googleAccountText, @NonNull LinearLayout googleAuthPanel,
      @NonNull RadioButton googleModeRadio, @NonNull MaterialButton googleSignInButton,
      @NonNull TextInputEditText googleWebClientIdEdit,
      @NonNull TextInputLayout googleWebClientIdLayout, @NonNull SeekBar noiseGateSeek,
      @NonNull TextView noiseGateValue, @NonNull TextInputEditText tokenEndpointEdit,
      @NonNull TextInputLayout tokenEndpointLayout) {
    this.rootView = rootView;
    this.apiGuideButton = apiGuideButton;
    this.apiKeyEdit = apiKeyEdit;
    this.apiKeyLayout = apiKeyLayout;
    this.apiModeRadio = apiModeRadio;
    this.authModeGroup = authModeGroup;
    this.echoTargetCheck = echoTargetCheck;
    this.googleAccountText = googleAccountText;
    this.googleAuthPanel = googleAuthPanel;
    this.googleModeRadio = googleModeRadio;
    this.googleSignInButton = googleSignInButton;
    this.googleWebClientIdEdit = googleWebClientIdEdit;
    this.googleWebClientIdLayout = googleWebClientIdLayout;
    this.noiseGateSeek = noiseGateSeek;
    this.noiseGateValue = noiseGateValue;
    this.tokenEndpointEdit = tokenEndpointEdit;
    this.tokenEndpointLayout = tokenEndpointLayout;
  }

  /**
   * The return type narrows View to NestedScrollView, so callers get the concrete root without
   * casting.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container from which to resolve the root element's
    // layout parameters, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout's own root rather
    // than the parent. Attaching by hand afterwards still hands that root to bind below.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Each step stores its id before searching, so after a break id holds exactly the view that
      // failed. For example, if apiKeyEdit is absent, id is R.id.apiKeyEdit, and the lookups from
      // apiKeyLayout onward never run.
      id = R.id.apiGuideButton;
      // A null result means no matching view was found under the root, which is the only case that
      // leaves the block early.
      MaterialButton apiGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (apiGuideButton == null) {
        break missingId;
      }

      id = R.id.apiKeyEdit;
      TextInputEditText apiKeyEdit = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyEdit == null) {
        break missingId;
      }

      id = R.id.apiKeyLayout;
      TextInputLayout apiKeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyLayout == null) {
        break missingId;
      }

      id = R.id.apiModeRadio;
      RadioButton apiModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (apiModeRadio == null) {
        break missingId;
      }

      id = R.id.authModeGroup;
      RadioGroup authModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (authModeGroup == null) {
        break missingId;
      }

      id = R.id.echoTargetCheck;
      CheckBox echoTargetCheck = ViewBindings.findChildViewById(rootView, id);
      if (echoTargetCheck == null) {
        break missingId;
      }

      id = R.id.googleAccountText;
      TextView googleAccountText = ViewBindings.findChildViewById(rootView, id);
      if (googleAccountText == null) {
        break missingId;
      }

      id = R.id.googleAuthPanel;
      LinearLayout googleAuthPanel = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthPanel == null) {
        break missingId;
      }

      id = R.id.googleModeRadio;
      RadioButton googleModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (googleModeRadio == null) {
        break missingId;
      }

      id = R.id.googleSignInButton;
      MaterialButton googleSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (googleSignInButton == null) {
        break missingId;
      }

      id = R.id.googleWebClientIdEdit;
      TextInputEditText googleWebClientIdEdit = ViewBindings.findChildViewById(rootView, id);
      if (googleWebClientIdEdit == null) {
        break missingId;
      }

      id = R.id.googleWebClientIdLayout;
      TextInputLayout googleWebClientIdLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleWebClientIdLayout == null) {
        break missingId;
      }

      id = R.id.noiseGateSeek;
      SeekBar noiseGateSeek = ViewBindings.findChildViewById(rootView, id);
      if (noiseGateSeek == null) {
        break missingId;
      }

      id = R.id.noiseGateValue;
      TextView noiseGateValue = ViewBindings.findChildViewById(rootView, id);
      if (noiseGateValue == null) {
        break missingId;
      }

      id = R.id.tokenEndpointEdit;
      TextInputEditText tokenEndpointEdit = ViewBindings.findChildViewById(rootView, id);
      if (tokenEndpointEdit == null) {
        break missingId;
      }

      id = R.id.tokenEndpointLayout;
      TextInputLayout tokenEndpointLayout = ViewBindings.findChildViewById(rootView, id);
      if (tokenEndpointLayout == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded. The cast assumes the bound view is a
      // NestedScrollView; any other root type throws ClassCastException here, even though every
      // child was found.
      return new DialogSettingsBinding((NestedScrollView) rootView, apiGuideButton, apiKeyEdit,
          apiKeyLayout, apiModeRadio, authModeGroup, echoTargetCheck, googleAccountText,
          googleAuthPanel, googleModeRadio, googleSignInButton, googleWebClientIdEdit,
          googleWebClientIdLayout, noiseGateSeek, noiseGateValue, tokenEndpointEdit,
          tokenEndpointLayout);
    }
    // Turns the numeric id into its full resource name, so the message names the layout element
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, which matches the non-null promise on
    // every public field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
