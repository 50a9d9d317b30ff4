/*
 * Common base for the app's screens. On creation it sets a no-title window and a status bar tint
 * and asks for storage and coarse location permissions. It also provides the bottom menu listener
 * that switches between the EQ, home and lamp screens. Navigation goes through jumpToActivity,
 * which finishes the current screen unless it is MainActivity, so MainActivity stays underneath
 * the others. Subclasses set doubleBackToExit or returnToMain to choose how the back key behaves,
 * and onKeyDown consumes the back key in every case.
 */
package com.cyleto.ry.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.statusbar.tint.StatusBarTint;
import com.cyleto.ry.R;
import com.cyleto.ry.activity.LampActivity;
import com.cyleto.ry.activity.LbEqActivity;
import com.cyleto.ry.activity.MainActivity;

public class BaseActivity extends AppCompatActivity {
    protected boolean doubleBackToExit = false;
    protected boolean returnToMain = false;
    private long lastBackPressTime;
    protected ImageView eqMenuIcon, lampMenuIcon, homeMenuIcon;
    private StatusBarTint statusBarTint;


    /**
     * 用于普通Activity之间的跳转
     *
     * @param intent 将要跳转的Activity
     */
    public void jumpToActivity(Intent intent) {
        startActivity(intent);
        String name = intent.getComponent().getClassName();
        name = name.substring(name.lastIndexOf('.') + 1, name.length());
        // The same animation resource is used for both the entering and the exiting screen.
        overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_in);

        // Matching by simple class name means only the home screen stays in the back stack; every
        // other screen is closed when it navigates away.
        if (!this.getClass().getSimpleName().equals("MainActivity"))
            finish();
    }
    //检测读写及定位权限
    public void checkStoragePermissions() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        //检测是否有定位和写的权限

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only location and write are checked, but the request below asks for all three.
            // Request code 1 is the value onRequestPermissionsResult matches.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 没有权限，去申请权限，会弹出对话框
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
                }
            }
        }
    }
    /**
     * 基础用户控制底部图标菜单跳转到对应的界面
     */
    protected View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case returns early when the current screen is already the target, so tapping
            // the open screen's icon does nothing. Ids not listed leave intent null, and nothing
            // happens.
            int id = v.getId();
            Intent intent = null;
            switch (id) {
                case R.id.eq_menu:
                    if (BaseActivity.this.getClass().getSimpleName().equals("LbEqActivity"))
                        return;
                    intent = new Intent(BaseActivity.this, LbEqActivity.class);
                    break;
                case R.id.home_menu:
                    if (BaseActivity.this.getClass().getSimpleName().equals("MainActivity"))
                        return;
                    intent = new Intent(BaseActivity.this, MainActivity.class);
                    break;
                case R.id.lamp_menu:
                    if (BaseActivity.this.getClass().getSimpleName().equals("LampActivity"))
                        return;
                    intent = new Intent(BaseActivity.this, LampActivity.class);
                    break;
            }
            if (intent != null)
                jumpToActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so subclasses must set
        // theirs after calling this onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusBarTint = StatusBarTint.with(this)
                .setEnabled(true)
                .setMode(48);

        statusBarTint.apply();

        checkStoragePermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusBarTint != null)
            statusBarTint.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (doubleBackToExit) {
                // lastBackPressTime starts at 0, so the first press always shows the tip. Example:
                // after a press at t, a press at t+1500 ms goes home, while a press at t+2500 ms
                // shows the tip again and restarts the two-second window.
                if (System.currentTimeMillis() - lastBackPressTime > 2000l) {
                    AppContent.getInstance().toaster.show(R.string.back_btn_tips, 100, Gravity.CENTER);

                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Starting the home launcher sends the app to the background while finishing
                    // only this screen.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    startActivity(intent);
                    finish();
                    AppContent.getInstance().toaster.cancel();
                }
            }
            // Checked independently of doubleBackToExit; if both flags are set, both branches run
            // on the same press.
            if (returnToMain) {
                jumpToActivity(new Intent(this, MainActivity.class));
                finish();
            }
            // The back key is always consumed here, so with neither flag set pressing back does
            // nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result is checked. If it is denied, the check runs again and
                // requests again while permissions are still missing, unless the system no longer
                // asks the user for it (denied for good), which would answer denied at once again.
                // An empty answer is a request cancelled because another is still pending (as
                // after a rotation): asking again would be answered the same way at once.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults.length > 0
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    checkStoragePermissions();
                }
                break;
            default:
                break;
        }
    }
}
