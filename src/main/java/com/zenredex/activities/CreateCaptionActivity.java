/*
 * Lets the user caption an image and saves the result as a new JPEG in the app's image cache
 * folder. The source path and an optional description come from the intent, and a description
 * fills both caption fields of the editor widget. The bitmap is handed to the editor in onResume,
 * and cleanUp is called on the editor in onPause. Pressing Done shows a progress dialog, creates
 * the target file and asks the editor to save; its callback then opens PreviewActivity, or
 * UploadPicActivity when a description was given.
 */
package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenredex.util.Common;
import com.zenredex.util.ImageCreatedListener;
import com.zenredex.widgets.LOLPicsCaptionsEditor;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CreateCaptionActivity extends BaseActivity {
    private LOLPicsCaptionsEditor editor;
    /**
     * From the extra lol_image_path; when null the editor is never given a bitmap.
     */
    String imagePath;
    /**
     * Target file of the latest Done press, read later by the save callback.
     */
    String saveImagePath;
    /**
     * Made on the first Done press and shown again on later presses.
     */
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = (LOLPicsCaptionsEditor) findViewById(R.id.editor);
        getSupportActionBar().setTitle(R.string.lol_caption);
        imagePath = getIntent().getStringExtra("lol_image_path");

        // The description is applied only when there is an image path and the text is not empty.
        if (imagePath != null && getIntent().getStringExtra("description") != null && getIntent().getStringExtra("description").length() > 0) {
            editor.topTextView.setText(getIntent().getStringExtra("description"));
            editor.captionText.setText(getIntent().getStringExtra("description"));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imagePath != null) {
            // Set on every resume, to pair with cleanUp in onPause.
            editor.setBitmap(imagePath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        editor.cleanUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses another screen's menu and relabels its next item as Done.
        getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
        menu.findItem(R.id.menu_next).setTitle(getString(R.string.done));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next) {
            try {
                if (pd == null) {
                    pd = ProgressDialog.show(this, "", getString(R.string.please_wait));
                    pd.setCancelable(true);
                } else {
                    pd.show();
                }
            } catch (Exception e) {

            }
            File imagesFolder = Common.getCacheImagesPath(this.getApplicationContext());
            // mkdir makes only the last folder; if it fails, mkdirs also makes missing parents.
            // Both return false for a folder that already exists.
            if (!imagesFolder.mkdir()) {
                imagesFolder.mkdirs();
            }


            // Named by the current time in milliseconds, so each press gets its own file.
            saveImagePath = new File(imagesFolder, System.currentTimeMillis() + ".jpeg").getAbsolutePath();
            File imageCacheFile = new File(saveImagePath);
            try {
                if (!imageCacheFile.exists()) {
                    imageCacheFile.createNewFile();
                }
                // The listener is set before saveToFile, so it is in place when saving finishes.
                editor.setListener(new ImageCreatedListener() {
                    @Override
                    public void imageSavedSuccessfully() {
                        pd.dismiss();
                        Intent intent = new Intent(CreateCaptionActivity.this, PreviewActivity.class);
                        intent.putExtra("user", Common.getCurrentUser(getApplicationContext()));
                        intent.putExtra("lol_image_path", saveImagePath);
                        // Passes on the given description when present, else the caption typed in
                        // the top text.
                        intent.putExtra("description", getIntent().getStringExtra("description") != null && getIntent().getStringExtra("description").length() > 0 ? getIntent().getStringExtra("description") : editor.topTextView.getText().toString());
                        // With a description the same extras go to UploadPicActivity in place of
                        // the preview.
                        if (getIntent().getStringExtra("description") != null && getIntent().getStringExtra("description").length() > 0) {
                            intent.setClass(CreateCaptionActivity.this, UploadPicActivity.class);
                        }
                        intent.putExtra("action", Common.NEW_CAPTION);
                        startActivity(intent);
                    }
                });
                editor.saveToFile(new File(saveImagePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                pd.dismiss();
                Common.showAlert(this,
                        getString(R.string.error_dialog_title),
                        getString(R.string.cannot_write_sd));
            } catch (IOException e) {
                e.printStackTrace();
                pd.dismiss();
                Common.showAlert(this,
                        getString(R.string.error_dialog_title),
                        getString(R.string.cannot_write_sd));
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_create_captions;
    }

}
