/*
 * Base activity for the app's screens, holding the dialogs and search-bar behaviour they share.
 * onCreate reads the screen size and prepares AppResources and PinState, which the dialogs and
 * dpToPixels use afterwards. onResume registers the activity as the application's current one, and
 * onPause and onDestroy clear that registration again. Subclasses supply the options menu and
 * dialog styling. When an action is done, the code checks whether the activity is a
 * NotesListActivity or a NoteActivity and calls the matching refresh method.
 */
package com.bellatix.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.core.AppResources;
import app.core.AppState;
import app.core.PinState;
import app.core.SettingsFragment;
import app.model.Note;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public abstract class BaseActivity extends Activity {

/**
 * When false, onPrepareOptionsMenu returns false, and Android then shows no options menu.
 */
private boolean menuEnabled;

private PtApplication app;

/**
 * Set from the display metrics in onCreate, and read by dpToPixels. Until onCreate runs it is 0,
 * so the width scaling adds nothing.
 */
private int screenWidth;
private int screenHeight;

public BaseActivity() {
  menuEnabled = true;
}

public abstract Menu getOptionsMenu();

/**
 * Returns the pixels for one dp. When withWidthScale is set, that value is also scaled up on wide
 * screens. For example, a 560dp-wide screen adds (240/480)*1.2 = 0.6, which gives 1.6 times the
 * base value.
 */
public float dpToPixels(boolean withWidthScale) {
  float pixelsForOneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
     getResources().getDisplayMetrics());
  if (!withWidthScale) {
    return pixelsForOneDp;
  }
  float retVal = pixelsForOneDp;
  float screenWidthInDps = screenWidth / pixelsForOneDp;
  if (screenWidthInDps > 320) {
    // On screens wider than 320dp the global scale factor depends on the screen width.
    // The scale factor grows from 1 with increasing screen width (2.2 at 800dp).
    retVal += ((screenWidthInDps - 320) / 480) * 1.2f * pixelsForOneDp;
  }
  return retVal;
}

public void setMenuEnabled(boolean enabled) {
  this.menuEnabled = enabled;
  // Invalidating makes Android call onPrepareOptionsMenu again, so the new flag takes effect right
  // away.
  invalidateOptionsMenu();
}

public abstract void styleDialog(AlertDialog dialog);

private void unregisterActivity() {
  // The registration is cleared only if this activity is still the current one. This way an
  // activity that registered later is not unset.
  if (this.equals(app.getCurrentActivity())) {
    app.setCurrentActivity(null);
  }
}

/**
 * The settings screen is closed first, and then the dialog is chosen by whether a PIN already
 * exists.
 */
public void showPinDialog() {
  SettingsFragment.closeSettings(BaseActivity.this);
  if (!PinState.getInstance().isPinSet()) {
    showSetPinDialog();
  } else {
    showChangePinDialog();
  }
}

private void showChangePinDialog() {
  if (!PinState.getInstance().isPinSet()) {
    throw new IllegalStateException("Can't change PIN if it isn't set");
  }
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  final View dialogView = View.inflate(this, LayoutIds.changePinDialog, null);
  builder.setTitle(getString(StringIds.changePinTitle));
  builder.setView(dialogView);

  // An AlertDialog button dismisses its dialog by default. Its real handler is attached after
  // show() instead, so the dialog stays open while the input is invalid.
  builder.setPositiveButton(StringIds.changePinButton, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      // We will overwrite this below.
    }
  });
  builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      // cancel pin dialog
    }
  });
  final AlertDialog dialog = builder.create();
  styleDialog(dialog);
  dialog.show();
  // The platform's own title view is looked up by its resource name, and any failure here is
  // ignored.
  try {
    TextView textView = (TextView) dialog.findViewById(
       getResources().getIdentifier("alertTitle", "id", "android"));
    if (textView != null) {
      textView.setGravity(Gravity.CENTER);
    }
  } catch (Exception e) {
    // Doesn't matter if alignment fails
  }
  final BaseActivity activity = this;
  // getButton returns the button only once the dialog is shown, so this must come after show().
  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      EditText oldPinInput = (EditText) dialogView.findViewById(ViewIds.oldPin);
      String oldPin = oldPinInput.getText().toString();
      EditText newPinInput = (EditText) dialogView.findViewById(ViewIds.newPin);
      String newPin = newPinInput.getText().toString();
      EditText repeatInput = (EditText) dialogView.findViewById(ViewIds.repeatPin);
      String repeatedPin = repeatInput.getText().toString();
      TextView messageView = (TextView) dialogView.findViewById(ViewIds.pinMessage);
      // An empty new PIN is accepted, because it means the PIN is removed. A PIN of 1 to 3
      // characters is rejected. The old PIN is checked only after the new PIN passes the length
      // and match checks.
      if (newPin.length() != 0 && newPin.length() < 4) {
        messageView.setText(getString(StringIds.pinTooShort));
      } else if (!newPin.equals(repeatedPin)) {
        messageView.setText(getString(StringIds.pinsDoNotMatch));
      } else if (!PinState.getInstance().checkPin(oldPin)) {
        messageView.setText(getString(StringIds.wrongOldPin));
      } else {
        // Success
        if (newPin.length() == 0) {
          // PIN removed
          PinState.getInstance().setPin(null, true);
          // Removing the PIN also sets the tracking-disabled flag back to false.
          AppState.getInstance().setTrackingDisabled(false);
          Toast.makeText(activity, StringIds.pinRemoved, Toast.LENGTH_SHORT).show();
        } else {
          PinState.getInstance().setPin(newPin, true);
          Toast.makeText(activity, StringIds.pinChanged, Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
        // The menu is rebuilt so that its items can reflect the new PIN state.
        activity.invalidateOptionsMenu();
      }
    }
  });
}

