/*
 * Receives the picked area's id and the names from level 0 down to the picked level joined without
 * separators.
 */
package org.drarira.view.cascadingmenu.interfaces;

/**
 * 级联菜单选中回调: 选中地区的id和完整名称(如"北京市朝阳区")
 */
public interface CascadingMenuViewOnSelectListener {
    void getString(String id, String name);
}
