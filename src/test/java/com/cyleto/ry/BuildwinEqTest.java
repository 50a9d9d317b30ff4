/*
 * Drives the Buildwin EQ screens against the CwBluetoothPower SDK object, whose power control
 * records what each screen wrote. setUp fires the SDK callback's onServicesDiscovered and resets
 * the selected preset and stored gains before any screen opens. Screens opened with start are torn
 * down after each test. The tests rely on the preset list's layout as their assertions show: five
 * built-ins at positions 0 to 4, then the saved rows in database order, then the custom entry
 * last. Helpers read the eight band sliders and lay the list out so its rows can be reached by
 * position.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buildwin.power.cwpower.BuildwinPowerControl;
import com.buildwin.power.cwpower.CwBluetoothPower;
import com.cyleto.ry.activity.CustomEqAcitivity;
import com.cyleto.ry.activity.EqActivity;
import com.cyleto.ry.activity.EqPresetsActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.DatabaseEntity;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.HostedAppContent;

/** The Buildwin EQ screens: live EQ, the preset list with saved presets, and the custom editor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class BuildwinEqTest {
  /**
   * Eight bands at 12: what reset sends, and what a new custom preset starts from.
   */
  private static final int[] FLAT = {12, 12, 12, 12, 12, 12, 12, 12};
  private final List<ActivityController<?>> open = new ArrayList<>();

  @Before
  public void setUp() {
    AppHarness.idle(50);
    // Fired by hand before any screen opens, as if the Buildwin services had been found.
    CwBluetoothPower.getInstance().getCallback().onServicesDiscovered();
    state().eqIndex = -1;
    // Resets the selection and stored gains, which AppContent keeps across tests in the sandbox.
    state().setPresetValues(LampTables.rangeTable2);
  }

  @After
  public void tearDown() {
    // Each screen opened through start goes through pause, stop and destroy, so what it saves on
    // pause is done before the next test.
    for (ActivityController<?> controller : open)
      controller.pause().stop().destroy();
  }

  private <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    open.add(controller);
    return controller.get();
  }

  private static AppState state() {
    return AppContent.getInstance().volumeSettings;
  }

  private static BuildwinPowerControl sdk() {
    return CwBluetoothPower.getInstance().getPowerControl();
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private static void dragToTop(VerticalSeekBar bar) {
    // A touch at y = 0, the top of the vertical bar, sets its highest value, 24 as the tests show.
    touch(bar, MotionEvent.ACTION_DOWN, 5, 0);
    touch(bar, MotionEvent.ACTION_UP, 5, 0);
  }

  private static int[] bars(Activity screen) {
    int[] values = new int[8];
    for (int i = 0; i < 8; i++)
      values[i] = ((VerticalSeekBar) screen.findViewById(
          screen.getResources().getIdentifier("eq_seekbar" + (i + 1), "id", screen.getPackageName()))).getProgress();
    return values;
  }

  private static View row(EqPresetsActivity screen, int position) {
    RecyclerView list = screen.findViewById(R.id.eq_list);
    list.measure(0, 0);
    // A layout 3000 pixels high binds every row these tests reach, so the holder lookup finds one.
    list.layout(0, 0, 320, 3000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static View item(EqPresetsActivity screen, int position) {
    return row(screen, position).findViewById(R.id.eq_list_item);
  }

  private static TextView name(EqPresetsActivity screen, int position) {
    return row(screen, position).findViewById(R.id.eq_list_item_tv);
  }

  /** Long-presses the first saved preset and returns the button of the popup it opens. */
  private static View popup(EqPresetsActivity screen, int button) {
    // Position 5 is the first row after the five built-in presets.
    assertTrue(item(screen, 5).performLongClick());
    // Read from the screen's private field, which stays null until a popup is first made.
    PopupWindow popup = ReflectionHelpers.getField(screen, "popupWindow");
    assertTrue(popup.isShowing());
    return popup.getContentView().findViewById(button);
  }

  private static void confirmName(String name) {
    AppHarness.idle(50);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A null name leaves the field as it is, so the test sees what the dialog does when no name is
    // typed.
    if (name != null)
      ((EditText) dialog.findViewById(R.id.ed_name)).setText(name);
    dialog.findViewById(R.id.confirm).performClick();
    AppHarness.idle(50);
  }

  @Test
  public void eqScreenShowsTheStoredGainsAndSendsAllEightWhenASliderIsReleased() {
    EqActivity eq = start(EqActivity.class, null);
    // Opening the screen already writes DEV_VOLUME once.
    assertArrayEquals(new byte[] {2, 2}, sdk().getWritten("DEV_VOLUME"));
    assertArrayEquals(LampTables.rangeTable2, bars(eq));
    dragToTop(eq.findViewById(R.id.eq_seekbar3));
    int[] sent = LampTables.rangeTable2.clone();
    // Band 3 at its top value, 24; the other seven bands are sent unchanged along with it.
    sent[2] = 24;
    assertArrayEquals(sent, sdk().getCustomEq());
    // A moved slider leaves no preset selected.
    assertEquals(-1, state().eqIndex);
  }

  @Test
  public void resetSendsEightTwelvesAndSelectsPresetZeroAndPresetsOpensTheList() {
    EqActivity eq = start(EqActivity.class, null);
    eq.findViewById(R.id.eqreset_btn).performClick();
    assertArrayEquals(FLAT, sdk().getCustomEq());
    assertArrayEquals(FLAT, bars(eq));
    // Reset also selects preset 0.
    assertEquals(0, state().eqIndex);
    eq.findViewById(R.id.eqpreset_btn).performClick();
    assertEquals(EqPresetsActivity.class.getName(), shadowOf(eq).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void volumeArcSendsTheLevelAndStoresIt() {
    EqActivity eq = start(EqActivity.class, null);
    View arc = eq.findViewById(R.id.set_vol);
    arc.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
    arc.layout(0, 0, 400, 320);
    // Straight above the arc's centre (200, 200), the middle of its 0 to 15 levels.
    touch(arc, MotionEvent.ACTION_DOWN, 200, 60);
    touch(arc, MotionEvent.ACTION_MOVE, 200, 60);
    // Both the SDK and the app state receive the level.
    assertEquals(7, sdk().getVolume());
    assertEquals(7, state().getVolume());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void volumeArcShowsTheVolumeIconAndTheMutedOneWhileMuted() {
    View arc = start(EqActivity.class, null).findViewById(R.id.set_vol);
    arc.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
    arc.layout(0, 0, 400, 320);
    for (boolean muted : new boolean[] {false, true}) {
      state().setMuted(muted);
      Bitmap picture = Bitmap.createBitmap(400, 320, Bitmap.Config.ARGB_8888);
      arc.draw(new Canvas(picture));
      // Inside the icon's disc, below its word: green for the volume icon, red for the muted one.
      int pixel = picture.getPixel(200, 274);
      assertEquals(255, Color.alpha(pixel));
      // The muted icon shows as red over green.
      assertEquals(muted, Color.red(pixel) > Color.green(pixel));
    }
  }

  @Test
  public void presetListTapsSendTheTypeOrTheSavedValuesAndPauseKeepsThemOrTheDevicesEq() {
    new DatabaseEntity("Club", 1, 2, 3, 4, 5, 6, 7, 8).save();
    new DatabaseEntity("Hall", 9, 9, 9, 9, 9, 9, 9, 9).save();
    ActivityController<EqPresetsActivity> controller = Robolectric.buildActivity(EqPresetsActivity.class).setup();
    EqPresetsActivity presets = controller.get();
    // Five built-ins, two saved rows and one custom entry make eight.
    assertEquals(8, ((RecyclerView) presets.findViewById(R.id.eq_list)).getAdapter().getItemCount());
    assertEquals("Club", name(presets, 5).getText().toString());
    item(presets, 2).performClick();
    // Tapping a built-in sends only its type; position 2 gives type 1.
    assertEquals(1, sdk().getEqType());
    item(presets, 5).performClick();
    // Tapping a saved row sends its eight values.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, sdk().getCustomEq());
    controller.pause();
    // Pausing stores the selection and its values in AppState.
    assertEquals(5, state().eqIndex);
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, state().getPresetValues());
    controller.stop().start().resume();
    // A report from the device while the list is showing moves the highlight to row 4. On destroy,
    // that choice and rangeTable4 are stored, not the row tapped earlier.
    CwBluetoothPower.getInstance().receive(new byte[] {4, 3, 2});
    assertEquals(presets.getColor(R.color.eq_press), name(presets, 4).getCurrentTextColor());
    controller.pause().stop().destroy();
    assertEquals(4, state().eqIndex);
    assertArrayEquals(LampTables.rangeTable4, state().getPresetValues());
  }

  @Test
  public void longPressOnASavedPresetRenamesOrDeletesItsRow() {
    // An empty name, so a rename with nothing typed gives it the default "PRESETS 1".
    new DatabaseEntity("", 1, 2, 3, 4, 5, 6, 7, 8).save();
    new DatabaseEntity("Hall", 9, 9, 9, 9, 9, 9, 9, 9).save();
    // Selects Hall, the second saved row.
    state().eqIndex = 6;
    EqPresetsActivity presets = start(EqPresetsActivity.class, null);
    popup(presets, R.id.eq_rename).performClick();
    confirmName(null);
    assertEquals("PRESETS 1", DataSupport.findAll(DatabaseEntity.class).get(0).getName());
    assertEquals("PRESETS 1", name(presets, 5).getText().toString());
    popup(presets, R.id.eq_delete).performClick();
    // Deleting closes the popup.
    assertFalse(((PopupWindow) ReflectionHelpers.getField(presets, "popupWindow")).isShowing());
    assertEquals(1, DataSupport.findAll(DatabaseEntity.class).size());
    // One row fewer: Hall moves from position 6 to 5 and keeps its highlight.
    assertEquals(7, ((RecyclerView) presets.findViewById(R.id.eq_list)).getAdapter().getItemCount());
    TextView hall = name(presets, 5);
    assertEquals("Hall", hall.getText().toString());
    assertEquals(presets.getColor(R.color.eq_press), hall.getCurrentTextColor());
  }

  @Test
  public void rowsRecycledForBuiltInsOrTheCustomEntryOfferNoRenameOrDelete() {
    for (int i = 0; i < 10; i++)
      new DatabaseEntity("P" + i, 1, 2, 3, 4, 5, 6, 7, 8).save();
    EqPresetsActivity presets = start(EqPresetsActivity.class, null);
    RecyclerView list = presets.findViewById(R.id.eq_list);
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
    // Only a few rows fit in 160 pixels, so scrolling down and back makes the list recycle row
    // holders across built-in, saved and custom rows.
    list.layout(0, 0, 320, 160);
    list.scrollBy(0, 2000);
    list.scrollBy(0, -2000);
    for (int position : new int[] {0, 1, 2, 3, 4, 15})
      item(presets, position).performLongClick();
    // No long press on these positions opened a popup, so the field was never set.
    assertNull(ReflectionHelpers.getField(presets, "popupWindow"));
  }

  @Test
  public void customEditorOpenedOnASavedPresetKeepsTheBandsNotMoved() {
    DatabaseEntity club = new DatabaseEntity("Club", 1, 2, 3, 4, 5, 6, 7, 8);
    club.save();
    // A size of 7 matches the item count with one saved row.
    CustomEqAcitivity custom = start(CustomEqAcitivity.class, new Intent().putExtra("id", club.getId()).putExtra("size", 7));
    dragToTop(custom.findViewById(R.id.eq_seekbar3));
    custom.findViewById(R.id.custom_eq_save).performClick();
    confirmName(null);
    // Only band 3 changed; the other bands keep their saved values instead of being reset.
    assertArrayEquals(new int[] {1, 2, 24, 4, 5, 6, 7, 8}, DataSupport.find(DatabaseEntity.class, club.getId()).getSeeks());
  }

  @Test
  public void saveDialogRestoredAfterARotationStaysOpenOnAnEmptyName() {
    ActivityController<CustomEqAcitivity> controller =
        Robolectric.buildActivity(CustomEqAcitivity.class, new Intent().putExtra("size", 6)).setup();
    open.add(controller);
    controller.get().findViewById(R.id.custom_eq_save).performClick();
    AppHarness.idle(50);
    // The restored dialog has neither a callback nor a default name.
    controller.recreate();
    AppHarness.idle(50);
    confirmName(null);
    // With an empty name, confirm keeps the dialog open.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void customEditorResetsAndSavesANewRowThatThePresetListHighlights() {
    new DatabaseEntity("Club", 1, 2, 3, 4, 5, 6, 7, 8).save();
    EqPresetsActivity presets = start(EqPresetsActivity.class, null);
    // With one saved row, position 6 is the custom entry, and tapping it opens the editor.
    item(presets, 6).performClick();
    Intent edit = shadowOf(presets).getNextStartedActivity();
    assertEquals(7, edit.getIntExtra("size", 0));
    CustomEqAcitivity custom = start(CustomEqAcitivity.class, edit);
    // A new preset starts flat.
    assertArrayEquals(FLAT, bars(custom));
    dragToTop(custom.findViewById(R.id.eq_seekbar1));
    // Reset puts band 1 back to 12 before band 2 is moved.
    custom.findViewById(R.id.custom_eq_reset).performClick();
    dragToTop(custom.findViewById(R.id.eq_seekbar2));
    custom.findViewById(R.id.custom_eq_save).performClick();
    AppHarness.idle(50);
    assertEquals("PRESETS 7", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_name)).getHint().toString());
    // The typed name is used in place of the hint.
    confirmName("Mine");
    // The new row is stored after Club.
    DatabaseEntity saved = DataSupport.findAll(DatabaseEntity.class).get(1);
    assertEquals("Mine", saved.getName());
    assertArrayEquals(new int[] {12, 24, 12, 12, 12, 12, 12, 12}, saved.getSeeks());
    // Saving starts the preset list again; that intent opens it here.
    EqPresetsActivity back = start(EqPresetsActivity.class, shadowOf(custom).getNextStartedActivity());
    TextView name = name(back, 6);
    assertEquals("Mine", name.getText().toString());
    // The new row is shown highlighted as the selection.
    assertEquals(back.getColor(R.color.eq_press), name.getCurrentTextColor());
  }
}