private void showSetPinDialog() {
  if (PinState.getInstance().isPinSet()) {
    throw new IllegalStateException("Can't set PIN if it's already set");
  }
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  final View dialogView = View.inflate(this, LayoutIds.setPinDialog, null);
  builder.setTitle(getString(StringIds.setPinTitle));
  builder.setView(dialogView);

  builder.setPositiveButton(StringIds.setPinButton, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      // We will overwrite this below.
    }
  });
  builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      // cancel pin dialog
    }
  });
  final AlertDialog dialog = builder.create();
  styleDialog(dialog);
  dialog.show();
  try {
    TextView textView = (TextView) dialog.findViewById(
       getResources().getIdentifier("alertTitle", "id", "android"));
    if (textView != null) {
      textView.setGravity(Gravity.CENTER);
    }
  } catch (Exception e) {
    // Doesn't matter if alignment fails
  }
  final BaseActivity activity = this;
  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      EditText newPinInput = (EditText) dialogView.findViewById(ViewIds.newPin);
      String newPin = newPinInput.getText().toString();
      EditText repeatInput = (EditText) dialogView.findViewById(ViewIds.repeatPin);
      String repeatedPin = repeatInput.getText().toString();
      TextView messageView = (TextView) dialogView.findViewById(ViewIds.pinMessage);
      // Unlike the change dialog, this check also rejects an empty PIN, so a PIN of at least 4
      // characters is required here.
      if (newPin.length() < 4) {
        messageView.setText(getString(StringIds.pinTooShort));
      } else if (!newPin.equals(repeatedPin)) {
        messageView.setText(getString(StringIds.pinsDoNotMatch));
      } else {
        // Success
        PinState.getInstance().setPin(newPin, false);
        Toast.makeText(activity, StringIds.pinSet, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        activity.invalidateOptionsMenu();
      }
    }
  });
}

/**
 * Returns null, after showing a toast, when the note is locked. Otherwise it returns the dialog it
 * has shown. Save stores the trimmed text, or clears the title if the text is blank. The negative
 * button always clears the title.
 */
public AlertDialog showRenameDialog(final Note note) {
  if (note.isLocked()) {
    Toast.makeText(this, getString(StringIds.lockedNoteRename), Toast.LENGTH_LONG).show();
    return null;
  }
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle(getString(StringIds.renameTitle));
  final EditText titleInput = new EditText(this);
  if (note.getTitle() != null) {
    titleInput.setText(note.getTitle());
  }
  titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
  builder.setView(titleInput);

  builder.setPositiveButton(StringIds.save, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      // We will overwrite this below.
    }
  });
  builder.setNegativeButton(StringIds.removeTitle, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      renameNote(null, note);
    }
  });
  final AlertDialog dialog = builder.create();

  dialog.show();
  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String title = titleInput.getText().toString();
      if (title.trim().length() == 0) {
        renameNote(null, note);
      } else {
        renameNote(title.trim(), note);
      }
      dialog.dismiss();
    }
  });
  // Pressing Enter runs the same path as tapping Save. Returning true consumes the key, so no
  // newline is added.
  titleInput.setOnKeyListener(new View.OnKeyListener() {
    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
      if ((event.getAction() == KeyEvent.ACTION_DOWN) && (key == KeyEvent.KEYCODE_ENTER)) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return true;
      }
      return false;
    }
  });

  return dialog;
}

