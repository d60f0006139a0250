package cn.talletia.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;

    class RenameClickListener implements View.OnClickListener {
        final RenameAudioDialog activity;

        RenameClickListener(RenameAudioDialog renameaudiodialog) {
            super();
            activity = renameaudiodialog;
        }

        public void onClick(View view) {
            File file = new File(activity.filePath);
            // Spaces around the typed name are trimmed before the suffix is added, so " memo "
            // becomes "memo" followed by the suffix.
            String filename = activity.nameInput.getText().toString().trim()
                    + activity.getSuffix(activity, activity.extension);
            String fullname = file.getParent() + "/" + filename;
            if (fullname != null && fullname.length() > 0)
                try {
                    ContentResolver contentresolver = activity.getContentResolver();
                    ContentValues contentvalues = new ContentValues(1);
                    // The database is updated only after the file rename succeeds, so a failed
                    // rename leaves the MediaStore row unchanged.
                    if (file.renameTo(new File(fullname))) {
                        contentvalues.put("_data", fullname);
                        // The title takes the typed text untrimmed and with no suffix, while
                        // _display_name takes the trimmed name with its suffix.
                        contentvalues.put("title", activity.nameInput.getText()
                                .toString());
                        contentvalues.put("_display_name", filename);
                        contentresolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                contentvalues, "_id=?",
                                new String[] {
                                    (new Long(activity.audioId)).toString()
                                });
                        ContentResolver resolver = activity.getContentResolver();
                        Uri rawuri = Uri.parse("content://media");
                        resolver.notifyChange(rawuri, null);

                        String tip = activity.getResources().getString(R.string.rename_success);
                        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
                        activity.finish();
                    } else {
                        String tip = activity.getResources().getString(R.string.rename_fail);
                        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedOperationException e) {
                    String tip = activity.getResources().getString(R.string.error_sdcard_access);
                    Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
        }
    }
