package org.drarira.warning.Main;

import org.drarira.warning.BaseActivity;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {
}
