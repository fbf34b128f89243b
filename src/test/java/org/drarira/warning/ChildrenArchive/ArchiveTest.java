package org.drarira.warning.ChildrenArchive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.drarira.warning.DrariraApplication;
import org.drarira.warning.R;
import org.drarira.warning.ServerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Archive data made as the app makes it, and the photo picker's answer. */
public abstract class ArchiveTest extends ServerTest {

    /** Creates an archive (as the add screen sends it) with photos p0.png..; returns its id. */
    protected String addChild(String token, String name, int photos) throws Exception {
        postWithPhotos("Family/childmessage", photos, "ccserm", "test", "token", token, "name", name, "sex", "1",
                "birth", "2012-03-04", "place", "110101", "tla", "");
        return post("Family/chldList", "token", token).getAsJsonArray("resultCode").get(0).getAsJsonObject()
                .get("chldid").getAsString();
    }

    protected JsonObject child(String token, String chldid) throws Exception {
        return post("Family/chldMessage", "token", token, "chldid", chldid).getAsJsonObject("resultCode");
    }

    /** Taps the photo strip's "add" tile and answers the picker with new image files of these names. */
    protected static void pickPhotos(Activity activity, String... names) throws Exception {
        ((ViewGroup) photo(activity, 0)).getChildAt(0).performClick();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File f = new File(DrariraApplication.context.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new android.content.Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
    }

    /** The tile at this place of the photo strip (the "add" tile first while it shows). */
    protected static View photo(Activity activity, int position) {
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.archive_add_photo);
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 2000, 200);
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }
}