/**
 * A blank title counts as null. The removed-title toast appears only if the note had a title
 * before. A saved title is cut to at most 200 characters.
 */
private void renameNote(String title, Note note) {
  if ((title != null) && (title.trim().length() == 0)) {
    title = null;
  }
  if ((title == null) && (note.getTitle() != null)) {
    Toast.makeText(this, getString(StringIds.titleRemoved), Toast.LENGTH_SHORT).show();
  }
  if (title != null) {
    if (title.length() > 200) {
      title = title.substring(0, 200);
    }
    Toast.makeText(this, getString(StringIds.titleSaved), Toast.LENGTH_SHORT).show();
  }
  note.setTitle(title);
  // The list is refreshed, then rebuilt from the loaded notes.
  if (this instanceof NotesListActivity) {
    ((NotesListActivity) this).refreshList();
  }
  if (this instanceof NotesListActivity) {
    ((NotesListActivity) this).rebuildList(true);
  }
}

/**
 * Sets the search bar to a specific visibility state.
 */
public synchronized void setSearchBarVisible(boolean showSearchBar, boolean refreshView) {
  animateSearchBar(showSearchBar, refreshView, null);
}

/**
 * The application's search-active flag is set at once, before any animation. The focus, keyboard
 * and visibility changes and afterAnimation run when the fade ends, or right away when refreshView
 * is false. Nothing happens at all if the layout has no search bar.
 */
public synchronized void animateSearchBar(boolean showSearchBar, boolean refreshView,
                                          final PtApplication.Task afterAnimation) {
  final View searchBar = findViewById(ViewIds.search_bar);
  if (searchBar == null) {
    return;
  }
  Menu optionsMenu = getOptionsMenu();
  // The options menu can be null, so the search menu item can be missing as well. Its title is
  // updated only when it is found.
  MenuItem searchMenuItem = (optionsMenu == null) ? null : optionsMenu.findItem(
     100008);
  if (showSearchBar) {
    PtApplication.getApp().setSearchActive(true);
    searchBar.setVisibility(View.VISIBLE);
    if (refreshView) {
      // Alpha is reset to 0 before fading in, so the fade always starts from fully transparent.
      searchBar.setAlpha(0f);
      searchBar.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          final EditText input = (EditText) searchBar.findViewById(ViewIds.note_search_box);
          focusAndShowKeyboard(input, true);
          runAndRefresh(afterAnimation);
        }
      });
    } else {
      searchBar.setAlpha(1f);
      runAndRefresh(afterAnimation);
    }
    if (searchMenuItem != null) {
      searchMenuItem.setTitle(StringIds.closeSearch);
    }
  } else {
    PtApplication.getApp().setSearchActive(false);
    if (refreshView) {
      searchBar.setAlpha(1f);
      searchBar.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          hideKeyboard();
          // The bar is set to GONE only after the fade-out, so it stays visible while fading.
          searchBar.setVisibility(View.GONE);
          runAndRefresh(afterAnimation);
        }
      });
    } else {
      searchBar.setAlpha(0f);
      searchBar.setVisibility(View.GONE);
      runAndRefresh(afterAnimation);
    }
    //Set the menu item title
    if (searchMenuItem != null) {
      searchMenuItem.setTitle(StringIds.search);
    }
  }
}

/**
 * afterAnimation runs first, and then the screen refreshes for the search state that was just set.
 */
private synchronized void runAndRefresh(PtApplication.Task task) {
  if (task != null) {
    task.run();
  }
  if (this instanceof NotesListActivity) {
    ((NotesListActivity) this).refreshCurrentView();
  } else if (this instanceof NoteActivity) {
    ((NoteActivity) this).updateSearchTerm();
  }
}

public final void focusAndShowKeyboard(EditText editText,
                                       boolean putCursorAtEndOfText) {
  editText.requestFocus();
  InputMethodManager inputMethodManager = (InputMethodManager)
     getSystemService(INPUT_METHOD_SERVICE);
  inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
  if (putCursorAtEndOfText) {
    // Moves the cursor past the last character.
    editText.setSelection(editText.getText().length());
  }
}

