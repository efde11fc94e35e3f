/*
 * Single-method callback that receives the clicked view, usable as a lambda.
 */
package com.valneria.mobile_phone.lamembers.listener;

import android.view.View;

public interface ClickListener {
    void onClick(View v);
}
