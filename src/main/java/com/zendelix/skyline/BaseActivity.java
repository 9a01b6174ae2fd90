/*
 * Gives this package a BaseActivity name that adds nothing to BaseActivity2.
 */
package com.zendelix.skyline;

import ui.BaseActivity2;

public class BaseActivity
    extends BaseActivity2
{
}