public final void hideKeyboard() {
  try {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(
       INPUT_METHOD_SERVICE);
    if (inputManager != null) {
      // getCurrentFocus returns null when no view has focus. The exception that follows is caught
      // below.
      inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
  } catch (Exception e) {
    // We don't care
  }
}

/**
 * Builds one image per palette colour. Each is a rectangle in that colour, inset by fixed
 * fractions of the logo's size, with the logo drawn over it. The picker shows them in a 3-column
 * grid, and a tap sets the note's colour.
 */
public AlertDialog showColorPicker(final Note note) {
  if (note.isLocked()) {
    Toast.makeText(this, getString(StringIds.lockedNoteColor), Toast.LENGTH_SHORT).show();
    return null;
  }
  final GridView gridview = new GridView(this);
  List<BitmapDrawable> colorCells = new ArrayList<BitmapDrawable>();
  Bitmap bitmap = AppResources.getInstance().logo;
  // Do this early so we don't need to do it for each of the palette colors:
  int width = bitmap.getWidth();
  int height = bitmap.getHeight();
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final int[] palette = PinState.getInstance().getPalette();
  for (int i = 0; i < palette.length; i++) {
    Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(outputBitmap);
    paint.setColor(palette[i]);
    canvas.drawRect((int) (0.0546875f * width), (int) (0.046875f * height),
       (int) (0.9375f * width), (int) (0.9296875f * height), paint);
    // The logo is drawn after the rectangle so that it sits on top of the colour.
    canvas.drawBitmap(bitmap, 0, 0, null);
    // Cells are added in palette order, so a grid position is also the index of its palette colour
    // in onItemClick.
    colorCells.add(new BitmapDrawable(getResources(), outputBitmap));
  }
  int layout = LayoutIds.colorCell;
  ArrayAdapter<BitmapDrawable> adapter = new ArrayAdapter<BitmapDrawable>(
     this, layout, colorCells) {
    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
      // A recycled cell is reused when one is offered. Only its image is replaced.
      View inflatedView = recycledView;
      if (inflatedView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
           Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(layout, null);
      }
      ImageView imageView = (ImageView) inflatedView.findViewById(ViewIds.colorImage);
      imageView.setImageDrawable(getItem(position));
      return inflatedView;
    }
  };
  gridview.setAdapter(adapter);
  gridview.setNumColumns(3);
  // Horizontal padding is 5 dp-scaled units, and vertical padding is 1.5 times that. For example,
  // a dpScale of 2 gives 10 and 15 pixels.
  int padding = (int) (5 * AppResources.getInstance().dpScale);
  int verticalPadding = (int) (padding * 1.5);
  gridview.setPadding(padding, verticalPadding, padding, verticalPadding);
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setTitle(getString(StringIds.chooseColorTitle));
  builder.setView(gridview);
  final AlertDialog dialog = builder.create();
  gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      int color = palette[position];
      Log.e("aa", position + " " + id);
      note.setColor(color);
      if (BaseActivity.this instanceof NotesListActivity) {
        ((NotesListActivity) BaseActivity.this).refreshList();
      } else if (BaseActivity.this instanceof NoteActivity) {
        ((NoteActivity) BaseActivity.this).updateBackgroundColors();
      }
      dialog.dismiss();
    }
  });
  dialog.show();
  try {
    TextView textView = (TextView) dialog.findViewById(
       getResources().getIdentifier("alertTitle", "id", "android"));
    if (textView != null) {
      textView.setGravity(Gravity.CENTER);
    }
  } catch (Exception e) {
    // Doesn't matter if alignment fails
  }
  return dialog;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  app = (PtApplication) getApplicationContext();
  // Installs the app's crash handler as the default for uncaught exceptions on all threads.
  Thread.setDefaultUncaughtExceptionHandler(new PtApplication.CrashHandler(app));
  DisplayMetrics metrics = new DisplayMetrics();
  getWindowManager().getDefaultDisplay().getMetrics(metrics);
  screenWidth = metrics.widthPixels;
  screenHeight = metrics.heightPixels;
  AppResources.init(this);
  // This must run before the PinState.getInstance calls in onResume and in the dialogs.
  PinState.getOrCreate(getApplicationContext());
}

@Override
protected void onDestroy() {
  unregisterActivity();
  super.onDestroy();
}

@Override
protected void onPause() {
  super.onPause();
  unregisterActivity();
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
  if (!menuEnabled) {
    return false;
  }
  return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onResume() {
  // Registers before super.onResume. The idle lock check runs after it.
  app.setCurrentActivity(this);
  super.onResume();
  // The idle check runs every time a screen resumes, including returns from other activities.
  PinState.getInstance().lockIfIdle();
}

@Override
protected void onStop() {
  super.onStop();
}

}
