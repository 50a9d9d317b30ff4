/*
 * Robolectric tests of the menu bar and the back key across all fourteen screens: Home and the
 * thirteen others in SCREENS. open builds each screen through its full setup and then clears the
 * intents it started, so tap and back read only the intent that their own click or key started.
 * Home stays open when it starts the EQ or lamp screen, while those screens, and every screen in
 * SCREENS that goes Home, finish as they start the next. Back on any screen but Home returns to
 * the single-task Home; on Home it needs a second press within two seconds before the home intent
 * goes out. Every screen opened is destroyed afterwards and the Bluetooth service is stopped.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.cyleto.ry.activity.AuxActivity;
import com.cyleto.ry.activity.CustomEqAcitivity;
import com.cyleto.ry.activity.EqActivity;
import com.cyleto.ry.activity.EqPresetsActivity;
import com.cyleto.ry.activity.LampActivity;
import com.cyleto.ry.activity.LampPresetsActivity;
import com.cyleto.ry.activity.LbEqActivity;
import com.cyleto.ry.activity.MainActivity;
import com.cyleto.ry.activity.NativeMusicActivity;
import com.cyleto.ry.activity.RadioActivity;
import com.cyleto.ry.activity.SDCardplayActivity;
import com.cyleto.ry.activity.ScanBTActivity;
import com.cyleto.ry.activity.ShakeAcitivity;
import com.cyleto.ry.activity.USBPlayActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.HostedAppContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class MenuNavigationTest {
  /** Every screen but Home. */
  private static final Class<?>[] SCREENS = {ScanBTActivity.class, NativeMusicActivity.class,
      SDCardplayActivity.class, USBPlayActivity.class, RadioActivity.class, AuxActivity.class, LbEqActivity.class,
      LampActivity.class, LampPresetsActivity.class, EqActivity.class, EqPresetsActivity.class,
      CustomEqAcitivity.class, ShakeAcitivity.class};

  /**
   * Every controller that open built; close destroys them all after each test.
   */
  private final List<ActivityController<?>> opened = new ArrayList<>();

  /** The app's statics outlive a test: start from a new AppState, close the screens and the service. */
  @Before
  public void fresh() {
    // Installed before any screen is built, so no screen reads state left over from an earlier
    // test.
    AppContent.getInstance().volumeSettings = new AppState();
  }

  @After
  public void close() {
    for (ActivityController<?> screen : opened) {
      // Destroyed in the order they were opened, each through pause, stop and destroy.
      screen.pause().stop().destroy();
    }
    ((AppContent) RuntimeEnvironment.getApplication()).bluetoothService.onDestroy();
  }

  @SuppressWarnings("unchecked")
  private Activity open(Class<?> screen) {
    ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen).setup();
    opened.add(controller);
    Activity activity = controller.get();
    // Clears anything started during setup, so the next getNextStartedActivity returns only what a
    // click or key started.
    shadowOf(activity).clearNextStartedActivities();
    return activity;
  }

  private static String tap(Activity activity, int menu) {
    activity.findViewById(menu).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    // Null when the click started nothing; otherwise the class name of the screen it started.
    return next == null ? null : next.getComponent().getClassName();
  }

  private static void ownIconIsChosenAndDoesNothing(Activity activity, int menu, int chosenIcon) {
    // getCreatedFromResId gives the resource the icon was loaded from, so the menu must show its
    // chosen image.
    assertEquals(chosenIcon, shadowOf(((ImageView) activity.findViewById(menu)).getDrawable()).getCreatedFromResId());
    // The screen's own menu item starts nothing and does not finish the screen.
    assertNull(tap(activity, menu));
    assertFalse(activity.isFinishing());
  }

  private static void back(Activity activity) {
    // A down and an up make one full key press, as a user sends it.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void menuOpensHomeEqAndLampAndOtherScreensCloseAsTheNextOpens() {
    Activity home = open(MainActivity.class);
    ownIconIsChosenAndDoesNothing(home, R.id.home_menu, R.mipmap.home_ch);
    assertEquals(LbEqActivity.class.getName(), tap(home, R.id.eq_menu));
    assertEquals(LampActivity.class.getName(), tap(home, R.id.lamp_menu));
    // Home keeps running after starting the other screens.
    assertFalse(home.isFinishing());

    Activity eq = open(LbEqActivity.class);
    ownIconIsChosenAndDoesNothing(eq, R.id.eq_menu, R.mipmap.eqmenu_ch);
    assertEquals(LampActivity.class.getName(), tap(eq, R.id.lamp_menu));
    // The EQ screen finishes as it starts the lamp screen, and the lamp screen does the same when
    // it starts EQ.
    assertTrue(eq.isFinishing());

    Activity lamp = open(LampActivity.class);
    ownIconIsChosenAndDoesNothing(lamp, R.id.lamp_menu, R.mipmap.lampmenu_ch);
    assertEquals(LbEqActivity.class.getName(), tap(lamp, R.id.eq_menu));
    assertTrue(lamp.isFinishing());

    for (Class<?> screen : SCREENS) {
      Activity activity = open(screen);
      // The simple name labels any failure with the screen that caused it.
      assertEquals(screen.getSimpleName(), MainActivity.class.getName(), tap(activity, R.id.home_menu));
      assertTrue(screen.getSimpleName(), activity.isFinishing());
    }
  }

  @Test
  public void backOnHomeNeedsTwoPressesWithinTwoSeconds() throws InterruptedException {
    Activity home = open(MainActivity.class);
    back(home);
    // The first press on Home only shows back_btn_tips.
    assertEquals(home.getString(R.string.back_btn_tips), ShadowToast.getTextOfLatestToast());
    // Past the two-second window, so the next press counts as a first press again: a second toast
    // and no intent.
    Thread.sleep(2100);
    back(home);
    assertEquals(2, ShadowToast.shownToastCount());
    assertNull(shadowOf(home).getNextStartedActivity());
    assertFalse(home.isFinishing());

    // Pressed within the window after the previous press, so Home starts the ACTION_MAIN,
    // CATEGORY_HOME intent and finishes.
    back(home);
    Intent next = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, next.getAction());
    assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
    assertTrue(home.isFinishing());
  }

  @Test
  public void backOnEveryOtherScreenReturnsToTheOneHome() throws Exception {
    for (Class<?> screen : SCREENS) {
      Activity activity = open(screen);
      back(activity);
      Intent next = shadowOf(activity).getNextStartedActivity();
      assertEquals(screen.getSimpleName(), MainActivity.class.getName(), next.getComponent().getClassName());
      assertTrue(screen.getSimpleName(), activity.isFinishing());
      // Home is declared singleTask, so the returns from all thirteen screens reach the one Home
      // instance.
      ActivityInfo home = activity.getPackageManager().getActivityInfo(next.getComponent(), 0);
      assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, home.launchMode);
    }
  }
}
