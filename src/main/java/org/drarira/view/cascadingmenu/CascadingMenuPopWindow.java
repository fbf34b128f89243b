/*
 * A popup with three side-by-side lists for picking province, city and district. The constructor
 * fills the first list. Tapping an item records its name and, above the last level, asks the
 * address API for its children using the item id as pid. A successful non-empty reply fills the
 * next list and clears deeper ones. An empty reply, another result code, or a tap on the last
 * level calls select, which joins the chosen names, hands them with the id to the listener and
 * dismisses. Network errors are ignored.
 */
package org.drarira.view.cascadingmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.squareup.okhttp.Request;

import org.drarira.Bean.Area;
import org.drarira.Bean.M_Bean;
import org.drarira.Utils.OkHttpClientManager;
import org.drarira.view.cascadingmenu.interfaces.CascadingMenuViewOnSelectListener;
import org.drarira.warning.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 省/市/区三级联动菜单: 点击一级后从服务器取其下级, 没有下级时选中, 回调完整名称
 */
public class CascadingMenuPopWindow extends PopupWindow {
    private static final int LEVELS = 3;
    private final Context context;
    private final ListView[] lists = new ListView[LEVELS];
    /**
     * levels.get(i) holds the Area objects behind lists[i] in the same order, so a click position
     * maps straight to an Area.
     */
    private final ArrayList<ArrayList<Area>> levels = new ArrayList<>();
    /**
     * The names picked at each level. Entries below the latest pick may be stale, but select reads
     * only up to its own level.
     */
    private final String[] chosen = new String[LEVELS];
    private CascadingMenuViewOnSelectListener listener;

    public CascadingMenuPopWindow(Context context, ArrayList<Area> topLevel) {
        super(context);
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < LEVELS; i++) {
            // A final copy of the index, so each column's listener knows which level it serves.
            final int level = i;
            lists[i] = new ListView(context);
            lists[i].setBackgroundColor(i % 2 == 0 ? Color.WHITE : Color.rgb(0xEE, 0xEE, 0xEE));
            lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    choose(level, levels.get(level).get(position));
                }
            });
            // Width 0 with weight 1 gives each list one third of the width.
            root.addView(lists[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            levels.add(new ArrayList<Area>());
        }
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup is half the screen height.
        setHeight(context.getResources().getDisplayMetrics().heightPixels / 2);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        show(0, topLevel);
    }

    public void setMenuViewOnSelectListener(CascadingMenuViewOnSelectListener listener) {
        this.listener = listener;
    }

    private void show(int level, ArrayList<Area> areas) {
        // null is treated as an empty level.
        levels.set(level, areas == null ? new ArrayList<Area>() : areas);
        ArrayList<String> names = new ArrayList<>();
        for (Area a : levels.get(level)) names.add(a.getName());
        lists[level].setAdapter(new ArrayAdapter<>(context, R.layout.province_item, names));
        // Clears deeper columns so that a new pick higher up does not leave an old city or
        // district list showing.
        for (int i = level + 1; i < LEVELS; i++) {
            levels.set(i, new ArrayList<Area>());
            lists[i].setAdapter(null);
        }
    }

    private void choose(final int level, final Area area) {
        chosen[level] = area.getName();
        // The last level never asks the server; picking there selects at once.
        if (level == LEVELS - 1) {
            select(level, area);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("ccserm", "YOUR_CCSERM_KEY");
        map.put("pid", area.getId());
        OkHttpClientManager.postAsyn("https://203.0.113.10/index.php/Api/Userinfo/address", map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Area>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Area>> response) {
                        ArrayList<Area> children = response.getResultCode();
                        // For example, picking 北京市 and then 朝阳区, whose reply is empty, calls
                        // select at level 1, and the listener gets the name "北京市朝阳区".
                        if ("10000".equals(response.getCode()) && children != null && !children.isEmpty()) {
                            show(level + 1, children);
                        } else {
                            select(level, area);
                        }
                    }
                });
    }

    private void select(int level, Area area) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i <= level; i++) name.append(chosen[i]);
        // The listener is optional; the popup closes either way.
        if (listener != null) listener.getString(area.getId(), name.toString());
        dismiss();
    }
}
