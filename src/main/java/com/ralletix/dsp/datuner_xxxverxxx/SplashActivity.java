/*
 * Serves as a launch screen that gathers runtime permissions, starts the tuner activity, and
 * finishes itself when the tuner returns. onCreate loads saved settings, then checkPermissions
 * reads the current grants and builds the list of missing permissions. It either runs the launch
 * callback at once or hands off to askForPermissions, which may show an explanation dialog before
 * calling requestPermissions. The callback waits in permissionCallback until
 * onRequestPermissionsResult updates the flags and runs it once. launchTuner saves the flags and
 * starts the tuner only if recording is granted; otherwise a dialog offers only to quit.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

  /**
   * Below API 23 permissions are granted at install time, so these flags start true there and the
   * runtime checks are skipped.
   */
  boolean audioSettingsGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  boolean recordAudioGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

  boolean writeStorageGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  boolean readStorageGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  /**
   * Set by checkPermissions and never reset here, so permission checking runs at most once per
   * activity instance.
   */
  boolean permissionRequestPending = false;

  Runnable permissionCallback;
  /**
   * Mirrors index 5 of the "permissions" settings key; when set, storage permissions are left out
   * of both the request and the explanation.
   */
  private boolean dontAskAgain;
  private void showQuitDialog(final DspParams params) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.permissions_sorry_datuner_needs_microphone);
      StringBuffer reason = new StringBuffer("");
      reason.append(getString(R.string.permissions_why_microphone_before_quit));
      builder.setMessage(reason);
      builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The only button closes the splash, because the tuner is not started without recording
          // access.
          finish();
        }
      });
      builder.create().show();
  }
  boolean permissionsChecked = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  private void checkPermissions(final DspParams params, final Runnable onGranted) {
    if (!permissionRequestPending) {
      permissionRequestPending = true;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        audioSettingsGranted = checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        recordAudioGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        writeStorageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        readStorageGranted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      List<String> permissionsNeeded = new ArrayList();
      if (!audioSettingsGranted)
       permissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
      if (!recordAudioGranted)
       permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
      // Storage permissions are added only if the user has not opted out, while microphone and
      // audio-settings permissions are added whenever they are missing.
      if (!writeStorageGranted && !dontAskAgain)
       permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (!readStorageGranted && !dontAskAgain)
       permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      // With nothing missing, the launch callback runs at once and no dialog or system prompt
      // appears.
      if (!permissionsNeeded.isEmpty()) {
        final String[] permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
        // The two booleans sum up the microphone group and the storage group so askForPermissions
        // can decide whether to explain first.
        askForPermissions(params, recordAudioGranted && audioSettingsGranted, writeStorageGranted && readStorageGranted, permissions, onGranted);
      } else onGranted.run();
    }
  }
    private void askForPermissions(final DspParams params, final boolean micGranted, final boolean fileGranted, final String[] permissions, final Runnable onGranted) {
    final DspParams.KeySpec dont_ask = new DspParams.KeySpec("permissions", 5);
    // Rereads the opt-out from the settings; showFileAccess below depends on this value.
    dontAskAgain = params.getIntValue(dont_ask) != 0;
    final Runnable requestPermissionsTask = new Runnable() {
      @Override
      public void run() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // Stored before the request so onRequestPermissionsResult can resume the launch; that
          // handler does not check request code 1.
          permissionCallback = onGranted;
          requestPermissions(permissions, 1);
        } else onGranted.run();
      }
    };
    // File access is explained only if a storage permission is missing and the user has not opted
    // out.
    final boolean showFileAccess = (!writeStorageGranted || !readStorageGranted) && !dontAskAgain;
    final Runnable explainPermissionsTask = new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        if (showFileAccess) builder.setTitle(getResources().getString(R.string.permissions_microphone_and_file_title));
        else builder.setTitle(getResources().getString(R.string.permissions_microphone_only_title));
        StringBuffer reason = new StringBuffer("");
          reason.append(getResources().getString(R.string.permissions_microphone_reason));
        if (showFileAccess) {
          reason.append("\n\n");
          reason.append(getString(R.string.permissions_file_access_reason));
        }
         builder.setMessage(reason);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestPermissionsTask.run();
          }
        });
        // The "don't ask" button appears only with the file-access explanation. It saves the
        // opt-out to index 5 and then still requests the permission list already built.
        if (showFileAccess)
        builder.setNegativeButton(R.string.permissions_dont_ask, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
              SplashActivity.this.dontAskAgain = true;
              params.setInt(dont_ask, 1);
          requestPermissionsTask.run();
          }
        });
        builder.create().show();
      }
    };
    // Goes straight to the system prompt only when both microphone permissions are granted and no
    // file explanation is needed. For example, if only RECORD_AUDIO is missing, micGranted is
    // false and the dialog is shown first.
    if (micGranted && !(showFileAccess)) requestPermissionsTask.run();
    else explainPermissionsTask.run();
  }
  private void launchTuner(DspParams params) {
    // The grant flags are saved before launching, so they are kept even when recording is denied
    // and the quit dialog is shown instead.
    saveSettings(params);

    Intent intent = new Intent();
    intent.setClassName(getPackageName(), DaTunaTuner.class.getName());
    intent.setClass(this, DaTunaTuner.class);
    if (recordAudioGranted) {
      try {
        // Started for a result so onActivityResult can finish this splash once the tuner closes.
        startActivityForResult(intent, 0);
      } catch (Throwable e) {
        String ctx = getClass().getName();
        String msg = "Could not start intent!  Throwable = " + e + " Intent = " + intent;
        DbgLog.reportError(ctx, msg, e);
      }
    } else showQuitDialog(params);
  }
  private void saveSettings(DspParams params) {
    // Writes the grant flags to indexes 0 (record audio), 2 (audio settings) and 4 (write storage)
    // by reusing one key object; the read-storage grant has no index here.
    DspParams.KeySpec permissionsKey = new DspParams.KeySpec("permissions", 0);
    permissionsKey.index = 2;
    params.setInt(permissionsKey, audioSettingsGranted ? 1 : 0);
    permissionsKey.index = 0;
    params.setInt(permissionsKey, recordAudioGranted ? 1 : 0);
    permissionsKey.index = 4;
    params.setInt(permissionsKey, writeStorageGranted ? 1 : 0);
    SharedPreferencesIF.save(this, params);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Finishes the splash whatever result the tuner returns.
    finish();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    final DspParams params = new DspParams();
    params.disable();
    SharedPreferencesIF.load(this, params);
    // Read before checkPermissions so the storage opt-out shapes the first permission list.
    dontAskAgain = params.getIntValue(new DspParams.KeySpec("permissions", 5)) != 0;
    checkPermissions(params, new Runnable() {
      @Override
      public void run() {
        launchTuner(params);
      }
    });
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean granted = false;
    for (int i = 0; i < permissions.length; ++i){
      String perm = permissions[i];
        // Each result is matched to its flag by a substring of the permission name; flags for
        // permissions that were not requested keep the values read earlier.
        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
      if (perm.contains("MODIFY_AUDIO_SETTINGS"))
          audioSettingsGranted = granted;
      else if (perm.contains("RECORD_AUDIO"))
          recordAudioGranted = granted;
      else if (perm.contains("WRITE_EXTERNAL_STORAGE"))
          writeStorageGranted = granted;
      else if (perm.contains("READ_EXTERNAL_STORAGE"))
          readStorageGranted = granted;
    }
    permissionsChecked = true;
    // Runs the callback once and then clears it, so a repeated result callback does not launch the
    // tuner again.
    if (permissionCallback != null){
          permissionCallback.run();
          permissionCallback = null;
    }
  }
}
