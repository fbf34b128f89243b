package org.drarira.warning.AlertManger;

import org.drarira.warning.BaseActivity;

/**
 * 预警详情 (opened with the extra "wid")
 */
public class AlertDetailInfoActivity extends BaseActivity {
}
