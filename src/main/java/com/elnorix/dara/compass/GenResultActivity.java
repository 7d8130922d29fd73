/*
 * Displays a bitmap handed over in the launching intent, writes it as a PNG to one fixed file in
 * the app's external pictures folder, and lets the share button send that file to another app. The
 * image has to be written in onCreate before any share, because shareImage only reads the file
 * back by the same path and logs an error if it is absent. Each new image overwrites that same
 * file, so a share sends whichever image was written last.
 */
package com.elnorix.dara.compass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenResultActivity extends AppCompatActivity {

    /**
     * Read from the saved state and written back to it under the key "image"; nothing else in this
     * class reads it.
     */
    private Bitmap shownImage;

    private void saveBitmap(Bitmap bitmap){
        FileOutputStream out = null;
        try {
            // The file sits in the app-specific pictures folder under one fixed name, the same
            // path that shareImage and the catch block build.
            File myPhoto = new  File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pic.png");
            out = new FileOutputStream(myPhoto);
            // Quality 100 is ignored for PNG since the format is lossless; a failed write is
            // logged and leaves no file, so sharing never sends an old image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pic.png").delete();
        } finally {
            // Closing runs whether or not the write failed; out stays null if opening the stream
            // threw, which is why it is checked first.
            try{
                if (out != null) {
                    out.close();
                }
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void shareImage() {
        File myPhoto = new  File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pic.png");
        if(myPhoto.exists()){
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws; the file must also lie in a folder that provider exposes.
            Uri mPhotoUri = FileProvider.getUriForFile(
                    this,
                    "com.elnorix.dara.compass", myPhoto);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, mPhotoUri);
            // The read grant lets the receiving app open the content URI without storage
            // permission; setFlags replaces any flags already set on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // The chooser asks the user for a target each time; if it cannot be started, the
                // failure is only logged.
                startActivity(Intent.createChooser(intent, "Share image via"));
            } catch (Exception e1) {
                Log.e("download=", e1.getMessage());
            }
        }
        else{
            Log.e("error=", "file not found");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen_result);

        //set and show image
        ImageView imageView = (ImageView)findViewById(R.id.imageView) ;
        Intent intent = getIntent();
        if(intent != null) {
            // This is null when the extra is missing; setImageBitmap then clears the view and
            // nothing is saved.
            Bitmap image = intent.getParcelableExtra("image");
            imageView.setImageBitmap(image);

            if (image != null){
                saveBitmap(image);
            }
        }
        if(savedInstanceState != null) {
            shownImage = savedInstanceState.getParcelable("image");
        }

        //share image
        ImageButton btShare = (ImageButton) findViewById(R.id.btShare);
        btShare.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareImage();
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("image", shownImage);
    }
}
