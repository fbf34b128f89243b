package org.drarira.warning;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A server test with alerts: publishes them as the alert form does, and reaches the rows of a list. */
public abstract class AlertServerTest extends ServerTest {

    /**
     * Publishes an alert for a new child of the user with this token (Family/childmessage, one photo); returns its wid.
     * {@code more} gives field, value pairs in place of the usual ones (place, losetime, loselat, ...).
     */
    protected String publish(String token, String name, String... more) throws Exception {
        String[] fields = {"ccserm", "test", "token", token, "name", name, "sex", "1", "birth", "2015-03-02",
                "place", "110101", "warning", "1", "losetime", "2024-05-01 10:30", "loseress", "北京市东城区王府井",
                "mend", "穿红色外套", "loselat", "39.91", "loselon", "116.41"};
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) values.put(fields[i], fields[i + 1]);
        for (int i = 0; i < more.length; i += 2) values.put(more[i], more[i + 1]);
        ArrayList<String> form = new ArrayList<>();
        for (Map.Entry<String, String> v : values.entrySet()) {
            form.add(v.getKey());
            form.add(v.getValue());
        }
        postWithPhotos("Family/childmessage", 1, form.toArray(new String[0]));
        return post("Warning/myWarning", "token", token).getAsJsonArray("resultCode").get(0).getAsJsonObject()
                .get("wid").getAsString();
    }

    /** The i-th row of a list on screen, once the list has been laid out. */
    protected static View row(RecyclerView list, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i);
    }
}
